/*
 * Holds one RSS feed setting as MyDbAdapter stores it. An instance is serialized whole into
 * rss_settings/<rss_setting_id>, and fetchRss reads it back with every public field as written.
 */
package com.TorvoVio.aDownloader.mydb;

import java.io.Serializable;

public class RssFeedDbItem implements Serializable {
	/**
	 * Stored files carrying a different value fail to deserialize and are skipped by fetchRss. A
	 * field added while this value stays the same reads back as null or 0 from older files.
	 */
	private static final long serialVersionUID = 2L;
    public String rss_setting_id;
    public String rss_setting_title;
    public String rss_setting_url;
    public int auto_download;
    public int check_interval;
    public int need_auth;
    public String last_new;
    public String last_time;
    public int downloaded;
    public int total;
    public int newCount;
    public String presaveNews;

    RssFeedDbItem(String rss_setting_id, String rss_setting_title, String rss_setting_url, int auto_download,
            int check_interval, int need_auth, String last_new, String last_time,
            int downloaded, int total, int newCount, String presaveNews) {
    	this.rss_setting_id = rss_setting_id;
    	this.rss_setting_title = rss_setting_title;
    	this.rss_setting_url = rss_setting_url;
    	this.auto_download = auto_download;
    	this.check_interval = check_interval;
    	this.need_auth = need_auth;
    	this.last_new = last_new;
    	this.last_time = last_time;
    	this.downloaded = downloaded;
    	this.total = total;
    	this.newCount = newCount;
    	this.presaveNews = presaveNews;
    }
}
