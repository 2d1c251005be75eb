/*
 * Click handler that only forwards to the torrent files fragment's showSelectFilesFragment; the
 * clicked view is not read.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//--------------select files click --------------------------------
class TorrentFilesFragmentSelectFilesClickListener implements View.OnClickListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentSelectFilesClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onClick(View v) {
        torrentFilesFragment.showSelectFilesFragment();
    }
}
