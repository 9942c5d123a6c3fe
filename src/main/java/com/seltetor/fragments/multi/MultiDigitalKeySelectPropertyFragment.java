/*
 * Shows a spinner of selectable properties, remembers the user's pick across visits, and on
 * Continue switches the app into single-property mode for the chosen property with the digital key
 * link queued. onCreateView inflates the layout and wires the views through findViews, and getData
 * fetches the property list and fills the spinner through setUpSpinnerData. The spinner listener
 * keeps selectedProperty and the saved position up to date, and the Continue button runs goToKey,
 * which validates the pick and matches the name back to a Property. The properties list and the
 * selectedProperty string are the state shared between these callbacks.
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

public class MultiDigitalKeySelectPropertyFragment extends BaseFragment {
    public static final String Tag = "Digital Key";
    private MultiNavigation multiNavigation;
    private LinearLayout holder;
    private TextView heading;

    private LinearLayout selectHotelButton;
    private TextView selectHotelButtonIcon;
    private TextView selectHotelButtonIcon2;
    private TextView selectHotelButtonLabel;
    private LinearLayout continueButton;
    private TextView continueButtonLabel;
    private Spinner spinner;

    /**
     * Stays null until the properties call succeeds. goToKey reads it only after validate passes,
     * and a non-empty name can only be picked once the spinner has been filled from this list.
     */
    List<Property> properties = null;

    /**
     * Display name of the current spinner item. It is empty while the blank first entry is
     * selected, which validate rejects.
     */
    String selectedProperty = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_digital_key_select_property, null);

        multiNavigation = view.findViewById(R.id.multiNavigation);
        multiNavigation.setMultiNavigationTitle(MainActivity.mainActivityInstance.getString(R.string.multi_digital_key));

        findViews(view);

        return view;
    }

    @Override
    protected void getData() {
        MultiPropertyCategoriesAPI multiPropertyCategoriesAPI = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);
        multiPropertyCategoriesAPI.properties(0,0.0,0.0,"", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // Assumes the result object of this call is a MultiProperty.
                MultiProperty multiProperty = (MultiProperty)result.getObj();
                properties = multiProperty.getProperties();
                setUpSpinnerData();
            }

            @Override
            public void onFailure(int statusCode, String content) {
                super.onFailure(statusCode, content);
            }
        });
    }

    private void findViews(View view){
        holder = view.findViewById(R.id.multi_digital_key_select_holder);
        holder.setBackgroundColor(Color.parseColor("#2D2D2D"));

        heading = view.findViewById(R.id.multi_digital_key_select_heading);
        heading.setText(R.string.multi_digital_key_select_heading);
        heading.setTextColor(Color.WHITE);

        selectHotelButton = view.findViewById(R.id.multi_digital_key_select_button);
        selectHotelButton.setBackgroundColor(Color.WHITE);
        // An alpha of 200 out of 255 leaves the white background slightly see-through.
        selectHotelButton.getBackground().setAlpha(200);
        selectHotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible button is only a trigger, and the spinner supplies the actual
                // dropdown and selection.
                spinner.performClick();
            }
        });

        selectHotelButtonIcon = view.findViewById(R.id.multi_digital_key_select_button_icon);
        selectHotelButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon.setText(Html.fromHtml("&#xe01f;"));

        selectHotelButtonIcon2 = view.findViewById(R.id.multi_digital_key_select_button_icon2);
        selectHotelButtonIcon2.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon2.setText(Html.fromHtml("&#xe623;"));

        selectHotelButtonLabel = view.findViewById(R.id.multi_digital_key_select_button_label);
        selectHotelButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);

        continueButton = view.findViewById(R.id.multi_digital_key_select_continue_button);
        continueButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToKey();
            }
        });

        continueButtonLabel = view.findViewById(R.id.multi_digital_key_select_continue_button_label);
        continueButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
        continueButtonLabel.setText(R.string.continue_button);

        spinner = view.findViewById(R.id.multi_digital_key_select_spinner);
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is always the blank entry added in setUpSpinnerData, so choosing it takes
            // the else branch below.
            selectedProperty = parent.getItemAtPosition(position).toString();
            if (selectedProperty.length() > 0) {
                selectHotelButtonLabel.setText(selectedProperty);
                selectHotelButtonLabel.setTextSize(16);
                // The position is saved rather than the name, so restoring it is only correct
                // while the list keeps the same filtering and order.
                Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, true);
                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, position);
            } else {
                // The blank entry brings back the prompt label at its larger size.
                selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);
                selectHotelButtonLabel.setTextSize(20);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Builds the spinner entries from properties, leaving out every property whose
     * restrictSelection is true.
     */
    private void setUpSpinnerData() {
        List<String> spinnerArray =  new ArrayList<String>();
        for (int index = 0; index < properties.size(); index++) {
            if (!properties.get(index).getRestrictSelection()) {
                spinnerArray.add(properties.get(index).getName());
            }
        }
        // Sorted names with a blank entry first, meaning "nothing selected"
        Collections.sort(spinnerArray);
        // Reversing, appending and reversing again puts the blank entry at index 0. For example,
        // ["B","A"] sorts to ["A","B"], reverses to ["B","A"], becomes ["B","A",""], and reverses
        // to ["","A","B"].
        Collections.reverse(spinnerArray);
        spinnerArray.add("");
        Collections.reverse(spinnerArray);
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(MainActivity.mainActivityInstance, android.R.layout.simple_spinner_dropdown_item, spinnerArray );
        spinner.setAdapter(adapter);

        // Restores the last saved position. If the list has shrunk, for example saved index 5 with
        // only 3 entries, the index falls back to 0 and both saved values are cleared.
        if (Utils.getDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance)) {
            int index = Utils.getDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance);
            if (index >= spinnerArray.size()) {
                index = 0;
                Utils.saveDigitalKeyPropertyWasSelected(MainActivity.mainActivityInstance, false);
                Utils.saveDigitalKeyPropertyInitialSelection(MainActivity.mainActivityInstance, 0);
            }

            // Selecting an item runs spinnerListener, which sets selectedProperty and the button
            // label for the restored entry.
            spinner.setSelection(index);
        }
    }

    /**
     * Runs only when validate passes. The progress dialog is opened and closed within this same
     * call.
     */
    private void goToKey() {
        if(validate()) {
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            Property property = null;
            // Looks the property up by display name among the selectable ones, as the spinner lists
            // them. The first such property with that name wins.
            for (int i = 0; i < properties.size(); i ++) {
                // The restrictSelection check repeats the filter in setUpSpinnerData, so the name
                // is matched against the same entries that the spinner lists.
                if (!properties.get(i).getRestrictSelection() && properties.get(i).getName().equals(selectedProperty)) {
                    property = properties.get(i);
                    break;
                }
            }
            // When no property matches the name, nothing changes apart from the progress dialog
            // opening and closing.
            if (property != null) {
                // The link is stored under "linkToLoad" before ConfigureSingleApp runs for the
                // property's client name.
                Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", "/digitalKey");
                MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);
            }
            Progresser.close();
        }
    }

    /**
     * The only rule checked is that a non-empty property name is selected. msg is never null here,
     * so the null check always passes.
     */
    private boolean validate(){
        String msg = "";
        if (selectedProperty == null || selectedProperty.length() == 0) {
            msg = MainActivity.mainActivityInstance.getString(R.string.multi_digital_key_select_hotel);
        }
        if (msg != null && msg.length() > 0) {
            showAlert(msg);
            return false;
        }
        return true;
    }

    private void showAlert(String msg) {
        AlertDialog.Builder dialog;
        // On API 21 and above the builder uses the Material alert theme, and older versions get
        // the default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(MainActivity.mainActivityInstance);
        }
        // The message is parsed as HTML, and the OK button only dismisses the dialog.
        dialog.setMessage(Html.fromHtml(msg)).setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
