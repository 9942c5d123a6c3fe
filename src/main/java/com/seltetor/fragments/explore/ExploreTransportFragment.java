package com.seltetor.fragments.explore;

/**
 * Local transport screen: the listings of the menu item it was opened from.
 */
public class ExploreTransportFragment extends ExploreListingFragment {

    /**
     * Screen name this fragment reports through getScreenName.
     */
    public static final String Tag = "Explore Area-Transport";

    @Override
    public String getScreenName() {
        return Tag;
    }
}
