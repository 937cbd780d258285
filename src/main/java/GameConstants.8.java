/*
 * Runs a two-sided turn-based board match on a canvas. It resets state for each level, decides
 * when a round ends and passes the turn to the other side, steps every actor each frame, and moves
 * a camera that follows a piece, the cursor or a scripted point. It draws a scrolling tiled
 * background and then depth-sorted sprites. Almost all state sits in static fields shared with
 * GameState, Character and Actor, so the methods change globals rather than return results. Per
 * frame, updateCamera places the camera, updateViewport repaints only newly exposed tiles into a
 * wrapping 192x224 back buffer and copies the 176x208 view to the screen, and drawSprites layers
 * actors on top.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameConstants extends Canvas implements Runnable {
    /**
     * Tile map read by drawTiles: two bytes per cell (ground, overlay) and 144 cells per map row;
     * the top two bits of each byte carry flip flags.
     */
    static byte[] pitchTileMap;
    /**
     * Receives the x result of toIso and is read right after each toIso call; projectedY receives
     * the y result the same way.
     */
    static int projectedX;
    static int projectedY;
    static int skillLevel;
    static int timeLimit = 3000000;
    static boolean soundEnabled = true;
    static boolean shootOutAllowed = true;
    static Image backImage;
    /**
     * Graphics of the wrapping back buffer; drawTiles paints into it and drawClipped copies from
     * backImage.
     */
    static Graphics backGraphics;
    /**
     * Ground tile sheet, laid out 5 tiles of 16 px per row; overlayTileImage holds overlays laid out 8
     * per row.
     */
    static Image groundTileImage;
    static Image overlayTileImage;
    public static String statusText = null;
    static StringBuffer textBuffer = new StringBuffer();
    public static boolean flashing = false;
    public static boolean hintsEnabled = true;
    static final byte[] glyphHeights = {10, 5};
    static final byte[] letterSpacing = {0, 1};
    static final byte[] accentRows = {0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 4, 3, 4, 3, 4, 5, 3};
    static final boolean[] accentAbove = {true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, false, true};
    /**
     * Used with aimMarkerOrigin to interpolate the marker's y in drawSprites: (barOffset - aimMarkerOrigin) runs
     * from 0 to 45.
     */
    public static int barOffset = 0;
    public static boolean aimMarkerForward = true;
    public static int aimMarkerOrigin = 8;
    /**
     * When true, drawSprites draws the marker actor on the active side's edge.
     */
    public static boolean aimBarsShown = false;
    static short[] replayRing;
    static int replayTail;
    static int replayHead;
    static boolean replayHasRecords;
    /**
     * Selects per-mode behaviour in resetMatch and updateAll; the code tests the values 0 to 6.
     */
    static int gameMode;
    static int colorADimmed = 0;
    static boolean blinkState;
    static Random rng = new Random();
    static int formationCount = 0;
    static byte[] formationData;
    static int statCount = 10;
    static int statShots = 0;
    static int statShotsOnTarget = 1;
    static int statCorners = 2;
    static int statFreeKicks = 3;
    static int statFouls = 4;
    static int statPassesCompleted = 6;
    static int statPassesTried = 7;
    static int statTacklesWon = 8;
    static int statTacklesTried = 9;
    /**
     * One row per side, statCount entries each, cleared to zero by resetMatch.
     */
    static short[][] counters = new short[2][statCount];
    /**
     * Holds 5-byte records; resetMatch pre-fills three of them for the special scenario.
     */
    static byte[] eventBuffer = new byte[500];
    static byte[] database;
    static String[] teamCodes = new String[32];
    static String[] teamNames = new String[2];
    static String[][] names = new String[2][16];
    static boolean needsReload;
    static boolean storyMatch;
    static final byte[] bracketOffsets;
    static final short[] bitValues;
    /**
     * Counts finished rounds in endPeriod and saturates at 255.
     */
    static int matchesPlayed;
    static byte[] stateData;
    public static int stateFrame;
    public static boolean menuTunePending;
    public static int lineSpacing;
    private static Graphics screenGraphics;
    public static boolean sceneAnimating;
    static boolean painting;
    static int barTarget;
    static int barWidth;
    static boolean hovering;
    static final int[] bitmaskTable;
    static int[] decodeBuffer;
    public static int nextState;
    public static int mainMenuChoice;
    private static int[] sideSlots;
    static boolean bonusFlag;
    public static byte[] shuffleOrder;
    public static boolean spriteOffsetX;
    public static byte[] substitutedPlayers;
    public static int substitutionsLeft;
    public static int substitutionsLeftShown;
    static int loadingSuffixLeft;
    static int loadingSuffixRight;
    public static int shutterStep;
    public static int colorI;
    public static byte cursorKind;
    public static int colorAccum;
    public static int bubbleSize;
    public static short[][] boardCells2;
    private static boolean training;
    public static String[] hintTexts;
    public static boolean matchPaused;
    public static int markerRef;
    /**
     * Round-kind code checked by isMatchOver: 2 and 4 end on unequal scores or a cleared flag, and
     * 99 always ends.
     */
    static int matchPeriod;
    static int clockMinutes;
    static int clockSeconds;
    static int boardLeft;
    static int boardTop;
    static int cameraMaxX;
    static int cameraMaxY;
    /**
     * Top-left of the 176x208 view in board pixels, kept within 0..cameraMaxX and 0..cameraMaxY.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Last per-frame camera step on each axis; updateCamera refuses to reverse direction relative
     * to it.
     */
    static int lastPanX;
    static int lastPanY;
    /**
     * Camera mode: 0 follows the controlled, tracked or cursor actor, 1 follows panTarget, and 2
     * glides to a fixed point.
     */
    static int panMode;
    /**
     * One-shot request, set by the panTo methods, that makes the next updateCamera snap
     * instead of easing.
     */
    static boolean snapPending;
    static Actor panTarget;
    /**
     * When true, the camera leads the target by its stance; the target must then be a Character,
     * because updateCamera casts it.
     */
    static boolean leadByFacing;
    /**
     * Camera destination (view top-left) that updateCamera moves toward; panGoalY is the y part.
     */
    static int panGoalX;
    static int panGoalY;
    /**
     * Per-axis camera speed. In glide mode it is a velocity with 8 fraction bits, signed toward
     * the destination.
     */
    static int panRateX;
    static int panRateY;
    /**
     * Glide step count starting at 1; glideStartX and glideStartY store the glide's start position.
     */
    static int glideFrames;
    static int glideStartX;
    static int glideStartY;
    /**
     * Set once the glide has reached its destination.
     */
    static boolean panArrived;
    /**
     * Makes the next updateViewport redraw every visible tile instead of only the newly exposed
     * strips.
     */
    static boolean fullRedraw;
    /**
     * Tile range that is currently valid in the back buffer, inclusive on both ends.
     */
    static int drawMinX;
    static int drawMinY;
    static int drawMaxX;
    static int drawMaxY;
    /**
     * Per-particle arrays written for indices 0 to 59 by initParticles.
     */
    static final short[] particleX;
    static final short[] particleY;
    static final byte[] byteSeqA;
    static final byte[] byteSeqB;
    static final int[] particleColor;
    /**
     * Frame counter that throttles how often the role-2 actor animates in drawSprites.
     */
    static int frameSkip;
    /**
     * While set, the message actor plays and the role-2 actor's trail is drawn; it clears when the
     * message finishes.
     */
    static boolean replaying;

    /**
     * Puts sides, board rows, targets and pieces back to a start state, then picks a start path by
     * gameMode. Mode 4 only frames the board. Modes 1, 2 and 6 configure phase 2 directly. Other
     * modes reset the round, optionally pan and configure, and line the pieces up. Every non-4
     * path ends in startNextRound, and training afterwards forces matchPeriod to 99, so the
     * next isMatchOver reports the round finished.
     */
    private static void resetMatch() {
        GameState.sideA.facing = 0;
        GameState.sideB.facing = 1;
        // By default side A faces 0 and side B faces 1; mode 3 makes both face 1, and mode 2
        // anchors side A at the board's left and top.
        if(gameMode == 3) {
            GameState.sideA.facing = 1;
        } else if(gameMode == 2) {
            GameState.sideA.originX = boardLeft;
            GameState.sideA.originY = boardTop;
        }

        GameState.activeSide = 0;
        GameState.sideA.active = true;
        GameState.sideB.active = false;
        for(int i = 0; i < statCount; ++i) {
            counters[0][i] = 0;
            counters[1][i] = 0;
        }

        GameState.sideA.score = 0;
        GameState.sideB.score = 0;
        GameState.pendingA = null;
        GameState.pendingB = null;
        Character.currentTarget = null;
        Character.sideTargets[0] = null;
        Character.sideTargets[1] = null;
        Character.sideFlags[0] = false;
        Character.sideFlags[1] = false;
        GameState.selected = -1;

        int side;
        int pieceIndex;
        // Each side is taken to hold 11 pieces; the bound is a literal, not the array length.
        for(side = 0; side < 2; ++side) {
            for(pieceIndex = 0; pieceIndex < 11; ++pieceIndex) {
                GameState.sides[side].pieces[pieceIndex].reset();
            }
        }

        for(side = 0; side < 2; ++side) {
            GameState.sides[side].goalX = 0;
            GameState.sides[side].goalY = 0;
        }

        GameState.flagB = false;
        GameState.roundTimer = -1;
        // Mode 4 frames a fixed board position and snaps the camera there, leaving mode 0 without
        // starting a round.
        if(gameMode == 4) {
            Actor.setBoardFrame(83968, 0);
            updateCamera(true);
            GameState.mode = 0;
        } else {
            if(gameMode == 2 || gameMode == 1 || gameMode == 6) {
                GameState.configure(2, GameState.activeSide, 0, 3840);
            } else {
                GameState.resetRound();
                GameState.mode = -1;
                GameState.prevMode = GameState.mode;
                if(!training) {
                    // Sets up a glide toward (567, 112) with no side offset, and
                    // updateCamera(true) snaps to it at once: the view lands at 479, 8 before
                    // clamping.
                    panToPoint(true, 567, 112, 0, -1);
                    updateCamera(true);
                    GameState.configure(2, GameState.activeSide, 0, 3840);
                    Actor.setBoardFrame(0, 0);
                }

                // line both teams up at their starting positions
                for(pieceIndex = 0; pieceIndex < 11; ++pieceIndex) {
                    Character piece;
                    (piece = GameState.sideA.pieces[pieceIndex]).worldX = -256;
                    piece.worldY = -102656;
                    piece.stance = 4;
                    piece.refresh(true);
                    Character mirror;
                    (mirror = GameState.sideB.pieces[pieceIndex]).worldX = 4096;
                    mirror.worldY = -102656;
                    mirror.stance = 4;
                    mirror.refresh(true);
                }
            }

            // In this scenario side B starts on 3 points and record i gets the bytes 1, 11-i, 1,
            // 5+15i, 0; for i = 2 that is 1, 9, 1, 35, 0.
            if(storyMatch && sideSlots[1] == 7) {
                matchPeriod = 1;
                GameState.sideB.score = 3;

                for(pieceIndex = 0; pieceIndex < 3; ++pieceIndex) {
                    eventBuffer[pieceIndex * 5 + 0] = 1;
                    eventBuffer[pieceIndex * 5 + 1] = (byte) (11 - pieceIndex);
                    eventBuffer[pieceIndex * 5 + 2] = 1;
                    eventBuffer[pieceIndex * 5 + 3] = (byte) (5 + 15 * pieceIndex);
                    eventBuffer[pieceIndex * 5 + 4] = 0;
                }
            } else {
                matchPeriod = 0;
            }

            startNextRound();
        }

        // Runs after startNextRound, so its settings overwrite the round that was just started and
        // give side A phase 8.
        if(training) {
            matchPeriod = 99;
            GameState.phase = 0;
            GameState.activeSide = 0;
            GameState.sideA.active = true;
            GameState.sideB.active = false;
            Actor.setBoardFrame(103936, 256);
            updateCamera(true);
            GameState.configure(8, GameState.activeSide, 103680, 256);
        }

        replayTail = 0;
        replayHead = 0;
        replayHasRecords = false;
        // Sound 5 plays only in modes 0 and 3.
        if(gameMode == 0 || gameMode == 3) {
            playSound(5);
        }

    }

    /**
     * Switches to screen state 5 and paints the background and sprites once at the current camera.
     * It then resets 16 rank slots: each is randomized and shuffleOrder gets the identity order
     * 0..15. Only the first six substitutedPlayers entries are cleared to -1, and bidding starts with level
     * and maximum both at 3.
     */
    static void leaveMatch() {
        setScreenState(5);
        updateViewport(cameraX, cameraY);
        drawSprites();
        menuTunePending = true;

        for(int i = 0; i < 16; ++i) {
            randomizeSlot(0, i);
            shuffleOrder[i] = (byte) i;
            if(i < 6) {
                substitutedPlayers[i] = -1;
            }
        }

        substitutionsLeft = 3;
        substitutionsLeftShown = 3;
    }

    /**
     * Round code 2 ends when soundEnabled is false or the scores differ, code 4 does the same with
     * shootOutAllowed, and 99 always ends; any other code never ends the round here. For example, code
     * 2 with scores 1-1 and soundEnabled true is not over.
     */
    static boolean isMatchOver() {
        boolean done = false;
        if(matchPeriod == 2) {
            done = !soundEnabled || GameState.sideA.score != GameState.sideB.score;
        } else if(matchPeriod == 4) {
            done = !shootOutAllowed || GameState.sideA.score != GameState.sideB.score;
        } else if(matchPeriod == 99) {
            done = true;
        }

        return done;
    }

    /**
     * Has three outcomes. A finished round prepares the results, sets nextState 106 and counts the
     * round. An open round of kind 4 turns into kind 99 and gives side A phase 8. Otherwise the
     * turn passes to the other side and a new round starts. stopCurrent runs in every case; any
     * exception from it is printed and swallowed, so the turn change stays in place.
     */
    static void endPeriod() {
        if(isMatchOver()) {
            leaveMatch();
            nextState = 106;
            if(matchesPlayed < 255) {
                ++matchesPlayed;
            }
        } else if(matchPeriod == 4) {
            matchPeriod = 99;
            GameState.phase = 0;
            GameState.activeSide = 0;
            GameState.sideA.active = true;
            GameState.sideB.active = false;
            GameState.configure(8, GameState.activeSide, 103936, 256);
        } else {
            // 1 - activeSide toggles between 0 and 1. The active flags are inverted rather than
            // set, so they stay opposite only if they were opposite before.
            GameState.activeSide = 1 - GameState.activeSide;
            GameState.sideA.active = !GameState.sideA.active;
            GameState.sideB.active = !GameState.sideB.active;
            GameState.configure(2, GameState.activeSide, 0, 0);
            startNextRound();
        }

        try {
            stopCurrent();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * One game tick. It finishes kind-0 actors and ticks all characters; then, unless the game is
     * done, it updates state and refreshes and steps the pieces. Cursor input is flushed every
     * frame, even when the game is done.
     */
    private static void updateAll() {
        // Walks the actor list from the last entry down to index 0.
        for(int i = Actor.actorCount - 1; i >= 0; --i) {
            Actor actor;
            if((actor = Actor.actors[i]).kind == 0) {
                actor.finish();
            }
        }

        Character.tickAll();
        if(!GameState.isDone()) {
            GameState.update();
            // Side A is not refreshed in modes 1 and 4.
            if(gameMode != 1 && gameMode != 4) {
                GameState.sideA.refreshSide();
            }

            GameState.sideB.refreshSide();
            if(gameMode == 4) {
                GameState.sideB.extraPiece.step();
            } else {
                // Pieces step from index 10 down to 0. In mode 6 a side A piece steps only while
                // roundTimer is below 50 or while it is in play.
                for(int i = 10; i >= 0; --i) {
                    if(gameMode != 6 || GameState.roundTimer < 50 || GameState.sideA.pieces[i].inPlay) {
                        GameState.sideA.pieces[i].step();
                    }

                    // Side B's pieces never step in modes 1 and 2; there extraPiece steps once, on
                    // the pass with i == 0. In mode 6 only piece 0 steps, unless GameState.mode is
                    // non-zero, and piece 9 joins once roundTimer reaches 50.
                    if(gameMode != 2 && gameMode != 1 && (gameMode != 6 || i == 0 || GameState.mode != 0 || GameState.roundTimer >= 50 && i == 9)) {
                        GameState.sideB.pieces[i].step();
                    } else if(i == 0) {
                        GameState.sideB.extraPiece.step();
                    }
                }
            }
        }

        Actor.cursorActor.flushInput();
    }

    /**
     * Switches to auto-follow; passing true makes the next updateCamera snap.
     */
    static void panToBall(boolean instant) {
        panMode = 0;
        snapPending = instant;
    }

    /**
     * Follows the given actor; follow enables the stance look-ahead, which needs a Character.
     */
    static void panToActor(boolean instant, Actor target, boolean follow) {
        panMode = 1;
        snapPending = instant;
        panTarget = target;
        leadByFacing = follow;
    }

    /**
     * Starts a glide to a fixed point. Sides 0 to 7 shift the point 29 px on x and 20 px on y in
     * the same pattern as the look-ahead; any other side leaves it unchanged. The point becomes a
     * view top-left by subtracting 88 and 104, half of 176x208, and is clamped. If that
     * destination is unchanged, the running glide continues untouched.
     */
    static void panToPoint(boolean instant, int x, int y, int speed, int direction) {
        switch(direction) {
            case 0:
                x -= 29;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 29;
                y -= 20;
                break;
            case 3:
                x += 29;
                break;
            case 4:
                x += 29;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 29;
                y += 20;
                break;
            case 7:
                x -= 29;
        }

        panMode = 2;
        snapPending = instant;
        if(panGoalX != x - 88 || panGoalY != y - 104) {
            panGoalX = x - 88;
            panGoalY = y - 104;
            panGoalX = clamp(panGoalX, 0, cameraMaxX);
            panGoalY = clamp(panGoalY, 0, cameraMaxY);
            int dx = Math.abs(panGoalX - cameraX);
            int dy = Math.abs(panGoalY - cameraY);
            // split the speed so both axes arrive at the same time
            if(dx != 0 && dy != 0) {
                if(dx > dy) {
                    panRateX = clamp(speed, 0, dx) << 8;
                    panRateY = panRateX * dy / dx;
                } else {
                    panRateY = clamp(speed, 0, dy) << 8;
                    panRateX = panRateY * dx / dy;
                }
            } else {
                panRateX = clamp(speed, 0, dx) << 8;
                panRateY = clamp(speed, 0, dy) << 8;
            }

            if(panGoalX < cameraX) {
                panRateX = -panRateX;
            }

            if(panGoalY < cameraY) {
                panRateY = -panRateY;
            }

            // The position at step n is recomputed from the start as start + (velocity * n >> 8),
            // so rounding does not build up over the glide.
            glideFrames = 1;
            glideStartX = cameraX;
            glideStartY = cameraY;
        }
    }

    /**
     * Moves the camera one frame. In mode 0 the target is the controlled piece once it has been
     * held more than 2 ticks or play is past mode 0; failing that it is the tracked piece, and
     * then the cursor actor. Modes 0 and 1 set the destination from the target's projected
     * position, centred in the view. A forced call snaps; otherwise mode 2 takes one glide step
     * and modes 0 and 1 ease through clampStep. Last, the camera is clamped and cameraActor is
     * placed by horizontal band.
     */
    static void updateCamera(boolean force) {
        // A pending request from a panTo method forces one snap and is consumed here.
        if(snapPending) {
            force = true;
            snapPending = false;
        }

        if(panMode == 0) {
            if(Character.controlledPiece != null && (Character.controlTicks > 2 || GameState.mode != 0) || Character.trackedPiece != null) {
                if(Character.controlledPiece != null) {
                    panTarget = Character.controlledPiece;
                } else {
                    panTarget = Character.trackedPiece;
                }

                leadByFacing = true;
            } else {
                panTarget = Actor.cursorActor;
                leadByFacing = false;
            }
        }

        if(panMode == 0 || panMode == 1) {
            toIso(panTarget.worldX, panTarget.worldY, 0);
            // The gap between the projected position and the actor's screenX/screenY becomes the
            // per-axis speed that clampStep uses below.
            panRateX = projectedX - panTarget.screenX;
            panRateY = projectedY - panTarget.screenY;
            panGoalX = projectedX - 88;
            panGoalY = projectedY - 104;
            if(leadByFacing) {
                // look ahead in the direction the followed piece is facing
                switch(((Character) panTarget).stance) {
                    case 0:
                        panGoalX -= 29;
                        panGoalY -= 20;
                        break;
                    case 1:
                        panGoalY -= 20;
                        break;
                    case 2:
                        panGoalX += 29;
                        panGoalY -= 20;
                        break;
                    case 3:
                        panGoalX += 29;
                        break;
                    case 4:
                        panGoalX += 29;
                        panGoalY += 20;
                        break;
                    case 5:
                        panGoalY += 20;
                        break;
                    case 6:
                        panGoalX -= 29;
                        panGoalY += 20;
                        break;
                    case 7:
                        panGoalX -= 29;
                }
            }
        }

        int tx;
        int ty;
        // A snap resets the step history and asks for a full tile redraw, because the view may
        // have jumped arbitrarily far.
        if(force) {
            fullRedraw = true;
            cameraX = panGoalX;
            cameraY = panGoalY;
            lastPanX = 0;
            lastPanY = 0;
        } else {
            if(panMode == 2) {
                panArrived = false;
                tx = glideStartX + (panRateX * glideFrames >> 8);
                ty = glideStartY + (panRateY * glideFrames >> 8);
                // When onOppositeSides reports true for the destination, the current camera and
                // the next glide point, the camera is put on the destination instead of taking the
                // step.
                if(onOppositeSides(panGoalX, panGoalY, cameraX, cameraY, tx, ty)) {
                    cameraX = panGoalX;
                    cameraY = panGoalY;
                } else if(cameraX == panGoalX && cameraY == panGoalY) {
                    panArrived = true;
                } else {
                    cameraX = tx;
                    cameraY = ty;
                    ++glideFrames;
                }
            } else {
                // Easing moves each axis by the remaining distance, limited by clampStep to about
                // the speed.
                tx = panGoalX - cameraX;
                ty = panGoalY - cameraY;
                int stepX = clampStep(tx, panRateX);
                int stepY = clampStep(ty, panRateY);
                // never reverse direction within a single step
                if(lastPanX > 0 && stepX < 0 || lastPanX < 0 && stepX > 0) {
                    stepX = 0;
                }

                if(lastPanY > 0 && stepY < 0 || lastPanY < 0 && stepY > 0) {
                    stepY = 0;
                }

                cameraX += stepX;
                cameraY += stepY;
                lastPanX = stepX;
                lastPanY = stepY;
            }
        }

        // After clamping, the thresholds 504, 1175 and 1847 split cameraX into four bands, and
        // each band puts cameraActor at a fixed position.
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);
        if(cameraX < 504) {
            Actor.cameraActor.screenX = 98;
            Actor.cameraActor.screenY = 496;
        } else if(cameraX < 1175) {
            Actor.cameraActor.screenX = 913;
            Actor.cameraActor.screenY = 768;
        } else if(cameraX < 1847) {
            Actor.cameraActor.screenX = 1440;
            Actor.cameraActor.screenY = 48;
        } else {
            Actor.cameraActor.screenX = 2256;
            Actor.cameraActor.screenY = 320;
        }

    }

    /**
     * Returns delta unchanged when it fits within |speed|. Otherwise it returns |speed| + 2 (or +
     * 1 when |delta| is below 16) with delta's sign. Example: delta -40 and speed 10 give -12;
     * delta 5 gives 5.
     */
    private static int clampStep(int delta, int speed) {
        if(Math.abs(delta) > Math.abs(speed)) {
            delta = (delta < 0?-1:1) * ((Math.abs(delta) < 16?1:2) + Math.abs(speed));
        }

        return delta;
    }

    /**
     * 192x224 is 12x14 tiles of 16 px, enough for an unaligned 176x208 view; the modulo arithmetic
     * in updateViewport and drawTiles relies on these sizes.
     */
    private static void createBuffer() {
        backImage = Image.createImage(192, 224);
        backGraphics = backImage.getGraphics();
    }

    /**
     * Brings the back buffer up to date for a view at (x, y) and copies the view to the screen.
     * For x = 40 the visible tile columns are 40>>4 = 2 through 216>>4 = 13.
     */
    private static void updateViewport(int x, int y) {
        int tileX0 = x >> 4;
        int tileY0 = y >> 4;
        int tileX1 = x + 176 >> 4;
        int tileY1 = y + 208 >> 4;
        int clipX;
        int clipY;
        if(fullRedraw) {
            fullRedraw = false;
            drawTiles(tileX0, tileY0, tileX1, tileY1);
            drawMinX = tileX0;
            drawMinY = tileY0;
            drawMaxX = tileX1;
            drawMaxY = tileY1;
        } else {
            // only redraw the tile columns and rows that scrolled into view
            int from;
            int to;
            // A shifted range redraws only the new strip: a move left draws tileX0..drawMinX-1,
            // and a move right draws drawMaxX+1..tileX1. From 2..13 to 3..14 this draws column 14.
            if(drawMinX != tileX0 || drawMaxX != tileX1) {
                if(drawMinX >= tileX0 && drawMaxX >= tileX1) {
                    from = tileX0;
                    to = drawMinX - 1;
                } else {
                    from = drawMaxX + 1;
                    to = tileX1;
                }

                drawTiles(from, tileY0, to, tileY1);
                drawMinX = tileX0;
                drawMaxX = tileX1;
            }

            if(drawMinY != tileY0 || drawMaxY != tileY1) {
                if(drawMinY >= tileY0 && drawMaxY >= tileY1) {
                    from = tileY0;
                    to = drawMinY - 1;
                } else {
                    from = drawMaxY + 1;
                    to = tileY1;
                }

                drawTiles(tileX0, from, tileX1, to);
                drawMinY = tileY0;
                drawMaxY = tileY1;
            }
        }

        // the back buffer wraps around, so the visible area may span up to four pieces
        clipX = x % 192;
        clipY = y % 224;
        int clipEndX = (x + 176) % 192;

        int clipEndY = (y + 208) % 224;
        if(clipEndX > clipX) {
            if(clipEndY > clipY) {
                drawClipped(clipX, clipY, 176, 208, 0, 0);
            } else {
                drawClipped(clipX, clipY, 176, 208 - clipEndY, 0, 0);
                drawClipped(clipX, 0, 176, clipEndY, 0, 208 - clipEndY);
            }
        } else if(clipEndY > clipY) {
            drawClipped(clipX, clipY, 176 - clipEndX, 208, 0, 0);
            drawClipped(0, clipY, clipEndX, 208, 176 - clipEndX, 0);
        } else {
            drawClipped(clipX, clipY, 176 - clipEndX, 208 - clipEndY, 0, 0);
            drawClipped(clipX, 0, 176 - clipEndX, clipEndY, 0, 208 - clipEndY);
            drawClipped(0, clipY, clipEndX, 208 - clipEndY, 176 - clipEndX, 0);
            drawClipped(0, 0, clipEndX, clipEndY, 176 - clipEndX, 208 - clipEndY);
        }

        // Resets the clip to the full view so later sprite drawing is not cut to the last piece.
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Paints the inclusive tile rectangle into the back buffer. offset points at the first cell's
     * byte pair. rowSkip jumps from past the last drawn cell to the next row's first cell: for
     * columns 2..13 it skips 132 cells, which is 264 bytes.
     */
    private static void drawTiles(int tileX0, int tileY0, int tileX1, int tileY1) {
        int offset = (tileY0 * 144 + tileX0) * 2;
        int rowSkip = (143 - tileX1 + tileX0) * 2;

        int destX;
        int destY;
        // Destinations wrap modulo the buffer size, so a given map tile always lands at the same
        // buffer position and earlier work stays valid.
        for(destY = (tileY0 << 4) % 224; tileY0 <= tileY1; ++tileY0) {
            destX = (tileX0 << 4) % 192;

            for(int col = tileX0; col <= tileX1; ++col) {
                // each cell: a ground tile byte and an overlay tile byte (-1 for none), top bits are flip flags
                byte groundCell = pitchTileMap[offset++];
                byte overlayCell = pitchTileMap[offset++];
                int attr1 = SpriteSheet.combineFlags((groundCell & 128) != 0, (groundCell & 64) != 0);
                byte idx;
                // The low 6 bits index a sheet 5 tiles wide; index 12 gives column 2, row 2, which
                // is source (32, 32). Overlays use a sheet 8 tiles wide.
                int srcX = (idx = (byte) (groundCell & 63)) % 5 << 4;
                int srcY = idx / 5 << 4;
                backGraphics.setClip(destX, destY, 16, 16);
                // Unflipped tiles are drawn with drawImage, offset under a 16x16 clip; only
                // flipped tiles need drawRegion with a transform.
                if(attr1 == 0) {
                    backGraphics.drawImage(groundTileImage, destX - srcX, destY - srcY, 0);
                } else {
                    backGraphics.drawRegion(groundTileImage, srcX, srcY, 16, 16, attr1, destX, destY, 0);
                }

                if(overlayCell != -1) {
                    int attr2 = SpriteSheet.combineFlags((overlayCell & 128) != 0, (overlayCell & 64) != 0);
                    byte idx2;
                    int srcX2 = (idx2 = (byte) (overlayCell & 63)) % 8 << 4;
                    int srcY2 = idx2 / 8 << 4;
                    if(attr2 == 0) {
                        backGraphics.drawImage(overlayTileImage, destX - srcX2, destY - srcY2, 0);
                    } else {
                        backGraphics.drawRegion(overlayTileImage, srcX2, srcY2, 16, 16, attr2, destX, destY, 0);
                    }
                }

                destX += 16;
                if(destX >= 192) {
                    destX -= 192;
                }
            }

            offset += rowSkip;
            destY += 16;
            if(destY >= 224) {
                destY -= 224;
            }
        }

    }

    /**
     * Copies a w x h area of the back buffer at (srcX, srcY) to screen (dstX, dstY) by offsetting
     * the whole image under a clip. The clip is reset first so clips from earlier pieces do not
     * stack.
     */
    private static void drawClipped(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(dstX, dstY, w, h);
        screenGraphics.drawImage(backImage, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Fills the 60 particle slots. Positions are scaled from rng.nextInt() % 100 against the
     * 176x208 screen; two byte parameters are based at 6 and 3, and a fourth value comes from
     * randomRange.
     */
    private static void initParticles() {
        for(int i = 0; i < 60; ++i) {
            particleX[i] = (short) (rng.nextInt() % 100 * 176 / 100);
            particleY[i] = (short) (rng.nextInt() % 100 * 208 / 100);
            byteSeqA[i] = (byte) (6 + rng.nextInt() % 100 * 6 / 100);
            byteSeqB[i] = (byte) (3 + rng.nextInt() % 100 * 5 / 100);
            particleColor[i] = randomRange(0, 16777215);
        }

    }

    /**
     * Draws actors between beginRecord and finishRecord. Kind-3 actors are skipped, and kind-2
     * actors are drawn at once, under the rest. Other visible actors, and the role-2 actor even
     * when hidden, are insertion-sorted by screenY so lower ones draw later. The role-2 actor is
     * drawn at spriteBaseX/Y, one row higher in compact mode.
     */
    private static void drawSprites() {
        beginRecord();
        Actor.sortedCount = 0;
        int savedX = 0;
        int savedY = 0;

        int i;
        Actor actor;
        int offset;
        // collect visible actors, sorted by screen y
        for(i = 0; i < Actor.actorCount; ++i) {
            if((actor = Actor.actors[i]).kind != 3) {
                actor.locate(cameraX, cameraY);
                if(actor.visible || actor.role == 2) {
                    if(actor.kind == 2) {
                        actor.draw(screenGraphics, cameraX, cameraY);
                    } else {
                        if(actor.role == 2) {
                            savedX = actor.screenX;
                            savedY = actor.screenY;
                            actor.screenX = Actor.spriteBaseX;
                            actor.screenY = Actor.spriteBaseY;
                            if(Character.compact) {
                                --actor.screenY;
                            }
                        }

                        Character piece;
                        // In modes 1 and 2, role-0 characters whose owner has controlType 1 and
                        // whose variant is non-zero are left out of the draw list.
                        if((gameMode == 2 || gameMode == 1) && actor.role == 0 && (piece = (Character) actor).owner.controlType == 1 && piece.variant != 0) {
                            ;
                        } else {
                            // Finds the first entry with screenY not below the new actor's, so a
                            // new actor goes before equal entries.
                            for(offset = 0; offset < Actor.sortedCount && Actor.sorted[offset].screenY < actor.screenY; ++offset) {
                                ;
                            }

                            for(int shift = Actor.sortedCount; shift > offset; --shift) {
                                Actor.sorted[shift] = Actor.sorted[shift - 1];
                            }

                            Actor.sorted[offset] = actor;
                            ++Actor.sortedCount;
                        }
                    }
                }
            }
        }

        // cursorActor receives the screen position saved from the role-2 actor; it stays 0, 0 if
        // no role-2 actor was found.
        Actor.cursorActor.screenX = savedX;
        Actor.cursorActor.screenY = savedY;
        // Far out on x, the cursor is reordered against the role-3 actor. The role-2 entry is
        // removed and cursorActor is inserted at the role-3 slot. When the flipped state and the
        // list order disagree, it ends up drawn just before the role-3 actor when not flipped, and
        // just after it when flipped.
        if(Actor.cursorActor.worldX > 135168 || Actor.cursorActor.worldX < -135168) {
            savedX = -1;
            savedY = -1;

            for(i = 0; i < Actor.sortedCount; ++i) {
                if((actor = Actor.sorted[i]).role == 3) {
                    savedX = i;
                } else if(actor.role == 2) {
                    savedY = i;
                }
            }

            if(savedX != -1 && savedY != -1) {
                if(savedX < savedY) {
                    if(!Actor.isFlipped()) {
                        for(i = savedY; i > savedX; --i) {
                            Actor.sorted[i] = Actor.sorted[i - 1];
                        }

                        Actor.sorted[savedX] = Actor.cursorActor;
                    }
                } else if(Actor.isFlipped()) {
                    for(i = savedY; i < savedX; ++i) {
                        Actor.sorted[i] = Actor.sorted[i + 1];
                    }

                    Actor.sorted[savedX] = Actor.cursorActor;
                }
            }
        }

        if(aimBarsShown) {
            offset = GameState.sideA.active?135168:-135168;
            // barOffset - aimMarkerOrigin of 0 gives markerStartY and 45 gives markerEndY; x is +135168
            // or -135168 by the active side.
            int targetY = Character.markerStartY + (Character.markerEndY - Character.markerStartY) * (barOffset - aimMarkerOrigin) / 45;
            Actor.markerActor.setAnimation(GameState.sideA.active?23:24, true);
            toIso(offset, targetY, 0);
            Actor.markerActor.screenX = projectedX;
            Actor.markerActor.screenY = projectedY;
            Actor.markerActor.draw(screenGraphics, cameraX, cameraY);
        }

        for(i = 0; i < Actor.sortedCount; ++i) {
            // The trail is drawn while recording and flashing with the active piece's owner facing
            // 0, or while replaying is set.
            if(Actor.sorted[i].role == 2 && (Actor.recording && flashing && Character.activePiece.owner.facing == 0 || replaying)) {
                // draw the recorded trail before the actor itself
                Actor.drawingGhost = true;
                int savedWorldX = (actor = Actor.sorted[i]).worldX;
                int savedWorldY = actor.worldY;
                int savedWorldZ = actor.worldZ;
                savedX = actor.animFrame;
                savedY = actor.animTimer;
                int frame = 0;

                // Each ghost record holds x, y, z at ghostStride spacing. Animations count down:
                // with 3 ghosts the frames get 3, 2, 1, or 7, 6, 5 in ghost mode 9 or during
                // replaying. Ghost mode 7 draws no trail.
                while(frame < Actor.ghostCount && Actor.ghostMode != 7) {
                    offset = frame;
                    actor.worldX = Actor.ghostBuf[offset * Actor.ghostStride];
                    actor.worldY = Actor.ghostBuf[offset * Actor.ghostStride + 1];
                    actor.worldZ = Actor.ghostBuf[offset * Actor.ghostStride + 2];
                    if(Actor.ghostMode == 9 || replaying) {
                        actor.setAnimation(5 + Actor.ghostCount - frame - 1, true);
                    } else {
                        actor.setAnimation(1 + Actor.ghostCount - frame - 1, true);
                    }

                    actor.locate(cameraX, cameraY);
                    actor.draw(screenGraphics, cameraX, cameraY);
                    ++frame;
                }

                // Restores position and animation state so drawing the trail leaves the actor
                // unchanged.
                actor.worldX = savedWorldX;
                actor.worldY = savedWorldY;
                actor.worldZ = savedWorldZ;
                actor.setAnimation(0, true);
                actor.animFrame = savedX;
                actor.animTimer = savedY;
                actor.locate(cameraX, cameraY);
                Actor.drawingGhost = false;
            }

            Actor.sorted[i].draw(screenGraphics, cameraX, cameraY);
        }

        if(replaying) {
            Actor.messageActor.draw(screenGraphics, cameraX, cameraY);
            Actor.messageActor.animateStep();
            if(Actor.messageActor.done) {
                replaying = false;
            }
        }

        int speed;
        // The role-2 actor animates every (offset+1)th frame, where offset = 10 - speed/64 and
        // speed is capped at 1024. Speed 512 gives offset 2, every third frame; 1024 gives every
        // frame; below 192 offset is 8 or more and it never animates here.
        if(sceneAnimating) {
            for(i = 0; i < Actor.actorCount; ++i) {
                if((actor = Actor.actors[i]).role == 2) {
                    // faster movement animates more often
                    if((speed = Math.abs(actor.vx) + Math.abs(actor.vy) + Math.abs(actor.vz)) > 1024) {
                        speed = 1024;
                    }

                    offset = 10 - (speed >> 6);
                    if(frameSkip++ >= offset && offset < 8) {
                        frameSkip = 0;
                        actor.animateStep();
                    }
                } else if(actor.kind != 3) {
                    actor.animateStep();
                }
            }
        }

        finishRecord();
    }
}
