/*
 * Reacts to each broadcast it receives by checking for a flag file in the app's files directory;
 * when the file exists, it deletes the file and then opens BootMonitor, so one flag produces
 * exactly one monitor screen.
 */
package com.calrotor.lcd_density_changer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class BootCompletedIntentReceiver extends BroadcastReceiver
{
private static final String CHANGEDFLAG = "/data/data/com.calrotor.lcd_density_changer/files" + "/changed";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// After a density change, show the boot monitor once
		if (changed())
		{
			// The flag is deleted before the activity starts, so a later broadcast cannot open the
			// monitor a second time.
			removeChangedFlag();

			        				Intent i = new Intent();
			        				i.setClass(context, BootMonitor.class);
			        				i.setAction(BootMonitor.class.getName());
			        				// NEW_TASK is required because a receiver's Context is not an
			        				// Activity.
			        				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			        				context.startActivity(i);
		}
	}

	private boolean changed()
	{
		return new File(CHANGEDFLAG).exists();
	}

	private void removeChangedFlag()
	{
		File file = new File(CHANGEDFLAG);
		file.delete();
	}
}
