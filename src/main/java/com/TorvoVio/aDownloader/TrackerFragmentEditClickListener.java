/*
 * Click handler that forwards every click to the tracker fragment's showEditTrackerFragment,
 * whichever view was clicked.
 */
package com.TorvoVio.aDownloader;

import android.view.View;

//------------------------ option edit button click ----------------------------
class TrackerFragmentEditClickListener implements View.OnClickListener
{
    final DetailsFragment.TrackerFragment trackerFragment;

    TrackerFragmentEditClickListener(DetailsFragment.TrackerFragment trackerFr){
        trackerFragment = trackerFr;
    }
    public void onClick(View v) {
        //show edit tracker ui
        trackerFragment.showEditTrackerFragment();
    }
}
