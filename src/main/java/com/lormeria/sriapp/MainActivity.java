/*
 * Hosts the single WebView that runs the web app and connects it to device features: JavaScript
 * bridges, a file chooser, downloads, a scan broadcast receiver on Zebra-class devices and a
 * paired Bluetooth barcode scanner on other devices. onCreate wires all of this up before it picks
 * the start URL from the network state, so the bridges exist when the first page loads. Results
 * come back through request codes shared between methods: 1001 for file picks, 101 for native
 * scans pushed into window.onNativeScan, and 2001 for the Bluetooth permission, whose grant reruns
 * connectScanner. onDestroy undoes the receiver registration and shuts the scanner's stream and
 * socket.
 */
package com.lormeria.sriapp;

import app.bridge.ActivityRunnable;
import app.bridge.DataWedgeReceiver;
import app.bridge.DownloadHandler;
import app.bridge.FileChooserClient;
import app.bridge.JsDeviceBridge;
import app.bridge.JsScannerBridge;
import app.bridge.PageStatusClient;
import app.bridge.WifiJsBridge;

import navigation.ActivityHolder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONObject;

import bluetooth.BluetoothScanRunnable;
import bluetooth.BluetoothScannerClient;

public class MainActivity extends AppCompatActivity {
    public static final int DEFAULT_REQUEST = 0;
    /**
     * Camera output URI. It is returned as the result of request 1001 when the picker sends back
     * no data, and it is cleared once the callback is answered.
     */
    public Uri pendingCameraUri;
    /**
     * Non-null only while registered; paired with receiverRegistered so that onDestroy unregisters
     * what onCreate registered.
     */
    public DataWedgeReceiver scanReceiver;
    /**
     * Created in onCreate around the WebView; connectScanner fills in its device, and onDestroy
     * stops it through running, inputStream and socket.
     */
    public BluetoothScannerClient scanner;
    /**
     * Pending WebView file-chooser callback. It is answered once in onActivityResult and then set
     * to null, so a stale callback is not reused.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Guards against registering the scan receiver twice, and tells onDestroy whether
     * unregistering is needed.
     */
    public boolean receiverRegistered = false;

    /**
     * Starts a system content picker for the given MIME type. Request code 1001 routes the answer
     * to the file branch of onActivityResult, and EXTRA_ALLOW_MULTIPLE lets the picker return
     * several items as ClipData.
     */
    public static void openFileChooser(MainActivity mainActivity,
                                       String mimeType,
                                       boolean multiple) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

        mainActivity.startActivityForResult(intent, 1001);
    }

    /**
     * Matches Build.MANUFACTURER case-insensitively against three maker substrings, and a null
     * manufacturer yields false. Locale.US keeps the lowercasing stable under locales such as
     * Turkish. The result chooses between the broadcast-receiver path and the NativeScanner bridge
     * plus Bluetooth path, and it is re-evaluated at each call in onCreate.
     */
    public static boolean isZebraDevice() {
        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (brand != null) {
            String b = brand.toLowerCase(Locale.US);
            String m = model != null ? model.toLowerCase(Locale.US) : "";

            if (b.contains("zebra") || b.contains("symbol")
                    || b.contains("honeywell")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 carries a native scan. Each string is escaped by JSONObject.quote into a
        // JavaScript string literal, so a value containing quotes cannot break the generated call;
        // a missing scan_time_ms becomes 0.
        if (requestCode == 101 &&
                resultCode == RESULT_OK) {

            String raw = data.getStringExtra("raw");
            String format = data.getStringExtra("format");
            String engine = data.getStringExtra("engine");
            long duration = data.getLongExtra(
                    "scan_time_ms", 0
            );
            webView.evaluateJavascript(
                    "window.onNativeScan("
                            + JSONObject.quote(raw) + ","
                            + JSONObject.quote(format) + ","
                            + JSONObject.quote(engine) + ","
                            + duration + ");",
                    null
            );
        }
        // Request 1001 answers the WebView file chooser. results stays null on cancel, or when
        // nothing was picked and no camera URI is pending, and the callback treats null as a
        // cancelled choice.
        if (requestCode == 1001) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (data != null && (data.getData() != null || data.getClipData() != null)) {
                    // ClipData is checked before getData because a multiple selection arrives
                    // there; for example, three picked images give a three-element array in item
                    // order.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];

                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else {
                        results = new Uri[]{data.getData()};
                    }
                } else if (pendingCameraUri != null) {
                    results = new Uri[]{pendingCameraUri};
                }
            }

            // The callback is answered at most once and then cleared together with the camera URI,
            // so the next chooser starts fresh.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                pendingCameraUri = null;
            }
        }
    }

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);

        // The WebView must exist before BluetoothScannerClient is built, because the client is
        // given it at construction.
        webView = findViewById(R.id.webView);

        scanner = new BluetoothScannerClient(webView);

        // Bridges are added before the loadUrl at the end of onCreate, so the first page already
        // sees Android, DeviceInfo and, on non-Zebra devices, NativeScanner.
        webView.addJavascriptInterface(
                new WifiJsBridge(this, this),
                "Android"
        );

        webView.addJavascriptInterface(
                new JsDeviceBridge(this),
                "DeviceInfo"
        );
        // Activate native fallback only for non-Zebra devices.
        if (!isZebraDevice()) {
            webView.addJavascriptInterface(new JsScannerBridge(this), "NativeScanner");
        }

        // Back presses go to ActivityHolder. The owner argument ties that callback to this
        // activity's lifecycle, so it is removed when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(
                this,
                new ActivityHolder(this)
        );

        // The settings below let the page run script, use DOM storage and databases, reach file
        // and content URIs, and autoplay media without a tap. They also allow HTTP subresources on
        // HTTPS pages in compatibility mode.
        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);

        ws.setDatabaseEnabled(true);

        ws.setMediaPlaybackRequiresUserGesture(
                false
        );

        ws.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        );

        ws.setLoadsImagesAutomatically(true);

        ws.setCacheMode(
                WebSettings.LOAD_DEFAULT
        );

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // Taking focus, and letting descendants get it only after the WebView, lets key events
        // reach the page without the page first being tapped.
        webView.requestFocus();

        webView.setDescendantFocusability(
                ViewGroup.FOCUS_AFTER_DESCENDANTS
        );

        ws.setOffscreenPreRaster(true);
        // Page status, file chooser and downloads are handled by separate classes that each
        // receive this activity.
        webView.setWebViewClient(new PageStatusClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // Lets not register the receiver for non-Zebra devices
        if (isZebraDevice()) {
            // The flag stops a second registration on the same instance. The filter accepts only
            // the app's SCAN action, and RECEIVER_EXPORTED lets broadcasts sent by other apps
            // reach the receiver.
            if (receiverRegistered) {
                android.util.Log.d("DATAWEDGE", "Receiver already registered");
            } else {
                scanReceiver = new DataWedgeReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.lormeria.sriapp.SCAN");
                registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED);
                receiverRegistered = true;
                android.util.Log.d("DATAWEDGE", "DataWedge receiver registered: com.lormeria.sriapp.SCAN");
            }
        }

        // The toast reports the first IPv4 address and the mode that isOnLocalNetwork would
        // choose.
        String ip = getLocalIpAddress();
        boolean isLocal = isOnLocalNetwork();
        Toast.makeText(this, "IP: " + (ip != null ? ip : "N/A") + "\n" +
                "Mode: " + (isLocal ? "Datacenter (LAN)" : "Internet"), Toast.LENGTH_LONG).show();
        // Non-Zebra devices try the Bluetooth scanner at start. Without permission this ends in a
        // request whose result reruns connectScanner.
        if (!isZebraDevice()) {
            connectScanner();
        }

        String internetUrl = "https://webapp.example";
        String lanUrl = "https://10.32.2.5";
        String offlineUrl = "file:///android_asset/offline.html";

        String targetUrl;

        if (hasNetworkConnection()) {
            boolean useDataCenter = isOnLocalNetwork();

            if (useDataCenter) {
                targetUrl = lanUrl;
            } else {
                targetUrl = internetUrl;
            }
        } else {
            targetUrl = offlineUrl;
        }
        webView.loadUrl(targetUrl);
    }

    /**
     * Returns true when the active network has a Wi-Fi, cellular or Ethernet transport. No active
     * network gives null capabilities and therefore false. It checks only the transport, not
     * whether a server can be reached.
     */
    public final boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

        return capabilities != null &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. IPv6 addresses
     * are skipped, and the method returns null when no such address exists or the enumeration
     * throws.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public static boolean isOnLocalNetwork() {
        String ip = getLocalIpAddress();
        if (ip == null) return false;

        return ip.startsWith("192.168.") ||
                ip.startsWith("10.") ||
                ip.startsWith("172.16.") ||
                ip.startsWith("172.17.") ||
                ip.startsWith("172.18.") ||
                ip.startsWith("172.19.") ||
                ip.matches("172\\.2\\d\\..*") ||
                ip.startsWith("172.30.") ||
                ip.startsWith("172.31.");
    }

    @Override
    public final void onDestroy() {
        // Unregistering sits inside a try so that a failure cannot stop the scanner shutdown or
        // super.onDestroy. The flag and the field are reset either way.
        if (receiverRegistered && scanReceiver != null) {
            try {
                unregisterReceiver(scanReceiver);
                android.util.Log.d("DATAWEDGE", "DataWedge receiver unregistered");
            } catch (Exception e) {
                android.util.Log.w("DATAWEDGE", "Failed to unregister DataWedge receiver", e);
            }
            receiverRegistered = false;
            scanReceiver = null;
        }
        // Clearing running, then closing the stream and the socket in separate try blocks, still
        // closes the socket when closing the stream throws.
        if (scanner != null) {
            scanner.running = false;

            try {
                if (scanner.inputStream != null)
                    scanner.inputStream.close();
            } catch (Exception ignored) {
            }

            try {
                if (scanner.socket != null)
                    scanner.socket.close();
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // 2001 is the code connectScanner uses for BLUETOOTH_CONNECT. Only the first result is
        // checked because that request holds one permission. On grant, connectScanner runs again
        // and now passes its permission check.
        if (requestCode == 2001) {
            Toast.makeText(this, "Permission result received", Toast.LENGTH_SHORT).show();
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Bluetooth Permission GRANTED", Toast.LENGTH_SHORT).show();

                // 🔥 NOW connect scanner automatically
                connectScanner();

            } else {
                Toast.makeText(this, "Bluetooth Permission DENIED", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Posting ActivityRunnable(0) onto the WebView runs it on the UI thread after pending view
        // work; the null check skips it when webView was never set.
        if (webView != null) {
            webView.post(
                    new ActivityRunnable(0,
                            this
                    )
            );
        }
    }

    /**
     * Checks in order that Bluetooth exists, that it is on and, from Android 12, that
     * BLUETOOTH_CONNECT is granted. Each failing check shows a toast or a permission request and
     * returns. It then takes the first bonded device whose name equals the target name, ignoring
     * case.
     */
    public final void connectScanner() {
        Toast.makeText(this, "Step 1: connectScanner()", Toast.LENGTH_SHORT).show();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            Toast.makeText(this, "Bluetooth NOT supported", Toast.LENGTH_LONG).show();
            return;
        }

        if (!adapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth NOT enabled", Toast.LENGTH_LONG).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions
                        (
                                this,
                                new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                                2001
                        );

                return;
            }
        }

        BluetoothDevice target = null;

        for (BluetoothDevice d : adapter.getBondedDevices()) {
            Log.d("BT_DEVICES", "Device: " + d.getName());

            if (d.getName() != null && d.getName().equalsIgnoreCase("NT barcode scanner")) {
                target = d;
                break;
            }
        }

        if (target != null) {
            Toast.makeText(
                    this,
                    "Connecting to: " + target.getName(),
                    Toast.LENGTH_LONG
            ).show();

            // The device is stored on the client before the thread starts.
            // BluetoothScanRunnable(0) then runs on a new thread rather than on the UI thread,
            // with one thread per successful call.
            scanner.device = target;

            new Thread(new BluetoothScanRunnable(
                    0,
                    scanner,
                    target
            )).start();

        } else {
            Toast.makeText(
                    this,
                    "Scanner NOT found",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures directory, named IMG_ plus a
     * yyyyMMdd_HHmmss stamp. createTempFile appends random digits, so two calls in the same second
     * still get distinct files. If getExternalFilesDir returns null, createTempFile falls back to
     * the default temporary directory.
     */
    public final File createImageFile() throws IOException {

        String timeStamp =
                new SimpleDateFormat(
                        "yyyyMMdd_HHmmss",
                        Locale.US
                ).format(new Date());

        File storage =
                getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES
                );

        return File.createTempFile(
                "IMG_" + timeStamp,
                ".jpg",
                storage
        );
    }
}
