/*
 * Adds a phone row to the shared property list. After the parent's onViewCreated, the configured
 * contact phone, when it is set and not empty, is written into the layout's phone view, made
 * visible and wired to dial on a tap. Otherwise the phone view keeps the visibility the layout
 * gives it.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.listeners.OnCallListener;

/**
 * The group's contact phone, which a tap dials, above the group's hotels.
 */
public class MultiHotelContactListFragment extends MultiPropertyListFragment {

    public static final String Tag = "Multi Hotels Contact List";

    @Override
    protected String getTitle() {
        return getString(R.string.multi_contact_list);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final String phone = MultiAppConfig.getInstance().getMultiAppContactPhone();
        if (phone != null && phone.length() > 0) {
            // Uses the inherited view field filled in onCreateView; it is the same inflated layout
            // that arrives here as v.
            TextView phoneView = view.findViewById(R.id.multi_property_list_phone);
            phoneView.setText(phone);
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tapped) {
                    // Calls the listener directly rather than from a dialog, so null and 0 stand
                    // in for the dialog and button arguments.
                    new OnCallListener(getActivity(), phone).onClick(null, 0);
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
