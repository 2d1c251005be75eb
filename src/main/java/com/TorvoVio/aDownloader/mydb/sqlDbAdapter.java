/*
 * Keeps the table and column names for downloads and RSS feed settings and opens the app's SQLite
 * database for reading. A caller calls open, then one of the fetch methods, then close. The helper
 * and database fields are the shared state: a null database means the adapter is not open, and
 * each fetch method then returns null. Each column also has an index constant that matches its
 * position in the projections used by the fetch methods, so callers can read cursor values by
 * index.
 */
package com.TorvoVio.aDownloader.mydb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class sqlDbAdapter {
	private static String TAG = "sqlDbAdapter";

	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "DroiDownloader";
	// setting for downloaded
	private static final String DOWNLOADED_DB_TABLE = "downloaded";
	// key
	public static final String KEY_DOWNLOAD_ID = "_id";
	/**
	 * Each _NUM index equals the column's position in the projection built by fetchDownloaded, so
	 * a call such as getString(KEY_DOWNLOAD_URL_NUM) reads index 5, the url column; reordering
	 * that array means renumbering these.
	 */
	public static final int KEY_DOWNLOAD_ID_NUM = 0;
	public static final String KEY_DOWNLOAD_TITLE = "download_title";
	public static final int KEY_DOWNLOAD_TITLE_NUM = 1;
	public static final String KEY_DOWNLOAD_DESC = "download_desc";
	public static final int KEY_DOWNLOAD_DESC_NUM = 2;
	public static final String KEY_DOWNLOAD_TOTAL_SIZE = "download_total_size";
	public static final int KEY_DOWNLOAD_TOTAL_SIZE_NUM = 3;
	public static final String KEY_DOWNLOAD_DOWNLOADED_SIZE = "download_downloaded_size";
	public static final int KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM = 4;
	public static final String KEY_DOWNLOAD_URL = "download_url";
	public static final int KEY_DOWNLOAD_URL_NUM = 5;
	public static final String KEY_DOWNLOAD_SIVE_PATH = "download_path";
	public static final int KEY_DOWNLOAD_SIVE_PATH_NUM = 6;
	public static final String KEY_DOWNLOAD_DOWNLOAD_TIME = "download_time";
	public static final int KEY_DOWNLOAD_DOWNLOAD_TIME_NUM = 7;
	public static final String KEY_DOWNLOAD_IS_TORRENT = "download_is_torrent";
	public static final int KEY_DOWNLOAD_IS_TORRENT_NUM = 8;
	public static final String KEY_DOWNLOAD_STATE = "download_state";
	public static final int KEY_DOWNLOAD_STATE_NUM = 9;
	public static final String KEY_DOWNLOAD_EXTRA = "download_extra";
	public static final int KEY_DOWNLOAD_EXTRA_NUM = 10;

	/**
	 * Schema text for the downloaded table: a text primary key, and defaults of '' for text
	 * columns, 0 for sizes and flags, and the current date for download_time.
	 */
	private static final String DOWNLOADED_DB_CREATE = "create table "
			+ DOWNLOADED_DB_TABLE + " (" 
			+ KEY_DOWNLOAD_ID 	+ " text primary key, " 
			+ KEY_DOWNLOAD_TITLE + " text default '', " 
			+ KEY_DOWNLOAD_DESC + " text default '', " 
			+ KEY_DOWNLOAD_TOTAL_SIZE + " bigint default 0, " 
			+ KEY_DOWNLOAD_DOWNLOADED_SIZE + " bigint default 0, " 
			+ KEY_DOWNLOAD_URL + " text default '', " 
			+ KEY_DOWNLOAD_SIVE_PATH + " text default '', " 
			+ KEY_DOWNLOAD_DOWNLOAD_TIME + " date default CURRENT_DATE, " 
			+ KEY_DOWNLOAD_IS_TORRENT + " int default 0, "
			+ KEY_DOWNLOAD_STATE + " int default 0, " 
			+ KEY_DOWNLOAD_EXTRA + " text default ''" 	+ " );";


	// setting for rss
	private static final String RSS_SETTINGS_TABLE = "rss_settings";
	/**
	 * The RSS indexes follow the projection order in fetchRss, from _id at 0 through presave news
	 * at 11.
	 */
	public static final String KEY_RSS_SETTINGS_ID = "_id";
	public static final int KEY_RSS_SETTINGS_ID_NUM = 0;
	public static final String KEY_RSS_SETTINGS_TITLE = "rss_settings_title"; //Name
	public static final int KEY_RSS_SETTINGS_TITLE_NUM = 1;	
	public static final String KEY_RSS_SETTINGS_URL = "rss_settings_url"; //URL
	public static final int KEY_RSS_SETTINGS_URL_NUM = 2;	
	public static final String KEY_RSS_SETTINGS_AUTO_DOWNLOAD = "rss_settings_auto_download"; //AutoDownload?
	public static final int KEY_RSS_SETTINGS_AUTO_DOWNLOAD_NUM = 3;
	public static final String KEY_RSS_SETTINGS_CHECK_INTERVAL = "rss_settings_check_interval";
	public static final int KEY_RSS_SETTINGS_CHECK_INTERVAL_NUM = 4;	
	public static final String KEY_RSS_SETTINGS_NEED_AUTH = "rss_settings_need_auth";
	public static final int KEY_RSS_SETTINGS_NEED_AUTH_NUM = 5;	
	public static final String KEY_RSS_SETTINGS_LAST_NEWS = "rss_settings_last_news"; //Last news
	public static final int KEY_RSS_SETTINGS_LAST_NEWS_NUM = 6;	
	public static final String KEY_RSS_SETTINGS_LAST_TIME = "rss_settings_last_time"; //Last time updated
	public static final int KEY_RSS_SETTINGS_LAST_TIME_NUM = 7;
	public static final String KEY_RSS_SETTINGS_DOWNLOADED = "rss_settings_rss_downloaded"; //Total downloaded
	public static final int KEY_RSS_SETTINGS_DOWNLOADED_NUM = 8;
	public static final String KEY_RSS_SETTINGS_TOTAL = "rss_settings_rss_total"; //Total in list
	public static final int KEY_RSS_SETTINGS_TOTAL_NUM = 9;
	public static final String KEY_RSS_SETTINGS_NEW_COUNT = "rss_settings_rss_new_count";
	public static final int KEY_RSS_SETTINGS_NEW_COUNT_NUM = 10;
	public static final String KEY_RSS_SETTINGS_PRESAVE_NEWS = "rss_settings_presave_news";
	public static final int KEY_RSS_SETTINGS_PRESAVE_NEWS_NUM = 11;

	/**
	 * Unlike the downloaded table, this table's _id is an autoincrementing integer rather than
	 * text.
	 */
	private static final String RSS_SETTING_TABLE_CREATE = "create table "
			+ RSS_SETTINGS_TABLE	+ " ("
			+ KEY_RSS_SETTINGS_ID	+ " integer primary key autoincrement, "
			+ KEY_RSS_SETTINGS_TITLE 	+ " text default '', "
			+ KEY_RSS_SETTINGS_URL	+ " text default '', "
			+ KEY_RSS_SETTINGS_AUTO_DOWNLOAD 	+ " int default 0, "
			+ KEY_RSS_SETTINGS_CHECK_INTERVAL + " int default 0,"
			+ KEY_RSS_SETTINGS_NEED_AUTH + " int default 0,"
			+ KEY_RSS_SETTINGS_LAST_NEWS	+ " text default '', "
			+ KEY_RSS_SETTINGS_LAST_TIME + " text default '', "
			+ KEY_RSS_SETTINGS_DOWNLOADED + " int default 0, "
			+ KEY_RSS_SETTINGS_TOTAL + " int default 0, "
			+ KEY_RSS_SETTINGS_NEW_COUNT + " int default 0, "
			+ KEY_RSS_SETTINGS_PRESAVE_NEWS + " text default ''"
			+ " );";

	/**
	 * A non-null helper means an open was attempted; open(boolean) does nothing while it is set,
	 * so it has to be cleared before another open can run.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Stays null until open succeeds and after close; the fetch methods check it instead of the
	 * helper.
	 */
	private SQLiteDatabase mDb;
	private final Context context;

	public sqlDbAdapter(Context _context) {
		context = _context;
		mDbHelper = null;
		mDb = null;
	}

	/**
	 * open db
	 * 
	 * @return return false if open error
	 */
	public boolean open() {
		// Returns true only if open(false) did not throw and a writable database was obtained.
		boolean ret = false;
		try {
			open(false);
			ret = true;
		} catch (SQLiteException err) {
			err.printStackTrace();
			ret = false;
		} catch (android.database.SQLException err) {
			err.printStackTrace();
			ret = false;
		}
		// If getting the database failed, the helper is closed and cleared, so a later open call
		// builds a new helper and tries again rather than being skipped.
		if (mDb == null) {
			if (mDbHelper != null)
				mDbHelper.close();
			mDbHelper = null;
			ret = false;
		}
		return ret;
	}

	/**
	 * open db
	 * 
	 * @return this adapter
	 * @throws SQLException
	 */
	public sqlDbAdapter open(boolean readOnly) throws SQLException {
		// A second call while open returns at once, so the readOnly argument of that call has no
		// effect and the existing database stays in use.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(context);
			if (readOnly == true)
				mDb = mDbHelper.getReadableDatabase();
			else
				mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * close db
	 */
	public void close() {
		// After close, mDb and mDbHelper are both null, so open can be called again; closing the
		// helper also closes the database it handed out.
		mDb = null;
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Returns a cursor over every row of the downloaded table, already positioned on the first
	 * row, or null when the adapter is not open, the query throws, or the table is empty. The
	 * caller must close a non-null cursor and should read the current row before calling
	 * moveToNext.
	 */
	public Cursor fetchDownloaded() throws SQLException {
		Cursor mCursor = null;
		if (mDb != null) {
			boolean b = false;
			mCursor = null;
			String[] column = new String[] { 	KEY_DOWNLOAD_ID,
												KEY_DOWNLOAD_TITLE, 
												KEY_DOWNLOAD_DESC,
												KEY_DOWNLOAD_TOTAL_SIZE,
												KEY_DOWNLOAD_DOWNLOADED_SIZE,
												KEY_DOWNLOAD_URL,
												KEY_DOWNLOAD_SIVE_PATH,
												KEY_DOWNLOAD_DOWNLOAD_TIME,
												KEY_DOWNLOAD_IS_TORRENT ,
												KEY_DOWNLOAD_STATE, 
												KEY_DOWNLOAD_EXTRA
										};
			try {
				mCursor = mDb.query(DOWNLOADED_DB_TABLE, column, 
										null, 
										null,
										null, 
										null, 
										null);
			} catch (SQLiteException err) {
				err.printStackTrace();
			} catch (android.database.SQLException err) {
				err.printStackTrace();
			}
			if (mCursor != null)
				b = mCursor.moveToFirst();
			// An empty result is closed here so callers only need to test for null, not for zero
			// rows.
			if (b == false) {
				if (mCursor != null)
					mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}

	/**
	 * Same contract as fetchDownloaded, for the rss_settings table: first row already selected,
	 * null when not open, on error or when there are no rows.
	 */
	public Cursor fetchRss() throws SQLException {
		Cursor mCursor = null;
		if (mDb != null) {
			boolean b = false;
			mCursor = null;
			String[] column = new String[] { 	KEY_RSS_SETTINGS_ID,
												KEY_RSS_SETTINGS_TITLE,
												KEY_RSS_SETTINGS_URL,
												KEY_RSS_SETTINGS_AUTO_DOWNLOAD,
												KEY_RSS_SETTINGS_CHECK_INTERVAL,
												KEY_RSS_SETTINGS_NEED_AUTH,
												KEY_RSS_SETTINGS_LAST_NEWS,
												KEY_RSS_SETTINGS_LAST_TIME,
												KEY_RSS_SETTINGS_DOWNLOADED,
												KEY_RSS_SETTINGS_TOTAL,
												KEY_RSS_SETTINGS_NEW_COUNT,												
												KEY_RSS_SETTINGS_PRESAVE_NEWS
											};
			try {
				mCursor = mDb.query(RSS_SETTINGS_TABLE, column, 
										null, 
										null,
										null, 
										null, 
										null);
			} catch (SQLiteException err) {
				err.printStackTrace();
			} catch (android.database.SQLException err) {
				err.printStackTrace();
			}
			if (mCursor != null)
				b = mCursor.moveToFirst();
			if (b == false) {
				if (mCursor != null)
					mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}	
	
	/**
	 * drop db tables:<br>
	 * DROP TABLE IF EXISTS DOWNLOADED_DB_TABLE;<br>
	 * DROP TABLE IF EXISTS RSS_SETTINGS_TABLE;<br>
	 */
	public void dropDbTables() {
		// Needs a successful open first, because mDb is used without a null check.
		mDb.execSQL("DROP TABLE IF EXISTS " + DOWNLOADED_DB_TABLE);
		mDb.execSQL("DROP TABLE IF EXISTS " + RSS_SETTINGS_TABLE);
	}

	/**
	 * Ties the adapter to the database named DroiDownloader at version 2. SQLiteOpenHelper runs
	 * onCreate for a new database file and onUpgrade when the stored version is lower than 2, and
	 * both bodies here leave the schema untouched.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
