/*
 * Carries the outcome of a digital key creation request as a bean extending BaseVO, with two
 * booleans and six strings that plain accessors store and return unchanged. KeyCreated and
 * HasExistingKey are separate flags that nothing here ties together. Every string stays null until
 * its setter runs, so readers must handle null for any field a response did not fill.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

public class DigitalKeyCreateResponse extends BaseVO {

    private boolean KeyCreated;
    private boolean HasExistingKey;
    private String RoomNumbersForDevice;
    private String InvitationCode;
    private String EndpointReferenceCode;
    private String ConfirmationNumber;
    /**
     * Set independently of KeyCreated and not cleared when setKeyCreated(true) runs, so test
     * KeyCreated rather than whether this is null.
     */
    private String KeyCreationFailureMessage;
    private String Email;

    public boolean getKeyCreated() {
        return KeyCreated;
    }
    public void setKeyCreated(boolean keyCreated) {
        KeyCreated = keyCreated;
    }

    public boolean getHasExistingKey() {
        return HasExistingKey;
    }
    public void setHasExistingKey(boolean hasExistingKey) {
        HasExistingKey = hasExistingKey;
    }

    public String getRoomNumbersForDevice() {
        return RoomNumbersForDevice;
    }
    public void setRoomNumbersForDevice(String roomNumbersForDevice) {
        RoomNumbersForDevice = roomNumbersForDevice;
    }

    public String getInvitationCode() {
        return InvitationCode;
    }
    public void setInvitationCode(String invitationCode) {
        InvitationCode = invitationCode;
    }

    public String getEndpointReferenceCode() {
        return EndpointReferenceCode;
    }
    public void setEndpointReferenceCode(String endpointReferenceCode) {
        EndpointReferenceCode = endpointReferenceCode;
    }

    public String getConfirmationNumber() {
        return ConfirmationNumber;
    }
    public void setConfirmationNumber(String confirmationNumber) {
        ConfirmationNumber = confirmationNumber;
    }

    public String getKeyCreationFailureMessage() {
        return KeyCreationFailureMessage;
    }
    public void setKeyCreationFailureMessage(String keyCreationFailureMessage) {
        KeyCreationFailureMessage = keyCreationFailureMessage;
    }

    public String getEmail() {
        return Email;
    }
    public void setEmail(String email) {
        Email = email;
    }



}
