/*
 * Simulates and draws a fixed-size pool of particles held in parallel arrays indexed by particle.
 * initialize gives each particle a random velocity and a staggered non-positive age. update
 * advances each age by dt and places a particle at a random spot in the spawn rectangle once its
 * age turns positive. It then moves the particle with constant acceleration, an optional pull
 * toward the centre of the attraction rectangle, speed caps, damping and edge bounces. Age is the
 * shared lifecycle state: at or below zero a particle waits, between zero and lifeTime it is live
 * and drawn, and at lifeTime or above it is finished. renderFrames draws live particles and can
 * itself finish one whose one-shot animation has ended; reset finishes them all.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem {

    private int count;
    /**
     * Recounted by every update as the particles whose age is still below lifeTime, so it includes
     * both waiting and live ones; zero means the whole effect has finished.
     */
    int activeCount;
    /**
     * Particles counted by update as not finished but not yet live, that is, still waiting for
     * their spawn delay.
     */
    private int inactiveCount;
    private int spawnDelayStep;
    private int lifeTime;
    private int speedXBase;
    private int speedXRange;
    private int speedYBase;
    private int speedYRange;
    private int maxVelX;
    private int maxVelY;
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    private int[] age;
    /**
     * Spawn rectangle as x, y, width, height in pixels; a new particle lands at x plus a random
     * offset up to the width, and likewise for y.
     */
    private int[] spawnBounds;
    /**
     * Attraction rectangle in the same x, y, width, height layout; its midpoint is the pull
     * centre, and a particle that enters it is finished.
     */
    private int[] accelBounds;
    private int centerX;
    private int centerY;
    private int attraction;
    private int accelX;
    private int accelY;
    private int[] clipBounds;
    /**
     * Nonzero turns on edge clipping and also serves as the divisor applied to both velocity
     * components after any edge hit, so 2 halves the speed on each bounce.
     */
    private int clipEnabled;
    /**
     * A particle bounces off an edge only when its speed on that axis exceeds this value;
     * otherwise it stops dead against the edge.
     */
    private int bounceThreshold;
    /**
     * Velocity keeps (dampingFactor - 1) / dampingFactor of its value on each update; 1 means no
     * damping.
     */
    private int dampingFactor;

    private ParticleSystem(int count) {
        spawnDelayStep = 0;
        lifeTime = 0;
        speedXBase = 0;
        speedXRange = 0;
        speedYBase = 0;
        speedYRange = 0;
        maxVelX = 0;
        maxVelY = 0;
        spawnBounds = new int[4];
        accelBounds = new int[4];
        centerX = 0;
        centerY = 0;
        attraction = 0;
        accelX = 0;
        accelY = 0;
        clipBounds = new int[4];
        clipEnabled = 0;
        bounceThreshold = 0;
        // Starting at 1 leaves damping off, because update only damps when the factor is above 1.
        dampingFactor = 1;
        posX = new int[count];
        posY = new int[count];
        velX = new int[count];
        velY = new int[count];
        age = new int[count];
        this.count = count;
    }

    private ParticleSystem(int count, int spawnDelayStep, int lifeTime, int spawnBounds0, int spawnBounds1, int spawnBounds2, int spawnBounds3, int speedXBase, int speedXRange, int speedYBase, int speedYRange, int accelX, int accelY, int maxVelX, int maxVelY, int dampingFactor, int accelBounds0, int accelBounds1, int accelBounds2, int accelBounds3, int attraction, int centerX, int centerY, int clipBounds0, int clipBounds1, int clipBounds2, int bounceThreshold) {
        this(count);
        this.spawnDelayStep = spawnDelayStep;
        this.lifeTime = lifeTime;
        spawnBounds[0] = spawnBounds0;
        spawnBounds[1] = spawnBounds1;
        spawnBounds[2] = spawnBounds2;
        spawnBounds[3] = spawnBounds3;
        this.speedXBase = speedXBase;
        this.speedXRange = speedXRange;
        this.speedYBase = speedYBase;
        this.speedYRange = speedYRange;
        this.accelX = accelX;
        this.accelY = accelY;
        this.maxVelX = maxVelX;
        this.maxVelY = maxVelY;
        // Values below 1 are raised to 1, so the divide in the damping step never sees zero.
        this.dampingFactor = dampingFactor < 1 ? 1 : dampingFactor;
        accelBounds[0] = accelBounds0;
        accelBounds[1] = accelBounds1;
        accelBounds[2] = accelBounds2;
        accelBounds[3] = accelBounds3;
        // The doubled midpoint 2x + w is converted before halving, so an odd width keeps its half
        // step; for x=10, w=20 this is the fixed form of 40 halved, the centre at 20.
        this.centerX = MathUtil.toFixed(accelBounds0 * 2 + accelBounds2) / 2;
        this.centerY = MathUtil.toFixed(accelBounds1 * 2 + accelBounds3) / 2;
        this.attraction = attraction;
        // Clipping always starts off here, whatever clip arguments are passed in.
        clipBounds[0] = 0;
        clipBounds[1] = 0;
        clipBounds[2] = 0;
        clipBounds[3] = 0;
        clipEnabled = 0;
        this.bounceThreshold = 0;
    }

    public final void initialize() {
        // Every particle counts as unfinished until the next update recounts them.
        activeCount = count;
        // Recomputed here so the pull centre matches the current attraction rectangle.
        centerX = MathUtil.toFixed(2 * accelBounds[0] + accelBounds[2]) / 2;
        centerY = MathUtil.toFixed(2 * accelBounds[1] + accelBounds[3]) / 2;
        for (int idx = 0; idx < count; idx++) {
            velX[idx] = MathUtil.randomInt(speedXBase, speedXRange + 1);
            velY[idx] = MathUtil.randomInt(speedYBase, speedYRange + 1);
            if (spawnDelayStep > 0) {
                // Staggers the start times over one spawnDelayStep: with count 4 and step 100 the
                // ages are 0, -25, -50 and -75, and each particle spawns once the added dt carries
                // its age above zero.
                age[idx] = (-idx * spawnDelayStep) / count;
            } else {
                age[idx] = 0;
            }
        }
    }

    public final void update(int dt) {
        int accelRegionX = 0;
        int accelRegionY = 0;
        int accelRegionEndX = 0;
        int accelRegionEndY = 0;
        // The region bounds are only read when attraction is on, so they stay zero otherwise.
        if (attraction != 0) {
            accelRegionX = accelBounds[0];
            accelRegionY = accelBounds[1];
            // Inclusive end edge: a region at x=10 with width 20 covers pixels 10 through 29.
            accelRegionEndX = accelRegionX + accelBounds[2] - 1;
            accelRegionEndY = accelRegionY + accelBounds[3] - 1;
        }
        int clipMinX = 0;
        int clipMinY = 0;
        int clipMaxX = 0;
        int clipMaxY = 0;
        if (clipEnabled > 0) {
            clipMinX = clipBounds[0];
            clipMinY = clipBounds[1];
            clipMaxX = clipMinX + clipBounds[2] - 1;
            clipMaxY = clipMinY + clipBounds[3] - 1;
        }
        activeCount = 0;
        inactiveCount = 0;
        for (int idx = 0; idx < count; idx++) {
            // Finished particles are skipped entirely, so their age no longer grows.
            if (age[idx] < lifeTime) {
                activeCount++;
                boolean wasActive = isActive(idx);
                boolean wasWaiting = isWaiting(idx);
                if (wasActive) {
                    // The pixel position before this step lets the edge code tell whether the
                    // particle was already resting on an edge.
                    int prevPosX = MathUtil.fromFixed(posX[idx]);
                    int prevPosY = MathUtil.fromFixed(posY[idx]);
                    // Velocity is in fixed-point units per second. The (long) cast makes the
                    // product long so it does not overflow. For example, vel=2000 and dt=50 give
                    // a step of 100.
                    posX[idx] += (int) (velX[idx] * (long) dt / 1000L);
                    posY[idx] += (int) (velY[idx] * (long) dt / 1000L);
                    int currentX = posX[idx];
                    int currentY = posY[idx];
                    int totalAccelX = accelX;
                    int totalAccelY = accelY;
                    int centerDeltaX;
                    int centerDeltaY;
                    int dist;
                    int pullX;
                    int pullY;
                    if (attraction != 0) {
                        centerDeltaX = centerX - currentX;
                        centerDeltaY = centerY - currentY;
                        dist = MathUtil.distance(MathUtil.fromFixed(centerDeltaX), MathUtil.fromFixed(centerDeltaY), 0x1e);
                        dist = MathUtil.toFixed(dist);
                        // The pull points from the particle toward the centre with a length of
                        // about attraction, since the offset is divided by its own length.
                        pullX = MathUtil.divide(attraction * centerDeltaX, dist);
                        pullY = MathUtil.divide(attraction * centerDeltaY, dist);
                    } else {
                        pullX = 0;
                        pullY = 0;
                    }
                    int accelTotalX = totalAccelX + pullX;
                    int accelTotalY = totalAccelY + pullY;
                    // Velocity is updated after the position, so the new acceleration first moves
                    // the particle on the next update.
                    velX[idx] += (int) (accelTotalX * (long) dt / 1000L);
                    velY[idx] += (int) (accelTotalY * (long) dt / 1000L);
                    // A cap of zero or less leaves that axis unlimited.
                    if (maxVelX > 0) {
                        if (velX[idx] < -maxVelX) {
                            velX[idx] = -maxVelX;
                        } else if (velX[idx] > maxVelX) {
                            velX[idx] = maxVelX;
                        }
                    }
                    if (maxVelY > 0) {
                        if (velY[idx] < -maxVelY) {
                            velY[idx] = -maxVelY;
                        } else if (velY[idx] > maxVelY) {
                            velY[idx] = maxVelY;
                        }
                    }
                    if (dampingFactor > 1) {
                        // Applied once per update whatever dt is: with a factor of 4, a velocity
                        // of 100 becomes 75.
                        velX[idx] = (velX[idx] * (dampingFactor - 1)) / dampingFactor;
                        velY[idx] = (velY[idx] * (dampingFactor - 1)) / dampingFactor;
                    }
                    int pixelX = MathUtil.fromFixed(currentX);
                    int pixelY = MathUtil.fromFixed(currentY);
                    // The test uses the position after the move; reaching the attraction rectangle
                    // finishes the particle at once.
                    if (attraction != 0 && pixelX >= accelRegionX && pixelX <= accelRegionEndX && pixelY >= accelRegionY && pixelY <= accelRegionEndY) {
                        age[idx] = lifeTime;
                    }
                    if (clipEnabled > 0) {
                        boolean wasOutOfBounds = false;
                        if (pixelX < clipMinX) {
                            wasOutOfBounds = true;
                            // A particle already sitting on this edge last step stops instead of
                            // bouncing again, so a slow particle can come to rest against a wall.
                            if (MathUtil.abs(velX[idx]) > bounceThreshold && prevPosX != clipMinX) {
                                pixelX = clipMinX;
                                velX[idx] = -velX[idx];
                            } else {
                                pixelX = clipMinX;
                                velX[idx] = 0;
                            }
                        } else if (pixelX > clipMaxX) {
                            wasOutOfBounds = true;
                            if (MathUtil.abs(velX[idx]) > bounceThreshold && prevPosX != clipMaxX) {
                                pixelX = clipMaxX;
                                velX[idx] = -velX[idx];
                            } else {
                                pixelX = clipMaxX;
                                velX[idx] = 0;
                            }
                        }
                        if (pixelY < clipMinY) {
                            wasOutOfBounds = true;
                            if (MathUtil.abs(velY[idx]) > bounceThreshold && prevPosY != clipMinY) {
                                pixelY = clipMinY;
                                velY[idx] = -velY[idx];
                            } else {
                                pixelY = clipMinY;
                                velY[idx] = 0;
                            }
                        } else if (pixelY > clipMaxY) {
                            wasOutOfBounds = true;
                            if (MathUtil.abs(velY[idx]) > bounceThreshold && prevPosY != clipMaxY) {
                                pixelY = clipMaxY;
                                velY[idx] = -velY[idx];
                            } else {
                                pixelY = clipMaxY;
                                velY[idx] = 0;
                            }
                        }
                        if (wasOutOfBounds) {
                            // Both axes are divided even if only one edge was hit, and the
                            // position snaps onto the edge pixel.
                            velX[idx] /= clipEnabled;
                            velY[idx] /= clipEnabled;
                            posX[idx] = MathUtil.toFixed(pixelX);
                            posY[idx] = MathUtil.toFixed(pixelY);
                        }
                    }
                } else {
                    // Only waiting particles reach here, since unfinished particles that are not
                    // live have an age of zero or below.
                    inactiveCount++;
                }
                // Waiting and live particles both age by dt, so a waiting particle counts down
                // toward its spawn.
                age[idx] += dt;
                // a particle whose spawn delay just elapsed gets a random spawn position
                if (wasWaiting && !isWaiting(idx)) {
                    posX[idx] = MathUtil.toFixed(spawnBounds[0] + MathUtil.randomInt(0, spawnBounds[2]));
                    posY[idx] = MathUtil.toFixed(spawnBounds[1] + MathUtil.randomInt(0, spawnBounds[3]));
                }
            }
        }
    }

    public final void render(Graphics graphics, AnimationSet animSet, int frame, int offsetX, int offsetY, boolean playOnce) {
        // Uses a single fixed animation, because a span of 1 turns off direction-based frame
        // choice.
        renderFrames(graphics, animSet, frame, 1, offsetX, offsetY, playOnce, Defaults.frameTime);
    }

    public final void renderFrames(Graphics graphics, AnimationSet animSet, int baseFrame, int directionalFrameSpan, int offsetX, int offsetY, boolean playOnce, int frameTimeMs) {
        for (int idx = 0; idx < count; idx++) {
            if (isActive(idx)) {
                int drawX = MathUtil.fromFixed(posX[idx]) + offsetX;
                int drawY = MathUtil.fromFixed(posY[idx]) + offsetY;
                int ptAge = age[idx];
                int frame;
                // A span above 1 picks one of span animations after baseFrame from the direction
                // of the particle's velocity.
                if (directionalFrameSpan <= 1) {
                    frame = baseFrame;
                } else {
                    int dx = velX[idx];
                    // Screen y grows downward, so the y velocity is negated before the angle is
                    // taken.
                    int dy = -velY[idx];
                    frame = MathUtil.angle(dx, dy);
                    if (frame >= MathUtil.toFixed(1)) {
                        frame = 0;
                    }
                    // The angle runs up to toFixed(1) for a full turn; with span 8, an angle of a
                    // quarter of that gives baseFrame + 2.
                    frame = baseFrame + frame * directionalFrameSpan / MathUtil.toFixed(1);
                }
                // When playOnce is true, the loop plays once and then the particle ends. When it is
                // false (-1), the loop repeats for the whole lifetime.
                int loopMode = playOnce ? 1 : -1;
                int totalFrames = 0;
                // Age in milliseconds becomes a count of frame ticks, and each animation frame
                // lasts its own number of ticks.
                int animTime = ptAge / frameTimeMs;
                for (int fr = 0; fr < animSet.getAnimFrameCount(frame); fr++) {
                    totalFrames += animSet.getAnimFrameTime(frame, fr);
                }
                int modFrame;
                // In one-shot mode, once the age covers a whole loop no frame is picked and the
                // particle is finished below.
                if (loopMode > 0 && (animTime / totalFrames) >= loopMode) {
                    modFrame = -1;
                } else {
                    int remaining = animTime % totalFrames;
                    int pickedFrame = -1;
                    // Subtracts frame durations until the remainder goes negative: with durations
                    // 2, 3, 1 and animTime 8, the remainder is 2, which reaches 0 after frame 0
                    // and -3 after frame 1, so frame 1 is drawn.
                    do {
                        pickedFrame++;
                    } while ((remaining -= animSet.getAnimFrameTime(frame, pickedFrame)) >= 0);
                    modFrame = pickedFrame;
                }
                if (modFrame >= 0) {
                    animSet.drawAnimFrame(graphics, frame, modFrame, drawX, drawY, 0);
                } else {
                    // Drawing can finish a particle, so the next update skips it and no longer
                    // counts it.
                    age[idx] = lifeTime;
                }
            }
        }
    }

    private boolean isActive(int idx) {
        // Age zero counts as waiting rather than live, so a particle is never drawn before update
        // has given it a spawn position.
        return age[idx] > 0 && age[idx] < lifeTime;
    }

    private boolean isWaiting(int idx) {
        return age[idx] <= 0;
    }

    public final void reset() {
        for (int idx = 0; idx < count; idx++) {
            // Setting age to lifeTime finishes each particle; update then skips them all until
            // initialize restores the ages.
            age[idx] = lifeTime;
        }
    }

    public static ParticleSystem create(int count, int spawnDelayStep, int lifeTime, int spawnBounds0, int spawnBounds1, int spawnBounds2, int spawnBounds3, int speedXBase, int speedXRange, int speedYBase, int speedYRange, int accelX, int accelY, int maxVelX, int maxVelY, int dampingFactor) {
        // Passes zeros for the attraction and clip settings, so particles made here feel only the
        // constant acceleration and are never pulled toward a centre or finished by a region.
        return new ParticleSystem(count, spawnDelayStep, lifeTime, spawnBounds0, spawnBounds1, spawnBounds2, spawnBounds3, speedXBase, speedXRange, speedYBase, speedYRange, accelX, accelY, maxVelX, maxVelY, dampingFactor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
