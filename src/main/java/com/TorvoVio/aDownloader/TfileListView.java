/*
 * Builds one row for a TfileItem. It inflates tfile_row, sets the check box to the given state and
 * sends later check changes back to the adapter through itemChecked. When the size is above zero
 * the formatted size is shown; otherwise the size text is hidden.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TfileListView extends LinearLayout {
	private TfileItem result;
	private TfileListAdapter adapter;
	/**
	 * Reports each toggle of this row's check box for the item held in result.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};
	public TfileListView(Context context,TfileListAdapter adapter, TfileItem result,boolean initialyChecked) {
		super(context);
		this.adapter = adapter;
		this.result = result;
		addView(inflate(context, R.layout.tfile_row, null));
		setData(result, initialyChecked);
	}
	private void setData(TfileItem result,boolean initialyChecked) 
	{
		CheckBox check = (CheckBox) findViewById(R.id.result_check);
		check.setChecked(initialyChecked);
		// The listener is attached after setChecked, so the initial state is not reported back to
		// the adapter as a toggle.
		check.setOnCheckedChangeListener(itemSelection);
		
		TextView date = (TextView) findViewById(R.id.result_date);
		TextView title = (TextView) findViewById(R.id.result_title);
		TextView infoHash = (TextView) findViewById(R.id.result_size);
		ImageView icon = (ImageView) findViewById(R.id.result_icon);
		title.setText(result.getTitle());
		// A positive size shows its formatted text and hides the icon. A zero or negative size
		// hides the size text and leaves the icon visible.
		if (result.getSize() > 0) {
			infoHash.setText(MyUtils.fileSizeToString(result.getSize()));
			icon.setVisibility(View.INVISIBLE);
		} else {
			infoHash.setVisibility(View.INVISIBLE);
		}
	}
}
