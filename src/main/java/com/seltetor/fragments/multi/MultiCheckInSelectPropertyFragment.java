package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.fragments.BaseFragment;

/**
 * Chooses the property for express check-in in the multi-property app. It shows its title.
 */
public class MultiCheckInSelectPropertyFragment extends BaseFragment {

    public static final String Tag = "Choose Your Property";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is hidden on the multi screens, so the title is shown here.
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(getTag());
        return view;
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
