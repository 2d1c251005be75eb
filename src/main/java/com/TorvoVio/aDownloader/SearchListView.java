/*
 * Displays one SearchResult as a list row with its title, size, seed and leecher counts, date and
 * a checkbox. setData binds a result and either shows the checkbox for multi-select or hides it
 * and marks the checked state with a background highlight. Checkbox changes are reported to the
 * owning SearchListAdapter through itemChecked.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TorvoVio.aDownloader.search.SearchResult;

import java.text.DateFormat;

public class SearchListView extends LinearLayout {

	/**
	 * Holder pattern to avoid the expensive findViewById() call.
	 */
	private static class ViewHolder {
		LinearLayout row_layout;
		CheckBox check;
		TextView titleView;
		TextView sizeView;
		TextView seedsView;
		TextView leechersView;
		TextView dateView;
	}

	private SearchListAdapter adapter;
	private SearchResult result;
	private ViewHolder views;

	private boolean mShowMulti = false;
	
	/**
	 * The listener for when the check box changes.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		// Reads the result field when it fires, so a recycled row reports the result it is bound
		// to now.
		@Override
		public void onCheckedChanged(final CompoundButton buttonView,
				final boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};

	/**
	 * The row layout is inflated and added first because setData looks up child views inside it.
	 * mShowMulti is still false here, so this first bind is in single mode.
	 */
	public SearchListView(Context context, SearchListAdapter adapterParam,
			SearchResult result, boolean initialyChecked) {
		super(context);
		this.adapter = adapterParam;
		this.result = result;
		addView(inflate(context, R.layout.search_row, null));
		setData(result, initialyChecked);
	}

	public SearchResult getResult() {
		return this.result;
	}

	/**
	 * Before the first setData the holder is null, so only the flag is stored.
	 */
	public void setShowMultiSelect(boolean show) {
		mShowMulti = show;
		if (views != null) {
			if (mShowMulti) {
				views.check.setVisibility(View.VISIBLE);
			} else {
				views.check.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Child views are looked up once on the first call and cached after that. The result is set
	 * first, so the checkbox listener reports the result this row shows.
	 */
	void setData(SearchResult result, boolean checked) {
		this.result = result;
		if (views == null) {
			views = new ViewHolder();
			views.row_layout = (LinearLayout) findViewById(R.id.search_row_layout);
			views.check = (CheckBox) findViewById(R.id.result_check);
			views.check.setOnCheckedChangeListener(itemSelection);
			views.dateView = (TextView) findViewById(R.id.result_date);
			views.titleView = (TextView) findViewById(R.id.result_title);
			views.leechersView = (TextView) findViewById(R.id.result_leechers);
			views.seedsView = (TextView) findViewById(R.id.result_seeds);
			views.sizeView = (TextView) findViewById(R.id.result_size);
		}
		// In single mode the checked state is shown as the row background rather than by the
		// checkbox.
		if(!mShowMulti) {
			views.check.setVisibility(View.GONE);
			if(checked){
				views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
			} else {
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		} else {
			// setChecked fires itemSelection when the state actually changes, so this bind also
			// passes the flag to adapter.itemChecked.
			views.check.setChecked(checked);
			views.check.setVisibility(View.VISIBLE);
		}
		views.titleView.setText(result.getTitle());
		views.sizeView.setText(result.getSize());
		// A negative count leaves the text blank; otherwise it is prefixed, so 7 seeds shows "S:
		// 7".
		if (result.getLeechers() < 0) {
			views.leechersView.setText("");
		} else {
			views.leechersView.setText("L: " + result.getLeechers());
		}
		if (result.getSeeds() < 0) {
			views.seedsView.setText("");
		} else {
			views.seedsView.setText("S: " + result.getSeeds());
		}
		// A null date hides the view entirely; otherwise it uses the locale's short date format.
		if (result.getAddedDate() != null) {
			views.dateView.setText(DateFormat.getDateInstance(DateFormat.SHORT)
					.format(result.getAddedDate()));
			views.dateView.setVisibility(VISIBLE);
		} else {
			views.dateView.setText("");
			views.dateView.setVisibility(GONE);
		}

	}

}
