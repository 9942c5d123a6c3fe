/*
 * Builds the whole tile in code from a size string: the height comes from dimension resources, and
 * whether the size is "Half" decides how the icon and label are laid out. The icon and label are
 * two white TextViews held in fields, and each setter after the constructor changes one of them or
 * the tile's background.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.utils.TypefaceUtils;

/**
 * A home screen tile: an icon glyph and a label on a coloured or image background. A "Full" tile
 * shows the icon above the label; a "Half" tile is half as tall (two stacked halves fill the slot
 * of one full tile) and shows the icon beside the label.
 */
public class RectButton extends LinearLayout {

    private final TextView icon;
    private final TextView label;

    public RectButton(Context context, String size) {
        super(context);
        int fullHeight = getResources().getDimensionPixelSize(R.dimen.rect_button_full_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.rect_button_padding);
        // Any other size string, null included, gives a full tile, since "Half".equals(null) is
        // false.
        boolean half = "Half".equals(size);
        // The gap between two stacked halves is taken out before halving, e.g. full 200px and
        // middle padding 10px give (200 - 10) / 2 = 95px per half, and 95 + 10 + 95 = 200. With an
        // odd remainder the integer division drops a pixel: 201px gives 95px halves and a total of
        // 200px.
        int height = half ? (fullHeight - getResources().getDimensionPixelSize(R.dimen.middle_padding)) / 2 : fullHeight;
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        setPadding(padding, padding, padding, padding);

        icon = new TextView(context);
        icon.setTextColor(Color.WHITE);
        // The icon always uses this glyph font; setTextTypeface changes only the label's font.
        TypefaceUtils.setTypeface(context, icon, "fonts/Streamline.ttf");
        label = new TextView(context);
        label.setTextColor(Color.WHITE);

        if (half) {
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            icon.setPadding(0, 0, padding, 0);
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            icon.setGravity(Gravity.CENTER);
            label.setGravity(Gravity.CENTER);
            addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The size is in raw pixels, not sp, so it does not follow the user's font scale;
     * setIconTextSize works the same way.
     */
    public void setButtonTextSize(int px) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setTextTypeface(String assetPath) {
        TypefaceUtils.setTypeface(getContext(), label, assetPath);
    }

    public void setIconTextSize(int px) {
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setButtonText(String text) {
        label.setText(text);
    }

    /**
     * Aligns only the label; the icon keeps the gravity set for its layout.
     */
    public void setTextGravity(int gravity) {
        label.setGravity(gravity);
    }

    public void setIcon(CharSequence text) {
        icon.setText(text);
    }

    /**
     * Replaces whatever background was set before, such as an image set by TileBackgroundUtils;
     * whichever call runs last decides what the tile shows.
     */
    public void setBgColor(int color) {
        setBackgroundColor(color);
    }
}
