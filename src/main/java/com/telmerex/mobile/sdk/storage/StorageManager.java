/*
 * Keeps the SDK's persistent state in an encrypted SecureStore and moves data over from an older
 * database. open() picks a protection level and builds the matching CryptoStore. It then loads or
 * creates each table's IV, key and secret, and checks the tables inside a transaction, wiping the
 * store and retrying once on failure. It also opens the legacy database, and when that database
 * reports migration state 0, synchronize() copies BLE settings, registration data and applications
 * across, then drops the legacy tables. Most public getters and setters pass straight through to
 * secureStore, so open() must run before them.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.idconnect.params.WalletApplication;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.KeyDomain;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.SdkException;
import com.telmerex.mobile.sdk.core.Device;
import com.telmerex.mobile.sdk.core.DeviceException;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.Utils;
import com.telmerex.mobile.sdk.crypto.CryptoStore;
import com.telmerex.mobile.sdk.crypto.CryptoStoreException;
import com.telmerex.mobile.sdk.cryptoimpl.DefaultCryptoStore;
import com.telmerex.mobile.sdk.cryptoimpl.OsCryptoStore;
import com.telmerex.mobile.sdk.cryptoimpl.SoftwareCryptoStore;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.legacy.LegacyDatabase;
import com.telmerex.mobile.sdk.legacy.LegacyDatabaseException;
import com.telmerex.mobile.sdk.model.PowerLevel;
import com.telmerex.mobile.sdk.model.DeviceStatus;
import com.telmerex.mobile.sdk.model.InvalidApplicationException;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.model.StoreEntry;
import com.telmerex.mobile.sdk.model.StoredApplication;
import com.telmerex.mobile.sdk.securestore.SecureStore;
import com.telmerex.mobile.sdk.securestore.StoreKey;
import com.telmerex.mobile.sdk.securestore.StoreSchema.Table;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StorageManager {

    /**
     * Created in open(); until then it is null, so every delegating method below throws
     * NullPointerException if called before open().
     */
    private SecureStore secureStore;
    /**
     * Legacy database opened near the end of open(); read by synchronize() and
     * resetPendingState().
     */
    private LegacyDatabase database;
    private Context context;

    /**
     * Crypto store chosen by protection level in initKeyStore. Its usesInternalKeys and
     * isSecretless answers decide which key material createTableKeys writes and loadTableSecrets
     * reads back.
     */
    private CryptoStore keyStore;
    /**
     * Starts as NONE and is replaced in open() by the resolved level. saveTableDefaults and
     * saveLegacyTableDefaults write it into the store, and clearStorage reuses it.
     */
    private ProtectionLevel protectionLevel;
    private Device device;

    /**
     * True only when the legacy database opened, has not finished migrating and reports migration
     * state 0; synchronize() returns at once otherwise.
     */
    private boolean databaseReady;
    /**
     * Set by open() when the legacy initialized flag reads 0, and by a successful synchronize();
     * cleared by resetPendingState().
     */
    private boolean initialized;

    /**
     * Only keeps the context and device; no storage is touched until open() runs.
     */
    public StorageManager(Context context, Device device){
        this.context = context;
        this.device = device;
        databaseReady = false;
        initialized = false;
        protectionLevel = ProtectionLevel.NONE;
    }

    /**
     * Brings the six stored certificates in line with the bundled ones. It first reads every slot,
     * then compares each with its bundled copy and rewrites the slot only when they differ. Each
     * read and each refresh has its own try, so one failing slot does not stop the others. A
     * failed read leaves the local value at its initial value, so the bundled copy is written
     * unless it equals that value. A failed bundled load leaves that slot as it was.
     */
    private void refreshCertificates() {

        String productionCert = "";
        String productionCert_Backup1 = "";
        String productionCert_Backup2 = "";

        String nonProductionCert = "";
        String nonProductionCert_Backup1 = "";
        String nonProductionCert_Backup2 = "";

        try {
            productionCert = secureStore.readCertificate(StoreKey.kCertProduction);
        } catch (Exception e) {
        }
        try {
            productionCert_Backup1 = secureStore.readCertificate(StoreKey.kCertProduction_Backup_1);
        } catch (Exception e) {
        }
        try {
            productionCert_Backup2 = secureStore.readCertificate(StoreKey.kCertProduction_Backup_2);
        } catch (Exception e) {
        }

        try {
            nonProductionCert = secureStore.readCertificate(StoreKey.kCertNonProduction);
        } catch (Exception e) {
        }
        try {
            nonProductionCert_Backup1 = secureStore.readCertificate(StoreKey.kCertNonProduction_Backup_1);
        } catch (Exception e) {
        }
        try {
            nonProductionCert_Backup2 = secureStore.readCertificate(StoreKey.kCertNonProduction_Backup_2);
        } catch (Exception e) {
        }

        // Second pass: compare each bundled certificate with the value read above and write only
        // on a difference.
        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertProduction);
            if (!productionCert.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertProduction, newCert);
            }
        } catch (Exception e) {

        }
        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_1);
            if (!productionCert_Backup1.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertProduction_Backup_1, newCert);
            }
        } catch (Exception e) {

        }
        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_2);
            if (!productionCert_Backup2.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertProduction_Backup_2, newCert);
            }
        } catch (Exception e) {

        }

        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertNonProduction);
            if (!nonProductionCert.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertNonProduction, newCert);
            }
        } catch (Exception e) {

        }
        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_1);
            if (!nonProductionCert_Backup1.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_1, newCert);
            }
        } catch (Exception e) {

        }
        try {
            String newCert = secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_2);
            if (!nonProductionCert_Backup2.equals(newCert)){
                secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_2, newCert);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Compares the stored marker with the expected one for the SDK config, files and LC message
     * tables, the three tables initTablesV1 sets up. It returns false at the first mismatch. A
     * StorageException from a read propagates, and tryInitDatabase counts that as a failed
     * attempt.
     */
    private boolean verifyBaseMagicWords() throws StorageException {
        String storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kSdkConfigDataMagicWord);
        String expectedMagicWord = secureStore.getMagicWord(StoreKey.kSdkConfigDataMagicWord);
        if (!storedMagicWord.equals(expectedMagicWord)) return false;
        storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kFileDataMagicWord);
        expectedMagicWord = secureStore.getMagicWord(StoreKey.kFileDataMagicWord);
        if (!storedMagicWord.equals(expectedMagicWord)) return false;
        storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kLcMessageDataMagicWord);
        expectedMagicWord = secureStore.getMagicWord(StoreKey.kLcMessageDataMagicWord);
        return storedMagicWord.equals(expectedMagicWord);
    }


    /**
     * Same check as verifyBaseMagicWords, but over all seven tables in this order: SDK config,
     * registration, files, BLE config, device info, cert data, LC messages. Any mismatch returns
     * false without reading the remaining markers.
     */
    private boolean verifyAllMagicWords() throws StorageException {
        String storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kSdkConfigDataMagicWord);
        String expectedMagicWord = secureStore.getMagicWord(StoreKey.kSdkConfigDataMagicWord);
        if (storedMagicWord.equals(expectedMagicWord)) {
            storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kRegistrationDataMagicWord);
            expectedMagicWord = secureStore.getMagicWord(StoreKey.kRegistrationDataMagicWord);
            if (storedMagicWord.equals(expectedMagicWord)) {
                storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kFileDataMagicWord);
                expectedMagicWord = secureStore.getMagicWord(StoreKey.kFileDataMagicWord);
                if (storedMagicWord.equals(expectedMagicWord)) {
                    storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kBleConfigDataMagicWord);
                    expectedMagicWord = secureStore.getMagicWord(StoreKey.kBleConfigDataMagicWord);
                    if (storedMagicWord.equals(expectedMagicWord)) {
                        storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kDeviceInfoDataMagicWord);
                        expectedMagicWord = secureStore.getMagicWord(StoreKey.kDeviceInfoDataMagicWord);
                        if (storedMagicWord.equals(expectedMagicWord)) {
                            storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kCertDataMagicWord);
                            expectedMagicWord = secureStore.getMagicWord(StoreKey.kCertDataMagicWord);
                            if (storedMagicWord.equals(expectedMagicWord)) {
                                storedMagicWord = secureStore.readStoredMagicWord(StoreKey.kLcMessageDataMagicWord);
                                expectedMagicWord = secureStore.getMagicWord(StoreKey.kLcMessageDataMagicWord);
                                return storedMagicWord.equals(expectedMagicWord);
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Wipes the secure store; used before the second initialisation attempt and by clearStorage.
     */
    private void resetSecureStore(){
        secureStore.reset();
    }

    /**
     * Drops the four legacy tables, each in its own try so a missing table does not keep the rest
     * from being dropped. Called only after a successful synchronize().
     */
    private void deleteTables() {
        try {
            database.dropTable("TABLE_CONFIG");
        } catch (LegacyDatabaseException e) {
        }
        try {
            database.dropTable("TABLE_BLE");
        } catch (LegacyDatabaseException e) {
        }
        try {
            database.dropTable("TABLE_CARDS");
        } catch (LegacyDatabaseException e) {
        }
        try {
            database.dropTable("TABLE_ACTIVE");
        } catch (LegacyDatabaseException e) {
        }
    }

    /**
     * Copies two legacy BLE settings to the device, each in its own outer try so a failure in the
     * first does not skip the second. For RSSI, a thrown SdkException is passed to handle(), and
     * only a failure inside handle() escapes as MigrationException; other errors are ignored.
     * Every power-level failure is ignored. Example: "rssi" = "-65" makes
     * device.setRssiThreshold(-65); "abc" throws NumberFormatException, which is not an
     * SdkException, so nothing is set.
     */
    private void applyBleSettings() throws MigrationException {
        String rssiValue = null;
        String powerLevelValue = null;
        try {
            try {
                rssiValue = database.getSetting("rssi");
            } catch (LegacyDatabaseException e) {
                // no-op
            }
            // Falls back to the upper-case key. Unlike the lower-case lookup, an exception here
            // goes to the outer catch.
            if (rssiValue == null) {
                rssiValue = database.getSetting("RSSI");
            }
            if (rssiValue == null) {
                throw new LegacyDatabaseException("RSSI Value not found");
            }
            // Parsing happens before the device call, so a non-numeric value never reaches the
            // device.
            int analogRssi = Integer.parseInt(rssiValue);
            device.setRssiThreshold(analogRssi);
            try {
                logMessage("Converted RSSI Value " + analogRssi);
            } catch (Exception ex) {
                // no-op
            }
        } catch (Exception e) {
            try {
                // Only SdkException gets handle(); any other exception type ends this block
                // silently.
                if (e instanceof SdkException) {
                    ((SdkException) e).handle();
                }

            } catch (Exception ex) {
                throw new MigrationException(ex);
            }
        }
        try {
            try {
                powerLevelValue = database.getSetting("powerlevel");
            } catch (LegacyDatabaseException e) {
                // no-op
            }
            if (powerLevelValue == null) {
                powerLevelValue = database.getSetting("POWERLEVEL");
            }
            if (powerLevelValue == null) {
                throw new LegacyDatabaseException("Power level value not found");
            }
            BleOutputPower powerLevel;

            // Matching is case-sensitive. Example: "medium" gives MEDIUM, but "HIGH" reaches
            // default, and the thrown exception is swallowed below, leaving the device's power
            // unchanged.
            switch (powerLevelValue) {
                case "high":
                    powerLevel = BleOutputPower.HIGH;
                    break;
                case "medium":
                    powerLevel = BleOutputPower.MEDIUM;
                    break;
                case "low":
                    powerLevel = BleOutputPower.LOW;
                    break;
                case "ultralow":
                    powerLevel = BleOutputPower.ULTRALOW;
                    break;
                default:
                    throw new LegacyDatabaseException("Power level value not valid: " + powerLevelValue);

            }


            device.setBleOutputPower(powerLevel);
            try {
                logMessage("Converted BLE Output Power " + powerLevel);
            } catch (Exception ex) {
                // no-op
            }
        } catch (Exception e) {

        }
    }

    /**
     * Copies the legacy push token, registration flag, device id and registration id into the
     * secure store, then fixes the RF interfaces. Push-token failures are ignored. Failures in the
     * next three steps become MigrationException and abort synchronize(). The outer catch wraps
     * anything else the same way, including a failure from setRfInterfaces.
     */
    private void loadSettings() throws MigrationException {
        try {
            try {
                String pushToken = database.getPushToken();
                if (pushToken != null) {
                    // A push token found in the legacy data always sets the push type to GCM,
                    // and the token itself is stored.
                    setPushType(PushType.GCM);
                    setPushToken(pushToken);
                }
            } catch (StorageException | LegacyDatabaseException e) {
                // no-op
            }
            try {
                // Registration data is required: if the flag cannot be read, the whole migration
                // fails.
                setRegistered(database.isRegistered());
            } catch (LegacyDatabaseException e) {
                throw new MigrationException(e);

            }
            try {
                setDeviceId(database.getJsonData());
            } catch (StorageException | LegacyDatabaseException e) {
                throw new MigrationException(e);
            }
            try {
                // The raw legacy value is passed through Utils.convertLegacyValue before being
                // stored.
                setRegistrationId(Utils.convertLegacyValue(database.getRawRegistrationId()));

            } catch (StorageException | LegacyDatabaseException e) {
                throw new MigrationException(e);
            }

            // Set to (true, false) whatever the legacy data held.
            setRfInterfaces(new RfInterfaces(true, false));
        } catch (Exception e) {
            throw new MigrationException(e);
        }
    }

    /**
     * Setup used for every protection level except NONE. Each of its three tables is either
     * created (table, keys, loaded secrets, legacy defaults) or, if present, only has its secrets
     * loaded. The order matters: createTableKeys must write the IV and key before loadTableSecrets
     * reads them, and the secrets must be loaded before defaults are written through the crypto
     * store. The result is the three-table magic-word check.
     */
    private boolean initTablesV1() throws StorageException {
        if (!secureStore.hasTable(Table.TABLE_SDK_CONFIG)) {
            secureStore.createTable(Table.TABLE_SDK_CONFIG);
            createTableKeys(Table.TABLE_SDK_CONFIG);
            loadTableSecrets(Table.TABLE_SDK_CONFIG);
            // In this layout the SDK config defaults also carry the registration, BLE, device and
            // certificate values (see saveLegacyTableDefaults).
            saveLegacyTableDefaults(Table.TABLE_SDK_CONFIG);
        } else {
            loadTableSecrets(Table.TABLE_SDK_CONFIG);
        }

        if (!secureStore.hasTable(Table.TABLE_FILES)) {
            secureStore.createTable(Table.TABLE_FILES);
            createTableKeys(Table.TABLE_FILES);
            loadTableSecrets(Table.TABLE_FILES);
            saveLegacyTableDefaults(Table.TABLE_FILES);
        } else {
            loadTableSecrets(Table.TABLE_FILES);
        }

        if (!secureStore.hasTable(Table.TABLE_LC_MESSAGES)) {
            // Any earlier message tables are dropped before the indexed table is created; a failed
            // placeholder insert is ignored.
            secureStore.dropMessageTables();
            secureStore.createIndexedTable(Table.TABLE_LC_MESSAGES);
            try {
                secureStore.insert(Table.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception e) {
                // no-op
            }
            createTableKeys(Table.TABLE_LC_MESSAGES);
            loadTableSecrets(Table.TABLE_LC_MESSAGES);
            saveLegacyTableDefaults(Table.TABLE_LC_MESSAGES);
        } else {
            loadTableSecrets(Table.TABLE_LC_MESSAGES);
        }

        // Tables that already existed are only trusted if their stored markers match the expected
        // ones.
        if (!verifyBaseMagicWords()) {
            return false;
        }
        return true;
    }

    /**
     * Setup used when the protection level is NONE. SDK config, BLE config, device info and cert
     * data are only loaded, never created here, so a missing one makes loadTableSecrets throw and
     * fails the attempt. Registration, files and LC messages are created with defaults when
     * missing. After all seven markers match, version entries are filled in and upgraded.
     */
    private boolean initTablesV2() throws StorageException {
        loadTableSecrets(Table.TABLE_SDK_CONFIG);
        if (!secureStore.hasTable(Table.TABLE_REGISTRATION)) {
            secureStore.createTable(Table.TABLE_REGISTRATION);
            createTableKeys(Table.TABLE_REGISTRATION);
            // As in V1, the new keys are loaded into the crypto store at once, so the defaults
            // written next can be encrypted.
            loadTableSecrets(Table.TABLE_REGISTRATION);
            saveTableDefaults(Table.TABLE_REGISTRATION);
        } else {
            loadTableSecrets(Table.TABLE_REGISTRATION);
        }

        if (!secureStore.hasTable(Table.TABLE_FILES)) {
            secureStore.createTable(Table.TABLE_FILES);
            createTableKeys(Table.TABLE_FILES);
            loadTableSecrets(Table.TABLE_FILES);
            saveTableDefaults(Table.TABLE_FILES);
        } else {
            loadTableSecrets(Table.TABLE_FILES);
        }

        // These three tables must already hold an IV and, depending on the crypto store, a key and
        // secret; nothing here writes them.
        loadTableSecrets(Table.TABLE_BLE_CONFIG);
        loadTableSecrets(Table.TABLE_DEVICE_INFO);
        loadTableSecrets(Table.TABLE_CERT_DATA);


        // Unlike V1, keys are created and loaded before the placeholder insert.
        if (!secureStore.hasTable(Table.TABLE_LC_MESSAGES)) {
            secureStore.dropMessageTables();
            secureStore.createIndexedTable(Table.TABLE_LC_MESSAGES);
            createTableKeys(Table.TABLE_LC_MESSAGES);
            loadTableSecrets(Table.TABLE_LC_MESSAGES);
            try {
                secureStore.insert(Table.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception e) {
                // no-op
            }
            saveTableDefaults(Table.TABLE_LC_MESSAGES);
        } else {
            loadTableSecrets(Table.TABLE_LC_MESSAGES);
        }

        if (!verifyAllMagicWords()) {
            return false;
        }
        // A version that cannot be read is treated as absent and written as 1.
        try {
            secureStore.readVersion(StoreKey.kCertDataVersion);
        } catch (Exception e) {
            secureStore.writeVersion(StoreKey.kCertDataVersion, 1);
        }

        try {
            secureStore.readVersion(StoreKey.kDeviceInfoDataVersion);
        } catch (Exception e) {
            secureStore.writeVersion(StoreKey.kDeviceInfoDataVersion, 1);
        }
        // Upgrade step for device info. Example: a table without a version gets 1 above, so here
        // its status is reset to UNKNOWN and the version becomes 2; on the next open it reads 2
        // and the status is kept. Freshly created tables already get 2 from saveTableDefaults.
        int version = secureStore.readVersion(StoreKey.kDeviceInfoDataVersion);
        if (version == 1) {
            setDeviceStatus(DeviceStatus.UNKNOWN);
            secureStore.writeVersion(StoreKey.kDeviceInfoDataVersion, 2);
        }
        return true;
    }

    /**
     * Writes the expected marker, the data version and initial values for one table in the
     * seven-table layout. Any failure, including the device-info fetch and the default case for an
     * unsupported table, is rethrown as one generic "Unable to set default values"
     * StorageException, so callers see the same error whatever failed.
     */
    private void saveTableDefaults(final Table table) throws StorageException {
        try {
            switch (table) {
                case TABLE_SDK_CONFIG:
                    secureStore.writeMagicWord(StoreKey.kSdkConfigDataMagicWord, secureStore.getMagicWord(StoreKey.kSdkConfigDataMagicWord));
                    secureStore.writeVersion(StoreKey.kSdkConfigDataVersion, 1);
                    // The in-memory protectionLevel is stored here, so it must already hold the
                    // resolved level.
                    secureStore.writeProtectionLevel(protectionLevel);
                    break;
                case TABLE_REGISTRATION:
                    secureStore.writeMagicWord(StoreKey.kRegistrationDataMagicWord, secureStore.getMagicWord(StoreKey.kRegistrationDataMagicWord));
                    secureStore.writeVersion(StoreKey.kRegistrationDataVersion, 1);
                    setRegistered(false);
                    setDeviceId("NOT SET");
                    setMobileAppId(-1L);
                    setRegistrationId("AAAAAAAAAAA=");
                    setRfInterfaces(new RfInterfaces(false, false));
                    break;
                case TABLE_LC_MESSAGES:
                    secureStore.writeMagicWord(StoreKey.kLcMessageDataMagicWord, secureStore.getMagicWord(StoreKey.kLcMessageDataMagicWord));
                    secureStore.writeVersion(StoreKey.kLcMessageDataVersion, 1);
                    break;

                case TABLE_FILES:
                    secureStore.writeMagicWord(StoreKey.kFileDataMagicWord, secureStore.getMagicWord(StoreKey.kFileDataMagicWord));
                    secureStore.writeVersion(StoreKey.kFileDataVersion, 1);
                    break;

                case TABLE_BLE_CONFIG:
                    secureStore.writeMagicWord(StoreKey.kBleConfigDataMagicWord, secureStore.getMagicWord(StoreKey.kBleConfigDataMagicWord));
                    secureStore.writeVersion(StoreKey.kBleConfigDataVersion, 1);
                    setBleRole("central");
                    setRssiThreshold(-70);
                    setPushType(StorageDefaults.DEFAULT_BLE_MODE);
                    break;
                case TABLE_DEVICE_INFO:
                    secureStore.writeMagicWord(StoreKey.kDeviceInfoDataMagicWord, secureStore.getMagicWord(StoreKey.kDeviceInfoDataMagicWord));
                    // Version 2 is written directly, so the upgrade step in initTablesV2 does not
                    // reset the status of a new table.
                    secureStore.writeVersion(StoreKey.kDeviceInfoDataVersion, 2);
                    setPushType(StorageDefaults.DEFAULT_PUSH_TYPE);
                    setPushToken("");
                    setDeviceStatus(StorageDefaults.DEFAULT_DEVICE_STATUS);
                    DeviceInfo deviceInfo;
                    try {
                        // Serial, details, model, SDK version and supported interfaces all come
                        // from one DeviceInfo fetched from the device.
                        deviceInfo = device.getDeviceInfo();
                    } catch (DeviceException e) {
                        throw new StorageException(Utils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error fetching device infos", e));
                    }
                    setDeviceSerial(deviceInfo.getSerial());
                    setDeviceDetails(deviceInfo.getDeviceDetails());
                    setDeviceModel(deviceInfo.getModel());
                    setSdkVersion(deviceInfo.getSdkVersion());
                    applyRfInterfaces(deviceInfo.getSupportedInterfaces());
                    break;
                case TABLE_CERT_DATA:
                    secureStore.writeMagicWord(StoreKey.kCertDataMagicWord, secureStore.getMagicWord(StoreKey.kCertDataMagicWord));
                    secureStore.writeVersion(StoreKey.kCertDataVersion, 1);
                    // Each of the six certificate slots is seeded from its bundled copy;
                    // refreshCertificates later keeps them in line.
                    secureStore.writeCertificate(StoreKey.kCertProduction, secureStore.loadBundledCertificate(StoreKey.kCertProduction));
                    secureStore.writeCertificate(StoreKey.kCertProduction_Backup_1, secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_1));
                    secureStore.writeCertificate(StoreKey.kCertProduction_Backup_2, secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_2));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_1, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_1));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_2, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_2));
                    break;
                default:
                    throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Error"));
            }
        } catch (Exception e) {
            throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    /**
     * Defaults for the three-table layout set up by initTablesV1. The SDK config case writes its
     * marker, version 1 and the protection level, plus every value the seven-table layout spreads
     * over registration, BLE config, device info and cert data, without their markers or versions.
     * Files and LC messages match saveTableDefaults. Any other table, and any failure, ends in the
     * same generic StorageException.
     */
    private void saveLegacyTableDefaults(final Table table) throws StorageException {
        try {
            switch (table) {
                case TABLE_SDK_CONFIG:
                    secureStore.writeMagicWord(StoreKey.kSdkConfigDataMagicWord, secureStore.getMagicWord(StoreKey.kSdkConfigDataMagicWord));
                    secureStore.writeVersion(StoreKey.kSdkConfigDataVersion, 1);
                    secureStore.writeProtectionLevel(protectionLevel);
                    setRegistered(false);
                    setDeviceId("NOT SET");
                    setMobileAppId(-1L);
                    setRegistrationId("AAAAAAAAAAA=");
                    setRfInterfaces(new RfInterfaces(false, false));
                    setBleRole("central");
                    setRssiThreshold(-70);
                    // The second setPushType call overwrites the first, so the stored type ends
                    // up as the default push type.
                    setPushType(StorageDefaults.DEFAULT_BLE_MODE);
                    // Same device-info fetch and interface handling as in saveTableDefaults.
                    setPushType(StorageDefaults.DEFAULT_PUSH_TYPE);
                    setPushToken("");
                    setDeviceStatus(StorageDefaults.DEFAULT_DEVICE_STATUS);
                    DeviceInfo deviceInfo;
                    try {
                        deviceInfo = device.getDeviceInfo();
                    } catch (DeviceException e) {
                        throw new StorageException(Utils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error fetching device infos", e));
                    }
                    setDeviceSerial(deviceInfo.getSerial());
                    setDeviceDetails(deviceInfo.getDeviceDetails());
                    setDeviceModel(deviceInfo.getModel());
                    setSdkVersion(deviceInfo.getSdkVersion());
                    applyRfInterfaces(deviceInfo.getSupportedInterfaces());
                    secureStore.writeCertificate(StoreKey.kCertProduction, secureStore.loadBundledCertificate(StoreKey.kCertProduction));
                    secureStore.writeCertificate(StoreKey.kCertProduction_Backup_1, secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_1));
                    secureStore.writeCertificate(StoreKey.kCertProduction_Backup_2, secureStore.loadBundledCertificate(StoreKey.kCertProduction_Backup_2));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_1, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_1));
                    secureStore.writeCertificate(StoreKey.kCertNonProduction_Backup_2, secureStore.loadBundledCertificate(StoreKey.kCertNonProduction_Backup_2));
                    break;
                case TABLE_LC_MESSAGES:
                    secureStore.writeMagicWord(StoreKey.kLcMessageDataMagicWord, secureStore.getMagicWord(StoreKey.kLcMessageDataMagicWord));
                    secureStore.writeVersion(StoreKey.kLcMessageDataVersion, 1);
                    break;

                case TABLE_FILES:
                    secureStore.writeMagicWord(StoreKey.kFileDataMagicWord, secureStore.getMagicWord(StoreKey.kFileDataMagicWord));
                    secureStore.writeVersion(StoreKey.kFileDataVersion, 1);
                    break;
                default:
                    throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Error"));
            }
        } catch (Exception e) {
            throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    /**
     * Makes new key material for one of four tables: SDK config (id 1), registration (2), files
     * (3) or LC messages (7); any other table throws. A fresh IV is always stored. If the crypto
     * store keeps keys internally, only a table secret derived from id and IV is stored. Otherwise
     * a new key is stored with key version 1, plus a secret from id, IV and key unless the store
     * is secretless. Example: TABLE_FILES with an external, non-secretless store writes
     * kFileDataIv, kFileDataKey, version 1 and the secret from createTableSecret(3, iv, key).
     */
    private void createTableKeys(final Table table) throws StorageException {
        try {
            StoreKey tableIv;
            StoreKey tableKey;
            StoreKey tableKeyVersion;
            StoreKey tableSecret;
            int tableId;
            switch (table) {
                case TABLE_SDK_CONFIG:
                    tableIv = StoreKey.kSdkConfigDataIv;
                    tableKey = StoreKey.kSdkConfigDataKey;
                    tableKeyVersion = StoreKey.kSdkConfigDataKeyVersion;
                    tableSecret = StoreKey.kSdkConfigDataTableSecret;
                    tableId = 1;
                    break;
                case TABLE_REGISTRATION:
                    tableIv = StoreKey.kRegistrationDataIv;
                    tableKey = StoreKey.kRegistrationDataKey;
                    tableKeyVersion = StoreKey.kRegistrationDataKeyVersion;
                    tableSecret = StoreKey.kRegistrationDataTableSecret;
                    tableId = 2;
                    break;
                case TABLE_LC_MESSAGES:
                    tableIv = StoreKey.kLcMessageDataIv;
                    tableKey = StoreKey.kLcMessageDataKey;
                    tableKeyVersion = StoreKey.kLcMessageDataKeyVersion;
                    tableSecret = StoreKey.kLcMessageDataTableSecret;
                    tableId = 7;
                    break;

                case TABLE_FILES:
                    tableIv = StoreKey.kFileDataIv;
                    tableKey = StoreKey.kFileDataKey;
                    tableKeyVersion = StoreKey.kFileDataKeyVersion;
                    tableSecret = StoreKey.kFileDataTableSecret;
                    tableId = 3;
                    break;
                default:
                    throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Error"));
            }

            // The IV is stored under every branch; loadTableSecrets reads it back unconditionally.
            byte[] iv = keyStore.generateIv();
            secureStore.writeIv(tableIv, iv);
            if (!keyStore.usesInternalKeys()) {
                byte[] key = keyStore.generateKey();
                secureStore.writeKey(tableKey, key);
                secureStore.writeKeyVersion(tableKeyVersion, 1);
                if (!keyStore.isSecretless()) {
                    byte[] secret = keyStore.createTableSecret(tableId, iv, key);
                    secureStore.writeTableSecret(tableSecret, secret);
                }
            } else {
                byte[] secret = keyStore.createInternalTableSecret(tableId, iv);
                secureStore.writeTableSecret(tableSecret, secret);
            }
        } catch (Exception e) {
            // Every failure, including the unsupported-table case, is wrapped with its cause.
            throw new StorageException(Utils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e), e);
        }
    }

    /**
     * Reads back what createTableKeys stored and registers it with the crypto store under the same
     * table id. The ids must match those used at creation, for example files is 3 in both. It
     * covers seven tables, adding cert data (4), BLE config (5) and device info (6). A secretless
     * store gets an empty secret instead of a stored one. Internal-key stores get only id, secret
     * and IV; others also get the stored key.
     */
    private void loadTableSecrets(final Table table) throws StorageException {
        try {
            StoreKey tableIv;
            StoreKey tableKey;
            StoreKey tableKeyVersion;
            StoreKey tableSecret;
            int tableId;
            switch (table) {
                case TABLE_SDK_CONFIG:
                    tableIv = StoreKey.kSdkConfigDataIv;
                    tableKey = StoreKey.kSdkConfigDataKey;
                    tableKeyVersion = StoreKey.kSdkConfigDataKeyVersion;
                    tableSecret = StoreKey.kSdkConfigDataTableSecret;
                    tableId = 1;
                    break;
                case TABLE_REGISTRATION:
                    tableIv = StoreKey.kRegistrationDataIv;
                    tableKey = StoreKey.kRegistrationDataKey;
                    tableKeyVersion = StoreKey.kRegistrationDataKeyVersion;
                    tableSecret = StoreKey.kRegistrationDataTableSecret;
                    tableId = 2;
                    break;
                case TABLE_FILES:
                    tableIv = StoreKey.kFileDataIv;
                    tableKey = StoreKey.kFileDataKey;
                    tableKeyVersion = StoreKey.kFileDataKeyVersion;
                    tableSecret = StoreKey.kFileDataTableSecret;
                    tableId = 3;
                    break;

                case TABLE_CERT_DATA:
                    tableIv = StoreKey.kCertDataIv;
                    tableKey = StoreKey.kCertDataKey;
                    tableKeyVersion = StoreKey.kCertDataKeyVersion;
                    tableSecret = StoreKey.kCertDataTableSecret;
                    tableId = 4;
                    break;

                case TABLE_BLE_CONFIG:
                    tableIv = StoreKey.kBleConfigDataIv;
                    tableKey = StoreKey.kBleConfigDataKey;
                    tableKeyVersion = StoreKey.kBleConfigDataKeyVersion;
                    tableSecret = StoreKey.kBleConfigDataTableSecret;
                    tableId = 5;
                    break;
                case TABLE_DEVICE_INFO:
                    tableIv = StoreKey.kDeviceInfoDataIv;
                    tableKey = StoreKey.kDeviceInfoDataKey;
                    tableKeyVersion = StoreKey.kDeviceInfoDataKeyVersion;
                    tableSecret = StoreKey.kDeviceInfoDataTableSecret;
                    tableId = 6;
                    break;
                case TABLE_LC_MESSAGES:
                    tableIv = StoreKey.kLcMessageDataIv;
                    tableKey = StoreKey.kLcMessageDataKey;
                    tableKeyVersion = StoreKey.kLcMessageDataKeyVersion;
                    tableSecret = StoreKey.kLcMessageDataTableSecret;
                    tableId = 7;
                    break;
                default:
                    throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Error"));
            }

            byte[] iv = secureStore.readIv(tableIv);
            byte[] secret;
            if (keyStore.isSecretless()) {
                // A secretless store never has a table secret written, so none is read.
                secret = new byte[0];
            } else {
                secret = secureStore.readTableSecret(tableSecret);
            }
            if (!keyStore.usesInternalKeys()) {
                secureStore.readKeyVersion(tableKeyVersion);
                byte[] key = secureStore.readKey(tableKey);
                keyStore.loadTable(tableId, secret, iv, key);
            } else {
                keyStore.loadInternalTable(tableId, secret, iv);
            }
        } catch (Exception e) {
            throw new StorageException(Utils.createErrorWithCause(ErrorCode.GENERAL_ERROR, "Error", e), e);
        }
    }

    /**
     * Maps the protection level to an implementation: NONE gives the default store, NO and SW
     * protection give the software store, OS and HW protection give the OS-backed store. Any other
     * level, such as UNKNOWN, throws. Each store is initialised with its level and the CORE key
     * domain before it is returned.
     */
    private CryptoStore createKeyStore(final ProtectionLevel level) throws CryptoStoreException {
        CryptoStore keyStore;
        switch (level) {
            case NONE:
                keyStore = new DefaultCryptoStore();
                break;
            case NO_PROTECTION:
            case SW_PROTECTION:
                keyStore = new SoftwareCryptoStore();
                break;
            case OS_PROTECTION:
            case HW_PROTECTION:
                keyStore = new OsCryptoStore();
                break;
            default:
                throw new CryptoStoreException("Unable to init keystore");
        }
        keyStore.init(level, KeyDomain.CORE);
        return keyStore;
    }

    /**
     * Keeps the new crypto store in the keyStore field, where loadTableSecrets loads keys into it,
     * and hands the same instance to secureStore. A creation failure becomes StorageException, and
     * secureStore is then left without a new store.
     */
    private void initKeyStore(final ProtectionLevel level) throws StorageException {
        try {
            keyStore = createKeyStore(level);
        } catch (CryptoStoreException e) {
            throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Unable to init keystore"));
        }
        secureStore.setCryptoStore(keyStore);
    }

    /**
     * Must run before any other public method. In order it prepares the secure store, resolves the
     * protection level, sets up the crypto store and tables, refreshes certificates, then opens
     * the legacy database and derives databaseReady and initialized. Example: if the level cannot
     * be read, it becomes UNKNOWN. With an existing store that resolves to NONE, the seven-table
     * layout. With no store, the level comes from detection, and a detected SW_PROTECTION gives
     * the software crypto store and the three-table layout. The level is then written back.
     */
    public void open() throws StorageException {

        secureStore = new SecureStore(context);

        secureStore.prepare();
        boolean secureStoreExists = secureStore.exists();
        // Existence is checked after prepare() and recorded on the store before any table work.
        secureStore.setExisting(secureStoreExists);

        boolean success = true;
            ProtectionLevel level;
            try {
                level = readProtectionLevel();
            } catch (Exception ex) {
                // no-op
                success = false;
                level = ProtectionLevel.UNKNOWN;
            }
            // UNKNOWN, whether read or set by the catch above, is never passed on. An existing
            // store is taken to be NONE; a new one takes the level an in-memory default store
            // detects.
            if (level == ProtectionLevel.UNKNOWN) {
                if (secureStoreExists) {
                    level = ProtectionLevel.NONE;
                } else {
                    DefaultCryptoStore memoryKeyStore = new DefaultCryptoStore();
                    level = memoryKeyStore.detectProtectionLevel();
                }
            }
            initKeyStore(level);
            // Under NONE the SDK config and registration secrets are loaded before initDatabase,
            // and the registration flag is read through them.
            if (level == ProtectionLevel.NONE) {
                loadTableSecrets(Table.TABLE_SDK_CONFIG);
                loadTableSecrets(Table.TABLE_REGISTRATION);
                secureStore.isRegistered();
            }
            // The field is set before initDatabase, since the default writers store
            // protectionLevel.
            protectionLevel = level;
            initDatabase(level);
            // The level is written only when it could not be read, so a readable stored level is
            // not rewritten.
            if (!success) {
                secureStore.writeProtectionLevel(level);
            }

        // Runs after initDatabase, once the tables have been set up or checked.
        refreshCertificates();

        try {
            database = new LegacyDatabase(context, "helix.db",1);
            database.open();
            // A finished migration always leaves databaseReady false, whatever the migration
            // state.
            if (database.isMigrationDone()) {
                databaseReady = false;
            } else {
                // only state 0 allows a migration of the legacy data
                byte migrationState = database.getMigrationState();
                switch (migrationState) {
                    case 0:
                        databaseReady = true;
                        break;
                    case 1:
                        databaseReady = false;
                        break;
                    case 2:
                        databaseReady = false;
                        break;
                    default:
                        databaseReady = false;
                        break;
                }
            }
        } catch (Exception ex) {
            // Any failure while opening or querying the legacy database also leaves databaseReady
            // false.
            databaseReady = false;
        }

        // initialized becomes true only when the flag reads 0; otherwise it keeps its earlier
        // value.
        if (database.getInitializedFlag() == 0) {
            initialized = true;
        }

    }

    public int getStoredVersion() throws StorageException {
        return secureStore.getVersion();
    }

    /**
     * One attempt, then on failure a full wipe of the secure store and one more attempt from
     * scratch; a second failure throws. The wipe discards all stored data. Example: a stored
     * marker that no longer matches makes the first attempt return false, the store is reset, and
     * the retry recreates the missing tables with their defaults.
     */
    public void initDatabase(final ProtectionLevel level) throws StorageException {
        if (!tryInitDatabase(level)) {
            resetSecureStore();
            if (!tryInitDatabase(level)) {
                // final error
                throw new StorageException(Utils.createError(ErrorCode.GENERAL_ERROR, "Unable to init database"));
            }
        }

    }

    /**
     * Runs one initialisation inside a secure-store transaction. Level NONE selects the
     * seven-table layout (V2), any other level the three-table layout (V1). If no stored
     * protection level can be read after the tables are set up, UNKNOWN is set before commit. Any
     * exception aborts, ignoring errors from the abort itself, and returns false, so initDatabase
     * can decide whether to retry.
     */
    private boolean tryInitDatabase(final ProtectionLevel level) {
        try {
            // Everything up to commitTransaction is atomic. A false return and any exception abort
            // the transaction, so tables created in a failed attempt are not kept.
            secureStore.beginTransaction();
            if (level == ProtectionLevel.NONE ? !initTablesV2() : !initTablesV1()) {
                secureStore.abortTransaction();
                return false;
            }
            try {
                secureStore.readStoredProtectionLevel();
            } catch (Exception e) {
                secureStore.setProtectionLevel(ProtectionLevel.UNKNOWN);
            }
            secureStore.commitTransaction();
            return true;
        } catch (Exception e) {
            try {
                secureStore.abortTransaction();
            } catch (Exception ex) {
                // no-op
            }
            return false;
        }
    }

    public void setProtectionLevel(final ProtectionLevel protectionLevel) throws StorageException {
        secureStore.setProtectionLevel(protectionLevel);
    }

    /**
     * Returns the level resolved in open() without reading the store; it is NONE before open().
     */
    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    /**
     * Reads the level from the secure store; open() treats any exception here as an unknown level.
     */
    public ProtectionLevel readProtectionLevel() throws StorageException {
        return secureStore.readProtectionLevel();
    }

    public String getDeviceId() throws StorageException {
        return secureStore.getDeviceId();
    }

    public void setRegistrationId(final String registrationId) throws StorageException {
        secureStore.setRegistrationId(registrationId);
    }

    public String getRegistrationId() throws StorageException {
        return secureStore.getRegistrationId();
    }

    public boolean isRegistered() throws StorageException {
        return secureStore.isRegistered();
    }

    /**
     * Always adds three entries, in slot order: main, backup 1, backup 2. Read or parse failures
     * are not caught here.
     */
    public Certificate[] getNonProductionCertificates() throws StorageException {
        List<Certificate> certs = new ArrayList<>();
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertNonProduction)));
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertNonProduction_Backup_1)));
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertNonProduction_Backup_2)));

        return certs.toArray(new Certificate[0]);
    }

    /**
     * Same layout as the non-production list: main certificate first, then backups 1 and 2.
     */
    public Certificate[] getProductionCertificates() throws StorageException {
        List<Certificate> certs = new ArrayList<>();
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertProduction)));
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertProduction_Backup_1)));
        certs.add(Utils.parseCertificate(secureStore.readCertificate(StoreKey.kCertProduction_Backup_2)));
        return certs.toArray(new Certificate[0]);
    }

    public long getMobileAppId() throws StorageException {
        return secureStore.getMobileAppId();
    }

    public void setMobileAppId(final long mobileAppId) throws StorageException {
        secureStore.setMobileAppId(mobileAppId);
    }

    public void storeApplication(final StoredApplication application) throws StorageException {
        secureStore.storeApplication(application);
    }

    public void setEntry(final StoreEntry entry) throws StorageException {
        secureStore.setEntry(entry);
    }

    public String getDeviceDetails() throws StorageException {
        return secureStore.getDeviceDetails();
    }

    public void setDeviceDetails(final String deviceDetails) throws StorageException {
        secureStore.setDeviceDetails(deviceDetails);
    }

    public String getDeviceModel() throws StorageException {
        return secureStore.getDeviceModel();
    }

    public void setDeviceModel(final String deviceModel) throws StorageException {
        secureStore.setDeviceModel(deviceModel);
    }

    public String getSdkVersion() throws StorageException {
        return secureStore.getSdkVersion();
    }

    public void setSdkVersion(final String sdkVersion) throws StorageException {
        secureStore.setSdkVersion(sdkVersion);
    }

    public String getDeviceSerial() throws StorageException {
        return secureStore.getDeviceSerial();
    }

    public void setDeviceSerial(final String deviceSerial) throws StorageException {
        secureStore.setDeviceSerial(deviceSerial);
    }

    public void setRfInterfaces(final RfInterfaces interfaces) throws StorageException {
        secureStore.setRfInterfaces(interfaces);
    }

    public RfInterfaces getRfInterfaces() throws StorageException {
        return secureStore.getRfInterfaces();
    }

    /**
     * Used by the default writers with the device's supported interfaces, whereas setRfInterfaces
     * takes a value given by the caller.
     */
    public void applyRfInterfaces(final RfInterfaces interfaces) throws StorageException {
        secureStore.applyRfInterfaces(interfaces);
    }

    public DeviceStatus getDeviceStatus() throws StorageException {
        return secureStore.getDeviceStatus();
    }

    public void setDeviceStatus(final DeviceStatus status) throws StorageException {
        secureStore.setDeviceStatus(status);
    }

    public String getPushToken() throws StorageException {
        return secureStore.getPushToken();
    }

    public void setPushToken(final String pushToken) throws StorageException {
        secureStore.setPushToken(pushToken);
    }

    public int getBleRole() throws StorageException {
        return secureStore.getBleRole();
    }

    public void setBleRole(final String bleRole) throws StorageException {
        secureStore.setBleRole(bleRole);
    }

    public int getStoredValue(final int id) throws StorageException {
        return secureStore.getStoredValue(id);
    }

    public int getRssiThreshold() throws StorageException {
        return secureStore.getRssiThreshold();
    }

    public void setRssiThreshold(final int value) throws StorageException {
        secureStore.setRssiThreshold(value);
    }

    public PushType getPushType() throws StorageException {
        return secureStore.getPushType();
    }

    public void setPushType(final PushType pushType) throws StorageException {
        secureStore.setPushType(pushType);
    }

    public PowerLevel getPowerLevel() throws StorageException {
        return secureStore.getPowerLevel();
    }

    public void storePowerLevel(final PowerLevel powerLevel) throws StorageException {
        secureStore.storePowerLevel(powerLevel);
    }

    /**
     * Runs the legacy migration only when open() found the database ready; otherwise it returns
     * without touching anything. BLE settings, other settings, the given mobile app id and the
     * filtered applications are copied in that order. A failure in one application's add is
     * skipped, but any other exception marks the run failed. Example: two valid applications where
     * one add throws still count as success, and the other application is stored.
     */
    public void synchronize(final long mobileAppId) {
        if (!databaseReady) {
            return;
        }

        boolean success = true;
        try {
            applyBleSettings();
            loadSettings();
            setMobileAppId(mobileAppId);

            ArrayList<StoredApplication> applications = filterApplications(database.getApplications());
            for (final StoredApplication application : applications) {
                try {
                    addApplication(application);
                } catch (StorageException e) {
                    // no-op
                }
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            // Success records the result, sets the initialized flag in memory and in the legacy
            // database, then drops the legacy tables. Failure marks the device unregistered
            // whatever loadSettings had copied, and records a failed result. Errors in this
            // bookkeeping are ignored.
            if (success) {
                database.setMigrationResult(true);
                try {
                    initialized = true;
                    database.setInitialized(true);
                } catch (Exception ex) {
                    // no-op
                }
                deleteTables();
            } else {
                setRegistered(false);
                database.setMigrationResult(false);
            }
        } catch (Exception ex) {
            // no-op
        }


    }

    /**
     * The in-memory flag is cleared first, so it is false even if updating the legacy database
     * fails.
     */
    public void resetPendingState() {
        initialized = false;
        try {
            database.setInitialized(false);
        } catch (Exception ex) {
            // no-op
        }
    }

    public boolean isDatabaseReady() {
        return databaseReady;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Turns legacy wallet applications into stored ones; a null list gives an empty list. Entries
     * with a non-empty parent id, media definitions and entries that fromWalletApplication rejects
     * are skipped. Any other exception, such as a null element, becomes MigrationException and
     * fails synchronize(). Example: [A with no parent, B with parent "A", C a media definition]
     * yields only A.
     */
    private ArrayList<StoredApplication> filterApplications(final List<WalletApplication> legacyApplications) throws MigrationException {
        ArrayList<StoredApplication> appList = new ArrayList<>(0);
        if (legacyApplications == null) return appList;

        try {

            for (final WalletApplication legacyApplication : legacyApplications) {
                if (legacyApplication.getParentId() != null && !legacyApplication.getParentId().isEmpty()) continue;
                if (legacyApplication.isMediaDefinition()) continue;

                StoredApplication application;
                try {
                    application = StoredApplication.fromWalletApplication(legacyApplication);
                } catch (InvalidApplicationException e) {
                    continue;
                }
                appList.add(application);
            }
        } catch (Exception e) {
            throw new MigrationException(e);
        }
        return appList;
    }

    /**
     * Log entries are tagged "StorageManager".
     */
    private void logMessage(final String message) {
        Utils.log("StorageManager", message);
    }

    public JSONArray getJsonData() throws StorageException {
        return secureStore.getJsonData();
    }

    public void setDeviceId(final String deviceId) throws StorageException {
        secureStore.setDeviceId(deviceId);
    }

    public void setRegistered(final boolean registered) throws StorageException {
        secureStore.setRegistered(registered);
    }

    public ArrayList<StoredApplication> getApplications() throws StorageException {
        return secureStore.getApplications();
    }

    public void addApplication(final StoredApplication application) throws StorageException {
        secureStore.addApplication(application);
    }

    public ProtectionLevel readStoredProtectionLevel() throws StorageException {
        return secureStore.readStoredProtectionLevel();
    }

    public void clearCachedValues() {
        secureStore.clearCache();
    }

    /**
     * Wipes the secure store and sets its tables up again with their defaults, under the same
     * protection level.
     */
    public void clearStorage() throws StorageException {
        resetSecureStore();
        // initDatabase may itself reset and retry once more, and throws only if that also fails.
        initDatabase(protectionLevel);
    }

    public void storeFile(final NeonFile file) throws StorageException {
        secureStore.storeFile(file);
    }

    public void deleteFile(final NeonFile file) throws StorageException {
        secureStore.deleteFile(file);
    }

    public ArrayList<NeonFile> loadFiles() throws StorageException {
        return secureStore.getFiles();
    }

    public OsType getOsType() throws StorageException {
        return secureStore.getOsType();
    }

    public void storeOsType(final OsType osType) throws StorageException {
        secureStore.setOsType(osType);
    }

    public void storeLcMessage(final LcMessage message) throws StorageException {
        secureStore.storeLcMessage(message);
    }

    public int getLcMessageCounter() throws StorageException {
        return secureStore.getLcMessageCounter();
    }

    public JSONArray getPendingLcMessages() throws StorageException {
        return secureStore.getPendingLcMessages();
    }

    public int markLcMessagePending(final int number) throws StorageException {
        return secureStore.markLcMessagePending(number);
    }

    public int removePendingLcMessages() throws StorageException {
        return secureStore.removePendingLcMessages();
    }

}
