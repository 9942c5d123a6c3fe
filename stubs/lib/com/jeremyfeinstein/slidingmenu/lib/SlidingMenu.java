// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
// serves: a small working replacement with only the members the app calls. The activity's content
// stays in front; the menu view lies on the chosen side, shown or hidden as a whole (no dragging).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int behindOffset;
    private View menu;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Any mode value is stored here; the real SlidingMenu throws IllegalStateException for a mode
     * other than LEFT, RIGHT or LEFT_RIGHT.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The menu is as wide as the screen less this offset, so a strip of the content stays seen. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setTouchModeAbove(int touchMode) {
        // The menu opens and closes only through showMenu and showContent here.
    }

    public void setFadeDegree(float degree) {
        // No sliding, so there is nothing to fade.
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
        addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
        view.setVisibility(View.GONE);
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    public void showMenu() {
        if (menu != null) {
            menu.bringToFront();
            menu.setVisibility(View.VISIBLE);
        }
    }

    public void showContent() {
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }
}
