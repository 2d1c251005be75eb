/*
 * Holds one task's state as the service reports it. The constructor stores the fields that
 * describe the task and passes the changing figures to updateValues, which can be called again
 * later to refresh them. The status always goes through setStatusCode, which stamps dateDone when
 * a task first becomes Finished, and updateValuesOnFinished adds the save path and dates once it
 * is done. Tasks are equal when their uniqueId matches. writeToParcel and the Parcel constructor
 * must list the fields in the same order.
 */
package com.TorvoVio.aDownloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A task of the task list, as the service reports it: a torrent or an HTTP download.
 */
public final class Torrent implements Parcelable {
	private long id;
	private String uniqueId;
	private String url;
	private String name;
	private TorrentStatus statusCode;
	private String locationDir;
	private int rateDownload;
	private int rateUpload;
	private int peersGettingFrom;
	private int peersSendingTo;
	private int peersConnected;
	private int peersKnown;
	private int eta;
	private long downloaded;
	private long uploaded;
	private long totalSize;
	private float partDone;
	private float available;
	private String label;
	private Date dateAdded;
	private Date dateDone;
	private Date downloadedDate;
	private float ratio;
	private int totalSeeders;
	private int connectedSeeders;
	private int errorRetries;

	/**
	 * Since statusCode is still null when updateValues runs here, a task created already Finished
	 * gets dateDone set to the current time.
	 */
	public Torrent(long id, String uniqueId, String url, String name, TorrentStatus statusCode, String locationDir,
			int rateDownload, int rateUpload, int peersGettingFrom, int peersSendingTo, int peersConnected,
			int peersKnown, int eta, long downloaded, long uploaded, long totalSize, float partDone, float available,
			String label, Date dateAdded, float ratio, int totalSeeders, int connectedSeeders) {
		this.id = id;
		this.uniqueId = uniqueId;
		this.url = url;
		this.name = name;
		this.locationDir = locationDir;
		this.eta = eta;
		this.available = available;
		this.label = label;
		this.dateAdded = dateAdded;
		updateValues(statusCode, rateDownload, rateUpload, peersGettingFrom, peersSendingTo, peersConnected, peersKnown,
				downloaded, uploaded, totalSize, partDone, ratio, totalSeeders, connectedSeeders);
	}

	public void updateValues(TorrentStatus statusCode, int rateDownload, int rateUpload, int peersGettingFrom,
			int peersSendingTo, int peersConnected, int peersKnown, long downloaded, long uploaded, long totalSize,
			float partDone, float ratio, int totalSeeders, int connectedSeeders) {
		// This goes through the setter and not straight to the field, because the setter compares
		// the new status with the old one to stamp dateDone.
		setStatusCode(statusCode);
		this.rateDownload = rateDownload;
		this.rateUpload = rateUpload;
		this.peersGettingFrom = peersGettingFrom;
		this.peersSendingTo = peersSendingTo;
		this.peersConnected = peersConnected;
		this.peersKnown = peersKnown;
		this.downloaded = downloaded;
		this.uploaded = uploaded;
		this.totalSize = totalSize;
		this.partDone = partDone;
		this.ratio = ratio;
		this.totalSeeders = totalSeeders;
		this.connectedSeeders = connectedSeeders;
	}

	/** A name the service could not tell before (an empty one) is not taken. */
	public void updateTitle(String title) {
		if (title != null && title.length() > 0)
			name = title;
	}

	/** savePath and saveDate ("MM-dd HH:mm:ss" of this year) of a finished task. */
	public void updateValuesOnFinished(String savePath, String saveDate) {
		// A null or empty savePath keeps the locationDir already known.
		if (savePath != null && savePath.length() > 0)
			locationDir = savePath;
		// This replaces any dateDone that setStatusCode stamped before, so the finish time becomes
		// the moment this call is made.
		dateDone = new Date();
		if (saveDate != null) {
			try {
				// saveDate carries no year, so the year of dateDone and a space are put in front
				// of it to match the "yyyy MM-dd HH:mm:ss" pattern. Both formats use the default
				// locale and time zone.
				Date date = new SimpleDateFormat("yyyy MM-dd HH:mm:ss").parse(
						new SimpleDateFormat("yyyy").format(dateDone) + " " + saveDate);
				downloadedDate = date;
			} catch (ParseException e) {
				// Text that does not parse falls back to the finish time. A null saveDate leaves
				// downloadedDate as it was.
				downloadedDate = dateDone;
			}
		}
	}

	public void setStatusCode(TorrentStatus statusCode) {
		// dateDone is stamped only on the change into Finished, and only when it is still unset,
		// so repeated Finished reports keep the first time.
		if (statusCode == TorrentStatus.Finished && this.statusCode != TorrentStatus.Finished && dateDone == null)
			dateDone = new Date();
		this.statusCode = statusCode;
	}

	public void incErrorRetry() {
		// Nothing in this class reads the count except the parcel code, which carries it along.
		errorRetries++;
	}


	public boolean isHttp() {
		return MyUtils.isHttpURL(url);
	}

	/** Downloading, checking or seeding: the engine is working on it. */
	public boolean isActive() {
		return statusCode == TorrentStatus.Downloading || statusCode == TorrentStatus.Checking
				|| statusCode == TorrentStatus.Seeding;
	}

	public boolean canPause() {
		// Unlike isActive, this also accepts Waiting, so a queued task can be paused.
		return statusCode == TorrentStatus.Downloading || statusCode == TorrentStatus.Checking
				|| statusCode == TorrentStatus.Waiting || statusCode == TorrentStatus.Seeding;
	}

	public boolean canResume() {
		return statusCode == TorrentStatus.Paused;
	}

	/** A seeding torrent can stop seeding. */
	public boolean canStop() {
		return statusCode == TorrentStatus.Seeding;
	}

	public boolean canRedownload() {
		return statusCode == TorrentStatus.Finished;
	}

	public long getId() {
		return id;
	}

	public String getUniqueID() {
		return uniqueId;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		// A null name comes back as an empty string, so callers can show or compare it without a
		// null check.
		return name == null ? "" : name;
	}

	public String getLabelName() {
		return label;
	}

	public TorrentStatus getStatusCode() {
		return statusCode;
	}

	public String getLocationDir() {
		return locationDir;
	}

	public int getRateDownload() {
		return rateDownload;
	}

	public int getRateUpload() {
		return rateUpload;
	}





	public long getTotalSize() {
		return totalSize;
	}

	public float getPartDone() {
		return partDone;
	}

	public float getRatio() {
		return ratio;
	}



	public Date getDateAdded() {
		return dateAdded;
	}

	/** When it finished; one not finished sorts as the newest. */
	public Date getDateDone() {
		return dateDone == null ? new Date(Long.MAX_VALUE) : dateDone;
	}

	public Date getDownloadedDate() {
		return downloadedDate;
	}

	@Override
	public boolean equals(Object o) {
		// Only uniqueId counts. A task whose uniqueId is null is never equal to anything, itself
		// included. hashCode returns 0 in that case.
		return o instanceof Torrent && uniqueId != null && uniqueId.equals(((Torrent) o).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
	 * must be added at the same place in the other.
	 */
	private Torrent(Parcel in) {
		id = in.readLong();
		uniqueId = in.readString();
		url = in.readString();
		name = in.readString();
		// The status travels as its enum name. valueOf throws IllegalArgumentException for a name
		// that no constant has.
		statusCode = TorrentStatus.valueOf(in.readString());
		locationDir = in.readString();
		rateDownload = in.readInt();
		rateUpload = in.readInt();
		peersGettingFrom = in.readInt();
		peersSendingTo = in.readInt();
		peersConnected = in.readInt();
		peersKnown = in.readInt();
		eta = in.readInt();
		downloaded = in.readLong();
		uploaded = in.readLong();
		totalSize = in.readLong();
		partDone = in.readFloat();
		available = in.readFloat();
		label = in.readString();
		dateAdded = readDate(in);
		dateDone = readDate(in);
		downloadedDate = readDate(in);
		ratio = in.readFloat();
		totalSeeders = in.readInt();
		connectedSeeders = in.readInt();
		errorRetries = in.readInt();
	}

	private static Date readDate(Parcel in) {
		long time = in.readLong();
		// -1 is the marker that writeDate uses for a null date.
		return time == -1 ? null : new Date(time);
	}

	private static void writeDate(Parcel dest, Date date) {
		dest.writeLong(date == null ? -1 : date.getTime());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(uniqueId);
		dest.writeString(url);
		dest.writeString(name);
		// statusCode must not be null here, since its name() is what gets written.
		dest.writeString(statusCode.name());
		dest.writeString(locationDir);
		dest.writeInt(rateDownload);
		dest.writeInt(rateUpload);
		dest.writeInt(peersGettingFrom);
		dest.writeInt(peersSendingTo);
		dest.writeInt(peersConnected);
		dest.writeInt(peersKnown);
		dest.writeInt(eta);
		dest.writeLong(downloaded);
		dest.writeLong(uploaded);
		dest.writeLong(totalSize);
		dest.writeFloat(partDone);
		dest.writeFloat(available);
		dest.writeString(label);
		writeDate(dest, dateAdded);
		writeDate(dest, dateDone);
		writeDate(dest, downloadedDate);
		dest.writeFloat(ratio);
		dest.writeInt(totalSeeders);
		dest.writeInt(connectedSeeders);
		dest.writeInt(errorRetries);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this field by the name CREATOR to rebuild a Torrent from a Parcel.
	 */
	public static final Parcelable.Creator<Torrent> CREATOR = new Parcelable.Creator<Torrent>() {
		public Torrent createFromParcel(Parcel in) {
			return new Torrent(in);
		}

		public Torrent[] newArray(int size) {
			return new Torrent[size];
		}
	};
}
