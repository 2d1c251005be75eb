/*
 * Holds one download entry's data: URL, titles, file names, sizes, progress, speed, error code and
 * a lifecycle state, plus torrent file priorities and a hash. The nested constant classes supply
 * the int codes for the main state, a pre-state and a URL-update state, and the is, has and
 * getDisplay methods turn those codes into tests and list text. A thread can claim the item with
 * lock, after which the setters that take a Thread ignore every other thread until that thread
 * calls unlock. Changes to the total or downloaded size raise a flag that callers read and then
 * lower with clearUpdateProgress2DbFlag.
 */
package com.TorvoVio.aDownloader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoItem {
    private String   TAG   = "VideoItem"; 
    
    // video states
    public class VideoState{
        /**
         * Values 0 to 17 are the codes stored in videoState; being compile-time constants, they
         * can serve as case labels in getVideoStateAsString.
         */
        public static final int vsNULL                = 0;
        public static final int vsGettingURL          = 1;
        public static final int vsGettedURL           = 2;        
        public static final int vsDownloading         = 3;
        public static final int vsDownloaded          = 4;
        public static final int vsConverting          = 5;
        public static final int vsConverted           = 6;
        public static final int vsCompleted           = 7;
        public static final int vsCanceled            = 8;
        public static final int vsBlocked             = 9;
        public static final int vsError               = 10;
        public static final int vsDeleted             = 11;
        public static final int vsPaused              = 12;
        public static final int vsResuming            = 13;
        public static final int vsNeedLogin           = 14;
        public static final int vsReadyAndPaused      = 15;
        // torrent states:
        public static final int vsSeeding             = 16;
        public static final int vsTorrentFinished     = 17; 
       
    }
    
    /**
     * Secondary marker kept beside videoState; getVideoStateAsString reads any value other than
     * vpsNothing as a revisited step, and setAsPaused and setAsNothingPreState return it to
     * vpsNothing.
     */
    public class VideoPreState{
        public static final int vpsNothing            = 0;
        public static final int vpsPreDownloading     = 1;
        public static final int vpsPreResuming        = 2;
        public static final int vpsPreResumingReadyPaused   = 3;
    }
    // video update states
    public class VideoUpdateState{
	/**
	 * Codes stored in updateSate; setAsNeedUpdateURL, setAsUpdatingURL and removeUpdatingURLStatus
	 * move between them, and needUpdateUrl and isUpdatingUrl test them.
	 */
	public static final int vusNothing        = 0;
	public static final int vusNeedUpdateURL  = 1;
	public static final int vusUpdatingURL    = 2;
    }
    
    // timeout [mins]
    static final int TIMEOUT_MINS       = 5;
    // the item name displayed into the list
    String  videoFile;        
    // the item base url
    String  url;
    // the item title displayed into the list
    String  title;
    // the item file name saved to
    String  videoFileSavedTo;   
    // the download progress [0 .. 100]
    float   progress;           
    //  the file size [bytes]
    long    videoSize;          
    //  the download speed [bytes / sec]
    int     downloadSpeed;      
    //  the remaining download time [sec]
    int     timeRemaining;      
    // the video state (see VideoState)
    int     videoState;  
    // the video pre state (see VideoPreState)
    int     videoPreState;  
    // the video update state
    int     updateSate;
    // was reported
    boolean reported;
    // error code
    int     errorCode;
    // the item has audio file
    boolean audioFile;
    // override conversion config
    boolean overrideConversionConfig;
    // the internal ID number
    int ID;
    // last assigned internal ID
    static int internalID;
    /**
     * Becomes true through setAsCustomDownload; otherwise only initData and assign write it.
     */
    boolean customItemDownload;
    /**
     * Stored and returned exactly as given to setLastUpdateDateTime; initData does not reset it.
     */
    Date lastUpdateDateTime;
    // the thread holding the item lock
    Thread locker = null;
    boolean isTorrent        = false;             // item is a torrent file
    /**
     * Priorities indexed by file position within the torrent; null until set, and
     * updateTorrentFilesPriority fills any new slots with 1.
     */
    int[] torrentFilePriorities = null;
    /**
     * When null, getHashId derives a value from url on each call instead.
     */
    String mHashId = null;
    boolean mCanDownloadResume = false;    
    Date    mSaveTime = null;                    // the item save time
    private boolean mNeedUpdateProgress2Db = false; // when downloadSize or videoSize changed
    
    /**
     * Every constructor numbers the item first, then initData resets the fields it covers.
     */
    public VideoItem() {
	assignID();
	initData();
    }
    
    /**
     * As a non-static inner class, an instance can only be created through an enclosing VideoItem,
     * as in item.new OverridedVideoConversionConfig().
     */
    public class OverridedVideoConversionConfig {
        public boolean convertVideo;
    }
    
    OverridedVideoConversionConfig overridedConvConf;
    
    /**
     * initData must run before the assignments because it resets url and overrideConversionConfig;
     * in the other order both would be lost. The config object is kept by reference, so later
     * changes by the caller show through.
     */
    public VideoItem(String urlIn, OverridedVideoConversionConfig overridedoc) {
	assignID();
	initData();
	url     	            = urlIn;
        overrideConversionConfig    = true;
        overridedConvConf           = overridedoc;
    }
    
    /**
     * Same order as above, since initData clears url; title is not touched by initData, so it
     * needs no such care.
     */
    public VideoItem(String urlIn, String titleIn) {
        assignID();
        initData();
        url = urlIn;
        title = titleIn;
    }
    
    /**
     * Resets the download fields to empty or zero, vsNULL, vpsNothing and vusNothing. Title, ID,
     * torrent data, hash, downloadedSize, both dates, the lock and the progress flag keep their
     * values.
     */
    void initData() {
	url     	 	       = "";
	videoFile         	       = "";
	videoFileSavedTo           = "";
	progress	 	       = 0;
	videoSize          	       = 0;
	downloadSpeed      	       = 0;
	timeRemaining 	 	       = 0;
	videoState         	       = VideoState.vsNULL;
	reported 	 	       = false;
	errorCode          	       = 0;
	audioFile          	       = false;
        overrideConversionConfig   = false;
        customItemDownload         = false;
        updateSate                = VideoUpdateState.vusNothing;
        videoPreState              = VideoPreState.vpsNothing;
    }
    
    /**
     * Bumps the class-wide counter and takes its new value, so the first item built in a process
     * gets 1, the second 2, and so on.
     */
    void assignID() {
	internalID ++;
	ID = internalID;
    }
    
    public void setHashId(String hId)
    {
        mHashId = hId;
    }
    
    public void setTitle(String titleIn) {
        title = titleIn;
    }
    public void setTorrentFilesPriorites(int[] priorites)
    {
        torrentFilePriorities = priorites;
    }
    /**
     * Grows the array to fileIndex + 1 slots when needed, keeping existing values and starting new
     * slots at 1. Example: with [0, 3] and the call (4, 5), the array becomes [0, 3, 1, 1, 5].
     * fileIndex must be zero or more, because a negative index throws.
     */
    public void updateTorrentFilesPriority(int fileIndex, int priority)
    {
        if (torrentFilePriorities == null)
        {
            torrentFilePriorities = new int[fileIndex+1];
            for (int i = 0; i < torrentFilePriorities.length; i++)
                torrentFilePriorities[i] = 1;
        }
        else if (torrentFilePriorities.length < fileIndex + 1)
        {
            int[] prioritiesTmp = new int[fileIndex+1];
            int i;
            for (i = 0; i< torrentFilePriorities.length; i++)
                prioritiesTmp[i] = torrentFilePriorities[i];
            for (i = torrentFilePriorities.length; i < fileIndex+1; i++)
                prioritiesTmp[i] = 1;
            torrentFilePriorities = prioritiesTmp;
        }
        
        torrentFilePriorities[fileIndex] = priority;    
    }
    /**
     * Takes the caller's array by reference; a later updateTorrentFilesPriority that must grow it
     * switches the item to a fresh array.
     */
    public void updateTorrentFilesPriorityEx(int[] priorityList)
    {
        torrentFilePriorities = priorityList;
    }
    public int[] getTorrentFilePriorities()
    {
        return torrentFilePriorities;
    }
    public void setTorrentFlag(boolean isTorrentIn) 
    {
        isTorrent = isTorrentIn;
    }
    
    public boolean isTorrent() {
	return isTorrent;
    }
    
    public String getHashId()
    {
        // The fallback is recomputed from url on every call and never stored, so it follows later
        // url changes until setHashId supplies a fixed value.
        return ((mHashId!=null)?mHashId:MyUtils.toMd5(url));
    }
    
    public void setSaveDate(Date date)
    {
        mSaveTime = date;
    }
    /**
     * The first call on an item with no save time stamps it with the current time, so getSaveDate
     * returns null before that call and the stamp afterwards. The text shows month, day and time
     * to the second, with no year.
     */
    public String getSaveDateString()
    {
        if (mSaveTime == null)
        {
            mSaveTime = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        return dateFormat.format(mSaveTime);        
    }
    public Date getSaveDate()
    {
        return mSaveTime;
    }

    public long getDownloadedSize()
    {
        return downloadedSize;
    }
    
    /**
     * Bytes fetched so far; downloadFinished compares it with videoSize.
     */
    long downloadedSize;
    /**
     * The flag rises only when the value actually changes, so repeated reports of the same size
     * cause no extra save.
     */
    public void setDownloadedSize(long size)
    {
        if (size != downloadedSize)
        {
            mNeedUpdateProgress2Db = true;
        }
        downloadedSize = size;
    }
    public boolean needUpdateProgress2Db()
    {
        return mNeedUpdateProgress2Db;
    }
    /**
     * Only this method lowers the flag; setDownloadedSize and setVideoSize raise it.
     */
    public void clearUpdateProgress2DbFlag()
    {
        mNeedUpdateProgress2Db = false;
    }
    
    /**
     * Copies URL, file names, progress, size, speed, remaining time, state, reported flag, error
     * code, conversion override and custom flag. ID, title, pre-state, update state, torrent data,
     * hash, downloaded size, dates and the lock stay as they were. The override config is shared
     * by reference, and the writes go straight to the fields, so a lock held by another thread
     * does not stop them.
     */
    public void assign(VideoItem videoItem) {
	url     	                = videoItem.getURL();
	videoFile     	            = videoItem.getVideoFile();
	videoFileSavedTo            = videoItem.getVideoFileSavedTo();
	progress                    = videoItem.getProgress();
	videoSize      	            = videoItem.getVideoSize();
	downloadSpeed  	            = videoItem.getDownloadSpeed();
	timeRemaining 	 	    = videoItem.getTimeRemaining();
	videoState         	    = videoItem.getVideoState();
	reported 	 	    = videoItem.isReported();
	errorCode          	    = videoItem.getErrorCode();
	overrideConversionConfig    = videoItem.overrideConversionConfig;
        overridedConvConf           = videoItem.overridedConvConf;
        customItemDownload          = videoItem.isCustomDownload();
    }
    
    /**
     * Succeeds only when no thread holds the item; a second call fails even from the thread that
     * already holds it.
     */
    public boolean lock(Thread locker)
    {
        boolean result = false;
        if (!isLocked())
        {
            this.locker = locker;
            result = true;
        }
        return result;
    }
    
    /**
     * Releases only when given the same Thread that locked; any other thread gets false and the
     * lock stays in place.
     */
    boolean unlock(Thread locker)
    {
	boolean result = false;
	if (isLocked() && (this.locker == locker))
    	{
    	    this.locker = null;
    	    result = true;
	}
    	return result;
    }
    
    public boolean isLocked()
    {
	return locker!=null;
    }

    public int getVideoState() {
	return videoState;
    }

    /**
     * Falls back to the URL when the title is null or empty.
     */
    public String getDisplayTitle() {
        return ((title!=null)&&(title.length()!=0))?title:url;
    }
    
    public String getVideoStateAsString() {
	String vs;
	// vsSeeding and vsTorrentFinished have no case and show "-" like vsNULL; vsReadyAndPaused
	// reads the same as vsPaused.
	switch(videoState) {
	case VideoState.vsNULL:
	    vs = "-";
	    break;
	case VideoState.vsGettingURL:
	    // With any pre-state set, for example one stored by setAsNeedUpdateURL, this step reads as
	    // an update and the ready state as queued.
	    vs = ((videoPreState==VideoPreState.vpsNothing))?"Getting info...":"Updating info...";
	    break;
	case VideoState.vsGettedURL:
	    vs = ((videoPreState==VideoPreState.vpsNothing))?"Ready":"Queued...";
	    break;
	case VideoState.vsDownloading:
	    vs = "Downloading...";
	    break;
	case VideoState.vsDownloaded:
	    vs = "Downloaded";
	    break;
	case VideoState.vsConverting:
	    vs = "Converting...";
	    break;
	case VideoState.vsConverted:
	    vs = "Converted";
	    break;
	case VideoState.vsCompleted:
	    vs = "Completed";
	    break;
	case VideoState.vsCanceled:
	    vs = "Canceled";
	    break;
	case VideoState.vsPaused:
	    vs = "Paused";
	    break;
	case VideoState.vsError:
	    vs = "Error";
	    break;
	case VideoState.vsResuming:
	    vs = "Resuming...";
	    break;
	case VideoState.vsBlocked:
	    vs = "Blocked";
	    break;
	case VideoState.vsNeedLogin:
	    vs = "Need login...";
	    break;
	case VideoState.vsDeleted:
	    vs = "Deleted";
	    break;
    case VideoState.vsReadyAndPaused:
        vs = "Paused";
        break;
	    default:
	    vs = "-";    
	}
	return vs;
    }
    
    public boolean downloadFinished() {
        // True whenever the two counts match, including when both are still 0 before any size is
        // known.
        return (videoSize == downloadedSize);
    }
    
    public boolean isNULL() {
	return 	 (videoState == VideoState.vsNULL);
    }

    public boolean isReady() {
	return 	 (videoState == VideoState.vsGettedURL);
    }

    public boolean isReadyAndPaused() {
        return   (videoState == VideoState.vsReadyAndPaused);
    }
    
    public boolean isGettingURL() {
	return 	 (videoState == VideoState.vsGettingURL);
    }

    public boolean isGettedURL() {
	return 	 (videoState == VideoState.vsGettedURL);
    }
    
    public boolean isDownloadable() {
	    // Only ready or cancelled items may be started; paused ones are not included.
	    return 	 isReady() || isCanceled();
    }

    public boolean isDownloading() {
        // Seeding counts as downloading, so a seeding torrent is busy, pauseable and shows speed
        // and progress.
        return 	 ((videoState == VideoState.vsDownloading)||(videoState == VideoState.vsSeeding));
    }

    public boolean isDownloaded() {
	return 	 (videoState == VideoState.vsDownloaded);
    }

    public boolean isConverted() {
	return 	 (videoState == VideoState.vsConverted);
    }

    public boolean isConverting() {
	return 	 (videoState == VideoState.vsConverting);
    }

    public boolean isCompleted() {
	return 	 (videoState == VideoState.vsCompleted);
    }

    public boolean isBlocked() {
	return 	 (videoState == VideoState.vsBlocked);
    }

    public boolean hasErrors() {
	return 	 (videoState == VideoState.vsError);
    }

    public boolean hasAnImportantError() {
	// True for codes 22, 28 to 33 inclusive, and 102, which getErrorMessage reports as a failed
	// RTMP connection; for example 30 gives true and 34 false.
	return (errorCode == 22) ||((errorCode >= 28) && (errorCode <= 33)) || (errorCode == 102);

    }
    
    public boolean isBussy() {
	// Covers fetching info, downloading or seeding, and converting. isRemovable and isRenameable
	// are its negation, so a paused or resuming item may be removed or renamed.
	return 	 (isGettingURL() || isDownloading() || isConverting());
    }
    
    public boolean isRemovable() {
	return 	 !isBussy();
    }

    public boolean isRenameable() {
	return 	 !isBussy();
    }

    public boolean isCanceled() {
	return 	 (videoState == VideoState.vsCanceled);
    }
    
    public boolean isDeleted() {
	return 	 (videoState == VideoState.vsDeleted);
    }
    
    public boolean isPauseable() {
	// Resuming and ready items count as pauseable, along with downloading or seeding ones.
	return 	(isDownloading() || isResuming() || isReady());
    }
    
    public boolean isPaused() {
	return 	 (videoState == VideoState.vsPaused);
    }

    public boolean isResetable() {
	// Only cancelled, blocked or failed items may be reset.
	return 	 (isCanceled() || isBlocked() || hasErrors()) ;
    }
    
    public boolean isAnyKindOfPaused() {
        // Needed because isPaused alone does not match vsReadyAndPaused.
        return (isReadyAndPaused() || isPaused());
    }
    
    public boolean isResuming() {
	return 	 (videoState == VideoState.vsResuming);
    }

    public boolean isReported() {
	return 	 reported;    
    }
    
    public void setCanDownloadResume(boolean canResume)
    {
        mCanDownloadResume = canResume;
    }
    public boolean canResumable()
    {
        return mCanDownloadResume;
    }
    public boolean isPreStateNothing() {
	return 	 (videoPreState == VideoPreState.vpsNothing);
    }

    public boolean isPreDownloading() {
	return 	 (videoPreState == VideoPreState.vpsPreDownloading);
    }

    public boolean isPreResuming() {
	return 	 (videoPreState == VideoPreState.vpsPreResuming);    
    }
    public boolean isPreResumingReadyPaused() {
        return   (videoPreState == VideoPreState.vpsPreResumingReadyPaused);    
    }
    
    public boolean isCustomDownload() {
        return   customItemDownload;    
    }

    public boolean isUrlExpired() {
        return false;
    }
    
    public boolean isUpdatingUrl() {
        return 	(updateSate == VideoUpdateState.vusUpdatingURL);    
    }
    
    public boolean needUpdateUrl() {
        return 	(updateSate == VideoUpdateState.vusNeedUpdateURL);    
    }

    public boolean needLogin(){
        return   (videoState == VideoState.vsNeedLogin);
    }
    public int getID(){
        return ID;
    }
    
    public boolean hasOverridedConversion() {
        return overrideConversionConfig;
    }

    public OverridedVideoConversionConfig getOverridedVideoConversionConfig() {
        return overridedConvConf;
    }
    
    public String getDisplaySize() {
	// Zero, which is the initial value and also what negative sizes are clamped to, shows "-".
	return (videoSize == 0)?"-":MyUtils.fileSizeToString(videoSize);
    }
    
    public String getDisplayProgress() {
	// Outside downloading, seeding or converting, the column shows the state label instead of a
	// percentage; otherwise progress goes through MyUtils.floatToStr with 2 and gets a "%" suffix.
	return ((!isDownloading()) && (!isConverting()))?getVideoStateAsString():(MyUtils.floatToStr(progress,2) + "%");
    }
    
    public String getDisplayTimeRemaining() {
	return (!isDownloading() && !isConverting())?"-":MyUtils.secondsToHMS(timeRemaining, false, false);
    }
    
    public String getDisplayDownloadSpeed() {
	// Converting items show "-" here even though their progress and remaining time are shown.
	return (isDownloading())?(MyUtils.fileSizeToString(downloadSpeed) + "/sec"):"-";
    }

    public String getURL() {
	return url;    
    }
    
    public String getVideoFile() {
	return videoFile;    
    }
    
    public String getVideoFileSavedTo() {
	return videoFileSavedTo;    
    }
    
    public float getProgress() {
	return progress;    
    }
    
    public long getVideoSize() {
	return videoSize;    
    }
    
    public int getDownloadSpeed(){
	return downloadSpeed;
    }
    
    public int getTimeRemaining() {
	return timeRemaining;
    }
    
    public int getErrorCode() {
	return errorCode;    
    }
  
    /**
     * Maps errorCode to text: the Http.Error constants cover file and HTTP failures, literal codes
     * 100 to 106 cover the RTMP downloader, NO_HTTP_ERROR gives an empty string, and anything else
     * gives the generic connection message.
     */
    public String getErrorMessage() {
	String text = "";
	
	switch(errorCode) {
	case Http.Error.NO_HTTP_ERROR:
	    text = "";
	    break;
	/*  File manager errors   */
	case Http.Error.UNABLE_CREATE_DIR:
	    text = "Unable to create the destination dir";
	    break; 
	case Http.Error.UNABLE_CREATE_FILE:
	    text = "Unable to create the destination file";
	    break; 
	case Http.Error.INVALID_URL:
	    text = "Invalid URL";
	    break; 
	case Http.Error.ALREADY_DOWNLOADING:
	    text = "An another download is already active";
	    break; 
	case Http.Error.INVALID_INITIAL_FILE_SIZE:
	    text = "Invalid file size";
	    break; 
	case Http.Error.MISSING_RESUME_FILE:
	    text = "The video to resume is missing";
	    break; 
	case Http.Error.UNABLE_RESUME_DOWNLOAD:
	    text = "Unable resume the download";
	    break; 
	case Http.Error.UNABLE_APPEND_FILE:
	    text = "Unable append data to file";
	    break;
	    
	/*  Http downloader errors   */
	case Http.Error.TOO_MUCH_REDIRECTIONS:
	    text = "The maximum allowed http redirections has been reached";
	    break;
	case Http.Error.INTERNAL_NETWEORK_TIME_OUT:
	    text = "The connection to the remote server timed out";
	    break;
	case Http.Error.CONNECTION_REFUSED:
	    text = "The remote server refused the connection (the server is not accepting requests)";
	    break;
	case Http.Error.HOST_NOT_FOUND_ERROR:
	    text = "The remote host name was not found (invalid hostname)";
	    break;
	case Http.Error.CONTENT_ACCESS_DENIED:
	    text = "The access to the remote content was denied";
	    break;
	case Http.Error.CONTENT_NOT_FOUND:
	    text = "The remote content was not found at the server ";
	    break;    
	    
	/*  Rtmp downloader errors   */    
	case 100:
	    text = "flvstreamer is missing (impossible download from RTMP server)";
	    break; 
	case 101:
	    text = "Unable to open the destination file";
	    break; 
	case 102:
	    text = "Failed to connect with RTMP server";
	    break; 
	case 103:
	    text = "Unable to resume the FLV file";
	    break; 
	case 104:
	    text = "Download incomplete (due to download errors)";
	    break; 
	case 105:
	    text = "Failed on initialize the pthread_create";
	    break;
	case 106:
	    text = "File to resume not found";
	    break;
	    
	default:
	    text = "Connection error: Unable to download the video";
	}
	
	return text;
    }
    
    Date getLastUpdateDateTime() {
	return lastUpdateDateTime;
    }
    
    //!
    //! setters
    //!
    
    void setVideoFile(String videoFile, Thread who) {
    	// While the item is unlocked any thread may write; once it is locked, calls from other
    	// threads are dropped silently, and the same rule guards every setter that takes a Thread.
    	// The name passes through MyUtils.htmlToStr before it is stored.
    	if (!isLocked()||(who == locker))
    	{
    	    this.videoFile = MyUtils.htmlToStr(videoFile);    
    	}
    }
    
    /**
     * Unlike the setters that take a Thread, this one and setProgress, setVideoSize,
     * setDownloadSpeed and setState write even while another thread holds the lock.
     */
    void setVideoFileSavedTo(String videoFileSavedTo) {
	this.videoFileSavedTo = videoFileSavedTo;
    }
    
    void setProgress(float progress) {
	// Clamps into 0..100; for example 120 stores 100 and -3 stores 0.
	if (progress < 0) {
	    this.progress = 0f;
	} else if (progress > 100) {
	    this.progress = 100f;
	} else {
	    this.progress = progress;    
	}
    }
    
    void setVideoSize(long videoSize) {
        // Raises the progress flag when the argument differs from the stored size, then stores a
        // negative size as 0.
        if (this.videoSize != videoSize)
            mNeedUpdateProgress2Db = true;
        if (videoSize < 0)
	    videoSize = 0;
	this.videoSize = videoSize;    
    }
    
    void setDownloadSpeed(int downloadSpeed)
    {
	this.downloadSpeed = (downloadSpeed < 0)?0:downloadSpeed;
    }
    
    void setTimeRemaining(int timeRemaining, Thread who) 
    {
    	if (!isLocked()||(who == locker))
    	{
    	    this.timeRemaining = (timeRemaining < 0)?0:timeRemaining;
    	}
    }
    
    void setErrorCode(int errorCode, Thread who) 
    {
    	if (!isLocked() || (who == locker))
    	{
    	    this.errorCode = errorCode;
    	}
    }
    
    /**
     * Writes any code without checks; no setAs method exists for vsSeeding or vsTorrentFinished,
     * so those values come in here or through assign.
     */
    void setState(int vstate) {
        this.videoState = vstate;
    }   
    
    void setAsNULL(Thread who) {
    	if (!isLocked() || (who == locker))
    	{
    	    this.videoState = VideoState.vsNULL;
    	}
    }
    
    void setAsReady(Thread who) {
        // Ready and got-URL are the same state, so this delegates.
        setAsGettedURL(who);
    }
    void setAsReadyAndPaused(Thread who) {
        if (!isLocked() || (who == locker))
        {
            this.videoState = VideoState.vsReadyAndPaused;
        }
    }    
    void setAsGettingURL(Thread who) {
    	if (!isLocked() || (who == locker))
    	{
    	    this.videoState = VideoState.vsGettingURL;
    	}
    } 

    void setAsGettedURL(Thread who) {
        if (!isLocked() || (who == locker))
        {
            this.videoState = VideoState.vsGettedURL;
        }
    }

    void setAsDownloading(Thread who) {
        if (!isLocked() || (who == locker))
        {
            this.videoState = VideoState.vsDownloading;
        }
    }  
    void setAsDownloaded(Thread who) {
        if (!isLocked() || (who == locker))
        {
            this.videoState = VideoState.vsDownloaded;
        }
    } 
    
    void setAsConverting(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsConverting;
	}
    } 

    void setAsConverted(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsConverted;
	}
    } 
    
    void setAsCompleted(Thread who) {
    	if (!isLocked() || (who == locker))
    	{
    	    this.videoState = VideoState.vsCompleted;
    	}
    }
    
    void setAsCanceled(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsCanceled;
	}
    }
    
    void setAsBlocked(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsBlocked;
	}
    }
    
    void setAsError(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsError;
	}
    }
    
    void setAsDeleted(Thread who) {
	if (!isLocked() || (who == locker))
	{
	    this.videoState = VideoState.vsDeleted;
	}
    }
    
    /**
     * Pausing also clears the pre-state so no queued resume runs afterwards.
     */
    void setAsPaused(Thread who) {    	
    	if (!isLocked() || (who == locker))
    	{
    	    this.videoState = VideoState.vsPaused;
    	    this.videoPreState = VideoPreState.vpsNothing;
    	}
    }
    
    void setAsResuming(Thread who) {
    	if (!isLocked() || (who == locker))
    	{
    	    this.videoState = VideoState.vsResuming;
    	}
    }
    
    /**
     * Only initData or assign can lower the flag again.
     */
    void setAsReported(Thread who) {
    	if (!isLocked() || (who == locker))
    	{
    	    this.reported = true;
    	}
    }

    void setAsNeedLogin(Thread who) {
        if (!isLocked() || (who == locker))
        {
            this.videoState = VideoState.vsNeedLogin;
        }
    }

    void setAsNothingPreState() {
	this.videoPreState = VideoPreState.vpsNothing;	    
    }
    
    /**
     * Takes any int without checking it against VideoPreState.
     */
    void setCustomPreState(int preState)
    {
        this.videoPreState = preState;
    }
    
    void setAsCustomDownload() {
	this.customItemDownload = true;
    }
    
    /**
     * Stores the pre-state together with the need-update mark, and that pre-state changes the
     * GettingURL and GettedURL labels. setAsUpdatingURL and removeUpdatingURLStatus change only
     * updateSate, so the pre-state remains until setAsPaused or another pre-state setter changes
     * it.
     */
    void setAsNeedUpdateURL(int videoPreStateIn) {
	this.videoPreState = videoPreStateIn;
	this.updateSate    = VideoUpdateState.vusNeedUpdateURL;
	}
    
    void setAsUpdatingURL() {
	this.updateSate    = VideoUpdateState.vusUpdatingURL;
    }
    
    void removeUpdatingURLStatus() {
	this.updateSate    = VideoUpdateState.vusNothing;
    }
    
    void setLastUpdateDateTime(Date date) {
	this.lastUpdateDateTime   = date;
    }

}
