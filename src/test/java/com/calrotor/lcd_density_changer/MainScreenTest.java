/*
 * Robolectric tests of the main screen, change_density. They cover first-start setup with the
 * welcome dialog, Preview and Save with their 90–280 range check, and saving into build.prop with
 * the boot flag. They also cover the Previous, Default and Uninstall menu items. Most tests seed
 * default_density first, press a button or menu item, and wait for the worker's progress dialog to
 * close. Only then do they read mod.sh, the su log and the preferences.
 */
package com.calrotor.lcd_density_changer;

import static com.calrotor.lcd_density_changer.TestSupport.CHANGED_FLAG;
import static com.calrotor.lcd_density_changer.TestSupport.appFile;
import static com.calrotor.lcd_density_changer.TestSupport.density;
import static com.calrotor.lcd_density_changer.TestSupport.prefs;
import static com.calrotor.lcd_density_changer.TestSupport.script;
import static com.calrotor.lcd_density_changer.TestSupport.suRuns;
import static com.calrotor.lcd_density_changer.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.System;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The display's densityDpi, which the app shows and stores as the current density.
	 */
	private final int density = density();

	@Before
	public void setUp() {
		// The flag lives at the device's path, which the app creates only below an existing /data/data.
		CHANGED_FLAG.getParentFile().mkdirs();
		// Deleting the flag here as well as in tearDown makes each test start with no pending boot
		// change.
		CHANGED_FLAG.delete();
	}

	@After
	public void tearDown() {
		CHANGED_FLAG.delete();
	}

	/** A start after the first: default_density is stored, so no welcome and no first-run settings. */
	private change_density laterStart() {
		// commit writes synchronously, so the activity built next already finds default_density
		// and skips first-run handling.
		prefs().edit().putInt("default_density", density).commit();
		return Robolectric.buildActivity(change_density.class).setup().get();
	}

	/** Types value, presses the button and returns the dialog it opened. */
	private static AlertDialog press(change_density activity, int button, String value) {
		((EditText) activity.findViewById(R.id.editfield)).setText(value);
		activity.findViewById(button).performClick();
		// Depending on the value, the dialog returned is either the worker's progress dialog or
		// the range refusal.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForWorker(AlertDialog progress) throws InterruptedException {
		// The progress dialog must still be open right after the click; the worker closes it
		// through work posted to the main looper, which until runs.
		assertTrue(progress.isShowing());
		until(() -> !progress.isShowing());
	}

	private static String text(change_density activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartShowsDensitiesAndWelcomesOnce() throws Exception {
		// compatibility_mode starts at 1 so the test can see the first start write it back to 0.
		System.putInt(app.getContentResolver(), "compatibility_mode", 1);
		change_density activity = Robolectric.buildActivity(change_density.class).setup().get();

		// Before anything is saved, both the current and the saved field show the display density
		// after a leading space.
		assertEquals(" " + density, text(activity, R.id.current_value));
		assertEquals(" " + density, text(activity, R.id.saved_value));
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		welcome.findViewById(R.id.btnOK).performClick();
		assertFalse(welcome.isShowing());

		// The defaults 0 and true passed to the getters make a key that was never written fail the
		// assertion.
		assertEquals(density, prefs().getInt("default_density", 0));
		assertEquals(density, prefs().getInt("saved_density", 0));
		assertFalse(prefs().getBoolean("save_to_system", true));
		assertFalse(prefs().getBoolean("compMode", true));
		assertEquals(0, System.getInt(app.getContentResolver(), "compatibility_mode"));

		// A second start finds default_density and opens no new dialog, so the latest dialog is
		// still the welcome.
		Robolectric.buildActivity(change_density.class).setup();
		assertSame(welcome, ShadowDialog.getLatestDialog());
	}

	@Test
	public void previewRunsDensityScriptThroughSu() throws Exception {
		change_density activity = laterStart();
		// 90 is the lowest accepted value; Preview writes the density script and runs it through
		// su once.
		waitForWorker(press(activity, R.id.btPreview, "90"));

		assertTrue(script().startsWith("setprop qemu.sf.lcd_density 90\nbusybox killall system_server\n"));
		// After the busybox kill, the script also kills system_server by the pid cut from the
		// second column of ps output.
		assertTrue(script().contains("\nkill $(ps | grep system_server | tr -s ' ' | cut -d ' ' -f2)"));
		assertEquals(1, suRuns().size());
	}

	@Test
	public void valuesOutsideTheRangeAreRefused() throws Exception {
		change_density activity = laterStart();
		// An empty value, 89 (one below the range) and 281 (one above) each draw the same refusal,
		// which is dismissed before the next press.
		for (String value : new String[] {"", "89", "281"}) {
			AlertDialog refusal = press(activity, R.id.btPreview, value);
			assertEquals("Enter a value between 90 and 280", message(refusal));
			refusal.dismiss();
		}
		// A refused value writes no script and stores no saved density.
		assertFalse(appFile("mod.sh").exists());
		assertFalse(prefs().contains("saved_density"));
	}

	@Test
	public void saveStoresAndShowsTheSavedDensity() throws Exception {
		change_density activity = laterStart();
		AlertDialog progress = press(activity, R.id.btChange, "280");
		// The saved field already shows 280, the highest accepted value, while the progress dialog
		// is still open.
		assertEquals(" 280", text(activity, R.id.saved_value));
		waitForWorker(progress);

		// Without save_to_system, Save only stores the value: no further dialog appears, nothing
		// runs through su, and the boot flag stays unset.
		assertEquals(280, prefs().getInt("saved_density", 0));
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(suRuns().isEmpty());
		assertFalse(CHANGED_FLAG.exists());
	}

	@Test
	public void saveToSystemInsertsTheLineAndSetsTheBootFlag() throws Exception {
		// The build.prop copy in the app's files has no lcd_density line, so the script inserts
		// one at the top of the backup with sed '1 i'.
		Files.writeString(appFile("build.prop").toPath(), "ro.build.id=1\nro.sf.hw=1\n");
		// bootmonitor on is what makes Save create the changed flag; the next test leaves it off
		// and the flag stays absent.
		prefs().edit().putBoolean("save_to_system", true).putBoolean("bootmonitor", true).commit();
		change_density activity = laterStart();
		waitForWorker(press(activity, R.id.btChange, "200"));

		assertTrue(script().contains("\ncat /system/build.prop.backup | busybox sed '1 i ro.sf.lcd_density=200' > /system/build.prop"));
		assertEquals(1, suRuns().size());
		// With save_to_system on, the worker ends in a dialog saying the density was saved as the
		// device density.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Your density setting is saved as the device density."));
		assertTrue(CHANGED_FLAG.exists());
	}

	@Test
	public void saveToSystemReplacesAnExistingLine() throws Exception {
		// Here the copy already has ro.sf.lcd_density=240, so the script substitutes that line
		// rather than inserting one; the sed pattern escapes the dots, the underscore and the
		// equals sign.
		Files.writeString(appFile("build.prop").toPath(), "ro.build.id=1\nro.sf.lcd_density=240\n");
		prefs().edit().putBoolean("save_to_system", true).commit();
		change_density activity = laterStart();
		waitForWorker(press(activity, R.id.btChange, "200"));

		assertTrue(script().contains("busybox sed -e 's/^ro\\.sf\\.lcd\\_density.*$/ro\\.sf\\.lcd\\_density\\=200/g' > /system/build.prop"));
		assertEquals(1, suRuns().size());
		assertFalse(CHANGED_FLAG.exists());
	}

	@Test
	public void previousRunsTheSavedDensity() throws Exception {
		prefs().edit().putInt("saved_density", 200).commit();
		change_density activity = laterStart();
		shadowOf(activity).clickMenuItem(R.id.menu_previous);
		waitForWorker(ShadowAlertDialog.getLatestAlertDialog());

		// Previous runs saved_density, 200, as the same two-line script SavedDensity writes, with
		// no pid-based kill.
		assertEquals("setprop qemu.sf.lcd_density 200\nbusybox killall system_server", script());
		assertEquals(1, suRuns().size());
	}

	@Test
	public void defaultFillsInTheFirstRunDensity() {
		// The activity is built directly after this commit; Default copies the stored 240 into the
		// edit field without running anything.
		prefs().edit().putInt("default_density", 240).commit();
		change_density activity = Robolectric.buildActivity(change_density.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_default);
		assertEquals("240", text(activity, R.id.editfield));
	}

	@Test
	public void uninstallAsksThenRemovesThePackage() {
		change_density activity = laterStart();
		shadowOf(activity).clickMenuItem(R.id.menu_uninstall);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(confirm).startsWith("Uninstall LCD Density Changer?"));
		// Negative closes the confirmation and starts no activity.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.menu_uninstall);
		// Positive writes compatibility_mode 1 and starts ACTION_DELETE for the app's own package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, System.getInt(app.getContentResolver(), "compatibility_mode", 0));
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.calrotor.lcd_density_changer", delete.getDataString());
	}
}
