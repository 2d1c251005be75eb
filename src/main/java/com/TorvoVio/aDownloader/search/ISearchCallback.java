package com.TorvoVio.aDownloader.search;

import java.util.List;

/** Hears what a search adapter found, on the thread that started the search. */
public interface ISearchCallback {
	/**
	 * site tells which adapter reported, so one callback can serve several sites.
	 */
	public void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results);

	public void onSearchError(ISearchAdapter site, SearchException error);
}
