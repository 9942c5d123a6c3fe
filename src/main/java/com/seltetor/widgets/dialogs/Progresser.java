package com.seltetor.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One "please wait" dialog for the whole app: show opens it with a message, close dismisses it.
 */
public class Progresser {

    /**
     * At most one dialog is held at a time. It keeps the showing screen's context until close.
     */
    private static ProgressDialog dialog;

    public static void show(Context context, String message) {
        // Closes any dialog still open, so a second show does not leave the first one open with no
        // reference to it.
        close();
        dialog = ProgressDialog.show(context, null, message);
    }

    public static void close() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
