package com.TorvoVio.aDownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteCallbackList;

import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.util.ApiPlatformAdapter;
import java.util.Vector;

public class DroiDownloaderService extends Service {
	
		
	/////////////////////////////various constants ///////////////////////
	public static final int CUSTOM_STATUS_BAR_FTR = 0;
	public static final String LOGGING_FILE_NAME = "aDownloaderLogging.txt"; 

	public static final String TEMP_DIR_NAME = "aDownloaderTmp";
	public static final String DATA_DIR_NAME = "aDownloaderData";
	public static final String RSS_AUTO_DOWNLOAD_FOLDER = "Subscriptions";
	/**
	 * Fixed ids let the same progress notification and the same finished notification be updated
	 * in place instead of stacking new ones.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18; 
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;
	
	// download info indices
	public static final int DOWNLOAD_INFO_TITLE = 1;
	public static final int DOWNLOAD_INFO_VEDIO_ID = 2;
	public static final int DOWNLOAD_INFO_PROGRESS = 3;
	public static final int DOWNLOAD_INFO_VIDEOSIZE = 4;

	// message types
	private static final int REPORT_MSG = 1;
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
	
	public static final int REPORT_MSG_GENERATE_MAGNETLINK_READY = 50;
	public static final int REPORT_MSG_REPORT_RSS_FEEDS = 47;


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
	public static final int MSG_POST_SHUTDOWN_BUSY = 36;

	/**
	 * These codes sit below the later groups and out of numeric order. Keep them distinct from
	 * every other MSG_ and REPORT_MSG_ value.
	 */
	public static final int MSG_PAUSE_TORRENT_REQ = 17;
	public static final int MSG_RESUME_TORRENT_REQ = 16;
	/**
	 * 18 and 19 match the notification ids above, which is harmless: notification ids and message
	 * codes are separate namespaces.
	 */
	public static final int MSG_TORRENT_SEEDING_TIMEOUT = 18;
	public static final int MSG_START_NEXT_WAITING_TASK = 19;


	private static String TAG = "DroiDownloaderService";
	/**
	 * Static reference to the running service instance. It stays non-null until it is cleared, so
	 * code that reaches it statically must allow for null.
	 */
	private static DroiDownloaderService mThis = null;
	
	private Notification mNotification = null;
	private PendingIntent mNotifyPendingItent = null;
	private NotificationManager mNotificationMgr = null;
	private Notification mNotificationFinished = null;
	private ApiPlatformAdapter apiPlatformAdapter = null;
	
	private Vector<DownloadItem> mDownloadQueue = null;
	
	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager.WakeLock mWakeLockScreen = null;
	private WifiManager.WifiLock mWifiLock = null;

	libTorrent mLibTorrentInstance = null;
	MyDbAdapter mdbAdapter = null;
	MediaScannerNotifier mMediaScanner = null;
	/**
	 * RemoteCallbackList drops a client's callback when its process dies, so a broadcast over this
	 * list never reaches a dead client.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();
	
	////////////////////// variables related to wake up lock /////////////
	private boolean mFullPowerHeld = false;
	
	/////////////////////////////////// used for database opearation /////////////////////////
	private HandlerThread mOperateDbThread = new HandlerThread("operateDb");
	/**
	 * Stays null until mOperateDbThread has been started and its Looper is bound to a Handler.
	 */
	private Handler mOperateDbThreadHandler = null;
	////////////////////////////////////////////////////////////////////////////////////////
		
	private final int USE_WIFI_ONLY;
	private final int USE_ALL_NETWORKS;
	private int mPrefNetworkPolicy;
	ConnectivityManager mConnectMgr;
	
	private boolean mNetowrkAvailable;
	private boolean mIsInDownloadState;
	private String mPauseDownloadReason;
	////////////////////////// battery related settings //////////////
	private boolean mIsChargerPlugged;
	private int mCurrentBatteryLevel;

		
	private int mStatusTaskNum;
	private int mStatusDownRate;
	private int mStatusUpRate;

	/**
	 * Results of a synchronous torrent parse, held between the parse request and the reply. The
	 * file name and file size arrays are parallel and index the same files.
	 */
	private String mSyncParseTorrent_torrentId;
	private String mSyncParseTorrent_torrentTitle;
	private String mSyncParseTorrent_torrentDesc;
	private String[] mSyncParseTorrent_fileNameList;
	private long[] mSyncParseTorrent_fileSizeList;
	////////////////////////////////////////////////////////////////////////////
	private boolean mPrefNotifyOpen;
	private boolean mPrefKeepScreenOn;
	private boolean mDownloadWhenCharging;
	private boolean mLimitOnBatteryLevel;
	private int mLimitBatteryLevel;
	
	/**
	 * IP filter loading state: loaded, loading in progress, and a request to cancel a load in
	 * progress.
	 */
	private boolean mIpFilterDataLoaded;
	private boolean mIpFilterDataLoading;
	private boolean mCancelIpFilterDataLoading;
	
	private IaDownloaderService.Stub myRemoteServiceStub;
	///////////preferences related declaration ////////////////
	public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
	
	/**
	 * Message codes share one "what" space with the other MSG_ and REPORT_MSG_ values, so a new
	 * code must not reuse a number already taken. DOWNLOAD_INFO_PROGRESS is also 3, but it is a
	 * field index, not a message code.
	 */
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	
	// show toast message
	public static final int MSG_SHOW_TOAST_MSG = 44; 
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
	 * Free-space alert threshold in bytes: 20*1024*1024 = 20,971,520 (20 MiB). The product fits in
	 * an int before it widens to long.
	 */
	private long mPrefMinFreeSpaceAlert = 20*1024*1024;
	private long mLastFreeSpaceNotify = 0;

	//////////////// internal use related ///////////////
	private static long mCurrentExternalFreeSpace = 0;
	
	
	////////////////////////////////////////////// preference group(start) //////////////////////////////////

	// library group
	public static int mPrefDownloadLimit = 0;
	public static int mPrefUploadLimit = 0;
	/**
	 * Default caps: three active downloads and one seeding torrent at a time.
	 */
	public static int mPrefMaxActiveDownloading = 3;
	public static int mPrefMaxSeeding = 1;
	/**
	 * Seeding limit in seconds: 60*60 = 3600.
	 */
	public static int mPrefSeedTimeLimit = 60*60; //1 hour default
	public static int mPrefEnableDht = 1;
	/**
	 * Default port for incoming torrent connections.
	 */
	public static int mPrefTorrentIncoming = 6890;
	public static int mPrefMaxConnections = 200;
	// IP filter group
	public static int mPrefEanbledIpFilter = 0;
	public static String mPrefIpFilterDataFile = "";
	private static String UPDATE_IP_FILTER_TASK_NAME = "Update IP filtering data";
	public static boolean mPrefAutoUpdateIpFilter = false;
	public static String mPrefAutoUpdateIpFilterUrl = "";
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
	public static int mPrefErrorRetryInterval = 2;
	// logging group
	public static int mPrefEnableLogging = 0;
	public static boolean mPrefLogToFile = true;

	//////////////////////////////////////////////// preference group(end) //////////////////////////////////////////////

	private long mLastReportHttpStatusTime;

	/////////////////////////// temp msg keys //////////////////////////////
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY = "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY = "MSG_TORRENT_REMOVE_FILES_KEY";
	// Peers
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_RATIO_KEY = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY = "MSG_TORRENT_AVAILABILITY_KEY";

	private boolean mUiBinded;
	private int mServiceStartId;

	/**
	 * Final, so the constructor must assign it. It is the handler for the service's main thread.
	 */
	private final Handler mMainHandler;

	////////////////////////Advanced Shutdown////////////////////////////////////
	// Shutdown progress state
	private final int SHUTDOWN_NOT_STARTED;
	private final int SHUTDOWN_ONGOING;
	private final int SHUTDOWN_FINISHED;
	private int mShutdwonState;

	///////////////////////////////////////////////////////////////////////////
	
///// Service Connection
	aReceiver mConnectionReceiver;
	
}
