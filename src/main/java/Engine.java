/*
 * Holds the game's shared static state and the in-match overlay drawing, on a full-screen Canvas.
 * projectPoint turns fixed-point ground positions into screen pixels through the static pair
 * projectedX/projectedY, and unprojectPoint solves the same linear map backwards. drawOverlay is
 * the per-frame entry point: it reads Match.mode, modePhase and modeTicks and picks banners, the
 * score bar, the goal list, shoot-out marks and the power gauge. These painters share
 * canvasGraphics, textBuffer and the flags topBarDirty and drawPending. They also reset the clip
 * to the full 176-pixel-wide screen before returning, because each one narrows it freely.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class Engine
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
  
  static byte[] pitchTileMap; // data block read from /bo
  
  /**
   * Callers read projectedX and projectedY right after projectPoint as the projected x and y of
   * the point they passed in (see updatePan and drawScene).
   */
  static int projectedX;
  
  static int projectedY;
  
  static int skillLevel;
  
  static int levelSetting = 0;
  
  /**
   * Minutes of real time that a full match can last; startPeriod multiplies the chosen entry by
   * 60000 to get timeLimit in milliseconds.
   * unpackTournament multiplies an entry by 60 * 1000, so index 2 gives 7 * 60000 = 420000 for
   * timeLimit; valid indexes are 0 to 4.
   */
  static final byte[] timeLimitOptions = new byte[] { 3, 5, 7, 10, 20 };
  
  /**
   * Fields initialised in declarations and in the static block run in textual order, so any later
   * static that reads one of these sees its assigned value.
   */
  static int timeLimit = 3000000;
  
  static boolean extraTimeAllowed = true;
  
  static boolean shootOutAllowed = true;
  
  static Image offscreenImage;
  
  static Graphics offscreenGraphics;
  
  static Image backImage;
  
  static StringBuffer textBuffer = new StringBuffer();
  
  private static boolean drawPending = true;
  
  public static String commentText = null;
  
  static boolean topBarDirty = true;
  
  public static long gaugeFlashEnd = 0L;
  
  public static boolean gaugeFlashing = false;
  
  private static boolean soundToggle = true;
  
  public static boolean hintsEnabled = true;
  
  private static boolean gameRunning = true;
  
  static String focusPlayerName;
  
  /**
   * Glyph advance widths indexed [fontIndex][glyph row]. Rows 0-25 are letters, 26-35 digits,
   * and 36 onward the punctuation string used by measureText and drawText.
   * Filled only by readTableEntry with key 3: row 0 holds 39 bytes and row 1 holds 52.
   */
  static byte[][] glyphWidths;
  
  /**
   * glyphHeights[0] is the clip height for the ending title, and glyphHeights[1] narrows the band in which
   * cup group headers are drawn.
   */
  static final byte[] glyphHeights = new byte[] { 10, 5 }; // glyph heights
  
  static final byte[] letterSpacing = new byte[] { 0, 1 }; // letter spacing
  
  static final byte[] spaceWidths = new byte[] { 6, 3 }; // space width
  
  static final byte[] accentHeights = new byte[] { 3, 3 }; // accent mark height
  
  static final byte[] accentWidths = new byte[] { 11, 4 }; // accent mark width
  
  static final byte[] letterCodes = new byte[] { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78 }; // base letter of each accented letter
  
  static final byte[] accentRows = new byte[] { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 }; // accent row for each accented letter
  
  static final boolean[] accentAbove = new boolean[] { 
      true, true, true, true, true, true, true, true, true, true, 
      true, true, true, true, true, true, true, true, false, true }; // for each accented letter, true if the accent is above (false if below)
  
  /**
   * With screenHeight 204 these evaluate once to 159 and 164.
   */
  private static final int statusPanelBaseY = screenHeight - 45;
  
  private static final int statusTextBaseY = screenHeight - 40;
  
  /**
   * Horizontal offset of the bouncing marker on the upper load bar, kept within 0..43 and moved
   * 5 pixels per frame in the direction given by aimMarkerForward.
   */
  public static int aimMarkerX = 0;
  
  public static boolean aimMarkerForward = true;
  
  /**
   * Evaluates to 186 at class load.
   */
  public static final int footerY = screenHeight - 18;
  
  public static int aimMarkerOrigin = 0;
  
  /**
   * Recomputed on every drawKickBars call, so after a call it tells whether the bars were drawn.
   */
  public static boolean aimBarsShown = false;
  
  // Replay ring buffer of 2580 shorts. Each record stores its size at both ends, then the cursor position,
  // then four shorts per sprite draw: (sprite << 8) + frame, (x << 1) + flip flag, (y << 1) + flip flag,
  // and the draw parameter.
  static short[] replayRing;
  
  /**
   * Ring index of the oldest stored record, the tail. finishRecord advances it when old records
   * are dropped, and backward replay stops when it reaches it.
   */
  static int replayTail;
  
  /**
   * replayHead is the ring write head where the next record starts. replayReadPos is the replay
   * read position, which forward steps move toward the head and backward steps toward the tail.
   */
  static int replayHead;
  
  static int replayReadPos;
  
  /**
   * Becomes true after the first finishRecord. It lets an equal tail and head mean a
   * full-history ring rather than an empty one when free space is computed.
   */
  static boolean replayHasRecords;
  
  /**
   * Staging buffer for one record: [0] size, [1] and [2] cursor, four shorts per draw, and a
   * trailing size. 3 + 4 * 56 + 1 = 228, so a record holds at most 56 draws.
   */
  static short[] recordBuffer = new short[228];
  
  /**
   * Write index into recordBuffer while recording. After finishRecord, and during replay, it is the
   * total length of the record.
   */
  static int recordLength;
  
  static boolean isAnimating = true;
  
  static boolean dirty;
  
  /**
   * Number of forward replay steps not yet undone. Backward stepping is refused once it reaches
   * 0.
   */
  static int replayForwardSteps = 0;
  
  /**
   * When set, replayRecord redraws the record already in recordBuffer even without a key or
   * animation. replayRecord clears it at the end of every call.
   */
  static boolean replayRedrawPending = false;
  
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
  
  static int gameMode;
  
  static Random random = new Random();
  
  static int speedScale = 365;
  
  static int formationCount = 0;
  
  static byte[] formationData;
  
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
  
  static int statTacklesTried = 9;
  
  /**
   * statCount has already been set to 10 above, so each row has 10 counters; the declarations must
   * keep this order.
   */
  static short[][] counters = new short[2][statCount];
  
  /**
   * Read by drawTeamLines as five-byte records, one per goal, so 500 bytes hold at most 100
   * records.
   */
  static byte[] goalRecords = new byte[500];
  
  static byte[] database;
  
  /**
   * drawBracket indexes this with values taken from slotTeams, so each slotTeams entry must be
   * below 32.
   */
  static String[] teamCodes = new String[32];
  
  static String[] teamNames = new String[2];
  
  /**
   * names[0] is parallel to the first 16 nine-byte rows of playerRows, whose byte 8 holds the player
   * id that drawTeamLines matches against.
   */
  static String[][] names = new String[2][16];
  
  static String[] slotPlayerNames = new String[11];
  
  /**
   * Four values per side; case 103 compares them pairwise to build messageType, and it
   * displays side 0's values through strings[48 + value].
   */
  static byte[][] teamGrades = new byte[2][4];
  
  /**
   * 288 bytes are 32 rows of 9 bytes.
   */
  static byte[] playerRows = new byte[288];
  
  /**
   * Per side, either the loaded slot number or the marker -1 or -2 chosen in loadTeam.
   * updateState compares the two entries and, when they are equal, calls loadTeam(1, ..., 1)
   * again for the second side.
   */
  static byte[] loadedSlots = new byte[2];
  
  /**
   * When false, playTrack returns without playing anything.
   */
  private static boolean soundOn = true;
  
  private static javax.microedition.media.Player[] soundPlayers;
  
  private static int currentTrack;
  
  static final byte[] emptyOccupancy = new byte[693];
  
  static int progress;
  
  /**
   * -1 is drawn the same way as modes 1 to 6 by drawStory.
   */
  static int storyLayout = -1;
  
  static int baseStep;
  
  /**
   * rangeStart, rangeEnd and rangeCursor hold -1 when no side range is open; while rangeCursor
   * is above 0, drawStory shows storyLines[rangeCursor] instead of storyLines[progress].
   */
  static int rangeStart;
  
  static int rangeEnd;
  
  static int rangeCursor;
  
  /**
   * Evaluates to 140, and dialogY below is derived from it as 140 - 128 - 2 = 10.
   */
  static final int baseY = screenHeight - 64;
  
  public static String[] storyLines;
  
  static final int dialogY;
  
  static boolean needsReload;
  
  static byte storyChapter;
  
  static boolean storyMatch;
  
  static boolean chapterRetry;
  
  static byte[] choices;
  
  /**
   * Photo shown by paintPhoto: divided by 3 it picks the photo set, and modulo 3 it picks the
   * actor frame.
   */
  static int photoIndex;
  
  /**
   * Background of the loaded photo set, drawn at 0,0 by paintPhoto.
   */
  static Image photoBackground;
  
  /**
   * Retry flag for the loop in loadPhotos.
   */
  static boolean photoLoadRetry;
  
  // Per team: [0] rating, [1] points, [2..4] wins/draws/losses, [5..6] goal difference
  static byte[][] teamStats;
  
  /**
   * Bracket entrants as slot indices in consecutive pairs; round r starts at roundStarts[r - 3].
   * The group stage writes its qualifiers at offset 0, or at 16 when layoutMode is odd, and
   * reset marks entries empty with -1.
   * 32 bracket slots: 0 to 15 are the first-round pairs, 16 and up hold later rounds, and 28 and
   * 29 hold the two finalists drawn at stage 1.
   */
  static byte[] bracketSlots;
  
  /**
   * Start index in bracketSlots of each knockout round's entrants. playCupRound reads matches at
   * currentRound - 3 and writes winners at currentRound - 2.
   */
  static final byte[] roundStarts;
  
  static final short[] bitMasks;
  
  /**
   * Team id held by each slot. It indexes database for the rating that placePlayerTeam copies into
   * teamStats[i][0]; -1 marks an empty slot after a bracket shuffle.
   */
  static byte[] slotTeams;
  
  static byte[] teamPool;
  
  /**
   * Round number: 0 to 2 are group rounds; 3 to 6 are knockout rounds with 8, 4, 2 and 1
   * matches.
   */
  static int currentRound;
  
  /**
   * Slot of the player's team, set by placePlayerTeam. playFixture takes the scores of any match
   * involving this slot from Match instead of simulating them.
   */
  static int userSlot;
  
  static int opponentSlot;
  
  // 4 bytes per fixture: first team, second team, first score, second score; -1 ends the list
  static byte[] resultTable;
  
  /**
   * Number of matches written so far; each match occupies four bytes of resultTable.
   */
  static int resultCount;
  
  /**
   * Result code of the player's match from the player's side, in playFixture's scale: 3 win, 2
   * draw, 1 loss.
   */
  static byte userResult;
  
  /**
   * Left false by playCupRound while the player's team is still in. It becomes true when the
   * team ends outside its group's top two or is not among a knockout round's winners.
   */
  static boolean userEliminated;
  
  /**
   * Number of team slots. The group stage uses slotCount / 4 groups and slotCount / 2 matches
   * per round.
   */
  static int slotCount;
  
  static int userGroup;
  
  /**
   * 1 = cup, 0 = league.
   * When 1, shuffle resets teamPool and drawStandings shows a single group instead of the full
   * table.
   */
  static int cupMode;
  
  static int layoutMode;
  
  static final int bottomBarY;
  
  static RecordStore saveStore;
  
  /**
   * Allocated fresh by each persistTournament call (364 or 1393 bytes) and set to null once the
   * store is closed.
   */
  static byte[] saveRecordBuffer;
  
  /**
   * fixtureRounds[home][away] holds the round number in which the two teams meet; the round code
   * picks the pairs whose value equals currentRound.
   */
  static byte[][] fixtureRounds;
  
  static int saveCursor;
  
  static int matchesPlayed;
  
  static int saveOffset;
  
  static byte[] stateData;
  
  /**
   * Indexed as 3 * team + k with k in 0..2, so a team with index t owns bytes 3t, 3t+1 and 3t+2.
   */
  static byte[] teamRecords; // win/draw/loss counters, three per team
  
  static byte[] keyMap;
  
  /**
   * Per-photo flag indexed by photoIndex; zero shows a placeholder page instead of the image.
   */
  static byte[] photoUnlocked;
  
  static byte costumeIndex;
  
  static byte costumeCount;
  
  static boolean loaded;
  
  static boolean saving;
  
  static boolean canvasHidden;
  
  // Keeps the game loop in run() going
  private static boolean running;
  
  /** Frame counter used to time key presses. */
  public static long frameTicks;
  
  public static long loopFrameCount;
  
  /**
   * Read by loadPackedImage: the values 5 and 6 change whether paletteTable is rebuilt or kept.
   */
  public static int gameState;
  
  public static int stateFrame;
  
  public static boolean menuTunePending;
  
  private static Graphics canvasGraphics;
  
  /**
   * True only while drawScene runs inside the unpaused match frame.
   */
  public static boolean sceneAnimating;
  
  /**
   * Re-entrancy guard: paint returns at once while a previous paint is still between its start
   * and end.
   */
  static boolean painting;
  
  static int underlineMaxWidth;
  
  static int underlineWidth;
  
  static byte effectLoopsLeft;
  
  /**
   * True when handleInput may start a new effect animation; paint sets it again after
   * effectLoopsLeft runs out.
   */
  static boolean effectIdle;
  
  /**
   * String table read by index; the photo gallery and the cup table use entries 61 to 67, 102
   * and 196 onward.
   */
  public static String[] strings;
  
  static Image loadingImage;
  
  /**
   * Sized by loadMatchAssets before each decode. loadPackedImage writes w * h entries into it, so
   * it must be at least that long when an image is decoded.
   */
  static int[] decodeBuffer; // single buffer reused for image decode
  
  static int[][] paletteTable;
  
  /**
   * Position on a 16-slot grid of rows of 8, always wrapped back into 0..15 after a move on
   * screen 103.
   */
  static int teamCursor;
  
  /**
   * Selects the branch of updateState that handles input. It changes only through setScreen.
   */
  public static int currentScreen;
  
  public static int nextScreen;
  
  private static Image titleImage;
  
  private static Image startupLogoImage;
  
  private static Image gaugeImage;
  
  private static Image badgesImage;
  
  private static Image sideBadgesImage;
  
  private static Image borderImage;
  
  private static Image portraitImage;
  
  private static Image sideIconsImage;
  
  private static Image smallIconsImage;
  
  private static Image digitsImage;
  
  static Image loadingFontImage;
  
  private static Image menuBarImage;
  
  private static Image[] fontImages;
  
  public static int mainMenuChoice;
  
  private static boolean imagesLoaded;
  
  private static int loadProgress;
  
  /**
   * Drives the blinking of the player's row in drawStandings.
   * A badge is shown while screenFrame % 10 < 5, so the selected team's badge blinks on a
   * ten-step cycle.
   */
  private static int screenFrame;
  
  /**
   * In cupMode 1 this is the group shown by drawStandings; otherwise it is the first of the four
   * visible table rows.
   */
  private static int menuCursor;
  
  private static int matchLengthIndex;
  
  private static int sidesPicked;
  
  private static int scrollOffset;
  
  /**
   * [0] holds the player's slot; [1] holds the opponent that listCupFixtures finds for the coming
   * round.
   * Two entries: the slot picked for each side. The cup code stores the bracket position of the
   * chosen team in index 0.
   * In a league these index teamCodes directly; in a cup they first go through slotTeams.
   */
  private static int[] sideSlots;
  
  static boolean demoMode;
  
  private static boolean demoRunning;
  
  public static byte[] shuffleOrder;
  
  public static boolean shuffled;
  
  public static byte[] substitutedPlayers;
  
  public static int substitutionsLeft;
  
  public static int substitutionsLeftShown;
  
  private static int fixtureCount;
  
  /**
   * setScreen resets it to 130, or 148 on screen 106. drawMessage moves it up 2 each call.
   */
  private static int scrollY; // scroll position of the message text
  
  private static int fixtureRowY;
  
  private static boolean knockoutStage;
  
  /**
   * Appended to the fifth line (index 4) of text drawn by drawLines on screens 119 and -1.
   */
  private static final String appVersion;
  
  public static int linesWindowTop;
  
  private static boolean startupLoading;
  
  /**
   * Filled by setState(6) with three distinct values.
   */
  private static int[] softKeyLabels;
  
  /**
   * loadingLabelLeft, loadingSymbolLeft, loadingSuffixLeft and loadingSuffixRight are ascending x positions in loadingFontImage that
   * bound the label, symbol and suffix pieces drawn by drawProgress.
   */
  static int loadingLabelLeft;
  
  static int loadingSymbolLeft;
  
  static int loadingSuffixLeft;
  
  static int loadingSuffixRight;
  
  static int loadingGlyphHeight;
  
  static int loadingTextX;
  
  /**
   * Frame counter for the message-box wipe in drawStageMessage. Text appears only when it equals
   * the box height + 9.
   */
  public static int messageTimer;
  
  public static int shutterStep;
  
  /**
   * Top of the event panel; the pitch overview's event rows are drawn just above it.
   */
  public static final int eventPanelTop;
  
  public static int messageIndex;
  
  public static byte messageType;
  
  public static int bubbleX;
  
  public static int messageScroll;
  
  public static int bubbleOffset;
  
  public static int bubbleColor;
  
  public static int bubbleSize;
  
  public static short[][] lineBreaks;
  
  private static boolean creditsRolling;
  
  private static boolean tutorialActive;
  
  private static boolean training;
  
  private static int extraTimeOption;
  
  public static String[] teamLabels;
  
  public static boolean matchPaused;
  
  public static final int centerY;
  
  private static int quitTarget;
  
  public static int teamANumber;
  
  public static int teamBNumber;
  
  /**
   * Set when the photo must be redrawn; paintPhoto draws the image only while it is set, then
   * clears it.
   * Set by setScreen and by every key action in updateState that changes the current screen's
   * selection.
   */
  private static boolean screenDirty;
  
  public static int replayControlsX;
  
  static int matchPeriod;
  
  /**
   * Milliseconds elapsed in the current period; startPeriod resets it to 0 and updateClock
   * accumulates it.
   */
  static long periodElapsed;
  
  static long lastClockTime;
  
  /**
   * Current game minute, including the offset for the second and fourth periods.
   */
  static int clockMinutes;
  
  /**
   * Game seconds within the current minute, from 0 to 59.
   */
  static int clockSeconds;
  
  /**
   * Follows clockSeconds in jumps of 15 or more, or at 0.
   */
  static int steppedSeconds;
  
  static int periodMinutes;
  
  static boolean clockHeld;
  
  static int viewOffsetX;
  
  static int viewOffsetY;
  
  static int cameraMaxX;
  
  static int cameraMaxY;
  
  protected static int cameraX;
  
  protected static int cameraY;
  
  static int lastPanX;
  
  static int lastPanY;
  
  /**
   * 0 follows the ball, carrier or receiver automatically, 1 follows focusActor, and 2 glides to
   * a fixed point set by panToPoint.
   */
  static int panMode;
  
  static boolean snapPending;
  
  static Car focusActor;
  
  static boolean leadByFacing;
  
  /**
   * In mode 2, panRateX and panRateY are per-frame steps in 8.8 fixed point and glideFrames counts
   * frames from glideStartX and glideStartY. In modes 0 and 1, updatePan reuses panRateX and panRateY as the
   * per-frame limit passed to clampStep.
   */
  static int panGoalX;
  
  static int panGoalY;
  
  static int panRateX;
  
  static int panRateY;
  
  static int glideFrames;
  
  static int glideStartX;
  
  static int glideStartY;
  
  static boolean panArrived;
  
  static boolean viewportDirty;
  
  /**
   * bufferLeftTile, bufferTopTile, bufferRightTile and bufferBottomTile: the inclusive tile column and row range
   * that the back buffer currently holds for the view.
   */
  static int bufferLeftTile;
  
  static int bufferTopTile;
  
  static int bufferRightTile;
  
  static int bufferBottomTile;
  
  static final short[] starX;
  
  static final short[] starY;
  
  static final byte[] starSize;
  
  static final byte[] starSpeed;
  
  static final int[] starColor;
  
  static int ballAnimCounter;
  
  static boolean replaying;
  
  static boolean replayPending;
  
  static int bookedPlayerId;
  
  static int paletteMode;
  
  static {
    // dialogY and the other static finals declared without a value must be assigned exactly once
    // in this block.
    dialogY = baseY - 128 - 2;
    needsReload = false;
    storyChapter = 0;
    storyMatch = false;
    chapterRetry = false;
    choices = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    teamStats = new byte[32][7];
    bracketSlots = new byte[32];
    roundStarts = new byte[] { 0, 16, 24, 28, 30 };
    // Entry i equals 1 << i, for i from 0 to 8.
    bitMasks = new short[] { 1, 2, 4, 8, 16, 32, 64, 128, 256 };
    slotTeams = new byte[32];
    teamPool = new byte[56];
    currentRound = 0;
    userSlot = 0;
    opponentSlot = 0;
    resultTable = new byte[64];
    resultCount = 0;
    userResult = 0;
    slotCount = 0;
    userGroup = 0;
    cupMode = 0;
    layoutMode = 0;
    // (204 + 20) >> 1 = 112, minus 11 gives 101.
    bottomBarY = (screenHeight + 20 >> 1) - 11;
    saveStore = null;
    saveCursor = 0;
    matchesPlayed = 0;
    saveOffset = 0;
    stateData = new byte[263];
    teamRecords = new byte[263];
    keyMap = new byte[14];
    photoUnlocked = new byte[18];
    costumeIndex = 0;
    costumeCount = 2;
    running = true;
    frameTicks = 0L;
    loopFrameCount = 0L;
    gameState = 1;
    stateFrame = 0;
    menuTunePending = true;
    underlineMaxWidth = 30;
    underlineWidth = 0;
    effectLoopsLeft = -1;
    effectIdle = true;
    loadingImage = null;
    nextScreen = 101;
    fontImages = new Image[16];
    mainMenuChoice = 0;
    imagesLoaded = false;
    loadProgress = 101;
    matchLengthIndex = 1;
    sidesPicked = 1;
    scrollOffset = 0;
    sideSlots = new int[2];
    demoRunning = false;
    // Starts as the identity order 0..15, and shuffled starts false to match.
    shuffleOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    shuffled = false;
    // Every slot starts at -1.
    substitutedPlayers = new byte[] { -1, -1, -1, -1, -1, -1 };
    substitutionsLeft = 3;
    // Must follow the line above; if the order were swapped, this would copy the default 0.
    substitutionsLeftShown = substitutionsLeft;
    fixtureCount = 0;
    scrollY = 0;
    fixtureRowY = 0;
    knockoutStage = false;
    // Reads the MIDlet-Version attribute through the running MIDlet; if GameMidlet.instance is null
    // when this class first loads, the static initialiser throws and the class can't be used.
    appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
    linesWindowTop = 0;
    startupLoading = true;
    softKeyLabels = new int[3];
    loadingLabelLeft = 79;
    loadingSymbolLeft = 111;
    loadingSuffixLeft = 118;
    loadingSuffixRight = 158;
    loadingGlyphHeight = 12;
    loadingTextX = 66;
    messageTimer = 0;
    shutterStep = 0;
    // 204 - 50 - 32 = 122; drawOverlay places its phase-9 wipe and frame relative to this.
    eventPanelTop = screenHeight - 50 - 32;
    messageIndex = 0;
    messageType = 0;
    bubbleX = 0;
    messageScroll = 0;
    bubbleOffset = 0;
    bubbleColor = 16755370;
    bubbleSize = 5;
    creditsRolling = false;
    tutorialActive = false;
    training = false;
    extraTimeOption = 0;
    teamLabels = new String[2];
    matchPaused = false;
    // (204 - 28) / 2 = 88.
    centerY = (screenHeight - 28) / 2;
    quitTarget = 0;
    teamANumber = 0;
    teamBNumber = 0;
    screenDirty = false;
    replayControlsX = 56;
    viewOffsetX = -4;
    viewOffsetY = 8;
    // The five star arrays are parallel: one index addresses x, y, size, speed and colour of
    // the same star, up to 60 stars.
    starX = new short[60];
    starY = new short[60];
    starSize = new byte[60];
    starSpeed = new byte[60];
    starColor = new int[60];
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
   * skillLevel 0 picks first and 2 picks third; 1 and any other value fall through to second.
   */
  static int selectVariant(int first, int second, int third) {
    if (skillLevel == 0) {
      return first;
    }
    if (skillLevel == 2) {
      return third;
    }
    return second;
  }
  
  public Engine() {
    // Full-screen mode is set before initialize() runs, so anything it measures sees the whole
    // display.
    setFullScreenMode(true);
    initialize();
  }
  
  /** Takes the screen height from the full-screen canvas. */
  private void initialize() {
    screenHeight = getHeight();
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
    if (Match.mode != 9 && (Match.mode != 1 || Match.modePhase != 0) && gameMode != 6) {
      drawCornerArrow();
    }
    if (gameMode == 6) {
      canvasGraphics.setColor(0);
      // Mode 6 gets an 11-pixel black strip with one label right-aligned at x 168 and another
      // left-aligned at x 8. The right label is strings[34] while mainMenuChoice < 2, otherwise
      // strings[35].
      canvasGraphics.fillRect(0, screenHeight - 11, 176, 11);
      drawText(canvasGraphics, strings[(mainMenuChoice < 2) ? 34 : 35], 168, screenHeight - 11 + 3, 1, 2, 0);
      drawText(canvasGraphics, strings[110], 8, screenHeight - 11 + 3, 1, 0, 0);
    } 
    // Modes 2 and 6 draw nothing beyond this point.
    if (gameMode != 2 && gameMode != 6) {
      // Each phase case below decides whether the generic ball, score bar and HUD pass at the end
      // runs; the default case turns it on for any phase outside 1..9.
      drawPending = false;
      switch (Match.mode) {
        case 1:
          if (Match.modePhase <= 2) {
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            drawTopBar(canvasGraphics);
          } 
          // The slide bars are drawn only while modeTicks is at most 100. Marking the bar dirty
          // makes the next drawTopBar repaint it fully, since the bars may have covered it.
          if (Match.modeTicks > 100)
            break; 
          drawSlideBars();
          topBarDirty = true;
          break;
        case 2:
          if (Match.modePhase == 3)
            drawScoreBar(); 
          break;
        case 3:
          if (Match.modePhase == 3)
            drawEventPanel(); 
          // Phases 3 to 7 share one pattern: the long slide in sub-phase 3, then a phase-specific
          // string slid in while modeTicks is at most 250.
          if (Match.modeTicks > 250)
            break; 
          drawBanner(strings[76]);
          break;
        case 4:
          if (Match.modePhase == 3) {
            drawEventPanel();
          } 
          if (Match.modeTicks > 250)
            break; 
          drawBanner(strings[73]);
          break;
        case 5:
          if (Match.modePhase == 3)
            drawEventPanel(); 
          if (Match.modeTicks > 250)
            break; 
          drawBanner(strings[74]);
          break;
        case 6:
          if (Match.modePhase == 3)
            drawEventPanel(); 
          if (Match.modeTicks > 250)
            break; 
          drawBanner(strings[78]);
          break;
        case 7:
          if (Match.modePhase == 3)
            drawEventPanel(); 
          if (Match.modeTicks > 250)
            break; 
          drawBanner(strings[79]);
          break;
        case 8:
          if (Match.modePhase == 3 && Match.modeSide == 1) {
            Car actor = Match.teamA.actors[0];
            // The marker is placed relative to the home team's first player, 7680 units on one
            // side or 5888 on the other depending on aimDir. The +1280 projection overwrites the
            // -1280 one unless matchPeriod is 99 or the home side is computer-controlled.
            if (Match.aimDir == -1) {
              projectPoint(actor.m_posX - 1280, actor.m_posY - 7680, 0);
              if (matchPeriod != 99 && Match.teamA.computer == 0)
                projectPoint(actor.m_posX + 1280, actor.m_posY - 7680, 0); 
              Car.overlayMarker.m_screenX = projectedX;
              Car.overlayMarker.m_screenY = projectedY;
              // The animation is restarted only when a different one is playing, so repeated
              // frames keep advancing through advanceFrame instead of snapping back to frame 0.
              if (Car.overlayMarker.m_animID != 27)
                Car.overlayMarker.setAnim(27, true); 
              Car.overlayMarker.draw(canvasGraphics, cameraX, cameraY);
              Car.overlayMarker.advanceFrame();
            } else if (Match.aimDir == 1) {
              projectPoint(actor.m_posX - 1280, actor.m_posY + 5888, 0);
              if (matchPeriod != 99 && Match.teamA.computer == 0)
                projectPoint(actor.m_posX + 1280, actor.m_posY + 5888, 0); 
              Car.overlayMarker.m_screenX = projectedX;
              Car.overlayMarker.m_screenY = projectedY;
              if (Car.overlayMarker.m_animID != 28)
                Car.overlayMarker.setAnim(28, true); 
              Car.overlayMarker.draw(canvasGraphics, cameraX, cameraY);
              Car.overlayMarker.advanceFrame();
            } 
          } 
          if (Match.modeTicks > 245)
            break; 
          // The shoot-out board is drawn only when matchPeriod is 99 and at least one shot is
          // recorded. It returns from the case before the generic pass.
          if (matchPeriod == 99 && Match.roundIndex != 0) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, 0, 176, 16);
            drawText(canvasGraphics, strings[77], 88, 3, 0, 1, 2);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            canvasGraphics.setColor(992248);
            canvasGraphics.fillRect(0, 110, 127, 4);
            canvasGraphics.drawLine(0, 108, 127, 108);
            canvasGraphics.fillRect(49, 146, 127, 4);
            canvasGraphics.drawLine(49, 151, 176, 151);
            // training shows fixed YOU/CPU labels. Otherwise the name index comes from sideSlots
            // directly when cupMode is 0, or through slotTeams when it isn't.
            drawText(canvasGraphics, training ? "YOU" : teamCodes[(cupMode == 0) ? sideSlots[0] : slotTeams[sideSlots[0]]], 20, 98, 0, 0, 1);
            drawText(canvasGraphics, training ? "CPU" : teamCodes[(cupMode == 0) ? sideSlots[1] : slotTeams[sideSlots[1]]], 122, 154, 0, 0, 1);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            canvasGraphics.setColor(992248);
            canvasGraphics.drawLine(56, 129, 144, 129);
            // one mark per shot of the current round of ten, two per column
            for (int i = 0; i < (Match.roundIndex - 1) % 10 + 1; i++) {
              Car.overlayMarker.setAnim(Match.roundResults[i] ? 22 : 21, false);
              Car.overlayMarker.m_sprite.paint(canvasGraphics, 65 + 16 * (i / 2), 122 + 16 * (i % 2), false, false, Car.overlayMarker.m_frame, 0);
            } 
            break;
          } 
          if (!training) {
            canvasGraphics.setColor(0);
            drawBanner(strings[77]);
          } 
          break;
        case 9:
          // Only the first tick of phase 9 switches the generic pass on.
          if (Match.modeTicks == 1)
            drawPending = true; 
          if (gameState == 5) {
            drawViewport(cameraX, cameraY);
            drawScene();
          } 
          // Below tick 55 the short slide plays, tick 55 draws its end state, and later ticks draw
          // the wipe panel. The header text and frame are added once messageTimer exceeds 60.
          if (Match.modeTicks < 55) {
            drawScoreBar();
            break;
          } 
          if (Match.modeTicks == 55) {
            resetAnimation();
            break;
          } 
          drawPanel(eventPanelTop - 30, 31);
          if (messageTimer > 60) {
            drawLines(commentText, 42, eventPanelTop - 25, 8, 0, 2, -1);
            drawPortrait(5, eventPanelTop - 32);
          } 
          break;
        default:
          drawPending = true;
          break;
      } 
      if (drawPending) {
        if (matchPeriod != 99) {
          // The free ball is drawn as an overlay only in ball states 1 and 10, and only while
          // nobody holds it.
          if ((Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) && !Car.heldByKeeper) {
            projectPoint(Car.landX, Car.landY, 0);
            Car.overlayMarker.m_screenX = projectedX;
            Car.overlayMarker.m_screenY = projectedY;
            Car.overlayMarker.setAnim(10, true);
            Car.overlayMarker.draw(canvasGraphics, cameraX, cameraY);
          } 
          // Forcing the dirty flag makes the whole bar, not just the clock, repaint on this path.
          topBarDirty = true;
          drawTopBar(canvasGraphics);
          drawHud();
        } else {
          drawHud();
        } 
      } else if (Match.mode == 8 && Match.modePhase > 1) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        if (matchPeriod != 99)
          drawTopBar(canvasGraphics); 
        drawHud();
      } else if ((Match.mode == 7 || Match.mode == 3 || Match.mode == 6 || Match.mode == 5 || Match.mode == 4) && 
        Match.modePhase > 3) {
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
      if (training)
        return; 
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 176, screenHeight);
      graphics.fillRect(0, 1, 175, 14);
      graphics.setColor(0);
      graphics.drawRect(0, 0, 175, 15);
      drawSideIcon(0, 6, 3);
      drawSideIcon(1, 157, 3);
      drawText(graphics, teamCodes[(cupMode == 0) ? sideSlots[0] : slotTeams[sideSlots[0]]], 22, 5, 1, 0, 2);
      drawText(graphics, (new StringBuffer()).append("").append(Match.teamA.score).toString(), 50, 5, 1, 0, 2);
      drawText(graphics, teamCodes[(cupMode == 0) ? sideSlots[1] : slotTeams[sideSlots[1]]], 154, 5, 1, 2, 2);
      drawText(graphics, (new StringBuffer()).append("").append(Match.teamB.score).toString(), 126, 5, 1, 2, 2);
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
    canvasGraphics.fillRect(0, 158 - Math.min(Match.modeTicks, 5) * 2, 176, 3);
    canvasGraphics.fillRect(0, 158 + Math.min(Match.modeTicks, 5) * 2, 176, 3);
    canvasGraphics.setColor(16777215);
    canvasGraphics.setClip(0, 158 - Math.min(Match.modeTicks, 5) * 2 + 3, 176, Math.min(Match.modeTicks, 5) * 4 - 3);
    canvasGraphics.fillRect(0, 158 - Math.min(Match.modeTicks, 5) * 2 + 3, 176, Math.min(Match.modeTicks, 5) * 4 - 3);
    // Mode 2 gets the empty band only.
    if (gameMode == 2) {
      return;
    }
    // Badges, names and the score appear only from tick 8, after the band has fully opened.
    if (Match.modeTicks >= 8) {
      drawSideIcon(0, 40, 154);
      drawIconShadow(canvasGraphics, 40, 154, 0);
      drawSideIcon(1, 118, 154);
      drawIconShadow(canvasGraphics, 118, 154, 0);
      drawText(canvasGraphics, teamCodes[(cupMode == 0) ? sideSlots[0] : slotTeams[sideSlots[0]]], 4, 154, 0, 0, 2);
      drawText(canvasGraphics, teamCodes[(cupMode == 0) ? sideSlots[1] : slotTeams[sideSlots[1]]], 172, 154, 0, 2, 2);
      // In phase 1 the score of the side that is not active alternates its last drawText argument
      // between 0 and 2 in 3-tick halves (timer % 6 below or from 3).
      drawText(canvasGraphics, (new StringBuffer()).append("").append(Match.teamA.score).toString(), 81, 154, 0, 2, (Match.mode == 1 && Match.modeSide != 0 && Match.modeTicks % 6 >= 3) ? 0 : 2);
      drawText(canvasGraphics, (new StringBuffer()).append("").append(Match.teamB.score).toString(), 97, 154, 0, 0, (Match.mode == 1 && Match.modeSide != 1 && Match.modeTicks % 6 >= 3) ? 0 : 2);
      drawText(canvasGraphics, ":", 88, 154, 0, 1, 2);
      drawTeamLines(146, false);
    } 
  }
  
  /**
   * Lists the goals stored in goalRecords (five bytes each: team, player, scoring side, minute),
   * left-aligned for one side and right-aligned for the other.
   */
  private static void drawTeamLines(int y, boolean downwards) {
    // The number of records read is the sum of both goal counts, so goalRecords must already
    // hold that many five-byte entries.
    int totalGoals = Match.teamA.score + Match.teamB.score;
    byte leftLines = 0;
    byte rightLines = 0;
    for (int j = 0; j < totalGoals; j++) {
      String name = "";
      int side;
      // A record whose team byte differs from its scoring-side byte is prefixed "OG ".
      if (goalRecords[j * 5] != goalRecords[j * 5 + 2]) {
        name = (new StringBuffer()).append(name).append("OG ").toString();
        if (goalRecords[j * 5 + 2] == 0) {
          for (int i = 0; i < 16; i++) {
            // Team-0 names are found by matching the player byte against byte 8 of each nine-byte
            // playerRows row; if no row matches, the name keeps only its prefix. Team-1 names are
            // indexed directly by the player byte.
            if (goalRecords[j * 5 + 1] == playerRows[0 + i * 9 + 8]) {
              name = (new StringBuffer()).append(name).append(names[0][i]).append(" ").toString();
              break;
            } 
          } 
          side = 0;
          rightLines++;
        } else {
          name = (new StringBuffer()).append(name).append(names[1][goalRecords[j * 5 + 1]]).append(" ").toString();
          side = 1;
          leftLines++;
        } 
      } else if (goalRecords[j * 5] == 0) {
        for (int i = 0; i < 16; i++) {
          if (goalRecords[j * 5 + 1] == playerRows[0 + i * 9 + 8]) {
            name = (new StringBuffer()).append(name).append(names[0][i]).append(" ").toString();
            break;
          } 
        } 
        side = 1;
        leftLines++;
      } else {
        name = (new StringBuffer()).append(name).append(names[1][goalRecords[j * 5 + 1]]).append(" ").toString();
        side = 0;
        rightLines++;
      } 
      // Byte 3 of -1 appends strings[77], -2 appends nothing, and any other value appends it as a
      // minute, e.g. 23 gives " 23'".
      if (goalRecords[j * 5 + 3] == -1) {
        name = (new StringBuffer()).append(name).append(strings[77]).toString();
      } else if (goalRecords[j * 5 + 3] != -2) {
        name = (new StringBuffer()).append(name).append(" ").append(goalRecords[j * 5 + 3]).append("'").toString();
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
    // Player.
    if (gameMode != 3 && gameMode != 6 && !training) {
      Player player;
      if ((player = Player.focusPlayer) != null) {
        // Power above 107 starts a flash lasting 300 ticks of frameTicks.
        if (!gaugeFlashing && player.team.power > 107) {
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
            player.team.power = 0;
          } 
        } else {
          canvasGraphics.setClip(120, 18, 50, 9);
          canvasGraphics.drawRegion(gaugeImage, 0, 10, 50, 9, 0, 120, 18, 0);
          // The empty strip comes from source x 0 and the full one from source x 50, clipped to
          // power * 50 / 110 pixels: power 55 shows 25 pixels, power 107 shows 48.
          canvasGraphics.setClip(120, 18, player.team.power * 50 / 110, 9);
          canvasGraphics.drawRegion(gaugeImage, 50, 10, 50, 9, 0, 120, 18, 0);
        } 
      } 
      canvasGraphics.setClip(0, 0, 176, screenHeight);
      // The name stored by showName is drawn centred under the gauge.
      drawText(canvasGraphics, focusPlayerName, 145, 20, 1, 1, 0);
    } 
  }
  
  public static void showName(String title) {
    focusPlayerName = title;
  }

/*
 * Draws the game's on-screen text with a bitmap font, plus header and message boxes, the two
 * progress bars and icon cells, all through shared static Graphics and Image fields. It also turns
 * key events into bit masks with per-frame edge detection, and records and replays sprite draws.
 * Each replay record is built in recordBuffer by beginRecord, then recordDraw, then finishRecord, which
 * copies it into the replayRing ring. replayRecord walks that ring forward or backward using the
 * size stored at each end of a record. Small integer helpers cover big- and little-endian reads,
 * palette expansion, clamping, random ranges and distance approximations.
 */

    // ----- Icon rendering -----

    private static void drawTeamIcon(Graphics g, int teamIndex, int x, int y) {
        // Draws one 13×10 cell from row teamIndex of badgesImage.
        g.setClip(x, y, 13, 10);
        // The image is a vertical strip of 10-pixel rows, so shifting it up by teamIndex * 10
        // inside the clip shows row teamIndex only.
        g.drawImage(badgesImage, x, y - teamIndex * 10, 0);
        // Resets the clip to the full screen so later draws on g are not confined to this cell.
        g.setClip(0, 0, 176, screenHeight);
    }

    // ----- Bar drawing -----

    private static void drawIconShadow(Graphics g, int x, int y, int color) {
        // Draws a shadow in color level along the bottom and right edges of a 15×11 cell.
        g.setClip(x, y, 15, 11);
        // The clip is left at the 15×11 cell. Callers must reset it before drawing elsewhere.
        g.setColor(color);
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
        // The offset uses row + 1, so the first 7-pixel strip of smallIconsImage is never shown.
        // For example, row 0 draws the image 7 pixels up, showing its second strip.
        g.drawImage(smallIconsImage, x, y - (row + 1) * 7, 0);
    }

    private static void drawSideIcon(int side, int x, int y) {
        // Draws one 13×10 cell from row side of the prebuilt side icon image.
        canvasGraphics.setClip(x, y, 13, 10);
        // Row 0 of sideBadgesImage comes from sideSlots[0] and row 1 from sideSlots[1], as built
        // by buildSideIcons.
        canvasGraphics.drawImage(sideBadgesImage, x, y - side * 10, 0);
    }

    /**
     * Must run before drawSideIcon, which reads sideBadgesImage. Nothing is rebuilt while phase is
     * 2, so the previous images stay in use.
     */
    private static void buildSideIcons() {
        // Prebuilds the two-row cursor images from the first two icon indexes.
        if (gameMode == 2) return;
        sideBadgesImage = Image.createImage(13, 20);
        Graphics cg = sideBadgesImage.getGraphics();
        // With cupMode 0 the icon indexes select heart rows directly. Otherwise they are first
        // mapped through slotTeams.
        if (cupMode == 0) {
            drawTeamIcon(cg, sideSlots[0], 0, 0);
            drawTeamIcon(cg, sideSlots[1], 0, 10);
        } else {
            drawTeamIcon(cg, slotTeams[sideSlots[0]], 0, 0);
            drawTeamIcon(cg, slotTeams[sideSlots[1]], 0, 10);
        }
        sideIconsImage = Image.createImage(8, 14);
        Graphics sg = sideIconsImage.getGraphics();
        if (cupMode == 0) {
            drawSmallIcon(sg, sideSlots[0], 0, 0);
            drawSmallIcon(sg, sideSlots[1], 0, 7);
        } else {
            drawSmallIcon(sg, slotTeams[sideSlots[0]], 0, 0);
            drawSmallIcon(sg, slotTeams[sideSlots[1]], 0, 7);
        }
    }

    private static void drawMirroredPair(int x, int y, int spacing, int orientation) {
        // Draws a mirrored pair of sprite frames around (x, y + 5), spread horizontally or vertically.
        y += 5;
        // Animation 14 for orientation 1 and 13 for orientation 0. The animation is advanced once per
        // call, so both copies use the same frame.
        Car.overlayMarker.setAnim(13 + orientation, false);
        Car.overlayMarker.advanceFrame();
        // state is the spacing. For example, state 6 at x = 50 draws the horizontal pair at x = 44
        // and x = 56.
        if (orientation == 1) {
            // Facing left/right pair
            Car.overlayMarker.m_sprite.paint(canvasGraphics, x - spacing, y, true, false, Car.overlayMarker.m_frame, 0);
            Car.overlayMarker.m_sprite.paint(canvasGraphics, x + spacing, y, false, false, Car.overlayMarker.m_frame, 0);
        } else {
            // Facing up/down pair
            Car.overlayMarker.m_sprite.paint(canvasGraphics, x, y - spacing, false, false, Car.overlayMarker.m_frame, 0);
            Car.overlayMarker.m_sprite.paint(canvasGraphics, x, y + spacing, false, true, Car.overlayMarker.m_frame, 0);
        }
    }

    // ----- Text rendering -----

    private static void drawDigit(int x, int y, int digit, boolean fadedSlab) {
        // Draws a 7×14 digit cell (cell 4 when fadedSlab is set), halfway between x and the screen centre.
        canvasGraphics.drawRegion(digitsImage, fadedSlab ? 28 : digit * 7, 0, 7, 14, 0, 88 + (x - 88 >> 1), y, 0);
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
        int index, ch, lowerIndex, length = s.length();

        for (int i = 0; i < length; i++) {
            ch = s.charAt(i);
            if ((index = letterIndex((char) ch)) != -1) {
                width += glyphWidths[fontIndex][index] + letterSpacing[fontIndex];
            } else if ((index = ":.-',%#?¿/!¡@".indexOf((char) ch)) != -1) {
                // Punctuation rows start at 36. For example, '?' has index 7 and uses row 43,
                // always followed by a fixed 1-pixel gap.
                width += glyphWidths[fontIndex][36 + index] + 1;
            } else {
                // index finds an uppercase accented letter. lowerIndex finds a lowercase one, whose
                // Latin-1 code is 32 above its uppercase form, so one table serves both cases.
                index = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) ch);
                lowerIndex = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) (ch - 32));
                // Only when neither lookup succeeds is the character treated as a space. Otherwise
                // index ends up holding the matching index.
                if (index == -1 && (index = lowerIndex) == -1) {
                    width += spaceWidths[fontIndex];
                } else {
                    // Subtracting 65 from the letterCodes entry gives the base letter's glyph row.
                    width += glyphWidths[fontIndex][letterCodes[index] - 65] + letterSpacing[fontIndex];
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
        int index;
        int tableIndex;
        int ch;
        // Text whose screen y falls below screenHeight - 32 is moved to the bottom line unless
        // currentScreen is 103 or gameState is 10. With screenHeight 204, any y past 172 becomes 197,
        // and colorSet 0 becomes 2.
        if (y + g.getTranslateY() > screenHeight - 32) {
            if (103 != currentScreen && 10 != gameState) {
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
        // With demoRunning set on screen 119, only rows with y from 70 to 135 are drawn. Anything
        // else returns 0 without drawing.
        if (demoRunning && currentScreen == 119 && (y > 135 || y < 70)) {
            return 0;
        }
        // For example, with a measured width of 40 and an anchor of 88, centring starts at 68 and
        // right alignment at 48.
        int width = measureText(s, fontIndex);
        if (align == 1) {
            cursorX = i - (width >> 1);
        } else if (align == 2) {
            cursorX = i - width;
        } else {
            cursorX = i;
        }
        // Narrow mode clips every glyph and accent to the fixed band x 98..178. Otherwise the clip
        // runs from the start x, 20 pixels wider than the text, and is as tall as one glyph.
        if (demoMode) {
            // Narrow mode ignores alignment for clipping and shows only what falls inside x
            // 98..178.
            g.setClip(98, y, 81, glyphHeights[fontIndex]);
        } else {
            g.setClip(cursorX, y, width + 20, glyphHeights[fontIndex]);
        }
        int length = s.length();
        for (i = 0; i < length; i++) {
            ch = s.charAt(i);
            if ((index = letterIndex((char) ch)) != -1) {
                // Glyph images are vertical strips of glyph rows, four colour sets per font.
                // Moving the image up by row × glyph height puts that glyph in the clip band.
                g.drawImage(fontImages[fontIndex * 4 + colorSet],
                        cursorX, y - index * glyphHeights[fontIndex],
                        Graphics.TOP | Graphics.LEFT);
                // Each character advance must equal what measureText added, or alignment drifts.
                cursorX += glyphWidths[fontIndex][index] + letterSpacing[fontIndex];
            } else if ((tableIndex = ":.-',%#?¿/!¡@".indexOf((char) ch)) != -1) {
                // Punctuation rows start after the 36 letter and digit rows.
                tableIndex = 36 + tableIndex;
                g.drawImage(fontImages[fontIndex * 4 + colorSet],
                        cursorX, y - tableIndex * glyphHeights[fontIndex],
                        Graphics.TOP | Graphics.LEFT);
                // Punctuation always advances by its width plus 1, whatever the font's letter
                // spacing.
                cursorX += glyphWidths[fontIndex][tableIndex] + 1;
            } else {
                tableIndex = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) ch);
                // As in measureText, this finds a lowercase accented letter through its uppercase
                // entry 32 below.
                index = "ÄÖÜÁÀÉÈÍÌÓÒÚÙÂÃÊÕÔÇÑ".indexOf((char) (ch - 32));
                // When both lookups fail the character is treated as a space. Otherwise tableIndex
                // is the accented letter's index.
                if (tableIndex == -1 && (tableIndex = index) == -1) {
                    cursorX += spaceWidths[fontIndex];
                } else {
                    // The base glyph is drawn first and the accent on top, each inside its own
                    // clip band.
                    int letter = letterCodes[tableIndex] - 65;
                    g.drawImage(fontImages[fontIndex * 4 + colorSet],
                            cursorX, y - letter * glyphHeights[fontIndex],
                            Graphics.TOP | Graphics.LEFT);
                    // Accents marked above are drawn in a band accentHeights tall directly above the
                    // glyph. Accents marked below are drawn in a band just under the glyph's
                    // height.
                    if (accentAbove[tableIndex]) {
                        // For font 0 and base row 8 only, the accent starts 1 pixel further left
                        // and its band is the glyph width + 2 instead of accentWidths.
                        int accentShift = (fontIndex == 0 && letter == 8) ? 1 : 0;
                        // The accent images sit 8 after the glyph images, and accentRows
                        // selects which accent row is shifted into the band.
                        g.setClip(demoMode ? 98 : cursorX - accentShift, y - accentHeights[fontIndex],
                                demoMode ? 81 : (accentShift != 0 ? 2 + glyphWidths[fontIndex][letter] : accentWidths[fontIndex]), accentHeights[fontIndex]);
                        g.clipRect(demoMode ? 98 : cursorX - accentShift, y - accentHeights[fontIndex],
                                demoMode ? 81 : (accentShift != 0 ? 2 + glyphWidths[fontIndex][letter] : accentWidths[fontIndex]), accentHeights[fontIndex]);
                        // The image is moved up by accentRows × accent height so that the
                        // chosen accent row lands in the band above the glyph.
                        g.drawImage(fontImages[fontIndex * 4 + colorSet + 8], cursorX - accentShift, (y - accentHeights[fontIndex]) - accentHeights[fontIndex] * accentRows[tableIndex], Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Below-the-letter accent band, starting at y + glyph height.
                        g.setClip(demoMode ? 98 : cursorX, y + glyphHeights[fontIndex], demoMode ? 81 : accentWidths[fontIndex], accentHeights[fontIndex]);
                        g.clipRect(demoMode ? 98 : cursorX, y + glyphHeights[fontIndex], demoMode ? 81 : accentWidths[fontIndex], accentHeights[fontIndex]);
                        g.drawImage(fontImages[fontIndex * 4 + colorSet + 8], cursorX, (y + glyphHeights[fontIndex]) - accentHeights[fontIndex] * accentRows[tableIndex], Graphics.TOP | Graphics.LEFT);
                    }
                    // Restores the text band clip before the next glyph, since the accent clip
                    // would otherwise hide it.
                    g.setClip(demoMode ? 98 : cursorX, y, demoMode ? 81 : width + 20, glyphHeights[fontIndex]);
                    g.clipRect(demoMode ? 98 : cursorX, y, demoMode ? 81 : width + 20, glyphHeights[fontIndex]);
                    // Uses the base letter's width, so accented letters take the same space as
                    // unaccented ones, matching measureText.
                    cursorX += glyphWidths[fontIndex][letter] + letterSpacing[fontIndex];
                }
            }
        }
        // Full-screen clip for whatever is drawn next.
        g.setClip(0, 0, 176, screenHeight);
        // Returns the measured width even when glyphs were clipped or moved to the bottom line.
        return width;
    }

    /**
     * The line count sets the message box height in drawStageMessage.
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
    private static void drawStageMessage() {
        // Header strip, a message box that wipes open over several frames, and a right-aligned label at the bottom.
        canvasGraphics.setColor(0xffffff);
        // White 16-pixel header strip with strings[12] centred at x 88.
        canvasGraphics.fillRect(0, 0, 176, 16);
        drawText(canvasGraphics, strings[12], 88, 3, 0, 1, 2);
        // Box height is 10 pixels per line plus 3. For example, two lines give 23.
        int boxHeight = 3 + 10 * countLines(strings[Match.stageMessage]);
        // For two lines, the wipe is drawn while anim < 33, with its top at 159 - 23 + 10 = 146.
        if (messageTimer < boxHeight + 10) {
            drawPanel(statusPanelBaseY - boxHeight + 10, boxHeight);
            // Pins anim at height + 9, here 32. That is the only value at which the text and frame
            // below are drawn.
            if (messageTimer >= boxHeight + 10) {
                messageTimer = boxHeight + 9;
            }
        }
        if (messageTimer == boxHeight + 9) {
            // Text is drawn at y = 164 - height + 10, so 151 for two lines, wrapped from x 44.
            drawLines(strings[Match.stageMessage], 44, statusTextBaseY - boxHeight + 10, 8, 0, 2, -1);
            drawPortrait(5, statusPanelBaseY + 25 - 13 - 35);
        }
        // Right-aligned at x 168. Its y, 196 with no translation, is past 172, so drawText moves
        // it to 197 unless currentScreen is 103 or gameState is 10.
        drawText(canvasGraphics, strings[34], 168, screenHeight - 11 + 3, 1, 2, 2);
    }

    /**
     * The bars are drawn only when all of the aimBarsShown conditions hold. Requiring rangeStart !=
     * rangeEnd also keeps the divisions below from dividing by zero.
     */
    private static void drawKickBars() {
        // Draws the two progress bars and the marker that bounces along the upper one.
        aimBarsShown = (Match.mode == 0 && matchPeriod != 99 || Match.charging)
                && (Player.ballCarrier == null || Player.ballCarrier.team.computer == 0)
                && Player.focusPlayer != null && Player.focusPlayer.isReady()
                && Player.rangeMin != Player.rangeMax;
        if (!aimBarsShown) {
            return;
        }
        // windowWidth is the white window width on the 50-pixel bar and windowX its start. With
        // range -19456..19456, the width is 972800 / 38912 = 25 and the start is 9728 * 50 / 38912
        // = 12.
        int windowWidth = 972800 / (Player.rangeMax - Player.rangeMin);
        int windowX = 0 + (-9728 - Player.rangeMin) * 50 / (Player.rangeMax - Player.rangeMin);
        // Trims the window so it ends no later than pixel 50. For example, a start of 40 with
        // width 25 gets width 10.
        int visibleWidth = (windowX + windowWidth > 50) ? 50 - windowX : windowWidth;
        // A window starting left of the bar is shortened by the overhang and starts at 0.
        if (windowX < 0) {
            visibleWidth = windowX + visibleWidth - 0;
            windowX = 0;
        }
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        // gaugeImage rows 0-4 and 5-9 are the two bar backgrounds, drawn at y 150 and y 156.
        canvasGraphics.drawRegion(gaugeImage, 0, 0, 50, 5, 0, 5, 150, 0);
        canvasGraphics.drawRegion(gaugeImage, 0, 5, 50, 5, 0, 5, 156, 0);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(5 + windowX, 151, visibleWidth - 0, 3);
        // The lower bar's white part covers from level × 50 / 12 to the end. For example, level 6
        // leaves the right half, from 25, white.
        canvasGraphics.fillRect(5 + Player.chargeLevel * 50 / 12, 157, 50 - Player.chargeLevel * 50 / 12, 3);
        // The marker moves only while this state test holds. Otherwise it stays where it is.
        if (Player.chargeMode != 3 && (Player.focusPlayer == null || Player.focusPlayer.phase != 4)
                || Match.mode != 0 && Match.modePhase != 8) {
            // Moves in steps of 5 (0, 5, …, 40, then 45 clamped to 43) and turns back at each end.
            aimMarkerX += (aimMarkerForward ? 5 : -5);

            if (aimMarkerX >= 43) {
                aimMarkerX = 43;
                aimMarkerForward = false;
            } else if (aimMarkerX <= 0) {
                aimMarkerX = 0;
                aimMarkerForward = true;
            }
        }
        // The 7×3 marker, taken from gaugeImage at (50, 7), is drawn over the upper bar.
        canvasGraphics.drawRegion(gaugeImage, 50, 7, 7, 3, 0, 5 + aimMarkerX, 151, 0);
    }

    // ----- Replay recording and playback -----

    private static boolean notRecording() {
        // Reports false only with gameState 4 in the listed match states. beginRecord, recordDraw
        // and finishRecord each store data only when this returns false.
        if (gameState == 4 && (Match.mode == 0 || Match.modePhase == 9
                || (Match.mode == 1 && Match.modePhase == 0 && Match.modeTicks <= 14))) {
            return false;
        }
        return true;
    }

    private static void beginRecord() {
        if (notRecording()) {
            return;
        }
        // Draw entries start at index 3. Index 0 is kept for the size, and 1 and 2 for the cursor
        // position restored on playback.
        recordLength = 3;
        recordBuffer[1] = (short) cameraX;
        recordBuffer[2] = (short) cameraY;
    }

    /**
     * Call only between beginRecord and finishRecord, at most 56 times per record. Playback passes
     * x, y, the two flags and frameIndex to paint.
     */
    static void recordDraw(int spriteIndex, int x, int y, boolean flipX, boolean flipY, int frameIndex, int palette) {
        if (notRecording()) {
            return;
        }
        // The high byte, from spriteIndex, becomes the Sprite.sprites index on playback. The low
        // byte, from palette, is passed as paint's last argument, so it must fit in 0..255.
        recordBuffer[recordLength++] = (short) ((spriteIndex << 8) + palette); // sprite and palette
        // Shifting left keeps a flag in bit 0. x and y must fit in -16384..16383 to survive the
        // round trip through a short.
        recordBuffer[recordLength++] = (short) ((x << 1) + (flipX ? 1 : 0)); // x coord
        recordBuffer[recordLength++] = (short) ((y << 1) + (flipY ? 1 : 0)); // y coord
        recordBuffer[recordLength++] = (short) frameIndex; // frame
    }

    /**
     * Copies the record from recordBuffer into the replayRing ring at replayHead, first dropping
     * the oldest records until it fits.
     */
    private static void finishRecord() {
        if (notRecording()) {
            return;
        }
        int freeSpace;
        // Free space in the ring; the oldest records are dropped until the new one fits
        if (replayTail >= replayHead && replayHasRecords) {
            // The head is behind the tail, so only the gap between them is free. Otherwise
            // everything from the head to the end, plus the part before the tail, is free. An
            // empty ring (0, 0, replayHasRecords false) gives 2580.
            freeSpace = replayTail - replayHead;
        } else {
            freeSpace = 2580 - replayHead + replayTail;
        }
        // Reserves the trailing size slot. recordLength is now the full record length.
        recordLength++;
        // Drops whole records from the tail, using the size stored at each record's start, until
        // the free space exceeds the new record.
        while (freeSpace <= recordLength) {
            freeSpace += replayRing[replayTail];
            replayTail += replayRing[replayTail];
            if (replayTail >= 2580) {
                replayTail -= 2580;
            }
        }

        // Storing the size at both ends lets forward replay read a record's size at its start and
        // backward replay read it just before the read cursor.
        recordBuffer[0] = (short) recordLength; // mark the start of the record with its size
        recordBuffer[recordLength - 1] = (short) recordLength; // mark the end of the record with its size

        // Write record into replayRing from offset replayHead
        if (replayHead + recordLength < 2580) { // if it fits before the end, simply copy it over
            // A record ending exactly at 2580 takes the split path instead, copying zero shorts to
            // the front and leaving the head at 0.
            System.arraycopy(recordBuffer, 0, replayRing, replayHead, recordLength);
            replayHead += recordLength;
        } else { // otherwise it must be split across the end
            // For example, a head at 2570 and size 25 put 10 shorts at 2570..2579 and 15 at 0..14,
            // leaving the head at 15.
            int split = 2580 - replayHead;
            System.arraycopy(recordBuffer, 0, replayRing, replayHead, split); // space left before end is enough for 1st half
            System.arraycopy(recordBuffer, split, replayRing, 0, (recordLength - split)); // copy 2nd half to &replayRing[0]
            replayHead = recordLength - split;
        }
        // Marks the ring as non-empty, which changes how free space is computed next time.
        replayHasRecords = true;
    }

    /**
     * Loads one record into recordBuffer by a forward or backward step, or reuses the current one when
     * replayRedrawPending is set, then replays its draws onto canvasGraphics. Returns true only when a forward step
     * finds the read cursor at the write head.
     */
    private static boolean replayRecord() {
        boolean reachedHead = false;

        try {
            // Nothing happens unless a redraw is pending or the replay is animating, or key 0x0044 was pressed
            // or is held.
            if (replayRedrawPending || isAnimating || wasPressed(0x0044) || isHeld(0x0044)) {
                if (isAnimating) {
                    // Busy-waits 80 ms, so automatic playback runs at about 12 records per second.
                    long waitUntil = System.currentTimeMillis() + 80L; // wait 80 ms between replayed frames
                    while (System.currentTimeMillis() < waitUntil)
                        ;
                }

                // Forward step. It is taken automatically while animating or when key 4 is pressed
                // or held, and key 4 wins over key 0x0040.
                if (isAnimating || wasPressed(4) || isHeld(4)) {
                    // Reaching the write head ends replay. With a redraw pending, it reads on anyway.
                    if (replayReadPos == replayHead && !replayRedrawPending) {
                        return true;
                    }
                    // The record's first short is its length.
                    recordLength = replayRing[replayReadPos];
                    // A redraw step does not count toward the depth that backward stepping may
                    // undo.
                    if (!replayRedrawPending) {
                        replayForwardSteps++;
                    }
                    // Mirrors the split write in finishRecord when the record wraps past the end
                    // of the ring.
                    if (replayReadPos + recordLength < 2580) {
                        System.arraycopy(replayRing, replayReadPos, recordBuffer, 0, recordLength);
                    } else {
                        int split = 2580 - replayReadPos;
                        System.arraycopy(replayRing, replayReadPos, recordBuffer, 0, split);
                        System.arraycopy(replayRing, 0, recordBuffer, split, (recordLength - split));
                    }
                    // Wraps the read cursor into 0..2579.
                    replayReadPos += recordLength;
                    if (replayReadPos >= 2580) {
                        replayReadPos -= 2580;
                    }

                } else if (wasPressed(0x0040) || isHeld(0x0040)) {
                    int sizeIndex;

                    // Backward stepping stops at the oldest stored record or when every forward
                    // step has been undone.
                    if (replayReadPos == replayTail) {
                        return false;
                    }
                    if (replayForwardSteps <= 0) {
                        return false;
                    }
                    replayForwardSteps--;

                    // The short just before the read cursor is the previous record's trailing
                    // size. Index -1 wraps to 2579.
                    sizeIndex = replayReadPos - 1;
                    if (sizeIndex < 0) {
                        sizeIndex += 2580;
                    }
                    recordLength = replayRing[sizeIndex];
                    // With replayReadPos 10 and size 25, ring 0..9 goes to recordBuffer 15..24 and ring
                    // 2565..2579 to recordBuffer 0..14, leaving replayReadPos at 2565.
                    if ((replayReadPos - recordLength) >= 0) {
                        System.arraycopy(replayRing, (replayReadPos - recordLength), recordBuffer, (0), recordLength);
                    } else {
                        System.arraycopy(replayRing, 0, recordBuffer, (recordLength - replayReadPos), replayReadPos);
                        System.arraycopy(replayRing, (2580 - (recordLength - replayReadPos)),
                                recordBuffer, 0, (recordLength - replayReadPos));
                    }
                    replayReadPos -= recordLength;
                    if (replayReadPos < 0) {
                        replayReadPos += 2580;
                    }
                }

                // Restore the recorded cursor position
                drawViewport(recordBuffer[1], recordBuffer[2]);

                // Play back replay packet
                for (int index, palette, x, y, pos = 3; pos < (recordLength - 1); pos += 4) {
                    // The arithmetic shift of the short restores negative values. For example, x =
                    // -3 was stored as -5, and -5 >> 1 = -3 with bit 0 = 1.
                    index = recordBuffer[pos] >> 8;
                    palette = recordBuffer[pos] & 255;
                    x = recordBuffer[pos + 1] >> 1;
                    y = recordBuffer[pos + 2] >> 1;
                    boolean flipX = (recordBuffer[pos + 1] & 1) == 1;
                    boolean flipY = (recordBuffer[pos + 2] & 1) == 1;
                    short frameIndex = recordBuffer[pos + 3];
                    // The last entry slot, recordLength - 1, is the trailing size, which the loop
                    // bound excludes.
                    Sprite.sprites[index].paint(canvasGraphics, x, y, flipX, flipY, frameIndex, palette);
                }
            }
        } catch (Exception e) {
            // Any exception, such as an out-of-range sprite index, is printed and the rest of that
            // record is skipped.
            e.printStackTrace();
        }
        // Pausing lasts only one call.
        replayRedrawPending = false;
        return reachedHead;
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
     * Outside gameState 2, a press is recorded only when no other key is held, so pressing two keys
     * together registers only the first.
     */
    protected final void keyPressed(int event) {
        int flag;
        int n = -1;

        // In gameState 2 the press sets both masks directly. Because heldKeys is then non-zero, the
        // timing below is skipped for mapped keys.
        if (gameState == 2) {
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

        if (gameState == 2) {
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
     * In gameState 2, a matching press that also includes any of the 0x3100 keys plays track 7
     * before returning true.
     */
    public static boolean wasPressed(int flag) {
        if (gameState == 2) {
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
     * Reports a new press of any of the low 12 key bits (4095), not a held key.
     */
    public static boolean anyKeyPressed() {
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
        return a + r + g + b + ((paletteEntry & 3840) << 8) + ((paletteEntry & 240) << 4)
                + (paletteEntry & 15);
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
        int rotatedX = dx * 1342 / 1056 + dy * 815 / 672;
        int rotatedY = dx * -448 / 1056 + dy * 272 / 672;
        // The second component is doubled before approxLength combines the two.
        return approxLength(rotatedX, rotatedY << 1);
    }

    /**
     * Returns true when the projection of (px, py) onto the line through the endpoints falls
     * between them. f(Q) = (l1 - l2)·(Q - p) has opposite signs at the two endpoints exactly then.
     */
    static boolean projectsBetween(int px, int py, int lx1, int ly1, int lx2, int ly2) {
        // a and b form the direction from the second endpoint to the first. c is minus its dot
        // product with the point.
        int a = lx1 - lx2;
        int b = ly1 - ly2;
        int c = lx2 * px - lx1 * px + ly2 * py - ly1 * py;
        // If both sides are greater than 0, or neither is, the result is false.
        return (a * lx1 + b * ly1 + c > 0) ^ (a * lx2 + b * ly2 + c > 0);
    }

    /**
     * Returns true if {@code (px, py)} lies within {@code maxDistance} pixels of the segment from
     * {@code (lx1, ly1)} to {@code (lx2, ly2)}.
     */
    static boolean pointNearSegment(int px, int py, int lx1, int ly1, int lx2, int ly2,
                                              int maxDistance) {
        // A point on either endpoint counts as near, which also covers a zero-length segment
        // containing the point.
        if ((px == lx1 && py == ly1) || (px == lx2 && py == ly2)) {
            return true;
        }
        int a = lx1 - lx2;
        int b = ly1 - ly2;
        int c = lx2 * px - lx1 * px + ly2 * py - ly1 * py;
        // Needs a projection between the endpoints and a perpendicular distance within
        // maxDistance. The cross product is distance × length, compared with maxDistance ×
        // approxLength. For (0,0)-(10,0), point (5,2) and maxDistance 3, this gives 20 <= 30, so
        // true.
        if (((a * lx1 + b * ly1 + c > 0) ^ (a * lx2 + b * ly2 + c > 0))
                && Math.abs(-b * px + a * py + lx2 * ly1 - lx1 * ly2) <= maxDistance
                * approxLength(a, b)) {
            return true;
        }

        return false;
    }

/*
 * Holds the shared static state of a game canvas and the helpers that load packaged resources and
 * run a text-sequence screen. Binary resources are read into byte arrays: a database whose 16-byte
 * records are decoded into per-side labels, names and a 288-byte row table, an inverted frame
 * table, and a sound bank that becomes realized media players. On the story screen, drawStory
 * renders the string at progress (or rangeCursor) in a layout picked by its two-character prefix.
 * handleInput advances progress, opens short side ranges of strings and, at fixed steps, loads two
 * slots and switches state. storyLines must be loaded by loadStory before drawStory reads it;
 * handleInput does this first whenever needsReload is set.
 */

	/**
	 * Newton iteration in which each estimate is (prev + 256*n/prev) / 2, so it settles near a
	 * value whose square is 256*n. It stops once two successive estimates differ by less than 256
	 * and returns the earlier one; n of 0 returns early to avoid dividing by zero.
	 */
	static int integerSqrt(int n) {
		if (n == 0)
			return 0;
		int prev = n;
		while (true) {
			int next = prev + (n / prev << 8) >> 1;
			int diff = prev >= next ? prev - next : next - prev;
			if (diff < 256)
				return prev;
			prev = next;
		}
	}

	/**
	 * Wraps the message in an exception and prints its stack trace, so the log shows the message
	 * with the call site; the method itself never throws.
	 */
	static void logError(String s) {
		try {
			throw new Exception(s);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * The first byte is the frame count, also kept in formationCount; the table is count * 67 bytes.
	 * On a read error the trace is printed and formationData keeps whatever was read so far.
	 */
	private static void loadDecodedTable() {
		try {
			DataInputStream in = new DataInputStream("/fo".getClass()
					.getResourceAsStream("/fo"));
			int count = formationCount = in.readByte();
			formationData = new byte[count * 67];
			for (int j = 0; j < formationData.length; j++) {
				// stored inverted
				formationData[j] = (byte) (0xFF - in.readByte());
			}
			in.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * No result; side picks the row of counters and index the column.
	 */
	static void countStat(int side, int index) {
		counters[side][index]++;
	}

	/**
	 * Records the goal just scored into goalRecords and adjusts the previous carrier's rating
	 * depending on whether the scoring team is the scorer's own.
	 *
	 * @param scoringTeam
	 *            the team that scored
	 */
	static void recordGoal(int scoringTeam) {
		// The goal is credited to Match.kicker in mode 99, otherwise to the ball carrier if there
		// is one, otherwise to the previous carrier.
		Player scorer;
		if (matchPeriod == 99) {
			scorer = Match.kicker;
		} else if (Player.ballCarrier != null) {
			scorer = Player.ballCarrier;
		} else {
			scorer = Player.previousCarrier;
		}
		// The record index is the total of both sides' counts minus one, so each new goal gets
		// the next five-byte record.
		int goalIndex = Match.teamA.score + Match.teamB.score - 1;
		if (goalIndex >= 100)
			return;
		// Record layout: 0 scoring team, 1 row number or slot of the scorer, 2 scorer's team, 3
		// minute or shoot-out marker, 4 second.
		goalRecords[goalIndex * 5] = (byte) scoringTeam;
		goalRecords[goalIndex * 5 + 2] = (byte) scorer.team.teamIndex;
		// Periods 3 and 4 store clockMinutes + 90; period 99 stores -2 or -1 according to
		// training; other periods store clockMinutes as is.
		if (matchPeriod != 3 && matchPeriod != 4) {
			if (matchPeriod == 99) {
				if (training)
					goalRecords[goalIndex * 5 + 3] = -2;
				else
					goalRecords[goalIndex * 5 + 3] = -1;
			} else {
				goalRecords[goalIndex * 5 + 3] = (byte) clockMinutes;
			}
		} else {
			goalRecords[goalIndex * 5 + 3] = (byte) (clockMinutes + 90);
		}
		goalRecords[goalIndex * 5 + 4] = (byte) clockSeconds;
		if (scorer.team.teamIndex == 0) {
			for (int i = 0; i < 16; i++) {
				// == compares String references, so a row matches only when slotPlayerNames holds the
				// very object stored in names[0].
				if (slotPlayerNames[scorer.slot] == names[0][i]) {
					// Byte 8 of a row is the entry number written by loadTeamPlayers, so on side 0
					// the record gets the matching row number.
					goalRecords[goalIndex * 5 + 1] = playerRows[0 + i * 9 + 8];
					break;
				}
			}
		} else {
			goalRecords[goalIndex * 5 + 1] = (byte) scorer.slot;
		}
		// The rating always moves by 5, up when the scoring team is the scorer's own and down
		// otherwise, whoever was credited above.
		if (scoringTeam == scorer.team.teamIndex) {
			Player.previousCarrier.activityCount += 5;
			return;
		}
		Player.previousCarrier.activityCount -= 5;
	}

	/**
	 * The database is read into a fixed 19000-byte array before the names are parsed from it.
	 */
	private static void loadDatabase() {
		database = new byte[19000];
		readResource("/db.bin", database);
		parseNames();
	}

	/**
	 * 32 records of 16 bytes start at offset 32; the name is bytes 3 to 5 of each record, the same
	 * three bytes loadTeam skips.
	 */
	private static void parseNames() {
		for (int i = 0; i < 32; i++) {
			int offset = 32 + i * 16;
			teamCodes[i] = new String(database, offset + 3, 3);
		}

	}

	/**
	 * Loads the database on first use; each of the first slotCount stats rows gets the database
	 * byte found at the offset stored in slotTeams.
	 */
	private static void fillSlotRatings() {
		if (database == null)
			loadDatabase();
		for (int i = 0; i < slotCount; i++)
			teamStats[i][0] = database[slotTeams[i]];
	}

	/**
	 * Loads the database entry of the given slot into the given side's state.
	 *
	 * @param side
	 *            0 = left side, 1 = right side
	 * @param teamId
	 *            the slot index to load
	 * @param markerChoice
	 *            selects the marker (-1 for 0, else -2) stored for special
	 *            slots
	 */
	private static void loadTeam(int side, int teamId, int markerChoice) {
		// Record at 32 + 16*slot: bytes 0-1 name offset, 2 name length, 3-11 skipped, 12 choice,
		// 13-14 first entry number, 15 packed byte.
		int i = 32 + 16 * teamId;
		short nameOffset = readShort(database, i);
		i += 2;
		String s = decodeString(nameOffset, database[i++]);
		teamNames[side] = s;
		i += 3;
		i++;
		i++;
		i++;
		i++;
		i++;
		i++;
		if (side == 0) {
			teamANumber = database[i++];
			Match.teamA.loadTeamData(teamANumber);
		} else {
			teamBNumber = database[i++];
			Match.teamB.loadTeamData(teamBNumber);
		}
		// Slot 0x37 always, and slot 0x2f on the right side during phase 6, store a marker instead
		// of the slot number; markerChoice 0 gives -1, anything else -2.
		if (teamId == 0x37 || (gameMode == 6 && teamId == 0x2f && side == 1))
			if (markerChoice == 0)
				loadedSlots[side] = -1;
			else
				loadedSlots[side] = -2;
		else
			loadedSlots[side] = (byte) teamId;
		short firstEntry = readShort(database, i);
		i += 2;
		// Fills this side's 16 rows of names and playerRows from the entry table, starting at
		// firstEntry.
		loadTeamPlayers(side, firstEntry);
		byte packed = database[i];
		// Four 2-bit fields from high to low, each stored as 3 minus the field; for example packed
		// 0x1B (00 01 10 11) gives 3, 2, 1, 0.
		teamGrades[side][0] = (byte) (3 - (packed >> 6 & 0x3));
		teamGrades[side][1] = (byte) (3 - (packed >> 4 & 0x3));
		teamGrades[side][2] = (byte) (3 - (packed >> 2 & 0x3));
		teamGrades[side][3] = (byte) (3 - (packed & 0x3));

		for (int row = 0; row < 11; row++) {
			int tableIdx = side * 144 + row * 9 + 9;
			// The same slot test as the marker choice above, negated: ordinary slots store the
			// slot number, marked ones store the side number.
			if (teamId != 0x37 && (gameMode != 6 || teamId != 0x2f || side != 1))
				playerRows[tableIdx] = (byte) teamId;
			else
				playerRows[tableIdx] = (byte) side;
		}
		return;
	}

	/**
	 * firstEntry is 1-based: entry e is read from the record at 0x220 + (firstEntry + e - 1) * 6,
	 * fields read one after another.
	 */
	private static void loadTeamPlayers(int side, int firstEntry) {
		for (int entry = 0; entry < 16; entry++) {
			int rowIdx = side * 144 + entry * 9;
			int pos = 0x220 + (firstEntry + entry - 1) * 6;
			short nameOffset = readShort(database, pos);
			pos += 2;
			String s = decodeString(nameOffset, database[pos++]);
			names[side][entry] = s;
			playerRows[rowIdx + 7] = (byte) (database[pos++] & 0x3);
			// The sign extension from the byte cast does not matter, because every field below is
			// masked to two bits.
			short packed = (short) database[pos++];
			// Unlike loadTeam, the fields are taken from low to high here; each is stored as 3
			// minus its value.
			playerRows[rowIdx + 0] = (byte) (3 - (packed & 0x3));
			playerRows[rowIdx + 1] = (byte) (3 - (packed >> 2 & 0x3));
			playerRows[rowIdx + 2] = (byte) (3 - (packed >> 4 & 0x3));
			playerRows[rowIdx + 3] = (byte) (3 - (packed >> 6 & 0x3));
			// The kind is rolled only on screen codes 103 and 110 or during auto-advance;
			// otherwise byte 4 keeps its previous value.
			if (currentScreen == 103 || currentScreen == 110 || tutorialActive)
				rollCondition(side, entry);
			playerRows[rowIdx + 5] = database[pos++];
			playerRows[rowIdx + 6] = database[pos++];
			playerRows[rowIdx + 8] = (byte) entry;
		}
		return;
	}

	/**
	 * Stores a randomly rolled condition for the given side and slot: 1 for a roll
	 * up to 50, 0 up to 70, 2 above.
	 *
	 * @param sideIdx
	 *            0 or 1 (player side)
	 * @param slotIdx
	 *            slot index within the team
	 */
	private static void rollCondition(int sideIdx, int slotIdx) {
		// i is the start of the 9-byte row; only byte 4 is written.
		int i = sideIdx * 144 + slotIdx * 9;
		int roll = randomRange(1, 100);
		if (roll <= 50)
			playerRows[i + 4] = 1;
		else if (roll <= 70)
			playerRows[i + 4] = 0;
		else
			playerRows[i + 4] = 2;
		return;
	}

	/**
	 * Reads a named resource file from the packaged resources into the given
	 * byte array. Returns number of bytes read, or -1 on error.
	 */
	private static int readResource(String name, byte[] target) {
		try {
			// A missing resource makes getResourceAsStream return null, so the read throws and the
			// method returns -1.
			InputStream st = name.getClass().getResourceAsStream(name);
			// Reads from the start until target is full or the stream ends, since one call may
			// deliver fewer bytes; callers here ignore the count.
			int len = st.read(target), n;
			while (len > 0 && (n = st.read(target, len, target.length - len)) > 0)
				len += n;
			st.close();
			return len;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Text lives 5152 bytes into the database; each byte is masked to 0-255 and used as a char, so
	 * offset 10 with length 3 reads bytes 5162 to 5164.
	 */
	private static String decodeString(int offset, int length) {
		char[] buf = new char[length];
		for (int k = 0; k < length; k++)
			buf[k] = (char) ((database[offset + 5152 + k] & 0xff));
		return new String(buf);
	}

	private static void loadSounds() {
		// Sounds are loaded only once; later calls return at once.
		if (soundPlayers != null)
			return;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("/so".getClass()
					.getResourceAsStream("/so"));
			// Header: a 4-byte count, then that many 4-byte offsets; sound i spans offsets i to
			// i+1, so the count gives one sound fewer than offsets.
			byte[] dataSize = new byte[4];
			dis.readFully(dataSize);
			int offsetCount = readIntLittle(dataSize, 0);
			byte[] offsetTable = new byte[offsetCount * 4];
			dis.readFully(offsetTable, 0, offsetCount * 4);
			// The array has one more element than the number of sounds read from the bank.
			soundPlayers = new javax.microedition.media.Player[offsetCount - 1 + 1];
			for (int i = 0; i < offsetCount - 1; i++) {
				int end = readIntLittle(offsetTable, (i + 1) * 4);
				int start = readIntLittle(offsetTable, i * 4);
				byte[] buff = new byte[end - start];
				dis.readFully(buff, 0, end - start);
				InputStream in;
				// the first two sounds are WAV, the rest MIDI
				if (i < 2) {
					in = new ByteArrayInputStream(buff);
					soundPlayers[i] = Manager.createPlayer(in, "audio/x-wav");
				} else {
					in = new ByteArrayInputStream(buff);
					soundPlayers[i] = Manager.createPlayer(in, "audio/midi");
				}
				// Any failure ends the loop silently, leaving the remaining players null.
				soundPlayers[i].realize();
				in.close();
			}
			dis.close();
		} catch (Exception exception) {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		loadBackingTrack();
	}

	/**
	 * Loads the background music MIDI (index 8) from /mc.bin.
	 */
	private static void loadBackingTrack() {
		// Index 8 is filled only if empty, so a track released by stopBackingTrack can be reloaded
		// later.
		if (soundPlayers[8] != null)
			return;
		try {
			byte[] buf = new byte[8227];
			readResource("/mc.bin", buf);
			InputStream in = new ByteArrayInputStream(buf);
			soundPlayers[8] = Manager.createPlayer(in, "audio/midi");
			soundPlayers[8].realize();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the background music player.
	 */
	private static void stopBackingTrack() {
		// Releases the player and clears index 8 so its memory can be reclaimed before the garbage
		// collector call.
		if (soundPlayers[8] == null)
			return;
		try {
			soundPlayers[8].stop();
			soundPlayers[8].deallocate();
			soundPlayers[8].close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		soundPlayers[8] = null;
		System.gc();
	}

	/**
	 * Plays the sound at the given index, stopping the current sound first.
	 * Nothing happens if sound is disabled, the sound is missing, or the
	 * requested sound (or index 7 while index 8 plays) is already playing.
	 */
	public static void playTrack(int trackIndex) {
		// Out-of-range indexes are ignored rather than raising an error.
		if (trackIndex < 0 || trackIndex >= soundPlayers.length)
			return;
		if (!soundOn)
			return;
		// Reads as: missing player, or the same track (or 7 while 8 is current) whose player is in
		// the started state (400 in the Player API).
		if (soundPlayers[trackIndex] == null
				|| (currentTrack == trackIndex || (trackIndex == 7 && currentTrack == 8))
				&& soundPlayers[currentTrack] != null
				&& soundPlayers[currentTrack].getState() == javax.microedition.media.Player.STARTED) {
			return;
		}
		try {
			// currentTrack is updated before start, so if start fails it still names the new
			// track; start errors are ignored.
			stopCurrentTrack();
			currentTrack = trackIndex;
			soundPlayers[currentTrack].start();
		} catch (Exception exception) {

		}
		return;
	}

	private static void stopCurrentTrack() throws Exception {
		if (soundPlayers == null || soundPlayers[currentTrack] == null) {
			return;
		}
		// A started player is stopped first, which leaves it prefetched (300), so the following
		// check then deallocates it.
		if (soundPlayers[currentTrack].getState() == javax.microedition.media.Player.STARTED) {
			soundPlayers[currentTrack].stop();
		}
		if (soundPlayers[currentTrack].getState() == javax.microedition.media.Player.PREFETCHED)
			soundPlayers[currentTrack].deallocate();
		return;
	}

	/**
	 * The color rectangle is shifted 2 up and left and the white panel covers its inside, leaving
	 * a 2-pixel colored border; the first rectangle shows as a 2-pixel edge past the right and
	 * bottom.
	 */
	private static void drawFrame(Graphics graphics, int x, int y,
			int panelW, int panelH, int color) {
		graphics.setClip(0, 0, 176, screenHeight);
		int outerW = panelW + 4;
		int outerH = panelH + 4;
		int arcW = 10;
		int arcH = 10;
		graphics.setColor(9323365);
		graphics.fillRoundRect(x, y, outerW, outerH, arcW, arcH);
		graphics.setColor(color);
		graphics.fillRoundRect(x - 2, y - 2, outerW, outerH, arcW, arcH);
		graphics.setColor(16777215);
		graphics.fillRoundRect(x, y, panelW, panelH, arcW, arcH);
		return;
	}

	/**
	 * The side range, if open, wins over progress; nothing is drawn while a reload is pending.
	 */
	private static void drawStory(Graphics graphics) {
		int idx = rangeCursor > 0 ? rangeCursor : progress;
		if (needsReload)
			return;
		// the prefix of the text selects the layout
		if (storyLines[idx].startsWith("~A"))
			storyLayout = 1;
		else if (storyLines[idx].startsWith("~B"))
			storyLayout = 2;
		else if (storyLines[idx].startsWith("~C"))
			storyLayout = 3;
		else if (storyLines[idx].startsWith("~M"))
			storyLayout = 6;
		else if (storyLines[idx].startsWith("~D"))
			storyLayout = 4;
		else if (storyLines[idx].startsWith("~E"))
			storyLayout = 5;
		else if (storyLines[idx].startsWith("~T"))
			storyLayout = 7;
		else if (storyLines[idx].startsWith("~F"))
			storyLayout = 8;
		else if (storyLines[idx].startsWith("~S"))
			storyLayout = 9;
		else
			storyLayout = 0;
		int caret;
		// 94 is the code of the caret used as line separator below.
		int firstCaret = storyLines[idx].indexOf(94, 0);
		int lineCount;
		switch (storyLayout) {
		case 7: {
			clearScreen(16777215);
			drawText(graphics, storyLines[idx].substring(2),
					88,
					screenHeight >> 1, 0, 1, 2);
			break;
		}
		case 8: {
			clearScreen(16777215);
			// The label moves 15 pixels a frame outside 88-128 and 3 inside, so from 0 it goes 15,
			// 30, ... 90, then 93, 96, ... 129 and speeds up again; inside that band a different
			// draw mode is used.
			if (messageTimer > 88 && messageTimer <= 128) {
				messageTimer += 3;
			} else {
				messageTimer += 15;
			}
			if (messageTimer <= 128 && messageTimer >= 88) {
				drawText(graphics, storyLines[idx].substring(2), messageTimer, 87,
						0, 2, 1);
			} else {
				drawText(graphics, storyLines[idx].substring(2), messageTimer, 87,
						0, 2, 2);
			}
			break;
		}
		case -1:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			clearScreen(16777215);
			drawFrame(graphics, 3, baseY, 168, 50, 16768274);
			if (storyLayout >= 1 && storyLayout <= 3) {
				Sprite.sheets[2].draw(graphics, storyLayout - 1, 4, dialogY, 0);
			}
			drawLines(storyLines[idx].substring(2), 14, baseY + 7,
					8, 0, 2, -1);
			break;
		// Unprefixed strings are drawn whole, centered vertically: lineCount is 1 plus the caret
		// count, so 3 lines start at 102 - 11 = 91.
		case 0:
			clearScreen(16777215);
			// '^' separates lines
			lineCount = 1;
			for (caret = firstCaret; caret >= 0; caret = storyLines[idx]
					.indexOf(94, caret + 1)) {
				lineCount++;
			}
			drawLines(storyLines[idx],
					88,
					(screenHeight >> 1) - (lineCount >> 1) * 11, 11, 1, 2, -1);
			break;
		case 9: {
			clearScreen(16777215);
			lineCount = 1;
			for (caret = firstCaret; caret >= 0; caret = storyLines[idx]
					.indexOf(94, caret + 1)) {
				lineCount++;
			}
			drawLines(storyLines[idx].substring(2),
					88,
					(screenHeight >> 1) - (lineCount >> 1) * 11 - 50, 11, 1, 2, -1);
			int optionStart = 0;
			int optionY = 114;
			// Each choice screen has its three option strings at a fixed start index; other
			// indexes keep start 0 and y 114.
			switch (idx) {
			case 11:
				optionStart = 110;
				optionY = 134;
				break;
			case 21:
				optionStart = 128;
				optionY = 114;
				break;
			case 31:
				optionStart = 134;
				optionY = 124;
				break;
			case 47:
				optionStart = 143;
				optionY = 114;
				break;
			case 52:
				optionStart = 152;
				break;
			case 58:
				optionStart = 158;
				optionY = 114;
				break;
			case 103:
				optionStart = 167;
				optionY = 114;
				break;
			}
			int lineOffset = 0;
			// lineOffset adds up the lines of earlier options so multi-line options stack; the
			// selected option gets a black bar behind it and a different text mode.
			for (int option = 0; option <= 2; option++) {
				lineCount = 1;
				for (caret = storyLines[optionStart + option].indexOf(94, 0); caret >= 0; caret = storyLines[optionStart
						+ option].indexOf(94, caret + 1)) {
					lineCount++;
				}
				if (option == choices[storyChapter]) {
					graphics.setColor(0);
					graphics.fillRoundRect(0, optionY - 4 + lineOffset * 11,
							176, lineCount * 11, 2, 2);
				}
				drawLines(
						storyLines[optionStart + option].substring(2),
						10,
						optionY + lineOffset * 11,
						8,
						0,
						choices[storyChapter] == option ? 0 : 2,
						-1);
				lineOffset += lineCount;
			}
			break;
		}
		}
		// Soft-key labels: strings[8] anchored at the right edge, strings[0] at the left.
		drawText(graphics, strings[0x8], 171,
				screenHeight - 11 + 4, 1, 2, 3);
		drawText(graphics, strings[0x0], 5, screenHeight - 11 + 4, 1, 0,
				3);
	}

	/**
	 * Loads the menu sprite sheet and the string table and sets the start
	 * position of the text sequence for the current level.
	 */
	private static void loadStory() {
		try {
			Sprite.sheets[2] = new AnimSheet();
			// The sheet is decoded here because drawMenu draws its frames for modes 1 to 3.
			Sprite.sheets[2].load("/ms.pbg");
			Sprite.sheets[2].decodeFrames(0, 0);
			// Cleared before reading, so a failed read leaves storyLines null instead of a stale
			// table.
			storyLines = null;
			DataInputStream in = new DataInputStream("".getClass()
					.getResourceAsStream("/string.bin"));
			// string.bin holds an unsigned 16-bit count followed by that many UTF strings.
			int count = in.readUnsignedShort();
			storyLines = new String[count];
			for (int k = 0; k < count; k++) {
				storyLines[k] = in.readUTF();
			}
			in.close();
			System.gc();
			storyLayout = 0;
			rangeStart = -1;
			rangeEnd = -1;
			rangeCursor = -1;
			// Each level starts its sequence at a fixed string; for some levels hard mode chooses
			// another start.
			switch (storyChapter) {
			case 0:
				baseStep = 0;
				progress = baseStep;
				break;
			case 1:
				baseStep = chapterRetry ? 19 : 13;
				progress = baseStep;
				break;
			case 2:
				baseStep = chapterRetry ? 23 : 23;
				progress = baseStep;
				break;
			case 3:
				baseStep = chapterRetry ? 39 : 33;
				progress = baseStep;
				break;
			case 4:
				baseStep = chapterRetry ? 50 : 49;
				progress = baseStep;
				break;
			case 5:
				baseStep = chapterRetry ? 58 : 54;
				progress = baseStep;
				break;
			case 6:
				baseStep = chapterRetry ? 97 : 65;
				progress = baseStep;
				break;
			case 7:
				baseStep = 105;
				progress = baseStep;
				break;
			}
			// chapterRetry is cleared after every load, so it affects only the one load that follows
			// setting it.
			chapterRetry = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	private static void handleInput() {
		if (needsReload) {
			loadStory();
			needsReload = false;
		}

		if (wasPressed(4096)) {

			nextScreen = 101;
			setState(5);
		} else if (wasPressed(8448)) {
			// Inside a side range the cursor steps forward; reaching rangeEnd closes the range and
			// display returns to progress.
			if (rangeCursor > 0) {
				rangeCursor++;
				if (rangeCursor >= rangeEnd) {
					rangeStart = -1;
					rangeEnd = -1;
					rangeCursor = -1;
				}
			} else {
				int cpu = -1;
				// At step 108 the ending is chosen: bit 0 of n is set while costumeCount is
				// below 5 (it counts up to 5), bit 1 when a photo group unlocks.
				if (progress == 108) {
					progress++;
					int unlocks = 0;
					if (costumeCount < 5) {
						unlocks = 1;
						costumeCount++;
					}
					int[] choiceCounts = { 0, 0, 0 };
					// Counts how often each of the three choices was made over levels 0 to 6; ties
					// go to the lower choice, so counts 3, 3, 1 give 0.
					for (int k = 0; k <= 6; k++) {
						choiceCounts[choices[k]]++;
					}
					// the most frequent choice decides which photos unlock
					int dominant = 0;
					if (choiceCounts[1] > choiceCounts[0])
						dominant = 1;
					if (choiceCounts[2] > choiceCounts[dominant])
						dominant = 2;
					// Each choice owns six photoUnlocked entries unlocked in two groups of three; once
					// both are set nothing more unlocks.
					if (photoUnlocked[dominant * 6] == 0) {
						unlocks |= 2;
						photoUnlocked[dominant * 6] = 1;
						photoUnlocked[dominant * 6 + 1] = 1;
						photoUnlocked[dominant * 6 + 2] = 1;
					} else if (photoUnlocked[dominant * 6 + 3] == 0) {
						unlocks |= 2;
						photoUnlocked[dominant * 6 + 3] = 1;
						photoUnlocked[dominant * 6 + 4] = 1;
						photoUnlocked[dominant * 6 + 5] = 1;
					}
					// n = 1 shows string 173, n = 2 shows 174 and n = 3 shows both; n = 0 saves
					// and leaves at once.
					if (unlocks == 0) {
						storyChapter = 0;
						persistGame(true);
						nextScreen = 101;
						setState(5);
						return;
					} else if (unlocks == 1) {
						rangeStart = 173;
						rangeEnd = rangeStart + 1;
						rangeCursor = rangeStart;
					} else if (unlocks == 2) {
						rangeStart = 174;
						rangeEnd = rangeStart + 1;
						rangeCursor = rangeStart;
					} else if (unlocks == 3) {
						rangeStart = 173;
						rangeEnd = rangeStart + 2;
						rangeCursor = rangeStart;
					}
					persistGame(true);
				} else if (progress >= 109) {
					storyChapter = 0;
					persistGame(true);
					nextScreen = 101;
					setState(5);
					return;
				} else
					progress++;
				// Some steps open a side range that depends on earlier choices; for example step
				// 12 with choices[0] = 2 shows strings 119 to 121.
				switch (progress) {
				case 12:
					rangeStart = 113 + choices[0] * 3;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 13:
					cpu = 0;
					break;
				case 19:
					rangeStart = 122 + Math.min(choices[0], 1) * 3;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 22:
					rangeStart = 131 + choices[1];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 23:
					cpu = 1;
					break;
				case 32:
					rangeStart = 137 + choices[2];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 33:
					cpu = 2;
					break;
				case 39:
					rangeStart = 140;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 49:
					cpu = 3;
					break;
				case 50:

					rangeStart = 149 + choices[3];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 54:
					cpu = 4;
					break;
				case 57:
					rangeStart = 155 + choices[4];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 59:
					rangeStart = 161 + choices[5];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 60:
					cpu = 5;
					break;
				case 65:
					rangeStart = 164 + choices[5];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 105:
					cpu = 6;
					break;
				case 107:
					rangeStart = 170 + choices[6];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				}
				// tutorialActive is set before loadTeam so loadTeamPlayers rolls a kind for every
				// row; side 0 always gets slot 0 and side 1 slot cpu + 1.
				if (cpu >= 0) {
					storyMatch = true;
					tutorialActive = true;
					matchLengthIndex = 1;
					cupMode = 0;
					sideSlots[0] = 0;
					sideSlots[1] = cpu + 1;
					loadTeam(0, sideSlots[0], 0);
					loadTeam(1, sideSlots[1], 1);
					if (cpu < 3) {
						extraTimeAllowed = false;
						shootOutAllowed = false;
					} else {
						extraTimeAllowed = true;
						shootOutAllowed = true;
					}
					setState(6);
				}
			}
			// Resetting anim restarts the slide of mode 8 for the next string.
			messageTimer = 0;
		}

		if (wasPressed(16)) {
			// Choices cycle through 0, 1, 2; adding 3 before the modulo keeps the downward step
			// non-negative, e.g. 0 becomes 2.
			choices[storyChapter] = (byte) ((choices[storyChapter] + 1) % 3);
		} else if (wasPressed(1)) {
			choices[storyChapter] = (byte) (((choices[storyChapter] - 1) + 3) % 3);
		}
	}

	/**
	 * Moves the selection by the given amount, wrapping at 18. When the
	 * selection moves into another group of three, the old group's images
	 * are released and the new group's photos are loaded.
	 *
	 * @param delta
	 *            amount to move the selection by
	 */
	private static void scrollBy(int delta) {
		// For example moving from 2 to 3 crosses from group 0 to group 1, so group 0's images are
		// dropped and group 1's photos loaded.
		System.gc();
		int oldSelection = photoIndex;
		photoIndex += delta;
		photoIndex %= 18;
		if (oldSelection / 3 != photoIndex / 3) {
			freePhotos(oldSelection);
			loadPhotos(photoIndex);
		}
		System.gc();
	}

	/**
	 * Clears the photograph images of the given selection's group.
	 *
	 * @param selection
	 *            the selection index (0–17); divided by 3 gives the group
	 */
	private static void freePhotos(int selection) {
		int group = selection / 3;
		// The shared photoBackground is dropped as well as the group's portrait and its icon at 1 +
		// group.
		photoBackground = null;
		Car.photoActors[group] = null;
		Sprite.images[1 + group] = null;
	}

/*
 * Runs a tournament with round-robin groups of four, three points per win and one per draw,
 * followed by knockout rounds, and draws its standings and a photo viewer. shuffle and placePlayerTeam
 * fill slotTeams and record the player's slot in userSlot and sideSlots[0]. listCupFixtures lists the
 * coming round's fixtures and the player's opponent. playCupRound then plays that round through
 * playFixture, which writes results into resultTable and teamStats, and drawStandings sorts and draws
 * the table. All state is static and shared, so listCupFixtures and playCupRound must see the same
 * currentRound, slotCount and bracketSlots for a round.
 */

    /**
     * Loads the background image, icon and actor for photo set stage / 3. Any Throwable, including
     * running out of memory, restarts the whole attempt after a 200 ms pause, so the method
     * returns only after every step has succeeded.
     */
    private static void loadPhotos(int selection) {
        int group = selection / 3;
        do {
            photoLoadRetry = false;
            freePhotos(selection);
            // A garbage collection is requested before each attempt, after the slot has been
            // cleared.
            System.gc();
            try {
                // The path is "/p" followed by the set number; three photo selections share one
                // set.
                photoBackground = Image.createImage(new StringBuffer().append("/p").append(group).toString());
                Sprite.images[1 + group] = Image.createImage(new StringBuffer().append("/").append(strings[group + 196]).toString());
                // The actor starts centred, with enabled false and frame 0: x 88 is half the
                // 176-pixel width used in drawStandings's clip, and y is half the screen height.
                Car.photoActors[group] = new Car();
                Car.photoActors[group].nameIndex = 196 + group;
                Car.photoActors[group].m_sprite = Sprite.sprites[11 - group];
                Car.photoActors[group].coordMode = 1;
                Car.photoActors[group].kind = 4;
                Car.photoActors[group].onScreen = false;
                Car.photoActors[group].m_posX = 88;
                Car.photoActors[group].m_posY = Engine.screenHeight / 2;
                Car.photoActors[group].m_screenX = 88;
                Car.photoActors[group].m_screenY = Engine.screenHeight / 2;
                Car.photoActors[group].setAnim(0, true);
            } catch (Throwable e) {
                photoLoadRetry = true;
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    // ignore
                }
            }
        } while (photoLoadRetry);

    }

    /**
     * Handles input and draws one frame of the photo viewer for photoIndex.
     */
    private static void paintPhoto(Graphics g) {
        // Key 8516 scrolls by one, or by 17 while key 64 is also down, and forces a redraw. Key
        // 4096 switches to state 5 with 101 queued in nextScreen, frees the photo and returns
        // before drawing.
        if (wasPressed(8516)) {
            int step = 1;
            if (wasPressed(64))
                step = 17;
            scrollBy(step);
            screenDirty = true;
        } else if (wasPressed(4096)) {
            nextScreen = 101;
            setState(5);
            freePhotos(photoIndex);
            return;
        }
        // screenDirty is cleared here as well, so a finished photo is drawn only after the next scroll
        // sets it again.
        if (photoUnlocked[photoIndex] == 0) {
            clearScreen(0xffffff);
            drawText(g, new StringBuffer().append("Photo ").append(photoIndex + 1).toString(),
                    88, screenHeight >> 1, 0, 1, 2);
            drawText(g, strings[102],
                    88, (screenHeight >> 1) + 20, 0, 1, 2);
            screenDirty = false;
        } else {
            // Selection 7, for example, uses set 2 and frame 1: the photoActors[2] actor is drawn on that
            // frame over its background.
            int group = photoIndex / 3;
            int frame = photoIndex % 3;
            // Idle frames skip drawing and leave the last image on screen.
            if (screenDirty) {
                g.drawImage(photoBackground, 0, 0, 0);
                Car.photoActors[group].setAnim(frame, true);
                Car.photoActors[group].draw(g, 0, 16);
                screenDirty = false;
            }
        }
        drawSoftKeys(8, 7);
    }

    /**
     * Plays one match between slots x and y, appends it as four bytes to resultTable and adds each
     * side's goal difference into bytes 5 and 6 of its stats row. It returns 3 when x wins, 2 on a
     * draw and 1 when y wins; points and win counts are left to playCupRound.
     */
    private static byte playFixture(int home, int away) {
        // In the player's match, Match.teamA.score is the player's score and Match.teamB.score the
        // opponent's, and the result is userResult.
        if (home == userSlot) {
            resultTable[resultCount * 4 + 0] = (byte) home;
            resultTable[resultCount * 4 + 1] = (byte) away;
            resultTable[resultCount * 4 + 2] = (byte) Match.teamA.score;
            resultTable[resultCount * 4 + 3] = (byte) Match.teamB.score;
            resultCount++;
            short k = readShort(teamStats[home], 5);
            k += Match.teamA.score - Match.teamB.score;
            // Goal difference is a 16-bit value split into the high byte at index 5 and the low
            // byte at index 6.
            teamStats[home][5] = (byte) ((k & 0xff00) >> 8);
            teamStats[home][6] = (byte) (k & 0xff);
            k = readShort(teamStats[away], 5);
            k += Match.teamB.score - Match.teamA.score;
            teamStats[away][5] = (byte) ((k & 0xff00) >> 8);
            teamStats[away][6] = (byte) (k & 0xff);
            return userResult;
        }
        if (away == userSlot) {
            resultTable[resultCount * 4 + 1] = (byte) away;
            resultTable[resultCount * 4 + 0] = (byte) home;
            resultTable[resultCount * 4 + 3] = (byte) Match.teamA.score;
            resultTable[resultCount * 4 + 2] = (byte) Match.teamB.score;
            resultCount++;
            int j = readShort(teamStats[home], 5);
            j += Match.teamB.score - Match.teamA.score;
            teamStats[home][5] = (byte) ((j & 0xff00) >> 8);
            teamStats[home][6] = (byte) (j & 0xff);
            j = readShort(teamStats[away], 5);
            j += Match.teamA.score - Match.teamB.score;
            teamStats[away][5] = (byte) ((j & 0xff00) >> 8);
            teamStats[away][6] = (byte) (j & 0xff);
            // Mirrored because the player is the second team here: a player win (3) becomes 1 for
            // home.
            return (byte) (4 - userResult);
        }
        // The stronger side by rating scores strongerGoals, with home taken on a tie. Example:
        // ratings 80 and 40 give averageRating 60 and baseGoals 2, so strongerGoals is 2 plus
        // randomRange(-2, 2) floored at 0, and weakerGoals comes from randomRange(0, 2). Equal
        // ratings give baseGoals 0, which is raised to 1.
        int[] ratings = new int[2];
        ratings[0] = teamStats[home][0];
        ratings[1] = teamStats[away][0];
        int averageRating = (ratings[0] + ratings[1]) / 2;
        int strongerSide = ratings[0] >= ratings[1] ? 0 : 1;
        int baseGoals = (ratings[strongerSide] - averageRating) / 10;
        if (baseGoals == 0)
            baseGoals = 1;
        int strongerGoals = baseGoals + randomRange(-2, 2);
        if (strongerGoals < 0)
            strongerGoals = 0;
        int weakerGoals = randomRange(0, 2);
        // From round 3 on, a level simulated score is broken for the stronger side, so these
        // matches never end drawn.
        if (currentRound > 2 && weakerGoals == strongerGoals)
            strongerGoals++;
        // Scores and the result are always stored from home's side, so strongerGoals and
        // weakerGoals trade places when away is stronger.
        if (strongerSide == 0) {
            int s = readShort(teamStats[home], 5);
            s += strongerGoals - weakerGoals;
            teamStats[home][5] = (byte) ((s & 0xff00) >> 8);
            teamStats[home][6] = (byte) (s & 0xff);
            s = readShort(teamStats[away], 5);
            s += weakerGoals - strongerGoals;
            teamStats[away][5] = (byte) ((s & 0xff00) >> 8);
            teamStats[away][6] = (byte) (s & 0xff);
            resultTable[resultCount * 4 + 0] = (byte) home;
            resultTable[resultCount * 4 + 1] = (byte) away;
            resultTable[resultCount * 4 + 2] = (byte) strongerGoals;
            resultTable[resultCount * 4 + 3] = (byte) weakerGoals;
            resultCount++;
            if (strongerGoals > weakerGoals)
                return (byte) 3;
            return strongerGoals == weakerGoals ? (byte) 2 : (byte) 1;
        }
        int s = readShort(teamStats[away], 5);
        s += strongerGoals - weakerGoals;
        teamStats[away][5] = (byte) ((s & 0xff00) >> 8);
        teamStats[away][6] = (byte) (s & 0xff);
        s = readShort(teamStats[home], 5);
        s += weakerGoals - strongerGoals;
        teamStats[home][5] = (byte) ((s & 0xff00) >> 8);
        teamStats[home][6] = (byte) (s & 0xff);
        resultTable[resultCount * 4 + 0] = (byte) home;
        resultTable[resultCount * 4 + 1] = (byte) away;
        resultTable[resultCount * 4 + 2] = (byte) weakerGoals;
        resultTable[resultCount * 4 + 3] = (byte) strongerGoals;
        resultCount++;
        if (strongerGoals > weakerGoals)
            return (byte) 1;
        return strongerGoals == weakerGoals ? (byte) 2 : (byte) 3;
    }

    /**
     * Plays the round given by currentRound. The first 64 bytes (sixteen matches) of resultTable are
     * set to -1 so that unused entries read as empty.
     */
    private static void playCupRound() {
        resultCount = 0;
        for (int i = 0; i < 64; i++)
            resultTable[i] = -1;
        // Pairings inside each block of four slots: round 0 plays 0-1 and 2-3, round 1 plays 0-2
        // and 1-3, and round 2 plays 0-3 and 1-2, so every team meets the other three once.
        if (currentRound < 3) {
            for (int k = 0; k < slotCount / 4; k++) {
                byte result = playFixture(k * 4, k * 4 + currentRound + 1);
                // The first team increments index 5 - result and the second index 1 + result, so a
                // code of 3 counts a win (index 2) for the first team and a loss (index 4) for the
                // second.
                teamStats[k * 4][5 - result]++;
                teamStats[k * 4 + currentRound + 1][1 + result]++;
                if (result == 3)
                    teamStats[k * 4][1] += 3;
                else if (result == 2) {
                    teamStats[k * 4][1] += 1;
                    teamStats[k * 4 + currentRound + 1][1] += 1;
                } else
                    teamStats[k * 4 + currentRound + 1][1] += 3;
                result = playFixture(k * 4 + (4 - currentRound) / 2, k * 4 + 3 - currentRound / 2);
                teamStats[k * 4 + (4 - currentRound) / 2][5 - result]++;
                teamStats[k * 4 + 3 - currentRound / 2][1 + result]++;
                if (result == 3)
                    teamStats[k * 4 + (4 - currentRound) / 2][1] += 3;
                else if (result == 2) {
                    teamStats[k * 4 + (4 - currentRound) / 2][1] += 1;
                    teamStats[k * 4 + 3 - currentRound / 2][1] += 1;
                } else
                    teamStats[k * 4 + 3 - currentRound / 2][1] += 3;
            }
            // After the last group round, each group is ranked by points and then goal difference
            // with a swap sort; order carries each team's original position.
            if (currentRound == 2) {
                for (int k = 0; k < slotCount / 4; k++) {
                    byte[] points = new byte[4];
                    short[] goalDiffs = new short[4];
                    for (int jj = 0; jj < 4; jj++) {
                        points[jj] = teamStats[k * 4 + jj][1];
                        goalDiffs[jj] = readShort(teamStats[k * 4 + jj], 5);
                    }
                    byte[] order = new byte[]{0, 1, 2, 3};
                    for (int kk = 0; kk < 4; kk++) {
                        for (int jj = kk + 1; jj < 4; jj++) {
                            if (((points[kk]) < points[jj])
                                    || (points[kk] == points[jj] && goalDiffs[kk] < goalDiffs[jj])) {
                                short tmp2 = points[kk];
                                points[kk] = points[jj];
                                points[jj] = (byte) tmp2;
                                tmp2 = order[kk];
                                order[kk] = order[jj];
                                order[jj] = (byte) tmp2;
                                short tmp = goalDiffs[kk];
                                goalDiffs[kk] = goalDiffs[jj];
                                goalDiffs[jj] = tmp;
                            }
                        }
                    }
                    // On a full tie with second place, the player's team takes the qualifying spot
                    if (k * 4 <= userSlot && userSlot <= k * 4 + 3) {
                        if (order[3] + k * 4 == userSlot) {
                            if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                byte temp = order[3];
                                order[3] = order[1];
                                order[1] = temp;
                            }
                        } else if (order[2] + k * 4 == userSlot) {
                            if (points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                                byte temp = order[2];
                                order[2] = order[1];
                                order[1] = temp;
                            }
                        }
                        // userEliminated is set only for the player's own group.
                        if (order[0] + k * 4 == userSlot
                                || order[1] + k * 4 == userSlot) {
                            userEliminated = false;
                        } else {
                            userEliminated = true;
                        }
                    }
                    // The winner and runner-up of group k go to entries 2k and 2k+1.
                    bracketSlots[k * 2 + (layoutMode % 2) * 16] = (byte) (order[0] + k * 4);
                    bracketSlots[k * 2 + 1 + (layoutMode % 2) * 16] = (byte) (order[1] + k * 4);
                }
                // Swaps entries to form the knockout pairs. With 16 slots, entry 1 (runner-up of
                // group 0) trades with entry 4 (winner of group 2), and entry 3 trades with entry
                // 6.
                for (int i = 0; i < slotCount / 8; i++) {
                    byte temp = bracketSlots[i * 2 + 1 + (layoutMode % 2) * 16];
                    bracketSlots[i * 2 + 1 + (layoutMode % 2) * 16] = bracketSlots[i * 2
                            + slotCount / 4 + (layoutMode % 2) * 16];
                    bracketSlots[i * 2 + slotCount / 4 + (layoutMode % 2) * 16] = temp;
                }
            }
        } else if (currentRound < 7) {
            // The first-named team advances on a result of 3, otherwise the second does.
            // userEliminated stays true unless the player's slot is among the winners.
            userEliminated = true;
            for (int k = 0; k < power(2, 6 - currentRound); k++) {
                if (playFixture(bracketSlots[roundStarts[currentRound
                        - 3]
                        + k * 2],
                        bracketSlots[roundStarts[currentRound - 3]
                                + k * 2 + 1]) == 3) {
                    bracketSlots[roundStarts[currentRound - 2] + k] =
                            bracketSlots[roundStarts[currentRound - 3] + k * 2];
                    if (bracketSlots[roundStarts[currentRound - 3] + k * 2] == sideSlots[0]) {
                        userEliminated = false;
                    }
                } else {
                    bracketSlots[roundStarts[currentRound - 2] + k] =
                            bracketSlots[roundStarts[currentRound - 3] + k * 2 + 1];
                    if (bracketSlots[roundStarts[currentRound - 3] + k * 2 + 1] == sideSlots[0]) {
                        userEliminated = false;
                    }
                }
            }
        }

    }

    /**
     * Writes the coming round's fixtures into resultTable, with the score bytes left at -1, using
     * the same pairings as playCupRound. It stores the player's opponent in sideSlots[1], which
     * keeps its old value if the player's slot is in no pairing.
     */
    private static void listCupFixtures() {
        resultCount = 0;
        for (int i = 0; i < 64; i++)
            resultTable[i] = -1;
        if (currentRound < 3) {
            for (int k = 0; k < slotCount >> 2; k++) {
                resultTable[resultCount * 4 + 0] = (byte) (k * 4);
                resultTable[resultCount * 4 + 1] = (byte) (k * 4 + currentRound + 1);
                resultCount++;
                resultTable[resultCount * 4 + 0] = (byte) (k * 4
                        + (4 - currentRound) / 2);
                resultTable[resultCount * 4 + 1] = (byte) (k * 4 + 3 - currentRound / 2);
                resultCount++;

            }
            // Scans all slotCount / 2 group fixtures and stops at the first one naming the
            // player's slot.
            for (int k = 0; k < slotCount >> 1; k++) {
                if (resultTable[k << 2] == sideSlots[0]) {
                    sideSlots[1] = resultTable[(k << 2) + 1];
                    break;
                }
                if (resultTable[(k << 2) + 1] == sideSlots[0]) {
                    sideSlots[1] = resultTable[k << 2];
                    break;
                }
            }
        } else if (currentRound < 7) {
            for (int k = 0; k < power(2, 6 - currentRound); k++) {
                resultTable[resultCount * 4 + 0] =
                        bracketSlots[roundStarts[currentRound - 3] + k * 2];
                resultTable[resultCount * 4 + 1] =
                        bracketSlots[roundStarts[currentRound - 3] + k * 2 + 1];
                if (resultTable[resultCount * 4] == sideSlots[0]) {
                    sideSlots[1] = resultTable[resultCount * 4 + 1];
                } else if (resultTable[resultCount * 4 + 1] == sideSlots[0]) {
                    sideSlots[1] = resultTable[resultCount * 4];
                }
                resultCount++;
            }
        }

    }

    /**
     * Integer power by repeated multiplication; b of zero or below gives 1. Thus power(2, 6 -
     * currentRound) is 8 at round 3 and 1 at round 6.
     */
    private static int power(int a, int b) {
        int result = 1;
        for (int i = 0; i < b; i++) {
            result = result * a;
        }
        return result;
    }

    /**
     * Starts a new tournament at round 0: clears all seven stat bytes of every team and marks the
     * first teamStats.length bracket entries empty.
     */
    private static void resetCup() {
        currentRound = 0;
        for (int i = 0; i < teamStats.length; i++) {
            for (int j = 0; j < 7; j++) {
                teamStats[i][j] = 0;
            }
            bracketSlots[i] = -1;
        }
    }

    /**
     * Puts team color into a random slot, replacing its occupant, takes the rating from database
     * and records the slot in sideSlots[0] and userSlot. For the player, slots whose current id
     * is below 32 and a multiple of 4 are skipped.
     */
    private static void placePlayerTeam(byte teamId, boolean isPlayer) {
        int slot = 0;
        if (isPlayer) {
            do {
                slot = randomRange(0, slotCount - 1);
            } while (slotTeams[slot] < 4 * 8 && slotTeams[slot] % 4 == 0);
        } else {
            slot = randomRange(0, slotCount - 1);
        }
        slotTeams[slot] = teamId;
        teamStats[slot][0] = database[slotTeams[slot]];
        sideSlots[0] = slot;
        userSlot = slot;
    }

    /**
     * Assigns team ids to slots. Without bracket, the first 16 slots copy teamPool in order.
     * With bracket, every slot is cleared to -1 and the first stage slots get distinct ids picked
     * at random from teamPool. fillSlotRatings runs last, on the new assignment.
     */
    private static void shuffle(boolean randomDraw, int teamCount) {
        if (cupMode == 1) {
            for (int i = 0; i < 16; i++)
                teamPool[i] = (byte) i;
        }
        if (!randomDraw) {
            for (int i = 0; i < 16; i++) {
                slotTeams[i] = teamPool[i];
            }
        } else {
            for (int i = 0; i < slotTeams.length; i++)
                slotTeams[i] = -1;
            // On a repeat, the pick steps to the next teamPool entry, wrapping at 16. stage
            // must not exceed the number of distinct ids in teamPool, or the search never
            // ends.
            for (int i = 0; i < teamCount;) {
                int pick = randomRange(0, 15);
                boolean taken;
                do {
                    taken = false;
                    for (int k = 0; k < i; k++) {
                        if (slotTeams[k] == teamPool[pick]) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) {
                        slotTeams[i] = teamPool[pick];
                        i++;
                    } else {
                        pick++;
                        pick = wrapIndex(pick, 16);
                    }
                } while (taken);
            }
        }
        fillSlotRatings();
    }

    /**
     * Draws the standings table: in cupMode 1 one group of four chosen by menuCursor, otherwise
     * all slotCount teams with four rows visible.
     */
    private static void drawStandings() {
        int teamCount = cupMode == 1 ? 4 : slotCount;
        byte[] order = new byte[teamCount];
        for (byte b = 0; b < teamCount; b++) {
            order[b] = b;
        }
        byte[] points = new byte[teamCount];
        short[] goalDifferences = new short[teamCount];
        if (cupMode == 1) {
            for (int k = 0; k < 4; k++) {
                points[k] = teamStats[menuCursor * 4 + k][1];
                goalDifferences[k] = readShort(teamStats[menuCursor * 4 + k], 5);
            }
        } else {
            for (int k = 0; k < teamCount; k++) {
                points[k] = teamStats[k][1];
                goalDifferences[k] = readShort(teamStats[k], 5);
            }
        }
        // Sorts the team indices in order by points, then goal difference, both descending.
        for (int jj = 0; jj < teamCount; jj++) {
            for (int kk = jj + 1; kk < teamCount; kk++) {
                if (((points[jj]) < points[kk])
                        || (points[jj] == points[kk] && goalDifferences[jj] < goalDifferences[kk])) {
                    short tmp = points[jj];
                    points[jj] = points[kk];
                    points[kk] = (byte) tmp;
                    tmp = order[jj];
                    order[jj] = order[kk];
                    order[kk] = (byte) tmp;
                    tmp = goalDifferences[jj];
                    goalDifferences[jj] = goalDifferences[kk];
                    goalDifferences[kk] = tmp;
                }
            }
        }
        if (cupMode == 1) {
            // The header shows strings[67] and the group letter, A for group 0. The two triangles
            // shift one pixel every two frames.
            drawText(canvasGraphics, new StringBuffer().append(strings[67]).append(" ").append((char) (65 + menuCursor)).toString(), 10, 63, 1, 0, 2);
            {
                canvasGraphics.setColor(0xB6C6D3);
                canvasGraphics.fillTriangle(1 + ((stateFrame % 4 < 2) ? 0 : 1), 64, 6 + ((stateFrame % 4 < 2) ? 0 : 1), 64 - 5, 6 + ((stateFrame % 4 < 2) ? 0 : 1), 64 + 5);
                canvasGraphics.fillTriangle(51 - ((stateFrame % 4 < 2) ? 0 : 1), 64, 46 - ((stateFrame % 4 < 2) ? 0 : 1), 64 - 5, 46 - ((stateFrame % 4 < 2) ? 0 : 1), 64 + 5);
            }
        } else {
            drawMirroredPair(88, 120, 43, 0);
        }
        // The clip is reset to the full 176-pixel width before the table is drawn.
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        canvasGraphics.setColor(0xa0b2be);
        canvasGraphics.fillRect(13, 82, 150, 50 + 33);
        // Draws a header row and then alternating shades under the four data rows.
        for (int k = 0; k < 5; k++) {
            canvasGraphics.setColor(k == 0
                    ? 0xB6C6D3
                    : (k % 2 == 1 ? 0xdbe0e6 : 0xffffff));
            canvasGraphics.fillRect(14, 84 + 16 * k, 148, 15);
        }
        for (int jj = 0; jj < 6; jj++) {
            drawText(canvasGraphics,
                    strings[61 + jj], 51 + jj * 18 + 5,
                    87, 1, 1, 2);
        }
        for (int kk = 0; kk < 4; kk++) {
            if (cupMode == 1) {

                // The player's team blinks: its peg is drawn only while screenFrame % 10 is below 5.
                if (menuCursor * 4 + order[kk] != userSlot
                        || screenFrame % 10 < 5) {
                    drawTeamIcon(canvasGraphics, slotTeams[menuCursor * 4 + order[kk]],
                            26, 103 + kk * 16);
                    drawOutline(canvasGraphics, 26, 103 + kk * 16);
                }
                drawText(canvasGraphics, new StringBuffer().append("").append(kk + 1).toString(),
                        55, 103 + kk * 16, 1, 1, 2);
                // Columns 1 to 4 print points, wins, draws and losses; the last column is the
                // 16-bit goal difference.
                for (int n = 1; n < 5; n++)
                    drawText(canvasGraphics, new StringBuffer().append("").append(teamStats[menuCursor * 4 + order[kk]][n]).toString(),
                            50 + n * 18 + 5, 103 + kk * 16, 1, 1, 2);
                short goalDifference = readShort(teamStats[menuCursor * 4 + order[kk]], 5);
                drawText(canvasGraphics, new StringBuffer().append("").append(goalDifference).toString(),
                        50 + 5 * 18 + 5, 103 + kk * 16, 1, 1, 2);
            } else {


                // Here menuCursor is a row offset, so it must stay at or below slotCount - 4
                // for every order index read to exist.
                if (order[kk + menuCursor] != userSlot
                        || screenFrame % 10 < 5) {
                    drawTeamIcon(canvasGraphics, slotTeams[order[kk + menuCursor]],
                            26, 103 + kk * 16);
                    drawOutline(canvasGraphics, 26, 103 + kk * 16);
                }
                drawText(canvasGraphics, new StringBuffer().append("").append(menuCursor + kk + 1).toString(),
                        65, 103 + kk * 16, 1, 1, 2);
                for (int n = 1; n < 5; n++)
                    drawText(canvasGraphics, new StringBuffer().append("").append(teamStats[order[kk + menuCursor]][n]).toString(),
                            50 + n * 28 + 15, 103 + kk * 16, 1, 1, 2);
                short goalDifference = readShort(teamStats[order[kk + menuCursor]], 5);
                drawText(canvasGraphics, new StringBuffer().append("").append(goalDifference).toString(),
                        50 + 5 * 28 + 15, 103 + kk * 16, 1, 1, 2);
            }
        }
    }

/*
 * Runs a J2ME canvas game from one class of shared static state. A thread repaints about every 65
 * ms, and paint dispatches on gameState to the loading, menu, match, splash, question and photo
 * screens. The asset loaders work one step per odd frame, keyed by the frame counter. Tournament
 * and settings persistence pack static fields into fixed byte offsets of a buffer, which becomes
 * record 1 of a record store; loading from an empty store writes the current values instead.
 * hideNotify and showNotify pause the loop, save state and adjust the menu selection.
 */

    /**
     * Draws the tournament bracket: team names and icons on both sides and the lines joining them round by round.
     */
    private static void drawBracket()
    {
        // half 0 draws 8 rows per side, 16 px apart from y 55, using slots 0 to 7 on the left and
        // 8 to 15 on the right; half 1 draws 4 rows, 32 px apart from y 63, using slots 16 to 19
        // and 20 to 23.
        int half = layoutMode % 2;
        for (int row = 0; row < 8 / (1 + half); row++)
        {
            // For example, half 1 and row 2 give 47 + 16 + 2 * 32 = 127.
            int y = 47 + 8 * (1 + half) + row * (16 + half * 16);
            int leftX = 5 + half * 10;
            drawText(canvasGraphics, teamCodes[ slotTeams[ bracketSlots[ half * 16 + row]]], leftX - 11, y + 1, 1, 0, 2);
            // The player's own team blinks
            if (bracketSlots[ half * 16 + row] != sideSlots[ 0] || screenFrame % 10 < 5)
            {
                // screenFrame % 10 < 5 shows the player's icon for 5 of every 10 ticks, and other
                // teams' icons on every tick.
                drawTeamIcon(canvasGraphics, slotTeams[ bracketSlots[ half * 16 + row]], leftX + 16, y);
                drawOutline(canvasGraphics, leftX + 16, y);
            }
            int rightX = 171 - half * 10;
            drawText(canvasGraphics, teamCodes[ slotTeams[ bracketSlots[ half * 16 + row + 8 / (1 + half)]]], rightX - 10, y + 1, 1, 0, 2);
            if (bracketSlots[ half * 16 + row + 8 / (1 + half)] != sideSlots[ 0] || screenFrame % 10 < 5)
            {
                drawTeamIcon(canvasGraphics, slotTeams[ bracketSlots[ half * 16 + row + 8 / (1 + half)]], rightX - 30, y);
                drawOutline(canvasGraphics, rightX - 30, y);
            }
        }
        // The connecting lines are drawn with the clip reset to the full 176-wide screen.
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        // Stage 4 is the first round with 2 << 3 = 16 branches, then 8, 4 and finally 2 at stage
        // 1; layoutMode 1 leaves out the stage 4 lines.
        for (int stage = 4; stage > 0; stage--)
        {
            if (layoutMode != 1 || stage != 4)
            {
                for (int branch = 0; branch < 2 << stage - 1; branch++)
                {
                    // The second pixel row of each horizontal stub goes below for branch % 4 of 0
                    // or 1 and above for 2 or 3.
                    int direction = branch % 4 <= 1 ? 1 : -1;
                    int side;
                    // Even branches are on the left (sign -1, x starting at 5) and odd branches on
                    // the right (sign +1, x starting at 171).
                    int sign = (side = branch % 2) * 2 - 1;
                    // A stage counts as played once currentRound > 6 - stage, so stage 4 is played
                    // from level 3 and stage 1 from level 6. Played lines take one colour for the
                    // player's team and 0 for the others; stages not yet played use 41727.
                    if (currentRound > 6 - stage)
                    {
                        if (stage == 1)
                        {
                            if (bracketSlots[ 28 + side] == sideSlots[ 0])
                            {
                                canvasGraphics.setColor(12583167);
                            }
                            else
                            {
                                canvasGraphics.setColor(0);
                            }
                        }
                        else if (bracketSlots[ (4 - stage) * (10 - 2 * (4 - stage)) * 2 + side * bitMasks[ stage - 1] + branch / 2] == sideSlots[ 0])
                        {
                            canvasGraphics.setColor(12583167);
                        }
                        else
                        {
                            canvasGraphics.setColor(0);
                        }
                    }
                    else
                    {
                        canvasGraphics.setColor(41727);
                    }
                    // toY uses the parent stage's bitMasks entries and branch / 4, so the two
                    // branches that feed one slot share the same toY.
                    int fromY = 8 * (bitMasks[ 4 - stage] - 1) + branch / 2 * bitMasks[ 4 + (4 - stage)];
                    int toY = 8 * (bitMasks[ 4 - (stage - 1)] - 1) + branch / 2 / 2 * bitMasks[ 4 + (4 - (stage - 1))];
                    for (int thickness = 0; thickness < 2; thickness++)
                    {
                        // The stub starts 35 px inward from the edge and moves a further 10 px
                        // inward for each round after the first.
                        canvasGraphics.drawLine(5 + 166 * side - 35 * sign - 10 * (4 - stage) * sign + 1 * sign, 59 + fromY + thickness * direction,
                                5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign, 59 + fromY + thickness * direction);
                    }
                    // The final stage draws only the horizontal stub, with no vertical connector.
                    if (stage != 1)
                    {
                        // The connector is coloured only if the team in the next-round slot (base
                        // 16 plus the stage offset) is this branch's team and that next round has
                        // been played, meaning the team advanced along this branch.
                        if (bracketSlots[ 16 + (4 - stage) * (10 - 2 * (4 - stage)) + side * bitMasks[ stage - 2] + branch / 2 / 2]
                                == bracketSlots[ (4 - stage) * (10 - 2 * (4 - stage)) * 2 + side * bitMasks[ stage - 1] + branch / 2] && currentRound > 6 - stage + 1)
                        {
                            if (bracketSlots[ 16 + (4 - stage) * (10 - 2 * (4 - stage)) + side * bitMasks[ stage - 2] + branch / 2 / 2] == sideSlots[ 0])
                            {
                                canvasGraphics.setColor(12583167);
                            }
                            else
                            {
                                canvasGraphics.setColor(0);
                            }
                        }
                        else
                        {
                            canvasGraphics.setColor(41727);
                        }
                        for (int thickness = 0; thickness < 2; thickness++)
                        {
                            canvasGraphics.drawLine(5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign + thickness * sign, 59 + fromY,
                                    5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign + thickness * sign, 59 + toY);
                        }
                    }
                }
            }
        }
        // The clip is left at a 20 x 22 area at x 78, bottomBarY, so any drawing after this call
        // is limited to that area.
        canvasGraphics.setClip(78, bottomBarY, 20, 22);
    }

    /**
     * Copies the tournament state into the record buffer.
     */
    private static void packTournament()
    {
        // Layout: 0 currentRound, 1 userSlot, 2 slotCount, 3 to 226 teamStats (32 rows of 7),
        // 227 to 258 bracketSlots, 259 to 322 resultTable, 323 matchLengthIndex, 324 skillLevel, 325 to
        // 356 slotTeams, 357 userEliminated, 358 userResult. That makes 359 bytes, which fits even the
        // 364-byte buffer; the int values are cast to byte, so values above 127 wrap.
        saveRecordBuffer[ 0] = (byte) currentRound;
        saveRecordBuffer[ 1] = (byte) userSlot;
        saveRecordBuffer[ 2] = (byte) slotCount;
        for (int i = 0; i < 32; i++)
        {
            // Each teamStats row must hold at least 7 bytes, and there must be 32 rows.
            System.arraycopy(teamStats[ i], 0, saveRecordBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(bracketSlots, 0, saveRecordBuffer, 227, 32);
        System.arraycopy(resultTable, 0, saveRecordBuffer, 259, 64);
        saveRecordBuffer[ 323] = (byte) matchLengthIndex;
        saveRecordBuffer[ 324] = (byte) skillLevel;
        for (int i = 0; i < 32; i++)
        {
            saveRecordBuffer[ 325 + i] = slotTeams[ i];
        }
        if (userEliminated)
        {
            saveRecordBuffer[ 357] = 1;
        }
        else
        {
            saveRecordBuffer[ 357] = 0;
        }
        saveRecordBuffer[ 358] = userResult;
    }

    /**
     * Restores the tournament state from the record buffer.
     */
    private static void unpackTournament()
    {
        currentRound = saveRecordBuffer[ 0];
        // The stored userSlot also becomes the player's team, sideSlots[0].
        sideSlots[ 0] = userSlot = saveRecordBuffer[ 1];
        slotCount = saveRecordBuffer[ 2];
        for (int i = 0; i < 32; i++)
        {
            System.arraycopy(saveRecordBuffer, 3 + i * 7, teamStats[ i], 0, 7);
        }
        System.arraycopy(saveRecordBuffer, 227, bracketSlots, 0, 32);
        System.arraycopy(saveRecordBuffer, 259, resultTable, 0, 64);
        // timeLimit comes from the matchLengthIndex restored from byte 323; for example, step 1 gives
        // 5 * 60 * 1000 = 300000.
        matchLengthIndex = saveRecordBuffer[ 323];
        timeLimit = timeLimitOptions[ matchLengthIndex] * 60 * 1000;
        skillLevel = saveRecordBuffer[ 324];
        for (int i = 0; i < 32; i++)
        {
            slotTeams[ i] = saveRecordBuffer[ 325 + i];
        }
        // Any stored byte other than 1 reads as false.
        userEliminated = saveRecordBuffer[ 357] == 1;
        userResult = saveRecordBuffer[ 358];
    }

    /**
     * Saves or loads the tournament in the given record store; loading an empty store writes the current state.
     */
    private static void persistTournament(boolean save, String storeName)
    {
        try
        {
            // cupMode 1 uses a 364-byte record and every other mode 1393 bytes. The buffer must
            // exist before pack or unpack writes into it.
            if (cupMode == 1)
            {
                saveRecordBuffer = new byte[ 364];
            }
            else
            {
                saveRecordBuffer = new byte[ 1393];
            }
            // The second argument creates the store if it does not exist.
            saveStore = RecordStore.openRecordStore(storeName, true);
            if (save)
            {
                packTournament();
                // Saving overwrites record 1, so the store must already hold it. Otherwise
                // RecordStore throws, the exception is printed and nothing is written.
                saveStore.setRecord(1, saveRecordBuffer, 0, saveRecordBuffer.length);
            }
            else if (saveStore.getNumRecords() > 0)
            {
                saveStore.getRecord(1, saveRecordBuffer, 0);
                unpackTournament();
            }
            else
            {
                // On the first load the store is empty, so the current state is written as record
                // 1.
                packTournament();
                saveStore.addRecord(saveRecordBuffer, 0, saveRecordBuffer.length);
            }
            saveStore.closeRecordStore();
            // Releases the buffer so its memory can be reclaimed between saves.
            saveRecordBuffer = null;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the pairings of the current round and finds the player's opponent.
     */
    private static void findRoundMatches()
    {
        // Pairs are stored four bytes apart: home at 4n and away at 4n + 1.
        for (int i = 0; i < slotCount * 2; i++)
        {
            resultTable[ i] = -1;
        }
        int count = 0;
        for (byte home = 0; home < slotCount; home++)
        {
            for (byte away = 0; away < slotCount; away++)
            {
                // A pair plays in this round when its fixtureRounds entry equals currentRound; the
                // scan is ordered home-major, so matches come out in that order.
                if (fixtureRounds[ home][ away] == currentRound)
                {
                    resultTable[ 4 * count] = home;
                    resultTable[ 4 * count + 1] = away;
                    // Whichever side of the pair equals the player's team, the other side becomes
                    // sideSlots[1].
                    if (resultTable[ count * 4] == sideSlots[ 0])
                    {
                        sideSlots[ 1] = resultTable[ count * 4 + 1];
                    }
                    else if (resultTable[ count * 4 + 1] == sideSlots[ 0])
                    {
                        sideSlots[ 1] = resultTable[ count * 4];
                    }
                    count++;
                }
            }
        }
        // Passes the opponent's slotTeams entry to loadTeam for side 1.
        loadTeam(1, slotTeams[ sideSlots[ 1]], 0);
    }

    /**
     * Plays out the matches of the current round and adds up results and points.
     */
    private static void scoreRound()
    {
        resultCount = 0;
        for (int home = 0; home < slotCount; home++)
        {
            for (int away = 0; away < slotCount; away++)
            {
                if (fixtureRounds[ home][ away] == currentRound)
                {
                    // Column 1 holds points, and columns 2, 3 and 4 count wins, draws and losses.
                    // A result of 3 adds to home[2] and away[4], a result of 2 to [3] on both
                    // sides, and a result of 1 to home[4] and away[2].
                    byte result = playFixture(home, away);
                    teamStats[ home][ 5 - result]++;
                    teamStats[ away][ 1 + result]++;
                    // Points: 3 means a home win (3 points), 2 a draw (1 each), and any other
                    // value gives the away team 3.
                    if (result == 3)
                    {
                        teamStats[ home][ 1] += 3;
                    }
                    else if (result == 2)
                    {
                        teamStats[ home][ 1]++;
                        teamStats[ away][ 1]++;
                    }
                    else
                    {
                        teamStats[ away][ 1] += 3;
                    }
                }
            }
        }
    }

    /**
     * Copies the settings into the persist buffer.
     */
    private static void packSettings()
    {
        // When loadProgress is 120, offsets 0 to 231 keep whatever the buffer already holds, so
        // only the later fields are refreshed.
        if (loadProgress != 120)
        {
            for (int i = 0; i < 216; i++)
            {
                stateData[ i] = teamRecords[ i];
            }
            // Layout: 0 to 215 teamRecords, 216 saveCursor, 217 to 230 keyMap, 231 matchesPlayed,
            // 232 hints, 233 levelSetting, 234 sidesPicked.
            stateData[ 216] = (byte) saveCursor;
            System.arraycopy(keyMap, 0, stateData, 217, 14);
            stateData[ 231] = (byte) matchesPlayed;
        }
        stateData[ 232] = (byte) (soundToggle ? 1 : 0);
        stateData[ 233] = (byte) levelSetting;
        stateData[ 234] = (byte) sidesPicked;
        // choices are copied from offset 230, and storyChapter goes one byte past the position where
        // the choices end.
        System.arraycopy(choices, 0, stateData, 230, choices.length);
        stateData[ 230 + choices.length + 1] = storyChapter;
        // photoUnlocked takes 243 to 260, costumeCount 261 and costumeIndex 262.
        System.arraycopy(photoUnlocked, 0, stateData, 243, 18);
        stateData[ 262] = costumeIndex;
        stateData[ 261] = costumeCount;
    }

    /**
     * Restores the settings from the persist buffer.
     */
    private static void unpackSettings()
    {
        for (int i = 0; i < 216; i++)
        {
            teamRecords[ i] = stateData[ i];
        }
        saveCursor = stateData[ 216];
        System.arraycopy(stateData, 217, keyMap, 0, 14);
        matchesPlayed = stateData[ 231];
        // Any stored byte other than 1 turns hints off.
        soundToggle = stateData[ 232] == 1;
        levelSetting = stateData[ 233];
        sidesPicked = stateData[ 234];
        System.arraycopy(stateData, 230, choices, 0, choices.length);
        storyChapter = stateData[ 230 + choices.length + 1];
        System.arraycopy(stateData, 243, photoUnlocked, 0, 18);
        costumeIndex = stateData[ 262];
        costumeCount = stateData[ 261];
    }

    /**
     * Saves or loads the settings record (record 1) in a fixed store name. Saving adds the record
     * when the store is empty and overwrites it otherwise. Loading reads it into stateData,
     * which must be large enough, or writes the current settings when none exist yet. Failures are
     * printed and ignored.
     */
    private static void persistGame(boolean save)
    {
        try
        {
            if (save)
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                packSettings();
                if (saveStore.getNumRecords() == 0)
                {
                    saveStore.addRecord(stateData, 0, stateData.length);
                }
                else
                {
                    saveStore.setRecord(1, stateData, 0, stateData.length);
                }
            }
            else
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                if (saveStore.getNumRecords() > 0)
                {
                    saveStore.getRecord(1, stateData, 0);
                    unpackSettings();
                }
                else
                {
                    packSettings();
                    saveStore.addRecord(stateData, 0, stateData.length);
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the platform when the canvas is hidden. canvasHidden makes run yield without painting,
     * and clearing heldKeys stops keys held at that moment from staying pressed.
     */
    protected final void hideNotify()
    {
        canvasHidden = true;
        heldKeys = 0;

        // A match in progress is left for main-menu screen 3 with matchPaused on.
        if (gameState == 4)
        {
            setState(2);
            setScreen(3);
            matchPaused = true;
        }
        else if (gameState == 2 && currentScreen == 50)
        {
            isAnimating = false;
            setScreen(50);
        }

        try
        {
            // Saves everything while hidden; a failure is printed and the rest of hideNotify still
            // runs.
            stopCurrentTrack();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        System.gc();
    }

    protected final void showNotify()
    {
        canvasHidden = false;
        // screenDirty and replayRedrawPending are raised so the next frames treat the screen as returned from
        // hiding.
        screenDirty = true;
        if (gameState == 2 && currentScreen == 124 && menuCursor == 0)
        {
            menuCursor = 1;
        }
        // && binds tighter than ||, so this reads as (gameState 2 on screen 3) or gameState 9.
        if (gameState == 2 && currentScreen == 3 || gameState == 9)
        {
            menuCursor = 0;
        }
        replayRedrawPending = true;
        System.gc();
    }

    public final void run()
    {
        long last = 0;
        while (running)
        {
            // While hidden, the thread only yields, so paint never runs.
            if (canvasHidden)
            {
                Thread.yield();
                continue;
            }

            // One frame every 65 ms
            while (System.currentTimeMillis() >= last && System.currentTimeMillis() < last + 65)
            {
                Thread.yield();
            }
            // The timestamp is taken after the wait and before painting, so a paint slower than 65
            // ms starts the next frame at once. The wait also ends if the clock moves backwards
            // past last.
            last = System.currentTimeMillis();
            repaint();
            // serviceRepaints makes the paint run before the next tick.
            serviceRepaints();
            loopFrameCount++;
        }
        // Runs once running is cleared, which shutdown does.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance = null;
    }

    /**
     * Saves with errors ignored, then clears running so run ends and destroys the application.
     */
    private static void shutdown()
    {
        try
        {
            stopCurrentTrack();
        } catch (Exception ex)
        {
        }
        running = false;
    }

    public static void setState(int state)
    {
        gameState = state;
        // Resetting frame restarts the frame-keyed loaders and animations of the new state.
        stateFrame = 0;
        if (state == 6)
        {
            // Pick three different random values, never 13
            for (int i = 0; i < 3; )
            {
                int k;

                // Draws again whenever 13 comes back, so 13 never enters softKeyLabels.
                for (; (k = randomRange(0, 17)) == 13;);

                int j;

                // Scans the values chosen so far; i only advances when k is new, so the three
                // entries stay distinct.
                for (j = 0; j < i && softKeyLabels[ j] != k; j++);
                if (j == i)
                {
                    softKeyLabels[ i++] = k;
                }
            }
        }
        else if (state == 10)
        {
            if (loadingImage != null)
            {
                loadingImage = null;
            }
        }
    }

    private static final void clearScreen(int color)
    {
        // The full-screen clip is set first so the fill covers the whole screen whatever clip was
        // left before.
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        canvasGraphics.setColor(color);
        canvasGraphics.fillRect(0, 0, 176, screenHeight);
    }

    private static void loadBodyPart(int index)
    {
        try
        {
            // The previous sheet is cleared and released before the new one is loaded, so the two
            // never sit in memory together.
            if (Sprite.sheets[0] != null)
            {
                Sprite.sheets[0].clear();
                Sprite.sheets[0] = null;
                releaseResources();
                System.gc();
            }
            Sprite.sheets[0] = new AnimSheet();
            Sprite.sheets[0].load("/body" + index + ".pbg");
            Sprite.sheets[0].decodeFrames(0, 6);
            System.gc();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts effect animation id only while effectIdle is set. ids 0 to 3 and 5 get effectLoopsLeft
     * 9, id 4 gets 1, and other ids keep the old timer. Clearing effectIdle lets the match
     * frame play the effect.
     */
    final static void startEffect(byte id)
    {
        if (effectIdle)
        {
            Car.actionEffect.setAnim(id, true);
            switch (id)
            {
                case 0:
                    effectLoopsLeft = 9;
                    break;
                case 1:
                    effectLoopsLeft = 9;
                    break;
                case 2:
                    effectLoopsLeft = 9;
                    break;
                case 3:
                    effectLoopsLeft = 9;
                    break;
                case 4:
                    effectLoopsLeft = 1;
                    break;
                case 5:
                    effectLoopsLeft = 9;
                    break;
            }
            effectIdle = false;
        }
    }

    protected final void paint(Graphics g)
    {
        // A paint that arrives while one is still running is skipped; painting is cleared again
        // at the end.
        if (painting)
        {
            return;
        }
        painting = true;
        canvasGraphics = g;

        updateKeys();

        switch (gameState)
        {
            case 1: // Loading
                clearScreen(0xffffff);
                // Frame 0 loads the logo and the settings; later frames show progress and run one
                // loader step each.
                if (stateFrame == 0)
                {
                    try
                    {
                        startupLogoImage = Image.createImage("/logo.png");
                        g.drawImage(startupLogoImage, 88, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        persistGame(false);
                        System.gc();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    g.drawImage(startupLogoImage, 88, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    drawProgress(150, stateFrame, 44);
                    loadStartupAssets();
                }
                break;

            case 2:
                drawScreen();
                break;

            case 3:
                // resetMatch runs once, and the match state follows on the next frame.
                resetMatch();
                setState(4);
                break;

            case 4: // Match
                // Counts match frames rather than clock time; Match.stageStartTick is compared
                // against this count.
                frameTicks++;
                // With both keys down, the rest of the match frame is skipped and nothing is
                // drawn.
                if (loaded && saving)
                {
                    break;
                }
                // Key mask 8192 leaves the match, except while Match.mode is 9 or phase 1 is at
                // step 0.
                if (wasPressed(8192) && Match.mode != 9 && (Match.mode != 1 || Match.modePhase != 0))
                {
                    if (gameMode == 6)
                    {
                        Match.showingStageMessage = false;
                        // In mode 6, mainMenuChoice below 2 restarts a normal match through state 3;
                        // otherwise play moves to the next level with nextScreen 101, paused.
                        if (mainMenuChoice < 2)
                        {
                            gameMode = 0;
                            setState(3);
                        }
                        else
                        {
                            leaveMatch();
                            nextScreen = 101;
                            Match.showingStageMessage = true;
                        }
                    }
                    else
                    {
                        setState(2);
                        setScreen(3);
                        matchPaused = true;
                    }
                }
                if (gameMode == 6 && !Match.showingStageMessage && wasPressed(4096))
                {
                    Match.showingStageMessage = true;
                }

                // Mode 6 advances Match by itself during phase 0, phase 1, or phase 2 at step 3.
                if (!Match.showingStageMessage && gameMode == 6 && (Match.mode == 0 || Match.mode == 2 && Match.modePhase == 3 || Match.mode == 1))
                {
                    Match.updateStage();
                }

                if (Match.showingStageMessage && gameState != 5)
                {
                    // Unpausing needs key 256 and a frame count past Match.stageStartTick, so an
                    // early key press is ignored.
                    if (frameTicks > Match.stageStartTick && wasPressed(256))
                    {
                        Match.showingStageMessage = false;
                    }
                    drawViewport(cameraX, cameraY);
                    drawScene();
                    drawStageMessage();
                }
                else
                {
                    updateClock();
                    updateAll();
                    updatePan(false);

                    drawViewport(cameraX, cameraY);

                    sceneAnimating = true;
                    drawScene();
                    sceneAnimating = false;
                    drawOverlay();

                    if (Match.mode == 0 || Match.mode == 1 || Match.mode == 2 || Match.modePhase > 3 || Match.modeTicks >= 10010)
                    {
                        Car.focusMarker.drawWithTarget(g, cameraX, cameraY, Player.focusPlayer);
                        if (hintsEnabled && Match.mode != 8)
                        {
                            Car.passMarker.drawWithTarget(g, cameraX, cameraY, Match.passReceiver);
                        }
                    }
                    drawKickBars();

                    // Each update where the effect finishes takes one off effectLoopsLeft. At 0
                    // effectIdle is set again, so id 4 plays one cycle and the others nine.
                    if (!effectIdle)
                    {
                        Car.actionEffect.onScreen = true;
                        Car.actionEffect.advanceFrame();
                        if (Car.actionEffect.animEnded)
                        {
                            effectLoopsLeft--;
                            if (effectLoopsLeft <= 0)
                            {
                                effectIdle = true;
                            }
                        }
                        if (effectLoopsLeft >= 0 && !effectIdle)
                        {
                            Car.actionEffect.draw(g, -20, -20);
                        }
                    }
                }
                break;

            case 5:
                loadMenuAssets();
                drawLoading();
                break;

            case 6:
                loadMatchAssets();
                drawMatchLoading();
                break;

            case 8: // Press-a-key screen
                g.drawImage(titleImage, 0, 0, 0);
                // The prompt shows on 10 of every 20 frames.
                if ((stateFrame % 20) < 10)
                {
                    drawText(g, strings[ 115], 88, (screenHeight >> 1) + 40, 1, 1, 2);
                }
                if (wasPressed(256))
                {
                    setState(2);
                    setScreen(nextScreen);
                    titleImage = null;
                    System.gc();
                    try
                    {
                        // Holds the paint thread for 200 ms after leaving the splash screen.
                        Thread.sleep(200);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;

            case 9: // Two-option question before the game starts
                g.setClip(0, 0, 176, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, screenHeight);
                g.setColor(0xffffff);
                drawLines(strings[ 157], 88, 70, 8, 1, 2, -1);
                drawText(g, strings[ 86], 88, 107, 1, 1, menuCursor == 0 ? 2 : 3);
                drawText(g, strings[ 87], 88, 122, 1, 1, menuCursor == 1 ? 2 : 3);
                g.setColor(0xF03535);
                if (menuCursor == 0)
                {
                    g.fillRect(73, 114, underlineWidth, 2);
                }
                else
                {
                    g.fillRect(73, 129, underlineWidth, 2);
                }
                // After a toggle, underlineWidth grows 8 per frame up to underlineMaxWidth: 2, 10, 18, 26, then
                // clamped at 30.
                if (underlineWidth < underlineMaxWidth)
                {
                    underlineWidth += 8;
                    underlineWidth = Math.min(underlineWidth, underlineMaxWidth);
                }
                drawText(g, strings[ 6], 171, screenHeight - 11 + 4, 1, 2, 2);
                if (wasPressed(17))
                {
                    menuCursor = 1 - menuCursor;
                    underlineMaxWidth = 30;
                    underlineWidth = 2;
                }
                if (wasPressed(8448))
                {
                    // The first option sets soundOn; then the splash state follows with music
                    // 8.
                    soundOn = menuCursor == 0;
                    setState(8);
                    playTrack(8);
                    menuTunePending = false;
                }
                break;

            case 10:
                drawStory(g);
                handleInput();
                break;
            case 11:
                paintPhoto(g);
                break;
            case 12:
                releaseResources();
                // A fresh six-actor pool replaces the previous one before the photos load, and the
                // photo screen follows.
                Car.photoActors = new Car[6];
                loadPhotos(photoIndex);
                setState(11);
                break;
        }
        stateFrame++;

        if (matchPaused)
        {
            // Advances the animation tick of all 11 players on both teams once per frame.
            for (int i = 0; i < 11; i++)
            {
                Match.teamA.actors[ i].animTick++;
                Match.teamB.actors[ i].animTick++;
            }
        }
        painting = false;
    }

    /**
     * Loads the startup data, one step every other frame.
     */
    private static void loadStartupAssets()
    {
        try
        {
            // paint enters here from frame 1, so the odd frames 1 to 13 do the work and the rest
            // take the default branch.
            switch (stateFrame)
            {
                case 1:
                    loadDecodedTable();
                    break;
                case 3:
                    loadGameData();
                    break;
                case 5:
                    // Reads the 977-byte /ray table and loads entry 3 from it here; the menu
                    // loader reads the other entries.
                    byte table[] = new byte[ 977];
                    readResource("/ray", table);
                    readTableEntry(table, 3);
                    loadSounds();
                    break;
                case 7:
                    persistGame(false);
                    resetCup();
                    break;
                case 9:
                    titleImage = Image.createImage(strings[ 193]);
                    break;
                case 11:
                    // The palette buffers are needed only while the two images are unpacked and
                    // are released straight after.
                    decodeBuffer = new int[ 4290];
                    paletteTable = new int[4][256];
                    fontImages[ 0] = loadPackedImage(strings[ 183], 0);
                    fontImages[ 4] = loadPackedImage(strings[ 184], 0);
                    decodeBuffer = null;
                    paletteTable = null;
                    break;
                case 13:
                    setState(5);
                    break;
                // Frames without a step run the garbage collector and sleep 200 ms, which holds up
                // the whole paint loop.
                default:
                    System.gc();
                    Thread.sleep(200);
                    break;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the menu's images and tables, one step every other frame.
     */
    private static void loadMenuAssets()
    {
        try
        {
            switch (stateFrame)
            {
                case 1:
                    releaseResources();
                    break;
                case 3:
                    loadingImage = Image.createImage("/m0.png");
                    break;
                case 5:
                    paletteTable = new int[4][256];
                    break;
                case 7:
                    loadDatabase();
                    break;
                case 9:
                // These frames do no work and, unlike the default branch, do not sleep.
                case 17:
                case 23:
                    break;
                case 11:
                    decodeBuffer = new int[ 9620];
                    fontImages[ 1] = loadPackedImage(strings[ 183], 1);
                    fontImages[ 2] = loadPackedImage(strings[ 183], 2);
                    badgesImage = loadPackedImage(strings[ 182], 0);
                    smallIconsImage = loadPackedImage(strings[ 190], 0);
                    break;
                case 13:
                    menuBarImage = Image.createImage(strings[ 191]);
                    break;
                case 15:
                    fontImages[ 5] = loadPackedImage(strings[ 184], 1);
                    fontImages[ 6] = loadPackedImage(strings[ 184], 2);
                    fontImages[ 7] = loadPackedImage(strings[ 184], 3);
                    gaugeImage = loadPackedImage(strings[ 187], 0);
                    break;
                case 19:
                    portraitImage = loadPackedImage(strings[ 189], 0);
                    break;
                case 21:
                    borderImage = loadPackedImage(strings[ 188], 0);
                    break;
                case 25:
                    // Frees the unpacking buffer once the last packed image has been loaded.
                    decodeBuffer = null;
                    break;
                case 27:
                    byte table[] = new byte[ 977];
                    readResource("/ray", table);
                    for (int i = 0; i < 5; i++)
                    {
                        if (i == 3)
                        {
                            // Entry 3 was already read during startup, so it is skipped here.
                            continue;
                        }
                        Engine.readTableEntry(table, i);
                    }
                    break;
                case 29:
                    gameMode = 0;
                    loadBackingTrack();
                    break;
                case 31:
                    matchPaused = false;
                    // The first load after start goes on to the two-option question (state 9) and frees
                    // the logo. Otherwise the menu opens on nextScreen.
                    if (startupLoading)
                    {
                        setState(9);
                        startupLoading = false;
                        startupLogoImage = null;
                        System.gc();
                    }
                    else
                    {
                        setState(2);
                        setScreen(nextScreen);
                    }
                    break;
                default:
                    System.gc();
                    Thread.sleep(200);
                    break;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

/*
 * Holds the game's shared static state and screen logic on a MIDP canvas. It loads the packed
 * resource file "/bo" in a fixed sequence (strings, script block, actors, sprites), with each
 * reader consuming its part of one shared stream. It also decodes run-length palette images into
 * the reused decodeBuffer, and loadMatchAssets loads or frees one resource group per value of
 * frame. Menu screens run as a state machine keyed by currentScreen: updateState reads keys and calls
 * setScreen, which resets the per-screen cursor and scroll fields before the next screen takes
 * input. Tournament pairings come from userSlot, currentRound, slotTeams, bracketSlots and
 * teamRecords.
 */

    /**
     * Drops references to the large images, buffers and sprite data so the collector can reclaim
     * them. It then runs System.gc and sleeps 200 ms to give the collector time before the next
     * allocation. Any exception is printed and swallowed, so a partial release leaves the
     * remaining fields untouched.
     */
    private static void releaseResources() {
    	try {
	        lineBreaks = null;
	        borderImage = null;
	        portraitImage = null;
	        decodeBuffer = null;
	        offscreenImage = null;
	        offscreenGraphics = null;
	        backImage = null;
	        database = null;
	    	// The image cache is cleared while Sprite.current still points to its owner; the
	    	// reference is cleared just after.
	    	if(Sprite.current != null) Sprite.current.clearImageCache();
	    	Sprite.current = null;
	    	Car.actionEffect = null;
	        digitsImage = null;
	        sideBadgesImage = null;
	        sideIconsImage = null;
	        Sprite.palettes = null;
	        replayRing = null;   
			// Walks indices 0 to 9, so Sprite.sheets must have at least ten slots. Each set is
			// cleared before its reference is dropped.
			for(int i=0;i<=9;i++)
				if(Sprite.sheets[i] != null)
				{
					Sprite.sheets[i].clear();
					Sprite.sheets[i] = null;
				}
			loadingImage = null;
			System.gc();
			Thread.sleep(200);
    	}catch(Exception ex) {ex.printStackTrace();}
	}
	
    /**
     * Loads or frees the resource group for the current value of frame, one group per call, so a
     * caller stepping frame through its values spreads the loading over several calls. Exceptions
     * from any resource read are printed and swallowed.
     */
    @SuppressWarnings("static-access")
    private static void loadMatchAssets()
    {
    	try{
        System.gc();
        switch(stateFrame)
        {
        // The board images are freed first and the collector runs between the two sprite loads,
        // keeping peak memory lower. Sprite.current must point to sprites[0] before the palettes
        // are built.
        case 3:
            buildSideIcons();
            badgesImage = null;
            smallIconsImage = null;
            Sprite.sprites[0].load("/pl");
            Sprite.current = Sprite.sprites[0];
            Sprite.palettes = new int[6][32];
            Sprite.initPalettes();
            System.gc();
            Sprite.sprites[1].load("/g");
            break;
        // Sets up a single actor on sprite 12 at tile (15, 25) with a matching camera offset. It
        // starts inactive on animation 0.
        case 15:
            loadBodyPart(costumeIndex);
            Car.actionEffect = new Car();
            Car.actionEffect.spriteIndex = 12;
            Car.actionEffect.m_sprite = Sprite.sprites[12];
            Car.actionEffect.kind = 1;
            Car.actionEffect.onScreen = false;
            Car.actionEffect.m_posX = 15;
            Car.actionEffect.m_posY = 25;
            Car.actionEffect.m_screenX = 15;
            Car.actionEffect.m_screenY = 25;
            Car.actionEffect.setAnim(0,true);
            break;
        case 43:
            // Copies both players' team indexes into teamANumber and teamBNumber before applying
            // them. Phase 6 is forced only when both matchesPlayed and mainMenuChoice are below 1.
            teamANumber = Match.teamA.teamNo;
            teamBNumber = Match.teamB.teamNo;
            Match.teamA.loadTeamData(teamANumber);
            Match.teamB.loadTeamData(teamBNumber);
            if (matchesPlayed < 1 && mainMenuChoice < 1) {
               gameMode = 6;
               Match.difficulty = matchesPlayed;
            }
            setState(3);
            break;
        case 25:
    	    // Decodes using whatever decodeBuffer an earlier frame allocated and then frees it,
    	    // so this step depends on that earlier allocation being large enough.
    	    borderImage = loadPackedImage(strings[188], 0);
    	    decodeBuffer = null;
    	    break;
        case 29:
        	decodeBuffer = new int[1800]; //width*height
        	portraitImage = loadPackedImage(strings[189], 0);
        	break;
        case 35:
            // One 980-int buffer is reused to decode the same packed image three times with
            // palettes 1, 2 and 3. It is freed once all three are built.
            decodeBuffer = new int[980];
            fontImages[5] = loadPackedImage(strings[184],1);
            fontImages[6] = loadPackedImage(strings[184],2);
            fontImages[7] = loadPackedImage(strings[184],3);
            decodeBuffer = null;
            break;
        case 17:
            replayRing = new short[2580];
            break;
        case 9:
    	    decodeBuffer = new int[490]; //width*height
        	digitsImage = loadPackedImage("/fi",0);
    	    break;
        case 7:
            backImage = Image.createImage("/f1.bin");
            createBuffer();
            break;
        case 27:
            // Runs only after the sprite set chosen in frame 3 is current. The collector runs
            // immediately afterward because the cache can be large.
            Sprite.current.buildImageCache();
            System.gc();
            break;
        case 21: case 39:
        case 37:
        case 23:
        case 19: case 31:
        case 11: case 13:
        case 41:
        case 5:
        	break;
        // Frees every resource group and then resets the screen state.
        case 1:
        	releaseResources();
            stopBackingTrack();
          break;
        case 33:
            decodeBuffer = null;
            break;
        default:
        	System.gc();
			Thread.sleep(200);
        }
    	}catch(Exception ex) {ex.printStackTrace();}
    }
	
    /**
     * Decodes a packed RGB image from a resource into decodeBuffer. The header gives width,
     * height, a bit count and a set of palettes. Each pixel byte then carries a palette index in
     * its low flag bits and a run length in the high bits. The whole result is built from the one
     * shared buffer, so decodeBuffer must hold at least w * h ints.
     */
    private static Image loadPackedImage(String filename, int index) throws Exception {
        DataInputStream input;
        (input = new DataInputStream(filename.getClass().getResourceAsStream(filename))).skipBytes(4);
        // read header
        int w = input.readUnsignedShort();
        int h = input.readUnsignedShort();
        input.skipBytes(1);
        int indexBits = input.readUnsignedByte();
        // Additive operators bind tighter than shift, so this is 255 >> (8 - flag). For flag = 3
        // that gives 255 >> 5 = 7, a mask for the low three bits.
        int indexMask = 255 >> 8 - indexBits;
        input.readInt();
        int paletteCount = input.readUnsignedByte();
        int colorsPerPalette = input.readUnsignedByte();
        // In game state 5 the existing paletteTable is reused rather than reallocated, so it must
        // already exist with at least paletteCount rows of colorsPerPalette entries.
        if(gameState !=5) paletteTable = new int[paletteCount][];
        for (int j = 0; j < paletteCount; j++) {
			if(gameState !=5) paletteTable[j] = new int[colorsPerPalette];
            for (int i = 0; i < colorsPerPalette; i++) {
				int argb;
				// Any color whose alpha byte is zero is stored as 0, so all fully transparent
				// pixels come out identical.
				if(((argb = input.readInt()) & 0xFF000000) == 0) argb = 0;
				paletteTable[j][i] = argb;
            }
		}
        // decode pixels
        for (int pixel = 0, pixelCount = w * h; pixel < pixelCount; ) {
            int packedByte = input.readUnsignedByte() & 255;
            int runLength = (packedByte >> indexBits) + 1;
            int color = paletteTable[index][packedByte & indexMask];
			int runEnd = pixel + runLength;
			while (pixel < runEnd)
                decodeBuffer[pixel++] = color;
        }
        // The palette table is kept only in game states 5 and 6, where a following decode can
        // reuse it. Otherwise it is released here.
        if(gameState !=5 && gameState!=6) paletteTable = null;
        input.close();
        return Image.createRGBImage(decodeBuffer, w, h, true);
    }

    /**
     * The readers share one sequential stream, so their order is fixed: each one starts exactly
     * where the previous one stopped. Any exception stops the remaining steps, leaving their data
     * at its old value.
     */
    private static void loadGameData() {
        try {
            DataInputStream stream;
            // A leading count of 4-byte entries is read and the whole table is skipped unread.
            int headerSize = (stream = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"))).readUnsignedShort() * 4;
            stream.skipBytes(headerSize);
            loadStrings(stream);
            loadPitchMap(stream);
            loadPitchObjects(stream);
            loadSprites(stream);
            stream.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reads a count, skips a 4-byte-per-entry table, then reads that many UTF strings. The old
     * array is dropped before the new one is allocated.
     */
    private static void loadStrings(DataInputStream input) throws Exception {
        int count = input.readUnsignedShort();
        input.skipBytes(count * 4);
        strings = null;
        strings = new String[count];
        for (int indx = 0; indx < count; indx++) {
            strings[indx] = input.readUTF();
        }
    }

    private static void loadPitchMap(DataInputStream input) throws Exception {
        // An offset table of count * 4 bytes is read. The first integer in it, minus the 12 bytes
        // skipped next, gives the size of the tile map block.
        byte[] bytes = new byte[input.readUnsignedShort() * 4];
        input.readFully(bytes);
        input.skip(12);
        pitchTileMap = new byte[readInt(bytes, 0) - 12];
        input.readFully(pitchTileMap);
        cameraMaxX = 2127;
        // With the default screenHeight of 204 this is 816 - 204 - 1 = 611.
        cameraMaxY = 816 - screenHeight - 1;
    }

    private static void loadPitchObjects(DataInputStream input) throws Exception {
        int skip = input.readUnsignedShort() * 4;
        input.skipBytes(skip);
        // Actor data must be read before the sprites, because loadSprites links each actor to
        // its sprite by index.
        Car.loadObjects(input);
    }

    /**
     * Builds one Sprite per entry, tagging each with its position as spriteIndex. It then resolves
     * every actor's sprite from its spriteIndex and restarts that actor's current animation. This
     * only works once Car.loadObjects has run on the same stream.
     */
    private static void loadSprites(DataInputStream input) throws Exception {
        int count = input.readUnsignedShort();
        Sprite.sprites = new Sprite[count];
        for (int indx = 0; indx < count; indx++) {
            // Each entry starts with a 2-byte field that is skipped.
            input.skipBytes(2);
            Sprite.sprites[indx] = new Sprite();
            Sprite.sprites[indx].spriteIndex = indx;
            Sprite.sprites[indx].read(input);
        }
        for (int indx = 0; indx < Car.objectCount; indx++) {
            Car.objects[indx].m_sprite = Sprite.sprites[Car.objects[indx].spriteIndex];
            Car.objects[indx].setAnim(Car.objects[indx].m_animID,true);
        }
    }

    /**
     * Extracts fixed-layout tables from a raw record. Key 4 fills lineBreaks and key 3 fills
     * glyphWidths; every other key is ignored.
     */
    private static void readTableEntry(byte[] table, int key) {
        if (key == 4) {
            lineBreaks = new short[8][];
            for (int indx = 0; indx < 8; indx++) {
                lineBreaks[indx] = new short[2];
                // Eight pairs of shorts start at offset 93, 4 bytes apart, so the last pair is at
                // offsets 121 and 123.
                lineBreaks[indx][0] = readShort(table, 93 + indx * 4);
                lineBreaks[indx][1] = readShort(table, 93 + indx * 4 + 2);
            }
        } else if (key == 3) {
            glyphWidths = new byte[2][];
            glyphWidths[0] = new byte[39];
            glyphWidths[1] = new byte[52];
            for (int indx = 0; indx < glyphWidths[0].length; indx++) {
                // Row 0 copies value[1..39] and row 1 copies value[41..92], so byte 40 is skipped.
                glyphWidths[0][indx] = table[1 + indx];
            }
            for (int indx = 0; indx < glyphWidths[1].length; indx++) {
                glyphWidths[1][indx] = table[41 + indx];
            }
        }
    }

    /**
     * Runs one input step for the screen named by currentScreen. It tests the key masks through
     * wasPressed, updates the cursor and tournament fields, and moves to the next screen through
     * setScreen or setState. Most branches return right after a transition so that no other key
     * test runs against the new screen.
     */
    private static void updateState() {
        switch (currentScreen) {
        case 103:
            if (wasPressed(8448)) {
                screenDirty = true;
                // In cup mode the first pick ends selection: the board is shuffled and the team
                // under the cursor is located among the slotCount slotTeams entries.
                if (cupMode == 1 && sidesPicked == 0) {
                    shuffle(true,slotCount);
                    int found = 0;
                    for (int idx = 0; idx < slotCount; idx++) {
                        if (slotTeams[idx] == teamCursor) {
                            sideSlots[0] = idx;
                            userSlot = idx;
                            found = 1;
                            break;
                        }
                    }
                    // When no slot holds the cursor's team, placePlayerTeam is asked to place it.
                    if (found == 0) {
                        placePlayerTeam((byte)teamCursor, false);
                    }
                    // Positions come in groups of four, so the row is userSlot >> 2: position 9
                    // is in row 2.
                    userGroup = userSlot >> 2;
                    setScreen(113);
                    return;
                }
                // sidesPicked counts the sides already chosen, from 0 to 2.
                sideSlots[sidesPicked] = teamCursor;
                if (sidesPicked == 0) {
                    sidesPicked++;
                    sideSlots[1] = teamCursor;
                    loadTeam(sidesPicked, sideSlots[1],0);
                } else if (loadedSlots[0] == loadedSlots[1]) {
                    loadTeam(1, sideSlots[1],1);
                }
            } else if (wasPressed(4096)) {
                screenDirty = true;
                if (sidesPicked > 0) {
                    sidesPicked--;
                    loadTeam(sidesPicked, teamCursor,0);
                } else {
                    setScreen(101);
                }
            }
            // Cursor movement is allowed only while fewer than two sides are picked. The masks for
            // 4 and 64 move a whole row of 8, and the masks for 1 and 16 move one slot.
            if (sidesPicked < 2 && wasPressed(85)) {
                screenDirty = true;
                if (wasPressed(4)) {
                    teamCursor += 8;
                } else if (wasPressed(64)) {
                    teamCursor -= 8;
                } else if (wasPressed(1)) {
                    teamCursor--;
                } else if (wasPressed(16)) {
                    teamCursor++;
                }
                // Adding 16 before the modulo keeps negative results in range: slot 3 moved back
                // by 8 gives -5, and (-5 + 16) % 16 = 11.
                teamCursor = (teamCursor + 16) % 16;
                loadTeam(sidesPicked, teamCursor,0);
                sideSlots[sidesPicked] = teamCursor;
                return;
            }
            break;
        case 101:
            loadProgress = 101;
            if (wasPressed(16)) {
                menuCursor = (menuCursor + 1) % 8;
                return;
            }
            if (wasPressed(1)) {
                // The +8 keeps the result non-negative: from 0 this gives (0 - 1 + 8) % 8 = 7.
                menuCursor = (menuCursor - 1 + 8) % 8;
                return;
            }
            if (wasPressed(8448)) {
                mainMenuChoice = menuCursor;
                tutorialActive = false;
                // Entry 0 starts a game straight away with slots 0 and 1 as the two sides. Extra
                // time is allowed only if extraTimeOption is zero.
                if (menuCursor == 0) {
                    tutorialActive = true;
                    storyMatch = false;
                    cupMode = 0;
                    sideSlots[0] = 0;
                    sideSlots[1] = 1;
                    loadTeam(0, sideSlots[0],0);
                    loadTeam(1, sideSlots[1],1);
                    extraTimeAllowed = extraTimeOption == 0;
                    shootOutAllowed = true;
                    if (loadedSlots[0] == loadedSlots[1]) {
                        loadTeam(1, sideSlots[1],1);
                    }
                    setState(6);
                    return;
                }
                if (menuCursor == 1) {
                    cupMode = 0;
                    setScreen(110);
                    return;
                }
                if (menuCursor == 2) {
                    storyMatch = false;
                    training = true;
                    cupMode = 0;
                    // 3 minutes * 60 * 1000 = 180000 ms.
                    timeLimit = timeLimitOptions[0] * 60 * 1000;
                    extraTimeAllowed = true;
                    shootOutAllowed = true;
                    setState(6);
                    return;
                }
                if (menuCursor == 3) {
                    storyMatch = false;
                    cupMode = 1;
                    layoutMode = 1;
                    currentRound = 0;
                    // Cup mode reads its saved state from record store "cup_sav" before the cup
                    // menu opens.
                    persistTournament(false, "cup_sav");
                    setScreen(110);
                    return;
                }
                if (menuCursor == 4) {
                    setState(12);
                    return;
                }
                if (menuCursor == 5) {
                    setScreen(120);
                    return;
                }
                if (menuCursor == 6) {
                    setScreen(119);
                    return;
                }
                if (menuCursor == 7) {
                	quitTarget = 1;
                	setScreen(124);
                	return;
                }
            }
        break;
        // Records the result of a finished match and chooses the next screen, comparing
        // Match.teamA.score with Match.teamB.score.
        case 106:
            if (wasPressed(8448)) {
                if (cupMode == 0) {
                    setScreen(101);
                    // Outside cup mode the counter is chosen by the comparison: offset 0 when
                    // teamA.score is greater, 1 when they are equal, and 2 otherwise.
                    if (Match.teamA.score > Match.teamB.score && teamRecords[3 * sideSlots[0]] < 255) {
                        teamRecords[3 * sideSlots[0]]++;
                    } else if (Match.teamA.score == Match.teamB.score && teamRecords[3 * sideSlots[0] + 1] < 255) {
                        teamRecords[3 * sideSlots[0] + 1]++;
                    } else if (teamRecords[3 * sideSlots[0] + 2] < 255) {
                        teamRecords[3 * sideSlots[0] + 2]++;
                    }
                    if (storyMatch) {
                        if (Match.teamA.score > Match.teamB.score) {
                            storyChapter++;
                        } else {
                            chapterRetry = true;
                        }
                        needsReload = true;
                        setState(10);
                        persistGame(true);
                    }
                } else {
                    // userResult encodes the result as 3, 2 or 1. The counter offset 3 - userResult
                    // then maps it to 0, 1 or 2 in the same layout as the non-cup branch.
                    if (Match.teamA.score > Match.teamB.score) {
                        userResult = 3;
                    } else if (Match.teamA.score == Match.teamB.score) {
                        userResult = 2;
                    } else {
                        userResult = 1;
                    }
                    // The counter belongs to the team at bracket position sideSlots[0]. For team 4
                    // with userResult 3 the index is 3 * 4 + 0 = 12.
                    if (teamRecords[3 * slotTeams[sideSlots[0]] + 3 - userResult] < 255) {
                        teamRecords[3 * slotTeams[sideSlots[0]] + 3 - userResult]++;
                    }
                    if (cupMode == 1) {
                        playCupRound();
                        currentRound++;
                        // With layoutMode 1, round 3 is skipped, so currentRound goes from 2
                        // straight to 4.
                        if (currentRound == 3 && layoutMode == 1) {
                            currentRound++;
                        }
                        // The cup is saved only while rounds remain and the bracket is not marked
                        // done.
                        if (currentRound < 7 && !userEliminated) {
                            persistTournament(true, "cup_sav");
                        }
                    } else {
                        scoreRound();
                        // The league save name carries the layout number, so each layout has its
                        // own record, for example league_sav1.
                        persistTournament(true, new StringBuffer().append("league_sav").append(layoutMode).toString());
                    }
                }
                if (cupMode == 1) {
                    setScreen(115);
                } else {
                    if (storyMatch) {
                        if (Match.teamA.score > Match.teamB.score) {
                            needsReload = true;
                            setState(10);
                        } else {
                            needsReload = true;
                            setState(10);
                        }
                    } else {
                        setScreen(101);
                    }
                }
                persistGame(true);
                return;
            }
            break;
        case 126:
            if (wasPressed(8448)) {
                setScreen(userEliminated ? 112 : 111);
                return;
            }
            if (wasPressed(4)) {
                // slotCount >> 2 is the number of rows of four, so 16 slots give 4 rows to wrap
                // through.
                menuCursor = wrapIndex(++menuCursor, slotCount >> 2);
                return;
            }
            if (wasPressed(64)) {
                menuCursor = wrapIndex(--menuCursor, slotCount >> 2);
            }
            break;
        case 15:
            if (wasPressed(8448)) {
                // Records whether the first of the two options was chosen, then returns to the
                // main menu.
                soundOn = menuCursor == 0;
                setScreen(101);
                return;
            }
            break;
        case 124:
            if (wasPressed(8448)) {
                if (menuCursor == 0) {
                	// When quitTarget is 0 the first option saves and sets nextScreen to 101;
                	// otherwise it calls shutdown.
                	if(quitTarget == 0)
                	{
                		leaveMatch();
	                    nextScreen = 101;
	                    matchPaused = false;                		
                	}
	                else 
	                {
	                	shutdown();
	                }
                } else {
                    // Any other choice returns to screen 3 while matchPaused is set, and to the main
                    // menu otherwise.
                    setScreen(matchPaused ? 3 : 101);
                }
            }
            moveCursor(2);
            break;
        case 114:
            if (wasPressed(8448)) {
                setScreen(116);
                if (cupMode == 1) {
                	listCupFixtures();
                    knockoutStage = currentRound >= 3;
                } else if(imagesLoaded){
                	currentRound = 0;
                    persistTournament(true, new StringBuffer().append("league_sav").append(layoutMode).toString());
                    setScreen(101);
                    imagesLoaded = false;
                }
                else
                {
                    findRoundMatches();
                }
            } else if (wasPressed(4096)) {
                setScreen(101);
            }
            if (cupMode == 1) {
                if (wasPressed(4)) {
                    menuCursor = wrapIndex(++menuCursor, slotCount >> 2);
                    return;
                }
                if (wasPressed(64)) {
                    menuCursor = wrapIndex(--menuCursor, slotCount >> 2);
                    return;
                }
            } else {
                // The league list shows four rows at a time, so the cursor wraps over slotCount -
                // 3 starting rows.
                moveCursor(slotCount - 3);
            }
            break;
        case 110:
            moveCursor(2);
            if (wasPressed(4096)) {
                setScreen(101);
                return;
            }
            if (wasPressed(8448)) {
                if (menuCursor == 0) {
                    // Option 0 starts fresh: storyChapter is reset and every entry of choices is
                    // cleared.
                    storyChapter = 0;
                    for (int idx = 0; idx < choices.length; idx++) {
                        choices[idx] = 0;
                    }
                } else {
                    chapterRetry = true;
                    persistGame(false);
                }
                needsReload = true;
                if (cupMode == 1) {
                    if (menuCursor == 0) {
                        // A new cup always uses 16 slots and opens the team pick on screen 103
                        // with the time limit chosen by matchLengthIndex.
                        slotCount = 16;
                        resetCup();
                        loadProgress = 110;
                        knockoutStage = false;
                        setScreen(103);
                        timeLimit = timeLimitOptions[matchLengthIndex] * 60 * 1000;
                    } else if (currentRound > 0) {
                        // Resuming a cup already past round 0 loads the saved team's slot and goes
                        // straight to the pairing screen.
                        setScreen(111);
                        loadTeam(0, slotTeams[userSlot], 0);
                    }
                } else {
                    cupMode = 0;
                    setState(10);
                }
            }
            break;
        case 115:
            if (wasPressed(8448)) {
                // After the last group round the final group tables (126) come before the pairing.
                if (currentRound == 3 + layoutMode % 2 && cupMode == 1) {
                    setScreen(126);
                    return;
                }
                setScreen(cupMode == 1 ? 111 : 114);
                return;
            }
            break;
        case 116:
            if (wasPressed(4096)) {
                setScreen(114);
                return;
            }
            if (wasPressed(8448)) {
                setState(6);
                return;
            }
            break;
        case 112:
            if (wasPressed(8448)) {
                setScreen(101);
                currentRound = 0;
                resetAnimation();
                creditsRolling = false;
                if (!creditsRolling) {
                    creditsRolling = true;
                    resetAnimation();
                } else {
                    returnToMenu();
                }
            }
            break;
        case 113:
            if (wasPressed(8448)) {
                if (cupMode == 1) {
                    if (currentRound == 7) {
                        if (!creditsRolling) {
                            creditsRolling = true;
                            resetAnimation();
                        } else {
                            finishSeason();
                        }
                        return;
                    }
                    if (currentRound == 3 + layoutMode % 2) {
                        setScreen(111);
                    } else if (currentRound == 0) {
                        setScreen(111);
                    }
                } else if (currentRound != 0) {
                    if (!creditsRolling) {
                        creditsRolling = true;
                        resetAnimation();
                    } else {
                        finishSeason();
                    }
                    return;
                }
                if (!creditsRolling) {
                    decodeBuffer = null;
                    return;
                }
            }
            break;
        case 111:
            // Finds the opponent position opponentSlot for userSlot in the current round. In round
            // 0 the partner is the other member of a pair: 4 pairs with 5 and 5 with 4.
            if (currentRound == 0) {
                opponentSlot = userSlot + (userSlot % 2 == 0 ? 1 : -1);
            } else if (currentRound == 1) {
                // In round 1, the pairs inside a group of four swap: position 1 meets 3 (1 % 4 / 2
                // = 0), and 6 meets 4 (6 % 4 / 2 = 1).
                if (userSlot % 4 / 2 == 0) {
                    opponentSlot = (byte)(userSlot + 2);
                } else {
                    opponentSlot = (byte)(userSlot - 2);
                }
            } else if (currentRound == 2) {
                // In round 2 the position is mirrored within its group of four: 5 becomes 4 + 3 -
                // 1 = 6, and 4 becomes 7.
                opponentSlot = (byte)((userSlot >> 2) * 4 + 3 - userSlot % 4);
            } else if (currentRound < 7) {
                if (userEliminated) {
                    setScreen(112);
                    return;
                }
                // Rounds 3 to 6 search bracketSlots, starting at roundStarts[currentRound - 3] and
                // scanning bitMasks[7 - currentRound] entries, for userSlot. The opponent is
                // the neighbour in the same pair: the next cell after an even offset, and the
                // previous cell after an odd one.
                int idx = 0;
                for (; idx < bitMasks[7 - currentRound] && bracketSlots[roundStarts[currentRound - 3] + idx] != userSlot; idx++);
                opponentSlot = bracketSlots[roundStarts[currentRound - 3] + idx + (idx % 2 == 0 ? 1 : -1)];
            } else if (currentRound == 7) {
                // In round 7, userResult 1 leads to screen 112. Any other value saves and goes to
                // screen 113.
                if (userResult == 1) {
                    setScreen(112);
                } else {
                    setScreen(113);
                    persistGame(true);
                }
                return;
            }
            sideSlots[1] = opponentSlot;
            loadTeam(1, slotTeams[sideSlots[1]],0);
            // Extra time and penalties are allowed only from round 3 onward.
            extraTimeAllowed = shootOutAllowed = currentRound > 2;
            if (currentRound != 0 && currentRound <= 2) {
                setScreen(114);
            } else {
                setScreen(114);
            }
            break;
        case 119:
            if (wasPressed(4352)) {
                setScreen(101);
            }
            break;
        case 120:
            return;
        default:
            break;
        }
    }
    
    /**
     * Switches to a screen and resets the fields every screen shares: finished, selection, tick
     * counter and scroll position. The animation is reset unless screen 3 is involved on either
     * side. Some screens then set up extra state of their own.
     */
    public static void setScreen(int screen) {
    	if(currentScreen != 3 && screen != 3) resetAnimation();
        creditsRolling = false;
        currentScreen = screen;
        screenDirty = true;
        menuCursor = 0;
        screenFrame = 0;
        scrollY = 130;
        if (screen == 103) {
            sidesPicked = 0;
            // Both picks start on the current cursor slot, so the board opens with one side
            // already shown.
            sideSlots[0] = sideSlots[1] = teamCursor;
            loadTeam(sidesPicked, sideSlots[0],0);
            return;
        }
        if (screen == 106) {
            scrollY = 148;
            return;
        }
        if (screen == 114 || screen == 126) {
            if (cupMode == 1) {
                userGroup = userSlot >> 2;
                menuCursor = userGroup;
            } else {
                // In league mode the saved row is restored but capped at slotCount - 4, so a
                // four-row window still fits: with 10 slots the top row is at most 6.
                menuCursor = saveCursor;
                if (menuCursor > slotCount - 4) {
                    menuCursor = slotCount - 4;
                }
            }
            return;
        }
        if (screen == 101) {
            // The main menu reopens on the entry last chosen, since mainMenuChoice keeps that choice.
            menuCursor = mainMenuChoice;
            training = false;
            return;
        }
        if (screen == 113) {
            // Screen 113 needs a 2886-int decode buffer allocated on entry.
            decodeBuffer = new int[2886];
            return;
        }
        if (screen == 110) {
            userEliminated = false;
            return;
        }
        if (screen == 124) {
            // Paints a white strip 176 wide across the bottom 32 pixels. This needs
            // canvasGraphics to be set before screen 124 is entered.
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, screenHeight - 32, 176, 32);
            return;
        }
    }

    /**
     * Maps an index that has moved by one step back into 0..size-1: index -1 with size 4 gives 3,
     * and index 4 gives 0. A size of 0 throws ArithmeticException.
     */
    private static int wrapIndex(int index, int size) {
        return (index + size) % size;
    }

    /**
     * Moves menuCursor through count entries with the keys tested by masks 16 and 1, wrapping
     * at both ends. screenDirty is set only when a key actually moved the cursor.
     */
    private static void moveCursor(int count) {
        if (wasPressed(16)) {
            menuCursor = wrapIndex(++menuCursor, count);
        } else {
            if (wasPressed(1)) {
                menuCursor = wrapIndex(--menuCursor, count);
            } else {
                return;
            }
        }
        screenDirty = true;
    }

    /**
     * Draws the scrolling text for a message screen inside a fixed box, then its bottom label.
     * Each call moves the text up 2 pixels, so repeated calls produce the scroll.
     */
    private static void drawMessage(String message) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        canvasGraphics.setClip(5, 60, 166, 110);
        canvasGraphics.setColor(0xffffff);
        demoRunning = true;
        // The returned value is used as the number of 8-pixel lines drawn. Screen 119 centers the
        // text at x 88 (anchor 0x10 | 1 is TOP | HCENTER); other screens align it left at x 24
        // (TOP | LEFT).
        int lineCount = drawLines(message,
                                 currentScreen == 119 ? 88 : 24, scrollY,
                                 8, 0x10 | (currentScreen == 119 ? 1 : 4),0,-1);
        demoRunning = false;
        // scroll the text upwards and wrap around once it has left the box
        scrollY -= 2;
        // The text wraps back to the bottom once its last line is above y 50. For example, 5 lines
        // at scrollY 9 end at 49, so scrollY becomes 170.
        if (scrollY + lineCount * 8 < 50) {
            scrollY = 170;
        }
        drawText(canvasGraphics, strings[7], 5, (screenHeight - 11) + 4, 1, 0, 3);
    }

/*
 * Draws the game's screens on a fixed 176-pixel-wide canvas: scrolling fixture lists, loading and
 * saving bars, the match score bar and event panel, menus, scrolling messages and the
 * end-of-season sequence. Almost all state is static and shared. Every private helper draws
 * through the single Graphics in canvasGraphics, so canvasGraphics must hold the current Graphics
 * before any of them runs. Strings come from strings by index, and currentScreen changes text
 * style and soft-key labels inside shared helpers. messageTimer and shutterStep are animation clocks that each draw method
 * advances itself, so each method must be called exactly once per frame, and resetAnimation must
 * be called when a screen changes.
 */

    private static void drawFixtures() {
        // Counts fixtures up to slotCount / 2 or up to the -1 terminator, whichever comes first;
        // for example, slotCount 8 allows at most 4 rows.
        fixtureCount = 0;
        while (fixtureCount < slotCount >> 1 && resultTable[fixtureCount * 4] != -1) {
            fixtureCount++;
        }
        fixtureRowY = scrollY;
        for (int match = 0; match < fixtureCount; match++) {
            // group header before every second cup match
            if (match % 2 == 0 && !knockoutStage && cupMode == 1) {
                // Each header adds 27 pixels. Matches 0 and 1 get letter 'A', and matches 2 and 3
                // get 'B'.
                fixtureRowY += 24;
                if (fixtureRowY > 67 + glyphHeights[1] && fixtureRowY < 167 - glyphHeights[1]) {
                    drawText(canvasGraphics, new StringBuffer().append(strings[67]).append(" ").append((char) (65 + (match >> 1))).toString(), 10,
                            fixtureRowY + 3, 1, 0, 2);
                }
                fixtureRowY += 3;
            }
            fixtureRowY += 15;
            // Rows are drawn only while their y lies strictly between 79 and 155, but every row
            // still advances fixtureRowY so the later rows keep their place.
            if (fixtureRowY > 79 && fixtureRowY < 155) {
                if (resultTable[match * 4] != sideSlots[0] || screenFrame % 10 < 5) {
                    drawTeamIcon(canvasGraphics, slotTeams[resultTable[match * 4]], 10, fixtureRowY + 2);
                    drawOutline(canvasGraphics, 10, fixtureRowY + 2);
                }
                drawText(canvasGraphics, teamCodes[slotTeams[resultTable[match * 4]]], 32, fixtureRowY + 3, 1, 0, 2);
                if (resultTable[match * 4 + 1] != sideSlots[0] || screenFrame % 10 < 5) {
                    drawTeamIcon(canvasGraphics, slotTeams[resultTable[match * 4 + 1]], 130, fixtureRowY + 2);
                    drawOutline(canvasGraphics, 130, fixtureRowY + 2);
                }
                drawText(canvasGraphics, teamCodes[slotTeams[resultTable[match * 4 + 1]]], 103, fixtureRowY + 3, 1, 0, 2);
                // Only screen 115 shows results; other screens show an empty placeholder where the
                // score would be.
                if (currentScreen == 115) {
                    drawText(canvasGraphics, new StringBuffer().append(resultTable[match * 4 + 2]).append(" - ").append(resultTable[match * 4 + 3]).toString(), 78,
                            fixtureRowY + 3, 1, 1, 2);
                } else {
                    drawText(canvasGraphics, "    -   ", 78, fixtureRowY + 3, 1, 1, 2);
                }
            }
        }
        scrollY--;
        // restart the scroll once the list has moved out of view
        if (scrollY + fixtureCount * (!knockoutStage && cupMode == 1 ? 3 : 2) * 18 / 2 < 82) {
            scrollY = 122;
        }
    }

    private static void drawPortrait(int x, int y) {
        // The clip limits drawing to a 34x35 box at (x, y), so only that corner of portraitImage
        // appears.
        canvasGraphics.setClip(x, y, 34, 35);
        canvasGraphics.drawImage(portraitImage, x, y, 0);
    }

    private static void drawSoftKeys(int rightKey, int leftKey) {
        // A negative index means no label. The right key comes first in the parameter list.
        if (leftKey >= 0) {
            drawText(canvasGraphics, strings[leftKey], 5, screenHeight - 11 + 4, 1, 0, 3);
        }
        if (rightKey >= 0) {
            drawText(canvasGraphics, strings[rightKey], 171, screenHeight - 11 + 4, 1, 2, 3);
        }
    }

    private static void drawFrame(boolean skipOverlay, boolean withBorder) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        // skipOverlay suppresses the overlay even when matchPaused is set.
        if (!skipOverlay && matchPaused) {
            drawViewport(cameraX, cameraY);
            drawScene();
        }
        if (withBorder && borderImage != null) {
            canvasGraphics.setClip(0, 0, 100, screenHeight);
            // The border is tiled every 2 pixels from y 28 down to 32 pixels above the bottom.
            for (int y = 28; y < screenHeight - 32; y += 2) {
                canvasGraphics.drawImage(borderImage, 0, y, 0);
                canvasGraphics.drawImage(borderImage, 176, y, 0);
            }
        }
    }

    private static void drawHeader(String title, String subtitle, boolean leftKey, boolean rightKey) {
        drawTitleBar(canvasGraphics);
        // Title and subtitle sit at y 1 and y 18, inside the two white bars drawn by drawTitleBar.
        drawText(canvasGraphics, title, 88, 1, 0, 1, 2);
        drawText(canvasGraphics, subtitle, 88, 18, 0, 1, 2);
        if (leftKey) {
            // Screen 114 uses text 0 for the left key and every other screen uses 107; on the
            // right, screen 120 uses text 6 and every other screen uses 106.
            drawText(canvasGraphics, strings[currentScreen == 114 ? 0 : 107], 5, screenHeight - 11 + 4, 1, 0, 3);
        }
        if (rightKey) {
            drawText(canvasGraphics, strings[currentScreen == 120 ? 6 : 106], 171, screenHeight - 11 + 4, 1, 2, 3);
        }
    }

    private static void drawTitle(String title, boolean leftKey, boolean rightKey) {
        drawTitleBar(canvasGraphics);
        drawText(canvasGraphics, title, 88, 1, 0, 1, 2);
        // Labels stay -1 when a key is disabled, so drawSoftKeys skips them.
        int leftIndex = -1;
        int rightIndex = -1;
        if (leftKey) {
            leftIndex = currentScreen == 114 ? 0 : 107;
        }
        if (rightKey) {
            rightIndex = currentScreen == 120 ? 6 : 106;
        }
        drawSoftKeys(rightIndex, leftIndex);
    }

    // Draws text split into lines at '^' and returns the number of lines
    private static int drawLines(String text, int x, int y, int lineHeight, int anchor, int style, int maxLines) {
        // Screen 119 always uses anchor 1, whatever the caller passes.
        if (currentScreen == 119) {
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
                if (currentScreen == 119 || currentScreen == -1) {
                    if (line == 4) {
                        lineText = new StringBuffer().append(lineText).append(appVersion).toString();
                    }
                    canvasGraphics.setColor(16777215);
                    if (currentScreen == 119) {
                        style = 2;
                    }
                    // a leading '-' marks a highlighted line
                    if (lineText.length() != 0 && lineText.charAt(0) == '-') {
                        canvasGraphics.setColor(16776960);
                        if (currentScreen == 119) {
                            style = 1;
                        }
                        lineText = lineText.substring(1, lineText.length());
                    }
                }
                // With maxLines -1, every on-screen line is drawn. Otherwise only lines between
                // linesWindowTop and linesWindowTop + lineHeight*(maxLines-1) are drawn; for example, linesWindowTop
                // 40, lineHeight 10 and maxLines 3 allow y 40, 50 and 60.
                if (maxLines == -1) {
                    drawText(canvasGraphics, lineText, x, y, currentScreen == 113 ? 0 : 1, anchor, style);
                } else if (y >= linesWindowTop && y <= linesWindowTop + lineHeight * (maxLines - 1)) {
                    drawText(canvasGraphics, lineText, x, y, 1, anchor, style);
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
        if (stateFrame == 0) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        clearScreen(16777215);
        if (startupLoading) {
            // With the image shown, progress is offset by 13 over a total of 44, so the bar starts
            // at 13/44 of the width.
            canvasGraphics.drawImage(startupLogoImage, 88, screenHeight >> 1, 3);
            drawProgress(150, stateFrame + 13, 44);
            return;
        }
        drawProgress(150, stateFrame, 33);
    }

    private static void drawMatchLoading() {
        if (stateFrame == 0) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        clearScreen(16777215);
        // Saving counts progress against a total of 43.
        drawProgress(150, stateFrame, 43);
    }

    private static void drawProgress(int top, int progress, int total) {
        // Example: progress 20 of 33 gives a bar 106 pixels wide and a percentage of 60.
        int barY = screenHeight * 3 / 4;
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        int percent = progress * 100 / total;
        if (null == loadingFontImage) {
            // The font image is loaded on first use; if loading fails, loadingFontImage stays null and
            // a later call tries again.
            try {
                loadingFontImage = Image.createImage("/loadingfont.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        canvasGraphics.setColor(15742261);
        canvasGraphics.fillRect(0, barY + 3, 176 * progress / total, 2);
        canvasGraphics.drawRegion(loadingFontImage, loadingLabelLeft, 0, loadingSymbolLeft - loadingLabelLeft, loadingGlyphHeight, 0, loadingTextX - 4, barY + 2, 0);
        canvasGraphics.drawRegion(loadingFontImage, loadingSymbolLeft, 0, loadingSuffixLeft - loadingSymbolLeft, loadingGlyphHeight, 0, loadingTextX + 56, barY + 2, 0);
        canvasGraphics.drawRegion(loadingFontImage, loadingSuffixLeft, 0, loadingSuffixRight - loadingSuffixLeft, loadingGlyphHeight, 0, loadingTextX + 64 + 4, barY + 2, 0);
        int cappedPercent;
        // digits are 8 pixels wide in the font image
        if ((cappedPercent = Math.min(percent, 100)) >= 100) {
            // At 100 the digit 1 (x 8 in the font) is drawn in the hundreds slot, and the other
            // two slots both use digit 0.
            canvasGraphics.drawRegion(loadingFontImage, 8, 0, 8, loadingGlyphHeight, 0, loadingTextX + 56 - 24, barY + 2, 0);
        }
        // For 60, the ones slot at loadingTextX+48 shows 0 and the tens slot at loadingTextX+40 shows 6;
        // below 10 only the ones slot is drawn.
        if (cappedPercent >= 10) {
            canvasGraphics.drawRegion(loadingFontImage, (cappedPercent >= 100 ? 0 : cappedPercent / 10) * 8, 0, 8, loadingGlyphHeight, 0, loadingTextX + 56 - 16, barY + 2, 0);
        }
        canvasGraphics.drawRegion(loadingFontImage, (cappedPercent >= 100 ? 0 : cappedPercent % 10) * 8, 0, 8, loadingGlyphHeight, 0, loadingTextX + 56 - 8, barY + 2, 0);
    }

    private static void drawBanner(String text) {
        // The banner disappears once messageTimer passes 270.
        if (messageTimer > 270) {
            return;
        }
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 80, 176, 2);
        canvasGraphics.fillRect(0, 104, 176, 2);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, 82, 176, 22);
        // slow down while the text passes the centre
        if (messageTimer <= 88 || messageTimer > 128) {
            // Starting from 0, the text moves 15 pixels per frame to 90, then 3 per frame up to
            // 129, then 15 again.
            messageTimer += 15;
        } else {
            messageTimer += 3;
        }
        if (messageTimer <= 128 && messageTimer >= 88) {
            drawText(canvasGraphics, text, messageTimer, 87, 0, 2, 1);
            return;
        }
        drawText(canvasGraphics, text, messageTimer, 87, 0, 2, 2);
    }

    private static void drawScoreBar() {
        // Display mode 2 hides the score bar.
        if (gameMode == 2) {
            return;
        }
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        drawPanel(149, 20);
        // Contents wait until messageTimer is past 50, well after drawPanel has fully opened the
        // 20-pixel panel at messageTimer 30.
        if (messageTimer > 50) {
            drawSideIcon(0, 42, 155);
            drawIconShadow(canvasGraphics, 42, 155, 0);
            drawSideIcon(1, 116, 155);
            drawIconShadow(canvasGraphics, 116, 155, 0);
            drawText(canvasGraphics, teamCodes[cupMode == 0 ? sideSlots[0] : slotTeams[sideSlots[0]]], 4, 155, 0, 0, 2);
            drawText(canvasGraphics, teamCodes[cupMode == 0 ? sideSlots[1] : slotTeams[sideSlots[1]]], 172, 155, 0, 2, 2);
            // the scoring side's goals blink
            if (Match.mode != 1 || Match.modeSide == 0 || Match.modeTicks % 6 < 3) {
                drawText(canvasGraphics, new StringBuffer().append("").append(Match.teamA.score).toString(), 81, 155, 0, 2, 2);
            }
            // While Match.mode is 1, the away goals are hidden for half of each 6-tick cycle
            // unless the away side is the scoring side 1.
            if (Match.mode != 1 || Match.modeSide == 1 || Match.modeTicks % 6 < 3) {
                drawText(canvasGraphics, new StringBuffer().append("").append(Match.teamB.score).toString(), 95, 155, 0, 0, 2);
            }
            drawText(canvasGraphics, ":", 88, 155, 0, 1, 2);
            drawTeamLines(145, false);
        }
    }

    private static void drawEventPanel() {
        // The panel appears after 40 ticks in mode 6 and after 240 ticks in any other mode.
        if (Match.mode == 6) {
            if (Match.modeTicks <= 40) {
                return;
            }
        } else if (Match.modeTicks <= 240) {
            return;
        }
        drawCornerArrow();
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, eventPanelTop, 176, 2);
        canvasGraphics.fillRect(0, eventPanelTop + 39, 176, 2);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, eventPanelTop + 2, 176, 37);
        messageTimer += 5;
        // When no events are pending, the message text is shown beside the portrait; otherwise the
        // pitch overview is shown.
        if (substitutionsLeftShown == substitutionsLeft) {
            drawLines(commentText, 42, eventPanelTop + 6, 8, 0, 2, -1);
        } else {
            drawPitchOverview(0, messageTimer < 17 ? 3 : 0);
            // Pending events are marked as shown only when messageTimer equals 29 exactly.
            if (messageTimer == 29 && substitutionsLeftShown != substitutionsLeft) {
                substitutionsLeftShown = substitutionsLeft;
            }
        }
        drawPortrait(5, eventPanelTop + 3);
    }

    private static void drawPitchOverview(int side, int highlight) {
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        drawPitchOutline();
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawRect(62, 97, 52, 28);
        canvasGraphics.drawArc(62, 7, 52, 52, 180, 180);
        // Player 0 is always drawn at the fixed point (88, 115); the loop places players 1 to 10.
        drawDigit(88, 115, 0, false);
        for (int playerIndex = 1; playerIndex < 11; playerIndex++) {
            Player player;
            int row;
            if ((player = Match.teams[0].actors[playerIndex]).formationLine == 3) {
                row = player.zoneFrontX - 6;
            } else if (player.formationLine == 2) {
                row = player.zoneBackX;
            } else {
                row = player.formationX;
            }
            // scale field coordinates down to the small pitch
            int scaledY = (row << 5) * 92 / 1056;
            int dotX = (player.formationY << 5) * 160 / 672 - 1 + 80 + 8;
            int dotY = 92 - (scaledY + 15 + 46) + 33;
            boolean involved = false;
            // Stops at the first pending event that names this player, leaving involved true.
            for (int event = 0; event < substitutionsLeftShown - substitutionsLeft && !(involved = substitutedPlayers[event + 3 - substitutionsLeftShown] == playerIndex); event++) {}
            drawDigit(dotX, dotY, player.formationLine, involved);
        }
        drawSideIcon(side, 42, eventPanelTop - 25);
        canvasGraphics.setColor(13421772);
        // Each pending event gets an 8-pixel row; highlight 3 switches both the colours and the
        // arrow's direction.
        for (int line = 0; line < substitutionsLeftShown - substitutionsLeft; line++) {
            canvasGraphics.setColor(highlight == 3 ? 13421772 : 10066329);
            canvasGraphics.setClip(42, eventPanelTop - 30, 134, 28);
            canvasGraphics.fillRect(60, eventPanelTop - 27 + 8 * line, 88, 8);
            canvasGraphics.setColor(highlight == 3 ? 39168 : 16737792);
            int arrowY = eventPanelTop - 28 + 7 + 8 * line;
            canvasGraphics.fillTriangle(135, arrowY - (highlight == 3 ? 0 : 5), 144, arrowY - (highlight == 3 ? 0 : 5), 139, arrowY - (highlight == 3 ? 5 : 0));
            // highlight is added to the substitutedPlayers index, so highlight 3 reads entries three
            // slots further on.
            drawText(canvasGraphics, new StringBuffer().append(strings[82 + playerRows[0 + substitutedPlayers[line + highlight + 3 - substitutionsLeftShown] * 9 + 7]]).append("    ")
                    .append(names[0][substitutedPlayers[line + highlight + 3 - substitutionsLeftShown]]).toString(), 62, eventPanelTop - 26 + 8 * line, 1, 0, highlight == 3 ? 2 : 0);
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y, int count, int selected, int firstText, int textOffset) {
        for (int item = 0; item < count; item++) {
            // the selected item is shifted right and uses the upper half of the image
            graphics.setClip(x + (selected != item ? 0 : 8), y, 110, 14);
            // Unselected items draw the image 14 pixels higher inside a 14-pixel clip, so they
            // show its lower half.
            graphics.drawImage(menuBarImage, x + (selected != item ? 0 : 8), y - (selected != item ? 14 : 0), 0);
            drawText(graphics, strings[firstText + item], x + textOffset + (selected != item ? 0 : 8), y + 4 + 1, 1, 0, selected == item ? 2 : 0);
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
        canvasGraphics.setColor(0);
        // first the line grows from the centre, then the panel opens
        if (messageTimer < 10) {
            canvasGraphics.fillRect(88 - 8 * messageTimer, top, 17 * messageTimer, 2);
            messageTimer += 2;
            return;
        }
        canvasGraphics.fillRect(0, top, 176, 2);
        // The bottom edge moves down by 5 per frame until it reaches height; for a height of 20,
        // that happens at messageTimer 30.
        canvasGraphics.fillRect(0, top + Math.min(height, messageTimer - 10), 176, 2);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, top + 2, 176, Math.min(height, messageTimer - 10) - 2);
        messageTimer += 5;
    }

    private static void drawPitchOutline() {
        canvasGraphics.setColor(16777215);
        // A trapezoid that is narrow at the top (x 50..126) and wide at the bottom (x 18..158)
        // gives the pitch a perspective view.
        canvasGraphics.drawLine(50, 38, 126, 38);
        canvasGraphics.drawLine(126, 38, 158, 134);
        canvasGraphics.drawLine(158, 134, 18, 134);
        canvasGraphics.drawLine(18, 134, 50, 38);
    }

    private static void drawBubbles(int mode) {
        canvasGraphics.setColor(16777215);
        canvasGraphics.setClip(0, 0, 176, screenHeight);
        canvasGraphics.fillRect(0, 30, 176, screenHeight);
        canvasGraphics.setColor(6433918);
        canvasGraphics.fillRect(110, screenHeight / 2 - loadingImage.getHeight() / 2 - 3, 66, 3);
        canvasGraphics.fillRect(88, screenHeight / 2 + loadingImage.getHeight() / 2, 88, 3);
        canvasGraphics.drawImage(loadingImage, 176, screenHeight / 2, 10);
        // The colour rises by 257 each frame and is capped at 11403263.
        bubbleColor = bubbleColor < 11403263 ? (bubbleColor += 257) : 11403263;
        for (int bubble = 0; bubble < 2; bubble++) {
            // The second bubble trails 225 pixels behind and is always drawn; the first is drawn
            // only while bubbleX is at most 176.
            if (bubble != 0 || bubbleX <= 176) {
                drawBubble(bubbleX - bubble * 225 + bubbleOffset * 5, 60 + bubbleOffset * 5, bubbleColor, bubbleSize);
            }
        }
        messageScroll = messageScroll == 80 ? 1 : ++messageScroll;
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
        canvasGraphics.setColor(color);
        // At most 3 rings are drawn, each 5 pixels smaller and shifted 2.5 pixels so they share a
        // centre; for example, size 12 gives rings of 12 and 7, and a size below 5 draws nothing.
        int rings = Math.min(size / 5, 3);
        for (int ring = 0; ring < rings; ring++) {
            canvasGraphics.drawArc(x + ring * 5 / 2, y + ring * 5 / 2, size - ring * 5, size - ring * 5, 0, 360);
        }
    }

    private static void drawScrollMessage() {
        clearScreen(16777215);
        drawText(canvasGraphics, strings[88], messageTimer - 70, screenHeight >> 1, 0, 1, 2);
        // The text moves 5 pixels per frame except while messageTimer is from 105 to 164, where it
        // moves 1 per frame, so it lingers around x 35..95.
        if (messageTimer < 105 || messageTimer >= 165) {
            messageTimer += 5;
        } else {
            messageTimer++;
        }
        drawText(canvasGraphics, strings[106], 168, screenHeight - 11 + 3, 1, 2, 2);
        // After frame 250 the menu returns, and with it the animation and ending flag are reset.
        if (messageTimer > 250) {
            returnToMenu();
        }
    }

    private static void returnToMenu() {
        // Screen 101 is the screen both returnToMenu and finishSeason go back to.
        setScreen(101);
        currentRound = 0;
        resetAnimation();
        creditsRolling = false;
    }

    private static void drawScrollText(String text) {
        clearScreen(16777215);
        // Unlike drawScrollMessage, this never leaves the screen itself; the caller must decide
        // when to stop.
        drawLines(text, messageTimer - 70, screenHeight >> 1, 20, 1, 2, -1);
        if (messageTimer < 105 || messageTimer >= 165) {
            messageTimer += 5;
        } else {
            messageTimer++;
        }
        drawText(canvasGraphics, strings[106], 168, screenHeight - 11 + 3, 1, 2, 2);
    }

    private static void drawEnding() {
        messageTimer++;
        clearScreen(16777215);
        if (!creditsRolling || messageTimer < 982) {
            // shutterStep runs from 0 to 5, so the shutter grows up to 44 pixels from each side and
            // closes the 88-pixel window at y 58..146.
            int shutter = shutterStep * 88 / 10;
            if (creditsRolling && messageTimer >= 18) {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 58, 176, 88);
                if (messageTimer > 29 && messageTimer < 972) {
                    // currentScreen is switched to -1 only for this drawLines call and restored to
                    // 113 right after it.
                    currentScreen = -1;
                    // From frame 30 the credits rise 4 pixels per frame, starting at y 146.
                    int lines = drawLines(strings[114], 20, 146 - 4 * (messageTimer - 18 - 11), 8, 0, 2, -1);
                    currentScreen = 113;
                    // skip ahead once the text has scrolled out of view
                    if (146 - 4 * (messageTimer - 18 - 11) + lines * 14 < 48) {
                        messageTimer = 972;
                    }
                }
            }
            canvasGraphics.setClip(0, 58, 176, 88);
            canvasGraphics.setColor(16777215);
            if (!creditsRolling || messageTimer < 106) {
                if (!creditsRolling && messageTimer < 9) {
                    canvasGraphics.setClip(0, screenHeight - 10 >> 1, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                } else {
                    canvasGraphics.setClip(0, screenHeight - 10 >> 1, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                    canvasGraphics.setClip(0, screenHeight - 10 >> 1, 176, glyphHeights[0]);
                    drawText(canvasGraphics, strings[112], 88, screenHeight - 10 >> 1, 0, 1, 2);
                }
            }
            canvasGraphics.setColor(16777215);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            // White fills hide everything above 58 + shutter and below 146 - shutter, and the two
            // coloured lines mark the shutter edges.
            canvasGraphics.fillRect(0, 0, 176, 58 + shutter);
            canvasGraphics.fillRect(0, 146 - shutter, 176, screenHeight - 58 - 88 + shutter);
            canvasGraphics.setColor(16752128);
            canvasGraphics.drawLine(0, 58 + shutter, 176, 58 + shutter);
            canvasGraphics.drawLine(0, 146 - shutter, 176, 146 - shutter);
            canvasGraphics.setClip(0, screenHeight - 11 + 3, 176, 9);
            drawText(canvasGraphics, strings[81], 168, screenHeight - 11 + 4, 1, 2, 2);
        }
        if (!creditsRolling) {
            return;
        }
        // Frames 972 to 981 step shutterStep on even frames only, giving exactly 5 steps.
        if (messageTimer >= 972 && messageTimer < 982 && messageTimer % 2 == 0) {
            shutterStep++;
        }
        if (messageTimer > 999) {
            finishSeason();
        }
    }

    private static void finishSeason() {
        decodeBuffer = null;
        currentRound = 0;
        // The save name depends on the competition; for example, layoutMode 2 gives
        // "league_sav2".
        persistTournament(true, cupMode == 1 ? "cup_sav" : new StringBuffer().append("league_sav").append(layoutMode).toString());
        resetAnimation();
        creditsRolling = false;
        setScreen(101);
    }

    public static void resetAnimation() {
        messageTimer = 0;
        shutterStep = 0;
    }

    // Replaces the first occurrence of target in text with replacement
    public static String replaceChar(String text, char target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int index;
        // Only the first occurrence is replaced; for example, ("A#B#", '#', "12") gives "A12B#".
        // Text without the target comes back unchanged.
        if ((index = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return text;
    }

/*
 * Runs the game's screen state machine on a Canvas. drawScreen switches on currentScreen to paint
 * menus, options, tables, the replay viewer and the scrolling match result, and it reads the keys
 * for that screen in the same pass through wasPressed and isHeld. Screens share static
 * state such as menuCursor, screenDirty, matchPaused and screenFrame, and they move on through
 * setScreen and setState. startPeriod and updateClock run the match clock: startPeriod picks a
 * real-time length and advances matchPeriod, and updateClock turns elapsed milliseconds into game
 * minutes and seconds and ends each period through Match.startMode.
 */

    // Paints the current screen and handles its input.
    private static void drawScreen()
    {
        // Each case paints one screen and handles its keys; the screenFrame increment after the
        // switch runs for every screen, including unknown codes.
        switch(currentScreen)
        {
        case 3: // '\003'
        {
            if(screenDirty)
            {
                // Redraws the menu backdrop with the image strip every frame while screenDirty
                // stays set, and then draws four items starting at y 70.
                drawViewport(cameraX, cameraY);
                drawScene();
                canvasGraphics.setClip(0, 0, 100, screenHeight - 32);
                for(int y = 64; y < screenHeight - 32; y += 2)
                    canvasGraphics.drawImage(borderImage, 0, y, 0);

                drawMenu(canvasGraphics, 0, 70, 4, menuCursor, 54, 10);
                screenDirty = true;
            }
            // Phase 6 adds a header bar filled with white (RGB 16777215) behind strings[12].
            if(gameMode == 6)
            {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, 176, 16);
                drawText(canvasGraphics, strings[12], 88, 3, 0, 1, 2);
            }
            moveCursor(4);
            drawText(canvasGraphics, strings[7], 5, screenHeight - 11 + 4, 1, 0, 0);
            drawText(canvasGraphics, strings[6], 171, screenHeight - 11 + 4, 1, 2, 0);
            int selection = menuCursor;
            // Item 0 and key 4096 both resume play: they clear the bottom 32-pixel strip to white
            // before switching to game state 4, so no menu pixels are left under the playfield.
            if(wasPressed(8448))
            {
                if(selection == 0)
                {
                    canvasGraphics.setClip(0, 0, 176, screenHeight);
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, screenHeight - 32, 176, 32);
                    setState(4);
                    matchPaused = false;
                    break;
                }
                if(selection == 1)
                {
                    setState(2);
                    setScreen(120);
                    break;
                }
                // Items 2 and 3 open the same screen 124 and differ only in quitTarget, which is
                // 0 or 1.
                if(selection == 2)
                {
                    quitTarget = 0;
                    setScreen(124);
                    break;
                }
                if(selection == 3)
                {
                    quitTarget = 1;
                    setScreen(124);
                }
                break;
            }
            if(wasPressed(4096))
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, screenHeight - 32, 176, 32);
                setState(4);
                matchPaused = false;
            }
            break;
        }

        case 50: // '2'
        {
            // Advances the replay once per frame before the keys are read, so a toggle of
            // isAnimating takes effect from the next step.
            replayRecord();
            if(wasPressed(256))
                isAnimating = !isAnimating;
            // The replay continues unless key 8192 is pressed, or key 256 is pressed once
            // replayReadPos has reached replayHead; either way it falls through to the exit code
            // below.
            if(!wasPressed(8192) && (replayReadPos != replayHead || !wasPressed(256)))
            {
                drawText(canvasGraphics, "R", 5, 20, 0, 0, screenFrame % 10 < 5 ? 2 : 0);
                // Shifts drawing up 32 pixels so the control bar uses bottom-bar coordinates; the
                // translate(0, 32) further down must always undo this before the function returns.
                canvasGraphics.translate(0, -32);
                // Holding or pressing key 64 or key 4 highlights the matching arrow and pauses
                // playback by clearing isAnimating.
                if(!wasPressed(64) && !isHeld(64))
                {
                    canvasGraphics.setColor(55551);
                } else
                {
                    canvasGraphics.setColor(1555406);
                    isAnimating = false;
                }
                drawText(canvasGraphics, "L", 5 + replayControlsX, screenHeight - 11 + 4, 1, 0, 0);
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                canvasGraphics.fillTriangle(20 + replayControlsX, screenHeight - 11 + 4 - 2, 12 + replayControlsX, screenHeight - 11 + 8 - 2, 20 + replayControlsX,
                        screenHeight - 11 + 12 - 2);
                if(!wasPressed(4) && !isHeld(4))
                {
                    canvasGraphics.setColor(55551);
                } else
                {
                    canvasGraphics.setColor(1555406);
                    isAnimating = false;
                }
                canvasGraphics.fillTriangle(23 + replayControlsX, screenHeight - 11 + 4 - 2, 31 + replayControlsX, screenHeight - 11 + 8 - 2, 23 + replayControlsX,
                        screenHeight - 11 + 12 - 2);
                drawText(canvasGraphics, "R", 34 + replayControlsX, screenHeight - 11 + 4, 1, 0, 0);
                // The status icon is a steady square when the replay has reached its end
                // (replayReadPos equals replayHead). Otherwise it is blinking bars while playing, or
                // a blinking triangle while paused. Each blink is visible for 5 of every 10
                // frames.
                if(replayReadPos == replayHead)
                {
                    canvasGraphics.setColor(16711680);
                    canvasGraphics.fillRect(55 + replayControlsX, screenHeight - 11 + 2, 8, 8);
                } else
                if(isAnimating)
                {
                    if(screenFrame % 10 < 5)
                    {
                        canvasGraphics.setColor(16711680);
                        canvasGraphics.fillRect(55 + replayControlsX, screenHeight - 11 + 4 - 2, 4, 8);
                        canvasGraphics.fillRect(61 + replayControlsX, screenHeight - 11 + 4 - 2, 4, 8);
                    }
                } else
                if(screenFrame % 10 < 5)
                {
                    canvasGraphics.setColor(55551);
                    canvasGraphics.fillTriangle(55 + replayControlsX, screenHeight - 11 + 5 - 3, 61 + replayControlsX, screenHeight - 11 + 9 - 3, 55 + replayControlsX,
                            screenHeight - 11 + 13 - 3);
                }
                drawText(canvasGraphics, "5", 45 + replayControlsX, screenHeight - 11 + 4, 1, 0, 0);
                canvasGraphics.translate(0, 32);
                drawText(canvasGraphics, strings[81], 171, screenHeight - 11 + 4, 1, 2, 2);
                break;
            }
            // Leaving the replay restores playback and pan state, forces a full match redraw,
            // clears the bottom strip and calls clearKeys, so the game resumes from a clean frame.
            isAnimating = true;
            viewportDirty = true;
            Match.pendingReset = true;
            setState(4);
            canvasGraphics.setClip(0, 0, 176, screenHeight);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, screenHeight - 32, 176, 32);
            clearKeys();
            break;
        }

        case 51: // '3'
            viewportDirty = true;
            // Starts the replay viewer with replayReadPos set to replayTail and panning reset.
            replayReadPos = replayTail;
            setScreen(50);
            break;

        case 101: // 'e'
            // Plays tune 8 only on the frame where screenFrame is 1. menuTunePending is cleared only when
            // soundOn is set, so otherwise the tune plays again each time this screen starts.
            if(screenFrame == 1 && menuTunePending)
            {
                playTrack(8);
                if(soundOn)
                    menuTunePending = false;
            }
            if(screenDirty)
            {
                drawFrame(true, false);
                if(!matchPaused)
                {
                    canvasGraphics.setClip(0, 0, 176, screenHeight);
                    drawBubbleScreen();
                }
                drawMenu(canvasGraphics, 0, 47, 8, menuCursor, 13, 10);
            }
            drawHeader(strings[0], null, false, true);
            updateState();
            break;

        case 103: // 'g'
        {
            if(screenDirty)
            {
                drawFrame(true, false);
                messageType = 0;
                // Bits are set only when side 0's value is larger: slot 3 gives 8, slot 2 gives 2,
                // slot 1 gives 4 and slot 0 gives 1. For example, larger slots 0 and 3 give 9. The
                // bits never overlap, so += acts as a bitwise OR.
                if(sidesPicked > 0 && cupMode == 0)
                {
                    if(teamGrades[0][3] > teamGrades[1][3])
                        messageType = 8;
                    if(teamGrades[0][2] > teamGrades[1][2])
                        messageType += 2;
                    if(teamGrades[0][1] > teamGrades[1][1])
                        messageType += 4;
                    if(teamGrades[0][0] > teamGrades[1][0])
                        messageType++;
                }
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            // Lays out 16 entries in two columns of eight: slot / 8 picks x 10 or 95, and slot % 8
            // steps y by 15 from 36. Slot 11, for example, lands at (95, 81).
            for(int slot = 0; slot < 16; slot++)
            {
                drawTeamIcon(canvasGraphics, slot, 10 + slot / 8 * 85, 36 + slot % 8 * 15);
                drawOutline(canvasGraphics, 10 + slot / 8 * 85, 36 + slot % 8 * 15);
            }

            drawText(canvasGraphics, teamNames[0], teamCursor >= 8 ? 92 : 26, 38 + teamCursor % 8 * 15, 1, teamCursor >= 8 ? 2 : 0, 2);
            drawText(canvasGraphics, teamLabels[0], 10, 160, 1, 0, 2);
            // Shows four labelled values in a 2x2 grid, with x 10 or 50 and y 170 or 180.
            for(int line = 0; line < 4; line++)
            {
                drawText(canvasGraphics, strings[42 + line], 10 + line / 2 * 40, 170 + line % 2 * 10, 1, 0, 2);
                drawText(canvasGraphics, strings[48 + teamGrades[0][line]], 33 + line / 2 * 40, 170 + line % 2 * 10, 1, 0, 3);
            }

            drawSoftKeys(6, 7);
            updateState();
            break;
        }

        case 106: // 'j'
        {
            if(screenDirty)
            {
                clearScreen(16777215);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            // In cupMode 0 the hint slots index teamCodes directly; otherwise they go through
            // slotTeams first.
            drawText(canvasGraphics, cupMode == 0 ? teamCodes[sideSlots[0]] : teamCodes[slotTeams[sideSlots[0]]], 20, 60, 0, 1, 2);
            drawText(canvasGraphics, cupMode == 0 ? teamCodes[sideSlots[1]] : teamCodes[slotTeams[sideSlots[1]]], 120, 60, 0, 1, 2);
            drawText(canvasGraphics, "" + Match.teamA.score + " : " + Match.teamB.score, 70,
                    60, 0, 1, 2);
            int lineCount;
            // The list has 8 fixed statistic rows plus one row per goal, capped at 100 goal rows
            // to match the capacity of goalRecords.
            if(Match.teamA.score + Match.teamB.score > 100)
                lineCount = 108;
            else
                lineCount = 8 + Match.teamA.score + Match.teamB.score;
            // Scroll the statistics list upwards and wrap around
            scrollY--;
            // Once the last row has scrolled above y 88, the list restarts from y 148. With 10
            // rows, for example, it wraps when scrollY drops below -35.
            if(scrollY + lineCount * 12 + 3 < 88)
                scrollY = 148;
            for(int line = 0; line < lineCount; line++)
            {
                // Only rows whose y falls within 98 to 148 are drawn, which gives the scrolling
                // window.
                if(scrollY + line * 12 + 3 >= 98 && scrollY + line * 12 + 3 <= 148)
                {
                    if(line < 8)
                        drawText(canvasGraphics, strings[94 + line], 70, scrollY + line * 12 + 3, 1, 1, 2);
                    if(line == statPassesCompleted)
                    {
                        // Shows counter 6 as a percentage of counter 7 for each side, with a zero
                        // denominator shown as 0%; 3 of 4 shows 75%. The larger value is drawn in
                        // style 3.
                        int homeRate = counters[0][statPassesTried] == 0 ? 0 : 100 * counters[0][statPassesCompleted] / counters[0][statPassesTried];
                        int awayRate = counters[1][statPassesTried] == 0 ? 0 : 100 * counters[1][statPassesCompleted] / counters[1][statPassesTried];
                        drawText(canvasGraphics, "" + homeRate + '%', 30,
                                scrollY + line * 12 + 3, 1, 1, homeRate > awayRate ? 3 : 2);
                        drawText(canvasGraphics, "" + awayRate + '%', 113,
                                scrollY + line * 12 + 3, 1, 1, awayRate > homeRate ? 3 : 2);
                    } else
                    if(line == 7)
                    {
                        int homeRate = counters[0][statTacklesTried] == 0 ? 0 : 100 * counters[0][statTacklesWon] / counters[0][statTacklesTried];
                        int awayRate = counters[1][statTacklesTried] == 0 ? 0 : 100 * counters[1][statTacklesWon] / counters[1][statTacklesTried];
                        drawText(canvasGraphics, "" + homeRate + '%', 30,
                                scrollY + line * 12 + 3, 1, 1, homeRate > awayRate ? 3 : 2);
                        drawText(canvasGraphics, "" + awayRate + '%', 113,
                                scrollY + line * 12 + 3, 1, 1, awayRate > homeRate ? 3 : 2);
                    } else
                    if(line > 7)
                    {
                        // Goal entries, five bytes each
                        int highlight = 1;
                        String text = "";
                        // When the side byte (offset 0) differs from the scorer's side byte
                        // (offset 2), the goal is prefixed "OG" and the scorer is looked up on the
                        // side in offset 2. In that case the highlight is inverted compared with a
                        // normal goal.
                        if(goalRecords[(line - 8) * 5] != goalRecords[(line - 8) * 5 + 2])
                        {
                            text = text + "OG ";
                            if(goalRecords[(line - 8) * 5 + 2] == 0)
                            {
                                // Home scorers are found by searching the 16 player records for a
                                // matching id. If none matches, no name is added.
                                for(int player = 0; player < 16; player++)
                                {
                                    if(goalRecords[(line - 8) * 5 + 1] == playerRows[player * 9 + 8])
                                    {
                                        text = text + names[0][player] + " ";
                                        highlight = 0;
                                        break;
                                    }
                                }
                            } else
                            {
                                // Away scorers are indexed into names[1] directly by the record's
                                // second byte.
                                text = text + names[1][goalRecords[(line - 8) * 5 + 1]] + " ";
                                highlight = 1;
                            }
                        } else
                        if(goalRecords[(line - 8) * 5] == 0)
                        {
                            for(int player = 0; player < 16; player++)
                            {
                                if(goalRecords[(line - 8) * 5 + 1] == playerRows[player * 9 + 8])
                                {
                                    text = text + names[0][player] + " ";
                                    highlight = 1;
                                    break;
                                }
                            }
                        } else
                        {
                            text = text + names[1][goalRecords[(line - 8) * 5 + 1]] + " ";
                            highlight = 0;
                        }
                        // Offset 3 holds the minute. -1 appends strings[77], -2 appends nothing,
                        // and any other value is shown with an apostrophe, for example " 67'".
                        if(goalRecords[(line - 8) * 5 + 3] == -1)
                            text = text + strings[77];
                        else
                        if(goalRecords[(line - 8) * 5 + 3] != -2)
                            text = text + " " + goalRecords[(line - 8) * 5 + 3] + "'";
                        drawText(canvasGraphics, "" + text, 70, scrollY + line * 12 + 3, 1, 1,
                                highlight != 0 ? 3 : 2);
                    } else
                    {
                        // Rows 0 to 5 show raw counters side by side, and the larger value of each
                        // pair is drawn in style 3.
                        drawText(canvasGraphics, "" + counters[0][line], 30, scrollY + line * 12 + 3,
                                1, 1, counters[0][line] > counters[1][line] ? 3 : 2);
                        drawText(canvasGraphics, "" + counters[1][line], 110, scrollY + line * 12 + 3,
                                1, 1, counters[1][line] > counters[0][line] ? 3 : 2);
                    }
                }
            }

            drawHeader("MATCH", "RESULT", false, true);
            updateState();
            break;
        }

        case 110: // 'n'
            if(screenDirty)
                drawFrame(true, false);
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            // On a redraw, selection 0 shows a wrapped description text. In cupMode 1 past level
            // 0, it instead draws the chosen team's entry and loads that team through loadTeam.
            if(screenDirty)
            {
                if(menuCursor == 0)
                {
                    drawLines(strings[155], 8, 47, 10, 0, 2, -1);
                } else
                if(cupMode == 1 && currentRound != 0)
                {
                    drawTeamIcon(canvasGraphics, slotTeams[sideSlots[0]], 40, 135);
                    loadTeam(0, slotTeams[sideSlots[0]], 0);
                    drawText(canvasGraphics, teamNames[0], 60, 139, 1, 0, 2);
                }
            }
            drawMenu(canvasGraphics, 0, centerY, 2, menuCursor, 59, 10);
            drawTitle(strings[60], true, true);
            updateState();
            break;

        case 111: // 'o'
            updateState();
            break;

        case 112: // 'p'
            drawScrollMessage();
            updateState();
            break;

        case 113: // 'q'
            // Plays tune 8 on the frame where screenFrame is 1, whenever currentRound is not 0.
            if(screenFrame == 1 && (currentRound == 7 && cupMode == 1 || currentRound != 0))
                playTrack(8);
            // In cupMode 1 the trophy is shown only at level 7; otherwise it is shown at any level
            // except 0. The remaining cases show a message text instead.
            if(cupMode == 1)
            {
                if(currentRound != 7)
                    drawScrollText(strings[21]);
                else
                    drawEnding();
            } else
            if(currentRound == 0)
                drawScrollText(strings[17]);
            else
                drawEnding();
            updateState();
            break;

        case 114: // 'r'
            if(screenDirty)
            {
                drawFrame(true, false);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                clearScreen(16777215);
                canvasGraphics.setClip(0, 0, 176, screenHeight);
            }
            // Levels below 3 show the table; later levels show the bracket.
            if(currentRound < 3)
                drawStandings();
            else
                drawBracket();
            // The title depends on cupMode: mode 1 uses strings[3] and mode 2 uses strings[4].
            drawTitle(strings[3 + cupMode - 1], true, true);
            updateState();
            break;

        case 115: // 's'
        {
            if(screenDirty)
            {
                drawFrame(true, false);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            drawFixtures();
            drawTitle(strings[5], false, false);
            drawText(canvasGraphics, strings[106], 171, screenHeight - 11 + 4, 1, 2, 3);
            updateState();
            break;
        }

        case 116: // 't'
            if(screenDirty)
            {
                drawFrame(true, false);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            drawFixtures();
            drawTitle(strings[58], true, true);
            updateState();
            break;

        case 119: // 'w'
            if(screenDirty)
            {
                drawFrame(true, false);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            drawMessage(strings[114]);
            drawTitle(strings[19], false, false);
            updateState();
            break;

        case 120: // 'x'
        {
            // Only the first option is offered while matchPaused is set, and otherwise all five.
            // The training and matchPeriod 99 test also yields 1, so both paths produce the same
            // count.
            int itemCount = matchPaused ? 1 : 5;
            if(matchPaused && (training || matchPeriod == 99))
                itemCount = 1;
            if(screenDirty)
            {
                if(matchPaused)
                {
                    drawViewport(cameraX, cameraY);
                    drawScene();
                    canvasGraphics.setClip(0, 0, 100, screenHeight);
                    for(int y = 64; y < screenHeight - 32; y += 2)
                        canvasGraphics.drawImage(borderImage, 0, y, 0);

                    drawTopBar(canvasGraphics);
                } else
                {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 30, 120, screenHeight);
                }
                drawMenu(canvasGraphics, 0, 70, itemCount, menuCursor, 26, 10);
                screenDirty = true;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
                drawMenu(canvasGraphics, 0, 70, itemCount, menuCursor, 26, 10);
            }
            // Each option's value is drawn right of its row at y 75 + 14 * row, and the selected
            // row is pushed 8 pixels further right.
            drawText(canvasGraphics, strings[91 + (soundOn ? 0 : 1)], 93 + (menuCursor != 0 ? 0 : 8), 75, 1, 2, 2);
            if(!matchPaused)
            {
                drawText(canvasGraphics, strings[39 + skillLevel], 93 + (menuCursor != 1 ? 0 : 8), 89, 1, 2, 2);
                drawText(canvasGraphics, "" + timeLimitOptions[matchLengthIndex], 93 + (menuCursor != 2 ? 0 : 8), 103, 1, 2,
                        2);
                drawText(canvasGraphics, strings[86 + extraTimeOption], 93 + (menuCursor != 3 ? 0 : 8), 117, 1, 2, 2);
                drawText(canvasGraphics, "" + (costumeIndex + 1), 93 + (menuCursor != 4 ? 0 : 8), 131, 1,
                        2, 2);
            }
            if(!matchPaused)
                drawTitle(strings[18], false, false);
            updateState();
            moveCursor(itemCount);
            if(wasPressed(4096))
            {
                if(matchPaused)
                    setScreen(3);
                else
                    setScreen(101);
            } else
            if(menuCursor == 0)
            {
                // soundOn is flipped three times when key 8448 is pressed and twice otherwise,
                // so the net effect is a single toggle only on a press.
                soundOn = !soundOn;
                if(wasPressed(8448))
                {
                    screenDirty = true;
                    soundOn = !soundOn;
                }
                soundOn = !soundOn;
            } else
            if(menuCursor == 1)
            {
                if(wasPressed(8448))
                {
                    screenDirty = true;
                    // Cycles skillLevel through wrapIndex; the new value also selects the label
                    // strings[39 + skillLevel].
                    skillLevel = wrapIndex(++skillLevel, 3);
                }
            } else
            if(menuCursor == 2)
            {
                if(wasPressed(8448))
                {
                    screenDirty = true;
                    // Cycles matchLengthIndex, the index into timeLimitOptions that startPeriod uses when
                    // storyMatch is false.
                    matchLengthIndex = wrapIndex(++matchLengthIndex, 3);
                }
            } else
            if(menuCursor == 3)
            {
                if(wasPressed(8448))
                {
                    screenDirty = true;
                    // Flips extraTimeOption between 0 and 1, which selects strings[86] or strings[87].
                    extraTimeOption = 1 - extraTimeOption;
                }
            } else
            if(menuCursor == 4)
            {
                // Steps costumeIndex modulo costumeCount and shows it one-based. With costumeCount 3, a
                // press at 2 wraps to 0, which is shown as 1.
                if(wasPressed(8448))
                    costumeIndex = (byte)((costumeIndex + 1) % costumeCount);
                screenDirty = true;
            }
            // In-game, the soft keys are drawn as labels; from the main menu path, the two corner
            // texts are drawn instead.
            if(false == matchPaused)
            {
                drawSoftKeys(11, 7);
                break;
            }
            drawText(canvasGraphics, strings[7], 5, screenHeight - 11 + 4, 1, 0, 0);
            drawText(canvasGraphics, strings[11], 171, screenHeight - 11 + 4, 1, 2, 0);
            break;
        }

        case 124: // '|'
        {
            if(screenDirty)
            {
                if(matchPaused)
                {
                    drawViewport(cameraX, cameraY);
                    drawScene();
                    canvasGraphics.setClip(0, 0, 100, screenHeight);
                    for(int y = 64; y < screenHeight - 32; y += 2)
                        canvasGraphics.drawImage(borderImage, 0, y, 0);

                    drawTopBar(canvasGraphics);
                } else
                {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 30, 120, screenHeight);
                }
                // While matchPaused is set, the menu uses text 86; otherwise it uses text 9.
                drawMenu(canvasGraphics, 0, 70, 2, menuCursor, 86, 10);
                screenDirty = true;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
                drawMenu(canvasGraphics, 0, 70, 2, menuCursor, 9, 10);
            }
            updateState();
            break;
        }

        case 126: // '~'
            if(screenDirty)
            {
                drawFrame(true, false);
                screenDirty = false;
            }
            if(!matchPaused)
            {
                canvasGraphics.setClip(0, 0, 176, screenHeight);
                drawBubbleScreen();
            }
            drawStandings();
            drawTitle(strings[3], false, true);
            updateState();
            break;

        default:
            break;
        }
        // Counts frames on every screen; blinking uses screenFrame % 10, and first-frame actions test
        // for 1.
        screenFrame++;
    }

    private static void startPeriod()
    {
        byte options[];
        int index;
        // Without storyMatch, the menu's chosen option decides the length. Otherwise
        // sideSlots[1] equal to 7 selects 5 minutes, and anything else selects 3.
        if(!storyMatch)
        {
            options = timeLimitOptions;
            index = matchLengthIndex;
        } else
        {
            options = timeLimitOptions;
            index = sideSlots[1] == 7 ? 1 : 0;
        }
        // Minutes to milliseconds: option 7, for example, gives 420000.
        timeLimit = options[index] * 60 * 1000;
        // matchPeriod counts periods from 1. Periods 1 and 2 last 45 game minutes; later periods
        // last 15, and periods 2 and 4 display with a 45 or 15 minute offset.
        matchPeriod++;
        periodElapsed = 0L;
        clockMinutes = matchPeriod == 2 ? 45 : matchPeriod == 4 ? 15 : 0;
        clockSeconds = 0;
        clockHeld = false;
        periodMinutes = matchPeriod <= 2 ? 45 : 15;
    }

    // Advances the match clock: 90 game minutes span timeLimit milliseconds.
    private static void updateClock()
    {
        // The clock only runs while Match.mode is 0 and frame is not 1. In any other state,
        // lastClockTime is refreshed at the bottom, so that time is not added to the period.
        if(stateFrame != 1 && Match.mode == 0)
        {
            if(gameMode != 2 && gameMode != 6)
            {
                // matchPeriod 99 freezes the clock entirely.
                if(matchPeriod == 99)
                    return;
                if(!clockHeld)
                {
                    long now = System.currentTimeMillis();
                    // Accumulates real time since the last tick, then maps it so that timeLimit
                    // milliseconds equal 5400 game seconds. With timeLimit 180000, 90000 ms gives
                    // 2700 seconds, which is minute 45, second 0.
                    periodElapsed += now - lastClockTime;
                    lastClockTime = now;
                    clockSeconds = (int)(5400L * periodElapsed / timeLimit);
                    clockMinutes = clockSeconds / 60;
                    clockSeconds %= 60;
                }
                // The check runs before the period offset is added, so it compares minutes within
                // the current period against periodMinutes.
                if(clockMinutes >= periodMinutes)
                {
                    int canEnd = 0;
                    // A ball x within ±67584 allows the period to end through event 9. Otherwise
                    // clockHeld stays true, stopping the elapsed-time count while the clock is
                    // held at the limit until a later frame allows the end.
                    if(Car.ball.m_posX <= 67584 && Car.ball.m_posX >= -67584)
                        canEnd = 1;
                    else
                    if(Car.ball.m_posX > 67584)
                    {
                        if(Match.mode != 0 && Match.mode == 3 && !Match.teams[Match.bigKickTeam].attacksPositiveX)
                            canEnd = 1;
                    } else
                    if(Car.ball.m_posX < -67584 && Match.mode != 0 && Match.mode == 3 && Match.teams[Match.bigKickTeam].attacksPositiveX)
                    {
                        canEnd = 1;
                    }
                    if(canEnd != 0)
                    {
                        Match.startMode(9, Match.kickoffTeam, Car.ball.m_posX, Car.ball.m_posY);
                        clockHeld = false;
                    } else
                    {
                        clockHeld = true;
                    }
                    // Pins the display to the exact limit, for example 45:00, instead of any
                    // overshoot.
                    clockMinutes = periodMinutes;
                    clockSeconds = 0;
                }
                if(matchPeriod == 2)
                    clockMinutes += 45;
                else
                if(matchPeriod == 4)
                    clockMinutes += 15;
                // steppedSeconds changes only on a jump of more than 14 seconds in either
                // direction, or at 0. From 0, for example, it moves to 15 and then 30, so the
                // clock shows quarter-minute steps.
                if(clockSeconds > steppedSeconds + 14 || clockSeconds == 0 || clockSeconds + 14 < steppedSeconds)
                    steppedSeconds = clockSeconds;
                return;
            }
            return;
        }
        lastClockTime = System.currentTimeMillis();
    }

/*
 * Runs the match flow and screen drawing of a Canvas-based game. It resets sides, players, scores
 * and the ball for a new match, switches sides or restarts the board after each turn, steers a
 * camera, and draws the scrolled tile map, the pitch lines and depth-sorted actors. All state is
 * shared through static fields. resetMatch and endPeriod set Match and Player fields.
 * updatePan moves cameraX/cameraY toward a goal chosen by panToBall, panToActor or panToPoint, and
 * leaveMatch and drawScene then draw from cameraX/cameraY. Tiles are painted into a back buffer that
 * wraps in both axes, so drawViewport repaints only the tile strips that scrolled into view.
 */

    /**
     * Puts both teams, the ball, the camera and the scores back to their opening state for the
     * current gameMode. The training flag overrides the level state at the end, and the music
     * restarts only in modes 0 and 3.
     */
    private static void resetMatch()
    {
        Match.teamA.computer = 0;
        Match.teamB.computer = 1;
        // Mode 3 moves the home team onto side index 1, so both teams report side 1.
        if (gameMode == 3)
            Match.teamA.computer = 1;
        else if (gameMode == 2)
        {
            Match.teamA.originX = viewOffsetX;
            Match.teamA.originY = viewOffsetY;
        }
        Match.kickoffTeam = 0;
        Match.teamA.attacksPositiveX = true;
        Match.teamB.attacksPositiveX = false;
        // Clears statCount entries per side; counters was sized from statCount, so the bound always
        // matches.
        for (int slot = 0; slot < statCount; ++slot)
            counters[0][slot] = counters[1][slot] = 0;
        Match.teamA.score = Match.teamB.score = 0;
        Match.offsidePlayer = Match.foulVictim = null;
        Player.offsidePlayer = null;
        Player.oneTwoRunners[0] = Player.oneTwoRunners[1] = null;
        Player.oneTwoRequested[0] = Player.oneTwoRequested[1] = false;
        Match.runnerSlot = -1;
        for (int side = 0; side < 2; ++side)
            for (int k = 0; k < 11; ++k)
                Match.teams[side].actors[k].loadStats();

        for (int side = 0; side < 2; ++side)
            Match.teams[side].power = Match.teams[side].boostState = 0;
        Match.stageActionDone = false;
        Match.stage = -1;
        // Mode 4 skips formation setup: the ball is placed directly and the camera snaps to it
        // before mode is set to 0.
        if(gameMode == 4){
            Car.placeAt(83968, 0);
            updatePan(true);
            Match.mode = 0;
        }else{
            if(gameMode == 2 || gameMode == 1 || gameMode == 6){
                Match.startMode(2, Match.kickoffTeam, 0, 3840);
            }else{
                Match.resetPositions();
                Match.mode = -1;
                Match.prevMode = Match.mode;
                // direction -1 falls into the default case of panToPoint, so the camera centres
                // exactly on (567, 112) and updatePan snaps there at once.
                if(!training){
                    panToPoint(true, 567, 112, 0, -1);
                    updatePan(true);
                    Match.startMode(2, Match.kickoffTeam, 0, 3840);
                    Car.placeAt(0, 0);
                }
                // Every player of a side gets the same position and direction 4: home at x -256,
                // away at x 4096, both at y -102656. clearCommand(true) is called per player
                // after the fields are set.
                for(int i = 0; i < 11; i++){
                    Player homePlayer;
                    (homePlayer = Match.teamA.actors[i]).m_posX = -256;
                    homePlayer.m_posY = -102656;
                    homePlayer.facing = 4;
                    homePlayer.clearCommand(true);
                    Player awayPlayer;
                    (awayPlayer= Match.teamB.actors[i]).m_posX = 4096;
                    awayPlayer.m_posY = -102656;
                    awayPlayer.facing = 4;
                    awayPlayer.clearCommand(true);
                }
            }
            // With the bonus active and sideSlots[1] equal to 7, the away team starts at 3
            // goals. Three 5-byte records are written into goalRecords at offsets 0, 5 and 10. For
            // k = 1, for example, the bytes are 1, 10, 1, 20, 0.
            if (storyMatch && sideSlots[1] == 7){
                 matchPeriod = 1;
                 Match.teamB.score = 3;
                 for (int k = 0; k < 3; ++k){
                     goalRecords[k * 5 + 0] = 1;
                     goalRecords[k * 5 + 1] = (byte) (11 - k);
                     goalRecords[k * 5 + 2] = 1;
                     goalRecords[k * 5 + 3] = (byte) (5 + 15 * k);
                     goalRecords[k * 5 + 4] = 0;
                }
             }else{
                 matchPeriod = 0;
             }
            startPeriod();
        }

        // Runs after all the branches above, so a finished match always ends in level state 99
        // with phase 8 started at (103680, 256), whatever the mode.
        if(training){
            matchPeriod = 99;
            Match.roundIndex = 0;
            Match.kickoffTeam = 0;
            Match.teamA.attacksPositiveX = true;
            Match.teamB.attacksPositiveX = false;
            Car.placeAt(103936, 256);
            updatePan(true);
            Match.startMode(8, Match.kickoffTeam, 103680, 256);
        }
        replayTail = 0;
        replayHead = 0;
        replayHasRecords = false;
        if (gameMode == 0 || gameMode == 3)
            playTrack(2);
    }

    /**
     * Levels 2 and 4 are due only when the scores differ, unless the matching allow flag is false,
     * in which case they are always due. Level 99 is always due and every other level never is.
     * For example, level 2 with extraTimeAllowed true and a 1-1 score returns false, so endPeriod
     * swaps sides instead.
     */
    static boolean isMatchOver()
    {
        boolean due = false;
        if (matchPeriod == 2)
            due = extraTimeAllowed ? Match.teamA.score != Match.teamB.score : true;
        else if (matchPeriod == 4)
            due = shootOutAllowed ? Match.teamA.score != Match.teamB.score : true;
        else if (matchPeriod == 99)
            due = true;
        return due;
    }

    /**
     * Called at the end of each turn. It either rebuilds the board, moves level 4 into the final
     * phase 8 at level 99, or hands the attack to the other side and starts phase 2.
     */
    static void endPeriod(){
        if(isMatchOver()){
            leaveMatch();
            nextScreen = 106;
            // Saturates at 255 instead of growing without bound.
            if(matchesPlayed < 255)
                matchesPlayed++;
        }else{
            // A level 4 that is not yet due, meaning a draw with extraTimeAllowed-style checking, goes
            // to level 99. Because isMatchOver treats 99 as always due, the next call rebuilds the
            // board.
            if(matchPeriod == 4){
                matchPeriod = 99;
                Match.roundIndex = 0;
                Match.kickoffTeam = 0;
                Match.teamA.attacksPositiveX = true;
                Match.teamB.attacksPositiveX = false;
                Match.startMode(8, Match.kickoffTeam, 103936, 256);
            }else{
                // kickoffTeam and both attacking flags are flipped together, so they stay
                // consistent with each other.
                Match.kickoffTeam = 1 - Match.kickoffTeam;
                Match.teamA.attacksPositiveX = !Match.teamA.attacksPositiveX;
                Match.teamB.attacksPositiveX = !Match.teamB.attacksPositiveX;
                Match.startMode(2, Match.kickoffTeam, 0, 0);
                startPeriod();
            }
        }
        // Any exception from stopCurrentTrack is printed and swallowed, so the turn change above is
        // never undone.
        try{
            stopCurrentTrack();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Draws the current view and scene once, then resets slots 0..15 of side 0. shuffleOrder becomes
     * the identity 0..15, and the first six substitutedPlayers entries become -1. Both arrays must already
     * hold at least 16 and 6 entries.
     */
    static void leaveMatch()
    {
        setState(5);
        drawViewport(cameraX, cameraY);
        drawScene();
        menuTunePending = true;
        for (int k = 0; k < 16; ++k)
        {
            rollCondition(0, k);
            shuffleOrder[k] = (byte)k;
            if (k < 6)
                substitutedPlayers[k] = -1;
        }
        substitutionsLeft = 3;
        substitutionsLeftShown = 3;
    }

    /**
     * Layer-0 actors idle first, last to first. While Match is halted only the ball moves.
     * Otherwise teams and players tick, and the ball updates last so it sees this frame's player
     * moves.
     */
    private static void updateAll()
    {
        for (int k = Car.objectCount - 1; k >= 0; --k)
        {
            Car actor;
            if ((actor = Car.objects[k]).coordMode == 0)
                actor.updatePosition();
        }
        if (Match.updateMode())
        {
            Car.ball.updatePath();
            return;
        }
        Match.updateFrame();
        // In modes 1 and 4 the home team's own update is skipped.
        if (gameMode != 1 && gameMode != 4)
            Match.teamA.tick();
        Match.teamB.tick();

        if(gameMode == 4){
            Match.teamB.goalkeeper.update();
        }else{
            // Players are ticked from index 10 down to 0. In mode 6, once stage reaches 50, a
            // home player ticks only if user-controlled. Away players are replaced by the away keeper
            // alone in modes 1 and 2. In mode 6 they tick only for index 0, a nonzero mode, or
            // index 9 after stage reaches 50.
            for(int i = 10; i >= 0; i--){
                if(gameMode != 6 || Match.stage < 50 || Match.teamA.actors[i].userControlled)
                    Match.teamA.actors[i].update();
                if(gameMode != 2 && gameMode != 1 && (gameMode != 6 || i == 0 || Match.mode != 0 || Match.stage >= 50 && i == 9))
                    Match.teamB.actors[i].update();
                else if(i == 0)
                    Match.teamB.goalkeeper.update();
            }
        }

        Car.ball.updatePath();
    }

    static void panToBall(boolean instant)
    {
        panMode = 0;
        snapPending = instant;
    }

    static void panToActor(boolean instant, Car target, boolean follow)
    {
        panMode = 1;
        snapPending = instant;
        focusActor = target;
        leadByFacing = follow;
    }

    /**
     * Direction 0..7 shifts the aim by 29 or 20 pixels toward that side, and any other value
     * leaves the point as given. The goal is the point minus (88, screenHeight / 2), so the point
     * lands at the centre of the 176-pixel-wide view. The goal is then clamped to the scroll
     * limits.
     */
    static void panToPoint(boolean instant, int x, int y, int steps, int direction)
    {
        switch(direction)
        {
        default: break;
        case 0: x -= 29; y -= 20; break;
        case 1: y -= 20; break;
        case 2: x += 29; y -= 20; break;
        case 3: x += 29; break;
        case 4: x += 29; y += 20; break;
        case 5: y += 20; break;
        case 6: x -= 29; y += 20; break;
        case 7: x -= 29; break;
        }
        panMode = 2;
        snapPending = instant;
        // Steps are recomputed only when the goal changes, so repeating the same call does not
        // restart a glide already under way.
        if (panGoalX != x - 88 || panGoalY != y - (screenHeight >> 1))
        {
            panGoalX = x - 88;
            panGoalY = y - (screenHeight >> 1);
            panGoalX = clamp(panGoalX, 0, cameraMaxX);
            panGoalY = clamp(panGoalY, 0, cameraMaxY);
            x = Math.abs(panGoalX - cameraX);
            y = Math.abs(panGoalY - cameraY);
            // The longer axis moves `steps` pixels per frame, capped at its distance, and the
            // other axis is scaled to stay on the line. For example, 100 right, 50 down and steps
            // 4 give panRateX 1024 (4 px) and panRateY 1024*50/100 = 512 (2 px). If either
            // distance is 0, each axis is capped by its own distance, so the zero axis gets no
            // step.
            if (x == 0 || y == 0)
            {
                panRateX = clamp(steps, 0, x) << 8;
                panRateY = clamp(steps, 0, y) << 8;
            }
            else if (x > y)
            {
                panRateX = clamp(steps, 0, x) << 8;
                panRateY = panRateX * y / x;
            }
            else
            {
                panRateY = clamp(steps, 0, y) << 8;
                panRateX = panRateY * x / y;
            }
            if (panGoalX < cameraX)
                panRateX = -panRateX;
            if (panGoalY < cameraY)
                panRateY = -panRateY;
            glideFrames = 1;
            glideStartX = cameraX;
            glideStartY = cameraY;
        }
    }

    /**
     * instant, or a pending snapPending, snaps the camera to its goal. Otherwise mode 2 follows its
     * precomputed line, and modes 0 and 1 ease toward the goal with clampStep. The result is
     * always clamped to the scroll range.
     */
    static void updatePan(boolean instant)
    {
        if (snapPending)
        {
            instant = true;
            snapPending = false;
        }
        if (panMode == 0)
        {
            // The carrier is followed only once it has held the ball for more than 2 ticks, or
            // outside mode 0. Otherwise the camera follows a pending receiver or, failing
            // both, the ball with no lead.
            if ((Player.ballCarrier != null && (Player.possessionTime > 2 || Match.mode != 0)) || Player.dribbler != null)
            {
                if (Player.ballCarrier != null)
                    focusActor = Player.ballCarrier;
                else
                    focusActor = Player.dribbler;
                leadByFacing = true;
            }
            else
            {
                focusActor = Car.ball;
                leadByFacing = false;
            }
        }
        if (panMode == 0 || panMode == 1)
        {
            projectPoint(focusActor.m_posX, focusActor.m_posY, 0);
            panRateX = projectedX - focusActor.m_screenX;
            panRateY = projectedY - focusActor.m_screenY;
            panGoalX = projectedX - 88;
            panGoalY = projectedY - (screenHeight >> 1);
            // With leadByFacing set, focusActor is cast to Player, so panToActor(…, true) must be
            // given a Player. The lead offsets match those in panToPoint.
            if (leadByFacing) switch(((Player) focusActor).facing)
            {
            default: break;
            case 0: panGoalX -= 29; panGoalY -= 20; break;
            case 1: panGoalY -= 20; break;
            case 2: panGoalX += 29; panGoalY -= 20; break;
            case 3: panGoalX += 29; break;
            case 4: panGoalX += 29; panGoalY += 20; break;
            case 5: panGoalY += 20; break;
            case 6: panGoalX -= 29; panGoalY += 20; break;
            case 7: panGoalX -= 29; break;
            }
        }
        if (instant)
        {
            // viewportDirty makes the next drawViewport repaint the whole back buffer, because after a
            // jump the old tiles no longer match the view.
            viewportDirty = true;
            cameraX = panGoalX;
            cameraY = panGoalY;
            lastPanX = 0;
            lastPanY = 0;
        }
        else
        {
            if (panMode == 2)
            {
                panArrived = false;
                // Position is start + step * frames >> 8, recomputed from the start each frame, so
                // fractional steps do not build up rounding error.
                int xx = glideStartX + (panRateX * glideFrames >> 8);
                int yy = glideStartY + (panRateY * glideFrames >> 8);
                if (projectsBetween(panGoalX, panGoalY, cameraX, cameraY, xx, yy))
                {
                    cameraX = panGoalX;
                    cameraY = panGoalY;
                }
                else if (cameraX == panGoalX && cameraY == panGoalY)
                {
                    panArrived = true;
                }
                else
                {
                    cameraX = xx;
                    cameraY = yy;
                    ++glideFrames;
                }
            }
            else
            {
                int xx = panGoalX - cameraX;
                int yy = panGoalY - cameraY;
                int px = clampStep(xx, panRateX);
                int py = clampStep(yy, panRateY);
                // An axis that would reverse the previous frame's motion is held still for one
                // frame. For example, lastPanX 3 and px -2 give px 0. Velocity then becomes 0, so
                // the reverse move is allowed on the next frame, which damps back-and-forth
                // jitter.
                if ((lastPanX > 0 && px < 0) || (lastPanX < 0 && px > 0))
                    px = 0;
                if ((lastPanY > 0 && py < 0) || (lastPanY < 0 && py > 0))
                    py = 0;
                cameraX += px;
                cameraY += py;
                lastPanX = px;
                lastPanY = py;
            }
        }
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);

        // Each marker position lies one pixel right of a corner of the outline drawn in
        // drawPitchLines, chosen by which band of cameraX the camera is in.
        if(cameraX < 504){
            Car.cornerFlag.m_screenX = 98;
            Car.cornerFlag.m_screenY = 496;
        }else if(cameraX < 1175){
            Car.cornerFlag.m_screenX = 913;
            Car.cornerFlag.m_screenY = 768;
        }else if(cameraX < 1847){
            Car.cornerFlag.m_screenX = 1440;
            Car.cornerFlag.m_screenY = 48;
        }else{
            Car.cornerFlag.m_screenX = 2256;
            Car.cornerFlag.m_screenY = 320;
        }
    }

    /**
     * Returns delta unchanged when it fits within |step|. Otherwise it returns |step| plus 1 (if
     * |delta| is below 16) or plus 2, with delta's sign. For example, delta 40 and step 5 give 7,
     * and delta -10 and step 3 give -4.
     */
    private static int clampStep(int delta, int step)
    {
        if (Math.abs(delta) > Math.abs(step))
            delta = (delta < 0 ? -1 : 1) * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(step));
        return delta;
    }

    /**
     * 192 pixels is 12 tile columns, enough for the up to 12 columns that a 176-wide view can
     * touch. A bufferHeight of 176 (11 rows) likewise covers the up to 11 rows of the
     * 156-pixel-high view.
     */
    private static void createBuffer(){
        offscreenImage = Image.createImage(192, bufferHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    /**
     * Shapes are given in world coordinates. Translating by the negative view offset maps them
     * onto the screen, and the closing translate restores the origin, so the two must stay paired.
     */
    private static void drawPitchLines(int offsetX, int offsetY){
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.translate(-offsetX, -offsetY);
        canvasGraphics.drawArc(1015, 361, 320, 94, 0, 360);
        canvasGraphics.drawLine(912, 768, 2255, 320);
        canvasGraphics.drawLine(2255, 320, 1439,48);
        canvasGraphics.drawLine(1439, 48, 97, 496);
        canvasGraphics.drawLine(97, 496, 912, 768);
        canvasGraphics.drawLine(1583, 544, 768, 272);
        canvasGraphics.drawArc(896, 758, 32, 20, 18, 144);
        canvasGraphics.drawArc(1423, 38, 32, 20, 198, 144);
        canvasGraphics.drawArc(2239, 310, 32, 20, 162, 36);
        canvasGraphics.drawArc(81, 486, 32, 20, 342, 36);
        canvasGraphics.drawArc(597, 522, 200, 60, -18, 180);
        canvasGraphics.drawLine(721, 705, 935, 632);
        canvasGraphics.drawLine(935, 632, 504, 487);
        canvasGraphics.drawLine(504, 487, 288, 560);
        canvasGraphics.drawLine(608, 666, 687, 640);
        canvasGraphics.drawLine(687, 640, 480, 571);
        canvasGraphics.drawLine(480, 571, 400, 597);
        canvasGraphics.drawArc(1553, 234, 200, 60, 162, 180);
        canvasGraphics.drawLine(1629, 111, 1415, 184);
        canvasGraphics.drawLine(1415, 184, 1846, 329);
        canvasGraphics.drawLine(1846, 329, 2062, 256);
        canvasGraphics.drawLine(1742, 150, 1663, 176);
        canvasGraphics.drawLine(1663, 176, 1870, 245);
        canvasGraphics.drawLine(1870, 245, 1950, 219);
        canvasGraphics.translate(offsetX, offsetY);
    }


    /**
     * Computes the inclusive tile range under the view, paints any missing tiles into the wrapping
     * back buffer, then copies the view out of it. The copy is placed below a 16-pixel top strip
     * and is screenHeight - 48 pixels tall.
     */
    private static void drawViewport(int viewX, int viewY)
    {
        int tx0 = viewX >> 4;
        int ty0 = viewY >> 4;
        int tx1 = viewX + 176 >> 4;
        int ty1 = viewY + screenHeight - 48 >> 4;
        if (viewportDirty)
        {
            viewportDirty = false;
            drawTiles(tx0, ty0, tx1, ty1);
            bufferLeftTile = tx0;
            bufferTopTile = ty0;
            bufferRightTile = tx1;
            bufferBottomTile = ty1;
        }else{
            // Only the strip that scrolled in is painted. If both edges moved left or stayed,
            // columns tx0..old left - 1 are drawn; otherwise columns old right + 1..tx1 are drawn.
            // The row pass below uses the new full column range.
            if (bufferLeftTile != tx0 || bufferRightTile != tx1)
            {
                int from, to;
                if (bufferLeftTile >= tx0 && bufferRightTile >= tx1)
                {
                    from = tx0;
                    to = bufferLeftTile - 1;
                }
                else
                {
                    from = bufferRightTile + 1;
                    to = tx1;
                }
                drawTiles(from, ty0, to, ty1);
                bufferLeftTile = tx0;
                bufferRightTile = tx1;
            }
            if (bufferTopTile != ty0 || bufferBottomTile != ty1)
            {
                int from, to;
                if (bufferTopTile >= ty0 && bufferBottomTile >= ty1)
                {
                    from = ty0;
                    to = bufferTopTile - 1;
                }
                else
                {
                    from = bufferBottomTile + 1;
                    to = ty1;
                }
                drawTiles(tx0, from, tx1, to);
                bufferTopTile = ty0;
                bufferBottomTile = ty1;
            }
        }


        // px/py and px1/py1 are the view's top-left and bottom-right corners inside the buffer. If
        // an end corner is not past its start, that axis wraps and the copy is split. For example,
        // viewX 180 gives px 180 and px1 356 % 192 = 164. A 12-pixel piece from x 180 lands at
        // screen x 0, and a 164-pixel piece from x 0 lands at x 12.
        int px = viewX % 192;
        int py = viewY % bufferHeight;
        int px1 = (viewX + 176) % 192;
        int py1 = (viewY + screenHeight - 48) % bufferHeight;
        if (px1 > px)
        {
            if (py1 > py)
            {
                drawRegionClip(px, py, (176), (screenHeight - 48), 0, 16);
            }
            else
            {
                drawRegionClip(px, py, (176), (screenHeight - 48 - py1), 0, 16);
                drawRegionClip(px, 0, (176), py1, 0, 16 + (screenHeight - 48 - py1));
            }
        }
        else if (py1 > py)
        {
            drawRegionClip(px, py, (176 - px1), (screenHeight - 48), 0, 16);
            drawRegionClip(0, py, px1, (screenHeight - 48), 176 - px1, 16);
        }
        else
        {
            drawRegionClip(px, py, (176 - px1), (screenHeight - 48 - py1), 0, 16);
            drawRegionClip(px, 0, (176 - px1), py1, 0, 16 + (screenHeight - 48 - py1));
            drawRegionClip(0, py, px1, (screenHeight - 48 - py1), 176 - px1, 16);
            drawRegionClip(0, 0, px1, py1, 176 - px1, 16 + (screenHeight - 48 - py1));
        }

        canvasGraphics.setClip(0, 16, 176, screenHeight-48);

        // The playfield starts 16 pixels down the screen, so shifting the offset by 16 puts world
        // lines in the same place as the tiles.
        viewY -= 16;
        drawPitchLines(viewX, viewY);

        // The clip is widened past the playfield so the two white bars near the bottom are not cut
        // off.
        canvasGraphics.setClip(0, 16, 176, screenHeight);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(5, screenHeight - 11 + 4, 21, 5);
        canvasGraphics.fillRect(141, screenHeight - 11 + 4, 29, 5);
    }

    // Draws map tiles into the wrap-around back buffer.
    private static void drawTiles(int col0, int row0, int col1, int row1)
    {
        // The map is 144 cells wide with 2 bytes per cell, and only the first byte is read. After
        // a row of col1 - col0 + 1 cells, srcSkip moves past the remaining 143 - col1 + col0 cells
        // to col0 of the next row.
        int srcRow = (row0 * 144 + col0) * 2;
        int srcSkip = (143 - col1 + col0) * 2;
        int dstY = ((row0 << 4) % bufferHeight);
        int dstX0 = ((col0 << 4) % 192);
        for (int row = row0; row <= row1; ++row)
        {
            int dstX = dstX0;
            for (int col = col0; col <= col1; ++col)
            {
                byte cellA = pitchTileMap[srcRow++];
                srcRow++;
                // Bits 7 and 6 of the cell byte select the flip, and the low 6 bits index a tile
                // sheet 5 tiles wide. For example, index 12 reads the tile at sheet pixel (32,
                // 32).
                int flip = Sprite.flipMode((cellA & 0x80) != 0, (cellA & 0x40) != 0);
                int cellIndex = (cellA & (byte)63);
                int srcX = (cellIndex % 5) << 4;
                int srcY = (cellIndex / 5) << 4;
                offscreenGraphics.setClip(dstX, dstY, 16, 16);
                // Unflipped tiles draw the whole sheet shifted under a 16x16 clip, and flipped
                // ones go through drawRegion.
                if (flip == 0)
                    offscreenGraphics.drawImage(backImage, dstX - srcX, dstY - srcY, 0);
                else
                    offscreenGraphics.drawRegion(backImage, srcX, srcY, 16, 16, flip, dstX, dstY, 0);

                dstX += 16;
                if (dstX >= 192)
                    dstX -= 192;
            }
            srcRow += srcSkip;
            dstY += 16;
            if (dstY >= bufferHeight)
                dstY -= bufferHeight;
        }
    }

    /**
     * The clip is the playfield intersected with the destination rectangle. The whole back buffer
     * is drawn shifted so that its (srcX, srcY) lands at (dstX, dstY).
     */
    private static void drawRegionClip(int srcX, int srcY, int w, int h, int dstX, int dstY)
    {
        canvasGraphics.setClip(0, 16, 176, screenHeight - 16 - 32);
        canvasGraphics.clipRect(dstX, dstY, w, h);

        canvasGraphics.drawImage(offscreenImage, dstX - srcX, dstY - srcY, 0);

    }

    /**
     * nextInt() % 100 lies in -99..99, so x spans about -174..174, y a matching share of
     * screenHeight, size 1..11 and speed -1..7. Every star gets the same colour.
     */
    private static void initStars()
    {
        for (int k = 0; k < 60; ++k)
        {
            starX[k] = (short) (random.nextInt() % 100 * 176 / 100);
            starY[k] = (short) (random.nextInt() % 100 * screenHeight / 100);
            starSize[k] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            starSpeed[k] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            starColor[k] = randomRange(0, 0xFFFFFF);
        }
    }

    /**
     * Projects every actor not on layer 3 and draws layer-2 ones at once. The rest are inserted
     * into Car.drawList sorted by m_screenY, so lower actors are drawn later and overlap higher
     * ones. After an optional bar, ball trail and flash effect, actors are animated and the frame
     * is flushed.
     */
    private static void drawScene()
    {
        beginRecord();
        Car.drawListCount = 0;
        int savedBallX = 0, savedBallY = 0;
        for (int k = 0; k < Car.objectCount; ++k)
        {
            Car actor;
            if ((actor = Car.objects[k]).coordMode == 3)
                continue;
            actor.updateVisibility(cameraX, cameraY);
            if (actor.onScreen || actor.kind == 2)
            {
                if (actor.coordMode == 2)
                {
                    actor.draw(canvasGraphics, cameraX, cameraY);
                    continue;
                }
                // The ball is sorted by Car.s_shadowX/Y, lifted one pixel when catchingBall is
                // set. Its projected position is kept in savedBallX/savedBallY and restored after
                // the loop.
                if (actor.kind == 2)
                {
                    savedBallX = actor.m_screenX;
                    savedBallY = actor.m_screenY;
                    actor.m_screenX = Car.s_shadowX;
                    actor.m_screenY = Car.s_shadowY;
                    if (Player.catchingBall)
                        --actor.m_screenY;
                }
                Player player;
                // In modes 1 and 2, players of a team with computer 1 are left out of the list
                // while their action is nonzero.
                if ((gameMode != 2 && gameMode != 1) || actor.kind != 0 || (player = (Player) actor).team.computer != 1 || player.action == 0)
                {

                    int pos;
                    // Strict < keeps the sort stable: an actor with the same m_screenY goes after
                    // those already listed, so ties keep their order in Car.objects.
                    for (pos = 0; pos < Car.drawListCount && Car.drawList[pos].m_screenY < actor.m_screenY; ++pos)
                        ;
                    for (int shift = Car.drawListCount; shift > pos; --shift)
                        Car.drawList[shift] = Car.drawList[shift - 1];
                    Car.drawList[pos] = actor;
                    ++Car.drawListCount;
                }
            }
        }
        Car.ball.m_screenX = savedBallX;
        Car.ball.m_screenY = savedBallY;
        // Beyond x ±0x21000 (135168), the ball's order against the kind-3 actor follows
        // inFrontOfGoal() instead of m_screenY. Entries are shifted by one so Car.ball sits just
        // before or just after it.
        if (Car.ball.m_posX > 0x21000 || Car.ball.m_posX < -0x21000)
        {
            int goalIndex = -1, ballIndex = -1;
            for (int k = 0; k < Car.drawListCount; ++k)
            {
                Car actor;
                if ((actor = Car.drawList[k]).kind == 3)
                    goalIndex = k;
                else if (actor.kind == 2)
                    ballIndex = k;
            }
            if (goalIndex != -1 && ballIndex != -1)
            {
                if (goalIndex < ballIndex)
                {
                    if (!Car.inFrontOfGoal())
                    {
                        for (int k = ballIndex; k > goalIndex; --k)
                            Car.drawList[k] = Car.drawList[k - 1];
                        Car.drawList[goalIndex] = Car.ball;
                    }
                }
                else if (Car.inFrontOfGoal())
                {
                    for (int k = ballIndex; k < goalIndex; ++k)
                        Car.drawList[k] = Car.drawList[k + 1];
                    Car.drawList[goalIndex] = Car.ball;
                }
            }
        }
        if (aimBarsShown)
        {
            int barX = Match.teamA.attacksPositiveX ? 0x21000 : -135168;
            // Linear over 45 ticks of aimMarkerX - aimMarkerOrigin: 0 gives rangeMin and 45 gives
            // rangeMax. The x is the same ±0x21000 line used above, picked by which side attacks.
            int barY = Player.rangeMin + (Player.rangeMax - Player.rangeMin) * (aimMarkerX - aimMarkerOrigin) / 45;
            Car.overlayMarker.setAnim(Match.teamA.attacksPositiveX ? 23 : 24, true);
            projectPoint(barX, barY, 0);
            Car.overlayMarker.m_screenX = projectedX;
            Car.overlayMarker.m_screenY = projectedY;
            Car.overlayMarker.draw(canvasGraphics, cameraX, cameraY);
        }
        for (int k = 0; k < Car.drawListCount; ++k)
        {
            // Before drawing the ball, ghost copies are drawn at the stored trail positions with
            // frames counting down from TRAIL_LENGTH to 1 (or from TRAIL_LENGTH + 4 to 5). Position
            // and animation state are then restored and reprojected so the real ball draws where
            // it was.
            if (Car.drawList[k].kind == 2 && ((Car.moving && gaugeFlashing && Player.previousCarrier.team.computer == 0) || replaying))
            {
                Car.hideShadow = true;
                Car actor;
                int saveX = (actor = Car.drawList[k]).m_posX;
                int saveY = actor.m_posY;
                int saveZ = actor.m_posZ;
                int saveAnimStep = actor.m_animStep;
                int saveAnimTime = actor.m_animTime;
                for (int i = 0; i < Car.TRAIL_LENGTH && Car.mode != Car.CARRIED; ++i)
                {
                    int idx = i;
                    actor.m_posX = Car.s_trail[idx * Car.TRAIL_WIDTH];
                    actor.m_posY = Car.s_trail[idx * Car.TRAIL_WIDTH + 1];
                    actor.m_posZ = Car.s_trail[idx * Car.TRAIL_WIDTH + 2];
                    if(Car.mode != Car.HEADER_LONG && !replaying)
                        actor.setAnim(1 + Car.TRAIL_LENGTH - i - 1, true);
                    else
                        actor.setAnim(5 + Car.TRAIL_LENGTH - i - 1, true);
                    actor.updateVisibility(cameraX, cameraY);
                    actor.draw(canvasGraphics, cameraX, cameraY);
                }
                actor.m_posX = saveX;
                actor.m_posY = saveY;
                actor.m_posZ = saveZ;
                actor.setAnim(0, true);
                actor.m_animStep = saveAnimStep;
                actor.m_animTime = saveAnimTime;
                actor.updateVisibility(cameraX, cameraY);
                Car.hideShadow = false;
            }
            Car.drawList[k].draw(canvasGraphics, cameraX, cameraY);
        }
        if(replaying){
            Car.replayOverlay.draw(canvasGraphics, cameraX, cameraY);
            Car.replayOverlay.advanceFrame();
            if(Car.replayOverlay.animEnded)
                replaying = false;
        }
        // Every actor except those on layer 3 animates each frame, but the ball animates at a rate
        // set by its speed. With speed capped at 1024, limit is 10 - speed / 64. Only speeds of
        // 192 and up, giving limits below 8, animate at all. For example, speed 320 gives limit 5,
        // and the ball animates on every 6th call.
        if (sceneAnimating)
        {
            for (int k = 0; k < Car.objectCount; ++k)
            {
                Car actor;
                if ((actor = Car.objects[k]).kind == 2)
                {
                    int speed;
                    if ((speed = Math.abs(actor.m_velX) + Math.abs(actor.m_velY) + Math.abs(actor.m_velZ)) > 1024)
                        speed = 1024;
                    int limit = 10 - (speed >> 6);
                    if (ballAnimCounter++ >= limit && limit < 8)
                    {
                        ballAnimCounter = 0;
                        actor.advanceFrame();
                    }
                }
                else
                {
                    if (actor.coordMode == 3)
                        continue;
                    actor.advanceFrame();
                }
            }
        }
        finishRecord();
    }
}
