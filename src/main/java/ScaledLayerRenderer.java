/*
 * Draws scaled parts of an AnimationSet by filling an int pixel buffer and blitting it with
 * DirectUtils.getDirectGraphics(...).drawPixels. drawScaledStrip stretches a part over a band
 * whose left and right edges move linearly from row to row, stepping between palettes as rows go
 * down, and fills the buffer through blendRows. drawAnchored scales a part by percentages, mirrors
 * and clips it, and fills the buffer through copyIndexedRows or copyDirectRows. Both work in bands
 * of rows that fit the buffer from AnimationSet.getScratchBuffer. The build methods prerender
 * frames at each size of a ScaleTable group into FrameImage arrays, which the matching draw
 * methods look up and draw.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class ScaledLayerRenderer extends AnimationSet {
    /**
     * Prerendered frames at each primary scale, indexed frame * ScaleTable.primaryCount() + scale
     * index; slots for frames without bitmaps, for the last frame and for sizes that round to zero
     * stay null.
     */
    private FrameImage[] primaryImages;
    /**
     * Part x offset of the last frame, set by every build method; the draw methods scale it by the
     * chosen percentage and add it to the x position.
     */
    private int baseWidth;
    /**
     * Part y offset of the last frame, used like baseWidth for the y position.
     */
    private int baseHeight;
    /**
     * Like primaryImages, for the secondary scales of ScaleTable.
     */
    private FrameImage[] secondaryImages;
    /**
     * Like primaryImages, for the tertiary scales of ScaleTable.
     */
    private FrameImage[] tertiaryImages;

// Scales pixel data from source to screen
final void drawScaledStrip(int layerIndex, int rowStart, int rowEnd, int leftStart, int leftEnd, int rightEnd, int rightStart, int srcY0, int srcY1) {
    // Stage 1: Adjust row ranges
    rowStart -= 2;
    // These stay -1 and 0 unless srcY0 differs from srcY1; a zero step makes blendRows use the
    // strip's own palette on every row.
    int paletteFixed = -1, paletteStep = 0;

    // Early exit: Row range is degenerate or offscreen
    if (rowEnd <= rowStart || rightStart < leftStart || rightEnd < leftEnd)
        return;
    // Rows are limited to 0..640 and columns to 0..360 throughout; a strip wholly above or below
    // that row range draws nothing.
    if (rowEnd <= 0 || rowStart >= 640)
        return;

    // Stage 2: Calculate palette stepping across the rows
    boolean hasVerticalScaling = (srcY0 != srcY1);
    // srcY0 selects the layer whose palette getFrameData(0, layer) returns below.
    setLayer(srcY0);
    if (hasVerticalScaling) {
        // With distinct srcY0 and srcY1 the palette index is interpolated in fixed point over the
        // rows; e.g. srcY0 2 and srcY1 6 over 100 rows move it by 4/100 per row, so the palette
        // changes about every 25 rows.
        paletteFixed = MathUtil.toFixed(srcY0);
        paletteStep = MathUtil.toFixed(srcY1 - srcY0) / (rowEnd - rowStart);
    }
    int layer = getLayer();
    int frameWidth = getPartWidth(layerIndex);
    int frameHeight = getPartHeight(layerIndex);
    int rowCount = rowEnd - rowStart;
    int frameHeightFixed = MathUtil.toFixed(frameHeight);
    // sourceYStep spreads the frame's full height over rowCount rows, and leftStep and rightStep
    // move each edge from its start to its end value per row; e.g. a 50-row frame over 100 screen
    // rows advances half a source row per screen row.
    int sourceYStep = frameHeightFixed / rowCount;
    int sourceY = 0;
    int leftStep = MathUtil.toFixed(leftEnd - leftStart) / rowCount;
    int rightStep = MathUtil.toFixed(rightEnd - rightStart) / rowCount;

    int rowsPerColumn = 0;
    // rowsPerColumn is the number of rows, in fixed point, the left edge takes to move one column;
    // the clipping at column 360 below turns overflow columns into rows to skip, and with a
    // vertical left edge it stays 0 so no rows are skipped.
    if (leftEnd != leftStart)
        rowsPerColumn = MathUtil.toFixed(rowCount) / MathUtil.abs(leftEnd - leftStart);
    int leftFixed = MathUtil.toFixed(leftStart);
    int rightFixed = MathUtil.toFixed(rightStart);

    // Stage 3: Sprite position/clipping
    if (rowStart < 0) {
        // Rows above row 0 are dropped by advancing the source row and both edges as if they had
        // been drawn; e.g. rowStart -10 skips 10 rows and moves sourceY by 10 * sourceYStep.
        int skipped = 0 - rowStart;
        rowCount -= skipped;

        sourceY = 0 + sourceYStep * skipped;
        // A skip that runs past the frame's last source row leaves nothing to draw.
        if (sourceY < 0 || sourceY >= frameHeightFixed)
            return;
        int shiftedLeft = leftFixed + leftStep * skipped;
        rightFixed += rightStep * skipped;
        leftStart = MathUtil.fromFixed(shiftedLeft);
        rightStart = MathUtil.fromFixed(rightFixed);
        rowStart = 0;
    }
    int sourceRow = MathUtil.fromFixed(sourceY);
    if (sourceRow < 0 || sourceRow >= frameHeight || rowCount <= 0)
        return;
    // Rows past 640 are cut from the bottom, pulling both end edges back by their per-row steps so
    // the edge slopes stay the same.
    if (rowEnd > 640) {
        int excess = rowEnd - 640;
        rowCount -= excess;

        leftEnd = MathUtil.fromFixed(MathUtil.toFixed(leftEnd) - leftStep * excess);
        rightEnd = MathUtil.fromFixed(MathUtil.toFixed(rightEnd) - rightStep * excess);
        rowEnd = 640;
    }
    // A left edge starting at or past column 360 drops leading rows until it reaches column 359;
    // e.g. leftStart 365 with 2 rows per column gives overflow 6 and skips 12 rows.
    if (leftStart >= 360) {
        int overflow = leftStart - 360 + 1;
        int skipped = MathUtil.fromFixed(overflow * rowsPerColumn);
        rowCount -= skipped;
        rowStart += skipped;

        sourceY += sourceYStep * skipped;
        if (sourceY < 0 || sourceY >= frameHeightFixed)
            return;
        rightStart = MathUtil.fromFixed(rightFixed + rightStep * skipped);
        leftStart = 359;
    }
    // Likewise a left edge ending at or past 360 drops trailing rows, and rowEnd is recomputed
    // from the shortened count.
    if (leftEnd >= 360) {
        int overflow = leftEnd - 360 + 1;
        int skipped = MathUtil.fromFixed(overflow * rowsPerColumn);
        rowCount -= skipped;
        rowEnd = rowStart + rowCount;

        rightEnd = MathUtil.fromFixed(MathUtil.toFixed(rightEnd) - rightStep * skipped);
        leftEnd = 359;
    }
    if (rowCount <= 0)
        return;

    // Bounding columns of the whole strip, clamped to 0..360; a strip with no visible width is
    // skipped.
    int minX = Math.min(leftStart, leftEnd);
    if (minX < 0)
        minX = 0;
    int maxX = Math.max(rightEnd, rightStart);
    if (maxX > 360)
        maxX = 360;
    int stripWidth = maxX - minX;
    if (stripWidth <= 0)
        return;
    int[] destBuffer = AnimationSet.getScratchBuffer(null);
    byte[] srcData8 = null;
    int[] srcData32 = null;
    // Indexed bytes from getFrameBytes are used when the set has frame bitmaps and this part has
    // bytes, otherwise the 32-bit pixels from getCachedFramePixels.
    boolean indexed = hasFrameBitmaps() && getFrameBytes(layerIndex) != null;
    int[] palette = (int[]) getFrameData(0, layer);
    if (indexed) {
        srcData8 = getFrameBytes(layerIndex);
    } else {
        srcData32 = getCachedFramePixels(layerIndex);
    }
    // Number of rows that fit into the buffer per chunk
    int chunkRows = destBuffer.length / stripWidth;
    // Chunked scaling: interpolate and process in bands of rows
    int chunkTop = rowStart;
    int chunkBottom = rowStart + chunkRows;
    // Only whole chunks run in the loop; leftover rows are drawn after it. rowEnd - rowStart
    // equals rowCount here, since every clipping step above moves them together.
    int chunkCount = (rowEnd - rowStart) / chunkRows;
    int chunkLeftStart = leftStart;
    int chunkRightStart = rightStart;
    for (int chunk = 0; chunk < chunkCount; chunk++) {
        // Calculate new boundaries for this chunk
        int chunkLeftEnd = leftStart + (leftEnd - leftStart) * chunkRows * (chunk + 1) / rowCount;
        int chunkRightEnd = rightStart + (rightEnd - rightStart) * chunkRows * (chunk + 1) / rowCount;
        int chunkMinX = MathUtil.min(chunkLeftStart, chunkLeftEnd);
        int chunkMaxX = MathUtil.max(chunkRightEnd, chunkRightStart);
        if (chunkMinX < 0)
            chunkMinX = 0;
        if (chunkMaxX > 360)
            chunkMaxX = 360;

        int spanWidth = chunkMaxX - chunkMinX;
        // Edges restart from each chunk's whole start columns, while blendRows steps them by the
        // strip-wide leftStep and rightStep.
        int chunkLeftFixed = MathUtil.toFixed(chunkLeftStart);
        int chunkRightFixed = MathUtil.toFixed(chunkRightStart);

        // blendRows returns the advanced source row, so the next chunk keeps sampling from where
        // this one stopped.
        if (srcData8 != null || srcData32 != null) {
            // Fill the rows of this chunk from 8-bit indexed data using palette lookups, or from
            // 32-bit direct data
            sourceY = blendRows(destBuffer, palette, srcData8, srcData32, spanWidth, frameWidth, frameHeight,
                      sourceY, chunkTop, chunkBottom, chunkMinX, chunkMaxX, chunkLeftFixed, chunkRightFixed,
                      sourceYStep, leftStep, rightStep, paletteFixed, paletteStep);
        }
        // Blits chunkRows rows of spanWidth pixels at (chunkMinX, chunkTop), using spanWidth as
        // the scan length to match how blendRows laid out the rows; 8888 is the DirectGraphics
        // ARGB format and true turns on transparency.
        DirectUtils.getDirectGraphics(MathUtil.graphics).drawPixels(destBuffer, true, 0, spanWidth, chunkMinX,
                chunkTop, spanWidth, chunkRows, 0, 8888);

        chunkTop += chunkRows;
        chunkBottom += chunkRows;
        // The next chunk starts at this chunk's bottom edges, so the edges stay continuous across
        // chunks.
        chunkLeftStart = chunkLeftEnd;
        chunkRightStart = chunkRightEnd;
    }

    // Leftover rows use the strip's own end edges as their bottom edges and run down to rowEnd.
    int remainingRows = rowCount - chunkRows * chunkCount;
    if (remainingRows > 0) {
        int chunkLeftEnd = leftEnd;
        int chunkRightEnd = rightEnd;
        int chunkMinX = MathUtil.min(chunkLeftStart, chunkLeftEnd);
        int chunkMaxX = MathUtil.max(chunkRightEnd, chunkRightStart);

        if (chunkMinX < 0)
            chunkMinX = 0;
        if (chunkMaxX > 360)
            chunkMaxX = 360;

        int chunkLength = chunkMaxX - chunkMinX;
        int chunkLeftFixed = MathUtil.toFixed(chunkLeftStart);
        int chunkRightFixed = MathUtil.toFixed(chunkRightStart);

        if (srcData8 != null || srcData32 != null) {
            blendRows(destBuffer, palette, srcData8, srcData32, chunkLength, frameWidth, frameHeight,
                      sourceY, chunkTop, rowEnd, chunkMinX, chunkMaxX, chunkLeftFixed, chunkRightFixed,
                      sourceYStep, leftStep, rightStep, paletteFixed, paletteStep);
        }
        // Blit final chunk
        DirectUtils.getDirectGraphics(MathUtil.graphics).drawPixels(destBuffer, true, 0, chunkLength, chunkMinX,
                chunkTop, chunkLength, remainingRows, 0, 8888);
    }
}

/**
 * Fills rows wt0..wt1-1 of dst, tw pixels each, for the span x0..x1; each row's left and right
 * edges come from the fixed-point ld and rd, which advance by ldv and rdv per row, and its source
 * row from r0, which advances by yStep. Returns r0 after the last row so the caller can carry it
 * into the next band.
 */
private final int blendRows(int[] dst, int[] pal, byte[] src, int[] src32,
                             int tw, int frameWidth, int frameHeight,
                             int r0, int wt0, int wt1,
                             int x0, int x1,
                             int ld, int rd,
                             int yStep, int ldv, int rdv, int paletteFixed, int paletteStep) {
    // Fills rows wt0..wt1 with palette colours of the indexed source, index 255 being
    // transparent, or with the pixels of the direct source src32 when it is given
    int rowPtr = (r0 >> 8) * frameWidth;
    // paletteIndex is the whole part of paletteFixed and is only read when paletteStep is
    // non-zero.
    int paletteIndex = MathUtil.fromFixed(paletteFixed);
    // Without palette stepping every row uses the strip's own palette, pal.
    int[] currentPalette = paletteStep == 0 ? pal : (int[]) getFrameData(0, paletteIndex);
    // Whole-pixel edges of the first row; later rows take them with >> 8 at the end of the loop.
    int x0i = MathUtil.fromFixed(ld), x1i = MathUtil.fromFixed(rd);
    for (int wtr = wt0; wtr < wt1; wtr++) {
        if (x1i < x0 || x0i >= x1) {
            // Row lies fully outside the span: clear it. The edges, source row and palette still
            // advance below, so later rows are judged and sampled as an unclipped pass would.
            int base = (wtr - wt0) * tw;
            for (int i = 0; i < tw; i++)
                dst[base + i] = 0;
        } else {
            // Clip: clear pixels left/right of sprite bounds
            int destIdx = (wtr - wt0) * tw;
            // Clears the x0i - x0 pixels between the span's left end and the row's left edge, none
            // when the edge is at or left of x0.
            for (int f = x0i - x0 - 1; f >= 0; f--)
                dst[destIdx++] = 0;
            int endIdx = tw - 1 + (wtr - wt0) * tw;
            // Clears, from the row's last pixel leftward, the x1 - x1i pixels past the row's right
            // edge.
            for (int ee = x1 - x1i - 1; ee >= 0; ee--)
                dst[endIdx--] = 0;

            // Inner horizontal loop: sample each pixel
            if (x0i < x1i) {
                int baseIndex = (wtr - wt0) * tw;
                // The full frame width is stretched over the row's unclipped edges x0i..x1i; e.g.
                // a 20-pixel frame over 40 columns gives a step that reads as half a source pixel
                // with >> 8, so each source pixel fills two columns.
                int srcXStart = 0;
                int lastSrcX = 0;

                // Calculate horizontal scaling step
                int scaleX = MathUtil.toFixed(frameWidth) / (x1i - x0i);

                // Clip left side
                if (x0i < x0) {
                    // A row starting left of the span skips the source columns that would land
                    // before x0; otherwise its first pixel is placed x0i - x0 into the span row.
                    srcXStart += scaleX * (x0 - x0i);
                    x0i = x0;
                } else {
                    baseIndex += x0i - x0;
                }

                // Clip right side
                if (x1i > x1) {
                    // Columns past x1 are left undrawn; the step is unchanged, so the visible part
                    // keeps its scale.
                    x1i = x1;
                }

                // Get initial pixel color
                int pixel;
                int pixelColor;
                if (src32 != null) {
                    // The first pixel is read at the row's start; the loop below re-reads only
                    // when the source column changes, so a stretched pixel is looked up once.
                    pixelColor = src32[rowPtr];
                } else if ((pixel = src[rowPtr] & 0xFF) == 0xFF) {
                    pixelColor = 0;
                } else {
                    pixelColor = currentPalette[pixel];
                }

                // Inner loop: sample and draw each column
                for (int srcXFixed = srcXStart; x0i < x1i; x0i++) {
                    int currentSrcX = srcXFixed >> 8;

                    // Re-sample if source X changed
                    if (lastSrcX != currentSrcX) {
                        // rowPtr walks the source row by the change in column, so it must start at the
                        // row's first pixel with lastSrcX at 0.
                        rowPtr += currentSrcX - lastSrcX;
                        if (src32 != null) {
                            pixelColor = src32[rowPtr];
                        } else if ((pixel = src[rowPtr] & 0xFF) == 0xFF) {
                            pixelColor = 0;
                        } else {
                            pixelColor = currentPalette[pixel];
                        }
                        lastSrcX = currentSrcX;
                    }

                    dst[baseIndex++] = pixelColor;
                    srcXFixed += scaleX;
                }
            }
        }

        // Advance to next row
        ld += ldv;
        rd += rdv;
        r0 += yStep;
        x0i = ld >> 8;
        x1i = rd >> 8;
        rowPtr = (r0 >> 8) * frameWidth;

        // Clamp row pointer bounds
        if (rowPtr < 0) {
            rowPtr = 0;
            r0 = 0;
        } else if (rowPtr >= frameHeight * frameWidth) {
            rowPtr = frameHeight * frameWidth - 1;
            r0 = rowPtr << 8;
        }
        // With palette stepping, a new palette is fetched only when the whole palette index
        // changes, not on every row.
        if (paletteStep != 0) {
            paletteFixed += paletteStep;
            int previousPaletteIndex = paletteIndex;
            paletteIndex = MathUtil.fromFixed(paletteFixed);
            if (paletteIndex != previousPaletteIndex)
                currentPalette = (int[]) getFrameData(0, paletteIndex);
        }
    }
    return r0;
}

/**
 * Draws part layerIndex scaled by scaleX and scaleY percent at (drawX, drawY), clipped to
 * MathUtil's clip rectangle; bit 1 of anchor mirrors it horizontally and bit 2 vertically. A
 * negative scale, a part without pixel data or a size that rounds to zero draws nothing.
 */
final void drawAnchored(int layerIndex, int drawX, int drawY, int anchor, int scaleX, int scaleY, boolean keepPosition, boolean unusedFlag) {
    if (scaleX < 0 || scaleY < 0)
        return;

    int layer = getLayer();
    int[] destBuffer = AnimationSet.getScratchBuffer(null);
    byte[] srcData8 = null;
    int[] srcData32 = null;
    boolean indexed = hasFrameBitmaps() && getFrameBytes(layerIndex) != null;
    int[] pal = (int[]) getFrameData(0, layer);
    if (indexed) {
        srcData8 = getFrameBytes(layerIndex);
    } else {
        srcData32 = getCachedFramePixels(layerIndex);
    }

    if (srcData32 == null && srcData8 == null)
        return;

    int frameWidth = getPartWidth(layerIndex);
    int frameHeight = getPartHeight(layerIndex);
    int srcImageWidth = getPartX(layerIndex);
    int srcImageHeight = getPartY(layerIndex);
    // The scaled size is the difference of the part's scaled edges, not its width times the scale;
    // e.g. x offset 10 and width 30 at 150 percent give edges 15 and 60 and a width of 45.
    int frameX0 = (srcImageWidth * scaleX) / 100;
    int frameY0 = (srcImageHeight * scaleY) / 100;
    int frameX1 = ((frameWidth + srcImageWidth) * scaleX) / 100;
    int frameY1 = ((frameHeight + srcImageHeight) * scaleY) / 100;
    int scaledWidth = frameX1 - frameX0;
    int scaledHeight = frameY1 - frameY0;
    if (scaledWidth == 0)
        return;
    if (scaledHeight == 0)
        return;

    int clipLeft = MathUtil.getClipX();
    int clipTop = MathUtil.getClipY();
    int clipWidth = MathUtil.getClipWidth();
    int clipHeight = MathUtil.getClipHeight();
    // Fixed-point source steps per screen pixel, read with >> 8 by the copy methods; e.g.
    // shrinking a 40-pixel frame to 20 pixels steps two source pixels per screen pixel.
    int xStep = MathUtil.toFixed(frameWidth) / scaledWidth;
    int yStep = MathUtil.toFixed(frameHeight) / scaledHeight;
    int drawWidth = scaledWidth;
    boolean flipX = false;
    boolean flipY = false;
    int top = drawY;
    // A horizontally mirrored part is moved left by its scaled width unless keepPosition is set.
    if ((anchor & 1) != 0) {
        flipX = true;
        if (!keepPosition)
            drawX -= drawWidth;
    }
    if ((anchor & 2) != 0)
        flipY = true;
    int leftPad = 0;
    int topPad = 0;

    // Clip position
    if (drawX >= clipLeft + clipWidth || drawX + drawWidth <= clipLeft
            || top >= clipTop + clipHeight || top + scaledHeight <= clipTop)
        return;
    // A left cut skips cut * 100 / scaleX source pixels; e.g. cutting 15 screen pixels at 150
    // percent skips 10.
    if (drawX < clipLeft) {
        int cut = clipLeft - drawX;
        drawWidth -= cut;
        leftPad = cut * 100 / scaleX;
        drawX = clipLeft;
    }
    // A right overrun only narrows the drawn width; the source step is unchanged.
    if (drawX + drawWidth > clipWidth + clipLeft) {
        drawWidth = clipWidth + clipLeft - drawX;
    }
    // A top cut turns the cut rows into topPad source rows the same way and takes them off both
    // frameHeight and the drawn height.
    if (top < clipTop) {
        int cut = clipTop - top;
        topPad = cut * 100 / scaleY;
        frameHeight -= topPad;
        top = clipTop;
        scaledHeight -= cut;
    }
    if (top + scaledHeight > clipHeight + clipTop) {
        scaledHeight = clipHeight + clipTop - top;
    }

    // Blit loop
    int bandRows = MathUtil.min(scaledHeight, destBuffer.length / drawWidth);
    int bandCount = scaledHeight / bandRows;
    int xStart = MathUtil.toFixed(leftPad);
    // A mirrored frame counts its rows up from the bottom of the height left after topPad.
    int yFixed = flipY ? 0 : MathUtil.toFixed(topPad);
    // Each band continues from the source row the previous band returned and is blitted just below
    // it.
    for (int band = 0; band < bandCount; band++) {
        if (indexed)
            yFixed = copyIndexedRows(destBuffer, srcData8, pal, xStart, yFixed,
                    frameWidth, frameHeight, drawWidth, bandRows, xStep, yStep, flipX, flipY);
        else
            yFixed = copyDirectRows(destBuffer, srcData32, xStart, yFixed,
                    frameWidth, frameHeight, drawWidth, bandRows, xStep, yStep, flipX, flipY);
        DirectUtils.getDirectGraphics(MathUtil.graphics).drawPixels(destBuffer, true, 0, drawWidth, drawX,
                top + band * bandRows, drawWidth, bandRows, 0, 8888);
    }

    // Rows that do not fill a band are copied and blitted last, starting at row bandCount *
    // bandRows.
    int remainingRows = scaledHeight - bandRows * bandCount;
    if (remainingRows > 0) {
        if (indexed)
            copyIndexedRows(destBuffer, srcData8, pal, xStart, yFixed, frameWidth,
                    frameHeight, drawWidth, remainingRows, xStep, yStep, flipX, flipY);
        else
            copyDirectRows(destBuffer, srcData32, xStart, yFixed, frameWidth, frameHeight,
                    drawWidth, remainingRows, xStep, yStep, flipX, flipY);
        DirectUtils.getDirectGraphics(MathUtil.graphics).drawPixels(destBuffer, true, 0, drawWidth, drawX,
                top + bandCount * bandRows, drawWidth, remainingRows, 0, 8888);
    }
}

/**
 * Fills rowCount rows of rowWidth pixels in dest by nearest-neighbour sampling of the indexed
 * source, srcW pixels per row, through pal, writing index 0xff as 0. x starts at xQ8 and steps by
 * xStep per pixel; the source row is yStart >> 8, stepping by yStep per row, and the advanced
 * yStart is returned so a later call continues from it.
 */
private static int copyIndexedRows(int[] dest, byte[] src8,
            int pal[], int xQ8, int yStart, int srcW, int srcH,
            int rowWidth, int rowCount, int xStep, int yStep, boolean flipX, boolean flipY) {
        // lastY starts at -1, below every row index of the frame, so the first row is sampled
        // rather than copied.
        int lastY = -1;
        int dstIdx = 0;

        for (int y = 0; y < rowCount; y++) {
            // A vertical mirror counts rows up from srcH - 1, and a horizontal mirror reads each
            // row from its last pixel backward; e.g. srcW 4 and row 2 mirrored give startRow 11,
            // the row's last pixel.
            int curY = flipY
                    ? (srcH - 1 - (yStart >> 8))
                    : (yStart >> 8);
            int startRow = flipX
                    ? curY * srcW + srcW - 1
                    : curY * srcW;
            int px = xQ8;
            int rowStart = dstIdx;
            int rowEnd = dstIdx + rowWidth;

            if (lastY == curY) {
                // same source row as the previous one: copy it
                System.arraycopy(dest, dstIdx - rowWidth, dest, dstIdx, rowWidth);
            } else if (flipX) {
                while(dstIdx < rowEnd) {
                    int index = src8[startRow - (px >> 8)] & 0xff;
                    if (index == 0xff)
                        dest[dstIdx] = 0;
                    else
                        dest[dstIdx] = pal[index];
                    dstIdx++;
                    px += xStep;
                }
            } else {
                while(dstIdx < rowEnd) {
                    int index = src8[(px >> 8) + startRow] & 0xff;
                    if (index == 0xff)
                        dest[dstIdx] = 0;
                    else
                        dest[dstIdx] = pal[index];
                    dstIdx++;
                    px += xStep;
                }
            }
            // dstIdx is set to the next row's start, since the copy branch does not advance it.
            dstIdx = rowStart + rowWidth;
            // E.g. a yStep reading as half a row gives source rows 0, 0, 1, 1, so every second
            // output row is copied from the one above.
            yStart += yStep;
            lastY = curY;
        }
        return yStart;
    }

    /**
     * Same row walk as copyIndexedRows, but copies 32-bit pixels straight from src32 with no
     * palette or transparent index, and also returns the advanced yStart.
     */
    private static int copyDirectRows(int[] dest, int[] src32,
            int xQ8, int yStart, int srcW, int srcH,
            int rowWidth, int rowCount, int xStep, int yStep, boolean flipX, boolean flipY) {
        int lastY = -1;
        int dstIndex = 0;
        for(int y = 0; y < rowCount; y++) {
            int currentY = flipY
                    ? (srcH - 1 - (yStart >> 8))
                    :(yStart >> 8);
            int rowBase = flipX
                    ? currentY * srcW + srcW - 1
                    : currentY * srcW;
            int xAcc = xQ8;
            int rowStart = dstIndex;
            int rowEnd = dstIndex + rowWidth;
            if (lastY == currentY) {
                System.arraycopy(dest, dstIndex - rowWidth, dest, dstIndex, rowWidth);
            } else {
                if (flipX) {
                    while(dstIndex < rowEnd) {
                        dest[dstIndex] = src32[rowBase - (xAcc >> 8)];
                        dstIndex++;
                        xAcc += xStep;
                    }
                } else {
                    while(dstIndex < rowEnd) {
                        dest[dstIndex] = src32[rowBase + (xAcc >> 8)];
                        dstIndex++;
                        xAcc += xStep;
                    }
                }
            }
            dstIndex = rowStart + rowWidth;
            yStart += yStep;
            lastY = currentY;
        }
        return yStart;
    }

// Build precomputed primary scaled images
public final void buildPrimaryImages(boolean smooth) {
    // One slot per frame and primary scale; the frame loop stops before the last frame, whose part
    // x and y become baseWidth and baseHeight.
    this.primaryImages = new FrameImage[ScaleTable.primaryCount() * getFrameCount()];
    int layer = getLayer();
    // buf is refilled for every image, so each fill is passed to createImage before the next copy.
    int[] buf = AnimationSet.getScratchBuffer(null);
    int[] p = (int[]) getFrameData(0, layer);
    this.baseWidth = getPartX(getFrameCount() - 1);
    this.baseHeight = getPartY(getFrameCount() - 1);
    for (int i = 0; i < getFrameCount() - 1; i++) {
        if (hasFrameBitmaps() && getFrameBytes(i) != null) {
            byte[] indexed = getFrameBytes(i);
            int frameWidth = getPartWidth(i);
            int frameHeight = getPartHeight(i);
            int srcImageWidth = getPartX(i);
            int srcImageHeight = getPartY(i);
            // Sizes come from the scaled part edges as in drawAnchored, with the same percentage
            // on both axes; a size that rounds to zero leaves its slot null.
            for (int j = 0; j < ScaleTable.primaryCount(); j++) {
                int scaleX = ScaleTable.primaryScale(j);
                int scaleY = ScaleTable.primaryScale(j);
                int frameX0 = (srcImageWidth * scaleX) / 100;
                int frameY0 = (srcImageHeight * scaleY) / 100;
                int frameX1 = ((frameWidth + srcImageWidth) * scaleX) / 100;
                int frameY1 = ((frameHeight + srcImageHeight) * scaleY) / 100;

                int scaledWidth = frameX1 - frameX0;
                int scaledHeight = frameY1 - frameY0;
                if (scaledWidth == 0 || scaledHeight == 0)
                    continue;

                // Fills buf unmirrored from the frame's top-left at the scaled size, with rows
                // scaledWidth apart, the width then passed to createImage.
                copyIndexedRows(buf, indexed, p, 0, 0, frameWidth, frameHeight,
                        scaledWidth, scaledHeight,
                        MathUtil.toFixed(frameWidth) / scaledWidth, MathUtil.toFixed(frameHeight) / scaledHeight,
                        false, false);
                primaryImages[i * ScaleTable.primaryCount() + j] = MathUtil.createImage(buf, scaledWidth, scaledHeight, true);
            }
        }
    }
}

// Draw precomputed primary image, scaled accordingly
public final void drawPrimaryImage(Graphics graphics, int frame, int x, int y,
            int scale, int alpha) {
    // A negative scale or alpha draws nothing.
    if (scale < 0 || alpha < 0)
        return;
    // The scale is mapped to a table index, and the image is offset by baseWidth and baseHeight
    // scaled by that entry's percentage, not by scale itself; e.g. baseWidth 20 at 50 percent
    // moves it 10 pixels right.
    int scaleIndex = ScaleTable.primaryIndex(scale);
    int imageIndex = frame * ScaleTable.primaryCount() + scaleIndex;
    int drawX = x + ((baseWidth * ScaleTable.primaryScale(scaleIndex)) / 100);
    int drawY = y + ((baseHeight * ScaleTable.primaryScale(scaleIndex)) / 100);
    MathUtil.drawImage(graphics, primaryImages[imageIndex], drawX, drawY, 0x14, false);
}


// Build precomputed secondary scaled images
public final void buildSecondaryImages(boolean smooth) {
    // Same build as buildPrimaryImages with the secondary scales; baseWidth and baseHeight are set
    // again to the same last-frame values.
    this.secondaryImages = new FrameImage[ScaleTable.secondaryCount() * getFrameCount()];
    int layer = getLayer();
    int[] buf = AnimationSet.getScratchBuffer(null);
    int[] p = (int[]) getFrameData(0, layer);
    this.baseWidth = getPartX(getFrameCount() - 1);
    this.baseHeight = getPartY(getFrameCount() - 1);
    for (int i = 0; i < getFrameCount() - 1; i++) {
        if (hasFrameBitmaps() && getFrameBytes(i) != null) {
            byte[] indexed = getFrameBytes(i);
            int frameWidth = getPartWidth(i);
            int frameHeight = getPartHeight(i);
            int srcImageWidth = getPartX(i);
            int srcImageHeight = getPartY(i);
            for (int j = 0; j < ScaleTable.secondaryCount(); j++) {
                int scaleX = ScaleTable.secondaryScale(j);
                int scaleY = ScaleTable.secondaryScale(j);
                int frameX0 = (srcImageWidth * scaleX) / 100;
                int frameY0 = (srcImageHeight * scaleY) / 100;
                int frameX1 = ((frameWidth + srcImageWidth) * scaleX) / 100;
                int frameY1 = ((frameHeight + srcImageHeight) * scaleY) / 100;

                int scaledWidth = frameX1 - frameX0;
                int scaledHeight = frameY1 - frameY0;
                if (scaledWidth == 0 || scaledHeight == 0)
                    continue;

                copyIndexedRows(buf, indexed, p, 0, 0, frameWidth, frameHeight,
                        scaledWidth, scaledHeight,
                        MathUtil.toFixed(frameWidth) / scaledWidth, MathUtil.toFixed(frameHeight) / scaledHeight,
                        false, false);
                secondaryImages[i * ScaleTable.secondaryCount() + j] = MathUtil.createImage(buf, scaledWidth, scaledHeight, true);
            }
        }
    }
}

// Draw precomputed secondary image, scaled accordingly
public final void drawSecondaryImage(Graphics graphics, int frame, int x, int y,
            int scale, int alpha) {
    if (scale < 0 || alpha < 0)
        return;

    // Looks up and positions the image as drawPrimaryImage does, using the secondary table.
    int scaleIndex = ScaleTable.secondaryIndex(scale);
    int imageIndex = frame * ScaleTable.secondaryCount() + scaleIndex;
    int drawX = x + ((baseWidth * ScaleTable.secondaryScale(scaleIndex)) / 100);
    int drawY = y + ((baseHeight * ScaleTable.secondaryScale(scaleIndex)) / 100);
    MathUtil.drawImage(graphics, secondaryImages[imageIndex], drawX, drawY, 0x14, false);
}

// Build precomputed tertiary scaled images
public final void buildTertiaryImages(boolean smooth) {
    // Same build as buildPrimaryImages with the tertiary scales.
    this.tertiaryImages = new FrameImage[ScaleTable.tertiaryCount() * getFrameCount()];
    int layer = getLayer();
    int[] buf = AnimationSet.getScratchBuffer(null);
    int[] p = (int[]) getFrameData(0, layer);
    this.baseWidth = getPartX(getFrameCount() - 1);
    this.baseHeight = getPartY(getFrameCount() - 1);
    MathUtil.log("_________________________" + getFrameCount());
    for (int i = 0; i < getFrameCount() - 1; i++) {
        if (hasFrameBitmaps() && getFrameBytes(i) != null) {
            byte[] indexed = getFrameBytes(i);
            int frameWidth = getPartWidth(i);
            int frameHeight = getPartHeight(i);
            int srcImageWidth = getPartX(i);
            int srcImageHeight = getPartY(i);
            for (int j = 0; j < ScaleTable.tertiaryCount(); j++) {
                int scaleX = ScaleTable.tertiaryScale(j);
                int scaleY = ScaleTable.tertiaryScale(j);
                int frameX0 = (srcImageWidth * scaleX) / 100;
                int frameY0 = (srcImageHeight * scaleY) / 100;
                int frameX1 = ((frameWidth + srcImageWidth) * scaleX) / 100;
                int frameY1 = ((frameHeight + srcImageHeight) * scaleY) / 100;

                int scaledWidth = frameX1 - frameX0;
                int scaledHeight = frameY1 - frameY0;
                if (scaledWidth == 0 || scaledHeight == 0)
                    continue;

                copyIndexedRows(buf, indexed, p, 0, 0, frameWidth, frameHeight,
                        scaledWidth, scaledHeight,
                        MathUtil.toFixed(frameWidth) / scaledWidth, MathUtil.toFixed(frameHeight) / scaledHeight,
                        false, false);
                tertiaryImages[i * ScaleTable.tertiaryCount() + j] = MathUtil.createImage(buf, scaledWidth, scaledHeight, true);
            }
        }
    }
}

// Draw precomputed tertiary image, scaled accordingly
public final void drawTertiaryImage(Graphics graphics, int frame, int x, int y,
            int scale, int alpha) {
    if (scale < 0 || alpha < 0)
        return;

    // As in drawPrimaryImage, with the tertiary table; a frame or size whose slot stayed null
    // passes null to MathUtil.drawImage.
    int scaleIndex = ScaleTable.tertiaryIndex(scale);
    int imageIndex = frame * ScaleTable.tertiaryCount() + scaleIndex;
    int drawX = x + ((baseWidth * ScaleTable.tertiaryScale(scaleIndex)) / 100);
    int drawY = y + ((baseHeight * ScaleTable.tertiaryScale(scaleIndex)) / 100);
    MathUtil.drawImage(graphics, tertiaryImages[imageIndex], drawX, drawY, 0x14, false);
}

}
