package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.models.CustomPageContent;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.widgets.MultiNavigation;

/**
 * Web page screen of the multi-property app (also the single app's booking page): under its
 * title it shows its link, or for type 3 with a custom content id that custom content.
 */
public class MultiWebViewFragment extends BaseFragment {

    /** Title of the page. */
    private String title;

    /** Link of the page. */
    private String link;

    /** Kind of page: 0 booking, 1 member portal, 2 member edit, 3 custom content or link. */
    private int type;

    /** Custom content id, for type 3. */
    private int customId;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            link = arguments.getString("link");
            // getInt gives 0 for a missing key, so absent arguments mean the booking type and no
            // custom id.
            type = arguments.getInt("type");
            customId = arguments.getInt("customId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_web_view, null);
        // The title bar is hidden on the multi screens, so the title is shown here.
        ((MultiNavigation) view.findViewById(R.id.multiNavigation)).setMultiNavigationTitle(title);
        webView = view.findViewById(R.id.webview);
        // JavaScript runs on every page this view loads, custom HTML included.
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages can recognise the app by this suffix on the configured user agent.
        webView.getSettings().setUserAgentString(AppConfig.getInstance().getWebViewUserAgent() + " [FuelApp]");
        // Links followed on the page stay in this web view.
        webView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    protected void getData() {
        // Type 3 without a positive custom id falls back to the link.
        if (type == 3 && customId > 0) {
            new PageContentAPI(getActivity()).customPageContent(customId, new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    String content = ((CustomPageContent) result.getObj()).getContent();
                    // Custom content is HTML, or the address of a page.
                    if (content.startsWith("http")) {
                        webView.loadUrl(content);
                    } else {
                        // With a null base URL the content loads as about:blank, so its relative
                        // links have no site to resolve against.
                        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                    }
                }
            });
        } else if (link != null) {
            // With no link and no custom content the web view stays blank.
            webView.loadUrl(link);
        }
    }

    @Override
    public String getScreenName() {
        // The title from the arguments; null when none was passed.
        return title;
    }
}
