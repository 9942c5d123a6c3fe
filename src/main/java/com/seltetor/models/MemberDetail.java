/*
 * Member profile fields, all strings and settable only through a constructor. The no-argument form
 * leaves every field null, and the five-argument form sets all of them at once.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Member profile details; Utils keeps them in SharePersistent and rebuilds them with the five-
 * argument constructor.
 */
public class MemberDetail extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String MemberFirstName;
    private String MemberLastName;
    private String MemberLoyaltyLevel;
    /**
     * The loyalty amount is a string, so any number format is whatever the source supplied.
     */
    private String MemberLoyaltyAmount;
    private String MemberEditLink;

    public MemberDetail() {
    }

    /**
     * Argument order is first name, last name, loyalty level, loyalty amount, edit link; swapping
     * two strings still compiles but mixes up the fields.
     */
    public MemberDetail(String memberFirstName, String memberLastName, String memberLoyaltyLevel, String memberLoyaltyAmount, String memberEditLink) {
        this.MemberFirstName = memberFirstName;
        this.MemberLastName = memberLastName;
        this.MemberLoyaltyLevel = memberLoyaltyLevel;
        this.MemberLoyaltyAmount = memberLoyaltyAmount;
        this.MemberEditLink = memberEditLink;
    }

    public String getMemberFirstName() {
        return MemberFirstName;
    }

    public String getMemberLastName() {
        return MemberLastName;
    }

    public String getMemberLoyaltyLevel() {
        return MemberLoyaltyLevel;
    }

    public String getMemberLoyaltyAmount() {
        return MemberLoyaltyAmount;
    }

    public String getMemberEditLink() {
        return MemberEditLink;
    }
}
