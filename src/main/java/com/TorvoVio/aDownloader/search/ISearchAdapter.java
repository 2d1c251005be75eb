package com.TorvoVio.aDownloader.search;

/** A torrent search site. */
public interface ISearchAdapter {
	/** Searches in the background; the results reach the adapter's ISearchCallback. */
	public void search(String query, int from);

	/**
	 * Forms the address of the site's RSS feed for query; the next method forms its web page.
	 */
	public String buildRssFeedFromSearch(String query);

	public String buildWebUrlFromSearch(String query);
}
