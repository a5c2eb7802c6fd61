/*
 * Launches the manifest's launcher activity the way a real start would, waits with real sleeps for
 * the house ad to replace the loading dialog, and saves both windows as PNG images. The download
 * runs on its real background executor here, not an immediate one, which is why the wait loop is
 * needed. Native graphics mode makes drawing produce real pixels.
 */
package us.FenraRex.ClapToFindPhone2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import houseadserver.HouseAdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as Android's launcher would, with the house-ad stand-in
 * answering, and saves the screen and the house-ad dialog under target/. Run it with
 * `mvn test -Dtest=Launch`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        HouseAdServer server = new HouseAdServer().useAsProxy();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent, so the run follows the manifest rather than a
        // fixed class.
        Class<? extends Activity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // The latest dialog right after launch is the loading dialog, and the loop below waits for
        // it to be replaced.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The house-ad download runs in the background: wait for the dialog it opens.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == loading; i++) {
            // There are at most 100 rounds of 50 ms, 5 s of real time. Idling after each sleep
            // runs what the background download posted to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop timed out, this is still the loading dialog.
        Dialog houseAd = ShadowDialog.getLatestDialog();
        save(activity.getWindow().getDecorView(), "target/launch-screen.png");
        save(houseAd.getWindow().getDecorView(), "target/launch-house-ad.png");
        // Advancing 5 s lets the activity's timer run before the server stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        server.stop();
    }

    private static void save(View view, String path) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target folder makes the
        // stream throw FileNotFoundException.
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
