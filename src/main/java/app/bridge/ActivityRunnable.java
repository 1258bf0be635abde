/*
 * Runs one of three UI steps chosen by action, each casting host to the type that step needs.
 * Action 0 focuses a MainActivity's web view, and 1 starts ScannerActivity for a result from a
 * JsScannerBridge's activity. Any other action moves a PermissionActivity on to MainActivity.
 */
package app.bridge;

import android.content.Intent;

import com.lormeria.sriapp.MainActivity;
import com.lormeria.sriapp.PermissionActivity;
import com.lormeria.sriapp.ScannerActivity;

public final class ActivityRunnable implements Runnable {
    public final int action;
    public final Object host;

    public ActivityRunnable(int action, Object host) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        // A host of the wrong type for its action fails with ClassCastException.
        switch (action) {
            case 0:
                ((MainActivity) host).webView.requestFocus();
                return;
            case 1:
                MainActivity activity = ((JsScannerBridge) host).activity;
                // Request code 101 is the code the scan tests expect when the scanner is started
                // from the page.
                activity.startActivityForResult(new Intent(activity, ScannerActivity.class), 101);
                return;
            default:
                PermissionActivity permissionActivity = (PermissionActivity) host;
                permissionActivity.startActivity(new Intent(permissionActivity, MainActivity.class));
                // Finishing after startActivity takes the permission screen off the back stack, so
                // back from MainActivity does not return to it.
                permissionActivity.finish();
        }
    }
}
