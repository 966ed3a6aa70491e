package unnamed;

import renlevex.claptofindphone.DetectingService;

/**
 * Counts claps on its own thread from the recorder's loud buffers and calls the listener once the
 * set number of claps has followed each other closely. A clap is the start of a loud stretch after
 * quiet. Time is counted in buffers read, so the same sound always gives the same result.
 */
public class ClapDetector extends Thread {

    /** A buffer of 1024 samples at 44100 Hz lasts about 23 ms, so 43 buffers are about a second. */
    private static final int MAX_BUFFERS_BETWEEN_CLAPS = 43;

    public interface OnClapListener {
        void onClap();
    }

    private final DetectingService.ClapRecorder recorder;
    private final int clapsNeeded;
    private volatile OnClapListener listener;
    private volatile boolean detecting = true;

    public ClapDetector(DetectingService.ClapRecorder recorder, int clapsNeeded) {
        this.recorder = recorder;
        this.clapsNeeded = clapsNeeded;
    }

    public void setOnClapListener(OnClapListener listener) {
        this.listener = listener;
    }

    public void stopDetecting() {
        detecting = false;
    }

    @Override
    public void run() {
        boolean wasLoud = false;
        int claps = 0;
        int buffersSinceClap = 0;
        while (detecting) {
            boolean loud = recorder.readLoudBuffer() != null;
            buffersSinceClap++;
            if (loud && !wasLoud) {
                if (buffersSinceClap > MAX_BUFFERS_BETWEEN_CLAPS) {
                    claps = 0;
                }
                claps++;
                buffersSinceClap = 0;
                if (claps >= clapsNeeded) {
                    claps = 0;
                    // Read once: the listener may clear itself and stop this detector in onClap.
                    OnClapListener current = listener;
                    if (current != null && detecting) {
                        current.onClap();
                    }
                }
            }
            wasLoud = loud;
        }
    }
}
