/*
 * Reuses the events screen for discounts: getData fetches discounts instead of events and turns
 * each one into an Event. It then passes the list to the inherited show, which marks the data
 * loaded and fills EventAdapter.
 */
package com.seltetor.fragments.explore;

import com.seltetor.models.Discount;
import com.seltetor.models.Event;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ExploreAPI;
import com.seltetor.sdk.ModelResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Local discounts screen: the area's discounts, shown in EventAdapter's explore_discounts_item
 * rows as events without dates of their own.
 */
public class ExploreDiscountsFragment extends ExploreEventsFragment {

    public static final String Tag = "Explore Area-Discounts";

    @Override
    protected void getData() {
        new ExploreAPI(getActivity()).discounts(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                List<Discount> discounts = result.getList();
                // A null list returns before show, so dataGetted stays false and the next view
                // creation requests the discounts again.
                if (discounts == null) return;
                List<Event> list = new ArrayList<Event>();
                // One event per discount, in the order received; three discounts give three rows,
                // each named after its discount title.
                for (Discount d : discounts) {
                    Event event = new Event();
                    event.setName(d.getDiscountTitle());
                    event.setDiscountContent(d.getDiscountContent());
                    event.setStartDate(d.getStartDate());
                    event.setEndDate(d.getEndDate());
                    event.setWebsite(d.getWebsite());
                    event.setWebsiteLabel(d.getWebsiteLabel());
                    event.setUseInternalWebBrowser(d.useInternalWebBrowser());
                    // Given an empty list rather than left unset, so each event carries no dates
                    // of its own instead of a null list.
                    event.setEventDates(new ArrayList<Event.EventDate>());
                    list.add(event);
                }
                show(list);
            }
        });
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
