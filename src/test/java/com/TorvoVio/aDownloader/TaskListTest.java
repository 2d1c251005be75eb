package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
	private DroiDownloader mActivity;

	@After
	public void stop()
	{
		mApp.stop();
	}

	private View dialog(String tag)
	{
		DialogFragment fragment = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null
				: fragment.getDialog().getWindow().getDecorView();
	}

	private View waitForDialog(final String tag) throws InterruptedException
	{
		TestTorrents.waitFor(() -> dialog(tag) != null);
		return dialog(tag);
	}

	private ListView taskList()
	{
		return (ListView) mActivity.findViewById(R.id.task_list_id);
	}

	private List<String> listedNames()
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < taskList().getAdapter().getCount(); i++)
			names.add(((Torrent) taskList().getAdapter().getItem(i)).getName());
		return names;
	}

	/** The row of the task name, laid out as the list shows it. */
	private View row(String name)
	{
		ListView list = taskList();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.torrent_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError(name + " is not listed");
	}

	/** Taps the item titled title in the action bar that the row's more-actions button opens. */
	private void popupAction(String name, int title)
	{
		row(name).findViewById(R.id.torrent_more_actions).performClick();
		View bar = shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
		clickText(bar, mActivity.getString(title));
	}

	private static boolean clickText(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return ((View) view.getParent()).performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (clickText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Adds a torrent of two files through the add-task and add-torrent dialogs; keepFirstOnly leaves out the second. */
	private void addTorrent(String name, boolean keepFirstOnly) throws Exception
	{
		File torrent = new File(Environment.getExternalStorageDirectory(), name + ".torrent");
		TestTorrents.make(torrent, name, TestTorrents.content("01.mp3", "first track of " + name, "02.mp3", "second"));
		shadowOf(mActivity).clickMenuItem(10);
		View addTask = waitForDialog("TasksFragment_AddTaskFragment");
		((EditText) addTask.findViewById(R.id.http_link_id)).setText(torrent.getPath());
		addTask.findViewById(R.id.http_download_id).performClick();

		View addTorrent = waitForDialog("AddTorrentFragment");
		assertEquals(name, ((TextView) addTorrent.findViewById(R.id.download_name_id)).getText().toString());
		assertEquals("2/2", ((TextView) addTorrent.findViewById(R.id.select_files_count_id)).getText().toString());
		if (keepFirstOnly)
		{
			addTorrent.findViewById(R.id.select_files).performClick();
			View select = waitForDialog("AddTorrentFragment_SelectFilesFragment");
			ListView files = (ListView) select.findViewById(R.id.select_tfiles_list_id);
			files.performItemClick(null, 0, 0); // into the torrent's folder
			TestTorrents.waitFor(() -> files.getChildCount() == 2 || files.getAdapter().getCount() == 2);
			files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			files.layout(0, 0, 480, 800);
			((CheckBox) files.getChildAt(1).findViewById(R.id.result_check)).setChecked(false);
			select.findViewById(R.id.select_tfiles_download_id).performClick();
			assertEquals("1/2", ((TextView) addTorrent.findViewById(R.id.select_files_count_id)).getText().toString());
		}
		addTorrent.findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> listedNames().contains(name));
	}

	@Test
	public void torrentsAddedThroughTheDialogsAreListedPausedSortedSelectedAndRemoved() throws Exception
	{
		mApp = TestApp.launch();
		mActivity = (DroiDownloader) mApp.activity.get();

		// an empty link is refused with its message
		shadowOf(mActivity).clickMenuItem(10);
		View addTask = waitForDialog("TasksFragment_AddTaskFragment");
		addTask.findViewById(R.id.http_download_id).performClick();
		assertEquals(mActivity.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());
		((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TasksFragment_AddTaskFragment")).dismiss();

		addTorrent("Album", true);
		addTorrent("Bootleg", false);
		assertEquals(2, listedNames().size());

		// Downloading lists both; once paused from its bar, Album shows under Paused alone
		mActivity.getSupportActionBar().setSelectedNavigationItem(1);
		TestTorrents.waitFor(() -> listedNames().size() == 2);
		popupAction("Album", R.string.pause_torrent);
		TestTorrents.waitFor(() -> listedNames().size() == 1);
		mActivity.getSupportActionBar().setSelectedNavigationItem(3);
		TestTorrents.waitFor(() -> listedNames().equals(java.util.Arrays.asList("Album")));
		assertEquals(mActivity.getString(R.string.status_paused),
				((TextView) row("Album").findViewById(R.id.torrent_status)).getText().toString());

		// All, sorted by name and backwards
		mActivity.getSupportActionBar().setSelectedNavigationItem(0);
		TestTorrents.waitFor(() -> listedNames().size() == 2);
		shadowOf(mActivity).clickMenuItem(40);
		assertEquals(java.util.Arrays.asList("Bootleg", "Album"), listedNames());
		shadowOf(mActivity).clickMenuItem(31);
		assertEquals(java.util.Arrays.asList("Album", "Bootleg"), listedNames());

		// multi-select checks every task
		shadowOf(mActivity).clickMenuItem(50);
		assertTrue(((CheckBox) row("Bootleg").findViewById(R.id.torrent_check)).isChecked());
		assertEquals(2, ((TorrentListAdapter) taskList().getAdapter()).getSelected().size());

		// removed from its bar, after the confirmation
		popupAction("Bootleg", R.string.remove_task);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestTorrents.waitFor(() -> listedNames().equals(java.util.Arrays.asList("Album")));
	}
}
