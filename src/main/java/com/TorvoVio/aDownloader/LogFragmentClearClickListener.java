/*
 * Click handler that empties the log fragment's stored log text and shows that empty text in its
 * log view.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//-------------------- clear log click --------------------------------
class LogFragmentClearClickListener implements View.OnClickListener
{
    final DetailsFragment.LogFragment logFragment;

    LogFragmentClearClickListener(DetailsFragment.LogFragment logFr){
        logFragment = logFr;
    }
    public void onClick(View v) {
        // The stored text is reset too, not just the view, so later refreshes start from empty.
        logFragment.mCurrentLog = "";
        logFragment.mLogView.setText(logFragment.mCurrentLog);
    }
}
