/*
 * Holds the stored settings and counters for one RSS feed and passes them between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must write and read
 * the thirteen fields in the same order, since a Parcel has no field names. currentStatus is not
 * written, so a copy rebuilt from a Parcel starts at STATUS_FETCHED. Yes/no settings such as
 * needsAuth, autoDownload and the regex flag are kept as ints, matching the int columns in the
 * rss_settings table.
 */
package com.TorvoVio.aDownloader.rss;

import android.os.Parcel;
import android.os.Parcelable;

public final class RssFeedSettings implements Parcelable
{
	/**
	 * Starts as null; only the constructors and setKey assign it.
	 */
	private String key = null;
	private String name;
	private String url;
	private String lastNew;
	private int downloaded;
	private int total;
	private int autoDownload;

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	private String lastTime;
	private int needsAuth;
	private int newCount;
	private String preSaveNews;
	private String additionalFilter;
	private int additionalFilterAsRegex;

	/**
	 * Fetch state shown by RssFeedListView: the spinner is visible only for STATUS_FETCHING.
	 */
	private int currentStatus = STATUS_FETCHED;
	
	public static final int STATUS_FETCHING = 1;
	public static final int STATUS_FETCHED = 2;
	public static final int STATUS_FETCH_ERROR = 3;
	
	/**
	 * Used only by CREATOR; any field added to writeToParcel must be read here at the same
	 * position.
	 */
	private RssFeedSettings(Parcel in) {
		key = in.readString();
		name = in.readString();
		url = in.readString();
		needsAuth = in.readInt();
		lastNew = in.readString();
		lastTime = in.readString();
		downloaded = in.readInt();
		total = in.readInt();
		autoDownload = in.readInt();
		newCount = in.readInt();
		preSaveNews = in.readString();
		additionalFilter = in.readString();
		additionalFilterAsRegex = in.readInt();
	}
	
	/**
	 * The parameter order differs from the parcel order: autoDownload comes right after needsAuth
	 * here but after total in the parcel.
	 */
	public RssFeedSettings(String key, String name, String url,
			int needsAuth, int autoDownload, String lastNew, String lastTime,
			int downloaded, int total, int newCount,
			String preSaveNews, String addtionalFilter, int filterAsRegex) {
		this.key = key;
		this.name = name;
		this.url = url;
		this.needsAuth = needsAuth;
		this.autoDownload = autoDownload;
		this.lastNew = lastNew;
		this.lastTime = lastTime;
		this.downloaded = downloaded;
		this.total = total;
		this.newCount = newCount;
		this.preSaveNews = preSaveNews;
		this.additionalFilter = addtionalFilter;
		this.additionalFilterAsRegex = filterAsRegex;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the raw int flag rather than a boolean, so callers have to compare it themselves.
	 */
	public int needsAuthentication() {
		return needsAuth;
	}

	public void setAutoDownload(int auto) {
		autoDownload = auto;
	}

	public int autoDownload() {
		return autoDownload;
	}

	public String getLastNew() {
		return lastNew;
	}

	public void setLastNew(String lastNew) {
		this.lastNew = lastNew;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public String getPreSaveNews() {
		return preSaveNews;
	}

	public void setPreSaveNews(String preSaveNews) {
		this.preSaveNews = preSaveNews;
	}

	public String getFilter(){
		return additionalFilter;
	}

	public int isFilterRegex(){
		return this.additionalFilterAsRegex;
	}

	public void setFilter(String filter){
		this.additionalFilter = filter;
	}

	public void setIsFilterRegex(int isRegex){
		this.additionalFilterAsRegex = isRegex;
	}
	
	/**
	 * Returns 0 because the Parcel holds only strings and ints and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeInt(needsAuth);
		dest.writeString(lastNew);
		dest.writeString(lastTime);
		dest.writeInt(downloaded);
		dest.writeInt(total);
		dest.writeInt(autoDownload);
		dest.writeInt(newCount);
		dest.writeString(preSaveNews);
		dest.writeString(additionalFilter);
		dest.writeInt(additionalFilterAsRegex);
	}

	/**
	 * Android uses this static field to rebuild instances and typed arrays from a Parcel, for
	 * example when the object comes back out of an Intent or Bundle.
	 */
	public static final Parcelable.Creator<RssFeedSettings> CREATOR = new Parcelable.Creator<RssFeedSettings>() {
		public RssFeedSettings createFromParcel(Parcel in) {
			return new RssFeedSettings(in);
		}

		public RssFeedSettings[] newArray(int size) {
			return new RssFeedSettings[size];
		}
	};
	
}
