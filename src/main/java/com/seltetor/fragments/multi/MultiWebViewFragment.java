package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.fragments.BaseFragment;

/**
 * Web page screen of the multi-property app. It shows the title its caller passes and keeps the
 * link, type and custom content id.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            link = arguments.getString("link");
            type = arguments.getInt("type");
            customId = arguments.getInt("customId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is hidden on the multi screens, so the title is shown here.
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(title);
        return view;
    }

    @Override
    public String getScreenName() {
        return title;
    }
}
