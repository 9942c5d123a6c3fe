// Stand-in for a key of Assa Abloy's mobile-keys library, which is not available here. Only the
// members AssaDigitalKeysManager calls.
package com.assaabloy.mobilekeys.api;

/**
 * A key this phone holds for one lock, as the last endpoint update delivered it.
 */
public class MobileKey {

    private final String identifier;
    private final String label;
    private final long beginDate;
    private final long endDate;

    MobileKey(String identifier, String label, long beginDate, long endDate) {
        this.identifier = identifier;
        this.label = label;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    /**
     * The id of the lock the key opens.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * The lock's display name.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Start of the key's validity, in epoch milliseconds.
     */
    public long getBeginDate() {
        return beginDate;
    }

    /**
     * End of the key's validity, in epoch milliseconds.
     */
    public long getEndDate() {
        return endDate;
    }
}
