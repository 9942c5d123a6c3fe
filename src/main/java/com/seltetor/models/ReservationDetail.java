/*
 * Holds the details of one reservation: guest names and contact data, stay dates and guest counts,
 * prices as text, links and button labels for reservation actions, user-defined fields, and
 * digital-key state. Arrival and departure are the only values reshaped on read; each is cut at
 * the "T" of its raw timestamp and rewritten as MM/dd/yy. Every other accessor reads or writes a
 * single field unchanged, and no field is checked against or derived from another.
 */
package com.seltetor.models;

import com.seltetor.models.DigitalKeys.DigitalKeyStatus;
import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

import java.util.List;

public class ReservationDetail extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String ConfirmationNumber;
    private String FirstName;
    private String LastName;
    /**
     * Stored as given; nothing derives it from the arrival and departure dates, so it can disagree
     * with them.
     */
    private int NumberOfNights;
    /**
     * Raw timestamps with a "T" between date and time; the arrival and departure getters depend on
     * that form.
     */
    private String ArrivalDate;
    private String DepartureDate;
    private String Accommodations;
    private String ReservationStatus;
    private String Email;
    private String Phone;
    private String RoomNumber;
    private String RoomTypeDesc;
    /**
     * Money values are kept as text and never parsed, so they are returned exactly as set, with no
     * arithmetic between them.
     */
    private String TotalPrice;
    private String DepositPaid;
    private String BalanceDue;
    /**
     * The accessors for this link are named getCheckOutLink and setCheckOutLink, without the word
     * Express.
     */
    private String ExpressCheckInLink;
    private String ExpressCheckOutLink;
    private String ModifyReservationLink;
    private String CancelReservationLink;
    private String DetailsLink;
    private String BookServicesLink;
    private TracNCareLinks TracNcareLinks;
    private String VirtualTourLink;
    private String VirtualTourButtonLabel;
    /**
     * Null until set. The getter returns the stored list itself, so a caller that changes the list
     * changes this object.
     */
    private List<UserDefinedField> UserDefinedFields;
    private String RoomKeyCode;
    private boolean SuppressRate;
    /**
     * The field shares its type's simple name. Java resolves the name by context, so in the
     * accessor signatures it still denotes the imported DigitalKeyStatus type.
     */
    private DigitalKeyStatus DigitalKeyStatus;
    private int RoomId;
    private boolean RestrictLogin;
    /**
     * Button labels and the cancel pop-up text are plain stored strings that stay null until set.
     */
    private String BookServicesButtonLabel;
    private String ChangeReservationButtonLabel;
    private String CancelPopUpText;
    /**
     * The three guest counts are separate values and no total is kept; a sum must be computed by
     * the caller.
     */
    private int Adults;
    private int Children;
    private int Others;
    /**
     * Heading texts are stored beside the values they label, but nothing here pairs them.
     */
    private String BalanceDueHeading;
    private String DepositPaidHeading;
    private String OtherGuestsHeading;
    private String ModifyReservationScript;
    private String CancelReservationScript;
    private boolean DigitalKeyLiveCall;

    public String getRoomNumber() {
        return RoomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.RoomNumber = roomNumber;
    }

    public String getRoomTypeDesc() {
        return RoomTypeDesc;
    }

    public void setRoomTypeDesc(String roomTypeDesc) {
        this.RoomTypeDesc = roomTypeDesc;
    }

    public String getReservationStatus() {
        return ReservationStatus;
    }

    public void setReservationStatus(String reservationStatus) {
        this.ReservationStatus = reservationStatus;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        this.Phone = phone;
    }

    public String getConfirmationNumber() {
        return ConfirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.ConfirmationNumber = confirmationNumber;
    }

    public String getArrival() {
        // ArrivalDate must be non-null and contain a "T", or substring receives -1 and throws. The
        // date part is read as yyyy-MM-dd and rewritten as MM/dd/yy, so a yyyy-MM-ddTHH:mm:ss
        // value keeps only day, month and a two-digit year.
        String arrivalDate = ArrivalDate.substring(0, ArrivalDate.indexOf("T"));
        arrivalDate = DateUtils.getDateString(arrivalDate, "yyyy-MM-dd", "MM/dd/yy");

        return arrivalDate;
    }

    /**
     * Stores the raw value, which getArrival later cuts at "T". The getter and setter therefore do
     * not round-trip: setting the getter's output back loses the "T" form and breaks the next
     * read.
     */
    public void setArrival(String arrivalDate) {
        this.ArrivalDate = arrivalDate;
    }

    public String getDeparture() {
        // Uses the same cut and reformat as getArrival and has the same need for a "T" in the
        // stored value.
        String departureDate = DepartureDate.substring(0, DepartureDate.indexOf("T"));
        departureDate = DateUtils.getDateString(departureDate, "yyyy-MM-dd", "MM/dd/yy");

        return departureDate;
    }

    /**
     * As with setArrival, the stored value must keep its "T" for getDeparture to work.
     */
    public void setDeparture(String departureDate) {
        this.DepartureDate = departureDate;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public int getNumberOfNights() {
        return NumberOfNights;
    }

    public void setNumberOfNights(int numberOfNights) {
        this.NumberOfNights = numberOfNights;
    }

    public String getAccommodations() {
        return Accommodations;
    }

    public void setAccommodations(String accommodations) {
        this.Accommodations = accommodations;
    }

    public String getTotalPrice() {
        return TotalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.TotalPrice = totalPrice;
    }

    public String getDepositPaid() {
        return DepositPaid;
    }

    public void setDepositPaid(String depositPaid) {
        this.DepositPaid = depositPaid;
    }

    public String getBalanceDue() {
        return BalanceDue;
    }

    public void setBalanceDue(String balanceDue) {
        this.BalanceDue = balanceDue;
    }

    // Links

    public String getExpressCheckInLink() {
        return ExpressCheckInLink;
    }

    public void setExpressCheckInLink(String expressCheckInLink) {
        this.ExpressCheckInLink = expressCheckInLink;
    }

    public String getModifyReservationLink() {
        return ModifyReservationLink;
    }

    public void setModifyReservationLink(String modifyReservationLink) {
        this.ModifyReservationLink = modifyReservationLink;
    }

    public String getCancelReservationLink() {
        return CancelReservationLink;
    }

    public void setCancelReservationLink(String cancelReservationLink) {
        this.CancelReservationLink = cancelReservationLink;
    }

    /**
     * Reads ExpressCheckOutLink; there is no separate check-out link field.
     */
    public String getCheckOutLink() {
        return ExpressCheckOutLink;
    }

    public void setCheckOutLink(String checkOutLink) {
        this.ExpressCheckOutLink = checkOutLink;
    }

    public String getDetailsLink() {
        return DetailsLink;
    }

    public void setDetailsLink(String detailsLink) {
        this.DetailsLink = detailsLink;
    }

    public String getBookServicesLink() {
        return BookServicesLink;
    }

    public void setBookServicesLink(String bookServicesLink) {
        this.BookServicesLink = bookServicesLink;
    }

    public TracNCareLinks getTracNcareLinks() {
        return TracNcareLinks;
    }

    public void setTracNcareLinks(TracNCareLinks tracNcareLinks) {
        this.TracNcareLinks = tracNcareLinks;
    }

    public String getVirtualTourLink() {
        return VirtualTourLink;
    }

    public void setVirtualTourLink(String virtualTourLink) {
        this.VirtualTourLink = virtualTourLink;
    }

    public String getVirtualTourButtonLabel() {
        return VirtualTourButtonLabel;
    }

    public void setVirtualTourButtonLabel(String virtualTourButtonLabel) {
        this.VirtualTourButtonLabel = virtualTourButtonLabel;
    }

    public List<UserDefinedField> getUserDefinedFields() {
        return UserDefinedFields;
    }

    public void setUserDefinedFields(List<UserDefinedField> userDefinedFields) {
        this.UserDefinedFields = userDefinedFields;
    }

    public String getRoomKeyCode() {
        return RoomKeyCode;
    }

    public void setRoomKeyCode(String roomKeyCode) {
        this.RoomKeyCode = roomKeyCode;
    }

    /**
     * False when never set, like every other boolean field here.
     */
    public boolean getSuppressRate() {
        return SuppressRate;
    }

    public void setSuppressRate(boolean suppressRate) {
        // Assigns without "this.", but the parameter name differs in case, so the field is still
        // set.
        SuppressRate = suppressRate;
    }

    public DigitalKeyStatus getDigitalKeyStatus() {
        return DigitalKeyStatus;
    }

    public void setDigitalKeyStatus(DigitalKeyStatus digitalKeyStatus) {
        this.DigitalKeyStatus = digitalKeyStatus;
    }

    /**
     * Zero when never set, which is the default for every int field here.
     */
    public int getRoomId() {
        return RoomId;
    }

    public void setRoomId(int roomId) {
        this.RoomId = roomId;
    }

    public boolean getRestrictLogin() {
        return RestrictLogin;
    }

    public void setRestrictLogin(boolean restrictLogin) {
        this.RestrictLogin = restrictLogin;
    }

    public String getBookServicesButtonLabel() {
        return BookServicesButtonLabel;
    }

    public void setBookServicesButtonLabel(String bookServicesButtonLabel) {
        this.BookServicesButtonLabel = bookServicesButtonLabel;
    }

    public String getChangeReservationButtonLabel() {
        return ChangeReservationButtonLabel;
    }

    public void setChangeReservationButtonLabel(String changeReservationButtonLabel) {
        this.ChangeReservationButtonLabel = changeReservationButtonLabel;
    }

    public String getCancelPopUpText() {
        return CancelPopUpText;
    }

    public void setCancelPopUpText(String cancelPopUpText) {
        this.CancelPopUpText = cancelPopUpText;
    }

    public int getAdults() {
        return Adults;
    }

    public void setAdults(int adults) {
        this.Adults = adults;
    }

    public int getChildren() {
        return Children;
    }

    public void setChildren(int children) {
        this.Children = children;
    }

    public int getOthers() {
        return Others;
    }

    public void setOthers(int others) {
        this.Others = others;
    }

    public String getBalanceDueHeading() {
        return BalanceDueHeading;
    }

    public void setBalanceDueHeading(String balanceDueHeading) {
        this.BalanceDueHeading = balanceDueHeading;
    }

    public String getDepositPaidHeading() {
        return DepositPaidHeading;
    }

    public void setDepositPaidHeading(String depositPaidHeading) {
        this.DepositPaidHeading = depositPaidHeading;
    }

    public String getOtherGuestsHeading() {
        return OtherGuestsHeading;
    }

    public void setOtherGuestsHeading(String otherGuestsHeading) {
        this.OtherGuestsHeading = otherGuestsHeading;
    }

    public String getModifyReservationScript() {
        return ModifyReservationScript;
    }

    public void setModifyReservationScript(String modifyReservationScript) {
        this.ModifyReservationScript = modifyReservationScript;
    }

    public String getCancelReservationScript() {
        return CancelReservationScript;
    }

    public void setCancelReservationScript(String cancelReservationScript) {
        this.CancelReservationScript = cancelReservationScript;
    }

    /**
     * This flag is also kept in the lookup data class; no code here copies it between the two.
     */
    public boolean getDigitalKeyLiveCall()
    {
        return DigitalKeyLiveCall;
    }

    public void setDigitalKeyLiveCall(boolean digitalKeyLiveCall)
    {
        DigitalKeyLiveCall = digitalKeyLiveCall;
    }

    /**
     * A non-static inner class, so each field instance is tied to an enclosing ReservationDetail
     * and cannot be created without one.
     */
    public class UserDefinedField extends BaseVO {

        /**
         * A name/value pair stored as text; this class does not look fields up by name or check
         * for duplicates.
         */
        private String FieldName;
        private String FieldValue;

        public String getFieldName() {
            return FieldName;
        }

        public void setFieldName(String fieldName) {
            this.FieldName = fieldName;
        }

        public String getFieldValue() {
            return FieldValue;
        }

        public void setFieldValue(String fieldValue) {
            this.FieldValue = fieldValue;
        }

    }

}
