/*
 * Lists the search engines from the pref_search_engine_entries array as single-choice rows and
 * lets the user pick one. Each row is an ActionItem whose id is its index in that array, and a tap
 * passes that index to the host's onSwitchSearchEngine. The row checked at start is the saved
 * position if there is one, otherwise the row whose name matches the host's current engine name.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexFragment extends SherlockListFragment {

	private static String TAG = "SearchIndexFragment";

	private OnSwitchSearchEngine mOnSwitchSearchEngine = null;
	private IndexListAdapter mIndexListAdapter = null;

	/**
	 * Index into the engine array; it is saved across recreation and stays 0 when no name matches.
	 */
	private int mCurCheckPosition = 0;

	public interface OnSwitchSearchEngine {
		public boolean onSwitchSearchEngine(int index);

		public String getCurrentSearchEngine();

		public String getCurrentSearchEngineName();

	}

	static SearchIndexFragment newInstance(SherlockFragmentActivity mainActivity) {
		SearchIndexFragment f = new SearchIndexFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without the interface the cast fails, the trace is printed and taps never reach a host.
		OnSwitchSearchEngine listener = null;
		try {
			listener = (OnSwitchSearchEngine) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (listener != null) {
			mOnSwitchSearchEngine = listener;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] searchEngines = getResources().getStringArray(
				R.array.pref_search_engine_entries);
		List<ActionItem> tabList = new ArrayList<ActionItem>();
		for (int i = 0; i < searchEngines.length; i++) {
			// Using the index as the action id is what lets handleSelectEngine send the array
			// position to onSwitchSearchEngine.
			ActionItem engineItem = new ActionItem(i, searchEngines[i], null);
			tabList.add(engineItem);
		}
		mIndexListAdapter = new IndexListAdapter(getActivity(), tabList);
		setListAdapter(mIndexListAdapter);

		// Single choice mode lets setItemChecked in handleSelectEngine keep exactly one row
		// checked in the ListView.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("mCurCheckPosition");
		} else {
			// Matches on display name, so the host's engine name must equal an entry of this same
			// string array; with no match the first engine stays checked.
			if (mOnSwitchSearchEngine != null) {
				final String defaultEngine = mOnSwitchSearchEngine.getCurrentSearchEngineName();
				for(int i=0; i<searchEngines.length; i++) {
					if(searchEngines[i].equals(defaultEngine)) {
						mCurCheckPosition = i;
						break;
					}
				}
			}
		}
		if (mCurCheckPosition >= 0) {
			mIndexListAdapter.checkItem(
					mIndexListAdapter.getItem(mCurCheckPosition), true, false);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurCheckPosition", mCurCheckPosition);
	}

	/**
	 * The ListView check and mCurCheckPosition change before the host is asked, so a refused
	 * switch still moves them. The adapter's checked item changes only after onSwitchSearchEngine
	 * returns true.
	 */
	private void handleSelectEngine(int position) {
		getListView().setItemChecked(position, true);
		mCurCheckPosition = position;
		if (mIndexListAdapter != null) {
			ActionItem actionClicked = mIndexListAdapter.getItem(position);
			if (actionClicked != null) {
				boolean switchOk = false;
				if (mOnSwitchSearchEngine != null) {
					switchOk = mOnSwitchSearchEngine.onSwitchSearchEngine(actionClicked
							.getActionId());
				}
				if (switchOk) {
					mIndexListAdapter.clearSelection();
					mIndexListAdapter.checkItem(actionClicked, true, false);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		handleSelectEngine(position);
	}

}
