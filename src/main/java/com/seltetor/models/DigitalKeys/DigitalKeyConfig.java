/*
 * Holds digital key settings as a bean extending BaseVO, where every field has a plain getter and
 * setter that store and return values unchanged with no validation. Until a setter runs, booleans
 * read false, the integer code reads 0 and strings read null. The one derived accessor,
 * DigitalKeyInterfaceType(), turns the stored integer code into the DigitalKeyInterfaceType enum
 * on every call. Callers can therefore set the raw code and read the typed value in any order.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

public class DigitalKeyConfig extends BaseVO {

    /**
     * Read through getIsActive and written through setActive; the two accessor names differ, so
     * search for both when tracing this flag.
     */
    private boolean IsActive;
    private String DigitalKeyDisclaimer;
    /**
     * Raw lock-system code as received; only 1, 2 and 3 have enum counterparts, and every other
     * value, including the default 0 and negatives, reads as None.
     */
    private int DigitalKeyInterfaceType;
    private String FrameworkSyncUrl;
    private String FrameworkCode;
    private String FrameworkUsername;
    private String FrameworkPassword;
    private boolean EnableKeySharing;
    private boolean ShowDigitalKeyBranding;
    private boolean ForceUserLogin;
    private String DigitalKeyBrandingUrl;
    private String DigitalKeyHelpImageUrl;
    /**
     * Kept as a single String; this class neither splits nor checks it, so any format rules belong
     * to the code that reads it.
     */
    private String ReservationStatusList;
    private boolean LookupKeyByEmail;
    private String EmailLookupDescription;
    private boolean EnableDoorSelection;
    private String DigitalKeySuccessInstructions;
    private String DigitalKeySuccessOpenDifferentDoor;
    private String DigitalKeysSuccessGoHome;
    private String DigitalKeyRequestInstructions;
    private String DigitalKeySkipInstructionsMessage;
    private String DigitalKeyOpeningInstructionsText;
    private String ReservationStatusFailureMessage;

    /**
     * Returns false until setActive is called.
     */
    public boolean getIsActive() {
        return IsActive;
    }
    public void setActive(boolean active) {
        IsActive = active;
    }

    public String getDigitalKeyDisclaimer() {
        return DigitalKeyDisclaimer;
    }
    public void setDigitalKeyDisclaimer(String digitalKeyDisclaimer) {
        DigitalKeyDisclaimer = digitalKeyDisclaimer;
    }

    public int getDigitalKeyInterfaceType() {
        return DigitalKeyInterfaceType;
    }
    /**
     * Accepts any int without checking; an unknown code is not rejected here but reads back as
     * None through DigitalKeyInterfaceType().
     */
    public void setDigitalKeyInterfaceType(int digitalKeyInterfaceType) {
        DigitalKeyInterfaceType = digitalKeyInterfaceType;
    }
    /**
     * Computed from the current code on each call and not cached, so a later
     * setDigitalKeyInterfaceType is seen at once; unknown codes give None rather than null, so the
     * result never needs a null check.
     */
    public DigitalKeyInterfaceType DigitalKeyInterfaceType(){
        DigitalKeyInterfaceType interfaceType;
        // Example: a stored 2 gives Onity, while 0 or 4 falls through to default and gives None.
        switch (DigitalKeyInterfaceType){
            // The enum is named by its full package path because the int field
            // DigitalKeyInterfaceType obscures the simple type name in expressions; written as
            // DigitalKeyInterfaceType.AssaAbloy it would be read as a member of the int field and
            // fail to compile.
            case 1: interfaceType = com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.AssaAbloy;
                break;
            case 2: interfaceType = com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Onity;
                break;
            case 3: interfaceType = com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.Dormakaba;
                break;
            default:
                interfaceType = com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType.None;
                break;
        }
        return interfaceType;
    }

    public String getFrameworkSyncUrl() {
        return FrameworkSyncUrl;
    }
    public void setFrameworkSyncUrl(String frameworkSyncUrl) {
        FrameworkSyncUrl = frameworkSyncUrl;
    }

    public String getFrameworkCode() {
        return FrameworkCode;
    }
    public void setFrameworkCode(String frameworkCode) {
        FrameworkCode = frameworkCode;
    }

    public String getFrameworkUsername() {
        return FrameworkUsername;
    }
    public void setFrameworkUsername(String frameworkUsername) {
        FrameworkUsername = frameworkUsername;
    }

    public String getFrameworkPassword() {
        return FrameworkPassword;
    }
    public void setFrameworkPassword(String frameworkPassword) {
        FrameworkPassword = frameworkPassword;
    }

    public boolean getEnableKeySharing() {
        return EnableKeySharing;
    }
    public void setEnableKeySharing(boolean enableKeySharing) {
        EnableKeySharing = enableKeySharing;
    }

    public boolean getShowDigitalKeyBranding() {
        return ShowDigitalKeyBranding;
    }
    public void setShowDigitalKeyBranding(boolean showDigitalKeyBranding) {
        ShowDigitalKeyBranding = showDigitalKeyBranding;
    }

    public boolean getForceUserLogin() {
        return ForceUserLogin;
    }
    public void setForceUserLogin(boolean forceUserLogin) {
        ForceUserLogin = forceUserLogin;
    }

    public String getDigitalKeyBrandingUrl() {
        return DigitalKeyBrandingUrl;
    }
    public void setDigitalKeyBrandingUrl(String digitalKeyBrandingUrl) {
        DigitalKeyBrandingUrl = digitalKeyBrandingUrl;
    }

    public String getDigitalKeyHelpImageUrl() {
        return DigitalKeyHelpImageUrl;
    }
    public void setDigitalKeyHelpImageUrl(String digitalKeyHelpImageUrl) {
        DigitalKeyHelpImageUrl = digitalKeyHelpImageUrl;
    }

    public String getReservationStatusList() {
        return ReservationStatusList;
    }
    public void setReservationStatusList(String reservationStatusList) {
        ReservationStatusList = reservationStatusList;
    }

    public boolean getLookupKeyByEmail() {
        return LookupKeyByEmail;
    }
    public void setLookupKeyByEmail(boolean lookupKeyByEmail) {
        LookupKeyByEmail = lookupKeyByEmail;
    }

    public String getEmailLookupDescription() {
        return EmailLookupDescription;
    }
    public void setEmailLookupDescription(String emailLookupDescription) {
        EmailLookupDescription = emailLookupDescription;
    }

    /**
     * The only boolean accessor here with an is prefix; the others use get.
     */
    public boolean isEnableDoorSelection() {
        return EnableDoorSelection;
    }
    public void setEnableDoorSelection(boolean enableDoorSelection) {
        EnableDoorSelection = enableDoorSelection;
    }

    public String getDigitalKeySuccessInstructions() {
        return DigitalKeySuccessInstructions;
    }
    public void setDigitalKeySuccessInstructions(String digitalKeySuccessInstructions) {
        DigitalKeySuccessInstructions = digitalKeySuccessInstructions;
    }

    public String getDigitalKeySuccessOpenDifferentDoor() {
        return DigitalKeySuccessOpenDifferentDoor;
    }
    public void setDigitalKeySuccessOpenDifferentDoor(String digitalKeySuccessOpenDifferentDoor) {
        DigitalKeySuccessOpenDifferentDoor = digitalKeySuccessOpenDifferentDoor;
    }

    public String getDigitalKeysSuccessGoHome() {
        return DigitalKeysSuccessGoHome;
    }
    public void setDigitalKeysSuccessGoHome(String digitalKeysSuccessGoHome) {
        DigitalKeysSuccessGoHome = digitalKeysSuccessGoHome;
    }

    public String getDigitalKeyRequestInstructions() {
        return DigitalKeyRequestInstructions;
    }
    public void setDigitalKeyRequestInstructions(String digitalKeyRequestInstructions) {
        DigitalKeyRequestInstructions = digitalKeyRequestInstructions;
    }

    public String getDigitalKeySkipInstructionsMessage() {
        return DigitalKeySkipInstructionsMessage;
    }
    public void setDigitalKeySkipInstructionsMessage(String digitalKeySkipInstructionsMessage) {
        DigitalKeySkipInstructionsMessage = digitalKeySkipInstructionsMessage;
    }

    public String getDigitalKeyOpeningInstructionsText() {
        return DigitalKeyOpeningInstructionsText;
    }
    public void setDigitalKeyOpeningInstructionsText(String digitalKeyOpeningInstructionsText) {
        DigitalKeyOpeningInstructionsText = digitalKeyOpeningInstructionsText;
    }

    public String getReservationStatusFailureMessage() {
        return ReservationStatusFailureMessage;
    }
    public void setReservationStatusFailureMessage(String reservationStatusFailureMessage) {
        ReservationStatusFailureMessage = reservationStatusFailureMessage;
    }
}
