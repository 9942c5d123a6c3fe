package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.Message;
import com.seltetor.models.MessageResult;

/**
 * The message centre of this device (named by the DeviceToken header): its messages, marking one
 * read, and registering the device's push id with its member.
 */
public class NotificationAPI extends BaseAPI {

    public NotificationAPI(Context context) {
        super(context);
    }

    public void registerDevice(HttpCallback callback, String memberToken, String registrationId) {
        // A POST of the member token and push id.
        client.post(url("Notifications/RegisterDevice"), params("MemberToken", memberToken, "RegistrationId", registrationId),
                objectAnswer(callback, CallResult.class));
    }

    public void getNotificationsList(HttpCallback callback) {
        // Not cached, so a message marked read shows as such on the next call.
        client.get(url("Notifications"), null, objectAnswer(callback, MessageResult.class));
    }

    /** Sends the message as it now stands (for example marked read); the answer is the stored message. */
    public void updateNotification(Message message, HttpCallback callback) {
        // Null fields are left out, and numbers go as Double, e.g. an id 12 as 12.0.
        client.postJson(url("Notifications/Update"), modelToMap(message), objectAnswer(callback, Message.class));
    }
}
