package com.TorvoVio.aDownloader.search;

/** A search site: its key (a value of pref_search_engine_values) and its name. */
public class SiteSettings {
	/**
	 * The key, not the name, picks the adapter in SearchFactory.
	 */
	private final String mKey;
	private final String mName;

	public SiteSettings(String key, String name) {
		mKey = key;
		mName = name;
	}

	public String getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}
}
