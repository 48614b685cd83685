/*
 * Drives the landing sequence from ORBIT through DESCENT, LANDED and RAMP to SURFACE, using key
 * presses and direct writes to the lander's fields. It checks the phase names, the delays between
 * phases, the reset after a crash and what the landing paint draws. Each test calls start, so it
 * begins with a fresh panel in ORBIT at altitude 100. Phase changes are awaited by polling,
 * because the timer advances them on its own schedule.
 */
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LandingTest extends Harness {

    // The topmost row holding the altitude marker's yellow, or -1.
    static int markerRow(BufferedImage img) {
        // Scans rows from the top, so the first match is the highest marker pixel. A lower
        // altitude is expected to give a larger row.
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFC800) return y;
        return -1;
    }

    @Test
    void startPaintsTerrainAndLandingHud() {
        start();
        assertEquals("ORBIT", phase());
        assertEquals(100.0, num("landerAltitude"));
        BufferedImage img = paint();
        // The terrain fills the middle of the view with lit ground, not the colour of a miss.
        int ground = 0;
        // The 200 by 200 window holds 40000 pixels, so more than 30000 means over three quarters
        // of it is not the miss colour.
        for (int y = 300; y < 500; y++)
            for (int x = 450; x < 650; x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0x050510) ground++;
        assertTrue(ground > 30000, "ground pixels: " + ground);
        // The title and altitude of the landing HUD are drawn in its green.
        assertTrue(count(img, 0x50FF50) > 100);
    }

    @Test
    void descentBurnAndTouchdownDeployRamp() {
        start();
        press(KeyEvent.VK_SPACE);
        release(KeyEvent.VK_SPACE);
        assertEquals("DESCENT", phase());
        // The wait treats a positive landerVerticalSpeed as falling.
        waitFor("free fall", 2000, () -> num("landerVerticalSpeed") > 1.0);

        // Space held fires the engine: the fall slows and fuel drops.
        press(KeyEvent.VK_SPACE);
        // before is read after Space is pressed and held, so the drop of 0.3 has to come from the
        // burn.
        double before = num("landerVerticalSpeed");
        waitFor("braking", 2000, () -> num("landerVerticalSpeed") < before - 0.3);
        assertTrue(num("landerFuel") < 100);

        // Another key cuts the engine, and drive keys do nothing during landing.
        press(KeyEvent.VK_W);
        double fuel = num("landerFuel");
        double speed = num("landerVerticalSpeed");
        waitFor("falling again", 2000, () -> num("landerVerticalSpeed") > speed + 0.3);
        // Equal fuel shows that the engine has stopped, not merely slowed.
        assertEquals(fuel, num("landerFuel"));
        assertFalse((Boolean) get("moveForward1"));
        release(KeyEvent.VK_W);

        // A soft touchdown lands, and the ramp is ready 2 s later.
        set("landerVerticalSpeed", 0.0);
        set("landerAltitude", 0.05);
        waitFor("touchdown", 2000, () -> phase().equals("LANDED"));
        long landed = System.currentTimeMillis();
        waitFor("ramp", 4000, () -> phase().equals("RAMP"));
        // The bound of 1900 ms instead of 2000 allows for polling and clock jitter.
        assertTrue(System.currentTimeMillis() - landed >= 1900);
    }

    @Test
    void rampTurnsAndRollsRoverOntoSurface() {
        start();
        toRamp();
        double x = num("roverX"), y = num("roverY");

        press(KeyEvent.VK_A);
        // On the ramp each press turns by a fixed 0.3: one A gives -0.3, and two D presses give
        // -0.3 + 0.6 = 0.3.
        assertEquals(-0.3, num("roverAngle"), 1e-9);
        press(KeyEvent.VK_D);
        press(KeyEvent.VK_D);
        assertEquals(0.3, num("roverAngle"), 1e-9);

        press(KeyEvent.VK_W);
        long t0 = System.currentTimeMillis();
        waitFor("surface", 5000, () -> phase().equals("SURFACE"));
        assertTrue(System.currentTimeMillis() - t0 >= 1900);
        // The roll down the ramp moves the rover 3 units along its heading. At heading 0.3 that is
        // 3 cos 0.3 ≈ 2.866 in x and 3 sin 0.3 ≈ 0.887 in y.
        assertEquals(x + 3 * Math.cos(0.3), num("roverX"), 1e-9);
        assertEquals(y + 3 * Math.sin(0.3), num("roverY"), 1e-9);
    }

    @Test
    void crashRetriesFromOrbit() {
        start();
        press(KeyEvent.VK_SPACE);
        release(KeyEvent.VK_SPACE);
        set("landerVerticalSpeed", 5.0);
        set("landerAltitude", 0.05);
        // A fall speed of 5.0 is the hard case, against the 0.0 used for the soft touchdown.
        waitFor("crash", 2000, () -> ((String) get("landingMessage")).startsWith("АВАРИЯ!"));
        long t0 = System.currentTimeMillis();
        waitFor("retry", 7000, () -> phase().equals("ORBIT"));
        // The retry delay is about 5 s, checked with 100 ms of slack.
        assertTrue(System.currentTimeMillis() - t0 >= 4900);
        assertEquals(100.0, num("landerAltitude"));
        assertEquals(100.0, num("landerFuel"));

        // One reset is scheduled, so the retry's descent is not thrown back to orbit.
        press(KeyEvent.VK_SPACE);
        release(KeyEvent.VK_SPACE);
        // Dropping below 99.9 shows the descent has run for several ticks, and the phase must
        // still be DESCENT afterwards.
        waitFor("retry descent", 2000, () -> num("landerAltitude") < 99.9);
        assertEquals("DESCENT", phase());
    }

    @Test
    void landingPaintLeavesCameraFrameAlone() throws InterruptedException {
        start();
        // With the render thread ended, only the landing paint could write the camera's frame.
        set("running", false);
        // Once running is false the render thread is expected to end, and the join waits up to 3 s
        // for it.
        joinThreads("RoverRenderThread");
        paint();
        int[] staging = (int[]) get("bigStagingPixels");
        onEdt(() -> { Arrays.fill(staging, 0x123456); return null; });
        paint();
        // Every staging pixel must still hold the fill value after the second paint.
        assertEquals(0L, onEdt(() -> Arrays.stream(staging).filter(c -> c != 0x123456).count()));
    }

    @Test
    void altitudeScaleMarksAltitude() {
        start();
        int high = markerRow(paint());
        set("landerAltitude", 50.0);
        int low = markerRow(paint());
        // high >= 0 checks that the marker is found at all at altitude 100.
        assertTrue(high >= 0 && low > high, high + " " + low);
    }

    @Test
    void arrivalMessageShowsOnSurface() {
        start();
        land();
        assertEquals("ЛУНОХОД-1 НА ПОВЕРХНОСТИ ЛУНЫ!", get("statusMessage"));
        // statusMessageUntil lies in the future, so the message is still due on screen.
        assertTrue((Long) get("statusMessageUntil") > System.currentTimeMillis());
    }
}
