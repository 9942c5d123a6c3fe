package com.seltetor.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seltetor.R;

/**
 * Alert dialogs: a message with OK, or a question with OK and Cancel.
 */
public class Prompt {

    public static void showDialog(Context context, String title, String message) {
        // The Material alert theme needs API level 21 or later. OK with a null listener only
        // dismisses the dialog.
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * OK runs the listener; Cancel only closes the dialog.
     */
    public static void showOkCancelDialog(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // Both buttons dismiss the dialog. OK runs okListener as it closes, and Cancel runs
        // nothing.
        new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
