package com.seltetor.managers.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Result of a scan, shown by the success screen and reported as an unlock attempt.
 */
public class StartScanningStatus extends BaseVO {

    /**
     * Whether UserMessage is meant for display; the Assa scan sets it to false.
     */
    private boolean ShowMessage;
    /**
     * True when the scan reached no lock (door not found, discovery error), as opposed to a lock
     * answering the open request.
     */
    private boolean ScanFailed;
    private String UserMessage;
    private boolean DidUnlock;
    private String DoorName;
    /**
     * Null after an unlock. On a refusal in the Assa scan, it holds the lock's message.
     */
    private String UnlockFailureReason;

    public StartScanningStatus() {
    }

    /**
     * Arguments follow field order. ScanFailed can be set only here, as it has no setter.
     */
    public StartScanningStatus(boolean showMessage, boolean scanFailed, String userMessage, boolean didUnlock, String doorName, String unlockFailureReason) {
        ShowMessage = showMessage;
        ScanFailed = scanFailed;
        UserMessage = userMessage;
        DidUnlock = didUnlock;
        DoorName = doorName;
        UnlockFailureReason = unlockFailureReason;
    }

    public boolean isShowMessage() {
        return ShowMessage;
    }
    public void setShowMessage(boolean showMessage) {
        ShowMessage = showMessage;
    }

    public String getUserMessage() {
        return UserMessage;
    }

    public boolean getDidUnlock() {
        return DidUnlock;
    }
    public void setDidUnlock(boolean didUnlock) {
        DidUnlock = didUnlock;
    }

    public String getDoorName() {
        return DoorName;
    }
    public void setDoorName(String doorName) {
        DoorName = doorName;
    }

    public String getUnlockFailureReason() {
        return UnlockFailureReason;
    }
    public void setUnlockFailureReason(String unlockFailureReason) {
        UnlockFailureReason = unlockFailureReason;
    }
}
