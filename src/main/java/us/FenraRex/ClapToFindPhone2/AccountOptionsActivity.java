/*
 * A settings screen reads and writes the alarm options in the package-named SharedPreferences.
 * These are sound on or off, vibration, flash, music volume and clap count; LastActivity reads the
 * first four and Thing2 reads the clap count. onCreate restores each control from its stored key
 * before attaching that control's listener. From then on, every change is committed at once, and
 * most changes also call ads(). ads() shows a loaded interstitial, or else a ready Unity "video"
 * placement, once the clock is past AccountMainActivity.adsStart. The screen also fills up to four
 * icon slots with house apps that are not installed, each linking to its market page.
 */
package us.FenraRex.ClapToFindPhone2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class AccountOptionsActivity extends Activity {
	
    private ImageView back;
   
    private TextView clapsinfo;
	 private SeekBar vol;
	 private SeekBar cla;
	 private CheckBox soundCheck;
	 private CheckBox vibrationCheck;
	 private CheckBox flashCheck;
	 private SharedPreferences prefs;
	 /**
	  * Holds the activity itself, because inside the anonymous listeners below "this" would mean
	  * the listener and not the Context.
	  */
	 private Context context = this;
	 /**
	  * After each close, the listener set in onCreate loads a fresh ad so it can be shown again.
	  * onBackPressed swaps in a listener that finishes the activity instead of reloading.
	  */
	 private InterstitialAd mInterstitialAd;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the same file name and mode that LastActivity and Thing2 open, so all three
        // share the same keys.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Window features must be requested before setContentView, which comes at the end of this
        // setup block, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        // This starts the first load; later loads come only from onAdClosed.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
              mInterstitialAd.loadAd(new AdRequest.Builder().build());
          }
        });
        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);
        new FlurryAgent.Builder()
        .withLogEnabled(true)
        .withCaptureUncaughtExceptions(true)
        .build(this, "YOUR_FLURRY_API_KEY");
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.settings_activity);
        clapsinfo = findViewById(R.id.grgrgrfrf);
		cla = findViewById(R.id.juhdd);
		 vol = findViewById(R.id.gtrr);
 	
		 soundCheck = findViewById(R.id.brfr);
		 vibrationCheck = findViewById(R.id.brsfgrs);
		 flashCheck = findViewById(R.id.tdvrsrggrs);
        
		// soundCheck and the volume bar are restored before soundCheck's listener is attached, so setting the
		// stored state neither writes it back nor shows an ad. It needs vol, which is bound above.
		updateSoundInfo();
		soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("ssssss", isChecked).commit();
				 if (isChecked) {
					 ads();
					 vol.setVisibility(View.VISIBLE);
				 } else vol.setVisibility(View.GONE);
			}
		});
		 // Same order as for soundCheck: the state is set first and the listener is attached after.
		 boolean vibration = prefs.getBoolean("vvivib", true);
		if (vibration)
			vibrationCheck.setChecked(true);
		else vibrationCheck.setChecked(false);
		
		vibrationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("vvivib", isChecked).commit();
			}
		});
		// Without a flash unit, flashCheck is hidden and gets no listener, and the stored flash pref is
		// left as it is.
		boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (hasFlash) {
			boolean flash = prefs.getBoolean("flashs",false);
		if (flash)
			flashCheck.setChecked(true);
		else flashCheck.setChecked(false);
		
		flashCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)  {
  	  				// The runtime camera check runs only above API 22; older versions save the
  	  				// choice straight away.
  	  				if (Build.VERSION.SDK_INT >Build.VERSION_CODES.LOLLIPOP_MR1) {
  	  					String[] permissions = {Manifest.permission.CAMERA};
	  		  // requestPermissions returns at once and the choice is not saved here.
	  		  // onRequestPermissionsResult, matched by request code 1, writes the flag.
	  		  if (!hasPermissions(context, permissions)) 
					requestPermissions(permissions, 1);
						else {
							ads();
							prefs.edit().putBoolean("flashs", isChecked).commit();
						}	
			    } else {
			    	ads();
			    	prefs.edit().putBoolean("flashs", isChecked).commit();
			    }
			    return;	
  				} else {
  					// Turning flash off needs no permission, so it is saved directly.
  					ads();
  					prefs.edit().putBoolean("flashs", isChecked).commit();
  				}
			}
		});
		} else flashCheck.setVisibility(View.GONE);
		 AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	     // The bar's range is the device's music stream maximum, so the stored progress is a raw
	     // stream volume that LastActivity passes to setStreamVolume.
	     vol.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	     // With nothing stored, the default is full volume. Setting progress before the listener
	     // is attached means the restore neither writes back nor shows an ad.
	     vol.setProgress(prefs.getInt("vvvvvvvvvvv", vol.getMax()));
	     vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	            
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            
	            // This runs for every step of a drag, so each step commits the value and calls
	            // ads().
	            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	            	prefs.edit().putInt("vvvvvvvvvvv", progress).commit();
	            	ads();
	            }
	        });
	     // The clap count is stored as 1 to 3, and the bar holds it minus one. For example, a
	     // stored 2 gives progress 1 and the label "medium". A stored value outside 1 to 3 leaves
	     // the label as it is.
	     int clapValue = prefs.getInt("claps", 2);
	     
	     cla.setProgress(clapValue-1);
	     if (clapValue == 1)
	    	 clapsinfo.setText("Sensitivity: high");
	     else if (clapValue == 2)
	    	 clapsinfo.setText("Sensitivity: medium");
	     else if (clapValue == 3)
	    	 clapsinfo.setText("Sensitivity: low");

	        cla.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	            
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            
	            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	            	// Progress 0 becomes 1 clap, labelled "high". More claps are labelled as lower
	            	// sensitivity.
	            	int claps = progress+1;
	            	prefs.edit().putInt("claps", claps).commit();
	            	if (claps == 1)
	        	    	 clapsinfo.setText("Sensitivity: high");
	        	     else if (claps == 2)
	        	    	 clapsinfo.setText("Sensitivity: medium");
	        	     else if (claps == 3)
	        	    	 clapsinfo.setText("Sensitivity: low");
	        	     ads();
	            }
	        });
        back = findViewById(R.id.click_back);
        back.setOnClickListener(new OnClickListener() {

            @Override public void onClick(View v) {
               finish();

            }

         });
        // Pick up to four house apps that are not installed yet
        int place1 = -1;
        int place2 = -1;
        int place3 = -1;
        int place4 = -1;
        for (int a=0;a<AccountMainActivity.housePackages.length;a++) {
        	if (!(isPackageInstalled(AccountMainActivity.housePackages[a]))) {
        		if (place1 == -1)
        			place1 = a;
        		else if (place2 == -1)
        			place2 = a;
        		else if (place3 == -1)
        			place3 = a;
        		else if (place4 == -1)
        			place4 = a;
        	}
        }
        // When every house app is installed, the whole block is hidden. Any slot whose index stays
        // -1 gets no icon and no listener.
        if (place1 == -1) {
        	findViewById(R.id.aaa).setVisibility(View.INVISIBLE);
        }
        if (place1 != -1) {
        final int place = place1;
        		ImageView a1 = findViewById(R.id.otherApp1);
        		// houseIcons is indexed in step with housePackages, so the same index gives the
        		// matching icon.
        		a1.setImageResource(AccountMainActivity.houseIcons[place]);
        		a1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

			    		   try{
			    			   Intent intent = new Intent(Intent.ACTION_VIEW);
			    			   intent.setData(Uri.parse("market://details?id=" + AccountMainActivity.housePackages[place]));
			    			   startActivity(intent);
			    		   }catch(Exception e){
			    			   ads();
			    		   }
					}
				});
        } 
        if (place2 != -1) {
        final int place = place2;
		ImageView a1 = findViewById(R.id.otherApp2);
		a1.setImageResource(AccountMainActivity.houseIcons[place]);
		a1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

	    		   try{
	    			   Intent intent = new Intent(Intent.ACTION_VIEW);
	    			   intent.setData(Uri.parse("market://details?id=" + AccountMainActivity.housePackages[place]));
	    			   startActivity(intent);
	    		   }catch(Exception e){
	    			   ads();
	    		   }
			}
		});
		}
        if (place3 != -1) {
            final int place = place3;
    		ImageView a1 = findViewById(R.id.otherApp3);
    		a1.setImageResource(AccountMainActivity.houseIcons[place]);
    		a1.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {

    	    		   try{
    	    			   Intent intent = new Intent(Intent.ACTION_VIEW);
    	    			   intent.setData(Uri.parse("market://details?id=" + AccountMainActivity.housePackages[place]));
    	    			   startActivity(intent);
    	    		   }catch(Exception e){
    	    			   ads();
    	    		   }
    			}
    		});
            }
        if (place4 != -1) {
            final int place = place4;
    		ImageView a1 = findViewById(R.id.otherApp4);
    		a1.setImageResource(AccountMainActivity.houseIcons[place]);
    		a1.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {

    	    		   try{
    	    			   Intent intent = new Intent(Intent.ACTION_VIEW);
    	    			   intent.setData(Uri.parse("market://details?id=" + AccountMainActivity.housePackages[place]));
    	    			   startActivity(intent);
    	    		   }catch(Exception e){
    	    			   ads();
    	    		   }
    			}
    		});
            }

    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. Flags of 0
     * ask for no extra detail.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }
    
	
	/**
	 * Syncs soundCheck and the volume bar with the stored sound flag. The bar is shown only while sound is
	 * on.
	 */
	private void updateSoundInfo() {
		// With nothing stored, sound counts as on.
		boolean soundOption = prefs.getBoolean("ssssss", true);
		if (soundOption)  {
			soundCheck.setChecked(true);
			vol.setVisibility(View.VISIBLE);
		} else {
			soundCheck.setChecked(false);
			vol.setVisibility(View.GONE);
		}
	 }
	// Ads are only shown after a fixed point in time
	private void ads() {
		// This unbraced if governs the whole if/else below it, so before adsStart no ad of either
		// kind is shown. The interstitial comes first, and Unity is tried only when no
		// interstitial is loaded.
		if (System.currentTimeMillis() > AccountMainActivity.adsStart)
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
		if (UnityMonetization.isReady("video")) {
		    final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
		    // Content of any type other than SHOW_AD is skipped. It is shown with no listener, so
		    // nothing happens when it ends.
		    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
		        ((ShowAdPlacementContent) placementContent).show(this, null);
		    }
		} 
		}}
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() > AccountMainActivity.adsStart) {

		if (mInterstitialAd.isLoaded()) {
			// This listener replaces the reloading one from onCreate, so the activity finishes
			// when the ad closes.
			mInterstitialAd.setAdListener(new AdListener() { 

				@Override
				public void onAdClosed() {
					super.onAdClosed();
					finish();
				}
				
			});
			mInterstitialAd.show();
		} else {
		// Leaving waits for the end of whichever ad is shown. The normal back action runs only
		// when Unity has no ready video, or the video's content is not an ad to show.
		if (UnityMonetization.isReady("video")) {
		    final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
		    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
		        ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
		        	
		    		@Override
		    	    public void onAdStarted(String placementId) {

		    	    }
		        	@Override
		    	    public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
		    			finish();
		    	    }

		        });
		    } else super.onBackPressed();
		} else super.onBackPressed();
		}
		} 
	}
	/**
	 * Returns true below API 23, or when context or permissions is null, since no check is made
	 * then. Otherwise it returns false at the first permission not granted; for example, with
	 * CAMERA granted it returns true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
   	 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
   	  for (String permission : permissions) {
   	   if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
   	    return false;
   	   }
   	  }
   	 }
   	 return true;
   	}
	 @Override
	 public void onRequestPermissionsResult(final int requestCode, String[] permissions,
            int[] grantResults) {

	    	// On refusal, unchecking flashCheck fires its listener too, which writes false and calls ads()
	    	// again.
	    	// A cancelled request returns an empty list, which counts as refused.
	    	if (requestCode == 1 && permissions.length > 0 && hasPermissions(context, permissions)) {
				// hasPermissions rechecks the live grant state rather than reading grantResults.
				ads();
				prefs.edit().putBoolean("flashs", true).commit();
			} else {
				ads();
				prefs.edit().putBoolean("flashs", false).commit();
				flashCheck.setChecked(false);
			}

	    }
}
