/*
 * Runs a lunar rover mission in a full-screen Swing panel. It has a descent with one engine key, a
 * roll down a ramp, then driving over a seeded heightmap with slope physics, energy, a day cycle
 * and tyre marks. A 33 ms Swing timer advances the landing state machine and the physics. At most
 * every 150 ms that timer asks a daemon render thread to ray-march a 240x180 view from a snapshot
 * of the rover pose and upscale it into a staging array. Two volatile flags hand each frame back
 * for copying into the displayed image. A separate audio thread turns the sound targets each tick
 * sets into PCM.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Acts as its own timer listener and key listener. Game state lives in fields shared by the Swing
 * thread, the render thread and the sound thread, so fields the other threads read are volatile.
 */
public class Moon_17 extends JPanel implements ActionListener, KeyListener {

    /**
     * Design size for the HUD. Drawing code scales its coordinates by the smaller of width/800 and
     * height/600, so on a 1920x1080 panel everything is drawn 1.8 times larger.
     */
    private static final int VIEW_W = 800;
    private static final int VIEW_H = 600;
    /**
     * Internal camera resolution. Every ray-marched frame is 240x180, or 43,200 rays, and is
     * upscaled by nearest neighbour to the panel size.
     */
    private static final int RENDER_W = 240;
    private static final int RENDER_H = 180;
    /**
     * The heightmap has 512 by 512 samples spaced 0.5 m apart, so the world spans 256 m on each
     * side. Height lookups outside it return 0.
     */
    private static final int TERRAIN_SIZE = 512;
    private static final double TERRAIN_SCALE = 0.5;
    /**
     * Indexed [y][x]. It is written only by generateTerrain during construction; afterwards the
     * Swing thread and the render thread only read it.
     */
    private final float[][] heightmap = new float[TERRAIN_SIZE][TERRAIN_SIZE];

    /**
     * Body attitude in radians, eased each tick toward the plane of the wheel contacts. The render
     * thread reads it to tilt the camera, and physics compares it with the tip-over limits.
     */
    private volatile double roverPitch = 0;
    private volatile double roverRoll = 0;

    /**
     * World position in metres and heading in radians. Heading 0 points along +x, and the heading
     * grows toward +y.
     */
    private volatile double roverX, roverY, roverAngle;
    /**
     * Speed actually applied on the last physics tick after slope, slip, tip-over and obstacle
     * checks, so it can differ from currentForwardSpeed. Sound, tyre marks and the HUD read it.
     */
    private volatile double effectiveSpeed = 0;

    /**
     * Forward gears of 8/36 ≈ 0.222 m/s and 20/36 ≈ 0.556 m/s. The turn rate is 0.25 rad/s, about
     * 14.3° per second.
     */
    private static final double SPEED_1 = 8.0 / 36.0;
    private static final double SPEED_2 = 20.0 / 36.0;
    private static final double TURN_RATE = 0.25;

    /**
     * Beyond 15° pitch or 20° roll the rover is stopped. At 85% of these limits, 12.75° and 17°,
     * the HUD warns and the alarm sounds.
     */
    private static final double MAX_PITCH = Math.toRadians(15.0);
    private static final double MAX_ROLL = Math.toRadians(20.0);

    /**
     * Slopes steeper than atan(0.65), about 33°, cannot be climbed. GRAVITY (m/s²) drives both the
     * lander's fall and the pull along slopes.
     */
    private static final double FRICTION_COEF = 0.65;
    private static final double GRAVITY = 1.62;

    /**
     * The four wheel contacts sit ±1.1 m along the heading and ±0.75 m across it.
     */
    private static final double WHEELBASE = 2.2;
    private static final double TRACK_WIDTH = 1.50;

    /**
     * The camera sits 1.5 m above the ground under the rover centre, tilted 15° down, with a 50°
     * by 38° field of view.
     */
    private static final double CAM_HEIGHT = 1.50;
    private static final double CAM_HFOV = Math.toRadians(50);
    private static final double CAM_VFOV = Math.toRadians(38);
    private static final double CAM_TILT = Math.toRadians(-15);
    /**
     * Focal length in pixels: 120 / tan(25°) ≈ 257.3. Column 0 therefore maps to a ray tangent of
     * −120/257.3 ≈ −0.466, exactly the edge of the half field of view.
     */
    private static final double FOCAL = (RENDER_W / 2.0) / Math.tan(CAM_HFOV / 2.0);
    /**
     * Minimum gap between frame requests. It caps the camera view at about 6.7 new frames a
     * second, even though the timer ticks roughly 30 times a second.
     */
    private static final long IMAGE_DELAY_MS = 150;

    /**
     * Wider 70° lens for the downward descent view. LANDER_FOCAL = 120 / tan(35°) ≈ 171.4 pixels.
     */
    private static final double LANDER_FOV = Math.toRadians(70);
    private static final double LANDER_FOCAL = (RENDER_W / 2.0) / Math.tan(LANDER_FOV / 2.0);

    /**
     * Solar panel opening from 0 (closed) to 1 (open). It moves toward panelTargetOpen at 0.5 per
     * second, so a full travel takes 2 s.
     */
    private volatile double panelOpen = 0.0;
    private volatile boolean panelTargetOpen = false;
    private static final double PANEL_ANIM_SPEED = 0.5;

    /**
     * Headlight switch, plus a brightness that eases between 0 and 1. At full brightness the
     * lights drain 0.5 energy points per second.
     */
    private volatile boolean headlightsOn = false;
    private volatile double headlightsIntensity = 0.0;
    private static final double HEADLIGHT_ENERGY_PER_SEC = 0.5;

    /**
     * One sun cycle lasts 1,200,000 ms (20 minutes), counted from sessionStart. sunElevation is
     * the sine of sunAngle, and it is day whenever that sine is positive.
     */
    private static final long SOLAR_CYCLE_MS = 1_200_000L;
    private volatile double sunAngle = 0.0;
    private volatile boolean isDaytime = true;
    private volatile double sunElevation = 1.0;

    /**
     * Phases advance ORBIT, DESCENT, LANDED, RAMP, SURFACE. A crash in DESCENT returns to ORBIT
     * through resetLanding. Only SURFACE enables driving, the rover camera and the map.
     */
    private enum LandingPhase { ORBIT, DESCENT, LANDED, RAMP, SURFACE }
    private volatile LandingPhase landingPhase = LandingPhase.ORBIT;
    /**
     * Altitude in metres above the ground under the rover. Vertical speed is in m/s, with positive
     * meaning downward. Fuel is in percent.
     */
    private volatile double landerAltitude = 100.0;
    private volatile double landerVerticalSpeed = 0.0;
    private volatile double landerFuel = 100.0;
    /**
     * Ramp deployment and rover progress down the ramp, both fractions from 0 to 1 that take 2 s
     * each to fill. rampDeployed makes the LANDED-to-RAMP switch happen only once.
     */
    private volatile double rampAngle = 0.0;
    private volatile double roverOnRamp = 0.0;
    private volatile boolean rampDeployed = false;
    /**
     * Landing HUD text, shown only while the clock is before landingMessageUntil. The
     * statusMessage pair below works the same way for the surface HUD.
     */
    private volatile String landingMessage = "ЛУНА-17 НА ОРБИТЕ. [ПРОБЕЛ] — НАЧАТЬ СХОД";
    private long landingMessageUntil = 0;
    /**
     * Touching down at 2.5 m/s or slower is a landing; anything faster is a crash. Full burn uses
     * 0.8% fuel per second, so a full tank gives 125 s of thrust.
     */
    private static final double SAFE_LANDING_SPEED = 2.5;
    private static final double FUEL_PER_SEC = 0.8;
    /**
     * Key code of the most recent key press, reset to 0 when that same key is released. The engine
     * burns only while this is Space, so pressing another key mid-burn cuts thrust until Space is
     * reported pressed again.
     */
    private volatile int lastKeyPressed = 0;

    /**
     * Marks fade linearly over 1,200,000,000 ms, about 13.9 days. Within one session they
     * therefore barely fade. Each mark darkens a 0.2 m radius.
     */
    private static final long TRACK_LIFE_MS = 1_200_000_000;
    private static final double TRACK_RADIUS = 0.2;

    /**
     * Marks are offset 0.75 m to each side of the rover centre. A side must move at least 0.3 m
     * before it drops its next mark.
     */
    private static final double TRACK_WIDTH_OFFSET = 0.75;
    private static final double TRACK_MIN_SPACING = 0.3;

    /**
     * One tyre mark: its world position and the wall-clock time it was made. The time is used for
     * fading and pruning.
     */
    private static class Track {
        double x, y; long bornMs;
        Track(double x, double y, long t) { this.x = x; this.y = y; this.bornMs = t; }
    }

    /**
     * Flat list of all marks, used for the HUD count and for pruning. Every mark is also stored in
     * trackGrid, so both must change together.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();

    private double lastTrackX = 0, lastTrackY = 0;
    private boolean lastTrackValid = false;

    /**
     * Spatial index over 2 m square cells, keyed by cellKey. A darkening query scans nine small
     * buckets instead of every mark.
     */
    private static final double TRACK_CELL = 2.0;
    private final HashMap<Long, ArrayList<Track>> trackGrid = new HashMap<>();

    // Packs two signed cell coordinates into one map key.
    private static long cellKey(int cx, int cy) {
        // The mask stops cy from sign-extending into the high half. For cx = 3 and cy = −1 the key
        // is 0x00000003FFFFFFFF. Without the mask, the −1 would set every high bit and erase cx.
        return ((long)cx << 32) | (cy & 0xFFFFFFFFL);
    }

    /**
     * renderPixels is the live backing array of renderImage's raster. Pixels written into it need
     * no setRGB call.
     */
    private final BufferedImage renderImage;
    private final int[] renderPixels;
    /**
     * displayImage matches the panel size and is written only on the Swing thread.
     * bigStagingPixels is the render thread's full-size output; the timer copies it into
     * displayPixels once bigFrameReady is set.
     */
    private BufferedImage displayImage;
    private int[] displayPixels;
    private int[] bigStagingPixels;
    private int lastPanelW = 0, lastPanelH = 0;
    /**
     * Frame handshake. The timer sets renderRequested; the render thread clears it, renders, then
     * sets bigFrameReady; the timer clears that flag after copying. No new request is made while a
     * frame waits, so the staging array is not rewritten mid-copy.
     */
    private volatile boolean bigFrameReady = false;
    private volatile boolean renderRequested = false;
    private volatile boolean running = true;

    /**
     * Per-column ray tangents for the rover camera and for the lander camera, computed once so the
     * per-pixel loops skip the division.
     */
    private final double[] colTan   = new double[RENDER_W];
    private final double[] colTanL  = new double[RENDER_W];

    /**
     * Drive inputs, set on key press and cleared on release. In updatePhysics gear 2 takes
     * priority over gear 1, and either gear takes priority over reverse.
     */
    private volatile boolean moveForward1 = false;
    private volatile boolean moveForward2 = false;
    private volatile boolean moveBack = false;
    private volatile boolean turnLeft = false;
    private volatile boolean turnRight = false;
    /**
     * Commanded speed in m/s after acceleration limits, negative in reverse. Slope effects are
     * applied to a copy of it, not stored back.
     */
    private volatile double currentForwardSpeed = 0.0;

    /**
     * Battery in percent, clamped to 0..100. At 0, updatePhysics returns before steering, so the
     * rover can neither move nor turn.
     */
    private volatile double energy = 100.0;
    private volatile double distanceTraveled = 0.0;
    private String statusMessage = "СИСТЕМА ГОТОВА.";
    private long statusMessageUntil = 0;

    /**
     * Time of the last frame request. lastRenderMs and lastScaleMs hold the render thread's
     * timings for the HUD.
     */
    private long lastCaptureTime = 0;
    private volatile long lastRenderMs = 0;
    private volatile long lastScaleMs = 0;
    /**
     * Warning from the last physics tick, empty when there is none. updateSoundTargets checks it
     * for the slip text to sound the alarm.
     */
    private volatile String physicsStatus = "";
    private volatile long screenshotFlashUntil = 0;
    private static final String SCREENSHOT_DIR = "screenshots";

    /**
     * Counts paint calls over one-second windows to produce currentFps.
     */
    private volatile int currentFps = 0;
    private int frameCount = 0;
    private long fpsWindowStart = System.currentTimeMillis();
    private long sessionStart = System.currentTimeMillis();

    /**
     * Overview map state. The map image is built once from the heightmap, and mapZoom stays
     * between 1 and 4.
     */
    private volatile boolean mapOpen = false;
    private BufferedImage mapImage;
    private static final int MAP_SIZE = 512;
    private double mapZoom = 1.0;

    /**
     * Sound targets computed on each surface tick and passed to the sound engine, which eases its
     * own copies toward them. While the clock is before crashUntil, the crash noise stays on.
     */
    private volatile double targetEngineFreq = 28;
    private volatile double targetEngineVol = 0;
    private volatile double targetRumbleVol = 0;
    private volatile double targetNoiseVol = 0;
    private volatile double targetAlarmVol = 0;
    private volatile double targetServoVol = 0;
    private volatile long crashUntil = 0;

    private final SoundEngine soundEngine;

    private final Timer timer;
    private long lastPhysicsTime;
    /**
     * Fixed-seed generator for per-frame film grain. The render thread uses it, and so does paint
     * during landing.
     */
    private final Random rng = new Random(1970);

    /**
     * Builds the terrain before the map image, because the map reads the heightmap. Places the
     * rover at the world centre (128, 128). Starts the sound and render threads, and only then
     * starts the 33 ms timer that drives everything.
     */
    public Moon_17() {
        setBackground(Color.BLACK);
        // The panel must be focusable to receive the key events it listens for.
        setFocusable(true);
        addKeyListener(this);

        generateTerrain();
        generateMapImage();

        renderImage = new BufferedImage(RENDER_W, RENDER_H, BufferedImage.TYPE_INT_RGB);
        renderPixels = ((DataBufferInt) renderImage.getRaster().getDataBuffer()).getData();

        // Example tangents at px = 0: the rover value is −120/257.3 ≈ −0.466 and the lander value
        // is −120/171.4 ≈ −0.700.
        for (int px = 0; px < RENDER_W; px++) {
            colTan[px]  = (px - RENDER_W / 2.0) / FOCAL;
            colTanL[px] = (px - RENDER_W / 2.0) / LANDER_FOCAL;
        }

        roverX = TERRAIN_SIZE * TERRAIN_SCALE / 2.0;
        roverY = TERRAIN_SIZE * TERRAIN_SCALE / 2.0;
        roverAngle = 0.0;

        landingPhase = LandingPhase.ORBIT;
        landerAltitude = 100.0;
        landerVerticalSpeed = 0.0;
        landerFuel = 100.0;

        // Seeding both times with the current time stops the first tick from seeing a huge time
        // step.
        lastPhysicsTime = System.currentTimeMillis();
        lastCaptureTime = lastPhysicsTime;

        soundEngine = new SoundEngine();
        soundEngine.start();

        startRenderThread();

        timer = new Timer(33, this);
        timer.start();
    }

    /**
     * Reallocates the display image and staging array only when the panel size changes. A new
     * display is filled with dark blue until the first frame arrives. A zero-sized panel is
     * skipped and the old buffers are kept.
     */
    private void ensureBuffers() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        if (w == lastPanelW && h == lastPanelH && displayImage != null) return;
        lastPanelW = w; lastPanelH = h;
        displayImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        displayPixels = ((DataBufferInt) displayImage.getRaster().getDataBuffer()).getData();
        // Sized exactly w·h, like displayPixels, so the equal-length check in actionPerformed
        // passes and the frame copy runs.
        bigStagingPixels = new int[w * h];
        Arrays.fill(displayPixels, 0x101020);
    }

    /**
     * Advances the landing state machine by one tick; dtMs is already capped at 50 by
     * actionPerformed. In free fall from 100 m, v² = 2·1.62·100 gives about 18 m/s at the ground,
     * far over 2.5, so the player has to burn.
     */
    private void updateLanding(long dtMs, long now) {
        double dt = dtMs / 1000.0;

        switch (landingPhase) {
            case ORBIT: break;

            case DESCENT: {
                // Gravity adds 1.62 m/s per second to the downward speed. Thrust removes 4.0, so
                // holding Space slows the fall by a net 2.38 m/s per second.
                landerVerticalSpeed += GRAVITY * dt;

                boolean enginesOn = (lastKeyPressed == KeyEvent.VK_SPACE);

                if (enginesOn && landerFuel > 0) {
                    landerVerticalSpeed -= 4.0 * dt;
                    landerFuel -= FUEL_PER_SEC * dt;
                    landerFuel = Math.max(0, landerFuel);
                    // Clamping at zero means thrust can stop the fall but never lift the lander.
                    if (landerVerticalSpeed < 0) landerVerticalSpeed = 0;
                }

                landerAltitude -= landerVerticalSpeed * dt;
                // Clamping at zero lets the touchdown test below judge the speed reached on this
                // same tick.
                if (landerAltitude < 0) landerAltitude = 0;

                if (landerAltitude <= 0) {
                    // A landing plays the touchdown thump and deploy clicks once, then hands over
                    // to the ramp animation in LANDED.
                    if (landerVerticalSpeed <= SAFE_LANDING_SPEED) {
                        landingPhase = LandingPhase.LANDED;
                        landingMessage = "ПОСАДКА УСПЕШНА. РАСКРЫТИЕ ТРАПА...";
                        landingMessageUntil = now + 2000;

                        soundEngine.triggerTouchdown();
                        soundEngine.triggerDeployServo();
                    } else if (now >= crashUntil) {
                        // The lander stays on the ground until the reset, so the crash is handled
                        // once, on its first tick, and only one reset is scheduled.
                        crashUntil = now + 5000;
                        landingMessage = "АВАРИЯ! СКОРОСТЬ " +
                                String.format("%.1f", landerVerticalSpeed) + " м/с";
                        landingMessageUntil = now + 5000;
                        // The reset runs off a separate timer thread, so it is handed back to the
                        // Swing thread before touching state. Cancelling the timer once it fires
                        // ends its thread.
                        java.util.Timer resetTimer = new java.util.Timer(true);
                        resetTimer.schedule(new TimerTask() {
                            @Override public void run() {
                                resetTimer.cancel();
                                SwingUtilities.invokeLater(() -> resetLanding());
                            }
                        }, 5000);
                    }
                }

                // Warns on every tick of a too-fast descent. The 300 ms expiry makes the text
                // disappear soon after the speed drops under the safe limit.
                if (landerAltitude < 2000 && landerAltitude > 0) {
                    if (landerVerticalSpeed > SAFE_LANDING_SPEED) {
                        landingMessage = "ОПАСНО! ВЫСОТА " + (int)landerAltitude +
                                " м, СКОРОСТЬ " + String.format("%.1f", landerVerticalSpeed);
                        landingMessageUntil = now + 300;
                    }
                }
                break;
            }

            case LANDED:
                // The ramp opens at 0.5 per second, reaching 1.0 after 2 s, and the phase then
                // moves to RAMP exactly once.
                rampAngle += dt * 0.5;
                if (rampAngle >= 1.0 && !rampDeployed) {
                    rampAngle = 1.0;
                    rampDeployed = true;
                    landingPhase = LandingPhase.RAMP;
                    landingMessage = "ТРАП ГОТОВ. [A/D] — ПОВЕРНУТЬ, [W] — СЪЕХАТЬ";
                    landingMessageUntil = now + 5000;
                }
                break;

            case RAMP:
                // The rover rolls down only while W is the key in lastKeyPressed. The creak plays
                // only on the middle part of the ramp, between 5% and 95%.
                if (lastKeyPressed == KeyEvent.VK_W) {
                    if (roverOnRamp > 0.05 && roverOnRamp < 0.95) {
                        soundEngine.setRampCreak(true);
                    } else {
                        soundEngine.setRampCreak(false);
                    }

                    // At 0.5 per second the ramp takes 2 s of held W. Releasing W pauses progress
                    // without losing it.
                    roverOnRamp += dt * 0.5;
                    if (roverOnRamp >= 1.0) {
                        roverOnRamp = 1.0;
                        landingPhase = LandingPhase.SURFACE;
                        statusMessage = "ЛУНОХОД-1 НА ПОВЕРХНОСТИ ЛУНЫ!";
                        statusMessageUntil = now + 3000;
                        soundEngine.setRampCreak(false);

                        // Moves the rover 3 m along its heading when it leaves the ramp. The
                        // heading may have been changed with A and D during RAMP.
                        roverX += Math.cos(roverAngle) * 3.0;
                        roverY += Math.sin(roverAngle) * 3.0;
                    }
                } else {
                    soundEngine.setRampCreak(false);
                }
                break;

            case SURFACE: break;
        }
    }

    /**
     * Restores the orbit state for another attempt. Rover position, heading, energy and tyre marks
     * are left as they were.
     */
    private void resetLanding() {
        landingPhase = LandingPhase.ORBIT;
        landerAltitude = 100.0;
        landerVerticalSpeed = 0;
        landerFuel = 100;
        rampAngle = 0;
        roverOnRamp = 0;
        rampDeployed = false;
        landingMessage = "ЛУНА-17 НА ОРБИТЕ. [ПРОБЕЛ] — НАЧАТЬ СХОД";
        landingMessageUntil = 0;
    }

    /**
     * Draws the descent view on the Swing thread during paint. The camera sits 1 m above the
     * lander altitude over the rover position and looks straight down. Every pixel is traced by
     * castRayTopDown, grain is added, and the result is scaled to the panel.
     */
    private void renderLanding3D(Graphics2D g2) {
        int[] pixels = new int[RENDER_W * RENDER_H];

        double camX = roverX;
        double camY = roverY;
        double camZ = getHeightExact(camX, camY) + landerAltitude + 1.0;

        // Sun direction is built as in renderScene and normalised. Here dayFactor adds 0.2 with a
        // floor of 0.15, instead of 0.15 and 0.1, so this view is slightly brighter.
        double sunDirX = Math.cos(sunAngle) * 0.7;
        double sunDirY = -0.3;
        double sunDirZ = Math.sin(sunAngle);
        double sunLen = Math.sqrt(sunDirX * sunDirX + sunDirY * sunDirY + sunDirZ * sunDirZ);
        double sunX = sunDirX / sunLen, sunY = sunDirY / sunLen, sunZ = sunDirZ / sunLen;

        double dayFactor = Math.max(0.15, sunZ + 0.2);

        final double tanVHalf = Math.tan(LANDER_FOV / 2.0);
        for (int py = 0; py < RENDER_H; py++) {
            // Rows span ±tan(35°) over 180 pixels while columns span the same range over 240. Both
            // image axes therefore use the lander lens tangent range.
            double vOffset = ((py - RENDER_H / 2.0) / RENDER_H) * 2.0 * tanVHalf;
            int rowOffset = py * RENDER_W;
            for (int px = 0; px < RENDER_W; px++) {
                double dirX = colTanL[px];
                double dirY = vOffset;
                double dirZ = -1.0;

                double dirLen = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
                dirX /= dirLen; dirY /= dirLen; dirZ /= dirLen;

                int color = castRayTopDown(camX, camY, camZ, dirX, dirY, dirZ,
                        sunX, sunY, sunZ, dayFactor);
                pixels[rowOffset + px] = color;
            }
        }

        // Grain: 240·180/40 = 1080 random pixels each get up to 39 added per channel, capped at
        // 255.
        int noiseCount = (RENDER_W * RENDER_H) / 40;
        for (int i = 0; i < noiseCount; i++) {
            int idx = rng.nextInt(pixels.length);
            int rgb = pixels[idx];
            int r = Math.min(255, ((rgb >> 16) & 0xFF) + (rng.nextInt(40)));
            int g = Math.min(255, ((rgb >> 8) & 0xFF) + (rng.nextInt(40)));
            int b = Math.min(255, (rgb & 0xFF) + (rng.nextInt(40)));
            pixels[idx] = (r << 16) | (g << 8) | b;
        }

        // Skipped until ensureBuffers has seen a real panel size, leaving only the background for
        // that paint.
        if (bigStagingPixels != null && lastPanelW > 0) {
            BufferedImage buf = new BufferedImage(lastPanelW, lastPanelH, BufferedImage.TYPE_INT_RGB);
            int[] bufPixels = ((DataBufferInt) buf.getRaster().getDataBuffer()).getData();
            // The frame is scaled straight into this image, since the render thread writes
            // bigStagingPixels at the same time.
            scaleToBig(pixels, bufPixels);
            g2.drawImage(buf, 0, 0, null);

            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
    }

    /**
     * Marches a ray down from altitude, with steps that shrink as the gap to the ground shrinks,
     * and stops within 0.05 m of the surface. Two bisection steps refine the hit. The point is
     * then shaded like castRay, but without shadows, tyre marks or headlights.
     */
    private int castRayTopDown(double ox, double oy, double oz,
                               double dx, double dy, double dz,
                               double sunX, double sunY, double sunZ,
                               double dayFactor) {
        double t = 0;
        // maxDist allows 20 m of travel beyond the camera height. A ray that has not hit by then
        // returns the dark background colour.
        double maxDist = oz + 20.0;
        double hitT = -1;
        double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;

        while (t < maxDist) {
            double x = ox + dx * t;
            double y = oy + dy * t;
            double z = oz + dz * t;

            float terrainH;
            if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) {
                // Outside the world the ground is treated as flat at height 0, matching what
                // getHeightSmooth returns there.
                terrainH = 0;
            } else {
                terrainH = getHeightSmooth(x, y);
            }

            double diff = z - terrainH;

            if (diff <= 0.05) {
                hitT = t;
                break;
            }

            // Larger steps while far above the ground.
            double step;
            // Step example starting 100 m above ground: gaps over 20 m step 1 m, while the final
            // metre steps 0.05 m. The first 80 m take about 80 samples and the last metre up to
            // 20.
            if (diff > 2000) step = 100;
            else if (diff > 500) step = 20;
            else if (diff > 100) step = 5;
            else if (diff > 20) step = 1;
            else if (diff > 5) step = 0.4;
            else if (diff > 1) step = 0.15;
            else step = 0.05;

            t += step;
        }

        // A ray that never reached the ground returns a fixed near-black blue.
        if (hitT < 0) {
            return (0x05 << 16) | (0x05 << 8) | 0x10;
        }

        // Bisects the last 0.1 m before the hit. After two halvings the remaining uncertainty is
        // at most 0.025 m.
        double tA = Math.max(0, hitT - 0.1);
        double tB = hitT;
        for (int iter = 0; iter < 2; iter++) {
            double tM = (tA + tB) / 2.0;
            double xm = ox + dx * tM;
            double ym = oy + dy * tM;
            double zm = oz + dz * tM;
            float hm = getHeightSmooth(xm, ym);
            if (zm - hm > 0.05) tA = tM; else tB = tM;
        }
        hitT = (tA + tB) / 2.0;

        double hitX = ox + dx * hitT;
        double hitY = oy + dy * hitT;
        double hitZ = oz + dz * hitT;

        // Grid cell under the hit, clamped to 2..509. The 3x3 block with its ±1 differences then
        // reads only indices 0..511.
        int gx = (int)(hitX / TERRAIN_SCALE);
        int gy = (int)(hitY / TERRAIN_SCALE);
        if (gx < 2) gx = 2;
        if (gy < 2) gy = 2;
        if (gx >= TERRAIN_SIZE - 2) gx = TERRAIN_SIZE - 3;
        if (gy >= TERRAIN_SIZE - 2) gy = TERRAIN_SIZE - 3;

        // Normal from central differences averaged over a 3x3 block. Each term is the height on
        // the left minus the height on the right, which is minus the slope across two cells. The
        // vector (gradX·2, gradY·2, 1) therefore tilts away from rising ground.
        double gradX = 0, gradY = 0;
        for (int sy = -1; sy <= 1; sy++) {
            for (int sx = -1; sx <= 1; sx++) {
                int cxp = gx + sx, cyp = gy + sy;
                gradX += (heightmap[cyp][cxp - 1] - heightmap[cyp][cxp + 1]);
                gradY += (heightmap[cyp - 1][cxp] - heightmap[cyp + 1][cxp]);
            }
        }
        gradX /= 9.0; gradY /= 9.0;
        double nx = gradX * 2.0, ny = gradY * 2.0, nz = 1.0;
        double nlen = Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= nlen; ny /= nlen; nz /= nlen;

        // Lambert term, clamped at 0 for faces turned away from the sun.
        double diffuse = Math.max(0, nx * sunX + ny * sunY + nz * sunZ);
        double light = 0.15 + 0.85 * diffuse;

        // Hollows are darkened. A raw height of −1 gives a factor of 0.7, and any height at or
        // below −2 floors at 0.4.
        double aoFactor = 1.0;
        float hAtPoint = heightmap[gy][gx];
        if (hAtPoint < 0) {
            aoFactor = Math.max(0.4, 1.0 + hAtPoint * 0.3);
        }

        // A grey base tinted warmer with height. hitZ = 2 adds 10 to red and 8 to green.
        int baseR = 130, baseG = 128, baseB = 122;
        double hVar = hitZ * 0.5;
        baseR += (int)(hVar * 10);
        baseG += (int)(hVar * 8);

        int r = (int)(baseR * light * aoFactor * dayFactor);
        int g = (int)(baseG * light * aoFactor * dayFactor);
        int b = (int)(baseB * light * aoFactor * dayFactor);

        // A fixed sine pattern of world position, so the speckle stays attached to the ground as
        // the camera moves. Its size is at most 11 levels, scaled by 0.7 to 1.0 according to how
        // level the surface is.
        double n1 = Math.sin(hitX * 7.3) * Math.cos(hitY * 5.1);
        double n2 = Math.sin(hitX * 23.7 + hitY * 3.1) * Math.cos(hitY * 17.3);
        double n3 = Math.sin((hitX + hitY) * 41.1);
        double noise = (n1 * 6 + n2 * 3 + n3 * 2) * (0.7 + 0.3 * Math.abs(nz));
        r = Math.min(255, Math.max(0, r + (int)noise));
        g = Math.min(255, Math.max(0, g + (int)noise));
        b = Math.min(255, Math.max(0, b + (int)noise));

        return (r << 16) | (g << 8) | b;
    }

    /**
     * Daemon loop that polls every 4 ms for a request. It copies the volatile pose fields into
     * locals so one frame uses one consistent pose, renders, scales to panel size, and flags the
     * frame ready. It ends when running is cleared or the thread is interrupted.
     */
    private void startRenderThread() {
        Thread t = new Thread(() -> {
            while (running) {
                if (renderRequested) {
                    renderRequested = false;

                    final double camX = roverX;
                    final double camY = roverY;
                    final double camA = roverAngle;
                    // Camera height is the ground height under the rover centre plus 1.5 m, so the
                    // view rises and falls with the terrain.
                    final double camZ = getHeightExact(camX, camY) + CAM_HEIGHT;
                    final double camPitch = roverPitch;
                    final double camRoll = roverRoll;
                    final double hl = headlightsIntensity;

                    long t0 = System.nanoTime();
                    renderScene(renderPixels, camX, camY, camZ, camA, camPitch, camRoll, hl);
                    lastRenderMs = (System.nanoTime() - t0) / 1_000_000;

                    long t1 = System.nanoTime();
                    scaleToBig(renderPixels, bigStagingPixels);
                    lastScaleMs = (System.nanoTime() - t1) / 1_000_000;

                    // Set only after the staging array is fully written, so the timer never copies
                    // a half-scaled frame.
                    bigFrameReady = true;
                } else {
                    try { Thread.sleep(4); } catch (InterruptedException e) { return; }
                }
            }
        }, "RoverRenderThread");
        t.setDaemon(true);
        // One step below normal priority, so rendering yields to the Swing thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    // Nearest-neighbour upscale of the low-res frame to the panel size.
    private void scaleToBig(int[] src, int[] dst) {
        // Example for an 800x600 panel: row dy = 599 reads source row 599·180/600 = 179, and
        // column dx = 799 reads 799·240/800 = 239. Nothing is written when the panel size is
        // unknown or dst is too small.
        int w = lastPanelW, h = lastPanelH;
        if (w <= 0 || h <= 0 || dst == null || dst.length < w * h) return;

        for (int dy = 0; dy < h; dy++) {
            int sy = dy * RENDER_H / h;
            if (sy >= RENDER_H) sy = RENDER_H - 1;
            int srcRow = sy * RENDER_W;
            int dstRow = dy * w;
            for (int dx = 0; dx < w; dx++) {
                int sx = dx * RENDER_W / w;
                if (sx >= RENDER_W) sx = RENDER_W - 1;
                dst[dstRow + dx] = src[srcRow + sx];
            }
        }
    }

    /**
     * Blends a and b along the top edge and c and d along the bottom edge at fractions fx and fy,
     * then rounds to nearest. For example a = 0, b = 100, c = d = 0 with fx = 0.25, fy = 0 gives
     * 25.
     */
    private static int bilin(int a, int b, int c, int d, double fx, double fy) {
        double top = a + (b - a) * fx;
        double bot = c + (d - c) * fx;
        return (int)(top + (bot - top) * fy + 0.5);
    }

    /**
     * Last positions where each side dropped a mark. While lastTracksValid is false, the next
     * moving tick only records starting points.
     */
    private double lastLeftX = 0, lastLeftY = 0;
    private double lastRightX = 0, lastRightY = 0;
    private boolean lastTracksValid = false;

    // Marks are added and pruned here on the Swing thread while the render thread reads them in
    // getTrackDarkening, so both hold the panel's lock.
    private synchronized void addTrackIfNeeded(long now) {
        // Marks are made only on the surface and only when the applied speed is at least 0.02 m/s.
        // A rover held by an obstacle, slope or tip-over therefore leaves none.
        if (landingPhase != LandingPhase.SURFACE) return;

        if (Math.abs(effectiveSpeed) < 0.02) return;

        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);

        // Offsets perpendicular to the heading. At heading 0 the two sides sit at roverY + 0.75
        // and roverY − 0.75.
        double leftX = roverX - sinA * TRACK_WIDTH_OFFSET;
        double leftY = roverY + cosA * TRACK_WIDTH_OFFSET;

        double rightX = roverX + sinA * TRACK_WIDTH_OFFSET;
        double rightY = roverY - cosA * TRACK_WIDTH_OFFSET;

        // The first moving tick records both sides without dropping marks, so no mark is spaced
        // from a stale position.
        if (!lastTracksValid) {
            lastLeftX = leftX; lastLeftY = leftY;
            lastRightX = rightX; lastRightY = rightY;
            lastTracksValid = true;
            return;
        }

        double dLeft = Math.hypot(leftX - lastLeftX, leftY - lastLeftY);
        double dRight = Math.hypot(rightX - lastRightX, rightY - lastRightY);

        // Each side is spaced on its own. During a turn the side that travels further drops marks
        // more often.
        if (dLeft >= TRACK_MIN_SPACING) {
            addTrack(leftX, leftY, now);
            lastLeftX = leftX; lastLeftY = leftY;
        }
        if (dRight >= TRACK_MIN_SPACING) {
            addTrack(rightX, rightY, now);
            lastRightX = rightX; lastRightY = rightY;
        }

        // Pruning runs only on ticks whose wall-clock millisecond falls in the first 50 of a
        // second, so at 33 ms ticks it runs about once a second. Expired marks leave both the list
        // and their grid bucket, and an emptied bucket is removed from the map.
        if (now % 1000 < 50) {
            long cutoff = now - TRACK_LIFE_MS;
            tracks.removeIf(t -> {
                if (t.bornMs < cutoff) {
                    int cx = (int)Math.floor(t.x / TRACK_CELL);
                    int cy = (int)Math.floor(t.y / TRACK_CELL);
                    ArrayList<Track> cell = trackGrid.get(cellKey(cx, cy));
                    if (cell != null) {
                        cell.remove(t);
                        if (cell.isEmpty()) trackGrid.remove(cellKey(cx, cy));
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Adds the mark to the list and to the bucket for its cell. floor sends negative coordinates
     * to the cell below zero rather than to cell 0. It is called only from addTrackIfNeeded and so
     * runs under that method's lock.
     */
    private void addTrack(double x, double y, long now) {
        Track t = new Track(x, y, now);
        tracks.add(t);
        int cx = (int)Math.floor(x / TRACK_CELL);
        int cy = (int)Math.floor(y / TRACK_CELL);
        long key = cellKey(cx, cy);
        trackGrid.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
    }

    // Darkening from the nearest track mark, fading with distance and age.
    private synchronized double getTrackDarkening(double wx, double wy, long now) {
        // Returns the strongest darkening among marks within 0.2 m, not the nearest mark's. dark =
        // (1 − d²/0.04)·(1 − age)·0.5. A fresh mark 0.1 m away gives 0.75·1·0.5 = 0.375; no mark
        // in range gives 0.
        int cx = (int)Math.floor(wx / TRACK_CELL);
        int cy = (int)Math.floor(wy / TRACK_CELL);
        double bestDark = 0;
        double minDistSq = TRACK_RADIUS * TRACK_RADIUS;

        // The point's own cell and its eight neighbours are searched, so a mark across a cell
        // edge on either side still counts.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                ArrayList<Track> cell = trackGrid.get(cellKey(cx + dx, cy + dy));
                if (cell == null) continue;

                for (int i = cell.size() - 1; i >= 0; i--) {
                    Track t = cell.get(i);
                    // age is the fraction of TRACK_LIFE_MS that has passed. Marks past their full
                    // life are skipped even before pruning removes them.
                    double age = (double)(now - t.bornMs) / TRACK_LIFE_MS;
                    if (age > 1.0) continue;

                    double ageFactor = 1.0 - age;
                    if (ageFactor <= 0) continue;

                    double ddx = wx - t.x, ddy = wy - t.y;
                    double distSq = ddx * ddx + ddy * ddy;
                    if (distSq < minDistSq) {
                        double edge = 1.0 - (distSq / minDistSq);
                        double dark = edge * ageFactor * 0.5;
                        if (dark > bestDark) bestDark = dark;
                    }
                }
            }
        }
        return bestDark;
    }

    /**
     * Samples terrain along the sun direction at 0.5, 1.5, 2.5 and 3.5 m from the point; any
     * sample below the ground means shadow. Leaving the world counts as lit, so only relief within
     * about 4 m casts shadows.
     */
    private boolean isInShadow(double wx, double wy, double wz, double sunX, double sunY, double sunZ) {
        double maxT = 4.0;
        double step = 1.0;
        for (double t = 0.5; t < maxT; t += step) {
            double x = wx + sunX * t;
            double y = wy + sunY * t;
            double z = wz + sunZ * t;

            double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;
            if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) return false;

            float h = getHeightSmooth(x, y);
            if (z < h) return true;
        }
        return false;
    }

    /**
     * Renders one rover-camera frame from the pose the render thread snapshotted. Sun direction
     * and the mark clock are read once per frame, so every pixel uses the same values.
     */
    private void renderScene(int[] pixels, double camX, double camY, double camZ,
                             double camA, double camPitch, double camRoll, double headlights) {
        final double cosA = Math.cos(camA), sinA = Math.sin(camA);
        final double cosP = Math.cos(camPitch), sinP = Math.sin(camPitch);
        final double cosR = Math.cos(camRoll), sinR = Math.sin(camRoll);

        double sunDirX = Math.cos(sunAngle) * 0.7;
        double sunDirY = -0.3;
        double sunDirZ = Math.sin(sunAngle);
        double sunLen = Math.sqrt(sunDirX*sunDirX + sunDirY*sunDirY + sunDirZ*sunDirZ);
        double sunX = sunDirX/sunLen, sunY = sunDirY/sunLen, sunZ = sunDirZ/sunLen;

        // At the sun's highest point sunZ ≈ 0.958, so the factor is about 1.11. At night it floors
        // at 0.1. castRay clamps each channel at the end, so values over 1 cannot overflow a
        // channel.
        double dayFactor = Math.max(0.1, sunZ + 0.15);

        final double tanVHalf = Math.tan(CAM_VFOV / 2.0);
        long now = System.currentTimeMillis();

        for (int py = 0; py < RENDER_H; py++) {
            // Row angle is the tilt plus atan of the row tangent. The top row looks −15° + 19° =
            // 4° above level, and the bottom row about 34° below.
            double vAngle = CAM_TILT + Math.atan(((RENDER_H / 2.0 - py) / RENDER_H) * 2.0 * tanVHalf);
            final double dvz = Math.sin(vAngle);
            final double dvh = Math.cos(vAngle);
            int rowOffset = py * RENDER_W;

            for (int px = 0; px < RENDER_W; px++) {
                // Turns each column tangent back into an angle and builds a unit view vector in
                // the rover frame, with x forward and z up, before the body rotations.
                double hAngle = Math.atan(colTan[px]);
                double vx = dvh * Math.cos(hAngle);
                double vy = dvh * Math.sin(hAngle);
                double vz = dvz;

                // Apply pitch, then roll, then heading.
                double vx1 = vx*cosP - vz*sinP, vz1 = vx*sinP + vz*cosP, vy1 = vy;
                double vx2 = vx1;
                double vy2 = vy1*cosR - vz1*sinR, vz2 = vy1*sinR + vz1*cosR;

                // A rotation by the heading about the vertical axis carries the ray into world
                // coordinates.
                double rayDirX = cosA*vx2 - sinA*vy2;
                double rayDirY = sinA*vx2 + cosA*vy2;
                double rayDirZ = vz2;

                int color = castRay(camX, camY, camZ, rayDirX, rayDirY, rayDirZ,
                        sunX, sunY, sunZ, dayFactor, headlights, camX, camY, camZ, now);
                pixels[rowOffset + px] = color;
            }
        }

        // Grain: 240·180/60 = 720 random pixels get up to 29 added per channel.
        int noiseCount = (RENDER_W * RENDER_H) / 60;
        for (int i = 0; i < noiseCount; i++) {
            int idx = rng.nextInt(pixels.length);
            int rgb = pixels[idx];
            int r = Math.min(255, ((rgb >> 16) & 0xFF) + (rng.nextInt(30)));
            int g = Math.min(255, ((rgb >> 8) & 0xFF) + (rng.nextInt(30)));
            int b = Math.min(255, (rgb & 0xFF) + (rng.nextInt(30)));
            pixels[idx] = (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Traces one camera ray over at most 60 m and returns packed RGB. Misses get flat colours.
     * Ground hits are shaded by slope against the sun, hollow darkening, a height tint, cast
     * shadow, tyre-mark darkening, the headlight cone and a fixed speckle, then clamped to 0..255.
     */
    private int castRay(double ox, double oy, double oz,
                        double dx, double dy, double dz,
                        double sunX, double sunY, double sunZ,
                        double dayFactor,
                        double headlights,
                        double camX, double camY, double camZ,
                        long now) {
        double t = 0;
        double maxDist = 60.0;
        double hitT = -1;
        double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;

        while (t < maxDist) {
            double x = ox + dx * t;
            double y = oy + dy * t;
            double z = oz + dz * t;

            float terrainH;
            if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) {
                terrainH = 0;
            } else {
                terrainH = getHeightSmooth(x, y);
            }

            double diff = z - terrainH;

            if (diff <= 0.05) {
                hitT = t;
                break;
            }

            // Steps are coarse high above the ground: 1 m beyond 5 m, falling to 0.1 m within 0.5
            // m of the surface.
            if (diff > 5.0) t += 1.0;
            else if (diff > 2.0) t += 0.5;
            else if (diff > 0.5) t += 0.2;
            else t += 0.1;

            // An upward ray more than 4 m above the ground counts as sky straight away, without
            // marching the full 60 m.
            if (dz > 0.1 && diff > 4.0) break;
        }

        if (hitT < 0) {
            // Upward misses get a faint blue-grey that brightens with ray elevation and daylight;
            // dz = 0.5 at dayFactor 1 gives 8 + 7 = 15. Downward misses get the fixed dark colour.
            if (dz > 0) {
                int g = 8 + (int)(dz * 15 * dayFactor);
                return (g << 16) | (g << 8) | Math.min(255, g + 20);
            }
            return (0x05 << 16) | (0x05 << 8) | 0x10;
        }

        double hitX = ox + dx * hitT;
        double hitY = oy + dy * hitT;
        double hitZ = oz + dz * hitT;

        // Clamped to 2..509 for the same reason as in castRayTopDown: the 3x3 block with its ±1
        // neighbours stays inside the grid.
        int gx = (int)(hitX / TERRAIN_SCALE);
        int gy = (int)(hitY / TERRAIN_SCALE);
        if (gx < 2) gx = 2;
        if (gy < 2) gy = 2;
        if (gx >= TERRAIN_SIZE - 2) gx = TERRAIN_SIZE - 3;
        if (gy >= TERRAIN_SIZE - 2) gy = TERRAIN_SIZE - 3;

        // The nested loops always run nine times, so samples ends at 9.
        double gradX = 0, gradY = 0;
        int samples = 0;
        for (int sy = -1; sy <= 1; sy++) {
            for (int sx = -1; sx <= 1; sx++) {
                int cxp = gx + sx, cyp = gy + sy;
                gradX += (heightmap[cyp][cxp - 1] - heightmap[cyp][cxp + 1]);
                gradY += (heightmap[cyp - 1][cxp] - heightmap[cyp + 1][cxp]);
                samples++;
            }
        }
        gradX /= samples; gradY /= samples;
        double nx = gradX * 2.0, ny = gradY * 2.0, nz = 1.0;
        double nlen = Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= nlen; ny /= nlen; nz /= nlen;

        double diffuse = Math.max(0, nx * sunX + ny * sunY + nz * sunZ);
        double light = 0.15 + 0.85 * diffuse;

        double aoFactor = 1.0;
        float hAtPoint = heightmap[gy][gx];
        if (hAtPoint < 0) {
            aoFactor = Math.max(0.4, 1.0 + hAtPoint * 0.3);
        }

        int baseR = 130, baseG = 128, baseB = 122;
        double hVar = hitZ * 0.5;
        baseR += (int)(hVar * 10);
        baseG += (int)(hVar * 8);

        int r = (int)(baseR * light * aoFactor * dayFactor);
        int g = (int)(baseG * light * aoFactor * dayFactor);
        int b = (int)(baseB * light * aoFactor * dayFactor);

        boolean inFullShadow = false;
        // The shadow test costs up to four height lookups, so it runs only where the surface faces
        // the sun. Shadowed points keep 55% of red and green and 60% of blue, giving a slight blue
        // cast.
        if (diffuse > 0.05) {
            inFullShadow = isInShadow(hitX, hitY, hitZ + 0.05, sunX, sunY, sunZ);
        }
        if (inFullShadow && diffuse > 0.05) {
            r = (int)(r * 0.55); g = (int)(g * 0.55); b = (int)(b * 0.6);
        }

        // Darkening scales every channel. A value of 0.375 keeps 62.5% of each.
        double trackDark = getTrackDarkening(hitX, hitY, now);
        if (trackDark > 0) {
            r = (int)(r * (1 - trackDark));
            g = (int)(g * (1 - trackDark));
            b = (int)(b * (1 - trackDark));
        }

        double headlightContribution = 0;
        // The headlight cone is measured in the ground plane, from the camera position along the
        // rover heading.
        if (headlights > 0.01) {
            double toHitX = hitX - camX;
            double toHitY = hitY - camY;
            double hitDist = Math.sqrt(toHitX*toHitX + toHitY*toHitY);

            double forwardX = Math.cos(roverAngle);
            double forwardY = Math.sin(roverAngle);

            double vnx = toHitX / Math.max(0.01, hitDist);
            double vny = toHitY / Math.max(0.01, hitDist);
            double cosAngle = vnx * forwardX + vny * forwardY;

            // The cone covers hits within 60° of the heading (cosine above 0.5). Its weight rises
            // from 0 at the cone edge to 1 straight ahead, and is then squared.
            if (cosAngle > 0.5) {
                double coneFactor = (cosAngle - 0.5) / 0.5;
                coneFactor *= coneFactor;

                // Light fades to zero at 30 m, and the falloff is squared; at 10 m the factor is
                // (2/3)² ≈ 0.444.
                double distFactor = Math.max(0, 1.0 - hitDist / 30.0);
                distFactor *= distFactor;

                // Ground facing back toward the rover catches more light. Straight ahead on flat
                // ground at 10 m with full beams: 1·1·0.444·0.3·0.8 ≈ 0.107, adding 19 red, 18
                // green and 12 blue.
                double surfaceDot = Math.max(0, -(nx * forwardX + ny * forwardY));
                headlightContribution = headlights * coneFactor * distFactor * (0.3 + 0.7*surfaceDot) * 0.8;
            }
        }

        r += (int)(headlightContribution * 180);
        g += (int)(headlightContribution * 170);
        b += (int)(headlightContribution * 120);

        double n1 = Math.sin(hitX * 7.3) * Math.cos(hitY * 5.1);
        double n2 = Math.sin(hitX * 23.7 + hitY * 3.1) * Math.cos(hitY * 17.3);
        double n3 = Math.sin((hitX + hitY) * 41.1);
        double noise = (n1 * 6 + n2 * 3 + n3 * 2) * (0.7 + 0.3 * Math.abs(nz));
        r = Math.min(255, Math.max(0, r + (int)noise));
        g = Math.min(255, Math.max(0, g + (int)noise));
        b = Math.min(255, Math.max(0, b + (int)noise));

        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One timer tick on the Swing thread. The landing machine runs first. On the surface,
        // updates run in order: sun, panel, lights, physics, attitude, charging, sound, tracks.
        // Attitude, charging and sound therefore see the position and speed from this tick's move.
        long now = System.currentTimeMillis();
        // Caps the step at 50 ms, so a stalled tick cannot move the lander or the rover a long way
        // at once.
        long dtMs = Math.min(50, now - lastPhysicsTime);
        lastPhysicsTime = now;

        updateLanding(dtMs, now);

        if (landingPhase == LandingPhase.SURFACE) {
            updateSun(now);
            updatePanel(dtMs);
            updateHeadlights(dtMs);
            updatePhysics(dtMs, now);
            updateOrientation();
            updateEnergyFromSolar(dtMs);
            updateSoundTargets(now);
            addTrackIfNeeded(now);

            soundEngine.setDescentEngine(0);
        } else {
            // Before landing, only the sun advances. The sound engine gets fixed quiet settings,
            // with more radio noise during descent. The descent roar uses the same burn condition
            // as updateLanding.
            updateSun(now);

            if (landingPhase == LandingPhase.DESCENT && lastKeyPressed == KeyEvent.VK_SPACE && landerFuel > 0) {
                soundEngine.setDescentEngine(0.8);
            } else {
                soundEngine.setDescentEngine(0);
            }

            soundEngine.setParams(
                    30, 0, 0,
                    landingPhase == LandingPhase.DESCENT ? 0.08 : 0.02,
                    0, 0, false, now
            );
        }

        // Requests a frame only when 150 ms have passed, none is pending, and the previous one has
        // been copied, so at most one frame is in flight. This runs in every phase, including
        // before landing.
        if (now - lastCaptureTime >= IMAGE_DELAY_MS && !renderRequested && !bigFrameReady) {
            lastCaptureTime = now;
            renderRequested = true;
        }

        ensureBuffers();
        // Copies only when the staging and display arrays have the same length. Right after
        // ensureBuffers reallocates them, both are new and the same size.
        if (bigFrameReady && bigStagingPixels != null && displayPixels != null
                && bigStagingPixels.length == displayPixels.length) {
            bigFrameReady = false;
            System.arraycopy(bigStagingPixels, 0, displayPixels, 0, displayPixels.length);
        }
        repaint();
    }

    /**
     * Example: 5 minutes in, elapsed is 300,000 ms, the angle is π/2 and the elevation is 1. From
     * 10 to 20 minutes the sine is negative and it is night.
     */
    private void updateSun(long now) {
        long elapsed = (now - sessionStart) % SOLAR_CYCLE_MS;
        sunAngle = (elapsed * 2 * Math.PI) / SOLAR_CYCLE_MS;
        sunElevation = Math.sin(sunAngle);
        isDaytime = sunElevation > 0;
    }

    /**
     * Moves panelOpen toward 0 or 1 without overshooting. At 0.5 per second, each 33 ms step is
     * about 0.0165.
     */
    private void updatePanel(long dtMs) {
        double target = panelTargetOpen ? 1.0 : 0.0;
        double step = PANEL_ANIM_SPEED * dtMs / 1000.0;
        if (panelOpen < target) panelOpen = Math.min(target, panelOpen + step);
        else if (panelOpen > target) panelOpen = Math.max(target, panelOpen - step);
    }

    /**
     * Brightness changes at 3 per second, so a full switch takes about a third of a second. Energy
     * drains in proportion to brightness above 0.01, even while the rover is parked.
     */
    private void updateHeadlights(long dtMs) {
        double dt = dtMs / 1000.0;
        double target = headlightsOn ? 1.0 : 0.0;

        if (headlightsIntensity < target) {
            headlightsIntensity = Math.min(target, headlightsIntensity + dt * 3.0);
        } else if (headlightsIntensity > target) {
            headlightsIntensity = Math.max(target, headlightsIntensity - dt * 3.0);
        }

        // The drain is clamped at 0. An empty battery also stops updatePhysics from moving the
        // rover.
        if (headlightsIntensity > 0.01) {
            energy -= HEADLIGHT_ENERGY_PER_SEC * headlightsIntensity * dt;
            energy = Math.max(0, energy);
        }
    }

    /**
     * Charging needs daytime and a panel more than half open. At noon on level ground the rate is
     * 0.3 + 1.7 = 2.0, efficiency is 0.6 + 0.4·|sin 0.5| ≈ 0.79, and the charge is about 1.58% per
     * second, capped at 100.
     */
    private void updateEnergyFromSolar(long dtMs) {
        double dt = dtMs / 1000.0;
        if (isDaytime && panelOpen > 0.5) {
            double chargeRate = 0.3 + 1.7 * Math.max(0, sunElevation);
            double panelEfficiency = 0.6 + 0.4 * Math.abs(Math.sin(roverPitch + sunElevation * 0.5));
            energy += chargeRate * panelEfficiency * dt;
            if (energy > 100.0) energy = 100.0;
        }
    }

    /**
     * Maps rover state to sound targets. In first gear speedNorm = 0.222/0.556 = 0.4, giving a
     * 38.8 Hz motor at volume 0.46 and a rumble of 0.072 on flat ground. Rumble grows with pitch
     * and is capped at 0.45.
     */
    private void updateSoundTargets(long now) {
        double speedNorm = Math.min(1.0, Math.abs(effectiveSpeed) / SPEED_2);
        targetEngineFreq = 28.0 + speedNorm * 27.0;
        // The motors run whichever way the rover drives.
        boolean moving = Math.abs(effectiveSpeed) > 0.01;
        targetEngineVol = moving ? 0.30 + speedNorm * 0.40 : 0.0;
        double slopeBoost = 1.0 + Math.abs(roverPitch) * 3.0;
        targetRumbleVol = moving ? speedNorm * 0.18 * slopeBoost : 0.0;
        if (targetRumbleVol > 0.45) targetRumbleVol = 0.45;
        long sinceCapture = now - lastCaptureTime;
        boolean transmitting = sinceCapture < IMAGE_DELAY_MS;
        targetNoiseVol = transmitting ? 0.06 : 0.02;
        boolean alarm = Math.abs(roverRoll) > MAX_ROLL * 0.85
                || Math.abs(roverPitch) > MAX_PITCH * 0.85
                || physicsStatus.contains("ПРОБУКСОВКА");
        targetAlarmVol = alarm ? 0.12 : 0.0;
        // panelOpen changes by about 0.0165 per 33 ms tick while moving. Multiplying by 30 gives
        // about 0.5 per second, and the further ×3 saturates servo volume at 1. The sine envelope
        // then shapes it to 0.6 at the ends and 1.0 mid-travel.
        double panelSpeed = Math.abs(panelOpen - lastPanelOpen) * 30.0;
        double newServoVol = 0.0;
        if (panelSpeed > 0.001 && panelOpen > 0.001 && panelOpen < 0.999) {
            newServoVol = Math.min(1.0, panelSpeed * 3.0);
            double env = Math.sin(panelOpen * Math.PI);
            newServoVol *= (0.6 + 0.4 * env);
        }
        // The stop click fires once, on the first tick the panel reaches the end it is heading
        // for; on that tick lastPanelOpen was still short of it.
        if ((panelTargetOpen && panelOpen >= 0.999 && lastPanelOpen < 0.999999) ||
                (!panelTargetOpen && panelOpen <= 0.001 && lastPanelOpen > 0.000001)) {
            soundEngine.triggerServoStop();
        }
        lastPanelOpen = panelOpen;
        targetServoVol = newServoVol;
        soundEngine.setParams(targetEngineFreq, targetEngineVol, targetRumbleVol,
                targetNoiseVol, targetAlarmVol, targetServoVol, now < crashUntil, now);
    }

    /**
     * Panel fraction at the previous sound update, used for servo speed and end-of-travel
     * detection.
     */
    private double lastPanelOpen = 0.0;

    /**
     * Steers, eases toward the gear speed, applies slope pull and the climb limit, and checks
     * tip-over. It then tries the move and rejects it if any wheel would meet a height change
     * steeper than 1.2 per unit of distance travelled.
     */
    private void updatePhysics(long dtMs, long now) {
        // With an empty battery, both speeds are zeroed and the method returns before steering.
        if (energy <= 0) {
            currentForwardSpeed = 0;
            effectiveSpeed = 0;
            return;
        }

        double dt = dtMs / 1000.0;

        double dAngle = 0;
        // Holding both turn keys cancels out. Turning happens even when the rover is not moving
        // forward.
        if (turnLeft)  dAngle -= TURN_RATE * dt;
        if (turnRight) dAngle += TURN_RATE * dt;
        roverAngle += dAngle;

        double targetSpeed = 0;
        boolean wantsMove = false;
        if (moveForward2) { targetSpeed = SPEED_2; wantsMove = true; }
        else if (moveForward1) { targetSpeed = SPEED_1; wantsMove = true; }
        else if (moveBack) { targetSpeed = -4.8 / 36.0; wantsMove = true; }

        // Speeds up at 0.5 m/s² and slows at 1.0 m/s². Reaching second gear from rest takes about
        // 1.1 s. Reverse is −4.8/36 ≈ −0.133 m/s.
        double accel = 0.5;
        if (currentForwardSpeed < targetSpeed)
            currentForwardSpeed = Math.min(targetSpeed, currentForwardSpeed + accel * dt);
        else if (currentForwardSpeed > targetSpeed)
            currentForwardSpeed = Math.max(targetSpeed, currentForwardSpeed - accel * 2.0 * dt);
        // Once no drive key is held, small leftover speeds snap to zero so the rover stops instead
        // of creeping.
        if (!wantsMove && Math.abs(currentForwardSpeed) < 0.02) currentForwardSpeed = 0;

        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);

        double[][] wheels = {
                { WHEELBASE/2,  TRACK_WIDTH/2 },
                { WHEELBASE/2, -TRACK_WIDTH/2 },
                {-WHEELBASE/2,  TRACK_WIDTH/2 },
                {-WHEELBASE/2, -TRACK_WIDTH/2 }
        };

        double[] hWheels = new double[4];
        for (int i = 0; i < 4; i++) {
            double lx = wheels[i][0], ly = wheels[i][1];
            // Rotates each wheel's body offset by the heading and adds the rover position.
            double wx = roverX + cosA * lx - sinA * ly;
            double wy = roverY + sinA * lx + cosA * ly;
            hWheels[i] = getHeightExact(wx, wy);
        }

        double hFront = (hWheels[0] + hWheels[1]) / 2.0;
        double hRear = (hWheels[2] + hWheels[3]) / 2.0;
        // Forward slope as the rise per metre from the rear axle to the front axle.
        double slopeForward = (hFront - hRear) / WHEELBASE;

        physicsStatus = "";
        double v = currentForwardSpeed;

        // Slope effects apply only while the commanded speed is above 0.01 m/s, so a parked rover
        // does not roll.
        if (Math.abs(v) > 0.01) {
            double slopeAngle = Math.atan(slopeForward);
            double sign = Math.signum(v);

            // The pull is along the heading, so it opposes motion when climbing and assists it
            // when descending, whichever way the rover is driving.
            double gravityComponent = -GRAVITY * Math.sin(slopeAngle);
            // Half the along-slope component is added to this tick's speed only;
            // currentForwardSpeed keeps its value, so the pull does not build up. On a 10° climb,
            // −1.62·sin 10° ≈ −0.281 m/s², or about −0.0047 m/s over a 33 ms tick.
            v += gravityComponent * dt * 0.5;

            double maxClimbable = Math.atan(FRICTION_COEF);
            // Applies when the slope exceeds atan(0.65) ≈ 33° and the rover drives uphill in its
            // direction of travel. The drive is then replaced by a small backward slide; at 35°
            // this is −1.62·0.574·0.033·0.8 ≈ −0.025 m/s.
            if (Math.abs(slopeAngle) > maxClimbable && sign * slopeForward > 0) {
                v = -GRAVITY * Math.sin(slopeAngle) * dt * 0.8;
                physicsStatus = "⚠ ПРОБУКСОВКА — СКЛОН СЛИШКОМ КРУТ";
            }
        }

        // Past 15° pitch or 20° roll the rover stops and a 0.5 s crash sound starts. The roll
        // check runs second, so its text replaces the pitch text when both trip.
        if (Math.abs(roverPitch) > MAX_PITCH) {
            v = 0;
            currentForwardSpeed = 0;
            physicsStatus = "⚠ ОПРОКИДЫВАНИЕ! ТАНГАЖ " + Math.toDegrees(roverPitch) + "°";
            statusMessage = "АВАРИЯ: ПРЕВЫШЕН ТАНГАЖ";
            statusMessageUntil = now + 3000;
            crashUntil = now + 500;
        }
        if (Math.abs(roverRoll) > MAX_ROLL) {
            v = 0;
            currentForwardSpeed = 0;
            physicsStatus = "⚠ ОПРОКИДЫВАНИЕ! КРЕН " + Math.toDegrees(roverRoll) + "°";
            statusMessage = "АВАРИЯ: ПРЕВЫШЕН КРЕН";
            statusMessageUntil = now + 3000;
            crashUntil = now + 500;
        }

        effectiveSpeed = v;

        double dx = Math.cos(roverAngle) * v * dt;
        double dy = Math.sin(roverAngle) * v * dt;
        // The move is tested at the candidate position before it is accepted. A blocked move
        // leaves the position, distance and energy unchanged.
        if (dx != 0 || dy != 0) {
            double nx = roverX + dx;
            double ny = roverY + dy;
            double maxWheelSlope = 0;
            for (int i = 0; i < 4; i++) {
                double lx = wheels[i][0], ly = wheels[i][1];
                double wx = nx + cosA * lx - sinA * ly;
                double wy = ny + sinA * lx + cosA * ly;
                double h1 = getHeightExact(wx, wy);
                double h2 = getHeightExact(wx - dx, wy - dy);
                // Compares each wheel's height at its new and old spots with the distance moved. A
                // 0.05 m rise over a 0.018 m step (0.556 m/s for 33 ms) gives about 2.7, which
                // blocks the move.
                double localSlope = Math.abs(h1 - h2) / Math.max(0.01, Math.hypot(dx, dy));
                if (localSlope > maxWheelSlope) maxWheelSlope = localSlope;
            }
            if (maxWheelSlope > 1.2) {
                effectiveSpeed = 0;
                currentForwardSpeed = 0;
                physicsStatus = "⚠ ПРЕПЯТСТВИЕ — ОБЪЕЗД";
                // Starts a short crash sound only when none is running, so pushing against a rock
                // does not keep extending it.
                if (now > crashUntil) crashUntil = now + 200;
            } else {
                roverX = nx;
                roverY = ny;
                distanceTraveled += Math.hypot(dx, dy);
                // Drive drain is 0.02% per 33 ms tick scaled by 1 + |slope|. That is about 0.6%
                // per second on level ground and 0.9% on a rise of 0.5 per metre.
                energy -= 0.02 * (dtMs / 33.0) * (1.0 + Math.abs(slopeForward));
            }
        }
        energy = Math.max(0, energy);
    }

    /**
     * Repaints the current view into an off-screen image and stamps a translucent caption box in
     * the bottom-right corner with position, heading, battery and local time. The image is written
     * as a PNG named from the epoch second. Any exception is reported on the status line instead
     * of propagating.
     */
    private void takeScreenshot() {
        try {
            File dir = new File(SCREENSHOT_DIR);
            if (!dir.exists()) dir.mkdirs();

            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;

            BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D sg = shot.createGraphics();
            // Reuses paintComponent so the saved image matches the screen, including the HUD and
            // the map when it is open.
            paintComponent(sg);
            sg.dispose();

            Graphics2D wg = shot.createGraphics();
            wg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            wg.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
            wg.setColor(new Color(255, 255, 255, 200));

            String line1 = "SOJOURNER // MARS PATHFINDER 1997";
            String line2 = String.format("X=%.1f Y=%.1f  КУРС=%.0f°  БАТ=%.0f%%",
                    roverX, roverY, Math.toDegrees(roverAngle), energy);
            String line3 = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            FontMetrics fm = wg.getFontMetrics();
            int lh = fm.getHeight();
            int pad = 10;
            // The box is as wide as the longest of the three lines plus 10 px padding on each
            // side, and three line heights tall plus padding.
            int boxW = Math.max(fm.stringWidth(line1),
                    Math.max(fm.stringWidth(line2), fm.stringWidth(line3))) + pad * 2;
            int boxH = lh * 3 + pad * 2;
            int bx = w - boxW - 10;
            int by = h - boxH - 10;

            wg.setColor(new Color(0, 0, 0, 160));
            wg.fillRect(bx, by, boxW, boxH);

            wg.setColor(new Color(255, 200, 80));
            wg.drawString(line1, bx + pad, by + pad + fm.getAscent());

            wg.setColor(Color.WHITE);
            wg.drawString(line2, bx + pad, by + pad + lh + fm.getAscent());
            wg.drawString(line3, bx + pad, by + pad + lh * 2 + fm.getAscent());

            wg.dispose();

            String fname = String.format("%s/sol_%d.png", SCREENSHOT_DIR,
                    System.currentTimeMillis() / 1000);
            ImageIO.write(shot, "png", new File(fname));

            statusMessage = "СНИМОК СОХРАНЁН: " + fname;
            statusMessageUntil = System.currentTimeMillis() + 3000;
            screenshotFlashUntil = System.currentTimeMillis() + 150;
            soundEngine.triggerRelayClick();
        } catch (Exception ex) {
            statusMessage = "ОШИБКА СНИМКА: " + ex.getMessage();
            statusMessageUntil = System.currentTimeMillis() + 3000;
        }
    }

    /**
     * Computes the body attitude from the heights under the four wheels and eases the stored pitch
     * and roll toward it.
     */
    private void updateOrientation() {
        double cosA = Math.cos(roverAngle), sinA = Math.sin(roverAngle);
        double[][] wheels = {
                { WHEELBASE/2,  TRACK_WIDTH/2 }, { WHEELBASE/2, -TRACK_WIDTH/2 },
                {-WHEELBASE/2,  TRACK_WIDTH/2 }, {-WHEELBASE/2, -TRACK_WIDTH/2 }
        };
        double[] h = new double[4];
        for (int i = 0; i < 4; i++) {
            double lx = wheels[i][0], ly = wheels[i][1];
            double wx = roverX + cosA * lx - sinA * ly;
            double wy = roverY + sinA * lx + cosA * ly;
            h[i] = getHeightExact(wx, wy);
        }
        double hFront = (h[0] + h[1]) / 2.0, hRear = (h[2] + h[3]) / 2.0;
        double hRight = (h[0] + h[2]) / 2.0, hLeft = (h[1] + h[3]) / 2.0;

        // A front axle 0.22 m above the rear gives atan(0.22/2.2) ≈ 5.7° of pitch.
        double pitchTarget = Math.atan2(hFront - hRear, WHEELBASE);
        // A positive roll raises the right-hand side, which is the side of wheels 0 and 2.
        double rollTarget = Math.atan2(hRight - hLeft, TRACK_WIDTH);

        // Each tick closes 15% of the gap. At 33 ms ticks, about 18 ticks, or 0.6 s, bring the
        // attitude within 5% of its target.
        roverPitch += (pitchTarget - roverPitch) * 0.15;
        roverRoll += (rollTarget - roverRoll) * 0.15;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // In every phase before SURFACE, the descent view is traced here on the Swing thread and
        // the method returns early. The rover view, map, flash and FPS counter work only on the
        // surface.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        ensureBuffers();

        if (landingPhase != LandingPhase.SURFACE) {
            renderLanding3D(g2);
            drawHudLanding(g2);
            return;
        }

        if (displayImage != null) g2.drawImage(displayImage, 0, 0, null);

        drawHudSurface(g2);

        if (mapOpen) drawMapOverlay(g2);

        if (System.currentTimeMillis() < screenshotFlashUntil) {
            g2.setColor(new Color(255, 255, 255, 120));
            g2.fillRect(0, 0, getWidth(), getHeight());
        }

        // Counts paints and publishes the count once at least a second has passed, then starts a
        // new window.
        frameCount++;
        long nowMs = System.currentTimeMillis();
        if (nowMs - fpsWindowStart >= 1000) {
            currentFps = frameCount;
            frameCount = 0;
            fpsWindowStart = nowMs;
        }
    }

    /**
     * Draws the descent panel, the large centred altitude and speed readouts, a crosshair and the
     * altitude tape, all scaled from the 800x600 design size.
     */
    private void drawHudLanding(Graphics2D g2) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // On a 1920x1080 panel the scale is min(2.4, 1.8) = 1.8, giving body text of 23 px and the
        // large readout at 43 px.
        float scale = Math.min((float) w / VIEW_W, (float) h / VIEW_H);
        int fontSize = Math.max(10, (int)(13 * scale));
        int bigSize = Math.max(18, (int)(24 * scale));

        int px = (int)(15 * scale);
        int py = (int)(15 * scale);
        int pw = (int)(380 * scale);
        int ph = (int)(200 * scale);

        g2.setColor(new Color(0, 0, 0, 200));
        g2.fillRect(px, py, pw, ph);

        g2.setColor(new Color(80, 255, 80));
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, (int)(16 * scale)));
        g2.drawString("ЛУНА-17 // ПОСАДКА", px + (int)(15*scale), py + (int)(25*scale));

        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, fontSize));
        g2.setColor(Color.WHITE);
        g2.drawString(String.format("ВЫСОТА: %d м", (int)landerAltitude),
                px + (int)(15*scale), py + (int)(50*scale));
        g2.drawString(String.format("ВЕРТ. СКОРОСТЬ: %.1f м/с", landerVerticalSpeed),
                px + (int)(15*scale), py + (int)(70*scale));
        g2.drawString(String.format("ТОПЛИВО: %d%%", (int)landerFuel),
                px + (int)(15*scale), py + (int)(90*scale));

        g2.setColor(new Color(30, 30, 30));
        g2.fillRect(px + (int)(15*scale), py + (int)(100*scale),
                (int)(300*scale), (int)(12*scale));
        g2.setColor(landerFuel > 30 ? new Color(100, 255, 100) : new Color(255, 100, 100));
        // The bar width is 300·scale·fuel/100. It turns red at 30% or less.
        g2.fillRect(px + (int)(15*scale), py + (int)(100*scale),
                (int)(300*scale * landerFuel / 100.0), (int)(12*scale));

        if (landingPhase == LandingPhase.DESCENT) {
            // The speed verdict shows only during descent, and nothing is shown below 0.1 m/s.
            if (landerVerticalSpeed > SAFE_LANDING_SPEED) {
                g2.setColor(new Color(255, 80, 80));
                g2.drawString("⚠ СКОРОСТЬ ОПАСНА", px + (int)(15*scale), py + (int)(140*scale));
            } else if (landerVerticalSpeed > 0.1) {
                g2.setColor(new Color(100, 255, 100));
                g2.drawString("✓ СКОРОСТЬ БЕЗОПАСНА", px + (int)(15*scale), py + (int)(140*scale));
            }
        }

        if (System.currentTimeMillis() < landingMessageUntil) {
            g2.setColor(new Color(200, 255, 200));
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, fontSize));
            g2.drawString(">> " + landingMessage, px + (int)(15*scale), py + (int)(165*scale));
        }

        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(10, (int)(11*scale))));
        if (landingPhase == LandingPhase.ORBIT)
            g2.drawString("[ПРОБЕЛ] — начать торможение", px + (int)(15*scale), py + (int)(185*scale));
        else if (landingPhase == LandingPhase.DESCENT)
            g2.drawString("[ПРОБЕЛ] — удерживать двигатели", px + (int)(15*scale), py + (int)(185*scale));
        else if (landingPhase == LandingPhase.RAMP)
            g2.drawString("[W] — съехать, [A/D] — повернуть", px + (int)(15*scale), py + (int)(185*scale));

        g2.setColor(new Color(80, 255, 80));
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, bigSize));
        String altText = String.format("%d м", (int)landerAltitude);
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(altText, w/2 - fm.stringWidth(altText)/2, (int)(80*scale));

        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, (int)(18*scale)));
        g2.setColor(landerVerticalSpeed > SAFE_LANDING_SPEED ?
                new Color(255, 80, 80) : new Color(100, 255, 100));
        String velText = String.format("%.1f м/с", landerVerticalSpeed);
        g2.drawString(velText, w/2 - fm.stringWidth(velText)/2, (int)(110*scale));

        g2.setColor(new Color(100, 255, 100, 150));
        g2.setStroke(new BasicStroke(1));
        int cx = w/2, cy = h/2;
        int crossLen = (int)(15*scale);
        g2.drawLine(cx - crossLen, cy, cx - (int)(5*scale), cy);
        g2.drawLine(cx + (int)(5*scale), cy, cx + crossLen, cy);
        g2.drawLine(cx, cy - crossLen, cx, cy - (int)(5*scale));
        g2.drawLine(cx, cy + (int)(5*scale), cx, cy + crossLen);

        drawAltitudeScaleFull(g2, w - (int)(60*scale), h/4, h*3/4);
    }

    /**
     * The scale is cut to a whole number with a floor of 1, so a 1920x1080 panel (1.8) draws the
     * tape at 1x. Ticks mark 0 to 100 m in steps of 25.
     */
    private void drawAltitudeScaleFull(Graphics2D g, int x, int yTop, int yBottom) {
        int scale = (int)Math.min((float) getWidth() / VIEW_W, (float) getHeight() / VIEW_H);
        if (scale < 1) scale = 1;

        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(x - 25*scale, yTop, 50*scale, yBottom - yTop);

        g.setColor(new Color(80, 255, 80));
        g.setStroke(new BasicStroke(1));
        g.drawLine(x - 10*scale, yTop, x + 10*scale, yTop);
        g.drawLine(x - 10*scale, yBottom, x + 10*scale, yBottom);
        g.drawLine(x, yTop, x, yBottom);

        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(9, 9*scale)));
        for (int alt = 0; alt <= 100; alt += 25) {
            double ratio = alt / 100.0;
            // A tick's height is its share of 100 m along the tape, measured up from yBottom.
            int markerY = yBottom - (int)(ratio * (yBottom - yTop));
            g.drawLine(x - 5*scale, markerY, x + 5*scale, markerY);
            g.drawString("" + alt, x + 12*scale, markerY + 3);
        }

        // The pointer stops at the top of the tape for altitudes above 100 m.
        double curRatio = Math.min(1.0, landerAltitude / 100.0);
        int curY = yBottom - (int)(curRatio * (yBottom - yTop));
        g.setColor(new Color(255, 200, 0));
        g.fillPolygon(
                new int[]{x - 15*scale, x - 5*scale, x - 5*scale},
                new int[]{curY, curY - 6*scale, curY + 6*scale}, 3
        );
    }

    /**
     * Draws the surface telemetry on the left, drive mode and energy bar on the right, attitude
     * and physics warnings, the timed status message and the key help line.
     */
    private void drawHudSurface(Graphics2D g2) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        float scale = Math.min((float) w / VIEW_W, (float) h / VIEW_H);
        int fontSize = Math.max(10, (int)(12 * scale));
        int titleSize = Math.max(12, (int)(13 * scale));

        int panelW = (int)(400 * scale);
        int panelH = (int)(280 * scale);
        g2.setColor(new Color(0, 0, 0, 210));
        g2.fillRect((int)(15*scale), (int)(15*scale), panelW, panelH);

        int x = (int)(25*scale);
        int y = (int)(35*scale);
        int lineH = (int)(18*scale);

        g2.setColor(new Color(80, 255, 80));
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, titleSize));
        g2.drawString("ЛУНОХОД-1 // ТЕЛЕМЕТРИЯ", x, y);

        y += lineH + (int)(5*scale);
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, fontSize));
        g2.drawString(String.format("ЭНЕРГИЯ: %3.0f%%", energy), x, y); y += lineH;
        g2.drawString(String.format("ПРОЙДЕНО: %.1f м", distanceTraveled), x, y); y += lineH;
        g2.drawString(String.format("КУРС: %3.0f°", Math.toDegrees(roverAngle)), x, y); y += lineH;
        g2.drawString(String.format("FPS: %d  РЕНДЕР: %dмс", currentFps, lastRenderMs), x, y); y += lineH;

        // Shows the time since the last frame request and the number of tyre marks.
        g2.drawString(String.format("КАДР: %dмс  СЛЕДОВ: %d",
                        System.currentTimeMillis() - lastCaptureTime,
                        tracks.size()), x, y); y += lineH;
        y += (int)(5*scale);
        g2.setColor(new Color(100, 200, 255));
        g2.drawString(String.format("ТАНГАЖ: %+5.1f°", Math.toDegrees(roverPitch)), x, y); y += lineH;
        g2.drawString(String.format("КРЕН:   %+5.1f°", Math.toDegrees(roverRoll)), x, y); y += lineH;
        g2.drawString(String.format("СКОРОСТЬ: %.2f м/с", effectiveSpeed), x, y); y += lineH;
        y += (int)(5*scale);
        g2.setColor(panelOpen > 0.95 ? new Color(255, 220, 100) :
                (panelOpen > 0.05 ? new Color(255, 180, 80) : new Color(150, 150, 150)));
        g2.drawString(String.format("ПАНЕЛЬ: %s (%d%%)",
                panelTargetOpen ? "ОТКРЫТА" : "ЗАКРЫТА",
                (int)(panelOpen * 100)), x, y); y += lineH;
        Color sunColor = isDaytime ? new Color(255, 240, 100) : new Color(80, 100, 180);
        g2.setColor(sunColor);
        // Elevation is shown as its sine times 90. It reads 90 at the top of the cycle and 0 at
        // sunrise and sunset.
        g2.drawString(String.format("СОЛНЦЕ: %s (%.0f°)",
                isDaytime ? "ДЕНЬ" : "НОЧЬ", sunElevation * 90), x, y); y += lineH;
        if (headlightsOn) {
            g2.setColor(new Color(255, 240, 100));
            g2.drawString(String.format("ФАРЫ: ВКЛ (%.1f%%/сек)", HEADLIGHT_ENERGY_PER_SEC), x, y);
        } else {
            g2.setColor(new Color(120, 120, 120));
            g2.drawString("ФАРЫ: ВЫКЛ (F)", x, y);
        }
        y += lineH;

        if (isDaytime && panelOpen > 0.5) {
            g2.setColor(new Color(100, 255, 100));
            g2.drawString("☀ ЗАРЯДКА", x, y);
        }

        // The mode text follows the same priority as updatePhysics: second gear, then first, then
        // reverse.
        String modeText = "СТОП";
        if (moveForward2) modeText = "ВПЕРЁД 2-Я";
        else if (moveForward1) modeText = "ВПЕРЁД 1-Я";
        else if (moveBack) modeText = "НАЗАД";
        if (turnLeft) modeText += " ←";
        if (turnRight) modeText += " →";

        int rightX = (int)(220*scale);
        int topY = (int)(55*scale);

        g2.setColor(moveForward1 || moveForward2 || moveBack || turnLeft || turnRight ?
                new Color(255, 200, 0) : new Color(80, 255, 80));
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, fontSize));
        g2.drawString("РЕЖИМ: " + modeText, rightX, topY);

        g2.setColor(new Color(30, 30, 30));
        g2.fillRect(rightX, topY + (int)(8*scale), (int)(160*scale), (int)(10*scale));
        g2.setColor(energy > 30 ? new Color(80, 255, 80) : new Color(255, 80, 80));
        g2.fillRect(rightX, topY + (int)(8*scale), (int)(160*scale * energy / 100), (int)(10*scale));

        // Appears at 85% of either limit, that is 17° roll or 12.75° pitch.
        if (Math.abs(roverRoll) > MAX_ROLL * 0.85 || Math.abs(roverPitch) > MAX_PITCH * 0.85) {
            g2.setColor(new Color(255, 100, 100));
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, (int)(14 * scale)));
            g2.drawString("⚠ КРИТИЧЕСКИЙ КРЕН!", rightX, topY + (int)(45*scale));
        }

        // Shows the text left by the last physics tick. It clears itself when that tick produced
        // no warning.
        if (!physicsStatus.isEmpty()) {
            g2.setColor(new Color(255, 220, 100));
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, fontSize));
            g2.drawString(physicsStatus, rightX, topY + (int)(65*scale));
        }

        if (System.currentTimeMillis() < statusMessageUntil) {
            g2.setColor(new Color(200, 255, 200));
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, (int)(13 * scale)));
            g2.drawString(">> " + statusMessage, (int)(25*scale), h - (int)(40*scale));
        }

        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(10, (int)(11 * scale))));
        g2.drawString("W:Вперёд  Shift+W:2-я  S:Назад  A/D:Поворот  Пробел:Стоп  R:Панель  F:Фары  M:Карта  Shift+M:Звук",
                (int)(15*scale), h - (int)(15*scale));
    }

    /**
     * Darkens the screen and shows a 500 px window onto the map, centred on the rover wherever the
     * map edge allows. A pulsing ring and a heading arrow mark the rover.
     */
    private void drawMapOverlay(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int size = 500;
        int ox = (getWidth() - size) / 2;
        int oy = (getHeight() - size) / 2;

        g2.setColor(new Color(0, 0, 0, 180));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(new Color(80, 255, 80));
        g2.setStroke(new BasicStroke(2));
        g2.drawRect(ox - 2, oy - 2, size + 4, size + 4);

        double worldSize = TERRAIN_SIZE * TERRAIN_SCALE;
        double visibleWorld = worldSize / mapZoom;

        double roverMapX = (roverX / worldSize) * MAP_SIZE;
        double roverMapY = (roverY / worldSize) * MAP_SIZE;

        // At zoom 2 the window covers 256 map pixels. With the rover at world (128, 128), which is
        // map (256, 256), the window starts at 128. It is shifted back whenever it would run off
        // the map.
        double halfVisible = (MAP_SIZE / 2.0) / mapZoom;
        int srcX = (int)(roverMapX - halfVisible);
        int srcY = (int)(roverMapY - halfVisible);
        int srcSize = (int)(MAP_SIZE / mapZoom);

        if (srcX < 0) srcX = 0;
        if (srcY < 0) srcY = 0;
        if (srcX + srcSize > MAP_SIZE) srcX = MAP_SIZE - srcSize;
        if (srcY + srcSize > MAP_SIZE) srcY = MAP_SIZE - srcSize;

        g2.drawImage(mapImage, ox, oy, ox + size, oy + size,
                srcX, srcY, srcX + srcSize, srcY + srcSize, null);

        // Converts the rover's world position to window pixels. In the zoom-2 example, (128 −
        // 64)/128·500 = 250, the centre of the window.
        double rx = ox + ((roverX - srcX * worldSize / MAP_SIZE) / visibleWorld) * size;
        double ry = oy + ((roverY - srcY * worldSize / MAP_SIZE) / visibleWorld) * size;

        long t = System.currentTimeMillis();
        // The ring radius pulses between 10 and 18 px with a period of 2π/0.005 ms, about 1.26 s.
        double pulse = 0.8 + 0.2 * Math.sin(t * 0.005);
        int pulseR = (int)(18 * pulse);
        g2.setColor(new Color(80, 255, 80, 80));
        g2.fillOval((int)(rx - pulseR), (int)(ry - pulseR), pulseR*2, pulseR*2);
        g2.setColor(new Color(80, 255, 80));
        g2.setStroke(new BasicStroke(2));
        g2.drawOval((int)(rx - pulseR), (int)(ry - pulseR), pulseR*2, pulseR*2);

        g2.setColor(new Color(255, 240, 100));
        double arrowLen = 14;
        double arrowW = 6;
        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);
        // The arrow tip is 14 px ahead along the heading. The base corners are 7 px behind and 6
        // px to either side.
        int x1 = (int)(rx + cosA * arrowLen);
        int y1 = (int)(ry + sinA * arrowLen);
        int x2 = (int)(rx + cosA * (-arrowLen/2) - sinA * arrowW);
        int y2 = (int)(ry + sinA * (-arrowLen/2) + cosA * arrowW);
        int x3 = (int)(rx + cosA * (-arrowLen/2) + sinA * arrowW);
        int y3 = (int)(ry + sinA * (-arrowLen/2) - cosA * arrowW);
        g2.fillPolygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, 3);
        g2.setColor(new Color(200, 200, 100));
        g2.setStroke(new BasicStroke(1));
        g2.drawPolygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, 3);

        g2.setColor(new Color(0, 0, 0, 220));
        g2.fillRect(ox, oy + size + 8, size, 40);
        g2.setColor(new Color(80, 255, 80));
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g2.drawString(String.format("ПОЗИЦИЯ: X=%.1f м  Y=%.1f м", roverX, roverY),
                ox + 10, oy + size + 28);
        g2.drawString(String.format("КУРС: %.0f°  МАСШТАБ: %.1f×",
                Math.toDegrees(roverAngle), mapZoom), ox + 10, oy + size + 44);

        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        g2.drawString("[M] закрыть  [+/-] масштаб", ox + 10, oy - 8);
    }


    /**
     * Software synthesiser on its own daemon thread. Callers set volatile targets and one-shot
     * envelopes. For each 1024-sample buffer the loop eases toward the targets, sums the active
     * voices per sample, soft-clips, and writes 16-bit mono at 44.1 kHz. The blocking write paces
     * the loop.
     */
    static class SoundEngine implements Runnable {
        private static final int SAMPLE_RATE = 44100;
        private static final int BUFFER_SAMPLES = 1024;
        /**
         * Kept between 0 and 1 by setMasterVolume. It multiplies every voice just before the soft
         * clip.
         */
        private volatile double masterVolume = 0.35;
        private static final double ENGINE_GAIN = 0.60;
        private static final double RUMBLE_GAIN = 0.30;
        private static final double NOISE_GAIN = 0.08;
        private static final double ALARM_GAIN = 0.30;
        private static final double CRASH_GAIN = 0.20;
        private static final double SERVO_GAIN = 0.30;

        private volatile double engineFreq = 30.0;
        private volatile double engineVol = 0.0;
        private volatile double rumbleVol = 0.0;
        private volatile double noiseVol = 0.0;
        private volatile double alarmVol = 0.0;
        private volatile double servoVol = 0.0;
        private volatile boolean crash = false;
        private volatile boolean enabled = true;
        private volatile boolean running = true;

        /**
         * Smoothed copies of the targets, owned by the audio thread alone. They change once per
         * buffer.
         */
        private double curEngineFreq = 30.0;
        private double curEngineVol = 0.0;
        private double curRumbleVol = 0.0;
        private double curNoiseVol = 0.0;
        private double curAlarmVol = 0.0;
        private double curServoVol = 0.0;

        /**
         * Oscillator phases and filter states, carried from sample to sample so waveforms stay
         * continuous across buffers.
         */
        private double motorPhase = 0;
        private double motorPhase2 = 0;
        private double dronePhase = 0;
        private double alarmPhase = 0;
        private double crashEnv = 0;
        private double rumbleLP = 0;
        private double noiseLP = 0;
        private double servoGearPhase = 0;
        private double servoGearLP = 0;
        private volatile double servoStopEnv = 0;
        private double servoStopPhase = 0;
        private volatile double relayClickEnv = 0;
        private double relayPhase = 0;

        private volatile double descentEngineVol = 0;
        private double curDescentEngineVol = 0;
        private double descentPhase1 = 0;
        private double descentPhase2 = 0;
        private double descentNoiseLP = 0;

        private volatile double touchdownEnv = 0;
        private volatile boolean rampCreakOn = false;
        private double rampCreakPhase = 0;
        private double rampCreakLP = 0;
        private volatile double deployServoEnv = 0;
        private double deployServoPhase = 0;

        private final Random rnd = new Random();

        void start() {
            Thread t = new Thread(this, "SoundEngine");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Stores the new targets; the loop picks them up at its next buffer. The crash flag holds
         * the crash envelope at full for as long as it is true.
         */
        void setParams(double freq, double engineV, double rumbleV, double noiseV,
                       double alarmV, double servoV, boolean crashOn, long time) {
            this.engineFreq = freq;
            this.engineVol = engineV;
            this.rumbleVol = rumbleV;
            this.noiseVol = noiseV;
            this.alarmVol = alarmV;
            this.servoVol = servoV;
            this.crash = crashOn;
        }

        void setDescentEngine(double vol) { this.descentEngineVol = vol; }
        /**
         * One-shot triggers only set an envelope, which the audio loop plays and decays.
         * Triggering again restarts it at full level.
         */
        void triggerTouchdown() { touchdownEnv = 1.0; }
        void setRampCreak(boolean on) { rampCreakOn = on; }
        void triggerDeployServo() { deployServoEnv = 1.0; }

        void triggerServoStop() { servoStopEnv = 0.8; }
        void triggerRelayClick() { relayClickEnv = 0.5; }
        /**
         * Muting keeps the line open and writes silence, so unmuting resumes without reopening it.
         */
        void toggle() { enabled = !enabled; }
        void setMasterVolume(double v) { masterVolume = Math.max(0, Math.min(1, v)); }
        void adjustMasterVolume(double d) { setMasterVolume(masterVolume + d); }
        double getMasterVolume() { return masterVolume; }

        @Override public void run() {
            // Signed 16-bit little-endian mono PCM at 44.1 kHz, with 2-byte frames.
            AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    SAMPLE_RATE, 16, 1, 2, SAMPLE_RATE, false);
            SourceDataLine line;
            try {
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                // With no usable output line the thread just ends. The game keeps running silently
                // while setters still store values.
                if (!AudioSystem.isLineSupported(info)) return;
                line = (SourceDataLine) AudioSystem.getLine(info);
                // Line buffer of 8192 bytes, which is 4096 frames or about 93 ms of audio.
                line.open(format, BUFFER_SAMPLES * 8);
                line.start();
            } catch (LineUnavailableException e) { return; }

            byte[] buffer = new byte[BUFFER_SAMPLES * 2];
            short[] samples = new short[BUFFER_SAMPLES];

            while (running) {
                // Smooth parameter changes once per buffer.
                curEngineVol += (engineVol - curEngineVol) * 0.02;
                curEngineFreq += (engineFreq - curEngineFreq) * 0.03;
                curRumbleVol += (rumbleVol - curRumbleVol) * 0.08;
                curNoiseVol += (noiseVol - curNoiseVol) * 0.15;
                curAlarmVol += (alarmVol - curAlarmVol) * 0.2;
                curServoVol += (servoVol - curServoVol) * 0.05;

                curDescentEngineVol += (descentEngineVol - curDescentEngineVol) * 0.05;

                for (int i = 0; i < BUFFER_SAMPLES; i++) {
                    double sample = 0;

                    if (enabled) {
                        // A 0.5 Hz slow oscillator moves the motor pitch by ±1.5 Hz and its level
                        // between 0.7 and 1.0.
                        dronePhase += 2 * Math.PI * 0.5 / SAMPLE_RATE;
                        if (dronePhase > 2 * Math.PI) dronePhase -= 2 * Math.PI;
                        double freqDrift = Math.sin(dronePhase) * 1.5;
                        double volDrift = 0.85 + Math.sin(dronePhase * 2.5) * 0.15;

                        double actualFreq = curEngineFreq + freqDrift;
                        // The motor voice is a fundamental, a second harmonic at 0.35 and a third
                        // at 0.15. The third harmonic comes from tripling the wrapped phase, which
                        // stays continuous because 3·2π is a whole number of cycles.
                        motorPhase += 2 * Math.PI * actualFreq / SAMPLE_RATE;
                        if (motorPhase > 2 * Math.PI) motorPhase -= 2 * Math.PI;
                        double fundamental = Math.sin(motorPhase);

                        motorPhase2 += 2 * Math.PI * actualFreq * 2.0 / SAMPLE_RATE;
                        if (motorPhase2 > 2 * Math.PI) motorPhase2 -= 2 * Math.PI;
                        double harmonic2 = Math.sin(motorPhase2) * 0.35;
                        double harmonic3 = Math.sin(motorPhase * 3.0) * 0.15;
                        double motorSound = (fundamental + harmonic2 + harmonic3) * volDrift;

                        double mechanicalNoise = (rnd.nextDouble() * 2 - 1);
                        double noiseMod = 0.5 + 0.5 * Math.abs(Math.sin(motorPhase * 0.5));
                        // A one-pole low-pass taking 25% of white noise per sample gives a rough
                        // grind, pulsed by the half-rate motor phase.
                        rumbleLP += (mechanicalNoise - rumbleLP) * 0.25;
                        double gearGrind = rumbleLP * noiseMod * 0.4;
                        motorSound += gearGrind;

                        sample += motorSound * curEngineVol * ENGINE_GAIN;

                        double white = rnd.nextDouble() * 2 - 1;
                        // The heavier 12% filter gives the darker terrain rumble. The raw white
                        // noise is the radio hiss.
                        noiseLP += (white - noiseLP) * 0.12;
                        sample += noiseLP * curRumbleVol * RUMBLE_GAIN;
                        sample += white * curNoiseVol * NOISE_GAIN;

                        alarmPhase += 2 * Math.PI * 1200 / SAMPLE_RATE;
                        // The alarm phase wraps at 20000π, a whole number of cycles of both the
                        // tone and its gate at 0.0033 times the phase, so the gate beeps 4 times
                        // a second.
                        if (alarmPhase > 20000 * Math.PI) alarmPhase -= 20000 * Math.PI;
                        double alarmGate = Math.sin(alarmPhase * 0.0033) > 0 ? 1 : 0;
                        sample += Math.sin(alarmPhase) * alarmGate * curAlarmVol * ALARM_GAIN;

                        // Descent roar: 55 Hz and 27.5 Hz tones, an overtone at 2.3 times the
                        // first, and filtered hiss, all slowly modulated.
                        if (curDescentEngineVol > 0.001) {
                            descentPhase1 += 2 * Math.PI * 55 / SAMPLE_RATE;
                            if (descentPhase1 > 2 * Math.PI) descentPhase1 -= 2 * Math.PI;
                            descentPhase2 += 2 * Math.PI * 27.5 / SAMPLE_RATE;
                            if (descentPhase2 > 2 * Math.PI) descentPhase2 -= 2 * Math.PI;

                            double roar = Math.sin(descentPhase1) * 0.5 + Math.sin(descentPhase2) * 0.4;
                            roar += Math.sin(descentPhase1 * 2.3) * 0.15;

                            double hiss = rnd.nextDouble() * 2 - 1;
                            descentNoiseLP += (hiss - descentNoiseLP) * 0.3;

                            double mod = 0.7 + 0.3 * Math.sin(descentPhase1 * 0.3);
                            sample += (roar + descentNoiseLP * 0.6) * curDescentEngineVol * 0.6 * mod;
                        }

                        // Decays 4% per sample, about 169 samples (under 4 ms) from 1.0 to 0.001.
                        // Its sine is driven by the envelope itself, so the pitch falls as it
                        // decays.
                        if (touchdownEnv > 0.001) {
                            double thump = Math.sin(touchdownEnv * 80) * touchdownEnv;
                            double thumpNoise = (rnd.nextDouble() * 2 - 1) * touchdownEnv * 0.5;
                            sample += (thump + thumpNoise) * 0.8;
                            touchdownEnv *= 0.96;
                        }

                        if (rampCreakOn) {
                            // The creak's pitch wobbles between 80 and 160 Hz. It is used only to
                            // gate filtered noise.
                            rampCreakPhase += 2 * Math.PI * (120 + Math.sin(rampCreakPhase * 0.1) * 40) / SAMPLE_RATE;
                            if (rampCreakPhase > 2 * Math.PI) rampCreakPhase -= 2 * Math.PI;
                            double creakNoise = rnd.nextDouble() * 2 - 1;
                            rampCreakLP += (creakNoise - rampCreakLP) * 0.2;
                            double creakMod = 0.5 + 0.5 * Math.sin(rampCreakPhase);
                            sample += rampCreakLP * creakMod * 0.25;
                        }

                        if (deployServoEnv > 0.001) {
                            // Clicks are gated by the wall clock: each 333 ms window opens with a
                            // 400 Hz click that fades over its first quarter. The envelope drops
                            // 0.02 per sample, reaching zero after 50 samples (about 1.1 ms).
                            long tMs = System.currentTimeMillis();
                            double clickPhase = (tMs % 333) / 333.0;
                            double clickEnv = Math.max(0, 1 - clickPhase * 4);
                            deployServoPhase += 2 * Math.PI * 400 / SAMPLE_RATE;
                            if (deployServoPhase > 2 * Math.PI) deployServoPhase -= 2 * Math.PI;
                            double click = Math.sin(deployServoPhase) * clickEnv;
                            sample += click * deployServoEnv * 0.3;

                            deployServoEnv -= 0.02;
                        }

                        if (curServoVol > 0.001) {
                            // Servo whir is filtered noise pulsed at 30 Hz. It plays only while
                            // the smoothed servo volume is above 0.001.
                            servoGearPhase += 2 * Math.PI * 30 / SAMPLE_RATE;
                            if (servoGearPhase > 2 * Math.PI) servoGearPhase -= 2 * Math.PI;

                            double gearModulation = 0.5 + 0.5 * Math.sin(servoGearPhase);

                            double gearNoise = rnd.nextDouble() * 2 - 1;
                            servoGearLP += (gearNoise - servoGearLP) * 0.4;

                            double gearSound = servoGearLP * gearModulation;
                            sample += gearSound * curServoVol * SERVO_GAIN;
                        }

                        if (servoStopEnv > 0.001) {
                            // The stop click mixes 2200 Hz and 3300 Hz with noise. It decays 1%
                            // per sample, about 15 ms from 0.8 to 0.001.
                            servoStopPhase += 2 * Math.PI * 2200 / SAMPLE_RATE;
                            if (servoStopPhase > 2 * Math.PI) servoStopPhase -= 2 * Math.PI;

                            double stopClick = Math.sin(servoStopPhase) + Math.sin(servoStopPhase * 1.5) * 0.5;
                            double stopNoise = (rnd.nextDouble() * 2 - 1) * 0.3;
                            sample += (stopClick * 0.4 + stopNoise) * servoStopEnv * 0.5;

                            servoStopEnv *= 0.99;
                        }

                        if (relayClickEnv > 0.001) {
                            // The relay click mixes 800 Hz, 2160 Hz and noise. It decays 3% per
                            // sample, about 4.6 ms from 0.5.
                            relayPhase += 2 * Math.PI * 800 / SAMPLE_RATE;
                            if (relayPhase > 2 * Math.PI) relayPhase -= 2 * Math.PI;
                            double click = Math.sin(relayPhase) * 0.5 + Math.sin(relayPhase * 2.7) * 0.3
                                    + (rnd.nextDouble() * 2 - 1) * 0.2;
                            sample += click * relayClickEnv * 0.4;
                            relayClickEnv *= 0.97;
                        }

                        // While the crash flag is set, the envelope returns to full on every
                        // sample. Once the flag clears it decays 0.05% per sample, fading to 0.001
                        // in about 0.31 s.
                        if (crash && crashEnv < 1.0) crashEnv = 1.0;
                        if (crashEnv > 0.001) {
                            double crashNoise = (rnd.nextDouble() * 2 - 1) * crashEnv;
                            sample += crashNoise * CRASH_GAIN;
                            crashEnv *= 0.9995;
                        }

                        sample *= masterVolume;
                    }

                    // Soft clipping.
                    sample = Math.tanh(sample * 1.2) * 0.85;
                    samples[i] = (short) (sample * Short.MAX_VALUE);
                }

                for (int i = 0; i < BUFFER_SAMPLES; i++) {
                    // Low byte first, matching the little-endian format the line was opened with.
                    buffer[i*2] = (byte) (samples[i] & 0xFF);
                    buffer[i*2+1] = (byte) ((samples[i] >> 8) & 0xFF);
                }
                line.write(buffer, 0, buffer.length);
            }
            // Reached once running is cleared. drain lets queued audio finish before the line
            // closes.
            line.drain(); line.close();
        }
    }

    /**
     * Builds the heightmap from fixed seeds, so the same terrain appears on every run. Six octaves
     * of value noise come first. Then come 80 craters, 400 rocks, 25 faceted boulders, 15 cracks,
     * 8 flat-floored pits, 1500 pebbles and 6 ripple fields, followed by a 5x5 blur.
     */
    private void generateTerrain() {
        // Frequency and amplitude pairs. The base layer changes over 128 cells, and each finer
        // layer halves the scale and roughly halves the weight.
        double[][] octaves = {
                {1/128.0, 1.0}, {1/64.0, 0.5}, {1/32.0, 0.25},
                {1/16.0, 0.125}, {1/8.0, 0.06}, {1/4.0, 0.03}
        };

        int baseSeed = 12345;
        float[][] noiseGrids = new float[octaves.length][];
        int[] gridSizes = new int[octaves.length];

        for (int o = 0; o < octaves.length; o++) {
            // Grid size is 512·frequency + 2: 6 cells for the coarsest layer and 130 for the
            // finest. Lookups reach at most 511/4 ≈ 127.75, so x0 + 1 stays inside the grid.
            int gs = (int)(TERRAIN_SIZE * octaves[o][0]) + 2;
            gridSizes[o] = gs;
            noiseGrids[o] = new float[gs * gs];
            // A separate seed per octave keeps the layers uncorrelated while remaining the same on
            // every run.
            Random r = new Random(baseSeed + o * 977);
            for (int i = 0; i < noiseGrids[o].length; i++)
                noiseGrids[o][i] = r.nextFloat() * 2 - 1;
        }

        for (int y = 0; y < TERRAIN_SIZE; y++) {
            for (int x = 0; x < TERRAIN_SIZE; x++) {
                float h = 0;
                for (int o = 0; o < octaves.length; o++) {
                    h += (float)(valueNoise(noiseGrids[o], gridSizes[o],
                            x * octaves[o][0], y * octaves[o][0]) * octaves[o][1]);
                }
                heightmap[y][x] = h;
            }
        }

        // Crater bowls are Gaussian: full depth at the centre, falling to e^−2 ≈ 0.135 of it at
        // the radius. A raised ring worth 15% of the depth peaks at the radius.
        Random craterRng = new Random(777);
        for (int c = 0; c < 80; c++) {
            int cx = craterRng.nextInt(TERRAIN_SIZE);
            int cy = craterRng.nextInt(TERRAIN_SIZE);
            int radius = 4 + craterRng.nextInt(18);
            float depth = 0.3f + craterRng.nextFloat() * 0.7f;
            for (int dy = -radius - 2; dy <= radius + 2; dy++) {
                for (int dx = -radius - 2; dx <= radius + 2; dx++) {
                    int px = cx + dx, py = cy + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius + 2) continue;
                    double bowl = -depth * Math.exp(-(d*d) / (radius*radius*0.5));
                    double rim = 0.15 * depth * Math.exp(-Math.pow((d - radius)/2.0, 2.0));
                    heightmap[py][px] += (float)(bowl + rim);
                }
            }
        }

        Random rockRng = new Random(31337);
        for (int r = 0; r < 400; r++) {
            int rx = rockRng.nextInt(TERRAIN_SIZE);
            int ry = rockRng.nextInt(TERRAIN_SIZE);
            int radius = 1 + rockRng.nextInt(4);
            float height = 0.2f + rockRng.nextFloat() * 0.8f;
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = rx + dx, py = ry + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius) continue;
                    // A cosine dome, full height at the centre and zero at the radius.
                    heightmap[py][px] += height * (float)Math.cos(d / radius * Math.PI/2);
                }
            }
        }

        Random boulderRng = new Random(55555);
        for (int b = 0; b < 25; b++) {
            // Boulder centres stay at least 20 cells from the edge. The per-cell bounds check
            // still guards every write.
            int bx = 20 + boulderRng.nextInt(TERRAIN_SIZE - 40);
            int by = 20 + boulderRng.nextInt(TERRAIN_SIZE - 40);
            int radius = 3 + boulderRng.nextInt(5);
            float height = 0.8f + boulderRng.nextFloat() * 1.2f;
            int facets = 4 + boulderRng.nextInt(3);
            double[] angles = new double[facets];
            double[] lengths = new double[facets];
            for (int f = 0; f < facets; f++) {
                angles[f] = boulderRng.nextDouble() * 2 * Math.PI;
                lengths[f] = 0.6 + boulderRng.nextDouble() * 0.4;
            }
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = bx + dx, py = by + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double dist = Math.sqrt(dx*dx + dy*dy);
                    if (dist > radius) continue;
                    double angle = Math.atan2(dy, dx);
                    double facetFactor = 1.0;
                    for (int f = 0; f < facets; f++) {
                        // da is the angle between this cell's direction and facet f, wrapped into
                        // 0..π. A cell within π/facets of a facet uses that facet's length,
                        // pulling the outline in to 60–100% of the radius for a lumpy shape.
                        double da = Math.abs(((angle - angles[f] + 3*Math.PI) % (2*Math.PI)) - Math.PI);
                        if (da < Math.PI / facets) { facetFactor = lengths[f]; break; }
                    }
                    // Height falls off as the square of 1 − dist/(radius·facet), with 1.3 times
                    // the boulder height at the centre.
                    double t = 1.0 - dist / (radius * facetFactor);
                    if (t > 0) heightmap[py][px] += height * (float)(t * t * 1.3);
                }
            }
        }

        Random crackRng = new Random(66666);
        for (int c = 0; c < 15; c++) {
            int sx = crackRng.nextInt(TERRAIN_SIZE);
            int sy = crackRng.nextInt(TERRAIN_SIZE);
            double angle = crackRng.nextDouble() * 2 * Math.PI;
            int length = 30 + crackRng.nextInt(80);
            double dx = Math.cos(angle), dy = Math.sin(angle);
            float depth = 0.2f + crackRng.nextFloat() * 0.4f;
            for (int step = 0; step < length; step++) {
                // The crack path wobbles gently sideways. The trench is 5 cells wide, each cell
                // lowered by depth·0.4·exp(−w²/1.5), so the outer cells at ±2 get about 7% of the
                // centre's cut.
                double wobble = Math.sin(step * 0.15) * 0.15;
                int px = (int)(sx + dx * step - dy * wobble);
                int py = (int)(sy + dy * step + dx * wobble);
                if (px < 2 || py < 2 || px >= TERRAIN_SIZE-2 || py >= TERRAIN_SIZE-2) continue;
                for (int w = -2; w <= 2; w++) {
                    int wx = px + (int)(-dy * w), wy = py + (int)(dx * w);
                    if (wx < 0 || wy < 0 || wx >= TERRAIN_SIZE || wy >= TERRAIN_SIZE) continue;
                    double widthFactor = Math.exp(-(w*w) / 1.5);
                    heightmap[wy][wx] -= depth * (float)widthFactor * 0.4f;
                }
            }
        }

        Random lavaRng = new Random(77777);
        for (int l = 0; l < 8; l++) {
            int lx = 30 + lavaRng.nextInt(TERRAIN_SIZE - 60);
            int ly = 30 + lavaRng.nextInt(TERRAIN_SIZE - 60);
            int radius = 5 + lavaRng.nextInt(10);
            float depth = 0.3f + lavaRng.nextFloat() * 0.3f;
            for (int dy = -radius-2; dy <= radius+2; dy++) {
                for (int dx = -radius-2; dx <= radius+2; dx++) {
                    int px = lx + dx, py = ly + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius + 2) continue;
                    // Flat floor at full depth out to 70% of the radius, then a linear ramp to
                    // zero at the radius, with a 2-cell rim raised by up to 0.15.
                    if (d < radius) {
                        double floorFactor = 1.0;
                        if (d < radius * 0.7) floorFactor = 1.0;
                        else floorFactor = (radius - d) / (radius * 0.3);
                        heightmap[py][px] -= depth * (float)floorFactor;
                    } else if (d < radius + 2) {
                        double rimFactor = (radius + 2 - d) / 2.0;
                        heightmap[py][px] += 0.15f * (float)rimFactor;
                    }
                }
            }
        }

        // Pebbles are 3x3 cosine bumps only 0.05 to 0.2 high, adding fine texture for the normals
        // to pick up.
        Random pebbleRng = new Random(88888);
        for (int p = 0; p < 1500; p++) {
            int px0 = pebbleRng.nextInt(TERRAIN_SIZE);
            int py0 = pebbleRng.nextInt(TERRAIN_SIZE);
            int radius = 1;
            float height = 0.05f + pebbleRng.nextFloat() * 0.15f;
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = px0 + dx, py = py0 + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius) continue;
                    heightmap[py][px] += height * (float)Math.cos(d / radius * Math.PI/2);
                }
            }
        }

        Random duneRng = new Random(99999);
        for (int d = 0; d < 6; d++) {
            int cx = duneRng.nextInt(TERRAIN_SIZE);
            int cy = duneRng.nextInt(TERRAIN_SIZE);
            double angle = duneRng.nextDouble() * 2 * Math.PI;
            double dx = Math.cos(angle), dy = Math.sin(angle);
            int width = 30 + duneRng.nextInt(40);
            int length = 60 + duneRng.nextInt(80);
            float amplitude = 0.4f + duneRng.nextFloat() * 0.5f;
            // Each ripple field scans the whole grid. Cells within length along and width across
            // the field's axis get a sine ridge pattern, faded by a Gaussian in each direction.
            for (int py = 0; py < TERRAIN_SIZE; py++) {
                for (int px = 0; px < TERRAIN_SIZE; px++) {
                    double relX = px - cx, relY = py - cy;
                    double along = relX * dx + relY * dy;
                    double across = -relX * dy + relY * dx;
                    if (Math.abs(along) > length || Math.abs(across) > width) continue;
                    double alongFade = Math.exp(-(along*along) / (length*length*0.5));
                    double acrossFade = Math.exp(-(across*across) / (width*width*0.3));
                    double wave = Math.sin(across * 0.3 + along * 0.05) * 0.5 + 0.5;
                    heightmap[py][px] += amplitude * (float)(alongFade * acrossFade * wave);
                }
            }
        }

        // 5x5 box blur, then copy the inner border outward.
        float[][] temp = new float[TERRAIN_SIZE][TERRAIN_SIZE];
        // Reads only the unblurred heightmap and writes temp, so no cell sees already-smoothed
        // neighbours. temp's two-cell border stays 0 after the copy back, so the edge copies below
        // must come after it.
        for (int y = 2; y < TERRAIN_SIZE - 2; y++)
            for (int x = 2; x < TERRAIN_SIZE - 2; x++) {
                float sum = 0;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        sum += heightmap[y + dy][x + dx];
                temp[y][x] = sum / 25;
            }
        for (int y = 0; y < TERRAIN_SIZE; y++)
            System.arraycopy(temp[y], 0, heightmap[y], 0, TERRAIN_SIZE);

        for (int y = 0; y < TERRAIN_SIZE; y++) {
            heightmap[y][0] = heightmap[y][2];
            heightmap[y][1] = heightmap[y][2];
            heightmap[y][TERRAIN_SIZE-1] = heightmap[y][TERRAIN_SIZE-3];
            heightmap[y][TERRAIN_SIZE-2] = heightmap[y][TERRAIN_SIZE-3];
        }
        for (int x = 0; x < TERRAIN_SIZE; x++) {
            heightmap[0][x] = heightmap[2][x];
            heightmap[1][x] = heightmap[2][x];
            heightmap[TERRAIN_SIZE-1][x] = heightmap[TERRAIN_SIZE-3][x];
            heightmap[TERRAIN_SIZE-2][x] = heightmap[TERRAIN_SIZE-3][x];
        }
    }

    /**
     * Pre-renders the overview map once, shading each height sample from 40 to 220 between lowest
     * and highest. Negative heights shift toward blue by 20 per unit below zero. Grid lines every
     * 50 m and compass letters are drawn on top.
     */
    private void generateMapImage() {
        mapImage = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = mapImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        float minH = Float.MAX_VALUE, maxH = -Float.MAX_VALUE;
        for (int y = 0; y < TERRAIN_SIZE; y++)
            for (int x = 0; x < TERRAIN_SIZE; x++) {
                float h = heightmap[y][x];
                if (h < minH) minH = h;
                if (h > maxH) maxH = h;
            }
        // The floor of 0.01 avoids dividing by zero if the terrain were perfectly flat.
        float range = Math.max(0.01f, maxH - minH);

        for (int my = 0; my < MAP_SIZE; my++) {
            for (int mx = 0; mx < MAP_SIZE; mx++) {
                int hx = mx * TERRAIN_SIZE / MAP_SIZE;
                int hy = my * TERRAIN_SIZE / MAP_SIZE;
                if (hx >= TERRAIN_SIZE) hx = TERRAIN_SIZE - 1;
                if (hy >= TERRAIN_SIZE) hy = TERRAIN_SIZE - 1;
                float h = heightmap[hy][hx];
                float norm = (h - minH) / range;

                // With map and terrain both 512, hx equals mx and hy equals my, so each map pixel
                // shows exactly one height sample.
                int base = (int)(40 + norm * 180);
                if (h < 0) {
                    int blueShift = (int)(-h * 20);
                    int r = Math.max(0, base - blueShift);
                    int gg = Math.max(0, base - blueShift/2);
                    int b = Math.min(255, base + blueShift);
                    mapImage.setRGB(mx, my, (r << 16) | (gg << 8) | b);
                } else {
                    int r = Math.min(255, base + 10);
                    int gg = base;
                    int b = Math.max(0, base - 10);
                    mapImage.setRGB(mx, my, (r << 16) | (gg << 8) | b);
                }
            }
        }

        g.setColor(new Color(0, 0, 0, 60));
        g.setStroke(new BasicStroke(1));
        double worldSize = TERRAIN_SIZE * TERRAIN_SCALE;
        // The world is 256 m wide, so lines fall at map pixels 0, 100, 200, 300, 400 and 500.
        for (double w = 0; w <= worldSize; w += 50) {
            int px = (int)((w / worldSize) * MAP_SIZE);
            g.drawLine(px, 0, px, MAP_SIZE);
            g.drawLine(0, px, MAP_SIZE, px);
        }

        g.setColor(new Color(255, 255, 255, 180));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString("С", MAP_SIZE/2 - 5, 20);
        g.drawString("Ю", MAP_SIZE/2 - 5, MAP_SIZE - 8);
        g.drawString("З", 8, MAP_SIZE/2 + 5);
        g.drawString("В", MAP_SIZE - 18, MAP_SIZE/2 + 5);

        g.dispose();
    }

    // Smoothstep-interpolated value noise over a square grid.
    private float valueNoise(float[] grid, int gridSize, double x, double y) {
        // Blends the four surrounding grid values with smoothstep weights 3f² − 2f³, which flatten
        // the slope at grid points; f = 0.25 gets weight 0.156. x1 and y1 are clamped to the last
        // grid index.
        int x0 = (int) x, y0 = (int) y;
        int x1 = x0 + 1, y1 = y0 + 1;
        if (x0 < 0) x0 = 0; if (y0 < 0) y0 = 0;
        if (x1 >= gridSize) x1 = gridSize - 1;
        if (y1 >= gridSize) y1 = gridSize - 1;
        double fx = x - Math.floor(x), fy = y - Math.floor(y);
        fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy);
        float top = (float)(grid[y0 * gridSize + x0] * (1 - fx) + grid[y0 * gridSize + x1] * fx);
        float bot = (float)(grid[y1 * gridSize + x0] * (1 - fx) + grid[y1 * gridSize + x1] * fx);
        return (float)(top * (1 - fy) + bot * fy);
    }

    /**
     * Bilinear height at a world point in metres. The 0.5 m spacing is divided out, the four
     * corners are blended, and the blend is doubled. For wx = 10.25, gx = 20.5, giving an even mix
     * of columns 20 and 21. Points outside the grid, including the last row and column, read 0.
     */
    private float getHeightSmooth(double wx, double wy) {
        double gx = wx / TERRAIN_SCALE, gy = wy / TERRAIN_SCALE;
        if (gx < 0 || gy < 0 || gx >= TERRAIN_SIZE - 1 || gy >= TERRAIN_SIZE - 1) return 0;
        int x0 = (int) gx, y0 = (int) gy;
        double fx = gx - x0, fy = gy - y0;
        float h00 = heightmap[y0][x0], h10 = heightmap[y0][x0+1];
        float h01 = heightmap[y0+1][x0], h11 = heightmap[y0+1][x0+1];
        return (float)((h00 * (1 - fx) * (1 - fy) + h10 * fx * (1 - fy)
                + h01 * (1 - fx) * fy + h11 * fx * fy) * 2.0);
    }

    /**
     * Same doubled bilinear lookup as getHeightSmooth. Physics, orientation, camera height and the
     * lander camera use this one.
     */
    private float getHeightExact(double wx, double wy) {
        double gx = wx / TERRAIN_SCALE, gy = wy / TERRAIN_SCALE;
        if (gx < 0 || gy < 0 || gx >= TERRAIN_SIZE - 1 || gy >= TERRAIN_SIZE - 1) return 0;
        int x0 = (int) gx, y0 = (int) gy, x1 = x0+1, y1 = y0+1;
        double fx = gx - x0, fy = gy - y0;
        return (float)((heightmap[y0][x0] * (1 - fx) * (1 - fy) +
                heightmap[y0][x1] * fx * (1 - fy) +
                heightmap[y1][x0] * (1 - fx) * fy +
                heightmap[y1][x1] * fx * fy) * 2.0);
    }

    /**
     * Records the key for the hold checks. Before SURFACE, only landing keys are handled and the
     * method returns early, so driving flags cannot be set.
     */
    @Override public void keyPressed(KeyEvent e) {
        lastKeyPressed = e.getKeyCode();
        long now = System.currentTimeMillis();

        switch (landingPhase) {
            case ORBIT:
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    landingPhase = LandingPhase.DESCENT;
                    landingMessage = "ТОРМОЖЕНИЕ. УДЕРЖИВАЙТЕ [ПРОБЕЛ]";
                    landingMessageUntil = now + 3000;
                }
                return;
            case DESCENT:
                return;
            case LANDED:
                return;
            case RAMP:
                if (e.getKeyCode() == KeyEvent.VK_A) {
                    // In RAMP each A or D press turns the rover 0.3 rad, about 17°, and briefly
                    // shows the new heading.
                    roverAngle -= 0.3;
                    landingMessage = "КУРС: " + (int)Math.toDegrees(roverAngle) + "°";
                    landingMessageUntil = now + 1000;
                } else if (e.getKeyCode() == KeyEvent.VK_D) {
                    roverAngle += 0.3;
                    landingMessage = "КУРС: " + (int)Math.toDegrees(roverAngle) + "°";
                    landingMessageUntil = now + 1000;
                }
                return;
        }

        // Surface keys. Movement keys set flags that updatePhysics reads on the next tick. The
        // other keys toggle state or act at once.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_W:
                if (e.isShiftDown()) moveForward2 = true; else moveForward1 = true;
                statusMessage = e.isShiftDown() ? "ВПЕРЁД 2-Я" : "ВПЕРЁД 1-Я";
                statusMessageUntil = now + 500; break;
            case KeyEvent.VK_S: moveBack = true;
                statusMessage = "НАЗАД"; statusMessageUntil = now + 500; break;
            case KeyEvent.VK_A: turnLeft = true;
                statusMessage = "ВЛЕВО"; statusMessageUntil = now + 500; break;
            case KeyEvent.VK_D: turnRight = true;
                statusMessage = "ВПРАВО"; statusMessageUntil = now + 500; break;
            // Clears every drive flag and zeroes commanded speed, so the rover halts on the next
            // tick without decelerating.
            case KeyEvent.VK_SPACE:
                moveForward1 = false; moveForward2 = false; moveBack = false;
                turnLeft = false; turnRight = false; currentForwardSpeed = 0;
                statusMessage = "СТОП"; statusMessageUntil = now + 500; break;
            case KeyEvent.VK_R:
                panelTargetOpen = !panelTargetOpen;
                statusMessage = panelTargetOpen ? "ПАНЕЛЬ ОТКРЫВАЕТСЯ..." : "ПАНЕЛЬ ЗАКРЫВАЕТСЯ...";
                statusMessageUntil = now + 2000; break;
            case KeyEvent.VK_F:
                headlightsOn = !headlightsOn;
                statusMessage = headlightsOn ? "ФАРЫ ВКЛ" : "ФАРЫ ВЫКЛ";
                statusMessageUntil = now + 800;
                soundEngine.triggerRelayClick(); break;
            // V and Shift+M both toggle the sound engine.
            case KeyEvent.VK_V:
                soundEngine.toggle();
                statusMessage = soundEngine.enabled ? "ЗВУК ВКЛ" : "ЗВУК ВЫКЛ";
                statusMessageUntil = now + 800; break;
            case KeyEvent.VK_P: takeScreenshot(); break;
            case KeyEvent.VK_M:
                if (e.isShiftDown()) {
                    soundEngine.toggle();
                    statusMessage = soundEngine.enabled ? "ЗВУК ВКЛ" : "ЗВУК ВЫКЛ";
                    statusMessageUntil = now + 800;
                } else {
                    mapOpen = !mapOpen;
                    statusMessage = mapOpen ? "КАРТА ОТКРЫТА" : "";
                    statusMessageUntil = now + 500;
                }
                break;
            // With the map open, = and − zoom by a factor of 1.2, kept between 1x and 4x.
            // Otherwise they step the master volume by 5%.
            case KeyEvent.VK_EQUALS:
                if (mapOpen) mapZoom = Math.min(4.0, mapZoom * 1.2);
                else {
                    soundEngine.adjustMasterVolume(0.05);
                    statusMessage = String.format("ГРОМКОСТЬ: %.0f%%", soundEngine.getMasterVolume() * 100);
                    statusMessageUntil = now + 800;
                }
                break;
            case KeyEvent.VK_MINUS:
                if (mapOpen) mapZoom = Math.max(1.0, mapZoom / 1.2);
                else {
                    soundEngine.adjustMasterVolume(-0.05);
                    statusMessage = String.format("ГРОМКОСТЬ: %.0f%%", soundEngine.getMasterVolume() * 100);
                    statusMessageUntil = now + 800;
                }
                break;
        }
    }

    /**
     * lastKeyPressed is cleared only when that same key is released, so letting go of an earlier
     * key leaves the current one active. Releasing W clears both gears.
     */
    @Override public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == lastKeyPressed) lastKeyPressed = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_W: moveForward1 = false; moveForward2 = false; break;
            case KeyEvent.VK_S: moveBack = false; break;
            case KeyEvent.VK_A: turnLeft = false; break;
            case KeyEvent.VK_D: turnRight = false; break;
        }
    }

    @Override public void keyTyped(KeyEvent e) {}

    public static void main(String[] args) {
        // Set before any window is created, so the OpenGL pipeline request is in place when Java2D
        // starts.
        System.setProperty("sun.java2d.opengl", "true");

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("ЛУНОХОД-1");

            // An undecorated, fixed-size frame suits exclusive full-screen mode.
            frame.setUndecorated(true);
            frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            Moon_17 sim = new Moon_17();
            frame.add(sim);

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();

            // Uses exclusive full screen when the device supports it; otherwise it maximises a
            // normal window.
            if (gd.isFullScreenSupported()) {
                gd.setFullScreenWindow(frame);
            } else {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                frame.setVisible(true);
            }

            // The panel needs keyboard focus to receive the key events it listens for.
            sim.requestFocusInWindow();

            frame.addWindowListener(new WindowAdapter() {
                // Closing the window stops the render loop and the audio loop. EXIT_ON_CLOSE then
                // ends the process.
                @Override public void windowClosing(WindowEvent e) {
                    sim.running = false;
                    sim.soundEngine.running = false;
                }
            });
        });
    }
}
