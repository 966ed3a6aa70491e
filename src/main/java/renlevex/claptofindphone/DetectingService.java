/*
 * Runs as a foreground service that keeps the microphone open and, on the first clap the
 * ClapDetector reports, opens the FoundAlarm screen and stops itself. Starter sends it an "action"
 * extra of "start" or "stop", and onStartCommand turns that into startDetection or stopDetection.
 * startDetection builds a ClapRecorder, starts it, and hands it to a ClapDetector along with the
 * saved clap count. stopDetection tears the two down, detector first. The "running" preference
 * shared with Starter and FoundAlarm is cleared here only when detection fails to start.
 */
package renlevex.claptofindphone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import unnamed.ClapDetector;

public class DetectingService extends Service implements ClapDetector.OnClapListener {


    private ClapDetector detector;
    private ClapRecorder recorder;

    SharedPreferences prefs;



    /**
     * Set by the first onClap and reset by each startDetection, so one start yields at most one
     * alarm.
     */
    private boolean alarmTriggered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Intent intent = new Intent( this, Starter.class );
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, 0 );
        Notification noti = new NotificationCompat.Builder( this )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle( "Waiting for clap" )
                .setContentText( "Click here to stop" )
                .setContentIntent( pendingIntent ).build();
        // Tapping this foreground notification opens Starter, whose toggle turns detection off.
        startForeground(1337, noti);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Only an intent with extras is inspected. A null intent, or one without extras, starts
        // detection. Extras without an "action" of "start" or "stop" do nothing.
        if(intent!=null&&intent.getExtras()!=null){
        if(intent.getExtras().containsKey("action")) {
            if(intent.getStringExtra("action").equals("start")){
                startDetection();
            }
            if(intent.getStringExtra("action").equals("stop")){
                // The mic is released before stopSelf, so the recorder is not left open.
                stopDetection();
                stopSelf();
            }
        }
        }else{
            startDetection();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDetection() {

        alarmTriggered = false;

        try{
            // Clears any detector and recorder left from an earlier start, so a repeated "start"
            // does not leave a second AudioRecord open.
            stopDetection();
        }catch(Exception e){
        }
        try{
            recorder = new ClapRecorder();
            recorder.startRecording();
            // "claps" is set from Starter's seek bar as 1 to 3 and is read only here, so a change
            // applies on the next start.
            detector = new ClapDetector(recorder, prefs.getInt("claps", 1));
            Log.v("A","AAAAAAAAAAAAAAAAAAAAA "+prefs.getInt("claps", 1));
            detector.setOnClapListener(this);
            detector.start();
        }catch(Exception e){
            // Nothing listens: release what was made, clear "running" so Starter shows Off, and
            // drop the foreground notification.
            stopDetection();
            prefs.edit().putBoolean("running", false).commit();
            stopSelf();
        }
    }

    private void stopDetection() {
        // The detector is stopped and loses this service as its listener before the recorder it
        // was given is released.
        if (detector != null) {
            detector.stopDetecting();
            detector.setOnClapListener(null);
            detector = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }


    /**
     * Wraps one AudioRecord and a fixed 2048-byte read buffer. readLoudBuffer treats the bytes as
     * 16-bit little-endian samples.
     */
    public class ClapRecorder {
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int bufferSize = 2048;
        private int sampleRate = 44100;
        private int[] sampleRates = new int[]{8000, 11025, 22050, 44100};

        private AudioRecord record;
        private byte[] buffer;

        public ClapRecorder() {
            try{
            // First attempt uses the mic at 44100 Hz, mono, 16-bit, with the minimum buffer size
            // the platform reports for that setup. Only a thrown exception leads to the search.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    audioFormat, AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat));
            }catch(Exception e){
                record = findWorkingRecord();
            }
            buffer = new byte[bufferSize];
        }

        public AudioRecord findWorkingRecord() {

            // try each rate, format and channel setup until one initializes
            for (int rate : sampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig,
                                    audioFormat);

                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig,
                                        audioFormat, bufferSize);

                                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) return recorder;
                                // A recorder that did not initialize is released at once, so its
                                // resources are not held while the loop goes on.
                                recorder.release();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            // Null when no combination initializes.
            return null;
        }

        public AudioRecord getRecord() {
            // Runs the search lazily when the constructor left no record.
            if (record == null) {
                record = findWorkingRecord();
            }
            return record;
        }

        public void startRecording() {
            try{
            record.startRecording();
            }catch(Exception e){
                // Rethrown unchecked so startDetection's catch can release everything and clear
                // "running".
                throw new IllegalStateException("Recording did not start", e);
            }
        }

        public void release() {
            // stop and release are tried separately, so release still runs when stop throws, for
            // example on a record that never started.
            try {
                record.stop();
            }catch (Exception e){
            }
            try {
                record.release();
            }catch (Exception e){
            }
        }

        public byte[] readLoudBuffer() {

            // Reads into the one shared buffer, so the array returned is overwritten by the next
            // call.
            record.read(buffer, 0, bufferSize);

            //get an average of loudness
            int sum = 0;
            for (int i = 0; i < bufferSize; i += 2) {
                // Each sample is rebuilt from a low byte masked to unsigned and a high byte that
                // keeps its sign.
                sum += Math.abs((short) ((buffer[i] & 0xFF) | buffer[i + 1] << 8));
            }
            // The loop adds 1024 absolute samples. sum / 2048 / 2 must reach 30, so sum must be at
            // least 122880, an average of 120 per sample; below that the buffer counts as quiet
            // and null is returned.
            if (sum / bufferSize / 2 < 30) return null;
            return buffer;
        }
    }

    @Override
    public void onClap() {
        Log.v("AAA","proc3 "+alarmTriggered);
        if (!alarmTriggered) {
            // Frees the mic before the alarm screen opens.
            stopDetection();
            alarmTriggered = true;
            launchAlarm();
        }
    }

    @SuppressLint("WrongConstant")
    private void launchAlarm() {
        Log.v("AAA","proc3 "+prefs.getBoolean("running",false));
        Intent intent = new Intent(getApplicationContext(), FoundAlarm.class);
        // NEW_TASK is needed because a service has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.v("AAA","proc3 startActivity");
        startActivity(intent);
        stopSelf();
    }
}
