package com.seltetor.fragments.explore;

/**
 * Local information screen: the listings of the menu item it was opened from.
 */
public class ExploreLocalInfoFragment extends ExploreListingFragment {

    public static final String Tag = "Explore Area-Local Info";

    @Override
    public String getScreenName() {
        return Tag;
    }
}
