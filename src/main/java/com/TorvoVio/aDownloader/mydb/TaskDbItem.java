/*
 * Holds one download record as MyDbAdapter stores it. It is built by createDownloadedItem or
 * updateDownloadedItem, serialized whole into downloaded/<download_id>, and read back by both
 * fetchDownloaded methods.
 */
package com.TorvoVio.aDownloader.mydb;

import java.io.Serializable;

public class TaskDbItem implements Serializable {
	/**
	 * Changing this value makes every stored download file unreadable, and fetchDownloaded then
	 * skips those files.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Java deserialization does not run these initializers, and the only constructor assigns every
	 * field, so these defaults never reach a stored or fetched item. Fields missing from an older
	 * file come back as null or 0.
	 */
	public String download_id = "";
	public String download_title = "";
	public String download_desc = "";
	public long download_total_size = 0;
	public long download_downloaded_size = 0;
	public String download_url = "";
	public String download_path = "";
	public String download_time = "";
	public int download_is_torrent = 0;
    public int download_state = -1;
	public String download_extra = "";
    TaskDbItem(String download_id, String download_title, String download_desc,
            long download_total_size, long download_downloaded_size,
            String download_url, String download_path, String download_time,
            int download_is_torrent, int download_state, String download_extra) {
    	this.download_id = download_id;
    	this.download_title = download_title;
    	this.download_desc = download_desc;
    	this.download_total_size = download_total_size;
    	this.download_downloaded_size = download_downloaded_size;
    	this.download_url = download_url;
    	this.download_path = download_path;
    	this.download_time = download_time;
    	this.download_is_torrent = download_is_torrent;
    	this.download_state = download_state;
        this.download_extra = download_extra;
    }
}
