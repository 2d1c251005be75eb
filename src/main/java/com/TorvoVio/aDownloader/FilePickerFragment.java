/*
 * Shows a dialog for browsing folders and picking either one file or the current folder, then
 * hands the chosen path to an OnSelectPathChanged listener. Callers set the start folder,
 * listener, extension filter and folder mode through the setters before the view is created,
 * though saved instance state overrides them. Each folder change starts a "listfile" thread that
 * reads and sorts the folder into mTmpCurrentFileList and then posts a message to mHandler. The
 * handler then calls showFileListView, which swaps that list into the adapter and refreshes the
 * folder and free-space labels. Only one listing thread runs at a time, and a request made while
 * it is busy just shows a toast.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends SherlockDialogFragment {
	View mMainView = null;
	SherlockFragmentActivity mParentActivity = null;
	/**
	 * Starting folder. The listing thread replaces it only after it has read a new folder, so a
	 * failed listing leaves it unchanged.
	 */
	private String mCurrentDir = MyUtils.getExternalDir(false);
	/**
	 * Name of the picked file inside mCurrentDir, with an empty string meaning nothing is picked;
	 * it is cleared on every item click and on Back.
	 */
	private String mCurrentFile = "";
	/**
	 * When true, files are left out of the listing and OK returns mCurrentDir itself instead of a
	 * file path.
	 */
	private boolean mSelectFolder = false;
	/**
	 * Suffix matched with endsWith, and null lets every file through; for example ".txt" keeps
	 * "notes.txt" but drops "notes.txt.bak".
	 */
	private String mFilterExt = null;
	private boolean mIsRestored = false;

	private TextView mDirView = null;
	private TextView mSpaceView = null;
	private ListView mMainListView = null;
	private FilePickerFragment mThis = null;
	String TAG = "FileBrowserFragment";
	private OnSelectPathChanged mSelectPathChangedListener = null;
	fileListAdapter mFileListAdapter = null;
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_CANCEL = 11;
	/**
	 * Receives the finish message from the listing thread, so showFileListView runs on this
	 * Handler's looper thread rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {                 
	        case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
	        	showFileListView();
	        	mIsRestored = false;
                break;
	        }                       
	    }
	};
	
	/**
	 * List the adapter currently shows; showFileListView replaces it with the worker's
	 * mTmpCurrentFileList.
	 */
	List<File> mCurrentFileList = new ArrayList<File>();
	List<File> mTmpCurrentFileList = null;
	/**
	 * refreshFilesViewInThread will not start a new listing while this thread is still alive.
	 */
	Thread mListFilesThread = null;

	static FilePickerFragment newInstance() {
		FilePickerFragment f = new FilePickerFragment();
		
		return f;
	}
	public void setCurrentPath(String currentPath){
		mCurrentDir = currentPath;
	}
	public void setSelectChangedListener(OnSelectPathChanged selectPathChangedListener){
		mSelectPathChangedListener = selectPathChangedListener;
	}
	public void setFilterExt(String filterExt){
		mFilterExt = filterExt;
	}
	public void setSelectFolder(boolean selectFolder){
		mSelectFolder = selectFolder;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateView.
		outState.putString("mCurrentDir", mCurrentDir);
		outState.putBoolean("mSelectFolder", mSelectFolder);
		outState.putString("mFilterExt", mFilterExt);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {	
		
		mMainView = inflater.inflate(R.layout.file_picker_fragment, container,
				false);

		mDirView = (TextView)mMainView.findViewById(R.id.browse_dir);
		mSpaceView = (TextView)mMainView.findViewById(R.id.browse_free);
		mMainListView = (ListView)mMainView.findViewById(R.id.browse_file_list_id);
		initListViewClickHandler();
		
		mThis = this;
		// Restored values override anything set through the setters before recreation.
		if(savedInstanceState != null){
			mCurrentDir = savedInstanceState.getString("mCurrentDir");
			mSelectFolder = savedInstanceState.getBoolean("mSelectFolder");
			mFilterExt = savedInstanceState.getString("mFilterExt");
		}
		// Without the list view it returns before the adapter, the first listing and the button
		// handlers are set up.
		if(mMainListView == null){
			return mMainView;
		}
		mFileListAdapter =  new fileListAdapter(
				mParentActivity, mCurrentFileList);
		mMainListView.setAdapter(mFileListAdapter);
		if(!mIsRestored){
			// Starts the first listing of mCurrentDir; the labels and list fill in once the worker
			// posts back.
			refreshFilesViewInThread(mCurrentDir);
		}
		mIsRestored = false;
		
		Button buttonOK = (Button)mMainView.findViewById(R.id.browse_ok_id);
		buttonOK.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {	
				if(mSelectPathChangedListener != null){
					// In folder mode OK needs no picked file and returns the folder being shown.
					if(mSelectFolder){
						mSelectPathChangedListener.onSelectPathChanged(mCurrentDir);
					}else{
						if(mCurrentFile == null || mCurrentFile.length() == 0){
							Toast.makeText(mParentActivity, mParentActivity.getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Joins folder and file with exactly one slash: "/sdcard/" + "a.txt" and
						// "/sdcard" + "/" + "a.txt" both give "/sdcard/a.txt".
						if(mCurrentDir.endsWith("/")){
							mSelectPathChangedListener.onSelectPathChanged(mCurrentDir + mCurrentFile);
						}else{
							mSelectPathChangedListener.onSelectPathChanged(mCurrentDir + "/" +mCurrentFile);
						}
					}
					// getDialog() is null when the fragment is not shown as a dialog, and the
					// resulting exception is swallowed.
					try{
					getDialog().dismiss();
					}catch(NullPointerException e){}
				}
			}
		});
		Button buttonBack = (Button)mMainView.findViewById(R.id.browse_back_id);
		buttonBack.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {	
				// At the root "/" Back does nothing.
				if(!mCurrentDir.equals("/")){
					mCurrentFile = "";
					String backDir;
					if(mCurrentDir.lastIndexOf("/") < 0){
						backDir = "/";//root dir.
					}else{
						// Drops the last path segment, so "/sdcard/Download" becomes "/sdcard",
						// while "/sdcard" becomes "" and is then turned into "/".
						backDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
					}
					if(backDir == null || backDir.length() == 0){
						backDir = "/";//root dir.
					}
					refreshFilesViewInThread(backDir);
				}
			}
		});
		Button buttonCancel = (Button)mMainView.findViewById(R.id.browse_cancel_id);
		buttonCancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {	
				try{
				getDialog().dismiss();
				}catch(NullPointerException e){}
			}
		});
		
		
		return mMainView;
	}
	private void initListViewClickHandler(){
		if(mMainListView != null){
			mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView parentView, View childView,
						int pos, long id) {
					if (pos >= 0) {
						File f = mFileListAdapter.getItem(pos);
						String item = f.getName();
						boolean isFolder = f.isDirectory();
						String filePath;
						// Builds the clicked item's full path with a single separator, the same
						// way the OK handler joins folder and file.
						if(mCurrentDir.equals("/")){
							filePath = mCurrentDir + item;
						}else if(mCurrentDir.endsWith("/")){
							filePath = mCurrentDir + item;
						}else{
							filePath = mCurrentDir + "/" + item;
						}
						// Any click first clears the previous pick, so at most one file is ever
						// checked; a folder click opens that folder instead.
						mCurrentFile = "";
						mFileListAdapter.clearSelection();
						if(!isFolder){
							mFileListAdapter.checkItem(f, true, false);
							mCurrentFile = item;
							invalidateListView();
						}else if(isFolder){
							refreshFilesViewInThread(filePath);
						}
					}
				}
			
			});
		}
	}
	/**
	 * If MyUtils reports zero or less free space, the label shows the "unknown" string.
	 */
	private void updateDirTip(){//update upper dir info,such as dir name, and free space
		if(mCurrentDir == null || mDirView == null){
			return;
		}
		String sDir = mCurrentDir;
		mDirView.setText(sDir);
		long freeSpace = MyUtils.getFreeSpace(mCurrentDir);
		if(freeSpace > 0){
			mSpaceView.setText(mParentActivity.getString(R.string.free_space) + MyUtils.fileSizeToString(freeSpace));
		}else{
			mSpaceView.setText(mParentActivity.getString(R.string.free_space) + mParentActivity.getString(R.string.unknown));
		}
	}
	void invalidateListView() {
		if(mMainListView != null){
			if(mFileListAdapter != null){
				mFileListAdapter.notifyDataSetChanged();
			}
			mMainListView.invalidate();
		}
	}
	private void showFileListView() {
		updateDirTip();
		// The list is swapped only when the worker produced one, and clearing it afterwards means
		// a repeated message cannot reapply a stale list.
		if(mFileListAdapter != null && mTmpCurrentFileList != null){
			mCurrentFileList = mTmpCurrentFileList;
			mFileListAdapter.replace(mCurrentFileList);
		}
		mTmpCurrentFileList = null;
		invalidateListView();
	}
	
	private void refreshFilesViewInThread(final String tmpDirPath) {
		// The existing listing is not cancelled, so the new request is simply dropped.
		if (mListFilesThread != null && mListFilesThread.isAlive()) {
			try{
			Toast.makeText(mParentActivity, mParentActivity.getString(R.string.busy_list_files),
					Toast.LENGTH_SHORT).show();
			}catch(RuntimeException e){
				e.printStackTrace();
			}
			return;
		}

		mListFilesThread = new Thread("listfile") {
			public void run() {
				String currentDir = tmpDirPath;
				File fileDir = new File(tmpDirPath);
				// A missing path or a path that is not a folder ends the thread without posting,
				// so the view and mCurrentDir stay on the old folder.
				if (!fileDir.exists() || !fileDir.isDirectory()) {
					return;
				}
				mTmpCurrentFileList = new ArrayList<File>();
				// listFiles returns null when the folder cannot be read; the thread then still
				// switches to that folder and shows an empty list.
				File[] fileList = fileDir.listFiles();
				if (fileList != null) {
					try{
					// Sorts folders before files and each group by lower-cased name, so "b/",
					// "A.txt" and "a/" become "a/", "b/", "A.txt".
					Arrays.sort(fileList, new Comparator<File>() {
						public int compare(File file1, File file2) {
							// folder is before files
							if((file1.isDirectory() && file2.isDirectory()) 
									|| file1.isFile() && file2.isFile()){
								return file1.getName().toLowerCase().compareTo(
								file2.getName().toLowerCase());
							}else if(file1.isDirectory() && file2.isFile()){
								return -1;
							}else if(file1.isFile() && file2.isDirectory()){
								return 1;
							}else{
								// Entries that are neither a file nor a folder compare as equal to
								// everything.
								return 0;
							}
						}
					});
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
					for (int i = 0; i < fileList.length; i++) {
						// Folders are always kept, while files are kept only outside folder mode
						// and only when they pass mFilterExt.
						if (fileList[i].isDirectory() || 
								(!mSelectFolder && fileList[i].isFile() && (mFilterExt == null || 
														(mFilterExt != null && fileList[i].getName().endsWith(mFilterExt))))){
							if(mTmpCurrentFileList == null){//other thread might set a value.
								return;
							}
							mTmpCurrentFileList.add(fileList[i]);
						}
					}
				}

				// The folder is committed only after a successful read and before posting, so the
				// handler's labels show the new folder.
				mCurrentDir = currentDir;
				postShowFileListView();
			}
		};

		mListFilesThread.start();

	}
	private void postShowFileListView() {
		Message msg = new Message();
		msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
		mHandler.sendMessage(msg);
	}
	private void postCancel() {
		Message msg = new Message();
		msg.what = MSG_CANCEL;
		mHandler.sendMessage(msg);
	}
	/**
	 * Implemented by the caller to receive the picked file path, or the folder path in folder
	 * mode.
	 */
	public interface OnSelectPathChanged {
		public void onSelectPathChanged(String newPath);
	}
}
