/*
 * Draws the game's screens on a fixed 176-pixel-wide canvas: scrolling fixture lists, loading and
 * saving bars, the match score bar and event panel, menus, scrolling messages and the
 * end-of-season sequence. Almost all state is static and shared. Every private helper draws
 * through the single Graphics in gfx, so gfx must hold the current Graphics before any of them
 * runs. Strings come from texts by index, and screenState changes text style and soft-key labels
 * inside shared helpers. animFrame and closeStep are animation clocks that each draw method
 * advances itself, so each method must be called exactly once per frame, and resetAnimation must
 * be called when a screen changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
  extends Canvas
  implements Runnable
{
    /**
     * The soft-key row sits at screenHeight - 11, and most clips span 0..screenHeight.
     */
    public static int screenHeight = 204;
    static byte[] resourceData;
    static boolean enabled = true;
    static Image backgroundImage;
    static StringBuffer textBuffer = new StringBuffer();
    public static String messageText = null;
    static boolean redraw = true;
    public static boolean paused = false;
    public static boolean running = true;
    /**
     * margins[0] is the clip height for the ending title, and margins[1] narrows the band in which
     * cup group headers are drawn.
     */
    static final byte[] margins = {10, 5};
    static int displayMode;
    static Random random = new Random();
    static int daysInYear = 365;
    static int counter = 0;
    static byte[] saveData;
    static int typeLimit = 10;
    static int typeNone = 0;
    static int typeFirst = 1;
    static int typeSecond = 2;
    static int typeThird = 3;
    static int typeFourth = 4;
    static int typeFifth = 5;
    static byte[] workBuffer = new byte[500];
    static String[] teamNames = new String[32];
    static String[][] playerNames = new String[2][16];
    // 9 bytes per player record
    static byte[] playerData = new byte[288];
    static byte[] cupData;
    static byte[] teamOrder;
    static int selection;
    // 4 bytes per fixture: first team, second team, first score, second score; -1 ends the list
    static byte[] fixtures;
    static boolean finishedFlag;
    static int teamCount;
    // 1 = cup, 0 = league
    static int competitionType;
    static int leagueIndex;
    public static int loadProgress;
    private static Graphics gfx;
    public static String[] texts;
    static Image logoImage;
    static int[] tableData;
    public static int screenState;
    private static Image loadingImage;
    private static Image borderImage;
    private static Image portraitImage;
    static Image loadingFont;
    private static Image menuItemImage;
    /**
     * A badge is shown while blinkTimer % 10 < 5, so the selected team's badge blinks on a
     * ten-step cycle.
     */
    private static int blinkTimer;
    /**
     * In a league these index teamNames directly; in a cup they first go through teamOrder.
     */
    private static int[] selectedTeams;
    public static byte[] eventPlayers;
    public static int eventShown;
    public static int eventCount;
    private static int visibleFixtures;
    private static int scrollY;
    private static int rowY;
    private static boolean hideGroups;
    /**
     * Appended to the fifth line (index 4) of text drawn by drawLines on screens 119 and -1.
     */
    private static final String lineSuffix;
    public static int textTop;
    private static boolean showLoadingImage;
    /**
     * labelStart, labelEnd, symbolEnd and suffixEnd are ascending x positions in loadingFont that
     * bound the label, symbol and suffix pieces drawn by drawProgress.
     */
    static int labelStart;
    static int labelEnd;
    static int symbolEnd;
    static int suffixEnd;
    static int fontHeight;
    static int loadingX;
    public static int animFrame;
    public static int closeStep;
    /**
     * Top of the event panel; the pitch overview's event rows are drawn just above it.
     */
    public static final int panelY;
    public static int bubbleX;
    public static int bubbleFrame;
    public static int bubbleOffset;
    public static int bubbleColor;
    public static int bubbleSize;
    private static boolean showEnding;
    public static boolean overlayVisible;
    protected static int overlayX;
    protected static int overlayY;

    private static void drawFixtures() {
        // Counts fixtures up to teamCount / 2 or up to the -1 terminator, whichever comes first;
        // for example, teamCount 8 allows at most 4 rows.
        visibleFixtures = 0;
        while (visibleFixtures < teamCount >> 1 && fixtures[visibleFixtures * 4] != -1) {
            visibleFixtures++;
        }
        rowY = scrollY;
        for (int match = 0; match < visibleFixtures; match++) {
            // group header before every second cup match
            if (match % 2 == 0 && !hideGroups && competitionType == 1) {
                // Each header adds 27 pixels. Matches 0 and 1 get letter 'A', and matches 2 and 3
                // get 'B'.
                rowY += 24;
                if (rowY > 67 + margins[1] && rowY < 167 - margins[1]) {
                    drawText(gfx, new StringBuffer().append(texts[67]).append(" ").append((char) (65 + (match >> 1))).toString(), 10,
                            rowY + 3, 1, 0, 2);
                }
                rowY += 3;
            }
            rowY += 15;
            // Rows are drawn only while their y lies strictly between 79 and 155, but every row
            // still advances rowY so the later rows keep their place.
            if (rowY > 79 && rowY < 155) {
                if (fixtures[match * 4] != selectedTeams[0] || blinkTimer % 10 < 5) {
                    drawTeamBadge(gfx, teamOrder[fixtures[match * 4]], 10, rowY + 2);
                    drawBadgeFrame(gfx, 10, rowY + 2);
                }
                drawText(gfx, teamNames[teamOrder[fixtures[match * 4]]], 32, rowY + 3, 1, 0, 2);
                if (fixtures[match * 4 + 1] != selectedTeams[0] || blinkTimer % 10 < 5) {
                    drawTeamBadge(gfx, teamOrder[fixtures[match * 4 + 1]], 130, rowY + 2);
                    drawBadgeFrame(gfx, 130, rowY + 2);
                }
                drawText(gfx, teamNames[teamOrder[fixtures[match * 4 + 1]]], 103, rowY + 3, 1, 0, 2);
                // Only screen 115 shows results; other screens show an empty placeholder where the
                // score would be.
                if (screenState == 115) {
                    drawText(gfx, new StringBuffer().append(fixtures[match * 4 + 2]).append(" - ").append(fixtures[match * 4 + 3]).toString(), 78,
                            rowY + 3, 1, 1, 2);
                } else {
                    drawText(gfx, "    -   ", 78, rowY + 3, 1, 1, 2);
                }
            }
        }
        scrollY--;
        // restart the scroll once the list has moved out of view
        if (scrollY + visibleFixtures * (!hideGroups && competitionType == 1 ? 3 : 2) * 18 / 2 < 82) {
            scrollY = 122;
        }
    }

    private static void drawPortrait(int x, int y) {
        // The clip limits drawing to a 34x35 box at (x, y), so only that corner of portraitImage
        // appears.
        gfx.setClip(x, y, 34, 35);
        gfx.drawImage(portraitImage, x, y, 0);
    }

    private static void drawSoftKeys(int rightKey, int leftKey) {
        // A negative index means no label. The right key comes first in the parameter list.
        if (leftKey >= 0) {
            drawText(gfx, texts[leftKey], 5, screenHeight - 11 + 4, 1, 0, 3);
        }
        if (rightKey >= 0) {
            drawText(gfx, texts[rightKey], 171, screenHeight - 11 + 4, 1, 2, 3);
        }
    }

    private static void drawFrame(boolean skipOverlay, boolean withBorder) {
        gfx.setClip(0, 0, 176, screenHeight);
        // skipOverlay suppresses the overlay even when overlayVisible is set.
        if (!skipOverlay && overlayVisible) {
            drawOverlay(overlayX, overlayY);
            drawOverlayContent();
        }
        if (withBorder && borderImage != null) {
            gfx.setClip(0, 0, 100, screenHeight);
            // The border is tiled every 2 pixels from y 28 down to 32 pixels above the bottom.
            for (int y = 28; y < screenHeight - 32; y += 2) {
                gfx.drawImage(borderImage, 0, y, 0);
                gfx.drawImage(borderImage, 176, y, 0);
            }
        }
    }

    private static void drawHeader(String title, String subtitle, boolean leftKey, boolean rightKey) {
        drawTitleBar(gfx);
        // Title and subtitle sit at y 1 and y 18, inside the two white bars drawn by drawTitleBar.
        drawText(gfx, title, 88, 1, 0, 1, 2);
        drawText(gfx, subtitle, 88, 18, 0, 1, 2);
        if (leftKey) {
            // Screen 114 uses text 0 for the left key and every other screen uses 107; on the
            // right, screen 120 uses text 6 and every other screen uses 106.
            drawText(gfx, texts[screenState == 114 ? 0 : 107], 5, screenHeight - 11 + 4, 1, 0, 3);
        }
        if (rightKey) {
            drawText(gfx, texts[screenState == 120 ? 6 : 106], 171, screenHeight - 11 + 4, 1, 2, 3);
        }
    }

    private static void drawTitle(String title, boolean leftKey, boolean rightKey) {
        drawTitleBar(gfx);
        drawText(gfx, title, 88, 1, 0, 1, 2);
        // Labels stay -1 when a key is disabled, so drawSoftKeys skips them.
        int leftIndex = -1;
        int rightIndex = -1;
        if (leftKey) {
            leftIndex = screenState == 114 ? 0 : 107;
        }
        if (rightKey) {
            rightIndex = screenState == 120 ? 6 : 106;
        }
        drawSoftKeys(rightIndex, leftIndex);
    }

    // Draws text split into lines at '^' and returns the number of lines
    private static int drawLines(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines) {
        // Screen 119 always uses anchor 1, whatever the caller passes.
        if (screenState == 119) {
            anchor = 1;
        }
        int length = text.length();
        int start = 0;
        int line = 0;
        while (start < length) {
            int end;
            // 94 is the '^' separator. With no further separator, the rest of the string is the
            // last line. For example, "a^b" gives "a" and "b" and returns 2, while "a^" returns 1
            // because the loop stops when start reaches the length.
            if ((end = text.indexOf(94, start)) == -1) {
                end = length;
            }
            // Off-screen lines are skipped but still counted and still move y, so the return value
            // covers all lines.
            if (y > 0 && y < screenHeight) {
                String lineText = text.substring(start, end);
                // Screen -1 is set temporarily by drawEnding so the credits get the white and
                // highlight colouring.
                if (screenState == 119 || screenState == -1) {
                    if (line == 4) {
                        lineText = new StringBuffer().append(lineText).append(lineSuffix).toString();
                    }
                    gfx.setColor(16777215);
                    if (screenState == 119) {
                        style = 2;
                    }
                    // a leading '-' marks a highlighted line
                    if (lineText.length() != 0 && lineText.charAt(0) == '-') {
                        gfx.setColor(16776960);
                        if (screenState == 119) {
                            style = 1;
                        }
                        lineText = lineText.substring(1, lineText.length());
                    }
                }
                // With maxLines -1, every on-screen line is drawn. Otherwise only lines between
                // textTop and textTop + lineHeight*(maxLines-1) are drawn; for example, textTop
                // 40, lineHeight 10 and maxLines 3 allow y 40, 50 and 60.
                if (maxLines == -1) {
                    drawText(gfx, lineText, x, y, screenState == 113 ? 0 : 1, anchor, style);
                } else if (y >= textTop && y <= textTop + lineHeight * (maxLines - 1)) {
                    drawText(gfx, lineText, x, y, 1, anchor, style);
                }
            }
            y += lineHeight;
            start = end + 1;
            line++;
        }
        return line;
    }

    private static void drawLoading() {
        // A progress of zero draws nothing, so the previous frame stays on screen.
        if (loadProgress == 0) {
            return;
        }
        gfx.setClip(0, 0, 176, screenHeight);
        clearScreen(16777215);
        if (showLoadingImage) {
            // With the image shown, progress is offset by 13 over a total of 44, so the bar starts
            // at 13/44 of the width.
            gfx.drawImage(loadingImage, 88, screenHeight >> 1, 3);
            drawProgress(150, loadProgress + 13, 44);
            return;
        }
        drawProgress(150, loadProgress, 33);
    }

    private static void drawSaving() {
        if (loadProgress == 0) {
            return;
        }
        gfx.setClip(0, 0, 176, screenHeight);
        clearScreen(16777215);
        // Saving counts progress against a total of 43.
        drawProgress(150, loadProgress, 43);
    }

    private static void drawProgress(int top, int progress, int total) {
        // Example: progress 20 of 33 gives a bar 106 pixels wide and a percentage of 60.
        int barY = screenHeight * 3 / 4;
        gfx.setClip(0, 0, 176, screenHeight);
        int percent = progress * 100 / total;
        if (null == loadingFont) {
            // The font image is loaded on first use; if loading fails, loadingFont stays null and
            // a later call tries again.
            try {
                loadingFont = Image.createImage("/loadingfont.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gfx.setColor(15742261);
        gfx.fillRect(0, barY + 3, 176 * progress / total, 2);
        gfx.drawRegion(loadingFont, labelStart, 0, labelEnd - labelStart, fontHeight, 0, loadingX - 4, barY + 2, 0);
        gfx.drawRegion(loadingFont, labelEnd, 0, symbolEnd - labelEnd, fontHeight, 0, loadingX + 56, barY + 2, 0);
        gfx.drawRegion(loadingFont, symbolEnd, 0, suffixEnd - symbolEnd, fontHeight, 0, loadingX + 64 + 4, barY + 2, 0);
        int min;
        // digits are 8 pixels wide in the font image
        if ((min = Math.min(percent, 100)) >= 100) {
            // At 100 the digit 1 (x 8 in the font) is drawn in the hundreds slot, and the other
            // two slots both use digit 0.
            gfx.drawRegion(loadingFont, 8, 0, 8, fontHeight, 0, loadingX + 56 - 24, barY + 2, 0);
        }
        if (min >= 10) {
            // For 60, the ones slot at loadingX+48 shows 0 and the tens slot at loadingX+40 shows
            // 6.
            gfx.drawRegion(loadingFont, (min >= 100 ? 0 : min % 10) * 8, 0, 8, fontHeight, 0, loadingX + 56 - 8, barY + 2, 0);
        }
        gfx.drawRegion(loadingFont, (min >= 100 ? 0 : min / 10) * 8, 0, 8, fontHeight, 0, loadingX + 56 - 16, barY + 2, 0);
    }

    private static void drawBanner(String text) {
        // The banner disappears once animFrame passes 270.
        if (animFrame > 270) {
            return;
        }
        gfx.setColor(0);
        gfx.fillRect(0, 80, 176, 2);
        gfx.fillRect(0, 104, 176, 2);
        gfx.setColor(16777215);
        gfx.fillRect(0, 82, 176, 22);
        // slow down while the text passes the centre
        if (animFrame <= 88 || animFrame > 128) {
            // Starting from 0, the text moves 15 pixels per frame to 90, then 3 per frame up to
            // 129, then 15 again.
            animFrame += 15;
        } else {
            animFrame += 3;
        }
        if (animFrame <= 128 && animFrame >= 88) {
            drawText(gfx, text, animFrame, 87, 0, 2, 1);
            return;
        }
        drawText(gfx, text, animFrame, 87, 0, 2, 2);
    }

    private static void drawScoreBar() {
        // Display mode 2 hides the score bar.
        if (displayMode == 2) {
            return;
        }
        gfx.setClip(0, 0, 176, screenHeight);
        drawPanel(149, 20);
        // Contents wait until animFrame is past 50, well after drawPanel has fully opened the
        // 20-pixel panel at animFrame 30.
        if (animFrame > 50) {
            drawTeamIcon(0, 42, 155);
            drawIconFrame(gfx, 42, 155, 0);
            drawTeamIcon(1, 116, 155);
            drawIconFrame(gfx, 116, 155, 0);
            drawText(gfx, teamNames[competitionType == 0 ? selectedTeams[0] : (int) teamOrder[selectedTeams[0]]], 4, 155, 0, 0, 2);
            drawText(gfx, teamNames[competitionType == 0 ? selectedTeams[1] : (int) teamOrder[selectedTeams[1]]], 172, 155, 0, 2, 2);
            // the scoring side's goals blink
            if (Match.state != 1 || Match.scoringSide == 0 || Match.stateTimer % 6 < 3) {
                drawText(gfx, new StringBuffer().append("").append(Match.homeTeam.goals).toString(), 81, 155, 0, 2, 2);
            }
            // While Match.state is 1, the away goals are hidden for half of each 6-tick cycle
            // unless the away side is the scoring side 1.
            if (Match.state != 1 || Match.scoringSide == 1 || Match.stateTimer % 6 < 3) {
                drawText(gfx, new StringBuffer().append("").append(Match.awayTeam.goals).toString(), 95, 155, 0, 0, 2);
            }
            drawText(gfx, ":", 88, 155, 0, 1, 2);
            drawMatchClock(145, false);
        }
    }

    private static void drawEventPanel() {
        // The panel appears after 40 ticks in state 6 and after 240 ticks in any other state.
        if (Match.state == 6) {
            if (Match.stateTimer <= 40) {
                return;
            }
        } else if (Match.stateTimer <= 240) {
            return;
        }
        drawBackground();
        gfx.setColor(0);
        gfx.fillRect(0, panelY, 176, 2);
        gfx.fillRect(0, panelY + 39, 176, 2);
        gfx.setColor(16777215);
        gfx.fillRect(0, panelY + 2, 176, 37);
        animFrame += 5;
        // When no events are pending, the message text is shown beside the portrait; otherwise the
        // pitch overview is shown.
        if (eventCount == eventShown) {
            drawLines(messageText, 42, panelY + 6, 8, 0, 2, -1);
        } else {
            drawPitchOverview(0, animFrame < 17 ? 3 : 0);
            // Pending events are marked as shown only when animFrame equals 29 exactly.
            if (animFrame == 29 && eventCount != eventShown) {
                eventCount = eventShown;
            }
        }
        drawPortrait(5, panelY + 3);
    }

    private static void drawPitchOverview(int side, int highlight) {
        gfx.setClip(0, 0, 176, screenHeight);
        drawPitchOutline();
        gfx.setClip(0, 0, 176, screenHeight);
        gfx.setColor(16777215);
        gfx.drawRect(62, 97, 52, 28);
        gfx.drawArc(62, 7, 52, 52, 180, 180);
        // Player 0 is always drawn at the fixed point (88, 115); the loop places players 1 to 10.
        drawPlayerDot(88, 115, 0, false);
        for (int playerIndex = 1; playerIndex < 11; playerIndex++) {
            Player player;
            int row;
            if ((player = Match.teams[0].players[playerIndex]).position == 3) {
                row = player.keeperRow - 6;
            } else if (player.position == 2) {
                row = player.defenceRow;
            } else {
                row = player.row;
            }
            // scale field coordinates down to the small pitch
            int scaledY = (row << 5) * 92 / 1056;
            int scaledX;
            int dotX = (scaledX = (player.column << 5) * 160 / 672) - 1 + 80 + 8;
            int dotY = 92 - (scaledY + 15 + 46) + 33;
            boolean involved = false;
            // Stops at the first pending event that names this player, leaving involved true.
            for (int event = 0; event < eventCount - eventShown && !(involved = eventPlayers[event + 3 - eventCount] == playerIndex); event++) {}
            drawPlayerDot(dotX, dotY, player.position, involved);
        }
        drawTeamIcon(side, 42, panelY - 25);
        gfx.setColor(13421772);
        // Each pending event gets an 8-pixel row; highlight 3 switches both the colours and the
        // arrow's direction.
        for (int line = 0; line < eventCount - eventShown; line++) {
            gfx.setColor(highlight == 3 ? 13421772 : 10066329);
            gfx.setClip(42, panelY - 30, 134, 28);
            gfx.fillRect(60, panelY - 27 + 8 * line, 88, 8);
            gfx.setColor(highlight == 3 ? 39168 : 16737792);
            int offset = 0;
            int arrowY = panelY - 28 + 7 + 8 * line;
            gfx.fillTriangle(135, arrowY - (highlight == 3 ? 0 : 5), 144, arrowY - (highlight == 3 ? 0 : 5), 139, arrowY - (highlight == 3 ? 5 : 0));
            // highlight is added to the eventPlayers index, so highlight 3 reads entries three
            // slots further on.
            drawText(gfx, new StringBuffer().append(texts[82 + playerData[0 + eventPlayers[line + highlight + 3 - eventCount] * 9 + 7]]).append("    ")
                    .append(playerNames[0][eventPlayers[line + highlight + 3 - eventCount]]).toString(), 62, panelY - 26 + 8 * line, 1, 0, highlight == 3 ? 2 : 0);
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y, int count, int selected, int firstText, int textOffset) {
        for (int item = 0; item < count; item++) {
            // the selected item is shifted right and uses the upper half of the image
            graphics.setClip(x + (selected != item ? 0 : 8), y, 110, 14);
            // Unselected items draw the image 14 pixels higher inside a 14-pixel clip, so they
            // show its lower half.
            graphics.drawImage(menuItemImage, x + (selected != item ? 0 : 8), y - (selected != item ? 14 : 0), 0);
            drawText(graphics, texts[firstText + item], x + textOffset + (selected != item ? 0 : 8), y + 4 + 1, 1, 0, selected == item ? 2 : 0);
            y += 14;
        }
    }

    private static void drawTitleBar(Graphics graphics) {
        // Two 13-pixel white bars at y 0 and y 17 are separated by a 4-pixel coloured band at y
        // 13.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 13);
        graphics.fillRect(0, 17, 176, 13);
        graphics.setColor(498109);
        graphics.fillRect(0, 13, 176, 4);
    }

    private static void drawPanel(int top, int height) {
        gfx.setColor(0);
        // first the line grows from the centre, then the panel opens
        if (animFrame < 10) {
            gfx.fillRect(88 - 8 * animFrame, top, 17 * animFrame, 2);
            animFrame += 2;
            return;
        }
        gfx.fillRect(0, top, 176, 2);
        // The bottom edge moves down by 5 per frame until it reaches height; for a height of 20,
        // that happens at animFrame 30.
        gfx.fillRect(0, top + Math.min(height, animFrame - 10), 176, 2);
        gfx.setColor(16777215);
        gfx.fillRect(0, top + 2, 176, Math.min(height, animFrame - 10) - 2);
        animFrame += 5;
    }

    private static void drawPitchOutline() {
        gfx.setColor(16777215);
        // A trapezoid that is narrow at the top (x 50..126) and wide at the bottom (x 18..158)
        // gives the pitch a perspective view.
        gfx.drawLine(50, 38, 126, 38);
        gfx.drawLine(126, 38, 158, 134);
        gfx.drawLine(158, 134, 18, 134);
        gfx.drawLine(18, 134, 50, 38);
    }

    private static void drawBubbles(int mode) {
        gfx.setColor(16777215);
        gfx.setClip(0, 0, 176, screenHeight);
        gfx.fillRect(0, 30, 176, screenHeight);
        gfx.setColor(6433918);
        gfx.fillRect(110, screenHeight / 2 - logoImage.getHeight() / 2 - 3, 66, 3);
        gfx.fillRect(88, screenHeight / 2 + logoImage.getHeight() / 2, 88, 3);
        gfx.drawImage(logoImage, 176, screenHeight / 2, 10);
        // The colour rises by 257 each frame and is capped at 11403263.
        bubbleColor = bubbleColor < 11403263 ? (bubbleColor += 257) : 11403263;
        for (int bubble = 0; bubble < 2; bubble++) {
            // The second bubble trails 225 pixels behind and is always drawn; the first is drawn
            // only while bubbleX is at most 176.
            if (bubble != 0 || bubbleX <= 176) {
                drawBubble(bubbleX - bubble * 225 + bubbleOffset * 5, 60 + bubbleOffset * 5, bubbleColor, bubbleSize);
            }
        }
        bubbleFrame = bubbleFrame == 80 ? 1 : ++bubbleFrame;
        // After the size passes 70, the bubble restarts at size 5 with the base colour and a new
        // random offset between 10 and 30.
        if (bubbleSize > 70) {
            bubbleSize = 5;
            bubbleColor = 11381418;
            bubbleOffset = randomRange(10, 30);
        }
        bubbleSize++;
    }

    private static void drawBubbleScreen() {
        drawBubbles(-1);
    }

    private static void drawBubble(int x, int y, int color, int size) {
        gfx.setColor(color);
        // At most 3 rings are drawn, each 5 pixels smaller and shifted 2.5 pixels so they share a
        // centre; for example, size 12 gives rings of 12 and 7, and a size below 5 draws nothing.
        int rings = Math.min(size / 5, 3);
        for (int ring = 0; ring < rings; ring++) {
            gfx.drawArc(x + ring * 5 / 2, y + ring * 5 / 2, size - ring * 5, size - ring * 5, 0, 360);
        }
    }

    private static void drawScrollMessage() {
        clearScreen(16777215);
        drawText(gfx, texts[88], animFrame - 70, screenHeight >> 1, 0, 1, 2);
        // The text moves 5 pixels per frame except while animFrame is from 105 to 164, where it
        // moves 1 per frame, so it lingers around x 35..95.
        if (animFrame < 105 || animFrame >= 165) {
            animFrame += 5;
        } else {
            animFrame++;
        }
        drawText(gfx, texts[106], 168, screenHeight - 11 + 3, 1, 2, 2);
        // After frame 250 the menu returns, and with it the animation and ending flag are reset.
        if (animFrame > 250) {
            returnToMenu();
        }
    }

    private static void returnToMenu() {
        // Screen 101 is the screen both returnToMenu and finishSeason go back to.
        setScreen(101);
        selection = 0;
        resetAnimation();
        showEnding = false;
    }

    private static void drawScrollText(String text) {
        clearScreen(16777215);
        int x = animFrame - 70;
        int y = screenHeight >> 1;
        if (loadProgress % 2 == 0) {}
        // Unlike drawScrollMessage, this never leaves the screen itself; the caller must decide
        // when to stop.
        drawLines(text, x, y, 20, 1, 2, -1);
        if (animFrame < 105 || animFrame >= 165) {
            animFrame += 5;
        } else {
            animFrame++;
        }
        drawText(gfx, texts[106], 168, screenHeight - 11 + 3, 1, 2, 2);
    }

    private static void drawEnding() {
        animFrame++;
        clearScreen(16777215);
        if (!showEnding || animFrame < 982) {
            // closeStep runs from 0 to 5, so the shutter grows up to 44 pixels from each side and
            // closes the 88-pixel window at y 58..146.
            int shutter = closeStep * 88 / 10;
            if (showEnding && animFrame >= 18) {
                gfx.setColor(16777215);
                gfx.fillRect(0, 58, 176, 88);
                if (animFrame > 29 && animFrame < 972) {
                    // screenState is switched to -1 only for this drawLines call and restored to
                    // 113 right after it.
                    screenState = -1;
                    // From frame 30 the credits rise 4 pixels per frame, starting at y 146.
                    int lines = drawLines(texts[114], 20, 146 - 4 * (animFrame - 18 - 11), 8, 0, 2, -1);
                    screenState = 113;
                    // skip ahead once the text has scrolled out of view
                    if (146 - 4 * (animFrame - 18 - 11) + lines * 14 < 48) {
                        animFrame = 972;
                    }
                }
            }
            gfx.setClip(0, 58, 176, 88);
            gfx.setColor(16777215);
            if (!showEnding || animFrame < 106) {
                int offset = 0;
                if (!showEnding && animFrame < 9) {
                    gfx.setClip(0, screenHeight - 10 >> 1, 176, margins[0]);
                    drawText(gfx, texts[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                } else {
                    gfx.setClip(0, screenHeight - 10 >> 1, 176, margins[0]);
                    drawText(gfx, texts[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                    gfx.setClip(0, screenHeight - 10 >> 1, 176, margins[0]);
                    drawText(gfx, texts[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                }
            }
            gfx.setColor(16777215);
            gfx.setClip(0, 0, 176, screenHeight);
            // White fills hide everything above 58 + shutter and below 146 - shutter, and the two
            // coloured lines mark the shutter edges.
            gfx.fillRect(0, 0, 176, 58 + shutter);
            gfx.fillRect(0, 146 - shutter, 176, screenHeight - 58 - 88 + shutter);
            gfx.setColor(16752128);
            gfx.drawLine(0, 58 + shutter, 176, 58 + shutter);
            gfx.drawLine(0, 146 - shutter, 176, 146 - shutter);
            gfx.setClip(0, screenHeight - 11 + 3, 176, 9);
            drawText(gfx, texts[81], 168, screenHeight - 11 + 4, 1, 2, 2);
        }
        if (!showEnding) {
            return;
        }
        // Frames 972 to 981 step closeStep on even frames only, giving exactly 5 steps.
        if (animFrame >= 972 && animFrame < 982 && animFrame % 2 == 0) {
            closeStep++;
        }
        if (animFrame > 999) {
            finishSeason();
        }
    }

    private static void finishSeason() {
        tableData = null;
        selection = 0;
        // The save name depends on the competition; for example, leagueIndex 2 gives
        // "league_sav2".
        saveGame(true, competitionType == 1 ? "cup_sav" : new StringBuffer().append("league_sav").append(leagueIndex).toString());
        resetAnimation();
        showEnding = false;
        setScreen(101);
    }

    public static void resetAnimation() {
        animFrame = 0;
        closeStep = 0;
    }

    // Replaces the first occurrence of target in text with replacement
    public static String replaceChar(String text, char target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int indexOf;
        // Only the first occurrence is replaced; for example, ("A#B#", '#', "12") gives "A12B#".
        // Text without the target comes back unchanged.
        if ((indexOf = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(indexOf);
            return buffer.insert(indexOf, replacement).toString();
        }
        return text;
    }
}
