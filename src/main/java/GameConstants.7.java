/*
 * Static drawing routines for a 176×208 canvas cover a loading bar with a digit readout, scrolling
 * and wiping text bands, the scoreboard, a lineup panel that plots players onto a trapezoid pitch,
 * list boxes and menu rows, a sliding banner with growing rings, and the intro and splash
 * sequences. Each routine draws into the shared screenGraphics and is meant to run once per frame.
 * Most of them advance animTime themselves, so how fast each step grows sets the speed of the
 * animation, and resetTimers must be called before a new sequence starts. shutterStep, slideX,
 * hoverIndex, bubbleSize and colorAccum carry further per-frame state between calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConstants extends Canvas implements Runnable {
  static int stateD;
  static boolean shootOutAllowed = true;
  static Image overlayTileImage;
  public static String statusText = null;
  static StringBuffer textBuffer = new StringBuffer();
  public static long gaugeFlashEnd = 0L;
  /**
   * Only element 0 is read here, as the clip height of the title strip in drawEnding.
   */
  static final byte[] glyphHeights = {10, 5};
  static int gameMode;
  static int statCount = 10;
  static int statShots = 0;
  static int statShotsOnTarget = 1;
  static int statCorners = 2;
  static int statFreeKicks = 3;
  static int statFouls = 4;
  static int statOffsides = 5;
  static int statPassesCompleted = 6;
  static int statPassesTried = 7;
  static int statTacklesWon = 8;
  static String[] teamCodes = new String[32];
  static String[][] names = new String[2][16];
  /**
   * Read as playerRows[rank * 10 + 7] in drawLineup, so it holds 32 records of 10 bytes each.
   */
  static byte[] playerRows = new byte[320];
  static final byte[] bracketOffsets;
  static byte[] slotTeams;
  static byte[] teamPool;
  static int currentRound;
  static int roundIndex;
  static int cupMode;
  static int leagueSlot;
  public static int stateE;
  public static int lineSpacing;
  private static Graphics screenGraphics;
  private static final int fontLineHeight;
  public static String[] labels;
  static SpriteSheet menuSprite;
  static byte hoverIndex;
  static boolean hovering;
  static final int[] bitmaskTable;
  static int[] decodeBuffer;
  public static int screenState;
  static Image loadingImage;
  private static Image bannerImage;
  private static int cursorIndex;
  private static int[] sideSlots;
  public static byte[] substitutedPlayers;
  public static int substitutionsLeft;
  public static int substitutionsLeftShown;

  /**
   * loadingLabelLeft, loadingSymbolLeft, loadingSuffixLeft and loadingSuffixRight are source x positions inside loadingImage that bound
   * three label pieces, loadingGlyphHeight is their source height, and loadingTextX is added to the destination x.
   */
  static int loadingLabelLeft;
  static int loadingSymbolLeft;
  static int loadingSuffixLeft;
  static int loadingSuffixRight;
  static int loadingGlyphHeight;
  static int loadingTextX;

  public static int animTime;
  public static int shutterStep;
  private static int menuTop;
  public static int slideX;
  public static int bounceTick;
  public static int bubbleOffset;
  public static int colorAccum;
  public static int bubbleSize;
  private static boolean creditsRolling;

  /**
   * Fills a red bar 176 * progress / total wide and then draws a percentage from 8-pixel digit
   * glyphs at source x = digit * 8. For progress 3 of 8: percent 37, bar width 66, tens glyph from
   * x 24, units glyph from x 56. A total of zero throws ArithmeticException in the integer
   * division.
   */
  private static void drawLoadingBar(int y, int progress, int total) {
    screenGraphics.setClip(0, 0, 176, 208);
    int percent = progress * 100 / total;

    // Loaded lazily on the first call and kept for later calls; a failed load is only printed, so
    // the field stays null.
    if (null == loadingImage) {
      try {
        loadingImage = Image.createImage("/loadingfont.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    screenGraphics.setColor(15742261);
    // The bar is filled before the glyphs so that the text sits on top of it.
    screenGraphics.fillRect(0, 3 + y, 176 * progress / total, 2);
    screenGraphics.drawRegion(loadingImage, loadingLabelLeft, 0, loadingSymbolLeft - loadingLabelLeft, loadingGlyphHeight, 0, -4 + loadingTextX, 2 + y, 0);
    screenGraphics.drawRegion(loadingImage, loadingSymbolLeft, 0, loadingSuffixLeft - loadingSymbolLeft, loadingGlyphHeight, 0, 56 + loadingTextX, 2 + y, 0);
    screenGraphics.drawRegion(loadingImage, loadingSuffixLeft, 0, loadingSuffixRight - loadingSuffixLeft, loadingGlyphHeight, 0, 64 + loadingTextX + 4, 2 + y, 0);

    // Caps the value when progress exceeds total, so the readout never shows more than three
    // digits.
    int shown = Math.min(percent, 100);
    if (100 <= shown) {
      // At 100% a leading glyph from source x 8 is added, and both of the following digits come
      // from x 0.
      screenGraphics.drawRegion(loadingImage, 8, 0, 8, loadingGlyphHeight, 0, 56 + loadingTextX - 24, 2 + y, 0);
    }

    if (10 <= shown) {
      screenGraphics.drawRegion(loadingImage, (100 <= shown ? 0 : shown / 10) * 8, 0, 8, loadingGlyphHeight, 0, 56 + loadingTextX - 16, 2 + y, 0);
    }
    screenGraphics.drawRegion(loadingImage, (100 <= shown ? 0 : shown % 10) * 8, 0, 8, loadingGlyphHeight, 0, 56 + loadingTextX - 8, 2 + y, 0);
  }

  /**
   * Draws a white band between black rules and moves the text in by advancing animTime, which
   * serves as its x position. Drawing stops once animTime passes 270.
   */
  private static void drawScrollingText(String text) {
    if (animTime > 270) {
      return;
    }

    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 86, 176, 2);
    screenGraphics.fillRect(0, 110, 176, 2);

    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, 88, 176, 22);

    // slow down while the text passes the centre
    if (88 < animTime && animTime <= 128) {
      animTime = animTime + 3;
    } else {
      animTime = animTime + 15;
    }

    if (animTime <= 128 && 88 <= animTime) {
      drawText(screenGraphics, text, animTime, 93, 0, 2, 1);
      return;
    }
    drawText(screenGraphics, text, animTime, 93, 0, 2, 2);
  }

  /**
   * Opens a 19-pixel wipe band at y 163 and fills it only after animTime passes 50, when the wipe
   * is complete. It draws both sides' icons and names, then the home and away scores around a
   * colon.
   */
  private static void drawScoreboard() {
    if (gameMode == 2) {
      return;
    }
    screenGraphics.setClip(0, 0, 176, 208);

    drawWipeBar(163, 19);

    if (animTime > 50) {
      drawBufferedIcon(0, 41, 168);
      drawIconShadow(screenGraphics, 41, 168, 0);
      drawBufferedIcon(1, 117, 168);
      drawIconShadow(screenGraphics, 117, 168, 0);

      // With cupMode 0 the side slot indexes teamCodes directly; in any other mode it is mapped
      // through slotTeams first.
      drawText(screenGraphics, teamCodes[(cupMode == 0 ? sideSlots[0] : (int) slotTeams[sideSlots[0]])], 4, 168, 0, 0, 2);
      drawText(screenGraphics, teamCodes[(cupMode == 0 ? sideSlots[1] : (int) slotTeams[sideSlots[1]])], 172, 168, 0, 2, 2);

      // the scoring side's number blinks while the phase is 1
      if (GameState.phase != 1 || GameState.scoringSide == 0 || GameState.phaseTimer % 6 < 3) {
        drawText(screenGraphics, new StringBuffer().append("").append(GameState.homeTeam.score).toString(), 81, 168, 0, 2, 2);
      }
      if (GameState.phase != 1 || GameState.scoringSide == 1 || GameState.phaseTimer % 6 < 3) {
        drawText(screenGraphics, new StringBuffer().append("").append(GameState.awayTeam.score).toString(), 95, 168, 0, 0, 2);
      }
      drawText(screenGraphics, ":", 88, 168, 0, 1, 2);
      paintPlayerNames(157, false);
    }
  }

  /**
   * Waits until phaseTimer passes 40 in phase 6, or 240 in any other phase, then draws a white
   * panel at y 124–160. animTime advances by 5 per call.
   */
  private static void drawMessagePanel(){
    if (GameState.phase == 6) {
      if (GameState.phaseTimer <= 40) {
        return;
      }
    }else if (GameState.phaseTimer <= 240) {
      return;
    }

    drawCornerArrow();
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 122, 176, 2);
    screenGraphics.fillRect(0, 161, 176, 2);
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, 124, 176, 37);
    animTime += 5;

    // When substitutionsLeftShown equals substitutionsLeft, statusText is shown. Otherwise the lineup is drawn, in mode 3
    // while animTime is below 17, and substitutionsLeftShown catches up only on a frame where animTime is exactly
    // 29.
    if (substitutionsLeftShown == substitutionsLeft) {
      drawStrings(statusText, 46, 128, lineSpacing, 1, 0, 2, -1);
    } else {
      drawLineup(0, animTime < 17 ? 3 : 0);
      if (animTime == 29 && substitutionsLeftShown != substitutionsLeft) {
        substitutionsLeftShown = substitutionsLeft;
      }
    }
    drawBadge(5, 125);
  }

  /**
   * Plots players 1 to 10 of teams[0] as ticks inside the drawFrame trapezoid and marks those
   * found in substitutedPlayers. It then lists substitutionsLeftShown - substitutionsLeft ranked rows, 8 pixels apart from y 95,
   * each with a triangle and a label.
   */
  private static void drawLineup(int side, int mode) {
    screenGraphics.setClip(0, 0, 176, 208);
    drawFrame();

    screenGraphics.setClip(0, 0, 176, 208);

    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(62, 97, 52, 28);

    screenGraphics.drawArc(86, 31, 4, 4, 180, 180);

    drawDigit(88, 115, 0, false);
    for (int i = 1; i < 11; i++) {
      Actor unit = GameState.teams[0].players[i];

      // Role 3 uses anchorY - 6, role 2 uses homeY and every other role uses fieldY.
      int ly = (unit.role != 3) ? (unit.role == 2 ? unit.homeY : unit.fieldY) : unit.anchorY - 6;
      // The scaled value equals raw * 92 / 33, and the screen y becomes 64 - ly. A raw value of
      // -33 gives ly -92 and y 156.
      ly = (ly << 5) * 92 / 1056;
      // The scaled value equals fieldX * 160 / 21, offset by 87. A fieldX of 10 gives lx 76 and x
      // 163.
      int lx = (unit.fieldX << 5) * 160 / 672;
      int x = (lx - 1) + 80 + 8;
      int y2 = ((92 - (((ly + 15) + 46))) + 33);

      boolean highlighted = false;
      int id = 0;
      // Scans the substitutedPlayers entries from index 3 - substitutionsLeftShown and stops at the first one equal to i.
      // highlighted then holds whether this player is highlighted.
      for (id = 0; id < substitutionsLeftShown - substitutionsLeft && (!(highlighted = substitutedPlayers[(id + 3 - substitutionsLeftShown)] == i)); id++) {}
      drawDigit(x, y2, unit.role, highlighted);
    }

    drawBufferedIcon(side, 46, 99);

    screenGraphics.setColor(13421772);

    for (int id = 0; id < substitutionsLeftShown - substitutionsLeft; id++) {
      // Mode 3 draws lighter rows with a green triangle pointing up; any other mode draws grey
      // rows with an orange triangle pointing down. Mode 3 also shifts the substitutedPlayers index by 3.
      screenGraphics.setColor(mode == 3 ? 13421772 : 10066329);
      screenGraphics.setClip(46, 92, 130, 63);
      screenGraphics.fillRect(64, 95 + 8 * id, 88, 7);

      screenGraphics.setColor(mode == 3 ? 39168 : 16737792);
      int arrowY = 101 + 8 * id;
      screenGraphics.fillTriangle(139, (arrowY - (mode == 3 ? 0 : 5)), 148, (arrowY - (mode == 3 ? 0 : 5)), 143, (arrowY - (mode == 3 ? 5 : 0)));

      drawText(
          screenGraphics,
          new StringBuffer()
              .append(labels[82 + playerRows[(0 + substitutedPlayers[(id + mode + 3 - substitutionsLeftShown)] * 10 + 7)]])
              .append("    ")
              .append(names[0][substitutedPlayers[(id + mode + 3 - substitutionsLeftShown)]]).toString(), 70,
          (99 + 8 * id), 1, 0,
          mode == 3 ? 2 : 0);
    }
  }

  /**
   * Draws a grey box of size rows, each 15 pixels tall, with a shadow on the right and bottom. It
   * highlights the row at cursorIndex and records y + 2 in menuTop. With striped set, odd rows are
   * darker. With showFields set, a white field fieldWidth pixels across is drawn at x + fieldOffset in each row.
   */
  private static void drawListBox(int x, int y, int width, int size, int fieldOffset, int fieldWidth, boolean showFields, boolean striped) {
    screenGraphics.setClip(0, 0, 176, 208);
    screenGraphics.setColor(16777215);

    menuTop = 2 + y;
    screenGraphics.setColor(5592405);
    screenGraphics.fillRect(x + 1, y + 1, width - 1, 15 * size - 1);
    if (striped) {
      for (int i = 1; i < size; i += 2) {
        screenGraphics.setColor(3355443);
        screenGraphics.fillRect(x + 1, y + 1 + 15 * i, width - 1, 15);
      }
    }

    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(x, y, width, 15 * size);

    screenGraphics.setColor(0);
    screenGraphics.drawLine(x + 1, y + 15 * size + 1, x + width, y + 15 * size + 1);

    screenGraphics.drawLine(x + width + 1, y + 1, x + width + 1, y + 15 * size + 1);

    screenGraphics.setColor(16777215);
    screenGraphics.drawRect(x, (y + 15 * cursorIndex), width, 15);

    screenGraphics.setColor(15425025);
    screenGraphics.drawRect(x + 1, ((y + 15 * cursorIndex) + 1), width - 2, 13);
    screenGraphics.setColor(16752128);
    screenGraphics.fillRect(x + 2, ((y + 15 * cursorIndex) + 2), width - 3, 12);

    if (!showFields) {
      return;
    }
    for (int i = 0; i < size; i++) {
      // In screenState 120, fields are drawn only for rows 0 to 2, and for a two-row box only row
      // 0.
      if (screenState != 120 || (i <= 2 && (size != 2 || i <= 0))) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(x + fieldOffset, ((y + 2) + 15 * i), fieldWidth, 14);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x + fieldOffset, ((y + 2) + 15 * i), x + fieldOffset, ((y + 2) + 15 * i + 12));
        screenGraphics.drawLine(x + fieldOffset, ((y + 2) + 15 * i), x + fieldOffset + fieldWidth, ((y + 2) + 15 * i));
      }
    }
  }

  /**
   * Draws size rows, 14 pixels apart, with labels taken from labels[index] onward. The row equal
   * to selected is shifted 8 pixels right and shows the top 14-pixel strip of bannerImage. Other rows
   * draw the image 14 pixels higher, so the clip shows its second strip.
   */
  private static void drawMenuItems(Graphics g, int x, int y, int size, int selected, int index, int textOffset) {
    for (int i = 0; i < size; i++) {
      g.setClip(x + ((selected != i) ? 0 : 8), y, 110 + ((selected != i) ? 0 : 8), 14);
      g.drawImage(bannerImage, x + ((selected != i) ? 0 : 8), y - ((selected != i) ? 14 : 0), 0);
      drawText(g, labels[index + i], (x + textOffset) + ((selected != i) ? 0 : 8), y + 5, 1, 0, selected == i ? 2 : 0);
      y += 14;
    }
  }

  private static void drawHeaderBars(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, 176, 13);
    g.fillRect(0, 17, 176, 13);

    g.setColor(498109);
    g.fillRect(0, 13, 176, 4);
  }

  /**
   * While animTime is below 10, a black line grows out from the centre: at animTime 4 it starts at
   * x 56 and is 68 wide. After that, a second rule moves down to i + j with white fill between the
   * two. With j 19 the band is fully open at animTime 29.
   */
  private static void drawWipeBar(int top, int height) {
    screenGraphics.setColor(0);

    if (animTime < 10) {
      screenGraphics.fillRect(88 - 8 * animTime, top, 17 * animTime, 2);
      animTime += 2;
      return;
    }
    screenGraphics.fillRect(0, top, 176, 2);
    screenGraphics.fillRect(0, (top + Math.min(height, animTime - 10)), 176, 2);
    screenGraphics.setColor(16777215);
    screenGraphics.fillRect(0, (top + 2), 176, Math.min(height, animTime - 10) - 2);
    animTime += 5;
  }

  private static void drawFrame() {
    screenGraphics.setColor(16777215);

    screenGraphics.drawLine(50, 38, 126, 38);
    screenGraphics.drawLine(126, 38, 158, 134);
    screenGraphics.drawLine(158, 134, 18, 134);
    screenGraphics.drawLine(18, 134, 50, 38);
  }

  /**
   * Clears the area below y 30, draws the hovering sprite at slideX (never left of its
   * right-aligned position), and draws rings whose colour rises by 257 per frame up to a cap. It
   * then steps the timers and the strip.
   */
  private static void drawSlideBanner(int delta) {
    screenGraphics.setColor(16777215);
    screenGraphics.setClip(0, 0, 176, 208);
    screenGraphics.fillRect(0, 30, 176, 208);
    screenGraphics.setColor(6433918);
    screenGraphics.fillRect(88, 40, 88, 3);
    screenGraphics.fillRect(44, 203, 132, 3);

    for (int i = 0; i < 2; i++) {
      if (i != 0 || slideX <= 176) {
        menuSprite.draw(screenGraphics, hoverIndex, Math.max(slideX, 176 - menuSprite.getFrameWidth(hoverIndex)), 43, 0);
      }
    }

    colorAccum = colorAccum < 11403263 ? (colorAccum + 257) : 11403263;
    for (int i = 0; i < 2; i++) {
      if (i != 0 || slideX <= 176) {
        drawCircles(slideX - i * 225 + bubbleOffset * 5, 60 + bubbleOffset * 5, colorAccum, bubbleSize);
      }
    }

    // bounceTick cycles through 1 to 80.
    bounceTick = bounceTick == 80 ? 1 : ++bounceTick;

    // Once bubbleSize passes 70, the rings restart small with a reset colour and a new random drop
    // offset for their position.
    if (bubbleSize > 70) {
      bubbleSize = 5;
      colorAccum = 11381418;
      bubbleOffset = randomRange(0, 47);
    }
    bubbleSize++;
    updateStrip();
  }

  private static void runSlideBanner() {
    drawSlideBanner(-1);
  }

  /**
   * While hovering is false, the sprite slides left 3 pixels per frame until slideX reaches 126
   * plus the difference between two neighbouring bitmaskTable entries. It then slides back to 176,
   * where a new hoverIndex is picked. bitmaskTable must therefore cover hoverIndex + 1.
   */
  private static void updateStrip() {
    boolean stop = false;
    if (!hovering) {
      slideX -= 3;
      if (slideX <= 176 + bitmaskTable[hoverIndex] - bitmaskTable[(hoverIndex + 1)] - 50) {
        stop = true;
      }

      if (stop) {
        hovering = true;
        return;
      }
    } else {
      slideX += 3;
      if (slideX >= 176) {
        stop = true;
      }
      if (stop) {
        hovering = false;
        hoverIndex = (byte) randomRange(0, 3);
        slideX = 176;
      }
    }
  }

  /**
   * Draws min(size / 5, 3) concentric circles, each inset 2 pixels and 5 smaller. A size of 12
   * gives circles of 12 and 7 at offsets 0 and 2.
   */
  private static void drawCircles(int x, int y, int color, int size) {
    screenGraphics.setColor(color);
    int ringCount = Math.min(size / 5, 3);
    for (int j = 0; j < ringCount; j++) {
      screenGraphics.drawArc(x + (j * 5 / 2), y + (j * 5 / 2), size - (j * 5), size - (j * 5), 0, 360);
    }
  }

  /**
   * Slides labels[88] in at x = animTime - 70. It moves 5 pixels per frame, but only 1 while
   * animTime is between 105 and 164, so the text lingers near the middle. The intro ends once
   * animTime passes 250.
   */
  private static void animateIntro() {
    clearScreen(16777215);
    drawText(screenGraphics, labels[88], animTime - 70, 104, 0, 1, 2);
    if (animTime < 105 || animTime >= 165) {
      animTime += 5;
    } else {
      animTime++;
    }
    drawText(screenGraphics, labels[106], 8, 199, 1, 0, 3);
    if (animTime > 250) {
      finishIntro();
    }
  }

  /**
   * Switches to state 101 and clears currentRound, the timers and the splash flag so that the next
   * sequence starts from zero.
   */
  private static void finishIntro() {
    setState(101);
    currentRound = 0;
    resetTimers();
    creditsRolling = false;
  }

  /**
   * Uses the same timing as animateIntro but has no end check, so the caller decides when to
   * leave.
   */
  private static void drawTitleScroll(String txt) {
    clearScreen(16777215);
    drawStrings(txt, animTime - 70, 104, 20, 1, 1, 2, -1);
    if (animTime < 105 || animTime >= 165) {
      animTime += 5;
    } else {
      animTime++;
    }
    drawText(screenGraphics, labels[106], 8, 199, 1, 0, 3);
  }

  /**
   * Without creditsRolling, it draws the title strip and footer for a single static frame. With
   * creditsRolling, it scrolls labels[114] up 4 pixels per frame from animTime 29 and then closes the
   * 88-pixel window. It saves and exits after animTime 999.
   */
  private static void drawEnding() {
    animTime++;
    clearScreen(16777215);
    if (!creditsRolling || animTime < 982) {
      // shutterStep rises on the even frames from 972 to 980, five steps in all, so shutter reaches 44 and
      // the bands at 58 + shutter and 146 - shutter meet at y 102.
      int shutter = (shutterStep * 88 / 10);
      if (!creditsRolling || 18 <= animTime) {
        if (creditsRolling) {
          screenGraphics.setColor(16777215);
          screenGraphics.fillRect(0, 58, 176, 88);
          if (29 < animTime && animTime < 972) {
            // screenState is -1 only during this drawStrings call and is then set to 113.
            screenState = -1;
            int lineCount = drawStrings(labels[114], 20, 146 - 4 * (animTime - 18 - 11), lineSpacing, 1, 0, 2, -1);
            screenState = 113;
            // skip to the end once the scrolling text has left the view
            if (146 - 4 * (animTime - 18 - 11) + lineCount * (fontLineHeight + 4) < 48) {
              animTime = 972;
            }
          }
        }
      }
      screenGraphics.setClip(0, 58, 176, 88);
      screenGraphics.setColor(16777215);

      if (!creditsRolling || animTime < 106) {
        if (!creditsRolling && animTime < 9) {
          screenGraphics.setClip(0, 99, 176, glyphHeights[0]);
          drawText(screenGraphics, labels[112], 88, 99, 0, 1, 2);
        } else {
          screenGraphics.setClip(0, 99, 176, glyphHeights[0]);
          drawText(screenGraphics, labels[112], 88, 99, 0, 1, 2);
          screenGraphics.setClip(0, 99, 176, glyphHeights[0]);
          drawText(screenGraphics, labels[112], 88, 99, 0, 1, 2);
        }
      }
      screenGraphics.setColor(16777215);
      screenGraphics.setClip(0, 0, 176, 208);
      screenGraphics.fillRect(0, 0, 176, 58 + shutter);
      screenGraphics.fillRect(0, 146 - shutter, 176, 62 + shutter);

      screenGraphics.setColor(16752128);
      screenGraphics.drawLine(0, 58 + shutter, 176, 58 + shutter);
      screenGraphics.drawLine(0, 146 - shutter, 176, 146 - shutter);
      screenGraphics.setClip(0, 199, 176, 9);

      drawText(screenGraphics, labels[0], 8, 200, 1, 0, 3);
    }

    if (!creditsRolling) {
      return;
    }
    if (animTime >= 972 && animTime < 982 && animTime % 2 == 0) {
      shutterStep++;
    }
    if (animTime > 999) {
      finishSeason();
    }
  }

  /**
   * The save name is "cup_sav" in cupMode 1 and otherwise "league_sav" plus the slot, so slot 2
   * gives "league_sav2". decodeBuffer is cleared before the save.
   */
  private static void finishSeason() {
    decodeBuffer = null;
    currentRound = 0;
    persistState(true, cupMode != 1 ? new StringBuffer().append("league_sav").append(leagueSlot).toString() : "cup_sav");
    resetTimers();
    creditsRolling = false;
    setState(101);
  }

  public static void resetTimers() {
    animTime = 0;
    shutterStep = 0;
  }

  // Replaces the first occurrence of oldChar in text with newString.
  public static String replaceChar(String text, char oldChar, String newString) {
    // Only the first match is replaced: replaceChar("a%b%", '%', "10") returns "a10b%". When there
    // is no match, the same text object is returned, and a null text throws NullPointerException
    // here.
    StringBuffer sb = new StringBuffer(text);

    int idx = text.indexOf(oldChar);
    if (idx != -1) {
      sb.deleteCharAt(idx);
      sb.insert(idx, newString);
      return sb.toString();
    } else {
      return text;
    }
  }

}
