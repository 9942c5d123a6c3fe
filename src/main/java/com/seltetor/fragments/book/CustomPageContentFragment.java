/*
 * Shows one custom content page inside a WebView, with up to three action buttons below it.
 * getData asks PageContentAPI for the content with customId, and its callback stores the result
 * and calls updateUi. updateUi loads free-form HTML as data or opens a URL, and hands a PDF link
 * off to MainActivity navigation. The WebView clients send special links to other apps or screens,
 * report page titles back into title, and run scriptToExecute once after a page finishes loading.
 * The menu item, title, buttons and script are saved to the bundle so a recreated instance can
 * show the same page.
 */
package com.seltetor.fragments.book;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.listeners.AddToItineraryListener;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.MenuItem;
import com.seltetor.models.MenuItemButton;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CustomPageContentFragment extends BaseFragment {
  public static final String Tag = "Custom Content";
  /**
   * Set in onAttach; onResume, getData, updateUi and the buttons all use it as the hosting
   * MainActivity.
   */
  protected Activity mActivity;
  private WebView content;
  private ProgressBar progress;
  private CustomPageContent customContent;
  private MenuItem mMenuItem;
  private int customId;
  /**
   * Starts as the menu label and is replaced by any non-empty page title the WebView reports.
   * getScreenName and new itinerary items use it.
   */
  private String title;
  /**
   * Stays null until the first onResume, so the title bar text is captured only once per instance.
   */
  private String cachedTitleBarText;
  private MainActivity mainActivity;
  private RelativeLayout mainLayout;
  private ScreenConfig screenConfig;
  private LinearLayout buttonsContainer;

  private GDTextView button1IconView;
  private GDTextView button1LabelView;
  private LinearLayout button1;

  private GDTextView button2IconView;
  private GDTextView button2LabelView;
  private LinearLayout button2;

  private GDTextView button3IconView;
  private GDTextView button3LabelView;
  private LinearLayout button3;

  /**
   * Only the first three entries are shown, one per fixed button view.
   */
  private List<MenuItemButton> buttons;
  private ItineraryItem itineraryItem;
  /**
   * Runs once after the first page finishes loading, then is cleared to an empty string.
   */
  private String scriptToExecute;

  /** Used by the system when it recreates this screen; onCreate then restores its menu item. */
  public CustomPageContentFragment() {
  }

  /**
   * The menu item supplies both the content id to fetch and the starting title.
   */
  public CustomPageContentFragment(MenuItem menuItem) {
    mMenuItem = menuItem;
    customId = mMenuItem.getCustomContentId();
    title = mMenuItem.getLabel();
  }

  /**
   * The synthetic menu item is typed "Free Form", so updateUi loads the content as HTML with
   * buttons unless the content starts with "http".
   */
  public CustomPageContentFragment(int contentId, String dynamicButtonText, List<MenuItemButton> itemButtons, String dynamicSript) {
    mMenuItem = new MenuItem();
    mMenuItem.setCustomContentId(contentId);
    mMenuItem.setLabel(dynamicButtonText);
    mMenuItem.setCustomContentType("Free Form");
    customId = mMenuItem.getCustomContentId();
    title = mMenuItem.getLabel();
    buttons = itemButtons;
    scriptToExecute = dynamicSript;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the content id is rebuilt from the restored menu item, not saved separately.
    if (savedInstanceState != null) {
      mMenuItem = (MenuItem) savedInstanceState.getSerializable("menuItem");
      customId = mMenuItem.getCustomContentId();
      title = savedInstanceState.getString("title");
      buttons = (List<MenuItemButton>) savedInstanceState.getSerializable("buttons");
      scriptToExecute = savedInstanceState.getString("scriptToExecute");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("menuItem", mMenuItem);
    outState.putString("title", title);
    // The cast requires the list to be a Serializable implementation, or this line throws
    // ClassCastException.
    outState.putSerializable("buttons", (Serializable) buttons);
    outState.putString("scriptToExecute", scriptToExecute);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.f_custom_page, null);
    mainActivity = (MainActivity) getActivity();
    mainLayout = mainActivity.getMainLayout();
    screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "CustomPageContentFragment");

    (mainActivity).setTitleBar(true, true, mMenuItem.getLabel(), SingleAppConfig.getInstance().getHotelName(), "CustomPageContentFragment");

    content = view.findViewById(R.id.webview);
    // A non-empty title from the loaded page overrides the menu label.
    content.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String inTitle) {
        super.onReceivedTitle(view, inTitle);

        if (!StringUtils.isEmpty(inTitle)) {
          title = inTitle;
        }
      }

      // Multiple-window support is turned on below, so links that open a new window reach this
      // method. A fresh WebView is returned through the transport message, and returning true
      // reports that the window was created.
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(getContext());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
      }
    });

    content.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        // The script is wrapped in a function and called through a javascript: URL. Clearing it
        // afterwards keeps later navigations inside the page from running it again.
        if( scriptToExecute != null && scriptToExecute.length() > 0 ) {
          content.loadUrl( "javascript:function androidAppJs() { "+scriptToExecute+"}; androidAppJs();");
        }
        scriptToExecute = "";
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (StringUtils.isEmpty(url)) {
          return super.shouldOverrideUrlLoading(view, url);
        } else {
          // Custom-scheme links are passed to whichever app handles that scheme. A link that no
          // app on the device handles does nothing.
          try {
            if (url.startsWith("metropolitan")) {
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setData(Uri.parse(url));
              startActivity(i);
              return true;
            } else if (url.startsWith("tel:")) { //open the phone dial interface in device
              Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
              startActivity(i);
            }else if (url.startsWith("mailto:")) { //open the mail interface when email is tapped
              Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
              startActivity(i);
            } else if(url.contains("youtube.com")){
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
            } else if (url.endsWith(".pdf") && !mMenuItem.isOpenInSystemBrowser()) {//open PDF in the online document viewer
               view.loadUrl("https://docs.google.com/viewer?url="+url);
            } else if (url.startsWith("sms:")){//open the device messages app

              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
            }else if(url.endsWith("/digitalKey")){  //Check if the link is for the digital key checkin
              MenuItem menuItem = new MenuItem();
              menuItem.setLinkTarget("/digitalKey");
              // Returns false, so the WebView still loads the link itself while the app also
              // navigates to the digital key screen.
              MainActivity.mainActivityInstance.navigate(menuItem);
              return false;
            }
            else {
              view.loadUrl(url);
              return true;
            }
          } catch (ActivityNotFoundException e) {
            // No app on the device handles this link.
          }
          // Reached by the dial, mail, video, PDF and SMS branches, and after a missing handler,
          // so the WebView never loads those URLs itself.
          return true;
        }
      }
    });
    content.setBackgroundColor(Color.TRANSPARENT);
    content.getSettings().setJavaScriptEnabled(true);
    // Appends " [FuelApp]" to the configured user agent, so pages can tell they run inside the
    // app.
    content.getSettings().setUserAgentString(AppConfig.getInstance().getWebViewUserAgent() + " [FuelApp]");
    content.getSettings().setAppCacheEnabled(true);
    // Needed for onCreateWindow above to be called when a page opens a new window.
    content.getSettings().setSupportMultipleWindows(true);
    content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    content.getSettings().setDomStorageEnabled(true);
    content.getSettings().setUseWideViewPort(true);
    content.getSettings().setLoadWithOverviewMode(true);
    // Pinch zoom works, while the on-screen zoom buttons stay hidden.
    content.getSettings().setBuiltInZoomControls(true);
    content.getSettings().setDisplayZoomControls(false);

    progress = view.findViewById(R.id.progress_bar);

    buttonsContainer = view.findViewById(R.id.custom_content_buttons_holder);

    button1 = buttonsContainer.findViewById(R.id.custom_content_button_1);
    button2 = buttonsContainer.findViewById(R.id.custom_content_button_2);
    button3 = buttonsContainer.findViewById(R.id.custom_content_button_3);

    button1IconView = button1.findViewById(R.id.custom_content_button_1_icon);
    button1LabelView = button1.findViewById(R.id.custom_content_button_1_label);

    button2IconView = button2.findViewById(R.id.custom_content_button_2_icon);
    button2LabelView = button2.findViewById(R.id.custom_content_button_2_label);

    button3IconView = button3.findViewById(R.id.custom_content_button_3_icon);
    button3LabelView = button3.findViewById(R.id.custom_content_button_3_label);

    // Button widths depend on the container's real width, which is zero before layout. The
    // listener keeps firing until the width is positive and at least one button exists, then
    // removes itself.
    buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int width = buttonsContainer.getWidth();
        if (width > 0) {
          // Example: width 900 with three buttons gives each button 900 / 3 - 10 = 290 pixels.
          // With more than three buttons none are resized, but the listener is still removed.
          if (buttons != null && buttons.size() > 0) {
            if (buttons.size() == 1) {
              resizeButton(button1, width, 1);
            } else if (buttons.size() == 2) {
              resizeButton(button1, width, 2);
              resizeButton(button2, width, 2);
            } else if (buttons.size() == 3) {
              resizeButton(button1, width, 3);
              resizeButton(button2, width, 3);
              resizeButton(button3, width, 3);

              // Three buttons share the bar, so icon and label text are shrunk to fit the narrower
              // buttons.
              button1IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_13));
              button2IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_13));
              button3IconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_13));

              button1LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_14));
              button2LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_14));
              button3LabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_14));
            }
            buttonsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }
        }
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Cast from mActivity, which onAttach set, so onAttach must run before onResume.
    MainActivity mainActivity = ((MainActivity) mActivity);

    if (cachedTitleBarText == null) {
      if (mainActivity.getTitleBarWasSet()) {
        cachedTitleBarText = mainActivity.getTitleBarText();
      } else {
        cachedTitleBarText = "";
      }
    }

    // Puts back the title cached on the first resume when the title bar is not currently set.
    if (!mainActivity.getTitleBarWasSet()) {
      mainActivity.setTitleBar(true, true, cachedTitleBarText, SingleAppConfig.getInstance().getHotelName(), "CustomPageContentFragment");
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
  }

  @Override
  protected void getData() {
    PageContentAPI api = new PageContentAPI(mActivity);
    DefaultHttpCallback callback = new DefaultHttpCallback() {
      @Override
      public void onSuccess(ModelResult data) {
        // dataGetted is true only when the response held a content object. updateUi is still
        // called when the object is null, and tells the page is empty.
        customContent = (CustomPageContent) data.getObj();
        dataGetted = customContent != null;
        updateUi();
      }
    };
    api.customPageContent(customId, callback);
  }

  @Override
  protected void updateUi() {
    // Missing or empty content shows an error prompt and hides the spinner, because no page load
    // will ever finish to hide it.
    if (customContent == null || StringUtils.isEmpty(customContent.getContent())) {
      Prompt.showDialog(mActivity, getString(R.string.prompt_error), getString(R.string.prompt_custom_page_empty));
      progress.setVisibility(View.GONE);
    } else {
      // Any content starting with "http" is treated as a URL, even when the menu item said "Free
      // Form".
      if (customContent.getContent().startsWith("http")) {
        mMenuItem.setCustomContentType("URL");
      }

      switch (mMenuItem.getCustomContentType()) {
        case "Free Form":
          setUpButtons();
          // Free-form content is raw HTML loaded as data, and the action buttons are set up first.
          // It goes base64-encoded, so a "#" or "%" in it is not read as part of a URL, and with
          // its charset, so non-ASCII text shows as written.
          content.loadData(Base64.encodeToString(customContent.getContent().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
              "text/html; charset=utf-8", "base64");
          break;
        case "URL":
          // A PDF URL is not shown here. This screen is popped from the back stack, then
          // MainActivity navigates to a menu item flagged to open in the system browser.
          if (customContent.getContent() != null && customContent.getContent().endsWith(".pdf")) {
            MenuItem menuItem = new MenuItem();
            menuItem.setLinkTarget(customContent.getContent());
            menuItem.setOpenInSystemBrowser(true);
            ((MainActivity) getContext()).popBackStack();
            ((MainActivity) mActivity).navigate(menuItem);
            break;
          }
          content.loadUrl(customContent.getContent());
          break;
      }
    }
  }

  @Override
  public String getScreenName() {
    // Example: id 42 with title "Spa" gives "Custom Content-ID#42-Spa". An empty title or "Custom
    // Page" gives "Custom Content-ID#42".
    String screenName = "Custom Content-ID#" + customId;
    if (!StringUtils.isEmpty(title)) {
      if (!title.equals("Custom Page")) {
        screenName = screenName + "-" + title;
      }
    }
    return screenName;
  }

  /**
   * Called before the HTML is loaded, so the itinerary item takes whatever title holds then: the
   * menu label, or a title reported by an earlier page.
   */
  private void setUpButtons() {
    if (buttons == null || buttons.size() == 0) {
      buttonsContainer.setVisibility(View.GONE);
    } else {
      itineraryItem = new ItineraryItem(title);
      buttonsContainer.setVisibility(View.VISIBLE);
      for (int i = 0; i < buttons.size(); i++) {
        String buttonLabel = buttons.get(i).getLabel();
        String backgroundColor = buttons.get(i).getBackgroundColor();
        String itemLink = buttons.get(i).getLink();
        String icon = "";
        // An icon is used only when non-empty and not marked to be ignored. Otherwise the icon
        // view keeps the text it already has.
        if (buttons.get(i).getIcon() != null && buttons.get(i).getIcon().length() > 0 && buttons.get(i).getIgnoreIcon() == false) {
          icon = buttons.get(i).getIcon();
        }
        // List index i maps to button view i + 1, so entry 0 fills button1, and entries past the
        // third are skipped.
        if (i + 1 == 1) {
          button1.setVisibility(View.VISIBLE);
          button1LabelView.setText(buttonLabel);
          button1.setBackgroundColor(Color.parseColor(backgroundColor));
          button1IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          button1LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          if (icon.length() > 0) {
            button1IconView.setText(Html.fromHtml(icon));
          }
          // The link value "itinerary" turns the button into an add-to-itinerary toggle. Any other
          // link goes through buttonAction with the same list index.
          if (itemLink.equals("itinerary")) {
            button1.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button1, button1LabelView));
          } else {
            button1.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                buttonAction(0);
              }
            });
          }
        } else if (i + 1 == 2) {
          button2.setVisibility(View.VISIBLE);
          button2LabelView.setText(buttonLabel);
          button2.setBackgroundColor(Color.parseColor(backgroundColor));
          button2IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          button2LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          if (icon.length() > 0) {
            button2IconView.setText(Html.fromHtml(icon));
          }
          if (itemLink.equals("itinerary")) {
            button2.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button2, button2LabelView));
          } else {
            button2.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                buttonAction(1);
              }
            });
          }
        } else if (i + 1 == 3) {
          button3.setVisibility(View.VISIBLE);
          button3LabelView.setText(buttonLabel);
          button3.setBackgroundColor(Color.parseColor(backgroundColor));
          button3IconView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          button3LabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
          if (icon.length() > 0) {
            button3IconView.setText(Html.fromHtml(icon));
          }
          if (itemLink.equals("itinerary")) {
            button3.setOnClickListener(new AddToItineraryListener(mActivity, itineraryItem, button3, button3LabelView));
          } else {
            button3.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                buttonAction(2);
              }
            });
          }
        }
      }
    }
  }

  /**
   * A "tel:" link asks for confirmation first, with the link text as the message, and
   * OnCallListener handles the call. Any other link becomes a navigation target for MainActivity.
   */
  private void buttonAction(int buttonIndex) {
    String buttonLink = buttons.get(buttonIndex).getLink();

    if (buttonLink.startsWith("tel:")) {
      Prompt.showOkCancelDialog(getActivity(), getString(R.string.prompt_confirmation), buttonLink, new OnCallListener(getActivity(), buttonLink));
    } else {
      MenuItem menuItem = new MenuItem();
      menuItem.setLinkTarget(buttonLink);
      // PDF links are flagged to open in the system browser, like the PDF path in updateUi.
      if (buttonLink != null && buttonLink.endsWith(".pdf")) {
        menuItem.setOpenInSystemBrowser(true);
      }
      ((MainActivity) mActivity).navigate(menuItem);
    }
  }

  private void resizeButton(LinearLayout button, int buttonBarWidth, int buttonAmount) {
    // The 10 pixels taken off each share leave room for the margins. Example: a 1080-pixel bar
    // with two buttons gives 530 pixels each.
    int width = buttonBarWidth / buttonAmount - 10;
    // Keeps the button's current laid-out height, because only the width is recomputed.
    int height = button.getHeight();
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    // Margins are in pixels: 10 on the left, right and bottom, and 40 on top to space the bar from
    // the page.
    params.setMargins(10, 40, 10, 10);
    button.setLayoutParams(params);
  }
}
