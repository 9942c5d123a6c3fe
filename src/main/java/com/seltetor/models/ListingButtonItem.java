/*
 * Read-only description of one extra button: icon, label, link and a flag to open the link in the
 * system browser.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Extra button of a listing row.
 */
public class ListingButtonItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String ButtonIcon;
    private String ButtonLabel;
    private String ButtonLink;
    /**
     * False unless set, so a button without the flag reads as not using the system browser.
     */
    private boolean OpenInSystemBrowser;

    public String getButtonIcon() {
        return ButtonIcon;
    }

    public String getButtonLabel() {
        return ButtonLabel;
    }

    public String getButtonLink() {
        return ButtonLink;
    }

    public boolean getOpenInSystemBrowser() {
        return OpenInSystemBrowser;
    }
}
