/*
 * Shows the configured digital key disclaimer and an accept button, both colored from the app
 * config. Accepting leads to the unlock help screen, or straight to the success screen when the
 * stored skip-instructions choice is set. The choice is read from shared preferences at the moment
 * of the tap, so it is the one the help screen's checkbox last saved.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;

/**
 * Digital key disclaimer screen: the config's disclaimer, accepted with a button that goes on as
 * a validated device does from the reservation lookup (help, or the key when help is skipped).
 */
public class DigitalKeyDisclaimerFragment extends BaseFragment {

    public static final String Tag = "Disclaimer";

    public static DigitalKeyDisclaimerFragment newInstance() {
        return new DigitalKeyDisclaimerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.digital_key_disclaimer, null);
        TextView text = view.findViewById(R.id.digital_key_disclaimer_text);
        text.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyDisclaimer());
        text.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        Button accept = view.findViewById(R.id.digital_key_disclaimer_accept);
        accept.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        accept.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // Read at tap time rather than when the view is built, so ticking skip on the help
                // screen and coming back changes where the next accept goes.
                if (Utils.getSharePersistentBoolean(activity, SharePersistent.DIGITAL_KEY_SKIP_INSTRUCTIONS)) {
                    // The same success screen, with the same true flag, that the help screen's
                    // Continue button opens, so both routes end alike.
                    activity.startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                } else {
                    activity.startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, null, null);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so returning to the disclaimer lets the base class show its
        // title again.
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
