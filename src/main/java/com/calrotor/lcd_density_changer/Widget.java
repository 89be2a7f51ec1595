/*
 * Draws the home screen widget. On each update it launches the activity that stores the current
 * display density, then shows the stored current and saved densities as text. Tapping the widget
 * opens the saved-density activity. The same view is applied to every widget id in appWidgetIds.
 */
package com.calrotor.lcd_density_changer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

	private static final String TAG = "LCD-DC widget";

	private static final String ACTION_WIDGET_RECEIVER = "ActionRecieverWidget";

	SharedPreferences prefs;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Refresh the stored current density before drawing the widget
		Intent it = new Intent();
		it.setClass(context, CurrentDensity.class);
		it.setAction(CurrentDensity.class.getName());

		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK. Excluding it from recents keeps the short-lived recorder out of
		// the task list.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(it);

		// A preference that has never been written shows as 0 in the text below, for example
		// before any density has been saved.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.desktop_widget);
		
		//update text to the widget
		updateViews.setTextViewText(R.id.text1, "Current Dens.: " + Integer.toString(prefs.getInt("current_density", 0)));
		updateViews.setTextViewText(R.id.text2, "Saved Dens.: " + Integer.toString(prefs.getInt("saved_density", 0)));

		Intent intent = new Intent(context, SavedDensity.class);
		intent.setAction(ACTION_WIDGET_RECEIVER);

		//Pending Intent class makes this Intent work on a widget
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.text1, pendingIntent);
		updateViews.setOnClickPendingIntent(R.id.text2, pendingIntent);
		// Both text views and the layout root share one PendingIntent, so a tap anywhere on the
		// widget launches the same activity.
		updateViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


}
