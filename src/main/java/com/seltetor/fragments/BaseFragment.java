package com.seltetor.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.seltetor.config.SingleAppConfig;

/**
 * Base of every screen. Once the screen's view exists, it loads the screen's data with getData
 * until a subclass marks it as loaded through dataGetted; after that it only refreshes the views
 * with updateUi.
 */
public abstract class BaseFragment extends Fragment {

    /** Set by a subclass once its data has been loaded. */
    protected boolean dataGetted;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // dataGetted lives on the fragment, not the view. When the view is recreated, for example
        // on return from the back stack, the loaded data is drawn again without a new request.
        if (!dataGetted) {
            getData();
        } else {
            updateUi();
        }
    }

    /** Loads the screen's data. */
    protected void getData() {
    }

    /** Shows the loaded data on the screen's views. */
    protected void updateUi() {
    }

    /**
     * Shows the title this screen was started with (its tag), unless startFragment already showed
     * the label of the menu item that opened it.
     */
    protected void showStartTitle() {
        // Every screen must be shown in MainActivity; the cast fails otherwise.
        MainActivity activity = (MainActivity) getActivity();
        if (!activity.getTitleBarWasSet()) {
            activity.setTitleBar(true, true, getTag(), SingleAppConfig.getInstance().getHotelName(), getClass().getSimpleName());
        }
    }

    /** The screen's name. */
    public abstract String getScreenName();
}
