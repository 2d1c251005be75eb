/*
 * Shows search results in a list and passes the user's actions on them to the host activity.
 * onAttach picks up the host as OnSearchResultHanlder and OnSwitchSearchEngine when it implements
 * them, and every use of either one null-checks it, so a host without them simply gets no
 * callbacks. onCreateView builds a SearchListAdapter over mCurrentResults. updateSearchResults
 * swaps that list, and the sort menu reorders it through the adapter. Tapping a row or choosing
 * Download from its context menu both go through handleContextMenuClick, and the engine index and
 * results survive recreation through the saved-state bundle.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.aDownloader.search.SearchResult;
import com.TorvoVio.aDownloader.util.UIUtils;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SearchFragment extends SherlockFragment {

	/**
	 * Callbacks the host activity implements. shouldShowSearchOptionMenus decides whether any
	 * options menu is built at all; onDownloadTorrent is reached from row taps and the context
	 * menu, and the other three are reached from options items.
	 */
	public interface OnSearchResultHanlder {
		public boolean shouldShowSearchOptionMenus();

		public void onDownloadTorrent(SearchResult info);

		public void onClearHistory();
		
		public void onRequest2Search();
		
		public void onWebBrowse();
	}

	View mMainView = null;
	SherlockFragmentActivity mParentActivity = null;
	private TextView mDirView = null;
	private TextView mSpaceView = null;
	private ListView mMainListView = null;
	SearchFragment mThis = null;

	OnSearchResultHanlder mSearchResultHandler = null;
	String TAG = "SearchFragment";

	private SearchListAdapter mSearchListAdapter = null;
	/**
	 * Backing list for the adapter: restored from saved state or created empty in onCreateView,
	 * and replaced whole by updateSearchResults.
	 */
	private ArrayList<SearchResult> mCurrentResults = null;
	private RelativeLayout mTipLayout = null;
	private TextView mSearchTip = null;
	/**
	 * Set in onAttach. On phones onCreateView shows the tip bar, while on tablets mSearchTip stays
	 * null and tip updates do nothing.
	 */
	private boolean mIsTablet = false;

	private SearchIndexFragment.OnSwitchSearchEngine mOnSwitchSearchEngine = null;

	/**
	 * Context menu ids. onContextItemSelected accepts the range from SEARCH_DOWNLOAD_ID to
	 * SEARCH_WEB_VIEW_ID, so the two must stay consecutive, with no other item id between them.
	 */
	private static final int SEARCH_DOWNLOAD_ID = 20;
	private static final int SEARCH_WEB_VIEW_ID = 21;

	private String[] mSearchEngines = null;

	private int mCurrentSerachEngine = -1;

	/**
	 * Creates the fragment with path stored under the "mCurrentDir" argument key.
	 */
	static SearchFragment newInstance(String path) {
		SearchFragment f = new SearchFragment();
		f.initArguments(path);
		return f;
	}

	public void initArguments(String path) {
		// Supply the current directory as an argument.
		Bundle args = new Bundle();
		args.putString("mCurrentDir", path);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = (SherlockFragmentActivity) activity;
		mIsTablet = UIUtils.isTablet(getResources());

		// When the host does not implement the interface, the cast throws, the trace is printed
		// and mSearchResultHandler stays null.
		OnSearchResultHanlder listener = null;
		try {
			listener = (OnSearchResultHanlder) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (listener != null) {
			mSearchResultHandler = listener;
		}

		// Same pattern for the engine-switch interface, which onCreateView later reads to fill the
		// search tip; onAttach runs before onCreateView in the fragment lifecycle.
		SearchIndexFragment.OnSwitchSearchEngine listener2 = null;
		try {
			listener2 = (SearchIndexFragment.OnSwitchSearchEngine) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (listener2 != null) {
			mOnSwitchSearchEngine = listener2;
		}
		
		mSearchEngines = getResources().getStringArray(
				R.array.pref_search_engine_entries);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurrentSerachEngine", mCurrentSerachEngine);
		// Results are saved only once a list exists. When the key is absent,
		// getParcelableArrayList returns null and onCreateView falls back to an empty list.
		if(mCurrentResults!=null){
			outState.putParcelableArrayList("mCurrentResults", mCurrentResults);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mMainListView is assigned in onCreateView, which runs before onActivityCreated; the menu
		// this registers is built in onCreateContextMenu.
		registerForContextMenu(mMainListView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mMainView = inflater.inflate(R.layout.search_fragment, container, false);
		mMainListView = (ListView) mMainView.findViewById(R.id.search_list_id);
		initListViewClickHandler();
		mThis = this;
		
		// Restores what onSaveInstanceState wrote; getInt gives 0 if the key is missing.
		if(savedInstanceState!=null){
			mCurrentSerachEngine = savedInstanceState.getInt("mCurrentSerachEngine");
			mCurrentResults = savedInstanceState.getParcelableArrayList("mCurrentResults");
		}

		if(!mIsTablet){
			mTipLayout = (RelativeLayout) mMainView.findViewById(R.id.search_tip_layout);
			mTipLayout.setVisibility(View.VISIBLE);
			mSearchTip = (TextView) mMainView.findViewById(R.id.search_tip1);
			if(mOnSwitchSearchEngine!=null){
				// Shows only the engine name here, with no keywords yet.
				updateSearchTip(mOnSwitchSearchEngine.getCurrentSearchEngineName(), null);
			}
		}
		
		if (mCurrentResults == null) {
			mCurrentResults = new ArrayList<SearchResult>();
		}
		// The adapter is built over mCurrentResults, whether restored or empty, and set on the
		// list before the view is returned.
		mSearchListAdapter = new SearchListAdapter(mParentActivity,
				mCurrentResults);
		mMainListView.setAdapter(mSearchListAdapter);

		return mMainView;
	}

	/**
	 * Writes "engine : keywords"; for example engine "Foo" with keywords "ubuntu" shows "Foo :
	 * ubuntu". Null or empty keywords show the engine name alone.
	 */
	public void updateSearchTip(String searchEngine, String keywords) {
		if (mSearchTip != null) {
			if (keywords != null && keywords.length() > 0) {
				mSearchTip.setText(searchEngine + " : " + keywords);
			} else {
				mSearchTip.setText(searchEngine);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		boolean showMenus = false;
		if (mSearchResultHandler != null) {
			showMenus = mSearchResultHandler.shouldShowSearchOptionMenus();
		}
		// Each item uses its id as group and order too: 61 is web browse, 79 is the sort submenu
		// holding items 80 to 87, and 90 is clear history. onOptionsItemSelected and
		// SearchResultComparator dispatch on these same numbers.
		if (showMenus) {

			MenuItem miSearch = menu.add(SearchActivity.MENU_SEARCH_ID, SearchActivity.MENU_SEARCH_ID, SearchActivity.MENU_SEARCH_ID, R.string.search);
			miSearch.setIcon(R.drawable.ic_search_holo_dark);
			miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
			
			MenuItem miWeb = menu.add(61, 61, 61, R.string.web_browse);
			miWeb.setIcon(R.drawable.ic_web_holo_dark);
			miWeb.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// sort item
			SubMenu subMenuSortTypes = menu.addSubMenu(79, 79, 79,
					R.string.sort_results);
			// Items 80 to 83 take the normal_sort prefix and 84 to 87 the reverse_sort prefix,
			// each over name, size, seeds and date in that order.
			subMenuSortTypes.add(79, 80, 0,
					getString(R.string.normal_sort) + getString(R.string.sort_by_alpha)); // name
			subMenuSortTypes.add(79, 81, 0,
					getString(R.string.normal_sort) + getString(R.string.sort_by_size)); // size
			subMenuSortTypes.add(79, 82, 0,
					getString(R.string.normal_sort) + getString(R.string.sort_by_seeder)); // seeds
			subMenuSortTypes.add(79, 83, 0,
					getString(R.string.normal_sort) + getString(R.string.sort_by_date)); // date

			subMenuSortTypes.add(79, 84, 0,
					getString(R.string.reverse_sort) + getString(R.string.sort_by_alpha)); // name
			subMenuSortTypes.add(79, 85, 0,
					getString(R.string.reverse_sort) + getString(R.string.sort_by_size)); // size
			subMenuSortTypes.add(79, 86, 0,
					getString(R.string.reverse_sort) + getString(R.string.sort_by_seeder)); // seeds
			subMenuSortTypes.add(79, 87, 0,
					getString(R.string.reverse_sort) + getString(R.string.sort_by_date)); // date

			MenuItem subSortItem = subMenuSortTypes.getItem();
			subSortItem.setIcon(R.drawable.ic_sort_holo_dark);
			subSortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			MenuItem miRefresh = menu.add(90, 90, 90, R.string.clear_history);
			miRefresh.setIcon(R.drawable.ic_menu_cancel_holo_dark);
			miRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menuItem = item.getItemId();

		// Search, web browse and clear history are dispatched here; other ids in this range, such
		// as the sort items, fall to the default branch.
		if((menuItem>=SearchActivity.MENU_SEARCH_ID)&&(menuItem<=90)){
			switch (menuItem) {
			case SearchActivity.MENU_SEARCH_ID:
				if (mSearchResultHandler != null) {
					mSearchResultHandler.onRequest2Search();
				}
				break;

			case 61: //web browse
				if (mSearchResultHandler != null) {
					mSearchResultHandler.onWebBrowse();
				}
				break;

			case 90: // clear history
				if (mSearchResultHandler != null) {
					mSearchResultHandler.onClearHistory();
				}
				break;
			default:
				break;
			}
		}
		// Sort ids 80 to 87 go straight through as the comparator's sort type. The superclass
		// result is returned for every item, whether handled or not.
		if (menuItem >= 80 && menuItem <= 87) {
			sortSearchResults(mSearchListAdapter, menuItem);
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sorts the adapter's items with SearchResultComparator and hands them back through replace.
	 * If the comparator throws, for example on a null title or date, the trace is printed and
	 * replace is skipped, but notifyDataSetChanged still runs either way.
	 */
	private void sortSearchResults(SearchListAdapter searchListAdpater, int type) {
		if (searchListAdpater != null) {
			List<SearchResult> results = searchListAdpater.getAllItems();
			try {
				Collections.sort(results,
						new SearchResultComparator(type));
				searchListAdpater.replace(results);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			searchListAdpater.notifyDataSetChanged();
		}
	}

	/**
	 * A plain tap takes the same path as the Download context item, so the tapped result reaches
	 * onDownloadTorrent.
	 */
	private void initListViewClickHandler() {
		if (mMainListView != null) {
			mMainListView
					.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parentView,
								View childView, int position, long id) {
							if (position >= 0 && mSearchListAdapter != null) {
								SearchResult result = mSearchListAdapter
										.getItem(position);
								handleContextMenuClick(SEARCH_DOWNLOAD_ID,
										result);
							}
						}
					});
		}
	}

	/**
	 * results must be an ArrayList, since it is cast to one and later saved with
	 * putParcelableArrayList. Before onCreateView the adapter is null, so only the field is set,
	 * and onCreateView then wraps that list.
	 */
	public void updateSearchResults(List<SearchResult> results) {
		// replace the list
		mCurrentResults = (ArrayList) results;
		if (mSearchListAdapter != null) {
			mSearchListAdapter.replace(mCurrentResults);
			mSearchListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Returns true only for a non-null selection with one of the two row action ids. Download
	 * returns true even when no handler is attached. Web view fires an ACTION_VIEW intent for the
	 * result's details URL.
	 */
	private boolean handleContextMenuClick(int menuId, SearchResult selection) {
		boolean ret = false;

		if (selection == null) {
			ret = false;
		} else {
			switch (menuId) {
			case SEARCH_DOWNLOAD_ID: {
				if (mSearchResultHandler != null) {
					mSearchResultHandler.onDownloadTorrent(selection);
				}
				ret = true;
				break;
			}
			case SEARCH_WEB_VIEW_ID: {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(selection.getDetailsUrl()));
				startActivity(browserIntent);
				ret = true;
				break;
			}
			default:
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both row actions are added only once the adapter exists.
		if (mSearchListAdapter != null) {
			menu.add(0, SEARCH_DOWNLOAD_ID, 0, R.string.download);
			menu.add(0, SEARCH_WEB_VIEW_ID, 0, R.string.view_torrent_details);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu info comes from the list registered in onActivityCreated, and its id is used as
		// the adapter position of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int itemId = item.getItemId();
		if ((itemId >= SEARCH_DOWNLOAD_ID) && (itemId <= SEARCH_WEB_VIEW_ID)) {
			if (mSearchListAdapter != null) {
				SearchResult selected = mSearchListAdapter.getItem((int) info.id);
				if (handleContextMenuClick(item.getItemId(), selected)) {
					return true;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sort comparator for search results by name, size, seeds or date.
	 */
	public static class SearchResultComparator implements
			Comparator<SearchResult> {

		int mSortType;

		public SearchResultComparator(int sortType) {
			mSortType = sortType;
		}

		/**
		 * Types 80 to 83 order by title ascending, then by size, seeds and date descending; 84 to
		 * 87 flip each of those. Descending cases negate the natural comparison: for type 82, 5
		 * seeds against 12 gives -1, negated to 1, so the 12-seed result comes first. Sizes are
		 * strings, so both go through MyUtils.parseFileSize first. An unknown type returns 0, and
		 * Collections.sort, being stable, keeps the existing order.
		 */
		@Override
		public int compare(SearchResult r1, SearchResult r2) {
			int ret = 0;
			switch (mSortType) {
			case 80: // ascend name
				ret = r1.getTitle().compareTo(r2.getTitle());
				break;

			case 81: // descend size
				long s1 = MyUtils.parseFileSize(r1.getSize());
				long s2 = MyUtils.parseFileSize(r2.getSize());
				ret = Long.valueOf(s1).compareTo(Long.valueOf(s2));
				ret = 0 - ret;
				break;

			case 82: // descend seeds
				int seeds1 = r1.getSeeds();
				int seeds2 = r2.getSeeds();
				ret = Integer.valueOf(seeds1).compareTo(Integer.valueOf(seeds2));
				ret = 0 - ret;
				break;

			case 83: // descend dates
				Date sd1 = r1.getAddedDate();
				Date sd2 = r2.getAddedDate();
				ret = sd1.compareTo(sd2);
				ret = 0 - ret;
				break;

			case 84: // descend name
				ret = r1.getTitle().compareTo(r2.getTitle());
				ret = 0 - ret;
				break;

			case 85: // ascend size
				long s3 = MyUtils.parseFileSize(r1.getSize());
				long s4 = MyUtils.parseFileSize(r2.getSize());
				ret = Long.valueOf(s3).compareTo(Long.valueOf(s4));
				break;

			case 86: // ascend seeds
				int seeds3 = r1.getSeeds();
				int seeds4 = r2.getSeeds();
				ret = Integer.valueOf(seeds3).compareTo(Integer.valueOf(seeds4));
				break;

			case 87: // ascend dates
				Date sd3 = r1.getAddedDate();
				Date sd4 = r2.getAddedDate();
				ret = sd3.compareTo(sd4);
				break;

			default:
				ret = 0;
				break;
			}
			return ret;
		}
	}

}
