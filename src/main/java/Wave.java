/**
 * Holds one segment's row data and spawn specs and writes them into a TrackRenderer. loadInto
 * copies rowCount rows into the renderer's 150-row ring, clears unused columns and each cell's
 * entity state, then places one variant's specs into empty cells and the 100-slot sprite ring, and
 * then sets parameters for each sprite just placed. Finally it advances visibleCount past the rows
 * written and records levelId as ScaleTable.currentLevel. spawnTypes, delays, flipped, paths and
 * flags are indexed per row, tiles and offsets per row times cellsPerRow, and spawnTable holds
 * nine ints per spec.
 */
public class Wave {

    int levelId;
    int mode;
    int width;
    int maxIndex;
    int spawnSlots;
    int rowCount;
    int cellsPerRow;
    int unusedCount;
    int[] spawnTypes;
    boolean[] flipped;
    int[] delays;
    byte[] flags;
    int[][] paths = null;
    int[] tiles;
    short[] offsetsX;
    short[] offsetsY;
    /**
     * spawnTable[variant] is a flat list of nine-int specs, counts[variant] of them. A field 1 of
     * -1 skips a spec, and field 4 is its row offset from visibleCount.
     */
    int[][] spawnTable;
    int[] counts;

    public Wave(int lv) {
        levelId = lv;
    }

    /**
     * Rows go into a 150-slot ring starting at visibleCount; each row has ScaleTable.cellsPerSlot cells,
     * with columns past cellsPerRow cleared.
     */
    public final void loadInto(TrackRenderer track) {
        int row = track.visibleCount;
        // Demo mode always loads demoVariant; otherwise randomInt(0, maxIndex) picks one.
        int variant = ScaleTable.demoMode ? ScaleTable.demoVariant : MathUtil.randomInt(0, maxIndex);
        for (int entry = 0; entry < rowCount; entry++) {
            track.slotStates[row] = 0;
            track.slotSteps[row] = spawnTypes[entry];
            track.slotDistances[row] = delays[entry];
            track.slotFlags[row] = flipped[entry];
            track.slotTurns[row] = width;
            // The row's path array is shared with the renderer, not copied. cellShades keeps its
            // old value when flags is null.
            track.effects[row] = paths[entry];
            if (flags != null) track.cellShades[row] = flags[entry];
            int cellPos = row * ScaleTable.cellsPerSlot;
            int spawnPos = entry * cellsPerRow;
            int col;
            for (col = 0; col < cellsPerRow; col++) {
                track.cellTiles[cellPos] = tiles[spawnPos];
                track.cellOffsetX[cellPos] = offsetsX[spawnPos];
                track.cellOffsetY[cellPos] = offsetsY[spawnPos];
                cellPos++;
                spawnPos++;
            }
            for (; col < ScaleTable.cellsPerSlot; col++) {
                track.cellTiles[cellPos] = 0;
                track.cellOffsetX[cellPos] = 0;
                track.cellOffsetY[cellPos] = 0;
                cellPos++;
            }
            int stateIdx = row * ScaleTable.cellsPerSlot;
            for (int c2 = 0; c2 < ScaleTable.cellsPerSlot; c2++) {
                track.entityStates[stateIdx][3] = -1;
                stateIdx++;
            }
            // Wraps at 150, so visibleCount 148 with three rows writes rows 148, 149 and 0.
            if (++row >= 150) row = 0;
        }
        int drawIndex = track.drawCount;
        if (counts.length > 0) {
            for (int s = 0; s < counts[variant]; s++) {
                int start;
                // The row offset wraps too: visibleCount 140 plus offset 15 gives row 5.
                if ((start = track.visibleCount + spawnTable[variant][s * 9 + 4]) >= 150) start %= 150;
                int type;
                if ((type = spawnTable[variant][s * 9 + 1]) != -1) {
                    // Scans from the rightmost column and takes the first empty cell. A row with
                    // none adds no sprite for this spec.
                    for (int col = ScaleTable.cellsPerSlot - 1; col >= 0; col--) {
                        int cellIdx = start * ScaleTable.cellsPerSlot + col;
                        if (track.cellTiles[cellIdx] == 0) {
                            int specPos = s * 9;
                            // An existing int[9] in the slot is reused, and all nine fields are
                            // overwritten from the spec.
                            if (track.sprites[track.drawCount] == null) track.sprites[track.drawCount] = new int[9];
                            for (int field = 0; field < 9; field++) {
                                track.sprites[track.drawCount][field] = spawnTable[variant][specPos];
                                specPos++;
                            }

                            int newSprite = track.drawCount;
                            track.drawCount++;
                            if (track.drawCount >= 100) track.drawCount %= 100;
                            // cell marker: flag bit, variant in bits 24-27, sprite slot below
                            track.cellTiles[cellIdx] = 268435456 | (variant << 24) + newSprite;
                            break;
                        }
                    }
                }
            }

            // Second pass walks the same sprites just added, from the first slot used, and sets
            // their parameters by sprite kind in field 0. Specs skipped above added none.
            int count = (track.drawCount - drawIndex + 100) % 100;
            TrackRenderer track1 = track;
            int spriteSlot = drawIndex;
            for (int step = 0; step < count; step++) {
                switch (track1.sprites[spriteSlot][0]) {
                    case 0:
                        int v = ScaleTable.tierOf(track1.getSpriteTimer(spriteSlot));
                        // tierOf picks a tier from the sprite's timer. With boostLevel above 0 the
                        // tier kind is negated and its value forced to 1.
                        if (ScaleTable.boostLevel > 0) track1.setSpriteParams(spriteSlot, -ScaleTable.tierKinds[v], 1, ScaleTable.tierExtras[v]);
                        else track1.setSpriteParams(spriteSlot, ScaleTable.tierKinds[v], ScaleTable.tierValues[v], ScaleTable.tierExtras[v]);
                        break;
                    case 1:
                        int effect;
                        // A result of -1 marks field 7 as -1, and 0 falls back to tier parameters.
                        // 26 and 8 to 10 read effectValues row 3, 27 reads row 1, and 11 reads row
                        // 2 and sets ScaleTable.specialActive. Any other effect reads row 0, each
                        // indexed by the sprite's radius.
                        if ((effect = ScaleTable.pickEffect()) == -1) {
                            track1.sprites[spriteSlot][7] = -1;
                        } else if (effect == 0) {
                            int tier = ScaleTable.tierOf(track1.getSpriteTimer(spriteSlot));
                            if (ScaleTable.boostLevel > 0) track1.setSpriteParams(spriteSlot, -ScaleTable.tierKinds[tier], 1, ScaleTable.tierExtras[tier]);
                            else track1.setSpriteParams(spriteSlot, ScaleTable.tierKinds[tier], ScaleTable.tierValues[tier], ScaleTable.tierExtras[tier]);
                        } else if (effect == 26) track1.setSpriteParams(spriteSlot, 26, ScaleTable.effectValues[3][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect == 27) track1.setSpriteParams(spriteSlot, 27, ScaleTable.effectValues[1][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect >= 8 && effect <= 10) track1.setSpriteParams(spriteSlot, effect, ScaleTable.effectValues[3][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect == 11) {
                            track1.setSpriteParams(spriteSlot, 11, ScaleTable.effectValues[2][track1.getSpriteRadius(spriteSlot)], 0);
                            ScaleTable.specialActive = true;
                        } else track1.setSpriteParams(spriteSlot, effect, ScaleTable.effectValues[0][track1.getSpriteRadius(spriteSlot)], 0);
                        break;
                    // Sprite kinds other than 0 and 1 keep the spec values as copied.
                    default:
                }

                if (++spriteSlot >= 100) spriteSlot %= 100;
            }
        }

        // Advances by rowCount with the same 150 wrap used while writing.
        track.visibleCount += rowCount;
        if (track.visibleCount >= 150) track.visibleCount %= 150;
        ScaleTable.currentLevel = levelId;
    }

    public Wave() {}
}
