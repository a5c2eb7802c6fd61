/*
 * Robolectric tests for the listening service. A scripted microphone is plugged into
 * ShadowAudioRecord, so each read is one frame of a fixed sample. Thing2 then runs its detector on
 * a real thread, and the tests wait on the microphone's read count to follow it. They check the
 * alarm start, the clap count taken from the "claps" preference, the reset after a long pause, the
 * stop command and the loudness threshold.
 */
package us.FenraRex.ClapToFindPhone2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Thing2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The microphone: every 16-bit sample of frame n is samples[n], and 0 (quiet) after the last. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final short[] samples;
        final AtomicInteger reads = new AtomicInteger();

        Microphone(short... samples) {
            this.samples = samples;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Each call is one frame. The counter is atomic because the detector thread increments
            // it while the test thread reads it.
            int frame = reads.getAndIncrement();
            short sample = frame < samples.length ? samples[frame] : 0;
            // Samples are written low byte first: 400 is 0x0190, so it gives 0x90 then 0x01. An
            // odd last byte is left as it is.
            for (int i = offset; i + 1 < offset + size; i += 2) {
                data[i] = (byte) sample;
                data[i + 1] = (byte) (sample >> 8);
            }
            return size;
        }
    }

    /** Quiet frames, then each clap as three loud frames followed by gap quiet frames. */
    private static Microphone claps(int claps, int gap) {
        // For example, claps(2, 5) is 3 + 2 × 8 = 19 frames: quiet 0–2, loud 3–5, quiet 6–10, loud
        // 11–13 and quiet 14–18. The leading quiet frames let the first clap follow a quiet frame.
        short[] frames = new short[3 + claps * (3 + gap)];
        for (int c = 0; c < claps; c++) {
            for (int f = 0; f < 3; f++) frames[3 + c * (3 + gap) + f] = 400;
        }
        return new Microphone(frames);
    }

    private static ServiceController<Thing2> startWith(Microphone microphone) {
        // The source is static and must be set before the service begins recording.
        ShadowAudioRecord.setSource(microphone);
        return Robolectric.buildService(Thing2.class, new Intent().putExtra("action", "start"))
                .create().startCommand(0, 1);
    }

    /** Waits until the service stops itself or the microphone has given 100 quiet frames past its script. */
    private static boolean stoppedItself(ServiceController<Thing2> service, Microphone microphone) throws Exception {
        // The cap is 1000 rounds of 10 ms, 10 s in all, or an earlier stop once the detector has
        // read 100 frames past the script.
        for (int i = 0; i < 1000 && microphone.reads.get() < microphone.samples.length + 100; i++) {
            if (shadowOf(service.get()).isStoppedBySelf()) return true;
            Thread.sleep(10);
        }
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private boolean alarmAfter(int clapsPref, int claps, int gap) throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("claps", clapsPref).commit();
        Microphone microphone = claps(claps, gap);
        ServiceController<Thing2> service = startWith(microphone);
        if (stoppedItself(service, microphone)) {
            // This takes the next started intent, which is the alarm if the service stopped itself
            // because of one.
            return LastActivity.class.getName().equals(shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Without a self-stop, the "stop" command ends the service so the next case starts clean.
        service.withIntent(new Intent().putExtra("action", "stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return false;
    }

    @Test
    public void twoClapsOpenTheAlarmOnceAndTheServiceStopsItself() throws Exception {
        Microphone microphone = claps(4, 5);
        ServiceController<Thing2> service = startWith(microphone);
        // The foreground notification uses id 2, while LastActivityTest's alarm notification uses
        // id 1.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(stoppedItself(service, microphone));
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(LastActivity.class.getName(), alarm.getComponent().getClassName());
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The pause gives a second alarm time to appear. None does, and fewer than the 35 scripted
        // reads show that listening ended after the second clap.
        Thread.sleep(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(microphone.reads.get() < microphone.samples.length);
    }

    @Test
    public void theClapCountFollowsThePrefAndALongPauseStartsItAgain() throws Exception {
        // One clap is enough when the preference is 1, and one clap is short of 2. Three claps
        // meet 3, two fall short of 3, and 100 quiet frames between two claps exceed
        // DetectorThread's 64, so the count starts again.
        assertTrue(alarmAfter(1, 1, 5));
        assertFalse(alarmAfter(2, 1, 5));
        assertTrue(alarmAfter(3, 3, 5));
        assertFalse(alarmAfter(3, 2, 5));
        assertFalse(alarmAfter(2, 2, 100));
    }

    @Test
    public void stopActionStopsListening() throws Exception {
        Microphone microphone = claps(0, 0);
        ServiceController<Thing2> service = startWith(microphone);
        while (microphone.reads.get() < 10) Thread.sleep(5);
        service.withIntent(new Intent().putExtra("action", "stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After a 50 ms settle, the count must stay fixed for 100 ms more, which shows that
        // reading has stopped.
        Thread.sleep(50);
        int reads = microphone.reads.get();
        Thread.sleep(100);
        assertEquals(reads, microphone.reads.get());
    }

    @Test
    public void aFrameIsLoudFromAMeanLevelOf120ReadAsLittleEndianSamples() {
        Thing2 service = Robolectric.buildService(Thing2.class).create().get();
        // A negative sample counts by its size, so -400 is as loud as 400, and the threshold lies
        // between 119 and 120.
        short[][] frames = {{400}, {-400}, {120}, {119}};
        boolean[] loud = {true, true, true, false};
        for (int i = 0; i < frames.length; i++) {
            ShadowAudioRecord.setSource(new Microphone(frames[i]));
            // Recorder is an inner class, so each one is made on the service instance and must be
            // started before it gives frames.
            Thing2.Recorder recorder = service.new Recorder();
            recorder.startRecording();
            assertEquals("sample " + frames[i][0], loud[i], recorder.getFrameBytes() != null);
        }
    }
}
