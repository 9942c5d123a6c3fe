package com.seltetor.fragments.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.ReservationBaseFragment;

/**
 * Reservations of the logged-in member. It shows its title and keeps the target and digital key
 * flag its caller passes.
 */
public class ReservationListFragment extends ReservationBaseFragment {

    public static final String Tag = "Reservation-List";

    /** Where a chosen reservation leads, one of ReservationFragment's TARGET_ values. */
    private String target;

    /** Whether the list was opened for a digital key. */
    private boolean isDigitalKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            target = arguments.getString("reservationTargetParameter");
            isDigitalKey = arguments.getBoolean("isDigitalKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // The title bar keeps the menu label that startFragment set; otherwise it shows the title
        // this screen was started with.
        if (!activity.getTitleBarWasSet()) {
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), "ReservationListFragment");
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
