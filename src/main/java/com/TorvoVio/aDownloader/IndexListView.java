/*
 * Renders one index row by inflating the vertical action-item layout and showing an ActionItem's
 * icon and title. The background is highlighted when the row is checked and transparent otherwise.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TorvoVio.QuickActionsLib.ActionItem;

public class IndexListView extends LinearLayout{
	private ViewHolder views;
	private ActionItem mAction = null;
	private static String TAG = "IndexListView";
	Context mContext = null;
	private View mMainView = null;
		
	public IndexListView(Context context, ActionItem action , boolean initialyChecked) {
		super(context);
		mMainView = inflate(context, R.layout.action_item_vertical_tab, null);
		addView(mMainView);
		mAction = action;
		mContext = context;
		setData(action , initialyChecked);
	}

	/**
	 * View lookups happen only on the first call and are cached in the ViewHolder, so later calls
	 * just rebind the icon, title and background.
	 */
	public void setData(ActionItem action, boolean checked) {
		if (views == null) {
			views = new ViewHolder();	
			views.actionImageView = (ImageView) this.findViewById(R.id.iv_icon);
			// A focusable child inside a ListView row would take clicks away from the row itself.
			views.actionImageView.setFocusable(false);
			views.actionTextView = (TextView) this.findViewById(R.id.tv_title);			
		}
		views.actionImageView.setImageDrawable(action.getIcon());
		views.actionTextView.setText(action.getTitle());
		// The highlight drawable marks the checked row; unchecked rows reset to transparent so an
		// earlier highlight does not remain.
		if(checked){
			mMainView.setBackgroundResource(R.drawable.list_item_highlight);
		}else{
			mMainView.setBackgroundColor(
					getResources().getColor(android.R.color.transparent));
		}
	}

	private static class ViewHolder{
		ImageView actionImageView;
		TextView actionTextView;
	}
}
