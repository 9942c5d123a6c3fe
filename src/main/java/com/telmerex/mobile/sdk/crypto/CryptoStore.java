package com.telmerex.mobile.sdk.crypto;

import com.telmerex.mobile.sdk.common.KeyDomain;
import com.telmerex.mobile.sdk.common.ProtectionLevel;

/**
 * Encrypts the values of the secure store's tables. Each table has its own IV and key (or a key
 * held inside the store), proved by a table secret; a table must be loaded before its values are
 * encrypted or decrypted.
 */
public interface CryptoStore {

    void init(ProtectionLevel level, KeyDomain domain) throws CryptoStoreException;

    byte[] generateIv() throws CryptoStoreException;

    byte[] generateKey() throws CryptoStoreException;

    /** True when the keys never leave the store, so only IV and secret are kept outside. */
    boolean usesInternalKeys();

    /** True when the store keeps no table secret. */
    boolean isSecretless();

    byte[] createTableSecret(int tableId, byte[] iv, byte[] key) throws CryptoStoreException;

    byte[] createInternalTableSecret(int tableId, byte[] iv) throws CryptoStoreException;

    void loadTable(int tableId, byte[] secret, byte[] iv, byte[] key) throws CryptoStoreException;

    void loadInternalTable(int tableId, byte[] secret, byte[] iv) throws CryptoStoreException;

    byte[] encrypt(int tableId, byte[] plain) throws CryptoStoreException;

    byte[] decrypt(int tableId, byte[] encrypted) throws CryptoStoreException;
}
