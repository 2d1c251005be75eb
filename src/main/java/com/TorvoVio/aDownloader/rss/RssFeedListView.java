/*
 * Shows one RSS feed as a list row: the constructor inflates the row layout and setData fills it
 * from an RssFeedSettings. The child views are looked up once, on the first setData, and kept in a
 * ViewHolder for later rebinding. The more-actions button reports the feed bound at click time to
 * the listener, and setData or setHightLight change the row background.
 */
package com.TorvoVio.aDownloader.rss;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.aDownloader.R;
import com.TorvoVio.aDownloader.RssActivity;

public class RssFeedListView extends LinearLayout {

	private RssFeedSettings mFeedSetting;
	private RssFeedListAdapter mAdapter = null;
	private ViewHolder views;
	/**
	 * Stored even before the views exist, but the constructor calls setData, so views are set by
	 * the time any caller can reach setHightLight.
	 */
	private boolean mHightLight = false;
	private String TAG = "RssFeedListView";	

	private OnRssSettingItemClickedListener clickedListener = null;

	public RssFeedListView(Context context, RssFeedListAdapter inadapter, RssFeedSettings setting, OnRssSettingItemClickedListener listener,boolean selected) {
		super(context);
		addView(inflate(context, R.layout.rssfeed_row, null));
		clickedListener = listener;		
		mAdapter = inadapter;
		
		setData(setting,selected);
	}

	/**
	 * Any later setData call replaces this background with the selected or transparent one.
	 */
	public void setHightLight(boolean hightLight) {
		mHightLight = hightLight;
		if (views != null) {
			if (mHightLight) {
				views.row_layout.setBackgroundDrawable(new ColorDrawable(0xff0000a0));
			} else {
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
	}

	public void setData(RssFeedSettings feedSettings, boolean selected) {
		mFeedSetting = feedSettings;

		// The lookup, the listener wiring and the skin call run only once, so rebinding a recycled
		// row just updates text, spinner and background.
		if (views == null) {
			views = new ViewHolder();
			views.row_layout = (RelativeLayout) findViewById(R.id.rssfeed_row_layout);
			views.nameView = (TextView) findViewById(R.id.rssfeed_title);
			views.statusView = (TextView) findViewById(R.id.rssfeed_status);
			views.loading = (ProgressBar) findViewById(R.id.feed_loading);
			views.statusDate = (TextView) findViewById(R.id.rssfeed_date);
			views.moreActions = (ImageButton) findViewById(R.id.more_actions);
			// Keeping the button unfocusable leaves focus with the list row, so a tap on the row
			// still reaches the list.
			views.moreActions.setFocusable(false);

			if (clickedListener != null) {
				views.moreActions.setVisibility(View.VISIBLE);
				views.moreActions.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickedListener != null) {
							// Reads mFeedSetting when clicked, not when wired, so after the row is
							// rebound the listener gets the newest feed.
							clickedListener.onRssSettingItemClickedListener(mFeedSetting, views.moreActions);
						}
					}
				});
			} else {
				views.moreActions.setVisibility(View.INVISIBLE);
			}
			
			// Needs RssActivity.getInstance() to return an activity when the first row is bound.
			RssActivity.getInstance().setSkinImageButtonBackground(views.moreActions);
		}

		views.nameView.setText(feedSettings.getName());
		// Shows the string resource followed by new count and total, for example 3 new of 20 gives
		// the prefix then "3/20".
		views.statusView.setText(getResources().getString(R.string.news_and_total) + feedSettings.getNewCount() + "/" + feedSettings.getTotal());
		views.statusDate.setText(feedSettings.getLastTime());
		
		int currentStatus = feedSettings.getCurrentStatus();
		// A status other than the three constants leaves the spinner as it was.
		if (currentStatus == RssFeedSettings.STATUS_FETCHING) {
			views.loading.setVisibility(View.VISIBLE);				
		} else if( currentStatus == RssFeedSettings.STATUS_FETCHED) {
			views.loading.setVisibility(View.GONE);
		} else if( currentStatus == RssFeedSettings.STATUS_FETCH_ERROR) {
			views.loading.setVisibility(View.GONE);			
		}
		
		if (selected) {
			views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
		} else {
			views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	private static class ViewHolder {
		TextView nameView;
		TextView statusView;
		ProgressBar loading;
		RelativeLayout row_layout;
		TextView statusDate;
		ImageButton moreActions;
	}

	public interface OnRssSettingItemClickedListener {
		public void onRssSettingItemClickedListener(RssFeedSettings rowData, View view);
	}

	/**
	 * Reports the check state for this row's feed to the adapter through itemChecked.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mAdapter.itemChecked(mFeedSetting, isChecked);
		}
	};
}
