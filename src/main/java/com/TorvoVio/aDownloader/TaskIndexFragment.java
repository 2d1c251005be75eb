/*
 * Side list of five task categories (all, downloading, seeding, paused, downloaded) that reports
 * the user's pick to the host. onAttach keeps the host and uses it as the listener if it
 * implements TasksFragment.OnHandleTask. onActivityCreated builds the items, restores the selected
 * category or asks the host for it, and checks the matching item. A click records the new category
 * and forwards the item's action id to the host. mDefaultCategory is saved in onSaveInstanceState
 * so the selection survives recreation.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

public class TaskIndexFragment extends SherlockListFragment
{
	private static String TAG="TaskIndexFragment";
	
	SherlockFragmentActivity mParentActivity = null;
	private IndexListAdapter mIndexListAdapter = null;
	
	/**
	 * Selected category; it stays 1 when neither saved state nor a listener supplies a value.
	 */
	private int mDefaultCategory = 1;
	
	private TasksFragment.OnHandleTask mOnHanldeTask = null;
	
	static TaskIndexFragment newInstance(SherlockFragmentActivity mainActivity)
	{
		TaskIndexFragment f = new TaskIndexFragment();
		
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);        
    }
    
    @Override
    public void onAttach(Activity activity)
    {
            super.onAttach(activity);
            
            // The host must extend SherlockFragmentActivity, otherwise this cast throws.
            mParentActivity = (SherlockFragmentActivity)activity;
            
    		TasksFragment.OnHandleTask listener = null;
    		// The listener is optional: a host that does not implement OnHandleTask leaves
    		// mOnHanldeTask null, so the default lookup and category switching do nothing.
    		try {     			
    			listener = (TasksFragment.OnHandleTask)activity; 
    		} catch ( ClassCastException e) { 
    		      e.printStackTrace();
    		}     		
    		
    		if(listener != null)
    			mOnHanldeTask = listener;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
 
		List<ActionItem> tabList = new ArrayList<ActionItem>();
		
		// Action ids 1 to 5 follow list order, so each row's id equals its position plus one.
		ActionItem tabAll = new ActionItem(1, getResources().getString(R.string.all_tasks));
		ActionItem tabDown = new ActionItem(2, getResources().getString(R.string.downloading_tasks));
		ActionItem tabSeeding = new ActionItem(3, getResources().getString(R.string.seeding_tasks));
		ActionItem tabPaused = new ActionItem(4, getResources().getString(R.string.paused_tasks));
		ActionItem tabDownloaded = new ActionItem(5, getResources().getString(R.string.downloaded_tasks));
		
		tabList.add(tabAll);
		tabList.add(tabDown);
		tabList.add(tabSeeding);
		tabList.add(tabPaused);
		tabList.add(tabDownloaded);
		
		mIndexListAdapter = new IndexListAdapter(getActivity(), tabList);
		
		setListAdapter(mIndexListAdapter);
		
        getListView().setChoiceMode( ListView.CHOICE_MODE_SINGLE );	
        
        // The selection is cleared first so that only the restored category ends up checked.
        mIndexListAdapter.clearSelection();

   	  	// Saved state wins over the host's default, keeping the user's last pick after recreation.
   	  	if(savedInstanceState != null)
   	  	{
   	  		mDefaultCategory = savedInstanceState.getInt("mDefaultCategory");
   	  	}
   	  	else
   	  	{
   	  		if(mOnHanldeTask != null)
   	  		{
   	  			mDefaultCategory = mOnHanldeTask.getDefaultTaskCategory();
   	  		}
   	  	}

   	  	// A value that matches no CATEGORY_ constant leaves every item unchecked.
   	  	switch(mDefaultCategory)
   	  	{
   	  	case TasksFragment.CATEGORY_ALL:
   	  			mIndexListAdapter.checkItem(tabAll, true, false);
   	  		break;
   	  	case TasksFragment.CATEGORY_DOWNLOADING:
   	  			mIndexListAdapter.checkItem(tabDown, true, false);	
   	  		break;
   	  	case TasksFragment.CATEGORY_SEEDING:
   	  			mIndexListAdapter.checkItem(tabSeeding, true, false);					
   	  		break;
   	  	case TasksFragment.CATEGORY_PAUSED:
   	  			mIndexListAdapter.checkItem(tabPaused, true, false);					
   	  		break;
   	  	case TasksFragment.CATEGORY_DOWNLOADED:
   	  			mIndexListAdapter.checkItem(tabDownloaded, true, false);					
   	  		break;  	  		
   	  	}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		
		outState.putInt("mDefaultCategory", mDefaultCategory);
    }
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
       getListView().setItemChecked(position, true);
       // Relies on ids matching list order: position 2 gives 3, the seeding item.
       mDefaultCategory = position + 1;
       if(mIndexListAdapter != null)
       {
    	   ActionItem actionClicked = mIndexListAdapter.getItem(position);
    	   if(actionClicked != null)
    	   {
    		   // Clearing before checking keeps exactly one item marked in the adapter.
    		   mIndexListAdapter.clearSelection();
    		   mIndexListAdapter.checkItem(actionClicked, true, false);
    		   
    		   SwitchToTaskCategory(actionClicked.getActionId());
    	   }
       }
    }	
    
    private void SwitchToTaskCategory(int category)
    {
    	if(mOnHanldeTask != null)
	    	mOnHanldeTask.onSwitchToTaskCategory(category);
    }
}
