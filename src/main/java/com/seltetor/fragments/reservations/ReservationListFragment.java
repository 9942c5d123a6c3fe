package com.seltetor.fragments.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.utils.Utils;

/**
 * Reservations of the logged-in member, shown where a guest who is not logged in gets the lookup
 * (ReservationFragment): the reservation stored on this device, retrieved with the member's
 * reference, or, with none stored, a way to find it. Either opens the lookup with the target the
 * caller passes (the digital key for a login made for the key), which goes on to that target.
 */
public class ReservationListFragment extends ReservationBaseFragment {

    /**
     * Screen name reported by getScreenName; it is also the key this screen is known by.
     */
    public static final String Tag = "Reservation-List";

    /** Where a chosen reservation leads, one of ReservationFragment's TARGET_ values. */
    private String target;

    private ReservationDetail detail;
    private LinearLayout rows;
    private View find;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments target stays null, and the lookup is opened with a null target.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The digital-key flag wins over any target passed, so a login made for the key always
            // leads there.
            target = arguments.getBoolean("isDigitalKey") ? ReservationFragment.TARGET_DIGITAL_KEY
                    : arguments.getString(ReservationFragment.RESERVATION_TARGET_PARAMETER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_reservation_list, container, false);
        // The host must be MainActivity; these casts fail under any other activity.
        Utils.applyScreenSettings((MainActivity) getActivity(), ((MainActivity) getActivity()).getMainLayout(), "ReservationListFragment");
        ((TextView) v.findViewById(R.id.reservation_list_heading)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        // Holds at most one row, the stored reservation.
        rows = v.findViewById(R.id.reservation_list_rows);
        find = v.findViewById(R.id.reservation_list_find);
        find.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        find.setOnClickListener(lookup);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title comes back after returning from the lookup.
        showStartTitle();
    }

    @Override
    protected void getData() {
        // This local lookup is the stored data and hides the click-listener field of the same name
        // within this method.
        ReservationLookupData lookup = Utils.GetExistingReservationLookup(getActivity());
        // Nothing stored: no request is made, and updateUi shows only the way to find a
        // reservation.
        if (lookup == null) {
            dataGetted = true;
            updateUi();
            return;
        }
        new ReservationsAPI(getActivity()).reservationRetrieval(lookup.getLastName(), lookup.getConfirmationNumber(),
                Utils.getSharePersistent(getActivity(), "MEMBER_REFERENCE"), new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult modelResult) {
                        detail = (ReservationDetail) modelResult.getObj();
                        // Marked as loaded even when the view is gone. The answer may arrive after
                        // the fragment was removed, and updateUi needs its views and activity, so
                        // it runs only while added.
                        dataGetted = true;
                        if (isAdded()) {
                            updateUi();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        // A stored lookup the server no longer finds leaves the way to find one.
                        dataGetted = true;
                        if (isAdded()) {
                            updateUi();
                        }
                    }
                });
    }

    @Override
    protected void updateUi() {
        // Cleared first so that each call leaves one row at most, however often it runs.
        rows.removeAllViews();
        // The find button and the reservation row are never shown together.
        find.setVisibility(detail == null ? View.VISIBLE : View.GONE);
        if (detail == null) {
            return;
        }
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.reservation_list_item, rows, false);
        row.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
        setText(row, R.id.reservation_list_item_name, detail.getFirstName() + " " + detail.getLastName());
        setText(row, R.id.reservation_list_item_number, detail.getConfirmationNumber().toUpperCase());
        setText(row, R.id.reservation_list_item_stay, detail.getArrival() + " - " + detail.getDeparture());
        setText(row, R.id.reservation_list_item_status, detail.getReservationStatus());
        // The row and the find button open the lookup the same way.
        row.setOnClickListener(lookup);
        rows.addView(row);
    }

    /**
     * Every text in a row takes the same label colour from the config.
     */
    private static void setText(View row, int id, String text) {
        TextView view = row.findViewById(id);
        view.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
        view.setText(text);
    }

    /** Opens the lookup with this list's target; a stored lookup goes on there by itself. */
    private final View.OnClickListener lookup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Only the target is passed; the lookup finds the stored reservation itself.
            bundle.putString(ReservationFragment.RESERVATION_TARGET_PARAMETER, target);
            ((MainActivity) getActivity()).startFragment(new ReservationFragment(), "Reservations", null, bundle, null);
        }
    };

    @Override
    public String getScreenName() {
        return Tag;
    }
}
