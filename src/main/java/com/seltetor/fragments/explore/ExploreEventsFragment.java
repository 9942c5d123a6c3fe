/*
 * Lists local events. getData requests them through ExploreAPI, show stores the list and marks it
 * loaded, and updateUi appends it to the EventAdapter built in onCreateView. The response arrives
 * after the view exists; show draws only while a view is present, and a later view creation draws
 * the stored list through BaseFragment's onViewCreated.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seltetor.R;
import com.seltetor.adapters.EventAdapter;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.models.Event;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ExploreAPI;
import com.seltetor.sdk.ModelResult;

import java.util.List;

/**
 * Local events screen: the area's events through EventAdapter, each one can be added to the
 * itinerary.
 */
public class ExploreEventsFragment extends BaseFragment {

    public static final String Tag = "Explore Area-Events";

    private EventAdapter adapter;
    /**
     * Protected so that subclasses such as the discounts screen end up here through show with
     * their converted list.
     */
    protected List<Event> events;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.explore_listing, container, false);
        // A new adapter for each view creation, so when the view is rebuilt with data already
        // loaded, updateUi fills an empty adapter instead of adding to an old one.
        adapter = new EventAdapter(getActivity());
        ((ListView) v.findViewById(R.id.explore_list)).setAdapter(adapter);
        return v;
    }

    @Override
    protected void getData() {
        new ExploreAPI(getActivity()).events(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                show(result.getList());
            }
        });
    }

    /** The loaded events are shown (when the view is there). */
    protected void show(List<Event> list) {
        events = list;
        // A null response leaves dataGetted false, so the next view creation calls getData again.
        dataGetted = events != null;
        // The view is null when the response comes after it was destroyed; the list is kept and
        // shown once onViewCreated finds dataGetted set.
        if (dataGetted && getView() != null) {
            updateUi();
        }
    }

    @Override
    protected void updateUi() {
        adapter.addItems(events);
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
