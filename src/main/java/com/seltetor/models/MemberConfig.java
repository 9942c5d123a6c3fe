/*
 * Holds only the reset-password link of the member settings; it is read-only and null until the
 * object is filled.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Member settings of the property.
 */
public class MemberConfig extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String ResetPasswordLink;

    public String getResetPasswordLink() {
        return ResetPasswordLink;
    }
}
