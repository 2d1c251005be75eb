package com.TorvoVio.aDownloader;

/**
 * The keys by which the task list can be sorted.
 */
public enum TorrentsSortBy {
	Alphanumeric, Status, DateDone, DateAdded, DownloadSpeed, Ratio, PartDone, TotalSize
}
