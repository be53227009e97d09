import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * font.bin: frame 0 holds the metrics (ascent 4, descent 1, line advance 2), frame 1 is ' ' (width
 * 2), frame 2 'A' (width 4, a 3x4 red box), frame 3 'B' (width 3, a 2x4 green box). Glyph boxes
 * hang 4 pixels above the baseline, so drawText's y is the top of the line.
 */
public class AnimationSetTextTest {
    private static AnimationSet font() throws Exception {
        AnimationSet font = new AnimationSet();
        // The font is read from the test classpath and loaded from byte offset 0 of font.bin.
        font.load(Files.readAllBytes(Paths.get(AnimationSetTextTest.class.getResource("/font.bin").toURI())), 0);
        // 2 buckets by char % 2: ' ' (32) -> 1, 'A' (65) -> 2, then bucket 0 also holds 'B' (66) -> 3
        font.setGlyphMap(new int[] {2, 32, 1, 65, 2, 0, 1, 66, 3});
        return font;
    }

    @Test
    public void measuresAndWrapsByGlyphWidths() throws Exception {
        AnimationSet font = font();
        String widths = "";
        for (String text : new String[] {"AB A", "AB\nBBB", "A\\^AB", "AC"}) {
            // measureText keeps its result in static state, so getTextWidth must be read before
            // the next string is measured.
            font.measureText(text);
            widths += AnimationSet.getTextWidth() + " ";
        }
        // 4+3+2+4; longest line 3+3+3; bold adds 1 a glyph; 'C' is unmapped and falls to frame 1
        assertEquals("13 9 13 6 ", widths);
        // {lines, then per line: end index, width, height 4+1}
        assertArrayEquals(new short[] {3, 3, 7, 5, 6, 7, 5, 8, 7, 5}, lines(font.wrapText("AB AB BA", 10, 0)));
        // Wrap width 10 fits two 'A's (8). A third would make 12, so "AAAA" breaks after index 2
        // into two 8-wide lines.
        assertArrayEquals(new short[] {2, 2, 8, 5, 4, 8, 5}, lines(font.wrapText("AAAA", 10, 0)));
        assertArrayEquals(new short[] {2, 1, 4, 5, 3, 3, 5}, lines(font.wrapText("A\nB", 10, 0)));
    }

    @Test
    public void drawsGlyphBoxesOnTheScreen() throws Exception {
        Emulator.start();
        Graphics g = Emulator.screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 40);
        font().drawText(g, "AB\nB A", 10, 20, 0);
        int[] argb = new int[10 * 13];
        // The region starts one pixel left of and above the draw origin (10, 20), so the blank
        // first column and row catch any spill.
        Emulator.screen.getRGB(argb, 0, 10, 9, 19, 10, 13); // x 9..18, y 19..31
        StringBuilder expected = new StringBuilder();
        for (int y = 19; y <= 31; y++) {
            // line 2 starts 4 + 1 + 2 = 7 pixels lower; ' ' moves the pen 2
            expected.append(y >= 20 && y < 24 ? ".RRR.GG..." : y >= 27 && y < 31 ? ".GG...RRR." : "..........");
        }
        StringBuilder actual = new StringBuilder();
        for (int c : argb) {
            // getRGB returns ARGB, so the alpha is masked off before comparing colours.
            c &= 0xFFFFFF;
            // Any colour other than the three expected becomes '?', so stray or blended pixels
            // fail the comparison.
            actual.append(c == 0xFF0000 ? 'R' : c == 0x00FF00 ? 'G' : c == 0xFFFFFF ? '.' : '?');
        }
        assertEquals(expected.toString(), actual.toString());
    }

    private static short[] lines(short[] wrapped) {
        // Only the header and three shorts per line are compared. Element 0 is the line count, and
        // anything after the used lines is ignored.
        return Arrays.copyOf(wrapped, 1 + 3 * wrapped[0]);
    }
}
