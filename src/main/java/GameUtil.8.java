/*
 * Runs the game's screen state machine on a Canvas. drawScreen switches on screenCode to paint
 * menus, options, tables, the replay viewer and the scrolling match result, and it reads the keys
 * for that screen in the same pass through directionPressed and isKeyHeld. Screens share static
 * state such as menuSelection, needsRedraw, animating and animTick, and they move on through
 * setScreen and setGameState. startPeriod and updateClock run the match clock: startPeriod picks a
 * real-time length and advances levelState, and updateClock turns elapsed milliseconds into game
 * minutes and seconds and ends each period through Match.triggerEvent.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas
      implements Runnable
{
    public static int screenHeight = 204;
    static byte buffer[];
    static int musicVolume;
    /**
     * Minutes of real time that a full match can last; startPeriod multiplies the chosen entry by
     * 60000 to get timeLimit in milliseconds.
     */
    static final byte timeLimitOptions[] = {3, 5, 7, 10, 20};
    /**
     * Real milliseconds that represent 90 game minutes; startPeriod overwrites it, for example
     * option 3 gives 180000.
     */
    static int timeLimit = 3000000;
    static boolean active2 = true;
    static Graphics screenGraphics;
    static StringBuffer textBuffer = new StringBuffer();
    public static String headerText = null;
    static boolean activeFlag = true;
    public static long lastUpdateTime = 0L;
    public static boolean paused2 = false;
    public static boolean running2 = true;
    /**
     * Computed once at class initialisation from the initial screenHeight of 204, giving 186;
     * later changes to screenHeight do not update it.
     */
    public static final int contentHeight = screenHeight - 18;
    public static int selectedIndex = 0;
    static int moveCount;
    static int columnCursor;
    static int rowCursor;
    static boolean isAnimating = true;
    static int phase;
    static Random random = new Random();
    static int stateOne = 1;
    static int stateTwo = 2;
    static int stateThree = 3;
    static int stateFour = 4;
    static int stateSix = 6;
    static int stateSeven = 7;
    static int stateEight = 8;
    static int stateNine = 9;
    /**
     * Per-side statistics, where index 0 is home and index 1 is away; the match result screen
     * shows entries 0 to 5 raw and turns entries 6/7 and 8/9 into percentages.
     */
    static short counters[][] = new short[2][gridSize];
    /**
     * Goal records of five bytes each, so 500 bytes hold 100 goals; this is why the result screen
     * caps its goal lines at 100.
     */
    static byte commandBuffer[] = new byte[500];
    static String itemNames[] = new String[32];
    static String labels[] = new String[2];
    static String names[][] = new String[2][16];
    /**
     * Four values per side; case 103 compares them pairwise to build advantageMask, and it
     * displays side 0's values through strings[48 + value].
     */
    static byte slotOffsets[][] = new byte[2][4];
    /**
     * Player records of 9 bytes each; the byte at offset 8 is matched against a goal record's
     * second byte to find a home scorer's name.
     */
    static byte rowData[] = new byte[288];
    private static boolean isActive2 = true;
    static boolean timerRunning;
    static byte cellColors[];
    static int currentLevel;
    static int cupMode;
    static byte roundNumber;
    static byte roundCount;
    static boolean keyDownA;
    public static int frame;
    public static boolean menuDirty;
    private static Graphics currentGraphics;
    public static String strings[];
    static int cursorSlot;
    public static int screenCode;
    private static Image buttonImage;
    private static int animTick;
    private static int menuSelection;
    private static int sequence;
    private static int pickCount;
    private static int hintSlots[];
    private static int listY;
    public static byte advantageMask;
    private static boolean flagAlt;
    private static int replayCount;
    public static String footerTexts[];
    public static boolean animating;
    public static final int menuTop;
    private static int extraOption;
    private static boolean needsRedraw;
    public static int targetSlot;
    static int levelState;
    /**
     * Milliseconds elapsed in the current period; startPeriod resets it to 0 and updateClock
     * accumulates it.
     */
    static long lastHitTime;
    static long lastTickTime;
    /**
     * Current game minute, including the offset for the second and fourth periods.
     */
    static int spriteIndex;
    /**
     * Game seconds within the current minute, from 0 to 59.
     */
    static int cursor;
    /**
     * Seconds value shown on screen; it only follows cursor in jumps of 15 or more, or at 0.
     */
    static int displayedSeconds;
    static int periodLimit;
    static boolean periodOver;
    protected static int cursorX;
    protected static int cursorY;
    static boolean panReset;

    // Paints the current screen and handles its input.
    private static void drawScreen()
    {
        // Each case paints one screen and handles its keys; the animTick increment after the
        // switch runs for every screen, including unknown codes.
        switch(screenCode)
        {
        case 3: // '\003'
        {
            if(needsRedraw)
            {
                // Redraws the menu backdrop with the image strip every frame while needsRedraw
                // stays set, and then draws four items starting at y 70.
                prepareMenu(cursorX, cursorY);
                drawMenuBackdrop();
                currentGraphics.setClip(0, 0, 100, screenHeight - 32);
                for(int y = 64; y < screenHeight - 32; y += 2)
                    currentGraphics.drawImage(buttonImage, 0, y, 0);

                drawMenu(currentGraphics, 0, 70, 4, menuSelection, 54, 10);
                needsRedraw = true;
            }
            // Phase 6 adds a header bar filled with white (RGB 16777215) behind strings[12].
            if(phase == 6)
            {
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(0, 0, 176, 16);
                drawText(currentGraphics, strings[12], 88, 3, 0, 1, 2);
            }
            handleMenuInput(4);
            drawText(currentGraphics, strings[7], 5, screenHeight - 11 + 4, 1, 0, 0);
            drawText(currentGraphics, strings[6], 171, screenHeight - 11 + 4, 1, 2, 0);
            int selection = menuSelection;
            // Item 0 and key 4096 both resume play: they clear the bottom 32-pixel strip to white
            // before switching to game state 4, so no menu pixels are left under the playfield.
            if(directionPressed(8448))
            {
                if(selection == 0)
                {
                    currentGraphics.setClip(0, 0, 176, screenHeight);
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(0, screenHeight - 32, 176, 32);
                    setGameState(4);
                    animating = false;
                    break;
                }
                if(selection == 1)
                {
                    setGameState(2);
                    setScreen(120);
                    break;
                }
                // Items 2 and 3 open the same screen 124 and differ only in extraOption, which is
                // 0 or 1.
                if(selection == 2)
                {
                    extraOption = 0;
                    setScreen(124);
                    break;
                }
                if(selection == 3)
                {
                    extraOption = 1;
                    setScreen(124);
                }
                break;
            }
            if(directionPressed(4096))
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(0, screenHeight - 32, 176, 32);
                setGameState(4);
                animating = false;
            }
            break;
        }

        case 50: // '2'
        {
            // Advances the replay once per frame before the keys are read, so a toggle of
            // isAnimating takes effect from the next step.
            stepReplay();
            if(directionPressed(256))
                isAnimating = !isAnimating;
            // The replay continues unless key 8192 is pressed, or key 256 is pressed once
            // rowCursor has reached columnCursor; either way it falls through to the exit code
            // below.
            if(!directionPressed(8192) && (rowCursor != columnCursor || !directionPressed(256)))
            {
                drawText(currentGraphics, "R", 5, 20, 0, 0, animTick % 10 < 5 ? 2 : 0);
                // Shifts drawing up 32 pixels so the control bar uses bottom-bar coordinates; the
                // translate(0, 32) further down must always undo this before the function returns.
                currentGraphics.translate(0, -32);
                // Holding or pressing key 64 or key 4 highlights the matching arrow and pauses
                // playback by clearing isAnimating.
                if(!directionPressed(64) && !isKeyHeld(64))
                {
                    currentGraphics.setColor(55551);
                } else
                {
                    currentGraphics.setColor(1555406);
                    isAnimating = false;
                }
                drawText(currentGraphics, "L", 5 + targetSlot, screenHeight - 11 + 4, 1, 0, 0);
                currentGraphics.setClip(0, 0, 176, screenHeight);
                currentGraphics.fillTriangle(20 + targetSlot, screenHeight - 11 + 4 - 2, 12 + targetSlot, screenHeight - 11 + 8 - 2, 20 + targetSlot,
                        screenHeight - 11 + 12 - 2);
                if(!directionPressed(4) && !isKeyHeld(4))
                {
                    currentGraphics.setColor(55551);
                } else
                {
                    currentGraphics.setColor(1555406);
                    isAnimating = false;
                }
                currentGraphics.fillTriangle(23 + targetSlot, screenHeight - 11 + 4 - 2, 31 + targetSlot, screenHeight - 11 + 8 - 2, 23 + targetSlot,
                        screenHeight - 11 + 12 - 2);
                drawText(currentGraphics, "R", 34 + targetSlot, screenHeight - 11 + 4, 1, 0, 0);
                // The status icon is a steady square when the replay has reached its end
                // (rowCursor equals columnCursor). Otherwise it is blinking bars while playing, or
                // a blinking triangle while paused. Each blink is visible for 5 of every 10
                // frames.
                if(rowCursor == columnCursor)
                {
                    currentGraphics.setColor(16711680);
                    currentGraphics.fillRect(55 + targetSlot, screenHeight - 11 + 2, 8, 8);
                } else
                if(isAnimating)
                {
                    if(animTick % 10 < 5)
                    {
                        currentGraphics.setColor(16711680);
                        currentGraphics.fillRect(55 + targetSlot, screenHeight - 11 + 4 - 2, 4, 8);
                        currentGraphics.fillRect(61 + targetSlot, screenHeight - 11 + 4 - 2, 4, 8);
                    }
                } else
                if(animTick % 10 < 5)
                {
                    currentGraphics.setColor(55551);
                    currentGraphics.fillTriangle(55 + targetSlot, screenHeight - 11 + 5 - 3, 61 + targetSlot, screenHeight - 11 + 9 - 3, 55 + targetSlot,
                            screenHeight - 11 + 13 - 3);
                }
                drawText(currentGraphics, "5", 45 + targetSlot, screenHeight - 11 + 4, 1, 0, 0);
                currentGraphics.translate(0, 32);
                drawText(currentGraphics, strings[81], 171, screenHeight - 11 + 4, 1, 2, 2);
                break;
            }
            // Leaving the replay restores playback and pan state, forces a full match redraw,
            // clears the bottom strip and calls endReplay, so the game resumes from a clean frame.
            isAnimating = true;
            panReset = true;
            Match.redrawAll = true;
            setGameState(4);
            currentGraphics.setClip(0, 0, 176, screenHeight);
            currentGraphics.setColor(16777215);
            currentGraphics.fillRect(0, screenHeight - 32, 176, 32);
            endReplay();
            break;
        }

        case 51: // '3'
            panReset = true;
            // Starts the replay viewer with rowCursor set to moveCount and panning reset.
            rowCursor = moveCount;
            setScreen(50);
            break;

        case 101: // 'e'
            // Plays tune 8 only on the frame where animTick is 1. menuDirty is cleared only when
            // isActive2 is set, so otherwise the tune plays again each time this screen starts.
            if(animTick == 1 && menuDirty)
            {
                playTune(8);
                if(isActive2)
                    menuDirty = false;
            }
            if(needsRedraw)
            {
                resetScreen(true, false);
                if(!animating)
                {
                    currentGraphics.setClip(0, 0, 176, screenHeight);
                    drawBorder();
                }
                drawMenu(currentGraphics, 0, 47, 8, menuSelection, 13, 10);
            }
            drawHeader(strings[0], null, false, true);
            finishFrame();
            break;

        case 103: // 'g'
        {
            if(needsRedraw)
            {
                resetScreen(true, false);
                advantageMask = 0;
                // Bits are set only when side 0's value is larger: slot 3 gives 8, slot 2 gives 2,
                // slot 1 gives 4 and slot 0 gives 1. For example, larger slots 0 and 3 give 9. The
                // bits never overlap, so += acts as a bitwise OR.
                if(pickCount > 0 && cupMode == 0)
                {
                    if(slotOffsets[0][3] > slotOffsets[1][3])
                        advantageMask = 8;
                    if(slotOffsets[0][2] > slotOffsets[1][2])
                        advantageMask += 2;
                    if(slotOffsets[0][1] > slotOffsets[1][1])
                        advantageMask += 4;
                    if(slotOffsets[0][0] > slotOffsets[1][0])
                        advantageMask++;
                }
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            // Lays out 16 entries in two columns of eight: slot / 8 picks x 10 or 95, and slot % 8
            // steps y by 15 from 36. Slot 11, for example, lands at (95, 81).
            for(int slot = 0; slot < 16; slot++)
            {
                drawEntry(currentGraphics, slot, 10 + slot / 8 * 85, 36 + slot % 8 * 15);
                drawEntryMark(currentGraphics, 10 + slot / 8 * 85, 36 + slot % 8 * 15);
            }

            drawText(currentGraphics, labels[0], cursorSlot >= 8 ? 92 : 26, 38 + cursorSlot % 8 * 15, 1, cursorSlot >= 8 ? 2 : 0, 2);
            drawText(currentGraphics, footerTexts[0], 10, 160, 1, 0, 2);
            // Shows four labelled values in a 2x2 grid, with x 10 or 50 and y 170 or 180.
            for(int line = 0; line < 4; line++)
            {
                drawText(currentGraphics, strings[42 + line], 10 + line / 2 * 40, 170 + line % 2 * 10, 1, 0, 2);
                drawText(currentGraphics, strings[48 + slotOffsets[0][line]], 33 + line / 2 * 40, 170 + line % 2 * 10, 1, 0, 3);
            }

            drawSoftKeyLabels(6, 7);
            finishFrame();
            break;
        }

        case 106: // 'j'
        {
            if(needsRedraw)
            {
                fillScreen(16777215);
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            // In cupMode 0 the hint slots index itemNames directly; otherwise they go through
            // cellColors first.
            drawText(currentGraphics, cupMode == 0 ? itemNames[hintSlots[0]] : itemNames[cellColors[hintSlots[0]]], 20, 60, 0, 1, 2);
            drawText(currentGraphics, cupMode == 0 ? itemNames[hintSlots[1]] : itemNames[cellColors[hintSlots[1]]], 120, 60, 0, 1, 2);
            drawText(currentGraphics, "" + Match.homeTeam.goals + " : " + Match.awayTeam.goals, 70,
                    60, 0, 1, 2);
            int lineCount;
            // The list has 8 fixed statistic rows plus one row per goal, capped at 100 goal rows
            // to match the capacity of commandBuffer.
            if(Match.homeTeam.goals + Match.awayTeam.goals > 100)
                lineCount = 108;
            else
                lineCount = 8 + Match.homeTeam.goals + Match.awayTeam.goals;
            // Scroll the statistics list upwards and wrap around
            listY--;
            // Once the last row has scrolled above y 88, the list restarts from y 148. With 10
            // rows, for example, it wraps when listY drops below -35.
            if(listY + lineCount * 12 + 3 < 88)
                listY = 148;
            for(int line = 0; line < lineCount; line++)
            {
                // Only rows whose y falls within 98 to 148 are drawn, which gives the scrolling
                // window.
                if(listY + line * 12 + 3 >= 98 && listY + line * 12 + 3 <= 148)
                {
                    if(line < 8)
                        drawText(currentGraphics, strings[94 + line], 70, listY + line * 12 + 3, 1, 1, 2);
                    if(line == stateSix)
                    {
                        // Shows counter 6 as a percentage of counter 7 for each side, with a zero
                        // denominator shown as 0%; 3 of 4 shows 75%. The larger value is drawn in
                        // style 3.
                        int homeRate = counters[0][stateSeven] == 0 ? 0 : 100 * counters[0][stateSix] / counters[0][stateSeven];
                        int awayRate = counters[1][stateSeven] == 0 ? 0 : 100 * counters[1][stateSix] / counters[1][stateSeven];
                        drawText(currentGraphics, "" + homeRate + '%', 30,
                                listY + line * 12 + 3, 1, 1, homeRate > awayRate ? 3 : 2);
                        drawText(currentGraphics, "" + awayRate + '%', 113,
                                listY + line * 12 + 3, 1, 1, awayRate > homeRate ? 3 : 2);
                    } else
                    if(line == 7)
                    {
                        int homeRate = counters[0][stateNine] == 0 ? 0 : 100 * counters[0][stateEight] / counters[0][stateNine];
                        int awayRate = counters[1][stateNine] == 0 ? 0 : 100 * counters[1][stateEight] / counters[1][stateNine];
                        drawText(currentGraphics, "" + homeRate + '%', 30,
                                listY + line * 12 + 3, 1, 1, homeRate > awayRate ? 3 : 2);
                        drawText(currentGraphics, "" + awayRate + '%', 113,
                                listY + line * 12 + 3, 1, 1, awayRate > homeRate ? 3 : 2);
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
                        if(commandBuffer[(line - 8) * 5] != commandBuffer[(line - 8) * 5 + 2])
                        {
                            text = text + "OG ";
                            if(commandBuffer[(line - 8) * 5 + 2] == 0)
                            {
                                // Home scorers are found by searching the 16 player records for a
                                // matching id. If none matches, no name is added.
                                for(int player = 0; player < 16; player++)
                                {
                                    if(commandBuffer[(line - 8) * 5 + 1] == rowData[player * 9 + 8])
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
                                text = text + names[1][commandBuffer[(line - 8) * 5 + 1]] + " ";
                                highlight = 1;
                            }
                        } else
                        if(commandBuffer[(line - 8) * 5] == 0)
                        {
                            for(int player = 0; player < 16; player++)
                            {
                                if(commandBuffer[(line - 8) * 5 + 1] == rowData[player * 9 + 8])
                                {
                                    text = text + names[0][player] + " ";
                                    highlight = 1;
                                    break;
                                }
                            }
                        } else
                        {
                            text = text + names[1][commandBuffer[(line - 8) * 5 + 1]] + " ";
                            highlight = 0;
                        }
                        // Offset 3 holds the minute. -1 appends strings[77], -2 appends nothing,
                        // and any other value is shown with an apostrophe, for example " 67'".
                        if(commandBuffer[(line - 8) * 5 + 3] == -1)
                            text = text + strings[77];
                        else
                        if(commandBuffer[(line - 8) * 5 + 3] != -2)
                            text = text + " " + commandBuffer[(line - 8) * 5 + 3] + "'";
                        drawText(currentGraphics, "" + text, 70, listY + line * 12 + 3, 1, 1,
                                highlight != 0 ? 3 : 2);
                    } else
                    {
                        // Rows 0 to 5 show raw counters side by side, and the larger value of each
                        // pair is drawn in style 3.
                        drawText(currentGraphics, "" + counters[0][line], 30, listY + line * 12 + 3,
                                1, 1, counters[0][line] > counters[1][line] ? 3 : 2);
                        drawText(currentGraphics, "" + counters[1][line], 110, listY + line * 12 + 3,
                                1, 1, counters[1][line] > counters[0][line] ? 3 : 2);
                    }
                }
            }

            drawHeader("MATCH", "RESULT", false, true);
            finishFrame();
            break;
        }

        case 110: // 'n'
            if(needsRedraw)
                resetScreen(true, false);
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            // On a redraw, selection 0 shows a wrapped description text. In cupMode 1 past level
            // 0, it instead draws the chosen team's entry and loads that team through loadTeam.
            if(needsRedraw)
            {
                if(menuSelection == 0)
                {
                    drawWrappedText(strings[155], 8, 47, 10, 0, 2, -1);
                } else
                if(cupMode == 1 && currentLevel != 0)
                {
                    drawEntry(currentGraphics, cellColors[hintSlots[0]], 40, 135);
                    loadTeam(0, cellColors[hintSlots[0]], 0);
                    drawText(currentGraphics, labels[0], 60, 139, 1, 0, 2);
                }
            }
            drawMenu(currentGraphics, 0, menuTop, 2, menuSelection, 59, 10);
            drawTitle(strings[60], true, true);
            finishFrame();
            break;

        case 111: // 'o'
            finishFrame();
            break;

        case 112: // 'p'
            drawProgress();
            finishFrame();
            break;

        case 113: // 'q'
            // Plays tune 8 on the frame where animTick is 1, whenever currentLevel is not 0.
            if(animTick == 1 && (currentLevel == 7 && cupMode == 1 || currentLevel != 0))
                playTune(8);
            // In cupMode 1 the trophy is shown only at level 7; otherwise it is shown at any level
            // except 0. The remaining cases show a message text instead.
            if(cupMode == 1)
            {
                if(currentLevel != 7)
                    showMessage(strings[21]);
                else
                    drawTrophy();
            } else
            if(currentLevel == 0)
                showMessage(strings[17]);
            else
                drawTrophy();
            finishFrame();
            break;

        case 114: // 'r'
            if(needsRedraw)
            {
                resetScreen(true, false);
                needsRedraw = false;
            }
            if(!animating)
            {
                fillScreen(16777215);
                currentGraphics.setClip(0, 0, 176, screenHeight);
            }
            // Levels below 3 show the table; later levels show the bracket.
            if(currentLevel < 3)
                drawTable();
            else
                drawBracket();
            // The title depends on cupMode: mode 1 uses strings[3] and mode 2 uses strings[4].
            drawTitle(strings[3 + cupMode - 1], true, true);
            finishFrame();
            break;

        case 115: // 's'
        {
            if(needsRedraw)
            {
                resetScreen(true, false);
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            drawRecords();
            drawTitle(strings[5], false, false);
            drawText(currentGraphics, strings[106], 171, screenHeight - 11 + 4, 1, 2, 3);
            finishFrame();
            break;
        }

        case 116: // 't'
            if(needsRedraw)
            {
                resetScreen(true, false);
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            drawRecords();
            drawTitle(strings[58], true, true);
            finishFrame();
            break;

        case 119: // 'w'
            if(needsRedraw)
            {
                resetScreen(true, false);
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            drawInfo(strings[114]);
            drawTitle(strings[19], false, false);
            finishFrame();
            break;

        case 120: // 'x'
        {
            // Only the first option is offered while animating, and otherwise all five. The
            // flagAlt and levelState 99 test also yields 1, so both paths produce the same count.
            int itemCount = animating ? 1 : 5;
            if(animating && (flagAlt || levelState == 99))
                itemCount = 1;
            if(needsRedraw)
            {
                if(animating)
                {
                    prepareMenu(cursorX, cursorY);
                    drawMenuBackdrop();
                    currentGraphics.setClip(0, 0, 100, screenHeight);
                    for(int y = 64; y < screenHeight - 32; y += 2)
                        currentGraphics.drawImage(buttonImage, 0, y, 0);

                    drawMenuLogo(currentGraphics);
                } else
                {
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(0, 30, 120, screenHeight);
                }
                drawMenu(currentGraphics, 0, 70, itemCount, menuSelection, 26, 10);
                needsRedraw = true;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
                drawMenu(currentGraphics, 0, 70, itemCount, menuSelection, 26, 10);
            }
            // Each option's value is drawn right of its row at y 75 + 14 * row, and the selected
            // row is pushed 8 pixels further right.
            drawText(currentGraphics, strings[91 + (isActive2 ? 0 : 1)], 93 + (menuSelection != 0 ? 0 : 8), 75, 1, 2, 2);
            if(!animating)
            {
                drawText(currentGraphics, strings[39 + musicVolume], 93 + (menuSelection != 1 ? 0 : 8), 89, 1, 2, 2);
                drawText(currentGraphics, "" + timeLimitOptions[sequence], 93 + (menuSelection != 2 ? 0 : 8), 103, 1, 2,
                        2);
                drawText(currentGraphics, strings[86 + replayCount], 93 + (menuSelection != 3 ? 0 : 8), 117, 1, 2, 2);
                drawText(currentGraphics, "" + (roundNumber + 1), 93 + (menuSelection != 4 ? 0 : 8), 131, 1,
                        2, 2);
            }
            if(!animating)
                drawTitle(strings[18], false, false);
            finishFrame();
            handleMenuInput(itemCount);
            if(directionPressed(4096))
            {
                if(animating)
                    setScreen(3);
                else
                    setScreen(101);
            } else
            if(menuSelection == 0)
            {
                // isActive2 is flipped three times when key 8448 is pressed and twice otherwise,
                // so the net effect is a single toggle only on a press.
                isActive2 = !isActive2;
                if(directionPressed(8448))
                {
                    needsRedraw = true;
                    isActive2 = !isActive2;
                }
                isActive2 = !isActive2;
            } else
            if(menuSelection == 1)
            {
                if(directionPressed(8448))
                {
                    needsRedraw = true;
                    // Cycles musicVolume through wrapIndex; the new value also selects the label
                    // strings[39 + musicVolume].
                    musicVolume = wrapIndex(++musicVolume, 3);
                }
            } else
            if(menuSelection == 2)
            {
                if(directionPressed(8448))
                {
                    needsRedraw = true;
                    // Cycles sequence, the index into timeLimitOptions that startPeriod uses when
                    // timerRunning is false.
                    sequence = wrapIndex(++sequence, 3);
                }
            } else
            if(menuSelection == 3)
            {
                if(directionPressed(8448))
                {
                    needsRedraw = true;
                    // Flips replayCount between 0 and 1, which selects strings[86] or strings[87].
                    replayCount = 1 - replayCount;
                }
            } else
            if(menuSelection == 4)
            {
                // Steps roundNumber modulo roundCount and shows it one-based. With roundCount 3, a
                // press at 2 wraps to 0, which is shown as 1.
                if(directionPressed(8448))
                    roundNumber = (byte)((roundNumber + 1) % roundCount);
                needsRedraw = true;
            }
            // In-game, the soft keys are drawn as labels; from the main menu path, the two corner
            // texts are drawn instead.
            if(false == animating)
            {
                drawSoftKeyLabels(11, 7);
                break;
            }
            drawText(currentGraphics, strings[7], 5, screenHeight - 11 + 4, 1, 0, 0);
            drawText(currentGraphics, strings[11], 171, screenHeight - 11 + 4, 1, 2, 0);
            break;
        }

        case 124: // '|'
        {
            int offset = 0;
            if(needsRedraw)
            {
                if(animating)
                {
                    prepareMenu(cursorX, cursorY);
                    drawMenuBackdrop();
                    currentGraphics.setClip(0, 0, 100, screenHeight);
                    for(int y = 64; y < screenHeight - 32; y += 2)
                        currentGraphics.drawImage(buttonImage, 0, y, 0);

                    drawMenuLogo(currentGraphics);
                } else
                {
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(0, 30, 120, screenHeight);
                }
                // While animating, the menu uses text 86; otherwise it uses text 9.
                drawMenu(currentGraphics, 0, 70, 2, menuSelection, 86, 10);
                needsRedraw = true;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
                drawMenu(currentGraphics, 0, 70, 2, menuSelection, 9, 10);
            }
            finishFrame();
            break;
        }

        case 126: // '~'
            if(needsRedraw)
            {
                resetScreen(true, false);
                needsRedraw = false;
            }
            if(!animating)
            {
                currentGraphics.setClip(0, 0, 176, screenHeight);
                drawBorder();
            }
            drawTable();
            drawTitle(strings[3], false, true);
            finishFrame();
            break;

        default:
            break;
        }
        // Counts frames on every screen; blinking uses animTick % 10, and first-frame actions test
        // for 1.
        animTick++;
    }

    private static void startPeriod()
    {
        byte options[];
        int index;
        // Without timerRunning, the menu's chosen option decides the length. Otherwise
        // hintSlots[1] equal to 7 selects 5 minutes, and anything else selects 3.
        if(!timerRunning)
        {
            options = timeLimitOptions;
            index = sequence;
        } else
        {
            options = timeLimitOptions;
            index = hintSlots[1] == 7 ? 1 : 0;
        }
        // Minutes to milliseconds: option 7, for example, gives 420000.
        timeLimit = options[index] * 60 * 1000;
        // levelState counts periods from 1. Periods 1 and 2 last 45 game minutes; later periods
        // last 15, and periods 2 and 4 display with a 45 or 15 minute offset.
        levelState++;
        lastHitTime = 0L;
        spriteIndex = levelState == 2 ? 45 : levelState == 4 ? 15 : 0;
        cursor = 0;
        periodOver = false;
        periodLimit = levelState <= 2 ? 45 : 15;
    }

    // Advances the match clock: 90 game minutes span timeLimit milliseconds.
    private static void updateClock()
    {
        // The clock only runs while Match.state is 0 and frame is not 1. In any other state,
        // lastTickTime is refreshed at the bottom, so that time is not added to the period.
        if(frame != 1 && Match.state == 0)
        {
            if(phase != 2 && phase != 6)
            {
                // levelState 99 freezes the clock entirely.
                if(levelState == 99)
                    return;
                if(!periodOver)
                {
                    long now = System.currentTimeMillis();
                    // Accumulates real time since the last tick, then maps it so that timeLimit
                    // milliseconds equal 5400 game seconds. With timeLimit 180000, 90000 ms gives
                    // 2700 seconds, which is minute 45, second 0.
                    lastHitTime += now - lastTickTime;
                    lastTickTime = now;
                    cursor = (int)(5400L * lastHitTime / timeLimit);
                    spriteIndex = cursor / 60;
                    cursor %= 60;
                }
                // The check runs before the period offset is added, so it compares minutes within
                // the current period against periodLimit.
                if(spriteIndex >= periodLimit)
                {
                    int canEnd = 0;
                    // A ball x within ±67584 allows the period to end through event 9. Otherwise
                    // periodOver stays true, stopping the elapsed-time count while the clock is
                    // held at the limit until a later frame allows the end.
                    if(Actor.ball.x <= 67584 && Actor.ball.x >= -67584)
                        canEnd = 1;
                    else
                    if(Actor.ball.x > 67584)
                    {
                        if(Match.state != 0 && Match.state == 3 && !Match.teams[Match.activeTeam].mirrored)
                            canEnd = 1;
                    } else
                    if(Actor.ball.x < -67584 && Match.state != 0 && Match.state == 3 && Match.teams[Match.activeTeam].mirrored)
                    {
                        canEnd = 1;
                    }
                    if(canEnd != 0)
                    {
                        Match.triggerEvent(9, Match.ballOwner, Actor.ball.x, Actor.ball.y);
                        periodOver = false;
                    } else
                    {
                        periodOver = true;
                    }
                    // Pins the display to the exact limit, for example 45:00, instead of any
                    // overshoot.
                    spriteIndex = periodLimit;
                    cursor = 0;
                }
                if(levelState == 2)
                    spriteIndex += 45;
                else
                if(levelState == 4)
                    spriteIndex += 15;
                // displayedSeconds changes only on a jump of more than 14 seconds in either
                // direction, or at 0. From 0, for example, it moves to 15 and then 30, so the
                // clock shows quarter-minute steps.
                if(cursor > displayedSeconds + 14 || cursor == 0 || cursor + 14 < displayedSeconds)
                    displayedSeconds = cursor;
                return;
            }
            return;
        }
        lastTickTime = System.currentTimeMillis();
    }

}
