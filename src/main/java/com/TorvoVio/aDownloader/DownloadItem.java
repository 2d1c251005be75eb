/*
 * Abstract base for one download task: it keeps a per-item error counter that callers can read,
 * set or bump, and leaves size, speed, pause, start and cancel behaviour to subclasses. The
 * package-private callback methods are empty hooks, so a subclass only overrides the events it
 * needs to react to.
 */
package com.TorvoVio.aDownloader;

import java.io.File;

public abstract class DownloadItem
{
    protected int mRetryCount = 0;
    public void setDownloadErrorCount(int cnt)
    {
        mRetryCount = cnt;
    }
    public int getDownloadErrorCount()
    {
        return mRetryCount;
    }
    public int incDownloadError()
    {
        // Pre-increments, so the returned value already counts this error: a counter at 2 is
        // stored and returned as 3.
        return ++mRetryCount;
    }
    abstract public int getFileSize();
    abstract public int getTimeRemaining();
    abstract public int getDownloadSpeed();
    
    public abstract boolean isPaused();
    public abstract boolean isForcePaused();
    public abstract void pauseDownload();
    public abstract void forcePauseDownload();
    public abstract void resumeDownload();
    
    public abstract boolean isDownloading();
    public abstract boolean isWaiting4Download();
    public abstract int startDownload();
    public abstract void cancelDownload(int flag);
    
    //callbacks for all downloaders
    void workStarted(){}
    void workFinished(){}
    void downloadStarted(){}
    void downloadPaused(File destFile){}
    void downloadResumed(){}
    void downloadFinished(File destFile){}
    void downloadCanceled(){}
    void downloadError(int error){}
    void downloadEvent(int event, int param){}
    
    public VideoItem getVideoItem(){return videoItem;}
    
    VideoItem videoItem;
    
    
}
