package com.TorvoVio.aDownloader.ifies;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel of an RSS feed: its items, in the order the feed lists them.
 */
public class Channel {
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	void addItem(Item item) {
		mItems.add(item);
	}

	public List<Item> getItems() {
		// The list itself, not a copy: sorting it reorders the channel's items.
		return mItems;
	}
}
