// Stand-in for Onity's TRDiscoveryRequest (com.utc.fs.trframework), not available here. Only the
// members OnityDigitalKeysManager calls.
package com.utc.fs.trframework;

import java.util.ArrayList;

/**
 * A search for nearby locks, given to TRFramework.startDiscovery; its delegate hears the result.
 */
public class TRDiscoveryRequest {

    public interface TRDiscoveryDelegate {
        void discoveryStarted();

        void discoveryEnded();

        void nearbyDevicesChanged(ArrayList<TRDevice> nearbyDevices);

        void discoveryError(boolean didTimeout, TRError error);
    }

    private TRDiscoveryDelegate delegate;

    private TRDiscoveryRequest() {
    }

    public static TRDiscoveryRequest discoveryRequest() {
        return new TRDiscoveryRequest();
    }

    public void setDelegate(TRDiscoveryDelegate delegate) {
        this.delegate = delegate;
    }

    TRDiscoveryDelegate getDelegate() {
        return delegate;
    }
}
