package com.seltetor.fragments.multi;

import com.seltetor.R;

/**
 * Chooses the property for express check-in; its app opens at express check-in.
 */
public class MultiCheckInSelectPropertyFragment extends MultiSelectPropertyFragment {

    @Override
    protected String getLink() {
        // Stored under linkToLoad when a property is chosen, before switching apps.
        return "/express-check-in";
    }

    @Override
    protected int getHeading() {
        return R.string.multi_check_in_select_heading;
    }
}
