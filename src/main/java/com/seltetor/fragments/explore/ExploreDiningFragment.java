package com.seltetor.fragments.explore;

/**
 * Local dining screen: the listings of the menu item it was opened from.
 */
public class ExploreDiningFragment extends ExploreListingFragment {

    /**
     * Only the screen name; the listings come from the menu item.
     */
    public static final String Tag = "Explore Area-Dining";

    @Override
    public String getScreenName() {
        return Tag;
    }
}
