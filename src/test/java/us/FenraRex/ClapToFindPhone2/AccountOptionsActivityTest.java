/*
 * Robolectric tests for the settings screen. Each control writes its own preferences key ("ssssss"
 * sound, "vvvvvvvvvvv" volume, "vvivib" vibration, "claps", "flashs"), and LastActivity and Thing2
 * read the same keys. A newly opened screen restores every value from them. The flash box depends
 * on a flash unit and on the CAMERA permission result. The house-app row reuses
 * AccountMainActivity's lists and AccountMainActivityTest.install.
 */
package us.FenraRex.ClapToFindPhone2;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountOptionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    private static AccountOptionsActivity open() {
        return Robolectric.buildActivity(AccountOptionsActivity.class).setup().get();
    }

    @Test
    public void eachControlStoresItsValueUnderTheKeysTheAlarmReadsAndIsRestored() {
        AccountOptionsActivity settings = open();
        CheckBox sound = settings.findViewById(R.id.brfr);
        CheckBox vibration = settings.findViewById(R.id.brsfgrs);
        SeekBar volume = settings.findViewById(R.id.gtrr);
        SeekBar sensitivity = settings.findViewById(R.id.juhdd);
        TextView label = settings.findViewById(R.id.grgrgrfrf);
        // The volume bar's range is the music stream's maximum, and with no stored value it starts
        // at that maximum.
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(sound.isChecked() && vibration.isChecked());
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(max, volume.getMax());
        assertEquals(max, volume.getProgress());
        // Progress 1 is the middle of three sensitivity steps.
        assertEquals(1, sensitivity.getProgress());
        assertEquals("Sensitivity: medium", label.getText().toString());

        sound.performClick();
        // Unchecking sound stores false and removes the volume bar from the layout.
        assertFalse(prefs.getBoolean("ssssss", true));
        assertEquals(View.GONE, volume.getVisibility());
        volume.setProgress(3);
        assertEquals(3, prefs.getInt("vvvvvvvvvvv", -1));
        vibration.performClick();
        assertFalse(prefs.getBoolean("vvivib", true));
        sensitivity.setProgress(0);
        // The stored clap count is progress + 1: step 0 stores 1 clap and is labeled high, and
        // step 2 stores 3 claps and is labeled low.
        assertEquals(1, prefs.getInt("claps", -1));
        assertEquals("Sensitivity: high", label.getText().toString());
        sensitivity.setProgress(2);
        assertEquals(3, prefs.getInt("claps", -1));
        assertEquals("Sensitivity: low", label.getText().toString());

        // A second instance reads every control back from preferences, including the volume bar's
        // GONE state.
        settings = open();
        assertFalse(((CheckBox) settings.findViewById(R.id.brfr)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.gtrr).getVisibility());
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.gtrr)).getProgress());
        assertFalse(((CheckBox) settings.findViewById(R.id.brsfgrs)).isChecked());
        assertEquals(2, ((SeekBar) settings.findViewById(R.id.juhdd)).getProgress());
        assertEquals("Sensitivity: low", ((TextView) settings.findViewById(R.id.grgrgrfrf)).getText().toString());
        settings.findViewById(R.id.click_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void flashIsHiddenWithoutAFlashUnitAndOtherwiseStoresTheCameraAnswer() {
        // The emulated device has no flash feature by default, so the box is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.tdvrsrggrs).getVisibility());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AccountOptionsActivity settings = open();
        CheckBox flash = settings.findViewById(R.id.tdvrsrggrs);
        flash.performClick();
        PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("flashs", true));
        assertFalse(flash.isChecked());

        flash.performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The earlier request's code is reused, and the granted permission lets the activity's own
        // check pass as well.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("flashs", false));
        // A fresh screen shows the box checked from the stored "flashs".
        assertTrue(((CheckBox) open().findViewById(R.id.tdvrsrggrs)).isChecked());
    }

    @Test
    public void houseAppsRowShowsTheAppsNotInstalledAndHidesItsHeadingWhenNoneIsLeft() {
        String[] houseApps = AccountMainActivity.housePackages;
        // Every house app except the first is installed, so only housePackages[0] can appear.
        AccountMainActivityTest.install(Arrays.copyOfRange(houseApps, 1, houseApps.length));
        AccountOptionsActivity settings = open();
        ImageView first = settings.findViewById(R.id.otherApp1);
        assertEquals(AccountMainActivity.houseIcons[0], shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.aaa).getVisibility());
        first.performClick();
        assertEquals("market://details?id=" + houseApps[0],
                shadowOf(settings).getNextStartedActivity().getData().toString());

        AccountMainActivityTest.install(houseApps[0]);
        // With nothing left to show, the heading becomes INVISIBLE.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.aaa).getVisibility());
    }

    @Test
    public void backLeavesThroughTheInterstitial() {
        AccountOptionsActivity settings = open();
        // Only finishing is checked here.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
