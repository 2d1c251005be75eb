package com.TorvoVio.aDownloader.search;

/** A search that failed, with what went wrong. */
public class SearchException extends Exception {
	/**
	 * Exception is Serializable; a fixed version keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}
}
