/*
 * Adapts the subscribed feeds to the selectable list, one RssFeedListView row each, passing each
 * row the click listener.
 */
package com.TorvoVio.aDownloader.rss;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

/**
 * The subscribed feeds, one RssFeedListView row each.
 */
public class RssFeedListAdapter extends SelectableArrayAdapter<RssFeedSettings> {
	private final RssFeedListView.OnRssSettingItemClickedListener mClickedListener;

	public RssFeedListAdapter(Context context, List<RssFeedSettings> feeds,
			RssFeedListView.OnRssSettingItemClickedListener clickedListener) {
		super(context, feeds);
		mClickedListener = clickedListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
		// A recycled RssFeedListView is refilled with this position's feed and selection. Any
		// other convertView, or null, leads to a new row.
		if (convertView instanceof RssFeedListView) {
			((RssFeedListView) convertView).setData(getItem(position), selected);
			return convertView;
		}
		return new RssFeedListView(getContext(), this, getItem(position), mClickedListener, selected);
	}
}
