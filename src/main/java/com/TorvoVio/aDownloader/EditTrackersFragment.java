/*
 * Shows a dialog for editing one torrent's tracker list: the user picks a row to load its URL and
 * tier into two text fields, then adds, edits or deletes entries before confirming. Starting
 * trackers arrive through setInitTrackers as three parallel arrays, and onCreateView turns them
 * into the list adapter, preferring saved state when present. After that the adapter is the only
 * copy, and onSaveInstanceState rebuilds the arrays from it. On OK, the URLs and tiers are sent in
 * list order to the host activity through OnTrackersChanged, but only for an active torrent that
 * is not HTTP.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment whose validation problems are reported as short toasts rather than exceptions.
 */
public class EditTrackersFragment extends SherlockDialogFragment {
	private String TAG = "EditTrackersFragment";
	
	// The initial values
	private int[]    mTrackerIndexList = null;
	/**
	 * These three arrays run in parallel: index i in each describes the same tracker. They hold
	 * data only until onCreateView builds the adapter from them.
	 */
	private String[] mTrackerUrlList = null;
	private int[]    mTrackerTierList = null;
	/**
	 * Stays null unless the host activity implements OnTrackersChanged; in that case OK validates
	 * but never reports or dismisses.
	 */
	private OnTrackersChanged mTrackersChangedListener = null;
	
	private ListView mTrackerListView = null;
	private ImageButton mAddButton = null;
	private ImageButton mEditButton = null;
	private ImageButton mDelButton = null;
	private Button mOkButton = null;
	private Button mCancelButton = null;
	private EditText mEditUrl = null;
	private EditText mEditTier = null;
	private TrackerListAdapter mTrackerListAdapter = null;
	private String mTorrentId = null;
	private Torrent mDetailsTorrent = null;
	/**
	 * The adapter position loaded into the edit fields, or -1 for no selection; Edit and Delete do
	 * nothing while it is out of range.
	 */
	private int mCurrentSelectPos = -1;
	
	static EditTrackersFragment newInstance() {
		EditTrackersFragment f = new EditTrackersFragment();
		return f;
	}
	
	/**
	 * Must be called before the view is created, because onCreateView reads the arrays once and
	 * then clears them. A null list leaves the previous arrays untouched.
	 */
	public void setInitTrackers(List<Tracker> trackers) {
        if (trackers != null) {
            int trackerSize = trackers.size();
            mTrackerIndexList = new int[trackerSize];
            mTrackerUrlList = new String[trackerSize];
            mTrackerTierList = new int[trackerSize];
            for (int i=0; i<trackers.size(); i++) {
                Tracker orig = trackers.get(i);
                mTrackerIndexList[i] = orig.getTrackerIndex();
                mTrackerUrlList[i] = orig.getTrackerUrl();
                mTrackerTierList[i] = orig.getTier();
            }
        }
    }
	
	/**
	 * Supplies the id given to new Tracker objects and passed to the listener; without it
	 * initTable builds an empty list.
	 */
	public void setDetailsTorrent(Torrent t) {
		mDetailsTorrent = t;
		if (mDetailsTorrent != null) {
			mTorrentId = mDetailsTorrent.getUniqueID();
		}
	}
	
	public interface OnTrackersChanged {
		/**
		 * The OK handler always passes 0 for both addOnly and updateOriginal.
		 */
		void onUpdateTorrentTrackers(String torrentId, String[] trackerUrls, int[] trackerTiers, int addOnly, int updateOriginal);
	}
	
	private SherlockFragmentActivity mParentActivity = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a SherlockFragmentActivity, so
		// only the listener cast below is optional.
		mParentActivity = (SherlockFragmentActivity) activity;
		OnTrackersChanged listener = null;
        try {
            listener = (OnTrackersChanged) activity;
        } catch (final ClassCastException e) {
        	e.printStackTrace();
        }
        if (listener != null) {
        	mTrackersChangedListener = listener;
        }
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The arrays were cleared in onCreateView, so they are refilled from the adapter so that
		// adds, edits and deletes survive recreation. Saved indexes become plain positions: a
		// three-row list saves indexes 0, 1, 2.
		if (mTrackerListAdapter != null) {
		    int trackerSize = mTrackerListAdapter.getCount();
	        mTrackerIndexList = new int[trackerSize];
	        mTrackerUrlList = new String[trackerSize];
            mTrackerTierList = new int[trackerSize];
	        for (int i=0; i<trackerSize; i++) {
	            mTrackerIndexList[i] = i;
	            mTrackerUrlList[i] = mTrackerListAdapter.getItem(i).getTrackerUrl();
	            mTrackerTierList[i] = mTrackerListAdapter.getItem(i).getTier();
	        }
		}
		
		outState.putString("mTorrentId", mTorrentId);
		outState.putIntArray("mTrackerIndexList", mTrackerIndexList);
		outState.putStringArray("mTrackerUrlList", mTrackerUrlList);
		outState.putIntArray("mTrackerTierList", mTrackerTierList);	
	}
	
	private View mMainView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restored arrays replace any set through setInitTrackers, so the user's edits win over
		// the original list.
		if (savedInstanceState != null) {
			mTorrentId = savedInstanceState.getString("mTorrentId");
			mTrackerIndexList = savedInstanceState.getIntArray("mTrackerIndexList");
			mTrackerUrlList = savedInstanceState.getStringArray("mTrackerUrlList");
			mTrackerTierList = savedInstanceState.getIntArray("mTrackerTierList");
		}
		
		mMainView = inflater.inflate(R.layout.edit_tracker_dlg, container, false);
		getDialog().setTitle(R.string.edit_trackers);
		
		mTrackerListView = (ListView) mMainView.findViewById(R.id.tracker_list_id);
		mAddButton = (ImageButton) mMainView.findViewById(R.id.add_tracker_id);
		mEditButton = (ImageButton) mMainView.findViewById(R.id.edit_tracker_id);
		mDelButton = (ImageButton) mMainView.findViewById(R.id.del_tracker_id);
		mOkButton = (Button) mMainView.findViewById(R.id.set_tracker_id);
		mCancelButton = (Button) mMainView.findViewById(R.id.set_cancel_id);
		mEditUrl = (EditText) mMainView.findViewById(R.id.tracker_url_id);
		mEditTier = (EditText) mMainView.findViewById(R.id.tracker_tier_id);
		

		// The handlers only read mTrackerListAdapter when clicked, so creating the adapter after
		// registering them is fine.
		initViewHandlers();
		initListViewClickHandler();

		initTable();
		// From here the adapter owns the list; clearing the arrays stops a later initTable from
		// going back to the old data.
		mTrackerIndexList = null;
		mTrackerUrlList = null;
		mTrackerTierList = null;
		
		return mMainView;
	}
	
	private void initViewHandlers() {
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTrackerListAdapter == null) return;
				String trackerUrl = mEditUrl.getText().toString().trim();
				if (trackerUrl.length() == 0) {
					Toast.makeText(mParentActivity, 
							getString(R.string.tracker_url_cannot_empty), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// -1 makes empty or non-numeric text fail the check below: "abc" stays -1 and
				// shows a toast, while "2" is accepted.
				int trackerTier = -1;
				try {
					trackerTier = Integer.valueOf(mEditTier.getText().toString());
				} catch (NumberFormatException e) {
				}
				
				if (trackerTier < 0) {
					Toast.makeText(mParentActivity, 
							getString(R.string.tracker_tier_should_integer), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Duplicates are matched by exact string after trimming, so URLs that differ only
				// in letter case count as different trackers.
				for (int i = 0; i < mTrackerListAdapter.getCount(); i++) {
					if (mTrackerListAdapter.getItem(i).getTrackerUrl().equals(trackerUrl)) {
						Toast.makeText(mParentActivity, 
								getString(R.string.tracker_already_in_list), 
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// New trackers get index 0; the last three arguments match the fixed values
				// initTable uses.
				Tracker tracker = new Tracker(mTorrentId, 0, trackerUrl, trackerTier, 
				                                0, 0, -10L);
				mTrackerListAdapter.add(tracker);
				
				invalidateListView();
			}
		});
		
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String trackerUrl = mEditUrl.getText().toString().trim();
                if (trackerUrl.length() == 0) {
                    Toast.makeText(mParentActivity, 
                            getString(R.string.tracker_url_cannot_empty), 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                
                int trackerTier = -1;
                try {
                    trackerTier = Integer.valueOf(mEditTier.getText().toString());
                } catch (NumberFormatException e) {
                }
                
                if (trackerTier < 0) {
                    Toast.makeText(mParentActivity, 
                            getString(R.string.tracker_tier_should_integer), 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
				
				// The selection is checked only after the field checks, so bad input still
				// produces a toast even when no row is selected.
				if ( (mCurrentSelectPos < 0) || 
				     (mCurrentSelectPos >= mTrackerListAdapter.getCount())) {
					return;
				}
				
				for (int i = 0; i < mTrackerListAdapter.getCount(); i++) {
					// The edited row itself is skipped, so saving with an unchanged URL is not
					// flagged as a duplicate.
					if ((mCurrentSelectPos != i) && (mTrackerListAdapter.getItem(i).getTrackerUrl().equals(trackerUrl))) {
						Toast.makeText(mParentActivity, 
								getString(R.string.tracker_already_in_list), 
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				Tracker editingTracker = mTrackerListAdapter.getItem(mCurrentSelectPos);
				// The adapter holds this same object, so changing it in place is enough before the
				// list is refreshed.
				editingTracker.updateUrl(trackerUrl);
				editingTracker.updateValues(trackerTier, 0, 0, -10L);
				invalidateListView();
			}
		});
		
		mDelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( (mCurrentSelectPos < 0) || 
					 (mCurrentSelectPos >= mTrackerListAdapter.getCount())) {
					return;
				}
				mTrackerListAdapter.remove(mTrackerListAdapter.getItem(mCurrentSelectPos));
				// Removing a row shifts later positions, so the old index would point at a
				// different tracker and is reset.
				mCurrentSelectPos = -1;
				invalidateListView();
			}
		});
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int trackerSize = (mTrackerListAdapter == null) ? 0 : mTrackerListAdapter.getCount();
				if (trackerSize == 0) {
					Toast.makeText(mParentActivity, 
							getString(R.string.tracker_list_cannot_empty), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Trackers are sent only for a torrent that exists, is active and is not HTTP;
				// otherwise the dialog stays open with a toast.
				if (mDetailsTorrent == null || 
						(mDetailsTorrent.isActive() == false) ||
						mDetailsTorrent.isHttp()) {
					Toast.makeText(mParentActivity, 
							getString(R.string.task_need_active_torrent), 
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (mTrackersChangedListener != null) {
					int add_only = 0;
					int updateOrignal = 0;
					String[] trackerList = new String[trackerSize];
					int[] TierList = new int[trackerSize];
					// Both arrays are copied in adapter order, so trackerList[i] and TierList[i]
					// always describe the same tracker.
					for (int i = 0; i < trackerSize; i++) {
					    trackerList[i] = mTrackerListAdapter.getItem(i).getTrackerUrl();
					    TierList[i] = mTrackerListAdapter.getItem(i).getTier();
					}
					mTrackersChangedListener.onUpdateTorrentTrackers(mTorrentId, trackerList, TierList,
						        add_only, updateOrignal);
					try {
						// getDialog() may return null, and the resulting NullPointerException is
						// swallowed, so the click just has no effect.
						getDialog().dismiss();
					} catch (NullPointerException e) {
					}
					
				}
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getDialog().dismiss();
				} catch (NullPointerException e) {
				}
				
			}
		});
		
	}
	
	private void initTable() {
		List<Tracker> tempList = new ArrayList<Tracker>();
		// All four values are required; any null leaves the table empty, but the adapter is still
		// created so the click handlers have something to work on.
		if (mTorrentId != null && mTrackerIndexList != null && mTrackerUrlList != null && mTrackerTierList != null ) {
			Tracker tracker;
			for (int i = 0; i < mTrackerIndexList.length; i++) {
				tracker = new Tracker(mTorrentId, 
						mTrackerIndexList[i], mTrackerUrlList[i], mTrackerTierList[i], 
						0, 0, -10L);
				tempList.add(tracker);
			}
		}
		mTrackerListAdapter = new TrackerListAdapter(mParentActivity, tempList, null);
		mTrackerListView.setAdapter(mTrackerListAdapter);
	}
	
	private void initListViewClickHandler() {

		if (mTrackerListView != null) {
			mTrackerListView.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parentView,
						View childView, int pos,
						long id) {
					// Negative positions are ignored, so the selection and fields stay as they
					// were.
					if (pos < 0) return;
					Tracker tracker = mTrackerListAdapter.getItem(pos);
					mCurrentSelectPos = pos;
					
					String url = tracker.getTrackerUrl();
					int tier = tracker.getTier();

					mEditUrl.setText(url);
					mEditTier.setText(String.valueOf(tier));

					// Clearing before checking keeps exactly one row highlighted, matching
					// mCurrentSelectPos.
					mTrackerListAdapter.clearSelection();
					mTrackerListAdapter.checkItem(tracker, true, false);
					invalidateListView();
				}
	        });
		}
	}
	
	/**
	 * Tells the adapter its data changed and then redraws the list view; it does nothing before
	 * the view is created.
	 */
	void invalidateListView() {
		if (mTrackerListView != null) {
			if (mTrackerListAdapter != null) {
				mTrackerListAdapter.notifyDataSetChanged();
			}
			mTrackerListView.invalidate();
		}
	}
	
}
