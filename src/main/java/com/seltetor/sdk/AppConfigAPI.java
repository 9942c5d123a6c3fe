package com.seltetor.sdk;

import android.content.Context;

/**
 * The app configuration of the current client: one property's (SingleAppConfig) or its group's
 * (MultiAppConfig).
 */
public class AppConfigAPI extends BaseAPI {

    public AppConfigAPI(Context context) {
        super(context);
    }

    public void SingleAppConfig(HttpCallback callback) {
        // Not cached: every call asks the server, unlike the AppComponents calls.
        client.get(url("AppConfig/Single"), null, objectAnswer(callback, com.seltetor.config.SingleAppConfig.class));
    }

    public void MultiAppConfig(HttpCallback callback) {
        client.get(url("AppConfig/Multi"), null, objectAnswer(callback, com.seltetor.config.MultiAppConfig.class));
    }
}
