/*
 * Supplies TrackerListView rows for a list of Tracker items, passing along the selection state
 * that SelectableArrayAdapter provides and reusing a recycled row when one is given.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TrackerListAdapter  extends SelectableArrayAdapter<Tracker> {

	Context mContext; // FIX ME: not used anywhere
	
	public TrackerListAdapter(Context context,
			List<Tracker> trackers, OnSelectedChangedListenerEx listener) {
		super(context, trackers, listener);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paret,
			boolean selected) {
		Tracker curTracker = getItem(position); 
        TrackerListView tlView;
        // A fresh row is built with its drawing cache enabled and, on Honeycomb and later, a
        // hardware layer.
        if(convertView==null){
        	tlView = new TrackerListView(getContext(), this, curTracker, selected);
        	tlView.setDrawingCacheEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	tlView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
        	// The cast assumes every recycled view was built by this adapter; setData then refills
        	// it for the new position.
        	tlView = (TrackerListView) convertView;
        	tlView.setData(curTracker, selected);
        } //convertView
        return tlView;
	}

	
}
