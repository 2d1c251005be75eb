/*
 * Orders torrent files by part done, by total size or, for any other sort key, by case-insensitive
 * name. The reversed flag flips the sign of the result.
 */
package com.TorvoVio.aDownloader;

import java.util.Comparator;

public class TorrentFilesComparator implements Comparator<TorrentFile>{

	boolean reversed;
	TorrentFilesSortBy sortBy;
	
	public TorrentFilesComparator(TorrentFilesSortBy sortBy,boolean reversed) {
		this.sortBy = sortBy;
		this.reversed = reversed;
	}
	

	@Override
	public int compare(TorrentFile file1, TorrentFile file2) {
		int	compareValue;
		
		// Reversed order negates the ascending result. For example, sizes 10 and 20 compare to -1
		// in ascending order and to 1 when reversed.
		if(reversed == false){
			switch (sortBy) {
			case PartDone:
				compareValue = Float.compare(file1.getPartDone(),file2.getPartDone());
				break;
			case TotalSize:
				compareValue = new Long(file1.getTotalSize()).compareTo(file2.getTotalSize());
				break;
			default:
				// Both names are lowercased before compareTo, so "Beta" sorts after "alpha"
				// instead of before it.
				compareValue = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				break;		
			}
			
		}else{
			switch (sortBy) {
			case PartDone:
				compareValue = 0 - Float.compare(file1.getPartDone(),file2.getPartDone());
				break;
			case TotalSize:
				compareValue = 0 - new Long(file1.getTotalSize()).compareTo(file2.getTotalSize());
				break;
			default:
				compareValue = 0 - file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				break;		
			}
		}
		return compareValue;
	}

}
