/*
 * Applies a new file selection to the shown torrent. It needs an adapter with files, a priority
 * array of the same length and a torrent, then requires an active non-HTTP task. It compares each
 * listed file's current priority code with the new one at the same index and reports to the
 * fragment's priority callback only files switching between zero and nonzero.
 */
package com.TorvoVio.aDownloader;

import android.widget.Toast;

//when listview selection changes
class TorrentFilesFragmentSelectionListener implements SelectFilesFragment.OnSelectFilesChanged
{
    final DetailsFragment.TorrentFilesFragment torrentFilesFragment;

    TorrentFilesFragmentSelectionListener(DetailsFragment.TorrentFilesFragment torrFilesFr){
        torrentFilesFragment = torrFilesFr;
    }

    public void onSelectFilesChanged(int selectNums, long selectSizeInBytes, int filePriorities[]) {
        //if no content or size not match, return
        if(torrentFilesFragment.mTorrentFileListAdapter == null || torrentFilesFragment.mTorrentFileListAdapter.getCount() == 0 ||
                filePriorities == null || torrentFilesFragment.mTorrentFileListAdapter.getCount() != filePriorities.length || torrentFilesFragment.mDetailsTorrent == null)
            return;

        //check download task status
        if(!torrentFilesFragment.mDetailsTorrent.isActive() || torrentFilesFragment.mDetailsTorrent.isHttp()){
            // An inactive or HTTP task gets a short toast and no priority changes.
            Toast.makeText(torrentFilesFragment.mParentActivity, torrentFilesFragment.getString(R.string.task_need_active_torrent), Toast.LENGTH_SHORT).show();
            return;
        }

        if(torrentFilesFragment.mOnUpdateFilePriority != null){ 
            //update priorities
            for(int i=0; i<torrentFilesFragment.mTorrentFileListAdapter.getCount(); i++){
                TorrentFile tFile = torrentFilesFragment.mTorrentFileListAdapter.getItem(i);
                int originalPriority = tFile.getPriority().getCode();
                // Only a change between zero and nonzero is sent: 0 to 2 or 3 to 0 is reported,
                // but 1 to 3 is skipped, so levels among enabled files stay as they are.
                if(originalPriority == 0 && filePriorities[i] > 0 || originalPriority > 0 && filePriorities[i] == 0)
                {//need update
                    torrentFilesFragment.mOnUpdateFilePriority.onUpdateFilePriority(torrentFilesFragment.mDetailsTorrent.getUniqueID(), 
                        new Integer(tFile.getKey()), filePriorities[i]);
                }
            }
        }
    }
}
