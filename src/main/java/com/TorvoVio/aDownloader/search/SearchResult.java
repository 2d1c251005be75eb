/*
 * Holds one search result, fixed once made. writeToParcel and CREATOR must keep the same field
 * order.
 */
package com.TorvoVio.aDownloader.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/** One search result: title, .torrent and details links, size, date added, seeds, leechers. */
public class SearchResult implements Parcelable {
	private final String mTitle;
	private final String mTorrentUrl;
	private final String mDetailsUrl;
	private final String mSize;
	private final Date mAddedDate;
	private final int mSeeds;
	private final int mLeechers;

	public SearchResult(String title, String torrentUrl, String detailsUrl, String size, Date addedDate, int seeds,
			int leechers) {
		mTitle = title;
		mTorrentUrl = torrentUrl;
		mDetailsUrl = detailsUrl;
		mSize = size;
		mAddedDate = addedDate;
		mSeeds = seeds;
		mLeechers = leechers;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTorrentUrl() {
		return mTorrentUrl;
	}

	public String getDetailsUrl() {
		return mDetailsUrl;
	}

	public String getSize() {
		return mSize;
	}

	/** null when the site gives no date. */
	public Date getAddedDate() {
		return mAddedDate;
	}

	public int getSeeds() {
		return mSeeds;
	}

	public int getLeechers() {
		return mLeechers;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTitle);
		out.writeString(mTorrentUrl);
		out.writeString(mDetailsUrl);
		out.writeString(mSize);
		// -1 stands for a missing date. CREATOR turns it back into null.
		out.writeLong(mAddedDate == null ? -1 : mAddedDate.getTime());
		out.writeInt(mSeeds);
		out.writeInt(mLeechers);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			// Each read takes the next value in writeToParcel's order, so these reads must stay in
			// that order.
			String title = in.readString(), torrentUrl = in.readString(), detailsUrl = in.readString();
			String size = in.readString();
			long date = in.readLong();
			// Java evaluates arguments from left to right, so seeds is read before leechers, as
			// they were written.
			return new SearchResult(title, torrentUrl, detailsUrl, size, date == -1 ? null : new Date(date),
					in.readInt(), in.readInt());
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
