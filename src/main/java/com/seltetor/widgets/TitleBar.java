/*
 * Implements the title bar. It inflates its layout, colors the background, texts and icons from
 * app configuration, and loads the toolbar logo image. It then reads XML attributes to choose a
 * single or double title and to set back-button visibility. One click handler serves the back,
 * home, toolbar-icon and message-center views, telling them apart by view id and calling into
 * MainActivity. The setters keep the showBack and doubleTitle flags in step with view visibility.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Title bar.
 * 
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * titleAbove and titleBelow are shown together in place of title when doubleTitle is on.
	 */
	private TextView titleAbove;
	private TextView titleBelow;
	private TextView title;

	private TextView back;
	private TextView home;
	private TextView menu;
	private TextView messageCenter;
	private TextView messageCenterDot;
	private RelativeLayout titleBarContainer;
	private SingleAppConfig singleAppConfig;
	/**
	 * Mirrors the back button's visibility; setShowBack changes both together.
	 */
	private boolean showBack;
	private boolean doubleTitle;
	private ImageButton toolbarIcon;
	private ImageButton centerIcon;
	private MainActivity activity;
	/**
	 * The same bundled logo is used for an empty URI, a failed load and while loading, so the bar
	 * always shows a logo. Disk caching is enabled, and RGB_565 stores two bytes per pixel with no
	 * alpha.
	 */
	private DisplayImageOptions toolbarImageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true)
			.showImageForEmptyUri(R.drawable.toolbar_logo)
			.showImageOnFail(R.drawable.toolbar_logo)
			.showImageOnLoading(R.drawable.toolbar_logo).bitmapConfig(Bitmap.Config.RGB_565).build();

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initView must run first, because readStyleParameters writes into the views it finds.
		initView(context);
		readStyleParameters(context, attrs);
	}

	private void initView(Context context) {
		singleAppConfig = SingleAppConfig.getInstance();

		View view = LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);
		title = view.findViewById(R.id.title);
		titleAbove = view.findViewById(R.id.title_above);
		titleBelow = view.findViewById(R.id.title_below);
		titleBarContainer = view.findViewById(R.id.widget_title_bar_container);
		toolbarIcon = view.findViewById(R.id.toolbar_icon);
		centerIcon = view.findViewById(R.id.toolbar_center_icon);
		menu = view.findViewById(R.id.menu_button);
		// The menu background must be a LayerDrawable whose four layers with these ids are
		// GradientDrawables, or the casts throw ClassCastException. Each layer gets a 9-pixel
		// stroke in the title-bar icon color.
		LayerDrawable draw = (LayerDrawable) menu.getBackground();
		GradientDrawable shape1 = (GradientDrawable) draw.findDrawableByLayerId(R.id.hamburger_shape_1);
		shape1.setStroke(9, SingleAppConfig.getInstance().colorForKey("title_bar_icons"));
		GradientDrawable shape2 = (GradientDrawable) draw.findDrawableByLayerId(R.id.hamburger_shape_2);
		shape2.setStroke(9, SingleAppConfig.getInstance().colorForKey("title_bar_icons"));
		GradientDrawable shape3 = (GradientDrawable) draw.findDrawableByLayerId(R.id.hamburger_shape_3);
		shape3.setStroke(9, SingleAppConfig.getInstance().colorForKey("title_bar_icons"));
		GradientDrawable shape4 = (GradientDrawable) draw.findDrawableByLayerId(R.id.hamburger_shape_4);
		shape4.setStroke(9, SingleAppConfig.getInstance().colorForKey("title_bar_icons"));
		back = view.findViewById(R.id.back_button);
		home = view.findViewById(R.id.title_home_button);
		menu.setOnClickListener(this);
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		toolbarIcon.setOnClickListener(this);
		titleBarContainer.setBackgroundColor(singleAppConfig.colorForKey("title_bar_background"));
		titleAbove.setTextColor(singleAppConfig.colorForKey("title_bar_text"));
		title.setTextColor(singleAppConfig.colorForKey("title_bar_text"));
		titleBelow.setTextColor(singleAppConfig.colorForKey("title_bar_subtitle_text"));
		back.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));
		home.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));
		
		// Multi-property builds load no image into the toolbar icon.
		if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")){
			// should not display anything on icon for multi property app
		}else{
			ImageLoader.getInstance().displayImage(SingleAppConfig.getInstance().getAppToolbarLogoImagePath(), toolbarIcon, toolbarImageOptions);
		}

		TypefaceUtils.setTypeface(context, title, "fonts/ProximaNovaCondensed-Semibold.otf");
		TypefaceUtils.setTypeface(context, titleBelow, "fonts/ProximaNova-Bold.otf");
		TypefaceUtils.setTypeface(context, titleAbove, "fonts/ProximaNova-Reg.otf");
		TypefaceUtils.setTypeface(context, back, "fonts/Streamline.ttf");
	
		// This cast requires the bar to be inflated with a MainActivity context.
		activity = (MainActivity) context;

		messageCenter = view.findViewById(R.id.title_message_center_button);
		messageCenter.setOnClickListener(this);
		messageCenter.setTextColor(singleAppConfig.colorForKey("title_bar_icons"));
		messageCenterDot = view.findViewById(R.id.title_message_center_dot);
	}

	/**
	 * With doubleTitle set, this fills both texts and switches visibility. Otherwise it sets only
	 * the single title and leaves visibility as the layout defines it. showBack defaults to false,
	 * so the back button stays hidden unless the attribute enables it.
	 */
	private void readStyleParameters(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);

		try {
			boolean isDoubleTitle = attributes.getBoolean(R.styleable.TitleBar_doubleTitle, false);

			if (isDoubleTitle) {
				String titleAbove = attributes.getString(R.styleable.TitleBar_titleAbove);
				String titleBelow = attributes.getString(R.styleable.TitleBar_titleBelow);

				this.titleAbove.setText(titleAbove);
				this.titleBelow.setText(titleBelow);
				setDoubleTitle(true);
			} else {
				String title = attributes.getString(R.styleable.TitleBar_titleText);
				this.title.setText(title);
			}

			showBack = attributes.getBoolean(R.styleable.TitleBar_showBack, false);
			setShowBack(showBack);
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute throws.
			attributes.recycle();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()){
		case R.id.back_button:
			// Hides the soft keyboard before popping the back stack.
			Utils.hideSoftInput((MainActivity) getContext());
			(((MainActivity) getContext())).popBackStack();
			break;
		case R.id.title_home_button:
			// Home passes the tag "multi" in multi-property builds and "START" otherwise; the
			// toolbar icon below behaves the same way.
			if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")){
				((MainActivity)getContext()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
			}else{
				((MainActivity)getContext()).startFragment(new HomeFragment(), "Home", null, null, "START");
			}
			break;
		case R.id.toolbar_icon:
			if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")){
				((MainActivity)getContext()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
			}else{
				((MainActivity)getContext()).startFragment(new HomeFragment(), "Home", null, null, "START");
			}
			break;
		case R.id.title_message_center_button:
			// Builds a bare MenuItem carrying only the message-center target, then routes it
			// through the static activity instance rather than this view's context.
			MenuItem menuItem = new MenuItem();
			menuItem.setLinkTarget("/message-center");
			MainActivity.mainActivityInstance.navigate(menuItem);
			break;
		default:
			break;
		}
	}


	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setTitleAbove(String titleAbove) {
		this.titleAbove.setText(titleAbove);
	}

	public void setTitleBelow(String titleBelow) {
		this.titleBelow.setText(titleBelow);
	}

	public String getTitleBelow() {
		return this.titleBelow.getText().toString();
	}

	public boolean isShowBack() {
		return showBack;
	}

	public void setShowBack(boolean showBack) {
		this.showBack = showBack;
		// GONE, unlike INVISIBLE, makes the hidden back button take no layout space.
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
	}

	public boolean isDoubleTitle() {
		return doubleTitle;
	}

	/**
	 * The single title and the above/below pair are mutually exclusive, so exactly one form is
	 * visible.
	 */
	public void setDoubleTitle(boolean doubleTitle) {
		this.doubleTitle = doubleTitle;
		title.setVisibility(doubleTitle ? View.GONE : View.VISIBLE);
		titleAbove.setVisibility(doubleTitle ? View.VISIBLE : View.GONE);
		titleBelow.setVisibility(doubleTitle ? View.VISIBLE : View.GONE);
	}


}
