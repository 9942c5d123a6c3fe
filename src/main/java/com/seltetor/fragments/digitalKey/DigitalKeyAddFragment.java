/*
 * Screen for adding a digital key, drawn as an empty FrameLayout; its title comes from
 * showStartTitle on each resume, and its Tag is the screen name.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.BaseFragment;

/**
 * Screen for adding a digital key. It shows its title.
 */
public class DigitalKeyAddFragment extends BaseFragment {

    public static final String Tag = "Add Key";

    public static DigitalKeyAddFragment newInstance() {
        return new DigitalKeyAddFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on every resume so that returning here lets the base class show this screen's
        // title again.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
