/*
 * Plays one animation from a SpriteSheet at a screen position. advance steps the frame counter
 * according to frame durations, and draw paints every sprite of the current frame. The fields
 * animId, frame, tick and finished hold the playback state: the constructor or reset sets them,
 * advance moves them on, and draw only reads them. The sheet passed to draw must have had
 * resolveSlots run for this animation, because draw finds each sprite's image through spriteSlots.
 * Both methods swallow lookup errors, so with a bad id draw paints nothing and advance stops
 * early.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpritePlayer {
    public int posX;
    public int posY;
    public int animId;
    public int frame;
    public int tick;
    public boolean finished;

    public SpritePlayer(final int id, final int x, final int y) {
        animId = id;
        posX = x;
        posY = y;
        tick = 0;
        frame = 0;
        finished = false;
    }

    /**
     * Leaves animId, frame and tick at Java's default of 0, so this plays frame 0 of animation 0
     * until reset is called.
     */
    public SpritePlayer() {
        posX = 0;
        posY = 0;
        finished = false;
    }

    public final void draw(Graphics g, SpriteSheet sprites) {
        try {
            // Maps the animation's frame position to a global frame index, which keys every
            // per-frame table below.
            int index = sprites.animationFrames[animId][frame];
            for (int i = 0; i < sprites.frameSpriteCounts[index]; ++i) {
                int spr = sprites.spriteIndices[index][i];
                byte flip = sprites.spriteFlags[index][i];
                int transform = Sprite.TRANS_NONE;
                // Bit 0 maps to drawRegion's TRANS_MIRROR_ROT180 and bit 1 to TRANS_MIRROR. Both
                // together give 3, TRANS_ROT180.
                if ((flip & 1) != 0) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                if ((flip & 2) != 0) {
                    transform |= Sprite.TRANS_MIRROR;
                }
                // Each sprite has its own catch, so a failing sprite is logged and the rest of the
                // frame still draws.
                try {
                    int y = posY + sprites.spriteY[index][i];
                    int x = posX + sprites.spriteX[index][i];
                    // Per-sprite position corrections
                    if (sprites.equals(GameCanvas.specialSheet)) {
                        switch (spr) {
                            case 12:
                            case 74:
                            case 75:
                                y += 2;
                                break;
                            case 67:
                            case 72:
                                x += 1;
                                break;
                            case 73:
                                x += 4;
                                break;
                            case 119:
                                // Sprite 119 ignores posY and is pinned to row 128.
                                y = 128;
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (spr == 45 || spr == 49) {
                            x += 2;
                        }
                        if (spr == 412) {
                            if (GameCanvas.sceneId == 3 || GameCanvas.sceneId == 23) {
                                y += 7;
                            }
                        } else if (spr == 340 || spr == 341 || spr == 342 || spr == 324 || spr == 326 || spr == 329) {
                            --y;
                        } else if (GameCanvas.sceneId == 3 || GameCanvas.sceneId == 23) {
                            if (spr == 354) {
                                // In scenes 3 and 23, sprites 354 and 353 are drawn at fixed
                                // screen coordinates whatever posX and posY are.
                                x = 32;
                                y = 21;
                            } else if (spr == 353) {
                                x = 35;
                                y = 41;
                            }
                        }
                    }
                    // MIDP treats anchor 0 as TOP|LEFT, so x and y place the top-left corner of
                    // the region after the transform.
                    g.drawRegion(sprites.slotImages[sprites.spriteSlots[spr]], sprites.regionX[spr], sprites.regionY[spr], sprites.regionWidth[spr], sprites.regionHeight[spr], transform, x, y, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts from frame 0 with a fresh tick count and clears finished, so a stopped non-looping
     * animation plays again.
     */
    public final void reset(int id, int x, int y) {
        animId = id;
        posX = x;
        posY = y;
        tick = 0;
        frame = 0;
        finished = false;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * A frame stays up for its duration plus one call. With duration 2, calls one and two raise
     * tick to 1 and 2 and return. Call three sees 3 > 2, zeroes tick and moves to the next frame.
     */
    public final void advance(SpriteSheet sheet, boolean move) {
        try {
            if (finished) {
                return;
            }
            ++tick;
            if (tick <= sheet.frameDurations[sheet.animationFrames[animId][frame]]) {
                return;
            }
            tick = 0;
            ++frame;
            if (frame >= sheet.animationFrameCounts[animId]) {
                // With move set, finishing a pass shifts the player by the offsets of the last
                // frame, so a cycle ends displaced by that frame's frameOffsetX and frameOffsetY.
                if (move) {
                    int f = sheet.animationFrames[animId][frame - 1];
                    posX += sheet.frameOffsetX[f];
                    posY += sheet.frameOffsetY[f];
                }
                // A loop flag of 0 parks the animation on its last frame and sets finished, after
                // which every call returns at once. Any other value wraps back to frame 0.
                if (sheet.animationLoops[animId] == 0) {
                    --frame;
                    finished = true;
                } else {
                    frame = 0;
                }
            }
        } catch (Exception ex) {
        }
    }
}
