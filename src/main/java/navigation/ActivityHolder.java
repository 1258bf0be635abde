/*
 * Back-press handler for MainActivity, enabled from construction. It steps back through the
 * WebView's history while there is any. At the first page it asks before exiting, and the exit
 * itself is left to DialogDismissListener on Yes.
 */
package navigation;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import app.bridge.DialogDismissListener;

import com.lormeria.sriapp.MainActivity;

public final class ActivityHolder extends OnBackPressedCallback {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Exit")
                .setMessage("Do you want to exit the app?")
                .setPositiveButton("Yes", new DialogDismissListener(this))
                .setNegativeButton("No", null)
                .show();
    }
}
