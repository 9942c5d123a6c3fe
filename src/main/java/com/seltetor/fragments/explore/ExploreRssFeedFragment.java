/*
 * Feed screen reached through two chained requests: first the menu item's custom page content,
 * whose text is the feed URL, then the feed itself. The returned XML is parsed into rows, one map
 * of element name to text per item. A SimpleAdapter shows each row's title and pubDate, and a tap
 * opens that row's link in a CustomPageLinkFragment; list positions index directly into rows
 * because the adapter is built over that list.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.seltetor.R;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ExploreAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feed screen of a custom content menu item of type "Feed": the item's content is the feed's URL;
 * the feed's items are listed by title and date, and a tap opens an item's link in the app.
 */
public class ExploreRssFeedFragment extends BaseFragment {

    /** Menu item this screen was opened from. */
    private MenuItem menuItem;
    private ListView list;
    /**
     * Each map holds the text of the elements inside one item, keyed by element name, for example
     * "title", "pubDate" and "link".
     */
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            menuItem = (MenuItem) arguments.getSerializable("MenuItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.explore_listing, container, false);
        list = v.findViewById(R.id.explore_list);
        // The position indexes rows because the adapter is built over it; a row with no link
        // element passes null as the link.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.NO_TITLE, rows.get(position).get("link")), "Custom-From Link", null, null, null);
            }
        });
        return v;
    }

    @Override
    protected void getData() {
        // Without a menu item nothing is requested and dataGetted stays false.
        if (menuItem == null) return;
        new PageContentAPI(getActivity()).customPageContent(menuItem.getCustomContentId(), new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                CustomPageContent content = (CustomPageContent) result.getObj();
                // A null activity means the fragment is detached, so the feed request is not
                // started.
                if (content == null || getActivity() == null) return;
                new ExploreAPI(getActivity()).rssFeed(content.getContent(), new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult feed) {
                        // A failed parse leaves dataGetted false, so the next view creation starts
                        // both requests again.
                        dataGetted = parse((String) feed.getObj());
                        if (dataGetted && getView() != null) {
                            updateUi();
                        }
                    }
                });
            }
        });
    }

    /** The items of an RSS document: title, publication date and link of each. */
    private boolean parse(String text) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            Map<String, String> item = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // An item start tag opens a new map; tags outside any item are skipped because
                // item is null there.
                if (type == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    item = new HashMap<String, String>();
                } else if (type == XmlPullParser.START_TAG && item != null) {
                    // nextText reads the element's text and moves to its end tag, so <title> Hello
                    // </title> stores "Hello"; a repeated name in one item keeps the last text,
                    // and an element with child tags throws, ending the parse as a failure.
                    item.put(parser.getName(), parser.nextText().trim());
                } else if (type == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    // The finished map is added only at the item's end tag, in document order.
                    rows.add(item);
                    item = null;
                }
            }
            // True even when the feed has no items, which then shows an empty list.
            return true;
        } catch (Exception e) {
            // Any error, including null text, which makes the StringReader constructor throw,
            // returns false; rows added before the error are kept.
            return false;
        }
    }

    @Override
    protected void updateUi() {
        // A new adapter over rows on each call, bound to the current list view; a row without
        // title or pubDate shows that line blank.
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "pubDate"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onResume() {
        super.onResume();
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        // The menu item's label, or null when the screen was opened without one.
        return menuItem != null ? menuItem.getLabel() : null;
    }
}
