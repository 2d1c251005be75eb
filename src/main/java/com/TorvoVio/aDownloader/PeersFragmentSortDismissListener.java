/*
 * Dismiss listener for the peers sort bar; onDismiss is empty, so closing the bar leaves the
 * fragment unchanged.
 */
package com.TorvoVio.aDownloader;

import com.TorvoVio.QuickActionsLib.ToolActionBar;

class PeersFragmentSortDismissListener implements ToolActionBar.OnDismissListener
{
    final DetailsFragment.PeersFragment peersFragment;

    PeersFragmentSortDismissListener(DetailsFragment.PeersFragment peersFr){
        peersFragment = peersFr;
    }
    public void onDismiss() {
    }
}
