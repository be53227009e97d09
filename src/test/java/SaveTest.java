import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store across a stop of the MIDlet, and the end of its threads. */
public class SaveTest {
    @Test
    public void aStopSavesOnceAndANewStartReadsItBack() throws Exception {
        GloftJDMP midlet = Emulator.start();
        ScaleTable.values[0][0] = 0;
        Emulator.emptyLevel();
        Emulator.frames(20);
        ScaleTable.score = 70;
        Emulator.place(12, 5, 2, 1); // a wall in the runner's lane
        Emulator.until(() -> ScaleTable.over, 200);
        // The record holds whole metres, for example a distance of 1234 stores 12.
        int metres = ScaleTable.distance / 100;
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.frames(1); // the next run records this one
        ScaleTable.values[1][1] = 55;
        ScaleTable.values[2][0] = 1;
        MathUtil.running = false;
        GloftJDMP.game.resume(false); // the game's own loop and polling threads
        // Stop while the loop sleeps between frames: notifyDestroyed ends the emulator's event
        // thread, and a loop waiting for it in serviceRepaints would wait for ever.
        while (!loopSleeping()) Thread.sleep(1);

        midlet.destroyApp(true);
        RecordStore store = RecordStore.openRecordStore("GloftJDMP", false);
        int version = store.getVersion();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Record 1 is read as 200 big-endian ints; the two values set above land at 192 and 193.
        int[] stored = new int[200];
        for (int i = 0; i < stored.length; i++) stored[i] = in.readInt();
        assertEquals("score", 70, stored[ScaleTable.runScore]);
        assertEquals("distance", metres, stored[ScaleTable.runDistance]);
        assertEquals("best", 70, stored[ScaleTable.bestScores]);
        assertEquals("values pair", 55, stored[192]);
        assertEquals("values pair", 1, stored[193]);
        // The shutdown time takes two ints, and it only has to be non-zero.
        assertFalse("shutdown time", stored[ScaleTable.timeKey] == 0 && stored[ScaleTable.timeKey + 1] == 0);

        midlet.destroyApp(true);
        // RMS bumps the version on every record change, so an equal version means the second stop
        // wrote nothing.
        assertEquals("saved once", version, store.getVersion());

        long end = System.currentTimeMillis() + 3000;
        while (gameThreadAlive() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse("no game thread left", gameThreadAlive());

        // These are cleared in memory, so the checks below can pass only if load reads them back
        // from the store.
        ScaleTable.storeInt(ScaleTable.runScore, 0);
        ScaleTable.values[1][1] = 0;
        ScaleTable.values[2][0] = 0;
        ScaleTable.load(); // what init does at the next start
        assertEquals(70, ScaleTable.getStat(ScaleTable.runScore));
        assertEquals(55, ScaleTable.values[1][1]);
        assertEquals(1, ScaleTable.values[2][0]);
    }

    private static boolean loopSleeping() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) i++;
            if (i > 0 && i < stack.length && stack[0].getMethodName().startsWith("sleep") && stack[i].getClassName().equals("MathUtil")) {
                return true;
            }
        }
        return false;
    }

    private static boolean gameThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // A PollingRunnable anywhere on a stack, or MathUtil.run, counts as a game thread
                // still running.
                if (e.getClassName().equals("PollingRunnable") || (e.getClassName().equals("MathUtil") && e.getMethodName().equals("run"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
