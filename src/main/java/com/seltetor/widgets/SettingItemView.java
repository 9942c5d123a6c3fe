/*
 * Builds one settings-menu row by inflating a layout with an icon text, a label text and a
 * separator into this vertical LinearLayout. It tints the icon and separator from the shared app
 * configuration, and callers fill the two texts through the setters.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;

public class SettingItemView extends LinearLayout {

	protected TextView icon;
	protected TextView label;
	
	public SettingItemView(Context context) {
		super(context);
		initView(context);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	/**
	 * All three constructors call this, so icon and label are assigned before any setter can run.
	 * Because inflate attaches the layout to this view, the returned view is this, and the lookups
	 * search the inflated children.
	 */
	protected void initView(Context context){
		setOrientation(VERTICAL);
		View view = LayoutInflater.from(context).inflate(R.layout.widget_setting_item, this, true);
		icon = view.findViewById(R.id.setting_item_icon);
		icon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		label = view.findViewById(R.id.setting_item_label);
		
		view.findViewById(R.id.widget_setting_item_view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
	}

	public void setIcon(CharSequence text) {
		icon.setText(text);
	}

	public void setLabel(CharSequence text) {
		label.setText(text);
	}
}
