package com.TorvoVio.aDownloader.search;

import com.TorvoVio.aDownloader.search.miscSearch.One337xAdapter;
import com.TorvoVio.aDownloader.search.miscSearch.h33tAdapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the search adapter of a site. The keys are the values of pref_search_engine_values; a key
 * without an adapter gets the first engine listed there.
 */
public class SearchFactory {
	public static final String KEY_1337X = "site_1337x";
	public static final String KEY_H33T = "site_h33t";

	/** The key of the site each adapter was made for. */
	private static final Map<ISearchAdapter, String> mKeys = new WeakHashMap<ISearchAdapter, String>();

	public static synchronized ISearchAdapter CreateAdapterFromSettings(ISearchCallback callback, SiteSettings site,
			SearchSettings settings) {
		// Only the h33t key picks h33tAdapter. Every other key, including null, gets
		// One337xAdapter. site itself must not be null.
		ISearchAdapter adapter = KEY_H33T.equals(site.getKey()) ? new h33tAdapter(callback, settings)
				: new One337xAdapter(callback, settings);
		mKeys.put(adapter, site.getKey());
		return adapter;
	}

	/**
	 * Null for an adapter not made here or already collected.
	 */
	public static synchronized String GetKeyFromAdapter(ISearchAdapter adapter) {
		return mKeys.get(adapter);
	}
}
