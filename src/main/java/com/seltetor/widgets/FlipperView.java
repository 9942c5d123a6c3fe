package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * The home screen's gallery slideshow: the added pages fade from one to the next every few
 * seconds.
 */
public class FlipperView extends ViewFlipper {

    /**
     * Each page stays for this many milliseconds, which is four seconds.
     */
    private static final int FLIP_INTERVAL = 4000;

    public FlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(FLIP_INTERVAL);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    /**
     * Adds a page; from the second page on the slideshow runs.
     */
    public void addFlipperView(View view) {
        addView(view);
        // A single page has nothing to flip to, so flipping starts only once a second page is
        // added.
        if (getChildCount() > 1) {
            startFlipping();
        }
    }
}
