package com.TorvoVio.aDownloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import java.util.ArrayList;
import java.util.Date;

/*
 * Download service: binding callbacks, and static helpers that package
 * download, torrent, peer, tracker and RSS updates into messages for the
 * main and background handlers.
 */
public class DroiDownloaderService extends Service{
	private static DroiDownloaderService mThis=null;
	private static long mCurrentExternalFreeSpace=0;
	private IaDownloaderService.Stub myRemoteServiceStub;
	
	private int mServiceStartId;
	private boolean mUiBinded = false;
	
	public static String MSG_TORRENT_PATH_KEY="MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY="MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY="MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY="MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY="MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY="MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY="MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY="MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY="MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY="MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY="MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY="MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY="MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_IS_TORRENT_KEY="MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_PATH_KEY="MSG_SAVE_PATH_KEY";
	public static String MSG_SAVE_DATE_KEY="MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY="MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY="MSG_TORRENT_REMOVE_FILES_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY="MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY="MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_RATIO_KEY="MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY="MSG_TORRENT_AVAILABILITY_KEY";
	
	/**
	 * Returns 1 if setDetailsTorrent succeeded and 0 otherwise. Only the null-id branch and the
	 * in-list branch can return 1.
	 */
	private int handleSetDetails(String video_id, String video_url){
    	boolean ret=false;
    	// A null id is passed straight to setDetailsTorrent, and no torrent info is reported in
    	// that case.
    	if(video_id==null){
    		if(libTorrent.getInstance()!=null)
    			ret=libTorrent.getInstance().setDetailsTorrent(video_id);
    	}else{
    		DownloadItem downloadItem = mThis.getDownloadItemById(video_id);
    		if(downloadItem!=null){
		    	if(libTorrent.getInstance()!=null)
		    	{
		    		// An item known to the torrent engine gets its details set and is reported
		    		// with 0, 0. An item the engine does not hold, or an id with no download item,
		    		// is reported with 1, 1 instead.
		    		if(libTorrent.getInstance().isTorrentInList(downloadItem.getVideoItem())){
		    			ret=libTorrent.getInstance().setDetailsTorrent(video_id);
		    			libTorrent.getInstance().ReportTorrentInfo(downloadItem.getVideoItem().getURL(), 0, 0);
		    		}else{
		    			libTorrent.getInstance().ReportTorrentInfo(downloadItem.getVideoItem().getURL(), 1, 1);
		    		}
		    	} 		
    		}else{
    			// With no matching download item, the caller's URL is used because there is no
    			// item to read it from.
    			if(libTorrent.getInstance()!=null)
	    			libTorrent.getInstance().ReportTorrentInfo(video_url, 1, 1);
    		}
    	}
    	
    	return (ret?1:0);
	}

	/**
	 * Forwards to the generic queue call with an empty URL and 0 in the fifth slot. The torrent
	 * file path goes in the sixth slot and the id in the first.
	 */
	private int handleQueueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] filePriorites, String torrentDesc, long totalSize, long downloadedSize, int downloadState, boolean canResume, String savePath){
		return _QueueDownloadEx(torrentId, "", torrentTitle, torrentDesc, 0, torrentPath, filePriorites, totalSize, downloadedSize, downloadState, canResume, savePath);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Tracks whether a UI client is currently bound.
		mUiBinded=true;
		return myRemoteServiceStub;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mUiBinded=false;
		// Returning true asks Android to call onRebind, not onBind, when a client binds again
		// after all clients have unbound.
		return true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Keeps the latest start id, so stopping by id affects only the most recent start request.
		mServiceStartId=startId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Every report and post helper below dereferences mThis. They may only be called while the
	 * service instance is set.
	 */
	public static void reportDownloadError(String url){
		// The id sent is the MD5 of the URL, not the URL itself. It matches only entries whose id
		// was derived the same way.
		String id=MyUtils.toMd5(url);		
		
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, id);
    	
        Message m = new Message();
        // The main handler dispatches on the what code, so each code below must stay distinct and
        // agree with that handler.
        m.what = 2;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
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
        m.what = 4;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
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
        
        // Free space is sampled on every progress report, after the message is queued, so the
        // cached value lags at most one report.
        mCurrentExternalFreeSpace=MyUtils.getFreeSpace();
	}
	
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
	 * The parallel arrays are meant to be read index by index. They should all have the same
	 * length, one entry per peer.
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
        // Upload rates are stored under "upgradeList". The reader of message 40 has to use this
        // exact key.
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
     * The file name and size arrays pair by index, and so do the tracker URL and tier arrays.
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
	
    public static void reportTorrentFilesProgress(String torrentId, String filenName, int fileIndex, long fileSize, long fileDownloaded, int filePriority){
    	Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY, filenName);
        // The peer-count keys are reused for file data. MSG_TORRENT_TOTAL_PEERS_KEY carries the
        // file index and MSG_TORRENT_CONNECT_PEERS_KEY carries the file priority, so readers of
        // message 33 must fetch them under those names.
        b.putInt(DroiDownloaderService.MSG_TORRENT_TOTAL_PEERS_KEY, fileIndex);
        b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, fileSize);
        b.putLong(DroiDownloaderService.MSG_TORRENT_DOWNLOADED_SIZE_KEY, fileDownloaded);
        b.putInt(DroiDownloaderService.MSG_TORRENT_CONNECT_PEERS_KEY, filePriority);
        
        Message m = new Message();
        m.what = 33;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
    }
    
    public static void reportTorrentFilesProgressEx(String torrentId, String[] fileNameList, int[] fileIndexList, long[] totalSizeList, long[] downloadList, int[] priorityList){
    	Bundle b = new Bundle();
        b.putString("torrentId", torrentId);
        b.putStringArray("fileNameList", fileNameList);
        b.putIntArray("fileIndexList", fileIndexList);
        // The key is spelled "totlaSizeList". A reader of message 41 must use this exact spelling
        // to get the sizes.
        b.putLongArray("totlaSizeList", totalSizeList);
        b.putLongArray("downloadedList", downloadList);
        b.putIntArray("priorityList", priorityList);
        
        Message m = new Message();
        m.what = 41;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
    }
	
	/**
	 * The feed list is parcelable, so RssFeedSettings must remain Parcelable for this Bundle to
	 * cross process boundaries.
	 */
	public static void reportRssFeeds(ArrayList<RssFeedSettings> rssFeedSettings){
		Bundle b = new Bundle();
        b.putParcelableArrayList("feeds", rssFeedSettings);
        
        Message m = new Message();
        m.what = 47;
        m.setData(b);
        mThis.mMainHandler.sendMessage(m);
	}
	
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
	 * Database work goes through mOperateDbThreadHandler, which runs posted runnables in order on
	 * that handler's thread. A close posted here runs after all work posted before it.
	 */
	public static void postThreadCloseDb(){
		Message msg = new Message();
        msg.what=52;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadExitProcess(){
		Message msg = new Message();
        msg.what=53;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadInsertDownloaded2Db(String torrentId){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,torrentId);
        Message msg = new Message();
        msg.what=15;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * A null item posts nothing. Otherwise the update is encoded into a Bundle and handed to the
	 * database thread as message 24.
	 */
	public static void postThreadUpdateDownloaded2Db(VideoItem item) {
		if(item!=null){
			// The save date is stamped first because getSaveDateString below reads it. Moving this
			// line after the Bundle is built would store the previous date.
			item.setSaveDate(new Date());
			
			// Builds one string out of the per-file priorities, each followed by ';', plus an
			// optional resume marker. For example, priorities {1,0,2} on a resumable item give
			// "1;0;2;CanResume". A null array on a non-resumable item gives "". Any reader must
			// split on ';' and treat a trailing "CanResume" as the flag rather than as a priority.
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
	        // The torrent flag is stored here as an int, 1 or 0. reportDownloadFinished stores the
	        // same key as a boolean, so each reader must use the getter that matches its message.
	        b.putInt(DroiDownloaderService.MSG_IS_TORRENT_KEY, item.isTorrent()?1:0);
	        b.putInt(DroiDownloaderService.MSG_TORRENT_STATE_KEY, item.getVideoState());	        
	        b.putString(DroiDownloaderService.MSG_TORRENT_RESUAMBLEKEY, prirorities);
	    	
	        Message msg = new Message();
	        msg.what=24;
	        msg.setData(b);
	        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
	        mThis.mOperateDbThreadHandler.post(r);
		}
	}
	
	public static void postThreadRemoveFromDb(String torrentId, int removeFiles){
		Bundle b = new Bundle();
        b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY, torrentId);
        b.putInt(DroiDownloaderService.MSG_TORRENT_REMOVE_FILES_KEY, removeFiles);
    	
        Message msg = new Message();
        msg.what = 25;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * This runs on a fresh thread, not the database handler. It is therefore not ordered against
	 * queued database work and may run concurrently with it.
	 */
	public static void postThreadLoadPrefrences(){
		Message msg = new Message();
        msg.what = 26;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        Thread thread = new Thread(r);
        thread.start();
	}
	
	/**
	 * The save path uses the literal key "savePath", not MSG_SAVE_PATH_KEY, so the reader of
	 * message 27 must ask for that name.
	 */
	public static void postThreadBackupTorrent2QueueTorrentDownload(String url, String torrentId, String torrentName, int[] selectedFiles, String savePath){
		Bundle b = new Bundle();
        b.putString(MSG_TORRENT_ID_KEY, torrentId);
        b.putString(MSG_TORRENT_PATH_KEY, url);
        b.putString(MSG_TORRENT_NAME_KEY, torrentName);
        b.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, selectedFiles);
        b.putString("savePath", savePath);
        
        Message msg = new Message();
        msg.what = 27;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadHandleNetworkAvailable(){
		Message msg = new Message();
        msg.what = 28;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadLoadDb(){
		Message msg = new Message();
        msg.what = 54;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadResumeAllDownloads(){
		Message msg = new Message();
        msg.what = 56;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadPauseAllDownloads(){
		Message msg = new Message();
        msg.what = 55;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadCallbackShowHistory(){
		Message msg = new Message();
        msg.what = 29;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
       mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * Like the preference load, this uses its own thread, so it can run ahead of or alongside
	 * pending database messages.
	 */
	public static void postThreadCallbackShutdownUI(){
		Message msg = new Message();
        msg.what = 36;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        Thread thread = new Thread(r);
        thread.start();
	}
	
	public static void postThreadReportAllRssSettings(){
		Message msg = new Message();
        msg.what = 46;
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	/**
	 * A null video_id is allowed. handleSetDetails treats it as a direct setDetailsTorrent call
	 * with no item lookup.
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
	
	public static void postThreadSaveRssSetting(RssFeedSettings rssFeedSetting){
		Bundle b = new Bundle();
        b.putParcelable("feedSetting", rssFeedSetting);
        
        Message msg = new Message();
        msg.what = 49;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
	public static void postThreadRemoveRssSetting(String rssFeedId){
		Bundle b = new Bundle();
        b.putString("rssKey", rssFeedId);
        
        Message msg = new Message();
        msg.what = 48;
        msg.setData(b);
        MyBackgroundRunnable r = new MyBackgroundRunnable(msg);
        mThis.mOperateDbThreadHandler.post(r);
	}
	
}
