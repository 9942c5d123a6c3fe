/*
 * Concierge screen whose view is an empty FrameLayout; each time it resumes it asks the base class
 * to show its title, and it reports its Tag as the screen name.
 */
package com.seltetor.fragments.concierge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Concierge screen of a verified reservation. It shows its title.
 */
public class ConciergeFragment extends BaseFragment {

    public static final String Tag = "Concierge";

    public static ConciergeFragment newInstance() {
        return new ConciergeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume rather than once, so coming back to this screen lets
        // showStartTitle put its title in the title bar again.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
