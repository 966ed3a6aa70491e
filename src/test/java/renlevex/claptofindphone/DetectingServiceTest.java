package renlevex.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DetectingServiceTest {

    private static final int BUFFER = 2048;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DetectingService> controller;

    /**
     * Feeds the microphone, one 2048-byte buffer a step: a step holding a sample value gives that
     * 16-bit little-endian sample throughout; null, or any step past the end, gives silence.
     */
    private AtomicInteger feed(Integer... steps) {
        AtomicInteger read = new AtomicInteger();
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
                int step = read.getAndIncrement();
                Integer sample = step < steps.length ? steps[step] : null;
                int value = sample == null ? 0 : sample;
                for (int i = offset; i + 1 < offset + length; i += 2) {
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return length;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
        return read;
    }

    /** Bursts of 3 loud buffers, each after the given number of quiet ones. */
    private static Integer[] bursts(int loud, int... quietBefore) {
        java.util.List<Integer> steps = new java.util.ArrayList<>();
        for (int quiet : quietBefore) {
            for (int i = 0; i < quiet; i++) steps.add(null);
            for (int i = 0; i < 3; i++) steps.add(loud);
        }
        return steps.toArray(new Integer[0]);
    }

    private DetectingService start(int claps, Intent intent) {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("claps", claps).commit();
        controller = Robolectric.buildService(DetectingService.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    private static Intent action(String action) {
        return new Intent().putExtra("action", action);
    }

    /** Waits until the detector has read past the fed steps or the service stopped, then runs what it posted. */
    private static void hear(AtomicInteger read, int steps, DetectingService service) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (read.get() < steps + 100 && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.withIntent(action("stop")).startCommand(0, 9);
        }
        ShadowAudioRecord.clearSource();
    }

    /** With claps = 2, two claps open FoundAlarm once and stop the service. */
    @Test
    public void twoClapsOpenTheAlarmOnceAndStopTheService() throws Exception {
        // Samples of 0x00FF: a low byte of 0x80 or more is still loud (255 > 120).
        Integer[] steps = bursts(0x00FF, 10, 20, 20);
        AtomicInteger read = feed(steps);
        DetectingService service = start(2, action("start"));
        hear(read, steps.length, service);

        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(FoundAlarm.class.getName(), alarm.getComponent().getClassName());
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(TestSupport.field(service, "recorder"));
    }

    /** Fewer claps, claps more than a second of sound apart, or quiet sound open nothing. */
    @Test
    public void tooFewClapsOrQuietSoundOpenNothing() throws Exception {
        Integer[][] cases = {bursts(3000, 10), bursts(3000, 10, 60), bursts(100, 10, 5, 5)};
        for (Integer[] steps : cases) {
            AtomicInteger read = feed(steps);
            DetectingService service = start(2, action("start"));
            hear(read, steps.length, service);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(shadowOf(service).isStoppedBySelf());
            tearDown();
        }
        controller = null;
    }

    /** The service runs in the foreground; "stop" releases the recorder and stops it. */
    @Test
    public void stopReleasesTheRecorderAndStopsTheService() throws Exception {
        AtomicInteger read = feed();
        DetectingService service = start(1, action("start"));
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AudioRecord record = ((DetectingService.ClapRecorder) TestSupport.field(service, "recorder")).getRecord();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        hear(read, 0, service);

        controller.withIntent(action("stop")).startCommand(0, 2);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        int after = read.get();
        Thread.sleep(50);
        assertTrue(read.get() <= after + 1);
    }

    /** A start with no extras, as after a system restart, starts detection. */
    @Test
    public void startWithoutExtrasStartsDetection() throws Exception {
        AtomicInteger read = feed(bursts(3000, 10));
        DetectingService service = start(1, new Intent());
        hear(read, 13, service);
        assertEquals(FoundAlarm.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
