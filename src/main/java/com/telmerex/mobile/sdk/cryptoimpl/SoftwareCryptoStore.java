package com.telmerex.mobile.sdk.cryptoimpl;

import com.telmerex.mobile.sdk.common.KeyDomain;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.crypto.CryptoStore;
import com.telmerex.mobile.sdk.crypto.CryptoStoreException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto store in software: a random AES-256 key per table, kept by the secure store; the table
 * secret is an HMAC over key domain, table id and IV under that key. Values are AES-GCM encrypted
 * with a fresh nonce and the table IV as associated data.
 */
public class SoftwareCryptoStore implements CryptoStore {

    private static final int NONCE_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, SecretKeySpec> keys = new HashMap<>();
    private final Map<Integer, byte[]> ivs = new HashMap<>();
    private KeyDomain domain;

    @Override
    public void init(ProtectionLevel level, KeyDomain domain) throws CryptoStoreException {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            Mac.getInstance("HmacSHA256");
        } catch (Exception e) {
            throw new CryptoStoreException("Software crypto not available", e);
        }
        this.domain = domain;
        keys.clear();
        ivs.clear();
    }

    @Override
    public byte[] generateIv() {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public byte[] generateKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    @Override
    public boolean usesInternalKeys() {
        return false;
    }

    @Override
    public boolean isSecretless() {
        return false;
    }

    @Override
    public byte[] createTableSecret(int tableId, byte[] iv, byte[] key) throws CryptoStoreException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(String.valueOf(domain).getBytes(StandardCharsets.UTF_8));
            mac.update(ByteBuffer.allocate(4).putInt(tableId).array());
            return mac.doFinal(iv);
        } catch (Exception e) {
            throw new CryptoStoreException("Unable to create table secret", e);
        }
    }

    @Override
    public byte[] createInternalTableSecret(int tableId, byte[] iv) throws CryptoStoreException {
        throw new CryptoStoreException("Software store has no internal keys");
    }

    @Override
    public void loadTable(int tableId, byte[] secret, byte[] iv, byte[] key) throws CryptoStoreException {
        if (key == null || iv == null) {
            throw new CryptoStoreException("Missing key material for table " + tableId);
        }
        if (!isSecretless() && !MessageDigest.isEqual(secret, createTableSecret(tableId, iv, key))) {
            throw new CryptoStoreException("Table secret does not match for table " + tableId);
        }
        keys.put(tableId, new SecretKeySpec(key, "AES"));
        ivs.put(tableId, iv);
    }

    @Override
    public void loadInternalTable(int tableId, byte[] secret, byte[] iv) throws CryptoStoreException {
        throw new CryptoStoreException("Software store has no internal keys");
    }

    @Override
    public byte[] encrypt(int tableId, byte[] plain) throws CryptoStoreException {
        SecretKeySpec key = keyOf(tableId);
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(ivs.get(tableId));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] result = Arrays.copyOf(nonce, NONCE_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, NONCE_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            throw new CryptoStoreException("Unable to encrypt", e);
        }
    }

    @Override
    public byte[] decrypt(int tableId, byte[] encrypted) throws CryptoStoreException {
        SecretKeySpec key = keyOf(tableId);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, NONCE_LENGTH));
            cipher.updateAAD(ivs.get(tableId));
            return cipher.doFinal(encrypted, NONCE_LENGTH, encrypted.length - NONCE_LENGTH);
        } catch (Exception e) {
            throw new CryptoStoreException("Unable to decrypt", e);
        }
    }

    private SecretKeySpec keyOf(int tableId) throws CryptoStoreException {
        SecretKeySpec key = keys.get(tableId);
        if (key == null) {
            throw new CryptoStoreException("Table " + tableId + " is not loaded");
        }
        return key;
    }
}
