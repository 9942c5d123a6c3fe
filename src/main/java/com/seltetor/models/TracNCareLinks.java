package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Trac-n-Care links of a reservation (ReservationDetail.TracNcareLinks); no screen reads its
 * members.
 */
public class TracNCareLinks extends BaseVO {

    /**
     * No fields, so Gson skips every key of its JSON object.
     */
    private static final long serialVersionUID = 1L;
}
