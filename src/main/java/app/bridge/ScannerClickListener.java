/*
 * Click handler for scanner controls: action 0 closes the scanner, and any other value toggles the
 * torch.
 */
package app.bridge;

import android.view.View;

import com.lormeria.sriapp.ScannerActivity;

public final class ScannerClickListener implements View.OnClickListener {
    public final int action;
    public final ScannerActivity scanner;

    public ScannerClickListener(ScannerActivity scanner, int action) {
        this.action = action;
        this.scanner = scanner;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                scanner.finish();
                return;
            default:
                // Clicks do nothing until camera binding has set cameraControl.
                if (scanner.cameraControl != null) {
                    // The flag flips before enableTorch so the call receives the new state. If the
                    // call throws, the flag is forced to false and the icon update is skipped.
                    scanner.flashOn = !scanner.flashOn;
                    try {
                        scanner.cameraControl.enableTorch(scanner.flashOn);
                        // Action 4 recolours the flash icon and hint to match flashOn.
                        scanner.runOnUiThread(new ScannerUiRunnable(scanner, 4));
                    } catch (Exception e) {
                        scanner.flashOn = false;
                    }
                }
        }
    }
}
