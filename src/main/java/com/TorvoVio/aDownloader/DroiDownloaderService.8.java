package com.TorvoVio.aDownloader;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.mydb.sqlDbAdapter;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import java.io.File;
import java.util.Vector;

// This excerpt of the service class holds the shutdown sequence, the file and database
// helpers for torrent backups and the imported old data, the connection monitoring
// registration, and a message handler that dispatches incoming messages to the service.
// Members used here that are declared elsewhere in the class:
//   private void releaseFullPower()
//   public void updateStatusBar(boolean forceShow)
//   private synchronized void closeDownloadDb()
//   private boolean insertDownloaded2Db(String itemId)
//   private void updateDownloaded2Db(String itemId, String itemTitle, String itemDesc, long totalSize, long downloadedSize, String url, String savePath, String saveDate, int isTorrent, int itemState, String extra)
//   private void removeFrom2Db(String itemId, int removeFiles)
//   private int handleSetDetails(String itemId, String itemUrl)
//   public static void postThreadCloseDb()
//   public static void postThreadExitProcess()
//   public static void postThreadUpdateDownloaded2Db(VideoItem item)
//   public static void postQueueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] filePriorityList, String torrentDesc, long totalSize, long downloadeSize, int downloadState, boolean canResume, String savePath)
//   public static void postExitProcess()
//   private void callbackShutownUI()
//   private void callbackShowHistory()
//   private void forcePauseAllDownloads()
//   private void forceResumeAllDownloads()
//   private void loadDbHistory()
//   private void reportAllRssFeedSettings()
//   private void removeDbRssFeedSetting(String rssKey)
//   private void saveRssFeedSettingImp(RssFeedSettings feedSetting)
//   private void checkIpFilterUpdate()
public class DroiDownloaderService extends Service 
{
	private static DroiDownloaderService mThis = null;
	
	public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();

	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY = "MSG_TORRENT_REMOVE_FILES_KEY";
		
	private Vector<DownloadItem> mDownloadQueue = null;
	
	private int mShutdwonState;
		
	aReceiver mConnectionReceiver;

	private void saveAndShutdown() {
		// State 2 marks shutdown as already started, so a second call returns at once instead of
		// running the sequence twice.
		if (mShutdwonState == 2) return;
		mShutdwonState = 2;

		updateStatusBar(true);

		// Shutdown runs on its own thread so the caller is not blocked while the torrent engine
		// stops and every queue item is written back to the database.
		Thread shutdownThread = new Thread() {
			
			public void run() {
				// The torrent engine is stopped before the queue is walked, so torrent items are
				// not still changing while their state is saved.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().shutdown(0);
				}
				
				for (int i = 0; i < mDownloadQueue.size(); i++) {
					DownloadItem ditem = mDownloadQueue.get(i);
					// Only non-torrent items that are still downloading are cancelled here;
					// torrent items were already stopped with the engine.
					if (!ditem.getVideoItem().isTorrent() && ditem.isDownloading()) {
						ditem.cancelDownload(0);
					}
					// Items paused by force are saved with state 3 so that this state outlasts the
					// restart.
					if (ditem.isForcePaused()) {
						ditem.getVideoItem().setState(3);
					}
					// Each item's update is posted before the close request below, so all writes
					// are queued ahead of the database close.
					postThreadUpdateDownloaded2Db(ditem.getVideoItem());
				}
				mDownloadQueue.clear();
				// The close is posted only after the queue is cleared and every update is posted;
				// exiting the process is posted last of all.
				postThreadCloseDb();

				releaseFullPower();
				
				postThreadExitProcess();
			}
		};
		shutdownThread.start();
	}

	/**
	 * Makes sure "aDownloaderTmp" exists under the default download path, adding the separator
	 * when the path lacks one.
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
	 * Copies a torrent file into the private data directory as "<torrentId>.torrent" and returns
	 * the new path. For example, id "abc" under data base "/data/x" gives
	 * "/data/x/aDownloaderData/abc.torrent". If the directory cannot be made or the copy fails,
	 * the given path is returned unchanged.
	 */
	private String backupTorrent2DataDir(String pathSrc, String torrentId) {
		String dataDir = MyUtils.getDefaultDataBasePath(this);
		// A trailing slash is added so the subdirectory name is not glued onto the last path part.
		if (!dataDir.endsWith("/")) dataDir += "/";
		String tempDir = dataDir;
		dataDir += "aDownloaderData";
		tempDir += "aDownloaderTmp";
		File file = new File(dataDir);
		// This goes ahead only when the target exists as a directory or was just created.
		if (file.exists() ? file.isDirectory() : file.mkdirs()) {
			String target = dataDir;
			if (!target.endsWith("/")) target += "/";
			target += torrentId + ".torrent";
			// A source that is already the backup is left alone, so it is not deleted just before
			// being copied onto itself.
			if (!pathSrc.equals(target)) {
				File fileTarget = new File(target);
				// Any older backup with the same id is removed before the copy.
				if (fileTarget.exists()) fileTarget.delete();
				
				File fileSrc = new File(pathSrc);
				if (!target.equals(pathSrc) && MyUtils.copyFile(fileSrc, target)) {
					pathSrc = target;
				}
			}
		}
		return pathSrc;
	}
	
	/**
	 * One receiver is registered for network, battery and power plug events, so the handler has to
	 * tell them apart by intent action.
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
	
	private synchronized void stopMonitoringConnection() {
	    // A single unregister removes the receiver from all four filters registered above.
	    unregisterReceiver(mConnectionReceiver);
	}
	
	private void importOldDbData() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The default of true means the import runs on the first launch that has no stored flag.
		boolean is_first_run_import_db = myPrefs.getBoolean("pref_first_run_import_db", true);
		if (is_first_run_import_db) {
			// The flag is cleared before importing, so the import is tried at most once even if
			// opening or copying fails later.
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putBoolean("pref_first_run_import_db", false);	// import only once
			editor.commit();

			MyDbAdapter myDb = new MyDbAdapter(getBaseContext());
			sqlDbAdapter sqlDb = new sqlDbAdapter(getBaseContext());
			if (myDb.open()) {
				if (sqlDb.open()) {
					Cursor cur = sqlDb.fetchDownloaded();
					if (cur != null) {
						if (cur.moveToFirst()) {
							do {
								String itemId = cur.getString(0);
								String itemTitle = cur.getString(1);
								String itmeDesc = cur.getString(2);
								long totalSize = cur.getLong(3);
								long downloadedSize = cur.getLong(4);
								// Old columns 5, 6 and 7 hold url, save path and time in that
								// order. They are read by index here and passed in the order the
								// new table expects.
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
				// myDb is closed only when its open succeeded.
				myDb.close();
			}// open myDb
		} // is first time import db
	}

    /**
     * Runs one service message in the background. It uses the static mThis instance, so the
     * service must have been created before a message is run.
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
    		switch (mMsg.what) {
    		case 27: { // queue a torrent download
    			Bundle myBundle = mMsg.getData();
    			String torrentId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			String torrentPath = myBundle.getString(MSG_TORRENT_PATH_KEY);
    			String torrentTitle = myBundle.getString(MSG_TORRENT_NAME_KEY);
    			int[] selected = myBundle.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
    			String savePath = myBundle.getString("savePath");
    			if (null != torrentPath) {
    				// Magnet links have no file to back up. Torrent file paths are swapped for the
    				// copy in the data directory when the copy works.
    				if (!torrentPath.startsWith("magnet:"))
    					torrentPath = mThis.backupTorrent2DataDir(torrentPath, torrentId);
    				// A newly queued torrent starts with zero sizes, state 0, no description and
    				// no resume data.
    				postQueueTorrentDownload(torrentPath, torrentId, torrentTitle, selected, "", 0, 0, 0, false, savePath);
    			}
    			break;
    		}
    		
    		case 15: { // insert into db
    			Bundle myBundle = mMsg.getData();
    			String itemId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			mThis.insertDownloaded2Db(itemId);
    			break;
    		}
    		case 24: { // update db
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
    			
    			// The title is passed as both title and description.
    			mThis.updateDownloaded2Db(itemId, title, title, totalSize, downloadedSize, url, savePath, saveDate, isTorrent, itemState, extra);
    			break;
    		}
    		case 25: { // remove from db
    			Bundle myBundle = mMsg.getData();
    			String itemId = myBundle.getString(MSG_TORRENT_ID_KEY);
    			int removeFiles = myBundle.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
    			mThis.removeFrom2Db(itemId, removeFiles);
    			break;
    		}
    		
    		case 28: // load history
    			mThis.loadDbHistory();
    			mThis.callbackShowHistory();
    			mThis.checkIpFilterUpdate();
    			break;
    		case 52: // close db
    			mThis.closeDownloadDb();
    			break;
    			
    		case 53: // exit process
    			postExitProcess();
    			break;
    		
    		// 54 does the same work as 28: it loads history, shows it and checks for an ip filter
    		// update.
    		case 54: // load history
    			mThis.loadDbHistory();
    			mThis.callbackShowHistory();
    			mThis.checkIpFilterUpdate();
    			break;
    		case 29: // refresh history
    			mThis.callbackShowHistory();
    			break;
    		case 51: { // set item details
    			Bundle myBundle = mMsg.getData();
    			String torrentId = myBundle.getString("torrentId");
    			String url = myBundle.getString("url");
    			mThis.handleSetDetails(torrentId, url);
    			break;
    		}
    		case 36: // shut down UI
    			mThis.callbackShutownUI();
    			break;
    			
    		case 49: { // save rss feed
    			Bundle myBundle = mMsg.getData();
    			// feedSetting is expected to be a parcelable RssFeedSettings; the cast fails for
    			// any other type.
    			RssFeedSettings feed = (RssFeedSettings)myBundle.getParcelable("feedSetting");
    			mThis.saveRssFeedSettingImp(feed);
    			break;
    		}
    		case 46: // report rss feeds
    			mThis.reportAllRssFeedSettings();
    			break;
    		case 48: { // remove rss feed
    			Bundle myBundle = mMsg.getData();
    			String rssKey = myBundle.getString("rssKey");
    			mThis.removeDbRssFeedSetting(rssKey);
    			break;
    		}
    		case 55: // force pause all
    			mThis.forcePauseAllDownloads();
    			break;
    		case 56: // force resume all
    			mThis.forceResumeAllDownloads();
    			break;
    		}
		}
    }

}// class
