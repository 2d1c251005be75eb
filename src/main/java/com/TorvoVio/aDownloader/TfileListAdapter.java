/*
 * Adapts a list of TfileItem to rows for SelectableArrayAdapter, passing each row the checked
 * state that the base class supplies.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TfileListAdapter extends SelectableArrayAdapter<TfileItem> {
	String TAG = "TfileListAdapter";

	public TfileListAdapter(Context context, List<TfileItem> results) {
		super(context, results);
	}

	public TfileListAdapter(Context context, List<TfileItem> results,
			OnSelectedChangedListenerEx selectChangedlistener) {
		super(context, results, selectChangedlistener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			boolean checked) {
		// A new row is built on every call and convertView is never reused, so each row always
		// shows the current item and checked state.
		return new TfileListView(getContext(), this, getItem(position),
				checked);
	}

}
