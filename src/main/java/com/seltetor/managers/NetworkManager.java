package com.seltetor.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.seltetor.utils.Utils;

/**
 * Watches the connectivity while the app runs and tells the user when the network is gone.
 */
public class NetworkManager {

    /**
     * Held so that stopMonitor unregisters from the same context that registered.
     */
    private final Context context;
    private BroadcastReceiver receiver;

    public NetworkManager(Context context) {
        this.context = context;
    }

    /**
     * Call at most once before stopMonitor: the field keeps only the latest receiver, so
     * stopMonitor unregisters only that one.
     */
    public void startMonitor() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows a short notice when no network is connected.
                Utils.isNetworkAvailable(context);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopMonitor() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field makes a second stopMonitor do nothing. Unregistering a receiver
            // twice throws IllegalArgumentException.
            receiver = null;
        }
    }
}
