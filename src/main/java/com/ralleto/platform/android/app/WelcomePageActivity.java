/*
 * Shows a timed splash screen before ServerListActivity for package types 1, 4, 9 and 10, and goes
 * straight to the server list for any other type. The splash waits about one second on a
 * background thread, then starts the server list and finishes itself. While the system auto-rotate
 * setting is off, the splash is held in portrait, and the hold is released when it pauses.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.ImageView;

import com.torlalix.torlalix.R;
import com.ralleto.platform.android.NuApplication;

public class WelcomePageActivity extends Activity{
	
	private ImageView imageview;
	private NuApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		app = (NuApplication) this.getApplication();
		
		// only these package types show a splash screen before the server list
		if (NuApplication.packageType == 1 || NuApplication.packageType == 4 ||
				NuApplication.packageType == 9 || NuApplication.packageType == 10) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.welcome_page);
        imageview = (ImageView) findViewById(R.id.welcome_page_logo);
        
        // Reads the system auto-rotate setting, treating a missing value as 0 (off).
        int autoRotate =  Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if(autoRotate==0 )
		//set screen orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	
		// This reads the configuration in effect now, which can still be landscape just after
		// portrait was requested. Type 9 sets no image in either branch, so the view stays as the
		// layout defines it.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){  // orientation is portrait
			if (NuApplication.packageType == 1)
				imageview.setBackgroundResource(R.drawable.welcome_page_768x1024);
			else if (NuApplication.packageType == 4)
				imageview.setBackgroundResource(R.drawable.welcome_page_640x920_netgear);
			else if (NuApplication.packageType == 10) {
				// Type 10 uses one logo for both orientations, scaled to fit inside the view
				// rather than set as a background.
				imageview.setImageResource(R.drawable.welcome_logo);
				imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		} else {
			if (NuApplication.packageType == 1)
				imageview.setBackgroundResource(R.drawable.welcome_page_1024x768);
			else if (NuApplication.packageType == 4)
				imageview.setBackgroundResource(R.drawable.welcome_page_920x640_netgear);
			else if (NuApplication.packageType == 10) {
				imageview.setImageResource(R.drawable.welcome_logo);
				imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
        
		
		
	      // The wait runs off the UI thread so onCreate can return and the splash can draw. The
	      // finally block closes the splash even if the sleep is interrupted, but in that case the
	      // server list is not started.
	      Thread WelcomeScreen = new Thread() {
	          @Override
	         public void run() {
	            try {
	               sleep(1000);
	               startActivity(new Intent(getApplicationContext(), ServerListActivity.class));
	            } catch (InterruptedException e) {
	            	e.printStackTrace();
	            } finally {
	            	WelcomePageActivity.this.finish();
	            }
	         }
	      };
	      WelcomeScreen.start();
		} else {
			startActivity(new Intent(getApplicationContext(), ServerListActivity.class));
			finish();
		}
	}
	
	
	@Override
	public void onBackPressed() {

			// Back ends the whole process instead of only closing this screen.
			System.exit(0);


	
	  super.onBackPressed();
	}
	
	
	@Override
	public void onPause() {
    super.onPause();
    
    	//set screen orientation
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    super.onConfigurationChanged(newConfig);

	    // Re-applies the portrait hold on each configuration change while auto-rotate is off;
	    // otherwise the earlier request is left as it is.
	    int autoRotate =  Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	    if(autoRotate==0)

	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

}
