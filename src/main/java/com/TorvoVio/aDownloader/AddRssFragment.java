/*
 * Shows a dialog for creating or editing one RSS feed setting and hands the result back to the
 * host activity. onAttach caches the activity and whichever callback interfaces it implements.
 * initArguments may supply a feed to edit before the view exists. onCreateView inflates the
 * layout, and initCtrlHandlers binds the controls, fills them from that feed or from host
 * defaults, and registers click handlers. Pressing add validates the inputs, writes them into the
 * feed object, passes it to the save callback and dismisses the dialog.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.TorvoVio.aDownloader.search.ISearchAdapter;
import com.TorvoVio.aDownloader.search.SearchFactory;
import com.TorvoVio.aDownloader.search.SearchSettings;
import com.TorvoVio.aDownloader.search.SiteSettings;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.regex.PatternSyntaxException;

/**
 * This class shows the add rss dialog
 */
public class AddRssFragment extends SherlockDialogFragment{
	private static String TAG = "AddRssFragment";
	
	/**
	 * Optional interface for the host activity; it supplies the initial name and link only when no
	 * feed was given to edit.
	 */
	public interface GetRssFeedParameters {
		public String getDefaultRssFeedName();
		public String getDefaultRssFeedLink();
	}
	
	private View mMainView = null;
	//cached parent activity
	SherlockFragmentActivity mParentActivity = null ; 
	
	private String mRssFeedName = null;
	private String mRssFeedLink = null;
	private boolean mAutoDownload = false;
	
	private EditText mRssFeedNameView = null;
	private EditText mRssFeedLinkView = null;
	private CheckBox mAutoDownloadCheckbox = null;
	/**
	 * Feed being edited: set by initArguments, otherwise built from defaults in initCtrlHandlers,
	 * and cleared to null by cancel.
	 */
	private RssFeedSettings mEditingRssFeed = null;
	private CheckBox mLinkFromEngineCheckbox = null;
	private Spinner mLinkEngines = null;
	private EditText mLinkEngineSearchKeyword = null;
	//additional filter for this feed site
	private CheckBox mAdditionFilter = null;
	private EditText mFilterKeyword = null;
	private CheckBox mFilterAsRegex = null;
	
	private GetRssFeedParameters mGetRssFeedParameters = null;

	/**
	 * Receives the completed feed on add; it stays null when the activity does not implement the
	 * interface, and then add only closes the dialog.
	 */
	private RssIndexFragment.OnHandleRssFeedSettings mOnHandleRssFeed = null;
	
	static AddRssFragment newInstance() {
		AddRssFragment f = new AddRssFragment();
        return f;
    }
	
	/**
	 * Must run before onCreateView, because initCtrlHandlers reads the feed once while building
	 * the controls; null means a new feed is created.
	 */
	public void initArguments(RssFeedSettings initRssFeed){
		mEditingRssFeed = initRssFeed;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
        // This cast is not guarded, so the host must be a SherlockFragmentActivity; the two
        // interface casts below are optional.
        mParentActivity = (SherlockFragmentActivity)activity;

        GetRssFeedParameters listener = null;
        // A failed cast is only printed, and the listener field keeps its earlier value.
        try{
        	listener = (GetRssFeedParameters)activity;
        }catch(ClassCastException e){
            e.printStackTrace();
        }
        if(listener != null){
        	mGetRssFeedParameters = listener;
        }

        RssIndexFragment.OnHandleRssFeedSettings handleListener = null;
        try{
        	handleListener = (RssIndexFragment.OnHandleRssFeedSettings)activity;
        }catch(ClassCastException e){
            e.printStackTrace();
        }
        if(handleListener != null){
        	mOnHandleRssFeed = handleListener;
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState); 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		getDialog().setTitle(R.string.add_rss_feed);
        mMainView = inflater.inflate(R.layout.add_rss_dlg, container, false);
        
        // Needs mMainView set on the line above, since every lookup in initCtrlHandlers is skipped
        // when it is null.
        initCtrlHandlers();
        
        return mMainView;
	}
	
	/**
	 * The two checkboxes each switch a group: engine mode disables the manual link and enables the
	 * spinner and keyword, and the filter box enables the keyword and regex options.
	 */
	private void updateControlStatus(){
		
		if(mLinkFromEngineCheckbox.isChecked()){
			mRssFeedLinkView.setEnabled(false);
			mLinkEngines.setEnabled(true);
			mLinkEngineSearchKeyword.setEnabled(true);
		}else{
			mRssFeedLinkView.setEnabled(true);
			mLinkEngines.setEnabled(false);
			mLinkEngineSearchKeyword.setEnabled(false);
		}
		if(mAdditionFilter.isChecked()){
			mFilterKeyword.setEnabled(true);
			mFilterAsRegex.setEnabled(true);
		}else{
			mFilterKeyword.setEnabled(false);
			mFilterAsRegex.setEnabled(false);
		}
	}
	
	/**
	 * Engine entries and values are read from two parallel string arrays at the same index and
	 * turned into a search adapter; null comes back for an out-of-range index, and the caller
	 * treats null or empty as no RSS support.
	 */
	private String getRssLinkFromEngine(int engineIndex, String keyword){
		String rssLink = null;
		
		String[] searchEngines = getResources().getStringArray(R.array.pref_search_engine_entries);
		String[] searchEngineNames = getResources().getStringArray(R.array.pref_search_engine_values);
		// Checking both lengths keeps a mismatch between the arrays from indexing past the shorter
		// one.
		if(engineIndex >= 0 && engineIndex < searchEngines.length && engineIndex < searchEngineNames.length){
			SearchSettings searchSetting = new SearchSettings(100, true);
			SiteSettings engineSite = new SiteSettings(searchEngineNames[engineIndex], searchEngines[engineIndex]);
			ISearchAdapter searchAdapter = SearchFactory.CreateAdapterFromSettings(null, engineSite, searchSetting);
			rssLink = searchAdapter.buildRssFeedFromSearch(keyword);
		}
		return rssLink;
	}
	
	private void initCtrlHandlers(){
		//initial controls from parameters
		if(mMainView != null){
			mRssFeedNameView = (EditText)mMainView.findViewById(R.id.rss_name_id);
			mRssFeedLinkView = (EditText)mMainView.findViewById(R.id.rss_link_id);
			mAutoDownloadCheckbox = (CheckBox)mMainView.findViewById(R.id.rss_auto_download_id);
			mLinkFromEngineCheckbox = (CheckBox)mMainView.findViewById(R.id.link_from_search_engines_id);
			mLinkEngines = (Spinner)mMainView.findViewById(R.id.spinner_search_engines_id);
			mLinkEngineSearchKeyword = (EditText)mMainView.findViewById(R.id.rss_search_keyword_id);
			mAdditionFilter = (CheckBox)mMainView.findViewById(R.id.rss_additional_filter_id);
			mFilterKeyword = (EditText)mMainView.findViewById(R.id.rss_additional_filter_keyword_id);
			mFilterAsRegex = (CheckBox)mMainView.findViewById(R.id.filter_as_regular_expression_id);
			
			// Runs before the filter state is loaded, so the filter branch below enables its
			// fields itself.
			updateControlStatus();
			
			//register handlers
			Button buttonAdd, buttonCancel;
			
			mLinkFromEngineCheckbox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					updateControlStatus();
				}
			});
			mAdditionFilter.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					updateControlStatus();
				}				
			});
			
			// Name and link are taken from the host only while still null, falling back to empty
			// strings when there is no host interface.
			if(mEditingRssFeed == null){
				//init edited rss feed from the default parameters
				if(mRssFeedName == null){
					if(mGetRssFeedParameters != null){
						mRssFeedName = mGetRssFeedParameters.getDefaultRssFeedName();
					}else{
						mRssFeedName = "";
					}
				}
				if(mRssFeedLink == null){
					if(mGetRssFeedParameters != null){
						mRssFeedLink = mGetRssFeedParameters.getDefaultRssFeedLink();
					}else{
						mRssFeedLink = "";
					}
				}
				mEditingRssFeed = new RssFeedSettings("", mRssFeedName, mRssFeedLink, 0, 0, "", "NA", 0, 0, 0, "", null, 0);
			}
				
			mRssFeedNameView.setText(mEditingRssFeed.getName());
			mRssFeedLinkView.setText(mEditingRssFeed.getUrl());
			// Auto download is held as an int; any positive value checks the box.
			mAutoDownloadCheckbox.setChecked(mEditingRssFeed.autoDownload() > 0);
			
			String filterStr = mEditingRssFeed.getFilter();
			// A non-empty filter means the filter was enabled, so the checkbox, text and regex
			// flag are restored from it.
			if(filterStr != null && filterStr.length() > 0){
				mAdditionFilter.setChecked(true);
				mFilterKeyword.setEnabled(true);
				mFilterAsRegex.setEnabled(true);
				mFilterKeyword.setText(filterStr);
				mFilterAsRegex.setChecked(mEditingRssFeed.isFilterRegex()==1);
			}else{
				mAdditionFilter.setChecked(false);
			}
	
			buttonAdd = (Button)mMainView.findViewById(R.id.add_rss_id);
			buttonAdd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
				// The feed is null after cancel, so this shows a generic error instead of saving.
				if(mEditingRssFeed == null){
					Toast.makeText(mParentActivity, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
				}else{
					Editable nameText = mRssFeedNameView.getText();
					String finalName = nameText.toString();
					String feedLink;
					String additionalFilter;
					int isAdditionalFilterRegex = 0;
					// Checks run in order (name, link, filter); the first failure shows a toast
					// and returns, leaving the dialog open and the feed unchanged.
					if(finalName == null || finalName.length() == 0){
						Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
						return;
					}
					// In engine mode the typed link is ignored and the link is built from the
					// selected engine and keyword.
					if(mLinkFromEngineCheckbox.isChecked()){
						mRssFeedLinkView.setEnabled(false);
						mLinkEngines.setEnabled(true);
						mLinkEngineSearchKeyword.setEnabled(true);
						// With no selection this is -1, which getRssLinkFromEngine rejects, so the
						// user sees the unsupported message.
						int searchEngine = mLinkEngines.getSelectedItemPosition();
						String searchKeyword = mLinkEngineSearchKeyword.getText().toString();
						if(searchKeyword == null || searchKeyword.length() == 0){
							Toast.makeText(mParentActivity, getString(R.string.keyword_cannot_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						feedLink = getRssLinkFromEngine(searchEngine, searchKeyword);
						if(feedLink == null || feedLink.length() == 0){
							Toast.makeText(mParentActivity, getString(R.string.rss_not_supported_by_engine), Toast.LENGTH_SHORT).show();
							return;
						}
						
					}else{
						feedLink = mRssFeedLinkView.getText().toString();
						if(feedLink == null || feedLink.length() == 0){
							Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// An unchecked filter is saved as an empty string with regex flag 0, which
					// initCtrlHandlers reads back as no filter.
					if(mAdditionFilter.isChecked()){
						additionalFilter = mFilterKeyword.getText().toString();
						if(additionalFilter == null || additionalFilter.length() == 0){
							Toast.makeText(mParentActivity, getString(R.string.keyword_cannot_empty), Toast.LENGTH_SHORT).show();
							return;
						}
						if(mFilterAsRegex.isChecked()){
							isAdditionalFilterRegex = 1;
							//validate the regex expression
							boolean is_exp_valid = true;
							// String.matches compiles the pattern, so a malformed one such as
							// "[abc" throws PatternSyntaxException here; the match result itself
							// is ignored.
							try{
								String test = "test";
								test.matches(additionalFilter);
							}catch(PatternSyntaxException e){
								e.printStackTrace();
								is_exp_valid = false;
							}
							if(!is_exp_valid){
								Toast.makeText(mParentActivity, getString(R.string.regex_not_valid), Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}else{
						//empty additional filtering keyword
						additionalFilter = "";
						isAdditionalFilterRegex = 0;
					}
					// Fields are written only after every check has passed, so a rejected submit
					// leaves the feed as it was.
					boolean autoDownload = mAutoDownloadCheckbox.isChecked();
					//update the settings
					mEditingRssFeed.getKey();
					mEditingRssFeed.setName(finalName);
					mEditingRssFeed.setUrl(feedLink);
					mEditingRssFeed.setAutoDownload((autoDownload?1:0));
					mEditingRssFeed.setFilter(additionalFilter);
					mEditingRssFeed.setIsFilterRegex(isAdditionalFilterRegex);
					
					// Without a handler nothing is passed on, yet the dialog still closes below.
					if(mOnHandleRssFeed != null){
						mOnHandleRssFeed.saveRssFeedSetting(mEditingRssFeed);
					}
					//close the dialog
					try{
						// getDialog() can return null once the dialog is gone, and the caught
						// exception covers that case.
						getDialog().dismiss();
					}catch(NullPointerException e){
						//the dialog is already gone
					}
				}
				}
			});
			
			buttonCancel = (Button)mMainView.findViewById(R.id.cancel_id);
			buttonCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Dropping the feed stops a later add from using it; the add handler then
					// reports an unknown error.
					mEditingRssFeed = null;
					//close the dialog
					try{
						getDialog().dismiss();
					}catch(NullPointerException e){
						//the dialog is already gone
					}
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Nothing extra is written to the bundle, so the edited feed and the typed values are not
		// kept here.
		super.onSaveInstanceState(outState);
	}
}
