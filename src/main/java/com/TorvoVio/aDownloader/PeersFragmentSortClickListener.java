/*
 * Click handler that builds the peers fragment's sort quick-action bar and shows it anchored to
 * the sort button given at construction.
 */
package com.TorvoVio.aDownloader;

import android.view.View;
import android.widget.ImageButton;

//--------------sort quick bar click for sorting list items in listview --------------------------------
class PeersFragmentSortClickListener implements View.OnClickListener
{
    final DetailsFragment.PeersFragment peersFragment;
    private final ImageButton buttonSort;

    PeersFragmentSortClickListener(DetailsFragment.PeersFragment peersFr, ImageButton btn){
        peersFragment = peersFr;
        buttonSort = btn;
    }
    public void onClick(View v) {
        // initSortQuickActionsBar runs on every click before showing; the null check covers a bar
        // that is still unset after that call.
        peersFragment.initSortQuickActionsBar();
        if(peersFragment.mSortActionBar != null)
            peersFragment.mSortActionBar.show(buttonSort);
    }
}
