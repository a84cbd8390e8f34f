/*
 * Checks what MainActivity does for the page. It serves packaged files through the WebView client,
 * with their types, ranges and refusals, and it opens links. It saves and picks files through
 * activity results, routes back, gamepad and motion input, suspends the page on stop, logs console
 * messages and fails unknown bridge calls. Each test launches a fresh Host in @Before and closes
 * its update site in @After. Bridge answers are read from the scripts RecordingWebView records,
 * and activity results are fed in by hand through Robolectric's ShadowActivity.
 */
package date.arcueid.tsukirebuild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.window.WindowOnBackInvokedDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** The page-facing jobs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageTest {
    /**
     * The page element a back press must reach; the tests only check that the last evaluated
     * script names it.
     */
    private static final String BACK = "document.getElementById('touch-back')";
    private Host host;

    @Before public void start() throws Exception { host = new Host(); }
    @After public void stop() { host.close(); }

    /**
     * Paths are relative to MainActivity.HOME, so "style.css" asks for the packaged www/style.css.
     */
    private WebResourceResponse get(String path, Map<String, String> headers) {
        return host.request("GET", MainActivity.HOME + path, headers);
    }

    @Test public void servesPackagedFilesByType() throws Exception {
        WebResourceResponse css = get("style.css", Map.of());
        assertEquals("text/css", css.getMimeType());
        // Text types carry utf-8 and the PNG carries no encoding; a .dat with no known type falls
        // back to application/octet-stream.
        assertEquals("utf-8", css.getEncoding());
        assertArrayEquals(Host.packaged("style.css"), css.getData().readAllBytes());
        WebResourceResponse png = get("img/dot.png", Map.of());
        assertEquals("image/png", png.getMimeType());
        assertNull(png.getEncoding());
        assertEquals("application/octet-stream", get("save.dat", Map.of()).getMimeType());
    }

    /**
     * Each pair is a Range header and the inclusive span it must give. bytes=70- runs to the last
     * byte, and bytes=-4 is a suffix: for a 100-byte file it gives 96-99.
     */
    @Test public void answersASingleRange() throws Exception {
        byte[] png = Host.packaged("img/dot.png");
        int size = png.length;
        String[][] ranges = {
            { "bytes=2-5", "2-5" }, { "bytes=70-", "70-" + (size - 1) }, { "bytes=-4", (size - 4) + "-" + (size - 1) },
        };
        for (String[] range : ranges) {
            WebResourceResponse partial = get("img/dot.png", Map.of("range", range[0]));
            assertEquals(206, partial.getStatusCode());
            assertEquals("bytes " + range[1] + "/" + size, partial.getResponseHeaders().get("Content-Range"));
            // copyOfRange's end is exclusive, hence the +1 on the inclusive end of the span.
            String[] span = range[1].split("-");
            assertArrayEquals(Arrays.copyOfRange(png, Integer.parseInt(span[0]), Integer.parseInt(span[1]) + 1),
                partial.getData().readAllBytes());
        }
        // A start equal to the size is past the last byte, and it gets the whole file with 200,
        // not 206. The header is spelled Range here and range above, so both spellings must be
        // read.
        WebResourceResponse whole = get("img/dot.png", Map.of("Range", "bytes=" + size + "-"));
        assertEquals(200, whole.getStatusCode());
        assertArrayEquals(png, whole.getData().readAllBytes());

        // HEAD answers 200, advertises byte ranges and sends an empty body.
        WebResourceResponse head = host.request("HEAD", MainActivity.HOME + "img/dot.png", Map.of());
        assertEquals(200, head.getStatusCode());
        assertEquals("bytes", head.getResponseHeaders().get("Accept-Ranges"));
        assertEquals(0, head.getData().readAllBytes().length);
    }

    /**
     * Only HOME's host over https is served: another host, or plain http on MainActivity.HOST,
     * gets 403. Paths with .. or an empty segment get 404 even where they would name a real file.
     */
    @Test public void refusesOtherHostsAndPaths() {
        assertEquals(403, host.request("GET", "https://example.com/index.html", Map.of()).getStatusCode());
        assertEquals(403, host.request("GET", "http://" + MainActivity.HOST + "/", Map.of()).getStatusCode());
        for (String path : new String[] { "missing.css", "img/../style.css", "img//dot.png" })
            assertEquals(path, 404, get(path, Map.of()).getStatusCode());
    }

    /**
     * A navigation inside HOME stays in the WebView (false) and anything else is taken over
     * (true). Only a tapped https link, or an open call with an https url, starts a browser.
     */
    @Test public void onlyUserTappedHttpsLinksOpenInABrowser() throws Exception {
        WebViewClient client = host.page.getWebViewClient();
        ShadowActivity activity = shadowOf(host.activity);
        assertFalse(client.shouldOverrideUrlLoading(host.web,
            Host.request("GET", MainActivity.HOME + "next.html", Map.of(), true)));
        assertTrue(client.shouldOverrideUrlLoading(host.web, Host.request("GET", "https://example.com/", Map.of(), false)));
        assertTrue(client.shouldOverrideUrlLoading(host.web, Host.request("GET", "http://example.com/", Map.of(), true)));
        assertEquals("true,{}", host.call("open", "{\"url\":\"http://example.com/\"}"));
        // Neither the untapped https link, the tapped http link nor the http open call started an
        // activity.
        assertNull(activity.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(host.web, Host.request("GET", "https://example.com/a", Map.of(), true)));
        assertEquals("true,{}", host.call("open", "{\"url\":\"https://example.com/b\"}"));
        // Starts are read back newest first: the open call's b, then the tapped link's a.
        for (String url : new String[] { "https://example.com/b", "https://example.com/a" }) {
            Intent browser = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
    }

    /**
     * send returns before the answer. The bridge first asks for a place with
     * ACTION_CREATE_DOCUMENT, titled with the name, and only writes the decoded bytes and answers
     * once a result comes back through receiveResult.
     */
    @Test public void saveFileWritesWhereTheUserPicks() throws Exception {
        File picked = File.createTempFile("save", ".dat");
        int save = host.send("saveFile", "{\"name\":\"save_01.dat\",\"data\":\"" +
            Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP) + "\"}");
        Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("save_01.dat", asked.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(host.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Only the prefix is checked, since the name that follows comes from the picked document.
        assertTrue(host.answer(save).startsWith("true,{\"saved\":true,\"name\":"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(picked.toPath()));
    }

    /**
     * Names with a slash or a leading dot are refused at once. Sending a second save is enough to
     * answer the first with saved:false before any picker result. After one of the two pickers is
     * skipped and the other cancelled, the second call answers saved:false too.
     */
    @Test public void saveFileAnswersEveryCallOnce() throws Exception {
        assertEquals("false,\"not a file to save\"", host.call("saveFile", "{\"name\":\"a/b\",\"data\":\"AA==\"}"));
        assertEquals("false,\"not a file to save\"", host.call("saveFile", "{\"name\":\".hidden\",\"data\":\"AA==\"}"));
        int first = host.send("saveFile", "{\"name\":\"a.dat\",\"data\":\"AA==\"}");
        int second = host.send("saveFile", "{\"name\":\"b.dat\",\"data\":\"AA==\"}");
        assertEquals("true,{\"saved\":false}", host.answer(first));
        shadowOf(host.activity).getNextStartedActivityForResult();
        Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("true,{\"saved\":false}", host.answer(second));
    }

    /**
     * One callback is used for three showings of the chooser. A picked photo answers [photo], a
     * cancel answers null, and a chooser still open at destroy also answers null.
     */
    @Test public void fileChooserAnswersThePageOnce() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> input = answers::add;
        Uri photo = Uri.parse("content://media/1");
        for (Intent result : new Intent[] { new Intent().setData(photo), null }) {
            host.page.getWebChromeClient().onShowFileChooser(host.web, input, null);
            Intent asked = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
            shadowOf(host.activity).receiveResult(asked, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
        host.page.getWebChromeClient().onShowFileChooser(host.web, input, null);
        host.controller.pause().stop().destroy();
        assertArrayEquals(new Uri[] { photo }, answers.get(0));
        assertEquals(Arrays.asList(null, null), answers.subList(1, 3));
    }

    /**
     * Back goes through the top callback of the view root's dispatcher, as the system sends it;
     * both times it must run a script naming BACK and leave the activity running.
     */
    @Test public void backClicksThePageBackButtonAndNeverFinishes() throws Exception {
        // the window's back callback, on API 33 and later, goes to onBackPressed
        pressBack();
        assertTrue(host.page.getLastEvaluatedJavascript(), host.page.getLastEvaluatedJavascript().contains(BACK));
        // and to MainActivity's own callback, where the app has opted in to it
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // A fresh launch, so the activity is created with the opt-in in force.
        host.start(host.server.origin());
        pressBack();
        assertTrue(host.page.getLastEvaluatedJavascript().contains(BACK));
        assertFalse(host.activity.isFinishing());
    }

    /**
     * Only the topmost registered callback is invoked, as a real back gesture would do.
     */
    private void pressBack() {
        ((WindowOnBackInvokedDispatcher) host.web.getViewRootImpl().getOnBackInvokedDispatcher())
            .getTopCallback().onBackInvoked();
    }

    /**
     * Gamepad buttons, and D-pad keys from a gamepad source, go to the WebView and count as
     * handled even though the shadow's dispatchKeyEvent returns false. The same D-pad key from a
     * keyboard, and a volume key, are left unhandled. Joystick motion reaches the WebView's
     * generic motion listener.
     */
    @Test public void gamepadInputGoesToThePage() {
        KeyEvent button = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(host.activity.dispatchKeyEvent(button));
        KeyEvent pad = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 1, 0, 0,
            InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD);
        assertTrue(host.activity.dispatchKeyEvent(pad));
        assertEquals(Arrays.asList(button, pad), host.page.keys);
        KeyEvent arrow = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 1, 0, 0,
            InputDevice.SOURCE_KEYBOARD);
        assertFalse(host.activity.dispatchKeyEvent(arrow));
        assertFalse(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        List<MotionEvent> moves = new ArrayList<>();
        host.web.setOnGenericMotionListener((view, event) -> moves.add(event));
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        assertTrue(host.activity.dispatchGenericMotionEvent(stick));
        assertEquals(Arrays.asList(stick), moves);
    }

    /**
     * Pause pauses the WebView; stop asks the page to suspend and pauses timers only when that
     * script's callback runs.
     */
    @Test public void stopSuspendsThePageBeforePausingTimers() {
        assertTrue(host.page.wasOnResumeCalled());
        host.controller.pause();
        assertTrue(host.page.wasOnPauseCalled());
        host.controller.stop();
        assertEquals("globalThis.appSuspend && globalThis.appSuspend()", host.page.getLastEvaluatedJavascript());
        // No timers are paused until the page's suspend answer comes back.
        assertEquals(0, host.page.pauses);
        host.page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, host.page.pauses);
        // a suspend answer that comes after the user is back, or after destroy, pauses nothing
        host.controller.restart().resume().pause().stop();
        ValueCallback<String> late = host.page.getLastEvaluatedJavascriptCallback();
        host.controller.restart().resume();
        late.onReceiveValue(null);
        host.controller.pause().stop();
        late = host.page.getLastEvaluatedJavascriptCallback();
        host.controller.destroy();
        late.onReceiveValue(null);
        // Neither late answer paused timers, so the count is still the one from the first stop.
        assertEquals(1, host.page.pauses);
    }

    /**
     * The client reports the message handled and logs it under MainActivity.TAG as level, text and
     * source:line.
     */
    @Test public void consoleMessagesReachTheLog() {
        assertTrue(host.page.getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("ready", "app.js", 3, ConsoleMessage.MessageLevel.LOG)));
        assertEquals("LOG ready (app.js:3)", ShadowLog.getLogsForTag(MainActivity.TAG).get(0).msg);
    }

    /**
     * An unknown method names itself in the refusal; arguments that are not JSON fail with some
     * message, so only the false prefix is checked.
     */
    @Test public void unknownCallsAndMalformedArgumentsFail() throws Exception {
        assertEquals("false,\"not available: quit\"", host.call("quit", "{}"));
        assertTrue(host.call("info", "{oops").startsWith("false,"));
    }
}
