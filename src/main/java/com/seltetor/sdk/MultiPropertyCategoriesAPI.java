package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.MultiProperty;

/**
 * The group's properties, narrowed by category (0 for all) and search text, nearest first when a
 * location other than 0,0 is given.
 */
public class MultiPropertyCategoriesAPI extends BaseAPI {

    public MultiPropertyCategoriesAPI(Context context) {
        super(context);
    }

    public void properties(int categoryId, double latitude, double longitude, String search, HttpCallback callback) {
        // Doubles are sent as String.valueOf text, e.g. 0 as "0.0" and 51.5 as "51.5"; a null
        // search is sent as empty text.
        client.get(url("MultiPropertyCategories/Properties"),
                params("CategoryId", categoryId, "Latitude", latitude, "Longitude", longitude, "Search", search),
                objectAnswer(callback, MultiProperty.class));
    }
}
