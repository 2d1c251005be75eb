/*
 * Handles a choice in the peers sort bar: it records the chosen action id as the current sort,
 * sorts the peer adapter by it, then refreshes the peers display.
 */
package com.TorvoVio.aDownloader;

import com.TorvoVio.QuickActionsLib.ToolActionBar;

// called when pressing an action item in the sort quick ActionBar
class PeersFragmentSortItemClickListener implements ToolActionBar.OnActionItemClickListener
{
    final DetailsFragment.PeersFragment peersFragment;

    PeersFragmentSortItemClickListener(DetailsFragment.PeersFragment peersFr){
        peersFragment = peersFr;
    }
    public void onItemClick(final ToolActionBar source, final int pos, final int actionId) 
    {
        // Stored first so the fragment remembers which sort was picked.
        peersFragment.mCurrentSort = actionId;
        peersFragment.sortPeers(peersFragment.mPeerListAdapter, actionId);
        //update immediately
        peersFragment.onUpdateDownloadProcessFinished();
    }
}
