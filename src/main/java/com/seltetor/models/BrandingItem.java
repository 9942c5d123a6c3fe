package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Branding answer of the app components API. The home screen only checks that it arrived; the logo
 * itself comes from SingleAppConfig.
 */
public class BrandingItem extends BaseVO {

    /**
     * Only the serial id is declared. Adding fields later stays compatible while this stays 1L.
     */
    private static final long serialVersionUID = 1L;
}
