import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game: it loads the level and the animation sets, runs the runner on the track each frame,
 * applies what the runner touches, keeps the score and stores it in the record store. All game
 * state is static, since Sprite, TrackRenderer, Wave and Entity reach it by the class name.
 */
final class ScaleTable extends MathUtil {
    // ---- tuning and level data, read from /level.txt by init() ----
    static int[][] config;
    static int[] turnOffsets;
    /** Point values of boosted pickups (kinds -3/-4), gems (3) and items (4). */
    static int[] stateDurations;
    static int[] tierRows;
    static int[] tierKinds;
    static int[] tierValues;
    static int[] tierExtras;
    static int[] effectKinds;
    static int[][] effectValues;
    /** Duration in ms of speed-up, slow-down, aura, smash mode, fixed speed and boost. */
    static int[] powerTimes;
    static int invincibleDuration;
    static int[][] scales;
    /** Per animation set, the prebuilt image table it draws with on the track (0..2), or -1. */
    static int[] prebuilt = new int[67];
    static short[][] hitboxes;
    static short[][][] models;
    static int[] modelLengths;
    private static int[][] modelData;
    static Wave[] waves;
    private static int nextWave;

    // ---- track geometry and camera ----
    static int cellsPerSlot = 4;
    static int slotCount = 150;
    static int halfTrackWidth = 300;
    static int trackWidth = 600;
    static int trackMargin = 100;
    static int trackOffset;
    static int focalLength = 300;
    static int horizonY = 240;
    static int centerX = 180;
    static int nearClip = 100;
    static int fogStart = 2560;
    static int fogColor = 0x9CC8F0;
    static int horizonColor = 0x9CC8F0;
    static int stripeCount = 8;
    static int maxVisibleAngle = MathUtil.toFixed(80);
    static int baseDepth;
    static int distanceOffset;
    static int lastRowFactor = 512;
    static int widthBias;
    /** World units the road drops per (depth/16)^2, so the far road bends down. */
    static int worldCurve = 1600;
    static int clipTop;
    static int clipBottom = Defaults.screenHeight;
    static int clipLeft;
    static int clipWidth = Defaults.screenWidth;
    static int cameraHeight = Viewport.baseY;
    static int cameraDistance = Viewport.referenceDistance;
    static int cameraShift;
    static int cameraSpeed = 1000;
    static int cameraAngle;
    static int maxAngleLag = MathUtil.toFixed(10);
    private static int cameraFrom;
    private static int cameraTarget = Viewport.baseY;
    private static int cameraTime;
    private static int cameraElapsed;
    private static int shakeTime;
    private static int shakeAmplitude;
    private static int shakeCentre;
    static int groundY = 500;
    static int timeScale = 100;
    static boolean showStartMarkers = true;
    static boolean linesEnabled = true;
    static boolean spritesEnabled = true;
    static boolean entitiesEnabled = true;
    static boolean countPrimitives;
    static int primitiveCount;
    static boolean countSprites;
    static int spriteCount;
    static int paletteBank;
    static int[] rectBuffer = new int[4];
    static int markerSlot;
    static boolean lapWrap;
    static int currentSlot;
    static TrackRenderer[] levels;
    static int activeRenderer;
    static int leftLevel;
    static int rightLevel;
    static int curveX;
    static int curveY;
    static int lastCheckedSegment;
    static int lastStepDistance;
    static boolean ignoreType12;
    static boolean clearScenery;
    static FrameImage[][] rowStrips;
    static FrameImage[] columnStrips;

    // ---- the run ----
    static Sprite player;
    static ScaledLayerRenderer[] animations = new ScaledLayerRenderer[67];
    static Display shadow;
    static Display effects;
    static Display shieldSprite;
    static Display auraSprite;
    static ParticleSystem coinBurst;
    static ParticleSystem gemBurst;
    static ParticleSystem itemBurst;
    static ParticleSystem starBurst;
    static int frameDelta;
    static int inputAction;
    private static int pendingInput;
    private static boolean keyHit;
    static boolean paused;
    static boolean over;
    static boolean altMode;
    private static int altModeTimer;
    static int skin;
    static boolean fixedSpeedMode;
    static int fixedSpeed;
    private static int fixedSpeedTimer;
    static boolean frozen;
    static int speedUpTimer;
    static boolean speedUpStarted;
    static int slowDownTimer;
    static boolean slowDownStarted;
    static int invincibleTime;
    static boolean invulnerable;
    static int shieldCount;
    static boolean shieldUsed;
    static boolean noShield;
    static int auraTimer;
    static int boostLevel;
    private static int boostTimer;
    static boolean specialActive;
    static boolean bonusStage;
    static int flashTime;
    static int score;
    static int gemCount;
    static int distance;
    static int totalDistance;
    static int sessionDistance;
    static int bonusDistance;
    static int elapsedTime;
    static int runCount;
    static int runSeconds;
    static int currentLevel;
    static boolean demoMode;
    static int demoVariant;
    private static int lastSmashSlot = -1;
    static String resultDistanceText = "";
    static String resultTimeText = "";
    static String resultScoreText = "";
    static int resultRank;
    static int[] eventCounts = new int[32];

    // ---- stored values: one int per key, kept in the record store ----
    private static final String STORE = "GloftJDMP";
    static final int runDistance = 10;
    static final int runTime = 11;
    static final int runScore = 12;
    /** Keys 13..17 hold the five best scores, highest first. */
    static final int bestScores = 13;
    static final int runsPlayed = 18;
    static final int bonusBest = 19;
    static final int timeKey = 195;
    private static int[] stored = new int[200];
    /** Sound on and volume, vibration on and strength in percent, skin and palette bank. */
    static int[][] values = {{1, 80}, {1, 100}, {0, 0}};
    static boolean saved;

    private final MIDlet midlet;
    private final javax.microedition.lcdui.Display display;

    ScaleTable(MIDlet midlet, javax.microedition.lcdui.Display display) {
        this.midlet = midlet;
        this.display = display;
        // Takes the canvas size after MathUtil's constructor has set full-screen mode.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** Reads the stored values, the level and the animation sets, and sets up the first run. */
    void init() {
        load();
        skin = values[2][0];
        paletteBank = values[2][1];
        int[] d = readInts("/level.txt");
        int[] at = {0};
        // Each config value sits in its own one-element row.
        config = new int[next(d, at)][1];
        for (int i = 0; i < config.length; i++) config[i][0] = next(d, at);
        turnOffsets = table(d, at);
        stateDurations = table(d, at);
        tierRows = table(d, at);
        tierKinds = table(d, at);
        tierValues = table(d, at);
        tierExtras = table(d, at);
        effectKinds = table(d, at);
        effectValues = new int[next(d, at)][];
        for (int i = 0; i < effectValues.length; i++) effectValues[i] = table(d, at);
        powerTimes = table(d, at);
        invincibleDuration = next(d, at);
        scales = new int[3][];
        for (int i = 0; i < 3; i++) scales[i] = table(d, at);
        for (int i = 0; i < prebuilt.length; i++) prebuilt[i] = -1;
        // Pairs of set index and image table.
        for (int n = next(d, at); n > 0; n--) prebuilt[next(d, at)] = next(d, at);
        hitboxes = new short[next(d, at)][];
        for (int i = 0; i < hitboxes.length; i++) {
            // A flag of 0 leaves the entry without a hitbox (null); otherwise three numbers
            // follow.
            if (next(d, at) != 0) hitboxes[i] = new short[] {(short) next(d, at), (short) next(d, at), (short) next(d, at)};
        }
        modelData = new int[next(d, at)][];
        models = new short[modelData.length][][];
        modelLengths = new int[modelData.length];
        // Unpacked on first use by loadModel.
        for (int i = 0; i < modelData.length; i++) modelData[i] = table(d, at);
        waves = new Wave[next(d, at)];
        for (int i = 0; i < waves.length; i++) waves[i] = readWave(d, at);
        for (int n = next(d, at); n > 0; n--) {
            int set = next(d, at);
            // A missing file leaves animations[set] null.
            byte[] bytes = readResource("/a" + set + ".bin");
            if (bytes != null) {
                ScaledLayerRenderer s = new ScaledLayerRenderer();
                s.load(bytes, set);
                s.prepareFrames(0, -1);
                if (prebuilt[set] == 0) s.buildPrimaryImages(false);
                else if (prebuilt[set] == 1) s.buildSecondaryImages(false);
                else if (prebuilt[set] == 2) s.buildTertiaryImages(false);
                animations[set] = s;
            }
        }
        rowStrips = new FrameImage[2][163];
        for (int set = 0; set < 2; set++) {
            // Strip widths run from 50 to 1346 px in 8 px steps, one table per road set.
            for (int strip = 0; strip < 163; strip++) rowStrips[set][strip] = roadStrip(50 + 8 * strip, set);
        }
        // Blank placeholder strips for the upright face at a fork, one pixel wide.
        columnStrips = new FrameImage[236];
        for (int strip = 0; strip < 236; strip++) {
            // Heights run from 28 to 498 px in 2 px steps.
            int[] column = new int[28 + 2 * strip];
            for (int y = 0; y < column.length; y++) column[y] = 0xFF8A8A92;
            columnStrips[strip] = createImage(column, 1, column.length, false);
        }
        // These need the animation sets loaded above.
        shadow = new Display(animations[41], 0, 0);
        effects = new Display(animations[42], 0, 0);
        shieldSprite = new Display(animations[45], 0, 0);
        auraSprite = new Display(animations[47], 0, 0);
        effects.setAnimation(0, -1);
        shieldSprite.setAnimation(0, -1);
        auraSprite.setAnimation(0, -1);
        Sprite.initEntities();
        startRun();
    }

    /** Builds the track, loads its first waves and creates the runner at the start line. */
    static void startRun() {
        // Sprites are cleared before the new track and the runner are made.
        Sprite.clearAll();
        TrackRenderer track = new TrackRenderer();
        track.resetEntries();
        levels = new TrackRenderer[] {track};
        activeRenderer = leftLevel = rightLevel = 0;
        nextWave = 0;
        bonusStage = altMode = fixedSpeedMode = frozen = paused = over = false;
        speedUpTimer = slowDownTimer = invincibleTime = auraTimer = shieldCount = boostLevel = 0;
        curveX = curveY = trackOffset = cameraShift = 0;
        streamWaves(track, 0);
        player = Sprite.create(0, 0, 0, 40, 0, 0, 0, false);
        clearScenery = true;
        shadow.setAnimation(1, -1);
        score = gemCount = distance = bonusDistance = elapsedTime = 0;
    }

    /**
     * Loads waves until the ring holds at least 30 slots ahead of the given slot. A fork wave
     * (level id 2) comes in the normal run only, and no wave follows it on its track.
     */
    private static void streamWaves(TrackRenderer track, int slot) {
        // This is the ring distance from the slot to the end of the loaded rows. With 10 loaded
        // and the runner at 140 of 150, that is 20 ahead, so more waves load. Nothing loads while
        // a fork waits for the runner (leftLevel set).
        while (leftLevel == 0 && (track.visibleCount - slot + slotCount) % slotCount < 30) {
            int kind = bonusStage ? 1 : 0;
            Wave wave;
            // Waves are taken round-robin. The bonus stage takes only level 1; the normal run
            // takes level 0 or a fork wave (level 2).
            do {
                wave = waves[nextWave];
                nextWave = (nextWave + 1) % waves.length;
            } while (wave.levelId != kind && (bonusStage || wave.levelId != 2));
            wave.loadInto(track);
            if (wave.levelId == 2) fork(track, wave.rowCount);
        }
    }

    /**
     * The track splits after the fork wave's last row (slot state 3). Its branches, the next two
     * waves, lie on its last rows (state 2), two lanes to either side, so each shares a lane with
     * it, and go on from the fork; past the fork, as far as the view reaches, the track shows and
     * holds nothing (state 1).
     */
    private static void fork(TrackRenderer trunk, int rows) {
        // The fork is the last loaded slot, one before visibleCount, wrapped in the ring.
        int fork = (trunk.visibleCount + slotCount - 1) % slotCount;
        trunk.slotStates[fork] = 3;
        // Ten slots, the rows in view, are emptied past the fork.
        for (int k = 1; k <= 10; k++) {
            int slot = (fork + k) % slotCount;
            trunk.slotStates[slot] = 1;
            for (int c = 0; c < cellsPerSlot; c++) trunk.cellTiles[slot * cellsPerSlot + c] = 0;
        }
        levels = new TrackRenderer[] {trunk, branch(trunk, fork, rows, 2), branch(trunk, fork, rows, -2)};
        leftLevel = 1;
        rightLevel = 2;
    }

    private static TrackRenderer branch(TrackRenderer trunk, int fork, int rows, int lanes) {
        TrackRenderer branch = new TrackRenderer();
        branch.resetEntries();
        // Each lane is a third of the track width: 600 / 3 = 200, so two lanes move a branch by
        // 400.
        branch.laneHalfWidth = trunk.laneHalfWidth + lanes * ((halfTrackWidth << 1) / 3);
        for (int slot = 0; slot < slotCount; slot++) branch.slotStates[slot] = 1;
        // The rows - 1 slots before the fork show the branch's road beside the fork wave.
        for (int k = 1; k < rows; k++) branch.slotStates[(fork - k + slotCount) % slotCount] = 2;
        // The branch's own wave goes in from the fork onwards and is taken whatever its level id.
        branch.visibleCount = fork;
        waves[nextWave].loadInto(branch);
        nextWave = (nextWave + 1) % waves.length;
        return branch;
    }

    /** Shows the game and starts its loop and the polling thread when they are not running. */
    void resume(boolean fromSystem) {
        display.setCurrent(this);
        if (!running) {
            // Guarded by running, so a second resume starts no further threads.
            running = true;
            new Thread(this).start();
            new Thread(new PollingRunnable()).start();
        }
    }

    void pause(boolean fromSystem) {
        setPaused(true);
    }

    static boolean canPause() {
        return !over && !paused;
    }

    static void setPaused(boolean pause) {
        paused = pause;
        // Clearing drops any key pressed before the change.
        clearInput();
    }

    protected void keyPressed(int keyCode) {
        int action;
        switch (keyCode) {
            case KEY_NUM2: action = 1; break;
            case KEY_NUM6: action = 2; break;
            case KEY_NUM8: action = 3; break;
            case KEY_NUM4: action = 4; break;
            case KEY_POUND: case KEY_STAR: case -6: case -7: action = 5; break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP: action = 1; break;
                    case RIGHT: action = 2; break;
                    case DOWN: action = 3; break;
                    case LEFT: action = 4; break;
                    default: action = 0;
                }
        }
        // While paused or over, a key only counts as a hit and its action is dropped.
        if (paused || over) {
            keyHit = true;
        } else if (action != 0) {
            // Only the latest press is kept until pollInput takes it.
            pendingInput = action;
        }
    }

    static void pollInput() {
        if (pendingInput != 0) {
            inputAction = pendingInput;
            pendingInput = 0;
        }
    }

    static void clearInput() {
        inputAction = 0;
        pendingInput = 0;
        keyHit = false;
    }

    /** One step of the run: the sprites, the camera, the timers and the track ahead. */
    void update() {
        if (paused || over) {
            // A key resumes a paused run, or starts the next run after the results.
            if (keyHit) {
                keyHit = false;
                if (paused) {
                    setPaused(false);
                } else {
                    over = false;
                    player.recover();
                }
            }
            return;
        }
        // frameDelta is frameTime scaled by timeScale percent: 40 ms at 50 gives 20.
        frameDelta = scaleTime(frameTime);
        elapsedTime += frameTime;
        Sprite.updateList(0);
        // The companion beside the runner: the old one goes on the tick after clearScenery is
        // set, and the run that follows gets a new one at the runner's place.
        if (clearScenery && !over) {
            clearScenery = false;
            // The companion is placed one slot behind the runner, at 512 depth units per slot plus
            // the runner's fraction.
            Sprite.spawnScenery(-halfTrackWidth, 0, ((player.cycleIndex * slotCount + player.frameIndex - 1) << 9) + player.frameFraction, 49, 0, 0, 0, false);
        }
        // The runner took a branch at a fork: it becomes the runner's track, which the view and
        // the waves follow, and from now on it lays out all its rows itself.
        if (player.levelIndex != activeRenderer) {
            // The taken branch swaps into activeRenderer's place, so that index always holds the
            // runner's track. Clearing leftLevel lets streamWaves load ahead again.
            TrackRenderer taken = levels[player.levelIndex];
            levels[player.levelIndex] = levels[activeRenderer];
            levels[activeRenderer] = taken;
            player.levelIndex = activeRenderer;
            leftLevel = rightLevel = 0;
            // State 0 everywhere ends the hidden and copied rows left from the fork.
            for (int slot = 0; slot < slotCount; slot++) taken.slotStates[slot] = 0;
        }
        Sprite.updateList(1);
        Sprite.updateList(2);
        Sprite.moveAll(2, 12, 12, 1000);
        TrackRenderer track = levels[activeRenderer];
        streamWaves(track, player.frameIndex);
        track.advanceEffects(frameTime);
        if (cameraElapsed < cameraTime) {
            cameraElapsed += frameTime;
            cameraHeight = interpolate(cameraFrom, cameraTarget, cameraElapsed, cameraTime, false);
        }
        if (shakeTime > 0) {
            shakeTime -= frameTime;
            // randomInt excludes its upper bound, so the + 1 lets the shake reach both ±
            // amplitude. When the shake ends, the shift rests on the centre.
            cameraShift = shakeTime > 0 ? shakeCentre + randomInt(-shakeAmplitude, shakeAmplitude + 1) : shakeCentre;
        }
        invincibleTime = countDown(invincibleTime);
        flashTime = countDown(flashTime);
        effectsEnabled = flashTime > 0;
        effectMode = effectsEnabled ? 1 : 0;
        // Checking the timer first means the flag is cleared only when the timer runs out, not on
        // frames where it was already 0.
        if (auraTimer > 0 && (auraTimer = countDown(auraTimer)) == 0) invulnerable = false;
        if (altModeTimer > 0 && (altModeTimer = countDown(altModeTimer)) == 0) altMode = false;
        if (fixedSpeedTimer > 0 && (fixedSpeedTimer = countDown(fixedSpeedTimer)) == 0) fixedSpeedMode = false;
        // When boost ends, the track's sprites turn back.
        if (boostTimer > 0 && (boostTimer = countDown(boostTimer)) == 0) {
            boostLevel = 0;
            track.updateSpriteStates(false);
        }
        // A burst with no active particles left is dropped.
        coinBurst = advance(coinBurst);
        gemBurst = advance(gemBurst);
        itemBurst = advance(itemBurst);
        starBurst = advance(starBurst);
        auraSprite.update(frameTime);
        shieldSprite.update(frameTime);
        shadow.update(frameTime);
        // The camera's row 0 starts one slot behind the runner, so the road reaches the
        // bottom of the screen.
        currentSlot = (player.frameIndex + slotCount - 1) % slotCount;
        // The runner's track first: the rows of a branch before its fork copy it.
        for (int i = 0; i < levels.length; i++) {
            levels[i].layoutRows(false, currentSlot, cameraAngle, -trackOffset,
                    cameraDistance + cameraShift - player.frameFraction - 512, -cameraHeight);
            levels[i].updateEntries();
        }
        // A track the runner has left goes once none of its rows is in view.
        for (int i = levels.length - 1; i > 0 && leftLevel == 0; i--) {
            boolean inView = false;
            for (int k = 0; k < 10; k++) inView |= levels[i].slotStates[(currentSlot + k) % slotCount] != 1;
            if (!inView) {
                TrackRenderer[] kept = new TrackRenderer[levels.length - 1];
                System.arraycopy(levels, 0, kept, 0, i);
                System.arraycopy(levels, i + 1, kept, i, kept.length - i);
                levels = kept;
            }
        }
        for (Sprite s = Sprite.findFirst(0); s != null; s = Sprite.nextOf(s)) {
            // Ring distance of the sprite ahead of row 0: slot 2 with currentSlot 148 of 150 is
            // row 4. At most 10 rows are filled, with up to 10 sprites each.
            int k = (s.frameIndex - currentSlot + slotCount) % slotCount;
            if (k < 10 && track.rowCounts[k] < 10 && s.project(k)) {
                track.rowHandles[k][track.rowCounts[k]++] = s;
            }
        }
    }

    private static int countDown(int timer) {
        // Never goes below 0: 30 ms left in a 40 ms frame gives 0.
        return timer > frameTime ? timer - frameTime : 0;
    }

    private static ParticleSystem advance(ParticleSystem system) {
        if (system == null) return null;
        system.update(frameTime);
        return system.activeCount > 0 ? system : null;
    }

    /** Draws the sky, the track with its objects and the runner, the effects and the HUD. */
    void draw() {
        Graphics g = graphics;
        setClip(0, 0, screenWidth, screenHeight);
        g.setColor(horizonColor);
        g.fillRect(0, 0, screenWidth, horizonY);
        // Hills on the horizon slide with the road's accumulated curve.
        g.setColor(0x6A9A5A);
        // The first hill starts between -119 and 0 for either sign of the curve: 130 gives -10,
        // and -130 gives -110.
        int hills = -(fromFixed(curveX) % 120 + 120) % 120;
        for (int x = hills - 120; x < screenWidth + 120; x += 120) {
            g.fillTriangle(x, horizonY, x + 60, horizonY - 30, x + 120, horizonY);
        }
        // turnOffsets[0] is the ground colour.
        g.setColor(turnOffsets[0]);
        g.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);
        clipTop = horizonY - 40;
        clipBottom = screenHeight;
        clipLeft = 0;
        clipWidth = screenWidth;
        // Every track in view, far rows first: the runner's track draws the sides, each track its
        // road, moved aside by its laneHalfWidth like its objects. Hidden rows (state 1) and the
        // fork's row (state 3), whose far edge is not laid out, draw no road.
        for (int order = 0; order < 10; order++) {
            int row = 9 - order;
            setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < levels.length; i++) {
                TrackRenderer t = levels[i];
                int state = t.slotStates[t.rowSlots[row]];
                if (state != 1 && state != 3) {
                    t.drawRowSurface(false, order, i == activeRenderer, false);
                    // Rows whose edges are not laid out (width 0) draw no road.
                    if (t.rowScreenWidth[row] != 0 && t.rowScreenWidth[row + 1] != 0) {
                        // laneHalfWidth times the row's 256-based scale gives the sideways shift
                        // in pixels.
                        int near = fromFixed(t.laneHalfWidth * t.rowScales[row]);
                        int far = fromFixed(t.laneHalfWidth * t.rowScales[row + 1]);
                        TrackRenderer.drawScaledRows(t.rowSlots[row] & 1, t.rowScreenY[row + 1], t.rowScreenY[row],
                                t.rowScreenX[row + 1] + far, t.rowScreenX[row] + near,
                                t.rowScreenX[row] + near + t.rowScreenWidth[row], t.rowScreenX[row + 1] + far + t.rowScreenWidth[row + 1]);
                    }
                }
            }
            for (int i = 0; i < levels.length; i++) {
                TrackRenderer t = levels[i];
                if (t.rowSlots[row] == markerSlot && t.slotStates[markerSlot] == 3 && t.rowScreenWidth[row] != 0) {
                    // The upright face at the fork, across the middle lane, as tall as a wall.
                    int left = t.rowScreenX[row] + fromFixed(t.laneHalfWidth * t.rowScales[row]) + t.rowScreenWidth[row] / 3;
                    // The face is 240 world units tall at that row's scale.
                    int bottom = t.rowScreenY[row], top = bottom - fromFixed(240 * t.rowScales[row]);
                    TrackRenderer.drawScaledColumns(left, left + t.rowScreenWidth[row] / 3, top, top, bottom, bottom);
                }
                t.drawRowCells(false, order);
                t.drawRowOverlay(false, order);
            }
        }
        setClip(0, 0, screenWidth, screenHeight);
        Sprite.drawList(1);
        Sprite.drawList(2);
        if (speedUpTimer > 0) Sprite.spawnParticle();
        Sprite.updateEntities(frameTime);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("" + score, 4, 4, Graphics.TOP | Graphics.LEFT);
        // distance counts hundredths of a metre.
        g.drawString(distance / 100 + " m", screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString("* " + gemCount, 4, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        if (paused || over) {
            g.setColor(0x000000);
            g.fillRect(20, 200, screenWidth - 40, over ? 200 : 60);
            g.setColor(0xFFFFFF);
            int y = 210;
            g.drawString(over ? "GAME OVER" : "PAUSED", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            if (over) {
                String[] lines = {"Distance " + resultDistanceText + " m", "Time " + resultTimeText + " s",
                        "Score " + resultScoreText, "Rank " + resultRank};
                for (int i = 0; i < lines.length; i++) {
                    // y moves down before each line, so the first line sits one line under the
                    // title.
                    g.drawString(lines[i], screenWidth / 2, y += font.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    // ---- what the runner touches ----

    /** A coin (0), gem (1) or item (2): adds its tier's value to the score. */
    static void collectItem(int kind) {
        score += tierExtras[kind];
        Sprite.create(player.screenX, player.screenY - 60, 0, 66, kind, 0, 2, 0, 1000);
        ParticleSystem burst = burst(kind == 0 ? 4 : 8);
        // A new burst replaces the last one of the same kind.
        if (kind == 0) coinBurst = burst;
        else if (kind == 1) gemBurst = burst;
        else itemBurst = burst;
    }

    /** Shield: the next crash recovers instead of ending the run. */
    static void collectType5() {
        shieldCount = 1;
    }

    static void collectType6() {
        speedUpTimer = powerTimes[0];
        speedUpStarted = true;
    }

    static void collectType7() {
        slowDownTimer = powerTimes[1];
        slowDownStarted = true;
    }

    /** Kinds 8 to 10: invincibility. */
    static void collectType8() {
        invincibleTime = invincibleDuration;
    }

    /** Aura: the runner cannot be hurt while it lasts. */
    static void collectType11() {
        auraTimer = powerTimes[2];
        invulnerable = true;
        specialActive = false;
    }

    /** Smash mode: obstacles break instead of stopping the runner. */
    static void collectType18() {
        altMode = true;
        altModeTimer = powerTimes[3];
    }

    /** Cruise: a steady top speed for a while. */
    static void collectType19() {
        fixedSpeedMode = true;
        fixedSpeed = config[3][0];
        fixedSpeedTimer = powerTimes[4];
    }

    /** Starts the bonus stage. */
    static void collectType26() {
        setMode(1);
    }

    /** Boost: gems and items on the track turn into boosted coins for a while. */
    static void collectType27() {
        boostLevel = 1;
        boostTimer = powerTimes[5];
        levels[activeRenderer].updateSpriteStates(true);
    }

    /** An obstacle broken in smash mode scores once per slot. */
    static void smashObstacle() {
        // lastSmashSlot starts at -1 so the first smash counts. Only repeats in the same slot in a
        // row are skipped.
        if (lastSmashSlot != player.frameIndex) {
            lastSmashSlot = player.frameIndex;
            score += tierExtras[2];
            playSound(5, false);
            vibrate(200, 60);
        }
    }

    /** A crate or similar knock: the runner loses half its speed. */
    static void hitObstacle(int kind) {
        player.setDepth(player.depth / 2);
        addEvent(20 + kind);
    }

    /** 1 starts the bonus stage, 0 ends it. */
    static void setMode(int mode) {
        bonusStage = mode == 1;
        bonusDistance = 0;
    }

    /** Picks what a power-up spec becomes: -1 nothing, 0 a pickup, or a power-up kind. */
    static int pickEffect() {
        // Each entry is equally likely, so repeated kinds in the table weigh more.
        int kind = effectKinds[randomInt(0, effectKinds.length)];
        if ((kind == 11 && specialActive) || (kind == 26 && bonusStage) || (kind == 5 && shieldCount > 0)) {
            return -1;
        }
        return kind;
    }

    /** The pickup tier of a spec, by its row in the wave. */
    static int tierOf(int row) {
        // The tier is the number of thresholds at or below the row. With tierRows {5, 10}, row 7
        // is tier 1 and row 12 is tier 2.
        int tier = 0;
        while (tier < tierRows.length && row >= tierRows[tier]) tier++;
        return tier;
    }

    static void addEvent(int id) {
        eventCounts[id]++;
    }

    /** Every fifth event of a kind sets off a burst of stars around the runner. */
    static void notifyEvent(int id) {
        // Fires when the count is a multiple of 5, 0 included.
        if (eventCounts[id] % 5 == 0) starBurst = burst(12);
    }

    private static ParticleSystem burst(int count) {
        ParticleSystem p = ParticleSystem.create(count, 0, 600, player.screenX, player.screenY - 60, 1, 20,
                toFixed(-60), toFixed(60), toFixed(-120), toFixed(-40), 0, 0, -1, -1, 8);
        p.initialize();
        return p;
    }

    /** The runner stopped for good: the run ends and its results are shown. */
    static void gameOver() {
        over = true;
        specialActive = false;
        clearScenery = true;
        // Held in memory only; recordRun saves.
        storeInt(runDistance, distance / 100);
        storeInt(runTime, elapsedTime);
        storeInt(runScore, score);
        resultDistanceText = "" + getStat(runDistance);
        // Milliseconds to whole seconds.
        resultTimeText = "" + getStat(runTime) / 1000;
        resultScoreText = "" + getStat(runScore);
        // The rank is taken before recordRun adds the run to the best scores.
        getRank();
        clearInput();
    }

    /** Puts the run among the best scores, saves, and starts counting the next run. */
    static void recordRun() {
        int s = getStat(runScore);
        // The score goes in above the first lower one, and each displaced score moves down; the
        // fifth drops out. Best {50, 40, 30, 20, 10} with 35 gives {50, 40, 35, 30, 20}. A tie
        // goes below.
        for (int i = bestScores; i < bestScores + 5; i++) {
            if (s > stored[i]) {
                int t = stored[i];
                stored[i] = s;
                s = t;
            }
        }
        stored[runsPlayed]++;
        score = gemCount = distance = elapsedTime = 0;
        saveAll();
    }

    static int getStat(int id) {
        return stored[id];
    }

    /** The place of the last run's score among the five best, 1 for the best. */
    static int getRank() {
        int rank = 1;
        // Only strictly higher scores count, so a tie shares the place.
        for (int i = bestScores; i < bestScores + 5; i++) {
            if (stored[i] > getStat(runScore)) rank++;
        }
        return resultRank = rank;
    }

    /** Keeps the longest bonus stage and saves. */
    static void saveProgress() {
        if (bonusDistance > stored[bonusBest]) stored[bonusBest] = bonusDistance;
        saveAll();
    }

    // ---- feedback ----

    static void playSound(int id, boolean loop) {
        if (values[0][0] == 0 || paused) return;
        try {
            // Plays MIDI note 60 upward by id mod 24, for 120 ms or 1000 ms when looping, at the
            // volume set in values.
            Manager.playTone(60 + id % 24, loop ? 1000 : 120, values[0][1]);
        } catch (Exception e) {
            log("playSound " + id + ": " + e);
        }
    }

    static void vibrate(int ms, int strength) {
        // The time is scaled by both percentages: 200 ms at 60 % with the setting at 100 %
        // vibrates for 120 ms.
        if (values[1][0] != 0 && instance != null) {
            ((ScaleTable) instance).display.vibrate(ms * strength * values[1][1] / 10000);
        }
    }

    static void flashScreen(int ms) {
        flashTime = ms;
    }

    /** Shakes the camera distance for time ms by up to amplitude around centre, from shift. */
    static void shake(int time, int shift, int amplitude, int centre) {
        shakeTime = time;
        cameraShift = shift;
        shakeAmplitude = amplitude;
        shakeCentre = centre;
    }

    /** Eases the camera height to target over time ms. */
    static void moveCamera(boolean unused, int target, int time) {
        cameraFrom = cameraHeight;
        cameraTarget = target;
        cameraTime = time;
        cameraElapsed = 0;
    }

    /** Moves every track sideways by dx after a fork. */
    static void shiftTrack(int dx) {
        for (int i = 0; i < levels.length; i++) levels[i].laneHalfWidth += dx;
    }

    // ---- track and drawing helpers ----

    static int scaleTime(int value) {
        return value * timeScale / 100;
    }

    /** from at t 0 to to at total; ease makes it start slowly. */
    static int interpolate(int from, int to, int t, int total, boolean ease) {
        // A t at or past total, or no total at all, gives to.
        if (total <= 0 || t >= total) return to;
        if (t <= 0) return from;
        // Easing squares the time: half way through, it is a quarter of the way.
        if (ease) t = t * t / total;
        return from + (to - from) * t / total;
    }

    static int nextSlot(int slot) {
        return (slot + 1) % slotCount;
    }

    /** How far the road has dropped at a depth, so the world curves away. */
    static int heightAt(int depth) {
        // Example: depth 1600 gives -(100 * 100) / 1600 = -6.
        return -(depth >> 4) * (depth >> 4) / worldCurve;
    }

    /** v scaled from a fixed point of from bits to one of to bits. */
    static int fixedScale(int v, int from, int to) {
        // Shifts up first to keep the low bits: 48 going from 4 to 8 bits becomes 768.
        return (v << to) >> from;
    }

    /** c1 over c2 by t of 256. */
    static int blendColor(int c1, int c2, int t) {
        // t 256 gives c1 and t 0 gives c2; the alpha byte is dropped.
        int r = ((c1 >> 16 & 255) * t + (c2 >> 16 & 255) * (256 - t)) >> 8;
        int gr = ((c1 >> 8 & 255) * t + (c2 >> 8 & 255) * (256 - t)) >> 8;
        int b = ((c1 & 255) * t + (c2 & 255) * (256 - t)) >> 8;
        return r << 16 | gr << 8 | b;
    }

    static int applyFog(int z, int color, int fog) {
        if (z <= fogStart) return color;
        // Fog grows linearly from fogStart to 5120 and is full beyond. With fogStart 2560, z 3840
        // is half fog (128).
        return blendColor(fog, color, Math.min(256, (z - fogStart << 8) / (5120 - fogStart)));
    }

    static int cellKind(int tile) {
        // The top four bits, read without sign.
        return tile >> 28 & 15;
    }

    static int entryObject(int cell) {
        return cell & 4095;
    }

    /**
     * Tile layout: animation from bit 16, shade in bits 12..15, frame in bits 0..11. tileOf leaves
     * the shade at 0.
     */
    static int tileOf(int animation, int frame) {
        return animation << 16 | frame & 4095;
    }

    static int tileWithShade(int animation, int frame, int shade) {
        return animation << 16 | (shade & 15) << 12 | frame & 4095;
    }

    static int tileAnimation(int tile) {
        return tile >> 16 & 32767;
    }

    static int tileFrame(int tile) {
        return tile & 4095;
    }

    static int tileShade(int tile) {
        return tile >> 12 & 15;
    }

    /** Depth band 0..9 of the palette a far sprite is drawn with. */
    static int depthLevel(int z) {
        // 512 units per band: z 2600 is band 5.
        return Math.max(0, Math.min(9, z * 10 / 5120));
    }

    /** Unpacks a model's commands the first time it is drawn. */
    static void loadModel(int model) {
        if (models[model] != null) return;
        int[] d = modelData[model];
        // Layout: the command count, then for each command its length and its values.
        short[][] commands = new short[d[0]][];
        for (int c = 0, at = 1; c < commands.length; c++) {
            commands[c] = new short[d[at++]];
            for (int i = 0; i < commands[c].length; i++) commands[c][i] = (short) d[at++];
        }
        modelLengths[model] = commands.length;
        models[model] = commands;
    }

    /**
     * Projects a world triangle and fills it: flat faces with their colour, faces with flag 4 or 8
     * with a darker outline too, and textured faces with the tile's frame fitted to their box.
     */
    static void drawFace(int x1, int z1, int y1, int x2, int z2, int y2, int x3, int z3, int y3,
                         int edgeX, int edgeY, int colorOrTile, int faceFlags, int mirror) {
        // Depths are kept at nearClip or beyond, so the projection never divides by 0 or blows up
        // close in.
        z1 = Math.max(z1, nearClip);
        z2 = Math.max(z2, nearClip);
        z3 = Math.max(z3, nearClip);
        // Screen offsets shrink with depth: at z 600 with focal length 300, x is halved.
        int sx1 = centerX + x1 * focalLength / z1, sy1 = horizonY - y1 * focalLength / z1;
        int sx2 = centerX + x2 * focalLength / z2, sy2 = horizonY - y2 * focalLength / z2;
        int sx3 = centerX + x3 * focalLength / z3, sy3 = horizonY - y3 * focalLength / z3;
        // Flat faces (no flag bits) and outlined ones (4 or 8) are filled; flags 1..3 alone mean
        // textured.
        if ((faceFlags & 15) == 0 || (faceFlags & 12) != 0) {
            setColor(colorOrTile);
            fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
            if ((faceFlags & 12) != 0) {
                // The outline is the face colour at 96/256 brightness.
                setColor(blendColor(0, colorOrTile, 96));
                drawLine(sx1, sy1, sx2, sy2);
                drawLine(sx2, sy2, sx3, sy3);
                drawLine(sx3, sy3, sx1, sy1);
            }
            return;
        }
        ScaledLayerRenderer set = animations[tileAnimation(colorOrTile)];
        int frame = tileFrame(colorOrTile);
        int left = min(sx1, min(sx2, sx3)), top = min(sy1, min(sy2, sy3));
        int w = max(sx1, max(sx2, sx3)) - left, h = max(sy1, max(sy2, sy3)) - top;
        int fw = Math.max(1, set.getPartWidth(frame)), fh = Math.max(1, set.getPartHeight(frame));
        // Percent scales fit the frame to the box; part sizes of 0 count as 1.
        set.drawAnchored(frame, left, top, mirror, w * 100 / fw, h * 100 / fh, true, true);
    }

    static boolean isScaledAnimation(int set) {
        return prebuilt[set] == 0;
    }

    static boolean isTallAnimation(int set) {
        return prebuilt[set] == 1;
    }

    static boolean isWideAnimation(int set) {
        return prebuilt[set] == 2;
    }

    static int primaryCount() {
        return scales[0].length;
    }

    static int primaryScale(int i) {
        return scales[0][i];
    }

    static int primaryIndex(int percent) {
        return nearestScale(scales[0], percent);
    }

    static int secondaryCount() {
        return scales[1].length;
    }

    static int secondaryScale(int i) {
        return scales[1][i];
    }

    static int secondaryIndex(int percent) {
        return nearestScale(scales[1], percent);
    }

    static int tertiaryCount() {
        return scales[2].length;
    }

    static int tertiaryScale(int i) {
        return scales[2][i];
    }

    static int tertiaryIndex(int percent) {
        return nearestScale(scales[2], percent);
    }

    private static int nearestScale(int[] table, int percent) {
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            // Only a strictly closer scale wins, so the first of equally near ones is kept; a
            // table of one gives 0.
            if (abs(table[i] - percent) < abs(table[best] - percent)) best = i;
        }
        return best;
    }

    /** The colour at a random brightness between lo and hi percent. */
    static int shade(int rgb, int lo, int hi) {
        // p is in lo..hi inclusive, and each channel is capped at 255.
        int p = randomInt(lo, hi + 1);
        return rgb(Math.min(255, (rgb >> 16 & 255) * p / 100), Math.min(255, (rgb >> 8 & 255) * p / 100),
                Math.min(255, (rgb & 255) * p / 100));
    }

    static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /** Wind on blown dust grows with the runner's speed; above 150 it is strong. */
    static int windFor(int speed) {
        return speed / 20;
    }

    /** A translucent colour, laid over the fog colour by its alpha. */
    static void setAlphaColor(int argb) {
        // The alpha byte is the weight of the colour over the fog colour.
        setColor(blendColor(argb, fogColor, argb >>> 24));
    }

    /** One line of road, width pixels wide: grey with white edges and lane marks on set 0. */
    private static FrameImage roadStrip(int width, int set) {
        int[] line = new int[width];
        // Edges are at least 1 px. A 400 px strip gets 10 px edges and lane marks 11 px wide.
        int edge = Math.max(1, width / 40);
        for (int x = 0; x < width; x++) {
            boolean mark = x < edge || x >= width - edge
                    || (set == 0 && (abs(x - width / 3) < edge / 2 + 1 || abs(x - 2 * width / 3) < edge / 2 + 1));
            line[x] = mark ? 0xFFF0F0F0 : 0xFF707078;
        }
        return createImage(line, width, 1, false);
    }

    // ---- data files ----

    private static byte[] readResource(String name) {
        InputStream in = ScaleTable.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream (-1) and also on a read of 0 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            log("read " + name + ": " + e);
            return null;
        }
    }

    /** The whitespace-separated numbers of a text resource (decimal or 0x hex; # starts a comment). */
    static int[] readInts(String name) {
        byte[] text = readResource(name);
        // Each number needs a character and a separator, so text.length / 2 + 1 slots are enough.
        int[] numbers = new int[text.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            // The outer i++ then steps past the newline.
            if (text[i] == '#') {
                while (i < text.length && text[i] != '\n') i++;
            } else if (text[i] > ' ') {
                int start = i;
                while (i < text.length && text[i] > ' ') i++;
                String token = new String(text, start, i - start);
                boolean negative = token.startsWith("-");
                if (negative) token = token.substring(1);
                // Hex is parsed as a long so 0xFF000000 fits as -16777216. A minus sign before 0x
                // is applied afterwards.
                int value = token.startsWith("0x") ? (int) Long.parseLong(token.substring(2), 16) : Integer.parseInt(token);
                numbers[count++] = negative ? -value : value;
            }
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    private static int next(int[] d, int[] at) {
        // at is a one-element array, so the position advances for the caller.
        return d[at[0]++];
    }

    /** A count followed by that many numbers. */
    private static int[] table(int[] d, int[] at) {
        int[] t = new int[next(d, at)];
        for (int i = 0; i < t.length; i++) t[i] = next(d, at);
        return t;
    }

    /**
     * A wave: level id, rows, side style, cells per row, then per row its curve, hill, shape and
     * effect (a count then the numbers), per cell its tile and offsets, and the spawn variants
     * (a count of 9-number specs each).
     */
    private static Wave readWave(int[] d, int[] at) {
        Wave w = new Wave(next(d, at));
        int rows = w.rowCount = next(d, at);
        w.width = next(d, at);
        w.cellsPerRow = next(d, at);
        w.spawnTypes = new int[rows];
        w.delays = new int[rows];
        w.flipped = new boolean[rows];
        w.flags = new byte[rows];
        w.paths = new int[rows][];
        for (int r = 0; r < rows; r++) {
            w.spawnTypes[r] = next(d, at);
            w.delays[r] = next(d, at);
            w.flags[r] = (byte) next(d, at);
            int[] path = table(d, at);
            w.paths[r] = path.length > 0 ? path : null;
        }
        int cells = rows * w.cellsPerRow;
        w.tiles = new int[cells];
        w.offsetsX = new short[cells];
        w.offsetsY = new short[cells];
        for (int c = 0; c < cells; c++) {
            w.tiles[c] = next(d, at);
            w.offsetsX[c] = (short) next(d, at);
            w.offsetsY[c] = (short) next(d, at);
        }
        w.counts = new int[next(d, at)];
        w.spawnTable = new int[w.counts.length][];
        for (int v = 0; v < w.counts.length; v++) {
            w.spawnTable[v] = table(d, at);
            // Specs are 9 numbers each; any remainder is ignored.
            w.counts[v] = w.spawnTable[v].length / 9;
        }
        w.maxIndex = w.counts.length;
        return w;
    }

    // ---- the record store ----

    static void storeInt(int key, int value) {
        stored[key] = value;
    }

    static void storeLong(int key, long value) {
        // High word at key, low word at key + 1.
        stored[key] = (int) (value >>> 32);
        stored[key + 1] = (int) value;
    }

    /** Writes every stored value, the values pairs among them, to the record store. */
    static void saveAll() {
        // The values pairs go in slots 189 to 194, two per row.
        for (int i = 0; i < 6; i++) stored[189 + i] = values[i / 2][i % 2];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < stored.length; i++) out.writeInt(stored[i]);
            byte[] record = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The single record is the first one added, with id 1.
            if (rs.getNumRecords() == 0) rs.addRecord(record, 0, record.length);
            else rs.setRecord(1, record, 0, record.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            log("saveAll: " + e);
        }
    }

    /** Reads the stored values back, if there are any. */
    static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < stored.length; i++) stored[i] = in.readInt();
                // Copied back into values from the same slots.
                for (int i = 0; i < 6; i++) values[i / 2][i % 2] = stored[189 + i];
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            log("load: " + e);
        }
    }
}
