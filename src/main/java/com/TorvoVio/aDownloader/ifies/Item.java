package com.TorvoVio.aDownloader.ifies;

import java.util.Date;

/**
 * One item of an RSS feed. Items order by publication date, oldest first, so a reversed sort
 * lists the newest first; an item without a date counts as the oldest.
 */
public class Item implements Comparable<Item> {
	private String mTitle;
	private String mLink;
	private String mEnclosureUrl;
	private Date mPubDate;

	/**
	 * Any of these is null when the feed leaves it out.
	 */
	Item(String title, String link, String enclosureUrl, Date pubDate) {
		mTitle = title;
		mLink = link;
		mEnclosureUrl = enclosureUrl;
		mPubDate = pubDate;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLink() {
		return mLink;
	}

	public String getEnclosureUrl() {
		return mEnclosureUrl;
	}

	/** The enclosure (the .torrent) when the item has one, else its link. */
	public String getTheLink() {
		// An empty enclosure URL counts as none.
		return mEnclosureUrl != null && mEnclosureUrl.length() > 0 ? mEnclosureUrl : mLink;
	}

	@Override
	public int compareTo(Item other) {
		// A missing date counts as time 0, so it sorts with the oldest.
		long mine = mPubDate == null ? 0 : mPubDate.getTime();
		long theirs = other.mPubDate == null ? 0 : other.mPubDate.getTime();
		// The longs are compared rather than subtracted, since their difference would not fit an
		// int.
		return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
	}
}
