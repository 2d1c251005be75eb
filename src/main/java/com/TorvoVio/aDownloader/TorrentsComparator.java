/*
 * Orders Torrent objects for a list by the chosen sort key and direction. compare switches on
 * sortBy in one of two parallel blocks, one for each value of reversed. Status and PartDone ties
 * fall back to the downloaded date. Alphanumeric and any other key compare names
 * case-insensitively.
 */
package com.TorvoVio.aDownloader;

import java.util.Comparator;

public class TorrentsComparator implements Comparator<Torrent> {

	/**
	 * Switching on a null sortBy throws NullPointerException in compare.
	 */
	TorrentsSortBy sortBy;
	boolean reversed;
	
	public TorrentsComparator(TorrentsSortBy sb, boolean rev) {
		sortBy = sb;
		reversed = rev;
	}
	
	@Override
	public int compare(Torrent tor1, Torrent tor2) {
		int statusRet;
		if (!reversed) {
			switch (sortBy) {
			case Status:
				// lower statuseCode means higher in list
				statusRet = 0 - tor1.getStatusCode().compareStatusCodeTo(tor2.getStatusCode());
				// Equal statuses fall back to ascending downloaded date. If either date is null,
				// the caught NullPointerException leaves statusRet at 0, so the pair stays tied.
				if ( statusRet == 0) {
					statusRet = 0;
					try {
						// equal statuses 
						statusRet = tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
					} catch (NullPointerException nulle) {
					}
				}
				break;
			case DateDone:
				statusRet = tor1.getDateDone().compareTo(tor2.getDateDone());
				break;
			case DateAdded:
				statusRet = tor1.getDateAdded().compareTo(tor2.getDateAdded());
				break;
			case DownloadSpeed:
				// Boxed compareTo gives only the sign: rates 100 and 50 give a positive result, so
				// the faster torrent sorts after the slower one.
				statusRet = new Integer(tor1.getRateDownload()).compareTo(
						new Integer(tor2.getRateDownload()));
				break;
			case Ratio:
				statusRet = new Double(tor1.getRatio()).compareTo(
						new Double(tor2.getRatio()));
				break;
			case PartDone:
				// The arguments are swapped here, so larger part done sorts first: 0.9 comes
				// before 0.4.
				statusRet = new Float(tor2.getPartDone()).compareTo(
						new Float(tor1.getPartDone()));
				if ( statusRet == 0) {
					statusRet = 0;
					try {
						// equal part done
						statusRet = tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
					} catch (NullPointerException nulle) {
					}
				}
				break;
			case TotalSize:
				statusRet = new Long(tor1.getTotalSize()).compareTo(
						new Long(tor2.getTotalSize()));
				break;
			case Alphanumeric:
			// Lowercasing both names first makes "abc" and "ABC" compare equal.
			default:
				statusRet = tor1.getName().toLowerCase().compareTo(
						tor2.getName().toLowerCase());
				break;
			}
		} else {
			// This branch negates each result with "0 -", except Status and PartDone, which flip
			// by dropping the negation or the swapped arguments instead.
			switch (sortBy) {
			case Status:
				// higher statuseCode means higher in list
				statusRet = tor1.getStatusCode().compareStatusCodeTo(tor2.getStatusCode());
				// The downloaded-date tie-break is not flipped, so equal statuses keep the same
				// order as in the unreversed branch.
				if ( statusRet == 0) {
					statusRet = 0;
					try {
						// equal statuses 
						statusRet = tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
					} catch (NullPointerException nulle) {
					}
				}
				break;
			case DateDone:
				statusRet = 0 - tor1.getDateDone().compareTo(tor2.getDateDone());
				break;
			case DateAdded:
				statusRet = 0 - tor1.getDateAdded().compareTo(tor2.getDateAdded());
				break;
			case DownloadSpeed:
				statusRet = 0 - new Integer(tor1.getRateDownload()).compareTo(
						new Integer(tor2.getRateDownload()));
				break;
			case Ratio:
				statusRet = 0 - new Double(tor1.getRatio()).compareTo(
						new Double(tor2.getRatio()));
				break;
			case PartDone:
				statusRet = new Float(tor1.getPartDone()).compareTo(
						new Float(tor2.getPartDone()));
				if ( statusRet == 0) {
					statusRet = 0;
					try {
						// equal part done
						statusRet = tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
					} catch (NullPointerException nulle) {
					}
				}
				break;
			case TotalSize:
				statusRet = 0 - new Long(tor1.getTotalSize()).compareTo(
						new Long(tor2.getTotalSize()));
				break;
			case Alphanumeric:
			default:
				statusRet = 0 - tor1.getName().toLowerCase().compareTo(
						tor2.getName().toLowerCase());
				break;
			}
		}		
		return statusRet;
	}

}
