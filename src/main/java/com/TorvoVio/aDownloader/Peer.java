/*
 * Holds one peer of a torrent as the engine reports it. The fixed identity (index, address,
 * country, client, type) is set once. Rates, byte counts, progress and status are replaced
 * together through updateValues as new reports arrive, and the constructor fills them through the
 * same method.
 */
package com.TorvoVio.aDownloader;

/**
 * One peer of a torrent as the engine reports it.
 */
public class Peer {
	private final int mPeerIndex;
	private final String mPeerIP;
	private final String mCountry;
	private final String mClient;
	private final int mType;
	private int mDlRate;
	private int mUpRate;
	private long mDownloaded;
	private long mUploaded;
	private int mProgress;
	private int mStatus;

	public Peer(String torrentId, int peerIndex, String peerIP, String country, int dlRate, int upRate,
			long downloaded, long uploaded, int progress, String client, int type, int status) {
		mPeerIndex = peerIndex;
		mPeerIP = peerIP;
		mCountry = country;
		mClient = client;
		mType = type;
		updateValues(dlRate, upRate, downloaded, uploaded, progress, status);
	}

	/**
	 * Overwrites all six changing values at once; the identity fields stay as constructed.
	 */
	public void updateValues(int dlRate, int upRate, long downloaded, long uploaded, int progress, int status) {
		mDlRate = dlRate;
		mUpRate = upRate;
		mDownloaded = downloaded;
		mUploaded = uploaded;
		mProgress = progress;
		mStatus = status;
	}

	public int getPeerIndex() {
		return mPeerIndex;
	}

	public String getPeerIP() {
		return mPeerIP;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getClient() {
		return mClient;
	}

	public int getType() {
		return mType;
	}

	public int getDlRate() {
		return mDlRate;
	}

	public int getUpRate() {
		return mUpRate;
	}

	public long getDownloaded() {
		return mDownloaded;
	}

	public long getUploaded() {
		return mUploaded;
	}

	public int getProgress() {
		return mProgress;
	}

	public int getStatus() {
		return mStatus;
	}
}
