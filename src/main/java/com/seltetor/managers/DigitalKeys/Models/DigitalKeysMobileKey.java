package com.seltetor.managers.DigitalKeys.Models;

import java.util.Calendar;

/**
 * A key (door) of the current lock system, as the success screen lists and picks it.
 */
public class DigitalKeysMobileKey {

    /**
     * For Assa keys, these are converted from the library's epoch milliseconds.
     */
    private Calendar beginDate;
    private Calendar endDate;
    /**
     * For Assa keys, this is the same identifier as externalId.
     */
    private String keyId;
    private String label;
    /**
     * The lock system's own id of the door; the door picker saves it.
     */
    private String externalId;
    private boolean isActivated;

    public void setBeginDate(Calendar beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public String getExternalId() {
        return externalId;
    }
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setIsActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }
}
