/*
 * Shows the stored messages in a ListView whose adapter reads MessageManager's list directly, with
 * a swipe listener attached to the list. Each row binds one message's text, date and read state,
 * and carries a remove button. A click on that button records the message id as deleted;
 * saveListingItem then filters the shared list in place and stores it, and the adapter refreshes.
 * The adapter and the manager hold the same list object, so the adapter needs no separate copy
 * brought back in step.
 */
package com.seltetor.fragments.welcome;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.ListViewAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;

/**
 * Message centre screen: the messages of MessageManager. Touching a message marks it read, a swipe
 * to the left reveals its delete button (SwipeToDeleteListener); delete removes it from the stored
 * messages for good.
 */
public class MessageFragment extends WelcomeBaseFragment {

    public static final String Tag = "Message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.f_message_center, container, false);
        listView.setAdapter(new MessageAdapter());
        listView.setOnTouchListener(new SwipeToDeleteListener(listView));
        return listView;
    }

    /** Rows in the form SwipeToDeleteListener expects: each row tagged with its message's index. */
    private class MessageAdapter extends ListViewAdapter<Message> {

        MessageAdapter() {
            super(getActivity());
            items = MessageManager.getManager().getMessages();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
            }
            Message message = items.get(position);
            convertView.setTag(position);
            // A recycled row can keep the sideways scroll offset of an earlier swipe, so scrolling
            // back to the origin shows each newly bound row unshifted.
            convertView.scrollTo(0, 0);
            ((TextView) convertView.findViewById(R.id.message_text)).setText(message.getMessage());
            ((TextView) convertView.findViewById(R.id.message_date)).setText(message.getDateSent());
            // Read messages get a fixed grey, and unread ones get the configured body background.
            convertView.findViewById(R.id.message_item_linear_layout).setBackgroundColor(message.getIsRead()
                    ? Color.parseColor("#CDCDCD") : SingleAppConfig.getInstance().colorForKey("body_background"));
            View remove = convertView.findViewById(R.id.click_remove);
            remove.setTag(false);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order matters because saveListingItem drops every message whose ",id,"
                    // appears in DELETED_IDS. For example, a stored ",4," plus a delete of id 7
                    // gives ",4,,7,", so the message with id 7 is removed from items in place and
                    // the shorter list is stored.
                    MessageManager.getManager().delete(context, items.get(position).getId());
                    MessageManager.getManager().saveListingItem(context, items);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showStartTitle();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
