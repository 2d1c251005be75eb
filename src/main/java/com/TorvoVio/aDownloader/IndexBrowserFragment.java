/*
 * Acts as a container that places a FileBrowserFragment in browse_main_layout and, on tablets
 * only, a FileIndexFragment in the browse_index_list side panel, hiding that panel on phones. The
 * children are added in onActivityCreated through the activity's support fragment manager. They
 * are stored in the saved state with putFragment under their simple class names. On recreation
 * they are looked up by those names and shown rather than added again. The browser's starting
 * folder comes from newInstance.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.TorvoVio.aDownloader.util.UIUtils;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class IndexBrowserFragment extends SherlockFragment {
	View mMainView = null;
	SherlockFragmentActivity mParentActivity = null;
	private String mCurrentDir = MyUtils.getExternalDir(false);
	private IndexBrowserFragment mThis = null;
	String TAG = "IndexBrowserFragment";
	private FileIndexFragment mFileIndexFragment = null;
	private FileBrowserFragment mBrowserFragment = null;
	private boolean mIsTablet = false;

	static IndexBrowserFragment newInstance(String currentDir) {
		IndexBrowserFragment f = new IndexBrowserFragment();
		f.initArguments(currentDir);
		return f;
	}
	/**
	 * The folder is kept in a field rather than an arguments bundle; it matters only when the
	 * browser child is created fresh.
	 */
	private void initArguments(String currentPath){
		mCurrentDir = currentPath;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mParentActivity = (SherlockFragmentActivity) activity;
		// The tablet check is made on each attach, and it decides whether the index panel exists
		// at all.
		mIsTablet = UIUtils.isTablet(this.getResources());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentDir",mCurrentDir);
		if(mFileIndexFragment != null){
			// The key is the simple class name and must match the getFragment lookup in
			// onActivityCreated.
			mParentActivity.getSupportFragmentManager().putFragment(outState, FileIndexFragment.class.getSimpleName(), mFileIndexFragment);
		}
		if(mBrowserFragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, FileBrowserFragment.class.getSimpleName(), mBrowserFragment);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		mMainView = inflater.inflate(R.layout.index_browser_fragment, container,
				false);

		
		return mMainView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentTransaction ft;
		// Only tablets get the index panel, with its own transaction committed before the
		// browser's.
		if(mIsTablet){
			ft = mParentActivity.getSupportFragmentManager().beginTransaction();
			
			if(savedInstanceState != null){
				// When state was saved, the existing index fragment is looked up and shown instead
				// of creating a duplicate.
				mFileIndexFragment = (FileIndexFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, FileIndexFragment.class.getSimpleName());
				ft.show(mFileIndexFragment);
			}else{
				mFileIndexFragment = FileIndexFragment.newInstance(mParentActivity);
				ft.add(R.id.browse_index_list, mFileIndexFragment, FileIndexFragment.class.getSimpleName());
			}
				
			ft.commit();
		}else{
			FrameLayout indexFrame = (FrameLayout)mMainView.findViewById(R.id.browse_index_list);
			if(indexFrame != null){
				// GONE takes the panel out of the layout so it takes no space.
				indexFrame.setVisibility(View.GONE);
			}
		}
		// The browser child is set up on both phones and tablets.
		ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		if(savedInstanceState != null){
			mBrowserFragment = (FileBrowserFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, FileBrowserFragment.class.getSimpleName());
			ft.show(mBrowserFragment);
		}else{
			// A new browser starts at the folder given to newInstance.
			mBrowserFragment = FileBrowserFragment.newInstance(mCurrentDir);
			// Tagged with its simple class name, the same name used as the saved-state key.
			ft.add(R.id.browse_main_layout, mBrowserFragment, FileBrowserFragment.class.getSimpleName());
		}
			
		ft.commit();
	}
	
}
