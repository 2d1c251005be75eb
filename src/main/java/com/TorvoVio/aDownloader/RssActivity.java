/*
 * Hosts the RSS screens and connects them to the background download service. onResume starts and
 * binds the service, and onServiceConnected registers a callback. The callback passes feed lists
 * and parse results to a Handler, which refreshes the feed list or opens the add-torrent dialog on
 * the main thread. The fragments call in through the three implemented interfaces to list, save
 * and remove feeds and to queue torrents; while mService is null those calls do nothing or report
 * failure. Tapping an item fetches its .torrent and asks the service to parse it, and the result
 * arrives later through the same callback.
 */
package com.TorvoVio.aDownloader;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageButton;
import android.widget.Toast;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * The RSS subscriptions: the feeds (RssIndexFragment) and the chosen feed's items (RssFragment),
 * both in IndexRssFragment. Feeds are kept by DroiDownloaderService.
 */
public class RssActivity extends SherlockFragmentActivity implements RssIndexFragment.OnHandleRssFeedSettings,
		AddRssFragment.GetRssFeedParameters, AddTorrentFragment.OnAddDownloadTask {
	private static final String TAG = "RssActivity";
	/**
	 * The current instance for getInstance. onDestroy clears it only while it still points at this
	 * activity, so a newer instance created before an older one is destroyed keeps its place.
	 */
	private static RssActivity mThis = null;

	/** The extra of the intent that the RSS notification starts this activity with. */
	public static final String RSS_NOTIFICATION = "RSS_NOTIFICATION";
	/**
	 * Id of the new-items notification, which is cancelled when the activity is opened from it.
	 */
	private static final int RSS_NOTIFICATION_ID = 6;

	/**
	 * What codes for mHandler: a feed list, a parsed torrent, and a toast text sent from a worker
	 * thread.
	 */
	private static final int MSG_REPORT_RSS_FEEDS = 1;
	private static final int MSG_PARSE_TORRENT_READY = 2;
	private static final int MSG_SHOW_TOAST = 3;

	private IaDownloaderService mService = null;
	private IndexRssFragment mIndexRssFragment = null;
	/**
	 * The folder last chosen in the add-torrent dialog. It is read from preferences at creation,
	 * falling back to the default download path, and after that it changes only in memory.
	 */
	private String mPrefRecentDownloadPath = null;

	public static RssActivity getInstance() {
		return mThis;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views and action bar created
		// afterwards use it.
		if (DroiDownloader.mPrefTheme == DroiDownloader.THEME_LIGHT)
			setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
		else if (DroiDownloader.mPrefTheme == DroiDownloader.THEME_DARK_LIGHT)
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		else
			setTheme(R.style.Theme_Sherlock_ForceOverflow);
		super.onCreate(savedInstanceState);
		mThis = this;
		mPrefRecentDownloadPath = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"pref_recent_download_path_key", DroiDownloader.mPrefDefaultDownloadPath);

		setContentView(R.layout.rss_activity);
		// After a configuration change the fragment manager restores IndexRssFragment itself. A
		// new one is added only when no fragment carries the tag; otherwise two copies would
		// stack.
		mIndexRssFragment = (IndexRssFragment) getSupportFragmentManager().findFragmentByTag("IndexRssFragment");
		if (mIndexRssFragment == null) {
			mIndexRssFragment = IndexRssFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.rss_activity_layout, mIndexRssFragment,
					"IndexRssFragment").commit();
		}
		// opened from the notification of new items: it has been read
		if (getIntent() != null && getIntent().getBooleanExtra(RSS_NOTIFICATION, false))
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(RSS_NOTIFICATION_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only when not already bound. Calling startService first keeps the service running
		// after this activity unbinds.
		if (mService == null) {
			Intent myIntent = new Intent(this, DroiDownloaderService.class);
			startService(myIntent);
			bindService(myIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		if (mService != null) {
			try {
				// The callback is unregistered before unbinding, while mService is still usable,
				// so the service stops calling into a destroyed activity.
				mService.unregisterCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(mServiceConnect);
			mService = null;
		}
		if (mThis == this)
			mThis = null;
		super.onDestroy();
	}

	/** Refresh (RssIndexFragment's item 102) checks every feed now, whatever the periodic-check setting. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 102) {
			startService(new Intent(this, AlarmService.class).setAction("com.TorvoVio.aDownloader.RSS_FORCE_CHECK"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setSkinImageButtonBackground(ImageButton button) {
		button.setBackgroundResource(DroiDownloader.mPrefTheme == DroiDownloader.THEME_LIGHT
				? R.drawable.action_item_btn_light : R.drawable.action_item_btn_dark);
	}

	private RssIndexFragment getRssIndexFragment() {
		// Null when no fragment carries the class's simple name as its tag.
		return (RssIndexFragment) getSupportFragmentManager().findFragmentByTag(RssIndexFragment.class.getSimpleName());
	}

	private RssFragment getRssFragment() {
		return (RssFragment) getSupportFragmentManager().findFragmentByTag(RssFragment.class.getSimpleName());
	}

	private ServiceConnection mServiceConnect = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The callback is registered as soon as the binder arrives; feeds can only reach the
			// list after this point.
			mService = IaDownloaderService.Stub.asInterface(boundService);
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the service's process is lost; later calls see null and skip the
			// service.
			mService = null;
		}
	};

	/** Only the feeds and parsed torrents matter here; they are handed to mHandler. */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {
		// Callbacks arrive on a binder thread, so the data is posted to mHandler instead of
		// touching fragments here.
		public void onReportRssFeedSettings(List<RssFeedSettings> rssFeedSettingList) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_REPORT_RSS_FEEDS, rssFeedSettingList));
		}

		public void onParseTorrentReady(String torrentPath, String torrentId, String torrentName,
				String torrentDesc, String[] fileNames, long[] fileSizes) {
			// The values are packed in a fixed order that MSG_PARSE_TORRENT_READY unpacks: 0 path,
			// 1 id, 2 name, 3 description, 4 file names, 5 file sizes.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PARSE_TORRENT_READY, new Object[] { torrentPath,
					torrentId, torrentName, torrentDesc, fileNames, fileSizes }));
		}

		// The remaining callbacks report downloads and torrent details that this screen does not
		// display, and they do nothing here.
		public void onDownloadProcess(String itemId, String url, String title, String saveDir, int state,
				long totalSize, long uploaded, float progress, int dlRate, int upRate, int totalPeers,
				int connectedPeers, float ratio, int totalSeeders, int connectedSeeders, float availability) {
		}

		public void onUpdateDownloadProcessFinished() {
		}

		public void onDownloadError(String itemId, String title, boolean isHttp) {
		}

		public void onDownloadFinished(String itemId, String url, String title, long itemSize, String savePath,
				String saveDate, boolean isHttp) {
		}

		public void onLoadIpFilterProgress(int progress, int totalSections) {
		}

		public void onTorrentFilesProcess(String torrentId, String fileName, int fileIndex, long totalSize,
				long downloaded, int priority) {
		}

		public void onShutdownBusy() {
		}

		public void onTorrentPeersStatus(String torrentId, int peerIndex, String peerIP, String country, int dlRate,
				int upRate, String client, int type, int status) {
		}

		public void onReportTorrentInfo(String torrentPath, String itemId, String itemTitle, long totalSize,
				int pieceLength, int numPieces, String creator, String createDate, String itemDesc,
				String[] fileNames, long[] fileSizes, String[] trackerUrls, int[] trackerTiers) {
		}

		public void onTorrentTrackerStatus(String torrentId, String details, int index, int type, int status,
				int tier, long next) {
		}

		public void onTorrentFilesProcessEx(String torrentId, String[] fileNames, int[] fileIndexes,
				long[] totalSizes, long[] downloadedList, int[] priorities) {
		}

		public void onTorrentTrackerStatusEx(String torrentId, String[] detailsList, int[] indexList, int[] typeList,
				int[] statusList, int[] tierList, long[] nextList) {
		}

		public void onTorrentPeersStatusEx(String torrentId, int[] peerIndexes, String[] peersIPs,
				String[] peersCountries, int[] dlRates, int[] upRates, long[] downloadedList, long[] uploadedList,
				int[] progresses, String[] peersClients, int[] types, int[] statuses) {
		}

		public void onAlert(long timeStamp, int category, String torrentId, String message) {
		}

		public void onDownloadPausedOnConditions(int isPaused, String strMessage) {
		}

		public void onMagnetLinkReady(String torrentId, String torrentName, String magnetLink) {
		}
	};

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REPORT_RSS_FEEDS:
				// the service reports no feeds as null: the list shows none
				if (getRssIndexFragment() != null)
					getRssIndexFragment().onReportRssFeedSettings(msg.obj == null ? new java.util.ArrayList<RssFeedSettings>()
							: (List<RssFeedSettings>) msg.obj);
				break;
			case MSG_PARSE_TORRENT_READY: {
				Object[] a = (Object[]) msg.obj;
				String[] fileNames = (String[]) a[4];
				// A parse result with no id or no files is treated as not a torrent, and only a
				// toast is shown.
				if (a[1] == null || ((String) a[1]).length() == 0 || fileNames == null || fileNames.length == 0) {
					Toast.makeText(RssActivity.this, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
					break;
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Any earlier add-torrent dialog is removed in the same transaction so only one is
				// shown. The back stack entry lets Back close the new one.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
				if (prev != null)
					ft.remove(prev);
				ft.addToBackStack(null);
				AddTorrentFragment newFragment = AddTorrentFragment.newInstance();
				// Arguments are passed in the order id, path, name, description, names, sizes,
				// which differs from the array's order.
				newFragment.initArguments((String) a[1], (String) a[0], (String) a[2], (String) a[3], fileNames,
						(long[]) a[5]);
				try {
					// show throws IllegalStateException once the activity has saved its state, for
					// example while it is in the background; the dialog is then dropped.
					newFragment.show(ft, "AddTorrentFragment");
				} catch (IllegalStateException e) {
				}
				break;
			}
			case MSG_SHOW_TOAST:
				Toast.makeText(RssActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** Fetches the .torrent of an item into the temporary folder and opens the add-torrent dialog. */
	public void downloadTorrent(final String url, final String name) {
		// Without a bound service nothing can parse the torrent, so the request ends with a toast.
		if (mService == null) {
			Toast.makeText(this, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			return;
		}
		// A magnet link needs no download and goes straight to the service's parser.
		if (url.startsWith("magnet:")) {
			parseTorrent(url);
			return;
		}
		new Thread() {
			public void run() {
				// The file is fetched on a worker thread to keep network I/O off the main thread,
				// so the failure toast has to go through mHandler.
				String path = DroiDownloader.downloadTorrentFile(RssActivity.this, url, name);
				if (path != null)
					parseTorrent(path);
				else
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.cannot_download_torrent)));
			}
		}.start();
	}

	private void parseTorrent(String path) {
		try {
			// Returns at once; the result comes back later through onParseTorrentReady.
			mService.parseTorrent(path);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////// RssIndexFragment.OnHandleRssFeedSettings ////////////////////////////////
	public boolean isRssIndexTabletLayout() {
		return DroiDownloader.mIsTablet;
	}

	public void onReportAllRssSettings() {
		if (mService != null) {
			try {
				mService.reportAllRssSettings();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Shows the items of selection; on a phone the feed takes the place of the list. */
	public boolean onSwitchRssFeedSettings(RssFeedSettings selection) {
		RssFragment rssFragment = getRssFragment();
		// Returns false when RssFragment is not present, leaving the selection unhandled.
		if (rssFragment == null)
			return false;
		rssFragment.showFeed(selection);
		// On a phone only one pane fits: the index is hidden and the feed shown, with a back stack
		// entry so Back restores the list. On a tablet, or when the feed pane is already visible,
		// only its content changes.
		if (!DroiDownloader.mIsTablet && rssFragment.isHidden()) {
			getSupportFragmentManager().beginTransaction().hide(getRssIndexFragment()).show(rssFragment)
					.addToBackStack(null).commit();
		}
		return true;
	}

	public boolean shouldShowRssOptionMenus() {
		return true;
	}

	public long saveRssFeedSetting(RssFeedSettings setting) {
		// Returns the service's result, or -1 when no service is bound or the remote call fails.
		if (mService == null)
			return -1;
		try {
			int ret = mService.saveRssFeedSetting(setting);
			// the list shows the feeds as the service keeps them
			mService.reportAllRssSettings();
			return ret;
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void onRemoveRssSettings(String feedSettingKey) {
		if (mService != null) {
			try {
				mService.removeRssSetting(feedSettingKey);
				// Asking for all settings after the removal makes the service resend the list,
				// which reaches the index through onReportRssFeedSettings and mHandler.
				mService.reportAllRssSettings();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// ////////////////////////////// AddRssFragment.GetRssFeedParameters ////////////////////////////////
	public String getDefaultRssFeedName() {
		// Empty defaults leave the add-feed form blank.
		return "";
	}

	public String getDefaultRssFeedLink() {
		return "";
	}

	// ////////////////////////////// AddTorrentFragment.OnAddDownloadTask ////////////////////////////////
	public void onAddTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] filePriorities,
			String destination) {
		try {
			// The toast appears only when the service is bound and queueTorrentDownload returns 0
			// or more; a negative result shows nothing.
			if (mService != null
					&& mService.queueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorities, destination) >= 0)
				Toast.makeText(this, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onAddHttpDownload(String url, String filePath, String name) {
	}

	public void onSetRecentDownloadFolder(String folder) {
		// Kept only for this activity's lifetime and not written back to preferences here.
		mPrefRecentDownloadPath = folder;
	}

	public String onGetRecentDownloadFolder() {
		return mPrefRecentDownloadPath;
	}

	public String getDefaultDownloadFolder() {
		return DroiDownloader.mPrefDefaultDownloadPath;
	}
}
