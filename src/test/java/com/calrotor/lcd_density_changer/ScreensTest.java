/*
 * Opens Help, About and Settings the way the main screen's menu does: clicking the item, checking
 * the class of the started intent, and building that activity from the same intent. Each test then
 * checks what the screen shows. The Settings test also taps the compatibility-mode checkbox twice
 * to see the system setting follow it.
 */
package com.calrotor.lcd_density_changer;

import static com.calrotor.lcd_density_changer.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings.System;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that the main screen's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static <T extends Activity> T openFromMenu(int item, Class<T> screen) {
		change_density main = Robolectric.buildActivity(change_density.class).setup().get();
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building the screen from the started intent passes along whatever the menu put on that
		// intent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void helpShowsItsText() {
		Help help = openFromMenu(R.id.menu_help, Help.class);
		TextView values = help.findViewById(R.id.help_whatvalues);
		assertTrue(values.getText().toString().contains("between 90 and 280"));
		assertEquals("Help", help.getTitle().toString());
	}

	@Test
	public void aboutShowsItsText() {
		About about = openFromMenu(R.id.menu_about, About.class);
		ViewGroup content = about.findViewById(android.R.id.content);
		// The first child of the content frame is the about layout's root, read here as a
		// TextView.
		TextView text = (TextView) content.getChildAt(0);
		assertTrue(text.getText().toString().startsWith("LCD Density Changer"));
		assertEquals("About", about.getTitle().toString());
	}

	@Test
	public void settingsTapOnCompatibilityModeWritesTheSystemSetting() {
		Settings settings = openFromMenu(R.id.menu_settings, Settings.class);
		for (String key : new String[] {"bootmonitor", "hot-bootmonitor", "save_to_system"}) {
			assertTrue(settings.findPreference(key) instanceof CheckBoxPreference);
		}
		assertTrue(settings.findPreference("run_option1x1") instanceof ListPreference);
		assertTrue(settings.findPreference("run_option2x1") instanceof ListPreference);
		CheckBoxPreference compMode = (CheckBoxPreference) settings.findPreference("compMode");
		assertFalse(compMode.isChecked());

		ListView list = settings.getListView();
		// Position 0 of the preference list is compMode, which starts unchecked; each click flips
		// it and writes compatibility_mode as 1 and then 0.
		list.performItemClick(null, 0, 0);
		assertTrue(prefs().getBoolean("compMode", false));
		// The default of -1 makes an unwritten system setting fail rather than read as 0.
		assertEquals(1, System.getInt(settings.getContentResolver(), "compatibility_mode", -1));
		list.performItemClick(null, 0, 0);
		assertEquals(0, System.getInt(settings.getContentResolver(), "compatibility_mode", -1));
	}
}
