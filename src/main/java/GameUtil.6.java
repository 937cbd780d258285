/*
 * Holds the game's shared static state and screen logic on a MIDP canvas. It loads the packed
 * resource file "/bo" in a fixed sequence (strings, script block, actors, sprites), with each
 * reader consuming its part of one shared stream. It also decodes run-length palette images into
 * the reused paletteBuffer, and prepareScreen loads or frees one resource group per value of
 * frame. Menu screens run as a state machine keyed by screenCode: updateState reads keys and calls
 * setState2, which resets the per-screen cursor and scroll fields before the next screen takes
 * input. Tournament pairings come from bestLevel, currentLevel, cellColors, boardCells and
 * backupBuffer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is static, so all methods share one set of screen, resource and tournament state
 * regardless of which instance is running.
 */
public final class GameUtil extends Canvas implements Runnable {
    public static int screenHeight = 204;   // height of the game screen
    static byte[] buffer;                 // data block read from /bo
    static int elapsedTime;
    // Array of selectable time limits in minutes
    static final byte[] timeLimitOptions = new byte[] {3, 5, 7, 10, 20};
    /**
     * Starts at 3000000 ms, which is 50 minutes. Menu entry 2 overwrites it with
     * timeLimitOptions[0] * 60 * 1000 = 180000 ms, and the cup start uses
     * timeLimitOptions[sequence] the same way.
     */
    static int timeLimit = 3000000; // current time limit in milliseconds
    static boolean active2 = true;
    static boolean musicOn = true;

    static Image image;
    static Graphics screenGraphics;
    static Image backImage;
    static boolean activeFlag = true;
    public static long lastUpdateTime = 0;

    /**
     * Filled only by readTableEntry with key 3: row 0 holds 39 bytes and row 1 holds 52.
     */
    static byte[][] frameTable;
    static final byte[] flagBytes = {3, 3};
    /**
     * Twenty entries, all true except index 18.
     */
    static final boolean[] flags = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, false, true };
    public static int lastKey = 0;
    public static boolean active = true;
    static short[] spriteCoords;
    static int moveCount;
    static int columnCursor;
    /**
     * Fixed at 228 entries and allocated once at class load.
     */
    static short[] tileMap = new short[228];
    static boolean dirty;
    static int retryCount = 0;
    static boolean paused = false;
    static int phase;
    static int playerCount = 2;
    static int aiCount = 3;
    static int bestOfRounds = 5;
    /**
     * A fixed 500-byte buffer allocated at class load.
     */
    static byte[] commandBuffer = new byte[500];
    static byte[] binaryData;
    /**
     * updateState compares the two entries and, when they are equal, calls loadSlot(1, ..., 1)
     * again for the second side.
     */
    static byte[] pairBuffer = new byte[2];

    private static boolean introPlayed = true;
    static boolean needsReload;
    static byte gameLevel;
    static boolean leagueMode;
    static boolean hardMode;
    static byte[] choices;
    static byte[] boardCells;
    static final byte[] groupStarts;
    static final short[] levelSizes;
    static byte[] cellColors;
    static int currentLevel;
    static int bestLevel;
    static int targetSlot;
    static byte lastMove;
    static boolean bracketDone;
    static int slotCount;
    static int cursorRow;
    static int cupMode;
    static int layoutMode;
    static int savedCursor;
    static int lastLevel;
    /**
     * Indexed as 3 * team + k with k in 0..2, so a team with index t owns bytes 3t, 3t+1 and 3t+2.
     */
    static byte[] backupBuffer;            // win/draw/loss counters, three per team
    static byte difficulty;
    /**
     * Read by loadPackedImage: the values 5 and 6 change whether paletteTable is rebuilt or kept.
     */
    public static int gameState;

    public static int frame;
    private static Graphics currentGraphics;
    static boolean dataReady;
    static int menuX;
    static int barWidth;
    public static String[] strings;
    static Image backgroundImage;
    /**
     * Sized by prepareScreen before each decode. loadPackedImage writes w * h entries into it, so
     * it must be at least that long when an image is decoded.
     */
    static int[] paletteBuffer;                       // single buffer reused for image decode
    static int[][] paletteTable;
    /**
     * Position on a 16-slot grid of rows of 8, always wrapped back into 0..15 after a move on
     * screen 103.
     */
    static int cursorSlot;
    /**
     * Selects the branch of updateState that handles input. It changes only through setState2.
     */
    public static int screenCode;
    public static int nextState;
    private static Image tileImage2;
    private static Image iconImage;
    private static Image buttonImage;
    private static Image frameImage;
    private static Image frameImage2;
    private static Image smallIconImage;
    private static Image tileImage;
    private static Image[] numberImages;

    public static int levelIndex;
    private static boolean needsSave;
    private static int frameLimit;
    private static int animTick;
    private static int menuSelection;
    private static int sequence;
    private static int pickCount;
    /**
     * Two entries: the slot picked for each side. The cup code stores the bracket position of the
     * chosen team in index 0.
     */
    private static int[] hintSlots;
    private static boolean messageActive;
    public static int queueStart;
    public static int queueEnd;
    /**
     * setState2 resets it to 130, or 148 on screen 106. drawMessage moves it up 2 each call.
     */
    private static int listY;               // scroll position of the message text
    private static boolean hasNextRound;
    public static int fadeLevel;
    public static final int maxPlayers;
    public static int selectedTab;
    public static int animStep;
    public static short[][] frameSprites;
    private static boolean finished;
    private static boolean autoAdvance;
    private static boolean flagAlt;
    private static int replayCount;
    public static boolean animating;
    private static int extraOption;
    public static int leftChoice;
    public static int rightChoice;
    /**
     * Set by setState2 and by every key action in updateState that changes the current screen's
     * selection.
     */
    private static boolean dirty2;
    static int spriteIndex;
    static int tickTarget;
    static int tickLimit;

    /**
     * Drops references to the large images, buffers and sprite data so the collector can reclaim
     * them. It then runs System.gc and sleeps 200 ms to give the collector time before the next
     * allocation. Any exception is printed and swallowed, so a partial release leaves the
     * remaining fields untouched.
     */
    private static void releaseResources() {
    	try {
	        frameSprites = null;
	        buttonImage = null;
	        frameImage = null;
	        paletteBuffer = null;
	        image = null;
	        screenGraphics = null;
	        backImage = null;
	        binaryData = null;
	    	// The image cache is cleared while Sprite.current still points to its owner; the
	    	// reference is cleared just after.
	    	if(Sprite.current != null) Sprite.current.clearImageCache();
	    	Sprite.current = null;
	    	Actor.current = null;
	        tileImage = null;
	        iconImage = null;
	        frameImage2 = null;
	        Sprite.palettes = null;
	        spriteCoords = null;   
			// Walks indices 0 to 9, so Sprite.frameSets must have at least ten slots. Each set is
			// cleared before its reference is dropped.
			for(int i=0;i<=9;i++)
				if(Sprite.frameSets[i] != null)
				{
					Sprite.frameSets[i].clear();
					Sprite.frameSets[i] = null;
				}
			backgroundImage = null;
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
    private static void prepareScreen()
    {
    	try{
        System.gc();
        switch(frame)
        {
        // The board images are freed first and the collector runs between the two sprite loads,
        // keeping peak memory lower. Sprite.current must point to sprites[0] before the palettes
        // are built.
        case 3:
            clearBoardImages();
            tileImage2 = null;
            smallIconImage = null;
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
            loadBodyPart(difficulty);
            Actor.current = new Actor();
            Actor.current.spriteIndex = 12;
            Actor.current.sprite = Sprite.sprites[12];
            Actor.current.kind = 1;
            Actor.current.active = false;
            Actor.current.tileX = 15;
            Actor.current.tileY = 25;
            Actor.current.cameraOffsetX = 15;
            Actor.current.cameraOffsetY = 25;
            Actor.current.setAnimation(0,true);
            break;
        case 43:
            // Copies both players' team indexes into leftChoice and rightChoice before applying
            // them. Phase 6 is forced only when both lastLevel and levelIndex are below 1.
            leftChoice = Player.stateTwo.teamIndex;
            rightChoice = Player.stateThree.teamIndex;
            Player.stateTwo.applyTeam(leftChoice);
            Player.stateThree.applyTeam(rightChoice);
            if (lastLevel < 1 && levelIndex < 1) {
               phase = 6;
               Player.idleTimeout = lastLevel;
            }
            setState(3);
            break;
        case 25:
    	    // Decodes using whatever paletteBuffer an earlier frame allocated and then frees it,
    	    // so this step depends on that earlier allocation being large enough.
    	    buttonImage = loadPackedImage(strings[188], 0);
    	    paletteBuffer = null;
    	    break;
        case 29:
        	paletteBuffer = new int[1800]; //width*height
        	frameImage = loadPackedImage(strings[189], 0);
        	break;
        case 35:
            // One 980-int buffer is reused to decode the same packed image three times with
            // palettes 1, 2 and 3. It is freed once all three are built.
            paletteBuffer = new int[980];
            numberImages[5] = loadPackedImage(strings[184],1);
            numberImages[6] = loadPackedImage(strings[184],2);
            numberImages[7] = loadPackedImage(strings[184],3);
            paletteBuffer = null;
            break;
        case 17:
            spriteCoords = new short[2580];
            break;
        case 9:
    	    paletteBuffer = new int[490]; //width*height
        	tileImage = loadPackedImage("/fi",0);
    	    break;
        case 7:
            backImage = Image.createImage("/f1.bin");
            loadFrameImages();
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
            resetScreenState();
          break;
        case 33:
            paletteBuffer = null;
            break;
        default:
        	System.gc();
			Thread.sleep(200);
        }
    	}catch(Exception ex) {ex.printStackTrace();}
    }
	
    /**
     * Decodes a packed RGB image from a resource into paletteBuffer. The header gives width,
     * height, a bit count and a set of palettes. Each pixel byte then carries a palette index in
     * its low flag bits and a run length in the high bits. The whole result is built from the one
     * shared buffer, so paletteBuffer must hold at least w * h ints.
     */
    private static Image loadPackedImage(String filename, int index) throws Exception {
        DataInputStream input;
        (input = new DataInputStream(filename.getClass().getResourceAsStream(filename))).skipBytes(4);
        // read header
        int w = input.readUnsignedShort();
        int h = input.readUnsignedShort();
        input.skipBytes(1);
        int flag = input.readUnsignedByte();
        // Additive operators bind tighter than shift, so this is 255 >> (8 - flag). For flag = 3
        // that gives 255 >> 5 = 7, a mask for the low three bits.
        int t = 255 >> 8 - flag;
        input.readInt();
        int paletteCount = input.readUnsignedByte();
        int colorsPerPalette = input.readUnsignedByte();
        // In game state 5 the existing paletteTable is reused rather than reallocated, so it must
        // already exist with at least paletteCount rows of colorsPerPalette entries.
        if(gameState !=5) paletteTable = new int[paletteCount][];
        for (int j = 0; j < paletteCount; j++) {
			if(gameState !=5) paletteTable[j] = new int[colorsPerPalette];
            for (int i = 0; i < colorsPerPalette; i++) {
				int l;
				// Any color whose alpha byte is zero is stored as 0, so all fully transparent
				// pixels come out identical.
				if(((l = input.readInt()) & 0xFF000000) == 0) l = 0;
				paletteTable[j][i] = l;
            }
		}
        // decode pixels
        for (int y0 = 0, y1 = w * h; y0 < y1; ) {
            int z = input.readUnsignedByte() & 255;
            int c = (z >> flag) + 1;
            int color = paletteTable[index][z & t];
			int y0End = y0 + c;
			while (y0 < y0End)
                paletteBuffer[y0++] = color;
        }
        // The palette table is kept only in game states 5 and 6, where a following decode can
        // reuse it. Otherwise it is released here.
        if(gameState !=5 && gameState!=6) paletteTable = null;
        input.close();
        return Image.createRGBImage(paletteBuffer, w, h, true);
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
            loadScript(stream);
            loadStages(stream);
            loadStageEntries(stream);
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

    private static void loadScript(DataInputStream input) throws Exception {
        // An offset table of count * 4 bytes is read. The first integer in it, minus the 12 bytes
        // skipped next, gives the size of the script block.
        byte[] bytes = new byte[input.readUnsignedShort() * 4];
        input.readFully(bytes);
        input.skip(12);
        buffer = new byte[readInt(bytes, 0) - 12];
        input.readFully(buffer);
        tickTarget = 2127;
        // With the default screenHeight of 204 this is 816 - 204 - 1 = 611.
        tickLimit = 816 - screenHeight - 1;
    }

    private static void loadStages(DataInputStream input) throws Exception {
        int skip = input.readUnsignedShort() * 4;
        input.skipBytes(skip);
        // Actor data must be read before the sprites, because loadStageEntries links each actor to
        // its sprite by index.
        Actor.readAll(input);
    }

    /**
     * Builds one Sprite per entry, tagging each with its position as mode. It then resolves every
     * actor's sprite from its spriteIndex and restarts that actor's current animation. This only
     * works once Actor.readAll has run on the same stream.
     */
    private static void loadStageEntries(DataInputStream input) throws Exception {
        int count = input.readUnsignedShort();
        Sprite.sprites = new Sprite[count];
        for (int indx = 0; indx < count; indx++) {
            // Each entry starts with a 2-byte field that is skipped.
            input.skipBytes(2);
            Sprite.sprites[indx] = new Sprite();
            Sprite.sprites[indx].mode = indx;
            Sprite.sprites[indx].read(input);
        }
        for (int indx = 0; indx < Actor.count; indx++) {
            Actor.actors[indx].sprite = Sprite.sprites[Actor.actors[indx].spriteIndex];
            Actor.actors[indx].setAnimation(Actor.actors[indx].animation,true);
        }
    }

    /**
     * Extracts fixed-layout tables from a raw record. Key 4 fills frameSprites and key 3 fills
     * frameTable; every other key is ignored.
     */
    private static void readTableEntry(byte[] value, int key) {
        if (key == 4) {
            frameSprites = new short[8][];
            for (int indx = 0; indx < 8; indx++) {
                frameSprites[indx] = new short[2];
                // Eight pairs of shorts start at offset 93, 4 bytes apart, so the last pair is at
                // offsets 121 and 123.
                frameSprites[indx][0] = readShort(value, 93 + indx * 4);
                frameSprites[indx][1] = readShort(value, 93 + indx * 4 + 2);
            }
        } else if (key == 3) {
            frameTable = new byte[2][];
            frameTable[0] = new byte[39];
            frameTable[1] = new byte[52];
            for (int indx = 0; indx < frameTable[0].length; indx++) {
                // Row 0 copies value[1..39] and row 1 copies value[41..92], so byte 40 is skipped.
                frameTable[0][indx] = value[1 + indx];
            }
            for (int indx = 0; indx < frameTable[1].length; indx++) {
                frameTable[1][indx] = value[41 + indx];
            }
        }
    }

    /**
     * Runs one input step for the screen named by screenCode. It tests the key masks through
     * isKeyDown, updates the cursor and tournament fields, and moves to the next screen through
     * setState2 or setState. Most branches return right after a transition so that no other key
     * test runs against the new screen.
     */
    private static void updateState() {
        switch (screenCode) {
        case 103:
            if (isKeyDown(8448)) {
                dirty2 = true;
                // In cup mode the first pick ends selection: the board is shuffled and the team
                // under the cursor is located among the slotCount cellColors entries.
                if (cupMode == 1 && pickCount == 0) {
                    int unusedIndex = 0;
                    shuffle(true,slotCount);
                    int found = 0;
                    for (int idx = 0; idx < slotCount; idx++) {
                        if (cellColors[idx] == cursorSlot) {
                            hintSlots[0] = idx;
                            bestLevel = idx;
                            found = 1;
                            break;
                        }
                    }
                    // When no slot holds the cursor's team, placeTarget is asked to place it.
                    if (found == 0) {
                        placeTarget((byte)cursorSlot, false);
                    }
                    // Positions come in groups of four, so the row is bestLevel >> 2: position 9
                    // is in row 2.
                    cursorRow = bestLevel >> 2;
                    setState2(113);
                    return;
                }
                // pickCount counts the sides already chosen, from 0 to 2.
                hintSlots[pickCount] = cursorSlot;
                if (pickCount == 0) {
                    pickCount++;
                    hintSlots[1] = cursorSlot;
                    loadSlot(pickCount, hintSlots[1],0);
                } else if (pairBuffer[0] == pairBuffer[1]) {
                    loadSlot(1, hintSlots[1],1);
                }
            } else if (isKeyDown(4096)) {
                dirty2 = true;
                if (pickCount > 0) {
                    pickCount--;
                    loadSlot(pickCount, cursorSlot,0);
                } else {
                    setState2(101);
                }
            }
            // Cursor movement is allowed only while fewer than two sides are picked. The masks for
            // 4 and 64 move a whole row of 8, and the masks for 1 and 16 move one slot.
            if (pickCount < 2 && isKeyDown(85)) {
                dirty2 = true;
                if (isKeyDown(4)) {
                    cursorSlot += 8;
                } else if (isKeyDown(64)) {
                    cursorSlot -= 8;
                } else if (isKeyDown(1)) {
                    cursorSlot--;
                } else if (isKeyDown(16)) {
                    cursorSlot++;
                }
                // Adding 16 before the modulo keeps negative results in range: slot 3 moved back
                // by 8 gives -5, and (-5 + 16) % 16 = 11.
                cursorSlot = (cursorSlot + 16) % 16;
                loadSlot(pickCount, cursorSlot,0);
                hintSlots[pickCount] = cursorSlot;
                return;
            }
            break;
        case 101:
            frameLimit = 101;
            if (isKeyDown(16)) {
                menuSelection = (menuSelection + 1) % 8;
                return;
            }
            if (isKeyDown(1)) {
                // The +8 keeps the result non-negative: from 0 this gives (0 - 1 + 8) % 8 = 7.
                menuSelection = (menuSelection - 1 + 8) % 8;
                return;
            }
            if (isKeyDown(8448)) {
                levelIndex = menuSelection;
                autoAdvance = false;
                // Entry 0 starts a game straight away with slots 0 and 1 as the two sides. Sound
                // is on only if replayCount is zero.
                if (menuSelection == 0) {
                    autoAdvance = true;
                    leagueMode = false;
                    cupMode = 0;
                    hintSlots[0] = 0;
                    hintSlots[1] = 1;
                    loadSlot(0, hintSlots[0],0);
                    loadSlot(1, hintSlots[1],1);
                    active2 = replayCount == 0;
                    musicOn = true;
                    if (pairBuffer[0] == pairBuffer[1]) {
                        loadSlot(1, hintSlots[1],1);
                    }
                    setState(6);
                    return;
                }
                if (menuSelection == 1) {
                    cupMode = 0;
                    setState2(110);
                    return;
                }
                if (menuSelection == 2) {
                    leagueMode = false;
                    flagAlt = true;
                    cupMode = 0;
                    // 3 minutes * 60 * 1000 = 180000 ms.
                    timeLimit = timeLimitOptions[0] * 60 * 1000;
                    active2 = true;
                    musicOn = true;
                    setState(6);
                    return;
                }
                if (menuSelection == 3) {
                    leagueMode = false;
                    cupMode = 1;
                    layoutMode = 1;
                    currentLevel = 0;
                    // Cup mode reads its saved state from record store "cup_sav" before the cup
                    // menu opens.
                    accessRecordStore(false, "cup_sav");
                    setState2(110);
                    return;
                }
                if (menuSelection == 4) {
                    setState(12);
                    return;
                }
                if (menuSelection == 5) {
                    setState2(120);
                    return;
                }
                if (menuSelection == 6) {
                    setState2(119);
                    return;
                }
                if (menuSelection == 7) {
                	extraOption = 1;
                	setState2(124);
                	return;
                }
            }
        break;
        // Records the result of a finished match and chooses the next screen, comparing
        // Player.stateTwo.spriteData with Player.stateThree.spriteData.
        case 106:
            if (isKeyDown(8448)) {
                if (cupMode == 0) {
                    setState2(101);
                    // Outside cup mode the counter is chosen by the comparison: offset 0 when
                    // stateTwo is greater, 1 when they are equal, and 2 otherwise.
                    if (Player.stateTwo.spriteData > Player.stateThree.spriteData && backupBuffer[3 * hintSlots[0]] < 255) {
                        backupBuffer[3 * hintSlots[0]]++;
                    } else if (Player.stateTwo.spriteData == Player.stateThree.spriteData && backupBuffer[3 * hintSlots[0] + 1] < 255) {
                        backupBuffer[3 * hintSlots[0] + 1]++;
                    } else if (backupBuffer[3 * hintSlots[0] + 2] < 255) {
                        backupBuffer[3 * hintSlots[0] + 2]++;
                    }
                    if (leagueMode) {
                        if (Player.stateTwo.spriteData > Player.stateThree.spriteData) {
                            gameLevel++;
                        } else {
                            hardMode = true;
                        }
                        needsReload = true;
                        setState(10);
                        persistGame(true);
                    }
                } else {
                    // lastMove encodes the result as 3, 2 or 1. The counter offset 3 - lastMove
                    // then maps it to 0, 1 or 2 in the same layout as the non-cup branch.
                    if (Player.stateTwo.spriteData > Player.stateThree.spriteData) {
                        lastMove = 3;
                    } else if (Player.stateTwo.spriteData == Player.stateThree.spriteData) {
                        lastMove = 2;
                    } else {
                        lastMove = 1;
                    }
                    // The counter belongs to the team at bracket position hintSlots[0]. For team 4
                    // with lastMove 3 the index is 3 * 4 + 0 = 12.
                    if (backupBuffer[3 * cellColors[hintSlots[0]] + 3 - lastMove] < 255) {
                        backupBuffer[3 * cellColors[hintSlots[0]] + 3 - lastMove]++;
                    }
                    if (cupMode == 1) {
                        computeMoves();
                        currentLevel++;
                        // With layoutMode 1, round 3 is skipped, so currentLevel goes from 2
                        // straight to 4.
                        if (currentLevel == 3 && layoutMode == 1) {
                            currentLevel++;
                        }
                        // The cup is saved only while rounds remain and the bracket is not marked
                        // done.
                        if (currentLevel < 7 && !bracketDone) {
                            accessRecordStore(true, "cup_sav");
                        }
                    } else {
                        updateCounts();
                        // The league save name carries the layout number, so each layout has its
                        // own record, for example league_sav1.
                        accessRecordStore(true, new StringBuffer().append("league_sav").append(layoutMode).toString());
                    }
                }
                if (cupMode == 1) {
                    setState2(115);
                } else {
                    if (leagueMode) {
                        if (Player.stateTwo.spriteData > Player.stateThree.spriteData) {
                            needsReload = true;
                            setState(10);
                        } else {
                            needsReload = true;
                            setState(10);
                        }
                    } else {
                        setState2(101);
                    }
                }
                persistGame(true);
                return;
            }
            break;
        case 126:
            if (isKeyDown(8448)) {
                setState2(bracketDone ? 112 : 111);
                return;
            }
            if (isKeyDown(4)) {
                // slotCount >> 2 is the number of rows of four, so 16 slots give 4 rows to wrap
                // through.
                menuSelection = wrapIndex(++menuSelection, slotCount >> 2);
                return;
            }
            if (isKeyDown(64)) {
                menuSelection = wrapIndex(--menuSelection, slotCount >> 2);
            }
            break;
        case 15:
            if (isKeyDown(8448)) {
                // Records whether the first of the two options was chosen, then returns to the
                // main menu.
                introPlayed = menuSelection == 0;
                setState2(101);
                return;
            }
            break;
        case 124:
            if (isKeyDown(8448)) {
                if (menuSelection == 0) {
                	// When extraOption is 0 the first option saves and sets nextState to 101;
                	// otherwise it calls shutdown.
                	if(extraOption == 0)
                	{
                		persistGame();
	                    nextState = 101;
	                    animating = false;                		
                	}
	                else 
	                {
	                	shutdown();
	                }
                } else {
                    // Any other choice returns to screen 3 while animating, and to the main menu
                    // otherwise.
                    setState2(animating ? 3 : 101);
                }
            }
            moveCursor(2);
            break;
        case 114:
            if (isKeyDown(8448)) {
                setState2(116);
                if (cupMode == 1) {
                	planHint();
                    hasNextRound = currentLevel >= 3;
                } else if(needsSave){
                	currentLevel = 0;
                    accessRecordStore(true, new StringBuffer().append("league_sav").append(layoutMode).toString());
                    setState2(101);
                    needsSave = false;
                }
                else
                {
                    findPieceMoves();
                }
            } else if (isKeyDown(4096)) {
                setState2(101);
            }
            if (cupMode == 1) {
                if (isKeyDown(4)) {
                    menuSelection = wrapIndex(++menuSelection, slotCount >> 2);
                    return;
                }
                if (isKeyDown(64)) {
                    menuSelection = wrapIndex(--menuSelection, slotCount >> 2);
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
            if (isKeyDown(4096)) {
                setState2(101);
                return;
            }
            if (isKeyDown(8448)) {
                if (menuSelection == 0) {
                    // Option 0 starts fresh: gameLevel is reset and every entry of choices is
                    // cleared.
                    gameLevel = 0;
                    for (int idx = 0; idx < choices.length; idx++) {
                        choices[idx] = 0;
                    }
                } else {
                    hardMode = true;
                    persistGame(false);
                }
                needsReload = true;
                if (cupMode == 1) {
                    if (menuSelection == 0) {
                        // A new cup always uses 16 slots and opens the team pick on screen 103
                        // with the time limit chosen by sequence.
                        slotCount = 16;
                        reset();
                        frameLimit = 110;
                        hasNextRound = false;
                        setState2(103);
                        timeLimit = timeLimitOptions[sequence] * 60 * 1000;
                    } else if (currentLevel > 0) {
                        // Resuming a cup already past round 0 loads the saved team's slot and goes
                        // straight to the pairing screen.
                        setState2(111);
                        loadSlot(0, cellColors[bestLevel], 0);
                    }
                } else {
                    cupMode = 0;
                    setState(10);
                }
            }
            break;
        case 116:
            if (isKeyDown(4096)) {
                setState2(114);
                return;
            }
            if (isKeyDown(8448)) {
                setState(6);
                return;
            }
            break;
        case 112:
            if (isKeyDown(8448)) {
                setState2(101);
                currentLevel = 0;
                resetAnimation();
                finished = false;
                if (!finished) {
                    finished = true;
                    resetAnimation();
                } else {
                    resetToMenu();
                }
            }
            break;
        case 113:
            if (isKeyDown(8448)) {
                if (cupMode == 1) {
                    if (currentLevel == 7) {
                        if (!finished) {
                            finished = true;
                            resetAnimation();
                        } else {
                            startNewSeason();
                        }
                        return;
                    }
                    if (currentLevel == 3 + layoutMode % 2) {
                        setState2(111);
                    } else if (currentLevel == 0) {
                        setState2(111);
                    }
                } else if (currentLevel != 0) {
                    if (!finished) {
                        finished = true;
                        resetAnimation();
                    } else {
                        startNewSeason();
                    }
                    return;
                }
                if (!finished) {
                    paletteBuffer = null;
                    return;
                }
            }
            break;
        case 111:
            // Finds the opponent position targetSlot for bestLevel in the current round. In round
            // 0 the partner is the other member of a pair: 4 pairs with 5 and 5 with 4.
            if (currentLevel == 0) {
                targetSlot = bestLevel + (bestLevel % 2 == 0 ? 1 : -1);
            } else if (currentLevel == 1) {
                // In round 1, the pairs inside a group of four swap: position 1 meets 3 (1 % 4 / 2
                // = 0), and 6 meets 4 (6 % 4 / 2 = 1).
                if (bestLevel % 4 / 2 == 0) {
                    targetSlot = (byte)(bestLevel + 2);
                } else {
                    targetSlot = (byte)(bestLevel - 2);
                }
            } else if (currentLevel == 2) {
                // In round 2 the position is mirrored within its group of four: 5 becomes 4 + 3 -
                // 1 = 6, and 4 becomes 7.
                targetSlot = (byte)((bestLevel >> 2) * 4 + 3 - bestLevel % 4);
            } else if (currentLevel < 7) {
                if (bracketDone) {
                    setState2(112);
                    return;
                }
                // Rounds 3 to 6 search boardCells, starting at groupStarts[currentLevel - 3] and
                // scanning levelSizes[7 - currentLevel] entries, for bestLevel. The opponent is
                // the neighbour in the same pair: the next cell after an even offset, and the
                // previous cell after an odd one.
                int idx = 0;
                for (; idx < levelSizes[7 - currentLevel] && boardCells[groupStarts[currentLevel - 3] + idx] != bestLevel; idx++);
                targetSlot = boardCells[groupStarts[currentLevel - 3] + idx + (idx % 2 == 0 ? 1 : -1)];
            } else if (currentLevel == 7) {
                // In round 7, lastMove 1 leads to screen 112. Any other value saves and goes to
                // screen 113.
                if (lastMove == 1) {
                    setState2(112);
                } else {
                    setState2(113);
                    persistGame(true);
                }
                return;
            }
            hintSlots[1] = targetSlot;
            loadSlot(1, cellColors[hintSlots[1]],0);
            // Both sound flags are turned on only from round 3 onward.
            active2 = musicOn = currentLevel > 2;
            if (currentLevel != 0 && currentLevel <= 2) {
                setState2(114);
            } else {
                setState2(114);
            }
            break;
        case 119:
            if (isKeyDown(4352)) {
                setState2(101);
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
    public static void setState2(int screen) {
    	if(screenCode != 3 && screen != 3) resetAnimation();
        finished = false;
        screenCode = screen;
        dirty2 = true;
        menuSelection = 0;
        animTick = 0;
        listY = 130;
        if (screen == 103) {
            pickCount = 0;
            // Both picks start on the current cursor slot, so the board opens with one side
            // already shown.
            hintSlots[0] = hintSlots[1] = cursorSlot;
            loadSlot(pickCount, hintSlots[0],0);
            return;
        }
        if (screen == 106) {
            listY = 148;
            return;
        }
        if (screen == 114 || screen == 126) {
            if (cupMode == 1) {
                cursorRow = bestLevel >> 2;
                menuSelection = cursorRow;
            } else {
                // In league mode the saved row is restored but capped at slotCount - 4, so a
                // four-row window still fits: with 10 slots the top row is at most 6.
                menuSelection = savedCursor;
                if (menuSelection > slotCount - 4) {
                    menuSelection = slotCount - 4;
                }
            }
            return;
        }
        if (screen == 101) {
            // The main menu reopens on the entry last chosen, since levelIndex keeps that choice.
            menuSelection = levelIndex;
            flagAlt = false;
            return;
        }
        if (screen == 113) {
            // Screen 113 needs a 2886-int decode buffer allocated on entry.
            paletteBuffer = new int[2886];
            return;
        }
        if (screen == 110) {
            bracketDone = false;
            return;
        }
        if (screen == 124) {
            // Paints a white strip 176 wide across the bottom 32 pixels. This needs
            // currentGraphics to be set before screen 124 is entered.
            currentGraphics.setColor(0xffffff);
            currentGraphics.fillRect(0, screenHeight - 32, 176, 32);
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
     * Moves menuSelection through count entries with the keys tested by masks 16 and 1, wrapping
     * at both ends. dirty2 is set only when a key actually moved the cursor.
     */
    private static void moveCursor(int count) {
        if (isKeyDown(16)) {
            menuSelection = wrapIndex(++menuSelection, count);
        } else {
            if (isKeyDown(1)) {
                menuSelection = wrapIndex(--menuSelection, count);
            } else {
                return;
            }
        }
        dirty2 = true;
    }

    /**
     * Draws the scrolling text for a message screen inside a fixed box, then its bottom label.
     * Each call moves the text up 2 pixels, so repeated calls produce the scroll.
     */
    private static void drawMessage(String message) {
        currentGraphics.setClip(0, 0, 176, screenHeight);
        currentGraphics.setClip(5, 60, 166, 110);
        currentGraphics.setColor(0xffffff);
        messageActive = true;
        // The returned value is used as the number of 8-pixel lines drawn. Screen 119 centers the
        // text at x 88 (anchor 0x10 | 1 is TOP | HCENTER); other screens align it left at x 24
        // (TOP | LEFT).
        int lineCount = drawWrappedText(message,
                                 screenCode == 119 ? 88 : 24, listY,
                                 8, 0x10 | (screenCode == 119 ? 1 : 4),0,-1);
        messageActive = false;
        // scroll the text upwards and wrap around once it has left the box
        listY -= 2;
        // The text wraps back to the bottom once its last line is above y 50. For example, 5 lines
        // at listY 9 end at 49, so listY becomes 170.
        if (listY + lineCount * 8 < 50) {
            listY = 170;
        }
        drawLabel(currentGraphics, strings[7], 5, (screenHeight - 11) + 4, 1, 0, 3);
    }
}
