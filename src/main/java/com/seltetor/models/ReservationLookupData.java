/*
 * Holds the values used to find a reservation, namely confirmation number, last name, email, phone
 * and room id, plus digital-key settings: an admin flag, an integer validation type and a
 * live-call flag. Every accessor reads or writes one field unchanged, and nothing is checked or
 * converted.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class ReservationLookupData extends BaseVO {

    private String ConfirmationNumber;
    private String LastName;
    private String Email;
    private String Phone;
    private int RoomId;
    private boolean IsDigitalKeyAdmin;
    /**
     * Kept as a raw int. This class gives its values no names and no range check, and it is zero
     * until set.
     */
    private int DigitalKeyValidationType;
    private boolean DigitalKeyLiveCall;

    public String getConfirmationNumber() {
        return ConfirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.ConfirmationNumber = confirmationNumber;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        this.Phone = phone;
    }

    public int getRoomId() {
        return RoomId;
    }

    public void setRoomId(int roomId) {
        this.RoomId = roomId;
    }

    public boolean getIsDigitalKeyAdmin() {
        return IsDigitalKeyAdmin;
    }

    public void setIsDigitalKeyAdmin(boolean isDigitalKeyAdmin) {
        // Assigns without "this.", which still sets the field because the parameter name differs
        // in case.
        IsDigitalKeyAdmin = isDigitalKeyAdmin;
    }

    public int getDigitalKeyValidationType()
    {
        return DigitalKeyValidationType;
    }

    public void setDigitalKeyValidationType(int digitalKeyValidationType)
    {
        DigitalKeyValidationType = digitalKeyValidationType;
    }

    public boolean getDigitalKeyLiveCall()
    {
        return DigitalKeyLiveCall;
    }

    public void setDigitalKeyLiveCall(boolean digitalKeyLiveCall)
    {
        DigitalKeyLiveCall = digitalKeyLiveCall;
    }
}
