/*
 * Carries the app's screen template as Gson parses it; each field name must match its JSON key
 * exactly, capital letters included. The home-screen and lower-level backgrounds each pair a flag
 * with an image URL. Title-bar, button, opacity and tile settings sit beside them. Every field has
 * a getter, and only the two tile fields also have setters, so they are the only values that can
 * change after parsing.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Screen template of the app (SingleAppConfig.ScreenConfig); Utils.applyScreenSettings also
 * returns one holding only the tile settings.
 */
public class ScreenConfig extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Keys missing from the JSON leave the flags false, the numbers 0 and the strings null.
     */
    private boolean HasHomescreenBackgroundImage;
    private String HomeScreenBackgroundImageUrl;
    private boolean HasTransparentTitleBar;
    private String HomeScreenButtonLink;
    private String HomeScreenButtonLabel;
    private boolean HasLowerLevelBackgroundImage;
    private String LowerLevelBackgroundImageUrl;
    private double ImageBackgroundOpacity;
    private boolean HasTransparentTiles;
    /**
     * Kept as the server's plain int; nothing in this class reads any meaning into its values.
     */
    private int TilePresentation;

    public boolean getHasHomescreenBackgroundImage() {
        return HasHomescreenBackgroundImage;
    }

    public String getHomeScreenBackgroundImageUrl() {
        return HomeScreenBackgroundImageUrl;
    }

    public boolean getHasTransparentTitleBar() {
        return HasTransparentTitleBar;
    }

    public String getHomeScreenButtonLink() {
        return HomeScreenButtonLink;
    }

    public String getHomeScreenButtonLabel() {
        return HomeScreenButtonLabel;
    }

    public boolean getHasLowerLevelBackgroundImage() {
        return HasLowerLevelBackgroundImage;
    }

    public String getLowerLevelBackgroundImageUrl() {
        return LowerLevelBackgroundImageUrl;
    }

    public double getImageBackgroundOpacity() {
        return ImageBackgroundOpacity;
    }

    public boolean getHasTransparentTiles() {
        return HasTransparentTiles;
    }

    public void setHasTransparentTiles(boolean hasTransparentTiles) {
        this.HasTransparentTiles = hasTransparentTiles;
    }

    public int getTilePresentation() {
        return TilePresentation;
    }

    /**
     * This setter and setHasTransparentTiles write into this same instance, so a change shows to
     * every holder of the object.
     */
    public void setTilePresentation(int tilePresentation) {
        this.TilePresentation = tilePresentation;
    }
}
