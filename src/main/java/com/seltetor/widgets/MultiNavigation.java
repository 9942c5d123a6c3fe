/*
 * Builds the bar's two children in code: a tappable back glyph that pops the main activity's back
 * stack, then a one-line title that fills the remaining width. The colours are read from
 * MultiAppConfig once, in the constructor, so a colour change made later does not reach a bar that
 * already exists.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;

/**
 * The top bar of the multi-property screens, which have no title bar: a back button and the
 * screen's title, in the group's title bar colours.
 */
public class MultiNavigation extends LinearLayout {

    /**
     * The only child kept in a field, because setMultiNavigationTitle is the one thing that
     * changes after construction.
     */
    private final TextView title;

    public MultiNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12dp converted to pixels for this display; the same value pads the bar on all sides and
        // separates the back glyph from the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));
        int textColor = MultiAppConfig.getInstance().colorForKey("title_bar_text");

        TextView back = new TextView(context);
        back.setText("\u2039");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        back.setTextColor(textColor);
        back.setPadding(0, 0, padding, 0);
        back.setContentDescription("Back");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches the activity through the static MainActivity instance rather than this
                // view's context, so that field must be set before the glyph is tapped.
                MainActivity.mainActivityInstance.popBackStack();
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(textColor);
        title.setSingleLine(true);
        // Width 0 with weight 1 gives the title whatever space the back glyph leaves, and
        // setSingleLine keeps a long title from making the bar taller.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setMultiNavigationTitle(String text) {
        title.setText(text);
    }
}
