/*
 * Lists the secure store's keys, and each key is fixed to the Table it belongs to so that
 * getTable, and through it Table.getId, tells where the key is loaded. The per-table groups do not
 * follow table id order: TABLE_BLE_CONFIG (id 5) comes before TABLE_CERT_DATA (id 4). So a key's
 * position never gives its table.
 */
package com.telmerex.mobile.sdk.securestore;

import com.telmerex.mobile.sdk.securestore.StoreSchema.Table;

/**
 * Keys of the secure store: for each table its IV, key, key version, table secret, magic word and
 * version, and the six pinned certificate slots. Each key belongs to a table.
 */
public enum StoreKey {
    /**
     * Each table has one group of six keys in the same order: IV, key, key version, table secret,
     * magic word, version. Inserting a constant anywhere shifts the ordinal() of every later
     * constant.
     */
    kSdkConfigDataIv(Table.TABLE_SDK_CONFIG),
    kSdkConfigDataKey(Table.TABLE_SDK_CONFIG),
    kSdkConfigDataKeyVersion(Table.TABLE_SDK_CONFIG),
    kSdkConfigDataTableSecret(Table.TABLE_SDK_CONFIG),
    kSdkConfigDataMagicWord(Table.TABLE_SDK_CONFIG),
    kSdkConfigDataVersion(Table.TABLE_SDK_CONFIG),
    kRegistrationDataIv(Table.TABLE_REGISTRATION),
    kRegistrationDataKey(Table.TABLE_REGISTRATION),
    kRegistrationDataKeyVersion(Table.TABLE_REGISTRATION),
    kRegistrationDataTableSecret(Table.TABLE_REGISTRATION),
    kRegistrationDataMagicWord(Table.TABLE_REGISTRATION),
    kRegistrationDataVersion(Table.TABLE_REGISTRATION),
    kFileDataIv(Table.TABLE_FILES),
    kFileDataKey(Table.TABLE_FILES),
    kFileDataKeyVersion(Table.TABLE_FILES),
    kFileDataTableSecret(Table.TABLE_FILES),
    kFileDataMagicWord(Table.TABLE_FILES),
    kFileDataVersion(Table.TABLE_FILES),
    kBleConfigDataIv(Table.TABLE_BLE_CONFIG),
    kBleConfigDataKey(Table.TABLE_BLE_CONFIG),
    kBleConfigDataKeyVersion(Table.TABLE_BLE_CONFIG),
    kBleConfigDataTableSecret(Table.TABLE_BLE_CONFIG),
    kBleConfigDataMagicWord(Table.TABLE_BLE_CONFIG),
    kBleConfigDataVersion(Table.TABLE_BLE_CONFIG),
    kDeviceInfoDataIv(Table.TABLE_DEVICE_INFO),
    kDeviceInfoDataKey(Table.TABLE_DEVICE_INFO),
    kDeviceInfoDataKeyVersion(Table.TABLE_DEVICE_INFO),
    kDeviceInfoDataTableSecret(Table.TABLE_DEVICE_INFO),
    kDeviceInfoDataMagicWord(Table.TABLE_DEVICE_INFO),
    kDeviceInfoDataVersion(Table.TABLE_DEVICE_INFO),
    /**
     * TABLE_CERT_DATA holds twelve keys in all: this group plus the six certificate slots at the
     * end.
     */
    kCertDataIv(Table.TABLE_CERT_DATA),
    kCertDataKey(Table.TABLE_CERT_DATA),
    kCertDataKeyVersion(Table.TABLE_CERT_DATA),
    kCertDataTableSecret(Table.TABLE_CERT_DATA),
    kCertDataMagicWord(Table.TABLE_CERT_DATA),
    kCertDataVersion(Table.TABLE_CERT_DATA),
    kLcMessageDataIv(Table.TABLE_LC_MESSAGES),
    kLcMessageDataKey(Table.TABLE_LC_MESSAGES),
    kLcMessageDataKeyVersion(Table.TABLE_LC_MESSAGES),
    kLcMessageDataTableSecret(Table.TABLE_LC_MESSAGES),
    kLcMessageDataMagicWord(Table.TABLE_LC_MESSAGES),
    kLcMessageDataVersion(Table.TABLE_LC_MESSAGES),
    /**
     * The certificate slots also map to TABLE_CERT_DATA, so kCertProduction.getTable().getId() is
     * 4.
     */
    kCertProduction(Table.TABLE_CERT_DATA),
    kCertProduction_Backup_1(Table.TABLE_CERT_DATA),
    kCertProduction_Backup_2(Table.TABLE_CERT_DATA),
    kCertNonProduction(Table.TABLE_CERT_DATA),
    kCertNonProduction_Backup_1(Table.TABLE_CERT_DATA),
    kCertNonProduction_Backup_2(Table.TABLE_CERT_DATA);

    /**
     * Set once by the constructor and never null for the declared constants.
     */
    private final Table table;

    StoreKey(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }
}
