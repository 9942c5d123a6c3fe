/*
 * Presents two ways to get a digital key: requesting access by name for the saved reservation, or
 * loading a key by entering an access code. onAttach stores the hosting MainActivity. onCreateView
 * reads the saved reservation lookup and calls findViews, which colors the widgets from
 * SingleAppConfig, sets their texts and wires the two buttons to requestKey and loadKey. Each
 * action checks its own field, shows a progress dialog and calls a DigitalKeysAPI method whose
 * DefaultHttpCallback closes the dialog and reports the outcome. A valid access code replaces the
 * saved reservation lookup with one built from the returned reservation and opens the success
 * screen.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * mActivity must be set by onAttach before onCreateView runs, because view setup reads the main
 * layout and the saved reservation through it.
 */
public class DigitalKeyRequestAccessFragment extends BaseFragment {
    private LinearLayout enterCodeFieldHolder;
    private LinearLayout enterNameFieldHolder;
    private LinearLayout loadKeyButton;
    private LinearLayout requestKeyButton;
    protected MainActivity mActivity;
    private TextView digitalKeyOr;
    private EditText enterCodeField;
    private TextView enterCodeFieldIcon;
    private TextView enterCodeLabel;
    private EditText enterNameField;
    private TextView enterNameFieldIcon;
    private TextView loadKeyButtonLabel;
    private TextView requestHeading;
    private TextView requestInstructions;
    private TextView requestKeyButtonLabel;
    /**
     * Package-private. It is assigned only in onCreateView and read only by requestKey, so a
     * lookup saved by loadKey is not seen here until the view is created again.
     */
    ReservationLookupData reservationLookup;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;

    public static final String Tag = "Digital Key Request Access";

    /**
     * Attaches an empty arguments Bundle; nothing in this class reads from it.
     */
    public static DigitalKeyRequestAccessFragment newInstance() {
        DigitalKeyRequestAccessFragment f = new DigitalKeyRequestAccessFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    /*
     * Deal with the deprecated #onAttach(Activity activity) and new
     * (API level 23) #onAttach(Context context) both calling this.
     */
    private void _onAttach(Context context) {
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's XML layout params are not resolved
        // against the container.
        final View view = inflater.inflate(R.layout.digital_key_request_access, null);
        // Read once at view creation; with none, requestKey asks the user to look one up first.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);
        findViews(view);
        // mainLayout was set by findViews from the activity, so findViews must run before this
        // call.
        this.screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeyRequestAccessFragment");
        return view;
    }

    private void findViews(View view) {
        // This layout comes from the activity, not from the inflated view, and depends on
        // mActivity already being set.
        mainLayout = mActivity.getMainLayout();

        requestHeading = view.findViewById(R.id.digital_key_request_heading);
        // colorForKey returns an int color that is applied directly; colorHex is reused for every
        // widget below.
        int colorHex = SingleAppConfig.getInstance().colorForKey("body_heading");
        requestHeading.setTextColor(colorHex);

        requestInstructions = view.findViewById(R.id.digital_key_request_instructions);
        String instructions = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyRequestInstructions();
        // The configured instructions are formatted with an empty string as the only argument, so
        // a single %s placeholder in them is replaced by nothing.
        String formattedInstructions = String.format(instructions, "");
        requestInstructions.setText(formattedInstructions);
        colorHex = SingleAppConfig.getInstance().colorForKey("body_content");
        requestInstructions.setTextColor(colorHex);

        enterNameFieldHolder = view.findViewById(R.id.enter_name_holder);
        enterNameFieldIcon = enterNameFieldHolder.findViewById(R.id.enter_name_icon);
        colorHex = SingleAppConfig.getInstance().colorForKey("secondary_button_background");
        enterNameFieldIcon.setBackgroundColor(colorHex);
        colorHex = SingleAppConfig.getInstance().colorForKey("secondary_button_text");
        enterNameFieldIcon.setTextColor(colorHex);
        // Html.fromHtml decodes the character entity into the icon's text; the code field icon
        // below uses the same entity.
        enterNameFieldIcon.setText(Html.fromHtml("&#xe026;"));
        enterNameField = enterNameFieldHolder.findViewById(R.id.enter_name_text);

        requestKeyButton = view.findViewById(R.id.key_request_button);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_background");
        requestKeyButton.setBackgroundColor(colorHex);
        // Tapping the button runs requestKey, which validates its inputs before any network call
        // is made.
        requestKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestKey();
            }
        });

        requestKeyButtonLabel = view.findViewById(R.id.key_request_button_label);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");
        requestKeyButtonLabel.setTextColor(colorHex);
        //Right now this string is hard-coded.
        requestKeyButtonLabel.setText("KEY REQUEST");

        digitalKeyOr = view.findViewById(R.id.request_key_or_text);
        colorHex = SingleAppConfig.getInstance().colorForKey("body_content");
        digitalKeyOr.setTextColor(colorHex);

        enterCodeLabel = view.findViewById(R.id.enter_code_label);
        colorHex = SingleAppConfig.getInstance().colorForKey("body_heading");
        enterCodeLabel.setTextColor(colorHex);

        enterCodeFieldHolder = view.findViewById(R.id.enter_code_holder);
        enterCodeFieldIcon = enterCodeFieldHolder.findViewById(R.id.enter_code_icon);
        colorHex = SingleAppConfig.getInstance().colorForKey("secondary_button_background");
        enterCodeFieldIcon.setBackgroundColor(colorHex);
        colorHex = SingleAppConfig.getInstance().colorForKey("secondary_button_text");
        enterCodeFieldIcon.setTextColor(colorHex);
        enterCodeFieldIcon.setText(Html.fromHtml("&#xe026;"));
        enterCodeField = enterCodeFieldHolder.findViewById(R.id.enter_code_text);

        loadKeyButton = view.findViewById(R.id.key_load_button);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_background");
        loadKeyButton.setBackgroundColor(colorHex);
        // Tapping the button runs loadKey, which needs only the code field to be filled.
        loadKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadKey();
            }
        });

        loadKeyButtonLabel = view.findViewById(R.id.key_load_button_label);
        colorHex = SingleAppConfig.getInstance().colorForKey("common_button_text");
        loadKeyButtonLabel.setTextColor(colorHex);
        //Right now this string is hard-coded.
        loadKeyButtonLabel.setText("LOAD KEY");
    }

    /**
     * Checks the name field first and then the lookup read at view creation; only when both pass
     * does it send the typed name with the lookup's confirmation number. Example: name "Smith"
     * with no saved lookup shows the look-up prompt and sends nothing.
     */
    public void requestKey(){
        // Empty text counts as missing, but text of only spaces has a nonzero length and passes.
        if ((enterNameField.getText() == null) || (enterNameField.getText().length() == 0))
        {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), "Please enter a value in the name field");

        } else if (reservationLookup == null) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), "Please look up your reservation first");
        } else {

            DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(getActivity());
            // The progress dialog is shown before the request, and both callback paths close it.
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    Progresser.close();
                    // The result object is cast to the response type for this call, and the
                    // server's message is shown as the success text.
                    DigitalKeyRequestAccessResponse  response = (DigitalKeyRequestAccessResponse) result.getObj();
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_success), response.getMessage());

                }
                @Override
                public void onFailure(int resultCode, String clientMessage) {
                    // The default failure handling runs first; then the progress dialog is closed
                    // and clientMessage is shown as the error.
                    super.onFailure(resultCode, clientMessage);
                    Progresser.close();
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), clientMessage);
                }
            };
            digitalKeysAPI.requestDigitalKeyAccess(enterNameField.getText().toString(), reservationLookup.getConfirmationNumber(), callback);
        }
    }

    /**
     * Sends the typed code together with the member reference stored under "MEMBER_REFERENCE", so
     * it does not need a reservation lookup.
     */
    public void loadKey(){
        if ((enterCodeField.getText() == null) || (enterCodeField.getText().length() == 0))
        {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), "Please enter a value in the code field");

        } else {

            DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(getActivity());
            SharePersistent sharePersistent = SharePersistent.getInstance();
            // Read when the button is tapped, so a member reference stored after the view was
            // built is still used.
            String memberID  = sharePersistent.get(getActivity(), "MEMBER_REFERENCE");

            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    // Here the progress dialog is closed after the cast. A valid code leads to
                    // saving and navigation; an invalid one leads to an alert.
                    DigitalKeyConfirmAccessCodeResponse response = (DigitalKeyConfirmAccessCodeResponse) result.getObj();
                    Progresser.close();

                    // getIsValidCode decides between storing the returned reservation and showing
                    // the server's message.
                    if (response.getIsValidCode()) {
                        ReservationDetail reservationDetail  = response.getReservation();

                        // A new lookup copies the name, confirmation number, contact details, room
                        // and live-call setting from the returned reservation; the admin flag is
                        // always false for keys loaded by code.
                        ReservationLookupData newReservationLookup = new ReservationLookupData();
                        newReservationLookup.setLastName(reservationDetail.getLastName());
                        newReservationLookup.setConfirmationNumber(reservationDetail.getConfirmationNumber());
                        newReservationLookup.setEmail(reservationDetail.getEmail());
                        newReservationLookup.setPhone(reservationDetail.getPhone());
                        newReservationLookup.setRoomId(reservationDetail.getRoomId());
                        newReservationLookup.setIsDigitalKeyAdmin(false);
                        newReservationLookup.setDigitalKeyLiveCall(reservationDetail.getDigitalKeyLiveCall());
                        // Saved before navigating, so a later onCreateView here, which reads
                        // through GetExistingReservationLookup, picks up this reservation; the
                        // success fragment is then started with true.
                        Utils.saveReservationLookup( (MainActivity) getActivity(), newReservationLookup);
                        ((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);

                    } else {

                        AlertDialog.Builder builder;
                        // Lollipop and later use the Material alert theme; older versions use the
                        // default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(getActivity());
                        }
                        // The server's message is rendered as HTML in an alert titled "Validation
                        // Alert".
                        builder.setTitle("Validation Alert")
                                .setMessage(Html.fromHtml(response.getMessage()))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // Left empty because alert dialog buttons dismiss the dialog
                                    // on their own.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }

                }
                @Override
                public void onFailure(int resultCode, String clientMessage) {

                    // The failure text is parsed as JSON into a UserMessage.
                    UserMessage userMessage = Utils.parseJsonOrNull(clientMessage, UserMessage.class);
                    // An empty failure text or one that is not JSON gives null here, so no error
                    // is shown, but the progress dialog is still closed below.
                    if(userMessage != null){
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                    }
                    Progresser.close();
                }
            };
            // The code is read from the field at tap time; the callback above handles the reply.
            digitalKeysAPI.confirmAccessCode(enterCodeField.getText().toString(), memberID, callback);
        }
    }

    /**
     * Returns the Tag constant as this screen's name.
     */
    @Override
    public String getScreenName() {
        return Tag;
    }
}
