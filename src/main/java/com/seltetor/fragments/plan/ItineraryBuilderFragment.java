/*
 * Reloads the itinerary manager's data each time the view is built and turns every item into a
 * two-line row, with the name over a detail line, in the explore_listing layout's list through a
 * SimpleAdapter. The rows stay fixed until the view is built again, and showStartTitle runs on
 * each resume.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Itinerary screen shown once the itinerary has items: each added item with its dates or address.
 */
public class ItineraryBuilderFragment extends BaseFragment {

    public static final String Tag = "Plan-Itinerary Builder";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.explore_listing, container, false);
        // Called before getItems so the items read next are the ones just loaded.
        ItineraryListManager.getManager().loadData(getActivity());
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (ItineraryItem item : ItineraryListManager.getManager().getItems()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", item.getName());
            String start = item.getStartDate(), end = item.getEndDate();
            // Shows the address when the start date is empty, one date when start equals end, e.g.
            // start A and end A gives "A", and otherwise "A - B".
            row.put("detail", StringUtils.isEmpty(start) ? item.getAddress() : start.equals(end) ? start : start + " - " + end);
            rows.add(row);
        }
        ((ListView) v.findViewById(R.id.explore_list)).setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return v;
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
