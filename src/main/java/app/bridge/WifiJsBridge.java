/*
 * Exposes Wi-Fi actions to page JavaScript. Each call posts a WifiStatusRunnable to the UI thread:
 * action 1 opens settings, 0 retries loading and 2 reports the SSID. appContext is used for toasts
 * and for starting the settings screen.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import com.lormeria.sriapp.MainActivity;

public final class WifiJsBridge {
    public final MainActivity activity;
    public final MainActivity appContext;

    public WifiJsBridge(MainActivity activity, MainActivity appContext) {
        this.activity = activity;
        this.appContext = appContext;
    }

    @JavascriptInterface
    public void openWifiSettings() {
        activity.runOnUiThread(new WifiStatusRunnable(this, 1));
    }

    @JavascriptInterface
    public void retryConnection() {
        activity.runOnUiThread(new WifiStatusRunnable(this, 0));
    }

    @JavascriptInterface
    public void checkWifiStatus() {
        activity.runOnUiThread(new WifiStatusRunnable(this, 2));
    }
}
