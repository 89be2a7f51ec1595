/*
 * Shows the current display density and a 100-step countdown, then runs a root shell script,
 * mod.sh. onCreate first writes a script that restores build.prop from its backup and reboots, so
 * letting the countdown finish brings back the old density. OK overwrites mod.sh with a script
 * that moves build.prop.new into place, keeping the new density, and runs it. Cancel runs the
 * restore script at once. The worker thread and the UI thread share the progress fields, and all
 * UI work goes through the Handler.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class BootMonitor extends Activity implements View.OnClickListener{
@SuppressWarnings("unused")
private static String TAG = "LCD Density Changer - Bootmonitor";
private ProgressBar progressBar;
private TextView densityText;
/**
 * Per instance, so each time the monitor is shown the countdown starts again from 0.
 */
private int progress = 0;
private Button ok;
private Button cancel;
/**
 * The worker thread writes this field, and posted runnables read it later on the UI thread, so the
 * bar may show a value newer than the one posted.
 */
private int progressStatus = 0;
/**
 * The Handler is built when the activity instance is created on the main thread, so the runnables
 * it posts run there.
 */
private Handler handler = new Handler();
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bootmonitor);
    progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
    ok = (Button) findViewById(R.id.btnOK);
    cancel = (Button) findViewById(R.id.btnCancel);
    densityText = (TextView) findViewById(R.id.densityText);
    ok.setOnClickListener(this);
	cancel.setOnClickListener(this);
	// The restore script must exist before the countdown starts, because the end of the countdown
	// runs whatever mod.sh holds.
	setOldBootDensity();
	DisplayMetrics metrics = new DisplayMetrics();
getWindowManager().getDefaultDisplay().getMetrics(metrics);
	densityText.setText("LCD Density: "+metrics.densityDpi);
    // Start lengthy operation in a background thread
    new Thread(new Runnable() {

        public void run() {
            // Each step sleeps 300 ms and adds 1, so reaching 100 takes about 30 seconds.
            while (progressStatus < 100) 
            {
                progressStatus = doSomeWork();

                // Update the progress bar
                handler.post(new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressStatus);
                    }
                });
            }
            // hide progress bar and run the script
            handler.post(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    runScript();
                }
            });
        }

        private int doSomeWork() {
            try {
                // Simulate doing some work
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progress+=1;
            return progress;
        }
    }).start();
}
private void toastje()
{
	
	Toast toast = Toast.makeText(this,"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", Toast.LENGTH_LONG);
	toast.show();
}
private void setOldBootDensity()
{
	try {
		// MODE_PRIVATE replaces any earlier mod.sh, so only the last written script runs.
		OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
		StringBuilder combined = new StringBuilder();
		// The steps remount /system read-write, move the current build.prop aside as
		// build.prop.new, and copy the backup through a temporary file. The script then sets 644,
		// deletes itself and reboots.
		combined.append("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
		combined.append("mv /system/build.prop /system/build.prop.new\n");
		combined.append("cat /system/build.prop.backup > /system/build.prop.bu\n");
		combined.append("mv /system/build.prop.bu /system/build.prop\n");
		combined.append("sleep 2\n");
		combined.append("chmod 644 /system/build.prop\n");
		combined.append("rm -r /data/data/com.calrotor.lcd_density_changer/files/mod.sh\n");
		combined.append("reboot\n");
		out.write(combined.toString());
		out.close();
	} catch (IOException e) {
		Log.e(TAG, "error: "+e.getMessage(), e);
	}
}
private void setNewBootDensity()
{
	try {
		OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
		StringBuilder combined = new StringBuilder();
		combined.append("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
		// Unlike the restore script, this one puts the new build.prop back in place and does not
		// reboot.
		combined.append("mv /system/build.prop.new /system/build.prop\n");
		combined.append("chmod 644 /system/build.prop\n");
		combined.append("rm -r /data/data/com.calrotor.lcd_density_changer/files/mod.sh\n");
		out.write(combined.toString());
		out.close();
	} catch (IOException e) {
		Log.e(TAG, "error: "+e.getMessage(), e);
	}
}
 
private void runScript()
{
	try
	{
		    // Because of &&, the script runs only if chmod succeeds. chmod fails when mod.sh is
		    // missing.
		    Process myproc = Runtime.getRuntime().exec(new String[] { "su", "-c", "chmod 700 /data/data/com.calrotor.lcd_density_changer/files/mod.sh && /data/data/com.calrotor.lcd_density_changer/files/mod.sh" });
		    BufferedReader in = new BufferedReader(new InputStreamReader(myproc.getInputStream()));
		    StringBuilder builder = new StringBuilder();
		    String line;
		    String newline = System.getProperty("line.separator");
		    // readLine returns null only when the process closes its output, so this loop waits
		    // for the script to finish before destroy is called.
		    while ((line = in.readLine()) != null) {
		        builder.append(line);
		        builder.append(newline);
		    }
		    myproc.destroy();
		    Log.d(TAG, "Result of the command:");          
		    Log.d(TAG, builder.toString());
		    
		}
		catch (Exception e)
		{
		    Log.e(TAG, "error: "+e.getMessage(), e);
		}
}

public void onClick(View button)
{
	// The buttons are told apart by reference to the two fields set in onCreate.
	if (button == ok)
	{
		setNewBootDensity();
		runScript();
		finish();
	}
	else if (button == cancel)
	{
		new AlertDialog.Builder(this).setMessage("重启之前分辨率设置").setPositiveButton("确定", null).setTitle("第一次使用").show();
		// mod.sh still holds the restore script written in onCreate, so Cancel reverts the density
		// and reboots.
		runScript();
	}
	
}

}
