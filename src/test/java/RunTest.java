/*
 * Drives the game as a player would and checks the player Sprite and ScaleTable fields afterwards.
 * Each test starts a run in newRun, then presses keys through Emulator and advances frames.
 * Emulator.until polls a condition over a bounded number of frames. ScaleTable fields are static
 * and outlive each test, so newRun resets them before every one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The run as a player sees it: lanes, jump, slide, and objects coming down the track. */
public class RunTest {
    @Before
    public void newRun() {
        Emulator.start();
        // Cleared before startRun because the static table keeps whatever an earlier test left
        // there.
        ScaleTable.values[0][0] = 0;
        ScaleTable.startRun();
        Emulator.place(24, 11, 25, 1); // clears the track ahead; a bonus star does nothing outside a bonus stage
        // Twenty frames let the run get going before any key is pressed.
        Emulator.frames(20);
    }

    @Test
    public void changesLanesJumpsAndSlides() throws Exception {
        Sprite p = ScaleTable.player;
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.frames(6);
        assertEquals("right lane", 2, p.data[3]);
        assertEquals(200, p.offsetX);
        // Each press moves one lane, so two presses go from lane 2 through lane 1 to lane 0;
        // offsetX runs 200 to -200, 200 pixels a lane.
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.frames(6);
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.frames(6);
        assertEquals("left lane", 0, p.data[3]);
        assertEquals(-200, p.offsetX);

        // The ground height is taken before the jump so "in the air" can be judged against it.
        int groundY = p.screenY;
        Emulator.key(-1); // the device's up arrow, read through getGameAction
        Emulator.frames(3);
        assertEquals("jumping", 1, p.state);
        assertTrue("in the air", p.screenY < groundY);
        assertTrue("lands", Emulator.until(() -> p.state == 0, 60));

        Emulator.key(Canvas.KEY_NUM8);
        Emulator.frames(2);
        assertEquals("sliding", 2, p.state);
        assertTrue("gets up", Emulator.until(() -> p.state == 0, 60));
    }

    @Test
    public void objectsComeTowardsTheRunnerAndAreDrawn() throws Exception {
        Emulator.place(2, 3, 7, 0); // a coin in the left lane, seven slots ahead
        Emulator.frames(1);
        // The coin is measured one frame after it is placed, while it is still far away.
        int far = coinPixels();
        // After five more slots, the coin placed seven ahead is two slots from the runner and
        // should cover more pixels.
        final int slot = ScaleTable.player.frameIndex + 5;
        Emulator.until(() -> ScaleTable.player.frameIndex >= slot, 200);
        int near = coinPixels();
        assertTrue("coin drawn: " + far, far > 0);
        assertTrue("coin grows as it nears: " + far + " -> " + near, near > far);
    }

    @Test
    public void theRightLaneTakesLeftLevelAtAFork() throws Exception {
        forkAhead();
        TrackRenderer left = ScaleTable.levels[ScaleTable.leftLevel];
        // The count is read before the fork, so the assertion expects exactly one more turn event.
        int turns = ScaleTable.eventCounts[16];
        Emulator.key(Canvas.KEY_NUM6);
        assertTrue("past the fork", Emulator.until(() -> ScaleTable.leftLevel == 0, 400));
        // leftLevel is read before the turn, so this checks that the runner's level is the one
        // leftLevel named then.
        assertSame(left, ScaleTable.levels[ScaleTable.player.levelIndex]);
        assertEquals("event 16", turns + 1, ScaleTable.eventCounts[16]);
        final int slot = ScaleTable.player.frameIndex;
        assertTrue("runs on", Emulator.until(() -> ScaleTable.player.frameIndex > slot + 2, 100));
        assertEquals(0, ScaleTable.player.state);
    }

    @Test
    public void theMiddleLaneCrashesAtAFork() throws Exception {
        forkAhead();
        // With no key pressed the runner stays in the middle lane and must reach crash state 3.
        assertTrue(Emulator.until(() -> ScaleTable.player.state == 3, 400));
        assertEquals("at the fork", ScaleTable.markerSlot, ScaleTable.player.frameIndex);
    }

    /** A new run on an empty level whose first wave is the fork. */
    private static void forkAhead() {
        Emulator.emptyLevel();
        // Waves of level 0 get id 5 only while startRun runs and get id 0 back afterwards.
        for (Wave wave : ScaleTable.waves) if (wave.levelId == 0) wave.levelId = 5;
        ScaleTable.startRun();
        for (Wave wave : ScaleTable.waves) if (wave.levelId == 5) wave.levelId = 0;
    }

    private static int coinPixels() {
        int[] rgb = new int[Emulator.WIDTH * Emulator.HEIGHT];
        Emulator.screen.getRGB(rgb, 0, Emulator.WIDTH, 0, 0, Emulator.WIDTH, Emulator.HEIGHT);
        int n = 0;
        // The alpha is masked off, and only pixels of exactly 0xFFD700 count as coin.
        for (int c : rgb) if ((c & 0xFFFFFF) == 0xFFD700) n++;
        return n;
    }
}
