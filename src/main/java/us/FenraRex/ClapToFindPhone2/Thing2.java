/*
 * A foreground service listens to the microphone for claps and opens the alarm screen.
 * onStartCommand starts detection for a null intent, an intent with no extras, or action "start";
 * for "stop" it ends detection and stops itself. Detection builds a fresh Recorder and hands it,
 * with the stored clap count, to a DetectorThread that calls onWhistle. The first callback stops
 * detection, sets runnedAlarm, starts LastActivity and stops the service. Recorder wraps
 * AudioRecord: it falls back to scanning rates, encodings and channels, and returns null for
 * frames it judges quiet.
 */
package us.FenraRex.ClapToFindPhone2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class Thing2 extends Service implements DetectorThread.OnWhistleListener {
    SharedPreferences prefs;

    private DetectorThread detectorThread;
    private Recorder recorderThread;

    /**
     * This flag makes sure that only the first onWhistle of a run starts the alarm.
     * startWhistleDetection clears it again.
     */
    private boolean runnedAlarm = false;


    private void startMyOwnForeground(){
	            String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";

	            String channelName = "My Background Service";
	            // Android 8 and later require a channel before a notification can be posted.
	            // IMPORTANCE_NONE keeps this one from interrupting the user.
	            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
	            chan.setLightColor(Color.BLUE);
	            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            manager.createNotificationChannel(chan);
	
	            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
	            Notification notification = notificationBuilder.setOngoing(true)
	                    .setSmallIcon(R.drawable.ic_launcher)
	                    .setContentTitle("App is running in background")
	                    .setPriority(NotificationCompat.PRIORITY_MIN)
	                    .setCategory(Notification.CATEGORY_SERVICE)
	                    .build();
	            // The foreground notification uses id 2, while the path for older versions in
	            // onCreate uses id 1.
	            startForeground(2, notification);
    }

 
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {

		super.onCreate();
    	// Going foreground in onCreate puts the service in the foreground before any start command
    	// is handled.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startMyOwnForeground();
		else startForeground(1,new Notification());
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The system delivers a null intent when it restarts the service, which the START_STICKY
        // result from super.onStartCommand allows.
        if (intent == null || intent.getExtras() == null)
        	startWhistleDetection();
        else if (intent.getExtras().containsKey("action")) {
            if (intent.getStringExtra("action").equals("start"))
                startWhistleDetection();
            if (intent.getStringExtra("action").equals("stop")) {
                stopWhistleDetection();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    class Recorder {
        /**
         * Only findAudioRecord uses these rates, trying them in ascending order.
         */
        private int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };
        private int sampleRate = 44100;
        /**
         * A frame of 2048 bytes holds 1024 16-bit samples.
         */
        private int frameByteSize = 2048;
        private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
        private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        private AudioRecord audioRecord;

        private byte[] buffer;

        public Recorder() {
        	int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioEncoding);
            try { audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, channelConfiguration, audioEncoding, minInternalBufferSize);
                // A recorder that cannot initialize is reported by its state, not by an exception.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    audioRecord = findAudioRecord();
                }
           } catch (Exception e) { audioRecord = findAudioRecord(); }
            buffer = new byte[frameByteSize];
        }

        // Tries rate, format and channel combinations until a recorder initializes
        public AudioRecord findAudioRecord() {
            // The order is lowest rate first, 8-bit before 16-bit, and mono before stereo, so the
            // first combination that initializes wins. If none does, the result is null.
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                    for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                // Unlike the constructor, which uses the MIC source, the fallback
                                // uses the DEFAULT source.
                                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
                                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                    return recorder;
                                recorder.release();
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            return null;
        }

        public AudioRecord getAudioRecord() {
            if (audioRecord == null)            audioRecord = findAudioRecord();
        return audioRecord;
        }

        public boolean isRecording() {
            return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }
       

        public void startRecording() {
        	try {audioRecord.startRecording(); } catch (Exception e) {}
        }
        /**
         * A released recorder cannot be started again, so startWhistleDetection builds a new
         * Recorder each time.
         */
        public void stopRecording() {
        	try {
        	audioRecord.stop();
            audioRecord.release(); } catch (Exception e) {}
        }

        // Returns the frame, or null when its average level is too quiet
        public byte[] getFrameBytes() {

            audioRecord.read(buffer, 0, frameByteSize);
         
            int medianLevel = 0;
                for (int i = 0; i < frameByteSize; i += 2) {
                    // Samples are little-endian. The low byte is masked, and the high byte keeps
                    // its sign when shifted. For example, bytes 0x10 and 0xFF give -240, whose
                    // absolute value is 240.
                    short curSample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                    // The int sum cannot overflow, since it is at most 1024 × 32768.
                    medianLevel = medianLevel + Math.abs(curSample);
                }
                // Together with the next line, this divides the sum by 4096, four times the sample
                // count. For example, with every sample at 120 the sum is 122880, which becomes 60
                // and then 30, just passing the check below.
                medianLevel = medianLevel / frameByteSize;
                medianLevel = medianLevel / 2;
                if (medianLevel < 30.0f)
                	return null;
        return buffer;
        }
    }

    private void startWhistleDetection() {
        // Clearing the flag lets a new detection run trigger the alarm.
        runnedAlarm = false;
        try {
    		 // Any earlier detector and recorder are stopped first, so only one recorder holds the
    		 // microphone.
    		 stopWhistleDetection();
        } catch (Exception e) {}
    	 try{
        recorderThread = new Recorder();
        recorderThread.startRecording();

        // The clap count from settings, 1..3 with a default of 2, is handed to DetectorThread.
        detectorThread = new DetectorThread(recorderThread, prefs.getInt("claps", 2));
        // This service receives onWhistle from the detector.
        detectorThread.setOnWhistleListener(this);
        detectorThread.start(); } catch (Exception e) {
       	 
        }

    }

    private void stopWhistleDetection() {
        if (detectorThread != null) {
            // The detector is stopped and detached before the recorder it reads from is released.
            detectorThread.stopDetection();
            detectorThread.setOnWhistleListener(null);
            detectorThread = null;
        }

        if (recorderThread != null) {
            recorderThread.stopRecording();
            recorderThread = null;
        }
    }

    @Override
    public void onWhistle() {
        if (!runnedAlarm) {
            // Detection stops before the alarm starts, which frees the microphone.
            stopWhistleDetection();
            runnedAlarm = true;
            runAlarm();
        }
    }

    private void runAlarm() {
        Intent intent = new Intent(getApplicationContext(), LastActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The service ends after starting the alarm, and detection resumes only when the service
        // is started again.
        stopSelf();
    }

}
