/*
 * Wrapper around the list of folio lines; the getter returns the stored list itself, so callers
 * share it.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Folio lines of a reservation.
 */
public class FolioChargesResult extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Null until filled, so check before iterating.
     */
    private List<FolioCharge> FolioCharges;

    public List<FolioCharge> getFolioCharges() {
        return FolioCharges;
    }
}
