/*
 * Draws the game's on-screen text with a bitmap font, plus header and message boxes, the two
 * progress bars and icon cells, all through shared static Graphics and Image fields. It also turns
 * key events into bit masks with per-frame edge detection, and records and replays sprite draws.
 * Each replay record is built in tileMap by beginRecord, then recordMove, then finishRecord, which
 * copies it into the spriteCoords ring. replayRecord walks that ring forward or backward using the
 * size stored at each end of a record. Small integer helpers cover big- and little-endian reads,
 * palette expansion, clamping, random ranges and distance approximations.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas with static helpers: bitmap-font text, status and progress bars, key input,
// replay recording and playback, and small integer math utilities.
public final class GameUtil extends Canvas implements Runnable {

    /**
     * Clip height restored after every text and heart draw. leftEdge and rightEdge are computed
     * from its initial 204 at class load.
     */
    public static int screenHeight = 204;
    static byte[] rawData;
    static int counter;
    static final byte[] sizeSteps = {3, 5, 7, 10, 20};
    static boolean musicOn = true;
    static Image image;
    static Graphics screenGraphics;
    static Image backImage;
    static StringBuffer textBuffer = new StringBuffer();
    public static String headerText = null;
    static boolean activeFlag = true;
    public static long lastUpdateTime = 0;
    public static boolean paused2 = false;
    public static boolean running2 = true;
    /**
     * Glyph advance widths indexed [fontIndex][glyph row]. Rows 0-25 are letters, 26-35 digits,
     * and 36 onward the punctuation string used by measureText and drawText.
     */
    static byte[][] frameTable;
    static final byte[] offsets         = new byte[]{10, 5}; // glyph heights
    static final byte[] blockOffsetsA   = new byte[]{0, 1}; // letter spacing
    static final byte[] blockOffsetsB   = new byte[]{6, 3}; // space width
    static final byte[] flagBytes       = new byte[]{3, 3}; // accent mark height
    static final byte[] blockOffsetsC   = new byte[]{11, 4}; // accent mark width
    static final byte[] letterCodes     = new byte[]{65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78}; // base letter of each accented letter
    static final byte[] letterClasses   = new byte[]{0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3}; // accent row for each accented letter
    static final boolean[] flags        = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true}; // for each accented letter, true if the accent is above (false if below)
    /**
     * Evaluated once when the class loads, so it is 204 - 45 = 159 even if screenHeight changes
     * later. The static field is read through a null cast without dereferencing anything.
     */
    private static final int leftEdge = ((GameUtil) null).screenHeight - 45;
    /**
     * Likewise fixed at 204 - 40 = 164.
     */
    private static final int rightEdge = ((GameUtil) null).screenHeight - 40;
    /**
     * Horizontal offset of the bouncing marker on the upper load bar, kept within 0..43 and moved
     * 5 pixels per frame in the direction given by fadeUp.
     */
    public static int fadeOffset = 0;
    public static boolean fadeUp = true;
    /**
     * Recomputed on every drawLoadBar call, so after a call it tells whether the bars were drawn.
     */
    public static boolean needsRedraw = false;
    // Replay ring buffer of 2580 shorts. Each record stores its size at both ends, then the cursor position,
    // then four shorts per sprite draw: (sprite << 8) + frame, (x << 1) + flip flag, (y << 1) + flip flag,
    // and the draw parameter.
    static short[] spriteCoords;
    /**
     * Ring index of the oldest stored record, the tail. finishRecord advances it when old records
     * are dropped, and backward replay stops when it reaches it.
     */
    static int moveCount;
    /**
     * columnCursor is the ring write head where the next record starts. rowCursor is the replay
     * read position, which forward steps move toward the head and backward steps toward the tail.
     */
    static int columnCursor, rowCursor;
    /**
     * Becomes true after the first finishRecord. It lets an equal tail and head mean a
     * full-history ring rather than an empty one when free space is computed.
     */
    static boolean solved;
    /**
     * Staging buffer for one record: [0] size, [1] and [2] cursor, four shorts per draw, and a
     * trailing size. 3 + 4 * 56 + 1 = 228, so a record holds at most 56 draws.
     */
    static short[] tileMap = new short[228];
    /**
     * Write index into tileMap while recording. After finishRecord, and during replay, it is the
     * total length of the record.
     */
    static int cursorPos;
    static boolean isAnimating = true;
    /**
     * Number of forward replay steps not yet undone. Backward stepping is refused once it reaches
     * 0.
     */
    static int replayDepth = 0;
    /**
     * When set, replayRecord redraws the record already in tileMap even without a key or
     * animation. replayRecord clears it at the end of every call.
     */
    static boolean paused = false;
    /**
     * Both arrays are indexed by the bit position from highestBit. Masks go up to 8192, which is
     * bit 13, hence 14 entries. keyHoldTime holds the frameTicks elapsed between the last two
     * presses of that key.
     */
    private static long[] keyDownTime = new long[14];
    private static long[] keyHoldTime = new long[14];
    /**
     * heldKeys is updated directly by the key callbacks. pressedKeys and releasedKeys are
     * recomputed by updateKeys from the change since prevHeldKeys.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int prevHeldKeys = 0;
    static int phase;
    static Random random = new Random();
    static byte[] cellColors;
    static int cupMode;
    /** Frame counter used to time key presses. */
    public static long frameTicks;
    public static int loadMode;
    private static Graphics canvasGraphics;
    public static String[] strings;
    public static int screenCode;
    private static Image barImage;
    private static Image heartImage;
    private static Image cursorImage;
    private static Image smallCursorImage;
    private static Image smallIconImage;
    private static Image digitImage;
    private static Image[] glyphImages;
    private static int[] iconIndexes;
    static boolean narrowText;
    private static boolean hideOnNarrow;
    /**
     * Frame counter for the message-box wipe in drawStatusBar. Text appears only when it equals
     * the box height + 9.
     */
    public static int anim;
    static int mode;
    protected static int cursorX;
    protected static int cursorY;


    // ----- Icon rendering -----

    private static void drawHeart(Graphics g, int colorRow, int x, int y) {
        // Draws one 13×10 cell from row colorRow of heartImage.
        g.setClip(x, y, 13, 10);
        // The image is a vertical strip of 10-pixel rows, so shifting it up by colorRow * 10
        // inside the clip shows row colorRow only.
        g.drawImage(heartImage, x, y - colorRow * 10, 0);
        // Resets the clip to the full screen so later draws on g are not confined to this cell.
        g.setClip(0, 0, 176, screenHeight);
    }

    // ----- Bar drawing -----

    private static void drawBar(Graphics g, int x, int y, int level) {
        // Draws a shadow in color level along the bottom and right edges of a 15×11 cell.
        g.setClip(x, y, 15, 11);
        // The clip is left at the 15×11 cell. Callers must reset it before drawing elsewhere.
        g.setColor(level);
        g.drawLine(x + 1, y + 10, x + 13, y + 10);
        g.fillRect(x + 13, y + 1, 2, 10);
    }

    /**
     * Leaves the clip at the 15×12 area around the rectangle.
     */
    private static void drawOutline(Graphics g, int x, int y) {
        // 14 by 11 (at x, y)
        g.setClip(x - 1, y - 1, 15, 12);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 14, 11);
    }

    private static void drawSmallIcon(Graphics g, int row, int x, int y) {
        g.setClip(x, y, 8, 7);
        // The offset uses row + 1, so the first 7-pixel strip of smallIconImage is never shown.
        // For example, row 0 draws the image 7 pixels up, showing its second strip.
        g.drawImage(smallIconImage, x, y - (row + 1) * 7, 0);
    }

    private static void drawCursor(int colorRow, int x, int y) {
        // Draws one 13×10 cell from row colorRow of the prebuilt cursor image.
        canvasGraphics.setClip(x, y, 13, 10);
        // Row 0 of cursorImage comes from iconIndexes[0] and row 1 from iconIndexes[1], as built
        // by buildCursorImages.
        canvasGraphics.drawImage(cursorImage, x, y - colorRow * 10, 0);
    }

    /**
     * Must run before drawCursor, which reads cursorImage. Nothing is rebuilt while phase is 2, so
     * the previous images stay in use.
     */
    private static void buildCursorImages() {
        // Prebuilds the two-row cursor images from the first two icon indexes.
        if (phase == 2) return;
        cursorImage = Image.createImage(13, 20);
        Graphics cg = cursorImage.getGraphics();
        // With cupMode 0 the icon indexes select heart rows directly. Otherwise they are first
        // mapped through cellColors.
        if (cupMode == 0) {
            drawHeart(cg, iconIndexes[0], 0, 0);
            drawHeart(cg, iconIndexes[1], 0, 10);
        } else {
            drawHeart(cg, cellColors[iconIndexes[0]], 0, 0);
            drawHeart(cg, cellColors[iconIndexes[1]], 0, 10);
        }
        smallCursorImage = Image.createImage(8, 14);
        Graphics sg = smallCursorImage.getGraphics();
        if (cupMode == 0) {
            drawSmallIcon(sg, iconIndexes[0], 0, 0);
            drawSmallIcon(sg, iconIndexes[1], 0, 7);
        } else {
            drawSmallIcon(sg, cellColors[iconIndexes[0]], 0, 0);
            drawSmallIcon(sg, cellColors[iconIndexes[1]], 0, 7);
        }
    }

    private static void drawStack(int x, int y, int state, int colorRow) {
        // Draws a mirrored pair of sprite frames around (x, y + 5), spread horizontally or vertically.
        y += 5;
        // Animation 14 for colorRow 1 and 13 for colorRow 0. The animation is advanced once per
        // call, so both copies use the same frame.
        Actor.levelState.setAnimation(13 + colorRow, false);
        Actor.levelState.updateAnimation();
        // state is the spacing. For example, state 6 at x = 50 draws the horizontal pair at x = 44
        // and x = 56.
        if (colorRow == 1) {
            // Facing left/right pair
            Actor.levelState.sprite.paint(canvasGraphics, x - state, y, true, false, Actor.levelState.frame, 0);
            Actor.levelState.sprite.paint(canvasGraphics, x + state, y, false, false, Actor.levelState.frame, 0);
        } else {
            // Facing up/down pair
            Actor.levelState.sprite.paint(canvasGraphics, x, y - state, false, false, Actor.levelState.frame, 0);
            Actor.levelState.sprite.paint(canvasGraphics, x, y + state, false, true, Actor.levelState.frame, 0);
        }
    }

    // ----- Text rendering -----

    private static void drawDigit(int x, int y, int digit, boolean fadedSlab) {
        // Draws a 7×14 digit cell (cell 4 when fadedSlab is set), halfway between x and the screen centre.
        canvasGraphics.drawRegion(digitImage, fadedSlab ? 28 : digit * 7, 0, 7, 14, 0, 88 + (x - 88 >> 1), y, 0);
    }

    /**
     * Lowercase letters share the uppercase glyph rows, for example 'c' and 'C' both give 2.
     * Digits take rows 26-35, so '7' gives 33.
     */
    private static int letterIndex(char c) {
        // Glyph row of a letter (either case) or digit; -1 for anything else.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= '0' && c <= '9') {
            // Digits follow the 26 letter rows.
            return 26 + c - '0';
        }
        if (c >= 'a' && c <= 'z') {
            // Lowercase letters reuse the uppercase glyph rows.
            return c - 'a';
        }
        return -1;
    }

    /**
     * Must match drawText step for step, since drawText uses this result for alignment and
     * clipping. Letters add their width plus letter spacing, punctuation adds its width plus 1,
     * accented letters add the width of their base letter, and any other character adds the space
     * width. For example, a space in font 1 adds 3.
     */
    private static int measureText(String s, int fontIndex) {
        // Measure a string's pixel width using the same metrics drawText uses (used for right-aligned and
        // centred text).
        int width = 0;
        int char1, char2, char3, length = s.length();

        for (int i = 0; i < length; i++) {
            char2 = s.charAt(i);
            if ((char1 = letterIndex((char) char2)) != -1) {
                width += frameTable[fontIndex][char1] + blockOffsetsA[fontIndex];
            } else if ((char1 = ":.-',%#?¿/!¡@".indexOf((char) char2)) != -1) {
                // Punctuation rows start at 36. For example, '?' has index 7 and uses row 43,
                // always followed by a fixed 1-pixel gap.
                width += frameTable[fontIndex][36 + char1] + 1;
            } else {
                // char1 finds an uppercase accented letter. char3 finds a lowercase one, whose
                // Latin-1 code is 32 above its uppercase form, so one table serves both cases.
                char1 = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) char2);
                char3 = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) (char2 - 32));
                // Only when neither lookup succeeds is the character treated as a space. Otherwise
                // char1 ends up holding the matching index.
                if (char1 == -1 && (char1 = char3) == -1) {
                    width += blockOffsetsB[fontIndex];
                } else {
                    // Subtracting 65 from the letterCodes entry gives the base letter's glyph row.
                    width += frameTable[fontIndex][letterCodes[char1] - 65] + blockOffsetsA[fontIndex];
                }
            }
        }
        return width;
    }

    /**
     * Draws on the given Graphics and always leaves the clip at the full 176 × screenHeight
     * screen. i is the anchor x and is reused as the loop index once the start position is known.
     */
    private static int drawText(Graphics g, String s, int i, int y,
                                int fontIndex, int align, int colorSet) {
        // Bitmap-font renderer. align: 0 = left, 1 = centred, 2 = right. colorSet picks the glyph image;
        // accented letters get their accent drawn from a second image. Returns the text width.
        int cursorX;
        int count;
        int charValue;
        int color;
        // Text whose screen y falls below screenHeight - 32 is moved to the bottom line unless
        // screenCode is 103 or loadMode is 10. With screenHeight 204, any y past 172 becomes 197,
        // and colorSet 0 becomes 2.
        if (y + g.getTranslateY() > screenHeight - 32) {
            if (103 != screenCode && 10 != loadMode) {
                if (colorSet == 0) {
                    colorSet = 2;
                }
                // This runs before the null check, so a null string still returns 0.
                y = screenHeight - 11 + 4;
            }
        }
        if (s == null) {
            return 0;
        }
        // With hideOnNarrow set on screen 119, only rows with y from 70 to 135 are drawn. Anything
        // else returns 0 without drawing.
        if (hideOnNarrow && screenCode == 119 && (y > 135 || y < 70)) {
            return 0;
        }
        // For example, with a measured width of 40 and an anchor of 88, centring starts at 68 and
        // right alignment at 48.
        int xStart = measureText(s, fontIndex);
        if (align == 1) {
            cursorX = i - (xStart >> 1);
        } else if (align == 2) {
            cursorX = i - xStart;
        } else {
            cursorX = i;
        }
        // Narrow mode clips every glyph and accent to the fixed band x 98..178. Otherwise the clip
        // runs from the start x, 20 pixels wider than the text, and is as tall as one glyph.
        if (narrowText) {
            // Narrow mode ignores alignment for clipping and shows only what falls inside x
            // 98..178.
            g.setClip(98, y, 81, offsets[fontIndex]);
        } else {
            g.setClip(cursorX, y, xStart + 20, offsets[fontIndex]);
        }
        int length = s.length();
        for (i = 0; i < length; i++) {
            color = s.charAt(i);
            if ((count = letterIndex((char) color)) != -1) {
                // Glyph images are vertical strips of glyph rows, four colour sets per font.
                // Moving the image up by row × glyph height puts that glyph in the clip band.
                g.drawImage(glyphImages[fontIndex * 4 + colorSet],
                        cursorX, y - count * offsets[fontIndex],
                        Graphics.TOP | Graphics.LEFT);
                // Each character advance must equal what measureText added, or alignment drifts.
                cursorX += frameTable[fontIndex][count] + blockOffsetsA[fontIndex];
            } else if ((charValue = ":.-',%#?¿/!¡@".indexOf((char) color)) != -1) {
                // Punctuation rows start after the 36 letter and digit rows.
                charValue = 36 + charValue;
                g.drawImage(glyphImages[fontIndex * 4 + colorSet],
                        cursorX, y - charValue * offsets[fontIndex],
                        Graphics.TOP | Graphics.LEFT);
                // Punctuation always advances by its width plus 1, whatever the font's letter
                // spacing.
                cursorX += frameTable[fontIndex][charValue] + 1;
            } else {
                charValue = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) color);
                // As in measureText, this finds a lowercase accented letter through its uppercase
                // entry 32 below.
                count = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) (color - 32));
                // When both lookups fail the character is treated as a space. Otherwise charValue
                // is the accented letter's index.
                if (charValue == -1 && (charValue = count) == -1) {
                    cursorX += blockOffsetsB[fontIndex];
                } else {
                    // The base glyph is drawn first and the accent on top, each inside its own
                    // clip band.
                    int letter = letterCodes[charValue] - 65;
                    g.drawImage(glyphImages[fontIndex * 4 + colorSet],
                            cursorX, y - letter * offsets[fontIndex],
                            Graphics.TOP | Graphics.LEFT);
                    // Accents marked above are drawn in a band flagBytes tall directly above the
                    // glyph. Accents marked below are drawn in a band just under the glyph's
                    // height.
                    if (flags[charValue]) {
                        // For font 0 and base row 8 only, the accent starts 1 pixel further left
                        // and its band is the glyph width + 2 instead of blockOffsetsC.
                        int n = (fontIndex == 0 && letter == 8) ? 1 : 0;
                        // The accent images sit 8 after the glyph images, and letterClasses
                        // selects which accent row is shifted into the band.
                        g.setClip(narrowText ? 98 : cursorX - n, y - flagBytes[fontIndex],
                                narrowText ? 81 : (n != 0 ? 2 + frameTable[fontIndex][letter] : (int) blockOffsetsC[fontIndex]), flagBytes[fontIndex]);
                        g.clipRect(narrowText ? 98 : cursorX - n, y - flagBytes[fontIndex],
                                narrowText ? 81 : (n != 0 ? 2 + frameTable[fontIndex][letter] : (int) blockOffsetsC[fontIndex]), flagBytes[fontIndex]);
                        // The image is moved up by letterClasses × accent height so that the
                        // chosen accent row lands in the band above the glyph.
                        g.drawImage(glyphImages[fontIndex * 4 + colorSet + 8], cursorX - n, (y - flagBytes[fontIndex]) - flagBytes[fontIndex] * letterClasses[charValue], Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Below-the-letter accent band, starting at y + glyph height.
                        g.setClip(narrowText ? 98 : cursorX, y + offsets[fontIndex], narrowText ? 81 : blockOffsetsC[fontIndex], flagBytes[fontIndex]);
                        g.clipRect(narrowText ? 98 : cursorX, y + offsets[fontIndex], narrowText ? 81 : blockOffsetsC[fontIndex], flagBytes[fontIndex]);
                        g.drawImage(glyphImages[fontIndex * 4 + colorSet + 8], cursorX, (y + offsets[fontIndex]) - flagBytes[fontIndex] * letterClasses[charValue], Graphics.TOP | Graphics.LEFT);
                    }
                    // Restores the text band clip before the next glyph, since the accent clip
                    // would otherwise hide it.
                    g.setClip(narrowText ? 98 : cursorX, y, narrowText ? 81 : xStart + 20, offsets[fontIndex]);
                    g.clipRect(narrowText ? 98 : cursorX, y, narrowText ? 81 : xStart + 20, offsets[fontIndex]);
                    // Uses the base letter's width, so accented letters take the same space as
                    // unaccented ones, matching measureText.
                    cursorX += frameTable[fontIndex][letter] + blockOffsetsA[fontIndex];
                }
            }
        }
        // Full-screen clip for whatever is drawn next.
        g.setClip(0, 0, 176, screenHeight);
        // Returns the measured width even when glyphs were clipped or moved to the bottom line.
        return xStart;
    }

    /**
     * The line count sets the message box height in drawStatusBar.
     */
    private static int countLines(String s) {
        // Count the '^'-separated lines of s.
        int lines = 1;
        int p = -1;
        // 94 is '^'. The search restarts 2 past each match, so "AB^CD^E" gives 3 lines, but a
        // caret directly after another is skipped.
        while ((p = s.indexOf(94, p + 2)) > 0) {
            lines++;
        }
        return lines;
    }

    // ----- Screen render functions -----
    private static void drawStatusBar() {
        // Header strip, a message box that wipes open over several frames, and a right-aligned label at the bottom.
        canvasGraphics.setColor(0xffffff);
        // White 16-pixel header strip with strings[12] centred at x 88.
        canvasGraphics.fillRect(0, 0, 176, 16);
        drawText(canvasGraphics, strings[12], 88, 3, 0, 1, 2);
        // Box height is 10 pixels per line plus 3. For example, two lines give 23.
        int statusHeight1 = 3 + 10 * countLines(strings[Battle.textIndex]);
        // For two lines, the wipe is drawn while anim < 33, with its top at 159 - 23 + 10 = 146.
        if (anim < statusHeight1 + 10) {
            drawWipe(leftEdge - statusHeight1 + 10, statusHeight1);
            // Pins anim at height + 9, here 32. That is the only value at which the text and frame
            // below are drawn.
            if (anim >= statusHeight1 + 10) {
                anim = statusHeight1 + 9;
            }
        }
        if (anim == statusHeight1 + 9) {
            // Text is drawn at y = 164 - height + 10, so 151 for two lines, wrapped from x 44.
            drawWrappedText(strings[Battle.textIndex], 44, rightEdge - statusHeight1 + 10, 8, 0, 2, -1);
            drawFrame(5, leftEdge + 25 - 13 - 35);
        }
        // Right-aligned at x 168. Its y, 196 with no translation, is past 172, so drawText moves
        // it to 197 unless screenCode is 103 or loadMode is 10.
        drawText(canvasGraphics, strings[34], 168, screenHeight - 11 + 3, 1, 2, 2);
    }

    /**
     * The bars are drawn only when all of the needsRedraw conditions hold. Requiring rangeStart !=
     * rangeEnd also keeps the divisions below from dividing by zero.
     */
    private static void drawLoadBar() {
        // Draws the two progress bars and the marker that bounces along the upper one.
        needsRedraw = (Battle.gameMode == 0 && mode != 99 || Battle.showBars)
                && (PlayerState.current == null || PlayerState.current.info.flags == 0)
                && PlayerState.source != null && PlayerState.source.isActive()
                && PlayerState.rangeStart != PlayerState.rangeEnd;
        if (!needsRedraw) {
            return;
        }
        // statusHeight1 is the white window width on the 50-pixel bar and statusX1 its start. With
        // range -19456..19456, the width is 972800 / 38912 = 25 and the start is 9728 * 50 / 38912
        // = 12.
        int statusHeight1 = 972800 / (PlayerState.rangeEnd - PlayerState.rangeStart);
        int statusX1 = 0 + (-9728 - PlayerState.rangeStart) * 50 / (PlayerState.rangeEnd - PlayerState.rangeStart);
        // Trims the window so it ends no later than pixel 50. For example, a start of 40 with
        // width 25 gets width 10.
        int statusX2 = (statusX1 + statusHeight1 > 50) ? 50 - statusX1 : statusHeight1;
        // A window starting left of the bar is shortened by the overhang and starts at 0.
        if (statusX1 < 0) {
            statusX2 = statusX1 + statusX2 - 0;
            statusX1 = 0;
        }
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        // barImage rows 0-4 and 5-9 are the two bar backgrounds, drawn at y 150 and y 156.
        canvasGraphics.drawRegion(barImage, 0, 0, 50, 5, 0, 5, 150, 0);
        canvasGraphics.drawRegion(barImage, 0, 5, 50, 5, 0, 5, 156, 0);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(5 + statusX1, 151, statusX2 - 0, 3);
        // The lower bar's white part covers from level × 50 / 12 to the end. For example, level 6
        // leaves the right half, from 25, white.
        canvasGraphics.fillRect(5 + PlayerState.level * 50 / 12, 157, 50 - PlayerState.level * 50 / 12, 3);
        // The marker moves only while this state test holds. Otherwise it stays where it is.
        if (PlayerState.mode != 3 && (PlayerState.source == null || PlayerState.source.state != 4)
                || Battle.gameMode != 0 && Battle.gameState != 8) {
            // Moves in steps of 5 (0, 5, …, 40, then 45 clamped to 43) and turns back at each end.
            fadeOffset += (fadeUp ? 5 : -5);

            if (fadeOffset >= 43) {
                fadeOffset = 43;
                fadeUp = false;
            } else if (fadeOffset <= 0) {
                fadeOffset = 0;
                fadeUp = true;
            }
        }
        // The 7×3 marker, taken from barImage at (50, 7), is drawn over the upper bar.
        canvasGraphics.drawRegion(barImage, 50, 7, 7, 3, 0, 5 + fadeOffset, 151, 0);
    }

    // ----- Replay recording and playback -----

    private static boolean shouldRecord() {
        // Reports false only with loadMode 4 in the listed battle states. beginRecord, recordMove
        // and finishRecord each store data only when this returns false.
        if (loadMode == 4 && (Battle.gameMode == 0 || Battle.gameState == 9
                || (Battle.gameMode == 1 && Battle.gameState == 0 && Battle.stateTimer <= 14))) {
            return false;
        }
        return true;
    }

    private static void beginRecord() {
        if (shouldRecord()) {
            return;
        }
        // Draw entries start at index 3. Index 0 is kept for the size, and 1 and 2 for the cursor
        // position restored on playback.
        cursorPos = 3;
        tileMap[1] = (short) cursorX;
        tileMap[2] = (short) cursorY;
    }

    /**
     * Call only between beginRecord and finishRecord, at most 56 times per record. Playback passes
     * x, y, the two flags and time to paint.
     */
    static void recordMove(int collision, int x, int y, boolean aborted, boolean doIt, int time, int sprite) {
        if (shouldRecord()) {
            return;
        }
        // The high byte, from the first argument, becomes the Sprite.sprites index on playback.
        // The low byte, from the argument named sprite, is passed as paint's last argument, so it
        // must fit in 0..255.
        tileMap[cursorPos++] = (short) ((collision << 8) + sprite); // sprite and frame
        // Shifting left keeps a flag in bit 0. x and y must fit in -16384..16383 to survive the
        // round trip through a short.
        tileMap[cursorPos++] = (short) ((x << 1) + (aborted ? 1 : 0)); // x coord
        tileMap[cursorPos++] = (short) ((y << 1) + (doIt ? 1 : 0)); // y coord
        tileMap[cursorPos++] = (short) time; // draw parameter
    }

    /**
     * Copies the record from tileMap into the spriteCoords ring at columnCursor, first dropping
     * the oldest records until it fits.
     */
    private static void finishRecord() {
        if (shouldRecord()) {
            return;
        }
        int packetCount;
        // Free space in the ring; the oldest records are dropped until the new one fits
        if (moveCount >= columnCursor && solved) {
            // The head is behind the tail, so only the gap between them is free. Otherwise
            // everything from the head to the end, plus the part before the tail, is free. An
            // empty ring (0, 0, not solved) gives 2580.
            packetCount = moveCount - columnCursor;
        } else {
            packetCount = 2580 - columnCursor + moveCount;
        }
        // Reserves the trailing size slot. cursorPos is now the full record length.
        cursorPos++;
        // Drops whole records from the tail, using the size stored at each record's start, until
        // the free space exceeds the new record.
        while (packetCount <= cursorPos) {
            packetCount += spriteCoords[moveCount];
            moveCount += spriteCoords[moveCount];
            if (moveCount >= 2580) {
                moveCount -= 2580;
            }
        }

        // Storing the size at both ends lets forward replay read a record's size at its start and
        // backward replay read it just before the read cursor.
        tileMap[0] = (short) cursorPos; // mark the start of the record with its size
        tileMap[cursorPos - 1] = (short) cursorPos; // mark the end of the record with its size

        // Write record into spriteCoords from offset columnCursor
        if (columnCursor + cursorPos < 2580) { // if it fits before the end, simply copy it over
            // A record ending exactly at 2580 takes the split path instead, copying zero shorts to
            // the front and leaving the head at 0.
            System.arraycopy(tileMap, 0, spriteCoords, columnCursor, cursorPos);
            columnCursor += cursorPos;
        } else { // otherwise it must be split across the end
            // For example, a head at 2570 and size 25 put 10 shorts at 2570..2579 and 15 at 0..14,
            // leaving the head at 15.
            int split = 2580 - columnCursor;
            System.arraycopy(tileMap, 0, spriteCoords, columnCursor, split); // space left before end is enough for 1st half
            System.arraycopy(tileMap, split, spriteCoords, 0, (cursorPos - split)); // copy 2nd half to &spriteCoords[0]
            columnCursor = cursorPos - split;
        }
        // Marks the ring as non-empty, which changes how free space is computed next time.
        solved = true;
    }

    /**
     * Loads one record into tileMap by a forward or backward step, or reuses the current one when
     * paused, then replays its draws onto canvasGraphics. Returns true only when a forward step
     * finds the read cursor at the write head.
     */
    private static boolean replayRecord() {
        boolean nextRecord = false;

        try {
            // Nothing happens unless the replay is paused or animating, or key 0x0044 was pressed
            // or is held.
            if (paused || isAnimating || wasPressed(0x0044) || isHeld(0x0044)) {
                if (isAnimating) {
                    // Busy-waits 80 ms, so automatic playback runs at about 12 records per second.
                    long time2 = System.currentTimeMillis() + 80L; // wait 80 ms between replayed frames
                    while (System.currentTimeMillis() < time2)
                        ;
                }

                // Forward step. It is taken automatically while animating or when key 4 is pressed
                // or held, and key 4 wins over key 0x0040.
                if (isAnimating || wasPressed(4) || isHeld(4)) {
                    // Reaching the write head ends replay. When paused, it reads on anyway.
                    if (rowCursor == columnCursor && !paused) {
                        return true;
                    }
                    // The record's first short is its length.
                    cursorPos = spriteCoords[rowCursor];
                    // A paused step does not count toward the depth that backward stepping may
                    // undo.
                    if (!paused) {
                        replayDepth++;
                    }
                    // Mirrors the split write in finishRecord when the record wraps past the end
                    // of the ring.
                    if (rowCursor + cursorPos < 2580) {
                        System.arraycopy(spriteCoords, rowCursor, tileMap, 0, cursorPos);
                    } else {
                        int split = 2580 - rowCursor;
                        System.arraycopy(spriteCoords, rowCursor, tileMap, 0, split);
                        System.arraycopy(spriteCoords, 0, tileMap, split, (cursorPos - split));
                    }
                    // Wraps the read cursor into 0..2579.
                    rowCursor += cursorPos;
                    if (rowCursor >= 2580) {
                        rowCursor -= 2580;
                    }

                } else if (wasPressed(0x0040) || isHeld(0x0040)) {
                    int temp;

                    // Backward stepping stops at the oldest stored record or when every forward
                    // step has been undone.
                    if (rowCursor == moveCount) {
                        return false;
                    }
                    if (replayDepth <= 0) {
                        return false;
                    }
                    replayDepth--;

                    // The short just before the read cursor is the previous record's trailing
                    // size. Index -1 wraps to 2579.
                    temp = rowCursor - 1;
                    if (temp < 0) {
                        temp += 2580;
                    }
                    cursorPos = spriteCoords[temp];
                    // With rowCursor 10 and size 25, ring 0..9 goes to tileMap 15..24 and ring
                    // 2565..2579 to tileMap 0..14, leaving rowCursor at 2565.
                    if ((rowCursor - cursorPos) >= 0) {
                        System.arraycopy(spriteCoords, (rowCursor - cursorPos), tileMap, (0), cursorPos);
                    } else {
                        System.arraycopy(spriteCoords, 0, tileMap, (cursorPos - rowCursor), rowCursor);
                        System.arraycopy(spriteCoords, (2580 - (cursorPos - rowCursor)),
                                tileMap, 0, (cursorPos - rowCursor));
                    }
                    rowCursor -= cursorPos;
                    if (rowCursor < 0) {
                        rowCursor += 2580;
                    }
                }

                // Restore the recorded cursor position
                restoreCursor(tileMap[1], tileMap[2]);

                // Play back replay packet
                for (int index, frame, x, y, pos = 3; pos < (cursorPos - 1); pos += 4) {
                    // The arithmetic shift of the short restores negative values. For example, x =
                    // -3 was stored as -5, and -5 >> 1 = -3 with bit 0 = 1.
                    index = tileMap[pos] >> 8;
                    frame = tileMap[pos] & 255;
                    x = tileMap[pos + 1] >> 1;
                    y = tileMap[pos + 2] >> 1;
                    boolean aborted = (tileMap[pos + 1] & 1) == 1;
                    boolean doIt = (tileMap[pos + 2] & 1) == 1;
                    short time = tileMap[pos + 3];
                    // The last entry slot, cursorPos - 1, is the trailing size, which the loop
                    // bound excludes.
                    Sprite.sprites[index].paint(canvasGraphics, x, y, aborted, doIt, time, frame);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an out-of-range sprite index, is printed and the rest of that
            // record is skipped.
            e.printStackTrace();
        }
        // Pausing lasts only one call.
        paused = false;
        return nextRecord;
    }

    // ----- Input -----
    private static void updateKeys() {
        // Edge detection against the previous frame. If prev held 0b0100 and now 0b0110, pressed
        // is 0b0010 and released is 0. Call once per frame before querying the keys.
        pressedKeys = (~prevHeldKeys) & heldKeys;
        releasedKeys = prevHeldKeys & (~heldKeys);
        prevHeldKeys = heldKeys;
    }

    /**
     * Also wipes pressedKeys and releasedKeys, so queries in the same frame see nothing.
     */
    private static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Outside loadMode 2, a press is recorded only when no other key is held, so pressing two keys
     * together registers only the first.
     */
    protected final void keyPressed(int event) {
        int flag;
        int n = -1;

        // In loadMode 2 the press sets both masks directly. Because heldKeys is then non-zero, the
        // timing below is skipped for mapped keys.
        if (loadMode == 2) {
            pressedKeys |= keyToMask(event);
            heldKeys |= pressedKeys;
        }

        flag = keyToMask(event);
        // Only the first key while nothing is held becomes heldKeys, replacing rather than adding
        // bits.
        if (heldKeys == 0) {
            heldKeys = flag;
        } else {
            return;
        }

        n = highestBit(flag);
        // Stores the frames since this key's previous press. isQuickTap reads it.
        keyHoldTime[n] = frameTicks - keyDownTime[n];
        keyDownTime[n] = frameTicks;

    }


    protected final void keyReleased(int event) {
        int flag;

        if (loadMode == 2) {
            releasedKeys |= keyToMask(event);
        }

        flag = keyToMask(event);
        // Clears only this key's bit and leaves the others held.
        heldKeys &= ~flag;

    }

    /**
     * True if any bit in flag is held, so a combined mask tests for any of several keys.
     */
    public static boolean isHeld(int flag) {
        if ((heldKeys & flag) == 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * In loadMode 2, a matching press that also includes any of the 0x3100 keys plays track 7
     * before returning true.
     */
    public static boolean wasPressed(int flag) {
        if (loadMode == 2) {
            if ((pressedKeys & flag) != 0 && (pressedKeys & 0x3100) != 0) {
                playTrack(7);
            }
            if ((pressedKeys & flag) != 0) {
                return true;
            }
        } else if ((pressedKeys & flag) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Valid only for the frame after updateKeys, which recomputes releasedKeys.
     */
    public static boolean wasReleased(int flag) {
        if ((releasedKeys & flag) != 0) {
            return true;
        }

        return false;
    }

    /**
     * A quick tap is a press within 5 frames of the same key's previous press, or 10 frames for
     * key 256. For example, presses at ticks 100 and 103 give 3 < 5.
     */
    public static boolean isQuickTap(int flag) {
        if (!wasPressed(flag)) {
            return false;
        }
        int n = highestBit(flag);
        // The timing index comes from the highest bit of flag, so pass a single key's mask.
        if (flag == 256) {
            if (keyHoldTime[n] < 10) {
                return true;
            } else {
                return false;
            }
        }
        if (keyHoldTime[n] < 5) {
            return true;
        }

        return false;
    }

    /**
     * Despite the name, this reports a new press of any of the low 12 key bits (4095), not a held
     * key.
     */
    public static boolean anyKeyHeld() {
        if (wasPressed(4095)) {
            return true;
        }

        return false;
    }

    /** Maps a key code (sign ignored) to its key flag bit; 0 for unmapped keys. */
    private static int keyToMask(int key) {
        // Negative key codes map the same as their absolute values.
        if (key < 0) {
            key = -key;
        }
        // Several codes share a mask, for example 2 and 52 both give 64, so either key acts the
        // same.
        switch (key) {
            case 1:
            case 50:
                return 1;
            case 2:
                return 64;
            case 5:
                return 4;
            case 6:
            case 56:
                return 16;
            case 20:
                return 256;
            case 21:
                return 4096;
            case 22:
                return 8192;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Big-endian: data[offset] is the most significant byte. Masking each byte with 0xff prevents
     * sign extension.
     */
    private static int readInt(byte[] data, int offset) {
        return
                (((0xff & data[offset]) << 24) | ((0xff & data[offset + 1]) << 16)
                        | ((0xff & data[offset + 2]) << 8) | (0xff & data[offset + 3]));

    }

    /**
     * Big-endian, sign-extended when narrowed to short.
     */
    static short readShort(byte[] data, int offset) {
        return (short) (((0xff & data[offset + 0]) << 8) | (0xff & data[offset + 1]));
    }

    /** Reads a little-endian 32-bit int from {@code data} at {@code offset}. */
    private static int readIntLittle(byte[] data, int offset) {
        return
                (((0xff & data[offset + 3]) << 24) | ((0xff & data[offset + 2]) << 16)
                        | ((0xff & data[offset + 1]) << 8) | (0xff & data[offset]));

    }

    /**
     * Entry 0 maps to 0, fully transparent, instead of opaque black.
     */
    static int toColor(short paletteEntry) {
        if (paletteEntry == 0) {
            return 0;
        }

        // Expands a 12-bit 0xRGB entry to opaque 0xFFRRGGBB
        int a = -16777216;
        // Each nibble is copied into both halves of its byte. For example, 0x0ABC becomes
        // 0xFFAABBCC.
        int r = (paletteEntry & 3840) << 4 << 8;
        int g = (paletteEntry & 240) << 8;
        int b = (paletteEntry & 15) << 4;
        int c = a + r + g + b + ((paletteEntry & 3840) << 8) + ((paletteEntry & 240) << 4)
                + (paletteEntry & 15);
        return c;
    }

    /** Index of the highest set bit of {@code n}, found by binary search. */
    private static int highestBit(int n) {
        int r;
        int m;
        // Picks the upper or lower 16 bits first. Then each test halves the range, in steps of 8,
        // 4, 2 and 1 bits.
        if (n >= 65536) {
            r = 16;
            m = 16777216;
        } else {
            r = 0;
            m = 256;
        }
        // For n = 256 this gives r = 8 and m = 4096, then m drops to 1024 and then 512, and the
        // result is 8.
        if (n >= m) {
            r += 8;
            m <<= 4;
        } else {
            m >>= 4;
        }
        if (n >= m) {
            r += 4;
            m <<= 2;
        } else {
            m >>= 2;
        }
        if (n >= m) {
            r += 2;
            m <<= 1;
        } else {
            m >>= 1;
        }
        if (n >= m) {
            r += 1;
        }
        // Inputs 0 and 1 both return 0.
        return r;
    }

    /**
     * The max check comes first, so with min > max the result is max.
     */
    static int clamp(int n, int min, int max) {
        if (n > max) {
            return max;
        }
        if (n < min) {
            return min;
        }

        return n;
    }

    /**
     * Both ends are inclusive and the order of a and b does not matter. For example,
     * randomRange(5, 2) returns a value in 2..5.
     */
    static int randomRange(int a, int b) {
        if (b == a) {
            return a;
        }
        if (b < a) {
            int temp = a;
            a = b;
            b = temp;
        }
        // The remainder of the absolute value, taken over the span + 1, is offset by the lower
        // bound.
        return (Math.abs(random.nextInt()) % ((b - a) + 1)) + a;
    }

    /** Octagonal approximation of the length of the vector (x, y). */
    static int approxLength(int x, int y) {
        // max + min - (min>>1) - (min>>2) + (min>>3) = max + 0.375 * min
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // mn is the smaller magnitude. The shifts truncate, so (30, 40) gives 70 - 15 - 7 + 3 = 51
        // against an exact 50.
        int mn = x > y ? y : x;
        return x + y - (mn >> 1) - (mn >> 2) + (mn >> 3);
    }

    static int approxMagnitude(int n, int m) {
        if (n < 0) {
            n = -n;
        }
        if (m < 0) {
            m = -m;
        }
        // Each term is about the square divided by 256. For example, n = 4096 and m = 0 give 16 ×
        // 4096 = 65536.
        return integerSqrt(((n >> 8) * n) + ((m >> 8) * m));
    }

    /** Weighted distance approximation: x*1342/1056 + y*815/672, plus the perpendicular
     *  component (y*272/672 - x*448/1056) doubled. */
    static int weightedLength(int dx, int dy) {
        // Each product is divided and truncated separately before the sum.
        int n2 = dx * 1342 / 1056 + dy * 815 / 672;
        int n3 = dx * -448 / 1056 + dy * 272 / 672;
        // The second component is doubled before approxLength combines the two.
        return approxLength(n2, n3 << 1);
    }

    /**
     * Returns true when the projection of (px, py) onto the line through the endpoints falls
     * between them. f(Q) = (l1 - l2)·(Q - p) has opposite signs at the two endpoints exactly then.
     */
    static boolean isSameSide(int px, int py, int lx1, int ly1, int lx2, int ly2) {
        // a and b form the direction from the second endpoint to the first. c is minus its dot
        // product with the point.
        int a = lx1 - lx2;
        int b = ly1 - ly2;
        int c = lx2 * px - lx1 * px + ly2 * py - ly1 * py;
        // If both sides are greater than 0, or neither is, the result is false.
        return (a * lx1 + b * ly1 + c > 0) ^ (a * lx2 + b * ly2 + c > 0);
    }

    /**
     * Returns true if {@code (px, py)} lies within {@code tilt} pixels of the segment from
     * {@code (lx1, ly1)} to {@code (lx2, ly2)}.
     */
    static boolean pointNearSegment(int px, int py, int lx1, int ly1, int lx2, int ly2,
                                              int tilt) {
        // A point on either endpoint counts as near, which also covers a zero-length segment
        // containing the point.
        if ((px == lx1 && py == ly1) || (px == lx2 && py == ly2)) {
            return true;
        }
        int a = lx1 - lx2;
        int b = ly1 - ly2;
        int c = lx2 * px - lx1 * px + ly2 * py - ly1 * py;
        // Needs a projection between the endpoints and a perpendicular distance within tilt. The
        // cross product is distance × length, compared with tilt × approxLength. For (0,0)-(10,0),
        // point (5,2) and tilt 3, this gives 20 <= 30, so true.
        if (((a * lx1 + b * ly1 + c > 0) ^ (a * lx2 + b * ly2 + c > 0))
                && Math.abs(-b * px + a * py + lx2 * ly1 - lx1 * ly2) <= tilt
                * approxLength(a, b)) {
            return true;
        }

        return false;
    }
}
