/*
 * Handles a choice in the torrent files sort bar by sorting the fragment's file adapter with the
 * chosen action id.
 */
package com.TorvoVio.aDownloader;

import com.TorvoVio.QuickActionsLib.ToolActionBar;

// called when pressing an action item in the sort quick ActionBar
class TorrentFilesFragmentSortItemClickListener implements ToolActionBar.OnActionItemClickListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentSortItemClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onItemClick(final ToolActionBar source, final int pos, final int actionId) 
    {
       
        // Only the action id picks the order, and here it is not stored on the fragment.
        torrentFilesFragment.sortTorrentFiles(torrentFilesFragment.mTorrentFileListAdapter, actionId);
        
    }
}
