package com.TorvoVio.aDownloader;

import android.app.Notification;
import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.mydb.TaskDbItem;
import java.io.File;
import java.util.Vector;

public class DroiDownloaderService extends Service {
    
    private static DroiDownloaderService mThis = null; 
    
    public static String mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
    public static int mPrefMaxActiveDownloading = 3;
    public static int mPrefMaxErrorRetry = 10;
    public static int mPrefErrorRetryInterval = 2; //seconds
    
    private Notification mNotification = null;     //The Status bar notification
    
    private Vector<DownloadItem> mDownloadQueue = null;
    MyDbAdapter mdbAdapter = null;                          //Local database of downloaded items for list
    MediaScannerNotifier mMediaScanner = null; 
        
    private boolean mIsInDownloadState;
    
    //Status bar managing
    private int mStatusTaskNum; 
    private int mStatusDownRate;
    private int mStatusUpRate;
        
    //Sync Parse Torrent
    private String mSyncParseTorrent_torrentId;
    private String mSyncParseTorrent_torrentTitle;
    private String mSyncParseTorrent_torrentDesc;
    private String[] mSyncParseTorrent_fileNameList;
    private long[] mSyncParseTorrent_fileSizeList;
    private boolean mPrefNotifyOpen;
    
    private int mShutdwonState;
        
    private void deleteFilesAsync(String[] sPathArray, boolean prependFolder) 
    {
        
        class DeleteFilesThread implements Runnable {
            String[] msPathArray = null;
            boolean mPrependDefaultFolder = false;
            
            public DeleteFilesThread(String[] pathArray, boolean prependFolder) {
                msPathArray = pathArray;
                mPrependDefaultFolder = prependFolder;
            }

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
                        if (file.exists())
                            file.delete();                    
                    }
                }
            }
        }; 
 
        Runnable r = new DeleteFilesThread(sPathArray, prependFolder);
        new Thread(r).start();        
    }    
    
    private void deleteFolderAsync(String sFolderPath) 
    {
        
        class DeleteFolderThread implements Runnable {
            String mTopFolder = null;
            
            public DeleteFolderThread(Object parameter) {
                mTopFolder = (String)parameter;
            }

            public void run() {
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
        if (openDownloadDb() == true)
        {
            // Empty defaults keep startsWith and substring below from failing when the item is not
            // in the database.
            String itemUrl = "";                
            String savePath = "";  //may be torrent folder name too
            
            TaskDbItem taskItem = mdbAdapter.fetchDownloaded(itemId);
            if (taskItem != null )
            {   itemUrl     = taskItem.download_url;
                String download_title = taskItem.download_title;
                savePath = taskItem.download_path;
            }
            
            //remove torrent binary file and torrent resume file in our data base
            String metaTorrentFile = null;
            String torrentResumeFile = null;            
            // For a magnet link the meta and resume files live in the app's own data folder under
            // aDownloaderData, named by itemId, e.g. "<db path>/aDownloaderData/<itemId>.torrent"
            // and "<itemId>_resume.resume".
            if (itemUrl.startsWith("magnet:")) {        
                metaTorrentFile = MyUtils.getDefaultDataBasePath(this);
                if (!metaTorrentFile.endsWith("/")) metaTorrentFile += "/";
                metaTorrentFile += "aDownloaderData";
                torrentResumeFile = metaTorrentFile; 
                metaTorrentFile += "/" + itemId + ".torrent";
                torrentResumeFile += "/" + itemId + "_resume.resume";
                
                File fileTorrent = new File(metaTorrentFile); 
                // Without the meta file the saved path cannot be tied to this torrent, so the data
                // folder is kept even when removeFiles is 1; the meta and resume paths are still
                // queued for deletion.
                if (!fileTorrent.exists() || !fileTorrent.isFile())
                    savePath = null;    //Don't delete destination folder which can not find torrent meta file!!
            } else if (!MyUtils.isHttpURL(itemUrl) ) {
                metaTorrentFile = itemUrl; 
                torrentResumeFile = itemUrl.substring(0, itemUrl.lastIndexOf("/")+1);
                torrentResumeFile += itemId + "_resume.resume";
            }
            
            if (removeFiles == 1)
            {
                String externaDir = MyUtils.getExternalDir(true);
                if ( savePath != null && externaDir != null && externaDir.length() > 0) 
                {
                    String testPath = savePath;
                    // A trailing "/" is added so "/mnt" and "/mnt/" compare the same against the
                    // protected folders below.
                    if (!testPath.endsWith("/"))
                        testPath += "/";
                    // The root, /mnt, the external storage root and its standard media folders are
                    // never deleted, even when this item was saved straight into them.
                    if (testPath.equals("/") || testPath.equals("/mnt/") ||
                        testPath.equals(externaDir) ||
                        testPath.equals(externaDir + "Movies/") ||
                        testPath.equals(externaDir + "Download/") ||
                        testPath.equals(externaDir + "Music/") ||
                        testPath.equals(externaDir + "DCIM/")   ) {
                        savePath = null;    //Don't delete destination folder which is one of default folder!
                    }
                }                    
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
            // HTTP items leave both paths null, so only torrent items get meta and resume cleanup.
            if (metaTorrentFile != null )
            {
                String[] pathArray = {metaTorrentFile, torrentResumeFile};
                deleteFilesAsync(pathArray, false);
            }
            // The database row goes away at once, while the file deletions run on their own
            // threads and may still be in progress.
            mdbAdapter.deleteDownloadedItem(itemId);
        }
    }//removeFrom2Db(...)
    
    private void showServiceRunningNotification() {
        initNotification();
        notifyDownloadingInit();
        startForegroundCompat(18, mNotification);
    }
    
    private void tryStartQueuedWaitingDownload() {
        int nActiveDownloading = getActiveDownloading(); 
        
        // At most one waiting item starts per call; the next one starts on the next finish, error
        // or cancel.
        if (nActiveDownloading < mPrefMaxActiveDownloading ) {
            DownloadItem firstWaitingItem = getFirstWaitingDownloadItem();
            if (firstWaitingItem != null) {
                firstWaitingItem.startDownload();
                // State 16 items keep their state; all others are marked 3 once started.
                if (firstWaitingItem.getVideoItem().getVideoState() != 16) 
                    firstWaitingItem.getVideoItem().setState(3);
                
                // Power is taken only on the move from no active downloads to one, so it is not
                // acquired twice.
                if (nActiveDownloading == 0)    acquireFullPower();
            }   
        }
        //update download/upload rate
        mStatusTaskNum = getActiveDownloading();
        
        if (mStatusTaskNum == 0) {
            mStatusDownRate = 0;            
            mStatusUpRate = 0; 
        }       
        updateStatusBar(false);
        
        // Power is released only once the queue is fully empty, not merely when nothing is active.
        if (mDownloadQueue.size() == 0) releaseFullPower();
    }
    
    public void handleDownloadVideoFinished( String videoID )
    {
        // Finish events that arrive during shutdown state 2 are dropped.
        if (mShutdwonState == 2) return;
        
        VideoItem item = getVideoItemById(videoID);
        if (item != null) 
        {
            item.setState(4);
            if (item.isTorrent()) {
                preparetoFinishTorrent(item);
            } else {
                postScanDownloadedMedias(item.getVideoFileSavedTo());
            }
            // The database is updated before the item leaves the queue, while the item still holds
            // its final state.
            postThreadUpdateDownloaded2Db(item);        
            
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                // Only the first entry with this hash is cancelled and removed; hash ids are
                // expected to be unique in the queue.
                if ( mDownloadQueue.get(i).getVideoItem().getHashId().equals(videoID)  )
                {
                    // cancelDownload(0) stops the worker without deleting the finished file.
                    mDownloadQueue.get(i).cancelDownload(0);
                    mDownloadQueue.remove(i);
                    break;
                }
            }
            
            
            boolean bIsTorrentFile = false;
            // A finished download that is itself a .torrent file is parsed so its contents can be
            // queued, and no open-file notice is shown for it.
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
            tryStartQueuedWaitingDownload();
        }
    }
    
    private void scanDownloadedMedias( String path )
    {
        if (path.length() > 0)
        {
            if (mMediaScanner == null)
                mMediaScanner = new MediaScannerNotifier(this);
            mMediaScanner.queueScanPath(path);
        }
    }

    public void handleDownloadVideoError( String videoID )
    {
        if (mShutdwonState == 2) return;        
        Toast.makeText(mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();

        // The index moves only on a mismatch; the loop ends with break after the first matching
        // item.
        for (int i=0; i < mDownloadQueue.size();  )
        {
            DownloadItem errItem = (DownloadItem)mDownloadQueue.get(i);
            if (!errItem.getVideoItem().getHashId().equals(videoID))
            {    i++; continue;}
            
            int nError = errItem.incDownloadError();
            // Retries are scheduled only while downloads are enabled and the error count is below
            // mPrefMaxErrorRetry; otherwise the item is marked 12 for good.
            if ( mIsInDownloadState && nError < mPrefMaxErrorRetry) 
            {
                //wait for a retry, then ask the handler to start the next download
                errItem.getVideoItem().setState(10);
                    
                Bundle data = new Bundle();
                Message msg = new Message();
                msg.what = 12;
                msg.setData(data);
                // Message 12 goes out after mPrefErrorRetryInterval seconds, e.g. 2 gives a 2000
                // ms delay.
                mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval* 1000 );
            }
            else {
                errItem.getVideoItem().setState(12);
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
        String torrentId = null;
        String torrentTitle = null;
        if ( MyUtils.isHttpURL(initUrl)) 
        {
            // The HTTP item id is the MD5 of its url, so the same url queued twice gets the same
            // id and is rejected as a duplicate.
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
            boolean getFileInfo = false;
            // File info is asked for only when a save path must be built from the torrent's first
            // file.
            if (savePath == null) getFileInfo = true;
            
            // SyncParseTorrent fills the mSyncParseTorrent_ fields through onSyncParseTorrentReady
            // before it returns; they are read right after it.
            int ret = libTorrent.getInstance().SyncParseTorrent(initUrl, getFileInfo? 1:0);
            if (ret != 0) return -1;
            torrentId = mSyncParseTorrent_torrentId;
            torrentTitle = mSyncParseTorrent_torrentTitle;
            if (savePath == null) {
                savePath = mPrefDefaultDownloadPath;
                if (!savePath.endsWith("/"))
                    savePath += "/";

                savePath += "Subscriptions";
                
                String firstLevelPath = null;
                if (mSyncParseTorrent_fileNameList != null && mSyncParseTorrent_fileNameList.length > 0) {
                	firstLevelPath = mSyncParseTorrent_fileNameList[0];
                	// Only the top folder of the first file is used, e.g. "Album/01.mp3" gives
                	// "<default>/Subscriptions/Album".
                	if ( firstLevelPath.indexOf("/") > 0 )
                		firstLevelPath = firstLevelPath.substring(0, firstLevelPath.indexOf("/"));
                	if (!savePath.endsWith("/"))
                		savePath += "/";
                    savePath += firstLevelPath;
                }
            }

            // The parse results are cleared so a later parse never reads values left from this
            // one.
            mSyncParseTorrent_torrentId = null;
            mSyncParseTorrent_torrentTitle = null;
            mSyncParseTorrent_torrentDesc = null;
            mSyncParseTorrent_fileNameList = null;
            mSyncParseTorrent_fileSizeList = null;
            // Torrent items are queued from a worker thread, so 0 here means posted rather than
            // already in the queue.
            postThreadBackupTorrent2QueueTorrentDownload(initUrl, torrentId, torrentTitle, null, savePath);
                
            return 0;
        }
    }

	private int getActiveDownloading() {
    	int ret = 0;
        //count current active downloads.
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).isDownloading()){
            	ret++;
            }

        return ret;
    }
    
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
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).isWaiting4Download() ) 
                return mDownloadQueue.get(i);
        return null;
    }
    
    
    private int getTotalSeedingItems()
    {
        int ret = 0;
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).getVideoItem().videoState == 16 )
                ret++;
        return ret;
    }
    
    /* 
     * return: the first DownloadItem waiting for a retry whose error count is below mPrefMaxErrorRetry
     */
    private DownloadItem getFirstErrorDownloadItem()
    {
        // Only items in retry state 10 that still have retries left qualify.
        for (int i=0; i < mDownloadQueue.size(); i++)
            if (mDownloadQueue.get(i).getVideoItem().getVideoState() == 10 &&         
                mDownloadQueue.get(i).getDownloadErrorCount() < mPrefMaxErrorRetry ) 
                return mDownloadQueue.get(i);
        
        return null;
    }
    
    
    //get the queued item info, and add it to download queue
    private int _QueueDownloadEx(String video_id, String video_preview, String video_title, String video_desc, int video_duration, String video_init_url, int[] filePriorities, 
                                 long totalSize, long downloadedSize, int downloadState, boolean canResume, String savePath
                                )
    {    
        VideoItem videoItem;
   
        //check if already in the queue
        if (getVideoItemById(video_id) != null)
        {
            Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
            return -1;  //already queued             
        }

        if (video_init_url != null) 
        {
            new File (video_init_url).exists();
            
            videoItem = new VideoItem(video_init_url, video_title);
            videoItem.setHashId(video_id);
            videoItem.setVideoSize(totalSize);
            videoItem.setDownloadedSize(downloadedSize);
            videoItem.setCanDownloadResume(canResume);
            videoItem.setState(downloadState);
            videoItem.setVideoFileSavedTo(savePath);         
            
            boolean bIsHttp = MyUtils.isHttpURL(videoItem.getURL());           
            boolean bIsTorrent =  false;
            // Magnet links and local files that libTorrent recognizes are torrents; anything else
            // that is not HTTP is rejected below with error code 22.
            if ( !bIsHttp && (videoItem.getURL().startsWith("magnet:") || 
                    (libTorrent.getInstance() != null && 
                     libTorrent.getInstance().IsTorrentFile(video_init_url) > 0) ) ) 
            {
                bIsTorrent = true;
            }
            videoItem.setTorrentFlag(bIsTorrent);                        
            if (filePriorities != null)                
                videoItem.setTorrentFilesPriorites(filePriorities);
            
            // When downloads cannot start, the item is not queued at all and -1 is returned.
            if (!canStartDownload()) 
            {                
                videoItem.setCustomPreState(0);
                return -1;
            }        
                
            DownloadItemHttp newDownloadItem = null;
            if (bIsHttp || bIsTorrent) {
                newDownloadItem = new DownloadItemHttp(this, videoItem);
            } else {
                videoItem.setErrorCode(22, null);
                videoItem.setAsError(null);
                return -1;
            }
            
            mDownloadQueue.add(newDownloadItem);
            
            postThreadInsertDownloaded2Db(videoItem.getHashId() );
            
            int state = 0;        //for this videoItem only            
            // A stored state 12 is shown as paused (8), and a stored state 16 is reset to 0, shown
            // as 5 only while a download slot is free.
            if (downloadState == 12)
                state = 8;
            else if (downloadState == 16) {
                if (getActiveDownloading() < mPrefMaxActiveDownloading)         
                    state = 5; 
                videoItem.setState(0);
            }
            
            float progress = 0.0f;
            if (totalSize > 0) {
                // The division is done in double so large sizes keep their fraction, e.g. 512 of
                // 2048 bytes gives 0.25.
                progress = (float)(downloadedSize / (double)totalSize); 
            }
            
            //notify UI to show pause indicator
            if (mIsInDownloadState == false) {
                newDownloadItem.forcePauseDownload();
                state = 8;
            }
            reportDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle() , state, videoItem.getVideoSize() , 0, progress, 0, 0,
            		                bIsHttp? -1 : 0, bIsHttp? -1 : 0, 0.0f,
            		                bIsHttp? -1 : 0, bIsHttp? -1 : 0, 0.0f);
        }
              
        tryStartQueuedWaitingDownload();
        
        return 0;   //success queued
    }//_QueueDownloadEx(...)
    
    /*
     * An empty videoId cancels all queued items.
     */
    public int _CancelDownload(String videoId, int removeFiles)
    {
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = mDownloadQueue.get(i);
            
            // An empty videoId matches every item.
            if (videoId.length() == 0 || item.getVideoItem().getHashId().equals(videoId))
            {
            	boolean isTorrentActive = false;
            	if (item.getVideoItem().isTorrent() && libTorrent.getInstance() != null) 
            		isTorrentActive = libTorrent.getInstance().isTorrentInList(item.getVideoItem());
                item.cancelDownload(removeFiles);
                
                // Once an active torrent is found, removeFiles is set to 0 for every item after it
                // and for the database removal, so libTorrent's files are left in place.
                if (isTorrentActive) removeFiles = 0;
            }
        }        
        
        if (videoId.length() == 0) {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = (DownloadItem)mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId))
                {
                    break;
                }
            }
            mDownloadQueue.clear();
        } else {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = (DownloadItem)mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId))
                {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        }

        // The database and file removal get the same videoId, so an empty id is passed through as
        // well.
        postThreadRemoveFromDb(videoId, removeFiles);
        
        tryStartQueuedWaitingDownload();
        
        return 0;
    }

    public static void onSyncParseTorrentReady(String torrentPath, String itemTitle, String itemId, String itemDesc, String[] fileNameList, long[] fileSizeList)
    {
        // Called back during SyncParseTorrent; the values are kept on the single service instance
        // for _QueueDownload to read.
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
        if (item == null) return 0;
        
        String torrentId = item.getHashId();
        if (libTorrent.getInstance() != null)
        {
            String [] fileNameList = libTorrent.getInstance().GetTorrentFiles(torrentId);
            if (fileNameList != null)
            {
                String savePath = item.getVideoFileSavedTo();
                if (savePath == null || savePath.length() == 0) return 0;
                // Files are listed relative to the torrent's parent folder, so each one is scanned
                // as parent plus relative name.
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
    
    public int ForceFinishedSeedingTorrent(String videoId )
    {
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = mDownloadQueue.get(i);
            // Only downloading or paused torrent items can be forced to finish; the first match is
            // reported as done with its known size.
            if (item.isDownloading() || item.isPaused())
            {
                if (item.getVideoItem().getHashId().equals(videoId) && item.getVideoItem().isTorrent())
                {             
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
        for (int i=0; i < mDownloadQueue.size(); i++)
        {
            DownloadItem item = (DownloadItem)mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            // Torrent items are left running in libTorrent here; they are paused as a whole below.
            if ( ("".equals(videoId) || item.getVideoItem().getHashId().equals(videoId)) && !isTorrent)
            {
                item.cancelDownload(0);                   
            }
        }        
        
        if ("".equals(videoId)) {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = (DownloadItem)mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId) ) {
                    break;
                }
            }
            // All items leave the queue, torrents included, though their files stay on disk.
            mDownloadQueue.clear();
        } else {
            for (int i=0; i < mDownloadQueue.size(); i++)
            {
                DownloadItem item = (DownloadItem)mDownloadQueue.get(i);
                if (item.getVideoItem().getHashId().equals(videoId) ) {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        }

        pauseLibTorrent();
        tryStartQueuedWaitingDownload();
        
        return 0;
    }//unloadDownloadList()
    
}
