/*
 * Shows a dialog in which the user picks which files of a torrent to download, browsing the
 * torrent's folders in a list with a checkbox per entry. Callers create it with newInstance, then
 * call initArguments and setSelectChangeListener before it is shown. The file names, sizes and
 * priorities are saved in the state bundle and read back in onCreateView, after which
 * initViewHandlers builds a TorrentFilesTree that holds every selection. The list rows are rebuilt
 * from that tree on each folder change and kept index-aligned with two parallel vectors. The OK
 * button checks the selection and passes one priority per file to the listener.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SelectFilesFragment  extends SherlockDialogFragment {
	/**
	 * Not read anywhere in this class.
	 */
	private String TAG = "SelectFilesFragment";
	
	private View mMainView = null;
	private SherlockFragmentActivity mParentActivity = null;
	private String mCurrentDir = null;
	private String[] mSelectTorrentFileList = null;
	private long[] mSelectTorrentSizeList = null;
	/**
	 * Per-file priorities from the caller; when null, the selection starts from the filter
	 * preference instead.
	 */
	private int[] mInitfilePriorities = null;
	private TorrentFilesTree mSelectFilesTree = null;
	/**
	 * Names and sizes of the entries shown for the current folder. Index i matches adapter
	 * position i, and a negative size marks a folder.
	 */
	private Vector<String> mCurrentListFiles = new Vector<String>();
	private Vector<Long> mCurrentListSizes = new Vector<Long>();
	/**
	 * While true, the checkbox listener skips recomputing the summary, so a bulk select pass
	 * updates the summary text only once, at the end.
	 */
	private boolean mTempDisableRefreshSelectTotal = false;
	/**
	 * A positive value caps the total size of the selection, a negative value only triggers a
	 * warning, and zero turns the check off.
	 */
	private long mStorageTotalMaxSpace = 0;
	/**
	 * Zero or less turns off the per-file size warning.
	 */
	private long mMaxSingleFileSize = 0;
	private OnSelectFilesChanged mSelectChangedListener = null;
	private TfileListAdapter mFilesAdapter = null;
	private ListView mFileListView = null;
	/**
	 * The torrent reference and the listener are not written to the state bundle, so after the
	 * fragment is recreated they stay null unless they are set again.
	 */
	private Torrent mDetailsTorrent = null;
	
	static SelectFilesFragment newInstance() {
		SelectFilesFragment f = new SelectFilesFragment();
		return f;
	}
	
	/**
	 * Must be called before the view is created, because onCreateView builds the tree from these
	 * arrays.
	 */
	public void initArguments(
    		Torrent detailsTorrent, 
    		String[] selectTorrentFileList,
		    long[] selectTorrentSizeList,
		    int[] filePriorities,
		    long maxTotalStorageSize, 
			long maxSingleFileSize) {
		
		mDetailsTorrent = detailsTorrent;
		mSelectTorrentFileList = selectTorrentFileList;
		mSelectTorrentSizeList = selectTorrentSizeList;
		mInitfilePriorities = filePriorities;
		mStorageTotalMaxSpace = maxTotalStorageSize;
		mMaxSingleFileSize = maxSingleFileSize;
	}

	public void setSelectChangeListener (OnSelectFilesChanged listener) {
		mSelectChangedListener = listener;
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);

		// The cast throws ClassCastException if the host activity is not a
		// SherlockFragmentActivity.
		mParentActivity = (SherlockFragmentActivity) activity;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Reads the tree, so this relies on onCreateView having run already. The current folder is
		// saved so the user comes back to the same place.
		mCurrentDir = mSelectFilesTree.getCurrentDirectroy();
		outState.putString("mCurrentDir", mCurrentDir);
		
		outState.putStringArray("mSelectTorrentFileList", mSelectTorrentFileList);
		outState.putLongArray("mSelectTorrentSizeList", mSelectTorrentSizeList);
		outState.putIntArray("mInitfilePriorities", mInitfilePriorities);
		outState.putLong("mStorageTotalMaxSpace", mStorageTotalMaxSpace);
		outState.putLong("mMaxSingleFileSize", mMaxSingleFileSize);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mMainView = inflater.inflate(R.layout.select_torrent_files_dlg,
				container, false);

		// Values from a saved state replace the ones given to initArguments, which are not set
		// again after the fragment is recreated.
		if (savedInstanceState != null) {
			mCurrentDir = savedInstanceState.getString("mCurrentDir");
			mSelectTorrentFileList = savedInstanceState.getStringArray("mSelectTorrentFileList");
			mSelectTorrentSizeList = savedInstanceState.getLongArray("mSelectTorrentSizeList");
			mInitfilePriorities = savedInstanceState.getIntArray("mInitfilePriorities");
			mStorageTotalMaxSpace = savedInstanceState.getLong("mStorageTotalMaxSpace");
			mMaxSingleFileSize = savedInstanceState.getLong("mMaxSingleFileSize");
		}

		getDialog().setTitle(R.string.select_torrent_files);
		
		initViewHandlers();
		
		return mMainView;
	}
	
	/**
	 * Wires all the widgets to one shared tree. The order matters: the selection is set up before
	 * the saved folder is entered, and the list is filled before the summary is shown.
	 */
	private void initViewHandlers() {

		final TextView sizeView = (TextView)mMainView.findViewById(R.id.select_tfiles_size_id);
		
		mSelectFilesTree = new TorrentFilesTree(mSelectTorrentFileList, mSelectTorrentSizeList);
		
		mCurrentListFiles = new Vector<String> ();
		mCurrentListSizes = new Vector<Long>();
		
		// Earlier priorities win; otherwise the selection is picked automatically from the filter
		// preference.
		if (mInitfilePriorities != null) {
			mSelectFilesTree.initSelectFiles(mInitfilePriorities);
		} else {
			mSelectFilesTree.initAutoSelectFiles(DroiDownloader.mPrefSelectFilter);
		}
		
		
		if (mCurrentDir != null) {
			mSelectFilesTree.enterDirectroy(mCurrentDir);
		}
		
		long sizeTotalTmp = 0;
		for (int i = 0; i <mSelectTorrentSizeList.length; i++) {
			sizeTotalTmp += mSelectTorrentSizeList[i];
		}

		// create the file list and attach it using a TfileListAdapter
		List<TfileItem> fileList = getCurrentFileList();

		SelectableArrayAdapter.OnSelectedChangedListenerEx listener = new SelectableArrayAdapter.OnSelectedChangedListenerEx() {

			@Override
			public void onSelectedResultsChangedEx(int pos, boolean isChecked) {
				// The position is range-checked against the vectors because the adapter can report
				// a row the vectors no longer hold.
				if (mCurrentListFiles != null
						&& mSelectFilesTree != null
						&& pos >= 0
						&& pos < mCurrentListFiles.size()) {
					String sFile = mCurrentListFiles.get(pos);
					boolean isDir = false;
					if (mCurrentListSizes.get(pos) < 0)
						isDir = true;
					// A checked box stores status 1 and an unchecked box stores status 3 in the
					// tree.
					mSelectFilesTree.selectFile(sFile, isChecked ? 1: 3, isDir);
					
					if (!mTempDisableRefreshSelectTotal) {
						refreshSelectSummaryEx(sizeView);
					}
				}
			}
		};
		mFilesAdapter = new TfileListAdapter(mParentActivity, fileList, listener);
		
		mFileListView = (ListView) mMainView.findViewById(R.id.select_tfiles_list_id);
		mFileListView.setAdapter(mFilesAdapter);

		refreshtFileList(mFilesAdapter, mFileListView);
		refreshSelectSummaryEx(sizeView);
		
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int pos,
					long id) {

				// Clicks on files do nothing here; only folders are entered, and the list is then
				// rebuilt for the new folder.
				String clickFile = mCurrentListFiles.get(pos);
				boolean isDir = mSelectFilesTree.isDirectory(clickFile);

				if (isDir) {
					mSelectFilesTree.enterDirectroy(clickFile);
					refreshtFileList(mFilesAdapter, mFileListView);
				}
			}
		});
		
		ImageButton buttonBack = (ImageButton)mMainView.findViewById(R.id.upper_folder_id);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is rebuilt only when upperDir reports that the folder actually changed.
				if (mSelectFilesTree.upperDir()) {
					refreshtFileList(mFilesAdapter, mFileListView);
				}
			}
		});

		ImageButton buttonAuto = (ImageButton)mMainView.findViewById(R.id.select_auto_id);
		buttonAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					String sFile = mCurrentListFiles.get(i);
					boolean isDir = false;
					if (mCurrentListSizes.get(i) < 0)
						isDir = true;
					
					// Folders keep the status the tree already has. Files default to 1 (checked)
					// unless the filter preference excludes them, which gives 3 (unchecked).
					// Status 1 or 2 shows as checked.
					int checkStatus = 1;
					
					if (isDir) {
						checkStatus = mSelectFilesTree.getSelectStatus(sFile, isDir);
					} else if (TorrentFilesTree.isFilteredOut(sFile, DroiDownloader.mPrefSelectFilter)) {
						checkStatus = 3;
					}
					if (checkStatus == 1 || checkStatus == 2) {
						if (isDir) {
							// Folders and files are passed different last flags to checkItem.
							mFilesAdapter.checkItem(
									mFilesAdapter.getItem(i), true, false);
						} else {
							mFilesAdapter.checkItem(
									mFilesAdapter.getItem(i), true, true);
						}
					} else {
						if (isDir) {
							mFilesAdapter.checkItem(
									mFilesAdapter.getItem(i), false, false);
						} else {
							mFilesAdapter.checkItem(
									mFilesAdapter.getItem(i), false, true);
						}
					}					
				}
				mFileListView.invalidateViews();
				
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});

		ImageButton buttonAll = (ImageButton)mMainView.findViewById(R.id.select_all_id);
		buttonAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					mFilesAdapter.itemChecked(
							mFilesAdapter.getItem(i), true);
				}
				mFileListView.invalidateViews();
				
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		ImageButton buttonNone = (ImageButton)mMainView.findViewById(R.id.select_none_id);
		buttonNone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					mFilesAdapter.itemChecked(
							mFilesAdapter.getItem(i), false);
				}
				mFileListView.invalidateViews();
				
				mTempDisableRefreshSelectTotal = false;
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		Button buttonOk = (Button)mMainView.findViewById(R.id.select_tfiles_download_id);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSelectFilesTree != null) {
					
					// A torrent that is inactive or HTTP-based blocks the selection from being
					// applied.
					if (mDetailsTorrent != null 
							&& (!mDetailsTorrent.isActive()
							|| mDetailsTorrent.isHttp())) {
						Toast.makeText(mParentActivity, 
								getString(R.string.task_need_active_torrent), 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					int[] selectStatusList = mSelectFilesTree.getSelectStatusList();
					int nTotalSelected = 0;
					long nTotalSize = 0;
					
					// Only status 1 counts as selected here. For example, sizes [100,200,300] with
					// statuses [1,3,1] give 2 files and 400 bytes.
					for (int i = 0; i <mSelectTorrentSizeList.length; i++) {
						if (selectStatusList[i] == 1) {
							// A file above the single-file limit only gets a warning; it stays
							// selected and the loop continues.
							if (mMaxSingleFileSize > 0 && mSelectTorrentSizeList[i] > mMaxSingleFileSize) {
								Toast.makeText(mParentActivity, 
										getString(R.string.file_size_too_large), 
										Toast.LENGTH_SHORT).show();
							}
							
							nTotalSize += mSelectTorrentSizeList[i];
							nTotalSelected ++;
						}
					}
					
					if (nTotalSelected == 0) {
						Toast.makeText(mParentActivity, 
								getString(R.string.select_at_least_one_file), 
								Toast.LENGTH_SHORT).show();
						return;
					}
					
					long freeSpace = mStorageTotalMaxSpace;
					// With 400 bytes selected and 350 bytes of limit, the dialog stays open with
					// an error. A negative limit falls through to a warning only.
					if (freeSpace > 0 && nTotalSize > freeSpace) {
						Toast.makeText(mParentActivity,  
								getString(R.string.total_size_exceed_free_space), 
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (freeSpace < 0) {
						Toast.makeText(mParentActivity, 
								getString(R.string.free_space_check_failed), 
								Toast.LENGTH_SHORT).show();
					}
					
					// Each priority is 1 for a selected file and 0 otherwise, so the example above
					// becomes [1,0,1].
					int[] filePriorities = new int[mSelectTorrentSizeList.length];
					for (int i = 0; i <mSelectTorrentSizeList.length; i++) {
						if (selectStatusList[i] == 1) {
							filePriorities[i] = 1;
						} else {
							filePriorities[i] = 0;
						}
					}
					
					if (mSelectChangedListener != null) {
						mSelectChangedListener.onSelectFilesChanged(nTotalSelected, nTotalSize, filePriorities);
					}
					
					try {
						// getDialog() can return null, and the resulting exception is swallowed,
						// so the button then leaves without dismissing.
						getDialog().dismiss();
					} catch (NullPointerException e) {
					}
				}
			}
		});
		
		Button buttonCancel = (Button)mMainView.findViewById(R.id.select_tfiles_cancel_id);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					getDialog().dismiss();
				} catch (NullPointerException e) {
				}
			}
		});
	}
	
	/**
	 * Clears and refills both vectors from the tree's current folder, then builds one row per
	 * entry. The vectors must be refilled together, because the listeners look entries up by
	 * position.
	 */
	private List<TfileItem> getCurrentFileList() {
		mCurrentListFiles.clear();
		mCurrentListSizes.clear();
		mSelectFilesTree.listFiles(mCurrentListFiles, mCurrentListSizes);
	    List<TfileItem> fileList = new ArrayList<TfileItem>();
	    for (int i = 0; i < mCurrentListFiles.size(); i++) {
	    	TfileItem item = new TfileItem(mCurrentListFiles.get(i), mCurrentListSizes.get(i));
	    	fileList.add(item);
	    }
	    return fileList;
	}

	
	/**
	 * Shows the selected and total counts and sizes for the whole torrent, not just the current
	 * folder. For example, 2 of 3 files gives "(2/3," followed by the two formatted sizes.
	 */
	private void refreshSelectSummaryEx(TextView sizeView) {
		long selectedSizeTotal = mSelectFilesTree.getSelectedFilesSize();
		long sizeTotal = mSelectFilesTree.getTotalFilesSize();
		
		int selectedNumber = mSelectFilesTree.getSelectedNumber();
		int totalNumber = mSelectFilesTree.getTotalNumber();
		
		sizeView.setText("("+selectedNumber+"/"+totalNumber+","
			+ MyUtils.fileSizeToString(selectedSizeTotal)
			+ "/"
			+ MyUtils.fileSizeToString(sizeTotal)+")");
	}
	
	/**
	 * Replaces the adapter rows, then copies each row's checked state from the tree, so the
	 * checkboxes match selections made in other folders.
	 */
	private void refreshtFileList(TfileListAdapter filesAdapter, ListView filesView) {
		List<TfileItem> fileList = getCurrentFileList();
		filesAdapter.replace(fileList);

		for (int i = 0; i < filesAdapter.getCount(); i++) {

			String sFile = mCurrentListFiles.get(i);
			boolean isFileDir = false;
			if (mCurrentListSizes.get(i) < 0)
				isFileDir = true;

			int checkStatus = mSelectFilesTree.getSelectStatus(sFile, isFileDir);
			if (checkStatus == 1 || checkStatus == 2) {
				filesAdapter.checkItem(
						filesAdapter.getItem(i), true, false);
			} else {
				filesAdapter.checkItem(
						filesAdapter.getItem(i), false, false);
			}
		}
		filesView.invalidateViews();
	}
	
	/**
	 * Receives the selected count, their total bytes and one priority per torrent file, in the
	 * torrent's order.
	 */
	public static interface OnSelectFilesChanged {
    	void onSelectFilesChanged(int totalNumber, long totalSize, int filePriorities[]);
	}
}
