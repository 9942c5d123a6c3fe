package com.seltetor.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The OK action of a call confirmation: opens the dialer with the number. The number may come as
 * a plain number or as a "tel:" link.
 */
public class OnCallListener implements DialogInterface.OnClickListener {

    private final Context context;
    private final String phone;

    public OnCallListener(Context context, String phone) {
        this.context = context;
        this.phone = phone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A number that already carries "tel:" is used as it is, so the prefix is never doubled.
        String uri = phone.startsWith("tel:") ? phone : "tel:" + phone;
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
    }
}
