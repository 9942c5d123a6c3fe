/*
 * Gives the screen an empty FrameLayout as its content, so its only work is calling showStartTitle
 * on resume and naming the screen by Tag.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Plan screen. It shows its title.
 */
public class PlanFragment extends BaseFragment {

    public static final String Tag = "Plan";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume on each resume, so returning here repeats it.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
