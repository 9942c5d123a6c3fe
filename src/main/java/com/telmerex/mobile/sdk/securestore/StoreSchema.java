package com.telmerex.mobile.sdk.securestore;

/**
 * The tables of the secure store and the ids their crypto keys are loaded under.
 */
public final class StoreSchema {

    private StoreSchema() {
    }

    /**
     * Ids run 1 to 7 and each equals the ordinal plus one. Reordering the constants would break
     * that, so go by getId.
     */
    public enum Table {
        TABLE_SDK_CONFIG(1),
        TABLE_REGISTRATION(2),
        TABLE_FILES(3),
        TABLE_CERT_DATA(4),
        TABLE_BLE_CONFIG(5),
        TABLE_DEVICE_INFO(6),
        TABLE_LC_MESSAGES(7);

        private final int id;

        Table(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
