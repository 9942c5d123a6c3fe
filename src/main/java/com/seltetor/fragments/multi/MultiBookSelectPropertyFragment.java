package com.seltetor.fragments.multi;

import com.seltetor.R;

/**
 * Chooses the property to book; its app opens at its booking page.
 */
public class MultiBookSelectPropertyFragment extends MultiSelectPropertyFragment {

    @Override
    protected String getLink() {
        // Stored under linkToLoad when a property is chosen, before switching apps.
        return "/book";
    }

    @Override
    protected int getHeading() {
        return R.string.multi_book_select_heading;
    }
}
