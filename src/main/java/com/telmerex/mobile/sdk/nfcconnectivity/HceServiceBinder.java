package com.telmerex.mobile.sdk.nfcconnectivity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the bound HCE exchange service (binder style). Only the in-process binder is
 * served: asInterface gives the service's own Stub.
 */
public interface HceServiceBinder extends IInterface {

    void registerListener(HceListener listener) throws RemoteException;

    void sendResponse(byte[] response) throws RemoteException;

    /** Local binder of the exchange service. */
    abstract class Stub extends Binder implements HceServiceBinder {

        /**
         * asInterface looks the Stub up by this descriptor, so both must use the same string.
         */
        private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.nfcconnectivity.HceServiceBinder";

        public Stub() {
            // Registers this object so that queryLocalInterface with DESCRIPTOR returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static HceServiceBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a binder in this process answers the local query; any other binder gives null,
            // not a proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof HceServiceBinder) {
                return (HceServiceBinder) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
