/*
 * Settings screen built from preference headers, with one nested fragment per settings group.
 * onBuildHeaders loads the header list, and each fragment inflates its own preference XML and
 * hands it to a SettingsHandler bound to this activity. The static mSettingsChanged flag is
 * cleared when the headers are built and set through onSettingChanged. The next onResume turns it
 * into RESULT_OK, so the caller can tell that something changed. The theme is chosen from the
 * running DroiDownloader instance before the activity is created.
 */
package com.TorvoVio.aDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * Implements SettingsHandler.OnSettingChanged so that changes reported through that interface
 * raise mSettingsChanged.
 */
public class SettingsActivityHC extends SherlockPreferenceActivity implements SettingsHandler.OnSettingChanged 
{
	/**
	 * Static reference to the most recently created instance, assigned at the end of onCreate and
	 * never cleared in this class.
	 */
	static SettingsActivityHC mThis = null;
	/**
	 * Static, so every instance of this activity shares it: a change flagged in one instance is
	 * seen by the next onResume of any of them.
	 */
	public static boolean mSettingsChanged = false;
	
	@Override  
  public void onCreate(Bundle savedInstanceState)	
	{
        // The dark theme is the fallback and stays when DroiDownloader has no instance or
        // mPrefTheme is not 1, 2 or 3. Every setTheme call comes before super.onCreate so the
        // chosen theme is in effect when the window is set up.
        setTheme(R.style.Theme_Sherlock_ForceOverflow);
		if(DroiDownloader.getInstance() != null)
		{
	        if(DroiDownloader.getInstance().mPrefTheme == 1)
	        	setTheme(R.style.Theme_Sherlock_ForceOverflow);
	        else if(DroiDownloader.getInstance().mPrefTheme == 2)
	        	setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
	        else if(DroiDownloader.getInstance().mPrefTheme == 3)
	        	setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		}
		
		super.onCreate(savedInstanceState); 
		
		// The home icon acts as Up, and onOptionsItemSelected handles its press by finishing the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);		
		
        mThis = this;
	}

	@Override  
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{  
		// Cleared each time the header list is built, so only changes made after that point lead
		// to RESULT_OK.
		mSettingsChanged = false;
		
		loadHeadersFromResource(R.xml.settings_headers, target);  
	}  	
	
	@Override  
	protected void onResume() 
	{  
	  super.onResume();  
	  // The result is set when the activity comes back to the front, not at the moment of the
	  // change. While the flag is false, whatever result was set before is left as it is.
	  if(mSettingsChanged)
	  {
		  this.setResult(Activity.RESULT_OK);
	  }
	}
	
	@Override
	public void onSettingChanged() 
	{
		mSettingsChanged = true;
	}	
	
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
        switch (item.getItemId()) 
        {
           case android.R.id.home:
                   // Up closes the settings and returns to the caller, which receives RESULT_OK
                   // only if an earlier onResume set it.
                   finish();   
                   return true;

           // Returning false leaves every other menu item unhandled by this method.
           default:
        return false;
        }
   	}	   
	
	/**
	 * General group. Every nested fragment below follows the same pattern: onAttach stores the
	 * host and builds a SettingsHandler for the fragment, then onCreate inflates the group's XML
	 * and calls initPreference.
	 */
	public static class GeneralFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                // The host must be a SherlockPreferenceActivity, otherwise this cast throws
                // ClassCastException.
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {

                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.general_preferences);
                
                // onAttach runs before onCreate in the fragment lifecycle, so mSettingHandler is
                // already built here. initPreference comes after addPreferencesFromResource, so
                // the XML's preferences are on the screen first.
                mSettingHandler.initPreference();
        }
	}
	
	public static class HttpFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                // Same cast rule as GeneralFragment: hosting this fragment outside a
                // SherlockPreferenceActivity throws here.
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {

                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.http_preferences);
                
                mSettingHandler.initPreference();
        }
	}
	
	public static class LoggingFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {

                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.logging_preferences);
                
                mSettingHandler.initPreference();
        }
	}
	
	public static class NetworkFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.network_preferences);
                
                mSettingHandler.initPreference();
        }
	}
	
	public static class PowerCtrlFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.powerctrl_preferences);
                
                mSettingHandler.initPreference();
        }
	}	
	
	public static class RssFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.rss_preferences);
                
                mSettingHandler.initPreference();
        }
	}
	
	public static class SecurityFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.security_preferences);
                
                mSettingHandler.initPreference();
        }
	}			
	
	/**
	 * Last group; like the others, it needs onAttach to have built mSettingHandler before onCreate
	 * calls initPreference.
	 */
	public static class TransferFragment extends PreferenceFragment
	{
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
        @Override
        public void onAttach(Activity activity)
        {
                super.onAttach(activity);
                mParent = activity;
                
                mSettingHandler = new SettingsHandler((SherlockPreferenceActivity)mParent, this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) 
        {

                super.onCreate(savedInstanceState);
                // Load the preferences from XML.
                addPreferencesFromResource(R.xml.transfer_preferences);
                
                mSettingHandler.initPreference();
        }
	}
}
