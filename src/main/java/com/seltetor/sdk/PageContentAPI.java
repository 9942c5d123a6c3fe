package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CustomPageContent;

/**
 * The content of a custom page by its id.
 */
public class PageContentAPI extends BaseAPI {

    public PageContentAPI(Context context) {
        super(context);
    }

    public void customPageContent(int customId, HttpCallback callback) {
        // The id goes in the path, e.g. 42 gives "PageContent/42".
        client.get(url("PageContent/" + customId), null, objectAnswer(callback, CustomPageContent.class));
    }
}
