/*
 * Drives FoundAlarm through Robolectric and checks what it does to the vibrator, a shadow
 * MediaPlayer, the camera, the shared preferences and the intents it starts. Each test seeds
 * preferences under PrefKeys, opens the activity with open(), then reads the activity's static
 * player and camera fields through TestSupport.field. Because those fields are static, the
 * activity must be run down to destroy between openings, so tests that open it twice call tearDown
 * themselves. The main looper is driven by hand to reach the blink posts and the delayed stop
 * after a pause.
 */
package renlevex.claptofindphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class FoundAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences FoundAlarm reads: the file named after the package, opened in private mode.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    private ActivityController<FoundAlarm> controller;

    @Before
    public void setUp() {
        // Reports a camera flash so the torch branch of FoundAlarm runs and the camera assertions
        // have a camera to check.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void tearDown() {
        // FoundAlarm keeps its player, vibrator and camera in static fields: end them here.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so a second call, such as the @After run after a test's own tearDown, does
            // nothing.
            controller = null;
        }
    }

    private static void playable(Uri uri) {
        // Registers a 3000 ms clip with no preparation delay for this URI, so the shadow player
        // has known media when FoundAlarm sets it as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private FoundAlarm open() {
        // setup() runs create, start and resume and makes the activity visible, so the alarm is
        // already going when this returns.
        controller = Robolectric.buildActivity(FoundAlarm.class).setup();
        return controller.get();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** The alarm vibrates, rings the chosen ringtone at the saved volume, lights the torch, blinks, stops the service. */
    @Test
    public void alarmRingsVibratesLightsAndBlinks() throws Exception {
        TestSupport.installRingtones();
        // Position 1 in the installed list is Bell, whose row id is 2, hence the media URI below.
        // Running is set to true so the test can see the alarm clear it.
        prefs.edit().putBoolean("running", true).putInt(PrefKeys.RINGTONE, 1).putInt(PrefKeys.VOLUME, 4).commit();
        Uri bell = Uri.parse("content://media/internal/audio/media/2");
        playable(bell);
        FoundAlarm alarm = open();

        assertTrue(shadowOf(vibrator()).isVibrating());
        // Pattern 0, 500, 500 with repeat index 0: no initial wait, then 500 ms on and 500 ms off,
        // looped from the start.
        assertArrayEquals(new long[]{0, 500, 500}, shadowOf(vibrator()).getPattern());
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        MediaPlayer player = (MediaPlayer) TestSupport.field(FoundAlarm.class, "player");
        assertEquals(DataSource.toDataSource(app, bell), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The saved volume of 4 is applied to the music stream.
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        Camera camera = (Camera) TestSupport.field(FoundAlarm.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        // Opening the alarm clears the running flag and sends DetectingService a stop action.
        assertFalse(prefs.getBoolean("running", true));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DetectingService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getStringExtra("action"));

        View screen = alarm.findViewById(R.id.q);
        Set<Integer> colors = new HashSet<>();
        long end = System.currentTimeMillis() + 5_000;
        // Polls for up to 5 s until both blink colours have been seen as the screen view's
        // background.
        while (colors.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // One task at a time: a blink thread left by an earlier resume may post in step.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (screen.getBackground() instanceof ColorDrawable) {
                    colors.add(((ColorDrawable) screen.getBackground()).getColor());
                }
            }
        }
        // The background may alternate only between black and white; any other colour seen fails
        // this.
        assertEquals(Set.of(Color.BLACK, Color.WHITE), colors);
    }

    /** With no ringtone chosen the default one plays; each option that is off stays off. */
    @Test
    public void alarmDoesOnlyWhatIsSet() throws Exception {
        // Sound is left at its default of true, so only vibration and flash are off.
        prefs.edit().putBoolean(PrefKeys.VIBRATE, false).putBoolean(PrefKeys.FLASH, false).commit();
        // No ringtone list is installed here, and the player is expected on the system default
        // ringtone URI.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        playable(ringtone);
        open();
        MediaPlayer player = (MediaPlayer) TestSupport.field(FoundAlarm.class, "player");
        assertEquals(DataSource.toDataSource(app, ringtone), shadowOf(player).getDataSource());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertNull(TestSupport.field(FoundAlarm.class, "camera"));
        // Ends the first activity before the second opening writes the same static fields.
        tearDown();

        prefs.edit().putBoolean(PrefKeys.SOUND, false).commit();
        open();
        // With sound off no player is created, so the static field stays null.
        assertNull(TestSupport.field(FoundAlarm.class, "player"));
    }

    /** A tap or back stops the vibration, the ringtone and the torch and opens Starter. */
    @Test
    public void tapOrBackStopsTheAlarmAndOpensStarter() throws Exception {
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Runs the same checks once for a tap on the screen view and once for back.
        for (boolean tap : new boolean[]{true, false}) {
            FoundAlarm alarm = open();
            MediaPlayer player = (MediaPlayer) TestSupport.field(FoundAlarm.class, "player");
            Camera camera = (Camera) TestSupport.field(FoundAlarm.class, "camera");
            if (tap) {
                alarm.findViewById(R.id.q).performClick();
            } else {
                alarm.onBackPressed();
            }
            assertFalse(player.isPlaying());
            assertTrue(shadowOf(camera).isReleased());
            assertFalse(shadowOf(vibrator()).isVibrating());
            assertEquals(Starter.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
            assertTrue(alarm.isFinishing());
            // Ends this activity before the loop opens the next one.
            tearDown();
        }
    }

    /** A pause stops the alarm after 4 s, unless the screen comes back first. */
    @Test
    public void pauseStopsTheAlarmAfterFourSecondsUnlessResumed() throws Exception {
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        open();
        MediaPlayer player = (MediaPlayer) TestSupport.field(FoundAlarm.class, "player");
        // First pause, then 3 s, then resume, then 2 s: 5 s after the pause the alarm still plays,
        // so the resume cancelled the pending stop.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());

        // Second pause with no resume: at 3 s the alarm still plays, and at 4 s sound and
        // vibration have stopped and the camera field is null.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertNull(TestSupport.field(FoundAlarm.class, "camera"));
    }
}
