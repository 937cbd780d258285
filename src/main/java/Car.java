/*
 * Simulates and draws the match objects, above all the single ball, whose flight state lives in
 * static fields that the static and instance methods share. A kick goes through launch, reboundOff
 * or, after a collision, applyImpulse; these set the direction, gravity and the two frictions for
 * the flight mode, and planPath then pre-simulates up to 100 steps into pathX, pathY and pathZ.
 * Each frame, updatePath turns the next path point into a velocity and runs the goal and wall
 * checks, which re-plan the path after any bounce. updatePosition copies that point into the
 * position, advances posInPath and detects goals, which raise a team's score, and other exits from
 * the pitch. While the ball is CARRIED or ON_PLAYER it moves by its own velocity instead, as set
 * by followTarget, glideTo or placeAt, and the class also loads every object from a stream,
 * projects them to a 240 by 320 view and steps their sprite animations.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static fields hold the one ball's flight state and the shared object tables. Instance fields
 * hold each object's own position, velocity, screen box and animation.
 */
public class Car {
    // Flight modes of the ball.
    static final int GROUNDED = 0;
    static final int HIGH_LONG = 1;
    static final int HIGH_SHORT = 2;
    static final int WALL_BOUNCE = 3;
    static final int CROSS = 4;
    static final int HEADER = 5;
    static final int ON_PLAYER = 6;
    static final int CARRIED = 7;
    static final int HEADER_LONG = 9;
    static final int THROW_IN = 10;
    // Collision planes and impulse axes.
    static final int Z = 1;
    static final int Y = 2;
    /**
     * hitsPlane treats any axis value other than Z or Y as X.
     */
    static final int X = 3;

    /**
     * Frame tick at which the glide started by glideTo ends. followTarget keeps re-aiming the
     * glide while Engine.frameTicks is below it.
     */
    static long moveEndTime;
    /**
     * Set by launch when a grounded distance had to be clamped or a high shot was raised over the
     * bar. computeDrag, applyPhysics and planPath read it to soften drag, lower gravity or fix the
     * target.
     */
    static boolean launchAdjusted;
    /**
     * Index 1 is set when any planned point reaches X >= 135168, and index 0 when any reaches X <=
     * -135168. launch clears both and then fills them only for THROW_IN and HIGH_LONG flights.
     */
    static boolean []pathCrossesEndLine = new boolean[2];
    /**
     * Counts frames while a GROUNDED ball is loose. At the fifth frame updatePath compares the
     * target with the path and resets the count, but only when the target is not already stale.
     */
    static int looseFrames;
    static boolean heldByKeeper;
    static boolean throwInHeld;
    /**
     * Current flight mode of the ball; it decides whether updatePosition replays the path or
     * integrates velocity.
     */
    static int mode = ON_PLAYER;
    /**
     * While true, updatePath calls predictTarget, which recomputes targetX and targetY and clears
     * this flag.
     */
    protected static boolean targetStale;
    // Current direction of movement as a unit vector.
    protected static int dirX;
    protected static int dirY;
    /**
     * Drag amounts chosen by launch or applyImpulse for the current flight. computeDrag uses the
     * ground value when m_posZ <= 0 and the air value otherwise.
     */
    protected static int groundFriction;
    protected static int airFriction;
    /**
     * Landing spot estimated by launch, filled in only for HIGH_LONG and THROW_IN flights.
     */
    protected static int landX;
    protected static int landY;
    /**
     * True when the ball is no longer following a pass to a fixed target. Several drag and
     * minimum-step rules depend on it.
     */
    protected static boolean looseBall = true;
    /**
     * Planned positions, one per frame, filled by planPath and read from index posInPath.
     * updatePosition stops posInPath at 94, so lookups four entries ahead, as updatePath and
     * predictTarget make, stay within the 100 entries.
     */
    static int []pathX = new int[100];
    static int []pathY = new int[100];
    static int []pathZ = new int[100];
    /**
     * Per-step flags recorded by planPath. updatePath ORs them into targetStale and looseBall when
     * the ball reaches each step.
     */
    static boolean []pathTargetStale = new boolean[100];
    static boolean []pathLooseBall = new boolean[100];
    /**
     * Set each frame by updatePath: false only when all three velocity components are zero.
     */
    static boolean moving;
    /**
     * s_trail packs TRAIL_LENGTH points of TRAIL_WIDTH values each, stored as x, y and z in turn.
     */
    static int TRAIL_LENGTH = 4;
    static int TRAIL_WIDTH = 3;
    static int []s_trail = new int[Car.TRAIL_LENGTH * Car.TRAIL_WIDTH];
    int m_posX;
    int m_posY;
    int m_posZ;
    // Position during the previous frame.
    int m_prevPosX;
    int m_prevPosY;
    int m_prevPosZ;
    /**
     * Positive values count consecutive frames out inside the goal box and negative values count
     * frames out elsewhere. The counter is zeroed whenever the ball is back within the outer
     * bounds.
     */
    static int ballOutsideCount;
    /**
     * Index of the next planned point. planPath resets it to 0 and updatePosition advances it.
     */
    static int posInPath;
    /**
     * Movement per frame. On path-following modes updatePath derives it from the difference to the
     * next path point.
     */
    int m_velX;
    int m_velY;
    int m_velZ;
    /**
     * Per-frame slowdown set by computeDrag and applied by applyDrag, or directly in CARRIED mode.
     */
    protected int decelX;
    protected int decelY;
    /**
     * Amount subtracted from m_velZ each frame while the object is above ground or moving
     * vertically.
     */
    protected int gravity;
    /**
     * Where the ball is heading. planPath, predictTarget and updatePath refresh it as the flight
     * changes.
     */
    int targetX;
    int targetY;
    int targetZ;
    /**
     * Screen position. It is projected from the world position when coordMode is 0, and otherwise
     * it is fixed at load time.
     */
    protected int m_screenX;
    protected int m_screenY;
    boolean onScreen;
    static int s_shadowX;
    static int s_shadowY;
    /**
     * When set, draw skips the ball shadow.
     */
    static boolean hideShadow;
    /**
     * Screen-space box edges relative to m_screenX and m_screenY, taken from the loaded record
     * minus the loaded position.
     */
    int m_AABBLeft;
    int m_AABBTop;
    int m_AABBRight;
    int m_AABBBottom;
    // 0 means the screen position is projected from the world position.
    int coordMode = 3;
    /**
     * Set by loadObjects: kinds 0 and 1 are built as Player (kind 1 goes to slot 0 of each team),
     * 2 is the ball, 3 the goals and 4 the markers.
     */
    int kind;
    int spriteIndex;
    int nameIndex;
    Sprite m_sprite;
    protected int m_animID;
    /**
     * When false, advanceFrame holds the last step of an animation instead of wrapping to the
     * first.
     */
    protected boolean loopAnim = true;
    protected boolean animEnded;
    protected int m_animStep;
    int m_frame;
    protected int m_animTime;
    protected boolean m_flipX;
    protected boolean m_flipY;
    static int objectCount;
    /**
     * Every loaded object in stream order; drawList is allocated at the same size.
     */
    static Car []objects;
    static int drawListCount;
    static Car []drawList;
    static Car []photoActors;
    static Car ball;
    /**
     * Assigned by loadObjects from the order in which kind 3 and kind 4 records appear.
     */
    static Car focusMarker, passMarker, overlayMarker, actionEffect, replayOverlay, trailer, cornerFlag, backmarker, goalAtPositiveX, goalAtNegativeX;
    /**
     * Set once the ball crosses the goal line between the posts below the bar. While it is false,
     * bounceOffGoal places the back net plane at 141824 instead of 139776.
     */
    static boolean enteredGoal;

    /**
     * Drops the ball at ground level with no velocity. The ON_PLAYER mode makes updatePath copy
     * the position into the target and makes updatePosition integrate the zero velocity.
     */
    static void placeAt( int destX, int destY ) {
        ball.m_posX = destX;
        ball.m_posY = destY;
        ball.m_posZ = 0;
        ball.m_velX = ball.m_velY = ball.m_velZ = 0;
        mode = ON_PLAYER;
    }

    /**
     * While the glide is still running, it re-aims the ball each call at a point 1536 ahead of the
     * player plus the player's velocity, using the remaining ticks. Afterwards the ball copies the
     * player's velocity with no drag and is snapped ahead of the player when Match.mode is 0.
     */
    protected static void followTarget( Player targetPlayer ) {
        if ( Engine.frameTicks < moveEndTime ) {
            // The enclosing test makes this at least 1, so glideTo never divides by zero here.
            int time = ( int ) ( moveEndTime - Engine.frameTicks );
            // Writes Player.stepX and Player.stepY, which the next line reads as the offset in
            // front of the player.
            Player.stepInDirection( 1536, targetPlayer.facing );
            // Glide the ball towards the spot in front of the player.
            glideTo( targetPlayer.m_posX + Player.stepX + targetPlayer.m_velX, targetPlayer.m_posY + Player.stepY + targetPlayer.m_velY, time );
            return;
        }
        // Keep following target.
        ball.m_velX = targetPlayer.m_velX;
        ball.m_velY = targetPlayer.m_velY;
        // An upward vertical speed is turned downward so a carried ball cannot keep rising.
        if ( ball.m_velZ > 0 ) {
            ball.m_velZ = -ball.m_velZ;
        }
        ball.decelX = 0;
        ball.decelY = 0;
        Player.stepInDirection( 1536, targetPlayer.facing );
        // Outside Match.mode 0 the ball keeps its position and only takes the player's velocity.
        if ( Match.mode == 0 ) {
            ball.m_posX = targetPlayer.m_posX + Player.stepX;
            ball.m_posY = targetPlayer.m_posY + Player.stepY;
        }
        mode = CARRIED;
    }

    /**
     * Kicks the ball along the ground ahead of the player's velocity: 3070 units when walking, or
     * 12282 units times 5/4 when sprinting. The curve of -1 means planPath does not bend the path.
     */
    protected static void pushAhead( Player ptarget ) {
        int length = 12282;
        if ( !ptarget.sprinting ) {
            length = 3070;
        }
        Player.scaledDirectionTo( length, ptarget.m_velX, ptarget.m_velY, 0 );
        if ( ptarget.sprinting ) {
            // Dividing before multiplying drops the remainder; for example, a stepX of 12282
            // becomes 3070 and then 15350.
            Player.stepX = Player.stepX / 4 * 5;
            Player.stepY = Player.stepY / 4 * 5;
        }
        launch( GROUNDED, ptarget.m_posX + Player.stepX, ptarget.m_posY + Player.stepY, 0, -1, -1 );
    }

    /**
     * Velocity is the distance divided by the ticks, so it truncates toward zero. For example,
     * 3000 units over 4 ticks gives 750 per tick, and 3003 units gives the same. time must not be
     * zero.
     */
    protected static void glideTo( int destX, int destY, int time ) {
        moveEndTime = Engine.frameTicks + time;
        int cx = destX - ball.m_posX;
        int cy = destY - ball.m_posY;
        ball.m_velX = cx / time;
        ball.m_velY = cy / time;
        ball.gravity = 512;
        ball.decelX = 0;
        ball.decelY = 0;
        mode = CARRIED;
    }

    /**
     * Each call multiplies the current frictions, so a second call compounds the first. That is
     * what happens when planPath rescales after bending a path launch already scaled. With
     * speedBase 256 the factor is Engine.speedScale divided by Engine.weightedLength of the given
     * direction.
     */
    static void scaleFrictions( int speedBase, int xFix, int yFix ) {
        // Scale the frictions by the power of the shot.
        groundFriction = groundFriction * ( speedBase * Engine.speedScale >> 8 ) / Engine.weightedLength( xFix, yFix );
        airFriction = airFriction * ( speedBase * Engine.speedScale >> 8 ) / Engine.weightedLength( xFix, yFix );
    }

    /**
     * Aims the ball at a destination and sets its speed, gravity and frictions for the flight
     * mode. It then lets planPath build the frame-by-frame path and, for long and throw flights,
     * records whether that path crosses an end line. curve and side pass straight to planPath; a
     * negative curve means a straight path.
     */
    protected static void launch( int flightMode, int destX, int destY, int destZ, int curve, int side ) {
        int distanceX = destX - ball.m_posX;
        int distanceY = destY - ball.m_posY;
        int distance;
        // GROUNDED, HIGH_LONG and THROW_IN measure the distance with approxMagnitude, and every
        // other mode uses approxLength.
        if ( flightMode != GROUNDED && flightMode != HIGH_LONG && flightMode != THROW_IN ) {
            distance = Engine.approxLength( distanceX, distanceY );
        } else {
            distance = Engine.approxMagnitude( distanceX, distanceY );
        }
        // A zero distance is raised to 1 so the direction divisions below stay defined.
        if ( distance <= 0 ) {
            distance = 1;
        }
        ball.targetX = destX;
        ball.targetY = destY;
        ball.targetZ = destZ;
        dirX = ( distanceX << 8 ) / distance;
        dirY = ( distanceY << 8 ) / distance;
        targetStale = false;
        looseBall = false;
        // mode already equals flightMode from here on, so the later tests on mode inside the
        // switch test the requested flight.
        mode = flightMode;
        launchAdjusted = false;
        switch ( flightMode ) {
            case GROUNDED:
            case HEADER: {
                ball.gravity = 250;
                groundFriction = 160;
                airFriction = 180;
                if ( flightMode == GROUNDED ) {
                    // Grounded passes get 8192 extra distance, clamped to 12288..65536. A distance
                    // of 2000 becomes 12288 and flags launchAdjusted; 30000 becomes 38192 with no
                    // flag.
                    int boosted = distance + 8192;
                    if ( ( distance = Engine.clamp( boosted, 12288, 65536 ) ) != boosted ) {
                        launchAdjusted = true;
                    }
                    scaleFrictions( 256, dirX, dirY );
                }
                // For example, a header over 25600 with air friction 180 gives 25600*180>>7 =
                // 36000, whose square root is about 189. For grounded passes the friction has
                // already been scaled.
                int speed = Engine.integerSqrt( distance * airFriction >> 7 );
                ball.m_velX = dirX * speed >> 8;
                ball.m_velY = dirY * speed >> 8;
                ball.m_velZ = speed >> 2;
                // Any height below 1024 is reset to 1, so the ball starts just above the ground
                // and counts as airborne in applyPhysics.
                if ( ball.m_posZ < 1024 ) {
                    ball.m_posZ = 1;
                }
                // Only a header leaves the ball loose; a grounded pass keeps its target.
                looseBall = flightMode == HEADER;
                break;
            }
            case HIGH_LONG:
            case THROW_IN: {
                if ( mode == THROW_IN ) {
                    // Gravity falls linearly with distance from 30720. For example, at 76800 a
                    // throw gets 200 - 100*46080/92160 = 150, and a long ball gets 256 - 64 = 192.
                    ball.gravity = 200 - 100 * ( distance - 30720 ) / 92160;
                    groundFriction = 100;
                    airFriction = 100;
                } else {
                    ball.gravity = 256 - 128 * ( distance - 30720 ) / 92160;
                    groundFriction = 64;
                    airFriction = 64;
                }
                scaleFrictions( 256, dirX, dirY );
                // For example, with distance 61440 and unscaled friction 64, 8*61440*64/3 >> 8 is
                // 40960, so the speed is about 202.
                int speed = Engine.integerSqrt( 8 * distance * airFriction / 3 >> 8 );
                ball.m_velX = dirX * speed >> 8;
                ball.m_velY = dirY * speed >> 8;
                // Vertical speed needed to reach the target height.
                ball.m_velZ = ( 8 * airFriction * airFriction * ( destZ - ball.m_posZ >> 8 ) + ball.gravity * ( speed * speed >> 8 ) ) / ( 4 * ( airFriction * speed >> 8 ) );
                // Estimated flight time in frames from the launch speeds. It feeds the travel
                // estimate used for the landing spot.
                int time = ( 4 * airFriction * ball.m_velZ - speed * ball.gravity ) / ( 2 * airFriction * ball.gravity );
                int travel = distance + ( ( speed >> 1 ) * time + ( airFriction * time * time >> 1 ) );
                // Expected landing spot.
                landX = ball.m_posX + ( travel * dirX >> 8 );
                landY = ball.m_posY + ( travel * dirY >> 8 );
                // A ball on the ground is lifted to height 1 and keeps its full lift. One already
                // in the air loses an eighth of its upward speed; 800 becomes 700.
                if ( ball.m_posZ == 0 ) {
                    ball.m_posZ = 1;
                    break;
                }
                ball.m_velZ -= ball.m_velZ >> 3;
                break;
            }
            case HIGH_SHORT:
            case HEADER_LONG: {
                // A shot aimed inside the goal mouth below bar height adds power to the last
                // player's team.
                if ( destY >= -7680 && destY <= 7680 && destZ <= 10240 ) {
                    Player.previousCarrier.team.addPower( 20 );
                }
                // Both variants use gravity 160 and ground friction 320; HEADER_LONG gets the
                // higher air friction of 300 instead of 200.
                if ( mode == HEADER_LONG ) {
                    ball.gravity = 160;
                    groundFriction = 320;
                    airFriction = 300;
                } else {
                    ball.gravity = 160;
                    groundFriction = 320;
                    airFriction = 200;
                }
                // From deep in the end zone, a high shot aimed over the bar is raised by a further
                // 8960 and flagged launchAdjusted, which lowers its drag and gravity once it passes
                // targetX.
                if ( Math.abs( ball.m_posX ) > 91648 && -7680 <= destY && destY <= 7680 && destZ > 10240 ) {
                    destZ += 8960;
                    launchAdjusted = true;
                }
                // Long shots count only three quarters of their distance; 81920 becomes 61440.
                if ( distance > 40960 ) {
                    distance -= distance >> 2;
                }
                // unit is 256 at air friction 200 and 384 at 300, and the speed is clamped to 25
                // to 31 units. For example, distance 61440 at friction 200 gives the square root
                // of 219428, about 468, which is raised to 6400.
                int speed = Engine.integerSqrt( 32 * distance * airFriction / 7 >> 8 );
                int unit = ( airFriction << 8 ) / 200;
                // Keep the shot speed within limits.
                if ( speed > 31 * unit ) {
                    speed = 31 * unit;
                } else if ( speed < 25 * unit ) {
                    speed = 25 * unit;
                }
                ball.m_velX = dirX * speed >> 8;
                ball.m_velY = dirY * speed >> 8;
                // At equal heights the lift comes only from gravity and speed. With gravity 160,
                // speed 6400 and friction 200, that is 160*6400/200 = 5120, shifted down to 640.
                if ( ball.m_posZ == destZ ) {
                    ball.m_velZ = ball.gravity * speed / airFriction >> 3;
                } else {
                    ball.m_velZ = ( 8 * airFriction * airFriction * ( ball.m_posZ - destZ >> 8 ) - ball.gravity * ( speed * speed >> 8 ) ) / ( 4 * ( airFriction * speed >> 8 ) );
                    // The formula is written for a target below the start, so the result is
                    // negated when the target is higher.
                    if ( ball.m_posZ < destZ ) {
                        ball.m_velZ = -ball.m_velZ;
                    }
                }
                if ( ball.m_posZ == 0 ) {
                    ball.m_posZ = 1;
                }
                looseBall = true;
                break;
            }
            case CROSS: {
                ball.gravity = 256;
                groundFriction = 64;
                airFriction = 80;
                // With gravity fixed at 256 this is always 8 frames. For example, a distance of
                // 40960 gives a speed of (80*64 + 81920)/16 = 5440, with a fixed lift of 1024.
                int time = 2048 / ball.gravity;
                int speed = ( airFriction * time * time + 2 * distance ) / ( 2 * time );
                ball.m_velX = dirX * speed >> 8;
                ball.m_velY = dirY * speed >> 8;
                ball.m_velZ = 1024;
                looseBall = true;
                break;
            }
            default:
                break;
        }
        planPath( curve, side );
        pathCrossesEndLine[0] = false;
        pathCrossesEndLine[1] = false;
        // Scans all 100 path entries, not just the planned flight, to flag either end line.
        if ( flightMode == THROW_IN || flightMode == HIGH_LONG ) {
            for ( int i = 0; i < 100; i++ ) {
                if ( pathX[i] >= 135168 ) {
                    pathCrossesEndLine[1] = true;
                } else if ( pathX[i] <= -135168 ) {
                    pathCrossesEndLine[0] = true;
                }
            }
        }
    }

    /**
     * Deflects the ball off a player. Slot 0 uses a random power of 32 to 80 out of 256, and
     * others use 96. It reflects on X unless the player faces direction 0 or 4, then randomises
     * the side and lift speeds, moves the ball to the player and plans a straight path.
     */
    protected static void reboundOff( Player controller ) {
        int releasePower;
        if ( controller.slot == 0 ) {
            releasePower = Engine.randomRange( 32, 80 );
        } else {
            releasePower = 96;
        }
        boolean shotOverBar = false;
        if ( controller.facing != 0 && controller.facing != 4 ) {
            applyImpulse( X, releasePower );
            // For slot 0 with a target more than 10 units from the centre line (after the shift)
            // and an action other than 102, the ball bounces back at half the X speed and a
            // quarter of the lift. It gets a sideways speed of 2048 to 2560.
            if ( controller.slot == 0 && ( ball.targetY >> 8 > 10 || ball.targetY >> 8 < -10 ) && controller.action != 102 ) {
                ball.m_velX = -ball.m_velX >> 1;
                ball.m_velZ = ball.m_velZ >> 2;
                ball.m_velY = Engine.randomRange( 8, 10 ) << 8;
                // The sideways speed takes the same sign as the player's Y position.
                if ( controller.m_posY < 0 ) {
                    ball.m_velY = -ball.m_velY;
                }
                shotOverBar = true;
            }
        } else {
            applyImpulse( Y, releasePower );
        }
        if ( !shotOverBar ) {
            ball.m_velY = Engine.randomRange( -ball.m_velY, ball.m_velY );
        }
        int speed = Engine.approxLength( ball.m_velX, ball.m_velY );
        dirX = 0;
        dirY = 0;
        // With no horizontal speed the direction stays zero, which makes applyDrag stop both axes.
        if ( speed != 0 ) {
            dirX = ( ball.m_velX << 8 ) / speed;
            dirY = ( ball.m_velY << 8 ) / speed;
        }
        if ( !shotOverBar ) {
            // Lift is a random value between half and all of the horizontal speed.
            ball.m_velZ = Engine.randomRange( speed >> 1, speed );
        }
        // Start from the player's position.
        ball.m_posX = controller.m_posX;
        ball.m_posY = controller.m_posY;
        planPath( -1, 0 );
    }

    /**
     * Bounces the ball off a surface. It reverses the velocity along one axis and scales all three
     * components by collisionRatio/256, so 64 keeps a quarter: a velX of 4000 becomes -1000. The
     * ball ends up loose in WALL_BOUNCE mode, and callers must call planPath to rebuild the path.
     */
    static void applyImpulse( int axis, int collisionRatio ) {
        ball.gravity = 192;
        groundFriction = 64;
        airFriction = 80;
        // Reverse the velocity along the hit axis.
        if ( axis == Z ) {
            ball.m_velZ = -ball.m_velZ;
        } else if ( axis == Y ) {
            ball.m_velY = -ball.m_velY;
        } else if ( axis == X ) {
            ball.m_velX = -ball.m_velX;
        }
        // mode is tested before it becomes WALL_BOUNCE below, so the halving applies only to the
        // first bounce of a HEADER_LONG shot.
        if ( mode == HEADER_LONG ) {
            collisionRatio >>= 1;
        }
        ball.m_velX = ball.m_velX * collisionRatio >> 8;
        ball.m_velY = ball.m_velY * collisionRatio >> 8;
        ball.m_velZ = ball.m_velZ * collisionRatio >> 8;
        int speed;
        if ( ( speed = Engine.approxLength( ball.m_velX, ball.m_velY ) ) != 0 ) {
            dirX = ( ball.m_velX << 8 ) / speed;
            dirY = ( ball.m_velY << 8 ) / speed;
        } else {
            // Without horizontal speed a fixed diagonal direction is used so later divisions and
            // drag have a direction.
            dirX = 16;
            dirY = 16;
        }
        mode = WALL_BOUNCE;
        targetStale = true;
        looseBall = true;
    }

    final void draw( Graphics g, int cameraX, int cameraY ) {
        // The ball draws its shadow first through overlayMarker. While the ball is held or being
        // kicked by a keeper, it returns before anything is drawn at all.
        if ( kind == 2 && !hideShadow ) {
            if ( heldByKeeper || throwInHeld || Player.keeperKicking() ) {
                return;
            }
            // Draw the ball shadow while it is in the air.
            if ( ball.m_posZ > 0 ) {
                // Animation 11 is used below height 3840 and 12 above. overlayMarker is a kind 4
                // object, so its own draw skips this shadow branch.
                overlayMarker.setAnim( ball.m_posZ < 3840 ? 11 : 12, false );
                overlayMarker.m_screenX = s_shadowX;
                overlayMarker.m_screenY = s_shadowY;
                overlayMarker.draw( g, cameraX, cameraY );
            }
        }
        int xx = m_screenX - cameraX;
        int yy = m_screenY - cameraY;
        int pal = 0;
        if ( kind == 0 ) {
            // Players.
            Player self = ( Player ) this;
            // In palette mode 2 each team index selects its own palette; otherwise team 0 uses
            // palette 0 and every other team uses palette 1.
            if ( Engine.paletteMode == 2 ) {
                pal = self.team.teamIndex;
            } else {
                pal = self.team.teamIndex == 0 ? 0 : 1;
            }
        } else if ( kind == 1 ) {
            // Kind 1 uses palette 3 while a keeper holds or kicks the ball and 131 otherwise.
            // Kinds other than 0 and 1 keep palette 0.
            pal = 3;
            if ( !heldByKeeper && !Player.keeperKicking() ) {
                pal = 131;
            }
        }
        m_sprite.paint( g, xx, yy, m_flipX, m_flipY, m_frame, pal );
        // Every painted sprite is also reported to Engine.recordDraw with the same arguments.
        Engine.recordDraw( m_sprite.spriteIndex, xx, yy, m_flipX, m_flipY, m_frame, pal );
    }

    final void checkCollisions() {
        // The goal is checked before the walls. Each check can apply an impulse and re-plan the
        // path, so the wall check sees the velocity left by the goal check.
        bounceOffGoal();
        // Bounce off walls.
        bounceOffWalls();
    }

    /**
     * Slow balls (speed at most 1024) use a fixed drag of 32, or 24 for crosses; faster balls use
     * ground or air friction, reduced to 60% for a launchAdjusted high shot past its target.
     */
    final void computeDrag() {
        // The scalar drag is split along dirX and dirY and passed through clampMinStep. With a
        // drag of 64, dirX 256 gives 64 and dirX 40 gives 10, which clampMinStep raises to 16 when
        // it applies.
        int drag;
        // A HEADER always uses the friction values, and a HIGH_LONG or THROW_IN ball uses the
        // fixed drag only once it is loose.
        if ( Engine.approxLength( m_velX, m_velY ) <= 1024 && ( ( mode != HIGH_LONG && mode != THROW_IN ) || looseBall ) && mode != HEADER ) {
            drag = mode == CROSS ? 24 : 32;
        } else {
            drag = m_posZ <= 0 ? groundFriction : airFriction;
            if ( ( mode == HIGH_SHORT || mode == HEADER_LONG ) && launchAdjusted && Math.abs( m_posX ) > Math.abs( targetX ) ) {
                drag = drag * 6 / 10;
            }
        }
        decelX = clampMinStep( dirX * drag >> 8 );
        decelY = clampMinStep( dirY * drag >> 8 );
    }

    /**
     * Advances the ball state for one frame according to mode. Path modes take their velocity from
     * the next planned point and then run collisions, target prediction and the stop check.
     * CARRIED applies its own drag and gravity, and ON_PLAYER just follows the position; motion
     * trail points are refreshed last.
     */
    final void updatePath() {
        switch ( mode ) {
            case GROUNDED:
                if ( looseBall ) {
                    looseFrames++;
                    if ( !targetStale && looseFrames == 5 ) {
                        // If the path point four frames ahead lies more than 1536 from the target,
                        // the target is marked stale so it is recomputed.
                        if ( Engine.approxLength( targetX - pathX[posInPath + 5 - 1], targetY - pathY[posInPath + 5 - 1] ) > 1536 ) {
                            targetStale = true;
                        }
                        looseFrames = 0;
                    }
                }
                // fall through
            case HIGH_LONG:
            case HIGH_SHORT:
            case WALL_BOUNCE:
            case CROSS:
            case HEADER:
            case HEADER_LONG:
            case THROW_IN:
                // While Player.catchingBall is set, the velocity and flags are not refreshed from
                // the path.
                if ( !Player.catchingBall ) {
                    // Follow the precomputed path.
                    m_velX = pathX[posInPath] - m_posX;
                    m_velY = pathY[posInPath] - m_posY;
                    m_velZ = pathZ[posInPath] - m_posZ;
                    // The OR keeps a flag set once any step raised it; only predictTarget clears
                    // targetStale.
                    looseBall |= pathLooseBall[posInPath];
                    targetStale |= pathTargetStale[posInPath];
                }
                checkCollisions();
                // Collisions run first so a bounce that re-planned the path is reflected in the
                // new target.
                if ( targetStale ) {
                    predictTarget();
                }
                // A ball with all velocity zero settles on the ground and returns to ON_PLAYER.
                if ( m_velX == 0 && m_velY == 0 && m_velZ == 0 ) {
                    m_posZ = 0;
                    mode = ON_PLAYER;
                }
                break;
            case ON_PLAYER:
                targetX = m_posX;
                targetY = m_posY;
                break;
            case CARRIED:
                // Decelerate without overshooting into the opposite direction.
                if ( ( m_velX - decelX ) * decelX >= 0 ) {
                    m_velX -= decelX;
                } else {
                    m_velX = 0;
                }
                if ( ( m_velY - decelY ) * decelY >= 0 ) {
                    m_velY -= decelY;
                } else {
                    m_velY = 0;
                }
                if ( m_posZ > 0 ) {
                    m_velZ -= gravity;
                } else {
                    m_velZ = 0;
                }
                if ( m_velX == 0 && m_velY == 0 && m_velZ == 0 ) {
                    m_posZ = 0;
                    mode = ON_PLAYER;
                }
                break;
            default:
                break;
        }
        if ( m_velX == 0 && m_velY == 0 && m_velZ == 0 ) {
            moving = false;
        } else {
            moving = true;
            // Compute the motion trail points.
            int trailDivisor = Car.TRAIL_LENGTH;
            if ( mode == HIGH_SHORT ) {
                trailDivisor = Car.TRAIL_LENGTH * 2;
            }
            if ( mode == HEADER_LONG ) {
                trailDivisor = Car.TRAIL_LENGTH * 3;
            }
            for ( int i = 0; i < Car.TRAIL_LENGTH; i++ ) {
                s_trail[i * TRAIL_WIDTH + 0] = m_posX - ( m_posX - m_prevPosX ) / ( trailDivisor + 1 ) * ( i + 1 );
                s_trail[i * TRAIL_WIDTH + 1] = m_posY - ( m_posY - m_prevPosY ) / ( trailDivisor + 1 ) * ( i + 1 );
                s_trail[i * TRAIL_WIDTH + 2] = m_posZ - ( m_posZ - m_prevPosZ ) / ( trailDivisor + 1 ) * ( i + 1 );
            }
        }
    }

    /**
     * For a non-grounded ball that is in the air or moving vertically, it runs the flight forward
     * with gravity and drag until the ball reaches the ground and takes that spot as the target,
     * then restores the saved position and velocity. Otherwise the target is the path point four
     * frames ahead.
     */
    final void predictTarget() {
        if ( mode != GROUNDED && ( this.m_posZ > 0 || this.m_velZ != 0 ) ) {
            // Save status.
            int oposX = m_posX, oposY = m_posY, oposZ = m_posZ, ovelX = m_velX, ovelY = m_velY, ovelZ = m_velZ;
            // The simulation starts one step ahead, from the position the current velocity is
            // about to reach.
            m_posX += m_velX;
            m_posY += m_velY;
            m_posZ += m_velZ;
            decelX = dirX * airFriction >> 8;
            decelY = dirY * airFriction >> 8;
            // Simulate until the ball lands.
            while ( m_posZ > 0 ) {
                m_velZ -= gravity;
                computeDrag();
                applyDrag();
                m_posX += m_velX;
                m_posY += m_velY;
                m_posZ += m_velZ;
            }
            targetX = m_posX;
            targetY = m_posY;
            // Restore status.
            m_posX = oposX;
            m_posY = oposY;
            m_posZ = oposZ;
            m_velX = ovelX;
            m_velY = ovelY;
            m_velZ = ovelZ;
        } else {
            // posInPath never exceeds 94, so this index stays at or below 98.
            targetX = pathX[posInPath + 5 - 1];
            targetY = pathY[posInPath + 5 - 1];
        }
        targetStale = false;
    }

    /**
     * Applies one frame of gravity, ground bounce and drag to the velocity without moving the
     * object. planPath calls it for each simulated step, and the ball's path is built from those
     * steps.
     */
    final void applyPhysics() {
        // A ball moving down at or below ground bounces with half its speed when faster than 768,
        // otherwise it stops vertically; either way non-ground modes are marked targetStale.
        if ( m_velZ < 0 && m_posZ <= 0 ) {
            if ( m_velZ < -768 ) {
                // Bounce off the ground.
                m_velZ = -( m_velZ >> 1 );
                if ( mode != GROUNDED && mode != HEADER ) {
                    // The bounce also pushes the ball forward by an eighth of the new lift. For
                    // dirX 256 and a lift of 1000, that adds 125 to velX.
                    int forwardBoost = m_velZ >> 3;
                    m_velX += dirX * forwardBoost >> 8;
                    m_velY += dirY * forwardBoost >> 8;
                    looseBall = true;
                    targetStale = true;
                }
            } else {
                m_posZ = 0;
                m_velZ = 0;
                if ( mode != GROUNDED && mode != HEADER ) {
                    targetStale = true;
                }
            }
        } else if ( m_posZ != 0 || m_velZ != 0 ) {
            // A launchAdjusted HEADER_LONG ball falling beyond its target X gets 60% gravity; 160
            // becomes 96.
            if ( mode == HEADER_LONG && launchAdjusted && m_velZ < 0 && Math.abs( m_posX ) > Math.abs( targetX ) ) {
                m_velZ -= gravity * 6 / 10;
            } else {
                m_velZ -= gravity;
            }
        }
        // Drag follows gravity every step, so the ground friction is used once the ball has
        // landed.
        computeDrag();
        applyDrag();
    }

    /**
     * Stores last frame's position and then moves the object. Kind 2 uses the planned path or its
     * velocity and checks for leaving the pitch. Every other kind moves by velocity and is cast to
     * Player, so only Player objects may reach that branch.
     */
    final void updatePosition() {
        m_prevPosX = m_posX;
        m_prevPosY = m_posY;
        m_prevPosZ = m_posZ;
        if ( kind == 2 ) {
            if ( mode != CARRIED && mode != ON_PLAYER ) {
                // In flight modes the position is taken straight from the path, so it matches what
                // planPath simulated.
                m_posX = pathX[posInPath];
                m_posY = pathY[posInPath];
                m_posZ = pathZ[posInPath];
                // posInPath stops at 94, so the ball then holds that point and later lookaheads
                // stay within the arrays.
                if ( posInPath < 94 ) {
                    posInPath++;
                }
            } else {
                m_posX += m_velX;
                m_posY += m_velY;
                m_posZ += m_velZ;
            }
            if ( m_posZ < 0 ) {
                m_posZ = 0;
            }
            // Detect ball out.
            if ( Match.mode == 0 && ( m_posX > 135936 || m_posX < -137216 || m_posY > 88064 || m_posY < -86784 ) ) {
                Player current = Player.ballCarrier != null ? Player.ballCarrier : Player.previousCarrier;
                // Inside the goal box the counter counts up, and elsewhere it counts down.
                // Switching region first resets to 0, so, for example, from -3 a goal-box frame
                // gives 0, and two more frames reach 2.
                if ( Math.abs( ball.m_posX ) > 135168 && Math.abs( ball.m_posX ) < 141824
                        && ball.m_posY > -7680 && ball.m_posY < 7680
                        && ball.m_posZ < 10240 ) {
                    ballOutsideCount++;
                    if ( ballOutsideCount < 0 ) {
                        ballOutsideCount = 0;
                    }
                } else {
                    ballOutsideCount--;
                    if ( ballOutsideCount > 0 ) {
                        ballOutsideCount = 0;
                    }
                }
                // Only act once the ball has been out for two consecutive frames.
                if ( ballOutsideCount >= 2 ) {
                    // A positive X side goal counts for Match.kickoffTeam; with matchPeriod 99 a goal is
                    // instead flagged for remaking.
                    if ( m_posX > 0 ) {
                        if ( Engine.matchPeriod == 99 ) {
                            Match.pendingResult = true;
                        } else {
                            Match.startMode( 1, 1 - Match.kickoffTeam, 0, 0 );
                            Match.teams[Match.kickoffTeam].score++;
                            Engine.recordGoal( Match.kickoffTeam );
                            Match.teams[Match.kickoffTeam].addPower( 20 );
                            Match.teams[1 - Match.kickoffTeam].reducePower( 30 );
                        }
                    } else {
                        Match.startMode( 1, Match.kickoffTeam, 0, 0 );
                        Match.teams[1 - Match.kickoffTeam].score++;
                        Engine.recordGoal( 1 - Match.kickoffTeam );
                        Match.teams[1 - Match.kickoffTeam].addPower( 20 );
                        Match.teams[Match.kickoffTeam].reducePower( 30 );
                    }
                } else if ( Engine.matchPeriod != 99 && ballOutsideCount <= -2 ) {
                    if ( current.team.attacksPositiveX ? m_posX < -135168 : m_posX > 135168 ) {
                        // Mode 5 goes to the other team at X of plus or minus 134400, on the Y
                        // side where the ball left, and the camera pans to where the ball went
                        // out.
                        Match.startMode( 5,
                            1 - current.team.teamIndex,
                            current.team.attacksPositiveX ? -134400 : 134400,
                            m_posY <= 0 ? -85248 : 85248 );
                        Engine.projectPoint( m_posX, m_posY, 0 );
                        Engine.panToPoint( false, Engine.projectedX, Engine.projectedY, 1, -1 );
                    } else if ( current.team.attacksPositiveX ? m_posX > 135168 : m_posX < -135168 ) {
                        // An airborne shot or a bounce leaving within Y of plus or minus 17408
                        // also flags a replay.
                        if ( ( mode == HIGH_SHORT || mode == HEADER_LONG || mode == WALL_BOUNCE )
                                && ball.m_posY > -17408 && ball.m_posY < 17408 ) {
                            Engine.replayPending = true;
                        }
                        // Mode 4 goes to the other team at X of plus or minus 121856 and Y of plus
                        // or minus 10240, on the ball's side.
                        Match.startMode( 4, 1 - current.team.teamIndex,
                            current.team.attacksPositiveX ? 121856 : -121856,
                            ball.m_posY > 0 ? 10240 : -10240 );
                    } else if ( m_posY > 86016 || m_posY < -86016 ) {
                        // Ball out from top or bottom.
                        Match.startMode( 3, 1 - current.team.teamIndex, m_posX, m_posY <= 0 ? -87040 : 87552 );
                    }
                }
            } else {
                ballOutsideCount = 0;
            }
            // A grounded pass that Engine.projectsBetween reports as having passed its target
            // between the last two positions becomes a loose ball with a stale target.
            if ( mode == GROUNDED && !looseBall && Engine.projectsBetween( targetX, targetY, m_posX, m_posY, m_prevPosX, m_prevPosY ) ) {
                looseBall = true;
                targetStale = true;
                return;
            }
        } else {
            m_posX += m_velX;
            m_posY += m_velY;
            m_posZ += m_velZ;
            if ( m_posZ < 0 ) {
                m_posZ = 0;
            }
            Player self = ( Player ) this;
            // While entry blocking is on, a user-controlled player may not move within 30720 of the ball
            // and is moved back to last frame's position.
            if ( Match.cpuSetPiece && kind == 0 && self.userControlled ) {
                if ( Engine.weightedLength( ball.m_posX - m_posX, ball.m_posY - m_posY ) < 30720 ) {
                    m_posX = m_prevPosX;
                    m_posY = m_prevPosY;
                    m_posZ = m_prevPosZ;
                }
            }
            // Only when a player moves from inside the pitch lines to outside them is it pulled
            // back inside the outer ball bounds and stopped. A player already outside last frame
            // is left alone.
            if ( ( Match.mode == 0 || Match.modePhase == 1 ) && !self.hasBall ) {
                // Check if out of the pitch.
                if (
                    m_posX > 135168 || m_posX < -135168
                    || m_posY > 86016 || m_posY < -86016
                    ) {
                    if (
                        m_prevPosX <= 135168 && m_prevPosX >= -135168
                        && m_prevPosY <= 86016 && m_prevPosY >= -86016
                        ) {
                        // Last frame position was inside, now is outside.
                        m_posX = Engine.clamp( m_posX, -137216, 135936 );
                        m_posY = Engine.clamp( m_posY, -86784, 88064 );
                        self.stopMoving();
                    }
                }
            }
        }
    }

    /**
     * Each of the four boundary walls is tested only when the ball moves outward and is past the
     * given coordinate. On the rectangle between heights 0 and 7680, a hit keeps a quarter of the
     * speed (ratio 64) and re-plans from there. The return means at most one wall is handled per
     * call.
     */
    final void bounceOffWalls() {
        if ( m_velY > 0 && m_posY > 86016
            && hitsPlane( Y, 99328, -157952, 145408, 7680, 0 ) ) {
            applyImpulse( Y, 64 );
            planPath( -1, 0 );
            return;
        }
        if ( m_velY < 0 && m_posY < -86016
            && hitsPlane( Y, -100608, -127488, 153856, 7680, 0 ) ) {
            applyImpulse( Y, 64 );
            planPath( -1, 0 );
            return;
        }
        if ( m_velX > 0 && m_posX > 135168
            && hitsPlane( X, 153600, -100608, 91648, 7680, 0 ) ) {
            applyImpulse( X, 64 );
            planPath( -1, 0 );
            return;
        }
        // The negative X wall is tested once X is below -86016, while the positive X wall uses
        // 135168.
        if ( m_velX < 0 && m_posX < -86016
            && hitsPlane( X, -157952, -72448, 99328, 7680, 0 ) ) {
            applyImpulse( X, 64 );
            planPath( -1, 0 );
        }
    }

    /**
     * Refreshes the screen position for projected objects and decides visibility. For the ball, it
     * also projects the point beneath it for the shadow.
     */
    final void updateVisibility( int cameraX, int cameraY ) {
        if ( coordMode == 0 ) {
            // Project to 2D screen.
            Engine.projectPoint( m_posX, m_posY, m_posZ );
            m_screenX = Engine.projectedX;
            m_screenY = Engine.projectedY;
            if ( kind == 2 ) {
                // Project the ball's shadow to 2D screen.
                Engine.projectPoint( m_posX, m_posY, 0 );
                s_shadowX = Engine.projectedX;
                s_shadowY = Engine.projectedY;
            }
        }
        // The object counts as visible when its box overlaps the 240 by 320 view. For example, at
        // screenX 100 with box -8..8 and cameraX 0, the range 92..108 overlaps.
        onScreen = m_screenX + m_AABBRight >= cameraX && m_screenX + m_AABBLeft <= cameraX + 240
            && m_screenY + m_AABBBottom >= cameraY && m_screenY + m_AABBTop <= cameraY + 320;
    }

    /**
     * Reports whether a point lies within 1536 of the segment from the ball to the planned point
     * pointIndex frames ahead. It always returns false while the ball is carried or on a player,
     * and callers must keep posInPath + pointIndex below 100.
     */
    static boolean hitsPathPoint( int pointX, int pointY, int pointIndex ) {
        if ( mode != CARRIED && mode != ON_PLAYER ) {
            pointIndex += posInPath;
            return Engine.pointNearSegment( pointX, pointY, ball.m_posX, ball.m_posY, pathX[pointIndex], pathY[pointIndex], 1536 );
        }
        return false;
    }

    /**
     * Index 0 tests the segment from the ball to its next path point. A higher index tests the
     * segment between two consecutive planned points that many frames ahead.
     */
    static boolean crossesPathSegment( int pointX, int pointY, int pathIndex ) {
        if ( mode != CARRIED && mode != ON_PLAYER ) {
            if ( pathIndex == 0 ) {
                return Engine.pointNearSegment( pointX, pointY, ball.m_posX, ball.m_posY, pathX[posInPath], pathY[posInPath], 1536 );
            }
            pathIndex += posInPath;
            return Engine.pointNearSegment( pointX, pointY, pathX[pathIndex - 1], pathY[pathIndex - 1], pathX[pathIndex], pathY[pathIndex], 1536 );
        }
        return false;
    }

    /**
     * Tests the ball's projected screen point against a small screen box and then a slanted edge.
     * For example, at y 300 the edge test needs (x-2130)*80 >= 69*103, so only x of 2219 or more
     * passes.
     */
    static boolean inGoalFrontArea() {
        Engine.projectPoint( ball.m_posX, ball.m_posY, ball.m_posZ );
        int x = Engine.projectedX, y = Engine.projectedY;
        if ( x < 2130 || x > 2233 || y < 278 || y > 311 ) {
            return false;
        } else {
            if ( y > 231 ) {
                if ( ( x - 2130 ) * 80 < ( y - 231 ) * 103 ) {
                    return false;
                }
            } else if ( y < 266 ) {
                if ( ( x - 2130 ) * -12 > ( y - 278 ) * 103 ) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * top is the upper Y bound and bottom the lower, both inclusive, so callers pass the larger
     * value as top.
     */
    static boolean insideRect( int x, int y, int left, int right, int top, int bottom ) {
        if (
            x < left || x > right || y > top || y < bottom
            ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Tests whether this frame's move from the current position to position plus velocity crosses
     * a plane, within a rectangle in the plane's two other coordinates, with the next height
     * clamped at 0. On a hit it moves the object to 1 unit from the crossing on the side it came
     * from. For Y and X planes, the normal coordinate is written to ball, so callers use it on the
     * ball.
     */
    final boolean hitsPlane( int axis, int planeCoordinate, int left, int right, int top, int bottom ) {
        int rprevx, rprevy, rprevv, rx, ry, rv;
        if ( axis == Z ) {
            // Plane of constant height.
            rprevx = m_posX;
            rprevy = m_posY;
            rprevv = m_posZ;
            rx = m_posX + m_velX;
            ry = m_posY + m_velY;
            rv = m_posZ + m_velZ;
            if ( rv < 0 ) {
                rv = 0;
            }
        } else if ( axis == Y ) {
            // Plane of constant Y.
            rprevx = m_posX;
            rprevy = m_posZ;
            rprevv = m_posY;
            rx = m_posX + m_velX;
            ry = m_posZ + m_velZ;
            rv = m_posY + m_velY;
            if ( ry < 0 ) {
                ry = 0;
            }
        } else {
            // Plane of constant X.
            rprevx = m_posY;
            rprevy = m_posZ;
            rprevv = m_posX;
            rx = m_posY + m_velY;
            ry = m_posZ + m_velZ;
            rv = m_posX + m_velX;
            if ( ry < 0 ) {
                ry = 0;
            }
        }

        // Check if the previous and next position are on different sides of the plane.
        if ( ( rprevv < planeCoordinate && rv >= planeCoordinate ) || ( rprevv > planeCoordinate && rv <= planeCoordinate ) ) {
            // Interpolate the crossing point.
            int xInt = ( ( rprevx >> 8 ) * ( rv - planeCoordinate ) + ( rx >> 8 ) * ( planeCoordinate - rprevv ) ) / ( rv - rprevv ) << 8;
            int yInt = ( ( rprevy >> 8 ) * ( rv - planeCoordinate ) + ( ry >> 8 ) * ( planeCoordinate - rprevv ) ) / ( rv - rprevv ) << 8;
            if ( insideRect( xInt, yInt, left, right, top, bottom ) ) {
                if ( axis == Z ) {
                    if ( m_posX < xInt ) {
                        m_posX = xInt - 1;
                    } else {
                        m_posX = xInt + 1;
                    }
                    if ( m_posY < yInt ) {
                        m_posY = yInt - 1;
                    } else {
                        m_posY = yInt + 1;
                    }
                    if ( m_posZ < planeCoordinate ) {
                        m_posZ = planeCoordinate - 1;
                    } else {
                        m_posZ = planeCoordinate + 1;
                    }
                } else if ( axis == Y ) {
                    if ( m_posX < xInt ) {
                        m_posX = xInt - 1;
                    } else {
                        m_posX = xInt + 1;
                    }
                    if ( m_posZ < yInt ) {
                        m_posZ = yInt - 1;
                    } else {
                        m_posZ = yInt + 1;
                    }
                    if ( m_posY < planeCoordinate ) {
                        ball.m_posY = planeCoordinate - 1;
                    } else {
                        ball.m_posY = planeCoordinate + 1;
                    }
                } else {
                    if ( m_posY < xInt ) {
                        m_posY = xInt - 1;
                    } else {
                        m_posY = xInt + 1;
                    }
                    if ( m_posZ < yInt ) {
                        m_posZ = yInt - 1;
                    } else {
                        m_posZ = yInt + 1;
                    }
                    if ( m_posX < planeCoordinate ) {
                        ball.m_posX = planeCoordinate - 1;
                    } else {
                        ball.m_posX = planeCoordinate + 1;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies to loose balls and to every mode other than HIGH_LONG, THROW_IN and GROUNDED. It
     * raises the slowdown to at least 12 for crosses, or 16 otherwise, keeping the sign. Zero
     * counts as positive, so 0 becomes 16, 5 becomes 16 and -3 becomes -16.
     */
    static int clampMinStep( int decel ) {
        // Enforce a minimum deceleration step.
        if ( looseBall || ( mode != HIGH_LONG && mode != THROW_IN && mode != GROUNDED ) ) {
            if ( mode == CROSS ) {
                if ( decel >= 0 && decel < 12 ) {
                    return 12;
                }
                if ( decel < 0 && decel > -12 ) {
                    return -12;
                }
            } else {
                if ( decel >= 0 && decel < 16 ) {
                    return 16;
                }
                if ( decel < 0 && decel > -16 ) {
                    return -16;
                }
            }
        }
        return decel;
    }

    /**
     * A component stops when the slowdown would reach or pass zero in the travel direction. For
     * dirX positive and decelX 64, velX 50 becomes 0 and 200 becomes 136. A zero dirX satisfies
     * one of the two tests for any velocity, so that axis always stops.
     */
    final void applyDrag() {
        // Stop instead of reversing direction.
        if ( ( dirX >= 0 && m_velX <= decelX ) || ( dirX <= 0 && m_velX >= decelX ) ) {
            m_velX = 0;
        } else {
            m_velX -= decelX;
        }
        if ( ( dirY >= 0 && m_velY <= decelY ) || ( dirY <= 0 && m_velY >= decelY ) ) {
            m_velY = 0;
        } else {
            m_velY -= decelY;
        }
    }

    /**
     * Draws this marker for the given player only when the player's team has computer set to 0.
     * The marker sits 34 pixels above a visible player, or 10 pixels below if that would leave the
     * top of the view. Otherwise it is pinned to the screen edge nearest the player. The animation
     * is chosen from the player's control, one-two and pass-option state.
     */
    final void drawWithTarget( Graphics g, int cameraX, int cameraY, Player pcurr ) {
        if ( pcurr == null ) {
            return;
        }
        if ( pcurr.team.computer == 0 ) {
            if ( pcurr.onScreen && pcurr.m_screenX >= cameraX && pcurr.m_screenX <= cameraX + 240 ) {
                // Marker above the visible player.
                m_screenX = pcurr.m_screenX;
                m_screenY = pcurr.m_screenY - 34;
                m_flipX = false;
                m_flipY = false;
                if ( m_screenY < cameraY ) {
                    m_screenY = pcurr.m_screenY + 10;
                    m_flipY = true;
                }
                // For the user's player, animation 3 marks a player without the ball, and 1 marks
                // the carrier or dribbler, or 25 while Engine.gaugeFlashing is set.
                if ( pcurr.userControlled ) {
                    if ( pcurr != Player.ballCarrier && pcurr != Player.dribbler ) {
                        setAnim( 3, true );
                    } else if ( Engine.gaugeFlashing ) {
                        // Because setAnim with false does not restart an animation that is already
                        // set, animation 25 keeps advancing on each call.
                        advanceFrame();
                        setAnim( 25, false );
                    } else {
                        setAnim( 1, true );
                    }
                } else if ( Player.oneTwoRunners[pcurr.team.teamIndex] != null && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.ballCarrier && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.dribbler ) {
                    setAnim( 5, true );
                } else {
                    switch ( Match.passOption ) {
                        case 1:
                            // Pass option 1 keeps stepping animation 7 once it is running, and
                            // otherwise starts it looping.
                            if ( m_animID == 7 ) {
                                advanceFrame();
                                break;
                            }
                            loopAnim = true;
                            setAnim( 7, false );
                            break;
                        case 2:
                            setAnim( 5, true );
                            break;
                        case 3:
                            setAnim( 9, true );
                            break;
                        default:
                            setAnim( 3, true );
                            break;
                    }
                }
            } else {
                // Marker at the screen edge pointing towards the player.
                int dx = pcurr.m_screenX - cameraX - 120;
                int dy = pcurr.m_screenY - cameraY - 160;
                if ( Math.abs( dy ) >= Math.abs( dx ) ) {
                    // Vertical edges use animations 1, 3, 5, 7 and 9. The marker stays 4 pixels
                    // inside the sides and 10 pixels from the top or bottom, and it is flipped
                    // when placed at the top.
                    m_screenX = Engine.clamp( pcurr.m_screenX, cameraX + 4, cameraX + 240 - 4 );
                    m_flipX = false;
                    if ( dy < 0 ) {
                        m_screenY = cameraY + 10;
                        m_flipY = true;
                    } else {
                        m_screenY = cameraY + 320 - 10;
                        m_flipY = false;
                    }
                    if ( pcurr.userControlled ) {
                        if ( pcurr != Player.ballCarrier && pcurr != Player.dribbler ) {
                            setAnim( 3, true );
                        } else {
                            setAnim( 1, true );
                        }
                    } else if ( Player.oneTwoRunners[pcurr.team.teamIndex] != null && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.ballCarrier && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.dribbler ) {
                        setAnim( 5, true );
                    } else {
                        switch ( Match.passOption ) {
                            case 1:
                                // This advances whatever animation is current before possibly
                                // switching to 7.
                                advanceFrame();
                                setAnim( 7, false );
                                break;
                            case 2:
                                setAnim( 5, true );
                                break;
                            case 3:
                                setAnim( 9, true );
                                break;
                            default:
                                setAnim( 3, true );
                                break;
                        }
                    }
                } else {
                    // Side edges use the even animations 0 to 8. The marker stays 6 pixels inside
                    // the top and bottom and is flipped on the left edge.
                    m_screenY = Engine.clamp( pcurr.m_screenY, cameraY + 6, cameraY + 320 - 6 );
                    m_flipY = false;
                    if ( dx < 0 ) {
                        m_screenX = cameraX + 10;
                        m_flipX = true;
                    } else {
                        m_screenX = cameraX + 240 - 10;
                        m_flipX = false;
                    }
                    if ( pcurr.userControlled ) {
                        if ( pcurr == Player.ballCarrier || pcurr == Player.dribbler ) {
                            setAnim( 0, true );
                        } else {
                            setAnim( 2, true );
                        }
                    } else if ( Player.oneTwoRunners[pcurr.team.teamIndex] != null && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.ballCarrier && Player.oneTwoRunners[pcurr.team.teamIndex] != Player.dribbler ) {
                        setAnim( 4, true );
                    } else {
                        switch ( Match.passOption ) {
                            case 1:
                                if ( m_animID == 6 ) {
                                    advanceFrame();
                                    break;
                                }
                                loopAnim = true;
                                setAnim( 6, false );
                                break;
                            case 2:
                                setAnim( 4, true );
                                break;
                            case 3:
                                setAnim( 8, true );
                                break;
                            default:
                                setAnim( 2, true );
                                break;
                        }
                    }
                }
            }
            // onScreen is forced true because the marker is placed inside the view in every branch
            // above.
            onScreen = true;
            draw( g, cameraX, cameraY );
        }
    }

    /**
     * Restarts an animation, or skips when the same id is set without forcing. The low 10 bits of
     * an entry hold the frame.
     */
    protected final void setAnim( int id, boolean bForceSet ) {
        if ( !bForceSet && m_animID == id ) {
            return;
        }
        m_animID = id;
        m_animStep = 0;
        m_frame = m_sprite.animEntries[m_sprite.groupStarts[m_animID]] & 0x3ff;
        m_animTime = 0;
        animEnded = false;
    }

    /**
     * Counts ticks on the current step and moves to the next step when the count reaches the
     * entry's duration. At the last step it wraps when looping or otherwise stays on the last
     * step; either way animEnded is set.
     */
    final void advanceFrame() {
        // Animations freeze in game state 2 on screen 3.
        if ( Engine.gameState == 2 && Engine.currentScreen == 3 ) {
            return;
        }
        m_animTime++;
        // The upper bits of a frame entry hold its duration.
        if ( m_animTime < ( ( m_sprite.animEntries[m_sprite.groupStarts[m_animID] + m_animStep] & 0xFFFF ) >> 10 ) ) {
            return;
        }
        m_animStep++;
        if ( m_animStep >= m_sprite.groupSizes[m_animID] ) {
            animEnded = true;
            if ( loopAnim ) {
                m_animStep = 0;
            } else {
                m_animStep--;
            }
        }
        m_frame = m_sprite.animEntries[m_sprite.groupStarts[m_animID] + m_animStep] & 0x3ff;
        m_animTime = 0;
    }

    /**
     * Fills the path arrays by simulating the ball from its current state: in flight until
     * landing, then rolling until it stops. A positive curve bends the flight part along an arc.
     * The ball's position, velocity, drag, gravity and flags are restored at the end, but dirX,
     * dirY, the frictions, launchAdjusted and the targets keep any changes made here.
     */
    static void planPath( int curve, int side ) {
        // Save status.
        int oposX = ball.m_posX;
        int oposY = ball.m_posY;
        int oposZ = ball.m_posZ;
        int ovelX = ball.m_velX;
        int ovelY = ball.m_velY;
        int ovelZ = ball.m_velZ;
        int odecelX = ball.decelX;
        int odecelY = ball.decelY;
        int ogravity = ball.gravity;
        boolean osettled = targetStale;
        boolean ogrounded = looseBall;
        int end = -1;
        int step = 0;
        // Simulate the flight until landing.
        while ( step < 100 ) {
            // Both flags are cleared before each step so that the recorded flags show only what
            // that step's applyPhysics raised.
            looseBall = false;
            targetStale = false;
            ball.applyPhysics();
            ball.m_posX += ball.m_velX;
            ball.m_posY += ball.m_velY;
            ball.m_posZ += ball.m_velZ;
            // A curved HIGH_SHORT shot ends its flight once it is at or above targetZ and past
            // targetX. From a positive start that means X >= targetX, and from any other start X
            // <= targetX.
            if ( mode == HIGH_SHORT && curve > 0 && ball.m_posZ >= ball.targetZ && ( oposX > 0 ? ball.m_posX >= ball.targetX : ball.m_posX <= ball.targetX ) ) {
                end = step;
                pathX[step] = ball.m_posX;
                pathY[step] = ball.m_posY;
                pathZ[step] = ball.m_posZ;
                pathLooseBall[step] = looseBall;
                pathTargetStale[step] = targetStale;
                break;
            }
            // Steps at or above ground are recorded. If all 100 steps stay airborne, end remains
            // -1 and no bending or rolling follows.
            if ( ball.m_posZ >= 0 ) {
                pathX[step] = ball.m_posX;
                pathY[step] = ball.m_posY;
                pathZ[step] = ball.m_posZ;
                pathLooseBall[step] = looseBall;
                pathTargetStale[step] = targetStale;
                step++;
                continue;
            }
            // The first step below ground is clamped to 0 and recorded as the landing. For
            // HIGH_LONG and THROW_IN the landing spot becomes the target.
            ball.m_posZ = 0;
            end = step;
            pathX[step] = ball.m_posX;
            pathY[step] = ball.m_posY;
            pathZ[step] = ball.m_posZ;
            pathLooseBall[step] = looseBall;
            pathTargetStale[step] = targetStale;
            if ( mode == THROW_IN || mode == HIGH_LONG ) {
                ball.targetX = ball.m_posX;
                ball.targetY = ball.m_posY;
            }
            break;
        }
        if ( curve > 0 && end != -1 ) {
            // Bend the path sideways along a circular arc.
            if ( side == 0 ) {
                if ( mode == HIGH_SHORT ) {
                    if ( Engine.aimMarkerX <= 33 ) {
                        side = -1;
                    } else {
                        side = 1;
                    }
                } else if ( oposX > 0 ) {
                    if ( oposY > 0 ) {
                        if ( oposX > 131328 && oposY > 82176 ) {
                            side = -1;
                        } else {
                            side = 1;
                        }
                    } else if ( oposX <= 131328 || oposY >= -82176 ) {
                        side = -1;
                    } else {
                        side = 1;
                    }
                } else if ( oposY > 0 ) {
                    if ( oposX >= -131328 || oposY <= 82176 ) {
                        side = -1;
                    } else {
                        side = 1;
                    }
                } else if ( oposX < -131328 && oposY < -82176 ) {
                    side = -1;
                } else {
                    side = 1;
                }
            }
            // The chord length is the landing point projected onto dirX and dirY. radius is curve
            // percent of that length, and offset shifts positions so that the chord ends sit
            // symmetrically on the circle.
            int length = Math.abs( ( ( pathX[end] - oposX ) * dirX >> 8 ) + ( ( pathY[end] - oposY ) * dirY >> 8 ) );
            int radius = curve * length / 100;
            int offset = radius - length / 2;
            // base is the arc height at both chord ends, so subtracting it keeps the start and the
            // end in place. For example, with length 25600 and curve 100, base is about 1385 and
            // the middle height is 1600, a sideways bend of 215.
            int base = Engine.integerSqrt( ( radius >> 8 ) * radius - ( length >> 8 ) * length / 4 );
            for ( int i = 0; i <= end; i++ ) {
                int px = pathX[i];
                int py = pathY[i];
                // Only the forward projection of each point is kept, so each planned point is
                // rebuilt on the bent line.
                int along = ( ( px - oposX ) * dirX >> 8 ) + ( ( py - oposY ) * dirY >> 8 ) + offset;
                int height = Engine.integerSqrt( 2 * ( along >> 8 ) * radius - ( along >> 8 ) * along );
                // Rebuilds the point at its forward distance plus the sideways bend. With side 1
                // the bend runs along (-dirY, dirX), and with side -1 along (dirY, -dirX).
                int nx = ( ( along - offset ) * dirX >> 8 ) - ( ( height - base ) * ( side * dirY ) >> 8 ) + oposX;
                int ny = ( ( along - offset ) * ( side * dirY ) >> 8 ) + ( ( height - base ) * dirX >> 8 ) + side * oposY;
                pathX[i] = nx;
                pathY[i] = side * ny;
            }
            // After bending, the direction follows the last segment and the frictions are rescaled
            // for it. The horizontal speed keeps its size but turns to that direction; a path with
            // a single step stops horizontally.
            if ( end > 0 ) {
                int ddx = pathX[end] - pathX[end - 1];
                int ddy = pathY[end] - pathY[end - 1];
                int len = Engine.approxLength( ddx, ddy );
                dirX = ( ddx << 8 ) / len;
                dirY = ( ddy << 8 ) / len;
                scaleFrictions( 256, dirX, dirY );
                int speed = Engine.approxLength( ball.m_velX, ball.m_velY );
                ball.m_velX = dirX * speed >> 8;
                ball.m_velY = dirY * speed >> 8;
            } else {
                dirX = 0;
                dirY = 0;
                ball.m_velX = 0;
                ball.m_velY = 0;
            }
        }
        if ( end != -1 ) {
            // Continue the path after landing until the ball stops.
            for ( int i = end + 1; i < 100; i++ ) {
                // Once an adjusted grounded pass slows to 1024 or less, its current spot becomes
                // the target. launchAdjusted is cleared and, unlike the other state, not restored
                // on return.
                if ( mode == GROUNDED && launchAdjusted && Engine.approxLength( ball.m_velX, ball.m_velY ) <= 1024 ) {
                    ball.targetX = ball.m_posX;
                    ball.targetY = ball.m_posY;
                    launchAdjusted = false;
                }
                if ( ball.m_velX == 0 && ball.m_velY == 0 && ball.m_velZ == 0 ) {
                    // After the ball stops, the last recorded point is copied into up to five more
                    // entries; a stop at entry 40 fills 40 to 44 with entry 39. These give the
                    // four-ahead lookups a resting point.
                    int first = i;
                    for ( ; i < first + 5 && i < 100; i++ ) {
                        pathX[i] = pathX[first - 1];
                        pathY[i] = pathY[first - 1];
                        pathZ[i] = pathZ[first - 1];
                        pathLooseBall[i] = looseBall;
                        pathTargetStale[i] = targetStale;
                    }
                    break;
                }
                looseBall = false;
                targetStale = false;
                ball.applyPhysics();
                ball.m_posX += ball.m_velX;
                ball.m_posY += ball.m_velY;
                ball.m_posZ += ball.m_velZ;
                if ( ball.m_posZ < 0 ) {
                    ball.m_posZ = 0;
                }
                pathX[i] = ball.m_posX;
                pathY[i] = ball.m_posY;
                pathZ[i] = ball.m_posZ;
                pathLooseBall[i] = looseBall;
                pathTargetStale[i] = targetStale;
            }
        }
        // Restore status.
        ball.m_posX = oposX;
        ball.m_posY = oposY;
        ball.m_posZ = oposZ;
        ball.m_velX = ovelX;
        ball.m_velY = ovelY;
        ball.m_velZ = ovelZ;
        ball.decelX = odecelX;
        ball.decelY = odecelY;
        ball.gravity = ogravity;
        targetStale = osettled;
        looseBall = ogrounded;
        // Restoring the position makes entry 0 the first step after the current position, and
        // posInPath starts replay there.
        posInPath = 0;
    }

    /**
     * Builds the two teams and every object from the stream. Roles are assigned by the order of
     * records of each kind: ten kind 0 records go to team A, the next ten to team B, and kind 1
     * records to slot 0 of team 0 and then team 1. Both teams are initialised only after all
     * records are read.
     */
    static void loadObjects( DataInputStream input ) throws Exception {
        Match.teams = new Match[2];
        Match.teamA = new Match();
        Match.teamB = new Match();
        Match.teams[0] = Match.teamA;
        Match.teams[1] = Match.teamB;
        objectCount = input.readUnsignedShort();
        objects = new Car[objectCount];
        drawList = new Car[objectCount];
        int fieldPlayers = 0;
        int keepers = 0;
        int markers = 0;
        int goals = 0;
        for ( int i = 0; i < objectCount; i++ ) {
            // Each record is: the sprite index, kind, anim, flip bits, 1 skipped byte, then X, Y
            // and the four box edges as signed shorts; the box is stored relative to the position.
            int spriteIndex = input.readUnsignedShort();
            int kind = input.readUnsignedByte();
            Car car;
            if ( kind != 1 && kind != 0 ) {
                car = new Car();
            } else {
                car = new Player();
            }
            switch ( kind ) {
                case 0:
                    // Field player 10 lands in team B slot 1, and player 19 in slot 10. Any
                    // further kind 0 records are kept only in objects.
                    if ( fieldPlayers < 10 ) {
                        car.coordMode = 0;
                        Match.teamA.actors[fieldPlayers + 1] = ( Player ) car;
                    } else if ( fieldPlayers < 20 ) {
                        car.coordMode = 0;
                        Match.teamB.actors[fieldPlayers - 9] = ( Player ) car;
                    }
                    fieldPlayers++;
                    break;
                case 1:
                    car.coordMode = 0;
                    Match.teams[keepers].actors[0] = ( Player ) car;
                    keepers++;
                    break;
                case 2:
                    car.coordMode = 0;
                    ball = car;
                    break;
                case 3:
                    if ( goals == 0 ) {
                        goalAtPositiveX = car;
                    } else if ( goals == 1 ) {
                        goalAtNegativeX = car;
                    }
                    car.loopAnim = false;
                    car.coordMode = 1;
                    goals++;
                    break;
                case 4:
                    if ( markers == 0 ) {
                        focusMarker = car;
                    } else if ( markers == 1 ) {
                        passMarker = car;
                    } else if ( markers == 2 ) {
                        overlayMarker = car;
                    } else if ( markers == 3 ) {
                        cornerFlag = car;
                        car.coordMode = 1;
                    }
                    car.loopAnim = true;
                    markers++;
                    break;
                default:
                    break;
            }
            objects[i] = car;
            car.spriteIndex = spriteIndex;
            car.kind = kind;
            car.m_animID = input.readUnsignedByte();
            // Bit 0 of the flip byte flips horizontally, and bit 1 flips vertically.
            int flip = input.readUnsignedByte();
            car.m_flipX = ( flip & 1 ) != 0;
            car.m_flipY = ( flip & 2 ) != 0;
            input.skipBytes( 1 );
            car.m_posX = input.readShort();
            car.m_posY = input.readShort();
            // A stored edge of 92 with position 100, for example, becomes -8.
            car.m_AABBLeft = input.readShort() - car.m_posX;
            car.m_AABBTop = input.readShort() - car.m_posY;
            car.m_AABBRight = input.readShort() - car.m_posX;
            car.m_AABBBottom = input.readShort() - car.m_posY;
            if ( car.coordMode != 0 ) {
                // Fixed screen position.
                car.m_screenX = car.m_posX;
                car.m_screenY = car.m_posY;
            }
        }
        Match.teamA.initTeam( 0 );
        Match.teamB.initTeam( 1 );
    }

    /**
     * True when the ball is between the posts, below height 10240, and between 135168 and 139776
     * from the centre in X. That is shallower than the 141824 depth updatePosition uses for goals.
     */
    static boolean inGoalMouth() {
        if ( Math.abs( ball.m_posX ) > 135168 && Math.abs( ball.m_posX ) < 139776 && ball.m_posY > -7680 && ball.m_posY < 7680 && ball.m_posZ < 10240 ) {
            return true;
        }

        return false;
    }

    /**
     * On the positive X side, a ball at or below height 10240 gives false when in the goal mouth
     * but outside inGoalFrontArea, or when Y is below 7680. Otherwise it gives true. For example,
     * (50000, 0, 0) gives false.
     */
    static boolean inFrontOfGoal() {
        if ( ball.m_posX > 0 ) {
            if ( ball.m_posZ <= 10240 && ( inGoalMouth() ? !inGoalFrontArea() : ball.m_posY < 7680 ) ) {
                return false;
            }
            return true;
        }
        // On the other side, false requires X >= -139776, Y <= 7680 and height <= 10240.
        if ( ball.m_posX >= -139776 && ball.m_posY <= 7680 && ball.m_posZ <= 10240 ) {
            return false;
        }
        return true;
    }

    /**
     * Bounces the ball off the goal frame and net, working in mirrored coordinates so one set of
     * planes serves both goals. Each hit applies an impulse and retests with the new velocity
     * until no plane is hit, and any bounce re-plans the path.
     */
    final void bounceOffGoal() {
        boolean fliped = false;
        // Mirror to the positive side so only one side needs checking.
        if ( m_posX < 0 ) {
            fliped = true;
            m_velX = -m_velX;
            m_posX = -m_posX;
            dirX = -dirX;
            pathX[posInPath] = -pathX[posInPath];
        }
        boolean bounced = false;
        // The back net sits at 139776 once the ball has entered the goal, and at 141824 before
        // that.
        int netBackX = 139776;
        if ( !enteredGoal ) {
            // Beyond setting the flag, this hit also moves the ball to one unit from the goal
            // line.
            if ( hitsPlane( X, 135168, -7680, 7680, 10240, 0 ) ) {
                enteredGoal = true;
                netBackX = 139776;
            } else {
                netBackX = 141824;
            }
        }
        // The loop runs while the ball is past 123136 and either behind the goal line or moving
        // toward it.
        while ( m_posX > 123136 && ( m_posX >= 135168 || m_velX >= 0 ) ) {
            // The side nets at Y of plus or minus 7680 keep only 1/16 of the speed.
            if ( hitsPlane( Y, -7680, 135680, netBackX, 10240, 0 ) ) {
                applyImpulse( Y, 16 );
                bounced = true;
                continue;
            }
            if ( hitsPlane( Y, 7680, 135680, netBackX, 10240, 0 ) ) {
                applyImpulse( Y, 16 );
                bounced = true;
                continue;
            }
            // The roof plane at height 10240 bounces a rising ball down at 1/16 of its speed and
            // keeps looping. A ball hitting it from above bounces up at 160/256 and ends the loop.
            if ( hitsPlane( Z, 10240, 135680, netBackX, 7680, -7680 ) ) {
                if ( m_velZ > 0 ) {
                    applyImpulse( Z, 16 );
                    bounced = true;
                    continue;
                }
                applyImpulse( Z, 160 );
                bounced = true;
            } else {
                if ( hitsPlane( X, netBackX, -7680, 7680, 10240, 0 ) ) {
                    applyImpulse( X, 16 );
                    bounced = true;
                    continue;
                }
                // The bar is the band from 9728 to 10752 in height across the goal line, hit only
                // when moving outward. After the reversal, the combined X and Z speed is split
                // randomly between the two, with a random vertical sign.
                if ( m_velX > 0 && hitsPlane( X, 135168, -7680, 7680, 10752, 9728 ) ) {
                    // Hit the bar: deflect randomly.
                    applyImpulse( X, 80 );
                    bounced = true;
                    int physV = Engine.approxLength( m_velX, m_velZ );
                    if ( Engine.randomRange( 0, 1 ) == 0 ) {
                        m_velX = Engine.randomRange( m_velX, m_velX >> 1 );
                    } else {
                        m_velX = Engine.randomRange( -m_velX, m_velX >> 1 );
                    }
                    m_velZ = physV - Math.abs( m_velX );
                    if ( Engine.randomRange( 0, 1 ) == 0 ) {
                        m_velZ = -m_velZ;
                    }
                    Player.directionTo( 256, ball.m_velX, ball.m_velY );
                    dirX = Player.stepX;
                    dirY = Player.stepY;
                    // A ball still moving inward that would stay before 135424 is placed at
                    // 135424, the first position whose value shifted by 8 exceeds 528.
                    if ( m_velX > 0 && ( m_posX + ball.m_velX ) >> 8 <= 528 ) {
                        m_posX = 135424;
                    }
                    Engine.playTrack( 0 );
                    continue;
                }
                // The posts are the strips from 7168 to 8192 on each side of the centre line. A
                // hit keeps a quarter of the speed and splits the X and Y speed randomly.
                if ( m_velX > 0 && ( hitsPlane( X, 135168, -8192, -7168, 10240, 0 )
                    || hitsPlane( X, 135168, 7168, 8192, 10240, 0 ) ) ) {
                    // Hit a post: deflect randomly.
                    applyImpulse( X, 64 );
                    bounced = true;
                    int physV = Engine.approxLength( m_velX, m_velY );
                    if ( Engine.randomRange( 0, 1 ) == 0 ) {
                        m_velX = Engine.randomRange( m_velX, m_velX >> 1 );
                    } else {
                        m_velX = Engine.randomRange( -m_velX, m_velX >> 1 );
                    }
                    m_velY = physV - Math.abs( m_velX );
                    if ( Engine.randomRange( 0, 1 ) == 0 ) {
                        m_velY = -m_velY;
                    }
                    Player.directionTo( 256, ball.m_velX, ball.m_velY );
                    dirX = Player.stepX;
                    dirY = Player.stepY;
                    if ( m_velX > 0 && ( m_posX + ball.m_velX ) >> 8 <= 528 ) {
                        m_posX = 135424;
                    }
                    Engine.playTrack( 0 );
                    continue;
                }
            }
            break;
        }
        // Undo the mirroring.
        if ( fliped ) {
            m_velX = -m_velX;
            m_posX = -m_posX;
            dirX = -dirX;
            pathX[posInPath] = -pathX[posInPath];
        }
        // Any bounce requires a new path, and the goal on the side of the ball gets its
        // animation.
        if ( bounced ) {
            planPath( -1, 0 );
        }
        if ( bounced ) {
            // The goal on the ball's side gets its animation: 2 for the negative X goal and 3 for
            // the positive X goal.
            if ( m_posX < 0 ) {
                goalAtNegativeX.setAnim( 2, true );
            } else {
                goalAtPositiveX.setAnim( 3, true );
            }
        }
    }
}
