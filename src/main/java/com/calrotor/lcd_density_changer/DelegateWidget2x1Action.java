/*
 * Tap target for the 2x1 widget that uses its own run option to pick the density screen, then
 * closes.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DelegateWidget2x1Action extends Activity {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	
		// An unset "run_option2x1" becomes -1 and opens change_density. A non-numeric stored
		// string makes parseInt throw.
		int runMethod = Integer.parseInt(prefs.getString("run_option2x1", "-1"));

		Intent intent;
		if (runMethod == 1) { // 使用已存密度值之开关
			intent = new Intent(this, SavedDensity.class);
			
		} else { // 未设置或使用密度设置之开关
			intent = new Intent(this, change_density.class);
		}
		startActivity(intent);
		
    	// Finishing here leaves only the launched screen in the task.
    	finish();
    	
    }
}
