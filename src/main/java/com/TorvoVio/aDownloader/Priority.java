package com.TorvoVio.aDownloader;

/**
 * The download priority of a torrent's file, with the engine's code for it (0 to 7).
 */
public enum Priority {
	/**
	 * Only 0, 1, 4 and 7 are sent back. getPriority folds every other code into these four.
	 */
	Off(0), Low(1), Normal(4), High(7);

	private final int mCode;

	Priority(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** The priority of an engine code: 0 off, 1 to 3 low, 4 to 6 normal, 7 high. */
	public static Priority getPriority(int code) {
		// Negative codes count as Off, and anything above 7 counts as High.
		if (code <= 0)
			return Off;
		if (code < 4)
			return Low;
		if (code < 7)
			return Normal;
		return High;
	}
}
