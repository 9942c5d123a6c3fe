/*
 * Lets the user pick one property from a list fetched from the multi-property API, then switches
 * the app to single-property mode on that property's reservations link. getData loads the
 * properties list and calls setUpSpinnerData to fill a spinner from it. The spinner's listener
 * stores the chosen name in selectedProperty and saves its position, which setUpSpinnerData
 * restores on the next load. The visible select button only opens the spinner. The continue button
 * runs validate and then looks up the chosen property by name.
 */
package com.seltetor.fragments.multi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.MultiNavigation;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiReservationSelectPropertyFragment extends BaseFragment {

	public static final String Tag = "Choose Your Property";

	/**
	 * Stays null until the API call succeeds. goToManageReservation can only reach it after a
	 * load, because validate passes only when a non-empty name was picked from a spinner built
	 * from this list.
	 */
	List<Property> properties = null;
	private LinearLayout holder;
	private TextView heading;
	private LinearLayout selectHotelButton;
	private TextView selectHotelButtonIcon;
	private TextView selectHotelButtonIcon2;
	private TextView selectHotelButtonLabel;
	private LinearLayout continueButton;
	private TextView continueButtonLabel;
	private MultiNavigation multiNavigation;
	/**
	 * Holds the spinner's displayed name, which is empty for the placeholder row.
	 * goToManageReservation matches it by name against properties, not by position.
	 */
	String selectedProperty = "";
	private Spinner spinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.multi_reservation_select_property, null);

		// Add top Multi-Navigation
		this.multiNavigation = view.findViewById(R.id.multiNavigation);
		this.multiNavigation.setMultiNavigationTitle("Choose Your Property");

		findViews(view);

		return view;
	}

	@Override
	protected void getData() {

		// On success the fetched list replaces properties and the spinner is rebuilt from it.
		// Failures go to DefaultHttpCallback's handling and leave the spinner as it was.
		new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance).properties(0, 0.0, 0.0, "", new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {

				MultiProperty multiProperties = (MultiProperty) result.getObj();
				properties = multiProperties.getProperties();
				setUpSpinnerData();

			}

			@Override
			public void onFailure(int statusCode, String error_msg) {

				super.onFailure(statusCode, error_msg);
			}

		});

	}
	
	
	private void findViews(View view) {

		// holder
		this.holder = view.findViewById(R.id.multi_reservation_select_holder);
		this.holder.setBackgroundColor(Color.parseColor("#2D2D2D"));

		// Heading
		this.heading = view.findViewById(R.id.multi_reservation_select_heading);
		this.heading.setTextColor(Color.WHITE);

		// SelectHotelButton
		this.selectHotelButton = view.findViewById(R.id.multi_reservation_select_button);
		this.selectHotelButton.setBackgroundColor(Color.WHITE);
		this.selectHotelButton.getBackground().setAlpha(200);
		// Taps are forwarded to the spinner, so the spinner's dropdown and spinnerListener handle
		// the actual choice.
		this.selectHotelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open the hidden spinner's dropdown
				spinner.performClick();

			}
		});

		this.selectHotelButtonIcon = view.findViewById(R.id.multi_reservation_select_button_icon);
		this.selectHotelButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		this.selectHotelButtonIcon.setText(Html.fromHtml("&#xe01f;"));

		this.selectHotelButtonIcon2 = view.findViewById(R.id.multi_reservation_select_button_icon2);
		this.selectHotelButtonIcon2.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		this.selectHotelButtonIcon2.setText(Html.fromHtml("&#xe623;"));

		this.selectHotelButtonLabel = view.findViewById(R.id.multi_reservation_select_button_label);
		this.selectHotelButtonLabel.setTextColor(MultiAppConfig.getInstance()
				.colorForKey("search_widget_icon_color"));
		this.selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);

		// ContinueButton
		this.continueButton = view.findViewById(R.id.multi_reservation_select_continue_button);
		this.continueButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
		this.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go to Manage Reservation screen for the selected property...
				goToManageReservation();
			}
		});

		this.continueButtonLabel = view.findViewById(R.id.multi_reservation_select_continue_button_label);
		this.continueButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
		this.continueButtonLabel.setText(R.string.continue_button);

		// spinner
		this.spinner = view.findViewById(R.id.multi_reservation_select_spinner);

		// bind data..
		spinner.setOnItemSelectedListener(spinnerListener);

	}

	private void setUpSpinnerData() {
		ArrayList<String> hotels = new ArrayList<String>();
		int selectedPosition = 0;
		// Properties with restrictSelection set are left out, so spinner positions count only
		// selectable properties plus the blank row.
		for (int j = 0; j < properties.size(); j++) {
			if (properties.get(j).getRestrictSelection() == false) {
				hotels.add(properties.get(j).getName());
			}
		}

		// organize hotels by alphabetical order...
		Collections.sort(hotels);
		// Sort, reverse, append and reverse again puts the blank row first, followed by names in
		// ascending order. For example, ["Bay","Alpha"] sorts to ["Alpha","Bay"], reverses to
		// ["Bay","Alpha"], gains "" at the end, then reverses to ["","Alpha","Bay"].
		Collections.reverse(hotels);

		// add empty value
		hotels.add("");
		Collections.reverse(hotels);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.mainActivityInstance,
				android.R.layout.simple_spinner_dropdown_item, hotels);
		spinner.setAdapter(adapter);

		// The saved value is a position in this list, not a name. If there are now fewer
		// selectable properties, an index at or past the size resets the saved state to 0 and
		// not-selected. An in-range index may point to a different name if the list changed since
		// it was saved.
		if (Utils.getDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance) == true) {
			selectedPosition = Utils.getDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance);
			if (selectedPosition >= hotels.size()) {
				Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, false);
				Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, 0);
				selectedPosition = 0;
			}
			spinner.setSelection(selectedPosition);
		}
	}

	/**
	 * A non-empty pick shows the name at size 16 and saves both the flag and the position. The
	 * blank row restores the prompt at size 20 and leaves the saved state as it is.
	 */
	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			selectedProperty = parent.getItemAtPosition(pos).toString();
			if (selectedProperty.length() > 0) {
				selectHotelButtonLabel.setText(selectedProperty);
				selectHotelButtonLabel.setTextSize(16);
				Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, true);
				Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, pos);
			} else {
				selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);
				selectHotelButtonLabel.setTextSize(20);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Runs only when validate passes. The progress dialog is shown and then closed in the same
	 * call whether or not a match is found.
	 */
	private void goToManageReservation() {
		
		if (validate()) {
			Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
			Property property = null;

			// The first exact name match wins, so duplicate names resolve to the earliest entry in
			// the fetched order.
			for(int j = 0; j < properties.size(); j ++)
			{
			    if(properties.get(j).getName().equals(selectedProperty))
			    {
			    	property = properties.get(j);
			        break;
			    }
			}
			
			// The reservations link is saved under linkToLoad before ConfigureSingleApp is called
			// with the matched property's client name.
			if(property != null){
				// save the default link...
				Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", "/reservations");
				// init the app with SingleAppConfig...
				MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);
			}

			Progresser.close();
		}
	}

	/**
	 * 
	 * Validate the form field
	 * 
	 * @return true if a property is selected, otherwise shows an alert and returns false
	 */
	private boolean validate() {

		String msg = "";

		// hotelSelect
		if (selectedProperty == null || selectedProperty.length() == 0) {
			msg = MainActivity.mainActivityInstance.getString(R.string.multi_digital_key_select_hotel);
		}

		if (msg != null && msg.length() > 0) {
			showAlert(msg);
			return false;
		} else {
			return true;
		}
	}

	private void showAlert(String msg) {
		AlertDialog.Builder alertDialogBuilder = null;
		// On Lollipop and later the Material alert theme is used, and on older versions the
		// default dialog theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			alertDialogBuilder = new AlertDialog.Builder(MainActivity.mainActivityInstance,
					android.R.style.Theme_Material_Dialog_Alert);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(MainActivity.mainActivityInstance);
		}
		// The message is parsed as HTML. The OK listener is empty, so the button only dismisses
		// the dialog.
		alertDialogBuilder.setMessage(Html.fromHtml(msg))
				.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	public String getScreenName() {
		
		return Tag;
	}

}
