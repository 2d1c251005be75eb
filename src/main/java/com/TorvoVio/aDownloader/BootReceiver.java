/*
 * On each broadcast it receives, reads the RSS check preferences and either schedules a repeating
 * alarm aimed at AlarmReceiver or cancels it. The alarm manager and pending intent are cached in
 * static fields shared by both paths, and the static preference fields must be loaded before
 * startAlarm acts.
 */
package com.TorvoVio.aDownloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	private final static String LOG_NAME = "Boot receiver";

	private static PendingIntent pi = null;
	private static AlarmManager mgr = null;
	private static int mPrefRssCheckInterval = 10;
	private static boolean mPrefRssPeriodicCheck = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		loadPreferences(context);

		if (mPrefRssPeriodicCheck && mPrefRssCheckInterval > 0) {
			startAlarm(context);
		} else {
			cancelAlarm(context);
		}
	}

	/**
	 * If nothing is cached, an identical broadcast PendingIntent is rebuilt so that cancel can
	 * still match an alarm set by an earlier process; the cache is then cleared.
	 */
	public static void cancelAlarm(Context context) {
		if (mgr == null) {
			mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AlarmReceiver.class);
			pi = PendingIntent.getBroadcast(context, 0, i, 0);
		}

		if (mgr != null) {
			mgr.cancel(pi);
			mgr = null;
			pi = null;
		}

	}

	public void loadPreferences(Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefRssCheckInterval = new Integer(myPrefs.getString("pref_rss_check_interval_key", "60"));
		mPrefRssPeriodicCheck = myPrefs.getBoolean("pref_rss_periodic_check_key", false);
	}

	public static void startAlarm(Context context) {

		// Reads the static fields set by loadPreferences; until they are loaded the periodic flag
		// defaults to false and nothing is scheduled.
		if (mPrefRssPeriodicCheck && mPrefRssCheckInterval > 0) {
			// Minutes to milliseconds, so 60 gives 3,600,000.
			long invertal = mPrefRssCheckInterval * 60 * 1000L;

			if (mgr == null) {
				mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				Intent i = new Intent(context, AlarmReceiver.class);
				pi = PendingIntent.getBroadcast(context, 0, i, 0);
			}

			// ELAPSED_REALTIME does not wake the device; the first check fires 10 seconds from now
			// and then once per interval. Setting the alarm again with the same PendingIntent
			// replaces the earlier schedule.
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
					+ 10000, invertal, pi);
		}

	}

}
