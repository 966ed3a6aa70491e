package unnamed;

/**
 * Keys and defaults of the settings that Starter writes and FoundAlarm reads, in the shared
 * preferences named after the package.
 */
public final class PrefKeys {
    public static final String SOUND = "sound";
    public static final String VIBRATE = "vibrate";
    public static final String FLASH = "flash";
    public static final String VOLUME = "volume";
    public static final String RINGTONE = "ringtone";

    // A fresh install's alarm is heard, felt and seen.
    public static final boolean SOUND_DEFAULT = true;
    public static final boolean VIBRATE_DEFAULT = true;
    public static final boolean FLASH_DEFAULT = true;
    // A spinner position: the first ringtone, where onNothingSelected also falls back to.
    public static final int RINGTONE_DEFAULT = 0;
}
