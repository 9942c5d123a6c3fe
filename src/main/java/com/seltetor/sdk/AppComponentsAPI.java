package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.BrandingItem;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MenuItem;

/**
 * The single-property app's home tiles, side menu items, branding and external page links, all
 * kept in CacheManager once fetched.
 */
public class AppComponentsAPI extends BaseAPI {

    public AppComponentsAPI(Context context) {
        super(context);
    }

    public void homeMenuItemsWithCache(HttpCallback callback) {
        // A null params puts "null" in the cache key; each path is cached once per client name.
        getWithCache("AppComponents/HomeMenuItems", null, listAnswer(callback, MenuItem.class));
    }

    /**
     * Branding is one object, not a list, hence objectAnswer.
     */
    public void brandingItemsWitchCache(HttpCallback callback) {
        getWithCache("AppComponents/Branding", null, objectAnswer(callback, BrandingItem.class));
    }

    public void externalPageLinksWithCache(HttpCallback callback) {
        getWithCache("AppComponents/ExternalPageLinks", null, objectAnswer(callback, ExternalPageLink.class));
    }

    /** The caller's flag, whose meaning its call site does not show, is passed on as "Flag". */
    public void settingsItemsWithCache(boolean flag, HttpCallback callback) {
        // The flag is part of the cache key, so true and false are cached apart.
        getWithCache("AppComponents/SettingsItems", params("Flag", flag), listAnswer(callback, MenuItem.class));
    }
}
