/**
 * Holds one level's rows and spawn specs and copies them into the track's ring buffers.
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
    int[] colors;
    short[] sizes;
    short[] alphas;
    int[][] spawnTable;
    int[] counts;

    public Wave(int lv) {
        levelId = lv;
    }

    /**
     * Rows go into a 150-slot ring starting at visibleCount; each row has Game.rowCells cells,
     * with columns past cellsPerRow cleared.
     */
    public final void loadInto(TrackRenderer track) {
        int row = track.visibleCount;
        // Demo mode pins the variant so replays match.
        int variant = Game.demoMode ? Game.demoVariant : Gfx.rand(0, maxIndex);
        for (int entry = 0; entry < rowCount; entry++) {
            track.slotStates[row] = 0;
            track.slotSteps[row] = spawnTypes[entry];
            track.slotDistances[row] = delays[entry];
            track.slotFlags[row] = flipped[entry];
            track.slotTurns[row] = width;
            track.effects[row] = paths[entry];
            if (flags != null) track.cellShades[row] = flags[entry];
            int cellPos = row * Game.rowCells;
            int spawnPos = entry * cellsPerRow;
            int col;
            for (col = 0; col < cellsPerRow; col++) {
                track.cellTiles[cellPos] = colors[spawnPos];
                track.cellOffsetX[cellPos] = sizes[spawnPos];
                track.cellOffsetY[cellPos] = alphas[spawnPos];
                cellPos++;
                spawnPos++;
            }
            for (; col < Game.rowCells; col++) {
                track.cellTiles[cellPos] = 0;
                track.cellOffsetX[cellPos] = 0;
                track.cellOffsetY[cellPos] = 0;
                cellPos++;
            }
            int stateIdx = row * Game.rowCells;
            for (int c2 = 0; c2 < Game.rowCells; c2++) {
                // Index 3 set to -1 marks each cell's entity state as empty.
                track.entityStates[stateIdx][3] = -1;
                stateIdx++;
            }
            // Wrap the row index to stay inside the 150-row ring.
            if (++row >= 150) row = 0;
        }
        int drawIndex = track.drawCount;
        if (counts.length > 0) {
            // Each spawn spec is 9 ints; field 4 is a row offset from the start of this wave and
            // field 1 a type, -1 skipping placement. A spec is placed in the rightmost empty cell
            // of its row and skipped if the row is full.
            for (int s = 0; s < counts[variant]; s++) {
                int start;
                if ((start = track.visibleCount + spawnTable[variant][s * 9 + 4]) >= 150) start %= 150;
                int type;
                if ((type = spawnTable[variant][s * 9 + 1]) != -1) {
                    for (int col = Game.rowCells - 1; col >= 0; col--) {
                        int cellIdx = start * Game.rowCells + col;
                        if (track.cellTiles[cellIdx] == 0) {
                            int[] spec = spawnTable[variant]; int specIdx = s;
                            int[] spec1 = spec; TrackRenderer track1 = track;
                            int specPos = specIdx * 9;
                            // Sprite slots form a 100-entry ring; arrays are reused and
                            // overwritten when it wraps.
                            if (track1.sprites[track1.drawCount] == null) track1.sprites[track1.drawCount] = new int[9];
                            for (int field = 0; field < 9; field++) {
                                track1.sprites[track1.drawCount][field] = spec1[specPos];
                                specPos++;
                            }

                            int newSprite = track1.drawCount;
                            track1.drawCount++;
                            if (track1.drawCount >= 100) track1.drawCount %= 100;
                            // cell marker: flag bit, variant in bits 24-27, sprite slot below
                            track.cellTiles[cellIdx] = 268435456 | (variant << 24) + newSprite;
                            break;
                        }
                    }
                }
            }

            // Second pass walks the same sprites just added, from the first slot used, and sets
            // their parameters by sprite kind in field 0.
            int count = counts[variant]; int spriteIdx = drawIndex;
            TrackRenderer track1 = track; int sh;
            int spriteSlot = spriteIdx;
            for (int step = 0; step < count; step++) {
                sh = spriteSlot;
                TrackRenderer track2 = track1; int kind;
                switch (kind = track1.sprites[sh][0]) {
                    case 0:
                        int v = Game.tierOf(track1.getSpriteTimer(spriteSlot));
                        // While boosted, the tier kind is negated and its value forced to 1.
                        if (Game.boostLevel > 0) track1.setSpriteParams(spriteSlot, -Game.tierKinds[v], 1, Game.tierExtras[v]);
                        else track1.setSpriteParams(spriteSlot, Game.tierKinds[v], Game.tierValues[v], Game.tierExtras[v]);
                        break;
                    case 1:
                        int effect;
                        if ((effect = Game.pickEffect()) == -1) {
                            int unusedFlag = 1; sh = spriteSlot; TrackRenderer track3 = track1;
                            // No effect is available, so field 7 is set to -1.
                            track1.sprites[sh][7] = -1;
                        } else if (effect == 0) {
                            sh = Game.tierOf(track1.getSpriteTimer(spriteSlot));
                            if (Game.boostLevel > 0) track1.setSpriteParams(spriteSlot, -Game.tierKinds[sh], 1, Game.tierExtras[sh]);
                            else track1.setSpriteParams(spriteSlot, Game.tierKinds[sh], Game.tierValues[sh], Game.tierExtras[sh]);
                        } else if (effect == 26) track1.setSpriteParams(spriteSlot, 26, Game.effectValues[3][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect == 27) track1.setSpriteParams(spriteSlot, 27, Game.effectValues[1][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect >= 8 && effect <= 10) track1.setSpriteParams(spriteSlot, effect, Game.effectValues[3][track1.getSpriteRadius(spriteSlot)], 0);
                        else if (effect == 11) {
                            track1.setSpriteParams(spriteSlot, 11, Game.effectValues[2][track1.getSpriteRadius(spriteSlot)], 0);
                            // Effect 11 also sets the game-wide special flag.
                            Game.specialActive = true;
                        } else track1.setSpriteParams(spriteSlot, effect, Game.effectValues[0][track1.getSpriteRadius(spriteSlot)], 0);
                        break;
                    default:
                }

                if (++spriteSlot >= 100) spriteSlot %= 100;
            }
        }

        // visibleCount advances past the loaded rows, wrapping at 150.
        track.visibleCount += rowCount;
        if (track.visibleCount >= 150) track.visibleCount %= 150;
        Game.currentLevel = levelId;
    }

    public Wave() {}
}
