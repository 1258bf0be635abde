/*
 * Runs the UI-thread side of the Wi-Fi bridge calls, choosing the step by action. Action 0 reloads
 * the portal from the LAN or public address, or shows the bundled offline page when there is no
 * network. Action 1 opens the system Wi-Fi settings. Any other action reads the SSID and passes it
 * to the page's updateWifiInfo function.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.lormeria.sriapp.MainActivity;

import org.json.JSONObject;

public final class WifiStatusRunnable implements Runnable {
    public final int action;
    public final WifiJsBridge host;

    public WifiStatusRunnable(WifiJsBridge host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                MainActivity mainActivity = host.activity;
                String urlToLoad;
                // When a connection exists, isOnLocalNetwork chooses between the LAN address and
                // the public address. Otherwise a toast is shown and the bundled offline page is
                // loaded.
                if (mainActivity.hasNetworkConnection()) {
                    if (MainActivity.isOnLocalNetwork()) {
                        urlToLoad = "https://10.32.2.5";
                    } else {
                        urlToLoad = "https://portal.example";
                    }
                    mainActivity.webView.loadUrl(urlToLoad);
                } else {
                    Toast.makeText(host.appContext, "Still offline", Toast.LENGTH_SHORT).show();
                    mainActivity.webView.loadUrl("file:///android_asset/offline.html");
                }
                return;
            case 1:
                try {
                    // A failure to start the settings screen is caught and reported with a toast
                    // instead of being propagated.
                    Context context = host.appContext;
                    Intent in = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(in);
                    Toast.makeText(context, "Opening Wi-Fi Settings", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(host.appContext, "Cannot open Wi-Fi settings", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                MainActivity activity = host.activity;
                String currentSSID = "";
                try {
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            currentSSID = wifiInfo.getSSID();
                            // One pair of surrounding quotes is stripped only when both ends are
                            // quoted. For example, "\"Lab\"" becomes Lab, and an unquoted name is
                            // kept as is.
                            if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) {
                                currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentSSID = "";
                }
                String s = currentSSID != null ? currentSSID : "";
                // The SSID is passed as an escaped string literal
                activity.webView.evaluateJavascript("javascript:updateWifiInfo(" + JSONObject.quote(s) + ")", null);
                return;
        }
    }
}
