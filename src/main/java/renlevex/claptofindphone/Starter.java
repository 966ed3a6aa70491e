/*
 * Shows the settings screen and the on/off toggle for clap detection. Every option is written
 * straight to the package-named SharedPreferences that DetectingService and FoundAlarm read:
 * sound, vibration, flash, volume, ringtone position, clap count and "running". onCreate binds
 * each view and sets it from the stored value before attaching its listener, which then writes
 * every change back. The toggle flips "running" and starts or stops DetectingService. onResume
 * redraws the toggle because other screens change that flag too. Two interstitial ads, one from
 * Google Mobile Ads and one from the Facebook ads library, load at start and are shown after a
 * toggle or when leaving.
 */
package renlevex.claptofindphone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefKeys;

public class Starter extends Activity {

    Bundle savedState;
    private Context context = this;

    private SharedPreferences prefs;
    private ImageView openButton;
    private ImageView backButton;

    private TextView optionLabelOne;
    private TextView optionLabelTwo;

    private TextView sensitivityLabel;
    private Spinner ringtoneSpinner;
    private CheckBox soundCheckBox;
    private CheckBox vibrateCheckBox;
    private CheckBox flashCheckBox;
    private SeekBar volumeSeekBar;
    TextView tvOnOff;

    private IndicatorSeekBar clapsSeekBar;

    private LinearLayout list1;
    private LinearLayout list1below;
    private LinearLayout list2;
    private LinearLayout list2below;

    private com.google.android.gms.ads.InterstitialAd admobInterstitial;

    private boolean facebookAdShown = false;
    private boolean adShowPending = false;

    private boolean flashAvailable = false;

    private List<String> ringtoneTitles = new ArrayList<>();
    private List<Uri> ringtoneUris = new ArrayList<>();

    private InterstitialAd fbInterstitial;

    /**
     * Syncs the sound checkbox and its four dependent views with the stored flag. It hides them
     * with GONE, which frees their space, while the checkbox listener uses INVISIBLE, which keeps
     * it, so the layout differs between a fresh open and a later toggle.
     */
    @SuppressLint("WrongConstant")
    private void updateOptionVisibility() {
        if (prefs.getBoolean(PrefKeys.SOUND, PrefKeys.SOUND_DEFAULT)) {
            soundCheckBox.setChecked(true);
            optionLabelOne.setVisibility(View.VISIBLE);
            optionLabelTwo.setVisibility(View.VISIBLE);
            ringtoneSpinner.setVisibility(View.VISIBLE);
            volumeSeekBar.setVisibility(View.VISIBLE);
        } else {
            soundCheckBox.setChecked(false);
            optionLabelOne.setVisibility(View.GONE);
            optionLabelTwo.setVisibility(View.GONE);
            ringtoneSpinner.setVisibility(View.GONE);
            volumeSeekBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.starter);

        // Both ads start loading here. The show methods display an ad only once it has finished
        // loading.
        setupAdmob(this);
        requestAdmobAd();

        setupFacebookAd(this);
        requestFacebookAd();


        backButton = findViewById(R.id.ivback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows the Facebook ad if it is ready, then closes the screen.
                showFacebookAd();
                finish();
            }
        });


        optionLabelOne = findViewById(R.id.ntd);
        optionLabelTwo = findViewById(R.id.bvrs);
        sensitivityLabel = findViewById(R.id.clapsinfo);
        ringtoneSpinner = findViewById(R.id.esf);
        clapsSeekBar = findViewById(R.id.claps);
        volumeSeekBar = findViewById(R.id.ujy);

        list1 = findViewById(R.id.list1);
        list1below = findViewById(R.id.list1below);
        list2below = findViewById(R.id.list2below);
        // An empty listener still makes the row clickable, so it takes taps itself; list2 below is
        // set the same way.
        list1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        list2 = findViewById(R.id.list2);
        list2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        openButton = findViewById(R.id.open);
        tvOnOff = findViewById(R.id.tvonoff);
        soundCheckBox = findViewById(R.id.radioButton1);
        vibrateCheckBox = findViewById(R.id.radioButton2);
        flashCheckBox = findViewById(R.id.radioButton3);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // commit writes synchronously, so the read just below already sees the flipped
                // value. For example, false becomes true and the service is started.
                prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
                Log.v("AAA", "ssA" + prefs.getBoolean("running", false));
                if (prefs.getBoolean("running", false)) {
                    startDetectionService();
                } else {
                    // startService delivers the "stop" action, so the service's onStartCommand
                    // releases the mic and calls stopSelf. stopService then ends it if it is still
                    // running.
                    Intent i = new Intent(getApplicationContext(), DetectingService.class);
                    i.putExtra("action", "stop");
                    startService(i);
                    stopService(i);
                    try {
                        ((NotificationManager) Starter.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
                    } catch (Exception e) {
                    }

                }
                // Redraws from the flag just written, before any ad covers the screen.
                updateToggleButton();
                showAdmobAd();

            }

        });


        // Runs before the listener below is attached, so the setChecked inside it does not write
        // the preference back.
        updateOptionVisibility();
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Saved at once; FoundAlarm reads it on its next onResume.
                prefs.edit().putBoolean(PrefKeys.SOUND, isChecked).commit();
                if (isChecked) {
                    optionLabelOne.setVisibility(View.VISIBLE);
                    optionLabelTwo.setVisibility(View.VISIBLE);
                    ringtoneSpinner.setVisibility(View.VISIBLE);
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the views' space, unlike the GONE used when the screen
                    // opens.
                    optionLabelOne.setVisibility(View.INVISIBLE);
                    optionLabelTwo.setVisibility(View.INVISIBLE);
                    ringtoneSpinner.setVisibility(View.INVISIBLE);
                    volumeSeekBar.setVisibility(View.INVISIBLE);


                }

            }
        });

        // Restored before its listener is attached, so restoring does not write back.
        if (prefs.getBoolean(PrefKeys.VIBRATE, PrefKeys.VIBRATE_DEFAULT))
            vibrateCheckBox.setChecked(true);
        else vibrateCheckBox.setChecked(false);
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefs.edit().putBoolean(PrefKeys.VIBRATE, isChecked).commit();


            }
        });
        // Without a camera flash, the checkbox is hidden and gets no listener, so the stored flash
        // value never changes from this screen.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (prefs.getBoolean(PrefKeys.FLASH, PrefKeys.FLASH_DEFAULT))
                flashCheckBox.setChecked(true);
            else flashCheckBox.setChecked(false);
            flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    prefs.edit().putBoolean(PrefKeys.FLASH, isChecked).commit();


                }
            });
        } else {
            // INVISIBLE leaves the checkbox's space in the layout.
            flashCheckBox.setVisibility(View.INVISIBLE);
        }
        // The bar's range equals the media stream's volume steps, so FoundAlarm can apply the
        // stored progress as is. With nothing saved, the bar starts at the maximum.
        volumeSeekBar.setMax(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(prefs.getInt(PrefKeys.VOLUME, volumeSeekBar.getMax()));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every change, including changes made in code, since fromUser is not
                // checked.
                prefs.edit().putInt(PrefKeys.VOLUME, progress).commit();
            }
        });


        // Fills the parallel lists. The spinner shows ringtoneTitles, so a position names the same
        // entry FoundAlarm looks up in its own list.
        loadRingtones();
        ringtoneSpinner.setAdapter(new ArrayAdapter(this, R.layout.txtview, ringtoneTitles));
        // With no stored position, the selection falls back to PrefKeys.RINGTONE_DEFAULT.
        ringtoneSpinner.setSelection(prefs.getInt(PrefKeys.RINGTONE, PrefKeys.RINGTONE_DEFAULT));
        ringtoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position, not the URI. FoundAlarm rebuilds the list and plays the
                // entry at that index.
                prefs.edit().putInt(PrefKeys.RINGTONE, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the first ringtone is picked and stored.
                ringtoneSpinner.setSelection(0);
                prefs.edit().putInt(PrefKeys.RINGTONE, 0).commit();
            }
        });

        // The bar is zero-based and the stored count one-based. Claps 2 gives progress 1 and the
        // label "Medium sensitive"; needing more claps shows a less sensitive label.
        int claps = prefs.getInt("claps", 1);
        clapsSeekBar.setProgress(claps - 1);
        if (claps == 1) {
            sensitivityLabel.setText("Very sensitive");
        } else if (claps == 2) {
            sensitivityLabel.setText("Medium sensitive");
        } else if (claps == 3) {
            sensitivityLabel.setText("Not sensitive");
        }

        clapsSeekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                // Progress 2 stores 3 claps and shows "Not sensitive". A progress outside 0 to 2
                // still stores progress + 1 but leaves the label unchanged.
                prefs.edit().putInt("claps", progress + 1).commit();
                if (progress + 1 == 1) {
                    sensitivityLabel.setText("Very sensitive");
                } else if (progress + 1 == 2) {
                    sensitivityLabel.setText("Medium sensitive");
                } else if (progress + 1 == 3) {
                    sensitivityLabel.setText("Not sensitive");
                }
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {


            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });


    }

    /**
     * Same list as in FoundAlarm, in cursor order. It runs once per onCreate, so positions here
     * start at 0.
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
     * The "start" extra makes onStartCommand call startDetection. If the service is not running
     * yet, its onCreate first moves it to the foreground.
     */
    private void startDetectionService() {
        Intent i = new Intent(getApplicationContext(), DetectingService.class);
        i.putExtra("action", "start");
        startService(i);

    }

    @TargetApi(16)
    private void updateToggleButton() {
        if (prefs.getBoolean("running", false)) {
            openButton.setBackground(getResources().getDrawable(R.drawable.clapon));
            tvOnOff.setText("On");
        } else {
            openButton.setBackground(getResources().getDrawable(R.drawable.clapoff));
            tvOnOff.setText("Off");
        }
    }

    @Override
    protected void onResume() {
        // Refreshed here because FoundAlarm, and DetectingService on a failed start, clear
        // "running" while this screen is in the background.
        try {
            updateToggleButton();
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // super is not called; finish closes the screen after the ad, if one is shown.
        showFacebookAd();
        finish();

    }


    private void setupAdmob(Context context) {
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        // The ad unit id is read from string resources.
        admobInterstitial.setAdUnitId(context.getResources().getString(R.string.admob_interstitial));
        // On close a new ad is requested, so one can be ready for the next toggle. The other
        // callbacks only pass to super.
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestAdmobAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void requestAdmobAd() {
        // Does nothing until setupAdmob has created the ad. Each call starts a fresh load.
        if (admobInterstitial != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            admobInterstitial.loadAd(adRequest);
        }
    }

    private void showAdmobAd() {
        // An ad that is still loading is skipped, not waited for.
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        }
    }


    private void setupFacebookAd(Context context) {
        // Built with this activity and a placement id from string resources. The listener's b
        // callback requests another ad, and onError only logs.
        fbInterstitial = new InterstitialAd(this, context.getResources().getString(R.string.fb_inter));
        fbInterstitial.setAdListener(new InterstitialAdListener() {

            @Override
            public void a(Ad ad) {

            }

            @Override
            public void b(Ad ad) {
                requestFacebookAd();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e("fb", error.b() + "");
            }

            @Override
            public void c(Ad ad) {

            }

            @Override
            public void d(Ad ad) {

            }

            @Override
            public void e(Ad ad) {

            }
        });
    }

    private void requestFacebookAd() {
        // Null-guarded like requestAdmobAd.
        if (fbInterstitial != null) {
            fbInterstitial.a();
        }
    }

    public void showFacebookAd() {
        // Does nothing if setupFacebookAd has not run.
        if (fbInterstitial != null) {
            if (fbInterstitial.b()) {
                fbInterstitial.c();
            }
        }
    }
}
