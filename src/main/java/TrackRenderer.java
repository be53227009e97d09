/**
 * Lays out and draws a perspective view of a track built from up to 150 slots, ten rows at a time.
 * layoutRows walks forward from a starting slot and fills the per-row arrays with each row's 3-D
 * near edge, its step vector, its projected screen edge and its scale; index 10 holds the far edge
 * of the last row. The draw methods take an order counted from the far end (row = 9 - order) and
 * read those arrays, so layoutRows must run first. drawRowSurface also records per-row clip values
 * that drawRowCells, drawRowOverlay and drawPrimitive use afterwards. A fixed 14-short state per
 * cell drives model animations: drawPrimitive claims entries while it draws, updateEntries counts
 * their timers down and picks frames each frame, and the next draw reads those frames back.
 */
public final class TrackRenderer {
    /**
     * Per-slot state read by layoutRows: 1 skips the slot, 2 copies the row layout from the active
     * renderer, 3 records the slot in ScaleTable.markerSlot, and any other value computes the
     * layout from this renderer's own data.
     */
    short[] slotStates;
    /**
     * Heading change that layoutRows adds each time it moves into a slot, so headings build up
     * along the visible rows.
     */
    int[] slotSteps;
    /**
     * Minus ScaleTable.distanceOffset, this gives the angle whose sine and cosine set a row's
     * vertical and depth steps.
     */
    int[] slotDistances;
    boolean[] slotFlags;
    /**
     * Turn value per slot; lookupTableValue turns it into a pair of entries in
     * ScaleTable.turnOffsets.
     */
    int[] slotTurns;
    /**
     * Up to 100 int rows, each a sprite: 0 state, 1 model, 2 duration, 4 timer, 5 x, 6 y, 7 hidden
     * flag, 8 mirror flag; scans stop at the first null row.
     */
    public int[][] sprites;
    public int[] rowSlots;              // slot index for each of the 10 row positions
    public int[] rowX;                  // 3-D X of each row
    public int[] rowZ;                  // 3-D Z of each row
    public int[] rowY;                  // 3-D Y of each row
    /**
     * Step vectors per row; layoutRows advances a position by fixedScale(step, 8, 9) per row, and
     * drawRowCells reuses rowStepZ to find the far edge of the start stripe.
     */
    public int[] rowStepX;
    public int[] rowStepZ;
    public int[] rowStepY;
    /**
     * Fixed-point focal length divided by the row's near depth, with depth held at 200 or more; 0
     * when the row's far edge lies in front of the near plane.
     */
    public int[] rowScales;             // projection scale per row
    /**
     * Set from ScaleTable.clipBottom by drawRowSurface and used later as the clip height when the
     * same row's cells and overlay are drawn.
     */
    public int[] rowClipBottom;
    public int[] rowClipX;
    public int[] rowClipWidth;
    short[] rowCounts;                  // sprite count per row
    Sprite[][] rowHandles;              // sprites per row
    /**
     * Absolute projection scale like rowScales, but with depth held only at ScaleTable.nearClip
     * instead of 200.
     */
    int[] rowHeights;
    /**
     * Both set to plus or minus halfTrackWidth by drawRowSurface; drawPrimitive adds rowMinClip to
     * mirrored x coordinates and rowMaxClip to unmirrored ones.
     */
    int[] rowMinClip;
    int[] rowMaxClip;
    int[] rowScreenX;                   // screen x for row
    int[] rowScreenY;                   // screen y for row
    int[] rowScreenWidth;               // screen width for row
    public int[][] effects;             // per-slot effect state, null when unused
    /**
     * Fourteen shorts per cell: 0 the claimed cell index, 1 animation, 2 frame set, 3 entity id
     * (-1 means free), 4 timer, 5 timer length, 6 base duration, 7 mode, 8 phase, 9 frame, 10 and
     * 11 frame offsets, 12 model, 13 visibility flag.
     */
    short[][] entityStates;
    public int[] cellTiles;             // encoded tile/sprite id per cell
    /**
     * Per-cell offsets added to every local coordinate of the model drawn in that cell.
     */
    short[] cellOffsetX;
    short[] cellOffsetY;
    int[] rowHeadings;
    /**
     * Added to cell x offsets, or subtracted when the cell is mirrored, before drawPrimitive
     * places a model.
     */
    int laneHalfWidth;
    /**
     * Shape byte per slot: bit 0x40 slopes the left side, bit 0x80 the right side, and the low six
     * bits, doubled, give the slope passed to MathUtil.slopeFactor.
     */
    byte[] cellShades;
    /**
     * Side colors remembered by drawRowSurface when a row's near edge reaches clipBottom;
     * drawSegmentSides fills the sloped wedge below clipBottom with them.
     */
    private int savedLeftColor;
    private int savedRightColor;
    private boolean needsRedraw;
    int visibleCount;
    int drawCount;
    /**
     * Static, so shared by every renderer; drawPrimitive resets both whenever a type-5 command
     * names two different animations.
     */
    private static boolean textureDirty;
    private static int lastTextureId;

    public TrackRenderer() {
        // Allocates everything up front so layout and drawing can index the arrays at once.
        allocateArrays();
    }

    public final void allocateArrays() {
        // Row arrays hold 11 entries: the ten rows plus the far edge of row 9 at index 10, which
        // drawPrimitive reads as row + 1 and drawRowSurface reads as rowScreenWidth[row + 1].
        this.rowSlots = new int[11];
        this.rowX = new int[11];
        this.rowZ = new int[11];
        this.rowY = new int[11];
        this.rowHeadings = new int[11];
        this.rowStepX = new int[11];
        this.rowStepZ = new int[11];
        this.rowStepY = new int[11];
        this.rowScales = new int[11];
        this.rowClipBottom = new int[11];
        this.rowClipX = new int[11];
        this.rowClipWidth = new int[11];
        this.rowCounts = new short[11];
        this.rowHandles = new Sprite[11][10];
        this.rowScreenX = new int[11];
        this.rowScreenY = new int[11];
        this.rowScreenWidth = new int[11];
        this.rowHeights = new int[11];
        this.rowMinClip = new int[11];
        this.rowMaxClip = new int[11];
        this.slotStates = new short['\u0096'];
        this.slotSteps = new int['\u0096'];
        this.slotDistances = new int['\u0096'];
        this.slotFlags = new boolean['\u0096'];
        this.slotTurns = new int['\u0096'];
        this.cellShades = new byte['\u0096'];
        // Inner arrays stay null until assigned elsewhere; advanceEffects skips null ones.
        this.effects = new int['\u0096'][];
        // Cell arrays hold cellsPerSlot entries per slot, indexed as slot * cellsPerSlot + col.
        this.cellTiles = new int['\u0096' * ScaleTable.cellsPerSlot];
        this.cellOffsetX = new short['\u0096' * ScaleTable.cellsPerSlot];
        this.cellOffsetY = new short['\u0096' * ScaleTable.cellsPerSlot];
        // New arrays start at zero, but claimEntry only fills an entry whose id is -1, so
        // resetEntries has to run before any entry can be claimed.
        this.entityStates = new short['\u0096' * ScaleTable.cellsPerSlot][14];
        // All sprite rows start null, so updateSpriteStates does nothing until rows are assigned.
        this.sprites = new int[100][];
        this.visibleCount = 0;
        this.drawCount = 0;
    }

    public final void updateEntries() {
        // Advances every claimed entity in the cells of the ten laid-out rows, then updates
        // ScaleTable.lapWrap from the player's position.
        short[] entry;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < ScaleTable.cellsPerSlot; col++) {
                // Same slot-major cell index used by claimEntry and drawRowCells, so entries line
                // up with the cells being drawn.
                int index = this.rowSlots[row] * ScaleTable.cellsPerSlot + col;
                // An id below zero marks a free entry, which is skipped.
                if (ScaleTable.entitiesEnabled && this.entityStates[index][3] >= 0) {
                    if (this.entityStates[index][3] >= 0) {
                        // Drops an entry whose stored cell index is below currentSlot while the
                        // player's cycleIndex is positive and no lap wrap is active; for example
                        // stored index 12, currentSlot 15 and cycleIndex 1 clear it.
                        if (((entry = this.entityStates[index])[0] < ScaleTable.currentSlot) & (ScaleTable.player.cycleIndex > 0) & !ScaleTable.lapWrap) {
                            clearEntry(index);
                        } else {
                            // Only a running timer is counted down, by the frame time scaled
                            // through ScaleTable.scaleTime.
                            if (entry[4] >= 0) {
                                entry[4] = (short)(entry[4] - ScaleTable.scaleTime(ScaleTable.frameTime));
                            }
                            // On expiry the mode picks the follow-up: mode 1 restarts at once,
                            // mode 3 alternates a random pause with a replay, and mode 2 plays
                            // once and is then freed.
                            if (entry[4] < 0) {
                                if (entry[7] == 1) {
                                    restartEntry(index);
                                } else if (entry[7] == 3) {
                                    if (entry[8] == 0) {
                                        // Phase 2 marks the pause; the new timer is random between
                                        // 0 and the last length, and drawPrimitive ignores the
                                        // entry while it pauses.
                                        entry[8] = 2;
                                        entry[4] = (short)MathUtil.randomInt(0, entry[5]);
                                    } else if (entry[8] == 2 || entry[8] == -1) {
                                        entry[8] = 0;
                                        restartEntry(index);
                                    }
                                } else if (entry[7] == 2) {
                                    if (entry[8] == 0) {
                                        // clearEntry sets the id to -1 so the slot can be claimed
                                        // again; phase 1 is set afterwards because clearEntry
                                        // leaves field 8 alone.
                                        clearEntry(index);
                                        entry[8] = 1;
                                    } else if (entry[8] == -1) {
                                    }
                                }
                            } else {
                                short animation = entry[1];
                                short slot = entry[2];
                                short timer = entry[4];
                                short length = entry[5];
                                // The elapsed part length - timer of length is passed to
                                // ScaleTable.interpolate with the range 0 to the last frame; with
                                // length 100 and timer 25 the elapsed value is 75.
                                int frame = ScaleTable.interpolate(0, ScaleTable.animations[animation].getAnimFrameCount(slot) - 1, length - timer, length, false);
                                // Frame and offsets are cached in fields 9 to 11, where
                                // drawPrimitive reads them.
                                entry[9] = (short)ScaleTable.animations[animation].getAnimFrame(slot, frame);
                                entry[10] = (short)ScaleTable.animations[animation].getAnimOffsetXAt(slot, frame);
                                entry[11] = (short)ScaleTable.animations[animation].getAnimOffsetYAt(slot, frame);
                            }
                        }
                    }
                }
            }
        }
        this.needsRedraw = false;
        // With 150 slots, frameIndex 141 or more sets lapWrap, which stops the clearing above and
        // lets drawPrimitive claim entries on any row.
        if (ScaleTable.player.frameIndex > ScaleTable.slotCount - 10) {
            ScaleTable.lapWrap = true;
            return;
        }
        // lapWrap is cleared only once the player is past slot 10 with a positive cycleIndex;
        // between the two thresholds it keeps its value.
        if ((ScaleTable.player.frameIndex > 10) & (ScaleTable.player.cycleIndex > 0)) {
            ScaleTable.lapWrap = false;
        }
    }

    private void restartEntry(int row) {
        // The timer is random between 80 percent of the base duration and the full duration: for
        // duration 100 it lies in 80 to 100.
        short duration = this.entityStates[row][6];
        short value = (short)MathUtil.randomInt((duration << 3) / 10, duration);
        this.entityStates[row][4] = value;
        // Timer and length are set to the same value, so the elapsed time starts at 0 and the
        // first interpolated frame is frame 0.
        this.entityStates[row][5] = value;
        short animation = this.entityStates[row][1];
        short slot = this.entityStates[row][2];
        this.entityStates[row][9] = (short)ScaleTable.animations[animation].getAnimFrame(slot, 0);
        this.entityStates[row][8] = 0;
    }

    private void clearEntry(int row) {
        // Marks the entry free (id -1) and ends its timer; frames, mode and phase stay as they
        // were.
        this.entityStates[row][4] = -1;
        this.entityStates[row][0] = -1;
        this.entityStates[row][3] = -1;
        this.entityStates[row][1] = -1;
    }

    private short[] findEntry(short cell, short id, short model) {
        // An entry matches only when both the entity id and the model match, so a different model
        // drawn into the same cell finds nothing.
        if (this.entityStates[cell][3] == id && this.entityStates[cell][12] == model) {
            return this.entityStates[cell];
        }
        return null;
    }

    private void claimEntry(short index, short id, short animation, short frameSet, short duration, short mode, short model, short flag) {
        // Claiming is skipped when the entry already belongs to this id and model, and also when
        // any other owner holds it, because only an id of -1 is overwritten.
        if (findEntry(index, id, model) != null) {
            return;
        }
        short[] state = this.entityStates[index];
        // The timer in field 4 is not set here, so an entry left at -1 by resetEntries or
        // clearEntry is treated as expired on the next updateEntries and handled by its mode.
        if (state[3] == -1) {
            state[3] = id;
            state[6] = duration;
            state[1] = animation;
            state[2] = frameSet;
            state[7] = mode;
            state[0] = index;
            state[12] = model;
            state[13] = flag;
        }
    }

    public final void resetEntries() {
        // Sets every field of every entry to -1, freeing all of them and putting phase at -1 so
        // mode-3 entries restart at once.
        for (int entry = 0; entry < this.entityStates.length; entry++) {
            int i = 0;
            while (i < this.entityStates[entry].length) {
                this.entityStates[entry][i] = -1;
                i++;
            }
        }
    }

    private int lookupTableValue(int slot, int column) {
        // Each turn value owns two adjacent entries, column 0 a color and column 1 a y offset; a
        // positive turn t uses 3 - t, so turn 1 reads indices 4 and 5, and turn 0 reads indices 0
        // and 1.
        return ScaleTable.turnOffsets[((this.slotTurns[slot] > 0 ? 3 - this.slotTurns[slot] : this.slotTurns[slot]) << 1) + column];
    }

    final int getSpriteTimer(int i) {
        // Field 4 of the sprite row.
        return this.sprites[i][4];
    }

    final int getSpriteRadius(int i) {
        // Lane derived by Sprite.laneAt from the sprite's x field.
        return Sprite.laneAt(this.sprites[i][5]);
    }

    final void setSpriteParams(int index, int state, int mode, int duration) {
        this.sprites[index][0] = state;
        this.sprites[index][1] = mode;
        this.sprites[index][2] = duration;
    }

    final void updateSpriteStates(boolean flag) {
        // Switches sprites between positive and negative states by flag: true turns 3 into -3 and
        // 4 into -4 with mode 1 and stateDurations[0]; false turns -3 into 3 with mode 2 and
        // stateDurations[1], and -4 into 4 with mode 0 and stateDurations[2].
        int index = 0;
        // Stops at the end of the table or the first null row, so sprites must be packed from
        // index 0.
        while (index < this.sprites.length && this.sprites[index] != null) {
            switch (this.sprites[index][0]) {
                case -4:
                    if (!flag) {
                        setSpriteParams(index, 4, 0, ScaleTable.stateDurations[2]);
                        break;
                    } else {
                        break;
                    }
                case -3:
                    if (!flag) {
                        setSpriteParams(index, 3, 2, ScaleTable.stateDurations[1]);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (flag) {
                        setSpriteParams(index, -3, 1, ScaleTable.stateDurations[0]);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (flag) {
                        setSpriteParams(index, -4, 1, ScaleTable.stateDurations[0]);
                        break;
                    } else {
                        break;
                    }
                // Any other state is left unchanged.
                default:
                    break;
            }
            index++;
        }
    }

    public final void advanceEffects(int t) {
        // Each non-null effect holds 0 remaining time, 1 total, 2 current value and 3 maximum, and
        // repeats forever.
        for (int index = 0; index < this.effects.length; index++) {
            if (this.effects[index] != null) {
                int[] effect = this.effects[index];
                // Once the remaining time has gone negative, the next call reloads it to the total
                // and sets the value back to 0.
                if (effect[0] < 0) {
                    effect[0] = effect[1];
                    effect[2] = 0;
                } else {
                    int remaining = effect[0];
                    int total = effect[1];
                    // The value is interpolated from the elapsed time total - remaining over total
                    // + 1 before t is subtracted, so it reflects the time left at the start of
                    // this call.
                    effect[2] = (short)ScaleTable.interpolate(0, effect[3], total - remaining, total + 1, false);
                    effect[0] -= t;
                }
            }
        }
    }

    public final void layoutRows(boolean flag, int startSlot, int startHeading, int startX, int startZ, int startY) {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        // Depth relative to baseDepth, passed to ScaleTable.heightAt to add terrain height to each
        // row.
        int heightBase = startZ - ScaleTable.baseDepth;
        int slot = startSlot;
        int heading = startHeading;
        int distance = this.slotDistances[startSlot] - ScaleTable.distanceOffset;
        int posX = startX;
        int posZ = startZ;
        // Vertical offset from the player's fractional position times the sine of the start slot's
        // angle, plus a term of sine shifted left by 9 when the player's frame differs from
        // currentSlot.
        int bank = MathUtil.fromFixed(ScaleTable.player.frameFraction * MathUtil.sin(distance));
        if (ScaleTable.player.frameIndex != ScaleTable.currentSlot) {
            bank += MathUtil.fromFixed(MathUtil.sin(this.slotDistances[ScaleTable.currentSlot] - ScaleTable.distanceOffset) << 9);
        }
        int posY = startY - bank;
        int stepZ = 0;
        int row;
        // Fills rows 0 to 9 and leaves row at 10, where the far edge of the last row is stored
        // below.
        for (row = 0; row < 10; row++) {
            this.rowCounts[row] = 0;
            this.rowSlots[row] = slot;
            // A skipped slot only gets its slot index and a zero count; its other row values keep
            // what an earlier layout left, and drawRowCells returns early for it.
            if (this.slotStates[slot] == 1) {
                slot = ScaleTable.nextSlot(slot);
            } else {
                if (this.slotStates[slot] == 3) {
                    ScaleTable.markerSlot = slot;
                }
                int stepX;
                int stepY;
                if (this.slotStates[slot] == 2) {
                    // copy the row layout of the active renderer
                    TrackRenderer source = ScaleTable.levels[ScaleTable.activeRenderer];
                    heading = source.rowHeadings[row];
                    stepX = source.rowStepX[row];
                    stepZ = source.rowStepZ[row];
                    stepY = source.rowStepY[row];
                    posX = source.rowX[row];
                    posZ = source.rowZ[row];
                    // Terrain height is taken out of the copied y because it is added back when
                    // the near and far points are built below.
                    heightBase = posZ - ScaleTable.baseDepth;
                    posY = source.rowY[row] - ScaleTable.heightAt(heightBase);
                    this.rowX[row] = source.rowX[row];
                    this.rowZ[row] = source.rowZ[row];
                    this.rowY[row] = source.rowY[row];
                    this.rowStepX[row] = source.rowStepX[row];
                    this.rowStepZ[row] = source.rowStepZ[row];
                    this.rowStepY[row] = source.rowStepY[row];
                    this.rowHeadings[row] = source.rowHeadings[row];
                } else {
                    this.rowHeadings[row] = heading;
                    // x step from the negative sine of the accumulated heading; depth and height
                    // steps from the cosine and sine of the slot's angle.
                    stepX = -MathUtil.sin(heading);
                    stepZ = MathUtil.cos(distance);
                    stepY = MathUtil.sin(distance);
                    if (row == 9) {
                        // The last row's height step is scaled by lastRowFactor / 512: a factor of
                        // 256 halves it.
                        stepY = ScaleTable.lastRowFactor * stepY / 512;
                    }
                    this.rowX[row] = posX;
                    this.rowZ[row] = posZ;
                    this.rowY[row] = posY + ScaleTable.heightAt(heightBase);
                    this.rowStepX[row] = stepX;
                    this.rowStepZ[row] = stepZ;
                    this.rowStepY[row] = stepY;
                }
                if (row == 9) {
                    // The last row is forced to depth 5120, so its far edge and the fog scale in
                    // drawRowCells end at the same depth.
                    posZ = 5120;
                    heightBase = 5120;
                }
                // Near point on the left road edge; width is added later from halfTrackWidth.
                int nearX = posX - ScaleTable.halfTrackWidth;
                int nearZ = posZ;
                int nearY = posY + ScaleTable.heightAt(heightBase);
                posX += ScaleTable.fixedScale(stepX, 8, 9);
                int stepDepth = ScaleTable.fixedScale(stepZ, 8, 9);
                posZ += stepDepth;
                posY += ScaleTable.fixedScale(stepY, 8, 9);
                endX = posX - ScaleTable.halfTrackWidth;
                endZ = posZ;
                // Far point after one step; its height uses the depth advanced by the same step.
                endY = posY + ScaleTable.heightAt(heightBase + stepDepth);
                this.rowScreenWidth[row] = 0;
                this.rowScales[row] = 0;
                // The row is projected only when its far edge is at depth 200 or beyond.
                if (endZ >= 200) {
                    // clip the near edge to the near plane
                    if (nearZ < 200) {
                        // The near point is moved along the edge to depth 200: near x 0 at z 100
                        // and far x 400 at z 300 give x 200 at z 200.
                        nearX = (endX - nearX) * (200 - nearZ) / (endZ - nearZ) + nearX;
                        nearY = (endY - nearY) * (200 - nearZ) / (endZ - nearZ) + nearY;
                        nearZ = 200;
                    }
                    // Fixed-point focal length over depth; x and y are multiplied by it and
                    // converted back with MathUtil.fromFixed.
                    int scale = MathUtil.toFixed(ScaleTable.focalLength) / nearZ;
                    int screenY = ScaleTable.horizonY - MathUtil.fromFixed(nearY * scale);
                    int screenX = ScaleTable.centerX + MathUtil.fromFixed(nearX * scale);
                    int width;
                    // Widths below 50 are widened to 50 around the same centre: width 30 moves
                    // screenX by (30 - 50) >> 1 = -10.
                    if ((width = MathUtil.fromFixed((ScaleTable.halfTrackWidth << 1) * scale)) < 50) {
                        screenX += width - 50 >> 1;
                        width = 50;
                    } else if (width > 2700) {
                        // Widths above 2700 are capped, and screenX moves right by half the excess
                        // plus a share set by widthBias: width 2900 moves it by 100 + 200 *
                        // widthBias / (2 * halfTrackWidth).
                        int excess = width - 2700;
                        screenX += (excess >> 1) + excess * ScaleTable.widthBias / (ScaleTable.halfTrackWidth << 1);
                        width = 2700;
                    }
                    this.rowScreenX[row] = screenX;
                    this.rowScreenY[row] = screenY;
                    this.rowScreenWidth[row] = width;
                }
                if (endZ >= 200) {
                    int depth;
                    // Undoing the step gives this row's near depth again, which is then held at
                    // nearClip for rowHeights and at 200 for rowScales.
                    if ((depth = posZ - ScaleTable.fixedScale(stepZ, 8, 9)) < ScaleTable.nearClip) {
                        depth = ScaleTable.nearClip;
                    }
                    this.rowHeights[row] = MathUtil.abs(MathUtil.toFixed(ScaleTable.focalLength) / depth);
                    if (depth < 200) {
                        depth = 200;
                    }
                    this.rowScales[row] = MathUtil.toFixed(ScaleTable.focalLength) / depth;
                }
                // The heading gains the step of the slot being entered, so a row's heading
                // includes its own slot's step.
                slot = ScaleTable.nextSlot(slot);
                heightBase += stepDepth;
                heading += this.slotSteps[slot];
                distance = this.slotDistances[slot] - ScaleTable.distanceOffset;
            }
        }
        // Index 10 gets the far edge of the last laid-out row only when that edge is in front of
        // depth 200 and the depth step is positive; otherwise its width of 0 makes drawRowSurface
        // skip row 9.
        this.rowScreenWidth[row] = 0;
        this.rowScales[row] = 0;
        if (endZ >= 200 && stepZ > 0) {
            int scale = MathUtil.toFixed(ScaleTable.focalLength) / endZ;
            int screenY = ScaleTable.horizonY - MathUtil.fromFixed(endY * scale);
            int screenX = ScaleTable.centerX + MathUtil.fromFixed(endX * scale);
            int width = MathUtil.fromFixed((ScaleTable.halfTrackWidth << 1) * scale);
            // rowX stores the centre position, not the left edge used for projection, matching
            // what the loop stores for the other rows.
            this.rowX[row] = posX;
            this.rowZ[row] = 5120;
            this.rowY[row] = posY + ScaleTable.heightAt(5120);
            // Only the lower width bound applies at the far edge; there is no cap at 2700 here.
            if (width < 50) {
                screenX += width - 50 >> 1;
                width = 50;
            }
            this.rowScreenX[row] = screenX;
            this.rowScreenY[row] = screenY;
            this.rowScreenWidth[row] = width;
            this.rowScales[row] = scale;
        }
    }

    final void drawRowOverlay(boolean flag, int order) {
        // Order 0 is the farthest row 9, so calling orders 0 to 9 draws far to near.
        int row = 9 - order;
        // Clips to the bottom stored by drawRowSurface for this row, so that method must run for
        // the row first.
        ScaleTable.setClip(0, 0, MathUtil.getScreenWidth(), this.rowClipBottom[row]);
        Sprite[] model = this.rowHandles[row];
        // layoutRows resets this count to zero on every layout.
        short count = this.rowCounts[row];
        for (int index = 0; index < count; index++) {
            model[index].handleUpdate(6);
        }
    }

    final void drawRowCells(boolean flag, int order) {
        // Same far-to-near mapping as drawRowOverlay.
        int row = 9 - order;
        if (this.slotStates[this.rowSlots[row]] == 1) {
            return;
        }
        ScaleTable.setClip(0, 0, MathUtil.getScreenWidth(), this.rowClipBottom[row]);
        // Rows turned too far away from the view are not drawn.
        if (MathUtil.abs(this.rowHeadings[row]) >= ScaleTable.maxVisibleAngle) {
            return;
        }
        int slot = this.rowSlots[row];
        int depth;
        int fade;
        if ((depth = this.rowZ[row]) > ScaleTable.fogStart) {
            // Fade is 0 up to fogStart and then rises to 256 at depth 5120: fogStart 3000 and
            // depth 4060 give 1060 * 256 / 2120 = 128.
            fade = (depth - ScaleTable.fogStart << 8) / (5120 - ScaleTable.fogStart);
        } else {
            fade = 0;
        }
        // Slot 0 gets a flat stripe drawn as two triangles from the row's near edge to a point 200
        // fixed-point steps further along it.
        if (slot == 0 && depth > 200) {
            // start line
            int color = 16777215;
            if (fade > 0) {
                color = ScaleTable.blendColor(ScaleTable.horizonColor, color, fade);
            }
            // The stripe spans halfStripes stripes each side of the row's x: halfTrackWidth 400
            // and stripeCount 8 give stripes of 100 and a span of plus or minus 400.
            int halfStripes = ScaleTable.stripeCount >> 1;
            int stripeWidth = (ScaleTable.halfTrackWidth << 1) / ScaleTable.stripeCount;
            int leftX = this.rowX[row] + halfStripes * -stripeWidth + this.laneHalfWidth;
            int rightX = this.rowX[row] + halfStripes * stripeWidth + this.laneHalfWidth;
            int nearDepth;
            // A depth of 0 is replaced by 1 so the scale division cannot fail.
            if ((nearDepth = this.rowZ[row]) == 0) {
                nearDepth = 1;
            }
            int nearScale = MathUtil.toFixed(ScaleTable.focalLength) / nearDepth;
            int nearLeft = ScaleTable.centerX + MathUtil.fromFixed(leftX * nearScale);
            int nearRight = ScaleTable.centerX + MathUtil.fromFixed(rightX * nearScale);
            int nearY = ScaleTable.horizonY - MathUtil.fromFixed(this.rowY[row] * nearScale);
            int farDepth;
            if ((farDepth = MathUtil.fromFixed(this.rowStepZ[row] * 200) + this.rowZ[row]) == 0) {
                farDepth = 1;
            }
            int farScale = MathUtil.toFixed(ScaleTable.focalLength) / farDepth;
            int farLeft = ScaleTable.centerX + MathUtil.fromFixed(leftX * farScale);
            int farRight = ScaleTable.centerX + MathUtil.fromFixed(rightX * farScale);
            int farY = ScaleTable.horizonY - MathUtil.fromFixed(this.rowY[row] * farScale);
            MathUtil.setColor(color);
            ScaleTable.fillTriangle(nearLeft, nearY, farLeft, farY, farRight, farY);
            ScaleTable.fillTriangle(nearLeft, nearY, farRight, farY, nearRight, nearY);
        }
        for (int col = 0; col < ScaleTable.cellsPerSlot; col++) {
            // Tile bits: bit 16 hides the cell, bits 17 and 18 give the mirror flags, the low 16
            // bits a model, and ScaleTable.cellKind chooses how the tile is drawn.
            int cell = slot * ScaleTable.cellsPerSlot + col;
            int tile = this.cellTiles[cell];
            int kind = ScaleTable.cellKind(tile);
            short offsetX = this.cellOffsetX[cell];
            short offsetY = this.cellOffsetY[cell];
            if (tile != 0 && ((tile >> 16) & 1) != 1) {
                if (kind == 3) {
                    int mirror = (tile >> 17) & 3;
                    int model = tile & 65535;
                    // Models in this list are drawn on every row; any other kind-3 model only when
                    // order is 5 or more, that is on rows 0 to 4.
                    if ((model == 17 || model == 18 || model == 19 || model == 20 || model == 21 ||
                            model == 22 || model == 23 || model == 97 || model == 98 || model == 99 ||
                            model == 100 || model == 186 || model == 187 || model == 188 || model == 189 ||
                            model == 190 || model == 191 || model == 100 || model == 89 || model == 90 || model == 206 ||
                            model == 208 || model == 160 || model == 113 || model == 114 || model == 115 || model == 107)
                            || order >= 5) {
                        // A mirrored model subtracts laneHalfWidth instead of adding it, matching
                        // the x negation inside drawPrimitive.
                        drawPrimitive(model, row, offsetX + (mirror != 0 ? -this.laneHalfWidth : this.laneHalfWidth), offsetY, 0, mirror, cell);
                    }
                } else if (ScaleTable.showStartMarkers && (tile >> 28 & 15) == 12 && this.rowSlots[row] >= 0 && this.rowSlots[row] <= 0) {
                    int model = tile & 65535;
                    int mirror = (tile >> 17) & 3;
                    drawPrimitive(model, row, offsetX + (mirror != 0 ? -this.laneHalfWidth : this.laneHalfWidth), offsetY, 0, mirror, cell);
                } else if (kind == 1) {
                    // The low 12 bits index the sprite table; the model, position, hidden flag and
                    // mirror flag all come from that sprite's row.
                    int[] sprite = this.sprites[tile & 4095];
                    int spriteX = sprite[5];
                    int spriteY = sprite[6];
                    int hidden = sprite[7];
                    int model = sprite[1];
                    int mirror = sprite[8] == 0 ? 0 : 1;
                    if (hidden == 0) {
                        try {
                            // Exceptions thrown while drawing a sprite's model are ignored, so one
                            // failing sprite does not stop the remaining cells.
                            drawPrimitive(model, row, spriteX + this.laneHalfWidth, spriteY, 0, mirror, cell);
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }
        // Restores the full-screen clip for whatever is drawn next.
        ScaleTable.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
    }

    // Runs the commands of a model: 0 color, 5 animation, 9 entity, 2 face, 1 rectangle, 3 line, 8 sprite.
    private void drawPrimitive(int model, int row, int offsetX, int offsetY, int extra, int flags, int cell) {
        // Kept across commands: a later face keeps the edgeY that an earlier face of the same
        // model set.
        int edgeY = -1;
        int color = 0;
        ScaleTable.loadModel(model);
        // Bit 0 of flags mirrors local x coordinates around rowMinClip; bit 1 flips sprites and
        // their entity offsets.
        boolean mirrored = (flags & 1) != 0;
        boolean flipped = (flags & 2) != 0;
        int nearX = this.rowX[row];
        int nearZ = this.rowZ[row];
        int nearY = this.rowY[row];
        // Command points are placed between this row's edge and the next row's edge, so row + 1
        // must have been laid out.
        int farX = this.rowX[row + 1];
        int farZ = this.rowZ[row + 1];
        int farY = this.rowY[row + 1];
        int length = ScaleTable.modelLengths[model];
        short animation = 0;
        short frameSet = 0;
        short altAnimation = 0;
        short altFrameSet = 0;
        // Counts sprites that follow type-9 commands, so each entity sprite in a model gets its
        // own id for findEntry and claimEntry.
        int entityIndex = 0;
        short entityFrameSet = -1;
        short entityDuration = -1;
        short entityMode = -1;
        short entityFlag = 0;
        boolean entityPending = false;
        boolean entityCounted = true;
        for (int step = 0; step < length; step++) {
            short[] command;
            if ((command = ScaleTable.models[model][step])[0] == 0) {
                // Packs command bytes 1, 2 and 3 into one color, with command[1] in bits 16 to 23
                // and command[3] in the low bits.
                color = command[3] + (command[2] << 8) + (command[1] << 16);
            } else if (command[0] == 5) {
                frameSet = command[2];
                animation = command[1];
                altAnimation = command[3];
                altFrameSet = command[4];
                // A pending entity is claimed only when the model is drawn on the farthest row or
                // during a lap wrap, using the animation this type-5 command has just set.
                if (entityPending && (row == 9 || ScaleTable.lapWrap)) {
                    claimEntry((short) cell, (short) entityIndex, animation, entityFrameSet, entityDuration, entityMode, (short) model, entityFlag);
                    entityPending = false;
                }
                if (animation != altAnimation) {
                    lastTextureId = -1;
                    textureDirty = false;
                }
            } else if (command[0] != 10 && command[0] != 11) {
                if (command[0] == 9) {
                    // Stores the entity's parameters until the next type-5 command supplies its
                    // animation; clearing entityCounted lets the next drawn sprite move the index
                    // on.
                    entityPending = true;
                    entityCounted = false;
                    entityFrameSet = command[1];
                    entityDuration = command[2];
                    entityMode = command[3];
                    entityFlag = command[4];
                } else if (command[0] != 7) {
                    if (command[0] == 2) {
                        // filled face
                        short weight1 = command[3];
                        short weight2 = command[6];
                        short weight3 = command[9];
                        int inverse1 = 512 - weight1;
                        int inverse2 = 512 - weight2;
                        int inverse3 = 512 - weight3;
                        // Weight w blends far and near edges as far * w / 512 + near * (512 - w) /
                        // 512: near 1000, far 2000 and weight 128 give 500 + 750 = 1250.
                        int z1 = (farZ * weight1 >> 9) + (nearZ * inverse1 >> 9);
                        int z2 = (farZ * weight2 >> 9) + (nearZ * inverse2 >> 9);
                        int z3 = (farZ * weight3 >> 9) + (nearZ * inverse3 >> 9);
                        int nearerMax = z1 > z2 ? z1 : z2;
                        int maxZ = nearerMax > z3 ? nearerMax : z3;
                        // A face is dropped only when all three vertices are nearer than nearClip.
                        if (maxZ >= ScaleTable.nearClip) {
                            int baseX = mirrored ? this.rowMinClip[row] : this.rowMaxClip[row];
                            int edgeX = baseX;
                            int localX1 = command[2] + offsetX;
                            int localX2 = command[5] + offsetX;
                            int localX3 = command[8] + offsetX;
                            int localY1 = command[4] + offsetY;
                            int localY2 = command[7] + offsetY;
                            int localY3 = command[10] + offsetY;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored) {
                                x1 = baseX + (-localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                x2 = baseX + (-localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                x3 = baseX + (-localX3 + ((farX * weight3 >> 9) + (nearX * inverse3 >> 9)));
                            } else {
                                x1 = baseX + (localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                x2 = baseX + (localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                x3 = baseX + (localX3 + ((farX * weight3 >> 9) + (nearX * inverse3 >> 9)));
                            }
                            int y1 = localY1 + ((farY * weight1 >> 9) + (nearY * inverse1 >> 9));
                            int y2 = localY2 + ((farY * weight2 >> 9) + (nearY * inverse2 >> 9));
                            int y3 = localY3 + ((farY * weight3 >> 9) + (nearY * inverse3 >> 9));
                            // Low four style bits of 0 give a flat face whose color is fogged by
                            // the depth of its farthest vertex.
                            if ((command[1] & 15) == 0) {
                                ScaleTable.drawFace(x1, z1, y1, x2, z2, y2, x3, z3, y3, edgeX, edgeY,
                                        ScaleTable.applyFog(MathUtil.max(z1, MathUtil.max(z2, z3)), color, ScaleTable.fogColor), command[1], flags);
                            } else {
                                // Style bits 1 or 8 set edgeY from vertex 3's y at vertex 1's
                                // weight; otherwise that vertex's x is added to edgeX.
                                if ((command[1] & 9) != 0) {
                                    edgeY = localY3 + ((farY * weight1 >> 9) + (nearY * inverse1 >> 9));
                                } else {
                                    edgeX += localX3 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9));
                                }
                                // Styles with bit 4 or bit 8 use the command color without fog.
                                if ((command[1] & 4) != 0) {
                                    ScaleTable.drawFace(x1, z1, y1, x2, z2, y2, x3, z3, y3, edgeX, edgeY, color, command[1], flags);
                                } else if ((command[1] & 8) != 0) {
                                    ScaleTable.drawFace(x1, z1, y1, x2, z2, y2, x3, z3, y3, edgeX, edgeY, color, command[1], flags);
                                } else {
                                    // textured face, animated when an entity is active on it
                                    int tile = ScaleTable.tileOf(animation, frameSet);
                                    int altTile = ScaleTable.tileOf(altAnimation, altFrameSet);
                                    int tileAnimation = ScaleTable.tileAnimation(tile);
                                    int altTileAnimation = ScaleTable.tileAnimation(altTile);
                                    int frame = ScaleTable.tileFrame(tile);
                                    int altFrame = ScaleTable.tileFrame(altTile);
                                    byte shade = (byte) ScaleTable.tileShade(tile);
                                    // The entity frame replaces the tile frame only when both tile
                                    // ids agree on animation and frame.
                                    if (tileAnimation == altTileAnimation && frame == altFrame) {
                                        int currentFrame = frame;
                                        short[] entry;
                                        // The entity must match this cell, the current entity
                                        // index and this model, play the same animation, have time
                                        // left and not be in its pause phase.
                                        if ((entry = findEntry((short) cell, (short) entityIndex, (short) model)) != null && entry[1] == tileAnimation
                                                && entry != null && entry[4] > 0 && entry[8] != 2) {
                                            currentFrame = entry[9];
                                        }
                                        int animatedTile = ScaleTable.tileWithShade(tileAnimation, currentFrame, shade);
                                        try {
                                            ScaleTable.drawFace(x1, z1, y1, x2, z2, y2, x3, z3, y3, edgeX, edgeY, animatedTile, command[1], flags);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        ScaleTable.drawFace(x1, z1, y1, x2, z2, y2, x3, z3, y3, edgeX, edgeY, tile, command[1], flags);
                                    }
                                }
                            }
                        }
                    } else if (command[0] == 1) {
                        // filled rectangle
                        if (ScaleTable.linesEnabled) {
                            short weight1 = command[3];
                            short weight2 = command[6];
                            int inverse1 = 512 - weight1;
                            int inverse2 = 512 - weight2;
                            int z1;
                            int z2;
                            // A rectangle needs both corners at or beyond nearClip; unlike faces
                            // it divides by raw focalLength and depth, not fixed-point scale.
                            if ((z1 = (farZ * weight1 >> 9) + (nearZ * inverse1 >> 9)) >= ScaleTable.nearClip
                                    && (z2 = (farZ * weight2 >> 9) + (nearZ * inverse2 >> 9)) >= ScaleTable.nearClip) {
                                int baseX = mirrored ? this.rowMinClip[row] : this.rowMaxClip[row];
                                int localX1 = command[2] + offsetX;
                                int localX2 = command[5] + offsetX;
                                int localY1 = command[4] + offsetY;
                                int localY2 = command[7] + offsetY;
                                int x1;
                                int x2;
                                if (mirrored) {
                                    x1 = baseX + (-localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (-localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                } else {
                                    x1 = baseX + (localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                }
                                int y1 = localY1 + ((farY * weight1 >> 9) + (nearY * inverse1 >> 9));
                                int y2 = localY2 + ((farY * weight2 >> 9) + (nearY * inverse2 >> 9));
                                int left = ScaleTable.centerX + x1 * ScaleTable.focalLength / z1;
                                int right = ScaleTable.centerX + x2 * ScaleTable.focalLength / z2;
                                int top = ScaleTable.horizonY - y1 * ScaleTable.focalLength / z1;
                                int bottom = ScaleTable.horizonY - y2 * ScaleTable.focalLength / z2;
                                // Corners are sorted so the width and height passed to fillRect
                                // are never negative; a rectangle that projects to one point is
                                // skipped.
                                if (left != right || top != bottom) {
                                    if (left > right) {
                                        int swap = left;
                                        left = right;
                                        right = swap;
                                    }
                                    if (top > bottom) {
                                        int swap = top;
                                        top = bottom;
                                        bottom = swap;
                                    }
                                    int rectColor = ScaleTable.applyFog(z1, color, ScaleTable.fogColor);
                                    if (ScaleTable.countPrimitives) {
                                        ScaleTable.primitiveCount++;
                                    }
                                    MathUtil.setColor(rectColor);
                                    ScaleTable.fillRect(left, top, right - left, bottom - top);
                                }
                            }
                        }
                    } else if (command[0] == 3) {
                        // line
                        if (ScaleTable.linesEnabled) {
                            short weight1 = command[3];
                            short weight2 = command[6];
                            int inverse1 = 512 - weight1;
                            int inverse2 = 512 - weight2;
                            int z1 = (farZ * weight1 >> 9) + (nearZ * inverse1 >> 9);
                            int z2 = (farZ * weight2 >> 9) + (nearZ * inverse2 >> 9);
                            // A line is kept when either end is at or beyond nearClip; the nearer
                            // end is then moved onto that plane.
                            if (z1 >= ScaleTable.nearClip || z2 >= ScaleTable.nearClip) {
                                int baseX = mirrored ? this.rowMinClip[row] : this.rowMaxClip[row];
                                int localX1 = command[2] + offsetX;
                                int localX2 = command[5] + offsetX;
                                int localY1 = command[4] + offsetY;
                                int localY2 = command[7] + offsetY;
                                int y1 = localY1 + ((farY * weight1 >> 9) + (nearY * inverse1 >> 9));
                                int y2 = localY2 + ((farY * weight2 >> 9) + (nearY * inverse2 >> 9));
                                int x1;
                                int x2;
                                if (mirrored) {
                                    x1 = baseX + (-localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (-localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                } else {
                                    x1 = baseX + (localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                }
                                // clip against the near plane
                                if (z1 < ScaleTable.nearClip) {
                                    // Interpolates toward the nearClip depth: z1 50, z2 250 and
                                    // nearClip 100 move x1 to x2 - (x2 - x1) * 150 / 200.
                                    x1 = x2 - (x2 - x1) * (z2 - ScaleTable.nearClip) / (z2 - z1);
                                    y1 = y2 - (y2 - y1) * (z2 - ScaleTable.nearClip) / (z2 - z1);
                                    z1 = ScaleTable.nearClip;
                                } else if (z2 < ScaleTable.nearClip) {
                                    x2 = x1 - (x1 - x2) * (z1 - ScaleTable.nearClip) / (z1 - z2);
                                    y2 = y1 - (y1 - y2) * (z1 - ScaleTable.nearClip) / (z1 - z2);
                                    z2 = ScaleTable.nearClip;
                                }
                                int screenX1 = ScaleTable.centerX + x1 * ScaleTable.focalLength / z1;
                                int screenX2 = ScaleTable.centerX + x2 * ScaleTable.focalLength / z2;
                                int screenY1 = ScaleTable.horizonY - y1 * ScaleTable.focalLength / z1;
                                int screenY2 = ScaleTable.horizonY - y2 * ScaleTable.focalLength / z2;
                                if (screenX1 != screenX2 || screenY1 != screenY2) {
                                    int lineColor = ScaleTable.applyFog(z1, color, ScaleTable.fogColor);
                                    if (ScaleTable.countPrimitives) {
                                        ScaleTable.primitiveCount++;
                                    }
                                    MathUtil.setColor(lineColor);
                                    MathUtil.drawLine(screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        }
                    } else if (command[0] == 8) {
                        // animated sprite
                        boolean absoluteY = (command[9] & 1) != 0;
                        if (ScaleTable.spritesEnabled) {
                            short weight1 = command[3];
                            short weight2 = command[6];
                            int inverse1 = 512 - weight1;
                            int inverse2 = 512 - weight2;
                            int z1;
                            int z2;
                            // Needs the first corner at or beyond nearClip and a nonzero second
                            // depth, since both divide the focal length.
                            if ((z1 = (farZ * weight1 >> 9) + (nearZ * inverse1 >> 9)) >= ScaleTable.nearClip
                                    && (z2 = (farZ * weight2 >> 9) + (nearZ * inverse2 >> 9)) != 0) {
                                int baseX = mirrored ? this.rowMinClip[row] : this.rowMaxClip[row];
                                int localX1 = command[2] + offsetX;
                                int localX2 = command[5] + offsetX;
                                int localY1 = command[4] + (absoluteY ? 0 : offsetY);
                                int localY2 = command[7] + (absoluteY ? 0 : offsetY);
                                int x1;
                                int x2;
                                if (mirrored) {
                                    x1 = baseX + (-localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (-localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                } else {
                                    x1 = baseX + (localX1 + ((farX * weight1 >> 9) + (nearX * inverse1 >> 9)));
                                    x2 = baseX + (localX2 + ((farX * weight2 >> 9) + (nearX * inverse2 >> 9)));
                                }
                                int y1 = localY1 + ((farY * weight1 >> 9) + (nearY * inverse1 >> 9));
                                int y2 = localY2 + ((farY * weight2 >> 9) + (nearY * inverse2 >> 9));
                                int left = ScaleTable.centerX + x1 * ScaleTable.focalLength / z1;
                                int right = ScaleTable.centerX + x2 * ScaleTable.focalLength / z2;
                                int top = ScaleTable.horizonY - y1 * ScaleTable.focalLength / z1;
                                int bottom = ScaleTable.horizonY - y2 * ScaleTable.focalLength / z2;
                                if (left != right || top != bottom) {
                                    if (left > right) {
                                        int swap = left;
                                        left = right;
                                        right = swap;
                                    }
                                    if (top > bottom) {
                                        int swap = top;
                                        top = bottom;
                                        bottom = swap;
                                    }
                                    int tile;
                                    int tileAnimation = ScaleTable.tileAnimation(tile = ScaleTable.tileOf(animation, frameSet));
                                    int frame = ScaleTable.tileFrame(tile);
                                    byte shade = (byte) ScaleTable.tileShade(tile);
                                    int flip = flipped ? 1 : 0;
                                    int spriteFrame = frame;
                                    int shiftX = 0;
                                    short shiftY = 0;
                                    boolean visible = true;
                                    short[] entry;
                                    if ((entry = findEntry((short) cell, (short) entityIndex, (short) model)) != null && entry[1] == tileAnimation
                                            && entry != null && entry[4] > 0 && entry[8] != 2) {
                                        // An active entity supplies the frame, the frame offsets
                                        // and visibility; its x offset is negated when the sprite
                                        // is flipped.
                                        visible = entry[13] != 0;
                                        spriteFrame = entry[9];
                                        shiftX = entry[10];
                                        shiftY = entry[11];
                                        if (flipped) {
                                            shiftX = -shiftX;
                                        }
                                    }
                                    int anchorX = 0;
                                    int anchorY = 0;
                                    int rectCount;
                                    int width;
                                    int height;
                                    // With vertex rectangles the first one gives the source size
                                    // and a second one, if present, gives an anchor relative to
                                    // the first.
                                    if ((rectCount = ScaleTable.animations[tileAnimation].getVertexCount(spriteFrame)) > 0) {
                                        ScaleTable.animations[tileAnimation].getVertex(spriteFrame, 0, ScaleTable.rectBuffer, 0);
                                        int rectX = ScaleTable.rectBuffer[0];
                                        int rectY = ScaleTable.rectBuffer[1];
                                        width = ScaleTable.rectBuffer[2];
                                        height = ScaleTable.rectBuffer[3];
                                        if (rectCount == 2) {
                                            ScaleTable.animations[tileAnimation].getVertex(spriteFrame, 1, ScaleTable.rectBuffer, 0);
                                            anchorX = ScaleTable.rectBuffer[0] - rectX;
                                            anchorY = ScaleTable.rectBuffer[1] - rectY;
                                        } else {
                                            anchorX = 0;
                                            anchorY = 0;
                                        }
                                    } else {
                                        width = ScaleTable.animations[tileAnimation].getPartWidth(spriteFrame);
                                        height = ScaleTable.animations[tileAnimation].getPartHeight(spriteFrame);
                                    }
                                    // Zero sizes become 1 so the percentage scales below cannot
                                    // divide by zero.
                                    if (width == 0) {
                                        width = 1;
                                    }
                                    if (height == 0) {
                                        height = 1;
                                    }
                                    // Scales are in percent of source size: 50 screen pixels for a
                                    // 25-pixel frame give 200.
                                    int scaleX = (right - left) * 100 / width;
                                    int scaleY = (bottom - top) * 100 / height;
                                    int drawOffsetX = (anchorX + shiftX) * scaleX / 100;
                                    int drawOffsetY = (anchorY + shiftY) * scaleY / 100;
                                    if (ScaleTable.countSprites) {
                                        ScaleTable.spriteCount++;
                                    }
                                    // Layer index combines shade in steps of 30, palette bank in
                                    // steps of 10 and the depth level of the near corner.
                                    ScaleTable.animations[tileAnimation].setLayer(shade * 10 * 3 + ScaleTable.paletteBank * 10 + ScaleTable.depthLevel(z1));
                                    try {
                                        // The animation kind picks the draw path; tall and wide
                                        // animations use their own image only at vertical scales
                                        // of at least 70 and 20 percent.
                                        if (ScaleTable.isScaledAnimation(tileAnimation)) {
                                            ScaleTable.animations[tileAnimation].drawPrimaryImage(MathUtil.graphics, spriteFrame, left + drawOffsetX, top + drawOffsetY, scaleX, scaleY);
                                        } else if (ScaleTable.isTallAnimation(tileAnimation) && scaleY >= 70) {
                                            ScaleTable.animations[tileAnimation].drawSecondaryImage(MathUtil.graphics, spriteFrame, left + drawOffsetX, top + drawOffsetY, scaleX, scaleY);
                                        } else if (ScaleTable.isWideAnimation(tileAnimation) && scaleY >= 20) {
                                            ScaleTable.animations[tileAnimation].drawTertiaryImage(MathUtil.graphics, spriteFrame, left + drawOffsetX, top + drawOffsetY, scaleX, scaleY);
                                        } else {
                                            ScaleTable.animations[tileAnimation].drawAnchored(spriteFrame, left + drawOffsetX, top + drawOffsetY, flip, scaleX, scaleY, visible, true);
                                        }
                                    } catch (Exception e) {
                                    }
                                    // The entity index moves on once per type-9 command, at the
                                    // first sprite drawn after it.
                                    if (!entityCounted) {
                                        entityIndex++;
                                        entityCounted = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Fills the areas left and right of the road between two rows; the low six bits of a shape give a slope.
    private void drawSegmentSides(int slot, int nearX, int farX, int nearWidth, int farWidth, int nearY, int farY, int left, int right,
            int leftColor, int rightColor, int nearShape, int farShape) {
        // The sloped flags come from bits 0x40 and 0x80 of each shape, and one slope value serves
        // both sides: shape 0x45 slopes the left side with slope 10.
        boolean nearLeftSloped = (nearShape & 0x40) != 0;
        boolean nearRightSloped = (nearShape & 0x80) != 0;
        boolean farLeftSloped = (farShape & 0x40) != 0;
        boolean farRightSloped = (farShape & 0x80) != 0;
        int nearSlope = (nearShape & 0x3f) << 1;
        int farSlope = (farShape & 0x3f) << 1;
        // The left fill runs from the left bound to 4 pixels past the farther right of the two
        // road left edges, never past right.
        int leftEnd = MathUtil.min(MathUtil.max(nearX, farX) + 4, right);
        // The turn table's y offset shifts both side edges vertically.
        int offset = lookupTableValue(slot, 1);
        int nearBase = nearY + offset;
        int farBase = farY + offset;
        if (left < leftEnd) {
            MathUtil.setColor(leftColor);
            // With neither end sloped, the side is one rectangle between the far and near edge
            // heights.
            if (!nearLeftSloped && !farLeftSloped) {
                ScaleTable.fillRect(left, farBase, leftEnd - left, nearBase - farBase);
            } else if (nearSlope != 0 && nearX > left) {
                // Slope top rises with distance from the road: slopeFactor times the horizontal
                // gap plus 4, converted from fixed point.
                int slopeTop = nearBase - MathUtil.fromFixed(MathUtil.slopeFactor(nearSlope) * (nearX - left + 4));
                // Where the slope crosses clipBottom, the part below is first filled with the
                // color saved by drawRowSurface.
                if (nearBase >= ScaleTable.clipBottom && slopeTop < ScaleTable.clipBottom) {
                    MathUtil.setColor(this.savedLeftColor);
                    ScaleTable.fillTriangle(left, slopeTop, left, nearBase, nearX, nearBase);
                }
                MathUtil.setColor(leftColor);
                ScaleTable.fillTriangle(left, slopeTop, nearX, nearBase, farX, farBase);
                if (farSlope != 0) {
                    int farTop;
                    if ((farTop = farBase - MathUtil.fromFixed(MathUtil.slopeFactor(farSlope) * (farX - left + 4))) < slopeTop) {
                        ScaleTable.fillTriangle(left, slopeTop, farX, farBase, left, farTop);
                    }
                } else if (farBase < slopeTop) {
                    ScaleTable.fillTriangle(left, farBase, left, slopeTop, farX, farBase);
                }
            } else {
                ScaleTable.fillRect(left, farBase, leftEnd - left, nearBase - farBase);
                if (farSlope != 0) {
                    ScaleTable.fillTriangle(left, farBase - MathUtil.fromFixed(MathUtil.slopeFactor(farSlope) * (farX - left + 4)), left, farBase, farX, farBase);
                }
            }
        }
        int nearRight = nearX + nearWidth;
        int farRight = farX + farWidth;
        // The right fill starts 4 pixels before the nearer of the two road right edges, never
        // before left.
        int rightStart = MathUtil.max(MathUtil.min(nearRight, farRight) - 4, left);
        int rightOffset = lookupTableValue(slot, 1);
        int nearRightBase = nearY + rightOffset;
        int farRightBase = farY + rightOffset;
        if (right > rightStart) {
            MathUtil.setColor(rightColor);
            if (!nearRightSloped && !farRightSloped) {
                ScaleTable.fillRect(rightStart, farRightBase, right - rightStart, nearRightBase - farRightBase);
                return;
            }
            if (nearSlope != 0 && nearRight < right) {
                int slopeTop = nearRightBase - MathUtil.fromFixed(MathUtil.slopeFactor(nearSlope) * (right - nearRight + 4));
                if (nearRightBase >= ScaleTable.clipBottom && slopeTop < ScaleTable.clipBottom) {
                    MathUtil.setColor(this.savedRightColor);
                    ScaleTable.fillTriangle(nearRight, nearRightBase, right, nearRightBase, right, slopeTop);
                }
                MathUtil.setColor(rightColor);
                ScaleTable.fillTriangle(nearRight, nearRightBase, right, slopeTop, farRight, farRightBase);
                if (farSlope != 0) {
                    if (right > farRight) {
                        int farTop;
                        if ((farTop = farRightBase - MathUtil.fromFixed(MathUtil.slopeFactor(farSlope) * (right - farRight + 4))) < slopeTop) {
                            ScaleTable.fillTriangle(farRight, farRightBase, right, slopeTop, right, farTop);
                        }
                        return;
                    }
                } else if (farRightBase < slopeTop) {
                    ScaleTable.fillTriangle(farRight, farRightBase, right, slopeTop, right, farRightBase);
                }
            } else {
                ScaleTable.fillRect(rightStart, farRightBase, right - rightStart, nearRightBase - farRightBase);
                if (farSlope != 0 && right > farRight) {
                    ScaleTable.fillTriangle(right, farRightBase - MathUtil.fromFixed(MathUtil.slopeFactor(farSlope) * (right - farRight + 4)), farRight, farRightBase, right, farRightBase);
                    return;
                }
            }
        }
    }

    final void drawRowSurface(boolean flag, int order, boolean drawSides, boolean centered) {
        int leftColor = 0;
        int rightColor = 0;
        // Current clip values are captured here and stored per row for the cell and overlay
        // passes.
        int bottom = ScaleTable.clipBottom;
        int left = ScaleTable.clipLeft;
        int width = ScaleTable.clipWidth;
        int right = left + width;
        byte nearShape = 0;
        byte farShape = 0;
        boolean hasShades = this.cellShades != null;
        int row = 9 - order;
        // Needs a projected edge for both this row and the next; a width of 0 from layoutRows
        // skips the row.
        if (this.rowScreenWidth[row] != 0 && this.rowScreenWidth[row + 1] != 0) {
            if (MathUtil.abs(this.rowHeadings[row]) >= ScaleTable.maxVisibleAngle) {
                return;
            }
            int slot = this.rowSlots[row];
            if (hasShades) {
                nearShape = this.cellShades[slot];
                // The far shape comes from the next slot, wrapping to slot 0 after the last slot:
                // slot 149 of 150 uses slot 0.
                farShape = this.cellShades[(slot + 1) % ScaleTable.slotCount];
            }
            this.rowClipBottom[row] = bottom;
            this.rowClipX[row] = left;
            this.rowClipWidth[row] = width;
            int nearX = this.rowScreenX[row];
            int nearY = this.rowScreenY[row];
            int nearWidth = this.rowScreenWidth[row];
            int farX = this.rowScreenX[row + 1];
            int farY = this.rowScreenY[row + 1];
            int farWidth = this.rowScreenWidth[row + 1];
            this.rowMinClip[row] = -ScaleTable.halfTrackWidth;
            this.rowMaxClip[row] = ScaleTable.halfTrackWidth;
            // Sides are drawn only when the near edge is at or below clipTop and the far edge at
            // or above clipBottom; the far edge is then raised no higher than clipTop.
            if (nearY >= ScaleTable.clipTop && farY <= ScaleTable.clipBottom) {
                int depth;
                int fade;
                if ((depth = this.rowZ[row]) > ScaleTable.fogStart) {
                    fade = (depth - ScaleTable.fogStart << 8) / (5120 - ScaleTable.fogStart);
                } else {
                    fade = 0;
                }
                if (farY < ScaleTable.clipTop) {
                    farY = ScaleTable.clipTop;
                }
                if (this.rowClipWidth[row] > 0) {
                    // Side color is the turn table's color faded toward fogColor by the same depth
                    // fade as the cells.
                    int baseColor = lookupTableValue(slot, 0);
                    leftColor = rightColor = ScaleTable.blendColor(ScaleTable.fogColor, baseColor, fade);
                    if (drawSides) {
                        if (centered) {
                            // In centered mode a zero-width road at the middle of the clip width
                            // is used, so the sides meet in the centre.
                            drawSegmentSides(slot, ScaleTable.clipWidth / 2, ScaleTable.clipWidth / 2, 0, 0, nearY, farY, 0, ScaleTable.clipWidth, leftColor, rightColor, nearShape, farShape);
                        } else {
                            drawSegmentSides(slot, nearX, farX, nearWidth, farWidth, nearY, farY, left, right, leftColor, rightColor, nearShape, farShape);
                        }
                    }
                }
            }
            // Side colors are saved only when this row's near edge reaches clipBottom: the row's
            // own colors if its slot has a shape, otherwise a fixed color value.
            if (nearY >= ScaleTable.clipBottom) {
                if (hasShades && this.cellShades[slot] != 0) {
                    this.savedLeftColor = leftColor;
                    this.savedRightColor = rightColor;
                } else {
                    this.savedLeftColor = 16711935;
                    this.savedRightColor = 16711935;
                }
            }
            // Index 10 gets the current clip on every drawn row, so after a far-to-near pass it
            // holds the last row's values.
            this.rowClipX[10] = left;
            this.rowClipWidth[10] = width;
            return;
        }
    }

    // Draws one scaled strip image per screen line between two interpolated edges.
    public static void drawScaledRows(int set, int top, int bottom, int leftTop, int leftBottom, int rightBottom, int rightTop) {
        // Nothing is drawn for an empty or inverted range.
        if (bottom <= top) {
            return;
        }
        int leftDelta = leftBottom - leftTop;
        int rightDelta = rightBottom - rightTop;
        // Starting two lines higher adds two extra lines at the top of the range.
        top -= 2;
        int height;
        int doubleHeight = (height = bottom - top) << 1;
        int leftStep = leftDelta << 1;
        int rightStep = rightDelta << 1;
        for (int line = 0; line < height; line++) {
            if (top + line >= Defaults.screenHeight) {
                return;
            }
            int leftX = leftTop + (leftStep * line + height) / doubleHeight;
            int rightX;
            // Strip number is (span + 4 - 50) >> 3, capped at 162, and spans too narrow for strip
            // 0 are skipped.
            int span = (rightX = rightTop + (rightStep * line + height) / doubleHeight) - leftX + 4;
            span -= 50;
            int strip;
            if ((strip = span >> 3) >= 0) {
                if (strip >= 163) {
                    strip = 162;
                }
                FrameImage picture;
                // The strip image is centred on the gap between the two edges.
                int x = leftX - ((picture = ScaleTable.rowStrips[set][strip]).image.getWidth() - (rightX - leftX) >> 1);
                MathUtil.drawImage(ScaleTable.rowStrips[set][strip], x, top + line, 20);
            }
        }
    }

    // Draws one scaled strip image per screen column between two interpolated edges.
    public static void drawScaledColumns(int left, int right, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        // Nothing is drawn for an empty or inverted range.
        if (right <= left) {
            return;
        }
        int topDelta = topRight - topLeft;
        int bottomDelta = bottomRight - bottomLeft;
        int width;
        int doubleWidth = (width = right - left) << 1;
        int topStep = topDelta << 1;
        int bottomStep = bottomDelta << 1;
        int column = 0;
        // Columns left of the screen are skipped by starting the loop at the first visible column.
        if (left < 0) {
            column = 0 - left;
        }
        for (; column < width; column++) {
            if (left + column >= Defaults.screenWidth) {
                return;
            }
            int topY = topLeft + (topStep * column + width) / doubleWidth;
            int bottomY;
            // Strip number is ((span - 30) >> 1) + 1, capped at 235: a span of 40 gives 6, and
            // negative results are skipped.
            int span = (bottomY = bottomLeft + (bottomStep * column + width) / doubleWidth) - topY + 1;
            span -= 30;
            int strip = span >> 1;
            if (++strip >= 0) {
                if (strip >= 236) {
                    strip = 235;
                }
                // Each strip is drawn at its column's interpolated bottom edge.
                MathUtil.drawImage(ScaleTable.columnStrips[strip], left + column, bottomY, 36);
            }
        }
    }
}
