package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

/**
 * A TextView in the app's font: the asset named by the layout's app:typefaceAsset (e.g.
 * "fonts/Streamline.ttf" for icon glyphs), or ProximaNova regular.
 */
public class GDTextView extends TextView {

    /**
     * Package-visible so that GDButton falls back to the same font.
     */
    static final String DEFAULT_TYPEFACE = "fonts/ProximaNova-Reg.otf";

    public GDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GDTextView);
        // This is null when the layout sets no typefaceAsset. The value is read before recycle,
        // since the array must not be used afterwards.
        String typeface = a.getString(R.styleable.GDTextView_typefaceAsset);
        a.recycle();
        TypefaceUtils.setTypeface(context, this, typeface != null ? typeface : DEFAULT_TYPEFACE);
    }
}
