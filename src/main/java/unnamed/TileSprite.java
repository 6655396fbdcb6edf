package unnamed;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * A sprite bank: frames (flat-colour boxes placed by an anchor) and animations (lists of frame,
 * delay in ticks, tag). A delay of 0 holds the frame; tag 143 marks the frame that lands a blow.
 * Flags bit 0 mirrors horizontally.
 *
 * Bank n is the resource sprites/n.txt, one command a line ('#' starts a comment):
 *   frames COUNT W H AX AY COLOUR      appends COUNT frames W x H with the anchor at (AX, AY) from
 *                                      their top left; COLOUR is RRGGBB (opaque) or AARRGGBB
 *   anims FROM TO LENGTH DELAY FIRST   animations FROM..TO, each frames FIRST..FIRST+LENGTH-1
 *                                      with DELAY ticks apiece
 *   anim ID FRAME,DELAY[,TAG] ...      animation ID (replaces an earlier one)
 *   tints COLOUR ...                   colours chosen by setTint(0..9) instead of the frames' own
 */
final class TileSprite {

    private static RenderTarget target;

    /** 0 draws normally; 2 makes drawBuffered skip transparent pixels. */
    static int blendMode;
    /** The 64 x 64 ARGB pixels that drawBuffered draws. */
    static int sourcePixels[];
    /** The weapon held by the unit being drawn, -1 none. The placeholder frames carry no weapons. */
    static int heldWeapon = -1;

    private static int tint = -1;

    int frameCount;
    private int frameWidth[];
    private int frameHeight[];
    private int anchorX[];
    private int anchorY[];
    private int frameColour[];

    /**
     * Animation ids run 0..255, and a larger id throws. An id no line defines stays null, so
     * animLength and the other lookups throw on it.
     */
    private int animFrames[][] = new int[256][];
    private int animDelays[][] = new int[256][];
    private int animTags[][]   = new int[256][];

    private int tints[];

    static TileSprite load(int id) {
        TileSprite sprite = new TileSprite();
        ArrayList<int[]> frames = new ArrayList<int[]>();
        Scanner in = new Scanner(TileSprite.class.getResourceAsStream("/sprites/" + id + ".txt"));
        while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String word[] = line.split("\\s+");
            if (word[0].equals("frames")) {
                // Each entry is {w, h, ax, ay, colour}. Frames are numbered in the order they are
                // appended, across all frames lines of the file.
                for (int i = Integer.parseInt(word[1]); i > 0; i--) {
                    frames.add(new int[] {Integer.parseInt(word[2]), Integer.parseInt(word[3]),
                            Integer.parseInt(word[4]), Integer.parseInt(word[5]), parseColour(word[6])});
                }
            } else if (word[0].equals("anims")) {
                int length = Integer.parseInt(word[3]);
                int delay = Integer.parseInt(word[4]);
                int first = Integer.parseInt(word[5]);
                // All animations in the range get the same frames rather than consecutive runs.
                // "anims 4 6 3 2 10" gives animations 4, 5 and 6 the frames 10, 11 and 12 at 2
                // ticks each, with tags 0.
                for (int anim = Integer.parseInt(word[1]); anim <= Integer.parseInt(word[2]); anim++) {
                    sprite.animFrames[anim] = new int[length];
                    sprite.animDelays[anim] = new int[length];
                    sprite.animTags[anim] = new int[length];
                    for (int i = 0; i < length; i++) {
                        sprite.animFrames[anim][i] = first + i;
                        sprite.animDelays[anim][i] = delay;
                    }
                }
            } else if (word[0].equals("anim")) {
                int anim = Integer.parseInt(word[1]);
                // Every word after the id is one entry. "anim 7 0,3 1,3,143" has two entries, the
                // second tagged 143.
                int length = word.length - 2;
                sprite.animFrames[anim] = new int[length];
                sprite.animDelays[anim] = new int[length];
                sprite.animTags[anim] = new int[length];
                for (int i = 0; i < length; i++) {
                    String part[] = word[i + 2].split(",");
                    sprite.animFrames[anim][i] = Integer.parseInt(part[0]);
                    sprite.animDelays[anim][i] = Integer.parseInt(part[1]);
                    // Without a third part the tag keeps the 0 of the fresh array.
                    if (part.length > 2) {
                        sprite.animTags[anim][i] = Integer.parseInt(part[2]);
                    }
                }
            } else if (word[0].equals("tints")) {
                // A later tints line replaces the whole list.
                sprite.tints = new int[word.length - 1];
                for (int i = 1; i < word.length; i++) {
                    sprite.tints[i - 1] = parseColour(word[i]);
                }
            }
        }
        in.close();

        // The frame arrays are filled only after the whole file is read, so a frames line may
        // follow the anim lines that use it. Frame numbers are not checked against frameCount
        // here.
        sprite.frameCount = frames.size();
        sprite.frameWidth = new int[sprite.frameCount];
        sprite.frameHeight = new int[sprite.frameCount];
        sprite.anchorX = new int[sprite.frameCount];
        sprite.anchorY = new int[sprite.frameCount];
        sprite.frameColour = new int[sprite.frameCount];
        for (int i = 0; i < sprite.frameCount; i++) {
            int frame[] = frames.get(i);
            sprite.frameWidth[i] = frame[0];
            sprite.frameHeight[i] = frame[1];
            sprite.anchorX[i] = frame[2];
            sprite.anchorY[i] = frame[3];
            sprite.frameColour[i] = frame[4];
        }
        return sprite;
    }

    /** Six hex digits are an opaque RGB colour, eight an ARGB one. */
    private static int parseColour(String hex) {
        // The digits are parsed as a long because eight hex digits above 7fffffff overflow
        // Integer.parseInt. The cast keeps the low 32 bits.
        int colour = (int) Long.parseLong(hex, 16);
        // "ff0000" becomes 0xffff0000. Eight digits keep their own alpha, so "00ff0000" is fully
        // transparent and never drawn.
        if (hex.length() <= 6) {
            colour |= 0xff000000;
        }
        return colour;
    }

    static void setTarget(RenderTarget g) {
        target = g;
    }

    /** Selects colour n of a bank's tints for the following draws; -1 draws the frames' own. */
    static void setTint(int n) {
        tint = n;
    }

    /**
     * The frame's box relative to its anchor, {left, top, right, bottom}, mirrored by flags bit 0.
     * It is written into Game.frameBounds, which is returned.
     */
    int[] getBounds(int frame, int unused, int flags) {
        // Every call overwrites the shared Game.frameBounds, so a caller must read the values
        // before the next call.
        int bounds[] = Game.frameBounds;
        if ((flags & 1) != 0) {
            // With width 10 and anchor 3, the box is -3..7 normally and -7..3 mirrored.
            bounds[0] = anchorX[frame] - frameWidth[frame];
            bounds[2] = anchorX[frame];
        } else {
            bounds[0] = -anchorX[frame];
            bounds[2] = frameWidth[frame] - anchorX[frame];
        }
        bounds[1] = -anchorY[frame];
        bounds[3] = frameHeight[frame] - anchorY[frame];
        return bounds;
    }

    /** Fills dst with the frame's w x h ARGB pixels, stride w. */
    void getPixels(int dst[], int frame, int w, int h) {
        for (int i = 0; i < w * h; i++) {
            // The whole frame is the bank colour; tints have no effect here. dst must hold at
            // least w * h entries.
            dst[i] = frameColour[frame];
        }
    }

    int[] getFramePixels(int frame, int unused, int flags) {
        // A new array is made per call. The pixels are one colour, so mirroring would change
        // nothing.
        int pixels[] = new int[frameWidth[frame] * frameHeight[frame]];
        getPixels(pixels, frame, frameWidth[frame], frameHeight[frame]);
        return pixels;
    }

    void drawFrame(int frame, int x, int y, int flags) {
        int colour = frameColour[frame];
        // The tint applies only when one is selected and the bank has a tints line. A tint number
        // past the end of that list throws.
        if (tint >= 0 && tints != null) {
            colour = tints[tint];
        }
        // A colour with alpha 0 draws nothing.
        if (colour >>> 24 == 0) {
            return;
        }
        // The anchor is drawn at (x, y). With width 10 and anchor 3 at x 50, the left edge is 47,
        // or 43 when mirrored.
        int left = x - anchorX[frame];
        if ((flags & 1) != 0) {
            left = x + anchorX[frame] - frameWidth[frame];
        }
        target.setColor(colour);
        target.fillRect(left, y - anchorY[frame], frameWidth[frame], frameHeight[frame]);
    }

    /** Draws entry frame of animation anim. */
    void drawFrame(int anim, int frame, int x, int y, int flags) {
        // Here frame is the entry index within the animation; it is mapped to a bank frame before
        // drawing.
        drawFrame(animFrames[anim][frame], x, y, flags);
    }

    /** Draws the frame's box from sourcePixels; blendMode 2 skips their transparent pixels. */
    void drawBuffered(int frame, int x, int y, int flags) {
        // sourcePixels is read from offset 0 with stride frameWidth, so it must hold at least
        // frameWidth * frameHeight pixels.
        target.drawRGB(sourcePixels, 0, frameWidth[frame], x, y, frameWidth[frame], frameHeight[frame], blendMode == 2);
    }

    /** Entries in animation anim. */
    int animLength(int anim) {
        return animFrames[anim].length;
    }

    int frameDelay(int anim, int frame) {
        return animDelays[anim][frame];
    }

    int resolveFrame(int anim, int frame) {
        return animFrames[anim][frame];
    }

    int frameTag(int anim, int frame) {
        return animTags[anim][frame];
    }
}
