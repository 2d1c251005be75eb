/*
 * Bridges Java to a native torrent engine through JNI, keeping one shared instance in mThis that
 * the constructor sets and getInstance returns. Public wrappers forward commands to native methods
 * and turn their integer results into the booleans or codes callers expect. Native code calls the
 * static on… methods, which pass each event to DroiDownloaderService and return 0. Preferences are
 * read from the service's static fields and pushed to the engine after init. A background thread
 * polls progress for mCurrentItem about every two seconds, or sooner when forced, and shutdown
 * stops that thread before closing the native session.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;

import java.io.File;

//**********************************************************************************

public class libTorrent {
	private final static String TAG 												= "libTorrent";
	
	/**
	 * Set by the constructor itself, so every new libTorrent becomes the shared instance, not only
	 * one made through createInstance.
	 */
	static libTorrent mThis;
	
	/**
	 * Equals 20 ticks of the progress thread's 100 ms sleep, so periodic updates run about every 2
	 * seconds unless forced.
	 */
	private static int TORRENT_PROGRESS_INTERVAL									= (1000/50);
	
	/**
	 * Only AddTorrentDownload sets this, and the progress thread polls its hash, so each add moves
	 * polling to the newest item.
	 */
	VideoItem mCurrentItem															= null;
	Context mContext																= null;
	
	private boolean mCancelled														= false;	
	/**
	 * Volatile because the progress thread loops on it while shutdown writes it from another
	 * thread; that write is what ends the loop.
	 */
	private volatile boolean mShutdwonInProgress									= false;
	
	Thread mTorrentProgressUpdateThread												= null;
	/**
	 * Set after state-changing commands so the next 100 ms tick updates at once instead of waiting
	 * out the interval; the thread clears it after updating.
	 */
	private boolean mForceUpdateProgress											= false;
	
	
	static {
		 // Runs on first use of the class, before any native method can be called; the adapter
		 // library is loaded after the other two.
		 System.loadLibrary("crypto");
		 System.loadLibrary("ssl");
		 System.loadLibrary("torrent_adpater");
	}
	
	/**
	 * True only while a shutdown call is running, because shutdown clears it again at its end.
	 */
	public boolean isShutdownInProgress()
	{
		return mShutdwonInProgress;
	}
	public int removeTorrent(VideoItem item,int removeFiles)
	{
		int nRet=-1;		
		// A native result of 0 counts as removed, and only then is the resume file deleted, so a
		// failed removal keeps it.
		nRet = RemoveTorrent(item.getHashId(),removeFiles);
		if(nRet==0)
		{
			// For a data path "/data/t" and hash "ABC" this builds
			// "/data/t/aDownloaderData/ABC_resume.resume"; the slash checks avoid doubled or
			// missing separators.
			String save_resume_name = DroiDownloaderService.mTorrentDataPath;
			// delete the saved resume data of the removed torrent
			if(!save_resume_name.endsWith("/")){
				save_resume_name += "/";
			}
			save_resume_name += "aDownloaderData";
			if(!save_resume_name.endsWith("/")){
				save_resume_name += "/";
			}		
			save_resume_name += (item.getHashId() + "_resume.resume");
			
			File file = new File(save_resume_name);
			if(file.exists())
			{
				// The delete result is ignored, and a file that does not exist is skipped.
				file.delete();
			}
			
		}
		
		return nRet;
	}

	public int pauseTorrent(VideoItem item)
	{
		int nRet = -1;
		if(item==null)
		{
			// A null item sends an empty id to native instead of dereferencing null.
			nRet = PauseTorrent("");
		}
		else
		{
			nRet = PauseTorrent(item.getHashId());
		}
		// Forced even when the native call fails, so the next tick refreshes state either way.
		mForceUpdateProgress = true;
		return nRet;
	}	
	
	public void  forceUpdateProgress()
	{
		mForceUpdateProgress=true;
	}
	
		
	public boolean isTorrentInList(VideoItem item)
	{		
		int nRet = IsTorrentInList(item.getHashId());
		// Only a native 1 means present; any other value, error codes included, reads as false.
		return (nRet==1);
	}
	public boolean setDetailsTorrent(String torrentId) {
		int nRet = SetDetailsTorrent(torrentId);
		// Success here is a native 1, unlike removeTorrent where it is 0; progress is forced only
		// on success.
		boolean bRet = (nRet == 1);
		if(bRet)
		{
			mForceUpdateProgress = true;
		}
		return bRet;
	}
	public boolean updateFilePriority(String torrentId,int fileIndex,int priority) {
		int nRet = UpdateFilePriority(torrentId,fileIndex,priority);
		boolean bRet = (nRet == 1);
		if(bRet)
		{
			mForceUpdateProgress = true;
		}
		return bRet;
	}
	public boolean updateFilePriorityEx(String torrentId,int[] prioroityList) {
		int nRet = UpdateFilePriorityEx(torrentId,prioroityList);
		boolean bRet = (nRet == 1);
		if(bRet)
		{
			mForceUpdateProgress = true;
		}
		return bRet;
	}	
	public int updateTrackers(String torrentId,String[] url_list, int[] tierList, int addonly, int updateOriginal)
	{
		int inRet = UpdateTrackers(torrentId, url_list, tierList, addonly, updateOriginal);
		boolean bRet = (inRet == 1);
		if(bRet)
		{
			mForceUpdateProgress = true;
		}
		// Collapses the native result to 1 on success and 0 otherwise, so negative error codes are
		// not passed on to the caller.
		return (bRet?1:0);
	}
	public int resumeTorrent(VideoItem item)
	{
		int nRet = -1;
		if(item==null)
		{
			nRet = ResumeTorrent("");
		}
		else
		{
			nRet = ResumeTorrent(item.getHashId());
		}
		
		mForceUpdateProgress=true;
		return nRet;
	}	
	
	public int importIpFilter(String startIP,String endIP)
	{
		return ImportIpFilterData(startIP,endIP);
	}
	
	public void shutdown(int cleanSess)
	{
		// A second call made while a shutdown is running returns at once without doing anything.
		if(!mShutdwonInProgress)
		{
			mShutdwonInProgress=true;
			//gracefully waiting for the last progress update thread
			int cnt=0;
			// cnt rises by 2 per pass (the ++ in the test and the += 1 after sleeping), so the
			// checks run at 0, 2, … 48: at most 25 sleeps, about 2.5 seconds.
			while((cnt++<50)&&(mTorrentProgressUpdateThread!=null)&&mTorrentProgressUpdateThread.isAlive())
			{
				try
				{
					Thread.sleep(100);
					cnt+=1;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if((mTorrentProgressUpdateThread!=null)&&mTorrentProgressUpdateThread.isAlive())
			{
				try {
					// If the thread is still alive, this waits without limit; it exits once its
					// current tick ends, because it rechecks the flag on every pass.
					mTorrentProgressUpdateThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The native session is shut down only after the progress thread has left its loop,
			// so no progress update calls into it while it is being torn down.
			libShutdown("",cleanSess);
			
			
			// Cleared so the next startProgressUpdate creates a fresh thread and
			// AddTorrentDownload accepts torrents again.
			mTorrentProgressUpdateThread=null;
			mShutdwonInProgress=false;
			
		}
	}
	
	public static void createInstance(Context context,boolean force)
	{
		// With force set, a new instance, and with it a new native init, is made even if one
		// already exists.
		if((mThis==null)||force)
		{
			mThis = new libTorrent(context);
		}
		
	}

	public static libTorrent getInstance()
	{
		// Null until createInstance or the constructor has run.
		return mThis;
	}	

	private native static void classInitNative();
	private native boolean initLib();
	
	private native int setTorrentPreferences(String savePath,int download_limit,int upload_limit,int max_active_downloads,int max_seeding,int max_incoming,int seed_time_limit,
		int dht,int connection_limit,int enable_ip_filter,int enable_logging,String log_path,int enableEncryption,int encryptLevel,int prefRc4,int inRc4,int outRc4,int alertMask,int cacheSize);
	
	private native int libShutdown(String reason,int cleanSess);

	private native  int RemoveTorrent(String hashId,int removeFiles);
	private native  int PauseTorrent(String torrentId);
	private native  int ResumeTorrent(String hashId);
	private native int SetProxy(String hostname,int port,int type,String username,String password,int peerConnections);
	private native int UpdateTrackers(String torrentFilePath, String[] trackers, int[] tiers, int addOnly,
			int updateOringinal);

	private native int ParseTorrent(String torrentFilePath);
	private native int ParseTorrentSync(String torrentFilePath,int reportFileList);
	private native int AddTorrentWithFilesSelected(String torrentHash,String magnetUri, int[] filesPriority,int paused,String torrentFilePath);
	private native int updateTorrentProgress(String hashId);
	private native int SetDetailsTorrent(String torrentFilePath);
	private native int UpdateFilePriority(String torrentFilePath,int fileIndex,int priority);
	private native int UpdateFilePriorityEx(String torrentFilePath,int[] prioroityList);
	
	private native int IsTorrentInList(String torrentId);
	
	private native int ImportIpFilterData(String startIP,String endIP);
	private native int GetTotalTorrentDownloads();
	public native int ReAnnounce(String torrentPath);
	
	public native int ForceRecheck(String torrentPath);
	public native int GenerateMagnetLink(String torrentPath);
	public native int ReportTorrentInfo(String torrentPath,int reportFlags,int reportPeerList);
	
	public native static int parseTorrentKey(String torrentPath,String key);
	public native int IsTorrentFile(String torrentPath);
	public native String[] GetTorrentFiles(String torrentPath);

	
	//**********************************************************************************
	// available functions...
	
	public  libTorrent(Context ctx) {
		
		mContext=ctx;

		// Published before the native init calls, so getInstance already returns this object while
		// they run.
		mThis=this;
		mShutdwonInProgress=false;
		// Order matters: class-level native init, then library init, then preferences, which need
		// an initialised engine to apply to.
		classInitNative();
		initLib();
		loadPreferences();

	}

	public void loadPreferences() {
		if(mContext!=null)
		{
			int alertMask=0;
			// Sets bits 1, 4, 8, 16, 64, 256 and 512, giving 861.
			alertMask |= (1 | 4 | 8 | 16 | 64);
			alertMask |= 1 << 8;
			alertMask |= 1 << 9;
			
			// Stays null unless logging is 1 and logging to file is on; for "/sdcard/dl" the path
			// becomes "/sdcard/dl/aDownloaderLogging.txt".
			String log_file=null;
			if(DroiDownloaderService.mPrefEnableLogging==1)
			{
				if(DroiDownloaderService.mPrefLogToFile==true)
				{
					log_file=DroiDownloaderService.mPrefDefaultDownloadPath;
					if(!log_file.endsWith("/"))
					{
						log_file+="/";
					}
					log_file+="aDownloaderLogging.txt";
				}
			}
			// Arguments match the native signature position for position and are read from the
			// service at call time, so reloadPreferences picks up changed settings.
			setTorrentPreferences(DroiDownloaderService.mTorrentDataPath,
					DroiDownloaderService.mPrefDownloadLimit,
					DroiDownloaderService.mPrefUploadLimit,
					DroiDownloaderService.mPrefMaxActiveDownloading,
					DroiDownloaderService.mPrefMaxSeeding,
					DroiDownloaderService.mPrefTorrentIncoming,
					DroiDownloaderService.mPrefSeedTimeLimit,
					DroiDownloaderService.mPrefEnableDht,
					DroiDownloaderService.mPrefMaxConnections,
					DroiDownloaderService.mPrefEanbledIpFilter,
					DroiDownloaderService.mPrefEnableLogging,
					log_file,
					DroiDownloaderService.mPrefEnableEncrytion,
					DroiDownloaderService.mPrefEncryptLevel,
					DroiDownloaderService.mPrefEncrytPrefRc4,
					DroiDownloaderService.mPrefEncryptIn,					
					DroiDownloaderService.mPrefEncryptOut,
					alertMask,
					DroiDownloaderService.mPrefCacheSize);
			
			// Type 0 is sent when the proxy is disabled, while host, port and credentials are
			// still passed as stored.
			int ptype = 0;
			if(DroiDownloaderService.mPrefEnableTorrentProxy)
			{
				ptype=DroiDownloaderService.mPrefProxyType;
			}
			
			SetProxy(DroiDownloaderService.mPrefProxyHost,
					DroiDownloaderService.mPrefProxyPort,
					ptype,
					DroiDownloaderService.mPrefProxyUser,
					DroiDownloaderService.mPrefProxyPass,
					DroiDownloaderService.mPrefProxyPeerConnections?1:0);
		}
	}
	
	public static void reloadPreferences()
	{
		// Does nothing when no instance exists yet.
		if(mThis!=null)
		{
			mThis.loadPreferences();
		}
	}
	//**********************************************************************************
	// library callback functions...
	
	private static int onSyncParseTorrentReady(String info_hash, String torrentName, String comment,
			String owner, String[] fileNames, long[] fileSizes) {
		
		DroiDownloaderService.onSyncParseTorrentReady(info_hash, torrentName, comment, owner, fileNames, fileSizes);
		
		// Like every callback below, returns 0 whatever the service does with the event.
		return 0;
	}	
	public int SyncParseTorrent(String torrentFilePath,int reportFileList)
	{
		int nret=ParseTorrentSync(torrentFilePath,reportFileList);
		return nret;
	}
	
	public int AsyncParseTorrent(String torrentFilePath)
	{
		return ParseTorrent(torrentFilePath);
	}
	
	
	public int getTotalDownloads()
	{
		return GetTotalTorrentDownloads();
	}
	
	public int AddTorrentDownload(VideoItem videoItem,String torrentFilePath) {
		// New torrents are refused while a shutdown is running.
		if(mShutdwonInProgress)
		{
			return -1;
		}
		
		mCurrentItem = videoItem;
		
		int paused=0;

		// state 12: add the torrent in paused state
		if(videoItem.videoState==VideoItem.VideoState.vsPaused)
		{
			paused=1;
		}
		
		int inRet = AddTorrentWithFilesSelected(videoItem.getHashId(), videoItem.getURL(),videoItem.getTorrentFilePriorities(),paused, torrentFilePath);
		// Any non-negative native result counts as success and starts progress polling through the
		// service; results are reduced to 0 or -1.
		if(inRet >= 0)
		{	
			DroiDownloaderService.postStartUpdateThread();			
			return 0;
		}
		else
		{
			return -1;
		}
	}

	public static int onUpdateTorrentProgress(String torrent_hash,String torrentTitle, int state,long torrentSize,long totalWantedDone,float progress,int downRate,int uploadRate,int numPeers,int numSeeds,float ratio,int totalPeers,int totalSeeds,float distrubutedCopies) {
		DroiDownloaderService.reportDownloadProgress(torrent_hash,torrentTitle, state, torrentSize, totalWantedDone, progress, downRate, uploadRate, numPeers, numSeeds,ratio,totalPeers,totalSeeds,distrubutedCopies);
		
		return 0;
	}
	public static int onTorrentPeersStatus(String torrent_hash,int peer_index,String ipPort,String country,int downRate,int upRate,String client,int progress,int bits)
	{
		DroiDownloaderService.reportTorrentPeersStatus(torrent_hash, peer_index, ipPort, country, downRate, upRate, client,progress,bits);
		return 0;
	}
	/*!
	 * \details            report torrent peers status in batch
	 * \param[in]        torrent_hash torrent hash info
	 * \param[in]        peer_index_list peer list ID values
	 * \param[in]        ipPort_list peers network address list
	 * \param[in]        country_list country list
	 */
	public static int onTorrentPeersStatusEx(String torrent_hash,int[] peer_index_list,String[] ipPort_list,String[] country_list
			,int[] downRate_list,int[] upRate_list,long[] totalDownload_list,long[] totalUpload_list,int[] progress_list,String[] client_list,int[] bits_list,int[] conn_type_list)
	{
		DroiDownloaderService.reportTorrentPeersStatusEx(torrent_hash, peer_index_list, ipPort_list, country_list, downRate_list, upRate_list,totalDownload_list,totalUpload_list,progress_list, client_list,bits_list,conn_type_list);
		return 0;
	}
	public static int onReportTorrentInfo(String torrent_hash,String path,String message,long totalSize,int pieceSize,int blockSize,String creator,String create_date,String comment,String[] file_list,long[] fileSizeList,String[] tracker_list,int[] tier_list)
	{
		/**
		*@param torrent_hash the torrent's has value
		*@param path the download path to the torrent
		*@param message the torrent Name or metadata error message
		*@param totalSize the total size in Bytes
		*@param pieceSize the piece length 
		*@param blockSize the number of pieces
		*@param creator the creator of the torrent
		*@param create_date create date of the torrent
		*@param comment torrent details or comment
		*@param file_list the files list
		*@param fileSizeList the files sizeList
		*@param tracker_list the tracker url list
		*@param tier_list the tracker tier list
		*/
		DroiDownloaderService.reportTorrentInfo(torrent_hash, path, message, totalSize, pieceSize, blockSize, creator, create_date, comment, file_list, fileSizeList, tracker_list, tier_list);
		return 0;
	}	
	public static int onUpdateTorrentFileProgress(String torrentName,String filePath, int index,long fileSize,long downloadSize, int priority) {
		
		DroiDownloaderService.reportTorrentFilesProgress(torrentName, filePath, index, fileSize, downloadSize,priority);
		return 0;
	}
	public static int onUpdateTorrentFileProgressEx(String torrentName,String[] filePathList, int[] indexList,long[] fileSizeList,long[] downloadSizeList, int[] priorityList) {
		DroiDownloaderService.reportTorrentFilesProgressEx(torrentName, filePathList, indexList, fileSizeList, downloadSizeList,priorityList);
		return 0;
	}	
	
	public static int onTorrentTrackerStatus(String torrentName,String trackerURL,int trackerIndex,int trackerType,int trackerStatus,int tier,long nextAnnounce) {
		DroiDownloaderService.reportTorrentTrackerStatus(torrentName, trackerURL, trackerIndex, trackerType, trackerStatus, tier, nextAnnounce);
		return 0;
	}
	public static int onTorrentTrackerStatusEx(String torrentName,String[] trackerURL_list,int[] trackerIndex_list,int[] trackerType_list,int[] trackerStatus_list,int[] tier_list,long[] nextAnnounce_list) {
		DroiDownloaderService.reportTorrentTrackerStatusEx(torrentName, trackerURL_list, trackerIndex_list, trackerType_list, trackerStatus_list, tier_list, nextAnnounce_list);
		return 0;
	}
	
	public static int onTorrentMedtaDataReady(String torrentName,int error, String metadata) {
		DroiDownloaderService.postTorrentMetaDataReady(torrentName, error, metadata);
		return 0;
	}
	public static int onParseTorrentReady(String info_hash, String torrentName, String comment,
			String owner, String[] fileNames, long[] fileSizes) {
		DroiDownloaderService.onParseTorrentReady(info_hash, torrentName, comment, owner, fileNames, fileSizes);
		return 0;
	}
	public static int onGenerateMagnetLinkReady(String torrentName,String torrentHash,String magnetLink) {
		
		DroiDownloaderService.onGenerateMagnetLinkReady(torrentName, torrentHash, magnetLink);
		return 0;
	}
	public static int onAlert(long  alertDateTime,int alertCategory,String alertTypeIndex,String alertMessage) {
		DroiDownloaderService.onAlert( alertDateTime, alertCategory, alertTypeIndex, alertMessage);
		return 0;
	}
	//**********************************************************************************
	// use progress thread
	
	public boolean updateProgressRunning()
	{
		// False if no thread was ever started or shutdown has cleared it.
		if(mTorrentProgressUpdateThread!=null)
		{
				return mTorrentProgressUpdateThread.isAlive();
		}
		return false;
	}
	
	public static void startUpdateThread()
	{
		if(mThis!=null)
		{
			mThis.startProgressUpdate();
		}
	}
	
	private void startProgressUpdate()				 {
		// At most one live progress thread; a call while one runs returns without creating
		// another.
		if(mTorrentProgressUpdateThread!=null)
		{
			if(mTorrentProgressUpdateThread.isAlive())			
			{				
				return;
			}			
		}				
		mTorrentProgressUpdateThread=new Thread()		{
			public void run() {				
				int cnt=0;				
				// Re-read every 100 ms, so setting the shutdown flag stops the loop within about
				// one tick plus any update in progress.
				while(!mShutdwonInProgress)				{
					try				{
						
						Thread.sleep(100);						
						cnt+=1;						
						// A periodic update fires once cnt reaches 20, about 2 seconds; a forced
						// one fires on the very next tick.
						if((cnt>=TORRENT_PROGRESS_INTERVAL)||mForceUpdateProgress)						{
							
							updateTorrentProgress(mCurrentItem.getHashId());							
							
							cnt=0;
							// for post updateFinished event
							DroiDownloaderService.onUpdateTorrentProgressFinished();							
							mForceUpdateProgress=false;
						}					
					}					
					catch(Exception e)					{						
						// Any exception, for example before an item has been added, is printed and
						// the loop keeps running.
						e.printStackTrace();					}				
				}			
			}			
		};		
		mTorrentProgressUpdateThread.start();	}
}
//**********************************************************************************
