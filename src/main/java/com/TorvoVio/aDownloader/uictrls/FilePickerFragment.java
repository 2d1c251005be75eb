/*
 * Shows a dialog for browsing folders and files, starting at the external storage directory
 * returned by MyUtils. The current path is shown as a header and its entries fill a ListView
 * through fileListAdapter, and Back moves to the parent folder. A background "listfile" thread
 * lists a folder into mTmpCurrentFileList, sets mCurrentDir and sends a message to mHandler. On
 * the handler's thread, showFileListView then moves that pending list into the adapter. Only one
 * listing thread may be alive; a request made meanwhile only shows a busy toast.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.aDownloader.MyUtils;
import com.TorvoVio.aDownloader.R;
import com.TorvoVio.aDownloader.fileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends DialogFragment{
	private String mDefaultSdRoot = MyUtils.getExternalDir(false);
	private String mCurrentDir = mDefaultSdRoot;

	private Activity mActivity = null;
	private TextView mDirView = null;
	ListView mMainListView = null;
	fileListAdapter mFileListAdapter = null;
	
	
	
	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		mActivity = a;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View v =  inflater.inflate(R.layout.fragment_file_piker, container, false);

    	mDirView = (TextView)v.findViewById(R.id.select_dir);
        mMainListView = (ListView)v.findViewById(R.id.select_file_list_id);
        // The adapter starts with the empty initial list, so the first showFileListView shows only
        // the header until the thread below delivers the listing.
        mFileListAdapter = new fileListAdapter(mActivity, mCurrentFileList);
        mMainListView.setAdapter(mFileListAdapter);
		showFileListView();
		refreshFilesViewInThread(mCurrentDir);
		
    	Button buttonOK = (Button) v.findViewById(R.id.select_ok_id);
    	buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				}
		});
		
		Button buttonBack = (Button) v.findViewById(R.id.select_back_id);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Walks to the parent by cutting at the last slash. For example "/a/b" gives "/a",
				// and "/a" gives "", which becomes "/". mCurrentDir itself changes only after the
				// thread has listed the new folder.
				if(!mCurrentDir.equals("/"))
				{
					String backDir;
					if(mCurrentDir.lastIndexOf("/") < 0 )
						backDir = "/";
					else
						backDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
					if(backDir==null || backDir.length()==0)
						backDir = "/";
					refreshFilesViewInThread(backDir);
				}
			}
		});
		
		Button buttonCancel = (Button) v.findViewById(R.id.select_cancel_id);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				}
		});
        
        return v;
}

    @Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void updateDirTip()
	{
		// The header is a string resource followed directly by the current path.
		String sDir = getString(R.string.add_torrent_view) +  mCurrentDir;
		mDirView.setText(sDir);
	}
	
	void invalidateListView()
	{	
		// Does nothing before onCreateView has created the list view.
		if(mMainListView != null)
		{
			if(mFileListAdapter != null)
				mFileListAdapter.notifyDataSetChanged();
			mMainListView.invalidate();
		}
	}

	private void showFileListView()
	{	
		updateDirTip();

		// The pending list is adopted once the adapter exists; before that it stays pending.
		if(mFileListAdapter != null && mTmpCurrentFileList != null)
		{
			mCurrentFileList = mTmpCurrentFileList;
			mTmpCurrentFileList = null;
			mFileListAdapter.replace(mCurrentFileList);
		}

		invalidateListView();
	}
	
	public final static int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	/**
	 * Created with the fragment, this Handler runs on the thread that constructed it; the listing
	 * thread uses it to get back onto that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what)
			{
				case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
					if (isAdded())  // a dismissed dialog shows nothing
						showFileListView();
					break;
			}
		}
	};

	List<File> mCurrentFileList = new ArrayList<File>();
	List<File> mTmpCurrentFileList = null;
	Thread mListFilesThread = null;
	private void refreshFilesViewInThread(final String dirPath)
	{
		final String tmpDirPath = dirPath;
		// A request made while a listing is running is dropped, not queued.
		if(mListFilesThread != null && mListFilesThread.isAlive())
		{
			try
			{
				// getString can throw once the fragment is detached, so the toast is wrapped and
				// the exception only printed.
				Toast.makeText(mActivity, getString(R.string.busy_list_files), 
					Toast.LENGTH_SHORT).show();
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		else
		{
			mListFilesThread = new Thread("listfile")
			{
				public void run()
				{
					String currentDir = tmpDirPath;
					{
						
						File fileDir = new File(tmpDirPath);			
						// A path that is missing or not a folder ends the thread with no message,
						// so the view and mCurrentDir stay as they were.
						if (fileDir.exists() && fileDir.isDirectory()) {
							mTmpCurrentFileList = new ArrayList<File>();
							
							File[] fileList = fileDir.listFiles();
							// listFiles returns null for an unreadable folder; the new, empty list
							// is still posted and the folder becomes current.
							if(fileList != null)
							{
								try {
									// Directories first, then files, each sorted by name ignoring case
									Arrays.sort(fileList, new Comparator<File>(){
										@Override
										public int compare(File file1, File file2) {
											// Entries that are neither folder nor file compare as
											// equal to everything.
											if(file1.isDirectory() && file2.isDirectory()
													|| file1.isFile() && file2.isFile())
												return (file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
											else if(file1.isDirectory() && file2.isFile())
												return -1;
											else if(file1.isFile() && file2.isDirectory())
												return 1;
											return 0;
										}
									});
								} catch (IllegalArgumentException e) {
									// Arrays.sort can throw when an entry changes type during the
									// sort; the array is then listed in whatever order it was
									// left.
									e.printStackTrace();
								}
								
								for (int i=0; i < fileList.length; i++){
									// Only folders and regular files reach the list.
									if (fileList[i].isDirectory()
											|| fileList[i].isFile()) {
										// showFileListView sets this field to null when it adopts
										// a pending list; in that case the thread stops without
										// changing mCurrentDir or posting.
										if(mTmpCurrentFileList == null)
											return;
										mTmpCurrentFileList.add(fileList[i]);
									}
								}
							}
							// Set before posting, so the header shown by showFileListView already
							// reads the new path.
							mCurrentDir = currentDir;

							postShowFileListView();
						}
					}
					
				}
			};	
			mListFilesThread.start();
		}	
	}
	
	/**
	 * Invoked by the listing thread; asks the UI thread to refresh the
	 * file list view.
	 */
	private void postShowFileListView()
	{
		{
			Message msg = new Message();
			msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
			mHandler.sendMessage(msg);
		}

		
	}
}
