package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;

/**
 * Message centre screen. It shows its title.
 */
public class MessageFragment extends WelcomeBaseFragment {

    public static final String Tag = "Message";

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
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), "MessageFragment");
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
