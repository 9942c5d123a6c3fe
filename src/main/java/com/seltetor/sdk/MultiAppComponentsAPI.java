/*
 * Fetches the multi-property home menu with a GET whose only parameter is IsMultiApp. The answer
 * arrives as one MultiHomeMenuConfig and, unlike the AppComponentsAPI calls, skips the cache.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.MultiHomeMenuConfig;

/**
 * The multi-property home screen's menu configuration.
 */
public class MultiAppComponentsAPI extends BaseAPI {

    public MultiAppComponentsAPI(Context context) {
        super(context);
    }

    public void homeMenuItems(HttpCallback callback, boolean isMultiApp) {
        client.get(url("MultiAppComponents/HomeMenuItems"), params("IsMultiApp", isMultiApp), objectAnswer(callback, MultiHomeMenuConfig.class));
    }
}
