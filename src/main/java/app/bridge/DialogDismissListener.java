/*
 * Dialog button listener that finishes the activity held by ActivityHolder whichever button was
 * pressed, since it ignores both the dialog and which.
 */
package app.bridge;

import android.content.DialogInterface;

import navigation.ActivityHolder;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final ActivityHolder dialogHost;

    public DialogDismissListener(ActivityHolder dialogHost) {
        this.dialogHost = dialogHost;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogHost.activity.finish();
    }
}
