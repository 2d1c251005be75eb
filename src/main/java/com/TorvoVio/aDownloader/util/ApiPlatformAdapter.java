package com.TorvoVio.aDownloader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

/**
 * Runs a service in the foreground with its ongoing notification, as the platform the app runs on
 * does it.
 */
public class ApiPlatformAdapter {
	/**
	 * The notification is shown for as long as the service stays in the foreground.
	 */
	public void startForeground(Service service, NotificationManager notificationMgr, int id, Notification notification)
	{
		service.startForeground(id, notification);
	}

	/**
	 * Passing true to stopForeground removes the notification as well as ending the foreground
	 * state.
	 */
	public void stopForeground(Service service, NotificationManager notificationMgr, int id)
	{
		service.stopForeground(true);
	}
}
