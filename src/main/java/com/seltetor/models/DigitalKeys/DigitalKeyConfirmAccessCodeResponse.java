package com.seltetor.models.DigitalKeys;

import com.seltetor.models.ReservationDetail;
import com.seltetor.sdk.BaseVO;

/**
 * Answer to a shared-key access code: the reservation when the code is valid, otherwise a message
 * (HTML).
 */
public class DigitalKeyConfirmAccessCodeResponse extends BaseVO {

    private static final long serialVersionUID = 1L;

    private boolean IsValidCode;
    /**
     * Read this only when IsValidCode is true. Otherwise Message carries the reason.
     */
    private ReservationDetail Reservation;
    /**
     * HTML, so it is shown as HTML rather than plain text.
     */
    private String Message;

    public boolean getIsValidCode() {
        return IsValidCode;
    }

    public ReservationDetail getReservation() {
        return Reservation;
    }

    public String getMessage() {
        return Message;
    }
}
