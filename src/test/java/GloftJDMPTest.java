/*
 * Starts the game in the headless emulator and checks that the game canvas is current and that 100
 * simulated frames advance the distance and the runner's position.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftJDMPTest {
    @Test
    public void startsAndRuns() {
        GloftJDMP midlet = Emulator.start();
        assertNotNull("GloftJDMP.game", GloftJDMP.game);
        assertSame("current displayable", GloftJDMP.game,
                javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());

        int distance = ScaleTable.distance;
        int frame = ScaleTable.player.frameIndex;
        int cycle = ScaleTable.player.cycleIndex;
        Emulator.frames(100);
        assertTrue("distance " + distance + " -> " + ScaleTable.distance, ScaleTable.distance > distance);
        // Either index changing counts as motion, because frameIndex wraps within slotCount and
        // may be back at its old value.
        assertTrue("frameIndex " + frame + " -> " + ScaleTable.player.frameIndex + ", cycleIndex " + cycle + " -> "
                + ScaleTable.player.cycleIndex,
                ScaleTable.player.frameIndex != frame || ScaleTable.player.cycleIndex != cycle);
    }
}
