/*
 * Supplies file rows to a list by building or reusing fileListView rows. SelectableArrayAdapter
 * tracks selection and passes each row's selected flag into getView. The adapter-wide
 * mShowMultiSelect flag decides whether rows show checkboxes.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.io.File;
import java.util.List;

public class fileListAdapter extends SelectableArrayAdapter<File> {

    String TAG = "TfileListAdapter";
    private boolean mShowMultiSelect = false;

    public fileListAdapter(Context context, List<File> results) {
        super(context, results);
    }

    public fileListAdapter(Context context, List<File> results, OnSelectedChangedListenerEx listener) {
        super(context, results, listener);
    }

    // accessor methods
    
    public void setShowMultiSelect(boolean show){
        mShowMultiSelect = show;
    }
    
    public boolean getShowMultiSelect(){
    	return mShowMultiSelect;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
        // setShowMultiSelect must run before setData in both branches, because setData reads the
        // row's mode when it picks between the checkbox and the highlight.
        if (convertView == null) {
        	fileListView view = new fileListView(getContext(), this, getItem(position), selected);
        	view.setShowMultiSelect(mShowMultiSelect);
        	view.setData(getItem(position), selected);  // the constructor filled it in single mode
        	return view;
        } else {
        	// Reused views are assumed to be rows this adapter built.
        	fileListView view = (fileListView) convertView;
        	view.setShowMultiSelect(mShowMultiSelect);
        	view.setData(getItem(position), selected);
        	return view;
        }
    }

}
