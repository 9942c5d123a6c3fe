/*
 * Gives the screen an empty FrameLayout as its content, so its only work is calling showStartTitle
 * on resume and reporting Tag as the screen name.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.fragments.PropertyBaseFragment;

/**
 * Special offers screen of the property. It shows its title.
 */
public class PropertyOfferFragment extends PropertyBaseFragment {

    public static final String Tag = "Property-Offers";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume on every resume, not only the first, so returning here from
        // another screen repeats it.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
