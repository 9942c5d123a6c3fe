/*
 * Offers the basic property data both fresh and cached, and the full data only cached. The cached
 * calls go through getWithCache, keyed by client name, path and parameters.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;

/**
 * The current property's basic contact data and its full data with settings.
 */
public class PropertyAPI extends BaseAPI {

    public PropertyAPI(Context context) {
        super(context);
    }

    /**
     * Always goes to the server and never writes the cache, so a later dataBasicWithCache may
     * still replay an older answer.
     */
    public void dataBasic(HttpCallback callback) {
        client.get(url("Property/Basic"), null, objectAnswer(callback, PropertyBasicInfo.class));
    }

    public void dataBasicWithCache(HttpCallback callback) {
        getWithCache("Property/Basic", null, objectAnswer(callback, PropertyBasicInfo.class));
    }

    public void dataWithCache(HttpCallback callback) {
        getWithCache("Property", null, objectAnswer(callback, PropertyData.class));
    }
}
