/*
 * Provider for the 1x1 home screen widget. Each update starts CurrentDensity in a separate task,
 * shows the stored current density, and makes every tappable part open DelegateWidget1x1Action,
 * which picks the density screen. One set of views is pushed to every widget id in the update.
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

public class Widget1x1 extends AppWidgetProvider {
	private static final String TAG = "LCD-DC widget";
    private static final String ACTION_WIDGET_RECEIVER = "ActionRecieverWidget";
    private static final String ACTION_WIDGET_RECEIVER1 = "ActionRecieverWidget1";
    private static final String ACTION_WIDGET_RECEIVER2 = "ActionRecieverWidget2";
	SharedPreferences prefs;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Intent intent = new Intent();
        intent.setClass(context, CurrentDensity.class);
        intent.setAction(CurrentDensity.class.getName());
        // A receiver's context has no activity task, so NEW_TASK is required here.
        // EXCLUDE_FROM_RECENTS keeps the launched screen out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);

		RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.desktop_widget1x1);
		// A missing key shows "0". The value is read right away, because startActivity returns
		// before the started activity runs.
		views.setTextViewText(R.id.textDensity, Integer.toString(prefs.getInt("current_density", 0)));

        intent = new Intent(context, DelegateWidget1x1Action.class);

        intent.setAction(ACTION_WIDGET_RECEIVER); // 设置动作，该动作将被接收

        // With request code 0 and no flags, every update gets a PendingIntent that matches this
        // same intent.
        PendingIntent pending = PendingIntent.getActivity(context,
                0, intent, 0);
        views.setOnClickPendingIntent(R.id.textLabel, pending);
        views.setOnClickPendingIntent(R.id.textDensity, pending);
        // The label, the number and the whole layout all share one tap action.
        views.setOnClickPendingIntent(R.id.layout1x1, pending);

        appWidgetManager.updateAppWidget(appWidgetIds, views);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
