/*
 * Static helpers shared by the tests. They read the app's default preferences, display density and
 * files, pick the su runs out of Robolectric's captured log, and poll the main looper until a
 * condition holds. Tests combine them by pressing something, calling until, and then reading
 * script and suRuns.
 */
package com.calrotor.lcd_density_changer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app's preferences and files, the su runs, and waiting for workers. */
final class TestSupport {
	/**
	 * Device path of mod.sh; the su command line the app logs names it twice, after chmod and as
	 * the command run.
	 */
	static final String MOD_SH = "/data/data/com.calrotor.lcd_density_changer/files/mod.sh";
	/** The device's path of the flag that BootCompletedIntentReceiver reads. */
	static final File CHANGED_FLAG = new File("/data/data/com.calrotor.lcd_density_changer/files/changed");

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The display's density, which the app reads as the current density. */
	static int density() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi;
	}

	static File appFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static String script() throws IOException {
		// Throws if mod.sh was never written, so tests that expect no script check
		// appFile("mod.sh").exists() instead.
		return Files.readString(appFile("mod.sh").toPath());
	}

	/** What stubs/su printed, as the app logged it: one entry for each script run through su, mode 700 first. */
	static List<String> suRuns() {
		// ShadowLog keeps every log entry of the current test, so the count grows with each su run
		// within one test.
		return ShadowLog.getLogs().stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("su -c chmod 700 " + MOD_SH + " && " + MOD_SH))
				.collect(Collectors.toList());
	}

	/** Runs the main looper until done holds, so that work posted by worker threads lands. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// The 60 s deadline covers BootMonitor's 30 s countdown; each pass idles the main looper,
		// checks the condition, then sleeps 20 ms so worker threads can progress.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
