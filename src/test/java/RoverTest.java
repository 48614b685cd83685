/*
 * Lands the rover, then tests driving, the camera display, tracks, the solar panel, headlights,
 * day and night, map and volume keys, roll on a slope and screenshots. It presses keys and reads
 * or sets the panel's fields through Harness. Many tests first flatten the ground with plane or
 * fix the sun with sunAt, so that speeds and lighting do not depend on the generated terrain or
 * the time of day. Camera checks use frame to get pixels rendered after that setup, and HUD checks
 * use paint.
 */
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoverTest extends Harness {
    /**
     * These values are compared with == against effectiveSpeed, so they must match it exactly:
     * 8/36 ≈ 0.222, 20/36 ≈ 0.556 and -4.8/36 ≈ -0.133.
     */
    static final double SPEED_1 = 8.0 / 36.0, SPEED_2 = 20.0 / 36.0, BACK = -4.8 / 36.0;

    double speed() { return num("effectiveSpeed"); }

    // Puts the sun at noon (0.25 of the cycle) or midnight (0.75).
    void sunAt(double cycle) {
        set("sessionStart", System.currentTimeMillis() - (long) (cycle * 1_200_000L));
    }

    @Test
    void driveKeysMoveRoverAsPhysicsSays() {
        start();
        land();
        plane(0, 0);
        double energy = num("energy");

        press(KeyEvent.VK_W);
        waitFor("first gear", 3000, () -> speed() == SPEED_1);
        // With Shift held, W selects second gear.
        press(KeyEvent.VK_W, KeyEvent.SHIFT_DOWN_MASK);
        waitFor("second gear", 3000, () -> speed() == SPEED_2);
        release(KeyEvent.VK_W);
        press(KeyEvent.VK_S);
        waitFor("reverse", 3000, () -> speed() == BACK);
        release(KeyEvent.VK_S);
        // Across the forward and reverse driving above, the rover must have covered more than 0.2
        // units and used energy.
        assertTrue(num("distanceTraveled") > 0.2);
        assertTrue(num("energy") < energy);

        double heading = num("roverAngle");
        press(KeyEvent.VK_D);
        waitFor("turn right", 2000, () -> num("roverAngle") > heading + 0.05);
        release(KeyEvent.VK_D);
        press(KeyEvent.VK_A);
        // Turning left only has to bring the angle back below its start, which shows A turns the
        // other way from D.
        waitFor("turn left", 2000, () -> num("roverAngle") < heading);
        release(KeyEvent.VK_A);

        press(KeyEvent.VK_W);
        waitFor("moving", 2000, () -> speed() > 0.1);
        // Space stops the rover before press returns: the forward speed is zeroed and the forward
        // flag is cleared.
        press(KeyEvent.VK_SPACE);
        assertEquals(0.0, num("currentForwardSpeed"));
        assertFalse((Boolean) get("moveForward1"));

        // With no energy the rover does not move.
        set("energy", 0.0);
        // With energy at zero, pressing W must leave roverX exactly unchanged over several ticks
        // and speed at 0.
        double x = num("roverX");
        press(KeyEvent.VK_W);
        ticks();
        assertEquals(x, num("roverX"));
        assertEquals(0.0, speed());
    }

    @Test
    void cameraFramesReachDisplay() {
        start();
        land();
        sunAt(0.25);
        int[] frame = frame();
        BufferedImage img = paint();
        // The displayed image is the camera frame, under the HUD at the bottom right.
        assertEquals(frame[550 * W + 700] & 0xFFFFFF, img.getRGB(700, 550) & 0xFFFFFF);
        // At noon the lower half of the frame must average above 20 out of 255.
        assertTrue(brightness(frame, 0, 300, W, H) > 20);
    }

    @Test
    void drivingLeavesDarkTracks() {
        start();
        land();
        plane(0, 0);
        press(KeyEvent.VK_W);
        // The track list is read on the event thread each poll.
        waitFor("tracks", 5000, () -> onEdt(() -> ((List<?>) get("tracks")).size()) >= 4);
        release(KeyEvent.VK_W);
        Object mark = onEdt(() -> ((List<?>) get("tracks")).get(0));
        double mx = (Double) field(mark, "x"), my = (Double) field(mark, "y");
        long now = System.currentTimeMillis();
        // Directly on the first mark the darkening exceeds 0.4, while 0.5 units to the side it is
        // exactly 0.
        assertTrue((Double) call("getTrackDarkening", mx, my, now) > 0.4);
        assertEquals(0.0, (Double) call("getTrackDarkening", mx, my + 0.5, now));
    }

    @Test
    void trackMarksDarkenAcrossCellEdges() {
        start();
        long now = System.currentTimeMillis();
        // The marks sit just short of x = 4 and y = 6, and the reads at 4.05 and 6.05 lie just
        // past those lines, in x and in y.
        call("addTrack", 3.95, 1.0, now);
        call("addTrack", 1.0, 5.95, now);
        assertTrue((Double) call("getTrackDarkening", 4.05, 1.0, now) > 0.3);
        assertTrue((Double) call("getTrackDarkening", 1.0, 6.05, now) > 0.3);
    }

    @Test
    void solarPanelOpensAndCharges() {
        start();
        land();
        sunAt(0.25);
        set("energy", 50.0);
        press(KeyEvent.VK_R);
        long t0 = System.currentTimeMillis();
        // The panel takes at least 1.9 s to open fully, and energy rising above 50.5 from 50 shows
        // it charges at noon.
        waitFor("panel open", 4000, () -> num("panelOpen") == 1.0);
        assertTrue(System.currentTimeMillis() - t0 >= 1900);
        assertTrue(num("energy") > 50.5);
        press(KeyEvent.VK_R);
        // A second R reverses the panel, and dropping below 0.9 shows that closing has started.
        waitFor("panel closing", 2000, () -> num("panelOpen") < 0.9);
    }

    @Test
    void headlightsDrainAndLightGroundAhead() {
        start();
        land();
        sunAt(0.75);
        // The box x 300 to 500, y 400 to 600 is the bottom middle of the view, taken at midnight.
        double dark = brightness(frame(), 300, 400, 500, 600);
        press(KeyEvent.VK_F);
        waitFor("lights on", 2000, () -> num("headlightsIntensity") == 1.0);
        double energy = num("energy");
        double lit = brightness(frame(), 300, 400, 500, 600);
        assertTrue(num("energy") < energy);
        // Lit must be more than 10 out of 255 brighter than dark.
        assertTrue(lit > dark + 10, dark + " " + lit);
        press(KeyEvent.VK_F);
        waitFor("lights off", 2000, () -> num("headlightsIntensity") == 0.0);
    }

    // Counts the yellow (day) or blue (night) pixels of the HUD's sun line.
    static int sunLine(BufferedImage img, boolean yellow) {
        int n = 0;
        // Checks rows 218 to 233 and columns 20 to 299. A pixel counts as yellow when red exceeds
        // blue by more than 100, and as blue when blue exceeds red by more than 50.
        for (int y = 218; y < 234; y++)
            for (int x = 20; x < 300; x++) {
                int c = img.getRGB(x, y), r = (c >> 16) & 0xFF, b = c & 0xFF;
                if (yellow ? r > b + 100 : b > r + 50) n++;
            }
        return n;
    }

    @Test
    void sunCycleMakesNight() {
        start();
        land();
        sunAt(0.25);
        // isDaytime must follow the new sessionStart within one second.
        waitFor("day", 1000, () -> (Boolean) get("isDaytime"));
        double day = brightness(frame(), 0, 300, W, H);
        assertTrue(sunLine(paint(), true) > 20);
        sunAt(0.75);
        waitFor("night", 1000, () -> !(Boolean) get("isDaytime"));
        double night = brightness(frame(), 0, 300, W, H);
        // At night the lower half must be less than half as bright as at noon.
        assertTrue(night < day / 2, day + " " + night);
        BufferedImage hud = paint();
        assertTrue(sunLine(hud, false) > 20);
        assertEquals(0, sunLine(hud, true));
    }

    @Test
    void mapOpensZoomsAndLeavesVolumeToPlusMinus() {
        start();
        land();
        Object sound = get("soundEngine");
        press(KeyEvent.VK_M);
        assertTrue((Boolean) get("mapOpen"));
        // The map's green frame stands where the camera frame was.
        assertTrue(count(paint(), 0x50FF50) > 1000);
        // With the map open, ten presses of = leave the zoom at 4.0, and ten presses of - bring it
        // back to 1.0.
        for (int i = 0; i < 10; i++) press(KeyEvent.VK_EQUALS);
        assertEquals(4.0, num("mapZoom"));
        for (int i = 0; i < 10; i++) press(KeyEvent.VK_MINUS);
        assertEquals(1.0, num("mapZoom"));
        // After the map closes, each = or - press moves masterVolume by 0.05 and leaves mapZoom
        // alone.
        double volume = (Double) field(sound, "masterVolume");
        press(KeyEvent.VK_M);
        assertFalse((Boolean) get("mapOpen"));
        press(KeyEvent.VK_EQUALS);
        assertEquals(volume + 0.05, (Double) field(sound, "masterVolume"), 1e-9);
        press(KeyEvent.VK_MINUS);
        assertEquals(volume, (Double) field(sound, "masterVolume"), 1e-9);
        assertEquals(1.0, num("mapZoom"));
    }

    @Test
    void rollFollowsSideSlope() {
        start();
        land();
        sunAt(0.25);
        set("roverAngle", 0.0);
        plane(0, 0.2);
        // The roll settles at the slope's angle, whichever its sign.
        waitFor("roll settles", 3000, () -> Math.abs(Math.abs(num("roverRoll")) - Math.atan(0.2)) < 0.005);
        int[] frame = frame();
        int[] edge = new int[3];
        int[] cols = {5, 400, 795};
        // For columns 5, 400 and 795, walks down from the top until a 1 by 4 patch reaches
        // brightness 40. The left and right edge rows must end up within 20 of each other.
        for (int i = 0; i < 3; i++) {
            int y = 0;
            while (y < H - 1 && brightness(frame, cols[i], y, cols[i] + 1, y + 4) < 40) y++;
            edge[i] = y;
        }
        assertTrue(Math.abs(edge[0] - edge[2]) < 20);
    }

    @Test
    void reversingDownSlopeIsFaster() {
        start();
        land();
        set("roverAngle", 0.0);
        plane(0, 0);
        press(KeyEvent.VK_S);
        waitFor("reverse", 3000, () -> speed() == BACK);
        // flat is the reverse speed on level ground, BACK. On plane(0.1, 0) the reverse speed must
        // become more negative than that by over 0.001.
        double flat = speed();
        plane(0.1, 0);
        waitFor("slope", 2000, () -> speed() != flat);
        assertTrue(speed() < flat - 0.001);
    }

    @Test
    void screenshotIsSavedOrReportsError() throws Exception {
        start();
        land();
        File dir = new File("screenshots");
        // A plain file named screenshots is removed first, so the folder can be created.
        if (dir.isFile()) dir.delete();
        long before = System.currentTimeMillis() / 1000;
        press(KeyEvent.VK_P);
        String msg = (String) get("statusMessage");
        assertTrue(msg.startsWith("СНИМОК СОХРАНЁН: screenshots/sol_"), msg);
        File shot = new File(msg.substring("СНИМОК СОХРАНЁН: ".length()));
        // All non-digit characters are stripped from the file name, so its digits must form a
        // single number. That number must lie within the seconds spanning the press.
        long sec = Long.parseLong(shot.getName().replaceAll("\\D", ""));
        assertTrue(sec >= before && sec <= System.currentTimeMillis() / 1000);
        BufferedImage img = ImageIO.read(shot);
        assertEquals(W, img.getWidth());
        assertEquals(H, img.getHeight());

        // A file where the folder should be makes the shot fail, and it says so.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile());
        try {
            press(KeyEvent.VK_P);
            assertTrue(((String) get("statusMessage")).startsWith("ОШИБКА СНИМКА"));
        } finally {
            dir.delete();
        }
    }
}
