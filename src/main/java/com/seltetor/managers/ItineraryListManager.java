package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.ItineraryItem;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The guest's itinerary: the items added from listings, events and content pages, kept in the
 * shared preferences as JSON.
 */
public class ItineraryListManager {

    private static final String ITINERARY_LIST = "ITINERARY_LIST";

    private static ItineraryListManager manager;

    private final Gson gson = new Gson();
    /**
     * Empty until loadData runs, whatever is stored.
     */
    private List<ItineraryItem> items = new ArrayList<ItineraryItem>();

    private ItineraryListManager() {
    }

    public static synchronized ItineraryListManager getManager() {
        // Lazy and synchronized, so every caller gets the same instance and list.
        if (manager == null) {
            manager = new ItineraryListManager();
        }
        return manager;
    }

    /**
     * Reads the stored itinerary; nothing stored gives an empty one.
     */
    public void loadData(Context context) {
        String json = Utils.getSharePersistent(context, ITINERARY_LIST);
        List<ItineraryItem> stored = null;
        if (!StringUtils.isEmpty(json)) {
            stored = gson.fromJson(json, new TypeToken<List<ItineraryItem>>(){}.getType());
        }
        // The stored list replaces the one in memory; unsaved changes to the old list are lost.
        items = stored != null ? stored : new ArrayList<ItineraryItem>();
    }

    public List<ItineraryItem> getItems() {
        // This is the live list. Changes made through it are stored only when addItem next saves.
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Items are the same when they hold the same data.
     */
    public boolean inItinerary(ItineraryItem item) {
        // Gson writes fields in a fixed order and leaves out nulls, so equal data gives equal text
        // whatever the object identity.
        String json = gson.toJson(item);
        for (ItineraryItem i : items) {
            if (gson.toJson(i).equals(json)) {
                return true;
            }
        }
        return false;
    }

    public void addItem(Context context, ItineraryItem item) {
        // No duplicate check is made here; AddToItineraryListener checks inItinerary first.
        items.add(item);
        // The whole list is written again on every add.
        Utils.saveSharePersistentList(context, ITINERARY_LIST, items);
    }
}
