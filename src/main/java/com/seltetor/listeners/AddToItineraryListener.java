package com.seltetor.listeners;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Event;
import com.seltetor.models.ItineraryItem;

import java.util.List;

/**
 * Adds an item to the stored itinerary on click and relabels the button "in itinerary". The label
 * is the button itself (a Button) or a separate text view inside a button layout.
 */
public class AddToItineraryListener implements View.OnClickListener {

    private final Context context;
    private final ItineraryItem item;
    private final TextView label;

    /**
     * The button argument is not kept. Only label is relabelled, so it must not be null.
     */
    public AddToItineraryListener(Context context, ItineraryItem item, View button, TextView label) {
        this.context = context;
        this.item = item;
        this.label = label;
    }

    /**
     * For an event row; the item already carries the event, so its dates are not used here.
     */
    public AddToItineraryListener(Context context, ItineraryItem item, TextView button, List<Event.EventDate> futureEventDates) {
        // The TextView is both the clicked view and the label that changes.
        this(context, item, button, button);
    }

    public AddToItineraryListener(Context context, ItineraryItem item, TextView button) {
        this(context, item, button, button);
    }

    @Override
    public void onClick(View v) {
        ItineraryListManager manager = ItineraryListManager.getManager();
        // The check keeps repeated taps from adding the same item twice.
        if (!manager.inItinerary(item)) {
            manager.addItem(context, item);
        }
        // Set even when the item was already there, so the label matches the stored state.
        label.setText(context.getString(R.string.in_itineraty));
    }
}
