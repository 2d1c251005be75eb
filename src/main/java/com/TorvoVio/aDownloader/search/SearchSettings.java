/*
 * Holds the proxy that the search adapters use to reach the sites.
 */
package com.TorvoVio.aDownloader.search;

/** How the search adapters reach the sites: the proxy. */
public class SearchSettings {
	/**
	 * With no host set there is no proxy. Port and type then stay 0.
	 */
	private String mProxyHost = null;
	private int mProxyPort = 0;
	private int mProxyType = 0;
	private String mProxyUser = null;
	private String mProxyPassword = null;

	public SearchSettings(int maxResults, boolean sortBySeeders) {
	}

	/** A null host: no proxy. */
	public void setProxy(String host, int port, int type, String user, String password) {
		mProxyHost = host;
		mProxyPort = port;
		mProxyType = type;
		mProxyUser = user;
		mProxyPassword = password;
	}

	public String getProxyHost() {
		return mProxyHost;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	public int getProxyType() {
		return mProxyType;
	}

	public String getProxyUser() {
		return mProxyUser;
	}

	public String getProxyPassword() {
		return mProxyPassword;
	}
}
