/*
 * Lays items out on a grid and tracks a scroll offset that scrollBy clamps so content never slides
 * past its edges. Mode 0 fills rows of columns cells left to right; any other mode transposes this
 * so items fill lines of columns cells top to bottom. Callers size the arrays with setItemCount
 * and fill widths and heights. They then scroll with scrollBy, or with setVelocity followed by
 * repeated decelerate calls, and map points to items with hitTest.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollModel {
    private int itemCount = 0;
    int[] widths = null;
    private int[] heights = null;
    private int columns = 0;
    private int[] hitWidths = null;
    private int[] hitHeights = null;
    private boolean lockX = false;
    private boolean lockY = false;
    int offsetX = 0;
    int offsetY = 0;
    private int minWidth = 0;
    private int minHeight = 0;
    private int lastOffsetX = 0;
    private int lastOffsetY = 0;
    private int friction = 2;
    private int velocityX = 0;
    private int velocityY = 0;
    private int mode = 0;

    public ScrollModel(int width, int height, int count) {
        // columns stays 0 until setSingleColumn sets it, and totalWidth, getXOffset and getYOffset
        // divide by it, so that call must come before any layout math.
        this.columns = this.mode = this.minWidth = this.minHeight = 0;
        this.setItemCount(0);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final void setItemCount(int count) {
        this.itemCount = count;
        // Every per-item array is reallocated at the new length, so sizes set earlier are lost and
        // must be filled again.
        this.hitWidths = new int[this.itemCount];
        this.hitHeights = new int[this.itemCount];
        this.widths = new int[this.itemCount];
        this.heights = new int[this.itemCount];
    }

    public final void setSingleColumn(int columnCount) {
        this.columns = 1;
    }

    public final void setLockX(boolean locked) {
        this.lockX = locked;
    }

    public final void setLockY(boolean locked) {
        this.lockY = locked;
    }

    public final void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getHeight(int index) {
        return this.heights[index];
    }

    public final void setMinWidth(int width) {
        this.minWidth = width;
    }

    public final void setMinHeight(int height) {
        this.minHeight = height;
    }

    public final void fillWidths(int width) {
        for(int index = 0; index < this.itemCount; ++index) {
            this.widths[index] = width;
        }

    }

    public final void fillHeights(int height) {
        for(int index = 0; index < this.itemCount; ++index) {
            this.heights[index] = height;
        }

    }

    public final void setHeight(int index, int height) {
        this.heights[index] = height;
    }

    public final void fillHitWidths(int width) {
        for(int index = 0; index < this.itemCount; ++index) {
            this.hitWidths[index] = width;
        }

    }

    public final void fillHitHeights(int height) {
        for(int index = 0; index < this.itemCount; ++index) {
            this.hitHeights[index] = height;
        }

    }

    public final void setHitHeight(int index, int height) {
        this.hitHeights[index] = height;
    }

    public final int getHitHeight(int index) {
        return this.hitHeights[index];
    }

    /**
     * Mode 0 gives every column widths[0]. Otherwise it sums one width per line, with the line
     * count rounded up, e.g. 7 items in 3 columns give 3 lines, and never returns less than
     * minWidth.
     */
    private int totalWidth() {
        int lineCount;
        if(this.mode == 0) {
            if(this.widths != null && this.widths.length != 0) {
                return this.widths[0] * this.columns;
            }

            return 0;
        } else {
            int total = 0;

            for(lineCount = (this.itemCount + (this.columns - 1)) / this.columns; lineCount > 0; --lineCount) {
                total += this.widths[lineCount - 1];
            }

            return total < this.minWidth ? this.minWidth : total;
        }
    }

    /**
     * Mode 0 adds the height of the first item in each row by stepping through the indices by
     * columns, with minHeight as the floor; 10 rows of 60 with minHeight 300 give 600.
     */
    private int totalHeight() {
        if(this.mode == 0) {
            int total = 0;

            for(int index = 0; index < this.itemCount; index += this.columns) {
                total += this.heights[index];
            }

            return total < this.minHeight ? this.minHeight : total;
        } else {
            // With no items there is no row, as totalWidth gives 0 in mode 0.
            return this.heights.length != 0 ? this.heights[0] * this.columns : 0;
        }
    }

    /**
     * Each call shrinks velocity by (friction-1)/friction in integer math before moving, so with
     * friction 2 a velocity of 10 moves 5, then 2, then 1, then stops; friction 1 stops it at
     * once.
     */
    public final void decelerate() {
        int deltaX = 0;
        int deltaY = 0;
        if(this.velocityX != 0) {
            deltaX = this.velocityX * (this.friction - 1) / this.friction;
            this.velocityX = deltaX;
        }

        if(this.velocityY != 0) {
            deltaY = this.velocityY * (this.friction - 1) / this.friction;
            this.velocityY = deltaY;
        }

        this.scrollBy(deltaX, deltaY);
        this.lastOffsetX = this.offsetX;
        this.lastOffsetY = this.offsetY;
    }

    /**
     * Draws a 5-pixel thumb in a 7-pixel strip, scaling the offset and visibleHeight by height
     * over the content size. With content 600, height 300, offsetY -150 and visibleHeight 300, the
     * thumb sits 76 below y and is 149 long. The positive-size check avoids dividing by zero, and
     * the caller's clip is restored afterwards.
     */
    public final void paintScrollbar(Graphics graphics, int color, int x, int y, int width, int height, int visibleHeight) {
        if(this.totalWidth() > 0 && this.totalHeight() > 0) {
            int clipX = MathUtil.getClipX();
            int clipY = MathUtil.getClipY();
            int clipWidth = MathUtil.getClipWidth();
            int clipHeight = MathUtil.getClipHeight();
            MathUtil.setClip(x, y, 7, height);
            MathUtil.setColor(color);
            MathUtil.drawBar(graphics, x + -this.offsetX * 7 / this.totalWidth() + 1, y + -this.offsetY * height / this.totalHeight() + 1, 5, 1 + visibleHeight * height / this.totalHeight() - 2);
            MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    public final void stopScroll() {
        this.velocityX = this.velocityY = 0;
    }

    public final void setVelocity(int velocityX, int velocityY, int friction) {
        // Friction below 1 becomes 1, so decelerate never divides by zero.
        if(friction <= 0) {
            friction = 1;
        }

        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.friction = friction;
    }

    public final void reset() {
        this.offsetX = this.offsetY = this.velocityX = this.velocityY = 0;
    }

    public final void scrollBy(int deltaX, int deltaY) {
        // Nothing moves until both size arrays hold at least one item.
        if(this.heights != null && this.heights.length != 0 && this.widths != null && this.widths.length != 0) {
            int moveX = 0;
            int moveY = 0;
            if(!this.lockX) {
                moveX = deltaX;
            }

            if(!this.lockY) {
                moveY = deltaY;
            }

            this.offsetX += moveX;
            this.offsetY += moveY;
            int bound;
            // In mode 0 the vertical limit is the content height beyond minHeight, which acts as
            // the viewport: 600 minus 300 gives -300. Content that fits gives 0, since totalHeight
            // never drops below minHeight.
            if(this.mode == 0) {
                bound = -(this.totalHeight() - this.minHeight);
            } else {
                bound = -this.heights[0] * (this.columns - 1);
            }

            if(this.offsetY > 0) {
                this.offsetY = 0;
            } else if(this.offsetY < bound) {
                this.offsetY = bound;
            }

            // Horizontally, mode 0 lets every column but one slide out of view.
            if(this.mode == 0) {
                bound = -this.widths[0] * (this.columns - 1);
            } else {
                bound = -(this.totalWidth() - this.minWidth);
            }

            if(this.offsetX > 0) {
                this.offsetX = 0;
            } else if(this.offsetX < bound) {
                this.offsetX = bound;
            }

        }
    }

    public final int getItemX(int index) {
        return this.getXOffset(index, true);
    }

    /**
     * Sums widths indexed by column number in mode 0 or by line number otherwise; in mode 0 with 3
     * columns of 60, index 7 is in column 1 and gets 60 plus offsetX.
     */
    public final int getXOffset(int index, boolean withScroll) {
        int total = 0;
        int cellCount = this.mode == 0?index % this.columns:index / this.columns;

        for(int cell = 0; cell < cellCount; ++cell) {
            total += this.widths[cell];
        }

        return total + (withScroll?this.offsetX:0);
    }

    public final int getItemY(int index) {
        return this.getYOffset(index, true);
    }

    /**
     * The same walk over heights by row number in mode 0, so index 7 with 3 columns is in row 2,
     * at heights[0] + heights[1].
     */
    public final int getYOffset(int index, boolean withScroll) {
        int total = 0;
        int cellCount = this.mode == 0?index / this.columns:index % this.columns;

        for(int cell = 0; cell < cellCount; ++cell) {
            total += this.heights[cell];
        }

        return total + (withScroll?this.offsetY:0);
    }

    // Returns the item index under the given point, or -1 if none.
    public final int hitTest(int x, int y) {
        int result = -1;
        x -= this.offsetX;
        y -= this.offsetY;
        int column = 0;
        int restX = x;

        int index;
        // Subtracts whole cell widths from the content x, counting the cells passed, until the
        // remainder fits inside one cell; y is then handled the same way.
        for(index = 0; index < this.itemCount && restX >= this.widths[index]; ++index) {
            restX -= this.widths[index];
            ++column;
        }

        int row = 0;
        int restY = y;

        for(index = 0; index < this.itemCount && restY >= this.heights[index]; ++index) {
            restY -= this.heights[index];
            ++row;
        }

        // Each hit box is hitWidths by hitHeights at the top-left of its cell. With 3 columns,
        // 60-pixel cells, 50-pixel hit boxes and no scroll, point (70, 130) leaves remainders of
        // 10 in column 1, row 2, which gives item 7. An x of 115 leaves 55 and returns -1, and x
        // or y exactly 0 also misses.
        if(this.mode == 0) {
            if(x > 0 && column < this.columns && y > 0 && row < this.itemCount / this.columns + 1 && (index = row * this.columns + column) < this.itemCount && restX < this.hitWidths[index] && restY < this.hitHeights[index]) {
                result = index;
            }
        } else if(x > 0 && column < this.itemCount / this.columns + 1 && y > 0 && row < this.columns && (index = column * this.columns + row) < this.itemCount && restX < this.hitWidths[index] && restY < this.hitHeights[index]) {
            result = index;
        }

        return result;
    }
}
