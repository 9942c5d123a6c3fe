/*
 * Itinerary concierge screen with an empty FrameLayout as its view; on resume the base class shows
 * its title, and getScreenName gives its Tag.
 */
package com.seltetor.fragments.concierge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Itinerary concierge screen of a verified reservation. It shows its title.
 */
public class ItineraryConciergeFragment extends BaseFragment {

    public static final String Tag = "Concierge";

    public static ItineraryConciergeFragment newInstance() {
        return new ItineraryConciergeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on each resume, so returning from another screen gives showStartTitle the chance to
        // restore this screen's title.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
