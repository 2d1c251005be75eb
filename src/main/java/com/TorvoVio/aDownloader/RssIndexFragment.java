/*
 * Shows the RSS feed settings that the host activity supplies through OnHandleRssFeedSettings, and
 * turns user actions on them into calls back to that host. onActivityCreated asks the host for all
 * settings on a fresh start, and the host pushes them into onReportRssFeedSettings, which replaces
 * the adapter's contents. A row tap opens a quick action bar, and a long press opens a context
 * menu. Both use the same four ids and both end in handleContextMenuClick. Selected and edited
 * feeds are tracked by key in mHighlightedKey and mEditingKey, which survive recreation through
 * the saved state and are matched again against each new report.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;
import com.TorvoVio.aDownloader.rss.RssFeedListAdapter;
import com.TorvoVio.aDownloader.rss.RssFeedListView;
import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class RssIndexFragment extends SherlockListFragment {
	
	/**
	 * The ids 30 to 33 are shared by the context menu and the quick action bar, and
	 * onContextItemSelected accepts only the range RSS_REFRESH_ID..RSS_REMOVE_ID, so a new action
	 * id outside 30..33 would be ignored there.
	 */
	private static final int RSS_EDIT_ID = 31;
	private static final int RSS_MARK_READ_ID = 32;
	private static final int RSS_REFRESH_ID = 30;
	private static final int RSS_REMOVE_ID = 33;
	
	private static String TAG = "RssIndexFragment";
	
	/**
	 * Set in onAttach only when the activity implements the interface; otherwise it stays null and
	 * every callback site skips the host.
	 */
	private OnHandleRssFeedSettings mOnSwitchRssFeed = null;
	
	public interface OnHandleRssFeedSettings {
		boolean isRssIndexTabletLayout();
		void onReportAllRssSettings();
		boolean onSwitchRssFeedSettings(RssFeedSettings selection);
		boolean shouldShowRssOptionMenus();
		long saveRssFeedSetting(RssFeedSettings setting);
		void onRemoveRssSettings(String feedSettingKey);
	}

	
	private SherlockFragmentActivity mParentActivity = null;
	private RssFeedListAdapter mRssFeedListAdapter = null;
	/**
	 * Kept as a key rather than an object because each report replaces the adapter's objects;
	 * getSelectedRssFeed resolves it again by scanning the adapter.
	 */
	private String mHighlightedKey = null;
	/**
	 * Set when the edit dialog opens and cleared after the next report, so that a dialog restored
	 * after recreation can be handed the freshly reported feed object.
	 */
	private String mEditingKey = null;
	private ToolActionBar mQuickActionBar = null;
	/**
	 * The feed whose row last opened the quick action bar; the bar's item listener applies the
	 * chosen action to it.
	 */
	private RssFeedSettings mClickingRssSetting = null;
	
	// Shows the quick action bar for a feed row tapped in the list
	private RssFeedListView.OnRssSettingItemClickedListener mRssFeedClickListener = new RssFeedListView.OnRssSettingItemClickedListener() {
		@Override
		public void onRssSettingItemClickedListener(RssFeedSettings setting, View view) {
			if (setting != null && mRssFeedListAdapter != null) {
				// A quick action bar is shown only for a setting the adapter actually contains, so
				// position is 0 or more.
				int pos = mRssFeedListAdapter.getPosition(setting);
				if (pos < 0) {
					for (int i = 0; i < mRssFeedListAdapter.getCount(); i++) {
					}
				} else {
					// The bar is built lazily on the first tap, because it needs resources and
					// mParentActivity, which exist only after attach.
					initQuickActionsBar();
					if (mQuickActionBar != null) {
						mClickingRssSetting = setting;
						mQuickActionBar.show(view);
					}
				}
			}
		}
	};
	
	static RssIndexFragment newInstance(SherlockFragmentActivity mainActivity) {
		
		RssIndexFragment f = new RssIndexFragment();
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the fragment's onCreateOptionsMenu is never invoked, and the add and
		// refresh items would not appear.
		setHasOptionsMenu(true);

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mParentActivity = (SherlockFragmentActivity) activity;
		
		OnHandleRssFeedSettings listener = null;
		// A host that does not implement the interface only prints the stack trace, and the
		// fragment then runs without host callbacks.
		try {
			listener = (OnHandleRssFeedSettings) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		
		if (listener != null)
			mOnSwitchRssFeed = listener;

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem miSearch = menu.add(0, 101, 0, R.string.add_rss_feed);
		miSearch.setIcon(R.drawable.ic_add_rssfeed_holo_dark);
		miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem miRefresh = menu.add(0, 102, 0, R.string.refresh);
		miRefresh.setIcon(R.drawable.ic_refresh_holo_dark);
		miRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int nItemId = item.getItemId();
		
	    // Only id 101 opens the add dialog; every item, including 101, still falls through to
	    // super, so the return value comes from the base class.
	    if (nItemId >= 101 && nItemId <= 102) {
	        switch (item.getItemId()) {
	            case 101: {
	            	showAddRssFeedFragment(null);
	            	break;
	            }
	        }
	    }
	    		
		return super.onOptionsItemSelected(item);
	}
	
	private void initQuickActionsBar() {
		
		if (mQuickActionBar == null) {
			ActionItem refreshItem = new ActionItem(RSS_REFRESH_ID, getResources().getString(R.string.refresh),
					getResources().getDrawable(R.drawable.ic_refresh_holo_dark));
			ActionItem editItem = new ActionItem(RSS_EDIT_ID, getResources().getString(R.string.edit),
					getResources().getDrawable(R.drawable.ic_edit_holo_dark));
			ActionItem markReadItem = new ActionItem(RSS_MARK_READ_ID, getResources().getString(R.string.mark_read),
					getResources().getDrawable(R.drawable.ic_rss_mark_old_holo_dark));
			ActionItem removeItem = new ActionItem(RSS_REMOVE_ID, getResources().getString(R.string.remove),
					getResources().getDrawable(R.drawable.ic_menu_trash_holo_dark));
			
			mQuickActionBar = new ToolActionBar(mParentActivity, 1, DroiDownloader.mPrefTheme == 1 ? 0 : 1);
			mQuickActionBar.addActionItem(refreshItem);
			mQuickActionBar.addActionItem(editItem);
			mQuickActionBar.addActionItem(markReadItem);
			mQuickActionBar.addActionItem(removeItem);
			
			mQuickActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener() {
				@Override
				public void onItemClick(ToolActionBar source, int pos, int actionId) {
					// Actions use the feed stored by the row click listener, not the bar's
					// position argument.
					if (mClickingRssSetting != null)
						handleContextMenuClick(actionId, mClickingRssSetting);
				}
			});
			
			mQuickActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}
		
	}
	
	private void initRssFeedAdapter() {
		
		if (mRssFeedListAdapter == null) {
			// The adapter starts empty, and rows arrive only through onReportRssFeedSettings.
			List<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
			mRssFeedListAdapter = new RssFeedListAdapter(mParentActivity, feeds, mRssFeedClickListener);
		}
		
	}
	
	/**
	 * Both keys are resolved against the incoming list before the adapter is replaced, so the
	 * re-checked row and the dialog get the new objects; with duplicate keys the first match wins.
	 * For example, with mHighlightedKey "a" and a list [b, a], the second element is checked after
	 * the replace. A null list or a missing adapter leaves everything unchanged, mEditingKey
	 * included.
	 */
	public void onReportRssFeedSettings(List<RssFeedSettings> rssFeedSettingList) {
		
		if (mRssFeedListAdapter != null && rssFeedSettingList != null) {
			
			RssFeedSettings highlightedFeed = null;
			RssFeedSettings editingFeed = null;
		
			if (rssFeedSettingList != null) {
				int totalFeeds = rssFeedSettingList.size();
				for (int i = 0; i < totalFeeds; i++) {
					final RssFeedSettings feed = rssFeedSettingList.get(i);
					if (highlightedFeed == null && mHighlightedKey != null && mHighlightedKey.equals(feed.getKey()))
						highlightedFeed = feed;
					if (editingFeed == null && mEditingKey != null && mEditingKey.equals(feed.getKey()))
						editingFeed = feed;
				}
			}
			
			// The replace drops the old check state, which is why the highlighted feed is checked
			// again afterwards.
			mRssFeedListAdapter.replace(rssFeedSettingList);

			if (highlightedFeed != null)
				mRssFeedListAdapter.checkItem(highlightedFeed, true, false);
			
			// The edit dialog is found by the same tag that showAddRssFeedFragment uses; this
			// matters after recreation, when the framework restores the dialog but its feed object
			// is stale.
			if (editingFeed != null) {
				Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("RssIndexFragment_AddRssFragment");
				if (prev != null) {
					((AddRssFragment) prev).initArguments(editingFeed);
				}
			}
			// Cleared whether or not a match was found, so only the first report after opening or
			// restoring the dialog re-targets it.
			mEditingKey = null;
			
			mRssFeedListAdapter.notifyDataSetChanged();
		}
	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		initRssFeedAdapter();

		setListAdapter(mRssFeedListAdapter);
		
		registerForContextMenu(getListView());
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// On recreation the keys are restored and no report is requested here; on a fresh start
		// the host is asked to report all settings.
		if (savedInstanceState != null) {
			mHighlightedKey = savedInstanceState.getString("mHighlightedKey");
			mEditingKey = savedInstanceState.getString("mEditingKey");
		}
		else {
			if (mOnSwitchRssFeed != null)
				mOnSwitchRssFeed.onReportAllRssSettings();
		}
		
	}
	
	/**
	 * Returns the adapter's object whose key equals mHighlightedKey, found by a linear scan;
	 * returns null when nothing is highlighted or the key is no longer listed.
	 */
	public RssFeedSettings getSelectedRssFeed() {
		if (mHighlightedKey != null && mRssFeedListAdapter != null) {
			int nCount = mRssFeedListAdapter.getCount();
			for (int i = 0; i < nCount; i++) {
				final RssFeedSettings rssFeed = mRssFeedListAdapter.getItem(i);
				if (rssFeed.getKey().equals(mHighlightedKey))
					return rssFeed;
			}
		}
		return null;
	}
	
	public void clearSelection() {
		
		// The previously selected feed gets status 3 before its key is forgotten.
		if (mHighlightedKey != null) {
			RssFeedSettings selectedRss = getSelectedRssFeed();
			if (selectedRss != null)
				selectedRss.setCurrentStatus(3);
		}
			
			
		mHighlightedKey = null;
		if (mRssFeedListAdapter != null)
			mRssFeedListAdapter.clearSelection();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	
		outState.putString("mHighlightedKey", mHighlightedKey);
		outState.putString("mEditingKey", mEditingKey);
	}
	
	public void invalidateRssIndexView() {
		
		if (mRssFeedListAdapter != null)
			mRssFeedListAdapter.notifyDataSetChanged();
		
	}

	/**
	 * The list view's check is set at once, but the adapter check and mHighlightedKey change only
	 * when the host accepts the switch. If the host refuses, the list keeps the new check while
	 * mHighlightedKey keeps the old key.
	 */
	public void handleSelectFeed(int position) {
		
		getListView().setItemChecked(position, true);
		if (mRssFeedListAdapter != null) {

			RssFeedSettings rssSetting = mRssFeedListAdapter.getItem(position);
			if (rssSetting != null) {
				if (mOnSwitchRssFeed != null) {
					boolean switchOk = mOnSwitchRssFeed.onSwitchRssFeedSettings(rssSetting);
					if (switchOk) {
						mRssFeedListAdapter.clearSelection();
						mRssFeedListAdapter.checkItem(rssSetting, true, false);
						mHighlightedKey = rssSetting.getKey();
					}
				}
			}
		}
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		handleSelectFeed(position);
		 
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (mRssFeedListAdapter != null) {
        	menu.add(0, RSS_REFRESH_ID, 0, R.string.refresh);
        	menu.add(0, RSS_EDIT_ID, 0, R.string.edit);
        	menu.add(0, RSS_MARK_READ_ID, 0, R.string.mark_read);
        	menu.add(0, RSS_REMOVE_ID, 0, R.string.remove);
        }
    }	
    
    /**
     * Any open dialog with the same tag is removed in the same transaction, so at most one editor
     * is shown. A null selection opens an empty add form. If show throws IllegalStateException the
     * exception is swallowed and true is still returned, but mEditingKey may already be set.
     */
    private boolean showAddRssFeedFragment(RssFeedSettings selection) {
    	
    	FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        
        Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("RssIndexFragment_AddRssFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        
        // Create and show the dialog.
        AddRssFragment addRssFragment =  AddRssFragment.newInstance();
        addRssFragment.initArguments(selection);
        if (selection != null)
        	mEditingKey = selection.getKey(); // refreshed with the reported feed once settings arrive
        
        try {
        	addRssFragment.show(ft, "RssIndexFragment_AddRssFragment");
        } catch (IllegalStateException e) {
        	
        }
    	
        return true;
    }
    
    /**
     * Holds the feed between opening the remove confirmation and pressing a button; both buttons
     * clear it.
     */
    private RssFeedSettings mToRemoveSelection = null;
    
    private boolean handleContextMenuClick(int menuId, RssFeedSettings selection) {
    	
        switch(menuId) {
        
        // Refresh reuses handleSelectFeed, so the host reloads the feed through
        // onSwitchRssFeedSettings; a feed no longer in the adapter is ignored.
        case RSS_REFRESH_ID: {
     	
        	if (mRssFeedListAdapter != null) {
        		int position = mRssFeedListAdapter.getPosition(selection);
        		if (position >= 0)
    				handleSelectFeed(position); // same as refresh!
        	}
        	

        	break;
        }
        
        case RSS_EDIT_ID: {
        	
        	showAddRssFeedFragment(selection);
        	
        	break;
        }
        
        case RSS_MARK_READ_ID: {
        	
        	// Marking as read copies the pre-save news value into the last-new value and zeroes
        	// the count, then the host persists the change.
        	selection.setLastNew(selection.getPreSaveNews());
        	selection.setNewCount(0);
        	
			if (mOnSwitchRssFeed != null)
				mOnSwitchRssFeed.saveRssFeedSetting(selection);
        	

        	break;
        }
        
        case RSS_REMOVE_ID: {
        	
        	mToRemoveSelection = selection;
        	String rssTitle = selection.getName();
        	
        	AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mParentActivity);
        	confirmDlg.setTitle(getString(R.string.confirm_delete));
        	confirmDlg.setMessage(getString(R.string.confirm_remove_rss) + " :\n" + rssTitle);
        	confirmDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int whichButton) {
        	      
        	      	if (mOnSwitchRssFeed != null && mToRemoveSelection != null) {
        	      		
        	      		// The highlight is cleared first so that getSelectedRssFeed cannot return
        	      		// the removed feed. The host removes the stored setting before the adapter
        	      		// row is dropped.
        	      		if (mHighlightedKey != null && mHighlightedKey.equals(mToRemoveSelection.getKey()))
        	      			mHighlightedKey = null;

        	      		mOnSwitchRssFeed.onRemoveRssSettings(mToRemoveSelection.getKey());
        	      		
        	      		mRssFeedListAdapter.remove(mToRemoveSelection);
        	      		mToRemoveSelection = null;
        	      		
        	      		invalidateRssIndexView();
        	      	}
        	  }});
        	confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					mToRemoveSelection = null;
					dialog.cancel();
				}
			});
        	
        	confirmDlg.show();
        	
        	break;
        }
        
        // Ids outside the four actions return false, so onContextItemSelected passes them on to
        // super.
        default:
        	return false;
        }
        
        return true;
    }
    
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The row's item id from the menu info is cast to int and used directly as the adapter
		// index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		int nItemId = item.getItemId();
		
	    if (nItemId >= RSS_REFRESH_ID && nItemId <= RSS_REMOVE_ID) {
	    	if (mRssFeedListAdapter != null) {
	    		final RssFeedSettings selection = mRssFeedListAdapter.getItem((int)info.id);
	    		if (handleContextMenuClick(item.getItemId(), selection))
	    			return true;
	    	}
	    }
	    	    
		return super.onContextItemSelected(item);
	}
    
}
