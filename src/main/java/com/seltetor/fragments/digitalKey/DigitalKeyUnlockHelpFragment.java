/*
 * Help screen that loads the configured help image, offers a checkbox tied to the stored
 * skip-instructions preference, and a Continue button to the success screen. The hide flag is read
 * from the fragment arguments in onCreate, before onCreateView uses it for the checkbox. Each
 * toggle is written straight to the preference, which the disclaimer screen reads to decide
 * whether this help is shown at all.
 */
package com.seltetor.fragments.digitalKey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;

/**
 * Help on unlocking with a digital key: the config's help picture, the choice to skip this help
 * next time (stored as DIGITAL_KEY_SKIP_INSTRUCTIONS, which the reservation lookup reads; hidden
 * when the caller asks), and Continue to the key.
 */
public class DigitalKeyUnlockHelpFragment extends BaseFragment {

    public static final String Tag = "Help";

    /** Whether the caller asked to hide the skip-instructions choice. */
    private boolean hideSkipInstructions;

    public static DigitalKeyUnlockHelpFragment newInstance() {
        return new DigitalKeyUnlockHelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // newInstance sets no arguments, so the flag stays false and the checkbox is shown
            // unless a caller supplies a bundle with this key set to true.
            hideSkipInstructions = arguments.getBoolean("HIDE_SKIP_DIGITAL_KEY_INSTRUCTIONS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.digital_key_unlock_help, null);
        ImageUtils.LoadImageFromUrl(getActivity(), view.findViewById(R.id.digital_key_help_image),
                SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyHelpImageUrl());
        CheckBox skip = view.findViewById(R.id.digital_key_help_skip);
        skip.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeySkipInstructionsMessage());
        skip.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write the preference back.
        skip.setChecked(Utils.getSharePersistentBoolean(getActivity(), SharePersistent.DIGITAL_KEY_SKIP_INSTRUCTIONS));
        // GONE rather than INVISIBLE, so a hidden checkbox takes up no space in the layout.
        skip.setVisibility(hideSkipInstructions ? View.GONE : View.VISIBLE);
        skip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Saved on every toggle rather than on Continue, so the choice is kept even if the
                // user leaves the screen another way.
                Utils.saveSharePersistentBoolean(getActivity(), SharePersistent.DIGITAL_KEY_SKIP_INSTRUCTIONS, checked);
            }
        });
        Button next = view.findViewById(R.id.digital_key_help_continue);
        next.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        next.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Continue always opens the success screen with the same true flag the disclaimer uses
        // when help is skipped.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
            }
        });
        return view;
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
