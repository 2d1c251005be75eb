/*
 * Runs an RSS feed check on a worker thread each time the service receives an intent, either as a
 * forced check or as a scheduled one that the preferences allow. onHandleIntent loads the
 * preferences, reads every stored feed with its title filter from the database, then parses,
 * filters and sorts each feed's items and counts or collects those newer than the feed's last seen
 * link. Per-feed counters and timestamps are saved back, collected auto-download items are handed
 * to DroiDownloader in one activity start, and a notification reports the unread total.
 * getRssItemLink maps an item to a download or details URL based on the feed's host.
 */
package com.TorvoVio.aDownloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.TorvoVio.aDownloader.ifies.Item;
import com.TorvoVio.aDownloader.ifies.RssParser;
import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.aDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class AlarmService extends IntentService {
	public final static String LOG_NAME = "aDownloaderAlarmService";
	public final static int LINK_TYPE_DOWNLOAD = 1;
	public final static int LINK_TYPE_DETAILS = 2;

	private static final String TAG = "AlarmService";
	private static final int RSS_NOTIFICATION = 6;
	private static final int MAX_NOTIFICATIONS = 5;

	private int mPrefRssCheckInterval = 60;
	private boolean mPrefRssPeriodicCheck = false;

	private boolean enableAlarm;
	private int alarmInterval;
	private static int notificationCounter = 0;
	private static NotificationManager notificationManager;

	private boolean shouldCheckRssFeeds() {
		return mPrefRssPeriodicCheck;
	}

	public void loadPreferences() {

		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The interval preference is stored as a string, so it is parsed here; a value that is not
		// an integer throws NumberFormatException.
		mPrefRssCheckInterval = new Integer(myPrefs.getString(
				"pref_rss_check_interval_key", "60"));
		mPrefRssPeriodicCheck = myPrefs.getBoolean(
				"pref_rss_periodic_check_key", false);

	}

	/**
	 * Builds one RssFeedSettings per database row, attaching that row's filter text and regex flag
	 * when a filter record exists, otherwise an empty filter and flag 0. Returns an empty list if
	 * the database cannot be opened.
	 */
	private List<RssFeedSettings> readAllRssFeedSettings() {
		MyDbAdapter mdbAdapter = new MyDbAdapter(getApplicationContext());
		List<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
		// The adapter is closed only inside this branch, after all rows and their filters have
		// been read.
		if (mdbAdapter.open()) {
			ArrayList<RssFeedDbItem> dbList = mdbAdapter.fetchRss();
			if (dbList != null) {
				for (int i = 0; i < dbList.size(); i++) {
					RssFeedDbItem dbItem = dbList.get(i);
					String additionalFilter = "";
					int additionalFilterAsRegex = 0;
					RssFeedFilterItem filter = mdbAdapter
							.fetchRssFilter(dbItem.rss_setting_id);
					if (filter != null) {
						additionalFilter = filter.filter_strings;
						additionalFilterAsRegex = filter.is_regular_expression;
					}

					RssFeedSettings rssItem = new RssFeedSettings(
							String.valueOf(dbItem.rss_setting_id),
							dbItem.rss_setting_title, dbItem.rss_setting_url,
							dbItem.need_auth, dbItem.auto_download,
							dbItem.last_new, dbItem.last_time,
							dbItem.downloaded, dbItem.total, dbItem.newCount,
							dbItem.presaveNews, additionalFilter,
							additionalFilterAsRegex);
					feeds.add(rssItem);
				}
			}
			mdbAdapter.close();
		}
		return feeds;
	}

	/**
	 * Creates or updates the stored settings of a feed.
	 * 
	 * @param rssFeed
	 *            feed to save
	 * @return item id, or -1 if the database could not be opened
	 */
	private long saveRssFeedSetting(RssFeedSettings rssFeed) {
		MyDbAdapter mdbAdapter = new MyDbAdapter(getApplicationContext());
		long itemId = -1;
		if (mdbAdapter.open()) {

			String key = rssFeed.getKey();
			RssFeedDbItem dbItem = mdbAdapter.fetchRss(key);
			// No stored row exists under this key, so a new row is inserted and its generated id
			// is returned. Both branches always write check_interval and need_auth as 0.
			if (dbItem == null) {
				String itemTitle = rssFeed.getName();
				String itmeUrl = rssFeed.getUrl();
				int auto_download = rssFeed.autoDownload();
				int check_interval = 0;
				int need_auth = 0;
				String last_news = rssFeed.getLastNew();
				String lastTime = rssFeed.getLastTime();
				int downloaded = rssFeed.getDownloaded();
				int total = rssFeed.getTotal();
				int newCount = rssFeed.getNewCount();
				String presaveNews = rssFeed.getPreSaveNews();
				itemId = mdbAdapter.createRssItem(itemTitle, itmeUrl,
						auto_download, check_interval, need_auth, last_news,
						lastTime, downloaded, total, newCount, presaveNews);

			} else {
				// An existing row is found, so the key is parsed as the row id, which is both
				// returned and used to address the update.
				itemId = Integer.valueOf(rssFeed.getKey());
				String itemTitle = rssFeed.getName();
				String itmeUrl = rssFeed.getUrl();
				int auto_download = rssFeed.autoDownload();
				int check_interval = 0;
				int need_auth = 0;
				String last_news = rssFeed.getLastNew();
				String lastTime = rssFeed.getLastTime();
				int downloaded = rssFeed.getDownloaded();
				int total = rssFeed.getTotal();
				int newCount = rssFeed.getNewCount();
				String presaveNews = rssFeed.getPreSaveNews();
				mdbAdapter.updateRssItem(String.valueOf(itemId), itemTitle,
						itmeUrl, auto_download, check_interval, need_auth,
						last_news, lastTime, downloaded, total, newCount,
						presaveNews);

			}
			mdbAdapter.close();
		}
		return itemId;
	}

	/**
	 * Builds the link of an rss item depending on the site of the feed
	 * 
	 * @param rssSetting
	 *            settings of the feed
	 * @param item
	 *            rss item
	 * @param type
	 *            Link type: download url or details url
	 * @return appropriate url
	 */
	public static String getRssItemLink(RssFeedSettings rssSetting, Item item,
			int type) {

		String s;

		String feedLink = rssSetting.getUrl();

		// For known hosts the link is derived by rewriting the item link; the final else falls
		// back to the enclosure URL for downloads and getTheLink for details.
		if (feedLink.contains("btjunkie.org/")) {
			s = (type == LINK_TYPE_DOWNLOAD) ? item.getLink() + "/download.torrent"
					: item.getLink();

		} else if (feedLink.contains("mininova.org/")) {
			s = (type == LINK_TYPE_DOWNLOAD) ? item.getLink().replace("/tor/",
					"/get/") : item.getLink();
		} else if (feedLink.contains("mininova.org/")) {
			s = (type == LINK_TYPE_DOWNLOAD) ? item.getLink().replace("/tor/",
					"/get/") : item.getLink();

		} else if (feedLink.contains("torrentdownloads.net/")) {
			s = (type == LINK_TYPE_DOWNLOAD) ? item.getLink().replace(
					"/torrent/", "/download/") : item.getLink();
		} else if (feedLink.contains("vertor.com/")) {
			String linkStr = item.getLink();
			// The id is the path segment after a fixed prefix, so the item link must start with
			// exactly that prefix; for a link ending in "/torrents/123/name" the id taken is
			// "123".
			int torIDStart = "http://www.vertor.com/torrents/".length();
			int torIDEnd = linkStr.indexOf("/", torIDStart);
			String torID = item.getLink().substring(torIDStart, torIDEnd);
			s = (type == LINK_TYPE_DOWNLOAD) ? "http://www.vertor.com/"
					+ "index.php?mod=download&id=" + torID
					: "http://www.vertor.com/" + "index.php?mod=view&id="
							+ torID;

		} else {
			s = (type == LINK_TYPE_DOWNLOAD) ? item.getEnclosureUrl() : item
					.getTheLink();

		}

		return s;
	}

	public AlarmService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		loadPreferences();
		// A forced check skips both the background-data test and the periodic-check preference.
		boolean forcedCheck = false;

		if (intent != null && intent.getAction() != null) {
			final String action = intent.getAction();
			if (action.equals("com.TorvoVio.aDownloader.RSS_FORCE_CHECK")) {
				forcedCheck = true;
			}
		}

		// if force check is false
		if (forcedCheck == false) {
			// skip the check when background data is disabled
			ConnectivityManager conn = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn.getBackgroundDataSetting() == false)
				return;
		}

		if (forcedCheck || shouldCheckRssFeeds()) {
			List<RssFeedSettings> feeds = readAllRssFeedSettings();
			ArrayList<String> namesAutoAdd = new ArrayList<String>();
			ArrayList<String> urlsAutoAdd = new ArrayList<String>();
			int unread = 0;
			// Names and URLs for auto-download are collected across all feeds in parallel lists,
			// index i of one matching index i of the other, so they can be sent together after the
			// loop.
			for (RssFeedSettings feed : feeds) {

				// Get filter information
				String filter = feed.getFilter();
				int isRegex = feed.isFilterRegex();
				try {
					RssParser parser = new RssParser(feed.getUrl());
					parser.parse();
					int thisUnread = 0;
					if (parser.getChannel() != null) {
						List<Item> items = parser.getChannel().getItems();

						if (filter != null && filter.length() > 0) {
							ArrayList<Item> listFiltered = new ArrayList<Item>();
							for (int i = 0; i < items.size(); i++) {
								Item itemToCheck = items.get(i);
								// With a regex filter the whole title must match; if the pattern
								// is invalid the exception is caught and is_matched stays true, so
								// the item is kept. A plain filter keeps titles that contain the
								// text, case-sensitively.
								if (isRegex == 1) {
									boolean is_matched = true;
									try {
										is_matched = itemToCheck.getTitle()
												.matches(filter);
									} catch (PatternSyntaxException e) {
										e.printStackTrace();
									}
									if (is_matched)
										listFiltered.add(itemToCheck);
								} else {
									if (itemToCheck.getTitle().contains(filter)) {
										listFiltered.add(itemToCheck);
									}
								}
							}
							items = listFiltered;
						}

						// Sorts in descending natural order of Item, so after this items.get(0) is
						// the one used below as the newest link.
						Collections.sort(items,
								Collections.reverseOrder());
						for (Item item : items) {
							// stop at the last item already seen
							if (feed.getLastNew() == null
									|| item == null
									|| item.getTheLink() == null
									|| item.getTheLink().equals(
											feed.getLastNew()))
								break;

							if (feed.autoDownload() > 0) {
								namesAutoAdd.add(item.getTitle());
								urlsAutoAdd.add(getRssItemLink(feed, item,
										LINK_TYPE_DOWNLOAD));
							} else {
								unread++;
								thisUnread++;
							}
						}
						// The top item's link is kept as presaveNews; on an empty list the
						// previous value stays.
						feed.setPreSaveNews(items.isEmpty() ? feed.getPreSaveNews() : items.get(0).getTheLink());
						feed.setTotal(items.size());
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String currentDateTimeString = dateFormat
								.format(new Date());
						feed.setLastTime(currentDateTimeString);
						feed.setNewCount(thisUnread);
						feed.setTotal(items.size());
						// Only auto-download feeds advance lastNew here, so for other feeds the
						// same items keep being counted as unread on each check until lastNew
						// changes elsewhere.
						if (feed.autoDownload() > 0) {
							feed.setLastNew(feed.getPreSaveNews());
						}
						// This is reached only when the feed parsed with a channel; a parse
						// failure is caught below, which leaves that feed's stored values
						// unchanged and moves the loop on to the next feed.
						saveRssFeedSetting(feed);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (namesAutoAdd.size() > 0) {
				addTorrents(namesAutoAdd, urlsAutoAdd);
			}
			// the RSS screen, when it is open, shows the counts just saved
			if (RssActivity.getInstance() != null)
				RssActivity.getInstance().onReportAllRssSettings();
			// unread sums the non-auto-download new items over all feeds; for example, 2 in one
			// feed and 3 in another show a count of 5.
			if (unread > 0) {
				newNotification(
						null,
						getString(R.string.service_newrssitems).toString(),
						getString(R.string.service_newrssitems_count, unread),
						RSS_NOTIFICATION, RssActivity.class);
			}

		}
	}

	private void addTorrents(ArrayList<String> names,
			ArrayList<String> urls) {
		Intent i = new Intent(this, DroiDownloader.class);
		i.setAction("com.TorvoVio.aDownloader.AddMultiples");
		// This flag is required when starting an activity from a service context, which has no
		// task of its own.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putStringArrayListExtra(
				"com.TorvoVio.aDownloader.TorrentNames", names);
		i.putStringArrayListExtra(
				"com.TorvoVio.aDownloader.TorrentUrls", urls);

		startActivity(i);
	}

	private void newNotification(String ticker, String title, String text,
			int notifyID, Class<?> intentStart) {

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent i = new Intent(this, intentStart);
		// Help to determine from RssActivity to check if was started via RSS
		// notification.
		i.putExtra("RSS_NOTIFICATION", true);

		// Using notifyID as the PendingIntent request code keeps one content intent per
		// notification id, and FLAG_AUTO_CANCEL, set below, removes the notification when the user
		// taps it.
		Notification newNotification = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_stat_rss_notify).setTicker(ticker)
				.setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(text)
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), notifyID, i, 0)).build();
		newNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// The manager is cached in a static field, so later service instances reuse the first one
		// obtained.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		notificationManager.notify(notifyID, newNotification);

	}
}
