/*
 * Main screen of the app: its button toggles the background service Thing2 on and off once
 * RECORD_AUDIO is held, and around that it shows in-house app promotions and third-party ads.
 * onCreate sets up the AdMob, Unity and Flurry SDKs and starts a background fetch of a remote
 * fullscreen promotion. After five seconds it falls back to a bundled promotion if none was shown.
 * The toggle state lives in the shared preference "running": PermissionsOK flips it and
 * refreshInfoOnOff reads it to pick the button image. The flags paused, showedOffline and
 * showedFromInternet are shared by the timer, the fetch task and the dialogs, so at most one
 * fullscreen promotion appears per activity instance.
 */
package us.FenraRex.ClapToFindPhone2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AccountMainActivity extends Activity {
    /**
     * Ad unit used for the interstitial created in onCreate. admob below is the app id passed to
     * MobileAds.initialize, and unity is the game id passed to UnityMonetization.initialize.
     */
    public static final String admobAds = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String admob = "YOUR_ADMOB_APP_ID";
    public static final String unity = "YOUR_UNITY_GAME_ID";
    // Ads are only shown after this moment (epoch millis)
    public static final long adsStart = 1558641600000l;

    public static final String flurry = "YOUR_FLURRY_API_KEY";
    /**
     * Same object as the activity; the fetch task casts it back to Activity to check isFinishing.
     */
    private Context context = this;
    private ImageView open;
    private ImageView settings;
    /**
     * True between onPause and onResume; fullscreen promotions are skipped while it is set.
     */
    private boolean paused = false;
    /**
     * Package-private preferences holding the OpeningFirstTime, rate and running flags.
     */
    private SharedPreferences prefs;
    private ProgressDialog progress;
    private InterstitialAd mInterstitialAd;
    /**
     * Parallel to houseIcons: index i of one matches index i of the other, so both arrays must
     * keep the same length and order.
     */
    public static final String[] housePackages = new String[]{
            "com.PrimeGames.ChocolateCigarette",
            "com.PrimeGames.GhostDetector",
            "com.PrimeGames.ClapPhoneFinder",
            "com.PrimeGames.StunGun",
            "com.PrimeGames.CatLaser"
    };
    public static final int[] houseIcons = new int[]{
            R.drawable.other5,
            R.drawable.other4,
            R.drawable.other6,
            R.drawable.other1,
            R.drawable.other2
    };
    public static final String privacyPolicy = "https://privacy.example/policy";


    /**
     * Only after adsStart: the AdMob interstitial is preferred and the Unity "video" placement is the
     * fallback. If neither is ready, nothing is shown.
     */
    private void ads() {
        if (System.currentTimeMillis() > adsStart) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");

                // Only SHOW_AD content is cast and shown; any other content type is passed over
                // without showing anything.
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent show = (ShowAdPlacementContent) placementContent;
                    show.show(this, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once ads are active, a ready Unity video delays leaving. The activity then finishes in
        // onAdFinished, whatever the finish state, instead of through the default back handling.
        if (System.currentTimeMillis() > adsStart) {
            if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");

                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent show = (ShowAdPlacementContent) placementContent;
                    show.show(this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String placementId) {
                        }

                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                            finish();
                        }
                    });
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Returns false on the first permission not granted. Below API 23, or with a null context or
     * permission list, it returns true without checking, since runtime grants only exist from API
     * 23 on.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches checkPermi. The grant state is re-read rather than taken from
        // grantResults; if access is still missing, or the request was cancelled and the list is
        // empty, an ad is shown instead.
        if (requestCode == 1 && permissions.length > 0 && hasPermissions(context, permissions)) {
            PermissionsOK();

        } else {
            ads();
        }
    }

    /**
     * From API 23 up, a missing RECORD_AUDIO is requested and the answer arrives in
     * onRequestPermissionsResult; when it is already held, PermissionsOK runs at once.
     */
    private void checkPermi() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            String permissions[] = {Manifest.permission.RECORD_AUDIO};
            if (!hasPermissions(context, permissions)) {
                requestPermissions(permissions,
                        1);
            } else {
                PermissionsOK();
            }
        } else {
            // permissions are granted at install time before Android 6.0
            PermissionsOK();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        prefs = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);
        // Window features must be requested before setContentView, which follows below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MobileAds.initialize(this, admob);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admobAds);
        // One interstitial is loaded ahead of time so ads() can show it without waiting.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
                                          @Override
                                          public void onAdClosed() {
                                              // A shown interstitial is used up, so a new one is
                                              // loaded as soon as it closes.
                                              mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                          }
                                      }
        );
        // A null listener and test mode off.
        UnityMonetization.initialize(this, unity, null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurry);

        setContentView(R.layout.account_main);


        // The loading dialog stays up until the fetched promotion is shown or the five-second
        // timer fires; both dismiss it and ignore any error from a dialog that is already gone.
        progress = ProgressDialog.show(AccountMainActivity.this, "Loading", "", true);

        // The execute argument is not read by doInBackground.
        new ShowFullscreenHouseAds().execute("");
        // Fallback after 5000 ms: if the fetch task has not shown its promotion by then, the
        // bundled one is shown, and showedOffline then keeps a late fetch result from showing a
        // second one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable()) {
                    Toast.makeText(context, "Turn on the Internet to enjoy all features of the app", Toast.LENGTH_LONG).show();
                }
                try {
                    progress.dismiss();
                } catch (Exception e) {

                }
                if (!showedFromInternet) {
                    showOfflineAds();
                }
            }
        }, 5000);


        open = findViewById(R.id.click_ok);
        settings = findViewById(R.id.click_settings);
        open.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

        // The first click goes straight to the permission check. Later clicks show the rating
        // prompt first, until it is accepted: yes opens the store page and stores rate=true
        // without toggling, and no goes on to the permission check.
        if (prefs.getBoolean("OpeningFirstTime", true)) {
        checkPermi();
        } else {
        if (!prefs.getBoolean("rate", false)) {
        new AlertDialog.Builder(AccountMainActivity.this.context)
        .setTitle("Rating question")
        .setMessage("Can you help us by giving us a good rating on Google Play?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int whichButton) {
        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        startActivity(intent);
        } catch (Exception e) {
            // Reached when no app can open the market link, which makes startActivity throw; an ad
            // is shown instead.
            ads();
        }
        prefs.edit().putBoolean("rate", true).commit();
        }})
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int which) {
        checkPermi();
        }
        }).show();
        } else {
        checkPermi();
        }
        }
        // Written on every click, so from the second click on the rating branch applies.
        prefs.edit().putBoolean("OpeningFirstTime", false).commit();
        }
        });
        settings.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {


        Intent i = new Intent(getApplicationContext(), AccountOptionsActivity.class);
        startActivity(i);
        }
        });
        // Fill up to four slots with house apps that are not installed yet
        int place1 = -1;
        int place2 = -1;
        int place3 = -1;
        int place4 = -1;
        // Slots are filled in array order with the first four packages that are not installed.
        // Example: with index 1 installed, slots one to four get indices 0, 2, 3 and 4; with all
        // five uninstalled, index 4 gets no slot. Unfilled slots stay as the layout defines them.
        for (int i = 0; i < housePackages.length; i++) {
            if (!isPackageInstalled(housePackages[i])) {
                if (place1 == -1) {
                    place1 = i;
                } else if (place2 == -1) {
                    place2 = i;
                } else if (place3 == -1) {
                    place3 = i;
                } else if (place4 == -1) {
                    place4 = i;
                }
            }
        }
        // With no uninstalled house app the whole otherApps view is hidden, and it keeps its space
        // in the layout.
        if (place1 == -1) {
            findViewById(R.id.otherApps).setVisibility(View.INVISIBLE);
        }
        if (place1 != -1) {
            // Copied to a final local so the click listener can capture it; the other slots do the
            // same.
            final int p1 = place1;

            ImageView other1 = findViewById(R.id.other1);
            other1.setImageResource(houseIcons[p1]);
            other1.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + housePackages[p1]));
        startActivity(intent);
        } catch (Exception e) {
            ads();
        }
        }
        });

        }
        if (place2 != -1) {
            final int p2 = place2;
            ImageView other12 = findViewById(R.id.other12);
            other12.setImageResource(houseIcons[p2]);
            other12.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + housePackages[p2]));
        startActivity(intent);
        } catch (Exception e) {
            ads();
        }
        }
        });

        }
        if (place3 != -1) {
            final int p3 = place3;
            ImageView other13 = findViewById(R.id.other13);
            other13.setImageResource(houseIcons[p3]);
            other13.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + housePackages[p3]));
        startActivity(intent);
        } catch (Exception e) {
            ads();
        }
        }
        });

        }
        if (place4 != -1) {
            final int p4 = place4;
            ImageView other14 = findViewById(R.id.other14);
            other14.setImageResource(houseIcons[p4]);
            other14.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {

        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + housePackages[p4]));
        startActivity(intent);
        } catch (Exception e) {
            ads();
        }
        }
        });

        }
    }

    /**
     * Flips the stored running flag and acts on the new value, so each granted click alternates
     * between start and stop. Example: false becomes true and openService runs; the next call sets
     * it back to false and stops Thing2.
     */
    private void PermissionsOK() {
        prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
        if (prefs.getBoolean("running", false)) {
            openService();
        } else {
            // The "stop" action is delivered through a start call first, and stopService follows.
            // It is a plain start on every API level: this screen is in the foreground, and a
            // service started with startForegroundService must not be stopped before it has
            // called startForeground.
            Intent service = new Intent(getApplicationContext(), Thing2.class);
            service.putExtra("action", "stop");
            startService(service);
            stopService(service);
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels this app's notification with id 5; any failure here, such as a null
                // manager, is ignored.
                nm.cancel(5);
            } catch (Exception e) {

            }
            Toast.makeText(context, "Detection stopped", Toast.LENGTH_LONG).show();
        }
        // Runs on both paths. After openService the activity is already finishing, so the new
        // image matters mainly on the stop path.
        refreshInfoOnOff();
    }

    /**
     * Starts Thing2 with action start, through startForegroundService from API 26 up. It then
     * sends the user to the home screen and finishes this activity.
     */
    private void openService() {
        Intent service = new Intent(getApplicationContext(), Thing2.class);
        service.putExtra("action", "start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            // pre-O behavior.
            startService(service);

        }

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        Toast.makeText(context, "Clap hands to turn on the alarm", Toast.LENGTH_LONG).show();

        finish();
    }

    /**
     * run1 is shown while running is true, and run_on while it is false.
     */
    private void refreshInfoOnOff() {
        if (prefs.getBoolean("running", false)) {
            open.setImageResource(R.drawable.run1);
        } else {
            open.setImageResource(R.drawable.run_on);
        }
    }

    @Override
    protected void onResume() {
        paused = false;
        try {
            refreshInfoOnOff();
        } catch (Exception e) {

        }
        super.onResume();
    }

    /**
     * Set on the first call of showOfflineAds even while paused, so the bundled promotion is tried
     * at most once per activity instance.
     */
    boolean showedOffline = false;

    private void showOfflineAds() {
        if (!showedOffline) {
            showedOffline = true;
            // Example: nextInt(5) picks an index from 0 to 4. If that app is already installed, an
            // ad is shown instead of another index being tried.
            int p = (new Random()).nextInt(housePackages.length);
            if (!paused) {
                if (!isPackageInstalled(housePackages[p])) {
                    showFullscreen(null, housePackages[p], houseIcons[p]);
                } else {
                    ads();
                }
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false.
     */
    private boolean isPackageInstalled(String p) {
        try {
            getPackageManager().getPackageInfo(p, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Set by every showFullscreen call, fetched or bundled, even one skipped because of paused;
     * the five-second timer then leaves the bundled promotion out.
     */
    private boolean showedFromInternet = false;

    /**
     * bitmap is shown when non-null, otherwise the drawable staticRes. The dialog can't be
     * cancelled with back, so it closes only by tapping the image, which also opens the store
     * page, or the clos view.
     */
    private void showFullscreen(Bitmap bitmap, final String packageName, int staticRes) {
        try {
            progress.dismiss();
        } catch (Exception e) {

        }
        showedFromInternet = true;
        if (!paused) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setView(getLayoutInflater().inflate(R.layout.house_fullscreen, null));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();

            // The custom layout's views are looked up after show(), when the dialog's content
            // exists.
            ImageView block = dialog.findViewById(R.id.full);
            if (bitmap != null) {
                block.setImageBitmap(bitmap);
            } else {
                block.setImageResource(staticRes);
            }
            block.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        startActivity(intent);
        } catch (Exception e) {
            ads();
        }
        dialog.dismiss();
        }
        });
            ImageView exit = dialog.findViewById(R.id.clos);
            exit.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        dialog.dismiss();
        }
        });
        }
    }

    /**
     * Background fetch of the remote promotion. doInBackground returns true on error, and
     * onPostExecute on the main thread shows either the fetched image or the bundled fallback.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
        private String packageName;
        private Bitmap bitmap;

        /**
         * Catches any Exception, unlike the activity's method of the same name, so any failure
         * counts as not installed.
         */
        private boolean isPackageInstalled(String p) {
            try {
                context.getPackageManager().getPackageInfo(p, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // error starts true and is cleared only once the text download succeeds. The later
            // steps set it again when the app is installed, the activity is finishing or no image
            // arrives.
            boolean error = true;
            String data = null;
            try {
                URL url = new URL("http://ads.example/house/fullscreenad.html");

                data = downloadUrl(url);
                error = false;
            } catch (Exception e) {

            }
            try {
                if (data != null) {
                    // The package name is the text before the first question mark. Example:
                    // "com.a.b?x=1" gives "com.a.b"; text without a question mark is taken whole.
                    packageName = data.split("\\?")[0];
                    if (!isPackageInstalled(packageName)) {
                        // isFinishing is checked first, so no image download runs for an activity
                        // that is closing.
                        if (!(((Activity) context).isFinishing())) {
                            if (data != null) {
                                if (!(((Activity) context).isFinishing())) {
                                    bitmap = getBitmapFromURL("http://ads.example/house/fullscreenad.jpg");
                                    // Without an image the offline house ad is shown instead.
                                    error = bitmap == null;
                                }
                            }
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                }
            } catch (Exception | Error e) {

            }


            return error;
        }

        @Override
        protected void onPostExecute(Boolean error) {
            super.onPostExecute(error);
            if (!error) {
                // The activity may have finished during the download, for example after
                // openService, so nothing is shown on it then. Nor is anything shown once the
                // five-second timer has shown the offline ad.
                if (!(((Activity) context).isFinishing()) && !showedOffline) {
                    showFullscreen(bitmap, packageName, 0);
                }
            } else {
                // Failure path. showOfflineAds has its own once-only flag, so a fallback the timer
                // has already shown is not repeated.
                if (!(((Activity) context).isFinishing())) {
                    showOfflineAds();
                }
            }
        }

        /**
         * Returns null on any exception. decodeStream also yields null for data that is not an
         * image, and either null sets error in doInBackground.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Joins all lines without their line breaks; example: "abc", a newline, then "def" yields
         * "abcdef". The reader is closed in finally even if reading fails, and the IOException
         * then reaches doInBackground, which leaves data null.
         */
        private String downloadUrl(URL url) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String builder = "";
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    builder += line;
                }
            } finally {
                reader.close();
            }
            return builder;
        }

    }
}
