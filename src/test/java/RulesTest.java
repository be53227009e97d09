/*
 * Drives runs through Emulator to check pickups, power-ups, crashes, obstacles, the bonus stage,
 * waves and pause against ScaleTable's statics. Each test starts a fresh run on an emptied level;
 * meet then places one object in the runner's lane and steps frames until the object is touched,
 * the runner stops, or the object's slot is passed, so each assertion sees one encounter. All
 * tests share one JVM's static game state, which is why newRun resets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** What the runner touches, as Sprite finds it and ScaleTable applies it. */
public class RulesTest {
    /**
     * Model numbers, the second field of a placed object; the first argument to meet is the kind.
     */
    private static final int COIN = 3, GEM = 2, ITEM = 0, POWER = 4, WALL = 5, HURDLE = 6, BAR = 8, CRATE = 9;

    @Before
    public void newRun() {
        Emulator.start();
        ScaleTable.values[0][0] = 0;
        ScaleTable.startRun();
        Emulator.emptyLevel();
        for (Wave wave : ScaleTable.waves) if (wave.levelId == 2) wave.levelId = 0; // no forks, which stop the middle lane
        // One second of 50 ms frames so the run is under way before anything is placed.
        Emulator.frames(20);
    }

    /** Places an object two slots ahead in the runner's lane and runs until it is touched or passed. */
    private static int[] meet(int kind, int model) throws Exception {
        return meet(kind, model, 2);
    }

    private static int[] meet(int kind, int model, int ahead) throws Exception {
        int[] object = Emulator.place(kind, model, ahead, ScaleTable.player.data[3]);
        // One slot past the object, so reaching it means the object was passed.
        final int slot = ScaleTable.player.frameIndex + ahead + 1;
        // Field 7 becomes 2 when the object is touched (asserted for the coin below) and state 3
        // is the stopped runner; 200 frames is the cap.
        Emulator.until(() -> object[7] == 2 || ScaleTable.player.state == 3 || ScaleTable.player.frameIndex >= slot, 200);
        return object;
    }

    @Test
    public void pickupsRaiseTheScore() throws Exception {
        // Scores add up: coin 10, gem 50 more to 60, item 100 more to 160.
        assertEquals(2, meet(2, COIN)[7]);
        assertEquals("a coin", 10, ScaleTable.score);
        meet(3, GEM);
        assertEquals("a gem", 60, ScaleTable.score);
        assertEquals(1, ScaleTable.gemCount);
        meet(4, ITEM);
        assertEquals("an item", 160, ScaleTable.score);
        Emulator.frames(20); // the pickups' popups are gone
        Sprite.create(300, 12, 0, 66, 0, 0, 2, 0, 1000); // one level with the score already
        Emulator.frames(8);
        assertEquals("flies across to it", 6, popupLeft(12));
    }

    /** The left edge of the green popup box in screen row y, or -1. */
    private static int popupLeft(int y) {
        int[] argb = new int[360];
        Emulator.screen.getRGB(argb, 0, 360, 0, y, 360, 1);
        // 0x40E040 is the popup box colour; the first match from the left is its edge.
        for (int x = 0; x < 360; x++) if ((argb[x] & 0xFFFFFF) == 0x40E040) return x;
        return -1;
    }

    @Test
    public void powerUpsLastTheirTime() throws Exception {
        meet(5, POWER);
        assertEquals("shield", 1, ScaleTable.shieldCount);
        int depth = ScaleTable.player.depth;
        meet(6, POWER);
        assertTrue("speed-up", ScaleTable.speedUpTimer > 0 && ScaleTable.player.depth > depth);
        // One frame past the duration, since each frame adds 50 ms; a 5000 ms time would take 101
        // frames.
        Emulator.frames(ScaleTable.powerTimes[0] / 50 + 1);
        assertEquals("speed-up over", 0, ScaleTable.speedUpTimer);
        meet(7, POWER);
        assertTrue("slow-down", ScaleTable.slowDownTimer > 0);
        meet(8, POWER);
        // A 100 ms margin allows for two frames elapsing after the pickup.
        assertEquals("invincible", ScaleTable.invincibleDuration, ScaleTable.invincibleTime, 100);
        meet(11, POWER);
        assertTrue("aura", ScaleTable.auraTimer > 0 && ScaleTable.invulnerable);
        meet(18, POWER);
        assertTrue("smash mode", ScaleTable.altMode);
        meet(19, POWER);
        assertTrue("cruise", ScaleTable.fixedSpeedMode);
        meet(27, POWER);
        assertEquals("boost", 1, ScaleTable.boostLevel);
        // The other modes must end with invincibility while the shield, which only a crash spends,
        // stays.
        Emulator.frames(ScaleTable.invincibleDuration / 50 + 1);
        assertEquals("invincibility over", 0, ScaleTable.invincibleTime);
        assertFalse("aura over", ScaleTable.invulnerable);
        assertFalse("smash mode over", ScaleTable.altMode);
        assertFalse("cruise over", ScaleTable.fixedSpeedMode);
        assertEquals("boost over", 0, ScaleTable.boostLevel);
        assertEquals("the shield waits for a crash", 1, ScaleTable.shieldCount);
    }

    @Test
    public void wallCrashEndsTheRunAndTheNextStarts() throws Exception {
        meet(2, COIN);
        meet(12, WALL);
        assertEquals("stopped", 3, ScaleTable.player.state);
        // Up to 80 frames, four seconds, for the results to come up after the stop.
        assertTrue("game over", Emulator.until(() -> ScaleTable.over, 80));
        assertEquals("10", ScaleTable.resultScoreText);
        assertEquals(1, ScaleTable.resultRank);
        int runs = ScaleTable.getStat(ScaleTable.runsPlayed);
        Emulator.frames(10);
        assertTrue("results stay until a key", ScaleTable.over);
        // NUM5 dismisses the results; one frame later the run's stats are recorded and a new run
        // has begun.
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.frames(1);
        assertFalse(ScaleTable.over);
        assertEquals("the run is recorded", runs + 1, ScaleTable.getStat(ScaleTable.runsPlayed));
        assertEquals("best score", 10, ScaleTable.getStat(ScaleTable.bestScores));
        assertEquals("the next run counts afresh", 0, ScaleTable.score);
        Emulator.frames(1);
        assertEquals("running", 0, ScaleTable.player.state);
        // The wall belonged to the previous run, so 100 frames pass without a stop.
        assertFalse("runs on through the wall", Emulator.until(() -> ScaleTable.player.state == 3, 100));
    }

    @Test
    public void crashWithAShieldRecovers() throws Exception {
        meet(5, POWER);
        meet(13, WALL);
        assertEquals("stopped", 3, ScaleTable.player.state);
        // The crash uses up the shield instead of ending the run.
        assertEquals("shield spent", 0, ScaleTable.shieldCount);
        assertTrue("recovers", Emulator.until(() -> ScaleTable.player.state == 0, 80));
        assertFalse(ScaleTable.over);
    }

    @Test
    public void obstaclesAndTheRunnersState() throws Exception {
        // NUM2 jumps; the hurdle is placed one slot ahead so the runner meets it airborne. NUM8
        // below slides the same way.
        Emulator.key(Canvas.KEY_NUM2);
        Emulator.frames(2);
        meet(15, HURDLE, 1);
        assertTrue("jumped the hurdle", ScaleTable.player.state != 3);
        // Waits for running again so the next key is not taken mid-jump.
        Emulator.until(() -> ScaleTable.player.state == 0, 60);
        Emulator.key(Canvas.KEY_NUM8);
        Emulator.frames(2);
        meet(17, BAR, 1);
        assertTrue("slid under the bar", ScaleTable.player.state != 3);
        Emulator.until(() -> ScaleTable.player.state == 0, 60);
        int depth = ScaleTable.player.depth;
        meet(20, CRATE);
        assertTrue("a crate knocks off speed", ScaleTable.player.depth < depth && ScaleTable.player.state == 0);
        // Kind 18 turns on smash mode, which lets the wall be broken for points.
        meet(18, POWER);
        int score = ScaleTable.score;
        meet(12, WALL);
        assertTrue("smash mode breaks the wall", ScaleTable.player.state != 3 && ScaleTable.score > score);
    }

    @Test
    public void bonusStageEndsAtItsGate() throws Exception {
        TrackRenderer track = ScaleTable.levels[ScaleTable.activeRenderer];
        // With every slot stepping 512, curveX grows 512 per slot, so after a rewind it can be
        // checked against the slot: three slots past start means curve + 1536.
        for (int i = 0; i < ScaleTable.slotCount; i++) track.slotSteps[i] = 512; // one long curve
        meet(26, POWER);
        assertTrue(ScaleTable.bonusStage);
        int start = slotNow(), curve = ScaleTable.curveX;
        Emulator.frames(10);
        assertTrue("bonus distance counts", ScaleTable.bonusDistance > 0);
        meet(12, WALL);
        assertTrue("a crash recovers", Emulator.until(() -> ScaleTable.player.state == 0, 80));
        assertEquals("rewound: the curve follows the slot", curve + 512 * (slotNow() - start), ScaleTable.curveX);
        int slot = ScaleTable.player.frameIndex;
        assertTrue("and runs on", Emulator.until(() -> ScaleTable.player.frameIndex != slot, 40));
        int best = ScaleTable.bonusDistance;
        // Kind 23, model 10: the gate that ends the bonus stage.
        meet(23, 10);
        assertFalse(ScaleTable.bonusStage);
        assertTrue("kept", ScaleTable.getStat(ScaleTable.bonusBest) >= best);
    }

    private static int slotNow() {
        // An absolute slot across cycles; with a slotCount of 50, cycle 2 and frameIndex 7 give
        // 107.
        return ScaleTable.player.cycleIndex * ScaleTable.slotCount + ScaleTable.player.frameIndex;
    }

    @Test
    public void wavesPlaceItemsAndAPassedAuraAgain() throws Exception {
        TrackRenderer track = ScaleTable.levels[ScaleTable.activeRenderer];
        Wave wave = ScaleTable.waves[0];
        // a spec of type -1 places nothing, and the wave must leave the older sprite after its own alone
        wave.spawnTable = new int[][] {{0, -1, 0, 0, 5, 0, 0, 0, 0, 0, 3, 0, 0, 9, -300, 0, 0, 0, 1, 4, 0, 0, 0, -500, 0, 0, 0}};
        wave.counts = new int[] {3};
        int[] older = {0, 3, 0, 0, 0, 0, 0, 0, 0};
        // Sits past the sprites the wave writes, which must not reach it.
        track.sprites[(track.drawCount + 2) % 100] = older;
        int[] kinds = ScaleTable.effectKinds;
        // Only kind 11 to choose from, so the effect the wave adds is known; restored after
        // loadInto.
        ScaleTable.effectKinds = new int[] {11};
        ScaleTable.specialActive = false; // an aura the run began with went with the emptied level
        final int slot = track.visibleCount;
        wave.loadInto(track);
        wave.counts = new int[] {0};
        ScaleTable.effectKinds = kinds;
        // drawCount moves one past each write, so +98 and +99 (mod 100) are the wave's last two
        // sprites.
        assertEquals("row 9: an item", 4, track.sprites[(track.drawCount + 98) % 100][0]);
        assertEquals("an aura", 11, track.sprites[(track.drawCount + 99) % 100][0]);
        assertEquals("untouched", 0, older[0]);
        assertTrue(ScaleTable.specialActive);
        // Up to 400 frames to run beyond the slot the wave filled.
        assertTrue(Emulator.until(() -> ScaleTable.player.frameIndex > slot, 400));
        assertFalse("passed in another lane: an aura may come again", ScaleTable.specialActive);
    }

    @Test
    public void pauseStopsAndResumesTheRun() {
        // POUND pauses the run, and for 20 frames the distance must not move.
        Emulator.key(Canvas.KEY_POUND);
        Emulator.frames(1);
        assertTrue(ScaleTable.paused);
        int distance = ScaleTable.distance;
        Emulator.frames(20);
        assertEquals("stopped", distance, ScaleTable.distance);
        // NUM5 resumes, and five frames later the distance has grown.
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.frames(5);
        assertFalse(ScaleTable.paused);
        assertTrue("runs again", ScaleTable.distance > distance);
        // Called directly, as the platform would on interruption.
        GloftJDMP.midlet.pauseApp();
        assertTrue("pauseApp pauses", ScaleTable.paused);
    }
}
