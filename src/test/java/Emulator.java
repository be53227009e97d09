import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game headless and in-process for JUnit tests, the way org.microemu.app.Headless does,
 * but loading the MIDlet with the system class loader so tests share the game's static state.
 * The emulator and the MIDlet are started once per JVM; the game's own loop thread is stopped, so
 * frames() on the test thread is the only thing that advances and draws the game.
 */
final class Emulator {
    /**
     * These must match the --resizableDevice arguments and the size of screen.
     */
    static final int WIDTH = 360;
    static final int HEIGHT = 640;

    /** Offscreen 360x640 image that frames() draws into; tests may inspect it. */
    static Image screen;
    /**
     * A non-null common marks the emulator as booted. start is synchronized, so booting happens
     * once even with concurrent callers.
     */
    private static Common common;

    private Emulator() {}

    /** Boots the emulator and starts GloftJDMP if that has not happened yet; returns the MIDlet. */
    static synchronized GloftJDMP start() {
        if (common == null) {
            common = new Common(new HeadlessContext());
            // Same path as Headless.main: device from the resizable descriptor at 360x640, memory
            // record stores (nothing written to ~/.microemulator), and the MIDlet class taken from
            // the system class loader instead of MicroEmulator's instrumenting MIDletClassLoader.
            ArrayList<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader",
                    "--resizableDevice", "" + WIDTH, "" + HEIGHT, "--rms", "memory", "GloftJDMP"));
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            common.initParams(args, device, J2SEDevice.class); // the result only tells whether --device was given
            // initMIDlet creates the MIDletContext, constructs GloftJDMP inside it and calls
            // startApp. With running already true, ScaleTable.resume does not start the game's
            // loop and polling threads, so no frame runs on wall-clock time.
            MathUtil.running = true;
            common.initMIDlet(true);
            MathUtil.running = false;
            stopGameLoop(); // in case resume started its threads anyway
            if (GloftJDMP.game == null || ScaleTable.player == null) {
                throw new IllegalStateException("GloftJDMP did not start (see the MicroEmulator log above)");
            }
            drainEvents();
            // screen is created only after the first paint has been handled, so frames() never
            // competes with a pending event-thread paint.
            screen = Image.createImage(WIDTH, HEIGHT);
        }
        return GloftJDMP.midlet;
    }

    /** Ends the game's loop and polling threads started by ScaleTable.resume, and waits for them. */
    private static void stopGameLoop() {
        MathUtil.running = false;
        // The game's threads are not referenced here. They are found by a MathUtil.run frame or
        // any PollingRunnable frame on their stacks.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if ((e.getClassName().equals("MathUtil") && e.getMethodName().equals("run"))
                        || e.getClassName().equals("PollingRunnable")) {
                    try {
                        // Each thread gets up to 3 s. One still alive afterwards fails start
                        // rather than racing frames() on shared state.
                        t.join(3000);
                    } catch (InterruptedException ie) {
                        throw new IllegalStateException(ie);
                    }
                    if (t.isAlive()) throw new IllegalStateException("game thread did not stop: " + t);
                    // Stop scanning this thread's frames once it has matched, so it is joined only
                    // once.
                    break;
                }
            }
        }
    }

    /** Waits until the event thread has handled what is queued (setCurrent's show and paint). */
    private static void drainEvents() {
        // The first paint (from setCurrent) may come after the queue is drained; wait for it, so
        // that no later paint replaces MathUtil.graphics while a test draws.
        for (int i = 0; i < 500 && MathUtil.graphics == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // serviceRepaints flushes any repaint still pending before the queue marker is posted.
        GloftJDMP.game.serviceRepaints();
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opening means the
        // event thread got past them.
        javax.microedition.lcdui.Display.getDisplay(GloftJDMP.midlet).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs n frames of 50 ms on the calling thread: update, then draw into screen. */
    static void frames(int n) {
        start();
        for (int i = 0; i < n; i++) {
            // A fixed 50 ms frame and clock step make each frame the same regardless of wall-clock
            // time.
            MathUtil.frameTime = 50;
            MathUtil.currentTime += 50;
            GloftJDMP.game.update();
            // The graphics are reset every frame so the draw always lands in screen, even if a
            // paint replaced them.
            MathUtil.graphics = screen.getGraphics();
            GloftJDMP.game.draw();
        }
    }

    /** Calls the game's keyPressed on the calling thread (the device would use its event thread). */
    static void key(int keyCode) {
        start();
        GloftJDMP.game.keyPressed(keyCode);
    }

    /**
     * Clears the runner's track from its slot to slots ahead, then puts an object of the given
     * kind and model in the lane (0..2) that many slots ahead, the way Wave places one.
     */
    static int[] place(int kind, int model, int ahead, int lane) {
        TrackRenderer track = ScaleTable.levels[ScaleTable.activeRenderer];
        for (int k = 0; k <= ahead; k++) {
            // Slots form a ring of slotCount, so the index wraps past the last slot.
            int slot = (ScaleTable.player.frameIndex + k) % ScaleTable.slotCount;
            // Cells are cleared for every slot from the runner's own to ahead inclusive, so
            // nothing already placed is met first.
            for (int c = 0; c < ScaleTable.cellsPerSlot; c++) track.cellTiles[slot * ScaleTable.cellsPerSlot + c] = 0;
        }
        int index = track.drawCount;
        // Sprites sit in a ring of 100. After index 99 the next write goes to 0, overwriting the
        // oldest sprite.
        track.drawCount = (index + 1) % 100;
        // Three lanes share 2 * halfTrackWidth. With halfTrackWidth 300, laneWidth is 200, and
        // lane 1 gives -600 + 200 + 100 = -300 below.
        int laneWidth = 2 * ScaleTable.halfTrackWidth / 3;
        track.sprites[index] = new int[] {kind, model, 10, 0, 0, -2 * ScaleTable.halfTrackWidth + laneWidth * lane + laneWidth / 2, 0, 0, 0};
        int slot = (ScaleTable.player.frameIndex + ahead) % ScaleTable.slotCount;
        // Only the slot's first cell refers to the new sprite, with its index in the low bits
        // below the flag bit.
        track.cellTiles[slot * ScaleTable.cellsPerSlot] = 0x10000000 | index;
        return track.sprites[index];
    }

    /** Takes every object off the level's waves and off the track, so a test meets only its own. */
    static void emptyLevel() {
        for (Wave wave : ScaleTable.waves) {
            // A single zero count is what emptyLevel leaves. RulesTest sets counts back to {0}
            // after its own wave load.
            wave.counts = new int[] {0};
            wave.maxIndex = 1;
        }
        int[] cells = ScaleTable.levels[ScaleTable.activeRenderer].cellTiles;
        // Only cells of kind 1 are cleared; every other cell of the track stays as it was.
        for (int i = 0; i < cells.length; i++) if (ScaleTable.cellKind(cells[i]) == 1) cells[i] = 0;
    }

    /** Runs frames until the condition holds, at most max of them; returns whether it held. */
    static boolean until(java.util.concurrent.Callable<Boolean> condition, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            // The condition is checked before each frame, so no frame runs if it already holds.
            // After max frames it is checked once more.
            if (condition.call()) return true;
            frames(1);
        }
        return condition.call();
    }

    /** The emulator context of org.microemu.app.Headless: no window, J2SE display and fonts. */
    private static final class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        /**
         * Resources are looked up on the test classpath.
         */
        public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
        /**
         * Returning false means no URL request is ever carried out.
         */
        public boolean platformRequest(String url) { return false; }
    }
}
