package com.seltetor.fragments.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.ReservationBaseFragment;

/**
 * The part of the reservation detail screen that manages the reservation. It keeps the target and
 * the change button label its caller passes.
 */
public class ManagingReservationFragment extends ReservationBaseFragment {

    public static final String Tag = "Managing Reservation";

    /** Target of the managing actions. */
    private String target;

    /** Label of the change button, when the reservation supplies one. */
    private String changeButtonLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            target = arguments.getString("reservationTargetParameter");
            changeButtonLabel = arguments.getString("changeButtonLabel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
