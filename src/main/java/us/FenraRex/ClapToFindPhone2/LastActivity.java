/*
 * A full-screen alarm, started by Thing2 when claps are heard, can vibrate in a repeating pattern,
 * loop the default ringtone at the stored music volume, and turn on the camera torch. Each of
 * these is switched by the prefs the settings screen writes. onCreate posts notification 1, whose
 * broadcast finishes the activity. onResume starts the outputs, and deactivateAlarm stops them and
 * cancels that notification, running on tap, on back and in onDestroy. The vibrator, player and
 * camera are static, and their null checks keep a resumed or recreated screen from starting a
 * second copy.
 */
package us.FenraRex.ClapToFindPhone2;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class LastActivity extends Activity {

	/**
	 * This is null while no vibration runs. onResume starts vibration only when it is null, and
	 * deactivateAlarm resets it.
	 */
	private static Vibrator vibrator;

	private static MediaPlayer mp;
    private static Camera cam;
    private static SharedPreferences prefs;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The screen stays on for as long as the alarm is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout b = new LinearLayout(this);
	    setContentView(b);
	    prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	    b.setBackgroundColor(Color.WHITE);
	    b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deactivateAlarm();
		  				// FLAG_ACTIVITY_NEW_TASK is set because the start comes from the
		  				// application context rather than from this activity.
		  				Intent myIntent = new Intent(getApplicationContext(), AccountMainActivity.class);
		  				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  				startActivity(myIntent);
		  				finish();
			}
		});
	    // Tapping the notification broadcasts this action, which closes the activity
	    IntentFilter iff = new IntentFilter("android.intent.CLOSE_ACTIVITY");
	    registerReceiver(mReceiver, iff);
	    Intent i = new Intent("android.intent.CLOSE_ACTIVITY");
	    // This is a broadcast with request code 0, matching the filter registered above.
	    PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, i, 0);
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(getString(R.string.app_name))
	    .setContentIntent(pIntent)
	            .setContentText("Click to turn off the alarm");
	    NotificationManager mNotificationManager =
	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // deactivateAlarm cancels the notification by this same id.
	    int id = 1;
	    mNotificationManager.notify(id, mBuilder.build());

	}
	
	@Override
	protected void onResume() {	 
		try{
	    wind = getWindow();
        // These flags let the alarm show over a locked screen and wake it.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		} catch (Exception e) {}
		  try {boolean isVibrating = prefs.getBoolean("vvivib",true) ;
		    if (isVibrating) {
		    	
				if (vibrator == null) {  
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// The pattern is no delay, 500 ms on, then 500 ms off. A repeat index of 0
					// loops the whole pattern until cancel() is called.
					long[] pattern = {0,500, 500};
					vibrator.vibrate(pattern, 0);
		    	}
		    	}
		    } catch (Exception e) {}
		  try {boolean isSound = prefs.getBoolean("ssssss", true);
		  	 if (isSound) {
		 		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 		// The default is the stream maximum, the same as the settings bar's default. Flags
		 		// of 0 show no volume UI.
		 		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("vvvvvvvvvvv", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
		 		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		  		if (mp == null) {
		  			// create returns a player that is already prepared, so start can follow at
		  			// once.
		  			mp = MediaPlayer.create(getApplicationContext(), alarmSound);
		  			mp.setLooping(true);
		  			mp.start();
		  		}
		  	 }
		  } catch (Exception e) {}
		  
		  try {boolean isCamera = prefs.getBoolean("flashs", false);
			  if (isCamera) 
			  	     turnOnFlashLight();
	        } catch (Exception e) {}
		  try {prefs.edit().putBoolean("running", false).commit();} catch (Exception e) {}
   		 try {
   	    NotificationManager manag = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manag.cancel(5); } catch (Exception e) {}
		super.onResume();
		
		}
	private void turnOnFlashLight(){
  	    boolean hasflash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		  // The cam null check stops a second resume from opening the camera again. Camera.open()
		  // with no arguments opens the first back-facing camera.
		  if (hasflash && cam == null) {
			  try {  if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			    	cam = Camera.open();
			    	Camera.Parameters p = cam.getParameters();
			        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			        cam.setParameters(p);
			        cam.startPreview();
			    }
			    } catch (Exception e) {} 
			  }
  }
   private void deactivateAlarm() {
	
  	 // Each step has its own try, so a field left null, for example when vibration was off, does
  	 // not skip the steps after it.
  	 try { vibrator.cancel();
       vibrator = null; } catch (Exception e) {}
  	 try {mp.stop();
       mp.release();
       mp = null;} catch (Exception e) {}
       try { if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			cam.stopPreview();
			cam.release();
			cam = null; } } catch (Exception e) {}
		 try {
	    NotificationManager manag = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         manag.cancel(1); } catch (Exception e) {}


  }
   @Override 
   public void onBackPressed() {
	   deactivateAlarm();
	   startActivity(new Intent(getApplicationContext(),AccountMainActivity.class)
       .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
	   super.onBackPressed();
   }
   private Window wind;
   BroadcastReceiver mReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
    	   // Finishing leads to onDestroy, which stops the alarm and unregisters this receiver.
    	   finish();
       }
   };
	@Override
	protected void onDestroy() {
		deactivateAlarm();
		// This balances the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
