/*
 * Touch handler for the general details fragment that passes the cached save path to the
 * fragment's locateFilePath, but only when a path has been cached.
 */
package com.TorvoVio.aDownloader;

import android.view.MotionEvent;
import android.view.View;

//-------------------- touch --------------------------------
class GeneralFragmentTouchListener implements View.OnTouchListener
{
    final DetailsFragment.GeneralFragment generalFragment;

    GeneralFragmentTouchListener(DetailsFragment.GeneralFragment frag){
        generalFragment = frag;
    }
    public boolean onTouch(View v, MotionEvent event) {
        if(generalFragment.mCacheSavepath != null)
            generalFragment.locateFilePath(generalFragment.mCacheSavepath);
        // Returning false leaves the touch unconsumed, so the view still does its own handling.
        return false;
    }
}
