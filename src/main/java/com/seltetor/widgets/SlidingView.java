/*
 * Builds the side navigation menu from three parts: member rows that depend on login state
 * (localButtons), server-supplied setting rows followed by fixed message-center and notification
 * rows (buttons), and the home, about, logo and version controls. Fixed menu items are created
 * from string resources before the layout is inflated, so the layout methods can look them up by
 * key. Each row is a SettingItemView whose click listener routes by link target to login,
 * registration, logout, the member portal or the activity's general navigation. A successful
 * logout through the members API clears member data and rebuilds the member rows.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.member.MemberRegisterFragment;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.CallResult;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlidingView extends LinearLayout {
	/**
	 * These are the keys into fixedItems; only MESSAGE_CENTER is also used as a displayed label.
	 */
	private static final String MESSAGE_CENTER = "Message Center";
	private static final String LOGIN = "Login";
	private static final String LOGOUT = "Logout";
	private static final String REGISTER = "Register";
	private static final String MEMBER_PORTAL_LINK = "Profile";
	private static final String NOTIFICATION = "Notification";

	private LinearLayout buttons;
	private LinearLayout localButtons;
	private ScrollView scrollView;

	private MainActivity mainActivity;

	/**
	 * Holds the last list delivered by the settings API and stays null until the first successful
	 * callback.
	 */
	private List<MenuItem> settingItems;
	/**Menu items without api call.*/
	private Map<String, MenuItem> fixedItems;
	
	/**
	 * Controls whether the logged-out layout shows a Register row. It is false until
	 * setRegistrationDisplay is called, so the layout built during construction never shows
	 * Register.
	 */
	private boolean displayRegistration;
	
	/**
	 * Register, login and logout entries are added only when member features are on. With the
	 * feature off, fixedItems.get returns null for those keys, so loginLayout and logoutLayout
	 * check the same flag before using them. Message-center and notification entries are added in
	 * every case.
	 */
	private void initFixedItems(Context context){

		fixedItems = new HashMap<String, MenuItem>();
		SingleAppConfig config = SingleAppConfig.getInstance();
		SharePersistent sharePersistent = SharePersistent.getInstance();
		
		if (config.getUseMemberFeatures()) {
			fixedItems.put(REGISTER, new MenuItem(context.getString(R.string.setting_items_register_icon), context.getString(R.string.setting_items_register), "/register-now"));
			fixedItems.put(LOGIN, new MenuItem(context.getString(R.string.setting_items_login_icon), context.getString(R.string.setting_items_login), "/member-login"));
			fixedItems.put(LOGOUT, new MenuItem(context.getString(R.string.setting_items_logout_icon), context.getString(R.string.setting_items_logout), "/member-logout"));
		}
		
		fixedItems.put(MESSAGE_CENTER, new MenuItem(context.getString(R.string.message_center_icon), MESSAGE_CENTER, "/message-center"));
		fixedItems.put(NOTIFICATION, new MenuItem(context.getString(R.string.setting_items_notification_icon), context.getString(R.string.setting_items_notification), "/push-notifications"));
	}


	public SlidingView(Context context) {
		super(context);
		// This must run before init, because init calls the layout methods that read fixedItems.
		initFixedItems(context);
		init(context);
	}

	private void init(Context context) {
		// The cast throws ClassCastException unless the view is created with a MainActivity
		// context.
		mainActivity = (MainActivity) context;

		View view = LayoutInflater.from(context).inflate(R.layout.widget_sliding_menu, this, true);
		localButtons = view.findViewById(R.id.local_buttons);
		buttons = view.findViewById(R.id.buttons);
		LinearLayout homeButton = view.findViewById(R.id.home_button);
		TextView homeButtonIcon = view.findViewById(R.id.home_button_icon_view);
		homeButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		TextView settingInfoCodeView = view.findViewById(R.id.setting_info_code_view);
		settingInfoCodeView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		Button aboutButton = view.findViewById(R.id.about_app);

		TextView appVersion = view.findViewById(R.id.app_version);
		ImageView side_nav_logo = view.findViewById(R.id.side_nav_logo);
		view.findViewById(R.id.widget_sliding_menu_view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
		view.findViewById(R.id.widget_sliding_menu_view_2).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
		view.findViewById(R.id.sliding_menu_layout).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("side_nav_background"));
        scrollView = view.findViewById(R.id.sliding_menu_scrollView);
		
		// Builds the member rows for the current login state. The logged-out path passes false, so
		// construction does not open Home.
		if (Utils.isLogin(context)) {
			switchLogin();
		} else {
			logoutLayout(false);
		}

		// Starts the cached settings request; these rows appear only when its callback runs.
		renderSettingItems();
        
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.hideSlidingMenu();
				// In multi-property builds, Home opens the multi home fragment tagged "multi";
				// otherwise the activity clears its stack back to the top.
				if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
					((MainActivity)getContext()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
				} else {
					mainActivity.clearTop();
				}
			}
		});

		if (SingleAppConfig.getInstance().getHideHomeFromSideMenu()) {
			homeButton.setVisibility(View.GONE);
		}

		// One listener is shared by the info-code text and the side logo.
		OnClickListener showWebsiteClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.goToWebsite(getContext(), "http://www.hotel-guide.example");
			}
		};

		settingInfoCodeView.setOnClickListener(showWebsiteClickListener);
		// This button clears the cache, closes the menu and opens a new HomeFragment.
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CacheManager.clearCache(getContext());
				mainActivity.hideSlidingMenu();
				mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
			}
		});


		// The version name is appended directly after the label resource, with no separator added
		// here.
		appVersion.setText(context.getString(R.string.app_version) + Utils.getAppVersionName(context));
		side_nav_logo.setOnClickListener(showWebsiteClickListener);
	}


	/**
	 * Repeats the same layout choice as init, so a new flag value shows or hides the Register row
	 * immediately. The logged-in layout ignores the flag.
	 */
	public void setRegistrationDisplay(boolean display){
		this.displayRegistration = display;
		
		if (Utils.isLogin(mainActivity)) {
			switchLogin();
		} else {
			logoutLayout(false);
		}
	}
	
	/**
	 * Clears localButtons, then adds a Profile row only when a non-empty MEMBER_PORTAL_LINK is
	 * stored, then adds Logout; both rows need member features. The Profile entry is rebuilt on
	 * every call, so its link matches the currently stored value.
	 */
	private void loginLayout() {
		SharePersistent sharePersistent = SharePersistent.getInstance();
		SingleAppConfig config = SingleAppConfig.getInstance();
		
		// Removing the old rows first keeps repeated calls from stacking duplicate rows.
		if (localButtons.getChildCount() > 0)
			localButtons.removeAllViews();

		if (config.getUseMemberFeatures()) {
			if (sharePersistent.get(getContext(), "MEMBER_PORTAL_LINK").length()>0) {
				fixedItems.put(MEMBER_PORTAL_LINK, new MenuItem("&#xe312;", mainActivity.getString(R.string.setting_items_member_profile), sharePersistent.get(mainActivity, "MEMBER_PORTAL_LINK")));
				localButtons.addView(getSettingItem(fixedItems.get(MEMBER_PORTAL_LINK)));
			}
				
			localButtons.addView(getSettingItem(fixedItems.get(LOGOUT)));
		}
	}

	/**
	 * A successful logout passes leaved as true, which also opens Home. Layout refreshes pass
	 * false.
	 */
	private void logoutLayout(boolean leaved) {
		SingleAppConfig config = SingleAppConfig.getInstance();
		if (localButtons.getChildCount() > 0)
			localButtons.removeAllViews();

		if (config.getUseMemberFeatures()) {
			localButtons.addView(getSettingItem(fixedItems.get(LOGIN)));

			if (displayRegistration) {
				localButtons.addView(getSettingItem(fixedItems.get(REGISTER)));
			}
		}
		
		if (leaved) {
			mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
		}
	}

	/**
	 * Each successful callback rebuilds buttons from the returned list and then appends the
	 * message-center and notification rows. When the list is null, the existing rows are not
	 * removed and the two fixed rows are still appended.
	 */
	public void renderSettingItems() {
		AppComponentsAPI appComAPI = new AppComponentsAPI(getContext());

		appComAPI.settingsItemsWithCache(true, new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult modelResult) {
				settingItems = (List<MenuItem>) modelResult.getList();

				if (settingItems != null) {
					if (buttons.getChildCount() > 0)
						buttons.removeAllViews();
					
					for (MenuItem menuItem : settingItems) {
						buttons.addView(getSettingItem(menuItem));
					}
					
		        	// When there are more than six rows and the scroll content is taller than 600
		        	// pixels, the scroll view is fixed to the content height minus 50. For
		        	// example, content of 700 gives a 650-pixel scroll area. Unmeasured content
		        	// reports height 0 and is left unchanged.
		        	if(settingItems.size() > 6){
		        		View view = scrollView.getChildAt(0);
		        		if(view != null){
			        		int height = view.getHeight();
			        		if(height > 600){
			        			height -= 50;
			        			scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
			        		}
		        		}
		        	}
				}
				
				//Fixed added items.
				buttons.addView(getSettingItem(fixedItems.get(MESSAGE_CENTER)));
				buttons.addView(getSettingItem(fixedItems.get(NOTIFICATION)));
			}
		});
	}
	
	/**
	 * Sends logout with the stored token. On a successful result, it clears member data, switches
	 * to the logged-out layout while opening Home, and clears the activity's messages. Otherwise
	 * it shows a failure dialog with the server message, or empty text when there is no result.
	 */
	public void logout(){
		MembersAPI api = new MembersAPI(getContext());
		
		DefaultHttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult modelResult) {
				CallResult result = (CallResult) modelResult.getObj();

				if (result != null && result.isSuccess()) {
					Utils.clearMember(getContext());
					switchLogout(true);
					mainActivity.clearMessages();
				} else {
					Prompt.showDialog(getContext(), getContext().getString(R.string.prompt_failed), result != null ? result.getMessage() : "");
				}
			}
		};
		
		api.logout(Utils.getToken(getContext()), callback);
	}
	
	/**
	 * Besides rebuilding the member rows, this also calls setTabMenu(true) on the activity.
	 */
	public void switchLogout(boolean leaved) {
		logoutLayout(leaved);
		mainActivity.setTabMenu(true);
	}
	
	public void switchLogin(){
		loginLayout();
	}
	
	/**
	 * The notification target gets a NotificationSwitch instead of a plain row. The icon is parsed
	 * as HTML, so icons given as HTML entities render as characters.
	 */
	private SettingItemView getSettingItem(MenuItem item) {
		SettingItemView settingItemView = null;

		if ("/push-notifications".equals(item.getLinkTarget())) {
			settingItemView = new NotificationSwitch(getContext());//Display notification switch.
		} else {
			settingItemView = new SettingItemView(getContext());
		}

		settingItemView.setIcon(Html.fromHtml(item.getIcon()));
		settingItemView.setLabel(item.getLabel());
		settingItemView.setOnClickListener(new SettingItemOnClickListener(item));
		return settingItemView;
	}
	

	/**
	 * Captures the row's MenuItem so a click can dispatch on its link target.
	 */
	class SettingItemOnClickListener implements OnClickListener {
		private MenuItem menuItem;

		public SettingItemOnClickListener(MenuItem menuItem) {
			this.menuItem = menuItem;
		}

		@Override
		public void onClick(View v) {
			SharePersistent sharePersistent = SharePersistent.getInstance();

			mainActivity.hideSlidingMenu();
			
			// Login, register and logout targets are matched first. Any other target opens the
			// member portal when it equals the stored, non-empty MEMBER_PORTAL_LINK; otherwise it
			// goes to the activity's navigate.
			if ("/member-login".equals(menuItem.getLinkTarget())) {
				mainActivity.hideSlidingMenu();
				mainActivity.startFragment(new LoginFragment(), "Login", menuItem, null, null);
			} else if ("/register-now".equals(menuItem.getLinkTarget())) {
				mainActivity.hideSlidingMenu();
				// A non-empty stored MEMBER_REGISTER_LINK opens the custom page fragment with
				// argument 2. Otherwise the built-in member register fragment opens.
				if(null != Utils.getSharePersistent(mainActivity, "MEMBER_REGISTER_LINK") && 
						Utils.getSharePersistent(mainActivity, "MEMBER_REGISTER_LINK").length()>0){
					//对接自己的注册链接
					mainActivity.startFragment(new CustomPageLinkFragment(2), "Custom-From Link", menuItem, null, null);
				}else{
					//默认注册页面
					mainActivity.startFragment(new MemberRegisterFragment(), "Member Register", null, null, null);
				}
			} else if ("/member-logout".equals(menuItem.getLinkTarget())) {
				logout();
			} else {
				if (sharePersistent.get(mainActivity, "MEMBER_PORTAL_LINK").length() > 0  && menuItem.getLinkTarget().equals(sharePersistent.get(mainActivity, "MEMBER_PORTAL_LINK"))) {
					goToMemberPortal();
				} else {
					mainActivity.navigate(menuItem);
				}
			}
		}
		
	}

	/**
	 * Delegates to the fragment registered under the tag "Home" in the activity's fragment
	 * manager.
	 */
	private void goToMemberPortal() {
		HomeFragment fragment = (HomeFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("Home");
		fragment.goToMemberPortal();
	}

}
