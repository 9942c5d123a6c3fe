package com.seltetor.sdk;

/**
 * What an *API call reports to its caller: the parsed answer, or the HTTP status with the error
 * body as text.
 */
public interface HttpCallback {

    void onSuccess(ModelResult result);

    /**
     * From the shown *API calls, message is empty text, never null, when no body came.
     */
    void onFailure(int statusCode, String message);
}
