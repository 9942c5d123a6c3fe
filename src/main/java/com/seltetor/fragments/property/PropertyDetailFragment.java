/*
 * Shows the current property's details, first using the hotel name from SingleAppConfig and then
 * the PropertyData fetched by PropertyAPI, with buttons for a map, in-app contact and the website.
 * onCreateView applies the screen settings, sets the title bar and builds the views. getData
 * fetches the data, sets the inherited dataGetted flag and calls updateUi, which fills the texts
 * and hides empty check-in and check-out rows. The three buttons do nothing until property has
 * been loaded.
 */
package com.seltetor.fragments.property;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.Utils;


public class PropertyDetailFragment extends PropertyBaseFragment implements View.OnClickListener {
	public static final String Tag = "Property-Detail";

	private TextView propertyName;
	private TextView propertyAddr;
	private TextView propertyDes;

	private TextView checkInTime;
	private LinearLayout checkInTimeContainer;
	private TextView checkOutTime;
	private LinearLayout checkOutTimeContainer;

	private LinearLayout socialMedia;

	private View viewMap;
	private View contactProperty;
	private View website;

	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;

	/**
	 * Stays null until getData succeeds. onClick and updateUi both check it before use.
	 */
	private PropertyData property;

	private TextView checkInLabel;
	private TextView checkOutLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_property_detail, null);

		this.mainActivity = (MainActivity) getActivity();
		this.mainLayout = this.mainActivity.getMainLayout();
		// apply the screen settings for this fragment
		this.screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "PropertyDetailFragment");

		this.mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyDetailFragment");

		findViews(view);

		return view;
	}

	private void findViews(View view) {
		propertyName = view.findViewById(R.id.property_name);

		propertyAddr = view.findViewById(R.id.property_address);
		propertyAddr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		propertyDes = view.findViewById(R.id.detail_content);
		propertyDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		checkInTime = view.findViewById(R.id.check_in_time);
		checkInTime.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		checkInTimeContainer = view.findViewById(R.id.check_in_time_container);

		checkOutTime = view.findViewById(R.id.check_out_time);
		checkOutTime.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		checkOutTimeContainer = view.findViewById(R.id.check_out_time_container);

		socialMedia = view.findViewById(R.id.social_media);

		viewMap = view.findViewById(R.id.view_map);
		viewMap.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		viewMap.setOnClickListener(this);

		contactProperty = view.findViewById(R.id.contact_property);
		contactProperty.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		contactProperty.setOnClickListener(this);

		website = view.findViewById(R.id.go_to_website);
		website.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		website.setOnClickListener(this);

		// The configured hotel name shows until updateUi replaces it with the fetched name.
		propertyName.setText(SingleAppConfig.getInstance().getHotelName());

		// This looks up the same view id again, so propertyName still refers to the same view and
		// only gains its heading color here.
		propertyName = view.findViewById(R.id.property_name);
		propertyName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		checkInLabel = view.findViewById(R.id.check_in_label);
		checkInLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		checkOutLabel = view.findViewById(R.id.check_out_label);
		checkOutLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		
		// With transparent tiles, the backgrounds created by setBackgroundColor on all three
		// buttons take the activity's opacity value.
		if(screenConfig.getHasTransparentTiles()){
			int opacity = mainActivity.getTransparentTilesOpacity();
			viewMap.getBackground().setAlpha(opacity);
			contactProperty.getBackground().setAlpha(opacity);
			website.getBackground().setAlpha(opacity);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_map:
			if (property != null) {
				// Utils builds the map URI from the address, city, state and name, and it is
				// opened with ACTION_VIEW. startActivity throws ActivityNotFoundException if no
				// installed app handles it.
				String mapUrl = Utils.geoSearchUri(property.getInformation().getAddress(), property.getInformation().getCity(), property.getInformation().getState(), property.getInformation().getName());
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUrl));
				startActivity(intent);
			}
			break;
		case R.id.contact_property:
			if (property != null) {
				// Contact opens an in-app screen through the "/contact-hotel" link target rather
				// than dialing or emailing directly.
				MenuItem item = new MenuItem();
				item.setLinkTarget("/contact-hotel");
				mainActivity.navigate(item);
			}
			break;
		case R.id.go_to_website:
			if (property != null) {
				Utils.goToWebsite(getActivity(), property.getLinks().getWebsite());
			}
			break;
		}
	}

	@Override
	protected void getData() {
		// Only onSuccess is overridden, so failures use DefaultHttpCallback's handling. dataGetted
		// is true only when a non-null PropertyData came back, and updateUi does nothing
		// otherwise.
		new PropertyAPI(getActivity()).dataWithCache(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {

				property = (PropertyData) result.getObj();

				dataGetted = property != null;

				updateUi();
			}
		});
	}

	@Override
	protected void updateUi() {
		if (property != null) {
			String name = property.getInformation().getName();
			String address = property.getInformation().getAddress();
			String city = property.getInformation().getCity();
			String state = property.getInformation().getState();
			String zip = property.getInformation().getZip();
			String description = property.getInformation().getDescription();
			String checkInTime = property.getInformation().getCheckInTime();
			String checkOutTime = property.getInformation().getCheckOutTime();

			propertyName.setText(name);
			// Produces two lines, street then "city, state zip". For example, address "X", city
			// "Y", state "Z" and zip "1" give "X\nY, Z 1". A null part prints as "null".
			propertyAddr.setText(String.format("%s\n%s, %s %s", address, city, state, zip));
			propertyDes.setText(description);
			this.checkInTime.setText(checkInTime);
			this.checkOutTime.setText(checkOutTime);

			// The social media row is only ever made visible here, never hidden, so its starting
			// visibility comes from the layout.
			if (property.getInformation().getSocialMedia() != null) {
				socialMedia.setVisibility(View.VISIBLE);
			}

			// The local strings shadow the fields of the same name, which is why the views above
			// use this. A row is hidden when its time is null or empty, and it is not shown again
			// here if a later update has a time.
			if (checkInTime == null || (checkInTime != null && checkInTime.isEmpty()))
				checkInTimeContainer.setVisibility(View.GONE);
			if (checkOutTime == null || (checkOutTime != null && checkOutTime.isEmpty())) {
				checkOutTimeContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
