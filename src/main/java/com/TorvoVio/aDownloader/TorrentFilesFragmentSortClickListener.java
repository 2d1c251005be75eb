/*
 * Click handler that builds the torrent files fragment's sort quick-action bar and shows it
 * anchored to the sort button passed to the constructor.
 */
package com.TorvoVio.aDownloader;

import android.view.View;
import android.widget.ImageButton;

//--------------sort quick bar click for sorting list items in listview --------------------------------
class TorrentFilesFragmentSortClickListener implements View.OnClickListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;
    private final ImageButton buttonSort;

    TorrentFilesFragmentSortClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr, ImageButton btn){
        torrentFilesFragment = torrFilesFr;
        buttonSort = btn;
    }
    public void onClick(View v) {
        // The bar is set up on every click; if mSortActionBar is still null afterwards, the click
        // shows nothing.
        torrentFilesFragment.initSortQuickActionsBar();
        if(torrentFilesFragment.mSortActionBar != null)
            torrentFilesFragment.mSortActionBar.show(buttonSort);
    }
}
