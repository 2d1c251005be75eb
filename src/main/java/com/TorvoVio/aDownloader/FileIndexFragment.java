/*
 * Shows a fixed list of six folder shortcuts, and a click on one asks the file browser fragment to
 * list that folder. The host activity is kept in onAttach, and the rows are built in
 * onActivityCreated. onListItemClick turns the clicked item's action id into a path.
 * SwitchToFolder then finds the fragment tagged "FileBrowserFragment" through the activity's
 * support fragment manager and calls its refreshFilesViewInThread.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * to show listView to page files/folders to browse; such as: SDCard, Downloads folder....
 * a click switches the file browser to that folder
 */

public class FileIndexFragment extends SherlockListFragment  {
	/**
	 * Callback that receives the path of the folder to switch to.
	 */
	public  interface  OnSwitchFolder {
		public void onSwitchFolder(String folderPath);
	}
	
	////////////////////////////////////////////////////////
	//for Log purpose
	//
	private static String TAG = "FileIndexFragment";
	
	
	////////////////////////////////////////////////////////
	private SherlockFragmentActivity mParentActivity = null;
	private OnSwitchFolder mOnSwitchFolder = null;

	//////////////////////////////////////////////////////////
	static FileIndexFragment newInstance(
			SherlockFragmentActivity mainActivity) {
		// No arguments are set here; the activity reference is picked up later in onAttach.
		FileIndexFragment f = new FileIndexFragment();
				
		return f;
	}
	
	////////////////////////////////////////////////////////////////

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast throws ClassCastException if the host is not a SherlockFragmentActivity;
		// SwitchToFolder needs this reference for getSupportFragmentManager.
		this.mParentActivity = (SherlockFragmentActivity)activity;
		
	}
	
	/**
	 * Action ids carried by each row; clicks are dispatched on these ids, not on list positions,
	 * so reordering the rows keeps the mapping intact.
	 */
	private static final int INDEX_FOLDER_ROOT = 0;
	private static final int INDEX_FOLDER_MNT = 1;
	private static final int INDEX_FOLDER_SDCARD = 2;
	private static final int INDEX_FOLDER_DOWNLOAD = 3;
	private static final int INDEX_FOLDER_MUSIC = 4;
	private static final int INDEX_FOLDER_MOVIES = 5;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		List<ActionItem> tabList = new ArrayList<ActionItem>();
		ActionItem tabRoot = new ActionItem(INDEX_FOLDER_ROOT,"/",getResources().getDrawable(R.drawable.ic_folder_holo_light));
		ActionItem tabMnt = new ActionItem(INDEX_FOLDER_MNT,getString(R.string.mnt_folder),getResources().getDrawable(R.drawable.ic_folder_holo_light));
		ActionItem tabSdcard = new ActionItem(INDEX_FOLDER_SDCARD,getString(R.string.sdcard_folder),getResources().getDrawable(R.drawable.ic_folder_holo_light));
		ActionItem tabDownload = new ActionItem(INDEX_FOLDER_DOWNLOAD,getString(R.string.download_folder),getResources().getDrawable(R.drawable.ic_folder_holo_light));
		ActionItem tabMusic = new ActionItem(INDEX_FOLDER_MUSIC,getString(R.string.music_folder),getResources().getDrawable(R.drawable.ic_folder_holo_light));
		ActionItem tabMovies = new ActionItem(INDEX_FOLDER_MOVIES,getString(R.string.movies_folder),getResources().getDrawable(R.drawable.ic_folder_holo_light));
		tabList.add(tabRoot);
		tabList.add(tabMnt);
		tabList.add(tabSdcard);
		tabList.add(tabDownload);
		tabList.add(tabMusic);
		tabList.add(tabMovies);
		
		// The row order shown is the order of the adds above.
		mIndexListAdapter = new IndexListAdapter(this.getActivity(),tabList);		
		setListAdapter(mIndexListAdapter);
	}
	private IndexListAdapter mIndexListAdapter = null;
	
	private int mCurCheckPosition = 0;
	private List<File> mDownloadFolders = null;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The checked row position is written under the key "mCurrentCheckPosition".
		outState.putInt("mCurCheckPosition", mCurCheckPosition);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Set the item as checked to be highlighted when in two-pane layout
		getListView().setItemChecked(position, true);
		// Remembered so onSaveInstanceState can store the checked row.
		mCurCheckPosition = position;
		
		if (mIndexListAdapter != null) {
			ActionItem actionClicked = mIndexListAdapter.getItem(position);
			if (actionClicked != null) {
				if (actionClicked.getActionId() == INDEX_FOLDER_ROOT) {
					SwitchToFolder("/");
				}
				else if (actionClicked.getActionId() == INDEX_FOLDER_MNT) {
					SwitchToFolder("/mnt");
				}
				else if (actionClicked.getActionId() == INDEX_FOLDER_SDCARD) {
					SwitchToFolder(MyUtils.getExternalDir(false));
				}
				else if (actionClicked.getActionId() == INDEX_FOLDER_DOWNLOAD) {
					// No separator is added between the getExternalDir(true) result and the folder
					// name; the same holds for Music and Movies below.
					SwitchToFolder(MyUtils.getExternalDir(true) + "Download");
				}				
				else if (actionClicked.getActionId() == INDEX_FOLDER_MUSIC) {
					SwitchToFolder(MyUtils.getExternalDir(true) + "Music");
				}				
				else if (actionClicked.getActionId() == INDEX_FOLDER_MOVIES) {
					SwitchToFolder(MyUtils.getExternalDir(true) + "Movies");
				}				
			}
		}
	}
	
	private void SwitchToFolder(String sFolder) {
		// If no fragment has this tag, the click does nothing. The cast assumes the tagged
		// fragment is a FileBrowserFragment. The refresh shows a "busy" toast and returns false
		// while an earlier listing thread is still alive. The browser also keeps its current
		// folder when the given path is not an existing directory.
		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("FileBrowserFragment");
		if (prev != null) {
			((FileBrowserFragment)prev).refreshFilesViewInThread(sFolder);
		}
	}
}
