/*
 * Holds one screen's own settings, read-only once Gson fills them from JSON keys spelled like the
 * fields. Its background is a single flag and URL, where ScreenConfig keeps separate home-screen
 * and lower-level images.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Screen-level settings of a Screen; when active they replace the ScreenConfig template.
 */
public class ScreenConfigDetails extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * A key the server leaves out reads as false here, so an unsent IsActive counts as inactive.
     */
    private boolean IsActive;
    private boolean HasImageBackground;
    private String ImageBackgroundUrl;
    private double ImageBackgroundOpacity;
    private boolean HasTransparentTiles;
    private int TilePresentation;
    private boolean HasTransparentTitleBar;

    public boolean getIsActive() {
        return IsActive;
    }

    public boolean getHasImageBackground() {
        return HasImageBackground;
    }

    public String getImageBackgroundUrl() {
        return ImageBackgroundUrl;
    }

    public double getImageBackgroundOpacity() {
        return ImageBackgroundOpacity;
    }

    public boolean getHasTransparentTiles() {
        return HasTransparentTiles;
    }

    public int getTilePresentation() {
        return TilePresentation;
    }

    public boolean getHasTransparentTitleBar() {
        return HasTransparentTitleBar;
    }
}
