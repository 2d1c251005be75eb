/*
 * Acts as a container that hosts an RssIndexFragment and an RssFragment chosen by screen size. On
 * tablets the index sits in the rss_index_list panel and the RSS view is shown in rss_main_layout.
 * On phones the panel is hidden, the index fills rss_main_layout and the RSS view is added there
 * too but starts hidden. Both children are saved with putFragment under their simple class names
 * and looked up again on recreation rather than added twice.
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

public class IndexRssFragment extends SherlockFragment {
	View mMainView = null;
	SherlockFragmentActivity mParentActivity = null;
	IndexRssFragment mThis = null;
	String TAG = "IndexRssFragment";
	private RssIndexFragment mRssIndexFragment = null;
	private RssFragment mRssFragment = null;
	private boolean mIsTablet = false;

	static IndexRssFragment newInstance() {
		IndexRssFragment f = new IndexRssFragment();
		
		return f;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mParentActivity = (SherlockFragmentActivity) activity;
		// The tablet check made here drives every layout choice in onActivityCreated.
		mIsTablet = UIUtils.isTablet(this.getResources());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mRssIndexFragment != null){
		// The saved key is the simple class name, which onActivityCreated uses to look the child
		// up again.
		mParentActivity.getSupportFragmentManager().putFragment(outState, 
				RssIndexFragment.class.getSimpleName(), mRssIndexFragment);
		}
		if(mRssFragment != null){
		mParentActivity.getSupportFragmentManager().putFragment(outState, 
				RssFragment.class.getSimpleName(), mRssFragment);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		mMainView = inflater.inflate(R.layout.index_rss_fragment, container,
				false);

		
		return mMainView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// On phones the side panel is removed from the layout, and the index moves into the main
		// area instead.
		if(!mIsTablet){
			FrameLayout indexFrame = (FrameLayout)mMainView.findViewById(R.id.rss_index_list);
			if(indexFrame != null){
				indexFrame.setVisibility(View.GONE);
			}
		}
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		if(savedInstanceState != null){
			mRssIndexFragment = (RssIndexFragment) mParentActivity.getSupportFragmentManager().getFragment(
					savedInstanceState, 
					RssIndexFragment.class.getSimpleName());
			// The restored index is always shown, whether on a phone or a tablet.
			ft.show(mRssIndexFragment);
		}else{
			mRssIndexFragment = RssIndexFragment.newInstance(mParentActivity);
			// On a tablet the index goes in the side panel; on a phone it shares rss_main_layout
			// with the RSS view.
			if(mIsTablet){
				ft.add(R.id.rss_index_list, mRssIndexFragment, RssIndexFragment.class.getSimpleName());
			}else{
				ft.add(R.id.rss_main_layout, mRssIndexFragment, RssIndexFragment.class.getSimpleName());
			}
		}
		ft.commit();
		
		// A separate transaction handles the RSS view after the index has been committed.
		ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		
		if(savedInstanceState != null){
			mRssFragment = (RssFragment) mParentActivity.getSupportFragmentManager().getFragment(
					savedInstanceState, 
					RssFragment.class.getSimpleName());
			// On restore a phone hides the RSS view again, so the index is what is visible in the
			// shared area.
			if(mIsTablet){
				ft.show(mRssFragment);
			}else{
				ft.hide(mRssFragment);
			}
		}else{
			mRssFragment = RssFragment.newInstance();
			// Added to the same container as a phone's index, which is why it starts hidden there.
			ft.add(R.id.rss_main_layout, mRssFragment, RssFragment.class.getSimpleName());
			if(mIsTablet){
				ft.show(mRssFragment);
			}else{
				ft.hide(mRssFragment);
			}
		}
		ft.commit();
	}	
}
