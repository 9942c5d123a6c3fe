/*
 * Generic base adapter that keeps its items in the order they were added and answers count, item
 * and id lookups from that list, leaving getView to subclasses. Each add goes through addItem or
 * addItems, which append and then tell the attached list view to redraw.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the context and the items; subclasses draw the rows.
 */
public abstract class ListViewAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> items = new ArrayList<T>();

	public ListViewAdapter(Context context) {
		this.context = context;
	}

	public void addItem(T item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void addItems(List<T> itemList) {
		if (itemList != null) {
			items.addAll(itemList);
		}
		// A null list adds nothing, yet the redraw is still requested, so callers can pass a
		// response list straight through.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position; items are only appended here, so an item keeps its id.
		return position;
	}
}
