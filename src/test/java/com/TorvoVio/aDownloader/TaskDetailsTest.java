/*
 * Drives the task-details screen of a torrent added through the app's own dialogs. The details
 * helper launches the app, adds a generated torrent and taps its row. It then builds
 * TaskDetailsActivity by hand from the intent the main activity tried to start, and waits until
 * the hash is shown. One test walks the general, files, trackers, logging and peers views against
 * the live engine. The other starts from files already on disk to check pausing and resuming a
 * seeding task.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The details of a torrent task, opened from the task list. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest
{
	/**
	 * Launched by details; stop ends its engine threads after each test.
	 */
	private TestApp mApp;

	@After
	public void stop()
	{
		mApp.stop();
	}

	/** Adds the torrent name of files through the dialogs, its files laid in its folder first when laid, and opens its details. */
	private TaskDetailsActivity details(String name, java.util.Map<String, byte[]> files, boolean laid) throws Exception
	{
		mApp = TestApp.launch();
		File torrent = new File(Environment.getExternalStorageDirectory(), name + ".torrent");
		final String hash = TestTorrents.make(torrent, name, files);
		// Menu item 10 opens the add-task dialog. A local .torrent path typed into its link field
		// leads on to the add-torrent dialog.
		shadowOf(mApp.main()).clickMenuItem(10);
		View addTask = mApp.waitForDialog("TasksFragment_AddTaskFragment");
		((EditText) addTask.findViewById(R.id.http_link_id)).setText(torrent.getPath());
		addTask.findViewById(R.id.http_download_id).performClick();
		View addTorrent = mApp.waitForDialog("AddTorrentFragment");
		// The files are laid in the directory the dialog offers before the download button is
		// pressed. That gives the engine complete data, which is how the seeding test starts in
		// the Seeding state.
		if (laid)
			TestTorrents.lay(new File(((TextView) addTorrent.findViewById(R.id.download_direcotry_id)).getText().toString()), name, files);
		addTorrent.findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> mApp.listedNames().contains(name));

		ListView list = mApp.taskList();
		list.performItemClick(mApp.row(name), 0, 0);
		// Robolectric records the started activity without starting it, so the intent is taken
		// from the shadow and TaskDetailsActivity is built and set up with it.
		Intent intent = shadowOf(mApp.main()).getNextStartedActivityForResult().intent;
		ActivityController<TaskDetailsActivity> details = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup();
		final TaskDetailsActivity activity = details.get();
		// The hash appearing shows the activity has received this torrent's data.
		TestTorrents.waitFor(() -> ((TextView) activity.findViewById(R.id.torrent_hash)) != null
				&& hash.equals(((TextView) activity.findViewById(R.id.torrent_hash)).getText().toString()));
		return activity;
	}

	@Test
	public void theDetailsShowTheTorrentAndReachTheEngine() throws Exception
	{
		final TaskDetailsActivity activity = details("Album", TestTorrents.content("01.mp3", "first track", "02.mp3", "second track"), false);
		String general = TestApp.screenText(activity.findViewById(R.id.torrent_name).getRootView());
		// The size 23 B is the two contents added together: 11 bytes of "first track" plus 12 of
		// "second track". The trailing newline makes each text match the end of a whole line of
		// screenText's output, not just part of one.
		for (String shown : new String[] { "Album", "23 B", "1 x 16.00 KB", "TestTorrents", "made by the tests" })
			assertTrue(shown, general.contains(shown + "\n"));

		// Files: the more-actions tap cycles a file's priority, and the engine keeps it
		ListView files = (ListView) activity.findViewById(R.id.select_tfiles_list_id);
		// the list is first filled from the torrent's info, every priority Off, until the engine reports
		TestTorrents.waitFor(() -> files.getAdapter().getCount() == 2
				&& ((TorrentFile) files.getAdapter().getItem(0)).getPriority() == Priority.Low);
		// Measuring and laying out makes the ListView create its row views; without this step
		// getChildAt returns null.
		TestApp.layout(files);
		assertEquals("01.mp3", ((TextView) files.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// One tap moves the first file from Low, the priority waited for above, to Normal.
		files.getChildAt(0).findViewById(R.id.more_actions).performClick();
		waitReports();
		assertEquals(Priority.Normal, ((TorrentFile) files.getAdapter().getItem(0)).getPriority());

		// the select-files dialog leaves the second file out
		activity.findViewById(R.id.select_tree_id).performClick();
		View select = TestApp.waitForDialog(activity, "TorrentFilesFragment_SelectFilesFragment");
		ListView tree = (ListView) select.findViewById(R.id.select_tfiles_list_id);
		tree.performItemClick(null, 0, 0);
		TestApp.layout(tree);
		((android.widget.CheckBox) tree.getChildAt(1).findViewById(R.id.result_check)).setChecked(false);
		select.findViewById(R.id.select_tfiles_download_id).performClick();
		waitReports();
		assertEquals(Priority.Off, ((TorrentFile) files.getAdapter().getItem(1)).getPriority());

		// sorted by size, backwards; each row's box follows its own file
		TestApp.layout(files);
		((android.widget.CheckBox) files.getChildAt(0).findViewById(R.id.check)).setChecked(true);
		// The first row, 01.mp3, was checked just before. Reverse size order puts 02.mp3 (12 B)
		// above 01.mp3 (11 B), so the first row now holds an unchecked file. This shows the checks
		// belong to files, not to row positions.
		activity.findViewById(R.id.file_sort_id).performClick();
		// The popup item's text is the reverse label followed by the size label.
		TestApp.clickText(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(),
				activity.getString(R.string.reverse_sort) + activity.getString(R.string.sort_by_size));
		assertEquals("02.mp3", ((TorrentFile) files.getAdapter().getItem(0)).getName());
		TestApp.layout(files);
		assertEquals(false, ((android.widget.CheckBox) files.getChildAt(0).findViewById(R.id.check)).isChecked());

		// Tracker: listed with their tiers; an empty URL is refused, a new one reaches the engine
		ListView trackers = (ListView) activity.findViewById(R.id.tracker_list_id);
		assertEquals(2, trackers.getAdapter().getCount());
		assertEquals(1, ((Tracker) trackers.getAdapter().getItem(1)).getTier());
		activity.findViewById(R.id.edit_trackers_id).performClick();
		View edit = TestApp.waitForDialog(activity, "EditTrackersFragment");
		((EditText) edit.findViewById(R.id.tracker_tier_id)).setText("2");
		edit.findViewById(R.id.add_tracker_id).performClick();
		assertEquals(activity.getString(R.string.tracker_url_cannot_empty), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.tracker_url_id)).setText("http://127.0.0.1:7070/announce");
		edit.findViewById(R.id.add_tracker_id).performClick();
		edit.findViewById(R.id.set_tracker_id).performClick();
		TestTorrents.waitFor(() -> trackers.getAdapter().getCount() == 3);
		assertEquals("http://127.0.0.1:7070/announce", ((Tracker) trackers.getAdapter().getItem(2)).getTrackerUrl());

		// pause and resume from the menu, then remove; Logging shows the engine's alerts, Peers its
		// (empty) peer list
		shadowOf(activity).clickMenuItem(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		// Pause is checked three ways: the status, the engine's alert in the log view, and an
		// empty peer list.
		TestTorrents.waitFor(() -> status(activity) == TorrentStatus.Paused);
		TestTorrents.waitFor(() -> ((TextView) activity.findViewById(R.id.log_view_id)).getText().toString().contains("Album: paused"));
		assertEquals(0, ((ListView) activity.findViewById(R.id.peer_list_id)).getAdapter().getCount());
		shadowOf(activity).clickMenuItem(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		TestTorrents.waitFor(() -> status(activity) == TorrentStatus.Downloading);
		shadowOf(activity).clickMenuItem(TaskDetailsActivity.MENU_DELETE_TASK_ID);
		// Deleting goes ahead only after the confirmation dialog's positive button is pressed.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestTorrents.waitFor(() -> activity.isFinishing());
		// The engine itself must end with no downloads, not just the screen closing.
		TestTorrents.waitFor(() -> libTorrent.getInstance().getTotalDownloads() == 0);
	}

	@Test
	public void aSeedingTaskPausesAndResumesFromTheMenu() throws Exception
	{
		final TaskDetailsActivity activity = details("Seed", TestTorrents.content("a.txt", "already here"), true);
		// The files were laid before adding, so the task reaches Seeding without downloading
		// anything.
		TestTorrents.waitFor(() -> status(activity) == TorrentStatus.Seeding);
		// the menu's one pause/resume item pauses it, then resumes it
		shadowOf(activity).clickMenuItem(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		TestTorrents.waitFor(() -> status(activity) == TorrentStatus.Paused);
		shadowOf(activity).clickMenuItem(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		// Resuming returns it to Seeding, not to Downloading.
		TestTorrents.waitFor(() -> status(activity) == TorrentStatus.Seeding);
	}

	private static TorrentStatus status(TaskDetailsActivity activity)
	{
		// The status is read from the single item of the general list, the Torrent that the screen
		// shows.
		return ((Torrent) ((ListView) activity.findViewById(R.id.details_torrent)).getAdapter().getItem(0)).getStatusCode();
	}

	/** Lets two rounds of the engine's reports reach the screen. */
	private static void waitReports() throws InterruptedException
	{
		TestTorrents.idleFor(4500);
	}
}
