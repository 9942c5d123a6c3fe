/*
 * Only the title differs from the shared property list: it is the multi-app config's directory
 * label, read when onCreateView sets the navigation title.
 */
package com.seltetor.fragments.multi;

import com.seltetor.config.MultiAppConfig;

/**
 * The group's hotel directory, under the group's directory label.
 */
public class MultiHotelDirectoryFragment extends MultiPropertyListFragment {

    public static final String Tag = "Multi Hotel Directory";

    @Override
    protected String getTitle() {
        return MultiAppConfig.getInstance().getHotelDirectoryLabel();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
