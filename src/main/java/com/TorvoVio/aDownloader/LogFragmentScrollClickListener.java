/*
 * Click handler that reloads the log view from the fragment's current log text and scrolls it to
 * the bottom.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//-------------------- scroll log click --------------------------------
class LogFragmentScrollClickListener implements View.OnClickListener
{
    final DetailsFragment.LogFragment logFragment;

    LogFragmentScrollClickListener(DetailsFragment.LogFragment logFr){
        logFragment = logFr;
    }
    public void onClick(View v) {
        // With the pause-scroll box checked the click does nothing, so the view keeps both its
        // text and its scroll position.
        if(!logFragment.mPauseScrollCheckBox.isChecked()){
            logFragment.mLogView.setText(logFragment.mCurrentLog);
            logFragment.mScroller.fullScroll(View.FOCUS_DOWN);
        }
    }
}
