package com.seltetor.fragments.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;
import com.seltetor.utils.Utils;

/**
 * The part of the reservation detail screen that manages the reservation: a change button, with
 * the label its caller passes, that forgets the stored lookup and opens a new lookup, which leads
 * to reservation details (the target its caller passes).
 */
public class ManagingReservationFragment extends ReservationBaseFragment {

    public static final String Tag = "Managing Reservation";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the button itself, so the cast holds and the button is the whole
        // view.
        Button change = (Button) inflater.inflate(R.layout.managing_reservation, container, false);
        change.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        change.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Without arguments or the label key, the button keeps the text from its layout.
        String changeButtonLabel = getArguments() == null ? null : getArguments().getString(ReservationFragment.CHANGE_RESERVATION_BUTTON_LABEL);
        if (changeButtonLabel != null) {
            change.setText(changeButtonLabel);
        }
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs a MainActivity host; in any other activity this tap throws
                // ClassCastException.
                Utils.clearReservationLookup((MainActivity) getActivity());
            }
        });
        return change;
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
