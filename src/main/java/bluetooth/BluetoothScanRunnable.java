/*
 * A posted step for the Bluetooth scanner client. Action 0 runs connect on the given device, and
 * any other action passes a scanned String to the page's window.onNativeScan with format UNKNOWN,
 * a BLUETOOTH tag and zero scan time.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

public final class BluetoothScanRunnable implements Runnable {
    public final int action;
    public final BluetoothScannerClient scanner;
    public final Object value;

    public BluetoothScanRunnable(int action, BluetoothScannerClient scanner, Object value) {
        this.action = action;
        this.scanner = scanner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Connect blocks until the link ends, so this action belongs on a thread other
                // than the UI thread.
                scanner.connect((BluetoothDevice) value);
                return;
            default:
                scanner.webView.evaluateJavascript("window.onNativeScan(" + JSONObject.quote((String) value) + ","
                        + JSONObject.quote("UNKNOWN") + "," + JSONObject.quote("BLUETOOTH") + ",0);", null);
        }
    }
}
