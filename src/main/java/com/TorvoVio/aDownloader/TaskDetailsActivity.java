/*
 * Shows the details of one download task. A one-row list shows the task itself, and a pager of
 * tabs below it shows the general, files, peers, trackers and logging views, with an options menu
 * that acts on the task. On resume it starts and binds the download service; once connected, it
 * registers its callback stub and tells the service which task to report details for. Most
 * callbacks drop reports whose id differs from the current task's unique id, look up the tab
 * fragment by tag on first use, and push the data into it. User actions go back to the service as
 * calls keyed by that unique id, and on destroy the detail target is cleared and the callback
 * unregistered before unbinding.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.TorvoVio.aDownloader.uictrls.TabsAdapter;
import com.TorvoVio.aDownloader.util.ApiFeatures;
import com.TorvoVio.aDownloader.util.UIUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskDetailsActivity extends SherlockFragmentActivity implements DetailsFragment.TorrentFilesFragment.OnUpdateFilePriority, EditTrackersFragment.OnTrackersChanged{
	private static String TAG = "TaskDetailsActivity";
	/**
	 * Static handle to the most recently created instance, set in onCreate and returned by
	 * getInstance. Toasts and the delete dialog use it as their context.
	 */
	private static TaskDetailsActivity mThis = null;
	/**
	 * Computed in onCreate from the display rotation and then copied into DroiDownloader's static
	 * of the same name.
	 */
	public static boolean mIsLandscape = false;
	/**
	 * Restored from the saved bundle when the activity is recreated; otherwise derived in onCreate
	 * from mPrefUiLayout and whether the device counts as a tablet.
	 */
	public static int mFinalUiLayout = 2; // 1 - Use Tabs for Transfers,Search,Log.  2 - Use Tabs for Search,and list view for Transfers,Log
	/**
	 * loadPreferences fills an empty value with the default save path and appends the trailing
	 * slash if it is missing.
	 */
	public static String mPrefDefaultDownloadPath = "";//full path with "/" at the end
	public static String mPrefRecentDownloadPath = "";
	public static int mPrefTheme = 1;//1: default theme, 2: light, 3: light with dark action bar
		
	private boolean mIsTablet = false;
	/**
	 * Layout preference parsed from a string preference. In onCreate, 1 means tabs everywhere, 3
	 * means tabs only on tablets, and any other value means the list layout.
	 */
	private int mPrefUiLayout = 3;
	
	private TabHost mTabHost;
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    
	/**
	 * Message codes shared across the app; the handler below acts only on
	 * MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG and MSG_POST_SHOW_HTTP_GENERAL_INFO, and every other
	 * code falls into its default branch.
	 */
	public final static int REPORT_MSG_DOWNLOAD_ERROR         = 2;
	public final static int REPORT_MSG_DOWNLOAD_PROGRESS   = 3;
	public final static int REPORT_MSG_DOWNLOAD_FINISHED   = 4;
	public final static int REPORT_MSG_PARSE_TORRENT_READY = 5;
	public final static int MSG_POST_PARSE_TORRENT_REQ         = 6;
	public final static int MSG_NETWORK_STATUS_CHANGED            = 7;	
	public final static int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	public final static int MSG_DOWNLOAD_TORRENT_SUCCEED        = 9;	
	public final static int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public final static int MSG_SAVE_SORT_TYPE_IN_THREAD         = 11;
	public final static int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY   = 12;
	public final static int MSG_RSS_ITEMS_RETRIEVED  			   = 13;
	public final static int MSG_RSS_ITEMS_RETRIEVE_ERROR  		   = 14;
	public final static int MSG_AUTO_ADD_TORRENT  		   = 15;
	
	public final static int MSG_POST_SET_DETAILS_TORRENT = 16;
	public final static int MSG_POST_SWITCH_VIEW         = 17;
	public final static int MSG_POST_VIEW_TASK_DETAILS   = 18;
	public final static int MSG_POST_SHOW_HTTP_GENERAL_INFO   = 19;

	
	/**
	 * Values stored in the "pref_ui_theme_key" preference; onCreate and loadPreferences map each
	 * one to an ActionBarSherlock style, and other values keep the default style.
	 */
	public final static int THEME_DEFAULT  = 1;
	public final static int THEME_LIGHT    = 2;
	public final static int THEME_DARK_LIGHT = 3;
	
	/**
	 * Menu ids are also passed as the order argument of menu.add, so the action bar sorts items by
	 * these numbers.
	 */
	public final static int MENU_PAUSE_RESUME_ID   = 10;
	public final static int MENU_STOP_ID   = 11;
	public final static int MENU_DELETE_ID = 13;
	public final static int MENU_DELETE_TASK_ID = 14;
	public final static int MENU_DELETE_ALL_ID = 15;
	public final static int MENU_REDOWNLOAD_ID = 16;
	public final static int MENU_RECHECK_ID = 17;
	public final static int MENU_REANOUNCE_ID = 18;
	
	ClipboardManager mClipboard = null;//mClipboard used to set text to clipboard
	
	/**
	 * The single task shown by this screen. It comes from the saved bundle on recreation, or else
	 * from the launching intent's "DETAILS_TORRENT" extra. onCreate dereferences it while building
	 * tabs, so one of the two must supply it.
	 */
	private Torrent mCurrentTorrent = null;
	
	private ListView mDetailsTorrentListView = null;
	private TorrentListAdapter mDetailsTorrentListAdpater = null;
	/**
	 * Set by the service's onDownloadPausedOnConditions callback; while true,
	 * checkDownloadConditions blocks pause/resume, recheck and reannounce and shows a toast.
	 */
	private boolean mDownloadPausedOnConditions = false;
	
	/**
	 * Fills a tab the first time it becomes visible with no data. For torrent tasks it only asks
	 * the service to report details for the current task, and the data then arrives through the
	 * callback stub. HTTP tasks have no torrent metadata, so the general tab is filled straight
	 * from the task's own fields, with -1 and null for the piece and creator values.
	 */
	private TabsAdapter.OnTabChanged mOnDetailsTabChangedLisener = new TabsAdapter.OnTabChanged()
	{
		@Override 
		public void onTabChanged (String tabId){
			if(null != tabId && tabId.equals("general"))
			{
				// Fragments are looked up lazily by tab tag and cached; the lookup can still
				// return null when the page has not been created yet.
				if(null == mGeneralFragment)
				{
					mGeneralFragment = ((DetailsFragment.GeneralFragment)mTabsAdapter.getItemByTag("general"));
				}
				// A non-empty list means the tab already has data, so nothing is requested again
				// on repeated tab switches.
				if(null != mGeneralFragment && mGeneralFragment.isEmptyList())
				{
					if(mCurrentTorrent.isHttp())
					{
						mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
						
						mGeneralFragment.updateTaskInfo(mCurrentTorrent.getUrl(),
				               mCurrentTorrent.getUniqueID(),
				                mCurrentTorrent.getName(),
				                 mCurrentTorrent.getTotalSize(),
				                 -1,//mInfoPieceLength,
				                 -1,//mInfoNumPieces,
				                 null,//mInfoCreator,
				                 null,//mInfoCreatedDate,
				                 null);//mInfoComment);
						
					}
					else
						setReportingDetailsTorrentId();
				}
				else
				{
					// The general fragment is not available yet for an HTTP task, so a retry is
					// posted 100 ms later. The handler repeats the lookup and the fill, and it
					// does nothing if the fragment is still missing.
					if(null == mGeneralFragment && mCurrentTorrent.isHttp())
					{
						Message msg = new Message();
						msg.what =  MSG_POST_SHOW_HTTP_GENERAL_INFO;
						mHandler.sendMessageDelayed(msg,100);
					}
				}
				
			}
			else if(null != tabId && tabId.equals("files"))
			{
				if(null == mFilesFragment)
				{
					mFilesFragment = ((DetailsFragment.TorrentFilesFragment)mTabsAdapter.getItemByTag("files"));
				}
				
				// Files and trackers tabs get data only from the service, so an empty list just
				// re-sends the detail request.
				if(null != mFilesFragment &&  mFilesFragment.isEmptyList())
					setReportingDetailsTorrentId();
			}
			else if(null != tabId && tabId.equals("trackers"))
			{
				if(null == mTrackerFragment)
				{
					mTrackerFragment = ((DetailsFragment.TrackerFragment)mTabsAdapter.getItemByTag("trackers"));
				}
				if(null != mTrackerFragment && mTrackerFragment.isEmptyList())
					setReportingDetailsTorrentId();
			}
			
		}
   } ;
   
    /**
     * Cached tab fragments. onSaveInstanceState stores each non-null one through the fragment
     * manager under a "*_fragment" key, and onCreate restores them so TabsAdapter can reuse them
     * instead of creating new ones.
     */
    private DetailsFragment.PeersFragment mPeersFragment = null;
    private DetailsFragment.TorrentFilesFragment mFilesFragment = null;
    private DetailsFragment.TrackerFragment mTrackerFragment = null;
    private DetailsFragment.GeneralFragment mGeneralFragment = null;
    private DetailsFragment.LogFragment mLogFragment = null;
	
	/**
	 * Callback stub the service calls with progress, metadata and alerts. It reads and writes
	 * mCurrentTorrent and the cached fragments that the rest of the activity also uses.
	 */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {		
		@Override
		public void onDownloadFinished(String itemId, String url, String title,
				long itemSize, String savePath,String saveDate,boolean isHttp) throws RemoteException {			
			// Reports for any task other than the one on screen are ignored, as are reports with
			// an empty id or arriving before a task is known.
			if(null == itemId || itemId.length() == 0 || null == mCurrentTorrent || !itemId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			if(null != mCurrentTorrent)
			{
				// Sets the status to whatever TorrentStatus maps library code 4 to, and records
				// where and when the download was saved.
				mCurrentTorrent.setStatusCode(TorrentStatus.mapLibTorrentCode(4));
				mCurrentTorrent.updateValuesOnFinished(savePath, saveDate);
			}

			// Rebuilds the options menu so onCreateOptionsMenu can pick its items from the task's
			// new status.
			TaskDetailsActivity.this.invalidateOptionsMenu();
		}
		
		@Override
		public void onDownloadError(String itemId, String title,boolean isHttp)
				throws RemoteException {
			
			if(null == itemId || itemId.length() == 0 || null == mCurrentTorrent || !itemId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			Torrent tToUpdate = null;
			if(null != mCurrentTorrent)
			{
				tToUpdate = mCurrentTorrent;
				// Each error report for the shown task bumps that task's retry counter; no UI is
				// refreshed here.
				tToUpdate.incErrorRetry();
				
			}
		}
		
		@Override
		public void onDownloadProcess(String itemId,String url, String title,String saveDir, int state,
				long totalSize, long uploaded, float progress, int dlrate, int uprate,
				int totalpeers, int connectedpeers, float ratio, int totalSeeders, int connectedSeeders,float availability)
				throws RemoteException {

			if(null == itemId || itemId.length() == 0 || null == mCurrentTorrent || !itemId.equals(mCurrentTorrent.getUniqueID()))
				return;
			// The active flag is captured before the update so that a change from inactive to
			// active can be detected afterward.
			boolean origActive = mCurrentTorrent.isActive();
			
			if(null == mGeneralFragment)
			{
				mGeneralFragment = ((DetailsFragment.GeneralFragment)mTabsAdapter.getItemByTag("general"));
			}
			
			// Pause/stop ability is captured before the update so the menu is rebuilt only when
			// one of them actually changes, not on every progress report.
			boolean preCanPaus = mCurrentTorrent.canPause();
			boolean preCanStop = mCurrentTorrent.canStop();
			// Downloaded bytes are derived as totalSize times progress, truncated to a long; for
			// example, 2,000,000 bytes at progress 0.25 gives 500,000. connectedpeers is passed
			// for two arguments, and 0 is passed for another.
			mCurrentTorrent.updateValues(TorrentStatus.mapLibTorrentCode(state), dlrate, uprate, 0, connectedpeers, connectedpeers, totalpeers, (long)(totalSize * progress), uploaded, totalSize, progress,ratio,totalSeeders,connectedSeeders);
			// When a task becomes active, the detail request is re-sent so the service begins
			// reporting files, peers and trackers for it.
			if(mCurrentTorrent.isActive() && !origActive)
			{
				setReportingDetailsTorrentId();
			}
			
			if(preCanPaus != mCurrentTorrent.canPause() || preCanStop != mCurrentTorrent.canStop())
				TaskDetailsActivity.this.invalidateOptionsMenu();
		}

		@Override
		public void onParseTorrentReady(String torrentPath, String itemId,
				String itemTitle, String itemDesc, String[] fileNameList,
				long[] fileSizeList) throws RemoteException {
			;//do nothing for now
		}

		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
			// Runs after a round of progress reports. It redraws the task row, then lets the
			// peers, files and tracker fragments refresh. Nothing happens before onCreate has
			// created the list view and adapter.
			if(null != mDetailsTorrentListAdpater && null != mDetailsTorrentListView)
			{
				mDetailsTorrentListAdpater.notifyDataSetChanged();
				mDetailsTorrentListView.invalidate();
				
				if(null == mPeersFragment)
				{
					mPeersFragment = ((DetailsFragment.PeersFragment)mTabsAdapter.getItemByTag("peers"));
				}
				if(null != mPeersFragment)
					mPeersFragment.onUpdateDownloadProcessFinished();
				
				if(null == mFilesFragment)
				{
					mFilesFragment = ((DetailsFragment.TorrentFilesFragment)mTabsAdapter.getItemByTag("files"));
				}
				if(null != mFilesFragment)
					mFilesFragment.onUpdateDownloadProcessFinished();
				
				if(null == mTrackerFragment)
				{
					mTrackerFragment = ((DetailsFragment.TrackerFragment)mTabsAdapter.getItemByTag("trackers"));
				}
				if(null != mTrackerFragment)
					mTrackerFragment.onUpdateDownloadProcessFinished();
			}
		}

		@Override
		public void onLoadIpFilterProgress(int progress, int totalSections)
				throws RemoteException {
			;
		}

		@Override
		public void onReportTorrentInfo(String torrentPath,String itemId,String itemTitle,long totalSize,
				int pieceLength, int numPieces, String creator, String createDate,String itemDesc, String[] fileNameList, 
				long[] fileSizeList, String[] trackerUrlList, int[] trackerTierList)
				throws RemoteException {
			
			// Carries no id filter, unlike the progress callbacks. It pushes the torrent metadata
			// into the general, files and trackers tabs, and whichever fragments are not yet
			// available are skipped.
			if(null == mGeneralFragment)
			{
				mGeneralFragment = ((DetailsFragment.GeneralFragment)mTabsAdapter.getItemByTag("general"));
			}
			if(null != mGeneralFragment)
			{
				mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
				mGeneralFragment.updateTaskInfo(torrentPath, itemId, itemTitle, 
		                 totalSize,
		                pieceLength,
		                 numPieces,
		                creator,
		                createDate,
		                 itemDesc);
			}
			
			if(null == mFilesFragment)
			{
				mFilesFragment = ((DetailsFragment.TorrentFilesFragment)mTabsAdapter.getItemByTag("files"));
			}
			if(null != mFilesFragment)
			{
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				// Only names and sizes are known at this point, so the index, downloaded and
				// priority arrays are passed as null.
				mFilesFragment.updateTorrentFileEx(itemId, fileNameList, null, fileSizeList,null, null);
			}
			if(null == mTrackerFragment)
			{
				mTrackerFragment = ((DetailsFragment.TrackerFragment)mTabsAdapter.getItemByTag("trackers"));
			}
			if(null != mTrackerFragment)
			{
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				mTrackerFragment.updateTrackerInfo(itemId, trackerUrlList, trackerTierList);
			}
		}

		@Override
		public void onShutdownBusy() throws RemoteException {
			;//do nothing
		}

		@Override
		public void onTorrentFilesProcess(String torrentId, String fileName,
				int fileIndex, long totalSize, long downloaded,int priority)
				throws RemoteException {
			// Per-file progress for the shown task, forwarded to the files tab along with the
			// current task object.
			if(null == torrentId || torrentId.length() == 0 || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			if(null == mFilesFragment)
			{
				mFilesFragment = ((DetailsFragment.TorrentFilesFragment)mTabsAdapter.getItemByTag("files"));
			}
			if(null != mFilesFragment)
			{
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				mFilesFragment.updateTorrentFile(torrentId,fileName,fileIndex,totalSize,downloaded,priority);
			}
			
		}

		
		@Override
		public void onTorrentTrackerStatus(String torrentId, String details,
				int index, int type, int status,int tier,long next)
				throws RemoteException {
			// Status of a single tracker entry, forwarded to the tracker tab together with its
			// tier and the next value.
			if(null == torrentId || torrentId.length() == 0 || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			if(null == mTrackerFragment)
			{
				mTrackerFragment = ((DetailsFragment.TrackerFragment)mTabsAdapter.getItemByTag("trackers"));
			}
			if(null != mTrackerFragment)
			{
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				mTrackerFragment.updateTrackerInfo2(torrentId,details,index,type,status,tier,next);
			}
			
		}

		@Override
		public void onTorrentPeersStatus(String torrentId, int peerIndex,String peerIP, String country, int dlrate,
				int uprate, String client, int type, int status)
				throws RemoteException {
			// Single-peer update; the peers tab exists only for tasks that cannot be redownloaded,
			// so the lookup may return null and the update is dropped.
			if((null == torrentId || torrentId.length() == 0) || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			if(null == mPeersFragment)
			{
				mPeersFragment = ((DetailsFragment.PeersFragment)mTabsAdapter.getItemByTag("peers"));
			}
			if(null != mPeersFragment)
			{
				mPeersFragment.updatePeersInfo(torrentId, peerIndex, peerIP, country, dlrate, uprate, client, type, status);
			}
		}

		@Override
		public void onTorrentFilesProcessEx(String torrentId,
				String[] fileNameList,int[] fileIndexList, long[] totalSizeList, long[] downloadedList,
				int[] priorityList) throws RemoteException {
			// Batched file progress: the parallel arrays are handed unchanged to the files
			// fragment, which pairs entries by position.
			if(null == torrentId || torrentId.length() == 0 || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			if(null == mFilesFragment)
			{
				mFilesFragment = ((DetailsFragment.TorrentFilesFragment)mTabsAdapter.getItemByTag("files"));
			}
			if(null != mFilesFragment)
			{
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				mFilesFragment.updateTorrentFileEx(torrentId,fileNameList,fileIndexList,totalSizeList,downloadedList,priorityList);
			}
		}

		@Override
		public void onTorrentTrackerStatusEx(String torrentId,
				String[] detailsList, int[] indexList, int[] typeList, int[] statusList,int[] tierList,long[] nextList)
				throws RemoteException {
			// Batched tracker status, with parallel arrays paired by position, for the shown task
			// only.
			if(null == torrentId || torrentId.length() == 0 || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			if(null == mTrackerFragment)
			{
				mTrackerFragment = ((DetailsFragment.TrackerFragment)mTabsAdapter.getItemByTag("trackers"));
			}
			if(null != mTrackerFragment)
			{
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				mTrackerFragment.updateTrackerInfoEx(torrentId,detailsList,indexList,typeList,statusList,tierList,nextList);
			}			
		}

		@Override
		public void onTorrentPeersStatusEx(String torrentId, int[] peerIndexList,
				String[] peerIPList, String[] countryList, int[] dlrateList,
				int[] uprateList,long[] downloadedList, long[] uploadedList, int[] progressList,String[] clientList, int[] typeList, int[] statusList)
				throws RemoteException {
			// Batched peer list for the shown task; the arrays are forwarded as-is to the peers
			// fragment.
			if((null == torrentId || torrentId.length() == 0) || null == mCurrentTorrent || !torrentId.equals(mCurrentTorrent.getUniqueID()))
				return;
			
			if(null == mPeersFragment)
			{
				mPeersFragment = ((DetailsFragment.PeersFragment)mTabsAdapter.getItemByTag("peers"));
			}
			if(null != mPeersFragment)
			{
				
				mPeersFragment.updatePeersInfoEx(torrentId,peerIndexList,peerIPList,countryList,dlrateList,uprateList,downloadedList,uploadedList,progressList,clientList,typeList,statusList);
			}	
		}
		@Override
		public void onReportRssFeedSettings(
				List<RssFeedSettings> rssFeedSettingList)
				throws RemoteException {
		}

		@Override
		public void onAlert(long timeStamp,int category,String torrentId,String message)
				throws RemoteException {
			
			// Alerts are shown only while logging is enabled. The logs tab is added only when
			// logging is on and the task cannot be redownloaded, so otherwise the lookup returns
			// null and the alert is dropped. This callback does not filter by task id.
			if(DroiDownloader.mEnableLogging)
			{
				if(null == mLogFragment)
				{
					mLogFragment = ((DetailsFragment.LogFragment)mTabsAdapter.getItemByTag("logs"));
				}
				if(null != mLogFragment)
					mLogFragment.AddLog(timeStamp,category,torrentId,message);
			}
		}//end onAlert

		@Override
		public void onDownloadPausedOnConditions(int isPaused, String strMessage)
				throws RemoteException {
			// Only 1 means paused; any other value clears the flag.
			mDownloadPausedOnConditions = isPaused == 1 ? true:false;
		}
		@Override
		public void onMagnetLinkReady(String torrentId, String torrentName, String link)
				throws RemoteException {
		}
	};//end IaDownloaderCbk.Stub() {

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every call through it
	 * is guarded by a null check.
	 */
	private IaDownloaderService mService = null;
	DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();
	/**
	 * Reference count for setProgressBar: each enable adds one, each disable subtracts one, and
	 * the spinner hides once the count reaches zero or below.
	 */
	private int mTipRefCount = 0;//0 means no tip text displayed,should hide progressbar
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what)
			{
			case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
			{
				// The error text, when non-empty, is appended after a colon to the generic "cannot
				// download" string.
				String errText = msg.getData().getString("message");
				if(null != errText && errText.length() > 0)
				{
					Toast.makeText(mThis, 
							mThis.getString(R.string.cannot_download_torrent) + ":" + errText, 
							Toast.LENGTH_SHORT).show();
						
				}
				else
				{
					Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case MSG_POST_SHOW_HTTP_GENERAL_INFO:
			{
				if(null == mGeneralFragment)
				{
					mGeneralFragment = ((DetailsFragment.GeneralFragment)mTabsAdapter.getItemByTag("general"));
				}
				// Delayed retry for the HTTP general tab. It fills the tab only if the fragment
				// now exists and is still empty, so it never overwrites data that arrived in the
				// meantime.
				if(null != mGeneralFragment && mGeneralFragment.isEmptyList() && mCurrentTorrent.isHttp())
				{

					mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
					mGeneralFragment.updateTaskInfo(mCurrentTorrent.getUrl(),
			               mCurrentTorrent.getUniqueID(),
			                mCurrentTorrent.getName(),
			                 mCurrentTorrent.getTotalSize(),
			                 -1,//mInfoPieceLength,
			                 -1,//mInfoNumPieces,
			                 null,//mInfoCreator,
			                 null,//mInfoCreatedDate,
			                 null);//mInfoComment);
					
				}
				break;
			}
			default:
				break;
			}			
		}
	};

	//put torrent into this list after user clicked "Remove Task" or "Remove Task and Files" item
	//cleared on canceled click
	private List<Torrent> mToDeleteTorrents = null;
	
	/**
	 * Search proxy settings filled by loadPreferences. Port and type are stored as strings and
	 * parsed with Integer.valueOf, which throws NumberFormatException on non-numeric text.
	 */
	private boolean mPrefEnableSearchProxy = false;
	private String mPrefProxyHost = null;
	private int mPrefProxyPort = 0;
	private int mPrefProxyType = 1;
	private String mPrefProxyUser = null;
	private String mPrefProxyPass = null;
	
	/**
	 * Cleared by savePreferences when it runs from onPause.
	 */
	private boolean mNeedSavePreferences = false;
	
	/**
	 * Overwritten by loadPreferences with the "pref_default_task_category" value, which defaults
	 * to 1.
	 */
	private int mCurrentTaskCategory = 0;//default download category
	private boolean mAppRated = false;
	private boolean mRateAppConditionMatched = false;
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static TaskDetailsActivity getInstance()
	{
		return mThis;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme and window features are chosen before super.onCreate and setContentView,
		// because Android requires window features to be requested before content is added.
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		//pre load needed preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme preference is stored as a string, so it is parsed here; a non-numeric value
		// would throw NumberFormatException.
		mPrefTheme = Integer.valueOf(sharedPref.getString("pref_ui_theme_key", "1"));
		if(mPrefTheme == THEME_DEFAULT)
			theme = R.style.Theme_Sherlock_ForceOverflow;
		else if(mPrefTheme == THEME_LIGHT)
			theme = R.style.Theme_Sherlock_Light_ForceOverflow;
		else if(mPrefTheme == THEME_DARK_LIGHT)
			theme = R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow;
		
		// The overflow hack is applied only from API 12 onward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			forceOverFlowMenu();
		
		setTheme(theme);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		mThis = this;

		mIsTablet = UIUtils.isTablet(this.getResources());
		
		ApiFeatures.getInstance();//init for api detection
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// On API 8 and later, rotation 0 or 180 counts as landscape, and the flag is then inverted
		// for phones. A phone at rotation 0 therefore gives false, and a tablet at rotation 0
		// gives true. Older releases compare getOrientation() with 2.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
		{
			int rotation= display.getRotation(); 
			mIsLandscape = rotation== Surface.ROTATION_0|| rotation== Surface.ROTATION_180; 
			
			if(!mIsTablet)//swap orientation value for phone
				mIsLandscape = !mIsLandscape;
		}
		else
		{
			int orientation = display.getOrientation(); 
			mIsLandscape = orientation == 2 ;
		}
		
		loadPreferences();
		
		// A saved value wins over the preferences, so the layout stays the same across a rotation
		// even if the preference changed meanwhile.
		if(null != savedInstanceState)
		{
			mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
		}
		else
		{
			// Examples: preference 1 gives layout 1 on any device; preference 3 gives 1 on a
			// tablet and 2 on a phone; preference 2 always gives 2.
			boolean useTabforAll = mPrefUiLayout == 1 || (mPrefUiLayout == 3 && mIsTablet);
			mFinalUiLayout = useTabforAll ? 1:2;
		}
		
		DroiDownloader.mFinalUiLayout = mFinalUiLayout;
		DroiDownloader.mIsLandscape = mIsLandscape;
		
		setContentView(R.layout.fragment_details);
		
		mDetailsTorrentListView = (ListView)findViewById(R.id.details_torrent);
		List<Torrent> torrents = new ArrayList<Torrent>();
		// The adapter holds only the current task, and no listeners are attached. Disabling the
		// list makes the row display-only.
		mDetailsTorrentListAdpater = new TorrentListAdapter(this,torrents,null,null);//we need no touch feedback,multi selecting here
		mDetailsTorrentListAdpater.setShowMultiSelect(false);
		mDetailsTorrentListView.setAdapter(mDetailsTorrentListAdpater);
		mDetailsTorrentListView.setEnabled(false);
		mDetailsTorrentListView.setDrawingCacheEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mDetailsTorrentListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();

        mViewPager = (ViewPager)findViewById(R.id.details_pager);
        // Keeps up to five pages on each side alive. With at most five tabs, every tab fragment
        // stays created, so service callbacks can reach tabs that are not on screen.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setDrawingCacheEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mViewPager.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.setOnTabChanged(mOnDetailsTabChangedLisener );
        
        // On recreation, the task and the previously created fragments come back from the bundle
        // before the tabs are added, so TabsAdapter receives the existing instances.
        if(null != savedInstanceState)
        {
        	mCurrentTorrent = (Torrent)savedInstanceState.getParcelable("mCurrentTorrent");
        	mGeneralFragment = (DetailsFragment.GeneralFragment)getSupportFragmentManager().getFragment(savedInstanceState, "general_fragment");
        	mFilesFragment = (DetailsFragment.TorrentFilesFragment)getSupportFragmentManager().getFragment(savedInstanceState, "files_fragment");
        	mPeersFragment = (DetailsFragment.PeersFragment)getSupportFragmentManager().getFragment(savedInstanceState, "peers_fragment");
        	mTrackerFragment = (DetailsFragment.TrackerFragment)getSupportFragmentManager().getFragment(savedInstanceState, "trackers_fragment");
        	mLogFragment = (DetailsFragment.LogFragment)getSupportFragmentManager().getFragment(savedInstanceState, "logs_fragment");
        }
       
        if(null == mCurrentTorrent && null != getIntent())
		{
        	mCurrentTorrent = getIntent().getParcelableExtra("DETAILS_TORRENT");
		}
        
        // The general tab is always present. Torrent tasks also get files and trackers, and peers
        // and logging only when the task cannot be redownloaded. Tags missing from this set make
        // the later getItemByTag lookups return null.
        mTabsAdapter.addTab(mTabHost.newTabSpec("general").setIndicator("General"),
                DetailsFragment.GeneralFragment.class, null,mGeneralFragment);
        if(!mCurrentTorrent.isHttp()) 
        {
	        mTabsAdapter.addTab(mTabHost.newTabSpec("files").setIndicator("Files"),
	                DetailsFragment.TorrentFilesFragment.class, null,mFilesFragment);
	        if(!mCurrentTorrent.canRedownload()) 
	        {
		        mTabsAdapter.addTab(mTabHost.newTabSpec("peers").setIndicator("Peers"),
		                DetailsFragment.PeersFragment.class, null,mPeersFragment);
	        }
	        mTabsAdapter.addTab(mTabHost.newTabSpec("trackers").setIndicator("Tracker"),
	                DetailsFragment.TrackerFragment.class, null,mTrackerFragment);
	        
	        if(DroiDownloader.mEnableLogging && (!mCurrentTorrent.canRedownload()))
	        {
	        	mTabsAdapter.addTab(mTabHost.newTabSpec("logs").setIndicator("Logging"),
	                DetailsFragment.LogFragment.class, null,mLogFragment);
	        }
        }
        mClipboard = ( ClipboardManager ) getSystemService(CLIPBOARD_SERVICE);
        
		if(mIsLandscape)
			;
		
    	// Phones hide the title to leave room for the action items.
    	if(!mIsTablet)
    	{
    		getSupportActionBar().setDisplayShowTitleEnabled(false);
    	}
		
		// The up affordance is handled in onOptionsItemSelected, where android.R.id.home finishes
		// the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// A null bundle marks a fresh start, which handleIntent requires before it acts on a
		// search.
		handleIntent(getIntent(),savedInstanceState);
		
		
    	// The task row is added last, after the tabs are built.
    	if(null != mCurrentTorrent)
    		mDetailsTorrentListAdpater.add(mCurrentTorrent);
	}
	
	//for menu button always shows in action bar
	private void forceOverFlowMenu() {  
	    // Uses reflection to set ViewConfiguration's private static permanent-menu-key flag to
	    // false, so the action bar shows an overflow button even on devices with a hardware menu
	    // key. Any failure, such as the field being absent, is swallowed, and the menu then
	    // behaves as the platform decides.
	    try {  
	        ViewConfiguration config = ViewConfiguration.get(this);  
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");  
	        if(menuKeyField != null) {  
	            menuKeyField.setAccessible(true);  
	            menuKeyField.setBoolean(config, false);  
	        }  
	    } catch (Exception e) {  
	    }  
	    
	}
	
	//called when the search intent received
	@Override
	protected void onNewIntent (Intent intent)
	{
		// Replaces the stored intent so later getIntent calls see the new one, then processes it
		// like a fresh start.
		setIntent(intent);
		handleIntent(intent,null);
	}
	
	private boolean isLaunchedFromHistory(Intent startIntent)
	{
		// True when the system relaunched the activity from the recent-tasks list.
		return (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}
	
	private void handleIntent(Intent startIntent,Bundle savedInstanceState)
	{
		if(null != startIntent)
		{
			boolean startedFromHistory = isLaunchedFromHistory(startIntent);
			
			String szIntentAction = startIntent.getAction();
			// Acts only on a fresh ACTION_SEARCH that was not relaunched from recents and not
			// restored from state, so rotation or a relaunch does not repeat the search. The query
			// is saved to the recent-suggestions provider and then handed to SearchActivity in the
			// "SEARCH_KEYWORKD" extra.
			if( !startedFromHistory && savedInstanceState == null && (null != szIntentAction) 
				&& Intent.ACTION_SEARCH.equals(szIntentAction))
			{					
				String szQuery = startIntent.getStringExtra(SearchManager.QUERY);
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(TaskDetailsActivity.this,
						"com.TorvoVio.aDownloader.search.SearchHistoryProvider", 1);
				suggestions.saveRecentQuery(szQuery, null);
				
				Intent i = new Intent();
				i.putExtra("SEARCH_KEYWORKD", szQuery);
				
				i.setClass(this, SearchActivity.class);
			    startActivity(i);
			}//end if ACTION_SEARCH
		}
	}//end handleIntent
		
	private void loadPreferences()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Reads every preference this screen uses; it runs from onCreate before the content view
		// is set.
		mPrefUiLayout = Integer.valueOf(sharedPref.getString("pref_ui_layout_key", "3"));
		mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
		// An empty download path is replaced with the default one and persisted. The trailing
		// slash is added afterward, in memory only; for example, "/sdcard/dl" becomes
		// "/sdcard/dl/".
		if(mPrefDefaultDownloadPath.length() == 0)
		{
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		
		if(!mPrefDefaultDownloadPath.endsWith("/"))
		{
			mPrefDefaultDownloadPath += "/";
		}
		
		// The recent path gets the same defaulting and persisting, but no trailing slash is added.
		mPrefRecentDownloadPath = sharedPref.getString("pref_recent_download_path_key", "");
		if(mPrefRecentDownloadPath.length() == 0)
		{
			mPrefRecentDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
			editor.commit();
		}
		
		// Applies the same theme mapping as onCreate a second time.
		mPrefTheme = Integer.valueOf(sharedPref.getString("pref_ui_theme_key", "1"));
		if(mPrefTheme == THEME_DEFAULT)
			setTheme(R.style.Theme_Sherlock_ForceOverflow);
		else if(mPrefTheme == THEME_LIGHT)
			setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
		else if(mPrefTheme == THEME_DARK_LIGHT)
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		
		mCurrentTaskCategory = sharedPref.getInt("pref_default_task_category", 1);

		mPrefEnableSearchProxy = sharedPref.getBoolean("pref_search_use_proxy_key", false);
		mPrefProxyHost = sharedPref.getString("pref_proxy_host_key", "");
		mPrefProxyPort = Integer.valueOf(sharedPref.getString("pref_proxy_port_key", "0"));
		mPrefProxyType = Integer.valueOf(sharedPref.getString("pref_proxy_type_key", "1"));
		mPrefProxyUser = sharedPref.getString("pref_proxy_user_key", "");
		mPrefProxyPass = sharedPref.getString("pref_proxy_pass_key", "");
		
		// When already bound, the service is told to reload its own preferences; during onCreate
		// mService is still null, so this step does nothing there.
		if(null != mService)
		{
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
    protected void onResume ()
    {
        super.onResume();
        
        // Binding happens on every resume, but bind2DownloadService does nothing once mService is
        // set.
        bind2DownloadService();
    }
    
    @Override
    protected void onPause() 
    {
    	// Runs before super.onPause, and it acts only when mNeedSavePreferences is set.
    	savePreferences();
    	
    	super.onPause();
    }
	
	@Override 
	protected void onDestroy()
    {
		// The binding lasts until destroy, not pause, so callbacks keep updating the fragments
		// while the activity is in the background.
		unbindDownloadService();
	    
	    super.onDestroy();
    }
	
    private boolean handleBackkey()
    {
    	// Always false, so onKeyDown passes Back on to the default handling.
    	return false;
    }
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) 
 	{
		boolean ret = false;
		
 		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// With no break when handleBackkey returns false, control falls through into
				// default and the superclass handles Back.
				if( handleBackkey())
				{
					ret = true;
					break;
				}

			default:
				ret = super.onKeyDown(keyCode, event);
 				break;
		}
		
 		return ret;
 	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    	    
	    // Saves the layout choice, the task and every fragment created so far; onCreate reads them
	    // back under the same keys.
	    outState.putInt("mFinalUiLayout", mFinalUiLayout);
	    
	    outState.putParcelable("mCurrentTorrent", mCurrentTorrent);
	    if(null != mGeneralFragment)
	    	getSupportFragmentManager().putFragment(outState, "general_fragment", mGeneralFragment);
	    if(null != mFilesFragment)
	    	getSupportFragmentManager().putFragment(outState, "files_fragment", mFilesFragment);
	    if(null != mPeersFragment)
	    	getSupportFragmentManager().putFragment(outState, "peers_fragment", mPeersFragment);
	    if(null != mTrackerFragment)
	    	getSupportFragmentManager().putFragment(outState, "trackers_fragment", mTrackerFragment);
	    if(null != mLogFragment)
	    	getSupportFragmentManager().putFragment(outState, "logs_fragment", mLogFragment);
	}
	
	/**
	 * Finds the task with the given id in the list adapter and updates it, or creates and adds a
	 * new one. It returns null when the id is empty, differs from the current task, or the adapter
	 * does not exist. A new task gets id 0, row index -1, availability 0, the current date, and
	 * downloaded bytes equal to totalSize times progress.
	 */
	public Torrent preOnDownloadProcess(String itemId,String url, String title,String zip_path, int state,
			long totalSize, long uploaded, float progress, int dlrate, int uprate,
			int totalpeers, int connectedpeers, float ratio, int totalSeeders, int connectedSeeders)
	{
		Torrent tToUpdate = null;

		if(null == itemId || itemId.length() == 0 || null == mCurrentTorrent || !itemId.equals(mCurrentTorrent.getUniqueID()))
		{
			return tToUpdate;
		}
		
		if(null == mDetailsTorrentListAdpater)
		{
			return tToUpdate;
		}
		
		boolean existed = false;
		for(int i = 0;i < mDetailsTorrentListAdpater.getCount();i++)// Find existing torrent by looking for matching unique id.
		{
			Torrent t = mDetailsTorrentListAdpater.getItem(i);
			if(t.getUniqueID().equals(itemId))
			{
				existed = true;
				
				tToUpdate = t;
				break;
			}
		}
		if(!existed)
		{
			long task_id = 0;
			long row_index = -1;
			String save_name = title;
			float availability = 0.0f;
			Date dateAdded = new Date();

			tToUpdate = new Torrent(task_id,itemId,url,title,TorrentStatus.mapLibTorrentCode(state),zip_path,dlrate, uprate, 0, connectedpeers, connectedpeers, totalpeers,
					(int)row_index,(long)(totalSize * progress),uploaded,totalSize,progress,availability,save_name,dateAdded,ratio,totalSeeders,connectedSeeders);
			mDetailsTorrentListAdpater.add(tToUpdate);
		}
		else
		{	
			tToUpdate.updateTitle(title);
			tToUpdate.getStatusCode();
			
			tToUpdate.updateValues( TorrentStatus.mapLibTorrentCode(state),dlrate, uprate, 0, connectedpeers, connectedpeers, totalpeers,(long)(totalSize * progress), uploaded, totalSize, progress, ratio,totalSeeders,connectedSeeders);
		}
		
		return tToUpdate;
	}
	/**
	 * Registers the stub so the service starts delivering callbacks to this activity.
	 */
	private void registerServiceCbk()
	{
		if(null != mService)
		{
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Tells the service which task, by id and URL, to report files, peers and trackers for; it
	 * does nothing when unbound or when no task is set.
	 */
	private void setReportingDetailsTorrentId()
	{
		if(null != mService)
		{
			try {
				if(null != mCurrentTorrent)
					mService.setDetailsTorrent(mCurrentTorrent.getUniqueID(),mCurrentTorrent.getUrl());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * startService runs first so the service keeps running after this activity unbinds;
	 * bindService with BIND_AUTO_CREATE then connects asynchronously through mServiceConnect. It
	 * always returns true.
	 */
	public boolean bind2DownloadService()
    {
		if(null == mService)
		{
			Intent myIntent = new Intent();
			myIntent.setClassName("com.TorvoVio.aDownloader","com.TorvoVio.aDownloader.DroiDownloaderService");
			startService(myIntent);		
			bindService(myIntent,mServiceConnect,Context.BIND_AUTO_CREATE);
		}
		
		return true;
    }
    /**
     * Clears the service's detail target with nulls and unregisters the callback before unbinding.
     * unbindService throws IllegalArgumentException when the connection is not registered, and
     * that is caught here. If the service already disconnected, mService is null and no unbind is
     * attempted.
     */
    public boolean unbindDownloadService()
    {
    	try{
        if(null != mService)
        {
        	try {
        		mService.setDetailsTorrent(null, null);
        		
				mService.unregisterCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	unbindService(mServiceConnect);
        }
    	}catch(IllegalArgumentException e)
    	{
    		e.printStackTrace();
    	}
        return true;
    }
    private class DroidDownloaderServiceConnection implements ServiceConnection
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) 
		{
			// The callback is registered before the detail request, so the first detail reports
			// that request triggers are delivered to this activity.
			mService =
		            IaDownloaderService.Stub.asInterface(boundService);
			 registerServiceCbk();
			 setReportingDetailsTorrentId();

		}
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// After a disconnect, every service call site sees null and either skips its work or
			// shows the "cannot start service" toast.
			mService = null;		
		}    	
    }
    
    /**
     * Calls are counted so nested operations share one spinner. For example, two enables and one
     * disable leave it visible, and a second disable hides it.
     */
    protected void setProgressBar(boolean enabled)
    {
    	if(enabled)
    	{
    		mTipRefCount++;    			
    		setSupportProgressBarIndeterminateVisibility(true);
    	}
    	else
    	{
    		mTipRefCount--;
    		if(mTipRefCount <= 0)
    		{
    			setSupportProgressBarIndeterminateVisibility(false);
    		}
    	}
    }
    /**
     * Returns false, with an optional toast, while the service reports that downloads are paused
     * on conditions; otherwise returns true.
     */
    private boolean checkDownloadConditions(boolean showTip)
    {
    	boolean ret = false;
    	
    	if(mDownloadPausedOnConditions)
    	{
			if(showTip)
			{	
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
				
			}	
    	}
    	else
    		ret = true;
    	
    	return ret;
    }
  //pause pause/resume status according to torrent's pause status,or resume it all
    //@topause -- force pause the torrent
    private void exePauseResumeTorrent(List<Torrent> tList,boolean topause)
    {
    	// Status changes are set locally right away and later overwritten by progress reports. A
    	// paused task is resumed and marked Waiting; a task not paused is paused when topause is
    	// set; other combinations are left alone. If the service is unbound, a toast is shown once
    	// per task.
    	if(checkDownloadConditions(true))
    	{
	    	for(int i = 0;i < tList.size();i++)
	    	{
				if(null != mService)
				{
					Torrent targetItem = tList.get(i);
					TorrentStatus statusCode = targetItem.getStatusCode();
					try {
						if(statusCode == TorrentStatus.Paused&& !topause)//resume this torrent
						{
							mService.resumeTorrent(targetItem.getUniqueID());
							targetItem.setStatusCode(TorrentStatus.Waiting);//let update handler update it afterward
						}
						else if(statusCode != TorrentStatus.Paused  && topause)//pause this torrent
						{
							mService.pauseTorrent(targetItem.getUniqueID());
							targetItem.setStatusCode(TorrentStatus.Paused);//let update handler update it afterward
						}					

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				else
		    	{
		    		Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();			
		    	}		
	
	    	}//end for
    	}//end checkDown
    }
    
    /**
     * Copies the tasks into mToDeleteTorrents, which the dialog buttons read. removefiles 0 keeps
     * the files, and any other value also removes them. The label is the first task's name, plus a
     * count suffix when there are several; for example, three tasks give the first name followed
     * by the string formatted with 3.
     */
    private void confirm2Delete(List<Torrent> toDeleteList,int removefiles)
    {	
    	if(null == toDeleteList)
    		return;
    	
    	final int remove_file = removefiles;
    	
    	mToDeleteTorrents = new ArrayList<Torrent>();
		for(int i = 0;i < toDeleteList.size();i++)
		{
			mToDeleteTorrents.add(toDeleteList.get(i));
		}	
		
		// An empty list returns without a dialog, but mToDeleteTorrents is left as an empty list.
		if(mToDeleteTorrents.size() <= 0)
			return;

		String task_name = toDeleteList.get(0).getLabelName();
		if(toDeleteList.size() > 1) 
		{
			
			task_name += getString(R.string.other_todelete_tasks,toDeleteList.size());
		}
		AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis); 

		confirmDlg.setTitle(getString(R.string.confirm_delete));
		if(remove_file == 0)
			confirmDlg.setMessage(task_name + ":\n" +  getString(R.string.confirm_delete_task));
		else
			confirmDlg.setMessage(task_name + ":\n" +  getString(R.string.confirm_delete_task_and_files));
			
		confirmDlg.setPositiveButton(R.string.ok, 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(null != mToDeleteTorrents) 
				{
					if (null != mService)
					{
						for(int i = 0;i < mToDeleteTorrents.size();i++)
						{
							Torrent targetTorrent = mToDeleteTorrents.get(i);
							String targetId = targetTorrent.getUniqueID();
							int nRet = -1;
							try {
								// A non-negative result means success; nRet stays -1 when the
								// remote call throws.
								nRet = mService.CancelDownload(targetId,remove_file);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							if(nRet >= 0)
							{
								// RESULT_OK tells the calling list that a delete happened. finish
								// only schedules closing, so the loop still goes on to the
								// remaining tasks.
								TaskDetailsActivity.this.setResult(Activity.RESULT_OK);//pass delete command to calling list
								TaskDetailsActivity.this.finish();//close self if deleted successfully
							}
						}
						
	    			} 
	    			else 
	    			{
	    				Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();			
	    			}
					// Cleared whether or not any cancel succeeded, so a later dialog starts from a
					// new copy.
					mToDeleteTorrents = null;
					dialog.dismiss();
				}
			}
		});
		confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
					mToDeleteTorrents = null;
					dialog.cancel();
				}
		});
		confirmDlg.show();
	}
    /**
     * True only when the service is bound and reports a non-negative result for the path.
     */
    private boolean isTorrentFile(String torrentPath)
	{
		boolean ret = false;
		if(null != mService)
		{
			int nRet = -1;
			try {
				nRet = mService.IsTorrentFile(torrentPath);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if(nRet >= 0)
			{
				ret = true;
			}
		}
		
		return ret;
	}
    
	/**
	 * Rebuilt each time invalidateOptionsMenu runs. For tasks that cannot be redownloaded, it
	 * shows pause or resume, chosen by canPause, and stop when canStop allows. The remove submenu
	 * is always present. Recheck and reannounce appear only for non-HTTP tasks that cannot be
	 * redownloaded, and redownload appears only for tasks that can.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = true;
		if (null == mCurrentTorrent) 
			result = super.onCreateOptionsMenu(menu);
		else
		{	
			if(!mCurrentTorrent.canRedownload())
			{
				if(mCurrentTorrent.canPause())
				{
					MenuItem pauseAction= menu.add(0, MENU_PAUSE_RESUME_ID, MENU_PAUSE_RESUME_ID, getString(R.string.pause_torrent));
					pauseAction.setIcon(R.drawable.icn_pause_normal_holo_dark);
					pauseAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				else
				{
					MenuItem pauseAction= menu.add(0, MENU_PAUSE_RESUME_ID, MENU_PAUSE_RESUME_ID, getString(R.string.resume_torrent));
					pauseAction.setIcon(R.drawable.icn_resume_normal_holo_dark);
					pauseAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				
				if(mCurrentTorrent.canStop())
				{
					MenuItem stopAction = menu.add(0, MENU_STOP_ID, MENU_STOP_ID, getString(R.string.stop_task));
					stopAction.setIcon(R.drawable.ic_action_stop_task_holo_dark);
					stopAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		
			if(true)
			{
				SubMenu subDel = menu.addSubMenu(0, MENU_DELETE_ID, MENU_DELETE_ID, R.string.remove_task);
				subDel.add(0, MENU_DELETE_TASK_ID, 0, R.string.remove_task);
				subDel.add(0, MENU_DELETE_ALL_ID, 0, R.string.remove_task_files);				
				MenuItem subItem = subDel.getItem();
				subItem.setIcon(R.drawable.ic_remove_all_holo_light);
				subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(!mCurrentTorrent.isHttp() && !mCurrentTorrent.canRedownload())
				{
					MenuItem forceRecheckItem = menu.add(0, MENU_RECHECK_ID, MENU_RECHECK_ID, getString(R.string.force_torrecnt_recheck));
					forceRecheckItem.setIcon(R.drawable.ic_menu_rotate);
					forceRecheckItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					
					MenuItem reAnnounceItem = menu.add(0, MENU_REANOUNCE_ID, MENU_REANOUNCE_ID, getString(R.string.reanounce));
					reAnnounceItem.setIcon(R.drawable.ic_fmt_bt_holo_light);
					reAnnounceItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
		
	
			}
			
			if(mCurrentTorrent.canRedownload())
			{
				MenuItem redownloadItem = menu.add(0, MENU_REDOWNLOAD_ID, MENU_REDOWNLOAD_ID, getString(R.string.redownload));
				redownloadItem.setIcon(R.drawable.ic_menu_rotate);
				redownloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

		}
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		boolean result = false;
		
		// With no task, every item, including home, returns false.
		if(null != mCurrentTorrent) 
		{	
			// The single task is wrapped in a list because the shared action methods take lists.
			List<Torrent> tList = new  ArrayList<Torrent>();
			tList.add(mCurrentTorrent);
			
			switch (item.getItemId()) 
			{
			case MENU_PAUSE_RESUME_ID:
				{
					// Pauses when the task can pause, and otherwise resumes it; the menu is then
					// rebuilt to show the opposite action.
					if(mCurrentTorrent.canPause())
						exePauseResumeTorrent(tList,true);
					else
						exePauseResumeTorrent(tList,false);
					
					TaskDetailsActivity.this.invalidateOptionsMenu();
				}
				
				break;
			case MENU_STOP_ID:
				{
					if(mCurrentTorrent.canStop())
						onStopTask(tList);
				}
				break;
			case MENU_DELETE_TASK_ID:
				// 0 keeps the downloaded files, and 1 removes them with the task.
				confirm2Delete(tList,0);
				break;
			case MENU_DELETE_ALL_ID:
				confirm2Delete(tList,1);
				break;
				
			case MENU_REDOWNLOAD_ID:
				onReDownloadTask(mCurrentTorrent);
				break;
				
			case MENU_RECHECK_ID:
				onForceRecheck(tList);
				break;
			case MENU_REANOUNCE_ID:
				onReannounce(tList);
				break;
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = false;
				break;
			}		
		}//end mCurrentTorrent != null

		return result;
	}
	
	public void onPauseResumeTask(List<Torrent> t,boolean topause)
	{
		exePauseResumeTorrent(t,topause);
	}
	public void onDeleteTask(List<Torrent> t)
	{
		confirm2Delete(t,0);
	}
	/**
	 * Stopping cancels the download with 0, so files are kept; tasks that cannot stop are skipped,
	 * and the service's result is not checked. A null list or an unbound service both lead to the
	 * toast.
	 */
	public void onStopTask(List<Torrent> t) 
	{
		if (null != mService && null != t)                      
		{ 
			for(int i = 0;i < t.size();i++)
			{
				Torrent item = t.get(i);
				if(item.canStop())
				{
					try {
						mService.CancelDownload(item.getUniqueID(),0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}                      
		else
		{
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();			
		}
	}
	
	public void onRemoveTaskAndFile(List<Torrent> t)
	{
		confirm2Delete(t,1);
	}
	/**
	 * Asks the service to reannounce each task, unless downloads are paused on conditions.
	 */
	public void onReannounce(List<Torrent> t)
	{
		if(checkDownloadConditions(true))
		{
			if(null != mService && t != null)
			{
				for(int i = 0;i < t.size();i++)
				{
					Torrent item =   t.get(i);
					try {
						mService.reAnnounceTorrent(item.getUniqueID());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();	
			}
		}
	}
	private void savePreferences()
    {
    	 
    	if(mNeedSavePreferences)
    	{
    		
    		
    		mNeedSavePreferences = false;		
    	}
    }
    
	/**
	 * Asks the bound service to load its task history; it does nothing when unbound.
	 */
	public void onLoadTaskHistory()
	{
		if(null != mService)
		{
			try {
				mService.loadHistory();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only for redownloadable tasks: relaunches DroiDownloader with the AddTask action, the task's
	 * name and URL, and FLAG_ACTIVITY_NEW_TASK, then closes this screen.
	 */
	public void onReDownloadTask(Torrent t) 
	{
		if(t.canRedownload())
		{
			Intent i = new Intent(this,DroiDownloader.class);  
			i.setAction("com.TorvoVio.aDownloader.AddTask");  
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);  
			i.putExtra("name",t.getName());
			i.putExtra("url",t.getUrl());
			startActivity(i);
			this.finish();
		}			
	}
	
	/**
	 * Asks the service to recheck each task's data, unless downloads are paused on conditions.
	 */
	public void onForceRecheck(List<Torrent> t)
	{
		if(checkDownloadConditions(true))
		{
			if(null != mService && t != null)
			{
				for(int i = 0;i < t.size();i++)
				{
					Torrent item =   t.get(i);
					try {
						mService.forceTorrentRecheck(item.getUniqueID());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}	
			else
			{
				Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();			
			}
		}
	}
	/**
	 * Asks the service to share the task's magnet link, or shows the toast when unbound or the
	 * task is null.
	 */
	public void onShareMagnetLink(Torrent t)
	{
		if(null != mService && t != null)
		{
			try {
				mService.shareTorrentMagnetLink(t.getUniqueID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
		else
		{
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();			
		}	
	}
	
	//call from fragment to update the trackers in backend
	@Override
	public void onUpdateTorrentTrackers(String torrentId,String[] trackerList,int[] tierList,int addOnly,int updateOriginal)
	{
		// Forwards tracker edits from the trackers tab; addOnly and updateOriginal are passed
		// unchanged, and nothing happens while unbound.
		if(null != mService)
		{
			try {
				mService.updateTrackers(torrentId,trackerList, tierList, addOnly, updateOriginal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Forwards a file priority change from the files tab by file index; nothing happens while
	 * unbound.
	 */
	@Override
	public void onUpdateFilePriority(String torrentId,int index,int priority)
	{
		if(null != mService)
		{
			try {
				mService.updateFilePriority(torrentId,index,priority);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
