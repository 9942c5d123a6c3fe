package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.widgets.MultiNavigation;
import com.squareup.picasso.Picasso;

/**
 * The group's hotels under a title (hotel directory, hotels near me, hotel search, contact list):
 * the properties that MultiPropertyCategoriesAPI answers for a location and search text, one
 * multi_hotel_directory_property row each; a tap on a row switches into that property's app, as
 * on the home screen's properties table.
 */
public abstract class MultiPropertyListFragment extends BaseFragment {

    /**
     * Protected so subclasses can find their own views in onViewCreated.
     */
    protected View view;
    private LinearLayout rows;

    /** The title shown above the list. */
    protected abstract String getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.multi_property_list, null);
        ((MultiNavigation) view.findViewById(R.id.multiNavigation)).setMultiNavigationTitle(getTitle());
        rows = view.findViewById(R.id.multi_property_list_container);
        return view;
    }

    @Override
    protected void getData() {
        // Default load: no location and no search text, so every property in the server's order.
        load(0.0, 0.0, "");
    }

    /** Lists the properties matching the search text, nearest first for a location other than 0,0. */
    protected void load(double latitude, double longitude, String search) {
        new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance).properties(0, latitude, longitude, search, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // Old rows are cleared first, so a new search replaces the list instead of
                // appending to it.
                rows.removeAllViews();
                for (Property property : ((MultiProperty) result.getObj()).getProperties()) {
                    rows.addView(row(property));
                }
            }
        });
    }

    private View row(final Property property) {
        // Inflated against rows with attachToRoot false, so its layout parameters apply and
        // addView attaches it.
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.multi_hotel_directory_property, rows, false);
        Picasso.with(getActivity()).load(property.getListingImage()).placeholder(R.drawable.multi_app_listing_background)
                .into((ImageView) row.findViewById(R.id.directory_property_main_image));
        ((TextView) row.findViewById(R.id.directory_property_name)).setText(property.getName());
        ((TextView) row.findViewById(R.id.directory_property_address)).setText(property.getCity() + ", " + property.getState());
        // Distance is hidden on every row, even when a location was given.
        row.findViewById(R.id.directory_property_distance).setVisibility(View.GONE);
        // Price shows only when the property allows it and has one; toBigInteger drops the
        // fraction, e.g. 129.99 shows as 129.
        if (property.getShowPrice() && property.getPrice() != null) {
            ((TextView) row.findViewById(R.id.property_price)).setText(property.getPrice().toBigInteger().toString());
            ((TextView) row.findViewById(R.id.property_price_currency)).setText(property.getCurrency());
            row.findViewById(R.id.property_price_container).setVisibility(View.VISIBLE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);
            }
        });
        return row;
    }
}
