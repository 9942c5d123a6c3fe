package com.seltetor.sdk;

/**
 * Receives the raw answer of one BaseApiHttpClient request: the body text on success, or the HTTP
 * status and the body bytes of an error answer (0 and null when no answer came).
 */
public interface GDHttpResponseHandler {

    void onSuccess(String response);

    /**
     * Status 0 with a null body when no answer came; Answer turns the null into empty text.
     */
    void onFailure(int statusCode, byte[] responseBody);
}
