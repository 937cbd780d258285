/*
 * Runs a tournament with round-robin groups of four, three points per win and one per draw,
 * followed by knockout rounds, and draws its standings and a photo viewer. shuffle and placeTarget
 * fill cellColors and record the player's slot in bestLevel and hintSlots[0]. planHint lists the
 * coming round's fixtures and the player's opponent. computeMoves then plays that round through
 * comparePegs, which writes results into matchData and playerStats, and paintBoard sorts and draws
 * the table. All state is static and shared, so planHint and computeMoves must see the same
 * currentLevel, slotCount and boardCells for a round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable {
    /**
     * String table read by index; this code uses entries 61 to 67, 102 and 196 onward.
     */
    public static String[] strings;

    // Screen and system
    public static int screenHeight = 204;

    static byte[] buffer;

    static int loadProgress;

    static int timeLimit = 3000000;

    static boolean musicOn = true;

    // Resources and game state
    static Image image;

    static Graphics screenGraphics;

    static Image backImage;

    static StringBuffer textBuffer = new StringBuffer();

    public static String headerText = null;
    static final byte[] offsets = {10, 5};

    /**
     * Twenty entries, all true except index 18.
     */
    static final boolean[] flags = {
            true, true, true, true, true, true,
            true, true, true, true, true, true,
            true, true, true, true, true, true,
            false, true};

    public static int lastKey = 0;

    public static boolean active = true;

    public static int nextState;

    /**
     * Computed once when the class initializes, from the initial screenHeight: 204 - 18 = 186.
     * Later changes to screenHeight do not update it.
     */
    public static final int contentHeight = screenHeight - 18;

    static int playerCount = 2;

    static int aiCount = 3;

    static byte[] commandBuffer = new byte[500];

    static byte[] binaryData;

    /**
     * Photo shown by paintPhoto: divided by 3 it picks the photo set, and modulo 3 it picks the
     * actor frame.
     */
    static int lastSelection;

    /**
     * Background of the loaded photo set, drawn at 0,0 by paintPhoto.
     */
    static Image imageCache;

    /**
     * Retry flag for the loop in loadPhotos.
     */
    static boolean loadFailed;

    // Per team: [0] rating, [1] points, [2..4] wins/draws/losses, [5..6] goal difference
    static byte[][] playerStats;

    /**
     * Bracket entrants as slot indices in consecutive pairs; round r starts at groupStarts[r - 3].
     * The group stage writes its qualifiers at offset 0, or at 16 when layoutMode is odd, and
     * reset marks entries empty with -1.
     */
    static byte[] boardCells;

    /**
     * Start index in boardCells of each knockout round's entrants. computeMoves reads matches at
     * currentLevel - 3 and writes winners at currentLevel - 2.
     */
    static final byte[] groupStarts;

    /**
     * Team id held by each slot. It indexes binaryData for the rating that placeTarget copies into
     * playerStats[i][0]; -1 marks an empty slot after a bracket shuffle.
     */
    static byte[] cellColors;

    static byte[] defaultOrder;

    /**
     * Round number: 0 to 2 are group rounds; 3 to 6 are knockout rounds with 8, 4, 2 and 1
     * matches.
     */
    static int currentLevel;

    /**
     * Slot of the player's team, set by placeTarget. comparePegs takes the scores of any match
     * involving this slot from GameState instead of simulating them.
     */
    static int bestLevel;

    // Four bytes per match: first team, second team, first score, second score
    static byte[] matchData;

    /**
     * Number of matches written so far; each match occupies four bytes of matchData.
     */
    static int comboCount;
    /**
     * Result code of the player's match from the player's side, in comparePegs' scale: 3 win, 2
     * draw, 1 loss.
     */
    static byte lastMove;
    /**
     * Left false by computeMoves while the player's team is still in. It becomes true when the
     * team ends outside its group's top two or is not among a knockout round's winners.
     */
    static boolean bracketDone;
    /**
     * Number of team slots. The group stage uses slotCount / 4 groups and slotCount / 2 matches
     * per round.
     */
    static int slotCount;
    /**
     * When 1, shuffle resets defaultOrder and paintBoard shows a single group instead of the full
     * table.
     */
    static int cupMode;
    static int layoutMode;

    /**
     * Per-photo flag indexed by lastSelection; zero shows a placeholder page instead of the image.
     */
    static byte[] photoDone;

    public static int frame;
    private static Graphics canvasGraphics;

    /**
     * Drives the blinking of the player's row in paintBoard.
     */
    private static int animTick;
    /**
     * In cupMode 1 this is the group shown by paintBoard; otherwise it is the first of the four
     * visible table rows.
     */
    private static int menuSelection;

    /**
     * [0] holds the player's slot; [1] holds the opponent that planHint finds for the coming
     * round.
     */
    private static int[] hintSlots;
    /**
     * Set when the photo must be redrawn; paintPhoto draws the image only while it is set, then
     * clears it.
     */
    private static boolean dirty2;
    static int cursor;

    /**
     * Loads the background image, icon and actor for photo set stage / 3. Any Throwable, including
     * running out of memory, restarts the whole attempt after a 200 ms pause, so the method
     * returns only after every step has succeeded.
     */
    private static void loadPhotos(int stage) {
        int i = stage / 3;
        do {
            loadFailed = false;
            clearSlot(stage);
            // A garbage collection is requested before each attempt, after the slot has been
            // cleared.
            System.gc();
            try {
                // The path is "/p" followed by the set number; three photo selections share one
                // set.
                imageCache = Image.createImage(new StringBuffer().append("/p").append(i).toString());
                Sprite.icons[1 + i] = Image.createImage(new StringBuffer().append("/").append(strings[i + 196]).toString());
                // The actor starts centred, with enabled false and frame 0: x 88 is half the
                // 176-pixel width used in paintBoard's clip, and y is half the screen height.
                Actor.pool[i] = new Actor();
                Actor.pool[i].nameIndex = 196 + i;
                Actor.pool[i].sprite = Sprite.sprites[11 - i];
                Actor.pool[i].mode = 1;
                Actor.pool[i].enabled = false;
                Actor.pool[i].tileX = 88;
                Actor.pool[i].tileY = GameUtil.screenHeight / 2;
                Actor.pool[i].cameraOffsetX = 88;
                Actor.pool[i].cameraOffsetY = GameUtil.screenHeight / 2;
                Actor.pool[i].setFrame(0, true);
            } catch (Throwable e) {
                loadFailed = true;
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    // ignore
                }
            }
        } while (loadFailed);

    }

    /**
     * Handles input and draws one frame of the photo viewer for lastSelection.
     */
    private static void paintPhoto(Graphics g) {
        // Key 8516 scrolls by one, or by 17 while key 64 is also down, and forces a redraw. Key
        // 4096 switches to state 5 with 101 queued in nextState, frees the photo and returns
        // before drawing.
        if (keyDown(8516)) {
            int k = 1;
            if (keyDown(64))
                k = 17;
            scrollBy(k);
            dirty2 = true;
        } else if (keyDown(4096)) {
            nextState = 101;
            setState(5);
            clearSlot(lastSelection);
            return;
        }
        // dirty2 is cleared here as well, so a finished photo is drawn only after the next scroll
        // sets it again.
        if (photoDone[lastSelection] == 0) {
            clearScreen(0xffffff);
            drawLabel(g, new StringBuffer().append("Photo ").append(lastSelection + 1).toString(),
                    88, screenHeight >> 1, 0, 1, 2);
            drawLabel(g, strings[102],
                    88, (screenHeight >> 1) + 20, 0, 1, 2);
            dirty2 = false;
        } else {
            // Selection 7, for example, uses set 2 and frame 1: the pool[2] actor is drawn on that
            // frame over its background.
            int stage = lastSelection / 3;
            int roundIdx = lastSelection % 3;
            // Idle frames skip drawing and leave the last image on screen.
            if (dirty2) {
                g.drawImage(imageCache, 0, 0, 0);
                Actor.pool[stage].setFrame(roundIdx, true);
                Actor.pool[stage].draw(g, 0, 16);
                dirty2 = false;
            }
        }
        drawArrows(8, 7);
    }

    /**
     * Plays one match between slots x and y, appends it as four bytes to matchData and adds each
     * side's goal difference into bytes 5 and 6 of its stats row. It returns 3 when x wins, 2 on a
     * draw and 1 when y wins; points and win counts are left to computeMoves.
     */
    private static byte comparePegs(int x, int y) {
        // In the player's match, stateTwo is the player's score and stateThree the opponent's, and
        // the result is lastMove.
        if (x == bestLevel) {
            matchData[comboCount * 4 + 0] = (byte) x;
            matchData[comboCount * 4 + 1] = (byte) y;
            matchData[comboCount * 4 + 2] = (byte) GameState.stateTwo.spriteData;
            matchData[comboCount * 4 + 3] = (byte) GameState.stateThree.spriteData;
            comboCount++;
            short k = readShort(playerStats[x], 5);
            k += GameState.stateTwo.spriteData - GameState.stateThree.spriteData;
            // Goal difference is a 16-bit value split into the high byte at index 5 and the low
            // byte at index 6.
            playerStats[x][5] = (byte) ((k & 0xff00) >> 8);
            playerStats[x][6] = (byte) (k & 0xff);
            k = readShort(playerStats[y], 5);
            k += GameState.stateThree.spriteData - GameState.stateTwo.spriteData;
            playerStats[y][5] = (byte) ((k & 0xff00) >> 8);
            playerStats[y][6] = (byte) (k & 0xff);
            return lastMove;
        }
        if (y == bestLevel) {
            matchData[comboCount * 4 + 1] = (byte) y;
            matchData[comboCount * 4 + 0] = (byte) x;
            matchData[comboCount * 4 + 3] = (byte) GameState.stateTwo.spriteData;
            matchData[comboCount * 4 + 2] = (byte) GameState.stateThree.spriteData;
            comboCount++;
            int j = readShort(playerStats[x], 5);
            j += GameState.stateThree.spriteData - GameState.stateTwo.spriteData;
            playerStats[x][5] = (byte) ((j & 0xff00) >> 8);
            playerStats[x][6] = (byte) (j & 0xff);
            j = readShort(playerStats[y], 5);
            j += GameState.stateTwo.spriteData - GameState.stateThree.spriteData;
            playerStats[y][5] = (byte) ((j & 0xff00) >> 8);
            playerStats[y][6] = (byte) (j & 0xff);
            // Mirrored because the player is the second team here: a player win (3) becomes 1 for
            // x.
            return (byte) (4 - lastMove);
        }
        // The stronger side by rating scores p1, with x taken on a tie. Example: ratings 80 and 40
        // give mid 60 and delta 2, so p1 is 2 plus randomInt(-2, 2) floored at 0, and p2 comes
        // from randomInt(0, 2). Equal ratings give delta 0, which is raised to 1.
        int[] bat = new int[2];
        bat[0] = playerStats[x][0];
        bat[1] = playerStats[y][0];
        int mid = (bat[0] + bat[1]) / 2;
        int idx = bat[0] >= bat[1] ? 0 : 1;
        int score = bat[idx];
        int delta = (score - mid) / 10;
        if (delta == 0)
            delta = 1;
        int p1 = delta + randomInt(-2, 2);
        if (p1 < 0)
            p1 = 0;
        int p2 = randomInt(0, 2);
        // From round 3 on, a level simulated score is broken for the stronger side, so these
        // matches never end drawn.
        if (currentLevel > 2 && p2 == p1)
            p1++;
        // Scores and the result are always stored from x's side, so p1 and p2 trade places when y
        // is stronger.
        if (idx == 0) {
            int s = readShort(playerStats[x], 5);
            s += p1 - p2;
            playerStats[x][5] = (byte) ((s & 0xff00) >> 8);
            playerStats[x][6] = (byte) (s & 0xff);
            s = readShort(playerStats[y], 5);
            s += p2 - p1;
            playerStats[y][5] = (byte) ((s & 0xff00) >> 8);
            playerStats[y][6] = (byte) (s & 0xff);
            matchData[comboCount * 4 + 0] = (byte) x;
            matchData[comboCount * 4 + 1] = (byte) y;
            matchData[comboCount * 4 + 2] = (byte) p1;
            matchData[comboCount * 4 + 3] = (byte) p2;
            comboCount++;
            if (p1 > p2)
                return (byte) 3;
            return p1 == p2 ? (byte) 2 : (byte) 1;
        }
        int s = readShort(playerStats[y], 5);
        s += p1 - p2;
        playerStats[y][5] = (byte) ((s & 0xff00) >> 8);
        playerStats[y][6] = (byte) (s & 0xff);
        s = readShort(playerStats[x], 5);
        s += p2 - p1;
        playerStats[x][5] = (byte) ((s & 0xff00) >> 8);
        playerStats[x][6] = (byte) (s & 0xff);
        matchData[comboCount * 4 + 0] = (byte) x;
        matchData[comboCount * 4 + 1] = (byte) y;
        matchData[comboCount * 4 + 2] = (byte) p2;
        matchData[comboCount * 4 + 3] = (byte) p1;
        comboCount++;
        if (p1 > p2)
            return (byte) 1;
        return p1 == p2 ? (byte) 2 : (byte) 3;
    }

    /**
     * Plays the round given by currentLevel. The first 64 bytes (sixteen matches) of matchData are
     * set to -1 so that unused entries read as empty.
     */
    private static void computeMoves() {
        comboCount = 0;
        for (int i = 0; i < 64; i++)
            matchData[i] = -1;
        // Pairings inside each block of four slots: round 0 plays 0-1 and 2-3, round 1 plays 0-2
        // and 1-3, and round 2 plays 0-3 and 1-2, so every team meets the other three once.
        if (currentLevel < 3) {
            for (int k = 0; k < slotCount / 4; k++) {
                byte p1 = comparePegs(k * 4, k * 4 + currentLevel + 1);
                // The first team increments index 5 - p1 and the second team index 1 + p1, so a
                // code of 3 counts a win (index 2) for the first team and a loss (index 4) for the
                // second.
                playerStats[k * 4][5 - p1]++;
                playerStats[k * 4 + currentLevel + 1][1 + p1]++;
                if (p1 == 3)
                    playerStats[k * 4][1] += 3;
                else if (p1 == 2) {
                    playerStats[k * 4][1] += 1;
                    playerStats[k * 4 + currentLevel + 1][1] += 1;
                } else
                    playerStats[k * 4 + currentLevel + 1][1] += 3;
                p1 = comparePegs(k * 4 + (4 - currentLevel) / 2, k * 4 + 3 - currentLevel / 2);
                playerStats[k * 4 + (4 - currentLevel) / 2][5 - p1]++;
                playerStats[k * 4 + 3 - currentLevel / 2][1 + p1]++;
                if (p1 == 3)
                    playerStats[k * 4 + (4 - currentLevel) / 2][1] += 3;
                else if (p1 == 2) {
                    playerStats[k * 4 + (4 - currentLevel) / 2][1] += 1;
                    playerStats[k * 4 + 3 - currentLevel / 2][1] += 1;
                } else
                    playerStats[k * 4 + 3 - currentLevel / 2][1] += 3;
            }
            // After the last group round, each group is ranked by points and then goal difference
            // with a swap sort; p4 carries each team's original position.
            if (currentLevel == 2) {
                for (int k = 0; k < slotCount / 4; k++) {
                    byte[] p2 = new byte[4];
                    short[] p3 = new short[4];
                    for (int jj = 0; jj < 4; jj++) {
                        p2[jj] = playerStats[k * 4 + jj][1];
                        p3[jj] = readShort(playerStats[k * 4 + jj], 5);
                    }
                    byte[] p4 = new byte[]{0, 1, 2, 3};
                    for (int kk = 0; kk < 4; kk++) {
                        for (int jj = kk + 1; jj < 4; jj++) {
                            if (((p2[kk]) < p2[jj])
                                    || (p2[kk] == p2[jj] && p3[kk] < p3[jj])) {
                                short tmp2 = p2[kk];
                                p2[kk] = p2[jj];
                                p2[jj] = (byte) tmp2;
                                tmp2 = p4[kk];
                                p4[kk] = p4[jj];
                                p4[jj] = (byte) tmp2;
                                short tmp = p3[kk];
                                p3[kk] = p3[jj];
                                p3[jj] = tmp;
                            }
                        }
                    }
                    // On a full tie with second place, the player's team takes the qualifying spot
                    if (k * 4 <= bestLevel && bestLevel <= k * 4 + 3) {
                        if (p4[3] + k * 4 == bestLevel) {
                            if (p2[3] == p2[1] && p3[3] == p3[1]) {
                                byte temp = p4[3];
                                p4[3] = p4[1];
                                p4[1] = temp;
                            }
                        } else if (p4[2] + k * 4 == bestLevel) {
                            if (p2[2] == p2[1] && p3[2] == p3[1]) {
                                byte temp = p4[2];
                                p4[2] = p4[1];
                                p4[1] = temp;
                            }
                        }
                        // bracketDone is set only for the player's own group.
                        if (p4[0] + k * 4 == bestLevel
                                || p4[1] + k * 4 == bestLevel) {
                            bracketDone = false;
                        } else {
                            bracketDone = true;
                        }
                    }
                    // The winner and runner-up of group k go to entries 2k and 2k+1.
                    boardCells[k * 2 + (layoutMode % 2) * 16] = (byte) (p4[0] + k * 4);
                    boardCells[k * 2 + 1 + (layoutMode % 2) * 16] = (byte) (p4[1] + k * 4);
                }
                // Swaps entries to form the knockout pairs. With 16 slots, entry 1 (runner-up of
                // group 0) trades with entry 4 (winner of group 2), and entry 3 trades with entry
                // 6.
                for (int i = 0; i < slotCount / 8; i++) {
                    byte temp = boardCells[i * 2 + 1 + (layoutMode % 2) * 16];
                    boardCells[i * 2 + 1 + (layoutMode % 2) * 16] = boardCells[i * 2
                            + slotCount / 4 + (layoutMode % 2) * 16];
                    boardCells[i * 2 + slotCount / 4 + (layoutMode % 2) * 16] = temp;
                }
            }
        } else if (currentLevel < 7) {
            // The first-named team advances on a result of 3, otherwise the second does.
            // bracketDone stays true unless the player's slot is among the winners.
            bracketDone = true;
            for (int k = 0; k < power(2, 6 - currentLevel); k++) {
                if (comparePegs(boardCells[groupStarts[currentLevel
                        - 3]
                        + k * 2],
                        boardCells[groupStarts[currentLevel - 3]
                                + k * 2 + 1]) == 3) {
                    boardCells[groupStarts[currentLevel - 2] + k] =
                            boardCells[groupStarts[currentLevel - 3] + k * 2];
                    if (boardCells[groupStarts[currentLevel - 3] + k * 2] == hintSlots[0]) {
                        bracketDone = false;
                    }
                } else {
                    boardCells[groupStarts[currentLevel - 2] + k] =
                            boardCells[groupStarts[currentLevel - 3] + k * 2 + 1];
                    if (boardCells[groupStarts[currentLevel - 3] + k * 2 + 1] == hintSlots[0]) {
                        bracketDone = false;
                    }
                }
            }
        }

    }

    /**
     * Writes the coming round's fixtures into matchData, with the score bytes left at -1, using
     * the same pairings as computeMoves. It stores the player's opponent in hintSlots[1], which
     * keeps its old value if the player's slot is in no pairing.
     */
    private static void planHint() {
        comboCount = 0;
        for (int i = 0; i < 64; i++)
            matchData[i] = -1;
        if (currentLevel < 3) {
            for (int k = 0; k < slotCount >> 2; k++) {
                matchData[comboCount * 4 + 0] = (byte) (k * 4);
                matchData[comboCount * 4 + 1] = (byte) (k * 4 + currentLevel + 1);
                comboCount++;
                matchData[comboCount * 4 + 0] = (byte) (k * 4
                        + (4 - currentLevel) / 2);
                matchData[comboCount * 4 + 1] = (byte) (k * 4 + 3 - currentLevel / 2);
                comboCount++;

            }
            // Scans all slotCount / 2 group fixtures and stops at the first one naming the
            // player's slot.
            for (int k = 0; k < slotCount >> 1; k++) {
                if (matchData[k << 2] == hintSlots[0]) {
                    hintSlots[1] = matchData[(k << 2) + 1];
                    break;
                }
                if (matchData[(k << 2) + 1] == hintSlots[0]) {
                    hintSlots[1] = matchData[k << 2];
                    break;
                }
            }
        } else if (currentLevel < 7) {
            for (int k = 0; k < power(2, 6 - currentLevel); k++) {
                matchData[comboCount * 4 + 0] =
                        boardCells[groupStarts[currentLevel - 3] + k * 2];
                matchData[comboCount * 4 + 1] =
                        boardCells[groupStarts[currentLevel - 3] + k * 2 + 1];
                if (matchData[comboCount * 4] == hintSlots[0]) {
                    hintSlots[1] = matchData[comboCount * 4 + 1];
                } else if (matchData[comboCount * 4 + 1] == hintSlots[0]) {
                    hintSlots[1] = matchData[comboCount * 4];
                }
                comboCount++;
            }
        }

    }

    /**
     * Integer power by repeated multiplication; b of zero or below gives 1. Thus power(2, 6 -
     * currentLevel) is 8 at round 3 and 1 at round 6.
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
     * first playerStats.length bracket entries empty.
     */
    private static void reset() {
        currentLevel = 0;
        for (int i = 0; i < playerStats.length; i++) {
            for (int j = 0; j < 7; j++) {
                playerStats[i][j] = 0;
            }
            boardCells[i] = -1;
        }
    }

    /**
     * Puts team color into a random slot, replacing its occupant, takes the rating from binaryData
     * and records the slot in hintSlots[0] and bestLevel. For the player, slots whose current id
     * is below 32 and a multiple of 4 are skipped.
     */
    private static void placeTarget(byte color, boolean isPlayer) {
        int i = 0;
        if (isPlayer) {
            do {
                i = randomInt(0, slotCount - 1);
            } while (cellColors[i] < 4 * 8 && cellColors[i] % 4 == 0);
        } else {
            i = randomInt(0, slotCount - 1);
        }
        cellColors[i] = color;
        playerStats[i][0] = binaryData[cellColors[i]];
        hintSlots[0] = i;
        bestLevel = i;
    }

    /**
     * Assigns team ids to slots. Without bracket, the first 16 slots copy defaultOrder in order.
     * With bracket, every slot is cleared to -1 and the first stage slots get distinct ids picked
     * at random from defaultOrder. fillLabels runs last, on the new assignment.
     */
    private static void shuffle(boolean bracket, int stage) {
        if (cupMode == 1) {
            for (int i = 0; i < 16; i++)
                defaultOrder[i] = (byte) i;
        }
        if (!bracket) {
            for (int i = 0; i < 16; i++) {
                cellColors[i] = defaultOrder[i];
            }
        } else {
            for (int i = 0; i < cellColors.length; i++)
                cellColors[i] = -1;
            // On a repeat, the pick steps to the next defaultOrder entry, wrapping at 16. stage
            // must not exceed the number of distinct ids in defaultOrder, or the search never
            // ends.
            for (int i = 0; i < stage;) {
                int p1 = randomInt(0, 15);
                boolean same;
                do {
                    same = false;
                    for (int k = 0; k < i; k++) {
                        if (cellColors[k] == defaultOrder[p1]) {
                            same = true;
                            break;
                        }
                    }
                    if (!same) {
                        cellColors[i] = defaultOrder[p1];
                        i++;
                    } else {
                        p1++;
                        p1 = wrapIndex(p1, 16);
                    }
                } while (same);
            }
        }
        fillLabels();
    }

    /**
     * Draws the standings table: in cupMode 1 one group of four chosen by menuSelection, otherwise
     * all slotCount teams with four rows visible.
     */
    private static void paintBoard() {
        int p1 = cupMode == 1 ? 4 : slotCount;
        byte[] cd = new byte[p1];
        for (byte b = 0; b < p1; b++) {
            cd[b] = b;
        }
        byte[] bot = new byte[p1];
        short[] lo = new short[p1];
        if (cupMode == 1) {
            for (int k = 0; k < 4; k++) {
                bot[k] = playerStats[menuSelection * 4 + k][1];
                lo[k] = readShort(playerStats[menuSelection * 4 + k], 5);
            }
        } else {
            for (int k = 0; k < p1; k++) {
                bot[k] = playerStats[k][1];
                lo[k] = readShort(playerStats[k], 5);
            }
        }
        // Sorts the team indices in cd by points, then goal difference, both descending.
        for (int jj = 0; jj < p1; jj++) {
            for (int kk = jj + 1; kk < p1; kk++) {
                if (((bot[jj]) < bot[kk])
                        || (bot[jj] == bot[kk] && lo[jj] < lo[kk])) {
                    short tmp = bot[jj];
                    bot[jj] = bot[kk];
                    bot[kk] = (byte) tmp;
                    tmp = cd[jj];
                    cd[jj] = cd[kk];
                    cd[kk] = (byte) tmp;
                    tmp = lo[jj];
                    lo[jj] = lo[kk];
                    lo[kk] = (short) tmp;
                }
            }
        }
        if (cupMode == 1) {
            // The header shows strings[67] and the group letter, A for group 0. The two triangles
            // shift one pixel every two frames.
            drawLabel(canvasGraphics, new StringBuffer().append(strings[67]).append(" ").append((char) (65 + menuSelection)).toString(), 10, 63, 1, 0, 2);
            {
                int ox = 0;
                int oy = 0;
                canvasGraphics.setColor(0xB6C6D3);
                canvasGraphics.fillTriangle(1 + ((frame % 4 < 2) ? 0 : 1), 64, 6 + ((frame % 4 < 2) ? 0 : 1), 64 - 5, 6 + ((frame % 4 < 2) ? 0 : 1), 64 + 5);
                canvasGraphics.fillTriangle(51 - ((frame % 4 < 2) ? 0 : 1), 64, 46 - ((frame % 4 < 2) ? 0 : 1), 64 - 5, 46 - ((frame % 4 < 2) ? 0 : 1), 64 + 5);
            }
        } else {
            drawStatus(88, 120, 43, 0);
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
            drawLabel(canvasGraphics,
                    strings[61 + jj], 51 + jj * 18 + 5,
                    87, 1, 1, 2);
        }
        for (int kk = 0; kk < 4; kk++) {
            if (cupMode == 1) {

                // The player's team blinks: its peg is drawn only while animTick % 10 is below 5.
                if (menuSelection * 4 + cd[kk] != bestLevel
                        || animTick % 10 < 5) {
                    drawPeg(canvasGraphics, cellColors[menuSelection * 4 + cd[kk]],
                            26, 103 + kk * 16);
                    drawSlotFrame(canvasGraphics, 26, 103 + kk * 16);
                }
                drawLabel(canvasGraphics, new StringBuffer().append("").append(kk + 1).toString(),
                        55, 103 + kk * 16, 1, 1, 2);
                // Columns 1 to 4 print points, wins, draws and losses; the last column is the
                // 16-bit goal difference.
                for (int n = 1; n < 5; n++)
                    drawLabel(canvasGraphics, new StringBuffer().append("").append(playerStats[menuSelection * 4 + cd[kk]][n]).toString(),
                            50 + n * 18 + 5, 103 + kk * 16, 1, 1, 2);
                short txt = readShort(playerStats[menuSelection * 4 + cd[kk]], 5);
                drawLabel(canvasGraphics, new StringBuffer().append("").append(txt).toString(),
                        50 + 5 * 18 + 5, 103 + kk * 16, 1, 1, 2);
            } else {


                // Here menuSelection is a row offset, so it must stay at or below slotCount - 4
                // for every cd index read to exist.
                if (cd[kk + menuSelection] != bestLevel
                        || animTick % 10 < 5) {
                    drawPeg(canvasGraphics, cellColors[cd[kk + menuSelection]],
                            26, 103 + kk * 16);
                    drawSlotFrame(canvasGraphics, 26, 103 + kk * 16);
                }
                drawLabel(canvasGraphics, new StringBuffer().append("").append(menuSelection + kk + 1).toString(),
                        65, 103 + kk * 16, 1, 1, 2);
                for (int n = 1; n < 5; n++)
                    drawLabel(canvasGraphics, new StringBuffer().append("").append(playerStats[cd[kk + menuSelection]][n]).toString(),
                            50 + n * 28 + 15, 103 + kk * 16, 1, 1, 2);
                short txt = readShort(playerStats[cd[kk + menuSelection]], 5);
                drawLabel(canvasGraphics, new StringBuffer().append("").append(txt).toString(),
                        50 + 5 * 28 + 15, 103 + kk * 16, 1, 1, 2);
            }
        }
    }

}
