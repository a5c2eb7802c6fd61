/*
 * Robolectric tests for the alarm screen. On opening it reads the settings keys, vibrates, plays
 * the default ringtone at the stored music volume, lights the torch when asked, posts notification
 * 1 and clears "running". A tap or back undoes all of that and opens the main screen, and the
 * "android.intent.CLOSE_ACTIVITY" broadcast closes it. The torch is reached through the activity's
 * private static field "cam".
 */
package us.FenraRex.ClapToFindPhone2;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LastActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void alarmVibratesRingsAtTheStoredVolumeAndATapTurnsItOff() {
        prefs.edit().putInt("vvvvvvvvvvv", 5).putBoolean("running", true).commit();
        // Registers a 1000 ms ringtone with no preparation delay, so the emulated player can
        // prepare and start the default ringtone URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] ringtone = new ShadowMediaPlayer[1];
        // The create listener keeps the shadow of the player the activity makes, so its state can
        // be read later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone[0] = shadow);
        LastActivity alarm = Robolectric.buildActivity(LastActivity.class).setup().get();

        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern is no delay, then 500 ms on and 500 ms off.
        assertArrayEquals(new long[]{0, 500, 500}, shadowOf(vibrator).getPattern());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtone[0].getState());
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Click to turn off the alarm", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        // Opening the alarm clears "running", since detection has ended.
        assertFalse(prefs.getBoolean("running", true));

        ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        // END is the state after the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, ringtone[0].getState());
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(AccountMainActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void torchLightsWithTheFlashPrefAndGoesOutWithTheAlarm() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Vibration and sound are turned off so that only the torch path runs.
        prefs.edit().putBoolean("flashs", true).putBoolean("vvivib", false).putBoolean("ssssss", false).commit();
        ActivityController<LastActivity> alarm = Robolectric.buildActivity(LastActivity.class).setup();
        // The private static field is read by reflection, as the activity exposes no other way to
        // reach the camera.
        Camera torch = ReflectionHelpers.getStaticField(LastActivity.class, "cam");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
        assertTrue(shadowOf(torch).isPreviewing());
        assertFalse(shadowOf(vibrator).isVibrating());

        // Release is checked only after the full teardown to destroy.
        alarm.pause().stop().destroy();
        assertTrue(shadowOf(torch).isReleased());
    }

    @Test
    public void backTurnsTheAlarmOffAndOpensTheMainScreen() {
        LastActivity alarm = Robolectric.buildActivity(LastActivity.class).setup().get();
        alarm.onBackPressed();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(AccountMainActivity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void theNotificationsBroadcastClosesTheAlarm() {
        ActivityController<LastActivity> alarm = Robolectric.buildActivity(LastActivity.class).setup();
        // The alarm's notification broadcasts this action to close the alarm screen.
        app.sendBroadcast(new Intent("android.intent.CLOSE_ACTIVITY"));
        // Idling delivers the broadcast to the receiver on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarm.get().isFinishing());
        // Vibration is checked after destroy, so the test holds whether finishing or teardown
        // stops it.
        alarm.pause().stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
