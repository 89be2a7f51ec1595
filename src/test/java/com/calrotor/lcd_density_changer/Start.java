/*
 * Finds the launcher activity through the package manager's launch intent and builds it with
 * Robolectric. It walks the view tree printing the visible texts and draws the decor view into an
 * ARGB bitmap. A showing dialog is printed too and drawn centred over the screen. The bitmap is
 * then written out as a PNG.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test (surefire leaves it out; README: mvn -q test -Dtest=Start). Opens the
 * manifest's launcher activity as the launcher does, prints the texts its screen shows and saves
 * a PNG of it, with any dialog on top, as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent, so whichever activity the manifest marks as
		// launcher is opened.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen " + launcher.getSimpleName() + ":");
		print(screen);
		// The decor view is laid out by setup, so its width and height size the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			System.out.println("Dialog:");
			print(window);
			// Shifting by half the size difference centres the dialog; for example, a 480-wide
			// screen and a 400-wide dialog move it right by 40.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView prints its hint in brackets; when there is no hint either, the
			// result is "[null]" and nothing is printed.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			if (!shown.equals("[null]")) System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			// Children are visited depth-first in layout order, so the output follows the screen's
			// view order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
