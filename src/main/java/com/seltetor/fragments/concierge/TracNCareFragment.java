package com.seltetor.fragments.concierge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;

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
        MainActivity activity = (MainActivity) getActivity();
        // The title bar keeps the menu label that startFragment set; otherwise it shows the title
        // this screen was started with.
        if (!activity.getTitleBarWasSet()) {
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), "TracNCareFragment");
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
