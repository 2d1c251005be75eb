package com.TorvoVio.aDownloader;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;

// What DroiDownloaderService reports to a bound screen.
interface IaDownloaderCbk {
	void onDownloadProcess(String itemId, String url, String title, String saveDir, int state, long totalSize,
			long uploaded, float progress, int dlRate, int upRate, int totalPeers, int connectedPeers, float ratio,
			int totalSeeders, int connectedSeeders, float availability);
	void onParseTorrentReady(String torrentPath, String torrentId, String torrentName, String torrentDesc,
			in String[] fileNames, in long[] fileSizes);
	void onUpdateDownloadProcessFinished();
	void onDownloadError(String itemId, String title, boolean isHttp);
	void onDownloadFinished(String itemId, String url, String title, long itemSize, String savePath,
			String saveDate, boolean isHttp);
	void onLoadIpFilterProgress(int progress, int totalSections);
	void onTorrentFilesProcess(String torrentId, String fileName, int fileIndex, long totalSize, long downloaded,
			int priority);
	void onShutdownBusy();
	void onTorrentPeersStatus(String torrentId, int peerIndex, String peerIP, String country, int dlRate,
			int upRate, String client, int type, int status);
	void onReportTorrentInfo(String torrentPath, String itemId, String itemTitle, long totalSize, int pieceLength,
			int numPieces, String creator, String createDate, String itemDesc, in String[] fileNames,
			in long[] fileSizes, in String[] trackerUrls, in int[] trackerTiers);
	void onTorrentTrackerStatus(String torrentId, String details, int index, int type, int status, int tier,
			long next);
	void onTorrentFilesProcessEx(String torrentId, in String[] fileNames, in int[] fileIndexes,
			in long[] totalSizes, in long[] downloadedList, in int[] priorities);
	void onTorrentTrackerStatusEx(String torrentId, in String[] detailsList, in int[] indexList,
			in int[] typeList, in int[] statusList, in int[] tierList, in long[] nextList);
	void onTorrentPeersStatusEx(String torrentId, in int[] peerIndexes, in String[] peersIPs,
			in String[] peersCountries, in int[] dlRates, in int[] upRates, in long[] downloadedList,
			in long[] uploadedList, in int[] progresses, in String[] peersClients, in int[] types,
			in int[] statuses);
	void onAlert(long timeStamp, int category, String torrentId, String message);
	void onReportRssFeedSettings(in List<RssFeedSettings> rssFeedSettingList);
	void onDownloadPausedOnConditions(int isPaused, String strMessage);
	void onMagnetLinkReady(String torrentId, String torrentName, String magnetLink);
}
