package com.seltetor.widgets;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;

/**
 * The side menu's notifications row: a settings row with a switch that turns the message centre's
 * notifications (the NOTIFICATION setting) on and off.
 */
public class NotificationSwitch extends SettingItemView {

	public NotificationSwitch(Context context) {
		super(context);
		final Switch toggle = new Switch(context);
		// Starts from the saved setting, so the switch shows the current state each time the row
		// is built.
		toggle.setChecked(Utils.getSharePersistentBoolean(context, SharePersistent.NOTIFICATION));
		// The listener is attached after setChecked, so setting the initial state does not save it
		// back.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is saved at once. The setting is the only state, and nothing reads
				// the switch itself.
				Utils.saveSharePersistentBoolean(getContext(), SharePersistent.NOTIFICATION, isChecked);
			}
		});
		((android.view.ViewGroup) label.getParent()).addView(toggle);
	}
}
