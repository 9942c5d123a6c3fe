/*
 * An empty screen whose only work happens on resume, where it asks the welcome base class for its
 * start title; it inflates no layout of its own.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.WelcomeBaseFragment;

/**
 * Forgot-password screen, used when no reset link is configured. It shows its title.
 */
public class ForgotPwdFragment extends WelcomeBaseFragment {

    public static final String Tag = "Forgot Password";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned frame has no children, so this screen adds nothing below the title.
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
