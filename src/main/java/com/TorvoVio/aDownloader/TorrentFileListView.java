/*
 * Shows one torrent file row: a check box, the name, the downloaded and total size with progress,
 * a priority icon and an optional more-actions button. The adapter creates the row once and may
 * refill it through setData when the row is recycled. Check toggles go to the adapter's
 * itemChecked for the file set most recently. Button clicks pass that same file to
 * clickedListener.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TorrentFileListView extends LinearLayout 
{
	private TorrentFile mFile;
	private ViewHolder views;
	private TorrentFileListAdapter adapter;
	
	public static interface OnTorrentFileClickedListener
	{
		public void onTorrentFileClickedListener(TorrentFile file,View view);
	}
			
	/**
	 * If this is null when the constructor runs, the more-actions button is hidden and no click
	 * handler is ever attached to it.
	 */
	OnTorrentFileClickedListener clickedListener = null;
	
	private static class ViewHolder {
		CheckBox check;
		TextView name;
		TextView progressSize;
		ImageView priorityView;
		ImageButton moreActions;
	}
	
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			adapter.itemChecked(mFile, isChecked);
		}
	};
	
	public TorrentFileListView(Context context,TorrentFileListAdapter adapter,TorrentFile file,boolean initialyChecked,OnTorrentFileClickedListener listener) 
	{
		super(context);
		this.adapter = adapter;
		clickedListener = listener;
		addView(inflate(context, R.layout.torrentfile_row, null));
		setData(file,initialyChecked);
	}
	
	public void setData(final TorrentFile file,boolean initialyChecked) 
	{
		mFile = file;
		// View lookups and listeners are set only on the first call. Later calls refresh the check
		// state, the name, the progress text and the priority icon.
		if (views == null) 
		{
			views = new ViewHolder();
			views.check = (CheckBox) findViewById(R.id.check);
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);
			views.priorityView = (ImageView) findViewById(R.id.priority);
			views.moreActions = (ImageButton)findViewById(R.id.more_actions);	
			// Keeps the button from taking focus away from the row that contains it.
			views.moreActions.setFocusable(false);
			
			if(clickedListener != null)
			{
				views.moreActions.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) {
						if(clickedListener!=null)
						{
							// Reads mFile rather than the captured parameter, so a recycled row
							// reports the file it currently shows.
							clickedListener.onTorrentFileClickedListener(mFile,views.moreActions);
						}
					}
				});
			}
			else /* No item moreActions */
			{
				views.moreActions.setVisibility(View.INVISIBLE);
			}
			
		}
		// The listener is removed before setChecked and restored afterward. This keeps the refill
		// of a recycled row from being reported to the adapter as a user toggle.
		views.check.setOnCheckedChangeListener(null);
		views.check.setChecked(initialyChecked);
		views.check.setOnCheckedChangeListener(itemSelection);
		
		views.name.setText(file.getName());
		views.progressSize.setText(file.getDownloadedAndTotalSizeText() + "("
				+ file.getProgressText() + ")");

		// Priorities other than these four leave the icon as it was last set.
		switch (file.getPriority()) 
		{
			case Off:
				views.priorityView
						.setImageResource(R.drawable.icon_priority_off);
				break;
	
			case Low:
				views.priorityView
						.setImageResource(R.drawable.icon_priority_low);
				break;
	
			case Normal:
				views.priorityView
						.setImageResource(R.drawable.icon_priority_normal);
				break;
	
			case High:
				views.priorityView
						.setImageResource(R.drawable.icon_priority_high);
				break;
	
			default:
				break;
		}
	}
}
