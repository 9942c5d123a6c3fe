package com.seltetor.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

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

    /** The screen's name. */
    public abstract String getScreenName();
}
