package com.telmerex.mobile.sdk.cryptoimpl;

import com.telmerex.mobile.sdk.common.ProtectionLevel;

import java.security.KeyStore;

/**
 * The crypto store of stores without a protection level (software keys, no table secret), and
 * the probe that picks the protection level a new store gets: the OS key store where the device
 * has one, software protection otherwise.
 */
public class DefaultCryptoStore extends SoftwareCryptoStore {

    @Override
    public boolean isSecretless() {
        return true;
    }

    public ProtectionLevel detectProtectionLevel() {
        try {
            KeyStore keyStore = KeyStore.getInstance(OsCryptoStore.KEYSTORE);
            keyStore.load(null);
            return ProtectionLevel.OS_PROTECTION;
        } catch (Exception e) {
            return ProtectionLevel.SW_PROTECTION;
        }
    }
}
