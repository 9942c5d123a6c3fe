package com.seltetor.fragments.multi;

import android.location.Location;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;

/**
 * The group's hotels, nearest to the phone's location first (in the server's order while the
 * location is unknown).
 */
public class MultiHotelsNearMeFragment extends MultiPropertyListFragment {

    public static final String Tag = "Multi Hotels Near Me";

    @Override
    protected String getTitle() {
        return getString(R.string.multi_hotels_near_me);
    }

    @Override
    protected void getData() {
        // 0,0 until Play services reports a location.
        Location location = ((MainActivity) getActivity()).getCurrentLocation();
        // Empty search text matches every hotel; with 0,0 the server's order is kept.
        load(location.getLatitude(), location.getLongitude(), "");
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
