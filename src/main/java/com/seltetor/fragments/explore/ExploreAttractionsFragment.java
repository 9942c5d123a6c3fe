package com.seltetor.fragments.explore;

/**
 * Local attractions screen: the listings of the menu item it was opened from.
 */
public class ExploreAttractionsFragment extends ExploreListingFragment {

    /**
     * Only the screen name; the data comes from the menu item.
     */
    public static final String Tag = "Explore Area-Attractions";

    @Override
    public String getScreenName() {
        return Tag;
    }
}
