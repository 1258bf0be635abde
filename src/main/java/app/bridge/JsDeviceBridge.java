/*
 * Object exposed to page JavaScript whose annotated methods report device facts. It returns the
 * manufacturer and model, each replaced by "unknown" when null, the secure Android ID, and the
 * activity's static industrial-device check along with a category string derived from it.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.lormeria.sriapp.MainActivity;

public final class JsDeviceBridge {
    public final MainActivity activity;

    public JsDeviceBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getManufacturer() {
        String m = Build.MANUFACTURER;
        return m != null ? m : "unknown";
    }

    @JavascriptInterface
    public String getModel() {
        String m = Build.MODEL;
        return m != null ? m : "unknown";
    }

    @SuppressLint("HardwareIds")
    @JavascriptInterface
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), "android_id");
    }

    @JavascriptInterface
    public boolean isIndustrialDevice() {
        return MainActivity.isZebraDevice();
    }

    @JavascriptInterface
    public String getDeviceCategory() {
        // The category depends only on isIndustrialDevice, so the result is always "INDUSTRIAL" or
        // "CONSUMER".
        if (isIndustrialDevice()) {
            return "INDUSTRIAL";
        }
        return "CONSUMER";
    }
}
