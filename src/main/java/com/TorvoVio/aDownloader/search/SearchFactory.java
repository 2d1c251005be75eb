package com.TorvoVio.aDownloader.search;

import com.TorvoVio.aDownloader.search.miscSearch.One337xAdapter;
import com.TorvoVio.aDownloader.search.miscSearch.h33tAdapter;

/**
 * Makes the search adapter of a site. The keys are the values of pref_search_engine_values; a key
 * without an adapter gets the first engine listed there.
 */
public class SearchFactory {
	public static final String KEY_1337X = "site_1337x";
	public static final String KEY_H33T = "site_h33t";

	public static ISearchAdapter CreateAdapterFromSettings(ISearchCallback callback, SiteSettings site,
			SearchSettings settings) {
		if (KEY_H33T.equals(site.getKey()))
			return new h33tAdapter(callback, settings);
		return new One337xAdapter(callback, settings);
	}

	public static String GetKeyFromAdapter(ISearchAdapter adapter) {
		return adapter instanceof h33tAdapter ? KEY_H33T : KEY_1337X;
	}
}
