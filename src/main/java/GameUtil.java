/*
 * Holds the game's shared static state and the in-match overlay drawing, on a full-screen Canvas.
 * projectPoint turns fixed-point ground positions into screen pixels through the static pair
 * projectedX/projectedY, and unprojectPoint solves the same linear map backwards. drawOverlay is
 * the per-frame entry point: it reads Battle.phase, subPhase and phaseTimer and picks banners, the
 * score bar, the goal list, shoot-out marks and the power gauge. These painters share
 * canvasGraphics, textBuffer and the flags topBarDirty and drawPending. They also reset the clip
 * to the full 176-pixel-wide screen before returning, because each one narrows it freely.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil
  extends Canvas
  implements Runnable
{
  /**
   * Many static finals below are computed from this value during class initialisation, so
   * assigning a new value later does not move them.
   */
  public static int screenHeight = 204;
  
  /**
   * Subtraction binds tighter than the shifts, so this is (204 - 16 - 1) = 187, then 187 >> 4 =
   * 11, then 11 << 4 = 176: the usable height rounded down to a multiple of 16.
   */
  private static final int bufferHeight = screenHeight - 16 - 1 >> 4 << 4;
  
  static byte[] buffer;
  
  static int projectedX;
  
  static int projectedY;
  
  static int variantIndex;
  
  static int levelSetting = 0;
  
  static final byte[] timeLimitOptions = new byte[] { 3, 5, 7, 10, 20 };
  
  /**
   * Fields initialised in declarations and in the static block run in textual order, so any later
   * static that reads one of these sees its assigned value.
   */
  static int timeLimit = 3000000;
  
  static boolean soundEnabled = true;
  
  static boolean musicEnabled = true;
  
  static Image offscreenImage;
  
  static Graphics offscreenGraphics;
  
  static Image backImage;
  
  static StringBuffer textBuffer = new StringBuffer();
  
  private static boolean drawPending = true;
  
  public static String headerText = null;
  
  static boolean topBarDirty = true;
  
  public static long gaugeFlashEnd = 0L;
  
  public static boolean gaugeFlashing = false;
  
  private static boolean soundToggle = true;
  
  public static boolean hintsEnabled = true;
  
  private static boolean gameRunning = true;
  
  static String currentLevelName;
  
  static byte[][] frameTable;
  
  static final byte[] offsets = new byte[] { 10, 5 };
  
  static final byte[] blockOffsetsA = new byte[] { 0, 1 };
  
  static final byte[] blockOffsetsB = new byte[] { 6, 3 };
  
  static final byte[] flagBytes = new byte[] { 3, 3 };
  
  static final byte[] blockOffsetsC = new byte[] { 11, 4 };
  
  static final byte[] letterCodes = new byte[] { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78 };
  
  static final byte[] letterClasses = new byte[] { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };
  
  static final boolean[] flags = new boolean[] { 
      true, true, true, true, true, true, true, true, true, true, 
      true, true, true, true, true, true, true, true, false, true };
  
  /**
   * With screenHeight 204 these evaluate once to 159 and 164.
   */
  private static final int leftEdge = screenHeight - 45;
  
  private static final int rightEdge = screenHeight - 40;
  
  public static int lastKey = 0;
  
  public static boolean active = true;
  
  /**
   * Evaluates to 186 at class load.
   */
  public static final int footerY = screenHeight - 18;
  
  public static int contentHeight = 0;
  
  public static boolean menuOpen = false;
  
  static short[] tileMap;
  
  static int moveCount;
  
  static int columnCursor;
  
  static int rowCursor;
  
  static boolean solved;
  
  static short[] pathPoints = new short[228];
  
  static int cursorPos;
  
  static boolean isAnimating = true;
  
  static boolean dirty;
  
  static int selectionCount = 0;
  
  static boolean paused = false;
  
  private static long[] keyDownTime = new long[14];
  
  private static long[] keyHoldTime = new long[14];
  
  private static int heldKeys = 0;
  
  private static int pressedKeys = 0;
  
  private static int releasedKeys = 0;
  
  private static int prevHeldKeys = 0;
  
  static int gameMode;
  
  static Random random = new Random();
  
  static int cycleLength = 365;
  
  static int frameCount = 0;
  
  static byte[] decodedTable;
  
  static int gridSize = 10;
  
  static int stage = 0;
  
  static int stateOne = 1;
  
  static int playerCount = 2;
  
  static int aiCount = 3;
  
  static int stateFour = 4;
  
  static int bestOfRounds = 5;
  
  static int idxDeckA = 6;
  
  static int idxDeckB = 7;
  
  static int idxDeckC = 8;
  
  static int idxDeckD = 9;
  
  /**
   * gridSize has already been set to 10 above, so each row has 10 counters; the declarations must
   * keep this order.
   */
  static short[][] counters = new short[2][gridSize];
  
  /**
   * Read by drawTeamLines as five-byte records, one per goal, so 500 bytes hold at most 100
   * records.
   */
  static byte[] commandBuffer = new byte[500];
  
  static byte[] binaryData;
  
  static String[] itemNames = new String[32];
  
  static String[] labels = new String[2];
  
  /**
   * names[0] is parallel to the first 16 nine-byte rows of rowData, whose byte 8 holds the player
   * id that drawTeamLines matches against.
   */
  static String[][] names = new String[2][16];
  
  static String[] slotKeys = new String[11];
  
  static byte[][] slotOffsets = new byte[2][4];
  
  /**
   * 288 bytes are 32 rows of 9 bytes.
   */
  static byte[] rowData = new byte[288];
  
  static byte[] pairBuffer = new byte[2];
  
  private static boolean soundReady = true;
  
  private static Player[] players;
  
  private static int currentTrack;
  
  static final byte[] bitmapData = new byte[693];
  
  static int progress;
  
  static int menuMode = -1;
  
  static int baseStep;
  
  static int rangeStart;
  
  static int rangeEnd;
  
  static int rangeCursor;
  
  /**
   * Evaluates to 140, and dialogY below is derived from it as 140 - 128 - 2 = 10.
   */
  static final int baseY = screenHeight - 64;
  
  public static String[] menuStrings;
  
  static final int dialogY;
  
  static boolean needsReload;
  
  static byte optionIndex;
  
  static boolean hardMode;
  
  static boolean loadFailed;
  
  static byte[] choices;
  
  static int lastSelection;
  
  static Image logoImage;
  
  static boolean logoShown;
  
  static byte[][] playerStats;
  
  static byte[] teamRatings;
  
  static final byte[] groupStarts;
  
  static final short[] bitMasks;
  
  static byte[] cellColors;
  
  static byte[] scheduleData;
  
  static int currentLevel;
  
  static int targetSlot;
  
  static int comboCount;
  
  static byte[] resultTable;
  
  static int lastMove;
  
  static byte moveType;
  
  static boolean moveDone;
  
  static int slotCount;
  
  static int cursorRow;
  
  static int iconMapped;
  
  static int layoutMode;
  
  static final int bottomBarY;
  
  static RecordStore saveStore;
  
  static byte[] saveRecordBuffer;
  
  static byte[][] saveRecords;
  
  static int saveCursor;
  
  static int saveCount;
  
  static int saveOffset;
  
  static byte[] stateData;
  
  static byte[] stateBackup;
  
  static byte[] keyMap;
  
  static byte[] settingsData;
  
  static byte languageIndex;
  
  static byte difficulty;
  
  static boolean loaded;
  
  static boolean saving;
  
  static boolean resetRequested;
  
  private static boolean firstFrame;
  
  public static long frameTicks;
  
  public static long lastTickTime;
  
  public static int menuState;
  
  public static int menuSelection;
  
  public static boolean repaintAll;
  
  private static Graphics canvasGraphics;
  
  public static boolean isShown;
  
  static boolean keyLocked;
  
  static int frameDelay;
  
  static int frameTime;
  
  static byte pendingAction;
  
  static boolean canPaint;
  
  public static String[] strings;
  
  static Image loadingImage;
  
  static int[] colorTable;
  
  static int[][] paletteTable;
  
  static int paletteIndex;
  
  public static int selectedItem;
  
  public static int itemLimit;
  
  private static Image titleImage;
  
  private static Image menuImage;
  
  private static Image gaugeImage;
  
  private static Image arrowImage;
  
  private static Image ballImage;
  
  private static Image fieldImage;
  
  private static Image goalImage;
  
  private static Image iconImage;
  
  private static Image fontImage;
  
  private static Image frameImage;
  
  static Image panelImage;
  
  private static Image splashImage;
  
  private static Image[] flagImages;
  
  public static int levelIndex;
  
  private static boolean imagesLoaded;
  
  private static int loadProgress;
  
  private static int loadStep;
  
  private static int loadTotal;
  
  private static int scrollStep;
  
  private static int scrollSpeed;
  
  private static int scrollOffset;
  
  private static int[] hintSlots;
  
  static boolean demoMode;
  
  private static boolean demoRunning;
  
  public static byte[] shuffleOrder;
  
  public static boolean shuffled;
  
  public static byte[] highScoreSlots;
  
  public static int maxRetries;
  
  public static int retriesLeft;
  
  private static int scrollX;
  
  private static int scrollY;
  
  private static int scrollTarget;
  
  private static boolean scrolling;
  
  private static final String appVersion;
  
  public static int softKeyState;
  
  private static boolean softKeysVisible;
  
  private static int[] softKeyLabels;
  
  static int boxLeft;
  
  static int boxTop;
  
  static int boxRight;
  
  static int boxBottom;
  
  static int boxMargin;
  
  static int boxDepth;
  
  public static int messageTimer;
  
  public static int messageState;
  
  public static final int maxPlayers;
  
  public static int messageLength;
  
  public static byte messageType;
  
  public static int messageX;
  
  public static int messageScroll;
  
  public static int messageLines;
  
  public static int highlightColor;
  
  public static int blinkRate;
  
  public static short[][] lineBreaks;
  
  private static boolean tutorialShown;
  
  private static boolean tutorialActive;
  
  private static boolean quickMatch;
  
  private static int tutorialStep;
  
  public static String[] teamLabels;
  
  public static boolean labelsReady;
  
  public static final int centerY;
  
  private static int dialogState;
  
  public static int dialogChoice;
  
  public static int dialogTimer;
  
  private static boolean dialogOpen;
  
  public static int dialogWidth;
  
  static int matchType;
  
  static long matchStartTime;
  
  static long matchElapsed;
  
  static int clockMinutes;
  
  static int clockSeconds;
  
  static int halfIndex;
  
  static int extraTime;
  
  static boolean clockRunning;
  
  static int viewOffsetX;
  
  static int viewOffsetY;
  
  static int viewTargetX;
  
  static int viewTargetY;
  
  protected static int cursorX;
  
  protected static int cursorY;
  
  static int ballScreenX;
  
  static int ballScreenY;
  
  static int ballShadow;
  
  static boolean ballVisible;
  
  static Actor focusActor;
  
  static boolean focusLocked;
  
  static int kickPower;
  
  static int kickAngle;
  
  static int kickSpin;
  
  static int kickTimer;
  
  static int aimX;
  
  static int aimY;
  
  static int aimStep;
  
  static boolean aimActive;
  
  static boolean kickReady;
  
  static int replayStart;
  
  static int replayEnd;
  
  static int replayPos;
  
  static int replaySpeed;
  
  static final short[] replayX;
  
  static final short[] replayY;
  
  static final byte[] replayFrame;
  
  static final byte[] replayAnim;
  
  static final int[] replayFlags;
  
  static int replayCount;
  
  static boolean replaying;
  
  static {
    int[] columnOffsets = { 0, 76, 169, 257 };
    // dialogY and the other static finals declared without a value must be assigned exactly once
    // in this block.
    dialogY = baseY - 128 - 2;
    (new int[1][])[0] = new int[] { -1 };
    needsReload = false;
    (new byte[1])[0] = 12;
    optionIndex = 0;
    hardMode = false;
    loadFailed = false;
    choices = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    playerStats = new byte[32][7];
    teamRatings = new byte[32];
    groupStarts = new byte[] { 0, 16, 24, 28, 30 };
    // Entry i equals 1 << i, for i from 0 to 8.
    bitMasks = new short[] { 1, 2, 4, 8, 16, 32, 64, 128, 256 };
    cellColors = new byte[32];
    scheduleData = new byte[56];
    currentLevel = 0;
    targetSlot = 0;
    comboCount = 0;
    resultTable = new byte[64];
    lastMove = 0;
    moveType = 0;
    slotCount = 0;
    cursorRow = 0;
    iconMapped = 0;
    layoutMode = 0;
    // (204 + 20) >> 1 = 112, minus 11 gives 101.
    bottomBarY = (screenHeight + 20 >> 1) - 11;
    saveStore = null;
    saveCursor = 0;
    saveCount = 0;
    saveOffset = 0;
    stateData = new byte[263];
    stateBackup = new byte[263];
    keyMap = new byte[14];
    settingsData = new byte[18];
    languageIndex = 0;
    difficulty = 2;
    firstFrame = true;
    frameTicks = 0L;
    lastTickTime = 0L;
    menuState = 1;
    menuSelection = 0;
    repaintAll = true;
    frameDelay = 30;
    frameTime = 0;
    pendingAction = -1;
    canPaint = true;
    loadingImage = null;
    byte[] rowOffsetsLow = { 30, 24, 37, 23, 32, 24, 29 };
    byte[] rowOffsetsHigh = { 75, 71, 75, 73, 78, 77, 78 };
    boolean[] rowVisible = { false, true, true, true, false, true, true };
    itemLimit = 101;
    flagImages = new Image[16];
    levelIndex = 0;
    imagesLoaded = false;
    loadProgress = 101;
    scrollStep = 1;
    scrollSpeed = 1;
    scrollOffset = 0;
    hintSlots = new int[2];
    demoRunning = false;
    // Starts as the identity order 0..15, and shuffled starts false to match.
    shuffleOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    shuffled = false;
    // Every slot starts at -1.
    highScoreSlots = new byte[] { -1, -1, -1, -1, -1, -1 };
    maxRetries = 3;
    // Must follow the line above; if the order were swapped, this would copy the default 0.
    retriesLeft = maxRetries;
    scrollX = 0;
    scrollY = 0;
    scrollTarget = 0;
    scrolling = false;
    // Reads the MIDlet-Version attribute through the running MIDlet; if BJAGC07.instance is null
    // when this class first loads, the static initialiser throws and the class can't be used.
    appVersion = ((MIDlet) BJAGC07.instance).getAppProperty("MIDlet-Version");
    softKeyState = 0;
    softKeysVisible = true;
    softKeyLabels = new int[3];
    boxLeft = 79;
    boxTop = 111;
    boxRight = 118;
    boxBottom = 158;
    boxMargin = 12;
    boxDepth = 66;
    messageTimer = 0;
    messageState = 0;
    // 204 - 50 - 32 = 122; drawOverlay places its phase-9 wipe and frame relative to this.
    maxPlayers = screenHeight - 50 - 32;
    messageLength = 0;
    int[] colorPair = { 748054, 2327587 };
    messageType = 0;
    messageX = 0;
    messageScroll = 0;
    messageLines = 0;
    highlightColor = 16755370;
    blinkRate = 5;
    tutorialShown = false;
    tutorialActive = false;
    quickMatch = false;
    tutorialStep = 0;
    teamLabels = new String[2];
    labelsReady = false;
    // (204 - 28) / 2 = 88.
    centerY = (screenHeight - 28) / 2;
    dialogState = 0;
    dialogChoice = 0;
    dialogTimer = 0;
    dialogOpen = false;
    dialogWidth = 56;
    viewOffsetX = -4;
    viewOffsetY = 8;
    // The five replay arrays are parallel: one position index addresses x, y, frame, animation and
    // flags of the same sample, up to 60 samples.
    replayX = new short[60];
    replayY = new short[60];
    replayFrame = new byte[60];
    replayAnim = new byte[60];
    replayFlags = new int[60];
  }
  
  /** Projects a world position onto the screen (fixed point, 8 fractional bits). */
  static void projectPoint(int x, int y, int height) {
    // Inputs carry 8 fractional bits and the mix is shifted down twice, so 65536 world units make
    // one pixel. Example: (0, 0, 0) gives (1175, 408); x = 256 gives 325 >> 8 = 1, so X = 1176. Y
    // gets -108 >> 8 = -1 because >> floors, so Y = 407. Height is subtracted before the last
    // shift, so 256 units of height lift the point one pixel. The result lands in shared statics,
    // so read it before the next call.
    projectedX = 1175 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
    projectedY = 408 + ((y * 103 >> 8) + (x * -108 >> 8) - height >> 8);
  }
  
  /** Inverse of {@link #projectPoint} for points on the ground. */
  static void unprojectPoint(int x, int y) {
    // -66955 is the negated determinant of the projection matrix, 325 * 103 + 310 * 108. Both
    // offsets are removed first and height is taken as zero. Java division truncates toward zero
    // while projectPoint floors, so a round trip can differ by one unit.
    projectedX = ((y - 408) * 310 - (x - 1175) * 103 << 8) / -66955;
    projectedY = ((x - 1175) * -108 - (y - 408) * 325 << 8) / -66955;
  }
  
  /**
   * variantIndex 0 picks first and 2 picks third; 1 and any other value fall through to second.
   */
  static int selectVariant(int first, int second, int third) {
    if (variantIndex == 0) {
      return first;
    }
    if (variantIndex == 2) {
      return third;
    }
    return second;
  }
  
  public GameUtil() {
    // Full-screen mode is set before initialize() runs, so anything it measures sees the whole
    // display.
    setFullScreenMode(true);
    initialize();
  }
  
  private static void drawCornerArrow() {
    // Drawing is shifted up 33 pixels, so the triangles near screenHeight land 33 pixels higher.
    // The clip is also set in this shifted space, and the final translate restores the origin.
    canvasGraphics.translate(0, -33);
    canvasGraphics.setColor(16777215);
    canvasGraphics.setClip(0, 0, 176, screenHeight);
    // The second triangle is the same shape one pixel right and down, so the first one's colour
    // shows only as a rim along the upper-left edges.
    canvasGraphics.fillTriangle(175, screenHeight - 7, 163, screenHeight - 7, 169, screenHeight - 1);
    canvasGraphics.setColor(6569213);
    canvasGraphics.fillTriangle(176, screenHeight - 6, 164, screenHeight - 6, 170, screenHeight);
    canvasGraphics.translate(0, 33);
  }
  
  private static void drawOverlay() {
    // The arrow is skipped during phase 9, phase 1 sub-phase 0, and in game mode 6.
    if (Battle.phase != 9 && (Battle.phase != 1 || Battle.subPhase != 0) && gameMode != 6) {
      drawCornerArrow();
    }
    if (gameMode == 6) {
      canvasGraphics.setColor(0);
      // Mode 6 gets an 11-pixel black strip with one label right-aligned at x 168 and another
      // left-aligned at x 8. The right label is strings[34] while levelIndex < 2, otherwise
      // strings[35].
      canvasGraphics.fillRect(0, screenHeight - 11, 176, 11);
      drawText(canvasGraphics, strings[(levelIndex < 2) ? 34 : 35], 168, screenHeight - 11 + 3, 1, 2, 0);
      drawText(canvasGraphics, strings[110], 8, screenHeight - 11 + 3, 1, 0, 0);
    } 
    // Modes 2 and 6 draw nothing beyond this point.
    if (gameMode != 2 && gameMode != 6) {
      // Each phase case below decides whether the generic ball, score bar and HUD pass at the end
      // runs; the default case turns it on for any phase outside 1..9.
      drawPending = false;
      switch (Battle.phase) {
        case 1:
          if (Battle.subPhase <= 2) {
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            drawTopBar(canvasGraphics);
          } 
          // The slide bars are drawn only while phaseTimer is at most 100. Marking the bar dirty
          // makes the next drawTopBar repaint it fully, since the bars may have covered it.
          if (Battle.phaseTimer > 100)
            break; 
          drawSlideBars();
          topBarDirty = true;
          break;
        case 2:
          if (Battle.subPhase == 3)
            drawSlideShort(); 
          break;
        case 3:
          if (Battle.subPhase == 3)
            drawSlideLong(); 
          // Phases 3 to 7 share one pattern: the long slide in sub-phase 3, then a phase-specific
          // string slid in while phaseTimer is at most 250.
          if (Battle.phaseTimer > 250)
            break; 
          slideInText(strings[76]);
          break;
        case 4:
          if (Battle.subPhase == 3) {
            new StringBuffer().append(strings[94]).append(' ').append(strings[95]).toString();
            drawSlideLong();
          } 
          if (Battle.phaseTimer > 250)
            break; 
          slideInText(strings[73]);
          break;
        case 5:
          if (Battle.subPhase == 3)
            drawSlideLong(); 
          if (Battle.phaseTimer > 250)
            break; 
          slideInText(strings[74]);
          break;
        case 6:
          if (Battle.subPhase == 3)
            drawSlideLong(); 
          if (Battle.phaseTimer > 250)
            break; 
          slideInText(strings[78]);
          break;
        case 7:
          if (Battle.subPhase == 3)
            drawSlideLong(); 
          if (Battle.phaseTimer > 250)
            break; 
          slideInText(strings[79]);
          break;
        case 8:
          if (Battle.subPhase == 3 && Battle.activeSide == 1) {
            Actor actor = Battle.homeTeam.players[0];
            // The marker is placed relative to the home team's first player, 7680 units on one
            // side or 5888 on the other depending on goalSide. The +1280 projection overwrites the
            // -1280 one unless matchType is 99 or the home side is auto-controlled.
            if (Battle.goalSide == -1) {
              projectPoint(actor.posX - 1280, actor.posY - 7680, 0);
              if (matchType != 99 && !Battle.session.homeTeam.autoControlled)
                projectPoint(actor.posX + 1280, actor.posY - 7680, 0); 
              Actor.overlayActor.screenX = projectedX;
              Actor.overlayActor.screenY = projectedY;
              // The animation is restarted only when a different one is playing, so repeated
              // frames keep advancing through nextFrame instead of snapping back to frame 0.
              if (Actor.overlayActor.animation != 27)
                Actor.overlayActor.setAnimation(27, true); 
              Actor.overlayActor.draw(canvasGraphics, cursorX, cursorY);
              Actor.overlayActor.nextFrame();
            } else if (Battle.goalSide == 1) {
              projectPoint(actor.posX - 1280, actor.posY + 5888, 0);
              if (matchType != 99 && !Battle.session.homeTeam.autoControlled)
                projectPoint(actor.posX + 1280, actor.posY + 5888, 0); 
              Actor.overlayActor.screenX = projectedX;
              Actor.overlayActor.screenY = projectedY;
              if (Actor.overlayActor.animation != 28)
                Actor.overlayActor.setAnimation(28, true); 
              Actor.overlayActor.draw(canvasGraphics, cursorX, cursorY);
              Actor.overlayActor.nextFrame();
            } 
          } 
          if (Battle.phaseTimer > 245)
            break; 
          // The shoot-out board is drawn only when matchType is 99 and at least one shot is
          // recorded. It returns from the case before the generic pass.
          if (matchType == 99 && Battle.shotCount != 0) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, 0, 176, 16);
            drawText(canvasGraphics, strings[77], 88, 3, 0, 1, 2);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            canvasGraphics.setColor(992248);
            canvasGraphics.fillRect(0, 110, 127, 4);
            canvasGraphics.drawLine(0, 108, 127, 108);
            canvasGraphics.fillRect(49, 146, 127, 4);
            canvasGraphics.drawLine(49, 151, 176, 151);
            // quickMatch shows fixed YOU/CPU labels. Otherwise the name index comes from hintSlots
            // directly when iconMapped is 0, or through cellColors when it isn't.
            drawText(canvasGraphics, quickMatch ? "YOU" : itemNames[(iconMapped == 0) ? hintSlots[0] : cellColors[hintSlots[0]]], 20, 98, 0, 0, 1);
            drawText(canvasGraphics, quickMatch ? "CPU" : itemNames[(iconMapped == 0) ? hintSlots[1] : cellColors[hintSlots[1]]], 122, 154, 0, 0, 1);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            canvasGraphics.setColor(992248);
            canvasGraphics.drawLine(56, 129, 144, 129);
            // one mark per shot of the current round of ten, two per column
            for (int i = 0; i < (Battle.shotCount - 1) % 10 + 1; i++) {
              Actor.overlayActor.setAnimation(Battle.shotResults[i] ? 22 : 21, false);
              Actor.overlayActor.sprite.drawFrame(canvasGraphics, 65 + 16 * (i / 2), 122 + 16 * (i % 2), false, false, Actor.overlayActor.frameIndex, 0);
            } 
            break;
          } 
          if (!quickMatch) {
            canvasGraphics.setColor(0);
            slideInText(strings[77]);
          } 
          break;
        case 9:
          // Only the first tick of phase 9 switches the generic pass on.
          if (Battle.phaseTimer == 1)
            drawPending = true; 
          if (menuState == 5) {
            panTo(cursorX, cursorY);
            refreshPanel();
          } 
          // Below tick 55 the short slide plays, tick 55 draws its end state, and later ticks draw
          // the wipe panel. The header text and frame are added once messageTimer exceeds 60.
          if (Battle.phaseTimer < 55) {
            drawSlideShort();
            break;
          } 
          if (Battle.phaseTimer == 55) {
            drawSlideEnd();
            break;
          } 
          drawWipe(maxPlayers - 30, 31);
          if (messageTimer > 60) {
            drawWrappedText(headerText, 42, maxPlayers - 25, 8, 0, 2, -1);
            drawFrame(5, maxPlayers - 32);
          } 
          break;
        default:
          drawPending = true;
          break;
      } 
      if (drawPending) {
        if (matchType != 99) {
          // The free ball is drawn as an overlay only in ball states 1 and 10, and only while
          // nobody holds it.
          if ((Actor.ballState == 1 || Actor.ballState == 10) && !Actor.ballHeld) {
            projectPoint(Actor.ballX, Actor.ballY, 0);
            Actor.overlayActor.screenX = projectedX;
            Actor.overlayActor.screenY = projectedY;
            Actor.overlayActor.setAnimation(10, true);
            Actor.overlayActor.draw(canvasGraphics, cursorX, cursorY);
          } 
          // Forcing the dirty flag makes the whole bar, not just the clock, repaint on this path.
          topBarDirty = true;
          drawTopBar(canvasGraphics);
          drawHud();
        } else {
          drawHud();
        } 
      } else if (Battle.phase == 8 && Battle.subPhase > 1) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        if (matchType != 99)
          drawTopBar(canvasGraphics); 
        drawHud();
      } else if ((Battle.phase == 7 || Battle.phase == 3 || Battle.phase == 6 || Battle.phase == 5 || Battle.phase == 4) && 
        Battle.subPhase > 3) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        drawTopBar(canvasGraphics);
        drawHud();
      } 
      // Leaves a full-screen clip for whatever paints after the overlay.
      canvasGraphics.setClip(0, 0, 176, screenHeight);
    } 
  }
  
  private static void drawTopBar(Graphics graphics) {
    if (topBarDirty) {
      // Returns before clearing the flag, so in quick matches nothing is drawn, including the
      // clock, and the bar stays pending.
      if (quickMatch)
        return; 
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 176, screenHeight);
      graphics.fillRect(0, 1, 175, 14);
      graphics.setColor(0);
      graphics.drawRect(0, 0, 175, 15);
      drawBadge(0, 6, 3);
      drawBadge(1, 157, 3);
      drawText(graphics, itemNames[(iconMapped == 0) ? hintSlots[0] : cellColors[hintSlots[0]]], 22, 5, 1, 0, 2);
      drawText(graphics, (new StringBuffer()).append("").append(Battle.homeTeam.goals).toString(), 50, 5, 1, 0, 2);
      drawText(graphics, itemNames[(iconMapped == 0) ? hintSlots[1] : cellColors[hintSlots[1]]], 154, 5, 1, 2, 2);
      drawText(graphics, (new StringBuffer()).append("").append(Battle.awayTeam.goals).toString(), 126, 5, 1, 2, 2);
      // Cleared only after names and scores are painted, so the static parts are redrawn only when
      // something marks the bar dirty.
      topBarDirty = false;
    } 
    // The clock box is refilled every call, so the time changes without repainting the rest of the
    // bar.
    graphics.setColor(4739503);
    graphics.fillRect(73, 1, 30, 14);
    // textBuffer is shared scratch space, so it is emptied before reuse.
    if (textBuffer.length() > 0)
      textBuffer.delete(0, textBuffer.length()); 
    // Minutes and seconds are zero-padded to two digits: 5 and 7 give "05:07", 12 and 30 give
    // "12:30". Values of 100 or more are not clipped.
    if (clockMinutes < 10)
      textBuffer.append('0'); 
    textBuffer.append(clockMinutes);
    textBuffer.append(':');
    if (clockSeconds < 10)
      textBuffer.append('0'); 
    textBuffer.append(clockSeconds);
    drawText(graphics, textBuffer.toString(), 88, 5, 1, 1, 0);
  }

  
  private static void drawSlideBars() {
    canvasGraphics.setColor(0);
    // Each bar moves 2 pixels per tick for the first 5 ticks. At tick 0 both sit at y 158 and the
    // fill height is -3, so nothing is filled. From tick 5 on the bars sit at 148 and 168 and the
    // fill covers rows 151 to 167.
    canvasGraphics.fillRect(0, 158 - Math.min(Battle.phaseTimer, 5) * 2, 176, 3);
    canvasGraphics.fillRect(0, 158 + Math.min(Battle.phaseTimer, 5) * 2, 176, 3);
    canvasGraphics.setColor(16777215);
    canvasGraphics.setClip(0, 158 - Math.min(Battle.phaseTimer, 5) * 2 + 3, 176, Math.min(Battle.phaseTimer, 5) * 4 - 3);
    canvasGraphics.fillRect(0, 158 - Math.min(Battle.phaseTimer, 5) * 2 + 3, 176, Math.min(Battle.phaseTimer, 5) * 4 - 3);
    // Mode 2 gets the empty band only.
    if (gameMode == 2) {
      return;
    }
    // Badges, names and the score appear only from tick 8, after the band has fully opened.
    if (Battle.phaseTimer >= 8) {
      drawBadge(0, 40, 154);
      drawSlot(canvasGraphics, 40, 154, 0);
      drawBadge(1, 118, 154);
      drawSlot(canvasGraphics, 118, 154, 0);
      drawText(canvasGraphics, itemNames[(iconMapped == 0) ? hintSlots[0] : cellColors[hintSlots[0]]], 4, 154, 0, 0, 2);
      drawText(canvasGraphics, itemNames[(iconMapped == 0) ? hintSlots[1] : cellColors[hintSlots[1]]], 172, 154, 0, 2, 2);
      // In phase 1 the score of the side that is not active alternates its last drawText argument
      // between 0 and 2 in 3-tick halves (timer % 6 below or from 3).
      drawText(canvasGraphics, (new StringBuffer()).append("").append(Battle.homeTeam.goals).toString(), 81, 154, 0, 2, (Battle.phase == 1 && Battle.activeSide != 0 && Battle.phaseTimer % 6 >= 3) ? 0 : 2);
      drawText(canvasGraphics, (new StringBuffer()).append("").append(Battle.awayTeam.goals).toString(), 97, 154, 0, 0, (Battle.phase == 1 && Battle.activeSide != 1 && Battle.phaseTimer % 6 >= 3) ? 0 : 2);
      drawText(canvasGraphics, ":", 88, 154, 0, 1, 2);
      drawTeamLines(146, false);
    } 
  }
  
  /**
   * Lists the goals stored in commandBuffer (five bytes each: team, player, scoring side, minute),
   * left-aligned for one side and right-aligned for the other.
   */
  private static void drawTeamLines(int y, boolean downwards) {
    // The number of records read is the sum of both goal counts, so commandBuffer must already
    // hold that many five-byte entries.
    int totalGoals = Battle.homeTeam.goals + Battle.awayTeam.goals;
    int shown = 0;
    byte leftLines = 0;
    byte rightLines = 0;
    for (int j = 0; j < totalGoals; j++) {
      String name = "";
      int side;
      // A record whose team byte differs from its scoring-side byte is prefixed "OG ".
      if (commandBuffer[j * 5] != commandBuffer[j * 5 + 2]) {
        name = (new StringBuffer()).append(name).append("OG ").toString();
        if (commandBuffer[j * 5 + 2] == 0) {
          for (int i = 0; i < 16; i++) {
            // Team-0 names are found by matching the player byte against byte 8 of each nine-byte
            // rowData row; if no row matches, the name keeps only its prefix. Team-1 names are
            // indexed directly by the player byte.
            if (commandBuffer[j * 5 + 1] == rowData[0 + i * 9 + 8]) {
              name = (new StringBuffer()).append(name).append(names[0][i]).append(" ").toString();
              break;
            } 
          } 
          side = 0;
          rightLines++;
        } else {
          name = (new StringBuffer()).append(name).append(names[1][commandBuffer[j * 5 + 1]]).append(" ").toString();
          side = 1;
          leftLines++;
        } 
      } else if (commandBuffer[j * 5] == 0) {
        for (int i = 0; i < 16; i++) {
          if (commandBuffer[j * 5 + 1] == rowData[0 + i * 9 + 8]) {
            name = (new StringBuffer()).append(name).append(names[0][i]).append(" ").toString();
            break;
          } 
        } 
        side = 1;
        leftLines++;
      } else {
        name = (new StringBuffer()).append(name).append(names[1][commandBuffer[j * 5 + 1]]).append(" ").toString();
        side = 0;
        rightLines++;
      } 
      // Byte 3 of -1 appends strings[77], -2 appends nothing, and any other value appends it as a
      // minute, e.g. 23 gives " 23'".
      if (commandBuffer[j * 5 + 3] == -1) {
        name = (new StringBuffer()).append(name).append(strings[77]).toString();
      } else if (commandBuffer[j * 5 + 3] != -2) {
        name = (new StringBuffer()).append(name).append(" ").append(commandBuffer[j * 5 + 3]).append("'").toString();
      } 
      // Side 1 lines are left-aligned at x 5 and side 0 lines right-aligned at x 171, each side
      // stacking its own lines. The counter is incremented before drawing, so the first line
      // already sits one 12-pixel step from y: with y 146 going upward, lines land at 137, 125 and
      // so on, and downward they go the other way.
      drawText(canvasGraphics, (new StringBuffer()).append("").append(name).toString(), (side != 0) ? 5 : 171, y - ((side != 0) ? leftLines : rightLines) * 12 * (downwards ? -1 : 1) + 3, 1, (side != 0) ? 0 : 2, 1);
    } 
  }
  
  private static void drawHud() {
    // The HUD is skipped in modes 3 and 6 and in quick matches; the gauge also needs a current
    // PlayerState.
    if (gameMode != 3 && gameMode != 6 && !quickMatch) {
      PlayerState state;
      if ((state = PlayerState.current) != null) {
        // Power above 107 starts a flash lasting 300 ticks of frameTicks.
        if (!gaugeFlashing && state.stats.power > 107) {
          gaugeFlashing = true;
          gaugeFlashEnd = frameTicks + 300L;
        } 
        if (gaugeFlashing) {
          if (frameTicks < gaugeFlashEnd) {
            canvasGraphics.setClip(120, 18, 50, 9);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRoundRect(120, 18, 50, 9, 2, 2);
            // During the flash the box is cleared each tick and the gauge strip is drawn only on
            // even ticks, so it blinks.
            if (frameTicks % 2L == 0L)
              canvasGraphics.drawRegion(gaugeImage, 0, 10, 50, 9, 0, 120, 18, 0); 
          } else {
            gaugeFlashing = false;
            // When the flash ends the stored power is reset to 0, so the gauge restarts empty and
            // a new flash needs power to climb past 107 again.
            state.stats.power = 0;
          } 
        } else {
          canvasGraphics.setClip(120, 18, 50, 9);
          canvasGraphics.drawRegion(gaugeImage, 0, 10, 50, 9, 0, 120, 18, 0);
          // The empty strip comes from source x 0 and the full one from source x 50, clipped to
          // power * 50 / 110 pixels: power 55 shows 25 pixels, power 107 shows 48.
          canvasGraphics.setClip(120, 18, state.stats.power * 50 / 110, 9);
          canvasGraphics.drawRegion(gaugeImage, 50, 10, 50, 9, 0, 120, 18, 0);
        } 
      } 
      canvasGraphics.setClip(0, 0, 176, screenHeight);
      // The name stored by setTitle is drawn centred under the gauge.
      drawText(canvasGraphics, currentLevelName, 145, 20, 1, 1, 0);
    } 
  }
  
  public static void setTitle(String title) {
    currentLevelName = title;
  }
}
