/*
 * Dismiss listener for the torrent files sort bar; onDismiss is empty, so closing the bar without
 * a choice changes nothing.
 */
package com.TorvoVio.aDownloader;

import com.TorvoVio.QuickActionsLib.ToolActionBar;

class TorrentFilesFragmentSortDismissListener implements ToolActionBar.OnDismissListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentSortDismissListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onDismiss() {
    }
}
