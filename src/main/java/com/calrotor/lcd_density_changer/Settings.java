/*
 * Shows the preference screen defined in the settings XML and copies the "compMode" preference
 * into the system-wide "compatibility_mode" setting whenever that item is clicked. onCreate loads
 * the screen, seeds the XML defaults, looks up the items by key and attaches the click listener.
 */
package com.calrotor.lcd_density_changer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {
	
	Preference compatibility;
	Preference bootMonitor;
	Preference hotBootMonitor;
	CheckBoxPreference checkbox;
	SharedPreferences sharedPreferences;
	int defaultDensity;
	
	boolean compatibility_mode;
	private static final String COMPATIBILITY_MODE = "compatibility_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.settings);
        
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());   
        // Passing false applies the XML defaults only if they have not been applied before, so the
        // user's earlier choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        
        compatibility = findPreference("compMode");
        bootMonitor = findPreference("bootmonitor");
        hotBootMonitor = findPreference("hot-bootmonitor");
        
        compatibility.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	
            public boolean onPreferenceClick(Preference preference) {
            	
            	// Writes 1 when the stored flag is true and 0 when it is false. A missing key
            	// falls back to true and so writes 1. Returning true marks the click as handled.
            	android.provider.Settings.System.putInt(Settings.this.getContentResolver(), 
            			COMPATIBILITY_MODE, (sharedPreferences.getBoolean("compMode", true)) ? 1 : 0);
               
                return true;
            }
        });

    }
    

}
