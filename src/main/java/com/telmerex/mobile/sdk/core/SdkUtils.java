package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.errors.NeonError;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers of the facade: SDK errors and Base64.
 */
public final class SdkUtils {

    private SdkUtils() {
    }

    public static ErrorCode createError(ErrorType type) {
        return createError(type, type.name(), null);
    }

    public static ErrorCode createError(ErrorType type, String message) {
        return createError(type, message, null);
    }

    public static ErrorCode createError(ErrorType type, String message, Throwable cause) {
        return new ErrorCode(ErrorCode.Category.SDK_ERROR, type.name(), 0, NeonError.NO_ERROR, message, cause);
    }

    public static String toBase64(String value) throws EncodingException {
        if (value == null) {
            throw new EncodingException(createError(ErrorType.WRONG_PARAMETER, "Nothing to encode"));
        }
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
