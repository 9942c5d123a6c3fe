/*
 * Lets a guest open a reservation either by last name and confirmation number or, for the digital
 * key target with key sharing enabled, by an access code, then opens the screen chosen by the
 * target argument. onCreate reads the target and arms a one-shot flag. onCreateView then binds and
 * colors the views through findViews and, the first time, fills in a saved lookup and may press
 * continue by itself. Continue runs reservationDetail, which checks the fields, calls the
 * reservation retrieval service and, on success, saves the lookup and branches on target and
 * reservation status. The load-code button runs digitalKeySave, which confirms the code with the
 * digital key service and saves a lookup built from the reservation it returns; both requests show
 * a progress dialog that their callbacks close.
 */
package com.seltetor.fragments.reservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyUnlockHelpFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * One onClick handles every button that findViews registers with this fragment as listener, and
 * dispatches by view id.
 */
public class ReservationFragment extends ReservationBaseFragment implements OnClickListener {
    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final  String Tag = "Reservations";

    /**
     * Target values are compared with the string read from RESERVATION_TARGET_PARAMETER. A null
     * target is handled like TARGET_RESERVATION_DETAILS, and TARGET_EXPRESS_CHECK_IN opens the
     * same detail screen.
     */
    public static final  String TARGET_RESERVATION_DETAILS   = "reservationDetails";
    public static final  String TARGET_CONCIERGE             = "concierge";
    public static final  String TARGET_EXPRESS_CHECK_IN      = "expressCheckIn";
    public static final  String TARGET_TRACKNCARE            = "trackNCare";
    public static final  String TARGET_ITINERARY_CONCIERGE   = "itineraryConcierge";
    public static final  String TARGET_BOOK_SERVICES         = "book-services";
    public static final  String TARGET_WELCOME_PACKET         = "welcomePacket";
    public static final  String TARGET_DIGITAL_KEY            = "digitalKey";
    /**
     * Argument key that onCreate reads into target.
     */
    public static final  String RESERVATION_TARGET_PARAMETER = "reservationTargetParameter";
    public static final String RESERVATION_ROOM_ID = "roomId";
    public static final  String RESERVATION_DIGITAL_KEY_LIVE_CALL = "digitalKeyLiveCall";
    public static final  String RESERVATION_IS_DIGITAL_KEY_ADMIN = "isDigitalKeyAdmin";
    public static final  String RESERVATION_DIGITAL_KEY_VALIDATION_TYPE = "digitalKeyValidationType";

    /**
     * getExistingLookup uses RESERVATION_LAST_NAME and RESERVATION_CONFIRMATION_NUMBER as keys
     * into the activity's preferences to prefill the form.
     */
    public static final String RESERVATION_CONFIRMATION_NUMBER = "confirmationNumber";
    public static final String RESERVATION_LAST_NAME           = "lastName";
    public static final String RESERVATION_EMAIL               = "email";
    public static final String RESERVATION_PHONE               = "phone";
    public static final String CHANGE_RESERVATION_BUTTON_LABEL = "changeButtonLabel";

    /**
     * mainLayout comes from the host activity and screenConfig from Utils.applyScreenSettings.
     * findViews reads screenConfig, so screenConfig must be set before findViews runs.
     */
    private RelativeLayout mainLayout;
    private ScreenConfig   screenConfig;
    private GDTextView accessReservation;
    private TextView reservationDetailLabel;
    private TextView loginUsernameView;
    private TextView loginUserNameCode;
    private TextView loginPasswordCode;
    private Button   login;
    private Button   continueButton, signUp, digitalKeyLoadCodeBtn, noReservationLink;
    private GDTextView signUpLogo;
    private View signUpDivider;
    private EditText lastName, confirmNumber;
    private EditText digitalKeyCode;
    private TextView digitalKeyOr;
    private TextView digitalKeyCodeInstructions;
    /**
     * Null when the fragment has no arguments or the argument key is absent; every comparison
     * below checks for null first.
     */
    private String   target;
    private MainActivity mainActivity;
    /**
     * Set in onCreate, which runs once per fragment instance, and cleared on the first
     * onCreateView. A view rebuilt later, for example on return from the back stack, therefore
     * neither refills the form nor auto-continues.
     */
    private boolean                             loadExistingReservation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the target once at creation; a later change to the arguments is not picked up.
        if (getArguments() != null) {
            target = getArguments().getString(RESERVATION_TARGET_PARAMETER);
        }
        loadExistingReservation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be MainActivity, otherwise a ClassCastException
        // is thrown; the reference is kept for findViews and the digital key checks.
        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();

        // Must run before findViews, which reads screenConfig.getHasTransparentTiles to set button
        // opacity.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "ReservationFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "ReservationFragment");

        // Inflated without a parent; the view is attached to the container by the fragment manager
        // when it is returned.
        View v = inflater.inflate(R.layout.f_reservation, null);
        findViews(v);
        // Runs after findViews because getExistingLookup writes into lastName and confirmNumber
        // and may call performClick on continueButton.
        if (loadExistingReservation) {
            loadExistingReservation = false;
            getExistingLookup();
        }

        // hide keyboard
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the background that no child consumes closes the soft keyboard.
                Utils.hideSoftInput(getActivity());
            }
        });

        //update for SignUp or Login for members
        if (SingleAppConfig.getInstance().getUseMemberFeatures()) {
            // The member links section is shown only when member features are on; otherwise it
            // keeps the layout's own visibility.
            v.findViewById(R.id.reservation_member_links_section).setVisibility(View.VISIBLE);
            // When the stored registration flag is false, the sign-up button, its logo and its
            // divider are all hidden, while the login link stays.
            Boolean displayRegistrationSignupLogin = Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION");
            if (!displayRegistrationSignupLogin) {
                signUp.setVisibility(View.GONE);
                signUpLogo.setVisibility(View.GONE);
                signUpDivider.setVisibility(View.GONE);
            }
        }

        // if user is already logged in they dont have links to sign up, log in
        if (Utils.isLogin(mainActivity)) {
            // A logged-in user still sees the links, but they are disabled and cannot be tapped.
            signUp.setEnabled(false);
            login.setEnabled(false);
        }
        // The no-reservation link is hidden first and shown only for the concierge target when the
        // stored link is not empty.
        String link = Utils.getSharePersistent(getActivity(), "CONCIERGE_NO_RESERVATION_LINK");
        noReservationLink.setVisibility(View.GONE);
        //only display for concierge at this time
        if (target != null && target.equals(TARGET_CONCIERGE) && !link.isEmpty()) {
            noReservationLink.setVisibility(View.VISIBLE);

            String str = getString(R.string.access_reservation_tap_here);
            Spannable sb = new SpannableString(str);
            // The start index and length of the colored range come from string resources and must
            // parse as integers that fit inside str. Otherwise parseInt or setSpan throws. For
            // example, start 10 and length 8 color characters 10 through 17, because the end index
            // 18 is exclusive.
            int start = Integer.parseInt(getString(R.string.access_reservation_tap_here_start));
            int len = Integer.parseInt(getString(R.string.access_reservation_tap_here_length));
            sb.setSpan(new ForegroundColorSpan(SingleAppConfig.getInstance().colorForKey("body_links")), start, start+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color

            noReservationLink.setText(sb, TextView.BufferType.SPANNABLE);
        }

        //digital key section only for digital key target
        LinearLayout digitalKey = v.findViewById(R.id.digitalKeyHolder);
        // The digital key code entry is hidden unless the target is digital key and the digital
        // key config enables key sharing.
        digitalKey.setVisibility(View.GONE);

        if (target != null && target.equals(TARGET_DIGITAL_KEY) && SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing()) {
            digitalKey.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Only defers to the base class; the keyboard is hidden in onPause instead.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Left empty because this screen loads nothing on its own; requests start only from the
     * continue and load-code clicks.
     */
    @Override
    protected void getData() {
    }

    /**
     * Left empty because the views are styled once in findViews and changed directly by the
     * callbacks.
     */
    @Override
    protected void updateUi() {
    }

    /**
     * Binds every view the fragment uses, applies colors from the app config and registers this
     * fragment as click listener for five buttons. The three input backgrounds are cast to
     * GradientDrawable, so the layout must give them shape drawables; the stroke is 5 pixels wide.
     */
    private void findViews(View v) {
        lastName = v.findViewById(R.id.last_name);
        ((GradientDrawable)lastName.getBackground()).setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        confirmNumber = v.findViewById(R.id.confirmation_number);
        ((GradientDrawable)confirmNumber.getBackground()).setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        //check for alphanumeric confirmation number and change input type
        if (SingleAppConfig.getInstance().getUseAlphanumericConfirmationNumber()) {
            // With alphanumeric confirmation numbers the field takes plain text; otherwise it
            // keeps the input type set in the layout.
            confirmNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        continueButton = v.findViewById(R.id.continue_button);
        continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(this);

        signUp = v.findViewById(R.id.sign_up);
        signUp.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        signUp.setOnClickListener(this);

        signUpLogo = v.findViewById(R.id.sign_up_logo);
        signUpLogo.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

        signUpDivider = v.findViewById(R.id.sign_up_divider);
        signUpDivider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));

        login = v.findViewById(R.id.login_button);
        login.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        login.setOnClickListener(this);

        noReservationLink = v.findViewById(R.id.no_reservation_link);
        noReservationLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        noReservationLink.setOnClickListener(this);

        accessReservation = v.findViewById(R.id.access_reservation);
        accessReservation.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        reservationDetailLabel = v.findViewById(R.id.reservation_detail_label);
        reservationDetailLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // A configured access text is used only when it is non-null and non-empty; otherwise the
        // string resource is used.
        if (SingleAppConfig.getInstance().getAccessReservationText() != null && SingleAppConfig.getInstance().getAccessReservationText().length() > 0) {
            reservationDetailLabel.setText(SingleAppConfig.getInstance().getAccessReservationText());
        } else {
            reservationDetailLabel.setText(R.string.reservations_content);
        }

        loginUsernameView = v.findViewById(R.id.login_username_view);
        loginUsernameView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

        loginUserNameCode = v.findViewById(R.id.login_user_name_code_view);
        loginUserNameCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        loginUserNameCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

        loginPasswordCode = v.findViewById(R.id.login_password_code_view);
        loginPasswordCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        loginPasswordCode.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));

        digitalKeyOr = v.findViewById(R.id.digital_key_or_text);
        digitalKeyOr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        digitalKeyCodeInstructions = v.findViewById(R.id.digital_key_code_description_text);
        digitalKeyCodeInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        // The code field gets the same 5-pixel stroke as the reservation fields, and its
        // background must also be a GradientDrawable.
        digitalKeyCode = v.findViewById(R.id.digital_key_code);
        digitalKeyCode.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        ((GradientDrawable)digitalKeyCode.getBackground()).setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        digitalKeyLoadCodeBtn = v.findViewById(R.id.digital_key_load_code);
        digitalKeyLoadCodeBtn.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        digitalKeyLoadCodeBtn.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        digitalKeyLoadCodeBtn.setOnClickListener(this);

        // Only the continue and load-code buttons are made translucent. Drawable.setAlpha takes
        // values from 0 (invisible) to 255 (opaque).
        if (screenConfig.getHasTransparentTiles()) {
            int transparentTilesOpacity = mainActivity.getTransparentTilesOpacity();
            continueButton.getBackground().setAlpha(transparentTilesOpacity);
            digitalKeyLoadCodeBtn.getBackground().setAlpha(transparentTilesOpacity);
        }
    }

    @Override
    public void onClick(View v) {

        // Ids without a case are ignored.
        switch (v.getId()) {
            case R.id.sign_up:
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_REGISTER), "Custom-From Link", null, null, null);
                break;

            case R.id.login_button:
                ((MainActivity) getActivity()).startFragment(new LoginFragment(), "Login", null, null, null);
                break;

            // The link is read from preferences again at click time rather than reusing the value
            // read in onCreateView.
            case R.id.no_reservation_link:
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.NO_RESERVATION_LINK, Utils.getSharePersistent(getActivity(), "CONCIERGE_NO_RESERVATION_LINK")), "Custom-From Link", null, null, null);
                break;

            case R.id.continue_button:
                reservationDetail();
                break;

            case R.id.digital_key_load_code:
                digitalKeySave();
                break;
        }

    }


    /**
     * Stops early when the activity's digital key constraints fail. The code is sent as typed,
     * with no local check for an empty value, together with the stored member reference.
     */
    public void digitalKeySave() {

        if (!mainActivity.checkDigitalKeyConstraints()) {
            return;
        }

        // The text is read before the request starts, so edits made while it runs are not sent.
        String accessCode = digitalKeyCode.getText().toString();

        SharePersistent sharePersistent = SharePersistent.getInstance();

        DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mainActivity);

        // The progress dialog opens before the request, and each callback closes it.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

        DefaultHttpCallback cb = new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult modelResult) {
                // The result is cast to DigitalKeyConfirmAccessCodeResponse, so the API must put
                // that type in the ModelResult for this call.
                final DigitalKeyConfirmAccessCodeResponse response = (DigitalKeyConfirmAccessCodeResponse) modelResult.getObj();

                Progresser.close();

                // A valid code turns the returned reservation into a saved lookup and opens the
                // success screen. An invalid one shows the server's message, rendered as HTML, in
                // an alert.
                if (response.getIsValidCode()) {
                    ReservationDetail reservationDetail = response.getReservation();

                    ReservationLookupData lookupData = new ReservationLookupData();

                    lookupData.setLastName(reservationDetail.getLastName());
                    lookupData.setConfirmationNumber(reservationDetail.getConfirmationNumber());
                    lookupData.setEmail(reservationDetail.getEmail());
                    lookupData.setPhone(reservationDetail.getPhone());
                    lookupData.setRoomId(reservationDetail.getRoomId());
                    // Admin is always false for code-based access, whereas reservationDetail
                    // copies the admin flag from the digital key status.
                    lookupData.setIsDigitalKeyAdmin(false);
                    lookupData.setDigitalKeyLiveCall(reservationDetail.getDigitalKeyLiveCall());
                    saveLookup(lookupData);

                    ((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                } else {

                    // use the material alert theme where available
                    AlertDialog.Builder alertdialogbuilder;
                    // Theme_Material_Dialog_Alert exists only from API 21 (Lollipop), so older
                    // devices use the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        alertdialogbuilder = new AlertDialog.Builder( mainActivity,android.R.style.Theme_Material_Dialog_Alert);
                    }else{
                        alertdialogbuilder = new AlertDialog.Builder( mainActivity);
                    }

                    // The title is a literal and is not taken from string resources.
                    alertdialogbuilder
                            .setTitle("Validation Alert")
                            .setMessage(Html.fromHtml(response.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The listener does nothing; tapping the positive button of an
                                // AlertDialog dismisses it by default.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // The error body is parsed as a UserMessage. The dialog shows only when parsing
                // yields an object, which a body that is not JSON does not.
                UserMessage userMessage = Utils.parseJsonOrNull(content, UserMessage.class);
                if (userMessage != null) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                }
                // Restores the continue label before closing the progress dialog, the same step
                // reservationDetail's callbacks take.
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }
        };

        // The member reference from shared persistence is sent with the code so the service can
        // tie the request to the member.
        String id = sharePersistent.get(mainActivity, "MEMBER_REFERENCE");
        digitalKeysAPI.confirmAccessCode(accessCode, id, cb);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard so it does not stay open over the next screen.
        Utils.hideSoftInput(getActivity());
    }

    /**
     * Validates the two fields, requests the reservation and, on success, routes by target. It
     * runs from the continue button, including the automatic click from getExistingLookup.
     */
    private void reservationDetail() {

        // Only the digital key target is gated by the activity's digital key constraints; other
        // targets skip this check.
        if ( target != null && target.equals(TARGET_DIGITAL_KEY) ) {

            boolean isDigitalKeyAllowed = mainActivity.checkDigitalKeyConstraints();
            if (!isDigitalKeyAllowed) {
                return;
            }
        }

        // The confirmation number is upper-cased in the field itself before validation, so "ab12c"
        // is shown and sent as "AB12C".
        if (confirmNumber.getText() != null && confirmNumber.getText().toString().length() > 0 ) {
            confirmNumber.setText(confirmNumber.getText().toString().toUpperCase());
        }

        // The last name is checked first. Either blank field stops here with an info prompt, and
        // no request is sent.
        if (StringUtils.isBlank(lastName.getText().toString())) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_info), getString(R.string.prompt_require_confirmation_number));
            return;
        } else if (StringUtils.isBlank(confirmNumber.getText().toString())) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_info), getString(R.string.prompt_require_confirmation_number));
            return;
        }

        // The lookup keeps the field text exactly as entered, while the request further down sends
        // trimmed values.
        final ReservationLookupData lookupData = new ReservationLookupData();
        lookupData.setLastName(lastName.getText().toString());
        lookupData.setConfirmationNumber(confirmNumber.getText().toString());

        ReservationsAPI reservationsAPI = new ReservationsAPI(getActivity());
        // Both callbacks close the progress dialog that is opened after the request is issued.
        DefaultHttpCallback cb = new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult modelResult) {
                // The response can arrive after the fragment has left its activity. getString and
                // getActivity would then fail or return null, so the callback returns at once.
                if (!isAdded()) {
                    return;
                }

                final ReservationDetail reservationDetail = (ReservationDetail) modelResult.getObj();
                String packetQueryFormat;
                // A null detail, or one without a last name, counts as not found and goes to the
                // error at the end.
                if (reservationDetail != null && reservationDetail.getLastName() != null) {

                    // A restricted reservation only shows a message; nothing is saved and no
                    // screen is opened.
                    if (reservationDetail.getRestrictLogin()) {

                        String message;

                        // Show the reservation restriction message
                        if (SingleAppConfig.getInstance().getRestrictedReservationMessage() != null && SingleAppConfig.getInstance().getRestrictedReservationMessage().length() > 0) {
                            // A non-empty configured restriction message replaces the default
                            // string resource.
                            message = SingleAppConfig.getInstance().getRestrictedReservationMessage();
                        } else {
                            message = getString(R.string.restricted_reservation_text);
                        }

                        Prompt.showDialog(getActivity(), getString(R.string.prompt_error),message );

                    } else {

                        // Save the lookup and open the screen for the target
                        lookupData.setEmail(reservationDetail.getEmail());
                        // Email, phone, room and live-call flag are copied from the server's
                        // detail onto the lookup, which already holds the typed name and number.
                        lookupData.setPhone(reservationDetail.getPhone());
                        lookupData.setRoomId(reservationDetail.getRoomId());
                        lookupData.setIsDigitalKeyAdmin(false);
                        // The admin flag starts false and becomes true only when a digital key
                        // status exists and says the user is admin.
                        if (reservationDetail.getDigitalKeyStatus() != null) {
                            if ( reservationDetail.getDigitalKeyStatus().getIsDigitalKeyAdmin() ) {
                                lookupData.setIsDigitalKeyAdmin(reservationDetail.getDigitalKeyStatus().getIsDigitalKeyAdmin());
                            }
                        }
                        lookupData.setDigitalKeyLiveCall(reservationDetail.getDigitalKeyLiveCall());

                        saveLookup(lookupData); // Save the preferences for the next time.

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("detail", reservationDetail);
                        // A null target, the detail target and express check-in all open
                        // ReservationDetailFragment, with the detail passed in the bundle under
                        // "detail".
                        if (target == null || target.equals(TARGET_RESERVATION_DETAILS) || target.equals(TARGET_EXPRESS_CHECK_IN)) {
                            ((MainActivity) getActivity()).startFragment(new ReservationDetailFragment(), "Reservation-Detail", null, bundle, null);
                        } else if (target != null && target.equals(TARGET_TRACKNCARE)) {
                            // TrackNCare requires the status InHouse, compared without case. This
                            // branch and the next three call equalsIgnoreCase on the status, so
                            // they expect it to be non-null.
                            if (reservationDetail.getReservationStatus().equalsIgnoreCase("InHouse")) {
                                ((MainActivity) getActivity()).startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, null, null);
                            } else {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target != null && target.equals(TARGET_CONCIERGE)) {
                            // Concierge accepts InHouse or Reservation; any other status shows the
                            // same validity error.
                            if (reservationDetail.getReservationStatus().equalsIgnoreCase("InHouse") || reservationDetail.getReservationStatus().equalsIgnoreCase("Reservation")) {
                                ((MainActivity) getActivity()).startFragment(ConciergeFragment.newInstance(), "Concierge", null, null, null);
                            } else {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target != null && target.equals(TARGET_ITINERARY_CONCIERGE)) {
                            // The itinerary concierge uses the same status rule as the concierge
                            // target and opens under the same "Concierge" tag.
                            if (reservationDetail.getReservationStatus().equalsIgnoreCase("InHouse") || reservationDetail.getReservationStatus().equalsIgnoreCase("Reservation")) {
                                ((MainActivity) getActivity()).startFragment(ItineraryConciergeFragment.newInstance(), "Concierge", null, null, null);
                            } else {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.manage_reservation_concierge_valid));
                            }
                        } else if (target != null && target.equals(TARGET_BOOK_SERVICES)) {
                            // Book services needs a non-empty link from the reservation; the link
                            // opens with page type -1.
                            if (!StringUtils.isEmpty(reservationDetail.getBookServicesLink())) {
                                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, reservationDetail.getBookServicesLink()), "Custom-From Link", null, null, null);
                            } else {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.manage_reservation_services_added));
                            }
                        } else if (target != null && target.equals(TARGET_WELCOME_PACKET)) {
                            if (reservationDetail.getReservationStatus().equalsIgnoreCase("InHouse") || reservationDetail.getReservationStatus().equalsIgnoreCase("Reservation")) {
                                // Query parameters, each URL-encoded, are appended to the stored
                                // welcome packet base URL in this order: confirmation number, last
                                // name, then device id from "registration_id".
                                packetQueryFormat =  "&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s";
                                String deviceId = Utils.getSharePersistent(getActivity(), "registration_id");
                                // For example, confirmation "AB 12", last name "Lee" and device id
                                // "d1" append
                                // "&confirmationnumber=AB%2012&lastname=Lee&deviceType=android&deviceId=d1".
                                // Uri.encode turns the space into %20, and the part starting with
                                // '&' extends the query the stored base URL carries.
                                String packetUrl = Utils.getSharePersistent(getActivity(), "WELCOME_PACKET") + String.format(packetQueryFormat, Uri.encode(reservationDetail.getConfirmationNumber()), Uri.encode(reservationDetail.getLastName()), Uri.encode(deviceId));
                                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(-1, packetUrl), "Custom-From Link", null, null, null);
                            } else {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.manage_reservation_concierge_valid));
                            }
                        }else if (target != null && target.equals(TARGET_DIGITAL_KEY)) {

                            // Check the status of the reservation, it dictates what message is displayed next
                            boolean isValidReservation = true;

                            // if the list of reservation status is set to null or not available then show all
                            if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList().length() > 0) {

                                // Check if the valid reservation list keys data has status type then do check otherwise show all
                                if (reservationDetail.getReservationStatus() != null && reservationDetail.getReservationStatus().length() > 0) {

                                    // Validity is narrowed only when both the configured status
                                    // list and the reservation's status are non-empty; in every
                                    // other case the reservation counts as valid.
                                    isValidReservation = false;

                                    String reservationStatuses = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusList();

                                    // The comma split drops spaces around commas, so "InHouse ,
                                    // Reservation" gives ["InHouse", "Reservation"], and a status
                                    // of "inhouse" then matches case-insensitively. Spaces at the
                                    // very start or end of the whole list are kept.
                                    String[] validReservationStatuses = reservationStatuses.split("\\s*,\\s*");

                                    // Check all the keys in the valid reservation status array to see if this reservation status is a valid choice
                                    for (String key : validReservationStatuses) {

                                        // The loop stops at the first match; with no match the
                                        // reservation stays invalid.
                                        if (key.equalsIgnoreCase(reservationDetail.getReservationStatus())) {

                                            isValidReservation = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The branches are tried in order: request access from an admin, then
                            // a device that is already validated, then the disclaimer for
                            // everything else.
                            if ( isValidReservation ) {

                                // device not validated but the key has an admin: request access from the admin
                                if( reservationDetail.getDigitalKeyStatus() != null && !reservationDetail.getDigitalKeyStatus().getIsDigitalKeyAdmin() &&
                                        !reservationDetail.getDigitalKeyStatus().getDeviceHasValidated() &&
                                        reservationDetail.getDigitalKeyStatus().getDeviceHasDigitalKey() && reservationDetail.getDigitalKeyStatus().getHasDigitalKeyAdmin() && SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing() ) {

                                    // Access is requested only when the user is not admin, the
                                    // device is not validated yet, a key exists, an admin exists
                                    // and key sharing is enabled.
                                    final MenuItem navigateObj = new MenuItem();
                                    navigateObj.setLinkTarget("/digitalKeyRequestAccess");

                                    // Navigation goes through the static activity instance and the
                                    // "/digitalKeyRequestAccess" link target instead of
                                    // startFragment.
                                    MainActivity parent = MainActivity.mainActivityInstance;
                                    parent.navigate(navigateObj);
                                }
                                else if (reservationDetail.getDigitalKeyStatus() != null && reservationDetail.getDigitalKeyStatus().getDeviceHasValidated()) {

                                    // Check for digital key skip instructions
                                    boolean digitalKeySkipInstructions = Utils.getSharePersistentBoolean((MainActivity) getActivity(), "DIGITAL_KEY_SKIP_INSTRUCTIONS");
                                    // The skip-instructions preference decides between going
                                    // straight to the success screen and showing the unlock help
                                    // first.
                                    if (digitalKeySkipInstructions) {

                                        ((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                                    } else {

                                        ((MainActivity) getActivity()).startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, null, null);
                                    }

                                } else {

                                    // Check for reissue any message and push it first
                                    if (reservationDetail.getDigitalKeyStatus() != null  && reservationDetail.getDigitalKeyStatus().getDigitalKeyReissueMessage() != null && reservationDetail.getDigitalKeyStatus().getDigitalKeyReissueMessage().length() > 0 ) {

                                        // The reissue message, when present, is shown as a dialog,
                                        // and the disclaimer screen is started right after it
                                        // without waiting for the dialog to close.
                                        Prompt.showDialog(getActivity(), "Digital Key Alert", reservationDetail.getDigitalKeyStatus().getDigitalKeyReissueMessage());
                                    }

                                    // Device not validated yet: show the disclaimer
                                    ((MainActivity) getActivity()).startFragment(DigitalKeyDisclaimerFragment.newInstance(), "Disclaimer", null, null, null);
                                }
                            } else {

                                // The default message is shown under the error title.
                                String title = getString(R.string.prompt_error);

                                // show the configured failure message, otherwise the default one
                                String message = getString(R.string.digital_key_invalid_reservation);

                                if (SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage().length() > 0) {

                                    message = SingleAppConfig.getInstance().getDigitalKeyConfig().getReservationStatusFailureMessage();

                                    // A configured failure message is shown with an empty title
                                    // instead of the error title.
                                    title = "";
                                }

                                Prompt.showDialog(getActivity(), title, message);
                            }
                        }
                    }
                } else {
                    // Shown when no reservation matched; a non-empty configured error text
                    // replaces the default string.
                    String message = getString(R.string.prompt_reservation_detail_failed);

                    if (SingleAppConfig.getInstance().getAccessReservationErrorText() != null && SingleAppConfig.getInstance().getAccessReservationErrorText().length() > 0) {
                        message = SingleAppConfig.getInstance().getAccessReservationErrorText();
                    }

                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), message);
                }
                // Every onSuccess path that passes the isAdded check ends here, so the label is
                // restored and the progress dialog closed whatever was shown or opened.
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }

            @Override
            public void onFailure(int statusCode, String content) {
                // As in onSuccess, nothing is shown once the fragment has been detached.
                if (!isAdded()) {
                    return;
                }
                // The error body is parsed as a UserMessage, and the dialog is shown only when
                // parsing yields an object; the label and progress dialog are reset in either
                // case.
                UserMessage userMessage = Utils.parseJsonOrNull(content, UserMessage.class);
                if (userMessage != null) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                }
                continueButton.setText(getString(R.string.continue_button));
                Progresser.close();
            }
        };

        Utils.getSharePersistent(getActivity(), "registration_id");
        String memberId = Utils.getSharePersistent(getActivity(), "MEMBER_REFERENCE");
        // The name and confirmation number are trimmed for the request. The label change and the
        // progress dialog follow the call in this method, and both callbacks undo them.
        reservationsAPI.reservationRetrieval(lastName.getText().toString().trim(), confirmNumber.getText().toString().trim(), memberId, cb);
        continueButton.setText(getString(R.string.continuing_button));
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
    }

    /**
     * Fills the form from the last name and confirmation number stored in the activity's private
     * preferences, with an empty string as the default for each. A missing last name ends it with
     * the form left empty; the confirmation number is not checked.
     */
    private void getExistingLookup() {
        final ReservationLookupData lookupData = new ReservationLookupData();

        // getPreferences returns the activity's own preference file, so the saved values are
        // shared by every fragment hosted in that activity.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        lookupData.setLastName(prefs.getString(RESERVATION_LAST_NAME, ""));
        lookupData.setConfirmationNumber(prefs.getString(RESERVATION_CONFIRMATION_NUMBER, ""));

        if (lookupData.getLastName().length() == 0) {
            return;
        }

        lastName.setText(lookupData.getLastName());
        confirmNumber.setText(lookupData.getConfirmationNumber());

        // Unless auto-proceed is turned off in config, performClick sends the click through
        // onClick to reservationDetail, so the request can start while the view is still being
        // created.
        if (!SingleAppConfig.getInstance().getDontAutoProceed()) {
            continueButton.performClick();
        }
    }

    /**
     * Both the code flow and the lookup flow save through this method before they open the next
     * screen.
     */
    private void saveLookup(ReservationLookupData lookupData) {
        Utils.saveReservationLookup((MainActivity) getActivity(), lookupData);
    }

    /**
     * Reports Tag, "Reservations", as the screen name.
     */
    @Override
    public String getScreenName() {
        return Tag;
    }
}
