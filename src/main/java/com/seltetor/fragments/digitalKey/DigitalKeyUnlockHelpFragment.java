package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;

/**
 * Help on unlocking with a digital key. It shows its title and keeps the flag its caller passes.
 */
public class DigitalKeyUnlockHelpFragment extends BaseFragment {

    public static final String Tag = "Help";

    /** Whether the caller asked to hide the skip-instructions choice. */
    private boolean hideSkipInstructions;

    public static DigitalKeyUnlockHelpFragment newInstance() {
        return new DigitalKeyUnlockHelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            hideSkipInstructions = arguments.getBoolean("HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS");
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
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), "DigitalKeyUnlockHelpFragment");
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
