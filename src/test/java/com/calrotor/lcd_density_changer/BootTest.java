/*
 * Robolectric tests of the boot path. A BOOT_COMPLETED broadcast starts BootMonitor only when the
 * changed flag exists, and it deletes that flag. BootMonitor writes a restore script ending in
 * reboot and runs it through su either on Cancel or when its countdown ends. On OK it rewrites the
 * script to keep the new build.prop instead. The tests share the flag file and the su log, so
 * tearDown deletes the flag and every monitor test waits for the countdown to end.
 */
package com.calrotor.lcd_density_changer;

import static com.calrotor.lcd_density_changer.TestSupport.CHANGED_FLAG;
import static com.calrotor.lcd_density_changer.TestSupport.density;
import static com.calrotor.lcd_density_changer.TestSupport.script;
import static com.calrotor.lcd_density_changer.TestSupport.suRuns;
import static com.calrotor.lcd_density_changer.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The boot receiver and BootMonitor. Each test waits for its monitor's 30 s countdown to end. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	/**
	 * RESTORE moves the live build.prop to build.prop.new, and KEEP_NEW moves build.prop.new back,
	 * so which line mod.sh contains tells the two outcomes apart.
	 */
	private static final String RESTORE = "mv /system/build.prop /system/build.prop.new\n";
	private static final String KEEP_NEW = "mv /system/build.prop.new /system/build.prop\n";

	@After
	public void tearDown() {
		// A test that fails before the receiver consumes the flag would leave it behind, and the
		// next test's first broadcast would then start BootMonitor.
		CHANGED_FLAG.delete();
	}

	/**
	 * Hiding the ProgressBar marks the end of the countdown; until idles the main looper so the
	 * countdown's posted steps run.
	 */
	private static void waitForCountdown(BootMonitor monitor) throws InterruptedException {
		ProgressBar bar = monitor.findViewById(R.id.ProgressBar);
		until(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void bootOpensBootMonitorOnlyAfterAChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle delivers the broadcast; with no flag present, nothing may be started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// The flag's directory may not exist in the test file system, so it is created before the
		// empty flag file.
		CHANGED_FLAG.getParentFile().mkdirs();
		CHANGED_FLAG.createNewFile();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver consumes the flag, so a later boot without a new change opens no monitor.
		assertFalse(CHANGED_FLAG.exists());
		assertEquals(BootMonitor.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void monitorCancelRestoresAndOkKeepsTheNewDensity() throws Exception {
		BootMonitor monitor = Robolectric.buildActivity(BootMonitor.class).setup().get();
		assertEquals("LCD Density: " + density(), ((TextView) monitor.findViewById(R.id.densityText)).getText().toString());
		assertEquals(100, ((ProgressBar) monitor.findViewById(R.id.ProgressBar)).getMax());
		// Right after setup the script is written but not yet run: it holds the restore move, ends
		// with reboot, and su has not been called.
		assertTrue(script().contains(RESTORE));
		assertTrue(script().endsWith("reboot\n"));
		assertTrue(suRuns().isEmpty());

		// Cancel runs the prepared script through su at once and shows a dialog, leaving mod.sh
		// unchanged.
		monitor.findViewById(R.id.btnCancel).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, suRuns().size());
		assertTrue(script().contains(RESTORE));

		// OK then overwrites mod.sh with the keep-new move and no reboot, runs it as the second su
		// call and finishes the monitor.
		monitor.findViewById(R.id.btnOK).performClick();
		assertTrue(script().contains(KEEP_NEW));
		assertFalse(script().contains("reboot"));
		assertEquals(2, suRuns().size());
		assertTrue(monitor.isFinishing());
		// The countdown keeps running after finish, so this test waits for it like the others.
		waitForCountdown(monitor);
	}

	@Test
	public void monitorRunsTheRestoreScriptWhenTheCountdownEnds() throws Exception {
		BootMonitor monitor = Robolectric.buildActivity(BootMonitor.class).setup().get();
		// With no button pressed, the end of the countdown alone runs the restore script exactly
		// once.
		waitForCountdown(monitor);
		assertEquals(1, suRuns().size());
		assertTrue(script().contains(RESTORE));
	}
}
