package com.TorvoVio.aDownloader;

import android.app.Service;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import java.util.ArrayList;

public class DroiDownloaderService extends Service {
	/**
	 * Set when the service is created; the handler ignores all messages while it is null.
	 */
	private static DroiDownloaderService mThis=null;	
	/**
	 * Largest number of torrents kept seeding at once; extra finished torrents stop seeding at
	 * once.
	 */
	public static int				mPrefMaxSeeding=1;
	/**
	 * Seeding time limit in seconds; 0 or less turns the limit off.
	 */
	public static int				mPrefSeedTimeLimit=3600;
	
	
	public static String MSG_TORRENT_PATH_KEY			= "MSG_TORRENT_PATH_KEY";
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
	
	public static String MSG_TORRENT_PRIORITY_LIST_KEY	= "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY  = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_RATIO_KEY          = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY   = "MSG_TORRENT_AVAILABILITY_KEY";
	/**
	 * Registered UI callbacks. Each broadcast must finish with finishBroadcast before another
	 * begins, which is why every loop closes it inside the try.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks= new RemoteCallbackList<IaDownloaderCbk>();

    private final int USE_WIFI_ONLY = 0x01;
    private final int USE_ALL_NETWORKS = 0x02;
    // Configurable Preferences
    private int mPrefNetworkPolicy = USE_ALL_NETWORKS;
    
    ConnectivityManager mConnectMgr = null;
    private boolean mNetowrkAvailable = false;
    /**
     * False while downloads are paused on network, charger or battery conditions; most calls that
     * change a torrent return -1 then.
     */
    private boolean mIsInDownloadState = true;
    private String  mPauseDownloadReason = "";
    
    private boolean  mIsChargerPlugged = false;
    private int mCurrentBatteryLevel = 0;

    private int mStatusTaskNum = 0;
    private int mStatusDownRate = 0;
    private int mStatusUpRate = 0;
    
    private String mSyncParseTorrent_torrentId = null;
    private String mSyncParseTorrent_torrentTitle = null;
    private String mSyncParseTorrent_torrentDesc = null;
    private String []mSyncParseTorrent_fileNameList = null;
    private long []mSyncParseTorrent_fileSizeList = null;
    
    
	private boolean mPrefNotifyOpen = true;
	private boolean mPrefKeepScreenOn = false;
	
	private boolean mDownloadWhenCharging = false;
	private boolean mLimitOnBatteryLevel = false;
	private int mLimitBatteryLevel = 10;
	
	private boolean mIpFilterDataLoaded = false;
	private boolean mIpFilterDataLoading = false;
    private boolean mCancelIpFilterDataLoading = false;
	
    /**
     * Binder calls arrive on binder threads, so most work is posted to the handler or a worker
     * instead of running here.
     */
    private IaDownloaderService.Stub myRemoteServiceStub = new IaDownloaderService.Stub() {
        public void registerCallback(IaDownloaderCbk cb) {
            if(cb!=null){
            	// A single flag tracks the UI, so it is cleared as soon as any one callback
            	// unregisters.
            	mUiBinded = true;
            	mCallbacks.register(cb);
            	// A UI that binds during shutdown is only told about the shutdown and does not get
            	// history or RSS settings.
            	if(mShutdwonState != SHUTDOWN_NOT_STARTED){
            		Toast.makeText(mThis, getString(R.string.shutdown_in_progress), Toast.LENGTH_SHORT).show();
            		postThreadCallbackShutdownUI();
            	}else{
            		postThreadCallbackShowHistory();
            		postThreadReportAllRssSettings();	            		
            	}
            }
        }
        public void unregisterCallback(IaDownloaderCbk cb) {
            if(cb!=null){
            	mUiBinded = false;
            	mCallbacks.unregister(cb);
            }
        }
        
		public int QueueDownload(String initUrl, String title, String oldSavePath) throws RemoteException {
			return _QueueDownload(initUrl, title, oldSavePath);
		}

		public int CancelDownload(String itemId, int bRemoveFiles) throws RemoteException {
			int nRet = 0;
			VideoItem vItem = getVideoItemById(itemId);
			// 16: seeding state; a seeding or finished item kept on disk just stops seeding
			if(vItem != null && (vItem.getVideoState()==16 || vItem.downloadFinished()) && bRemoveFiles == 0){
				postTorrentSeedingTimeout(itemId, 0);
			}else{
				nRet = _CancelDownload(itemId, bRemoveFiles);	
			}	
			return nRet;
		}
		
		public void reloadPreferences() throws RemoteException{
			loadPreferences();
		}
		
		public void loadHistory() throws RemoteException{		
			if(libTorrent.getInstance() != null){
				libTorrent.getInstance().forceUpdateProgress();
			}
			postThreadCallbackShowHistory();
		}
		public void shutdown() throws RemoteException{
			saveAndShutdown();
		}
		
		public  int parseTorrent(String torrentPath) throws RemoteException{
			postParseTorrent(torrentPath);
			return 0;
		}
		public  int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, 
				int []filePriorites, String savePath) throws RemoteException {
			// The download is still queued while paused, and the toast only says it will wait.
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
			}
			postThreadBackupTorrent2QueueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorites, savePath);
			return 0;	
		}
		public int pauseTorrent(String torrentId) throws RemoteException{
			postPauseTorrent(torrentId);
			return 0;
		}
		public int resumeTorrent(String torrentId) throws RemoteException{
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
				nRet = -1;
			}else{
				postResumeTorrent(torrentId);
			}
			
			return nRet;	
		}
		
		public int setDetailsTorrent(String torrentId, String torrentPath) throws RemoteException{
			boolean ret = false;
			// The return value says whether the torrent library took the request; the handler
			// message is posted either way.
			if(libTorrent.getInstance() != null){
				ret = libTorrent.getInstance().setDetailsTorrent(torrentId);
			}
			postThreadSetDetailsTorrent(torrentId, torrentPath);
			return (ret? 1: 0);
		}
		
		public int updateFilePriority(String torrentId, int fileIndex, int priority) throws RemoteException{
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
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
		
		public int ReportTorrentInfo(String torrentId, int reportFileList, int reportTrackerList)  throws RemoteException {
			return 0;
		}
		
		// return -1: downloads are paused on conditions, can't update file priority now
		public int updateFilePriorityEx(String torrentId, int []priorityList) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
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

		public int updateTrackers(String torrentId, 
				String []trackerList, 
				int []TierList,
				int add_only,
				int updateOrignal
				) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
				nRet = -1;
			}else{
				if(libTorrent.getInstance() != null){
					nRet = libTorrent.getInstance().updateTrackers(torrentId, trackerList, TierList, add_only, updateOrignal);
				}
			}	
			return nRet;	
		}
		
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
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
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
		
		public int shareTorrentMagnetLink(String torrentId) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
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
		
		public int IsTorrentFile(String torrentPath) throws RemoteException {
			int ret = 0;
			if(libTorrent.getInstance() != null){
				ret = libTorrent.getInstance().IsTorrentFile(torrentPath);
			}	
			return ret;
		}
		
		public int reAnnounceTorrent(String torrentId) throws RemoteException {
			int nRet = 0;
			if(!mIsInDownloadState){
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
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
    private boolean mUiBinded = false;
    private int mServiceStartId = -1;
    private long mLastReportHttpStatusTime = 0;
   
    /**
     * Runs on the thread that created the service. It does all state changes and UI callbacks, so
     * they never run at the same time.
     */
    private final Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// while shutting down, only the shutdown messages (36, 21) are handled
        	if(mThis != null && (mShutdwonState != SHUTDOWN_ONGOING || msg.what == 36 || msg.what == 21)){
	         switch(msg.what){	        
	            case 2:{// download error
	                Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	            
	           	    String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	           	    
	           		handleDownloadVideoError(torrentId);
	           		boolean isHttpDownload = false;
	                VideoItem vItem = getVideoItemById(torrentId);
	                if(vItem != null && MyUtils.isHttpURL(vItem.getURL())){
	                	isHttpDownload = true;
	                }
		            try{ 
	                    // A RemoteException from one client stops the loop and skips
	                    // finishBroadcast, leaving the rest of that broadcast undelivered.
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
	    					mCallbacks.getBroadcastItem(i).onDownloadError(torrentId,torrentTitle, isHttpDownload);
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
	            }break;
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
	                // An empty torrent id marks a summary message: the overall down rate is the
	                // torrent rate plus all HTTP rates, and the UI gets a blank row followed by
	                // the round-finished callback. The id must not be null, or length() throws.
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
	                    }catch(RemoteException e){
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
						// The downloaded size comes from the fraction, for example 1000 bytes at
						// progress 0.4 gives 400.
						item.setDownloadedSize((long) (totalSize * progress));
						item.setVideoSize(totalSize);
						// State 8 reported for an item still in state 0 is shown as 0, so an item
						// the service still treats as waiting does not look started.
						if(torrentState == 8 && item.getVideoState() == 0 ) {
							torrentState = 0;
						}
						// State 4 is reported as 5, so both fall into the seeding branch below.
						if(torrentState == 4){
							torrentState = 5;
						}
						// state 5: uploading; the item moves to the seeding state 16
						if(5 == torrentState ){
							if(item.getVideoState() != 16){
								// When the number of seeding items already reaches
								// mPrefMaxSeeding, a timeout of 0 is posted so the torrent
								// finishes seeding right away instead of entering state 16.
								if(getTotalSeedingItems()>= mPrefMaxSeeding){
									postTorrentSeedingTimeout(torrentId, 0);
								}else{
									item.setState(16);
									postThreadUpdateDownloaded2Db(item);
									// The limit is in seconds and the timeout in milliseconds:
									// 3600 becomes 3600000. A limit of 0 or less posts no timeout,
									// so seeding is not stopped by time.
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
		                }catch(RemoteException e){
		                }catch(IllegalStateException e)
		                {
		                	e.printStackTrace();
		                }
	                }
	            }break;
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
	                // Save date and path fall back to the stored item when the message lacks them.
	                // The date is read before handleDownloadVideoFinished runs.
	                if(saveDate == null && vItem != null){
	                	saveDate = vItem.getSaveDateString();
	                }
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }
	            }break;
	            case 5: {// parsed torrent ready
	            	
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }
	            }break;
	            case 6:// async parse torrent
	            {
	            	Bundle data=msg.getData();
	                String torrentPath=data.getString(MSG_TORRENT_PATH_KEY);
	                if(libTorrent.getInstance() != null){
	                	int nRet = libTorrent.getInstance().AsyncParseTorrent(torrentPath);
		                if(nRet < 0){
		                	// parsing could not start: report an empty torrent ready message
		                	String torrentId="";	            
			                String torrentTitle="";
			                String torrentDesc="";               
			                // The file lists are read from a message that only carried a path, so
			                // they are normally null in this reply.
			                String []fileNameList=data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
			                long []fileSizeList=data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);	                
			                
			                try { 
			                    int N=mCallbacks.beginBroadcast();
			                    for (int i=0; i<N; i++) {
									mCallbacks.getBroadcastItem(i).onParseTorrentReady(torrentPath, torrentId, torrentTitle,
											torrentDesc,fileNameList, fileSizeList);
			                    }
			                    mCallbacks.finishBroadcast();
			                }catch(RemoteException e){
			                }catch(IllegalStateException e)
			                {
			                	e.printStackTrace();
			                }
		                	
		                }	                	
	                }	    
	            }break; 
	            case 7:// start checking torrents
	            {
	            	if(libTorrent.getInstance() != null){
	            		libTorrent.getInstance().startUpdateThread();
	            	}
	            }break;
		        case 8:{// http download status
	            	
	                Bundle b_data=msg.getData();
	                String torrentId=b_data.getString(MSG_TORRENT_ID_KEY);
	                long totalSize=b_data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY,0);
	                long downloadedSize=b_data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY,0);
	                int downloadRate=b_data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
	                int state = b_data.getInt(MSG_TORRENT_STATE_KEY, 3);
	                
	                // With totalSize 0 this float division gives NaN or Infinity instead of
	                // throwing, and that value is then broadcast as progress; 50 of 200 bytes
	                // gives 0.25.
	                float progress = (float)downloadedSize/totalSize;
	                
	                VideoItem item = getVideoItemById(torrentId);
	                
	                if(item != null){
	                	
						item.setDownloadedSize(downloadedSize);
						item.setVideoSize(totalSize);
						item.setDownloadSpeed(downloadRate);
						
						// The overall rate is only reported here when the torrent update thread is
						// not running (it reports it with the rate folded in) and at most once
						// every 2000 ms, so a burst of HTTP status messages does not flood the UI.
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
		    	            }catch(RemoteException e){
		    	            }catch(IllegalStateException e)
		    	            {
		    	            	e.printStackTrace(); 
		    	            }
		                }
		                
						// The database write is skipped unless the item asks for it or the HTTP
						// state is 12; the break also skips the per-item broadcast below.
						if(item.needUpdateProgress2Db() == false && state != 12){
							break;
						}
						
						// update downloaded item to database
						updateDownloadedProgress2Db();
		                
	                }else{
	                	// An unknown id ends the case here, so nothing is reported for it.
	                	break;	                	
	                }
	                int libtorrent_state = 3;
	                try{
	                	// HTTP state 12 is reported to the UI as torrent state 8, anything else as
	                	// 3, so the UI can read both kinds of download with one state scale.
	                	if(state == 12){
	                		libtorrent_state = 8;
	                	}
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++) 
	                    {
							mCallbacks.getBroadcastItem(i).onDownloadProcess(torrentId, 
									item.getURL(), item.getDisplayTitle(), item.getVideoFileSavedTo(), libtorrent_state, totalSize,
									0,progress,downloadRate, 0, 
									-1, -1, 0.0f,-1,-1,0.0f);
							// The "finished" callback is only sent per item when no torrent update
							// thread runs; otherwise that thread closes the update round itself.
							if(libTorrent.getInstance() == null || libTorrent.getInstance().updateProgressRunning() == false){
								mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
							}
	                    }
	                    mCallbacks.finishBroadcast();	                    
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
					          
				} break;	
	            case 9:{// torrent expired
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                String torrentTitle=data.getString(MSG_TORRENT_NAME_KEY);
	               
	                VideoItem item = getVideoItemById(torrentId);
	                if(item != null){
	                	// State 10 is written to the database only on a change, so repeated expiry
	                	// messages do not write again.
	                	if(item.getVideoState() != 10){
	                		item.setState(10);	                	
	                		postThreadUpdateDownloaded2Db(item);
	                	}
		           		handleDownloadVideoError(torrentId);	           		
			            try{ 
		                    int N=mCallbacks.beginBroadcast();
		                    for (int i=0; i<N; i++) 
		                    {
		    					mCallbacks.getBroadcastItem(i).onDownloadError(torrentId, torrentTitle, true);
		                    }
		                    mCallbacks.finishBroadcast();	                    
		                }catch(RemoteException e){
		                }catch(IllegalStateException e)
		                {
		                	e.printStackTrace();
		                }   
	                }
	            } break;
	            case 10:{// resume data availability
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);
	                boolean resumable = data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
	                VideoItem item = getVideoItemById(torrentId);
	                if(item != null){
		                // Written only when the flag really changes, to avoid repeated database
		                // writes.
		                if(item.canResumable() != resumable){
		                	item.setCanDownloadResume(resumable);
		                	postThreadUpdateDownloaded2Db(item);
		                }
	                }
	            }break;
	            case 12:{// retry the first failed download
	            	DownloadItem errItem = getFirstErrorDownloadItem();
	            	if(errItem != null){
	            		// Only the first failed item is reset to state 0 before the queue is
	            		// tried, so one retry message restarts at most one failed download.
	            		errItem.getVideoItem().setState(0);
	            	}
	                tryStartQueuedWaitingDownload();
	            }break;	 
	            case 13:{// check network
	            	// The network flag is refreshed first, so the conditions check below sees the
	            	// current value.
	            	if(checkNetwork(false) == true){
	            		mNetowrkAvailable = true;
	            	}else{
	            		mNetowrkAvailable = false;
	            	}		            	
	            	handleDownloadConditionsChanged();
	            	
	            }break;
	            case 14:{// save progress to database
	            	updateDownloadedProgress2Db();
	            	
	            	try{
	                    int N=mCallbacks.beginBroadcast();
	                    for (int i=0; i<N; i++){
							mCallbacks.getBroadcastItem(i).onUpdateDownloadProcessFinished();
	                    }
	                    mCallbacks.finishBroadcast();
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace();
	                }  
	            	updateStatusBar(false);
	            	
	            }break;	   
	            case 16:{// resume download
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	
	                _ResumeDownload(torrentId);	           	    
	            }break;
	            case 17:{// pause download
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                _PauseDownload(torrentId);	           	    
	            }break; 
	            case 18:{// finish seeding
	            	Bundle data=msg.getData();
	                String torrentId=data.getString(MSG_TORRENT_ID_KEY);	     
	                ForceFinishedSeedingTorrent(torrentId);	           	    
	            }break;	 
	            case 19:
	            	tryStartQueuedWaitingDownload();
	            break;    
	            case 20:{// files have to be removed by hand
	            	Bundle data=msg.getData();
	                String videoTitle=data.getString(MSG_TORRENT_NAME_KEY);	     
	                Toast.makeText(mThis, getString(R.string.manual_remove_required, videoTitle), Toast.LENGTH_SHORT).show();
	            }break;		              
	            case 21:{// shutdown
	            	// The state is set before System.exit so no message handled in between treats
	            	// the service as still running.
	            	mShutdwonState = SHUTDOWN_FINISHED;
	            	stopForegroundCompat(18);
	        		DroiDownloaderService.this.stopSelf(mServiceStartId);
	        		
	        		// The process ends at once after stopSelf; nothing posted after this point is
	        		// handled.
	        		System.exit(0);
	            }break;
	            case 22:// scan downloaded media
	            {
	                Bundle data=msg.getData();
	                String path=data.getString(MSG_SAVE_PATH_KEY);
	                scanDownloadedMedias(path);
	            }
	            break;
		        case 23:{// queue torrent download
		            Bundle b_data=msg.getData();
	                
	                String torrentId = b_data.getString(MSG_TORRENT_ID_KEY);
	                String torrentPath = b_data.getString(MSG_TORRENT_PATH_KEY);
	                String torrentTitle = b_data.getString(MSG_TORRENT_NAME_KEY);
	                int []filePriorites = b_data.getIntArray(MSG_TORRENT_PRIORITY_LIST_KEY);
	                
	                String torrentDesc = b_data.getString(MSG_TORRENT_DESC_KEY);
	                long totalSize = b_data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);    
	                long downloadedSize = b_data.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);    
	                int downloadState = b_data.getInt(MSG_TORRENT_STATE_KEY);
	                boolean canResume = b_data.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
	                String savePath = b_data.getString("savePath");
	                
		            handleQueueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorites, torrentDesc, totalSize, downloadedSize, downloadState,canResume, savePath);	             
				} break;	
		        case 33: {// single torrent file progress
	            	
	                Bundle bData=msg.getData();
	                String torrentId=bData.getString(MSG_TORRENT_ID_KEY);
	                String videoTitle=bData.getString(MSG_TORRENT_NAME_KEY);
	                // This message reuses the peers keys: the total-peers key carries the file
	                // index and the connected-peers key carries the priority.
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
	                	             
				} break;	
	            case 34:{// set details of torrent
	            	Bundle data=msg.getData();	 
	               
	               	String torrentId=data.getString(MSG_TORRENT_ID_KEY);
	                String torrentUrl=data.getString(MSG_TORRENT_PATH_KEY);	                
	               		               
	               	mThis.handleSetDetails(torrentId,torrentUrl);
	            }break;
		        case 35:// initial file priorities and save path
		        {
		        	Bundle b_data=msg.getData();
		            
	                String torrentId = b_data.getString(MSG_TORRENT_ID_KEY);
	                // The file count is carried in the file-size-list key as an int.
	                int filesNum= b_data.getInt(MSG_TORRENT_FILE_SIZE_LIST_KEY);
	                String fileName = b_data.getString("fileName");
	               	               
	                DownloadItem downloadItem = getDownloadItemById(torrentId);
	                if(downloadItem != null){
	                	int []priorityList = downloadItem.getVideoItem().getTorrentFilePriorities();
		                // Initial priorities and a save folder are only set when the item has none
		                // stored, so a resumed torrent keeps its user choices.
		                if(priorityList == null){
		                	// no priorities stored yet for this torrent
		                	if(filesNum > 0){
		                		// Setting priority 1 on the last index (filesNum - 1) makes the
		                		// item hold priorities for all files.
		                		downloadItem.getVideoItem().updateTorrentFilesPriority(filesNum - 1, 1);
		                		if(fileName != null){
		                			String savePath = downloadItem.getVideoItem().getVideoFileSavedTo();
		                			// save into the torrent's first level folder
		                			String firstLevelPath = fileName;
		                			// Only the part before the first "/" is kept:
		                			// "Album/disc1/a.mp3" gives "Album". A name that starts with
		                			// "/" or has no "/" is used as it is.
		                			if(firstLevelPath.indexOf("/") > 0){
		                				firstLevelPath = firstLevelPath.substring(0, firstLevelPath.indexOf("/"));
		                			}	                				
		                			// A "/" is added only when needed, so "/sdcard/dl" and
		                			// "/sdcard/dl/" both become "/sdcard/dl/Album".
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
	            case 36:{// tell the UI that shutdown is busy
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onShutdownBusy();
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            	}           	
	            	break;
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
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
	            	}catch(RemoteException e){ 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            	}break;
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        case 40:// peers list
		        {
		        	Bundle b_data=msg.getData();
		        	String torrentId = b_data.getString("torrentId");
		        	int []peerIndexList = b_data.getIntArray("peerIndexList");
		        	String []peerIPList = b_data.getStringArray("peerIPList");
		        	String []countryList = b_data.getStringArray("countryList");
		        	int []dlrateList = b_data.getIntArray("dlrateList");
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        case 41:// torrent files progress
		        {
		        	Bundle b_data=msg.getData();
	   	   
	                String torrentId = b_data.getString("torrentId");
	                String []fileNameList=b_data.getStringArray("fileNameList");
	                int []fileIndexList=b_data.getIntArray("fileIndexList");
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
	                }catch(RemoteException e){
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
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
	                }catch(RemoteException e){
	                }catch(IllegalStateException e)
	                {
	                	e.printStackTrace(); 
	                }
		        }
		        break;
		        case 44:// toast
		        {
		            Bundle data=msg.getData();       	   
	                   
	                int StringId=data.getInt("StringId");
	                // The message carries a string resource id, not text.
	                Toast.makeText(mThis, getString(StringId), Toast.LENGTH_SHORT).show();
		        }
		        break;
		        case 45:{// charger / battery changed
		        	Bundle b_data=msg.getData();
	                boolean chargerPlugged = b_data.getBoolean("chargerPlugged");
	                int batterylevel = b_data.getInt("batterylevel");
	                mIsChargerPlugged = chargerPlugged;
	                // A negative level means no reading, and the last known level is kept.
	                if(batterylevel >= 0){
	                	mCurrentBatteryLevel = batterylevel;
	                }
	                handleDownloadConditionsChanged();
		        	
		        }break;
	            case 47:{// all rss feed settings
	            	Bundle data=msg.getData();
	            	
	            	ArrayList<RssFeedSettings> feeds=data.getParcelableArrayList("feeds");
	            	
	            	try{
	            		int N=mCallbacks.beginBroadcast();
	            		for (int i=0; i<N; i++) {
	            			mCallbacks.getBroadcastItem(i).onReportRssFeedSettings(feeds);
	            		}
	            		mCallbacks.finishBroadcast();
	            	}catch(RemoteException e){ 
	            	}catch(IllegalStateException e)
	            	{
	            		e.printStackTrace(); 
	            		}
	            }break;
				case 50:// magnet link ready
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
	            	}catch(RemoteException e){}catch(IllegalStateException e){e.printStackTrace(); }
				}
				break;

	            default:
	                super.handleMessage(msg);
	                break;
	         }
        	}else{
        		super.handleMessage(msg);
        	}
        }
    };
    /**
     * Shutdown goes from NOT_STARTED to ONGOING to FINISHED; the handler uses ONGOING to drop
     * work.
     */
    private  final int SHUTDOWN_NOT_STARTED = 1;
    private final int SHUTDOWN_ONGOING = 2;
    private final int SHUTDOWN_FINISHED = 3;
    private int mShutdwonState = SHUTDOWN_NOT_STARTED;
    
	aReceiver mConnectionReceiver = new aReceiver();
	
    public DroiDownloaderService() {
    	
    }

}
