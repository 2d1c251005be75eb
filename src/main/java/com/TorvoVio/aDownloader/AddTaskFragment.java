/*
 * Shows a dialog where the user enters a download link, a save name and a destination folder, and
 * on confirm passes them to the host activity through OnAddDownloadTask. State lives in the
 * mSaveName, mHttpLink and mDestination fields, which are saved and restored across recreation.
 * These fields are mirrored into the edit boxes by initCtrlHandlers. Two child FilePickerFragment
 * dialogs, found by tag, feed a chosen folder or a local .torrent file back through listener
 * fields. A background thread can also issue a request for the link's headers.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class AddTaskFragment extends SherlockDialogFragment {

	private static String TAG="AddRssFragment";
	/**
	 * Inflated layout; initCtrlHandlers only wires controls once this is non-null, so onCreateView
	 * assigns it first.
	 */
	private View mMainView=null;
	SherlockFragmentActivity mParentActivity=null;
	private String mSaveName=null;
	private String mHttpLink=null;
	
	private EditText mSaveNameView=null;
	private EditText mHttpLinkView=null;
	private EditText mDestinationView=null;
	private TextView mFreeSpaceView=null;
	
	private String mDestination="";
	/**
	 * Bytes free at mDestination; values of zero or below are shown as the unknown string instead
	 * of a size.
	 */
	private long mFreeSpace=0;
	
	// Implemented by the host activity to supply defaults and receive new download tasks
    public interface OnAddDownloadTask {
        public void onAddDownloadTask(String saveName, String httpLink, String savePath);
        public String onGetRecentDownloadFolder();
        public void onSetRecentDownloadFolder(String saveFolder);
        public String getDefaultDownloadLink();
        public String getDefaultDownloadName();
        public String getDefaultDownloadFolder();
    }

    /**
     * Stays null when the host activity does not implement OnAddDownloadTask, in which case every
     * callback is skipped and built-in defaults are used.
     */
    OnAddDownloadTask mAddDownloadTask=null;
    
    static AddTaskFragment newInstance() {
    	AddTaskFragment f = new AddTaskFragment();
        return f;
    }
    
    /**
     * Call before the view is created: initCtrlHandlers only fills link and name from host
     * defaults when they are still null, so these values win.
     */
    public void initLinkAndName(String link, String name)
    {
    	mSaveName=name;
    	mHttpLink=link;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SherlockFragmentActivity, since this cast is outside the try block
        // below.
        mParentActivity=(SherlockFragmentActivity)activity;
        
        OnAddDownloadTask _listener=null;
		// A host that does not implement the interface is tolerated: the exception is printed and
		// mAddDownloadTask keeps its current value.
		try {
			_listener = (OnAddDownloadTask)activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (_listener!=null)
		{
			mAddDownloadTask=_listener;
		}
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putString("mSaveName", mSaveName);
        outState.putString("mDestination", mDestination);
        outState.putString("mHttpLink", mHttpLink);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // On recreation, the saved fields are restored instead of fetching defaults, so user edits
        // survive a rotation.
        if (savedInstanceState!=null) // When it is recreated
        {
        	mSaveName=savedInstanceState.getString("mSaveName");
        	mDestination=savedInstanceState.getString("mDestination");
        	mHttpLink=savedInstanceState.getString("mHttpLink");
        	
        	// Picker dialogs that outlived the old instance are found by their tags and re-given
        	// this instance's listeners, so a later selection updates this fragment's fields and
        	// views.
        	Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTaskFragment_FilePickerFragment");
            if (prev != null) {
            	mCurrentFolderPicker=(FilePickerFragment)prev;
            	mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
            }
            
        	prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTaskFragment_BrowseLocal");
            if (prev != null) {
            	FilePickerFragment tempFragment=(FilePickerFragment)prev;
            	tempFragment.setSelectChangedListener(mBrowseLocalListener);
            }
        }
        else
        {
        	if (mAddDownloadTask!=null)
        	{
        		mDestination=mAddDownloadTask.getDefaultDownloadFolder(); // set default download folder
        	}
        	else
        	{
        		mDestination=MyUtils.getDefaultSavePath(); // set default download folder
        	}
        }
            
        // Computed before the view exists, because initCtrlHandlers reads mFreeSpace to fill the
        // free-space label.
        mFreeSpace=MyUtils.getFreeSpace(mDestination);
        
        getDialog().setTitle(R.string.add_task);
		mMainView=inflater.inflate(R.layout.http_download_dlg, container, false);
		
		// Must follow the inflate, because initCtrlHandlers looks up every control in mMainView.
		initCtrlHandlers();
		return mMainView; 
	}  

	
	/**
	 * Any earlier folder picker under the same tag is removed in the same transaction, so only one
	 * is shown. The transaction is put on the back stack, so Back closes the picker.
	 */
	private boolean showChangeDestDialogFragment() 
	{
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
	    Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTaskFragment_FilePickerFragment");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    mCurrentFolderPicker=FilePickerFragment.newInstance();
	    
	    // The host's recent folder takes priority as the starting path; mDestination is used only
	    // without a host.
	    String initDest=mDestination;
	    if (mAddDownloadTask!=null)
	    	initDest=mAddDownloadTask.onGetRecentDownloadFolder();

	    mCurrentFolderPicker.setCurrentPath(initDest);
	    mCurrentFolderPicker.setSelectFolder(true);
	    mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
	    try {
	    	// show commits the transaction; if it throws IllegalStateException, the exception is
	    	// caught and no picker appears.
	    	mCurrentFolderPicker.show(ft, "AddTaskFragment_FilePickerFragment");
	    }
	    catch (IllegalStateException e)
	    {
	    	
	    }
		return true;
	}

	/**
	 * Keeps mDestination, the destination box and the free-space label in step whenever the folder
	 * picker reports a new path.
	 */
	FilePickerFragment.OnSelectPathChanged mPathChangedListener=new FilePickerFragment.OnSelectPathChanged()  {

		@Override
		public void onSelectPathChanged(String newPath) {

			mDestination=newPath;
			mDestinationView.setText(mDestination);
			mFreeSpace=MyUtils.getFreeSpace(mDestination);
			mFreeSpaceView.setText(getString(R.string.free_space)+(mFreeSpace>0?
					MyUtils.fileSizeToString(mFreeSpace) : 
					getString(R.string.unknown)));					
		}
		
	};
	
	private FilePickerFragment mCurrentFolderPicker=null;
	
	
	/**
	 * Opens a file-mode picker limited to .torrent files, starting at the current destination, and
	 * reuses the tag-replace pattern of the folder picker.
	 */
	private boolean showBrowseLocalDialogFragment() 
	{
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
	    Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTaskFragment_BrowseLocal");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    mBrowseLocalPicker=FilePickerFragment.newInstance();
	    mBrowseLocalPicker.setCurrentPath(mDestination);
	    mBrowseLocalPicker.setSelectFolder(false);
	    mBrowseLocalPicker.setFilterExt(".torrent");
	    mBrowseLocalPicker.setSelectChangedListener(mBrowseLocalListener);
	    try {
	    	mBrowseLocalPicker.show(ft, "AddTaskFragment_BrowseLocal");
	    }
	    catch (IllegalStateException e)
	    {
	    	
	    }
		return true;
	}

	/**
	 * A chosen local file becomes the link, and its last path segment becomes the save name.
	 */
	FilePickerFragment.OnSelectPathChanged mBrowseLocalListener=new FilePickerFragment.OnSelectPathChanged()  {

		@Override
		public void onSelectPathChanged(String newPath) {
			mHttpLink=newPath;
			mHttpLinkView.setText(mHttpLink);
			// init save name
			String strTitle=newPath;
			// For example, "/sdcard/a.torrent" yields "a.torrent". A path ending in "/" fails this
			// test, so the whole path is kept as the name.
			if (strTitle.lastIndexOf("/")<strTitle.length()-1)
			{
				strTitle=strTitle.substring(strTitle.lastIndexOf("/")+1);
			}
			mSaveName=strTitle;
			mSaveNameView.setText(mSaveName);
		}
		
	};
	
	private FilePickerFragment mBrowseLocalPicker=null;
	
	private void initCtrlHandlers()
	{
		if (mMainView!=null)
		{
			// Only null fields are filled, so restored or preset values are kept, and an empty
			// string means the user cleared the field.
			if (mHttpLink==null)
			{
				if (mAddDownloadTask!=null)
					mHttpLink=mAddDownloadTask.getDefaultDownloadLink();
				else
					mHttpLink="";
			}
			
			if (mSaveName==null)
			{
				if (mAddDownloadTask!=null)
					mSaveName=mAddDownloadTask.getDefaultDownloadName();
				else
					mSaveName="";				
			}
			
			mHttpLinkView=(EditText)mMainView.findViewById(R.id.http_link_id);
			mHttpLinkView.setText(mHttpLink);
			
			mSaveNameView=(EditText)mMainView.findViewById(R.id.http_rename_edit_id);
			mSaveNameView.setText(mSaveName);

			mDestinationView=(EditText)mMainView.findViewById(R.id.download_direcotry_id);
			mFreeSpaceView=(TextView)mMainView.findViewById(R.id.free_space_id);
			mDestinationView.setText(mDestination);
			mFreeSpaceView.setText(getString(R.string.free_space)+(mFreeSpace>0?
					MyUtils.fileSizeToString(mFreeSpace) : 
					getString(R.string.unknown)));					

			Button buttonBrowseLocal = (Button)mMainView.findViewById(R.id.browse_local_torrent);
			buttonBrowseLocal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBrowseLocalDialogFragment();
				}});
			
			Button buttonChangeFolder = (Button)mMainView.findViewById(R.id.change_save_path);
			buttonChangeFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChangeDestDialogFragment();
				}});
			
			// Validates link, folder and name in that order, returning with a toast at the first
			// failure, then hands the task to the host and closes the dialog.
			Button buttonAdd = (Button)mMainView.findViewById(R.id.http_download_id);
			buttonAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// retrieve link
					String httpLink=mHttpLinkView.getText().toString();
					if (httpLink ==null || httpLink.length()==0)
					{
						Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
						return;
					}
					
					
					String dest=mDestinationView.getText().toString();
					if (dest==null || dest.length()==0)
					{
						Toast.makeText(mParentActivity,getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// An existing non-directory is rejected. A missing folder is created with all
					// its parents, and failure to create it also rejects the input.
					File file = new File(dest);			
					if (file.exists()) // if exist
					{
						if (!file.isDirectory()) // if not a path
						{
							Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
							return;
						}
					}
					else // if not exist
					{
						File newFolder=new File(dest);
						if(!newFolder.mkdirs()) // if not has been created.
						{
							Toast.makeText(mParentActivity,mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					mDestination=dest;
					
					// The recent folder is stored before the name check, so it is updated even if
					// the empty-name check below then returns.
					if (mAddDownloadTask!=null)
						mAddDownloadTask.onSetRecentDownloadFolder(mDestination);
					
					// For links that MyUtils.isHttpURL does not accept, fullSavePath stays the
					// bare folder, and partName is the cleaned destination string.
					String fullSavePath=mDestination;
					
					//retrieve name:
					String partName=MyUtils.cleanFileName(mDestination, "");
					if (MyUtils.isHttpURL(httpLink))
					{
						partName=mSaveNameView.getText().toString();
						if (partName ==null || partName.length()==0)
						{
							Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Joins folder and cleaned name with exactly one slash: "/sdcard/dl/" and
						// "/sdcard/dl" both give "/sdcard/dl/file.zip" for the name "file.zip".
						if (fullSavePath.endsWith("/"))
						{
							fullSavePath=fullSavePath+MyUtils.cleanFileName(partName, "");
						}
						else
						{
							fullSavePath=fullSavePath+"/"+MyUtils.cleanFileName(partName, "");
						}
					}
					
					
					if (mAddDownloadTask!=null)
						mAddDownloadTask.onAddDownloadTask(partName, httpLink, fullSavePath);
					
					// dismiss is wrapped because getDialog can return null, for example when the
					// fragment is not shown as a dialog.
					try {
						getDialog().dismiss();
					}
					catch (NullPointerException e)
					{
					}	
				}
				});
			
			Button buttonRetriveName = (Button)mMainView.findViewById(R.id.retrieve_name_id);
			buttonRetriveName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					mSaveNameView.getText();
					
					// retrieve link
					final String httpLink=mHttpLinkView.getText().toString();
					if (httpLink ==null || httpLink.length()==0 || !httpLink.startsWith("http://"))
					{
						Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
						return;
					}
					
					final String httpInThread=httpLink;
					
					// Network work runs on a separate thread, which touches no views and uses only
					// the copied link string.
					Thread retrieveNameThread=new Thread() {
						
						@Override
						public void run() {

							
							Http mHttp=new Http(mParentActivity, false);
							
							URL url=null;
							try {
								url=new URL(httpInThread);

								HttpGet mRequest=null;
								// HttpGet throws IllegalArgumentException for strings that
								// java.net.URI cannot parse, such as ones containing spaces, which
								// leaves mRequest null.
								try
								{
									mRequest= new HttpGet(url.toString());
								}
								catch (IllegalArgumentException e) {
									e.printStackTrace();
									e.toString();
								}
								
								// The link is not accepted as is: encode the last path segment and retry
								if (mRequest==null )
								{
									String urlName=null;
									String urlNameEncoded=null;
									if (httpInThread.lastIndexOf("/")<httpInThread.length()-1)
									{
										urlName=httpInThread.substring(httpInThread.lastIndexOf("/")+1);
									}
									
									if (urlName!=null)
										urlNameEncoded=URLEncoder.encode(urlName, "UTF-8");
									if (urlNameEncoded!=null)
										url=new URL(httpInThread.substring(0, httpInThread.lastIndexOf("/")+1)+urlNameEncoded);
								}
							} 
							catch (UnsupportedEncodingException e) {
								
								e.printStackTrace();
								e.toString();
								
							} catch (MalformedURLException e) {
								
								e.printStackTrace();
								e.toString();
							}
							
							// url is null only if the URL constructor failed; otherwise the url
							// and a Content-Disposition header entry are passed to Http.
							if (url!=null)
							{
								String[] cstHeaders={"Content-Disposition,attachment"};
								mHttp.setCustomHeaders(cstHeaders);
								mHttp.downloadWebpageHead(url, true);
							}
						}
					};
					
					retrieveNameThread.start();
					
				}
				});

			
			Button buttonCancel = (Button)mMainView.findViewById(R.id.http_cancel_id);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Closes the dialog without calling the host.
					try {
						getDialog().dismiss();
					}
					catch (NullPointerException e)
					{
					}					
				}});			
		}
	}
}
