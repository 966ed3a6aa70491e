/*
 * Tests Starter, the settings screen: each test launches it with the package's launch intent, acts
 * on one control and checks the shared preferences, the view state or the services started.
 * Preference keys come from PrefKeys except running and claps, which are written as literals. The
 * ad tests swap the app's listener on the AdMob and Facebook interstitials for counting ones that
 * forward events back, so the app still reacts while the test counts. setUp declares a camera
 * flash before each launch, and one test turns it off again.
 */
package renlevex.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // Declares a flash so the flash checkbox is shown; flashOptionIsHiddenWithoutAFlash
        // overrides this before its own launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private Starter launch() {
        // Started with the package's launch intent, the same one the launcher sends; setup()
        // brings the activity to resumed and visible.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Starter.class, launcher).setup().get();
    }

    private static int drawableOf(ImageView view) {
        // Returns the resource id the background was created from, so the on and off images can be
        // compared by R.drawable id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The launcher opens Starter on its saved settings; the README's start command runs this test alone. */
    @Test
    public void launcherOpensStarterWithSavedSettings() {
        // A claps value of 2 should show as bar progress 1, since the bar stores progress + 1.
        // Sound off should hide the ringtone spinner as GONE.
        prefs.edit().putBoolean("running", true).putInt("claps", 2).putBoolean(PrefKeys.SOUND, false)
                .putBoolean(PrefKeys.VIBRATE, true).putBoolean(PrefKeys.FLASH, false).putInt(PrefKeys.VOLUME, 3).commit();
        Starter starter = launch();

        assertEquals("On", ((TextView) starter.findViewById(R.id.tvonoff)).getText().toString());
        assertEquals(R.drawable.clapon, drawableOf(starter.findViewById(R.id.open)));
        assertFalse(((CheckBox) starter.findViewById(R.id.radioButton1)).isChecked());
        assertEquals(View.GONE, starter.findViewById(R.id.esf).getVisibility());
        assertTrue(((CheckBox) starter.findViewById(R.id.radioButton2)).isChecked());
        assertFalse(((CheckBox) starter.findViewById(R.id.radioButton3)).isChecked());
        assertEquals(3, ((SeekBar) starter.findViewById(R.id.ujy)).getProgress());
        assertEquals(1, ((IndicatorSeekBar) starter.findViewById(R.id.claps)).getProgress());
        assertEquals("Medium sensitive", ((TextView) starter.findViewById(R.id.clapsinfo)).getText().toString());
    }

    /** The toggle starts and stops detection; the AdMob interstitial shows on a toggle, then loads again. */
    @Test
    public void toggleStartsAndStopsDetectionAndShowsTheLoadedAd() throws Exception {
        Starter starter = launch();
        // The AdMob interstitial is read from Starter's private field and must already be loaded
        // after launch.
        com.google.android.gms.ads.InterstitialAd admob = (com.google.android.gms.ads.InterstitialAd) TestSupport.field(starter, "admobInterstitial");
        assertTrue(admob.isLoaded());
        // The app's own listener, kept so the counting listener below can forward onAdClosed to
        // it.
        AdListener appCallbacks = (AdListener) TestSupport.field(admob, "listener");
        int[] closedAndLoaded = new int[2];
        // Counts closes and loads. Only the close is forwarded, so the app still reacts to a close
        // while this test sees each load.
        admob.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closedAndLoaded[0]++;
                appCallbacks.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                closedAndLoaded[1]++;
            }
        });
        ImageView toggle = starter.findViewById(R.id.open);
        TextView onOff = starter.findViewById(R.id.tvonoff);

        // First toggle: running becomes true, the image and label switch to on, a start action
        // goes to DetectingService, and the ad is shown once and then loaded again.
        toggle.performClick();
        assertTrue(prefs.getBoolean("running", false));
        assertEquals("On", onOff.getText().toString());
        assertEquals(R.drawable.clapon, drawableOf(toggle));
        Intent start = shadowOf(starter).getNextStartedService();
        assertEquals(DetectingService.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("action"));
        assertEquals(1, closedAndLoaded[0]);
        assertEquals(1, closedAndLoaded[1]);

        // Second toggle turns detection off: running becomes false, the off image and label
        // appear, and a stop action and a stopService call follow.
        toggle.performClick();
        assertFalse(prefs.getBoolean("running", true));
        assertEquals("Off", onOff.getText().toString());
        assertEquals(R.drawable.clapoff, drawableOf(toggle));
        assertEquals("stop", shadowOf(starter).getNextStartedService().getStringExtra("action"));
        assertEquals(DetectingService.class.getName(), shadowOf(starter).getNextStoppedService().getComponent().getClassName());
        // Only the close count is checked here; a second load is not awaited.
        assertEquals(2, closedAndLoaded[0]);
    }

    /** Each checkbox stores its key; sound shows or hides its controls. */
    @Test
    public void checkboxesStoreTheirOptions() {
        Starter starter = launch();
        CheckBox sound = starter.findViewById(R.id.radioButton1);
        // Turning sound off stores false and hides the four sound views, including the ringtone
        // spinner and the volume bar, as INVISIBLE, unlike the GONE seen at launch.
        sound.performClick();
        assertFalse(prefs.getBoolean(PrefKeys.SOUND, true));
        for (int id : new int[]{R.id.ntd, R.id.bvrs, R.id.esf, R.id.ujy}) {
            assertEquals(View.INVISIBLE, starter.findViewById(id).getVisibility());
        }
        // Turning sound back on stores true and shows the spinner again.
        sound.performClick();
        assertTrue(prefs.getBoolean(PrefKeys.SOUND, false));
        assertEquals(View.VISIBLE, starter.findViewById(R.id.esf).getVisibility());

        ((CheckBox) starter.findViewById(R.id.radioButton2)).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.VIBRATE, true));
        ((CheckBox) starter.findViewById(R.id.radioButton3)).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.FLASH, true));
    }

    /** Without a flash the option is hidden and its checkbox stores nothing. */
    @Test
    public void flashOptionIsHiddenWithoutAFlash() {
        // Set before launch so Starter starts on a device without a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Starter starter = launch();
        CheckBox flash = starter.findViewById(R.id.radioButton3);
        assertEquals(View.INVISIBLE, flash.getVisibility());
        // A click on the hidden checkbox writes no flash key at all.
        flash.performClick();
        assertFalse(prefs.contains(PrefKeys.FLASH));
    }

    /** The volume bar spans the music stream and stores its position. */
    @Test
    public void volumeBarStoresTheVolume() {
        Starter starter = launch();
        SeekBar volume = starter.findViewById(R.id.ujy);
        // The bar's maximum is the music stream's maximum, and with no saved volume the bar starts
        // at that maximum.
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, volume.getMax());
        assertEquals(max, volume.getProgress());
        // Moving the bar stores its new position as the volume.
        volume.setProgress(2);
        assertEquals(2, prefs.getInt(PrefKeys.VOLUME, -1));
    }

    /** The spinner lists the device's ringtones and stores the chosen position. */
    @Test
    public void ringtoneSpinnerListsRingtonesAndStoresTheChoice() {
        // Installs the two-row MediaStore provider, so the spinner lists Alarm and then Bell.
        TestSupport.installRingtones();
        Starter starter = launch();
        Spinner ringtones = starter.findViewById(R.id.esf);
        assertEquals(2, ringtones.getAdapter().getCount());
        assertEquals("Bell", ringtones.getAdapter().getItem(1));
        ringtones.setSelection(1);
        // Runs the main looper so the spinner's selection callback fires before the stored
        // position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt(PrefKeys.RINGTONE, -1));
    }

    /** The clap bar stores progress + 1 and names the sensitivity. */
    @Test
    public void sensitivityBarStoresClapsAndNamesTheSensitivity() {
        Starter starter = launch();
        IndicatorSeekBar claps = starter.findViewById(R.id.claps);
        TextView label = starter.findViewById(R.id.clapsinfo);
        // With nothing stored, the bar starts on the most sensitive label.
        assertEquals("Very sensitive", label.getText().toString());
        String[] names = {"Very sensitive", "Medium sensitive", "Not sensitive"};
        // Progress maps to claps = progress + 1 and to names[progress]: 2 gives 3 claps and Not
        // sensitive, and 0 gives 1 clap and Very sensitive.
        for (int progress : new int[]{2, 1, 0}) {
            claps.setProgress(progress);
            assertEquals(progress + 1, prefs.getInt("claps", -1));
            assertEquals(names[progress], label.getText().toString());
        }
    }

    /** Back shows the loaded Facebook interstitial, which loads again, and closes Starter. */
    @Test
    public void backShowsTheFacebookAdAndCloses() throws Exception {
        Starter starter = launch();
        // The Facebook interstitial is read from Starter's private field, and its own listener is
        // kept for forwarding.
        InterstitialAd facebook = (InterstitialAd) TestSupport.field(starter, "fbInterstitial");
        assertTrue(facebook.b());
        InterstitialAdListener appListener = (InterstitialAdListener) TestSupport.field(facebook, "listener");
        int[] closed = new int[1];
        // Replacement listener: its b counts each call and passes it on to the app's listener,
        // while the other callbacks do nothing.
        facebook.setAdListener(new InterstitialAdListener() {
            public void a(Ad ad) { }
            public void b(Ad ad) {
                closed[0]++;
                appListener.b(ad);
            }
            public void c(Ad ad) { }
            public void d(Ad ad) { }
            public void e(Ad ad) { }
            public void onError(Ad ad, AdError error) { }
        });

        // Back leads to exactly one such call, and Starter finishes.
        starter.onBackPressed();
        assertEquals(1, closed[0]);
        assertTrue(facebook.b());
        assertTrue(starter.isFinishing());

        // A fresh launch checks that the on-screen back image also finishes Starter.
        starter = launch();
        starter.findViewById(R.id.ivback).performClick();
        assertTrue(starter.isFinishing());
    }
}
