/*
 * Shows download tasks in a list filtered by category and sends the user's actions on them to the
 * host activity through OnHandleTask. The host pushes each task's progress into onDownloadProcess,
 * which finds the row by unique ID, drops it if its state code does not fit the current category,
 * and otherwise updates it or adds a new row. The host then calls onUpdateDownloadProcessFinished
 * once to repaint the batch. Pause, remove and the other actions can come from the context menu,
 * the per-row quick action bar or the multi-select action mode, and all three end in
 * handleContextMenuClick. Switching category clears the adapter and asks the host to reload
 * through onLoadTaskHistory.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;
import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TasksFragment extends SherlockFragment
{
	String TAG = "TasksFragment";

	/**
	 * Used as the context menu group ID. It comes from the "instanceNumber" argument, so
	 * onContextItemSelected can ignore menu items added under another group. If it is still 0,
	 * onCreateContextMenu replaces it with the current category.
	 */
	private int mInstanceNumber = 0;

	private View mMainView = null;
	private SherlockFragmentActivity mParentActivity = null;

	private TasksFragment mThis = null;

	/**
	 * The first press of the multi-select menu item always enters multi-select and checks every
	 * row, even if the adapter already shows check boxes. After that press this flag is false.
	 */
	private boolean mFirstMultiSelect = true;
	private TorrentListAdapter mTorrentListAdpater = null;
	private ListView mTaskListView = null;
	private RelativeLayout mTipLayout = null;
	private TextView mTaskTip = null;
	private OnHandleTask mOnHanldeTask = null;
	private int mCurrentCategory = CATEGORY_ALL; // 默认为所有——判断逻辑中用了值，勿随意修改值！
	/**
	 * The task whose details were last opened. It is cleared when that task leaves the list, when
	 * the category changes and in clearSelection. Its unique ID is written in onSaveInstanceState.
	 */
	private Torrent mCurrentViewTorrent = null;
	private String mSavedDetailsTorrentId = null;
	private boolean mPrefPhoneDetailsView = true;
	/**
	 * Mirrors setMenuVisibility. onUpdateDownloadProcessFinished skips notifyDataSetChanged while
	 * this is false, so a hidden fragment does not redraw on every progress batch.
	 */
	private boolean mIsThisFragmentVisible = true;	
	private boolean mIsListViewUpdating = false;

	/**
	 * Non-null while the multi-select action mode is shown. The selection listener starts it and
	 * finishes it, and onDestroyActionMode clears it.
	 */
	private ActionMode mTaskActionMode = null;

	/**
	 * The values 1 to 6 are compared directly in showCategory, updateTaskTip and the state filter
	 * of onDownloadProcess, and they are restored as an int from the saved bundle.
	 */
	public static final int CATEGORY_ALL = 1;
	public static final int CATEGORY_DOWNLOADING = 2;
	public static final int CATEGORY_SEEDING = 3;
	public static final int CATEGORY_PAUSED = 4;
	public static final int CATEGORY_DOWNLOADED = 5;
	public static final int CATEGORY_DOWNLOADED_SEEDING = 6;

	/**
	 * Static, so every instance shares it and it outlives a recreated fragment. Each newly built
	 * adapter takes its value in onCreateView.
	 */
	private static boolean mPrefShowMultiSelect = false;

	/**
	 * Called by the adapter whenever a row's check state changes. Checking a row opens the action
	 * mode if none is open. Unchecking the last checked row closes it.
	 */
	SelectableArrayAdapter.OnSelectedChangedListenerEx mSelectChangedlistener = new SelectableArrayAdapter.OnSelectedChangedListenerEx()
	{
		public void onSelectedResultsChangedEx(int pos, boolean isChecked)
		{
			// 列表正在更新时忽略选择变化。
			if (mIsListViewUpdating)
			{
				return;
			}

			if (mTorrentListAdpater != null && (pos >= 0 && pos < mTorrentListAdpater.getCount()))
			{
				Torrent item = mTorrentListAdpater.getItem(pos);
			}

			if (!isChecked) //取消选中
			{
				// 如果所有选择都被取消了，退出多选模式。
				if (mTorrentListAdpater != null && mTorrentListAdpater.getSelected().size() == 0)
				{
					if (mTaskActionMode != null)
					{
						mTaskActionMode.finish();
					}
					// Set to null here as well as in onDestroyActionMode, so the next check always
					// starts a fresh mode.
					mTaskActionMode = null;
				}
			}
			else
			//选中
			{
				// Only one action mode exists at a time. Later checks reuse the mode that is
				// already open.
				if (mTaskActionMode == null)
				{
					mTaskActionMode = mParentActivity.startActionMode(new AnActionModeOfTasks());
				}
			}
		}
	};

	// 列表项快捷操作栏

	private ToolActionBar mQuickActionBar = null;
	/**
	 * The task whose quick action bar is open. The bar's click callback reads this field when an
	 * item is clicked, not when the bar is built.
	 */
	private Torrent mClickingTorrent = null;

	/**
	 * Built once, on the first quick action bar, and reused by every later bar.
	 */
	ActionItem puaseItem = null;
	ActionItem resumeItem = null;
	ActionItem stopItem = null;
	ActionItem reDownloadItem = null;
	ActionItem removeItem = null;
	ActionItem removeAllItem = null;
	ActionItem forceRecheck = null;
	ActionItem shareMagnetLink = null;

	/**
	 * Handles the per-row "more" click. A task that the adapter no longer holds gets position -1
	 * and opens no bar.
	 */
	TorrentListView.OnTorrentItemClickedListener mTorrentMoreActionlistener = new TorrentListView.OnTorrentItemClickedListener()
	{
		public void onTorrentItemClickedListener(Torrent torrentItem, View view)
		{
			if (torrentItem != null && mTorrentListAdpater != null)
			{
				int pos = mTorrentListAdpater.getPosition(torrentItem);
				if (pos >= 0)
				{
					mClickingTorrent = torrentItem;
					// The bar is rebuilt on every click so its items match the task's state at
					// that moment.
					initQuickActionsBar();
					if (mQuickActionBar != null)
					{
						mQuickActionBar.show(view);
					}
				}
			}
		}
	};

	/**
	 * Set only from the sort options menu and read by sortTorrents. By default tasks are sorted by
	 * status, reversed.
	 */
	private TorrentsSortBy mPrefSortSetting = TorrentsSortBy.Status;
	private boolean mPrefSortReversed = true;

	/**
	 * Stores the number plus one. For example, passing 0 gives an instanceNumber of 1, so the
	 * argument is never 0 and the fallback in onCreateContextMenu is not used.
	 */
	static TasksFragment newInstance(int instanceNumber)
	{
		Bundle args = new Bundle();
		args.putInt("instanceNumber", instanceNumber + 1);
		TasksFragment f = new TasksFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * The cast to SherlockFragmentActivity throws if the host is not one. OnHandleTask is
	 * optional: a host that does not implement it only logs the ClassCastException. mOnHanldeTask
	 * is then left as it was, and any callback guarded by a null check is skipped.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		mParentActivity = (SherlockFragmentActivity) activity;

		OnHandleTask listener = null;
		try
		{
			listener = (OnHandleTask) activity;

		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		if (listener != null)
		{
			mOnHanldeTask = listener;
		}

		// A retained instance keeps the adapter, category, sort settings and selection across
		// configuration changes, and onCreateView then rebinds them to the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			mInstanceNumber = getArguments().getInt("instanceNumber");
		}
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// mTaskListView is set in onCreateView, which runs before onActivityCreated, so it is
		// ready to register here.
		registerForContextMenu(mTaskListView);

		initListViewClickHandler();

		// 恢复状态。
		if (savedInstanceState != null)
		{
			// 恢复类型。
			mCurrentCategory = savedInstanceState.getInt("mCurrentCategory");
			// 恢复指定的种子。
			mSavedDetailsTorrentId = savedInstanceState.getString("mSavedDetailsTorrentId");
		}

		// If the restored category equals the field's current value, showCategory keeps the list
		// as it is. The host is asked to load history just below in either case.
		showCategory(mCurrentCategory, false); // 不强制刷新，类型未变时不重新加载。

		if (mOnHanldeTask != null)
		{
			mOnHanldeTask.onLoadTaskHistory();
		}
	}

	// Save UI state changes to the outState bundle.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here must match the keys read back in onActivityCreated.
		super.onSaveInstanceState(outState);
		// Save the current category and the viewed torrent
		outState.putInt("mCurrentCategory", mCurrentCategory);

		if (mCurrentViewTorrent != null)
		{
			outState.putString("mSavedDetailsTorrentId", mCurrentViewTorrent.getUniqueID());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.tasks_fragment, container, false);

		mMainView.setDrawingCacheEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		mTaskListView = (ListView) mMainView.findViewById(R.id.task_list_id);

		int i = Build.VERSION.SDK_INT;

		// 适配器只在第一次创建时新建。
		if (mTorrentListAdpater == null || mTorrentListAdpater.getContext() != mParentActivity)
		{
			// On first creation the copy loop adds nothing, so the list starts empty and fills
			// through onDownloadProcess.
			List<Torrent> torrents = new ArrayList<Torrent>();
			// a retained fragment's new activity gets an adapter of its own, with the same tasks
			for (int t = 0; mTorrentListAdpater != null && t < mTorrentListAdpater.getCount(); t++)
				torrents.add(mTorrentListAdpater.getItem(t));
			mTorrentListAdpater = new TorrentListAdapter(mParentActivity, torrents, mTorrentMoreActionlistener, mSelectChangedlistener);
			// A new adapter takes the shared multi-select preference, so a recreated view keeps
			// check boxes shown or hidden.
			mTorrentListAdpater.setShowMultiSelect(mPrefShowMultiSelect);
		}

		mTaskListView.setAdapter(mTorrentListAdpater);

		return mMainView;
	}

	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
		mIsThisFragmentVisible = visible;
	}

	/**
	 * Sets the tip text for the current category. The downloaded and downloaded-seeding categories
	 * share one string. An unknown category, or a null tip view, leaves the text unchanged.
	 */
	public void updateTaskTip()
	{
		if (mTaskTip != null)
		{
			switch (mCurrentCategory)
			{
				case CATEGORY_ALL:
					mTaskTip.setText(R.string.all_tasks);
					break;

				case CATEGORY_DOWNLOADING:
					mTaskTip.setText(R.string.downloading_tasks);
					break;

				case CATEGORY_SEEDING:
					mTaskTip.setText(R.string.seeding_tasks);
					break;

				case CATEGORY_PAUSED:
					mTaskTip.setText(R.string.paused_tasks);
					break;

				case CATEGORY_DOWNLOADED:
				case CATEGORY_DOWNLOADED_SEEDING:
					mTaskTip.setText(R.string.downloaded_tasks);
					break;

				default:
					break;
			}
		}
	}

	//列表项快捷操作栏
	private void initQuickActionsBar()
	{
		if (mClickingTorrent != null)
		{
			if (puaseItem == null)
			{
				puaseItem = new ActionItem(MENU_PAUSE_ID, getResources().getString(R.string.pause_torrent), getResources().getDrawable(R.drawable.icn_pause_normal_holo_dark));
			}
			if (resumeItem == null)
			{
				resumeItem = new ActionItem(MENU_RESUME_ID, getResources().getString(R.string.resume_torrent), getResources().getDrawable(R.drawable.icn_resume_normal_holo_dark));
			}

			if (stopItem == null)
			{
				stopItem = new ActionItem(MENU_STOP_ID, getResources().getString(R.string.stop_task), getResources().getDrawable(R.drawable.ic_action_stop_task_holo_dark));
			}

			if (reDownloadItem == null)
			{
				reDownloadItem = new ActionItem(MENU_REDOWNLOAD_ID, getResources().getString(R.string.redownload), getResources().getDrawable(R.drawable.icn_resume_normal_holo_dark));
			}

			if (removeItem == null)
			{
				removeItem = new ActionItem(MENU_REMOVE_ID, getResources().getString(R.string.remove_task), getResources().getDrawable(R.drawable.ic_menu_cancel_holo_dark));
			}

			if (removeAllItem == null)
			{
				removeAllItem = new ActionItem(MENU_REMOVE_DATA_ID, getResources().getString(R.string.remove_task_files), getResources().getDrawable(R.drawable.ic_menu_trash_holo_dark));
			}

			if (forceRecheck == null)
			{
				forceRecheck = new ActionItem(MENU_FROCE_RECHECK_ID, getResources().getString(R.string.force_torrecnt_recheck), getResources().getDrawable(R.drawable.ic_refresh_holo_dark));
			}

			if (shareMagnetLink == null)
			{
				shareMagnetLink = new ActionItem(MENU_SHARE_MAGNET_LINK_ID, getResources().getString(R.string.share_magnet_link), getResources().getDrawable(R.drawable.ic_share_holo_dark));
			}

			// The last argument is 0 when DroiDownloader.mPrefTheme equals 1 and 1 otherwise.
			mQuickActionBar = new ToolActionBar(mParentActivity, 1, DroiDownloader.mPrefTheme == 1 ? 0 : 1);

			if (mClickingTorrent.canPause())
			{
				mQuickActionBar.addActionItem(puaseItem);
			}
			else if (mClickingTorrent.canResume())
			{
				mQuickActionBar.addActionItem(resumeItem);
			}

			if (mClickingTorrent.canStop())
			{
				mQuickActionBar.addActionItem(stopItem);
			}

			if (mClickingTorrent.canRedownload())
			{
				mQuickActionBar.addActionItem(reDownloadItem);
			}

			mQuickActionBar.addActionItem(removeItem);
			mQuickActionBar.addActionItem(removeAllItem);

			if (!mClickingTorrent.isHttp())
			{
				if (mClickingTorrent.isActive())
				{
					mQuickActionBar.addActionItem(forceRecheck);
					mQuickActionBar.addActionItem(shareMagnetLink);
				}
			}

			// Wraps the one task in a list so the bar uses the same handler as the context menu
			// and the multi-select action mode.
			mQuickActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener()
			{
				public void onItemClick(ToolActionBar source, int pos, int actionId)
				{
					// 这里只是调用下共同的接口。
					if (mClickingTorrent != null)
					{
						List<Torrent> selectList = new ArrayList<Torrent>();
						selectList.add(mClickingTorrent);

						handleContextMenuClick(actionId, selectList);
					}
				}
			});
			mQuickActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener()
			{
				public void onDismiss()
				{
				}
			});
		}
	}

	// 从当前任务类型的列表中移除任务。
	public void removeTorrentfromView(Torrent tExisted)
	{
		if (tExisted != null)
		{
			if (mCurrentViewTorrent != null)
			{
				if (mCurrentViewTorrent.equals(tExisted))
				{
					mCurrentViewTorrent = null;
				}
			}

			if (mTorrentListAdpater != null)
			{
				mTorrentListAdpater.remove(tExisted);
			}
		}
	}

	// 更新进度信息。
	public Torrent onDownloadProcess(String itemId, String url, String title, String saveDir, int state, long totalSize, long uploaded, float progress, int dlRate, int ulRate, int totalPeers, int connectedPeers, float ratio, int totalSeeders,
			int connectedSeeders)
	{
		Torrent tExisted = null;

		if (itemId == null || itemId.length() == 0)
		{
			// 未知项不显示。
			return null;
		}
		else
		{
			if (mTorrentListAdpater != null)
			{
				// 遍历列表项。然后查找是否存在。
				boolean isHighLight = false;
				if (!isHighLight)
				{
					for (int i = 0; i < mTorrentListAdpater.getCount(); i++)
					{
						Torrent t = mTorrentListAdpater.getItem(i);
						if (t.getUniqueID().equals(itemId))
						{
							tExisted = t;
							break;
						}
					}
				}
				// 状态不属于当前任务类型时，从列表中移除。
				if ((mCurrentCategory == CATEGORY_DOWNLOADING && (state == 4 || state == 5 || state == 8))) /* DownloadingTask */
				{
					removeTorrentfromView(tExisted);

					tExisted = null; // 不需要继续更新状态了。
				}
				else if ((mCurrentCategory == CATEGORY_SEEDING && (state != 5))) /* SeedingTask */
				{
					removeTorrentfromView(tExisted);
					tExisted = null; // 不需要继续更新状态了。
				}
				else if ((mCurrentCategory == CATEGORY_PAUSED && (state != 8))) /* PausedTask */
				{
					removeTorrentfromView(tExisted);
					tExisted = null; // 不需要继续更新状态了。
				}
				else if ((mCurrentCategory == CATEGORY_DOWNLOADED && (state != 4))) /* DownloadedTask */
				{
					removeTorrentfromView(tExisted);
					tExisted = null; // 不需要继续更新状态了。
				}
				else if ((mCurrentCategory == CATEGORY_DOWNLOADED_SEEDING && (state != 4 && state != 5))) /* DownloadedSeedingTask */
				{
					removeTorrentfromView(tExisted);
					tExisted = null; // 不需要继续更新状态了。
				}
				else
				{
					float available = 0;

					Date dateAdded = new Date();
					if (tExisted != null)
					{
						tExisted.updateTitle(title); // 头一次没拿到的名称，第二次可以了。
						// 记下原状态，看看状态是否变了。
						TorrentStatus origStatus = tExisted.getStatusCode();
						// The downloaded byte count is totalSize times progress, truncated to
						// long. For example, 1000 × 0.25 gives 250.
						tExisted.updateValues(TorrentStatus.mapLibTorrentCode(state), dlRate, ulRate, 0, connectedPeers, connectedPeers, totalPeers, (long) (totalSize * progress), uploaded, totalSize, progress, ratio,
								totalSeeders, connectedSeeders);

						// The list is re-sorted only when sorting by status and the mapped status
						// has changed, which avoids sorting on every progress tick.
						if (mPrefSortSetting == TorrentsSortBy.Status)
						{
							if (origStatus != TorrentStatus.mapLibTorrentCode(state))
							{
								// 按状态排序时，状态改变了就要重排序。
								sortTorrents(mTorrentListAdpater);							
							}
						}
					}
					else
					{
						// The date added is the time this fragment first sees a report for the ID,
						// not a value sent by the host.
						tExisted = new Torrent(0, itemId, url, title, TorrentStatus.mapLibTorrentCode(state), saveDir, dlRate, ulRate, 0, connectedPeers, connectedPeers,
								totalPeers, -1, (long) (totalSize * progress), uploaded, totalSize, progress, available, title, dateAdded, ratio, totalSeeders, connectedSeeders);

						mTorrentListAdpater.add(tExisted);
						// Under any other sort order a new task stays at the end of the list until
						// the user picks a sort again.
						if (mPrefSortSetting == TorrentsSortBy.Status)
						{
							// 按状态排序时，新添加的任务需要重排序。
							sortTorrents(mTorrentListAdpater);
						}
					}
				}
			}
		}

		return tExisted;
	}

	private void showSearchActivity()
	{
		Intent searchIntent = new Intent();
		searchIntent.setClass(mParentActivity, SearchActivity.class);
		this.startActivity(searchIntent);
	}

	private void showFilesActivity()
	{
		Intent filesIntent = new Intent();
		filesIntent.setClass(mParentActivity, FilesActivity.class);
		this.startActivity(filesIntent);
	}

	private void showRssActivity()
	{
		Intent rssIntent = new Intent();
		rssIntent.setClass(mParentActivity, RssActivity.class);
		this.startActivity(rssIntent);
	}

	private void showDetailsActivity(Torrent torrent)
	{
		Intent detailsIntent = new Intent();
		detailsIntent.putExtra("DETAILS_TORRENT", torrent);
		detailsIntent.setClass(mParentActivity, TaskDetailsActivity.class);
		// Started through the parent activity, so the result for REQ_VIEW_TASK_DETAILS arrives in
		// the activity, not in this fragment.
		mParentActivity.startActivityForResult(detailsIntent, DroiDownloader.REQ_VIEW_TASK_DETAILS);
	}

	/**
	 * Sends the task through onDownloadProcess with state 4 and progress 1. Uploaded is -1, and
	 * the ratio is -1 for HTTP tasks and 0 for others. The finish values are applied only if the
	 * task is still visible. For example, in the SEEDING category state 4 is filtered out, so the
	 * row is removed and updateValuesOnFinished is skipped.
	 */
	public void onDownloadFinished(String itemId, String url, String title, long itemSize, String savePath, String saveDate, boolean isHttp)
	{
		// 以完成状态通过onDownloadProcess更新任务。
		Torrent tExisted = onDownloadProcess(itemId, url, title, savePath, 4, itemSize, -1, 1, 0, 0, 0, isHttp ? -1 : 0, 0, 0, 0);

		if (tExisted != null)
		{
			tExisted.updateValuesOnFinished(savePath, saveDate);
		}
	}

	/**
	 * Only counts a retry on a matching row. A task that is not in the current list is ignored. No
	 * repaint happens here. It happens in the next onUpdateDownloadProcessFinished.
	 */
	public void onDownloadError(String itemId, String title, boolean isHttp)
	{
		if (mTorrentListAdpater != null)
		{
			// 遍历列表项。然后查找是否存在。
			Torrent tExisted = null;
			for (int i = 0; i < mTorrentListAdpater.getCount(); i++)
			{
				Torrent t = mTorrentListAdpater.getItem(i);
				if (t.getUniqueID().equals(itemId))
				{
					tExisted = t;
					break;
				}
			}

			if (tExisted != null)
			{
				tExisted.incErrorRetry();
			}
		}
	}

	/**
	 * Meant to be called once after a batch of onDownloadProcess calls, so the list redraws once
	 * per batch instead of once per task.
	 */
	public void onUpdateDownloadProcessFinished()
	{
		if (mTorrentListAdpater != null && mIsThisFragmentVisible)
		{
			mTorrentListAdpater.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts the adapter's items with the current sort settings and passes the sorted list to
	 * replace. If the sort throws, the exception is printed and replace is not called.
	 */
	private void sortTorrents(TorrentListAdapter torrentListAdpater)
	{
		if (torrentListAdpater != null)
		{
			List<Torrent> torrents = torrentListAdpater.getAllItems();

			try
			{
				// 调用此方法会出错：java.lang.IllegalArgumentException:
				// comparison method violates its general contract!
				Collections.sort(torrents, new TorrentsComparator(mPrefSortSetting, mPrefSortReversed));

				torrentListAdpater.replace(torrents);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}


	/*
	 * 覆盖关键的上下文菜单事件。
	 */
	private final static int MENU_PAUSE_ID = 10;
	/**
	 * The IDs 10 to 19 form one range. onContextItemSelected and the action mode accept a click
	 * only when its ID lies between MENU_PAUSE_ID and MENU_SHARE_MAGNET_LINK_ID, so any new action
	 * ID must stay inside this range.
	 */
	private final static int MENU_RESUME_ID = 11;
	private final static int MENU_STOP_ID = 12;
	private final static int MENU_REDOWNLOAD_ID = 13;
	private final static int MENU_REMOVE_ALL_ID = 14;
	private final static int MENU_REMOVE_ID = 15;

	private final static int MENU_REMOVE_DATA_ID = 16;
	private final static int MENU_FROCE_RECHECK_ID = 17;
	private final static int MENU_REANOUNCE_ID = 18;
	private final static int MENU_SHARE_MAGNET_LINK_ID = 19;

	/**
	 * Offers the same choices as the quick action bar, plus reannounce for active non-HTTP tasks.
	 * The row ID from menuInfo is used as the adapter position. Every item goes under group
	 * mInstanceNumber.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mTorrentListAdpater != null)
		{
			// Makes the group ID non-zero and tied to this fragment, for the check in
			// onContextItemSelected.
			if (mInstanceNumber == 0)
			{
				mInstanceNumber = mCurrentCategory;
			}

			Torrent selected = mTorrentListAdpater.getItem((int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
			if (selected != null)
			{
				if (selected.canPause())
				{
					menu.add(mInstanceNumber, MENU_PAUSE_ID, 0, R.string.pause_torrent);
				}
				else if (selected.canResume())
				{
					menu.add(mInstanceNumber, MENU_RESUME_ID, 0, R.string.resume_torrent);
				}

				if (selected.canStop())
				{
					menu.add(mInstanceNumber, MENU_STOP_ID, 0, R.string.stop_task);
				}

				if (selected.canRedownload())
				{
					menu.add(mInstanceNumber, MENU_REDOWNLOAD_ID, 0, R.string.redownload);
				}

				menu.add(mInstanceNumber, MENU_REMOVE_ID, 0, R.string.remove_task);
				menu.add(mInstanceNumber, MENU_REMOVE_DATA_ID, 0, R.string.remove_task_files);

				if (!selected.isHttp())
				{
					if (selected.isActive())
					{
						menu.add(mInstanceNumber, MENU_FROCE_RECHECK_ID, 0, R.string.force_torrecnt_recheck);
						menu.add(mInstanceNumber, MENU_REANOUNCE_ID, 0, R.string.reanounce);
						menu.add(mInstanceNumber, MENU_SHARE_MAGNET_LINK_ID, 0, R.string.share_magnet_link);
					}
				}
			}
		}
	}

	/**
	 * 执行右键操作。
	 */
	private boolean handleContextMenuClick(int menuId, List<Torrent> selections)
	{
		boolean isHandled = false;

		switch (menuId)
		{
			// 暂停。
			case MENU_PAUSE_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onPauseResumeTask(selections, true);
				}
				isHandled = true;
				break;
			// 继续。
			case MENU_RESUME_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onPauseResumeTask(selections, false);
				}
				isHandled = true;
				break;
			//停止任务。
			case MENU_STOP_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onStopTask(selections);
				}
				isHandled = true;
				break;
			// 重下载。
			case MENU_REDOWNLOAD_ID:
				if (selections.size() == 1)
				{
					Torrent t = selections.get(0);
					if (mOnHanldeTask != null)
					{
						mOnHanldeTask.onReDownloadTask(t);
					}
				}
				isHandled = true;
				break;

			// 删除种子
			case MENU_REMOVE_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onDeleteTask(selections);
				}
				isHandled = true;
				break;

			//删除任务及文件
			case MENU_REMOVE_DATA_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onRemoveTaskAndFile(selections);
				}
				isHandled = true;
				break;
			case MENU_FROCE_RECHECK_ID:
				if (mOnHanldeTask != null)
				{
					mOnHanldeTask.onForceRecheck(selections);
				}
				isHandled = true;
				break;
			case MENU_REANOUNCE_ID:
				if (mOnHanldeTask != null)
				{
					//单选才响应。
					if (selections.size() == 1)
					{
						mOnHanldeTask.onReannounce(selections);
					}
				}
				break;
			case MENU_SHARE_MAGNET_LINK_ID:
				if (mOnHanldeTask != null)
				{
					//单选才响应。
					if (selections.size() == 1)
					{
						mOnHanldeTask.onShareMagnetLink(selections.get(0));
					}
				}
				isHandled = true;
				break;
			default:
				break;
		}

		return isHandled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group check below runs before the cast result is used.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Context item clicks can reach every fragment in the activity. Returning false leaves
		// this click to the fragment that built the menu.
		if (item.getGroupId() != mInstanceNumber)
		{
			return false;
		}

		int itemId = item.getItemId();
		if (itemId >= MENU_PAUSE_ID && itemId <= MENU_SHARE_MAGNET_LINK_ID && mTorrentListAdpater != null)
		{
			Torrent selection = null;
			try
			{
				// The list may shrink between opening the menu and clicking, for example after a
				// progress update removes the row. The out-of-range error is caught, and the click
				// then falls through to super.
				selection = mTorrentListAdpater.getItem((int) info.id);
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}

			if (selection != null)
			{
				List<Torrent> selectList = new ArrayList<Torrent>();
				selectList.add(selection);

				boolean isHandled = handleContextMenuClick(item.getItemId(), selectList);
				if (isHandled)
				{
					return true;
				}
			}

		}

		return super.onContextItemSelected(item);
	}

	/*
	 * Fragment中的菜单
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		{
			// The literal IDs 11, 12 and 13 must match the literal cases for search, RSS and files
			// in onOptionsItemSelected.
			com.actionbarsherlock.view.MenuItem miSearch = menu.add(11, 11, 11, R.string.search);
			miSearch.setIcon(R.drawable.ic_search_holo_dark);
			miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			com.actionbarsherlock.view.MenuItem miAdd = menu.add(0, SearchActivity.MENU_ADD_TASK_ID, SearchActivity.MENU_ADD_TASK_ID, R.string.add_task);
			miAdd.setIcon(R.drawable.ic_menu_add_task_holo_dark);
			miAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			com.actionbarsherlock.view.MenuItem miRss = menu.add(12, 12, 12, R.string.rss_name_label);
			miRss.setIcon(R.drawable.ic_rss_holo_dark);
			miRss.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			com.actionbarsherlock.view.MenuItem miBrowser = menu.add(13, 13, 13, R.string.files_label);
			miBrowser.setIcon(R.drawable.ic_folder_holo_dark);
			miBrowser.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// 排序子菜单
		{
			// Each sort entry is the "normal" or "reverse" label followed by the field name. Their
			// IDs are mapped to mPrefSortSetting and mPrefSortReversed in onOptionsItemSelected.
			SubMenu subMenu = menu.addSubMenu(Menu.NONE, SearchActivity.MENU_SORT_TASK_ID, SearchActivity.MENU_SORT_TASK_ID, R.string.sort_torrents);
			subMenu.add(0, SearchActivity.MENU_SORT_ALPHA_ID, Menu.NONE, getString(R.string.normal_sort) + getString(R.string.sort_by_alpha));
			subMenu.add(0, SearchActivity.MENU_SORT_DONE_ID, Menu.NONE, getString(R.string.normal_sort) + getString(R.string.sort_by_progress));
			subMenu.add(0, SearchActivity.MENU_SORT_TOTALSZIE_ID, Menu.NONE, getString(R.string.normal_sort) + getString(R.string.sort_by_size));
			subMenu.add(0, SearchActivity.MENU_SORT_DOWNSPEED_ID, Menu.NONE, getString(R.string.normal_sort) + getString(R.string.sort_by_speed));
			subMenu.add(0, SearchActivity.MENU_SORT_STATUS_ID, Menu.NONE, getString(R.string.normal_sort) + getString(R.string.sort_by_status));
			subMenu.add(0, SearchActivity.MENU_SORT_ALPHA_ID_R, Menu.NONE, getString(R.string.reverse_sort) + getString(R.string.sort_by_alpha));
			subMenu.add(0, SearchActivity.MENU_SORT_DONE_ID_R, Menu.NONE, getString(R.string.reverse_sort) + getString(R.string.sort_by_progress));
			subMenu.add(0, SearchActivity.MENU_SORT_TOTALSZIE_ID_R, Menu.NONE, getString(R.string.reverse_sort) + getString(R.string.sort_by_size));
			subMenu.add(0, SearchActivity.MENU_SORT_DOWNSPEED_ID_R, Menu.NONE, getString(R.string.reverse_sort) + getString(R.string.sort_by_speed));
			subMenu.add(0, SearchActivity.MENU_SORT_STATUS_ID_R, Menu.NONE, getString(R.string.reverse_sort) + getString(R.string.sort_by_status));

			com.actionbarsherlock.view.MenuItem subMenuItem = subMenu.getItem();
			subMenuItem.setIcon(R.drawable.ic_sort_holo_dark);
			subMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		com.actionbarsherlock.view.MenuItem miMultiSelect = menu.add(0, SearchActivity.MENU_TASK_MULTI_SELECT_ID, SearchActivity.MENU_TASK_MULTI_SELECT_ID, R.string.multi_select);
		miMultiSelect.setIcon(R.drawable.ic_select_all_holo_dark);
		miMultiSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		int nItemId = item.getItemId();
		// IDs outside this range skip all handling and go straight to super.
		if (nItemId >= SearchActivity.MENU_ADD_TASK_ID && nItemId <= SearchActivity.MENU_TASK_MULTI_SELECT_NONE_ID)
		{
			switch (nItemId)
			{
				// The literal ID 6 switches to the downloaded-and-seeding category.
				case 6:
					showCategory(TasksFragment.CATEGORY_DOWNLOADED_SEEDING, true);
					break;
				case SearchActivity.MENU_ADD_TASK_ID:
					showAddTaskFragment(null, null);
					break;
				case 11:
					showSearchActivity();
					break;
				case 12:
					showRssActivity();
					break;
				case 13:
					showFilesActivity();
					break;

				case SearchActivity.MENU_CATEGORY_ALL_ID:
					showCategory(TasksFragment.CATEGORY_ALL, true);
					break;
				case SearchActivity.MENU_CATEGORY_DOWNLOADING_ID:
					showCategory(TasksFragment.CATEGORY_DOWNLOADING, true);
					break;
				case SearchActivity.MENU_CATEGORY_SEEDING_ID:
					showCategory(TasksFragment.CATEGORY_SEEDING, true);
					break;
				case SearchActivity.MENU_CATEGORY_PAUSED_ID:
					showCategory(TasksFragment.CATEGORY_PAUSED, true);
					break;
				case SearchActivity.MENU_CATEGORY_DOWNLOADED_ID:
					showCategory(TasksFragment.CATEGORY_DOWNLOADED, true);
					break;

				// 排序
				case SearchActivity.MENU_SORT_ALPHA_ID:
					mPrefSortSetting = TorrentsSortBy.Alphanumeric;
					mPrefSortReversed = false;
					break;
				case SearchActivity.MENU_SORT_STATUS_ID:
					mPrefSortSetting = TorrentsSortBy.Status;
					mPrefSortReversed = false;
					break;
				case SearchActivity.MENU_SORT_DONE_ID:
					mPrefSortSetting = TorrentsSortBy.PartDone;
					mPrefSortReversed = false;
					break;
				case SearchActivity.MENU_SORT_DOWNSPEED_ID:
					mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
					mPrefSortReversed = false;
					break;
				case SearchActivity.MENU_SORT_TOTALSZIE_ID:
					mPrefSortSetting = TorrentsSortBy.TotalSize;
					mPrefSortReversed = false;
					break;

				// 反向排序
				case SearchActivity.MENU_SORT_ALPHA_ID_R:
					mPrefSortSetting = TorrentsSortBy.Alphanumeric;
					mPrefSortReversed = true;
					break;
				case SearchActivity.MENU_SORT_STATUS_ID_R:
					mPrefSortSetting = TorrentsSortBy.Status;
					mPrefSortReversed = true;
					break;
				case SearchActivity.MENU_SORT_DONE_ID_R:
					mPrefSortSetting = TorrentsSortBy.PartDone;
					mPrefSortReversed = true;
					break;
				case SearchActivity.MENU_SORT_DOWNSPEED_ID_R:
					mPrefSortSetting = TorrentsSortBy.DownloadSpeed;
					mPrefSortReversed = true;
					break;
				case SearchActivity.MENU_SORT_TOTALSZIE_ID_R:
					mPrefSortSetting = TorrentsSortBy.TotalSize;
					mPrefSortReversed = true;
					break;

				// First press: enter multi-select and check every row. Later presses while check
				// boxes are shown: if rows are checked, only clear the checks; if none are
				// checked, leave multi-select and tell the host. A press while check boxes are
				// hidden enters multi-select again and checks everything.
				case SearchActivity.MENU_TASK_MULTI_SELECT_ID:
					if (mTorrentListAdpater != null)
					{
						boolean isShowed = mTorrentListAdpater.getShowMultiSelect();
						if (isShowed && !mFirstMultiSelect)
						{
							List<Torrent> selectedTorrents = mTorrentListAdpater.getSelected();
							if (selectedTorrents != null && selectedTorrents.size() > 0)
							{
								//有选择项时，只清空选择。
								mTorrentListAdpater.clearSelection();
							}
							//只有没选择时，才立即退出多选模式
							else
							{
								mTorrentListAdpater.setShowMultiSelect(false);
								mPrefShowMultiSelect = false;

								if (mOnHanldeTask != null)
								{
									mOnHanldeTask.onMultiSelectStateChanged(this, mPrefShowMultiSelect);
								}
							}


						}
						else
						{

							//变成多选模式，并选中所有项
							mTorrentListAdpater.setShowMultiSelect(true);
							mPrefShowMultiSelect = true;

							if (mOnHanldeTask != null)
							{
								mOnHanldeTask.onMultiSelectStateChanged(this, mPrefShowMultiSelect);
							}

							mFirstMultiSelect = false;

							for (int i = 0; i < mTorrentListAdpater.getCount(); i++)
							{
								// The third argument is true only for the last row. For example,
								// three rows give false, false, true.
								if (i == (mTorrentListAdpater.getCount() - 1))
									mTorrentListAdpater.checkItem(mTorrentListAdpater.getItem(i), true, true);
								else
									mTorrentListAdpater.checkItem(mTorrentListAdpater.getItem(i), true, false);
							}
						}

						onUpdateDownloadProcessFinished();
					}
					break;
				default:
					break;
			}


			// The category tip is refreshed only on phones. Tablets skip it.
			if (nItemId >= SearchActivity.MENU_CATEGORY_ID && nItemId <= SearchActivity.MENU_CATEGORY_ALL_ID)
			{
				if (!DroiDownloader.mIsTablet)
					updateTaskTip();
			}

			// The sort fields were set in the switch above. Re-sorting and repainting here makes
			// the choice show at once.
			if (nItemId >= SearchActivity.MENU_SORT_TASK_ID && nItemId <= SearchActivity.MENU_SORT_TOTALSZIE_ID_R)
			{
				sortTorrents(mTorrentListAdpater);
				onUpdateDownloadProcessFinished();
			}
		}

		// Returns super's result even when this method acted on the item.
		return super.onOptionsItemSelected(item);
	}

	public boolean showAddTaskFragment(String defaultLink, String defaultName)
	{
		//在这里弹出对话框，来添加新任务		
		Fragment prev = null;

		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		// Remove fragment else it will crash as it is already added to backstack
		prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("TasksFragment_AddTaskFragment");
		if (prev != null)
		{
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		AddTaskFragment addTaskFragment = AddTaskFragment.newInstance();
		addTaskFragment.initLinkAndName(defaultLink, defaultName);

		try
		{
			// show can throw IllegalStateException, for example when it is called after the
			// activity has saved its state. The exception is caught and printed, and the method
			// still returns true.
			addTaskFragment.show(ft, "TasksFragment_AddTaskFragment");
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	// 根据手机还是平板来处理的接口。
	public interface OnHandleTask
	{
		public void onPauseResumeTask(List<Torrent> torrents, boolean doPause);

		public void onDeleteTask(List<Torrent> torrents);

		public void onRemoveTaskAndFile(List<Torrent> torrents);

		public void onForceRecheck(List<Torrent> selections);

		public void onReannounce(List<Torrent> selections);

		public void onStopTask(List<Torrent> torrents);

		public void onReDownloadTask(Torrent torrent);

		public void onViewTaskDetails(Torrent torrent);

		public void onSwitchToTaskCategory(int filter);

		public void onMultiSelectStateChanged(TasksFragment tasksFragment, boolean preferMultiSelect);

		public int getDefaultTaskCategory();

		boolean shouldShowTasksOptionMenus();

		public void onShareMagnetLink(Torrent torrent);

		public void onLoadTaskHistory();
	}

	/**
	 * Clears the viewed task in three places: the field, the host's detail view (through a null)
	 * and the adapter's highlight. Then it repaints.
	 */
	public void clearSelection()
	{
		mCurrentViewTorrent = null;

		if (mOnHanldeTask != null)
		{
			mOnHanldeTask.onViewTaskDetails(null);
		}

		if (mTorrentListAdpater != null)
		{
			mTorrentListAdpater.setHighLightTorrent(null);
		}

		onUpdateDownloadProcessFinished();
	}

	public Torrent getCurrentViewTorrent()
	{
		return mCurrentViewTorrent;
	}

	// 查看指定条目的详细内容。
	private void handleViewTaskDetails(int pos)
	{
		// Records the viewed task before opening details, so onSaveInstanceState and
		// refreshViewTorrent see it. A negative position does nothing.
		if (pos >= 0)
		{
			Torrent task = mTorrentListAdpater.getItem(pos);
			mCurrentViewTorrent = task;

			if (task != null)
			{
				showDetailsActivity(task);
			}
		}
	}

	private void initListViewClickHandler()
	{
		if (mTaskListView != null)
		{
			mTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView AdapterView, View Viee, int position, long id)
				{
					handleViewTaskDetails(position);
				}

			});
		}
	}

	/**
	 * Refresh the show Torrent so the data gets updated
	 */
	public void refreshViewTorrent()
	{
		if (mOnHanldeTask != null)
		{
			//Always update the show Torrent. Also for the aDetail Pane
			if (mCurrentViewTorrent != null)
			{
				mOnHanldeTask.onViewTaskDetails(mCurrentViewTorrent);
			}
		}
	}

	// 清除当前视图，任务类型切换时需要。
	public void clearView()
	{
		if (mTorrentListAdpater != null)
		{
			mTorrentListAdpater.clear();
		}
	}

	// 显示所有、正在下载、做种、暂停、下载完成。
	public void showCategory(int filter, boolean isRealClick)
	{
		if (DroiDownloader.mIsTablet && mPrefPhoneDetailsView)
		{
		}

		switch (filter)
		{
			case CATEGORY_ALL:
			case CATEGORY_DOWNLOADING:
			case CATEGORY_SEEDING:
			case CATEGORY_PAUSED:
			case CATEGORY_DOWNLOADED:
			case CATEGORY_DOWNLOADED_SEEDING:
				if (!isRealClick)
				{
					if (mCurrentCategory == filter)
					{
						break;
					}
				}

				mCurrentCategory = filter;
				mCurrentViewTorrent = null;

				if (mOnHanldeTask != null && mTorrentListAdpater != null)
				{
					mTorrentListAdpater.clear();
					mOnHanldeTask.onViewTaskDetails(null);
					mOnHanldeTask.onLoadTaskHistory();
				}
				break;
		}

		updateTaskTip();
	}

	// Get task Category
	public int getCurrentCategory()
	{
		return mCurrentCategory;
	}

	/**
	 * Changes only the shared preference. Adapters that already exist keep their state until
	 * setMultiSelectState or onCreateView.
	 */
	public static void setPrefShowMultiSelect(boolean show)
	{
		mPrefShowMultiSelect = show;
	}

	public static boolean getPrefShowMultiSelect()
	{
		return mPrefShowMultiSelect;
	}

	/**
	 * Changes the adapter's check box display without touching the static preference. It repaints
	 * only when the state actually changes.
	 */
	public void setMultiSelectState(boolean toMultiSelect)
	{
		if (mTorrentListAdpater != null)
		{
			boolean isMultiSelect = mTorrentListAdpater.getShowMultiSelect();
			if (toMultiSelect != isMultiSelect)
			{
				mTorrentListAdpater.setShowMultiSelect(toMultiSelect);
				mTorrentListAdpater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds multi-select actions that apply to all checked rows. Unlike the context menu, its
	 * items do not depend on each task's state.
	 */
	private final class AnActionModeOfTasks implements ActionMode.Callback
	{

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Cleared first so that preparing the mode again does not add duplicate items.
			menu.clear();
			com.actionbarsherlock.view.MenuItem mi = menu.add(0, MENU_PAUSE_ID, 0, R.string.pause_torrent);
			mi.setIcon(R.drawable.ic_media_pause);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			mi = menu.add(0, MENU_RESUME_ID, 0, R.string.resume_torrent);
			mi.setIcon(R.drawable.ic_media_play);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			mi = menu.add(0, MENU_REMOVE_ID, 0, R.string.remove_task);
			mi.setIcon(R.drawable.ic_menu_close_clear_cancel);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			mi = menu.add(0, MENU_REMOVE_DATA_ID, 0, R.string.remove_task_files);
			mi.setIcon(R.drawable.ic_menu_delete);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			mi = menu.add(0, MENU_FROCE_RECHECK_ID, 0, R.string.force_torrecnt_recheck);
			mi.setIcon(R.drawable.ic_menu_rotate);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			mi = menu.add(0, MENU_REANOUNCE_ID, 0, R.string.reanounce);
			mi.setIcon(R.drawable.ic_fmt_bt_holo_light);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}

		/**
		 * Every click applies the action to the checked tasks, clears the checks and closes the
		 * mode, so each mode carries out one action.
		 */
		public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item)
		{
			int nItemId = item.getItemId();
			if (nItemId >= MENU_PAUSE_ID && nItemId <= MENU_SHARE_MAGNET_LINK_ID && mTorrentListAdpater != null)
			{
				List<Torrent> selectedTorrents = mTorrentListAdpater.getSelected();

				handleContextMenuClick(item.getItemId(), selectedTorrents);
			}

			if (mTorrentListAdpater != null)
			{
				//操作完成后清空选择。
				mTorrentListAdpater.clearSelection();
				onUpdateDownloadProcessFinished();
			}

			mode.finish();
			return true;
		}

		/**
		 * Setting this to null lets the selection listener start a new mode on the next check.
		 */
		public void onDestroyActionMode(ActionMode mode)
		{
			if (mTaskActionMode != null)
			{
				mTaskActionMode = null;
			}
		}
	}
}
