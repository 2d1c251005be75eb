package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fragment to present/browse files or folders.
 * Shows the current folder path, its free space and the files list.
 * 
 * a ListView is used to show Files and Folders
 * 
 * Click an item to open it;
 * context menu, long-click on a line of item: to open or delete it
 * 
 * an ActionBar "Back" item goes to the parent folder.
 */
public class FileBrowserFragment extends SherlockFragment{
	
	/*****************************************************************/
	/**
	 * Callback interface implemented by hosting activity 
	 */
	public interface OnFileBrowseHanlder {
		/**
		 * get default folder to put downloaded files
		 * @return default download folder
		 */
		public String getDefaultDownloadFolder();
		/**
		 * check whether should show menu options or not
		 * @return true: should show menus ("Back" function is used)
		 *         false: should NOT show menu options now
		 */
		public boolean shouldShowBrowseOptionMenus();
		
		/*************************************************************/
		/**
		 * call back function to open a torrent file
		 * @param filePath full file path of the file (end with ".torrent")
		 */
		public void onOpenTorrentFile(String filePath);
	}
	/*****************************************************************/
	/**
	 * receives the browse events (default folder, menus, torrent files)
	 */
	OnFileBrowseHanlder mFileBrowseHandler = null;	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final int FILE_OPEN_ID = 40;
	private static final int FILE_REMOVE_ID = 41;
	
	////////////////////////////////////////////////////////////////////
	/**
	 * these 2 Views what to update when new Directory came:
	 * mDirView: to show current directory path string
	 * mSpaceView: to show current file system's free space
	 */
    private TextView mDirView  = null;
    private TextView mSpaceView = null;
    
	/**
	 * the ListView to show/browse files or folders of current directory
	 */
	private ListView mMainListView = null; 
    
    FileBrowserFragment mThis = null;
    
	/**
     * The TAG name for Logging messages
     */
	String TAG = "FileBrowserFragment";
	
	/**
	 * contain the Array of all the Files (or Folders)
	 * it is filled after we listed files in a directory
	 * and call adapter to get views
	 */
	List<File> mCurrentFileList = new ArrayList<File>();
	
	/**
	 * files listed by the list-files thread; picked up in the UI thread
	 * by showFileListView, which moves them to mCurrentFileList and clears this var.
	 */
	List<File> mTmpCurrentFileList = null;
	Thread mListFilesThread = null;
	
	/**
	 * the adapter of the ListView; it shows mCurrentFileList
	 */
	fileListAdapter mFileListAdapter = null;
	
	View mMainView = null;
	SherlockFragmentActivity mParentActivity = null;
	/*****************************************************************/
	/**
	 * the current directory which the browser is open
	 */
	private String  mCurrentDir=MyUtils.getExternalDir(false);
	
	/**
	 * current selected file or folder;
	 * reset it when: mCurrentDir switched to a new path
	 */
	private String  mCurrentFile="";
	private boolean mSelectFolder=false;
	/**
	 * used to indicate whether this thing was restored by Android OS, 
	 * because it was dead.
	 */
	private boolean mIsRestored = false;
	
	/**
	 * ok, message id definition here
	 */
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;	
	public static final int MSG_CANCEL = 11;	
	
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
            	showFileListView();
            	// A finished listing ends the restored state, so a later onCreateView lists the
            	// folder again.
            	mIsRestored = false;
        		break;
    		default:
    			break;
            }
        }
    };
    
    //////////////////////////////////////////////////////////////
    private ReentrantLock mShowingLock = new ReentrantLock();

    //////////////////////////////////////////////////////////////    
	static FileBrowserFragment newInstance(String currentFolder) {
		FileBrowserFragment f = new FileBrowserFragment();
		
		f.initArguments(currentFolder);
		
		return f;
	}
	
	/**
	 * outside interface to init this fragment
	 * @param folderPath which folder we browse, when we start this Fragment
	 */
	public void initArguments(String folderPath) {
        // The path is stored in the arguments and set directly, so the first listing uses it
        // before any restore.
        Bundle args = new Bundle();
        args.putString("mCurrentDir", folderPath);
        this.setArguments(args);
        this.mCurrentDir = folderPath;
	}
	
	public String getCurrentFolder() {
		return mCurrentDir;
	}
	
	public void initOnFileBrowseHanlder(OnFileBrowseHanlder fileBrowseHandler) {
		mFileBrowseHandler = fileBrowseHandler;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.mParentActivity = (SherlockFragmentActivity)activity;
		
		//to egt "onFileBrowseHanlder" call back function events from activity
		//----------------------------------------------------------------------
		OnFileBrowseHanlder listener = null;
		// A host that does not implement the callback keeps any handler set by
		// initOnFileBrowseHanlder.
		try {
		     listener = (OnFileBrowseHanlder)activity;
		} catch (ClassCastException e) {
		     // The activity doesn't implement the interface; keep the current handler
			 e.printStackTrace();
		}
		if (listener != null) {
			mFileBrowseHandler = listener;			
		}
		
		loadPreferences();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);//tell we have menu items to add	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putString("mCurrentDir", mCurrentDir);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		boolean showMenus = false;
		if (mFileBrowseHandler != null) {
			showMenus = mFileBrowseHandler.shouldShowBrowseOptionMenus();
		}
		
		if (showMenus) {			
			// 202 is both the item id and its order, and onOptionsItemSelected matches on it.
			MenuItem miAdd = menu.add(Menu.NONE, 202, 
					202, R.string.back);
			miAdd.setIcon(R.drawable.ic_back_holo_dark);
			miAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
				
		return;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItem = item.getItemId();
		switch(menuItem) {
		case 202:
			handleUpperFolder(true);
			break;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	/**
	 * when click upper folder button and context menu
	 * @param forceUpper: set false, when CANNOT browsing upper folder in this case. eg: mCurrentFolder is
	 * external directory.
	 */
	public boolean handleUpperFolder(boolean forceUpper) {
		boolean handled = false;
		do {
			// Without forceUpper, the external storage root acts as a floor and the call reports
			// false so the caller can handle Back itself; the ActionBar item always passes true.
			if (!forceUpper) {
				String sdcardPath = MyUtils.getExternalDir(false);
				if (sdcardPath != null && mCurrentDir != null && mCurrentDir.equals(sdcardPath)) {
					break;
				}				
			}
			//else, it is the upper folder, go back on it
			if (! mCurrentDir.equals("/")) {
				mCurrentFile = "";
				String backDir = null;
				if (mCurrentDir.lastIndexOf("/") < 0) {
					backDir = "/";
				}else {
					// Strips the last path segment, e.g. "/mnt/sdcard/Music" gives "/mnt/sdcard";
					// a top-level "/mnt" gives "", which the next line turns into "/".
					backDir = mCurrentDir.substring(0,mCurrentDir.lastIndexOf("/")); 
				}
				if (backDir == null || backDir.length() == 0) backDir = "/";
				refreshFilesViewInThread(backDir);
				handled = true;
			}
		} while (false);
		return handled;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.file_browser_fragment, container, false);
		
		mDirView = (TextView)mMainView.findViewById(R.id.browse_dir);
		mSpaceView = (TextView)mMainView.findViewById(R.id.browse_free);
		mMainListView = (ListView)mMainView.findViewById(R.id.browse_file_list_id);
		initListViewClickHandler();
		
		mThis = this;
		// A saved directory takes priority over the argument set by initArguments; the handler's
		// default folder is used only for a fresh start with no path.
		if (savedInstanceState != null) {
			//Restore last browsed directory
			mCurrentDir = savedInstanceState
					.getString("mCurrentDir");
		} else {
			if (mCurrentDir == null || mCurrentDir.length() == 0) {
				if (mFileBrowseHandler != null) {
					mCurrentDir = mFileBrowseHandler.getDefaultDownloadFolder();
				}
			}
		}
		
		// Without the list view no adapter is made and no listing starts; later refreshes then
		// leave the screen empty.
		if (mMainListView == null) return mMainView;
		
		mFileListAdapter = new fileListAdapter(mParentActivity,mCurrentFileList);
		mMainListView.setAdapter(mFileListAdapter);
		
		// When mIsRestored is set the list is not listed again; the flag is cleared either way so
		// this skip happens once.
		if (!mIsRestored) {
			refreshFilesViewInThread(mCurrentDir);
		}
		mIsRestored = false;
		
		return mMainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(mMainListView);	
	}

	//to handle long-click menu actions
	private File mToRemveFile = null;//to be removed
	
	/**
	 * to handle long-click menu actions
	 * @param menuId
	 * @return
	 */
	private boolean  handleContextMenuClick(int menuId,File selection) {
		boolean ret = false;
		if (selection == null) return ret;
		
		switch(menuId) {
		case FILE_OPEN_ID:
			handleOpenFileItem(selection);
			ret = true;
			break;
		case FILE_REMOVE_ID:
			handleRemoveFileItem(selection);
			ret = true;
			break;
		}
		return ret;
	}
	
	/**
	 * to handle "open" menu item
	 * @param file: the file or folder selected 
	 */
	private void  handleOpenFileItem(File file) {
		if (file == null) return;
		
		String name = file.getName();
		boolean isFolder = file.isDirectory();
		String filePath = null;
		do {
			// Joins folder and name with exactly one slash, e.g. "/" + "mnt" gives "/mnt" and
			// "/mnt/sdcard" + "a.mp3" gives "/mnt/sdcard/a.mp3".
			if (mCurrentDir.equals("/")) {
				//we are in root, so, do not add additional slash
				//otherwise: in case of /mnt/sdcard, results like: //mnt/sdcard
				filePath = mCurrentDir + name;				
			} else if (mCurrentDir.endsWith("/")) {
				filePath = mCurrentDir + name;
			} else {
				filePath = mCurrentDir + "/" + name;				
			}
		} while (false);

		mCurrentFile = "";//when open this line, no selected at first
		mFileListAdapter.clearSelection();
		
		if(!isFolder){
			//it is a file, so, we view it
			
			//check extention name.
			if (filePath.endsWith(".torrent")) {
				tryParseTorrent(filePath);
			}
			else {
				//it is some kinds we can not handle, so, we call some external ones
				tryPlayMedia(filePath);				
			}
		} else if (isFolder) {
			refreshFilesViewInThread(filePath);
		}
		return;
	}
	
	/**
	 * work on the context-menu (long-click) "remove" selection
	 * files and folders are removed in a thread
	 * @param sFolderPath: the selected file (or folder) to remove
	 */
	private void deleteFolderAsync(String sFolderPath) {
	    class DeleteFolderThread implements Runnable {
	    	String  mTopFolder = null;
	    	public DeleteFolderThread(Object parameter) {
	    		mTopFolder = (String)parameter;
	    	}
	    	public void run() {
	    		if (mTopFolder != null && mTopFolder.length() != 0) {
	    			MyUtils.DeleteRecursive(mTopFolder);
			    	// Runs on the delete thread after the recursive delete; if a listing thread is
			    	// still alive this refresh is dropped, and the toast attempt runs on the
			    	// delete thread.
			    	refreshFilesViewInThread(mCurrentDir);
	    		}
	    	}
	    }
        Runnable r = new DeleteFolderThread(sFolderPath);
        new Thread(r).start();  
	}
	
	/**
	 * work on the context-menu (long-click) "remove" selection
	 * to confirm user confirmation --- then, call remove file
	 * @param toRemove: the selected file (or folder) to remove
	 */
	private void  handleRemoveFileItem(File toRemove) {
		if (toRemove == null) return;
		
		// Held in a field so the dialog buttons act on the item chosen when the dialog opened;
		// both buttons clear it.
		mToRemveFile = toRemove;
		String fileNmae = mToRemveFile.getName();
		
		AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mParentActivity);
		confirmDlg.setIcon(R.drawable.ic_delete_holo_light);
		confirmDlg.setTitle(getString(R.string.confirm_delete));
		confirmDlg.setMessage(getString(R.string.confirm_remove_files) + ":" +
								fileNmae);
		confirmDlg.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mToRemveFile != null) {
					deleteFolderAsync(mToRemveFile.getAbsolutePath());
				}
				mToRemveFile = null;
			}
		});
		confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mToRemveFile = null;
				dialog.cancel();
			}
		});
		confirmDlg.show();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	private void initListViewClickHandler() {
		if (mMainListView == null) return;
		
		mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parentView, View childView, int pos, long id) {
				//by default, when we are using listview, it always highlight the current
				//selection item, so, we need no set this anyway.
				if (pos >= 0 && mFileListAdapter != null) {
					File file = mFileListAdapter.getItem(pos);
					handleContextMenuClick(FILE_OPEN_ID, file);
				}
			}
		});		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	private void updateDirTip() {
		if (mCurrentDir != null && mDirView != null) {
			String sDir = mCurrentDir;
			
			mDirView.setText(sDir);
			
			long freeSpace = MyUtils.getFreeSpace(mCurrentDir);
			if (freeSpace > 0) {
				mSpaceView.setText(mParentActivity.getString(R.string.free_space) + MyUtils.fileSizeToString(freeSpace));
			} else {
				mSpaceView.setText(mParentActivity.getString(R.string.free_space) + mParentActivity.getString(R.string.unknown) );
			}
		}
	}
	
	void invalidateListView() {
        if (mMainListView != null && mFileListAdapter != null) {
        	mFileListAdapter.notifyDataSetChanged();
        }       
	}
	/**
	 * refresh the file list view in ListView
	 * (it is Thread-save called, so, no need to worry about re-entries)
	 */
	private void showFileListView() {
		
		// updateDirTip runs before the lock, reading mCurrentDir as already set by the listing
		// thread.
		updateDirTip();
		
		// The lock pairs with refreshFileViewSync; the pending list is consumed once and then
		// cleared, so a repeated message leaves the current list unchanged.
		mShowingLock.lock();
		if (mFileListAdapter != null && mTmpCurrentFileList != null) {
			mCurrentFileList = mTmpCurrentFileList;
			mFileListAdapter.replace(mCurrentFileList);			
		}
		mTmpCurrentFileList = null;
		mShowingLock.unlock();
		
		invalidateListView();
	}
	
	/**
	 * list Files in a folder, and show its files list in listView
	 * (it also resets mCurrentDir)
	 * this is run in thread to hide long time spending
	 */
	public boolean refreshFilesViewInThread(String dirPath) {
		
		if (dirPath == null) {
			return false;
		}
		
		final String tmpDirPath = dirPath;
		// Only one listing thread runs at a time; a second request while one is alive is dropped
		// with a toast and false, so the caller's target folder is not shown.
		if (mListFilesThread != null && mListFilesThread.isAlive()) {
			//a thread was running, now, we should not kick off one other, 
			try {
				Toast.makeText(mParentActivity, mParentActivity.getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			//else, take over.
			mListFilesThread = new Thread("listfile") {
				public void run() {		
					refreshFileViewSync(tmpDirPath);
				}
			};
			mListFilesThread.start();
			return true;
		}
	}
	
	/**
	 * (it is supposed to be called in thread)
	 * @param dirPath
	 */
	private void refreshFileViewSync(String dirPath) {
		// mCurrentDir is only switched after the listing succeeds; a missing or non-directory path
		// returns early, so the old folder and list stay on screen and no message is posted.
		String currentDir = dirPath;			
		File fileDir = new File(dirPath);
		if (!fileDir.exists() || !fileDir.isDirectory() ) {
			//not an existing folder: keep showing the current one
			return;
		}
		
		List<File> tmpFileList = new ArrayList<File>();
		File[] fileList = fileDir.listFiles();

		if (fileList != null) {
			//sort them: Directory goes first, then files
			try {
				// Folders sort before files and each group sorts by name ignoring case; entries
				// that are neither file nor directory compare equal to everything.
				Arrays.sort(fileList, new Comparator<File>(){
				    public int compare(File f1, File f2) {
				        if ((f1.isDirectory() && f2.isDirectory())
				        	|| (f1.isFile() && f2.isFile())) {
				        	return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
				        } else if (f1.isDirectory() && f2.isFile()) {
				        	return -1;//folder above all files
				        } else if (f1.isFile() && f2.isDirectory()) {
				        	return 1; //folder above all files
				        } else {
				        	return 0;
				        }
				    }});

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			
			for (int i=0; i<fileList.length; i++) {
				// When mSelectFolder is true only folders are listed; otherwise folders and plain
				// files are listed.
				if (fileList[i].isDirectory() || 
					((mSelectFolder == false && fileList[i].isFile()))) {
					tmpFileList.add(fileList[i]);
				}				
			}
		}
		// The list and the directory are swapped together under the lock so showFileListView never
		// pairs a new list with an old path.
		mShowingLock.lock();
		mTmpCurrentFileList = tmpFileList;
		mCurrentDir = currentDir;
		mShowingLock.unlock();
		
		//////////////////////////////////////////////////////////////////////////
		//to show it in UI thread. let view adapter to "getView" to display view
		postShowFileListView();
	}
	
	
	/**
	 * to send message to back up Handler, telling we finished reading file list
	 */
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
	
	private boolean canViewMideaType(Intent intent, String mimeType) {
		// Only activities matching the default category count, which is what startActivity with
		// this intent can reach.
		List<ResolveInfo> list = mParentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		//any_app == list null
		if (list == null || list.size() == 0) {
			return false;
		}
		else if (list.size() == 1) {
			//only one suitable app, so, judge the found is: com.google.app or not
			String pkgName = list.get(0).activityInfo.packageName;
			if ((pkgName != null) && (pkgName == null || !pkgName.contains("com.google.android"))) {
				//the only found app: is not Google` view/player app, --- need dlg to promote install
				return false;
			}
			else {
				//Google's default viewer/player is enough only for mp3, mp4, 3gp
				return mimeType.endsWith("/mp3") || mimeType.endsWith("/mp4") 
						|| mimeType.endsWith("/3gp");
			}
		}
		else {
			return true;
		}
	}

	/**
	 * try to start an Activity to play same files: such as MP3, MPEG, etc
	 */
	private void tryPlayMedia(String filePath) {
		if (filePath != null && filePath.length() > 0) {
            Intent viewIntent = new Intent();
            viewIntent.setAction(android.content.Intent.ACTION_VIEW);            
			
            String mimeType = "*/*";
            int extPos = filePath.lastIndexOf(".");
            if (extPos > 0 && extPos < filePath.length()-1) {
                String lastExt = filePath.substring(extPos+1);
               mimeType = MyUtils.getMimeTypeForExt(lastExt);
            }
            viewIntent.setDataAndType(Uri.fromFile(new File(filePath)),mimeType);
            // For media files the install dialog comes up before trying to start, when no suitable
            // player is found.
            if (MyUtils.isMediaFiles(filePath) && !canViewMideaType(viewIntent, mimeType)) {
            	showAppInstallDlg(mimeType);
            }
            else {
               try {
            	  startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
									e.printStackTrace();
                if (MyUtils.isMediaFiles(filePath) ) {
            	  			showAppInstallDlg(mimeType);
            	    }
            	    else {
            	  	  Toast.makeText(mParentActivity, getString(R.string.need_app_to_open_type, mimeType), Toast.LENGTH_SHORT).show();
            	    }
                }
                catch(SecurityException e){
                	Toast.makeText(mParentActivity, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
		}
	}
	
	private int mPrefNeverPromptAppInstall = 0;
	private void loadPreferences() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        mPrefNeverPromptAppInstall = myPrefs.getInt("pref_never_prompt_app_install", 0);
	}
	
	private void showAppInstallDlg(String mimeType) {
		// 1 means the user chose "never show again"; only a toast is shown then.
		if (mPrefNeverPromptAppInstall == 1) {
  	  		Toast.makeText(mParentActivity, getString(R.string.need_app_to_open_type,mimeType), Toast.LENGTH_SHORT).show();
		}
		else {			
			final String targetApk = "com.TorvoVio.OnlinePlayer";
			final String finalApk = targetApk;
			AlertDialog.Builder alert = new AlertDialog.Builder(mParentActivity);  
			  
			alert.setTitle(getString(R.string.app_install));  
			alert.setMessage(getString(R.string.need_app_to_open_type,mimeType));  
			  
			alert.setPositiveButton(getString(R.string.find_app), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				String httpLink = "http://market.android.com/details?id=" + finalApk;
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(httpLink));  
				startActivity(browserIntent); 
			}  
			});  
	
			alert.setNeutralButton(getString(R.string.never_show_again), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		    		SharedPreferences.Editor editor = myPrefs.edit();
		    		editor.putInt("pref_never_prompt_app_install", 1); 
		    		editor.commit(); 
		    		// The in-memory copy is updated too, so the choice applies before the
		    		// preferences are read again in onAttach.
		    		mPrefNeverPromptAppInstall = 1;
				}  
			}); 	
			
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  
				//Canceled.  
		    	}  
			});
	
			alert.show();
		}
	}

	/**
	 * if someone registered, we can use call back function to handle this
	 * @param filePath: the torrent file we try to open it.
	 */
	private void tryParseTorrent(String filePath) {
		if (mFileBrowseHandler != null) {
			mFileBrowseHandler.onOpenTorrentFile(filePath);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		
		if (mFileListAdapter != null) {
			//open this file
		    menu.add(0, FILE_OPEN_ID, 0, R.string.open_file);
		    //remove this file
		    menu.add(0, FILE_REMOVE_ID, 0, R.string.remove);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The context menu is registered only on mMainListView, so its menu info is an adapter
		// entry.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
		// Relies on FILE_OPEN_ID and FILE_REMOVE_ID being adjacent values, 40 and 41; the range
		// check accepts exactly these two.
		if(itemId >= FILE_OPEN_ID && itemId <= FILE_REMOVE_ID) {
	
			if(mFileListAdapter == null) return super.onContextItemSelected(item);
			File f = null;
			try {
			  // info.id is used as the position, which assumes the adapter reports each row's
			  // position as its id; a stale id throws and the item is ignored.
			  f = mFileListAdapter.getItem((int)info.id);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			if(f != null && handleContextMenuClick(item.getItemId(), f)) return true;
		}
		
		return super.onContextItemSelected(item);
	}		
}
