/*
 * Builds and runs a hotel-group home screen. Once the home menu configuration arrives, a chain of
 * update methods styles the member bar, header logo, random background image, search widget,
 * custom content blocks and property rows from MultiAppConfig settings and colors. A separate
 * property fetch fills the shared properties list, which feeds both the spinner used by the search
 * widget and the property rows. Every click on the screen, every redirect saved in shared storage
 * and every built search URL ends in goToComponent, which turns a target link or custom content id
 * into a fragment started through MainActivity. The spinner and date-picker listeners set the
 * search fields, and validate checks them before search builds the booking URL.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.ContentBlock;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MultiComponent;
import com.seltetor.models.MultiHomeMenuConfig;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiAppComponentsAPI;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.time.DateUtils;

@SuppressWarnings("unused")
public class MultiHomeFragment extends BaseFragment {
	/**
	 * Holds the last fragment whose view was created. It is set in onCreateView and returned by
	 * getInstance, so it is null until a view is first built and is replaced by each new one.
	 */
	private static MultiHomeFragment instance;
	/**
	 * Filled only by the property fetch in updateSearchOptions, sorted by name and possibly headed
	 * by a synthetic "Search All" entry. It stays null until that fetch succeeds.
	 */
	List<Property> properties = null;
	/**
	 * Serves as the back-stack tag for several web views started by goToComponent and as the
	 * screen name returned by getScreenName.
	 */
	public static final String Tag = "Multi Home";
	/**
	 * Host activity captured in onAttach. Navigation casts it to MainActivity, so the fragment
	 * must be attached to one.
	 */
	protected Activity mActivity;
	private ScrollView multiMainScrollView;

	//member container
	private RelativeLayout multiMainMemberView;
	private LinearLayout multiMainMemberLogIn, multiMainMemberSignIn, multiMainMemberLogOut;
	private GDTextView multiMainMemberLoginIcon, multiMainMemberLoginLabel, multiMainMemberSignInIcon, multiHomeSignupLabel, multiMainMemberLogOutIcon, multiMainMemberLogOutLabel, multiMainMemberInfo;
	//image
	private LinearLayout multiMainImageHolder;
	private ImageView multiMainImage, multiMainLogoImage;
	//menu
	private LinearLayout selectHotelButton, startDateButton, endDateButton, searchButton, dateButtonSeparator;
	private TextView searchButtonLabel, selectHotelButtonIcon, selectHotelButtonIcon2, selectHotelButtonLabel, startDateButtonIcon, startDateButtonLabel, endDateButtonIcon, endDateButtonLabel;
	/**
	 * Holder of the full search widget, made visible only by updateSearchWidget.
	 */
	private RelativeLayout multiMainSearchWidget;

	/**
	 * Assigned from the home menu response in getData. updateImageView reads its background image
	 * list, so that method must run after this field is set.
	 */
	private MultiHomeMenuConfig multiHomeMenuConfig;

	//* SEARCH WIDGET VARS *//
	String selectedProperty = "";
	/**
	 * Both dates start as the moment the fragment is constructed, so the first date picker opens
	 * on today. The date listeners later replace them with midnight of the picked days.
	 */
	private Date startDate = new Date(), endDate = new Date();
	/**
	 * Used only for the two date button labels. search formats the dates separately for the
	 * booking URL.
	 */
	private DateFormat dateFormatter = new SimpleDateFormat("MMM dd");
	/**
	 * Name given to the synthetic property inserted at the head of the list. search matches it by
	 * name like any real property.
	 */
	private String searchAllOption = "Search All";

	/**
	 * Spinner holding the property names. The select-hotel button opens it, and spinnerListener
	 * stores the chosen name in selectedProperty.
	 */
	private Spinner propertySpinner;
	/**
	 * Both containers are rebuilt by updateContentBlocks and updatePropertiesTable, and each is
	 * emptied before it is refilled.
	 */
	private LinearLayout contentBlocksContainer, propertiesContainer;

	//* SEARCH WIDGET VARS END*//
	public MultiHomeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registers this fragment as the shared instance before the view is built, so getInstance
		// already returns it during construction.
		instance = this;
		View v = inflater.inflate(R.layout.multi_home, null);

		findViews(v);

		// Runs after findViews and needs no fetched data, so a stored redirect can navigate away
		// as soon as the view is created.
		checkRedirects();
		return v;
	}


	/**
	 * Binds every view field from the inflated layout. It must run before any update method, since
	 * those use these fields directly.
	 */
	private void findViews(View v) {
		multiMainMemberView = v.findViewById(R.id.multiMainMemberView);
		multiMainImage = v.findViewById(R.id.multiMainImage);

		multiMainViewSearchbar = v.findViewById(R.id.multiMainViewSearchbar);
		multiMainViewSearchBarIcon = v.findViewById(R.id.multiMainViewSearchbarIcon);
		multiMainViewSearchBarLabel = v.findViewById(R.id.multiMainViewSearchbarLabel);

		multiMainMemberLogIn = v.findViewById(R.id.multiMainMemberLogIn);
		multiMainMemberLoginIcon = v.findViewById(R.id.multiMainMemberLogInIcon);
		multiMainMemberLoginLabel = v.findViewById(R.id.multiMainMemberLogInText);
		multiMainMemberSignIn = v.findViewById(R.id.multiMainMemberSignIn);
		multiMainMemberSignInIcon = v.findViewById(R.id.multiMainMemberSignInIcon);
		multiHomeSignupLabel = v.findViewById(R.id.multiMainMemberSignInText);
		multiMainMemberLogOut = v.findViewById(R.id.multiMainMemberLogOut);
		multiMainMemberLogOutIcon = v.findViewById(R.id.multiMainMemberLogOutIcon);
		multiMainMemberLogOutLabel = v.findViewById(R.id.multiMainMemberLogOutText);
		multiMainMemberInfo = v.findViewById(R.id.multiMainMemberInfo);
		multiMainImageHolder = v.findViewById(R.id.multiMainHeaderImageHolder);
		multiMainLogoImage = v.findViewById(R.id.multiMainHeaderImage);
		
		selectHotelButton = v.findViewById(R.id.multiMainSelectHotelButton);
		selectHotelButtonIcon = v.findViewById(R.id.multiMainSelectHotelButtonIcon);
		selectHotelButtonIcon2 = v.findViewById(R.id.multiMainSelectHotelButtonIcon2);
		selectHotelButtonLabel = v.findViewById(R.id.multiMainSelectHotelButtonLabel);

		multiMainSearchWidget = v.findViewById(R.id.multiMainSearchWidgetHolder);
		multiMainScrollView = v.findViewById(R.id.multiMainScrollView);

		startDateButton = v.findViewById(R.id.multiMainStartDateButton);
		startDateButtonIcon = v.findViewById(R.id.multiMainStartDateButtonIcon);
		startDateButtonLabel = v.findViewById(R.id.multiMainStartDateButtonLabel);

		endDateButton = v.findViewById(R.id.multiMainEndDateButton);
		endDateButtonIcon = v.findViewById(R.id.multiMainEndDateButtonIcon);
		endDateButtonLabel = v.findViewById(R.id.multiMainEndDateButtonLabel);

		dateButtonSeparator = v.findViewById(R.id.multiMainDateButtonSeparator);

		searchButton = v.findViewById(R.id.multiMainSearchButton);
		searchButtonLabel = v.findViewById(R.id.multiMainSearchButtonLabel);

		propertySpinner = v.findViewById(R.id.multiMainPropertiesSpinner);
		// The listener is attached before any adapter exists. It starts reporting selections once
		// setUpSpinnerData installs the adapter.
		propertySpinner.setOnItemSelectedListener(spinnerListener);

		contentBlocksContainer = v.findViewById(R.id.multiMainContentBlocksContainer);
		propertiesContainer = v.findViewById(R.id.multiMainPropertiesContainer);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	protected void getData() {
		// Fetches the home menu configuration. Only the success path is overridden here, so on
		// failure none of the update chain runs.
		new MultiAppComponentsAPI(mActivity).homeMenuItems(new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				multiHomeMenuConfig = (MultiHomeMenuConfig) result.getObj();

				// The order matters. updateViews also sets up the search widget, updateImageView
				// needs the multiHomeMenuConfig just assigned, and updateSearchOptions starts a
				// second asynchronous fetch whose result arrives after updateContentBlocks has
				// already run.
				updateViews();
				updateMemberView();
				updateImageView();
				updateMainView();
				updateSearchOptions();
				updateContentBlocks();
			}
		}, true);
	}

	/**
	 * Applies MultiAppConfig styling to the member bar, header logo and plain search bar, then
	 * hands the widget styling to updateSearchWidget.
	 */
	private void updateViews() {
		// With member features off, the member bar is removed from layout. The header logo takes
		// its place only when the configured path is a non-empty URL starting with "http".
		if (!MultiAppConfig.getInstance().getDisplayMemberFeatures()) {
			multiMainMemberView.setVisibility(View.GONE);

			if (MultiAppConfig.getInstance().getHomeScreenImagePath() != null && MultiAppConfig.getInstance().getHomeScreenImagePath().length() > 0
					&& MultiAppConfig.getInstance().getHomeScreenImagePath().startsWith("http")) {

				// A load exception is swallowed, which skips making the logo holder visible. The
				// triple-tap cache reset below is attached either way.
				try {
					ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, multiMainLogoImage, MultiAppConfig.getInstance().getHomeScreenImagePath());
					multiMainImageHolder.setVisibility(View.VISIBLE);

				} catch (Exception e) {
				}
				detectCacheClearAttempt(multiMainLogoImage, mActivity);
			}
		}

		// The full search widget and the plain search bar are exclusive: whenever the widget is
		// displayed, the bar is removed from layout.
		if (MultiAppConfig.getInstance().getDisplaySearchWidget()) {
			multiMainViewSearchbar.setVisibility(View.GONE);
		}

		// The member bar uses the configured title bar colors, and every icon and label on it
		// takes the title bar text color.
		multiMainMemberView.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));
		multiMainMemberLoginIcon.setText(Html.fromHtml("&#xe019;"));
		multiMainMemberLoginIcon.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));
		multiMainMemberLoginLabel.setText("Login");
		multiMainMemberLoginLabel.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));

		multiMainMemberSignInIcon.setText(Html.fromHtml("&#xe022;"));
		multiMainMemberSignInIcon.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));
		multiHomeSignupLabel.setText("Sign Up");
		multiHomeSignupLabel.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));

		multiMainMemberLogOutIcon.setText(Html.fromHtml("&#xe01d;"));
		multiMainMemberLogOutIcon.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));
		multiMainMemberLogOutLabel.setText("Log Out");
		multiMainMemberLogOutLabel.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));

		multiMainMemberInfo.setTextColor((MultiAppConfig.getInstance().colorForKey("title_bar_text")));
		// The plain search bar is white on black whatever the configured colors are.
		multiMainViewSearchbar.setBackgroundColor((Color.BLACK));
		multiMainViewSearchBarIcon.setTextColor((Color.WHITE));
		multiMainViewSearchBarIcon.setText(Html.fromHtml("&#xe01f;"));
		multiMainViewSearchBarLabel.setTextColor((Color.WHITE));
		multiMainViewSearchBarLabel.setText(R.string.find_a_hotel);
		// Routes through "/multi-search", which goToComponent maps to id 3 and the hotel search
		// screen.
		multiMainViewSearchbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MultiHomeOnClickListener("/multi-search", 0).onClick(v);
			}
		});

		multiMainImageHolder.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));

		// With the properties table enabled, the scroll view gets a black backdrop at alpha 240 of
		// 255. updateSearchOptions makes it transparent when neither the widget nor the table is
		// shown.
		if (MultiAppConfig.getInstance().getDisplayPropertiesTable()) {
			multiMainScrollView.setBackgroundColor(Color.BLACK);
			multiMainScrollView.getBackground().setAlpha(240);
		}

		updateSearchWidget();

	}

	/**
	 * Does nothing when the search widget is disabled. Otherwise it shows the widget and styles
	 * the hotel, date and search buttons, wiring each one to its handler.
	 */
	private void updateSearchWidget() {
		if (!MultiAppConfig.getInstance().getDisplaySearchWidget()) {
			return;
		}

		multiMainSearchWidget.setVisibility(View.VISIBLE);

		selectHotelButton.setBackgroundColor(Color.WHITE);
		// Alpha 190 of 255 leaves the white buttons about 75% opaque. The same value is used for
		// both date buttons and the separator.
		selectHotelButton.getBackground().setAlpha(190);
		selectHotelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button opens the spinner, and spinnerListener writes the chosen name back
				// into this button's label.
				propertySpinner.performClick();
			}
		});
		selectHotelButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		selectHotelButtonIcon.setText(Html.fromHtml("&#xe01f;"));
		selectHotelButtonIcon2.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		selectHotelButtonIcon2.setText(Html.fromHtml("&#xe623;"));

		selectHotelButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);

		startDateButton.setBackgroundColor(Color.WHITE);
		startDateButton.getBackground().setAlpha(190);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		startDateButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		startDateButtonIcon.setText(Html.fromHtml("&#xe31f;"));
		startDateButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		startDateButtonLabel.setText(R.string.multi_search_widget_startDate);

		endDateButton.setBackgroundColor(Color.WHITE);
		endDateButton.getBackground().setAlpha(190);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(false);
			}
		});
		endDateButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		endDateButtonIcon.setText(Html.fromHtml("&#xe31f;"));
		endDateButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
		endDateButtonLabel.setText(R.string.multi_search_widget_endDate);

		dateButtonSeparator.setBackgroundColor(Color.WHITE);
		dateButtonSeparator.getBackground().setAlpha(190);

		searchButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
		searchButtonLabel.setText(R.string.search_hint);
	}

	/**
	 * Switches the member bar between the signed-in and signed-out states, rebinds the click
	 * routes, and clears all WebView cookies each time it runs, including right after a logout
	 * from goToComponent.
	 */
	private void updateMemberView() {
		if (Utils.isLogin(mActivity)) {
			multiMainMemberLogIn.setVisibility(View.INVISIBLE);
			multiMainMemberSignIn.setVisibility(View.INVISIBLE);
			multiMainMemberLogOut.setVisibility(View.VISIBLE);
			multiMainMemberInfo.setVisibility(View.VISIBLE);

			MemberInfo memberInfo = Utils.getMember(mActivity);
			// The localized greeting is concatenated into the format string before the first name
			// and loyalty level fill the two %s slots. This gives text of the form "<greeting>
			// <first name> | <loyalty level>".
			multiMainMemberInfo.setText(String.format(mActivity.getString(R.string.hi) + " %s | %s",
					memberInfo.getMemberDetail().getMemberFirstName(),
					memberInfo.getMemberDetail().getMemberLoyaltyLevel()));
		} else {
			multiMainMemberLogIn.setVisibility(View.VISIBLE);
			multiMainMemberSignIn.setVisibility(View.VISIBLE);
			multiMainMemberLogOut.setVisibility(View.INVISIBLE);
			multiMainMemberInfo.setVisibility(View.INVISIBLE);
			// The text is cleared so a previous member's greeting does not linger in the invisible
			// view.
			multiMainMemberInfo.setText("");
		}

		// The info text routes to "/login", which for a signed-in member opens the member edit
		// link in goToComponent.
		multiMainMemberInfo.setOnClickListener(new MultiHomeOnClickListener("/login", 0));
		multiMainMemberLogIn.setOnClickListener(new MultiHomeOnClickListener("/login", 0));
		multiMainMemberLogOut.setOnClickListener(new MultiHomeOnClickListener("/logout", 0));
		multiMainMemberSignIn.setOnClickListener(new MultiHomeOnClickListener("/signup", 0));

		CookieManager cookieManager = CookieManager.getInstance();

		// From Lollipop on, the asynchronous removeAllCookies is used and its result is only
		// logged. Earlier versions use the synchronous call.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean value) {
					Log.d("ContentValues", "Cookie removed: " + value);
				}
			});
		} else {
			cookieManager.removeAllCookie();
		}
	}

	/**
	 * Picks one background image URL at random from the home menu configuration and loads it at
	 * full opacity into the main image view.
	 */
	private void updateImageView() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.multi_app_background)
				.showImageOnFail(R.drawable.multi_app_background)
				.showImageOnLoading(R.drawable.multi_app_background)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// nextInt needs a positive bound, so the background list must not be empty. With three
		// images, nextInt(3) returns 0, 1 or 2, each equally likely.
		int ind = new Random().nextInt(multiHomeMenuConfig.getBackgroundImages().size());
		String backgroundLink = multiHomeMenuConfig.getBackgroundImages().get(ind);
		BackgroundImageOptions backgroundImageOptions = new BackgroundImageOptions();
		backgroundImageOptions.setBackgroundImageUrl(backgroundLink);
		backgroundImageOptions.setBackgroundImageOpacity(1.0);
		ImageUtils.LoadBackgroundImageFromUrl((MainActivity) getActivity(), multiMainImage, backgroundImageOptions);
	}

	/**
	 * Central router. A positive custom content id or an http link opens a web view directly. Any
	 * other link path is mapped to a numeric id that selects the screen to start, and an unmatched
	 * path leaves the id at -1, so nothing happens.
	 */
	public void goToComponent(View v, MultiComponent component) {
		Bundle bundle = new Bundle();
		int customId = component.getCustomContentId();
		String link = component.getTargetLink();

		// A custom id wins unless the link is "/login" and the member is already signed in. In
		// that case control falls through to the login route below, which opens the edit page. For
		// example, customId 5 with link "/x" opens custom content 5.
		if (customId > 0 && !(link.equalsIgnoreCase("/login") && Utils.isLogin(mActivity))) {
			bundle.putInt("customId", customId);
			bundle.putString("title", component.getComponentName());
			bundle.putInt("type", 3);
			((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, bundle, "multi");
			return;
		} else if (link.startsWith("http")) {
			bundle.putString("title", component.getComponentName());
			bundle.putInt("type", 3);
			bundle.putString("link", component.getTargetLink());
			((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), component.getComponentName(), null, bundle, "multi");
			return;
		}

		// -1 marks an unmatched path, and the second switch has no case for it.
		int id = -1;

		switch (link) {
			case "/multi-search":
				id = 3;
				break;
			case "/hotel-directory":
				id = 4;
				break;
			case "/hotels-near-me":
				id = 5;
				break;
			case "/multi-book":
				id = 10;
				break;
			case "/multi-reservation":
				id = 9;
				break;
			case "/multi-express-check-in":
				id = 8;
				break;
			case "/multi-digital-key":
				id = 7;
				break;
			case "/multi-contact-list":
				id = 6;
				break;
			case "/login":
				id = 0;
				break;
			case "/logout":
				id = 1;
				break;
			case "/signup":
				id = 2;
				break;
		}

		// Ids 0 to 2 handle membership, and 3 to 10 open the multi-property screens, each started
		// under the "multi" group.
		switch (id) {
			case 0:
				Bundle memberPageBundle = new Bundle();
				memberPageBundle.putString("title", "");
				// Signed-in members get type 2 with their own edit link. Everyone else gets type 1
				// with the configured login link.
				if (Utils.isLogin(mActivity)) {
					memberPageBundle.putInt("type", 2);
					memberPageBundle.putString("link", Utils.getMember(mActivity).getMemberDetail().getMemberEditLink());
				} else {
					memberPageBundle.putInt("type", 1);
					memberPageBundle.putString("link", MultiAppConfig.getInstance().getMemberLoginLink());
				}
				((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, memberPageBundle, "multi");
				break;
			case 1:
				// Logging out clears the stored member and redraws the member bar at once, which
				// also clears the cookies again.
				Utils.clearMember(mActivity);
				updateMemberView();
				break;
			case 2:
				bundle.putString("title", "Member Portal");
				bundle.putString("link", MultiAppConfig.getInstance().getMemberSignupLink());
				bundle.putInt("type", 1);
				((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, bundle, "multi");

				break;
			case 3:
				((MainActivity) mActivity).startFragment(new MultiHotelSearchFragment(), "Multi Hotel Search", null, null, "multi");
				break;
			case 4:
				((MainActivity) mActivity).startFragment(new MultiHotelDirectoryFragment(), "Multi Hotel Directory", null, null, "multi");
				break;
			case 5:
				((MainActivity) mActivity).startFragment(new MultiHotelsNearMeFragment(), "Multi Hotels Near Me", null, null, "multi");
				break;
			case 6:
				((MainActivity) mActivity).startFragment(new MultiHotelContactListFragment(), "Multi Hotels Contact List", null, null, "multi");
				break;
			case 7:
				((MainActivity) mActivity).startFragment(new MultiDigitalKeySelectPropertyFragment(), "Digital Key", null, null, "multi");

				break;
			case 8:
				((MainActivity) mActivity).startFragment(new MultiCheckInSelectPropertyFragment(), "Choose Your Property", null, null, "multi");
				break;
			case 9:
				((MainActivity) mActivity).startFragment(new MultiReservationSelectPropertyFragment(), "Choose Your Property", null, null, "multi");

				break;
			case 10:
				((MainActivity) mActivity).startFragment(new MultiBookSelectPropertyFragment(), "Choose Your Property", null, null, "multi");
				break;
		}
	}


	/**
	 * Consumes a one-shot redirect saved in shared storage, where a stored link takes priority
	 * over a stored custom content id. Each value is reset before navigating, so the redirect does
	 * not repeat the next time the view is created.
	 */
	private void checkRedirects() {

		if (Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad") != null
				&& Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad").length() > 0) {
			MultiComponent component = new MultiComponent();
			component.setTargetLink(Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad"));
			Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", null);
			// A new View is passed only because goToComponent takes one; the router does not read
			// it.
			goToComponent(new View(MainActivity.mainActivityInstance), component);
		} else if (Utils.getSharePersistentInt(MainActivity.mainActivityInstance, "customIdToLoad") > 0) {
			MultiComponent component = new MultiComponent();
			component.setCustomContentId(Utils.getSharePersistentInt(MainActivity.mainActivityInstance, "customIdToLoad"));
			Utils.saveSharePersistentInt(MainActivity.mainActivityInstance, "customIdToLoad", 0);
			goToComponent(new View(MainActivity.mainActivityInstance), component);
		}

	}

	/**
	 * Rebuilds the custom content blocks from MultiAppConfig, or hides the container when blocks
	 * are disabled, null or empty.
	 */
	private void updateContentBlocks() {
		if (!MultiAppConfig.getInstance().getDisplayCustomContentBlocks() || MultiAppConfig.getInstance().getContentBlocks() == null || MultiAppConfig.getInstance().getContentBlocks().size() == 0)
			contentBlocksContainer.setVisibility(View.GONE);
		else {
			final List<ContentBlock> blocks = MultiAppConfig.getInstance().getContentBlocks();

			// Old blocks are removed first, so repeated configuration loads do not stack duplicate
			// blocks.
			if (contentBlocksContainer.getChildCount() > 0)
				contentBlocksContainer.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(mActivity);

			int totalHeight = 0;

			for (int i = 0; i < blocks.size(); i++) {

				final ContentBlock block = blocks.get(i);
				// Each block adds its height plus a 20 margin, and a block before the last another
				// 20 for its bottom margin. For example, two full blocks and one half block give
				// 640 + 640 + 370 = 1650.
				if (!block.getIsHalf())
					totalHeight += 620;
				else
					totalHeight += 370;
				if (i != (blocks.size() - 1))
					totalHeight += 20;

				FrameLayout view = (FrameLayout) inflater.inflate(R.layout.multi_content_block, null, false);

				ImageView imageView = view.findViewById(R.id.multi_content_block_image);
				GDTextView textView = view.findViewById(R.id.multi_content_block_text);

				// The image loads only when the URL starts with "http". Otherwise the image view
				// keeps the visibility it has in the layout.
				if (block.getContentBlockBackgroundImageUrl() != null && block.getContentBlockBackgroundImageUrl().startsWith("http")) {
					Picasso.with(mActivity).load(block.getContentBlockBackgroundImageUrl()).placeholder(R.drawable.multi_app_listing_background).into(imageView);
					imageView.setVisibility(View.VISIBLE);
					view.setContentDescription("Custom Image");
				}

				// When a block has both an image and text, the text replaces "Custom Image" as the
				// accessibility description.
				if (block.getContentBlockText() != null && block.getContentBlockText().length() > 0) {
					textView.setText(Html.fromHtml(block.getContentBlockText()));
					textView.setVisibility(View.VISIBLE);
					view.setContentDescription(block.getContentBlockText());
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blocks without a link still receive clicks but do nothing.
						if (block.getContentBlockLink() != null && block.getContentBlockLink().length() > 0) {
							MultiComponent component = new MultiComponent();
							component.setTargetLink(block.getContentBlockLink());
							goToComponent(v, component);
						}
					}
				});

				// Layout params exist only after addView, so the height and margins are set
				// afterwards. The heights 600 and 350 match the 620 and 370 counted above, minus
				// the 20 top margin.
				contentBlocksContainer.addView(view);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				if (block.getIsHalf()) {
					params.height = 350;
				} else {
					params.height = 600;
				}
				view.setLayoutParams(params);
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// Every block gets a top margin of 20, and all but the last also get 20 at the
				// bottom. With two blocks, the first gets (0,20,0,20) and the second (0,20,0,0).
				marginLayoutParams.setMargins(0, 20, 0, i != (blocks.size() - 1) ? 20 : 0);
				view.setLayoutParams(marginLayoutParams);
				view.requestLayout();

			}

			ViewGroup.LayoutParams params = contentBlocksContainer.getLayoutParams();
			// The container is fixed to the summed height instead of wrapping its children.
			params.height = totalHeight;
			contentBlocksContainer.setLayoutParams(params);
			contentBlocksContainer.requestLayout();
		}
	}

	/**
	 * Fetches the property list only when the search widget or the properties table is displayed.
	 * The result feeds both the spinner and the table.
	 */
	private void updateSearchOptions() {

		boolean show = MultiAppConfig.getInstance().getDisplaySearchWidget() || MultiAppConfig.getInstance().getDisplayPropertiesTable();

		if (!show)
			multiMainScrollView.setBackgroundColor(Color.TRANSPARENT);
		else {

			new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance).properties(0, 0.0, 0.0, "", new DefaultHttpCallback() {
				@Override
				public void onSuccess(ModelResult result) {
					MultiProperty multiProperty = (MultiProperty) result.getObj();
					properties = multiProperty.getProperties();

					// Sorts by name with String.compareTo, which is case-sensitive, so "Zeta"
					// sorts before "alpha".
					Collections.sort(properties, new Comparator<Property>() {
						@Override
						public int compare(Property lhs, Property rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});


					// The synthetic entry is inserted at index 0 after sorting, so it heads the
					// table. It carries the general room engine link, so search can build a URL
					// from it.
					if (MultiAppConfig.getInstance().getDisplaySearchAllOption()) {


						Property property = new Property();
						property.setName(searchAllOption);
						property.setRoomEngineLink(MultiAppConfig.getInstance().getRoomEngineLink());
						properties.add(0, property);
					}

					setUpSpinnerData();
					updatePropertiesTable();
				}

				// Failures get only the default callback handling. The properties field is not
				// touched, and the spinner and table are not built.
				@Override
				public void onFailure(int statusCode, String message) {
					super.onFailure(statusCode, message);
				}
			});

		}

	}

	/**
	 * Fills the spinner with the property names plus a leading empty entry, so no hotel counts as
	 * chosen until the user picks one.
	 */
	private void setUpSpinnerData() {
		ArrayList<String> propertyNames = new ArrayList<String>();
		for (int i = 0; i < properties.size(); i++)
			propertyNames.add(properties.get(i).getName());

		// Sort, reverse, append and reverse again put the blank first and the names in ascending
		// order. [B, A, C] becomes [A, B, C], then [C, B, A], then [C, B, A, ""], then ["", A, B,
		// C]. This re-sort also moves "Search All" among the other names alphabetically.
		Collections.sort(propertyNames);
		Collections.reverse(propertyNames);
		String empty = "";
		propertyNames.add(empty);
		Collections.reverse(propertyNames);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.mainActivityInstance, android.R.layout.simple_spinner_dropdown_item, propertyNames);
		// Position 0 holds the blank entry, which spinnerListener treats as no selection and uses
		// to restore the placeholder label.
		propertySpinner.setAdapter(adapter);
	}

	/**
	 * Rebuilds one directory row per property, including the synthetic "Search All" entry when
	 * present. It hides the container instead when there is no list or the table is disabled.
	 */
	private void updatePropertiesTable() {

		if (properties == null || !MultiAppConfig.getInstance().getDisplayPropertiesTable()) {
			propertiesContainer.setVisibility(View.GONE);
			return;
		}

		if (propertiesContainer.getChildCount() > 0)
			propertiesContainer.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(mActivity);

		for (final Property property : properties) {
			View view = inflater.inflate(R.layout.multi_hotel_directory_property, null, false);

			ImageView directory_property_main_image = view.findViewById(R.id.directory_property_main_image);
			LinearLayout infoContainer = view.findViewById(R.id.property_info_container);
			GDTextView directory_property_name = view.findViewById(R.id.directory_property_name);
			GDTextView direcror_property_address = view.findViewById(R.id.directory_property_address);
			GDTextView directory_property_distance = view.findViewById(R.id.directory_property_distance);

			RelativeLayout priceContainer = view.findViewById(R.id.property_price_container);
			GDTextView property_price = view.findViewById(R.id.property_price);
			RelativeLayout ratingContainer = view.findViewById(R.id.property_rating_container);
			ImageView rating_image = view.findViewById(R.id.rating_image);
			GDTextView rating_text = view.findViewById(R.id.rating_text);
			GDTextView rating_heading = view.findViewById(R.id.rating_heading);

			LinearLayout priceRatingContainer = view.findViewById(R.id.property_price_rating_container);
			GDTextView starting_from = view.findViewById(R.id.property_starting_from);
			GDTextView property_price_currency = view.findViewById(R.id.property_price_currency);

			// The info and price panels share the directory background color at alpha 220 of 255.
			priceRatingContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
			priceRatingContainer.getBackground().setAlpha(220);
			infoContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
			infoContainer.getBackground().setAlpha(220);


			starting_from.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			property_price.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			property_price_currency.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			rating_text.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			rating_heading.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));

			Picasso.with(mActivity).load(property.getListingImage()).placeholder(R.drawable.multi_app_listing_background).into(directory_property_main_image);
			directory_property_name.setText(property.getName());
			// City and state are joined with ", ". When the city is null or empty, the whole
			// address line is hidden below, even if a state is set.
			direcror_property_address.setText(property.getCity() + ", " + property.getState());
			directory_property_distance.setVisibility(View.GONE);

			directory_property_name.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			direcror_property_address.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
			directory_property_distance.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));

			if (property.getCity() == null || property.getCity().length() == 0)
				direcror_property_address.setVisibility(View.GONE);

			// The price shows only when enabled and present, and only its whole-number part:
			// toBigInteger drops the fraction, so 129.99 displays as "129".
			if (property.getShowPrice() && property.getPrice() != null) {
				property_price.setText(property.getPrice().toBigInteger().toString());
				property_price_currency.setText(property.getCurrency());
				priceContainer.setVisibility(View.VISIBLE);
			}

			if (property.getShowRating()) {
				Picasso.with(mActivity).load(property.getRatingImageUrl()).into(rating_image);
				// Builds text such as "42 " followed by the localized reviews string, underlined
				// across its full length.
				String text = property.getRatingReviewsNumber() + " " + mActivity.getString(R.string.reviews);
				SpannableString content = new SpannableString(text);
				content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				rating_text.setText(content);
				rating_text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only rating links starting with "http" navigate, and goToComponent opens
						// them in a web view.
						if (property.getRatingLink() != null && property.getRatingLink().length() > 0 && property.getRatingLink().startsWith("http")) {
							MultiComponent component = new MultiComponent();
							component.setTargetLink(property.getRatingLink());
							goToComponent(v, component);
						}
					}
				});

				ratingContainer.setVisibility(View.VISIBLE);
			}

			// Tapping a row passes the property's client name to MainActivity.ConfigureSingleApp
			// with false.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) mActivity).ConfigureSingleApp(property.getClientName(), false);
				}
			});

			propertiesContainer.addView(view);
		}

	}

	/**
	 * Opens a date picker seeded with the current start or end date and capped two years ahead.
	 * The chosen day goes to startDateListener or endDateListener.
	 */
	private void showDatePicker(boolean start) {

		Calendar cal = Calendar.getInstance();

		// The cap is measured from the moment the picker opens, adding two calendar years to the
		// current time.
		Date maxDate = DateUtils.addYears(new Date(), 2);

		if (start) {
			cal.setTime(startDate);
			DatePickerDialog startDatePicker = new DatePickerDialog(getActivity(), startDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			startDatePicker.getDatePicker().setMaxDate(maxDate.getTime());
			startDatePicker.show();
		} else {
			cal.setTime(endDate);
			DatePickerDialog endDatePicker = new DatePickerDialog(getActivity(), endDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			endDatePicker.getDatePicker().setMaxDate(maxDate.getTime());
			endDatePicker.show();
		}
	}

	/**
	 * Validates the selection, finds the property by exact name, fills the {checkin} and
	 * {checkout} placeholders of its room engine link, and routes the resulting URL through
	 * goToComponent.
	 */
	private void search() {

		if (validate()) {

			// The progress dialog wraps only synchronous work and is closed before returning,
			// whether or not a property matched.
			Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

			Property property = null;

			for (int i = 0; i < properties.size(); i++) {
				if (properties.get(i).getName().equals(selectedProperty)) {
					property = properties.get(i);
					break;
				}
			}

			// With no name match, nothing opens. The blank entry never gets here because validate
			// rejects it.
			if (property != null) {
				// Defaults to MM/dd/yyyy unless MultiAppConfig supplies a non-empty pattern. With
				// the default, month 7 and day 5 format as "07/05/" followed by the four-digit
				// year.
				DateFormat jsonDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
				if (MultiAppConfig.getInstance().getDateFormat() != null && MultiAppConfig.getInstance().getDateFormat().length() > 0) {
					jsonDateFormatter = new SimpleDateFormat(MultiAppConfig.getInstance().getDateFormat());
				}
				String startDateString = jsonDateFormatter.format(startDate);
				String endDateString = jsonDateFormatter.format(endDate);

				// String.replace substitutes every occurrence of each placeholder. A link without
				// placeholders is used unchanged.
				String url = property.getRoomEngineLink().replace("{checkin}", startDateString).replace("{checkout}", endDateString);

				MultiComponent component = new MultiComponent();
				component.setTargetLink(url);

				goToComponent(new View(MainActivity.mainActivityInstance), component);

			}

			Progresser.close();

		}
	}

	/**
	 * Returns false and shows an alert when no property is chosen or when the start lies after the
	 * end. Equal dates pass, because only compareTo > 0 fails.
	 */
	private boolean validate() {
		String message = "";

		if (selectedProperty == null || selectedProperty.length() == 0) {
			message = MainActivity.mainActivityInstance.getString(R.string.multi_search_fill_all_correctly);
		} else if (startDate.compareTo(endDate) > 0)
			message = MainActivity.mainActivityInstance.getString(R.string.multi_search_start_before_end);

		if (message != null && message.length() > 0) {
			showAlert(message);
			return false;
		}

		return true;

	}

	/**
	 * Shows a one-button alert with the message parsed as HTML, using the Material alert theme
	 * from Lollipop on. The OK button only dismisses it.
	 */
	private void showAlert(final String message) {
		AlertDialog.Builder adb;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adb = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			adb = new AlertDialog.Builder(MainActivity.mainActivityInstance);
		}

		adb.setMessage(Html.fromHtml(message)).setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public static MultiHomeFragment getInstance() {
		return instance;
	}


	/**
	 * Turns the view into a hidden cache reset. The third finger-up clears the cache and reloads
	 * MultiAppConfig, and once the reload reports back, a fresh home fragment is started. Taps are
	 * counted however far apart they are, and every touch event is consumed.
	 */
	public static void detectCacheClearAttempt(View view, final Context context) {
		view.setOnTouchListener(new View.OnTouchListener() {
			// Each call creates its own handler and tap count, so separate views count their taps
			// separately.
			Handler handler = new Handler();
			int numberOfTaps = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					handler.removeCallbacksAndMessages(null);

					++numberOfTaps;

					if (numberOfTaps == 3) {
						numberOfTaps = 0;
						// The count resets before the reload, so a fourth tap starts a new cycle.
						// The context must be a MainActivity for the cast in the callback.
						CacheManager.clearCache(context);

						MultiAppConfig.getInstance().populateMultiAppConfig(context, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								((MainActivity) context).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
								return true;
							}
						});

					}


				}
				return true;
			}

		});
	}


	private void updateMainView() {
	}

	/**
	 * Click listener that packages a fixed link and custom content id into a MultiComponent for
	 * goToComponent. A custom id of 0 sends the click through the link routes.
	 */
	public class MultiHomeOnClickListener implements View.OnClickListener {

		private String link;
		private int customContentId;

		public MultiHomeOnClickListener(String link, int customContentId) {
			this.link = link;
			this.customContentId = customContentId;
		}

		@Override
		public void onClick(View v) {
			MultiComponent multiComponent = new MultiComponent();
			multiComponent.setTargetLink(link);
			multiComponent.setCustomContentId(customContentId);
			goToComponent(v, multiComponent);
		}

	}

	/**
	 * Plain search bar used when the full search widget is off. It is bound in findViews and
	 * styled and wired in updateViews.
	 */
	private LinearLayout multiMainViewSearchbar;
	private TextView multiMainViewSearchBarIcon,multiMainViewSearchBarLabel;


////* SEARCH WIDGET HANDLERS *//

	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		// Stores the chosen name for search. The blank entry resets the hotel button label to its
		// placeholder string.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			selectedProperty = (parent.getItemAtPosition(position)).toString();

			if (selectedProperty.length() > 0) {
				selectHotelButtonLabel.setText(selectedProperty);
			} else {
				selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Both labels are refreshed because the end date moves with the start: picking the 14th shows
	 * the end button as the 15th.
	 */
	DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar pickedDate = Calendar.getInstance();
			// The time of day is set to 0, so a start and an end on the same day compare equal.
			pickedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			pickedDate.set(Calendar.MILLISECOND, 0);
			startDate = pickedDate.getTime();
			// end date is always reset to the day after the new start date
			endDate = DateUtils.addDays(startDate, 1);
			startDateButtonLabel.setText(dateFormatter.format(startDate));
			endDateButtonLabel.setText(dateFormatter.format(endDate));
		}
	};

	/**
	 * Stores the picked day at midnight without checking it against the start date. validate
	 * rejects an end before the start when the user searches.
	 */
	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar pickedDate = Calendar.getInstance();
			pickedDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			pickedDate.set(Calendar.MILLISECOND, 0);
			endDate = pickedDate.getTime();
			endDateButtonLabel.setText(dateFormatter.format(endDate));
		}
	};

	@Override
	public String getScreenName() {
		return Tag;
	}
}
