/*
 * Runs as a polling loop on its own thread, turning the recorder's per-frame answers into a clap
 * count and a callback. stopDetection and setOnWhistleListener are called from other threads,
 * which is why the two fields they write are volatile.
 */
package us.FenraRex.ClapToFindPhone2;

/**
 * Clap detector run by Thing2. Until stopDetection it reads frames from the recorder, where null
 * means a quiet frame. A clap is a loud frame after a quiet one, so one clap's run of loud frames
 * counts once. When the set number of claps has come, each soon after the one before, the
 * listener's onWhistle is called; a longer silence starts the count again.
 */
public class DetectorThread extends Thread {

    public interface OnWhistleListener {
        void onWhistle();
    }

    /**
     * Quiet frames allowed between two claps of one call: 64 frames of 1024 samples, about 1.5 s
     * at 44100 Hz.
     */
    private static final int MAX_QUIET_FRAMES = 64;

    private final Thing2.Recorder recorder;
    private final int claps;
    private volatile OnWhistleListener listener;
    private volatile boolean detecting = true;

    public DetectorThread(Thing2.Recorder recorder, int claps) {
        this.recorder = recorder;
        this.claps = claps;
    }

    public void setOnWhistleListener(OnWhistleListener listener) {
        this.listener = listener;
    }

    public void stopDetection() {
        detecting = false;
    }

    @Override
    public void run() {
        int counted = 0;
        int quietFrames = 0;
        // Starts false, so a sound that is already loud when detection begins is not counted until
        // a quiet frame has come.
        boolean quietBefore = false;
        while (detecting) {
            if (recorder.getFrameBytes() == null) {
                quietBefore = true;
                // Quiet frames count only while a clap is pending, and the 65th resets the count:
                // with claps = 2, one clap, then 65 quiet frames, then a clap give no call.
                if (counted > 0 && ++quietFrames > MAX_QUIET_FRAMES) {
                    counted = 0;
                }
            } else if (quietBefore) {
                quietBefore = false;
                quietFrames = 0;
                if (++counted >= claps) {
                    counted = 0;
                    // The listener is read once so that a concurrent change cannot null it between
                    // the check and the call, and a stop already seen suppresses the call.
                    OnWhistleListener l = listener;
                    if (l != null && detecting) {
                        l.onWhistle();
                    }
                }
            }
        }
    }
}
