package com.telmerex.mobile.sdk.core;

import android.util.Log;

import com.telmerex.mobile.sdk.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Helpers of the storage layer: errors, legacy values, certificates and logging.
 */
public final class Utils {

    private Utils() {
    }

    public static com.telmerex.mobile.sdk.common.ErrorCode createError(ErrorCode code, String message) {
        return SdkUtils.createError(ErrorType.valueOf(code.name()), message);
    }

    public static com.telmerex.mobile.sdk.common.ErrorCode createErrorWithCause(ErrorCode code, String message, Exception cause) {
        return SdkUtils.createError(ErrorType.valueOf(code.name()), message, cause);
    }

    /** The legacy store keeps the registration id as raw bytes; the secure store keeps Base64. */
    public static String convertLegacyValue(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /** Parses a PEM or Base64 DER X.509 certificate. */
    public static Certificate parseCertificate(String text) throws StorageException {
        try {
            String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(body.getBytes(StandardCharsets.US_ASCII));
            if (der.length == 0) {
                throw new IllegalArgumentException("empty certificate");
            }
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new StorageException(createErrorWithCause(ErrorCode.GENERAL_ERROR, "Invalid certificate", e), e);
        }
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
