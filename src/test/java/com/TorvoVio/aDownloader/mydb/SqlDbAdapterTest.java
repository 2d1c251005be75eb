/*
 * Checks that sqlDbAdapter can read a downloaded table in the layout the test creates itself. On a
 * fresh database with no such table, fetchDownloaded returns null. The test then creates the table
 * and one row straight through SQLiteDatabase, under the database name DroiDownloader. Reopened,
 * the adapter must return a cursor whose columns, at the adapter's KEY_..._NUM indexes, hold the
 * stored title and downloaded size.
 */
package com.TorvoVio.aDownloader.mydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlDbAdapterTest
{
	@Test
	public void readsTheDownloadsOfAnOldDatabase()
	{
		Context context = RuntimeEnvironment.getApplication();
		sqlDbAdapter adapter = new sqlDbAdapter(context);
		// The first open runs before the test writes anything, so the adapter finds a database
		// with no downloaded table.
		adapter.open();
		// a database that no old version wrote holds no table: nothing to import
		assertNull(adapter.fetchDownloaded());
		adapter.close();

		// The name must match the database the adapter opens; mode 0 is Context.MODE_PRIVATE.
		SQLiteDatabase db = context.openOrCreateDatabase("DroiDownloader", 0, null);
		db.execSQL("create table downloaded (_id text primary key, download_title text, download_desc text,"
				+ " download_total_size bigint, download_downloaded_size bigint, download_url text,"
				+ " download_path text, download_time date, download_is_torrent int, download_state int,"
				+ " download_extra text)");
		// The eleven bound values follow the column order of the create statement, so title is the
		// second value and downloaded size (40) the fifth.
		db.execSQL("insert into downloaded values (?,?,?,?,?,?,?,?,?,?,?)", new Object[] {"id1", "a.iso", "",
				100, 40, "http://127.0.0.1/a.iso", "/sdcard", "2012-01-01", 0, 3, ""});
		db.close();

		// The adapter was closed before the raw write, so opening it again picks up the table that
		// now exists.
		adapter.open();
		Cursor cursor = adapter.fetchDownloaded();
		// No moveToFirst comes before this read, so fetchDownloaded must hand back a cursor
		// already on the first row.
		assertEquals("a.iso", cursor.getString(sqlDbAdapter.KEY_DOWNLOAD_TITLE_NUM));
		assertEquals(40, cursor.getLong(sqlDbAdapter.KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM));
		cursor.close();
		adapter.close();
	}
}
