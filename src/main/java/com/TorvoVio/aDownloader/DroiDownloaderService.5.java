package com.TorvoVio.aDownloader;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the download queue and loads settings into static fields that other classes read.
 */
public class DroiDownloaderService extends Service {
	
	// Preferences Default value
	public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
	public static int mPrefDownloadLimit = 0;
	public static int mPrefUploadLimit = 0;
	public static int mPrefMaxActiveDownloading = 3;
	public static int mPrefMaxSeeding = 1;
	public static int mPrefSeedTimeLimit = 3600;
	public static int mPrefEnableDht = 1;
	public static int mPrefTorrentIncoming = 6890;
	public static int mPrefMaxConnections = 200;
	public static int mPrefEanbledIpFilter = 0;
	public static String mPrefIpFilterDataFile = "";
	public static boolean mPrefAutoUpdateIpFilter = false;
	public static String mPrefAutoUpdateIpFilterUrl = "";
	public static long mPrefIpFilterLastUpdateTime = 0;
	public static int mPrefEnableEncrytion = 0;
	public static int mPrefEncryptLevel = 0;
	public static int mPrefEncrytPrefRc4 = 1;
	public static int mPrefEncryptIn = 0;
	public static int mPrefEncryptOut = 0;
	public static int mPrefCacheSize = 1024;
	public static String mTorrentDataPath = "";
	public static boolean mPrefEnableTorrentProxy = false;
	public static boolean mPrefProxyPeerConnections = false;
	public static boolean mPrefEnableHttpProxy = false;
	public static String mPrefProxyHost = null;
	public static int mPrefProxyPort = 0;
	public static int mPrefProxyType = 1;
	public static String mPrefProxyUser = null;
	public static String mPrefProxyPass = null;
	public static int mPrefMaxErrorRetry = 10; 
	public static int mPrefErrorRetryInterval = 2; 
	public static int mPrefEnableLogging = 0;
	public static boolean mPrefLogToFile = true;
	
	private Vector<DownloadItem> mDownloadQueue = null;
	private PowerManager.WakeLock mWakeLockScreen = null;
	
	/* minimum of space free in the storage, in bytes */
	private long mPrefMinFreeSpaceAlert = 20971520;
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();
	private int mPrefNetworkPolicy;
	private boolean mPrefNotifyOpen;
	private boolean mPrefKeepScreenOn;
	private boolean mDownloadWhenCharging;
	private boolean mLimitOnBatteryLevel;
	private int mLimitBatteryLevel;
	private boolean mIpFilterDataLoaded;
	private boolean mIpFilterDataLoading;
	private boolean mCancelIpFilterDataLoading;
	private int mShutdwonState;
	
	public int _PauseDownload(String videoId) {
		DownloadItem downloadItem = getDownloadItemById(videoId);
		if(downloadItem != null){
			downloadItem.pauseDownload();
		}
		// The queue is rechecked even when the id matched nothing, so waiting items can start in
		// the freed slot.
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	public int _ResumeDownload(String videoId) {
		DownloadItem downloadItem = getDownloadItemById(videoId);
		if(downloadItem != null){
			downloadItem.resumeDownload();
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	public int _GetQueueDownloadCount() {
		return mDownloadQueue.size();
	}
	
	 private VideoItem getVideoItemById(String itemId) {
		VideoItem videoItem = null;

		for (int i = 0; i < mDownloadQueue.size(); i++) {
			videoItem = mDownloadQueue.get(i).getVideoItem();

			// Matching uses endsWith, so a shorter itemId selects the first queued item whose hash
			// ends with it.
			if (videoItem.getHashId().endsWith(itemId)) {
				return videoItem;
			}
		}
		videoItem = null;
		return videoItem;
	}
	 
	private DownloadItem getDownloadItemById(String itemId) {
		DownloadItem downloadItem = null;
		for (int i = 0; i < mDownloadQueue.size(); i++) {
			downloadItem = mDownloadQueue.get(i);
			if (downloadItem.getVideoItem().getHashId().endsWith(itemId)) {
				return downloadItem;
			}
		}
		downloadItem = null;
		return downloadItem;
	}
	
	public String _GetDownloadItemInfo(int index, int type) {
		String infoStr = "";
		// An index past the end, or a type outside 1 to 4, gives an empty string. Types are 1 for
		// URL, 2 for hash, 3 for progress and 4 for size.
		if (index < mDownloadQueue.size()) {
			if (1 == type) {
				infoStr = mDownloadQueue.get(index).getVideoItem().getURL();
			}
			else if (2 == type) {
				infoStr = mDownloadQueue.get(index).getVideoItem().getHashId();
			}
			else if (3 == type) {
				infoStr = new Float(
						mDownloadQueue.get(index).getVideoItem().getProgress())
						.toString();
			}
			else if (4 == type) {
				infoStr = new Long(mDownloadQueue.get(index).getVideoItem()
						.getVideoSize()).toString();
			}
		}
		return infoStr;
	}
	
	boolean canStartDownload()
	{
		return true;
	}
	
	/* check if current videoID is downloading */
	 private boolean isDownloading(String videoId) {
		 for (int i = 0; i < mDownloadQueue.size(); i++) {
			 // Unlike the lookups by id, this check needs the full hash to match exactly.
			 if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoId))
				 return true;
		 }
		 return false;
	 }
	 
	 /* check if any queued item is downloading */
	 boolean isDownloading() {
		 for (int i = 0; i < mDownloadQueue.size(); i++) {
			 if (mDownloadQueue.get(i).isDownloading())
				 return true;
		 }
		 return false;
	 }
	
	public void loadPreferences() {
		
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Load the download path
		mPrefDefaultDownloadPath = myPrefs.getString(
				"pref_default_download_path_key", "");
		// An empty saved path is replaced by the default and written back, so later loads read a
		// real path.
		if (mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(
					"pref_default_download_path_key",
					mPrefDefaultDownloadPath);
			editor.commit();
		}

		// Create all data folder
		createDataDirs();

		mPrefNotifyOpen = myPrefs.getBoolean(
				"pref_notify_finished_open_key", false);
		
		mTorrentDataPath = MyUtils.getDefaultDataBasePath(this);
		if (!mTorrentDataPath.endsWith("/")) {
			mTorrentDataPath += "/";
		}
		
		// The preference is stored in megabytes as a string; a value of 20 becomes 20 * 1024 *
		// 1024 = 20971520 bytes. A non-numeric string throws NumberFormatException, as with every
		// Integer.valueOf read below.
		mPrefMinFreeSpaceAlert = Integer.valueOf(myPrefs.getString("pref_min_free_space_alert_key", "20"));
		mPrefMinFreeSpaceAlert = mPrefMinFreeSpaceAlert * 1024 * 1024;
		
		mPrefMaxActiveDownloading = Integer.valueOf(myPrefs.getString("pref_max_active_download_key", "10"));
		mPrefMaxErrorRetry = Integer.valueOf(myPrefs.getString("pref_max_error_retry_key", "10"));
		mPrefErrorRetryInterval = Integer.valueOf(myPrefs.getString("pref_error_retry_interval_key", "10"));
		mPrefDownloadLimit = Integer.valueOf(myPrefs.getString("pref_download_limit_key", "0"));
		// Stored in kilobytes per second and converted to bytes; 0 is kept as 0.
		mPrefDownloadLimit = mPrefDownloadLimit * 1024;
		mPrefUploadLimit = Integer.valueOf(myPrefs.getString("pref_upload_limit_key", "0"));
		mPrefUploadLimit = mPrefUploadLimit * 1024;
		mPrefMaxSeeding = Integer.valueOf(myPrefs.getString("pref_max_seeding_key", "1"));
		mPrefTorrentIncoming = Integer.valueOf(myPrefs.getString("pref_torrent_port_key", "6890"));

		Boolean isRandomPort = myPrefs.getBoolean("pref_random_port_key", false);
		if (isRandomPort)
		{
			// A new random port is chosen on every load while the option is on, and saved so the
			// port preference shows the port in use.
			mPrefTorrentIncoming = (int)MyUtils.generateRandomNumber(5000, 99999);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(
					"pref_torrent_port_key",
					String.valueOf(mPrefTorrentIncoming));
			editor.commit();
		}
		
		mPrefSeedTimeLimit = Integer.valueOf(myPrefs.getString("pref_seed_time_limit_key", "3600"));
		mPrefEnableDht = (myPrefs.getBoolean("pref_torrent_dht_key", true) == true) ? 1 : 0;
		mPrefMaxConnections = Integer.valueOf(myPrefs.getString("pref_torrent_max_connection_key", "500"));
		
		
		mPrefNetworkPolicy = Integer.valueOf(myPrefs.getString("pref_use_network_policy", "2"));
		mPrefSeedTimeLimit = Integer.valueOf(myPrefs.getString("pref_seed_time_limit_key", "3600"));
		mPrefMaxSeeding= Integer.valueOf(myPrefs.getString("pref_max_seeding_key", "1"));
		mPrefEnableHttpProxy = myPrefs.getBoolean("pref_http_use_proxy_key", false);
		mPrefEnableTorrentProxy = myPrefs.getBoolean("pref_torrent_use_proxy_key", false);
		mPrefProxyPeerConnections = myPrefs.getBoolean("pref_torrent_peer_use_proxy_key", false);

		
		mPrefProxyHost = myPrefs.getString("pref_proxy_host_key", "");
		mPrefProxyPort = Integer.valueOf(myPrefs.getString("pref_proxy_port_key", "0"));
		mPrefProxyType = Integer.valueOf(myPrefs.getString("pref_proxy_type_key", "1"));
		mPrefProxyUser = myPrefs.getString("pref_proxy_user_key", "");
		mPrefProxyPass = myPrefs.getString("pref_proxy_pass_key", "");

		mPrefAutoUpdateIpFilter = myPrefs.getBoolean("pref_use_online_filter_key", false);
		mPrefAutoUpdateIpFilterUrl = myPrefs.getString("pref_ip_filtering_url_key", "");
		// An empty filter URL is filled with a default in storage only; the field itself stays
		// empty until the next load.
		if (mPrefAutoUpdateIpFilterUrl.length() == 0)
		{
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(
					"pref_ip_filtering_url_key",
					"http://list.iblocklist.com/?list=bt_level1&fileformat=p2p&archiveformat=gz");
			editor.commit();
		}
		mPrefIpFilterLastUpdateTime = myPrefs.getLong("pref_ip_filtering_last_update", 0);
		mPrefEanbledIpFilter = (myPrefs.getBoolean("pref_enable_ip_filtering_key", false) == true) ? 1 : 0;
		mPrefIpFilterDataFile = myPrefs.getString("pref_ip_filtering_path_key", "");
		// With no filter file set, it defaults to bt_level1.dat inside the download folder, and
		// that path is saved.
		if (mPrefIpFilterDataFile.length() == 0)
		{
			SharedPreferences.Editor editor = myPrefs.edit();
			mPrefIpFilterDataFile = mPrefDefaultDownloadPath;
			if (!mPrefIpFilterDataFile.endsWith("/")) {
				mPrefIpFilterDataFile += "/";
			}
			mPrefIpFilterDataFile += "bt_level1.dat";
			editor.putString(
					"pref_ip_filtering_path_key",
					mPrefIpFilterDataFile);
			editor.commit();
		}
		
		mPrefEnableEncrytion = (myPrefs.getBoolean("pref_enable_encrypt_key", true) == true) ? 1 : 0;
		mPrefEncryptLevel = Integer.valueOf(myPrefs.getString("pref_encrypt_level_key", "2"));
		mPrefEncrytPrefRc4 = (myPrefs.getBoolean("pref_encrypt_pref_rc4_key", false) == true) ? 1 : 0;
		mPrefEncryptIn = Integer.valueOf(myPrefs.getString("pref_encrypt_incoming_policy_key", "1"));
		mPrefEncryptOut = Integer.valueOf(myPrefs.getString("pref_encrypt_outgoing_policy_key", "1"));
		mPrefCacheSize = Integer.valueOf(myPrefs.getString("pref_max_cache_size_key", "1024"));
		
		
		mPrefKeepScreenOn = myPrefs.getBoolean("pref_keep_screen_on_downloading_key", false);
		// The screen lock is held only while the option is on and something is downloading;
		// otherwise it is released, so turning the option off takes effect at once.
		if (mPrefKeepScreenOn && isDownloading()) {
			if (mWakeLockScreen != null && !mWakeLockScreen.isHeld())
				mWakeLockScreen.acquire();
		} else {
			if (mWakeLockScreen != null && mWakeLockScreen.isHeld())
				mWakeLockScreen.release();
		}
		mDownloadWhenCharging = myPrefs.getBoolean("pref_download_charging_only_key", false);
		mLimitOnBatteryLevel = myPrefs.getBoolean("pref_download_battery_level_key", false);
		
		mLimitBatteryLevel = Integer.valueOf(myPrefs.getString("pref_battery_limit_key", "10"));
		mPrefEnableLogging = (myPrefs.getBoolean("pref_enable_logging", true) == true) ? 1 : 0;
		mPrefLogToFile = myPrefs.getBoolean("pref_log_to_file", true);

		// The engine reloads only after every static field above is assigned, because it reads
		// those values.
		libTorrent.reloadPreferences();

		// The filter is loaded after the engine reload, because loading returns early when no
		// engine instance exists.
		if (mPrefEanbledIpFilter == 1) {
			loadIpFilterData();
		}
		
		postNetworkStatusChange();
	}
	
	private void loadIpFilterData() {
		
		// Loading is skipped when no torrent engine exists, while a load is running, or once data
		// has been loaded; mIpFilterDataLoading is set before the thread starts so a second call
		// in the meantime returns early.
		if (libTorrent.getInstance() == null)
			return;
		
		if (mIpFilterDataLoading == true)
			return;
		
		if (mIpFilterDataLoaded)
			return;

		
		mIpFilterDataLoading = true;
		Thread thread_load_ip_filter_data = new Thread() {
			public void run() {
				FileInputStream fIn = null;
				DataInputStream dtIn = null;
				long m_nTotalLenLoad = 0;
				long m_nFileSize = 0;
				int m_ProgressLoad = 0;
				int nSet = 0;
				
				// All torrents are paused while ranges are imported and resumed when the thread
				// ends, on every exit path including a missing file.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().pauseTorrent(null);
				}
				
				File path = new File(mPrefIpFilterDataFile);
				try {
					fIn = new FileInputStream(path);
					dtIn = new DataInputStream(fIn);
					m_nFileSize = path.length();
					
					String strLine = dtIn.readLine();
					// The loop stops on a cancel request, when mShutdwonState is 2, or at end of
					// file; flags are read between lines, so a stop takes effect after the current
					// line.
					while (!mCancelIpFilterDataLoading && mShutdwonState != 2 && strLine != null)
					{
						strLine = strLine.trim();
						// Lines of 16 characters or fewer and lines starting with "#" are skipped
						// before parsing; each kept line is split first on ":" and then on "-".
						if (strLine.length() > 16 && !strLine.startsWith("#"))
						{
							String[] strIP = strLine.split(":");
							if (strIP != null && strIP.length == 2)
							{
								strIP = strIP[1].split("-");
								if (strIP != null && strIP.length == 2)
								{
									if (strIP[0].length() < 7 || strIP[0].length() > 15 
											|| strIP[1].length() < 7 || strIP[1].length() > 15 
											|| !MyUtils.isASCII(strIP[0]) || !MyUtils.isASCII(strIP[1])) {
										postShowToast(R.string.ip_filter_data_not_valid);
										break;
									}
									
									libTorrent.getInstance().importIpFilter(strIP[0], strIP[1]);
									nSet++;
								}
							}
						}
						
						// Progress is counted in characters of the trimmed line plus one for its
						// line break, so it only estimates bytes read. With a 1000-byte file and
						// 250 counted, progress is 25.
						m_nTotalLenLoad += strLine.length() + 1;
						int m_newProgress = 0;
						if (m_nFileSize > 0)
						{
							m_newProgress = (int)(100 * m_nTotalLenLoad / m_nFileSize);
						}

						// Callbacks are broadcast only when the whole percentage rises, giving at
						// most about 100 broadcasts however many lines the file has.
						if (m_newProgress > m_ProgressLoad)
						{
							m_ProgressLoad = m_newProgress;
							try {
								// beginBroadcast must be paired with finishBroadcast. If a
								// callback throws, finishBroadcast on this path is skipped.
								int N = mCallbacks.beginBroadcast();
								for (int i = 0; i < N; i++) {
									mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(m_ProgressLoad, nSet);
								}
								mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
								// The RemoteCallbackList will take care of
								// removing
								// the dead object for us.
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
						strLine =  dtIn.readLine();
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					
					if (dtIn != null) {
						try {
							dtIn.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} 
					
					if (fIn != null) {
						try {
							fIn.close();
						} catch (IOException  e) {
							e.printStackTrace();
						}
					}
				}
				
				
				// The filter counts as loaded only if at least one range was imported, so an
				// empty, missing or rejected file lets a later call try again.
				if (nSet > 0)
				{
					mIpFilterDataLoaded = true;
					try {
						int N = mCallbacks.beginBroadcast();
						for (int i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(100, nSet);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				
				// The loading and cancel flags are cleared only after the file is closed and the
				// final progress is sent, and before torrents are resumed.
				mIpFilterDataLoading = false;
				mCancelIpFilterDataLoading = false;
				
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().resumeTorrent(null);
				}
				
			}
		};
		thread_load_ip_filter_data.start();
	}

	
};
