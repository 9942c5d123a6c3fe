package com.seltetor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies fonts from the app's assets, e.g. "fonts/ProximaNova-Reg.otf".
 */
public class TypefaceUtils {

    /**
     * Each call loads a new Typeface. A path that is not in the assets makes createFromAsset
     * throw.
     */
    public static void setTypeface(Context context, TextView view, String assetPath) {
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
    }
}
