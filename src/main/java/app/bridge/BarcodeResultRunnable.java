/*
 * Turns one decoded barcode into on-screen feedback in the scanner activity. It resets any
 * automatic zoom when not in enhanced mode, records the format, fills the status, result, hint and
 * detail texts, and briefly enlarges the scan frame. It reads and writes the scanner's public
 * fields and views directly, so it has to run on the UI thread. Follow-up ScannerUiRunnable steps
 * shrink the frame back and, after a delay, add a hint for tall PDF417 codes.
 */
package app.bridge;

import android.os.Handler;

import com.lormeria.sriapp.ScannerActivity;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class BarcodeResultRunnable implements Runnable {
    public final Barcode barcode;
    public final ScannerActivity scanner;
    public final long elapsedMs;

    public BarcodeResultRunnable(ScannerActivity scanner, Barcode barcode, long elapsedMs) {
        this.scanner = scanner;
        this.barcode = barcode;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public void run() {
        int barcodeFormat = barcode.getFormat();
        String formatName = ScannerActivity.formatName(barcodeFormat);
        // The raw value is preferred, and the display value is used only when the raw value is
        // null.
        String title = barcode.getRawValue() != null
                ? barcode.getRawValue()
                : barcode.getDisplayValue();

        // The zoom flags change only after setZoomRatio returns, so if the camera call throws,
        // zoomRatio and zoomActive keep their old values.
        if (scanner.zoomActive && !scanner.enhancedMode) {
            try {
                scanner.cameraControl.setZoomRatio(1.0f);
                scanner.zoomRatio = 1.0f;
                scanner.zoomActive = false;
            } catch (Exception ignored) {
                // Ignore camera control errors during reset
            }
        }

        // This runs before the auto-detect check below reads autoFormat and autoCount.
        scanner.recordFormat(barcodeFormat);
        String prefix = scanner.enhancedMode ? "✓ ENHANCED " : "✓ ";
        scanner.statusText.setText(prefix + formatName + " DETECTED");
        scanner.statusText.setTextColor(ScannerActivity.formatColor(barcodeFormat));
        scanner.resultText.setText(formatName);
        scanner.resultText.setTextColor(ScannerActivity.formatColor(barcodeFormat));
        scanner.hintText.setText("✓ Perfect scan!");
        scanner.hintText.setTextColor(0xFF00FF00);

        String details = "Scanned in " + elapsedMs + "ms | " + scanner.frameCount + " frames";
        // The note needs this format to equal autoFormat and autoCount to be above 3, so a count
        // of 4 or more.
        if (barcodeFormat == scanner.autoFormat && scanner.autoCount > 3) {
            details += " | Auto-detected " + formatName;
        }
        // Outside enhanced mode the reset above has already cleared zoomActive, so the zoom suffix
        // normally appears only in enhanced mode or after a failed reset.
        if (scanner.zoomActive) {
            details += " | Zoom: " + String.format("%.1f", scanner.zoomRatio) + "x";
        }

        scanner.resultDetail.setText(details);
        scanner.resultDetail.setTextColor(0xFFFFFFFF);
        // The frame grows to 1.1 times its size over 150 ms, and the end action (ScannerUiRunnable
        // action 1) scales it back to 1.0.
        scanner.scanFrame.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150)
                .withEndAction(new ScannerUiRunnable(scanner, 1)).start();

        // A PDF417 counts as vertical when its box height is more than 1.3 times its width. For
        // example, 140x100 gives 140 > 130, which is vertical, while 120x100 is not. A null box is
        // never vertical.
        boolean isPDFProbablyVertical = (barcodeFormat == Barcode.FORMAT_PDF417 &&
                barcode.getBoundingBox() != null &&
                barcode.getBoundingBox().height() > barcode.getBoundingBox().width() * 1.3);
        if (isPDFProbablyVertical) {
            new Handler().postDelayed(new ScannerUiRunnable(scanner, 2), 500);
        }
    }
}
