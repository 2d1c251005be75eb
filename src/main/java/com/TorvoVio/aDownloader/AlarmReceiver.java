package com.TorvoVio.aDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the repeating alarm that BootReceiver schedules; runs the periodic RSS check in
 * AlarmService.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, AlarmService.class));
	}
}
