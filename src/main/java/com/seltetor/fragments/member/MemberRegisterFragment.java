/*
 * Gives the screen an empty FrameLayout as its content, so the screen's only work is calling
 * showStartTitle on resume and reporting Tag as its screen name.
 */
package com.seltetor.fragments.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Member registration screen, used when no registration link is stored. It shows its title.
 */
public class MemberRegisterFragment extends BaseFragment {

    public static final String Tag = "Member Register";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume on every resume, not only the first, so coming back to this
        // screen from another repeats it.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
