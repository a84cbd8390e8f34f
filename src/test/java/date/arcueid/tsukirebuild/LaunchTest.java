/*
 * Launches MainActivity through Host, with an empty local update site, and checks the start. The
 * content WebView must carry the AndroidHost bridge and must have loaded MainActivity.HOME, and a
 * GET of HOME must answer 200 text/html.
 */
package date.arcueid.tsukirebuild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LaunchTest {
    @Test public void launchesTheGame() throws Exception {
        try (Host host = new Host()) {
            // Host takes the content view as the WebView
            assertTrue(host.page.getJavascriptInterface("AndroidHost") instanceof MainActivity.Bridge);
            assertEquals(MainActivity.HOME, host.page.getLastLoadedUrl());

            WebResourceResponse home = host.request("GET", MainActivity.HOME, Map.of());
            assertEquals(200, home.getStatusCode());
            assertEquals("text/html", home.getMimeType());
            // Before any update is applied, home must be the packaged www/index.html, byte for
            // byte.
            assertArrayEquals(Host.packaged("index.html"), home.getData().readAllBytes());
            // Prints the site's origin, so a run shows which port served updates.
            System.out.println("launched MainActivity; updates from " + host.server.origin());
        }
    }
}
