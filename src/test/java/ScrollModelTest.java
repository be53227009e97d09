import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ScrollModelTest {
    /** Four 100x20 items in one column (mode 0), hit areas 100x15, a 50-pixel view: content 80, bound -30. */
    private static ScrollModel list() {
        ScrollModel m = new ScrollModel(0, 0, 0);
        m.setItemCount(4);
        m.setSingleColumn(1);
        m.fillWidths(100);
        m.fillHeights(20);
        m.fillHitWidths(100);
        m.fillHitHeights(15);
        m.setMinHeight(50);
        return m;
    }

    @Test
    public void scrollsWithFrictionWithinTheContent() {
        ScrollModel m = list();
        m.scrollBy(-40, -100);
        // x stays 0 because the 100-wide items leave nothing to scroll sideways, and y stops at
        // the bound of -30.
        assertEquals("clamped x, y", "0,-30", m.getOffsetX() + "," + m.getOffsetY());
        // -30 + 45 = 15, clamped back to the top at 0.
        m.scrollBy(0, 45);
        assertEquals(0, m.getOffsetY());
        m.setVelocity(0, -9, 2); // -9 -> -4, -2, -1, 0
        String offsets = "";
        for (int i = 0; i < 5; i++) {
            m.decelerate();
            offsets += m.getOffsetY() + " ";
        }
        // Each decelerate first divides the velocity and then adds it: 0-4, -4-2, -6-1, then 0
        // twice.
        assertEquals("-4 -6 -7 -7 -7 ", offsets);
        m.setVelocity(0, -20, 0); // friction raised to 1: stops at once
        m.decelerate();
        assertEquals(-7, m.getOffsetY());
        m.setLockY(true);
        // With y locked, a scroll leaves the offset where it was.
        m.scrollBy(0, -5);
        assertEquals(-7, m.getOffsetY());
    }

    @Test
    public void placesAndHitsItems() {
        ScrollModel m = list();
        m.scrollBy(0, -7);
        // Item 2 starts at 2 * 20 = 40 in content, shifted up by the offset of 7.
        assertEquals(40 - 7, m.getItemY(2));
        assertEquals(0, m.getItemX(2));
        // content y = y + 7; rows of 20 with 15 hittable pixels; x must be > 0 and < 100
        assertEquals(1, m.hitTest(10, 20));
        assertEquals(3, m.hitTest(99, 65));
        assertEquals(-1, m.hitTest(10, 30)); // content y 37: the gap under item 1
        assertEquals(-1, m.hitTest(0, 20));
        assertEquals(-1, m.hitTest(100, 20));
        assertEquals(-1, m.hitTest(10, 80)); // past the last item

        m.setMode(1); // a row of 30-wide items, 50 visible: bound -(120 - 50)
        m.fillWidths(30);
        m.setMinWidth(50);
        m.scrollBy(-100, 0);
        // A row does not move vertically, so y stays 0.
        assertEquals("-70,0", m.getOffsetX() + "," + m.getOffsetY());
        assertEquals(60 - 70, m.getItemX(2));
        assertEquals(0, m.getItemY(2));
        assertEquals(2, m.hitTest(-5, 5)); // content x 65
        // y 16 is past the 15-pixel hit height.
        assertEquals(-1, m.hitTest(-5, 16));
    }

    @Test
    public void paintsTheThumbInsideTheBarClip() {
        Emulator.start();
        Graphics g = Emulator.screen.getGraphics();
        MathUtil.graphics = g;
        g.setClip(0, 0, 360, 640);
        ScrollModel m = list();
        m.scrollBy(0, -30);
        // bar at (300,100), 80 high; thumb 5 wide at x 301, y 100 + 30*80/80 + 1, length 50*80/80 - 1
        assertEquals(pad(31) + fill(49) + pad(20), paint(g, m, 50));
        // a thumb longer than the bar is cut at its bottom (y 179)
        assertEquals(pad(31) + fill(49) + pad(20), paint(g, m, 80));
        assertEquals("clip restored", "0,0,360,640",
                g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
        int[] row = new int[9];
        Emulator.screen.getRGB(row, 0, 9, 299, 150, 9, 1);
        // Across x 299..307 at y 150, only 301..305 are green; the bar's edge columns 300 and 306
        // stay white.
        assertEquals("..#####..", marks(row));
        ScrollModel empty = new ScrollModel(0, 0, 0); // a row (mode 1) with no items, at least 50 wide
        empty.setMode(1);
        empty.setSingleColumn(1);
        empty.setMinWidth(50);
        // A row with no items has nothing to scroll, so no thumb is drawn.
        assertEquals("no thumb", pad(100), paint(g, empty, 50));
    }

    /** Paints the bar on a white screen and returns column x = 303, y 100..199 as '#' (green) or '.'. */
    private static String paint(Graphics g, ScrollModel m, int visibleHeight) {
        // Clears the bar's area first, so a thumb left by an earlier paint cannot show in the next
        // column read.
        g.setColor(0xFFFFFF);
        g.fillRect(290, 90, 30, 120);
        m.paintScrollbar(g, 0xFF00FF00, 300, 100, 7, 80, visibleHeight);
        int[] column = new int[100];
        Emulator.screen.getRGB(column, 0, 1, 303, 100, 1, 100);
        return marks(column);
    }

    private static String marks(int[] argb) {
        StringBuilder s = new StringBuilder();
        for (int c : argb) s.append((c & 0xFFFFFF) == 0x00FF00 ? '#' : (c & 0xFFFFFF) == 0xFFFFFF ? '.' : '?');
        return s.toString();
    }

    private static String pad(int n) { return new String(new char[n]).replace('\0', '.'); }

    private static String fill(int n) { return pad(n).replace('.', '#'); }
}
