/*
 * Robolectric tests of the camera scan path. They cover starting the scanner from the page bridge,
 * returning a decoded barcode to MainActivity and the page, the error status without a camera, the
 * result screen with format auto-detection, and the close and flash buttons. Barcodes are built by
 * decoded instead of running ML Kit on an image.
 */
package com.lormeria.sriapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.camera.core.CameraControl;

import app.bridge.JsScannerBridge;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {

    /* A barcode as ML Kit's decoder hands it over. */
    static Barcode decoded(int format, String raw) {
        // Wrapping a mocked BarcodeSource in a real Barcode makes getFormat and getRawValue return
        // the stubbed values, just as the scanner code reads them.
        BarcodeSource source = mock(BarcodeSource.class);
        when(source.getFormat()).thenReturn(format);
        when(source.getRawValue()).thenReturn(raw);
        return new Barcode(source);
    }

    @Test
    public void nativeScanStartsTheScannerAndItsResultReachesThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JsScannerBridge) shadowOf(main.webView).getJavascriptInterface("NativeScanner")).startNativeScan();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building ScannerActivity from the started intent launches it the way the request asked
        // for.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, started.intent).setup().get();
        scanner.onBarcode(decoded(Barcode.FORMAT_PDF417, "DL|SMITH|1985"));
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("MLKIT", result.getStringExtra("engine"));

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The expected script reuses scan_time_ms from the result, so the check does not depend on
        // how long the test took. The arguments run raw, format, engine, time.
        assertEquals("window.onNativeScan(\"DL|SMITH|1985\",\"PDF417\",\"MLKIT\","
                + result.getLongExtra("scan_time_ms", -1) + ");", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutACameraTheScreenShowsCameraError() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Idling the main looper runs any UI step still queued, so the status checked is the final
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CAMERA ERROR", scanner.statusText.getText().toString());
    }

    @Test
    public void decodedBarcodeFillsTheScreenAndTheSameFormatInARowIsAutoDetected() {
        // Resetting the static format makes the run start with this test's first QR scan rather
        // than continuing one left by another test.
        ScannerActivity.autoFormat = Barcode.FORMAT_UNKNOWN;
        for (int scan = 1; scan <= 4; scan++) {
            // A new activity for each scan shows that the count survives across instances, because
            // it is static.
            ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
            scanner.onBarcode(decoded(Barcode.FORMAT_QR_CODE, "https://example.org/item/" + scan));

            assertEquals("✓ QR_CODE DETECTED", scanner.statusText.getText().toString());
            assertEquals("QR_CODE", scanner.resultText.getText().toString());
            assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("format"));
            assertEquals("https://example.org/item/" + scan, shadowOf(scanner).getResultIntent().getStringExtra("raw"));
            // Only the fourth consecutive QR scan shows the auto-detect line; scans one to three
            // must not.
            assertEquals(scan == 4, scanner.resultDetail.getText().toString().contains("Auto-detected QR_CODE"));
        }
    }

    @Test
    public void closeReturnsNoResultAndFlashTogglesTheTorch() {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The mock is set after setup so the flash click reaches a CameraControl whose enableTorch
        // call can be verified.
        scanner.cameraControl = mock(CameraControl.class);
        scanner.flashIcon.performClick();
        verify(scanner.cameraControl).enableTorch(true);
        assertEquals("Flash ON - Good for all barcodes", scanner.hintText.getText().toString());

        scanner.findViewById(R.id.closeButton).performClick();
        assertTrue(scanner.isFinishing());
        // No barcode was delivered, so the result stays at the activity's default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
