/*
 * Stores the display's current density in dots per inch as the "current_density" preference, then
 * closes at once without a layout, so readers such as the widget see a fresh value.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class CurrentDensity extends Activity  {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = prefs.edit();

		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        editor.putInt("current_density", metrics.densityDpi);
        // commit writes synchronously, so the value is stored before finish() ends the activity.
        editor.commit();       

        finish(); 
	}
}
