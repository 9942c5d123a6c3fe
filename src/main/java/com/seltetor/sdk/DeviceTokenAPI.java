package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.DeviceToken;

/**
 * The server's id for this installation (DeviceToken), issued against the push registration id,
 * and the update of that registration id when it changes.
 */
public class DeviceTokenAPI extends BaseAPI {

    public DeviceTokenAPI(Context context) {
        super(context);
    }

    /**
     * A null previousRegistrationId is sent as empty text.
     */
    public void deviceToken(HttpCallback callback, String previousRegistrationId, String registrationId) {
        client.post(url("DeviceToken"),
                params("PreviousRegistrationId", previousRegistrationId, "RegistrationId", registrationId, "Platform", "android"),
                objectAnswer(callback, DeviceToken.class));
    }

    /**
     * Same parameters and answer type as deviceToken; only the path differs.
     */
    public void updateToken(HttpCallback callback, String previousRegistrationId, String registrationId) {
        client.post(url("DeviceToken/Update"),
                params("PreviousRegistrationId", previousRegistrationId, "RegistrationId", registrationId, "Platform", "android"),
                objectAnswer(callback, DeviceToken.class));
    }
}
