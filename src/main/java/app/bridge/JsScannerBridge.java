/*
 * JavaScript bridge that lets the page start a native scan and read the device's Android ID.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.lormeria.sriapp.MainActivity;

public final class JsScannerBridge {
    public final MainActivity activity;

    public JsScannerBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void startNativeScan() {
        // WebView calls JavaScript interface methods off the UI thread, so the scan launch is
        // posted to the UI thread as ActivityRunnable action 1.
        activity.runOnUiThread(new ActivityRunnable(1, this));
    }

    @SuppressLint("HardwareIds")
    @JavascriptInterface
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), "android_id");
    }
}
