/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no package registry serves.
 * Only drawPixels for int ARGB pixels (format 8888, no manipulation) is held; it draws them
 * through the wrapped MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // Nokia also accepts other formats and manipulations; this stub throws.
        if (format != TYPE_INT_8888_ARGB || manipulation != 0) {
            throw new IllegalArgumentException("only TYPE_INT_8888_ARGB without manipulation");
        }
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
