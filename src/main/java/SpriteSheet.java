/*
 * Holds the animation, frame and sprite tables read from three binary resources, plus a small
 * fixed-size cache of PNG images addressed by slot. loadAnimations, loadFrames and loadSprites
 * each fill their own arrays. All three must have run before resolveSlots, which walks one
 * animation's frames and records in spriteSlots which cache slot holds each sprite's image.
 * SpritePlayer then reads these public arrays directly to draw and advance. Multi-byte values are
 * little-endian, and pixel coordinates are shrunk by 128/176 as they are read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public int frameCount;
    public int spriteTypeCount;
    public int animationCount;
    public int[] animationFrameCounts;
    /**
     * Cache slot per sprite, filled by resolveSlots. loadSprites allocates this array zeroed, so a
     * sprite drawn before resolveSlots uses slot 0.
     */
    public int[] spriteSlots;
    /**
     * Per slot, -1 marks a free slot. cacheImage resets an age to 0 when the slot is hit or
     * loaded, and it evicts the slot with the highest age.
     */
    public int[] slotAges;
    public Image[] slotImages;
    /**
     * Image id held by each slot, or -1 once released. cacheImage matches these against
     * spriteImageIds.
     */
    public int[] slotImageIds;
    public int slotCount;
    public int[] spriteImageIds;
    /**
     * For each animation, the global frame indices it plays, in order.
     */
    public int[][] animationFrames;
    public short[] frameDurations;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public short[] regionX;
    public short[] regionY;
    public short[] regionWidth;
    public short[] regionHeight;
    /**
     * Frame-indexed tables filled by loadFrames. frameSpriteCounts[f] is the length of the inner
     * arrays spriteIndices[f], spriteFlags[f], spriteX[f] and spriteY[f].
     */
    public short[] frameSpriteCounts;
    public int[][] spriteIndices;
    public byte[][] spriteFlags;
    public short[][] spriteX;
    public short[][] spriteY;
    public byte[] animationLoops;
    public String imagePrefix;

    /**
     * Shared by every sheet and reset at the start of each load.
     */
    public static int bytesRead;

    /**
     * The image for id n is loaded from "/" + prefix + n + ".png".
     */
    public SpriteSheet(final int slots, final String prefix) {
        slotCount = slots;
        slotImages = new Image[slotCount];
        slotImageIds = new int[slotCount];
        slotAges = new int[slotCount];
        imagePrefix = prefix;
    }

    public SpriteSheet() {
        slotCount = 5;
        slotImages = new Image[slotCount];
        slotImageIds = new int[slotCount];
        slotAges = new int[slotCount];
        imagePrefix = "";
    }

    /**
     * Frees every slot except those holding image id 3, then asks the VM to collect, so the
     * dropped images can be reclaimed once nothing else references them.
     */
    public final void releaseUnused() {
        for (int i = 0; i < slotCount; ++i) {
            if (slotImageIds[i] != 3) {
                slotImages[i] = null;
                slotAges[i] = -1;
                slotImageIds[i] = -1;
            }
        }
        System.gc();
    }

    /**
     * Works like releaseUnused, but clears every slot and does not call System.gc.
     */
    public final void releaseAll() {
        for (int i = 0; i < slotCount; ++i) {
            slotImages[i] = null;
            slotAges[i] = -1;
            slotImageIds[i] = -1;
        }
    }

    /**
     * Format: a count, then for each animation a 16-bit frame count, a one-byte loop flag and that
     * many 16-bit frame indices. For a missing resource the stream is null and readShort returns
     * 0, so the tables end up empty; the failing close is caught by the outer catch.
     */
    public final void loadAnimations(String resourceName) {
        try {
            InputStream inputStream=null;
            try {
                inputStream = this.getClass().getResourceAsStream(resourceName);
            } catch (Exception ex) {
                return;
            }
            SpriteSheet.bytesRead = 0;
            animationCount = readShort(inputStream);
            animationFrameCounts = new int[animationCount];
            animationLoops = new byte[animationCount];
            animationFrames = new int[animationCount][];
            for (int i = 0; i < animationCount; ++i) {
                animationFrameCounts[i] = readShort(inputStream);
                animationLoops[i] = readByte(inputStream);
                animationFrames[i] = new int[animationFrameCounts[i]];
                for (int j = 0; j < animationFrameCounts[i]; ++j) {
                    animationFrames[i][j] = readShort(inputStream);
                }
            }
            inputStream.close();
        } catch (Exception ex2) {
        }
    }

    /**
     * Format for each frame: duration, offset x, offset y and sprite count as single signed bytes.
     * Then, for each sprite, a 16-bit index, a flag byte, and 16-bit x and y.
     */
    public final void loadFrames(String resourceName) {
        try {
            InputStream inputStream=null;
            try {
                inputStream = this.getClass().getResourceAsStream(resourceName);
            } catch (Exception ex) {
                return;
            }
            SpriteSheet.bytesRead = 0;
            frameCount = readShort(inputStream);
            frameDurations = new short[frameCount];
            frameOffsetX = new int[frameCount];
            frameOffsetY = new int[frameCount];
            frameSpriteCounts = new short[frameCount];
            spriteIndices = new int[frameCount][];
            spriteFlags = new byte[frameCount][];
            spriteX = new short[frameCount][];
            spriteY = new short[frameCount][];
            for (int frame = 0; frame < frameCount; ++frame) {
                // readByte is signed, so a duration byte above 127 reads as negative.
                frameDurations[frame] = readByte(inputStream);
                // Coordinates are scaled by 128/176
                frameOffsetX[frame] = readByte(inputStream) * 128 / 176;
                frameOffsetY[frame] = readByte(inputStream) * 128 / 176;
                frameSpriteCounts[frame] = readByte(inputStream);
                spriteIndices[frame] = new int[frameSpriteCounts[frame]];
                spriteFlags[frame] = new byte[frameSpriteCounts[frame]];
                spriteX[frame] = new short[frameSpriteCounts[frame]];
                spriteY[frame] = new short[frameSpriteCounts[frame]];
                for (int sprite = 0; sprite < frameSpriteCounts[frame]; ++sprite) {
                    spriteIndices[frame][sprite] = readShort(inputStream);
                    spriteFlags[frame][sprite] = readByte(inputStream);
                    // The cast to short turns the unsigned 16-bit value into a signed one before
                    // scaling: 65525 becomes -11, and then -8.
                    spriteX[frame][sprite] = (short) ((short) readShort(inputStream) * 128 / 176);
                    spriteY[frame][sprite] = (short) ((short) readShort(inputStream) * 128 / 176);
                }
            }
            inputStream.close();
        } catch (Exception ex2) {
        }
    }

    /**
     * Format: a count, then for each sprite a 16-bit image id and four unsigned bytes giving the
     * region's x, y, width and height within that image.
     */
    public final void loadSprites(String resourceName) {
        try {
            InputStream inputStream=null;
            try {
                inputStream = this.getClass().getResourceAsStream(resourceName);
            } catch (Exception ex) {
                return;
            }
            SpriteSheet.bytesRead = 0;
            spriteTypeCount = readShort(inputStream);
            spriteImageIds = new int[spriteTypeCount];
            spriteSlots = new int[spriteTypeCount];
            regionX = new short[spriteTypeCount];
            regionY = new short[spriteTypeCount];
            regionWidth = new short[spriteTypeCount];
            regionHeight = new short[spriteTypeCount];
            for (int sprite = 0; sprite < spriteTypeCount; ++sprite) {
                spriteImageIds[sprite] = readShort(inputStream);
                // Reading unsigned lets a region value reach 255 before scaling, and 255 scales to
                // 32640 / 176 = 185.
                regionX[sprite] = (short) (readUnsignedByte(inputStream) * 128 / 176);
                regionY[sprite] = (short) (readUnsignedByte(inputStream) * 128 / 176);
                regionWidth[sprite] = (short) (readUnsignedByte(inputStream) * 128 / 176);
                regionHeight[sprite] = (short) (readUnsignedByte(inputStream) * 128 / 176);
                // Per-image region corrections
                if (resourceName == "x.ref") {
                    switch (spriteImageIds[sprite]) {
                        case 2:
                            regionHeight[sprite] = 16;
                            break;
                        case 5:
                            regionHeight[42] = 19;
                            break;
                        case 12:
                            regionWidth[73] = 23;
                            regionHeight[73] = 18;
                            regionX[85] = 8;
                            regionY[85] = 44;
                            regionWidth[85] = 7;
                            regionHeight[85] = 6;
                            break;
                        case 13:
                            regionWidth[99] = 19;
                            break;
                        case 16:
                            regionY[108] = 36;
                            regionWidth[108] = 20;
                            regionHeight[108] = 19;
                            regionX[109] = 65;
                            regionWidth[109] = 22;
                            break;
                        case 25:
                            regionY[156] = 33;
                            regionHeight[156] = 26;
                            regionX[150] = 30;
                            regionY[150] = 35;
                            regionHeight[150] = 12;
                            regionX[152] = 30;
                            regionWidth[152] = 13;
                            regionX[154] = 44;
                            break;
                        case 47:
                            regionHeight[sprite] = 160;
                            break;
                        case 50:
                            regionHeight[sprite] = 12;
                            break;
                    }
                } else {
                    switch (spriteImageIds[sprite]) {
                        case 0:
                            regionWidth[7] = 19;
                            break;
                        case 1:
                            regionWidth[33] = 17;
                            regionHeight[40] = 9;
                            regionWidth[48] = 24;
                            regionWidth[49] = 25;
                            regionHeight[41] = 7;
                            break;
                        case 2:
                            regionWidth[59] = 17;
                            regionX[72] = 22;
                            regionWidth[72] = 19;
                            regionY[73] = 25;
                            regionWidth[73] = 11;
                            regionHeight[73] = 8;
                            regionHeight[67] = 7;
                            regionX[74] = 27;
                            regionWidth[74] = 14;
                            regionHeight[74] = 26;
                            regionWidth[75] = 14;
                            regionHeight[75] = 26;
                            break;
                        case 3:
                            regionHeight[82] = 27;
                            regionHeight[108] = 27;
                            regionX[114] = 19;
                            regionHeight[114] = 6;
                            regionY[95] = 59;
                            regionX[116] = 19;
                            regionHeight[116] = 6;
                            regionX[111] = 21;
                            regionHeight[111] = 6;
                            regionY[84] = 27;
                            regionWidth[84] = 7;
                            break;
                        case 5:
                            regionHeight[119] = 32;
                            break;
                        case 6:
                            regionWidth[123] = 11;
                            regionHeight[123] = 9;
                            regionX[120] = 11;
                            regionWidth[120] = 9;
                            break;
                    }
                }
            }
            inputStream.close();
        } catch (Exception ex2) {
        }
    }

    /**
     * Must run before an animation is drawn. For each sprite of each frame, it asks cacheImage for
     * the slot holding that sprite's image and stores the slot, or -1 if loading failed.
     */
    public final void resolveSlots(int anim) {
        for (int frame = 0; frame < animationFrameCounts[anim]; ++frame) {
            for (int sprite = 0; sprite < frameSpriteCounts[animationFrames[anim][frame]]; ++sprite) {
                int spr = spriteIndices[animationFrames[anim][frame]][sprite];
                int imgId = spriteImageIds[spr];
                spriteSlots[spr] = cacheImage(imgId);
            }
        }
    }

    // Returns the slot holding the image, loading it into a free slot or the one with the highest age
    private int cacheImage(int imgId) {
        // Starting below -1 makes sure a slot is picked even when every age is 0. Ties go to the
        // lowest index because the test is strictly greater.
        int max = -100;
        int choice = -1;
        for (int i = 0; i < slotCount; ++i) {
            if (slotImageIds[i] == imgId) {
                slotAges[i] = 0;
                return i;
            }
        }
        for (int i = 0; i < slotCount; ++i) {
            // A free slot is taken at once, without looking at any later slot.
            if (slotAges[i] == -1) {
                choice = i;
                break;
            }
            if (slotAges[i] > max) {
                max = slotAges[i];
                choice = i;
            }
        }
        try {
            slotImages[choice] = Image.createImage("/" + imagePrefix + imgId + ".png");
            slotAges[choice] = 0;
            slotImageIds[choice] = imgId;
            return choice;
        } catch (Exception e) {
            System.err.println("precache failed:\n" + e);
            return -1;
        }
    }

    /**
     * Returns the byte as signed. If nothing is read, at end of stream or on an error, buf stays
     * zeroed and 0 is returned. bytesRead counts the byte either way.
     */
    public static byte readByte(InputStream data) {
        byte[] buf = new byte[1];

        try {
            data.read(buf);
        } catch (Exception ex) {
        }
        ++SpriteSheet.bytesRead;
        return buf[0];
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x34 + (0x12 << 8) = 0x1234 = 4660. The result is
     * unsigned, from 0 to 65535, and any byte not read counts as 0.
     */
    public static int readShort(InputStream data) {
        byte[] buf = new byte[2];

        try {
            data.read(buf);
        } catch (Exception ex) {
        }
        int value = (buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8);
        SpriteSheet.bytesRead += 2;
        return value;
    }

    /**
     * Adds 256 to a negative byte, so 0xFF, read as -1, becomes 255.
     */
    private static short readUnsignedByte(InputStream data) {
        byte[] buf = new byte[1];

        try {
            data.read(buf);
        } catch (Exception ex) {
        }
        ++SpriteSheet.bytesRead;
        short s = buf[0];
        if (s < 0) {
            s += 256;
        }
        return s;
    }
}
