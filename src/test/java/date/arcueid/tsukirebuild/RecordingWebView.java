/*
 * Extends Robolectric's WebView shadow so tests can see what MainActivity handed the WebView:
 * every script evaluated, in order, every key event dispatched, and how many times timers were
 * paused.
 */
package date.arcueid.tsukirebuild;

import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every script the page is given, its keys and timer pauses. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<KeyEvent> keys = new ArrayList<>();
    int pauses;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The super call keeps ShadowWebView's last-script and last-callback getters working,
        // which the tests also read.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @Implementation protected boolean dispatchKeyEvent(KeyEvent event) {
        keys.add(event);
        return false;
    }

    @Implementation protected void pauseTimers() {
        pauses++;
    }
}
