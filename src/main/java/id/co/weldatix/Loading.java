/*
 * Wraps one modal progress dialog per activity. Screens show it before a request and hide it in
 * the reply callbacks.
 */
package id.co.weldatix;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog shown while a request runs.
 */
public class Loading {
    private final ProgressDialog dialog;

    public Loading(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Mohon tunggu...");
        // Because the dialog is not cancelable, back cannot close it; only hidepDialog does.
        dialog.setCancelable(false);
    }

    public void showpDialog() {
        // These checks make repeated show or hide calls harmless.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hidepDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
