/*
 * Shows the titles of one feed's items and keeps the feed's counters in step with them. showFeed
 * parses the feed on a worker thread and posts the sorted items to a Handler. On the main thread
 * the Handler updates the list and the feed's total, new count, newest link, fetch time and
 * status, then hands the feed to RssActivity to save. A tapped row passes its item's link and
 * title to RssActivity.downloadTorrent.
 */
package com.TorvoVio.aDownloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.TorvoVio.aDownloader.ifies.Item;
import com.TorvoVio.aDownloader.ifies.RssParser;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.actionbarsherlock.app.SherlockListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The items of the chosen feed, newest first; a tapped item is downloaded through the
 * add-torrent dialog.
 */
public class RssFragment extends SherlockListFragment {
	private static final int MSG_ITEMS_RETRIEVED = 1;
	private static final int MSG_ITEMS_ERROR = 2;

	private RssFeedSettings mFeed = null;
	/**
	 * The items now shown, in the same order as the list rows, so a row's position indexes this
	 * list.
	 */
	private List<Item> mItems = new ArrayList<Item>();

	static RssFragment newInstance() {
		return new RssFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_rss_items));
		showItems();
	}

	private void showItems() {
		List<String> titles = new ArrayList<String>();
		for (Item item : mItems)
			titles.add(item.getTitle());
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
	}

	/** Fetches feed and shows its items; the feed's counts follow what it holds now. */
	public void showFeed(final RssFeedSettings feed) {
		mFeed = feed;
		feed.setCurrentStatus(RssFeedSettings.STATUS_FETCHING);
		new Thread() {
			public void run() {
				try {
					RssParser parser = new RssParser(feed.getUrl());
					parser.parse();
					List<Item> items = new ArrayList<Item>(parser.getChannel().getItems());
					// Sorts into the reverse of Item's natural order.
					Collections.sort(items, Collections.reverseOrder());
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ITEMS_RETRIEVED, items));
				} catch (Exception e) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ITEMS_ERROR, e.toString()));
				}
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ITEMS_RETRIEVED) {
				mItems = (List<Item>) msg.obj;
				int newCount = 0;
				for (Item item : mItems) {
					// New items are those before the first item whose link equals the feed's
					// last-new link, or before a null link. With lastNew equal to the third item's
					// link the count is 2; when the link is not found, every item counts.
					if (item.getTheLink() == null || item.getTheLink().equals(mFeed.getLastNew()))
						break;
					newCount++;
				}
				mFeed.setTotal(mItems.size());
				mFeed.setNewCount(newCount);
				// The newest link is stored for the next fetch; with no items the old one is kept.
				mFeed.setPreSaveNews(mItems.size() > 0 ? mItems.get(0).getTheLink() : mFeed.getLastNew());
				mFeed.setLastTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				mFeed.setCurrentStatus(RssFeedSettings.STATUS_FETCHED);
			} else {
				mItems = new ArrayList<Item>();
				mFeed.setCurrentStatus(RssFeedSettings.STATUS_FETCH_ERROR);
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
			// The fragment may have been detached while the fetch ran; the feed object is still
			// updated, but nothing is shown or saved.
			if (getActivity() != null) {
				showItems();
				((RssActivity) getActivity()).saveRssFeedSetting(mFeed);
			}
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Item item = mItems.get(position);
		((RssActivity) getActivity()).downloadTorrent(item.getTheLink(), item.getTitle());
	}
}
