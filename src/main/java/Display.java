/**
 * Plays the animations of one AnimationSet at a screen position. Frame times are counted in
 * ticks of Defaults.frameTime ms.
 */
final class Display {
    private final AnimationSet set;
    private int x;
    private int y;
    private int animation = -1;
    private int frame;
    private int time;
    private int loops;
    private int loopCount;
    private int variant;
    private boolean finished;

    Display(AnimationSet set, int x, int y) {
        this.set = set;
        this.x = x;
        this.y = y;
    }

    /**
     * Starts an animation from its first frame; loops -1 repeats it for ever, a positive count
     * plays it that many times. Animation -1 shows nothing.
     */
    void setAnimation(int animation, int loops) {
        this.animation = animation;
        loopCount = loops;
        restart();
    }

    /** Plays the current animation again from its first frame. */
    void restart() {
        loops = loopCount;
        frame = 0;
        time = 0;
        // With no animation the display counts as finished at once.
        finished = animation < 0;
    }

    /** Selects the palette the frames are drawn with. */
    void setVariant(int variant) {
        this.variant = variant;
    }

    int getAnimation() {
        return animation;
    }

    int getFrame() {
        return frame;
    }

    /** The frame of the animation set that the current animation frame shows. */
    int getSegment() {
        return set.getAnimFrame(animation, frame);
    }

    AnimationSet getAnimationSet() {
        return set;
    }

    boolean isFinished() {
        return finished;
    }

    /** Advances the animation by dt ms. */
    void update(int dt) {
        if (animation < 0 || finished) {
            return;
        }
        time += dt;
        int count = set.getAnimFrameCount(animation);
        int length;
        // Each pass uses up one whole frame, so a long dt can skip several frames. A frame time of
        // 0 counts as one tick, so the loop always ends.
        while (time >= (length = Math.max(1, set.getAnimFrameTime(animation, frame)) * Defaults.frameTime)) {
            time -= length;
            if (++frame >= count) {
                // Only a positive count runs out. With 2 the animation plays twice and then rests
                // on its last frame; -1 or 0 wraps for ever.
                if (loops > 0 && --loops == 0) {
                    frame = count - 1;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current frame on MathUtil.graphics. */
    void draw() {
        if (animation < 0) {
            return;
        }
        set.setLayer(variant);
        set.drawAnimFrame(MathUtil.graphics, animation, frame, x, y, 0);
    }
}
