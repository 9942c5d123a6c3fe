package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.ShareDataItem;

/**
 * The texts for sharing the app, answered as a map from share type ("Email", ...) to its subject
 * and body.
 */
public class ShareAPI extends BaseAPI {

    public ShareAPI(Context context) {
        super(context);
    }

    /**
     * onShareDataRecieved and onShareFailed are the caller's own markers (it passes 0, 0); they
     * are not part of the request.
     */
    public void getShareData(String type, String customerSource, int onShareDataRecieved, int onShareFailed, HttpCallback callback) {
        // Parsed into a map of ShareDataItem values, which ShareData.getShareDataForType casts to.
        client.get(url("Share"), params("Type", type, "CustomerSource", customerSource), mapAnswer(callback, ShareDataItem.class));
    }
}
