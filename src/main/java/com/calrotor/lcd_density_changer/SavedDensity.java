/*
 * Writes a two-line shell script into the app's private files, then hands it to
 * change_density.runScript and finishes at once. The script sets the display density property to
 * the stored saved_density and kills system_server through busybox.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Opened by the widgets. Switches the display to the saved density the way the main screen's
 * Previous does, then finishes without showing any layout.
 */
public class SavedDensity extends Activity {
	private static final String TAG = "LCD Density Changer";
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		DisplayMetrics metrics = new DisplayMetrics();
		// The display's metrics are read first because their densityDpi is the fallback when
		// saved_density has never been stored.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		try {
			// Before anything is saved, the saved density is the current density.
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
			out.write("setprop qemu.sf.lcd_density "+prefs.getInt("saved_density", metrics.densityDpi)
				+"\nbusybox killall system_server");
			// The writer is closed before runScript so the file is complete when it runs; an
			// IOException is only logged, and finish still follows.
			out.close();
			change_density.runScript();
		} catch (IOException e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}

		finish();
	}
}
