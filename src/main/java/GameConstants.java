/*
 * A full-screen canvas that keeps nearly all game and match state in static fields, filled with
 * defaults by a static initializer. toIso and unprojectPoint convert between world and screen positions
 * and hand their results back through projectedX and projectedY, so a caller must read those two
 * fields before the next conversion call. drawOverlay runs once per frame against backGraphics: it
 * draws the bottom selector or the menu strip, then an overlay chosen by Match.state and
 * Match.subState. Those overlays share the score bar, curtain and goal-list helpers that follow
 * it. Every helper reads Match, Actor and the name tables directly rather than taking them as
 * arguments.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameConstants extends Canvas implements Runnable {
	static byte[] pitchTileMap;
	/**
	 * Output slot for toIso (screen x) and unprojectPoint (first world axis); overwritten on every call.
	 */
	static int projectedX;
	/**
	 * Output slot for toIso (screen y) and unprojectPoint (second world axis); overwritten on every
	 * call.
	 */
	static int projectedY;
	static int skillLevel;
	static int levelSetting = 0;
	static final byte[] timeLimitOptions = new byte[] { 3, 5, 7, 10, 20 };
	static int timeLimit = 3000000;
	static boolean extraTimeAllowed = true;
	static boolean shootOutAllowed = true;
	static Image backImage;
	static Graphics offscreenGraphics;
	static Image groundTileImage;
	static Image overlayTileImage;
	private static boolean redrawPending = true;
	public static String statusText = null;
	/**
	 * Reused scratch buffer for the clock text in paintScoreBar, which clears it before every use.
	 */
	static StringBuffer textBuffer = new StringBuffer();
	public static long gaugeFlashEnd = 0L;
	public static boolean flashing = false;
	private static boolean soundToggle = true;
	public static boolean hintsEnabled = true;
	private static boolean radarEnabled = true;
	static String lastText;
	static byte[][] glyphWidths;
	static final byte[] glyphHeights = new byte[] { 10, 5 };
	static final byte[] letterSpacing = new byte[] { 0, 1 };
	static final byte[] spaceWidths = new byte[] { 6, 3 };
	static final byte[] accentHeights = new byte[] { 3, 3 };
	static final byte[] accentWidths = new byte[] { 11, 4 };
	static final byte[] accentBaseChars = new byte[] { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79, 79, 85, 85, 65, 65, 69, 79, 79, 67, 78 };
	static final byte[] accentMarks = new byte[] { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3 };
	static final boolean[] accentAbove = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, false, true };
	public static int barOffset = 0;
	public static boolean aimMarkerForward = true;
	public static int aimMarkerOrigin = 8;
	public static boolean aimBarsShown = false;
	static short[] replayRing;
	static int replayTail;
	static int replayHead;
	static int replayReadPos;
	static boolean replayHasRecords;
	static short[] recordBuffer = new short[228];
	static int recordLength;
	static boolean isAnimating = true;
	static boolean finished;
	static int replayForwardSteps = 0;
	static boolean needsRepaint = false;
	private static long[] keyPressTime = new long[14];
	private static long[] keyHoldTime = new long[14];
	private static int keysDown = 0;
	private static int keysPressed = 0;
	private static int keysReleased = 0;
	private static int prevKeys = 0;
	static int gameMode;
	static int colorLight = 0;
	static int colorA = 0;
	static int colorLightDimmed = 0;
	static int colorADimmed = 0;
	static boolean blinkState;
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
	 * Field initializers run in textual order, so statCount is already 10 here; moving this line
	 * above statCount would give rows of length 0.
	 */
	static short[][] counters = new short[2][statCount];
	/**
	 * Goal records of 5 bytes each, read by paintPlayerNames; 500 bytes hold 100 records.
	 */
	static byte[] eventBuffer = new byte[500];
	static byte[] database;
	/**
	 * Team names, indexed either directly by sideSlots or through slotTeams, depending on
	 * cupMode.
	 */
	static String[] teamCodes = new String[32];
	static String[] teamNames = new String[2];
	static String[][] names = new String[2][16];
	static String[] slotPlayerNames = new String[11];
	static byte[][] teamGrades = new byte[2][4];
	/**
	 * 32 entries of 10 bytes; paintPlayerNames compares byte 8 of each of the first 16 entries
	 * against a scorer id.
	 */
	static byte[] playerRows = new byte[320];
	static byte[] loadedSlots = new byte[2];
	private static boolean soundOn = true;
	private static Player[] soundPlayers;
	private static int currentTrack;
	static final byte[] saveBuffer = new byte[693];
	static int progress;
	static int storyLayout = -1;
	static int baseStep;
	static int rangeStart;
	static int rangeEnd;
	static int rangeCursor;
	public static String[] storyLines;
	static boolean needsReload;
	static byte storyChapter;
	static boolean storyMatch;
	static boolean chapterRetry;
	static byte[] choices;
	static int roundIndex;
	static byte[][] teamStats;
	static byte[] bracketSlots;
	static final byte[] bracketOffsets;
	/**
	 * Single-bit masks from 1 up to 256, one per bit position 0 through 8.
	 */
	static final short[] bitMasks;
	static byte[] slotTeams;
	static byte[] teamPool;
	static int currentRound;
	static int groupIndex;
	static int opponentSlot;
	static byte[] resultTable;
	static int resultCount;
	static byte userResult;
	static boolean seasonOver;
	static int slotCount;
	static int userGroup;
	static int cupMode;
	static int layoutMode;
	static int statDraws;
	static RecordStore recordStore;
	static byte[] recordData;
	static byte[][] fixtureRounds;
	static int recordCount;
	static int recordIndex;
	static int recordSize;
	static byte[] stateData;
	static byte[] teamRecords;
	static byte[] optionBytes;
	static byte[] photoUnlocked;
	static byte languageIndex;
	static byte difficulty;
	static boolean vibrationOn;
	static boolean pausedFlag;
	static boolean resumeFlag;
	static boolean quitFlag;
	private static boolean firstPaint;
	public static long lastFrameTime;
	public static long frameStart;
	public static int levelNumber;
	public static int stateFrame;
	public static boolean showHud;
	public static int lineSpacing;
	private static Graphics backGraphics;
	private static final int lineHeight;
	public static boolean sceneAnimating;
	static boolean painting;
	static int underlineMaxWidth;
	static int underlineWidth;
	static byte effectLoopsLeft;
	static boolean effectIdle;
	public static String[] labels;
	static SpriteRenderer spriteRenderer;
	static byte effectIndex;
	static boolean effectActive;
	static final int[] columnStops;
	static int[] decodeBuffer;
	static int[][] paletteTable;
	static int teamCursor;
	public static int selectedLevel;
	public static int menuItemId;
	private static int blinkTimer;
	private static Image titleImage;
	private static Image logoImage;
	private static Image fieldImage;
	private static Image ballImage;
	private static Image arrowImage;
	private static Image iconsImage;
	private static Image flagsImage;
	private static Image panelImage;
	private static Image fontImage;
	private static Image digitsImage;
	static Image menuImage;
	private static Image cursorImage;
	private static Image[] teamImages;
	static Graphics menuGraphics;
	public static int menuCursor;
	private static boolean menuLocked;
	private static int menuState;
	private static int menuTop;
	private static int menuCount;
	private static int matchLengthIndex;
	private static int sidesPicked;
	private static int pageOffset;
	private static int[] sideSlots;
	static boolean confirmPending;
	private static boolean confirmed;
	public static byte[] teamOrder;
	public static boolean shuffled;
	public static byte[] substitutedPlayers;
	public static int substitutionsLeft;
	public static int substitutionsLeftShown;
	private static int holdTicks;
	private static int repeatTicks;
	private static int idleTicks;
	private static boolean idleShown;
	private static final String appVersion;
	public static int demoTimer;
	private static boolean demoAllowed;
	private static int[] demoState;
	static int loadingLabelLeft;
	static int loadingSymbolLeft;
	static int loadingSuffixLeft;
	static int loadingSuffixRight;
	static int loadingGlyphHeight;
	static int loadingTextX;
	public static int animTime;
	public static int animStep;
	public static int animFrame;
	private static int animDelay;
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
	public static boolean labelsLoaded;
	private static int scrollOffset;
	public static int textX;
	public static int textY;
	private static final Font smallFont;
	private static boolean smallFontUsed;
	public static int textWidth;
	static int matchPeriod;
	static long matchStart;
	static long matchElapsed;
	static int clockMinutes;
	static int clockSeconds;
	static int clockTicks;
	static int halfLength;
	static boolean extraTime;
	static int viewOffsetX;
	static int viewOffsetY;
	static int cameraMaxX;
	static int cameraMaxY;
	protected static int cameraX;
	protected static int cameraY;
	static int lastPanX;
	static int lastPanY;
	static int panMode;
	static boolean snapPending;
	static Actor focusActor;
	static boolean leadByFacing;
	static int panGoalX;
	static int panGoalY;
	static int panRateX;
	static int panRateY;
	static int glideFrames;
	static int glideStartX;
	static int glideStartY;
	static boolean panArrived;
	static boolean viewportDirty;
	static int bufferLeftTile;
	static int bufferTopTile;
	static int bufferRightTile;
	static int bufferBottomTile;
	static final short[] starX;
	static final short[] starY;
	static final byte[] starSize;
	static final byte[] starSpeed;
	static final int[] starColor;
	static int trailCount;
	static boolean trailDirty;

	static {
		// The static fields declared without initializers get their values here; this block runs
		// after every field initializer above it.
		needsReload = false;
		storyChapter = 0;
		storyMatch = false;
		chapterRetry = false;
		choices = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		teamStats = new byte[32][7];
		bracketSlots = new byte[32];
		// Each offset adds half as much as the step before it: 16, 8, 4, 2.
		bracketOffsets = new byte[] { 0, 16, 24, 28, 30 };
		bitMasks = new short[] { 1, 2, 4, 8, 16, 32, 64, 128, 256 };
		slotTeams = new byte[32];
		teamPool = new byte[56];
		currentRound = 0;
		groupIndex = 0;
		opponentSlot = 0;
		resultTable = new byte[64];
		resultCount = 0;
		userResult = 0;
		slotCount = 0;
		userGroup = 0;
		cupMode = 0;
		layoutMode = 0;
		recordStore = null;
		recordCount = 0;
		recordIndex = 0;
		recordSize = 0;
		stateData = new byte[263];
		teamRecords = new byte[263];
		optionBytes = new byte[14];
		photoUnlocked = new byte[18];
		languageIndex = 0;
		difficulty = 2;
		firstPaint = true;
		lastFrameTime = 0L;
		frameStart = 0L;
		levelNumber = 1;
		stateFrame = 0;
		showHud = true;
		lineSpacing = 8;
		// Measured once from the device's default font, when the class is first used.
		lineHeight = Font.getDefaultFont().getHeight();
		underlineMaxWidth = 30;
		underlineWidth = 0;
		effectLoopsLeft = -1;
		effectIdle = true;
		spriteRenderer = null;
		effectIndex = 0;
		effectActive = false;
		columnStops = new int[] { 0, 53, 108, 160, 230 };
		menuItemId = 101;
		teamImages = new Image[16];
		menuCursor = 0;
		menuLocked = false;
		menuState = 101;
		matchLengthIndex = 1;
		sidesPicked = 1;
		pageOffset = 0;
		sideSlots = new int[2];
		confirmed = false;
		// Starts as the identity order 0 through 15.
		teamOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		shuffled = false;
		// Every entry starts at -1.
		substitutedPlayers = new byte[] { -1, -1, -1, -1, -1, -1 };
		substitutionsLeft = 3;
		// Copies substitutionsLeft, so substitutionsLeft must be assigned first; the copy does not follow later
		// changes to substitutionsLeft.
		substitutionsLeftShown = substitutionsLeft;
		holdTicks = 0;
		repeatTicks = 0;
		idleTicks = 0;
		idleShown = false;
		// Class initialization reads the MIDlet through BJAGC07.instance, so that field must be
		// set before anything touches GameConstants, or this line fails.
		appVersion = ((MIDlet) BJAGC07.instance).getAppProperty("MIDlet-Version");
		demoTimer = 0;
		demoAllowed = true;
		demoState = new int[3];
		loadingLabelLeft = 79;
		loadingSymbolLeft = 111;
		loadingSuffixLeft = 118;
		loadingSuffixRight = 158;
		loadingGlyphHeight = 12;
		loadingTextX = 66;
		animTime = 0;
		animStep = 0;
		animFrame = 0;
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
		labelsLoaded = false;
		scrollOffset = 0;
		textX = 0;
		textY = 0;
		// MIDP constants: 64 is FACE_PROPORTIONAL, 0 is STYLE_PLAIN and 8 is SIZE_SMALL.
		smallFont = Font.getFont(64, 0, 8);
		smallFontUsed = false;
		textWidth = 56;
		viewOffsetX = -4;
		viewOffsetY = 8;
		// The five trail arrays are parallel, with 60 slots each, sharing one index per entry.
		starX = new short[60];
		starY = new short[60];
		starSize = new byte[60];
		starSpeed = new byte[60];
		starColor = new int[60];
	}

	// Projects a world position onto the screen; the result is left in projectedX and projectedY.
	static void toIso(int x, int y, int z) {
		// Fixed-point projection: each axis is scaled by a factor out of 256, the sum is shifted
		// down by another 8 bits, and z is subtracted before that shift. For example, toIso(0,0,0)
		// gives (1175,408), and toIso(256,0,0) gives 325>>8=1 and -108>>8=-1, so the result is
		// (1176,407).
		projectedX = 1175 + ((y * 310 >> 8) + (x * 325 >> 8) >> 8);
		projectedY = 408 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
	}

	// Inverse of toIso: maps a screen position back to world coordinates.
	static void unprojectPoint(int x, int y) {
		// Solves toIso's two linear equations with z taken as 0; -66955 is the determinant
		// 310*-108 - 325*103. Because only 8 bits are shifted back, results come out 256 times
		// coarser than toIso's input: unprojectPoint(1176,407) gives projectedX 413*256/66955=1 and
		// projectedY -217*256/66955=0, since division truncates toward zero.
		projectedX = ((y - 408) * 310
				- (x - 1175) * 103 << 8) / -66955;
		projectedY = ((x - 1175) * -108
				- (y - 408) * 325 << 8) / -66955;
	}
	
	/**
	 * Returns i when skillLevel is 0, k when it is 2, and j for 1 or any other value.
	 */
	static int pickByMode(int first, int second, int third)
	{
		if (skillLevel == 0)
			return first;
		return skillLevel == 2 ? third : second;
	}

	public GameConstants() {
		// Full-screen mode is requested before initCanvas runs.
		this.setFullScreenMode(true);
		initCanvas();
	}

	/**
	 * Draws a downward-pointing triangle near the bottom-left corner. The second fill is offset
	 * one pixel left and down, so a one-pixel edge of the first color shows around it.
	 */
	private static void drawCornerArrow() {
		backGraphics.setColor(0xffffff);
		backGraphics.fillTriangle(1, 201, 13, 201, 7, 207);
		backGraphics.setColor(0x643cfd);
		backGraphics.fillTriangle(0, 202, 12, 202, 6, 208);
	}

	private static void drawOverlay() {
		// The selector is skipped in state 9, in state 1 subState 0, and in phase 6.
		if (Match.state != 9
				&& (Match.state != 1 || Match.subState != 0)
				&& gameMode != 6)
		{
			drawCornerArrow();
		}
		if (gameMode == 6) {
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 196, 176, 12);
			drawText(backGraphics, labels[menuCursor < 2 ? 34 : 35], 8,
					199, 1, 0, 0);
			drawText(backGraphics, labels[110], 168, 199, 1, 2, 0);
		}
		// Phases 2 and 6 stop here, before redrawPending is reset, so the state overlays and the
		// trailing score-bar logic do not run in those phases.
		if (gameMode == 2 || gameMode == 6)
			return;
		// Cleared before the switch; only the default case and state 9 at stateTimer 1 set it
		// again, and the block after the switch depends on it.
		redrawPending = false;
		switch(Match.state)
		{
			case 1:
				if(Match.subState <= 2)
				{
					backGraphics.setClip(0, 0, 176, 208);
					paintScoreBar(backGraphics);
				}
				if (Match.stateTimer <= 100)
                    paintCurtain();
				break;

			case 2:
				if(Match.subState == 3)
					drawScoreboard();
                break;

			case 3:
				if (Match.subState == 3)
					drawMessagePanel();
				if (Match.stateTimer <= 250 )
					drawScrollingText(labels[76]);
				break;

			case 4:
				if (Match.subState == 3)
				{
					drawMessagePanel();
				}
				if (Match.stateTimer <= 250 )
					drawScrollingText(labels[73]);
				break;

			case 5:
				if (Match.subState == 3)
					drawMessagePanel();
				if (Match.stateTimer <= 250 )
					drawScrollingText(labels[74]);
				break;

			case 6:
				if (Match.subState == 3)
					drawMessagePanel();
				if (Match.stateTimer <= 250 )
					drawScrollingText(labels[78]);
				break;

			case 7:
				if (Match.subState == 3)
					drawMessagePanel();
				if (Match.stateTimer <= 250 )
				{
					drawScrollingText(labels[79]);
					startEffect((byte) 2);
					effectLoopsLeft = 5;
				}
				break;

			case 8:
				if (Match.subState == 3)
				{
					if (Match.scoringSide == 1)
					{
						Actor p = Match.home.actors[0];
						if (Match.goalSide == -1)
						{
							// Projects a point 1280 units to the side and 7680 back from the first
							// home actor. When matchPeriod is not 99 and the ball holder is not
							// AI-controlled, the second call replaces the result with the opposite
							// side offset, because only the last projection is kept in
							// projectedX and projectedY.
							toIso(p.posX - 1280, p.posY - 7680, 0);
							
							if (matchPeriod != 99 && !Match.possession.holder.aiControlled)
								toIso(p.posX + 1280, p.posY - 7680, 0);
							Actor.marker.screenX = projectedX;
							Actor.marker.screenY = projectedY;
							// setAnimation is called only when the marker shows a different
							// animation id, so later frames in this state do not call it again.
							if (Actor.marker.animId != 27)
								Actor.marker.setAnimation(27, true);
							Actor.marker.draw(backGraphics, cameraX, cameraY);
							Actor.marker.advanceFrame();
						} else if (Match.goalSide == 1)
						{
							toIso(p.posX - 1280, p.posY + 5888, 0);
							if (matchPeriod != 99 && !Match.possession.holder.aiControlled)
								toIso(p.posX + 1280, p.posY + 5888, 0);
							Actor.marker.screenX = projectedX;
							Actor.marker.screenY = projectedY;
							if (Actor.marker.animId != 28)
								Actor.marker.setAnimation(28, true);
							Actor.marker.draw(backGraphics, cameraX, cameraY);
							Actor.marker.advanceFrame();
						}
					}
				}

				if (Match.stateTimer > 245)
					break;
				// Shot-series display: each side's name falls back to YOU or CPU when its
				// teamNames entry is null.
				if (matchPeriod == 99 && Match.shotCount != 0)
				{
					backGraphics.setClip(0, 0, 176, 208);
					backGraphics.fillRect(0, 140, 127, 4);
					backGraphics.drawLine(0, 138, 127, 138);
					backGraphics.fillRect(49, 176, 127, 4);
					backGraphics.drawLine(49, 181, 176, 181);

					drawText(backGraphics,
					teamNames[0] == null ? "YOU" : teamCodes[cupMode == 0 ? sideSlots[0] : slotTeams[sideSlots[0]]], 20, 128, 0, 0, 1);
					drawText(backGraphics,
					teamNames[1] == null ? "CPU" : teamCodes[cupMode == 0 ? sideSlots[1] : slotTeams[sideSlots[1]]], 122, 184, 0, 0, 1);
					backGraphics.setClip(0, 0, 176, 208);
					backGraphics.setColor(0x0f23f8);
					backGraphics.drawLine(56, 159, 144, 159);
					// Draws (shotCount-1)%10+1 icons, so 10 shots show 10 icons, 11 shows 1 and 12
					// shows 2. Shot i2 goes to column i2/2 (16 px apart from x 65) and to row i2%2
					// (y 152 or 168), so each pair of shots shares a column. Animation 22 marks a
					// scored shot and 21 a missed one.
					for (int i2 = 0; i2 < (Match.shotCount - 1) % 10 + 1; i2++)
					{
						Actor.marker.setAnimation(Match.shotScored[i2] ? 22 : 21, false);
						Actor.marker.sprite.drawFrame(backGraphics,
								65 + 16 * (i2 / 2),
								152 + 16 * (i2 % 2), false, false,
								Actor.marker.frameIndex, 0);
					}

				} else if (!training)
				{
					backGraphics.setColor(0);
					drawScrollingText(labels[77]);
				}
				break;
			case 9:
				if (Match.stateTimer == 1)
					redrawPending = true;
				if (levelNumber == 5)
				{
					updateViewport(cameraX, cameraY);
					drawSprites();
				}
				// Timeline for state 9: the scoreboard is shown for stateTimer below 55, timers
				// are reset exactly at 55, and the wipe bar is drawn afterwards. The status text
				// and badge join the wipe bar only once animTime exceeds 60.
				if (Match.stateTimer < 55)
				{
					drawScoreboard();
					break;
				}
				if (Match.stateTimer == 55)
				{
					resetTimers();
					break;
				}
				drawWipeBar(92, 31);
				if (animTime > 60)
				{
					drawStrings(statusText, 46, 97,
							lineSpacing, 1, 0, 2, -1);
					drawBadge(5, 90);
				}
				break;

			default:
				redrawPending = true;
				break;

		}
		if (redrawPending)
			if (matchPeriod != 99)
			{
				// A loose ball (ballState 1 or 10 and not owned) gets a marker projected at ground
				// level (z 0) with animation 10.
				if ((Actor.ballState == 1 || Actor.ballState == 10) && !Actor.ballOwned) {
					toIso(Actor.ballX, Actor.ballY, 0);
					Actor.marker.screenX = projectedX;
					Actor.marker.screenY = projectedY;
					Actor.marker.setAnimation(10, true);
					Actor.marker.draw(backGraphics, cameraX, cameraY);
				}
				paintScoreBar(backGraphics);
				drawProgressBar();
			} else {
				drawProgressBar();
			}
		else if (Match.state == 8 && Match.subState > 1) {
			backGraphics.setClip(0, 0, 176, 208);
			if (matchPeriod != 99)
				paintScoreBar(backGraphics);
			drawProgressBar();
		} else if ((Match.state == 7 || Match.state == 3 || Match.state == 6 || Match.state == 5 || Match.state == 4)
				&& Match.subState > 3) {
			backGraphics.setClip(0, 0, 176, 208);
			paintScoreBar(backGraphics);
			drawProgressBar();
		}
		// Restores the full-screen clip, because paintCurtain and other helpers leave a narrower
		// clip behind.
		backGraphics.setClip(0, 0, 176, 208);
	}

	private static void paintScoreBar(Graphics graphics) {
		// When training is true nothing is drawn, including the clock.
		if (training)
			return;
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRoundRect(0, 0, 175, 14, 2, 2);
		graphics.setColor(0);
		graphics.drawRoundRect(0, 0, 175, 14, 2, 2);
		drawBufferedIcon(0, 6, 2);
		drawBufferedIcon(1, 158, 2);
		// cupMode 0 uses sideSlots directly as the team index; any other value maps it
		// through slotTeams. The same lookup appears in every name draw below.
		drawText(graphics, teamCodes[cupMode == 0 ? sideSlots[0] : slotTeams[sideSlots[0]]], 22, 5,
				1, 0, 2);
		drawText(graphics, (new StringBuffer()).insert(0, "")
				.append(Match.home.goals).toString(), 50, 5, 1, 0, 2);
		drawText(graphics, teamCodes[cupMode == 0 ? sideSlots[1] : slotTeams[sideSlots[1]]], 156, 5,
				1, 2, 2);
		drawText(graphics, (new StringBuffer()).insert(0, "")
				.append(Match.away.goals).toString(), 126, 5, 1, 2, 2);
		graphics.setColor(0x4851af);
		graphics.fillRoundRect(73, 1, 30, 13, 2, 2);
		// Clears the shared buffer so the text from the previous frame does not remain.
		if (textBuffer.length() > 0)
			textBuffer.delete(0, textBuffer.length());
		// Pads each part to two digits: clockMinutes 5 and clockSeconds 7 give 05:07.
		if (clockMinutes < 10)
			textBuffer.append('0');
		textBuffer.append(clockMinutes);
		textBuffer.append(':');
		if (clockSeconds < 10)
			textBuffer.append('0');
		textBuffer.append(clockSeconds);
		drawText(graphics, textBuffer.toString(), 88, 5, 1, 1, 0);
	}

	private static void paintCurtain()
	{
		backGraphics.setColor(0);
		// With t = min(stateTimer,5), two 3-pixel black lines sit at 158-2t and 158+2t, so the
		// band opens over five ticks and then stays fixed.
		backGraphics.fillRect(0, 158 - Math.min(Match.stateTimer, 5) * 2, 176, 3);
		backGraphics.fillRect(0, 158 + Math.min(Match.stateTimer, 5) * 2, 176, 3);
		backGraphics.setColor(0xffffff);
		// The clip is narrowed to the white band, so the icons and text below are cut to it. At
		// t=5 the band is rows 151 to 167 (17 rows high). drawOverlay restores the full clip later.
		backGraphics.setClip(0, 158 - Math.min(Match.stateTimer, 5) * 2 + 3, 176, Math.min(Match.stateTimer, 5) * 4 - 3);
		backGraphics.fillRect(0, 158 - Math.min(Match.stateTimer, 5) * 2 + 3, 176, Math.min(Match.stateTimer, 5) * 4 - 3);
		if (gameMode == 2)
			return;
		// The band contents appear only from stateTimer 8 onward, after the band has fully opened.
		if (Match.stateTimer >= 8)
		{
			GameConstants.drawBufferedIcon(0, 43, 154);
			drawIconShadow(backGraphics, 43, 154, 0);
			drawBufferedIcon(1, 115, 154);
			drawIconShadow(backGraphics, 115, 154, 0);
			drawText(backGraphics,
					teamCodes[cupMode == 0 ? sideSlots[0] : slotTeams[sideSlots[0]]], 4, 154, 0, 0, 2);
			drawText(backGraphics,
					teamCodes[cupMode == 0 ? sideSlots[1] : slotTeams[sideSlots[1]]], 172, 154, 0, 2, 2);
			// The last argument switches from 2 to 0 for three ticks out of every six. This
			// happens only in state 1, for the home count when scoringSide is not 0 and for the
			// away count when scoringSide is not 1.
			drawText(backGraphics, (new StringBuffer()).insert(0, "")
					.append(Match.home.goals).toString(), 81, 154, 0, 2,
					Match.state != 1 || Match.scoringSide == 0 || Match.stateTimer % 6 < 3 ? 2 : 0);
			drawText(backGraphics, (new StringBuffer()).insert(0, "")
					.append(Match.away.goals).toString(), 97, 154, 0, 0,
					Match.state != 1 || Match.scoringSide == 1 || Match.stateTimer % 6 < 3 ? 2 : 0);
			drawText(backGraphics, ":", 88, 154, 0, 1, 2);
			// The goal list starts at y 146 and grows upward, because reverse is false.
			paintPlayerNames(146, false);
		}
	}

	// Lists the goal events (5 bytes each in eventBuffer), each under the side that scored.
	private static void paintPlayerNames(int y, boolean reverse)
	{
		// Assumes eventBuffer holds one record for each goal counted so far; records are read in
		// order from index 0.
		int totalGoals = Match.home.goals + Match.away.goals;
		byte leftCount = 0;
		byte rightCount = 0;
		for (int j1 = 0; j1 < totalGoals; j1++)
		{
			String s = "";
			int side;
			// Bytes 0 and 2 differ for an own goal. Byte 2 picks the name table: for 0 the scorer
			// id in byte 1 is matched against byte 8 of the first 16 playerRows entries, and
			// otherwise byte 1 indexes names[1] directly. If no entry matches, only the prefix
			// and the time are shown.
			if (eventBuffer[j1 * 5] != eventBuffer[j1 * 5 + 2])
			{
				// own goal
				s = (new StringBuffer()).append(s).append("OG ").toString();
				if (eventBuffer[j1 * 5 + 2] == 0)
				{
					for (int i2 = 0; i2 < 16; i2++)
					{
						if (eventBuffer[j1 * 5 + 1] != playerRows[i2 * 10 + 8])
							continue;
						s = (new StringBuffer()).append(s)
								.append(names[0][i2])
								.append(" ").toString();
						break;
					}

					// If bytes 0 and 2 are only ever 0 or 1, the column always follows byte 0.
					// Byte 0 equal to 0 gives side 1, drawn at x 5, and 1 gives side 0, drawn at x
					// 171.
					side = 0;
					rightCount++;
				} else {
					s = (new StringBuffer()).append(s)
							.append(names[1][eventBuffer[j1 * 5 + 1]])
							.append(" ").toString();
					side = 1;
					leftCount++;
				}
			} else if (eventBuffer[j1 * 5] == 0)
			{
				for (int j2 = 0; j2 < 16; j2++)
				{
					if (eventBuffer[j1 * 5 + 1] != playerRows[j2 * 10 + 8])
						continue;
					s = (new StringBuffer()).append(s)
							.append(names[0][j2])
							.append(" ").toString();
					break;
				}

				side = 1;
				leftCount++;
			} else {
				s = (new StringBuffer()).append(s)
						.append(names[1][eventBuffer[j1 * 5 + 1]])
						.append(" ").toString();
				side = 0;
				rightCount++;
			}
			// Byte 3 holds the time: -1 appends labels[77], -2 appends nothing, and any other
			// value appends it followed by an apostrophe. The fifth byte of the record is not read
			// here.
			if (eventBuffer[j1 * 5 + 3] == -1)
			{
				s = (new StringBuffer()).append(s).append(labels[77])
						.toString();
			} else if (eventBuffer[j1 * 5 + 3] != -2)
				s = (new StringBuffer()).append(s).append(" ")
						.append(eventBuffer[j1 * 5 + 3]).append("'")
						.toString();
			// The column counter is incremented before drawing, so the first entry already sits 12
			// pixels away from y+3. For y 146 the first left entry lands at 137 and the second at
			// 125; with reverse set they land at 161 and 173.
			drawText(backGraphics, (new StringBuffer()).insert(0, "")
					.append(s).toString(), side != 0 ? 5 : 171,
					y - (side != 0 ? leftCount : rightCount) * 12 * (reverse ? -1 : 1) + 3, 1,
					side != 0 ? 0 : 2, 1);
		}
	}
}
