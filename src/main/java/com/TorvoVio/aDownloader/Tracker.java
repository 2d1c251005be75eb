/*
 * Holds one tracker of a torrent: its id, index, URL, tier, bit flags for source type and status,
 * and a count of seconds for the next update. It is Parcelable, so writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. getTypeText and getStatusText
 * decode the flags into display strings, and neither reads its Resources argument. compareTo
 * orders trackers by URL alone.
 */
package com.TorvoVio.aDownloader;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public final class Tracker implements Parcelable, Comparable<Tracker> {
	
	/**
	 * Each source value is a single bit, so type may carry several at once; getTypeText tests each
	 * of them.
	 */
	private static int source_torrent = 0x01;
	private static int source_client = 0x02;
	private static int source_magnet_link = 0x04;
	private static int source_tex = 0x08;
	private static int source_DHT = 0x10;
	
	/**
	 * Status values are single bits combined in status and decoded by getStatusText.
	 */
	private static int status_verified = 0x01;
	private static int status_updating = 0x02;
	private static int status_start_sent = 0x04;
	private static int status_complete_sent = 0x08;
	private static int status_send_stats = 0x10;
	private static int status_is_current_tracker = 0x20;
	private static int status_not_working = 0x40;
	
	private String torrentId;
	private int trackerIndex;
	private String trackerUrl;
	private int tier;
	private int type;
	private int status;
	/**
	 * Counted in seconds and shown as hh:mm:ss. The value -2 shows "...", and any other negative
	 * value adds no text.
	 */
	private long next;
	
	public Tracker(String tol, int ti, String tourl, int tt, int tp, int ts, long tn) {
		torrentId = tol;
		trackerIndex = ti;
		trackerUrl = tourl;
		tier = tt;
		type = tp;
		status = ts;
		next = tn;
	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing the order in only one
	 * of the two corrupts every field that follows.
	 */
	private Tracker(Parcel in) {
		torrentId = in.readString();
		trackerIndex = in.readInt();
		trackerUrl = in.readString();
		tier = in.readInt();
		type = in.readInt();
		status = in.readInt();
		next = in.readLong();
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(torrentId);
		dest.writeInt(trackerIndex);
		dest.writeString(trackerUrl);
		dest.writeInt(tier);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeLong(next);
	}

    public static final Parcelable.Creator<Tracker> CREATOR
            = new Parcelable.Creator<Tracker>() {
        public Tracker createFromParcel(Parcel pc) {
            return new Tracker(pc);
        }
        
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

	public String getTorrentId() {
		return torrentId;
	}

	public int getTrackerIndex() {
		return trackerIndex;
	}

	
	public String getTrackerUrl() {
		return trackerUrl;
	}

	public int getTier() {
		return tier;
	}

	
	/**
	 * Replaces the mutable fields in place, while torrentId, trackerIndex and the URL stay
	 * unchanged.
	 */
	public void updateValues(int tt, int tp, int ts, long tn) {
		tier = tt;
		type = tp;
		status = ts;
		next = tn;
	}
	
	public void updateUrl(String newUrl) {
		trackerUrl = newUrl;
	}
	
	public String getTitleText(Resources res) {
		return getTrackerUrl();
	}
	
	public String getTypeText(Resources resources) {
		// For example, tier 1 with type 0x05 gives "Tier 1 Torrent Magnet ", trailing space
		// included.
		String sType = "Tier " + getTier() + " ";
    	if ((type & source_torrent) == source_torrent)
    		sType += "Torrent ";
    	if ((type & source_client) == source_client)
    		sType += "Client ";
    	if ((type & source_magnet_link) == source_magnet_link)
    		sType += "Magnet ";
    	if ((type & source_tex) == source_tex)
    		sType += "TEX ";
    	if ((type & source_DHT) == source_DHT)
    		sType += "DHT ";
		return sType;
	}

	public String getStatusText(Resources resources) {
		String sStatus = "";
    	if ((status & status_is_current_tracker) == status_is_current_tracker)
    		sStatus += "Active ";

    	if ((status & status_verified) == status_verified)
    		sStatus += "Verified ";

    	// While the tracker is updating, the countdown and the not-working check are both skipped.
    	if ((status & status_updating) == status_updating)
    		sStatus += "Updating ";
    	else {
    		// Both "..." and empty text are replaced by "Error" when the not-working bit is set,
    		// whereas "Active" or "Verified" text, or a time, is kept.
    		if (next == -2)
    			sStatus += "...";
    		else { // process tracker's next update time
    			if (next >= 0) {
					long seconds_ret = next;
	
					// get hours
					int hours_ret = 0;
					// 3600 becomes 01:00:00, and 3725 becomes 01:02:05.
					if (seconds_ret >= 3600) {
						// Hours are not capped; %02d only pads, so 360000 seconds gives
						// "100:00:00".
						hours_ret = (int) (seconds_ret / 3600);
						seconds_ret -= hours_ret*3600;
					}
					
					// get minutes
					int minutes_ret = 0;
					if (seconds_ret >= 60) {
						minutes_ret = (int) (seconds_ret / 60);
						seconds_ret -= minutes_ret * 60;
					}
					
					sStatus +=  String.format
							("%02d:%02d:%02d", hours_ret, minutes_ret, (int) seconds_ret);
    			} //next<0
    		} //next==-2 
    		
    		// not working
    		if ((status & status_not_working) == status_not_working)
    			if (sStatus.length() == 0 || sStatus.equals("..."))
    				sStatus = "Error";
    	}
    	return sStatus;
	}
	

	
	@Override
	public int compareTo(Tracker t) {
		// Two trackers with the same URL compare equal, and a null URL on either side throws
		// NullPointerException.
		return trackerUrl.compareTo(t.getTrackerUrl());
	}
	
	
	
}
