/*
 * Drives the screen shown once a digital key is requested. It creates the key through
 * DigitalKeysAPI, or runs a demo path when the stored reservation lookup is not a live call. It
 * then registers the device endpoint, lists the mobile keys and runs a timed scan through
 * DigitalKeysService. Control flows from onCreateView into createDigitalKey or
 * createDigitalKeyDemo, then startScanTimer, then scanUpdateEndpoint or updateEndpointDemo, and
 * finally into showScanContent, setScanLabel, setScanButton and setScanHandler. The scanSeconds
 * counter is shared state: zero means idle, attemptScan reads it to toggle between starting and
 * stopping, and stopScanTimer resets it. Every failure ends in showAlert, whose only action
 * navigates home.
 */
package com.seltetor.fragments.digitalKey;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.managers.DigitalKeys.UpdateEndpointCallback;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.KeyRevokeStatus;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DigitalKeySuccessFragment extends BaseFragment {
    private LinearLayout changeKeyButton;
    private TextView changeKeyButtonIcon, changeKeyButtonLabel;
    private LinearLayout addNewKeyButton;
    private TextView addNewKeyButtonIcon, addNewKeyButtonLabel;
    private Spinner selectedDoorSpinner;
    private TextView selectedDoorButtonLabel;
    private TextView selectedDoorButtonIcon;
    private LinearLayout selectedDoorButton;
    private TextView selectedDoorHeading;
    private LinearLayout selectedDoorContainer;
    private ImageView lockProviderLogo;
    private LinearLayout helpButton;
    private TextView helpButtonIcon;
    private TextView helpButtonLabel;
    private RelativeLayout mainLayout;
    private TextView successText;
    private TextView successInstructionsText;
    private LinearLayout goHomeButton;
    private TextView goHomeButtonIcon;
    private TextView goHomeButtonLabel;
    private LinearLayout digitalKeyScanButton;
    private TextView digitalKeyScanIcon;
    private TextView digitalKeyScanLabel;
    private ScreenConfig screenConfig;
    /**
     * Number of one-second ticks a scan runs before setScanHandler stops it. createDigitalKeyDemo
     * lowers it to 20.
     */
    private int scanSecondsLimit = 60;
    ReservationLookupData reservationLookup;
    /**
     * Room numbers named in the success heading when door selection is off. They come from the
     * comma-separated string in the create response, or from the single reservation room id on the
     * demo path.
     */
    ArrayList<String> roomNumbersForDevice = new ArrayList<>();
    /**
     * Ticks elapsed in the current scan. Zero doubles as "not scanning", which attemptScan reads
     * to choose between start and stop.
     */
    int scanSeconds = 0;
    boolean showHelpTimer = true;
    /**
     * scanHandler posts the once-per-second scan tick, and visibilityCheckHandler posts one check
     * 300 ms after a scan starts. Both are bound to the looper of the thread that constructs the
     * fragment, and stopScanTimer clears both.
     */
    final Handler scanHandler = new Handler();
    final Handler visibilityCheckHandler = new Handler();
    public static final String Tag = "Success";
    /**
     * Pulsing scale animation of the scan button, started by setScanButton and canceled by
     * stopScanTimer.
     */
    ObjectAnimator objAnim;
    /**
     * While door selection is enabled, the first completed endpoint pass only reveals the content
     * and returns to idle, so the user can pick a door before any scan. The flag is cleared on
     * that pass and set again in onCreateView.
     */
    private boolean _initialLoad = true;
    /**
     * Set only by createDigitalKeyDemo, and routes startScanTimer to updateEndpointDemo instead of
     * the key service.
     */
    private boolean _isDemo = false;

    /**
     * Mobile keys kept in the same order as the spinner labels, so spinner position i maps to
     * _searchOptions.get(i).
     */
    private ArrayList<DigitalKeysMobileKey> _searchOptions;
    /**
     * Key passed to DigitalKeysService.startScanning. It stays null until setUpSpinnerData or the
     * spinner listener assigns it.
     */
    private DigitalKeysMobileKey _selectedDoor;
    /**
     * Set by the success callback of createDigitalKey and handed to updateEndpoint. It stays null
     * on the demo path.
     */
    private DigitalKeyCreateResponse _digitalKeyCreateResponse;
    public DigitalKeySuccessFragment successFragment;

    /**
     * Creates the fragment with an empty argument bundle. showTimer is stored only in the field,
     * not in the bundle, so a fragment the system recreates from its arguments starts with the
     * field's default of true.
     */
    public static DigitalKeySuccessFragment newInstance(boolean showTimer) {
        DigitalKeySuccessFragment fragment = new DigitalKeySuccessFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.showHelpTimer = showTimer;
        return fragment;
    }

    protected MainActivity mActivity;

    /**
     * Both onAttach overloads feed _onAttach; if the platform calls both, the same assignment
     * simply repeats.
     */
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

    /**
     * Throws ClassCastException unless the host is a MainActivity. Nearly every method below
     * relies on mActivity being set here.
     */
    private void _onAttach(Context context) {
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // _initialLoad is reset so that each newly created view goes through the pick-a-door-first
        // pass again.
        successFragment = this;
        _initialLoad = true;
        View view = inflater.inflate(R.layout.digital_key_success, null);
        // Read before the branch below, which uses its live-call flag, and before any key or scan
        // call that needs the confirmation number, email and room id.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(view);

        // Must run after findViews, because mainLayout is taken from the activity inside
        // findViews.
        screenConfig = Utils.applyScreenSettings(
                (MainActivity) getActivity(), mainLayout, "DigitalKeySuccessFragment");

        // A live call creates a real key through the API; otherwise the demo path fakes one with
        // the reservation's room id.
        if (reservationLookup.getDigitalKeyLiveCall()) {
            createDigitalKey();
        } else {
            createDigitalKeyDemo();
        }

        return view;
    }

    /**
     * Looks up and colors each view from SingleAppConfig, wires the click handlers and builds the
     * scan animation. mainLayout comes from the activity, not from the inflated view.
     */
    private void findViews(View view) {
        mainLayout = mActivity.getMainLayout();

        successText = view.findViewById(R.id.digital_key_success_text);
        successText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        successInstructionsText = view.findViewById(R.id.digital_key_success_instructions);
        successInstructionsText.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyOpeningInstructionsText());
        successInstructionsText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        helpButton = view.findViewById(R.id.digital_key_success_help_button);
        helpButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops scanning and clears both handlers before the help fragment replaces this
                // screen, so neither the service scan nor the timers keep running unseen.
                stopScanTimer();
                Bundle b = new Bundle();
                b.putBoolean("HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS", true);
                mActivity.startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, b, null);
            }
        });

        helpButtonIcon = helpButton.findViewById(R.id.digital_key_success_help_button_icon);
        helpButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        helpButtonIcon.setText(Html.fromHtml("&#xe335;"));
        helpButtonLabel = helpButton.findViewById(R.id.digital_key_success_help_button_label);
        helpButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        helpButtonLabel.setText("Help");

        selectedDoorContainer = view.findViewById(R.id.digital_key_selected_door_container);
        selectedDoorHeading = view.findViewById(R.id.digital_key_selected_door_heading);
        selectedDoorHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        selectedDoorButton = view.findViewById(R.id.digital_key_selected_door_button);
        // White fill with a 1-pixel stroke in the secondary button color. setBackgroundDrawable is
        // used below Jelly Bean because setBackground only exists from API 16.
        GradientDrawable backgroundGradient = new GradientDrawable();
        backgroundGradient.setColor(Color.WHITE);
        backgroundGradient.setStroke(1, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            selectedDoorButton.setBackgroundDrawable(backgroundGradient);
        } else {
            selectedDoorButton.setBackground(backgroundGradient);
        }

        selectedDoorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap so the styled button opens the spinner's dropdown.
                selectedDoorSpinner.performClick();
            }
        });

        selectedDoorButtonIcon = view.findViewById(R.id.digital_key_selected_door_button_icon);
        selectedDoorButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        selectedDoorButtonIcon.setText(Html.fromHtml("&#xe623;"));

        selectedDoorButtonLabel = view.findViewById(R.id.digital_key_selected_door_button_label);
        selectedDoorButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        selectedDoorSpinner = view.findViewById(R.id.digital_key_selected_door_spinner);
        // The listener fires both for user choices and when the spinner reports a selection after
        // setSelection in setUpSpinnerData.
        selectedDoorSpinner.setOnItemSelectedListener(selectedDoorSpinnerListener);

        changeKeyButton = view.findViewById(R.id.digital_key_changeKey_button);
        changeKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        changeKeyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeKey();
            }
        });

        changeKeyButtonIcon = changeKeyButton.findViewById(R.id.digital_key_changeKey_icon);
        changeKeyButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        changeKeyButtonIcon.setText(Html.fromHtml("&#xe234;"));
        changeKeyButtonLabel = changeKeyButton.findViewById(R.id.digital_key_changeKey_label);
        changeKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        changeKeyButtonLabel.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeySuccessOpenDifferentDoor());

        addNewKeyButton = view.findViewById(R.id.digital_key_addNewKey_button);
        addNewKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        addNewKeyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewKey();
            }
        });

        addNewKeyButtonIcon = addNewKeyButton.findViewById(R.id.digital_key_addNewKey_icon);
        addNewKeyButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        addNewKeyButtonIcon.setText(Html.fromHtml("&#xe2ab;"));
        addNewKeyButtonLabel = addNewKeyButton.findViewById(R.id.digital_key_addNewKey_label);
        addNewKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        addNewKeyButtonLabel.setText(R.string.digital_key_add_new);

        goHomeButton = view.findViewById(R.id.digital_key_gohome_button);
        goHomeButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        goHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuItem menuItem = new MenuItem();
                menuItem.setLinkTarget("/home-single");
                mActivity.navigate(menuItem);
            }
        });

        goHomeButtonIcon = goHomeButton.findViewById(R.id.digital_key_gohome_icon);
        goHomeButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        goHomeButtonIcon.setText(Html.fromHtml("&#xe3be;"));
        goHomeButtonLabel = goHomeButton.findViewById(R.id.digital_key_gohome_label);
        goHomeButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        goHomeButtonLabel.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeysSuccessGoHome());

        digitalKeyScanButton = view.findViewById(R.id.digital_key_scan_button);
        digitalKeyScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single button both starts and stops a scan, through attemptScan.
                attemptScan();
            }
        });

        // With one value per property, each cycle animates from the current scale to 1.5 over 2000
        // ms. RESTART makes it jump back to the start value and repeat until canceled.
        objAnim = ObjectAnimator.ofPropertyValuesHolder(
                digitalKeyScanButton,
                PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f));

        objAnim.setDuration(2000);
        objAnim.setRepeatCount(ObjectAnimator.INFINITE);
        objAnim.setRepeatMode(ObjectAnimator.RESTART);

        digitalKeyScanIcon = view.findViewById(R.id.digital_key_scan_icon);
        digitalKeyScanLabel = view.findViewById(R.id.digital_key_scan_label);

        lockProviderLogo = view.findViewById(R.id.digital_key_success_provider_logo);
        // Any exception while loading the provider logo is swallowed, which leaves the logo view
        // untouched.
        try {
            ImageUtils.LoadImageFromUrl(this.mActivity, lockProviderLogo, SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyBrandingUrl());
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the door list from listMobileKeys. The first loop restores the saved door by
     * external id. The second fills options and labels, defaults a missing choice to the first
     * key, and finds the saved door's position. Example: with keys A, B, C and saved id B,
     * _selectedDoor becomes B and the spinner selects 1. With a saved id Z that matches no key,
     * _selectedDoor becomes A and position 0 is selected.
     */
    private void setUpSpinnerData() {
        _searchOptions = new ArrayList<>();
        List<DigitalKeysMobileKey> mobileKeys = DigitalKeysService.getInstance().listMobileKeys(reservationLookup);

        List<String> spinnerDoorLabels = new ArrayList<>();

        if (!StringUtils.isEmpty(Utils.getDigitalKeySelectedDoor(mActivity))) {
            for (DigitalKeysMobileKey dkKey : mobileKeys) {
                if (Utils.getDigitalKeySelectedDoor(mActivity).equals(dkKey.getExternalId())) {
                    _selectedDoor = dkKey;
                    break;
                }
            }
        }

        int searchYDefault = 0;

        for (DigitalKeysMobileKey dkKey : mobileKeys) {
            // When no door is stored yet, the key's id is stored, so the first key becomes the
            // persisted default.
            if (StringUtils.isEmpty(Utils.getDigitalKeySelectedDoor(mActivity))) {
                Utils.saveDigitalKeySelectedDoor(mActivity, dkKey.getExternalId());
            }
            if (_selectedDoor == null) {
                _selectedDoor = dkKey;
            }
            _searchOptions.add(dkKey);
            spinnerDoorLabels.add(dkKey.getLabel());

            if (Utils.getDigitalKeySelectedDoor(mActivity).equals(dkKey.getExternalId())) {
                // Index of the label just added, which matches the key's index in _searchOptions.
                searchYDefault = spinnerDoorLabels.size() - 1;
                setSelectedDoorText(dkKey.getLabel());
            }
        }

        ArrayAdapter<String> roomGuestArrayAdapter = new ArrayAdapter<String>(MainActivity.mainActivityInstance,
                android.R.layout.simple_spinner_dropdown_item, spinnerDoorLabels);

        selectedDoorSpinner.setAdapter(roomGuestArrayAdapter);
        selectedDoorSpinner.setSelection(searchYDefault);
    }

    AdapterView.OnItemSelectedListener selectedDoorSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int i, long id) {
            // i is the adapter position, which indexes _searchOptions because both lists were
            // filled in the same loop.
            handleDoorSelectedFromList(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    private void handleDoorSelectedFromList(int i) {
        _selectedDoor = _searchOptions.get(i);
        // Guards a null element in the list. The chosen id is persisted so setUpSpinnerData
        // restores this door on the next pass.
        if (_selectedDoor != null) {
            setSelectedDoorText(_selectedDoor.getLabel());
            Utils.saveDigitalKeySelectedDoor(mActivity, _selectedDoor.getExternalId());
        }
    }

    /**
     * The dropdown label is read from _selectedDoor, so it must be set before this call; only the
     * heading uses the passed text.
     */
    private void setSelectedDoorText(String text) {
        selectedDoorButtonLabel.setText(_selectedDoor.getLabel());
        successText.setText("Opening door " + text);
    }

    /**
     * Shows a progress dialog that stays open on success, because startScanTimer leads to the
     * endpoint update, which closes it. Every failure path closes it itself before alerting.
     */
    private void createDigitalKey() {
        DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mActivity);
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        DefaultHttpCallback hcb = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult mr) {
                _digitalKeyCreateResponse = (DigitalKeyCreateResponse) mr.getObj();
                if (_digitalKeyCreateResponse != null && _digitalKeyCreateResponse.getKeyCreated()) {
                    if (_digitalKeyCreateResponse.getRoomNumbersForDevice() != null) {
                        // Splits on commas without trimming. "101,102" gives ["101", "102"] and
                        // later the heading "Opening doors 101,102"; "101, 102" would keep a
                        // leading space on the second number.
                        roomNumbersForDevice = new ArrayList<>(Arrays.asList(_digitalKeyCreateResponse.getRoomNumbersForDevice().split(",")));
                    }
                    startScanTimer();
                } else {
                    Progresser.close();
                    // This branch is also reached when the response is null, which has no failure
                    // message of its own.
                    showAlert(_digitalKeyCreateResponse == null ? getString(R.string.prompt_failed)
                            : _digitalKeyCreateResponse.getKeyCreationFailureMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                Progresser.close();
                showAlert(responseString);
            }
        };

        // Sends the reservation's confirmation number, the persisted member reference and the
        // reservation email.
        digitalKeysAPI.createDigitalKey(reservationLookup.getConfirmationNumber(),
                Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"),
                reservationLookup.getEmail(), hcb);
    }

    /**
     * Fakes a created key. It names only the reservation's room id and shortens the scan to 20
     * ticks. No progress dialog is opened here, although updateEndpointDemo still calls
     * Progresser.close.
     */
    private void createDigitalKeyDemo() {
        _isDemo = true;
        roomNumbersForDevice = new ArrayList<>();
        roomNumbersForDevice.add(Integer.toString(reservationLookup.getRoomId()));
        scanSecondsLimit = 20;
        startScanTimer();
    }

    private void startScanTimer() {
        // The loading label is skipped only on the first pass with door selection on, because that
        // pass ends in stopScanTimer, which sets the idle label anyway.
        if (!(SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection())
                || !_initialLoad) {
            digitalKeyScanLabel.setText("Loading Key...");
        }

        String doorMessage = "Opening door";
        // Uses the plural when more than one room is listed. Example: one room gives "Opening door
        // 101", two give "Opening doors 101,102".
        if (roomNumbersForDevice != null && roomNumbersForDevice.size() > 1) {
            doorMessage = "Opening doors";
        }

        // With door selection on, the heading comes from setSelectedDoorText instead.
        if (!(SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection())) {
            successText.setText(doorMessage + " " + TextUtils.join(",", roomNumbersForDevice));
        }
        // The counter stays zero while the endpoint call is pending, so a tap on the scan button
        // in that window calls startScanTimer again.
        scanSeconds = 0;
        if (!_isDemo) {
            scanUpdateEndpoint();
        } else {
            updateEndpointDemo();
        }
    }

    /**
     * Returns everything to idle. It stops the service scan and the animation, clears all pending
     * callbacks on both handlers (a null token removes every one), and zeroes scanSeconds so the
     * next attemptScan starts a new scan.
     */
    public void stopScanTimer() {
        DigitalKeysService.getInstance().stopScanning();
        objAnim.cancel();
        scanHandler.removeCallbacksAndMessages(null);
        visibilityCheckHandler.removeCallbacksAndMessages(null);
        scanSeconds = 0;

        // Recolor the first state of the scan button's background selector
        StateListDrawable stateListDrawable = (StateListDrawable) digitalKeyScanButton.getBackground();
        // The background must be a StateListDrawable whose first child is a GradientDrawable;
        // otherwise the casts throw ClassCastException.
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        GradientDrawable gradientDrawable = (GradientDrawable) drawableItems[0];
        gradientDrawable.setColor(SingleAppConfig.getInstance().colorForKey("body_background"));

        digitalKeyScanIcon.setText(Html.fromHtml("&#xe011;"));
        digitalKeyScanLabel.setText("Touch to Unlock");
        digitalKeyScanIcon.setTextColor(Color.parseColor("#487D11"));
        digitalKeyScanLabel.setTextColor(Color.parseColor("#487D11"));
    }

    /**
     * Registers this device's endpoint for the created key. Only a revoke status that reports not
     * revoked goes on to list keys and start scanning. A revoked key closes the progress dialog
     * and shows its message.
     */
    private void scanUpdateEndpoint() {
        // The response from createDigitalKey identifies the key whose endpoint is registered; the
        // service answers through the three callbacks below.
        DigitalKeysService.getInstance().updateEndpoint(_digitalKeyCreateResponse, new UpdateEndpointCallback() {
            @Override
            public void handleUpdateEndpointSuccess(KeyRevokeStatus revokeStatus) {
                if (revokeStatus.isRevoked()) {
                    Progresser.close();
                    showAlert(revokeStatus.getUserMessage());
                } else {
                    // Here this is the anonymous callback, so a key that is not revoked takes the
                    // same path as a transaction the service reports as completed.
                    this.handleMobileKeysTransactionCompleted();
                }
            }

            @Override
            public void handleMobileKeysTransactionCompleted() {
                // Scanning proceeds only with an endpoint set up and at least one key listed.
                // Otherwise the user gets an alert, and the progress dialog is already closed.
                Progresser.close();

                List<DigitalKeysMobileKey> mobileKeys = DigitalKeysService.getInstance().listMobileKeys(reservationLookup);
                if (!DigitalKeysService.getInstance().isEndpointSetup()
                        || mobileKeys == null || mobileKeys.size() <= 0) {

                    // A missing or empty key list is reported first. The endpoint message appears
                    // only when keys exist but no endpoint is set up.
                    if (mobileKeys == null || mobileKeys.size() == 0) {
                        showAlert("Start Scan Timer Error: No keys exist, please go to the front desk for help.");
                    } else {
                        showAlert("Start Scan Timer Error: No endpoint setup for this device");
                    }
                    return;
                }
                if (SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection()) {
                    // The spinner is rebuilt on every pass, so each scan uses the current key list
                    // and the persisted door choice.
                    setUpSpinnerData();
                }
                if (SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection()) {
                    // On the first pass, stopScanTimer resets the button to its idle state and the
                    // method returns without scanning. The next tap reruns startScanTimer, with
                    // _initialLoad now false, through a fresh endpoint update.
                    if (_initialLoad) {
                        _initialLoad = false;
                        stopScanTimer();
                        showScanContent();
                        return;
                    }
                }
                showScanContent();
                setScanLabel();
                setScanButton();
                // With door selection off, setUpSpinnerData never runs, so _selectedDoor is still
                // null when this is reached.
                DigitalKeysService.getInstance().startScanning(_selectedDoor, new DigitalKeysScanningCallback() {
                    @Override
                    public void handleScanningCompleted(StartScanningStatus startScanningStatus) {
                        // Pushes the counter past the limit so the scan timer stops on its next tick
                        scanSeconds += scanSecondsLimit;
                        // Rescan goes through attemptScan. That starts a scan only once the next
                        // tick has run stopScanTimer and zeroed scanSeconds; before then it stops
                        // instead.
                        if (startScanningStatus.isShowMessage()) {
                            android.app.AlertDialog.Builder alertDialog;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                alertDialog = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                alertDialog = new AlertDialog.Builder(mActivity);
                            }

                            alertDialog.setTitle("Digital Key Creation Error")
                                    .setMessage(Html.fromHtml(startScanningStatus.getUserMessage()))
                                    .setPositiveButton("Rescan", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            attemptScan();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                });
                // The timers start only after startScanning is requested, so the tick limit
                // measures the scan itself.
                setScanHandler();
            }

            @Override
            public void handleMobileKeysTransactionFailed(Exception ex) {
                // Closes the progress dialog, returns the button to idle and shows the exception's
                // message.
                Progresser.close();
                stopScanTimer();
                showAlert(ex.getMessage());
            }
        });
    }

    /**
     * Only ever makes views visible and never hides them, so repeated calls are harmless. The
     * add-key button needs an admin reservation with key sharing enabled. The home button needs a
     * non-empty configured label. The door container needs door selection, and the logo needs
     * branding enabled.
     */
    private void showScanContent() {
        successText.setVisibility(View.VISIBLE);
        successInstructionsText.setVisibility(View.VISIBLE);
        digitalKeyScanButton.setVisibility(View.VISIBLE);
        if ((reservationLookup.getIsDigitalKeyAdmin()) && (SingleAppConfig.getInstance().getDigitalKeyConfig().getEnableKeySharing())) {
            addNewKeyButton.setVisibility(View.VISIBLE);
        }
        changeKeyButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        if (!(StringUtils.isEmpty(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeysSuccessGoHome()))) {
            goHomeButton.setVisibility(View.VISIBLE);
        }
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection()) {
            selectedDoorContainer.setVisibility(View.VISIBLE);
        }

        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getShowDigitalKeyBranding()) {
            lockProviderLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the scan button its active look while a scan runs; stopScanTimer restores the idle
     * look.
     */
    private void setScanLabel() {
        digitalKeyScanIcon.setTextColor(Color.parseColor("#ffffff"));
        digitalKeyScanLabel.setTextColor(Color.parseColor("#ffffff"));
        digitalKeyScanIcon.setText(Html.fromHtml("&#xe01e;"));
        digitalKeyScanLabel.setText("Unlocking...");
    }

    /**
     * Ticks once per 1000 ms and stops at the limit. Example: with the default 60, stopScanTimer
     * runs on the 60th tick, about 60 s in. If the scan completes at tick 7, scanSeconds becomes
     * 67 and the next tick, at 68, stops it.
     */
    private void setScanHandler() {
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanSeconds++;

                if (scanSeconds >= scanSecondsLimit) {
                    stopScanTimer();
                } else {
                    // Reposts the same runnable, so only one tick is ever pending; stopScanTimer
                    // removes it.
                    scanHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        final PowerManager powerManager = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
        // Runs once, 300 ms after the scan starts, and is not repeated. It stops the scan if the
        // fragment has no view, the view isn't shown, or the device isn't interactive.
        // isInteractive needs API 20, so older devices use isScreenOn.
        visibilityCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean visible;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    visible = powerManager.isInteractive();
                } else {
                    visible = powerManager.isScreenOn();
                }

                if (getView() == null || !getView().isShown() || !visible) {
                    stopScanTimer();
                }
            }
        }, 300);
    }

    /**
     * Mirrors the live endpoint path without the key service. It closes any dialog and shows the
     * content, returns to idle on the first door-selection pass, and otherwise animates and runs
     * the tick timer without calling startScanning.
     */
    private void updateEndpointDemo() {
        Progresser.close();

        showScanContent();

        if (SingleAppConfig.getInstance().getDigitalKeyConfig().isEnableDoorSelection()) {
            if (_initialLoad) {
                _initialLoad = false;
                stopScanTimer();
                return;
            }
        }

        setScanLabel();
        setScanButton();
        setScanHandler();
    }

    /**
     * Colors the first child of the background selector and starts the pulse. It relies on the
     * same StateListDrawable and GradientDrawable layout as stopScanTimer.
     */
    private void setScanButton() {
        StateListDrawable stateListDrawable = (StateListDrawable) digitalKeyScanButton.getBackground();

        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        GradientDrawable gradientDrawable = (GradientDrawable) drawableItems[0];
        gradientDrawable.setColor(Color.parseColor("#487D11"));

        objAnim.start();
    }

    private void attemptScan() {
        // Example: when idle, scanSeconds is 0 and a tap starts a scan; during a scan at, say, 12,
        // a tap stops it and resets the counter to 0.
        if (scanSeconds == 0) {
            startScanTimer();
        } else {
            stopScanTimer();
        }
    }

    private void changeKey() {
        // Overwrites the stored reservation lookup with a new empty ReservationLookupData before
        // navigating to the "/digitalKey" link target.
        ReservationLookupData reservationLookup = new ReservationLookupData();
        Utils.saveReservationLookup(mActivity, reservationLookup);

        MenuItem menuItem = new MenuItem();
        menuItem.setLinkTarget("/digitalKey");
        mActivity.navigate(menuItem);
    }

    private void addNewKey() {
        DigitalKeyAddFragment addKeyFrag = DigitalKeyAddFragment.newInstance();
        mActivity.startFragment(addKeyFrag, "Add Key", null, null, null);
    }

    /**
     * Renders the message as HTML and always uses the same title, including for endpoint,
     * scan-timer and service errors. The only button navigates to "/home-single".
     */
    private void showAlert(String message) {
        android.app.AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(mActivity);
        }

        alertDialog.setTitle("Digital Key Creation Error")
                .setMessage(Html.fromHtml(message))
                .setPositiveButton("Home Page", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuItem menuItem = new MenuItem();
                        menuItem.setLinkTarget("/home-single");
                        mActivity.navigate(menuItem);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public String getScreenName() {
        // Returns the Tag constant, "Success".
        return Tag;
    }
}
