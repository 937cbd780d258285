/*
 * Runs a branching story mode, its loading steps, an unlockable photo gallery and a card contest,
 * all sharing static fields on one Canvas. loadResources reads the script and picks the starting
 * line from storyChapter. handleInput advances progress, plays interludes, records choices in
 * choices and starts matches. drawStory renders the current line in a layout chosen by its
 * tag. When the story ends, the most frequent choice unlocks photo flags in photoUnlocked, which
 * drawPhotoGallery reads. handleInput must run the pending load flagged by needsReload before
 * drawStory will draw anything.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConstants extends Canvas implements Runnable {
    static int projectedX;
    static int projectedY;
    static boolean soundEnabled = true;
    static boolean shootOutAllowed = true;
    static Image backImage;
    static Image overlayTileImage;
    public static String statusText = null;
    static String lastText;
    public static int optionIndex = 0;
    public static boolean optionEnabled = true;
    public static int optionCount = 8;
    static int scrollOffset = 0;
    static int stepSize = 10;
    static int stepOffset = 0;
    static int pageSize = 8;
    /**
     * Index into scriptText of the story line being shown. handleInput advances it by one per
     * confirm press, and script indices 108 and 109 mark the end of the story.
     */
    static int progress;
    static int lineStyle = -1;
    static int scriptStart;
    /**
     * rangeStart, rangeEnd and rangeCursor describe an interlude, a run of script lines shown instead
     * of progress from rangeStart up to but not including rangeEnd. All three are -1 when none is
     * playing, and drawStory only uses rangeCursor when it is above zero.
     */
    static int rangeStart;
    static int rangeEnd;
    static int rangeCursor;
    /**
     * Filled from /string.bin by loadResources. Most lines begin with a two-character tag such as
     * ~A that drawStory strips, and '^' marks a row break.
     */
    public static String[] scriptText;
    /**
     * While set, drawStory draws nothing, and the next handleInput call reloads the script before
     * clearing it.
     */
    static boolean needsReload;
    static byte storyChapter;
    static boolean storyMatch;
    static boolean chapterRetry;
    /**
     * One choice per story slot, kept in 0..2 by the wrap-around arithmetic in handleInput.
     * Entries 0 to 6 are tallied when the story ends.
     */
    static byte[] choices;
    static int photoIndex;
    /**
     * Per-card byte records. playFixture reads byte 0 as the card's strength and keeps a 16-bit
     * running total in bytes 5 and 6, high byte first.
     */
    static byte[][] teamStats;
    static int currentRound;
    static int userSlot;
    /**
     * Flat list of four-byte records (first card, second card, first card's score, second card's
     * score), appended at candidateCount * 4.
     */
    static byte[] candidateList;
    static int candidateCount;
    static byte lastResult;
    static int cupMode;
    /**
     * Eighteen flags that the gallery reads, one per photo (0 means locked). The end of the story
     * sets them three at a time, and winning choice index owns entries index*6 to index*6+5.
     */
    static byte[] photoUnlocked;
    static byte costumeCount;
    public static int stateFrame;
    private static Graphics screenGraphics;
    public static String[] labels;
    public static int nextState;
    private static int matchLengthIndex;
    private static int[] sideSlots;
    /**
     * Horizontal position of the sliding text in story style 8. handleInput resets it to 0 on
     * every confirm press.
     */
    public static int animTime;
    private static boolean matchActive;
    /**
     * Set when the gallery photo changes, so that the next drawPhotoGallery call repaints the
     * tiles and overlay once.
     */
    private static boolean dirty;
    static long animFrame;

    /**
     * Uses the interlude cursor when one is active and progress otherwise. Every layout ends by
     * drawing labels[0] and labels[8] in the bottom right and left corners.
     */
    private static void drawStory(Graphics graphics) {
        int line = rangeCursor > 0 ? rangeCursor : progress;
        if (needsReload) {
            return;
        }
        // The two-character tag at the start of a line picks its layout.
        if (scriptText[line].startsWith("~A")) {
            lineStyle = 1;
        } else if (scriptText[line].startsWith("~B")) {
            lineStyle = 2;
        } else if (scriptText[line].startsWith("~C")) {
            lineStyle = 3;
        } else if (scriptText[line].startsWith("~M")) {
            lineStyle = 6;
        } else if (scriptText[line].startsWith("~D")) {
            lineStyle = 4;
        } else if (scriptText[line].startsWith("~E")) {
            lineStyle = 5;
        } else if (scriptText[line].startsWith("~T")) {
            lineStyle = 7;
        } else if (scriptText[line].startsWith("~F")) {
            lineStyle = 8;
        } else if (scriptText[line].startsWith("~S")) {
            lineStyle = 9;
        } else {
            lineStyle = 0;
        }
        switch (lineStyle) {
            case -1:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                {
                    // Styles 1 to 6 share a caption layout, with the tag-stripped text inside a
                    // filled box along the bottom.
                    clearScreen(0x00FFFFFF);
                    fillBox(graphics, 3, 144, 168, 50, 16768274);
                    // Only tags ~A, ~B and ~C show a portrait, using frames 0, 1 and 2 of the
                    // sheet that loadResources put in sprite slot 2.
                    if (lineStyle >= 1 && lineStyle <= 3) {
                        Assets.sprites[2].drawFrame(graphics, lineStyle - 1, 4, 14, 0);
                    }
                    drawTextBlock(scriptText[line].substring(2), 14, 151, 8, 1, 0, 2, -1);
                    break;
                }
            case 0:
                {
                    clearScreen(0x00FFFFFF);
                    // '^' separates the rows of a line
                    int rows = 1;
                    for (int pos = scriptText[line].indexOf('^', 0); pos >= 0; pos = scriptText[line]
                            .indexOf('^', pos + 1)) {
                        rows++;
                    }
                    // Untagged lines are drawn whole and centred. The block starts half the row
                    // count times 11 pixels above y 104, so three rows start at 104 - 1*11 = 93.
                    drawTextBlock(scriptText[line], 88, 104 - (rows >> 1) * 11, 11, 1, 1, 2, -1);
                    break;
                }
            case 7:
                {
                    clearScreen(0x00FFFFFF);
                    drawText(graphics, scriptText[line].substring(2), 88, 104, 0, 1, 2);
                    break;
                }
            case 8:
                {
                    clearScreen(0x00FFFFFF);
                    // ~F lines slide in. x grows by 15 per frame outside 88..128 and by 3 inside
                    // it, so from 0 it reaches 90 after six frames, creeps by 3 up to 129, then
                    // speeds up again.
                    if (animTime <= 88 || animTime > 128) {
                        animTime += 15;
                    } else {
                        animTime += 3;
                    }
                    // Inside the slow window the text is drawn with a different final drawText
                    // argument than while it moves fast.
                    if (animTime <= 128 && animTime >= 88) {
                        drawText(graphics, scriptText[line].substring(2), animTime, 93, 0, 2, 1);
                        break;
                    }
                    drawText(graphics, scriptText[line].substring(2), animTime, 93, 0, 2, 2);
                    break;
                }
            case 9:
                {
                    clearScreen(0x00FFFFFF);
                    int rows = 1;
                    for (int pos = scriptText[line].indexOf('^', 0); pos >= 0; pos = scriptText[line]
                            .indexOf('^', pos + 1)) {
                        rows++;
                    }
                    // ~S lines are a three-way choice, so the question is raised 50 pixels above
                    // the centred position to leave room for the options below.
                    drawTextBlock(scriptText[line].substring(2), 88, 104 - (rows >> 1) * 11 - 50, 11, 1, 1, 2, -1);
                    int optionBase = 0;
                    int optionY = 114;
                    // The options are the three script lines starting at optionBase, picked by
                    // which question is shown. Any other line keeps optionBase 0 and optionY 114.
                    switch (line) {
                        case 11:
                            optionBase = 110;
                            optionY = 134;
                            break;
                        case 21:
                            optionBase = 128;
                            break;
                        case 31:
                            optionBase = 134;
                            optionY = 124;
                            break;
                        case 47:
                            optionBase = 143;
                            break;
                        case 52:
                            optionBase = 152;
                            break;
                        case 58:
                            optionBase = 158;
                            optionY = 114;
                            break;
                        case 103:
                            optionBase = 167;
                            optionY = 114;
                            break;
                        default:
                            break;
                    }
                    int rowOffset = 0;
                    // rowOffset adds up each option's rows, so a multi-row option pushes the next
                    // one down by 11 pixels per row. The option matching the slot's current choice
                    // gets a black rounded bar and a different drawTextBlock argument.
                    for (int option = 0; option <= 2; option++) {
                        int optionRows = 1;
                        for (int pos = scriptText[optionBase + option].indexOf('^', 0); pos >= 0; pos = scriptText[optionBase + option]
                                .indexOf('^', pos + 1)) {
                            optionRows++;
                        }
                        if (option == choices[storyChapter]) {
                            graphics.setColor(0);
                            graphics.fillRoundRect(0, optionY - 4 + rowOffset * 11, 176, 11 * optionRows, 2, 2);
                        }
                        drawTextBlock(scriptText[optionBase + option].substring(2), 10, optionY + 11 * rowOffset, 8, 1, 0,
                                choices[storyChapter] == option ? 0 : 2, -1);
                        rowOffset += optionRows;
                    }
                    break;
                }
            default:
                break;
        }
        drawText(graphics, labels[0], 171, 201, 1, 2, 3);
        drawText(graphics, labels[8], 5, 201, 1, 0, 3);
    }

    /**
     * Loads the portrait sheet and every script line, clears any interlude and sets the start
     * line. Exceptions are printed and swallowed, which can leave scriptText null because it is
     * cleared before reading.
     */
    private static void loadResources() {
        try {
            Assets.sprites[2] = new SpriteRenderer();
            Assets.sprites[2].load("/ms.pbg");
            Assets.sprites[2].prepare(0, 0);
            scriptText = null;
            // The resource holds an unsigned 16-bit line count followed by that many strings in
            // the DataOutputStream.writeUTF format.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/string.bin"));
            int count = stream.readUnsignedShort();
            scriptText = new String[count];
            for (int i = 0; i < count; i++) {
                scriptText[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
            // -1 in all three interlude fields means none is playing, so drawStory falls back to
            // progress.
            lineStyle = 0;
            rangeStart = -1;
            rangeEnd = -1;
            rangeCursor = -1;
            // Each slot starts at a fixed line, and some start later with chapterRetry: slot 1 starts
            // at 13 normally and at 19 with chapterRetry. Slots outside 0..7 keep the previous
            // scriptStart and progress.
            switch (storyChapter) {
                case 0:
                    scriptStart = 0;
                    progress = scriptStart;
                    break;
                case 1:
                    scriptStart = chapterRetry ? 19 : 13;
                    progress = scriptStart;
                    break;
                case 2:
                    scriptStart = 23;
                    progress = scriptStart;
                    break;
                case 3:
                    scriptStart = chapterRetry ? 39 : 33;
                    progress = scriptStart;
                    break;
                case 4:
                    scriptStart = chapterRetry ? 50 : 49;
                    progress = scriptStart;
                    break;
                case 5:
                    scriptStart = chapterRetry ? 58 : 54;
                    progress = scriptStart;
                    break;
                case 6:
                    scriptStart = chapterRetry ? 97 : 65;
                    progress = scriptStart;
                    break;
                case 7:
                    scriptStart = 105;
                    progress = scriptStart;
                    break;
                default:
                    break;
            }
            // chapterRetry is used up by this one load, so the next load uses the normal start lines
            // unless it is set again.
            chapterRetry = false;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs a pending script load first. It then handles the exit key (4096) and the confirm key
     * (8448), and lets keys 0x10 and 0x01 cycle the current slot's choice even on lines that show
     * no options.
     */
    private static void handleInput() {
        if (needsReload) {
            loadResources();
            needsReload = false;
        }

        if (isKeyPressed(4096)) {
            nextState = 101;
            setScreenState(5);
        } else if (isKeyPressed(8448)) {
            // During an interlude, confirm steps through it. Once the cursor reaches rangeEnd, all
            // three fields return to -1 and the story resumes at progress, which has not moved.
            if (rangeCursor > 0) {
                rangeCursor++;
                if (rangeCursor >= rangeEnd) {
                    rangeStart = -1;
                    rangeEnd = -1;
                    rangeCursor = -1;
                }
            } else {
                int stage = -1;
                // Script index 108 ends the story and hands out rewards. Bit 0 of unlocks records that
                // costumeCount was raised (it stops at 5), and bit 1 records that photos were
                // unlocked.
                if (progress == 108) {
                    progress++;
                    int unlocks = 0;
                    if (costumeCount < 5) {
                        unlocks = 0x01;
                        costumeCount++;
                    }
                    int[] choiceCounts = {0, 0, 0};
                    int dominant = 0;
                    // The seven choices are tallied and the most frequent wins, with ties going to
                    // the lower value because the tests use a strict >. Choices 2,2,1,1,0,2,1 give
                    // counts 1,3,3, so index is 1.
                    for (int i = 0; i <= 6; i++) {
                        choiceCounts[choices[i]]++;
                    }
                    dominant = 0;
                    if (choiceCounts[1] > choiceCounts[dominant]) {
                        dominant = 1;
                    }
                    if (choiceCounts[2] > choiceCounts[dominant]) {
                        dominant = 2;
                    }
                    // The first ending won by a choice unlocks its first three photos and the
                    // second unlocks the next three. Later endings unlock nothing.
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
                    // unlocks 0 means nothing new, so the story ends at once. Otherwise a reward
                    // interlude plays first: 173 for the speed bonus, 174 for new photos, or both
                    // in a row.
                    if (unlocks == 0) {
                        storyChapter = 0;
                        syncRecordStore(true);
                        nextState = 101;
                        setScreenState(5);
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
                    syncRecordStore(true);
                } else {
                    // Past the last line (109, reached through the reward step), the next confirm
                    // saves and leaves with storyChapter reset to 0.
                    if (progress >= 109) {
                        storyChapter = 0;
                        syncRecordStore(true);
                        nextState = 101;
                        setScreenState(5);
                        return;
                    } else {
                        progress++;
                    }
                }

                switch (progress) {
                    case 12:
                        rangeStart = 113 + choices[0] * 3;
                        rangeEnd = rangeStart + 3;
                        rangeCursor = rangeStart;
                        break;
                    case 13:
                        stage = 0;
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
                        stage = 1;
                        break;
                    case 32:
                        rangeStart = 137 + choices[2];
                        rangeEnd = rangeStart + 1;
                        rangeCursor = rangeStart;
                        break;
                    case 33:
                        stage = 2;
                        break;
                    case 39:
                        rangeStart = 140;
                        rangeEnd = rangeStart + 3;
                        rangeCursor = rangeStart;
                        break;
                    case 49:
                        stage = 3;
                        break;
                    case 50:
                        rangeStart = 149 + choices[3];
                        rangeEnd = rangeStart + 1;
                        rangeCursor = rangeStart;
                        break;
                    case 54:
                        stage = 4;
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
                        stage = 5;
                        break;
                    case 65:
                        rangeStart = 164 + choices[5];
                        rangeEnd = rangeStart + 1;
                        rangeCursor = rangeStart;
                        break;
                    case 105:
                        stage = 6;
                        break;
                    case 107:
                        rangeStart = 170 + choices[6];
                        rangeEnd = rangeStart + 1;
                        rangeCursor = rangeStart;
                        break;
                }

                // Some script lines start a match against the stage's opponent.
                if (stage >= 0) {
                    storyMatch = true;
                    matchActive = true;
                    matchLengthIndex = 1;
                    cupMode = 0;

                    // Side 0 always gets choice 0 and side 1 gets stage + 1, so stage 6 faces 7.
                    // soundEnabled and shootOutAllowed are on only from stage 3 onward.
                    sideSlots[0] = 0;
                    sideSlots[1] = (stage + 1);
                    setupSide(0, sideSlots[0], 0);
                    setupSide(1, sideSlots[1], 1);
                    soundEnabled = stage >= 3;
                    shootOutAllowed = stage >= 3;
                    initColors();
                    setScreenState(6);
                }
            }
            // Restarting animTime at 0 makes a ~F line slide in again after every confirm press.
            animTime = 0;
        }
        if (isKeyPressed(0x10)) {
            choices[storyChapter] = (byte) ((choices[storyChapter] + 1) % 3);
        } else if (isKeyPressed(0x01)) {
            // Adding 3 before % keeps the result non-negative, because Java's % takes the sign of
            // the dividend: 0 steps back to (0 - 1 + 3) % 3 = 2.
            choices[storyChapter] = (byte) ((choices[storyChapter] - 1 + 3) % 3);
        }
    }

    /**
     * Does the work for the current stateFrame, then draws a load bar on a blank screen. Phase
     * 1 unloads assets, phase 2 builds the Actor.instance that the gallery later draws and loads
     * /pc.png, and phases above 13 switch to screen state 11. Any Throwable is swallowed, so a
     * failed load still shows the bar.
     */
    private static void showPendingScreen() {
        System.gc();
        try {
            if (stateFrame == 1) {
                unloadAssets();
            } else if (stateFrame == 2) {
                // The actor is pinned at 88,104, the centre of the 176 by 208 clip used below,
                // with its base position set to the same point.
                Actor.instance = null;
                Actor.instance = new Actor();
                Actor.instance.kind = 196;
                Actor.instance.data = Assets.instances[11];
                Actor.instance.layer = 1;
                Actor.instance.flipped = false;
                Actor.instance.x = 88;
                Actor.instance.y = 104;
                Actor.instance.baseX = 88;
                Actor.instance.baseY = 104;
                Actor.instance.setFrame(0, true);
                Assets.images[1] = Image.createImage("/pc.png");

            } else if (stateFrame > 7) {
                if (stateFrame <= 13) {

                } else {
                    setScreenState(11);
                }
            }
        } catch (Throwable err) {
        }
        // Phase 0 only runs the garbage collection above and leaves the screen untouched.
        if (stateFrame == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 208);
        clearScreen(0x00FFFFFF);
        drawLoadBar(150, stateFrame + 1, 8);
        if (stateFrame == 2) {
            drawLoadBar(150, stateFrame + 1, 8);
        }
    }

    /**
     * Shows one of 18 photos, stepping with key mask 8516 and leaving with 4096. A locked photo
     * shows its number and labels[102], while an unlocked one is tiled from its group's sheet with
     * the actor overlay drawn on top.
     */
    private static void drawPhotoGallery(Graphics graphics) {
        int step = 1;
        if (isKeyPressed(8516)) {
            // Holding 64 with the step key adds 17, which modulo 18 is one step back: photo 0 goes
            // to 17 and photo 5 goes to 4.
            if (isKeyPressed(64)) {
                step = 17;
            }
            photoIndex += step;
            photoIndex %= 18;
            dirty = true;
        } else if (isKeyPressed(4096)) {
            nextState = 101;
            setScreenState(5);

            // Leaving frees sprite slots 3 to 8, the actor and images[1], which covers what
            // showPendingScreen and this method created.
            for (int i = 3; i < 9; i++) {
                if (Assets.sprites[i] != null) {
                    Assets.sprites[i].release();
                    Assets.sprites[i] = null;
                }
            }
            Actor.instance = null;
            Assets.images[1] = null;
            return;
        }
        Actor.instance.setFrame(photoIndex, true);
        if (photoUnlocked[photoIndex] == 0) {
            clearScreen(0x00FFFFFF);
            drawText(graphics, "Photo " + (photoIndex + 1), 88, 104, 0, 1, 2);
            drawText(graphics, labels[102], 88, 124, 0, 1, 2);
            dirty = false;
        } else {
            // Three photos share a sheet, so photos 0..2 use /p0.pbg and photo 17 uses /p5.pbg.
            // The previous sheet is released before loading, so only one is held at a time.
            int group = photoIndex / 3;
            if (Assets.sprites[3] != null) {
                Assets.sprites[3].release();
                Assets.sprites[3] = null;
                System.gc();
            }

            Assets.sprites[3] = new SpriteRenderer();
            Assets.sprites[3].load("/p" + group + ".pbg");
            Assets.sprites[3].prepare(0, 1);
            if (dirty) {
                // Only runs when dirty. Eight frames tile the screen two across and four down at
                // 88 by 55 pixels each, so frame 5 lands at x 88, y 110.
                for (int i = 0; i < 8; i++) {
                    Assets.sprites[3].drawFrame(graphics, i, (i % 2 == 0) ? 0 : 88, (i / 2) * 55, 0);
                }
                Actor.instance.draw(graphics, 0, 0);
                dirty = false;
            }
        }
        drawButtons(8, 7);
    }

    /**
     * Returns home's result as 3 when its side scored more, 2 on a draw and 1 when it scored less; 4
     * minus a result gives away's view. If either card is userSlot, live GameState scores are
     * recorded and lastResult is reused, otherwise scores are simulated from the strengths. Every
     * path appends a record and moves both totals by opposite amounts.
     */
    private static byte playFixture(int home, int away) {
        int[] ratings;
        int averageRating;
        int strongerSide;
        int baseGoals;
        int strongerGoals;
        int weakerGoals;
        if (home == userSlot) {
            candidateList[candidateCount * 4] = (byte) home;
            candidateList[candidateCount * 4 + 1] = (byte) away;
            candidateList[candidateCount * 4 + 2] = (byte) GameState.player.score;
            candidateList[candidateCount * 4 + 3] = (byte) GameState.opponent.score;
            candidateCount++;
            // The total in bytes 5 and 6 moves by the score difference, kept in 16 bits and
            // written back high byte first. The other card moves by the opposite amount.
            short s = (short) (readShort(teamStats[home], 5) + (GameState.player.score - GameState.opponent.score));
            teamStats[home][5] = (byte) ((s & 0xFF00) >> 8);
            teamStats[home][6] = (byte) (s & 0xFF);
            short s2 = (short) (readShort(teamStats[away], 5) + (GameState.opponent.score - GameState.player.score));
            teamStats[away][5] = (byte) ((s2 & 0xFF00) >> 8);
            teamStats[away][6] = (byte) (s2 & 0xFF);
            return lastResult;
        } else if (away == userSlot) {
            candidateList[candidateCount * 4 + 1] = (byte) away;
            candidateList[candidateCount * 4] = (byte) home;
            candidateList[candidateCount * 4 + 3] = (byte) GameState.player.score;
            candidateList[candidateCount * 4 + 2] = (byte) GameState.opponent.score;
            candidateCount++;
            int goalDiff = readShort(teamStats[home], 5) + (GameState.opponent.score - GameState.player.score);
            teamStats[home][5] = (byte) ((goalDiff & 0xFF00) >> 8);
            teamStats[home][6] = (byte) (goalDiff & 0xFF);
            int otherGoalDiff = readShort(teamStats[away], 5) + (GameState.player.score - GameState.opponent.score);
            teamStats[away][5] = (byte) ((otherGoalDiff & 0xFF00) >> 8);
            teamStats[away][6] = (byte) (otherGoalDiff & 0xFF);
            return (byte) (4 - lastResult);
        }
        ratings = new int[2];
        ratings[0] = teamStats[home][0];
        ratings[1] = teamStats[away][0];
        // strongerSide points at the stronger card, or the first on a tie. Its margin over
        // averageRating, divided by 10 and at least 1, sets that side's base score, so strengths
        // 80 and 40 give averageRating 60 and baseGoals 2.
        averageRating = (ratings[0] + ratings[1]) / 2;
        strongerSide = ratings[0] >= ratings[1] ? 0 : 1;
        baseGoals = (ratings[strongerSide] - averageRating) / 10;
        if (baseGoals == 0) baseGoals = 1;
        // The offset from randomRange(-2, 2) can push the score below zero, so it is clamped at 0.
        // The weaker side's score comes from randomRange(0, 2), and when currentRound is above 2 a tie
        // goes to the stronger side.
        strongerGoals = baseGoals + randomRange(-2, 2);
        if (strongerGoals < 0) strongerGoals = 0;
        weakerGoals = randomRange(0, 2);
        if (currentRound > 2 && weakerGoals == strongerGoals) strongerGoals++;
        // The stronger card's total gains its score minus the weaker side's, and the weaker card
        // loses the same amount. The record stores scores in home, away order, so which one comes
        // first depends on which card is stronger.
        if (strongerSide == 0) {
            int goalDiff = readShort(teamStats[home], 5) + (strongerGoals - weakerGoals);
            teamStats[home][5] = (byte) ((goalDiff & 0xFF00) >> 8);
            teamStats[home][6] = (byte) (goalDiff & 0xFF);
            int otherGoalDiff = readShort(teamStats[away], 5) + (weakerGoals - strongerGoals);
            teamStats[away][5] = (byte) ((otherGoalDiff & 0xFF00) >> 8);
            teamStats[away][6] = (byte) (otherGoalDiff & 0xFF);
            candidateList[candidateCount * 4] = (byte) home;
            candidateList[candidateCount * 4 + 1] = (byte) away;
            candidateList[candidateCount * 4 + 2] = (byte) strongerGoals;
            candidateList[candidateCount * 4 + 3] = (byte) weakerGoals;
            candidateCount++;
            if (strongerGoals > weakerGoals) {
                return 3;
            } else if (strongerGoals == weakerGoals) {
                return 2;
            } else {
                return 1;
            }
        }
        int goalDiff = readShort(teamStats[away], 5) + (strongerGoals - weakerGoals);
        teamStats[away][5] = (byte) ((goalDiff & 0xFF00) >> 8);
        teamStats[away][6] = (byte) (goalDiff & 0xFF);
        int otherGoalDiff = readShort(teamStats[home], 5) + (weakerGoals - strongerGoals);
        teamStats[home][5] = (byte) ((otherGoalDiff & 0xFF00) >> 8);
        teamStats[home][6] = (byte) (otherGoalDiff & 0xFF);
        candidateList[candidateCount * 4] = (byte) home;
        candidateList[candidateCount * 4 + 1] = (byte) away;
        candidateList[candidateCount * 4 + 2] = (byte) weakerGoals;
        candidateList[candidateCount * 4 + 3] = (byte) strongerGoals;
        candidateCount++;
        if (strongerGoals > weakerGoals) {
            return 1;
        } else if (strongerGoals == weakerGoals) {
            return 2;
        } else {
            return 3;
        }
    }
}
