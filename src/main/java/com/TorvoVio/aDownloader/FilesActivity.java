/*
 * Shows a file browser over the device's folders and turns a chosen torrent file or magnet link
 * into a queued download through a bound background service. onCreate reads preferences, picks a
 * theme and a one- or two-pane layout, works out the starting folder, and then installs the
 * browser fragment, plus the folder index fragment in two-pane mode. A picked file goes to the
 * service's parseTorrent through tryParseTorrent. The service answers on the callback stub, which
 * packs the result into a Message for mHandler, and the handler opens an AddTorrentFragment dialog
 * that calls back onAddTorrentDownload to queue the job. Preferences and the current instance sit
 * in static fields so other classes can read them, and the service is bound on each resume and
 * unbound on destroy.
 */
package com.TorvoVio.aDownloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;
import com.TorvoVio.aDownloader.search.ISearchAdapter;
import com.TorvoVio.aDownloader.search.ISearchCallback;
import com.TorvoVio.aDownloader.search.SearchException;
import com.TorvoVio.aDownloader.search.SearchFactory;
import com.TorvoVio.aDownloader.search.SearchResult;
import com.TorvoVio.aDownloader.search.SearchSettings;
import com.TorvoVio.aDownloader.search.SiteSettings;
import com.TorvoVio.aDownloader.util.ApiFeatures;
import com.TorvoVio.aDownloader.util.UIUtils;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * File browser activity that lets the user pick torrent files from the device
 * and queue them for download.
 */
public class FilesActivity extends SherlockFragmentActivity implements AddTorrentFragment.OnAddDownloadTask,FileBrowserFragment.OnFileBrowseHanlder {
	private static final String TAG = "FilesActivity";

	/**
	 * Menu ids share one numeric space across the app; in this class onOptionsItemSelected acts
	 * only on android.R.id.home.
	 */
	public static final int MENU_SETTINGS_ID = 500;
	public static final int MENU_SHUTDOWN_ID = 501;
	public static final int MENU_HELP = 502;
	public static final int MENU_ABOUT_LIBTORRENT = 503;
	public static final int MENU_ABOUT_OPENSSL = 504;
	public static final int MENU_RATE_APP = 505;
	public static final int MENU_SHARE_APP = 506;
	public static final int MENU_FEEDBACK = 507;
	/**
	 * Set in onCreate to the most recently created instance and not cleared here; getInstance and
	 * the static post* helpers go through it, so they need an instance to have been created first.
	 */
	private static FilesActivity mThis = null;

	/**
	 * Both flags are recomputed in every onCreate and read statically by other classes.
	 */
	public static boolean mIsTablet = false;
	public static boolean mIsLandscape = false;
	// user preferences
	public static String mPrefDefaultDownloadPath = "";
	/**
	 * loadPreferences fills these; the recent download path changes through
	 * onSetRecentDownloadFolder and the recent open path through onPause, and savePreferences
	 * writes both back.
	 */
	public static String mPrefRecentDownloadPath = "";
	public static String mPrefRecentOpenPath = "";

	public static final int THEME_DEFAULT = 1;
	public static final int THEME_LIGHT = 2;
	public static final int THEME_DARK_LIGHT = 3;
	/**
	 * Holds one of the THEME_* values parsed from the string preference pref_ui_theme_key; any
	 * other number leaves the default theme in place.
	 */
	public static int mPrefTheme = THEME_DEFAULT;
	/**
	 * 1 means the two-pane layout with the folder index, and 2 means single pane with an action
	 * bar folder dropdown; it is saved in the instance state so a recreated activity keeps the
	 * layout its restored fragments expect.
	 */
	public static int mFinalUiLayout = 2;
	/**
	 * Comma-separated list of file extensions read from pref_select_filter_key, with a built-in
	 * list as the default.
	 */
	public static String mPrefSelectFilter = "";

	// base state for handle msg
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	/**
	 * Bundle keys shared by the messages that mHandler and other classes exchange.
	 */
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
	public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
	public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	/**
	 * Obtained from the system clipboard service in onCreate.
	 */
	ClipboardManager mClipboard = null;
	/**
	 * True only when the starting folder did not come from the INIT_DIR intent extra; only then
	 * does onPause record the browser's folder as the recent open path.
	 */
	private boolean mRememberRecentOpenPath = false;
	ListView mMainIndexList = null;
	
	private FileIndexFragment mFileIndexFragment = null;
	private FileBrowserFragment mBrowserFragment = null;
	
	/**
	 * onCreate replaces this default with the intent extra, the recent open path, or the default
	 * save path, in that order.
	 */
	private String mCurrentDir = MyUtils.getDefaultSavePath();
	// user preferences
	private int mPrefUiLayout = 3;
	
	/**
	 * Positions in the single-pane action bar dropdown; they must stay in the same order as the
	 * preSetFolders array built in onActivityCreated.
	 */
	private static final int INDEX_FOLDER_ROOT = 0;
	private static final int INDEX_FOLDER_MNT = 1;
	private static final int INDEX_FOLDER_SDCARD = 2;
	private static final int INDEX_FOLDER_DOWNLOAD = 3;
	private static final int INDEX_FOLDER_MUSIC = 4;
	private static final int INDEX_FOLDER_MOVIES = 5;
	
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";

	/**
	 * 
	 * ACTIVITY MESSAGE
	 * 
	 */
	public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	/**
	 * mHandler has cases only for REPORT_MSG_PARSE_TORRENT_READY and MSG_POST_PARSE_TORRENT_REQ;
	 * any other code that reaches it is ignored there.
	 */
	public static final int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
	public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
	public static final int MSG_RSS_ITEMS_RETRIEVED = 13;
	public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;
	public static final int MSG_AUTO_ADD_TORRENT = 15;
	public static final int MSG_POST_SET_DETAILS_TORRENT = 16;
	public static final int MSG_POST_SWITCH_VIEW = 17;
	public static final int MSG_POST_VIEW_TASK_DETAILS = 18;

	public static final int MSG_NETWORK_STATUS_CHANGED = 7;
	public static final int MSG_POST_PARSE_TORRENT_REQ = 6;

	public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	
	public static final int REQ_EDIT_PREFERENCE_ITEM = 204;

	// menu categories
	public static final int MENU_CATEGORY_ID = 20;
	public static final int MENU_ADD_TASK_ID = 10;
	
	public static final int MENU_CATEGORY_ALL_ID = 21;
	public static final int MENU_CATEGORY_DOWNLOADING_ID = 22;
	public static final int MENU_CATEGORY_SEEDING_ID = 23;
	public static final int MENU_CATEGORY_PAUSED_ID = 24;
	public static final int MENU_CATEGORY_DOWNLOADED_ID = 25;
	
	// SORT TASKS menu
	public static final int MENU_SORT_TASK_ID = 30;
	
	public static final int MENU_SORT_ALPHA_ID = 31;
	public static final int MENU_SORT_STATUS_ID = 32;
	public static final int MENU_SORT_DONE_ID = 33;
	public static final int MENU_SORT_ADDED_ID = 34;
	public static final int MENU_SORT_UPSPEED_ID = 35;
	public static final int MENU_SORT_RATIO_ID = 36;
	public static final int MENU_SORT_GTZERO_ID = 37;
	public static final int MENU_SORT_DOWNSPEED_ID = 38;
	public static final int MENU_SORT_TOTALSZIE_ID = 39;
	
	public static final int MENU_SORT_ALPHA_ID_R = 40;
	public static final int MENU_SORT_STATUS_ID_R = 41;
	public static final int MENU_SORT_DONE_ID_R = 42;
	public static final int MENU_SORT_ADDED_ID_R = 43;
	public static final int MENU_SORT_UPSPEED_ID_R = 44;
	public static final int MENU_SORT_RATIO_ID_R = 45;
	public static final int MENU_SORT_GTZERO_ID_R = 46;
	public static final int MENU_SORT_DOWNSPEED_ID_R = 47;
	public static final int MENU_SORT_TOTALSZIE_ID_R = 48;
	
	public static final int MENU_TASK_MULTI_SELECT_ID = 50;
	public static final int MENU_TASK_MULTI_SELECT_ALL_ID = 51;
	public static final int MENU_TASK_MULTI_SELECT_NONE_ID = 52;
	
	public static final int MENU_SEARCH_ID = 60;
	public static final int MENU_SEARCH_ENGINES_ID = 62;
	public static final int MENU_SEARCH_ENGINES_MAX_ID = 78;
	public static final int MENU_SEARCH_CLEAR_HISTORY = 79;
	
	public static final int MENU_SORT_FILES_ID = 200;
	public static final int MENU_UPPER_FOLDER_ID = 201;
	
	public static final int MENU_ADD_RSS_ID = 100;
	public static final int MENU_RSS_REFRESH_ID = 101;
	public static final int MENU_MARK_RSS_OLD_ID = 150;

	/**
	 * Returns the last instance created by onCreate, or null before the first one exists.
	 */
	public static FilesActivity getInstance() {
		return mThis;
	}
	
	/**
	 * Does nothing until the browser fragment exists; the fragment loads the folder listing
	 * through refreshFilesViewInThread.
	 */
	private void SwitchToFolder(String folderPath) {
		if (mBrowserFragment != null) {
			mBrowserFragment.refreshFilesViewInThread(folderPath);
		}
	}
	
	
	/**
	 * Not a framework callback: onCreate calls it after setContentView so that the
	 * browse_index_list and browse_main_layout containers exist, and mFinalUiLayout must already
	 * be decided.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		// Two-page layout shows the folder index beside the browser
		if (mFinalUiLayout == 1) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// On restore the fragment manager has already re-created the fragments, so the saved
			// references are looked up with getFragment instead of adding a second copy.
			if (savedInstanceState != null) {
				mFileIndexFragment = (FileIndexFragment) getSupportFragmentManager().getFragment(
						savedInstanceState, "FileIndexFragment");
				ft.show(mFileIndexFragment);
			} else {
				mFileIndexFragment = FileIndexFragment.newInstance(this);
				ft.add(R.id.browse_index_list, mFileIndexFragment,
						"FileIndexFragment");
			}
			ft.commit();
		} else {
			// Single pane drops the index frame and offers the same preset folders as action bar
			// list navigation.
			FrameLayout indexFrame = (FrameLayout) findViewById(R.id.browse_index_list);
			if (indexFrame != null) {
				indexFrame.setVisibility(View.GONE);
			}
			// Set up the action bar to show a dropdown list.
			final ActionBar.OnNavigationListener folderNavigateionListener = new ActionBar.OnNavigationListener() {
				// Setting the navigation callbacks reports the initially selected item, position
				// 0; ignoring that first call keeps the browser in mCurrentDir instead of moving
				// it to "/".
				private boolean native_first_call = true;

				@Override
				public boolean onNavigationItemSelected(int itemPosition,
						long itemId) {
					if (native_first_call) {
						native_first_call = false;
						return true;
					}

					if (itemPosition == INDEX_FOLDER_ROOT) {
						SwitchToFolder("/");
					} else if (itemPosition == INDEX_FOLDER_MNT) {
						SwitchToFolder("/mnt");
					} else if (itemPosition == INDEX_FOLDER_SDCARD) {
						SwitchToFolder(MyUtils.getExternalDir(false));
					} else if (itemPosition == INDEX_FOLDER_DOWNLOAD) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Download");
					} else if (itemPosition == INDEX_FOLDER_MUSIC) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Music");
					} else if (itemPosition == INDEX_FOLDER_MOVIES) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Movies");
					}

					return true;
				}
			};

			// Order must match the INDEX_FOLDER_* constants, because the listener maps positions
			// to paths by those numbers.
			String[] preSetFolders = new String[] {
					"/",
					"/mnt",
					MyUtils.getExternalDir(false),
					MyUtils.getExternalDir(true) + "Download",
					MyUtils.getExternalDir(true) + "Music",
					MyUtils.getExternalDir(true) + "Movies",
			};

			// Uses mThis, which onCreate set before calling this method.
			ArrayAdapter<String> listFolderAdapter = new ArrayAdapter<String>(
					mThis, R.layout.sherlock_spinner_dropdown_item,
					preSetFolders);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(listFolderAdapter,
					folderNavigateionListener);
		}

		// The browser fragment is added in both layouts; in two-pane mode it sits beside the
		// index.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (savedInstanceState != null) {
			mBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FileBrowserFragment");
			ft.show(mBrowserFragment);			
		} else {
			mBrowserFragment = FileBrowserFragment.newInstance(mCurrentDir);
			ft.add(R.id.browse_main_layout, mBrowserFragment,
					"FileBrowserFragment");
		}
		ft.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be chosen before super.onCreate and setContentView so the views inflate
		// with it; Integer.valueOf throws NumberFormatException if the stored string is not a
		// number.
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		mPrefTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(
				"pref_ui_theme_key", "1"));

		if (mPrefTheme == THEME_DEFAULT) {
			theme = R.style.Theme_Sherlock_ForceOverflow;
		} else if (mPrefTheme == THEME_LIGHT) {
			theme = R.style.Theme_Sherlock_Light_ForceOverflow;
		} else if (mPrefTheme == THEME_DARK_LIGHT) {
			theme = R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow;
		}

		// Applied on API 12 and above before the action bar is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			forceOverFlowMenu();

		setTheme(theme);
		// Window features must be requested before the content view is set; this enables the
		// indeterminate spinner that setProgressBar toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		mThis = this;
		
		mIsTablet = UIUtils.isTablet(getResources());
		ApiFeatures.getInstance();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// On tablets rotation 0 or 180 counts as landscape, and phones invert that; for example a
		// phone at ROTATION_90 gives false, which is inverted to true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			int orientation = display.getRotation();
			mIsLandscape = (orientation == android.view.Surface.ROTATION_0)
					|| (orientation == android.view.Surface.ROTATION_180);
			if (!mIsTablet)
				mIsLandscape = !mIsLandscape;
		} else {
			mIsLandscape = (display.getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
		}
		
		// Must run before the layout decision, since it sets mPrefUiLayout.
		loadPreferences();

		// A restored layout wins over the preference. On a fresh start mPrefUiLayout 3 gives 1 on
		// a tablet and 2 on a phone, 1 always gives 1, and 2 gives 2.
		if (savedInstanceState != null) {
			mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
		} else {
			// 1 = two-page layout, 3 = pick by device type, otherwise single page (2)
			if (mPrefUiLayout == 1
					|| (mPrefUiLayout == 3 && mIsTablet)) {
				mFinalUiLayout = 1;
			} else {
				mFinalUiLayout = 2;
			}
		}

		setContentView(R.layout.index_browser_fragment);
		// INIT_DIR is read only on a fresh start; on a restore mCurrentDir keeps its field default
		// and the restored browser fragment keeps its own folder.
		if (savedInstanceState == null) {
			if (getIntent() != null) {
				mCurrentDir = getIntent().getStringExtra("INIT_DIR");
			}
		}
		// Only this fallback turns on remembering the open path: the recent open path is used
		// first, then the default save path if that is empty too.
		if (mCurrentDir == null || mCurrentDir.length() == 0) {
			mRememberRecentOpenPath = true;
			mCurrentDir = mPrefRecentOpenPath;
			if (mCurrentDir == null || mCurrentDir.length() == 0)
				mCurrentDir = MyUtils.getDefaultSavePath();
		}
		// Needs the content view set and mCurrentDir final, because the browser fragment is
		// created with that folder.
		onActivityCreated(savedInstanceState);
		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		if (!mIsTablet)
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The home button is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The spinner starts hidden; setProgressBar shows it while parses or searches are pending.
		setSupportProgressBarIndeterminateVisibility(false);
		handleIntent(getIntent(), savedInstanceState);
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false so the
	 * action bar shows an overflow button even on devices with a menu key. getDeclaredField throws
	 * instead of returning null when the field is absent, so any failure ends in the empty catch
	 * and the menu keeps its normal behaviour.
	 */
	private void forceOverFlowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	// /////////////////////////////////////  share or open link intent handler //////////////////////
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
		handleIntent(intent, null);
	}

	/**
	 * @return True if the activity was launched from the recent tasks list;
	 *         false otherwise.
	 */
	private boolean isLaunchedFromHistory(Intent startIntent) {
		// Tests the single FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY bit in the intent flags.
		return (startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}

	/**
	 * Called when this Activity is first started and whenever a new intent
	 * arrives.
	 */
	private void handleIntent(Intent startIntent, Bundle savedInstanceState) {
		// Check to see if we are being started from recents instead.
		if (startIntent != null && isLaunchedFromHistory(startIntent)) 
			return;
	}
	
	/**
	 * Reads the layout, paths, theme and select filter; empty default and recent download paths
	 * are replaced by the default save path and committed back so later reads find a value.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefUiLayout = Integer.valueOf(sharedPref.getString("pref_ui_layout_key",
				"3"));

		mPrefDefaultDownloadPath = sharedPref.getString(
				"pref_default_download_path_key",
				"");
		if (mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_default_download_path_key",
					mPrefDefaultDownloadPath);
			editor.commit();
		}
		// Only the default download path gets a trailing slash, e.g. "/sdcard/dl" becomes
		// "/sdcard/dl/"; the recent path is stored as given.
		if (!mPrefDefaultDownloadPath.endsWith("/"))
			mPrefDefaultDownloadPath += "/";

		mPrefRecentDownloadPath = sharedPref.getString(
				"pref_recent_download_path_key",
				"");
		if (mPrefRecentDownloadPath.length() == 0) {
			mPrefRecentDownloadPath = MyUtils.getDefaultSavePath();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_recent_download_path_key",
					mPrefRecentDownloadPath);
			editor.commit();
		}

		mPrefRecentOpenPath = sharedPref.getString(
				"pref_recent_open_path_key",
				"");

		mPrefTheme = Integer.valueOf(sharedPref.getString(
				"pref_ui_theme_key", "1"));

		if (mPrefTheme == THEME_DEFAULT) {
			setTheme(R.style.Theme_Sherlock_ForceOverflow);
		} else if (mPrefTheme == THEME_LIGHT) {
			setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
		} else if (mPrefTheme == THEME_DARK_LIGHT) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		}

		// In onCreate the service is not yet bound, so this reload reaches the service only when
		// loadPreferences runs while a connection exists.
		if (mService != null) {
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		mPrefSelectFilter = sharedPref.getString( "pref_select_filter_key", 
				"htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
	}

	/**
	 * Dirty flag set by onSetRecentDownloadFolder and onPause, and cleared by savePreferences
	 * before it writes.
	 */
	private boolean mNeedSavePreferences = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume is harmless while connected, because bind2DownloadService does
		// nothing when mService is set.
		bind2DownloadService();
	}

	@Override
	protected void onPause() {
		// Records the browser's folder only when remembering is on and the folder changed; a null
		// recent open path skips recording.
		if (mRememberRecentOpenPath
				&& mBrowserFragment != null
				&& mPrefRecentOpenPath != null
				&& !mPrefRecentOpenPath.equals(mBrowserFragment
						.getCurrentFolder())) {
			mPrefRecentOpenPath = mBrowserFragment.getCurrentFolder();
			mNeedSavePreferences = true;
		}
		// Runs on every pause, and it writes only when the dirty flag is set.
		savePreferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the binding made in onResume; the callback is unregistered before unbinding.
		unbindDownloadService();
		super.onDestroy();
	}

	/**
	 * Back first moves the browser up one folder; only when handleUpperFolder returns false does
	 * the default back handling run.
	 */
	private boolean handleBackkey() {
		if (mBrowserFragment != null
				&& mBrowserFragment.handleUpperFolder(true))
			return true;

		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (handleBackkey())
				return true;
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the fragment references that onActivityCreated fetches with getFragment on
		// restore, together with the chosen layout.
		super.onSaveInstanceState(outState);
		outState.putInt("mFinalUiLayout", mFinalUiLayout);
		if (mFileIndexFragment != null)
			getSupportFragmentManager().putFragment(outState,
					"FileIndexFragment", mFileIndexFragment);

		if (mBrowserFragment != null)
			getSupportFragmentManager().putFragment(outState,
					"FileBrowserFragment", mBrowserFragment);
	}

	/**
	 * Service callback: it keeps the interface complete, but only onParseTorrentReady and
	 * onMagnetLinkReady act, and the parse result goes through mHandler so the dialog is built on
	 * the thread that owns the handler.
	 */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {

		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
		}

		@Override
		public void onTorrentPeersStatus(String torrentId, int peerIndex,
				String peerIP, String country, int dlrate, int uprate,
				String client, int type, int status) throws RemoteException {
		}

		@Override
		public void onTorrentFilesProcess(String torrentId, String fileName,
				int fileIndex, long totlaSize, long downloaded, int priority)
				throws RemoteException {
		}

		@Override
		public void onTorrentFilesProcessEx(String torrentId,
				String[] fileNameList, int[] fileIndexList,
				long[] totlaSizeList, long[] downloadedList, int[] priorityList)
				throws RemoteException {
		}

		@Override
		public void onTorrentTrackerStatus(String torrentId, String details,
				int index, int type, int status, int tier, long next)
				throws RemoteException {
		}

		@Override
		public void onTorrentTrackerStatusEx(String torrentId,
				String[] detailsList, int[] indexList, int[] typeList,
				int[] statusList, int[] tierList, long[] nextList)
				throws RemoteException {
		}

		@Override
		public void onTorrentPeersStatusEx(String torrentId, int[] peerIndexList,
				String[] peerIPList, String[] countryList, int[] dlrateList,
				int[] upgradeList, long[] downloadedList, long[] uploadedList,
				int[] progressList, String[] clientList, int[] typeList, int[] statusList)
				throws RemoteException {
		}

		@Override
		public void onAlert(long timeStamp, int category, String torrentId,
				String message) throws RemoteException {
		}

		@Override
		public void onReportTorrentInfo(String torrentPath, String itemId,
				String itemTitle, long totalSize, int pieceLength,
				int numPieces, String creator, String createDate,
				String itemDesc, String[] fileNameList, long[] fileSizeList,
				String[] trackerUrlList, int[] trackerTierList)
				throws RemoteException {
		}

		@Override
		public void onShutdownBusy() throws RemoteException {
		}

		@Override
		public void onParseTorrentReady(String torrentPath, String itemId,
				String itemTitle, String itemDesc, String[] fileNameList,
				long[] fileSizeList) throws RemoteException {
			// Lowers the spinner count that tryParseTorrent raised for this parse.
			setProgressBar(false);
			// Rejects results with no id, and non-magnet results with no file list; a "magnet:"
			// path with a null list passes, while a file path with an empty list shows the
			// not-a-torrent toast.
			if (itemId == null || itemId.length() == 0
					|| (!torrentPath.startsWith("magnet:")
							&& (fileNameList == null || fileNameList.length == 0))) {

				Toast.makeText(mThis, getString(R.string.not_torrent_format),
						Toast.LENGTH_SHORT).show();
			} else {
				// An empty or missing title falls back to the id so the dialog always has a name.
				if (itemTitle == null || itemTitle.length() == 0) {
					itemTitle = itemId;
				}
				if (!torrentPath.startsWith("magnet:")) {
					for (int i = 0; i < fileNameList.length; i++) {
					}
				}

				// The handler reads these keys back under REPORT_MSG_PARSE_TORRENT_READY.
				Bundle data = new Bundle();
				data.putString(MSG_TORRENT_ID_KEY, itemId);
				data.putString(MSG_TORRENT_NAME_KEY, itemTitle);
				data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
				data.putString(MSG_TORRENT_DESC_KEY, itemDesc);
				data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY,
						fileNameList);
				data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);
				Message msg = new Message();
				msg.what = REPORT_MSG_PARSE_TORRENT_READY;
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onDownloadPausedOnConditions(int isPaused, String strMessage)
				throws RemoteException {
		}

		@Override
		public void onMagnetLinkReady(String torrentId, String torrentName, String link)
				throws RemoteException {
			try {
				// Offers the magnet link as plain text through the system chooser; any exception
				// while starting it becomes a short toast.
				Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
				messageIntent.setType("text/plain");
				messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, torrentName);
				messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
				FilesActivity.this.startActivity(Intent.createChooser(
						messageIntent, getResources().getString(R.string.share_magnet_link)));
			} catch (Exception e) {
				Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onDownloadError(String itemId, String title,
				boolean isHttp) throws RemoteException {
		}

		@Override
		public void onDownloadFinished(String itemId, String url,
				String title, long itemSize, String savePath,
				String saveDate, boolean isHttp) throws RemoteException {
		}

		@Override
		public void onDownloadProcess(String itemId, String url,
				String title, String saveDir, int state, long totalSize,
				long uploaded, float progress, int dlrate, int uprate,
				int totalpeers, int connectedpeers, float ratio,
				int totalSeeders, int connectedSeeders, float availability)
				throws RemoteException {
		}

		@Override
		public void onLoadIpFilterProgress(int progress, int totalSections)
				throws RemoteException {
		}

		@Override
		public void onReportRssFeedSettings(
				List<RssFeedSettings> rssFeedSettingList)
				throws RemoteException {
		}
	};

	/**
	 * Null until onServiceConnected and set back to null on disconnect; every service call here
	 * checks it first.
	 */
	private IaDownloaderService mService = null;

	private void registerServiceCbk() {
		if (mService != null) {
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * startService comes before bindService so the service stays running after this activity
	 * unbinds; the method returns true in every case.
	 */
	public boolean bind2DownloadService() {
		if (mService == null) {
			Intent myIntent = new Intent();
			myIntent.setClassName("com.TorvoVio.aDownloader",
					"com.TorvoVio.aDownloader.DroiDownloaderService");

			startService(myIntent);
			bindService(myIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
		}
		return true;
	}

	/**
	 * IllegalArgumentException from unbindService is caught and printed, and the method returns
	 * true in every case.
	 */
	public boolean unbindDownloadService() {
		try {
			if (mService != null) {
				try {
					mService.unregisterCallback(mIaDwonloaderCbk);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				unbindService(mServiceConnect);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}

	private class DroidDownloaderServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			// The callback is registered as soon as the binder arrives, so each new connection
			// gets the callback.
			mService = IaDownloaderService.Stub.asInterface(boundService);
			registerServiceCbk();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();

	/**
	 * Counts pending busy operations: each setProgressBar(true) needs a matching false. With two
	 * parses pending the count is 2, the first result brings it to 1 with the spinner still shown,
	 * and the second brings it to 0 and hides it.
	 */
	private int mTipRefCount = 0;

	protected void setProgressBar(boolean enabled) {
		if (enabled) {
			mTipRefCount++;
			setSupportProgressBarIndeterminateVisibility(true);
		} else {
			mTipRefCount--;
			if (mTipRefCount <= 0) {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * The spinner is raised only when parseTorrent returns zero or more; a RemoteException leaves
	 * nRet at -1, so no spinner appears and none will need lowering.
	 */
	private void tryParseTorrent(String result) {
		if (mService != null) {
			int nRet = -1;
			try {
				nRet = mService.parseTorrent(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (nRet >= 0) {
				setProgressBar(true);
			}
		} else {
			Toast.makeText(mThis, getString(R.string.cannot_start_service),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both add helpers post MSG_POST_PARSE_TORRENT_REQ after 500 ms, which gives the service
	 * binding time to complete.
	 */
	private void AddTorrentByMagnetUrl(final String url) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, url);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}

	private void AddTorrentByFile(final String fileUri) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, fileUri);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and may touch
	 * fragments.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPORT_MSG_PARSE_TORRENT_READY: {
				// onParseTorrentReady has already lowered the busy count for this parse.

				if (mThis == null) {
					Message msg1 = new Message();
					msg1.what = REPORT_MSG_PARSE_TORRENT_READY;
					msg1.setData(msg.getData());
					mHandler.sendMessage(msg1);
					return;
				}

				Bundle data = msg.getData();
				String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				String itemId = data.getString(MSG_TORRENT_ID_KEY);

				String itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
				String itemDesc = data.getString(MSG_TORRENT_DESC_KEY);
				String[] fileNameList = data
						.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
				long[] fileSizeList = data
						.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);

				// Results without an id are dropped without any message.
				if (itemId == null)
					return;

				// A magnet link with no file list still gets the dialog; other results get it only
				// when a file size list is present.
				if (torrentPath.startsWith("magnet:") && fileNameList == null) {

					FragmentTransaction ft = FilesActivity.this
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = FilesActivity.this
							.getSupportFragmentManager().findFragmentByTag(
									"AddTorrentFragment");
					// Removing any dialog with the same tag keeps a single AddTorrentFragment on
					// screen.
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					// Create and show the dialog.
					AddTorrentFragment newFragment = AddTorrentFragment
							.newInstance();
					newFragment.initArguments(itemId, torrentPath, itemTitle, itemDesc,
							fileNameList, fileSizeList);

					try {
						// show throws IllegalStateException once the activity state is saved; it
						// is swallowed, so that result shows no dialog.
						newFragment.show(ft, "AddTorrentFragment");
					} catch (IllegalStateException e) {
					}
					return;
				}

				if (fileSizeList != null) {

					FragmentTransaction ft = FilesActivity.this
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = FilesActivity.this
							.getSupportFragmentManager().findFragmentByTag(
									"AddTorrentFragment");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					// Create and show the dialog.
					AddTorrentFragment newFragment = AddTorrentFragment
							.newInstance();
					newFragment.initArguments(itemId, torrentPath, itemTitle, itemDesc,
							fileNameList, fileSizeList);

					try {
						newFragment.show(ft, "AddTorrentFragment");
					} catch (IllegalStateException e) {
					}
				}

				break;
			}
			case MSG_POST_PARSE_TORRENT_REQ: {
				Bundle data = msg.getData();
				String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				String torrentUrl = data.getString(MSG_TORRENT_URL_KEY);
				String itemTitle = data.getString(MSG_TORRENT_NAME_KEY);
				// A path is parsed at once when the service is bound; otherwise it is posted again
				// after 500 ms and retried until the binding completes.
				if (torrentPath != null && torrentPath.length() > 0) {
					if (mService != null) {
						tryParseTorrent(torrentPath);
					} else {
						AddTorrentByFile(torrentPath);
					}
				} else if (torrentUrl != null && torrentUrl.length() > 0) {

					if (mService != null && itemTitle == null) {
					}
				}
				break;
			}
			
			}
		}
	};
	// ///////////////////////////////////////////////////////////////////////
	// Search section
    private boolean mPrefEnableSearchProxy = false;
    private String mPrefProxyHost = null;
	private int mPrefProxyPort = 0;
	private int mPrefProxyType = 1;
	private String mPrefProxyUser = null;
	private String mPrefProxyPass = null;
	private String mPrefSearchEngine = "site_kickasstorrents";
	private int mPrefMaxSearchNum = 100;
	
	/**
	 * Built once from the field value 100 at construction; later changes to mPrefMaxSearchNum do
	 * not reach these settings.
	 */
	private SearchSettings mSearchSettings = new SearchSettings(mPrefMaxSearchNum, true);
	private SiteSettings mDefaultSite  = new SiteSettings("site_kickasstorrents", "KickassTorrents"); 
	
	private ISearchAdapter mCurrentSearchAdapter = null;
	private ArrayList<SearchResult> mCurrentSearchResults = null;
	private boolean mBusySearching = false;
	
	private ISearchCallback mISearchCallback = new ISearchCallback() {
		@Override
		public void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results) {
			// Results are kept only when the current adapter's key equals the default site's key;
			// in either case the busy flag and one spinner count are cleared.
			if (SearchFactory.GetKeyFromAdapter(mCurrentSearchAdapter).equals(mDefaultSite.getKey())) {
				mCurrentSearchResults = (ArrayList<SearchResult>) results;
				SearchFragment searchFramgnet = getActiveSearchFragment();
				if (searchFramgnet != null) {
					searchFramgnet.updateSearchResults(mCurrentSearchResults);
				}
			}
			mBusySearching = false;
			setProgressBar(false);
		}
		@Override
		public void onSearchError(ISearchAdapter site, SearchException e) {
			// Clears the busy state before showing a toast with the error text, or a generic
			// message when no exception is given.
			mBusySearching = false;
			setProgressBar(false);
			if (e != null) {
				Toast.makeText(mThis, 
					e.toString() + "\n" +
					getString(R.string.try_switch_search_engine), 
					Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mThis, 
					"Unkown search error!\n" + 
					getString(R.string.try_switch_search_engine), 
					Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Returns the fragment tagged "SearchFragment" cast to SearchFragment, or null when no such
	 * fragment is attached.
	 */
	private SearchFragment getActiveSearchFragment() {
		Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (searchFragment == null) {
			searchFragment = null;
		} else {
			searchFragment = (SearchFragment) searchFragment;
		}
		return (SearchFragment)searchFragment;
	}
    
	/**
	 * True only when the service is bound and IsTorrentFile returns zero or more; an unbound
	 * service or a RemoteException gives false.
	 */
	private boolean isTorrentFile(String torrentPath) {
		boolean ret = false;
		if (mService != null) {
			int nRet = -1;
			try {
				nRet = mService.IsTorrentFile(torrentPath);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (nRet >= 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	// ///////////////////////////////////////////////////////////////////////
	public static void postShowDownloadTorrentFailToast(String errText) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_DESC_KEY, errText);
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
		msg.setData(data);
		mThis.mHandler.sendMessage(msg);
	}

	/**
	 * Also goes through mThis, so an instance must exist.
	 */
	public static void postShowDownloadTorrentSucceed() {
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
		mThis.mHandler.sendMessage(msg);			
	}

	/**
	 * Packs a path and title into a MSG_AUTO_ADD_TORRENT message for mHandler.
	 */
	private void postAutoAddTorrentTask(String filePath, String title) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, filePath);
		data.putString(MSG_TORRENT_NAME_KEY, title);
		Message msg = new Message();
		msg.what = MSG_AUTO_ADD_TORRENT;
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added keeps the menu enabled.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the recent download path, then the recent open path only when remembering is on; each
	 * commit is synchronous.
	 */
	private void savePreferences() {
		if (mNeedSavePreferences) {
			mNeedSavePreferences = false;
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(mThis);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("pref_recent_download_path_key",
					mPrefRecentDownloadPath);
			editor.commit();

			if (mRememberRecentOpenPath) {
				editor.putString("pref_recent_open_path_key",
						mPrefRecentOpenPath);
				editor.commit();
			}
		}
	}

	/**
	 * Returns true for every input, so onAddTorrentDownload goes on whenever the service is bound.
	 */
	private boolean checkDownloadConditions(boolean showTip) {
		return true;
	}

	/**
	 * Called by AddTorrentFragment when the user confirms; with no service bound nothing is queued
	 * and no message appears.
	 */
	@Override
	public void onAddTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] filePriorities, String saveDir) {
		if (checkDownloadConditions(true)) {
			if (mService != null) {
				try {
					int nRet = mService.queueTorrentDownload(torrentPath, torrentId, torrentTitle, filePriorities, saveDir);
					// The queued toast shows only when queueTorrentDownload returns zero or more.
					if ( nRet >= 0 ) 
						Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	} 
	
	@Override
	public void onAddHttpDownload(String torrentPath, String torrentTitle, String saveDir) {
	}

	@Override
	public String onGetRecentDownloadFolder() {
		return mPrefRecentDownloadPath;
	}

	@Override
	public void onSetRecentDownloadFolder(String saveDir) {
		// The new folder reaches storage at the next onPause, through savePreferences.
		mPrefRecentDownloadPath = saveDir;
		mNeedSavePreferences = true;
	}

	@Override
	public String getDefaultDownloadFolder() {
		// Always ends with a slash, because loadPreferences appends one when missing.
		return mPrefDefaultDownloadPath;
	}

	@Override
	public void onOpenTorrentFile(String torrentPath) {
		// The browser fragment hands a picked file here; the reply arrives later through
		// onParseTorrentReady.
		tryParseTorrent(torrentPath);
	}

	@Override
	public boolean shouldShowBrowseOptionMenus() {
		// Returning false keeps the browser fragment's option menus hidden in this activity.
		return false;
	}
}
