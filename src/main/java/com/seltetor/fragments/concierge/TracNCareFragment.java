/*
 * Trac-n-Care screen whose view is an empty FrameLayout; on every resume it asks showStartTitle
 * for its title, and getScreenName returns its Tag.
 */
package com.seltetor.fragments.concierge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Trac-n-Care screen of an in-house reservation. It shows its title.
 */
public class TracNCareFragment extends BaseFragment {

    public static final String Tag = "TrackNCare";

    public static TracNCareFragment newInstance() {
        return new TracNCareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen comes back into view, not only on first display, so the title
        // bar is set again.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
