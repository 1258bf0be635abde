/*
 * A single runnable type that carries numbered scanner UI steps selected by action. Action 0 binds
 * the back camera with a preview and a barcode analyzer, then hands off to action 5 (ready) or
 * action 6 (error). Actions 1 to 4 and 7 adjust the frame animation, hint or flash display. Any
 * other value announces enhanced mode and schedules action 3. Every step reads or writes the
 * public fields and views of ScannerActivity.
 */
package app.bridge;

import android.os.Handler;
import android.util.Size;
import android.view.View;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.lormeria.sriapp.ScannerActivity;

public final class ScannerUiRunnable implements Runnable {
    public final int action;
    public final ScannerActivity scanner;

    public ScannerUiRunnable(ScannerActivity scanner, int action) {
        this.action = action;
        this.scanner = scanner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                try {
                    // get() blocks until the provider future completes, so this step must run
                    // where waiting is acceptable.
                    ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(scanner).get();
                    Preview preview = new Preview.Builder()
                            .setTargetResolution(new Size(1280, 720))
                            .build();
                    preview.setSurfaceProvider(scanner.previewView.getSurfaceProvider());
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                            .setTargetResolution(new Size(960, 720))
                            .setTargetRotation(scanner.previewView.getDisplay().getRotation())
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    imageAnalysis.setAnalyzer(scanner.analysisExecutor, new BarcodeAnalyzer(scanner));
                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                    // Unbinding first lets rebinding succeed when use cases are already bound to
                    // the lifecycle.
                    cameraProvider.unbindAll();
                    scanner.camera = cameraProvider.bindToLifecycle(
                            scanner, cameraSelector, preview, imageAnalysis);
                    // The click listener and result runnable use cameraControl, so they only act
                    // after this assignment.
                    scanner.cameraControl = scanner.camera.getCameraControl();
                    // The flash icon is hidden on cameras that have no flash unit.
                    if (!scanner.camera.getCameraInfo().hasFlashUnit()) {
                        scanner.flashIcon.setVisibility(View.GONE);
                    }
                    scanner.onCameraReady();
                    scanner.runOnUiThread(new ScannerUiRunnable(scanner, 5));
                } catch (Exception e) {
                    scanner.runOnUiThread(new ScannerUiRunnable(scanner, 6));
                }
                return;
            case 1:
                scanner.scanFrame.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
                return;
            case 2:
                scanner.hintText.setText("✓ Vertical PDF417 successfully scanned");
                return;
            case 3:
                // The hint is restored only if holdSteady is still true when this runs, 2000 ms
                // after the enhanced-mode message.
                if (scanner.holdSteady) {
                    scanner.hintText.setText("Hold camera steady");
                    scanner.hintText.setTextColor(0xFFCCCCCC);
                }
                return;
            case 4:
                // Yellow marks the torch as on and white marks it as off.
                scanner.flashIcon.setColorFilter(scanner.flashOn ? 0xFFFFFF00 : 0xFFFFFFFF);
                scanner.hintText.setText(scanner.flashOn ? "Flash ON - Good for all barcodes" : "Flash OFF");
                scanner.hintText.setTextColor(scanner.flashOn ? 0xFFFFFF00 : 0xFFCCCCCC);
                return;
            case 5:
                scanner.statusText.setText("READY: PDF417 • QR • AZTEC");
                scanner.statusText.setTextColor(0xFF00FF00);
                scanner.hintText.setText("Optimized for all barcode types");
                scanner.hintText.setTextColor(0xFFCCCCCC);
                return;
            case 6:
                scanner.statusText.setText("CAMERA ERROR");
                scanner.statusText.setTextColor(0xFFFF0000);
                scanner.hintText.setText("Check camera permissions");
                return;
            case 7:
                scanner.hintText.setText("Auto-zoom available for difficult scans");
                return;
            // Any action not handled above, for example 8, takes this branch.
            default:
                scanner.hintText.setText("Auto-zoom ON (1.8x) for difficult barcodes");
                scanner.hintText.setTextColor(0xFFFFFF00);
                scanner.statusText.setText("ENHANCED MODE");
                scanner.statusText.setTextColor(0xFFFFFF00);
                // new Handler() binds to the calling thread's looper, so this branch must run on a
                // looper thread such as the UI thread.
                new Handler().postDelayed(new ScannerUiRunnable(scanner, 3), 2000);
        }
    }
}
