package app.bridge;

import android.content.DialogInterface;

import b0.A_2;

import com.lormeria.sriapp.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final A_2 dialogHost;

    public DialogDismissListener(A_2 dialogHost) {
        this.dialogHost = dialogHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((MainActivity) dialogHost.e).finish();
    }
}
