/**
 * Drives every footballer frame by frame. update() runs once per frame for each player: it reads
 * keys through handleInput() for the focused player, applies marking, then dispatches on phase,
 * and in phases 0 and 1 on the queued command. Orders such as walkTo, moveToPointNow, steer,
 * passTo, crossTo, shoot, tackle and slide only store a command, destination and moveType, and
 * update() acts on them once facing equals desiredFacing and the animation has ended or loops.
 * Static fields hold state shared by all players: the possession chain (ballCarrier,
 * previousCarrier, formerCarrier, dribbler), per-team receivers and one-two runners, the focused
 * player, key-charge state, and the scratch vector stepX/stepY that the direction helpers write
 * and callers must read straight away. Possession changes go through gainBall and loseBall, and
 * kicks leave the foot on a contact animation frame in updateKick.
 */
final class Player extends Car {
    boolean ready;
    /**
     * Per-team entry, indexed by team.teamIndex, for the player running for a one-two return.
     * While it is set, passTo aims at this player's current position. gainBall clears it when the
     * runner himself receives or when a player who is not the team's receiver does, and
     * setKickDirection also clears it.
     */
    static Player[] oneTwoRunners = new Player[2];
    /**
     * x position the runner had when startOneTwoRun began his run.
     */
    static int[] oneTwoStartX = new int[2];
    /**
     * Per-team request for a one-two. It is set by a quick tap of key 256, or for a computer team
     * half of the time after a forward ground pass. update() turns it into a run by the passer
     * while his pass animation plays.
     */
    static boolean[] oneTwoRequested = new boolean[2];
    /**
     * Output of findPassTarget: the chosen point and the receiver slot, or -1 when the point is
     * only a blind spot along a direction.
     */
    static int passTargetX;
    static int passTargetY;
    static int passTargetSlot;
    /**
     * Forces setAnim to restart the animation. It is set when the keeper's sprite or the mirror
     * flag changes and before turn animations, and cleared after each setAction that reaches
     * setAnim.
     */
    boolean stateChanged;
    /**
     * Current action code. setAction maps it to an animation index and a direction frame, and many
     * checks test it to see which move is running.
     */
    int action;
    /**
     * Value that update() switches on: 0 and 1 stand or move, 2, 3 and 4 are the pass, cross and
     * shot kicks started from commands 2-4, 5 tackle, 6 slide, 7 dive, 8 keeper holding, 9 fallen,
     * 10 delayed run, 11 scripted, 12 getting up.
     */
    int phase;
    /**
     * Queued order run by update() in phases 0 and 1 once the player is ready: 0 stop, 1 move, 2
     * pass, 3 cross, 4 shot, 5 tackle, 6 slide, 7 dive, 8 hold, 11 scripted.
     */
    int command;
    /**
     * One of the eight directions from directionOf. turnStep moves it towards desiredFacing by at
     * most two steps per call, or four for a half turn.
     */
    int facing;
    protected int desiredFacing;
    /**
     * Target of the current command. It is normally a point, but for moveType 4 and 5 steer stores
     * a direction in destX, and decideAction reads it that way.
     */
    int destX;
    int destY;
    /**
     * Sub-kind of the command. For command 1 it selects a case in decideAction; for passes it is
     * the receiver slot; for crosses and shots it is the height passed to Car.launch; for command
     * 11 it is the scripted kind.
     */
    int moveType;
    /**
     * 16 is the neutral actionCode; 17 means marking markedSlot, and 18 and 20 are set below as
     * input states.
     */
    int actionCode = 16;
    /**
     * Index into otherTeam.actors that update() covers while actionCode is 17.
     */
    int markedSlot;
    /**
     * Kick queued while the ball is not held, -1 for none: 2 pass, 3 cross, 4 shot.
     * executePendingKick plays it when the ball is taken.
     */
    int pendingKick;
    /**
     * Direction to turn to on receiving, -1 for none. takeBall turns towards it before taking
     * control.
     */
    int kickDirection;
    /**
     * Kick target used by executePendingKick for computer teams (team.computer other than 0),
     * stored by queuePass.
     */
    int sendX;
    int sendY;
    /**
     * Set by a quick tap of a direction key. takeBall turns it into sprinting once the ball is
     * collected.
     */
    boolean sprintLatched;
    /**
     * True for the one player per team held in controllers[], the receiver that runToMeetBall
     * moves through controlStage 1 to 4. controlTimer counts his frames in that role.
     */
    boolean controlled;
    static Player[] controllers = new Player[2];
    int controlStage;
    int controlTimer;
    boolean firstTouch;
    /**
     * Set by takeControl when Match.isOffside reports the new receiver. If he then receives,
     * gainBall starts set piece mode 6; any other receiver clears it.
     */
    static Player offsidePlayer;
    /**
     * Player who last knocked the ball loose by tackle or slide. takeBall credits him with
     * activity and a tackles-won stat when his own team collects it, then clears it.
     */
    static Player lastKicker = null;
    /**
     * Miss roll made once in startTackle and read by every resolveTackle call during that tackle.
     */
    static boolean tackleMissed;
    /**
     * Scratch result of stepInDirection, directionTo and their scaled forms. Each call overwrites
     * it, so callers read it before calling another helper.
     */
    static int stepX;
    static int stepY;
    /**
     * Vertical aim range filled by computeShotRange and read by shoot.
     */
    static int rangeMin;
    static int rangeMax;
    boolean userControlled;
    /**
     * The single player the user steers. setFocus moves it and clearFocus drops it.
     */
    static Player focusPlayer;
    /**
     * Key being charged: 5 pass, 2 cross, 3 shot, 4 short steer with the ball, 0 none. chargeLevel
     * counts up while the key is held, and its value sets the kick's length or height on release.
     */
    static int chargeMode;
    static int chargeLevel;
    /**
     * Last direction the user held, kept after release so a carrier can keep steering briefly in
     * chargeMode 4.
     */
    static int pendingDirection;
    /**
     * 0 normal, 1 push the ball ahead and chase it through kickAhead, 2 keep the ball at the foot.
     */
    int controlMode = 0;
    boolean sprinting;
    /**
     * Kick target, and receiver or height, frozen from destX/destY/moveType by startKick, so later
     * orders cannot change the kick that updateKick releases.
     */
    int pendingX;
    int pendingY;
    int pendingMode;
    /**
     * Ball height when the kick began. updateKick lowers the ball from it for actions 13 and 47.
     */
    int savedHeight;
    boolean hasBall;
    /**
     * Possession chain. ballCarrier holds the ball now, previousCarrier held it last,
     * formerCarrier is updated only when an outfield player loses it, and dribbler pushed the ball
     * ahead and is chasing it.
     */
    static Player ballCarrier;
    static Player previousCarrier;
    static Player dribbler;
    static Player formerCarrier;
    /**
     * Frames the current carrier has held the ball. gainBall starts it at 3 instead of 0 when a
     * dribble was under way.
     */
    static int possessionTime;
    /**
     * Frames since the ball was lost, counted only in previousCarrier's own update(). Several
     * checks wait for it to reach 3.
     */
    static int looseTime;
    Match team;
    Match otherTeam;
    /**
     * Index 0-10 in team.actors. Slot 0 gets the keeper behaviour: dives, catches, holding and the
     * second sprite sheet.
     */
    int slot;
    int plannedCoverSlot;
    /**
     * Raised by 2 for shots, saves and tackles that win the ball, and by 1 for completed passes.
     */
    protected int activityCount;
    int animTick;
    /**
     * Movement speeds derived from stat1 in applyModifiers: speedLow for carrying, speedSlow for
     * side-steps, speedFast for sprints, speedFastLow for sprinting with the ball.
     */
    int speed;
    int speedLow;
    int speedSlow;
    int speedFast;
    int speedFastLow;
    /**
     * Set to 4 + 4·stat4. It scales how long fallDown keeps a player down after tackles and kicks.
     */
    int animSpeed;
    int leeway;
    int reach;
    /**
     * Direction and distance from this player to the ball. updateKick rewrites both when it pulls
     * the ball back, and other players' values are read by findPassTarget and resolveCollisions.
     */
    int directionToBall;
    int distance;
    /**
     * Set when resolveCollisions pushes this player. decideAction then keeps the current velocity
     * instead of recomputing it.
     */
    boolean forceMove;
    /**
     * Stats as they were before the last applyModifiers, so restoreStats can reapply from them.
     */
    int savedStat3;
    int savedStat4;
    int savedStat1;
    int savedStat2;
    int stat3;
    int stat4;
    int stat1;
    int stat2;
    /**
     * Ball position a dive aims at when nobody carries the ball; startDive uses the live ball
     * position otherwise.
     */
    static int diveTargetX;
    static int diveTargetY;
    static int diveTargetZ;
    /**
     * Frames spent in the current dive, reset by startDive and counted by updateDive.
     */
    static int diveTicks;
    /**
     * Dive kind from startDive: -2 forced from a tackle, -1 default, 2 close, 3 low with a step, 4
     * high. updateDive only tries a catch when it is -1 or more.
     */
    static int diveMode;
    /**
     * Set while the keeper's catch animation from catchBall plays and cleared when it ends in
     * update().
     */
    protected static boolean catchingBall;
    int formationX;
    int nextAiState;
    int formationY;
    int formationLine;
    int zoneBackX;
    int zoneFrontX;
    int zoneX;
    int zoneY;
    /**
     * AI state. findPassTarget counts the run targets of states 2 and 3, resolveCollisions looks
     * for state 7, and decideAction speeds up keeper state 103.
     */
    int aiState;
    int tileX;
    int tileY;
    int planTileX;
    int planTileY;
    int targetTileX;
    int targetTileY;
    int coverSlot;
    /**
     * Set when a point move gets within arrivalRadius. isReady and runToMeetBall wait for it, and
     * every new move order clears it.
     */
    boolean arrived;
    /**
     * Asks the next decideAction to recompute velocity towards the destination. Every new move
     * order sets it and it is cleared once used.
     */
    boolean needsRedirect;
    /**
     * Distance within which a point move counts as arrived. decideAction derives it from the
     * chosen speed.
     */
    int arrivalRadius;
    /**
     * Engine.frameTicks before which isReady stays false. waitFor sets it and new orders reset it
     * to 0.
     */
    long waitUntil;
    /**
     * End of a delayed run in phase 10, set by delayRun.
     */
    long delayUntil;
    /**
     * Time before which a fallen or getting-up player stays down, set by fallDown.
     */
    long idleUntil;

    // Marks this player as the one calling for the ball and starts a run.
    private void startOneTwoRun() {
        // Records this player as the team's runner, so passTo aims at his position while the entry
        // stands.
        oneTwoRunners[team.teamIndex] = this;
        oneTwoStartX[team.teamIndex] = m_posX;
        ready = true;
        command = 1;
        phase = 1;
        // Marks the animation as ended, so update() in phase 1 acts on command 1 in the next frame
        // without waiting for the current action.
        animEnded = true;
        desiredFacing = team.relativeDir(2);
        facing = team.relativeDir(2);
    }

    /**
     * Turns command 1 into movement for this frame. Point moves first test for arrival. Each
     * moveType case then picks a speed and fills stepX/stepY through a direction helper. The
     * velocity is then renormalised by Engine.speedScale, the facing follows the velocity outside
     * open play, and a carrier either pushes the ball on or keeps it at his feet.
     */
    private void decideAction() {
        if (moveType == 0 || moveType == 1 || moveType == 2 || moveType == 8) {
            if (phase != 1) {
                // Outside phase 1 the radius drops to 512. During a run it keeps the value the
                // previous frame's scaling left.
                arrivalRadius = 512;
            }
            if (Engine.approxLength(destX - m_posX, destY - m_posY) <= arrivalRadius) {
                arrived = true;
                m_posX = destX;
                m_posY = destY;
            }
            // A computer-run carrier also counts as arrived as soon as his next step would take
            // him further from the destination. For example, 300 from the point with a velocity
            // pointing away from it ends the move at once instead of stepping past.
            if (!arrived && !userControlled && hasBall) {
                arrived = Engine.approxLength(destX - (m_posX + m_velX), destY - (m_posY + m_velY)) > Engine.approxLength(destX - m_posX, destY - m_posY);
            }
            if (arrived) {
                // Arriving from a sprint move (moveType 8) also ends the sprint.
                if (moveType == 8) {
                    controlMode = 0;
                    sprinting = false;
                }
                // The player flagged dribbler keeps running even after arriving.
                if (this != dribbler) {
                    stopMoving();
                    return;
                }
            }
        }
        // -1 marks that no case chose a speed. The renormalising step below is then skipped and
        // the existing velocity stays.
        int desiredSpeed = -1;
        switch (moveType) {
            case 0:
                // Velocity is recomputed only when an order asked for it and no collision push set
                // forceMove. Otherwise the velocity from the previous frame carries on.
                if (needsRedirect && !forceMove) {
                    desiredSpeed = hasBall ? speedLow : speed;
                    if (desiredSpeed == speedLow) {
                        // A carrier with stat2 and stat1 both at 3 switches to push-ahead control
                        // (controlMode 1), except in Engine.gameMode 6.
                        controlMode = stat2 == 3 && stat1 == 3 && Engine.gameMode != 6 ? 1 : 0;
                    }
                    directionTo(desiredSpeed, destX - m_posX, destY - m_posY);
                    needsRedirect = false;
                }
                setAction(1);
                break;
            case 1:
            case 2:
                // Slow moves are not allowed with the ball: the carrier stops and keeps his
                // current facing.
                if (hasBall) {
                    stopMoving();
                    desiredFacing = facing;
                    return;
                }
                if (needsRedirect && !forceMove) {
                    // Slot 0 with aiState 103 moves at four times speedSlow.
                    if (slot == 0 && aiState == 103) {
                        desiredSpeed = speedSlow << 2;
                    } else {
                        desiredSpeed = speedSlow;
                    }
                    directionTo(desiredSpeed, destX - m_posX, destY - m_posY);
                    needsRedirect = false;
                }
                if (moveType == 2) {
                    setAction(24);
                    break;
                }
                setAction(23);
                break;
            // Steered run. With a loose ball and facing it, the player runs at the ball. With an
            // opposing carrier whose cover point is within one step of facing, he runs at
            // Match.reachX/Y and faces it. In every other case he runs straight along facing.
            case 3: {
                int ballDir = 0;
                if (ballCarrier != null) {
                    // Match.reachX/reachY are read straight after team.coverPlayer, as in
                    // update()'s marking step.
                    team.coverPlayer(ballCarrier.slot, 1);
                    ballDir = directionOf(Match.reachX - m_posX, Match.reachY - m_posY);
                }
                desiredSpeed = hasBall ? speedLow : speed;
                if (ballCarrier == null && facing == directionToBall) {
                    directionTo(desiredSpeed, Car.ball.m_posX - m_posX, Car.ball.m_posY - m_posY);
                } else if (userControlled && Match.cpuSetPiece || ballCarrier == null
                        || ballCarrier.team.teamIndex == team.teamIndex
                        || Math.abs(directionDelta(facing, ballDir)) > 1) {
                    stepInDirection(desiredSpeed, facing);
                } else {
                    directionTo(desiredSpeed, Match.reachX - m_posX, Match.reachY - m_posY);
                    facing = ballDir;
                }
                // A dribbler who has just pushed the ball off his foot uses action 30, the same
                // action as the sprint cases.
                if (this == dribbler && this == previousCarrier && !hasBall) {
                    setAction(30);
                    break;
                }
                setAction(1);
                break;
            }
            // Here destX holds a direction, not a coordinate. steer stores it there for side-steps
            // while the player keeps facing the ball.
            case 4:
            case 5:
                if (hasBall) {
                    stopMoving();
                    desiredFacing = facing;
                    return;
                }
                desiredSpeed = speedSlow;
                stepInDirection(desiredSpeed, destX);
                if (moveType == 5) {
                    setAction(24);
                    break;
                }
                setAction(23);
                break;
            // Sprint steer. A non-dribbler who is not facing the ball sprints along facing. Anyone
            // else who is not yet facing the ball first turns towards it without moving and only
            // then runs at the ball.
            case 7:
                if (dribbler != this && !hasBall) {
                    desiredSpeed = speedFast;
                } else {
                    desiredSpeed = speedFastLow;
                }
                if (dribbler != this && facing != directionToBall) {
                    stepInDirection(desiredSpeed, facing);
                    setAction(30);
                    break;
                }
                if (directionToBall != facing) {
                    desiredFacing = directionToBall;
                    turnStep();
                    controlMode = 0;
                    sprinting = false;
                    return;
                }
                directionTo(desiredSpeed, Car.ball.m_posX - m_posX, Car.ball.m_posY - m_posY);
                setAction(30);
                break;
            case 8:
                if (needsRedirect && !forceMove) {
                    if (dribbler != this && !hasBall) {
                        desiredSpeed = speedFast;
                    } else {
                        desiredSpeed = speedFastLow;
                    }
                    directionTo(desiredSpeed, destX - m_posX, destY - m_posY);
                    needsRedirect = false;
                }
                setAction(30);
                break;
            default:
                break;
        }
        if (desiredSpeed != -1) {
            // The radius starts at half the speed plus 256, so speed 1792 gives 1152. It is then
            // scaled by the same ratio as the velocity.
            arrivalRadius = (desiredSpeed >> 1) + 256;
            // Uses the stepX/stepY left by the directionTo or stepInDirection call in the
            // case branch above.
            m_velX = stepX;
            m_velY = stepY;
            // The vector is renormalised so that its weighted length becomes
            // desiredSpeed·speedScale/256. With speedScale 256 a step of desiredSpeed 1792 keeps
            // weighted length 1792; with 128 it halves to 896.
            int length = Engine.weightedLength(m_velX, m_velY);
            if (length != 0) {
                int scaled = desiredSpeed * Engine.speedScale >> 8;
                m_velX = m_velX * scaled / length;
                m_velY = m_velY * scaled / length;
                arrivalRadius = arrivalRadius * scaled / length;
            }
        }
        // Outside open play (Match.mode not 0) the facing follows the actual velocity for these
        // move types. setAction is rerun with the same action so the drawn direction matches.
        if (Match.mode != 0 && facing != directionOf(m_velX, m_velY) && (m_velX != 0 || m_velY != 0)
                && (moveType == 0 || moveType == 3 || moveType == 8 || moveType == 7)) {
            facing = directionOf(m_velX, m_velY);
            setAction(this.action);
        }
        phase = 1;
        command = 1;
        // A carrier in push-ahead control knocks the ball on through kickAhead. Otherwise
        // Car.followTarget keeps the ball with him.
        if (hasBall) {
            if (phase == 1 && controlMode == 1) {
                kickAhead();
                return;
            }
            Car.followTarget(this);
        }
    }

    // Looks for a team-mate (or his run target) in the given direction and distance band for the kick mode.
    final boolean findPassTarget(int direction, int mode) {
        int minDist;
        int maxDist;
        int blindDist;
        int checkRuns;
        // Each mode sets a distance band [minDist, maxDist], the length of the blind kick used
        // when nobody qualifies, and whether run targets count. Ground passes use mode 0, crosses
        // mode 1 or the charged mode 2, the keeper's kick-out mode 3, and aimCrossAtGoal mode 5.
        if (mode == 0) {
            minDist = 12288;
            maxDist = 65536;
            blindDist = 25600;
            checkRuns = 1;
        } else if (mode == 7) {
            minDist = 12288;
            maxDist = 131072;
            blindDist = 25600;
            checkRuns = 0;
        } else if (mode == 1) {
            minDist = 30720;
            maxDist = 122880;
            blindDist = 76800;
            checkRuns = 0;
        } else if (mode != 2 && mode != 5) {
            if (mode == 3) {
                stepInDirection(122880, direction);
                passTargetX = Car.ball.m_posX + stepX;
                passTargetY = Car.ball.m_posY + stepY;
                passTargetSlot = -1;
                return false;
            }
            if (mode == 4) {
                minDist = 6144;
                maxDist = 131072;
                blindDist = 25600;
                checkRuns = 0;
            } else {
                if (mode != 6) {
                    return false;
                }
                minDist = 61440;
                maxDist = 122880;
                blindDist = 76800;
                checkRuns = 0;
            }
        } else {
            // blindDist is worked out from the raw values before min and max are clamped. At low
            // charge it can therefore sit below the clamped minimum of 30720.
            minDist = 10240 * (chargeLevel - 2);
            maxDist = minDist + 30720;
            blindDist = minDist + maxDist >> 1;
            // Example: chargeLevel 4 gives min 20480, max 51200 and blind 35840, then min is
            // raised to 30720. chargeLevel 12 gives min 102400, max 133120 and blind 117760, then
            // max is cut to 122880.
            if (minDist < 30720) {
                minDist = 30720;
            }
            if (maxDist > 122880) {
                maxDist = 122880;
            }
            checkRuns = 0;
        }
        int bestDist = 0;
        int runSlot = -1;
        int runX = 0;
        int runY = 0;
        // Every team-mate but this player is a candidate. Modes 4 and 6 also skip the carrier and
        // slot 0.
        for (int index = 0; index < 11; index++) {
            if (index != slot && (mode != 4 && mode != 6 || ballCarrier.slot != index && index != 0)) {
                Player other = team.actors[index];
                for (int pass = 0; pass < 2; pass++) {
                    int candX;
                    int candY;
                    int candDir;
                    int candDist;
                    // The first pass uses the team-mate's position. Outside modes 4 and 6 the
                    // direction and distance come from his cached ball fields, so they are
                    // measured from the ball rather than from this player.
                    if (pass == 0) {
                        candX = other.m_posX;
                        candY = other.m_posY;
                        if (mode != 4 && mode != 6) {
                            // Direction from the team-mate back towards the ball: directionToBall
                            // rotated by 4, the opposite direction.
                            candDir = other.directionToBall + 4 & 7;
                            candDist = other.distance;
                        } else {
                            candDir = directionOf(candX - this.m_posX, candY - this.m_posY);
                            candDist = Engine.approxLength(candX - this.m_posX, candY - this.m_posY);
                        }
                    } else {
                        // The second pass looks at a team-mate's run target. This happens only
                        // when checkRuns is non-zero (mode 0), aiState is 2 or 3, and the target is
                        // not (0,0).
                        if (checkRuns == 0 || other.aiState != 3 && other.aiState != 2
                                || other.targetX == 0 && other.targetY == 0) {
                            continue;
                        }
                        candX = other.targetX;
                        candY = other.targetY;
                        candDir = directionOf(candX - Car.ball.m_posX, candY - Car.ball.m_posY);
                        candDist = Engine.approxLength(candX - Car.ball.m_posX, candY - Car.ball.m_posY);
                    }
                    // Modes 4 and 6 accept a candidate within one direction step. Every other mode
                    // needs the exact direction.
                    if (mode != 4 && mode != 6 ? candDir == direction : isNearDirection(candDir, direction)) {
                        // Mode 5 remembers the last candidate seen in the direction whatever his
                        // distance, for the blind fallback below.
                        if (mode == 5) {
                            runX = candX;
                            runY = candY;
                            runSlot = index;
                        }
                        // bestDist == 0 means "none found yet". A candidate at distance 0 can
                        // never win, and that is harmless because minDist is always above 0.
                        if (candDist >= minDist && candDist <= maxDist && (bestDist == 0 || candDist < bestDist)) {
                            passTargetX = candX;
                            passTargetY = candY;
                            passTargetSlot = index;
                            bestDist = candDist;
                        }
                    }
                }
            }
        }
        // No receiver was found. Mode 5 falls back to a blind ball towards the last run seen,
        // scaled down by 16 for direction only, and reports success. Every other mode kicks
        // blindDist along the direction, leaves passTargetSlot at -1 and returns false.
        if (bestDist == 0) {
            if (mode == 5 && runSlot != -1) {
                directionTo(blindDist, runX - Car.ball.m_posX >> 4, runY - Car.ball.m_posY >> 4);
                passTargetX = Car.ball.m_posX + stepX;
                passTargetY = Car.ball.m_posY + stepY;
                passTargetSlot = -1;
                return true;
            }
            stepInDirection(blindDist, direction);
            passTargetX = Car.ball.m_posX + stepX;
            passTargetY = Car.ball.m_posY + stepY;
            passTargetSlot = -1;
            return false;
        }
        return true;
    }

    /**
     * Sets the action and whether its animation loops, then picks a base animation index per
     * action, some of them chosen by stat2, ball possession, chargeLevel or match mode. A second
     * switch turns facing into a frame offset and a mirror flag, and their sum goes to setAnim.
     * Actions missing from the second switch leave the drawn animation as it was.
     */
    private void setAction(int action) {
        this.action = action;
        // update() treats looping actions as ready at any time, so new commands can replace them
        // before their animation ends. Any other action runs to its end first.
        loopAnim = this.action == 0
                || this.action == 1 || this.action == 23
                || this.action == 24 || this.action == 32
                || this.action == 33 || this.action == 36
                || this.action == 39 || this.action == 30;
        int anim = 0;
        switch (action) {
            case 0:
                // A keeper standing still uses animation 10.
                if (slot == 0) {
                    anim = 10;
                } else if (Match.mode == 0) {
                    // playerRows has 144 entries per team and 9 per slot; entry 4 is the
                    // condition value that loadStats also reads.
                    if (Engine.playerRows[team.teamIndex * 144 + slot * 9 + 4] == 3) {
                        anim = 194;
                    } else {
                        anim = 0;
                    }
                } else if (team.teamIndex == Match.modeSide && slot == Match.kickerIndex && Match.modePhase >= 3) {
                    anim = Match.mode == 3 ? 154 : 148;
                }
                break;
            case 1:
            case 33:
                anim = 83;
                break;
            case 2:
            case 3:
                // Actions 2 and 3 have no animation here; they are only logged.
                Engine.logError("turn90 action when without ball");
                break;
            case 4:
            case 5:
                // Turns with the ball choose their animation set by stat2: one set for 0, one for
                // 3, one for any other value.
                if (hasBall) {
                    if (stat2 == 0) {
                        anim = 60;
                    } else if (stat2 == 3) {
                        anim = 68;
                    } else {
                        anim = 64;
                    }
                } else {
                    Engine.logError("turn90 action when without ball");
                }
                break;
            case 6:
            case 7:
                if (hasBall) {
                    if (stat2 == 0) {
                        anim = 72;
                    } else if (stat2 == 3) {
                        anim = 78;
                    } else {
                        anim = 75;
                    }
                } else {
                    anim = 113;
                }
                break;
            case 8:
            case 10:
                if (stat2 == 0) {
                    anim = 20;
                } else if (stat2 == 3) {
                    anim = 30;
                } else {
                    anim = 25;
                }
                break;
            case 9:
                if (stat2 == 0) {
                    anim = 35;
                } else if (stat2 == 3) {
                    anim = 45;
                } else {
                    anim = 40;
                }
                break;
            case 11:
                // Action 11 uses 182 when a human team (computer 0) has charged to 3 or more, or
                // when another team-mate is the team's one-two runner. Otherwise it uses 15.
                if (team.computer == 0 && chargeLevel >= 3 || oneTwoRunners[team.teamIndex] != null && oneTwoRunners[team.teamIndex] != this) {
                    anim = 182;
                } else {
                    anim = 15;
                }
                break;
            case 12:
                anim = 108;
                break;
            case 13:
                anim = 93;
                break;
            case 14:
                anim = 50;
                break;
            case 15:
                anim = 103;
                break;
            case 16:
                anim = 98;
                break;
            case 17:
                anim = 135;
                break;
            case 18:
                if (chargeLevel >= 6) {
                    anim = 187;
                } else {
                    anim = 182;
                }
                break;
            case 19:
            case 20:
                anim = 116;
                break;
            case 21:
            case 22:
                anim = 124;
                break;
            case 23:
                anim = 10;
                break;
            case 24:
                anim = 88;
                break;
            case 25:
            case 26:
                anim = 120;
                break;
            case 27:
            case 28:
                anim = 127;
                break;
            case 29:
                anim = 140;
                break;
            case 30:
                anim = 143;
                break;
            case 31:
                anim = 130;
                break;
            case 32:
                anim = 158;
                break;
            case 34:
                anim = 167;
                break;
            case 35:
                anim = 169;
                break;
            case 36:
                anim = 160;
                break;
            case 37:
                anim = 165;
                break;
            case 39:
                anim = 148;
                break;
            case 46:
                anim = 156;
                break;
            case 47:
                anim = 174;
                break;
            case 53:
                anim = 192;
                break;
            case 54:
                anim = 199;
                break;
            case 55:
                anim = 200;
                break;
            case 102:
                anim = 0;
                break;
            case 103:
            case 104:
                anim = 21;
                break;
            case 107:
                if (hasBall) {
                    anim = 5;
                } else {
                    anim = 130;
                }
                break;
            case 108:
                anim = 17;
                break;
            case 109:
                anim = 19;
                break;
            default:
                break;
        }
        // A keeper uses Sprite.sprites[0] for actions 1-99 and for action 107 without the ball,
        // and sprites[1] for every other action. Standing or running while holding the ball clears
        // Car.heldByKeeper.
        if (slot == 0) {
            if (hasBall && (action == 0 || action == 1)) {
                Car.heldByKeeper = false;
            }
            Sprite neededSpr;
            if (action <= 0 || action >= 100) {
                neededSpr = action != 107 || hasBall ? Sprite.sprites[1] : Sprite.sprites[0];
            } else {
                neededSpr = Sprite.sprites[0];
            }
            if (m_sprite != neededSpr) {
                stateChanged = true;
                m_sprite = neededSpr;
            }
        }
        // dir is facing minus one, wrapped to 0-7. For the eight-way sets a dir above 4 is
        // mirrored to 8 - dir, so the offset stays in 0-4 and the other half is drawn flipped.
        // Example: facing 7 gives dir 6, mirrored to frame 2.
        int dir = facing - 1 & 7;
        boolean mirror = dir > 4;
        boolean ok = true;
        switch (action) {
            case 0:
                if (anim == 154) {
                    if (m_posY > 0) {
                        mirror = true;
                    } else {
                        mirror = false;
                        anim = 155;
                    }
                    dir = 0;
                } else if (mirror) {
                    dir = 8 - dir;
                }
                break;
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 30:
            case 31:
            case 33:
            case 35:
            case 36:
            case 39:
            case 102:
            case 107:
                if (mirror) {
                    dir = 8 - dir;
                }
                break;
            // Four-frame sets halve dir; the mirrored variants reflect it as (4 - dir/2) & 3.
            // Example: facing 5 gives dir 4, so action 4 uses frame 2, and action 5 uses (4 - 2) &
            // 3 = 2 drawn flipped.
            case 4:
            case 19:
            case 25:
                dir >>= 1;
                mirror = false;
                break;
            case 5:
            case 20:
            case 26:
                dir = 4 - (dir >> 1) & 3;
                mirror = true;
                break;
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
            case 29:
                if (mirror) {
                    dir = 8 - dir >> 1;
                } else {
                    dir >>= 1;
                }
                break;
            case 32:
            case 34:
            case 37:
            case 46:
            case 53:
                // Two-frame sets: frame 1 for facings 3 to 6 and frame 0 for the others, with the
                // mirror flag set for facings 5 to 7 and 0.
                mirror = facing > 4 || facing == 0;
                if (facing > 2 && facing < 7) {
                    dir = 1;
                } else {
                    dir = 0;
                }
                break;
            // Action 47 sets its own mirror rule and falls through into case 55 for the frame
            // choice. Action 55 keeps the mirror flag computed from facing above.
            case 47:
                mirror = facing > 0 && facing < 5;
            case 55:
                if (facing > 2 && facing < 7) {
                    dir = 0;
                } else {
                    dir = 1;
                }
                break;
            case 54:
                dir = 0;
                break;
            // Dives 100/101 and 105/106 choose animation 15 or 16 by the sign of m_posX, with a
            // single fixed frame.
            case 100:
            case 105:
                anim = (m_posX > 0 ? 16 : 15);
                dir = 0;
                mirror = m_posX <= 0;
                break;
            case 101:
            case 106:
                anim = (m_posX < 0 ? 15 : 16);
                dir = 0;
                mirror = m_posX >= 0;
                break;
            case 103:
                dir /= 2;
                mirror = false;
                break;
            case 104:
                dir = 4 - (dir >> 1) & 3;
                mirror = true;
                break;
            // Actions 108 and 109 have one frame, and their mirrored form is the next animation
            // index.
            case 108:
            case 109:
                dir = 0;
                if (mirror) {
                    anim++;
                }
                break;
            default:
                // Unknown actions skip setAnim, and stateChanged stays set for the next call.
                ok = false;
                break;
        }
        if (ok) {
            // A change of flip also forces the animation to restart, as does a sprite change
            // above.
            if (m_flipX != mirror) {
                stateChanged = true;
            }
            m_flipX = mirror;
            setAnim(anim + dir, stateChanged);
            stateChanged = false;
        }
    }

    // Applies deceleration until the velocity changes sign.
    private void decelerate() {
        // Each axis adds its deceleration and snaps to zero instead of changing sign. Example:
        // velocity 100 with decel -30 goes 70, 40, 10, then 0.
        if (m_velX != 0) {
            if ((m_velX > 0 && m_velX + decelX < 0)
                    || (m_velX < 0 && m_velX + decelX > 0)) {
                m_velX = 0;
            } else {
                m_velX += decelX;
            }
        }
        if (m_velY != 0) {
            if ((m_velY > 0 && m_velY + decelY < 0)
                    || (m_velY < 0 && m_velY + decelY > 0)) {
                m_velY = 0;
                return;
            }
            m_velY += decelY;
        }
    }

    /**
     * Makes this player his team's receiver. It clears the previous receiver, starts controlStage
     * 1 and notes offside. While team.routeActive is set it also starts a route, chosen by
     * weighted random and swapped for another when the geometry does not fit.
     */
    final void takeControl() {
        if (controlled) {
            return;
        }
        if (controllers[team.teamIndex] != null) {
            controllers[team.teamIndex].controlled = false;
        }
        controlled = true;
        controlTimer = 0;
        controlStage = 1;
        if (controllers[team.teamIndex] != this && Match.isOffside(this)) {
            offsidePlayer = this;
        }
        controllers[team.teamIndex] = this;
        team.routeVariant = 0;
        controlMode = 0;
        sprinting = false;
        firstTouch = true;
        if (!team.routeActive) {
            return;
        }
        int route;
        // For the team that made the last big kick, randomRange(0, 9) gives route 3 for 0-1, 2 for
        // 2-3, 0 for 4-5, 1 for 6-7 and 4 for 8-9. The other team picks 0 or 1 evenly.
        if (team.teamIndex == Match.bigKickTeam) {
            int r = Engine.randomRange(0, 9);
            if (r <= 1) {
                route = 3;
            } else if (r <= 3) {
                route = 2;
            } else if (r <= 5) {
                route = 0;
            } else if (r > 7) {
                route = 4;
            } else {
                route = 1;
            }
        } else if (Engine.randomRange(0, 1) == 0) {
            route = 0;
        } else {
            route = 1;
        }
        team.startRoute(route);
        int dir = directionOf(team.routeBallX - m_posX, team.routeBallY - m_posY);
        int check;
        // Routes 2 and 3 are swapped, evenly, for 4 or 1 in three cases. The first is when the
        // turn from relative direction 2 to the route ball does not fit the side given by
        // facingOrient(routeBallY). The second is when facingOrient(routeX) is below 53248. The
        // third is when Engine.projectsBetween fails for the route point, this player and the
        // route ball point.
        if ((route == 2 || route == 3) && ((check = directionDelta(2, team.relativeDir(dir))) != 0
                && (0 >= check || check > 2 || team.facingOrient(team.routeBallY) > 0)
                && (-2 > check || check >= 0 || team.facingOrient(team.routeBallY) < 0)
                || team.facingOrient(team.routeX) < 53248
                || !Engine.projectsBetween(team.routeX, team.routeY, m_posX, m_posY, team.routeBallX, team.routeBallY))) {
            if (Engine.randomRange(0, 1) == 0) {
                team.startRoute(4);
            } else {
                team.startRoute(1);
            }
        }
        // A human team's receiver turns to face the route ball point at once.
        if (team.computer == 0 && directionDelta(facing, dir) != 0) {
            turnTo(dir);
        }
        // When both teams' receivers aim at the same route point, each team is independently
        // marked reserved with odds of 3 in 10. canTakeBall then stops a reserved receiver from
        // collecting while the route is active.
        if (controllers[0] != null && controllers[1] != null) {
            if (Match.teamA.routeX == Match.teamB.routeX && Match.teamA.routeY == Match.teamB.routeY) {
                int r = Engine.randomRange(0, 9);
                if (r <= 2) {
                    Match.teamA.reserved = true;
                } else {
                    Match.teamA.reserved = false;
                }
                r = Engine.randomRange(0, 9);
                if (r <= 2) {
                    Match.teamB.reserved = true;
                } else {
                    Match.teamB.reserved = false;
                }
            } else {
                Match.teamA.reserved = false;
                Match.teamB.reserved = false;
            }
        }
    }

    /**
     * Clears both teams' receivers and their controlStage. gainBall calls it, so nobody keeps
     * running to meet a ball that is now held.
     */
    static void releaseControl() {
        if (controllers[0] != null) {
            controllers[0].controlled = false;
            controllers[0].controlStage = 0;
            controllers[0] = null;
        }
        if (controllers[1] != null) {
            controllers[1].controlled = false;
            controllers[1].controlStage = 0;
            controllers[1] = null;
        }
    }

    // Number of steps needed to reach the target at the given speed.
    static int approachSteps(int speed, int x, int y, int targetX, int targetY) {
        // Repeats the scaled step that decideAction would use and counts frames until the point is
        // within its arrival radius. With speedScale 256 and a straight 9000 the step is about
        // 1792 and the radius 1152, so 9000, 7208, 5416, 3624, 1832 and 40 give 5 steps.
        // stepX/stepY are overwritten.
        int steps = 0;
        int radius = (speed >> 1) + 256;
        directionTo(speed, targetX - x, targetY - y);
        int len = Engine.weightedLength(stepX, stepY);
        if (len != 0) {
            int scaled = speed * Engine.speedScale >> 8;
            stepX = stepX * scaled / len;
            stepY = stepY * scaled / len;
            radius = radius * scaled / len;
        }
        while (Engine.approxLength(targetX - x, targetY - y) > radius) {
            x += stepX;
            y += stepY;
            steps++;
        }
        return steps;
    }

    /**
     * Moves the receiver through controlStage. Stage 1 chooses where to run and whether to sprint,
     * stage 2 waits for arrival and may turn to the ball, stage 3 waits for the animation, and
     * stage 4 follows a loose ball or a held direction. handleInput calls it with the held
     * direction or -1.
     */
    private void runToMeetBall(int direction) {
        if (direction != -1) {
            setKickDirection(direction);
        }
        if (Engine.gameMode == 6 && Match.stage >= 50) {
            return;
        }
        switch (controlStage) {
            case 1: {
                boolean urgent = false;
                if (!team.routeActive) {
                    // Without a route, the run goes to the ball's target. For high long balls and
                    // throw-ins on team side 1 it goes to the route point from startRoute(0)
                    // instead.
                    int chaseX = Car.ball.targetX;
                    int chaseY = Car.ball.targetY;
                    if ((Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) && team.side == 1) {
                        team.startRoute(0);
                        chaseX = team.routeX;
                        chaseY = team.routeY;
                    }
                    // Walks Car.pathX/pathY for up to 99 steps, until the path stops moving or the
                    // chase point falls between two consecutive points. step then counts how many
                    // path steps the ball takes to get there.
                    int lastX = Car.pathX[0];
                    int lastY = Car.pathY[0];
                    int step;
                    for (step = 1; step < 100; step++) {
                        int nx = Car.pathX[step];
                        int ny = Car.pathY[step];
                        if (nx == lastX && ny == lastY && nx == lastX || Engine.projectsBetween(chaseX, chaseY, nx, ny, lastX, lastY)) {
                            break;
                        }
                        lastX = nx;
                        lastY = ny;
                    }
                    // The run is urgent, and so a sprint, when this player needs more steps to
                    // reach the ball's target than the ball path steps counted above.
                    if (approachSteps(speed, m_posX, m_posY, Car.ball.targetX, Car.ball.targetY) > step) {
                        urgent = true;
                    }
                    if (Car.looseBall) {
                        moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, urgent);
                    } else {
                        moveToPointNow(chaseX, chaseY, urgent);
                    }
                    controlStage = 2;
                    return;
                }
                // With a route, team.routeStep counts down one per frame until it equals this
                // player's travel steps plus routeDelay, so he sets off on time. Example:
                // routeStep 20 and 12 + 3 needed means five frames of waiting. If even a sprint
                // needs more than routeStep, the route is dropped and he runs at the ball's
                // target.
                int targetStep = approachSteps(speed, m_posX, m_posY, team.routeX, team.routeY) + team.routeDelay;
                if (targetStep > team.routeStep) {
                    targetStep = approachSteps(speedFast, m_posX, m_posY, team.routeX, team.routeY) + team.routeDelay;
                    urgent = true;
                }
                if (targetStep < team.routeStep) {
                    team.routeStep--;
                    return;
                }
                if (targetStep == team.routeStep) {
                    moveToPointNow(team.routeX, team.routeY, urgent);
                } else {
                    moveToPointNow(Car.ball.targetX, Car.ball.targetY, urgent);
                    team.routeActive = false;
                    team.routeVariant = 0;
                }
                team.routeStep = -1;
                controlStage = 4;
                return;
            }
            case 2:
                if (arrived) {
                    // On arrival he turns to the ball unless he already faces it or is turning to
                    // it, the ball is about to pass path point 4 near him, or he can take it now.
                    if (facing != directionToBall && desiredFacing != directionToBall && !nearPath(4) && !canTakeBall()) {
                        turnTo(-1);
                    }
                    controlStage = 3;
                    return;
                }
                if (Car.looseBall) {
                    moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, true);
                    return;
                }
                break;
            case 3:
                if (!animEnded && !loopAnim) {
                    break;
                }
                controlStage = 4;
                return;
            case 4:
                if (Car.looseBall) {
                    moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, true);
                    return;
                }
                // In stage 4 a user holding a direction close to the ball's, with the ball on the
                // ground, runs straight at it.
                if (userControlled && Car.mode == Car.GROUNDED && direction != -1 && isNearDirection(direction, directionToBall)) {
                    moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a standing tackle against an opposing carrier; a keeper inside his own area dives
     * instead. The miss is rolled once here, and resolveTackle settles the outcome now and again
     * on each early frame of the animation.
     */
    private void startTackle() {
        if (ballCarrier != null && ballCarrier.team.teamIndex != team.teamIndex) {
            if (slot == 0 && team.inOwnPenaltyArea(m_posX, m_posY)) {
                facing = directionToBall;
                desiredFacing = facing;
                startDive(true);
                diveMode = -2;
                return;
            }
            // A computer-run tackler in phase 1 uses action 16 half of the time when his raw table
            // entry 3 (read as stat4) beats the carrier's entry 2 (read as stat3) by 2 or more.
            // Every other case stops, faces the ball and uses action 14.
            if (!userControlled && phase == 1
                    && Engine.playerRows[team.teamIndex * 144 + slot * 9 + 3]
                    - Engine.playerRows[ballCarrier.team.teamIndex * 144 + ballCarrier.slot * 9 + 2] >= 2
                    && Engine.randomRange(0, 9) < 5) {
                setAction(16);
            } else {
                m_velX = 0;
                m_velY = 0;
                facing = directionToBall;
                desiredFacing = facing;
                setAction(14);
            }
            phase = 5;
            Engine.countStat(team.teamIndex, Engine.statTacklesTried);
            boolean missed;
            // Against a moving carrier the miss needs randomRange(0, 99) above chance. chance is
            // 50, plus 25 for each point stat4 leads the carrier's stat3, so a lead of 2 makes 100
            // and this miss can no longer happen. A carrier in phase 0 is never missed here.
            if (ballCarrier.phase != 0) {
                int chance = 50;
                if (stat4 - ballCarrier.stat3 > 0) {
                    chance = 50 + (stat4 - ballCarrier.stat3) * 25;
                }
                if (Engine.randomRange(0, 99) > chance) {
                    missed = true;
                } else {
                    missed = false;
                }
            } else {
                missed = false;
            }
            tackleMissed = missed;
            resolveTackle();
            return;
        }
        command = 0;
    }

    /**
     * Called each frame while a tackle animation is in frames 0-1. winsBall means the ball can be
     * won. A tackle from behind along the carrier's direction is a foul instead: 50% of the time
     * for team computer 1 and 20% for computer 0.
     */
    private void resolveTackle() {
        if (ballCarrier == null || ballCarrier.team.teamIndex == team.teamIndex) {
            command = 0;
            return;
        }
        boolean winsBall;
        // A keeper inside his own area wins within 3072, whatever the direction and the ball
        // height.
        if (slot == 0 && team.inOwnPenaltyArea(m_posX, m_posY)) {
            winsBall = distance <= 3072;
        } else {
            if (ballCarrier.slot == 0) {
                facing = directionToBall;
            }
            // Reach is the larger of 3584 and reach, and the ball must be low (z ≤ 6656).
            winsBall = (3584 > reach ? distance <= 3584 : distance <= reach)
                    && Car.ball.m_posZ <= 6656 && isNearDirection(facing, directionToBall);
            // Tackling a carrier who faces the same way: a user tackler keeps the win only when
            // randomRange(0, 9) is below Engine.selectVariant(8, 4, 2).
            if (winsBall && isNearDirection(ballCarrier.facing, facing)) {
                winsBall = !(team.computer == 0 && Engine.randomRange(0, 9) >= Engine.selectVariant(8, 4, 2));
            }
            if (winsBall && tackleMissed) {
                winsBall = false;
            }
            int roll;
            // On this foul the carrier stops with action 17. Match.foulVictim is set only when the
            // carrier was in phase 0 or 1, and Engine.bookedPlayerId ends as teamIndex·256 + slot,
            // so team 1 slot 7 gives 263.
            if (winsBall && Engine.approxLength(m_posX - ballCarrier.m_posX, m_posY - ballCarrier.m_posY) < 3584
                    && ballCarrier.isBehind(m_posX, m_posY)
                    && isNearDirection(facing, ballCarrier.facing)
                    && ((roll = Engine.randomRange(0, 9)) < 5 && team.computer == 1
                    || roll < 2 && team.computer == 0)) {
                winsBall = false;
                ballCarrier.setAction(17);
                ballCarrier.m_velX = 0;
                ballCarrier.m_velY = 0;
                if (ballCarrier.phase != 0 && ballCarrier.phase != 1) {
                    Match.foulVictim = null;
                } else {
                    Match.foulVictim = ballCarrier;
                    Engine.bookedPlayerId = Match.foulVictim.slot;
                    Engine.bookedPlayerId = 0;
                    Engine.bookedPlayerId = Match.foulVictim.team.teamIndex << 8;
                    Engine.bookedPlayerId += Match.foulVictim.slot;
                }
                concedeFoul();
            }
        }
        // In Engine.gameMode 6 this branch runs whatever winsBall is.
        if (winsBall || Engine.gameMode == 6) {
            int fallTime;
            // One time in ten the carrier uses action 17 and stays down 20; otherwise he uses
            // action 16 and stays down 5. The animSpeed minimum below may lengthen either.
            if (Engine.randomRange(0, 9) == 0) {
                ballCarrier.setAction(17);
                fallTime = 20;
            } else {
                ballCarrier.setAction(16);
                fallTime = 5;
            }
            // The carrier stays down for at least 3/4 of animSpeed when user-controlled and 3/2
            // otherwise. animSpeed 16 gives 12 or 24.
            if (ballCarrier.userControlled) {
                if (ballCarrier.animSpeed * 3 / 4 > fallTime) {
                    fallTime = ballCarrier.animSpeed * 3 / 4;
                }
            } else if (ballCarrier.animSpeed * 3 / 2 > fallTime) {
                fallTime = ballCarrier.animSpeed * 3 / 2;
            }
            ballCarrier.fallDown(fallTime);
            ballCarrier.loseBall();
            // A diving keeper (phase 7) keeps the ball. If his facing is within one step of the
            // old carrier's, a foul follows two times in ten.
            if (phase == 7) {
                gainBall();
                if (Math.abs(directionDelta(facing, previousCarrier.facing)) <= 1 && Engine.randomRange(0, 9) < 2) {
                    concedeFoul();
                }
            } else {
                // An outfield tackle knocks the ball free. When the players face each other
                // exactly, it rebounds off either of them at even odds; otherwise it is launched
                // 5120 along facing. gainBall followed by loseBall records this player as
                // previousCarrier of the loose ball.
                Player reboundPlayer = null;
                if (facing == (previousCarrier.facing + 4 & 7)) {
                    if (Engine.randomRange(0, 1) == 0) {
                        reboundPlayer = previousCarrier;
                    } else {
                        reboundPlayer = this;
                    }
                }
                gainBall();
                loseBall();
                if (reboundPlayer != null) {
                    Car.ball.m_velX = 5376;
                    Car.ball.m_velY = 5376;
                    Car.reboundOff(reboundPlayer);
                } else {
                    stepInDirection(5120, facing);
                    Car.launch(5, Car.ball.m_posX + stepX, Car.ball.m_posY + stepY, 0, -1, -1);
                }
                lastKicker = this;
                // A user tackler in open play then chases the loose ball: actionCode 18 makes
                // handleInput run him to it.
                if (userControlled && Match.mode == 0) {
                    actionCode = 18;
                }
            }
            Engine.playTrack(9);
        }
    }

    /**
     * Adds power only when the tackle left the ball loose with this player as the last to touch it,
     * outside set pieces.
     */
    private void rewardTackle() {
        if (Match.mode != 0 || ballCarrier != null || previousCarrier.slot != slot) {
            return;
        }
        // The tackling side gains 20 power and the other side loses 10.
        team.addPower(20);
        otherTeam.reducePower(10);
    }

    /**
     * Starts a slide along facing. The velocity is the scaled 1024 step, halved from a standstill
     * (phase 0), with a deceleration sized to stop it in about 20 frames. resolveSlide runs at
     * once and again on the first frames of the animation.
     */
    private void startSlide() {
        if (ballCarrier == null || ballCarrier.team.teamIndex == team.teamIndex) {
            command = 0;
            return;
        }
        scaledStepInDirection(1024, facing);
        m_velX = stepX;
        m_velY = stepY;
        if (phase == 0) {
            m_velX >>= 1;
            m_velY >>= 1;
        }
        // Example: velocity 1024 gives decel -51, so decelerate reaches 4 after 20 frames and 0 on
        // the next.
        decelX = -m_velX / 20;
        decelY = -m_velY / 20;
        phase = 6;
        setAction(15);
        Engine.countStat(team.teamIndex, Engine.statTacklesTried);
        resolveSlide();
        Engine.playTrack(7);
    }

    /**
     * Runs on each early slide frame. It slows the slider, then tests whether he reaches the ball:
     * within one direction step, within 4352, and the ball no higher than 5120.
     */
    private void resolveSlide() {
        int fallTime;
        boolean winsBall;

        decelerate();
        if (ballCarrier == null || ballCarrier.team.teamIndex == team.teamIndex) {
            command = 0;
            return;
        }
        // Unlike resolveTackle there is no random roll: reaching the ball from behind along the
        // carrier's facing is always a foul.
        if ((winsBall = (isNearDirection(directionToBall, facing) && distance <= 4352
                && Car.ball.m_posZ <= 5120))
                && ballCarrier.isBehind(m_posX, m_posY)
                && isNearDirection(facing, ballCarrier.facing)) {
            ballCarrier.setAction(17);
            ballCarrier.m_velX = 0;
            ballCarrier.m_velY = 0;
            if (ballCarrier.phase != 0 && ballCarrier.phase != 1) {
                Match.foulVictim = null;
            } else {
                Match.foulVictim = ballCarrier;
                Engine.bookedPlayerId = Match.foulVictim.slot;
                Engine.bookedPlayerId = 0;
                Engine.bookedPlayerId = Match.foulVictim.team.teamIndex << 8;
                Engine.bookedPlayerId += Match.foulVictim.slot;
            }
            concedeFoul();
            winsBall = false;
        }
        if (winsBall) {
            // A clean slide floors the carrier with action 17 four times in ten (down 20) or
            // action 16 otherwise (down 5), and halves his velocity.
            if (Engine.randomRange(0, 9) < 4) {
                ballCarrier.setAction(17);
                fallTime = 20;
            } else {
                ballCarrier.setAction(16);
                fallTime = 5;
            }
            ballCarrier.m_velX >>= 1;
            ballCarrier.m_velY >>= 1;
            Player reboundPlayer = null;
            // A slide from the front or side rebounds the ball one time in three, at even odds off
            // either player. Otherwise the ball goes 5120 along facing plus six frames of the
            // slider's velocity.
            if (!ballCarrier.isBehind(m_posX, m_posY) && Engine.randomRange(0, 2) == 0) {
                if (Engine.randomRange(0, 1) == 0) {
                    reboundPlayer = ballCarrier;
                } else {
                    reboundPlayer = this;
                }
            }
            if (ballCarrier.userControlled) {
                if (ballCarrier.animSpeed * 3 / 4 > fallTime) {
                    fallTime = ballCarrier.animSpeed * 3 / 4;
                }
            } else if (ballCarrier.animSpeed * 3 / 2 > fallTime) {
                fallTime = ballCarrier.animSpeed * 3 / 2;
            }
            ballCarrier.fallDown(fallTime);
            ballCarrier.loseBall();
            gainBall();
            loseBall();
            if (reboundPlayer != null) {
                Car.ball.m_velX = 5376;
                Car.ball.m_velY = 5376;
                Car.reboundOff(reboundPlayer);
            } else {
                stepInDirection(5120, facing);
                Car.launch(5, Car.ball.m_posX + stepX + m_velX * 6, Car.ball.m_posY + stepY + m_velY * 6, 0, -1, -1);
            }
            lastKicker = this;
        }
    }

    // True when the point lies behind this player relative to his facing.
    private boolean isBehind(int x, int y) {
        // Half-plane test against the line through the player across his facing; points exactly on
        // the line are not behind. Example: facing 2, a point with dx -10 is behind; facing 1, a
        // point at (-1, 1) is behind because dy 1 exceeds dx -1.
        int dxToTarget = x - m_posX;
        int dyToTarget = y - m_posY;
        switch (facing) {
            case 0:
                if (dyToTarget > 0) {
                    return true;
                }
                return false;
            case 1:
                if (dyToTarget > dxToTarget) {
                    return true;
                }
                return false;
            case 2:
                if (dxToTarget < 0) {
                    return true;
                }
                return false;
            case 3:
                if (dyToTarget < -dxToTarget) {
                    return true;
                }
                return false;
            case 4:
                if (dyToTarget < 0) {
                    return true;
                }
                return false;
            case 5:
                if (dyToTarget < dxToTarget) {
                    return true;
                }
                return false;
            case 6:
                if (dxToTarget > 0) {
                    return true;
                }
                return false;
            case 7:
                if (dyToTarget > -dxToTarget) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True when the point lies on the clockwise side of the line through the player along
     * direction. Example: for direction 0, whose step is negative y, any point with dx above 0 is
     * on that side.
     */
    final boolean isRightOf(int x, int y, int direction) {
        int dx = x - m_posX;
        int dy = y - m_posY;
        boolean ok = false;
        switch (direction) {
            case 0:
                if (dx > 0) {
                    ok = true;
                }
                break;
            case 1:
                if (dy > -dx) {
                    ok = true;
                }
                break;
            case 2:
                if (dy > 0) {
                    ok = true;
                }
                break;
            case 3:
                if (dy > dx) {
                    ok = true;
                }
                break;
            case 4:
                if (dx < 0) {
                    ok = true;
                }
                break;
            case 5:
                if (dy < -dx) {
                    ok = true;
                }
                break;
            case 6:
                if (dy < 0) {
                    ok = true;
                }
                break;
            case 7:
                if (dy < dx) {
                    ok = true;
                }
                break;
            default:
                break;
        }
        return ok;
    }

    // Maps a vector to one of the eight directions (0 = up, clockwise).
    static int directionOf(int x, int y) {
        // slope is y/x in 1/256 units. An absolute slope of 618 or more (about 2.41) counts as
        // vertical, 106 or less (about 0.41) as horizontal, and the rest as diagonal. Examples:
        // (100, 300) has slope 768 and gives 4, (300, 100) has 85 and gives 2, (200, 200) has 256
        // and gives 3. The zero vector gives 0.
        if (x == 0) {
            if (y > 0) {
                return 4;
            }
            return 0;
        } else if (y == 0) {
            if (x > 0) {
                return 2;
            }
            return 6;
        } else {
            int slope = (y << 8) / x;
            if ((slope >= 0 ? slope : -slope) >= 618) {
                if (y > 0) {
                    return 4;
                }
                return 0;
            } else if ((slope >= 0 ? slope : -slope) <= 106) {
                return x <= 0 ? 6 : 2;
            } else if (x > 0) {
                return y > 0 ? 3 : 1;
            } else if (y > 0) {
                return 5;
            } else {
                return 7;
            }
        }
    }

    // Signed turn from one direction to another, in the range -3..4.
    static int directionDelta(int from, int to) {
        // Examples: from 7 to 1 gives -6 + 8 = 2; from 1 to 7 gives 6 - 8 = -2; from 0 to 4 stays
        // 4, so a half turn always counts as positive.
        int delta = to - from;
        if (delta > 4) {
            return delta - 7 - 1;
        }
        if (delta < -3) {
            return delta + 7 + 1;
        }
        return delta;
    }

    /**
     * True for equal or adjacent directions, including the wrap between 0 and 7.
     */
    static boolean isNearDirection(int directionA, int directionB) {
        int delta = directionB - directionA;
        if (delta < 2 && delta > -2 || delta == 7 || delta == -7) {
            return true;
        }
        return false;
    }

    /**
     * Diagonal axes are scaled by 362/512, about 0.707. Length 1024 in direction 1 gives (724,
     * -724). A direction outside 0-7 leaves stepX/stepY as they were.
     */
    static void stepInDirection(int length, int direction) {
        int diagonal;
        switch (direction) {
            case 0:
                stepX = 0;
                stepY = -length;
                return;
            case 1:
                diagonal = length * 362 >> 9;
                stepX = diagonal;
                stepY = -diagonal;
                return;
            case 2:
                stepX = length;
                stepY = 0;
                return;
            case 3:
                diagonal = length * 362 >> 9;
                stepX = diagonal;
                stepY = diagonal;
                return;
            case 4:
                stepX = 0;
                stepY = length;
                return;
            case 5:
                diagonal = length * 362 >> 9;
                stepX = -diagonal;
                stepY = diagonal;
                return;
            case 6:
                stepX = -length;
                stepY = 0;
                return;
            case 7:
                diagonal = length * 362 >> 9;
                stepX = -diagonal;
                stepY = -diagonal;
                break;
            default:
                break;
        }
    }

    /**
     * The vector has the given length along (dx, dy) as measured by Engine.approxLength; a zero
     * vector gives (0, 0). length·dx is computed in int, so it must stay below 2^31.
     */
    static void directionTo(int length, int dx, int dy) {
        int dist = Engine.approxLength(dx, dy);
        if (dist == 0) {
            stepX = 0;
            stepY = 0;
        } else {
            stepX = (length * dx / dist);
            stepY = (length * dy / dist);
        }
    }

    /**
     * Rescales the step so its Engine.weightedLength equals length·speedScale/256, the same
     * normalisation decideAction applies to moves.
     */
    private static void scaledStepInDirection(int length, int direction) {
        stepInDirection(length, direction);
        int scaledLength = length * Engine.speedScale >> 8;
        int stepLength = Engine.weightedLength(stepX, stepY);
        if (stepLength != 0) {
            stepX = stepX * scaledLength / stepLength;
            stepY = stepY * scaledLength / stepLength;
        }
    }

    /**
     * Same normalisation for any vector. The radius is scaled by the same ratio and returned, or 0
     * when the radius or the step is 0; startScripted uses it as its arrival radius.
     */
    static int scaledDirectionTo(int length, int dx, int dy, int radius) {
        int scaledLength, scaledRadius, stepLength;
        directionTo(length, dx, dy);
        scaledLength = length * Engine.speedScale >> 8;
        stepLength = Engine.weightedLength(stepX, stepY);
        if (stepLength != 0) {
            stepX = stepX * scaledLength / stepLength;
            stepY = stepY * scaledLength / stepLength;
        }
        scaledRadius = 0;
        if (radius != 0 && stepLength != 0) {
            scaledRadius = radius * scaledLength / stepLength;
        }
        return scaledRadius;
    }

    private boolean inCornerZone() {
        // True when the player is at least 48128 into the end the team attacks and at least 24064
        // from y 0 on either side.
        if ((team.attacksPositiveX ? m_posX >= 48128 : m_posX <= -48128)
                && (m_posY >= 24064 || m_posY <= -24064)) {
            return true;
        }
        return false;
    }

    // Computes the vertical aiming range at goal; false when too far out.
    final boolean computeShotRange() {
        int upfield = team.facingOrient(m_posX);
        // Shots need team.facingOrient(m_posX) of at least 53248; otherwise shoot turns into a
        // cross.
        if (upfield >= 53248) {
            int dir = facing;
            // For a team attacking negative x the facing is reflected to (8 - dir) & 7, which
            // swaps 2 with 6, 1 with 7 and 3 with 5, so the rules below are written for one
            // attacking direction.
            if (!team.attacksPositiveX) {
                dir = 8 - dir & 7;
            }
            // The width narrows from 46 at 53248 to 24 at 135168. Facings 0 and 4 add 16, and the
            // reflected facings 5 to 7 add 32. Example: 94208 facing 6 gives 24 + 11 + 32 = 67, a
            // spread of 17152.
            int width = 24 + 22 * (135168 - upfield) / 81920;
            if (dir != 0 && dir != 4) {
                if (dir == 5 || dir == 6 || dir == 7) {
                    width += 32;
                }
            } else {
                width += 16;
            }
            int spread = width << 8;
            // m_posY is quartered so the range is centred near the goal rather than on the player's
            // line.
            int centre = m_posY >> 2;
            if (dir == 0) {
                centre -= 8192;
            } else if (dir == 4) {
                centre += 8192;
            } else if (dir != 1 && dir != 7) {
                if (dir == 3 || dir == 5) {
                    centre += 4096;
                }
            } else {
                centre -= 4096;
            }
            // leeway widens each side twice over. Outfield leeway is 768·stat3, so stat3 3 adds
            // 4608 on each side. Example: m_posY 10000 facing 2 gives centre 2500.
            int half = spread + leeway * 2;
            rangeMin = centre - half;
            rangeMax = centre + half;
            // In Match.mode 8 a human side gets 7680 more on each side, and a computer side a
            // fixed ±8448.
            if (Match.mode == 8) {
                if (team.computer == 0) {
                    rangeMin -= 7680;
                    rangeMax += 7680;
                } else {
                    rangeMin = -8448;
                    rangeMax = 8448;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the user focus, with its userControlled flag and pending inputs, to this player and clears
     * the inputs of the old focus.
     */
    final void setFocus() {
        if (focusPlayer != this) {
            if (focusPlayer != null) {
                focusPlayer.kickDirection = -1;
                focusPlayer.pendingKick = -1;
                focusPlayer.userControlled = false;
                focusPlayer.sprinting = false;
                focusPlayer.sprintLatched = false;
                focusPlayer.clearCommand(false);
            }
            userControlled = true;
            focusPlayer = this;
            // A focused keeper keeps his current command.
            if (slot != 0) {
                clearCommand(false);
            }
            pendingDirection = -1;
            controlMode = 0;
            sprinting = false;
            chargeMode = 0;
            actionCode = 16;
            Engine.showName(Engine.slotPlayerNames[slot]);
        }
    }

    /**
     * Drops the user focus together with its queued kick, kick direction and command, and cancels
     * any charge in progress.
     */
    static void clearFocus() {
        if (focusPlayer != null) {
            focusPlayer.kickDirection = -1;
            focusPlayer.pendingKick = -1;
            focusPlayer.sprintLatched = false;
            focusPlayer.userControlled = false;
            focusPlayer.clearCommand(false);
            focusPlayer = null;
        }
        chargeMode = 0;
    }

    // Reads the keys for the human-controlled player.
    private void handleInput() {
        // Keys are read in open play outside Engine.matchPeriod 99, or during a computer set piece
        // after modePhase 2. Bits 1 to 128 are directions, 256 pass, 512 cross and 1024 shot, and
        // 1792 is any of the three action keys.
        if (Match.mode == 0 && Engine.matchPeriod != 99 || Match.cpuSetPiece && Match.modePhase > 2) {
            // When the keeper holds the ball for a team with computer 1, the focused player
            // only runs to the centre spot.
            if (Car.heldByKeeper && ballCarrier.team.computer == 1) {
                if (Engine.randomRange(0, 1) == 0) {
                    Engine.startEffect((byte) 0);
                } else {
                    Engine.startEffect((byte) 6);
                }
                moveToPointNow(0, 0, false);
                return;
            }
            // actionCode 20, the run to a guard point, is cancelled by any key.
            if (actionCode == 20 && Engine.anyKeyPressed()) {
                actionCode = 16;
            }
            // A quick tap of the pass key by an outfield player requests a one-two, once per team
            // until it is used.
            if (Engine.isQuickTap(256) && oneTwoRunners[team.teamIndex] == null && !oneTwoRequested[team.teamIndex] && slot != 0) {
                oneTwoRequested[team.teamIndex] = true;
            }
            // Charged pass: while the key is held chargeLevel goes 0, 1, 2, 3, 4 and then up by 2
            // to 12. On release it passes to Match.passReceiver if one is set, otherwise to
            // findPassTarget's choice along desiredFacing. Without the ball the pass is queued as
            // pendingKick 2.
            if (chargeMode == 5) {
                if (Engine.isHeld(256) && chargeLevel < 12) {
                    if (chargeLevel <= 3) {
                        chargeLevel++;
                    } else {
                        chargeLevel += 2;
                    }
                } else {
                    if (Match.passReceiver == null) {
                        findPassTarget(desiredFacing, 0);
                        if (hasBall) {
                            passTo(passTargetX, passTargetY, passTargetSlot);
                            Engine.startEffect((byte) 1);
                            Engine.effectLoopsLeft = 5;
                        } else {
                            pendingKick = 2;
                        }
                    } else if (hasBall) {
                        passTo(Match.passTargetX, Match.passTargetY, Match.passReceiver.slot);
                        if (Engine.randomRange(0, 1) == 0) {
                            Engine.startEffect((byte) 1);
                        } else {
                            Engine.startEffect((byte) 3);
                        }
                        if (Engine.approxLength(Match.passReceiver.m_posX - destX, Match.passReceiver.m_posY - destY) <= 1536) {
                            Match.passReceiver.stopMoving();
                        }
                    } else {
                        pendingKick = 2;
                    }
                    chargeMode = 0;
                    if (chargeLevel >= 3) {
                    }
                }
            } else if (chargeMode == 2) {
                // Charged cross: it starts at 4 and rises by 2 to a cap of 12. findPassTarget mode
                // 2 turns the level into its distance band. In the corner zone with nobody found,
                // aimCrossAtGoal chooses the target instead.
                if (Engine.isHeld(512) && chargeLevel < 12) {
                    chargeLevel += 2;
                    if (chargeLevel > 12) {
                        chargeLevel = 12;
                    }
                } else {
                    if (!findPassTarget(desiredFacing, 2) && inCornerZone()) {
                        aimCrossAtGoal();
                    }
                    if (hasBall) {
                        crossTo(passTargetX, passTargetY, 7680);
                        Engine.startEffect((byte) 5);
                    } else {
                        pendingKick = 3;
                    }
                    chargeMode = 0;
                }
            } else if (chargeMode == 3) {
                // Charged shot: it starts at 1. Released below 3 it is shoot(0). Otherwise the
                // height is 11776·(chargeLevel − r)/12 with r random 0-3, so level 12 with r 2
                // gives 9813.
                if (Engine.isHeld(1024) && chargeLevel < 12) {
                    chargeLevel += 2;
                    if (chargeLevel > 12) {
                        chargeLevel = 12;
                    }
                } else {
                    if (hasBall) {
                        if (chargeLevel < 3) {
                            shoot(0);
                            if (Engine.randomRange(0, 1) == 0) {
                                Engine.startEffect((byte) 4);
                            } else {
                                Engine.startEffect((byte) 3);
                            }
                            Engine.effectLoopsLeft = 5;
                        } else {
                            shoot(11776 * (chargeLevel - Engine.randomRange(0, 3)) / 12);
                            Engine.startEffect((byte) 1);
                            Engine.effectLoopsLeft = 5;
                        }
                    } else {
                        pendingKick = 4;
                    }
                    chargeMode = 0;
                }
            } else if (!Match.cpuSetPiece && Engine.wasPressed(1792)) {
                // A keeper lying or holding the ball in phase 8 kicks out at once, using
                // findPassTarget mode 3 along his facing.
                if (slot == 0 && phase == 8 && (action == 107 || action == 108)) {
                    findPassTarget(facing, 3);
                    crossTo(passTargetX, passTargetY, 7680);
                    Engine.startEffect((byte) 5);
                } else if (!controlled && this != dribbler) {
                    // A carrier who is neither the receiver nor the dribbler starts charging. In
                    // his own end, beyond ±48128, the shot key becomes an immediate cross (mode 1)
                    // in the attacking direction.
                    if (hasBall) {
                        if (Engine.wasPressed(256)) {
                            chargeMode = 5;
                            chargeLevel = 0;
                        } else if (Engine.wasPressed(512)) {
                            chargeMode = 2;
                            chargeLevel = 4;
                        } else if (Engine.wasPressed(1024)) {
                            if (!team.attacksPositiveX ? m_posX >= 48128 : m_posX <= -48128) {
                                findPassTarget(team.attacksPositiveX ? 2 : 6, 1);
                                crossTo(passTargetX, passTargetY, 7680);
                                Engine.startEffect((byte) 5);
                            } else {
                                chargeMode = 3;
                                chargeLevel = 1;
                            }
                        }
                    } else if ((ballCarrier != null && team != ballCarrier.team) || (dribbler != null && team != dribbler.team)) {
                        if (otherTeam.goalkeeper.phase != 8) {
                            if (Engine.wasPressed(256)) {
                                if (distance <= 3584) {
                                    tackle();
                                    Engine.startEffect((byte) 4);
                                    Engine.effectLoopsLeft = 5;
                                } else {
                                    actionCode = 20;
                                    if (ballCarrier != null) {
                                        team.computeGuardPoint(slot, ballCarrier.slot);
                                    } else {
                                        team.computeGuardPoint(slot, dribbler.slot);
                                    }
                                    moveToPointNow(Match.guardX, Match.guardY, false);
                                }
                            } else if (Engine.wasPressed(512)) {
                                slide();
                                Engine.startEffect((byte) 4);
                            } else if (Engine.wasPressed(1024)) {
                                slide();
                                Engine.startEffect((byte) 4);
                            }
                        }
                    } else {
                        // With a loose ball or a team-mate in possession, the press is queued as
                        // pendingKick, and actionCode 18 makes the player run to the ball.
                        actionCode = 18;
                        if (Engine.wasPressed(256)) {
                            pendingKick = 2;
                        } else if (Engine.wasPressed(512)) {
                            pendingKick = 3;
                        } else if (Engine.wasPressed(1024)) {
                            pendingKick = 4;
                        }
                    }
                } else if (Engine.wasPressed(256)) {
                    // For the receiver or the dribbler: on team side 1 the pass key charges, on
                    // other sides it queues. The cross key charges. The shot key queues a cross in
                    // his own end and charges a shot elsewhere.
                    if (team.side == 1) {
                        chargeMode = 5;
                        chargeLevel = 0;
                    } else {
                        pendingKick = 2;
                    }
                } else if (Engine.wasPressed(512)) {
                    chargeMode = 2;
                    chargeLevel = 4;
                } else if (Engine.wasPressed(1024)) {
                    if (!team.attacksPositiveX ? m_posX >= 48128 : m_posX <= -48128) {
                        pendingKick = 3;
                    } else {
                        chargeMode = 3;
                        chargeLevel = 1;
                    }
                }
            }
            // Movement keys are read only while standing or moving. Bit n maps to direction (n +
            // 1) & 7, so bit 7 is direction 0, and the highest held bit wins.
            if (command == 1 || command == 0) {
                int direction = -1;
                for (int bit = 0; bit <= 7; bit++) {
                    if (Engine.isHeld(1 << bit)) {
                        direction = bit + 1 & 7;
                        // Holding a direction with stat2 and stat1 at 3 switches to push-ahead
                        // control outside gameMode 6. A quick tap latches a sprint, and releasing
                        // the key ends it.
                        if ((controlMode == 0 || controlMode == 2) && stat2 == 3 && stat1 == 3 && Engine.gameMode != 6) {
                            controlMode = 1;
                        }
                    }
                    if (Engine.isQuickTap(1 << bit)) {
                        sprintLatched = true;
                        controlMode = 1;
                        sprinting = true;
                    }
                    if (Engine.wasReleased(1 << bit)) {
                        controlMode = 0;
                        sprinting = false;
                    }
                }
                // The receiver passes the held direction to runToMeetBall and nothing more is read
                // this frame.
                if (controlled) {
                    runToMeetBall(direction);
                    return;
                }
                // Holding the pass key without pressing it anew makes the player chase the ball,
                // or tackle when the carrier is within reach.
                if (Engine.isHeld(256) && !Engine.wasPressed(256) && !hasBall) {
                    if (distance < reach && ballCarrier != null) {
                        tackle();
                        Engine.startEffect((byte) 1);
                        return;
                    }
                    moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, true);
                    Engine.startEffect((byte) 4);
                    return;
                }
                if (actionCode == 18) {
                    // actionCode 18 runs at the ball. A held direction becomes the kickDirection
                    // for when he reaches it.
                    moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
                    if (Engine.randomRange(0, 1) == 0) {
                        Engine.startEffect((byte) 0);
                    } else {
                        Engine.startEffect((byte) 6);
                    }
                    Engine.effectLoopsLeft = 5;
                    if (direction != -1) {
                        setKickDirection(direction);
                        if (Engine.randomRange(0, 1) == 0) {
                            Engine.startEffect((byte) 0);
                        } else {
                            Engine.startEffect((byte) 6);
                        }
                        Engine.effectLoopsLeft = 5;
                        return;
                    }
                } else if (actionCode == 20) {
                    // On arrival, or within 3584 of the ball, the guard run becomes a tackle.
                    if (arrived || distance < 3584) {
                        tackle();
                        Engine.startEffect((byte) 4);
                        actionCode = 16;
                        return;
                    }
                } else {
                    // A held direction. The dribbler keeps running along facing, and a different
                    // key switches him to keep-at-foot control with that direction as
                    // kickDirection. With a loose ball the key just sets kickDirection. Otherwise
                    // the player steers that way and any short-steer charge is reset.
                    if (direction != -1) {
                        if (this == dribbler) {
                            steer(facing);
                            if (direction != facing) {
                                controlMode = 2;
                                kickDirection = direction;
                                pendingKick = -1;
                                actionCode = 18;
                            } else {
                                controlMode = 1;
                            }
                        } else if (ballCarrier == null) {
                            actionCode = 18;
                            setKickDirection(direction);
                        } else {
                            kickDirection = -1;
                            pendingKick = -1;
                            sprintLatched = false;
                            if (chargeMode == 4) {
                                chargeMode = 0;
                                chargeLevel = 0;
                            }
                            steer(direction);
                        }
                        pendingDirection = direction;
                        return;
                    }
                    // No direction while running. The dribbler turns back to the ball in
                    // keep-at-foot control, and without a queued kick or a held action key he sets
                    // chargeLevel 6 and stops. Other players stop, except a carrier who had a
                    // direction, who starts chargeMode 4.
                    if (phase == 1) {
                        if (this == dribbler) {
                            steer(directionToBall);
                            controlMode = 2;
                            if (pendingKick == -1 && !Engine.isHeld(1792)) {
                                chargeLevel = 6;
                                return;
                            }
                        } else {
                            if (chargeMode == 0) {
                                if (pendingDirection != -1 && hasBall) {
                                    chargeMode = 4;
                                    chargeLevel = 0;
                                    steer(pendingDirection);
                                    controlMode = 2;
                                    return;
                                }
                                clearCommand(false);
                                controlMode = 0;
                                sprinting = false;
                                return;
                            }
                            if (chargeMode == 4) {
                                // A short direction hold with the ball (chargeMode 4) steers for
                                // up to 6 frames before clearing the command.
                                if (chargeLevel < 6) {
                                    chargeLevel++;
                                    steer(pendingDirection);
                                    return;
                                }
                                chargeMode = 0;
                                pendingDirection = -1;
                                clearCommand(false);
                                controlMode = 0;
                                sprinting = false;
                                return;
                            }
                        }
                    } else if (phase == 0 && !hasBall && !controlled && facing != directionToBall) {
                        turnTo(-1);
                    }
                }
            }
            return;
        }
    }

    /**
     * Aims a cross from the corner zone. It first looks with mode 5 along the direction to the
     * point (facingOrient(135168), 0), then falls back to mode 2 straight up or down the pitch
     * towards y 0. It also marks stage 24 of gameMode 6 as done.
     */
    private void aimCrossAtGoal() {
        int dir = directionOf(team.facingOrient(135168) - m_posX, 0 - m_posY);
        int inwardDir = m_posY > 0 ? 0 : 4;
        if (!findPassTarget(dir, 5)) {
            findPassTarget(inwardDir, 2);
        }
        if (Engine.gameMode == 6 && Match.stage == 24) {
            Match.stageActionDone = true;
        }
    }

    /**
     * Starts a pass (2), cross (3) or shot (4) from the destination that passTo, crossTo or shoot
     * set. fromController false means the ball is already held; true means it is being received
     * and played first time. The action comes from the turn needed and the route state, the target
     * is frozen into pendingX/Y/Mode, and updateKick runs at once when the ball is held.
     */
    private void startKick(int phaseType, boolean fromController) {
        if (!fromController) {
            if (!hasBall) {
                command = 0;
                return;
            }
            // At a set piece the kicker first walks to a ball more than 1536 away, then stands
            // still to kick.
            if (Match.mode != 0) {
                if (this.distance > 1536) {
                    chaseBall();
                    return;
                }
                m_velX = 0;
                m_velY = 0;
                needsRedirect = false;
            }
        }
        // Height one frame back: ball z minus its vertical velocity.
        int ballHeight = Car.ball.m_posZ - Car.ball.m_velZ;
        if (Car.throwInHeld && Match.kicker == this) {
            phase = phaseType;
            pendingX = destX;
            pendingY = destY;
            pendingMode = moveType;
            facing = directionOf(pendingX - m_posX, pendingY - m_posY);
            setAction(46);
        } else if (!fromController && ballHeight > 5120) {
            trotWithBall();
        } else {
            // A first-time shot while already facing roughly at the target keeps the run-up speed.
            // Every other kick stops the player.
            if (phaseType != 4 || fromController || !isNearDirection(facing, directionOf(destX - m_posX, destY - m_posY))) {
                m_velY = 0;
                m_velX = 0;
            }
            phase = phaseType;
            pendingX = destX;
            pendingY = destY;
            pendingMode = moveType;
            savedHeight = Car.ball.m_posZ;
            // routeVariant being non-zero means a route-reception volley. The player moves half the
            // distance from the current point to the route target, capped at 2·speedFast, and the
            // kick direction is reversed if it points backwards.
            if (fromController && team.routeVariant != 0) {
                desiredFacing = facing;
                if (isBehind(pendingX, pendingY)) {
                    if (phaseType == 2) {
                        findPassTarget(facing, 0);
                        passTo(passTargetX, passTargetY, passTargetSlot);
                    } else {
                        findPassTarget(facing, 1);
                        crossTo(passTargetX, passTargetY, 7680);
                    }
                    pendingX = destX;
                    pendingY = destY;
                    pendingMode = moveType;
                }
                // Targets more than 40960 away are replaced by a point 16 steps of 2560, about
                // 40960, along the same line.
                if (Engine.approxLength(pendingX - m_posX, pendingY - m_posY) > 40960) {
                    directionTo(2560, pendingX - m_posX, pendingY - m_posY);
                    pendingX = m_posX + (stepX << 4);
                    pendingY = m_posY + (stepY << 4);
                }
                int dx;
                int dy;
                int moveDistance;
                if (team.routeVariant == 1) {
                    dx = team.routeBallX - team.routeX;
                    dy = team.routeBallY - team.routeY;
                    moveDistance = Engine.approxLength(dx, dy) / 2;
                    setAction(15);
                } else {
                    dx = team.routeBallX - team.routeX;
                    dy = team.routeBallY - team.routeY;
                    moveDistance = Engine.approxLength(dx, dy) / 2;
                    setAction(35);
                }
                // The volley move is capped at 2·speedFast, for example 4480 when speed is 1792
                // and speedFast 2240.
                if (moveDistance > speedFast << 1) {
                    moveDistance = speedFast << 1;
                }
                directionTo(moveDistance, dx, dy);
                m_velX = stepX;
                m_velY = stepY;
                if (isNearDirection(directionOf(m_velX, m_velY), facing + 4 & 7)) {
                    stepInDirection(moveDistance, facing);
                    m_velX = stepX;
                    m_velY = stepY;
                }
                // Deceleration is a fifth of the velocity, so the lunge stops after about five
                // frames.
                decelX = -m_velX / 5;
                decelY = -m_velY / 5;
                team.routeVariant = 0;
            } else if (fromController
                    && (Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN)
                    && (team.routeActive ? team.routeType == 0
                    : onPath(3) && Car.pathZ[Car.posInPath + 3 - 2] > 5120)) {
                gainBall();
                int dx = pendingX - m_posX;
                int dy = pendingY - m_posY;
                facing = directionOf(dx, dy);
                desiredFacing = facing;
                if (Engine.approxLength(dx, dy) > 40960) {
                    directionTo(2560, dx, dy);
                    pendingX = m_posX + (stepX << 4);
                    pendingY = m_posY + (stepY << 4);
                }
                setAction(13);
            } else if (fromController && (Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) && phaseType == 4
                    && (team.routeActive ? team.routeType == 4
                    : onPath(2) && Car.pathZ[Car.posInPath + 2 - 2] > 7168)) {
                gainBall();
                switch (directionOf(-(pendingX - m_posX), -(pendingY - m_posY))) {
                    case 0:
                    case 7:
                        facing = 0;
                        desiredFacing = 0;
                        break;
                    case 1:
                    case 2:
                        facing = 2;
                        desiredFacing = 2;
                        break;
                    case 3:
                    case 4:
                        facing = 4;
                        desiredFacing = 4;
                        break;
                    case 5:
                    case 6:
                        facing = 6;
                        desiredFacing = 6;
                        break;
                    default:
                        break;
                }
                setAction(47);
            } else {
                if (fromController) {
                    gainBall();
                }
                // Otherwise the action comes from the turn to the target. Turns of 2 or 3 use
                // turning kicks and rotate facing by 2 that way, turns of -1 to 1 kick straight,
                // and 4 (behind) uses action 22 or 28 and takes desiredFacing.
                switch (directionDelta(facing, directionOf(pendingX - m_posX, pendingY - m_posY))) {
                    case -3:
                    case -2:
                        if (phaseType == 2 || phaseType == 3
                                || phaseType == 4 && moveType < 1963) {
                            setAction(19);
                        } else if (phaseType == 4) {
                            setAction(25);
                        }
                        facing = facing - 2 & 7;
                        break;
                    case -1:
                    case 0:
                    case 1:
                        if (phaseType == 2
                                || phaseType == 4 && moveType < 1963) {
                            setAction(11);
                        } else if (phaseType == 3) {
                            setAction(12);
                        } else if (phaseType == 4) {
                            setAction(18);
                        }
                        break;
                    case 2:
                    case 3:
                        if (phaseType == 2 || phaseType == 3
                                || phaseType == 4 && moveType < 1963) {
                            setAction(20);
                        } else if (phaseType == 4) {
                            setAction(26);
                        }
                        facing = facing + 2 & 7;
                        break;
                    case 4:
                        if (phaseType == 2 || phaseType == 3
                                || phaseType == 4 && moveType < 1963) {
                            setAction(22);
                        } else if (phaseType == 4) {
                            setAction(28);
                        }
                        facing = desiredFacing;
                        break;
                    default:
                        break;
                }
            }
        }
        desiredFacing = facing;
        // A pass to a team-mate slot (pendingMode 0-10) stops that receiver when he is running
        // (phase 1) and already within 1536 of the target, so he waits for the ball.
        if (phaseType == 2 && pendingMode >= 0 && pendingMode < 11
                && team.actors[pendingMode].phase == 1
                && Engine.approxLength(team.actors[pendingMode].m_posX - pendingX, team.actors[pendingMode].m_posY - pendingY) <= 1536) {
            team.actors[pendingMode].stopMoving();
        }
        if (hasBall) {
            updateKick();
        }
    }

    /**
     * Releases a volley on the route (actions 15 and 35, ball not held) at animation frame 2. It
     * runs only while the ball is loose, the route is active and someone else touched it last. The
     * ball is launched by phase as in updateKick, placed 3072 ahead at height 2048, and the route
     * ends.
     */
    private void updateRoutineKick() {
        if (previousCarrier != this && ballCarrier == null && team.routeActive) {
            int frameCheck = this.m_animStep;
            if (action == 15) {
            }
            if (frameCheck == 2) {
                gainBall();
                loseBall();
                if (phase == 2) {
                    Car.launch(Car.GROUNDED, pendingX, pendingY, 0, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                    Engine.playTrack(9);
                } else if (phase == 3) {
                    Car.launch(Car.HIGH_LONG, pendingX, pendingY, pendingMode, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                    Engine.playTrack(9);
                } else if (phase == 4) {
                    Car.launch(Car.HIGH_SHORT, pendingX, pendingY, pendingMode, -1, -1);
                    activityCount += 2;
                    Engine.countStat(team.teamIndex, Engine.statShots);
                    // A shot counts on target when pendingY is inside ±7680, the height is below
                    // 10240 and the target lies ahead of the shooter in the attacking direction.
                    if (pendingY > -7680 && pendingY < 7680 && pendingMode < 10240 && (team.attacksPositiveX ? pendingX > m_posX : pendingX < m_posX)) {
                        Engine.countStat(team.teamIndex, Engine.statShotsOnTarget);
                    }
                    Engine.playTrack(8);
                }
                stepInDirection(3072, facing);
                Car.ball.m_posX = m_posX + stepX;
                Car.ball.m_posY = m_posY + stepY;
                Car.ball.m_posZ = 2048;
                team.routeActive = false;
            }
            return;
        }
    }

    // Keeps the ball at the foot during a kick animation and releases it on the contact frame.
    private void updateKick() {
        // Frame at which the ball leaves the foot. It is 2 unless listed below, for example 3 for
        // action 18 at chargeLevel 6 or more and 4 for the keeper's action 109.
        int contactFrame = 2;
        switch (action) {
            case 12:
            case 18:
                if (action == 18) {
                    if (chargeLevel < 6) {
                        contactFrame = 2;
                    } else {
                        contactFrame = 3;
                    }
                } else {
                    contactFrame = 3;
                }
                break;
            case 13:
                contactFrame = 3;
                break;
            case 15:
                contactFrame = 2;
                break;
            case 22:
            case 28:
                contactFrame = 2;
                break;
            case 25:
            case 26:
                contactFrame = 2;
                break;
            case 35:
                contactFrame = 2;
                break;
            case 46:
                contactFrame = 3;
                break;
            case 47:
                contactFrame = 2;
                break;
            case 109:
                contactFrame = 4;
                break;
            default:
                break;
        }
        // If the ball is further away than its previous position, it is put back there and the
        // cached distance and direction are refreshed. The exception is a running shot outside a
        // route, where in open play the ball is set 2304 ahead instead.
        int posDist = Engine.approxLength(Car.ball.m_prevPosX - m_posX, Car.ball.m_prevPosY - m_posY);
        if (distance > posDist) {
            if (phase == 4 && !team.routeActive) {
                stepInDirection(2304, facing);
                if (Match.mode == 0) {
                    Car.ball.m_posX = m_posX + stepX;
                    Car.ball.m_posY = m_posY + stepY;
                }
            } else {
                Car.ball.m_posX = Car.ball.m_prevPosX;
                Car.ball.m_posY = Car.ball.m_prevPosY;
                distance = posDist;
                directionToBall = directionOf(Car.ball.m_prevPosX - m_posX, Car.ball.m_prevPosY - m_posY);
            }
        }
        // For ground kicks a close ball in front sits 1536 ahead. For actions 13 and 47 the ball
        // is also lowered from savedHeight towards 8192 or 7168 by the contact frame. Example:
        // contactFrame 3, savedHeight 12000, step 0 and m_animTime 0 give 8192 + 3808·3/4 = 11048.
        if (action != 13 && action != 47) {
            if (distance < 1536 && Math.abs(directionDelta(facing, directionToBall)) <= 1) {
                stepInDirection(1536, facing);
                Car.ball.m_posX = m_posX + stepX;
                Car.ball.m_posY = m_posY + stepY;
            }
        } else {
            int min = action == 13 ? 8192 : 7168;
            if (m_animStep < contactFrame) {
                Car.ball.m_posZ = min + (savedHeight - min) * (contactFrame + 1 - m_animStep - m_animTime - 1) / (contactFrame + 1);
                if (distance < 1536) {
                    stepInDirection(1536, facing);
                    Car.ball.m_posX = m_posX + stepX;
                    Car.ball.m_posY = m_posY + stepY;
                }
            } else {
                stepInDirection(1536, facing);
                Car.ball.m_posZ = min;
                Car.ball.m_posX = m_posX + stepX;
                Car.ball.m_posY = m_posY + stepY;
            }
        }
        // On the contact frame a set piece ends (Match.mode back to 0) and the ball is released
        // and launched by phase, with stats and a sound.
        if (m_animStep == contactFrame) {
            if (Match.mode != 0 && Match.modePhase > 2) {
                Match.mode = 0;
                Match.cpuSetPiece = false;
            }
            // A held throw-in is released 7680 high, and only phase 3 launches it here, as a
            // ground ball.
            if (Car.throwInHeld && Match.kicker == this) {
                loseBall();
                Car.throwInHeld = false;
                Car.ball.m_posZ = 7680;
                if (phase == 3) {
                    Car.launch(Car.GROUNDED, pendingX, pendingY, 0, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                }
            } else if (action == 13) {
                loseBall();
                if (phase == 2 || phase == 3) {
                    Car.launch(Car.GROUNDED, pendingX, pendingY, 0, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                    Engine.playTrack(9);
                } else if (phase == 4) {
                    Car.launch(Car.HIGH_SHORT, pendingX, pendingY, pendingMode, -1, -1);
                    activityCount += 2;
                    Engine.countStat(team.teamIndex, Engine.statShots);
                    if (pendingY > -7680 && pendingY < 7680 && pendingMode < 10240
                            && (team.attacksPositiveX ? pendingX > m_posX : pendingX < m_posX)) {
                        Engine.countStat(team.teamIndex, Engine.statShotsOnTarget);
                    }
                    Engine.playTrack(8);
                }
            } else {
                loseBall();
                if (phase == 2) {
                    Car.launch(Car.GROUNDED, pendingX, pendingY, 0, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                    // After a computer team's forward ground pass (team.toTile(pendingX) above 0),
                    // half the time an outfield passer also requests a one-two.
                    if (team.computer == 1 && team.toTile(pendingX) > 0 && Engine.randomRange(0, 9) <= 4
                            && oneTwoRunners[team.teamIndex] == null && slot != 0) {
                        oneTwoRequested[team.teamIndex] = true;
                    }
                    Engine.playTrack(9);
                } else if (phase == 3) {
                    Car.launch(Car.HIGH_LONG, pendingX, pendingY, pendingMode, -1, -1);
                    Engine.countStat(team.teamIndex, Engine.statPassesTried);
                    Engine.playTrack(9);
                } else if (phase == 4) {
                    if (team.computer == 0 && chargeLevel >= 6
                            || team.computer == 1 && Engine.randomRange(0, 1) == 0) {
                        Car.launch(Car.HIGH_SHORT, pendingX, pendingY, pendingMode, -1, -1);
                    } else {
                        Car.launch(Car.HIGH_SHORT, pendingX, pendingY, pendingMode, -1, -1);
                    }
                    activityCount += 2;
                    Engine.countStat(team.teamIndex, Engine.statShots);
                    if (pendingY > -7680 && pendingY < 7680 && pendingMode < 10240 &&
                            (team.attacksPositiveX ? pendingX > m_posX : pendingX < m_posX)) {
                        Engine.countStat(team.teamIndex, Engine.statShotsOnTarget);
                    }
                    Engine.playTrack(8);
                }
            }
            // After a cross (Car.mode 1) from the corner area, both teams set up route
            // receptions.
            team.routeActive = Car.mode == Car.HIGH_LONG && inCornerZone();
            otherTeam.routeActive = team.routeActive;
            Match.bigKickTeam = team.teamIndex;
        }
    }

    /**
     * Starts from slot 10 and checks slots 0, or 1 when includeKeeper is false, through 9 with a
     * strict comparison. Ties therefore keep slot 10 first and then the lowest slot.
     */
    static Player nearestToBall(int teamIndex, boolean includeKeeper) {
        Player nearest = Match.teams[teamIndex].actors[10];
        int best = nearest.distance;
        for (int k = includeKeeper ? 0 : 1; k < 10; k++) {
            Player candidate = Match.teams[teamIndex].actors[k];
            if (candidate.distance < best) {
                best = candidate.distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    // Pushes overlapping players apart around the ball carrier.
    static void resolveCollisions() {
        if (Engine.gameMode == 2 || Engine.gameMode == 6) {
            return;
        }
        if (Match.mode != 0) {
            return;
        }
        // Chooses one pair. With a loose ball it takes each team's receiver or nearest player; the
        // player of the team that last had the ball moves, and the two swap roles when the anchor
        // is slower. With a carrier, the carrier anchors and the mover is a computer opponent in
        // aiState 7, or the focused player, or the nearest opponent.
        Player mover = null;
        Player anchor;
        if (ballCarrier == null) {
            Player playerA;
            if (controllers[0] == null) {
                playerA = nearestToBall(0, true);
            } else {
                playerA = controllers[0];
            }
            Player playerB;
            if (controllers[1] == null) {
                playerB = nearestToBall(1, true);
            } else {
                playerB = controllers[1];
            }
            if (previousCarrier == null) {
                anchor = playerA;
                mover = playerB;
            } else {
                anchor = previousCarrier.team.teamIndex == 0 ? playerB : playerA;
                mover = previousCarrier.team.teamIndex == 0 ? playerA : playerB;
            }
            if (anchor != null && mover != null && anchor.speed < mover.speed) {
                Player swap = mover;
                mover = anchor;
                anchor = swap;
            }
        } else {
            anchor = ballCarrier;
            if (ballCarrier.otherTeam.computer == 1) {
                for (int l = 0; l < 11; l++) {
                    if (ballCarrier.otherTeam.actors[l].aiState == 7) {
                        mover = ballCarrier.otherTeam.actors[l];
                        break;
                    }
                }
            } else {
                mover = focusPlayer;
            }
            if (mover == null) {
                mover = nearestToBall(1 - anchor.team.teamIndex, true);
            }
        }
        if (anchor == null || mover == null) {
            return;
        }
        // Players in actions 15, 17 or 31 are never pushed.
        if (mover.action == 15 || mover.action == 17 || mover.action == 31) {
            return;
        }
        // Only pairs within 2048 by weightedLength are separated.
        if (Engine.weightedLength(anchor.m_posX - mover.m_posX, anchor.m_posY - mover.m_posY) > 2048) {
            return;
        }
        int moved = 0;
        int anchorToMover = directionOf(mover.m_posX - anchor.m_posX, mover.m_posY - anchor.m_posY);
        int moverSpeed = Engine.approxLength(mover.m_velX, mover.m_velY);
        // A mover behind the anchor, running into him faster than the anchor moves, is placed 1536
        // from the anchor one direction step to the side he is on.
        if (anchor.isBehind(mover.m_posX, mover.m_posY)) {
            int moverToAnchor = directionOf(anchor.m_posX - mover.m_posX, anchor.m_posY - mover.m_posY);
            if (isNearDirection(mover.facing, moverToAnchor) && moverSpeed > Engine.approxLength(anchor.m_velX, anchor.m_velY)) {
                int side;
                if (mover.isRightOf(anchor.m_posX, anchor.m_posY, mover.facing)) {
                    side = anchorToMover + 1 & 7;
                } else {
                    side = anchorToMover - 1 & 7;
                }
                stepInDirection(1536, side);
                mover.m_posX = anchor.m_posX + stepX;
                mover.m_posY = anchor.m_posY + stepY;
                mover.needsRedirect = true;
                mover.forceMove = true;
            }
        } else {
            // A mover in front or beside is nudged 512 sideways. If he is straight ahead, the
            // anchor is nudged 512 the other way. The mover then steps out 512 at a time until
            // they are 1536 apart.
            int anchorSide = anchor.facing;
            int side;
            if (anchor.isRightOf(mover.m_posX, mover.m_posY, anchor.facing)) {
                side = anchor.facing + 1 & 7;
                if (anchorToMover == anchor.facing) {
                    anchorSide = anchor.facing - 1 & 7;
                }
            } else {
                side = anchor.facing - 1 & 7;
                if (anchorToMover == anchor.facing) {
                    anchorSide = anchor.facing + 1 & 7;
                }
            }
            stepInDirection(512, side);
            mover.m_posX += stepX;
            mover.m_posY += stepY;
            moved = 1;
            if (anchorToMover == anchor.facing) {
                stepInDirection(512, anchorSide);
                anchor.m_posX += stepX;
                anchor.m_posY += stepY;
                anchor.needsRedirect = true;
                anchor.forceMove = true;
            }
            while (Engine.approxLength(anchor.m_posX - mover.m_posX, anchor.m_posY - mover.m_posY) < 1536) {
                stepInDirection(512, side);
                mover.m_posX += stepX;
                mover.m_posY += stepY;
            }
        }
        // A mover lying on the anchor's path this frame, within 1536 of the segment from the
        // anchor's previous position to his current one, is placed 1536 to the side.
        if (Engine.pointNearSegment(mover.m_posX, mover.m_posY, anchor.m_prevPosX, anchor.m_prevPosY, anchor.m_posX, anchor.m_posY, 1536)) {
            int side;
            if (anchor.isRightOf(mover.m_posX, mover.m_posY, anchor.facing)) {
                side = anchor.facing + 1 & 7;
            } else {
                side = anchor.facing - 1 & 7;
            }
            stepInDirection(1536, side);
            mover.m_posX = anchor.m_posX + stepX;
            mover.m_posY = anchor.m_posY + stepY;
            moved = 1;
        }
        // A push larger than twice the mover's own speed is halved back towards his previous
        // position, which can bring him closer again before the last check.
        if (Engine.approxLength(mover.m_posX - mover.m_prevPosX, mover.m_posY - mover.m_prevPosY) > moverSpeed << 1) {
            mover.m_posX = (mover.m_posX + mover.m_prevPosX) / 2;
            mover.m_posY = (mover.m_posY + mover.m_prevPosY) / 2;
        }
        // A mover still within 1536 is finally set 1536 out along the line from the anchor.
        if (Engine.approxLength(mover.m_posX - anchor.m_posX, mover.m_posY - anchor.m_posY) < 1536) {
            directionTo(1536, mover.m_posX - anchor.m_posX, mover.m_posY - anchor.m_posY);
            mover.m_posX = anchor.m_posX + stepX;
            mover.m_posY = anchor.m_posY + stepY;
            moved = 1;
        }
        // A pushed player recomputes his run next frame and turns to the ball. A user sprinting in
        // phase 1 with moveType 7 keeps going.
        if (moved != 0 && (!mover.userControlled || mover.phase != 1 || mover.moveType != 7)) {
            mover.needsRedirect = true;
            mover.forceMove = true;
            if (mover.facing != mover.directionToBall) {
                mover.turnTo(-1);
                return;
            }
            mover.clearCommand(false);
        }
    }

    /**
     * Makes this player the carrier and resets every player's queued inputs. When offsidePlayer
     * is receiving, it calls the offside set piece.
     */
    final void gainBall() {
        // The one-two ends when the runner himself receives, or when any player who is not the
        // team's receiver does.
        if (oneTwoRunners[team.teamIndex] != null
                && (oneTwoRunners[team.teamIndex] == this || !controlled)) {
            oneTwoRequested[team.teamIndex] = false;
            oneTwoRunners[team.teamIndex] = null;
        }
        Match.runnerSlot = -1;
        if (ballCarrier != null) {
            ballCarrier.hasBall = false;
            previousCarrier = ballCarrier;
        }
        hasBall = true;
        ballCarrier = this;
        possessionTime = 0;
        // Taking the ball from a dribble starts possessionTime at 3.
        if (dribbler != null) {
            dribbler = null;
            possessionTime = 3;
        }
        // A human team focuses its new carrier.
        if (team.computer == 0) {
            setFocus();
        }
        releaseControl();
        // Queued kick direction, pending kick and actionCode are reset for all 22 players, so no
        // earlier key press fires for the new possession.
        for (int i = 0; i < 11; i++) {
            Match.teamA.actors[i].kickDirection = -1;
            Match.teamA.actors[i].pendingKick = -1;
            Match.teamA.actors[i].actionCode = 16;
            Match.teamB.actors[i].kickDirection = -1;
            Match.teamB.actors[i].pendingKick = -1;
            Match.teamB.actors[i].actionCode = 16;
            Match.teamA.actors[i].sprintLatched = false;
        }
        // When the other side is human, focus goes to the nearest non-keeper of team 0.
        if (otherTeam.computer == 0) {
            nearestToBall(0, false).setFocus();
        }
        if (offsidePlayer == this) {
            Match.offsidePlayer = this;
            Match.startMode(6, 1 - team.teamIndex, m_posX, m_posY);
            Engine.countStat(team.teamIndex, Engine.statOffsides);
        } else {
            offsidePlayer = null;
        }
    }

    /**
     * Leaves the ball loose and restarts looseTime. It also clears dribbler, so kickAhead must set
     * the dribbler after calling it.
     */
    final void loseBall() {
        if (slot == 0 && ballCarrier == this) {
            Car.heldByKeeper = false;
        }
        hasBall = false;
        if (slot != 0) {
            formerCarrier = ballCarrier;
        }
        previousCarrier = ballCarrier;
        ballCarrier = null;
        dribbler = null;
        looseTime = 0;
    }

    protected final void loadStats() {
        // Each team has 144 table entries and each slot 9. Entry 4 picks the adjustment: 0
        // subtracts 1 from every stat, 2 adds 1, 3 adds 4 so that all four clamp to 3, and any
        // other value leaves them.
        int base = team.teamIndex * 144 + slot * 9;
        stat1 = Engine.playerRows[base + 0];
        stat2 = Engine.playerRows[base + 1];
        stat3 = Engine.playerRows[base + 2];
        stat4 = Engine.playerRows[base + 3];
        activityCount = 0;
        Engine.slotPlayerNames[slot] = Engine.names[0][slot];
        if (Engine.playerRows[base + 4] != 0) {
            if (Engine.playerRows[base + 4] == 2) {
                applyModifiers(-1, -1, -1, -1);
            } else if (Engine.playerRows[base + 4] == 3) {
                applyModifiers(-4, -4, -4, -4);
            } else {
                applyModifiers(0, 0, 0, 0);
            }
        } else {
            applyModifiers(1, 1, 1, 1);
        }
        // The saved copy holds the adjusted stats, so restoreStats returns to these rather than to
        // the raw table.
        savedStat1 = stat1;
        savedStat2 = stat2;
        savedStat3 = stat3;
        savedStat4 = stat4;
    }

    /**
     * Modifiers lower the four stats, which are then clamped to 0..3. Speed is 1792 + (1 −
     * stat1)·128, so stat1 of 3 gives 1536. Keepers use leeway as catch leeway and reach as reach;
     * outfield players use leeway as aim spread and reach as tackle reach.
     */
    final void applyModifiers(int stat3Drop, int stat4Drop, int stat1Drop, int stat2Drop) {
        this.savedStat1 = this.stat1;
        this.savedStat2 = this.stat2;
        this.savedStat3 = this.stat3;
        this.savedStat4 = this.stat4;
        this.stat3 -= stat3Drop;
        this.stat4 -= stat4Drop;
        this.stat1 -= stat1Drop;
        this.stat2 -= stat2Drop;
        this.stat3 = Engine.clamp(this.stat3, 0, 3);
        this.stat4 = Engine.clamp(this.stat4, 0, 3);
        this.stat1 = Engine.clamp(this.stat1, 0, 3);
        this.stat2 = Engine.clamp(this.stat2, 0, 3);
        // Example: stat1 0 gives speed 1920, speedLow 1664, speedSlow 640, speedFast 2400 and
        // speedFastLow 2144. animSpeed runs from 4 at stat4 0 to 16 at stat4 3.
        this.speed = 1792 + (1 - this.stat1) * 128;
        this.arrivalRadius = this.speed;
        this.speedLow = this.speed - 256;
        this.speedSlow = this.speed / 3;
        this.speedFast = this.speed * 5 >> 2;
        this.speedFastLow = this.speedFast - 256;
        this.animSpeed = 4 + this.stat4 * 4;
        // For a keeper, stat3 0 gives leeway 4352 and stat3 3 gives 3200. Reach is 512 at stat4 0,
        // 0 at stat4 2 and -256 at stat4 3, which narrows ballInReach's box. Outfield reach runs
        // from 3840 at stat4 0 to 2304 at stat4 3.
        if (this.slot == 0) {
            this.leeway = 4352 - this.stat3 * 384;
            this.reach = 512 - this.stat4 * 256;
            return;
        }
        this.leeway = 0 + this.stat3 * 768;
        this.reach = 2304 + (3 - this.stat4) * 512;
    }

    /**
     * Reapplies with no change, so the derived speeds match the restored stats.
     */
    final void restoreStats() {
        stat1 = savedStat1;
        stat2 = savedStat2;
        stat3 = savedStat3;
        stat4 = savedStat4;
        applyModifiers(0, 0, 0, 0);
    }

    // Goalkeeper dive: decides between catching and parrying, then lands.
    private void updateDive() {
        // Catches are tried only during dive actions 100-106. Against Car.HEADER_LONG balls a
        // per-frame roll lets them through 4 times in 10 in a story match and 8 in 10 otherwise.
        if (action >= 100 && action <= 106
                && (Car.mode != Car.HEADER_LONG || Car.mode == Car.HEADER_LONG && (Engine.storyMatch ? Engine.randomRange(0, 9) <= 3 : Engine.randomRange(0, 9) <= 7))) {
            // diveMode -2, the forced dive from startTackle, skips catching and uses the tackle
            // check below.
            if (ballCarrier == null && diveMode >= -1 && ballInReach()) {
                int ballSpeed = Engine.approxLength(Car.ball.m_velX, Car.ball.m_velY);
                boolean catches = true;
                boolean diving = action >= 100 && action <= 106;
                // The ball's target side comes from targetY beyond ±10·256, mirrored by attack
                // direction. A dive away from that side is a wrong-way dive.
                boolean targetLeftOfKeeper = Car.ball.targetY >> 8 > 10 && !team.attacksPositiveX
                        || Car.ball.targetY >> 8 < -10 && team.attacksPositiveX;
                boolean targetRightOfKeeper = Car.ball.targetY >> 8 > 10 && team.attacksPositiveX
                        || Car.ball.targetY >> 8 < -10 && !team.attacksPositiveX;
                boolean wrongWayDive = targetRightOfKeeper && (action == 101 || action == 104 || action == 106)
                        || targetLeftOfKeeper && (action == 100 || action == 103 || action == 105);
                int excess;
                // A hard enough ball (speed above leeway) may only be parried. A ball coming back
                // into play is always parried. Otherwise each 1792 of extra speed, capped at 2,
                // raises the parry chance from 2/5.
                if ((formerCarrier == null || formerCarrier.team.teamIndex != team.teamIndex)
                        && (diving || canTakeBall()) && (excess = ballSpeed - leeway) > 0) {
                    if (wrongWayDive) {
                        catches = false;
                    } else {
                        // Example: leeway 3200 and ball speed 7000 give excess 3800 and bonus 2,
                        // so randomRange(0, 4) below 4 parries four times in five. A wrong-way
                        // dive against a fast ball always parries.
                        int parryBonus = excess / 1792;
                        if (parryBonus > 2) {
                            parryBonus = 2;
                        }
                        if (Engine.randomRange(0, 4) < parryBonus + 2) {
                            catches = false;
                        }
                    }
                }
                // A catch puts the ball at the keeper's position. Its height is 5120 for dives
                // 100/101, unchanged for 105/106 and the keeper's z otherwise, and it takes on the
                // keeper's velocity.
                if (catches) {
                    Car.ball.m_posX = m_posX;
                    Car.ball.m_posY = m_posY;
                    if (action != 100 && action != 101) {
                        if (action != 105 && action != 106) {
                            Car.ball.m_posZ = m_posZ;
                        }
                    } else {
                        Car.ball.m_posZ = 5120;
                    }
                    Car.ball.m_velX = m_velX;
                    Car.ball.m_velY = m_velY;
                    Car.ball.m_velZ = 0;
                    gainBall();
                    activityCount += 2;
                } else if (Engine.randomRange(0, 3) > 0 || wrongWayDive) {
                    Car.reboundOff(this);
                    gainBall();
                    loseBall();
                    activityCount += 2;
                }
            } else if (diveMode < -1 && (action == 103 || action == 104) && m_animStep < 2) {
                resolveTackle();
            }
            diveTicks++;
        }
        if (hasBall) {
            Car.placeAt(Car.ball.m_posX, Car.ball.m_posY);
            Car.heldByKeeper = true;
        }
        // The keeper stops sliding at frame 4 of low dives and at frame 7 of dives 100/101.
        if ((action == 103 || action == 104) && m_animStep == 4 || (action == 101 || action == 100) && m_animStep == 7) {
            m_velY = 0;
            m_velX = 0;
        }
        if (animEnded) {
            // When a dive ends the keeper lies with action 107 facing a fixed way for each dive.
            // Example: action 103 from facing 2 gives ((1)/2·2 + 3) & 7 = 3. After 107 he holds a
            // caught ball or gets up.
            if (action == 100 || action == 101 || action == 105 || action == 106 || action >= 102 && action <= 104) {
                m_velX = 0;
                m_velY = 0;
                if (action == 103) {
                    int dir = (facing - 1 & 7) / 2 * 2 + 3 & 7;
                    facing = dir;
                    desiredFacing = dir;
                } else if (action == 104) {
                    int dir = (facing - 1 & 7) / 2 * 2 + 7 & 7;
                    facing = dir;
                    desiredFacing = dir;
                } else if (action == 100 || action == 105) {
                    desiredFacing = facing = m_posX <= 0 ? 2 : 0;
                } else if (action == 101 || action == 106) {
                    desiredFacing = facing = m_posX <= 0 ? 0 : 2;
                }
                setAction(107);
                return;
            }
            if (action == 107) {
                if (hasBall) {
                    holdBall();
                    return;
                }
                fallDown(animSpeed >> 2);
                return;
            }
            fallDown(animSpeed >> 1);
        }
    }

    /**
     * Uses each dive's own hit box, widened by reach and narrowed by difficulty for team
     * computer 1. It returns whether the ball crossed that box this frame.
     */
    private boolean ballInReach() {
        if (Engine.gameMode == 6) {
            return false;
        }
        int minThreshold;
        int maxThreshold;
        int topHeight;
        int bottomHeight;
        outside: {
            if (action != 102) {
                if (action == 100 || action == 101) {
                    minThreshold = -1536;
                    maxThreshold = 1536;
                    topHeight = 12800;
                    bottomHeight = 0;
                    break outside;
                } else if (action == 103 || action == 104) {
                    minThreshold = -4096;
                    maxThreshold = 4096;
                    topHeight = 6144;
                    bottomHeight = 0;
                    break outside;
                } else if (action == 105 || action == 106) {
                    minThreshold = -3072;
                    maxThreshold = 3072;
                    topHeight = 12800;
                    bottomHeight = 6144;
                    break outside;
                }
            }
            minThreshold = -1536;
            maxThreshold = 1536;
            topHeight = 6144;
            bottomHeight = 0;
        }
        // reach widens the sides, and when positive also the height band. Example: a low dive with
        // reach 512 spans ±4608 up to 6656 high. A negative reach only narrows the sides.
        minThreshold -= reach;
        maxThreshold += reach;
        if (reach > 0) {
            topHeight += reach;
            bottomHeight -= reach;
        }
        if (bottomHeight < 0) {
            bottomHeight = 0;
        }
        if (team.computer == 1) {
            minThreshold += Engine.selectVariant(256, 0, -256);
            maxThreshold -= Engine.selectVariant(256, 0, -256);
        }
        // Which axis Car.ball.hitsPlane is given depends on facing: Car.X with the span along y,
        // unless facing is 0 or 4, which uses Car.Y with the span along x.
        if (facing != 0 && facing != 4) {
            return Car.ball.hitsPlane(Car.X, m_posX, m_posY + minThreshold, m_posY + maxThreshold, m_posZ + topHeight, m_posZ
                    + bottomHeight);
        }
        return Car.ball.hitsPlane(Car.Y, m_posY, m_posX + minThreshold, m_posX + maxThreshold, m_posZ + topHeight, m_posZ
                + bottomHeight);
    }

    /**
     * Picks a dive from the ball's distance and height, using the live ball when someone carries
     * it and diveTarget* otherwise. Within 3072 it is a close dive (mode 2). From 5120 to 10240 it
     * is a lunge with a step (mode 3). Beyond 10240 it is a plain low dive. Between 3072 and 5120,
     * or when forced, it is a stepped high (mode 4) or low (mode 3) dive.
     */
    private void startDive(boolean forced) {
        // No dives in Engine.matchPeriod 99 unless Match.autoPlay is set, and every dive clears
        // autoPlay.
        if (Engine.matchPeriod == 99 && !Match.autoPlay) {
            return;
        }
        diveTicks = 0;
        diveMode = forced ? -2 : -1;
        m_velX = 0;
        m_velY = 0;
        phase = 7;
        int ballX = ballCarrier != null ? Car.ball.m_posX : diveTargetX;
        int ballY = ballCarrier != null ? Car.ball.m_posY : diveTargetY;
        int ballZ = ballCarrier != null ? Car.ball.m_posZ : diveTargetZ;
        desiredFacing = facing = this.directionToBall;
        int ballDistance = Engine.approxLength(ballX - m_posX, ballY - m_posY);
        int facingDelta = directionDelta(facing, directionOf(ballX - m_posX, ballY - m_posY));
        if (!forced && ballDistance < 3072) {
            if (ballZ > 6144) {
                if (facingDelta == 0) {
                    if (m_posX > 0) {
                        setAction(Car.ball.m_velY > 0 ? 101 : 100);
                    } else {
                        setAction(Car.ball.m_velY > 0 ? 100 : 101);
                    }
                } else {
                    setAction(facingDelta < 0 ? 101 : 100);
                }
            } else {
                setAction(ballDistance < 1536 ? 102 : (facingDelta < 0 ? 104 : 103));
            }
            diveMode = 2;
        } else if (!forced && ballDistance >= 5120) {
            if (ballDistance < 10240) {
                // Under Match.autoPlay the lunge comes from Match.aimDir (±1024 in y) and 512 in x
                // with the opposite sign to the ball's x.
                if (Match.autoPlay) {
                    if (Match.aimDir == 1) {
                        m_velY = 1024;
                    } else if (Match.aimDir == -1) {
                        m_velY = -1024;
                    }
                    m_velX = ballX > 0 ? -512 : 512;
                } else {
                    stepInDirection(256, directionToBall);
                    m_velX = stepX;
                    m_velY = stepY;
                }
                if (ballZ > 6144) {
                    setAction(facingDelta < 0 ? 101 : 100);
                } else {
                    setAction(facingDelta < 0 ? 104 : 103);
                }
                diveMode = 3;
            } else {
                setAction(facingDelta < 0 ? 104 : 103);
            }
        } else {
            if (forced) {
                stepInDirection(256, facing);
            } else {
                stepInDirection(256, directionToBall);
            }
            m_velX = stepX;
            m_velY = stepY;
            if (ballZ > 6144) {
                setAction(facingDelta < 0 ? 106 : 105);
                diveMode = 4;
            } else {
                setAction(facingDelta < 0 ? 104 : 103);
                diveMode = 3;
            }
        }
        Match.autoPlay = false;
    }

    /**
     * Keeper catch test. It requires open play, looseTime of 3 or more, no carrier, no last touch
     * by an outfield team-mate, the keeper inside his own area, the ball within 2048, less than
     * three steps off his facing and below 3072.
     */
    private boolean canCatch() {
        if (slot != 0 || looseTime < 3 || Match.mode != 0) {
            return false;
        }
        if (ballCarrier != null || (formerCarrier != null && formerCarrier.team.teamIndex == team.teamIndex)) {
            return false;
        }
        if (!team.inOwnPenaltyArea(m_posX, m_posY)) {
            return false;
        }
        if (distance >= 2048 || Math.abs(directionDelta(directionToBall, facing)) >= 3 || Car.ball.m_posZ >= 3072) {
            return false;
        }
        return true;
    }

    /**
     * Immediate low catch. The keeper stops, plays dive 103 or 104 by side, takes the ball at his
     * position and enters phase 8. update() moves him on to 107 and then to holding when the
     * animation ends.
     */
    private void catchBall() {
        m_velX = 0;
        m_velY = 0;
        phase = 8;
        command = phase;
        setAction(directionDelta(facing, directionToBall) < 0 ? 104 : 103);
        Car.ball.m_posX = m_posX;
        Car.ball.m_posY = m_posY;
        Car.ball.m_posZ = m_posZ;
        Car.ball.m_velX = m_velX;
        Car.ball.m_velY = m_velY;
        Car.ball.m_velZ = m_velZ;
        catchingBall = true;
        gainBall();
    }

    /**
     * The keeper holds the ball 8192 high, facing direction 2 or 6 by attack side, with action
     * 108. In phase 8 update() waits there for a command 3 kick, and a user keeper is forced to
     * kick after 50 frames.
     */
    private void holdBall() {
        m_velX = 0;
        m_velY = 0;
        Car.placeAt(m_posX, m_posY);
        Car.ball.m_posZ = 8192;
        phase = 8;
        command = phase;
        facing = team.attacksPositiveX ? 2 : 6;
        desiredFacing = facing;
        Car.heldByKeeper = true;
        setAction(108);
    }

    /**
     * Action 109 goes through updateKick in phase 3 and releases on frame 4 as a HIGH_LONG launch
     * to pendingX/Y.
     */
    private void startKeeperKick() {
        facing = team.attacksPositiveX ? 2 : 6;
        desiredFacing = facing;
        phase = 3;
        command = 3;
        setAction(109);
    }

    static boolean keeperKicking() {
        // True only on the frame the keeper's kick leaves the ball: loose, last carried by slot 0
        // in action 109, with looseTime still 0.
        if (ballCarrier != null || previousCarrier == null) {
            return false;
        }
        if (previousCarrier.slot != 0 || previousCarrier.action != 109 || looseTime != 0) {
            return false;
        }
        return true;
    }

    final boolean nearPath(int pointIndex) {
        return Car.hitsPathPoint(m_posX, m_posY, pointIndex);
    }

    private boolean onPath(int pathIndex) {
        return Car.crossesPathSegment(m_posX, m_posY, pathIndex);
    }

    /**
     * Lets the receiver play a queued kick first time without collecting. A queued shot on a route
     * fires once Car.crossesPathSegment holds for the route ball point at index routeDelay − 1.
     * Otherwise any queued kick fires on arrival when, at the first check only, a high long ball
     * or throw-in crosses him with path point posInPath + 3 above 5120.
     */
    private void tryOneTouch() {
        if (pendingKick == 4 && slot != 0 && team.routeVariant != 0 && !Car.looseBall
                && Car.crossesPathSegment(team.routeBallX, team.routeBallY, team.routeDelay - 1)) {
            executePendingKick();
            return;
        }
        if (arrived) {
            int highBallOnPath = 0;
            if (firstTouch && (Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) && onPath(3)) {
                firstTouch = false;
                if (Car.pathZ[Car.posInPath + 3] > 5120) {
                    highBallOnPath = 1;
                }
            }
            if (highBallOnPath != 0) {
                if (pendingKick == -1) {
                    return;
                }
                executePendingKick();
            }
        }
    }

    /**
     * Decides whether this player can collect the loose ball this frame. Opponents and the last
     * toucher must wait 3 frames, and only the marked dribbler of a team may take it.
     */
    final boolean canTakeBall() {
        // A wall is dissolved once anyone other than the set-piece kicker carries the ball.
        if (Match.wallSize != 0 && ballCarrier != null && ballCarrier != Match.kicker) {
            Match.wallSize = 0;
        }
        if (ballCarrier != null) {
            return false;
        }
        if (looseTime < 3) {
            if (previousCarrier != null && previousCarrier.team.teamIndex != team.teamIndex) {
                return false;
            }
            if (previousCarrier == this) {
                return false;
            }
        }
        if (dribbler != null && dribbler != this && dribbler.team.teamIndex == team.teamIndex) {
            return false;
        }
        // Against a HEADER_LONG ball with a wall up, the side not taking the set piece cannot
        // collect with its last wallSize slots; wallSize 3 blocks slots 8, 9 and 10.
        if (Match.wallSize != 0 && Car.mode == Car.HEADER_LONG && team != Match.teams[Match.modeSide] && slot >= 11 - Match.wallSize) {
            return false;
        }
        if (controlled && team.routeActive && team.reserved) {
            return false;
        }
        if (Match.mode != 0) {
            return false;
        }
        // Within 20480 a low ball is taken at once within 1536. Otherwise it is taken only when
        // the current path segment crosses this player or, for a ground pass from a team-mate,
        // when his next step passes within 1536 of the ball's current path point.
        if (distance < 20480) {
            if (distance <= 1536 && Car.ball.m_posZ <= 6656) {
                return true;
            }
            if (Car.ball.m_posZ <= 6656 || Car.pathZ[Car.posInPath] <= 6656) {
                boolean onBallPath = Car.crossesPathSegment(m_posX, m_posY, 0);
                if (!onBallPath && Car.mode == Car.GROUNDED && previousCarrier.team.teamIndex == team.teamIndex) {
                    int nextX = m_posX + m_velX;
                    int nextY = m_posY + m_velY;
                    if (Car.crossesPathSegment(nextX, nextY, 0) && Engine.pointNearSegment(Car.pathX[Car.posInPath], Car.pathY[Car.posInPath],
                            m_posX, m_posY, nextX, nextY, 1536)) {
                        onBallPath = true;
                    }
                }
                return onBallPath;
            }
        }
        // Failing that, the receiver who is not dribbling may still play a one-touch kick on a
        // ball below 23040.
        if (controlled && this != dribbler && Car.ball.m_posZ < 23040) {
            tryOneTouch();
        }
        return false;
    }

    /**
     * Collects a loose ball. It floors an opposing dribbler within 5120 (action 16 one time in
     * four, else 17), credits tackles and passes, and adds team power. It then chooses how to
     * control the ball: a queued kick, push-ahead running, a first touch or deflection of a fresh
     * ball, a turn to kickDirection, a soft touch of a high ball, or plain control.
     */
    private void takeBall() {
        if (dribbler != null && dribbler.team.teamIndex != team.teamIndex
                && Engine.approxLength(dribbler.m_posX - m_posX, dribbler.m_posY - m_posY) < 5120) {
            if (Engine.randomRange(0, 3) == 0) {
                dribbler.setAction(16);
                dribbler.fallDown(5);
            } else {
                dribbler.setAction(17);
                dribbler.fallDown(20);
            }
        }
        if (lastKicker != null && lastKicker.team.teamIndex == team.teamIndex) {
            lastKicker.activityCount += 2;
            Engine.countStat(team.teamIndex, Engine.statTacklesWon);
        }
        lastKicker = null;
        // A completed pass from a team-mate credits the passer. Power rises by 10 for a one-two
        // return to a human passer, by 20 for a forward pass in the attacking half with no
        // opponent within 8192 of the ball, and by 10 otherwise.
        if (previousCarrier != this && previousCarrier.team.teamIndex == team.teamIndex
                && (Car.mode == Car.GROUNDED || Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN)) {
            previousCarrier.activityCount++;
            Engine.countStat(team.teamIndex, Engine.statPassesCompleted);
            if (team.computer == 0 && Engine.gameMode == 6 && (Match.stage == 6 || Match.stage == 20 && Match.runnerSlot == slot)) {
                Match.stageActionDone = true;
            }
            if (oneTwoRunners[team.teamIndex] != null && oneTwoRunners[team.teamIndex] == this && previousCarrier.team.computer == 0) {
                if (Engine.gameMode == 6 && Match.stage == 22) {
                    Match.stageActionDone = true;
                }
                team.addPower(10);
            } else if ((team.attacksPositiveX && previousCarrier.m_posX < m_posX && m_posX > 0 || !team.attacksPositiveX && previousCarrier.m_posX > m_posX && m_posX < 0)
                    && Match.mode == 0) {
                boolean clearPath = true;
                for (int i = 0; i < 11; i++) {
                    if (otherTeam.actors[i].distance < 8192) {
                        clearPath = false;
                        break;
                    }
                }
                if (clearPath) {
                    team.addPower(20);
                } else {
                    team.addPower(10);
                }
            } else {
                team.addPower(10);
            }
        }
        // arrivalAngle is the number of direction steps between the ball's travel and this
        // player's movement. A standing player uses the ball's own direction, giving 0.
        int ballDirection = directionOf(Car.ball.m_velX, Car.ball.m_velY);
        int moveDirection = m_velX == 0 && m_velY == 0 ? ballDirection : directionOf(m_velX, m_velY);
        int arrivalAngle = Math.abs(directionDelta(moveDirection, ballDirection));
        if (executePendingKick()) {
            return;
        }
        boolean needTurn = kickDirection != -1 && kickDirection != facing;
        if (!needTurn && phase == 1 && controlMode != 0) {
            gainBall();
            if (this == previousCarrier) {
                kickAhead();
                return;
            }
            controlMode = 0;
            sprinting = false;
            return;
        }
        // Shortly after someone else's touch (looseTime under 3 for the receiver, 5 for others,
        // outside gameMode 6), a ball arriving at an angle of 2 or more after a frame loose gets a
        // first touch. A straighter ball, or one at looseTime 0, deflects off him.
        if (previousCarrier != this && Engine.gameMode != 6 && looseTime < (controlled ? 3 : 5)) {
            if (arrivalAngle >= 2 && looseTime >= 1) {
                if (needTurn) {
                    desiredFacing = kickDirection;
                    firstTouchTo(desiredFacing);
                    return;
                }
                firstTouchTo(facing);
                return;
            }
            deflect();
            return;
        }
        if (sprintLatched) {
            sprinting = true;
            controlMode = 1;
        }
        if (needTurn) {
            desiredFacing = kickDirection;
            gainBall();
            turnStep();
            command = 0;
            return;
        }
        if (previousCarrier != this && Car.ball.m_posZ > 4096 && Car.mode != Car.CROSS && Car.mode != Car.HEADER) {
            softTouch();
            return;
        }
        controlBall();
    }

    /**
     * The player stumbles with action 16, down 5, and the ball rebounds off him, recorded as his
     * touch through gainBall followed by loseBall.
     */
    private void deflect() {
        setAction(16);
        gainBall();
        loseBall();
        Car.reboundOff(this);
        fallDown(5);
    }

    /**
     * A computer player first stops. A ball of speed 1792 or less arriving along facing is simply
     * kept. Anything else is knocked along direction as a HEADER launch: 2560 with action 8 from
     * most actions, 4608 from actions 1 or 30.
     */
    private void firstTouchTo(int direction) {
        if (previousCarrier != this && team.computer == 1) {
            stopMoving();
        }
        if (direction == facing && Engine.approxLength(Car.ball.m_velX, Car.ball.m_velY) <= 1792) {
            gainBall();
            Car.followTarget(this);
            return;
        }
        if (action != 1 && action != 30) {
            stepInDirection(2560, direction);
            setAction(8);
        } else {
            stepInDirection(4608, direction);
        }
        gainBall();
        loseBall();
        Car.ball.m_posX = m_posX;
        Car.ball.m_posY = m_posY;
        Car.launch(Car.HEADER, m_posX + stepX, m_posY + stepY, 0, -1, -1);
    }

    /**
     * Cushions a high ball. He stops, plays action 9 and drops the ball 512 in front of him with a
     * HEADER launch, staying the carrier.
     */
    private void softTouch() {
        stopMoving();
        setAction(9);
        gainBall();
        stepInDirection(512, facing);
        Car.ball.m_posX = m_posX;
        Car.ball.m_posY = m_posY;
        Car.launch(Car.HEADER, m_posX + stepX, m_posY + stepY, 0, -1, -1);
    }

    /**
     * Takes the ball and glides it to a point 1536 ahead plus lookahead frames of his own
     * velocity. lookahead is 4 when the ball came from the side (action 8, snapped ahead if close
     * on the ground) or from behind (action 10), else 2. Example: velocity (300, 0) and facing 2
     * give a point 2136 ahead.
     */
    private void controlBall() {
        int lookahead;
        if (Car.ball.m_velX == 0 && Car.ball.m_velY == 0) {
            lookahead = 2;
        } else if (Math.abs(directionDelta(facing, directionOf(Car.ball.m_velX, Car.ball.m_velY))) >= 2) {
            if (distance < 1536 && Car.mode == Car.GROUNDED) {
                stepInDirection(1536, facing);
                Car.ball.m_posX = m_posX + stepX;
                Car.ball.m_posY = m_posY + stepY;
            }
            setAction(8);
            lookahead = 4;
        } else if (isBehind(Car.ball.m_posX, Car.ball.m_posY)) {
            setAction(10);
            lookahead = 4;
        } else {
            lookahead = 2;
        }
        stepInDirection(1536, facing);
        gainBall();
        Car.glideTo(m_posX + stepX + m_velX * lookahead, m_posY + stepY + m_velY * lookahead, lookahead);
    }

    // Carries out a queued pass, cross or shot; false when nothing was queued.
    private boolean executePendingKick() {
        // command is saved because passTo, crossTo and shoot overwrite it. startKick then runs in
        // receiving mode with the old command restored.
        int savedCommand = command;
        // Human teams aim along kickDirection, or facing when none is set; computer teams aim at
        // sendX/sendY.
        if (pendingKick == 2) {
            if (team.computer == 0) {
                if (kickDirection == -1) {
                    kickDirection = facing;
                }
                if (Match.passReceiver == null) {
                    findPassTarget(kickDirection, 0);
                    passTo(passTargetX, passTargetY, passTargetSlot);
                } else {
                    passTo(Match.passTargetX, Match.passTargetY, Match.passReceiver.slot);
                    if (Engine.approxLength(Match.passReceiver.m_posX - destX, Match.passReceiver.m_posY - destY) <= 1536) {
                        Match.passReceiver.stopMoving();
                    }
                }
            } else {
                passTo(sendX, sendY, -1);
            }
            command = savedCommand;
            startKick(2, true);
            return true;
        }
        if (pendingKick == 3) {
            if (team.computer == 0) {
                if (kickDirection == -1) {
                    kickDirection = facing;
                }
                if (!findPassTarget(kickDirection, 2)) {
                    if (inCornerZone()) {
                        aimCrossAtGoal();
                    } else if (!team.attacksPositiveX ? m_posX >= 48128 : m_posX <= -48128) {
                        findPassTarget(team.attacksPositiveX ? 2 : 6, 2);
                    }
                }
                crossTo(passTargetX, passTargetY, 7680);
            } else {
                crossTo(sendX, sendY, 7680);
            }
            command = savedCommand;
            startKick(3, true);
            return true;
        }
        if (pendingKick == 4) {
            shoot(Engine.randomRange(0, 11776));
            // shoot sets command 4 when in range and 3 when it fell back to a cross, which picks
            // the kick kind to start.
            if (command == 4) {
                command = savedCommand;
                startKick(4, true);
            } else {
                command = savedCommand;
                startKick(3, true);
            }
            return true;
        }
        // With nothing queued, a high long ball or throw-in restarts controlTimer.
        if (Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) {
            controlTimer = 0;
        }
        return false;
    }

    /**
     * Ready for a new order when not in a delayed run, facing the wanted way, idle or arrived,
     * past waitUntil, with the animation finished or looping, and the team's commandBuffer entry
     * at slot·16 is not 13 unless he holds the ball. It also marks arrival for command 1.
     */
    final boolean isReady() {
        if (phase == 10) {
            return false;
        }
        if (command == 1 && Engine.approxLength(destX - m_posX, destY - m_posY) <= arrivalRadius) {
            arrived = true;
        }
        if (facing == desiredFacing && (command == 0 || arrived)
                && Engine.frameTicks >= waitUntil && (animEnded || loopAnim) && (team.commandBuffer[slot << 4] != 13 || hasBall)) {
            return true;
        }
        return false;
    }

    /**
     * fullReset also returns the phase to 0, stands the player with a forced restart of action 0
     * and clears arrived. Both forms clear waitUntil.
     */
    final void clearCommand(boolean fullReset) {
        if (fullReset) {
            phase = 0;
            command = 0;
            desiredFacing = facing;
            stateChanged = true;
            setAction(0);
            arrived = false;
        } else {
            command = 0;
        }
        waitUntil = 0L;
    }

    /**
     * Example: frameTicks 1000 and ticks 25 keep isReady false until 1025.
     */
    final void waitFor(int ticks) {
        clearCommand(false);
        waitUntil = Engine.frameTicks + ticks;
    }

    /**
     * In phase 10 update() calls resumeRun while frameTicks is at most delayUntil, then returns
     * the player to phase 1.
     */
    private void delayRun(int ticks) {
        delayUntil = Engine.frameTicks + ticks;
        phase = 10;
    }

    /**
     * Plain move order. Off the ball, a trip of 16384 or less that needs a turn keeps facing the
     * ball and uses moveType 1, or 2 for a target straight behind. Otherwise he faces a target
     * more than 1024 away and uses moveType 0, or 8 for off-ball trips of 9216 or more.
     */
    final void walkTo(int x, int y) {
        int dir = directionOf(x - m_posX, y - m_posY);
        int turn = directionDelta(facing, dir);
        int dist = Engine.approxLength(m_posX - x, m_posY - y);
        if (turn != 0 && !hasBall && dist <= 16384) {
            command = 1;
            desiredFacing = directionToBall;
            destX = x;
            destY = y;
            if (turn != 4 && turn != 0) {
                moveType = 1;
            } else {
                moveType = 2;
            }
        } else {
            command = 1;
            if (dist > 1024) {
                desiredFacing = dir;
            }
            destX = x;
            destY = y;
            moveType = !hasBall && dist >= 9216 ? 8 : 0;
        }
        arrived = false;
        needsRedirect = true;
        waitUntil = 0L;
    }

    /**
     * Like walkTo, but he faces the target when the turn is within one step, he is not facing the
     * ball, he has the ball, he is the receiver, or the trip exceeds 12288. Otherwise he keeps
     * facing and uses moveType 1, or 2 for a target straight behind.
     */
    final void moveToPointNow(int x, int y, boolean sprint) {
        int dir = directionOf(x - m_posX, y - m_posY);
        int turn = directionDelta(facing, dir);
        if (turn >= -1 && turn <= 1
                || directionToBall != facing
                || hasBall
                || controlled
                || Engine.approxLength(m_posX - x, m_posY - y) > 12288) {
            command = 1;
            if (Engine.approxLength(m_posX - x, m_posY - y) > 512) {
                desiredFacing = dir;
            }
            destX = x;
            destY = y;
            // Setting sprint forces one. Runs longer than 51200 in open play also sprint, unless this
            // player is the team's oneTwoRunners entry.
            if (!sprint && (Match.mode != 0 || Engine.approxLength(m_posX - x, m_posY - y) <= 51200
                    || oneTwoRunners[team.teamIndex] == this)) {
                controlMode = 0;
                sprinting = false;
                moveType = 0;
            } else {
                controlMode = 1;
                sprinting = true;
                moveType = 8;
            }
        } else {
            command = 1;
            destX = x;
            destY = y;
            if (turn == 4) {
                moveType = 2;
            } else {
                moveType = 1;
            }
        }
        arrived = false;
        needsRedirect = true;
        waitUntil = 0L;
    }

    /**
     * Direction-only move. Usually he turns to direction and runs that way, with moveType 7 when
     * sprinting and 3 otherwise. A player facing the ball without it, asked to turn two or more
     * steps, keeps facing and side-steps with moveType 4, or 5 for straight back, the direction
     * held in destX.
     */
    private void steer(int direction) {
        int turn = directionDelta(facing, direction);
        if (turn >= -1 && turn <= 1 || directionToBall != facing || hasBall || controlled) {
            desiredFacing = direction;
            moveType = sprinting ? 7 : 3;
        } else {
            desiredFacing = facing;
            destX = direction;
            if (turn == 4) {
                moveType = 5;
            } else {
                moveType = 4;
            }
        }
        command = 1;
        arrived = false;
        waitUntil = 0L;
    }

    final void turnTo(int direction) {
        // -1 means towards the ball. Computer teams also drop their command, so the turn comes
        // before anything else.
        desiredFacing = direction == -1 ? directionToBall : direction;
        if (team.computer == 1) {
            clearCommand(false);
        }
    }

    final void setKickDirection(int direction) {
        // Setting a direction cancels any queued kick and the team's one-two run.
        kickDirection = direction;
        pendingKick = -1;
        oneTwoRunners[team.teamIndex] = null;
    }

    // Prepares a pass; the target is led forward when the receiver is running.
    final void passTo(int x, int y, int receiverSlot) {
        command = 2;
        destX = x;
        destY = y;
        // A one-two runner replaces the target with his current position.
        if (oneTwoRunners[team.teamIndex] != null) {
            destX = oneTwoRunners[team.teamIndex].m_posX;
            destY = oneTwoRunners[team.teamIndex].m_posY;
        }
        // The lead applies in open play when facingOrient(destX) is 0 or more, a runner exists, or
        // a human side charged to 3 or more.
        if (Match.mode == 0 && (team.facingOrient(destX) >= 0 || oneTwoRunners[team.teamIndex] != null
                || chargeLevel >= 3 && team.computer == 0)) {
            int lead;
            // 65536/3 is 21845 and 65536/5 is 13107. A charge of 6 or more takes the first and 3
            // to 5 the second. Runners, and half of the other passes, pick one at random. The rest
            // lead by a quarter of the distance, capped so distance plus lead stays within 65536:
            // 40000 leads 10000 and 60000 leads 5536.
            if (chargeLevel >= 3 && team.computer == 0) {
                lead = 65536 / (chargeLevel >= 6 ? 3 : 5);
            } else if (oneTwoRunners[team.teamIndex] != null) {
                lead = 65536 / (Engine.randomRange(0, 1) == 0 ? 3 : 5);
            } else if (Engine.randomRange(0, 1) == 0) {
                lead = 65536 / (Engine.randomRange(0, 1) == 0 ? 3 : 5);
            } else {
                int dist = Engine.approxLength(destX - m_posX, destY - m_posY);
                lead = dist >> 2;
                if (lead > 65536 - dist) {
                    lead = 65536 - dist;
                }
            }
            if (!team.attacksPositiveX) {
                lead = -lead;
            }
            int leadX = destX + lead;
            // The led point is kept within ±132608 in x.
            if (leadX >= 132608) {
                leadX = 132608;
            } else if (leadX <= -132608) {
                leadX = -132608;
            }
            destX = leadX;
        }
        moveType = receiverSlot;
    }

    final void queuePass(int x, int y) {
        pendingKick = 2;
        sendX = x;
        sendY = y;
    }

    final void crossTo(int x, int y, int height) {
        command = 3;
        destX = x;
        destY = y;
        moveType = height;
    }

    final void shoot(int height) {
        // In Engine.matchPeriod 99 a shot sets Match.roundResultTick 25 ticks ahead.
        if (Engine.matchPeriod == 99) {
            Match.roundResultTick = Engine.frameTicks + 25L;
            Match.pendingResult = false;
        }
        if (computeShotRange()) {
            command = 4;
            destX = team.attacksPositiveX ? 135168 : -135168;
            if (team.computer == 0) {
                // Aim runs linearly from rangeMin at Engine.aimMarkerX 0 to rangeMax at 67.
                destY = rangeMin + (rangeMax - rangeMin) * (Engine.aimMarkerX - 0) / 67;
            } else {
                // Computer aim is random across the range widened by leeway, and rerolled once
                // when it falls outside ±7680.
                destY = Engine.randomRange(rangeMin - leeway, rangeMax + leeway);
                if (destY < -7680 || destY > 7680) {
                    destY = Engine.randomRange(rangeMin - leeway, rangeMax + leeway);
                }
            }
            // The height gets a random 0 to leeway added, so height 0 with leeway 2304 gives
            // 0-2304.
            moveType = height + Engine.randomRange(0, leeway);
            return;
        }
        // Out of range the shot becomes a cross from a mode 2 search along facing, with height 0.
        command = 3;
        findPassTarget(facing, 2);
        destX = passTargetX;
        destY = passTargetY;
        moveType = 0;
    }

    final void queueShot() {
        pendingKick = 4;
    }

    final void tackle() {
        // Ignored while the opposing keeper holds the ball in phase 8.
        if (otherTeam.goalkeeper.phase == 8) {
            return;
        }
        command = 5;
    }

    final void slide() {
        // Ignored while the opposing keeper holds the ball in phase 8.
        if (otherTeam.goalkeeper.phase == 8) {
            return;
        }
        command = 6;
    }

    final void dive() {
        command = 7;
    }

    final void markPlayer(int opponentIndex) {
        actionCode = 17;
        markedSlot = opponentIndex;
    }

    final void stopMarking() {
        actionCode = 16;
    }

    /**
     * Queues a scripted action that startScripted runs. Type 1 walks to the point facing it. Types
     * 2 and 6 turn an odd facing to the next even direction.
     */
    final void scriptedMove(int x, int y, int type) {
        command = 11;
        destX = x;
        destY = y;
        moveType = type;
        if (moveType == 1 || moveType == 3 || moveType == 6 || moveType == 2) {
            int direction = facing;
            if (moveType == 1) {
                direction = directionOf(destX - m_posX, destY - m_posY);
                desiredFacing = direction;
                arrived = false;
                needsRedirect = true;
                waitUntil = 0L;
            }
            if ((direction & 1) != 0 && moveType != 3 && moveType != 1) {
                desiredFacing = direction + 1 & 7;
            }
        }
    }

    /**
     * Stops and stands. A carrier keeps the ball following him.
     */
    final void stopMoving() {
        m_velX = 0;
        m_velY = 0;
        phase = 0;
        command = 0;
        desiredFacing = facing;
        setAction(0);
        if (hasBall) {
            Car.followTarget(this);
        }
    }

    /**
     * Per-frame step. It first updates counters (controlTimer, possessionTime, or looseTime for
     * the last carrier), reads the user's keys and does marking, then switches on phase. Phases
     * that leave through break end in stopMoving at the bottom.
     */
    final void update() {
        if (controlled) {
            controlTimer++;
        }
        if (userControlled && (Engine.gameMode != 6 || Match.stage < 50)) {
            handleInput();
        }
        if (hasBall) {
            possessionTime++;
        } else if (previousCarrier == this) {
            looseTime++;
        }
        // Marking: cover the marked opponent and re-aim at Match.reachX/Y whenever running with
        // action 1 or more than 2560 from that point.
        if (actionCode == 17) {
            Player marked = otherTeam.actors[markedSlot];
            team.coverPlayer(marked.slot, Match.teams[team.teamIndex].markDistance);
            if (action == 1 || Engine.approxLength(Match.reachX - m_posX, Match.reachY - m_posY) > 2560) {
                moveToPointNow(Match.reachX, Match.reachY, false);
            }
        }
        switch (phase) {
            case 0:
            case 1:
                // Mid-animation, only turn actions 2-7 may still catch or take the ball. Actions 8
                // and 10 keep a held ball following him.
                if (!animEnded && !loopAnim) {
                    if (action != 2 && action != 3 && action != 4 && action != 5 && action != 6 && action != 7) {
                        if (action != 8 && action != 10 || !hasBall) {
                            return;
                        }
                        Car.followTarget(this);
                        return;
                    }
                    if (canCatch()) {
                        catchBall();
                        return;
                    }
                    if (canTakeBall()) {
                        takeBall();
                        return;
                    }
                    return;
                }
                // A first touch (action 8) that ended without the ball leaves him down for
                // animSpeed.
                if (action == 8 && !hasBall) {
                    fallDown(animSpeed);
                    return;
                }
                if (command == 7) {
                    startDive(false);
                    return;
                }
                // Turning comes before any command. The ball may still be taken while turning, but
                // a dribbler who already faces the ball waits.
                if (desiredFacing != facing) {
                    if (canCatch()) {
                        catchBall();
                        return;
                    }
                    if (canTakeBall()) {
                        takeBall();
                        return;
                    }
                    if (dribbler == this && facing == directionToBall) {
                        return;
                    }
                    turnStep();
                    return;
                }
                switch (command) {
                    case 0:
                        stopMoving();
                        break;
                    case 1:
                        decideAction();
                        break;
                    case 2:
                        startKick(2, false);
                        break;
                    case 3:
                        startKick(3, false);
                        break;
                    case 4:
                        startKick(4, false);
                        break;
                    case 5:
                        startTackle();
                        break;
                    case 6:
                        startSlide();
                        break;
                    case 8:
                        holdBall();
                        break;
                    case 11:
                        startScripted();
                        break;
                    default:
                        break;
                }
                // After the command has been acted on, the catch and take checks run every frame
                // in phases 0 and 1.
                if (canCatch()) {
                    catchBall();
                    return;
                }
                if (canTakeBall()) {
                    takeBall();
                    return;
                }
                return;
            case 2:
            case 3:
            case 4: {
                // Kick finished: players beyond ±86016 in y are walked back to that line, and
                // others recover through fallDown. Actions 47 and 35 get up instead.
                if (animEnded) {
                    if (action != 47 && action != 35) {
                        if (m_posY > 86016) {
                            stopMoving();
                            moveToPointNow(m_posX, 86016, false);
                            return;
                        }
                        if (m_posY < -86016) {
                            stopMoving();
                            moveToPointNow(m_posX, -86016, false);
                            return;
                        }
                        fallDown(animSpeed >> 1);
                        return;
                    }
                    startGetUp();
                    return;
                }
                if (hasBall) {
                    updateKick();
                    return;
                }
                if (action != 15 && action != 35) {
                    // While a ground pass plays out, a requested one-two makes the passer the
                    // runner. A human passer also starts charging the return pass with chargeMode
                    // 5.
                    if (phase == 2 && oneTwoRequested[team.teamIndex]) {
                        oneTwoRequested[team.teamIndex] = false;
                        startOneTwoRun();
                        if (team.computer == 0) {
                            chargeMode = 5;
                            chargeLevel = 0;
                            return;
                        }
                    }
                    return;
                }
                // Volley on the route without the ball: he slows from frame 2, and
                // updateRoutineKick releases the ball while he still moves.
                if (this.m_animStep >= 2) {
                    decelerate();
                }
                if (m_velX == 0 && m_velY == 0) {
                    return;
                }
                updateRoutineKick();
                return;
            }
            case 5:
                // Tackle over. After the reward check, a tackler whose opponent still has the ball
                // stays down for animSpeed.
                if (animEnded) {
                    rewardTackle();
                    if (ballCarrier != null) {
                        fallDown(animSpeed);
                        return;
                    }
                    stopMoving();
                    return;
                }
                if (this.m_animStep < 2) {
                    resolveTackle();
                    return;
                }
                return;
            case 6:
                if (animEnded) {
                    rewardTackle();
                    if (ballCarrier != null) {
                        fallDown(animSpeed);
                        return;
                    }
                    stopMoving();
                    return;
                }
                if (this.m_animStep < 3) {
                    resolveSlide();
                    return;
                }
                return;
            case 7:
                updateDive();
                return;
            case 8:
                if (!hasBall) {
                    clearCommand(false);
                }
                // After more than 50 frames of possession a user keeper is made to kick out with
                // mode 3.
                if (userControlled && possessionTime > 50) {
                    findPassTarget(facing, 3);
                    crossTo(passTargetX, passTargetY, 7680);
                }
                if (animEnded) {
                    if (action != 104 && action != 103) {
                        if (action == 107) {
                            holdBall();
                            return;
                        }
                        // In Engine.gameMode 0 and open play, a keeper whose holding action 108
                        // ends outside his own area concedes a foul.
                        if (Engine.gameMode == 0 && action == 108 && Match.mode == 0 && !team.inOwnPenaltyArea(m_posX, m_posY)) {
                            concedeFoul();
                            return;
                        }
                        // A queued cross (command 3) freezes its target and starts the keeper's
                        // kick, action 109.
                        if (command == 3) {
                            pendingX = destX;
                            pendingY = destY;
                            pendingMode = moveType;
                            startKeeperKick();
                            return;
                        }
                        return;
                    }
                    // End of catch animation 103/104: the ball is held and the keeper lies with
                    // action 107.
                    Car.heldByKeeper = true;
                    catchingBall = false;
                    setAction(107);
                    return;
                }
                return;
            case 9:
                // Fallen: after action 17 he gets up. Otherwise he stands with action 0 until
                // idleUntil passes, then reaches stopMoving.
                if (animEnded) {
                    m_velY = 0;
                    m_velX = 0;
                    if (action == 17) {
                        startGetUp();
                        return;
                    }
                    if (idleUntil <= Engine.frameTicks) {
                        break;
                    }
                    setAction(0);
                    return;
                }
                decelerate();
                return;
            case 10:
                // Delayed run: resumeRun each frame until delayUntil passes. During turn actions
                // 2-7 he may take the ball, and the deadline moves one frame later for each frame
                // the turn lasts.
                if (action != 2 && action != 3 && action != 4 && action != 5 && action != 6 && action != 7) {
                    if (Engine.frameTicks <= delayUntil) {
                        resumeRun();
                        return;
                    }
                    phase = 1;
                    return;
                }
                if (canCatch()) {
                    catchBall();
                } else if (canTakeBall()) {
                    takeBall();
                }
                if (!animEnded) {
                    delayUntil += 1L;
                    return;
                }
                setAction(1);
                return;
            case 11:
                // Scripted phase: looping actions take new commands once their animation ends.
                // Others slide to a stop, and action 35 gets up.
                if (loopAnim) {
                    if (animEnded) {
                        if (facing != desiredFacing) {
                            turnStep();
                            return;
                        }
                        switch (command) {
                            case 0:
                                stopMoving();
                                return;
                            case 1:
                                decideAction();
                                return;
                            case 11:
                                startScripted();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    return;
                }
                decelerate();
                if (animEnded) {
                    if (action == 35) {
                        startGetUp();
                        return;
                    }
                    break;
                }
                return;
            case 12:
                // Getting up: wait for the animation and idleUntil, then stand.
                if (animEnded && idleUntil <= Engine.frameTicks) {
                    break;
                }
                return;
            default:
                return;
        }
        stopMoving();
    }

    /**
     * Keeps running along facing at sprint or normal speed, the lower value when carrying, with
     * the ball pushed ahead or following.
     */
    private void resumeRun() {
        int runSpeed;
        if (sprinting) {
            runSpeed = hasBall ? speedFastLow : speedFast;
            setAction(30);
        } else {
            runSpeed = hasBall ? speedLow : speed;
            setAction(1);
        }
        scaledStepInDirection(runSpeed, facing);
        m_velX = stepX;
        m_velY = stepY;
        if (hasBall) {
            if (controlMode != 0) {
                kickAhead();
                return;
            }
            Car.followTarget(this);
        }
    }

    /**
     * The fall lasts ticks ms. Action 16 slides to a stop over 5 frames and 17 over 9. facing resets
     * towards the ball.
     */
    private void fallDown(int ticks) {
        idleUntil = Engine.frameTicks + ticks;
        // Example: with speedScale 256, speed 1792 and action 17 give decel -199 per frame over 9
        // frames, and action 16 gives -358 over 5.
        if (action == 16 || action == 17) {
            int stopFrames = 5;
            if (action == 17) {
                stopFrames = 9;
            }
            scaledStepInDirection(speed, facing);
            m_velX = stepX;
            m_velY = stepY;
            decelX = -m_velX / stopFrames;
            decelY = -m_velY / stopFrames;
        } else {
            m_velX = 0;
            m_velY = 0;
            decelY = 0;
            decelX = 0;
        }
        phase = 9;
        command = 0;
        facing = directionToBall;
        desiredFacing = directionToBall;
        if (animEnded) {
            setAction(0);
        }
    }

    /**
     * No fouls in Engine.gameMode 2 or 6 or outside open play. Inside his own area the other side
     * gets Match.startMode(8) at a fixed spot chosen by Match.kickoffTeam; elsewhere they get mode
     * 7 at the foul position.
     */
    private void concedeFoul() {
        if (Engine.gameMode == 2 || Match.mode != 0 || Engine.gameMode == 6) {
            return;
        }
        if (team.inOwnPenaltyArea(m_posX, m_posY)) {
            Match.startMode(8, 1 - team.teamIndex, Match.kickoffTeam == team.teamIndex ? -104192 : 103680,
                    Match.kickoffTeam == team.teamIndex ? 768 : 256);
        } else {
            Match.startMode(7, 1 - team.teamIndex, m_posX, m_posY);
        }
        Engine.countStat(team.teamIndex, Engine.statFouls);
    }

    /**
     * Runs the scripted kind from scriptedMove in phase 11. Type 1 walks at 1792 with an arrival
     * check; types 2, 5 and 14 start looping actions; 3, 4, 12 and 13 slide to a stop; 6 and 7
     * play one-off actions; 11 changes the player's stats and sets the commentary text.
     */
    private void startScripted() {
        phase = 11;
        m_velY = 0;
        m_velX = 0;
        m_velY = 0;
        decelX = 0;
        switch (moveType) {
            case 1: {
                int runSpeed = moveType == 1 ? 1792 : 448;
                // Inside case 1 runSpeed is 1792, so the radius before scaling is 896 + 256 =
                // 1152.
                arrivalRadius = scaledDirectionTo(runSpeed, destX - m_posX, destY - m_posY, (runSpeed >> 1) + 256);
                m_velX = stepX;
                m_velY = stepY;
                if (Engine.approxLength(destX - m_posX, destY - m_posY) <= arrivalRadius) {
                    arrived = true;
                    m_posX = destX;
                    m_posY = destY;
                }
                if (arrived) {
                    stopMoving();
                    return;
                }
                if (needsRedirect && !forceMove) {
                    needsRedirect = false;
                    facing = directionOf(destX - m_posX, destY - m_posY);
                }
                setAction(33);
                command = 11;
                return;
            }
            case 2:
                setAction(32);
                command = 11;
                return;
            case 3:
            case 4:
            case 12:
            case 13: {
                scaledStepInDirection(1792, facing);
                m_velX = stepX;
                m_velY = stepY;
                int slideFrames;
                int scriptedAction;
                if (moveType == 3) {
                    slideFrames = 10;
                    scriptedAction = 34;
                } else if (moveType == 4) {
                    slideFrames = 9;
                    scriptedAction = 35;
                } else if (moveType == 12) {
                    slideFrames = 26;
                    scriptedAction = 54;
                } else {
                    slideFrames = 21;
                    scriptedAction = 55;
                }
                // Stops over slideFrames − 1 frames. Example: type 3 at 1792 with speedScale 256
                // gives decel -199 for 9 frames.
                decelX = -m_velX / (slideFrames - 1);
                decelY = -m_velY / (slideFrames - 1);
                setAction(scriptedAction);
                command = 11;
                return;
            }
            case 5:
                setAction(36);
                command = 11;
                return;
            case 6:
                setAction(37);
                return;
            case 7:
                setAction(39);
                return;
            case 11: {
                // Sets this player's table entry 4 to 3, the value setAction checks for idle
                // animation 194, and raises all four live stats by 4, which clamp to 3.
                Engine.playerRows[team.teamIndex * 144 + slot * 9 + 4] = 3;
                applyModifiers(-4, -4, -4, -4);
                switch (facing) {
                    case 0:
                    case 7:
                        desiredFacing = facing = 0;
                        break;
                    case 1:
                    case 2:
                        desiredFacing = facing = 2;
                        break;
                    case 3:
                    case 4:
                        desiredFacing = facing = 4;
                        break;
                    case 5:
                    case 6:
                        desiredFacing = facing = 6;
                        break;
                    default:
                        break;
                }
                int commentVariant = Engine.randomRange(0, 1);
                // bookedPlayerId holds the team in bits 8 and up and the slot in the low byte, as
                // resolveTackle builds it. The '~' in the chosen string is replaced by the team
                // name or the player's name.
                int bookedTeam = Engine.bookedPlayerId >> 8 & 0xf;
                Engine.commentText = Engine.replaceChar(Engine.strings[130 + commentVariant], '~', commentVariant == 0 ? Engine.teamNames[bookedTeam]
                        : Engine.names[bookedTeam][Engine.bookedPlayerId & 0xff]);
                setAction(53);
                break;
            }
            case 14:
                setAction(23);
                command = 11;
                return;
            default:
                break;
        }
    }

    private void startGetUp() {
        // Phase 12. Only a heavy fall (17) or action 35 plays get-up action 31.
        phase = 12;
        if (action == 17 || action == 35) {
            setAction(31);
        }
    }

    /**
     * A set-piece kicker far from the ball walks at it. The command stays set, so startKick tries
     * again next frame, and needsRedirect is cleared so decideAction does not redo the run.
     */
    private void chaseBall() {
        directionTo(speed, Car.ball.m_posX - m_posX, Car.ball.m_posY - m_posY);
        m_velX = stepX;
        m_velY = stepY;
        needsRedirect = false;
        setAction(1);
    }

    /**
     * Moves at speedSlow along the ball's own velocity, staying with a high ball until it is low
     * enough to kick.
     */
    private void trotWithBall() {
        directionTo(speedSlow, Car.ball.m_velX, Car.ball.m_velY);
        m_velX = stepX;
        m_velY = stepY;
        setAction(24);
    }

    /**
     * controlMode 2 keeps the ball at the foot; otherwise the ball is pushed ahead and this player
     * chases it as dribbler.
     */
    private void kickAhead() {
        if (controlMode == 2) {
            dribbler = null;
            Car.followTarget(this);
            return;
        }
        // loseBall clears dribbler, so dribbler is set only after it.
        loseBall();
        dribbler = this;
        Car.pushAhead(this);
    }

    // Turns one step towards desiredFacing, carrying the ball along when held.
    private void turnStep() {
        int glideFrames = 4;
        int deltaDir = directionDelta(facing, desiredFacing);
        // Only a one-step turn by a player who is not the receiver keeps his speed.
        if (deltaDir != 1 && deltaDir != -1 || controlled) {
            m_velX = 0;
            m_velY = 0;
        }
        // Turns of 3 are made 2 at a time, so a 3-step target takes two calls. A half turn of 4 is
        // done at once with action 29 or 7.
        if (deltaDir == 3) {
            deltaDir = 2;
        } else if (deltaDir == -3) {
            deltaDir = -2;
        }
        switch (deltaDir) {
            case -3:
            case 3:
            case 4:
                if (phase == 1 && (sprinting || !hasBall)) {
                    stateChanged = true;
                    setAction(29);
                    glideFrames = 5;
                } else {
                    stateChanged = true;
                    setAction(7);
                    glideFrames = 4;
                }
                facing = facing + deltaDir & 7;
                break;
            case -2:
                if (hasBall) {
                    stateChanged = true;
                    setAction(4);
                } else if (phase == 1 && sprinting) {
                    stateChanged = true;
                    setAction(29);
                    glideFrames = 5;
                }
                facing = facing - 2 & 7;
                break;
            case -1:
            case 1:
                facing = facing + deltaDir & 7;
                glideFrames = 1;
                break;
            case 2:
                if (hasBall) {
                    stateChanged = true;
                    setAction(5);
                } else if (phase == 1 && sprinting) {
                    stateChanged = true;
                    setAction(29);
                    glideFrames = 5;
                }
                facing = facing + 2 & 7;
                break;
            default:
                break;
        }
        // A computer outfield carrier who has finished turning, with no move order, runs on for 5
        // frames through delayRun. The ball glides to 1536 ahead over glideFrames.
        if (hasBall) {
            if (!userControlled && facing == desiredFacing && command != 1 && slot != 0) {
                delayRun(5);
            }
            stepInDirection(1536, facing);
            Car.glideTo(m_posX + m_velX + stepX, m_posY + m_velY + stepY, glideFrames);
        }
    }
}
