import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** Particles drawn as twotone.bin's 1x2 frame: a red pixel at the particle, green under it. */
public class ParticleSystemTest {
    private Graphics g;
    private AnimationSet dot;

    @Before
    public void whiteScreen() throws Exception {
        Emulator.start();
        g = Emulator.screen.getGraphics();
        // Drawing that goes through MathUtil.graphics also lands on the screen this test reads.
        MathUtil.graphics = g;
        dot = ScaledLayerRendererTest.twoTone(true);
        g.setColor(0xFFFFFF);
        // A white background leaves red only where a particle frame was drawn.
        g.fillRect(0, 0, 360, 640);
    }

    @Test
    public void spawnAreaAndMotionAreTheCreatorsOwn() {
        // 20 still particles spawned along x 80..279 at y 300
        ParticleSystem line = ParticleSystem.create(20, 0, 100000, 80, 300, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        line.initialize();
        line.update(50); // spawns them
        line.render(g, dot, 0, 0, 0, false);
        String row = redAt(300);
        // More than five distinct red x values shows the particles are spread out rather than
        // stacked at one point.
        assertTrue("spread over the width: " + row, row.split(",").length > 5);

        // one particle at (100, 200): 100 px/s² for a second, capped at 50 px/s, halved by damping
        ParticleSystem one = ParticleSystem.create(1, 0, 100000, 100, 200, 1, 1, 0, 0, 0, 0,
                MathUtil.toFixed(100), 0, MathUtil.toFixed(50), 0, 2);
        one.initialize();
        one.update(50);
        one.update(1000); // speed 25 px/s
        one.update(1000);
        one.render(g, dot, 0, 0, 0, false);
        // The two seconds move it only 25 px in all: 100 + 25 = 125.
        assertEquals("125", redAt(200));

        // 100 px/s for a 100-second frame: 10000 px along, drawn moved back by 10000
        ParticleSystem fast = ParticleSystem.create(1, 0, 1000000, 100, 400, 1, 1, MathUtil.toFixed(100), 0, 0, 0,
                0, 0, 0, 0, 1);
        fast.initialize();
        fast.update(50);
        fast.update(100000);
        fast.renderFrames(g, dot, 0, 1, -10000, 0, false, Defaults.frameTime);
        // Drawn at 10100 and shifted back by 10000, the particle appears at x 100.
        assertEquals("100", redAt(400));
    }

    /** The x of each red pixel in screen row y, comma separated. */
    private static String redAt(int y) {
        int[] argb = new int[360];
        // This reads one full 360-pixel row at height y.
        Emulator.screen.getRGB(argb, 0, 360, 0, y, 360, 1);
        StringBuilder xs = new StringBuilder();
        for (int x = 0; x < 360; x++) {
            // The alpha is masked off, and only pure red counts as a particle pixel.
            if ((argb[x] & 0xFFFFFF) == 0xFF0000) xs.append(xs.length() > 0 ? "," : "").append(x);
        }
        return xs.toString();
    }
}
