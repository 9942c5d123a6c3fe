package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * One line of a reservation folio; a line may carry a charge, a payment or both.
 */
public class FolioCharge extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The date is kept as the received string and is not parsed here.
     */
    private String Date;
    private String Description;
    /**
     * Charged and paid are separate amounts. Each is 0.0 when the line has none, so a payment-only
     * line has AmountCharged 0.0.
     */
    private double AmountCharged;
    private double AmountPaid;

    public String getDate() {
        return Date;
    }

    public String getDescription() {
        return Description;
    }

    public double getAmountCharged() {
        return AmountCharged;
    }

    public double getAmountPaid() {
        return AmountPaid;
    }
}
