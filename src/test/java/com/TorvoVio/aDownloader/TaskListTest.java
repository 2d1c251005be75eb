/*
 * Works the main task list the way a user would. The addTorrent helper writes a two-file torrent,
 * takes it through the add-task and add-torrent dialogs, optionally keeps only one file, and waits
 * for it to be listed. The single test then checks a refused empty link, filtering by the action
 * bar's navigation items, sorting, multi-select, and removal with its confirmation, reading the
 * list through TestApp.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The task list as a user works it: add torrents through the dialogs, list, pause, sort, select, remove. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest
{
	private TestApp mApp;
	/**
	 * The launcher activity, set once the test launches; addTorrent needs it to open its menu.
	 */
	private DroiDownloader mActivity;

	@After
	public void stop()
	{
		mApp.stop();
	}

	/** Adds a torrent of two files through the add-task and add-torrent dialogs; keepFirstOnly leaves out the second. */
	private void addTorrent(String name, boolean keepFirstOnly) throws Exception
	{
		File torrent = new File(Environment.getExternalStorageDirectory(), name + ".torrent");
		// The first file's text includes the name, so the two torrents differ in content.
		TestTorrents.make(torrent, name, TestTorrents.content("01.mp3", "first track of " + name, "02.mp3", "second"));
		shadowOf(mActivity).clickMenuItem(10);
		View addTask = mApp.waitForDialog("TasksFragment_AddTaskFragment");
		((EditText) addTask.findViewById(R.id.http_link_id)).setText(torrent.getPath());
		addTask.findViewById(R.id.http_download_id).performClick();

		View addTorrent = mApp.waitForDialog("AddTorrentFragment");
		assertEquals(name, ((TextView) addTorrent.findViewById(R.id.download_name_id)).getText().toString());
		// Both files start selected, and the count is shown as selected/total.
		assertEquals("2/2", ((TextView) addTorrent.findViewById(R.id.select_files_count_id)).getText().toString());
		if (keepFirstOnly)
		{
			addTorrent.findViewById(R.id.select_files).performClick();
			View select = mApp.waitForDialog("AddTorrentFragment_SelectFilesFragment");
			ListView files = (ListView) select.findViewById(R.id.select_tfiles_list_id);
			files.performItemClick(null, 0, 0); // into the torrent's folder
			// Either the child views or the adapter reaching two rows is accepted, because child
			// views exist only after the layout that comes next.
			TestTorrents.waitFor(() -> files.getChildCount() == 2 || files.getAdapter().getCount() == 2);
			TestApp.layout(files);
			((CheckBox) files.getChildAt(1).findViewById(R.id.result_check)).setChecked(false);
			select.findViewById(R.id.select_tfiles_download_id).performClick();
			assertEquals("1/2", ((TextView) addTorrent.findViewById(R.id.select_files_count_id)).getText().toString());
		}
		addTorrent.findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> mApp.listedNames().contains(name));
	}

	@Test
	public void torrentsAddedThroughTheDialogsAreListedPausedSortedSelectedAndRemoved() throws Exception
	{
		mApp = TestApp.launch();
		mActivity = (DroiDownloader) mApp.activity.get();

		// an empty link is refused with its message
		shadowOf(mActivity).clickMenuItem(10);
		View addTask = mApp.waitForDialog("TasksFragment_AddTaskFragment");
		addTask.findViewById(R.id.http_download_id).performClick();
		assertEquals(mActivity.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());
		((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TasksFragment_AddTaskFragment")).dismiss();

		addTorrent("Album", true);
		addTorrent("Bootleg", false);
		// Album with one file kept and Bootleg with both.
		assertEquals(2, mApp.listedNames().size());

		// Downloading lists both; once paused from its bar, Album shows under Paused alone
		mActivity.getSupportActionBar().setSelectedNavigationItem(1);
		TestTorrents.waitFor(() -> mApp.listedNames().size() == 2);
		// Pausing Album drops it from the Downloading view, which leaves one name; the Paused view
		// then shows only Album.
		mApp.popupAction("Album", R.string.pause_torrent);
		TestTorrents.waitFor(() -> mApp.listedNames().size() == 1);
		mActivity.getSupportActionBar().setSelectedNavigationItem(3);
		TestTorrents.waitFor(() -> mApp.listedNames().equals(java.util.Arrays.asList("Album")));
		assertEquals(mActivity.getString(R.string.status_paused),
				((TextView) mApp.row("Album").findViewById(R.id.torrent_status)).getText().toString());

		// All, sorted by name and backwards
		mActivity.getSupportActionBar().setSelectedNavigationItem(0);
		TestTorrents.waitFor(() -> mApp.listedNames().size() == 2);
		// Menu 40 puts Bootleg before Album and menu 31 reverses that order. Both orders are
		// asserted straight away, with no wait.
		shadowOf(mActivity).clickMenuItem(40);
		assertEquals(java.util.Arrays.asList("Bootleg", "Album"), mApp.listedNames());
		shadowOf(mActivity).clickMenuItem(31);
		assertEquals(java.util.Arrays.asList("Album", "Bootleg"), mApp.listedNames());

		// multi-select checks every task
		shadowOf(mActivity).clickMenuItem(50);
		assertTrue(((CheckBox) mApp.row("Bootleg").findViewById(R.id.torrent_check)).isChecked());
		// The adapter's selection holds both tasks, not just the visible check boxes.
		assertEquals(2, ((TorrentListAdapter) mApp.taskList().getAdapter()).getSelected().size());

		// removed from its bar, after the confirmation
		mApp.popupAction("Bootleg", R.string.remove_task);
		// Removal goes through a confirmation alert, and its positive button removes Bootleg.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestTorrents.waitFor(() -> mApp.listedNames().equals(java.util.Arrays.asList("Album")));
	}
}
