package com.TorvoVio.aDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as Android would here: the launcher activity of the manifest, with
 * DroiDownloaderService created and handed to the activity's bindService.
 */
public class TestApp
{
	/**
	 * Both are set by launch. The service is created before the activity.
	 */
	public ServiceController<DroiDownloaderService> service;
	public ActivityController<? extends Activity> activity;

	/** The launcher entry of the manifest, started with the service behind it. */
	public static TestApp launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// a new process: no alarm kept from an earlier test's application
		BootReceiver.cancelAlarm(app);
		// The manifest's launcher entry names the activity class to build.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		TestApp started = new TestApp();
		// The service must exist before setup, so that the activity's bindService reaches its
		// binder.
		started.startService();
		started.activity = Robolectric.buildActivity(activityClass(launch), launch).setup();
		// Runs the work that setup posted to the main looper, such as the bound connection.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent)
	{
		try
		{
			// The launcher entry must name an Activity, or the cast fails when it is used.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service and lets every bindService to it reach its binder. */
	public void startService()
	{
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DroiDownloaderService.class).create();
		ComponentName name = new ComponentName(app, DroiDownloaderService.class);
		// Robolectric does not create a service for bindService; every bind to this component gets
		// this one binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
	}

	public DroiDownloader main()
	{
		return (DroiDownloader) activity.get();
	}

	/** The window of activity's dialog fragment tag while it shows, else null. */
	public static View dialog(android.support.v4.app.FragmentActivity activity, String tag)
	{
		android.support.v4.app.DialogFragment fragment = (android.support.v4.app.DialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag(tag);
		// Null while the fragment is absent, its dialog not yet made, or no longer showing.
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null
				: fragment.getDialog().getWindow().getDecorView();
	}

	public static View waitForDialog(android.support.v4.app.FragmentActivity activity, String tag)
			throws InterruptedException
	{
		TestTorrents.waitFor(() -> dialog(activity, tag) != null);
		return dialog(activity, tag);
	}

	/** A dialog of the launcher activity. */
	public View waitForDialog(String tag) throws InterruptedException
	{
		return waitForDialog(main(), tag);
	}

	public android.widget.ListView taskList()
	{
		return (android.widget.ListView) main().findViewById(R.id.task_list_id);
	}

	public java.util.List<String> listedNames()
	{
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Read from the adapter, so it follows the current filter and sort. Every item must be a
		// Torrent.
		for (int i = 0; i < taskList().getAdapter().getCount(); i++)
			names.add(((Torrent) taskList().getAdapter().getItem(i)).getName());
		return names;
	}

	/** Lays out list as a screen of 480x800 would show it. */
	public static void layout(View list)
	{
		// Robolectric lays nothing out by itself. Without this, a ListView has no child rows, and
		// only the rows that fit in 800 px get views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The row of the task name, as the list shows it. */
	public View row(String name)
	{
		android.widget.ListView list = taskList();
		// Laid out first, so the rows exist; only rows that fit on the screen are searched.
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.torrent_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError(name + " is not listed");
	}

	/** Taps the item titled title in the action bar that the row's more-actions button opens. */
	public void popupAction(String name, int title)
	{
		row(name).findViewById(R.id.torrent_more_actions).performClick();
		View bar = shadowOf(main().getApplication()).getLatestPopupWindow().getContentView();
		if (!clickText(bar, main().getString(title)))
			throw new AssertionError("no " + main().getString(title) + " in the bar");
	}

	/** Clicks the view that holds a text; true when there was one. */
	public static boolean clickText(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return ((View) view.getParent()).performClick();
		// Depth first; it stops at the first match.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (clickText(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Adds an HTTP task through the add-task dialog, and waits for the list to show it. */
	public void addHttpTask(String url, String name) throws Exception
	{
		shadowOf(main()).clickMenuItem(10);
		View addTask = waitForDialog("TasksFragment_AddTaskFragment");
		((android.widget.EditText) addTask.findViewById(R.id.http_link_id)).setText(url);
		((android.widget.EditText) addTask.findViewById(R.id.http_rename_edit_id)).setText(name);
		addTask.findViewById(R.id.http_download_id).performClick();
		TestTorrents.waitFor(() -> listedNames().contains(name));
	}

	/** Stops the engine's threads, as the service's shutdown would. */
	public void stop()
	{
		// No instance when the engine never started; shutdown(0) ends its threads.
		if (libTorrent.getInstance() != null)
			libTorrent.getInstance().shutdown(0);
	}

	/** The texts the screen shows, one a line, indented as the views nest. */
	public static String screenText(View view)
	{
		StringBuilder out = new StringBuilder();
		describe(view, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out)
	{
		// Views that are not VISIBLE are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
			out.append(indent).append(mark).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			// Rows of a list are indented two spaces more; other groups keep the indent.
			String inner = view instanceof AbsListView ? indent + "  " : indent;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), inner, out);
		}
	}
}
