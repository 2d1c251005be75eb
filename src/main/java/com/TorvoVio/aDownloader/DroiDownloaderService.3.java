package com.TorvoVio.aDownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.util.ApiFeatures;
import com.TorvoVio.aDownloader.util.ApiPlatformAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Long-running download service. It holds the foreground notification, the power and Wi-Fi locks,
 * the database adapter and a worker thread for database work.
 */
public class DroiDownloaderService extends Service {
	private static String TAG = "DroiDownloaderService";

	/* Returns the running service instance, or null before onCreate() has run. */
	private static DroiDownloaderService mThis = null;
	static DroiDownloaderService getInstance() {
		return mThis;
	}

	/**
	 * Refreshed when the service is created and compared against mPrefMinFreeSpaceAlert in
	 * updateStatusBar to decide when to show the low-space toast.
	 */
	private static long mCurrentExternalFreeSpace = 0;

	// AutoUpdateIpFilter variables
	private static String UPDATE_IP_FILTER_TASK_NAME = "Update IP filtering data";
	public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
	public static String mPrefIpFilterDataFile = "";
	public static boolean mPrefAutoUpdateIpFilter = false;
	public static String mPrefAutoUpdateIpFilterUrl = "";
	public static long mPrefIpFilterLastUpdateTime = 0;	// in milliseconds

	private Notification mNotification = null;
	private PendingIntent mNotifyPendingItent = null;
	private NotificationManager mNotificationMgr = null;
	private Notification mNotificationFinished = null;

	private ApiPlatformAdapter apiPlatformAdapter = null;
    
	private Vector<DownloadItem> mDownloadQueue = null;

	// WakeLock
	private PowerManager.WakeLock mWakeLock = null;			// for CPU
	private PowerManager.WakeLock mWakeLockScreen = null;	// for Screen
	private        WifiManager.WifiLock  mWifiLock = null;	// for Wifi

	// database handler
	MyDbAdapter mdbAdapter = null;

	// minimum free space for download alert
	private long mPrefMinFreeSpaceAlert = 20 * 1024 * 1024;
	private long mLastFreeSpaceNotify = 0;

	/**
	 * Registered UI callbacks. Every broadcast over this list must be bracketed by beginBroadcast
	 * and finishBroadcast.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();
	
	// Handle to thread that process DB update
	private HandlerThread mOperateDbThread = new HandlerThread("operateDb");
	/**
	 * Only valid after onCreate has started mOperateDbThread, because the handler is bound to that
	 * thread's looper.
	 */
	private Handler mOperateDbThreadHandler = null;
	

	// Network variables
	private int  mPrefNetworkPolicy;	// 0: Any   1:Wi-Fi only
	ConnectivityManager mConnectMgr;
	
	private boolean mNetowrkAvailable;

	
	// Download conditions
	private boolean mIsInDownloadState;
	private String mPauseDownloadReason; 
	private boolean mIsChargerPlugged; 
	private int mCurrentBatteryLevel; 

	// StatusBar update items
	private int mStatusTaskNum;
	private int mStatusDownRate;
	private int mStatusUpRate;
	
	// Optional Preferences
	private boolean mPrefKeepScreenOn;
	private boolean mDownloadWhenCharging;
	private boolean mLimitOnBatteryLevel;
	private int mLimitBatteryLevel;
	
	// IpFilterDataLoading
	private boolean mIpFilterDataLoading;
	private boolean mCancelIpFilterDataLoading;
	
	// the Shutdown State
	private int mShutdwonState;

	public void PrepareCompat(){
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}
	
	/**
	 * Does nothing until PrepareCompat has run and the notification manager exists, so onCreate
	 * must create both first.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    if ( mNotificationMgr != null && apiPlatformAdapter != null) {	    	
	    	apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
	    }
	}

	/**
	 * Cancels id explicitly after stopping foreground, so the ongoing notification does not stay
	 * in the status bar.
	 */
	void stopForegroundCompat(int id) {
	    if ( mNotificationMgr != null && apiPlatformAdapter != null) {
	    	apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
    	}   
	    
	    if (mNotificationMgr != null) {
	    	mNotificationMgr.cancel(id);	// we need to cancel the notification
	    }
	}

	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	// Lock acquire and release
	private void acquireFullPower() {
		// The isHeld checks keep each lock acquired at most once. A single releaseFullPower call
		// is then enough to drop it, even though wake locks are reference-counted by default.
		if (mWakeLock != null && mWakeLock.isHeld() == false) mWakeLock.acquire();
		// The screen lock is taken only when the keep-screen-on preference is set.
		// releaseFullPower releases it whenever it is held, whatever the preference says.
		if (mPrefKeepScreenOn) {
			if (mWakeLockScreen != null && mWakeLockScreen.isHeld() == false) mWakeLockScreen.acquire();
		}
		if ( mWifiLock != null && mWifiLock.isHeld() == false) mWifiLock.acquire();
	}
	
	private void releaseFullPower() {
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		if (mWakeLockScreen != null && mWakeLockScreen.isHeld()) mWakeLockScreen.release();
		if ( mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before anything here opens the database, so later opens use the moved file.
		MyDbAdapter.moveInternalDbToExternal(this);	// Move database from internal memory to external SD card

		// getInstance returns non-null from this point, before the rest of initialisation has
		// finished.
		mThis = this;

		mCurrentExternalFreeSpace = MyUtils.getFreeSpace();

		mDownloadQueue = new Vector<DownloadItem>();
		
		// foreground notification
		mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// we need to prepare the foreground compatible functions
		PrepareCompat();

		// foreground notification creation
		initNotification();
		// Needs mNotification and mNotifyPendingItent from initNotification. It posts under id 18,
		// the same id used for foreground and status-bar updates, so all of them replace one
		// notification.
		notifyDownloadingInit();

		// start this service as foreground so that it will not be stopped
		startForegroundCompat(18, mNotification);

		
		// we need the wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on a little longer after release instead of turning it
        // off at once.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLockScreen = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, TAG);        

        // create Wifi lock
        WifiManager mWifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		mWifiLock = mWifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);

		// Create ConnectivityManager
		mConnectMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		// start the handler thread
		mOperateDbThread.start();
		
		// Get handle to the thread
		mOperateDbThreadHandler = new Handler(mOperateDbThread.getLooper());
		
		// create the torrent engine
		libTorrent.createInstance(mThis, true);

		// Old data is imported and preferences are loaded before connection monitoring starts, so
		// the first network check sees the configured policy.
		importOldDbData();
		loadPreferences();
		
		startMonitoringConnection();
		
		// set torrent handle to load db, must be done after engine loading
		postThreadLoadDb();
	}

	private void checkIpFilterUpdate() {
		if (mPrefAutoUpdateIpFilter == false || mPrefAutoUpdateIpFilterUrl.startsWith("http://") == false) return;

		// check if we passed the time period
		Date oneWeekeLater = new Date(mPrefIpFilterLastUpdateTime + 604800000);
		Date today = new Date();
		if (oneWeekeLater.before(today)) {
			// update last update time to NOW and save to preference
			mPrefIpFilterLastUpdateTime = today.getTime();        	        			
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
			editor.commit();

		} else  return;
		
		// start a download now!
		String title = UPDATE_IP_FILTER_TASK_NAME;
		String savePath = mPrefDefaultDownloadPath;
		if (savePath.endsWith("/") == false) savePath += "/";
		// The file name comes from the fixed task title. handleIpFilterUpdateTask recognises the
		// task by that title and the MD5 of the URL.
		String saveFullPath = savePath + MyUtils.cleanFileName(title, "");
    	_QueueDownload(mPrefAutoUpdateIpFilterUrl, title, saveFullPath);
    	
	}
	
	/**
	 * Returns true when vi is the automatic IP-filter download. The file is then installed on a
	 * new thread, so the return comes before that work finishes.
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
			String mDownloadTaskId=null;
			String mOrigSaveFullPath=null;
			public ProcessIpDataFileRunnable(String downloadTaskId, String origSaveFullPath) {
				mDownloadTaskId = downloadTaskId;
				mOrigSaveFullPath = origSaveFullPath;
			}
			public void run() {
				// check mIpFilterDataLoading
				if (mIpFilterDataLoading == true) {
					// Asks a running filter load to stop, then polls every 10 ms for at most 100
					// rounds, about one second. The file is replaced after that even if the load
					// has not stopped.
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
				
				// The task is removed from the list and the database only on success. On failure
				// it stays visible.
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
		
		Runnable r = new ProcessIpDataFileRunnable(vi.getHashId(), vi.getVideoFileSavedTo());
    	new Thread(r).start();
		return isAutoUpdateTask;
	}
	
	@SuppressWarnings("deprecation")
	private boolean checkNetwork(boolean showTip) {
		if (mConnectMgr == null) {
			if (showTip) Toast.makeText(mThis, 
					getString(R.string.no_network), 
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// A null active network, a missing ConnectivityManager or a disconnected network all count
		// as unavailable. The toast is shown only when showTip is set.
		NetworkInfo ni = mConnectMgr.getActiveNetworkInfo();
		if (ni == null) {
			if (showTip) Toast.makeText(mThis, 
					getString(R.string.no_network), 
					Toast.LENGTH_SHORT).show();
			return false;
		}

		int getType = ni.getType();
		ni.getSubtype();

		// Under the Wi-Fi-only policy, a connected mobile network is rejected too.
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
	 * Priority: network first, then the charging requirement, then the battery level limit. With
	 * the charging option on, the battery limit is never checked.
	 */
	public void handleDownloadConditionsChanged() {
		boolean notfiyNewStatus = false;
		boolean newDownloadState = false;
		if (mNetowrkAvailable) {
			if (mDownloadWhenCharging) {
				if (mIsChargerPlugged) {
					newDownloadState = true;
				} else {
					// The reason text is compared so the UI is told only when the reason changes,
					// not on every call with the same condition.
					if (mPauseDownloadReason.equals(getString(R.string.charging_restricted)) == false) {
						notfiyNewStatus = true;
						mPauseDownloadReason = getString(R.string.charging_restricted);
					}
				}
			} else {				
				if (mLimitOnBatteryLevel) {
					// The level is inclusive: at a limit of 30, level 30 still downloads.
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


		if (newDownloadState) {
			// Resume and pause are posted only on a state transition, so repeated calls do not
			// queue duplicate work.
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
		
		if (notfiyNewStatus) {
			updateStatusBar(false);

			// Tell UI the new status
			try { // here we need to broadcast message to all UI components
				int N = mCallbacks.beginBroadcast();
				for (int a=0; a<N; a++) {
					// State argument: 0 means downloading, 1 means paused on conditions.
					mCallbacks.getBroadcastItem(a).onDownloadPausedOnConditions( (mIsInDownloadState ? 0 : 1), mPauseDownloadReason);
				}
				mCallbacks.finishBroadcast();
			} catch (RemoteException e) {
				;
			} catch (IllegalStateException isex) {
				isex.printStackTrace();
			}
		}
	}
	
	/**
	 * This only records the values. Callers must invoke handleDownloadConditionsChanged for them
	 * to take effect.
	 */
	public void handleBattachedChanged(boolean IsChargerPlugged, int batterylevel) {
		// we need to update these values even if WIFI is not connected
		mIsChargerPlugged = IsChargerPlugged; 
		mCurrentBatteryLevel = batterylevel;
	}

	void initNotification() {
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.ic_stat_app,
					getString(R.string.app_name),
					System.currentTimeMillis());
			// Ongoing plus no-clear keeps the foreground notification from being swiped away.
			// Alert-once stops each update from re-alerting.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;		// Add ongoing icon
			mNotification.flags |= Notification.FLAG_NO_CLEAR;				// This flag will not be cancelled by "Clear notification"
			mNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		}

		if (mNotifyPendingItent == null) {
			Intent notifyIntent = new Intent(this, DroiDownloader.class);
			mNotifyPendingItent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// update the container view
		mNotification.setLatestEventInfo(this, 
				getString(R.string.app_name), 
				"DroiDownloader service is running",
				mNotifyPendingItent);
	}

	private void notifyDownloadingInit() {
		String sTitle = getString(R.string.app_name);
		String sDownloadInfo = "";
		
		int nActiveDownload = getActiveDownloading();
		sDownloadInfo += "Active Downloading: " + nActiveDownload;
		
		mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingItent);
		mNotificationMgr.notify(18, mNotification );		
	}
    
	// forceShow: true  always show
	//            false show only in the regular shutdown state
	public void updateStatusBar(boolean forceShow) {
		if ((mShutdwonState == 1 || forceShow) && mNotification != null && mNotificationMgr != null) {
			String sTitle = getString(R.string.app_name);
			String sDownloadInfo = "";

			// Shutdown state 2 overrides the paused text, because the assignment below replaces
			// it.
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

			mNotification.setLatestEventInfo(this, sTitle, sDownloadInfo, mNotifyPendingItent);
			mNotificationMgr.notify(18, mNotification);
			
			// A threshold of 0 disables the alert. The default is 20 MiB, with at most one toast
			// every 10 seconds.
			if (mPrefMinFreeSpaceAlert > 0 && 
				mCurrentExternalFreeSpace < mPrefMinFreeSpaceAlert && 
				(System.currentTimeMillis()-mLastFreeSpaceNotify) > 10000) {	// Notify at most every 10 seconds
				mLastFreeSpaceNotify = System.currentTimeMillis();
				Toast.makeText(mThis, 	getString(R.string.free_space_is_getting_low)+" : " + MyUtils.fileSizeToString(mCurrentExternalFreeSpace), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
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
		// finished file is opened. Id 19 likewise keeps a single finished notification.
		PendingIntent pending = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		String finalTitle = (title != null ? title : filepath);
		// Titles over 16 characters are cut to 13 plus "...", 16 in total. For example, a
		// 20-character title shows as its first 13 characters followed by "...".
		if (finalTitle.length() > 16) finalTitle = finalTitle.substring(0, 13) + "...";
		mNotificationFinished.setLatestEventInfo(this, 
				getString(R.string.app_name), 
				finalTitle+getString(R.string.downloaded_click_watch),
				pending);
		
		// pass the notification to the NotificationManager:
		final int HELLO_ID = 19;
		mNotificationMgr.notify(HELLO_ID, mNotificationFinished);
	}

	/**
	 * Synchronized because it is reached from the worker thread and others. On a failed open the
	 * adapter is reset to null, so the next call retries.
	 */
	private synchronized boolean openDownloadDb() {
		boolean ret = true;
		if (mdbAdapter == null) {
			// open the database adapter on first use
			mdbAdapter = new MyDbAdapter(getApplicationContext());
			ret = mdbAdapter.open();
			if (ret == false) mdbAdapter = null;
		}
		return ret;
	}
	
	private synchronized void closeDownloadDb() {
		// close old DB
		if (mdbAdapter != null) {
			mdbAdapter.close();
		}
		mdbAdapter = null;
	}
	
	// Insert or Update DB Only
	private boolean insertDownloaded2Db(String videoId) {
		VideoItem vi = getVideoItemById(videoId);
		if (vi == null) return false;
		
		if (openDownloadDb() == false) return false;

        // Format: 01-11 01:33:00
        SimpleDateFormat defaultSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        String dateString = defaultSdf.format(new Date());
		
		// Format: 0;0;1;1;1;
		String exraInfo = "";
		
		// torrent file priorities
		int[] priorities = vi.getTorrentFilePriorities();
		if (priorities != null) {
			for (int a=0; a<priorities.length; a++) {
				exraInfo += priorities[a];
				exraInfo += ";";
			}
		}
		
		if (vi.isRenameable()) {
			exraInfo += "CanResume";
		}
		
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
		// A negative insert result is treated as the row already existing, and the item is updated
		// instead.
		if (dbResult < 0) {
			return updateDownloaded2Db(vi);
		} else {
			return true;
		}

	}
	
	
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
	
	private void updateDownloadedProgress2Db(){
		final Vector<DownloadItem> dList = mDownloadQueue;
		int sizeDList = dList.size();
		for (int a=0; a<sizeDList; a++) {
			VideoItem vi = dList.get(a).getVideoItem();
			
			// Only clears the pending-progress flag on each queued item. Nothing is written to the
			// database here.
			if (vi != null && vi.needUpdateProgress2Db()) {
				vi.clearUpdateProgress2DbFlag();
			}
		}
	
	}
}
