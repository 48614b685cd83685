/*
 * Reads the raw samples the SoundEngine writes to sound.raw and checks the sound output. Driving
 * must make engine sound, V and Shift+M must turn the sound off and on, and the servo click
 * envelope must be set when the panel stops moving. Reversing must raise the engine volume target,
 * and an engine run on its own must beep with gaps. Offsets into the file are sample indices
 * passed from one waitForRun to the next, so each check looks only at sound written after the
 * previous one.
 */
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs on the sound stand-in, stubs/alsa/asoundrc, which writes what the SoundEngine plays to
 * sound.raw in the working directory at 44.1 kHz, signed 16-bit, mono, little-endian.
 */
class SoundTest extends Harness {
    static final File RAW = new File("sound.raw");

    // The samples written so far, from sample index `from` on.
    static short[] samples(int from) {
        try (RandomAccessFile f = new RandomAccessFile(RAW, "r")) {
            // The sample count is the byte length halved. A start past the end gives zero samples,
            // and a missing or unreadable file gives an empty array, so waits keep polling.
            int n = (int) Math.max(0, f.length() / 2 - from);
            byte[] b = new byte[n * 2];
            f.seek(from * 2L);
            f.readFully(b);
            short[] s = new short[n];
            // The low byte is taken unsigned and the high byte is sign-extended by the shift; for
            // example, bytes 0x00, 0xFF give -256.
            for (int i = 0; i < n; i++) s[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
            return s;
        } catch (IOException e) {
            return new short[0];
        }
    }

    // Waits for a run of `length` samples written after sample `from` that all pass the test.
    static int waitForRun(String what, int from, int length, java.util.function.IntPredicate test) {
        // Rescans from `from` on every poll and returns the index one past the run's last sample,
        // so the next wait starts after it. On timeout, fail throws, so -1 is never returned.
        int[] end = {-1};
        waitFor(what, 5000, () -> {
            short[] s = samples(from);
            int run = 0;
            for (int i = 0; i < s.length; i++) {
                run = test.test(s[i]) ? run + 1 : 0;
                if (run == length) { end[0] = from + i + 1; return true; }
            }
            return false;
        });
        return end[0];
    }

    @Test
    void drivingSoundsAndToggles() {
        // Deleting the file first keeps output from earlier tests out of the scan.
        RAW.delete();
        start();
        land();
        int at = samples(0).length;
        press(KeyEvent.VK_W);
        at = waitForRun("engine sound", at, 1, s -> Math.abs(s) > 3000);

        press(KeyEvent.VK_V);
        // 4410 zero samples is 0.1 s at 44.1 kHz.
        at = waitForRun("silence", at, 4410, s -> s == 0);
        press(KeyEvent.VK_M, KeyEvent.SHIFT_DOWN_MASK);
        waitForRun("sound again", at, 1, s -> Math.abs(s) > 3000);
    }

    @Test
    void servoStopClicksWhenPanelFinishes() throws InterruptedException {
        start();
        land();
        Object sound = get("soundEngine");
        // The sound thread is stopped so that it does not decay the click's envelope.
        setField(sound, "running", false);
        joinThreads("SoundEngine");

        press(KeyEvent.VK_R);
        waitFor("panel open", 4000, () -> num("panelOpen") == 1.0);
        // With the sound thread stopped, servoStopEnv keeps what the panel writes. It is 0.8 when
        // opening ends, and it stays 0 after a reset while the open panel sits still.
        assertEquals(0.8, (Double) field(sound, "servoStopEnv"));
        setField(sound, "servoStopEnv", 0.0);
        ticks();
        assertEquals(0.0, (Double) field(sound, "servoStopEnv"));

        press(KeyEvent.VK_R);
        waitFor("panel shut", 4000, () -> num("panelOpen") == 0.0);
        assertEquals(0.8, (Double) field(sound, "servoStopEnv"));
    }

    @Test
    void reversingRunsEngineSound() {
        start();
        land();
        press(KeyEvent.VK_S);
        waitFor("reverse", 3000, () -> num("effectiveSpeed") < -0.1);
        ticks();
        assertTrue(num("targetEngineVol") > 0);
    }

    @Test
    void tiltAlarmBeeps() throws InterruptedException {
        RAW.delete();
        Moon_17.SoundEngine engine = new Moon_17.SoundEngine();
        engine.setParams(30, 0, 0, 0, 0.12, 0, false, 0);
        engine.start();
        try {
            // A beep, a gap of silence, and another beep.
            int at = waitForRun("beep", 0, 1, s -> Math.abs(s) > 200);
            // 2000 zero samples is about 45 ms at 44.1 kHz.
            at = waitForRun("gap", at, 2000, s -> s == 0);
            waitForRun("next beep", at, 1, s -> Math.abs(s) > 200);
        } finally {
            // sim stays null in this test, so the AfterEach stop returns at once, and this engine
            // has to be stopped here.
            setField(engine, "running", false);
            joinThreads("SoundEngine");
        }
    }
}
