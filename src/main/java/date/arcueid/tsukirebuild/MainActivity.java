/*
 * Hosts a web game in a full-screen WebView and links it to the Android side: Assets serves every
 * page request from the packaged www folder or from files the process-wide Updates object
 * supplies, and Bridge takes the page's numbered calls. Bridge runs on the calling thread, passes
 * UI work to runOnUiThread and slow work to one worker thread, and answers through reply, event or
 * fail. These post script to the page on the UI thread. File open and save pickers go through
 * startActivityForResult, and their answers arrive in onActivityResult. Gamepad input, back
 * gestures and lifecycle changes are forwarded to the page as keys, a click or a suspend call.
 */
package date.arcueid.tsukirebuild;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The Activity keeps only one pending file chooser and one pending save at a time. A newer request
 * answers the older one as cancelled before taking its place.
 */
public class MainActivity extends Activity {
    static final String TAG = "Tsukihime";
    /**
     * Default update origin; in a debuggable build onCreate may replace it with a loopback origin
     * passed in the launch intent.
     */
    static final String SITE = "https://updates.example";
    /**
     * Reported to the page as "shell" by the info call.
     */
    static final int SHELL = 1;
    /**
     * The only host Assets will serve; shouldOverrideUrlLoading keeps navigation to it inside the
     * WebView and hands everything else elsewhere or drops it.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String HOME = "https://" + HOST + "/";

    // owned by the process, not the Activity, so it outlives recreation from
    // the saved state bundle
    private static Updates updates;
    private static final Pattern TEST_ORIGIN =
        Pattern.compile("http://(127\\.0\\.0\\.1|localhost):\\d+");

    /**
     * One thread, so downloads, applies, confirms, text fetches and file writes run one at a time
     * in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WebView web;
    /**
     * Callback of the page's pending file input. It must get exactly one value, null meaning
     * cancelled, or the page's input stays waiting.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Bytes waiting for the user to pick a save location, with the page call id to answer once
     * they are written; null when no save is pending.
     */
    private byte[] saving;
    private int savingCall;
    /**
     * True from onStop until onResume; a suspend callback that comes later than that leaves the
     * timers running.
     */
    private boolean stopped;

    /**
     * Request codes that onActivityResult uses to tell an open picker from a save picker.
     */
    private static final int ASK_OPEN = 1;
    private static final int ASK_SAVE = 2;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getDecorView().setBackgroundColor(Color.BLACK);
        // On API 28–29 the window may only extend into short-edge cutouts; from API 30 it may
        // extend into any cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS :
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        boolean debuggable = (getApplicationInfo().flags &
                              ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) WebView.setWebContentsDebuggingEnabled(true);

        // The check keeps an Activity recreated on rotation or from saved state from building a
        // second Updates and loading it again.
        if (updates == null) {
            String origin = debuggable ? getIntent().getStringExtra("update_origin") : null;
            if (origin == null || !TEST_ORIGIN.matcher(origin).matches()) origin = SITE;
            // The update store lives in the no-backup directory and is keyed to the bundled
            // assets' version and hash from bundleName.
            updates = new Updates(new File(getNoBackupFilesDir(), "update"), origin, bundleName());
            updates.load();
        }

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // The WebView holds focus so that key events reach the page, so the default focus outline
        // is turned off on both it and the decor view.
        web.setDefaultFocusHighlightEnabled(false);
        window.getDecorView().setDefaultFocusHighlightEnabled(false);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are turned off and network loads are blocked, so page content
        // comes only through Assets.shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Caching is off so that a newly applied update's files are read on the next load, not an
        // older copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(true);
        settings.setSafeBrowsingEnabled(false);

        web.setWebViewClient(new Assets(getAssets()));
        web.addJavascriptInterface(new Bridge(), "AndroidHost");
        web.setWebChromeClient(new WebChromeClient() {
            // Routes page console output to logcat; returning true keeps WebView from logging it
            // again.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d(TAG, message.messageLevel() + " " +
                    message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
                return true;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // Only one chooser can be open, so an older callback is answered with null before
                // the new one replaces it.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try {
                    startActivityForResult(intent, ASK_OPEN);
                } catch (ActivityNotFoundException e) {
                    // Without a picker app the page's input is answered at once with null and no
                    // chooser is left pending.
                    chooser = null;
                    callback.onReceiveValue(null);
                }
                // Returning true tells WebView the callback will be answered, whether now or later
                // in onActivityResult.
                return true;
            }
        });
        setContentView(web);
        web.requestFocus();
        hideBars();
        // on newer versions the back goes through the page's own back button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // Restored state may already hold a page URL; HOME loads only when nothing was restored.
        if (state != null) web.restoreState(state);
        if (web.getUrl() == null) web.loadUrl(HOME);
    }

    /**
     * Builds the key for the packaged content from www/bundled.json, e.g. version "1.4" with md5
     * "ab12" gives "1.4-ab12". A missing or malformed manifest gives "undescribed".
     */
    private String bundleName() {
        try (InputStream in = getAssets().open("www/bundled.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            // read returns -1 at end of stream; the loop also stops on 0, which a blocking asset
            // stream returns only when the buffer is empty.
            for (int n; (n = in.read(data)) > 0; ) out.write(data, 0, n);
            JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return manifest.getString("version") + "-" +
                   manifest.getJSONObject("assets").getString("md5");
        } catch (Exception e) {
            return "undescribed";
        }
    }

    // runs a script in the page on the UI thread
    private void toPage(String script) {
        // Script may be queued from the bridge or worker threads after onDestroy; once web is null
        // the script is dropped.
        runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript(script, null);
        });
    }

    /**
     * Success answer: the page's appHostReply gets the call id, true and a JSON value; the
     * globalThis guard avoids a script error when the page has not defined the handler.
     */
    private void reply(int call, String json) {
        toPage("globalThis.appHostReply&&appHostReply(" + call + ",true," + json + ")");
    }

    /**
     * Progress message for a call still running, such as download counts from stage; it does not
     * end the call.
     */
    private void event(int call, String json) {
        toPage("globalThis.appHostEvent&&appHostEvent(" + call + "," + json + ")");
    }

    /**
     * Failure answer with false and the exception message as a JSON string; a null message becomes
     * the text "null" through String.valueOf.
     */
    private void fail(int call, Exception e) {
        Log.w(TAG, "host: " + e);
        toPage("globalThis.appHostReply&&appHostReply(" + call + ",false," +
               JSONObject.quote(String.valueOf(e.getMessage())) + ")");
    }

    /**
     * Only https links are passed to an outside browser; anything else, or null, is ignored
     * silently.
     */
    private void outside(Uri url) {
        if (url == null || !"https".equals(url.getScheme())) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no browser for " + url);
        }
    }

    private void askWhere(int call, String name, byte[] data) {
        // A save still waiting for its picker is answered as not saved before the new one replaces
        // it, so every save call gets exactly one reply.
        if (saving != null) reply(savingCall, "{\"saved\":false}");
        saving = data;
        savingCall = call;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, ASK_SAVE);
        } catch (ActivityNotFoundException e) {
            // Clearing the pending data first keeps a later ASK_SAVE result from writing bytes the
            // page has already been told failed.
            saving = null;
            fail(call, e);
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker, an error result or a result without data all become a null URI,
        // which each branch treats as cancelled.
        Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
        if (code == ASK_OPEN) {
            ValueCallback<Uri[]> callback = chooser;
            // The field is cleared before the callback runs, so a chooser opened from inside that
            // callback is kept.
            chooser = null;
            if (callback != null) callback.onReceiveValue(
                picked == null ? null : new Uri[] { picked });
        } else if (code == ASK_SAVE) {
            byte[] bytes = saving;
            int call = savingCall;
            // The pending save is taken and cleared on the UI thread before the write moves to the
            // worker, so a new save can start meanwhile.
            saving = null;
            if (bytes == null) return;
            if (picked == null) { reply(call, "{\"saved\":false}"); return; }
            worker.execute(() -> {
                // Mode "wt" opens for writing and truncates, so a shorter save over an existing
                // document leaves no old trailing bytes.
                try (OutputStream out = getContentResolver().openOutputStream(picked, "wt")) {
                    if (out == null) throw new IOException("could not open " + picked);
                    out.write(bytes);
                    // The reply carries the display name the provider reports for the new
                    // document, or "" when nameOf cannot read one.
                    reply(call, "{\"saved\":true,\"name\":" +
                        JSONObject.quote(nameOf(picked)) + "}");
                } catch (Exception e) { fail(call, e); }
            });
        }
    }

    /**
     * Asks the content provider for the document's display name; a null cursor, an empty result, a
     * null value or any query error all give "".
     */
    private String nameOf(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Back never closes the Activity; it clicks the page's touch-back control only while that
     * control is visible and takes pointer events, and otherwise does nothing.
     */
    private void back() {
        web.evaluateJavascript("(() => { const b = document.getElementById('touch-back');" +
            " if (b && b.style.visibility === 'visible' && b.style.pointerEvents !== 'none') b.click(); })()",
            null);
    }

    @Override public void onBackPressed() { back(); }

    // system keys stay with the system; gamepad buttons and controller d-pads go to the page
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // These keys go through normal Activity handling so that system navigation, power and
        // volume keep working.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_HOME ||
            code == KeyEvent.KEYCODE_APP_SWITCH || code == KeyEvent.KEYCODE_POWER ||
            code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN ||
            code == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        }
        int source = event.getSource();
        // D-pad codes go to the page only when they come from a controller source; a keyboard's
        // arrow keys take the normal path and still reach the focused WebView.
        boolean dpad = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
                       code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
                       code == KeyEvent.KEYCODE_DPAD_CENTER;
        boolean gamepad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                          (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                          (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        if (KeyEvent.isGamepadButton(code) || (gamepad && dpad)) {
            // Returning true after handing the event to the WebView skips the Activity's default
            // key handling, which includes focus moves.
            if (web != null) { web.dispatchKeyEvent(event); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        // Analog sticks and triggers arrive as generic motion events and are passed straight to
        // the WebView when they come from a joystick or gamepad.
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
            (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (web != null) { web.dispatchGenericMotionEvent(event); return true; }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    private void hideBars() {
        // API 30 and newer use the insets controller; older versions use the deprecated
        // immersive-sticky flags. In both, a swipe shows the bars only for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Dialogs or pickers can bring the bars back and take focus, so both are restored when the
        // window regains focus.
        if (focused) { hideBars(); if (web != null) web.requestFocus(); }
    }

    @Override protected void onResume() {
        super.onResume();
        stopped = false;
        web.onResume();
        // Undoes the pauseTimers from onStop; WebView timers are paused for the whole process, not
        // just this view.
        web.resumeTimers();
        web.requestFocus();
    }

    @Override protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        // The page gets to run its suspend hook first; timers are paused only in the result
        // callback, after that script has finished, and only while the Activity is still stopped.
        stopped = true;
        web.evaluateJavascript("globalThis.appSuspend && globalThis.appSuspend()",
            ignored -> { if (stopped && web != null) web.pauseTimers(); });
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView's history and URL so that onCreate can restore the page instead of
        // loading HOME.
        web.saveState(state);
    }

    @Override protected void onDestroy() {
        // A chooser still open gets null so that the page's input is not left waiting.
        if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
        web.destroy();
        // With web null, replies still posted from the worker or the bridge are dropped in toPage.
        web = null;
        // Tasks already queued still run, but no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    // an asset descriptor covers the whole package file, so a slice must not
    // give more bytes than it owns; the descriptor is closed with the stream
    static final class Slice extends InputStream {
        private final FileInputStream in;
        private final Closeable closeable;
        /**
         * Bytes this slice may still return. Reads never ask the stream for more than this, and at
         * zero every read reports end of stream.
         */
        private long left;
        Slice(FileInputStream in, long left, Closeable closeable) {
            this.in = in; this.left = left; this.closeable = closeable;
        }
        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }
        @Override public int read(byte[] data, int offset, int count) throws IOException {
            if (left <= 0) return -1;
            // For example, with left 10 and a 4096-byte request, at most 10 bytes are read, so the
            // next packaged file is never included.
            int n = in.read(data, offset, (int) Math.min(count, left));
            if (n > 0) left -= n;
            return n;
        }
        /**
         * Clamped so that a slice over 2 GiB reports Integer.MAX_VALUE rather than a negative int.
         */
        @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, left); }
        @Override public long skip(long n) throws IOException {
            if (n <= 0) return 0;
            // Skipping moves the shared file channel, which is also the stream's position, and
            // never goes beyond the slice's remaining length.
            n = Math.min(n, left);
            FileChannel channel = in.getChannel();
            channel.position(channel.position() + n);
            left -= n;
            return n;
        }
        @Override public void close() throws IOException {
            // The stream is closed first; the finally block still closes the descriptor or file
            // when that fails.
            try { in.close(); } finally { closeable.close(); }
        }
    }

    // serves the page from www/ in the package, or from a downloaded update
    final class Assets extends WebViewClient {
        private final AssetManager assets;
        Assets(AssetManager assets) { this.assets = assets; }

        // gamepad buttons the page left unhandled are not passed on
        @Override public void onUnhandledKeyEvent(WebView v, KeyEvent event) {
            int code = event.getKeyCode();
            // Gamepad buttons the page ignored stop here rather than going on to WebView's default
            // handling.
            if (KeyEvent.isGamepadButton(code)) return;
            super.onUnhandledKeyEvent(v, event);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
            // Returning false lets the WebView load in-app pages itself; every other navigation is
            // cancelled, and only a user-initiated one opens in a browser.
            if (HOST.equals(request.getUrl().getHost())) return false;
            if (request.hasGesture()) outside(request.getUrl());
            return true;
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                                                                    WebResourceRequest request) {
            Uri url = request.getUrl();
            // Every request, script and media included, must be https on HOST; anything else gets
            // an empty 403.
            if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost()))
                return status(403, "Forbidden");
            String path = url.getPath();
            if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";
            // Rejecting ".." and empty segments keeps lookups inside www/ and the update folder,
            // e.g. "/a/../b" gets 404.
            if (path.contains("..") || path.contains("//")) return status(404, "Not Found");
            String asset = "www" + path;
            String type = type(path);
            String range = header(request, "Range");
            try {
                // The path without its leading slash, e.g. "js/app.js", is looked up in the update
                // store first; null means the packaged www/js/app.js is served.
                File file = updates.fileFor(path.substring(1));
                AssetFileDescriptor descriptor = file == null ? assets.openFd(asset) : null;
                // A packaged asset's descriptor points into the whole package file, so its start
                // offset is applied below; an update file starts at 0.
                FileInputStream in = file != null ? new FileInputStream(file)
                    : new FileInputStream(descriptor.getFileDescriptor());
                Closeable base = descriptor != null ? descriptor : in;
                long size = file != null ? file.length() : descriptor.getLength();
                // Without a usable Range header the whole resource is sent with status 200.
                long from = 0, to = size - 1;
                int status = 200;
                // Only a single range "bytes=a-b", "bytes=a-" or "bytes=-n" is understood;
                // "bytes=-" and anything else fall back to the whole resource.
                Matcher span = range == null ? null : RANGE.matcher(range.trim());
                if (span != null && span.matches() &&
                    (!span.group(1).isEmpty() || !span.group(2).isEmpty())) {
                    if (!span.group(1).isEmpty()) {
                        from = Long.parseLong(span.group(1));
                        if (!span.group(2).isEmpty())
                            to = Math.min(to, Long.parseLong(span.group(2)));
                    } else {
                        // suffix ranges, last bytes of the resource
                        from = Math.max(0, size - Long.parseLong(span.group(2)));
                    }
                    // A start at or after the end, or an inverted range, is not refused; the whole
                    // resource is sent as 200 instead. For example, size 1000 with "bytes=100-199"
                    // gives 206 and "bytes 100-199/1000".
                    if (from < size && from <= to) status = 206;
                    else { from = 0; to = size - 1; }
                }
                // The offset must be applied before the range start, because the range start is
                // added to the channel's current position.
                if (descriptor != null) in.getChannel().position(descriptor.getStartOffset());
                if (from > 0) in.getChannel().position(in.getChannel().position() + from);
                // HEAD gets the same status and headers but no body; empty closes the file and
                // descriptor, since no Slice will.
                InputStream body = "HEAD".equals(request.getMethod()) ? empty(in, base)
                                   : new Slice(in, to - from + 1, base);
                Map<String, String> headers = headers();
                headers.put("Accept-Ranges", "bytes");
                if (status == 206) headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
                return new WebResourceResponse(type, encoding(type), status,
                    status == 206 ? "Partial Content" : "OK", headers, body);
            } catch (FileNotFoundException e) {
                try {
                    InputStream body = assets.open(asset);
                    return new WebResourceResponse(type, encoding(type), 200, "OK",
                        headers(), body);
                } catch (IOException notFound) {
                    return status(404, "Not Found");
                }
            } catch (IOException error) {
                Log.w(TAG, asset + ": " + error);
                return status(500, "Internal Server Error");
            }
        }

        // closes everything a request had open when no body is sent
        private InputStream empty(FileInputStream in, Closeable base) {
            try { in.close(); base.close(); } catch (IOException ignored) { }
            return new ByteArrayInputStream(new byte[0]);
        }

        /**
         * Group 1 is the start and group 2 the end; either may be empty, and
         * shouldInterceptRequest rejects both being empty.
         */
        private final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

        /**
         * Header names are matched without regard to case, since WebView may report "range" or
         * "Range".
         */
        private String header(WebResourceRequest request, String name) {
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet())
                if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
            return null;
        }

        /**
         * Filled by the instance initializer below; extensions not listed are served as
         * application/octet-stream.
         */
        private final Map<String, String> TYPES = new HashMap<>();
        {
            String[][] kinds = {
                { "html", "text/html" }, { "js", "text/javascript" }, { "mjs", "text/javascript" },
                { "css", "text/css" }, { "json", "application/json" }, { "svg", "image/svg+xml" },
                { "avif", "image/avif" }, { "webp", "image/webp" }, { "png", "image/png" },
                { "jpg", "image/jpeg" }, { "ico", "image/x-icon" },
                { "ogg", "audio/ogg" }, { "mp4", "video/mp4" },
                { "otf", "font/otf" }, { "ttf", "font/ttf" },
                { "woff", "font/woff" }, { "woff2", "font/woff2" },
                { "txt", "text/plain" },
            };
            for (String[] kind : kinds) TYPES.put(kind[0], kind[1]);
        }

        private Map<String, String> headers() {
            Map<String, String> headers = new HashMap<>();
            // Every response, errors included, asks the page not to reuse a stored copy without
            // checking.
            headers.put("Cache-Control", "no-cache");
            return headers;
        }

        /**
         * Uses the text after the last dot, lowercased, so "/img/A.PNG" gives image/png.
         * "/v1.2/file" gives "2/file", which is not in the table, so it is served as octet-stream.
         */
        private String type(String path) {
            int dot = path.lastIndexOf('.');
            String kind = dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
            return kind != null ? kind : "application/octet-stream";
        }

        /**
         * Only textual types get a charset; binary types pass null.
         */
        private String encoding(String type) {
            return type.startsWith("text/") || type.equals("application/json")
                || type.equals("image/svg+xml") ? "utf-8" : null;
        }

        private WebResourceResponse status(int code, String phrase) {
            // Error replies carry only the status and phrase, with an empty body.
            return new WebResourceResponse("text/plain", "utf-8", code, phrase, headers(),
                new ByteArrayInputStream(new byte[0]));
        }
    }

    // called from the page's script
    final class Bridge {
        /**
         * WebView calls this on its own background thread, not the UI thread, so UI work goes
         * through runOnUiThread and slow work goes to the worker. Every path ends in exactly one
         * reply or fail for the call id, so the page can match answers to calls.
         */
        @JavascriptInterface
        public void invoke(int call, String method, String argsJson) {
            try {
                // A missing or empty argument string is treated as an empty object; malformed JSON
                // is reported through fail.
                JSONObject args = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson);
                switch (method) {
                    case "saveFile": {
                        String name = args.optString("name");
                        // Names must be 1 to 64 characters and start with a letter, digit or
                        // underscore, so "save_01.dat" passes while ".hidden" or "a/b" are
                        // refused.
                        if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}"))
                            throw new IOException("not a file to save");
                        byte[] data = Base64.decode(args.getString("data"),
                            Base64.DEFAULT);
                        // The save picker must start on the UI thread; the reply comes later from
                        // onActivityResult.
                        runOnUiThread(() -> askWhere(call, name, data));
                        break;
                    }
                    case "cancel":
                        // Runs at once on the bridge thread rather than queueing behind a worker
                        // task such as stage.
                        updates.cancel();
                        reply(call, "{}");
                        break;
                    case "fetchText":
                        worker.execute(() -> {
                            try { reply(call, JSONObject.quote(updates.fetchText(
                                    args.optString("path", null),
                                    args.isNull("hash") ? null : args.optString("hash", null)))); }
                            catch (Exception e) { fail(call, e); }
                        });
                        break;
                    case "info": {
                        String version = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionName;
                        // Answered on the bridge thread; the update entry is whatever Updates.info
                        // returns.
                        reply(call, new JSONObject()
                                .put("kind", "android").put("shell", SHELL)
                                .put("version", version).put("update", updates.info())
                                .toString());
                        break;
                    }
                    case "open":
                        // Answered at once; the page is not told whether a browser opened or the
                        // URL was refused.
                        runOnUiThread(() -> outside(Uri.parse(args.optString("url"))));
                        reply(call, "{}");
                        break;
                    case "stage":
                        worker.execute(() -> {
                            try {
                                updates.stage(args.optString("id", null),
                                        args.optJSONArray("files"),
                                        (done, total) -> event(call,
                                            "{\"done\":" + done + ",\"total\":" + total + "}"));
                                reply(call, "{\"ok\":true}");
                            } catch (Exception e) { fail(call, e); }
                        });
                        break;
                    case "apply":
                        worker.execute(() -> {
                            try {
                                updates.apply(args.optString("id", null),
                                              args.optJSONObject("meta"));
                                reply(call, "{\"ok\":true}");
                            } catch (Exception e) { fail(call, e); }
                        });
                        break;
                    case "confirm":
                        worker.execute(() -> {
                            try { updates.confirm(); reply(call, "{}"); }
                            catch (Exception e) { fail(call, e); }
                        });
                        break;
                    default:
                        // Unknown method names get a failure reply rather than being ignored.
                        throw new IOException("not available: " + method);
                }
            } catch (Exception e) { fail(call, e); }
        }
    }
}
