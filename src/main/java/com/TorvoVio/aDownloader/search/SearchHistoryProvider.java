package com.TorvoVio.aDownloader.search;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries, offered as suggestions in the search box. */
public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Must match the authority the provider is declared with in the manifest and the one given to
	 * SearchRecentSuggestions.
	 */
	public final static String AUTHORITY = "com.TorvoVio.aDownloader.search.SearchHistoryProvider";
	/**
	 * Query mode keeps the query text only, with no second line.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchHistoryProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
