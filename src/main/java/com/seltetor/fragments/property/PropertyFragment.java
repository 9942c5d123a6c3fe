package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.PropertyBaseFragment;

/**
 * Property information screen for one app component type. It shows its title and the description
 * its caller passes, and keeps the component type.
 */
public class PropertyFragment extends PropertyBaseFragment {

    public static final String Tag = "Property";

    /** Type id of the app component to show. */
    private int mobileAppComponentTypeId;

    /** Description of that component. */
    private String mobileAppComponentDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // 0 when the argument is missing; this class only stores it and never displays it.
            mobileAppComponentTypeId = arguments.getInt("mobileAppComponentTypeId");
            // Null when missing, which leaves the text view empty.
            mobileAppComponentDescription = arguments.getString("mobileAppComponentDescription");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView description = new TextView(getActivity());
        // Same padding on all four sides, in pixels from the dimension resource.
        int padding = getResources().getDimensionPixelSize(R.dimen.middle_padding);
        description.setPadding(padding, padding, padding, padding);
        // Text colour comes from the single-app config's body_content key.
        description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        description.setText(mobileAppComponentDescription);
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
