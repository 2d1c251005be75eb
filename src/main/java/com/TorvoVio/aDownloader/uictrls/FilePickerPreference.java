/*
 * A preference whose dialog lets the user browse the file system and choose either a folder or a
 * single file, then stores the chosen path as a string. Moving to a directory starts a worker
 * thread that fills a temporary list, then posts a message to a Handler, which swaps that list
 * into the adapter and refreshes the path and free-space labels. mCurrentDir and mCurrentFile are
 * shared by the click handlers, the worker thread and the saved instance state. The OK button
 * stores either the folder or the folder plus "/" plus the file name.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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

public class FilePickerPreference extends DialogPreference 
{
	Context mContext = null;
	View mMainView = null;
	/**
	 * Message codes handled by mHandler: listing done, or cancel requested by the back key.
	 */
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_CANCEL = 11;
	FragmentActivity mParentActivity = null;
	private String mCurrentDir = MyUtils.getExternalDir(false);
	/**
	 * Empty means no file is selected; in file mode OK then shows a toast instead of saving.
	 */
	private String mCurrentFile = "";
	/**
	 * True means the picker selects a folder, so the list holds directories only; false adds plain
	 * files and requires one to be picked.
	 */
	private boolean mSelectFolder = true;
	/**
	 * Set while saved state is being restored, so onCreateDialogView keeps the restored path
	 * instead of reloading the persisted one.
	 */
	private boolean mIsRestored = false;
	
    private TextView mDirView = null;
    private TextView mSpaceView = null;
    private ListView  mMainListView = null;
    FilePickerPreference mThis = null;
    String TAG = "FilePickerPreference";
    fileListAdapter mFileListAdapter = null;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * created this preference; the worker thread reaches the views only through it.
     */
    private Handler mHandler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
    	{
			switch (msg.what)
			{
				
				case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
				{
					showFileListView();
					mIsRestored = false;
					break;
				}
				case MSG_CANCEL:
				{
					cancelDialog();
					break;
				}
				
    			default:
    				break;
			}
    	}
    };
    		
    List<File> mCurrentFileList = new ArrayList<File>();
    /**
     * Filled by the worker thread and handed to the adapter by showFileListView, which then resets
     * it to null; the worker treats null as cancelled.
     */
    List<File> mTmpCurrentFileList = null;
	/**
	 * Only one listing runs at a time; refreshFilesViewInThread drops new requests while this
	 * thread is alive.
	 */
	Thread mListFilesThread = null;
    
    public FilePickerPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        mContext = context;
    	TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.FilePickerPreference);
		// Index 0 of the styleable; when it is absent mSelectFolder keeps its default of true.
		if(a.hasValue(0))
		{
			mSelectFolder = a.getBoolean(
					0,
					false);
		}
			
		a.recycle();
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final MySavedState   myState = new MySavedState(superState);
        myState.setCurrentDir(mCurrentDir);
        myState.setIsFolder(mSelectFolder);
        myState.setCurrentFile(mCurrentFile);
        
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	// Set before the superclass call, because that call may rebuild the dialog, and
    	// onCreateDialogView must see the flag then.
    	mIsRestored = true;
        MySavedState myState = (MySavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        mCurrentDir = myState.getCurrentDir();
        mSelectFolder = myState.isFolder();
        mCurrentFile = myState.getCurrentFile();
        refreshFilesViewInThread(mCurrentDir);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
    {
    	super.onPrepareDialogBuilder(builder);
        // The layout supplies its own OK, Back and Cancel buttons, so the dialog's default buttons
        // are removed.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
        
        // Not cancelable, so the back key is routed through the key listener and the cancel
        // message instead of a plain dismiss.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
        	@Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
        	{
        		switch(keyCode)
        		{
        			case KeyEvent.KEYCODE_BACK:
        			{
        				postCancel();
        				break;
        			}
        		}
        		// Returning false leaves the key event unconsumed.
        		return false;
        	}
        });//end builder.setOnKeyListener
    }
    
    @Override
    protected View onCreateDialogView() 
    {
    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.preference_file_piker, null);
		mDirView = (TextView)mMainView.findViewById(R.id.select_dir);
		mSpaceView = (TextView)mMainView.findViewById(R.id.select_free);
		mMainListView = (ListView)mMainView.findViewById(R.id.select_file_list_id);
		initListViewClickHandler();
		mThis = this;
		// The adapter starts on mCurrentFileList; later listings are swapped in through replace().
		mFileListAdapter = new fileListAdapter(mContext,mCurrentFileList);
		mMainListView.setAdapter(mFileListAdapter);
		if(mIsRestored == false)
		{
			// init from the persisted value
			onSetInitialValue(true, null);
			refreshFilesViewInThread(mCurrentDir);
        }
		mIsRestored = false;
		
		Button buttonOK = (Button)mMainView.findViewById(R.id.select_ok_id);
		buttonOK.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View arg0) 
			{
				if(mSelectFolder)
				{
					// In folder mode the current directory is the result; a listener may veto it,
					// and the dialog then stays open.
					if (!callChangeListener(mCurrentDir))
						return;  // a refused path is not kept
				}
				else
				{
					if(mCurrentFile.length() > 0)
					{
						if (!callChangeListener(mCurrentDir + "/" + mCurrentFile))
							return;
					}
					else
					{
						Toast.makeText(mContext, mContext.getString(R.string.please_select_file), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// Runs only after the listener accepted the path.
				savePersist();
				
				try
				{
					// getDialog() can return null; the exception is swallowed so the click does
					// nothing more.
					mThis.getDialog().dismiss();
				}
				catch(NullPointerException e)
				{
					
				}
			}
			
		});

		Button buttonBack = (Button)mMainView.findViewById(R.id.select_back_id);
		buttonBack.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View arg0) 
			{
				// At the root there is nothing above, so Back does nothing.
				if(mCurrentDir.equals("/")==false)
				{
					mCurrentFile = "";
					String backDir;
					if(mCurrentDir.lastIndexOf("/") < 0)
					{
						backDir = "/";
					}
					else
					{
						// For example "/sdcard/Download" gives "/sdcard", while "/sdcard" gives an
						// empty string, which the next check turns into "/".
						backDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
					}
					if(backDir == null || backDir.length()==0)
					{
						backDir = "/";
					}
					// mCurrentDir changes only when the worker finishes listing backDir.
					refreshFilesViewInThread(backDir);
				}
			}
			
		});
		
		Button buttonCancel = (Button)mMainView.findViewById(R.id.select_cancel_id);
		buttonCancel.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View arg0) 
			{
				cancelDialog();
			}
			
		});

		return mMainView;
    }
    
    private void cancelDialog()
    {
		try
		{
			// Same null guard as the OK button.
			mThis.getDialog().dismiss();
		}
		catch(NullPointerException e)
		{
			
		}
		
		try{
			mThis.finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    }

    @Override
    protected void onBindDialogView(View v) 
    {
    	super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) 
    {
        // Only the folder is written here; the OK handler has already saved the full choice
        // through savePersist.
        super.onDialogClosed(positiveResult);
        
        if(positiveResult) 
        {
        	persistString(mCurrentDir);
        }     
    }
    
    @Override                
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
       // The XML default is read as a string, matching the stored path.
       return a.getString(index);
    }    
    
    private void savePersist()
    {
    	if(!mSelectFolder)
    	{
    		// File mode stores the joined path, such as "/sdcard" plus "a.txt" giving
    		// "/sdcard/a.txt".
    		String filePath = mCurrentDir + "/" + mCurrentFile;
    		persistString(filePath);
    	}
    	else
    	{
    		persistString(mCurrentDir);
    	}
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
    {
    	if (restoreValue) 
    	{
    		String strPersist = getPersistedString(MyUtils.getExternalDir(false));
    		
    		if(!mSelectFolder)
    		{
    			// For example "/sdcard/a.txt" has its last slash at 7, giving the directory
    			// "/sdcard" and the file "a.txt". For "/a.txt" the index is 0, and for "/sdcard/"
    			// the slash is last, so the whole string is taken as the directory.
    			int nIndex = strPersist.lastIndexOf("/");
    			if(nIndex > 0 && nIndex != (strPersist.length()-1))
    			{
    				mCurrentFile = strPersist.substring(nIndex + 1);
    				mCurrentDir = strPersist.substring(0, nIndex);
    			}
    			else
    			{
	    			mCurrentDir = strPersist;
    			}
    		}
    		else
    		{
    			mCurrentDir = getPersistedString(MyUtils.getExternalDir(false));
    		}
        }
        else 
        {
            // When not restoring, the current fields are written out and defaultValue is ignored.
            savePersist();
        }
    }
    
	private void initListViewClickHandler()
	{
		mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView parentView, View childView,
					int pos, long id)
			{
				if (pos >= 0)
				{
					File file = mFileListAdapter.getItem(pos);
					String name = file.getName();
					boolean isFolder = file.isDirectory();

					String filePath;
					// The root or a trailing slash already ends in "/", so the name is appended
					// without adding another one.
					if (mCurrentDir.equals("/"))
					{
						filePath = mCurrentDir + name;
					} 
					else
					{
						if (mCurrentDir.endsWith("/"))
						{
							filePath = mCurrentDir + name;
						} else
						{
							filePath = mCurrentDir + "/" + name;
						}
					}
					
					// Any earlier selection is cleared first, so at most one file is checked, and
					// opening a folder leaves no file chosen.
					mCurrentFile = "";
					mFileListAdapter.clearSelection();
					if (!isFolder)
					{
						mFileListAdapter.checkItem(file, true, false);
						mCurrentFile = name;
						invalidateListView();
					}
					else if (isFolder)
					{
						// Opening a folder lists it on the worker thread; mCurrentDir moves only
						// when that listing succeeds.
						refreshFilesViewInThread(filePath);
					}
				}
			}
		});
	}

	private void updateDirTip() 
	{
		if (mCurrentDir != null && mDirView != null) 
		{
			String sDir = mCurrentDir;
			mDirView.setText(sDir);

			long freeSpace = MyUtils.getFreeSpace(mCurrentDir);
			// A result of zero or less is shown as unknown.
			if (freeSpace > 0) 
			{
				mSpaceView.setText(mContext.getString(R.string.free_space) + MyUtils.fileSizeToString(freeSpace));
			} 
			else
			{
				mSpaceView.setText(mContext.getString(R.string.free_space) + mContext.getString(R.string.unknown));
			}
		}
	}
    
    void invalidateListView() 
	{
		if (mMainListView != null) 
		{
			if (mFileListAdapter != null) 
			{
				mFileListAdapter.notifyDataSetChanged();
			}
			mMainListView.invalidate();
		}
	}
    
	private void showFileListView() 
	{
		updateDirTip();
		// The list is swapped only when a new one was produced, so a run that posted nothing
		// leaves the old entries.
		if (mFileListAdapter != null && mTmpCurrentFileList != null) 
		{
			mCurrentFileList = mTmpCurrentFileList;
			mFileListAdapter.replace(mCurrentFileList);
		}
		// Cleared so a worker still in its loop sees null and stops.
		mTmpCurrentFileList = null;

		invalidateListView();
	}    
	
	private void refreshFilesViewInThread(String dirPath)
	{
		final String tmpDirPath = dirPath;
		// A request made while a listing runs is dropped after a toast, not queued.
		if(mListFilesThread != null && mListFilesThread.isAlive())
		{
			try{
			Toast.makeText(mContext, mContext.getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
			return;
		}
		
		mListFilesThread = new Thread("listfile")
		{
			@Override
			public void run()
			{
				String currentDir = tmpDirPath;

				File fileDir = new File(currentDir);
				// A missing path or a non-directory ends the run without posting, so the view and
				// mCurrentDir stay on the old directory.
				if (!fileDir.exists() || !fileDir.isDirectory())
				{
					return;
				}
				// Assigned before listing; if listFiles returns null, as for an unreadable
				// directory, the empty list is still posted and the directory still becomes
				// current.
				mTmpCurrentFileList = new ArrayList<File>();
				File[] fileList = fileDir.listFiles();
				if (fileList != null)
				{
					try
					{
						// Directories come before files, and each group is sorted by lower-cased
						// name; for example "b" (dir), "A.txt" and "a" (dir) sort to a, b, A.txt.
						Arrays.sort(fileList, new Comparator<File>()
						{

							public int compare(File f1, File f2)
							{
								if ((f1.isDirectory() && f2.isDirectory())
										|| (f1.isFile() && f2.isFile()))
								{
									return (f1.getName().toLowerCase())
											.compareTo(f2.getName()
													.toLowerCase());
								}
								else if (f1.isDirectory() && f2.isFile())
								{
									return -1;
								}
								else if (f1.isFile() && f2.isDirectory())
								{
									return 1;
								} 
								else
								{
									return 0;
								}
							}

						});
					} 
					catch (IllegalArgumentException ex)
					{
						// If sorting throws, the entries are still added, in whatever order the
						// array is left.
						ex.printStackTrace();
					}

					for (int i = 0; i < fileList.length; i++)
					{
						// Directories always appear; files only in file mode.
						if (fileList[i].isDirectory()
								|| (!mSelectFolder && fileList[i].isFile()))
						{
							if(mTmpCurrentFileList == null)
							{
								// already cancelled
								return;
							}
							mTmpCurrentFileList.add(fileList[i]);
						}
					}
				}

				// Written from the worker thread just before posting, so the label and the list
				// show the same directory.
				mCurrentDir = currentDir;
				postShowFileListView();
			}
		
		};

		mListFilesThread.start();
		return ;
	}

	private void postShowFileListView()
	{
		Message msg = new Message();
		msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
		mHandler.sendMessage(msg);
	}
	
	private void postCancel()
	{
		Message msg = new Message();
		msg.what = MSG_CANCEL;
		mHandler.sendMessage(msg);
	}
    
	/**
	 * Keeps the folder/file mode, the directory and the selected file across a configuration
	 * change.
	 */
	private static class MySavedState extends Preference.BaseSavedState 
	{
	    private boolean mIsfolder = true;
	    private String  mCurrDir = "";
	    private String  mCurrFile = "";
	    
	    public MySavedState(Parcel source)
	    {
	        super(source);
	        // Fields are read in the same order writeToParcel writes them: the flag as an int,
	        // then the directory, then the file.
	        mIsfolder = source.readInt() == 1 ? true : false;
	        mCurrDir = source.readString();
	        mCurrFile = source.readString();
	    }

	    public MySavedState (Parcelable superState) {
	        super(superState);
	    }

	    public boolean isFolder()
	    {
	    	return mIsfolder;
	    }
	    
	    public String getCurrentDir()
	    {
	    	return mCurrDir;
	    }
	    
	    public String getCurrentFile()
	    {
	    	return mCurrFile;
	    }
	    
	    public void setIsFolder(boolean folder)
	    {
	    	mIsfolder = folder;
	    }
	    
	    public void setCurrentDir(String dir)
	    {
	    	mCurrDir = dir;
	    }
	    
	    public void setCurrentFile(String file)
	    {
	    	mCurrFile = file;
	    }
	    
	    @Override
	    public int describeContents() {
	        return 0;
	    }
	    
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(mIsfolder?1:0);
	        dest.writeString(mCurrDir);
	        dest.writeString(mCurrFile);
	    }

	    /**
	     * Android rebuilds the saved state through this creator.
	     */
	    public static final Parcelable.Creator<MySavedState> CREATOR =
	                     new Parcelable.Creator<MySavedState>() {
	        public MySavedState createFromParcel(Parcel in) {
	            return new MySavedState(in);
	        }

	        public MySavedState[] newArray(int size) {
	            return new MySavedState[size];
	        }
	    };
	}


}
