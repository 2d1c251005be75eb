/*
 * Relays system broadcasts to the downloader: power connect and disconnect events and battery
 * changes become postHandleBatteryLevelChange calls on DroiDownloaderService with a plugged flag
 * and a level, with -1 as the level for plain power events. Connectivity changes become
 * postNetworkStatusChange on DroiDownloaderService and DroiDownloader, each only when its instance
 * exists.
 */
package com.TorvoVio.aDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

public class aReceiver extends BroadcastReceiver {

	final String TAG = "aReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_POWER_CONNECTED)) 
		{
			DroiDownloaderService.getInstance().postHandleBatteryLevelChange(true, -1);
		} 
		else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) 
		{
			DroiDownloaderService.getInstance().postHandleBatteryLevelChange(false, -1);
		}
		else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) 
		{
			// Only AC or USB count as plugged; any other plug value, or a missing extra read as
			// -1, gives false.
			boolean isPlugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC || 
				intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			DroiDownloaderService.getInstance().postHandleBatteryLevelChange(isPlugged, level);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
		{
		    if (DroiDownloaderService.getInstance() != null)
		        DroiDownloaderService.getInstance().postNetworkStatusChange();
		    if (DroiDownloader.getInstance() != null)
		        DroiDownloader.getInstance().postNetworkStatusChange();
		        
		}
	}
}
