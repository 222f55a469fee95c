/*
 * Builds the settings screen from an XML preference resource and wires a click handler that clears
 * the map cache. onCreate requests window features before super.onCreate and takes the settings
 * object from the application. It then adds the preference resource and runs setInitialValues,
 * loadPreferences, setupLoginPrefs and setupActivatePref in that order.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.preference.Preference;
import android.view.Window;

import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.backpackerlib.R;

public class SettingsActivity extends WelvavexPreferenceActivity
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		
		super.onCreate(savedInstanceState);

        // Get the settings singleton.
        settings = getOutdoorsApplication().getSettings();
        
		// Must precede setInitialValues, because findPreference only finds keys that are already
		// loaded.
		addPreferencesFromResource(R.layout.settings);
		
		setInitialValues();
		loadPreferences();
		setupLoginPrefs();
		setupActivatePref();
	}

	/**
	 * Set up the preference click handlers.
	 */
	protected void setInitialValues()
	{
		// Set cache clear preference.
		Preference clearCachePreference = findPreference("cacheClear");
		// If the resource has no "cacheClear" key, no handler is attached.
		if (clearCachePreference != null)
		{
			clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick(Preference preference) 
				{
					clearMapCache();
					// Returning true marks the click as handled.
					return true;
				}
			});
		}
	}
}
