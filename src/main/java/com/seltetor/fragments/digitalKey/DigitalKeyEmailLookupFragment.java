/*
 * Builds its view in code as one padded TextView holding the configured email lookup description
 * in the body text color; on every resume showStartTitle sets the title, and its Tag is the screen
 * name.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;

/**
 * Digital key lookup by email. It shows its title and the config's email lookup description.
 */
public class DigitalKeyEmailLookupFragment extends BaseFragment {

    public static final String Tag = "Email Lookup";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView description = new TextView(getActivity());
        // 16 dp converted to pixels, the int cast dropping any fraction: density 2.0 gives 32,
        // density 2.625 gives 42. The same value pads all four sides.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        description.setPadding(padding, padding, padding, padding);
        description.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getEmailLookupDescription());
        description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        return description;
    }

    @Override
    public void onResume() {
        super.onResume();
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
