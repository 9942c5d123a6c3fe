package com.telmerex.mobile.sdk.common;

import com.telmerex.mobile.sdk.errors.NeonError;

/**
 * Result of an SDK operation: success, or an error with its category, kind, code and message.
 */
public class ErrorCode {

    public enum Category {
        NO_ERROR,
        SDK_ERROR,
        BACKEND_REMOTE_ERROR,
        HTTP_ERROR
    }

    private final Category category;
    private final String type;
    private final int code;
    private final NeonError neonError;
    private final String message;
    private final Throwable cause;

    public ErrorCode(Category category, String type, int code, NeonError neonError, String message, Throwable cause) {
        this.category = category;
        this.type = type;
        this.code = code;
        // A null neonError becomes NO_ERROR, so getNeonError never returns null.
        this.neonError = neonError == null ? NeonError.NO_ERROR : neonError;
        this.message = message;
        this.cause = cause;
    }

    public static ErrorCode success() {
        // Empty message and code 0; isSuccess relies on the category alone.
        return new ErrorCode(Category.NO_ERROR, "NO_ERROR", 0, NeonError.NO_ERROR, "", null);
    }

    public boolean isSuccess() {
        // Only the category counts: type, code and neonError are not checked.
        return category == Category.NO_ERROR;
    }

    public Category getCategory() {
        return category;
    }

    public NeonError getNeonError() {
        return neonError;
    }

    /** The kind of error: an ErrorType name for SDK errors, the backend's error name otherwise. */
    public String getType() {
        return type;
    }

    /** The backend's error code or the HTTP status; 0 for SDK errors. */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // e.g. "SDK_ERROR WRONG_PARAMETER (0): Invalid file name app/null".
        return category + " " + type + " (" + code + "): " + message;
    }
}
