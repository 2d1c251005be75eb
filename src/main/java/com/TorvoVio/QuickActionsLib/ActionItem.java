package com.TorvoVio.QuickActionsLib;

import android.graphics.drawable.Drawable;

/**
 * One item of a ToolActionBar or an index list: its id, title and icon.
 */
public class ActionItem {
	private int mActionId;
	private String mTitle;
	private Drawable mIcon;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
