/*
 * Runs the menu, team-pick and competition screens of a football game on a 176x208 canvas, keeping
 * all state in static fields. updateState switches on the current state, tests key masks with
 * isKeyPressed, and updates cursor and competition fields. It then moves on through setState or
 * setGameState. setState resets the shared per-screen fields (cursor, blink, scrollY,
 * acknowledged) and seeds them for the screen being entered. The loaders read player and team
 * records and fixed byte offsets from data sections, and the drawing helpers share the static
 * graphics context, font and scrollY.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int counter;
    static int step;
    /**
     * Match lengths in minutes, picked by index and turned into milliseconds with *60*1000: index
     * 0 gives 3*60*1000 = 180000.
     */
    static final byte[] matchMinutes = {3, 5, 7, 10, 20};
    /**
     * Match length in milliseconds, as derived from matchMinutes.
     */
    static int matchTime = matchMinutes[0] * 60 * 1000;
    static boolean extraTime = true;
    static boolean penalties = true;
    static Image menuImage;
    static Image titleImage;
    public static String message = null;
    static StringBuffer textBuffer = new StringBuffer();
    public static boolean running = true;
    static String text;
    static byte[][] glyphWidths;
    /**
     * glyphHeights[1] narrows the band in which drawList paints group headings: with 5 they appear only
     * for rowY between 72 and 162.
     */
    static final byte[] glyphHeights = {10, 5};
    public static boolean paused = false;
    static short[] shortTable;
    static int offsetX;
    static int offsetY;
    static boolean firstRun = true;
    static boolean loaded;
    static int gameMode;
    static int homeColor = 0;
    static int awayColor = 0;
    static int awayShade = 0;
    static Random random = new Random();
    static int days = 365;
    static int total = 0;
    static byte[] data;
    static int maxValue = 10;
    static int minValue = 0;
    static int speed = 5;
    static int delay = 7;
    static int rows = 8;
    /**
     * Indexed by team id, not by slot; slots are mapped to ids through teamOrder first.
     */
    static String[] teamNames = new String[32];
    static String[] names = new String[2];
    static String[][] rosters = new String[2][16];
    /**
     * Kit colour of each side; when both are equal the away side is selected again with last
     * argument 1.
     */
    static byte[] kitColors = new byte[2];
    private static boolean soundEnabled = true;
    static boolean progressChanged;
    static byte wins;
    static boolean challengeMode;
    static boolean challengeOver;
    static byte[] progress;
    /**
     * Knockout slots: the section for round r starts at bracketOffsets[r - 3] and holds
     * bracketSizes[7 - r] entries, in pairs that meet each other.
     */
    static byte[] bracket;
    static final byte[] bracketOffsets;
    static final short[] bracketSizes;
    /**
     * Maps a competition slot to a team id.
     */
    static byte[] teamOrder;
    static int round;
    static int playerSlot;
    static int opponentSlot;
    /**
     * Four bytes per match: home slot, away slot, home goals, away goals; a home slot of -1 ends
     * the list early.
     */
    static byte[] fixtures;
    static byte result;
    static boolean eliminated;
    static int teamCount;
    static int group;
    static int competition;
    static int division;
    static int cupType;
    static int leagueRow;
    /**
     * Three counters per team id, at 3*id for wins, 3*id+1 for draws and 3*id+2 for other results.
     */
    static byte[] stats;
    public static int loadProgress;
    private static Graphics graphics;
    public static String[] texts;
    static int[] pixels;
    static int selectedTeam;
    public static int state;
    public static int nextState;
    private static int menuType;
    private static Image loadingImage;
    private static Image borderImage;
    private static Image badgeImage;
    public static int menuSelection;
    private static boolean seasonOver;
    private static int previousState;
    private static int blink;
    private static int cursor;
    private static int durationIndex;
    private static int pickingPlayer;
    /**
     * Entry 0 is the player's side and entry 1 the opponent; in competitions these are slots,
     * elsewhere team ids.
     */
    private static int[] chosenTeams;
    private static boolean scrolling;
    private static int fixtureCount;
    /**
     * Vertical scroll position shared by drawText and drawList; setState resets it on every screen
     * change.
     */
    private static int scrollY;
    private static int rowY;
    private static boolean knockoutStage;
    private static final String versionText;
    public static int visibleTop;
    private static boolean showLoadingImage;
    public static short[][] coordinates;
    private static boolean acknowledged;
    private static boolean quickMatch;
    private static boolean training;
    private static int extraTimeSetting;
    public static boolean fromMatch;
    private static int exitRequested;
    private static final Font font;
    private static boolean redraw;
    protected static int cameraX;
    protected static int cameraY;

    /**
     * Skips a block of 4-byte entries whose count is the leading unsigned short, then hands the
     * rest of the stream to Player.loadAll.
     */
    private static void loadPlayers(DataInputStream stream) throws Exception {
        stream.skipBytes(stream.readUnsignedShort() * 4);
        Player.loadAll(stream);
    }

    /**
     * Each team record is preceded by two skipped bytes. The linking loop reads Player.count and
     * Player.all, so players must already be loaded, and every teamIndex must be below the team
     * count.
     */
    private static void loadTeams(DataInputStream stream) throws Exception {
        int count;
        Team.all = new Team[count = stream.readUnsignedShort()];
        for (int index = 0; index < count; index++) {
            stream.skipBytes(2);
            Team.all[index] = new Team();
            Team.all[index].index = index;
            Team.all[index].load(stream);
        }
        // link every player to the team it belongs to
        for (int index = 0; index < Player.count; index++) {
            Player.all[index].team = Team.all[Player.all[index].teamIndex];
            Player.all[index].applyStyle(Player.all[index].style, true);
        }
    }

    /**
     * Copies fixed offsets out of a raw section; any section other than 3 or 4 is ignored.
     */
    private static void loadTables(byte[] bytes, int section) {
        if (section == 4) {
            coordinates = new short[8][];
            // Pair i is read at 93 + 4i and 95 + 4i: pair 0 from 93 and 95, pair 7 from 121 and
            // 123.
            for (int index = 0; index < 8; index++) {
                coordinates[index] = new short[2];
                coordinates[index][0] = readShort(bytes, 93 + index * 4);
                coordinates[index][1] = readShort(bytes, 93 + index * 4 + 2);
            }
        } else if (section == 3) {
            glyphWidths = new byte[2][];
            glyphWidths[0] = new byte[39];
            glyphWidths[1] = new byte[52];
            // glyphWidths[0] takes bytes 1 to 39 and glyphWidths[1] bytes 41 to 92, so bytes 0 and
            // 40 are not copied.
            for (int index = 0; index < glyphWidths[0].length; index++) {
                glyphWidths[0][index] = bytes[1 + index];
            }
            for (int index = 0; index < glyphWidths[1].length; index++) {
                glyphWidths[1][index] = bytes[41 + index];
            }
        }
    }

    /**
     * Called once per input pass for the menu states; each branch returns as soon as it changes
     * state, so one press never acts on two screens.
     */
    private static void updateState() {
        switch (state) {
            case 15:
                if (isKeyPressed(8448)) {
                    // Cursor 0 on this screen turns sound on; any other entry turns it off.
                    soundEnabled = cursor == 0;
                    setState(101);
                    return;
                }
                break;
            case 101:
                previousState = 101;
                if (isKeyPressed(16)) {
                    // Eight entries that wrap both ways: from 0, mask 1 gives (0 - 1 + 8) % 8 = 7.
                    cursor = (cursor + 1) % 8;
                    return;
                }
                if (isKeyPressed(1)) {
                    cursor = (cursor - 1 + 8) % 8;
                    return;
                }
                if (isKeyPressed(8448)) {
                    menuSelection = cursor;
                    quickMatch = false;
                    if (cursor == 0) {
                        // A quick match always pits team 0 against team 1 with the current
                        // extra-time setting.
                        quickMatch = true;
                        challengeMode = false;
                        competition = 0;
                        chosenTeams[0] = 0;
                        chosenTeams[1] = 1;
                        selectTeam(0, chosenTeams[0], 0);
                        selectTeam(1, chosenTeams[1], 1);
                        extraTime = extraTimeSetting == 0;
                        penalties = true;
                        if (kitColors[0] == kitColors[1]) {
                            selectTeam(1, chosenTeams[1], 1);
                        }
                        prepareMatch();
                        // If prepareMatch still leaves equal shirt colours, the away side is
                        // forced to grey 0x808080 with the darker shade 0x404040.
                        if (homeColor == awayColor) {
                            awayColor = 8421504;
                            awayShade = 4210752;
                        }
                        setGameState(6);
                        return;
                    }
                    if (cursor == 1) {
                        competition = 0;
                        setState(110);
                        return;
                    }
                    if (cursor == 2) {
                        challengeMode = false;
                        training = true;
                        competition = 0;
                        // Training always uses the shortest length, 3 * 60 * 1000 = 180000 ms.
                        matchTime = matchMinutes[0] * 60 * 1000;
                        extraTime = true;
                        penalties = true;
                        setGameState(6);
                        names[0] = null;
                        names[1] = null;
                        return;
                    }
                    if (cursor == 3) {
                        challengeMode = false;
                        competition = 1;
                        cupType = cursor;
                        cupType = 1;
                        division = 1;
                        round = 0;
                        saveOrLoad(false, "cup_sav");
                        setState(110);
                        return;
                    }
                    if (cursor == 4) {
                        setGameState(12);
                        return;
                    }
                    if (cursor == 5) {
                        setState(120);
                        return;
                    }
                    if (cursor == 6) {
                        setState(119);
                        return;
                    }
                    if (cursor == 7) {
                        // exitRequested = 1 makes confirming on screen 124 leave the game instead
                        // of restarting it.
                        exitRequested = 1;
                        setState(124);
                        return;
                    }
                }
                break;
            case 103:
                if (isKeyPressed(8448)) {
                    redraw = true;
                    // On the first cup pick the shuffled teamOrder is searched for the chosen team
                    // id; if it is absent the team is inserted. group is the slot over four: slot
                    // 9 gives group 2.
                    if (competition == 1 && pickingPlayer == 0) {
                        fillTeamOrder(true, teamCount);
                        int found = 0;
                        for (int slot = 0; slot < teamCount; slot++) {
                            if (teamOrder[slot] == selectedTeam) {
                                chosenTeams[0] = slot;
                                playerSlot = slot;
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            insertTeam((byte) selectedTeam, false);
                        }
                        group = playerSlot >> 2;
                        setState(113);
                        return;
                    }
                    // Outside the cup two picks are made; the first pick is copied to both entries
                    // so the second player starts on the same team.
                    chosenTeams[pickingPlayer] = selectedTeam;
                    if (pickingPlayer == 0) {
                        pickingPlayer++;
                        chosenTeams[1] = selectedTeam;
                        selectTeam(pickingPlayer, chosenTeams[1], 0);
                    } else if (kitColors[0] == kitColors[1]) {
                        selectTeam(1, chosenTeams[1], 1);
                    }
                } else if (isKeyPressed(4096)) {
                    redraw = true;
                    if (pickingPlayer > 0) {
                        pickingPlayer--;
                        selectTeam(pickingPlayer, selectedTeam, 0);
                    } else {
                        setState(101);
                    }
                }
                // Mask 85 is the union of the four masks tested below (4 + 64 + 1 + 16). Picks sit
                // in a grid of 8 per row, and +16 % 16 wraps within 16 teams: 3 - 8 = -5 becomes
                // 11.
                if (pickingPlayer < 2 && isKeyPressed(85)) {
                    redraw = true;
                    if (isKeyPressed(4)) {
                        selectedTeam += 8;
                    } else if (isKeyPressed(64)) {
                        selectedTeam -= 8;
                    } else if (isKeyPressed(1)) {
                        selectedTeam--;
                    } else if (isKeyPressed(16)) {
                        selectedTeam++;
                    }
                    selectedTeam = (selectedTeam + 16) % 16;
                    selectTeam(pickingPlayer, selectedTeam, 0);
                    chosenTeams[pickingPlayer] = selectedTeam;
                    return;
                }
                break;
            case 106:
                if (isKeyPressed(8448)) {
                    if (competition == 0) {
                        setState(101);
                        // Friendly results go to stats for the team id itself; competition results
                        // below go through teamOrder because chosenTeams holds slots.
                        if (Match.home.goals > Match.away.goals && stats[3 * chosenTeams[0]] < 255) {
                            stats[3 * chosenTeams[0]]++;
                        } else if (Match.home.goals == Match.away.goals && stats[3 * chosenTeams[0] + 1] < 255) {
                            stats[3 * chosenTeams[0] + 1]++;
                        } else if (stats[3 * chosenTeams[0] + 2] < 255) {
                            stats[3 * chosenTeams[0] + 2]++;
                        }
                        if (challengeMode) {
                            // In challenge mode a win counts towards the run, and a draw or loss
                            // ends it.
                            if (Match.home.goals > Match.away.goals) {
                                wins++;
                            } else {
                                challengeOver = true;
                            }
                            progressChanged = true;
                            setGameState(10);
                            updateProgress(true);
                        }
                    } else {
                        // result is 3, 2 or 1 so that 3*id + 3 - result lands on the win, draw or
                        // other counter: team 5 with result 1 updates index 3*5 + 2 = 17.
                        if (Match.home.goals > Match.away.goals) {
                            result = 3;
                        } else if (Match.home.goals == Match.away.goals) {
                            result = 2;
                        } else {
                            result = 1;
                        }
                        if (stats[3 * teamOrder[chosenTeams[0]] + 3 - result] < 255) {
                            stats[3 * teamOrder[chosenTeams[0]] + 3 - result]++;
                        }
                        if (competition == 1) {
                            playCupRound();
                            // Division 1 has no round 3, so after round 2 it jumps straight to 4.
                            // The cup is saved only while it continues, before round 7 and not
                            // eliminated.
                            round++;
                            if (round == 3 && division == 1) {
                                round++;
                            }
                            if (round < 7 && !eliminated) {
                                saveOrLoad(true, "cup_sav");
                            }
                        } else {
                            playLeagueRound();
                            // The league save key carries the division, e.g. "league_sav1".
                            saveOrLoad(true, "league_sav" + division);
                        }
                    }
                    if (competition == 1) {
                        setState(115);
                    } else if (challengeMode) {
                        if (Match.home.goals > Match.away.goals) {
                            progressChanged = true;
                            setGameState(10);
                        } else {
                            progressChanged = true;
                            setGameState(10);
                        }
                    } else {
                        setState(101);
                    }
                    updateProgress(true);
                    return;
                }
                break;
            case 110:
                // Two choices: cursor 0 starts afresh and clears the challenge progress; cursor 1
                // marks the challenge over and continues.
                navigate(2);
                if (isKeyPressed(4096)) {
                    setState(101);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (cursor == 0) {
                        wins = 0;
                        for (int index = 0; index < progress.length; index++) {
                            progress[index] = 0;
                        }
                    } else {
                        challengeOver = true;
                        updateProgress(false);
                    }
                    progressChanged = true;
                    if (competition == 1) {
                        // A new cup always uses 16 teams and the length chosen by durationIndex.
                        if (cursor == 0) {
                            cupType = 16;
                            teamCount = 16;
                            setupCup();
                            previousState = 110;
                            knockoutStage = false;
                            setState(103);
                            matchTime = matchMinutes[durationIndex] * 60 * 1000;
                            return;
                        }
                        // Continuing resumes only when the loaded save is past round 0; otherwise
                        // the screen stays.
                        if (round > 0) {
                            setState(111);
                            selectTeam(0, teamOrder[playerSlot], 0);
                            return;
                        }
                        break;
                    }
                    competition = 0;
                    setGameState(10);
                    return;
                }
                break;
            // Works out the opponent slot for the current round without waiting for a key. The
            // three group rounds give each slot the other three members of its block of four: slot
            // 5 meets 4, then 7, then 6.
            case 111:
                if (round == 0) {
                    opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    // slot % 4 / 2 tells the first pair of a group from the second: slot 5 gives 0
                    // and meets 7, slot 6 gives 1 and meets 4.
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 2);
                    } else {
                        opponentSlot = (byte) (playerSlot - 2);
                    }
                } else if (round == 2) {
                    // Mirrors the slot inside its group: slot 5 gives 4 + 3 - 1 = 6.
                    opponentSlot = (byte) ((playerSlot >> 2) * 4 + 3 - playerSlot % 4);
                } else if (round < 7) {
                    if (eliminated) {
                        setState(112);
                        return;
                    }
                    // find the player's place in this round's bracket; the opponent is its pair
                    int index;
                    // The loop stops at the player's entry or at the end of the round's section;
                    // the opponent is the other entry of that pair.
                    for (index = 0; index < bracketSizes[7 - round] && bracket[bracketOffsets[round - 3] + index] != playerSlot; index++) {}
                    opponentSlot = bracket[bracketOffsets[round - 3] + index + (index % 2 == 0 ? 1 : -1)];
                } else if (round == 7) {
                    // Round 7 means the cup is over: result 1 goes to screen 112, anything else to
                    // screen 113.
                    if (result == 1) {
                        setState(112);
                        return;
                    }
                    setState(113);
                    updateProgress(true);
                    return;
                }
                chosenTeams[1] = opponentSlot;
                selectTeam(1, teamOrder[chosenTeams[1]], 0);
                // Only knockout matches, from round 3 on, may go to extra time and penalties.
                extraTime = penalties = round > 2;
                if (round != 0 && round <= 2) {
                    setState(114);
                    return;
                }
                setState(114);
                return;
            case 112:
                if (isKeyPressed(8448)) {
                    leaveCompetition();
                    return;
                }
                break;
            case 113:
                // The end of a competition needs two presses: the first sets acknowledged and
                // clears keys, and the second calls finishCompetition.
                if (isKeyPressed(8448)) {
                    if (competition == 1) {
                        if (round == 7) {
                            if (!acknowledged) {
                                acknowledged = true;
                                clearKeys();
                                return;
                            }
                            finishCompetition();
                            return;
                        }
                        // The group stage ends at round 3 in division 0 and round 4 in division 1,
                        // because division 1 skips round 3.
                        if (round == 3 + division % 2) {
                            setState(111);
                        } else if (round == 0) {
                            setState(111);
                        }
                    } else if (round != 0) {
                        if (!acknowledged) {
                            acknowledged = true;
                            clearKeys();
                            return;
                        }
                        finishCompetition();
                        return;
                    }
                    if (!acknowledged) {
                        pixels = null;
                        return;
                    }
                }
                break;
            case 114:
                if (isKeyPressed(8448)) {
                    if (competition == 1) {
                        setState(116);
                        prepareCupMatch();
                        knockoutStage = round >= 3;
                    } else {
                        setState(116);
                        // When the season is over, this press saves the reset round and returns to
                        // the main menu instead of preparing a match.
                        if (seasonOver) {
                            round = 0;
                            saveOrLoad(true, "league_sav" + division);
                            setState(101);
                            seasonOver = false;
                        } else {
                            prepareLeagueMatch();
                        }
                    }
                } else if (isKeyPressed(4096)) {
                    setState(101);
                }
                if (competition == 1) {
                    // In the cup, masks 4 and 64 step through the groups, teamCount >> 2 of them:
                    // 16 teams give 4.
                    if (isKeyPressed(4)) {
                        cursor = wrap(++cursor, teamCount >> 2);
                        return;
                    }
                    if (isKeyPressed(64)) {
                        cursor = wrap(--cursor, teamCount >> 2);
                        return;
                    }
                    break;
                }
                // In the league the cursor ranges over 0 to teamCount - 4, which matches the clamp
                // in setState: 32 teams give 0..28.
                navigate(teamCount - 3);
                return;
            case 115:
                if (isKeyPressed(8448)) {
                    // After the last group round, screen 126 is shown before the next pairing.
                    if (round == 3 + division % 2 && competition == 1) {
                        setState(126);
                        return;
                    }
                    setState(competition == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isKeyPressed(4096)) {
                    setState(114);
                    return;
                }
                if (isKeyPressed(8448)) {
                    prepareMatch();
                    setGameState(6);
                    return;
                }
                break;
            case 119:
                if (isKeyPressed(4352)) {
                    setState(101);
                    return;
                }
                break;
            case 120:
                return;
            case 124:
                // Cursor 0 confirms, restarting unless an exit was requested; any other cursor
                // returns to the match (state 3) when the screen was opened from one.
                if (isKeyPressed(8448)) {
                    if (cursor == 0) {
                        if (exitRequested == 0) {
                            restart();
                            nextState = gameMode == 2 ? 131 : 101;
                            fromMatch = false;
                        } else {
                            exitGame();
                        }
                    } else {
                        setState(fromMatch ? 3 : 101);
                    }
                }
                navigate(2);
                return;
            case 126:
                if (isKeyPressed(8448)) {
                    setState(eliminated ? 112 : 111);
                    return;
                }
                if (isKeyPressed(4)) {
                    cursor = wrap(++cursor, teamCount >> 2);
                    return;
                }
                if (isKeyPressed(64)) {
                    cursor = wrap(--cursor, teamCount >> 2);
                }
                break;
            case 128:
                setState(114);
                return;
            case 129:
                if (isKeyPressed(8448)) {
                    // menuType 0 only acts on cursor 0, which starts the 32-team cup type 4.
                    if (menuType == 0) {
                        if (cursor == 0) {
                            competition = 1;
                            division = 0;
                            cupType = 4;
                            round = 0;
                            teamCount = 32;
                            saveOrLoad(false, "cup_sav" + cupType);
                        }
                    } else if (menuType == 1) {
                        competition = 1;
                        cupType = cursor;
                        // Cup types 1 and 2 are played in division 1 and all others in division 0;
                        // the save key carries the type, e.g. "cup_sav2".
                        division = cupType != 1 && cupType != 2 ? 0 : 1;
                        round = 0;
                        saveOrLoad(false, "cup_sav" + cupType);
                    } else {
                        // The league division is 1 - cursor, so cursor 0 loads "league_sav1".
                        division = 1 - cursor;
                        round = 0;
                        teamCount = 32;
                        leagueRow = 0;
                        setupLeague();
                        saveOrLoad(false, "league_sav" + division);
                    }
                    setState(110);
                }
                if (isKeyPressed(4096)) {
                    setState(101);
                    return;
                }
                break;
            case 131:
                if (isKeyPressed(8448)) {
                    // Cursor 2 picks game mode 2; cursors 0 and 1 pick mode 6 and also serve as
                    // the side Match plays.
                    if (cursor == 2) {
                        gameMode = 2;
                    } else {
                        gameMode = 6;
                        Match.side = cursor;
                    }
                    startMode(0, 1);
                    setGameState(6);
                    return;
                }
                if (isKeyPressed(4096)) {
                    setState(101);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys are cleared on every change except one into or out of state 3, so held keys carry over
     * between it and other states. Every screen starts with cursor 0, blink 0, scrollY 130 and
     * acknowledged false; the cases below then override this for particular targets.
     */
    public static void setState(int newState) {
        if (state != 3 && newState != 3) {
            clearKeys();
        }
        acknowledged = false;
        state = newState;
        redraw = true;
        cursor = 0;
        blink = 0;
        scrollY = 130;
        if (newState == 103) {
            pickingPlayer = 0;
            // Both picks start on the last selected team.
            chosenTeams[0] = chosenTeams[1] = selectedTeam;
            selectTeam(pickingPlayer, chosenTeams[0], 0);
            return;
        }
        if (newState == 106) {
            scrollY = 148;
            return;
        }
        if (newState != 114 && newState != 126) {
            if (newState == 101) {
                cursor = menuSelection;
                training = false;
                return;
            }
            if (newState == 113) {
                // Screen 113 gets a fresh 2886-int pixel buffer each time it is entered.
                pixels = new int[2886];
                return;
            }
            if (newState == 129) {
                return;
            }
            if (newState == 110) {
                eliminated = false;
            }
        } else {
            if (competition == 1) {
                // Cup tables open on the player's own group; league tables open on leagueRow,
                // clamped so a full block of four rows fits: with 32 teams row 30 becomes 28.
                group = playerSlot >> 2;
                cursor = group;
                return;
            }
            cursor = leagueRow;
            if (cursor > teamCount - 4) {
                cursor = teamCount - 4;
                return;
            }
        }
    }

    /**
     * Correct only for value >= -size and size > 0: wrap(-1, 4) = 3 and wrap(4, 4) = 0.
     */
    private static int wrap(int value, int size) {
        return (value + size) % size;
    }

    /**
     * size is the number of entries; mask 16 moves forward and mask 1 back, both wrapping.
     */
    private static void navigate(int size) {
        if (isKeyPressed(16)) {
            cursor = wrap(++cursor, size);
            redraw = true;
            return;
        }
        if (isKeyPressed(1)) {
            cursor = wrap(--cursor, size);
            redraw = true;
        }
    }

    /**
     * Scrolls the text up 2 pixels per call inside the box from (5,60) to (171,170); screen 119
     * centres it on x = 88 and others left-align it at x = 24.
     */
    private static void drawText(String content) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(5, 60, 166, 110);
        graphics.setColor(16777215);
        scrolling = true;
        int lineCount = drawLines(content, state == 119 ? 88 : 24, scrollY, 8, 1, 0x10 | (state == 119 ? 1 : 4), 0, -1);
        scrolling = false;
        scrollY -= 2;
        // restart the scroll once the text has left the box
        if (scrollY + lineCount * 8 < 50) {
            scrollY = 170;
        }
        drawSoftKeys(-1, 7);
    }

    /**
     * Scrolls the fixture list up one pixel per call and draws only the rows whose y lies between
     * 79 and 155.
     */
    private static void drawList() {
        fixtureCount = 0;
        // Stops at the first -1 home slot or at teamCount / 2 matches: 8 for 16 teams.
        while (fixtureCount < teamCount >> 1 && fixtures[fixtureCount * 4] != -1) {
            fixtureCount++;
        }
        rowY = scrollY;
        for (int match = 0; match < fixtureCount; match++) {
            // During the cup group stage a heading precedes every two matches, with letters from
            // 65 + match / 2: matches 0 and 1 get 'A', 2 and 3 get 'B'. Each heading adds 27
            // pixels and each match 15.
            if (match % 2 == 0 && !knockoutStage && competition == 1) {
                rowY += 24;
                if (rowY > 67 + glyphHeights[1] && rowY < 167 - glyphHeights[1]) {
                    drawLabel(graphics, texts[67] + " " + (char) (65 + (match >> 1)), 10,
                            rowY + 3, 1, 0, 2);
                }
                rowY += 3;
            }
            rowY += 15;
            if (rowY > 79 && rowY < 155) {
                // The player's flag is hidden for 5 of every 10 blink steps, so it flashes.
                if (fixtures[match * 4] != chosenTeams[0] || blink % 10 < 5) {
                    drawFlag(graphics, teamOrder[fixtures[match * 4]], 10, rowY + 2);
                    drawFlagFrame(graphics, 10, rowY + 2);
                }
                drawLabel(graphics, teamNames[teamOrder[fixtures[match * 4]]], 32, rowY + 3, 1, 0, 2);
                if (fixtures[match * 4 + 1] != chosenTeams[0] || blink % 10 < 5) {
                    drawFlag(graphics, teamOrder[fixtures[match * 4 + 1]], 130, rowY + 2);
                    drawFlagFrame(graphics, 130, rowY + 2);
                }
                drawLabel(graphics, teamNames[teamOrder[fixtures[match * 4 + 1]]], 103, rowY + 3, 1, 0, 2);
                // Scores are shown only on the results screen 115; before the matches a blank
                // placeholder stands in.
                if (state == 115) {
                    drawLabel(graphics, fixtures[match * 4 + 2] + " - " + fixtures[match * 4 + 3], 78,
                            rowY + 3, 1, 1, 2);
                } else {
                    drawLabel(graphics, "    -   ", 78, rowY + 3, 1, 1, 2);
                }
            }
        }
        scrollY--;
        // Wraps back to 122 once the list has scrolled past: in knockout 8 matches give 8 * 2 * 18
        // / 2 = 144, so the wrap happens when scrollY < -62.
        if (scrollY + fixtureCount * (!knockoutStage && competition == 1 ? 3 : 2) * 18 / 2 < 82) {
            scrollY = 122;
        }
    }

    private static void drawBadge(int x, int y) {
        // The clip limits drawing to the 34x35 badge area.
        graphics.setClip(x, y, 34, 35);
        graphics.drawImage(badgeImage, x, y, 0);
    }

    private static void drawBackground(boolean skipMatch, boolean withBorder) {
        graphics.setClip(0, 0, 176, 208);
        // When the menu was opened from a match, the match view is drawn behind it unless
        // skipMatch is set.
        if (!skipMatch && fromMatch) {
            drawMatch(cameraX, cameraY);
            drawMatchOverlay();
        }
        if (withBorder && borderImage != null) {
            graphics.setClip(0, 0, 100, 208);
            // Border tiles are drawn every 2 pixels from y = 28 down, at both the left edge and x
            // = 176.
            for (int y = 28; y < 208; y += 2) {
                graphics.drawImage(borderImage, 0, y, 0);
                graphics.drawImage(borderImage, 176, y, 0);
            }
        }
    }

    private static void drawDialog(String title, String subtitle, boolean withRightKey, boolean withLeftKey) {
        drawHeader(graphics);
        drawLabel(graphics, title, 88, 1, 0, 1, 2);
        drawLabel(graphics, subtitle, 88, 18, 0, 1, 2);
        if (withRightKey) {
            // The key labels come from texts: 0 on screen 114 and 107 elsewhere for the right key,
            // 6 on screen 120 and 106 elsewhere for the left.
            drawLabel(graphics, texts[state == 114 ? 0 : 107], 171, 200, 1, 2, 3);
        }
        if (withLeftKey) {
            drawLabel(graphics, texts[state == 120 ? 6 : 106], 5, 200, 1, 0, 3);
        }
    }

    private static void drawPrompt(String title, boolean withRightKey, boolean withLeftKey) {
        drawHeader(graphics);
        drawLabel(graphics, title, 88, 1, 0, 1, 2);
        // -1 tells drawSoftKeys to leave that corner empty.
        int leftText = -1;
        int rightText = -1;
        if (withRightKey) {
            rightText = state == 114 ? 0 : 107;
        }
        if (withLeftKey) {
            leftText = state == 120 ? 6 : 106;
        }
        drawSoftKeys(leftText, rightText);
    }

    /**
     * Label indices below zero are skipped; labels sit at y = 200, the left one at x = 5 and the
     * right one at x = 171.
     */
    private static void drawSoftKeys(int leftText, int rightText) {
        if (leftText >= 0) {
            drawLabel(graphics, texts[leftText], 5, 200, 1, 0, 3);
        }
        if (rightText >= 0) {
            drawLabel(graphics, texts[rightText], 171, 200, 1, 2, 3);
        }
    }

    // draws text split at '^' into lines and returns the number of lines
    private static int drawLines(String content, int x, int y, int lineHeight, int style, int anchor, int colorIndex, int visibleLines) {
        // Screen 119 always uses anchor 1, whatever the caller passed.
        if (state == 119) {
            anchor = 1;
        }
        int length = content.length();
        int start = 0;
        int line = 0;
        graphics.setFont(font);
        while (start < length) {
            int end;
            if ((end = content.indexOf(94, start)) == -1) {
                end = length;
            }
            // Lines outside the screen are skipped, but y and the line count still advance, so the
            // result counts every line, drawn or not.
            if (y > 0 && y < 208) {
                String part = content.substring(start, end);
                if (state == 119 || state == -1) {
                    if (line == 4) {
                        part = part + versionText;
                    } else if (part.indexOf("2006 GAMELOFT") != -1) {
                        part = "\u00a9 " + part;
                    }
                    graphics.setColor(16777215);
                    if (state == 119) {
                        colorIndex = 2;
                    }
                    // lines starting with '-' are headings
                    if (part.length() != 0 && part.charAt(0) == '-') {
                        graphics.setColor(16776960);
                        if (state == 119) {
                            colorIndex = 1;
                        }
                        part = part.substring(1, part.length());
                    }
                }
                // Style 0 draws with the plain font, in black with a full-screen clip when state
                // is -1; the other styles go through drawLabel.
                if (style == 0) {
                    if (state == -1) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    graphics.drawString(part, x, y, anchor);
                } else if (visibleLines == -1) {
                    drawLabel(graphics, part, x, y, state == 113 ? 0 : 1, anchor, colorIndex);
                } else if (y >= visibleTop && y <= visibleTop + lineHeight * (visibleLines - 1)) {
                    drawLabel(graphics, part, x, y, 1, anchor, colorIndex);
                }
            }
            y += lineHeight;
            start = end + 1;
            line++;
        }
        return line;
    }

    /**
     * Does nothing until loading has begun; then it clears to white and may centre the loading
     * image at (88,104), the middle of the screen.
     */
    private static void drawLoading() {
        if (loadProgress == 0) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        fillScreen(16777215);
        if (showLoadingImage) {
            graphics.drawImage(loadingImage, 88, 104, 3);
        }
        drawProgressBar(150, loadProgress + 16, 33);
    }

    /**
     * Same white screen as drawLoading but without the image, and with a different offset for the
     * bar.
     */
    private static void drawLoadingBar() {
        if (loadProgress == 0) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        fillScreen(16777215);
        drawProgressBar(150, loadProgress, 43);
    }
}
