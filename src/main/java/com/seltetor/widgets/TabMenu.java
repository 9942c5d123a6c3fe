package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.seltetor.fragments.MainActivity;

/**
 * The tab bar under the single-property screens. MainActivity hides it on the multi-property
 * screens and shows it again after a login or logout.
 */
public class TabMenu extends LinearLayout {

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getToolbarItems(MainActivity activity, boolean show) {
        // False uses GONE, so the bar gives up its space in the layout instead of leaving a gap.
        setVisibility(show ? VISIBLE : GONE);
    }
}
