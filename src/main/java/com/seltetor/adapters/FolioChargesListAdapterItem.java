package com.seltetor.adapters;

import com.seltetor.models.FolioCharge;

/**
 * One row of the folio charges list: a folio charge.
 */
public class FolioChargesListAdapterItem {

    /**
     * The charge shown in the row; only the constructor sets it.
     */
    private FolioCharge folioCharge;

    public FolioChargesListAdapterItem(FolioCharge folioCharge) {
        this.folioCharge = folioCharge;
    }

    public FolioCharge getFolioCharge() {
        return folioCharge;
    }
}
