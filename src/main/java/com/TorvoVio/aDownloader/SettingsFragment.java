/*
 * Single-screen preference fragment that inflates R.xml.preferences, shows each stored value as
 * its preference summary and checks edits before they are saved. onCreate registers one shared
 * listener, mOnPrefChangeListener, on the editable keys, then fills the summaries from the default
 * SharedPreferences. It uses updateListPrefSummary to turn list values into their display entries.
 * The listener validates paths and numbers and shows a Toast on bad input, returning false to
 * refuse it. Otherwise it refreshes the summary and returns true so the new value is stored.
 * onAttach must run first because mParent supplies the context for the preferences and the toasts.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class SettingsFragment extends PreferenceFragment 
{
	private static String TAG="SettingsFragment";
	/**
	 * Default SharedPreferences of the host, read once in onCreate to build the initial summaries.
	 */
	SharedPreferences    myPrefs = null;	
	/**
	 * Host activity set in onAttach; used as the context for reading preferences and for every
	 * Toast.
	 */
	Activity mParent = null;
	
	@Override
	public void onAttach(Activity activity)
	{
	        super.onAttach(activity);
	        mParent = activity;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

            super.onCreate(savedInstanceState);

            // Load the preferences from XML.
            addPreferencesFromResource(R.xml.preferences);

    		// mParent is already set here because onAttach precedes onCreate in the fragment
    		// lifecycle.
    		myPrefs = PreferenceManager.getDefaultSharedPreferences(mParent);					

    		Preference pref = null;
    		
    		// Every key registered here goes through the same listener, which picks its branch by
    		// key. Keys with no matching branch, such as the DHT, IP filtering, RSS periodic check
    		// and keep-screen-on keys, are accepted with their summary untouched.
    		pref = this.findPreference("pref_use_network_policy");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);
    		
    		pref = this.findPreference("pref_default_download_path_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);

    		pref = this.findPreference("pref_search_engine_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);
    		
    		pref = this.findPreference("pref_download_limit_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);

    		pref = this.findPreference("pref_upload_limit_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);		
    		
    		pref = this.findPreference("pref_max_active_download_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);        		
    		
    		pref = this.findPreference("pref_max_seeding_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);
    		
    		pref = this.findPreference("pref_seed_time_limit_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);   		
    		
    		pref = this.findPreference("pref_torrent_port_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);
    		
    		pref = this.findPreference("pref_max_error_retry_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);

    		pref = this.findPreference("pref_error_retry_interval_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);    		

    		pref = this.findPreference("pref_torrent_max_connection_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);       		
    		
    		pref = this.findPreference("pref_ui_theme_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);      
    		
    		pref = this.findPreference("pref_torrent_dht_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener); 
    		
    		
    		pref = this.findPreference("pref_enable_ip_filtering_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);    	
    		
    		pref = this.findPreference("pref_log_ip_filtering_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);   
    		
    		pref = this.findPreference("pref_rss_periodic_check_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener); 
    		
    		pref = this.findPreference("pref_rss_check_interval_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);    	
    		
    		pref = this.findPreference("pref_keep_screen_on_downloading_key");
    		pref.setOnPreferenceChangeListener(mOnPrefChangeListener);      		

    		Preference prefList = null;
    		
    		// The second argument to each getString is the value used when the key has never been
    		// saved, so the summary shows that default until the user picks something.
    		prefList = this.findPreference("pref_ui_theme_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_ui_theme_key", "2"),
    				R.array.pref_ui_theme_entries, 
    				R.array.pref_ui_theme_values);    		

    		pref = this.findPreference("pref_default_download_path_key");
    		Preference prefEditText = pref;
    		// The path summary is the raw stored text, falling back to
    		// MyUtils.getDefaultSavePath() when nothing is stored.
    		prefEditText.setSummary(myPrefs.getString("pref_default_download_path_key", MyUtils.getDefaultSavePath()));
    		
    		prefList = this.findPreference("pref_use_network_policy");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_use_network_policy", "3"),
    				R.array.pref_use_network_policy_entries, 
    				R.array.pref_use_network_policy_values);
    		
    		prefList = this.findPreference("pref_search_engine_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_search_engine_key", "site_kickasstorrents"),
    				R.array.pref_search_engine_entries, 
    				R.array.pref_search_engine_values);          		

    		prefList = this.findPreference("pref_rss_check_interval_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_rss_check_interval_key", "60"),
    				R.array.pref_rss_check_interval_entries, 
    				R.array.pref_rss_check_interval_values);  
    		
    		prefList = this.findPreference("pref_download_limit_key");
    		String default_download_limit_str = myPrefs.getString("pref_download_limit_key", "0" );
            // A limit of 0 means no cap: "0" shows the unlimited text, while "50" shows "50 "
            // followed by the KB/s unit string.
            if(new Integer(default_download_limit_str) == 0)
            	prefList.setSummary(getString(R.string.unlimit_speed));
    		else
    			prefList.setSummary(default_download_limit_str + " "
    				+ getString(R.string.speed_KBps));

    		prefList = this.findPreference("pref_upload_limit_key");
            String default_upload_limit_str = myPrefs.getString("pref_upload_limit_key", "0" );
            if(new Integer(default_upload_limit_str) == 0)
            	prefList.setSummary(getString(R.string.unlimit_speed));
    		else
    			prefList.setSummary(default_upload_limit_str + " "
    				+ getString(R.string.speed_KBps));    		

    		prefList = this.findPreference("pref_max_active_download_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_max_active_download_key", "3"),
    				R.array.pref_max_active_download_entries, 
    				R.array.pref_max_active_download_values); 
    		
    		prefList = this.findPreference("pref_max_seeding_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_max_seeding_key", "1"),
    				R.array.pref_max_seeding_entries, 
    				R.array.pref_max_seeding_values);     		
    		
    		prefList = this.findPreference("pref_seed_time_limit_key");
    		updateListPrefSummary(
    				prefList, 
    				myPrefs.getString("pref_seed_time_limit_key", "3600"),
    				R.array.pref_seed_time_limit_entries, 
    				R.array.pref_seed_time_limit_values);      		
    		
    		pref = this.findPreference("pref_torrent_port_key");
    		Preference prefTorrentPort = pref;
    		prefTorrentPort.setSummary(myPrefs.getString("pref_torrent_port_key", "6890"));
    		
    		pref = this.findPreference("pref_max_error_retry_key");
    		Preference prefMaxErrorRetry = pref;
    		prefMaxErrorRetry.setSummary(myPrefs.getString("pref_max_error_retry_key", "10"));    		

    		pref = this.findPreference("pref_error_retry_interval_key");
    		Preference prefErrorRetryInterval = pref;
    		// The unit is appended with no space, e.g. "10" directly followed by the seconds
    		// string.
    		prefErrorRetryInterval.setSummary(myPrefs.getString("pref_error_retry_interval_key", "10") + getString(R.string.seconds));    		

    		pref = this.findPreference("pref_torrent_max_connection_key");
    		Preference prefTorrentConnection = pref;
    		// Shows the fixed summary text with the count in parentheses, e.g. that text plus
    		// "(200)" for the default.
    		prefTorrentConnection.setSummary(getString(R.string.pref_torrent_max_connection_summary) + "(" + myPrefs.getString("pref_torrent_max_connection_key", "200") + ")");    		    		
    }
    
    /**
     * Finds prefValue in the values array and shows the entry at the same index, so both arrays
     * must line up one to one and values must be at least as long as entries. For example, with
     * values {"a","b"} and prefValue "b", the summary becomes entries[1]. If nothing matches, the
     * summary is left as it was.
     */
    private void updateListPrefSummary(Preference prefCtrl, String prefValue, int entriesId, int valuesId)
    {
		String[] pref_theme_values = this.getResources().getStringArray(valuesId);
		String[] pref_theme_entries = this.getResources().getStringArray(entriesId);
			    	    
        for (int i = 0; i < pref_theme_entries.length; i++) {
            if (pref_theme_values[i].equals(prefValue)) {
            	prefCtrl.setSummary(pref_theme_entries[i]);
    		    break;
            }
        }    	
    }
    
    /**
     * The lifecycle overrides from here on only pass through to the superclass.
     */
    @Override  
    public void onResume() 
    {  		
		super.onResume();  
    }  	
    
    @Override  
    public void onPause() 
    {  		
		super.onPause();  
    }  
  
  	@Override  
    public void onStop() 
  	{  
    	super.onStop();  
  	}    

  	@Override  
    public void onDestroy() 
  	{
    	super.onDestroy();
  	}  
  	
    public interface OnPrefChangedListener
    {
    	public void onPrefChangedListener();
    }

  	/**
  	 * Shared change handler: its return value decides whether the preference stores newValue
  	 * (true) or discards it (false). Every refusal shows a Toast first.
  	 */
  	private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() 
  	{
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) 
      	{
      		// Only the path branch sets this to false; the numeric branches refuse by returning
      		// false directly.
      		boolean bNeedUpdateSummary = true;
      		
      		String prefKey = preference.getKey();
      		// compareTo(...) == 0 is plain string equality on the key.
      		if(prefKey.compareTo("pref_default_download_path_key") == 0)
      		{
      			String sPath = newValue.toString();

      			boolean bValid = true;
      			File file = new File(sPath);
      			// An existing path is accepted only if it is a directory.
      			if(file.exists() == true)
      			{
      				if(file.isDirectory() == false)
      				{
      					bValid = false;
      					Toast.makeText(mParent, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
      				}
      				
      				if(sPath.endsWith("/") == false)
      				{
      					sPath += "/";
      				}
      			}
      			else
      			{
      				// A missing path gets a trailing slash, e.g. "/sdcard/dl" becomes
      				// "/sdcard/dl/", and is then created. It is accepted only if mkdirs reports
      				// success, so this branch creates directories on disk even before the value is
      				// saved.
      				if(sPath.endsWith("/") == false)
      				{
      					sPath += "/";
      				}
      				file = new File(sPath);
      				
      				bValid = file.mkdirs();

      				if(bValid == false)
      					Toast.makeText(mParent, getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
      			}
      			
      			if(bValid)
      			{
      				// The summary, like the stored value, is newValue as typed, not the
      				// slash-terminated sPath.
      				preference.setSummary(newValue.toString());
      			}
      			else
      				bNeedUpdateSummary = false;
      		}
      		else if(prefKey.compareTo("pref_torrent_port_key") == 0 
      			|| prefKey.compareTo("pref_max_error_retry_key") == 0
      			|| prefKey.compareTo("pref_error_retry_interval_key") == 0
      			|| prefKey.compareTo("pref_torrent_max_connection_key") == 0
      			)
      		{
      			// Despite the name, this is shared by four numeric keys. Each value must parse as
      			// an int greater than 0, so "0", "-5" or "abc" are refused.
      			int port = -1;
      			boolean bPortValid = false;
      			try
      			{
      				port = new Integer(newValue.toString());
      				if(port > 0)
      					bPortValid = true;
      			}
	  			catch(NumberFormatException e)
	  			{
	  				e.printStackTrace();
	  			}
	  			if(bPortValid)
	  			{
	  	      			if(prefKey.compareTo("pref_error_retry_interval_key") == 0)
	  	      			{
	      	      			preference.setSummary(newValue.toString() + getString(R.string.seconds));
	  	      			}
		  				else if(prefKey.compareTo("pref_torrent_max_connection_key") == 0)
		  				{
		  					// The connection count has an extra upper bound: 999 is accepted,
		  					// while 1000 is refused with its own message.
		  					if(port > 999)
		  					{
		  						Toast.makeText(mParent, getString(R.string.max_connections_too_large), Toast.LENGTH_SHORT).show();
		  						return false;
		  					}
	  	      			preference.setSummary(getString(R.string.pref_torrent_max_connection_summary) + "(" + newValue.toString() + ")");
		  				}
		  				else
		  				{
	  	      			preference.setSummary(newValue.toString());
		  				}
	  			}
	  			else
	  			{
	  				Toast.makeText(mParent, getString(R.string.value_not_valid), Toast.LENGTH_SHORT).show();
	  				return false;
	  			}
      		}
      		else if(prefKey.compareTo("pref_use_network_policy") == 0)
      		{
      			// List-backed keys only map the chosen value to its display entry and are always
      			// accepted.
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_use_network_policy_entries, 
      					R.array.pref_use_network_policy_values);    			
      		}
      		else if(prefKey.compareTo("pref_search_engine_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_search_engine_entries, 
      					R.array.pref_search_engine_values);    			
      		}		      		
      		else if(prefKey.compareTo("pref_download_limit_key") == 0
      			|| prefKey.compareTo("pref_upload_limit_key") == 0)
      		{
      			// Same display rule as in onCreate, where 0 shows the unlimited text.
      			String limit_str = newValue.toString();
      			// Text that is not a number is refused with a message, as for the port keys.
      			try
      			{
      			if(new Integer(limit_str) == 0)
      					preference.setSummary(getString(R.string.unlimit_speed));
      			else
      					preference.setSummary(limit_str + " "
      						+ getString(R.string.speed_KBps));
      			}
      			catch(NumberFormatException e)
      			{
      				Toast.makeText(mParent, getString(R.string.value_not_valid), Toast.LENGTH_SHORT).show();
      				return false;
      			}
      		}
      		else if(prefKey.compareTo("pref_max_active_download_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_max_active_download_entries, 
      					R.array.pref_max_active_download_values);    			
      		}        		
      		else if(prefKey.compareTo("pref_max_seeding_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_max_seeding_entries, 
      					R.array.pref_max_seeding_values);    			
      		}       		
      		else if(prefKey.compareTo("pref_seed_time_limit_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_seed_time_limit_entries, 
      					R.array.pref_seed_time_limit_values);    			
      		}      	
      		else if(prefKey.compareTo("pref_ui_theme_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_ui_theme_entries, 
      					R.array.pref_ui_theme_values);    						
      		} 
      		else if(prefKey.compareTo("pref_rss_check_interval_key") == 0)
      		{
      			updateListPrefSummary(
      					preference, 
      					newValue.toString(),
      					R.array.pref_rss_check_interval_entries, 
      					R.array.pref_rss_check_interval_values);    						
      		} 
          
      		// Reached by every accepted change; only in the path branch can this be false.
      		return bNeedUpdateSummary;
      }
  	};
}
