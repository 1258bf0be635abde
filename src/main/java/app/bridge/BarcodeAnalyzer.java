/*
 * Feeds each camera frame to ML Kit and hands the first decoded barcode to the ScannerActivity
 * that owns this analyzer, using that activity's public fields as shared mutable state. Every
 * accepted frame bumps the activity's frameCount. The first time the count reaches
 * ENHANCE_AFTER_FRAMES while a CameraControl is present, the analyzer zooms to 1.8, sets the
 * enhanced, zoom and hold-steady flags, and posts UI step 8. Each frame is closed exactly once: at
 * once when skipped, or when ML Kit's task completes.
 */
package app.bridge;

import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.lormeria.sriapp.ScannerActivity;

public final class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    /* Frames without a result before enhanced mode zooms in */
    public static final int ENHANCE_AFTER_FRAMES = 90;

    public final ScannerActivity scanner;
    public final BarcodeScanner barcodeScanner;

    public BarcodeAnalyzer(ScannerActivity scanner) {
        this.scanner = scanner;
        // Restricting the client to these thirteen formats keeps it from reporting any others;
        // they are the same formats ScannerActivity.formatName names.
        this.barcodeScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_PDF417, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC,
                        Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR, Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E)
                .build());
    }

    @Override
    public void analyze(ImageProxy image) {
        Image mediaImage = image.getImage();
        if (mediaImage == null || scanner.isFinishing()) {
            image.close();
            return;
        }
        scanner.frameCount++;
        // The enhancedMode flag makes the switch one-shot, and a null cameraControl postpones it.
        // If the camera is not yet bound at frame 90, the zoom happens on the first later frame
        // where the control is set.
        if (!scanner.enhancedMode && scanner.frameCount >= ENHANCE_AFTER_FRAMES && scanner.cameraControl != null) {
            scanner.enhancedMode = true;
            scanner.zoomActive = true;
            scanner.holdSteady = true;
            scanner.zoomRatio = 1.8f;
            scanner.cameraControl.setZoomRatio(1.8f);
            scanner.runOnUiThread(new ScannerUiRunnable(scanner, 8));
        }
        barcodeScanner.process(InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(barcodes -> {
                    if (!barcodes.isEmpty() && !scanner.isFinishing()) {
                        // Only the first barcode in the list is used; a second code in the same
                        // frame is ignored.
                        scanner.onBarcode(barcodes.get(0));
                    }
                })
                .addOnCompleteListener(task -> image.close());
    }
}
