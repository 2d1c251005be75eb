package com.TorvoVio.aDownloader;

import com.TorvoVio.aDownloader.IaDownloaderCbk;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;

// What a screen asks of DroiDownloaderService once bound.
interface IaDownloaderService {
	void registerCallback(IaDownloaderCbk cb);
	void unregisterCallback(IaDownloaderCbk cb);
	int QueueDownload(String initUrl, String title, String oldSavePath);
	int CancelDownload(String itemId, int bRemoveFiles);
	void reloadPreferences();
	void loadHistory();
	void shutdown();
	int parseTorrent(String torrentPath);
	int queueTorrentDownload(String torrentPath, String torrentId, String torrentTitle, in int[] filePriorites,
			String savePath);
	int pauseTorrent(String torrentId);
	int resumeTorrent(String torrentId);
	int setDetailsTorrent(String torrentId, String torrentPath);
	int updateFilePriority(String torrentId, int fileIndex, int priority);
	int ReportTorrentInfo(String torrentId, int reportFileList, int reportTrackerList);
	int updateFilePriorityEx(String torrentId, in int[] priorityList);
	int updateTrackers(String torrentId, in String[] trackerList, in int[] TierList, int add_only,
			int updateOrignal);
	int reportAllRssSettings();
	int saveRssFeedSetting(in RssFeedSettings feedSetting);
	int removeRssSetting(String key);
	int forceTorrentRecheck(String torrentId);
	int shareTorrentMagnetLink(String torrentId);
	int IsTorrentFile(String torrentPath);
	int reAnnounceTorrent(String torrentId);
}
