/*
 * Runs one VideoItem download on a worker thread, either as an HTTP transfer through Http or as a
 * torrent or magnet link handed to libTorrent. startDownload marks the item as downloading and
 * starts the thread. The thread writes its outcome back as a VideoItem state and reports it to
 * DroiDownloaderService. Pause and cancel calls come from other threads: they set mUserPaused or
 * mForcePaused before calling Http.cancel, so when download returns non-zero the worker reads
 * those flags to record a pause rather than an error.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class DownloadItemHttp extends DownloadItem{
	   private final String TAG = "DownloadItemHttp";
	   /**
	    * Created on the worker thread the first time an HTTP download runs, then reused by later
	    * runs; pause and cancel touch it only while the thread is alive and it is non-null.
	    */
	   Http mHttp = null;
	   Context mContext = null;
	   Thread mThread = null;
	   /**
	    * Read by the worker after Http.download returns; both flags are cleared by startDownload.
	    */
	   boolean mUserPaused = false;
	   boolean mForcePaused = false;
	   
	   public DownloadItemHttp(Context context, VideoItem videoItem){
		   
		   mContext = context;
		   this.videoItem = videoItem;
	   }
	   	
	/**
	 * Speed, time remaining and file size are always reported as 0 by this item type.
	 */
	@Override
	public int getDownloadSpeed() {
		return 0;
	}
	
	@Override
	public int getTimeRemaining() {
		return 0;
	}
	
	@Override
	public int getFileSize() {
		return 0;
	}
	
	
	@Override
	public boolean isDownloading() {
		// For a torrent, the worker only hands the item to libTorrent and then ends, so after the
		// thread dies the item still counts as downloading while libTorrent exists and the item
		// says so.
		if ((mThread != null) && (mThread.isAlive()))
			return true;
		if ((libTorrent.getInstance() !=null) && videoItem.isTorrent() && videoItem.isDownloading())
				return true;
		return false;
	}
	
	
	@Override
	public boolean isWaiting4Download() {
	if (isDownloading())		
		return false;
	
	// An idle item counts as waiting unless it is downloaded, failed or paused, for example after
	// resumeDownload sets vsNULL.
	if ((videoItem.getVideoState() == VideoItem.VideoState.vsDownloaded) ||
		(videoItem.getVideoState() == VideoItem.VideoState.vsError) ||
		(videoItem.getVideoState() == VideoItem.VideoState.vsPaused))
		return false;
	
	return true;
	}
	
	@Override
	public boolean isPaused() {
		if (videoItem.getVideoState() == VideoItem.VideoState.vsPaused)
		return true;
		return false;
	}
	
	@Override
	public int startDownload() {
		int ret_val = 0;
		// A start while already downloading creates no second thread and returns 23; otherwise the
		// result is 0.
		if (this.isDownloading() == true) {
			ret_val = 23;
		}else{
			// Clearing the flags stops a pause from an earlier run from turning a later failure
			// into a pause.
			mUserPaused = false;
			mForcePaused = false;
			videoItem.setState(VideoItem.VideoState.vsDownloading);
			mThread = new Thread(){
		         @Override
		         public void run(){
		        if (MyUtils.isHttpURL(videoItem.getURL()) == true) {
	    			if (mHttp == null) mHttp = new Http(mContext, false);
	    			URL url = null;
	    			String videoSaveTo = null;
	    			try {
	    				String sURL = videoItem.getURL();
	    				url = new URL(sURL);
            	
	    				HttpGet get = null;  
	    				try {  
	    					// HttpGet only tests whether the URL is accepted; it throws
	    					// IllegalArgumentException for strings it cannot parse, such as ones
	    					// with spaces, and the download itself uses url.
	    					get = new HttpGet(url.toString());  
	    				} catch (IllegalArgumentException e) {
	    					e.printStackTrace();
	    				}
            	
	    				// URL rejected by HttpGet: retry with the file name part URL-encoded
	    				if (get == null) {
	    					String sFileName = null;
	    					String sFileNameNew = null;
	 
	    					if (sURL.lastIndexOf("/") < sURL.length() -1)
	    						sFileName = sURL.substring(sURL.lastIndexOf("/")+1);
	 
	    					if (sFileName != null)
	    						sFileNameNew = URLEncoder.encode(sFileName, "UTF-8");
            	
	    					if (sFileNameNew != null) {
	    						url = new URL(sURL.substring(0,sURL.lastIndexOf("/")+1) + sFileNameNew);
	    					}
	    				}
        		  	
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    			}
            	
	    			// url is null only when the original string failed to parse; an encoding
	    			// failure keeps the unencoded URL.
	    			if (url != null) {
	    				String videoFileName = null;
	    				videoFileName = MyUtils.cleanFileName(videoItem.getDisplayTitle(), "");
	    				String videoSubFolder = "";
	    				String sFullPathFileName = videoItem.getVideoFileSavedTo();
	    				if ((sFullPathFileName == null) || (sFullPathFileName.length() == 0)) {
	    					videoItem.setState(VideoItem.VideoState.vsError);
	    					DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    				} else { 
	    					// The file goes into the folder that getTorrentParentFolder derives
	    					// from the saved-to path, and its name is the cleaned display title.
	    					videoSaveTo = MyUtils.getTorrentParentFolder(sFullPathFileName);
	    					mHttp.setConvertFormat(false, videoItem.getHashId(), videoSubFolder, true);
            		
	    					if (DroiDownloaderService.mPrefEnableHttpProxy) {
	    						String sHost = DroiDownloaderService.mPrefProxyHost;
	    						int iPort = DroiDownloaderService.mPrefProxyPort;
	    						int iType = DroiDownloaderService.mPrefProxyType;
	    						String sUser = DroiDownloaderService.mPrefProxyUser;
	    						String sPass = DroiDownloaderService.mPrefProxyPass;
	    						mHttp.setProxy(sHost, iPort, iType, sUser, sPass);
	    					}
            		
	    					int res = mHttp.download(url, videoSaveTo, videoFileName, false, videoItem.canResumable());
            		
	    					if (res == 0) { //succeed
	    						videoItem.setState(VideoItem.VideoState.vsDownloaded);
	    						DroiDownloaderService.reportDownloadFinished(videoItem.getHashId(), videoItem.getURL(), videoItem.getDisplayTitle(), mHttp.totalDownloadedSize, null, null, false);
	    					} else {
	            		
	    						// A non-zero result after a pause request is recorded as paused
	    						// with a speed of 0; any other non-zero result is reported as an
	    						// HTTP error.
	    						if ((mUserPaused == true) || (mForcePaused == true)) {
	    							videoItem.setState(VideoItem.VideoState.vsPaused);
	    							DroiDownloaderService.reportHttpDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getVideoSize(), videoItem.getDownloadedSize(), 0, videoItem.getVideoState());
	    						} else {
	    							videoItem.setState(VideoItem.VideoState.vsError);
	    							DroiDownloaderService.reportHttpDownloadError(videoItem.getHashId(), "");
	    						}

	    					}
	    				}//videoFileSavedTo != null
	    			} else {
	    				videoItem.setState(VideoItem.VideoState.vsError);
	    				DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    			}
            		
	    		} else { //not http url
	    			if (libTorrent.getInstance() == null) {
	    				//libTorrent not ready.
	    				videoItem.setState(VideoItem.VideoState.vsError);
	    				DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    				return;
	    			}
            	
	    			if (videoItem.getURL().startsWith("magnet:") || videoItem.isTorrent()) {
	    				int nWaitTry = 0;
	    				// Waits up to 50 tries of 200 ms, about 10 seconds, for a libTorrent
	    				// shutdown to end; an interruption is only logged and still counts as a
	    				// try.
	    				while (libTorrent.getInstance().isShutdownInProgress() && (nWaitTry < 50)) {
	    					try {
	    						Thread.sleep(200);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    					nWaitTry++;
	    				}
	            	
	    			} else {
	    				// Any other non-HTTP URL ends the thread and leaves the state that
	    				// startDownload set.
	    				return; //nothing to do
	    			}
	    			String sFullPathFileName = videoItem.getVideoFileSavedTo();
	    			if ((sFullPathFileName == null) || (sFullPathFileName.length() == 0)) {
	    				videoItem.setState(VideoItem.VideoState.vsError);
	    				DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    				return;
	    			}
	    			// For a magnet link, metadata counts as found only if <database
	    			// path>/aDownloaderData/<hashId>.torrent exists as a regular file; without it,
	    			// libTorrent gets the full saved-to path instead of the derived folder.
	    			boolean bFoundMeta = true;
	    			if (videoItem.getURL().startsWith("magnet:")) {
	    				String metaFileName = MyUtils.getDefaultDataBasePath(mContext);
			
	    				if (!metaFileName.endsWith("/"))
	    					metaFileName = metaFileName + "/";
			
	    				metaFileName = metaFileName + "aDownloaderData";
	    				metaFileName = metaFileName + "/";
	    				metaFileName = metaFileName + videoItem.getHashId() + ".torrent";
			
	    				File file_torrent = new File(metaFileName);
	    				if (!file_torrent.exists() || (file_torrent.isFile() == false))
	    					bFoundMeta = false;
	    			}
			
	    			if (bFoundMeta == true)
	    				sFullPathFileName = MyUtils.getTorrentParentFolder(sFullPathFileName);
			
	    			if ((sFullPathFileName == null) || (sFullPathFileName.length() == 0)) {
	    				videoItem.setState(VideoItem.VideoState.vsError);
	    				DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    			} else {
	    				// Shutdown is checked again because the wait above gives up after about
	    				// ten seconds.
	    				if (libTorrent.getInstance().isShutdownInProgress() == false) {
	    					videoItem.setState(VideoItem.VideoState.vsDownloading);
	    					libTorrent.getInstance().AddTorrentDownload(videoItem, sFullPathFileName);
	    				} else {
	    					videoItem.setState(VideoItem.VideoState.vsError);
	    					DroiDownloaderService.reportDownloadError(videoItem.getHashId());
	    				}
	            	
	    			}
	    		}
	         }// thread run
			};//thread
			mThread.start();				
		}
		
		return ret_val;
	}
	
	
	@Override
	public void pauseDownload() {
		
		// Set before cancelling so that the worker, when download returns, records a pause rather
		// than an error; an item that has not started is just marked paused.
		mUserPaused = true;
		if (isDownloading() == true) {
			if ((mThread != null) && (mThread.isAlive()) && (mHttp != null)) {
					mHttp.cancel();
					videoItem.setState(VideoItem.VideoState.vsPaused);
			} else if ((libTorrent.getInstance() !=null) && videoItem.isTorrent() && videoItem.isDownloading()) {
					libTorrent.getInstance().pauseTorrent(videoItem);
					videoItem.setState(VideoItem.VideoState.vsPaused);
			}
		} else if (isWaiting4Download() == true)
    {
			videoItem.setState(VideoItem.VideoState.vsPaused);
    }
	}
	@Override
	public void resumeDownload() {
		// Sets vsNULL, which makes isWaiting4Download true again; it starts nothing itself.
		videoItem.setState(VideoItem.VideoState.vsNULL);
	}
	
	@Override
	public void cancelDownload(int iRemovel) {
		// A paused HTTP item has no live thread, so nothing is cancelled for it. Torrent removal
		// runs on its own thread, with iRemovel passed straight to removeTorrent.
		if ((isDownloading() == true) || (isPaused() == true)) {
			if (videoItem.isTorrent() == false) {
				if ((mThread != null) && (mThread.isAlive()) && (mHttp != null)) {
					mUserPaused = true;  // the worker then records no download error
					mHttp.cancel();
				}
			} else { //torrent
				if ((libTorrent.getInstance() !=null) && videoItem.isTorrent() && 
						((videoItem.isDownloading()) || (videoItem.isPaused()))) {
					final int deleteRemoveFiles = iRemovel;
					Thread deleteTrhead = new Thread() {
						@Override
						public void run() {
							libTorrent.getInstance().removeTorrent(videoItem, deleteRemoveFiles);
						}
					};
					deleteTrhead.start();
				}
			}
		} 
	}
	
	void updateConfiguration() {
		
	}
	
	@Override
	public void forcePauseDownload() {
		
		// Works like pauseDownload but sets mForcePaused, which isForcePaused reports; an item
		// that is neither running nor waiting keeps its flag unchanged.
		if (isDownloading() == true) {
			mForcePaused = true;
			if ((mThread != null) && (mThread.isAlive()) && (mHttp != null)) {
					mHttp.cancel();
					videoItem.setState(VideoItem.VideoState.vsPaused);
			} else if ((libTorrent.getInstance() !=null) && videoItem.isTorrent() && videoItem.isDownloading()) {
					libTorrent.getInstance().pauseTorrent(videoItem);
					videoItem.setState(VideoItem.VideoState.vsPaused);
			}
		} else if (isWaiting4Download() == true)
    {
			mForcePaused = true;
			videoItem.setState(VideoItem.VideoState.vsPaused);
    }
	}
	@Override
	public boolean isForcePaused() {
		return mForcePaused;
	}
	
}
