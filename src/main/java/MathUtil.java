import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine base of the game canvas: the frame loop and clock, fixed-point math (8 fraction bits;
 * angles are fixed-point degrees), random numbers, and static drawing helpers. The helpers
 * without a Graphics draw on the Graphics of the current frame; the pixel helpers write into
 * AnimationSet.renderTarget instead of the screen while a render target is set.
 */
abstract class MathUtil extends Canvas implements Runnable {
    /** The canvas the loop runs on. */
    static MathUtil instance;
    /**
     * Read by the frame loop and by the polling thread; volatile so that clearing it in shutdown
     * stops both.
     */
    static volatile boolean running;
    /** Length of the last frame in ms; the clock of animations and timers. */
    static int frameTime = Defaults.frameTime;
    /** Time of the current frame in ms. */
    static long currentTime;
    /** The Graphics of the frame being drawn. */
    static Graphics graphics;
    static int screenWidth = Defaults.screenWidth;
    static int screenHeight = Defaults.screenHeight;

    /** Graphics handed to AnimationSet while it draws into a render target; the pixel helpers use the target. */
    static Graphics offscreenGraphics;

    /** Angle of a full turn, in fixed-point degrees. */
    private static final int FULL_TURN = 360 << 8;
    /** Headings are measured from straight down. */
    static int baseAngle = toFixed(90);
    /** sin of 0..360 whole degrees, 256 = 1.0. */
    private static final int[] SINES = new int[361];

    private static final Random random = new Random();

    /** Bits set with setState: 13 = scaled drawing, 14 = scale module positions late, 15 = no culling. */
    private static int stateBits;
    private static final int STATE_DEFER_SCALE = 14;
    private static int scaleX = 100;
    private static int scaleY = 100;
    /** Rotation of scaled drawing in degrees. */
    static int rotation;
    /** Rotations that are a multiple of this need no pivot. */
    static int rotationStep = 360;
    private static int pivotX;
    private static int pivotY;

    /** Fog cap of the distance scale (256 = reference distance): shadeBase + shadeRange / 2. */
    static int shadeBase = toFixed(1);
    static int shadeRange = toFixed(1);

    /** Post effects: effectMode 1 = flash (pixels halfway to white). */
    static boolean effectsEnabled;
    static int effectMode;
    /** Results of the last applyEffect / applyImageEffect. */
    static int effectX;
    static int effectY;
    static int effectWidth;
    static int effectHeight;
    static boolean effectAlpha;

    /** Colour set by setColor, ARGB. */
    private static int color;
    /** Colour of the next fillRectBlended, ARGB. */
    private static int blendColor;
    /** The canvas was shown at the last poll, so hiding it now pauses the game. */
    private static boolean wasShown;

    private static int[] rgbBuffer;
    private static int[] effectBuffer;
    private static int[] readBuffer;
    private static int[] lineBuffer;

    static {
        for (int i = 0; i <= 360; i++) {
            // Rounded to the nearest step: sin 30° gives 128 and sin 31° gives 132.
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    MathUtil() {
        instance = this;
        setFullScreenMode(true);
    }

    /** Advances the game by frameTime ms. */
    abstract void update();

    /** Draws one frame on graphics. */
    abstract void draw();

    /** Stops updates and sound; fromSystem is true when the system took the screen away. */
    abstract void pause(boolean fromSystem);

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Clamped to 1 .. 4 frame lengths, so a stall such as a hidden screen advances the
            // game by at most four frames, and every frame moves time forward.
            frameTime = (int) Math.max(1, Math.min(now - last, 4 * Defaults.frameTime));
            currentTime = now;
            last = now;
            update();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Sleeps for the rest of the frame budget, but at least 1 ms, so the polling
                // thread and input get a turn even when a frame overran.
                Thread.sleep(Math.max(1, Defaults.frameTime - spent));
            } catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g) {
        // Valid only while paint runs; the static helpers reach it through this field.
        graphics = g;
        draw();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Ends the frame loop and the polling thread. */
    static void shutdown() {
        running = false;
    }

    /** Called once a second: pauses the game once while another screen has the display. Never throws. */
    static void poll() {
        // The catch keeps the polling thread alive whatever the canvas throws.
        try {
            MathUtil canvas = instance;
            if (canvas == null || !running) {
                return;
            }
            // Pauses only on the change from shown to hidden, so the game is paused once rather
            // than every second it stays hidden.
            if (canvas.isShown()) {
                wasShown = true;
            } else if (wasShown) {
                wasShown = false;
                canvas.pause(true);
            }
        } catch (Throwable t) {
            log("poll: " + t);
        }
    }

    static void log(String message) {
        System.out.println(message);
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    // ---------------------------------------------------------------- math

    static int toFixed(int x) {
        return x << 8;
    }

    static int fromFixed(int x) {
        return x >> 8;
    }

    static int abs(int x) {
        return x < 0 ? -x : x;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** a / b, or 0 when b is 0. */
    static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    /** A value in [lo, hi); lo when the range is empty. */
    static int randomInt(int lo, int hi) {
        int range = hi - lo;
        return range <= 0 ? lo : lo + random.nextInt(range);
    }

    /** Sine of a fixed-point angle in degrees (any int), 256 = 1.0. */
    static int sin(int angle) {
        angle %= FULL_TURN;
        if (angle < 0) {
            angle += FULL_TURN;
        }
        int i = angle >> 8;
        // Linear between whole degrees. 30.5° is 7808, so i = 30 and the result is 128 + (132 -
        // 128) * 128 / 256 = 130.
        return SINES[i] + ((SINES[i + 1] - SINES[i]) * (angle & 0xFF) >> 8);
    }

    static int cos(int angle) {
        // Reduced before adding 90° so the sum cannot overflow; sin reduces it again.
        return sin(angle % FULL_TURN + toFixed(90));
    }

    /** a - b normalised into (-180, 180] degrees. */
    static int subtract(int a, int b) {
        // Example: a = 10° and b = 350° give -340°, which is moved up to 20°. Exactly -180°
        // becomes 180°.
        int d = (a - b) % FULL_TURN;
        if (d <= -(FULL_TURN >> 1)) {
            d += FULL_TURN;
        } else if (d > FULL_TURN >> 1) {
            d -= FULL_TURN;
        }
        return d;
    }

    /** a + b normalised into [0, 360) degrees. */
    static int addAngles(int a, int b) {
        int s = (a + b) % FULL_TURN;
        return s < 0 ? s + FULL_TURN : s;
    }

    /** Sideways swing of up to 16 px; phase counts quarter degrees (1440 per period). */
    static int oscillate(int phase) {
        // phase << 6 makes one step 64/256 of a degree, so 1440 steps make 360°. sin peaks at 256,
        // and times 16 shifted down 8 gives ±16.
        return fromFixed(sin(phase << 6) * 16);
    }

    /** Direction of (dx, dy), y up, counter-clockwise from +x, as 0..toFixed(1) of a full turn. */
    static int angle(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        // A quarter turn is 64 of the 256 units.
        int quarter = toFixed(1) >> 2;
        int a = arctan(min(ax, ay), max(ax, ay));
        if (ay > ax) {
            a = quarter - a;
        }
        if (dx < 0) {
            a = 2 * quarter - a;
        }
        // A positive dx with a tiny negative dy gives a = 0, which turns into 256. The result can
        // therefore be 256 as well as 0 for the same direction.
        if (dy < 0) {
            a = 4 * quarter - a;
        }
        return a;
    }

    /** atan(n / d) for 0 <= n <= d, in 1/256 turns (0..32); error under 0.2 units. */
    private static int arctan(int n, int d) {
        double r = (double) n / d;
        // Approximates atan r ≈ r (π/4 + 0.273 (1 - r)) in radians; 128 / π converts radians to
        // 1/256 turns. r = 1 gives 32.
        return (int) (r * (0.7853981634 + 0.273 * (1 - r)) * 128 / Math.PI + 0.5);
    }

    /** Integer length of (dx, dy): Newton steps from above, at most iterations of them. */
    static int distance(int dx, int dy, int iterations) {
        // The squares are taken in long so large components do not overflow.
        long square = (long) dx * dx + (long) dy * dy;
        if (square == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        // max + min / 2 is never below the true length, since max ≥ min. The + 1 covers rounding,
        // so the Newton steps only go down.
        long root = max(ax, ay) + (min(ax, ay) >> 1) + 1;
        for (int i = 0; i < iterations; i++) {
            // Example (3, 4): start 6, then (6 + 25 / 6) / 2 = 5, then 5 again, so 5 is returned.
            // With 0 iterations the start estimate is returned.
            long next = (root + square / root) >> 1;
            if (next >= root) {
                break;
            }
            root = next;
        }
        return (int) root;
    }

    /** Rise per pixel (256 = 1) of a slope 0..127 that spans 0 to almost 90 degrees; 0 is flat. */
    static int slopeFactor(int slope) {
        if (slope <= 0) {
            return 0;
        }
        // Slope 64 is 45° and gives 256; slope 127 is 89.3°. The divisor of at least 1 keeps a
        // zero cosine from dividing by 0.
        int a = min(slope, 127) * toFixed(90) / 128;
        return (sin(a) << 8) / max(cos(a), 1);
    }

    /** out[0], out[1] = width and height of the box around a w x h box turned by (cos, sin). */
    static void rotateBounds(int cos, int sin, int w, int h, int[] out) {
        int c = abs(cos);
        int s = abs(sin);
        // Adding 255 rounds up so the box never cuts the turned image. w 10 and h 0 at 45° (181)
        // give 2065 >> 8 = 8, for a true 7.07.
        out[0] = (w * c + h * s + 255) >> 8;
        out[1] = (w * s + h * c + 255) >> 8;
    }

    /** out[0], out[1] = (x, y) turned by angle about the origin. */
    static void rotatePoint(int angle, int x, int y, int[] out) {
        int c = cos(angle);
        int s = sin(angle);
        // fromFixed rounds down, also for negative results.
        out[0] = fromFixed(x * c - y * s);
        out[1] = fromFixed(x * s + y * c);
    }

    // ---------------------------------------------------------------- scaled drawing state

    static boolean isStateSet(int bit) {
        return (stateBits & (1 << bit)) != 0;
    }

    static void setState(int bit) {
        stateBits |= 1 << bit;
    }

    static void clearState(int bit) {
        stateBits &= ~(1 << bit);
    }

    /** Scale of scaled drawing in percent, both axes. */
    static void setScale(int percent) {
        scaleX = percent;
        scaleY = percent;
    }

    static int getScaleX() {
        return scaleX;
    }

    static int getScaleY() {
        return scaleY;
    }

    /** True when the scale applies to final module positions instead of fmodule offsets. */
    static boolean isScaleDeferred() {
        return isStateSet(STATE_DEFER_SCALE);
    }

    /** Rotation of scaled drawing in degrees, 0..359. */
    static int getRotation() {
        int r = rotation % 360;
        return r < 0 ? r + 360 : r;
    }

    /** The rotation snapped to the nearest quarter turn, which plain transforms can draw. */
    static int getDefaultRotation() {
        // Example: 44° snaps to 0 and 45° to 90°. 316° gives 360, which % 4 folds back to 0.
        return (getRotation() + 45) / 90 % 4 * 90;
    }

    static int getPivotX() {
        return pivotX;
    }

    static int getPivotY() {
        return pivotY;
    }

    static void setPivotX(int x) {
        pivotX = x;
    }

    static void setPivotY(int y) {
        pivotY = y;
    }

    /** Culling needs a screen Graphics; nothing is culled while drawing into a render target. */
    static boolean isCullingEnabled(Graphics g) {
        return g != null && AnimationSet.renderTarget == null;
    }

    // ---------------------------------------------------------------- clip

    static int getClipX(Graphics g) {
        // With no Graphics the clip is the render target's while one is set, else the whole
        // screen.
        return g != null ? g.getClipX() : AnimationSet.renderTarget != null ? AnimationSet.clipOriginX : 0;
    }

    static int getClipY(Graphics g) {
        return g != null ? g.getClipY() : AnimationSet.renderTarget != null ? AnimationSet.clipOriginY : 0;
    }

    static int getClipWidth(Graphics g) {
        return g != null ? g.getClipWidth() : AnimationSet.renderTarget != null ? AnimationSet.clipWidth : screenWidth;
    }

    static int getClipHeight(Graphics g) {
        return g != null ? g.getClipHeight() : AnimationSet.renderTarget != null ? AnimationSet.clipHeight : screenHeight;
    }

    static int getClipX() {
        return getClipX(graphics);
    }

    static int getClipY() {
        return getClipY(graphics);
    }

    static int getClipWidth() {
        return getClipWidth(graphics);
    }

    static int getClipHeight() {
        return getClipHeight(graphics);
    }

    /** Clips the render target while one is set (AnimationSet's blitters), else the frame Graphics. */
    static void setClip(int x, int y, int w, int h) {
        if (AnimationSet.renderTarget != null) {
            // The target clip is kept inside the target. x -5 and w 20 on a target 10 wide give
            // left 0 and width 10; a clip that misses the target gets width 0.
            int left = max(x, 0);
            int top = max(y, 0);
            AnimationSet.clipOriginX = left;
            AnimationSet.clipOriginY = top;
            AnimationSet.clipWidth = max(0, min(x + w, AnimationSet.targetWidth) - left);
            AnimationSet.clipHeight = max(0, min(y + h, AnimationSet.targetHeight) - top);
        } else if (graphics != null) {
            graphics.setClip(x, y, w, h);
        }
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.setClip(x, y, w, h);
        }
    }

    // ---------------------------------------------------------------- shapes

    static void setColor(int argb) {
        setColor(graphics, argb);
    }

    static void setColor(Graphics g, int argb) {
        // The full ARGB is kept for drawBar; Graphics takes only RGB.
        color = argb;
        if (g != null) {
            g.setColor(argb & 0xFFFFFF);
        }
    }

    static void setBlendColor(int argb) {
        blendColor = argb;
    }

    static void fillRect(int x, int y, int w, int h) {
        fillRect(graphics, x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.fillRect(x, y, w, h);
        }
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.drawRect(x, y, w, h);
        }
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (g != null) {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        fillArc(graphics, x, y, w, h, start, arc);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        if (g != null) {
            g.fillArc(x, y, w, h, start, arc);
        }
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        if (g != null) {
            g.drawArc(x, y, w, h, start, arc);
        }
    }

    /** A filled bar in the colour of the last setColor. */
    static void drawBar(Graphics g, int x, int y, int w, int h) {
        if (g == null) {
            g = graphics;
        }
        if (g != null && w > 0 && h > 0) {
            // Reapplied because other helpers may have changed the Graphics colour since the last
            // setColor.
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        }
    }

    /** Fills a rect with the blend colour, alpha included (drawn as ARGB rows, clipped first). */
    static void fillRectBlended(Graphics g, int x, int y, int w, int h) {
        int alpha = blendColor >>> 24;
        if (g == null || alpha == 0) {
            return;
        }
        // Fully transparent and opaque colours skip the row blending.
        if (alpha == 255) {
            g.setColor(blendColor & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        int left = max(x, g.getClipX());
        int top = max(y, g.getClipY());
        int right = min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = min(y + h, g.getClipY() + g.getClipHeight());
        int width = right - left;
        if (width <= 0 || bottom <= top) {
            return;
        }
        // One row of the colour, drawn line by line inside the clip; lineBuffer is shared with the
        // gradient code.
        int[] row = lineBuffer = grow(lineBuffer, width);
        for (int i = 0; i < width; i++) {
            row[i] = blendColor;
        }
        for (int line = top; line < bottom; line++) {
            g.drawRGB(row, 0, width, left, line, width, 1, true);
        }
    }

    /** Opaque gradient from c1 to c2; flags 4: c1 at the left, 8: right, 16: top, 32: bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int flags) {
        gradient(g, x, y, w, h, c1, c2, flags, false);
    }

    /** Like fillGradient, with the alpha of the colours interpolated and blended. */
    static void fillGradientBlended(Graphics g, int x, int y, int w, int h, int c1, int c2, int flags) {
        gradient(g, x, y, w, h, c1, c2, flags, true);
    }

    private static void gradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int flags, boolean blend) {
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        boolean horizontal = (flags & (4 | 8)) != 0;
        // Flags 8 and 32 swap the colours so c1 ends at the right or the bottom. With neither 4
        // nor 8 set, the gradient runs top to bottom.
        if ((flags & (8 | 32)) != 0) {
            int swap = c1;
            c1 = c2;
            c2 = swap;
        }
        int steps = horizontal ? w : h;
        int length = horizontal ? h : w;
        int[] line = blend ? (lineBuffer = grow(lineBuffer, length)) : null;
        for (int i = 0; i < steps; i++) {
            // Dividing by steps - 1 makes the last line exactly c2; a single line gets c1.
            int c = mix(c1, c2, i, steps - 1);
            int lx = horizontal ? x + i : x;
            int ly = horizontal ? y : y + i;
            int lw = horizontal ? 1 : w;
            int lh = horizontal ? h : 1;
            if (blend) {
                for (int j = 0; j < length; j++) {
                    line[j] = c;
                }
                drawClipped(g, line, 0, lw, lx, ly, lw, lh, true);
            } else {
                g.setColor(c & 0xFFFFFF);
                g.fillRect(lx, ly, lw, lh);
            }
        }
    }

    /** c1 + (c2 - c1) * i / n per ARGB channel. */
    private static int mix(int c1, int c2, int i, int n) {
        if (n <= 0) {
            return c1;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c1 >>> shift & 0xFF;
            int b = c2 >>> shift & 0xFF;
            // Per channel and truncated: going from 0 to 255, i 1 of n 2 gives 127.
            result |= (a + (b - a) * i / n) << shift;
        }
        return result;
    }

    // ---------------------------------------------------------------- images

    /** An image of a copy of the first w * h pixels (argb is often a shared scratch buffer). */
    static FrameImage createImage(int[] argb, int w, int h, boolean processAlpha) {
        // Returns null on bad input; the draw helpers skip a null image.
        if (argb == null || w <= 0 || h <= 0 || argb.length < w * h) {
            return null;
        }
        // Copied, since argb may be a scratch buffer that the next call refills.
        int[] copy = new int[w * h];
        System.arraycopy(argb, 0, copy, 0, w * h);
        return new FrameImage(Image.createRGBImage(copy, w, h, processAlpha));
    }

    static void drawImage(FrameImage image, int x, int y, int anchor) {
        drawImage(graphics, image, x, y, anchor, false);
    }

    /** Draws the image; a null image (a size that was never built) draws nothing. The flag is unused. */
    static void drawImage(Graphics g, FrameImage image, int x, int y, int anchor, boolean unused) {
        if (g != null && image != null) {
            g.drawImage(image.image, x, y, anchor);
        }
    }

    /** g.drawRegion with a MIDP Sprite.TRANS_* transform; the region is cut to the image. */
    static void drawRegion(Graphics g, FrameImage image, int sx, int sy, int w, int h, int transform, int x, int y,
            int anchor, boolean unused) {
        if (g == null || image == null) {
            return;
        }
        w = min(w, image.image.getWidth() - sx);
        h = min(h, image.image.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(image.image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /** Image.getRGB of a region, cut to the image. */
    static void getImageRgb(FrameImage image, int[] buffer, int off, int scan, int x, int y, int w, int h) {
        if (image == null) {
            return;
        }
        w = min(w, image.image.getWidth() - x);
        h = min(h, image.image.getHeight() - y);
        if (w > 0 && h > 0) {
            image.image.getRGB(buffer, off, scan, x, y, w, h);
        }
    }

    // ---------------------------------------------------------------- pixels

    static void drawRgb(Graphics g, int[] argb, int off, int scan, int x, int y, int w, int h, boolean processAlpha) {
        // Blending follows processAlpha, with no transform and no key.
        drawRgbKeyed(g, argb, off, scan, x, y, w, h, processAlpha, processAlpha, 0, -1, false);
    }

    static void drawRgbTransformed(Graphics g, int[] argb, int off, int scan, int x, int y, int w, int h,
            boolean processAlpha, boolean blend, int transform) {
        drawRgbKeyed(g, argb, off, scan, x, y, w, h, processAlpha, blend, transform, -1, false);
    }

    /**
     * Draws w x h pixels transformed (bit 0 flip x, bit 1 flip y, bit 2 quarter turn), skipping
     * pixels equal to keyColor (-1: none). While AnimationSet.renderTarget is set they are
     * blitted into it: keyed, plain copy (!processAlpha), blended (blend) or alpha-tested.
     * The last flag is unused.
     */
    static void drawRgbKeyed(Graphics g, int[] argb, int off, int scan, int x, int y, int w, int h,
            boolean processAlpha, boolean blend, int transform, int keyColor, boolean unused) {
        if (argb == null || w <= 0 || h <= 0) {
            return;
        }
        // Only the three transform bits count.
        transform &= 7;
        boolean keyed = keyColor != -1;
        int[] target = AnimationSet.renderTarget;
        if (target != null) {
            int[] src = argb;
            // blitTransformed takes packed rows, so an offset or a wider stride is repacked into
            // rgbBuffer first.
            if (off != 0 || scan != w) {
                src = rgbBuffer = grow(rgbBuffer, w * h);
                copyPixels(argb, off, scan, w, h, 0, -1, false, src);
            }
            // Modes: 3 keyed, 0 plain copy, 2 blend, 1 alpha test.
            int copyMode = keyed ? 3 : !processAlpha ? 0 : blend ? 2 : 1;
            AnimationSet.blitTransformed(target, AnimationSet.targetWidth, AnimationSet.targetHeight,
                    AnimationSet.targetMode, x, y, src, w, h, transform, copyMode, keyColor);
            return;
        }
        if (g == null) {
            return;
        }
        if (transform == 0 && !keyed) {
            drawClipped(g, argb, off, scan, x, y, w, h, processAlpha);
            return;
        }
        int[] out = rgbBuffer = grow(rgbBuffer, w * h);
        // Without alpha processing the non-key pixels are forced opaque, so only the keyed ones
        // (set to 0) come out transparent.
        copyPixels(argb, off, scan, w, h, transform, keyColor, keyed && !processAlpha, out);
        int outWidth = (transform & 4) != 0 ? h : w;
        // A quarter turn swaps the sides: w 4 and h 2 are drawn 2 wide and 4 high.
        drawClipped(g, out, 0, outWidth, x, y, outWidth, w * h / outWidth, processAlpha || keyed);
    }

    /** drawRGB of the part inside the clip; some implementations fail on pixels outside it. */
    private static void drawClipped(Graphics g, int[] argb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right > left && bottom > top) {
            // The source start moves past the clipped-off rows and columns. Cutting 3 rows and 2
            // columns off the top left starts at off + 3 * scan + 2.
            g.drawRGB(argb, off + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
        }
    }

    /**
     * Copies the w x h block at argb[off] (row stride scan) into dst, flipped (bit 0 x, bit 1 y)
     * and then turned a quarter clockwise (bit 2), as AnimationSet.transformPixels does. Pixels
     * equal to keyColor (-1: none) become 0; opaque sets the alpha byte of the others.
     */
    private static void copyPixels(int[] argb, int off, int scan, int w, int h, int transform, int keyColor,
            boolean opaque, int[] dst) {
        boolean flipX = (transform & 1) != 0;
        boolean flipY = (transform & 2) != 0;
        boolean turn = (transform & 4) != 0;
        boolean keyed = keyColor != -1;
        int outWidth = turn ? h : w;
        for (int sy = 0; sy < h; sy++) {
            int in = off + sy * scan;
            int fy = flipY ? h - 1 - sy : sy;
            for (int sx = 0; sx < w; sx++) {
                int p = argb[in + sx];
                if (keyed && p == keyColor) {
                    p = 0;
                } else if (opaque) {
                    p |= 0xFF000000;
                }
                int fx = flipX ? w - 1 - sx : sx;
                // When turned, source (fx, fy) lands in row fx, column h - 1 - fy. For w 2 and h
                // 3, pixel (0, 0) goes to index 2, the top right.
                dst[turn ? fx * outWidth + (h - 1 - fy) : fy * outWidth + fx] = p;
            }
        }
    }

    private static int[] grow(int[] buffer, int size) {
        // A reused buffer keeps its old contents beyond what the caller writes.
        return buffer != null && buffer.length >= size ? buffer : new int[size];
    }

    // ---------------------------------------------------------------- effects

    /** The active effect, 0 when effects are off. */
    static int getEffectMode() {
        return effectsEnabled ? effectMode : 0;
    }

    /**
     * Returns the pixels transformed and, when drawing on screen, with the effect applied, in a
     * buffer valid until the next call; null when drawing and the result lies outside the clip.
     * Sets effectX/Y/Width/Height/Alpha to where and how the result is to be drawn.
     */
    static int[] applyEffect(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean alpha,
            boolean semiAlpha, boolean drawing) {
        if (argb == null || w <= 0 || h <= 0) {
            return null;
        }
        int outWidth = (transform & 4) != 0 ? h : w;
        int outHeight = (transform & 4) != 0 ? w : h;
        effectX = x;
        effectY = y;
        effectWidth = outWidth;
        effectHeight = outHeight;
        effectAlpha = alpha || semiAlpha;
        // Pixels being cached or drawn into a render target (palette indices) are left unchanged.
        boolean onScreen = drawing && AnimationSet.renderTarget == null;
        // Uses the turned size, since the result is drawn at (x, y) with that size.
        if (onScreen && g != null && (x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight()
                || x + outWidth <= g.getClipX() || y + outHeight <= g.getClipY())) {
            return null;
        }
        int size = w * h;
        // A fresh buffer is made when argb is the effect buffer itself, since copyPixels would
        // overwrite pixels it still has to read.
        if (effectBuffer == argb || effectBuffer == null || effectBuffer.length < size) {
            effectBuffer = new int[size];
        }
        int[] out = effectBuffer;
        copyPixels(argb, 0, w, w, h, transform & 7, -1, false, out);
        if (onScreen && getEffectMode() == 1) {
            for (int i = 0; i < size; i++) {
                int p = out[i];
                // Each channel is halved and 128 added: 0 becomes 128 and 255 stays 255, with no
                // carry into the next channel. Alpha is kept.
                out[i] = (p & 0xFF000000) | ((p >> 1) & 0x7F7F7F) + 0x808080;
            }
        }
        return out;
    }

    /** applyEffect on the top-left w x h pixels of an image (the whole image when w or h do not fit). */
    static int[] applyImageEffect(Graphics g, FrameImage image, int x, int y, int w, int h, int transform,
            boolean alpha, boolean semiAlpha, boolean drawing) {
        if (image == null) {
            return null;
        }
        int imageWidth = image.image.getWidth();
        int imageHeight = image.image.getHeight();
        // A w or h of 0, or one beyond the image, means the whole width or height.
        if (w <= 0 || w > imageWidth) {
            w = imageWidth;
        }
        if (h <= 0 || h > imageHeight) {
            h = imageHeight;
        }
        // Uses readBuffer, not effectBuffer, so applyEffect never reads from and writes to the
        // same array.
        int[] pixels = readBuffer = grow(readBuffer, w * h);
        image.image.getRGB(pixels, 0, w, 0, 0, w, h);
        return applyEffect(g, pixels, x, y, w, h, transform, alpha, semiAlpha, drawing);
    }
}
