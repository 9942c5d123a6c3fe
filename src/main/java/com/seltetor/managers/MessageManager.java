package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Message;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The message centre's messages: the latest list from the notification server, kept in the shared
 * preferences as JSON so it is there on the next start.
 */
public class MessageManager {

    private static final String MESSAGE_LIST = "MESSAGE_LIST";
    private static final String DELETED_IDS = "DELETED_MESSAGE_IDS";

    private static MessageManager manager;

    /**
     * Empty until loadData runs.
     */
    private final Gson gson = new Gson();
    private List<Message> messages = new ArrayList<Message>();

    private MessageManager() {
    }

    public static synchronized MessageManager getManager() {
        if (manager == null) {
            manager = new MessageManager();
        }
        return manager;
    }

    /**
     * Reads the stored messages; nothing stored gives an empty list.
     */
    public void loadData(Context context) {
        String json = Utils.getSharePersistent(context, MESSAGE_LIST);
        List<Message> stored = null;
        if (!StringUtils.isEmpty(json)) {
            stored = gson.fromJson(json, new TypeToken<List<Message>>(){}.getType());
        }
        // The stored list replaces the one in memory.
        messages = stored != null ? stored : new ArrayList<Message>();
    }

    /**
     * Replaces the messages with the given list, less the deleted ones, and stores it.
     */
    public void saveListingItem(Context context, List<Message> list) {
        String deleted = Utils.getSharePersistent(context, DELETED_IDS);
        // Filters the caller's list in place; the caller's list itself becomes the stored one.
        for (Iterator<Message> it = list.iterator(); it.hasNext(); ) {
            // Each id is wrapped in commas, so a match is exact. After deleting 3 and 12 the text
            // is ",3,,12,", which contains ",12," but not ",1,".
            if (deleted.contains("," + it.next().getId() + ",")) {
                it.remove();
            }
        }
        messages = list;
        Utils.saveSharePersistentList(context, MESSAGE_LIST, list);
    }

    /** Remembers a deleted message's id, so that saveListingItem leaves it out of every later list. */
    public void delete(Context context, int id) {
        // The message stays in the current list until saveListingItem next runs.
        Utils.saveSharePersistent(context, DELETED_IDS, Utils.getSharePersistent(context, DELETED_IDS) + "," + id + ",");
    }

    public List<Message> getMessages() {
        return messages;
    }
}
