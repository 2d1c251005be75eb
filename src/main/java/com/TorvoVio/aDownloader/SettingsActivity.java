/*
 * Shows the app's preference screen from an XML resource and lets a SettingsHandler set up the
 * preferences after they are loaded. The theme is picked from the app's theme preference before
 * super.onCreate, because Android applies a theme only if it is set before the window is created.
 * The action bar's home button closes the screen.
 */
package com.TorvoVio.aDownloader;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {
	private static String TAG = "SettingsActivity";
	
	SettingsHandler mSettingHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// The default theme stays in place when no app instance exists or the preference is not 1,
    	// 2 or 3.
    	setTheme(R.style.Theme_Sherlock_ForceOverflow);
		if (DroiDownloader.getInstance() != null) {
			if (DroiDownloader.getInstance().mPrefTheme == 1)
				setTheme(R.style.Theme_Sherlock_ForceOverflow);
			else if (DroiDownloader.getInstance().mPrefTheme == 2)
				setTheme(R.style.Theme_Sherlock_Light_ForceOverflow);
			else if (DroiDownloader.getInstance().mPrefTheme == 3)
				setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_ForceOverflow);
		}
  
		super.onCreate(savedInstanceState);
		
		mSettingHandler = new SettingsHandler(this, null);

		addPreferencesFromResource(R.xml.preferences);
		// Must run after addPreferencesFromResource, since the preferences it sets up come from
		// that resource.
		mSettingHandler.initPreference();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}


	@Override
    protected void onResume() {
       super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:     
            	finish();
                return true;
            default: break;
        }

        // Returning false leaves any other menu items to be handled elsewhere.
        return false;
    }



}
