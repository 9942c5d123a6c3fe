/*
 * Keeps the SDK's persistent state as encrypted key/value rows in per-purpose SQLite tables, with
 * key material, versions and the protection level held in plain rows of a metadata table. Callers
 * must call prepare first, then set a crypto store before any encrypted read or write. Typed
 * getters and setters turn values to and from strings and pass them through write, readOrNull and
 * readAll, which encrypt or decrypt under the table's id and keep plain values in a cache. home
 * decides where registration, device, BLE and certificate values live by checking whether their
 * table exists. The caller drives transactions through begin, commit and abort, and the cache is
 * dropped whenever its values may no longer match the rows.
 */
package com.telmerex.mobile.sdk.securestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.Utils;
import com.telmerex.mobile.sdk.crypto.CryptoStore;
import com.telmerex.mobile.sdk.model.DeviceStatus;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.PowerLevel;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.model.StoreEntry;
import com.telmerex.mobile.sdk.model.StoredApplication;
import com.telmerex.mobile.sdk.securestore.StoreSchema.Table;
import com.telmerex.mobile.sdk.storage.StorageDefaults;
import com.telmerex.mobile.sdk.storage.StorageException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's secure store on Android's SQLite (database telmerex_secure.db).
 *
 * Each StoreSchema.Table is an SQL table of (k, v) rows whose values are encrypted by the crypto
 * store under the table's id. The key material of the tables (IV, key, key version, table secret),
 * the table versions and the protection level the crypto store is picked by are kept in plain in
 * the table store_meta. Magic words are kept encrypted in their table, so a wrong key fails the
 * magic-word check. A value lives in its own table where that table exists (V2 layout) and in the
 * SDK config table otherwise (V1 layout).
 */
public class SecureStore {

    /**
     * Opened in the app's private database directory via openOrCreateDatabase.
     */
    private static final String DB_NAME = "telmerex_secure.db";
    /**
     * Plain table of key material and versions; its rows never pass through the crypto store.
     */
    private static final String META = "store_meta";
    /**
     * META row key of the level that picks the crypto store, distinct from the encrypted
     * protection_level row of the SDK config.
     */
    private static final String KEY_PROTECTION_LEVEL = "protection_level";

    private final Context context;
    /**
     * Null until prepare succeeds; every other method depends on it.
     */
    private SQLiteDatabase db;
    /**
     * Must be set before any encrypted read or write; until then write and decrypt fail inside
     * their try blocks and report a StorageException.
     */
    private CryptoStore cryptoStore;
    private boolean existing;
    /**
     * Plain values keyed "TABLE/key", e.g. TABLE_DEVICE_INFO/device_model; filled by reads and
     * writes, so a repeated read skips SQLite and decryption.
     */
    private final Map<String, String> cache = new HashMap<>();

    public SecureStore(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- lifecycle and schema

    public void prepare() throws StorageException {
        try {
            // Creates the database file when it is missing; any failure is wrapped.
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets prepare run again on an existing database without error.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + META + " (k TEXT PRIMARY KEY, v TEXT)");
        } catch (Exception e) {
            throw error("Unable to open secure store", e);
        }
    }

    /** True when the store holds anything from an earlier run. */
    public boolean exists() throws StorageException {
        // Any existing data table counts; only when none exists is the metadata table consulted.
        for (Table table : Table.values()) {
            if (hasTable(table)) {
                return true;
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + META, null)) {
            // An empty metadata table and no data tables means a fresh store.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            throw error("Unable to read secure store", e);
        }
    }

    public void setExisting(boolean existing) {
        this.existing = existing;
    }

    public void setCryptoStore(CryptoStore cryptoStore) {
        this.cryptoStore = cryptoStore;
        // Cached values were decrypted under the previous crypto store, so they are dropped to
        // force rereading under the new one.
        cache.clear();
    }

    public void beginTransaction() throws StorageException {
        try {
            db.beginTransaction();
        } catch (Exception e) {
            throw error("Unable to begin transaction", e);
        }
    }

    public void commitTransaction() throws StorageException {
        try {
            // Marking success before ending is what makes endTransaction commit; ending alone
            // would roll back.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            throw error("Unable to commit transaction", e);
        }
    }

    public void abortTransaction() throws StorageException {
        try {
            // Ending without setTransactionSuccessful rolls the changes back.
            db.endTransaction();
        } catch (Exception e) {
            throw error("Unable to abort transaction", e);
        } finally {
            // The cache may hold values written inside the rolled-back transaction, so it is
            // cleared even when ending fails.
            cache.clear();
        }
    }

    public boolean hasTable(Table table) throws StorageException {
        // Looks the table up by its enum name in sqlite_master; true when a row exists.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table.name()})) {
            return cursor.moveToFirst();
        } catch (Exception e) {
            throw error("Unable to read schema", e);
        }
    }

    public void createTable(Table table) throws StorageException {
        // No IF NOT EXISTS: creating a table that already exists fails and is reported as a schema
        // error.
        exec("CREATE TABLE " + table.name() + " (k TEXT PRIMARY KEY, v TEXT)");
    }

    public void createIndexedTable(Table table) throws StorageException {
        createTable(table);
        // The index is named after the table with the suffix _k, e.g. TABLE_FILES_k.
        exec("CREATE INDEX " + table.name() + "_k ON " + table.name() + " (k)");
    }

    public void dropMessageTables() throws StorageException {
        // Dropping the LC message table also removes from META the rows of every StoreKey
        // belonging to that table, so no key material is left for it.
        exec("DROP TABLE IF EXISTS " + Table.TABLE_LC_MESSAGES.name());
        removeMeta(Table.TABLE_LC_MESSAGES);
    }

    /** Writes a row as it is, without encryption. */
    public void insert(Table table, String key, String value) throws StorageException {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        try {
            // insertOrThrow fails on a key that already exists, since k is the primary key; the
            // cache is not touched.
            db.insertOrThrow(table.name(), null, values);
        } catch (Exception e) {
            throw error("Unable to insert into " + table, e);
        }
    }

    public int getVersion() throws StorageException {
        try {
            // SQLite's user_version, which is 0 for a new database.
            return db.getVersion();
        } catch (Exception e) {
            throw error("Unable to read store version", e);
        }
    }

    /** Ends any open transaction and drops every table and all key material. */
    public void reset() {
        cache.clear();
        try {
            // Loops because transactions may be nested; each endTransaction without a success mark
            // rolls back.
            while (db.inTransaction()) {
                db.endTransaction();
            }
            // Every data table is dropped and META emptied, so after a successful reset exists()
            // reports false.
            for (Table table : Table.values()) {
                db.execSQL("DROP TABLE IF EXISTS " + table.name());
            }
            db.execSQL("DELETE FROM " + META);
        } catch (Exception e) {
            // Failures are only logged, so reset never throws and may leave part of the store in
            // place.
            Utils.log("SecureStore", "reset failed: " + e);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    // ---------------------------------------------------------------- key material

    public byte[] readIv(StoreKey key) throws StorageException {
        // IV, key and table secret are kept Base64-encoded in META under the StoreKey's name, so
        // methods given the same StoreKey read and write one row.
        return readMetaBytes(key);
    }

    public void writeIv(StoreKey key, byte[] iv) throws StorageException {
        writeMetaBytes(key, iv);
    }

    public byte[] readKey(StoreKey key) throws StorageException {
        return readMetaBytes(key);
    }

    public void writeKey(StoreKey key, byte[] value) throws StorageException {
        writeMetaBytes(key, value);
    }

    public int readKeyVersion(StoreKey key) throws StorageException {
        return readMetaInt(key);
    }

    public void writeKeyVersion(StoreKey key, int version) throws StorageException {
        // Versions are kept as decimal strings; readMetaInt rejects anything else.
        writeMeta(key.name(), Integer.toString(version));
    }

    public byte[] readTableSecret(StoreKey key) throws StorageException {
        return readMetaBytes(key);
    }

    public void writeTableSecret(StoreKey key, byte[] secret) throws StorageException {
        writeMetaBytes(key, secret);
    }

    public int readVersion(StoreKey key) throws StorageException {
        return readMetaInt(key);
    }

    public void writeVersion(StoreKey key, int version) throws StorageException {
        writeMeta(key.name(), Integer.toString(version));
    }

    // ---------------------------------------------------------------- integrity

    public String readStoredMagicWord(StoreKey key) throws StorageException {
        // Kept encrypted in the StoreKey's own table; under a wrong key decryption fails or yields
        // text that differs from getMagicWord.
        return read(key.getTable(), key.name());
    }

    public String getMagicWord(StoreKey key) {
        // Computed, not stored: the expected word is the fixed prefix followed by the StoreKey
        // name.
        return "telmerex-secure-store:" + key.name();
    }

    public void writeMagicWord(StoreKey key, String word) throws StorageException {
        write(key.getTable(), key.name(), word);
    }

    // ---------------------------------------------------------------- certificates

    public String readCertificate(StoreKey key) throws StorageException {
        // Certificates are keyed by StoreKey name in the certificate table, or in the SDK config
        // when that table is absent.
        return read(home(Table.TABLE_CERT_DATA), key.name());
    }

    public void writeCertificate(StoreKey key, String certificate) throws StorageException {
        write(home(Table.TABLE_CERT_DATA), key.name(), certificate);
    }

    /** The certificate the app bundles for a slot (asset telmerex/certs/SLOT.pem); empty if none. */
    public String loadBundledCertificate(StoreKey key) {
        // For a key named X the asset read is telmerex/certs/X.pem.
        try (InputStream in = context.getAssets().open("telmerex/certs/" + key.name() + ".pem")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            // Any failure, including a missing asset, yields the empty string rather than an
            // exception.
            return "";
        }
    }

    // ---------------------------------------------------------------- protection level

    /** The level the crypto store is picked by, kept in plain. */
    public ProtectionLevel readProtectionLevel() throws StorageException {
        // A missing row throws from readMeta before the name is checked.
        String value = readMeta(KEY_PROTECTION_LEVEL);
        try {
            // valueOf needs the exact enum name; anything else is wrapped as an invalid level.
            return ProtectionLevel.valueOf(value);
        } catch (Exception e) {
            throw error("Invalid protection level " + value, e);
        }
    }

    public void writeProtectionLevel(ProtectionLevel level) throws StorageException {
        writeMeta(KEY_PROTECTION_LEVEL, level.name());
    }

    /** The level stored encrypted in the SDK config: the security category of the device. */
    public ProtectionLevel readStoredProtectionLevel() throws StorageException {
        // Unlike readProtectionLevel, an unknown name here surfaces as the
        // IllegalArgumentException of valueOf.
        return ProtectionLevel.valueOf(read(Table.TABLE_SDK_CONFIG, "protection_level"));
    }

    public void setProtectionLevel(ProtectionLevel level) throws StorageException {
        write(Table.TABLE_SDK_CONFIG, "protection_level", level.name());
    }

    // ---------------------------------------------------------------- registration

    public boolean isRegistered() throws StorageException {
        // A missing row throws; any stored text other than true, in any case, reads as false.
        return Boolean.parseBoolean(read(home(Table.TABLE_REGISTRATION), "registered"));
    }

    public void setRegistered(boolean registered) throws StorageException {
        write(home(Table.TABLE_REGISTRATION), "registered", Boolean.toString(registered));
    }

    public String getRegistrationId() throws StorageException {
        return read(home(Table.TABLE_REGISTRATION), "registration_id");
    }

    public void setRegistrationId(String registrationId) throws StorageException {
        write(home(Table.TABLE_REGISTRATION), "registration_id", registrationId);
    }

    /** The device id the backend gave at registration. */
    public String getDeviceId() throws StorageException {
        return read(home(Table.TABLE_REGISTRATION), "json_data");
    }

    public long getMobileAppId() throws StorageException {
        return Long.parseLong(read(home(Table.TABLE_REGISTRATION), "registration_time"));
    }

    public void setMobileAppId(long mobileAppId) throws StorageException {
        write(home(Table.TABLE_REGISTRATION), "registration_time", Long.toString(mobileAppId));
    }

    /** The data the backend gave at registration, read as a JSON array. */
    public JSONArray getJsonData() throws StorageException {
        String value = read(home(Table.TABLE_REGISTRATION), "json_data");
        try {
            // An empty or non-array value fails the parse and is wrapped.
            return new JSONArray(value);
        } catch (Exception e) {
            throw error("Stored data is no JSON array", e);
        }
    }

    public void setDeviceId(String deviceId) throws StorageException {
        write(home(Table.TABLE_REGISTRATION), "json_data", deviceId);
    }

    /** The RF interfaces of the registration. */
    public RfInterfaces getRfInterfaces() throws StorageException {
        // Stored as "rf,ble", e.g. "true,false" means RF only, and read back positionally; a value
        // without a comma fails with an index error.
        String[] flags = read(home(Table.TABLE_REGISTRATION), "device_config").split(",");
        return new RfInterfaces(Boolean.parseBoolean(flags[0]), Boolean.parseBoolean(flags[1]));
    }

    public void setRfInterfaces(RfInterfaces interfaces) throws StorageException {
        write(home(Table.TABLE_REGISTRATION), "device_config", interfaces.hasRf() + "," + interfaces.hasBle());
    }

    /** Takes the interfaces the device reports as the interfaces of the registration. */
    public void applyRfInterfaces(RfInterfaces interfaces) throws StorageException {
        // A null argument leaves the stored interfaces unchanged.
        if (interfaces != null) {
            setRfInterfaces(interfaces);
        }
    }

    // ---------------------------------------------------------------- device

    public String getDeviceDetails() throws StorageException {
        return read(home(Table.TABLE_DEVICE_INFO), "device_name");
    }

    public void setDeviceDetails(String value) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_name", value);
    }

    public String getDeviceModel() throws StorageException {
        return read(home(Table.TABLE_DEVICE_INFO), "device_model");
    }

    public void setDeviceModel(String value) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_model", value);
    }

    public String getSdkVersion() throws StorageException {
        return read(home(Table.TABLE_DEVICE_INFO), "device_version");
    }

    public void setSdkVersion(String value) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_version", value);
    }

    public String getDeviceSerial() throws StorageException {
        return read(home(Table.TABLE_DEVICE_INFO), "device_serial");
    }

    public void setDeviceSerial(String value) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_serial", value);
    }

    public DeviceStatus getDeviceStatus() throws StorageException {
        // These enum getters call valueOf directly, so an unknown stored name throws
        // IllegalArgumentException rather than StorageException.
        return DeviceStatus.valueOf(read(home(Table.TABLE_DEVICE_INFO), "device_status"));
    }

    public void setDeviceStatus(DeviceStatus status) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_status", status.name());
    }

    public String getPushToken() throws StorageException {
        return read(home(Table.TABLE_DEVICE_INFO), "device_secret");
    }

    public void setPushToken(String value) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_secret", value);
    }

    public PushType getPushType() throws StorageException {
        return PushType.valueOf(read(home(Table.TABLE_DEVICE_INFO), "device_mode"));
    }

    public void setPushType(PushType pushType) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "device_mode", pushType.name());
    }

    public com.telmerex.mobile.sdk.model.OsType getOsType() throws StorageException {
        return com.telmerex.mobile.sdk.model.OsType.valueOf(read(home(Table.TABLE_DEVICE_INFO), "os_type"));
    }

    public void setOsType(com.telmerex.mobile.sdk.model.OsType osType) throws StorageException {
        write(home(Table.TABLE_DEVICE_INFO), "os_type", osType.name());
    }

    // ---------------------------------------------------------------- BLE

    /** 0 for the central role, 1 for the peripheral role. */
    public int getBleRole() throws StorageException {
        // Only "peripheral", in any case, maps to 1; every other stored role maps to 0, and a
        // missing row throws.
        return "peripheral".equalsIgnoreCase(read(home(Table.TABLE_BLE_CONFIG), "ble_role")) ? 1 : 0;
    }

    public void setBleRole(String role) throws StorageException {
        write(home(Table.TABLE_BLE_CONFIG), "ble_role", role);
    }

    public int getStoredValue(int id) throws StorageException {
        // Each id has its own row, e.g. id 3 reads value_3.
        return Integer.parseInt(read(home(Table.TABLE_BLE_CONFIG), "value_" + id));
    }

    /** The RSSI threshold. */
    public int getRssiThreshold() throws StorageException {
        return Integer.parseInt(read(home(Table.TABLE_BLE_CONFIG), "stored_count"));
    }

    public void setRssiThreshold(int value) throws StorageException {
        write(home(Table.TABLE_BLE_CONFIG), "stored_count", Integer.toString(value));
    }

    /** The BLE output power; the default until one is stored. */
    public PowerLevel getPowerLevel() throws StorageException {
        String value = readOrNull(home(Table.TABLE_BLE_CONFIG), "power_level");
        // A missing row yields the default; a stored name that is no PowerLevel throws from
        // valueOf.
        return value == null ? StorageDefaults.DEFAULT_POWER_LEVEL : PowerLevel.valueOf(value);
    }

    public void storePowerLevel(PowerLevel level) throws StorageException {
        write(home(Table.TABLE_BLE_CONFIG), "power_level", level.name());
    }

    // ---------------------------------------------------------------- entries and files

    public void setEntry(StoreEntry entry) throws StorageException {
        // Entries share the SDK config table under an "entry:" prefix, e.g. key k1 becomes
        // entry:k1.
        write(Table.TABLE_SDK_CONFIG, "entry:" + entry.getKey(), entry.getValue());
    }

    public void storeFile(NeonFile file) throws StorageException {
        try {
            // Files always go to TABLE_FILES rather than through home; storing the same identifier
            // again replaces the row.
            write(Table.TABLE_FILES, fileKey(file), file.toJson().toString());
        } catch (StorageException e) {
            // A StorageException passes through unchanged so it is not wrapped twice; other
            // failures, such as JSON ones, are wrapped.
            throw e;
        } catch (Exception e) {
            throw error("Unable to store file " + file, e);
        }
    }

    public void deleteFile(NeonFile file) throws StorageException {
        delete(Table.TABLE_FILES, fileKey(file));
    }

    public ArrayList<NeonFile> getFiles() throws StorageException {
        // Files are read back as stored applications, so getFiles and getApplications return the
        // same rows.
        return new ArrayList<NeonFile>(getApplications());
    }

    public void storeApplication(StoredApplication application) throws StorageException {
        storeFile(application);
    }

    public void addApplication(StoredApplication application) throws StorageException {
        storeFile(application);
    }

    public ArrayList<StoredApplication> getApplications() throws StorageException {
        ArrayList<StoredApplication> files = new ArrayList<>();
        // Rows arrive in key order; one unreadable row fails the whole call.
        for (String value : readAll(Table.TABLE_FILES, "file:").values()) {
            try {
                files.add(new StoredApplication(new JSONObject(value)));
            } catch (Exception e) {
                throw error("Unreadable stored file", e);
            }
        }
        return files;
    }

    private static String fileKey(NeonFile file) {
        // For example, namespace ns and name door give file:ns/door.
        return "file:" + file.getFileIdentifier().getNamespace() + "/" + file.getFileIdentifier().getName();
    }

    // ---------------------------------------------------------------- LC messages

    public void storeLcMessage(LcMessage message) throws StorageException {
        try {
            // New messages start as not pending.
            JSONObject row = new JSONObject().put("message", message.toJson()).put("pending", false);
            // Zero-padding to ten digits makes key order follow counter order for non-negative
            // counters, e.g. 42 becomes msg:0000000042 and sorts after msg:0000000009.
            write(Table.TABLE_LC_MESSAGES, String.format("msg:%010d", message.getCounter()), row.toString());
            // The counter row only moves up, so storing an older message keeps it; its key lies
            // outside the msg: prefix, so message scans skip it.
            if (message.getCounter() > getLcMessageCounter()) {
                write(Table.TABLE_LC_MESSAGES, "counter", Integer.toString(message.getCounter()));
            }
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw error("Unable to store LC message", e);
        }
    }

    /** The counter of the latest stored message; 0 before the first one. */
    public int getLcMessageCounter() throws StorageException {
        String value = readOrNull(Table.TABLE_LC_MESSAGES, "counter");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public JSONArray getPendingLcMessages() throws StorageException {
        JSONArray pending = new JSONArray();
        try {
            for (String value : readAll(Table.TABLE_LC_MESSAGES, "msg:").values()) {
                JSONObject row = new JSONObject(value);
                // Only rows flagged by markLcMessagePending are returned, oldest counter first.
                if (row.getBoolean("pending")) {
                    pending.put(row.getJSONObject("message"));
                }
            }
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw error("Unreadable LC message", e);
        }
        return pending;
    }

    /** Marks up to number of the oldest waiting messages as pending; returns how many. */
    public int markLcMessagePending(int number) throws StorageException {
        int marked = 0;
        try {
            for (Map.Entry<String, String> entry : readAll(Table.TABLE_LC_MESSAGES, "msg:").entrySet()) {
                // A number of zero or less marks nothing; with five waiting messages and number 2,
                // the two lowest counters are marked and 2 is returned.
                if (marked >= number) {
                    break;
                }
                JSONObject row = new JSONObject(entry.getValue());
                if (!row.getBoolean("pending")) {
                    // Each row is rewritten on its own, so a failure midway leaves earlier rows
                    // marked unless the caller's transaction is aborted.
                    write(Table.TABLE_LC_MESSAGES, entry.getKey(), row.put("pending", true).toString());
                    marked++;
                }
            }
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw error("Unreadable LC message", e);
        }
        return marked;
    }

    /** Removes the pending messages; returns how many. */
    public int removePendingLcMessages() throws StorageException {
        int removed = 0;
        try {
            for (Map.Entry<String, String> entry : readAll(Table.TABLE_LC_MESSAGES, "msg:").entrySet()) {
                if (new JSONObject(entry.getValue()).getBoolean("pending")) {
                    // The counter row is kept, so numbering continues after removal.
                    delete(Table.TABLE_LC_MESSAGES, entry.getKey());
                    removed++;
                }
            }
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            throw error("Unreadable LC message", e);
        }
        return removed;
    }

    // ---------------------------------------------------------------- rows

    /** The table a value of the given table lives in: itself if it exists, else the SDK config. */
    private Table home(Table table) throws StorageException {
        // Runs one sqlite_master query per call; an existing table takes the value (V2), otherwise
        // the SDK config does (V1).
        return hasTable(table) ? table : Table.TABLE_SDK_CONFIG;
    }

    private String read(Table table, String key) throws StorageException {
        String value = readOrNull(table, key);
        if (value == null) {
            // A missing row becomes a StorageException with no cause; readOrNull is used where
            // absence is normal.
            throw error("No value " + key + " in " + table, null);
        }
        return value;
    }

    private String readOrNull(Table table, String key) throws StorageException {
        String cacheKey = table.name() + "/" + key;
        // A cached value is returned without touching SQLite or the crypto store.
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }
        String encrypted;
        try (Cursor cursor = db.rawQuery("SELECT v FROM " + table.name() + " WHERE k=?", new String[]{key})) {
            if (!cursor.moveToFirst()) {
                // Absence is not cached, so a later read queries again.
                return null;
            }
            encrypted = cursor.getString(0);
        } catch (Exception e) {
            throw error("Unable to read " + key + " from " + table, e);
        }
        String value = decrypt(table, encrypted);
        // Only decrypted values are cached, under the same key that write uses.
        cache.put(cacheKey, value);
        return value;
    }

    /** All rows of a table whose key starts with prefix, decrypted, in key order. */
    private Map<String, String> readAll(Table table, String prefix) throws StorageException {
        // A LinkedHashMap keeps the ORDER BY k order for callers.
        Map<String, String> rows = new java.util.LinkedHashMap<>();
        // The prefix becomes the LIKE pattern prefix%; SQLite's LIKE ignores ASCII case by default
        // and treats _ as any single character.
        try (Cursor cursor = db.rawQuery("SELECT k, v FROM " + table.name() + " WHERE k LIKE ? ORDER BY k",
                new String[]{prefix + "%"})) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            throw error("Unable to read " + table, e);
        }
        // Decryption runs after the cursor is closed; any row that fails to decrypt fails the
        // whole read.
        for (Map.Entry<String, String> row : rows.entrySet()) {
            row.setValue(decrypt(table, row.getValue()));
        }
        return rows;
    }

    private void write(Table table, String key, String value) throws StorageException {
        // Null is stored as the empty string, so it reads back as "" and not as null.
        String plain = value == null ? "" : value;
        String encrypted;
        try {
            // Encrypted under the table's id, then Base64-encoded to fit the TEXT column.
            encrypted = Base64.getEncoder().encodeToString(
                    cryptoStore.encrypt(table.getId(), plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw error("Unable to encrypt " + key + " for " + table, e);
        }
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", encrypted);
        try {
            // REPLACE overwrites an existing key; -1 means the insert failed.
            if (db.insertWithOnConflict(table.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new IllegalStateException("insert failed");
            }
        } catch (Exception e) {
            throw error("Unable to write " + key + " to " + table, e);
        }
        // The plain value is cached only after the row is written, so a failed write leaves the
        // cache as it was.
        cache.put(table.name() + "/" + key, plain);
    }

    private void delete(Table table, String key) throws StorageException {
        try {
            db.delete(table.name(), "k=?", new String[]{key});
        } catch (Exception e) {
            throw error("Unable to delete " + key + " from " + table, e);
        }
        // Deleting a missing key is not an error; the cache entry is dropped either way.
        cache.remove(table.name() + "/" + key);
    }

    private String decrypt(Table table, String encrypted) throws StorageException {
        try {
            // Reverses write: Base64 decode, decrypt under the table id, read as UTF-8; a wrong
            // key or a corrupt row is wrapped.
            return new String(cryptoStore.decrypt(table.getId(), Base64.getDecoder().decode(encrypted)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw error("Unable to decrypt a value of " + table, e);
        }
    }

    private String readMeta(String key) throws StorageException {
        try (Cursor cursor = db.rawQuery("SELECT v FROM " + META + " WHERE k=?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            throw error("Unable to read " + key, e);
        }
        // Reached only when no row matches.
        throw error("No value " + key, null);
    }

    private void writeMeta(String key, String value) throws StorageException {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        try {
            // Same replace semantics as write, but the value stays plain and is not cached.
            if (db.insertWithOnConflict(META, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new IllegalStateException("insert failed");
            }
        } catch (Exception e) {
            throw error("Unable to write " + key, e);
        }
    }

    private void removeMeta(Table table) throws StorageException {
        try {
            // Removes the META row of each StoreKey whose table is the given one.
            for (StoreKey key : StoreKey.values()) {
                if (key.getTable() == table) {
                    db.delete(META, "k=?", new String[]{key.name()});
                }
            }
        } catch (Exception e) {
            throw error("Unable to remove key material of " + table, e);
        }
    }

    private byte[] readMetaBytes(StoreKey key) throws StorageException {
        try {
            // A value that is not valid Base64 is reported as invalid.
            return Base64.getDecoder().decode(readMeta(key.name()));
        } catch (IllegalArgumentException e) {
            throw error("Invalid value " + key, e);
        }
    }

    private void writeMetaBytes(StoreKey key, byte[] value) throws StorageException {
        writeMeta(key.name(), Base64.getEncoder().encodeToString(value));
    }

    private int readMetaInt(StoreKey key) throws StorageException {
        try {
            return Integer.parseInt(readMeta(key.name()));
        } catch (NumberFormatException e) {
            throw error("Invalid value " + key, e);
        }
    }

    private void exec(String sql) throws StorageException {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            throw error("Unable to change schema", e);
        }
    }

    private static StorageException error(String message, Exception cause) {
        // The cause may be null, as it is for missing values.
        return new StorageException(Utils.createErrorWithCause(ErrorCode.GENERAL_ERROR, message, cause), cause);
    }
}
