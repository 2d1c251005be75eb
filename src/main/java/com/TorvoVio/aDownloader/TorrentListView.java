/*
 * Shows one task as a list row, built once from the torrent_row layout and filled by setData.
 * setData can run again so the row can be reused for another task. The child views are looked up
 * on the first setData and kept in a ViewHolder. A checkbox change reaches the adapter through
 * itemChecked, and the more-actions button passes the current task to the click listener.
 * showSelection sets the checkbox visibility and background from the multi-select, highlight and
 * checked flags.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One task row of the task list: name, status, progress, sizes and rates, the button that opens
 * the task's action bar, and the selection checkbox of multi-select.
 */
public class TorrentListView extends LinearLayout {

	public interface OnTorrentItemClickedListener {
		public void onTorrentItemClickedListener(Torrent torrentItem, View view);
	}

	/**
	 * Child views of the row, looked up once so that later setData calls do not search the layout
	 * again.
	 */
	private static class ViewHolder {
		LinearLayout rowLayout;
		CheckBox check;
		TextView nameView;
		TextView statusView;
		TextView sizeView;
		TextView rateView;
		ProgressBar progressBar;
		ImageButton moreButton;
	}

	private final TorrentListAdapter mAdapter;
	private final OnTorrentItemClickedListener mClickedListener;
	private Torrent mTorrent;
	private ViewHolder views;
	private boolean mShowMulti = false;
	private boolean mHighLight = false;
	private boolean mChecked = false;

	/**
	 * Reads mTorrent when the event fires, so a reused row reports the task it shows now.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mChecked = isChecked;
			mAdapter.itemChecked(mTorrent, isChecked);
		}
	};

	public TorrentListView(Context context, TorrentListAdapter adapter, Torrent torrent, boolean showDetails,
			OnTorrentItemClickedListener clickedListener, boolean initialyChecked) {
		super(context);
		mAdapter = adapter;
		mClickedListener = clickedListener;
		// The layout must be added before setData, because setData finds the child views inside
		// it.
		addView(inflate(context, R.layout.torrent_row, null));
		setData(torrent, showDetails, initialyChecked);
	}

	public void setHightLight(boolean highLight) {
		mHighLight = highLight;
		showSelection();
	}

	public void setShowMultiSelect(boolean show) {
		mShowMulti = show;
		showSelection();
	}

	private void showSelection() {
		// This returns early for calls made before setData has looked up the child views.
		if (views == null)
			return;
		views.check.setVisibility(mShowMulti ? View.VISIBLE : View.GONE);
		// In multi-select the checkbox shows the checked state, so the background marks a checked
		// row only when multi-select is off. An explicit highlight always shows.
		if (mHighLight || (!mShowMulti && mChecked))
			views.rowLayout.setBackgroundResource(R.drawable.list_item_highlight);
		else
			views.rowLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}

	/** Shows torrent; showDetails adds its sizes and rates under the name. */
	public void setData(Torrent torrent, boolean showDetails, boolean checked) {
		mTorrent = torrent;
		mChecked = checked;
		if (views == null) {
			views = new ViewHolder();
			views.rowLayout = (LinearLayout) findViewById(R.id.torrent_row_layout);
			views.check = (CheckBox) findViewById(R.id.torrent_check);
			views.nameView = (TextView) findViewById(R.id.torrent_name);
			views.statusView = (TextView) findViewById(R.id.torrent_status);
			views.sizeView = (TextView) findViewById(R.id.torrent_size);
			views.rateView = (TextView) findViewById(R.id.torrent_rate);
			views.progressBar = (ProgressBar) findViewById(R.id.torrent_progress);
			views.moreButton = (ImageButton) findViewById(R.id.torrent_more_actions);
			// Keeping the button unfocusable stops it from taking focus away from the list row.
			views.moreButton.setFocusable(false);
			views.moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener receives mTorrent as it is at click time, not the task the row
					// was built with.
					if (mClickedListener != null)
						mClickedListener.onTorrentItemClickedListener(mTorrent, v);
				}
			});
		}
		// The listener is detached while the box is set in code. Otherwise itemSelection would
		// report this change to the adapter as if the user had made it.
		views.check.setOnCheckedChangeListener(null);
		views.check.setChecked(checked);
		views.check.setOnCheckedChangeListener(itemSelection);

		views.nameView.setText(torrent.getName());
		views.statusView.setText(torrent.getStatusCode().getNameId());
		// The fraction becomes a 0 to 100 bar value, for example 0.375 becomes 37.
		views.progressBar.setProgress((int) (torrent.getPartDone() * 100));
		views.sizeView.setVisibility(showDetails ? View.VISIBLE : View.GONE);
		views.rateView.setVisibility(showDetails ? View.VISIBLE : View.GONE);
		// Downloaded bytes are estimated as total size times fraction done, for example 2000000
		// times 0.25 gives 500000.
		views.sizeView.setText(MyUtils.fileSizeToString((long) (torrent.getTotalSize() * torrent.getPartDone())) + " / "
				+ MyUtils.fileSizeToString(torrent.getTotalSize()) + " (" + MyUtils.floatToStr(torrent.getPartDone() * 100, 1)
				+ "%)");
		views.rateView.setText(getResources().getString(R.string.task_rates,
				MyUtils.fileSizeToString(torrent.getRateDownload()), MyUtils.fileSizeToString(torrent.getRateUpload())));
		showSelection();
	}
}
