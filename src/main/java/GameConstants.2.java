/*
 * Draws the game's screen overlays and reads its keys, and records frames for replay. Text is
 * drawn from bitmap glyph strips. drawText measures a string with measureText, places it by
 * alignment, then draws each glyph by shifting a tall strip image under a one-row clip. Key events
 * from the platform become bit masks in keysDown, and updateKeyEdges and clearKeyEdges turn them
 * into per-frame press and release edges. Sprite draws for a frame are gathered in cursorTrail by
 * beginPacket and appendPacket, then copied by flushPacket into the circular gsPacket buffer,
 * which readPacket steps through forwards or backwards to redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConstants extends Canvas implements Runnable {
    // TEXT RENDERING: glyph widths and layout tables
    static byte[][] charWidths;
    /**
     * Row height in pixels of each glyph strip, indexed by scaleIndex (0 is the large font, 1 the
     * small). drawText shifts a strip up by glyphIndex times this value and clips to one row.
     */
    final static byte[] dividerSizes = { 10, 5 };
    /**
     * Extra pixels added after each letter or digit: none in font 0, one in font 1. Symbols always
     * add exactly one.
     */
    final static byte[] fontSpacing = { 0, 1 };
    /**
     * Advance used for any character with no glyph, such as a space: 6 px in font 0, 3 px in font
     * 1.
     */
    final static byte[] fontDefaultWidth = { 6, 3 };
    /**
     * Height of the strip that holds accent marks, and of the clip that shows one mark row.
     */
    final static byte[] fontClipHeight = { 3, 3 };
    /**
     * Clip width used when drawing an accent mark, except for the widened case in drawText.
     */
    final static byte[] fontMinWidth = { 11, 4 };
    // glyphRows[i]: row of the accent mark drawn for accented character i
    final static byte[] glyphRows = { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };
    /**
     * Base letter for each entry of the accented-character string used in measureText and
     * drawText. Width and base glyph come from this letter; for example the first entry maps to
     * 'A', glyph 0.
     */
    final static byte[] codes = { 'A', 'O', 'U', 'A', 'A', 'E', 'E', 'I', 'I', 'O', 'O', 'U', 'U', 'A', 'A', 'E', 'O', 'O', 'C', 'N' };
    /**
     * True draws the accent above the base letter. The one false entry (index 18, base 'C') draws
     * its mark below the letter.
     */
    final static boolean[] flags = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true };
    static int timeLimit = Integer.parseInt("3000000");
    static boolean allowSwapB = true;
    static Image backImage;
    static Graphics backGraphics;
    static Image backgroundImage2;
    static Image backImage2;
    public static String statusText = null;
    static StringBuffer logBuffer = new StringBuffer();
    public static long startTime = 0;
    public static boolean flashing = false;
    public static boolean soundOn = true;
    static String lastText;
    static byte[] cardOrder;
    static int fontMode;
    // REPLAY BUFFER: circular ring buffer
    static short gsPacket[];
    /**
     * Capacity of gsPacket in shorts. All three ring indices below stay in 0..bufferSize-1 by
     * wrapping.
     */
    private static final int bufferSize = 2580;
    /**
     * Next free slot for flushPacket to write.
     */
    static int bufferWrite;
    /**
     * Start of the oldest stored packet; flushPacket moves it forward to evict packets when space
     * runs out.
     */
    static int bufferRead;
    /**
     * Packet that readPacket draws next when playing forward.
     */
    static int bufferPlay;
    /**
     * Set once the first packet has been written; before that, read equal to write means an empty
     * buffer rather than a full one.
     */
    static boolean stopRead;
    public static long frameCount;
    static int colorLight = 0;
    public static int levelNumber;
    static int colorA = 0;
    static int colorADimmed = 0;
    public static int cursorCol;
    static int colorSelfDot = 0;
    private static Graphics screenGraphics;
    static int screenMode;
    public static String[] labels;
    public static int screenState;
    private static Image barImage;
    private static Image arrowUpImage;
    private static Image iconSmallImage;
    private static Image digitImage;
    private static Image bulletPairImage;
    private static Image bulletImage;
    private static Image[] glyphImages;
    static int offsetX;
    static int offsetY;
    static Graphics bufferGraphics;
    private static int[] choiceIndices;
    static boolean bonusFlag;
    private static boolean layoutFlag;
    public static boolean loadingBarVisible = false;
    public static int animTime;
    private static boolean boardHidden;
    static int boardOffset;
    protected static int cameraX;
    protected static int cameraY;

    /**
     * Draws the 50x9 bar at (120,18) from barImage and then the status text. Above 107 progress it
     * starts a 300-frame flash that blinks the full bar on even frames. After the flash it resets
     * progress to 0. Otherwise it clips the filled half of barImage to 50*progress/110 px;
     * progress 55 gives 25 px.
     */
    private static void drawProgressBar() {
        if (screenMode == 3 || screenMode == 6 || boardHidden) {
            return;
        }
        Character c;
        if ((c = Character.Game) != null) {
            if (!flashing && c.board.loadProgress > 107) {
                flashing = true;
                startTime = frameCount + 300;
            }
            if (flashing) {
                if (frameCount < startTime) {
                    screenGraphics.setClip(120, 18, 50, 9);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRoundRect(120, 18, 50, 9, 2, 2);
                    // blink: draw the bar on even frames only
                    if (frameCount % 2 == 0) {
                        screenGraphics.drawRegion(barImage, 0, 10, 50, 9, 0, 120, 18, 0);
                    }
                } else {
                    flashing = false;
                    c.board.loadProgress = 0;
                }
            } else {
                screenGraphics.setClip(120, 18, 50, 9);
                screenGraphics.drawRegion(barImage, 0, 10, 50, 9, 0, 120, 18, 0);
                screenGraphics.setClip(120, 18, (50 * c.board.loadProgress) / 110, 9);
                screenGraphics.drawRegion(barImage, 50, 10, 50, 9, 0, 120, 18, 0);
            }
        }
        // Resets the clip to the full 176x208 screen, so later drawing is not cut off by the bar's
        // clip.
        screenGraphics.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
        drawText(screenGraphics, lastText, 145, 20, 1, 1, 0);
    }

    public static void setStatus(String Text) {
        // Only stores the text. drawProgressBar draws it each frame, centred at x 145 in the small
        // font.
        lastText = Text;
    }

    /**
     * Scratch packet for one frame. Slot 0 and the last slot hold the packet length, slots 1 and 2
     * the camera position, and each sprite uses four shorts between them. That leaves room for 56
     * sprites in 228 shorts.
     */
    static short[] cursorTrail = new short[228];
    static int gsPacketCount;
    static boolean active = true;
    /**
     * Number of packets played forward that can still be stepped back over. readPacket raises it
     * on each forward step and lowers it on each backward step.
     */
    static int backlogCount = 0;
    /**
     * Makes readPacket redraw even when playback has caught up with the writer, without counting a
     * forward step.
     */
    static boolean needsRepaint = false;

    /* Check Key Functions */
    private static long[] keyPressTime = new long[14];
    /**
     * Frames between the last two presses of each slot, taken from highestBit of the mask.
     * isKeyTapped reads it to detect quick repeat presses.
     */
    private static long[] keyHoldTime = new long[14];
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static int prevKeys = 0;

    // ANIMATION: bar slide state
    public static int barOffset = 0;
    /**
     * Direction of the marker: true moves right by 5 each frame, false moves left.
     */
    public static boolean animating = true;
    /**
     * Draws row i of the arrow strip, where each row is 10 px tall, into a 13x10 box at
     * (size1,size2).
     */
    private static void drawArrowUp(Graphics g, int i, int size1, int size2) {
        g.setClip(size1, size2, 13, 10);
        g.drawImage(arrowUpImage, size1, size2 - (i * 10), 0);
        g.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
    }

    /**
     * Draws only the bottom line and a 2-px right edge of a 15x11 box, in the given colour.
     */
    private static void drawCursorMark(Graphics g, int x, int y, int color) {
        g.setClip(x, y, 15, 11);
        g.setColor(color);
        g.drawLine(x + 1, y + 10, x + 13, y + 10);
        g.fillRect(x + 13, y + 1, 2, 10);
    }

    private static void drawFrame(Graphics g, int x, int y) {
        g.setClip(x - 1, y - 1, 15, 12);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Draws one 8x7 cell of bulletImage. Cell i+1 is shown, so the strip's first cell is never
     * used.
     */
    private static void drawSmallIcon(Graphics g, int i, int x, int y) {
        g.setClip(x, y, 8, 7);
        g.drawImage(bulletImage, x, y - ((i + 1) * 7), 0);
    }

    /**
     * Draws row i (0 or 1) of the two-row image built by buildGlyphImages.
     */
    private static void drawBufferedIcon(int i, int x, int y) {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(iconSmallImage, x, y - (i * 10), 0);
    }

    /**
     * Pre-renders the two chosen entries into small images: arrows at rows 0 and 10 of a 13x20
     * image, bullets at rows 0 and 7 of an 8x14 image. In fontMode other than 0 the choices are
     * mapped through cardOrder first. When it returns, bufferGraphics still targets
     * bulletPairImage.
     */
    private static void buildGlyphImages() {
        if (screenMode == 2) {
            return;
        }
        iconSmallImage = Image.createImage(13, 20);
        bufferGraphics = iconSmallImage.getGraphics();
        if (fontMode == 0) {
            drawArrowUp(bufferGraphics, choiceIndices[0], 0, 0);
            drawArrowUp(bufferGraphics, choiceIndices[1], 0, 10);
        } else {
            drawArrowUp(bufferGraphics, cardOrder[choiceIndices[0]], 0, 0);
            drawArrowUp(bufferGraphics, cardOrder[choiceIndices[1]], 0, 10);
        }
        bulletPairImage = Image.createImage(8, 14);
        bufferGraphics = bulletPairImage.getGraphics();
        if (fontMode == 0) {
            drawSmallIcon(bufferGraphics, choiceIndices[0], 0, 0);
            drawSmallIcon(bufferGraphics, choiceIndices[1], 0, 7);
        } else {
            drawSmallIcon(bufferGraphics, cardOrder[choiceIndices[0]], 0, 0);
            drawSmallIcon(bufferGraphics, cardOrder[choiceIndices[1]], 0, 7);
        }
    }

    /**
     * Draws two copies of Actor.figure at size 13+j, 5 px below y. With j 1 the copies sit at x-i
     * and x+i; otherwise they sit at y-i and y+i. The two copies differ only in which boolean flag
     * they pass to paint.
     */
    private static void drawMenuButtons(int x, int y, int i, int j) {
        y += 5;
        Actor.figure.setSize(13 + j, false);
        Actor.figure.refresh();
        if (j == 1) {
            Actor.figure.sheet.paint(screenGraphics, x - i, y, true, false, Actor.figure.facing, 0);
            Actor.figure.sheet.paint(screenGraphics, x + i, y, false, false, Actor.figure.facing, 0);
        } else {
            Actor.figure.sheet.paint(screenGraphics, x, y - i, false, false, Actor.figure.facing, 0);
            Actor.figure.sheet.paint(screenGraphics, x, y + i, false, true, Actor.figure.facing, 0);
        }
    }

    private static void drawTick(int x, int y, int i, boolean flag) {
        // Picks a 7x14 cell from digitImage: cell i, or x offset 28 when flag is set. It places
        // the cell halfway from x 88 to x; for x 120 it lands at 104.
        screenGraphics.drawRegion(digitImage, flag ? 28 : (i * 7), 0, 7, 14, 0, 88 + ((x - 88) >> 1), y, 0);
    }

    // TEXT RENDERING: map character to glyph index
    private static int charToGlyphIndex(char ch) {
        // Upper and lower case share glyphs 0..25 and digits use 26..35. Anything else returns -1,
        // which sends callers to the symbol and accent tables.
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        }
        if (ch >= '0' && ch <= '9') {
            return 26 + (ch - '0');
        }
        if (ch >= 'a' && ch <= 'z') {
            return ch - 'a';
        }
        return -1;
    }

    // TEXT RENDERING: compute pixel width of a string
    private static int measureText(String str, int scaleIndex) {
        // Sums the same advances that drawText uses so the width matches what is drawn. Letters
        // and digits add their width plus fontSpacing. Listed symbols use glyph 36 onward plus 1,
        // and parentheses and unknown characters fontDefaultWidth.
        int word = 0;
        int len = str.length();
        for (int idx = 0; idx < len; idx++) {
            char ch = str.charAt(idx);
            int glyphIndex = charToGlyphIndex(ch);
            if (glyphIndex == -1) {
                // symbols and accented chars
                int code;
                if ((code = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    word += charWidths[scaleIndex][36 + code] + 1;
                    continue;
                }
                if (("()".indexOf(ch)) != -1) {
                    word += fontDefaultWidth[scaleIndex];
                    continue;
                }
                code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch);
                if (code == -1) {
                    // Subtracting 32 maps a lowercase Latin-1 accented letter to its uppercase
                    // form, which is the only form in the table; for example U+00E4 becomes
                    // U+00C4.
                    code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - ' ');
                }
                if (code == -1) {
                    word += fontDefaultWidth[scaleIndex];
                    continue;
                }
                // An accented character takes the width of its base letter. The accent itself adds
                // no width.
                glyphIndex = codes[code] - 'A';
            }
            word += charWidths[scaleIndex][glyphIndex] + fontSpacing[scaleIndex];
        }
        return word;
    }

    // TEXT RENDERING: main text draw routine
    private static int drawText(Graphics g, String str, int scale, int y, int scaleIndex, int xx, int textcol) {
        // Returns the pixel width drawn, or 0 when nothing is drawn. Nothing is drawn for a null
        // string, or, while layoutFlag is set in screenState 119, for text outside y 70..135. xx
        // picks the alignment: 0 puts the text's left edge at scale, 1 centres it there, and 2
        // puts its right edge there. With scale 145, width 40 and xx 1, drawing starts at 125.
        if (str == null) {
            return 0;
        }
        if (layoutFlag && screenState == 119 && (y > 135 || y < 70)) {
            return 0;
        }
        int wtest = measureText(str, scaleIndex);
        int centerX = scale;
        if (xx == 1) {
            centerX = scale - (wtest >> 1);
        } else if (xx == 2) {
            centerX = scale - wtest;
        }
        // With bonusFlag set, every clip is the fixed column x 98..178 instead of one that follows
        // the text.
        if (bonusFlag) {
            g.setClip(98, y, 81, dividerSizes[scaleIndex]);
        } else {
            g.setClip(centerX, y, wtest + 20, dividerSizes[scaleIndex]);
        }
        int len = str.length();
        for (int idx = 0; idx < len; idx++) {
            char ch = str.charAt(idx);
            int glyphIndex = charToGlyphIndex(ch);
            if (glyphIndex == -1) {
                // symbols and accented chars
                int code;
                if ((code = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    glyphIndex = 36 + code;
                    // Glyph image index is scaleIndex*4+textcol, so each font has four colour
                    // strips. Anchor 20 is TOP|LEFT, and moving the strip up by glyphIndex rows
                    // puts the wanted glyph inside the row clip.
                    g.drawImage(glyphImages[(scaleIndex * 4) + textcol], centerX, y - (glyphIndex * dividerSizes[scaleIndex]), 20);
                    centerX += charWidths[scaleIndex][glyphIndex] + 1;
                    continue;
                } else if ((code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) == -1) {
                    code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - ' ');
                }
                if (code == -1) {
                    centerX += fontDefaultWidth[scaleIndex];
                    continue;
                }
                glyphIndex = codes[code] - 'A';
                g.drawImage(glyphImages[(scaleIndex * 4) + textcol], centerX, y - (glyphIndex * dividerSizes[scaleIndex]), 20);
                // accent mark above the base letter, or below it for the cedilla
                if (flags[code]) {
                    // Only the large-font 'I' (glyph 8) gets a clip one pixel wider on each side,
                    // sized to the letter plus 2.
                    int adjust = scaleIndex == 0 && glyphIndex == 8 ? 1 : 0;
                    // setClip followed by clipRect with the same box leaves just that box. The
                    // mark then comes from the accent strip at index +8, row glyphRows[code], in
                    // the fontClipHeight band just above the letter.
                    g.setClip(bonusFlag ? 98 : centerX - (adjust != 0 ? 1 : 0), y - fontClipHeight[scaleIndex], bonusFlag ? 81 : (adjust != 0 ? charWidths[scaleIndex][glyphIndex] + 2 : fontMinWidth[scaleIndex]), fontClipHeight[scaleIndex]);
                    g.clipRect(bonusFlag ? 98 : centerX - (adjust != 0 ? 1 : 0), y - fontClipHeight[scaleIndex], bonusFlag ? 81 : (adjust != 0 ? charWidths[scaleIndex][glyphIndex] + 2 : fontMinWidth[scaleIndex]), fontClipHeight[scaleIndex]);
                    g.drawImage(glyphImages[(scaleIndex * 4) + textcol + 8], centerX - (adjust != 0 ? 1 : 0), y - fontClipHeight[scaleIndex] - (fontClipHeight[scaleIndex] * glyphRows[code]), 20);
                } else {
                    // A mark below the letter uses the band starting one row height under y.
                    g.setClip(bonusFlag ? 98 : centerX, y + dividerSizes[scaleIndex], bonusFlag ? 81 : fontMinWidth[scaleIndex], fontClipHeight[scaleIndex]);
                    g.clipRect(bonusFlag ? 98 : centerX, y + dividerSizes[scaleIndex], bonusFlag ? 81 : fontMinWidth[scaleIndex], fontClipHeight[scaleIndex]);
                    g.drawImage(glyphImages[(scaleIndex * 4) + textcol + 8], centerX, y + dividerSizes[scaleIndex] - (fontClipHeight[scaleIndex] * glyphRows[code]), 20);
                }
                // Restores the row clip, starting at this glyph, before moving on to the next
                // character.
                g.setClip(bonusFlag ? 98 : centerX, y, bonusFlag ? 81 : wtest + 20, dividerSizes[scaleIndex]);
                g.clipRect(bonusFlag ? 98 : centerX, y, bonusFlag ? 81 : wtest + 20, dividerSizes[scaleIndex]);
                centerX += charWidths[scaleIndex][glyphIndex] + fontSpacing[scaleIndex];
                continue;
            }
            g.drawImage(glyphImages[(scaleIndex * 4) + textcol], centerX, y - (glyphIndex * dividerSizes[scaleIndex]), 20);
            centerX += charWidths[scaleIndex][glyphIndex] + fontSpacing[scaleIndex];
        }
        // Always ends by restoring the full 176x208 clip.
        g.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
        return wtest;
    }

    /**
     * Counts '^' separators found after index 0, then adds one. Each search starts two characters
     * past the last match. "AB^CD" finds index 2, searches again from 4 and gives 2 lines. A '^'
     * right after another '^' is skipped.
     */
    private static int countLines(String msg) {
        int n = 1;
        int posNL = -1;
        while ((posNL = msg.indexOf('^', posNL + 2)) > 0) {
            n++;
        }
        return n;
    }

    /**
     * Draws a white 12-px title strip, a message box that wipes open, and a footer. The box height
     * is lines*8+6, so two lines give 22 and a box at y 163.
     */
    private static void drawHeader() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, Integer.parseInt("176"), 12);
        drawText(screenGraphics, labels[12], 88, 1, 0, 1, 2);
        int height = countLines(labels[GameState.labelIndex]) * 8 + 6;
        // While the wipe runs, drawWipeBar is called. If animTime then passes the end, it is
        // pinned to height+9, the one value at which the message text and badge are drawn.
        if (animTime < height + 10) {
            drawWipeBar(163 - height + 22, height);
            if (animTime >= height + 10) {
                animTime = height + 9;
            }
        }
        if (animTime == height + 9) {
            drawStrings(labels[GameState.labelIndex], 44, 168 - height + 21, cursorCol, 1, 0, 2, -1);
            drawBadge(5, 146);
        }
        drawText(screenGraphics, labels[34], 5, Integer.parseInt("208") - 8, 1, 0, 2);
    }

    private static void updateLoadingBar() {
        // The bars are shown only when the first condition holds and the overlay has no pieces.
        // Game must exist and be ready, and the ring must be non-empty.
        loadingBarVisible = (GameState.bracketOffsets == 0 && boardOffset != 99) || GameState.hidden;
        loadingBarVisible = loadingBarVisible && ((Character.overlay == null) || (Character.overlay.board.pieces == 0)) && Character.Game != null && Character.Game.isReady() && Character.ringHead != Character.ringTail;
        if (!loadingBarVisible) {
            return;
        }
        // bar start and width, scaled to 50 px
        int myMusicSfx = 972800 / (Character.ringTail - Character.ringHead);
        int myFontSfx = (-9728 - Character.ringHead) * 50 / (Character.ringTail - Character.ringHead);
        int myWidth = myFontSfx + myMusicSfx <= 50 ? myMusicSfx : 50 - myFontSfx;
        // A window starting left of the bar loses that overhang from its width, and its start is
        // moved to 0.
        if (myFontSfx < 0) {
            myWidth = myFontSfx + myWidth - 0;
            myFontSfx = -0;
        }
        screenGraphics.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
        screenGraphics.drawRegion(barImage, 0, 0, 50, 5, 0, 5, 150, 0);
        screenGraphics.drawRegion(barImage, 0, 5, 50, 5, 0, 5, 156, 0);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(5 + myFontSfx, 151, myWidth - 0, 3);
        // Second row: pending out of 12 sets where the white cover begins. With pending 6 the
        // cover starts 25 px in and covers the last 25 px.
        screenGraphics.fillRect(5 + Character.pending * 50 / 12, 157, 50 - (Character.pending * 50 / 12), 3);
        if ((Character.loadStage != 3 && (Character.Game == null || Character.Game.phase != 4)) || (GameState.bracketOffsets != 0 && GameState.lastResult != 8)) {
            // The marker bounces between 0 and 43 in steps of 5 while this condition holds, and
            // stays put otherwise.
            barOffset += animating ? 5 : -5;
            if (barOffset >= 43) {
                barOffset = 43;
                animating = false;
            } else if (barOffset <= 0) {
                barOffset = 0;
                animating = true;
            }
        }
        screenGraphics.drawRegion(barImage, 50, 7, 7, 3, 0, 5 + barOffset, 151, 0);
    }

    /**
     * Returns false only on level 4 in the listed GameState cases. beginPacket, appendPacket and
     * flushPacket all do nothing whenever this returns true.
     */
    private static boolean canWritePacket() {
        if (levelNumber == 4 && (GameState.bracketOffsets == 0 || GameState.lastResult == 9 || (GameState.bracketOffsets == 1 && GameState.lastResult == 0 && GameState.animTimer <= 14))) {
            return false;
        }
        return true;
    }

    private static void beginPacket() {
        if (canWritePacket()) {
            return;
        }
        // Slot 0 is left for the length and slots 1..2 hold the camera, so sprite records start at
        // index 3.
        gsPacketCount = 3;
        cursorTrail[1] = (short) cameraX;
        cursorTrail[2] = (short) cameraY;
    }

    /**
     * Packs one sprite draw into four shorts. The sheet index goes in the high byte with cnt in
     * the low byte, so cnt must fit in 8 bits. x and y are shifted left with a flag in bit 0, and
     * mirror is stored as is. readPacket decodes the same layout.
     */
    static void appendPacket(int spriteIdx, int x, int y, boolean flipX, boolean figure, int mirror, int cnt) {
        if (canWritePacket()) {
            return;
        }
        cursorTrail[gsPacketCount++] = (short) ((spriteIdx << 8) + cnt);
        cursorTrail[gsPacketCount++] = (short) ((x << 1) + (flipX ? 1 : 0));
        cursorTrail[gsPacketCount++] = (short) ((y << 1) + (figure ? 1 : 0));
        cursorTrail[gsPacketCount++] = (short) mirror;
    }

    private static void flushPacket() {
        if (canWritePacket()) {
            return;
        }
        int n;
        // n is the free space in the ring. When the buffer is empty (stopRead false) and read
        // equals write, the whole capacity is free.
        if (bufferRead >= bufferWrite && stopRead) {
            n = bufferRead - bufferWrite;
        } else {
            n = bufferSize - bufferWrite + bufferRead;
        }
        // Grows the count by one to reserve the trailing length slot.
        gsPacketCount++;
        // Evicts the oldest packets, stepping bufferRead by the length stored at each packet's
        // start, until the free space exceeds the new packet.
        while (n <= gsPacketCount) {
            n += gsPacket[bufferRead];
            bufferRead += gsPacket[bufferRead];
            if (bufferRead >= bufferSize) {
                bufferRead -= bufferSize;
            }
        }
        cursorTrail[0] = (short) gsPacketCount;
        // Writing the length at both ends lets readPacket walk forward from a packet's start and
        // backward from the slot just before bufferPlay.
        cursorTrail[gsPacketCount - 1] = (short) gsPacketCount;
        if (bufferWrite + gsPacketCount < bufferSize) {
            System.arraycopy(cursorTrail, 0, gsPacket, bufferWrite, gsPacketCount);
            bufferWrite += gsPacketCount;
        } else {
            // Wrapping write: with bufferWrite 2570 and a 20-short packet, 10 shorts go to the end
            // and 10 to the front, and bufferWrite becomes 10.
            int n2 = bufferSize - bufferWrite;
            System.arraycopy(cursorTrail, 0, gsPacket, bufferWrite, n2);
            System.arraycopy(cursorTrail, n2, gsPacket, 0, gsPacketCount - n2);
            bufferWrite = gsPacketCount - n2;
        }
        stopRead = true;
    }

    private static boolean readPacket() {
        try {
            // Mask 68 is left (64) or right (4). When playback is paused and no repaint is
            // pending, nothing happens unless one of these keys is active.
            if (!needsRepaint && !active && !isKeyPressed(68) && !isKeyDown(68)) {
                return false;
            }
            if (active) {
                // While active, it spins for 140 ms on each call, which sets the playback speed.
                long l = System.currentTimeMillis() + 140;
                while (System.currentTimeMillis() < l) {
                    // no operation
                }
            }
            if ((!active && (isKeyPressed(4) || isKeyDown(4))) || active) {
                // Returning true without drawing tells the caller that forward playback has caught
                // up with the writer.
                if (bufferPlay == bufferWrite && !needsRepaint) {
                    return true;
                }
                gsPacketCount = gsPacket[bufferPlay];
                if (!needsRepaint) {
                    backlogCount++;
                }
                if (bufferPlay + gsPacketCount < bufferSize) {
                    System.arraycopy(gsPacket, bufferPlay, cursorTrail, 0, gsPacketCount);
                } else {
                    int n2 = bufferSize - bufferPlay;
                    System.arraycopy(gsPacket, bufferPlay, cursorTrail, 0, n2);
                    System.arraycopy(gsPacket, 0, cursorTrail, n2, gsPacketCount - n2);
                }
                bufferPlay += gsPacketCount;
                if (bufferPlay >= bufferSize) {
                    bufferPlay -= bufferSize;
                }
            } else if ((!active && (isKeyPressed(64) || isKeyDown(64)))) {
                if (bufferPlay == bufferRead) {
                    return false;
                }
                if (backlogCount <= 0) {
                    return false;
                }
                backlogCount--;
                int n2;
                // The slot before bufferPlay holds the trailing length of the previous packet,
                // wrapped into range.
                if (((n2 = (bufferPlay - 1)) < 0)) {
                    n2 += bufferSize;
                }
                gsPacketCount = gsPacket[n2];
                if (bufferPlay - gsPacketCount >= 0) {
                    System.arraycopy(gsPacket, bufferPlay - gsPacketCount, cursorTrail, 0, gsPacketCount);
                } else {
                    // Wrapped read: the part at the start of the ring fills the tail of
                    // cursorTrail, and the part at the end of the ring fills its head.
                    System.arraycopy(gsPacket, 0, cursorTrail, gsPacketCount - bufferPlay, bufferPlay);
                    System.arraycopy(gsPacket, bufferSize - (gsPacketCount - bufferPlay), cursorTrail, 0, gsPacketCount - bufferPlay);
                }
                bufferPlay -= gsPacketCount;
                if (bufferPlay < 0) {
                    bufferPlay += bufferSize;
                }
            }
            updateViewport(cursorTrail[1], cursorTrail[2]);
            // Stops before the last short, which is the trailing length, and decodes each
            // four-short record written by appendPacket.
            for (int j = 3; j < gsPacketCount - 1; j += 4) {
                int y = cursorTrail[j] >> 8;
                int l = cursorTrail[j] & 0xff;
                int i = cursorTrail[j + 1] >> 1;
                int j1 = cursorTrail[j + 2] >> 1;
                boolean flag = (cursorTrail[j + 1] & 1) == 1;
                boolean flag1 = (cursorTrail[j + 2] & 1) == 1;
                short word3 = cursorTrail[j + 3];
                SpriteSheet.instances[y].paint(screenGraphics, i, j1, flag, flag1, word3, l);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Any exception is printed and ignored. The repaint request is then cleared and false is
        // returned, including after a normal draw.
        needsRepaint = false;
        return false;
    }

    private static void updateKeyEdges() {
        // Pressed holds bits that are down now but were not last time, and released holds bits
        // that were down but are not now. These edges stay valid until clearKeyEdges clears them.
        keysPressed = ~prevKeys & keysDown;
        keysReleased = prevKeys & ~keysDown;
        prevKeys = keysDown;
    }

    private static void clearKeyEdges() {
        keysDown &= ~keysReleased;
        keysPressed = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(int keyCode) {
        int keyMask = mapKeyCode(keyCode);
        // A new press is recorded only when no key is held, and it replaces keysDown with its own
        // mask. The gap since this slot's previous press is stored before the press time is
        // updated.
        if (keysDown == 0) {
            keysDown = keyMask;
            int slot = highestBit(keyMask);
            keyHoldTime[slot] = frameCount - keyPressTime[slot];
            keyPressTime[slot] = frameCount;
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        int keyMask = mapKeyCode(keyCode);
        keysDown &= ~keyMask;
    }

    public static boolean isKeyDown(int keyMask) {
        if ((keysDown & keyMask) != 0)
            return true;
        return false;
    }

    public static boolean isKeyPressed(int keyMask) {
        // On level 2 this query also plays sound 10 when the new press includes mask 12544 (4096,
        // 8192 or 256).
        if ((levelNumber == 2 && (keysPressed & keyMask) != 0) && (keysPressed & 12544) != 0) {
            playSound(10);
        }
        if ((keysPressed & keyMask) != 0)
            return true;
        return false;
    }

    public static boolean isKeyReleased(int keyMask) {
        if ((keysReleased & keyMask) != 0)
            return true;
        return false;
    }

    public static boolean isKeyTapped(int keyMask) {
        if (!isKeyPressed(keyMask)) {
            return false;
        }
        int slot = highestBit(keyMask);
        // Mask 256 counts as a repeat tap within 10 frames of its previous press; every other key
        // within 5.
        if (keyMask == 256) {
            if (keyHoldTime[slot] < 10) {
                return true;
            }
            return false;
        } else {
            if (keyHoldTime[slot] < 5) {
                return true;
            }
            return false;
        }
    }

    public static boolean isFireHeld() {
        // 4095 covers masks 1..2048, every key except the two 4096 and 8192 keys. It is true only
        // on the frame a key is newly pressed, not while it is held.
        if (isKeyPressed(4095)) {
            return true;
        }
        return false;
    }

    // soft keys and directions have negative codes, number keys their ASCII codes
    private static int mapKeyCode(int keyCode) {
        // Direction keys and number keys share masks: up and 2 give 1, down and 8 give 16, left
        // and 4 give 64, right and 6 give 4, and select and 5 give 256. Unlisted codes give 0.
        switch (keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
            case 56: // 8 key
                return 16;
            case -1:
            case 50: // 2 key
                return 1;
            case 35: // hash key
                return 512;
            case 42: // star key
                return 2048;
            case 48: // 0 key
                return 1024;
            case 49: // 1 key
                return 128;
            case 51: // 3 key
                return 2;
            case 52: // 4 key
                return 64;
            case 53: // 5 key
                return 256;
            case 54: // 6 key
                return 4;
            case 55: // 7 key
                return 32;
            case 57: // 9 key
                return 8;
            default:
                return 0;
        }
    }

    private static void initColors() {
        // Sets the light colour to white (0xFFFFFF) and the other colour to black, then derives a
        // dimmed form of each.
        colorLight = 16777215;
        colorSelfDot = dimColor(colorLight);
        colorA = 0;
        colorADimmed = dimColor(colorA);
    }

    /**
     * Lowers each colour channel by 128, stopping at 0. White 0xFFFFFF becomes 0x7F7F7F, and black
     * stays 0.
     */
    private static int dimColor(int i) {
        int k = (i >> 16) & 0xff;
        int l = ((k > 128) ? k - 128 : 0);
        int i1 = (i >> 8) & 0xff;
        int j1 = ((i1 > 128) ? i1 - 128 : 0);
        int k1 = i & 0xff;
        int l1 = ((k1 > 128) ? k1 - 128 : 0);
        return (l << 16) | (j1 << 8) | l1;
    }
}
