/*
 * Click handler that passes the shown torrent's location directory to the fragment's
 * locateFilePath; when no torrent is shown, nothing happens.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//--------------locate folder click --------------------------------
class TorrentFilesFragmentLocateClickListener implements View.OnClickListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentLocateClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onClick(View v) {
        if(torrentFilesFragment.mDetailsTorrent != null){
            String path = torrentFilesFragment.mDetailsTorrent.getLocationDir();
            torrentFilesFragment.locateFilePath(path);
        }
    }
}
