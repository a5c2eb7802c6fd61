/*
 * Robolectric tests for the launcher screen: the full-screen loading dialog, the house-ad dialog
 * and the offline toast, the click_ok button that starts and stops Thing2 after RECORD_AUDIO is
 * granted, the rating prompt, and the row of house apps. Each test launches the activity the way
 * the launcher does. The activity's state is observed through the same private SharedPreferences
 * file it writes ("running", "rate"), through dialogs, toasts and started intents. A local
 * HouseAdServer answers the house-ad download. setUp makes the download run at once, and single
 * tests replace that executor to change the outcome.
 */
package us.FenraRex.ClapToFindPhone2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import houseadserver.HouseAdServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the package-named private preferences file, the same one the activity and the
     * service read, so values set here reach them and theirs can be checked here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private HouseAdServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts this server and tearDown stops it, so the downloads made by the
        // activity in each test are answered by it.
        server = new HouseAdServer().useAsProxy();
        // The house-ad download runs as soon as it is started, so its result is in before the timer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AccountMainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails early if the manifest's launcher entry is no longer AccountMainActivity,
        // because the tests launch the screen through that intent.
        assertEquals(AccountMainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so the dialogs and views
        // it makes on launch already exist when this returns.
        return Robolectric.buildActivity(AccountMainActivity.class, launcher).setup().get();
    }

    private static int imageRes(View view) {
        // The drawable's source resource id lets tests compare what an ImageView shows with
        // R.drawable values and with houseIcons entries.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The method is static and package-visible because AccountOptionsActivityTest reuses it. Each
     * name becomes an installed package in Robolectric's PackageManager, which is how the
     * house-app lists learn to skip it.
     */
    static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private String nextStartedUri(android.app.Activity activity) {
        // Each call takes the next queued started intent, so two calls in a row read two different
        // starts.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void opensFullScreenWithLoadingThenWarnsOfflineAndShowsAnOfflineHouseAd() {
        // This replaces setUp's immediate executor with one that drops the download, so the
        // 5-second timer finds no answer and takes the offline path.
        ShadowPausedAsyncTask.overrideExecutor(download -> { }); // no answer within the 5 s
        // A null active network is how the activity sees the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AccountMainActivity activity = launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading", shadowOf(progress).getTitle());

        // Advancing the main looper by 5 s fires the activity's timer, which closes the loading
        // dialog and opens the fallback house ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(progress.isShowing());
        assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
        Dialog houseAd = ShadowDialog.getLatestDialog();
        assertTrue(houseAd.isShowing());
        int icon = imageRes(houseAd.findViewById(R.id.full));
        // The loop finds which house app's icon was chosen. An icon that is not in houseIcons runs
        // off the array and fails the test with an exception.
        int i = 0;
        while (AccountMainActivity.houseIcons[i] != icon) i++;
        houseAd.findViewById(R.id.full).performClick();
        assertEquals("market://details?id=" + AccountMainActivity.housePackages[i], nextStartedUri(activity));
        assertFalse(houseAd.isShowing());
    }

    @Test
    public void downloadedHouseAdShowsItsImageOpensItsStorePageAndCloses() {
        AccountMainActivity activity = launch();
        Dialog houseAd = ShadowDialog.getLatestDialog();
        // A 240-pixel-wide bitmap shows that the image came from the server's answer, not from a
        // packaged icon.
        assertEquals(240, ((BitmapDrawable) ((ImageView) houseAd.findViewById(R.id.full)).getDrawable()).getBitmap().getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the download has answered, the timer opens no second dialog and shows no offline
        // toast.
        assertSame(houseAd, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        houseAd.findViewById(R.id.full).performClick();
        assertEquals("market://details?id=com.PrimeGames.StunGun", nextStartedUri(activity));
        assertFalse(houseAd.isShowing());

        // A fresh launch gives a new dialog to test the close button, since the first dialog has
        // already been dismissed.
        launch();
        houseAd = ShadowDialog.getLatestDialog();
        houseAd.findViewById(R.id.clos).performClick();
        assertFalse(houseAd.isShowing());
    }

    private PermissionsRequest tapClickOk(AccountMainActivity activity) {
        activity.findViewById(R.id.click_ok).performClick();
        // This returns the last request made, so comparing results across taps tells whether a tap
        // made a new request.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void clickOkStartsDetectionOnceRecordAudioIsGrantedAndStopsItOnTheNextTap() {
        AccountMainActivity activity = launch();
        // run_on is the idle image, shown while "running" is unset.
        assertEquals(R.drawable.run_on, imageRes(activity.findViewById(R.id.click_ok)));
        PermissionsRequest request = tapClickOk(activity);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests, so the test delivers the result itself,
        // using the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("running", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Thing2.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("action"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("Clap hands to turn on the alarm", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With "rate" set, no rating prompt can come between the second launch's tap and the stop.
        prefs.edit().putBoolean("rate", true).commit();
        activity = launch();
        // run1 is shown because "running" was stored as true by the first launch.
        assertEquals(R.drawable.run1, imageRes(activity.findViewById(R.id.click_ok)));
        activity.findViewById(R.id.click_ok).performClick();
        assertFalse(prefs.getBoolean("running", true));
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        // Stopping sends a "stop" command to Thing2 and also calls stopService on it. Both are
        // checked.
        assertEquals(Thing2.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Detection stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.run_on, imageRes(activity.findViewById(R.id.click_ok)));
    }

    @Test
    public void refusedRecordAudioStartsNothing() {
        AccountMainActivity activity = launch();
        PermissionsRequest request = tapClickOk(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("running", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ratingPromptFromTheSecondTapOpensTheStorePageOrGoesOnToDetection() {
        AccountMainActivity activity = launch();
        Dialog houseAd = ShadowDialog.getLatestDialog();
        PermissionsRequest first = tapClickOk(activity);
        // The first tap only asks for the permission and opens no new dialog.
        assertSame(houseAd, ShadowDialog.getLatestDialog());
        // The second tap makes no new request, since the same object is still the last one, and
        // shows the prompt instead.
        assertSame(first, tapClickOk(activity));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rating question", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs work that the button click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest afterNo = shadowOf(activity).getLastRequestedPermission();
        // "No" carries on to detection, which shows up as a new permission request.
        assertNotSame(first, afterNo);

        tapClickOk(activity);
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=us.FenraRex.ClapToFindPhone2", nextStartedUri(activity));
        assertTrue(prefs.getBoolean("rate", false));
        // "Yes" opens the store page and stores "rate", but requests nothing.
        assertSame(afterNo, shadowOf(activity).getLastRequestedPermission());

        // With "rate" stored, a tap goes straight to the permission request and the old prompt
        // stays the latest dialog.
        assertNotSame(afterNo, tapClickOk(activity));
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void houseAppsRowShowsTheFirstFourNotInstalledAndOpensTheirStorePages() {
        // With entries 0 and 2 installed, the row holds entries 1, 3 and 4.
        install(AccountMainActivity.housePackages[0], AccountMainActivity.housePackages[2]);
        AccountMainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otherApps).getVisibility());
        assertEquals(AccountMainActivity.houseIcons[1], imageRes(activity.findViewById(R.id.other1)));
        assertEquals(AccountMainActivity.houseIcons[3], imageRes(activity.findViewById(R.id.other12)));
        assertEquals(AccountMainActivity.houseIcons[4], imageRes(activity.findViewById(R.id.other13)));
        // The fourth slot stays empty because only three house apps are left, which holds as long
        // as housePackages has five entries.
        assertNull(((ImageView) activity.findViewById(R.id.other14)).getDrawable());
        activity.findViewById(R.id.other12).performClick();
        assertEquals("market://details?id=" + AccountMainActivity.housePackages[3], nextStartedUri(activity));

        install(AccountMainActivity.housePackages);
        activity = launch();
        // INVISIBLE, not GONE, so the empty row keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.otherApps).getVisibility());
    }

    @Test
    public void backLeavesThroughTheUnityVideo() {
        AccountMainActivity activity = launch();
        // Only finishing is checked here.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
