/*
 * Attaches checks and summary text to the app's preference screens, which are hosted either
 * directly by a SherlockPreferenceActivity or by a PreferenceFragment inside it. The constructor
 * stores both hosts and, when a fragment is given, tries to use the activity as the
 * OnSettingChanged callback. initPreference must run after the preferences have been inflated: for
 * every known key it looks in the activity first and then in the fragment, attaches the one shared
 * change listener and writes a summary from the saved value. On each edit that listener marks the
 * activity result, notifies the callback, checks the new value by key and returns whether Android
 * should store it. List-style summaries map a stored value to its display entry through a pair of
 * parallel string arrays.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.File;

public class SettingsHandler{

	private static String TAG = "SettingsHandler";
	
	/**
	 * parentActivity must not be null, because every other method reads resources, preferences and
	 * the result through it. The activity is only cast to OnSettingChanged when a fragment is
	 * given; with no fragment the caller has to call setSettingChangeListerner itself. If the
	 * activity does not implement the interface, the ClassCastException is printed and the
	 * callback simply stays null.
	 */
	SettingsHandler(SherlockPreferenceActivity parentActivity, PreferenceFragment parentFragment) {
		mParentActivity = parentActivity;
		mParentFragment = parentFragment;
		if(mParentFragment != null){
			OnSettingChanged listener = null;
			//check if the parent activity has implemented OnSettingChanged
			try{
				listener = (OnSettingChanged) parentActivity;
			}catch(ClassCastException e){
				e.printStackTrace();
			}
			
			if(listener != null){
				mOnSettingChanged = listener;
			}
			
		}
	}
	
	/**
	 * Both hosts are searched for preferences, the activity first, so a key living only in the
	 * fragment is still found.
	 */
	SherlockPreferenceActivity mParentActivity = null;
	PreferenceFragment mParentFragment = null;
	/**
	 * Stays null until initPreference runs, and the change listener does not read it, so only
	 * initPreference depends on it.
	 */
	SharedPreferences myPrefs = null;
	
	/**
	 * May be null; the change listener checks for null before calling it.
	 */
	private OnSettingChanged mOnSettingChanged = null;
	
	//lets the listener know that a setting has changed.
	public static interface OnSettingChanged{
		/**
		 * Called from the shared change listener before the new value is checked, so it also fires
		 * for edits that end up rejected.
		 */
		public void onSettingChanged();
	}
	
    /**
     * Replaces any callback picked up in the constructor; passing null turns the callbacks off.
     */
    public void setSettingChangeListerner(OnSettingChanged onSettingChanged){
		mOnSettingChanged = onSettingChanged;
	}
    
    //binds the change listener to each preference and fills in the summaries.
	public void initPreference(){
		// These are the same default shared preferences that the Preference widgets save into, so
		// the summaries reflect saved values. The second argument of each getString call below is
		// used only for the summary text when the key has never been saved.
		myPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		Preference prefTmp = null;

		//Default save Path setting
		prefTmp = mParentActivity.findPreference("pref_default_download_path_key");
		// Keys not shown on the current screen are found in neither host and are skipped without
		// error, which lets one method serve screens that show only some of the settings.
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_default_download_path_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The summary is the stored path, or the path from MyUtils.getDefaultSavePath when
			// none has been saved yet.
			prefTmp.setSummary(myPrefs.getString("pref_default_download_path_key", MyUtils.getDefaultSavePath()));
		}
		//ui theme setting
		prefTmp = mParentActivity.findPreference("pref_ui_theme_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_ui_theme_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// With the fallback "1", the summary becomes the entry whose index matches "1" in
			// pref_ui_theme_values; if nothing matches, the summary is left as it was.
			updateListPrefSummary(prefTmp, 
					myPrefs.getString("pref_ui_theme_key", "1"),
					R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values);
		}
		//ui layout setting
		prefTmp = mParentActivity.findPreference("pref_ui_layout_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_ui_layout_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, 
					myPrefs.getString("pref_ui_layout_key", "3"),
					R.array.pref_ui_layout_entries, R.array.pref_ui_layout_values);
		}
		//Notification setting
		prefTmp = mParentActivity.findPreference("pref_notify_finished_open_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_notify_finished_open_key");
		if (prefTmp != null) {
			// Only the listener is attached here; this preference keeps whatever summary it
			// already had.
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		//notify low space setting
		prefTmp = mParentActivity.findPreference("pref_min_free_space_alert_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_min_free_space_alert_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		//Show UI stats
		prefTmp = mParentActivity.findPreference("pref_show_ui_status_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_show_ui_status_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		//show search engine option
		prefTmp = mParentActivity.findPreference("pref_search_engine_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_search_engine_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_search_engine_key", "site_kickasstorrents"), 
					R.array.pref_search_engine_entries, R.array.pref_search_engine_values);
		}
		
		//Max downloading setting.
		prefTmp = mParentActivity.findPreference("pref_max_active_download_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_max_active_download_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_max_active_download_key", "10"), 
					R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values);
		}

		//downloading speed limit setting
		prefTmp = mParentActivity.findPreference("pref_download_limit_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_download_limit_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			String download_limit_str = myPrefs.getString("pref_download_limit_key", "0");
			// A stored "0" means no limit and shows the unlimit_speed text; "200" would show "200
			// " followed by the speed_KBps text. The change listener accepts only parsable
			// integers for this key, so saved values are whole numbers.
			if(Integer.valueOf(download_limit_str) == 0){
				prefTmp.setSummary(mParentActivity.getString(R.string.unlimit_speed));
			}else{
				String summary = download_limit_str + " " + mParentActivity.getString(R.string.speed_KBps);
				prefTmp.setSummary(summary);
			}
		}	
		//Max uploading speed setting
		prefTmp = mParentActivity.findPreference("pref_upload_limit_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_upload_limit_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			String upload_limit_str = myPrefs.getString("pref_upload_limit_key", "0");
			// Same rule as the download limit: 0 shows the unlimited text, any other number shows
			// the number followed by the KB/s unit.
			if(Integer.valueOf(upload_limit_str) == 0){
				prefTmp.setSummary(mParentActivity.getString(R.string.unlimit_speed));
			}else{
				String summary = upload_limit_str + " " + mParentActivity.getString(R.string.speed_KBps);
				prefTmp.setSummary(summary);
			}
		}

		//Max seeding setting.
		prefTmp = mParentActivity.findPreference("pref_max_seeding_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_max_seeding_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_max_seeding_key", "1"), 
					R.array.pref_max_seeding_entries, R.array.pref_max_seeding_values);
		}	
		//Max torrent connections per torrent setting.
		prefTmp = mParentActivity.findPreference("pref_torrent_max_connection_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_torrent_max_connection_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The summary is the fixed description with the value in parentheses, for example the
			// description followed by "(500)" when nothing has been saved.
			String summary = mParentActivity.getString(R.string.pref_torrent_max_connection_summary) + 
					"(" + myPrefs.getString("pref_torrent_max_connection_key", "500") + ")";
			prefTmp.setSummary(summary);
		}	
				
		//torrent seeding time limit setting.
		prefTmp = mParentActivity.findPreference("pref_seed_time_limit_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_seed_time_limit_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_seed_time_limit_key", "3600"), 
					R.array.pref_seed_time_limit_entries, R.array.pref_seed_time_limit_values);
		}
				
		//Cache Size setting
		prefTmp = mParentActivity.findPreference("pref_max_cache_size_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_max_cache_size_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}		
				
		//Download Network Policy Setting
		prefTmp = mParentActivity.findPreference("pref_use_network_policy");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_use_network_policy");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_use_network_policy", "2"), 
					R.array.pref_use_network_policy_entries, R.array.pref_use_network_policy_values);
		}
				
		//DHT Setting
		prefTmp = mParentActivity.findPreference("pref_torrent_dht_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_torrent_dht_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
				
		//torrent listen port
		prefTmp = mParentActivity.findPreference("pref_torrent_port_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_torrent_port_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The port is shown as the raw saved string, falling back to "6890".
			prefTmp.setSummary(myPrefs.getString("pref_torrent_port_key", "6890"));
		}	
				
		//use torrent proxy
		prefTmp = mParentActivity.findPreference("pref_torrent_use_proxy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_torrent_use_proxy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);			
		}		
		//Torrent peer use proxy.
		prefTmp = mParentActivity.findPreference("pref_torrent_peer_use_proxy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_torrent_peer_use_proxy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		
		//http use proxy.
		prefTmp = mParentActivity.findPreference("pref_http_use_proxy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_http_use_proxy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		
		//file search use proxy.
		prefTmp = mParentActivity.findPreference("pref_search_use_proxy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_search_use_proxy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		
		//proxy host
		prefTmp = mParentActivity.findPreference("pref_proxy_host_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_proxy_host_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// When no host has been saved, the fallback is the pref_proxy_host_summary text
			// itself, so the summary shows that prompt.
			prefTmp.setSummary(myPrefs.getString("pref_proxy_host_key", mParentActivity.getString(R.string.pref_proxy_host_summary)));
		}	
		
		//proxy port
		prefTmp = mParentActivity.findPreference("pref_proxy_port_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_proxy_port_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// Same pattern as the host: either the saved port string or the
			// pref_proxy_port_summary prompt.
			prefTmp.setSummary(myPrefs.getString("pref_proxy_port_key", mParentActivity.getString(R.string.pref_proxy_port_summary)));
		}	
		
		//proxy type
		prefTmp = mParentActivity.findPreference("pref_proxy_type_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_proxy_type_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_proxy_type_key", "1"), 
					R.array.pref_proxy_type_entries, R.array.pref_proxy_type_values);
		}		

		//proxy user
		prefTmp = mParentActivity.findPreference("pref_proxy_user_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_proxy_user_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			prefTmp.setSummary(myPrefs.getString("pref_proxy_user_key", mParentActivity.getString(R.string.pref_proxy_user_summary)));
		}		
		
		//proxy password
		prefTmp = mParentActivity.findPreference("pref_proxy_pass_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_proxy_pass_key");
		if (prefTmp != null) {
			// For this key only the listener is attached; no summary is written from the stored
			// value.
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}		
		

		//IP fltering enable
		prefTmp = mParentActivity.findPreference("pref_enable_ip_filtering_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_enable_ip_filtering_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		
		//local filter
		prefTmp = mParentActivity.findPreference("pref_ip_filtering_path_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_ip_filtering_path_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The fallback is an empty string, so an unset path gives an empty summary.
			prefTmp.setSummary(myPrefs.getString("pref_ip_filtering_path_key", ""));
		}
		
		//remote filter
		prefTmp = mParentActivity.findPreference("pref_use_online_filter_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_use_online_filter_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}

		//filter url
		prefTmp = mParentActivity.findPreference("pref_ip_filtering_url_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_ip_filtering_url_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// As with the local path, an unset URL gives an empty summary.
			prefTmp.setSummary(myPrefs.getString("pref_ip_filtering_url_key", ""));
		}
		
		//torrent encryption
		prefTmp = mParentActivity.findPreference("pref_enable_encrypt_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_enable_encrypt_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		
		//torrent encryption level
		prefTmp = mParentActivity.findPreference("pref_encrypt_level_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_encrypt_level_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}				
		//torrent encryption pref_rc4
		prefTmp = mParentActivity.findPreference("pref_encrypt_pref_rc4_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_encrypt_pref_rc4_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		
		//torrent encryption incoming policy
		prefTmp = mParentActivity.findPreference("pref_encrypt_incoming_policy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_encrypt_incoming_policy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		
		//torrent encryption outgoing policy
		prefTmp = mParentActivity.findPreference("pref_encrypt_outgoing_policy_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_encrypt_outgoing_policy_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		
		//RSS periodically check.
		prefTmp = mParentActivity.findPreference("pref_rss_periodic_check_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_rss_periodic_check_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
		
		//RSS check interval.
		prefTmp = mParentActivity.findPreference("pref_rss_check_interval_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_rss_check_interval_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The fallback "60" is matched against pref_rss_check_interval_values to choose the
			// entry text.
			updateListPrefSummary(prefTmp, myPrefs.getString("pref_rss_check_interval_key", "60"),
					R.array.pref_rss_check_interval_entries, R.array.pref_rss_check_interval_values);
		}
				
		//Max error retry
		prefTmp = mParentActivity.findPreference("pref_max_error_retry_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_max_error_retry_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			prefTmp.setSummary(myPrefs.getString("pref_max_error_retry_key", "10"));
		}
				
		//Error retry interval
		prefTmp = mParentActivity.findPreference("pref_error_retry_interval_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_error_retry_interval_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// The seconds text is appended with no separator, so the default gives "10" directly
			// followed by that string; the change listener builds the same form.
			String summary = myPrefs.getString("pref_error_retry_interval_key", "10")
					+ mParentActivity.getString(R.string.seconds);
			prefTmp.setSummary(summary);
		}
			
		//keep screen on when downloading
		prefTmp = mParentActivity.findPreference("pref_keep_screen_on_downloading_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_keep_screen_on_downloading_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
				
		//when downloading, only run when charging
		prefTmp = mParentActivity.findPreference("pref_download_charging_only_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_download_charging_only_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}			
				
		//when downloading, limit battery usage
		prefTmp = mParentActivity.findPreference("pref_download_battery_level_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_download_battery_level_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}
			
		//battery usage limit
		prefTmp = mParentActivity.findPreference("pref_battery_limit_key");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_battery_limit_key");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
			// For example, the default gives "10%"; the change listener writes the same form.
			String summary = myPrefs.getString("pref_battery_limit_key", "10") + "%";
			prefTmp.setSummary(summary);
		}
		
		//LOG ENABLE
		prefTmp = mParentActivity.findPreference("pref_enable_logging");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_enable_logging");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}	
		//LOG To File
		prefTmp = mParentActivity.findPreference("pref_log_to_file");
		if(prefTmp == null && mParentFragment != null)
			prefTmp = mParentFragment.findPreference("pref_log_to_file");
		if (prefTmp != null) {
			prefTmp.setOnPreferenceChangeListener(mOnPrefChangeListener);
		}		 

		// The result starts out as canceled and is switched to RESULT_OK by the change listener on
		// the first edit, so the caller can tell whether anything was touched.
		mParentActivity.setResult(Activity.RESULT_CANCELED);
	}	
	
	//update preference summary string. This function is usually used for showing the preference string from R.Array 
	private void updateListPrefSummary(Preference prefCtrl, String prefValue, int arrayId_Entries, int arrayId_values){
		// Finds the index of prefValue in the values array and shows the entry at that same index,
		// so the two arrays must be parallel. For example, a value at index 2 shows entry 2. The
		// loop is bounded by the entries length, so the values array must be at least that long.
		// If no value matches, including when prefValue is null, the summary is not changed.
		String[] prefValues = mParentActivity.getResources().getStringArray(arrayId_values);
		String[] prefEntries = mParentActivity.getResources().getStringArray(arrayId_Entries);
		for (int i = 0; i < prefEntries.length; i++) {
			if (prefValues[i].equals(prefValue)) {
				prefCtrl.setSummary(prefEntries[i]);
				break;
			}
		}
	}
	
	/**
	 * One listener instance is shared by every preference bound in initPreference. Returning true
	 * lets Android save newValue; returning false keeps the old value, and the summary is then not
	 * updated.
	 */
	private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean bValid = false;
			//Tell Calling Activity for refresh.
			mParentActivity.setResult(Activity.RESULT_OK);
			if(mOnSettingChanged != null){
				mOnSettingChanged.onSettingChanged();
			}

			// Dispatch is by key string; each branch below sets bValid and, when the value is
			// accepted, the summary.
			String key = preference.getKey();
			
			// An existing directory is accepted, and an existing non-directory is rejected with a
			// toast. A missing path is created with mkdirs and rejected only if creation fails.
			// sPath, including the appended slash, is used only for these checks; the value saved
			// and shown is newValue unchanged.
			if (key.compareTo("pref_default_download_path_key") == 0) {
				//Default save path
				String sPath = newValue.toString();
				bValid = true;
				File file = new File(sPath);
				if(file.exists()){
					if(!file.isDirectory()){
						bValid = false;
						Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();				
					}
					if(!sPath.endsWith("/"))
						sPath = sPath + "/";
				}else{
					if(!sPath.endsWith("/"))
						sPath = sPath + "/";
					file = new File(sPath);
					// mkdirs creates any missing parents as well. It returns false when nothing
					// could be created, which is the only failure case in this branch, since the
					// path did not exist.
					boolean isPathMade = file.mkdirs();
					if(false == isPathMade){
						bValid = false;
						Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();				
						
					}
				}
				if(bValid){
					preference.setSummary(newValue.toString());
				}
			}else if(key.compareTo("pref_ip_filtering_path_key") == 0){
				//local filter path
				String sPath = newValue.toString();
				File file = new File(sPath);
				// The local filter must be an existing regular file; a directory or a missing path
				// shows the path_not_valid toast and is rejected.
				if(file.exists() && file.isFile()){
					bValid = true;
					preference.setSummary(newValue.toString());
				}else{
					Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();							
				}
			}else if(key.compareTo("pref_ip_filtering_url_key") == 0){
				//Remote filter url
				if(newValue.toString().startsWith("http://")){
					bValid = true;
					preference.setSummary(newValue.toString());
				}else{
					Toast.makeText(mParentActivity, mParentActivity.getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();											
				}
			}else if(key.compareTo("pref_torrent_port_key") == 0 ||
					key.compareTo("pref_max_error_retry_key") == 0 ||
					key.compareTo("pref_error_retry_interval_key") == 0 ||
					key.compareTo("pref_torrent_max_connection_key") == 0 ||
					key.compareTo("pref_proxy_port_key") == 0){
				//Check if value is valid
				int value = -1;
				// These five keys accept only integers greater than zero. For example, "0", "-5"
				// and "abc" are all rejected; on a parse failure value stays -1 and bValid stays
				// false.
				try{
					value = Integer.valueOf(newValue.toString());
					bValid = (value > 0);
				}catch(NumberFormatException nfe){
					nfe.printStackTrace();
				}

				if(bValid){
					// Summary formats follow initPreference: seconds are appended for the retry
					// interval, the description plus "(n)" is used for max connections, and the
					// bare number for the rest.
					if(key.compareTo("pref_error_retry_interval_key") == 0){
						preference.setSummary(newValue.toString() + mParentActivity.getString(R.string.seconds));						
					}else if(key.compareTo("pref_torrent_max_connection_key") == 0){	
						//Max Torrent connections. Show warning when Max connection is too large
						if(value > 999){
							Toast.makeText(mParentActivity, mParentActivity.getString(R.string.max_connections_too_large), Toast.LENGTH_SHORT).show();											
							// This returns directly rather than through bValid, so the value is
							// not saved and the summary keeps its old text.
							return false;
						}else{
							String summary = mParentActivity.getString(R.string.pref_torrent_max_connection_summary) + 
									"(" + newValue.toString() + ")";
							preference.setSummary(summary);
						}
					}else{
						preference.setSummary(newValue.toString());
					}
				}else{
					// Reached for any non-positive or unparsable value among the five numeric
					// keys.
					Toast.makeText(mParentActivity, mParentActivity.getString(R.string.value_not_valid), Toast.LENGTH_SHORT).show();					
				}
			}else if(key.compareTo("pref_use_network_policy") == 0){
				// List preferences can only produce values from their own arrays, so they are
				// accepted as they are and only their summary is refreshed.
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_use_network_policy_entries,R.array.pref_use_network_policy_values);						
			}else if(key.compareTo("pref_search_engine_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_search_engine_entries,R.array.pref_search_engine_values);						
			}else if(key.compareTo("pref_download_limit_key") == 0 ||
					key.compareTo("pref_upload_limit_key") == 0){
				bValid = true;
				String limit_str = newValue.toString();
				try{
				// The value must parse as an integer. 0 shows the unlimited text, and other
				// numbers show the number with the KB/s unit, matching initPreference. Text that
				// does not parse is caught below and rejected.
				if(new Integer(limit_str) == 0){
					preference.setSummary(mParentActivity.getString(R.string.unlimit_speed));
				}else{
					String summary = limit_str + " " + mParentActivity.getString(R.string.speed_KBps);
					preference.setSummary(summary);
				}
				}catch(NumberFormatException nfe){
					// Clears the true set before the parse so that an unparsable limit is not
					// saved.
					bValid = false;
					Toast.makeText(mParentActivity, mParentActivity.getString(R.string.value_not_valid), Toast.LENGTH_SHORT).show();
				}
			}else if(key.compareTo("pref_max_active_download_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_max_active_download_entries,R.array.pref_max_active_download_values);
			}else if(key.compareTo("pref_max_seeding_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_max_seeding_entries,R.array.pref_max_seeding_values);				
			}else if(key.compareTo("pref_seed_time_limit_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_seed_time_limit_entries,R.array.pref_seed_time_limit_values);				
			}else if(key.compareTo("pref_ui_theme_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_ui_theme_entries,R.array.pref_ui_theme_values);				
			}else if(key.compareTo("pref_ui_layout_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_ui_layout_entries,R.array.pref_ui_layout_values);				
			}else if(key.compareTo("pref_rss_check_interval_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_rss_check_interval_entries,R.array.pref_rss_check_interval_values);				
			}else if(key.compareTo("pref_battery_limit_key") == 0){
				// The value is not parsed here; whatever text was entered is saved and shown with
				// "%" appended.
				bValid = true;
				String summary = newValue.toString() + "%";
				preference.setSummary(summary);				
			}else if(key.compareTo("pref_proxy_user_key") == 0){
				bValid = true;
				// The user name is shown as entered. The password key falls into the final else
				// branch, so its summary is never changed.
				preference.setSummary(newValue.toString());												
			}else if(key.compareTo("pref_proxy_type_key") == 0){
				bValid = true;
				updateListPrefSummary(preference, newValue.toString(), 
						R.array.pref_proxy_type_entries, R.array.pref_proxy_type_values);												
			}else{
				// Every other key, such as the checkboxes, proxy host, cache size and logging
				// switches, is accepted without checks and its summary is not touched.
				bValid = true;
			}
			// Reached for every branch except the over-999 connection case, which returns early.
			return bValid;
		}
	};


}
