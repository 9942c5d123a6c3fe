/*
 * Abstract base of the listing screens. onCreate takes the menu item from the arguments,
 * onCreateView builds the list on a ListingAdapter and shows the disclaimer and filter when stored
 * settings ask for them, getData fetches the item's listings, and updateUi adds them, sorting by
 * distance once the location is usable. As the location listener it recomputes every listing's
 * distance and sorts again once a position is known. Subclasses supply only the screen name.
 */
package com.seltetor.fragments.explore;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.adapters.ListingAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.models.Filter;
import com.seltetor.models.ListingItem;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ExploreAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.util.List;

/**
 * A listing screen (dining, shopping, attractions, transport, local info): its menu item's
 * listings through ListingAdapter, sorted by distance once the location is allowed and known, with
 * the listing filter and disclaimer when the property shows them.
 */
public abstract class ExploreListingFragment extends BaseFragment implements LocationRequestFragment.LocationRequestListener {

    /** Menu item this screen was opened from. */
    protected MenuItem menuItem;
    private ListingAdapter adapter;
    private List<ListingItem> listings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments menuItem stays null, and getData then requests listings with no
            // target and type 0.
            menuItem = (MenuItem) arguments.getSerializable("MenuItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.explore_listing, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        // A new adapter for each view creation, so a rebuilt view with data already loaded gets
        // the listings through updateUi into an empty adapter.
        adapter = new ListingAdapter(activity, this);
        ((ListView) v.findViewById(R.id.explore_list)).setAdapter(adapter);

        String disclaimer = Utils.getSharePersistent(activity, "LISTINGS_DISCLAIMER");
        // A missing or empty stored disclaimer leaves its view as the layout defines it.
        if (!StringUtils.isEmpty(disclaimer)) {
            TextView disclaimerView = v.findViewById(R.id.listing_disclaimer);
            disclaimerView.setText(disclaimer);
            disclaimerView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
            disclaimerView.setVisibility(View.VISIBLE);
        }
        // The filter section and its apply listener are set up only when this stored setting is
        // true.
        if (Utils.getSharePersistentBoolean(activity, "SHOW_LISTINGS_FILTER")) {
            final View filterView = v.findViewById(R.id.listing_filter);
            filterView.setVisibility(View.VISIBLE);
            v.findViewById(R.id.filter_apply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Built at tap time from the two bars' current ratings, for example 3.5 stars
                    // and 2.0 for price, and handed to the adapter to apply.
                    Filter filter = new Filter();
                    filter.setStarRating(((RatingBar) filterView.findViewById(R.id.filter_star_rating)).getRating());
                    filter.setPriceRating(((RatingBar) filterView.findViewById(R.id.filter_price_rating)).getRating());
                    adapter.setFilter(filter);
                }
            });
        }
        return v;
    }

    @Override
    protected void getData() {
        String target = menuItem != null ? menuItem.getLinkTarget() : null;
        int typeId = menuItem != null ? menuItem.getTargetMobileAppComponentTypeId() : 0;
        new ExploreAPI(getActivity()).listings(target, typeId, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                listings = result.getList();
                // A null response leaves dataGetted false, so the next view creation requests
                // again; a view destroyed before the response is filled later through
                // onViewCreated.
                dataGetted = listings != null;
                if (dataGetted && getView() != null) {
                    updateUi();
                }
            }
        });
    }

    @Override
    protected void updateUi() {
        adapter.addItems(listings);
        // Without a usable location the listings stay in the order received.
        if (isLocated()) {
            adapter.sortNearby();
        }
    }

    /** Location allowed and known: then distances are from here and the list is sorted by them. */
    private boolean isLocated() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Location location = activity.getCurrentLocation();
        // A zero latitude or longitude counts as no fix: a location of 0.0, 12.5 returns false and
        // nothing is sorted.
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    /**
     * Accept in the location dialog (asks for the permission), and again once the location is
     * known: the distances are worked out anew from it and the list sorted.
     */
    @Override
    public void requestLocation() {
        MainActivity activity = (MainActivity) getActivity();
        // Before the view is created, or once detached, there is no adapter or activity to update.
        if (adapter == null || activity == null) return;
        // The adapter gets the activity's location even when it is not usable yet, so a later call
        // finds it in place.
        adapter.setLocation(activity);
        if (isLocated()) {
            // Each listing's distance is recomputed from the new position first, so the sort below
            // orders by current distances.
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.setDistance(adapter.getItem(i));
            }
            adapter.sortNearby();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showStartTitle();
    }
}
