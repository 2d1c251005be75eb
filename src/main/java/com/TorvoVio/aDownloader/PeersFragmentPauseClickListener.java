/*
 * Click handler that copies the pause-update checkbox state into the peers fragment's
 * mIsPausedUpdate flag.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//--------------pause click --------------------------------
class PeersFragmentPauseClickListener implements View.OnClickListener
{
    final DetailsFragment.PeersFragment peersFragment;

    PeersFragmentPauseClickListener(DetailsFragment.PeersFragment peersFr){
        peersFragment = peersFr;
    }
    public void onClick(View v) {
        // The flag simply mirrors the box after each click: checked gives true, unchecked gives
        // false.
        if(peersFragment.mPauseUpdateCheckBox.isChecked()){
            peersFragment.mIsPausedUpdate = true;
        }
        else{
            peersFragment.mIsPausedUpdate = false;
        }      
    }
}
