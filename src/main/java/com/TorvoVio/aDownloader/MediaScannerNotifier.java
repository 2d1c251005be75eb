package com.TorvoVio.aDownloader;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media scanner about downloaded files, so they show in the gallery and the players.
 */
public class MediaScannerNotifier {
	private final Context mContext;

	public MediaScannerNotifier(Context context)
	{
		mContext = context;
	}

	public void queueScanPath(String path)
	{
		// Null MIME types and null callback: the scan is only queued, and this returns at once.
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, null);
	}
}
