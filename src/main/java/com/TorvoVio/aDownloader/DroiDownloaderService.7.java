package com.TorvoVio.aDownloader;
import android.app.Service;
import android.os.Bundle;
import android.os.Message;

import com.TorvoVio.aDownloader.mydb.MyDbAdapter;
import com.TorvoVio.aDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.aDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.aDownloader.mydb.TaskDbItem;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * The static post and report methods all go through mThis.mMainHandler. They may only be called
 * after mThis is set, or they throw NullPointerException. Work posted this way runs in order on
 * the handler's thread.
 */
public class DroiDownloaderService extends Service {

    private static DroiDownloaderService mThis = null;
    private static long mCurrentExternalFreeSpace = 0;

    public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
    public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
    public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
    public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
    public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
    public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
    public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
    public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
    public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
    public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
    
    public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY"; 

    public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";

    public static String MSG_TORRENT_PRIORITY_LIST_KEY = "MSG_TORRENT_PRIORITY_LIST_KEY";

    private Vector<DownloadItem> mDownloadQueue = null;

    MyDbAdapter mdbAdapter = null;

    /**
     * Each progress report also refreshes the cached free external space, so that value is only as
     * fresh as the last report.
     */
    public static void reportHttpDownloadProgress(String id, String name, long totalSize, long downloadedSize,
            int downloadRate, int downloadStatus) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
        bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadedSize);
        bundle.putInt(MSG_TORRENT_DOWN_RATE_KEY, downloadRate);
        bundle.putInt(MSG_TORRENT_STATE_KEY, downloadStatus);

        Message myMsg = new Message();
        myMsg.what = 8;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
        mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
    }

    public static void reportHttpResumable(String id, boolean resumable) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putBoolean(MSG_TORRENT_RESUAMBLEKEY, resumable);
        Message myMsg = new Message();
        myMsg.what = 10;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    public static void reportHttpDownloadError(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        Message myMsg = new Message();
        myMsg.what = 9;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void onParseTorrentReady(String path, String name, String hash, String description,
            String[] fileNameList, long[] fileSizeList) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, hash);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putString(MSG_TORRENT_PATH_KEY, path);
        bundle.putString(MSG_TORRENT_DESC_KEY, description);
        bundle.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
        bundle.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);

        Message myMsg = new Message();
        myMsg.what = 5;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * These use literal keys rather than the MSG_ constants, so the handler must read the same
     * literals.
     */
    public static void onGenerateMagnetLinkReady(String hash, String name, String magnetLink) {
        Bundle bundle = new Bundle();
        bundle.putString("torrentId", hash);
        bundle.putString("torrentName", name);
        bundle.putString("magnetLink", magnetLink);
        Message myMsg = new Message();
        myMsg.what = 50;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * These use literal keys rather than the MSG_ constants, so the handler must read the same
     * literals.
     */
    public static void onAlert(long timestamp, int category, String hash, String msg) {
        Bundle bundle = new Bundle();
        bundle.putLong("timeStamp", timestamp);
        bundle.putInt("category", category);
        bundle.putString("torrentId", hash);
        bundle.putString("message", msg);
        Message myMsg = new Message();
        myMsg.what = 43;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void onUpdateTorrentProgressFinished() {
        Message myMsg = new Message();
        myMsg.what = 14;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postMsgManualRemoveRequired(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_NAME_KEY, itemName);

        Message myMsg = new Message();
        myMsg.what = 20;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The file-size-list key carries a single int here, not a long array. The handler has to read
     * it with getInt.
     */
    public static void postTorrentMetaDataReady(String hash, int size, String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, hash);
        bundle.putInt(MSG_TORRENT_FILE_SIZE_LIST_KEY, size);
        bundle.putString("fileName", path);

        Message myMsg = new Message();
        myMsg.what = 35;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postScanDownloadedMedias(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_SAVE_PATH_KEY, path);

        Message myMsg = new Message();
        myMsg.what = 22;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postResumeTorrent(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = 16;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postPauseTorrent(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = 17;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * Key reuse: the path key carries the URL, the description key carries downloadPath, and
     * "savePath" carries path.
     */
    public static void postQueueTorrentDownload(String url, String id, String name, int[] priorities,
            String downloadPath, long totalSize, long downloadeSize, int downloadState, boolean resumable, String path) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, id);
        bundle.putString(MSG_TORRENT_PATH_KEY, url);
        bundle.putString(MSG_TORRENT_NAME_KEY, name);
        bundle.putIntArray(MSG_TORRENT_PRIORITY_LIST_KEY, priorities);
        bundle.putString(MSG_TORRENT_DESC_KEY, downloadPath);
        bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
        bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, downloadeSize);
        bundle.putInt(MSG_TORRENT_STATE_KEY, downloadState);
        bundle.putBoolean(MSG_TORRENT_RESUAMBLEKEY, resumable);
        bundle.putString("savePath", path);

        Message myMsg = new Message();
        myMsg.what = 23;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * The path key carries the media title here.
     */
    public static void postSetDetailsTorrent(String fileName, String media_title) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);
        bundle.putString(MSG_TORRENT_PATH_KEY, media_title);

        Message myMsg = new Message();
        myMsg.what = 34;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    /**
     * timeout is the delay in milliseconds before the message is delivered.
     */
    public static void postTorrentSeedingTimeout(String fileName, int timeout) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_ID_KEY, fileName);

        Message myMsg = new Message();
        myMsg.what = 18;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessageDelayed(myMsg, timeout);
    }

    public static void postExitProcess() {
        Message myMsg = new Message();
        myMsg.what = 21;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postParseTorrent(String torrentPath) {
        Bundle bundle = new Bundle();
        bundle.putString(MSG_TORRENT_PATH_KEY, torrentPath);

        Message myMsg = new Message();
        myMsg.what = 6;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postStartUpdateThread() {
        Message myMsg = new Message();
        myMsg.what = 7;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postNetworkStatusChange() {
        Message myMsg = new Message();
        myMsg.what = 13;
        mThis.mMainHandler.sendMessage(myMsg);
    }

    public static void postHandleBatteryLevelChange(boolean charging, int batteryLevel) {
        Message myMsg = new Message();
        myMsg.what = 45;
        Bundle bundle = new Bundle();
        bundle.putBoolean("chargerPlugged", charging);
        bundle.putInt("batterylevel", batteryLevel);
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    public static void postStartNextWaitingTask() {
        Bundle bundle = new Bundle();
        Message myMsg = new Message();
        myMsg.what = 19;
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    public static void postShowToast(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("StringId", id);
        Message myMsg = new Message();
        myMsg.what = 44;
        myMsg.setData(bundle);
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    private void callbackShutownUI() {
        Message myMsg = new Message();
        myMsg.what = 36;
        mThis.mMainHandler.sendMessage(myMsg);
    }
    
    /**
     * Replays finished downloads from the database to listeners. Rows whose id is already in the
     * queue are skipped so they are not reported twice.
     */
    private void callbackShowHistory() {
        if (openDownloadDb()) {
            ArrayList<TaskDbItem> taskDbList = mdbAdapter.fetchDownloaded();
            if (taskDbList != null && taskDbList.size() > 0) {
                for (int i = 0; i < taskDbList.size(); i++) {
                    TaskDbItem taskItem = taskDbList.get(i);
                    String itemId = taskItem.download_id;
                    String itemTitle = taskItem.download_title;
                    String download_desc = taskItem.download_desc;
                    long totalSize = taskItem.download_total_size;
                    long downloadedSize = taskItem.download_downloaded_size;
                    String downloadTime = taskItem.download_time;
                    String savePath = taskItem.download_path;
                    String itmeUrl = taskItem.download_url;
                    int isTorrent = taskItem.download_is_torrent;
                    int downloadState = taskItem.download_state;
                    String download_extra = taskItem.download_extra;
                    VideoItem queueItem = getVideoItemById(itemId);
                    if (queueItem != null) {
                        // don't re-report item on queue again
                    } else {
                        if (downloadState == 4) {
                            // A finished row with no known total reports its downloaded size as
                            // the total instead. For example, total 0 and downloaded 700 reports
                            // 700.
                            if (totalSize <= 0)
                                totalSize = downloadedSize;
                            reportDownloadFinished(itemId, itmeUrl, itemTitle, totalSize, savePath, downloadTime,
                                    (isTorrent == 1) ? true : false);
                        }
                    }
                }
            }

            // report again network upload/download rate as 0
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                VideoItem queueItem = mDownloadQueue.get(i).getVideoItem();
                int downloadState = 0;
                // Queue states map to reported states as follows: 3 stays 3, 16 becomes 5, 12
                // becomes 8, and anything else becomes 0.
                if (queueItem.getVideoState() == 3) {
                    downloadState = 3;
                } else if (queueItem.getVideoState() == 16) {
                    downloadState = 5;
                } else if (queueItem.getVideoState() == 12) {
                    downloadState = 8;
                }
                float downloadProgress = 0;
                // Progress is a 0..1 fraction computed in double before narrowing. For example, 50
                // of 200 bytes gives 0.25. An unknown size of 0 or less reports 0.
                if (queueItem.getVideoSize() > 0) {
                    downloadProgress = (float) ((double) queueItem.getDownloadedSize() / queueItem.getVideoSize());
                }
                boolean isHttp = MyUtils.isHttpURL(queueItem.getURL());
                reportDownloadProgress(queueItem.getHashId(), queueItem.getDisplayTitle(), downloadState,
                        queueItem.getVideoSize(), 0,
                        downloadProgress, 0, 0,
                        isHttp ? -1 : 0,
                        isHttp ? -1 : 0,
                        0, isHttp ? -1 : 0,
                        isHttp ? -1 : 0,
                        0);
            }
        }
    }
    
    /**
     * Pauses every queued item first, then stops the torrent engine.
     */
    private void forcePauseAllDownloads() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            if (item != null) {
                item.forcePauseDownload();
            }
        }
        pauseLibTorrent();
    }
    
    /**
     * After each force-paused item resumes, the queue is asked to start the next waiting task.
     * Items paused by the user are left alone.
     */
    private void forceResumeAllDownloads() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            boolean isTorrent = item.getVideoItem().isTorrent();
            if (item != null && item.isForcePaused()) 
            {
                item.resumeDownload();
                tryStartQueuedWaitingDownload();
            }
        }
    } 
    
    /**
     * Rebuilds the download queue from the database rows. It must run after mdbAdapter can be
     * opened, and after mThis and its handler exist, because it posts messages.
     */
    private void loadDbHistory() {
        if (openDownloadDb()) {
            ArrayList<TaskDbItem> taskDbList = mdbAdapter.fetchDownloaded();
            if (taskDbList != null && taskDbList.size() > 0) {
                for (int i = 0; i < taskDbList.size(); i++) {
                    TaskDbItem taskItem = taskDbList.get(i);
                    String itemId = taskItem.download_id;
                    String itemTitle = taskItem.download_title;
                    String download_desc = taskItem.download_desc;
                    long totalSize = taskItem.download_total_size;
                    long downloadedSize = taskItem.download_downloaded_size;
                    String download_time = taskItem.download_time;
                    String savePath = taskItem.download_path;
                    String itmeUrl = taskItem.download_url;
                    int isTorrent = taskItem.download_is_torrent;
                    int downloadState = taskItem.download_state;
                    String extra = taskItem.download_extra;
                    boolean canResume = true;
                    float progress = 0f;
                    if (totalSize > 0) {
                        progress = (float) ((double) downloadedSize / totalSize);
                    }
                    Date date = new Date();

                    // A magnet URL counts as a torrent even when the stored torrent flag is 0.
                    if (itmeUrl.startsWith("magnet:") || (isTorrent > 0)) {
                        isTorrent = 1;
                    } else {
                        isTorrent = 0;
                    }

                    // The "CanResume" marker is removed before the priorities are parsed.
                    // Otherwise the leftover text would reach Integer parsing and throw.
                    if (extra != null && extra.contains("CanResume")) {
                        canResume = true;
                        extra = extra.replace("CanResume", "");
                    } else {
                        canResume = false;
                    }
                    int[] filePriorities = null;
                    if (isTorrent == 1 && extra != null) {
                        filePriorities = getfilePrioritesFromExtra(extra);
                    } 
                    // any other stored state is queued again
                    if (downloadState != 12 && downloadState != 4 && downloadState != 16) {
                        downloadState = 0;
                    }
                    // Finished items (state 4) and rows with an empty id are never queued again.
                    // They are reported through the history path instead.
                    if (itemId.length() > 0&&downloadState != 4) {
                        // Queueing goes through the handler message, not a direct call, so items
                        // are added on the handler thread in database order.
                        postQueueTorrentDownload(itmeUrl, itemId, itemTitle, filePriorities, "",
                                totalSize,downloadedSize,downloadState, canResume, savePath);
                    }
                }
            }
        }
    }
    
    /**
     * Decodes the per-file settings stored in a task's extra column. Strings shorter than 2
     * characters, or with neither ',' nor ';', give null. A non-numeric entry throws
     * NumberFormatException.
     */
    private int[] getfilePrioritesFromExtra(String extra) {
        int[] filePriorities = null;
        if (extra != null && extra.length() > 1) {
            // Comma form is a list of selected file indices. The result has length equal to the
            // largest index, with 1 for listed indices and 0 otherwise. For example, "1,3,4" gives
            // max 4 and [0,1,0,1].
            if (extra.contains(",")) {
                int[] selectedInt = null;
                String[] selected = extra.split(",");
                int maxSelected = 0;
                if (selected.length > 0) {
                    selectedInt = new int[selected.length];
                    for (int i = 0; i < selected.length; i++) {

                        selectedInt[i] = new Integer(selected[i]);
                        if (maxSelected < selectedInt[i]) {
                            maxSelected = selectedInt[i];
                        }
                    }
                }
                // When every listed index is 0 or negative, maxSelected stays 0 and the method
                // returns null.
                if (maxSelected > 0) {
                    filePriorities = new int[maxSelected];
                    for (int i = 0; i < maxSelected; i++) {
                        for (int j = 0; j < selectedInt.length; j++) {
                            if (selectedInt[j] == i) {
                                filePriorities[i] = 1;
                                break;
                            } else {
                                filePriorities[i] = 0;
                            }
                        }
                    }
                }
            } else if (extra.contains(";")) {
                if (extra.contains(";")) {
                    String[] priorities = extra.split(";");
                    if (priorities.length > 0) {
                        filePriorities = new int[priorities.length];
                        for (int i = 0; i < priorities.length; i++) {
                            filePriorities[i] = new Integer(priorities[i]);
                        }
                    }
                }
            }
        }
        return filePriorities;
    }
    
    /**
     * Listeners get null rather than an empty list when no feeds are stored.
     */
    private void reportAllRssFeedSettings() {
        if (openDownloadDb()) {
            ArrayList<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
            ArrayList<RssFeedDbItem> dbList = mdbAdapter.fetchRss();
            if (dbList != null && dbList.size() > 0) {
                for (int i = 0; i < dbList.size(); i++) {
                    RssFeedDbItem rssDbItem = dbList.get(i);
                    // The stored id is parsed as an integer. A non-numeric id throws
                    // NumberFormatException.
                    int itemId = Integer.valueOf(rssDbItem.rss_setting_id);
                    String itemTitle = rssDbItem.rss_setting_title;
                    String itmeUrl = rssDbItem.rss_setting_url;
                    int auto_download = rssDbItem.auto_download;
                    int check_interval = rssDbItem.check_interval;
                    int need_auth = rssDbItem.need_auth;
                    String last_news = rssDbItem.last_new;
                    String lastTime = rssDbItem.last_time;
                    int downloaded = rssDbItem.downloaded;
                    int total = rssDbItem.total;
                    int newCount = rssDbItem.newCount;
                    String preSaveNews = rssDbItem.presaveNews;
                    String additionalFilter = "";
                    int additionalFilterAsRegex = 0;
                    RssFeedFilterItem filter = mdbAdapter.fetchRssFilter(rssDbItem.rss_setting_id);
                    if (filter != null) {
                        additionalFilter = filter.filter_strings;
                        additionalFilterAsRegex = filter.is_regular_expression;
                    }
                    RssFeedSettings rssItem = new RssFeedSettings(String.valueOf(itemId), itemTitle, itmeUrl, 0,
                            auto_download, last_news, lastTime, downloaded,
                                    total, newCount, preSaveNews, additionalFilter,
                                    additionalFilterAsRegex);
                    feeds.add(rssItem);
                }
            }
            int rssFeedsNum = feeds.size();
            if (rssFeedsNum > 0) {
                DroiDownloaderService.reportRssFeeds(feeds);
            } else {
                DroiDownloaderService.reportRssFeeds(null);
            }
        }
    }
    
    /**
     * The setting row and its filter row share the same key, so both are deleted together.
     */
    private void removeDbRssFeedSetting(String key) {
        if (openDownloadDb()) {
            mdbAdapter.deleteRssSetting(key);
            mdbAdapter.deleteRssFilterItem(key);
        }
    }

    /**
     * An existing key is updated. Otherwise a new row is created, and its returned row id becomes
     * the key for the filter row.
     */
    private void saveRssFeedSettingImp(RssFeedSettings feedSetting) {
        if (openDownloadDb()) {
            String itemKey = feedSetting.getKey();
            RssFeedDbItem dbItem = mdbAdapter.fetchRss(itemKey);
            if (dbItem != null) {
                (mdbAdapter).updateRssItem(feedSetting.getKey(), feedSetting.getName(), feedSetting.getUrl(),
                        feedSetting.autoDownload(), 0,
                        feedSetting.needsAuthentication(), feedSetting.getLastNew(), feedSetting.getLastTime(),
                        feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(),
                        feedSetting.getPreSaveNews());
            } else {
                long index = (mdbAdapter).createRssItem(feedSetting.getName(), feedSetting.getUrl(),
                        feedSetting.autoDownload(), 0,
                        feedSetting.needsAuthentication(), feedSetting.getLastNew(), feedSetting.getLastTime(),
                        feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(),
                        feedSetting.getPreSaveNews());
                itemKey = String.valueOf(index);
            }
            String filter = feedSetting.getFilter();
            // An empty or null filter deletes any stored filter row, so the feed ends up with no
            // filter.
            if (filter != null && filter.length() > 0) {
                (mdbAdapter).updateRssFilterItem(itemKey, filter, feedSetting.isFilterRegex());
            } else {
                (mdbAdapter).deleteRssFilterItem(itemKey);
            }
        }
    }
    
    /**
     * The shutdown runs on its own thread so the calling thread is not blocked while the engine
     * stops. It only happens while the progress update is running.
     */
    private void pauseLibTorrent() {
        if (libTorrent.getInstance() != null && libTorrent.getInstance().updateProgressRunning()) {
            Thread shutdownLibTorrentThread = new Thread() {
                public void run() {
                    if (libTorrent.getInstance() != null) {
                        libTorrent.getInstance().shutdown(0);
                    }
                }
            };
            shutdownLibTorrentThread.start();
        }
    }
}
