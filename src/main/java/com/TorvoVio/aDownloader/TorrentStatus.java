package com.TorvoVio.aDownloader;

/**
 * The state of a task, as the service reports it on one scale for torrent and HTTP tasks:
 * 0 queued, 1 checking, 3 downloading, 4 finished, 5 seeding, 8 paused.
 */
public enum TorrentStatus {
	/**
	 * The first number is the service code matched by mapLibTorrentCode. The second is the rank
	 * used by compareStatusCodeTo. Any other code, such as 2, maps to Unknown.
	 */
	Waiting(0, 3, R.string.status_waiting),
	Checking(1, 4, R.string.status_checking),
	Downloading(3, 6, R.string.status_downloading),
	Finished(4, 1, R.string.status_finished),
	Seeding(5, 5, R.string.status_seeding),
	Paused(8, 2, R.string.status_paused),
	Unknown(-1, 0, R.string.unknown);

	private final int mCode;
	private final int mRank;
	private final int mNameId;

	TorrentStatus(int code, int rank, int nameId) {
		mCode = code;
		mRank = rank;
		mNameId = nameId;
	}

	public static TorrentStatus mapLibTorrentCode(int code) {
		for (TorrentStatus status : values())
			if (status.mCode == code)
				return status;
		return Unknown;
	}

	/** Orders by how much a task is doing: downloading first, then seeding, ..., finished last. */
	public int compareStatusCodeTo(TorrentStatus other) {
		// For example, Downloading against Finished gives 6 - 1 = 5, so it is positive. The ranks
		// are small, so the subtraction cannot overflow.
		return mRank - other.mRank;
	}

	public int getNameId() {
		return mNameId;
	}
}
