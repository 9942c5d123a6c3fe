/*
 * Builds the welcome home screen: two columns of tiles from the menu items fetched through
 * AppComponentsAPI, plus header logo, banner, gallery slideshow, price and rating, hotel name,
 * member greeting, up to two configurable link buttons and a property contact row. Most content
 * comes from the SingleAppConfig singleton and values persisted on the device. getData fetches
 * menu items, then branding, and refreshes every section, while updateUi redraws from what is
 * already held. applyHomeScreenSettings sets the shared imageBackgroundUrl field, and the
 * price/rating and hotel-name steps read it to skip themselves when a background image is active.
 * Taps go through MainActivity.navigate or startFragment, and the member icons check or end the
 * session through MembersAPI.
 */
package com.seltetor.fragments.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.BrandingItem;
import com.seltetor.models.CallResult;
import com.seltetor.models.Image;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Weather;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.RectButton;
import com.seltetor.widgets.dialogs.Prompt;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends WelcomeBaseFragment {

    /**
     * Fragment tag passed to startFragment when this screen is reopened after logout, and returned
     * by getScreenName.
     */
    public static final String Tag = "Home";

    /**
     * Left and right tile columns; updateAppComponents empties and refills both on every call.
     */
    private LinearLayout buttonsLeft;
    private LinearLayout buttonsRight;
    private ImageView headerLogo, homeScreenBanner;
    private FlipperView homeScreenSlideshow;
    private LinearLayout homeScreenSlideshowIndicator;
    GDTextView helloMemberText, helloMemberIcon, memberLogoutIcon;
    RelativeLayout propertyRatingContainer, propertyPriceContainer;
    RelativeLayout homeScreenButtonHolder;
    /**
     * Set in onAttach, which runs before onCreateView, so every cast to MainActivity below relies
     * on the host activity being a MainActivity.
     */
    protected Activity mActivity;
    Button homeScreenButton1;
    Button homeScreenButton2;
    /**
     * Replaced by the visible-only list on each updateAppComponents call, so hidden items are
     * dropped for good once filtered.
     */
    private List<MenuItem> menuItems;
    /**
     * Only tested for null before the logo is shown; the logo path itself comes from
     * SingleAppConfig.
     */
    private BrandingItem branding;
    private Weather weatherInfo;
    GDTextView propertyPrice;
    GDTextView propertyCurrency;
    ImageView propertyRatingImage;
    GDTextView propertyRatingText;
    GDTextView propertyRatingHeading;
    LinearLayout helloMemberView;
    private String imageBackgroundUrl = "";           /* if > 0 then we display the background pic and hide these items: banner, logo slideshow, property price, rating */
    TextView hotelNameLabel;
    LinearLayout hotelNameLabelContainer;
    LinearLayout propertyContactHolder;
    TextView propertyContactDirectionsIcon;
    TextView propertyContactDirectionsLabel;
    TextView propertyContactCallIcon;
    TextView propertyContactCallLabel;
    /**
     * The activity's root layout, not part of this fragment's view; applyHomeScreenSettings paints
     * the home background onto it.
     */
    private RelativeLayout mainLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params in the root XML are not resolved against a
        // container.
        View rootView = inflater.inflate(R.layout.f_welcome_home, null);

        // mainLayout must be captured before findViews so that later applyHomeScreenSettings calls
        // have a target.
        MainActivity main = (MainActivity) mActivity;
        mainLayout = main.getMainLayout();
        findViews(rootView);

        // Runs after the views are bound, so if the activity switches away at once, this
        // fragment's fields are still complete.
        main.redirectToLastVisitedFragment();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as a field because onCreateView, the network callbacks and the click listeners all
        // cast it to MainActivity.
        mActivity = activity;
    }

    /**
     * Binds every view field in one place; each update method assumes these are non-null, so it
     * must run before getData or updateUi touch the UI.
     */
    private void findViews(View v) {
        buttonsLeft = v.findViewById(R.id.buttons_left);
        buttonsRight = v.findViewById(R.id.buttons_right);
        headerLogo = v.findViewById(R.id.header_logo);
        homeScreenBanner = v.findViewById(R.id.home_screen_banner);
        homeScreenSlideshow = v.findViewById(R.id.home_screen_slideshow);
        homeScreenSlideshowIndicator = v.findViewById(R.id.indicator);
        propertyPriceContainer = v.findViewById(R.id.property_price_container);
        propertyPrice = v.findViewById(R.id.property_price);
        propertyCurrency = v.findViewById(R.id.property_price_currency);
        propertyRatingContainer = v.findViewById(R.id.property_rating_container);
        propertyRatingImage = v.findViewById(R.id.rating_image);
        propertyRatingText = v.findViewById(R.id.rating_text);
        propertyRatingHeading = v.findViewById(R.id.rating_heading);
        helloMemberView = v.findViewById(R.id.hello_member);
        helloMemberText = v.findViewById(R.id.hello_member_text);
        helloMemberIcon = v.findViewById(R.id.hello_member_icon);
        memberLogoutIcon = v.findViewById(R.id.hello_member_logout_icon);
        homeScreenButtonHolder = v.findViewById(R.id.home_screen_button_holder);
        homeScreenButton1 = v.findViewById(R.id.home_screen_button1);
        homeScreenButton2 = v.findViewById(R.id.home_screen_button2);
        hotelNameLabel = v.findViewById(R.id.hotel_name_label);
        hotelNameLabelContainer = v.findViewById(R.id.hotel_name_label_container);
        propertyContactHolder = v.findViewById(R.id.property_contact_holder);
        propertyContactDirectionsIcon = v.findViewById(R.id.property_contact_directions_icon);
        propertyContactDirectionsLabel = v.findViewById(R.id.property_contact_directions_label);
        propertyContactCallIcon = v.findViewById(R.id.property_contact_call_icon);
        propertyContactCallLabel = v.findViewById(R.id.property_contact_call_label);
    }


    @Override
    protected void getData() {
        // Once dataGetted is set, further calls skip the network; redrawing then falls to
        // updateUi.
        if (dataGetted) return;

        AppComponentsAPI mAPI = new AppComponentsAPI(mActivity);
        // Every section is refreshed from inside this callback, so nothing on the screen changes
        // until the menu items arrive.
        mAPI.homeMenuItemsWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                menuItems = (List<MenuItem>) result.getList();
                updateAppComponents();

                // Starts a second request; the header logo appears only when that one answers,
                // after the other sections below have already updated.
                getBranding();

                updateHomeScreenBanner();

                updateHomeScreenSlideshow();

                updateHomeScreenPriceRating();

                updateHotelNameLabel();

                updateHomeScreenPropertyContact();

                // Null check because the activity's layout may not be available; the background
                // step runs after the price, rating and name steps, so those read the
                // imageBackgroundUrl left by the previous applyHomeScreenSettings call.
                if (mainLayout != null) {
                    applyHomeScreenSettings(mainLayout);
                }
                updateHelloMemberText();

                updateHomeScreenButtons();
            }
        });
    }

    /**
     * Stores the branding result, shows the logo, then recomputes dataGetted from the three cached
     * fields so later getData calls can return early.
     */
    private void getBranding() {
        AppComponentsAPI mAPI = new AppComponentsAPI(mActivity);
        mAPI.brandingItemsWitchCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                branding = (BrandingItem) result.getObj();
                updateHeaderLogo();
                dataGetted = menuItems != null && branding != null && weatherInfo != null;
            }
        });
    }


    /**
     * Redraws every section from already held fields without any request; sections whose data is
     * missing return early or hide themselves.
     */
    @Override
    protected void updateUi() {
        updateAppComponents();

        updateHeaderLogo();

        updateHomeScreenBanner();

        updateHomeScreenSlideshow();

        updateHomeScreenPriceRating();

        applyHomeScreenSettings(mainLayout);

        updateHelloMemberText();

        updateHomeScreenButtons();

        updateHotelNameLabel();

        updateHomeScreenPropertyContact();
    }

    /**
     * Lays tiles out in two columns. A column switch happens after every full tile and after every
     * second stacked half tile. Example: Full A, stacked Half B, stacked Half C, Full D gives A on
     * the left, B and C together on the right, D on the left. The counter c is not reset by other
     * tiles.
     */
    private void updateAppComponents() {
        if (menuItems == null) return;

        List<MenuItem> tmp = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getIsVisible()) {
                tmp.add(menuItems.get(i));
            }
        }
        menuItems = tmp;

        // Clearing first prevents duplicate tiles when updateUi and the getData callback both
        // rebuild the columns.
        if (buttonsLeft.getChildCount() > 0) {
            buttonsLeft.removeAllViews();
        }

        if (buttonsRight.getChildCount() > 0) {
            buttonsRight.removeAllViews();
        }
        boolean putInLeft = true;
        int c = 0;
        for (MenuItem item : menuItems) {
            /* tiles with an image background are never stacked */
            if (item.getUseImageBackground()) {
                item.setStackHalfSize(false);
            }
            if (putInLeft) {
                buttonsLeft.addView(getRectButton(item, true));
            } else {
                buttonsRight.addView(getRectButton(item, false));
            }

            /* two stacked half-size tiles share one column slot */
            if ("Half".equals(item.getSize()) && item.getStackHalfSize()) {
                c++;
                if (c != 2) continue;
                else c = 0;
            }

            putInLeft = !putInLeft;
        }
    }

    /**
     * Builds one tile sized by the item's "Full" or "Half" value, with a larger icon for full
     * tiles. Half labels are split at the first space, so "Room Service Menu" shows as "Room" over
     * "Service Menu". A colour tile takes its icon from HTML and parses the background colour
     * string. An image tile hands the URL to TileBackgroundUtils, which runs asynchronously.
     */
    private View getRectButton(MenuItem item, boolean isLeft) {
        RectButton rButton = new RectButton(mActivity, item.getSize());

        // The bottom margin is set on the params the button already carries, so this relies on
        // them being LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rButton.getLayoutParams();
        lp.setMargins(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.middle_padding));

        rButton.setButtonTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_20));
        rButton.setTextTypeface("fonts/ProximaNovaCondensed-Semibold.otf");
        if ("Full".equals(item.getSize())) {
            rButton.setIconTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_60));
            if (item.getDisplayTileLabel()) {
                rButton.setButtonText(item.getLabel());
            }
        } else if ("Half".equals(item.getSize())) {
            rButton.setIconTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_40));
            if (item.getDisplayTileLabel()) {
                rButton.setButtonText(item.getLabel().replaceFirst(" ", "\n"));
            }
            rButton.setTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        if (item.getUseImageBackground() == false) {
            rButton.setIcon(Html.fromHtml(item.getIcon()));
            rButton.setBgColor(Color.parseColor(item.getBackgroundColor()));
        } else {
            String imageUrl = item.getImageBackgroundUrl();

            String[] params = {imageUrl};
            TileBackgroundUtils t = new TileBackgroundUtils(rButton, item, false);
            t.execute(params);
        }

        // Each tile gets its own listener holding its MenuItem, so a tap navigates to that item.
        rButton.setOnClickListener(new HomeOnClickListener(item));

        return rButton;
    }

    /**
     * Does nothing without branding or when config hides the logo. The same drawable is shown
     * while loading, on failure and for an empty path. The final applyHomeScreenSettings call
     * hides the logo again when a background image is active.
     */
    private void updateHeaderLogo() {
        if (branding == null) return;
        if (SingleAppConfig.getInstance().getHideHomeScreenLogo()) {
            return;
        }

        headerLogo.setVisibility(View.VISIBLE);
        headerLogo.setAdjustViewBounds(true);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.home_screen_logo)
                .showImageOnFail(R.drawable.home_screen_logo)
                .showImageOnLoading(R.drawable.home_screen_logo)
                .build();

        String imgpath = SingleAppConfig.getInstance().getAppLogoImagePath();
        ImageLoader.getInstance().displayImage(imgpath, headerLogo, options);
        if (mainLayout != null) {
            applyHomeScreenSettings(mainLayout);
        }
    }

    private void updateHomeScreenBanner() {
        // Both values must be present for the banner; either one empty hides it.
        String homeScreenBannerImage = Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_IMAGE");
        String homeScreenBannerLink = Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_LINK");

        if (homeScreenBannerImage.isEmpty() || homeScreenBannerLink.isEmpty()) {
            homeScreenBanner.setVisibility(View.GONE);
        } else {
            try {
                homeScreenBanner.setVisibility(View.VISIBLE);

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_IMAGE"), homeScreenBanner, options);
            } catch (Exception e) {
                homeScreenBanner.setVisibility(View.GONE);
            }

            // The link is read again when tapped, so the latest stored value opens in a
            // CustomPageLinkFragment without a title.
            homeScreenBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity main = (MainActivity) mActivity;
                    String link = Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_LINK");
                    main.startFragment(
                            new CustomPageLinkFragment(CustomPageLinkFragment.NO_TITLE, link),
                            "Custom-From Link", null, null, null);
                }
            });
        }
    }

    /**
     * The page indicator is always hidden. Each gallery image gets a full-size CENTER_CROP
     * ImageView, with a placeholder for empty or failed URLs. With no gallery, the slideshow is
     * hidden.
     */
    private void updateHomeScreenSlideshow() {
        homeScreenSlideshowIndicator.setVisibility(View.GONE);

        List<Image> gallery = SingleAppConfig.getInstance().getGalleryImages();
        if (gallery != null && !gallery.isEmpty()) {
            // Earlier pages are removed first, so repeated refreshes show each gallery entry once.
            homeScreenSlideshow.removeAllViews();
            for (Image image : gallery) {
                ImageView imageView = new ImageView(mActivity);
                imageView.setLayoutParams(
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                homeScreenSlideshow.addFlipperView(imageView);

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .showImageForEmptyUri(R.drawable.image_not_available)
                        .showImageOnFail(R.drawable.image_not_available)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(image.getImageUrl(), imageView, options);
            }
            homeScreenSlideshow.setVisibility(View.VISIBLE);
        } else {
            homeScreenSlideshow.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped entirely while a background image URL is set, leaving the price and rating
     * containers as they are.
     */
    private void updateHomeScreenPriceRating() {
        final MainActivity activity = (MainActivity) mActivity;
        if ( (this.imageBackgroundUrl != null) && (this.imageBackgroundUrl.length() > 0) ) {
            return;
        }
        if (SingleAppConfig.getInstance().getShowPrice() && SingleAppConfig.getInstance().getPrice() != null) {
            BigDecimal price = SingleAppConfig.getInstance().getPrice();
            // toBigInteger drops the fraction without rounding, so a price of 129.99 shows as
            // "129".
            propertyPrice.setText(price.toBigInteger().toString());
            propertyCurrency.setText(SingleAppConfig.getInstance().getCurrency());

            propertyPriceContainer.setVisibility(View.VISIBLE);
            // The hotel-name container is shown together with the price, so it stays hidden when
            // no price is shown.
            hotelNameLabelContainer.setVisibility(View.VISIBLE);
        }

        if (SingleAppConfig.getInstance().getShowRating()) {
            Picasso.with(mActivity).load(SingleAppConfig.getInstance().getRatingImageUrl()).into(propertyRatingImage);

            // Shows the review count followed by the localized word, for example "42 reviews",
            // underlined over its full length so it reads as a link.
            String ratingValue = SingleAppConfig.getInstance().getRatingReviewsNumber() + " " + mActivity.getString(R.string.reviews);
            SpannableString ratingText = new SpannableString(ratingValue);
            ratingText.setSpan(new UnderlineSpan(), 0, ratingValue.length(), 0);

            propertyRatingText.setText(ratingText);
            propertyRatingText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens only non-empty links starting with "http", which also covers https. A
                    // bare MenuItem carrying just the link target is handed to navigate.
                    if (SingleAppConfig.getInstance().getRatingLink() != null
                            && SingleAppConfig.getInstance().getRatingLink().length() > 0
                            && SingleAppConfig.getInstance().getRatingLink().startsWith("http")) {
                        MenuItem itemWebview = new MenuItem();
                        itemWebview.setLinkTarget(SingleAppConfig.getInstance().getRatingLink());
                        activity.navigate(itemWebview);
                    }
                }
            });

            propertyRatingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colours are applied on every call. The greeting shows only when the user is logged in and
     * both the stored portal link and user name are non-blank; otherwise the whole bar is hidden.
     */
    private void updateHelloMemberText() {

        MainActivity main = (MainActivity) mActivity;
        String memberPortalLink = SharePersistent.getInstance().get(main, "MEMBER_PORTAL_LINK");
        String userName = SharePersistent.getInstance().get(main, "USER_NAME");

        helloMemberView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("hello_member_background"));
        helloMemberText.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));
        helloMemberIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));
        memberLogoutIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));

        if (Utils.isLogin(mActivity) && !StringUtils.isBlank(memberPortalLink) && !StringUtils.isBlank(userName)) {
            helloMemberText.setText(mActivity.getString(R.string.hello) + ", " + userName);

            // Both icons share one listener, which tells them apart by view id.
            helloMemberIcon.setOnClickListener(memberBannerClickListener);
            memberLogoutIcon.setOnClickListener(memberBannerClickListener);

            helloMemberView.setVisibility(View.VISIBLE);
        } else {
            helloMemberView.setVisibility(View.GONE);
        }
    }


    /**
     * Reads ";"-separated links and labels that pair up by position, and uses only the first two.
     * With links "a;b" and labels "Book", button 1 reads "Book" and button 2 reads "Button".
     * Colours and listeners are set even when no link is configured.
     */
    private void updateHomeScreenButtons() {
        homeScreenButton1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton1.setOnClickListener(homeScreenButtonListener);

        homeScreenButton2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton2.setOnClickListener(homeScreenButtonListener);


        if (SingleAppConfig.getInstance().getScreenConfig() != null &&
                SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink() != null &&
                SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().length() > 0) {
            String[] buttonLabels = new String[0];
            String[] buttonLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().split(";");
            List<String> buttonLabelsList = new ArrayList<String>();

            if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel() != null &&
                    SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel().length() > 0) {

                buttonLabels = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel().split(";");
                buttonLabelsList = new ArrayList<String>(Arrays.asList(buttonLabels));
            }

            // Needed because String.split drops trailing empty strings: ";" yields an empty array,
            // so the holder stays hidden.
            if (buttonLinks.length > 0) {
                homeScreenButtonHolder.setVisibility(View.VISIBLE);
            }

            String buttonLabel;

            for (int i = 0; i < buttonLinks.length; i++) {
                // An empty entry such as the first one in ";b" leaves that button untouched, while
                // the next index is still used for button 2.
                if (buttonLinks[i].length() > 0) {
                    if (i < buttonLabelsList.size()) {
                        buttonLabel = buttonLabelsList.get(i);
                    } else {
                        buttonLabel = "Button";
                    }
                    switch (i) {
                        case 0:
                            homeScreenButton1.setText(buttonLabel);
                            homeScreenButton1.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            homeScreenButton2.setText(buttonLabel);
                            homeScreenButton2.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }

            // With exactly one link, button 1 is centred in the holder. "a;" also counts as one
            // link, since the trailing empty entry is dropped.
            if (buttonLinks.length == 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeScreenButton1.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                homeScreenButton1.setLayoutParams(params);
            }
        }
    }

    /**
     * Handles the logout reply. On a successful CallResult it clears stored member data and
     * messages, rebuilds the sliding menu and opens the login screen. Otherwise it shows a failure
     * dialog with the server message, or an empty one when there is no result object.
     */
    public void clearMemberData(ModelResult result) {
        MainActivity main = (MainActivity) mActivity;

        CallResult callResult = (CallResult) result.getObj();
        if (callResult != null && callResult.isSuccess()) {
            Utils.clearMember(main);

            main.clearMessages();
            main.initSlidingMenu();

            main.startFragment(new LoginFragment(), "Login", null, null, null);
        } else {
            Prompt.showDialog(main, main.getString(R.string.prompt_failed), callResult != null ? callResult.getMessage() : "");
        }
    }


    /**
     * Validates the stored token first. A missing member or empty member token triggers a logout
     * whose reply goes to clearMemberData. A valid one opens the stored portal link through
     * navigate.
     */
    public void goToMemberPortal() {
        final MainActivity main = (MainActivity) mActivity;
        final MembersAPI memberAPI = new MembersAPI(main);
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            HttpCallback memberPortalCallback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    clearMemberData(result);
                }
            };

            @Override
            public void onSuccess(ModelResult result) {
                MemberInfo memberInfo = (MemberInfo) result.getObj();
                if (memberInfo == null || memberInfo.getMemberToken().length() <= 0) {
                    memberAPI.logout(Utils.getToken(main), memberPortalCallback);
                } else {
                    String memberPortalLink = SharePersistent.getInstance().get(main, "MEMBER_PORTAL_LINK");

                    MenuItem itemWebview = new MenuItem();
                    itemWebview.setLinkTarget(memberPortalLink);
                    main.navigate(itemWebview);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // The login screen opens right away, without waiting for the logout reply; that
                // reply still reaches clearMemberData when it succeeds.
                memberAPI.logout(Utils.getToken(main), memberPortalCallback);
                main.startFragment(new LoginFragment(), "Login", null, null, null);
            }
        };

        memberAPI.memberValidateLogin(Utils.getToken(main), false, callback);
    }


    /**
     * Splits the configured links again at tap time and maps button 1 to entry 0 and button 2 to
     * entry 1. Any other view id navigates with an empty link target.
     */
    public void homeScreenButtonAction(View v) {
        String linkUrl;

        MainActivity main = (MainActivity) mActivity;

        int buttonId = v.getId();

        MenuItem itemWebview;

        String[] buttonLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().split(";");

        switch (buttonId) {
            case R.id.home_screen_button1:
                linkUrl = buttonLinks[0];
                break;
            case R.id.home_screen_button2:
                linkUrl = buttonLinks[1];
                break;
            default:
                linkUrl = "";
                break;
        }

        itemWebview = new MenuItem();
        itemWebview.setLinkTarget(linkUrl);
        main.navigate(itemWebview);
    }

    private View.OnClickListener homeScreenButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            homeScreenButtonAction(v);
        }
    };

    /**
     * The portal icon goes to goToMemberPortal. The logout icon logs out, then clears member data
     * and messages, rebuilds the menu, reloads the property and opens a new HomeFragment rather
     * than the login screen.
     */
    private View.OnClickListener memberBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.hello_member_icon) {
                goToMemberPortal();
            } else if (v.getId() == R.id.hello_member_logout_icon) {
                final MainActivity main = (MainActivity) mActivity;
                final MembersAPI memberAPI = new MembersAPI(main);
                DefaultHttpCallback callback = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        Utils.clearMember(main);
                        main.clearMessages();
                        main.initSlidingMenu();
                        main.getProperty();
                        main.startFragment(new HomeFragment(), HomeFragment.Tag, null, null, null);
                    }
                };
                memberAPI.logout(Utils.getToken(getContext()), callback);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MainActivity main = (MainActivity) mActivity;
        // The multi-property flag is true only when the "IsMultiPropertyMobileApp" property equals
        // "true" in any letter case. The hotel name becomes the title.
        main.setTitleBar(Boolean.valueOf((Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true"))), false, SingleAppConfig.getInstance().getHotelName(), "", "HomeFragment");
        applyHomeScreenSettings(mainLayout);
    }

    private void applyHomeScreenSettings(View rlLayout) {
        ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
        SingleAppConfig.getInstance().getScreens();
        this.imageBackgroundUrl = "";
        if (screenConfig != null)
            if (screenConfig.getHasHomescreenBackgroundImage()) {
                if (screenConfig.getHomeScreenBackgroundImageUrl().length() > 0 && screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
                    /* get the home_screen_background_image_url */
                    this.imageBackgroundUrl = screenConfig.getHomeScreenBackgroundImageUrl();
                }
            }
        if (this.imageBackgroundUrl.length() > 0) {
            BackgroundImageOptions backgroundImageOptions = new BackgroundImageOptions();
            backgroundImageOptions.setBackgroundImageUrl(this.imageBackgroundUrl);
            backgroundImageOptions.setBackgroundImageOpacity(1.0);

            /* populate the background */
            ImageUtils.LoadBackgroundImageFromUrl((MainActivity) mActivity, rlLayout, backgroundImageOptions);
            /* hide some layers */
            homeScreenBanner.setVisibility(View.GONE);
            headerLogo.setVisibility(View.GONE);
            homeScreenSlideshow.setVisibility(View.GONE);
        } else {
            rlLayout.setBackgroundResource(R.drawable.bg_palm_trees);
        }
    }

    /**
     * Like the price and rating, skipped while a background image URL is set; otherwise shows the
     * configured hotel name in the body-content colour.
     */
    private void updateHotelNameLabel() {
        if ( (this.imageBackgroundUrl != null) && (this.imageBackgroundUrl.length() > 0) ) {
            return;
        }
        this.hotelNameLabel.setText(SingleAppConfig.getInstance().getHotelName());
        this.hotelNameLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    }

    /**
     * Runs only when config enables the contact row, and fetches basic property data through the
     * activity's static instance. The row becomes visible only when a result object arrives.
     */
    private void updateHomeScreenPropertyContact() {
        if (!SingleAppConfig.getInstance().getShowPropertyContact()) return;

        PropertyAPI mAPI = new PropertyAPI(MainActivity.mainActivityInstance);
        mAPI.dataBasic(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                if (result.getObj() != null) {
                    final PropertyBasicInfo propertyBasicInfo = (PropertyBasicInfo) result.getObj();
                    propertyContactDirectionsIcon.setTextColor(Color.parseColor("#E41D24"));
                    propertyContactDirectionsLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
                    propertyContactCallLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

                    // Joins the address as "address, city, state zip", for example "1 Main St,
                    // Miami, FL 33101".
                    propertyContactDirectionsLabel.setText(String.format("%s, %s, %s %s",
                            propertyBasicInfo.getAddress(), propertyBasicInfo.getCity(), propertyBasicInfo.getState(), propertyBasicInfo.getZip()));
                    propertyContactCallLabel.setText(propertyBasicInfo.getPhone());

                    propertyContactDirectionsLabel.setOnClickListener(v -> {
                        goToDirections(propertyBasicInfo);
                    });

                    propertyContactCallLabel.setOnClickListener(v -> {
                        call(propertyBasicInfo);
                    });

                    propertyContactHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a geo search from address, city, state and property name (the zip is not used) and
     * hands it to whatever app handles ACTION_VIEW.
     */
    private void goToDirections(PropertyBasicInfo propertyBasicInfo) {
        String url = Utils.geoSearchUri(propertyBasicInfo.getAddress(), propertyBasicInfo.getCity(),
                propertyBasicInfo.getState(), propertyBasicInfo.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Asks for confirmation with the phone number as the message; OnCallListener is given the same
     * number to act on the answer.
     */
    private void call(PropertyBasicInfo propertyBasicInfo) {
        Prompt.showOkCancelDialog(MainActivity.mainActivityInstance, getString(R.string.prompt_confirmation), propertyBasicInfo.getPhone(),
                new OnCallListener(MainActivity.mainActivityInstance, propertyBasicInfo.getPhone()));
    }


    /**
     * Click handler for a home tile; onClick passes the whole stored MenuItem to
     * MainActivity.navigate, which decides where the tile leads.
     */
    class HomeOnClickListener implements View.OnClickListener {

        private boolean isCustom;
        private int customId;
        private String link;
        private String title;
        private boolean openInSystemBrowser;
        private MenuItem menuItem;

        public HomeOnClickListener(MenuItem menuItem) {
            this.link = menuItem.getLinkTarget();
            this.openInSystemBrowser = menuItem.isOpenInSystemBrowser();
            this.isCustom = menuItem.isIsCustomContent();
            this.customId = menuItem.getCustomContentId();
            this.title = menuItem.getLabel();
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View view) {
            MainActivity main = (MainActivity) mActivity;
            main.navigate(this.menuItem);
        }

    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
