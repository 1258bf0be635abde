/*
 * Turns a scan broadcast into a call to the page's window.onNativeScan. The call passes the
 * decoded text, the label type (or UNKNOWN when absent), a fixed engine tag and a zero scan time.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lormeria.sriapp.MainActivity;

import org.json.JSONObject;

public final class DataWedgeReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public DataWedgeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String raw = intent.getStringExtra("com.symbol.datawedge.data_string");
        String format = intent.getStringExtra("com.symbol.datawedge.label_type");
        // JSONObject.quote escapes quotes and backslashes, so scanned text containing quote marks
        // still forms a valid JavaScript string literal.
        activity.webView.evaluateJavascript("window.onNativeScan(" + JSONObject.quote(raw) + ","
                + JSONObject.quote(format != null ? format : "UNKNOWN") + ","
                + JSONObject.quote("DATAWEDGE") + ",0);", null);
    }
}
