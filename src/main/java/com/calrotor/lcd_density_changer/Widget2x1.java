/*
 * Provider for the 2x1 home screen widget. It works like the 1x1 widget but shows both the current
 * and the saved density. Each update starts CurrentDensity in its own task, fills the two text
 * lines from preferences, and sends taps to DelegateWidget2x1Action. All widget ids in the update
 * receive the same views.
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

public class Widget2x1 extends AppWidgetProvider {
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
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);

		RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.desktop_widget2x1);
		// Each line shows 0 when its key is missing, for example "当前密度值: 0".
		views.setTextViewText(R.id.text1, "当前密度值: " + Integer.toString(prefs.getInt("current_density", 0)));
        views.setTextViewText(R.id.text2, "已存密度值: " + Integer.toString(prefs.getInt("saved_density", 0)));

        intent = new Intent(context, DelegateWidget2x1Action.class);

        intent.setAction(ACTION_WIDGET_RECEIVER); // 设置动作，该动作将被接收

        // Request code 0 and flags 0 give one PendingIntent that repeated updates match.
        PendingIntent pending = PendingIntent.getActivity(context,
                0, intent, 0);
        views.setOnClickPendingIntent(R.id.text1, pending);
        views.setOnClickPendingIntent(R.id.text2, pending);
        // Both text lines and the layout background share the same tap action.
        views.setOnClickPendingIntent(R.id.layout2x1, pending);

			appWidgetManager.updateAppWidget(appWidgetIds, views);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
