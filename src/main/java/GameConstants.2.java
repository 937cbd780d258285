/*
 * Draws the game's screen overlays and reads its keys, and records frames for replay. Text is
 * drawn from bitmap glyph strips. drawText measures a string with measureText, places it by
 * alignment, then draws each glyph by shifting a tall strip image under a one-row clip. Key events
 * from the platform become bit masks in keysDown, and updateKeyEdges and clearKeyEdges turn them
 * into per-frame press and release edges. Sprite draws for a frame are gathered in recordBuffer by
 * beginRecord and recordDraw, then copied by finishRecord into the circular replayRing buffer,
 * which replayRecord steps through forwards or backwards to redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConstants extends Canvas implements Runnable {
    // TEXT RENDERING: glyph widths and layout tables
    static byte[][] glyphWidths;
    /**
     * Row height in pixels of each glyph strip, indexed by fontIndex (0 is the large font, 1 the
     * small). drawText shifts a strip up by glyphIndex times this value and clips to one row.
     */
    final static byte[] glyphHeights = { 10, 5 };
    /**
     * Extra pixels added after each letter or digit: none in font 0, one in font 1. Symbols always
     * add exactly one.
     */
    final static byte[] letterSpacing = { 0, 1 };
    /**
     * Advance used for any character with no glyph, such as a space: 6 px in font 0, 3 px in font
     * 1.
     */
    final static byte[] spaceWidths = { 6, 3 };
    /**
     * Height of the strip that holds accent marks, and of the clip that shows one mark row.
     */
    final static byte[] accentHeights = { 3, 3 };
    /**
     * Clip width used when drawing an accent mark, except for the widened case in drawText.
     */
    final static byte[] accentWidths = { 11, 4 };
    // accentRows[i]: row of the accent mark drawn for accented character i
    final static byte[] accentRows = { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };
    /**
     * Base letter for each entry of the accented-character string used in measureText and
     * drawText. Width and base glyph come from this letter; for example the first entry maps to
     * 'A', glyph 0.
     */
    final static byte[] letterCodes = { 'A', 'O', 'U', 'A', 'A', 'E', 'E', 'I', 'I', 'O', 'O', 'U', 'U', 'A', 'A', 'E', 'O', 'O', 'C', 'N' };
    /**
     * True draws the accent above the base letter. The one false entry (index 18, base 'C') draws
     * its mark below the letter.
     */
    final static boolean[] accentAbove = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true };
    static int timeLimit = Integer.parseInt("3000000");
    static boolean shootOutAllowed = true;
    static Image backImage;
    static Graphics backGraphics;
    static Image groundTileImage;
    static Image overlayTileImage;
    public static String statusText = null;
    static StringBuffer textBuffer = new StringBuffer();
    public static long gaugeFlashEnd = 0;
    public static boolean flashing = false;
    public static boolean hintsEnabled = true;
    static String lastText;
    static byte[] slotTeams;
    static int cupMode;
    // REPLAY BUFFER: circular ring buffer
    static short replayRing[];
    /**
     * Capacity of replayRing in shorts. All three ring indices below stay in 0..bufferSize-1 by
     * wrapping.
     */
    private static final int bufferSize = 2580;
    /**
     * Next free slot for finishRecord to write.
     */
    static int replayHead;
    /**
     * Start of the oldest stored packet; finishRecord moves it forward to evict packets when space
     * runs out.
     */
    static int replayTail;
    /**
     * Packet that replayRecord draws next when playing forward.
     */
    static int replayReadPos;
    /**
     * Set once the first packet has been written; before that, read equal to write means an empty
     * buffer rather than a full one.
     */
    static boolean replayHasRecords;
    public static long frameCount;
    static int colorLight = 0;
    public static int levelNumber;
    static int colorA = 0;
    static int colorADimmed = 0;
    public static int lineSpacing;
    static int colorLightDimmed = 0;
    private static Graphics screenGraphics;
    static int gameMode;
    public static String[] labels;
    public static int screenState;
    private static Image barImage;
    private static Image badgesImage;
    private static Image sideBadgesImage;
    private static Image digitImage;
    private static Image sideIconsImage;
    private static Image smallIconsImage;
    private static Image[] glyphImages;
    static int offsetX;
    static int offsetY;
    static Graphics bufferGraphics;
    private static int[] sideSlots;
    static boolean bonusFlag;
    private static boolean layoutFlag;
    public static boolean aimBarsShown = false;
    public static int animTime;
    private static boolean training;
    static int matchPeriod;
    protected static int cameraX;
    protected static int cameraY;

    /**
     * Draws the 50x9 bar at (120,18) from barImage and then the status text. Above 107 progress it
     * starts a 300-frame flash that blinks the full bar on even frames. After the flash it resets
     * progress to 0. Otherwise it clips the filled half of barImage to 50*progress/110 px;
     * progress 55 gives 25 px.
     */
    private static void drawProgressBar() {
        if (gameMode == 3 || gameMode == 6 || training) {
            return;
        }
        Character c;
        if ((c = Character.Game) != null) {
            if (!flashing && c.board.loadProgress > 107) {
                flashing = true;
                gaugeFlashEnd = frameCount + 300;
            }
            if (flashing) {
                if (frameCount < gaugeFlashEnd) {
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
    static short[] recordBuffer = new short[228];
    static int recordLength;
    static boolean isAnimating = true;
    /**
     * Number of packets played forward that can still be stepped back over. replayRecord raises it
     * on each forward step and lowers it on each backward step.
     */
    static int replayForwardSteps = 0;
    /**
     * Makes replayRecord redraw even when playback has caught up with the writer, without counting a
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
    public static boolean aimMarkerForward = true;
    /**
     * Draws row i of the arrow strip, where each row is 10 px tall, into a 13x10 box at
     * (x,y).
     */
    private static void drawTeamIcon(Graphics g, int teamIndex, int x, int y) {
        g.setClip(x, y, 13, 10);
        g.drawImage(badgesImage, x, y - (teamIndex * 10), 0);
        g.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
    }

    /**
     * Draws only the bottom line and a 2-px right edge of a 15x11 box, in the given colour.
     */
    private static void drawIconShadow(Graphics g, int x, int y, int color) {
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
     * Draws one 8x7 cell of smallIconsImage. Cell i+1 is shown, so the strip's first cell is never
     * used.
     */
    private static void drawSmallIcon(Graphics g, int i, int x, int y) {
        g.setClip(x, y, 8, 7);
        g.drawImage(smallIconsImage, x, y - ((i + 1) * 7), 0);
    }

    /**
     * Draws row i (0 or 1) of the two-row image built by buildSideIcons.
     */
    private static void drawBufferedIcon(int i, int x, int y) {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(sideBadgesImage, x, y - (i * 10), 0);
    }

    /**
     * Pre-renders the two chosen entries into small images: arrows at rows 0 and 10 of a 13x20
     * image, bullets at rows 0 and 7 of an 8x14 image. In cupMode other than 0 the choices are
     * mapped through slotTeams first. When it returns, bufferGraphics still targets
     * sideIconsImage.
     */
    private static void buildSideIcons() {
        if (gameMode == 2) {
            return;
        }
        sideBadgesImage = Image.createImage(13, 20);
        bufferGraphics = sideBadgesImage.getGraphics();
        if (cupMode == 0) {
            drawTeamIcon(bufferGraphics, sideSlots[0], 0, 0);
            drawTeamIcon(bufferGraphics, sideSlots[1], 0, 10);
        } else {
            drawTeamIcon(bufferGraphics, slotTeams[sideSlots[0]], 0, 0);
            drawTeamIcon(bufferGraphics, slotTeams[sideSlots[1]], 0, 10);
        }
        sideIconsImage = Image.createImage(8, 14);
        bufferGraphics = sideIconsImage.getGraphics();
        if (cupMode == 0) {
            drawSmallIcon(bufferGraphics, sideSlots[0], 0, 0);
            drawSmallIcon(bufferGraphics, sideSlots[1], 0, 7);
        } else {
            drawSmallIcon(bufferGraphics, slotTeams[sideSlots[0]], 0, 0);
            drawSmallIcon(bufferGraphics, slotTeams[sideSlots[1]], 0, 7);
        }
    }

    /**
     * Draws two copies of Actor.figure at size 13+j, 5 px below y. With j 1 the copies sit at x-i
     * and x+i; otherwise they sit at y-i and y+i. The two copies differ only in which boolean flag
     * they pass to paint.
     */
    private static void drawMenuButtons(int x, int y, int spacing, int orientation) {
        y += 5;
        Actor.figure.setSize(13 + orientation, false);
        Actor.figure.refresh();
        if (orientation == 1) {
            Actor.figure.sheet.paint(screenGraphics, x - spacing, y, true, false, Actor.figure.facing, 0);
            Actor.figure.sheet.paint(screenGraphics, x + spacing, y, false, false, Actor.figure.facing, 0);
        } else {
            Actor.figure.sheet.paint(screenGraphics, x, y - spacing, false, false, Actor.figure.facing, 0);
            Actor.figure.sheet.paint(screenGraphics, x, y + spacing, false, true, Actor.figure.facing, 0);
        }
    }

    private static void drawDigit(int x, int y, int digit, boolean flag) {
        // Picks a 7x14 cell from digitImage: cell i, or x offset 28 when flag is set. It places
        // the cell halfway from x 88 to x; for x 120 it lands at 104.
        screenGraphics.drawRegion(digitImage, flag ? 28 : (digit * 7), 0, 7, 14, 0, 88 + ((x - 88) >> 1), y, 0);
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
    private static int measureText(String str, int fontIndex) {
        // Sums the same advances that drawText uses so the width matches what is drawn. Letters
        // and digits add their width plus letterSpacing. Listed symbols use glyph 36 onward plus 1,
        // and parentheses and unknown characters spaceWidths.
        int width = 0;
        int len = str.length();
        for (int idx = 0; idx < len; idx++) {
            char ch = str.charAt(idx);
            int glyphIndex = charToGlyphIndex(ch);
            if (glyphIndex == -1) {
                // symbols and accented chars
                int code;
                if ((code = ":.-',%#?\u00bf/!\u00a1@".indexOf(ch)) != -1) {
                    width += glyphWidths[fontIndex][36 + code] + 1;
                    continue;
                }
                if (("()".indexOf(ch)) != -1) {
                    width += spaceWidths[fontIndex];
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
                    width += spaceWidths[fontIndex];
                    continue;
                }
                // An accented character takes the width of its base letter. The accent itself adds
                // no width.
                glyphIndex = letterCodes[code] - 'A';
            }
            width += glyphWidths[fontIndex][glyphIndex] + letterSpacing[fontIndex];
        }
        return width;
    }

    // TEXT RENDERING: main text draw routine
    private static int drawText(Graphics g, String str, int x, int y, int fontIndex, int align, int textcol) {
        // Returns the pixel width drawn, or 0 when nothing is drawn. Nothing is drawn for a null
        // string, or, while layoutFlag is set in screenState 119, for text outside y 70..135. align
        // picks the alignment: 0 puts the text's left edge at x, 1 centres it there, and 2
        // puts its right edge there. With x 145, width 40 and align 1, drawing starts at 125.
        if (str == null) {
            return 0;
        }
        if (layoutFlag && screenState == 119 && (y > 135 || y < 70)) {
            return 0;
        }
        int width = measureText(str, fontIndex);
        int cursorX = x;
        if (align == 1) {
            cursorX = x - (width >> 1);
        } else if (align == 2) {
            cursorX = x - width;
        }
        // With bonusFlag set, every clip is the fixed column x 98..178 instead of one that follows
        // the text.
        if (bonusFlag) {
            g.setClip(98, y, 81, glyphHeights[fontIndex]);
        } else {
            g.setClip(cursorX, y, width + 20, glyphHeights[fontIndex]);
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
                    // Glyph image index is fontIndex*4+textcol, so each font has four colour
                    // strips. Anchor 20 is TOP|LEFT, and moving the strip up by glyphIndex rows
                    // puts the wanted glyph inside the row clip.
                    g.drawImage(glyphImages[(fontIndex * 4) + textcol], cursorX, y - (glyphIndex * glyphHeights[fontIndex]), 20);
                    cursorX += glyphWidths[fontIndex][glyphIndex] + 1;
                    continue;
                } else if ((code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch)) == -1) {
                    code = "\u00c4\u00d6\u00dc\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9\u00c2\u00c3\u00ca\u00d5\u00d4\u00c7\u00d1".indexOf(ch - ' ');
                }
                if (code == -1) {
                    cursorX += spaceWidths[fontIndex];
                    continue;
                }
                glyphIndex = letterCodes[code] - 'A';
                g.drawImage(glyphImages[(fontIndex * 4) + textcol], cursorX, y - (glyphIndex * glyphHeights[fontIndex]), 20);
                // accent mark above the base letter, or below it for the cedilla
                if (accentAbove[code]) {
                    // Only the large-font 'I' (glyph 8) gets a clip one pixel wider on each side,
                    // sized to the letter plus 2.
                    int adjust = fontIndex == 0 && glyphIndex == 8 ? 1 : 0;
                    // setClip followed by clipRect with the same box leaves just that box. The
                    // mark then comes from the accent strip at index +8, row accentRows[code], in
                    // the accentHeights band just above the letter.
                    g.setClip(bonusFlag ? 98 : cursorX - (adjust != 0 ? 1 : 0), y - accentHeights[fontIndex], bonusFlag ? 81 : (adjust != 0 ? glyphWidths[fontIndex][glyphIndex] + 2 : accentWidths[fontIndex]), accentHeights[fontIndex]);
                    g.clipRect(bonusFlag ? 98 : cursorX - (adjust != 0 ? 1 : 0), y - accentHeights[fontIndex], bonusFlag ? 81 : (adjust != 0 ? glyphWidths[fontIndex][glyphIndex] + 2 : accentWidths[fontIndex]), accentHeights[fontIndex]);
                    g.drawImage(glyphImages[(fontIndex * 4) + textcol + 8], cursorX - (adjust != 0 ? 1 : 0), y - accentHeights[fontIndex] - (accentHeights[fontIndex] * accentRows[code]), 20);
                } else {
                    // A mark below the letter uses the band starting one row height under y.
                    g.setClip(bonusFlag ? 98 : cursorX, y + glyphHeights[fontIndex], bonusFlag ? 81 : accentWidths[fontIndex], accentHeights[fontIndex]);
                    g.clipRect(bonusFlag ? 98 : cursorX, y + glyphHeights[fontIndex], bonusFlag ? 81 : accentWidths[fontIndex], accentHeights[fontIndex]);
                    g.drawImage(glyphImages[(fontIndex * 4) + textcol + 8], cursorX, y + glyphHeights[fontIndex] - (accentHeights[fontIndex] * accentRows[code]), 20);
                }
                // Restores the row clip, starting at this glyph, before moving on to the next
                // character.
                g.setClip(bonusFlag ? 98 : cursorX, y, bonusFlag ? 81 : width + 20, glyphHeights[fontIndex]);
                g.clipRect(bonusFlag ? 98 : cursorX, y, bonusFlag ? 81 : width + 20, glyphHeights[fontIndex]);
                cursorX += glyphWidths[fontIndex][glyphIndex] + letterSpacing[fontIndex];
                continue;
            }
            g.drawImage(glyphImages[(fontIndex * 4) + textcol], cursorX, y - (glyphIndex * glyphHeights[fontIndex]), 20);
            cursorX += glyphWidths[fontIndex][glyphIndex] + letterSpacing[fontIndex];
        }
        // Always ends by restoring the full 176x208 clip.
        g.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
        return width;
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
            drawStrings(labels[GameState.labelIndex], 44, 168 - height + 21, lineSpacing, 1, 0, 2, -1);
            drawBadge(5, 146);
        }
        drawText(screenGraphics, labels[34], 5, Integer.parseInt("208") - 8, 1, 0, 2);
    }

    private static void drawKickBars() {
        // The bars are shown only when the first condition holds and the overlay has no pieces.
        // Game must exist and be ready, and the ring must be non-empty.
        aimBarsShown = (GameState.bracketOffsets == 0 && matchPeriod != 99) || GameState.hidden;
        aimBarsShown = aimBarsShown && ((Character.overlay == null) || (Character.overlay.board.pieces == 0)) && Character.Game != null && Character.Game.isReady() && Character.ringHead != Character.ringTail;
        if (!aimBarsShown) {
            return;
        }
        // bar start and width, scaled to 50 px
        int windowWidth = 972800 / (Character.ringTail - Character.ringHead);
        int windowX = (-9728 - Character.ringHead) * 50 / (Character.ringTail - Character.ringHead);
        int visibleWidth = windowX + windowWidth <= 50 ? windowWidth : 50 - windowX;
        // A window starting left of the bar loses that overhang from its width, and its start is
        // moved to 0.
        if (windowX < 0) {
            visibleWidth = windowX + visibleWidth - 0;
            windowX = -0;
        }
        screenGraphics.setClip(0, 0, Integer.parseInt("176"), Integer.parseInt("208"));
        screenGraphics.drawRegion(barImage, 0, 0, 50, 5, 0, 5, 150, 0);
        screenGraphics.drawRegion(barImage, 0, 5, 50, 5, 0, 5, 156, 0);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(5 + windowX, 151, visibleWidth - 0, 3);
        // Second row: pending out of 12 sets where the white cover begins. With pending 6 the
        // cover starts 25 px in and covers the last 25 px.
        screenGraphics.fillRect(5 + Character.pending * 50 / 12, 157, 50 - (Character.pending * 50 / 12), 3);
        if ((Character.loadStage != 3 && (Character.Game == null || Character.Game.phase != 4)) || (GameState.bracketOffsets != 0 && GameState.lastResult != 8)) {
            // The marker bounces between 0 and 43 in steps of 5 while this condition holds, and
            // stays put otherwise.
            barOffset += aimMarkerForward ? 5 : -5;
            if (barOffset >= 43) {
                barOffset = 43;
                aimMarkerForward = false;
            } else if (barOffset <= 0) {
                barOffset = 0;
                aimMarkerForward = true;
            }
        }
        screenGraphics.drawRegion(barImage, 50, 7, 7, 3, 0, 5 + barOffset, 151, 0);
    }

    /**
     * Returns false only on level 4 in the listed GameState cases. beginRecord, recordDraw and
     * finishRecord all do nothing whenever this returns true.
     */
    private static boolean notRecording() {
        if (levelNumber == 4 && (GameState.bracketOffsets == 0 || GameState.lastResult == 9 || (GameState.bracketOffsets == 1 && GameState.lastResult == 0 && GameState.animTimer <= 14))) {
            return false;
        }
        return true;
    }

    private static void beginRecord() {
        if (notRecording()) {
            return;
        }
        // Slot 0 is left for the length and slots 1..2 hold the camera, so sprite records start at
        // index 3.
        recordLength = 3;
        recordBuffer[1] = (short) cameraX;
        recordBuffer[2] = (short) cameraY;
    }

    /**
     * Packs one sprite draw into four shorts. The sheet index goes in the high byte with palette in
     * the low byte, so palette must fit in 8 bits. x and y are shifted left with a flag in bit 0, and
     * frameIndex is stored as is. replayRecord decodes the same layout.
     */
    static void recordDraw(int spriteIdx, int x, int y, boolean flipX, boolean flipY, int frameIndex, int palette) {
        if (notRecording()) {
            return;
        }
        recordBuffer[recordLength++] = (short) ((spriteIdx << 8) + palette);
        recordBuffer[recordLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        recordBuffer[recordLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        recordBuffer[recordLength++] = (short) frameIndex;
    }

    private static void finishRecord() {
        if (notRecording()) {
            return;
        }
        int freeSpace;
        // n is the free space in the ring. When the buffer is empty (replayHasRecords false) and read
        // equals write, the whole capacity is free.
        if (replayTail >= replayHead && replayHasRecords) {
            freeSpace = replayTail - replayHead;
        } else {
            freeSpace = bufferSize - replayHead + replayTail;
        }
        // Grows the count by one to reserve the trailing length slot.
        recordLength++;
        // Evicts the oldest packets, stepping replayTail by the length stored at each packet's
        // start, until the free space exceeds the new packet.
        while (freeSpace <= recordLength) {
            freeSpace += replayRing[replayTail];
            replayTail += replayRing[replayTail];
            if (replayTail >= bufferSize) {
                replayTail -= bufferSize;
            }
        }
        recordBuffer[0] = (short) recordLength;
        // Writing the length at both ends lets replayRecord walk forward from a packet's start and
        // backward from the slot just before replayReadPos.
        recordBuffer[recordLength - 1] = (short) recordLength;
        if (replayHead + recordLength < bufferSize) {
            System.arraycopy(recordBuffer, 0, replayRing, replayHead, recordLength);
            replayHead += recordLength;
        } else {
            // Wrapping write: with replayHead 2570 and a 20-short packet, 10 shorts go to the end
            // and 10 to the front, and replayHead becomes 10.
            int split = bufferSize - replayHead;
            System.arraycopy(recordBuffer, 0, replayRing, replayHead, split);
            System.arraycopy(recordBuffer, split, replayRing, 0, recordLength - split);
            replayHead = recordLength - split;
        }
        replayHasRecords = true;
    }

    private static boolean replayRecord() {
        try {
            // Mask 68 is left (64) or right (4). When playback is paused and no repaint is
            // pending, nothing happens unless one of these keys is active.
            if (!needsRepaint && !isAnimating && !isKeyPressed(68) && !isKeyDown(68)) {
                return false;
            }
            if (isAnimating) {
                // While active, it spins for 140 ms on each call, which sets the playback speed.
                long l = System.currentTimeMillis() + 140;
                while (System.currentTimeMillis() < l) {
                    // no operation
                }
            }
            if ((!isAnimating && (isKeyPressed(4) || isKeyDown(4))) || isAnimating) {
                // Returning true without drawing tells the caller that forward playback has caught
                // up with the writer.
                if (replayReadPos == replayHead && !needsRepaint) {
                    return true;
                }
                recordLength = replayRing[replayReadPos];
                if (!needsRepaint) {
                    replayForwardSteps++;
                }
                if (replayReadPos + recordLength < bufferSize) {
                    System.arraycopy(replayRing, replayReadPos, recordBuffer, 0, recordLength);
                } else {
                    int n2 = bufferSize - replayReadPos;
                    System.arraycopy(replayRing, replayReadPos, recordBuffer, 0, n2);
                    System.arraycopy(replayRing, 0, recordBuffer, n2, recordLength - n2);
                }
                replayReadPos += recordLength;
                if (replayReadPos >= bufferSize) {
                    replayReadPos -= bufferSize;
                }
            } else if ((!isAnimating && (isKeyPressed(64) || isKeyDown(64)))) {
                if (replayReadPos == replayTail) {
                    return false;
                }
                if (replayForwardSteps <= 0) {
                    return false;
                }
                replayForwardSteps--;
                int n2;
                // The slot before replayReadPos holds the trailing length of the previous packet,
                // wrapped into range.
                if (((n2 = (replayReadPos - 1)) < 0)) {
                    n2 += bufferSize;
                }
                recordLength = replayRing[n2];
                if (replayReadPos - recordLength >= 0) {
                    System.arraycopy(replayRing, replayReadPos - recordLength, recordBuffer, 0, recordLength);
                } else {
                    // Wrapped read: the part at the start of the ring fills the tail of
                    // recordBuffer, and the part at the end of the ring fills its head.
                    System.arraycopy(replayRing, 0, recordBuffer, recordLength - replayReadPos, replayReadPos);
                    System.arraycopy(replayRing, bufferSize - (recordLength - replayReadPos), recordBuffer, 0, recordLength - replayReadPos);
                }
                replayReadPos -= recordLength;
                if (replayReadPos < 0) {
                    replayReadPos += bufferSize;
                }
            }
            updateViewport(recordBuffer[1], recordBuffer[2]);
            // Stops before the last short, which is the trailing length, and decodes each
            // four-short record written by recordDraw.
            for (int j = 3; j < recordLength - 1; j += 4) {
                int spriteIndex = recordBuffer[j] >> 8;
                int l = recordBuffer[j] & 0xff;
                int x = recordBuffer[j + 1] >> 1;
                int y = recordBuffer[j + 2] >> 1;
                boolean flipX = (recordBuffer[j + 1] & 1) == 1;
                boolean flipY = (recordBuffer[j + 2] & 1) == 1;
                short frameIndex = recordBuffer[j + 3];
                SpriteSheet.instances[spriteIndex].paint(screenGraphics, x, y, flipX, flipY, frameIndex, l);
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

    public static boolean anyKeyPressed() {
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
        colorLightDimmed = dimColor(colorLight);
        colorA = 0;
        colorADimmed = dimColor(colorA);
    }

    /**
     * Lowers each colour channel by 128, stopping at 0. White 0xFFFFFF becomes 0x7F7F7F, and black
     * stays 0.
     */
    private static int dimColor(int color) {
        int red = (color >> 16) & 0xff;
        int dimRed = ((red > 128) ? red - 128 : 0);
        int green = (color >> 8) & 0xff;
        int dimGreen = ((green > 128) ? green - 128 : 0);
        int blue = color & 0xff;
        int dimBlue = ((blue > 128) ? blue - 128 : 0);
        return (dimRed << 16) | (dimGreen << 8) | dimBlue;
    }
}
