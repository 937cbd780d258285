/*
 * Runs the whole game on one Canvas: run() repaints about every 90 ms while running holds, and
 * paint() branches on levelNumber to draw the logo, loading screens, match play, prompts and
 * result screens. Heavy loading is spread over many frames. loadIntroStep, loadMenuStep and
 * loadGameStep each do one chunk of work when stateFrame is odd, and paint() advances
 * stateFrame once per frame. Each loader ends by switching levelNumber through setScreenState.
 * Saved data lives in one RMS record mirrored in stateData, which is read on the logo screen.
 * Nearly all state is static and shared, so the order in which screens run decides which images
 * and buffers currently exist.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConstants extends Canvas implements Runnable
{
	/**
	 * Filled by readBinaryBlock; its length is the first value of the block's address table minus
	 * 12.
	 */
	static byte[] pitchTileMap;
	static int counterValue;
	static int counterMax;
	static boolean introEnabled = true;
	static boolean tipsEnabled = true;
	static Image imgViewport;
	static Graphics viewportGraphics;
	static Image imgBg;
	static Image imgBuffer2;
	public static String messageText = null;
	public static boolean messagePending = false;
	private static boolean soundToggle = true;
	public static boolean hintsEnabled = true;
	private static boolean radarEnabled = true;
	static byte[][] byteTables;

	static final byte[] primaryPair = { (byte)10, (byte)5 };
	static final byte[] togglePair = { (byte)0, (byte)1 };
	static final byte[] secondaryPair = { (byte)11, (byte)4 };
	/**
	 * Same length as stepEnabled (20 entries each); stepEnabled is true everywhere except index
	 * 18.
	 */
	static final byte[] groupIndex = { (byte)0, (byte)0, (byte)0, (byte)1, (byte)2, (byte)1, (byte)2, (byte)1, (byte)2, (byte)1, (byte)2, (byte)1, (byte)2, (byte)4, (byte)3, (byte)4, (byte)3, (byte)4, (byte)5, (byte)3 };
	static final boolean[] stepEnabled = { true, true, true, true, true, true
            , true, true, true, true, true, true, true, true, true, true, true, true
            , false, true
            };
	public static boolean aimMarkerForward = true;
	public static int aimMarkerOrigin = 8;

	static short[] replayRing;
	static int replayTail;
	static int levelSetting = 0;
	static boolean replayHasRecords;
	static boolean isAnimating = true;
	static int replayForwardSteps = 0;
	static boolean needsRepaint = false;
	/**
	 * Cleared in hideNotify so that no key still counts as held when the canvas is shown again.
	 */
	private static int keysDown = 0x0;
	static int gameMode;
	static int colorLight = 0x0;
	static int colorA = 0x0;
	static int colorLightDimmed = 0x0;
	static int colorADimmed = 0;
	static boolean blinkState;
	static int timeLimit = 3000000;
	static int speedScale = 365;
	static int formationCount = 0;
	static byte[] formationData;

	static int statCount = 10;
	static int statShots = 0;
	static int statFouls = 4;
	static int statTacklesWon = 8;
	/**
	 * Sized when the class is initialised from statCount's starting value of 10; changing
	 * statCount later does not resize these rows.
	 */
	static short[][] counters = new short[2][statCount];
	static byte[] eventBuffer = new byte[500];
	static byte[] database;
	static String[] teamCodes = new String[32];
	static String[][] names = new String[2][16];
	private static boolean menuEnabled = true;
	static byte storyChapter;

	static byte[] choices;

	static final byte[] fixedTable;

	static byte lastResult;
	static int teamSlotCount;
	static int animStep;

	static RecordStore saveStore;

	static int levelIndex;
	static int matchesPlayed;

	/**
	 * Array to read/write whole RMS.
	 *
	 * @see #syncRecordStore(boolean)
	 * @see #restoreState()
	 */
	static byte[] stateData;
	/**
	 * restoreState copies the first 216 bytes of the save record into this, so it must already
	 * hold at least 216 bytes.
	 */
	static byte[] teamRecords;
	static byte[] nameBuffer;
	static byte[] photoUnlocked;
	/**
	 * Read from save offset 262; loadGameStep also passes it to loadClothes to choose the cloth
	 * sprite file.
	 */
	static byte difficulty;
	static byte costumeCount;
	static boolean loadedOk;
	static boolean pausedFlag;
	static boolean hidden;

	static boolean firstFrame;

	/**
	 * run() loops only while this is true; shutdown() clears it, which ends the loop and destroys
	 * the midlet.
	 */
	private static boolean running;

	public static long frameCount;
	public static long loopFrameCount;
	public static int levelNumber;
	public static int stateFrame;
	public static boolean menuTunePending;
	public static int lineSpacing;
	private static Graphics screenGraphics;
	public static boolean sceneAnimating;
	static boolean painting;
	static int barTarget;
	static int barWidth;

	static byte effectLoopsLeft;
	static boolean effectIdle;
	/**
	 * Filled by readStringTable during the intro load at phase 3. Later phases and screens index
	 * it for both resource names and on-screen text, so nothing may use it before then.
	 */
	public static String[] labels;

	static SpriteRenderer menuSprite;

	static byte hoverIndex;

	/**
	 * Pixel buffer that loadPackedImage decodes into. Before each call it must hold at least
	 * width*height ints, which is why the loaders allocate it at fixed sizes and drop it again.
	 */
	static int[] decodeBuffer;
	/**
	 * Palette rows for loadPackedImage, indexed by palette and then colour.
	 */
	static int[][] paletteWork;
	public static int screenState;
	public static int nextState;

	private static Image titleImage;

	private static Image logoImage;
	private static Image barImage;
	private static Image badgesImage;
	private static Image backgroundImage;
	private static Image imageBadge;
	private static Image digitImage;
	private static Image smallIconsImage;
	private static Image bannerImage;
	private static Image[] glyphImages;
	static Graphics bufferGraphics;
	public static int mainMenuChoice;

	private static int cursorIndex;
	private static int modeIndex;

	static boolean bonusFlag;
	private static boolean startupLoading;
	/**
	 * Three distinct values chosen by setScreenState(6).
	 */
	private static int[] menuKeys;

	static int loadingSuffixLeft;
	static int loadingSuffixRight;
	static int loadingGlyphHeight;
	public static int animTime;
	public static int shutterStep;
	public static short[][] boardCells2;

	public static boolean matchPaused;
	public static int teamANumber;
	public static int teamBNumber;
	private static boolean dirty;
	static int matchPeriod;

	static long elapsedBase;
	static int cameraMaxX;
	static int cameraMaxY;

	protected static int cameraX;
	protected static int cameraY;

	/**
	 * Restore game data from array (when it's loaded successfully).
	 */
	private static void restoreState()
	{
		// Unpacks the save record. Bytes 0 to 215 hold settings, 216 levelIndex, 217 to 230 the
		// name, 231 matchesPlayed, 232 the soundToggle flag, 233 levelSetting, 234 modeIndex, 243
		// to 260 photoUnlocked, 261 costumeCount and 262 difficulty, so stateData needs at least 263
		// bytes.
		for (int i = 0; i < 216; i++) teamRecords[i] = stateData[i];

		levelIndex = stateData[216];
		System.arraycopy(stateData, 217, nameBuffer, 0, 14);

		matchesPlayed = stateData[231];
		// Only the byte value 1 gives true; every other value gives false.
		soundToggle = (stateData[232] == 1);

		levelSetting = stateData[233];
		modeIndex = (stateData[234]);

		System.arraycopy(stateData, 230, choices, 0, choices.length);
		// storyChapter sits one byte past the history copy; with a 12-byte choices it is read
		// from offset 230 + 12 + 1 = 243.
		storyChapter = stateData[230 + choices.length + 1];

		System.arraycopy(stateData, 243, photoUnlocked, 0, 18);

		difficulty = stateData[262];
		costumeCount = stateData[261];
	}

    /**
     * Only record 1 is ever used. A write calls saveSettings, then adds the record if the store is
     * empty and overwrites record 1 otherwise. A read restores from record 1, or seeds an empty
     * store with one record so that later writes can use setRecord. Any exception is printed and
     * ignored, and the game carries on with whatever the fields already hold.
     */
    private static void syncRecordStore(boolean write)
    {
        try
        {
            if (write)
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                saveSettings();
                if (saveStore.getNumRecords() == 0)
                    saveStore.addRecord(stateData, 0, stateData.length);
                else
                    saveStore.setRecord(1, stateData, 0, stateData.length);
            }
            else
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                if (saveStore.getNumRecords() > 0)
                {
                    saveStore.getRecord(1, stateData, 0);
                    restoreState();
                }
                else
                {
                    saveSettings();
                    saveStore.addRecord(stateData, 0, stateData.length);
                }
            }
            saveStore.closeRecordStore();
        }
        catch (Exception err)
        {
            err.printStackTrace();
            try { saveStore.closeRecordStore(); }
            catch (Exception e) { }
        }
    }

	/**
	 * Called when the Canvas is hidden.
	 */
	protected final void hideNotify()
	{
		hidden = true;
		firstFrame = true;
		keysDown = 0;

		// A match in progress is not resumed straight away: hiding moves to screen 2 with state 3
		// and the compact layout.
		if (levelNumber == 4)
		{
			setScreenState(2);
			setState(3);
			matchPaused = true;
		}
		else if (levelNumber == 2)
			if (screenState == 50)
			{
				isAnimating = false;
				setState(50);
			}

		// Failures from stopCurrent are printed but do not stop the rest of hideNotify.
		try { stopCurrent(); }
		catch (Exception e) { e.printStackTrace(); }
	}

	protected final void showNotify()
	{
		hidden = false;
		// Both flags ask for a full redraw, since whatever was on screen before hiding is no
		// longer reliable.
		dirty = true;

		if (levelNumber == 2 && screenState == 124)
			if (cursorIndex == 0) cursorIndex = 1;

		// Because && binds tighter than ||, this reads as (level 2 and screen 3) or level 9, so
		// the two-choice prompt always reopens on its first option.
		if (levelNumber == 2 && screenState == 3 || levelNumber == 9)
			cursorIndex = 0;

		needsRepaint = true;
	}

	public final void run()
	{
		long startTime = 0L;
		// While hidden, the loop only yields: it neither repaints nor counts frames.
		while (running)
		{
			if (hidden)
			{
				Thread.yield();
				continue;
			}

			// Waits until 90 ms have passed since the last frame. With startTime 1000 it yields
			// until the clock reaches 1090. The >= test also ends the wait if the clock goes
			// backwards, and level 5 (menu loading) never waits.
			do Thread.yield();
			while (System.currentTimeMillis() >= startTime
				&& System.currentTimeMillis() < startTime + 90L
				&& levelNumber != 5
			);

			startTime = System.currentTimeMillis();
			repaint();
			// serviceRepaints blocks until paint() has finished, so frames never overlap and
			// loopFrameCount counts completed frames.
			serviceRepaints();
			loopFrameCount++;
		}
		// Reached only after shutdown clears running.
		BJAGC07.midlet.destroyApp(true);
		BJAGC07.midlet = null;
	}

	/**
	 * Stops the main loop.
	 */
	private static void shutdown()
	{
		try { stopCurrent(); }
		catch (Exception e) { }

		// Ending the loop makes run() fall through to destroyApp.
		running = false;
	}

	/**
	 * Switches to a new level state; state 6 also picks three distinct menu keys.
	 * @param levelid New level ID.
	 */
	public static void setScreenState(int levelid)
	{
		levelNumber = levelid;
		// Resetting the phase restarts the new screen's frame-driven loaders and blink timing from
		// zero.
		stateFrame = 0;

		if (levelNumber == 6)
		{
			// Draws values, skips 13 and skips any value already chosen. i advances only when a
			// new value is stored, so the loop repeats until three distinct values exist. Whether
			// 17 itself can occur depends on randomRange.
			for (int i = 0, j; i < 3;)
			{
				if ((j = randomRange(0, 17)) != 13)
				{
					int k;
					for (k = 0; k < i && menuKeys[k] != j; k++) { }
					if (k == i) { menuKeys[i] = j; i++; }
				}
			}
		}
	}

	/**
	 * This method clears the screen.
	 * @param bg_color Background color
	 */
	private static final void clearScreen(int bg_color)
	{
		// The clip is reset first so the fill covers the whole 176x208 screen whatever clip the
		// last drawing left.
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(bg_color);
		screenGraphics.fillRect(0, 0, 176, 208);
	}

	private static void loadClothes(int index)
	{
		// The previous cloth sprite is released and garbage-collected before the next one is
		// loaded, so both are never in memory at once.
		try {
			if (SpriteSheet.sprites[1] != null)
			{
				SpriteSheet.sprites[1].release();
				SpriteSheet.sprites[1] = null;
				System.gc();
			}

			SpriteSheet.sprites[1] = new SpriteRenderer();
			// The index selects the file, for example index 2 loads "/cloth2.pbg".
			SpriteSheet.sprites[1].loadFile("/cloth" + index + ".pbg");
			SpriteSheet.sprites[1].setPosition(0,0);

				Actor.cloth = null;
				Actor.cloth = new Actor();
				// Cloth instances start at 6, so index 2 uses SpriteSheet.instances[8]. The box
				// and base values match those given to Actor.body in loadGameStep.
				Actor.cloth.spriteIndex = 6 + index;
				Actor.cloth.spriteRef = SpriteSheet.instances[Actor.cloth.spriteIndex];
				Actor.cloth.state = 1;
				Actor.cloth.updating = false;
				Actor.cloth.baseX = 20;
				Actor.cloth.baseY = 30;
				Actor.cloth.boxW = 20;
				Actor.cloth.boxH = 30;
				Actor.cloth.setAction(0, true);

			System.gc();

		} catch (Exception err)	{ err.printStackTrace(); }
	}

	final static void startEffect(byte action)
	{
		// Acts only after the previous animation has finished. It starts action on both body
		// and cloth and sets effectLoopsLeft as a countdown.
		if (effectIdle)
		{
			Actor.body.setAction(action,true);
			Actor.cloth.setAction(action,true);
			switch (action) {
		case 0:
			effectLoopsLeft = 9;  break;

		case 1:
			effectLoopsLeft = 9;  break;

		case 2:
			effectLoopsLeft = 9;
			break;

		case 3:
			effectLoopsLeft = 9;

			break;

		case 4:
			effectLoopsLeft = 9;

			break;

		case 5:
			// paint() decrements effectLoopsLeft each time the body reports finished and sets
			// effectIdle at zero. So action 5 plays one cycle, actions 0 to 4 and 6 play nine, and
			// any other action leaves the countdown unchanged.
			effectLoopsLeft = 1;
			break;

		case 6:
			effectLoopsLeft = 9;
			break;

		default:
			break;
	}

			effectIdle = false;
		}
	}

	protected final void paint(Graphics g)
	{

		// Guards against paint() running again before the previous call has finished.
		if (painting) return;
		painting = true;

		screenGraphics = g;

        // Key edges are computed before the screen logic and cleared at the end, so isKeyPressed
        // reports only presses seen in this frame.
        updateKeyEdges();

		switch (levelNumber)
		{
			case 1:
				{
					//Logo screen
					clearScreen(0xffffff);
					// Phase 0 loads the logo and reads the save record. Later frames draw the load
					// bar and run one intro loading step each, until phase 13 switches to level 5.
					if (stateFrame != 0)
					{
						g.drawImage(logoImage, 88, 104, 3);
						drawLoadBar(150, stateFrame, 27);
						loadIntroStep();
					}
					else
					{
						try
						{
							logoImage = Image.createImage("/logo.png");
							g.drawImage(logoImage, 88, 104, 3);
							syncRecordStore(false);
							System.gc();
						}
						catch (Exception err)
						{
							err.printStackTrace();
						}
					}
				}
				break;
			case 2:
				{
					paintScreen();
				}
				break;
			case 3:
				{
					resetMatch();
					setScreenState(4);
				}
				break;
			case 4:
				{
					frameCount++;
					if (loadedOk && pausedFlag) break;
					// This key leaves the match unless Match.phase is 9 or the match is at phase 1
					// step 0. After a finished round (gameMode 6), mainMenuChoice below 2 restarts
					// the level; otherwise a new round is prepared behind the summary.
					if (isKeyPressed(8192) && Match.phase != 9)
                    {
						if (Match.phase != 1 || Match.step != 0)
                        {
                            if (gameMode == 6)
                            {
                                Match.summaryShown = false;
                                if (mainMenuChoice < 2)
                                {
                                    gameMode = 0;
                                    setScreenState(3);
                                }
                                else
                                {
                                    leaveMatch();
                                    nextState = 131;
                                    Match.summaryShown = true;
                                }
                            }
                            else
                            {
                                setScreenState(2);
                                setState(3);
                                matchPaused = true;
                            }
                        }
                    }

					if (gameMode == 6 && !Match.summaryShown && isKeyPressed(4096))
						Match.summaryShown = true;

					// With the summary closed after a finished round, the match advances to the
					// next round in phases 0 and 1, or in phase 2 at step 3.
					if (!Match.summaryShown && gameMode == 6 && (Match.phase == 0
						|| Match.phase == 2 && Match.step == 3 || Match.phase == 1))
						Match.nextRound();

					if (Match.summaryShown && levelNumber != 5)
					{
						// The summary closes only once frameCount has passed Match.summaryUntil
						// and key mask 256 is pressed.
						if (frameCount > Match.summaryUntil && isKeyPressed(256)) Match.summaryShown = false;
						updateViewport(cameraX, cameraY);
						drawSprites();
						drawHeader();
					}
					else
					{
						updateTimer();
						updateAll();
						updateCamera(false);
						updateViewport(cameraX, cameraY);
						sceneAnimating = true;
						drawSprites();
						sceneAnimating = false;
						drawOverlay();

						// The radar appears only with hints on, a matchPeriod other than 99, the
						// listed phase and step pairs, and a gameMode other than 2 or 6.
						if (radarEnabled && matchPeriod != 99
                            && (Match.phase == 0 && gameMode != 5
						    || Match.phase <= 7 && Match.phase > 0 && Match.step == 4
						    || Match.phase == 8 && Match.step == 7) && gameMode != 2
						    && gameMode != 6)
							drawRadar();

                        if ( (Match.phase == 0) || (Match.phase == 1) || (Match.phase == 2) || (Match.step > 3)
                            || (Match.clock >= 10010) )
						{
							Actor.hudPanel.paintAt(g, cameraX, cameraY, Hud.panelValue);

							if (hintsEnabled && Match.phase != 8)
								Actor.hudCounter.paintAt(g, cameraX, cameraY, Match.counter);
						}

						drawKickBars();

						if (!effectIdle)
						{
							Actor.body.updating = true;
							Actor.body.step();

							Actor.cloth.updating = true;
							Actor.cloth.step();

							// Counts down the cycles set by startEffect; at zero, effectIdle lets
							// the next choice start.
							if (Actor.body.finished)
							{
								effectLoopsLeft --;
								if (effectLoopsLeft <= 0) effectIdle = true;
							}

							if (effectLoopsLeft >= 0 && !effectIdle)
							{
								Actor.body.draw(g, -20, -20);
								Actor.cloth.draw(g, -20, -20);
							}
						}
					}
				}
				break;
			case 5:
				{
					loadMenuStep();
					paintMenuLoading();
				}
				break;
			case 6:
				{
					loadGameStep();
					paintGameLoading();
				}
				break;
			case 8:
				{
					g.drawImage(titleImage, 0, 0, 0);
					// Blinks the text: it shows for 10 frames out of every 20.
					if (stateFrame % 20 < 10)
						drawText(
                            g, labels[115], 88, 144, 1, 1, 2);
					if (isKeyPressed(256))
					{
						setScreenState(2);
						setState(nextState);
						titleImage = null;
						System.gc();

						try { Thread.sleep(200); }
						catch (Exception err) { err.printStackTrace(); }
					}
				}
				break;

			case 9:
				{
					g.setClip(0, 0, 176, 208);
					g.setColor(0xffffff);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0xffffff);

                    drawStrings(
						labels[157], 88, 70, lineSpacing, 1, 1, 2, -1);
					drawText(g, labels[86], 88
                        , 107, 1, 1, cursorIndex == 0 ? 2 : 3);
					drawText(g, labels[87], 88
                        , 122, 1, 1, cursorIndex == 1 ? 2 : 3);
					drawText(g, labels[6], 5, 196, 1, 0, 2);
					g.setColor(0xf03535);
					if (cursorIndex == 0)
						g.fillRect(73, 114, barWidth, 2);
					else
						g.fillRect(73, 129, barWidth, 2);

					// The underline grows by 8 up to barTarget. After a toggle it runs 2, 10, 18,
					// 26, then is clamped to 30.
					if (barWidth < barTarget)
					{
						barWidth += 8;
						barWidth = Math.min(barWidth, barTarget);
					}

					if (isKeyPressed(17))
					{
						// Flips the cursor between 0 and 1 and restarts the underline animation.
						cursorIndex = 1 - cursorIndex;
						barTarget = 30;
						barWidth = 2;
					}
					if (isKeyPressed(8448))
					{
						// Choosing the first option enables the menu and the second disables it,
						// then screen 8 follows.
						menuEnabled = (cursorIndex == 0);
						setScreenState(8);
						playSound(11);
						menuTunePending = false;
					}
				}
				break;
			case 10:
				{
					handleInput(g);
					handleInput();
				}

				break;
			case 11:
				{
					drawPhotoGallery(g);
				}
				break;
			case 12:
				{
					drawFinal();
				}
				break;
		}

		stateFrame ++;

		// Advance the idle timer of every slot on both sides
		if (matchPaused)
			for (int i = 0; i < 11; i++)
			{
				Match.home.slots[i].idleTicks++;
				Match.away.slots[i].idleTicks++;
			}

		clearKeyEdges();
		painting = false;
	}


	private static void loadIntroStep()
	{
		try
		{
			// Only odd phases do real work. Even phases fall to the default branch, which
			// garbage-collects and sleeps 200 ms so that memory is reclaimed between heavy steps.
			switch (stateFrame)
			{
				case 1: loadTileData(); break;
				case 3: loadGameData(); break;
				case 5:
					{
						// The 977-byte "/ray" data is loaded here for table 3 only; loadMenuStep
						// later loads tables 0, 1, 2 and 4 from the same resource.
						byte[] data = new byte[977];
						readResource("/ray", data);
						loadTables(data, 3);
						loadSounds();
					}
					break;
				case 7: clearStats(); break;
				case 9: titleImage = Image.createImage(labels[193]); break;
				// Both packed images must fit in 12582 pixels. The buffer and palettes are dropped
				// straight after to free memory.
				case 11: decodeBuffer = new int[12582];
						 paletteWork = new int[4][256];
						 GameConstants.glyphImages[0] = loadPackedImage(labels[183], 0);
						 GameConstants.glyphImages[4] = loadPackedImage(labels[184], 0);
						 GameConstants.decodeBuffer =  null;
						 paletteWork = null;
					break;
				// Phase 13 ends the intro: level 5 then runs loadMenuStep from phase 0.
				case 13: setScreenState(5); break;
				default: System.gc(); Thread.sleep(200); break;
			}
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	private static void loadMenuStep()
	{
		try
		{
			switch (stateFrame)
			{
				case 1: unloadAssets(); break;
				// Loads the menu sprite into menuSprite, which unloadAssets later releases.
				case 3: menuSprite = new SpriteRenderer();
					menuSprite.loadFile("/m0.pbg");
					menuSprite.setPosition(0,0);
					hoverIndex = (byte) GameConstants.randomRange(0, 3);
					break;
				// Allocated before any packed image is loaded. While levelNumber is 5,
				// loadPackedImage writes into these existing rows instead of replacing the array.
				case 5: paletteWork = new int[4][256]; break;
				case 7: initPaletteRows(); break;
				// Listed phases do nothing, which also skips the default garbage-collect and
				// sleep.
				case 9: case 17: case 23: break;
				case 11: decodeBuffer = new int[12582];
						 GameConstants.glyphImages[1] = loadPackedImage(labels[183], 1);
						 GameConstants.glyphImages[2] = loadPackedImage(labels[183], 2);
						 badgesImage = loadPackedImage(labels[182], 0);
						 smallIconsImage = loadPackedImage(labels[190], 0);
					break;
				case 13: bannerImage = loadPackedImage(labels[191], 0); break;
				case 15: GameConstants.glyphImages[5] = loadPackedImage(labels[184], 1);
						 GameConstants.glyphImages[6] = loadPackedImage(labels[184], 2);
						 GameConstants.glyphImages[7] = loadPackedImage(labels[184], 3);
						 barImage = loadPackedImage(labels[187], 0);
					break;
				case 19: imageBadge = loadPackedImage(labels[189], 0); break;
				case 21: backgroundImage = loadPackedImage(labels[188], 0); break;
				// Frees the decode buffers once every menu image has been built.
				case 25: paletteWork = null; decodeBuffer = null; break;

				case 27: byte[] data = new byte[977];
						 readResource("/ray", data);
						 for (int r = 0; r < 5; r++)
						 {
							if (r == 3) continue;
							loadTables(data, r);
						 }
					break;
				case 29: gameMode = 0; break;
				// Menu loading ends either at the two-choice prompt (screen 9), when startupLoading was
				// set, or at screen 2 with the pending nextState.
				case 31:
						matchPaused = false;

						if (startupLoading)
						{
							setScreenState(9);
							startupLoading = false;
							logoImage = null;
							System.gc();
						}
						else { setScreenState(2); setState(nextState); }
					break;
				default: System.gc(); Thread.sleep(200); break;
			}
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	/**
	 * Unload resources for menu, level, etc.
	 */
	private static void unloadAssets()
	{
		try
		{
			// Drops references to every menu and level image and buffer and releases sprite slots
			// 0 to 9 and menuSprite. Anything drawn afterwards must be reloaded first.
			SpriteSheet.images[8] = null;
			SpriteSheet.images[1] = null;

			boardCells2 = null;
			backgroundImage = null;
			barImage = null;
			badgesImage = null;
			smallIconsImage = null;
			imageBadge = null;

			bufferGraphics = null;
			decodeBuffer = null;
			imgViewport = null;
			viewportGraphics = null;

			imgBg = null;
			imgBuffer2 = null;
			database = null;
			replayRing = null;

			for (int i = 0; i <=9; i++)
			{
				if (SpriteSheet.sprites[i] != null)
				{
					SpriteSheet.sprites[i].release();
					SpriteSheet.sprites[i] = null;
				}
			}

			if (menuSprite != null)
			{
				menuSprite.release();
				menuSprite = null;
			}

			System.gc();
			// Gives the collector time to reclaim the memory before the next loading step
			// allocates.
			Thread.sleep(200);
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	private static void loadGameStep()
	{
		try
		{
			switch (stateFrame)
			{
				// Loads the database and clears the previous menu or level assets before any game
				// asset is allocated.
				case 1: loadDatabase(); unloadAssets(); releaseMusic(); break;
				case 3: createBuffer(); break;
				case 5: imgBuffer2 = Image.createImage(labels[180]); break;
				case 7: SpriteSheet.images[8] = Image.createImage("/cg.png"); break;
				case 9: decodeBuffer = new int[490];
						// The 490-int buffer is sized for the "/ficon" image alone.
						digitImage = loadPackedImage("/ficon", 0);
					break;
				case 11: SpriteSheet.sprites[0] = new SpriteRenderer();
					SpriteSheet.sprites[0].loadFile("/body.pbg");
					SpriteSheet.sprites[0].setPosition(0, 0);
					break;

				case 13:
					imgBg = Image.createImage("/f1.bin");
					break;
				case 15:
						// The cloth sprite is chosen by the saved difficulty byte; the body uses
						// instance 12 with the same box as the cloth.
						loadClothes(difficulty);

						Actor.body  = new Actor();
						Actor.body.spriteIndex = 0+12;
						Actor.body.spriteRef = SpriteSheet.instances[Actor.body.spriteIndex];
						Actor.body.state = 1;
						Actor.body.updating = false;
						Actor.body.baseX = 20;
						Actor.body.baseY = 30;
						Actor.body.boxW = 20;
						Actor.body.boxH = 30;

						Actor.body.setAction(0, true);
					break;
				case 17: replayRing = new short[2580]; break;
				case 19: decodeBuffer = new int[4293];
						 barImage = loadPackedImage(labels[187], 0);
					break;

				case 21: case 23: case 27: case 31: case 37: case 41:
						 break;

				// Reuses the 4293-int buffer allocated at phase 19, then frees it.
				case 25: backgroundImage = loadPackedImage(labels[188], 0);
						decodeBuffer = null;
					break;

				case 29: decodeBuffer = new int[1800];
						 imageBadge = loadPackedImage(labels[189], 0);
					break;

				case 33: decodeBuffer = null;
					break;
				case 35: decodeBuffer = new int[3339];
						 GameConstants.glyphImages[5] = loadPackedImage(labels[184], 1);
					     GameConstants.glyphImages[6] = loadPackedImage(labels[184], 2);
					     GameConstants.glyphImages[7] = loadPackedImage(labels[184], 3);
						 decodeBuffer = null;
					break;

				case 39: decodeBuffer = new int[675];
						 decodeBuffer = null;
					break;

				// Copies each side's selected index into teamANumber and teamBNumber and applies it as
				// that side's mode.
				case 43: teamANumber = Match.home.selectedIndex;
						 teamBNumber = Match.away.selectedIndex;
						 Match.home.setMode(teamANumber);
						 Match.away.setMode(teamBNumber);
						 // With matchesPlayed and mainMenuChoice at 0, the match opens on the
						 // finished-round branch, where the summary leads back to a reset.
						 if (matchesPlayed <= 0 && mainMenuChoice < 1)
						 {
							gameMode = 6;
							Match.continueLevel = matchesPlayed;
						 }

						 // Level 3 resets the level and then moves to level 4, the match itself.
						 setScreenState(3);
					 break;
				default: System.gc(); Thread.sleep(200); break;
			}
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	private static Image loadPackedImage(String fileName, int palette) throws Exception
	{
		// Header: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte, bits per
		// palette index, a skipped int, the palette count, then the number of colours per palette.
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		dis.skipBytes(4);
		int width = dis.readUnsignedShort();
		int height = dis.readUnsignedShort();
		dis.skipBytes(1);
		int indexBits = dis.readUnsignedByte();
		// Mask for the index bits; with 4 bits, 255 >> 4 = 15.
		int indexMask = 255 >> (8 - indexBits);
		dis.readInt();
		int paletteCount = dis.readUnsignedByte();
		int pixel = 0, color = 0;
		int colorCount = dis.readUnsignedByte();
		// On level 5 the existing palette rows are reused; otherwise a fresh array is built for
		// this image.
		if (levelNumber != 5) paletteWork = new int[paletteCount][];
		for (int i = 0; i < paletteCount; i++)
		{
			if (levelNumber != 5) paletteWork[i] = new int[colorCount];
			for (int p = 0; p < colorCount; p++)
			{
				color = dis.readInt();
				// Any colour with a zero alpha byte is stored as 0, so fully transparent pixels
				// all share one value.
				if ((color & 0xff000000) == 0)
					color = 0;
				paletteWork[i][p] = color;
			}
		}

		// Run-length decoding: high bits hold the run length, low bits the palette index
		pixel = 0;
		while (pixel < (width * height))
		{
			int packedByte = dis.readUnsignedByte() & 0xff;
			// With 4-bit indices, the byte 0x23 gives index 3 and a run of 2 + 1 = 3 pixels from
			// the palette selected by type.
			int p = packedByte >> indexBits;
			p++;
			color = paletteWork[palette][packedByte & indexMask];
			for (int i = 0; i < p; i++) decodeBuffer[pixel++] = color;
		}

		// Palettes are kept on levels 5 and 6, where several images are loaded from the same
		// palette rows.
		if (levelNumber != 5 && !(levelNumber == 6)) paletteWork = null;

		dis.close();
		dis = null;

		// decodeBuffer is passed with alpha processing on, so the decoded transparency is preserved.
		return Image.createRGBImage(decodeBuffer, width, height, true);
	}


	private static void loadGameData()
	{
		try
		{
			DataInputStream strm
                = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"));
			// The file starts with a count followed by that many 4-byte entries, which are
			// skipped.
			int entryCount = strm.readUnsignedShort();
			strm.skipBytes(entryCount * 4);
			// The blocks are read in sequence from one stream, so this order has to match the file
			// layout.
			readStringTable(strm);
			readBinaryBlock(strm);

            readTableBlock(strm);

			loadTeams(strm);

			strm.close();
			strm = null;
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	private static void readStringTable(DataInputStream strm)	throws Exception
	{
		int count = strm.readUnsignedShort();
		// Skips count*4 bytes of offsets, then reads exactly count UTF strings, replacing the
		// previous labels.
		strm.skipBytes(count * 4);
		labels = null;
		labels = new String[count];
		for (int i = 0; i < count; i++)
			labels[i] = strm.readUTF();
	}


	private static void readBinaryBlock(DataInputStream strm) throws Exception
	{
		int entryCount = strm.readUnsignedShort();
		byte[] addressTable = new byte[entryCount * 4];
		// Reads count*4 bytes of address entries. After 12 skipped bytes, pitchTileMap takes the
		// first address minus 12, for example 500 bytes when that address is 512.
		strm.readFully(addressTable);
		strm.skip(12);
		int size = readIntBig(addressTable, 0);
		pitchTileMap = new byte[size - 12];
		strm.readFully(pitchTileMap);
		// The board dimensions are fixed values, not read from the file.
		cameraMaxX = 2127;
		cameraMaxY = 607;
	}
}
