/*
 * Sends this device's digital-key requests, each a POST under AppConfig's base URL. objectAnswer
 * parses the answer with Gson into one response model and hands it to the callback through getObj.
 * A failure reaches onFailure as the status and the body decoded as UTF-8. Most calls send form
 * values built by params, where a null value goes out as empty text. The unlock report instead
 * posts a JSON body made from the scan status.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.CallResult;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceRegistration;
import com.seltetor.models.DigitalKeys.DigitalKeyReconcileResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;

import java.util.HashMap;

/**
 * Digital keys of this device (named by the DeviceToken header): create or refresh a key on a
 * reservation, reconcile the keys held with the server (revocation), register the device with the
 * key system, redeem an access code, ask a key's admin for access, and report unlock attempts.
 */
public class DigitalKeysAPI extends BaseAPI {

    public DigitalKeysAPI(Context context) {
        super(context);
    }

    public void createDigitalKey(String confirmationNumber, String memberReference, String email, HttpCallback callback) {
        client.post(url("DigitalKeys/Create"),
                params("ConfirmationNumber", confirmationNumber, "MemberReference", memberReference, "Email", email),
                objectAnswer(callback, DigitalKeyCreateResponse.class));
    }

    /**
     * Takes the same form values and answers with the same DigitalKeyCreateResponse type as
     * createDigitalKey; only the path differs.
     */
    public void refreshDigitalKey(String confirmationNumber, String memberReference, String email, HttpCallback callback) {
        client.post(url("DigitalKeys/Refresh"),
                params("ConfirmationNumber", confirmationNumber, "MemberReference", memberReference, "Email", email),
                objectAnswer(callback, DigitalKeyCreateResponse.class));
    }

    /** factoryIdentifiers: the labels of the keys on this device, joined by " | ". */
    public void reconcileDigitalKeys(String confirmationNumber, String email, String factoryIdentifiers, String memberReference, HttpCallback callback) {
        client.post(url("DigitalKeys/Reconcile"),
                params("ConfirmationNumber", confirmationNumber, "Email", email, "FactoryIdentifiers", factoryIdentifiers, "MemberReference", memberReference),
                objectAnswer(callback, DigitalKeyReconcileResponse.class));
    }

    /**
     * Turns the status into a map through a Gson round trip, so its fields appear under their JSON
     * names, and then adds Seconds beside them. A null status gives a null map, and the put then
     * throws.
     */
    public void saveUnlockAttempt(StartScanningStatus status, long seconds, HttpCallback callback) {
        HashMap body = modelToMap(status);
        body.put("Seconds", seconds);
        client.postJson(url("DigitalKeys/UnlockAttempt"), body, objectAnswer(callback, CallResult.class));
    }

    public void registerDevice(HttpCallback callback) {
        // The form is empty, so the request carries only the URL and the headers that BaseAPI set
        // on the shared client.
        client.post(url("DigitalKeys/RegisterDevice"), params(), objectAnswer(callback, DigitalKeyDeviceRegistration.class));
    }

    /**
     * A refused code arrives through onFailure with the error body as text, not as a
     * DigitalKeyConfirmAccessCodeResponse.
     */
    public void confirmAccessCode(String accessCode, String memberReference, HttpCallback callback) {
        client.post(url("DigitalKeys/ConfirmAccessCode"), params("AccessCode", accessCode, "MemberReference", memberReference),
                objectAnswer(callback, DigitalKeyConfirmAccessCodeResponse.class));
    }

    public void requestDigitalKeyAccess(String guestName, String confirmationNumber, HttpCallback callback) {
        client.post(url("DigitalKeys/RequestAccess"), params("GuestName", guestName, "ConfirmationNumber", confirmationNumber),
                objectAnswer(callback, DigitalKeyRequestAccessResponse.class));
    }
}
