/*
 * Camera barcode screen started for a result. It binds its views and the close and flash
 * listeners, then waits for the CameraX provider and runs ScannerUiRunnable step 0 on the main
 * thread, or step 6 when getInstance throws. A BarcodeAnalyzer reads and writes this activity's
 * public fields. The first barcode passed to onBarcode is shown, returned with RESULT_OK as the
 * extras raw, format, engine and scan_time_ms, and ends the screen. Closing without one leaves the
 * default cancelled result.
 */
package com.lormeria.sriapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import app.bridge.BarcodeResultRunnable;
import app.bridge.ScannerClickListener;
import app.bridge.ScannerUiRunnable;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScannerActivity extends AppCompatActivity {
    /* The same format scanned in a row, over the scans of this process */
    public static int autoFormat = Barcode.FORMAT_UNKNOWN;
    public static int autoCount;

    public TextView statusText, resultText, hintText, resultDetail;
    public View scanFrame;
    public ImageView flashIcon;
    public PreviewView previewView;
    public ExecutorService analysisExecutor;
    public Camera camera;
    public CameraControl cameraControl;
    /**
     * Starts at no zoom; the analyzer raises it to 1.8 when enhanced mode begins.
     */
    public float zoomRatio = 1.0f;
    public boolean zoomActive, enhancedMode, flashOn, holdSteady;
    /**
     * Counts frames the analyzer accepted, starting from zero for each new screen.
     */
    public int frameCount;
    /**
     * ElapsedRealtime when the camera became ready. It stays 0 until onCameraReady runs, so a
     * barcode before then reports the whole time since boot.
     */
    public long readyAt;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        previewView = findViewById(R.id.previewView);
        scanFrame = findViewById(R.id.scanFrame);
        statusText = findViewById(R.id.statusText);
        resultText = findViewById(R.id.resultText);
        resultDetail = findViewById(R.id.resultDetail);
        hintText = findViewById(R.id.hintText);
        flashIcon = findViewById(R.id.flashIcon);

        findViewById(R.id.closeButton).setOnClickListener(new ScannerClickListener(this, 0));
        flashIcon.setOnClickListener(new ScannerClickListener(this, 1));

        analysisExecutor = Executors.newSingleThreadExecutor();
        try {
            ProcessCameraProvider.getInstance(this)
                    .addListener(new ScannerUiRunnable(this, 0), ContextCompat.getMainExecutor(this));
        } catch (IllegalStateException e) {
            // CameraX has no camera implementation here
            runOnUiThread(new ScannerUiRunnable(this, 6));
        }
    }

    @Override
    public final void onDestroy() {
        // Shutdown lets a running analysis finish but accepts no new task.
        analysisExecutor.shutdown();
        super.onDestroy();
    }

    public final void onCameraReady() {
        readyAt = SystemClock.elapsedRealtime();
        // UI step 7 runs three seconds after readiness, through the hint view's handler.
        hintText.postDelayed(new ScannerUiRunnable(this, 7), 3000);
    }

    /* A barcode decoded by the analyzer: shows it, then returns it to MainActivity. */
    public final void onBarcode(Barcode barcode) {
        long elapsedMs = SystemClock.elapsedRealtime() - readyAt;
        // RunOnUiThread runs the display step at once when already on the main thread, and queues
        // it otherwise.
        runOnUiThread(new BarcodeResultRunnable(this, barcode, elapsedMs));

        Intent data = new Intent();
        data.putExtra("raw", barcode.getRawValue());
        data.putExtra("format", formatName(barcode.getFormat()));
        data.putExtra("engine", "MLKIT");
        // The same elapsedMs the display step gets, measured from readyAt.
        data.putExtra("scan_time_ms", elapsedMs);
        // The result has to be set before finish so that MainActivity receives these extras.
        setResult(RESULT_OK, data);
        finish();
    }

    public final void recordFormat(int format) {
        // Example: with autoFormat at FORMAT_UNKNOWN, three QR codes give counts 1, 2, 3. An
        // EAN_13 next switches autoFormat to EAN_13 with a count of 1.
        if (format == autoFormat) {
            autoCount++;
        } else {
            autoFormat = format;
            autoCount = 1;
        }
    }

    /**
     * The names cover exactly the formats the analyzer is set to decode; any other value,
     * FORMAT_UNKNOWN included, maps to UNKNOWN.
     */
    public static String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_PDF417: return "PDF417";
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_AZTEC: return "AZTEC";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_CODE_93: return "CODE_93";
            case Barcode.FORMAT_CODABAR: return "CODABAR";
            case Barcode.FORMAT_EAN_13: return "EAN_13";
            case Barcode.FORMAT_EAN_8: return "EAN_8";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_UPC_A: return "UPC_A";
            case Barcode.FORMAT_UPC_E: return "UPC_E";
            default: return "UNKNOWN";
        }
    }

    /**
     * Only PDF417, QR and Aztec get a color of their own; every other format shares the default
     * one.
     */
    public static int formatColor(int format) {
        switch (format) {
            case Barcode.FORMAT_PDF417: return 0xFF00BFFF;
            case Barcode.FORMAT_QR_CODE: return 0xFF00FF00;
            case Barcode.FORMAT_AZTEC: return 0xFFFF9800;
            default: return 0xFFFFFFFF;
        }
    }
}
