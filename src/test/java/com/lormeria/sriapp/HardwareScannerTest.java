/*
 * Robolectric tests of the hardware scanner paths into the page. They cover broadcast scans on an
 * industrial device, lines read from a paired Bluetooth scanner, and the toasts shown when
 * Bluetooth is off or no scanner is paired. Each check reads the last script the WebView
 * evaluated. The Bluetooth test polls because lines arrive from the client's own reading thread.
 */
package com.lormeria.sriapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import bluetooth.BluetoothScannerClient;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HardwareScannerTest {

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only the last evaluated script is kept, so each check has to follow directly after the step
     * it verifies.
     */
    static String lastScript(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /* The scanner's reading thread hands lines to the main looper. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round so posted scan steps run. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void dataWedgeScansOnAZebraReachThePage() {
        // Setting the manufacturer before open makes MainActivity treat the device as industrial.
        // The camera bridge is then not added, and broadcasts sent to the app's SCAN action reach
        // the page.
        ShadowBuild.setManufacturer("Zebra Technologies");
        MainActivity activity = open();
        assertNull(shadowOf(activity.webView).getJavascriptInterface("NativeScanner"));

        activity.sendBroadcast(new Intent("com.lormeria.sriapp.SCAN")
                .putExtra("com.symbol.datawedge.data_string", "4006381333931")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onNativeScan(\"4006381333931\",\"LABEL-TYPE-EAN13\",\"DATAWEDGE\",0);",
                lastScript(activity));

        activity.sendBroadcast(new Intent("com.lormeria.sriapp.SCAN")
                .putExtra("com.symbol.datawedge.data_string", "LOT \"7\"")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-QRCODE"));
        shadowOf(Looper.getMainLooper()).idle();
        // Quotes in the scanned text arrive backslash-escaped, which checks the receiver's JSON
        // quoting.
        assertEquals("window.onNativeScan(\"LOT \\\"7\\\"\",\"LABEL-TYPE-QRCODE\",\"DATAWEDGE\",0);",
                lastScript(activity));
    }

    /**
     * Enables the default adapter and bonds two devices. The returned one, named as a barcode
     * scanner, is the device MainActivity is expected to pick over the headset.
     */
    static BluetoothDevice pairScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(headset).setName("Headset");
        BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(scanner).setName("NT Barcode Scanner");
        shadowOf(adapter).setBondedDevices(Set.of(headset, scanner));
        return scanner;
    }

    @Test
    public void pairedScannerConnectsOncePermittedAndItsLinesReachThePage() throws Exception {
        BluetoothDevice device = pairScanner();
        MainActivity activity = open();
        // Without BLUETOOTH_CONNECT, opening only requests it under code 2001 and selects no
        // device.
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.scanner.device);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Delivers the grant the way the system would after the permission dialog, which lets
        // MainActivity go on to connect.
        activity.onRequestPermissionsResult(2001, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(device, activity.scanner.device);
        BluetoothScannerClient client = activity.scanner;
        // Connect runs on its own thread, so the test waits for running before writing to the
        // socket.
        await(() -> client.running);

        OutputStream feeder = shadowOf(client.socket).getInputStreamFeeder();
        // The shadow socket's feeder supplies the bytes the client reads. CR LF ends the line, and
        // the page receives the value without it.
        feeder.write("SN-0042\r\n".getBytes(StandardCharsets.UTF_8));
        feeder.flush();
        await(() -> "window.onNativeScan(\"SN-0042\",\"UNKNOWN\",\"BLUETOOTH\",0);".equals(lastScript(activity)));

        // Closing the feeder ends the stream, so readLine returns null and connect's finally
        // clears running.
        feeder.close();
        await(() -> !client.running);
    }

    @Test
    public void bluetoothOffOrScannerNotPairedLeavesItUnconnected() {
        // Permission is granted up front but the adapter starts disabled, so opening only toasts
        // that Bluetooth is off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = open();
        assertEquals("Bluetooth NOT enabled", ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on but nothing bonded, connectScanner finds no scanner, says so and
        // leaves the client idle.
        activity.connectScanner();
        assertEquals("Scanner NOT found", ShadowToast.getTextOfLatestToast());
        assertNull(activity.scanner.device);
        assertFalse(activity.scanner.running);
    }
}
