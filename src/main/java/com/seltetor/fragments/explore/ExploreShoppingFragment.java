package com.seltetor.fragments.explore;

/**
 * Local shopping screen: the listings of the menu item it was opened from.
 */
public class ExploreShoppingFragment extends ExploreListingFragment {

    /**
     * Screen name this fragment reports through getScreenName.
     */
    public static final String Tag = "Explore Area-Shopping";

    @Override
    public String getScreenName() {
        return Tag;
    }
}
