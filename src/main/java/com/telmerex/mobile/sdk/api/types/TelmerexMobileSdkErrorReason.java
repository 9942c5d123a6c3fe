package com.telmerex.mobile.sdk.api.types;

/**
 * Why an SDK action failed: where the error came from and its code.
 */
public class TelmerexMobileSdkErrorReason {

    /**
     * Tells which code to read: sdkErrorCode for SDK_ERROR, errorCode for BACKEND_ERROR and
     * HTTP_ERROR.
     */
    public enum ReasonType {
        SDK_ERROR,
        BACKEND_ERROR,
        HTTP_ERROR
    }

    private final ReasonType reasonType;
    private final int sdkErrorCode;
    /**
     * For HTTP_ERROR this holds the HTTP status, for example 404.
     */
    private final int errorCode;

    /**
     * @param sdkErrorCode the SDK's own error code (SDK_ERROR)
     * @param errorCode the backend's or the HTTP error code (BACKEND_ERROR, HTTP_ERROR)
     */
    public TelmerexMobileSdkErrorReason(ReasonType reasonType, int sdkErrorCode, int errorCode) {
        this.reasonType = reasonType;
        this.sdkErrorCode = sdkErrorCode;
        this.errorCode = errorCode;
    }

    public ReasonType getReasonType() {
        return reasonType;
    }

    public int getSdkErrorCode() {
        return sdkErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "TelmerexMobileSdkErrorReason{reasonType=" + reasonType + ", sdkErrorCode=" + sdkErrorCode
                + ", errorCode=" + errorCode + "}";
    }
}
