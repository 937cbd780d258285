/*
 * Runs the match flow and screen drawing of a Canvas-based game. It resets sides, players, scores
 * and the ball for a new match, switches sides or restarts the board after each turn, steers a
 * camera, and draws the scrolled tile map, the pitch lines and depth-sorted actors. All state is
 * shared through static fields. resetMatch and advanceTurn set Battle and PlayerState fields.
 * updatePan moves panX/panY toward a goal chosen by panIdle, panToActor or panToPoint, and
 * initBoard and drawScene then draw from panX/panY. Tiles are painted into a back buffer that
 * wraps in both axes, so drawViewport repaints only the tile strips that scrolled into view.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable
{
    public static int screenHeight = 204;
    /**
     * Subtraction binds tighter than the shifts, so with screenHeight 204 this is 187 >> 4 = 11,
     * then << 4 = 176, a whole number of 16-pixel tile rows. It is evaluated once at class
     * initialization from the value screenHeight has then. The null cast is harmless because a
     * static field is reached through its declared type, not the reference.
     */
    private static final int bufferHeight = (((GameUtil) null).screenHeight - 16 - 1 >> 4 << 4);
    /**
     * Callers read these right after panCamera as the projected x and y of the point they passed
     * in (see updatePan and drawScene).
     */
    static int elapsedTime, viewY;
    static final byte[] sizeSteps = {3, 5, 7, 10, 20};
    static int timeLimit = 3000000;
    static boolean allowModeTwo = true, allowModeFour = true;
    static byte[] pendingBytes;
    static final byte[] pattern;
    static byte[] buffer;
    static byte[][] dataBlocks;
    static int idleCount;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static Image loadingImage;
    static StringBuffer logBuffer = new StringBuffer();
    public static String message = null;
    public static long lastTickTime = 0L;
    public static boolean debugMode = false;
    public static boolean running = true;
    public static boolean redraw;
    private static Graphics canvasGraphics;
    public static boolean showStars;
    public static int nextDelay;
    private static int[] iconIndexes;
    public static byte[] indexMap;
    public static byte[] paletteMap;
    public static int tileX;
    public static int tileY;
    private static boolean finished;
    public static int targetSlot;
    static int tileOffset;
    static int panLimitY;
    static int boardX, boardY;
    static int tickTarget;
    static int startU, startV;

    /**
     * Puts both teams, the ball, the camera and the scores back to their opening state for the
     * current gameMode. The finished flag overrides the level state at the end, and the music
     * restarts only in modes 0 and 3.
     */
    private static void resetMatch()
    {
        Battle.homeTeam.sideIndex = 0;
        Battle.awayTeam.sideIndex = 1;
        // Mode 3 moves the home team onto side index 1, so both teams report side 1.
        if (gameMode == 3)
            Battle.homeTeam.sideIndex = 1;
        else if (gameMode == 2)
        {
            Battle.homeTeam.originX = startU;
            Battle.homeTeam.originY = startV;
        }
        Battle.activeSide = 0;
        Battle.homeTeam.attacking = true;
        Battle.awayTeam.attacking = false;
        // Clears gridSize entries per side; slotIndex was sized from gridSize, so the bound always
        // matches.
        for (int slot = 0; slot < gridSize; ++slot)
            slotIndex[0][slot] = slotIndex[1][slot] = 0;
        Battle.homeTeam.score = Battle.awayTeam.score = 0;
        Battle.activeEvent = Battle.queuedEvent = null;
        PlayerState.selected = null;
        PlayerState.marked[0] = PlayerState.marked[1] = null;
        PlayerState.markedFlags[0] = PlayerState.markedFlags[1] = false;
        Battle.selectedIndex = -1;
        for (int side = 0; side < 2; ++side)
            for (int k = 0; k < 11; ++k)
                Battle.teams[side].players[k].reset();

        for (int side = 0; side < 2; ++side)
            Battle.teams[side].tally = Battle.teams[side].streak = 0;
        Battle.eventActive = false;
        Battle.eventTimer = -1;
        // Mode 4 skips formation setup: the ball is placed directly and the camera snaps to it
        // before kickoffState is set to 0.
        if(gameMode == 4){
            Actor.moveBall(83968, 0);
            updatePan(true);
            Battle.kickoffState = 0;
        }else{
            if(gameMode == 2 || gameMode == 1 || gameMode == 6){
                Battle.startPhase(2, Battle.activeSide, 0, 3840);
            }else{
                Battle.resetFormation();
                Battle.kickoffState = -1;
                Battle.lastKickoffState = Battle.kickoffState;
                // direction -1 falls into the default case of panToPoint, so the camera centres
                // exactly on (567, 112) and updatePan snaps there at once.
                if(!finished){
                    panToPoint(true, 567, 112, 0, -1);
                    updatePan(true);
                    Battle.startPhase(2, Battle.activeSide, 0, 3840);
                    Actor.moveBall(0, 0);
                }
                // Every player of a side gets the same position and direction 4: home at x -256,
                // away at x 4096, both at y -102656. applyPosition(true) is called per player
                // after the fields are set.
                for(int i = 0; i < 11; i++){
                    PlayerState la;
                    (la = Battle.homeTeam.players[i]).posX = -256;
                    la.posY = -102656;
                    la.direction = 4;
                    la.applyPosition(true);
                    PlayerState la1;
                    (la1= Battle.awayTeam.players[i]).posX = 4096;
                    la1.posY = -102656;
                    la1.direction = 4;
                    la1.applyPosition(true);
                }
            }
            // With the bonus active and iconIndexes[1] equal to 7, the away team starts at 3
            // goals. Three 5-byte records are written into spriteData at offsets 0, 5 and 10. For
            // k = 1, for example, the bytes are 1, 10, 1, 20, 0.
            if (hasBonus && iconIndexes[1] == 7){
                 levelState = 1;
                 Battle.awayTeam.score = 3;
                 for (int k = 0; k < 3; ++k){
                     spriteData[k * 5 + 0] = 1;
                     spriteData[k * 5 + 1] = (byte) (11 - k);
                     spriteData[k * 5 + 2] = 1;
                     spriteData[k * 5 + 3] = (byte) (5 + 15 * k);
                     spriteData[k * 5 + 4] = 0;
                }
             }else{
                 levelState = 0;
             }
            refreshSlots();
        }

        // Runs after all the branches above, so a finished match always ends in level state 99
        // with phase 8 started at (103680, 256), whatever the mode.
        if(finished){
            levelState = 99;
            Battle.phaseTicks = 0;
            Battle.activeSide = 0;
            Battle.homeTeam.attacking = true;
            Battle.awayTeam.attacking = false;
            Actor.moveBall(103936, 256);
            updatePan(true);
            Battle.startPhase(8, Battle.activeSide, 103680, 256);
        }
        readPos = 0;
        scoreB = 0;
        ringWrapped = false;
        if (gameMode == 0 || gameMode == 3)
            playTrack(2);
    }
    static final byte[] lineHeights = {10, 5};
    static final byte[] clipWidths = {11, 4};
    static final byte[] glyphCodes = {65, 79, 85, 65, 65, 69, 69, 73, 73, 79,
                                79, 85, 85, 65, 65, 69, 79, 79, 67, 78};
    static final boolean[] glyphClipped = {true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, true,
        false, true};
    
    public static boolean barVisible = false;
    static int readPos;
    static int scoreB;
    static boolean ringWrapped;
    static int gameMode;

    /**
     * Levels 2 and 4 are due only when the scores differ, unless the matching allow flag is false,
     * in which case they are always due. Level 99 is always due and every other level never is.
     * For example, level 2 with allowModeTwo true and a 1-1 score returns false, so advanceTurn
     * swaps sides instead.
     */
    static boolean isResetDue()
    {
        boolean due = false;
        if (levelState == 2)
            due = allowModeTwo ? Battle.homeTeam.score != Battle.awayTeam.score : true;
        else if (levelState == 4)
            due = allowModeFour ? Battle.homeTeam.score != Battle.awayTeam.score : true;
        else if (levelState == 99)
            due = true;
        return due;
    }

    /**
     * Called at the end of each turn. It either rebuilds the board, moves level 4 into the final
     * phase 8 at level 99, or hands the attack to the other side and starts phase 2.
     */
    static void advanceTurn(){
        if(isResetDue()){
            initBoard();
            nextDelay = 106;
            // Saturates at 255 instead of growing without bound.
            if(idleCount < 255)
                idleCount++;
        }else{
            // A level 4 that is not yet due, meaning a draw with allowModeTwo-style checking, goes
            // to level 99. Because isResetDue treats 99 as always due, the next call rebuilds the
            // board.
            if(levelState == 4){
                levelState = 99;
                Battle.phaseTicks = 0;
                Battle.activeSide = 0;
                Battle.homeTeam.attacking = true;
                Battle.awayTeam.attacking = false;
                Battle.startPhase(8, Battle.activeSide, 103936, 256);
            }else{
                // activeSide and both attacking flags are flipped together, so they stay
                // consistent with each other.
                Battle.activeSide = 1 - Battle.activeSide;
                Battle.homeTeam.attacking = !Battle.homeTeam.attacking;
                Battle.awayTeam.attacking = !Battle.awayTeam.attacking;
                Battle.startPhase(2, Battle.activeSide, 0, 0);
                refreshSlots();
            }
        }
        // Any exception from updateTick is printed and swallowed, so the turn change above is
        // never undone.
        try{
            updateTick();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public static int fadeOffset = 0, frameStart = 0;


    static Random random = new Random();

    static int maxDistance = 365;
    static byte[] tileCache;
    static byte[] scratch;
    static int gridSize = 10;

    static int phase = 0;
    static int stateOne = 1, stateTwo = 2, stateThree = 3, stateFive = 5, stateSix = 6, stateSeven = 7, stateNine = 9;
    /**
     * Static initializers run in textual order. gridSize must stay declared above this line, or
     * these arrays are built with length 0.
     */
    static short[][] slotIndex = new short[2][gridSize];
    static byte[] spriteData = new byte[500];
    static String[] labels = new String[32];
    static boolean hasBonus;
    static int levelState;

    /**
     * Draws the current view and scene once, then resets slots 0..15 of side 0. indexMap becomes
     * the identity 0..15, and the first six paletteMap entries become -1. Both arrays must already
     * hold at least 16 and 6 entries.
     */
    static void initBoard()
    {
        setState(5);
        drawViewport(panX, panY);
        drawScene();
        redraw = true;
        for (int k = 0; k < 16; ++k)
        {
            resetSlot(0, k);
            indexMap[k] = (byte)k;
            if (k < 6)
                paletteMap[k] = -1;
        }
        tileX = 3;
        tileY = 3;
    }

    /**
     * Layer-0 actors idle first, last to first. While Battle is halted only the ball moves.
     * Otherwise teams and players tick, and the ball updates last so it sees this frame's player
     * moves.
     */
    private static void updateAll()
    {
        for (int k = Actor.count - 1; k >= 0; --k)
        {
            Actor lf;
            if ((lf = Actor.all[k]).layer == 0)
                lf.idle();
        }
        if (Battle.isHalted())
        {
            Actor.ball.update();
            return;
        }
        Battle.update();
        // In modes 1 and 4 the home team's own update is skipped.
        if (gameMode != 1 && gameMode != 4)
            Battle.homeTeam.update();
        Battle.awayTeam.update();

        if(gameMode == 4){
            Battle.awayTeam.keeper.tick();
        }else{
            // Players are ticked from index 10 down to 0. In mode 6, once eventTimer reaches 50, a
            // home player ticks only if inPlay. Away players are replaced by the away keeper alone
            // in modes 1 and 2. In mode 6 they tick only for index 0, a nonzero kickoffState, or
            // index 9 after eventTimer reaches 50.
            for(int i = 10; i >= 0; i--){
                if(gameMode != 6 || Battle.eventTimer < 50 || Battle.homeTeam.players[i].inPlay)
                    Battle.homeTeam.players[i].tick();
                if(gameMode != 2 && gameMode != 1 && (gameMode != 6 || i == 0 || Battle.kickoffState != 0 || Battle.eventTimer >= 50 && i == 9))
                    Battle.awayTeam.players[i].tick();
                else if(i == 0)
                    Battle.awayTeam.keeper.tick();
            }
        }

        Actor.ball.update();
    }


    /**
     * 0 follows the ball, carrier or receiver automatically, 1 follows panTarget, and 2 glides to
     * a fixed point set by panToPoint.
     */
    static int panMode;
    static boolean panInstant;
    static Actor panTarget;
    static boolean panFollow;
    /**
     * In mode 2, panStepX/Y are per-frame steps in 8.8 fixed point and panProgress counts frames
     * from panStartX/Y. In modes 0 and 1, updatePan reuses panStepX/Y as the per-frame limit
     * passed to clampStep.
     */
    static int panGoalX, panGoalY, panStepX, panStepY, panProgress, panStartX, panStartY;
    static boolean panStalled, panReset;
    protected static int panX, panY;
    static int panVelX, panVelY;
    /**
     * Inclusive tile column and row range that the back buffer currently holds for the view.
     */
    static int dirtyX0, dirtyY0, dirtyX1, dirtyY1;

    static void panIdle(boolean instant)
    {
        panMode = 0;
        panInstant = instant;
    }

    static void panToActor(boolean instant, Actor target, boolean follow)
    {
        panMode = 1;
        panInstant = instant;
        panTarget = target;
        panFollow = follow;
    }

    /**
     * Direction 0..7 shifts the aim by 29 or 20 pixels toward that side, and any other value
     * leaves the point as given. The goal is the point minus (88, screenHeight / 2), so the point
     * lands at the centre of the 176-pixel-wide view. The goal is then clamped to the scroll
     * limits.
     */
    static void panToPoint(boolean instant, int x, int y, int steps, int direction)
    {
        switch(direction)
        {
        default: break;
        case 0: x -= 29; y -= 20; break;
        case 1: y -= 20; break;
        case 2: x += 29; y -= 20; break;
        case 3: x += 29; break;
        case 4: x += 29; y += 20; break;
        case 5: y += 20; break;
        case 6: x -= 29; y += 20; break;
        case 7: x -= 29; break;
        }
        panMode = 2;
        panInstant = instant;
        // Steps are recomputed only when the goal changes, so repeating the same call does not
        // restart a glide already under way.
        if (panGoalX != x - 88 || panGoalY != y - (screenHeight >> 1))
        {
            panGoalX = x - 88;
            panGoalY = y - (screenHeight >> 1);
            panGoalX = clamp(panGoalX, 0, tileOffset);
            panGoalY = clamp(panGoalY, 0, panLimitY);
            x = Math.abs(panGoalX - panX);
            y = Math.abs(panGoalY - panY);
            // The longer axis moves `steps` pixels per frame, capped at its distance, and the
            // other axis is scaled to stay on the line. For example, 100 right, 50 down and steps
            // 4 give panStepX 1024 (4 px) and panStepY 1024*50/100 = 512 (2 px). If either
            // distance is 0, each axis is capped by its own distance, so the zero axis gets no
            // step.
            if (x == 0 || y == 0)
            {
                panStepX = clamp(steps, 0, x) << 8;
                panStepY = clamp(steps, 0, y) << 8;
            }
            else if (x > y)
            {
                panStepX = clamp(steps, 0, x) << 8;
                panStepY = panStepX * y / x;
            }
            else
            {
                panStepY = clamp(steps, 0, y) << 8;
                panStepX = panStepY * x / y;
            }
            if (panGoalX < panX)
                panStepX = -panStepX;
            if (panGoalY < panY)
                panStepY = -panStepY;
            panProgress = 1;
            panStartX = panX;
            panStartY = panY;
        }
    }

    /**
     * instant, or a pending panInstant, snaps the camera to its goal. Otherwise mode 2 follows its
     * precomputed line, and modes 0 and 1 ease toward the goal with clampStep. The result is
     * always clamped to the scroll range.
     */
    static void updatePan(boolean instant)
    {
        if (panInstant)
        {
            instant = true;
            panInstant = false;
        }
        if (panMode == 0)
        {
            // The carrier is followed only once it has held the ball for more than 2 ticks, or
            // outside kickoffState 0. Otherwise the camera follows a pending receiver or, failing
            // both, the ball with no lead.
            if ((PlayerState.carrier != null && (PlayerState.carrierTicks > 2 || Battle.kickoffState != 0)) || PlayerState.receiver != null)
            {
                if (PlayerState.carrier != null)
                    panTarget = PlayerState.carrier;
                else
                    panTarget = PlayerState.receiver;
                panFollow = true;
            }
            else
            {
                panTarget = Actor.ball;
                panFollow = false;
            }
        }
        if (panMode == 0 || panMode == 1)
        {
            panCamera(panTarget.posX, panTarget.posY, 0);
            panStepX = elapsedTime - panTarget.screenX;
            panStepY = viewY - panTarget.screenY;
            panGoalX = elapsedTime - 88;
            panGoalY = viewY - (screenHeight >> 1);
            // With panFollow set, panTarget is cast to PlayerState, so panToActor(…, true) must be
            // given a PlayerState. The lead offsets match those in panToPoint.
            if (panFollow) switch(((PlayerState) panTarget).direction)
            {
            default: break;
            case 0: panGoalX -= 29; panGoalY -= 20; break;
            case 1: panGoalY -= 20; break;
            case 2: panGoalX += 29; panGoalY -= 20; break;
            case 3: panGoalX += 29; break;
            case 4: panGoalX += 29; panGoalY += 20; break;
            case 5: panGoalY += 20; break;
            case 6: panGoalX -= 29; panGoalY += 20; break;
            case 7: panGoalX -= 29; break;
            }
        }
        if (instant)
        {
            // panReset makes the next drawViewport repaint the whole back buffer, because after a
            // jump the old tiles no longer match the view.
            panReset = true;
            panX = panGoalX;
            panY = panGoalY;
            panVelX = 0;
            panVelY = 0;
        }
        else
        {
            if (panMode == 2)
            {
                panStalled = false;
                // Position is start + step * frames >> 8, recomputed from the start each frame, so
                // fractional steps do not build up rounding error.
                int xx = panStartX + (panStepX * panProgress >> 8);
                int yy = panStartY + (panStepY * panProgress >> 8);
                if (passedGoal(panGoalX, panGoalY, panX, panY, xx, yy))
                {
                    panX = panGoalX;
                    panY = panGoalY;
                }
                else if (panX == panGoalX && panY == panGoalY)
                {
                    panStalled = true;
                }
                else
                {
                    panX = xx;
                    panY = yy;
                    ++panProgress;
                }
            }
            else
            {
                int xx = panGoalX - panX;
                int yy = panGoalY - panY;
                int px = clampStep(xx, panStepX);
                int py = clampStep(yy, panStepY);
                // An axis that would reverse the previous frame's motion is held still for one
                // frame. For example, panVelX 3 and px -2 give px 0. Velocity then becomes 0, so
                // the reverse move is allowed on the next frame, which damps back-and-forth
                // jitter.
                if ((panVelX > 0 && px < 0) || (panVelX < 0 && px > 0))
                    px = 0;
                if ((panVelY > 0 && py < 0) || (panVelY < 0 && py > 0))
                    py = 0;
                panX += px;
                panY += py;
                panVelX = px;
                panVelY = py;
            }
        }
        panX = clamp(panX, 0, tileOffset);
        panY = clamp(panY, 0, panLimitY);

        // Each marker position lies one pixel right of a corner of the outline drawn in
        // drawTrackLines, chosen by which band of panX the camera is in.
        if(panX < 504){
            Actor.goalMarker.screenX = 98;
            Actor.goalMarker.screenY = 496;
        }else if(panX < 1175){
            Actor.goalMarker.screenX = 913;
            Actor.goalMarker.screenY = 768;
        }else if(panX < 1847){
            Actor.goalMarker.screenX = 1440;
            Actor.goalMarker.screenY = 48;
        }else{
            Actor.goalMarker.screenX = 2256;
            Actor.goalMarker.screenY = 320;
        }
    }

    /**
     * Returns delta unchanged when it fits within |step|. Otherwise it returns |step| plus 1 (if
     * |delta| is below 16) or plus 2, with delta's sign. For example, delta 40 and step 5 give 7,
     * and delta -10 and step 3 give -4.
     */
    private static int clampStep(int delta, int step)
    {
        if (Math.abs(delta) > Math.abs(step))
            delta = (delta < 0 ? -1 : 1) * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(step));
        return delta;
    }

    /**
     * 192 pixels is 12 tile columns, enough for the up to 12 columns that a 176-wide view can
     * touch. A bufferHeight of 176 (11 rows) likewise covers the up to 11 rows of the
     * 156-pixel-high view.
     */
    private static void createBuffer(){
        backBuffer = Image.createImage(192, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Shapes are given in world coordinates. Translating by the negative view offset maps them
     * onto the screen, and the closing translate restores the origin, so the two must stay paired.
     */
    private static void drawTrackLines(int offsetX, int offsetY){
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.translate(-offsetX, -offsetY);
        canvasGraphics.drawArc(1015, 361, 320, 94, 0, 360);
        canvasGraphics.drawLine(912, 768, 2255, 320);
        canvasGraphics.drawLine(2255, 320, 1439,48);
        canvasGraphics.drawLine(1439, 48, 97, 496);
        canvasGraphics.drawLine(97, 496, 912, 768);
        canvasGraphics.drawLine(1583, 544, 768, 272);
        canvasGraphics.drawArc(896, 758, 32, 20, 18, 144);
        canvasGraphics.drawArc(1423, 38, 32, 20, 198, 144);
        canvasGraphics.drawArc(2239, 310, 32, 20, 162, 36);
        canvasGraphics.drawArc(81, 486, 32, 20, 342, 36);
        canvasGraphics.drawArc(597, 522, 200, 60, -18, 180);
        canvasGraphics.drawLine(721, 705, 935, 632);
        canvasGraphics.drawLine(935, 632, 504, 487);
        canvasGraphics.drawLine(504, 487, 288, 560);
        canvasGraphics.drawLine(608, 666, 687, 640);
        canvasGraphics.drawLine(687, 640, 480, 571);
        canvasGraphics.drawLine(480, 571, 400, 597);
        canvasGraphics.drawArc(1553, 234, 200, 60, 162, 180);
        canvasGraphics.drawLine(1629, 111, 1415, 184);
        canvasGraphics.drawLine(1415, 184, 1846, 329);
        canvasGraphics.drawLine(1846, 329, 2062, 256);
        canvasGraphics.drawLine(1742, 150, 1663, 176);
        canvasGraphics.drawLine(1663, 176, 1870, 245);
        canvasGraphics.drawLine(1870, 245, 1950, 219);
        canvasGraphics.translate(offsetX, offsetY);
    }


    /**
     * Computes the inclusive tile range under the view, paints any missing tiles into the wrapping
     * back buffer, then copies the view out of it. The copy is placed below a 16-pixel top strip
     * and is screenHeight - 48 pixels tall.
     */
    private static void drawViewport(int viewX, int viewYy)
    {
        int tx0 = viewX >> 4;
        int ty0 = viewYy >> 4;
        int tx1 = viewX + 176 >> 4;
        int ty1 = viewYy + screenHeight - 48 >> 4;
        if (panReset)
        {
            panReset = false;
            drawTiles(tx0, ty0, tx1, ty1);
            dirtyX0 = tx0;
            dirtyY0 = ty0;
            dirtyX1 = tx1;
            dirtyY1 = ty1;
        }else{
            // Only the strip that scrolled in is painted. If both edges moved left or stayed,
            // columns tx0..old left - 1 are drawn; otherwise columns old right + 1..tx1 are drawn.
            // The row pass below uses the new full column range.
            if (dirtyX0 != tx0 || dirtyX1 != tx1)
            {
                int from, to;
                if (dirtyX0 >= tx0 && dirtyX1 >= tx1)
                {
                    from = tx0;
                    to = dirtyX0 - 1;
                }
                else
                {
                    from = dirtyX1 + 1;
                    to = tx1;
                }
                drawTiles(from, ty0, to, ty1);
                dirtyX0 = tx0;
                dirtyX1 = tx1;
            }
            if (dirtyY0 != ty0 || dirtyY1 != ty1)
            {
                int from, to;
                if (dirtyY0 >= ty0 && dirtyY1 >= ty1)
                {
                    from = ty0;
                    to = dirtyY0 - 1;
                }
                else
                {
                    from = dirtyY1 + 1;
                    to = ty1;
                }
                drawTiles(tx0, from, tx1, to);
                dirtyY0 = ty0;
                dirtyY1 = ty1;
            }
        }


        // px/py and px1/py1 are the view's top-left and bottom-right corners inside the buffer. If
        // an end corner is not past its start, that axis wraps and the copy is split. For example,
        // viewX 180 gives px 180 and px1 356 % 192 = 164. A 12-pixel piece from x 180 lands at
        // screen x 0, and a 164-pixel piece from x 0 lands at x 12.
        int px = viewX % 192;
        int py = viewYy % bufferHeight;
        int px1 = (viewX + 176) % 192;
        int py1 = (viewYy + screenHeight - 48) % bufferHeight;
        if (px1 > px)
        {
            if (py1 > py)
            {
                drawRegionClip(px, py, (176), (screenHeight - 48), 0, 16);
            }
            else
            {
                drawRegionClip(px, py, (176), (screenHeight - 48 - py1), 0, 16);
                drawRegionClip(px, 0, (176), py1, 0, 16 + (screenHeight - 48 - py1));
            }
        }
        else if (py1 > py)
        {
            drawRegionClip(px, py, (176 - px1), (screenHeight - 48), 0, 16);
            drawRegionClip(0, py, px1, (screenHeight - 48), 176 - px1, 16);
        }
        else
        {
            drawRegionClip(px, py, (176 - px1), (screenHeight - 48 - py1), 0, 16);
            drawRegionClip(px, 0, (176 - px1), py1, 0, 16 + (screenHeight - 48 - py1));
            drawRegionClip(0, py, px1, (screenHeight - 48 - py1), 176 - px1, 16);
            drawRegionClip(0, 0, px1, py1, 176 - px1, 16 + (screenHeight - 48 - py1));
        }

        canvasGraphics.setClip(0, 16, 176, screenHeight-48);

        // The playfield starts 16 pixels down the screen, so shifting the offset by 16 puts world
        // lines in the same place as the tiles.
        viewYy -= 16;
        drawTrackLines(viewX, viewYy);

        // The clip is widened past the playfield so the two white bars near the bottom are not cut
        // off.
        canvasGraphics.setClip(0, 16, 176, screenHeight);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(5, screenHeight - 11 + 4, 21, 5);
        canvasGraphics.fillRect(141, screenHeight - 11 + 4, 29, 5);
    }

    // Draws map tiles into the wrap-around back buffer.
    private static void drawTiles(int col0, int row0, int col1, int row1)
    {
        // The map is 144 cells wide with 2 bytes per cell, and only the first byte is read. After
        // a row of col1 - col0 + 1 cells, srcSkip moves past the remaining 143 - col1 + col0 cells
        // to col0 of the next row.
        int srcRow = (row0 * 144 + col0) * 2;
        int srcSkip = (143 - col1 + col0) * 2;
        int dstY = ((row0 << 4) % bufferHeight);
        int dstX0 = ((col0 << 4) % 192);
        for (int row = row0; row <= row1; ++row)
        {
            int dstX = dstX0;
            for (int col = col0; col <= col1; ++col)
            {
                byte cellA = buffer[srcRow++];
                srcRow++;
                // Bits 7 and 6 of the cell byte select the flip, and the low 6 bits index a tile
                // sheet 5 tiles wide. For example, index 12 reads the tile at sheet pixel (32,
                // 32).
                int flip = Sprite.flipMode((cellA & 0x80) != 0, (cellA & 0x40) != 0);
                int cellIndex = (cellA & (byte)63);
                int srcX = (cellIndex % 5) << 4;
                int srcY = (cellIndex / 5) << 4;
                bufferGraphics.setClip(dstX, dstY, 16, 16);
                // Unflipped tiles draw the whole sheet shifted under a 16x16 clip, and flipped
                // ones go through drawRegion.
                if (flip == 0)
                    bufferGraphics.drawImage(loadingImage, dstX - srcX, dstY - srcY, 0);
                else
                    bufferGraphics.drawRegion(loadingImage, srcX, srcY, 16, 16, flip, dstX, dstY, 0);

                dstX += 16;
                if (dstX >= 192)
                    dstX -= 192;
            }
            srcRow += srcSkip;
            dstY += 16;
            if (dstY >= bufferHeight)
                dstY -= bufferHeight;
        }
    }

    /**
     * The clip is the playfield intersected with the destination rectangle. The whole back buffer
     * is drawn shifted so that its (srcX, srcY) lands at (dstX, dstY).
     */
    private static void drawRegionClip(int srcX, int srcY, int w, int h, int dstX, int dstY)
    {
        canvasGraphics.setClip(0, 16, 176, screenHeight - 16 - 32);
        canvasGraphics.clipRect(dstX, dstY, w, h);

        canvasGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);

    }

    static int starTick;
    static final short[] starX;
    static final short[] starY;
    static final byte[] starSize;
    static final byte[] starSpeed;
    static final int[] starColor;

    /**
     * nextInt() % 100 lies in -99..99, so x spans about -174..174, y a matching share of
     * screenHeight, size 1..11 and speed -1..7. Every star gets the same colour.
     */
    private static void initStars()
    {
        for (int k = 0; k < 60; ++k)
        {
            starX[k] = (short) (random.nextInt() % 100 * 176 / 100);
            starY[k] = (short) (random.nextInt() % 100 * screenHeight / 100);
            starSize[k] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            starSpeed[k] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            starColor[k] = colorOf(0, 0xFFFFFF);
        }
    }

    static boolean flashing;

    /**
     * Projects every actor not on layer 3 and draws layer-2 ones at once. The rest are inserted
     * into Actor.drawList sorted by screenY, so lower actors are drawn later and overlap higher
     * ones. After an optional bar, ball trail and flash effect, actors are animated and the frame
     * is flushed.
     */
    private static void drawScene()
    {
        resetLayers();
        Actor.drawCount = 0;
        int bestX = 0, bestY = 0;
        for (int k = 0; k < Actor.count; ++k)
        {
            Actor lf;
            if ((lf = Actor.all[k]).layer == 3)
                continue;
            lf.project(panX, panY);
            if (lf.onScreen || lf.kind == 2)
            {
                if (lf.layer == 2)
                {
                    lf.draw(canvasGraphics, panX, panY);
                    continue;
                }
                // The ball is sorted by Actor.ballScreenX/Y, lifted one pixel when shadowShift is
                // set. Its projected position is kept in bestX/bestY and restored after the loop.
                if (lf.kind == 2)
                {
                    bestX = lf.screenX;
                    bestY = lf.screenY;
                    lf.screenX = Actor.ballScreenX;
                    lf.screenY = Actor.ballScreenY;
                    if (PlayerState.shadowShift)
                        --lf.screenY;
                }
                PlayerState la;
                // In modes 1 and 2, players of a team in controlMode 1 are left out of the list
                // while their action is nonzero.
                if ((gameMode != 2 && gameMode != 1) || lf.kind != 0 || (la = (PlayerState) lf).team.controlMode != 1 || la.action == 0)
                {

                    int pos;
                    // Strict < keeps the sort stable: an actor with the same screenY goes after
                    // those already listed, so ties keep their order in Actor.all.
                    for (pos = 0; pos < Actor.drawCount && Actor.drawList[pos].screenY < lf.screenY; ++pos)
                        ;
                    for (int shift = Actor.drawCount; shift > pos; --shift)
                        Actor.drawList[shift] = Actor.drawList[shift - 1];
                    Actor.drawList[pos] = lf;
                    ++Actor.drawCount;
                }
            }
        }
        Actor.ball.screenX = bestX;
        Actor.ball.screenY = bestY;
        // Beyond x ±0x21000 (135168), the ball's order against the kind-3 actor follows
        // ballInFront() instead of screenY. Entries are shifted by one so Actor.ball sits just
        // before or just after it.
        if (Actor.ball.posX > 0x21000 || Actor.ball.posX < -0x21000)
        {
            int idxA = -1, idxB = -1;
            for (int k = 0; k < Actor.drawCount; ++k)
            {
                Actor lf;
                if ((lf = Actor.drawList[k]).kind == 3)
                    idxA = k;
                else if (lf.kind == 2)
                    idxB = k;
            }
            if (idxA != -1 && idxB != -1)
            {
                if (idxA < idxB)
                {
                    if (!Actor.ballInFront())
                    {
                        for (int k = idxB; k > idxA; --k)
                            Actor.drawList[k] = Actor.drawList[k - 1];
                        Actor.drawList[idxA] = Actor.ball;
                    }
                }
                else if (Actor.ballInFront())
                {
                    for (int k = idxB; k < idxA; ++k)
                        Actor.drawList[k] = Actor.drawList[k + 1];
                    Actor.drawList[idxA] = Actor.ball;
                }
            }
        }
        if (barVisible)
        {
            int barX = Battle.homeTeam.attacking ? 0x21000 : -135168;
            // Linear over 45 ticks of fadeOffset - frameStart: 0 gives barStartY and 45 gives
            // barEndY. The x is the same ±0x21000 line used above, picked by which side attacks.
            int barY = PlayerState.barStartY + (PlayerState.barEndY - PlayerState.barStartY) * (fadeOffset - frameStart) / 45;
            Actor.bar.setFrame(Battle.homeTeam.attacking ? 23 : 24, true);
            panCamera(barX, barY, 0);
            Actor.bar.screenX = elapsedTime;
            Actor.bar.screenY = viewY;
            Actor.bar.draw(canvasGraphics, panX, panY);
        }
        for (int k = 0; k < Actor.drawCount; ++k)
        {
            // Before drawing the ball, ghost copies are drawn at the stored trail positions with
            // frames counting down from trailLength to 1 (or from trailLength + 4 to 5). Position
            // and animation state are then restored and reprojected so the real ball draws where
            // it was.
            if (Actor.drawList[k].kind == 2 && ((Actor.trailEnabled && debugMode && PlayerState.controlled.team.sideIndex == 0) || flashing))
            {
                Actor.drawingTrail = true;
                Actor lf;
                int saveX = (lf = Actor.drawList[k]).posX;
                int saveY = lf.posY;
                int saveZ = lf.posZ;
                int saveG = lf.animFrame;
                int saveH = lf.animTime;
                for (int i = 0; i < Actor.trailLength && Actor.ballState != 7; ++i)
                {
                    int idx = i;
                    lf.posX = Actor.trailPositions[idx * Actor.trailStride];
                    lf.posY = Actor.trailPositions[idx * Actor.trailStride + 1];
                    lf.posZ = Actor.trailPositions[idx * Actor.trailStride + 2];
                    if(Actor.ballState != 9 && !flashing)
                        lf.setFrame(1 + Actor.trailLength - i - 1, true);
                    else
                        lf.setFrame(5 + Actor.trailLength - i - 1, true);
                    lf.project(panX, panY);
                    lf.draw(canvasGraphics, panX, panY);
                }
                lf.posX = saveX;
                lf.posY = saveY;
                lf.posZ = saveZ;
                lf.setFrame(0, true);
                lf.animFrame = saveG;
                lf.animTime = saveH;
                lf.project(panX, panY);
                Actor.drawingTrail = false;
            }
            Actor.drawList[k].draw(canvasGraphics, panX, panY);
        }
        if(flashing){
            Actor.effect.draw(canvasGraphics, panX, panY);
            Actor.effect.animate();
            if(Actor.effect.done)
                flashing = false;
        }
        // Every actor except those on layer 3 animates each frame, but the ball animates at a rate
        // set by its speed. With speed capped at 1024, limit is 10 - speed / 64. Only speeds of
        // 192 and up, giving limits below 8, animate at all. For example, speed 320 gives limit 5,
        // and the ball animates on every 6th call.
        if (showStars)
        {
            for (int k = 0; k < Actor.count; ++k)
            {
                Actor lf;
                if ((lf = Actor.all[k]).kind == 2)
                {
                    int speed;
                    if ((speed = Math.abs(lf.velX) + Math.abs(lf.velY) + Math.abs(lf.velZ)) > 1024)
                        speed = 1024;
                    int limit = 10 - (speed >> 6);
                    if (starTick++ >= limit && limit < 8)
                    {
                        starTick = 0;
                        lf.animate();
                    }
                }
                else
                {
                    if (lf.layer == 3)
                        continue;
                    lf.animate();
                }
            }
        }
        flushFrame();
    }

}
