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
	public ServiceController<DroiDownloaderService> service;
	public ActivityController<? extends Activity> activity;

	/** The launcher entry of the manifest, started with the service behind it. */
	public static TestApp launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		TestApp started = new TestApp();
		started.startService();
		started.activity = Robolectric.buildActivity(activityClass(launch), launch).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent)
	{
		try
		{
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
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
	}

	/** Stops the engine's threads, as the service's shutdown would. */
	public void stop()
	{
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
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
			out.append(indent).append(mark).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			String inner = view instanceof AbsListView ? indent + "  " : indent;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), inner, out);
		}
	}
}
