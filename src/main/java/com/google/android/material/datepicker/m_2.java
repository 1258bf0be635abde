package com.google.android.material.datepicker;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.lormeria.sriapp.PermissionActivity;

public final class m_2 implements View.OnClickListener {
    public final int action;
    public final PermissionActivity host;

    public m_2(int action, PermissionActivity host) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        PermissionActivity host = this.host;
        ActivityCompat.requestPermissions(host, host.requiredPermissions, 9001);
    }
}
