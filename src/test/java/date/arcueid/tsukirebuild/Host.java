package date.arcueid.tsukirebuild;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import stubs.UpdateSite;

/**
 * The start: MainActivity launched as a debug build has it, its updates taken from the stand-in
 * update site serving {@link #site}. Calls the bridge and reads the answers as the page does.
 */
final class Host implements Closeable {
    final Path site;
    final UpdateSite server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    RecordingWebView page;
    private int calls;

    Host() throws Exception {
        site = Files.createTempDirectory("site");
        server = new UpdateSite(site, 0);
        start(server.origin());
    }

    /** Launches MainActivity as a new process would, with no Updates yet. */
    void start(String origin) throws Exception {
        updatesField().set(null, null);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("update_origin", origin);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = Shadow.extract(web);
    }

    /** Puts a file where the stand-in serves it. */
    void put(String path, byte[] bytes) throws IOException {
        Path file = site.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** Calls the bridge as the page does and waits for its answer, e.g. "true,{}". */
    String call(String method, String args) throws Exception {
        return answer(send(method, args));
    }

    /** Calls the bridge as the page does; answers the call's id. */
    int send(String method, String args) {
        ((MainActivity.Bridge) page.getJavascriptInterface("AndroidHost")).invoke(++calls, method, args);
        return calls;
    }

    private static Field updatesField() throws NoSuchFieldException {
        Field updates = MainActivity.class.getDeclaredField("updates");
        updates.setAccessible(true);
        return updates;
    }

    /** The process-wide Updates. */
    static Updates updates() throws Exception {
        return (Updates) updatesField().get(null);
    }

    /** The answer the page gets for {@code call}: true or false, then its value. */
    String answer(int call) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> answers = given("globalThis.appHostReply&&appHostReply(" + call + ",");
            if (!answers.isEmpty()) return answers.get(0);
        }
        throw new AssertionError("no answer to call " + call);
    }

    /** The events the page was sent for {@code call}. */
    List<String> events(int call) {
        return given("globalThis.appHostEvent&&appHostEvent(" + call + ",");
    }

    /** What the page was handed after {@code prefix} in each script that starts with it. */
    private List<String> given(String prefix) {
        List<String> given = new ArrayList<>();
        for (String script : page.scripts)
            if (script.startsWith(prefix)) given.add(script.substring(prefix.length(), script.length() - 1));
        return given;
    }

    /** The bytes of a packaged file of www/. */
    static byte[] packaged(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("www/" + path)) {
            return in.readAllBytes();
        }
    }

    /** Asks the WebView's client for {@code url} as the page would. */
    WebResourceResponse request(String method, String url, Map<String, String> headers) {
        return page.getWebViewClient().shouldInterceptRequest(web, request(method, url, headers, false));
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Override public void close() {
        server.close();
    }
}
