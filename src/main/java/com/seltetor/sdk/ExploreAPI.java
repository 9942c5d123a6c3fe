package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.Discount;
import com.seltetor.models.Event;
import com.seltetor.models.ListingItem;

import java.nio.charset.StandardCharsets;

/**
 * The explore screens' data: a menu item's listings, the area's events and discounts, and an RSS
 * feed's text.
 */
public class ExploreAPI extends BaseAPI {

    public ExploreAPI(Context context) {
        super(context);
    }

    /** The listings of the menu item with this link target and component type. */
    public void listings(String linkTarget, int componentTypeId, HttpCallback callback) {
        // componentTypeId is sent as its decimal text, e.g. 7 as "7".
        client.get(url("Explore/Listings"), params("LinkTarget", linkTarget, "ComponentTypeId", componentTypeId),
                listAnswer(callback, ListingItem.class));
    }

    public void events(HttpCallback callback) {
        client.get(url("Explore/Events"), null, listAnswer(callback, Event.class));
    }

    public void discounts(HttpCallback callback) {
        client.get(url("Explore/Discounts"), null, listAnswer(callback, Discount.class));
    }

    /** The feed at the URL, as its text through getObj. */
    public void rssFeed(String feedUrl, final HttpCallback callback) {
        // feedUrl is used as given, not through url(), and the answer is neither cached nor
        // parsed. Unlike Answer, this needs a non-null callback.
        client.get(feedUrl, null, new GDHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // The raw feed text, left for the caller to parse.
                callback.onSuccess(new ModelResult(response, null, null));
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody) {
                callback.onFailure(statusCode, responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
            }
        });
    }
}
