/*
 * The keys by which the files of a task can be sorted.
 */
package com.TorvoVio.aDownloader;

public enum TorrentFilesSortBy {
	Alphanumeric, PartDone, TotalSize
}
