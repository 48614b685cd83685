/*
 * Starts a Moon_17 panel on the Swing thread and gives tests reflective access to its private
 * fields and methods, plus key presses, off-screen paints and polling waits. Every read and write
 * goes through onEdt, so the test thread touches the panel only on the event thread. start must
 * run before any other helper, since they all use sim. After each test, stop halts the timer,
 * clears the running flags of the panel and its sound engine, and joins the named threads, so the
 * next test begins with none of them alive.
 */
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Builds the panel as main() does, with its own timer, render thread and sound thread, and drives
 * it from the test thread through the Swing thread.
 */
abstract class Harness {
    /**
     * W and H match the size start gives the panel. brightness also indexes display pixels as y *
     * W + x, so a display buffer is taken to be W pixels wide.
     */
    static final int W = 800, H = 600;
    Moon_17 sim;

    Moon_17 start() {
        sim = onEdt(() -> {
            Moon_17 m = new Moon_17();
            m.setSize(W, H);
            return m;
        });
        return sim;
    }

    // Stops the threads as windowClosing does, then waits for them to end.
    @AfterEach
    void stop() throws InterruptedException {
        // A test that never called start leaves sim null and has nothing to stop.
        if (sim == null) return;
        // The timer is stopped first, so no tick runs after the flags are cleared.
        onEdt(() -> { ((Timer) get("timer")).stop(); return null; });
        set("running", false);
        setField(get("soundEngine"), "running", false);
        joinThreads("SoundEngine", "RoverRenderThread");
    }

    /**
     * Joins every live thread whose name is listed and waits at most 3 s for each. A thread that
     * outlives the wait is left running and does not fail the test.
     */
    static void joinThreads(String... names) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.asList(names).contains(t.getName())) t.join(3000);
        }
    }

    /**
     * Runs c on the event thread and returns its result. On that thread it calls c directly,
     * because invokeAndWait throws when called from the event thread. A checked exception from c
     * comes back wrapped in RuntimeException, and it is wrapped twice when raised inside
     * invokeAndWait.
     */
    static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> out = new AtomicReference<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) return c.call();
            SwingUtilities.invokeAndWait(() -> {
                try { out.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out.get();
    }

    /**
     * The field is looked up on the object's own class only, so an inherited field is not found
     * and the lookup throws.
     */
    static Object field(Object o, String name) {
        return onEdt(() -> {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        });
    }

    static void setField(Object o, String name, Object value) {
        onEdt(() -> {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
            return null;
        });
    }

    Object get(String name) { return field(sim, name); }
    void set(String name, Object value) { setField(sim, name, value); }
    double num(String name) { return ((Number) get(name)).doubleValue(); }
    String phase() { return get("landingPhase").toString(); }

    /**
     * Takes the first declared method with a matching name and argument count, so overloads of
     * equal arity are not told apart by type. invoke unboxes the boxed arguments.
     */
    Object call(String name, Object... args) {
        return onEdt(() -> {
            for (Method m : Moon_17.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(sim, args);
                }
            }
            throw new NoSuchMethodException(name);
        });
    }

    void press(int code) { press(code, 0); }

    /**
     * Calls the listener directly with a built event instead of posting it, so the key has taken
     * effect when press returns.
     */
    void press(int code, int modifiers) {
        onEdt(() -> {
            sim.keyPressed(new KeyEvent(sim, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    modifiers, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    void release(int code) {
        onEdt(() -> {
            sim.keyReleased(new KeyEvent(sim, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                    0, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /**
     * Paints into a fresh W by H RGB image on the event thread, so the image shows the panel's
     * state at that moment.
     */
    BufferedImage paint() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            sim.paint(img.createGraphics());
            return null;
        });
        return img;
    }

    /**
     * Polls cond every 5 ms, so it can run past timeoutMs by up to one poll and one sleep before
     * failing.
     */
    static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    // Waits for a few timer ticks.
    void ticks() {
        // Waits until lastPhysicsTime has moved more than 100 past the value read here.
        long t = (Long) get("lastPhysicsTime");
        waitFor("ticks", 2000, () -> (Long) get("lastPhysicsTime") > t + 100);
    }

    // Lands from just above the ground and waits for the ramp.
    void toRamp() {
        set("landerAltitude", 0.05);
        press(KeyEvent.VK_SPACE);
        release(KeyEvent.VK_SPACE);
        waitFor("ramp", 5000, () -> phase().equals("RAMP"));
    }

    // Lands, then holds W until the rover is down the ramp.
    void land() {
        toRamp();
        press(KeyEvent.VK_W);
        waitFor("surface", 5000, () -> phase().equals("SURFACE"));
        release(KeyEvent.VK_W);
    }

    // Flattens the terrain into the plane h = slopeX * x + slopeY * y in world units.
    void plane(double slopeX, double slopeY) {
        float[][] hm = (float[][]) get("heightmap");
        // Example: plane(0, 0.2) stores 10 * 0.2 * 0.25 = 0.5 at row y = 10, which is world height
        // 1.0 at world y = 5.
        onEdt(() -> {
            for (int y = 0; y < hm.length; y++)
                for (int x = 0; x < hm.length; x++)
                    // Heights are stored at half scale and cells are 0.5 world units.
                    hm[y][x] = (float) ((slopeX * x + slopeY * y) * 0.25);
            return null;
        });
    }

    // Returns the next two camera frames copied to the display; the second was rendered wholly after
    // this call.
    int[] frame() {
        // Each round fills the display with a fill value and waits until its first pixel is
        // overwritten. The first copy may have been rendered before the fill, which is why a
        // second round is run.
        int[] display = (int[]) get("displayPixels");
        for (int i = 0; i < 2; i++) {
            onEdt(() -> { Arrays.fill(display, 0x123456); return null; });
            waitFor("a camera frame", 3000, () -> onEdt(() -> display[0] != 0x123456));
        }
        // The clone gives the caller its own array, which later frames do not overwrite.
        return onEdt(display::clone);
    }

    /**
     * Compares with alpha masked off, so only exact RGB matches count.
     */
    static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    // Mean brightness of a display region.
    static double brightness(int[] px, int x0, int y0, int x1, int y1) {
        // Sums R + G + B over the half-open box [x0, x1) by [y0, y1) and divides by three times
        // its area, giving a value from 0 to 255. For example, a region that is all 0x808080 gives
        // 128.
        long sum = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = px[y * W + x];
                sum += ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF);
            }
        return sum / (3.0 * (x1 - x0) * (y1 - y0));
    }
}
