/*
 * Menu entry holding display data (icon, label, description, colour, size and tile flags), a link
 * target with its browser flag, and custom-content data (id, type, script, buttons). Only some
 * fields have setters, so code can relabel or retarget an entry and change its id, type or
 * half-size stacking. The three-argument constructor sets only icon, label and link target,
 * leaving every flag false, the ints 0 and the rest null.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Menu entry (home tiles, side menu) and the navigation target handed to MainActivity.navigate.
 * Travels in Bundles, hence Serializable through BaseVO.
 */
public class MenuItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Icon;
    private String Label;
    private String LinkTarget;
    private boolean OpenInSystemBrowser;
    /**
     * No setter, so an entry built in code is never marked as custom content, even after
     * setCustomContentId.
     */
    private boolean IsCustomContent;
    /**
     * An int, so an unset id reads as 0.
     */
    private int CustomContentId;
    private String CustomContentType;
    private String CustomContentScript;
    private List<MenuItemButton> AppComponentButtons;
    /**
     * Also reads 0 when unset.
     */
    private int TargetMobileAppComponentTypeId;
    private String Description;
    /**
     * Reads false unless filled from outside, so an entry made with either constructor reports
     * itself as not visible.
     */
    private boolean IsVisible;
    private boolean UseImageBackground;
    private boolean StackHalfSize;
    /**
     * Free text; this class places no limit on its values.
     */
    private String Size;
    private boolean DisplayTileLabel;
    private String BackgroundColor;
    private String ImageBackgroundUrl;

    /**
     * Empty entry with every field at its default, to be filled through setters or from outside.
     */
    public MenuItem() {
    }

    public MenuItem(String icon, String label, String linkTarget) {
        this.Icon = icon;
        this.Label = label;
        this.LinkTarget = linkTarget;
    }

    public String getIcon() {
        return Icon;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        this.Label = label;
    }

    public String getLinkTarget() {
        return LinkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.LinkTarget = linkTarget;
    }

    public boolean isOpenInSystemBrowser() {
        return OpenInSystemBrowser;
    }

    public void setOpenInSystemBrowser(boolean openInSystemBrowser) {
        this.OpenInSystemBrowser = openInSystemBrowser;
    }

    /**
     * The accessor name keeps the field's own Is prefix after the is.
     */
    public boolean isIsCustomContent() {
        return IsCustomContent;
    }

    public int getCustomContentId() {
        return CustomContentId;
    }

    public void setCustomContentId(int customContentId) {
        this.CustomContentId = customContentId;
    }

    public String getCustomContentType() {
        return CustomContentType;
    }

    public void setCustomContentType(String customContentType) {
        this.CustomContentType = customContentType;
    }

    public String getCustomContentScript() {
        return CustomContentScript;
    }

    public List<MenuItemButton> getAppComponentButtons() {
        return AppComponentButtons;
    }

    public int getTargetMobileAppComponentTypeId() {
        return TargetMobileAppComponentTypeId;
    }

    public String getDescription() {
        return Description;
    }

    public boolean getIsVisible() {
        return IsVisible;
    }

    public boolean getUseImageBackground() {
        return UseImageBackground;
    }

    public boolean getStackHalfSize() {
        return StackHalfSize;
    }

    public void setStackHalfSize(boolean stackHalfSize) {
        this.StackHalfSize = stackHalfSize;
    }

    public String getSize() {
        return Size;
    }

    public boolean getDisplayTileLabel() {
        return DisplayTileLabel;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public String getImageBackgroundUrl() {
        return ImageBackgroundUrl;
    }
}
