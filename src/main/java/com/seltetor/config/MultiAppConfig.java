/*
 * Holds one shared, process-wide set of app settings loaded from the config API: hotel name, a
 * colour map, member links, home screen and search toggles, content blocks, a booking link and a
 * date format. populateMultiAppConfig fetches a fresh object, copies each of its values into the
 * shared instance through the setters, and then signals the caller's Handler.Callback. Other code
 * reads the values through getters on getInstance(). colorForKey and stringColorForKey turn
 * entries of the colour map into an Android colour int or a '#'-prefixed string.
 */
package com.seltetor.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.seltetor.models.ContentBlock;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;

import java.util.List;
import java.util.Map;

public class MultiAppConfig extends BaseVO {
    private static final long serialVersionUID = 1L;

    private String HotelName;
    /**
     * Maps a colour key to a hex string stored without the leading '#', which both colour lookups
     * add themselves; it stays null until a load succeeds.
     */
    private Map<String, String> AppColors;

    private String MemberSignupLink;
    private String MemberLoginLink;
    private String MultiAppContactPhone;
    private String HotelDirectoryLabel;
    private boolean DisplayMemberFeatures;

    private String HomeScreenImagePath;

    private boolean DisplaySearchWidget;
    private boolean DisplayPropertiesTable;
    private boolean DisplayCustomContentBlocks;
    private List<ContentBlock> ContentBlocks;

    private boolean DisplaySearchAllOption;
    private String RoomEngineLink;
    private String DateFormat;

    public String getHotelName() {
        return HotelName;
    }

    public void setHotelName(String hotelName) {
        this.HotelName = hotelName;
    }

    public Map<String, String> getAppColors() {
        return AppColors;
    }

    public void setAppColors(Map<String, String> appColors) {
        this.AppColors = appColors;
    }

    public String getMemberSignupLink() {
        return MemberSignupLink;
    }

    public void setMemberSignupLink(String memberSignupLink) {
        this.MemberSignupLink = memberSignupLink;
    }

    public String getMemberLoginLink() {
        return MemberLoginLink;
    }

    public void setMemberLoginLink(String memberLoginLink) {
        this.MemberLoginLink = memberLoginLink;
    }

    public String getMultiAppContactPhone() {
        return MultiAppContactPhone;
    }

    public void setMultiAppContactPhone(String mcp) {
        this.MultiAppContactPhone = mcp;
    }

    public String getHotelDirectoryLabel() {
        return HotelDirectoryLabel;
    }

    public void setHotelDirectoryLabel(String hdl) {
        this.HotelDirectoryLabel = hdl;
    }

    public boolean getDisplayMemberFeatures() {
        return DisplayMemberFeatures;
    }

    public void setDisplayMemberFeatures(boolean dmf) {
        this.DisplayMemberFeatures = dmf;
    }

    public String getHomeScreenImagePath() {
        return HomeScreenImagePath;
    }

    public void setHomeScreenImagePath(String hsip) {
        this.HomeScreenImagePath = hsip;
    }

    public boolean getDisplaySearchWidget() { return DisplaySearchWidget; }

    public void setDisplaySearchWidget(boolean dsw) { this.DisplaySearchWidget = dsw; }

    public boolean getDisplayPropertiesTable() { return DisplayPropertiesTable; }

    public void setDisplayPropertiesTable(boolean dpt) { this.DisplayPropertiesTable = dpt; }

    public boolean getDisplayCustomContentBlocks() {
        return DisplayCustomContentBlocks;
    }

    public void setDisplayCustomContentBlocks(boolean dccb) {
        this.DisplayCustomContentBlocks = dccb;
    }

    public List<ContentBlock> getContentBlocks() {
        return ContentBlocks;
    }

    public void setContentBlocks(List<ContentBlock> contentBlocks) {
        this.ContentBlocks = contentBlocks;
    }

    public boolean getDisplaySearchAllOption() {
        return DisplaySearchAllOption;
    }

    public void setDisplaySearchAllOption(boolean dsao) {
        this.DisplaySearchAllOption = dsao;
    }

    public String getRoomEngineLink() { return RoomEngineLink; }

    public void setRoomEngineLink(String rel) {
        this.RoomEngineLink = rel;
    }

    public String getDateFormat() { return DateFormat; }

    public void setDateFormat(String pdf) {
        this.DateFormat = pdf;
    }

    /**
     * Created when the class loads, so getInstance never returns null. The constructor is not
     * private, so the object parsed from the API response is a separate instance whose values get
     * copied into this one.
     */
    private static MultiAppConfig ourInstance = new MultiAppConfig();
    public static MultiAppConfig getInstance() {
        return ourInstance;
    }

    /**
     * Starts the request and returns, so callers must not read values until the callback fires.
     * The handler receives an empty Message, which only tells it that loading finished, and the
     * shown code calls it only on the success path.
     */
    public void populateMultiAppConfig(final Context ctx, final Handler.Callback handler) {
        AppConfigAPI api = new AppConfigAPI(ctx);
        api.MultiAppConfig(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // A null payload ends the callback early, which leaves the earlier values in place
                // and never notifies the handler.
                MultiAppConfig config = (MultiAppConfig)result.getObj();
                if (config == null) {
                    return;
                }
                // These setters act on the enclosing instance that populate was called on, not on
                // the parsed config. Every value, including null ones, overwrites the current
                // field.
                setHotelName(config.getHotelName());
                setAppColors(config.getAppColors());
                setMemberSignupLink(config.getMemberSignupLink());
                setMemberLoginLink(config.getMemberLoginLink());
                setMultiAppContactPhone(config.getMultiAppContactPhone());
                setHotelDirectoryLabel(config.getHotelDirectoryLabel());
                setDisplayMemberFeatures(config.getDisplayMemberFeatures());
                setHomeScreenImagePath(config.getHomeScreenImagePath());
                setDisplaySearchWidget(config.getDisplaySearchWidget());
                setDisplayPropertiesTable(config.getDisplayPropertiesTable());
                setDisplayCustomContentBlocks(config.getDisplayCustomContentBlocks());
                setContentBlocks(config.getContentBlocks());
                setDisplaySearchAllOption(config.getDisplaySearchAllOption());
                setRoomEngineLink(config.getRoomEngineLink());
                setDateFormat(config.getDateFormat());

                handler.handleMessage(new Message());
            }
        });
    }

    /**
     * Returns Color.BLACK when no map is loaded or when the key is missing or empty. Otherwise
     * "FF0000" becomes "#FF0000" and parses to opaque red. A value that Color.parseColor cannot
     * read makes it throw IllegalArgumentException.
     */
    public int colorForKey(String key) {
        if (AppColors == null) {
            return Color.BLACK;
        }

        String colorStr = AppColors.get(key);
        if (colorStr == null || colorStr.isEmpty()) {
            return Color.BLACK;
        }

        return Color.parseColor("#" + colorStr);
    }

    /**
     * Uses the same lookup as colorForKey but returns text, so "00AAFF" gives "#00AAFF" and a
     * missing key gives an empty string instead of black. The value is not checked as a colour.
     */
    public String stringColorForKey(String key) {
        if (AppColors == null) {
            return "";
        }

        String colorStr = AppColors.get(key);
        if (colorStr == null || colorStr.isEmpty()) {
            return "";
        }

        return "#" + colorStr;
    }

}
