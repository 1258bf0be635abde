/*
 * Asks for the host's requiredPermissions when its button is clicked; the answer returns to the
 * host's onRequestPermissionsResult under request code 9001.
 */
package app.bridge;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.lormeria.sriapp.PermissionActivity;

public final class GrantClickListener implements View.OnClickListener {
    public final PermissionActivity host;

    public GrantClickListener(PermissionActivity host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        ActivityCompat.requestPermissions(host, host.requiredPermissions, 9001);
    }
}
