/*
 * Shows a no-title dialog that asks the user to allow location access, with a hotel-name heading,
 * an icon and body text, each colored from the shared app config. The caller builds it with
 * newInstance, which stores optional HTML details in the arguments, and attaches a
 * LocationRequestListener through setListener. Accept calls that listener and then closes the
 * dialog; decline only closes it.
 */
package com.seltetor.fragments.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.widgets.GDButton;

public class LocationRequestFragment  extends DialogFragment {

    // region Variables

    private LocationRequestListener mListener;
    private MainActivity mActivity;

    // UI elements
    private LinearLayout container;
    private TextView heading;
    private TextView icon;
    private TextView details;
    private GDButton acceptButton;
    private GDButton declineButton;

    // endregion Variables

    // region Abstract Method
    public void setListener(LocationRequestListener listener) {
        this.mListener = listener;
    }

    public interface LocationRequestListener {
        void requestLocation();
    }
    // endregion Abstract Method

    // region Constructor

    public LocationRequestFragment() {
        // empty constructor required for DialogFragment;
    }
    /**
     * details is HTML that onViewCreated passes to Html.fromHtml. A null value is still stored,
     * and Bundle.getString with a default then returns the default, so newInstance(null) shows the
     * built-in location message.
     */
    public static LocationRequestFragment newInstance(String details) {
        LocationRequestFragment fragment = new LocationRequestFragment();
        Bundle arguments = new Bundle();
        arguments.putString("details", details);
        fragment.setArguments(arguments);
        return fragment;
    }

    // endregion Constructor

    // region Life Cycles
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = MainActivity.mainActivityInstance;
        return inflater.inflate(R.layout.location_request_alert, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.container = view.findViewById(R.id.location_request_container);

        this.heading = view.findViewById(R.id.location_request_heading);
        this.heading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        // Builds a two-line heading: the hotel name in bold, then a fixed phrase on the next line.
        String heading = "<b>" + SingleAppConfig.getInstance().getHotelName() + "</b>";
        heading += "<br/> wants permission to:";
        this.heading.setText(Html.fromHtml(heading));

        this.icon = view.findViewById(R.id.location_request_icon);
        // The icon glyph is given as an HTML character reference, so it goes through Html.fromHtml
        // rather than being set as a literal character.
        this.icon.setText(Html.fromHtml("&#xe398;"));
        this.icon.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        this.details = view.findViewById(R.id.location_request_text);
        this.details.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        String defaultDetails = "<b>Access your device's location</b><br/><br/>" +
                "The app collects location data to display nearby area information " +
                "while the app is in use";
        // Relies on the argument bundle that newInstance sets; the default text applies when the
        // key is missing or holds null.
        String details = this.getArguments().getString("details", defaultDetails);

        this.details.setText(Html.fromHtml(details));

        this.acceptButton = view.findViewById(R.id.location_request_accept);
        this.acceptButton.setTextColor(
                SingleAppConfig.getInstance().colorForKey("common_button_text"));
        this.acceptButton.setBackgroundColor(
                SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // Notifies the listener first, then closes the dialog; with no listener only the close
        // happens.
        this.acceptButton.setOnClickListener(v -> {
            requestLocation();
            dismiss();
        });

        this.declineButton = view.findViewById(R.id.location_request_decline);
        this.declineButton.setTextColor(
                SingleAppConfig.getInstance().colorForKey("body_content"));
        // Decline closes the dialog without calling the listener, so the caller gets no callback
        // for a refusal.
        this.declineButton.setOnClickListener(v -> {
            dismiss();
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, and the DialogFragment adds
        // its view to the dialog later, so the title bar is dropped here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog no longer close it; the back key still can, since cancelable
        // is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // endregion Life Cycles

    // region Functional Methods
    private void requestLocation() {
        if (this.mListener != null) {
            this.mListener.requestLocation();
        }
    }

    // endregion Functional Methods
}
