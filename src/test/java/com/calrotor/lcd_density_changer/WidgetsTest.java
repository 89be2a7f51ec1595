/*
 * Places each widget through the shadow AppWidgetManager, which runs its update, and expects that
 * update to start CurrentDensity. It then reads the texts the widget builds from the seeded
 * densities and follows its taps. The plain widget goes straight to SavedDensity. The 1x1 and 2x1
 * widgets start a delegate activity whose run option picks what opens next. CurrentDensity and
 * SavedDensity are also run directly.
 */
package com.calrotor.lcd_density_changer;

import static com.calrotor.lcd_density_changer.TestSupport.density;
import static com.calrotor.lcd_density_changer.TestSupport.prefs;
import static com.calrotor.lcd_density_changer.TestSupport.script;
import static com.calrotor.lcd_density_changer.TestSupport.suRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three widgets, the activities that their taps and updates open, and SavedDensity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Distinct values, 120 and 200, let each widget label be matched to its key; the
		// SavedDensity test later removes saved_density.
		prefs().edit().putInt("current_density", 120).putInt("saved_density", 200).commit();
	}

	/** Places the widget, checks that its update started CurrentDensity, and returns its view. */
	private View place(Class<? extends AppWidgetProvider> provider, int layout) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget returns the new widget id, and getViewFor gives the view built from its
		// RemoteViews.
		View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
		// Taking the CurrentDensity intent here empties the queue, so the next intent read is the
		// tap's.
		assertEquals(CurrentDensity.class.getName(), nextStarted().getComponent().getClassName());
		return widget;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Taps the view and returns the intent of the activity that the tap started. */
	private Intent tap(View view) {
		view.performClick();
		return nextStarted();
	}

	private Intent startedBy(Class<? extends Activity> activity, Intent intent) {
		// Running the delegate with the tap's intent makes it start its chosen activity, whose
		// intent is returned.
		Robolectric.buildActivity(activity, intent).setup();
		return nextStarted();
	}

	@Test
	public void widgetShowsBothDensitiesAndTapSwitchesToSaved() {
		View widget = place(Widget.class, R.layout.desktop_widget);
		// The labels show the seeded 120, not the display density, because CurrentDensity was only
		// started and never run.
		assertEquals("Current Dens.: 120", text(widget, R.id.text1));
		assertEquals("Saved Dens.: 200", text(widget, R.id.text2));
		assertEquals(SavedDensity.class.getName(), tap(widget.findViewById(R.id.layout)).getComponent().getClassName());
	}

	@Test
	public void widget1x1TapSwitchesToSavedWhenChosen() {
		// Run option "1" makes the 1x1 delegate go to SavedDensity.
		prefs().edit().putString("run_option1x1", "1").commit();
		View widget = place(Widget1x1.class, R.layout.desktop_widget1x1);
		assertEquals("120", text(widget, R.id.textDensity));
		Intent delegate = tap(widget.findViewById(R.id.textDensity));
		assertEquals(DelegateWidget1x1Action.class.getName(), delegate.getComponent().getClassName());
		assertEquals(SavedDensity.class.getName(), startedBy(DelegateWidget1x1Action.class, delegate).getComponent().getClassName());
	}

	@Test
	public void widget2x1TapOpensMainScreenUnlessSavedIsChosen() {
		// Run option "0" makes the 2x1 delegate open the main screen.
		prefs().edit().putString("run_option2x1", "0").commit();
		View widget = place(Widget2x1.class, R.layout.desktop_widget2x1);
		// The 2x1 layout puts its own label strings before the same seeded values.
		assertEquals("当前密度值: 120", text(widget, R.id.text1));
		assertEquals("已存密度值: 200", text(widget, R.id.text2));
		Intent delegate = tap(widget.findViewById(R.id.text2));
		assertEquals(DelegateWidget2x1Action.class.getName(), delegate.getComponent().getClassName());
		assertEquals(change_density.class.getName(), startedBy(DelegateWidget2x1Action.class, delegate).getComponent().getClassName());
	}

	@Test
	public void currentDensityStoresTheDisplayDensityAndFinishes() {
		// CurrentDensity replaces the seeded 120 with the display density and finishes without
		// showing anything.
		Activity activity = Robolectric.buildActivity(CurrentDensity.class).setup().get();
		assertEquals(density(), prefs().getInt("current_density", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedDensitySwitchesToTheSavedOrElseTheCurrentDensity() throws Exception {
		Activity activity = Robolectric.buildActivity(SavedDensity.class).setup().get();
		// With saved_density at 200, the script uses that value and runs through su once.
		assertEquals("setprop qemu.sf.lcd_density 200\nbusybox killall system_server", script());
		assertEquals(1, suRuns().size());
		assertTrue(activity.isFinishing());

		// After saved_density is removed, the display density fills in, and the log shows a second
		// su run.
		prefs().edit().remove("saved_density").commit();
		Robolectric.buildActivity(SavedDensity.class).setup();
		assertEquals("setprop qemu.sf.lcd_density " + density() + "\nbusybox killall system_server", script());
		assertEquals(2, suRuns().size());
	}
}
