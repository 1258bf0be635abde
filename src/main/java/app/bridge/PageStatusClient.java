/*
 * WebViewClient for the main view. After each page load it allows third-party cookies and, on the
 * bundled no-internet page, pushes the current Wi-Fi name into that page. It cancels every TLS
 * error, and it replaces a failed main-frame load with the bundled no-internet page unless that
 * page is already showing.
 */
package app.bridge;

import android.content.Context;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormeria.sriapp.MainActivity;

import org.json.JSONObject;

public final class PageStatusClient extends WebViewClient {
    public final MainActivity activity;

    public PageStatusClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        CookieManager cookieManager = CookieManager.getInstance();
        // This is applied on every page finish and set per WebView.
        cookieManager.setAcceptThirdPartyCookies(view, true);

        // The URL is matched by substring, so any URL containing this name takes this branch.
        if (url.contains("no-internet.html")) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String wifiName = "";
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    // Quote characters are removed from the reported SSID. wifiName stays empty
                    // when Wi-Fi is off or no connection info is available.
                    wifiName = connectionInfo.getSSID().replace("\"", "");
                }
            }
            // The SSID is passed as an escaped string literal
            String js = "setWifiName(" + JSONObject.quote(wifiName) + ")";
            view.evaluateJavascript(js, null);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every TLS error cancels the load, with no exceptions for any host.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources are ignored. The check on the current URL stops the no-internet page
        // from being reloaded over itself.
        if (request.isForMainFrame() && !view.getUrl().contains("no-internet.html")) {
            view.loadUrl("file:///android_asset/no-internet.html");
        }
    }
}
