/*
 * Runs a J2ME canvas game from one class of shared static state. A thread repaints about every 65
 * ms, and paint dispatches on loadMode to the loading, menu, match, splash, question and photo
 * screens. The asset loaders work one step per odd frame, keyed by the frame counter. Tournament
 * and settings persistence pack static fields into fixed byte offsets of a buffer, which becomes
 * record 1 of a record store; loading from an empty store writes the current values instead.
 * hideNotify and showNotify pause the loop, save state and adjust the menu selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static so the static helpers can reach it; the instance supplies the Canvas
 * callbacks and the body of the repaint thread.
 */
public final class GameUtil extends Canvas implements Runnable
{
    /**
     * Used as the clip and fill height alongside the fixed width 176; screenHeight >> 1 gives the
     * vertical centre, 102.
     */
    public static int screenHeight = 204;
    static byte[] buffer;
    static int elapsedTime;
    static int musicVolume;
    static int playerLevel = 0;
    /**
     * unpackTournament multiplies an entry by 60 * 1000, so index 2 gives 7 * 60000 = 420000 for
     * idleTimeout; valid indexes are 0 to 4.
     */
    final static byte[] sizeSteps =
    {
        3, 5, 7, 10, 20
    };
    static int idleTimeout = 3000000;
    static boolean allowModeTwo = true;
    static boolean allowModeFour = true;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static StringBuffer logBuffer = new StringBuffer();
    public static String message = null;
    static boolean firstFrame = true;
    public static long lastTickTime = 0;
    private static boolean hintsEnabled = true;
    public static boolean running2 = true;
    static String currentLevelName;
    static final byte[] letterSpacing =
    {
        0, 1
    };
    static final byte[] defaultAdvance =
    {
        6, 3
    };
    static final byte[] clipWidths =
    {
        11, 4
    };
    static final byte[] glyphOffsets =
    {
        0, 0, 0,
        1, 2, 1,
        2, 1, 2,
        1, 2, 1,
        2, 4, 3,
        4, 3, 4,
        5, 3
    };
    static final boolean[] glyphClipped =
    {
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true
    };
    public static boolean fadeUp = true;
    public static int frameStart = 0;
    public static boolean barVisible = false;
    static short[] ringBuffer;
    static int readPos, scoreB, playPos;
    static boolean ringWrapped;
    /**
     * 228 shorts, fixed when the class loads.
     */
    static short[] recordBuffer = new short[1 + 227];
    static int recordLength;
    static boolean recordReady = true;
    static boolean dirty;
    static int keyCode = 0;
    static boolean skipNext = false;
    private static int heldKeys = 0;
    static int gameMode;
    static int maxDistance = 365;
    static int frameCount = 0;
    static int gridSize = 10;
    static int playerCount = 2;
    static int aiCount = 3;
    static int idxDeckA = 6;
    static int idxDeckB = 7;
    static int idxDeckC = 8;
    static int idxDeckD = 9;
    /**
     * Sized from gridSize when the class initialises; changing gridSize later does not resize it.
     */
    static short[][] slotIndex = new short[ 2][ gridSize];
    /**
     * drawBracket indexes this with values taken from cellColors, so each cellColors entry must be
     * below 32.
     */
    static String[] labels = new String[16 * 2];
    private static boolean introPlayed = true;
    static byte gameLevel;
    static byte[] choices;
    static int lastSelection;
    static byte[][] playerStats;
    /**
     * 32 bracket slots: 0 to 15 are the first-round pairs, 16 and up hold later rounds, and 28 and
     * 29 hold the two finalists drawn at stage 1.
     */
    static byte[] boardCells;
    final static short[] levelSizes;
    static byte[] cellColors;
    static int currentLevel;
    static int bestLevel;
    static byte[] matchData;
    static int comboCount;
    static byte lastMove;
    static boolean bracketDone;
    static int slotCount;
    static int cupMode;
    static int layoutMode;
    final static int bottomBarY;
    static RecordStore saveStore;
    /**
     * Allocated fresh by each persistTournament call (364 or 1393 bytes) and set to null once the
     * store is closed.
     */
    static byte saveRecordBuffer[];
    /**
     * boardGrid[home][away] holds the round number in which the two teams meet; the round code
     * picks the pairs whose value equals currentLevel.
     */
    static byte[][] boardGrid;
    static int bonusCount;
    static int lastLevel;
    static byte[] persistBuffer;
    static byte[] backupBuffer;
    static byte[] nameBuffer;
    static byte[] photoDone;
    static byte difficulty;
    static byte difficultyFlag;
    static boolean keyDownA;
    static boolean keyDownB;
    static boolean isHidden;
    // Keeps the game loop in run() going
    private static boolean running;
    public static long nowMillis, frameCount2;
    public static int loadMode;
    public static int frame;
    public static boolean menuDirty;
    private static Graphics currentGraphics;
    /**
     * True only while drawPanels runs inside the unpaused match frame.
     */
    public static boolean inRenderPass;
    /**
     * Re-entrancy guard: paint returns at once while a previous paint is still between its start
     * and end.
     */
    static boolean dataReady;
    static int menuX;
    static int barWidth;
    static byte effectTimer;
    /**
     * True when handleInput may start a new effect animation; paint sets it again after
     * effectTimer runs out.
     */
    static boolean pendingEffect;
    public static String[] strings;
    static Image backgroundImage;
    static int[] paletteBuffer;
    static int[][] paletteTable;
    public static int screenCode;
    public static int nextState;
    private static Image splashImage;
    private static Image cupImage;
    private static Image bannerImage;
    private static Image tileImage2;
    private static Image buttonImage;
    private static Image frameImage;
    private static Image boardImage;
    private static Image panelImage;
    private static Image[] numberImages;
    public static int levelIndex;
    private static int settingsMode;
    private static int blinkTimer;
    private static int menuSelection;
    private static int timeoutStep;
    private static int savedOption;
    // [0] is the player's team, [1] its current opponent
    private static int[] playerTeams;
    private static boolean exitRequested;
    /**
     * Filled by setState(6) with three distinct values.
     */
    private static int[] inputBuffer;
    public static int animStep;
    public static int frameIndex;
    public static boolean animating;
    private static boolean dirty2;
    static int levelState;
    static long lastHitTime;
    static int spriteIndex;
    static int cursor;
    protected static int panX, panY;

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
            drawLabel(currentGraphics, labels[ cellColors[ boardCells[ half * 16 + row]]], leftX - 11, y + 1, 1, 0, 2);
            // The player's own team blinks
            if (boardCells[ half * 16 + row] != playerTeams[ 0] || blinkTimer % 10 < 5)
            {
                // blinkTimer % 10 < 5 shows the player's icon for 5 of every 10 ticks, and other
                // teams' icons on every tick.
                drawTeamIcon(currentGraphics, cellColors[ boardCells[ half * 16 + row]], leftX + 16, y);
                drawIconFrame(currentGraphics, leftX + 16, y);
            }
            int rightX = 171 - half * 10;
            drawLabel(currentGraphics, labels[ cellColors[ boardCells[ half * 16 + row + 8 / (1 + half)]]], rightX - 10, y + 1, 1, 0, 2);
            if (boardCells[ half * 16 + row + 8 / (1 + half)] != playerTeams[ 0] || blinkTimer % 10 < 5)
            {
                drawTeamIcon(currentGraphics, cellColors[ boardCells[ half * 16 + row + 8 / (1 + half)]], rightX - 30, y);
                drawIconFrame(currentGraphics, rightX - 30, y);
            }
        }
        // The connecting lines are drawn with the clip reset to the full 176-wide screen.
        currentGraphics.setClip(0, 0, 176, screenHeight);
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
                    // A stage counts as played once currentLevel > 6 - stage, so stage 4 is played
                    // from level 3 and stage 1 from level 6. Played lines take one colour for the
                    // player's team and 0 for the others; stages not yet played use 41727.
                    if (currentLevel > 6 - stage)
                    {
                        if (stage == 1)
                        {
                            if (boardCells[ 28 + side] == playerTeams[ 0])
                            {
                                currentGraphics.setColor(12583167);
                            }
                            else
                            {
                                currentGraphics.setColor(0);
                            }
                        }
                        else if (boardCells[ (4 - stage) * (10 - 2 * (4 - stage)) * 2 + side * levelSizes[ stage - 1] + branch / 2] == playerTeams[ 0])
                        {
                            currentGraphics.setColor(12583167);
                        }
                        else
                        {
                            currentGraphics.setColor(0);
                        }
                    }
                    else
                    {
                        currentGraphics.setColor(41727);
                    }
                    // toY uses the parent stage's levelSizes entries and branch / 4, so the two
                    // branches that feed one slot share the same toY.
                    int fromY = 8 * (levelSizes[ 4 - stage] - 1) + branch / 2 * levelSizes[ 4 + (4 - stage)];
                    int toY = 8 * (levelSizes[ 4 - (stage - 1)] - 1) + branch / 2 / 2 * levelSizes[ 4 + (4 - (stage - 1))];
                    for (int thickness = 0; thickness < 2; thickness++)
                    {
                        // The stub starts 35 px inward from the edge and moves a further 10 px
                        // inward for each round after the first.
                        currentGraphics.drawLine(5 + 166 * side - 35 * sign - 10 * (4 - stage) * sign + 1 * sign, 59 + fromY + thickness * direction,
                                5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign, 59 + fromY + thickness * direction);
                    }
                    // The final stage draws only the horizontal stub, with no vertical connector.
                    if (stage != 1)
                    {
                        // The connector is coloured only if the team in the next-round slot (base
                        // 16 plus the stage offset) is this branch's team and that next round has
                        // been played, meaning the team advanced along this branch.
                        if (boardCells[ 16 + (4 - stage) * (10 - 2 * (4 - stage)) + side * levelSizes[ stage - 2] + branch / 2 / 2]
                                == boardCells[ (4 - stage) * (10 - 2 * (4 - stage)) * 2 + side * levelSizes[ stage - 1] + branch / 2] && currentLevel > 6 - stage + 1)
                        {
                            if (boardCells[ 16 + (4 - stage) * (10 - 2 * (4 - stage)) + side * levelSizes[ stage - 2] + branch / 2 / 2] == playerTeams[ 0])
                            {
                                currentGraphics.setColor(12583167);
                            }
                            else
                            {
                                currentGraphics.setColor(0);
                            }
                        }
                        else
                        {
                            currentGraphics.setColor(41727);
                        }
                        for (int thickness = 0; thickness < 2; thickness++)
                        {
                            currentGraphics.drawLine(5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign + thickness * sign, 59 + fromY,
                                    5 + 166 * side - 35 * sign - 10 * (4 - stage + 1) * sign + thickness * sign, 59 + toY);
                        }
                    }
                }
            }
        }
        // The clip is left at a 20 x 22 area at x 78, bottomBarY, so any drawing after this call
        // is limited to that area.
        currentGraphics.setClip(78, bottomBarY, 20, 22);
    }

    /**
     * Copies the tournament state into the record buffer.
     */
    private static void packTournament()
    {
        // Layout: 0 currentLevel, 1 bestLevel, 2 slotCount, 3 to 226 playerStats (32 rows of 7),
        // 227 to 258 boardCells, 259 to 322 matchData, 323 timeoutStep, 324 musicVolume, 325 to
        // 356 cellColors, 357 bracketDone, 358 lastMove. That makes 359 bytes, which fits even the
        // 364-byte buffer; the int values are cast to byte, so values above 127 wrap.
        saveRecordBuffer[ 0] = (byte) currentLevel;
        saveRecordBuffer[ 1] = (byte) bestLevel;
        saveRecordBuffer[ 2] = (byte) slotCount;
        for (int i = 0; i < 32; i++)
        {
            // Each playerStats row must hold at least 7 bytes, and there must be 32 rows.
            System.arraycopy(playerStats[ i], 0, saveRecordBuffer, 3 + i * 7, 7);
        }
        System.arraycopy(boardCells, 0, saveRecordBuffer, 227, 32);
        System.arraycopy(matchData, 0, saveRecordBuffer, 259, 64);
        saveRecordBuffer[ 323] = (byte) timeoutStep;
        saveRecordBuffer[ 324] = (byte) musicVolume;
        for (int i = 0; i < 32; i++)
        {
            saveRecordBuffer[ 325 + i] = cellColors[ i];
        }
        if (bracketDone)
        {
            saveRecordBuffer[ 357] = 1;
        }
        else
        {
            saveRecordBuffer[ 357] = 0;
        }
        saveRecordBuffer[ 358] = lastMove;
    }

    /**
     * Restores the tournament state from the record buffer.
     */
    private static void unpackTournament()
    {
        currentLevel = saveRecordBuffer[ 0];
        // The stored bestLevel also becomes the player's team, playerTeams[0].
        playerTeams[ 0] = bestLevel = saveRecordBuffer[ 1];
        slotCount = saveRecordBuffer[ 2];
        for (int i = 0; i < 32; i++)
        {
            System.arraycopy(saveRecordBuffer, 3 + i * 7, playerStats[ i], 0, 7);
        }
        System.arraycopy(saveRecordBuffer, 227, boardCells, 0, 32);
        System.arraycopy(saveRecordBuffer, 259, matchData, 0, 64);
        // idleTimeout comes from the current timeoutStep field; for example, step 1 gives 5 * 60 *
        // 1000 = 300000.
        idleTimeout = sizeSteps[ timeoutStep] * 60 * 1000;
        musicVolume = saveRecordBuffer[ 324];
        for (int i = 0; i < 32; i++)
        {
            cellColors[ i] = saveRecordBuffer[ 325 + i];
        }
        // Any stored byte other than 1 reads as false.
        bracketDone = saveRecordBuffer[ 357] == 1;
        lastMove = saveRecordBuffer[ 358];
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
            matchData[ i] = -1;
        }
        int count = 0;
        for (byte home = 0; home < slotCount; home++)
        {
            for (byte away = 0; away < slotCount; away++)
            {
                // A pair plays in this round when its boardGrid entry equals currentLevel; the
                // scan is ordered home-major, so matches come out in that order.
                if (boardGrid[ home][ away] == currentLevel)
                {
                    matchData[ 4 * count] = home;
                    matchData[ 4 * count + 1] = away;
                    // Whichever side of the pair equals the player's team, the other side becomes
                    // playerTeams[1].
                    if (matchData[ count * 4] == playerTeams[ 0])
                    {
                        playerTeams[ 1] = matchData[ count * 4 + 1];
                    }
                    else if (matchData[ count * 4 + 1] == playerTeams[ 0])
                    {
                        playerTeams[ 1] = matchData[ count * 4];
                    }
                    count++;
                }
            }
        }
        // Passes the opponent's cellColors entry to setupTeam for side 1.
        setupTeam(1, cellColors[ playerTeams[ 1]], 0);
    }

    /**
     * Plays out the matches of the current round and adds up results and points.
     */
    private static void scoreRound()
    {
        comboCount = 0;
        for (int home = 0; home < slotCount; home++)
        {
            for (int away = 0; away < slotCount; away++)
            {
                if (boardGrid[ home][ away] == currentLevel)
                {
                    // Column 1 holds points, and columns 2, 3 and 4 count wins, draws and losses.
                    // A result of 3 adds to home[2] and away[4], a result of 2 to [3] on both
                    // sides, and a result of 1 to home[4] and away[2].
                    byte result = simulateMatch(home, away);
                    playerStats[ home][ 5 - result]++;
                    playerStats[ away][ 1 + result]++;
                    // Points: 3 means a home win (3 points), 2 a draw (1 each), and any other
                    // value gives the away team 3.
                    if (result == 3)
                    {
                        playerStats[ home][ 1] += 3;
                    }
                    else if (result == 2)
                    {
                        playerStats[ home][ 1]++;
                        playerStats[ away][ 1]++;
                    }
                    else
                    {
                        playerStats[ away][ 1] += 3;
                    }
                }
            }
        }
        comboCount = comboCount;
    }

    /**
     * Copies the settings into the persist buffer.
     */
    private static void packSettings()
    {
        // When settingsMode is 120, offsets 0 to 231 keep whatever the buffer already holds, so
        // only the later fields are refreshed.
        if (settingsMode != 120)
        {
            for (int i = 0; i < 216; i++)
            {
                persistBuffer[ i] = backupBuffer[ i];
            }
            // Layout: 0 to 215 backupBuffer, 216 bonusCount, 217 to 230 nameBuffer, 231 lastLevel,
            // 232 hints, 233 playerLevel, 234 savedOption.
            persistBuffer[ 216] = (byte) bonusCount;
            System.arraycopy(nameBuffer, 0, persistBuffer, 217, 14);
            persistBuffer[ 231] = (byte) lastLevel;
        }
        persistBuffer[ 232] = (byte) (hintsEnabled ? 1 : 0);
        persistBuffer[ 233] = (byte) playerLevel;
        persistBuffer[ 234] = (byte) savedOption;
        // choices are copied from offset 230, and gameLevel goes one byte past the position where
        // the choices end.
        System.arraycopy(choices, 0, persistBuffer, 230, choices.length);
        persistBuffer[ 230 + choices.length + 1] = gameLevel;
        // photoDone takes 243 to 260, difficultyFlag 261 and difficulty 262.
        System.arraycopy(photoDone, 0, persistBuffer, 243, 18);
        persistBuffer[ 262] = difficulty;
        persistBuffer[ 261] = difficultyFlag;
    }

    /**
     * Restores the settings from the persist buffer.
     */
    private static void unpackSettings()
    {
        for (int i = 0; i < 216; i++)
        {
            backupBuffer[ i] = persistBuffer[ i];
        }
        bonusCount = persistBuffer[ 216];
        System.arraycopy(persistBuffer, 217, nameBuffer, 0, 14);
        lastLevel = persistBuffer[ 231];
        // Any stored byte other than 1 turns hints off.
        hintsEnabled = persistBuffer[ 232] == 1;
        playerLevel = persistBuffer[ 233];
        savedOption = persistBuffer[ 234];
        System.arraycopy(persistBuffer, 230, choices, 0, choices.length);
        gameLevel = persistBuffer[ 230 + choices.length + 1];
        System.arraycopy(persistBuffer, 243, photoDone, 0, 18);
        difficulty = persistBuffer[ 262];
        difficultyFlag = persistBuffer[ 261];
    }

    /**
     * Saves or loads the settings record (record 1) in a fixed store name. Saving adds the record
     * when the store is empty and overwrites it otherwise. Loading reads it into persistBuffer,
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
                    saveStore.addRecord(persistBuffer, 0, persistBuffer.length);
                }
                else
                {
                    saveStore.setRecord(1, persistBuffer, 0, persistBuffer.length);
                }
            }
            else
            {
                saveStore = RecordStore.openRecordStore("gc2007", true);
                if (saveStore.getNumRecords() > 0)
                {
                    saveStore.getRecord(1, persistBuffer, 0);
                    unpackSettings();
                }
                else
                {
                    packSettings();
                    saveStore.addRecord(persistBuffer, 0, persistBuffer.length);
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the platform when the canvas is hidden. isHidden makes run yield without painting,
     * and clearing heldKeys stops keys held at that moment from staying pressed.
     */
    protected final void hideNotify()
    {
        isHidden = true;
        heldKeys = 0;

        // A match in progress is left for main-menu screen 3 with animating on.
        if (loadMode == 4)
        {
            setState(2);
            setScreen(3);
            animating = true;
        }
        else if (loadMode == 2 && screenCode == 50)
        {
            recordReady = false;
            setScreen(50);
        }

        try
        {
            // Saves everything while hidden; a failure is printed and the rest of hideNotify still
            // runs.
            saveAll();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        System.gc();
    }

    protected final void showNotify()
    {
        isHidden = false;
        // dirty2 and skipNext are raised so the next frames treat the screen as returned from
        // hiding.
        dirty2 = true;
        if (loadMode == 2 && screenCode == 124 && menuSelection == 0)
        {
            menuSelection = 1;
        }
        // && binds tighter than ||, so this reads as (loadMode 2 on screen 3) or loadMode 9.
        if (loadMode == 2 && screenCode == 3 || loadMode == 9)
        {
            menuSelection = 0;
        }
        skipNext = true;
        System.gc();
    }

    public final void run()
    {
        long last = 0;
        while (running)
        {
            // While hidden, the thread only yields, so paint never runs.
            if (isHidden)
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
            frameCount2++;
        }
        // Runs once running is cleared, which shutdown does.
        BJAGC07.instance.destroyApp(true);
        BJAGC07.instance = null;
    }

    /**
     * Saves with errors ignored, then clears running so run ends and destroys the application.
     */
    private static void shutdown()
    {
        try
        {
            saveAll();
        } catch (Exception ex)
        {
        }
        running = false;
    }

    public static void setState(int state)
    {
        loadMode = state;
        // Resetting frame restarts the frame-keyed loaders and animations of the new state.
        frame = 0;
        if (state == 6)
        {
            // Pick three different random values, never 13
            for (int i = 0; i < 3; )
            {
                int k;

                // Draws again whenever 13 comes back, so 13 never enters inputBuffer.
                for (; (k = pollKey(0, 17)) == 13;);

                int j;

                // Scans the values chosen so far; i only advances when k is new, so the three
                // entries stay distinct.
                for (j = 0; j < i && inputBuffer[ j] != k; j++);
                if (j == i)
                {
                    inputBuffer[ i++] = k;
                }
            }
        }
        else if (state == 10)
        {
            if (backgroundImage != null)
            {
                backgroundImage = null;
            }
        }
    }

    private static final void clearScreen(int color)
    {
        // The full-screen clip is set first so the fill covers the whole screen whatever clip was
        // left before.
        currentGraphics.setClip(0, 0, 176, screenHeight);
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, 176, screenHeight);
    }

    private static void loadBodyPart(int index)
    {
        try
        {
            // The previous sheet is cleared and released before the new one is loaded, so the two
            // never sit in memory together.
            if (Sprite.frameSets[0] != null)
            {
                Sprite.frameSets[0].clear();
                Sprite.frameSets[0] = null;
                releaseResources();
                System.gc();
            }
            Sprite.frameSets[0] = new AnimSheet();
            Sprite.frameSets[0].load("/body" + index + ".pbg");
            Sprite.frameSets[0].decodeFrames(0, 6);
            System.gc();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts effect animation id only while pendingEffect is set. ids 0 to 3 and 5 get effectTimer
     * 9, id 4 gets 1, and other ids keep the old timer. Clearing pendingEffect lets the match
     * frame play the effect.
     */
    final static void handleInput(byte id)
    {
        if (pendingEffect)
        {
            Actor.effectActor.setAnimation(id, true);
            switch (id)
            {
                case 0:
                    effectTimer = 9;
                    break;
                case 1:
                    effectTimer = 9;
                    break;
                case 2:
                    effectTimer = 9;
                    break;
                case 3:
                    effectTimer = 9;
                    break;
                case 4:
                    effectTimer = 1;
                    break;
                case 5:
                    effectTimer = 9;
                    break;
            }
            pendingEffect = false;
        }
    }

    protected final void paint(Graphics g)
    {
        // A paint that arrives while one is still running is skipped; dataReady is cleared again
        // at the end.
        if (dataReady)
        {
            return;
        }
        dataReady = true;
        currentGraphics = g;

        updateTimers();

        switch (loadMode)
        {
            case 1: // Loading
                clearScreen(0xffffff);
                // Frame 0 loads the logo and the settings; later frames show progress and run one
                // loader step each.
                if (frame == 0)
                {
                    try
                    {
                        cupImage = Image.createImage("/logo.png");
                        g.drawImage(cupImage, 88, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        persistGame(false);
                        System.gc();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    g.drawImage(cupImage, 88, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    drawProgress(150, frame, 44);
                    loadStartupAssets();
                }
                break;

            case 2:
                runMainMenu();
                break;

            case 3:
                // prepareMatch runs once, and the match state follows on the next frame.
                prepareMatch();
                setState(4);
                break;

            case 4: // Match
                // Counts match frames rather than clock time; Battle.resumeTime is compared
                // against this count.
                nowMillis++;
                // With both keys down, the rest of the match frame is skipped and nothing is
                // drawn.
                if (keyDownA && keyDownB)
                {
                    break;
                }
                // Key mask 8192 leaves the match, except while Battle.phase is 9 or phase 1 is at
                // step 0.
                if (keyPressed(8192) && Battle.phase != 9 && (Battle.phase != 1 || Battle.step != 0))
                {
                    if (gameMode == 6)
                    {
                        Battle.paused = false;
                        // In mode 6, levelIndex below 2 restarts a normal match through state 3;
                        // otherwise play moves to the next level with nextState 101, paused.
                        if (levelIndex < 2)
                        {
                            gameMode = 0;
                            setState(3);
                        }
                        else
                        {
                            nextLevel();
                            nextState = 101;
                            Battle.paused = true;
                        }
                    }
                    else
                    {
                        setState(2);
                        setScreen(3);
                        animating = true;
                    }
                }
                if (gameMode == 6 && !Battle.paused && keyPressed(4096))
                {
                    Battle.paused = true;
                }

                // Mode 6 advances Battle by itself during phase 0, phase 1, or phase 2 at step 3.
                if (!Battle.paused && gameMode == 6 && (Battle.phase == 0 || Battle.phase == 2 && Battle.step == 3 || Battle.phase == 1))
                {
                    Battle.advance();
                }

                if (Battle.paused && loadMode != 5)
                {
                    // Unpausing needs key 256 and a frame count past Battle.resumeTime, so an
                    // early key press is ignored.
                    if (nowMillis > Battle.resumeTime && keyPressed(256))
                    {
                        Battle.paused = false;
                    }
                    drawScene(panX, panY);
                    drawPanels();
                    drawPaused();
                }
                else
                {
                    updateMenu();
                    updateBattle();
                    drawSide(false);

                    drawScene(panX, panY);

                    inRenderPass = true;
                    drawPanels();
                    inRenderPass = false;
                    drawBattle();

                    if (Battle.phase == 0 || Battle.phase == 1 || Battle.phase == 2 || Battle.step > 3 || Battle.clock >= 10010)
                    {
                        Actor.mainActor.render(g, panX, panY, Scene.focus);
                        if (running2 && Battle.phase != 8)
                        {
                            Actor.pointerActor.render(g, panX, panY, Battle.target);
                        }
                    }
                    drawOverlays();

                    // Each update where the effect finishes takes one off effectTimer. At 0
                    // pendingEffect is set again, so id 4 plays one cycle and the others nine.
                    if (!pendingEffect)
                    {
                        Actor.effectActor.visible = true;
                        Actor.effectActor.update();
                        if (Actor.effectActor.finished)
                        {
                            effectTimer--;
                            if (effectTimer <= 0)
                            {
                                pendingEffect = true;
                            }
                        }
                        if (effectTimer >= 0 && !pendingEffect)
                        {
                            Actor.effectActor.draw(g, -20, -20);
                        }
                    }
                }
                break;

            case 5:
                loadLevelAssets();
                updateIntro();
                break;

            case 6:
                finishLoad();
                drawTitle();
                break;

            case 8: // Press-a-key screen
                g.drawImage(splashImage, 0, 0, 0);
                // The prompt shows on 10 of every 20 frames.
                if ((frame % 20) < 10)
                {
                    drawLabel(g, strings[ 115], 88, (screenHeight >> 1) + 40, 1, 1, 2);
                }
                if (keyPressed(256))
                {
                    setState(2);
                    setScreen(nextState);
                    splashImage = null;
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
                drawWrappedText(strings[ 157], 88, 70, 8, 1, 2, -1);
                drawLabel(g, strings[ 86], 88, 107, 1, 1, menuSelection == 0 ? 2 : 3);
                drawLabel(g, strings[ 87], 88, 122, 1, 1, menuSelection == 1 ? 2 : 3);
                g.setColor(0xF03535);
                if (menuSelection == 0)
                {
                    g.fillRect(73, 114, barWidth, 2);
                }
                else
                {
                    g.fillRect(73, 129, barWidth, 2);
                }
                // After a toggle, barWidth grows 8 per frame up to menuX: 2, 10, 18, 26, then
                // clamped at 30.
                if (barWidth < menuX)
                {
                    barWidth += 8;
                    barWidth = Math.min(barWidth, menuX);
                }
                drawLabel(g, strings[ 6], 171, screenHeight - 11 + 4, 1, 2, 2);
                if (keyPressed(17))
                {
                    menuSelection = 1 - menuSelection;
                    menuX = 30;
                    barWidth = 2;
                }
                if (keyPressed(8448))
                {
                    // The first option sets introPlayed; then the splash state follows with music
                    // 8.
                    introPlayed = menuSelection == 0;
                    setState(8);
                    playMusic(8);
                    menuDirty = false;
                }
                break;

            case 10:
                drawMenu(g);
                handleMenuKeys();
                break;
            case 11:
                paintPhoto(g);
                break;
            case 12:
                releaseResources();
                // A fresh six-actor pool replaces the previous one before the photos load, and the
                // photo screen follows.
                Actor.pool = new Actor[6];
                loadPhotos(lastSelection);
                setState(11);
                break;
        }
        frame++;

        if (animating)
        {
            // Advances the animation tick of all 11 players on both teams once per frame.
            for (int i = 0; i < 11; i++)
            {
                Battle.homeTeam.players[ i].animTick++;
                Battle.awayTeam.players[ i].animTick++;
            }
        }
        dataReady = false;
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
            switch (frame)
            {
                case 1:
                    loadDecodedTable();
                    break;
                case 3:
                    loadGameData();
                    break;
                case 5:
                    // Reads the 977-byte /ray table and loads entry 3 from it here; the level
                    // loader reads the other entries.
                    byte table[] = new byte[ 977];
                    readResource("/ray", table);
                    readTableEntry(table, 3);
                    loadSounds();
                    break;
                case 7:
                    persistGame(false);
                    reset();
                    break;
                case 9:
                    splashImage = Image.createImage(strings[ 193]);
                    break;
                case 11:
                    // The palette buffers are needed only while the two images are unpacked and
                    // are released straight after.
                    paletteBuffer = new int[ 4290];
                    paletteTable = new int[4][256];
                    numberImages[ 0] = loadPackedImage(strings[ 183], 0);
                    numberImages[ 4] = loadPackedImage(strings[ 184], 0);
                    paletteBuffer = null;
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
     * Loads the level's images and tables, one step every other frame.
     */
    private static void loadLevelAssets()
    {
        try
        {
            switch (frame)
            {
                case 1:
                    releaseResources();
                    break;
                case 3:
                    backgroundImage = Image.createImage("/m0.png");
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
                    paletteBuffer = new int[ 9620];
                    numberImages[ 1] = loadPackedImage(strings[ 183], 1);
                    numberImages[ 2] = loadPackedImage(strings[ 183], 2);
                    tileImage2 = loadPackedImage(strings[ 182], 0);
                    boardImage = loadPackedImage(strings[ 190], 0);
                    break;
                case 13:
                    panelImage = Image.createImage(strings[ 191]);
                    break;
                case 15:
                    numberImages[ 5] = loadPackedImage(strings[ 184], 1);
                    numberImages[ 6] = loadPackedImage(strings[ 184], 2);
                    numberImages[ 7] = loadPackedImage(strings[ 184], 3);
                    bannerImage = loadPackedImage(strings[ 187], 0);
                    break;
                case 19:
                    frameImage = loadPackedImage(strings[ 189], 0);
                    break;
                case 21:
                    buttonImage = loadPackedImage(strings[ 188], 0);
                    break;
                case 25:
                    // Frees the unpacking buffer once the last packed image has been loaded.
                    paletteBuffer = null;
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
                        GameUtil.readTableEntry(table, i);
                    }
                    break;
                case 29:
                    gameMode = 0;
                    loadBackingTrack();
                    break;
                case 31:
                    animating = false;
                    // A pending exit request routes to the two-option question (state 9) and frees
                    // the logo. Otherwise the menu opens on nextState.
                    if (exitRequested)
                    {
                        setState(9);
                        exitRequested = false;
                        cupImage = null;
                        System.gc();
                    }
                    else
                    {
                        setState(2);
                        setScreen(nextState);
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
}
