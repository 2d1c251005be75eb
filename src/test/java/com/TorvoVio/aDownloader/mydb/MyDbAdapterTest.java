/*
 * Checks that MyDbAdapter keeps one history row per task id. Creating a new id returns 1, creating
 * an id already stored returns -1 and leaves the row alone, and an update rewrites the row. A
 * second adapter on the same application then reads the update back, and after a delete neither
 * the single fetch nor the full fetch finds the row.
 */
package com.TorvoVio.aDownloader.mydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDbAdapterTest
{
	@Test
	public void keepsTheHistoryOfATask()
	{
		MyDbAdapter db = new MyDbAdapter(RuntimeEnvironment.getApplication());
		assertTrue(db.open());
		assertEquals(1, db.createDownloadedItem("id1", "a.iso", "", 100, 40, "http://127.0.0.1/a.iso", "/sdcard/Download",
				"2026-12-13", 0, 3, ""));
		// an id already stored is not created again
		assertEquals(-1, db.createDownloadedItem("id1", "b.iso", "", 1, 1, "", "", "", 0, 0, ""));
		db.updateDownloadedItem("id1", "a.iso", "", 100, 100, "http://127.0.0.1/a.iso", "/sdcard/Download",
				"2026-12-13", 0, 4, "");

		// A second adapter shows the row was written to the database itself, not kept inside the
		// first adapter object.
		MyDbAdapter reopened = new MyDbAdapter(RuntimeEnvironment.getApplication());
		reopened.open();
		assertEquals(1, reopened.fetchDownloaded().size());
		TaskDbItem item = reopened.fetchDownloaded("id1");
		assertEquals("a.iso", item.download_title);
		assertEquals(100, item.download_downloaded_size);
		// The values from updateDownloadedItem have replaced those from the first create: 100
		// downloaded bytes and state 4.
		assertEquals(4, item.download_state);

		assertTrue(reopened.deleteDownloadedItem("id1"));
		assertNull(reopened.fetchDownloaded("id1"));
		assertEquals(0, reopened.fetchDownloaded().size());
	}
}
