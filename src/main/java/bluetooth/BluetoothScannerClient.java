/*
 * Holds a serial link to a paired barcode scanner and relays its output to a WebView. connect
 * opens an RFCOMM socket with the SERIAL_PORT service UUID, sets running, then reads line by line.
 * Each non-empty trimmed line is posted through a BluetoothScanRunnable, so the page is only
 * touched on the WebView's thread. The socket, stream and running flag stay public so other
 * threads can read them.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public final class BluetoothScannerClient {
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final WebView webView;
    public BluetoothDevice device;
    public BluetoothSocket socket;
    public InputStream inputStream;
    /**
     * Volatile so threads other than the reader see changes to the flag without extra locking.
     */
    public volatile boolean running;

    public BluetoothScannerClient(WebView webView) {
        this.webView = webView;
    }

    /*
        Runs on its own thread: connects, then hands each line the scanner sends
        to the page until the connection ends.
     */
    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            inputStream = socket.getInputStream();
            running = true;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Running is checked only between lines, so clearing it stops the loop after the
            // current readLine returns. A null line at end of stream also ends the loop.
            while (running && (line = reader.readLine()) != null) {
                // Trim drops surrounding blanks, so a line of only spaces is skipped rather than
                // sent.
                String code = line.trim();
                if (!code.isEmpty()) {
                    webView.post(new BluetoothScanRunnable(1, this, code));
                }
            }
        } catch (IOException e) {
            Log.w("BT_SCANNER", "Scanner connection ended", e);
        } finally {
            // Cleared on every exit path, normal end or IOException, so readers of running see the
            // link as down once the socket is closed.
            running = false;
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
