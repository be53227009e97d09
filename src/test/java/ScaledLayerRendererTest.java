import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * twotone.bin: one 1x2 frame, its top pixel red and its bottom pixel green, in one anim of one
 * aframe; a single ARGB palette of those two colours.
 */
public class ScaledLayerRendererTest {
    private Graphics g;

    @Before
    public void whiteScreen() {
        Emulator.start();
        g = Emulator.screen.getGraphics();
        MathUtil.graphics = g;
        g.setClip(0, 0, 360, 640);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 360, 640);
    }

    static ScaledLayerRenderer twoTone(boolean indexed) throws Exception {
        ScaledLayerRenderer set = new ScaledLayerRenderer();
        set.load(Files.readAllBytes(Paths.get(ScaledLayerRendererTest.class.getResource("/twotone.bin").toURI())), 0);
        if (indexed) {
            set.prepareFrames(0, -1); // as ScaleTable.init does: 8-bit frame bitmaps
        } else {
            // Cache mode is on only while the frame cache is built.
            set.setCacheMode(true); // 32-bit pixels only
            set.buildFrameCache(0, 0, -1);
            set.setCacheMode(false);
        }
        return set;
    }

    @Test
    public void stripsAreScaledFromTheFrame() throws Exception {
        ScaledLayerRenderer set = twoTone(true);
        // rows 100..140 (drawn from 98), x 50..90 all the way down; one palette for every row
        set.drawScaledStrip(0, 100, 140, 50, 50, 90, 90, 0, 0);
        // The 1x2 frame stretched to 40 rows: red fills the top half and green the bottom half.
        assertEquals("R", at(60, 105));
        assertEquals("G", at(60, 135));
        // x 95 lies right of the strip's 90 edge.
        assertEquals(".", at(95, 120));
        // a strip that enters from the left: its top rows, up to y 212, lie wholly left of the screen
        set.drawScaledStrip(0, 200, 240, -120, 40, 120, -60, 0, 0);
        assertEquals("R", at(5, 216));
        assertEquals("G", at(30, 237));
        // the first strip from 32-bit pixels
        twoTone(false).drawScaledStrip(0, 300, 340, 150, 150, 190, 190, 0, 0);
        assertEquals("R", at(160, 305));
        assertEquals("G", at(160, 335));
    }

    @Test
    public void aMirroredFrameCutAtTheTopShowsItsOtherEnd() throws Exception {
        ScaledLayerRenderer set = twoTone(true);
        // 10x20 at 1000%, mirrored top to bottom: green rows 100..109 above red rows 110..119
        set.drawAnchored(0, 100, 100, 2, 1000, 1000, true, true);
        assertEquals("G", at(105, 105));
        assertEquals("R", at(105, 115));
        // the same with its top 15 rows above the clip: only red is left
        g.setClip(0, 215, 360, 100);
        set.drawAnchored(0, 100, 200, 2, 1000, 1000, true, true);
        g.setClip(0, 0, 360, 640);
        // The frame covers rows 200 to 219. The clip hides the 10 green rows and the first 5 red
        // ones, leaving red at 215 to 219.
        assertEquals(".", at(105, 214));
        assertEquals("R", at(105, 215));
        assertEquals("R", at(105, 219));
        assertEquals(".", at(105, 220));
    }

    /** The screen pixel as R (red), G (green), . (white) or ?. */
    private static String at(int x, int y) {
        int[] argb = new int[1];
        Emulator.screen.getRGB(argb, 0, 1, x, y, 1, 1);
        int c = argb[0] & 0xFFFFFF;
        // Alpha is masked off, so only the RGB value decides the letter.
        return c == 0xFF0000 ? "R" : c == 0x00FF00 ? "G" : c == 0xFFFFFF ? "." : "?";
    }
}
