/*
 * Shows the details of one selected download as a row of tabs (general info, files, peers,
 * trackers and, when logging is on, a log), with a single-row list of the download itself above
 * them on most layouts. The outer fragment builds the tabs through a TabsAdapter and keeps the tab
 * fragments alive across recreation by storing them in its saved state under their tab tags.
 * Outside callers push data into each tab through its update methods and then call its
 * onUpdateDownloadProcessFinished to redraw. A tab that comes up with no data calls
 * refreshViewTorrent on the fragment tagged "TasksFragment". The peers and files tabs sort their
 * lists with comparators keyed by menu ids, each with a normal and a reversed variant.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;
import com.TorvoVio.aDownloader.uictrls.TabsAdapter;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Container for the detail tabs plus a header list that shows only the current torrent. On phones,
 * and whenever mPrefPhoneDetailsView is set, it takes the place of the tasks list, and its back
 * action swaps the two fragments again. The tab tags used in onCreateView ("general", "files",
 * "peers", "trackers", "logs") are also the keys used for saving and restoring state and for the
 * getters below, so they must stay in step.
 */
public class DetailsFragment extends SherlockFragment {	
    /**
     * Matches the literal tag that handleBackKey uses to look this fragment up in the
     * FragmentManager.
     */
    public static final String TAG = "DetailsFragment";

	TabHost mTabHost;
    ViewPager mViewPager;
    TabsAdapter mTabsAdapter;
    /**
     * Set in onAttach; the cast there assumes the host is a SherlockFragmentActivity.
     */
    SherlockFragmentActivity mParentActivity = null;
    /**
     * Assigned in onActivityCreated, so it refers to the most recently created instance.
     */
    private static DetailsFragment mThis = null;
	/**
	 * Stays null when the host activity does not implement the interface; onCreateOptionsMenu then
	 * never adds the back item.
	 */
	private OnDetailsFragmentHanlder mOnDetailsFragmentHanlder = null;

	private ListView mDetailsTorrentListView = null;
	/**
	 * Built lazily by onUpdateDownloadProcessFinished and dropped by setDetailsTorrent, so a new
	 * torrent always gets a new one-row adapter.
	 */
	private TorrentListAdapter mDetailsTorrentListAdpater = null;
	/**
	 * Starts as true; while true, handleBackKey and onCreateOptionsMenu use the phone behaviour
	 * even on tablets.
	 */
	private boolean mPrefPhoneDetailsView = true;
    private Torrent mDetailsTorrent = null;
	
	/**
	 * Lets the host activity decide whether the back action appears in the options menu.
	 */
	public interface OnDetailsFragmentHanlder {
		boolean shouldShowDetailsOptionMenus();
	}
	
	/**
	 * Takes no arguments; the torrent arrives later through setDetailsTorrent.
	 */
	static DetailsFragment newInstance() {
		DetailsFragment f = new DetailsFragment();
        return f;
    }
	
	/**
	 * Each tab getter returns null until onCreateView has built mTabsAdapter. The cast relies on
	 * the class that onCreateView registered under the tag.
	 */
	public TorrentFilesFragment getTorrentFilesFragment() {
		return mTabsAdapter == null ? null :
			(TorrentFilesFragment) mTabsAdapter.getItemByTag("files");
	}
	
	public GeneralFragment getTaskGeneralInfoFragment() {
		return mTabsAdapter == null ? null :
			(GeneralFragment) mTabsAdapter.getItemByTag("general");
	}
	
	public TrackerFragment getTrackerFragment() {
		return mTabsAdapter == null ? null :
			(TrackerFragment) mTabsAdapter.getItemByTag("trackers");
	}
	
	public PeersFragment getPeerFragment() {
		return mTabsAdapter == null ? null :
			(PeersFragment) mTabsAdapter.getItemByTag("peers");
	}

	/**
	 * The "logs" tab is registered only if logging was enabled when the view was created.
	 */
	public LogFragment getLogFragment() {
		return mTabsAdapter == null ? null :
			(LogFragment) mTabsAdapter.getItemByTag("logs");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and can add the back item.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = (SherlockFragmentActivity) activity;
        OnDetailsFragmentHanlder listener = null;
        // A host that does not implement the handler interface only logs the ClassCastException,
        // so the fragment still attaches and the listener stays null.
        try {
        	listener = (OnDetailsFragmentHanlder)activity;
        } catch (ClassCastException e) {
        	e.printStackTrace();
        }
        if (listener !=  null)
        	mOnDetailsFragmentHanlder = listener;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mThis = this;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // TabHost.setup() has to run before any tab is added, because this TabHost is not hosted
        // by a TabActivity. The order of the addTab calls sets the tab and page order.
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        mDetailsTorrentListView = (ListView) v.findViewById(R.id.details_torrent);
        mTabHost = (TabHost)v.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager)v.findViewById(R.id.details_pager);
        mTabsAdapter = new TabsAdapter(mParentActivity, mTabHost, mViewPager);
        mTabsAdapter.addTab(mTabHost.newTabSpec("general").setIndicator("General"),
                GeneralFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("files").setIndicator("Files"),
        		TorrentFilesFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("peers").setIndicator("Peers"),
        		PeersFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("trackers").setIndicator("Tracker"),
        		TrackerFragment.class, null);
        // The log tab depends on the flag's value at view creation; toggling logging later does
        // not add or remove the tab.
        if (DroiDownloader.mEnableLogging)
        	mTabsAdapter.addTab(mTabHost.newTabSpec("logs").setIndicator("Logging"),
        			LogFragment.class, null);
        
        // The restore keys match those written in onSaveInstanceState. The null checks skip tabs
        // that were not saved, such as "logs" when logging was off.
        if (savedInstanceState != null) {
        	// Restore the current tab
        	mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        	// Hand the restored tab fragments back to mTabsAdapter
        	Fragment generalFragment = mParentActivity.getSupportFragmentManager().
        			getFragment(savedInstanceState, "general");
            TabsAdapter.TabInfo infoGeneral = mTabsAdapter.getTabInfoByTag("general");
            if (generalFragment != null && infoGeneral != null)
            	infoGeneral.setFragment(generalFragment);
            
        	Fragment filesFragment = mParentActivity.getSupportFragmentManager().
        			getFragment(savedInstanceState, "files");
            TabsAdapter.TabInfo infoFiles = mTabsAdapter.getTabInfoByTag("files");
            if (filesFragment != null && infoFiles != null)
            	infoFiles.setFragment(filesFragment);
            
        	Fragment peersFragment = mParentActivity.getSupportFragmentManager().
        			getFragment(savedInstanceState, "peers");
            TabsAdapter.TabInfo infoPeers = mTabsAdapter.getTabInfoByTag("peers");
            if (peersFragment != null && infoPeers != null)
            	infoPeers.setFragment(peersFragment);
            
        	Fragment trackerFragment = mParentActivity.getSupportFragmentManager().
        			getFragment(savedInstanceState, "trackers");
            TabsAdapter.TabInfo infoTrackers = mTabsAdapter.getTabInfoByTag("trackers");
            if (trackerFragment != null && infoTrackers != null)
            	infoTrackers.setFragment(trackerFragment);
            
        	Fragment logFragment = mParentActivity.getSupportFragmentManager().
        			getFragment(savedInstanceState, "logs");
            TabsAdapter.TabInfo infoLog = mTabsAdapter.getTabInfoByTag("logs");
            if (logFragment != null && infoLog != null)
            	infoLog.setFragment(logFragment);
        } else {
        	// Set the default tab for details view
        	mTabHost.setCurrentTabByTag("files");
        }
        
        return v;
	}
	
	/**
	 * Writes the current tab tag and each existing tab fragment, under the same tag strings that
	 * onCreateView reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Save the current tab into outState
        outState.putString("tab", mTabHost.getCurrentTabTag());
        // Let the FragmentManager save the tab fragment instances
        Fragment fragment = null;
        fragment = mTabsAdapter.getItemByTag("general");
        if (fragment != null)
        	mParentActivity.getSupportFragmentManager().putFragment(outState, "general", fragment);
        fragment = mTabsAdapter.getItemByTag("files");
        if (fragment != null)
        	mParentActivity.getSupportFragmentManager().putFragment(outState, "files", fragment);
        fragment = mTabsAdapter.getItemByTag("peers");
        if (fragment != null)
        	mParentActivity.getSupportFragmentManager().putFragment(outState, "peers", fragment);
        fragment = mTabsAdapter.getItemByTag("trackers");
        if (fragment != null)
        	mParentActivity.getSupportFragmentManager().putFragment(outState, "trackers", fragment);
        fragment = mTabsAdapter.getItemByTag("logs");
        if (fragment != null)
        	mParentActivity.getSupportFragmentManager().putFragment(outState, "logs", fragment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Acts only on phones or while the phone details view is preferred. It also needs both
	 * fragments to be found by tag and the details fragment to be visible. Otherwise it returns
	 * false, so the caller can fall back to default back handling.
	 */
	public boolean handleBackKey() {
		boolean handled = false;
		if (!DroiDownloader.mIsTablet || mPrefPhoneDetailsView) {
			DetailsFragment fragmentDetails = (DetailsFragment) mParentActivity.
					getSupportFragmentManager().findFragmentByTag("DetailsFragment");
			TasksFragment fragmentTasks = (TasksFragment)
					mParentActivity.getSupportFragmentManager().findFragmentByTag("TasksFragment");
			if (fragmentDetails != null && fragmentTasks != null && fragmentDetails.isVisible()) {
				// The task selection is cleared before the switch, so the tasks list does not come
				// back with the old row still selected.
				fragmentTasks.clearSelection();
				
				// Show the tasks fragment and hide the details fragment
				FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
				ft.show(fragmentTasks);
				ft.hide(fragmentDetails);
				// A commit after the activity has saved its state throws IllegalStateException.
				// That exception is swallowed, and the method still reports the key as handled.
				try {
					ft.commit();
				} catch (IllegalStateException e) {
				}
				handled = true;
				// Rebuilds the menu; because this fragment is now hidden, onCreateOptionsMenu
				// leaves out the back item.
				mParentActivity.invalidateOptionsMenu();
			}
		}
		return handled;
	}
	
	/**
	 * Clearing the adapter forces onUpdateDownloadProcessFinished to wrap the new torrent in a
	 * fresh one-item list instead of redrawing the old one.
	 */
	public void setDetailsTorrent(Torrent t) {
		mDetailsTorrent = t;
		mDetailsTorrentListAdpater = null;
		onUpdateDownloadProcessFinished();
	}
	
	public void enableLogging(boolean enabled) {
		// mTabsAdapter exists only after onCreateView.
		if (mTabsAdapter == null)
			return;
		
		LogFragment fragment = (LogFragment) mTabsAdapter.getItemByTag("logs");
	}
	
	/**
	 * Redraws the header row. It does nothing until both a torrent and the list view exist, and it
	 * also does nothing on a phone held in landscape.
	 */
	public void onUpdateDownloadProcessFinished() {
		if (mDetailsTorrent != null && mDetailsTorrentListView != null &&
				(DroiDownloader.mIsTablet || !DroiDownloader.mIsLandscape)) {
			// First call after setDetailsTorrent(t): the adapter is null, so a list of size 1
			// holding t is created and set on the list view. Later calls skip this and only
			// notify.
			if (mDetailsTorrentListAdpater == null) {
				List<Torrent> torrents = new ArrayList<Torrent>();
				torrents.add(mDetailsTorrent);
				mDetailsTorrentListAdpater = new TorrentListAdapter(mParentActivity,
						torrents, null, null);
				mDetailsTorrentListView.setAdapter(mDetailsTorrentListAdpater);
			}
			mDetailsTorrentListAdpater.notifyDataSetChanged();
			mDetailsTorrentListView.invalidate();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Each early return leaves the menu without the back item: a tablet not using the phone
		// layout, a hidden fragment, or a host that says no.
		if (DroiDownloader.mIsTablet && !mPrefPhoneDetailsView)
			return;
		if(!isVisible())
			return;
	    boolean showMenus = false;
	    if (mOnDetailsFragmentHanlder != null)
	    	showMenus = mOnDetailsFragmentHanlder.shouldShowDetailsOptionMenus();
		
	    if (!showMenus)
	    	return;
		
		// Id 202 is the value onOptionsItemSelected checks; it is also used as the ordering value.
		MenuItem miAdd = menu.add(0, 202, 202, R.string.back);
		miAdd.setIcon(R.drawable.ic_back_holo_dark);
		miAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    // The back item only triggers handleBackKey. The method still returns the superclass
	    // result rather than whether the back action was handled.
	    case 202:
	    	handleBackKey();
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
    /**
     * General tab: shows name, save path, size, hash, pieces, creator, date and comment from cache
     * fields. The caches are filled by updateTaskInfo and survive recreation through the saved
     * state, so the view can be redrawn before new data arrives. For HTTP downloads, the
     * torrent-only rows are hidden and the URL is shown in place of the comment.
     */
    public static class GeneralFragment extends SherlockFragment {
    	private String TAG = "GeneralFragment";
    	private TextView mNametView = null;
    	private TextView mSavePathView = null;
    	private TextView mTotalSizeView = null;
    	private TextView mHashView = null;
    	private TextView mPiecesView = null;
    	private TextView mCreatorView = null;
    	private TextView mCreateDateView = null;
    	private TextView mCommentView = null;
    	private TextView mHashViewLabel = null;
    	private TextView mPiecesViewLabel = null;
    	private TextView mCreatorViewLabel = null;
    	private TextView mCreateDateViewLabel = null;
    	private TextView mCommentViewLabel = null;
    	
    	/**
    	 * The cache fields hold the last values given to updateTaskInfo, and updateGeneralView
    	 * draws only from them.
    	 */
    	private String mCacheitemId = "";
    	private String mCacheTorrentPath = "";
    	private String mCacheitemTitle = "";
    	private long mCacheTotalSize = 0;
    	private long mCachePieceLength = 0;
    	private int mCacheNumPieces = 0;
    	private String mCacheCreator = "";
    	private String mCacheCreateDate = "";
    	private String mCacheItemDesc = "";
    	/**
    	 * Filled from the torrent's getLocationDir rather than from an updateTaskInfo argument.
    	 */
    	String mCacheSavepath = "";
    	SherlockFragmentActivity mParentActivity = null;
    	private Torrent mDetailsTorrent = null;

        static GeneralFragment newInstance(int num) {
        	GeneralFragment f = new GeneralFragment();

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = (SherlockFragmentActivity) activity;
        }
        
        /**
         * mCacheitemId is not written here. After recreation it keeps its initial value, so
         * onCreateView's check asks for a refresh.
         */
        @Override
    	public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		outState.putString("mCacheTorrentPath", mCacheTorrentPath);
    		outState.putString("mCacheitemTitle", mCacheitemTitle);
    		outState.putLong("mCacheTotalSize", mCacheTotalSize);
    		outState.putLong("mCachePieceLength", mCachePieceLength);
    		outState.putInt("mCacheNumPieces", mCacheNumPieces);
    		outState.putString("mCacheCreator", mCacheCreator);
    		outState.putString("mCacheCreateDate", mCacheCreateDate);
    		outState.putString("mCacheItemDesc", mCacheItemDesc);
    		outState.putString("mCacheSavepath", mCacheSavepath);
    	}

        /**
         * Opens FilesActivity with INIT_DIR set to the folder to show. A directory is passed as
         * is; anything else is cut at its last '/'. For example, an existing file
         * "/sdcard/dl/a.mp4" becomes "/sdcard/dl". A missing path without any '/' becomes empty
         * because of the Math.max guard.
         */
        final void locateFilePath(String path) {
        	if( path != null) {
        		// Strip the last path segment unless it is a directory
        		File file = new File(path);
        		int index = 0;
        		if (file.isDirectory()) {
        		} else if (file.isFile()) {
        			index = path.lastIndexOf("/");
        			path = path.substring(0, index);
        		} else {
        			index = path.lastIndexOf("/");
        			path = path.substring(0, Math.max(index, 0));
        		}
        		Intent filesIntent = new Intent();
        		filesIntent.putExtra("INIT_DIR", path);
        		filesIntent.setClass(mParentActivity, FilesActivity.class);
        		startActivity(filesIntent);
        	}
        }

        /**
         * The views must be assigned before updateGeneralView runs, since it writes to all of them
         * without null checks.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	View v = inflater.inflate(R.layout.general_fragment, container, false);
        	mNametView = (TextView) v.findViewById(R.id.torrent_name);
        	mSavePathView = (TextView) v.findViewById(R.id.torrent_save_path);
        	mTotalSizeView = (TextView) v.findViewById(R.id.torrent_size);
        	mHashView = (TextView) v.findViewById(R.id.torrent_hash);
        	mPiecesView = (TextView) v.findViewById(R.id.torrent_pieces);
        	mCreatorView = (TextView) v.findViewById(R.id.torrent_creator);
        	mCreateDateView = (TextView) v.findViewById(R.id.torrent_create_date);
        	mCommentView = (TextView) v.findViewById(R.id.torrent_comment);
        	mHashViewLabel = (TextView) v.findViewById(R.id.torrent_hash_label);
        	mPiecesViewLabel = (TextView) v.findViewById(R.id.torrent_pieces_label);
        	mCreatorViewLabel = (TextView) v.findViewById(R.id.torrent_creator_label);
        	mCreateDateViewLabel = (TextView) v.findViewById(R.id.torrent_create_date_label);
        	mCommentViewLabel = (TextView) v.findViewById(R.id.torrent_comment_label);
        	
        	// Setup handler for recording touches
        	mSavePathView.setOnTouchListener(mSavePathClickListener);
                	
        	// These keys mirror onSaveInstanceState; the cache then repaints the view without
        	// waiting for a new updateTaskInfo.
        	if (savedInstanceState != null) {
            	mCacheTorrentPath = savedInstanceState.getString("mCacheTorrentPath");
        		mCacheitemTitle = savedInstanceState.getString("mCacheitemTitle");
        		mCacheTotalSize = savedInstanceState.getLong("mCacheTotalSize");
        		mCachePieceLength = savedInstanceState.getLong("mCachePieceLength");
        		mCacheNumPieces = savedInstanceState.getInt("mCacheNumPieces");
        		mCacheCreator = savedInstanceState.getString("mCacheCreator");
        		mCacheCreateDate = savedInstanceState.getString("mCacheCreateDate");
        		mCacheItemDesc = savedInstanceState.getString("mCacheItemDesc");
        		mCacheSavepath = savedInstanceState.getString("mCacheSavepath");
        	}
        	
        	// With no torrent or no cached id, the tasks fragment is asked to refresh, so updated
        	// data can be pushed back into this tab.
        	if( mDetailsTorrent == null || mCacheitemId == null || mCacheitemId.length() == 0) {
        		TasksFragment taskFragment = (TasksFragment) mParentActivity.
    					getSupportFragmentManager().findFragmentByTag("TasksFragment");
        		if (taskFragment != null)
        			taskFragment.refreshViewTorrent();
        	}
        	
        	updateGeneralView();
        	
            return v;
        }

		/**
		 * Called only from onCreateView and from updateTaskInfo after its mNametView check, so the
		 * view fields are set whenever it runs.
		 */
		private void updateGeneralView() {
			mHashView.setText(mCacheitemId);
        	mNametView.setText(mCacheitemTitle);
        	// Show the savepath as a blue underlined link
        	if (mCacheSavepath != null) {
                SpannableString blueSpannable= new SpannableString(mCacheSavepath);
                // The opaque blue colour and the underline span the whole path, so it looks like a
                // link that goes with the touch listener on this view.
                blueSpannable.setSpan(new ForegroundColorSpan(0xFF33B5E5), 0, mCacheSavepath.length(), 0);
                blueSpannable.setSpan(new UnderlineSpan(), 0, mCacheSavepath.length(), 0);
                mSavePathView.setText(blueSpannable);
        	} else
        		mSavePathView.setText(mCacheSavepath);
        	// A negative size leaves the previous text in place.
        	if (mCacheTotalSize >= 0)
        		mTotalSizeView.setText(MyUtils.fileSizeToString(mCacheTotalSize));
        	// The pieces row is written only for a positive count, formatted as count x piece
        	// size, e.g. "1200 x " followed by the formatted size of 262144.
        	if (mCacheNumPieces > 0)
        		mPiecesView.setText(mCacheNumPieces + " x " +
        			MyUtils.fileSizeToString(mCachePieceLength));
        	mCreatorView.setText(mCacheCreator);
        	mCreateDateView.setText(mCacheCreateDate);
        	mCommentView.setText(mCacheItemDesc);
        	
        	// Handle http downloads
        	if (mDetailsTorrent != null && mDetailsTorrent.isHttp()) {
        		// Some elements are not meaningful for http downloads
        		mHashViewLabel.setVisibility(View.INVISIBLE);
        		mPiecesViewLabel.setVisibility(View.INVISIBLE);
        		mCreatorViewLabel.setVisibility(View.INVISIBLE);
        		mCreateDateViewLabel.setVisibility(View.INVISIBLE);
        		// Show the download url in place of the comment
        		mCommentView.setText(mDetailsTorrent.getUrl());
        		mHashView.setText("");
        	}
		}
        
        /**
         * Only stores the torrent; the screen changes at the next updateTaskInfo or view creation.
         */
        public void setDetailsTorrent(Torrent torrent) {
        	mDetailsTorrent = torrent;
        }
        
        public Torrent getDetailsTorrent() {
        	return mDetailsTorrent;
        }
        
        /**
         * Ignored until the view exists and a torrent has been set, so values that arrive early
         * are dropped rather than cached. The int pieceLength is widened into the long cache
         * field.
         */
        public void updateTaskInfo(String torrentPath, String itemId, String itemTitle,
        		long totalSize, int pieceLength, int numPieces, String creator, String createDate,
        		String itemDesc) {
        	if( mNametView != null && mDetailsTorrent != null) {
            	mCacheitemId = itemId;
            	mCacheTorrentPath = torrentPath;
            	mCacheitemTitle = itemTitle;
            	mCacheTotalSize = totalSize;
            	mCachePieceLength = pieceLength;
            	mCacheNumPieces = numPieces;
            	mCacheCreator = creator;
            	mCacheCreateDate = createDate;
            	mCacheItemDesc = itemDesc;
            	mCacheSavepath = mDetailsTorrent.getLocationDir();
            	
            	updateGeneralView();
        	}
        }
        
        /**
         * Only the displayed text is blanked; the cache fields keep their values, and a later
         * updateGeneralView repaints them.
         */
        public void clearView() {
        	if(mNametView != null) {
        		mNametView.setText("");
            	mSavePathView.setText("");
            	mTotalSizeView.setText("");
            	mHashView.setText("");
            	mPiecesView.setText("");
            	mCreatorView.setText("");
            	mCreateDateView.setText("");
            	mCommentView.setText("");
        	}
        }
        
        /**
         * Emptiness is judged by the cached id alone.
         */
        public boolean isEmptyList() {
        	return mCacheitemId == null || mCacheitemId.length() == 0;
        }

        /**
         * Created with the instance, before onCreateView attaches it to the save-path view.
         */
        private View.OnTouchListener mSavePathClickListener = new GeneralFragmentTouchListener(this);
    }
    
    /**
     * Trackers tab. The list adapter is created on attach, so updates can land before the view
     * exists. Data arrives in three ways: a full replacement (updateTrackerInfo), a single
     * insert-or-update by tracker index (updateTrackerInfo2), and a batch that updates in place
     * when the list matches and otherwise rebuilds (updateTrackerInfoEx).
     */
    public static class TrackerFragment extends SherlockFragment {
    	private String TAG = "TrackerFragment";
        
        SherlockFragmentActivity mParentActivity = null;
    	private View mMainView = null;
    	private ListView mListView = null;
    	private TrackerListAdapter mTrackerListAdapter = null;
    	private ImageButton mEditTrackerButton = null;
    	private Torrent mDetailsTorrent = null;
    	
    	private static final int MENU_NEW_TRACKER_ID = 1;
    	private static final int MENU_EDIT_TRACKER_ID = 2;
    	private static final int MENU_REMOVE_TRACKER_ID = 3;
    	private static final int MENU_SAVE_TRACKER_ID = 4;
    	private static final int MENU_SET_TRACKER_LOGIN_ID = 5;

        static TrackerFragment newInstance() {
        	TrackerFragment f = new TrackerFragment();
            return f;
        }
        
        /**
         * A new empty adapter is made on each attach, so trackers loaded before a detach are not
         * kept.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = (SherlockFragmentActivity) activity;
            List<Tracker> tempList = new ArrayList<Tracker>();
            mTrackerListAdapter =
            		new TrackerListAdapter(mParentActivity, tempList, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	// setLayerType is available only from Honeycomb, hence the version check around the
        	// hardware layer.
        	mMainView = inflater.inflate(R.layout.tracker_fragment, container, false);
        	mMainView.setDrawingCacheEnabled(true);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        	}

        	mListView = (ListView) mMainView.findViewById(R.id.tracker_list_id);
        	mListView.setAdapter(mTrackerListAdapter);
        	mEditTrackerButton= (ImageButton) mMainView.findViewById(R.id.edit_trackers_id);
        	initViewHandlers();

    		// The refresh request covers both the case with no torrent and the case of an empty
    		// tracker list.
    		if (mDetailsTorrent == null || (mTrackerListAdapter != null && 
    				mTrackerListAdapter.getCount() == 0)) {
        		TasksFragment taskFragment = (TasksFragment) mParentActivity.
    					getSupportFragmentManager().findFragmentByTag("TasksFragment");
        		if (taskFragment != null)
        			taskFragment.refreshViewTorrent();
        	}
        	onUpdateDownloadProcessFinished();
        	return mMainView;
        }

        private void initViewHandlers() {
        	mEditTrackerButton.setOnClickListener(new TrackerFragmentEditClickListener(this));
        }
        
        /**
         * Returns false only when there is no adapter. Any existing editor dialog is removed in
         * the same transaction that shows the new one, so only one exists under the tag. The
         * back-stack entry lets Back dismiss it.
         */
        final boolean showEditTrackerFragment() {
        	if (mTrackerListAdapter == null)
        		return false;
        	
        	FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        	Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("EditTrackersFragment");
        	if (prev != null) {
        		ft.remove(prev);
        	}
        	ft.addToBackStack(null);
        	EditTrackersFragment editFragment =  EditTrackersFragment.newInstance();
        	editFragment.setDetailsTorrent(mDetailsTorrent);
        	editFragment.setInitTrackers(mTrackerListAdapter.getAllItems());
        	// show() commits the transaction; a commit after the state is saved throws
        	// IllegalStateException. That exception is ignored, and true is still returned.
        	try {
        		editFragment.show(ft, "EditTrackersFragment");
        	} catch (IllegalStateException e) {
        		
        	}
        	return true;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
    	/**
    	 * Replaces the whole list. The loop position becomes the tracker index, and type, status
    	 * and next are zero. trackerTierList must be at least as long as trackerUrlList.
    	 */
    	public void updateTrackerInfo(final String torrentId, String[] trackerUrlList,
    			int[] trackerTierList) {
        	if (mTrackerListAdapter == null || trackerUrlList == null)
        		return;
        	
    		List<Tracker> tempList = new ArrayList<Tracker>();
        	for (int i = 0; i < trackerUrlList.length; i++) {
        		Tracker tr = new Tracker(torrentId, i, trackerUrlList[i],
        				trackerTierList[i], 0, 0, 0);
        		tempList.add(tr);
        	}
        	mTrackerListAdapter.replace(tempList);
        	mTrackerListAdapter.notifyDataSetChanged();
        	
        	if (mListView != null)
        		mListView.invalidate();
    	}
    	
    	/**
    	 * Linear search by tracker index. A new index adds an entry that uses details as its URL.
    	 * An existing index updates only tier, type, status and next, so its URL stays as first
    	 * seen. The list redraws on the next onUpdateDownloadProcessFinished.
    	 */
    	public void updateTrackerInfo2(final String torrentId, final String details,
    			final int index, final int type, final int status, final int tier,
    			final long next) {
        	if (mTrackerListAdapter == null || torrentId == null)
        		return;
        	
        	Tracker peerExisting = null;
        	for (int i = 0; i < mTrackerListAdapter.getCount(); i++) {
        		Tracker f = mTrackerListAdapter.getItem(i);
        		if (f.getTrackerIndex() == index) {
        			peerExisting = f;
        			break;
        		}
        	}
        	
        	if (peerExisting == null) {
        		Tracker tr = new Tracker(torrentId, index, details, tier, type, status, next);
        		mTrackerListAdapter.add(tr);
        	} else {
        		peerExisting.updateValues(tier, type, status, next);
        	}
    	}

    	/**
    	 * All arrays are read at indexList's positions, so they need at least indexList.length
    	 * entries. The in-place path needs the same count, and the same index and URL at every
    	 * position, e.g. adapter [0:a, 1:b] versus incoming [0:a, 1:c]. In that example position 0
    	 * is updated, then position 1 fails, and the whole list is cleared and rebuilt.
    	 */
    	public void updateTrackerInfoEx(final String torrentId, String[] detailsList,
    			int[] indexList, int[] typeList, int[] statusList, int[] tierList, long[] nextList) {
        	if (mTrackerListAdapter == null)
        		return;
        	
        	boolean needResetView = false;
        	if (indexList.length == mTrackerListAdapter.getCount()) {
        		for (int i = 0; i < indexList.length; i++) {
                	Tracker t = mTrackerListAdapter.getItem(i);
                	if (t.getTrackerIndex() != indexList[i] ||
                			!t.getTrackerUrl().equals(detailsList[i])) {
                		needResetView = true;
                		break;
                	}
                	t.updateValues(tierList[i], typeList[i], statusList[i], nextList[i]);
                }
        	} else {
        		needResetView = true;
        	}
        	
        	if (needResetView) {
            	mTrackerListAdapter.clear();
                for (int i = 0; i < indexList.length; i++) {
                	Tracker tr = new Tracker(torrentId, indexList[i], detailsList[i], tierList[i],
                			typeList[i], statusList[i], nextList[i]);
                	mTrackerListAdapter.add(tr);
                }
        	}
    	}
    	
    	/**
    	 * Does nothing before the view exists, because mListView is null then.
    	 */
    	public void onUpdateDownloadProcessFinished() {
        	if (mTrackerListAdapter == null || mListView == null)
        		return;
        	
        	mTrackerListAdapter.notifyDataSetChanged();
        	mListView.invalidate();
    	}
    	
    	public void clearView() {
    		if (mTrackerListAdapter != null) {
    			mTrackerListAdapter.clear();
    			onUpdateDownloadProcessFinished();
    		}
    	}
    	
    	/**
    	 * Forwards the new torrent to an open editor dialog, so edits apply to the torrent now
    	 * shown. mParentActivity must already be set by onAttach.
    	 */
    	public void setDetailsTorrent(Torrent torrent) {
    		mDetailsTorrent = torrent;
    		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("EditTrackersFragment");
    		if (prev != null) {
    			EditTrackersFragment currentFragment = (EditTrackersFragment) prev;
    			currentFragment.setDetailsTorrent(mDetailsTorrent);
    		}
    	}
    	
    	public boolean isEmptyList() {
    		return mTrackerListAdapter == null || mTrackerListAdapter.getCount() == 0;
    	}
    	
        private boolean handleContextMenuClick(int menuId, List<Tracker> selections) {
        	boolean handled = true;
        	switch (menuId) {
        	case MENU_NEW_TRACKER_ID:
        	{
        		break;
        	}
        	case MENU_EDIT_TRACKER_ID:
        	{
        		break;
        	}
        	case MENU_REMOVE_TRACKER_ID:
        	{
        		break;
        	}
        	case MENU_SAVE_TRACKER_ID:
        	{
        		break;
        	}
        	case MENU_SET_TRACKER_LOGIN_ID:
        	{
        		break;
        	}
        	default:
        		handled = false;
        		break;
        	}
        	return handled;
        }

        @Override
        public boolean onContextItemSelected(android.view.MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }
    
    /**
     * Peers tab. Batch updates either refresh entries in place or rebuild the list and sort it
     * with the chosen order. Single updates insert or update one peer by index. The pause checkbox
     * and the sort bar are wired in onCreateView.
     */
    public static class PeersFragment extends SherlockFragment {
    	private String TAG = "PeersFragment";
        
        SherlockFragmentActivity mParentActivity = null;
        private View mMainView = null;
        private ListView mListView = null;
        PeerListAdapter mPeerListAdapter = null;
        CheckBox mPauseUpdateCheckBox = null;
        /**
         * Checked only by updatePeersInfoEx; updatePeersInfo still applies while paused.
         */
        boolean mIsPausedUpdate = false;
        
        /**
         * Normal ids run from 1 to 8; each reversed id below is its normal id plus 10. The same
         * ids are used for the ActionItems and by PeerComparator.
         */
        private static final int MENU_SORT_ALPHA_ID = 1;
        private static final int MENU_SORT_TYPE_ID = 2;
        private static final int MENU_SORT_STATUS_ID = 3;
        private static final int MENU_SORT_DOWN_RATE_ID = 4;
        private static final int MENU_SORT_UP_RATE_ID = 5;
        private static final int MENU_SORT_HEALTH_ID = 6;
        private static final int MENU_SORT_DOWNLOADED_ID = 7;
        private static final int MENU_SORT_UPLOADED_ID = 8;
        /**
         * Applied after each rebuild in updatePeersInfoEx; in-place updates do not re-sort, so the
         * order can drift from the criterion until the next rebuild.
         */
        int mCurrentSort = MENU_SORT_ALPHA_ID;
        
        private static final int MENU_SORT_ALPHA_ID_R = 11;
        private static final int MENU_SORT_TYPE_ID_R = 12;
        private static final int MENU_SORT_STATUS_ID_R = 13;
        private static final int MENU_SORT_DOWN_RATE_ID_R = 14;
        private static final int MENU_SORT_UP_RATE_ID_R = 15;
        private static final int MENU_SORT_HEALTH_ID_R = 16;
        private static final int MENU_SORT_DOWNLOADED_ID_R = 17;
        private static final int MENU_SORT_UPLOADED_ID_R = 18;
        
        /**
         * Built lazily by initSortQuickActionsBar and reused afterwards.
         */
        ToolActionBar mSortActionBar = null;

        static PeersFragment newInstance() {
        	PeersFragment f = new PeersFragment();
            return f;
        }
        
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = (SherlockFragmentActivity) activity;

            List<Peer> tempList = new ArrayList<Peer>();
            mPeerListAdapter = new PeerListAdapter(mParentActivity, tempList);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	mMainView = inflater.inflate(R.layout.peers_fragment, container, false);
        	mMainView.setDrawingCacheEnabled(true);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        	}
        	
        	// Both handlers look up views in mMainView, so they must run after the inflate above.
        	initToolbarHanlder();
        	initPauseUpdateHandler();
        	mListView = (ListView) mMainView.findViewById(R.id.peer_list_id);
        	mListView.setAdapter(mPeerListAdapter);
        	onUpdateDownloadProcessFinished();

        	return mMainView;
        }

		private void initToolbarHanlder() {
			final ImageButton buttonSort = (ImageButton) mMainView.
					findViewById(R.id.peers_sort_id);
			buttonSort.setOnClickListener(new PeersFragmentSortClickListener(this, buttonSort));
		}
		
		private void initPauseUpdateHandler() {
			mPauseUpdateCheckBox = (CheckBox) mMainView.
					findViewById(R.id.pause_update_id);
			mPauseUpdateCheckBox.setOnClickListener(new PeersFragmentPauseClickListener(this));
		}
		
		/**
		 * Ignored while updates are paused. With the same count and the same IP at every position,
		 * rates, totals, progress and status are refreshed in place. Any other case rebuilds the
		 * list and re-sorts it. All arrays need at least peerIndexList.length entries.
		 */
		public void updatePeersInfoEx(final String torrentId, int[] peerIndexList,
				String[] peerIPList, String[] countryList, int[] dlrateList, int[] uprateList,
				long[] downloadedList, long[] uploadedList, int[] progressList,
				String[] clientList, int[] typeList, int[] statusList) {
			if(mPeerListAdapter == null || mIsPausedUpdate)
				return;
						
			boolean needResetView = false;
			if (peerIndexList.length == mPeerListAdapter.getCount()) {
				for (int i = 0; i < peerIndexList.length; i++) {
                	Peer f = mPeerListAdapter.getItem(i);
                	if (!f.getPeerIP().equals(peerIPList[i])) {
                		needResetView = true;
                		break;
                	}
                	f.updateValues(dlrateList[i], uprateList[i], downloadedList[i],
                			uploadedList[i], progressList[i], statusList[i]);
                }
			} else {
				needResetView = true;
			}
			
			if (needResetView) {
				mPeerListAdapter.clear();
	        	for (int i = 0; i < peerIndexList.length; i++) {
	        		// Rebuilt peers get a null country, and client and type are set only here, not
	        		// by the in-place path.
	        		Peer p = new Peer(torrentId, peerIndexList[i], peerIPList[i], null,
	        				dlrateList[i], uprateList[i], downloadedList[i],
	        				uploadedList[i], progressList[i], clientList[i], typeList[i],
	        				statusList[i]);
	        		mPeerListAdapter.add(p);
	        	}
	        	
	        	sortPeers(mPeerListAdapter, mCurrentSort);
			}
		}
		
		public void updatePeersInfo(final String torrentId, final int peerIndex, final String peerIP,
				final String country, final int dlrate, final int uprate, final String client,
				final int type, final int status) {
			if(mPeerListAdapter == null)
				return;
			
			// Index 0 clears the list first, so a run of calls starting at 0 replaces the previous
			// peer set.
			if (peerIndex == 0) {
				mPeerListAdapter.clear();
			}
			Peer peerExisting = null;
			for (int i = 0; i < mPeerListAdapter.getCount(); i++) {
        		Peer f = mPeerListAdapter.getItem(i);
        		if (f.getPeerIndex() == peerIndex) {
        			peerExisting = f;
        			break;
        		}
        	}
			
			if (peerExisting == null) {
				// Peers added here start with zero downloaded, uploaded and progress values, and
				// updates also reset those three to zero.
				Peer p = new Peer(torrentId, peerIndex, peerIP, country, dlrate, uprate, 0, 0, 0, client, type, status);
				mPeerListAdapter.add(p);
			} else {
				peerExisting.updateValues(dlrate, uprate, 0, 0, 0, status);
			}
		}
    	
    	public void onUpdateDownloadProcessFinished() {
    		if (mPeerListAdapter == null || mListView == null)
    			return;
    		
    		mPeerListAdapter.notifyDataSetChanged();
    		mListView.invalidate();
    	}
		
		public void clearView() {
			if (mPeerListAdapter != null) {
				mPeerListAdapter.clear();
    			onUpdateDownloadProcessFinished();
			}
		}
		
		/**
		 * Builds the sort bar once: eight normal items, then eight reversed ones. Each label is
		 * the normal or reverse prefix string followed by the criterion string. The third
		 * constructor argument is 0 when mPrefTheme is 1 and 1 otherwise.
		 */
		final void initSortQuickActionsBar() {
			if (mSortActionBar != null)
				return;
			
			ActionItem sortAlpha = new ActionItem(MENU_SORT_ALPHA_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_ip), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortType = new ActionItem(MENU_SORT_TYPE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortStatus = new ActionItem(MENU_SORT_STATUS_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_status), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortDownRate = new ActionItem(MENU_SORT_DOWN_RATE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_down_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortUpRate = new ActionItem(MENU_SORT_UP_RATE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_up_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortHealth = new ActionItem(MENU_SORT_HEALTH_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_health), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortDownloaded = new ActionItem(MENU_SORT_DOWNLOADED_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_downloaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortUploaded= new ActionItem(MENU_SORT_UPLOADED_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_uploaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			ActionItem sortAlphaR = new ActionItem(MENU_SORT_ALPHA_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_ip), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortTypeR = new ActionItem(MENU_SORT_TYPE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortStatusR = new ActionItem(MENU_SORT_STATUS_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_status), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortDownRateR = new ActionItem(MENU_SORT_DOWN_RATE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_down_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortUpRateR = new ActionItem(MENU_SORT_UP_RATE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_up_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortHealthR = new ActionItem(MENU_SORT_HEALTH_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_health), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortDownloadedR = new ActionItem(MENU_SORT_DOWNLOADED_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_downloaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortUploadedR = new ActionItem(MENU_SORT_UPLOADED_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_uploaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			mSortActionBar = new ToolActionBar(mParentActivity, 
					1, DroiDownloader.mPrefTheme == 1 ? 0 : 1);
			mSortActionBar.addActionItem(sortAlpha);
			mSortActionBar.addActionItem(sortType);
			mSortActionBar.addActionItem(sortStatus);
			mSortActionBar.addActionItem(sortDownRate);
			mSortActionBar.addActionItem(sortUpRate);
			mSortActionBar.addActionItem(sortHealth);
			mSortActionBar.addActionItem(sortDownloaded);
			mSortActionBar.addActionItem(sortUploaded);
			
			mSortActionBar.addActionItem(sortAlphaR);
			mSortActionBar.addActionItem(sortTypeR);
			mSortActionBar.addActionItem(sortStatusR);
			mSortActionBar.addActionItem(sortDownRateR);
			mSortActionBar.addActionItem(sortUpRateR);
			mSortActionBar.addActionItem(sortHealthR);
			mSortActionBar.addActionItem(sortDownloadedR);
			mSortActionBar.addActionItem(sortUploadedR);
			
			mSortActionBar.setOnActionItemClickListener(new PeersFragmentSortItemClickListener(this));
			mSortActionBar.setOnDismissListener(new PeersFragmentSortDismissListener(this));
		}
		
		/**
		 * Sorts the adapter's item list and hands it back through replace. Collections.sort throws
		 * IllegalArgumentException when it detects an inconsistent comparator; that error is only
		 * logged and leaves the order as it is.
		 */
		final void sortPeers(PeerListAdapter peerListAdapter, int sortBy) {
			if(peerListAdapter == null)
				return;
			
			List<Peer> peers = peerListAdapter.getAllItems();
			try {
				Collections.sort(peers, new PeerComparator(sortBy));
				peerListAdapter.replace(peers);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
    	
    	/**
    	 * Normal ids put larger values first, and reversed ids put smaller values first. For
    	 * example, progress 80 against 20 under the health sort gives 20 - 80 = -60, so the peer
    	 * at 80 comes first. Unknown ids fall back to ascending IP order.
    	 */
    	public static class PeerComparator implements Comparator<Peer> {
    		int sortBy;
    		
    		public PeerComparator(int sortBy) {
    			this.sortBy = sortBy;
    		}
    		
    		@Override
    	    public int compare(Peer p1, Peer p2) {
    			int ret = 0;
    	    	switch (sortBy) {
        	    case MENU_SORT_ALPHA_ID:
        	    	ret = 0 - p1.getPeerIP().toLowerCase().compareTo(p2.getPeerIP().toLowerCase());
        	    	break;
        	    case MENU_SORT_HEALTH_ID:
        	    	if( p1.getProgress() != p2.getProgress())
        	    		ret = p2.getProgress() - p1.getProgress();
        	    	break;
        	    case MENU_SORT_TYPE_ID:
        	    	if( p1.getType() != p2.getType())
        	    		ret = p2.getType() - p1.getType();
        	    	break;
        	    case MENU_SORT_STATUS_ID:
        	    	if( p1.getStatus() != p2.getStatus())
        	    		ret = p2.getStatus() - p1.getStatus();
        	    	break;
        	    case MENU_SORT_DOWN_RATE_ID:
        	    	if( p1.getDlRate() != p2.getDlRate())
        	    		ret = p2.getDlRate() - p1.getDlRate();
        	    	break;
        	    case MENU_SORT_UP_RATE_ID:
        	    	if( p1.getUpRate() != p2.getUpRate())
        	    		ret = p2.getUpRate() - p1.getUpRate();
        	    	break;
        	    case MENU_SORT_DOWNLOADED_ID:
        	    	if( p1.getDownloaded() != p2.getDownloaded())
        	    		ret = p2.getDownloaded() > p1.getDownloaded() ? 1 : -1;
        	    	break;
        	    case MENU_SORT_UPLOADED_ID:
        	    	if( p1.getUploaded() != p2.getUploaded())
        	    		ret = p2.getUploaded() > p1.getUploaded() ? 1 : -1;
        	    	break;
        	    case MENU_SORT_ALPHA_ID_R:
        	    	ret = p1.getPeerIP().toLowerCase().compareTo(p2.getPeerIP().toLowerCase());
        	    	break;
        	    case MENU_SORT_HEALTH_ID_R:
        	    	if( p1.getProgress() != p2.getProgress())
        	    		ret = p1.getProgress() - p2.getProgress();
        	    	break;
        	    case MENU_SORT_TYPE_ID_R:
        	    	if( p1.getType() != p2.getType())
        	    		ret = p1.getType() - p2.getType();
        	    	break;
        	    case MENU_SORT_STATUS_ID_R:
        	    	if( p1.getStatus() != p2.getStatus())
        	    		ret = p1.getStatus() - p2.getStatus();
        	    	break;
        	    case MENU_SORT_DOWN_RATE_ID_R:
        	    	if( p1.getDlRate() != p2.getDlRate())
        	    		ret = p1.getDlRate() - p2.getDlRate();
        	    	break;
        	    case MENU_SORT_UP_RATE_ID_R:
        	    	if( p1.getUpRate() != p2.getUpRate())
        	    		ret = p1.getUpRate() - p2.getUpRate();
        	    	break;
        	    case MENU_SORT_DOWNLOADED_ID_R:
        	    	if( p1.getDownloaded() != p2.getDownloaded())
        	    		ret = p1.getDownloaded() > p2.getDownloaded() ? 1 : -1;
        	    	break;
        	    case MENU_SORT_UPLOADED_ID_R:
        	    	if( p1.getUploaded() != p2.getUploaded())
        	    		ret = p1.getUploaded() > p2.getUploaded() ? 1 : -1;
        	    	break;
        	    default:
        	    	ret = p1.getPeerIP().toLowerCase().compareTo(p2.getPeerIP().toLowerCase());
        	    	break;
    	    	}
    			
    			return ret;
    	    }
    	}
    }

    /**
     * Log tab. The text comes from aDownloaderLogging.txt in the default download folder, or from
     * the saved state after recreation. New messages are appended, and the oldest line is dropped
     * once the line counter passes the limit. The pause checkbox stops the view from following new
     * text, while mCurrentLog keeps growing.
     */
    public static class LogFragment extends SherlockFragment {
    	private static final int MENU_COPY_ALL_ID = 1;
    	private String TAG = "LogFragment";
        
        SherlockFragmentActivity mParentActivity = null;
		private View mMainView = null;
        TextView mLogView = null;
        ScrollView mScroller = null;
        CheckBox mPauseScrollCheckBox = null;
        private ImageButton mClearButton = null;
        private Torrent mDetailsTorrent = null;
        /**
         * Written to the saved state and restored in onCreateView.
         */
        String mCurrentLog = "";
        /**
         * Counts AddLog calls only; lines read from the file are not counted.
         */
        private int mCurrentLines = 0;
        private int mPrefMaxLogLines = 50;
        
        static LogFragment newInstance() {
        	LogFragment f = new LogFragment();
            return f;
        }
        
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = (SherlockFragmentActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	mMainView = inflater.inflate(R.layout.log_fragment, container, false);
        	
        	mLogView = (TextView) mMainView.findViewById(R.id.log_view_id);
        	mPauseScrollCheckBox = (CheckBox) mMainView.findViewById(R.id.pause_scroll_id);
        	mClearButton = (ImageButton) mMainView.findViewById(R.id.clear_logs_id);
        	mScroller = (ScrollView) mMainView.findViewById(R.id.log_scroller);
        	initViewHandlers();
        	
        	// A restored bundle wins over re-reading the file. The path gets a trailing slash if
        	// needed, e.g. "/sdcard/dl" becomes "/sdcard/dl/aDownloaderLogging.txt".
        	if (savedInstanceState != null) {
        		mCurrentLog = savedInstanceState.getString("mCurrentLog");
        	} else if (DroiDownloader.mEnableLogging) {
        		String logPath = DroiDownloader.mPrefDefaultDownloadPath;
        		if(!logPath.endsWith("/"))
        			logPath += "/";
        		mCurrentLog = MyUtils.readStringFile(logPath + "aDownloaderLogging.txt");
        	}
        	
        	mLogView.setText(mCurrentLog);
        	// Scrolls to the end so the newest entries are visible.
        	mScroller.fullScroll(View.FOCUS_DOWN);

        	return mMainView;
        }

		private void initViewHandlers() {
			mPauseScrollCheckBox.setOnClickListener(new LogFragmentScrollClickListener(this));
			
			mClearButton.setOnClickListener(new LogFragmentClearClickListener(this));

		}
		
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        
    	/**
    	 * A null or HTTP torrent is stored without touching the log. Otherwise the in-memory log
    	 * is replaced by the file contents when logging is on. The view is repainted only when the
    	 * checkbox exists and is not checked; both views are assigned together in onCreateView.
    	 */
    	public void setDetailsTorrent(Torrent t) {
    		mDetailsTorrent = t;
    		if ( mDetailsTorrent == null || t.isHttp())
    			return;
    		
    		if (DroiDownloader.mEnableLogging) {
        		String logPath = DroiDownloader.mPrefDefaultDownloadPath;
        		if(!logPath.endsWith("/"))
        			logPath += "/";
        		mCurrentLog = MyUtils.readStringFile(logPath + "aDownloaderLogging.txt");
    		}
    		
    		if( mPauseScrollCheckBox != null && !mPauseScrollCheckBox.isChecked()) {
    			mLogView.setText(mCurrentLog);
            	mScroller.fullScroll(View.FOCUS_DOWN);
    		}
    	}
    	
        /**
         * Ignored until the view exists. Trimming searches for "\r\n", so messages must carry that
         * ending for old lines to be found. With the limit at 50, the 52nd call sees 51, drops
         * text up to and including the first "\r\n", and then appends.
         */
        public void AddLog(long timeStamp, int category, String torrentId, String message) {
        	if (mLogView == null)
        		return;
        	
        	if (mCurrentLines > mPrefMaxLogLines) {
        		int nextLine = mCurrentLog.indexOf("\r\n");
        		if (nextLine >= 0) {
        			mCurrentLog = mCurrentLog.substring(nextLine + 2);
        		}
        	}
        	mCurrentLines++;
        	
        	mCurrentLog += message;
        	// While paused, the message is kept in mCurrentLog and appears with the next unpaused
        	// call.
        	if (!mPauseScrollCheckBox.isChecked()) {
        		mLogView.setText(mCurrentLog);
        		mScroller.fullScroll(View.FOCUS_DOWN);
        	}
        }
        
        /**
         * Only the displayed text is cleared; mCurrentLog keeps its content, and the next AddLog
         * or setDetailsTorrent shows it again.
         */
        public void clearView() {
        	if (mLogView != null) {
        		mLogView.setText("");
        	}
        }
        
    	@Override
    	public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		outState.putString("mCurrentLog", mCurrentLog);
    	}
    	
    	@Override
        public boolean onContextItemSelected(android.view.MenuItem item) {
            return super.onContextItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // Adds a single "copy all" entry with id 1 to the log view's context menu.
            menu.add(0, MENU_COPY_ALL_ID, 0, R.string.copy_all);
        }
    	
    }
    
    /**
     * Files tab. onAttach creates the click listener and then an empty adapter, and onCreateView
     * binds the adapter, wires the buttons and re-hooks a restored selection dialog. Batch updates
     * fill the list once and then update entries in place. Buttons open the selection dialog, sort
     * the list, or show the file's folder; tryPlayMedia opens a file in an external viewer.
     */
    public static class TorrentFilesFragment extends SherlockFragment {
    	String TAG = "TorrentFilesFragment";
    	View mMainView = null;
        private ListView mListView = null;
        SherlockFragmentActivity mParentActivity = null;
        /**
         * Saved in onSaveInstanceState and read back in onCreateView.
         */
        private String mCurrentDir = MyUtils.getExternalDir(false);
        private String mCurrentFile = "";
        private TorrentFilesTree mSelectFilesTree = null;
        TorrentFileListAdapter mTorrentFileListAdapter = null;
        private String mPrefSelectFilter = "";
		private long mStorageTotalMaxSpace= 0;
		private long mMaxSingleFileSize= 0;
		private SelectFilesFragment.OnSelectFilesChanged mSelectChangedListener = null;
    	Torrent mDetailsTorrent = null;
    	OnUpdateFilePriority mOnUpdateFilePriority = null;
    	private ImageButton mButtonTreeSelect = null;
    	private boolean mPrefPhoneDetailsView = true;
    	
    	private static final int UPDATE_FILE_PRIORITY_TIMEOUT = 3000;
    	private static final int MSG_UPDATE_FILE_PRIORITY_TIMEOUT = 1;
    	
        /**
         * Normal ids run from 1 to 4, and the reversed ids start at 10, so here the offset is 9
         * rather than the 10 used by the peers tab.
         */
        private static final int MENU_SORT_ALPHA_ID = 1;
        private static final int MENU_SORT_DONE_ID = 2;
        private static final int MENU_SORT_SIZE_ID = 3;
        private static final int MENU_SORT_TYPE_ID = 4;
        
        private static final int MENU_SORT_ALPHA_ID_R = 10;
        private static final int MENU_SORT_DONE_ID_R = 11;
        private static final int MENU_SORT_SIZE_ID_R = 12;
        private static final int MENU_SORT_TYPE_ID_R = 13;
        
        ToolActionBar mSortActionBar = null;
    	
    	/**
    	 * Created with the instance. It is set on the dialog when the dialog is shown, and set
    	 * again on a dialog the FragmentManager recreates, found by its tag.
    	 */
    	SelectFilesFragment.OnSelectFilesChanged mSelectFilesChangedListener =
    			new TorrentFilesFragmentSelectionListener(this);
    	
    	// Click listener
    	TorrentFileListView.OnTorrentFileClickedListener mTorrentFileMoreActionlistener = null;

        static TorrentFilesFragment newInstance() {
        	TorrentFilesFragment f = new TorrentFilesFragment();
            return f;
        }
        
        /**
         * The order matters: prepareVariables builds the adapter only if the click listener
         * exists, and prepareTorrentFileClickHandler creates that listener.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mParentActivity = (SherlockFragmentActivity) activity;
            OnUpdateFilePriority listener = null;
            try {
            	listener = (OnUpdateFilePriority)activity;
            } catch (ClassCastException e) {
            	e.printStackTrace();
            }
            if (listener !=  null)
            	mOnUpdateFilePriority = listener;
            prepareTorrentFileClickHandler();
            prepareVariables();
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
    	@Override
    	public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		if( mSelectFilesTree != null ) {
    			mCurrentDir = mSelectFilesTree.getCurrentDirectroy();
    		}
    		outState.putString("mCurrentDir", mCurrentDir);
    	}

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if( mPrefPhoneDetailsView) {
            	Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
            	if (prev != null) {
            		SelectFilesFragment selectFileFragment = (SelectFilesFragment) prev;
            		selectFileFragment.setSelectChangeListener(mSelectFilesChangedListener);
            	}
            }
        }
        
        /**
         * Unlike the other tabs, this one also drops the torrent reference.
         */
        public void clearView() {
        	mDetailsTorrent = null;
        	if (mTorrentFileListAdapter != null) {
        		mTorrentFileListAdapter.clear();
        		onUpdateDownloadProcessFinished();
        	}
        }
    	
    	public void setDetailsTorrent(Torrent torrent) {
    		mDetailsTorrent = torrent;
    	}
    	
    	public boolean isEmptyList() {
    		return mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0;
    	}
    	
    	/**
    	 * An empty adapter is filled from the arrays. Key: the file index, or the loop position
    	 * when no index list is given. Downloaded: the total size when downloadedList is null.
    	 * Priority: 0 when priorityList is null. A non-empty adapter is updated only when an index
    	 * list is given; otherwise nothing changes.
    	 */
    	public void updateTorrentFileEx(String torrentId, String[] fileNameList,
    			int[] fileIndexList, long[] totlaSizeList,
    			long[] downloadedList, int[] priorityList) {
        	if (mTorrentFileListAdapter == null || fileNameList == null)
        		return;
        	
    		if (mTorrentFileListAdapter.getCount() == 0) {
	        	for (int i = 0; i < fileNameList.length; i++) {
	        		String shortName = fileNameList[i];
	        		// Short name is the part after the last '/', unless the slash is the final
	        		// character: "dir/sub/a.mkv" becomes "a.mkv", while "dir/" stays as is.
	        		int index = fileNameList[i].lastIndexOf("/");
	        		if (index >= 0 && index < fileNameList[i].length() - 1)
	        			shortName = fileNameList[i].substring(index + 1);
	        		TorrentFile t = new TorrentFile(String.valueOf(
	        				fileIndexList == null ? i : fileIndexList[i]),
	        				shortName, fileNameList[i], fileNameList[i], totlaSizeList[i],
	        				downloadedList == null ? totlaSizeList[i] : downloadedList[i],
	        				Priority.getPriority(priorityList == null ? 0 : priorityList[i]));
	        		mTorrentFileListAdapter.add(t);
	        	}
    		} else if (fileIndexList != null) {
	        	// Update the existing entries in place
				for (int i = 0; i < fileNameList.length; i++) {
					TorrentFile f = null;
					try {
						// A position past the end of the adapter, whether it throws or yields
						// null, stops the whole update at that point.
						f = mTorrentFileListAdapter.getItem(i);
					} catch (IndexOutOfBoundsException e) {
					}
					if (f == null)
						return;
					// Entries whose key does not match the incoming index at the same position are
					// skipped rather than replaced.
					if (f.getKey().equals(String.valueOf(fileIndexList[i])))
						f.updateValues(downloadedList == null ? totlaSizeList[i] : downloadedList[i],
								priorityList == null? 0 : priorityList[i]);
				}
    		}
    	}
    	
    	/**
    	 * Inserts or updates one file by its key String.valueOf(fileIndex), using the same
    	 * short-name rule as the batch path.
    	 */
    	public void updateTorrentFile(String torrentId, String fileName, int fileIndex,
    			long totlaSize, long downloaded, int priority) {
    		if (mTorrentFileListAdapter == null)
    			return;
    		
        	TorrentFile fileExisting = null;
        	for (int i = 0; i < mTorrentFileListAdapter.getCount(); i++) {
        		TorrentFile f = mTorrentFileListAdapter.getItem(i);
        		if (f.getKey().equals(String.valueOf(fileIndex))) {
        			fileExisting = f;
        			break;
        		}
        	}
        	
        	if (fileExisting == null) {
        		String shortName = fileName;
        		int index = fileName.lastIndexOf("/");
        		if (index >= 0 && index < fileName.length() - 1)
        			shortName = fileName.substring(index + 1);
                TorrentFile t = new TorrentFile(String.valueOf(fileIndex),
                		shortName, fileName, fileName, totlaSize, downloaded, Priority.getPriority(priority));
                mTorrentFileListAdapter.add(t);
        	} else {
        		fileExisting.updateValues(downloaded, priority);
        	}
    	}
    	
    	public void onUpdateDownloadProcessFinished() {
    		if (mTorrentFileListAdapter == null || mListView == null)
    			return;
    		
    		mTorrentFileListAdapter.notifyDataSetChanged();
    		mListView.invalidate();
    	}
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	mMainView = inflater.inflate(R.layout.torrent_files_fragment, container, false);
        	mMainView.setDrawingCacheEnabled(true);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        	}
        	
        	// Restores the browse folder and re-attaches the change listener to a selection dialog
        	// the FragmentManager recreated.
        	if (savedInstanceState != null) {
        		mCurrentDir = savedInstanceState.getString("mCurrentDir");
        		Fragment selectFileFragment = mParentActivity.getSupportFragmentManager().
        				findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
        		if (selectFileFragment != null) {
        			((SelectFilesFragment)selectFileFragment).
        					setSelectChangeListener(mSelectFilesChangedListener);
        		}
        	}
        	
        	if (mDetailsTorrent == null || (mTorrentFileListAdapter != null &&
        			mTorrentFileListAdapter.getCount() == 0)) {
        		TasksFragment taskFragment = (TasksFragment) mParentActivity.
    					getSupportFragmentManager().findFragmentByTag("TasksFragment");
        		if (taskFragment != null)
        			taskFragment.refreshViewTorrent();
        	}
        	
        	// initViewHandlers sets mListView, so the redraw below has a list to work with.
        	initViewHandlers();
        	initCtrlHanlders();
        	onUpdateDownloadProcessFinished();
        	
        	return mMainView;
        }
        
        /**
         * Does nothing and returns false when there are no files. Free space and the single-file
         * limit stay at -1 when no torrent is set; the limit is set only when MyUtils.GetFsType
         * returns 2 or less.
         */
        final boolean showSelectFilesFragment() {
        	if (mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0)
        		return false;
        	
        	FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        	Fragment prev = mParentActivity.getSupportFragmentManager().
        			findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
        	if (prev != null) {
        		ft.remove(prev);
        	}
        	ft.addToBackStack(null);
        	
        	// Only the last factor is long; 4 * 1024 * 1024 = 4194304 still fits in an int, and
        	// the final * 1024L gives 4294967296.
        	long ANDROID_MAX_SUPPORT_FILE_SIZE = 4 * 1024 * 1024 * 1024L;
			long mFreeSpace = -1;
			mMaxSingleFileSize = -1;
			if( mDetailsTorrent != null) {
				String path = mDetailsTorrent.getLocationDir();
				mFreeSpace = MyUtils.getFreeSpace(path);
				
				// Pre-check of the max size of a single file the device can support
				if (MyUtils.GetFsType(path) <= 2)
					mMaxSingleFileSize = ANDROID_MAX_SUPPORT_FILE_SIZE;
			}
        	
        	// Holds the number of files, not a byte size; it sizes the three parallel arrays
        	// passed to the dialog.
        	int totalSize = mTorrentFileListAdapter.getCount();
        	String[] torrentFileList = new String[totalSize];
        	long[] torrentSizeList = new long[totalSize];
        	int[] filePriorities = new int[totalSize];
        	for (int i = 0; i < totalSize; i++) {
        		torrentFileList[i] = mTorrentFileListAdapter.getItem(i).getFullPath();
        		torrentSizeList[i]= mTorrentFileListAdapter.getItem(i).getTotalSize();
        		filePriorities[i] = mTorrentFileListAdapter.getItem(i).getPriority().getCode();
        	}
        	
        	SelectFilesFragment selectFragment = SelectFilesFragment.newInstance();
        	selectFragment.initArguments(mDetailsTorrent, torrentFileList, torrentSizeList,
        			filePriorities, mFreeSpace, mMaxSingleFileSize);
        	selectFragment.setSelectChangeListener(mSelectFilesChangedListener);
			// show() commits the transaction; an IllegalStateException after the state is saved is
			// ignored, and true is still returned.
			try {
				selectFragment.show(ft, "TorrentFilesFragment_SelectFilesFragment");
			} catch (IllegalStateException e) {
				
			}
    		return true;
        }
        
        /**
         * Wires the browse, sort and select-tree buttons; all three must exist in
         * torrent_files_fragment.
         */
        private void initCtrlHanlders() {
    		ImageButton buttonBrowse = (ImageButton) mMainView.
    				findViewById(R.id.file_browse_local);
    		buttonBrowse.setOnClickListener(new TorrentFilesFragmentLocateClickListener(this));
    		
    		final ImageButton buttonSort = (ImageButton) mMainView.
					findViewById(R.id.file_sort_id);
			buttonSort.setOnClickListener(new TorrentFilesFragmentSortClickListener(this, buttonSort));
			
			mButtonTreeSelect = (ImageButton) mMainView.
					findViewById(R.id.select_tree_id);
			mButtonTreeSelect.setOnClickListener(new TorrentFilesFragmentSelectFilesClickListener(this));
        }
        
        /**
         * Runs on each attach, so each attach gets a new empty adapter once the click listener is
         * in place.
         */
        private void prepareVariables() {
        	if (mTorrentFileMoreActionlistener != null) {
        		// An empty list to init the adapter
            	List<TorrentFile> tempList = new ArrayList<TorrentFile>();
            	mTorrentFileListAdapter = new TorrentFileListAdapter(
            			mParentActivity, tempList, mTorrentFileMoreActionlistener);
        	}
        }
        
        private void prepareTorrentFileClickHandler() {
        	// Prepare the listener for the handling the click of torrent file view
        	if (mTorrentFileMoreActionlistener == null) {
        		mTorrentFileMoreActionlistener = new TorrentFilesFragmentFileClickListener(this);
        	}
        }
        
        final void tryPlayMedia(String filePath) {
    		if (filePath != null && filePath.length() > 0) {
    			Intent viewIntent = new Intent();
    			viewIntent.setAction(Intent.ACTION_VIEW);
    			String mimeType = "*/*";
    			int extPos = filePath.lastIndexOf(".");
    			if (extPos > 0 && extPos < filePath.length() - 1) {
    				String ext = filePath.substring(extPos + 1);
    				mimeType = MyUtils.getMimeTypeForExt(ext);
    			}
    			viewIntent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
    			try {
    				startActivity(viewIntent);
    			} catch (ActivityNotFoundException e) {
    				e.printStackTrace();
					Toast.makeText(mParentActivity,
							getString(R.string.need_app_to_open_type, mimeType),
							Toast.LENGTH_SHORT).show();
    			} catch (SecurityException e) {
    				Toast.makeText(mParentActivity, e.toString(), Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
        
        /**
         * The adapter and click handler are set only when both the list view and the adapter
         * exist.
         */
        private void initViewHandlers() {
        	mListView = (ListView) mMainView.findViewById(R.id.select_tfiles_list_id);
        	if (mListView != null && mTorrentFileListAdapter != null) {
        		mListView.setAdapter(mTorrentFileListAdapter);
        		mListView.setOnItemClickListener(new TorrentFilesFragmentItemClickListener(this));
        	}
        }
        
        /**
         * Same pattern as the peers sort: the adapter's items are sorted and replaced, and an
         * IllegalArgumentException from the sort is only logged.
         */
        final void sortTorrentFiles(TorrentFileListAdapter torrentFileAdapter, int sortBy) {
			if(torrentFileAdapter == null)
				return;
			
			List<TorrentFile> files = torrentFileAdapter.getAllItems();
			try {
				Collections.sort(files, new TorrentFileComparator(sortBy));
				torrentFileAdapter.replace(files);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
        
        // Sorting
        final void initSortQuickActionsBar() {
			// Builds the sort bar once: four normal items, then the four reversed ones, using the
			// same theme-dependent argument as the peers bar.
			if (mSortActionBar != null)
				return;
			
			ActionItem sortAlpha = new ActionItem(MENU_SORT_ALPHA_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_alpha), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortPgs = new ActionItem(MENU_SORT_DONE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_progress), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortSize = new ActionItem(MENU_SORT_SIZE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_size), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortType = new ActionItem(MENU_SORT_TYPE_ID, getString(R.string.normal_sort) +
        			getResources().getString(R.string.sort_by_type), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			ActionItem sortAlphaR = new ActionItem(MENU_SORT_ALPHA_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_alpha), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortPgsR = new ActionItem(MENU_SORT_DONE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_progress), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortSizeR = new ActionItem(MENU_SORT_SIZE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_size), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem sortTypeR = new ActionItem(MENU_SORT_TYPE_ID_R, getString(R.string.reverse_sort) +
        			getResources().getString(R.string.sort_by_type), getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			mSortActionBar = new ToolActionBar(mParentActivity, 
					1, DroiDownloader.mPrefTheme == 1 ? 0 : 1);
			mSortActionBar.addActionItem(sortAlpha);
			mSortActionBar.addActionItem(sortPgs);
			mSortActionBar.addActionItem(sortSize);
			mSortActionBar.addActionItem(sortType);
			
			mSortActionBar.addActionItem(sortAlphaR);
			mSortActionBar.addActionItem(sortPgsR);
			mSortActionBar.addActionItem(sortSizeR);
			mSortActionBar.addActionItem(sortTypeR);
			
			mSortActionBar.setOnActionItemClickListener(new TorrentFilesFragmentSortItemClickListener(this));
			mSortActionBar.setOnDismissListener(new TorrentFilesFragmentSortDismissListener(this));
		}

        /**
         * Same folder logic as the general tab, without the Math.max guard. An existing
         * "/sdcard/dl/a.mp4" opens "/sdcard/dl".
         */
        final void locateFilePath(String path) {
        	if( path != null) {
        		// Strip the last path segment unless it is a directory
        		File file = new File(path);
        		int index = 0;
        		if (file.isDirectory()) {
        		} else if (file.isFile()) {
        			index = path.lastIndexOf("/");
        			path = path.substring(0, index);
        		} else {
        			index = path.lastIndexOf("/");
        			path = path.substring(0, index);
        		}
        		Intent filesIntent = new Intent();
        		filesIntent.putExtra("INIT_DIR", path);
        		filesIntent.setClass(mParentActivity, FilesActivity.class);
        		startActivity(filesIntent);
        	}
        }
    	
    	/**
    	 * Implemented by the host activity; mOnUpdateFilePriority stays null if the host does not
    	 * implement it.
    	 */
    	public interface OnUpdateFilePriority {
    		public void onUpdateFilePriority(String torrentId, int fileIndex, int priority);
    	}
    	
    	/**
    	 * Here the normal ids sort ascending and the reversed ids descending, the opposite of
    	 * PeerComparator. Unknown ids fall back to ascending progress.
    	 */
    	public static class TorrentFileComparator implements Comparator<TorrentFile> {
    		int sortBy;
    		
    		public TorrentFileComparator(int sortBy) {
    			this.sortBy = sortBy;
    		}
    		
    		@Override
    	    public int compare(TorrentFile f1, TorrentFile f2) {
    			int ret = 0;
    	    	switch (sortBy) {
    	    	case MENU_SORT_ALPHA_ID:
    	    		ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
    	    		break;
    	    	case MENU_SORT_DONE_ID:
    	    		if (f1.getPartDone() != f2.getPartDone())
    	    			ret = f1.getPartDone() > f2.getPartDone() ? 1 : -1;
    	    		break;
    	    	case MENU_SORT_SIZE_ID:
    	    		if (f1.getTotalSize() != f2.getTotalSize())
    	    			ret = f1.getTotalSize() > f2.getTotalSize() ? 1 : -1;
    	    		break;
    	    	case MENU_SORT_TYPE_ID:
    	    		// The type sort uses the extension from the last dot, including the dot. A
    	    		// file whose dot is missing or at position 0 compares as equal to every other
    	    		// file.
    	    		String ext1 = f1.getName();
    	    		String ext2 = f2.getName();
    	    		int index1 = ext1.lastIndexOf(".");
    	    		int index2 = ext2.lastIndexOf(".");
    	    		if (index1 > 0 && index1 < ext1.length() &&
    	    				index2 > 0 && index2 < ext2.length()) {
    	    			ext1 = f1.getName().substring(index1);
    	    			ext2 = f2.getName().substring(index2);
    	    			ret = ext1.toLowerCase().compareTo(ext2.toLowerCase());
    	    		}
    	    		break;
    	    	case MENU_SORT_ALPHA_ID_R:
    	    		ret = 0 - f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
    	    		break;
    	    	case MENU_SORT_DONE_ID_R:
    	    		if (f1.getPartDone() != f2.getPartDone())
    	    			ret = f2.getPartDone() > f1.getPartDone() ? 1 : -1;
    	    		break;
    	    	case MENU_SORT_SIZE_ID_R:
    	    		if (f1.getTotalSize() != f2.getTotalSize())
    	    			ret = f2.getTotalSize() > f1.getTotalSize() ? 1 : -1;
    	    		break;
    	    	case MENU_SORT_TYPE_ID_R:
    	    		ext1 = f1.getName();
    	    		ext2 = f2.getName();
    	    		index1 = ext1.lastIndexOf(".");
    	    		index2 = ext2.lastIndexOf(".");
    	    		if (index1 > 0 && index1 < ext1.length() &&
    	    				index2 > 0 && index2 < ext2.length()) {
    	    			ext1 = f1.getName().substring(index1);
    	    			ext2 = f2.getName().substring(index2);
    	    			ret = 0 - ext1.toLowerCase().compareTo(ext2.toLowerCase());
    	    		}
    	    		break;
    	    	default:
    	    		if (f1.getPartDone() != f2.getPartDone())
    	    			ret = f1.getPartDone() > f2.getPartDone() ? 1 : -1;
    	    		break;
    	    	}
    			return ret;
    	    }
    	}
    }
    

    /**
     * Keeps the TabHost on the page the pager shows and asks the tasks fragment to refresh after
     * each page change.
     */
    private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);
            mTabHost.setCurrentTab(position);
            
            Fragment taskFragment = mParentActivity.getSupportFragmentManager().
					findFragmentByTag("TasksFragment");
    		if (taskFragment != null)
    			((TasksFragment)taskFragment).refreshViewTorrent();
        }
    }
}
