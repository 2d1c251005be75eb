/*
 * A list row that inflates the tracker_row layout and fills its three text views from a Tracker.
 * setData looks up the child views once, caches them in a ViewHolder, and sets the row background
 * from the selection state.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrackerListView extends LinearLayout {
	private static String TAG = "TrackerListView";
	
	private static class ViewHolder {
		RelativeLayout row_layout;
		TextView nameView;
		TextView typeView;
		TextView statusView;
	};
	private ViewHolder views;

	private Tracker mTracker = null;
	private TrackerListAdapter mAdapter = null;
	/**
	 * While this is true, setData leaves the row background untouched.
	 */
	private boolean mult_select_mode = false;
	

	
	public TrackerListView(Context context, TrackerListAdapter parentA, Tracker torr, boolean selected) {
		super(context);
		mTracker = torr;
		mAdapter = parentA;
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and then added as this row's only child, so
		// findViewById in setData searches inside it.
		View text_row = inflater.inflate(R.layout.tracker_row, null);
		addView(text_row);
		// Must come after addView, because setData's first call looks up ids inside the inflated
		// child.
		setData(torr, selected); 
	}
	
	public void setData(Tracker tracker, boolean selected) {
		// Lookups run only on the first call; later calls on a recycled row reuse the cached
		// views.
		if (views == null)
		{
			views = new ViewHolder();
			views.row_layout = (RelativeLayout) findViewById(R.id.tracker_row_layout);
			views.nameView = (TextView) findViewById(R.id.tracker_title);
			views.typeView = (TextView) findViewById(R.id.tracker_type);
			views.statusView = (TextView) findViewById(R.id.tracker_status);
		}
		
		views.nameView.setText(tracker.getTitleText(getResources()));
		views.typeView.setText(tracker.getTypeText(getResources()));
		views.statusView.setText(tracker.getStatusText(getResources()));
		// select/unselect trackers
		if (!mult_select_mode) {
			if (selected)
				views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
			else { // not selected
				// Clearing the background removes any highlight left from an earlier position when
				// this row is recycled.
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
		
	}

}
