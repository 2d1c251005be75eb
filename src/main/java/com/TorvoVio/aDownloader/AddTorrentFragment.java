/*
 * Shows a dialog for confirming a new torrent download, with the torrent's name, comment,
 * destination folder, free space there and a summary of the selected files. Before the dialog is
 * shown, the caller creates it with newInstance and fills in the torrent data with initArguments.
 * The user can change the folder in a FilePickerFragment or the file selection in a
 * SelectFilesFragment, and each reports back through a listener field that updates mDestination,
 * mFreeSpace or mFilePriorities. The Download button checks these values and passes them to the
 * host activity, if it implements OnAddDownloadTask. All fields are saved in onSaveInstanceState
 * and read back in onCreateView, where the listeners are also reattached to any child dialog that
 * survived.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

public class AddTorrentFragment extends SherlockDialogFragment {

	private static String TAG = "AddTorrentFragment";
	TextView mTorrentNameView = null;
	TextView mTorrentCommentView = null;
	EditText mDestinationView = null;
	TextView mFreeSpaceView = null;
	TextView mSelectCountView = null;
	TextView mSelectSizeView = null;

	SherlockFragmentActivity mParentActivity = null;

	private String mTorrentTitle;
	private String mTorrentDesc;
	private String mTorrentPath;
	private String mTorrentId;
	/**
	 * Holds the file paths inside the torrent; a null list hides the select-files button, and the
	 * first entry's top folder is appended to the destination on download.
	 */
	private String[] mTorrentFileList;
	/**
	 * Holds one size per file, in the same order as mTorrentFileList; every count and size total
	 * in this dialog is summed from it.
	 */
	private long[] mTtorrentSizeList;
	/**
	 * Null means the user never opened the file selection, and every file then counts as selected;
	 * otherwise an entry above zero marks that file as selected.
	 */
	private int[] mFilePriorities = null;
	private String mDestination = "";
	/**
	 * A value of zero or below means the free space is unknown: it is shown with the unknown
	 * string and the free-space check on download is skipped.
	 */
	private long mFreeSpace = 0;
	/**
	 * A value of -1 means there is no per-file limit; onCreateView sets it to 4 GiB when the
	 * destination's file-system type is FUSE or lower.
	 */
	private long mMaxSingleFileSize = -1;
	/**
	 * Stays null when the host activity does not implement the interface; defaults then come from
	 * MyUtils, and Download runs its checks but adds nothing.
	 */
	private OnAddDownloadTask mOnAddDownloadTask = null;

	static AddTorrentFragment newInstance() {
		AddTorrentFragment f = new AddTorrentFragment();
		return f;
	}

	/**
	 * Must be called before the dialog is shown, because onCreateView reads these fields when
	 * there is no saved state; the arrays are kept by reference.
	 */
	public void initArguments(String torrentId, String torrentPath,
			String torrentTitle, String torrentDesc, String[] torrentFileList,
			long[] torrentSizeList) {
		mTorrentId = torrentId;
		mTorrentPath = torrentPath;
		mTorrentTitle = torrentTitle;
		mTorrentDesc = torrentDesc;
		mTorrentFileList = torrentFileList;
		mTtorrentSizeList = torrentSizeList;
	}

	public interface  OnAddDownloadTask{
		void onAddTorrentDownload(String torrentPath, String torrentId, String torrentTitle, 
				int[] filePriorities, String destination);
		void onAddHttpDownload(String url, String filePath, String name);
		void onSetRecentDownloadFolder(String folder);
		String onGetRecentDownloadFolder();
		String getDefaultDownloadFolder();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast has no guard, so attaching to an activity that is not a
		// SherlockFragmentActivity throws here.
		mParentActivity = (SherlockFragmentActivity) activity;
		OnAddDownloadTask listener = null;
		// The listener is optional: the ClassCastException is caught so that a host without the
		// interface still works, with mOnAddDownloadTask left null.
		try {
			listener = (OnAddDownloadTask) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (null != listener) 
			mOnAddDownloadTask = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private boolean showChangeDestDialogFragment() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag(
				"AddTorrentFragment_FilePickerFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding to the back stack lets Back close the picker and return to this dialog.
		ft.addToBackStack(null);

		// Create and show the dialog.
		mCurrentFolderPicker = FilePickerFragment.newInstance();
		// The picker opens at the host's most recent download folder when a host listener exists,
		// and otherwise at the current destination.
		String initDest = mDestination;
		if (mOnAddDownloadTask != null){
			initDest = mOnAddDownloadTask.onGetRecentDownloadFolder();
		}
		mCurrentFolderPicker.setCurrentPath(initDest);
		mCurrentFolderPicker.setSelectFolder(true);
		mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
		// An IllegalStateException from show, such as one raised after the activity has saved its
		// state, is ignored, so the picker just does not appear; the method returns true either
		// way.
		try{
			mCurrentFolderPicker.show(ft, "AddTorrentFragment_FilePickerFragment");
		}catch(java.lang.IllegalStateException e) {

		}
		return true;
	}

	private boolean showSelectFilesFragment() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag(
				"AddTorrentFragment_SelectFilesFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		SelectFilesFragment selectFragment = SelectFilesFragment.newInstance();
		// The selection dialog gets the same arrays, current priorities, free space and per-file
		// limit that this dialog holds.
		selectFragment.initArguments(null, mTorrentFileList, mTtorrentSizeList, 
				mFilePriorities, mFreeSpace, mMaxSingleFileSize);
		selectFragment.setSelectChangeListener(mSelectFilesChangedListener);
		try{
			selectFragment.show(ft, "AddTorrentFragment_SelectFilesFragment");
		}catch(java.lang.IllegalStateException e){
			
		}
		return true;
	}
	
	/**
	 * Runs when the user picks a folder; it updates the destination text and recomputes free
	 * space, but unlike the Download handler it creates no directory.
	 */
	FilePickerFragment.OnSelectPathChanged mPathChangedListener = 
			new FilePickerFragment.OnSelectPathChanged() {
		
		@Override
		public void onSelectPathChanged(String path) {
			mDestination = path;
			mDestinationView.setText(mDestination);

			// update space
			mFreeSpace = MyUtils
					.getFreeSpace(mDestination);
			mFreeSpaceView
					.setText(getString(R.string.free_space)
							+ (mFreeSpace > 0 ? MyUtils
									.fileSizeToString(mFreeSpace)
									: getString(R.string.unknown))); 

		}
	};

	/**
	 * Kept so that, after recreation, the surviving picker found by tag can be given this
	 * instance's listener.
	 */
	private FilePickerFragment mCurrentFolderPicker = null;
	/**
	 * Runs when the file selection changes; the grand total is summed from the whole size list on
	 * each call, and the priorities are stored for use by Download.
	 */
	SelectFilesFragment.OnSelectFilesChanged mSelectFilesChangedListener = 
			new SelectFilesFragment.OnSelectFilesChanged() {
		
		@Override
		public void onSelectFilesChanged(int count, long totalSize,
				int[] filePriorities) {
			mSelectCountView.setText(count + "/"
					+ mTtorrentSizeList.length);
			long sum = 0;
			for (int i = 0; i < mTtorrentSizeList.length; i++) {
				sum += mTtorrentSizeList[i];
			}
			mSelectSizeView.setText(MyUtils.fileSizeToString(totalSize) + "/"
					+ MyUtils.fileSizeToString(sum));
			mFilePriorities = filePriorities;
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// After recreation, the listener fields belong to this new instance, so any child dialog
		// still open is found by its tag and given them again.
		if (null != savedInstanceState) {
			mTorrentId = savedInstanceState.getString("mTorrentId");
			mTorrentPath = savedInstanceState.getString("mTorrentPath");
			mTorrentTitle = savedInstanceState.getString("mTorrentTitle");
			mTorrentDesc = savedInstanceState.getString("mTorrentDesc");
			
			mTorrentFileList = savedInstanceState
					.getStringArray("mTorrentFileList");
			mTtorrentSizeList = savedInstanceState
					.getLongArray("mTtorrentSizeList");
			mDestination = savedInstanceState.getString("mDestination");
			mFreeSpace = savedInstanceState.getLong("mFreeSpace");
			mMaxSingleFileSize = savedInstanceState.getLong("mMaxSingleFileSize");
			mFilePriorities = savedInstanceState.getIntArray("mFilePriorities");
			
			FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
			
			Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag(
					"AddTorrentFragment_FilePickerFragment");
			if(prev != null) {
				mCurrentFolderPicker = (FilePickerFragment) prev;
				mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
			}
			Fragment prev1 = mParentActivity.getSupportFragmentManager().findFragmentByTag(
					"AddTorrentFragment_SelectFilesFragment");
			if (prev1 != null) {				
				((SelectFilesFragment)prev1).setSelectChangeListener(mSelectFilesChangedListener);
			}
			
		} else {
			// On a first show, the destination starts at the host's default folder, or at MyUtils'
			// default path when there is no host listener.
			if (null != mOnAddDownloadTask){
				mDestination = mOnAddDownloadTask.getDefaultDownloadFolder();
			} else {
				mDestination = MyUtils.getDefaultSavePath();
			}
		}
		// update space
		mFreeSpace = MyUtils.getFreeSpace(mDestination);
		// update Fs type: FAT and FUSE folders hold files under 4 GB
		if (MyUtils.GetFsType(mDestination) <= MyUtils.FS_TYPE_FUSE)
			mMaxSingleFileSize = 4 * 1024 * 1024 * 1024L;

		getDialog().setTitle(R.string.add_torrent);
		View v = inflater.inflate(R.layout.add_torrent_dlg, container, false);

		mTorrentNameView = (TextView) v.findViewById(R.id.download_name_id);
		mTorrentCommentView = (TextView) v.findViewById(R.id.download_comment_id);
		mDestinationView = (EditText) v
				.findViewById(R.id.download_direcotry_id);
		mFreeSpaceView = (TextView) v.findViewById(R.id.free_space_id);
		mSelectCountView = (TextView) v
				.findViewById(R.id.select_files_count_id);
		mSelectSizeView = (TextView) v
				.findViewById(R.id.select_file_size_id);

		mTorrentNameView.setText(mTorrentTitle);
		mTorrentCommentView.setText(mTorrentDesc);
		mDestinationView.setText(mDestination);
		mFreeSpaceView
				.setText(getString(R.string.free_space)
						+ (mFreeSpace > 0 ? MyUtils
								.fileSizeToString(mFreeSpace)
								: getString(R.string.unknown)));
		// Update file selection state
		long sum = 0;
		int count = 0;
		long size = 0;
		// Builds the file summary: for example, sizes {100,200,300} with priorities {1,0,1} give
		// count 2, size 400 and sum 600, shown as "2/3"; with no priorities, all three files
		// count, giving 600 of 600.
		if (mFilePriorities != null && mTtorrentSizeList != null) {
			for (int i = 0; i < mTtorrentSizeList.length; i++) {
				sum += mTtorrentSizeList[i];
				if (mFilePriorities[i] > 0) {
					count++;
					size += mTtorrentSizeList[i];
				}
			}
		} else if (mTtorrentSizeList != null) {
			count = mTtorrentSizeList.length;
			for (int i = 0; i < mTtorrentSizeList.length; i++) {
				sum += mTtorrentSizeList[i];
			}
			size = sum;
		}
		// Without a size list, the count and size views keep their layout text.
		if (null != mTtorrentSizeList){
			mSelectCountView.setText(count + "/"
					+ mTtorrentSizeList.length);
			mSelectSizeView.setText(MyUtils.fileSizeToString(size) + "/"
					+ MyUtils.fileSizeToString(sum));
		}

		Button buttonChangeFolder = (Button) v
				.findViewById(R.id.change_save_path);
		buttonChangeFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeDestDialogFragment();
			}
		});
		Button buttonSelectFiles = (Button) v.findViewById(R.id.select_files);
		buttonSelectFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectFilesFragment();
			}
		});
		// INVISIBLE hides the button but keeps its space in the layout.
		if (null == mTorrentFileList){
			buttonSelectFiles.setVisibility(View.INVISIBLE);
		}
		

		Button buttonDownload = (Button) v.findViewById(R.id.download_id);
		buttonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path is read from the text field rather than mDestination, so a hand-typed
				// path is the one checked: an empty path, an existing non-directory or a failed
				// mkdirs each show a toast and stop the download.
				Editable value = mDestinationView.getText();
				String dest = value.toString();
				// check path validity
				if (null == dest || dest.length() == 0) {
					Toast.makeText(mParentActivity,
							getString(R.string.path_not_valid),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					File file = new File(dest);
					// check if existing
					if (file.exists()) {
						if (!file.isDirectory()) {
							Toast.makeText(
									mParentActivity,
									mParentActivity
											.getString(R.string.path_not_valid),
									Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						File file1 = new File(dest);
						if (!file1.mkdirs()) {
							Toast.makeText(
									mParentActivity,
									mParentActivity
											.getString(R.string.path_not_valid),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				// Free space is read again for the final path before the space check below.
				mDestination = dest;
				mFreeSpace = MyUtils.getFreeSpace(mDestination);
				
				// The recent folder is stored before the torrent's top folder is appended, so it
				// records the folder the user chose.
				if (mOnAddDownloadTask != null){
					mOnAddDownloadTask.onSetRecentDownloadFolder(mDestination);
				}

				// Appends the first component of the first file's path: "/sdcard/dl" with
				// "Album/t1.mp3" becomes "/sdcard/dl/Album". A name with no slash after its first
				// character is appended whole, so "movie.mkv" gives "/sdcard/dl/movie.mkv".
				if (null != mTorrentFileList && mTorrentFileList.length > 0) {
					String firstLevelPath = mTorrentFileList[0];
					if (firstLevelPath.indexOf("/") > 0) {
						firstLevelPath = firstLevelPath.substring(0,
								firstLevelPath.indexOf("/"));
					}
					if (!mDestination.endsWith("/")) {
						mDestination += "/";
					}
					mDestination += firstLevelPath;
				}

				// Repeats the selection totals and also tracks the largest selected file, for the
				// per-file limit check.
				long sum = 0;
				long size = 0;
				long maxFileSize = 0;
				if (mFilePriorities != null && mTtorrentSizeList != null) {
					for (int i = 0; i < mTtorrentSizeList.length; i++) {
						sum += mTtorrentSizeList[i];						
						if (mFilePriorities[i] > 0) {
							size += mTtorrentSizeList[i];							
							if (mTtorrentSizeList[i] > maxFileSize) {
								maxFileSize = mTtorrentSizeList[i];
							}
						}
					}
				} else if (mTtorrentSizeList != null) {
					for (int i = 0; i < mTtorrentSizeList.length; i++) {
						sum += mTtorrentSizeList[i];
						if (mTtorrentSizeList[i] > maxFileSize) {
							maxFileSize = mTtorrentSizeList[i];
						}
					}
					size = sum;
				}
				// check if space enough
				if (mFreeSpace > 0 && size > mFreeSpace) {
					// Blocks the download only when the free space is known and the selected total
					// is larger than it.
					Toast.makeText(
							mParentActivity,
							getString(R.string.total_size_exceed_free_space),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// check if single file size enough
				if (mMaxSingleFileSize > 0
						&& maxFileSize > mMaxSingleFileSize) {
					// An oversized file only triggers a warning; the download still goes ahead.
					Toast.makeText(mParentActivity,
							getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();
				}

				// check file count
				if (mTtorrentSizeList != null
						&& mTtorrentSizeList.length > 500) {
					// More than 500 files in the torrent also only triggers a warning.
					Toast.makeText(mParentActivity,
							getString(R.string.too_many_files_in_torrent),
							Toast.LENGTH_LONG).show();
				}
				
				// The request is sent and the dialog closed only when a host listener exists;
				// otherwise the dialog stays open, and a NullPointerException from a missing
				// dialog is ignored.
				if (mOnAddDownloadTask != null){
					mOnAddDownloadTask.onAddTorrentDownload(mTorrentPath, mTorrentId, mTorrentTitle, 
							mFilePriorities, mDestination);
					try{
						getDialog().dismiss();						
					}catch(NullPointerException e){
						
					}
				}

			}
		});

		Button buttonCancel = (Button) v.findViewById(R.id.cancel_id);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Closes without adding anything; a NullPointerException, as when getDialog
					// returns null, is ignored.
					getDialog().dismiss();				
				}catch(NullPointerException e){
					
				}
			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each key must match the one read in onCreateView; mCurrentFolderPicker is not saved,
		// since it is found again by its tag.
		outState.putString("mTorrentId", mTorrentId);
		outState.putString("mTorrentPath", mTorrentPath);
		outState.putString("mTorrentTitle", mTorrentTitle);
		outState.putString("mTorrentDesc", mTorrentDesc);
		outState.putStringArray("mTorrentFileList", mTorrentFileList);
		outState.putLongArray("mTtorrentSizeList", mTtorrentSizeList);
		outState.putString("mDestination", mDestination);
		outState.putLong("mFreeSpace", mFreeSpace);
		outState.putLong("mMaxSingleFileSize", mMaxSingleFileSize);
		outState.putIntArray("mFilePriorities", mFilePriorities);

	}

}
