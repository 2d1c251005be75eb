/*
 * Searches torrent sites and turns a chosen result into a download task handed to a bound
 * background service. onCreate loads preferences, picks a layout, and attaches the results
 * fragment. The engine picker sits either in the action bar or in an index fragment. handleIntent
 * or the fragments start a query through DoSearch, and mISearchCallback returns results to the
 * SearchFragment. For a chosen result, a magnet link goes straight to a parse request, while any
 * other URL is fetched to a temporary .torrent file on a worker thread. The service's
 * onParseTorrentReady reply then reaches mHandler, which shows AddTorrentFragment, and
 * onAddTorrentDownload queues the task. The static mThis and static preference fields let worker
 * threads and other classes reach this instance and its settings.
 */
package com.TorvoVio.aDownloader;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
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
import com.TorvoVio.aDownloader.search.miscSearch.One337xAdapter;
import com.TorvoVio.aDownloader.uictrls.ProgressDialogFragment;
import com.TorvoVio.aDownloader.util.ApiFeatures;
import com.TorvoVio.aDownloader.util.UIUtils;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * The activity acts as the callback target for three fragments: the results list, the engine
 * index, and the add-torrent dialog. Every instance stores itself in mThis during onCreate, so the
 * static helpers below always talk to the most recently created activity.
 */
public class SearchActivity extends SherlockFragmentActivity implements SearchFragment.OnSearchResultHanlder,
        SearchIndexFragment.OnSwitchSearchEngine, AddTorrentFragment.OnAddDownloadTask
{
    // singleton of this activity
    private static SearchActivity mThis = null;

    /**
     * Theme codes are compared with the "pref_ui_theme_key" preference parsed to an int. Any other
     * value leaves the force-overflow default picked first in onCreate.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_LIGHT = 2;
    public static final int THEME_DARK_LIGHT = 3;

    private static final String TAG = "SearchActivity";

    /**
     * Subfolder of the default download path that holds fetched .torrent files before the service
     * checks them. For example, with "/x/dl/" the folder is "/x/dl/aDownloaderTmp/".
     */
    private static final String TEMP_DIR_NAME = "aDownloaderTmp";

    /**
     * Set once in onCreate and read statically, so any class can query the form factor without a
     * reference to the activity.
     */
    public static boolean mIsTablet = false;
    public static boolean mIsLandscape = false;
    
    // save selected default download path here
    public static String mPrefDefaultDownloadPath = "";

    // save selected previous download path here
    public static String mPrefRecentDownloadPath = "";

    public static boolean mEnableLogging = true;

    // Theme used
    public static int mPrefTheme = 1;
    
    /**
     * A value of 1 keeps the engine index fragment beside the results, and any other value hides
     * it and moves the engine list into the action bar. It is saved in the instance state so that
     * a recreated activity restores the same fragments it saved.
     */
    public static int mFinalUiLayout = 2;
    
    /**
     * Comma-separated list of file extensions, loaded in loadPreferences with a built-in default
     * when the preference is missing.
     */
    public static String mPrefSelectFilter = "";

    // The group of Menu items
    public static final int MENU_SETTINGS_ID = 500;
    /**
     * Menu ids are plain ints grouped by range, and derived ids are offsets from a group base. For
     * example, MENU_CATEGORY_DOWNLOADING_ID is 20 + 2 = 22, so a new id must not land inside
     * another group's range.
     */
    public static final int MENU_SHUTDOWN_ID = 501;
    public static final int MENU_HELP = 502;
    public static final int MENU_ABOUT_LIBTORRENT = 503;
    public static final int MENU_ABOUT_OPENSSL = 504;
    public static final int MENU_RATE_APP = 505;
    public static final int MENU_SHARE_APP = 506;
    public static final int MENU_FEEDBACK = 507;

    // menu ids for main menu, ADD
    public static final int MENU_ADD_TASK_ID = 10;

    public static final int MENU_ADD_RSS_ID = 100;
    /**
     * Resolves to 100 + 1 = 101, directly after the add-RSS id.
     */
    public static final int MENU_RSS_REFRESH_ID = MENU_ADD_RSS_ID + 1;
    public static final int MENU_MARK_RSS_OLD_ID = 150;

    // menu ids for search engines
    public static final int MENU_SEARCH_ENGINES_ID = 62;
    /**
     * Together with MENU_SEARCH_ENGINES_ID (62), this bounds a block of 17 ids (62 to 78). The
     * clear-history id 79 sits immediately above that block.
     */
    public static final int MENU_SEARCH_ENGINES_MAX_ID = 78;
    public static final int MENU_SEARCH_ID = 60;
    public static final int MENU_SEARCH_CLEAR_HISTORY = 79;

    // menu ids for select filter
    public static final int MENU_CATEGORY_ID = 20;
    public static final int MENU_CATEGORY_ALL_ID = MENU_CATEGORY_ID + 1;
    public static final int MENU_CATEGORY_DOWNLOADING_ID = MENU_CATEGORY_ID + 2;
    public static final int MENU_CATEGORY_SEEDING_ID = MENU_CATEGORY_ID + 3;
    public static final int MENU_CATEGORY_PAUSED_ID = MENU_CATEGORY_ID + 4;
    public static final int MENU_CATEGORY_DOWNLOADED_ID = MENU_CATEGORY_ID + 5;

    // menu ids for select sort type
    public static final int MENU_SORT_TASK_ID = 30;
    /**
     * Forward sort ids run from 31 to 39 and the reversed "_R" ids from 40 to 48. For example,
     * MENU_SORT_ALPHA_ID_R is 30 + 10 = 40, which stays below the multi-select base of 50.
     */
    public static final int MENU_SORT_ALPHA_ID = MENU_SORT_TASK_ID + 1;
    public static final int MENU_SORT_STATUS_ID = MENU_SORT_TASK_ID + 2;
    public static final int MENU_SORT_DONE_ID = MENU_SORT_TASK_ID + 3;
    public static final int MENU_SORT_ADDED_ID = MENU_SORT_TASK_ID + 4;
    public static final int MENU_SORT_UPSPEED_ID = MENU_SORT_TASK_ID + 5;
    public static final int MENU_SORT_RATIO_ID = MENU_SORT_TASK_ID + 6;
    public static final int MENU_SORT_GTZERO_ID = MENU_SORT_TASK_ID + 7;
    public static final int MENU_SORT_DOWNSPEED_ID = MENU_SORT_TASK_ID + 8;
    public static final int MENU_SORT_TOTALSZIE_ID = MENU_SORT_TASK_ID + 9;
    public static final int MENU_SORT_ALPHA_ID_R = MENU_SORT_TASK_ID + 10;
    public static final int MENU_SORT_STATUS_ID_R = MENU_SORT_TASK_ID + 11;
    public static final int MENU_SORT_DONE_ID_R = MENU_SORT_TASK_ID + 12;
    public static final int MENU_SORT_ADDED_ID_R = MENU_SORT_TASK_ID + 13;
    public static final int MENU_SORT_UPSPEED_ID_R = MENU_SORT_TASK_ID + 14;
    public static final int MENU_SORT_RATIO_ID_R = MENU_SORT_TASK_ID + 15;
    public static final int MENU_SORT_GTZERO_ID_R = MENU_SORT_TASK_ID + 16;
    public static final int MENU_SORT_DOWNSPEED_ID_R = MENU_SORT_TASK_ID + 17;
    public static final int MENU_SORT_TOTALSZIE_ID_R = MENU_SORT_TASK_ID + 18;

    // menu ids for multi select
    public static final int MENU_TASK_MULTI_SELECT_ID = 50;
    /**
     * Resolve to 51 and 52.
     */
    public static final int MENU_TASK_MULTI_SELECT_ALL_ID = MENU_TASK_MULTI_SELECT_ID + 1;
    public static final int MENU_TASK_MULTI_SELECT_NONE_ID = MENU_TASK_MULTI_SELECT_ID + 2;

    public static final int MENU_SORT_FILES_ID = 200;
    public static final int MENU_UPPER_FOLDER_ID = 201;

    /**
     * for request intent
     */

    // editing an item in PrefereceActivity
    public static final int REQ_EDIT_PREFERENCE_ITEM = 204;

    /**
     * End of Menu Group
     * 
     */

    /**
     * Group of Handler Messages sent by Report Thread
     * 
     */
    public final static int REPORT_MSG_DOWNLOAD_ERROR = 2;
    /**
     * These codes go into Message.what for mHandler and must stay distinct. handleMessage acts
     * only on the cases it lists, and any other code falls through to default and is dropped.
     */
    public final static int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
    public final static int REPORT_MSG_DOWNLOAD_FINISHED = 4;
    public final static int REPORT_MSG_PARSE_TORRENT_READY = 5;

    // post a parse torrent request
    public final static int MSG_POST_PARSE_TORRENT_REQ = 6;

    // Network status changed message
    public final static int MSG_NETWORK_STATUS_CHANGED = 7;

    // show downloading torrent error toast
    public final static int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;

    // show downloading torrent succeed
    public final static int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;

    // build list files of files list view
    public final static int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;

    // save sort type in a thread
    public final static int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;

    // post IP filter load progress
    public final static int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;

    // RSS items downloads request succeed
    public final static int MSG_RSS_ITEMS_RETRIEVED = 13;

    // RSS items downloads error
    public final static int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;

    // auto add torrent task to task list, no show AddTorrentFragment
    public final static int MSG_AUTO_ADD_TORRENT = 15;

    // set details of the torrent task we are added
    public final static int MSG_POST_SET_DETAILS_TORRENT = 16;

    // post switch view
    public final static int MSG_POST_SWITCH_VIEW = 17;

    // post view task details
    public final static int MSG_POST_VIEW_TASK_DETAILS = 18;

    /* END of Group of Handler Messages */

    /**
     * Group of Handler Message's Keys
     */
    // torrent file path
    public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";

    // torrent item ID
    public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";

    // torrent name
    public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";

    // torrent state
    public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";

    // torrent total size
    public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";

    // torrent uploaded
    public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";

    // torrent progress
    public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";

    // torrent download rate
    public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";

    // torrent upload rate
    public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";

    // client total peers/seeds
    public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";

    // client connected peers/seeds
    public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";

    // torrent item detailed description
    public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";

    // torrent item detailed file list
    public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";

    // torrent item detailed file size list
    public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";

    // torrent item detailed url
    public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";

    // list files of files list view
    public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";

    // list files of files list view
    public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";

    // build sort type of task list
    public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";

    // progress
    public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";

    // total sections
    public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";

    /**
     * Obtained from the system in onCreate.
     */
    ClipboardManager mClipboard = null;
    
    ListView mMainIndexList = null;
    /**
     * Created or restored only when mFinalUiLayout is 1. It stays null otherwise, and
     * onSaveInstanceState checks for that before saving it.
     */
    private SearchIndexFragment mSearchIndexFragment = null;
    private SearchFragment mSearchFragment = null;
    private List<SearchResult> mCurrentResults = null;
    
    private String mCurrentSearchEngine = null; 
    
    // setting items
    private int mPrefUiLayout = 3;
    /**
     * Starts from the stored preference and becomes true when the user accepts the disclaimer
     * dialog. Once true, confirmAcceptSearchDisclaimer lets every later query straight through.
     */
    public boolean mAcceptSearchDisclaimer = false;

    /**
     * Handler can schedule to run Runnable at a time or post a Message to handle
     */
    private Handler mHandler = new Handler()
    {
        // Because the Handler is built during field initialisation of the activity, its messages
        // are handled on the main thread. Binder callbacks and the torrent-fetch thread therefore
        // post here rather than touching views or fragments directly.
        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
            // Posted by AddTorrentByFile and AddTorrentByMagnetUrl with only the path key set,
            // whether that path is a file path or a magnet URI.
            case MSG_POST_PARSE_TORRENT_REQ:
                Bundle reqData = msg.getData();
                String reqTorrentPath = reqData.getString(MSG_TORRENT_PATH_KEY);
                String torrentUrl = reqData.getString(MSG_TORRENT_URL_KEY);
                String reqTorrentName = reqData.getString(MSG_TORRENT_NAME_KEY);

                if ( null == reqTorrentPath || reqTorrentPath.length() <= 0 )
                {
                    if ( null != torrentUrl && torrentUrl.length() > 0 )
                    {
                        if ( mService != null && null == reqTorrentName )
                        {
                        }
                    }
                }
                else
                {
                    // When the service is bound, it is asked to parse the path and the reply
                    // arrives in onParseTorrentReady. If the service is not bound yet,
                    // AddTorrentByFile re-posts the same request 500 ms later. The request
                    // therefore retries every half second until onServiceConnected sets mService.
                    if ( mService != null )
                    {
                        tryParseTorrent(reqTorrentPath);
                    }
                    else
                    {
                        AddTorrentByFile(reqTorrentPath);
                    }
                }

                break;
            // The error text, when present, is appended after a colon to the generic message. A
            // null or empty text shows the generic message alone.
            case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
                Bundle failData = msg.getData();
                String errText = failData.getString(MSG_TORRENT_DESC_KEY);
                if ( null == errText || errText.length() <= 0 )
                {
                    Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(mThis,
                            mThis.getString(R.string.cannot_download_torrent) + ":" + errText, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // Sent after each fetch attempt in the prompting mode to close the progress dialog.
            // Removing a fragment after the activity has saved its state throws
            // IllegalStateException, so that case is ignored and a late message cannot crash the
            // activity.
            case MSG_DOWNLOAD_TORRENT_SUCCEED:
                try
                {
                    ProgressDialogFragment.removeProgressDialog(mThis);
                }
                catch (IllegalStateException ex)
                {
                }
                break;
            case REPORT_MSG_PARSE_TORRENT_READY:
                // onParseTorrentReady has already lowered the busy count for this parse.

                if ( mThis == null )
                {
                    // not ready, post again
                    Message mm3 = new Message();
                    // The message is re-posted immediately with the same bundle, and this repeats
                    // until onCreate has assigned mThis.
                    mm3.what = REPORT_MSG_PARSE_TORRENT_READY;
                    mm3.setData(msg.getData());
                    mHandler.sendMessage(mm3);
                    break;
                }

                Bundle data = msg.getData();

                String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
                String torrentId = data.getString(MSG_TORRENT_ID_KEY);
                String torrentName = data.getString(MSG_TORRENT_NAME_KEY);
                String torrentDesc = data.getString(MSG_TORRENT_DESC_KEY);
                String[] fileNames = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
                long[] fileSizes = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);

                // onParseTorrentReady already rejects a null or empty id, so this is a second
                // guard for messages built elsewhere.
                if ( torrentId != null )
                {
                    // Magnet links pass onParseTorrentReady's check without a file list, so they
                    // reach this branch with null names and sizes. They still get the add dialog.
                    // torrentPath is non-null here because onParseTorrentReady already called
                    // startsWith on it.
                    if ( torrentPath.startsWith("magnet:") && fileNames == null )
                    {
                        // Any earlier dialog with the same tag is removed in the same transaction,
                        // so only one AddTorrentFragment exists at a time. addToBackStack lets
                        // Back dismiss it.
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
                        if ( prev != null )
                        {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        AddTorrentFragment newFragment = AddTorrentFragment.newInstance();
                        newFragment.initArguments(torrentId, torrentPath, torrentName, torrentDesc, fileNames, fileSizes);
                        try
                        {
                            // show() throws IllegalStateException if state has already been saved.
                            // The exception is swallowed, and the dialog is simply not shown for
                            // that reply.
                            newFragment.show(ft, "AddTorrentFragment");
                        }
                        catch (IllegalStateException ex)
                        {

                        }
                        break;
                    }

                    // A file-based torrent gets the dialog only when a size array came back. A
                    // reply with names but null sizes shows nothing.
                    if ( fileSizes != null )
                    {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
                        if ( prev != null )
                        {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        AddTorrentFragment newFragment = AddTorrentFragment.newInstance();
                        newFragment.initArguments(torrentId, torrentPath, torrentName, torrentDesc, fileNames, fileSizes);
                        try
                        {
                            newFragment.show(ft, "AddTorrentFragment");
                        }
                        catch (IllegalStateException ex)
                        {

                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /* Proxy settings */
    private boolean mPrefEnableSearchProxy = false;
    /**
     * Proxy settings are filled by loadPreferences. They are copied into mSearchSettings for
     * searches and applied again to each Http instance the fetch thread creates.
     */
    private String mPrefProxyHost = null;
    private int mPrefProxyPort = 0;
    private int mPrefProxyType = 1;
    private String mPrefProxyUser = null;
    private String mPrefProxyPass = null;

    /**
     * Holds an engine key, not a display name, and is compared with the entries of
     * pref_search_engine_values.
     */
    private String mPrefSearchEngine = "site_kickasstorrents";
    
    /**
     * Read once, when mSearchSettings is constructed during field initialisation, so a later
     * change to this field does not reach mSearchSettings.
     */
    private int mPrefMaxSearchNum = 100;

    /**
     * Every adapter created through SearchFactory receives this same object, so proxy changes made
     * in loadPreferences reach any adapter built afterwards.
     */
    private SearchSettings mSearchSettings = new SearchSettings(mPrefMaxSearchNum, true);

    /**
     * Pairs the engine key with its display name. The key drives adapter creation and the result
     * filter in onResultsRetrieved, while the name is shown in the search tip and matched against
     * the action-bar list.
     */
    private SiteSettings mDefaultSite = new SiteSettings("site_kickasstorrents", "KickassTorrents");

    /**
     * Created lazily in DoSearch and onWebBrowse, and replaced whenever loadPreferences or
     * onSwitchSearchEngine selects a different engine.
     */
    private ISearchAdapter mCurrentSearchAdapter = null;
    
    private ArrayList<SearchResult> mCurrentSearchResults = null;
    
    /**
     * Set by DoSearch and cleared by either search callback. While it is set, new queries are
     * dropped and engine switches are refused.
     */
    private boolean mBusySearching = false;

    private ISearchCallback mISearchCallback = new ISearchCallback()
    {
        @Override
        public void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results)
        {
            // The check compares the current adapter with the selected site and does not look at
            // the site argument. Results are kept only while those two keys agree.
            if ( SearchFactory.GetKeyFromAdapter(mCurrentSearchAdapter).equals(mDefaultSite.getKey()) )
            {
                mCurrentSearchResults = (ArrayList<SearchResult>)results;

                SearchFragment searchFramgnet = getActiveSearchFragment();
                
                if (searchFramgnet != null)
                {
                    searchFramgnet.updateSearchResults(mCurrentSearchResults);
                }
            }

            // Both the busy flag and the progress count are released even when results were
            // discarded. This keeps each DoSearch increment matched by exactly one decrement.
            mBusySearching = false;
            setProgressBar(false);
        }

        @Override
        public void onSearchError(ISearchAdapter site, SearchException e)
        {
            // Error path releases the same busy flag and progress count as the success path before
            // reporting.
            mBusySearching = false;
            setProgressBar(false);

            if ( null != e )
            {
                // The toast shows the exception text plus a hint to try another engine, or a fixed
                // message if no exception was passed.
                Toast.makeText(mThis, e.toString() + "\n" + getString(R.string.try_switch_search_engine), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(mThis, "Unkown search error!" + "\n" + getString(R.string.try_switch_search_engine),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    // last search key words
    private String mLastSearchKeyWords = "";

    /**
     * At most one fetch thread runs at a time. downloadTorrentEx2 ignores new requests while this
     * thread is alive.
     */
    private Thread mDownloadTorrentThread = null;

    /**
     * Dirty flag set by an engine switch, a new recent folder, or disclaimer acceptance.
     * savePreferences writes only when it is set and clears it first.
     */
    private boolean mNeedSavePreferences = false;

    /**
     * Returns the most recently created instance, or null before the first onCreate has run.
     */
    public static SearchActivity getInstance()
    {
        return mThis;
    }

    /**
     * Applies the theme, sets up the search engine navigation and the search fragments.
     * 
     * @param savedInstanceState
     *            the last saved instance state of this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be chosen before super.onCreate and setContentView, so it is read
        // directly from preferences here. Any unrecognised number keeps this first default.
        int theme = R.style.Theme_Sherlock_ForceOverflow;
        // The preference is stored as a string, so a non-numeric value makes Integer.valueOf throw
        // NumberFormatException here.
        mPrefTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ui_theme_key", "1"));
        if (mPrefTheme == THEME_DEFAULT)
        {
            theme = R.style.Theme_Sherlock_ForceOverflow;
        }
        else if (mPrefTheme == THEME_LIGHT)
        {
            theme = R.style.Theme_Sherlock_Light_ForceOverflow;
        }
        else if (mPrefTheme == THEME_DARK_LIGHT)
        {
            theme = R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow;
        }
        
        // Applies only on API 12 (HONEYCOMB_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            forceOverFlowMenu();
        
        setTheme(theme);

        // A window feature has to be requested before content is set. This one provides the
        // indeterminate spinner that setProgressBar toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Assigned after super.onCreate, and the handler, the toasts, and the static post helpers
        // all read this reference.
        mThis = this;

        mIsTablet = UIUtils.isTablet(getResources());

        ApiFeatures.getInstance();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // getRotation returns a Surface.ROTATION_* constant. Rotations 0 and 180 are the natural
            // orientation, which is landscape on tablets. The flip below applies the same test to
            // phones, whose natural orientation is portrait.
            int orientation = display.getRotation();
            // Worked example: a phone held upright reports ROTATION_0, so the test gives true and
            // the flip below turns it into false (portrait). A tablet at ROTATION_90 gives false
            // and keeps it.
            mIsLandscape = (orientation == android.view.Surface.ROTATION_0 || orientation == android.view.Surface.ROTATION_180);
            if (!mIsTablet)
                mIsLandscape = !mIsLandscape;
        }
        else
            mIsLandscape = (display.getOrientation() == 2);
        
        // Must run before the layout decision, because it sets mPrefUiLayout and mDefaultSite,
        // which the code below reads.
        loadPreferences();
        
        if ( savedInstanceState != null )
        {
            // On recreation the earlier layout decision is kept rather than recomputed, because
            // the fragments restored below were saved under that layout.
            mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
        }
        else
        {
            // Preference 1 always gives the side-by-side layout, and preference 3 gives it only on
            // tablets. For example, preference 2, or preference 3 on a phone, leads to layout 2.
            if (mPrefUiLayout == 1 || (mPrefUiLayout == 3 && mIsTablet))
			{
				mFinalUiLayout = 1;
			}
			else
			{
				mFinalUiLayout = 2;
			}
        }

        setContentView(R.layout.index_search_fragment);

        // Single-pane layout: the index frame is hidden, and the engine choice moves into an
        // action-bar drop-down list.
        if ( mFinalUiLayout != 1 )
        {
            FrameLayout indexFrame = (FrameLayout) findViewById(R.id.search_index_list);
            if (indexFrame != null)
                indexFrame.setVisibility(View.GONE);

            ActionBar.OnNavigationListener mListNavigateionListener = new ActionBar.OnNavigationListener() {
                // The first callback is absorbed and reported as handled. Only later user
                // selections call onSwitchSearchEngine, so installing or preselecting the list
                // does not count as an engine switch.
                private boolean native_first_call = true;
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    boolean handled = false;
                    if(native_first_call){
                        native_first_call = false;
                        handled = true;
                    }
                    else{
                        onSwitchSearchEngine(itemPosition);
                    }
                    return handled;
                }
            };
            
            // Display names are used here, while onSwitchSearchEngine indexes both this array and
            // pref_search_engine_values with the same position. The two arrays must therefore stay
            // the same length and in the same order.
            String[] searchEngines = getResources().getStringArray(R.array.pref_search_engine_entries);
            ArrayAdapter<CharSequence> listEngineAdapter = new ArrayAdapter<CharSequence>(mThis,
                             R.layout.sherlock_spinner_dropdown_item, searchEngines);

            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setListNavigationCallbacks(listEngineAdapter, mListNavigateionListener);

            int currentIndex;
            // The current engine is preselected by display name. If no name matches, the loop ends
            // without selecting anything and the list keeps its default position.
            for (currentIndex = 0; currentIndex < searchEngines.length; currentIndex++)
            {
                if (searchEngines[currentIndex].equals(mDefaultSite.getName()))
                {
                    getSupportActionBar().setSelectedNavigationItem(currentIndex);
                    break;
                }
            }
        }
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if ( savedInstanceState != null )
            {
                // The fragment is fetched from the saved state under the same key that
                // onSaveInstanceState used with putFragment.
                mSearchIndexFragment = (SearchIndexFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                        "SearchIndexFragment");
                ft.show(mSearchIndexFragment);
            }
            else
            {
                mSearchIndexFragment = SearchIndexFragment.newInstance(this);
                ft.add(R.id.search_index_list, mSearchIndexFragment, "SearchIndexFragment");
            }
    
            ft.commit();
        }

        // The results fragment exists in both layouts. It is restored from saved state or created
        // with the default save path and mCurrentResults.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ( savedInstanceState != null )
        {
            mSearchFragment = (SearchFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                    "SearchFragment");
            ft.show(mSearchFragment);
        }
        else
        {
            mSearchFragment = SearchFragment.newInstance(MyUtils.getDefaultSavePath());
            mSearchFragment.updateSearchResults(mCurrentResults);
            ft.add(R.id.search_main_layout, mSearchFragment, "SearchFragment");
        }

        ft.commit();
        
        // get Clipboard manager
        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        
        // restore
        if ( savedInstanceState != null )
        {
            // Restoring the last keywords lets an engine switch after rotation rerun the previous
            // query instead of opening an empty search.
            mLastSearchKeyWords = savedInstanceState.getString("mLastSearchKeyWords");
        }
        
        // Phones drop the title, leaving the action bar to the engine list and the up button.
        if (!mIsTablet)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        
        // display the application icon as the action bar up (or back ) carrot in
        // the titlebar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // The spinner starts hidden, and from here on only setProgressBar changes it, based on
        // mTipRefCount.
        setSupportProgressBarIndeterminateVisibility(false);

        // Passing the saved state lets handleIntent skip starting a search when the activity is
        // only being recreated.
        handleIntent(getIntent(), savedInstanceState);
    }
    
    /**
     * Sets the private ViewConfiguration field sHasPermanentMenuKey to false by reflection, so the
     * action bar shows an overflow button even on devices with a menu key. If the field cannot be
     * found or written, the exception is ignored and the default behaviour stays.
     */
    private void forceOverFlowMenu()
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex)
        {
            // Ignore
        }
    }

    /**
     * setIntent makes later getIntent calls return the new intent. The null state means a new
     * search intent always gets processed.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
        handleIntent(intent, null);
    }

    /**
     * Tests the launched-from-history flag, because relaunching from the recent-apps list would
     * otherwise replay the old intent and repeat its search.
     */
    private boolean isLaunchedFromHistory(Intent intent)
    {
        // Detect if activity was launched from the recent apps list
        return (((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
    }

    /**
     * Acts only on a fresh intent: non-null, not from history, and not a recreation. A search
     * action is saved to recent suggestions and run. Otherwise a non-empty "SEARCH_KEYWORKD" extra
     * is run directly, and anything else opens the system search dialog.
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState)
    {
        boolean startedFromHistory = false;
        if (intent != null)
            startedFromHistory = isLaunchedFromHistory(intent);

        if (intent != null && !startedFromHistory && savedInstanceState == null)
        {
            final String action = intent.getAction();

            if (action != null && Intent.ACTION_SEARCH.equals(action))
            {
                final String query = intent.getStringExtra(SearchManager.QUERY);
                // The authority and mode 1 (DATABASE_MODE_QUERIES) must match the history
                // provider. onClearHistory uses the same pair, so it clears the history written
                // here.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "com.TorvoVio.aDownloader.search.SearchHistoryProvider", 1);
                suggestions.saveRecentQuery(query, null);
                DoSearch(query);
            }
            else
            {
                String searchKeyword = intent.getStringExtra("SEARCH_KEYWORKD");
                if (searchKeyword != null && searchKeyword.length() > 0)
                {
                    DoSearch(searchKeyword);
                }
                else
                {
                    onSearchRequested();
                }
            }
        }
    }
    
    /**
     * Reads every setting this activity uses and writes defaults back for missing download paths.
     * It rebuilds the search adapter only when the stored engine differs from the current one.
     */
    private void loadPreferences()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        mPrefUiLayout = Integer.valueOf(sharedPref.getString("pref_ui_layout_key", "3"));
        mAcceptSearchDisclaimer = sharedPref.getBoolean("pref_accept_disclaimer_key", false);

        // prepare default save path
        mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
        // An empty stored path is replaced by the app default and written back, so the preference
        // is populated from the first run on.
        if ( 0 == mPrefDefaultDownloadPath.length() )
        {
            mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath();
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
            edit.commit();
        }

        // The default path always ends with "/". For example, "/x/dl" becomes "/x/dl/", and the
        // fetch thread builds its temp folder on that. The recent path is not normalised.
        if (!mPrefDefaultDownloadPath.endsWith("/"))
        {
            mPrefDefaultDownloadPath += "/";
        }

        // prepare recent save path
        mPrefRecentDownloadPath = sharedPref.getString("pref_recent_download_path_key", "");
        if ( 0 == mPrefRecentDownloadPath.length() )
        {
            mPrefRecentDownloadPath = MyUtils.getDefaultSavePath();
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
            edit.commit();
        }
        
        // Repeats the theme choice from onCreate, which also runs setTheme a second time after
        // super.onCreate.
        mPrefTheme = Integer.valueOf(sharedPref.getString("pref_ui_theme_key", "1"));
        if (mPrefTheme == THEME_DEFAULT)
        {
            setTheme(R.style.Theme_Sherlock_ForceOverflow);
        }
        else if (mPrefTheme == THEME_LIGHT)
        {
            setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
        }
        else if (mPrefTheme == THEME_DARK_LIGHT)
        {
            setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
        }

        mPrefSearchEngine = sharedPref.getString("pref_search_engine_key", "site_kickasstorrents");
        
        // fall back from btjunkie to the default engine
        if (mPrefSearchEngine.equals("site_btjunkie"))
            mPrefSearchEngine = "site_kickasstorrents";

        mPrefEnableSearchProxy = sharedPref.getBoolean("pref_search_use_proxy_key", false);
        mPrefProxyHost = sharedPref.getString("pref_proxy_host_key", "");
        // The port is stored as a string, so a non-numeric value throws NumberFormatException when
        // parsed.
        mPrefProxyPort = Integer.valueOf(sharedPref.getString("pref_proxy_port_key", "0"));
        mPrefProxyType = Integer.valueOf(sharedPref.getString(
                        "pref_proxy_type_key", "1"));
        mPrefProxyUser = sharedPref.getString("pref_proxy_user_key", "");
        mPrefProxyPass = sharedPref.getString("pref_proxy_pass_key", "");
        
        // Proxy settings go into the shared search settings. When the proxy is disabled, they are
        // reset to nulls and zeros.
        if ( mSearchSettings != null )
        {
            if (mPrefEnableSearchProxy)
            {
                mSearchSettings.setProxy(mPrefProxyHost, mPrefProxyPort, mPrefProxyType, mPrefProxyUser, mPrefProxyPass);
            }
            else
            {
                mSearchSettings.setProxy(null, 0, 0, null, null);
            }
        }

        // The adapter is rebuilt only when the key changes. On a first run where the preference
        // equals the field default, this is skipped and mCurrentSearchAdapter stays null until
        // DoSearch or onWebBrowse creates it.
        if ( null == mDefaultSite || !mDefaultSite.getKey().equals(mPrefSearchEngine) )
        {
            String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
            String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
            int i = 0;
            for (; i < prefValues.length; i++)
            {
                if (prefValues[i].equals(mPrefSearchEngine))
                    break;
            }

            // An unknown key leaves i equal to the array length, which is reset to 0. The site
            // then keeps the unknown key but shows the first display name.
            if ( i >= prefValues.length )
                i = 0;
            mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[i]);
            mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, mDefaultSite,
                            mSearchSettings);
        }

        if ( mService != null )
        {
            try
            {
                mService.reloadPreferences();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        
        // The default filter is used when the preference is missing.
        mPrefSelectFilter = sharedPref.getString("pref_select_filter_key", "htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
    }
    
    /**
     * Binds on every resume. bind2DownloadService does nothing if a connection has already
     * delivered mService.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        bind2DownloadService();
    }

    /**
     * Pending preference changes are written before the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        savePreferences();
        super.onPause();
    }

    /**
     * The service connection is released only here, so the binding lasts across pause and resume.
     */
    @Override
    protected void onDestroy()
    {
        unbindDownloadService();
        super.onDestroy();
    }

    /**
     * Handle press Back Key
     * 
     * @return -- true, if the event was handled, otherwise, return false
     */
    private boolean handleBackkey()
    {
        // Returning false lets onKeyDown pass Back to the default handling, which finishes the
        // activity.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch ( keyCode )
        {
        case KeyEvent.KEYCODE_BACK:
            // Press Back key
            boolean handled = handleBackkey();
            if (true == handled)
            {
                return true;
            }
            break;

        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * These keys must match the ones onCreate reads back. The fragments are saved only when they
     * exist, because the index fragment is absent in layout 2.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("mFinalUiLayout", mFinalUiLayout);
        outState.putString("mLastSearchKeyWords", mLastSearchKeyWords);

        if ( null != mSearchIndexFragment )
        {
            getSupportFragmentManager().putFragment(outState, "SearchIndexFragment", mSearchIndexFragment);
        }
        
        if ( null != mSearchFragment )
        {
            getSupportFragmentManager().putFragment(outState, "SearchFragment", mSearchFragment);
        }
    }

    /**
     * Called from onServiceConnected, so service callbacks start only after the asynchronous bind
     * completes. A RemoteException is printed and registration is skipped.
     */
    private void registerServiceCbk()
    {
        if ( mService != null )
        {
            try
            {
                mService.registerCallback(mIaDwonloaderCbk);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback object registered with the service. Of its methods, only onParseTorrentReady and
     * onMagnetLinkReady have bodies, and all others are empty.
     */
    private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub()
    {
        @Override
        public void onDownloadProcess(String itemId, String url, String title, String saveDir,
                int state, long totalSize, long uploaded, float progress, int dlRate, int upRate, int totalPeers,
                int connectedPeers, float ratio, int totalSeeders, int connectedSeeders, float availability)
                throws RemoteException
        {

        }

        // Releases the progress count taken in tryParseTorrent, then checks the reply. An id is
        // required, and a non-magnet path also needs at least one file name. For example, a file
        // that parses to zero files shows the not-a-torrent toast.
        @Override
        public void onParseTorrentReady(String torrentPath, String torrentId, String torrentName, String torrentDesc,
                String[] fileNames, long[] fileSizes)
        {
            setProgressBar(false);
            if (null == torrentId || torrentId.length() == 0
                    || (!torrentPath.startsWith("magnet:") && (fileNames == null || fileNames.length == 0)))
            {
                Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
            }
            else
            {
                if ( null == torrentName || torrentName.length() <= 0 )
                {
                    // An empty name falls back to the id, so the add dialog always has something
                    // to show as a title.
                    torrentName = torrentId;
                }
    
                if (!torrentPath.startsWith("magnet:"))
                {
                    for (int i = 0; i < fileNames.length; i++)
                    {
                    }
                }

                // The reply is packed into a bundle and posted, so fragment work happens in
                // handleMessage on the main thread.
                Bundle data = new Bundle();
                data.putString(MSG_TORRENT_ID_KEY, torrentId);
                data.putString(MSG_TORRENT_NAME_KEY, torrentName);
                data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
                data.putString(MSG_TORRENT_DESC_KEY, torrentDesc);
                data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNames);
                data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizes);
                Message msg = new Message();
                msg.what = REPORT_MSG_PARSE_TORRENT_READY;
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onUpdateDownloadProcessFinished()
        {
        }

        @Override
        public void onDownloadError(String itemId, String title, boolean isHttp) throws RemoteException
        {
        }

        @Override
        public void onDownloadFinished(String itemId, String url, String title, long itemSize,
                String savePath, String saveDate, boolean isHttp) throws RemoteException
        {
        }

        @Override
        public void onLoadIpFilterProgress(int progress, int totalSections) throws RemoteException
        {
        }

        @Override
        public void onTorrentFilesProcess(String torrentId, String TorrentFileName, int fileIndex, long totalSize,
                long downloaded, int priority) throws RemoteException
        {
        }

        @Override
        public void onShutdownBusy()throws RemoteException
        {
        }

        @Override
        public void onTorrentPeersStatus(String torrentId, int peerIndex, String peerIP, String country,
                int dlRate, int upRate, String client, int type, int status) throws RemoteException
        {
        }

        @Override
        public void onReportTorrentInfo(String torrentPath, String itemId, String itemTitle, long totalSize,
                int pieceLength, int numPieces, String creator, String createDate, String itemDesc,
                String[] fileNames, long[] fileSizes, String[] trackerUrls, int[] trackerTiers)
                throws RemoteException
        {
        }

        @Override
        public void onTorrentTrackerStatus(String torrentId, String details, int index, int type,
                int status, int tier, long next) throws RemoteException
        {
        }

        @Override
        public void onTorrentFilesProcessEx(String torrentId, String[] TorrentFileNames, int[] fileIndexes,
                long[] totalSizes, long[] downloadedList, int[] priorities) throws RemoteException
        {
        }

        @Override
        public void onTorrentTrackerStatusEx(String torrentId, String[] detailsList, int[] indexList,
                int[] typeList, int[] statusList, int[] tierList, long[] nextList)
                throws RemoteException
        {
        }

        @Override
        public void onTorrentPeersStatusEx(String torrentId, int[] peerIndexes, String[] peersIPs,
                String[] peersCountries, int[] dlRates, int[] upRates, long[] downloadedList, long[] uploadedList,
                int[] progresses, String[] peersClients, int[] types, int[] statuses)
        {
        }

        @Override
        public void onAlert(long timeStamp, int category, String torrentId, String message) throws RemoteException
        {
        }

        @Override
        public void onReportRssFeedSettings(List<RssFeedSettings> rssFeedSettingList)throws RemoteException
        {
        }

        @Override
        public void onDownloadPausedOnConditions(int isPaused, String strMessage) throws RemoteException
        {
        }

        // Offers the magnet link through the system share chooser, with the torrent name as
        // subject. Any failure while launching shows a toast instead.
        @Override
        public void onMagnetLinkReady(String torrentId, String torrentName, String magnetLink) throws RemoteException
        {
            try
            {
                Intent messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, torrentName);
                messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, magnetLink);
                startActivity(Intent.createChooser(messageIntent, getResources().getString(R.string.share_magnet_link)));
            }
            catch (Exception ex)
            {
                Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, and every caller in
     * this class checks for null before using it.
     */
    private IaDownloaderService mService = null;
    DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();

    /**
     * Wraps the binder as the service interface and registers the callback on connect. On
     * disconnect it only clears the reference.
     */
    private class DroidDownloaderServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            mService = IaDownloaderService.Stub.asInterface(boundService);
            registerServiceCbk();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mService = null;
        }
    };

    /**
     * The service is started as well as bound, so it is not tied only to this binding. It is
     * addressed by explicit class name, and the method always returns true.
     */
    public boolean bind2DownloadService()
    {
        if ( null == mService )
        {
            Intent myIntent = new Intent();
            myIntent.setClassName("com.TorvoVio.aDownloader", "com.TorvoVio.aDownloader.DroiDownloaderService");
            startService(myIntent);
            bindService(myIntent, mServiceConnect, BIND_AUTO_CREATE);
        }
        return true;
    }

    /**
     * Unregisters the callback before unbinding. If the service was never connected, nothing is
     * unbound. IllegalArgumentException from unbindService is printed rather than propagated, and
     * the method always returns true.
     */
    public boolean unbindDownloadService()
    {
        try
        {
            if ( mService != null )
            {
                try
                {
                    mService.unregisterCallback(mIaDwonloaderCbk);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }

                unbindService(mServiceConnect);
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Counts outstanding operations that want the spinner: searches and parse requests. For
     * example, a search (1) then a parse (2) keep it visible after the search ends (1), and only
     * the parse reply (0) hides it.
     */
    private int mTipRefCount = 0;
    protected void setProgressBar(boolean setEnable)
    {
        if (setEnable)
        {
            mTipRefCount++;
            setSupportProgressBarIndeterminateVisibility(true);
        }
        else
        {
            mTipRefCount--;
            if (mTipRefCount <= 0)
            {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    /**
     * A non-negative return means the service accepted the request, so the spinner count is raised
     * and onParseTorrentReady will lower it. A negative return or a RemoteException leaves the
     * count unchanged. With no service, a toast is shown instead.
     */
    private void tryParseTorrent(String curScannedText)
    {
        if ( mService != null )
        {
            int nRet = -1;
            try
            {
                nRet = mService.parseTorrent(curScannedText);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }

            if ( nRet >= 0 )
            {
                setProgressBar(true);
            }
        }
        else
        {
            Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 
     * @param url
     *            -- URL of the magnet uri.
     */
    private void AddTorrentByMagnetUrl(String url)
    {
        // The magnet URI travels under the path key, just like a file path. It goes through the
        // same parse request after a 500 ms delay.
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, url);
        Message msg = new Message();
        msg.what = MSG_POST_PARSE_TORRENT_REQ;
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 500L);
    }

    /**
     * 
     * @param fileUri
     *            -- URI of the file name.
     */
    private void AddTorrentByFile(String fileUri)
    {
        // Also called from the fetch thread and from handleMessage's retry path. Posting to the
        // Handler is what hands the request to the main thread.
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, fileUri);
        Message msg = new Message();
        msg.what = MSG_POST_PARSE_TORRENT_REQ;
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 500L);
    }

    private SearchFragment getActiveSearchFragment()
    {
        // Found by the "SearchFragment" tag used when it was added. The result is null if no such
        // fragment is attached.
        SearchFragment searchFragment = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SearchFragment");

        searchFragment = (SearchFragment) fragment;

        return searchFragment;
    }
    
    /**
     * Returns true at once if the disclaimer was already accepted. Otherwise it shows the dialog
     * and returns false so the caller stops. Accepting reruns DoSearch with the same query, which
     * now passes, and marks preferences for saving. Cancelling drops the query.
     */
    private boolean confirmAcceptSearchDisclaimer(String query)
    {
        if (mAcceptSearchDisclaimer)
            return true;
        
        final String temp_query_str = query;
        
        AlertDialog.Builder alert = new AlertDialog.Builder(mThis);

        alert.setTitle(getString(R.string.disclaimer));
        alert.setMessage(getString(R.string.disclaim_liability));

        alert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                mAcceptSearchDisclaimer = true;
                mNeedSavePreferences = true;
                DoSearch(temp_query_str);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alert.show();
        
        return false;
    }

    /**
     * The order matters. The disclaimer and busy checks come first, so a dropped query changes no
     * state. Then the busy flag and spinner are set, the adapter is created if needed, and the
     * keywords are recorded before the search starts.
     */
    private void DoSearch(String query)
    {
        if (!confirmAcceptSearchDisclaimer(query))
            return;
        
        if (mBusySearching)
            return;
        
        SearchFragment searchframgnet = getActiveSearchFragment();
        if (searchframgnet != null)
        {
            searchframgnet.updateSearchTip(mDefaultSite.getName(), query);
        }

        mBusySearching = true;
        setProgressBar(true);

        if ( mCurrentSearchAdapter == null )
        {
            mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, mDefaultSite,
                            mSearchSettings);
        }
        
        // Stored so that onSwitchSearchEngine and onWebBrowse can reuse the query. A query dropped
        // as busy never reaches this line.
        mLastSearchKeyWords = query;
        
        mCurrentSearchAdapter.search(query, 1);
    }

    /**
     * Returns true only when the service is bound and returns a non-negative code. An unbound
     * service or a RemoteException gives false. It is called from the fetch thread through mThis.
     */
    private boolean isTorrentFile(String torrentPath)
    {
        int nRet = -1;
        if ( null != mService )
        {
            try
            {
                nRet = mService.IsTorrentFile(torrentPath);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            if ( nRet >= 0 )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A call made while the previous fetch thread is alive is silently ignored. Otherwise a thread
     * is built for the whole batch. In prompting mode a progress dialog, titled with the first
     * name, opens before the thread starts.
     */
    private void downloadTorrentEx2(ArrayList<String> torrentNames, ArrayList<String> torrentUrls,
            boolean addWithoutPrompt)
    {
        if ( mDownloadTorrentThread == null || !mDownloadTorrentThread.isAlive() )
        {
            // Names and URLs are paired by index, so the URL list must be at least as long as the
            // name list.
            class DownloadTorrentRunnable implements Runnable
            {
                ArrayList<String> mTorrentNames = null;
                ArrayList<String> mTorrentUrls = null;
                boolean mAddWithoutPrompt = false;

                public DownloadTorrentRunnable(ArrayList<String> torrentNames, ArrayList<String> torrentUrls,
                        boolean addWithoutPrompt)
                {
                    mTorrentNames = torrentNames;
                    mTorrentUrls = torrentUrls;
                    mAddWithoutPrompt = addWithoutPrompt;
                }

                public void run()
                {
                    if ( mTorrentNames != null && mTorrentUrls != null )
                    {
                        for (int i = 0; i < mTorrentNames.size(); i++)
                        {
                            String urlStr = mTorrentUrls.get(i);
                            String nameStr = mTorrentNames.get(i);
                            // Links recognised by One337xAdapter are first resolved through that
                            // adapter before anything is fetched.
                            if (One337xAdapter.isOne337xAdapterLink(urlStr))
                            {
                                // fetch and parse detailed link first
                                urlStr = One337xAdapter.downloadAndParseDetailsLink(urlStr);
                            }

                            // An empty or null URL reports an error, closes the dialog in
                            // prompting mode, and moves on to the next entry.
                            if ( null == urlStr || urlStr.length() < 1 )
                            {
                                postShowDownloadTorrentFailToast("Invalid URL!");
                                // dismiss progress dialog
                                if (!mAddWithoutPrompt)
                                {
                                    postShowDownloadTorrentSucceed();
                                }
                                continue;
                            }

                            Http mHttp = new Http(mThis, false);

                            URL url = null;
                            try
                            {
                                url = new URL(urlStr);
                            }
                            catch (MalformedURLException e)
                            {
                                e.printStackTrace();
                                e.toString();
                                url = null;
                            }

                            // If the URL cannot be parsed, only the last path segment is
                            // URL-encoded and parsing is retried. A string ending in "/" has no
                            // segment to encode, so url stays null.
                            if ( url == null )
                            {
                                String urlName = null;
                                String urlNameEncoded = null;
                                try
                                {
                                    if ( urlStr.lastIndexOf("/") < (urlStr.length() - 1) )
                                    {
                                        urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                                    }
                                    if ( null != urlName )
                                        urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
                                    if ( null != urlNameEncoded )
                                    {
                                        String newUrlStr = urlStr.substring(0, urlStr.lastIndexOf("/") + 1)
                                                + urlNameEncoded;
                                        url = new URL(newUrlStr);
                                    }
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                    e.printStackTrace();
                                    e.toString();
                                    url = null;
                                }
                                catch (MalformedURLException e)
                                {
                                    e.printStackTrace();
                                    url = null;
                                }
                            }
                            
                            if (url != null)
                            {
                                try
                                {
                                    HttpGet get = null;
                                    try
                                    {
                                        get = new HttpGet(url.toString());
                                    }
                                    catch (IllegalArgumentException e)
                                    {
                                        e.printStackTrace();
                                        e.toString();
                                        get = null;
                                    }
                                    if ( get == null )
                                    {
                                        String urlName = null;
                                        String urlNameEncoded = null;
                                        if ( urlStr.lastIndexOf("/") < (urlStr.length() - 1) )
                                        {
                                            urlName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
                                        }

                                        if ( null != urlName )
                                            urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
                                        if ( null != urlNameEncoded )
                                        {
                                            url = new URL(urlStr.substring(0, urlStr.lastIndexOf("/") + 1)
                                                    + urlNameEncoded);
                                        }
                                    }
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                    e.printStackTrace();
                                    e.toString();
                                    url = null;
                                }
                                catch (MalformedURLException e)
                                {
                                    e.printStackTrace();
                                    e.toString();
                                    url = null;
                                }
                            }

                            // Still no usable URL: the error is reported, the dialog is closed,
                            // and run returns, so the remaining entries of the batch are not
                            // processed.
                            if ( url == null )
                            {
                                postShowDownloadTorrentFailToast("Invalid URL!");
                                // dismiss progress dialog
                                if (!mAddWithoutPrompt)
                                {
                                    postShowDownloadTorrentSucceed();
                                }
                                return;
                            }

                            // The target is the default path plus the temp folder, the cleaned
                            // name, and ".torrent". For example, "/x/dl/" and "Foo" give
                            // "/x/dl/aDownloaderTmp/Foo.torrent". The existence check below tests
                            // exactly this path.
                            String saveName = MyUtils.cleanFileName(nameStr, "");
                            String extention = ".torrent";

                            String tempDir = mPrefDefaultDownloadPath;
                            if (!tempDir.endsWith("/"))
                            {
                                tempDir += "/";
                            }

                            tempDir += TEMP_DIR_NAME;

                            if ( !tempDir.endsWith("/") )
                            {
                                tempDir += "/";
                            }

                            String saveToPath = tempDir + saveName + extention;

                            // by default not convert, save to temp directory
                            mHttp.setConvertFormat(false, "", extention, false);

                            boolean saveAsFullFileName = false;
                            String savaDir = tempDir;
                            String saveFileName = saveName;

                            // Search proxy settings are reused for the torrent fetch only when the
                            // proxy is enabled.
                            if (mPrefEnableSearchProxy)
                            {
                                mHttp.setProxy(mPrefProxyHost, mPrefProxyPort, mPrefProxyType, mPrefProxyUser, mPrefProxyPass);
                            }

                            mHttp.setAutoUngzip(true);
                            // Zero means success. Any other value reports the Http object's last
                            // error text through the fail toast.
                            int nRet = mHttp.download(url, savaDir, saveFileName, saveAsFullFileName, false);
                            if ( 0 == nRet )
                            {
                                File saveFile = new File(saveToPath);
                                if ( saveFile.exists() )
                                {
                                    // check it is a torrent
                                    if ( SearchActivity.mThis.isTorrentFile(saveToPath) == true )
                                    {
                                        // add it to task list
                                        if ( mAddWithoutPrompt )
                                        {
                                            // Silent mode posts a direct add request. Prompting
                                            // mode goes through the parse request, whose reply
                                            // opens AddTorrentFragment.
                                            postAutoAddTorrentTask(saveToPath, nameStr);
                                        }
                                        else
                                        {
                                            AddTorrentByFile(saveToPath);
                                        }
                                    }
                                    else
                                    {
                                        postShowDownloadTorrentFailToast("Torrent format not valid");
                                    }
                                }
                                else
                                {
                                    postShowDownloadTorrentFailToast("File not found:" + saveToPath);
                                }
                            }
                            else
                            {
                                // failed
                                postShowDownloadTorrentFailToast(mHttp.getLastErrorText());
                            }
    
                            // dismiss progress dialog
                            if ( !mAddWithoutPrompt )
                            {
                                // Posted once per processed entry, so in prompting mode the dialog
                                // is closed whatever the outcome of that entry.
                                postShowDownloadTorrentSucceed();
                            }
                        }
                    }
                }
            };

            Runnable r = new DownloadTorrentRunnable(torrentNames, torrentUrls, addWithoutPrompt);
            mDownloadTorrentThread = new Thread(r);

            // The dialog is shown before the thread starts, so any close message the thread posts
            // arrives after it exists.
            if ( !addWithoutPrompt )
            {
                String torrentName = "";
                // An empty name list leaves the title suffix empty.
                if ( torrentNames.size() > 0 )
                {
                    torrentName = torrentNames.get(0);
                }
                ProgressDialogFragment.showProgressDialog(mThis, getString(R.string.app_name),
                        getString(R.string.downloading_torrent) + torrentName);
            }

            mDownloadTorrentThread.start();
        }

    }
    
    /**
     * post show download torrent fail toast
     * @param errText
     *            -- error text
     */
    public static void postShowDownloadTorrentFailToast(String errText)
    {
        // Static so the fetch thread can report errors through mThis. It requires onCreate to have
        // run, and it posts rather than showing the toast itself so the toast appears on the main
        // thread.
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_DESC_KEY, errText);
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
        msg.setData(data);
        mThis.mHandler.sendMessage(msg);
    }

    /**
     * post dismissing the download torrent progress dialog
     */
    public static void postShowDownloadTorrentSucceed()
    {
        // Carries no data. handleMessage treats it as a request to close the progress dialog.
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
        mThis.mHandler.sendMessage(msg);
    }
    
    /**
     * post request of adding torrent task directly, no show AddTorrentFragment
     * 
     * @param filePath
     *            -- torrent file path
     * @param title
     *            -- torrent title
     */
    private void postAutoAddTorrentTask(String filePath, String title)
    {
        // Packs the path and the title into a message with the auto-add code.
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, filePath);
        data.putString(MSG_TORRENT_NAME_KEY, title);

        Message msg = new Message();
        msg.what = MSG_AUTO_ADD_TORRENT;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        // No items are added, and returning true keeps the action-bar menu enabled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled = false;

        switch ( item.getItemId() )
        {
        // The up/home button finishes this activity rather than opening a parent screen. Every
        // other id is reported as not handled.
        case android.R.id.home:
            finish();
            bHandled = true;
            break;
        default:
            break;
        }

        return bHandled;
    }

    @Override
    public void onDownloadTorrent(SearchResult result)
    {
        // Magnet links skip the fetch thread and go straight to a parse request. Any other URL
        // becomes a one-entry batch in prompting mode.
        if (result.getTorrentUrl() != null && result.getTorrentUrl().startsWith("magnet:"))
        {
            AddTorrentByMagnetUrl(result.getTorrentUrl());
        }
        else
        {
            ArrayList<String> names = new ArrayList<String>();
            names.add(result.getTitle());
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(result.getTorrentUrl());
            
            downloadTorrentEx2(names, urls, false);
        }
    }
    
    private void savePreferences()
    {
        // The flag is cleared first, and each commit writes the edits made so far with the same
        // editor. The disclaimer is written only when accepted, so a stored true is never reset
        // from here.
        if (mNeedSavePreferences)
        {
            mNeedSavePreferences = false;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mThis);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("pref_search_engine_key", mPrefSearchEngine);
            edit.commit();
            
            edit.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
            edit.commit();
            
            if (mAcceptSearchDisclaimer)
            {
                edit.putBoolean("pref_accept_disclaimer_key", mAcceptSearchDisclaimer);
                edit.commit();
            }
        }
    }

    @Override
    public boolean onSwitchSearchEngine(int nEnginePos)
    {
        // Switching is refused while a search is running, and only that case returns false. An
        // invalid position or the already-selected engine still returns true without changing
        // anything.
        if (mBusySearching)
        {
            Toast.makeText(mThis, getString(R.string.searching_busy), Toast.LENGTH_SHORT).show();
        }
        else
        {
            String[] prefValues = getResources().getStringArray(R.array.pref_search_engine_values);
            String[] prefEntries = getResources().getStringArray(R.array.pref_search_engine_entries);
            
            // Bounds are checked against the entries array but prefValues is indexed too, which
            // relies on both arrays having equal length.
            if ( nEnginePos >= 0 && nEnginePos < prefEntries.length
                    && !mPrefSearchEngine.equals(prefValues[nEnginePos]) )
            {
                // The key, site, and adapter are replaced together so that onResultsRetrieved's
                // key comparison matches the new engine. The query is then rerun, or the search
                // dialog opens when there are no stored keywords.
                mPrefSearchEngine = prefValues[nEnginePos];
                
                mDefaultSite = new SiteSettings(mPrefSearchEngine, prefEntries[nEnginePos]);
                mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, mDefaultSite,
                                mSearchSettings);

                mNeedSavePreferences = true;

                // DoSearch
                if (mLastSearchKeyWords == null || mLastSearchKeyWords.length() == 0)
                {
                    onSearchRequested();
                }
                else
                {
                    DoSearch(mLastSearchKeyWords);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public String getCurrentSearchEngineName()
    {
        // Display name of the selected engine, as shown in the engine lists.
        return mDefaultSite.getName();
    }

    @Override
    public String getCurrentSearchEngine()
    {
        // Preference key of the selected engine, the same value stored under
        // "pref_search_engine_key".
        return mDefaultSite.getKey();
    }

    @Override
    public void onRequest2Search()
    {
        onSearchRequested();
    }

    @Override
    public void onClearHistory()
    {
        // Clears the same recent-query history that handleIntent writes to, but only after the
        // user confirms.
        AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
        confirmDlg.setIcon(R.drawable.ic_menu_cancel_holo_dark);
        confirmDlg.setTitle(getString(R.string.clear_history));
        confirmDlg.setMessage(R.string.confirm_clear_history);
        confirmDlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mThis,
                        "com.TorvoVio.aDownloader.search.SearchHistoryProvider", 1);
                suggestions.clearHistory();
            }
        });
        confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        confirmDlg.show();
    }

    @Override
    public boolean shouldShowSearchOptionMenus()
    {
        return true;
    }

    private boolean checkDownloadConditions(boolean addToQueue)
    {
        return true;
    }

    @Override
    public void onAddTorrentDownload(String torrentPath, String torrentId, String torrentTitle, int[] priorities,
            String savePath)
    {
        // The download-conditions check currently always passes, so control goes on to the service
        // check.
        if (!checkDownloadConditions(true))
        {
            return;
        }
        
        // Queues the task only when the service is bound. A non-negative return shows the queued
        // toast, while a negative return or a RemoteException produces no message.
        if ( mService != null )
        {
            int nRet;
            try
            {
                nRet = mService.queueTorrentDownload(torrentPath, torrentId, torrentTitle, priorities, savePath);

                if ( nRet >= 0 )
                {
                    Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT)
                            .show();
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAddHttpDownload(String httpPath, String fileName, String savePath)
    {
    }

    @Override
    public String onGetRecentDownloadFolder()
    {
        // Shared with AddTorrentFragment as the suggested save folder.
        return mPrefRecentDownloadPath;
    }

    @Override
    public void onSetRecentDownloadFolder(String savePath)
    {
        // Marking the flag means the new folder is written at the next onPause.
        mPrefRecentDownloadPath = savePath;
        mNeedSavePreferences = true;
    }

    @Override
    public String getDefaultDownloadFolder()
    {
        // Already normalised by loadPreferences to end with "/".
        return mPrefDefaultDownloadPath;
    }

    @Override
    public void onWebBrowse()
    {
        // The adapter is created on demand, so browsing works even before any search. The last
        // keywords, possibly empty, go into the site's web URL. A missing browser is ignored, and
        // the toast appears only if no adapter could be created.
        if ( mCurrentSearchAdapter == null )
        {
            mCurrentSearchAdapter = SearchFactory.CreateAdapterFromSettings(mISearchCallback, mDefaultSite,
                            mSearchSettings);
        }
        
        String urlWeb;
        if (mCurrentSearchAdapter != null)
        {
            urlWeb = mCurrentSearchAdapter.buildWebUrlFromSearch(mLastSearchKeyWords);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb));
            try
            {
                startActivity(browserIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                // no activity found
            }
        }
        else
        {
            Toast.makeText(mThis, getString(R.string.perform_search_before_web_browse), Toast.LENGTH_SHORT).show();
        }
    }
}
