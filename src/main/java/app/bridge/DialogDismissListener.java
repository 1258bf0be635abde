package app.bridge;

import android.content.DialogInterface;

import navigation.ActivityHolder;

import com.lormeria.sriapp.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final ActivityHolder dialogHost;

    public DialogDismissListener(ActivityHolder dialogHost) {
        this.dialogHost = dialogHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) dialogHost.e).finish();
    }
}
