package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;

/**
 * Amenities screen of the property. It shows its title.
 */
public class PropertyAmenitiesFragment extends PropertyBaseFragment {

    public static final String Tag = "Property-Amenities";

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
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), "PropertyAmenitiesFragment");
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
