// Stand-in for Onity's TRSyncRequest (com.utc.fs.trframework), not available here. Only the
// members OnityDigitalKeysManager calls.
package com.utc.fs.trframework;

/**
 * A sync with the lock system's server, given to TRFramework.requestSyncWithServer.
 */
public class TRSyncRequest {

    private final TRSyncType syncType;
    private TRFramework.TRErrorDelegate syncCompletedCallback;

    private TRSyncRequest(TRSyncType syncType) {
        this.syncType = syncType;
    }

    public static TRSyncRequest requestWithSyncType(TRSyncType syncType) {
        return new TRSyncRequest(syncType);
    }

    public void setSyncCompletedCallback(TRFramework.TRErrorDelegate syncCompletedCallback) {
        this.syncCompletedCallback = syncCompletedCallback;
    }

    TRFramework.TRErrorDelegate getSyncCompletedCallback() {
        return syncCompletedCallback;
    }
}
