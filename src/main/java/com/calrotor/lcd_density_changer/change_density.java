/*
 * Main screen for viewing and changing the display density through root shell scripts. onCreate
 * records the current density, checks whether a copy of /system/build.prop already has
 * ro.sf.lcd_density, and stores initial settings on first launch. The two buttons check the typed
 * value, set the shared command field and start run() on a worker thread behind a progress dialog.
 * run() writes mod.sh into the app's files directory, runs it with su, then signals the handler,
 * which closes the dialog on the main thread. Densities live in default shared preferences under
 * current_density, saved_density and default_density.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class change_density extends Activity implements Button.OnClickListener, Runnable {

	private static final String DIR ="/data/data/com.calrotor.lcd_density_changer/files/";
	private static final String COPY_BUILD_PROP = "/data/data/com.calrotor.lcd_density_changer/files/build.prop";
	private static final String SOURCE_BUILD_PROP = "/system/build.prop";
	private static final int TEST = 0;
	private static final String TAG = "LCD Density Changer";
	private Button btChange,btPreview;
	private EditText editfield;
	private TextView currentValue, savedValue;
	int densityDPI;
	/**
	 * Selects what run() does: 0 previews, 1 saves and 2 restores the saved density. It is set on
	 * the main thread before the worker starts, and the handler reads it again after the worker
	 * finishes.
	 */
	private int command = 0;
	private int newDensity;
	
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	String test;
	private boolean test_passed;
	/**
	 * Chooses whether saving to build.prop edits an existing density line or inserts a new one.
	 * Set in onCreate.
	 */
	private boolean hasDensityParameter = true;
	private boolean testResult = false;
	private ProgressDialog progressDialog; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		currentValue = (TextView) findViewById(R.id.current_value);
		savedValue = (TextView) findViewById(R.id.saved_value);
		editfield = (EditText) findViewById(R.id.editfield);

		btChange = (Button) findViewById(R.id.btChange);
		btChange.setOnClickListener(this);
		btPreview = (Button) findViewById(R.id.btPreview);
		btPreview.setOnClickListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = prefs.edit();

		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDPI must be set before firstTimeUsage and getSavedDensity run, because both fall
        // back to it.
        densityDPI = metrics.densityDpi;
        editor.putInt("current_density", metrics.densityDpi);
        editor.commit();
        
		File directory = new File(DIR);
		// The files directory must exist before HasDensityParameter copies build.prop into it.
		// mkdir just returns false when the directory is already there.
		directory.mkdir();
		
        hasDensityParameter = HasDensityParameter();   
        
        firstTimeUsage();      
        
        currentValue.setText(" " + densityDPI);
        savedValue.setText(" " + getSavedDensity());

	} 
	
	public void onClick(View v) {
        String value = editfield.getText().toString();
        // Only values that pass checkValue reach parseInt, so parseInt cannot throw here. Each
        // button sets command before starting the worker, because run() reads it to pick its
        // branch.
        if(checkValue(value)) {
        	newDensity = Integer.parseInt(value);
			if (v == btPreview) {
				command = 0; // preview
				progressDialog = ProgressDialog.show(change_density.this, "Switching to new density setting", "Please wait ... ", true);
				Thread thread =  new Thread(change_density.this);
				thread.start();
			}

			if (v == btChange) {
				command = 1; // change/save
				progressDialog = ProgressDialog.show(change_density.this, "Saving density setting", "Please wait ... ", true);
				Thread thread =  new Thread(change_density.this);
				thread.start();
				// The saved label is updated right away from the field, before the worker has
				// stored the value.
				savedValue.setText(" " + editfield.getText());
			}
        }
        else {
        	new AlertDialog.Builder(this)
    		.setMessage("Enter a value between 90 and 280")
    		.setPositiveButton("OK", null)
    		.show();
        }
	} 	
	
	/**
	 * Runs on the worker thread. Any IOException from writing the script or creating the marker
	 * file is swallowed. The handler is still signalled, so the progress dialog is always
	 * dismissed.
	 */
	public void run() {
    	try {
        if (command == 0){	// preview
        		// Preview sets the qemu.sf.lcd_density property and then tries to stop
        		// system_server four ways: busybox or the plain tools, each by name or by the PID
        		// taken from ps.
        		OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
        		out.write("setprop qemu.sf.lcd_density "+newDensity 
        			+"\nbusybox killall system_server"
        			+"\nbusybox kill $(ps | grep system_server | tr -s ' ' | cut -d ' ' -f2)"
        			+"\nkillall system_server"
        			+"\nkill $(ps | grep system_server | tr -s ' ' | cut -d ' ' -f2)");
        		out.close();
        	runScript();
        }
        if (command == 1) 	// change / save permanent
        {
        	// The new density is always stored in preferences. build.prop is rewritten only when
        	// the save_to_system preference is on.
        	setSavedDensity(newDensity);
        	if(prefs.getBoolean("save_to_system", false)) {
        		runScript(hasDensityParameter);
        		// Tells BootCompletedIntentReceiver to open BootMonitor on the next boot.
        		if(prefs.getBoolean("bootmonitor", false)) new File(DIR + "changed").createNewFile();
        	}
        }
        if (command == 2)	// back to saved density changes
        {
	        	// Restores by setting the property to the stored saved density, or to the current
	        	// density if none is saved, and then killing system_server.
	        	OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
	    		out.write("setprop qemu.sf.lcd_density "+getSavedDensity() 
	    			+"\nbusybox killall system_server");
	    		out.close();
	    	runScript();
        }
		}catch (IOException e) {}
    	
    	handler.sendEmptyMessage(0);
    	}

    
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch the
     * dialogs. It reads command only after the worker has finished.
     */
    private Handler handler = new Handler (){
		public void handleMessage(Message msg){
			progressDialog.dismiss();
			// The reboot notice appears only for a save with save_to_system turned on.
			if (command == 1 && prefs.getBoolean("save_to_system", false))
	    	new AlertDialog.Builder(change_density.this)
			.setMessage("Your density setting is saved as the device density. On the next reboot your device will be started with this density.")
			.setPositiveButton("OK", null)
			.show();
			
		}
	};
	
	/**
	 * Writes a script that remounts /system read-write, moves build.prop to build.prop.backup and
	 * rebuilds build.prop from the backup with sed. It then sets the mode to 644, deletes the
	 * script itself, and finally runs it.
	 */
	private void runScript(boolean hasDensityParameter)
	  {
		try {
			OutputStreamWriter out = new OutputStreamWriter(openFileOutput("mod.sh", MODE_PRIVATE));
			if(hasDensityParameter) 	// existing parameter should be edited
			{
			out.write("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system"
				+"\nrm -r /system/build.prop.backup"
				+"\nmv /system/build.prop /system/build.prop.backup"
				+"\nsleep 2"
				+"\ncat /system/build.prop.backup | busybox sed -e 's/^ro\\.sf\\.lcd\\_density.*$/ro\\.sf\\.lcd\\_density\\="+newDensity
				+"/g' > /system/build.prop"   ///// replace
				+"\nchmod 644 /system/build.prop"
				+"\nrm -r /data/data/com.calrotor.lcd_density_changer/files/mod.sh");
			}
			else			// no existing parameter
			{
				out.write("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system"
				+"\nrm -r /system/build.prop.backup"
				+"\nmv /system/build.prop /system/build.prop.backup"
				+"\nsleep 2"
				+"\ncat /system/build.prop.backup | busybox sed '1 i ro.sf.lcd_density="+newDensity 
				+"' > /system/build.prop "   ///// insert
				+"\nchmod 644 /system/build.prop"
				+"\nrm -r /data/data/com.calrotor.lcd_density_changer/files/mod.sh");
				}
			out.close();
		}catch (IOException e) {return;}	
		// runScript reads the script's output until it ends. That keeps the worker, and so the
		// progress dialog, waiting for the script.
		runScript();
	  }
	
	/**
	 * Runs mod.sh as root through su -c, first making it executable. The && means the script runs
	 * only if chmod succeeds. The method blocks until the process closes its output, then logs
	 * what it printed. Any exception is logged, not thrown.
	 */
	static void runScript() 
	  {	
		try {   
			Process myproc = Runtime.getRuntime().exec(new String[] {"su","-c","chmod 700 /data/data/com.calrotor.lcd_density_changer/files/mod.sh && /data/data/com.calrotor.lcd_density_changer/files/mod.sh"});
			BufferedReader reader=new BufferedReader(new InputStreamReader(myproc.getInputStream()));
			StringBuilder sb = new StringBuilder();
		    String line;
		    String newLine = System.getProperty("line.separator");

		    while ((line = reader.readLine()) != null) {
		        sb.append(line);
		        sb.append(newLine);
		    }
		    myproc.destroy();
		    Log.d(TAG,"Result of the command:");					    
		    Log.d(TAG,sb.toString());		    

		}
		catch(Exception e){Log.e(TAG, "error: " + e.getMessage(), e);}
	  }

	  /**
	   * Accepts only integers from 90 to 280 inclusive. "160" passes; "85" and "300" fail. Text
	   * that does not parse, including an empty field, fails through the caught exception.
	   */
	  private boolean checkValue(String valueString)
	  {
		    boolean result = false;
		    try
		    {
		      int value = Integer.parseInt(valueString);
		      result = 90 <= value && value <= 280;
		    } catch (Exception e) {
		    }
		    return result;
	  } 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.menu, menu);
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          switch(item.getItemId()) {
               case R.id.menu_help:
            	 startActivity(new Intent(this, Help.class));
                 return true;
              case R.id.menu_settings:
                    startActivity(new Intent(this, Settings.class));
                    return true;
              case R.id.menu_default:
            	  // Fills the field with the stored default density without applying it. The user
            	  // still has to press a button.
            	  editfield.setText(Integer.toString(getDefaultDensity()));            	  
                    return true;
              case R.id.menu_previous:
            	  backToSavedDensity();
            	  return false;
              case R.id.menu_uninstall:
            	  uninstall(true);
                    return true;              
              case R.id.menu_about:
                  startActivity(new Intent(this, About.class));
                  return true;              
          }
          return false;
    }
    
    /**
     * Asks for confirmation first. OK sets the system compatibility_mode setting to 1 and then
     * opens the platform's uninstall screen for this package. Cancel with normalUninstallation
     * false stores the current density as the default.
     */
    private void uninstall(boolean normalUninstallation) {
    	String message;
        if(normalUninstallation)
        	message = "Uninstall LCD Density Changer? \n \nPlease restart the device "
        		+ "manually after uninstallation.";    
        else
        	message = "Uninstall LCD Density Changer? "
        		+ "(money will be refunded if you unistall it in the first 24 hours after installation)";
        	
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
             android.provider.Settings.System.putInt(change_density.this.getContentResolver(), "compatibility_mode", 1);            	
              Uri packageURI = Uri.parse("package:com.calrotor.lcd_density_changer");
     		  Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
     		  startActivity(uninstallIntent);
             }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
                 if(!normalUninstallation) setDefaultDensity();
            }
        });
       AlertDialog alert = alt_bld.create();
       alert.show();
   }
    
	/**
	 * Copies /system/build.prop into the files directory and scans the copy for any line
	 * containing ro.sf.lcd_density. Returns true on a match and false once all lines are read. A
	 * read error during the scan also ends in false, while failing to open the copy returns true.
	 */
	private boolean HasDensityParameter(){
		copyfile(SOURCE_BUILD_PROP,COPY_BUILD_PROP);
			try {
				FileInputStream in = openFileInput("build.prop");
				if (in != null) {
				  InputStreamReader input = new InputStreamReader(in);
				  BufferedReader buffreader = new BufferedReader(input);
				  String line;
				  try {
				    while (( line = buffreader.readLine()) != null) {
				          if(line.contains("ro.sf.lcd_density")) { in.close(); return true; }
				    }
				  } catch (IOException e) {
				    e.printStackTrace();
				   }
				}				
				in.close();				
				return false;
			} catch (FileNotFoundException e) {
				Log.v(TAG,"file not found: " +e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}			
			    return true;
	}
        
	/**
	 * Copies in 1 KB chunks and overwrites dtFile. Errors are only logged, so the caller cannot
	 * tell whether the copy happened.
	 */
	private void copyfile(String srFile, String dtFile){
  		  try{
  		  File f1 = new File(srFile);
  		  File f2 = new File(dtFile);
  		  InputStream in = new FileInputStream(f1);
  		  
  		  //Create the target file if it doesn't exist.
  		  f2.createNewFile();
  		  OutputStream out = new FileOutputStream(f2);

  		  byte[] buf = new byte[1024];
  		  int len;
  		  while ((len = in.read(buf)) > 0){
  		  out.write(buf, 0, len);
  		  }
  		  in.close();
  		  out.close();
        }
        catch(FileNotFoundException ex){
        Log.v(TAG, "FileNotFoundException: " +ex.getMessage() +" in the specified directory.");
        }
        catch(IOException e){
        Log.v(TAG, "IOException: " +e.getMessage());
               }
             } 
 
  private void doTest() {
    Intent i = new Intent();
    i.setClassName( "com.calrotor.lcd_density_changer", 
    "com.calrotor.lcd_density_changer.TestDevice");
    i.putExtra("hasDensityParameter", hasDensityParameter);
    startActivityForResult( i, TEST );    
    }
    
	  /**
	   * Handles the TEST result. A false or missing "Test" extra shows a warning; its OK button
	   * runs Initializations, disables saving and records test_passed as false. A true result
	   * records test_passed as true and runs Initializations.
	   */
	  @Override
	  protected void onActivityResult( int requestCode, int resultCode, Intent i )
	  {
	    super.onActivityResult(requestCode, resultCode, i);
	    switch( requestCode ){
	      case TEST:
	        if( resultCode == RESULT_OK )
	        {
	          testResult = i.getBooleanExtra("Test", false);
	          if(!testResult) 
	        	  {
	        	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	      	        alt_bld.setMessage("The test results suggest that for this device it is *not* possible"+
	      	        		" to save the density settings permanently. Temporarily changes can be done without any problem."+ 
	      	        		" \n\n Use this app at your own risk. The author doesn't take any responsibility"+ 
	      	        		" for any damage of your device.\n\n Read the help for important information")
	      	        .setCancelable(false)
	      	        .setTitle("Test partly failed")
	      	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	      	        public void onClick(DialogInterface dialog, int id) {
	      	            	Initializations();
	      	                btChange.setEnabled(false);
	      	                savedValue.setEnabled(false);
	      	                test_passed = false;
	      	                editor.putBoolean("test_passed", false);
	      	    	        editor.commit();
	      	             }
	      	        });
	      	       AlertDialog alert = alt_bld.create();
	      	       alert.show();
	        	    }
	          else {
	        	    new AlertDialog.Builder(this)
	        		.setMessage("Test OK\n\nUse this app at your own" + 
	      	    			" risk. The author doesn't take any responsibility for any damage of your" + 
	      	    			" device.\n\nMake sure you read the help information.")
	      	        .setPositiveButton("OK", null)
	        		.setTitle("First time usage (Test OK)")
	        		.show();
	        		test_passed = true;
	        		editor.putBoolean("test_passed", true);
	        	    editor.commit();
	        	    Initializations();
	          	}
	        }
	        break;
	    }
	  }  
 
  /**
   * A stored default density of 0 is taken to mean first launch. Initializations then stores the
   * display density, so later launches skip this block.
   */
  private boolean firstTimeUsage() {
	  boolean firstTime = false;
	  if( prefs.getInt("default_density",0) == 0){
		  
		  showDialog();
		  
		  Initializations();        		  
		  firstTime = true;
	  	}
	  return firstTime;
  }

  
  /**
   * The welcome dialog closes from its OK button, or through the back key since it is cancelable.
   */
  private void showDialog(){
      Dialog dialog = new Dialog(change_density.this,R.style.openingDialog);
      dialog.setContentView(R.layout.dialog_on_first_run);
      dialog.setCancelable(true); 
      dialog.setTitle("LCD Density Changer: Welcome");
      Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
      btnOK.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v) {
               dialog.dismiss();
        }     
       });
      dialog.show();
    }
  
  /**
   * Sets the system compatibility_mode setting to 0 and turns off save_to_system and compMode. It
   * then records the current density as both the default and the saved density, so saved_density
   * starts at the screen's present density.
   */
  private void Initializations(){
  	android.provider.Settings.System.putInt(this.getContentResolver(), "compatibility_mode", 0);
  	editor.putBoolean("save_to_system", false);
	editor.putBoolean("compMode", false);
	editor.commit();
      setDefaultDensity();
      setSavedDensity(densityDPI);
  }
  
  /**
   * Reuses the worker with command 2. The handler shows no extra notice for this branch.
   */
  private void backToSavedDensity() {
	command = 2; // set to saved density
	progressDialog = ProgressDialog.show(change_density.this, "Loading saved density", "Please wait ... ", true);
	Thread thread =  new Thread(change_density.this);
	thread.start();
  }
  
  
  private void setSavedDensity(int dens) {
		editor.putInt("saved_density", dens);
		editor.commit();
  }

  /**
   * Falls back to the current display density when nothing has been saved. For example, a 240 dpi
   * screen shows 240 before any save.
   */
  private int getSavedDensity() {
	  return prefs.getInt("saved_density", densityDPI);
  }

  private void setDefaultDensity() {
		editor.putInt("default_density", densityDPI);
		editor.commit();
  }

  private int getDefaultDensity() {
	  return prefs.getInt("default_density", densityDPI);
  }
}
