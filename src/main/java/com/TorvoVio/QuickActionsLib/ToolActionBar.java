package com.TorvoVio.QuickActionsLib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup bar of action items, anchored to a view: below it, or above it when there is no room
 * below, with an arrow pointing at it.
 */
public class ToolActionBar implements PopupWindow.OnDismissListener {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	public static final int THEME_DARK = 0;
	public static final int THEME_LIGHT = 1;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ViewGroup mTrack;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final int mOrientation;
	private final int mTheme;
	private int mItemCount = 0;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(ToolActionBar source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	/** orientation: HORIZONTAL or VERTICAL; theme: THEME_DARK or THEME_LIGHT. */
	public ToolActionBar(Context context, int orientation, int theme) {
		mContext = context;
		mOrientation = orientation;
		mTheme = theme;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = mInflater.inflate(orientation == VERTICAL ? R.layout.toolbar_vertical : R.layout.toolbar_horizontal,
				null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mTrack.setBackgroundResource(theme == THEME_LIGHT ? R.drawable.popup_holo_light : R.drawable.popup);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp.setImageResource(theme == THEME_LIGHT ? R.drawable.arrow_up_holo_light : R.drawable.arrow_up);
		mArrowDown.setImageResource(theme == THEME_LIGHT ? R.drawable.arrow_down_holo_light : R.drawable.arrow_down);

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(ActionItem action) {
		final int pos = mItemCount++;
		final int actionId = action.getActionId();

		View item = mInflater.inflate(mOrientation == VERTICAL ? R.layout.action_item_vertical
				: R.layout.action_item_horizontal, null);
		ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
		TextView title = (TextView) item.findViewById(R.id.tv_title);
		if (action.getIcon() != null)
			icon.setImageDrawable(action.getIcon());
		else
			icon.setVisibility(View.GONE);
		title.setText(action.getTitle());
		item.setBackgroundResource(mTheme == THEME_LIGHT ? R.drawable.action_item_btn_light
				: R.drawable.action_item_btn_dark);
		item.setClickable(true);
		item.setFocusable(true);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(ToolActionBar.this, pos, actionId);
				dismiss();
			}
		});
		mTrack.addView(item, new LinearLayout.LayoutParams(mOrientation == VERTICAL
				? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		show(anchor, 0);
	}

	/** Shows the bar at anchor, moved xOffset pixels to the right. */
	public void show(View anchor, int xOffset) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = mRootView.getMeasuredHeight();
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		int anchorBottom = location[1] + anchor.getHeight();
		boolean below = screenHeight - anchorBottom >= height || location[1] < screenHeight / 2;

		mArrowUp.setVisibility(below ? View.VISIBLE : View.INVISIBLE);
		mArrowDown.setVisibility(below ? View.GONE : View.VISIBLE);
		mWindow.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
		int y = below ? anchorBottom : location[1] - height;
		mWindow.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, location[0] + xOffset, Math.max(y, 0));
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}
}
