import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The side areas that drawRowSurface fills left and right of the road between two rows. */
public class TrackRendererTest {
    private static final int SIDE = 0x4CAF50; // level.txt's colour for side style 0
    private int[] turnOffsets;
    private TrackRenderer track;

    @Before
    public void whiteScreen() {
        Emulator.start();
        // The test swaps in its own array, and restore puts this one back so later tests see the
        // shared offsets.
        turnOffsets = ScaleTable.turnOffsets;
        Graphics g = Emulator.screen.getGraphics();
        MathUtil.graphics = g;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 360, 640);
        // drawRowSurface clips to these ScaleTable bounds, not to the Graphics clip; here they are
        // the full 360x640 screen.
        ScaleTable.clipTop = ScaleTable.clipLeft = 0;
        ScaleTable.clipBottom = 640;
        ScaleTable.clipWidth = 360;
        track = new TrackRenderer(); // slot 0, side style 0, flat sides
    }

    @After
    public void restore() {
        ScaleTable.turnOffsets = turnOffsets;
    }

    /** Row 0 from its near edge (x, x + width at y) to row 1's far edge, drawn with its sides. */
    private void drawRow(int nearX, int nearWidth, int nearY, int farX, int farWidth, int farY) {
        track.rowScreenX[0] = nearX;
        track.rowScreenWidth[0] = nearWidth;
        track.rowScreenY[0] = nearY;
        track.rowScreenX[1] = farX;
        track.rowScreenWidth[1] = farWidth;
        track.rowScreenY[1] = farY;
        track.drawRowSurface(false, 9, true, false);
    }

    @Test
    public void sidesAreFilledLevelOnBothSides() {
        // A clone, so the change to slot 1 does not reach the shared array.
        ScaleTable.turnOffsets = turnOffsets.clone();
        ScaleTable.turnOffsets[1] = 20; // this style's sides lie 20 pixels lower than the road
        drawRow(100, 160, 300, 150, 60, 200);
        // The road spans rows 200..300. Sides lowered by 20 fill about 220..320, so rows 215 and
        // 325 stay white.
        assertEquals("left", "." + SIDE + SIDE + ".", column(2, 215, 225, 315, 325));
        assertEquals("right", "." + SIDE + SIDE + ".", column(357, 215, 225, 315, 325));

        // the right side slopes up at 45 degrees from the road's near edge, below the screen
        track.cellShades[0] = (byte) (0x80 | 32);
        // The near edge at y 700 lies below the 640-high screen.
        drawRow(100, 160, 700, 150, 60, 500);
        assertEquals("its own colour", "" + SIDE, column(276, 618));
    }

    /** The colours of column x at the given rows, a white pixel as '.'. */
    private static String column(int x, int... ys) {
        StringBuilder s = new StringBuilder();
        for (int y : ys) {
            int[] argb = new int[1];
            Emulator.screen.getRGB(argb, 0, 1, x, y, 1, 1);
            int c = argb[0] & 0xFFFFFF;
            // Colours go in as decimal text, the same way SIDE is appended to the expected string.
            s.append(c == 0xFFFFFF ? "." : "" + c);
        }
        return s.toString();
    }
}
