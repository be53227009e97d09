import javax.microedition.lcdui.Graphics;

public class AnimationSet {
    static int[] pixelBuffer;
    private static int[] pixelBufferAlt;
    private int entryCount;
    private byte[] frameIndexBytes;
    private byte[] frameCoordBytes;
    private short[] anchorX;
    private short[] anchorY;
    private short[] boxX;
    private short[] boxY;
    private byte[] pieceFlagsA;
    private byte[] pieceFlagsB;
    private short[] pieceRefs;
    private short[] pieceRefPairs;
    private byte[] pieceTypeBytes;
    private short[] frameParts;
    private short[] partOffsets;
    private byte[] packedBoxes8;
    private short[] packedBoxes16;
    private byte[] pieceExtra;
    private short[] pieceExtra2;
    private byte[] pieceMatrix8;
    private short[] pieceMatrix16;
    private short[] frameVertexStarts;
    private byte[] pieceColorBytes;
    private byte[] pieceAltBytes;
    private short[] partIndexes;
    private byte[] partFlags;
    private short[] partOffsetX;
    private short[] partOffsetY;
    private byte[] animBytes1;
    private byte[] animBytes2;
    private byte[] partLayers;
    private byte[] frameIds;
    private short[] frameRefs;
    private byte[] frameBytes2;
    private byte[] animFrameIndexes;
    private byte[] animFrameTimes;
    private short[] animOffsetXShorts;
    private short[] animOffsetYShorts;
    private byte[] animOffsetXBytes;
    private byte[] animOffsetYBytes;
    private byte[] animFrameFlags;
    private short[][] frameSlots;
    private short[][] frameSlots2;
    private byte[][] frameMaskRows;
    private int currentMapping;
    private byte[] paletteData;
    private short[] unusedShorts;
    private int[] paletteOffsets;
    private byte[][] moduleBytes;
    private int flags;
    private int[][][] pixelFrames;
    private byte[] cacheBytes;
    int layerCount;
    private int[] layerDepths;
    private int currentLayer;
    private boolean hasAlpha;
    private boolean hasSemiAlpha;
    private int renderFlags;
    private short formatCode;
    private int[] bitMaskA;
    private int[] bitShiftA;
    static int[] renderTarget;
    static int screenWidth = 360;
    static int screenHeight = 640;
    static int targetWidth;
    static int targetHeight;
    static int targetMode;
    static int clipOriginX;
    static int clipOriginY;
    static int clipWidth;
    static int clipHeight;
    private static int spare = 0;
    private int[][][] cacheInt3;
    private FrameImage[][] cacheFrames;
    private int[][][] cacheInts;
    private FrameImage[][][] cacheFrames3;
    private byte[][][] cacheBytes3;
    private static boolean smoothScaling;
    private static int[] mirrorMapA = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] mirrorMapX = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] mirrorMapY = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] mirrorMapDiag = {4, 5, 6, 7, 3, 2, 1, 0};
    private byte[] partTypes;
    private byte[] partParams;
    private byte[] partAuxBytes;
    private int[] partColors;
    private static int clipMinX;
    private static int clipMinY;
    private static int clipMaxX;
    private static int clipMaxY;
    static int[] scratchOut = new int[4];
    private static boolean gcEnabled = true;
    static boolean unusedFlagC = false;
    private boolean inDrawing;
    static char separator = '|';
    private int transparentIndex = -1;
    private static boolean unusedFlagA = false;
    private static boolean unusedFlagB = false;
    private static int unusedIntA = -1;
    private static int unusedIntB = -1;
    private int cacheSlot = -1;
    private static int[][] cacheOwnerIds;
    private static int[] cacheNextSlot;
    private static int[] cacheSizes;
    private static AnimationSet[][] cacheOwners;
    private int savedIndexA = -1;
    private int savedIndexB = -1;
    private static final boolean debugEnabled;
    private static int[] scratchIndices;
    private boolean hasLayout = false;
    private static int savedLayer;
    static int maxLineWidth;
    private static int textHeight;
    private boolean isClipped = false;
    private int lineHeight;
    private int lineAdvance;
    private int charSpacing;
    private int spaceWidth;
    private int extraSpacing = 0;
    private int ascentOffset;
    private boolean underlined = false;
    private boolean styleFlag = false;
    private byte[] unusedBytes = null;
    private int[][] glyphMap;
    private int glyphMapSize;
    private int scalePercent = -1;
    private static short[] wrapBuffer;
    private static int markStart;
    private static int markEnd;
    private static int limitEnd;
    private boolean initialized = false;
    private static int stateA;
    private static int stateB;
    private static int renderMode;
    private byte[][] frameBitmaps;
    private boolean enabledFlag = true;

    static {
        debugEnabled = false;
        scratchIndices = null;
        markStart = -1;
        markEnd = -1;
        limitEnd = -1;
        stateA = -1;
        stateB = -1;
        renderMode = 0;
    }

    final void releaseArrays() {
        anchorY = null;
        anchorX = null;
        boxX = null;
        boxY = null;
        partIndexes = null;
        frameParts = null;
        animFrameIndexes = null;
        frameIds = null;
        partOffsets = null;
        packedBoxes8 = null;
        packedBoxes16 = null;
        pieceExtra = null;
        pieceExtra2 = null;
        pieceMatrix8 = null;
        pieceMatrix16 = null;
        frameVertexStarts = null;
        pieceColorBytes = null;
        frameRefs = null;
        frameBytes2 = null;
        if (frameSlots != null) {
            for (int i = 0; i < frameSlots.length; i++) {
                frameSlots[i] = null;
            }
            frameSlots = null;
        }
        if (frameMaskRows != null) {
            for (int i = 0; i < frameMaskRows.length; i++) {
                frameMaskRows[i] = null;
            }
            frameMaskRows = null;
        }
        if (frameSlots2 != null) {
            for (int i = 0; i < frameSlots2.length; i++) {
                frameSlots2[i] = null;
            }
            frameSlots2 = null;
        }
        if (pixelFrames != null) {
            for (int i = 0; i < pixelFrames.length; i++) {
                pixelFrames[i] = null;
            }
            pixelFrames = null;
        }
        clearModuleCache();
    }

    final void load(byte[] data, int resourceId) {
        int colorKey = 0xFFFFFF;
        int offset = 0;
        if (data == null) {
            return;
        }
        try {
            if (gcEnabled) {
                System.gc();
            }
            // skip the two header bytes
            offset++;
            offset++;
            flags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16)
                    + ((data[offset++] & 0xFF) << 24);
            entryCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (entryCount > 0) {
                if ((flags & 0x20) != 0) {
                    anchorX = new short[entryCount];
                    anchorY = new short[entryCount];
                }
                boxX = new short[entryCount];
                boxY = new short[entryCount];
                int shapeCount = 0;
                int shapeValues = 0;
                short[][] shapeData = null;
                if ((flags & 4) != 0) {
                    partParams = new byte[entryCount];
                }
                boolean hasColor = false;
                boolean hasAnchor = false;
                boolean hasSize = false;
                for (int entry = 0; entry < entryCount; entry++) {
                    boolean hasArc = false;
                    boolean hasTriangle = false;
                    boolean hasGradient = false;
                    int type = data[offset] & 0xFF;
                    if (type == 0) {
                        offset++;
                        hasColor = false;
                        hasAnchor = true;
                        hasSize = true;
                        if ((flags & 4) != 0) {
                            partParams[entry] = data[offset++];
                        }
                    } else if (type == 255) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 1;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = true;
                    } else if (type == 254) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 2;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = true;
                    } else if (type == 253) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 5;
                        hasColor = false;
                        hasAnchor = false;
                        hasSize = true;
                    } else if (type == 252) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 3;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = true;
                        hasArc = true;
                    } else if (type == 251) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 4;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = true;
                        hasArc = true;
                    } else if (type == 250) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 6;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else if (type == 249) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 7;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else if (type == 248) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 8;
                        hasColor = true;
                        hasAnchor = false;
                        hasSize = true;
                        hasTriangle = false;
                    } else if (type == 247) {
                        offset++;
                        ensurePartArrays(entryCount);
                        partTypes[entry] = 9;
                        hasColor = true;
                        hasGradient = true;
                        hasAnchor = false;
                        hasSize = true;
                        hasTriangle = false;
                    }
                    if (hasColor) {
                        partColors[entry] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                    }
                    if (hasGradient) {
                        if (shapeData == null) {
                            shapeData = new short[entryCount][];
                        }
                        short[] gradient = new short[3];
                        int endColor = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        gradient[0] = (short) endColor;
                        gradient[1] = (short) (endColor >> 16);
                        gradient[2] = (short) data[offset++];
                        shapeData[entry] = gradient;
                        shapeCount++;
                        shapeValues += 3;
                    }
                    if (hasAnchor && (flags & 0x20) != 0) {
                        anchorX[entry] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        anchorY[entry] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    if (hasSize) {
                        if ((flags & 0x10) == 0) {
                            boxX[entry] = (short) (data[offset++] & 0xFF);
                            boxY[entry] = (short) (data[offset++] & 0xFF);
                        } else {
                            boxX[entry] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            boxY[entry] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                    }
                    if (hasArc) {
                        if (shapeData == null) {
                            shapeData = new short[entryCount][];
                        }
                        short[] arc = new short[2];
                        arc[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        arc[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        shapeData[entry] = arc;
                        shapeCount++;
                        shapeValues += 2;
                    }
                    if (hasTriangle) {
                        if (shapeData == null) {
                            shapeData = new short[entryCount][];
                        }
                        short[] triangle = new short[4];
                        triangle[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        triangle[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        triangle[2] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        triangle[3] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        shapeData[entry] = triangle;
                        shapeCount++;
                        shapeValues += 4;
                    }
                }
                if (shapeCount > 0) {
                    pieceRefs = new short[shapeValues];
                    pieceRefPairs = new short[shapeCount << 1];
                    int pair = 0;
                    short position = 0;
                    for (short entry = 0; entry < entryCount; entry++) {
                        int valueCount;
                        if (partTypes[entry] != 3 && partTypes[entry] != 4) {
                            if (partTypes[entry] != 6 && partTypes[entry] != 7) {
                                if (partTypes[entry] == 9) {
                                    valueCount = 3;
                                } else {
                                    valueCount = -1;
                                }
                            } else {
                                valueCount = 4;
                            }
                        } else {
                            valueCount = 2;
                        }
                        if (valueCount > 0) {
                            pieceRefPairs[pair << 1] = entry;
                            pieceRefPairs[(pair << 1) + 1] = position;
                            for (int value = 0; value < valueCount; value++) {
                                pieceRefs[position] = shapeData[entry][value];
                                position++;
                            }
                            shapeData[entry] = null;
                            pair++;
                        }
                    }
                }
            }
            int next = readAnims(readAnimFrames(readPartLists(readPartIndexes(offset, data), data), data), data);
            if (entryCount <= 0) {
                if (gcEnabled) {
                    System.gc();
                }
                return;
            }
            if ((flags & 0x1000000) != 0) {
                readLayers(next, data, colorKey);
            }
            currentMapping = -1;
            frameSlots = new short[16][];
            if ((flags & 0x1000) != 0) {
                int frameCount;
                if ((frameCount = getFrameCount()) > 0) {
                    int position = 0;
                    if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
                        packedBoxes8 = new byte[frameCount << 2];
                        for (int frame = 0; frame < frameCount; frame++) {
                            computeBoundsAt(scratchOut, frame, 0, 0, 0);
                            packedBoxes8[position++] = (byte) scratchOut[0];
                            packedBoxes8[position++] = (byte) scratchOut[1];
                            packedBoxes8[position++] = (byte) (scratchOut[2] - scratchOut[0]);
                            packedBoxes8[position++] = (byte) (scratchOut[3] - scratchOut[1]);
                        }
                    } else {
                        packedBoxes16 = new short[frameCount << 2];
                        for (int frame = 0; frame < frameCount; frame++) {
                            computeBoundsAt(scratchOut, frame, 0, 0, 0);
                            packedBoxes16[position++] = (short) scratchOut[0];
                            packedBoxes16[position++] = (short) scratchOut[1];
                            packedBoxes16[position++] = (short) (scratchOut[2] - scratchOut[0]);
                            packedBoxes16[position++] = (short) (scratchOut[3] - scratchOut[1]);
                        }
                    }
                }
            } else if ((renderFlags & 4) != 0) {
                renderFlags &= ~4;
            }
            if (gcEnabled) {
                System.gc();
            }
        } catch (Exception ex) {
            MathUtil.log("ASprite.Load()." + ex);
        }
    }

    private void ensurePartArrays(int count) {
        if (partTypes == null) {
            partTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                partTypes[i] = 0;
            }
        }
        if (partColors == null) {
            partColors = new int[count];
        }
    }

    private int readPartIndexes(int offset, byte[] data) {
        short count;
        if ((count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8))) > 0) {
            partIndexes = new short[count];
            partOffsetX = new short[count];
            partOffsetY = new short[count];
            partFlags = new byte[count];
            if ((flags & 0x4000) != 0) {
                partLayers = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                if ((flags & 0x100000) != 0) {
                    partIndexes[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                } else {
                    partIndexes[i] = (short) (data[offset++] & 0xFF);
                }
                if ((flags & 0x400) != 0) {
                    partOffsetX[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    partOffsetY[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                } else {
                    partOffsetX[i] = (short) data[offset++];
                    partOffsetY[i] = (short) data[offset++];
                }
                if ((flags & 0x4000) != 0) {
                    partLayers[i] = data[offset++];
                }
                partFlags[i] = data[offset++];
            }
        }
        return offset;
    }

    private int readPartLists(int offset, byte[] data) {
        if ((flags & 0x8000) != 0) {
            short count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if ((flags & 0x400) == 0) {
                pieceMatrix8 = new byte[count << 2];
                System.arraycopy(data, offset, pieceMatrix8, 0, count << 2);
                offset += count << 2;
            } else {
                pieceMatrix16 = new short[count << 2];
                int total = count << 2;
                for (int i = 0; i < total; i++) {
                    pieceMatrix16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }
        }
        short frameCount;
        if ((frameCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8))) > 0) {
            frameParts = new short[frameCount];
            partOffsets = new short[frameCount];
            if ((flags & 0x8000) != 0) {
                frameVertexStarts = new short[frameCount + 1];
            }
            short vertexTotal = 0;
            for (int i = 0; i < frameCount; i++) {
                if ((flags & 0x800) != 0) {
                    frameParts[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                } else {
                    frameParts[i] = (short) (data[offset++] & 0xFF);
                }
                partOffsets[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if ((flags & 0x8000) != 0) {
                    if ((flags & 0x8000) != 0) {
                        frameVertexStarts[i] = vertexTotal;
                        vertexTotal += data[offset++];
                    }
                }
            }
            if ((flags & 0x8000) != 0) {
                frameVertexStarts[frameVertexStarts.length - 1] = vertexTotal;
            }
            if ((flags & 0x1000) == 0) {
                int length = frameCount << 2;
                if ((flags & 0x400) == 0) {
                    packedBoxes8 = new byte[length];
                    for (int i = 0; i < length; i++) {
                        packedBoxes8[i] = data[offset++];
                    }
                } else {
                    packedBoxes16 = new short[length];
                    for (int i = 0; i < length; i++) {
                        packedBoxes16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                }
            }
        }
        return offset;
    }

    private int readAnimFrames(int offset, byte[] data) {
        short count;
        if ((count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8))) > 0) {
            animFrameIndexes = new byte[count];
            animFrameTimes = new byte[count];
            if ((flags & 0x40000) != 0) {
                animOffsetXShorts = new short[count];
                animOffsetYShorts = new short[count];
            } else {
                animOffsetXBytes = new byte[count];
                animOffsetYBytes = new byte[count];
            }
            animFrameFlags = new byte[count];
            for (int i = 0; i < count; i++) {
                animFrameIndexes[i] = data[offset++];
                animFrameTimes[i] = data[offset++];
                if ((flags & 0x40000) != 0) {
                    animOffsetXShorts[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    animOffsetYShorts[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                } else {
                    animOffsetXBytes[i] = data[offset++];
                    animOffsetYBytes[i] = data[offset++];
                }
                animFrameFlags[i] = data[offset++];
            }
        }
        return offset;
    }

    private int readAnims(int offset, byte[] data) {
        short count;
        if ((count = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8))) > 0) {
            frameIds = new byte[count];
            frameRefs = new short[count];
            for (int i = 0; i < count; i++) {
                frameIds[i] = data[offset++];
                frameRefs[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }
        }
        return offset;
    }

    final void releaseCaches() {
        cacheBytes = null;
        pixelFrames = null;
        paletteData = null;
        paletteOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    final int getAnimFrameTime(int anim, int frame) {
        return animFrameTimes[frameRefs[anim] + frame] & 0xFF;
    }

    final int getAnimFrameFlags(int anim, int frame) {
        return animFrameFlags[frameRefs[anim] + frame] & 0xF;
    }

    final int getAnimFrameCount(int anim) {
        return frameIds[anim] & 0xFF;
    }

    private int getPartType(int module) {
        if (partTypes != null) {
            return partTypes[module];
        }
        return 0;
    }

    private int getBoxX(int module) {
        return boxX[module] & 0xFFFF;
    }

    private int getBoxY(int module) {
        return boxY[module] & 0xFFFF;
    }

    private int getAnimOffsetX(int index) {
        if ((flags & 0x40000) != 0) {
            return animOffsetXShorts[index];
        }
        return animOffsetXBytes[index];
    }

    final int getAnimOffsetXAt(int anim, int frame) {
        return getAnimOffsetX(frameRefs[anim] + frame);
    }

    private int getAnimOffsetY(int index) {
        if ((flags & 0x40000) != 0) {
            return animOffsetYShorts[index];
        }
        return animOffsetYBytes[index];
    }

    final int getAnimOffsetYAt(int anim, int frame) {
        return getAnimOffsetY(frameRefs[anim] + frame);
    }

    final int getPartWidth(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return packedBoxes8[(frame << 2) + 2] & 0xFF;
        }
        return packedBoxes16[(frame << 2) + 2] & 0xFFFF;
    }

    final int getPartHeight(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return packedBoxes8[(frame << 2) + 3] & 0xFF;
        }
        return packedBoxes16[(frame << 2) + 3] & 0xFFFF;
    }

    final int getPartX(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return packedBoxes8[frame << 2];
        }
        return packedBoxes16[frame << 2];
    }

    final int getPartY(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return packedBoxes8[(frame << 2) + 1];
        }
        return packedBoxes16[(frame << 2) + 1];
    }

    private int getPartIndex(int slot) {
        return partIndexes[slot];
    }

    private int getChildPartIndex(int frame, int child) {
        return getPartIndex(getChildSlot(frame, child));
    }

    private int getPartFlags(int slot) {
        return partFlags[slot] & 0xFF;
    }

    private int getChildPartFlags(int frame, int child) {
        return getPartFlags(getChildSlot(frame, child));
    }

    private int getChildSlot(int frame, int child) {
        return partOffsets[frame] + child;
    }

    private int getChildOffsetX(int frame, int child) {
        short slot = partOffsets[frame];
        return partOffsetX[slot];
    }

    final int getChildOffsetY(int frame, int child) {
        int slot = partOffsets[frame] + child;
        return partOffsetY[slot];
    }

    final int getAnimFrame(int anim, int frame) {
        int index = frameRefs[anim] + frame;
        return (animFrameIndexes[index] & 0xFF) | (animFrameFlags[index] & 0xC0) << 2;
    }

    final void computeBounds(int[] bounds, int anim, int frame, int x, int y, int unused) {
        clipMinX = Integer.MAX_VALUE;
        clipMinY = Integer.MAX_VALUE;
        clipMaxX = Integer.MIN_VALUE;
        clipMaxY = Integer.MIN_VALUE;
        renderMode = 1;
        drawAnimFrame(null, anim, frame, x, y, 0);
        renderMode = 0;
        bounds[0] = clipMinX;
        bounds[1] = clipMinY;
        bounds[2] = clipMaxX;
        bounds[3] = clipMaxY;
    }

    final void computeBoundsAt(int[] bounds, int frame, int x, int y, int unused) {
        clipMinX = Integer.MAX_VALUE;
        clipMinY = Integer.MAX_VALUE;
        clipMaxX = Integer.MIN_VALUE;
        clipMaxY = Integer.MIN_VALUE;
        renderMode = 1;
        drawFrame(null, frame, x, y, 0);
        renderMode = 0;
        bounds[0] = clipMinX;
        bounds[1] = clipMinY;
        bounds[2] = clipMaxX;
        bounds[3] = clipMaxY;
    }

    final Object getFrameData(int set, int layer) {
        if (layer >= 0 && layer < layerCount && pixelFrames != null && layer < pixelFrames[set].length) {
            return pixelFrames[set][layer];
        }
        return null;
    }

    final int getAnimCount() {
        if (frameIds == null) {
            return 0;
        }
        return frameIds.length;
    }

    final int getFrameCount() {
        if (frameParts == null) {
            return 0;
        }
        return frameParts.length;
    }

    final int countLeafParts(int frame) {
        short count = frameParts[frame];
        int total = count;
        for (int i = 0; i < count; i++) {
            int child = getChildPartIndex(frame, i);
            if ((getChildPartFlags(frame, i) & 0x10) != 0) {
                total = total - 1 + countLeafParts(child);
            }
        }
        return total;
    }

    private int getPaletteOffset(int module) {
        if (paletteOffsets != null) {
            return paletteOffsets[module];
        }
        return -1;
    }

    final int getVertexCount(int frame) {
        if (frameVertexStarts != null) {
            return frameVertexStarts[frame + 1] - frameVertexStarts[frame];
        }
        return 0;
    }

    final void getVertex(int frame, int vertex, int[] out, int unused) {
        if (frameVertexStarts != null && out != null) {
            short start = frameVertexStarts[frame];
            short end = frameVertexStarts[frame + 1];
            int count;
            if ((count = end - start) > 0 && vertex < count) {
                int index = start + vertex << 2;
                if ((flags & 0x400) != 0) {
                    if (pieceMatrix16 != null) {
                        out[0] = pieceMatrix16[index];
                        out[1] = pieceMatrix16[index + 1];
                        out[2] = pieceMatrix16[index + 2] & 0xFFFF;
                        out[3] = pieceMatrix16[index + 3] & 0xFFFF;
                        return;
                    }
                } else if (pieceMatrix8 != null) {
                    out[0] = pieceMatrix8[index];
                    out[1] = pieceMatrix8[index + 1];
                    out[2] = pieceMatrix8[index + 2] & 0xFF;
                    out[3] = pieceMatrix8[index + 3] & 0xFF;
                }
                return;
            }
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
        }
    }

    static int[] getScratchBuffer(int[] inUse) {
        if (inUse != null && inUse == pixelBuffer) {
            if (inUse != null && inUse == pixelBufferAlt) {
                return null;
            }
            if (pixelBufferAlt == null) {
                pixelBufferAlt = new int[65000];
            }
            return pixelBufferAlt;
        }
        if (pixelBuffer == null) {
            pixelBuffer = new int[65000];
        }
        return pixelBuffer;
    }

    final int getLayerCount() {
        return layerCount;
    }

    final void setCacheMode(boolean enabled) {
        if (enabled) {
            renderFlags |= 1;
            return;
        }
        renderFlags &= ~1;
    }

    static void blitTransformed(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int[] src,
            int srcWidth, int srcHeight, int transform, int copyMode, int keyColor) {
        if (srcWidth > 0 && srcHeight > 0) {
            if ((transform & 4) != 0) {
                int swap = srcWidth;
                srcWidth = srcHeight;
                srcHeight = swap;
            }
            int left = x > 0 ? x : 0;
            int right = x + srcWidth < dstWidth ? x + srcWidth : dstWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + srcHeight < dstHeight ? y + srcHeight : dstHeight;
            int clipLeft = left > clipOriginX ? left : clipOriginX;
            int clipRight = right < clipOriginX + clipWidth ? right : clipOriginX + clipWidth;
            int clipTop = top > clipOriginY ? top : clipOriginY;
            int clipBottom = bottom < clipOriginY + clipHeight ? bottom : clipOriginY + clipHeight;
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int cols = clipRight - clipLeft;
                int rows = clipBottom - clipTop;
                int srcSkip = srcWidth - cols;
                int dstStep = 0;
                int dstSkip = 0;
                int dstIndex = 0;
                int srcIndex = 0;
                int mode;
                if (((mode = transform & 7) & 4) != 0) {
                    int swap = cols;
                    cols = rows;
                    rows = swap;
                    int swapSize = srcWidth;
                    srcWidth = srcHeight;
                    srcHeight = swapSize;
                    srcSkip = srcWidth - cols;
                }
                if (mode == 0) {
                    dstStep = 1;
                    dstSkip = dstWidth - cols;
                    dstIndex = clipTop * dstWidth + clipLeft - 1;
                    srcIndex = (clipTop - y) * srcWidth + (clipLeft - x) - 1;
                } else if (mode == 1) {
                    dstStep = -1;
                    dstSkip = dstWidth + cols;
                    dstIndex = clipTop * dstWidth + clipRight;
                    srcIndex = (clipTop - y) * srcWidth + (srcWidth - (clipRight - x)) - 1;
                } else if (mode == 2) {
                    dstStep = 1;
                    dstSkip = -(dstWidth + cols);
                    dstIndex = (clipBottom - 1) * dstWidth + clipLeft - 1;
                    srcIndex = (srcHeight - (clipBottom - y)) * srcWidth + (clipLeft - x) - 1;
                } else if (mode == 3) {
                    dstStep = -1;
                    dstSkip = -(dstWidth - cols);
                    dstIndex = (clipBottom - 1) * dstWidth + clipRight;
                    srcIndex = (srcHeight - (clipBottom - y)) * srcWidth + (srcWidth - (clipRight - x)) - 1;
                } else if (mode == 4) {
                    dstStep = dstWidth;
                    dstSkip = -(dstWidth * cols) - 1;
                    dstIndex = (clipTop - 1) * dstWidth + clipRight - 1;
                    srcIndex = (srcHeight - (clipRight - x)) * srcWidth + (clipTop - y) - 1;
                } else if (mode == 5) {
                    dstStep = -dstWidth;
                    dstSkip = dstWidth * cols - 1;
                    dstIndex = clipBottom * dstWidth + clipRight - 1;
                    srcIndex = (srcHeight - (clipRight - x)) * srcWidth + (srcWidth - (clipBottom - y)) - 1;
                } else if (mode == 6) {
                    dstStep = dstWidth;
                    dstSkip = -(dstWidth * cols) + 1;
                    dstIndex = (clipTop - 1) * dstWidth + clipLeft;
                    srcIndex = (clipLeft - x) * srcWidth + (clipTop - y) - 1;
                } else if (mode == 7) {
                    dstStep = -dstWidth;
                    dstSkip = dstWidth * cols + 1;
                    dstIndex = clipBottom * dstWidth + clipLeft;
                    srcIndex = (clipLeft - x) * srcWidth + (srcWidth - (clipBottom - y)) - 1;
                }
                int row = rows;
                if (copyMode == 0) {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            dst[dstIndex] = src[srcIndex];
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (copyMode == 1) {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            if ((src[srcIndex] & 0xFF000000) != 0) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (blendMode == 0) {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            int alpha;
                            if ((alpha = src[srcIndex] >>> 24) == 255) {
                                dst[dstIndex] = src[srcIndex];
                                continue;
                            }
                            if (alpha != 0) {
                                int redBlue = dst[dstIndex] & 0xFF00FF;
                                int blended = 0xFF000000 | redBlue + (((src[srcIndex] & 0xFF00FF) - redBlue) * alpha >> 8) & 0xFF00FF;
                                int green = dst[dstIndex] & 0xFF00;
                                dst[dstIndex] = blended | green + (((src[srcIndex] & 0xFF00) - green) * alpha >> 8) & 0xFF00;
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else if (copyMode == 3) {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            if (src[srcIndex] != keyColor) {
                                dst[dstIndex] = src[srcIndex];
                            }
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                } else {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            dstIndex += dstStep;
                            srcIndex++;
                            int dstAlpha = dst[dstIndex] >>> 24;
                            int srcAlpha = src[srcIndex] >>> 24;
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha != 0) {
                                    if (dstAlpha == 255) {
                                        int redBlue = dst[dstIndex] & 0xFF00FF;
                                        int blended = 0xFF000000 | redBlue + (((src[srcIndex] & 0xFF00FF) - redBlue) * srcAlpha >> 8) & 0xFF00FF;
                                        int green = dst[dstIndex] & 0xFF00;
                                        dst[dstIndex] = blended | green + (((src[srcIndex] & 0xFF00) - green) * srcAlpha >> 8) & 0xFF00;
                                        continue;
                                    }
                                    int outAlpha;
                                    if ((outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8) == 0) {
                                        dst[dstIndex] = 0;
                                        continue;
                                    }
                                    int weight = (255 - srcAlpha) * dstAlpha;
                                    int red = ((src[srcIndex] >> 16 & 0xFF) * srcAlpha + (weight * (dst[dstIndex] >> 16 & 0xFF) >> 8)) / outAlpha;
                                    int green = ((src[srcIndex] >> 8 & 0xFF) * srcAlpha + (weight * (dst[dstIndex] >> 8 & 0xFF) >> 8)) / outAlpha;
                                    int blue = ((src[srcIndex] & 0xFF) * srcAlpha + (weight * (dst[dstIndex] & 0xFF) >> 8)) / outAlpha;
                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }
                                    dst[dstIndex] = outAlpha << 24 | red << 16 | green << 8 | blue;
                                }
                                continue;
                            }
                            dst[dstIndex] = src[srcIndex];
                        }
                        dstIndex += dstSkip;
                        srcIndex += srcSkip;
                    }
                }
            }
        }
    }

    static void fillRect(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int width, int height,
            int color) {
        if (width > 0 && height > 0) {
            int left = x > 0 ? x : 0;
            int right = x + width < dstWidth ? x + width : dstWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + height < dstHeight ? y + height : dstHeight;
            int clipLeft = left > clipOriginX ? left : clipOriginX;
            int clipRight = right < clipOriginX + clipWidth ? right : clipOriginX + clipWidth;
            int clipTop = top > clipOriginY ? top : clipOriginY;
            int clipBottom = bottom < clipOriginY + clipHeight ? bottom : clipOriginY + clipHeight;
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int alpha;
                if ((alpha = color >>> 24) == 0) {
                    return;
                }
                int cols = clipRight - clipLeft;
                int rows = clipBottom - clipTop;
                int skip = dstWidth - cols;
                int index = clipTop * dstWidth + clipLeft - 1;
                int row = rows;
                if (alpha == 255) {
                    while (--row >= 0) {
                        int col = cols;
                        while (--col >= 0) {
                            index++;
                            dst[index] = color;
                        }
                        index += skip;
                    }
                } else {
                    int colorRedBlue = color & 0xFF00FF;
                    int colorGreen = color & 0xFF00;
                    int inverse = 255 - alpha;
                    if (blendMode == 0) {
                        while (--row >= 0) {
                            int col = cols;
                            while (--col >= 0) {
                                index++;
                                dst[index] = 0xFF000000 | colorRedBlue + (((dst[index] & 0xFF00FF) - colorRedBlue) * inverse >> 8) & 0xFF00FF
                                        | colorGreen + (((dst[index] & 0xFF00) - colorGreen) * inverse >> 8) & 0xFF00;
                            }
                            index += skip;
                        }
                    } else {
                        while (--row >= 0) {
                            int col = cols;
                            while (--col >= 0) {
                                index++;
                                int dstAlpha;
                                if ((dstAlpha = dst[index] >>> 24) == 0) {
                                    dst[index] = color;
                                    continue;
                                }
                                if (dstAlpha == 255) {
                                    dst[index] = 0xFF000000 | colorRedBlue + (((dst[index] & 0xFF00FF) - colorRedBlue) * inverse >> 8) & 0xFF00FF
                                            | colorGreen + (((dst[index] & 0xFF00) - colorGreen) * inverse >> 8) & 0xFF00;
                                    continue;
                                }
                                int outAlpha;
                                if ((outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8) == 0) {
                                    dst[index] = 0;
                                    continue;
                                }
                                int weight = (255 - alpha) * dstAlpha;
                                int red = ((color >> 16 & 0xFF) * alpha + (weight * (dst[index] >> 16 & 0xFF) >> 8)) / outAlpha;
                                int green = ((color >> 8 & 0xFF) * alpha + (weight * (dst[index] >> 8 & 0xFF) >> 8)) / outAlpha;
                                int blue = ((color & 0xFF) * alpha + (weight * (dst[index] & 0xFF) >> 8)) / outAlpha;
                                if (red > 255) {
                                    red = 255;
                                }
                                if (green > 255) {
                                    green = 255;
                                }
                                if (blue > 255) {
                                    blue = 255;
                                }
                                dst[index] = outAlpha << 24 | red << 16 | green << 8 | blue;
                            }
                            index += skip;
                        }
                    }
                }
            }
        }
    }

    static void drawRectOutline(int[] dst, int dstWidth, int dstHeight, int blendMode, int x, int y, int width,
            int height, int color) {
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y, x + width, y, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y, x, y + height, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x + width, y, x + width, y + height, color);
        drawLine(dst, dstWidth, dstHeight, blendMode, x, y + height, x + width, y + height, color);
    }

    static void drawLine(int[] dst, int dstWidth, int dstHeight, int blendMode, int x1, int y1, int x2, int y2,
            int color) {
        int alpha;
        if ((alpha = color >>> 24) == 0) {
            return;
        }
        int minX = clipOriginX > 0 ? clipOriginX : 0;
        int maxX = clipOriginX + clipWidth < dstWidth ? clipOriginX + clipWidth : dstWidth;
        int minY = clipOriginY > 0 ? clipOriginY : 0;
        int maxY = clipOriginY + clipHeight < dstHeight ? clipOriginY + clipHeight : dstHeight;
        maxX--;
        maxY--;
        if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                && (y1 < y2 ? y1 : y2) <= maxY) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            boolean steep = false;
            if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                steep = true;
                int swap = x1;
                x1 = y1;
                y1 = swap;
                swap = x2;
                x2 = y2;
                y2 = swap;
                swap = minX;
                minX = minY;
                minY = swap;
                swap = maxX;
                maxX = maxY;
                maxY = swap;
            }
            if (x1 > x2) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
            }
            int deltaX = x2 - x1;
            int deltaY = y2 - y1 < 0 ? -(y2 - y1) : y2 - y1;
            int error = deltaX / 2;
            int stepY = y1 < y2 ? 1 : -1;
            if (x1 < minX) {
                for (int x = x1; x < minX; x++) {
                    if ((error -= deltaY) < 0) {
                        y1 += stepY;
                        error += deltaX;
                    }
                }
                x1 = minX;
            }
            while (y1 < minY || y1 > maxY) {
                x1++;
                if ((error -= deltaY) < 0) {
                    y1 += stepY;
                    error += deltaX;
                }
            }
            int endX = x2 < maxX ? x2 : maxX;
            int remaining = endX - (x1 - 1);
            int index;
            int step;
            int rowStep;
            if (steep) {
                index = x1 * dstWidth + y1;
                step = dstWidth;
                rowStep = stepY;
            } else {
                index = y1 * dstWidth + x1;
                step = 1;
                rowStep = stepY > 0 ? dstWidth : -dstWidth;
            }
            if (alpha == 255) {
                while (--remaining >= 0) {
                    dst[index] = color;
                    index += step;
                    if ((error -= deltaY) < 0) {
                        y1 += stepY;
                        index += rowStep;
                        error += deltaX;
                        if (y1 >= minY) {
                            if (y1 > maxY) {
                                return;
                            }
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
            if (blendMode == 0) {
                while (--remaining >= 0) {
                    int redBlue = dst[index] & 0xFF00FF;
                    int blended = 0xFF000000 | redBlue + (((color & 0xFF00FF) - redBlue) * alpha >> 8) & 0xFF00FF;
                    int green = dst[index] & 0xFF00;
                    dst[index] = blended | green + (((color & 0xFF00) - green) * alpha >> 8) & 0xFF00;
                    index += step;
                    if ((error -= deltaY) >= 0) {
                        continue;
                    }
                    y1 += stepY;
                    index += rowStep;
                    error += deltaX;
                    if (y1 < minY || y1 > maxY) {
                        break;
                    }
                }
                return;
            }
            while (--remaining >= 0) {
                int dstAlpha;
                if ((dstAlpha = dst[index] >>> 24) == 0) {
                    dst[index] = color;
                } else if (dstAlpha == 255) {
                    int redBlue = dst[index] & 0xFF00FF;
                    int blended = 0xFF000000 | redBlue + (((color & 0xFF00FF) - redBlue) * alpha >> 8) & 0xFF00FF;
                    int green = dst[index] & 0xFF00;
                    dst[index] = blended | green + (((color & 0xFF00) - green) * alpha >> 8) & 0xFF00;
                } else {
                    int outAlpha;
                    if ((outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8) == 0) {
                        dst[index] = 0;
                    } else {
                        int weight = (255 - alpha) * dstAlpha;
                        int red = ((color >> 16 & 0xFF) * alpha + (weight * (dst[index] >> 16 & 0xFF) >> 8)) / outAlpha;
                        int green = ((color >> 8 & 0xFF) * alpha + (weight * (dst[index] >> 8 & 0xFF) >> 8)) / outAlpha;
                        int blue = ((color & 0xFF) * alpha + (weight * (dst[index] & 0xFF) >> 8)) / outAlpha;
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        dst[index] = outAlpha << 24 | red << 16 | green << 8 | blue;
                    }
                }
                index += step;
                if ((error -= deltaY) < 0) {
                    y1 += stepY;
                    index += rowStep;
                    error += deltaX;
                    if (y1 >= minY && y1 <= maxY) {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    private int readPalettePixels(int offset, byte[] data, int format, int colorCount, int set) {
        for (int layer = 0; layer < layerCount; layer++) {
            pixelFrames[set][layer] = new int[colorCount];
            int[] palette = pixelFrames[set][layer];
            if (format == -30584) {
                for (int i = 0; i < colorCount; i++) {
                    int argb;
                    if (((argb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                            + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24)) & 0xFF000000) != 0xFF000000) {
                        hasAlpha = true;
                        if ((argb & 0xFF000000) != 0) {
                            hasSemiAlpha = true;
                        }
                    }
                    palette[i] = argb;
                }
            } else if (format == 17476) {
                for (int i = 0; i < colorCount; i++) {
                    short argb;
                    if (((argb = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8))) & 0xF000) != 0xF000) {
                        hasAlpha = true;
                        if ((argb & 0xF000) != 0) {
                            hasSemiAlpha = true;
                        }
                    }
                    palette[i] = (argb & 0xF000) << 16 | (argb & 0xF000) << 12 | (argb & 0xF00) << 12 | (argb & 0xF00) << 8
                            | (argb & 0xF0) << 8 | (argb & 0xF0) << 4 | (argb & 0xF) << 4 | argb & 0xF;
                }
            } else if (format == 21781) {
                for (int i = 0; i < colorCount; i++) {
                    short argb = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    int alpha = 0xFF000000;
                    if ((argb & 0x8000) != 0x8000) {
                        alpha = 0;
                        hasAlpha = true;
                    }
                    int color;
                    if ((color = alpha | (argb & 0x7C00) << 9 | (argb & 0x3E0) << 6 | (argb & 0x1F) << 3) == 0xF800F8) {
                        color = 0xFF00FF;
                    }
                    palette[i] = color;
                }
            } else if (format == 25861) {
                for (int i = 0; i < colorCount; i++) {
                    short rgb = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    int alpha = 0xFF000000;
                    if ((rgb & 0xFFFF) == 0xF81F) {
                        alpha = 0;
                        hasAlpha = true;
                    }
                    int color;
                    if ((color = alpha | (rgb & 0xF800) << 8 | (rgb & 0x7E0) << 5 | (rgb & 0x1F) << 3) == 0xF800F8) {
                        color = 0xFF00FF;
                    }
                    palette[i] = color;
                }
            } else if (format == -30712) {
                hasSemiAlpha = false;
                for (int i = 0; i < colorCount; i++) {
                    int color;
                    if ((color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                            + ((data[offset++] & 0xFF) << 16)) == 0xFF00FF) {
                        hasAlpha = true;
                    } else {
                        color |= 0xFF000000;
                    }
                    palette[i] = color;
                }
            }
        }
        return offset;
    }

    private int readLayers(int offset, byte[] data, int colorKey) {
        if ((flags & 0x1000000) != 0) {
            if (offset >= data.length) {
                return offset;
            }
            short format = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            byte setCount = 1;
            if ((flags & 0x40000000) != 0) {
                setCount = data[offset++];
            }
            if (layerDepths == null) {
                layerDepths = new int[setCount];
            }
            for (int set = 0; set < setCount; set++) {
                layerCount = data[offset++] & 0xFF;
                int colorCount;
                if ((colorCount = data[offset++] & 0xFF) == 0) {
                    colorCount = 256;
                }
                layerDepths[set] = colorCount;
                allocateLayers(setCount);
                offset = readPalettePixels(offset, data, format, colorCount, set);
            }
            formatCode = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (formatCode == -23978) {
                hasAlpha = true;
                hasSemiAlpha = true;
            }
            if (formatCode == 25840 || formatCode == -22976) {
                if (bitMaskA == null) {
                    bitMaskA = new int[setCount];
                    bitShiftA = new int[setCount];
                }
                for (int set = 0; set < setCount; set++) {
                    int remaining = layerDepths[set] - 1;
                    bitMaskA[set] = 1;
                    bitShiftA[set] = 0;
                    while (remaining != 0) {
                        remaining >>= 1;
                        bitMaskA[set] <<= 1;
                        bitShiftA[set]++;
                    }
                    bitMaskA[set]--;
                }
            }
            if (entryCount > 0) {
                paletteOffsets = new int[entryCount];
                int total = 0;
                int start = offset;
                for (int module = 0; module < entryCount; module++) {
                    int size;
                    if ((flags & 0x80) != 0) {
                        size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16)
                                + ((data[offset++] & 0xFF) << 24);
                    } else {
                        size = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    paletteOffsets[module] = total;
                    total += size;
                    offset += size;
                }
                offset = start;
                paletteData = new byte[total];
                for (int module = 0; module < entryCount; module++) {
                    int size;
                    if ((flags & 0x80) != 0) {
                        size = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16)
                                + ((data[offset++] & 0xFF) << 24);
                    } else {
                        size = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    System.arraycopy(data, offset, paletteData, getPaletteOffset(module), size);
                    offset += size;
                }
            }
        }
        return offset;
    }

    static void initCaches(int unused) {
        cacheOwnerIds = new int[3][];
        cacheOwners = new AnimationSet[3][];
        cacheNextSlot = new int[3];
        cacheSizes = new int[3];
    }

    static void initCache(int unusedA, int unusedB) {
        cacheSizes[1] = 100;
        cacheOwnerIds[1] = new int[100];
        cacheOwners[1] = new AnimationSet[100];
        for (int i = 0; i < cacheOwnerIds[1].length; i++) {
            cacheOwnerIds[1][i] = -1;
        }
    }

    final void setCacheSlot(int cacheSlot) {
        this.cacheSlot = cacheSlot;
        if ((renderFlags & 1) != 0) {
            if (cacheInt3 == null) {
                cacheInt3 = new int[layerCount][][];
                for (int i = 0; i < layerCount; i++) {
                    cacheInt3[i] = new int[entryCount][];
                }
            }
        } else if (cacheFrames == null) {
            cacheFrames = new FrameImage[layerCount][];
            for (int i = 0; i < layerCount; i++) {
                cacheFrames[i] = new FrameImage[entryCount];
            }
        }
    }

    final void clearCacheSlot() {
        if (cacheSlot >= 0) {
            for (int i = 0; i < cacheSizes[cacheSlot]; i++) {
                if (cacheOwners[cacheSlot][i] == this) {
                    int owner = cacheOwnerIds[cacheSlot][i];
                    int layer = owner >> 24;
                    int module = owner & 0xFFFFFF;
                    cacheOwners[cacheSlot][i] = null;
                    if ((renderFlags & 1) != 0) {
                        cacheInt3[layer][module] = null;
                    } else {
                        cacheFrames[layer][module] = null;
                    }
                }
            }
        }
    }

    private final void cacheFrame(int module, Object image) {
        if (cacheSlot >= 0) {
            if ((renderFlags & 1) != 0) {
                if (cacheInt3[currentLayer][module] != null) {
                    return;
                }
            } else if (cacheFrames[currentLayer][module] != null) {
                return;
            }
            int slot = cacheNextSlot[cacheSlot];
            int owner = cacheOwnerIds[cacheSlot][slot];
            int ownerLayer = owner >> 24;
            int ownerModule = owner & 0xFFFFFF;
            AnimationSet previous;
            if (owner >= 0 && (previous = cacheOwners[cacheSlot][slot]) != null) {
                if ((renderFlags & 1) != 0) {
                    previous.cacheInt3[ownerLayer][ownerModule] = null;
                } else {
                    previous.cacheFrames[ownerLayer][ownerModule] = null;
                }
            }
            cacheOwnerIds[cacheSlot][slot] = (module & 0xFFFFFF) + (currentLayer << 24);
            cacheOwners[cacheSlot][slot] = this;
            cacheNextSlot[cacheSlot] = (cacheNextSlot[cacheSlot] + 1) % cacheSizes[cacheSlot];
            if ((renderFlags & 1) != 0) {
                if (cacheInt3[currentLayer][module] == null || cacheInt3[currentLayer][module].length != 0) {
                    cacheInt3[currentLayer][module] = new int[0];
                }
                System.arraycopy((int[]) image, 0, cacheInt3[currentLayer][module], 0, 0);
                return;
            }
            cacheFrames[currentLayer][module] = (FrameImage) image;
        }
    }

    final boolean applyTint(int amount, int sourceLayer, int color, int targetLayer, boolean unused) {
        boolean transparent = false;
        int[] source = (int[]) getFrameData(0, sourceLayer);
        int[] target = (int[]) getFrameData(0, targetLayer);
        int index = layerDepths[0];
        int tintRedBlue = (color & 0xFF00FF) * amount;
        int tintGreen = (color >> 8 & 0xFF00FF) * amount;
        int keep = 256 - amount;
        while (--index >= 0) {
            if ((source[index] & 0xFFFFFF) == 0xFF00FF) {
                transparent = true;
                target[index] = 0xFF00FF;
                continue;
            }
            target[index] = (source[index] & 0xFF00FF) * keep + tintRedBlue >> 8 & 0xFF00FF;
            target[index] |= (source[index] >> 8 & 0xFF00FF) * keep + tintGreen & 0xFF00FF00;
            if ((target[index] & 0xFF000000) != 0xFF000000) {
                transparent = true;
            }
        }
        if (!transparent && !hasAlpha) {
            return false;
        }
        return true;
    }

    private int[] decodeModule(int module) {
        if (paletteOffsets != null && paletteData != null) {
            byte palette = partParams == null ? (byte) 0 : partParams[module];
            if (decodePixels(palette, paletteData, getPaletteOffset(module), getBoxX(module), getBoxY(module))) {
                return pixelBuffer;
            }
        }
        return null;
    }

    private boolean decodePixels(int paletteSet, byte[] data, int offset, int width, int height) {
        int out = 0;
        int total = width * height;
        if (pixelBuffer == null) {
            pixelBuffer = new int[65000];
        }
        int[] palette;
        if ((palette = (int[]) getFrameData(paletteSet, currentLayer)) == null) {
            return false;
        }
        if (formatCode == 25840) {
            while (out < total) {
                int value = data[offset++] & 0xFF;
                int color = palette[value & bitMaskA[paletteSet]];
                int run = value >> bitShiftA[paletteSet];
                while (run-- >= 0) {
                    pixelBuffer[out++] = color;
                }
            }
        } else if (formatCode == 10225) {
            while (out < total) {
                int value;
                if ((value = data[offset++] & 0xFF) > 127) {
                    int color = palette[data[offset++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixelBuffer[out++] = color;
                    }
                    continue;
                }
                pixelBuffer[out++] = palette[value];
            }
        } else if (formatCode == 22258) {
            offset--;
            out--;
            total--;
            while (out < total) {
                offset++;
                int count;
                if ((count = data[offset]) < 0) {
                    count += 128;
                    do {
                        out++;
                        offset++;
                        pixelBuffer[out] = palette[data[offset] & 0xFF];
                    } while (--count > 0);
                    continue;
                }
                offset++;
                int color = palette[data[offset] & 0xFF];
                do {
                    out++;
                    pixelBuffer[out] = color;
                } while (--count > 0);
            }
        } else if (formatCode == 5632) {
            int padded = total + ((total & 1) == 0 ? 0 : 2);
            int bytes = padded >> 1;
            while (--bytes >= 0) {
                byte value = data[offset++];
                pixelBuffer[out++] = palette[value >> 4 & 0xF];
                pixelBuffer[out++] = palette[value & 0xF];
            }
        } else if (formatCode == 1024) {
            int padded = total + ((total & 3) == 0 ? 0 : 4);
            int bytes = padded >> 2;
            while (--bytes >= 0) {
                byte value = data[offset++];
                pixelBuffer[out++] = palette[value >> 6 & 3];
                pixelBuffer[out++] = palette[value >> 4 & 3];
                pixelBuffer[out++] = palette[value >> 2 & 3];
                pixelBuffer[out++] = palette[value & 3];
            }
        } else if (formatCode == 512) {
            int padded = total + ((total & 7) == 0 ? 0 : 8);
            int bytes = padded >> 3;
            while (--bytes >= 0) {
                byte value = data[offset++];
                pixelBuffer[out++] = palette[value >> 7 & 1];
                pixelBuffer[out++] = palette[value >> 6 & 1];
                pixelBuffer[out++] = palette[value >> 5 & 1];
                pixelBuffer[out++] = palette[value >> 4 & 1];
                pixelBuffer[out++] = palette[value >> 3 & 1];
                pixelBuffer[out++] = palette[value >> 2 & 1];
                pixelBuffer[out++] = palette[value >> 1 & 1];
                pixelBuffer[out++] = palette[value & 1];
            }
        } else if (formatCode == 22018) {
            while (--total >= 0) {
                pixelBuffer[out++] = palette[data[offset++] & 0xFF];
            }
        } else if (formatCode == -23978) {
            while (out < total) {
                int count;
                if ((count = data[offset++] & 0xFF) > 127) {
                    count -= 128;
                    while (count-- > 0) {
                        pixelBuffer[out++] = palette[data[offset++] & 0xFF];
                    }
                    continue;
                }
                int color = palette[data[offset++] & 0xFF];
                while (count-- > 0) {
                    pixelBuffer[out++] = color;
                }
            }
            // second pass: run-length coded alpha channel
            int index = 0;
            while (index < total) {
                int value;
                if ((value = data[offset++] & 0xFF) == 254) {
                    int run = data[offset++] & 0xFF;
                    int alpha = data[offset++] & 0xFF;
                    while (run-- > 0) {
                        pixelBuffer[index] = alpha << 24 | pixelBuffer[index] & 0xFFFFFF;
                        index++;
                    }
                    continue;
                }
                pixelBuffer[index] = value << 24 | pixelBuffer[index] & 0xFFFFFF;
                index++;
            }
        }
        return true;
    }

    static void setSeparator(char unused) {
        separator = '|';
    }

    static final int getTextWidth() {
        return maxLineWidth;
    }

    final void setGlyphMap(int[] map) {
        glyphMapSize = map[0];
        glyphMap = new int[glyphMapSize][];
        int index = 1;
        for (int i = 0; i < glyphMapSize; i++) {
            glyphMap[i] = new int[2];
            glyphMap[i][0] = map[index++];
            glyphMap[i][1] = map[index++];
        }
        int position = index;
        while (position < map.length) {
            int bucket = map[position++];
            int extra = map[position++];
            int[] entries = new int[(extra << 1) + 2];
            entries[0] = glyphMap[bucket][0];
            entries[1] = glyphMap[bucket][1];
            for (int i = 0; i < extra; i++) {
                entries[(i << 1) + 2] = map[position++];
                entries[(i << 1) + 3] = map[position++];
            }
            glyphMap[bucket] = entries;
        }
        computeMetrics();
    }

    private int getGlyphIndex(int character) {
        if (glyphMap == null) {
            return 0;
        }
        int bucket = character % glyphMapSize;
        if (glyphMap[bucket][0] == character) {
            return glyphMap[bucket][1];
        }
        int index = 2;
        int length = glyphMap[bucket].length;
        for (; index < length && glyphMap[bucket][index] != character; index += 2) {
        }
        if (index >= length) {
            return 1;
        }
        return glyphMap[bucket][index + 1];
    }

    private void computeMetrics() {
        ascentOffset = -getChildOffsetY(0, 0);
        int baseline = getChildOffsetY(0, 1);
        lineHeight = ascentOffset + baseline;
        lineAdvance = getChildOffsetY(0, 2) - getChildOffsetY(0, 1);
        spaceWidth = getChildOffsetX(getGlyphIndex(32), 0);
    }

    final int getLineSpacing() {
        if (scalePercent >= 0) {
            return lineAdvance * scalePercent >> 8;
        }
        return lineAdvance;
    }

    final int getLineHeight() {
        if (scalePercent >= 0) {
            return lineHeight * scalePercent >> 8;
        }
        return lineHeight;
    }

    final int getSpaceWidth() {
        if (scalePercent >= 0) {
            return spaceWidth * scalePercent >> 8;
        }
        return spaceWidth;
    }

    private int getCharSpacing() {
        if (scalePercent >= 0) {
            return charSpacing * scalePercent >> 8;
        }
        return charSpacing;
    }

    final void setCharSpacing(int charSpacing) {
        this.charSpacing = charSpacing;
    }

    final int getLineHeightAlt() {
        if (scalePercent >= 0) {
            return lineHeight * scalePercent >> 8;
        }
        return lineHeight;
    }

    private static int getLineOffset(short[] lines, int line) {
        return lines[line * 3 + 1];
    }

    private static int getLineWidth(short[] lines, int line) {
        return lines[line * 3 + 2];
    }

    private static int getLineHeightAt(short[] lines, int line) {
        return lines[line * 3 + 3];
    }

    final short[] wrapText(String text, int maxWidth, int unused) {
        return wrapTextInternal(text, maxWidth, false);
    }

    final short[] wrapTextInternal(String text, int maxWidth, boolean breakAnywhere) {
        int length = text.length();
        // The count and three values for each line; a text of n characters has at most n + 1.
        if (wrapBuffer == null || wrapBuffer.length < 3 * length + 4) {
            wrapBuffer = new short[Math.max(300, 3 * length + 4)];
        }
        short lineWidth = 0;
        short position = 1;
        int lineMax = this.lineHeight;
        short breakIndex = 0;
        boolean breakBold = this.styleFlag;
        boolean hasBreak = false;
        short wordWidth = 0;
        boolean bold = this.styleFlag;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int charWidth = getCharWidth(getGlyphIndex(c));
            getGlyphIndex(c);
            int height = getLineHeightAlt();
            if (lineMax < height) {
                lineMax = height;
            }
            if (c != ' ' && c != separator) {
                if (c == '\\') {
                    i++;
                    if (text.charAt(i) == '^') {
                        bold = !bold;
                    }
                } else if (c == '\n') {
                    wrapBuffer[position++] = (short) i;
                    wrapBuffer[position++] = lineWidth;
                    wrapBuffer[position++] = (short) lineMax;
                    breakIndex = (short) i;
                    lineWidth = 0;
                    wordWidth = 0;
                    lineMax = this.lineHeight;
                } else {
                    if (c < ' ') {
                        if (c == '\u0001') {
                            i++;
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                    }
                    int advance = charWidth + getCharSpacing();
                    if (bold) {
                        advance++;
                    }
                    wordWidth += (short) advance;
                    if ((lineWidth += (short) advance) > maxWidth) {
                        boolean cutHere = breakAnywhere || !hasBreak;
                        if (cutHere) {
                            lineWidth -= (short) advance;
                            breakIndex = (short) (i - 1);
                        }
                        hasBreak = false;
                        for (int j = breakIndex; j >= 0
                                && (text.charAt(j) == ' ' || text.charAt(j) == '\n' || text.charAt(j) == separator); j--) {
                            if (text.charAt(j) == ' ') {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }
                        if (cutHere) {
                            breakBold = bold;
                            wordWidth = 0;
                        }
                        if (text.charAt(breakIndex) != '\n') {
                            wrapBuffer[position++] = (short) (breakIndex + 1);
                            wrapBuffer[position++] = (short) (lineWidth - wordWidth);
                            wrapBuffer[position++] = (short) lineMax;
                        }
                        lineWidth = 0;
                        lineMax = this.lineHeight;
                        i = breakIndex;
                        bold = breakBold;
                    }
                }
            } else {
                if (c == ' ') {
                    lineWidth += (short) getSpaceWidth();
                }
                breakIndex = (short) i;
                breakBold = bold;
                hasBreak = true;
                wordWidth = 0;
                if (lineWidth > maxWidth && !breakAnywhere) {
                    hasBreak = false;
                    for (int j = breakIndex; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == separator); j--) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }
                    for (; breakIndex < length
                            && (text.charAt(breakIndex) == ' ' || text.charAt(breakIndex) == separator); breakIndex++) {
                    }
                    i = --breakIndex;
                    bold = breakBold;
                    wrapBuffer[position++] = (short) (breakIndex + 1);
                    wrapBuffer[position++] = lineWidth;
                    wrapBuffer[position++] = (short) lineMax;
                    lineWidth = 0;
                    lineMax = this.lineHeight;
                }
            }
        }
        wrapBuffer[position++] = (short) length;
        wrapBuffer[position++] = lineWidth;
        wrapBuffer[position++] = (short) lineMax;
        wrapBuffer[0] = (short) (position / 3);
        return wrapBuffer;
    }

    final void drawWrappedLines(Graphics graphics, String text, short[] lines, int x, int y, int maxWidth,
            int maxLines, int anchor) {
        boolean reverse = false;
        int firstLine = 0;
        short lineCount = lines[0];
        if (maxLines == -1) {
            maxLines = lineCount;
        }
        if (firstLine + maxLines > lineCount) {
            maxLines = lineCount - firstLine;
        }
        int totalHeight = getLineHeightAt(lines, 0);
        for (int line = firstLine + 1; line < maxLines; line++) {
            totalHeight += getLineHeightAt(lines, line) + getLineSpacing();
        }
        if ((anchor & 0x20) != 0) {
            y -= totalHeight;
        } else if ((anchor & 2) != 0) {
            y -= totalHeight >> 1;
        }
        savedLayer = currentLayer;
        int clipTop = MathUtil.getClipY(graphics);
        int clipBottom = clipTop + MathUtil.getClipHeight(graphics);
        int top = clipTop - totalHeight;
        int bottom = clipBottom + totalHeight;
        int drawn = 0;
        if (reverse) {
            for (int line = lineCount - 1; line >= firstLine && drawn <= maxLines - 1; line--, drawn++) {
                markStart = line > 0 ? getLineOffset(lines, line - 1) : 0;
                markEnd = getLineOffset(lines, line);
                if (markStart < text.length() && text.charAt(markStart) == '\n') {
                    markStart++;
                }
                int lineX = x;
                int lineY = y;
                y += getLineSpacing() + getLineHeightAt(lines, line);
                if (lineY >= top) {
                    if (lineY > bottom) {
                        break;
                    }
                    if ((anchor & 0x2B) != 0) {
                        if (scalePercent >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(lines, line) * scalePercent >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(lines, line) * scalePercent >> 9);
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, line) >> 1);
                        }
                    }
                    drawTextInternal(graphics, text, lineX, lineY, 0, false);
                }
            }
        } else {
            for (int line = firstLine; line < lineCount && drawn <= maxLines - 1; line++, drawn++) {
                markStart = line > 0 ? getLineOffset(lines, line - 1) : 0;
                markEnd = getLineOffset(lines, line);
                if (markStart < text.length() && text.charAt(markStart) == '\n') {
                    markStart++;
                }
                y += line == 0 ? getLineHeightAt(lines, line) - lineHeight : getLineSpacing() + getLineHeightAt(lines, line);
                int lineX = x;
                int lineY = y;
                if (y >= top) {
                    if (lineY > bottom) {
                        break;
                    }
                    if ((anchor & 0x2B) != 0) {
                        if (scalePercent >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getLineWidth(lines, line) * scalePercent >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getLineWidth(lines, line) * scalePercent >> 9);
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getLineWidth(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getLineWidth(lines, line) >> 1);
                        }
                    }
                    drawTextInternal(graphics, text, lineX, lineY, 0, false);
                }
            }
        }
        markStart = -1;
        markEnd = -1;
        limitEnd = -1;
        currentLayer = savedLayer;
    }

    final void measureText(String text) {
        measureLines(text, null);
    }

    private void measureLines(String text, char[] chars) {
        if (text == null && chars == null) {
            return;
        }
        maxLineWidth = 0;
        textHeight = getLineHeightAlt();
        int width = 0;
        boolean isString = text != null;
        int start = markStart >= 0 ? markStart : 0;
        int end;
        if (isString) {
            end = markEnd >= 0 ? markEnd : text.length();
        } else {
            end = markEnd >= 0 ? markEnd : chars.length;
        }
        boolean bold = this.styleFlag;
        for (int i = start; i < end; i++) {
            char c;
            if ((c = isString ? text.charAt(i) : chars[i]) == '\\') {
                i++;
                if ((isString ? text.charAt(i) : chars[i]) == '^') {
                    bold = !bold;
                }
            } else {
                int glyph;
                if (c > ' ' && c != separator) {
                    glyph = getGlyphIndex(c);
                } else {
                    if (c == ' ' || c == separator) {
                        if (c == ' ') {
                            width += getSpaceWidth();
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += getSpaceWidth();
                        continue;
                    }
                    if (c == '\n') {
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        textHeight += getLineSpacing() + getLineHeightAlt();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = isString ? (int) text.charAt(i) : (int) chars[i];
                }
                int frame = glyph;
                if (glyph >= getFrameCount()) {
                    frame = 0;
                }
                width += getCharWidth(frame) + getCharSpacing();
                if (bold) {
                    width++;
                }
            }
        }
        if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (maxLineWidth > 0) {
            maxLineWidth -= getCharSpacing();
        }
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawTextInternal(graphics, text, x, y, anchor, true);
    }

    private void drawTextInternal(Graphics graphics, String text, int x, int y, int anchor, boolean saveLayer) {
        if (text != null) {
            int top;
            if (scalePercent >= 0) {
                top = y + (ascentOffset * scalePercent >> 8);
            } else {
                top = y + ascentOffset;
            }
            measureLines(text, null);
            if ((anchor & 0x2B) != 0) {
                if ((anchor & 8) != 0) {
                    x -= maxLineWidth;
                } else if ((anchor & 1) != 0) {
                    x -= maxLineWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    top -= textHeight;
                } else if ((anchor & 2) != 0) {
                    top -= textHeight >> 1;
                }
            }
            int penX = x;
            int penY = top;
            if (saveLayer) {
                savedLayer = currentLayer;
            }
            int start = markStart >= 0 ? markStart : 0;
            int end = markEnd >= 0 ? markEnd : text.length();
            if (limitEnd >= 0 && end > limitEnd) {
                end = limitEnd;
            }
            for (int i = start; i < end; i++) {
                char c;
                if ((c = text.charAt(i)) == '\\') {
                    i++;
                    char next;
                    if ((next = text.charAt(i)) == '_') {
                        underlined = !underlined;
                    } else if (next == '^') {
                        styleFlag = !styleFlag;
                    } else {
                        setLayer((next & 0xFF) - 48);
                    }
                } else if (c != separator) {
                    int glyph;
                    if (c > ' ') {
                        glyph = getGlyphIndex(c);
                    } else {
                        if (c == ' ') {
                            if (underlined) {
                                int underline = getGlyphIndex(95);
                                drawFrame(graphics, underline, penX + (getSpaceWidth() - getCharWidth(underline) >> 1), penY, 0);
                            }
                            penX += getSpaceWidth();
                            continue;
                        }
                        if (c == '\n') {
                            penX = x;
                            penY += getLineSpacing() + getLineHeightAlt();
                            continue;
                        }
                        if (c == '\u0001') {
                            i++;
                            char layer;
                            if ((layer = text.charAt(i)) < layerCount) {
                                setLayer(layer);
                            }
                            if (layer == '\u00ff') {
                                currentLayer = savedLayer;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = text.charAt(i);
                    }
                    int frame = glyph;
                    if (glyph >= getFrameCount()) {
                        frame = 0;
                    }
                    drawFrame(graphics, frame, penX, penY, 0);
                    if (underlined) {
                        int underline = getGlyphIndex(95);
                        drawFrame(graphics, underline, penX + (getCharWidth(frame) - getCharWidth(underline) >> 1), penY, 0);
                    }
                    if (styleFlag) {
                        penX++;
                        drawFrame(graphics, frame, penX, penY, 0);
                    }
                    penX += getCharWidth(frame) + getCharSpacing();
                }
            }
            if (saveLayer) {
                currentLayer = savedLayer;
            }
        }
    }

    private final int getCharWidth(int frame) {
        if (scalePercent >= 0) {
            return getChildOffsetX(frame, 0) * scalePercent >> 8;
        }
        return getChildOffsetX(frame, 0);
    }

    final void setLayer(int layer) {
        if (layer < layerCount && layer >= 0) {
            currentLayer = layer;
        }
    }

    private void allocateLayers(int setCount) {
        if (pixelFrames == null) {
            pixelFrames = new int[setCount][160][];
        }
    }

    final int getLayer() {
        return currentLayer;
    }

    final void applyAlphaScale(int layer, int alpha) {
        boolean transparent = this.hasAlpha;
        boolean semiTransparent = this.hasSemiAlpha;
        int[] palette = (int[]) getFrameData(0, layer);
        int length = palette.length;
        if (semiTransparent) {
            for (int i = length - 1; i >= 0; i--) {
                palette[i] = ((palette[i] >>> 24) * alpha >> 8 & 0xFF) << 24 | palette[i] & 0xFFFFFF;
            }
            return;
        }
        if (transparent) {
            int alphaBits = (alpha & 0xFF) << 24;
            for (int i = length - 1; i >= 0; i--) {
                if ((palette[i] & 0xFFFFFF) != 0xFF00FF && palette[i] >> 24 != 0) {
                    palette[i] = alphaBits | palette[i] & 0xFFFFFF;
                }
            }
            return;
        }
        int alphaBits = (alpha & 0xFF) << 24;
        for (int i = length - 1; i >= 0; i--) {
            palette[i] = alphaBits | palette[i] & 0xFFFFFF;
        }
    }

    final void applyAlphaMask(int layer) {
        int maskLayer = layerCount - 1;
        hasAlpha = true;
        hasSemiAlpha = true;
        int[] palette = (int[]) getFrameData(0, layer);
        int[] mask = (int[]) getFrameData(0, maskLayer);
        for (int i = 0; i < palette.length; i++) {
            if ((palette[i] & 0xFFFFFF) != 0xFF00FF && palette[i] >> 24 != 0) {
                palette[i] &= 0xFFFFFF;
                // alpha taken from the red channel of the mask palette
                palette[i] |= (mask[i] & 0xFF0000) << 8;
            }
        }
    }

    final int addLayer() {
        int layer = this.layerCount;
        int size = layerDepths[0];
        pixelFrames[0][layer] = new int[size];
        if (growLayerCache(layer) < 0 && layer >= this.layerCount) {
            this.layerCount = layer + 1;
        }
        return layer;
    }

    final void prepareFrames(int first, int last) {
        int layer;
        if (initialized) {
            layer = layerCount - 1;
        } else {
            int added = addLayer();
            int size = layerDepths[0];
            // identity palette: each entry holds its own index
            for (short i = 0; i < size; i++) {
                pixelFrames[0][added][i] = i;
            }
            layer = added;
        }
        initialized = true;
        setCacheMode(true);
        if (this.frameBitmaps == null) {
            this.frameBitmaps = new byte[getFrameCount()][];
        }
        int[] palette = (int[]) getFrameData(0, 0);
        for (int i = 0; i < palette.length; i++) {
            if ((palette[i] & 0xFF000000) == 0) {
                transparentIndex = i;
                break;
            }
        }
        int end = last == -1 ? getFrameCount() - 1 : last;
        for (int frame = first; frame <= end; frame++) {
            boolean wasDrawing = this.inDrawing;
            this.inDrawing = true;
            byte[] bytes = renderFrameBytes(frame, layer, null, 2);
            this.inDrawing = wasDrawing;
            this.frameBitmaps[frame] = bytes;
        }
        setCacheMode(false);
    }

    final byte[] getFrameBytes(int frame) {
        return frameBitmaps[frame];
    }

    final boolean hasFrameBitmaps() {
        if (frameBitmaps != null) {
            return true;
        }
        return false;
    }

    final boolean hasFrameBitmap(int frame) {
        if (frameBitmaps != null && frameBitmaps[frame] != null) {
            return true;
        }
        return false;
    }

    final void drawScaledFrame(Graphics graphics, int frame, int x, int y, int transform, int scaleX, int scaleY) {
        if (scaleX >= 0 && scaleY >= 0) {
            int layer = currentLayer;
            int[] buffer = getScratchBuffer(null);
            byte[] indexed = null;
            int[] pixels = null;
            boolean useIndexed = frameBitmaps != null && frameBitmaps[frame] != null;
            int[] palette = (int[]) getFrameData(0, layer);
            if (useIndexed) {
                indexed = frameBitmaps[frame];
            } else {
                pixels = getCachedPixels(frame);
            }
            int width = getPartWidth(frame);
            int height = getPartHeight(frame);
            int offsetX = getPartX(frame);
            int offsetY = getPartY(frame);
            int left = offsetX * scaleX / 100;
            int top = offsetY * scaleY / 100;
            int right = (width + offsetX) * scaleX / 100;
            int bottom = (height + offsetY) * scaleY / 100;
            int scaledWidth = right - left;
            int scaledHeight = bottom - top;
            if (scaledWidth != 0 && scaledHeight != 0) {
                int viewX = MathUtil.getClipX();
                int viewY = MathUtil.getClipY();
                int viewWidth = MathUtil.getClipWidth();
                int viewHeight = MathUtil.getClipHeight();
                int stepX = MathUtil.toFixed(width) / scaledWidth;
                int stepY = MathUtil.toFixed(height) / scaledHeight;
                int drawWidth = scaledWidth;
                boolean flipX = false;
                boolean flipY = false;
                int drawY = y + top;
                int drawX;
                if ((transform & 1) != 0) {
                    flipX = true;
                    drawX = x - (drawWidth + left);
                } else {
                    drawX = x + left;
                }
                if ((transform & 2) != 0) {
                    flipY = true;
                    drawY = y - (scaledHeight + top);
                }
                int skipX = 0;
                int skipY = 0;
                if (drawX >= viewX + viewWidth || drawX + drawWidth <= viewX || drawY >= viewY + viewHeight
                        || drawY + scaledHeight <= viewY) {
                    return;
                }
                if (drawX < viewX) {
                    int cut = viewX - drawX;
                    drawWidth -= cut;
                    skipX = cut * 100 / scaleX;
                    drawX = viewX;
                }
                if (drawX + drawWidth > viewWidth + viewX) {
                    drawWidth = viewWidth + viewX - drawX;
                }
                if (drawY < viewY) {
                    int cut = viewY - drawY;
                    skipY = cut * 100 / scaleY;
                    height -= skipY;
                    drawY = viewY;
                    scaledHeight -= cut;
                }
                if (drawY + scaledHeight > viewHeight + viewY) {
                    scaledHeight = viewHeight + viewY - drawY;
                }
                int rowsPerPass = MathUtil.min(scaledHeight, buffer.length / drawWidth);
                int passes = scaledHeight / rowsPerPass;
                int srcX = MathUtil.toFixed(skipX);
                // A mirrored frame counts its rows up from the bottom of the height left after skipY.
                int srcY = flipY ? 0 : MathUtil.toFixed(skipY);
                for (int pass = 0; pass < passes; pass++) {
                    if (useIndexed) {
                        srcY = scaleRowsIndexed(buffer, indexed, palette, srcX, srcY, width, height, drawWidth, rowsPerPass,
                                stepX, stepY, flipX, flipY);
                    } else {
                        srcY = scaleRows(buffer, pixels, srcX, srcY, width, height, drawWidth, rowsPerPass, stepX, stepY,
                                flipX, flipY);
                    }
                    MathUtil.drawRgb(graphics, buffer, 0, drawWidth, drawX, drawY + pass * rowsPerPass, drawWidth,
                            rowsPerPass, true);
                }
                int remaining;
                if ((remaining = scaledHeight - rowsPerPass * passes) > 0) {
                    if (useIndexed) {
                        scaleRowsIndexed(buffer, indexed, palette, srcX, srcY, width, height, drawWidth, remaining, stepX,
                                stepY, flipX, flipY);
                    } else {
                        scaleRows(buffer, pixels, srcX, srcY, width, height, drawWidth, remaining, stepX, stepY, flipX,
                                flipY);
                    }
                    MathUtil.drawRgb(graphics, buffer, 0, drawWidth, drawX, drawY + passes * rowsPerPass, drawWidth,
                            remaining, true);
                }
            }
        }
    }

    private static int scaleRowsIndexed(int[] dst, byte[] src, int[] palette, int srcX, int srcY, int srcWidth,
            int srcHeight, int dstWidth, int rows, int stepX, int stepY, boolean flipX, boolean flipY) {
        int lastRow = -1;
        int out = 0;
        int fixedY = srcY;
        for (int row = 0; row < rows; row++) {
            int sourceRow;
            if (flipY) {
                sourceRow = srcHeight - 1 - (fixedY >> 8);
            } else {
                sourceRow = fixedY >> 8;
            }
            int base;
            if (flipX) {
                base = (sourceRow + 1) * srcWidth - 1;
            } else {
                base = sourceRow * srcWidth;
            }
            int fixedX = srcX;
            int rowStart = out;
            int rowEnd = out + dstWidth;
            if (lastRow == sourceRow) {
                System.arraycopy(dst, out - dstWidth, dst, out, dstWidth);
            } else if (flipX) {
                while (out < rowEnd) {
                    int index;
                    if ((index = src[base - (fixedX >> 8)] & 0xFF) == 255) {
                        dst[out] = 0;
                    } else {
                        dst[out] = palette[index];
                    }
                    out++;
                    fixedX += stepX;
                }
            } else {
                while (out < rowEnd) {
                    int index;
                    if ((index = src[(fixedX >> 8) + base] & 0xFF) == 255) {
                        dst[out] = 0;
                    } else {
                        dst[out] = palette[index];
                    }
                    out++;
                    fixedX += stepX;
                }
            }
            out = rowStart + dstWidth;
            fixedY += stepY;
            lastRow = sourceRow;
        }
        return fixedY;
    }

    private static int scaleRows(int[] dst, int[] src, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth,
            int rows, int stepX, int stepY, boolean flipX, boolean flipY) {
        int lastRow = -1;
        int out = 0;
        int fixedY = srcY;
        for (int row = 0; row < rows; row++) {
            int sourceRow;
            if (flipY) {
                sourceRow = srcHeight - 1 - (fixedY >> 8);
            } else {
                sourceRow = fixedY >> 8;
            }
            int base;
            if (flipX) {
                base = (sourceRow + 1) * srcWidth - 1;
            } else {
                base = sourceRow * srcWidth;
            }
            int fixedX = srcX;
            int rowStart = out;
            int rowEnd = out + dstWidth;
            if (lastRow == sourceRow) {
                System.arraycopy(dst, out - dstWidth, dst, out, dstWidth);
            } else if (flipX) {
                while (out < rowEnd) {
                    dst[out] = src[base - (fixedX >> 8)];
                    out++;
                    fixedX += stepX;
                }
            } else {
                while (out < rowEnd) {
                    dst[out] = src[(fixedX >> 8) + base];
                    out++;
                    fixedX += stepX;
                }
            }
            out = rowStart + dstWidth;
            fixedY += stepY;
            lastRow = sourceRow;
        }
        return fixedY;
    }

    final void releaseAll() {
        frameIndexBytes = null;
        frameCoordBytes = null;
        anchorX = null;
        anchorY = null;
        boxX = null;
        boxY = null;
        pieceFlagsA = null;
        pieceFlagsB = null;
        pieceRefs = null;
        pieceRefPairs = null;
        pieceTypeBytes = null;
        frameParts = null;
        partOffsets = null;
        cacheInts = null;
        pieceAltBytes = null;
        partIndexes = null;
        partFlags = null;
        animBytes1 = null;
        animBytes2 = null;
        partOffsetX = null;
        partOffsetY = null;
        paletteData = null;
        moduleBytes = null;
        paletteOffsets = null;
        unusedShorts = null;
        partTypes = null;
        partColors = null;
        partAuxBytes = null;
        wrapBuffer = null;
    }

    final void drawSkewedFrame(Graphics graphics, int frame, int left, int right, int topLeft, int topRight,
            int bottomRight, int bottomLeft, int transform) {
        if (right > left && bottomLeft >= topLeft && bottomRight >= topRight) {
            if (right > 0 && left < 360) {
                int layer = this.currentLayer;
                int width = getPartWidth(frame);
                int height = getPartHeight(frame);
                int span = right - left;
                int fixedWidth;
                int stepU = (fixedWidth = MathUtil.toFixed(width)) / span;
                int u = 0;
                if ((transform & 1) != 0) {
                    u = fixedWidth - MathUtil.toFixed(1);
                    stepU = -stepU;
                }
                int stepTop = MathUtil.toFixed(topRight - topLeft) / span;
                int stepBottom = MathUtil.toFixed(bottomRight - bottomLeft) / span;
                int columnsPerRow = 0;
                if (topRight != topLeft) {
                    columnsPerRow = MathUtil.toFixed(span) / MathUtil.abs(topRight - topLeft);
                }
                int topFixed = MathUtil.toFixed(topLeft);
                int bottomFixed = MathUtil.toFixed(bottomLeft);
                if (left < 0) {
                    int cut = 0 - left;
                    span -= cut;
                    if ((u += stepU * cut) < 0 || u >= fixedWidth) {
                        return;
                    }
                    int newTop = topFixed + stepTop * cut;
                    bottomFixed += stepBottom * cut;
                    topLeft = MathUtil.fromFixed(newTop);
                    bottomLeft = MathUtil.fromFixed(bottomFixed);
                    left = 0;
                }
                int column;
                if ((column = MathUtil.fromFixed(u)) >= 0 && column < width && span > 0) {
                    if (right > 360) {
                        int cut = right - 360;
                        span -= cut;
                        topRight = MathUtil.fromFixed(MathUtil.toFixed(topRight) - stepTop * cut);
                        bottomRight = MathUtil.fromFixed(MathUtil.toFixed(bottomRight) - stepBottom * cut);
                        right = 360;
                    }
                    if (topLeft >= 640) {
                        int over = topLeft - 640 + 1;
                        int cut = MathUtil.fromFixed(over * columnsPerRow);
                        span -= cut;
                        left += cut;
                        if ((u += stepU * cut) < 0 || u >= fixedWidth) {
                            return;
                        }
                        bottomLeft = MathUtil.fromFixed(bottomFixed + stepBottom * cut);
                        topLeft = 639;
                    }
                    if (topRight >= 640) {
                        int over = topRight - 640 + 1;
                        int cut = MathUtil.fromFixed(over * columnsPerRow);
                        span -= cut;
                        right = left + span;
                        bottomRight = MathUtil.fromFixed(MathUtil.toFixed(bottomRight) - stepBottom * cut);
                        topRight = 639;
                    }
                    if (span <= 0) {
                        return;
                    }
                    int minTop;
                    if ((minTop = Math.min(topLeft, topRight)) < 0) {
                        minTop = 0;
                    }
                    int maxBottom;
                    if ((maxBottom = Math.max(bottomRight, bottomLeft)) > 640) {
                        maxBottom = 640;
                    }
                    int rangeHeight;
                    if ((rangeHeight = maxBottom - minTop) <= 0) {
                        return;
                    }
                    int[] buffer = getScratchBuffer(null);
                    byte[] indexed = null;
                    int[] pixels = null;
                    boolean useIndexed = frameBitmaps != null && frameBitmaps[frame] != null;
                    int[] palette = (int[]) getFrameData(0, layer);
                    if (useIndexed) {
                        indexed = frameBitmaps[frame];
                    } else {
                        pixels = getCachedPixels(frame);
                    }
                    int stripWidth = buffer.length / rangeHeight;
                    int strips = (right - left) / stripWidth;
                    int previousTop = topLeft;
                    int previousBottom = bottomLeft;
                    for (int strip = 0; strip < strips; strip++) {
                        int nextTop = topLeft + (topRight - topLeft) * stripWidth * (strip + 1) / span;
                        int nextBottom = bottomLeft + (bottomRight - bottomLeft) * stripWidth * (strip + 1) / span;
                        int stripTop = MathUtil.min(previousTop, nextTop);
                        int stripBottom = MathUtil.max(nextBottom, previousBottom);
                        if (stripTop < 0) {
                            stripTop = 0;
                        }
                        if (stripBottom > 640) {
                            stripBottom = 640;
                        }
                        int stripHeight = stripBottom - stripTop;
                        int topStart = MathUtil.toFixed(previousTop);
                        int bottomStart = MathUtil.toFixed(previousBottom);
                        if (indexed != null) {
                            u = skewColumnsIndexed(buffer, palette, indexed, stripWidth, stripHeight, width, height, u,
                                    left + stripWidth * strip, left + stripWidth * (strip + 1), stripTop, stripBottom,
                                    topStart, bottomStart, stepU, stepTop, stepBottom);
                        } else {
                            u = skewColumns(buffer, pixels, stripWidth, stripHeight, width, height, u,
                                    left + stripWidth * strip, left + stripWidth * (strip + 1), stripTop, stripBottom,
                                    topStart, bottomStart, stepU, stepTop, stepBottom);
                        }
                        MathUtil.drawRgb(graphics, buffer, 0, stripWidth, left + stripWidth * strip, stripTop, stripWidth,
                                stripHeight, true);
                        previousTop = nextTop;
                        previousBottom = nextBottom;
                    }
                    int remaining;
                    if ((remaining = span - stripWidth * strips) > 0) {
                        int nextTop = topRight;
                        int nextBottom = bottomRight;
                        int stripTop = MathUtil.min(previousTop, nextTop);
                        int stripBottom = MathUtil.max(nextBottom, previousBottom);
                        if (stripTop < 0) {
                            stripTop = 0;
                        }
                        if (stripBottom > 640) {
                            stripBottom = 640;
                        }
                        int stripHeight = stripBottom - stripTop;
                        int topStart = MathUtil.toFixed(previousTop);
                        int bottomStart = MathUtil.toFixed(previousBottom);
                        if (indexed != null) {
                            skewColumnsIndexed(buffer, palette, indexed, remaining, stripHeight, width, height, u,
                                    left + stripWidth * strips, right, stripTop, stripBottom, topStart, bottomStart, stepU,
                                    stepTop, stepBottom);
                        } else {
                            skewColumns(buffer, pixels, remaining, stripHeight, width, height, u,
                                    left + stripWidth * strips, right, stripTop, stripBottom, topStart, bottomStart, stepU,
                                    stepTop, stepBottom);
                        }
                        MathUtil.drawRgb(graphics, buffer, 0, remaining, left + stripWidth * strips, stripTop, remaining,
                                stripHeight, true);
                    }
                }
            }
        }
    }

    private static int skewColumnsIndexed(int[] dst, int[] palette, byte[] src, int stride, int rows, int srcWidth,
            int srcHeight, int u, int columnStart, int columnEnd, int clipTop, int clipBottom, int topFixed,
            int bottomFixed, int stepU, int stepTop, int stepBottom) {
        int srcIndex = u >> 8;
        int top = MathUtil.fromFixed(topFixed);
        int bottom = MathUtil.fromFixed(bottomFixed);
        for (int column = columnStart; column < columnEnd; column++) {
            if (bottom >= clipTop && top < clipBottom) {
                int out = column - columnStart;
                for (int k = top - clipTop - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
                int outBottom = (rows - 1) * stride + column - columnStart;
                for (int k = clipBottom - bottom - 1; k >= 0; k--) {
                    dst[outBottom] = 0;
                    outBottom -= stride;
                }
                if (top < bottom) {
                    int position = column - columnStart;
                    int v = 0;
                    int lastRow = 0;
                    int stepV = MathUtil.toFixed(srcHeight) / (bottom - top);
                    if (top < clipTop) {
                        v = stepV * (clipTop - top) + 0;
                        top = clipTop;
                    } else {
                        position += stride * (top - clipTop);
                    }
                    if (bottom > clipBottom) {
                        bottom = clipBottom;
                    }
                    int index;
                    int color;
                    if ((index = src[srcIndex] & 0xFF) == 255) {
                        color = 0;
                    } else {
                        color = palette[index];
                    }
                    for (; top < bottom; top++) {
                        int row = v >> 8;
                        if (lastRow != row) {
                            srcIndex += (row - lastRow) * srcWidth;
                            int next;
                            if ((next = src[srcIndex] & 0xFF) == 255) {
                                color = 0;
                            } else {
                                color = palette[next];
                            }
                            lastRow = row;
                        }
                        dst[position] = color;
                        position += stride;
                        v += stepV;
                    }
                }
                topFixed += stepTop;
                bottomFixed += stepBottom;
                u += stepU;
                top = topFixed >> 8;
                bottom = bottomFixed >> 8;
                if ((srcIndex = u >> 8) < 0) {
                    srcIndex = 0;
                    u = 0;
                } else if (srcIndex >= srcWidth) {
                    u = (srcIndex = srcWidth - 1) << 8;
                }
            }
        }
        return u;
    }

    private static int skewColumns(int[] dst, int[] src, int stride, int rows, int srcWidth, int srcHeight, int u,
            int columnStart, int columnEnd, int clipTop, int clipBottom, int topFixed, int bottomFixed, int stepU,
            int stepTop, int stepBottom) {
        int srcIndex = u >> 8;
        int top = MathUtil.fromFixed(topFixed);
        int bottom = MathUtil.fromFixed(bottomFixed);
        for (int column = columnStart; column < columnEnd; column++) {
            if (bottom >= clipTop && top < clipBottom) {
                int out = column - columnStart;
                for (int k = top - clipTop - 1; k >= 0; k--) {
                    dst[out] = 0;
                    out += stride;
                }
                int outBottom = (rows - 1) * stride + column - columnStart;
                for (int k = clipBottom - bottom - 1; k >= 0; k--) {
                    dst[outBottom] = 0;
                    outBottom -= stride;
                }
                if (top < bottom) {
                    int position = column - columnStart;
                    int v = 0;
                    int lastRow = 0;
                    int stepV = MathUtil.toFixed(srcHeight) / (bottom - top);
                    if (top < clipTop) {
                        v = stepV * (clipTop - top) + 0;
                        top = clipTop;
                    } else {
                        position += stride * (top - clipTop);
                    }
                    if (bottom > clipBottom) {
                        bottom = clipBottom;
                    }
                    int color = src[srcIndex];
                    for (; top < bottom; top++) {
                        int row = v >> 8;
                        if (lastRow != row) {
                            srcIndex += (row - lastRow) * srcWidth;
                            color = src[srcIndex];
                            lastRow = row;
                        }
                        dst[position] = color;
                        position += stride;
                        v += stepV;
                    }
                }
                topFixed += stepTop;
                bottomFixed += stepBottom;
                u += stepU;
                top = topFixed >> 8;
                bottom = bottomFixed >> 8;
                if ((srcIndex = u >> 8) < 0) {
                    srcIndex = 0;
                    u = 0;
                } else if (srcIndex >= srcWidth) {
                    u = (srcIndex = srcWidth - 1) << 8;
                }
            }
        }
        return u;
    }

    final void buildModuleCache(int layer, int first, int last, int unused) {
        ensureLayerCache(layer);
        if (entryCount == 0) {
            return;
        }
        if (last == -1) {
            last = entryCount - 1;
        }
        if ((flags & 0x1000008) != 0) {
            int previousLayer = this.currentLayer;
            this.currentLayer = layer;
            if (gcEnabled) {
                System.gc();
            }
            for (int module = first; module <= last; module++) {
                if (getPartType(module) == 0) {
                    int width = getBoxX(module);
                    int height = getBoxY(module);
                    int[] pixels;
                    if (width > 0 && height > 0 && (pixels = decodeModule(module)) != null) {
                        if (MathUtil.effectsEnabled && MathUtil.getEffectMode() != 0) {
                            pixels = MathUtil.applyEffect(null, pixels, 0, 0, width, height, 0, hasAlpha, hasSemiAlpha, false);
                            width = MathUtil.effectWidth;
                            height = MathUtil.effectHeight;
                        }
                        int size = width * height;
                        if ((renderFlags & 1) == 0) {
                            boolean transparent = false;
                            for (int i = 0; i < size; i++) {
                                if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                                    transparent = true;
                                    break;
                                }
                            }
                            cacheFrames[layer][module] = MathUtil.createImage(pixels, width, height, transparent);
                            continue;
                        }
                        if (cacheInt3[layer][module] == null || cacheInt3[layer][module].length != size) {
                            cacheInt3[layer][module] = new int[size];
                        }
                        System.arraycopy(pixels, 0, cacheInt3[layer][module], 0, size);
                    }
                }
            }
            if (gcEnabled) {
                System.gc();
            }
            this.currentLayer = previousLayer;
        }
        if (gcEnabled) {
            System.gc();
        }
    }

    private void cacheFrameModules(int layer, int frame, int mapping) {
        boolean previousGc = gcEnabled;
        if (gcEnabled) {
            System.gc();
            gcEnabled = false;
        }
        short count = frameParts[frame];
        for (int i = 0; i < count; i++) {
            int module = getChildPartIndex(frame, i);
            if ((getChildPartFlags(frame, i) & 0x10) != 0) {
                cacheFrameModules(layer, module, mapping);
            } else {
                if (mapping >= 0) {
                    module = frameSlots[mapping][module];
                }
                int moduleLayer = layer;
                if ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
                    int partLayer;
                    if ((flags & 0x4000) != 0) {
                        partLayer = partLayers[getChildSlot(frame, i)];
                    } else {
                        partLayer = currentLayer;
                    }
                    moduleLayer = partLayer;
                }
                if ((cacheFrames != null && moduleLayer >= 0 && moduleLayer < cacheFrames.length
                        && cacheFrames[moduleLayer] != null && module >= 0 && module < cacheFrames[moduleLayer].length
                                ? cacheFrames[moduleLayer][module] : null) == null) {
                    buildModuleCache(moduleLayer, module, module, -1);
                }
            }
        }
        gcEnabled = previousGc;
        if (previousGc) {
            System.gc();
        }
    }

    final void cacheAnimModules(int layer, int anim) {
        cacheAnimModulesMapped(layer, anim, -1);
    }

    private void cacheAnimModulesMapped(int layer, int anim, int mapping) {
        boolean previousGc = gcEnabled;
        if (gcEnabled) {
            System.gc();
            gcEnabled = false;
        }
        int frames = getAnimFrameCount(anim);
        for (int i = 0; i < frames; i++) {
            cacheFrameModules(layer, getAnimFrame(anim, i), mapping);
        }
        gcEnabled = previousGc;
        if (previousGc) {
            System.gc();
        }
    }

    final void cacheAnimations(int layer, int first, int end, int unused) {
        if (end == -1) {
            end = getAnimCount();
        }
        boolean previousGc = gcEnabled;
        if (gcEnabled) {
            System.gc();
            gcEnabled = false;
        }
        for (int anim = first; anim < end; anim++) {
            cacheAnimModulesMapped(layer, anim, -1);
        }
        gcEnabled = previousGc;
        if (previousGc) {
            System.gc();
        }
    }

    private void ensureLayerCache(int layer) {
        if ((renderFlags & 1) != 0) {
            if (cacheInt3 == null) {
                cacheInt3 = new int[layerCount][][];
            }
            if (cacheInt3[layer] == null) {
                cacheInt3[layer] = new int[entryCount][];
            }
        } else {
            if (cacheFrames == null) {
                cacheFrames = new FrameImage[layerCount][];
            }
            if (cacheFrames[layer] == null) {
                cacheFrames[layer] = new FrameImage[entryCount];
            }
        }
    }

    private int growLayerCache(int layer) {
        int result = -1;
        if ((renderFlags & 1) != 0) {
            if (this.cacheInt3 != null) {
                result = layer;
                if (layer >= this.cacheInt3.length) {
                    int size = layer + 1;
                    int[][][] old = this.cacheInt3;
                    this.cacheInt3 = new int[size][][];
                    int length = old.length;
                    while (--length >= 0) {
                        this.cacheInt3[length] = old[length];
                    }
                }
            }
        } else if (this.cacheFrames != null) {
            result = layer;
            if (layer >= this.cacheFrames.length) {
                int size = layer + 1;
                FrameImage[][] old = this.cacheFrames;
                this.cacheFrames = new FrameImage[size][];
                int length = old.length;
                while (--length >= 0) {
                    this.cacheFrames[length] = old[length];
                }
            }
        }
        if (result > -1) {
            if (layerCount <= result) {
                layerCount = result + 1;
            }
            ensureLayerCache(result);
        }
        return result;
    }

    final void clearModuleCache() {
        if ((renderFlags & 1) != 0) {
            if (cacheInt3 != null) {
                for (int i = 0; i < cacheInt3.length; i++) {
                    if (cacheInt3[i] != null) {
                        for (int j = 0; j < cacheInt3[i].length; j++) {
                            cacheInt3[i][j] = null;
                        }
                        cacheInt3[i] = null;
                    }
                }
                cacheInt3 = null;
            }
        } else if (cacheFrames != null) {
            for (int i = 0; i < cacheFrames.length; i++) {
                cacheFrames[i] = null;
            }
            cacheFrames = null;
        }
    }

    final void buildFrameCache(int layer, int first, int last) {
        int mode = 0;
        int frameCount = getFrameCount();
        if (last == -1 || last >= frameCount) {
            last = frameCount - 1;
        }
        if ((renderFlags & 1) != 0) {
            if (mode == 0) {
                if (cacheInts == null) {
                    cacheInts = new int[layerCount][][];
                }
                if (cacheInts[layer] == null) {
                    cacheInts[layer] = new int[frameCount][];
                }
                for (int frame = first; frame <= last; frame++) {
                    cacheInts[layer][frame] = renderFramePixels(frame, layer, 0);
                }
                return;
            }
            if (cacheBytes3 == null) {
                cacheBytes3 = new byte[layerCount][][];
            }
            if (cacheBytes3[layer] == null) {
                cacheBytes3[layer] = new byte[frameCount][];
            }
            for (int frame = first; frame <= last; frame++) {
                cacheBytes3[layer][frame] = renderFrameBytes(frame, layer, null, 2);
            }
            return;
        }
        if (cacheFrames3 == null) {
            cacheFrames3 = new FrameImage[layerCount][][];
        }
        int slot = currentMapping + 1;
        if (cacheFrames3[layer] == null) {
            int mappings = 0;
            int length;
            if (frameSlots != null) {
                if (frameSlots.length != 16) {
                    length = frameSlots.length;
                } else {
                    for (mappings = 15; mappings >= 0 && frameSlots[mappings] == null; mappings--) {
                    }
                    mappings++;
                    length = mappings;
                }
            } else {
                length = mappings;
            }
            cacheFrames3[layer] = new FrameImage[length + 1][];
        }
        if (cacheFrames3[layer][slot] == null) {
            cacheFrames3[layer][slot] = new FrameImage[frameCount];
        }
        for (int frame = first; frame <= last; frame++) {
            FrameImage[] images = cacheFrames3[layer][slot];
            int transform = 0;
            int width = getPartWidth(frame);
            int height = getPartHeight(frame);
            if (MathUtil.isStateSet(13)) {
                int scaleX = MathUtil.getScaleX();
                int scaleY = MathUtil.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            int[] pixels;
            images[frame] = width != 0 && height != 0
                    ? (pixels = renderFramePixels(frame, layer, transform)) == null ? null
                            : (transform & 4) != 0 ? MathUtil.createImage(pixels, height, width, smoothScaling)
                                    : MathUtil.createImage(pixels, width, height, smoothScaling)
                    : null;
        }
    }

    private int[] renderFramePixels(int frame, int layer, int transform) {
        return renderFrameToBuffer(frame, layer, null, 2, transform);
    }

    private int[] renderFrameToBuffer(int frame, int layer, int[] buffer, int mode, int transform) {
        int width = getPartWidth(frame);
        int height = getPartHeight(frame);
        int offsetX = getPartX(frame);
        int offsetY = getPartY(frame);
        if ((transform & 1) != 0) {
            offsetX = -offsetX - width;
        }
        if ((transform & 2) != 0) {
            offsetY = -offsetY - height;
        }
        if ((transform & 4) != 0) {
            int swap = offsetX;
            offsetX = -offsetY - height;
            offsetY = swap;
        }
        int drawX = -offsetX;
        int drawY = -offsetY;
        if (MathUtil.isStateSet(13)) {
            int scaleX = MathUtil.getScaleX();
            int scaleY = MathUtil.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        if (width != 0 && height != 0) {
            if (buffer == null || buffer.length < size) {
                buffer = new int[size];
            }
            int previousLayer = this.currentLayer;
            this.currentLayer = layer;
            if (initialized) {
                for (int i = 0; i < size; i++) {
                    buffer[i] = transparentIndex;
                }
            }
            setRenderTarget(buffer, width, height, mode);
            drawFrame(MathUtil.offscreenGraphics, frame, drawX, drawY, transform);
            setRenderTarget(null, 0, 0, 2);
            smoothScaling = true;
            this.currentLayer = previousLayer;
            return buffer;
        }
        return buffer;
    }

    private byte[] renderFrameBytes(int frame, int layer, int[] buffer, int mode) {
        byte[] bytes = null;
        int[] pixels;
        if ((pixels = renderFrameToBuffer(frame, layer, buffer, mode, 0)) != null) {
            bytes = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                bytes[i] = (byte) pixels[i];
            }
        }
        return bytes;
    }

    final int[] getCachedFramePixels(int frame) {
        return getCachedPixels(frame);
    }

    private int[] getCachedPixels(int frame) {
        int layer = this.currentLayer;
        if (cacheInts != null && cacheInts[layer] != null) {
            return cacheInts[layer][frame];
        }
        return null;
    }

    private FrameImage getCachedFrameImage(int frame, int layer) {
        if (cacheFrames3 != null && cacheFrames3[layer] != null) {
            int slot = currentMapping + 1;
            return cacheFrames3[layer][slot][frame];
        }
        return null;
    }

    final void clearFrameCache() {
        if ((renderFlags & 1) != 0) {
            if (cacheInts != null) {
                for (int i = 0; i < cacheInts.length; i++) {
                    cacheInts[i] = null;
                }
            }
            if (cacheBytes3 != null) {
                for (int i = 0; i < cacheBytes3.length; i++) {
                    cacheBytes3[i] = null;
                }
            }
        } else if (cacheFrames3 != null) {
            for (int i = 0; i < cacheFrames3.length; i++) {
                if (cacheFrames3[i] != null) {
                    for (int j = 0; j < cacheFrames3[i].length; j++) {
                        cacheFrames3[i][j] = null;
                    }
                    cacheFrames3[i] = null;
                }
            }
            cacheFrames3 = null;
        }
        if (frameBitmaps != null) {
            for (int i = 0; i < frameBitmaps.length; i++) {
                frameBitmaps[i] = null;
            }
        }
    }

    private static boolean isVisible(Graphics graphics, int x, int y, int width, int height) {
        int clipX = MathUtil.getClipX(graphics);
        int clipY = MathUtil.getClipY(graphics);
        int clipW = MathUtil.getClipWidth(graphics);
        int clipH = MathUtil.getClipHeight(graphics);
        if (MathUtil.isStateSet(13)) {
            int scaleX = MathUtil.getScaleX();
            int scaleY = MathUtil.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
        } else if (MathUtil.isStateSet(15)) {
            return true;
        }
        if (x + width >= clipX && y + height >= clipY && x < clipX + clipW && y < clipY + clipH) {
            return true;
        }
        return false;
    }

    private static void setRenderTarget(int[] target, int width, int height, int mode) {
        if (target == null) {
            width = MathUtil.getScreenWidth();
            height = MathUtil.getScreenHeight();
        }
        renderTarget = target;
        screenWidth = width;
        screenHeight = height;
        targetMode = mode;
        targetWidth = width;
        targetHeight = height;
        if (target != null) {
            MathUtil.setClip(0, 0, width, height);
        }
    }

    final void drawAnimFrame(Graphics graphics, int anim, int animFrame, int x, int y, int transform) {
        int index = frameRefs[anim] + animFrame;
        int frame = (animFrameIndexes[index] & 0xFF) | (animFrameFlags[index] & 0xC0) << 2;
        int offsetX = getAnimOffsetX(index);
        int offsetY = getAnimOffsetY(index);
        int frameFlags = animFrameFlags[index] & 0xF;
        if ((transform & 1) != 0) {
            frameFlags = mirrorMapX[frameFlags & 7] | frameFlags & ~7;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            frameFlags = mirrorMapY[frameFlags & 7] | frameFlags & ~7;
            offsetY = -offsetY;
        }
        if ((transform & 4) != 0) {
            frameFlags = mirrorMapDiag[frameFlags & 7] | frameFlags & ~7;
            int swap = offsetX;
            offsetX = -offsetY;
            offsetY = swap;
        }
        if (MathUtil.isStateSet(13) && !MathUtil.isScaleDeferred()) {
            int scaleX = MathUtil.getScaleX();
            int scaleY = MathUtil.getScaleY();
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        drawFrame(graphics, frame, x + offsetX, y + offsetY, frameFlags);
    }

    final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        drawFrameDirect(graphics, frame, x, y, transform);
    }

    final void drawFrameDirect(Graphics graphics, int frame, int x, int y, int transform) {
        short count = -1;
        if (renderMode == 0) {
            int layer = this.currentLayer;
            int slot = currentMapping + 1;
            if (cacheFrames3 != null && cacheFrames3[layer] != null && cacheFrames3[layer][slot][frame] != null
                    || cacheInts != null && cacheInts[layer] != null && cacheInts[layer][frame] != null
                    || cacheBytes3 != null && cacheBytes3[layer] != null && cacheBytes3[layer][frame] != null) {
                boolean drawn = false;
                int width = getPartWidth(frame);
                int height = getPartHeight(frame);
                int offsetX = getPartX(frame);
                int offsetY = getPartY(frame);
                if ((transform & 4) != 0) {
                    int swap = offsetX;
                    offsetX = offsetY;
                    offsetY = swap;
                }
                if ((transform & 1) != 0) {
                    offsetX = -offsetX - width;
                }
                if ((transform & 2) != 0) {
                    offsetY = -offsetY - height;
                }
                if ((transform & 4) != 0) {
                    int swap = offsetX;
                    offsetX = -offsetY - height;
                    offsetY = swap;
                }
                int drawX = x + offsetX;
                int drawY = y + offsetY;
                if (MathUtil.isStateSet(13)) {
                    int scaleX = MathUtil.getScaleX();
                    int scaleY = MathUtil.getScaleY();
                    offsetX -= scaleX * offsetX / 100;
                    offsetY -= scaleY * offsetY / 100;
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                if (MathUtil.isStateSet(15)) {
                    drawX -= offsetX;
                    drawY -= offsetY;
                }
                boolean handled;
                if (MathUtil.isCullingEnabled(graphics) && !isVisible(graphics, drawX, drawY, width, height)) {
                    handled = true;
                } else {
                    if ((renderFlags & 1) != 0) {
                        int[] pixels;
                        if ((pixels = getCachedPixels(frame)) != null) {
                            if (!MathUtil.effectsEnabled || MathUtil.getEffectMode() == 0
                                    || !drawWithEffect(graphics, frame, pixels, null, drawX, drawY, width, height, transform)) {
                                MathUtil.drawRgbKeyed(graphics, pixels, 0, width, drawX, drawY, width, height, !inDrawing,
                                        true, transform, transparentIndex, false);
                            }
                            drawn = true;
                        } else {
                            FrameImage image;
                            if ((image = getCachedFrameImage(frame, currentLayer)) != null) {
                                if (MathUtil.effectsEnabled && MathUtil.getEffectMode() != 0
                                        && drawWithEffect(graphics, frame, null, image, drawX, drawY, width, height, transform)) {
                                    drawn = true;
                                } else if (transform == 0) {
                                    MathUtil.drawImage(graphics, image, drawX, drawY, 20, false);
                                    drawn = true;
                                } else {
                                    MathUtil.drawRegion(graphics, image, 0, 0, width, height, mirrorMapA[transform & 7],
                                            drawX, drawY, 20, false);
                                    drawn = true;
                                }
                            }
                        }
                    } else {
                        FrameImage image;
                        if ((image = getCachedFrameImage(frame, currentLayer)) != null) {
                            if (!MathUtil.effectsEnabled || MathUtil.getEffectMode() == 0
                                    || !drawWithEffect(graphics, frame, null, image, drawX, drawY, width, height, transform)) {
                                if (transform == 0) {
                                    MathUtil.drawImage(graphics, image, drawX, drawY, 20, false);
                                } else {
                                    MathUtil.drawRegion(graphics, image, 0, 0, width, height, mirrorMapA[transform & 7],
                                            drawX, drawY, 20, false);
                                }
                            }
                            drawn = true;
                        } else {
                            int[] pixels;
                            if ((pixels = getCachedPixels(frame)) != null) {
                                if (!MathUtil.effectsEnabled || MathUtil.getEffectMode() == 0
                                        || !drawWithEffect(graphics, frame, pixels, null, drawX, drawY, width, height, transform)) {
                                    MathUtil.drawRgbTransformed(graphics, pixels, 0, width, drawX, drawY, width, height,
                                            !inDrawing, true, transform);
                                }
                                drawn = true;
                            }
                        }
                    }
                    handled = drawn;
                }
                if (!handled) {
                    count = frameParts[frame];
                }
            } else {
                count = frameParts[frame];
            }
        } else {
            count = frameParts[frame];
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int slotIndex = getChildSlot(frame, i);
                int childFlags = getPartFlags(slotIndex);
                int part = getPartIndex(slotIndex);
                if ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
                    currentLayer = partLayers[slotIndex] & 0xFF;
                }
                int originalPart = part;
                int width = 0;
                int height = 0;
                if ((childFlags & 0x10) == 0 && currentMapping >= 0) {
                    part = frameSlots[currentMapping][part];
                }
                if ((childFlags & 0x10) == 0) {
                    width = getBoxX(part);
                    height = getBoxY(part);
                }
                int originalWidth = width;
                int originalHeight = height;
                int partX = 0 + partOffsetX[slotIndex];
                int partY = 0 + partOffsetY[slotIndex];
                if ((childFlags & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                if ((transform & 1) != 0) {
                    childFlags = mirrorMapX[childFlags & 7] | childFlags & ~7;
                    partX = -partX - width;
                }
                if ((transform & 2) != 0) {
                    childFlags = mirrorMapY[childFlags & 7] | childFlags & ~7;
                    partY = -partY - height;
                }
                if ((transform & 4) != 0) {
                    childFlags = mirrorMapDiag[childFlags & 7] | childFlags & ~7;
                    int swap = partX;
                    partX = -partY - height;
                    partY = swap;
                }
                if (MathUtil.isStateSet(13) && renderMode != 1 && !MathUtil.isScaleDeferred()) {
                    int scaleX = MathUtil.getScaleX();
                    int scaleY = MathUtil.getScaleY();
                    if (MathUtil.getRotation() % MathUtil.rotationStep != 0) {
                        MathUtil.setPivotX(-partX);
                        MathUtil.setPivotY(-partY);
                    }
                    partX = scaleX * partX / 100;
                    partY = scaleY * partY / 100;
                }
                int drawX = x + partX;
                int drawY = y + partY;
                if ((childFlags & 0x10) != 0) {
                    drawFrame(graphics, part, drawX, drawY, childFlags & 0xF);
                } else {
                    scratchOut[0] = originalWidth;
                    scratchOut[1] = originalHeight;
                    drawModule(graphics, originalPart, drawX, drawY, childFlags & 0xF, scratchOut);
                }
            }
        }
    }

    final void drawFrameScaled(Graphics graphics, int frame, int x, int y, int unused, int scale) {
        MathUtil.setState(13);
        MathUtil.setScale(scale);
        drawFrame(graphics, frame, x, y, 0);
        MathUtil.clearState(13);
    }

    private boolean drawWithEffect(Graphics graphics, int frame, int[] pixels, FrameImage image, int x, int y,
            int width, int height, int transform) {
        int[] result;
        if (pixels != null && image == null) {
            result = MathUtil.applyEffect(graphics, pixels, x, y, width, height, transform, hasAlpha, hasSemiAlpha, true);
        } else {
            if (image == null || pixels != null) {
                return false;
            }
            result = MathUtil.applyImageEffect(graphics, image, x, y, width, height, transform, hasAlpha, hasSemiAlpha, true);
        }
        if (result != null) {
            MathUtil.drawRgbKeyed(graphics, result, 0, MathUtil.effectWidth, x, y, MathUtil.effectWidth,
                    MathUtil.effectHeight, MathUtil.effectAlpha, true, 0, -1, false);
        }
        return true;
    }

    private int findPieceRef(int module) {
        if (pieceRefPairs != null) {
            for (int i = 0; i < pieceRefPairs.length; i += 2) {
                if (pieceRefPairs[i] == module) {
                    return pieceRefPairs[i + 1];
                }
            }
        }
        return -1;
    }

    private void drawPrimitive(Graphics graphics, int module, int width, int height, int x, int y, int transform) {
        int color = partColors[module];
        MathUtil.setColor(graphics, color);
        switch (partTypes[module]) {
            case 1:
                width--;
                height--;
                MathUtil.drawRect(graphics, x, y, width, height);
                return;
            case 2:
                if ((color & 0xFF000000) != 0xFF000000 && (color & 0xFF000000) != 0) {
                    MathUtil.setBlendColor(color);
                    MathUtil.fillRectBlended(graphics, x, y, width, height);
                    return;
                }
                MathUtil.fillRect(graphics, x, y, width, height);
                return;
            case 3:
            case 4: {
                int ref;
                if ((ref = findPieceRef(module)) != -1) {
                    int startAngle = pieceRefs[ref];
                    int arcAngle = pieceRefs[ref + 1];
                    if ((transform & 1) != 0) {
                        startAngle = 90 - startAngle;
                    }
                    if ((transform & 2) != 0) {
                        startAngle = -startAngle;
                        arcAngle = -arcAngle;
                    }
                    if ((transform & 4) != 0) {
                        startAngle -= 90;
                    }
                    if (partTypes[module] == 3) {
                        MathUtil.drawArc(graphics, x, y, width, height, startAngle, arcAngle);
                        break;
                    }
                    MathUtil.fillArc(graphics, x, y, width, height, startAngle, arcAngle);
                }
                return;
            }
            case 6:
            case 7: {
                int ref;
                if ((ref = findPieceRef(module)) != -1) {
                    int x2 = pieceRefs[ref];
                    int y2 = pieceRefs[ref + 1];
                    int x3 = pieceRefs[ref + 2];
                    int y3 = pieceRefs[ref + 3];
                    int originX = x;
                    int originY = y;
                    if ((transform & 1) != 0) {
                        x2 = -x2;
                        x3 = -x3;
                        x += MathUtil.abs(x2) > MathUtil.abs(x3) ? MathUtil.abs(x2) : MathUtil.abs(x3);
                    }
                    if ((transform & 2) != 0) {
                        y2 = -y2;
                        y3 = -y3;
                        y += MathUtil.abs(y2) > MathUtil.abs(y3) ? MathUtil.abs(y2) : MathUtil.abs(y3);
                    }
                    if ((transform & 4) != 0) {
                        int extent = MathUtil.abs(y2) > MathUtil.abs(y3) ? MathUtil.abs(y2) : MathUtil.abs(y3);
                        int shiftY = y - originY;
                        y = originY + (x - originX);
                        x = originX - shiftY + extent;
                        int swap = x2;
                        x2 = -y2;
                        y2 = swap;
                        swap = x3;
                        x3 = -y3;
                        y3 = swap;
                    }
                    if (partTypes[module] == 6) {
                        MathUtil.drawLine(graphics, x, y, x + x2, y + y2);
                        MathUtil.drawLine(graphics, x + x2, y + y2, x + x3, y + y3);
                        MathUtil.drawLine(graphics, x, y, x + x3, y + y3);
                        break;
                    }
                    MathUtil.fillTriangle(graphics, x, y, x + x2, y + y2, x + x3, y + y3);
                }
                return;
            }
            case 8: {
                int startX = x;
                int endX = x + width;
                int startY = y;
                int endY = y + height;
                if ((transform & 1) != 0) {
                    startX = endX;
                    endX = x;
                }
                if ((transform & 2) != 0) {
                    startY = endY;
                    endY = y;
                }
                if ((transform & 4) != 0) {
                    int swap = startX;
                    startX = endX;
                    endX = swap;
                }
                MathUtil.drawLine(graphics, startX, startY, endX, endY);
                return;
            }
            case 9: {
                int ref;
                if ((ref = findPieceRef(module)) != -1) {
                    int startColor = color;
                    int endColor = (pieceRefs[ref] & 0xFFFF) | pieceRefs[ref + 1] << 16 & ~0xFFFF;
                    short direction = pieceRefs[ref + 2];
                    if ((transform & 1) != 0 && direction < 2) {
                        startColor = endColor;
                        endColor = color;
                    }
                    if ((transform & 2) != 0 && direction > 1) {
                        int swap = startColor;
                        startColor = endColor;
                        endColor = swap;
                    }
                    int gradientFlags;
                    if (direction == 0) {
                        gradientFlags = 4;
                    } else if (direction == 1) {
                        gradientFlags = 8;
                    } else if (direction == 2) {
                        gradientFlags = 16;
                    } else {
                        gradientFlags = 32;
                    }
                    if ((transform & 4) != 0) {
                        if (gradientFlags == 4) {
                            gradientFlags = 16;
                        } else if (gradientFlags == 8) {
                            gradientFlags = 32;
                        } else if (gradientFlags == 16) {
                            gradientFlags = 8;
                        } else if (gradientFlags == 32) {
                            gradientFlags = 4;
                        }
                    }
                    if (startColor >>> 24 == 255 && endColor >>> 24 == 255) {
                        MathUtil.fillGradient(graphics, x, y, width, height, startColor, endColor, gradientFlags);
                        break;
                    }
                    MathUtil.fillGradientBlended(graphics, x, y, width, height, startColor, endColor, gradientFlags);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawModule(Graphics graphics, int module, int x, int y, int transform, int[] size) {
        if (currentMapping >= 0) {
            module = frameSlots[currentMapping][module];
        }
        if (MathUtil.isStateSet(13) && MathUtil.isScaleDeferred()) {
            int scaleX = MathUtil.getScaleX();
            int scaleY = MathUtil.getScaleY();
            x = x * scaleX / 100;
            y = y * scaleY / 100;
        }
        int sourceWidth = size[0];
        int sourceHeight = size[1];
        int width = sourceWidth;
        int height = sourceHeight;
        int imageWidth = width;
        int imageHeight = height;
        if ((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        if (getPartType(module) != 0 && graphics != null) {
            drawPrimitive(graphics, module, width, height, x, y, transform);
            return;
        }
        if (MathUtil.isStateSet(13) && MathUtil.getRotation() % 360 != 0) {
            int angle = MathUtil.isStateSet(13) ? MathUtil.getRotation() : MathUtil.getDefaultRotation();
            if ((transform & 4) != 0) {
                transform &= ~4;
                angle = MathUtil.addAngles(angle, MathUtil.toFixed(90));
            }
            MathUtil.rotateBounds(MathUtil.cos(angle), MathUtil.sin(angle), width, height, scratchOut);
            int rotatedWidth = scratchOut[0];
            int rotatedHeight = scratchOut[1];
            int pivotX = MathUtil.getPivotX();
            int pivotY = MathUtil.getPivotY();
            if (MathUtil.isStateSet(13)) {
                pivotX = pivotX * MathUtil.getScaleX() / 100;
                pivotY = pivotY * MathUtil.getScaleY() / 100;
                width = width * MathUtil.getScaleX() / 100;
                height = height * MathUtil.getScaleY() / 100;
                rotatedWidth = rotatedWidth * MathUtil.getScaleX() / 100;
                rotatedHeight = rotatedHeight * MathUtil.getScaleY() / 100;
            }
            MathUtil.rotatePoint(angle, (width >> 1) - pivotX, (height >> 1) - pivotY, scratchOut);
            x += scratchOut[0] - rotatedWidth / 2 + pivotX;
            y += scratchOut[1] - rotatedHeight / 2 + pivotY;
        }
        if (renderMode == 1) {
            if (getPartType(module) == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < clipMinX) {
                clipMinX = x;
            }
            if (y < clipMinY) {
                clipMinY = y;
            }
            if (x + width > clipMaxX) {
                clipMaxX = x + width;
            }
            if (y + height > clipMaxY) {
                clipMaxY = y + height;
            }
            return;
        }
        if (getPartType(module) != 0) {
            return;
        }
        if (width > 0 && height > 0) {
            if (MathUtil.isCullingEnabled(graphics) && !isVisible(graphics, x, y, width, height)) {
                return;
            }
            int[] pixels = null;
            FrameImage image = null;
            if ((flags & 0x1000008) != 0) {
                if (cacheFrames != null && cacheFrames[currentLayer] != null) {
                    image = cacheFrames[currentLayer][module];
                }
                if (cacheInt3 != null && cacheInt3[currentLayer] != null) {
                    pixels = cacheInt3[currentLayer][module];
                }
                boolean transparent = this.hasAlpha;
                if ((renderFlags & 1) != 0) {
                    if (pixels == null) {
                        pixels = decodeModule(module);
                    }
                    if (MathUtil.effectsEnabled && MathUtil.getEffectMode() != 0) {
                        pixels = MathUtil.applyEffect(graphics, pixels, x, y, imageWidth, imageHeight, transform, transparent,
                                hasSemiAlpha, true);
                        if (pixels == null) {
                            return;
                        }
                        transparent = MathUtil.effectAlpha;
                        transform = 0;
                        x = MathUtil.effectX;
                        y = MathUtil.effectY;
                        width = MathUtil.effectWidth;
                        height = MathUtil.effectHeight;
                        imageWidth = width;
                        imageHeight = height;
                    }
                    if (pixels != null) {
                        MathUtil.drawRgbKeyed(graphics, pixels, 0, imageWidth, x, y, imageWidth, imageHeight, transparent,
                                transparent, transform, transparentIndex, true);
                    }
                    return;
                }
                if (image == null) {
                    int[] source = pixels;
                    if (pixels == null) {
                        source = decodeModule(module);
                    }
                    if (source == null) {
                        return;
                    }
                    boolean effectDrawn = false;
                    if (MathUtil.effectsEnabled && MathUtil.getEffectMode() != 0) {
                        source = MathUtil.applyEffect(graphics, source, x, y, imageWidth, imageHeight, transform, transparent,
                                hasSemiAlpha, true);
                        if (source == null) {
                            return;
                        }
                        transparent = MathUtil.effectAlpha;
                        transform = 0;
                        x = MathUtil.effectX;
                        y = MathUtil.effectY;
                        width = MathUtil.effectWidth;
                        height = MathUtil.effectHeight;
                        imageWidth = width;
                        imageHeight = height;
                        MathUtil.drawRgbKeyed(graphics, source, 0, imageWidth, x, y, imageWidth, imageHeight, transparent,
                                transparent, 0, -1, false);
                        effectDrawn = true;
                    }
                    if (cacheSlot >= 0) {
                        if (cacheFrames == null) {
                            cacheFrames = new FrameImage[layerCount][];
                            for (int i = 0; i < layerCount; i++) {
                                cacheFrames[i] = new FrameImage[entryCount];
                            }
                        }
                        FrameImage created;
                        if ((transform & 4) != 0) {
                            created = MathUtil.createImage(source, height, width, this.hasAlpha);
                        } else {
                            created = MathUtil.createImage(source, width, height, this.hasAlpha);
                        }
                        cacheFrame(module, created);
                        if (effectDrawn) {
                            return;
                        }
                        if (created != null) {
                            if (mirrorMapA[transform & 7] == 0) {
                                MathUtil.drawImage(graphics, created, x, y, 20, false);
                                return;
                            }
                            if ((transform & 4) != 0) {
                                MathUtil.drawRegion(graphics, created, 0, 0, height, width, mirrorMapA[transform & 7], x, y,
                                        20, false);
                                return;
                            }
                            MathUtil.drawRegion(graphics, created, 0, 0, width, height, mirrorMapA[transform & 7], x, y, 20,
                                    false);
                        }
                        return;
                    }
                    if (effectDrawn) {
                        return;
                    }
                    MathUtil.drawRgbTransformed(graphics, source, 0, imageWidth, x, y, imageWidth, imageHeight, transparent,
                            transparent, transform);
                    return;
                }
                if (MathUtil.effectsEnabled && MathUtil.getEffectMode() != 0) {
                    int[] result = MathUtil.applyImageEffect(graphics, image, x, y, imageWidth, imageHeight, transform,
                            transparent, hasSemiAlpha, true);
                    if (result == null) {
                        return;
                    }
                    boolean effectAlpha = MathUtil.effectAlpha;
                    int effectX = MathUtil.effectX;
                    int effectY = MathUtil.effectY;
                    int effectWidth = MathUtil.effectWidth;
                    int effectHeight = MathUtil.effectHeight;
                    MathUtil.drawRgb(graphics, result, 0, effectWidth, effectX, effectY, effectWidth, effectHeight,
                            effectAlpha);
                    return;
                }
                int frameWidth = sourceWidth;
                int frameHeight = sourceHeight;
                if (renderTarget != null) {
                    int[] buffer = getScratchBuffer(renderTarget);
                    MathUtil.getImageRgb(image, buffer, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                    MathUtil.drawRgbKeyed(graphics, buffer, 0, frameWidth, x, y, frameWidth, frameHeight, transparent,
                            transparent, transform, -1, false);
                    return;
                }
                cacheFrame(module, image);
                if (image != null) {
                    if (mirrorMapA[transform & 7] == 0) {
                        MathUtil.drawImage(graphics, image, x, y, 20, false);
                        return;
                    }
                    MathUtil.drawRegion(graphics, image, 0, 0, frameWidth, frameHeight, mirrorMapA[transform & 7], x, y, 20,
                            false);
                }
            }
        }
    }

    static final int[] transformPixels(int[] src, int width, int height, int transform) {
        if ((transform & 7) == 0) {
            return src;
        }
        int[] dst = getScratchBuffer(src);
        int out = 0;
        int in = 0;
        switch (transform & 7) {
            case 1: {
                int target = width * height;
                int source = width * (height - 1);
                int row = height;
                while (--row >= 0) {
                    int col = width;
                    while (--col >= 0) {
                        target--;
                        dst[target] = src[source++];
                    }
                    source -= width << 1;
                }
                break;
            }
            case 2: {
                int target = (height - 1) * width;
                int row = height;
                while (--row >= 0) {
                    System.arraycopy(src, in, dst, target, width);
                    target -= width;
                    in += width;
                }
                break;
            }
            case 3: {
                int source = width * height - 1;
                while (source >= 0) {
                    dst[out++] = src[source--];
                }
                break;
            }
            case 4: {
                int target = width * height;
                int row = height;
                while (--row >= 0) {
                    int source = row;
                    int col = width;
                    while (--col >= 0) {
                        target--;
                        dst[target] = src[source];
                        source += height;
                    }
                }
                break;
            }
            case 5: {
                int target = width * height;
                int row = height;
                while (--row >= 0) {
                    int source = height - 1 - row;
                    int col = width;
                    while (--col >= 0) {
                        target--;
                        dst[target] = src[source];
                        source += height;
                    }
                }
                break;
            }
            case 6: {
                int target = width * height;
                int start = target - 1;
                int row = height;
                while (--row >= 0) {
                    int source = start--;
                    int col = width;
                    while (--col >= 0) {
                        target--;
                        dst[target] = src[source];
                        source -= height;
                    }
                }
                break;
            }
            case 7: {
                int target = width * height;
                int start = target - height;
                int row = height;
                while (--row >= 0) {
                    int source = start++;
                    int col = width;
                    while (--col >= 0) {
                        target--;
                        dst[target] = src[source];
                        source -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return dst;
    }

    static final int[] getTransformBuffer(int[] inUse, int width, int height) {
        return getScratchBuffer(inUse);
    }
}
