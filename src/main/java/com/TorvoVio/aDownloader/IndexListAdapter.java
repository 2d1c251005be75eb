/*
 * Adapts a list of ActionItems by building a new IndexListView for each row, passing along whether
 * SelectableArrayAdapter reports that row as selected so the row can highlight itself.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class IndexListAdapter extends SelectableArrayAdapter<ActionItem> {

	public IndexListAdapter(Context cxt, List<ActionItem> actionList) {
		super(cxt, actionList);
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup paret, boolean selected) {
		return new IndexListView(getContext(), getItem(position), selected);
	}
}
