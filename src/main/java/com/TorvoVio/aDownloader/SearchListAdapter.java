/*
 * Adapts a list of SearchResult to SearchListView rows. Each row gets the selected flag passed in
 * by SelectableArrayAdapter and this adapter's multi-select setting.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.search.SearchResult;
import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

/**
 * An array adapter for results.
 */
public class SearchListAdapter extends SelectableArrayAdapter<SearchResult> {

	private boolean mShowMultiSelect = false;

	public SearchListAdapter(Context context, List<SearchResult> results) {
		super(context, results);
	}

	/**
	 * Takes effect for each row the next time getView binds it.
	 */
	public void setShowMultiSelect(boolean show) {
		mShowMultiSelect = show;
	}

	public boolean getShowMultiSelect() {
		return mShowMultiSelect;
	}

	/**
	 * Builds a new row when no view is offered for reuse. Otherwise the offered view is cast to
	 * SearchListView, so every recycled view must come from this adapter, and it is rebound with
	 * the current mode and result.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			boolean selected) {
		View view;
		if (convertView == null) {
			SearchResult currentResult = getItem(position);
			SearchListView listView = new SearchListView(getContext(), this,
					currentResult, selected);
			listView.setShowMultiSelect(mShowMultiSelect);
			listView.setData(currentResult, selected);  // the constructor filled it in single mode
			listView.setDrawingCacheEnabled(true);
			// setLayerType exists only from Honeycomb, hence the version check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				listView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			view = listView;
		} else {
			SearchResult currentResult = getItem(position);
			SearchListView listView = (SearchListView) convertView;
			listView.setShowMultiSelect(mShowMultiSelect);
			listView.setData(currentResult, selected);
			view = listView;
		}
		return view;
	}

}
