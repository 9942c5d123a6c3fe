package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

/**
 * A Button in the app's font: the asset named by the layout's app:typefaceAsset, or ProximaNova
 * regular.
 */
public class GDButton extends Button {

    public GDButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GDButton);
        // This is null when the layout sets no typefaceAsset, and the default font then applies.
        String typeface = a.getString(R.styleable.GDButton_typefaceAsset);
        // The value is read before recycle, because the array must not be used afterwards.
        a.recycle();
        TypefaceUtils.setTypeface(context, this, typeface != null ? typeface : GDTextView.DEFAULT_TYPEFACE);
    }
}
