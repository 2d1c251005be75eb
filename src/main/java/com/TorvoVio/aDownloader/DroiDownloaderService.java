/*
 * Runs a foreground Android service that keeps a queue of HTTP and torrent downloads, drives the
 * torrent engine and reports to bound UI clients through a remote callback list. Remote calls
 * through the stub, and the static report and post methods called by download workers or the
 * engine, become Messages. Main-thread work goes to mMainHandler, which updates queue items, the
 * status bar notification and the UI callbacks. Database, history and file work goes as
 * MyBackgroundRunnable to the single operateDb HandlerThread. Both paths share mDownloadQueue, the
 * shutdown state, the network, charging and battery state and the static preference fields.
 * onCreate must run first: it sets the static mThis that every post method uses, starts the db
 * thread, creates the engine and loads preferences, and its last step posts the database load that
 * queues stored tasks again.
 */
package com.TorvoVio.aDownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;
import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.aDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.aDownloader.mydb.TaskDbItem;
import com.TorvoVio.aDownloader.mydb.sqlDbAdapter;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.TorvoVio.aDownloader.util.ApiFeatures;
import com.TorvoVio.aDownloader.util.ApiPlatformAdapter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class DroiDownloaderService extends Service {

	
		
	/////////////////////////////various constants ///////////////////////
	public static final int CUSTOM_STATUS_BAR_FTR = 0;
	public static final String LOGGING_FILE_NAME = "aDownloaderLogging.txt"; 

	/**
	 * Folder names under the default download and data paths. createDataDirs,
	 * backupTorrent2DataDir, removeFrom2Db and _QueueDownload build their paths from the same
	 * words written as literals, so changing a constant here does not move the folders those
	 * methods create or delete.
	 */
	public static final String TEMP_DIR_NAME = "aDownloaderTmp";
	public static final String DATA_DIR_NAME = "aDownloaderData";
	public static final String RSS_AUTO_DOWNLOAD_FOLDER = "Subscriptions";
	/**
	 * Notification ids. 18 is the ongoing foreground notification, replaced on every status bar
	 * update. 19 is the finished-download notification, so each new finish replaces the last one.
	 * These ids are separate from the message codes, which reuse the same numbers.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18; 
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;
	
	// download info indices
	public static final int DOWNLOAD_INFO_TITLE = 1;
	/**
	 * _GetDownloadItemInfo compares its type argument with these values written as literals: 1
	 * returns the URL, 2 the hash id, 3 the progress and 4 the size, each as a string.
	 */
	public static final int DOWNLOAD_INFO_VEDIO_ID = 2;
	public static final int DOWNLOAD_INFO_PROGRESS = 3;
	public static final int DOWNLOAD_INFO_VIDEOSIZE = 4;

	// message types
	private static final int REPORT_MSG = 1;
	/**
	 * Report codes handled by mMainHandler. Several switch cases there use the bare numbers (3, 4
	 * and 37 to 45), and the report methods set msg.what to the same numbers, so any change here
	 * has to be made in both the sender and the case.
	 */
	public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_PROGRESS = 8;
	public static final int REPORT_MSG_HTTP_DOWNLOAD_ERROR = 9;
	public static final int REPORT_MSG_HTTP_RESUME_CAPABILITY = 10;
	public static final int REPORT_MSG_SHOW_HISTORY = 11;
	public static final int REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED = 14;
	public static final int REPORT_MSG_INSERT_DOWNLOADED2DB = 15;
	public static final int REPORT_MSG_DOWNLOAD_FILES_PROGRESS = 33;
	public static final int REPORT_MSG_DOWNLOAD_FILES_PROGRESS_ALL = 41;
	
	/**
	 * Numbers within one handler's switch must not repeat. MSG_POST_SHUTDOWN_BUSY appears in both
	 * switches on purpose: the background runnable passes it on to the main handler.
	 */
	public static final int REPORT_MSG_GENERATE_MAGNETLINK_READY = 50;
	public static final int REPORT_MSG_REPORT_RSS_FEEDS = 47;


	/**
	 * Request codes. Those ending in IN_THREAD, and the insert, update, remove, close, exit and
	 * load requests, run in MyBackgroundRunnable on the db thread. The rest are sent to
	 * mMainHandler.
	 */
	public static final int MSG_PARSE_TORRENT_REQ = 6;
	public static final int MSG_START_UPDATE_THREAD_REQ = 7;
	public static final int MSG_SCEDULE_ERROR_DOWNLOAD_RETRY = 12;
	public static final int MSG_NETWORK_STATUS_CHANGED = 13;
	public static final int MSG_MANUALL_REMOVE_REQUIRED = 20;
	public static final int MSG_COMPLETE_EXIT_PROCESS = 21;
	public static final int MSG_SCAN_MDEDIA_FILE = 22;
	public static final int MSG_QUEUE_TORRENT_DOWNLOAD = 23;
	public static final int MSG_UPDATE_DOWNLOADED2DB = 24;
	public static final int MSG_REMOVE_FROM_DB = 25;
	public static final int MSG_THREAD_LOAD_PREFRENCES = 26;
	public static final int MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD = 27;
	public static final int MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD = 28;
	public static final int MSG_SHOW_HISTRORY_IN_THREAD = 29;
	public static final int MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD = 30;
	public static final int MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD = 31;
	public static final int MSG_QUEUE_SET_DETAILS_TORRENT = 34;
	public static final int MSG_POST_TORRENT_META_DATA_READY = 35;
	/**
	 * Handled in both handlers. The db-thread runnable only resends it to the main handler, which
	 * broadcasts onShutdownBusy. It is one of the two codes the main handler still processes while
	 * shutdown is ongoing.
	 */
	public static final int MSG_POST_SHUTDOWN_BUSY = 36;

	/**
	 * Pause, resume, seeding timeout and start-next requests run on the main thread, where the
	 * progress and error handling also change queue item states. Only the seeding timeout is ever
	 * sent with a delay.
	 */
	public static final int MSG_PAUSE_TORRENT_REQ = 17;
	public static final int MSG_RESUME_TORRENT_REQ = 16;
	public static final int MSG_TORRENT_SEEDING_TIMEOUT = 18;
	public static final int MSG_START_NEXT_WAITING_TASK = 19;


	/**
	 * Used as the tag of both wake locks and the Wi-Fi lock created in onCreate.
	 */
	private static String TAG = "DroiDownloaderService";
	/**
	 * Set in onCreate. Every static report and post method calls through it without a null check,
	 * so calling one before onCreate throws a NullPointerException.
	 */
	private static DroiDownloaderService mThis=null;
	
	/**
	 * The ongoing foreground notification. setLatestEventInfo returns a new object each time, so
	 * the field is reassigned on every update and must not be cached elsewhere.
	 */
	private Notification mNotification = null;
	/**
	 * Created once in initNotification and reused by every status update. Tapping the notification
	 * opens the DroiDownloader activity.
	 */
	private PendingIntent mNotifyPendingItent = null;
	private NotificationManager mNotificationMgr = null;
	/**
	 * Rebuilt for each finished download by notifyOpenVideoFile. It is shown with id 19, so the
	 * latest finish replaces the previous notice.
	 */
	private Notification mNotificationFinished = null;
	/**
	 * Filled by PrepareCompat. Until then the foreground start and stop helpers only cancel or do
	 * nothing.
	 */
	private ApiPlatformAdapter apiPlatformAdapter = null;
	
	/**
	 * Every queued task in queue order: waiting, downloading, paused, failed or seeding. The main
	 * handler, the binder threads (through QueueDownload), the db thread (force pause and resume)
	 * and the shutdown thread all read or change it.
	 */
	private Vector<DownloadItem> mDownloadQueue = null;
	
	/**
	 * The locks are acquired together when the first download starts, and released only when the
	 * queue becomes empty or at shutdown.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager.WakeLock mWakeLockScreen = null;
	private WifiManager.WifiLock mWifiLock = null;

	libTorrent mLibTorrentInstance = null;
	/**
	 * Opened on first use by openDownloadDb and reset to null by closeDownloadDb or by a failed
	 * open. All database access goes through it on the db thread.
	 */
	MyDbAdapter mdbAdapter = null;
	/**
	 * Created on the first media scan request and then reused.
	 */
	MediaScannerNotifier mMediaScanner = null;
	/**
	 * Each broadcast calls beginBroadcast, loops over getBroadcastItem and then calls
	 * finishBroadcast. Only one broadcast may be open at a time, and beginBroadcast throws
	 * IllegalStateException when another is still open, which is what the catch blocks around
	 * every broadcast handle.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks= new RemoteCallbackList<IaDownloaderCbk>();
	
	////////////////////// variables related to wake up lock /////////////
	private boolean mFullPowerHeld = false;
	
	/////////////////////////////////// used for database opearation /////////////////////////
	private HandlerThread mOperateDbThread = new HandlerThread("operateDb");
	/**
	 * Bound to the db thread's looper in onCreate. Runnables posted to it run one at a time in
	 * posting order, so an insert posted before an update of the same item is written first.
	 */
	private Handler mOperateDbThreadHandler = null;
	////////////////////////////////////////////////////////////////////////////////////////
		
	private final int USE_WIFI_ONLY = 0x01;
	/**
	 * checkNetwork tests mPrefNetworkPolicy against the literal 1 (Wi-Fi only). Any other value,
	 * such as the preference default 2, accepts any connected network.
	 */
	private final int USE_ALL_NETWORKS = 0x02;
    // Configurable Preferences
    private int mPrefNetworkPolicy = USE_ALL_NETWORKS;
	/**
	 * When this is null, checkNetwork always reports no network, and downloads stay paused for the
	 * network reason.
	 */
	ConnectivityManager mConnectMgr = null;
	
	/**
	 * Written only by the network status message, which runs checkNetwork and then
	 * handleDownloadConditionsChanged.
	 */
	private boolean mNetowrkAvailable = false;
    /**
     * Changed only by handleDownloadConditionsChanged. While it is false, remote calls that change
     * a torrent return -1 and show a toast, and newly queued items start force-paused.
     */
    private boolean mIsInDownloadState = true;
	/**
	 * Compared with the new reason before every notification, so the UI hears about a reason once.
	 * It is empty at start, so the first restricted condition always notifies.
	 */
	private String  mPauseDownloadReason = "";
	////////////////////////// battery related settings //////////////
	private boolean  mIsChargerPlugged = false;
	/**
	 * Updated by the battery message. It starts at 0, so with a battery limit set, downloads stay
	 * paused until the first battery broadcast brings a real level.
	 */
	private int mCurrentBatteryLevel = 0;

		
	/**
	 * Values shown in the status bar. tryStartQueuedWaitingDownload sets the task count, and the
	 * rates come from progress reports; both rates are reset to 0 when no task is active.
	 */
	private int mStatusTaskNum = 0;
	private int mStatusDownRate = 0;
	private int mStatusUpRate = 0;

	/**
	 * onSyncParseTorrentReady is the only shown writer. _QueueDownload reads these fields right
	 * after SyncParseTorrent returns 0 and then clears them, so they hold data only during that
	 * call.
	 */
	private String mSyncParseTorrent_torrentId = null;
	private String mSyncParseTorrent_torrentTitle = null;
	private String mSyncParseTorrent_torrentDesc = null;
	private String []mSyncParseTorrent_fileNameList = null;
	private long []mSyncParseTorrent_fileSizeList = null;
	////////////////////////////////////////////////////////////////////////////
	private boolean mPrefNotifyOpen = true;
	/**
	 * Read by acquireFullPower and loadPreferences. The screen lock is taken only when this is
	 * true.
	 */
	private boolean mPrefKeepScreenOn = false;
	/**
	 * Charging-only takes precedence over the battery level limit in
	 * handleDownloadConditionsChanged. The limit is a level at or above which downloads may run.
	 */
	private boolean mDownloadWhenCharging = false;
	private boolean mLimitOnBatteryLevel = false;
	private int mLimitBatteryLevel = 10;
	
	/**
	 * mIpFilterDataLoading keeps a second loader thread from starting, mCancelIpFilterDataLoading
	 * asks the running loader to stop, and the loader clears both when it ends.
	 * mIpFilterDataLoaded stops any later load once a load has imported at least one range.
	 */
	private boolean mIpFilterDataLoaded = false;
	private boolean mIpFilterDataLoading = false;
	private boolean mCancelIpFilterDataLoading = false;
	
    /**
     * Binder entry points, called on binder threads. Most only post a message or runnable and
     * return at once, so a return of 0 means the request was accepted, not that it finished. Calls
     * that check mIsInDownloadState return -1 and post a toast while downloads are paused by
     * conditions.
     */
    private IaDownloaderService.Stub myRemoteServiceStub = new IaDownloaderService.Stub() {
        // Registering a callback also pushes the current state to it. During shutdown the client
        // gets a toast and the shutdown-busy notice; otherwise the db thread reports the history
        // and all RSS settings. A null callback is ignored.
        public void registerCallback(IaDownloaderCbk cb) {
            if(cb!=null){
            	mUiBinded = true;
            	mCallbacks.register(cb);
            	if(mShutdwonState != SHUTDOWN_NOT_STARTED){
            		postShowToast(R.string.shutdown_in_progress);
            		postThreadCallbackShutdownUI();
            	}else{
            		postThreadCallbackShowHistory();
            		postThreadReportAllRssSettings();	            		
            	}
            }
        }
        // mUiBinded becomes false on any unregister, even if other callbacks stay registered.
        public void unregisterCallback(IaDownloaderCbk cb) {
            if(cb!=null){
            	mUiBinded = false;
            	mCallbacks.unregister(cb);
            }
        }
        
		// Runs _QueueDownload directly on the binder thread and returns its result: 0 when
		// accepted, -1 when the torrent parse fails or the item is already queued.
		public int QueueDownload(String initUrl, String title, String oldSavePath) throws RemoteException {
			return _QueueDownload(initUrl, title, oldSavePath);
		}

		// Always returns 0. The seeding branch never reaches _CancelDownload, and _CancelDownload
		// itself returns 0.
		public int CancelDownload(String itemId, int bRemoveFiles) throws RemoteException {
			int nRet = 0;
			VideoItem vItem = getVideoItemById(itemId);
			// 16: seeding state; a seeding or finished item kept on disk just stops seeding
			if(vItem != null && (vItem.getVideoState()==VideoItem.VideoState.vsSeeding || vItem.downloadFinished()) && bRemoveFiles == 0){
				// A delay of 0 sends the seeding timeout at once. The item is then reported as
				// finished and leaves the queue, and its files and database row stay.
				postTorrentSeedingTimeout(itemId, 0);
			}else{
				nRet = _CancelDownload(itemId, bRemoveFiles);	
			}	
			return nRet;
		}
		
		// Runs all of loadPreferences on the binder thread. That includes reloading the engine
		// preferences, maybe starting an IP filter load, and posting a network check.
		public void reloadPreferences() throws RemoteException{
			loadPreferences();
		}
		
		// Forcing an engine progress update first lets fresh torrent states reach the UI together
		// with the history the db thread reports.
		public void loadHistory() throws RemoteException{		
			if(libTorrent.getInstance() != null){
				libTorrent.getInstance().forceUpdateProgress();
			}
			postThreadCallbackShowHistory();
		}
		// Returns at once. Shutdown continues on its own thread and ends with the process exit.
		public void shutdown() throws RemoteException{
			saveAndShutdown();
		}
		
		// Always returns 0. The parse result arrives later through the onParseTorrentReady
		// callback, which reports empty fields when parsing cannot start.
		public  int parseTorrent(String torrentPath) throws RemoteException{
			postParseTorrent(torrentPath);
			return 0;
		}
		// The torrent is queued even while downloads are paused; the toast only warns. The db
		// thread copies a torrent file into the data folder and then asks the main thread to queue
		// it, where _QueueDownloadEx force-pauses it because of the conditions.
		public  int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, 
				int []filePriorites, String savePath) throws RemoteException {
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
			}
			postThreadBackupTorrent2QueueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorites, savePath);
			return 0;	
		}
		// Returns 0 at once. The main handler pauses the item and may then start the next waiting
		// task.
		public int pauseTorrent(String torrentId) throws RemoteException{
			postPauseTorrent(torrentId);
			return 0;
		}
		// Returns -1 without posting while downloads are paused by conditions, otherwise 0 once
		// the resume request is posted.
		public int resumeTorrent(String torrentId) throws RemoteException{
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				postResumeTorrent(torrentId);
			}
			
			return nRet;	
		}
		
		// Returns 1 if the engine accepted the direct call, else 0. The db thread then runs
		// handleSetDetails, which calls the engine again and asks for a torrent info report.
		public int setDetailsTorrent(String torrentId, String torrentPath) throws RemoteException{
			boolean ret = false;
			if(libTorrent.getInstance() != null){
				ret = libTorrent.getInstance().setDetailsTorrent(torrentId);
			}
			postThreadSetDetailsTorrent(torrentId, torrentPath);
			return (ret? 1: 0);
		}
		
		// The priority is stored on the queued item, so the next database update saves it, and it
		// is also passed to the engine. An unknown id does nothing and still returns 0.
		public int updateFilePriority(String torrentId, int fileIndex, int priority) throws RemoteException{
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				DownloadItem downloadItem = getDownloadItemById(torrentId);
				if(downloadItem != null){
					downloadItem.getVideoItem().updateTorrentFilesPriority(fileIndex, priority);
					if(libTorrent.getInstance() != null){
						libTorrent.getInstance().updateFilePriority(torrentId, fileIndex, priority);
					}
				}
			}	
			return nRet;	
		}
		
		// Does nothing and always returns 0. Torrent info reports are requested through
		// setDetailsTorrent instead.
		public int ReportTorrentInfo(String torrentId, int reportFileList, int reportTrackerList)  throws RemoteException {
			return 0;
		}
		
		// return -1: downloads are paused on conditions, can't update file priority now
		public int updateFilePriorityEx(String torrentId, int []priorityList) throws RemoteException {
			// Replaces the whole priority list on the item and in the engine. An unknown id does
			// nothing and still returns 0.
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				DownloadItem downloadItem = getDownloadItemById(torrentId);
				if(downloadItem != null){
					downloadItem.getVideoItem().updateTorrentFilesPriorityEx(priorityList);
					if(libTorrent.getInstance() != null){
						libTorrent.getInstance().updateFilePriorityEx(torrentId, priorityList);
					}
				}
			}	
			return nRet;	
		}

		// Returns the engine's result. It returns 0 without an engine, and -1 while downloads are
		// paused.
		public int updateTrackers(String torrentId, 
				String []trackerList, 
				int []TierList,
				int add_only,
				int updateOrignal
				) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				if(libTorrent.getInstance() != null){
					nRet = libTorrent.getInstance().updateTrackers(torrentId, trackerList, TierList, add_only, updateOrignal);
				}
			}	
			return nRet;	
		}
		
		// The three RSS calls only post to the db thread and return 0. Results reach the UI
		// through onReportRssFeedSettings.
		public int reportAllRssSettings() throws RemoteException {			
			postThreadReportAllRssSettings();
			return 0;	
		}

		public int saveRssFeedSetting(RssFeedSettings feedSetting) throws RemoteException {			
			postThreadSaveRssSetting(feedSetting);
			return 0;	
		}
		
		public int removeRssSetting(String key) throws RemoteException {			
			postThreadRemoveRssSetting(key);
			return 0;	
		}
		
		// return value: 0  -- OK, -1 -- can't recheck this torrent now
		public int forceTorrentRecheck(String torrentId) throws RemoteException {
			// An id that is not queued, or a missing engine, leaves the result at 0 with nothing
			// done.
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				DownloadItem downloadItem = getDownloadItemById(torrentId);
				if(downloadItem != null){
					if(libTorrent.getInstance() != null){
						libTorrent.getInstance().ForceRecheck(torrentId);
					}
				}
			}	
			return nRet;
		}
		
		// The link arrives later: the engine calls onGenerateMagnetLinkReady, which reaches
		// clients as onMagnetLinkReady.
		public int shareTorrentMagnetLink(String torrentId) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				DownloadItem downloadItem = getDownloadItemById(torrentId);
				if(downloadItem != null){
					if(libTorrent.getInstance() != null){
						libTorrent.getInstance().GenerateMagnetLink(torrentId);
					}
				}
			}	
			return nRet;
		}
		
		// Returns the engine's answer. Without an engine it returns 0, the same value as for a
		// file that is not a torrent.
		public int IsTorrentFile(String torrentPath) throws RemoteException {
			int ret = 0;
			if(libTorrent.getInstance() != null){
				ret = libTorrent.getInstance().IsTorrentFile(torrentPath);
			}	
			return ret;
		}
		
		// As with recheck, an unknown id or missing engine returns 0 with nothing done.
		public int reAnnounceTorrent(String torrentId) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				postShowToast(R.string.download_paused_on_conditions);  // shown on the main thread
				nRet = -1;
			}else{
				DownloadItem downloadItem = getDownloadItemById(torrentId);
				if(downloadItem != null){
					if(libTorrent.getInstance() != null){
						libTorrent.getInstance().ReAnnounce(torrentId);
					}
				}
			}	
			return nRet;
		}
    };
	///////////preferences related declaration ////////////////
	public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
	
	/**
	 * The switch uses the bare 3 and 4 for these codes. Value 3 also equals
	 * DOWNLOAD_INFO_PROGRESS, which belongs to a different lookup.
	 */
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	
	// show toast message
	public static final int MSG_SHOW_TOAST_MSG = 44; 
	/**
	 * The battery message carries chargerPlugged and batterylevel. A negative level keeps the last
	 * known level.
	 */
	public static final int MSG_BATTERY_LEVEL_CHANGED = 45;
	
	// RSS Reader
	public static final int MSG_REPORT_ALL_RSS_SETTINGS_IN_THREAD = 46;
	public static final int MSG_REPORT_SAVE_RSS_SETTING_IN_THREAD = 49;
	
	//System Status
	public static final int REPORT_MSG_PEERS_STATUS = 37;
	public static final int REPORT_MSG_PEERS_STATUS_ALL = 40;
	public static final int REPORT_MSG_TACKER_STATUS = 39;
	public static final int REPORT_MSG_TACKER_STATUS_ALL = 42;
	public static final int REPORT_MSG_REPORT_TORRENT_INFO = 38;
	public static final int REPORT_MSG_ON_ALERT = 43;

	public static final int MSG_REMOVE_RSS_SETTING_IN_THREAD = 48;
	// Database-related
	public static final int MSG_CLOSE_DB_IN_THREAD = 52;
	public static final int MSG_SET_DETAILS_TORRENT_IN_THREAD = 51;
	// Threads
	public static final int MSG_EXIT_THREAD = 53;
	public static final int MSG_LOAD_DB_IN_THREAD = 54;
	public static final int MSG_LOAD_FORCE_PAUSE_ALL_IN_THREAD = 55;
	public static final int MSG_LOAD_FORCE_RESUME_ALL_IN_THREAD = 56;
	public static final int MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD = 32;


	/**
	 * A byte threshold for the low-space toast. loadPreferences reads megabytes and multiplies:
	 * the default "20" gives 20 × 1024 × 1024 = 20971520. A value of 0 turns the toast off.
	 */
	private long mPrefMinFreeSpaceAlert = 20*1024*1024;
	/**
	 * Time of the last low-space toast, so updateStatusBar shows it at most once every 10 seconds.
	 */
	private long mLastFreeSpaceNotify = 0;

	//////////////// internal use related ///////////////
	private static long mCurrentExternalFreeSpace = 0;
	
	
	////////////////////////////////////////////// preference group(start) //////////////////////////////////

	// library group
	public static int mPrefDownloadLimit = 0;
	/**
	 * Both limits are stored as the preference value times 1024. For example, 50 becomes 51200,
	 * and 0 stays 0.
	 */
	public static int mPrefUploadLimit = 0;
	/**
	 * tryStartQueuedWaitingDownload starts a waiting item only while the active count is below
	 * this value. The field starts at 3, but loadPreferences defaults it to 10.
	 */
	public static int mPrefMaxActiveDownloading = 3;	
	/**
	 * A torrent that begins uploading while this many items already seed gets an immediate seeding
	 * timeout. The time limit is in seconds, and 0 or less means no timer.
	 */
	public static int				mPrefMaxSeeding=1;
	public static int				mPrefSeedTimeLimit=3600; //1 hour default
	public static int mPrefEnableDht = 1;
	/**
	 * With the random port preference on, loadPreferences replaces this value with a number from
	 * 5000 to 65535 and writes it back to the preferences.
	 */
	public static int mPrefTorrentIncoming = 6890;
	public static int mPrefMaxConnections = 200;
	// IP filter group
	public static int mPrefEanbledIpFilter = 0;
	/**
	 * The path of the filter data file. loadPreferences defaults it to bt_level1.dat in the
	 * download folder, and the update task writes the downloaded data there.
	 */
	public static String mPrefIpFilterDataFile = "";
	/**
	 * The title given to the automatic filter update download. handleIpFilterUpdateTask also
	 * compares the title with it to recognise the task when it finishes.
	 */
	private static String UPDATE_IP_FILTER_TASK_NAME = "Update IP filtering data";
	public static boolean mPrefAutoUpdateIpFilter = false;
	public static String mPrefAutoUpdateIpFilterUrl = "";
	/**
	 * Milliseconds since the epoch. checkIpFilterUpdate starts a new download once more than seven
	 * days (604800000 ms) have passed since this time.
	 */
	public static long mPrefIpFilterLastUpdateTime = 0;
	// Encrytion group
	public static int mPrefEnableEncrytion = 0;
	public static int mPrefEncryptLevel = 0;
	public static int mPrefEncrytPrefRc4 = 1;
	public static int mPrefEncryptIn = 0;
	public static int mPrefEncryptOut = 0;
	// configuration group
	public static int mPrefCacheSize = 1024;
	// torrent data group
	public static String mTorrentDataPath = "";
	// proxy group
	public static boolean mPrefEnableTorrentProxy = false;
	public static boolean mPrefProxyPeerConnections = false;
	public static boolean mPrefEnableHttpProxy = false;
	public static String mPrefProxyHost = null;
	public static int mPrefProxyPort = 0;
	public static int mPrefProxyType = 1;
	public static String mPrefProxyUser = null;
	public static String mPrefProxyPass = null;
	// download group
	public static int mPrefMaxErrorRetry = 10;
	/**
	 * The error retry interval is in seconds, so handleDownloadVideoError delays the retry message
	 * by the value times 1000: the preference default 10 gives 10000 ms.
	 */
	public static int mPrefErrorRetryInterval = 2;
	// logging group
	public static int mPrefEnableLogging = 0;
	public static boolean mPrefLogToFile = true;

	//////////////////////////////////////////////// preference group(end) //////////////////////////////////////////////

	private long mLastReportHttpStatusTime = 0;

	/////////////////////////// temp msg keys //////////////////////////////
	public static String MSG_TORRENT_PATH_KEY			= "MSG_TORRENT_PATH_KEY";
	/**
	 * Bundle keys shared by senders and handlers. Some carry other data than their names say. File
	 * progress puts the file index under the total-peers key and the priority under the
	 * connect-peers key. Metadata-ready puts the file count under the file-size-list key. Database
	 * updates put the extra-info string under the resumable key.
	 */
	public static String MSG_TORRENT_ID_KEY				= "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY			= "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY			= "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY		= "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY= "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY		= "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY		= "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY		= "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY		= "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY		= "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY		= "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY			= "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY	= "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY	= "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY		= "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY				= "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY				= "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY				= "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY	= "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY = "MSG_TORRENT_REMOVE_FILES_KEY";
	// Peers
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY  = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_RATIO_KEY          = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY   = "MSG_TORRENT_AVAILABILITY_KEY";

	/**
	 * Set by onBind and registerCallback, cleared by onUnbind and unregisterCallback.
	 */
	private boolean mUiBinded = false;
	/**
	 * -1 until onStart stores the start id. The exit message passes it to stopSelf.
	 */
	private int mServiceStartId = -1;
   
    /**
     * Created without a looper while the service is being built, so it is bound to the main
     * thread's looper. Every case below runs on the main thread, where Toasts can be shown
     * directly.
     */
    private final Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// while shutting down, only the shutdown messages (36, 21) are handled
        	if(mThis != null && (mShutdwonState != SHUTDOWN_ONGOING || msg.what == 36 || msg.what == 21)){
	         // Each case reads its bundle with the keys its report method wrote. Fields that are
	         // missing read as null, 0 or false.
	         switch(msg.what){	        
	            case REPORT_MSG_DOWNLOAD_ERROR:{// download error
	                Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	            
	           	    String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	           	    
	           		// Error handling runs before the broadcast: it counts the error and marks the
	           		// item for a retry or as paused. reportDownloadError sets only the id, so the
	           		// title sent to clients is null for those messages.
	           		handleDownloadVideoError(torrentId);
	           		boolean isHttpDownload = false;
	                VideoItem vItem = getVideoItemById(torrentId);
	                if(vItem != null && MyUtils.isHttpURL(vItem.getURL())){
	                	isHttpDownload = true;
	                }
		            try{ 
	                    // A RemoteException from one client stops the loop, leaving the rest of
	                    // that broadcast undelivered; the catch still finishes the broadcast.
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
	    					mCallbacks.getBroadcastItem(i).onDownloadError(torrentId,torrentTitle, isHttpDownload);
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
	            }break;
	            // Progress from the engine, also sent by _QueueDownloadEx and callbackShowHistory
	            // for queued items. An empty id is the engine's overall summary: the status down
	            // rate becomes the sum of HTTP rates plus the torrent rate, and clients get a
	            // blank row and then onUpdateDownloadProcessFinished.
	            case 3: {// torrent progress update
	                Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	            
	                String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	                int torrentState= data.getInt(MSG_TORRENT_STATE_KEY, 0);
	                long totalSize=data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0);
	                long uploadedSize=data.getLong(MSG_TORRENT_UPLOADED_KEY,0);
	                float progress=data.getFloat(MSG_TORRENT_PROGRESS_KEY);
	                int downloadRate=data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
	                int uploadRate=data.getInt(MSG_TORRENT_UPLOAD_RATE_KEY, 0);
	                int totalPeers=data.getInt(MSG_TORRENT_TOTAL_PEERS_KEY, 0);
	                int connectedPeers=data.getInt(MSG_TORRENT_CONNECT_PEERS_KEY,0);
	                float ratio = data.getFloat(MSG_TORRENT_RATIO_KEY,0);
	                
	                int totalSeeders = data.getInt(MSG_TORRENT_TOTAL_SEEDERS_KEY, 0);
	                int connectedSeeders = data.getInt(MSG_TORRENT_CONNECT_SEEDERS_KEY,0);
	                float availability = data.getFloat(MSG_TORRENT_AVAILABILITY_KEY,0);
	                VideoItem item = null;
	                // A non-empty id is looked up in the queue. Ids not found there are dropped,
	                // with no broadcast.
	                if(torrentId.length()==0){
	                	// empty id: overall rates only
	                	mStatusDownRate = getAllHttpDownloadRate()+downloadRate;
	                	
	                	mStatusUpRate   = uploadRate;
	                	
	                	downloadRate = mStatusDownRate;
	                	try { 
	                        int N=mCallbacks.beginBroadcast();
	                        for (int i=0; i<N; i++) {
	    						mCallbacks.getBroadcastItem(i).onDownloadProcess("", "", "", "", 
	    								0, 
	    								0,
	    								0, 0.0f, mStatusDownRate, mStatusUpRate, 
	    								-1, -1, 0.0f,-1,-1,0.0f);
	    						mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
	                        }
	                        mCallbacks.finishBroadcast();	  
	                    }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                    }catch(IllegalStateException e)
	                    {
	                    	e.printStackTrace(); 
	                    }	
	                }else{
	                	
	                	item = getVideoItemById(torrentId);
	                }
	                if(item != null){
	                	if(torrentTitle != null && torrentTitle.length()>0){
	                		item.setTitle(torrentTitle);
	                	}
						// The downloaded size is derived from the fraction. For example, totalSize
						// 1000000 and progress 0.25 give 250000.
						item.setDownloadedSize((long) (totalSize * progress));
						item.setVideoSize(totalSize);
						// Engine state 8 on an item whose own state is still vsNULL is sent to the
						// UI as 0. Engine state 4 is sent as 5, so it goes through the seeding
						// branch below.
						if(torrentState == 8 && item.getVideoState() == VideoItem.VideoState.vsNULL ) {
							torrentState = 0;
						}
						if(torrentState == 4){
							torrentState = 5;
						}
						// state 5: uploading; the item moves to the seeding state 16
						if(5 == torrentState ){
							// Checking the item's current state means seeding is set up once per
							// item, not on every progress report.
							if(item.getVideoState() != VideoItem.VideoState.vsSeeding){
								// If the seeding limit is already reached (for example, limit 1
								// with one item seeding), the new seeder gets a timeout of 0 and
								// is reported finished. Otherwise it is marked seeding, saved, and
								// timed out after mPrefSeedTimeLimit seconds; 3600 gives a delay
								// of 3600000 ms.
								if(getTotalSeedingItems()>= mPrefMaxSeeding){
									postTorrentSeedingTimeout(torrentId, 0);
								}else{
									item.setState(VideoItem.VideoState.vsSeeding);
									postThreadUpdateDownloaded2Db(item);
									if(mPrefSeedTimeLimit > 0){
										postTorrentSeedingTimeout(torrentId, mPrefSeedTimeLimit*1000);
									}
								}
							}
						}
	                }
	                if(item != null){
		                try{
		                    int N=mCallbacks.beginBroadcast();
		                    for (int i=0; i<N; i++) {
								mCallbacks.getBroadcastItem(i).onDownloadProcess(torrentId, 
										item.getURL(), torrentTitle, item.getVideoFileSavedTo(), 
										torrentState, 
										totalSize,
										uploadedSize,progress,downloadRate,uploadRate, 
										totalPeers, connectedPeers, ratio,totalSeeders,connectedSeeders,availability);
		                    }
		                    mCallbacks.finishBroadcast();
		                }catch(RemoteException e){ mCallbacks.finishBroadcast();
		                }catch(IllegalStateException e)
		                {
		                	e.printStackTrace();
		                }
	                }
	            }break;
	            // vItem is fetched before handleDownloadVideoFinished removes the item from the
	            // queue. The save path and date fallbacks therefore read that earlier reference.
	            // ForceFinishedSeedingTorrent sends null for both and relies on these fallbacks.
	            case 4: {// download finished
	            	
	                Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);
	                String torrentPath=data.getString(MSG_TORRENT_PATH_KEY);	            
	                String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	                long totalSize=data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
	                String saveAs = data.getString(MSG_SAVE_PATH_KEY);
	                String saveDate = data.getString(MSG_SAVE_DATE_KEY);
	                boolean isTorrent= data.getBoolean(MSG_IS_TORRENT_KEY);
	              
	                VideoItem vItem = getVideoItemById(torrentId);
	                if(saveDate == null && vItem != null){
	                	saveDate = vItem.getSaveDateString();
	                }
	                // Skipped during shutdown, but the shutdown filter above already drops this
	                // message then.
	                handleDownloadVideoFinished(torrentId);       
	                
	                if(saveAs == null && vItem != null){
	                	saveAs = vItem.getVideoFileSavedTo();
	                }
	                try{
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++){
							mCallbacks.getBroadcastItem(i).onDownloadFinished(torrentId, torrentPath, torrentTitle, 
									totalSize, saveAs, saveDate, !isTorrent);	                    
	                    }
	                    mCallbacks.finishBroadcast();
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }
	            }break;
	            // A plain relay of the parse result. The lists come straight from the engine and
	            // can be null.
	            case REPORT_MSG_PARSE_TORRENT_READY: {// parsed torrent ready
	            	
	            	Bundle data=msg.getData();
	                String torrentPath=data.getString(MSG_TORRENT_PATH_KEY);
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	            
	                String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	                String torrentDesc=data.getString(MSG_TORRENT_DESC_KEY);               
	                String []fileNameList=data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
	                long []fileSizeList=data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
	               
	                try { 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) {
							mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, torrentId, torrentTitle,
									torrentDesc,fileNameList, fileSizeList);
	                    }
	                    mCallbacks.finishBroadcast();
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }
	            }break;
	            case MSG_PARSE_TORRENT_REQ:// async parse torrent
	            {
	            	Bundle data=msg.getData();
	                String torrentPath=data.getString(MSG_TORRENT_PATH_KEY);
	                if(libTorrent.getInstance() != null){
	                	// On a negative result the clients get onParseTorrentReady with an empty
	                	// id, title and description. The two lists come from this request's
	                	// bundle, which postParseTorrent fills with the path only, so they are
	                	// null.
	                	int nRet = libTorrent.getInstance().AsyncParseTorrent(torrentPath);
		                if(nRet < 0){
		                	// parsing could not start: report an empty torrent ready message
		                	String torrentId="";	            
			                String torrentTitle="";
			                String torrentDesc="";               
			                String []fileNameList=data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
			                long []fileSizeList=data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);	                
			                
			                try { 
			                    int N=mCallbacks.beginBroadcast();
			                    for (int i=0; i<N; i++) {
									mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, torrentId, torrentTitle,
											torrentDesc,fileNameList, fileSizeList);
			                    }
			                    mCallbacks.finishBroadcast();
			                }catch(RemoteException e){ mCallbacks.finishBroadcast();
			                }catch(IllegalStateException e)
			                {
			                	e.printStackTrace();
			                }
		                	
		                }	                	
	                }	    
	            }break; 
	            // Starts the engine's progress update loop. The HTTP progress path checks
	            // updateProgressRunning to decide who refreshes the totals.
	            case MSG_START_UPDATE_THREAD_REQ:// start checking torrents
	            {
	            	if(libTorrent.getInstance() != null){
	            		libTorrent.getInstance().startUpdateThread();
	            	}
	            }break;
		        // Progress from an HTTP download. If the status is missing, 3 is used.
		        case REPORT_MSG_HTTP_DOWNLOAD_PROGRESS:{// http download status
	            	
	                Bundle b_data=msg.getData();
	                String torrentId=b_data.getString(MSG_TORRENT_ID_KEY);
	                long totalSize=b_data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY,0);
	                long downloadedSize=b_data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY,0);
	                int downloadRate=b_data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
	                int state = b_data.getInt(MSG_TORRENT_STATE_KEY, 3);
	                
	                // For example, 512 of 2048 bytes gives 0.25. A size of 0 gives a non-finite
	                // float, and that value is passed on to the UI.
	                float progress = (float)downloadedSize/totalSize;
	                
	                VideoItem item = getVideoItemById(torrentId);
	                
	                if(item != null){
	                	
						item.setDownloadedSize(downloadedSize);
						item.setVideoSize(totalSize);
						item.setDownloadSpeed(downloadRate);
						
						// Only when the engine's update loop is not running (or there is no
						// engine), and at most once every 2000 ms, does this path refresh the
						// status bar and send clients the overall HTTP rate. Otherwise the
						// engine's summary in case 3 adds the HTTP rates.
						if((libTorrent.getInstance() == null || libTorrent.getInstance().updateProgressRunning() == false) 
								&& System.currentTimeMillis()-mLastReportHttpStatusTime > 2000){
		                	mLastReportHttpStatusTime = System.currentTimeMillis();
		                	
		                	mStatusDownRate = getAllHttpDownloadRate();
		                	mStatusUpRate   = 0;
		                	updateStatusBar(false);
		                	try{
		    	                int N=mCallbacks.beginBroadcast();
		    	                for (int i=0; i<N; i++) 
		    	                {
		    						mCallbacks.getBroadcastItem(i).onDownloadProcess("", 
		    								"", "", item.getVideoFileSavedTo(), 0, 
		    								0,0, 0.0f, mStatusDownRate, 0, 
		    								-1, -1, 0.0f,-1,-1,0.0f);
		    						mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
		    	                }
		    	                mCallbacks.finishBroadcast();	  
		    	            }catch(RemoteException e){ mCallbacks.finishBroadcast();
		    	            }catch(IllegalStateException e)
		    	            {
		    	            	e.printStackTrace(); 
		    	            }
		                }
		                
						// The database write is skipped unless the item asks for it or the HTTP
						// task is paused; the break also skips the per-item broadcast below.
						if(item.needUpdateProgress2Db() == false && state != VideoItem.VideoState.vsPaused){
							break;
						}
						
						// update downloaded item to database
						updateDownloadedProgress2Db();
		                
	                }else{
	                	break;	                	
	                }
	                // Sent together with the item's title and save path, and with -1 peer counts,
	                // which mark a row as HTTP.
	                int libtorrent_state = 3;
	                try{
	                	// A paused HTTP task is reported to the UI as torrent state 8, anything else
	                	// as 3, so the UI can read both kinds of download with one state scale.
	                	if(state == VideoItem.VideoState.vsPaused){
	                		libtorrent_state = 8;
	                	}
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onDownloadProcess(torrentId, 
									item.getURL(), item.getDisplayTitle(), item.getVideoFileSavedTo(), libtorrent_state, totalSize,
									0,progress,downloadRate, 0, 
									-1, -1, 0.0f,-1,-1,0.0f);
							// With the engine loop running, the end-of-update signal comes from
							// REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED instead, so clients get it
							// once per cycle.
							if(libTorrent.getInstance() == null || libTorrent.getInstance().updateProgressRunning() == false){
								mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
							}
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
					          
				} break;	
	            // Only items still in the queue are handled. An unknown id is dropped without a
	            // toast or broadcast.
	            case REPORT_MSG_HTTP_DOWNLOAD_ERROR:{// http download failed
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	               
	                VideoItem item = getVideoItemById(torrentId);
	                if(item != null){
	                	// The error state is written to the database only on a change, so repeated error
	                	// messages do not write again.
	                	if(item.getVideoState() != VideoItem.VideoState.vsError){
	                		item.setState(VideoItem.VideoState.vsError);	                	
	                		postThreadUpdateDownloaded2Db(item);
	                	}
		           		// This counts the error and schedules the retry or pause, the same as a
		           		// torrent error does.
		           		handleDownloadVideoError(torrentId);	           		
			            try{ 
		                    int N=mCallbacks.beginBroadcast();
		                    for (int i=0; i<N; i++) 
		                    {
		    					mCallbacks.getBroadcastItem(i).onDownloadError(torrentId, torrentTitle, true);
		                    }
		                    mCallbacks.finishBroadcast();	                    
		                }catch(RemoteException e){ mCallbacks.finishBroadcast();
		                }catch(IllegalStateException e)
		                {
		                	e.printStackTrace();
		                }   
	                }
	            } break;
	            // The database is written only when the resumable flag really changes.
	            case REPORT_MSG_HTTP_RESUME_CAPABILITY:{// resume data availability
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);
	                boolean resumable = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
	                VideoItem item = getVideoItemById(torrentId);
	                if(item != null){
		                // The flag reaches the database inside the extra-info string as CanResume.
		                if(item.canResumable() != resumable){
		                	item.setCanDownloadResume(resumable);
		                	postThreadUpdateDownloaded2Db(item);
		                }
	                }
	            }break;
	            // Resets the first failed item that still has retries left to vsNULL, then tries
	            // to start a waiting task. Each failure posts its own delayed message, so several
	            // failures give several retries.
	            case MSG_SCEDULE_ERROR_DOWNLOAD_RETRY:{// retry the first failed download
	            	DownloadItem errItem = getFirstErrorDownloadItem();
	            	if(errItem != null){
	            		errItem.getVideoItem().setState(VideoItem.VideoState.vsNULL);
	            	}
	                tryStartQueuedWaitingDownload();
	            }break;	 
	            // Sent by postNetworkStatusChange, including the one at the end of
	            // loadPreferences, so a changed network policy is applied here.
	            case MSG_NETWORK_STATUS_CHANGED:{// check network
	            	if(checkNetwork(false) == true){
	            		mNetowrkAvailable = true;
	            	}else{
	            		mNetowrkAvailable = false;
	            	}		            	
	            	handleDownloadConditionsChanged();
	            	
	            }break;
	            // Clears the per-item db-update flags, tells clients the update cycle ended, and
	            // refreshes the status bar.
	            case REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED:{// save progress to database
	            	updateDownloadedProgress2Db();
	            	
	            	try{
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++){
							mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
	                    }
	                    mCallbacks.finishBroadcast();
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }  
	            	updateStatusBar(false);
	            	
	            }break;	   
	            // Resume and pause messages both end by trying to start the next waiting task, so
	            // a freed slot is filled at once.
	            case MSG_RESUME_TORRENT_REQ:{// resume download
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	
	                _ResumeDownload(torrentId);	           	    
	            }break;
	            case MSG_PAUSE_TORRENT_REQ:{// pause download
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                _PauseDownload(torrentId);	           	    
	            }break; 
	            // If the item has left the queue or is neither downloading nor paused when the
	            // timeout arrives, nothing happens.
	            case MSG_TORRENT_SEEDING_TIMEOUT:{// finish seeding
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                ForceFinishedSeedingTorrent(torrentId);	           	    
	            }break;	 
	            // Sent by postStartNextWaitingTask. It fills a free download slot, if there is
	            // one.
	            case MSG_START_NEXT_WAITING_TASK:
	            	tryStartQueuedWaitingDownload();
	            break;    
	            // The message carries only the item name, used in the toast text.
	            case MSG_MANUALL_REMOVE_REQUIRED:{// files have to be removed by hand
	            	Bundle data=msg.getData();
	                String videoTitle=data.getString(MSG_TORRENT_NAME_KEY);	     
	                Toast.makeText(mThis, getString(R.string.manual_remove_required, videoTitle), Toast.LENGTH_SHORT).show();
	            }break;		              
	            // Processed even during shutdown. It stops the foreground state, stops the service
	            // with the start id from onStart, and ends the process with System.exit(0), so
	            // nothing after it runs.
	            case MSG_COMPLETE_EXIT_PROCESS:{// shutdown
	            	mShutdwonState = SHUTDOWN_FINISHED;
	            	stopForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID);
	        		DroiDownloaderService.this.stopSelf(mServiceStartId);
	        		
	        		System.exit(0);
	            }break;
	            // Sent once for each file that should be scanned. An empty path is ignored.
	            case MSG_SCAN_MDEDIA_FILE:// scan downloaded media
	            {
	                Bundle data=msg.getData();
	                String path=data.getString(MSG_SAVE_PATH_KEY);
	                scanDownloadedMedias(path);
	            }
	            break;
		        // Sent by loadDbHistory for stored rows and by the db thread after a torrent is
		        // copied. The fields go unchanged to _QueueDownloadEx, which rejects ids already
		        // in the queue.
		        case MSG_QUEUE_TORRENT_DOWNLOAD:{// queue torrent download
		            Bundle b_data=msg.getData();
	                
	                String torrentId = b_data.getString(MSG_TORRENT_ID_KEY);
	                String torrentPath = b_data.getString(MSG_TORRENT_PATH_KEY);
	                String torrentTitle = b_data.getString(MSG_TORRENT_NAME_KEY);
	                int []filePriorites = b_data.getIntArray(MSG_TORRENT_PRIORITY_LIST_KEY);
	                
	                // postQueueTorrentDownload puts its downloadPath argument under this key.
	                // Every shown caller passes an empty string, so the description is empty.
	                String torrentDesc = b_data.getString(MSG_TORRENT_DESC_KEY);
	                long totalSize = b_data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);    
	                long downloadedSize = b_data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);    
	                int downloadState = b_data.getInt(MSG_TORRENT_STATE_KEY);
	                boolean canResume = b_data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
	                // The save path travels under the plain key savePath, not under
	                // MSG_SAVE_PATH_KEY.
	                String savePath = b_data.getString("savePath");
	                
		            handleQueueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorites, torrentDesc, totalSize, downloadedSize, downloadState,canResume, savePath);	             
				} break;	
		        case REPORT_MSG_DOWNLOAD_FILES_PROGRESS: {// single torrent file progress
	            	
	                Bundle bData=msg.getData();
	                String torrentId=bData.getString(MSG_TORRENT_ID_KEY);
	                String videoTitle=bData.getString(MSG_TORRENT_NAME_KEY);
	                // The file index and priority are read from the keys
	                // reportTorrentFilesProgress uses for them.
	                int fileIndex=bData.getInt(MSG_TORRENT_TOTAL_PEERS_KEY);
	                long totalSize=bData.getLong(MSG_TORRENT_TOTAL_SIZE_KEY,0);
	                long downloadedSize=bData.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
	                int priority=bData.getInt(MSG_TORRENT_CONNECT_PEERS_KEY, 0);
	                try { 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++){
							mCallbacks.getBroadcastItem(i).onTorrentFilesProcess(torrentId, 
									videoTitle, 
									fileIndex, 
									totalSize,
									downloadedSize,
									priority);
	                    }
	                    mCallbacks.finishBroadcast();	  
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
	                	             
				} break;	
	            // handleSetDetails also runs on the db thread when setDetailsTorrent is called.
	            // Here it runs on the main thread for postSetDetailsTorrent.
	            case MSG_QUEUE_SET_DETAILS_TORRENT:{// set details of torrent
	            	Bundle data=msg.getData();	 
	               
	               	String torrentId=data.getString(MSG_TORRENT_ID_KEY);
	                String torrentUrl=data.getString(MSG_TORRENT_PATH_KEY);	                
	               		               
	               	mThis.handleSetDetails(torrentId,torrentUrl);
	            }break;
		        // Sent when the engine knows a torrent's file list. The file count arrives under
		        // the file-size-list key.
		        case MSG_POST_TORRENT_META_DATA_READY:// initial file priorities and save path
		        {
		        	Bundle b_data=msg.getData();
		            
	                String torrentId = b_data.getString(MSG_TORRENT_ID_KEY);
	                int filesNum= b_data.getInt(MSG_TORRENT_FILE_SIZE_LIST_KEY);
	                String fileName = b_data.getString("fileName");
	               	               
	                DownloadItem downloadItem = getDownloadItemById(torrentId);
	                if(downloadItem != null){
	                	// Only a torrent with no stored priorities is changed. Setting priority 1
	                	// at the last index, filesNum - 1, is how the item's priority list is
	                	// first created.
	                	int []priorityList = downloadItem.getVideoItem().getTorrentFilePriorities();
		                if(priorityList == null){
		                	// no priorities stored yet for this torrent
		                	if(filesNum > 0){
		                		downloadItem.getVideoItem().updateTorrentFilesPriority(filesNum - 1, 1);
		                		if(fileName != null){
		                			String savePath = downloadItem.getVideoItem().getVideoFileSavedTo();
		                			// save into the torrent's first level folder
		                			String firstLevelPath = fileName;
		                			// The save path gets the first folder of the torrent's first
		                			// file name. For example, "Album/track1.mp3" with save path
		                			// "/sdcard/Download" gives "/sdcard/Download/Album". A name
		                			// with no slash, or with a slash only at index 0, is used
		                			// whole.
		                			if(firstLevelPath.indexOf("/") > 0){
		                				firstLevelPath = firstLevelPath.substring(0, firstLevelPath.indexOf("/"));
		                			}	                				
		                			if(savePath.endsWith("/") == false){
		                				savePath += "/";
		                			}
		                			savePath += firstLevelPath;
		                			downloadItem.getVideoItem().setVideoFileSavedTo(savePath);
		                			postThreadUpdateDownloaded2Db(downloadItem.getVideoItem());	
		                			
		                		}
		                	}
		                }
	                }
		        }
		        break;
	            // Tells every client that shutdown is in progress. The shutdown filter lets this
	            // message through.
	            case MSG_POST_SHUTDOWN_BUSY:{// tell the UI that shutdown is busy
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onShutdownBusy();
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ mCallbacks.finishBroadcast(); 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            	}           	
	            	break;
		        // Cases 37 to 43 copy the fields set by the matching report method into one
		        // callback each. The key strings here must match the ones those methods write.
		        case 37:// single peer status
		        {
		        	Bundle b_data=msg.getData();
		        	String torrentId = b_data.getString("torrentId");
		        	int peerIndex = b_data.getInt("peerIndex");
		        	String peerIP = b_data.getString("peerIP");
		        	String country = b_data.getString("country");
		        	int dlrate = b_data.getInt("dlrate");
		        	int uprate = b_data.getInt("uprate");
		        	String client = b_data.getString("client");
		        	int type = b_data.getInt("type");
		        	int status = b_data.getInt("status");
		        	try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onTorrentPeersStatus(torrentId, peerIndex, peerIP, country,
								  dlrate, uprate, client, type, status);
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
	            // Torrent details requested through handleSetDetails. The lists can be null when
	            // the request asked for no file or tracker lists.
	            case 38:{// torrent info
	            	Bundle data=msg.getData();
	            	String torrentPath = data.getString("torrentPath");
	            	String itemId = data.getString("itemId");
	            	String itemTitle = data.getString("itemTitle");
	            	long totalSize = data.getLong("totalSize");
	            	int pieceLength = data.getInt("pieceLength");
	            	int numPieces = data.getInt("numPieces");
	            	String creator = data.getString("creator");
	            	String createDate = data.getString("createDate");
	            	
	            	String itemDesc = data.getString("itemDesc");
	            	String []fileNameList=data.getStringArray("fileNameList");
	                long []fileSizeList=data.getLongArray("fileSizeList");
	                String []trackerUrlList=data.getStringArray("trackerUrlList");
	                int []trackerTierList=data.getIntArray("trackerTierList");               
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onReportTorrentInfo(torrentPath, itemId, itemTitle,totalSize,
	            					pieceLength, numPieces, creator, createDate, itemDesc,
	            					fileNameList, fileSizeList,trackerUrlList, trackerTierList);
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ mCallbacks.finishBroadcast(); 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            	}break;
		        // Single tracker status. The key next holds a long, as written by
		        // reportTorrentTrackerStatus.
		        case 39:// single tracker status
		        {
		        	Bundle b_data=msg.getData();
		        	String torrentId = b_data.getString("torrentId");
		        	String details = b_data.getString("details");
		        	int index = b_data.getInt("index");
		        	int type = b_data.getInt("type");
		        	int status = b_data.getInt("status");
		        	int tier = b_data.getInt("tier");
		        	long next = b_data.getLong("next");
		        	try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onTorrentTrackerStatus(torrentId, details, index,
								  type, status, tier, next);
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        // Peer lists for one torrent. The arrays are indexed together, with one entry per
		        // peer.
		        case 40:// peers list
		        {
		        	Bundle b_data=msg.getData();
		        	String torrentId = b_data.getString("torrentId");
		        	int []peerIndexList = b_data.getIntArray("peerIndexList");
		        	String []peerIPList = b_data.getStringArray("peerIPList");
		        	String []countryList = b_data.getStringArray("countryList");
		        	int []dlrateList = b_data.getIntArray("dlrateList");
		        	// The key upgradeList holds the upload rates written by
		        	// reportTorrentPeersStatusEx.
		        	int []upgradeList = b_data.getIntArray("upgradeList");
		        	long []downloadedList = b_data.getLongArray("downloadedList");
		        	long []uploadedList = b_data.getLongArray("uploadedList");
		        	int []progressList = b_data.getIntArray("progressList");
		        	String []clientList = b_data.getStringArray("clientList");
		        	
		        	int []typeList = b_data.getIntArray("typeList");
		        	int []statusList = b_data.getIntArray("statusList");
		        	 
		        	try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onTorrentPeersStatusEx(torrentId, peerIndexList, peerIPList,
								  countryList, dlrateList, upgradeList, downloadedList, uploadedList, progressList, 
								  clientList, typeList, statusList);
	    					
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        case REPORT_MSG_DOWNLOAD_FILES_PROGRESS_ALL:// torrent files progress
		        {
		        	Bundle b_data=msg.getData();
	   	   
	                String torrentId = b_data.getString("torrentId");
	                String []fileNameList=b_data.getStringArray("fileNameList");
	                int []fileIndexList=b_data.getIntArray("fileIndexList");
	                // The key is spelled totlaSizeList in both reportTorrentFilesProgressEx and
	                // here, and the two must stay the same.
	                long []totlaSizeList=b_data.getLongArray("totlaSizeList");
	                long []downloadedList=b_data.getLongArray("downloadedList");
	                int []priorityList=b_data.getIntArray("priorityList");
	                
	                try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
	    					mCallbacks.getBroadcastItem(i).onTorrentFilesProcessEx(torrentId,fileNameList,fileIndexList,
	    							totlaSizeList,downloadedList,priorityList);	    					
	                    }     
	                    mCallbacks.finishBroadcast();
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }	                    

		        }
		        break;
		        case 42:// trackers list
		        {
		        	Bundle b_data=msg.getData();
		        	String torrentId = b_data.getString("torrentId");
		        	String []detailsList = b_data.getStringArray("detailsList");
		        	int []indexList = b_data.getIntArray("indexList");
		        	int []typeList = b_data.getIntArray("typeList");
		        	int []statusList = b_data.getIntArray("statusList");
		        	int []tierList = b_data.getIntArray("tierList");
		        	long []nextList = b_data.getLongArray("nextList");
		        	 
		        	try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onTorrentTrackerStatusEx(torrentId, detailsList, indexList,
								  typeList, statusList, tierList, nextList);
	    					
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        // The time stamp, category and message are passed on to clients unchanged.
		        case 43:// alerts
		        {
		        	Bundle b_data=msg.getData();
		        	long timeStamp = b_data.getLong("timeStamp");
		        	int category = b_data.getInt("category");
		        	String torrentId = b_data.getString("torrentId");
		        	String message = b_data.getString("message");
		        	try{ 
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onAlert(timeStamp, category, torrentId, message);
	    					
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){ mCallbacks.finishBroadcast();
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        // StringId is a string resource id sent by postShowToast. Posting it lets binder
		        // and worker threads show toasts on the main thread.
		        case 44:// toast
		        {
		            Bundle data=msg.getData();       	   
	                   
	                int StringId=data.getInt("StringId");
	                Toast.makeText(mThis, getString(StringId), Toast.LENGTH_SHORT).show();
		        }
		        break;
		        // Sent by postHandleBatteryLevelChange. Unlike handleBattachedChanged, this path
		        // re-checks the download conditions.
		        case 45:{// charger / battery changed
		        	Bundle b_data=msg.getData();
	                boolean chargerPlugged = b_data.getBoolean("chargerPlugged");
	                int batterylevel = b_data.getInt("batterylevel");
	                mIsChargerPlugged = chargerPlugged;
	                // A negative level keeps the last known level, while the charger state is
	                // always replaced.
	                if(batterylevel >= 0){
	                	mCurrentBatteryLevel = batterylevel;
	                }
	                handleDownloadConditionsChanged();
		        	
		        }break;
	            case REPORT_MSG_REPORT_RSS_FEEDS:{// all rss feed settings
	            	Bundle data=msg.getData();
	            	
	            	// reportAllRssFeedSettings sends null when no feeds are stored, so clients
	            	// must accept a null list.
	            	ArrayList<RssFeedSettings> feeds=data.getParcelableArrayList("feeds");
	            	
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onReportRssFeedSettings(feeds);
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ mCallbacks.finishBroadcast(); 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            }break;
				// The result of shareTorrentMagnetLink, passed to clients.
				case REPORT_MSG_GENERATE_MAGNETLINK_READY:// magnet link ready
				{
					Bundle data=msg.getData();
	            	String torrentId = data.getString("torrentId");
	            	String torrentName = data.getString("torrentName");
	            	String magnetLink  = data.getString("magnetLink");
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onMagnetLinkReady(torrentId, torrentName, magnetLink);
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ mCallbacks.finishBroadcast();}catch(IllegalStateException e){e.printStackTrace(); }
				}
				break;

	            default:
	                super.handleMessage(msg);
	                break;
	         }
        	}else{
        		// Messages dropped before onCreate or filtered out during shutdown go to
        		// Handler.handleMessage, which does nothing with them.
        		super.handleMessage(msg);
        	}
        }
    };
    /**
     * updateStatusBar, handleDownloadVideoFinished, handleDownloadVideoError, loadIpFilterData and
     * saveAndShutdown compare the state with the literals 1 and 2, so these values must not
     * change.
     */
    private  final int SHUTDOWN_NOT_STARTED = 1;
	private final int SHUTDOWN_ONGOING = 2;
	private final int SHUTDOWN_FINISHED = 3;
	private int mShutdwonState = SHUTDOWN_NOT_STARTED;

	///////////////////////////////////////////////////////////////////////////
	
///// Service Connection
	aReceiver mConnectionReceiver = new aReceiver();
	
    /**
     * Empty constructor. All setup happens in onCreate.
     */
    public DroiDownloaderService() {
    	
    }
	/**
	 * Returns null until onCreate has run.
	 */
	static DroiDownloaderService getInstance() {
		return mThis;
	}

	/**
	 * Must run before startForegroundCompat can do anything. onCreate calls it right after getting
	 * the notification manager.
	 */
	public void PrepareCompat(){
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}
	
	/**
	 * Does nothing until both the notification manager and the platform adapter are set.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    if ( mNotificationMgr != null && apiPlatformAdapter != null) {	    	
	    	apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
	    }
	}

	/**
	 * The notification is cancelled even without an adapter, so the ongoing icon goes away in both
	 * cases.
	 */
	void stopForegroundCompat(int id) {
	    if ( mNotificationMgr != null && apiPlatformAdapter != null) {
	    	apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
    	}   
	    
	    // The cancel runs whenever the manager exists, even if the adapter step above was skipped.
	    if (mNotificationMgr != null) {
	    	mNotificationMgr.cancel(id);	// we need to cancel the notification
	    }
	}

	/**
	 * True only when external storage reports the mounted state.
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	// Lock acquire and release
	private void acquireFullPower() {
		// Each lock is acquired only if it is not already held, so repeated calls do not raise the
		// hold count. The screen lock also needs the keep-screen-on preference.
		if (mWakeLock != null && mWakeLock.isHeld() == false) mWakeLock.acquire();
		if (mPrefKeepScreenOn) {
			if (mWakeLockScreen != null && mWakeLockScreen.isHeld() == false) mWakeLockScreen.acquire();
		}
		if ( mWifiLock != null && mWifiLock.isHeld() == false) mWifiLock.acquire();
	}
	
	/**
	 * Releases whichever locks are held. It is safe to call when none are held.
	 */
	private void releaseFullPower() {
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		if (mWakeLockScreen != null && mWakeLockScreen.isHeld()) mWakeLockScreen.release();
		if ( mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
	}
	
	/**
	 * The order here matters. mThis and the queue must exist before anything posts or counts, the
	 * notification needs the manager and the adapter, and the db handler needs the started thread.
	 * The engine must exist before preferences reload it, and the history load comes last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		MyDbAdapter.moveInternalDbToExternal(this);	// Move database from internal memory to external SD card

		// Set before any code that may call a static post method, since they all call through
		// mThis.
		mThis = this;

		// Gives updateStatusBar a first free-space value before any progress report refreshes it.
		mCurrentExternalFreeSpace = MyUtils.getFreeSpace();

		mDownloadQueue = new Vector<DownloadItem>();
		
		// foreground notification
		mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// we need to prepare the foreground compatible functions
		PrepareCompat();

		// foreground notification creation
		initNotification();
		// Reads the queue size through getActiveDownloading, so it must run after the queue is
		// created. At this point the queue is empty, so it shows 0 active downloads.
		notifyDownloadingInit();

		// start this service as foreground so that it will not be stopped
		startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);

		
		// we need the wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial lock keeps the CPU running with the screen off, and the dim lock is used
        // only with the keep-screen-on preference. ON_AFTER_RELEASE makes the screen stay on
        // briefly after a release.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLockScreen = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, TAG);        

        // create Wifi lock
        WifiManager mWifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		// The high-performance mode keeps Wi-Fi active while downloads run. It is acquired and
		// released with the wake locks.
		mWifiLock = mWifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);

		// Create ConnectivityManager
		mConnectMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		// start the handler thread
		mOperateDbThread.start();
		
		// Get handle to the thread
		mOperateDbThreadHandler = new Handler(mOperateDbThread.getLooper());
		
		// create the torrent engine
		libTorrent.createInstance(mThis, true);

		// The one-time import runs before the history load is posted, so imported rows are in the
		// new database when loadDbHistory reads it.
		importOldDbData();
		// Runs after the engine exists, because it reloads engine preferences and may start an IP
		// filter load, which needs the engine. It ends by posting a network check to the main
		// handler.
		loadPreferences();
		
		// A single receiver watches connectivity, battery and power changes. It is registered
		// before any task is queued.
		startMonitoringConnection();
		
		// set torrent handle to load db, must be done after engine loading
		postThreadLoadDb();
	}

	private void checkIpFilterUpdate() {
		if (mPrefAutoUpdateIpFilter == false || mPrefAutoUpdateIpFilterUrl.startsWith("http://") == false) return;

		// check if we passed the time period
		Date oneWeekeLater = new Date(mPrefIpFilterLastUpdateTime + 604800000);
		Date today = new Date();
		// More than seven days must have passed since the last update. For example, a last update
		// at time 0 means an update is due now.
		if (oneWeekeLater.before(today)) {
			// update last update time to NOW and save to preference
			mPrefIpFilterLastUpdateTime = today.getTime();        	        			
			// The new time is saved before the download is queued. A failed or rejected download
			// therefore waits another week before the next try.
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
			editor.commit();

		} else  return;
		
		// start a download now!
		String title = UPDATE_IP_FILTER_TASK_NAME;
		// The file goes into the default download folder, named after the cleaned task title.
		// handleIpFilterUpdateTask later moves it into the filter file.
		String savePath = mPrefDefaultDownloadPath;
		if (savePath.endsWith("/") == false) savePath += "/";
		String saveFullPath = savePath + MyUtils.cleanFileName(title, "");
    	_QueueDownload(mPrefAutoUpdateIpFilterUrl, title, saveFullPath);
    	
	}
	
	/**
	 * Called when a download finishes. It returns true only for the filter update task: the auto
	 * update must be on, the id must equal the MD5 of the configured URL (the id _QueueDownload
	 * gives HTTP downloads), and the title must equal the fixed task name. The file is then
	 * installed on a new thread, and the caller skips the finished notice.
	 */
	private boolean handleIpFilterUpdateTask(VideoItem vi) {
		boolean isAutoUpdateTask = false;
		if (mPrefAutoUpdateIpFilter == false || mPrefAutoUpdateIpFilterUrl.startsWith("http://") == false) return isAutoUpdateTask;
		
		// check source URL and Title
		if (vi.getHashId().equals(MyUtils.toMd5(mPrefAutoUpdateIpFilterUrl)) == false) return isAutoUpdateTask;
		if (vi.getDisplayTitle().equals(UPDATE_IP_FILTER_TASK_NAME) == false) return isAutoUpdateTask;
		
		// auto update task matches
		isAutoUpdateTask = true;

		// update this task to be deleted.
		class ProcessIpDataFileRunnable implements Runnable {
			/**
			 * The task id and the downloaded file's path are captured when the thread starts,
			 * because the queue item is already gone by then.
			 */
			String mDownloadTaskId=null;
			String mOrigSaveFullPath=null;
			public ProcessIpDataFileRunnable(String downloadTaskId, String origSaveFullPath) {
				mDownloadTaskId = downloadTaskId;
				mOrigSaveFullPath = origSaveFullPath;
			}
			/**
			 * A running filter load is asked to stop, then polled every 10 ms up to 100 times,
			 * about one second. After that the install goes on even if the load has not stopped.
			 */
			public void run() {
				// check mIpFilterDataLoading
				if (mIpFilterDataLoading == true) {
					mCancelIpFilterDataLoading = true;
					int counter = 0;
					while (mIpFilterDataLoading == true) {
						if (counter++ >= 100) break;
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}	// Wait the cancel result
				}

				// unzip .gz file
				boolean unzipOK = MyUtils.unGzipFile(mOrigSaveFullPath, mPrefIpFilterDataFile);
				if (unzipOK == false) {
					// if unzip file failed, the file may not be compressed; use it as it is
					File fileExisting = new File(mPrefIpFilterDataFile);
					File fileSaveTo = new File(mOrigSaveFullPath);			
					if (fileExisting.exists()) fileExisting.delete();
					if (fileSaveTo.renameTo(fileExisting) == true) {
						unzipOK = true;
					}
				}
				
				// Only a successful install saves the time and removes the task's database row.
				// removeFiles is 0, so the row goes and no files are deleted.
				if (unzipOK) {
	        		// update last update time to NOW and save to preference
	        		Date today = new Date();
					mPrefIpFilterLastUpdateTime = today.getTime();        	        			
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(DroiDownloaderService.this.getBaseContext());
					SharedPreferences.Editor editor = myPrefs.edit();
					editor.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
					editor.commit();
	
					// remove this task from download list and database
					postThreadRemoveFromDb(mDownloadTaskId, 0);
				}
			}
		}
		
		// A new thread is started for each finished update task; nothing joins it.
		Runnable r = new ProcessIpDataFileRunnable(vi.getHashId(), vi.getVideoFileSavedTo());
    	new Thread(r).start();
		return isAutoUpdateTask;
	}
	
	/**
	 * Returns true only when there is an active network and it is connected; with policy 1 it must
	 * also be Wi-Fi. With showTip set, each false result shows a toast with the reason.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkNetwork(boolean showTip) {
		if (mConnectMgr == null) {
			if (showTip) Toast.makeText(mThis, 
					getString(R.string.no_network), 
					Toast.LENGTH_SHORT).show();
			return false;
		}

		NetworkInfo ni = mConnectMgr.getActiveNetworkInfo();
		if (ni == null) {
			if (showTip) Toast.makeText(mThis, 
					getString(R.string.no_network), 
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// The type decides the Wi-Fi-only check. A connected mobile network fails under policy 1.
		int getType = ni.getType();
		ni.getSubtype();

		if (mPrefNetworkPolicy == 1) {		// Wifi only
			if (getType == ConnectivityManager.TYPE_WIFI) {
				if (ni.isConnected() == false) {
					if (showTip) Toast.makeText(mThis, 
							getString(R.string.wifi_not_connected), 
							Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				if (showTip) Toast.makeText(mThis, 
						getString(R.string.wifi_not_connected), 
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {	// Any network that is connected
			if (ni.isConnected() == false) {
				if (showTip) Toast.makeText(mThis, 
						getString(R.string.no_network), 
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Works out whether downloads may run. Without a network they may not. With charging-only, a
	 * charger is needed, and the battery limit is then ignored. With a battery limit, the level
	 * must be at least the limit: limit 10 with level 9 pauses, level 10 runs.
	 */
	public void handleDownloadConditionsChanged() {
		boolean notfiyNewStatus = false;
		boolean newDownloadState = false;
		// Each failed condition stores its own reason text. Notification is flagged only when the
		// reason differs from the stored one.
		if (mNetowrkAvailable) {
			if (mDownloadWhenCharging) {
				if (mIsChargerPlugged) {
					newDownloadState = true;
				} else {
					// Repeated battery or power broadcasts with an unchanged reason do not notify
					// again.
					if (mPauseDownloadReason.equals(getString(R.string.charging_restricted)) == false) {
						notfiyNewStatus = true;
						mPauseDownloadReason = getString(R.string.charging_restricted);
					}
				}
			} else {				
				// Without charging-only or a battery limit, a network alone is enough.
				if (mLimitOnBatteryLevel) {
					if (mCurrentBatteryLevel >= mLimitBatteryLevel) {
						newDownloadState = true;
					} else {
						if (mPauseDownloadReason.equals(getString(R.string.battery_restricted)) == false) {
							notfiyNewStatus = true;
							mPauseDownloadReason = getString(R.string.battery_restricted);
						}
					}
				} else {
					newDownloadState = true;
				}
			}
		} else {
			if (mPauseDownloadReason.equals(getString(R.string.network_restricted)) == false) {
				notfiyNewStatus = true;
				mPauseDownloadReason = getString(R.string.network_restricted);
			}
		}


		// A change of state posts resume-all or pause-all to the db thread. The reason text is
		// kept after resuming, and a later pause still notifies because the state change itself
		// sets the flag.
		if (newDownloadState) {
			if (mIsInDownloadState == false) {
				mIsInDownloadState = true;

				// resume all downloads on the worker thread
				postThreadResumeAllDownloads();
				
				notfiyNewStatus = true;
			}
		} else {
			if (mIsInDownloadState) {
				// pause uploading and downloading
				postThreadPauseAllDownloads();

				mIsInDownloadState = false;
				notfiyNewStatus = true;
			}
		}
		
		// The status bar and the clients are updated only when the state or the pause reason
		// changed.
		if (notfiyNewStatus) {
			updateStatusBar(false);

			// Tell UI the new status
			try { // here we need to broadcast message to all UI components
				int N = mCallbacks.beginBroadcast();
				for (int a=0; a<N; a++) {
					// Clients get 0 while downloads may run and 1 while paused, along with the
					// current reason text.
					mCallbacks.getBroadcastItem(a).onDownloadPausedOnConditions( (mIsInDownloadState ? 0 : 1), mPauseDownloadReason);
				}
				mCallbacks.finishBroadcast();
			} catch (RemoteException e) { mCallbacks.finishBroadcast();
				;
			} catch (IllegalStateException isex) {
				isex.printStackTrace();
			}
		}
	}
	
	/**
	 * Only stores the values and does not re-check the conditions. The battery message path calls
	 * handleDownloadConditionsChanged as well.
	 */
	public void handleBattachedChanged(boolean IsChargerPlugged, int batterylevel) {
		// we need to update these values even if WIFI is not connected
		mIsChargerPlugged = IsChargerPlugged; 
		mCurrentBatteryLevel = batterylevel;
	}

	/**
	 * Builds the notification and the pending intent only once, then sets the base running text.
	 * Later updates replace the text through setLatestEventInfo.
	 */
	void initNotification() {
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.ic_stat_app,
					getString(R.string.app_name),
					System.currentTimeMillis());
			// These flags survive every rebuild because setLatestEventInfo ORs the old flags into
			// the new notification.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;		// Add ongoing icon
			mNotification.flags |= Notification.FLAG_NO_CLEAR;				// This flag will not be cancelled by "Clear notification"
			mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}

		// FLAG_UPDATE_CURRENT keeps one pending intent for the activity and updates its extras
		// instead of creating new ones.
		if (mNotifyPendingItent == null) {
			Intent notifyIntent = new Intent(this, DroiDownloader.class);
			mNotifyPendingItent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// update the container view
		mNotification = setLatestEventInfo(mNotification, 
				getString(R.string.app_name), 
				"DroiDownloader service is running",
				mNotifyPendingItent);
	}

	/**
	 * The notification with its title, text and intent set, built anew with Notification.Builder
	 * (Notification.setLatestEventInfo is gone); icon, ticker, time and flags carry over.
	 */
	private Notification setLatestEventInfo(Notification notification, CharSequence title, CharSequence text,
			PendingIntent intent) {
		Notification built = new Notification.Builder(this).setSmallIcon(notification.icon)
				.setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(title)
				.setContentText(text).setContentIntent(intent).build();
		built.flags |= notification.flags;
		return built;
	}

	/**
	 * Shows the count of active downloads under the ongoing id. At start the count is 0.
	 */
	private void notifyDownloadingInit() {
		String sTitle = getString(R.string.app_name);
		String sDownloadInfo = "";
		
		int nActiveDownload = getActiveDownloading();
		sDownloadInfo += "Active Downloading: " + nActiveDownload;
		
		mNotification = setLatestEventInfo(mNotification, sTitle, sDownloadInfo, mNotifyPendingItent);
		mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification );		
	}
    
	// forceShow: true  always show
	//            false show only in the regular shutdown state
	public void updateStatusBar(boolean forceShow) {
		// Updates only while shutdown has not started, unless forceShow is set. Shutdown calls it
		// with true once to show the shutdown text.
		if ((mShutdwonState == 1 || forceShow) && mNotification != null && mNotificationMgr != null) {
			String sTitle = getString(R.string.app_name);
			String sDownloadInfo = "";

			// The shutdown text replaces the pause reason. Otherwise the paused text is the
			// localized word, a dash and the reason; running shows the task count and both rates
			// as size strings.
			if (mIsInDownloadState == false || mShutdwonState == 2) {
				// we are not in download state, display the reason
				if (mIsInDownloadState == false) sDownloadInfo += getString(R.string.download_paused) + "-" + mPauseDownloadReason;

				// if we are in shutting down, display it
				if (mShutdwonState == 2) {
					sDownloadInfo = getString(R.string.shutdown_in_progress);
				}
			} else {
				sDownloadInfo = getString(R.string.status_bar_info,
						mStatusTaskNum, 
						MyUtils.fileSizeToString(mStatusDownRate), 
						MyUtils.fileSizeToString(mStatusUpRate));
			}

			mNotification = setLatestEventInfo(mNotification, sTitle, sDownloadInfo, mNotifyPendingItent);
			mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
			
			// Free space below the threshold shows a toast at most once every 10 seconds, and only
			// when the status bar is updated.
			if (mPrefMinFreeSpaceAlert > 0 && 
				mCurrentExternalFreeSpace < mPrefMinFreeSpaceAlert && 
				(System.currentTimeMillis()-mLastFreeSpaceNotify) > 10000) {	// Notify at most every 10 seconds
				mLastFreeSpaceNotify = System.currentTimeMillis();
				Toast.makeText(mThis, 	getString(R.string.free_space_is_getting_low)+" : " + MyUtils.fileSizeToString(mCurrentExternalFreeSpace), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Posts a finished notification that opens the saved file. It does nothing for an empty path
	 * or without a notification manager.
	 */
	private void notifyOpenVideoFile(String title, String filepath) {
		if (filepath == null || filepath.length() == 0 || mNotificationMgr == null) 
			return;

		mNotificationFinished = new Notification(R.drawable.ic_stat_app,	// notification icon
				getString(R.string.app_name),		// ticker-text
				System.currentTimeMillis());		// time

		// Open the file through the Intent:
		// file with extension-> android.intent.action.VIEW + file URI
		// folder-> com.TorvoVio.aDownloader.Browse + file URI
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);	// Most case
		File f = new File(filepath);
		String mimeType = "*/*";
		// The extension is taken after the last dot in the path, but only if that dot is neither
		// the first nor the last character. For example, "/sdcard/a.mp4" gives "mp4". Without such
		// an extension, a folder gets the browse action.
		int mimeTypePos = filepath.lastIndexOf(".");
		if (mimeTypePos > 0 && mimeTypePos < filepath.length()-1) {
			mimeType = MyUtils.getMimeTypeForExt(filepath.substring(mimeTypePos+1));
		} else if (f.isDirectory()) {
			// if we are opening folder, must set the correct mime type
			mimeType = "application/folder";
			viewIntent.setAction("com.TorvoVio.aDownloader.Browse");
		}
		viewIntent.setDataAndType(Uri.fromFile(f), mimeType);
		
		mNotificationFinished.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationFinished.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		// FLAG_CANCEL_CURRENT with request code 0 replaces the previous intent, so only the latest
		// finished file is opened. The fixed finished id likewise keeps a single finished notification.
		PendingIntent pending = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The title falls back to the file path when no title is given.
		String finalTitle = (title != null ? title : filepath);
		// Titles longer than 16 characters keep their first 13 characters plus "...". For example,
		// "VeryLongTitleName1" becomes "VeryLongTitle...".
		if (finalTitle.length() > 16) finalTitle = finalTitle.substring(0, 13) + "...";
		mNotificationFinished = setLatestEventInfo(mNotificationFinished, 
				getString(R.string.app_name), 
				finalTitle+getString(R.string.downloaded_click_watch),
				pending);
		
		// pass the notification to the NotificationManager:
		mNotificationMgr.notify(GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID, mNotificationFinished);
	}

	/**
	 * Opens the adapter on first use. A failed open returns false and leaves the field null, so
	 * the next call tries again.
	 */
	private synchronized boolean openDownloadDb() {
		boolean ret = true;
		if (mdbAdapter == null) {
			// open the database adapter on first use
			mdbAdapter = new MyDbAdapter(getApplicationContext());
			ret = mdbAdapter.open();
			// A null adapter after a failure means every database helper returns early.
			if (ret == false) mdbAdapter = null;
		}
		return ret;
	}
	
	/**
	 * Closes and forgets the adapter. A later database call opens a new one.
	 */
	private synchronized void closeDownloadDb() {
		// close old DB
		if (mdbAdapter != null) {
			mdbAdapter.close();
		}
		mdbAdapter = null;
	}
	
	// Insert or Update DB Only
	private boolean insertDownloaded2Db(String videoId) {
		// Builds the row from the queued item, so the item must still be in the queue when the db
		// thread runs this. It returns false if the item is gone or the database cannot open.
		VideoItem vi = getVideoItemById(videoId);
		if (vi == null) return false;
		
		if (openDownloadDb() == false) return false;

        // Format: 01-11 01:33:00
        SimpleDateFormat defaultSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        // The time stamp has no year, for example "01-11 01:33:00".
        String dateString = defaultSdf.format(new Date());
		
		// Format: 0;0;1;1;1;
		String exraInfo = "";
		
		// torrent file priorities
		int[] priorities = vi.getTorrentFilePriorities();
		// The extra-info string lists each file priority followed by ";", then "CanResume" if the
		// item can resume. For example, [0,1,1] with resume gives "0;1;1;CanResume".
		// getfilePrioritesFromExtra reads this form back.
		if (priorities != null) {
			for (int a=0; a<priorities.length; a++) {
				exraInfo += priorities[a];
				exraInfo += ";";
			}
		}
		
		if (vi.canResumable()) {
			exraInfo += "CanResume";
		}
		
		// The title is also stored as the description.
		long dbResult = mdbAdapter.createDownloadedItem(
				vi.getHashId(),
				vi.getDisplayTitle(),
				vi.getDisplayTitle(),
				vi.getVideoSize(),
				vi.getDownloadedSize(),
				vi.getURL(),
				vi.getVideoFileSavedTo(),
				dateString,
				(vi.isTorrent() ? 1:0), 
				vi.getVideoState(),
				exraInfo);
		// A negative result from the create call falls back to an update of the same id, so
		// queuing a stored item again rewrites its row.
		if (dbResult < 0) {
			return updateDownloaded2Db(vi);
		} else {
			return true;
		}

	}
	
	
	/**
	 * Stamps the item with the current date before writing, so the saved date is always the time
	 * of the latest update.
	 */
	private boolean updateDownloaded2Db(VideoItem vi) {
		if (vi == null) return false;
		
		if (openDownloadDb() == false) return false;

		// update date
		vi.setSaveDate(new Date());
		
		// Format: 0;0;1;1;1;
		String exraInfo = "";
		int[] priorities = vi.getTorrentFilePriorities();
		if (priorities != null) {
			for (int a=0; a<priorities.length; a++) {
				exraInfo += priorities[a];
				exraInfo += ";";
			}
		}
		if (vi.canResumable()) {
			exraInfo += "CanResume";
		}

		return mdbAdapter.updateDownloadedItem(
				vi.getHashId(),
				vi.getDisplayTitle(),
				vi.getDisplayTitle(),
				vi.getVideoSize(),
				vi.getDownloadedSize(),
				vi.getURL(),
				vi.getVideoFileSavedTo(),
				vi.getSaveDateString(),
				(vi.isTorrent() ? 1:0), 
				vi.getVideoState(),
				exraInfo);
	}

	// Do not call this function unless we are sure that the item is already in db!
	private void updateDownloaded2Db(String itemId, 
									String itemTitle, 
									String itemDesc,
									long totalSize, 
									long downloadedSize, 
									String itemUrl, 
									String savePath,
									String saveDate, 
									int isTorrent, 
									int itemState,
									String extraInfo) {
		// Runs on the db thread with values taken earlier by postThreadUpdateDownloaded2Db. It
		// returns nothing, so a failed open or update goes unnoticed.
		if (openDownloadDb() == false) {
			return;
		}
		
		mdbAdapter.updateDownloadedItem(
				itemId,
				itemTitle,
				itemTitle,
				totalSize,
				downloadedSize,
				itemUrl,
				savePath,
				saveDate,
				isTorrent, 
				itemState,
				extraInfo);
	}
	
	/**
	 * Clears the needUpdateProgress2Db flag on every queued item that has it. It writes nothing to
	 * the database; progress reaches the database through the state-change updates.
	 */
	private void updateDownloadedProgress2Db(){
		final Vector<DownloadItem> dList = mDownloadQueue;
		int sizeDList = dList.size();
		for (int a=0; a<sizeDList; a++) {
			VideoItem vi = dList.get(a).getVideoItem();
			
			// Items without the flag are left as they are.
			if (vi != null && vi.needUpdateProgress2Db()) {
				vi.clearUpdateProgress2DbFlag();
			}
		}
	
	}
        
    /**
     * Deletes the listed files on a new thread and returns at once. Paths that do not exist are
     * skipped, and each name can be prefixed with the default download folder.
     */
    private void deleteFilesAsync(String[] sPathArray, boolean prependFolder) 
    {
        
        // Takes its arguments through the constructor, since a local class used by the new thread
        // needs its own copy of them.
        class DeleteFilesThread implements Runnable {
            String[] msPathArray = null;
            boolean mPrependDefaultFolder = false;
            
            public DeleteFilesThread(String[] pathArray, boolean prependFolder) {
                msPathArray = pathArray;
                mPrependDefaultFolder = prependFolder;
            }

            /**
             * A null array deletes nothing. The default folder gets a trailing slash before it is
             * prefixed.
             */
            public void run() {
                if (msPathArray != null ) {
                    String defaultDownloadPath = mPrefDefaultDownloadPath;
                    if (!defaultDownloadPath.endsWith("/"))
                        defaultDownloadPath += "/";
                    
                    for (int i=0; i < msPathArray.length; i++) { 
                        File file;
                        if (mPrependDefaultFolder)
                            file = new File(defaultDownloadPath + msPathArray[i] );
                        else
                            file = new File(msPathArray[i] );
                        // The result of delete is not checked, so a file that cannot be deleted is
                        // skipped silently.
                        if (file.exists())
                            file.delete();                    
                    }
                }
            }
        }; 
 
        Runnable r = new DeleteFilesThread(sPathArray, prependFolder);
        new Thread(r).start();        
    }    
    
    /**
     * Deletes the folder and its contents on a new thread through MyUtils.DeleteRecursive.
     */
    private void deleteFolderAsync(String sFolderPath) 
    {
        
        class DeleteFolderThread implements Runnable {
            String mTopFolder = null;
            
            public DeleteFolderThread(Object parameter) {
                mTopFolder = (String)parameter;
            }

            public void run() {
                // A null or empty path deletes nothing.
                if (mTopFolder == null || mTopFolder.length() == 0) return;
                MyUtils.DeleteRecursive(mTopFolder);
            }
        }; 
 
        Runnable r = new DeleteFolderThread(sFolderPath);
        new Thread(r).start();        
    }
        
    /*
     * Removes an item from the downloaded database and deletes its torrent meta and resume files.
     * With removeFiles == 1 the saved data is deleted too, unless it is one of the default folders.
     */
    private void removeFrom2Db(String itemId, int removeFiles)
    {
        // Runs on the db thread. If the database cannot open, nothing is removed, neither the row
        // nor any files.
        if (openDownloadDb() == true)
        {
            String itemUrl = "";                
            String savePath = "";  //may be torrent folder name too
            
            // Without a stored row, the URL and path stay empty. The files then come from the URL
            // branches below.
            TaskDbItem taskItem = mdbAdapter.fetchDownloaded(itemId);
            if (taskItem != null )
            {   itemUrl     = taskItem.download_url;
                String download_title = taskItem.download_title;
                savePath = taskItem.download_path;
            }
            
            //remove torrent binary file and torrent resume file in our data base
            String metaTorrentFile = null;
            String torrentResumeFile = null;            
            // A magnet item's metadata and resume files sit in the data folder, named after the
            // id: "<id>.torrent" and "<id>_resume.resume".
            if (itemUrl.startsWith("magnet:")) {        
                metaTorrentFile = MyUtils.getDefaultDataBasePath(this);
                if (!metaTorrentFile.endsWith("/")) metaTorrentFile += "/";
                metaTorrentFile += "aDownloaderData";
                torrentResumeFile = metaTorrentFile; 
                metaTorrentFile += "/" + itemId + ".torrent";
                torrentResumeFile += "/" + itemId + "_resume.resume";
                
                // If the metadata file is missing, the save path is cleared, so the saved data is
                // not deleted even when removeFiles is 1.
                File fileTorrent = new File(metaTorrentFile); 
                if (!fileTorrent.exists() || !fileTorrent.isFile())
                    savePath = null;    //Don't delete destination folder which can not find torrent meta file!!
            } else if (!MyUtils.isHttpURL(itemUrl) ) {
                metaTorrentFile = itemUrl; 
                torrentResumeFile = itemUrl.substring(0, itemUrl.lastIndexOf("/")+1);
                torrentResumeFile += itemId + "_resume.resume";
            }
            
            // A trailing slash is added before comparing, and only exact matches are protected. If
            // MyUtils.getExternalDir returns "/sdcard/", then "/sdcard/Music" is kept while
            // "/sdcard/Music/Album" is deleted.
            if (removeFiles == 1)
            {
                String externaDir = MyUtils.getExternalDir(true);
                if ( savePath != null && externaDir != null && externaDir.length() > 0) 
                {
                    String testPath = savePath;
                    if (!testPath.endsWith("/"))
                        testPath += "/";
                    // The root, /mnt/, the external folder itself and its Movies, Download, Music
                    // and DCIM folders are never deleted.
                    if (testPath.equals("/") || testPath.equals("/mnt/") ||
                        testPath.equals(externaDir) ||
                        testPath.equals(externaDir + "Movies/") ||
                        testPath.equals(externaDir + "Download/") ||
                        testPath.equals(externaDir + "Music/") ||
                        testPath.equals(externaDir + "DCIM/")   ) {
                        savePath = null;    //Don't delete destination folder which is one of default folder!
                    }
                }                    
                // A folder is deleted recursively, and a single file is deleted on its own.
                if (savePath != null) {
                    File fileSave = new File(savePath);
                    if (fileSave.exists()) {
                        if (fileSave.isDirectory())
                            deleteFolderAsync(savePath);
                        else {
                            String[] pathArray = {savePath};
                            deleteFilesAsync(pathArray, false);
                        }
                    }
                }
            } 
            // Torrent metadata and resume files are removed whatever removeFiles says. HTTP items
            // have none.
            if (metaTorrentFile != null )
            {
                String[] pathArray = {metaTorrentFile, torrentResumeFile};
                deleteFilesAsync(pathArray, false);
            }
            // The row is deleted in every case once the database is open, even when no files are
            // removed.
            mdbAdapter.deleteDownloadedItem(itemId);
        }
    }//removeFrom2Db(...)
    
    /**
     * Rebuilds the running notification and puts the service back into the foreground.
     */
    private void showServiceRunningNotification() {
        initNotification();
        notifyDownloadingInit();
        startForegroundCompat(GETVIDEOSERVICE_NOTIFICATION_PGS_ID, mNotification);
    }
    
    /**
     * Starts at most one waiting item per call, and only while the active count is below the
     * limit. For example, limit 3 with 2 active starts the first waiting item; with 3 active, none
     * starts.
     */
    private void tryStartQueuedWaitingDownload() {
        int nActiveDownloading = getActiveDownloading(); 
        
        if (nActiveDownloading < mPrefMaxActiveDownloading ) {
            DownloadItem firstWaitingItem = getFirstWaitingDownloadItem();
            if (firstWaitingItem != null) {
                firstWaitingItem.startDownload();
                // A seeding item keeps its state when started. Any other item is marked
                // downloading.
                if (firstWaitingItem.getVideoItem().getVideoState() != VideoItem.VideoState.vsSeeding) 
                    firstWaitingItem.getVideoItem().setState(VideoItem.VideoState.vsDownloading);
                
                // The locks are taken when the first download starts, that is, when none was
                // active before this start.
                if (nActiveDownloading == 0)    acquireFullPower();
            }   
        }
        //update download/upload rate
        mStatusTaskNum = getActiveDownloading();
        
        // With no active task, the status rates drop to 0, so the status bar does not show stale
        // speeds.
        if (mStatusTaskNum == 0) {
            mStatusDownRate = 0;            
            mStatusUpRate = 0; 
        }       
        updateStatusBar(false);
        
        // The locks are released only when the queue is empty. Paused or failed items keep them
        // held.
        if (mDownloadQueue.size() == 0) releaseFullPower();
    }
    
    /**
     * Ignored during shutdown. Otherwise it marks the item downloaded, queues media scans, saves
     * the row, removes the item from the queue, handles a downloaded torrent file or an IP filter
     * task, and starts the next waiting item.
     */
    public void handleDownloadVideoFinished( String videoID )
    {
        if (mShutdwonState == 2) return;
        
        VideoItem item = getVideoItemById(videoID);
        if (item != null) 
        {
            item.setState(VideoItem.VideoState.vsDownloaded);
            if (item.isTorrent()) {
                preparetoFinishTorrent(item);
            } else {
                postScanDownloadedMedias(item.getVideoFileSavedTo());
            }
            postThreadUpdateDownloaded2Db(item);        
            
            // Only the first queue entry with this exact id is cancelled and removed.
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                if ( mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoID)  )
                {
                    // Cancelling with 0 keeps the downloaded files.
                    mDownloadQueue.get(i).cancelDownload(0);
                    mDownloadQueue.remove(i);
                    break;
                }
            }
            
            
            // An HTTP download that turns out to be a torrent file is parsed, so the UI can offer
            // to queue it. No finished notice is shown for it.
            boolean bIsTorrentFile = false;
            if (libTorrent.getInstance() != null && libTorrent.getInstance().IsTorrentFile(item.getVideoFileSavedTo()) > 0 ) {
                bIsTorrentFile = true;
            }

            
            //Download Finished! start next download in queue
            if (bIsTorrentFile) {
                    postParseTorrent(item.getVideoFileSavedTo());
            }
            //Let an IP filter update task handle the downloaded file first
            else if ( !handleIpFilterUpdateTask(item) )  
            {
                if (mPrefNotifyOpen) {    
                    Toast.makeText(mThis, getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
                    notifyOpenVideoFile(item.getDisplayTitle(), item.getVideoFileSavedTo());
                }
            }
            // Runs for every finished item, so a freed slot is filled at once.
            tryStartQueuedWaitingDownload();
        }
    }
    
    /**
     * Queues the path with the media scanner, which is created on first use. An empty path is
     * ignored.
     */
    private void scanDownloadedMedias( String path )
    {
        if (path.length() > 0)
        {
            if (mMediaScanner == null)
                mMediaScanner = new MediaScannerNotifier(this);
            mMediaScanner.queueScanPath(path);
        }
    }

    /**
     * Ignored during shutdown. Only the first queue entry with this id is handled; an unknown id
     * only shows the toast and tries the next waiting task.
     */
    public void handleDownloadVideoError( String videoID )
    {
        if (mShutdwonState == 2) return;        
        Toast.makeText(mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();

        for (int i=0; i < mDownloadQueue.size();  )
        {
            DownloadItem errItem = mDownloadQueue.get(i);
            if (!errItem.getVideoItem().getHashId().equals(videoID))
            {    i++; continue;}
            
            // The item's error count rises by one on each failure. The retry test below uses the
            // new count.
            int nError = errItem.incDownloadError();
            // While downloads may run and the count is below the limit, the item is marked as an
            // error and a retry is scheduled. Otherwise it is paused, so a failure while paused by
            // conditions does not retry.
            if ( mIsInDownloadState && nError < mPrefMaxErrorRetry) 
            {
                //wait for a retry, then ask the handler to start the next download
                errItem.getVideoItem().setState(VideoItem.VideoState.vsError);
                    
                Bundle data = new Bundle();
                Message msg = new Message();
                msg.what = MSG_SCEDULE_ERROR_DOWNLOAD_RETRY;
                msg.setData(data);
                // The delay is the interval in seconds times 1000. The retry message then picks
                // the first failed item with retries left, which is not always this one.
                mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval* 1000 );
            }
            else {
                // A paused item stays until a resume request or a force-resume after conditions
                // change.
                errItem.getVideoItem().setState(VideoItem.VideoState.vsPaused);
            }
            
            break;
        }
        tryStartQueuedWaitingDownload();
    }
    
    /*
     * returns : 0 when queued, -1 on failure
     */
    public int _QueueDownload(String initUrl, String title, String savePath  )
    {
        // Returns 0 when the request is accepted and -1 when it fails. For torrents the real
        // queuing happens later, so a torrent that is already queued is reported only by a toast
        // at that time.
        String torrentId = null;
        String torrentTitle = null;
        // An HTTP URL gets the MD5 of the URL as its id. The same URL queued twice therefore has
        // the same id, and the second request is rejected.
        if ( MyUtils.isHttpURL(initUrl)) 
        {
            torrentId = MyUtils.toMd5(initUrl);
            torrentTitle = title;
            if (savePath == null) {
                savePath = mPrefDefaultDownloadPath;
                if (!savePath.endsWith("/"))
                    savePath += "/";

                savePath += MyUtils.cleanFileName(torrentTitle, "");
            }
            return _QueueDownloadEx(torrentId, "", torrentTitle, "", 0, initUrl, null, 
                    0,0, 0, false, 
                    savePath);
        } else { 
            // Without a given save path, the engine is asked for file information as well, so the
            // default path can use the first file's folder.
            boolean getFileInfo = false;
            if (savePath == null) getFileInfo = true;
            
            // Parses the torrent on this thread. Any result other than 0 returns -1 before the
            // cached fields are read.
            int ret = libTorrent.getInstance().SyncParseTorrent(initUrl, getFileInfo? 1:0);
            if (ret != 0) return -1;
            torrentId = mSyncParseTorrent_torrentId;
            torrentTitle = mSyncParseTorrent_torrentTitle;
            // The default torrent path is the Subscriptions folder plus the first folder of the
            // first file. For example, "Show/ep1.mkv" gives "<download>/Subscriptions/Show". With
            // no file list, it stays at Subscriptions.
            if (savePath == null) {
                savePath = mPrefDefaultDownloadPath;
                if (!savePath.endsWith("/"))
                    savePath += "/";

                savePath += "Subscriptions";
                
                String firstLevelPath = null;
                if (mSyncParseTorrent_fileNameList != null && mSyncParseTorrent_fileNameList.length > 0) {
                	firstLevelPath = mSyncParseTorrent_fileNameList[0];
                	if ( firstLevelPath.indexOf("/") > 0 )
                		firstLevelPath = firstLevelPath.substring(0, firstLevelPath.indexOf("/"));
                	if (!savePath.endsWith("/"))
                		savePath += "/";
                    savePath += firstLevelPath;
                }
            }

            // The cached parse fields are cleared right after use, so the next parse does not see
            // stale data.
            mSyncParseTorrent_torrentId = null;
            mSyncParseTorrent_torrentTitle = null;
            mSyncParseTorrent_torrentDesc = null;
            mSyncParseTorrent_fileNameList = null;
            mSyncParseTorrent_fileSizeList = null;
            // The db thread copies a torrent file into the data folder and then asks the main
            // thread to queue it. Magnet links are passed on without copying.
            postThreadBackupTorrent2QueueTorrentDownload(initUrl, torrentId, torrentTitle, null, savePath);
                
            return 0;
        }
    }

	/**
	 * Counts the queue items whose DownloadItem reports downloading. Paused, waiting and failed
	 * items are not counted.
	 */
	private int getActiveDownloading() {
    	int ret = 0;
        //count current active downloads.
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).isDownloading()){
            	ret++;
            }

        return ret;
    }
    
    /**
     * The engine's total download count, or 0 without an engine.
     */
    private int getLibTorrentCacheDownloads() {
    	int ret = 0;
    	if (libTorrent.getInstance() != null)
    		ret = libTorrent.getInstance().getTotalDownloads();

    	return ret;
    }
	
	/*
	 * Returns: Total Download Speed of the active HTTP downloads.
	 */
	private int getAllHttpDownloadRate() {
		// Adds the speeds of non-torrent items that are downloading. The torrent rate comes
		// separately in the engine's summary report.
		int result = 0;
        for (int i=0; i < mDownloadQueue.size(); i++) {
        	VideoItem item = mDownloadQueue.get(i).getVideoItem(); 
            if ( !item.isTorrent() && item.isDownloading() )
            	result += item.getDownloadSpeed();
        }
		
		return result;
	}
    
    /*
     * return: the first DownloadItem in the queue that is waiting for download
     */
    private DownloadItem getFirstWaitingDownloadItem()
    {
        // Items start in queue order, so the oldest waiting item goes first.
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).isWaiting4Download() ) 
                return mDownloadQueue.get(i);
        return null;
    }
    
    
    /**
     * Counts items whose state field is vsSeeding. The seeding limit in the progress handler is
     * checked against this count.
     */
    private int getTotalSeedingItems()
    {
        int ret = 0;
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).getVideoItem().videoState == VideoItem.VideoState.vsSeeding )
                ret++;
        return ret;
    }
    
    /* 
     * return: the first DownloadItem waiting for a retry whose error count is below mPrefMaxErrorRetry
     */
    private DownloadItem getFirstErrorDownloadItem()
    {
        // Items that have used up their retries are skipped, even if they are still marked as
        // errors.
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).getVideoItem().getVideoState() == VideoItem.VideoState.vsError &&         
                mDownloadQueue.get(i).getDownloadErrorCount() < mPrefMaxErrorRetry ) 
                return mDownloadQueue.get(i);
        
        return null;
    }
    
    
    //get the queued item info, and add it to download queue
    private int _QueueDownloadEx(String video_id, String video_preview, String video_title, String video_desc, int video_duration, String video_init_url, int[] filePriorities, 
                                 long totalSize, long downloadedSize, int downloadState, boolean canResume, String savePath
                                )
    {    
        // Used for new HTTP downloads, for torrents sent from the db thread and for rows reloaded
        // from the database. It returns -1 if the id is already queued or the URL is neither HTTP
        // nor torrent, and 0 otherwise.
        VideoItem videoItem;
   
        //check if already in the queue
        if (getVideoItemById(video_id) != null)
        {
            // A duplicate id shows a toast and is not queued again. Its stored row is not changed.
            Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
            return -1;  //already queued             
        }

        if (video_init_url != null) 
        {
            new File (video_init_url).exists();
            
            // The item takes the stored size, progress, resume flag, state and save path, so
            // reloaded tasks continue where they stopped.
            videoItem = new VideoItem(video_init_url, video_title);
            videoItem.setHashId(video_id);
            videoItem.setVideoSize(totalSize);
            videoItem.setDownloadedSize(downloadedSize);
            videoItem.setCanDownloadResume(canResume);
            videoItem.setState(downloadState);
            videoItem.setVideoFileSavedTo(savePath);         
            
            // A non-HTTP URL is a torrent if it is a magnet link or the engine recognises it as a
            // torrent file.
            boolean bIsHttp = MyUtils.isHttpURL(videoItem.getURL());           
            boolean bIsTorrent =  false;
            if ( !bIsHttp && (videoItem.getURL().startsWith("magnet:") || 
                    (libTorrent.getInstance() != null && 
                     libTorrent.getInstance().IsTorrentFile(video_init_url) > 0) ) ) 
            {
                bIsTorrent = true;
            }
            videoItem.setTorrentFlag(bIsTorrent);                        
            if (filePriorities != null)                
                videoItem.setTorrentFilesPriorites(filePriorities);
            
            // canStartDownload returns true in every case, so queuing goes on past this check.
            if (!canStartDownload()) 
            {                
                videoItem.setCustomPreState(VideoItem.VideoPreState.vpsNothing);
                return -1;
            }        
                
            DownloadItemHttp newDownloadItem = null;
            // Both HTTP and torrent items use DownloadItemHttp.
            if (bIsHttp || bIsTorrent) {
                newDownloadItem = new DownloadItemHttp(this, videoItem);
            } else {
                // Any other URL is marked with an invalid-URL error on its item and is not queued.
                // Nothing is written to the database.
                videoItem.setErrorCode(Http.Error.INVALID_URL, null);
                videoItem.setAsError(null);
                return -1;
            }
            
            // Added at the end of the queue, so it starts after the items already waiting.
            mDownloadQueue.add(newDownloadItem);
            
            // The db thread looks the item up by id, so it must still be queued when the insert
            // runs. The insert falls back to an update if the row already exists.
            postThreadInsertDownloaded2Db(videoItem.getHashId() );
            
            // This first state is only for the UI report below; the item keeps its own state.
            int state = 0;        //for this videoItem only            
            // A stored paused state is shown as paused (8), and a stored seeding state is reset to
            // vsNULL, shown as 5 only while a download slot is free.
            if (downloadState == VideoItem.VideoState.vsPaused)
                state = 8;
            else if (downloadState == VideoItem.VideoState.vsSeeding) {
                if (getActiveDownloading() < mPrefMaxActiveDownloading)         
                    state = 5; 
                videoItem.setState(VideoItem.VideoState.vsNULL);
            }
            
            float progress = 0.0f;
            if (totalSize > 0) {
                // Computed in double, then narrowed to float. For example, 300 of 1200 gives 0.25.
                progress = (float)(downloadedSize / (double)totalSize); 
            }
            
            //notify UI to show pause indicator
            if (mIsInDownloadState == false) {
                // While downloads are paused by conditions, a new item is force-paused. A later
                // force-resume then restarts it.
                newDownloadItem.forcePauseDownload();
                state = 8;
            }
            // HTTP items report -1 for the peer and seeder counts, and torrents report 0. The UI
            // can tell the two apart by this.
            reportDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle() , state, videoItem.getVideoSize() , 0, progress, 0, 0,
            		                bIsHttp? -1 : 0, bIsHttp? -1 : 0, 0.0f,
            		                bIsHttp? -1 : 0, bIsHttp? -1 : 0, 0.0f);
        }
              
        // Runs after every successful queuing, so a free slot starts the new item at once.
        tryStartQueuedWaitingDownload();
        
        return 0;   //success queued
    }//_QueueDownloadEx(...)
    
    /*
     * An empty videoId cancels all queued items.
     */
    public int _CancelDownload(String videoId, int removeFiles)
    {
        // Each matching item is cancelled with the caller's removeFiles. When the engine still
        // lists a torrent, removeFiles becomes 0 afterwards, so the database removal that follows,
        // and any later match in a cancel-all, keeps the files.
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = mDownloadQueue.get(i);
            
            if (videoId.length() == 0 || item.getVideoItem().getHashId().equals(videoId))
            {
            	// The engine check has to happen before cancelDownload, since cancelling can
            	// change what the engine lists.
            	boolean isTorrentActive = false;
            	if (item.getVideoItem().isTorrent() && libTorrent.getInstance() != null) 
            		isTorrentActive = libTorrent.getInstance().isTorrentInList(item.getVideoItem());
                item.cancelDownload(removeFiles);
                
                if (isTorrentActive) removeFiles = 0;
            }
        }        
        
        // An empty id clears the whole queue. Otherwise only the first entry with this exact id is
        // removed.
        if (videoId.length() == 0) {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId))
                {
                    break;
                }
            }
            mDownloadQueue.clear();
        } else {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId))
                {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        }

        // The database removal is posted for the id as given, even when it is empty.
        postThreadRemoveFromDb(videoId, removeFiles);
        
        // A cancelled item frees a slot, so the next waiting item may start.
        tryStartQueuedWaitingDownload();
        
        return 0;
    }

    /**
     * Stores the result of a synchronous parse for _QueueDownload to read. The title comes before
     * the id here, while onParseTorrentReady takes the name before the hash.
     */
    public static void onSyncParseTorrentReady(String torrentPath, String itemTitle, String itemId, String itemDesc, String[] fileNameList, long[] fileSizeList)
    {
        // Writes through mThis on whatever thread the engine calls from, so this must not run
        // before onCreate.
        mThis.mSyncParseTorrent_torrentId = itemId;
        mThis.mSyncParseTorrent_torrentTitle = itemTitle;
        mThis.mSyncParseTorrent_torrentDesc = itemDesc;
        mThis.mSyncParseTorrent_fileNameList = fileNameList;
        mThis.mSyncParseTorrent_fileSizeList = fileSizeList;
    }

    /*
     * Scan all downloaded files of the torrent so the media scanner can see them
     */
    public int preparetoFinishTorrent (VideoItem item ) 
    {
        // Returns 0 in every case. Scans are queued only when the engine gives a file list and the
        // item has a save path.
        if (item == null) return 0;
        
        String torrentId = item.getHashId();
        if (libTorrent.getInstance() != null)
        {
            String [] fileNameList = libTorrent.getInstance().GetTorrentFiles(torrentId);
            if (fileNameList != null)
            {
                String savePath = item.getVideoFileSavedTo();
                if (savePath == null || savePath.length() == 0) return 0;
                // The engine's file names are relative to the torrent's parent folder, so each
                // scan path is that folder, a slash and the name.
                savePath = MyUtils.getTorrentParentFolder(savePath);
                if (!savePath.endsWith("/")) savePath += "/";
                for (int i=0; i < fileNameList.length ; i++)
                {
                    postScanDownloadedMedias(savePath + fileNameList[i]);
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Only a torrent item that is downloading or paused, with this exact id, is handled. A
     * finished report with null path and date is posted, and the main handler fills those from the
     * item and then removes it from the queue.
     */
    public int ForceFinishedSeedingTorrent(String videoId )
    {
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = mDownloadQueue.get(i);
            // Items that are waiting or in error are skipped, so a timeout for such an item does
            // nothing.
            if (item.isDownloading() || item.isPaused())
            {
                if (item.getVideoItem().getHashId().equals(videoId) && item.getVideoItem().isTorrent())
                {             
                    // The report is posted, not handled here, so the item is still queued when
                    // this method returns.
                    reportDownloadFinished(videoId, item.getVideoItem().getURL(), item.getVideoItem().getDisplayTitle(), 
                             item.getVideoItem().getVideoSize(), null, null, true );
                    break;
                }
            }
        }

        return 0;
    }//ForceFinishedSeedingTorrent()
    
    /*
     * Removes items from the queue without deleting their files; an empty videoId removes all.
     * Torrent items are not cancelled, libTorrent is paused instead.
     */
    public int unloadDownloadList(String videoId )
    {
        // Removes items from the queue without deleting files. Only HTTP items are cancelled;
        // torrents are left to the engine, which is paused by pauseLibTorrent below.
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            // An empty id matches every item. Otherwise only items with this exact id match.
            if ( ("".equals(videoId) || item.getVideoItem().getHashId().equals(videoId)) && !isTorrent)
            {
                item.cancelDownload(0);                   
            }
        }        
        
        if ("".equals(videoId)) {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId) ) {
                    break;
                }
            }
            mDownloadQueue.clear();
        } else {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId) ) {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        }

        // The engine is shut down only while its progress loop is running.
        pauseLibTorrent();
        tryStartQueuedWaitingDownload();
        
        return 0;
    }
	
	/**
	 * An unknown id pauses nothing, but the method still tries to fill a free slot. It always
	 * returns 0.
	 */
	public int _PauseDownload(String videoId) {
		DownloadItem downloadItem = getDownloadItemById(videoId);
		if(downloadItem != null){
			downloadItem.pauseDownload();
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	/**
	 * An unknown id resumes nothing. The resumed item may then be started by the slot check that
	 * follows.
	 */
	public int _ResumeDownload(String videoId) {
		DownloadItem downloadItem = getDownloadItemById(videoId);
		if(downloadItem != null){
			downloadItem.resumeDownload();
		}
		tryStartQueuedWaitingDownload();
		return 0;
	}
	
	/**
	 * Counts every queued item, whatever its state.
	 */
	public int _GetQueueDownloadCount() {
		return mDownloadQueue.size();
	}
	
	 /**
	  * Matches by suffix of the hash id, not by equality, so an empty id matches the first queued
	  * item. Returns null when nothing matches.
	  */
	 private VideoItem getVideoItemById(String itemId) {
		VideoItem videoItem = null;

		for (int i = 0; i < mDownloadQueue.size(); i++) {
			videoItem = mDownloadQueue.get(i).getVideoItem();

			// endsWith makes a shorter id match any longer id that ends with it.
			if (videoItem.getHashId().endsWith(itemId)) {
				return videoItem;
			}
		}
		videoItem = null;
		return videoItem;
	}
	 
	/**
	 * The same suffix match as getVideoItemById, but it returns the whole DownloadItem.
	 */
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
	
	/**
	 * Returns an empty string for an index past the end or a type other than 1 to 4.
	 */
	public String _GetDownloadItemInfo(int index, int type) {
		String infoStr = "";
		// Progress and size are turned into strings with Float and Long toString.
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
	
	/**
	 * Always returns true.
	 */
	boolean canStartDownload()
	{
		return true;
	}
	
	/* check if current videoID is downloading */
	 private boolean isDownloading(String videoId) {
		 // True when any queued item has this exact id, whatever its state.
		 for (int i = 0; i < mDownloadQueue.size(); i++) {
			 if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoId))
				 return true;
		 }
		 return false;
	 }
	 
	 /* check if any queued item is downloading */
	 boolean isDownloading() {
		 // True when at least one queued item is downloading. loadPreferences uses it to decide on
		 // the screen lock.
		 for (int i = 0; i < mDownloadQueue.size(); i++) {
			 if (mDownloadQueue.get(i).isDownloading())
				 return true;
		 }
		 return false;
	 }
	
	/**
	 * Reads every preference into the fields above. Numbers stored as strings are parsed with
	 * Integer.valueOf, so a non-numeric value throws NumberFormatException here.
	 */
	public void loadPreferences() {
		
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Load the download path
		mPrefDefaultDownloadPath = myPrefs.getString(
				"pref_default_download_path_key", "");
		// An empty download path is replaced by the default and written back, so the settings
		// screen shows the real path.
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
		
		// Minutes or megabytes aside, the stored value is in megabytes: "20" becomes 20971520
		// bytes.
		mPrefMinFreeSpaceAlert = Integer.valueOf(myPrefs.getString("pref_min_free_space_alert_key", "20"));
		mPrefMinFreeSpaceAlert = mPrefMinFreeSpaceAlert * 1024 * 1024;
		
		// The limit, retry count and retry interval are read fresh on every reload and apply to
		// the next queue check.
		mPrefMaxActiveDownloading = Integer.valueOf(myPrefs.getString("pref_max_active_download_key", "10"));
		mPrefMaxErrorRetry = Integer.valueOf(myPrefs.getString("pref_max_error_retry_key", "10"));
		mPrefErrorRetryInterval = Integer.valueOf(myPrefs.getString("pref_error_retry_interval_key", "10"));
		mPrefDownloadLimit = Integer.valueOf(myPrefs.getString("pref_download_limit_key", "0"));
		// For example, 100 becomes 102400. A value of 0 stays 0.
		mPrefDownloadLimit = mPrefDownloadLimit * 1024;
		mPrefUploadLimit = Integer.valueOf(myPrefs.getString("pref_upload_limit_key", "0"));
		mPrefUploadLimit = mPrefUploadLimit * 1024;
		mPrefMaxSeeding = Integer.valueOf(myPrefs.getString("pref_max_seeding_key", "1"));
		mPrefTorrentIncoming = Integer.valueOf(myPrefs.getString("pref_torrent_port_key", "6890"));

		// A random port is drawn on every reload and saved as the port preference, so the stored
		// value always holds the port in use.
		Boolean isRandomPort = myPrefs.getBoolean("pref_random_port_key", false);
		if (isRandomPort)
		{
			// The generated value lies from 5000 to 65535 and is cast to int.
			mPrefTorrentIncoming = (int)MyUtils.generateRandomNumber(5000, 65535);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(
					"pref_torrent_port_key",
					String.valueOf(mPrefTorrentIncoming));
			editor.commit();
		}
		
		// The seed limit and maximum seeding are read again further down with the same keys and
		// defaults, so both reads give the same result.
		mPrefSeedTimeLimit = Integer.valueOf(myPrefs.getString("pref_seed_time_limit_key", "3600"));
		mPrefEnableDht = (myPrefs.getBoolean("pref_torrent_dht_key", true) == true) ? 1 : 0;
		mPrefMaxConnections = Integer.valueOf(myPrefs.getString("pref_torrent_max_connection_key", "500"));
		
		
		// "2" is the default, which accepts any connected network.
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
		// When the URL is empty, the default is written to the preferences, but the field itself
		// stays empty until the next reload. checkIpFilterUpdate therefore does nothing on this
		// pass.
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
		// An empty filter path becomes bt_level1.dat in the download folder and is written back.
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
		// The screen lock is taken only when the preference is on and something is downloading.
		// Otherwise any held screen lock is released.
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

		// Runs after the static preference fields above are set.
		libTorrent.reloadPreferences();

		// Starts a filter load only when filtering is on. loadIpFilterData itself skips a load
		// already running or already done.
		if (mPrefEanbledIpFilter == 1) {
			loadIpFilterData();
		}
		
		// Posts a network check, so the network policy just read is applied through
		// handleDownloadConditionsChanged.
		postNetworkStatusChange();
	}
	
	/**
	 * Returns at once without an engine, while a load runs, or after a load has imported ranges.
	 * Otherwise a new thread pauses all torrents, imports the ranges from the file, and resumes
	 * all torrents at the end.
	 */
	private void loadIpFilterData() {
		
		if (libTorrent.getInstance() == null)
			return;
		
		// The loading flag is set on this thread before the loader starts, so a second call from
		// any thread returns early.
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
				
				// All torrents are paused with a null id while ranges are imported. They are
				// resumed at the end even when the load fails.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().pauseTorrent(null);
				}
				
				File path = new File(mPrefIpFilterDataFile);
				try {
					fIn = new FileInputStream(path);
					dtIn = new DataInputStream(fIn);
					m_nFileSize = path.length();
					
					// The file is read line by line. The loop stops at the end of the file, on
					// cancel, or when shutdown begins.
					String strLine = dtIn.readLine();
					while (!mCancelIpFilterDataLoading && mShutdwonState != 2 && strLine != null)
					{
						strLine = strLine.trim();
						if (strLine.length() > 16 && !strLine.startsWith("#"))
						{
							String[] strIP = strLine.split(":");
							if (strIP != null && strIP.length == 2)
							{
								strIP = strIP[1].split("-");
								if (strIP != null && strIP.length == 2)
								{
									// Each address must be 7 to 15 ASCII characters long.
									if (strIP[0].length() < 7 || strIP[0].length() > 15 
											|| strIP[1].length() < 7 || strIP[1].length() > 15 
											|| !MyUtils.isASCII(strIP[0]) || !MyUtils.isASCII(strIP[1])) {
										// One bad address stops the whole load with a toast. The
										// ranges already imported stay, and the load counts as
										// done if there were any.
										postShowToast(R.string.ip_filter_data_not_valid);
										break;
									}
									
									libTorrent.getInstance().importIpFilter(strIP[0], strIP[1]);
									nSet++;
								}
							}
						}
						
						// Progress is estimated from the trimmed line lengths plus one per line.
						// For example, 500 bytes read of a 1000-byte file gives 50.
						m_nTotalLenLoad += strLine.length() + 1;
						int m_newProgress = 0;
						if (m_nFileSize > 0)
						{
							m_newProgress = (int)(100 * m_nTotalLenLoad / m_nFileSize);
						}

						// Progress is sent only when it rises by a whole percent, so clients get
						// at most about 100 updates.
						if (m_newProgress > m_ProgressLoad)
						{
							m_ProgressLoad = m_newProgress;
							try {
								// beginBroadcast must be paired with finishBroadcast, on this
								// path and in the catch when a callback throws.
								int N = mCallbacks.beginBroadcast();
								for (int i = 0; i < N; i++) {
									mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(m_ProgressLoad, nSet);
								}
								mCallbacks.finishBroadcast();
							} catch (RemoteException e) { mCallbacks.finishBroadcast();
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
				
				
				// A load with no imported ranges is not marked done, so the next preference reload
				// tries again.
				if (nSet > 0)
				{
					mIpFilterDataLoaded = true;
					try {
						int N = mCallbacks.beginBroadcast();
						for (int i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(100, nSet);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) { mCallbacks.finishBroadcast();
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				
				// Both flags are cleared before the torrents resume. A waiting update task sees
				// the load has ended and goes on.
				mIpFilterDataLoading = false;
				mCancelIpFilterDataLoading = false;
				
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().resumeTorrent(null);
				}
				
			}
		};
		thread_load_ip_filter_data.start();
	}
	
	/**
	 * Asks the engine for torrent details. With a null id only the engine's setDetailsTorrent
	 * runs. The info report arrives later through reportTorrentInfo. Returns 1 if the engine
	 * accepted setDetailsTorrent, else 0.
	 */
	private int handleSetDetails(String video_id, String video_url){
    	boolean ret=false;
    	// A null id is passed on to the engine unchanged.
    	if(video_id==null){
    		if(libTorrent.getInstance()!=null)
    			ret=libTorrent.getInstance().setDetailsTorrent(video_id);
    	}else{
    		DownloadItem downloadItem = mThis.getDownloadItemById(video_id);
    		if(downloadItem!=null){
		    	if(libTorrent.getInstance()!=null)
		    	{
		    		// A queued torrent the engine holds is marked, and info is requested with the
		    		// flags 0, 0.
		    		if(libTorrent.getInstance().isTorrentInList(downloadItem.getVideoItem())){
		    			ret=libTorrent.getInstance().setDetailsTorrent(video_id);
		    			libTorrent.getInstance().ReportTorrentInfo(downloadItem.getVideoItem().getURL(), 0, 0);
		    		}else{
		    			// A queued torrent the engine does not hold has its info requested from
		    			// its URL with the flags 1, 1.
		    			libTorrent.getInstance().ReportTorrentInfo(downloadItem.getVideoItem().getURL(), 1, 1);
		    		}
		    	} 		
    		}else{
    			// An id that is not queued uses the URL passed in, which lets the UI ask about a
    			// torrent it has not queued.
    			if(libTorrent.getInstance()!=null)
	    			libTorrent.getInstance().ReportTorrentInfo(video_url, 1, 1);
    		}
    	}
    	
    	return (ret?1:0);
	}

	/**
	 * Sends every field on to _QueueDownloadEx and returns its result. The preview is empty and
	 * the duration 0.
	 */
	private int handleQueueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] filePriorites, String torrentDesc, long totalSize, long downloadedSize, int downloadState, boolean canResume, String savePath){
		return _QueueDownloadEx(torrentId, "", torrentTitle, torrentDesc, 0, torrentPath, filePriorites, totalSize, downloadedSize, downloadState, canResume, savePath);
	}

	/**
	 * Every bind gets the same stub, and binding marks the UI as present.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		mUiBinded=true;
		return myRemoteServiceStub;
	}

	/**
	 * Returning true asks the system to call onRebind on later binds. onRebind is not overridden,
	 * so mUiBinded stays false until a callback registers.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mUiBinded=false;
		return true;
	}

	/**
	 * Keeps the latest start id for stopSelf in the exit message.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart is the older start callback, so the default onStartCommand passes the start id
		// here.
		mServiceStartId=startId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sends the id only. The error case of the main handler therefore broadcasts a null title.
	 */
	public static void reportDownloadError(String id){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, id);
    	
        Message m = new Message();
        m.what = REPORT_MSG_DOWNLOAD_ERROR;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
	/**
	 * The message code is the bare 4, which the main handler's finished case expects.
	 */
	public static void reportDownloadFinished(String torrentId, String url, String torrentName, long itemSize, String savePath, String date, boolean istorrent){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putString(DroiDownloaderService.MSG_TORRENT_PATH_KEY, url);
        b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY, torrentName);
        b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, itemSize);
        b.putString(DroiDownloaderService.MSG_SAVE_PATH_KEY, savePath);
        b.putString(DroiDownloaderService.MSG_SAVE_DATE_KEY, date);
        b.putBoolean(DroiDownloaderService.MSG_IS_TORRENT_KEY, istorrent);
    	
        Message m = new Message();
        // Null save path or date makes the handler fall back to the queued item's values.
        m.what = 4;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
	/**
	 * Packs a progress report for the main handler's case 3. An empty id means the engine's
	 * overall summary.
	 */
	public static void reportDownloadProgress(String torrentId, String torrentName, int state, long itemTotalSize, long uploaded, float progress, int dlRate, int upRate, int totalPeers, int connectPeers, float ratio, int totalSeeders, int connectSeeders, float avaliablity){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY, torrentName);
        b.putInt(DroiDownloaderService.MSG_TORRENT_STATE_KEY, state);
        b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, itemTotalSize);
        b.putLong(DroiDownloaderService.MSG_TORRENT_UPLOADED_KEY, uploaded);
        b.putFloat(DroiDownloaderService.MSG_TORRENT_PROGRESS_KEY, progress);
        b.putInt(DroiDownloaderService.MSG_TORRENT_DOWN_RATE_KEY, dlRate);
        b.putInt(DroiDownloaderService.MSG_TORRENT_UPLOAD_RATE_KEY, upRate);
        b.putInt(DroiDownloaderService.MSG_TORRENT_TOTAL_PEERS_KEY, totalPeers);
        b.putInt(DroiDownloaderService.MSG_TORRENT_CONNECT_PEERS_KEY, connectPeers);
        b.putFloat(DroiDownloaderService.MSG_TORRENT_RATIO_KEY, ratio);
        b.putInt(DroiDownloaderService.MSG_TORRENT_TOTAL_SEEDERS_KEY, totalSeeders);
        b.putInt(DroiDownloaderService.MSG_TORRENT_CONNECT_SEEDERS_KEY, connectSeeders);
        b.putFloat(DroiDownloaderService.MSG_TORRENT_AVAILABILITY_KEY, avaliablity);
        
        Message m = new Message();
        m.what = 3;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
        
        // The free-space value is refreshed on the caller's thread with each report.
        // updateStatusBar reads it for the low-space toast.
        mCurrentExternalFreeSpace=MyUtils.getFreeSpace();
	}
	
	/**
	 * Single peer report. The bundle keys must match case 37 of the main handler.
	 */
	public static void reportTorrentPeersStatus(String torrentId, int peerIndex, String peerIP, String country, int dlRate, int upRate, String clientDesc, int type, int status)
	{
		Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putInt("peerIndex", peerIndex);
        b.putString("peerIP", peerIP);
        b.putString("country", country);
        b.putInt("dlrate", dlRate);
        b.putInt("uprate", upRate);
        b.putString("client", clientDesc);
        b.putInt("type", type);
        b.putInt("status", status);
        
        Message m = new Message();
        m.what = 37;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
	/**
	 * The arrays are stored as given. The upload rates go under the key upgradeList, which is what
	 * case 40 reads.
	 */
	public static void reportTorrentPeersStatusEx(String torrentId, int[] peerIndexList, String[] peerIpList, String[] countryList, int[] dlRateList, int[] upRateList,
			long[] downloadedList, long[] uploadedList,
			int[] peerPogressList, String[] peerClientList, int[] peerTypeList, int[] peerStatusList){
		Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putIntArray("peerIndexList", peerIndexList);
        b.putStringArray("peerIPList", peerIpList);
        b.putStringArray("countryList", countryList);
        b.putIntArray("dlrateList", dlRateList);
        // The key name says upgrade but holds the upload rate list, and it must match the handler.
        b.putIntArray("upgradeList", upRateList);
        b.putLongArray("downloadedList", downloadedList);
        b.putLongArray("uploadedList", uploadedList);
        b.putIntArray("progressList", peerPogressList);
        b.putStringArray("clientList", peerClientList);
        b.putIntArray("typeList", peerTypeList);
        b.putIntArray("statusList", peerStatusList);
        
        Message m = new Message();
        m.what = 40;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
    /**
     * Torrent info for case 38. The file and tracker lists can be null.
     */
    public static void reportTorrentInfo(String torrentPath, String hashId, String name, long totalSize,
    		int pieceLength, int numPieces, String creator, String creationDate,
    		String torrentComment, String[] fileList, long[] fileSizeList, String[] trackerList, int[] tierList){
    	Bundle b = new Bundle();
    	b.putString("torrentPath",torrentPath);
    	b.putString("itemId", hashId);
    	b.putString("itemTitle", name);
    	b.putLong("totalSize", totalSize);
    	b.putInt("pieceLength", pieceLength);
    	b.putInt("numPieces", numPieces);
    	b.putString("creator", creator);
    	b.putString("createDate", creationDate);
    	b.putString("itemDesc", torrentComment);
    	b.putStringArray("fileNameList", fileList);
    	b.putLongArray("fileSizeList", fileSizeList);
    	b.putStringArray("trackerUrlList", trackerList);
    	b.putIntArray("trackerTierList", tierList);
        
        Message m = new Message();
        m.what = 38;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
    }
	
    /**
     * Per-file progress. The index and priority travel under the peer-count keys, which case
     * REPORT_MSG_DOWNLOAD_FILES_PROGRESS reads back.
     */
    public static void reportTorrentFilesProgress(String torrentId, String filenName, int fileIndex, long fileSize, long fileDownloaded, int filePriority){
    	Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY, filenName);
        // The file index is stored under the total-peers key.
        b.putInt(DroiDownloaderService.MSG_TORRENT_TOTAL_PEERS_KEY, fileIndex);
        b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, fileSize);
        b.putLong(DroiDownloaderService.MSG_TORRENT_DOWNLOADED_SIZE_KEY, fileDownloaded);
        b.putInt(DroiDownloaderService.MSG_TORRENT_CONNECT_PEERS_KEY, filePriority);
        
        Message m = new Message();
        m.what = REPORT_MSG_DOWNLOAD_FILES_PROGRESS;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
    }
    
    /**
     * All files at once. The size list uses the key totlaSizeList, which the handler reads with
     * the same spelling.
     */
    public static void reportTorrentFilesProgressEx(String torrentId, String[] fileNameList, int[] fileIndexList, long[] totalSizeList, long[] downloadList, int[] priorityList){
    	Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putStringArray("fileNameList", fileNameList);
        b.putIntArray("fileIndexList", fileIndexList);
        b.putLongArray("totlaSizeList", totalSizeList);
        b.putLongArray("downloadedList", downloadList);
        b.putIntArray("priorityList", priorityList);
        
        Message m = new Message();
        m.what = REPORT_MSG_DOWNLOAD_FILES_PROGRESS_ALL;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
    }
	
	/**
	 * A null list is allowed and reaches clients as null.
	 */
	public static void reportRssFeeds(ArrayList<RssFeedSettings> rssFeedSettings){
		Bundle b = new Bundle();
        b.putParcelableArrayList("feeds", rssFeedSettings);
        
        Message m = new Message();
        m.what = REPORT_MSG_REPORT_RSS_FEEDS;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
	/**
	 * Single tracker status for case 39.
	 */
	public static void reportTorrentTrackerStatus(String torrentId, String details, int index, int type, int status, int tier, long next){
		Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putString("details", details);
        b.putInt("index", index);
        b.putInt("type", type);
        b.putInt("status", status);
        b.putInt("tier", tier);
        b.putLong("next", next);
        
        Message m = new Message();
        m.what = 39;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
	/**
	 * Tracker lists for case 42, indexed together.
	 */
	public static void reportTorrentTrackerStatusEx(String torrentId, String[] detailsList, int[] indexList, int[] typeList, int[] statusList, int[] tierList, long[] nextList){
		Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putStringArray("detailsList", detailsList);
        b.putIntArray("indexList", indexList);
        b.putIntArray("typeList", typeList);
        b.putIntArray("statusList", statusList);
        b.putIntArray("tierList", tierList);
        b.putLongArray("nextList", nextList);
        
        Message m = new Message();
        m.what = 42;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}

	/**
	 * Posted to the db thread, so it runs after every database write posted before it.
	 */
	public static void postThreadCloseDb(){
		Message msg = new Message();
        msg.what=52;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Posted after the close, so the db thread closes the database first and then sends
	 * MSG_COMPLETE_EXIT_PROCESS to the main handler.
	 */
	public static void postThreadExitProcess(){
		Message msg = new Message();
        msg.what=53;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Only the id is sent. The db thread builds the row from the queued item when it runs.
	 */
	public static void postThreadInsertDownloaded2Db(String torrentId){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,torrentId);
        Message msg = new Message();
        msg.what=REPORT_MSG_INSERT_DOWNLOADED2DB;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Takes a snapshot of the item on the calling thread and posts it, so later changes to the
	 * item do not alter this write. A null item posts nothing.
	 */
	public static void postThreadUpdateDownloaded2Db(VideoItem item) {
		if(item!=null){
			// The item's save date becomes now, and the new date is what gets stored.
			item.setSaveDate(new Date());
			
			// Built the same way as in insertDownloaded2Db. For example, priorities [1,0] without
			// resume give "1;0;".
			String prirorities="";
			int[] filePriorities = item.getTorrentFilePriorities();
			if(filePriorities!=null){
				for(int i=0;i<filePriorities.length;i++){
					prirorities+=filePriorities[i];
					prirorities+=";";
				}
			}		
			if(item.canResumable()) 
				prirorities+="CanResume";				
			
			Bundle b = new Bundle();
	        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, item.getHashId());
	        b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY, item.getDisplayTitle());
	        b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, item.getVideoSize());
	        b.putLong(DroiDownloaderService.MSG_TORRENT_DOWNLOADED_SIZE_KEY, item.getDownloadedSize());	        
	        b.putString(DroiDownloaderService.MSG_TORRENT_PATH_KEY, item.getURL());
	        b.putString(DroiDownloaderService.MSG_SAVE_PATH_KEY, item.getVideoFileSavedTo());
	        b.putString(DroiDownloaderService.MSG_SAVE_DATE_KEY, item.getSaveDateString());
	        b.putInt(DroiDownloaderService.MSG_IS_TORRENT_KEY, item.isTorrent()?1:0);
	        b.putInt(DroiDownloaderService.MSG_TORRENT_STATE_KEY, item.getVideoState());	        
	        // The extra-info string travels under the resumable key.
	        b.putString(DroiDownloaderService.MSG_TORRENT_RESUAMBLEKEY, prirorities);
	    	
	        Message msg = new Message();
	        msg.what=MSG_UPDATE_DOWNLOADED2DB;
	        msg.setData(b);
	        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
	        mThis.mOperateDbThreadHandler.post(r);
		}
	}
	
	/**
	 * Runs removeFrom2Db on the db thread. With removeFiles 1 the saved data is deleted too,
	 * unless it is a protected folder.
	 */
	public static void postThreadRemoveFromDb(String torrentId, int removeFiles){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putInt(DroiDownloaderService.MSG_TORRENT_REMOVE_FILES_KEY, removeFiles);
    	
        Message msg = new Message();
        msg.what = MSG_REMOVE_FROM_DB;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Runs on a new thread, not the db thread. MyBackgroundRunnable has no case for this code, so
	 * the runnable does nothing.
	 */
	public static void postThreadLoadPrefrences(){
		Message msg = new Message();
        msg.what = MSG_THREAD_LOAD_PREFRENCES;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        Thread thread = new Thread(r);
        thread.start();
	}
	
	/**
	 * The db thread copies a non-magnet torrent into the data folder, then posts the queue request
	 * to the main thread. The selected list becomes the file priorities.
	 */
	public static void postThreadBackupTorrent2QueueTorrentDownload(String url, String torrentId, String torrentName, int[] selectedFiles, String savePath){
		Bundle b = new Bundle();
        b.putString(MSG_TORRENT_ID_KEY, torrentId);
        b.putString(MSG_TORRENT_PATH_KEY, url);
        b.putString(MSG_TORRENT_NAME_KEY, torrentName);
        b.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, selectedFiles);
        b.putString("savePath", savePath);
        
        Message msg = new Message();
        msg.what = MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Runs the same history load, history report and filter update check as the start-up load.
	 */
	public static void postThreadHandleNetworkAvailable(){
		Message msg = new Message();
        msg.what = MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Posted at the end of onCreate. It queues stored tasks again, reports the history and checks
	 * for a filter update.
	 */
	public static void postThreadLoadDb(){
		Message msg = new Message();
        msg.what = 54;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Resume-all runs on the db thread, and only items that were force-paused are resumed.
	 */
	public static void postThreadResumeAllDownloads(){
		Message msg = new Message();
        msg.what = 56;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Pause-all runs on the db thread. It force-pauses every item and then shuts down the engine
	 * if its loop is running.
	 */
	public static void postThreadPauseAllDownloads(){
		Message msg = new Message();
        msg.what = 55;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Reports finished rows and the current queue states to clients from the db thread.
	 */
	public static void postThreadCallbackShowHistory(){
		Message msg = new Message();
        msg.what = MSG_SHOW_HISTRORY_IN_THREAD;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
       mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Runs on a new thread, which only resends the shutdown-busy code to the main handler.
	 */
	public static void postThreadCallbackShutdownUI(){
		Message msg = new Message();
        msg.what = MSG_POST_SHUTDOWN_BUSY;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        Thread thread = new Thread(r);
        thread.start();
	}
	
	/**
	 * Reads all feeds and their filters on the db thread, then reports them through the main
	 * handler.
	 */
	public static void postThreadReportAllRssSettings(){
		Message msg = new Message();
        msg.what = 46;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * The id and URL go under the keys torrentId and url, which case 51 of the runnable reads.
	 */
	public static void postThreadSetDetailsTorrent(String video_id,String video_url){
		Bundle b = new Bundle();
        b.putString("torrentId", video_id);
        b.putString("url", video_url);
        
        Message msg = new Message();
        msg.what = 51;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * The feed is sent as a Parcelable and saved on the db thread.
	 */
	public static void postThreadSaveRssSetting(RssFeedSettings rssFeedSetting){
		Bundle b = new Bundle();
        b.putParcelable("feedSetting", rssFeedSetting);
        
        Message msg = new Message();
        msg.what = 49;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Deletes the feed and its filter on the db thread.
	 */
	public static void postThreadRemoveRssSetting(String rssFeedId){
		Bundle b = new Bundle();
        b.putString("rssKey", rssFeedId);
        
        Message msg = new Message();
        msg.what = 48;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}

    /**
     * Sends HTTP progress to the main handler and refreshes free space on the caller's thread.
     */
    public static void reportHttpDownloadProgress(String id, String name, long totalSize, long downloadedSize,
            int downloadRate, int downloadStatus) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
        bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadedSize);
        bundle.putInt(MSG_TORRENT_DOWN_RATE_KEY, downloadRate);
        bundle.putInt(MSG_TORRENT_STATE_KEY, downloadStatus);

        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_HTTP_DOWNLOAD_PROGRESS;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
        // Refreshed with every HTTP progress report, like the torrent progress report.
        mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
    }

    /**
     * The main handler writes the database only when the flag really changes.
     */
    public static void reportHttpResumable(String id, boolean resumable) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putBoolean(MSG_TORRENT_RESUAMBLEKEY, resumable);
        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_HTTP_RESUME_CAPABILITY;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * HTTP errors set the item's error state, which the torrent error path does not do.
     */
    public static void reportHttpDownloadError(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_HTTP_DOWNLOAD_ERROR;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The result of an async parse. The name comes before the hash here, while the synchronous
     * callback takes the title before the id.
     */
    public static void onParseTorrentReady(String path, String name, String hash, String description,
            String[] fileNameList, long[] fileSizeList) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, hash);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putString(MSG_TORRENT_PATH_KEY, path);
        bundle.putString(MSG_TORRENT_DESC_KEY, description);
        bundle.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
        bundle.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);

        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_PARSE_TORRENT_READY;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The generated link is sent to clients as onMagnetLinkReady.
     */
    public static void onGenerateMagnetLinkReady(String hash, String name, String magnetLink) {
        Bundle bundle = new Bundle();
        bundle.putString("torrentId", hash);
        bundle.putString("torrentName", name);
        bundle.putString("magnetLink", magnetLink);
        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_GENERATE_MAGNETLINK_READY;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Alerts travel under the bare code 43.
     */
    public static void onAlert(long timestamp, int category, String hash, String msg) {
        Bundle bundle = new Bundle();
        bundle.putLong("timeStamp", timestamp);
        bundle.putInt("category", category);
        bundle.putString("torrentId", hash);
        bundle.putString("message", msg);
        Message myMsg = new Message();
        myMsg.what = 43;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Marks the end of one engine progress cycle, after which clients refresh and the status bar
     * updates.
     */
    public static void onUpdateTorrentProgressFinished() {
        Message myMsg = new Message();
        myMsg.what = REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Asks the main thread to show a toast naming an item whose files must be removed by hand.
     */
    public static void postMsgManualRemoveRequired(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_NAME_KEY, itemName);

        Message myMsg = new Message();
        myMsg.what = MSG_MANUALL_REMOVE_REQUIRED;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The file count goes under the file-size-list key as an int, and the first file's name under
     * fileName.
     */
    public static void postTorrentMetaDataReady(String hash, int size, String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, hash);
        // The count is stored as an int, and the handler reads it with getInt from the same key.
        bundle.putInt(MSG_TORRENT_FILE_SIZE_LIST_KEY, size);
        bundle.putString("fileName", path);

        Message myMsg = new Message();
        myMsg.what = MSG_POST_TORRENT_META_DATA_READY;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The scan itself runs on the main thread when the message arrives.
     */
    public static void postScanDownloadedMedias(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_SAVE_PATH_KEY, path);

        Message myMsg = new Message();
        myMsg.what = MSG_SCAN_MDEDIA_FILE;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The parameter holds the item id, which goes under the id key.
     */
    public static void postResumeTorrent(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = MSG_RESUME_TORRENT_REQ;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The same as resume: the parameter is the item id.
     */
    public static void postPauseTorrent(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = MSG_PAUSE_TORRENT_REQ;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Sends every stored field of a task to the main handler's queue case. The downloadPath
     * argument becomes the description, and path becomes the save path.
     */
    public static void postQueueTorrentDownload(String url, String id, String name, int[] priorities,
            String downloadPath, long totalSize, long downloadeSize, int downloadState, boolean resumable, String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_PATH_KEY, url);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putIntArray(MSG_TORRENT_PRIORITY_LIST_KEY, priorities);
        // Every shown caller passes an empty string here.
        bundle.putString(MSG_TORRENT_DESC_KEY, downloadPath);
        bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
        bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadeSize);
        bundle.putInt(MSG_TORRENT_STATE_KEY, downloadState);
        bundle.putBoolean(MSG_TORRENT_RESUAMBLEKEY, resumable);
        bundle.putString("savePath", path);

        Message myMsg = new Message();
        myMsg.what = MSG_QUEUE_TORRENT_DOWNLOAD;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The second argument goes under the path key and is used as the torrent's URL by
     * handleSetDetails.
     */
    public static void postSetDetailsTorrent(String fileName, String media_title) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);
        bundle.putString(MSG_TORRENT_PATH_KEY, media_title);

        Message myMsg = new Message();
        myMsg.what = MSG_QUEUE_SET_DETAILS_TORRENT;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The delay is in milliseconds, and 0 sends at once. A pending timeout is not cancelled when
     * its item leaves the queue; it then finds no match.
     */
    public static void postTorrentSeedingTimeout(String fileName, int timeout) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = MSG_TORRENT_SEEDING_TIMEOUT;
        myMsg.setData(bundle);
        // A delayed message keeps its place on the main looper until the delay passes, whatever
        // happens to the item meanwhile.
        mThis.mMainHandler.sendMessageDelayed(myMsg, timeout);
    }

    /**
     * Ends the process. It is sent only from the db thread after the database close.
     */
    public static void postExitProcess() {
        Message myMsg = new Message();
        myMsg.what = MSG_COMPLETE_EXIT_PROCESS;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Sends only the path. The async parse case reads empty lists from this bundle when parsing
     * cannot start.
     */
    public static void postParseTorrent(String torrentPath) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_PATH_KEY, torrentPath);

        Message myMsg = new Message();
        myMsg.what = MSG_PARSE_TORRENT_REQ;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Asks the main thread to start the engine's update loop.
     */
    public static void postStartUpdateThread() {
        Message myMsg = new Message();
        myMsg.what = MSG_START_UPDATE_THREAD_REQ;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The main handler runs checkNetwork and then re-checks all download conditions.
     */
    public static void postNetworkStatusChange() {
        Message myMsg = new Message();
        myMsg.what = MSG_NETWORK_STATUS_CHANGED;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Charger state and level for case 45. A negative level keeps the old level.
     */
    public static void postHandleBatteryLevelChange(boolean charging, int batteryLevel) {
        Message myMsg = new Message();
        myMsg.what = 45;
        Bundle bundle = new Bundle();
        bundle.putBoolean("chargerPlugged", charging);
        bundle.putInt("batterylevel", batteryLevel);
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * The bundle created here is not attached to the message. The start-next case needs no data.
     */
    public static void postStartNextWaitingTask() {
        Bundle bundle = new Bundle();
        Message myMsg = new Message();
        myMsg.what = MSG_START_NEXT_WAITING_TASK;
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * Lets binder and worker threads show a toast by resource id on the main thread.
     */
    public static void postShowToast(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("StringId", id);
        Message myMsg = new Message();
        myMsg.what = 44;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * Sends the shutdown-busy code to the main handler, which broadcasts it.
     */
    private void callbackShutownUI() {
        Message myMsg = new Message();
        myMsg.what = MSG_POST_SHUTDOWN_BUSY;
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * Runs on the db thread. Finished rows not in the queue are reported as finished. Then each
     * queued item is reported with zero rates: downloading as 3, seeding as 5, paused as 8 and
     * anything else as 0.
     */
    private void callbackShowHistory() {
        if (openDownloadDb()) {
            ArrayList<TaskDbItem> taskDbList = mdbAdapter.fetchDownloaded();
            if (taskDbList != null && taskDbList.size() > 0) {
                for (int i = 0; i < taskDbList.size(); i++) {
                    TaskDbItem taskItem = taskDbList.get(i);
                    String itemId = taskItem.download_id;
                    String itemTitle = taskItem.download_title;
                    String download_desc = taskItem.download_desc;
                    long totalSize = taskItem.download_total_size;
                    long downloadedSize = taskItem.download_downloaded_size;
                    String downloadTime = taskItem.download_time;
                    String savePath = taskItem.download_path;
                    String itmeUrl = taskItem.download_url;
                    int isTorrent = taskItem.download_is_torrent;
                    int downloadState = taskItem.download_state;
                    String download_extra = taskItem.download_extra;
                    // Rows whose id is still queued are skipped, since their progress is reported
                    // from the queue below.
                    VideoItem queueItem = getVideoItemById(itemId);
                    if (queueItem != null) {
                        // don't re-report item on queue again
                    } else {
                        // Only rows stored as downloaded are reported. Rows in other states are
                        // reported only through the queue.
                        if (downloadState == VideoItem.VideoState.vsDownloaded) {
                            // A size of 0 or less uses the downloaded size. For example, total 0
                            // with 4096 downloaded reports 4096.
                            if (totalSize <= 0)
                                totalSize = downloadedSize;
                            reportDownloadFinished(itemId, itmeUrl, itemTitle, totalSize, savePath, downloadTime,
                                    (isTorrent == 1) ? true : false);
                        }
                    }
                }
            }

            // report again network upload/download rate as 0
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                // The rates are reported as 0, and the next real progress report replaces them.
                VideoItem queueItem = mDownloadQueue.get(i).getVideoItem();
                int downloadState = 0;
                if (queueItem.getVideoState() == VideoItem.VideoState.vsDownloading) {
                    downloadState = 3;
                } else if (queueItem.getVideoState() == VideoItem.VideoState.vsSeeding) {
                    downloadState = 5;
                } else if (queueItem.getVideoState() == VideoItem.VideoState.vsPaused) {
                    downloadState = 8;
                }
                float downloadProgress = 0;
                if (queueItem.getVideoSize() > 0) {
                    downloadProgress = (float) ((double) queueItem.getDownloadedSize() / queueItem.getVideoSize());
                }
                // HTTP items get -1 peer counts, the same as when they were first queued.
                boolean isHttp = MyUtils.isHttpURL(queueItem.getURL());
                reportDownloadProgress(queueItem.getHashId(), queueItem.getDisplayTitle(), downloadState,
                        queueItem.getVideoSize(), 0,
                        downloadProgress, 0, 0,
                        isHttp ? -1 : 0,
                        isHttp ? -1 : 0,
                        0, isHttp ? -1 : 0,
                        isHttp ? -1 : 0,
                        0);
            }
        }
    }
    
    /**
     * Runs on the db thread. Every queued item is force-paused, then the engine is shut down if
     * its update loop is running.
     */
    private void forcePauseAllDownloads() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            if (item != null) {
                item.forcePauseDownload();
            }
        }
        // Pausing the items alone does not stop the engine's torrents, so the engine is shut down
        // as well.
        pauseLibTorrent();
    }
    
    /**
     * Only items that were force-paused are resumed. Items the user paused stay paused. After each
     * resume a free slot is filled.
     */
    private void forceResumeAllDownloads() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            // The slot check inside the loop can start other waiting items as well, not only the
            // one just resumed.
            if (item != null && item.isForcePaused()) 
            {
                item.resumeDownload();
                tryStartQueuedWaitingDownload();
            }
        }
    } 
    
    /**
     * Runs on the db thread. Each stored row becomes a queue request posted to the main thread,
     * with its size, progress, state, resume flag, priorities and save path.
     */
    private void loadDbHistory() {
        if (openDownloadDb()) {
            ArrayList<TaskDbItem> taskDbList = mdbAdapter.fetchDownloaded();
            if (taskDbList != null && taskDbList.size() > 0) {
                for (int i = 0; i < taskDbList.size(); i++) {
                    TaskDbItem taskItem = taskDbList.get(i);
                    String itemId = taskItem.download_id;
                    String itemTitle = taskItem.download_title;
                    String download_desc = taskItem.download_desc;
                    long totalSize = taskItem.download_total_size;
                    long downloadedSize = taskItem.download_downloaded_size;
                    String download_time = taskItem.download_time;
                    String savePath = taskItem.download_path;
                    String itmeUrl = taskItem.download_url;
                    int isTorrent = taskItem.download_is_torrent;
                    int downloadState = taskItem.download_state;
                    String extra = taskItem.download_extra;
                    boolean canResume = true;
                    float progress = 0f;
                    if (totalSize > 0) {
                        progress = (float) ((double) downloadedSize / totalSize);
                    }
                    Date date = new Date();

                    // A magnet URL counts as a torrent even if the stored flag says otherwise.
                    if (itmeUrl.startsWith("magnet:") || (isTorrent > 0)) {
                        isTorrent = 1;
                    } else {
                        isTorrent = 0;
                    }

                    // CanResume is removed from the extra string before the priorities are parsed.
                    // For example, "0;1;CanResume" leaves "0;1;".
                    if (extra != null && extra.contains("CanResume")) {
                        canResume = true;
                        extra = extra.replace("CanResume", "");
                    } else {
                        canResume = false;
                    }
                    int[] filePriorities = null;
                    // Only torrents get priorities. HTTP rows pass null.
                    if (isTorrent == 1 && extra != null) {
                        filePriorities = getfilePrioritesFromExtra(extra);
                    } 
                    // any other stored state is queued again
                    if (downloadState != VideoItem.VideoState.vsPaused && downloadState != VideoItem.VideoState.vsDownloaded && downloadState != VideoItem.VideoState.vsSeeding) {
                        // Any state other than paused, downloaded or seeding is stored again as
                        // vsNULL, so such tasks wait in the queue to be started.
                        downloadState = VideoItem.VideoState.vsNULL;
                    }
                    // Rows with an empty id, or with the stored state literal 4, are not queued
                    // again. callbackShowHistory reports finished rows instead.
                    if (itemId.length() > 0&&downloadState != 4) {
                        postQueueTorrentDownload(itmeUrl, itemId, itemTitle, filePriorities, "",
                                totalSize,downloadedSize,downloadState, canResume, savePath);
                    }
                }
            }
        }
    }
    
    /**
     * Turns the stored extra string into a priority array. A null string, or one of one character
     * or less, gives null.
     */
    private int[] getfilePrioritesFromExtra(String extra) {
        int[] filePriorities = null;
        // A non-numeric entry in either form throws NumberFormatException.
        if (extra != null && extra.length() > 1) {
            // Comma form is a list of selected file indices. The result runs up to the largest
            // index, with 1 for listed indices and 0 otherwise. For example, "1,3,4" gives max 4
            // and [0,1,0,1,1].
            if (extra.contains(",")) {
                int[] selectedInt = null;
                String[] selected = extra.split(",");
                int maxSelected = 0;
                if (selected.length > 0) {
                    selectedInt = new int[selected.length];
                    for (int i = 0; i < selected.length; i++) {

                        selectedInt[i] = new Integer(selected[i]);
                        if (maxSelected < selectedInt[i]) {
                            maxSelected = selectedInt[i];
                        }
                    }
                }
                // A list whose largest index is 0, such as "0,0", gives null.
                if (maxSelected > 0) {
                    filePriorities = new int[maxSelected + 1];
                    for (int i = 0; i <= maxSelected; i++) {
                        for (int j = 0; j < selectedInt.length; j++) {
                            if (selectedInt[j] == i) {
                                filePriorities[i] = 1;
                                break;
                            } else {
                                filePriorities[i] = 0;
                            }
                        }
                    }
                }
            } else if (extra.contains(";")) {
                // The semicolon form holds one priority per file. For example, "0;1;1;" gives
                // [0,1,1], because String.split drops the trailing empty part.
                if (extra.contains(";")) {
                    // Entries are read in order, so index i is file i.
                    String[] priorities = extra.split(";");
                    if (priorities.length > 0) {
                        filePriorities = new int[priorities.length];
                        for (int i = 0; i < priorities.length; i++) {
                            filePriorities[i] = new Integer(priorities[i]);
                        }
                    }
                }
            }
        }
        return filePriorities;
    }
    
    /**
     * Runs on the db thread. Each stored feed is reported with its filter text and regex flag, or
     * with an empty filter when none is stored.
     */
    private void reportAllRssFeedSettings() {
        if (openDownloadDb()) {
            ArrayList<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
            ArrayList<RssFeedDbItem> dbList = mdbAdapter.fetchRss();
            if (dbList != null && dbList.size() > 0) {
                for (int i = 0; i < dbList.size(); i++) {
                    RssFeedDbItem rssDbItem = dbList.get(i);
                    // The stored id is parsed as an int and turned back into a string for the
                    // settings object.
                    int itemId = Integer.valueOf(rssDbItem.rss_setting_id);
                    String itemTitle = rssDbItem.rss_setting_title;
                    String itmeUrl = rssDbItem.rss_setting_url;
                    int auto_download = rssDbItem.auto_download;
                    int check_interval = rssDbItem.check_interval;
                    int need_auth = rssDbItem.need_auth;
                    String last_news = rssDbItem.last_new;
                    String lastTime = rssDbItem.last_time;
                    int downloaded = rssDbItem.downloaded;
                    int total = rssDbItem.total;
                    int newCount = rssDbItem.newCount;
                    String preSaveNews = rssDbItem.presaveNews;
                    String additionalFilter = "";
                    int additionalFilterAsRegex = 0;
                    RssFeedFilterItem filter = mdbAdapter.fetchRssFilter(rssDbItem.rss_setting_id);
                    if (filter != null) {
                        additionalFilter = filter.filter_strings;
                        additionalFilterAsRegex = filter.is_regular_expression;
                    }
                    // The check interval is always passed as 0.
                    RssFeedSettings rssItem = new RssFeedSettings(String.valueOf(itemId), itemTitle, itmeUrl, 0,
                            auto_download, last_news, lastTime, downloaded,
                                    total, newCount, preSaveNews, additionalFilter,
                                    additionalFilterAsRegex);
                    feeds.add(rssItem);
                }
            }
            // An empty result is sent as null rather than as an empty list.
            int rssFeedsNum = feeds.size();
            if (rssFeedsNum > 0) {
                DroiDownloaderService.reportRssFeeds(feeds);
            } else {
                DroiDownloaderService.reportRssFeeds(null);
            }
        }
    }
    
    /**
     * The feed and its filter row are both deleted by key.
     */
    private void removeDbRssFeedSetting(String key) {
        if (openDownloadDb()) {
            mdbAdapter.deleteRssSetting(key);
            mdbAdapter.deleteRssFilterItem(key);
        }
    }

    /**
     * A known key updates the stored feed. Otherwise a new row is created, and its index becomes
     * the key used for the filter.
     */
    private void saveRssFeedSettingImp(RssFeedSettings feedSetting) {
        if (openDownloadDb()) {
            String itemKey = feedSetting.getKey();
            RssFeedDbItem dbItem = mdbAdapter.fetchRss(itemKey);
            // The check interval is stored as 0 in both branches.
            if (dbItem != null) {
                (mdbAdapter).updateRssItem(feedSetting.getKey(), feedSetting.getName(), feedSetting.getUrl(),
                        feedSetting.autoDownload(), 0,
                        feedSetting.needsAuthentication(), feedSetting.getLastNew(), feedSetting.getLastTime(),
                        feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(),
                        feedSetting.getPreSaveNews());
            } else {
                long index = (mdbAdapter).createRssItem(feedSetting.getName(), feedSetting.getUrl(),
                        feedSetting.autoDownload(), 0,
                        feedSetting.needsAuthentication(), feedSetting.getLastNew(), feedSetting.getLastTime(),
                        feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(),
                        feedSetting.getPreSaveNews());
                // The filter row is keyed by the new row's index, so a new feed's filter follows
                // its database id.
                itemKey = String.valueOf(index);
            }
            // A non-empty filter is saved or replaced, and an empty or null one deletes any stored
            // filter.
            String filter = feedSetting.getFilter();
            if (filter != null && filter.length() > 0) {
                (mdbAdapter).updateRssFilterItem(itemKey, filter, feedSetting.isFilterRegex());
            } else {
                (mdbAdapter).deleteRssFilterItem(itemKey);
            }
        }
    }
    
    /**
     * Shuts the engine down on a new thread, and only while its progress loop runs. Otherwise
     * nothing happens.
     */
    private void pauseLibTorrent() {
        if (libTorrent.getInstance() != null && libTorrent.getInstance().updateProgressRunning()) {
            Thread shutdownLibTorrentThread = new Thread() {
                public void run() {
                    if (libTorrent.getInstance() != null) {
                        libTorrent.getInstance().shutdown(0);
                    }
                }
            };
            shutdownLibTorrentThread.start();
        }
    }

	/**
	 * Starts shutdown once; later calls return at once. State 2 makes the main handler drop
	 * everything except the exit and shutdown-busy messages.
	 */
	private void saveAndShutdown() {
		// Returning at once makes repeated shutdown calls from clients do nothing.
		if (mShutdwonState == 2) return;
		mShutdwonState = 2;

		// forceShow is needed because the state is no longer 1, and the normal path would skip the
		// update.
		updateStatusBar(true);

		// The slow steps run on a new thread, so the binder call that started shutdown returns at
		// once.
		Thread shutdownThread = new Thread() {
			
			public void run() {
				// The engine is shut down first, before the queue is saved and cleared.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().shutdown(0);
				}
				
				for (int i = 0; i < mDownloadQueue.size(); i++) {
					DownloadItem ditem = mDownloadQueue.get(i);
					// Only HTTP downloads that are running are cancelled, and their files are
					// kept.
					if (!ditem.getVideoItem().isTorrent() && ditem.isDownloading()) {
						ditem.cancelDownload(0);
					}
					// A force-paused item is saved as downloading, so loadDbHistory turns it into
					// vsNULL and queues it again on the next start, instead of keeping it paused.
					if (ditem.isForcePaused()) {
						ditem.getVideoItem().setState(VideoItem.VideoState.vsDownloading);
					}
					// Each update is posted to the db thread, in queue order.
					postThreadUpdateDownloaded2Db(ditem.getVideoItem());
				}
				// Clearing the queue after posting means the db thread works from the snapshots
				// taken here.
				mDownloadQueue.clear();
				// Posted after every update, so the database closes only after the updates are
				// written.
				postThreadCloseDb();

				// All locks are released before the exit is posted.
				releaseFullPower();
				
				// Posted last on the db thread. It runs after the close and then sends the exit
				// message to the main handler.
				postThreadExitProcess();
			}
		};
		shutdownThread.start();
	}

	/**
	 * Creates the temp folder under the download folder if it is missing, including missing parent
	 * folders.
	 */
	private void createDataDirs() {
		String dataDir = mPrefDefaultDownloadPath;
		if (!dataDir.endsWith("/"))	dataDir += "/";
		String tempDir = dataDir;
		tempDir += "aDownloaderTmp";
		File file = new File(tempDir);
		if (file.exists()) {
			file.isDirectory();
		} else {
			file.mkdirs();
		}		
	}
	
	/**
	 * Copies a torrent file to "<id>.torrent" in the data folder and returns the new path. It
	 * returns the original path if the folder cannot be made, the file is already there, or the
	 * copy fails.
	 */
	private String backupTorrent2DataDir(String pathSrc, String torrentId) {
		String dataDir = MyUtils.getDefaultDataBasePath(this);
		if (!dataDir.endsWith("/")) dataDir += "/";
		String tempDir = dataDir;
		dataDir += "aDownloaderData";
		tempDir += "aDownloaderTmp";
		File file = new File(dataDir);
		// Goes on only if the data folder is a directory or could be created.
		if (file.exists() ? file.isDirectory() : file.mkdirs()) {
			String target = dataDir;
			if (!target.endsWith("/")) target += "/";
			target += torrentId + ".torrent";
			// A file already at the target is left alone, so a stored torrent is not copied over
			// itself.
			if (!pathSrc.equals(target)) {
				File fileTarget = new File(target);
				if (fileTarget.exists()) fileTarget.delete();
				
				File fileSrc = new File(pathSrc);
				// An old copy at the target was deleted just before, so a failed copy leaves no
				// file at the target.
				if (!target.equals(pathSrc) && MyUtils.copyFile(fileSrc, target)) {
					pathSrc = target;
				}
			}
		}
		return pathSrc;
	}
	
	/**
	 * One receiver is registered for four actions, so stopMonitoringConnection's single unregister
	 * removes all four.
	 */
	private synchronized void startMonitoringConnection() {
	    IntentFilter aFilterNetwork   = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); 
	    IntentFilter aFilterBattery   = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    IntentFilter aFilterPlugged   = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
	    IntentFilter aFilterUnplugged = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
	    registerReceiver(mConnectionReceiver, aFilterPlugged);
	    registerReceiver(mConnectionReceiver, aFilterUnplugged);
	    registerReceiver(mConnectionReceiver, aFilterBattery);
	    registerReceiver(mConnectionReceiver, aFilterNetwork); 
	}
	
	/**
	 * Unregisters the receiver from all four actions at once.
	 */
	private synchronized void stopMonitoringConnection() {
	    unregisterReceiver(mConnectionReceiver);
	}
	
	/**
	 * Copies downloaded rows and RSS feeds from the old database into the new one, once per
	 * install. It then drops the old tables.
	 */
	private void importOldDbData() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean is_first_run_import_db = myPrefs.getBoolean("pref_first_run_import_db", true);
		// The flag is saved before the import, so a failed import is not tried again.
		if (is_first_run_import_db) {
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putBoolean("pref_first_run_import_db", false);	// import only once
			editor.commit();

			// Both databases must open. If either fails, nothing is imported.
			MyDbAdapter myDb = new MyDbAdapter(getBaseContext());
			sqlDbAdapter sqlDb = new sqlDbAdapter(getBaseContext());
			if (myDb.open()) {
				if (sqlDb.open()) {
					Cursor cur = sqlDb.fetchDownloaded();
					if (cur != null) {
						if (cur.moveToFirst()) {
							do {
								// The column order here differs from the argument order: the URL
								// is column 5, the path column 6 and the time column 7.
								String itemId = cur.getString(0);
								String itemTitle = cur.getString(1);
								String itmeDesc = cur.getString(2);
								long totalSize = cur.getLong(3);
								long downloadedSize = cur.getLong(4);
								String downloadTime = cur.getString(7);
								String savePath = cur.getString(6);
								String itmeUrl = cur.getString(5);
								int isTorrent = cur.getInt(8);
								int downloadState = cur.getInt(9);
								String extra = cur.getString(10);

								myDb.createDownloadedItem(itemId, itemTitle, itmeDesc, 
										totalSize, downloadedSize, 
										itmeUrl, savePath, 
										downloadTime,
										isTorrent,
										downloadState,
										extra);
							} while (cur.moveToNext());
						}
						cur.close();
					}
					cur = sqlDb.fetchRss();
					if (cur != null) {
						if (cur.moveToFirst()) {
							do {
								// Old RSS ids are dropped. createRssItem gives each imported feed
								// a new id.
								int id = cur.getInt(0);	// useless
								String itemTitle = cur.getString(1);
								String itmeUrl = cur.getString(2);
								int auto_download = cur.getInt(3);
								int check_interval = cur.getInt(4);
								int need_auth = cur.getInt(5);
								String last_news = cur.getString(6);
								String lastTime = cur.getString(7);
								int downloaded = cur.getInt(8);
								int total = cur.getInt(9);
								int newCount = cur.getInt(10);
								String preSaveNews = cur.getString(11);

								// The check interval and authentication values are copied here,
								// although the report and save paths store 0 for the interval.
								myDb.createRssItem(itemTitle, itmeUrl, auto_download, check_interval, need_auth, 
										last_news, lastTime, downloaded, total, newCount, preSaveNews);
							} while (cur.moveToNext());
						}
						cur.close();	
					}
					// after import data, drop the old tables
					sqlDb.dropDbTables();
					sqlDb.close();
				} // open sqlDb
				myDb.close();
			}// open myDb
		} // is first time import db
	}

    /**
     * Carries one message to run on the db thread or a new thread. Codes without a case do
     * nothing.
     */
    private static class MyBackgroundRunnable implements Runnable {
    	Message mMsg = null;
    	
    	public MyBackgroundRunnable(Message msg) {
    		mMsg = msg;
    	}
    	public void run() {    		
    		if (mThis != null && mThis.mShutdwonState == 2) {
    			// messages are still processed after shutdown
    		}
    		// The bundle keys read here must match the ones the post method for each code wrote.
    		switch (mMsg.what) {
    		// Copies a local torrent file into the data folder, then asks the main thread to queue
    		// the result.
    		case MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD: { // queue a torrent download
    			Bundle myBundle = mMsg.getData();
    			String torrentId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			String torrentPath = myBundle.getString(MSG_TORRENT_PATH_KEY);
    			String torrentTitle = myBundle.getString(MSG_TORRENT_NAME_KEY);
    			int[] selected = myBundle.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
    			String savePath = myBundle.getString("savePath");
    			// Magnet links are queued as given. A torrent path becomes the copy in the data
    			// folder if the copy worked.
    			if (null != torrentPath) {
    				if (!torrentPath.startsWith("magnet:"))
    					torrentPath = mThis.backupTorrent2DataDir(torrentPath, torrentId);
    				// Queued with zero sizes, state 0 and no resume. The selected list becomes the
    				// file priorities, and the save path is passed along.
    				postQueueTorrentDownload(torrentPath, torrentId, torrentTitle, selected, "", 0, 0, 0, false, savePath);
    			}
    			break;
    		}
    		
    		// Builds the row from the queued item at run time. If the item has already left the
    		// queue, nothing is written.
    		case REPORT_MSG_INSERT_DOWNLOADED2DB: { // insert into db
    			Bundle myBundle = mMsg.getData();
    			String itemId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			mThis.insertDownloaded2Db(itemId);
    			break;
    		}
    		// Writes the snapshot taken by postThreadUpdateDownloaded2Db, so the row matches the
    		// item as it was when posted.
    		case MSG_UPDATE_DOWNLOADED2DB: { // update db
    			Bundle myBundle = mMsg.getData();
    			String itemId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			String title = myBundle.getString(MSG_TORRENT_NAME_KEY);
    			long totalSize = myBundle.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
    			long downloadedSize = myBundle.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
    			String url = myBundle.getString(MSG_TORRENT_PATH_KEY);
    			String savePath = myBundle.getString(MSG_SAVE_PATH_KEY);
    			String saveDate = myBundle.getString(MSG_SAVE_DATE_KEY);

    			int isTorrent = myBundle.getInt(MSG_IS_TORRENT_KEY);
    			int itemState = myBundle.getInt(MSG_TORRENT_STATE_KEY);
    			String extra = myBundle.getString(MSG_TORRENT_RESUAMBLEKEY);
    			
    			mThis.updateDownloaded2Db(itemId, title, title, totalSize, downloadedSize, url, savePath, saveDate, isTorrent, itemState, extra);
    			break;
    		}
    		// Deletes the row and, if asked, the files. Removal of files runs on further threads.
    		case MSG_REMOVE_FROM_DB: { // remove from db
    			Bundle myBundle = mMsg.getData();
    			String itemId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			int removeFiles = myBundle.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
    			mThis.removeFrom2Db(itemId, removeFiles);
    			break;
    		}
    		
    		// The same three steps as the start-up load: queue stored tasks again, report the
    		// history, check for a filter update.
    		case MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD: // load history
    			mThis.loadDbHistory();
    			mThis.callbackShowHistory();
    			mThis.checkIpFilterUpdate();
    			break;
    		// Closes the database. It is posted at shutdown after the last updates.
    		case 52: // close db
    			mThis.closeDownloadDb();
    			break;
    			
    		// Sends the exit message to the main handler. The process ends there.
    		case 53: // exit process
    			postExitProcess();
    			break;
    		
    		// The start-up load posted by onCreate.
    		case 54: // load history
    			mThis.loadDbHistory();
    			mThis.callbackShowHistory();
    			mThis.checkIpFilterUpdate();
    			break;
    		// Reports the history again for a new or refreshing client.
    		case MSG_SHOW_HISTRORY_IN_THREAD: // refresh history
    			mThis.callbackShowHistory();
    			break;
    		// Runs handleSetDetails on the db thread for the remote setDetailsTorrent call.
    		case 51: { // set item details
    			Bundle myBundle = mMsg.getData();
    			String torrentId = myBundle.getString("torrentId");
    			String url = myBundle.getString("url");
    			mThis.handleSetDetails(torrentId, url);
    			break;
    		}
    		// Passes the shutdown notice to the main handler, which broadcasts it.
    		case MSG_POST_SHUTDOWN_BUSY: // shut down UI
    			mThis.callbackShutownUI();
    			break;
    			
    		// The setting arrives as a Parcelable and is saved as an update or a new row.
    		case 49: { // save rss feed
    			Bundle myBundle = mMsg.getData();
    			RssFeedSettings feed = (RssFeedSettings)myBundle.getParcelable("feedSetting");
    			mThis.saveRssFeedSettingImp(feed);
    			break;
    		}
    		// Reports all feeds back through the main handler.
    		case 46: // report rss feeds
    			mThis.reportAllRssFeedSettings();
    			break;
    		// Removes the feed and its filter by key.
    		case 48: { // remove rss feed
    			Bundle myBundle = mMsg.getData();
    			String rssKey = myBundle.getString("rssKey");
    			mThis.removeDbRssFeedSetting(rssKey);
    			break;
    		}
    		// Force-pause for a change of download conditions.
    		case 55: // force pause all
    			mThis.forcePauseAllDownloads();
    			break;
    		// Force-resume for a change of download conditions. Only force-paused items restart.
    		case 56: // force resume all
    			mThis.forceResumeAllDownloads();
    			break;
    		}
		}
    }
}
