/*
 * Shows a full-screen alarm. Each onResume wakes the screen over the lock screen and starts
 * vibration, a looping ringtone at the saved volume, the camera torch, and a thread that flashes
 * the layout black and white. It also sets "running" to false and stops DetectingService, so
 * detection ends once the alarm is up. The vibrator, player and camera sit in static fields: null
 * checks keep a repeated resume from starting them twice, and stopAlarm releases and nulls each
 * one. A tap or back press stops the alarm and returns to Starter, and a pause lasting 4 seconds
 * stops it too.
 */
package renlevex.claptofindphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefKeys;

public class FoundAlarm extends Activity {

    /**
     * Which colour the next blink tick paints; it is flipped on every tick.
     */
    private static boolean blinkOn = false;
    private static Vibrator vibrator;
    private static MediaPlayer player;
    private static Camera camera;


    private Window window;
    private static RelativeLayout layout;
    private static SharedPreferences prefs;

    /**
     * Keeps the blink thread looping. onResume sets it and onPause clears it, which ends the loop
     * within about 100 ms.
     */
    private static boolean alarmActive = false;

    /**
     * True between onPause and the next onResume. The delayed stop checks it, so a resume within 4
     * seconds cancels that stop.
     */
    private boolean paused = false;
    /**
     * Parallel lists filled by loadRingtones; one index means the same ringtone in both.
     */
    private List<String> ringtoneTitles = new ArrayList<>();
    private List<Uri> ringtoneUris = new ArrayList<>();


    @Override
    protected void onPause() {
        alarmActive = false;
        paused = true;
        // Stops the alarm 4000 ms later, but only if no onResume has cleared paused in between.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if(paused){
                        stopAlarm();}
                    }
                },
                4000);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on for as long as the alarm shows.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alarming);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        layout = findViewById(R.id.q);
        // A tap anywhere stops the alarm, brings up Starter (reused if it is on top), and closes
        // this screen.
        layout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                stopAlarm();
                startActivity(new Intent(getApplicationContext(), Starter.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        try {//show over the lock screen and turn the screen on
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception e) {
        }

        try {//activate vib
            alarmActive = true;
            // Vibrates only when enabled and when none is running yet. Pattern {0, 500, 500} with
            // repeat index 0 means no delay, then 500 ms on and 500 ms off, repeated until cancel.
            if (prefs.getBoolean(PrefKeys.VIBRATE, PrefKeys.VIBRATE_DEFAULT)) if (vibrator == null) {
                vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, 500, 500};
                vibrator.vibrate(pattern, 0);
            }
            // Fills the list the ringtone block indexes into. Each resume appends another copy,
            // but the first entries keep cursor order, so a saved index still resolves.
            loadRingtones();
        } catch (Exception e) {
        }

        try {//activate ringtone
            if (prefs.getBoolean(PrefKeys.SOUND, PrefKeys.SOUND_DEFAULT)) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                // Sets the media stream to the saved volume, or to its maximum when none was
                // saved.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(PrefKeys.VOLUME, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                int ringtoneid = prefs.getInt(PrefKeys.RINGTONE, -1);
                Uri ringtoneUri;
                // -1, the value when no index is stored, picks the system default ringtone.
                // Otherwise the index is the spinner position saved by Starter: a saved 2 plays
                // ringtoneUris.get(2).
                if (ringtoneid == -1) {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } else {
                    ringtoneUri = ringtoneUris.get(ringtoneid);
                }

                // Only one player is created while the static field holds one, so a repeated
                // resume does not start a second loop.
                if (player == null) {
                    player = MediaPlayer.create(this.getApplicationContext(), ringtoneUri);
                    player.setLooping(true);
                    player.start();
                }
            }
        } catch (Exception e) {
        }

        try {//activate flash
            if (prefs.getBoolean(PrefKeys.FLASH, PrefKeys.FLASH_DEFAULT))
                turnOnFlash();
            // The blink thread starts whether or not the flash option is on, since only
            // turnOnFlash sits under the if. Each 100 ms tick swaps the background, so one
            // black-white cycle takes 200 ms.
            new Thread() {
                public void run() {
                    try {
                        while (alarmActive) {
                            Thread.sleep(100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (blinkOn) {
                                        layout.setBackgroundColor(Color.BLACK);
                                    }
                                    else {
                                        layout.setBackgroundColor(Color.WHITE);
                                    }
                                    blinkOn = !blinkOn;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
        }

        try {//stop detecting service
            // Clears "running" so Starter shows Off. startService delivers the "stop" action,
            // whose handler releases the mic, and stopService then ends the service.
            prefs.edit().putBoolean("running", false).commit();
            Intent i = new Intent(getApplicationContext(), DetectingService.class);
            i.putExtra("action", "stop");
            startService(i);
            this.stopService(i);
        } catch (Exception e) {
        }
        try {
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
        } catch (Exception e) {
        }

        // Makes the delayed stop from onPause do nothing.
        paused = false;
        super.onResume();
    }

    /**
     * Adds one title and one URI per ringtone in cursor order. Each URI is the cursor's URI column
     * plus "/" and the row id.
     */
    public void loadRingtones() {
        RingtoneManager ringtoneMgr = new RingtoneManager(this);
        ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor ringtoneCursor = ringtoneMgr.getCursor();
        while (ringtoneCursor.moveToNext()) {
            String ringtoneTitle = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            ringtoneUris.add(Uri.parse(ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/"
                    + ringtoneCursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
            ringtoneTitles.add(ringtoneTitle);
        }
    }


    /**
     * Opens the default camera in torch mode and starts preview. It does nothing while a camera is
     * already held, and a failure leaves the alarm running without the torch.
     */
    private void turnOnFlash() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera == null) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        camera = Camera.open();
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private void stopAlarm() {
        // Each resource is stopped in its own try, so a null one, such as the vibrator when
        // vibration is off, does not keep the others from being released. Nulling the static
        // fields lets the next onResume start them again.
        try {
            vibrator.cancel();
            vibrator = null;
        } catch (Exception e) {
        }
        try {
            player.stop();
            player.release();
            player = null;
        } catch (Exception e) {
        }
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        stopAlarm();
        // SINGLE_TOP reuses Starter if it is already on top; super then finishes this screen.
        startActivity(new Intent(getApplicationContext(), Starter.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // Releases the static resources even when the screen is destroyed without a tap, back
        // press or delayed stop.
        stopAlarm();
        super.onDestroy();
    }
}
