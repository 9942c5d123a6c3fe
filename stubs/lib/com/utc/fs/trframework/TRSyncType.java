// Stand-in for Onity's TRSyncType (com.utc.fs.trframework), not available here. Only the members
// OnityDigitalKeysManager calls.
package com.utc.fs.trframework;

/**
 * What a sync with the lock system's server fetches.
 */
public enum TRSyncType {
    TRSyncTypeFull
}
