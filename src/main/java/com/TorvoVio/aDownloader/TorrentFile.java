/*
 * Holds one file of a torrent with its size, progress and priority. updateValues refreshes the
 * progress and turns an int priority code into a Priority. The text getters format the sizes and
 * share done through MyUtils.
 */
package com.TorvoVio.aDownloader;

/**
 * One file of a torrent in the task details: its index (key), name, path, size,
 * downloaded bytes and priority.
 */
public class TorrentFile {
	private final String mKey;
	private final String mName;
	private final String mFullPath;
	private final long mTotalSize;
	private long mDownloaded;
	private Priority mPriority;

	public TorrentFile(String key, String name, String relativePath, String fullPath, long totalSize, long downloaded,
			Priority priority) {
		mKey = key;
		mName = name;
		mFullPath = fullPath;
		mTotalSize = totalSize;
		mDownloaded = downloaded;
		mPriority = priority;
	}

	public void updateValues(long downloaded, int priority) {
		mDownloaded = downloaded;
		// Priority.getPriority maps the numeric code the service sends to the enum.
		mPriority = Priority.getPriority(priority);
	}

	public void updatePriority(Priority priority) {
		mPriority = priority;
	}

	public String getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}

	public String getFullPath() {
		return mFullPath;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public Priority getPriority() {
		return mPriority;
	}

	public float getPartDone() {
		// A zero-size file counts as complete, so there is no division by zero. For example, 512
		// bytes downloaded of 2048 gives 0.25.
		return mTotalSize == 0 ? 1.0f : (float) mDownloaded / mTotalSize;
	}

	public String getProgressText() {
		return MyUtils.floatToStr(getPartDone() * 100, 1) + "%";
	}

	public String getDownloadedAndTotalSizeText() {
		return MyUtils.fileSizeToString(mDownloaded) + " / " + MyUtils.fileSizeToString(mTotalSize);
	}
}
