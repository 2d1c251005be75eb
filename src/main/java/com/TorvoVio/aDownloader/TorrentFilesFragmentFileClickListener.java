/*
 * Handles a click on a file in the torrent file list by moving its priority one step through the
 * cycle Low, Normal, High, Off and back to Low. It then reports the new priority code, the
 * torrent's unique id and the file key to the fragment's priority callback.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//when clicked a torrent file
class TorrentFilesFragmentFileClickListener implements TorrentFileListView.OnTorrentFileClickedListener
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentFileClickListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }
    public void onTorrentFileClickedListener(TorrentFile torrentFile, View view) {
        if(torrentFilesFragment.mDetailsTorrent == null)
            return;
        // A click with no adapter, or on a file the adapter doesn't hold (position below zero), is
        // ignored.
        if(torrentFilesFragment.mTorrentFileListAdapter == null || torrentFilesFragment.mTorrentFileListAdapter.getPosition(torrentFile) < 0)
            return;
        //click a file item on the listview
        if(torrentFile != null){
            //update priority
            if(torrentFile.getPriority() == Priority.Low){
                torrentFile.updatePriority(Priority.Normal);
            }
            else if(torrentFile.getPriority() == Priority.Normal){
                torrentFile.updatePriority(Priority.High);
            }
            else if(torrentFile.getPriority() == Priority.High){
                torrentFile.updatePriority(Priority.Off);
            }
            else if(torrentFile.getPriority() == Priority.Off){
                torrentFile.updatePriority(Priority.Low);
            }
            // Runs after the local update, so the callback gets the new priority's code; with no
            // callback set the change stays local.
            if(torrentFilesFragment.mOnUpdateFilePriority != null) 
                torrentFilesFragment.mOnUpdateFilePriority.onUpdateFilePriority(torrentFilesFragment.mDetailsTorrent.getUniqueID(),
                        Integer.valueOf(torrentFile.getKey()), torrentFile.getPriority().getCode());
        }
    }
}
