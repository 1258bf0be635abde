package D;

import android.content.Intent;

import app.bridge.JsScannerBridge;

import com.lormeria.sriapp.MainActivity;
import com.lormeria.sriapp.PermissionActivity;
import com.lormeria.sriapp.ScannerActivity;

public final class a_2 implements Runnable {
    public final int action;
    public final Object host;

    public a_2(int action, Object host) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        int action = this.action;
        switch (action) {
            case 18:
                ((MainActivity) host).webView.requestFocus();
                return;
            case 19:
                MainActivity activity = ((JsScannerBridge) host).activity;
                activity.startActivityForResult(new Intent(activity, ScannerActivity.class), 101);
                return;
            default:
                PermissionActivity permissionActivity = (PermissionActivity) host;
                permissionActivity.startActivity(new Intent(permissionActivity, MainActivity.class));
                permissionActivity.finish();
        }
    }
}
