/*
 * Reveals the search bar that is otherwise hidden in the shared list layout and, on each tap of
 * its button, reloads the list for the typed text. Until the first search, the inherited getData
 * load with empty text fills the list.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.utils.Utils;

/**
 * Hotel search, the home screen's "find a hotel" bar: the group's hotels whose name, city or state
 * hold the search text.
 */
public class MultiHotelSearchFragment extends MultiPropertyListFragment {

    public static final String Tag = "Multi Hotel Search";

    @Override
    protected String getTitle() {
        return getString(R.string.find_a_hotel);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        view.findViewById(R.id.multi_property_list_search).setVisibility(View.VISIBLE);
        final EditText text = view.findViewById(R.id.multi_property_list_search_text);
        view.findViewById(R.id.multi_property_list_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Utils.hideSoftInput(getActivity());
                // Passes 0,0 as the no-location value, as the inherited getData does, so only the
                // text narrows the list, e.g. "spring" keeps hotels whose name, city or state
                // contain it.
                load(0.0, 0.0, text.getText().toString());
            }
        });
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
