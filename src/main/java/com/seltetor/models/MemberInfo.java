/*
 * Mutable record of the logged-in member: email, name, token, portal and booking links, a
 * reference and a nested MemberDetail. Each of these has a getter and a setter, so the object can
 * be rebuilt field by field.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Logged-in member as answered by the login calls; an error body of those calls carries
 * UserMessage. Utils stores and rebuilds it through SharePersistent.
 */
public class MemberInfo extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String MemberEmail;
    private String MemberName;
    /**
     * The token is an ordinary non-transient field, so Java serialization of this object writes it
     * along with the rest.
     */
    private String MemberToken;
    private String MemberPortalLink;
    private String MemberBookingLink;
    private String MemberReference;
    /**
     * Stored by reference; setMemberDetail does not copy, so later changes to the passed object
     * show through here.
     */
    private MemberDetail MemberDetail;
    /**
     * UserMessage has no setter, so an object rebuilt through the setters never carries one; only
     * whatever first fills the object can set it.
     */
    private String UserMessage;

    public String getMemberEmail() {
        return MemberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.MemberEmail = memberEmail;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String memberName) {
        this.MemberName = memberName;
    }

    public String getMemberToken() {
        return MemberToken;
    }

    public void setMemberToken(String memberToken) {
        this.MemberToken = memberToken;
    }

    public String getMemberPortalLink() {
        return MemberPortalLink;
    }

    public void setMemberPortalLink(String memberPortalLink) {
        this.MemberPortalLink = memberPortalLink;
    }

    public String getMemberBookingLink() {
        return MemberBookingLink;
    }

    public void setMemberBookingLink(String memberBookingLink) {
        this.MemberBookingLink = memberBookingLink;
    }

    public String getMemberReference() {
        return MemberReference;
    }

    public void setMemberReference(String memberReference) {
        this.MemberReference = memberReference;
    }

    public MemberDetail getMemberDetail() {
        return MemberDetail;
    }

    public void setMemberDetail(MemberDetail memberDetail) {
        this.MemberDetail = memberDetail;
    }

    public String getUserMessage() {
        return UserMessage;
    }
}
