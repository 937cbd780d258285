/*
 * Runs the whole game on one Canvas: run() repaints about every 90 ms while keyLock holds, and
 * paint() branches on levelNumber to draw the logo, loading screens, match play, prompts and
 * result screens. Heavy loading is spread over many frames. loadIntroStep, loadMenuStep and
 * loadGameStep each do one chunk of work when animationPhase is odd, and paint() advances
 * animationPhase once per frame. Each loader ends by switching levelNumber through setScreenState.
 * Saved data lives in one RMS record mirrored in recordBuf1, which is read on the logo screen.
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
	static byte[] cardTable;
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
	private static boolean initialized = true;
	public static boolean soundOn = true;
	private static boolean hintsEnabled = true;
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
	public static boolean animating = true;
	public static int fontSize = 8;

	static short[] pageTable;
	static int currentHalf;
	static int frameCounter2 = 0;
	static boolean abortFlag;
	static boolean active = true;
	static int backlogCount = 0;
	static boolean needsRepaint = false;
	/**
	 * Cleared in hideNotify so that no key still counts as held when the canvas is shown again.
	 */
	private static int keysDown = 0x0;
	static int roundState;
	static int colorLight = 0x0;
	static int colorA = 0x0;
	static int colorSelfDot = 0x0;
	static int bidCount = 0;
	static boolean blinkState;
	static int timeLimit = 3000000;
	static int dayOfYear = 365;
	static int dayCounter = 0;
	static byte[] bitmapBytes;

	static int boardSize = 10;
	static int modeNone = 0;
	static int indexFour = 4;
	static int cellSize = 8;
	/**
	 * Sized when the class is initialised from boardSize's starting value of 10; changing
	 * boardSize later does not resize these rows.
	 */
	static short[][] boardCells = new short[2][boardSize];
	static byte[] eventBuffer = new byte[500];
	static byte[] colorCodes;
	static String[] cardNames = new String[32];
	static String[][] rankNames = new String[2][16];
	private static boolean menuEnabled = true;
	static byte activeSlot;

	static byte[] historyBytes;

	static final byte[] fixedTable;

	static byte lastResult;
	static int animTimer;
	static int animStep;

	static RecordStore saveStore;

	static int levelIndex;
	static int continueFlag;

	/**
	 * Array to read/write whole RMS.
	 *
	 * @see #syncRecordStore(boolean)
	 * @see #restoreState()
	 */
	static byte[] recordBuf1;
	/**
	 * restoreState copies the first 216 bytes of the save record into this, so it must already
	 * hold at least 216 bytes.
	 */
	static byte[] defaultSettings;
	static byte[] nameBuffer;
	static byte[] bestTimes;
	/**
	 * Read from save offset 262; loadGameStep also passes it to loadClothes to choose the cloth
	 * sprite file.
	 */
	static byte difficulty;
	static byte animSpeed;
	static boolean loadedOk;
	static boolean pausedFlag;
	static boolean hidden;

	static boolean firstFrame;

	/**
	 * run() loops only while this is true; shutdown() clears it, which ends the loop and destroys
	 * the midlet.
	 */
	private static boolean keyLock;

	public static long frameCount;
	public static long lastTime;
	public static int levelNumber;
	public static int animationPhase;
	public static boolean alertShown;
	public static int cursorCol;
	private static Graphics screenGraphics;
	public static boolean drawingFlag;
	static boolean animating2;
	static int barTarget;
	static int barWidth;

	static byte menuChoice;
	static boolean choiceMade;
	/**
	 * Filled by readStringTable during the intro load at phase 3. Later phases and screens index
	 * it for both resource names and on-screen text, so nothing may use it before then.
	 */
	public static String[] labels;

	static SpriteRenderer currentUnit;

	static byte hoverIndex;

	/**
	 * Pixel buffer that loadPackedImage decodes into. Before each call it must hold at least
	 * width*height ints, which is why the loaders allocate it at fixed sizes and drop it again.
	 */
	static int[] drawOrder;
	/**
	 * Palette rows for loadPackedImage, indexed by palette and then colour.
	 */
	static int[][] paletteWork;
	public static int screenState;
	public static int nextState;

	private static Image imageA;

	private static Image imageB;
	private static Image barImage;
	private static Image arrowUpImage;
	private static Image backgroundImage;
	private static Image imageBadge;
	private static Image digitImage;
	private static Image bulletImage;
	private static Image bannerImage;
	private static Image[] glyphImages;
	static Graphics bufferGraphics;
	public static int lives;

	private static int cursorIndex;
	private static int modeIndex;

	static boolean bonusFlag;
	private static boolean exitFlag;
	/**
	 * Three distinct values chosen by setScreenState(6).
	 */
	private static int[] menuKeys;

	static int barEnd;
	static int barStop;
	static int barSize;
	public static int animTime;
	public static int clipY;
	public static short[][] boardCells2;

	public static boolean compactLayout;
	public static int hintLevel;
	public static int hintCount;
	private static boolean dirty;
	static int boardOffset;

	static long elapsedBase;
	static int boardWidth;
	static int boardHeight;

	protected static int cameraX;
	protected static int cameraY;

	/**
	 * Restore game data from array (when it's loaded successfully).
	 */
	private static void restoreState()
	{
		// Unpacks the save record. Bytes 0 to 215 hold settings, 216 levelIndex, 217 to 230 the
		// name, 231 continueFlag, 232 the initialized flag, 233 frameCounter2, 234 modeIndex, 243
		// to 260 bestTimes, 261 animSpeed and 262 difficulty, so recordBuf1 needs at least 263
		// bytes.
		for (int i = 0; i < 216; i++) defaultSettings[i] = recordBuf1[i];

		levelIndex = recordBuf1[216];
		System.arraycopy(recordBuf1, 217, nameBuffer, 0, 14);

		continueFlag = recordBuf1[231];
		// Only the byte value 1 gives true; every other value gives false.
		initialized = (recordBuf1[232] == 1);

		frameCounter2 = recordBuf1[233];
		modeIndex = (recordBuf1[234]);

		System.arraycopy(recordBuf1, 230, historyBytes, 0, historyBytes.length);
		// activeSlot sits one byte past the history copy; with a 12-byte historyBytes it is read
		// from offset 230 + 12 + 1 = 243.
		activeSlot = recordBuf1[230 + historyBytes.length + 1];

		System.arraycopy(recordBuf1, 243, bestTimes, 0, 18);

		difficulty = recordBuf1[262];
		animSpeed = recordBuf1[261];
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
                    saveStore.addRecord(recordBuf1, 0, recordBuf1.length);
                else
                    saveStore.setRecord(1, recordBuf1, 0, recordBuf1.length);
            }
            else
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                if (saveStore.getNumRecords() > 0)
                {
                    saveStore.getRecord(1, recordBuf1, 0);
                    restoreState();
                }
                else
                {
                    saveSettings();
                    saveStore.addRecord(recordBuf1, 0, recordBuf1.length);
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
			compactLayout = true;
		}
		else if (levelNumber == 2)
			if (screenState == 50)
			{
				active = false;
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
		while (keyLock)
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
			// lastTime counts completed frames.
			serviceRepaints();
			lastTime++;
		}
		// Reached only after shutdown clears keyLock.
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
		keyLock = false;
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
		animationPhase = 0;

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

	final static void onMenuChoice(byte cc)
	{
		// Acts only after the previous animation has finished. It starts action cc on both body
		// and cloth and sets menuChoice as a countdown.
		if (choiceMade)
		{
			Actor.body.setAction(cc,true);
			Actor.cloth.setAction(cc,true);
			switch (cc) {
		case 0:
			menuChoice = 9;  break;

		case 1:
			menuChoice = 9;  break;

		case 2:
			menuChoice = 9;
			break;

		case 3:
			menuChoice = 9;

			break;

		case 4:
			menuChoice = 9;

			break;

		case 5:
			// paint() decrements menuChoice each time the body reports finished and sets
			// choiceMade at zero. So action 5 plays one cycle, actions 0 to 4 and 6 play nine, and
			// any other cc leaves the countdown unchanged.
			menuChoice = 1;
			break;

		case 6:
			menuChoice = 9;
			break;

		default:
			break;
	}

			choiceMade = false;
		}
	}

	protected final void paint(Graphics g)
	{

		// Guards against paint() running again before the previous call has finished.
		if (animating2) return;
		animating2 = true;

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
					if (animationPhase != 0)
					{
						g.drawImage(imageB, 88, 104, 3);
						drawLoadBar(150, animationPhase, 27);
						loadIntroStep();
					}
					else
					{
						try
						{
							imageB = Image.createImage("/logo.png");
							g.drawImage(imageB, 88, 104, 3);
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
					resetLevel();
					setScreenState(4);
				}
				break;
			case 4:
				{
					frameCount++;
					if (loadedOk && pausedFlag) break;
					// This key leaves the match unless Match.phase is 9 or the match is at phase 1
					// step 0. After a finished round (roundState 6), fewer than 2 lives restarts
					// the level; otherwise a new round is prepared behind the summary.
					if (isKeyPressed(8192) && Match.phase != 9)
                    {
						if (Match.phase != 1 || Match.step != 0)
                        {
                            if (roundState == 6)
                            {
                                Match.summaryShown = false;
                                if (lives < 2)
                                {
                                    roundState = 0;
                                    setScreenState(3);
                                }
                                else
                                {
                                    prepareRound();
                                    nextState = 131;
                                    Match.summaryShown = true;
                                }
                            }
                            else
                            {
                                setScreenState(2);
                                setState(3);
                                compactLayout = true;
                            }
                        }
                    }

					if (roundState == 6 && !Match.summaryShown && isKeyPressed(4096))
						Match.summaryShown = true;

					// With the summary closed after a finished round, the match advances to the
					// next round in phases 0 and 1, or in phase 2 at step 3.
					if (!Match.summaryShown && roundState == 6 && (Match.phase == 0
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
						renderFrame();
						updateCamera(false);
						updateViewport(cameraX, cameraY);
						drawingFlag = true;
						drawSprites();
						drawingFlag = false;
						paintTable();

						// The radar appears only with hints on, a boardOffset other than 99, the
						// listed phase and step pairs, and a roundState other than 2 or 6.
						if (hintsEnabled && boardOffset != 99
                            && (Match.phase == 0 && roundState != 5
						    || Match.phase <= 7 && Match.phase > 0 && Match.step == 4
						    || Match.phase == 8 && Match.step == 7) && roundState != 2
						    && roundState != 6)
							drawRadar();

                        if ( (Match.phase == 0) || (Match.phase == 1) || (Match.phase == 2) || (Match.step > 3)
                            || (Match.clock >= 10010) )
						{
							Actor.hudPanel.paintAt(g, cameraX, cameraY, Hud.panelValue);

							if (soundOn && Match.phase != 8)
								Actor.hudCounter.paintAt(g, cameraX, cameraY, Match.counter);
						}

						updateLoadingBar();

						if (!choiceMade)
						{
							Actor.body.updating = true;
							Actor.body.step();

							Actor.cloth.updating = true;
							Actor.cloth.step();

							// Counts down the cycles set by onMenuChoice; at zero, choiceMade lets
							// the next choice start.
							if (Actor.body.finished)
							{
								menuChoice --;
								if (menuChoice <= 0) choiceMade = true;
							}

							if (menuChoice >= 0 && !choiceMade)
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
					g.drawImage(imageA, 0, 0, 0);
					// Blinks the text: it shows for 10 frames out of every 20.
					if (animationPhase % 20 < 10)
						drawText(
                            g, labels[115], 88, 144, 1, 1, 2);
					if (isKeyPressed(256))
					{
						setScreenState(2);
						setState(nextState);
						imageA = null;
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
						labels[157], 88, 70, cursorCol, 1, 1, 2, -1);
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
						alertShown = false;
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

		animationPhase ++;

		// Advance the idle timer of every slot on both sides
		if (compactLayout)
			for (int i = 0; i < 11; i++)
			{
				Match.home.slots[i].idleTicks++;
				Match.away.slots[i].idleTicks++;
			}

		clearKeyEdges();
		animating2 = false;
	}


	private static void loadIntroStep()
	{
		try
		{
			// Only odd phases do real work. Even phases fall to the default branch, which
			// garbage-collects and sleeps 200 ms so that memory is reclaimed between heavy steps.
			switch (animationPhase)
			{
				case 1: loadTileData(); break;
				case 3: loadBoardData(); break;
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
				case 9: imageA = Image.createImage(labels[193]); break;
				// Both packed images must fit in 12582 pixels. The buffer and palettes are dropped
				// straight after to free memory.
				case 11: drawOrder = new int[12582];
						 paletteWork = new int[4][256];
						 GameConstants.glyphImages[0] = loadPackedImage(labels[183], 0);
						 GameConstants.glyphImages[4] = loadPackedImage(labels[184], 0);
						 GameConstants.drawOrder =  null;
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
			switch (animationPhase)
			{
				case 1: unloadAssets(); break;
				// Loads the menu sprite into currentUnit, which unloadAssets later releases.
				case 3: currentUnit = new SpriteRenderer();
					currentUnit.loadFile("/m0.pbg");
					currentUnit.setPosition(0,0);
					hoverIndex = (byte) GameConstants.randomRange(0, 3);
					break;
				// Allocated before any packed image is loaded. While levelNumber is 5,
				// loadPackedImage writes into these existing rows instead of replacing the array.
				case 5: paletteWork = new int[4][256]; break;
				case 7: initPaletteRows(); break;
				// Listed phases do nothing, which also skips the default garbage-collect and
				// sleep.
				case 9: case 17: case 23: break;
				case 11: drawOrder = new int[12582];
						 GameConstants.glyphImages[1] = loadPackedImage(labels[183], 1);
						 GameConstants.glyphImages[2] = loadPackedImage(labels[183], 2);
						 arrowUpImage = loadPackedImage(labels[182], 0);
						 bulletImage = loadPackedImage(labels[190], 0);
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
				case 25: paletteWork = null; drawOrder = null; break;

				case 27: byte[] data = new byte[977];
						 readResource("/ray", data);
						 for (int r = 0; r < 5; r++)
						 {
							if (r == 3) continue;
							loadTables(data, r);
						 }
					break;
				case 29: roundState = 0; break;
				// Menu loading ends either at the two-choice prompt (screen 9), when exitFlag was
				// set, or at screen 2 with the pending nextState.
				case 31:
						compactLayout = false;

						if (exitFlag)
						{
							setScreenState(9);
							exitFlag = false;
							imageB = null;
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
			// 0 to 9 and currentUnit. Anything drawn afterwards must be reloaded first.
			SpriteSheet.images[8] = null;
			SpriteSheet.images[1] = null;

			boardCells2 = null;
			backgroundImage = null;
			barImage = null;
			arrowUpImage = null;
			bulletImage = null;
			imageBadge = null;

			bufferGraphics = null;
			drawOrder = null;
			imgViewport = null;
			viewportGraphics = null;

			imgBg = null;
			imgBuffer2 = null;
			colorCodes = null;
			pageTable = null;

			for (int i = 0; i <=9; i++)
			{
				if (SpriteSheet.sprites[i] != null)
				{
					SpriteSheet.sprites[i].release();
					SpriteSheet.sprites[i] = null;
				}
			}

			if (currentUnit != null)
			{
				currentUnit.release();
				currentUnit = null;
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
			switch (animationPhase)
			{
				// Loads the database and clears the previous menu or level assets before any game
				// asset is allocated.
				case 1: loadDatabase(); unloadAssets(); releaseMusic(); break;
				case 3: createBuffer(); break;
				case 5: imgBuffer2 = Image.createImage(labels[180]); break;
				case 7: SpriteSheet.images[8] = Image.createImage("/cg.png"); break;
				case 9: drawOrder = new int[490];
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
				case 17: pageTable = new short[2580]; break;
				case 19: drawOrder = new int[4293];
						 barImage = loadPackedImage(labels[187], 0);
					break;

				case 21: case 23: case 27: case 31: case 37: case 41:
						 break;

				// Reuses the 4293-int buffer allocated at phase 19, then frees it.
				case 25: backgroundImage = loadPackedImage(labels[188], 0);
						drawOrder = null;
					break;

				case 29: drawOrder = new int[1800];
						 imageBadge = loadPackedImage(labels[189], 0);
					break;

				case 33: drawOrder = null;
					break;
				case 35: drawOrder = new int[3339];
						 GameConstants.glyphImages[5] = loadPackedImage(labels[184], 1);
					     GameConstants.glyphImages[6] = loadPackedImage(labels[184], 2);
					     GameConstants.glyphImages[7] = loadPackedImage(labels[184], 3);
						 drawOrder = null;
					break;

				case 39: drawOrder = new int[675];
						 drawOrder = null;
					break;

				// Copies each side's selected index into hintLevel and hintCount and applies it as
				// that side's mode.
				case 43: hintLevel = Match.home.selectedIndex;
						 hintCount = Match.away.selectedIndex;
						 Match.home.setMode(hintLevel);
						 Match.away.setMode(hintCount);
						 // With no continues and no lives left, the match opens on the
						 // finished-round branch, where the summary leads back to a reset.
						 if (continueFlag <= 0 && lives < 1)
						 {
							roundState = 6;
							Match.continueLevel = continueFlag;
						 }

						 // Level 3 resets the level and then moves to level 4, the match itself.
						 setScreenState(3);
					 break;
				default: System.gc(); Thread.sleep(200); break;
			}
		}
		catch (Exception err) { err.printStackTrace(); }
	}

	private static Image loadPackedImage(String fileName, int type) throws Exception
	{
		// Header: 4 skipped bytes, width and height as unsigned shorts, 1 skipped byte, bits per
		// palette index, a skipped int, the palette count, then the number of colours per palette.
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		dis.skipBytes(4);
		int width = dis.readUnsignedShort();
		int height = dis.readUnsignedShort();
		dis.skipBytes(1);
		int bpe = dis.readUnsignedByte();
		// Mask for the index bits; with 4 bits, 255 >> 4 = 15.
		int typ = 255 >> (8 - bpe);
		dis.readInt();
		int poc = dis.readUnsignedByte();
		int r = 0, overallColor = 0;
		int colorCount = dis.readUnsignedByte();
		// On level 5 the existing palette rows are reused; otherwise a fresh array is built for
		// this image.
		if (levelNumber != 5) paletteWork = new int[poc][];
		for (int i = 0; i < poc; i++)
		{
			if (levelNumber != 5) paletteWork[i] = new int[colorCount];
			for (int p = 0; p < colorCount; p++)
			{
				overallColor = dis.readInt();
				// Any colour with a zero alpha byte is stored as 0, so fully transparent pixels
				// all share one value.
				if ((overallColor & 0xff000000) == 0)
					overallColor = 0;
				paletteWork[i][p] = overallColor;
			}
		}

		// Run-length decoding: high bits hold the run length, low bits the palette index
		r = 0;
		while (r < (width * height))
		{
			int k = dis.readUnsignedByte() & 0xff;
			// With 4-bit indices, the byte 0x23 gives index 3 and a run of 2 + 1 = 3 pixels from
			// the palette selected by type.
			int p = k >> bpe;
			p++;
			overallColor = paletteWork[type][k & typ];
			for (int i = 0; i < p; i++) drawOrder[r++] = overallColor;
		}

		// Palettes are kept on levels 5 and 6, where several images are loaded from the same
		// palette rows.
		if (levelNumber != 5 && !(levelNumber == 6)) paletteWork = null;

		dis.close();
		dis = null;

		// drawOrder is passed with alpha processing on, so the decoded transparency is preserved.
		return Image.createRGBImage(drawOrder, width, height, true);
	}


	private static void loadBoardData()
	{
		try
		{
			DataInputStream strm
                = new DataInputStream("/bo".getClass().getResourceAsStream("/bo"));
			// The file starts with a count followed by that many 4-byte entries, which are
			// skipped.
			int adr = strm.readUnsignedShort();
			strm.skipBytes(adr * 4);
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
		int idx = strm.readUnsignedShort();
		// Skips count*4 bytes of offsets, then reads exactly count UTF strings, replacing the
		// previous labels.
		strm.skipBytes(idx * 4);
		labels = null;
		labels = new String[idx];
		for (int i = 0; i < idx; i++)
			labels[i] = strm.readUTF();
	}


	private static void readBinaryBlock(DataInputStream strm) throws Exception
	{
		int tnl = strm.readUnsignedShort();
		byte[] adr = new byte[tnl * 4];
		// Reads count*4 bytes of address entries. After 12 skipped bytes, cardTable takes the
		// first address minus 12, for example 500 bytes when that address is 512.
		strm.readFully(adr);
		strm.skip(12);
		int size = readIntBig(adr, 0);
		cardTable = new byte[size - 12];
		strm.readFully(cardTable);
		// The board dimensions are fixed values, not read from the file.
		boardWidth = 2127;
		boardHeight = 607;
	}
}
