package com.telmerex.mobile.sdk.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.idconnect.params.WalletApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The store of the legacy wallet SDK (helix.db), read once to migrate it.
 *
 * Layout: TABLE_CONFIG (key TEXT PRIMARY KEY, value TEXT) holds the settings, among them rssi,
 * powerlevel, push_token, registered ("1"/"true"), json_data and registration_id (Base64 of the
 * raw id); TABLE_CARDS (namespace, name, parent_id, media_definition, data) holds the wallet
 * applications; TABLE_BLE and TABLE_ACTIVE hold BLE and activation data the migration does not
 * take. TABLE_MIGRATION (key, value), which the migration keeps, records its state ("state",
 * "result") and the initialized flag ("initialized"). Nothing is opened or created until open(),
 * which fails when the app never had a legacy store.
 */
public class LegacyDatabase {

    private static final String CONFIG = "TABLE_CONFIG";
    private static final String CARDS = "TABLE_CARDS";
    private static final String MIGRATION = "TABLE_MIGRATION";

    private final Context context;
    private final String name;
    /**
     * The version appears only in the not-open error message.
     */
    private final int version;
    private SQLiteDatabase db;

    public LegacyDatabase(Context context, String name, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public void open() throws LegacyDatabaseException {
        File path = context.getDatabasePath(name);
        // This is checked first so a missing store gets its own error. open() never creates a
        // database file.
        if (!path.exists()) {
            throw new LegacyDatabaseException("No legacy database " + name);
        }
        try {
            db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // This lets migration state be read and written on a store that never had the table.
            // IF NOT EXISTS keeps the state recorded by an earlier run.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MIGRATION + " (key TEXT PRIMARY KEY, value TEXT)");
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to open " + name, e);
        }
    }

    /** True once a migration has succeeded. */
    public boolean isMigrationDone() throws LegacyDatabaseException {
        // Only "1" means done. "0" or a missing row means not done.
        return "1".equals(readMigration("result"));
    }

    /** 0: legacy data waits for migration; 1: a migration failed; 2: nothing to migrate. */
    public byte getMigrationState() throws LegacyDatabaseException {
        String state = readMigration("state");
        if (state != null) {
            // A stored state wins over probing the tables. A non-numeric value throws
            // NumberFormatException rather than LegacyDatabaseException.
            return Byte.parseByte(state);
        }
        // With no stored state, TABLE_CONFIG decides: 0 when it exists, 2 when it does not.
        return hasTable(CONFIG) ? (byte) 0 : (byte) 2;
    }

    public void setMigrationResult(boolean success) throws LegacyDatabaseException {
        // The result is written before the state. Success leaves state 2 (nothing to migrate);
        // failure leaves state 1.
        writeMigration("result", success ? "1" : "0");
        writeMigration("state", success ? "2" : "1");
    }

    public void setInitialized(boolean initialized) throws LegacyDatabaseException {
        writeMigration("initialized", initialized ? "1" : "0");
    }

    /** 0 when the initialized flag is set, 1 otherwise (also without a legacy database). */
    public int getInitializedFlag() {
        try {
            // The value is inverted: 0 means the flag is set. Any read failure, including a store
            // that is not open, gives 1.
            return "1".equals(readMigration("initialized")) ? 0 : 1;
        } catch (LegacyDatabaseException e) {
            return 1;
        }
    }

    public String getSetting(String key) throws LegacyDatabaseException {
        checkOpen();
        try (Cursor cursor = db.rawQuery("SELECT value FROM " + CONFIG + " WHERE key=?", new String[]{key})) {
            // Only the first row is read; a missing key gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read setting " + key, e);
        }
    }

    public String getPushToken() throws LegacyDatabaseException {
        return getSetting("push_token");
    }

    public boolean isRegistered() throws LegacyDatabaseException {
        String value = getSetting("registered");
        // "1" or "true" in any case counts as registered. Null or any other value does not.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public String getJsonData() throws LegacyDatabaseException {
        return getSetting("json_data");
    }

    /** The raw registration id; eight zero bytes when there is none. */
    public byte[] getRawRegistrationId() throws LegacyDatabaseException {
        String value = getSetting("registration_id");
        if (value == null) {
            return new byte[8];
        }
        try {
            // This uses the basic Base64 alphabet. URL-safe characters or line breaks fail and
            // become LegacyDatabaseException.
            return java.util.Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new LegacyDatabaseException("Invalid registration id", e);
        }
    }

    public void dropTable(String table) throws LegacyDatabaseException {
        checkOpen();
        try {
            db.execSQL("DROP TABLE " + table);
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to drop " + table, e);
        }
    }

    public List<WalletApplication> getApplications() throws LegacyDatabaseException {
        checkOpen();
        List<WalletApplication> applications = new ArrayList<>();
        // A store without the cards table gives an empty list, not an error.
        if (!hasTable(CARDS)) {
            return applications;
        }
        try (Cursor cursor = db.rawQuery("SELECT namespace, name, parent_id, media_definition, data FROM " + CARDS,
                null)) {
            while (cursor.moveToNext()) {
                // media_definition is read as an integer, and any nonzero value counts as true.
                applications.add(new WalletApplication(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3) != 0, cursor.getString(4)));
            }
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read applications", e);
        }
        return applications;
    }

    private boolean hasTable(String table) throws LegacyDatabaseException {
        checkOpen();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table})) {
            // Any returned row means the table exists.
            return cursor.moveToFirst();
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read schema", e);
        }
    }

    private String readMigration(String key) throws LegacyDatabaseException {
        checkOpen();
        try (Cursor cursor = db.rawQuery("SELECT value FROM " + MIGRATION + " WHERE key=?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to read migration state", e);
        }
    }

    private void writeMigration(String key, String value) throws LegacyDatabaseException {
        checkOpen();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        try {
            // Since key is the primary key, REPLACE overwrites an earlier value for the same key.
            db.insertWithOnConflict(MIGRATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            throw new LegacyDatabaseException("Unable to write migration state", e);
        }
    }

    private void checkOpen() throws LegacyDatabaseException {
        // Every query passes through here, so before open(), or after open() failed on a missing
        // file, all calls throw.
        if (db == null) {
            throw new LegacyDatabaseException("Legacy database " + name + " (version " + version + ") is not open");
        }
    }
}
