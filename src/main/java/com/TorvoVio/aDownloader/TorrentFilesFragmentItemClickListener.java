/*
 * Opens a clicked torrent file for playback: it joins the torrent folder derived from the
 * download's location directory with the file's full path and hands the result to the fragment's
 * tryPlayMedia.
 */
package com.TorvoVio.aDownloader;

import android.view.View;
import android.widget.AdapterView;

//when clicked a torrent file
class TorrentFilesFragmentItemClickListener implements AdapterView.OnItemClickListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentItemClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onItemClick(AdapterView parentView, View childView, int pos, long l) {
        if(torrentFilesFragment.mTorrentFileListAdapter == null)
            return;
        if(pos<0)
            return;
        TorrentFile clickFile = torrentFilesFragment.mTorrentFileListAdapter.getItem(pos);
        //check for play
        String path = null;
        if(torrentFilesFragment.mDetailsTorrent != null){
            path = torrentFilesFragment.mDetailsTorrent.getLocationDir();
        }
        // With no torrent or an empty location there is nothing to join, so the click is dropped.
        if(path == null || path.length() == 0)
            return;
        //open the clicked file to play
        path = MyUtils.getTorrentParentFolder(path);
        // A slash is added only when missing, so a folder /sdcard/dl and file a/b.mp4 give
        // /sdcard/dl/a/b.mp4 with no doubled separator.
        if(!path.endsWith("/"))
            path += "/";
        path += clickFile.getFullPath();  //click a file to play
        torrentFilesFragment.tryPlayMedia(path);
    }
}
