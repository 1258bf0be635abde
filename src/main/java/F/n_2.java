package F;

import android.bluetooth.BluetoothDevice;

import bluetooth.BluetoothScannerClient;

import org.json.JSONObject;

public final class n_2 implements Runnable {
    public final int action;
    public final BluetoothScannerClient scanner;
    public final Object value;

    public n_2(int action, BluetoothScannerClient scanner, Object value) {
        this.action = action;
        this.scanner = scanner;
        this.value = value;
    }

    @Override
    public void run() {
        int action = this.action;
        BluetoothScannerClient scanner = this.scanner;
        switch (action) {
            case 12:
                scanner.connect((BluetoothDevice) value);
                return;
            default:
                scanner.webView.evaluateJavascript("window.onNativeScan(" + JSONObject.quote((String) value) + ","
                        + JSONObject.quote("UNKNOWN") + "," + JSONObject.quote("BLUETOOTH") + ",0);", null);
        }
    }
}
