/*
 * Builds the chooser from the server's property list. getData keeps the full list in properties
 * and fills the spinner with the sorted names of the unrestricted properties, led by a blank
 * entry. The button opens the spinner, and each selection's name is copied onto the button label.
 * Continue looks the selected name up in the kept list; on a match it stores the subclass's link
 * under linkToLoad and then switches to that property's app. Otherwise it shows an error prompt.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.seltetor.widgets.dialogs.Prompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chooser in the pattern of MultiDigitalKeySelectPropertyFragment and
 * MultiReservationSelectPropertyFragment: pick one of the selectable properties, then continue
 * into that property's app, which opens at the chooser's link.
 */
public abstract class MultiSelectPropertyFragment extends BaseFragment {

    public static final String Tag = "Choose Your Property";
    /**
     * Holds the full server list, restricted properties included; it is null until the first load
     * succeeds, which goToProperty checks.
     */
    private List<Property> properties;
    private Spinner spinner;

    /** The link the property's app opens at. */
    protected abstract String getLink();

    /**
     * String resource id of the heading, set on the heading view in onCreateView.
     */
    protected abstract int getHeading();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_reservation_select_property, null);
        ((MultiNavigation) view.findViewById(R.id.multiNavigation)).setMultiNavigationTitle(Tag);
        ((TextView) view.findViewById(R.id.multi_reservation_select_heading)).setText(getHeading());
        final TextView label = view.findViewById(R.id.multi_reservation_select_button_label);
        spinner = view.findViewById(R.id.multi_reservation_select_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The blank first entry gives an empty name, e.g. position 0 gives "", so the
                // label falls back to the select-hotel prompt.
                String name = parent.getItemAtPosition(position).toString();
                if (name.length() > 0) {
                    label.setText(name);
                } else {
                    label.setText(R.string.multi_search_widget_select_hotel_label);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view.findViewById(R.id.multi_reservation_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible button only opens the spinner's dropdown; the spinner itself holds
                // the choice that continue reads.
                spinner.performClick();
            }
        });
        View continueButton = view.findViewById(R.id.multi_reservation_select_continue_button);
        continueButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProperty();
            }
        });
        return view;
    }

    @Override
    protected void getData() {
        // Same arguments as the shared property list's default load, so every property of the
        // group comes back.
        new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance).properties(0, 0.0, 0.0, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                properties = ((MultiProperty) result.getObj()).getProperties();
                // The selectable names in order, after a blank entry meaning "nothing chosen".
                List<String> names = new ArrayList<String>();
                for (Property property : properties) {
                    if (!property.getRestrictSelection()) {
                        names.add(property.getName());
                    }
                }
                // Sorts before inserting the blank so the blank stays at index 0, e.g. [Oak, Elm]
                // becomes ["", Elm, Oak].
                Collections.sort(names);
                names.add(0, "");
                spinner.setAdapter(new ArrayAdapter<String>(MainActivity.mainActivityInstance, android.R.layout.simple_spinner_dropdown_item, names));
            }
        });
    }

    private void goToProperty() {
        Object name = spinner.getSelectedItem();
        // Before the load finishes, properties is null, and the blank entry matches no property
        // unless one has an empty name, so both cases reach the error prompt.
        if (properties != null && name != null) {
            // When two properties share a name, the first in server order wins.
            for (Property property : properties) {
                if (property.getName().equals(name)) {
                    // Saved before the switch, so the link is already stored when
                    // ConfigureSingleApp runs.
                    Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", getLink());
                    MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);
                    return;
                }
            }
        }
        // Reached when there is no list yet, no selection, the blank choice, or a name not in the
        // list.
        Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.multi_digital_key_select_hotel));
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
