/*
 * Holds one shared set of app settings for a single property, loaded from the config API: branding
 * images, colours, rating and price display, screen layout, reservation access texts and toggles,
 * digital key settings and a country list. Because the constructor is private, other classes
 * cannot call new and reach the settings through getInstance(). The fields have getters only, so
 * within this class populateSingleAppConfig is the only code that writes them. It requests the
 * config, assigns each value of the returned object directly onto the shared fields, and then
 * calls the caller's Handler.Callback. colorForKey converts colour map entries into Android colour
 * ints.
 */
package com.seltetor.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seltetor.models.CountryOption;
import com.seltetor.models.Image;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class SingleAppConfig extends BaseVO {
    /**
     * Until a load succeeds, every boolean here reads false, RatingReviewsNumber reads 0, and
     * every object field, such as Rating or Screens, reads null, so callers must handle those
     * defaults.
     */
    private String HotelName;
    private boolean UseMemberFeatures;
    /**
     * Maps colour keys to hex strings stored without the leading '#', which colorForKey adds.
     */
    private Map<String, String> AppColors;

    private boolean HideHomeScreenLogo;
    private String AppLogoImagePath;
    private String AppPropertyInfoImagePath;
    private String AppToolbarLogoImagePath;
    private String RoomEngineLink;
    private List<Image> GalleryImages;

    private boolean ShowRating;
    private String RatingLink;
    /**
     * BigDecimal keeps decimal values from the response exact, with no binary floating-point
     * rounding; the same holds for Price.
     */
    private BigDecimal Rating;
    private String RatingImageUrl;
    private int RatingReviewsNumber;

    private boolean ShowPrice;
    private BigDecimal Price;
    private String Currency;
    private boolean AllowHtmlInRoomDescriptions;
    private boolean UseInAppMaps;

    private ScreenConfig ScreenConfig;
    private List<Screen> Screens;

    private boolean UseAlphanumericConfirmationNumber;
    private boolean HideReservationInfoMoneyFields;
    private String AccessReservationText;
    private String AccessReservationErrorText;
    private boolean ShowFolioCharges;
    private boolean DontAutoProceed;
    private com.seltetor.models.DigitalKeys.DigitalKeyConfig DigitalKeyConfig;
    private boolean HideRoomNumber;
    private String RestrictedReservationMessage;

    private List<CountryOption> Countries;

    private boolean HideHomeFromSideMenu;

    private boolean ShowPropertyContact;
    private String ToolbarLogoDisplayPosition;

    public String getHotelName() {
        return HotelName;
    }

    public boolean getUseMemberFeatures() { return UseMemberFeatures; }

    public Map<String, String> getAppColors() {
        return AppColors;
    }

    public boolean getHideHomeScreenLogo() {
        return HideHomeScreenLogo;
    }

    public String getAppLogoImagePath() {
        return AppLogoImagePath;
    }

    public String getAppPropertyInfoImagePath() {
        return AppPropertyInfoImagePath;
    }

    public String getAppToolbarLogoImagePath() {
        return AppToolbarLogoImagePath;
    }

    public String getRoomEngineLink() {
        return RoomEngineLink;
    }

    public List<Image> getGalleryImages() {
        return GalleryImages;
    }

    public boolean getShowRating() {
        return ShowRating;
    }

    public String getRatingLink() {
        return RatingLink;
    }

    public BigDecimal getRating() {
        return Rating;
    }

    public String getRatingImageUrl() {
        return RatingImageUrl;
    }

    public int getRatingReviewsNumber() {
        return RatingReviewsNumber;
    }

    public boolean getShowPrice() {
        return ShowPrice;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public String getCurrency() { return Currency; }

    public boolean getAllowHtmlInRoomDescriptions() {
        return AllowHtmlInRoomDescriptions;
    }

    public boolean getUseInAppMaps() {
        return UseInAppMaps;
    }

    public ScreenConfig getScreenConfig() {
        return ScreenConfig;
    }

    public List<Screen> getScreens() {
        return Screens;
    }

    public boolean getUseAlphanumericConfirmationNumber() { return UseAlphanumericConfirmationNumber; }

    public boolean getHideReservationInfoMoneyFields() {
        return HideReservationInfoMoneyFields;
    }

    public String getAccessReservationText() {
        return AccessReservationText;
    }

    public String getAccessReservationErrorText() {
        return AccessReservationErrorText;
    }

    public boolean getShowFolioCharges() {
        return ShowFolioCharges;
    }

    public boolean getDontAutoProceed() {
        return DontAutoProceed;
    }

    public com.seltetor.models.DigitalKeys.DigitalKeyConfig getDigitalKeyConfig() {
        return DigitalKeyConfig;
    }

    public boolean getHideRoomNumber() { return HideRoomNumber; }

    public String getRestrictedReservationMessage() { return RestrictedReservationMessage; }

    public List<CountryOption> getCountries() {
        return Countries;
    }

    public boolean getHideHomeFromSideMenu() {
        return HideHomeFromSideMenu;
    }

    public boolean getShowPropertyContact() {
        return ShowPropertyContact;
    }

    public String getToolbarLogoDisplayPosition() {
        return ToolbarLogoDisplayPosition;
    }

    /**
     * Built when the class loads, so getInstance always returns this same non-null object.
     */
    private static SingleAppConfig ourInstance = new SingleAppConfig();
    public static SingleAppConfig getInstance() {
        return ourInstance;
    }
    private SingleAppConfig() {}

    /**
     * Returns once the request is started, and values are only complete after the handler has been
     * called with its empty Message. On failure the current values stay and the handler is not
     * called.
     */
    public void populateSingleAppConfig(final Context ctx, final Handler.Callback handler) {
        AppConfigAPI api = new AppConfigAPI(ctx);

        // Exceptions thrown out of the request call are logged at debug level and swallowed, so
        // the handler is not called in that case either.
        try {
            api.SingleAppConfig(new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    // A null payload returns early, so the shared fields keep their previous
                    // values and the caller is never notified.
                    SingleAppConfig config = (SingleAppConfig) result.getObj();
                    if (config == null) {
                        return;
                    }

                    // Fields are assigned directly on the enclosing shared instance because the
                    // class has no setters. Each value, null or false included, replaces the
                    // previous one, so a later successful load fully overwrites an earlier one.
                    HotelName = config.getHotelName();
                    UseMemberFeatures = config.getUseMemberFeatures();
                    AppColors = config.getAppColors();

                    HideHomeScreenLogo = config.getHideHomeScreenLogo();
                    AppLogoImagePath = config.getAppLogoImagePath();
                    AppPropertyInfoImagePath = config.getAppPropertyInfoImagePath();
                    AppToolbarLogoImagePath = config.getAppToolbarLogoImagePath();
                    RoomEngineLink = config.getRoomEngineLink();
                    GalleryImages = config.getGalleryImages();

                    ShowRating = config.getShowRating();
                    RatingLink = config.getRatingLink();
                    Rating = config.getRating();
                    RatingImageUrl = config.getRatingImageUrl();
                    RatingReviewsNumber = config.getRatingReviewsNumber();

                    ShowPrice = config.getShowPrice();
                    Price = config.getPrice();
                    Currency = config.getCurrency();
                    AllowHtmlInRoomDescriptions = config.getAllowHtmlInRoomDescriptions();
                    UseInAppMaps = config.getUseInAppMaps();

                    ScreenConfig = config.getScreenConfig();
                    Screens = config.getScreens();

                    UseAlphanumericConfirmationNumber = config.getUseAlphanumericConfirmationNumber();
                    HideReservationInfoMoneyFields = config.getHideReservationInfoMoneyFields();
                    AccessReservationText = config.getAccessReservationText();
                    AccessReservationErrorText = config.getAccessReservationErrorText();
                    ShowFolioCharges = config.getShowFolioCharges();
                    DontAutoProceed = config.getDontAutoProceed();
                    DigitalKeyConfig = config.getDigitalKeyConfig();
                    HideRoomNumber = config.getHideRoomNumber();
                    RestrictedReservationMessage = config.getRestrictedReservationMessage();

                    Countries = config.getCountries();

                    HideHomeFromSideMenu = config.getHideHomeFromSideMenu();

                    ShowPropertyContact = config.getShowPropertyContact();
                    ToolbarLogoDisplayPosition = config.getToolbarLogoDisplayPosition();

                    // Runs only after every field is assigned, so code triggered by the handler
                    // sees the complete new configuration.
                    handler.handleMessage(new Message());
                }

                @Override
                public void onFailure(int code, String message) {
                    // Only passes the failure to the default handling, and the handler stays
                    // uncalled.
                    super.onFailure(code, message);
                }
            });
        } catch (Exception e) {
            Log.d("single config - get err", e.getMessage());
        }

    }

    /**
     * Returns Color.BLACK when no colour map is loaded or the key is absent or empty. Otherwise it
     * prefixes '#', so "1E88E5" becomes "#1E88E5" and parses to that opaque colour. An unreadable
     * value makes Color.parseColor throw IllegalArgumentException.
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
}
