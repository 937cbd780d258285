/**
 * Runs both teams' computer play, plus the restart, shootout and tutorial flow they share. Static
 * fields hold state common to both instances, such as possession, mode, modePhase and the kicker.
 * Each instance holds its own team's plans, occupancy grid and per-slot command queues.
 * updateFrame sets side and replanTriggered, and updateMode steps the restart state machine. On
 * each team, tick turns a replan into planned states and tiles through planFrame, planSetPiece or
 * planScene, lets updateActors queue commands from those plans, then pops and starts queue entries
 * through executeCommand.
 */
public final class Match
{
	// tutorial stage
	static int stage;
	static boolean showingStageMessage;
	/**
	 * Frame tick at which setStage last changed the stage.
	 */
	static long stageStartTick;
	static int stageTicks;
	/**
	 * Message index passed to the latest setStage call.
	 */
	static int stageMessage;
	/**
	 * Stage 2 counts distinct facings of the focus player here; directionMask holds one bit per
	 * facing already counted, so repeating a direction adds nothing.
	 */
	static int directionCount;
	static int directionMask;
	/**
	 * Chooses the tutorial branch: 0 goes through stages 2 to 9 and then 50 to 54, while 1 goes
	 * through stages 20 to 25 and back to 8 before ending at 54.
	 */
	static int difficulty = 1;
	/**
	 * Raised by code outside updateStage, and by updateMode at modeTicks 19 in stage 8. setStage
	 * clears it on every stage change.
	 */
	static boolean stageActionDone;

	// per slot: 16 ints, the first four hold the current command, then up to three queued ones
	protected int commandBuffer[] = new int[176];
	/**
	 * Entries queued per slot, counting entry 0. Zero means the slot has nothing to run. With 16
	 * ints per slot, a queue holds at most four entries.
	 */
	int commandCounts[] = new int[11];

	/**
	 * True only on the frame where the possessing side differs from the previous frame.
	 */
	static boolean possessionChanged;
	/**
	 * Carrier position saved on a possession change or on a replan trigger; updateFrame measures
	 * later carrier movement from here.
	 */
	static int carrierX;
	static int carrierY;
	/**
	 * Ball target saved while the ball is loose, so any later change of target triggers a replan.
	 */
	static int lastBallTargetX;
	static int lastBallTargetY;
	static boolean replanTriggered;
	/**
	 * Frames since replanTriggered was last set. Once it passes 30 in open play, or 120 in a
	 * restart past phase 0, a replan is forced.
	 */
	static int stillTicks;
	/**
	 * teamIndex of the team holding the ball, or 2 while nobody holds it.
	 */
	static int currentSide = 2;
	static int lastSide = currentSide;
	/**
	 * Tile limits read from the team record (offsets 65 and 66). interpolateZones clamps the ball
	 * tile to them.
	 */
	int topLimit;
	int bottomLimit;
	/**
	 * Output of computeGuardPoint, read right after the call by pursue.
	 */
	static int guardX;
	static int guardY;
	/**
	 * Ticks a state-7 presser has spent since its plan last changed; it gates how often pursue
	 * runs.
	 */
	int idleTicks = 0;
	int markDistance = 1;
	/**
	 * Slot sent on a run during charge mode 5, or -1 when none; pickChaser prefers it for the
	 * user's team.
	 */
	static int runnerSlot = -1;
	/**
	 * Per-slot reaction delay set by planPlayers. canAct counts it down and refuses the new plan
	 * until it reaches zero.
	 */
	int waitTimers[] = new int[11];
	/**
	 * While set, canAct refuses on ticks that are a multiple of 20. canAct clears it on its first
	 * success.
	 */
	boolean blocked[] = new boolean[11];

	// x/y step for each of the eight directions
	static final int directionDeltas[] =
		{ 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };

	/**
	 * Ticks the keeper has spent in state 102. Reset to 0 whenever the keeper takes the ball and
	 * after each kick.
	 */
	long holdTicks;
	/**
	 * Ticks the keeper has spent in state 100 since its position target was last reissued.
	 */
	long waitCounter;
	/**
	 * Team power, held in 0..110 by addPower and reducePower; updatePowerBoost compares it with
	 * 107.
	 */
	int power;
	int boostState = 0;
	/**
	 * Rows 0 to 4 hold the run, pass, cross, shot and hold choices built by evaluateOptions. The
	 * columns are action kind, weight, target x and target y.
	 */
	static int actionTable[][] = new int[5][4];
	/**
	 * Pairs of (relative direction, distance >> 8) for opponents near the player being evaluated.
	 * nearbyOpponentCount says how many pairs are valid.
	 */
	int nearbyOpponents[] = new int[20];
	/**
	 * Static, so both teams share the one count; evaluateOptions refills it before each use.
	 */
	static int nearbyOpponentCount = 0;
	/**
	 * Set by evaluateOptions from the carrier's tile: deepOwn below tile x -4; upperLane and
	 * lowerLane at tile x 12 or more with tile y at most -7 or at least 7.
	 */
	boolean deepOwn;
	boolean upperLane;
	boolean lowerLane;
	/**
	 * Candidate targets as (x, y, flag); flag -1 removes the row from pickWeightedOption's draw.
	 * There are 10 run rows, 8 pass rows and 5 cross rows.
	 */
	static int runOptions[][] = new int[10][3];
	static int passOptions[][] = new int[8][3];
	static int crossOptions[][] = new int[5][3];
	/**
	 * World point of the option pickWeightedOption drew last, or 0,0 when every weight was zero.
	 */
	static int chosenX = 0;
	static int chosenY = 0;
	/**
	 * Base weight for short runs. Consecutive runs below the offside line wear it down, and
	 * pickWeightedOption floors it at 1.
	 */
	int tempo = 5;
	/**
	 * True when the last run drawn was one of the two long runs (rows 0 and 1), which
	 * executeCommand then makes a sprint.
	 */
	boolean longRunChosen;
	/**
	 * Shared score buffer for pickWeightedOption; its 10 entries cover the largest option list.
	 */
	static int scores[] = new int[10];
	static int passTargetX;
	static int passTargetY;
	static Player passReceiver;
	static int passOption;
	/**
	 * Indexed by teamIndex. teamA and teamB name the same two instances directly.
	 */
	static Match teams[];
	static Match teamA;
	static Match teamB;
	Match other;
	static int kickoffTeam;
	/**
	 * Flips the sign of every tile and world conversion, so tile x grows toward the goal this team
	 * attacks. Its own goal is at negative x when this is true.
	 */
	boolean attacksPositiveX;
	Player actors[] = new Player[11];
	Player goalkeeper;
	int teamIndex;
	/**
	 * 0 marks the user's team and 1 a computer team. Many AI branches run only when it is nonzero.
	 */
	int computer;
	int score;
	/**
	 * 1 while this team holds the ball or takes the current restart, and -1 otherwise.
	 */
	int side = -1;
	/**
	 * routeX, routeY and routeStep describe where and after how many ticks a state-1 chaser should
	 * meet a lofted ball. routeBallX and routeBallY keep the path point before any stand-off
	 * shift.
	 */
	int routeX;
	int routeY;
	int routeBallX;
	int routeBallY;
	int routeStep = -1;
	int routeDelay;
	int routeType;
	boolean routeActive;
	static int bigKickTeam;
	boolean reserved;
	int routeVariant;
	/**
	 * Tile the planners work around: the carrier, the ball target or the restart spot.
	 */
	int aimX;
	int aimY;

	// occupancy grid, 33 columns (tile x -16..16) by 21 rows (tile y -10..10)
	byte occupancy[] = new byte[693];
	/**
	 * Four bytes per slot, read by inStepRange: how far a player may leave its zone toward -x, +x,
	 * -y and +y, in tiles.
	 */
	byte stepLimits[] = new byte[44];
	int lowHalf = 0;
	static int formX;
	static int formY;
	static int reachX;
	static int reachY;
	static int clampedX;
	static int clampedY;
	/**
	 * Set when a slot's planned state or tile differs from its current one. updateActors applies
	 * the plan and clears the flag.
	 */
	boolean movedFlags[] = new boolean[11];
	/**
	 * Set when a replan is triggered and cleared by the planner that handles it. In mode 2 nothing
	 * clears it.
	 */
	boolean replanPending;
	boolean chasing;
	int replanTicks;
	/**
	 * -1 until the first startMode call, 0 in open play. startMode counts mode 5 as a corner and
	 * modes 6 and 7 as free kicks for statistics.
	 */
	static int mode = -1;
	static int prevMode = mode;
	static boolean modeChanged;
	static int modeSide;
	static Match modeTeam;
	static int kickerIndex;
	protected static Player kicker;
	static int modeTargetX;
	static int modeTargetY;
	static int modePhase;
	static int prevPhase = modePhase;
	/**
	 * Ticks since the mode started. Setting it to 200 ends phase 0, and phase 2 sets it to 10000
	 * so phase 3 can time itself from there.
	 */
	static int modeTicks;
	static boolean allowPass;
	static boolean allowCross;
	static boolean allowShot;
	/**
	 * Screen point of the restart pass receiver. shotX and shotY hold the same point in world
	 * units after unprojection.
	 */
	static int passX;
	static int passY;
	static int shotX;
	static int shotY;
	static boolean cpuSetPiece;
	/**
	 * True only in mode 8. There the keeper dives on its own and the user steers the dive through
	 * aimDir.
	 */
	static boolean autoPlay;
	/**
	 * Dive side: -1, 0 or 1, mapped to diveTargetY -10239, 0 or 10239.
	 */
	static int aimDir;
	static int roundIndex;
	/**
	 * Per-round shootout results, indexed by roundIndex % 10. updateMode also writes guesses into
	 * future rounds to decide the winner.
	 */
	static boolean[] roundResults = new boolean[10];
	static boolean pendingResult;
	static long roundResultTick;
	static boolean featuredPlayerSet = false;
	static Player featuredPlayer = null;
	/**
	 * Number of defenders placed in the free-kick wall; 0 means no wall.
	 */
	static int wallSize;
	static boolean pendingReset;
	static boolean charging;
	/**
	 * Parameter of the final scripted move in states 201 and 202. Value 14 also turns the player
	 * toward the celebration point.
	 */
	int celebrationMove = 0;
	int celebrationStyle = 0;
	/**
	 * Extra move-13 steps a scorer plays before celebrationMove; styles 3 and 4 use 1.
	 */
	int waitCount;
	int celebrationX;
	int celebrationY;
	static Player offsidePlayer = null;
	static Player foulVictim = null;
	int teamNo;
	int originX, originY;
	/**
	 * Tile refreshed by tick from frontmostX. Runs, passes and crosses beyond it get excluded.
	 */
	int offsideLine;
	/**
	 * Toggles so that the idle-player replan runs every second replan, or on the tick after one.
	 */
	boolean idleReplanDue;

	/**
	 * Tutorial state machine. Even-numbered message stages move straight on to the next stage,
	 * while waiting stages return until the player meets their condition, and message 168 follows
	 * each completed task. Stages 51 to 53 also drive the focus player and the opposing slot 9
	 * directly.
	 */
	static void updateStage()
	{
		switch (stage)
		{
		case -1:
			setStage(0, difficulty == 0 ? 158 : 159);
			return;

		case 0:
			setStage(1, 160);
			return;

		case 1:
			// Leaves stage 1 once teamA's slot 9 holds the ball. For difficulty 1 it resets
			// chargeLevel and runnerSlot first, so a stale charge or runner does not carry into
			// the pass stages.
			if (teamA.actors[9].hasBall)
			{
				directionCount = 0;
				directionMask = 0;

				if (difficulty == 1)
				{
					Player.chargeLevel = 0;
					runnerSlot = -1;
				}

				setStage(difficulty == 0 ? 2 : 20, difficulty == 0 ? 161 : 170);
				return;
			}
			break;

		case 2:
			// Counts only while the focus player holds the ball in phase 1, so each facing taken
			// while dribbling counts once.
			if (Player.focusPlayer != null && Player.focusPlayer.hasBall && Player.focusPlayer.phase == 1)
			{
				// count each distinct direction once
				if ((1 << Player.focusPlayer.facing & directionMask) == 0)
				{
					directionCount++;
					directionMask |= 1 << Player.focusPlayer.facing;
				}

				// After four different directions the stage still waits 10 more qualifying ticks;
				// stageTicks only grows on ticks that meet the condition.
				if (directionCount >= 4)
				{
					if (stageTicks < 10)
					{
						stageTicks++;
						return;
					}

					setStage(3, 168);
					return;
				}
			}
			break;

		case 3:
			setStage(4, 162);
			return;

		case 4:
			// The focus player must stay the dribbler for 20 counted ticks.
			if (Player.focusPlayer != null && Player.focusPlayer == Player.dribbler)
			{
				if (stageTicks < 20)
				{
					stageTicks++;
					return;
				}

				setStage(5, 168);
				return;
			}
			break;

		case 5:
			setStage(6, 163);
			return;

		case 6:
			if (stageActionDone)
			{
				setStage(7, 168);
				return;
			}
			break;

		case 7:
			setStage(8, 164);
			return;

		case 8:
			if (stageActionDone)
			{
				setStage(difficulty == 1 ? 54 : 9, difficulty == 1 ? 169 : 173);
				return;
			}
			break;

		case 9:
			// Sets the stage without setStage, so no message is shown and the counters keep their
			// values.
			stage = 50;
			return;

		case 20:
			if (stageActionDone)
			{
				setStage(21, 168);
				return;
			}
			break;

		case 21:
			setStage(22, 171);
			return;

		case 22:
			if (stageActionDone)
			{
				setStage(23, 168);
				return;
			}
			break;

		case 23:
			setStage(24, 172);
			return;

		case 24:
			// Only a completed action that went to slot 10 ends this stage.
			if (stageActionDone && Player.passTargetSlot == 10)
			{
				setStage(25, 168);
				return;
			}
			break;

		case 25:
			setStage(8, 164);
			break;

		case 50:
			// Waits for teamB's slot 9 to get the ball, then clears its command so the user can go
			// after it.
			if (teamB.actors[9].hasBall)
			{
				teamB.actors[9].clearCommand(false);
				setStage(51, 165);
				return;
			}
			break;

		case 51:
			if (Player.focusPlayer != null && Player.focusPlayer.hasBall)
			{
				setStage(52, 168);
				return;
			}

			// While the ball is loose, the focus player is moved straight at the ball, and effect
			// 0 plays every tick until someone holds it.
			if (Player.ballCarrier == null)
			{
				Player.focusPlayer.moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
				Engine.startEffect((byte) 0);
				return;
			}

			// Holding the button (without a fresh press) makes the focus player walk to a ball
			// farther than 3840 away, or face it and tackle when nearer.
			if (Engine.isHeld(256) && !Engine.wasPressed(256))
			{
				if (Player.ballCarrier == null)
				{
					Player.focusPlayer.moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
					Engine.startEffect((byte) 0);
					return;
				}

				if (Engine.approxLength(Car.ball.m_posX - Player.focusPlayer.m_posX, Car.ball.m_posY - Player.focusPlayer.m_posY) > 3840)
				{
					Player.focusPlayer.moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
					Engine.startEffect((byte) 0);
					return;
				}

				Player.focusPlayer.facing = Player.directionOf(Car.ball.m_posX - Player.focusPlayer.m_posX, Car.ball.m_posY - Player.focusPlayer.m_posY);
				Player.focusPlayer.desiredFacing = Player.focusPlayer.facing;
				Player.focusPlayer.tackle();
				return;
			}

			// With the button released, the focus player's command is cleared every tick, so the
			// user moves only by input.
			Player.focusPlayer.clearCommand(false);
			return;

		case 52:
		{
			Player attacker;

			// Until the attacker gets the ball back he runs at the ball, and slides at it once
			// within 3840 while someone else has it.
			if (!(attacker = teamB.actors[9]).hasBall)
			{
				if (Player.ballCarrier == null)
				{
					attacker.moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
					return;
				}

				if (Engine.approxLength(Car.ball.m_posX - attacker.m_posX, Car.ball.m_posY - attacker.m_posY) > 3840)
				{
					attacker.moveToPointNow(Car.ball.m_posX, Car.ball.m_posY, false);
					return;
				}

				attacker.facing = Player.directionOf(Car.ball.m_posX - attacker.m_posX, Car.ball.m_posY - attacker.m_posY);
				attacker.desiredFacing = attacker.facing;
				attacker.slide();
				return;
			}

			// The attacker walks to 10 distance units short of the user until within 2560, and only
			// then is the shot message shown.
			if (Engine.approxLength(attacker.m_posX - Player.focusPlayer.m_posX, attacker.m_posY - Player.focusPlayer.m_posY) > 2560)
			{
				clampDistance(10, attacker.m_posX, attacker.m_posY, Player.focusPlayer.m_posX, Player.focusPlayer.m_posY);
				attacker.moveToPointNow(clampedX, clampedY, false);
				return;
			}

			setStage(53, 166);
			return;
		}

		case 53:
			// Either of the two buttons slides. The stage ends once the slide is over (phase 0)
			// and the ball is loose.
			if (Engine.wasPressed(512) || Engine.wasPressed(1024))
			{
				Player.focusPlayer.slide();
			}

			if (Player.focusPlayer.phase == 0 && Player.ballCarrier == null)
			{
				setStage(54, 169);
				return;
			}
			break;

		case 54:
			// Play starts once after mainMenuChoice drops below 2; after that only the next screen is
			// requested.
			if (Engine.mainMenuChoice < 2)
			{
				Engine.gameMode = 0;
				Engine.setState(3);
				return;
			}

			Engine.leaveMatch();
			Engine.nextScreen = 101;
			return;

		default:
			break;
		}
	}

	/**
	 * Every stage change resets the per-stage counters and the stageActionDone flag, so a wait
	 * condition from the previous stage cannot satisfy the new one immediately.
	 */
	private static void setStage(int newStage, int message)
	{
		stage = newStage;
		showingStageMessage = true;
		stageStartTick = Engine.frameTicks;

		directionCount = 0;
		directionMask = 0;
		stageTicks = 0;
		stageActionDone = false;

		stageMessage = message;
		Engine.resetAnimation();
	}

	/**
	 * Empties every queue. The buffer is zeroed as well as the counts, unlike resetCommandCount.
	 */
	private void clearCommands()
	{
		for (int slot = 0; slot < 11; slot++)
		{
			commandCounts[slot] = 0;
		}

		for (int i = 0; i < 176; i++)
		{
			commandBuffer[i] = 0;
		}
	}

	/**
	 * Appends one four-int entry at slot * 16 + count * 4. Example: on an empty slot 2, index 32
	 * gets the -1 placeholder, the count becomes 2 and the new entry goes to 36.
	 */
	private void addCommand(int slot, int kind, int x, int y, int parameter)
	{
		int count;

		// an empty queue gets a placeholder as its current command
		if ((count = commandCounts[slot]) == 0)
		{
			// The placeholder matters because tick starts a command only after popping entry 0;
			// popping the -1 then runs this new entry at once.
			commandBuffer[slot << 4] = -1;
			count = 1;
		}

		commandCounts[slot] = count + 1;

		int index = (slot << 4) + (count << 2);

		commandBuffer[index] = kind;
		commandBuffer[index + 1] = x;
		commandBuffer[index + 2] = y;
		commandBuffer[index + 3] = parameter;
	}

	/**
	 * Queues a turn (kind 6) with parameter -1.
	 */
	private void addIdle(int slot)
	{
		addCommand(slot, 6, -1, -1, -1);
	}

	/**
	 * Shifts entries 1 to 3 down over entry 0; the last entry keeps a stale copy that the lowered
	 * count hides.
	 */
	private void removeCommand(int slot)
	{
		System.arraycopy(commandBuffer, (slot << 4) + 4, commandBuffer, slot << 4, 12);
		commandCounts[slot]--;
	}

	/**
	 * Only the count is cleared. Entry 0 keeps its old kind, and tryTackleCarrier still reads it
	 * when checking for a pause.
	 */
	private void resetCommandCount(int slot)
	{
		commandCounts[slot] = 0;
	}

	/**
	 * Starts entry 0 of the slot's queue. For a move (kind 1), the parameter decides whether to
	 * run: any value other than -1 means run.
	 */
	private void executeCommand(int slot)
	{
		Player player = actors[slot];

		int command = commandBuffer[slot << 4];
		int x = commandBuffer[(slot << 4) + 1];
		int y = commandBuffer[(slot << 4) + 2];
		int parameter = commandBuffer[(slot << 4) + 3];

		switch (command)
		{
		case 1:
			// In slot 0 the keeper always walks unless mode is 9.
			if (slot == 0 && mode != 9)
			{
				player.walkTo(x, y);
				return;
			}

			// Route chasers pass the sprint value chosen in updateActors, so 0 sprints and -1
			// walks.
			if (routeActive && actors[slot].aiState == 1)
			{
				player.moveToPointNow(x, y, parameter != -1);
				return;
			}

			if (actors[slot].aiState == 5 && longRunChosen)
			{
				player.moveToPointNow(x, y, true);
				return;
			}

			// The dribbler keeps whatever sprint state it already has.
			if (actors[slot].aiState == 1 && actors[slot] == Player.dribbler)
			{
				player.moveToPointNow(x, y, actors[slot].sprinting);
				return;
			}

			if (actors[slot].aiState != 7 && actors[slot].aiState != 1)
			{
				player.moveToPointNow(x, y, parameter != -1);
				return;
			}

			// Other movers run at random: never at level pick 0, about half the time at 5, and
			// always at 10, since randomRange(0, 9) is always below 10.
			player.moveToPointNow(x, y, Engine.randomRange(0, 9) < Engine.selectVariant(0, 5, 10));
			return;

		case 2:
			// The queued parameter is not read for passes.
			player.passTo(x, y, -1);
			return;

		case 3:
			// The queued parameter is not read for kind 3; every cross goes out with 7680.
			player.crossTo(x, y, 7680);
			return;

		case 4:
			player.shoot(parameter);
			return;

		case 5:
			return;

		case 6:
			player.turnTo(parameter);
			return;

		case 7:
			player.tackle();
			return;

		case 8:
			player.slide();
			return;

		case 9:
			player.setKickDirection(Player.directionOf(x - player.m_posX, y - player.m_posY));
			return;

		case 10:
			player.queuePass(x, y);
			return;

		case 11:
			player.queueShot();
			return;

		// For a pause command the parameter holds the number of ticks.
		case 12:
			player.waitFor(parameter);
			return;

		case 100:
			player.dive();
			return;

		case 200:
			player.scriptedMove(x, y, parameter);
			break;

		// Kind 13, which updateActors queues after actions, lands here and does nothing. It stays
		// as entry 0 until the player reports ready.
		default:
			break;
		}
	}

	/**
	 * Only called when ballCarrier is non-null.
	 */
	private static void saveCarrierPos()
	{
		carrierX = Player.ballCarrier.m_posX;
		carrierY = Player.ballCarrier.m_posY;
	}

	/**
	 * Runs once per frame for both teams. It works out which side has the ball and whether teams
	 * must replan (replanTriggered), then refreshes each player's direction and distance to the ball.
	 */
	static void updateFrame()
	{
		if (Player.ballCarrier == null)
		{
			currentSide = 2;
		}
		else
		{
			currentSide = Player.ballCarrier.team.teamIndex;
		}

		// A change of possession, including the ball becoming loose, replans both teams on this
		// frame.
		possessionChanged = currentSide != lastSide;
		lastSide = currentSide;

		if (possessionChanged)
		{
			// When the ball has just become loose, its target is stored so the open-play check
			// below sees only later changes.
			if (currentSide == 2)
			{
				lastBallTargetX = Car.ball.targetX;
				lastBallTargetY = Car.ball.targetY;
			}
			else
			{
				teams[currentSide].side = 1;
				teams[1 - currentSide].side = -1;

				saveCarrierPos();
			}
		}

		// During restarts modeSide is treated as the attacking side whoever touches the ball.
		if (mode != 0)
		{
			teams[modeSide].side = 1;
			teams[1 - modeSide].side = -1;
		}

		// Zones follow the ball only every 16 frames, and each team reads the ball x in its own
		// mirrored tiles.
		if ((Engine.frameTicks & 0xf) == 0)
		{
			teams[0].interpolateZones(teams[0].toTile(Car.ball.m_posX));
			teams[1].interpolateZones(teams[1].toTile(Car.ball.m_posX));
		}

		replanTriggered = false;

		if (!possessionChanged && !modeChanged)
		{
			if (mode == 0)
			{
				if (Player.ballCarrier != null)
				{
					// Distances are compared after >> 8. A carrier that has run 96 units on either
					// axis since the last save triggers a replan and becomes the new reference.
					int dx = Player.ballCarrier.m_posX - carrierX >> 8;
					int dy = Player.ballCarrier.m_posY - carrierY >> 8;

					if (dx < 0)
						dx = -dx;

					if (dy < 0)
						dy = -dy;

					replanTriggered = dx >= 96 || dy >= 96;

					if (replanTriggered)
					{
						saveCarrierPos();
					}
				}
				else if (lastBallTargetX != Car.ball.targetX || lastBallTargetY != Car.ball.targetY)
				{
					replanTriggered = true;

					lastBallTargetX = Car.ball.targetX;
					lastBallTargetY = Car.ball.targetY;
				}
			}
		}
		else
		{
			replanTriggered = true;
		}

		// Example: in open play the 31st quiet frame forces a replan. In a restart it takes 121
		// frames, and never during phase 0.
		if (stillTicks > (mode == 0 ? 30 : 120) && (mode == 0 || modePhase != 0))
		{
			replanTriggered = true;
		}

		stillTicks = replanTriggered ? 0 : stillTicks + 1;

		for (int t = 0; t < 2; t++)
		{
			Match team = teams[t];

			for (int slot = 0; slot < 11; slot++)
			{
				Player player = team.actors[slot];

				int dx = Car.ball.m_posX - player.m_posX;
				int dy = Car.ball.m_posY - player.m_posY;

				player.directionToBall = Player.directionOf(dx, dy);
				// distance and directionToBall are refreshed here for all 22 players, so later
				// code this frame reads current values.
				player.distance = Engine.approxLength(dx, dy);

				player.forceMove = false;
			}
		}
	}

	/**
	 * Slides each outfield player's zoneX between zoneBackX and zoneFrontX in step with the ball tile,
	 * clamped to the team's limit. When attacking, ball tile -16 gives zoneBackX and topLimit gives
	 * zoneFrontX.
	 */
	private void interpolateZones(int ball)
	{
		for (int i = 1; i < 11; i++)
		{
			Player player = actors[i];

			// The clamp overwrites ball for the remaining players, which is harmless since every
			// player clamps to the same limit.
			if (side == 1)
			{
				if (ball > topLimit)
					ball = topLimit;

				// Example: zoneBackX -12, zoneFrontX -8, topLimit 8 and ball 0 give -12 + 4 * 16 / 24 =
				// -10 after integer division.
				player.zoneX = player.zoneBackX + (player.zoneFrontX - player.zoneBackX) * (ball + 16) / (topLimit + 16);
				player.zoneY = actors[i].formationY;
			}
			else
			{
				// Example: zoneFrontX -8, zoneBackX -12, bottomLimit -8 and ball 0 give -8 - 4 *
				// 16 / 24 = -10.
				if (ball < bottomLimit)
					ball = bottomLimit;

				player.zoneX = player.zoneFrontX - (player.zoneFrontX - player.zoneBackX) * (16 - ball) / (16 - bottomLimit);

				// Forwards keep their formation width; other lines are narrowed to three quarters,
				// so formationY 6 becomes 4.
				if (player.formationLine == 3)
				{
					player.zoneY = player.formationY;
				}
				else
				{
					player.zoneY = player.formationY * 3 >> 2;
				}
			}
		}
	}

	/**
	 * Moves the user's focus to a sensible player. Nothing happens in autoPlay, in matchPeriod 99,
	 * or while this team's carrier exists with a focus player.
	 */
	private void chooseNearestTarget()
	{
		if (!autoPlay && Engine.matchPeriod != 99)
		{
			boolean need = false;

			int tx = 0;
			int ty = 0;

			// The else branch also runs when the carrier is known but focusPlayer is null, so the
			// ball target is used then.
			if (Player.ballCarrier != null && Player.focusPlayer != null)
			{
				if (side == -1)
				{
					// relativeDir(6) points toward this team's own goal, so the target is 8192
					// goal-side of the carrier. In open play the focus changes only when the
					// current focus is more than 120 units (>> 8) from it.
					tx = Player.ballCarrier.m_posX + directionDeltas[2 * relativeDir(6)] * 8192;
					ty = Player.ballCarrier.m_posY;

					need = true;

					if (mode == 0)
					{
						need = Engine.approxMagnitude(Player.focusPlayer.m_posX - tx, Player.focusPlayer.m_posY - ty) >> 8 > 120;
					}
				}
			}
			else
			{
				tx = Car.ball.targetX;
				ty = Car.ball.targetY;

				// A dribbler or controller of this team takes the focus first; a nearest-player
				// search runs only when neither exists.
				if (Player.dribbler != null && Player.dribbler.team.teamIndex == teamIndex)
				{
					Player.dribbler.setFocus();
				}
				else if (Player.controllers[teamIndex] != null)
				{
					Player.controllers[teamIndex].setFocus();
				}
				else
				{
					need = true;
				}
			}

			if (need)
			{
				// The search skips wall players (state 11) and measures plain distance to the
				// target. Slot 1 is used when nobody is nearer than 334848.
				int minDist = 334848;
				int bestIdx = 1;

				for (int i = 1; i < 11; i++)
				{
					Player player;

					if ((player = actors[i]).aiState != 11 && player.nextAiState != 11)
					{
						int dist = Engine.approxMagnitude(player.m_posX - tx, player.m_posY - ty);

						if (minDist > dist)
						{
							minDist = dist;
							bestIdx = i;
						}
					}
				}

				actors[bestIdx].setFocus();
			}
		}
	}

	/**
	 * Claims the slot for close defending when an opponent holds the ball within 5120 in open
	 * play, the keeper does not hold it, and no pause is running. A true result means the caller
	 * must not plan the slot further this tick, even when nothing was queued.
	 */
	private boolean tryTackleCarrier(int slot)
	{
		Player player;

		if ((player = actors[slot]).distance <= 5120
			&& Player.ballCarrier != null
			&& Player.ballCarrier.team.teamIndex != player.team.teamIndex
			&& !Car.heldByKeeper
			&& mode == 0
			&& commandBuffer[slot << 4] != 12)
		{
			resetCommandCount(slot);

			if (player.distance <= player.reach)
			{
				// At skill 0 a reachable tackle is delayed by a 6-tick pause in two cases. One is
				// a carrier who is moving in the half this team attacks, is not the keeper, and is
				// not facing this defender. The other is a carrier who has held the ball for under
				// 20 ticks.
				if (Engine.skillLevel == 0
					&& ((Player.ballCarrier.m_velX != 0 || Player.ballCarrier.m_velY != 0)
						&& (attacksPositiveX ? Car.ball.m_posX > 0 : Car.ball.m_posX < 0)
						&& Player.ballCarrier.slot != 0
						&& !Player.isNearDirection(Player.ballCarrier.facing,
							Player.directionOf(player.m_posX - Player.ballCarrier.m_posX, player.m_posY - Player.ballCarrier.m_posY))
						|| Player.possessionTime < 20))
				{
					addCommand(slot, 12, -1, -1, 6);
				}

				boolean sameFacing = Player.isNearDirection(Player.ballCarrier.facing, player.facing);

				// A slide has a 10% chance when defender and carrier face about the same way and
				// 30% otherwise; the rest of the time it is a standing tackle.
				if (Engine.randomRange(1, 100) <= (sameFacing ? 10 : 30))
				{
					addCommand(slot, 8, -1, -1, -1);
				}
				else
				{
					addCommand(slot, 7, -1, -1, -1);
				}
			}
			else if (Engine.skillLevel != 0
				|| Player.ballCarrier.m_velX == 0 && Player.ballCarrier.m_velY == 0 && Player.possessionTime > 20
				|| Player.ballCarrier.slot == 0)
			{
				if (Engine.skillLevel == 0 && Player.ballCarrier.slot != 0)
				{
					addCommand(slot, 12, -1, -1, 4);
				}

				pursue(slot);
			}

			return true;
		}

		return false;
	}

	/**
	 * Queues a run to the guard point plus a tackle or slide, except at skill 2 where only the run
	 * is queued.
	 */
	private void pursue(int slot)
	{
		computeGuardPoint(slot, Player.ballCarrier.slot);

		Player player = actors[slot];

		// When the line from carrier to player already points the same way as player to guard
		// point, the player is on that line and nothing is queued.
		if (Player.directionOf(player.m_posX - Player.ballCarrier.m_posX, player.m_posY - Player.ballCarrier.m_posY)
			== Player.directionOf(guardX - player.m_posX, guardY - player.m_posY))
		{
			return;
		}

		addCommand(slot, 1, guardX, guardY, -1);

		if (Engine.skillLevel != 2)
		{
			boolean sameFacing = Player.isNearDirection(Player.ballCarrier.facing, player.facing);

			if (Engine.randomRange(1, 100) <= (sameFacing ? 10 : 30))
			{
				addCommand(slot, 8, -1, -1, -1);
				return;
			}

			addCommand(slot, 7, -1, -1, -1);
		}
	}

	/**
	 * Predicts where the opponent will be and stores it in guardX and guardY.
	 */
	final void computeGuardPoint(int slot, int opponentSlot)
	{
		Player player = actors[slot];
		Player opponent = teams[1 - teamIndex].actors[opponentSlot];

		// Compares the opponent's facing with the direction from the ball to this player. The
		// closer the opponent faces toward this player, the shorter the lead: 5, 7 or 9 ticks of
		// its velocity.
		int delta = Player.directionDelta(player.directionToBall + 4 & 7, opponent.facing);
		int lead;

		if (-1 <= delta && delta <= 1)
		{
			lead = 5;
		}
		else if (-2 <= delta && delta <= 2)
		{
			lead = 7;
		}
		else
		{
			lead = 9;
		}

		// Example: velocity (256, 0) with lead 5 gives 1280 ahead, and stepInDirection then adds
		// 768 more along the opponent's facing.
		guardX = opponent.m_posX + opponent.m_velX * lead;
		guardY = opponent.m_posY + opponent.m_velY * lead;

		Player.stepInDirection(768, opponent.facing);

		guardX += Player.stepX;
		guardY += Player.stepY;
	}

	/**
	 * Refreshes each slot's state and queue for this tick, from slot 10 down to the keeper. It
	 * applies plans made by planFrame, planSetPiece or planScene once canAct allows it.
	 */
	private void updateActors()
	{
		for (int slot = 10; slot >= 0; slot--)
		{
			Player player;

			// User-controlled players leave AI control (state -1). In restarts their target still
			// tracks their planned tile so placement works.
			if ((player = actors[slot]).userControlled && (!autoPlay || this == modeTeam))
			{
				player.aiState = -1;

				if (mode != 0)
				{
					player.targetX = toWorldPos(player.targetTileX);
					player.targetY = toWorldPos(player.targetTileY);
				}
			}
			else if (computer == 0 && Player.chargeMode == 5 && Player.chargeLevel == 3
				&& passReceiver != null && passReceiver.slot == slot)
			{
				resetCommandCount(slot);
				runnerSlot = slot;

				addCommand(slot, 1, toWorldPos(offsideLine + 1), passReceiver.m_posY, 1);
			}
			else
			{
				// A one-two runner on the attacking side gets one run to tile 16 when ready and
				// then keeps his queue until it empties. When defending, the runner entry is
				// dropped at once.
				if (Player.oneTwoRunners[teamIndex] != null
					&& Player.oneTwoRunners[teamIndex] == player
					&& !player.controlled)
				{
					if (side == 1)
					{
						if (player.ready)
						{
							resetCommandCount(slot);

							addCommand(slot, 1, toWorldPos(16), player.m_posY, 1);

							player.ready = false;
							player.aiState = 4;
							continue;
						}

						if (commandCounts[slot] != 0)
						{
							continue;
						}
					}

					Player.oneTwoRunners[teamIndex] = null;
				}

				boolean changed = false;

				// The keeper adopts a changed plan at once outside restart phase 0.
				if (slot == 0 && movedFlags[slot] && (mode == 0 || modePhase != 0))
				{
					changed = true;

					player.aiState = player.nextAiState;
					movedFlags[slot] = false;
				}
				else if (player.nextAiState != 5
					&& player.nextAiState != 1
					&& player.nextAiState != 3
					&& player.nextAiState != 7
					&& player.nextAiState != 8
					&& mode == 0)
				{
					if (movedFlags[slot])
					{
						// A player leaving a chase, carry, press or mark, or heading to state 3,
						// drops its queue and state immediately, so it does not keep running a
						// stale action during the delay.
						if (player.aiState == 5
							|| player.aiState == 1
							|| player.aiState == 7
							|| player.aiState == 8
							|| player.aiState == -1
							|| player.nextAiState == 3)
						{
							resetCommandCount(slot);
							player.aiState = player.nextAiState;
						}

						if (canAct(slot))
						{
							player.aiState = player.nextAiState;
							player.targetTileX = player.planTileX;
							player.targetTileY = player.planTileY;

							player.targetX = toWorldPos(player.targetTileX);
							player.targetY = toWorldPos(player.targetTileY);

							changed = true;
						}
					}
				}
				else
				{
					player.aiState = player.nextAiState;

					if (movedFlags[slot])
					{
						changed = true;

						// A chaser's target was already set in world units by planFrame, so only
						// other states take theirs from the planned tile.
						if (player.nextAiState != 1)
						{
							player.targetTileX = player.planTileX;
							player.targetTileY = player.planTileY;

							player.targetX = toWorldPos(player.targetTileX);
							player.targetY = toWorldPos(player.targetTileY);
						}

						if (player.nextAiState == 8)
						{
							player.coverSlot = player.plannedCoverSlot;
						}
					}
				}

				if (changed)
				{
					movedFlags[slot] = false;
				}

				if (slot == 0 && (mode == 0 || modePhase != 0))
				{
					updateKeeperAi(player, player.distance);
				}
				else
				{
					switch (player.aiState)
					{
					case 0:
					case 2:
					case 3:
					case 4:
					case 10:

						// In mode 8 these players stand still with empty queues.
						if (mode == 8)
						{
							resetCommandCount(slot);
							break;
						}

						if (side == -1 && tryTackleCarrier(slot))
						{
							break;
						}

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 1, player.targetX, player.targetY, -1);
							addCommand(slot, 6, -1, -1, -1);
							break;
						}

						if (commandCounts[slot] == 0)
						{
							if (Player.ballCarrier != null)
							{
								if (side == 1)
								{
									// An attacker beyond the offside line steps back to one tile
									// behind it, checked every 20 ticks.
									if (toTile(player.m_posX) > offsideLine && Engine.frameTicks % 20 == 0)
									{
										int tileX = offsideLine - 1;
										int tileY = toTile(player.m_posY);

										if (inField(tileX, tileY))
										{
											addCommand(slot, 1, toWorldPos(tileX), toWorldPos(tileY), -1);
											addIdle(slot);
										}
										break;
									}

									// Within 16384 of the ball, every 5 ticks the player takes one
									// tile sideways from the carrier's facing, on the side he
									// already stands, to offer a lane.
									if (player.distance <= 16384 && Engine.frameTicks % 5 == 0)
									{
										boolean rightOfCarrier = Player.ballCarrier.isRightOf(player.m_posX, player.m_posY, Player.ballCarrier.facing);

										int dir = relativeDir(Player.ballCarrier.facing) + (rightOfCarrier ? 2 : -2) & 7;

										int tileX = toTile(player.m_posX) + directionDeltas[2 * dir];
										int tileY = toTile(player.m_posY) + directionDeltas[2 * dir + 1];

										if (inField(tileX, tileY))
										{
											addCommand(slot, 1, toWorldPos(tileX), toWorldPos(tileY), -1);
											addIdle(slot);
										}
									}
								}
								break;
							}

							// With no carrier and nothing queued, the player just turns.
							addCommand(slot, 6, -1, -1, -1);
						}
						break;

					case 1:

						// Chasers on the user's team are moved by the user, so nothing is queued.
						if (computer == 0)
						{
							break;
						}

						if (!routeActive && (player.nearPath(4) || player.canTakeBall()))
						{
							if (commandCounts[slot] != 0)
							{
								break;
							}

							// tempo 9 favours runs for a ground ball, while 1 nearly removes them
							// for the two lofted modes.
							if (Car.mode != Car.HIGH_LONG && Car.mode != Car.THROW_IN)
							{
								tempo = 9;
							}
							else
							{
								tempo = 1;
							}

							int option = evaluateOptions(player);

							resetCommandCount(slot);

							// 0: act at once, 1: turn first, 2: pass the ball on
							int style = 0;

							// Roll 0 to 4 acts at once, 5 to 7 turns to the target first unless
							// already facing it, and 8 or 9 plays a first-time action with kinds
							// 10 or 11 (a run gets the turn style instead). Lofted balls force 9.
							if (actionTable[option][0] != 4)
							{
								int roll = Engine.randomRange(0, 9);

								if (Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN)
								{
									roll = 9;
								}

								if (roll <= 4)
								{
									style = 0;
								}
								else if (roll <= 7)
								{
									if (Player.directionOf(actionTable[option][2] - player.m_posX,
										actionTable[option][3] - player.m_posY) == player.facing)
									{
										style = 0;
									}
									else
									{
										style = 1;
									}
								}
								else
								{
									style = 2;

									if (actionTable[option][0] == 5)
									{
										style = 1;
									}
								}
							}

							if (style == 1)
							{
								// A turn toward a shot aims at the centre of the goal line at x
								// ±135168.
								if (actionTable[option][0] == 500)
								{
									addCommand(slot, 9, attacksPositiveX ? 135168 : -135168, 0, -1);
								}
								else
								{
									addCommand(slot, 9, actionTable[option][2], actionTable[option][3], -1);
								}
							}

							// Kind 13 is a marker that does nothing and waits for the player to be
							// ready, so the action after it starts only once the turn or first
							// touch is done.
							if (style != 2)
							{
								addCommand(slot, 13, -1, -1, -1);
							}

							switch (actionTable[option][0])
							{
							case 1:
								if (style != 2)
								{
									addCommand(slot, 3, actionTable[option][2], actionTable[option][3], -1);
									// continue here moves on to the next slot, so nothing else is
									// queued for this player this tick.
									continue;
								}

								addCommand(slot, 10, actionTable[option][2], actionTable[option][3], -1);
								addCommand(slot, 13, -1, -1, -1);
								continue;

							case 3:
								if (style != 2)
								{
									addCommand(slot, 2, actionTable[option][2], actionTable[option][3], -1);
									continue;
								}

								addCommand(slot, 10, actionTable[option][2], actionTable[option][3], -1);
								addCommand(slot, 13, -1, -1, -1);
								continue;

							case 4:
								resetCommandCount(slot);
								continue;

							case 5:
								addCommand(slot, 1, actionTable[option][2], actionTable[option][3], -1);
								continue;

							case 500:
								if (style != 2)
								{
									addCommand(slot, 4, -1, -1, Engine.randomRange(0, 11776));
									continue;
								}

								addCommand(slot, 11, -1, -1, -1);
								addCommand(slot, 13, -1, -1, -1);
								continue;

							default:
								continue;
							}
						}

						if (changed)
						{
							resetCommandCount(slot);

							if (!routeActive)
							{
								addCommand(slot, 1, player.targetX, player.targetY, -1);
								break;
							}

							// With a route, the player only turns toward the route's ball point
							// and waits.
							int dir = Player.directionOf(routeBallX - player.m_posX, routeBallY - player.m_posY);

							if (Player.directionDelta(player.facing, dir) != 0)
							{
								addCommand(slot, 6, -1, -1, dir);
							}
							break;
						}

						// Each tick compares the ticks needed to reach the route point (plus
						// routeDelay) with routeStep. Walking is tried first, then sprinting
						// (sprint 0), when walking is too slow.
						if (routeActive && commandCounts[slot] == 0)
						{
							int sprint = -1;
							int steps;

							if ((steps = Player.approachSteps(player.speed, player.m_posX, player.m_posY, routeX, routeY) + routeDelay) > routeStep)
							{
								steps = Player.approachSteps(player.speedFast, player.m_posX, player.m_posY, routeX, routeY) + routeDelay;
								sprint = 0;
							}

							// Example: routeStep 16 with a need of 14 waits one tick (routeStep
							// 15). The lone -1 placeholder is popped by tick with nothing to run,
							// so the player idles until routeStep reaches 14.
							if (steps < routeStep)
							{
								// too early, wait one more tick
								routeStep--;

								commandBuffer[slot << 4] = -1;
								commandCounts[slot] = 1;
								break;
							}

							resetCommandCount(slot);

							// On time the player runs to the route point. When late, he runs to
							// the ball target instead and the route is dropped.
							if (steps == routeStep)
							{
								addCommand(slot, 1, routeX, routeY, sprint);
							}
							else
							{
								addCommand(slot, 1, Car.ball.targetX, Car.ball.targetY, sprint);

								routeActive = false;
								routeVariant = 0;
							}

							// After the move, the big-kick team queues a first-time shot and
							// others a first-time pass forward.
							if (teamIndex == bigKickTeam)
							{
								addCommand(slot, 11, -1, -1, -1);
							}
							else
							{
								player.findPassTarget(attacksPositiveX ? 2 : 6, 0);

								addCommand(slot, 10, Player.passTargetX, Player.passTargetY, -1);
							}

							addCommand(slot, 13, -1, -1, -1);
							break;
						}

						if (routeActive)
						{
							routeStep--;
							break;
						}

						// A teammate's ball still in flight is left alone; otherwise the chaser
						// runs straight at the ball's current position.
						if (Player.dribbler != player
							&& (Player.dribbler == null || Player.dribbler.team.teamIndex == teamIndex)
							&& (Car.ball.m_velX != 0 || Car.ball.m_velY != 0)
							&& !Car.looseBall)
						{
							break;
						}

						resetCommandCount(slot);
						addCommand(slot, 1, Car.ball.m_posX, Car.ball.m_posY, -1);
						break;

					case 5:
					{
						// A carrier is replanned only on a computer team, and only when its queue
						// is empty or holds just a move that is ready.
						if (computer == 0
							|| commandCounts[slot] != 0
								&& (commandCounts[slot] != 1
									|| commandBuffer[slot << 4] != 1
									|| !player.isReady()))
						{
							break;
						}

						int option = evaluateOptions(player);

						// Example: runs below the offside line set tempo from 5 to 4, then 3, 2
						// and so on. Any other choice resets it to 5, and a hold adds one after
						// that.
						if (actionTable[option][0] == 5 && toTile(player.m_posX) < offsideLine - 1)
						{
							if (tempo > 5)
							{
								tempo = 4;
							}
							else
							{
								tempo--;
							}
						}
						else
						{
							tempo = 5;
						}

						if (actionTable[option][0] == 4)
						{
							tempo++;
						}

						switch (actionTable[option][0])
						{
						case 1:
							addCommand(slot, 3, actionTable[option][2], actionTable[option][3], -1);
							continue;

						case 3:
							addCommand(slot, 2, actionTable[option][2], actionTable[option][3], -1);
							continue;

						case 4:
							// A hold queues a 5-tick pause.
							addCommand(slot, 12, -1, -1, 5);
							continue;

						case 5:
							addCommand(slot, 1, actionTable[option][2], actionTable[option][3], -1);
							continue;

						case 500:
							addCommand(slot, 4, -1, -1, Engine.randomRange(0, 11776));
							continue;

						default:
							continue;
						}
					}

					case 7:
					{
						if (side == -1 && tryTackleCarrier(slot) || Player.ballCarrier == null)
						{
							break;
						}

						if (changed)
						{
							resetCommandCount(slot);

							idleTicks = 0;
							markDistance = 1;
						}
						else
						{
							idleTicks++;
						}

						// range is in units of 256 (distance >> 8).
						int range = player.distance >> 8;

						if (commandCounts[slot] != 0)
						{
							break;
						}

						// Beyond 100, the presser falls back to a point 64 units goal-side of the
						// carrier and turns toward the player it covers.
						if (range > 100)
						{
							coverPlayer(Player.ballCarrier.slot, 2);

							addCommand(slot, 1, reachX, reachY, -1);
							addCommand(slot, 6, -1, -1,
								Player.directionOf(other.actors[player.coverSlot].m_posX - player.targetX,
									other.actors[player.coverSlot].m_posY - player.targetY));
							break;
						}

						player.markPlayer(Player.ballCarrier.slot);

						int ownerTile = toTile(Player.ballCarrier.m_posX);

						// The wait before pursuing shortens as the carrier nears this team's goal:
						// 60, 45 or 30 scaled ticks by tile. Example: with selectVariant giving 2,
						// a carrier below tile -8 is pursued after 15 ticks.
						if (idleTicks * Engine.selectVariant(1, 2, 4) >= 60 && ownerTile > 0
							|| idleTicks * Engine.selectVariant(1, 2, 4) >= 45 && ownerTile >= -8 && ownerTile <= 0
							|| idleTicks * Engine.selectVariant(1, 2, 4) >= 30 && ownerTile < -8)
						{
							idleTicks = 0;

							// markDistance is set to 0 when the owner runs the same way as this
							// defender.
							if (Player.ballCarrier.facing == player.facing && Player.ballCarrier.phase != 0)
							{
								markDistance = 0;
								break;
							}

							// At skill 0 a moving carrier escapes pursuit half the time.
							if (Engine.skillLevel == 0
								&& (Player.ballCarrier.m_velX != 0 || Player.ballCarrier.m_velY != 0)
								&& Engine.randomRange(0, 9) >= 5)
							{
								break;
							}

							pursue(slot);
						}
						break;
					}

					case 8:

						if (side == -1 && tryTackleCarrier(slot)
							|| Player.ballCarrier == null && Player.oneTwoRunners[1 - teamIndex] == null)
						{
							break;
						}

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 1, player.targetX, player.targetY, -1);
							addCommand(slot, 6, -1, -1, -1);
							break;
						}

						if (commandCounts[slot] == 0)
						{
							// The carrier is covered 96 units goal-side while at tile -11 or
							// above, and 64 when deeper.
							if (Player.ballCarrier != null && player.coverSlot == Player.ballCarrier.slot)
							{
								if (toTile(Player.ballCarrier.m_posX) >= -11)
								{
									coverPlayer(player.coverSlot, 3);
								}
								else
								{
									coverPlayer(player.coverSlot, 2);
								}
							}
							else
							{
								int markX = toTile(other.actors[player.coverSlot].m_posX);
								int markY = toTile(other.actors[player.coverSlot].m_posY);

								// Another opponent standing deep and central (tile x -11 or less,
								// |y| below 5) is marked tight at 32; elsewhere at 64.
								if (markX <= -11 && Math.abs(markY) < 5)
								{
									coverPlayer(player.coverSlot, 1);
								}
								else
								{
									coverPlayer(player.coverSlot, 2);
								}
							}

							addCommand(slot, 1, reachX, reachY, -1);
							addCommand(slot, 6, -1, -1, -1);
						}
						break;

					case 9:

						if (changed)
						{
							resetCommandCount(slot);
						}
						break;

					case 11:

						if (changed)
						{
							resetCommandCount(slot);
							addIdle(slot);
						}
						break;

					case 12:

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 12, -1, -1, Engine.randomRange(15, 25));
							addCommand(slot, 1, player.targetX, player.targetY, -1);
						}
						break;

					case 200:

						if (changed)
						{
							resetCommandCount(slot);
						}
						break;

					// Scorer celebration. The queue is a pause or a walk back to the goal line,
					// then the run to the celebration tile, then a scripted move for styles 1 and
					// 2; style 0 makes the run itself scripted.
					case 201:

						if (changed)
						{
							resetCommandCount(slot);

							int pause = Engine.randomRange(15, 25);

							if (player.m_posX > 135168)
							{
								addCommand(slot, 1, 135168, player.m_posY, 0);
							}
							else if (player.m_posX < -135168)
							{
								addCommand(slot, 1, -135168, player.m_posY, 0);
							}
							else
							{
								addCommand(slot, 12, -1, -1, pause);
							}

							if (celebrationStyle == 0)
							{
								addCommand(slot, 200, player.targetX, player.targetY, 1);
								break;
							}

							addCommand(slot, 1, player.targetX, player.targetY, 1);

							if (celebrationStyle == 1)
							{
								addCommand(slot, 200, -1, -1, 3);
								break;
							}

							if (celebrationStyle == 2)
							{
								addCommand(slot, 200, -1, -1, 3);
							}
							break;
						}

						// Styles 3 and 4 play move 13 once per waitCount; after that,
						// celebrationMove is queued again every time the queue empties.
						if (commandCounts[slot] == 0 && waitCount > 0)
						{
							if (celebrationStyle == 3)
							{
								addCommand(slot, 200, -1, -1, 13);
							}
							else if (celebrationStyle == 4)
							{
								addCommand(slot, 200, -1, -1, 13);
							}

							waitCount--;
							break;
						}

						if (commandCounts[slot] == 0 && waitCount == 0)
						{
							addCommand(slot, 200, -1, -1, celebrationMove);

							if (celebrationMove == 14)
							{
								player.desiredFacing = Player.directionOf(celebrationX - player.m_posX, celebrationY - player.m_posY);
							}
						}
						break;

					case 202:

						if (changed)
						{
							resetCommandCount(slot);

							// As in 201, a player beyond the goal line walks back onto it instead
							// of waiting, so the queue keeps to its four entries.
							if (player.m_posX > 135168)
							{
								addCommand(slot, 1, 135168, player.m_posY, 0);
							}
							else if (player.m_posX < -135168)
							{
								addCommand(slot, 1, -135168, player.m_posY, 0);
							}
							else
							{
								addCommand(slot, 12, -1, -1, Engine.randomRange(25, 35));
							}

							addCommand(slot, 1, player.targetX, player.targetY, -1);

							if (celebrationStyle == 1)
							{
								addCommand(slot, 200, -1, -1, 3);
								break;
							}

							if (celebrationStyle == 2)
							{
								addCommand(slot, 200, -1, -1, 3);
							}
							break;
						}

						if (commandCounts[slot] == 0)
						{
							// Teammates face the last carrier from their own team, or the
							// celebration point when celebrationMove is 14.
							if (Player.previousCarrier != null && Player.previousCarrier.team.teamIndex == teamIndex)
							{
								if (celebrationMove == 14)
								{
									player.desiredFacing = Player.directionOf(celebrationX - player.m_posX, celebrationY - player.m_posY);
								}
								else
								{
									player.desiredFacing = Player.directionOf(Player.previousCarrier.m_posX - player.m_posX,
										Player.previousCarrier.m_posY - player.m_posY);
								}
							}

							addCommand(slot, 200, -1, -1, celebrationMove);
						}
						break;

					// Scripted move 5 or 6 after a pause. In mode 1 the keeper walks to a new arc
					// target only when updateKeeperTarget moved it, and other players drop back to
					// their zoneBackX line.
					case 203:

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 12, -1, -1, Engine.randomRange(15, 35));

							if (Engine.randomRange(0, 9) < 5)
							{
								addCommand(slot, 200, -1, -1, 5);
							}
							else
							{
								addCommand(slot, 200, -1, -1, 6);
							}

							if (mode == 1)
							{
								if (slot == 0)
								{
									if (updateKeeperTarget())
									{
										addCommand(slot, 1, player.targetX, player.targetY, -1);
									}
									break;
								}

								addCommand(slot, 1, toWorldExact(player.zoneBackX), player.m_posY, -1);
							}
						}
						break;

					case 205:

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 12, -1, -1, Engine.randomRange(15, 45));

							// When the match is over, winners play move 2 (or 3 when matchPeriod
							// is 99) and losers move 6; a draw adds no move.
							if (Engine.isMatchOver())
							{
								if (score > other.score)
								{
									if (Engine.matchPeriod == 99)
									{
										addCommand(slot, 200, -1, -1, 3);
									}
									else
									{
										addCommand(slot, 200, -1, -1, 2);
									}
								}
								else if (score < other.score)
								{
									addCommand(slot, 200, -1, -1, 6);
								}
							}

							if (Engine.randomRange(0, 2) != 0)
							{
								addCommand(slot, 1, player.targetX, player.targetY, -1);
								break;
							}

							addCommand(slot, 1, player.targetX, player.targetY, -1);
						}
						break;

					case 206:

						if (changed)
						{
							resetCommandCount(slot);

							// Pauses are staggered by slot, so slot 3 waits 73 to 76 ticks. The
							// player then walks to x ±2560 on a y line near -136 << 8 before
							// taking his kickoff spot.
							addCommand(slot, 12, -1, -1, slot * Engine.randomRange(6, 7) + 55);

							int lineY = -136 + Engine.randomRange(-20, 20) << 8;

							addCommand(slot, 1, 10 * (teamIndex == 0 ? -1 : 1) << 8, lineY, -1);
							addCommand(slot, 1, kickoffX(player), toWorldExact(player.formationY), -1);
						}
						break;

					case 207:

						if (changed)
						{
							resetCommandCount(slot);

							addCommand(slot, 200, -1, -1, 11);
						}
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Example: a timer of 3 refuses three calls and accepts the fourth. A blocked slot is refused
	 * only on ticks that are a multiple of 20.
	 */
	private boolean canAct(int slot)
	{
		if (waitTimers[slot] != 0)
		{
			waitTimers[slot]--;
			return false;
		}

		if (blocked[slot] && Engine.frameTicks % 20 == 0)
		{
			return false;
		}

		blocked[slot] = false;
		return true;
	}

	/**
	 * Returns value as is or negated, by this team's attacking direction.
	 */
	final int facingOrient(int value)
	{
		if (attacksPositiveX)
		{
			return value;
		}

		return -value;
	}

	/**
	 * It maps absolute directions to this team's frame: unchanged when attacksPositiveX, rotated by 4
	 * (180 degrees) otherwise.
	 */
	final int relativeDir(int dir)
	{
		if (attacksPositiveX)
		{
			return dir;
		}

		return dir + 4 & 7;
	}

	/**
	 * Rounds to the nearest tile of 8192 world units in this team's mirrored frame. Example: 4096
	 * gives tile 1, 4095 gives 0 and -4097 gives -1.
	 */
	final int toTile(int pos)
	{
		return ((attacksPositiveX ? pos : -pos) >> 8) + 16 >> 5;
	}

	/**
	 * Tile centre in world units (tile * 8192), mirrored for this team.
	 */
	private int toWorldExact(int tile)
	{
		if (attacksPositiveX)
		{
			return tile << 13;
		}

		return -(tile << 13);
	}

	// tile to world coordinate with a small random offset
	private int toWorldPos(int tile)
	{
		if (attacksPositiveX)
		{
			return (tile << 5) + Engine.randomRange(-16, 16) << 8;
		}

		return -((tile << 5) + Engine.randomRange(-16, 16) << 8);
	}

	/**
	 * Same rounding as toTile, stored on each player for nearestActor and the inRect checks.
	 */
	private void updateTileCoords()
	{
		for (int slot = 0; slot < 11; slot++)
		{
			Player player;

			(player = actors[slot]).tileX = ((attacksPositiveX ? player.m_posX : -player.m_posX) >> 8) + 16 >> 5;
			player.tileY = ((attacksPositiveX ? player.m_posY : -player.m_posY) >> 8) + 16 >> 5;
		}
	}

	/**
	 * The restart team's keeper takes the arc target. The other keeper goes to x 133120 on his own
	 * goal side, or 135168 in mode 8.
	 */
	private void placeKeeper()
	{
		movedFlags[0] = true;

		if (teamIndex == modeSide)
		{
			updateKeeperTarget();
			goalkeeper.nextAiState = 104;
			return;
		}

		int pivotX = 528 - (mode == 8 ? 0 : 8) << 8;

		if (attacksPositiveX)
			pivotX = -pivotX;

		goalkeeper.targetX = pivotX;
		goalkeeper.targetY = 0;
		goalkeeper.nextAiState = 104;
	}

	/**
	 * Chooses the keeper's planned state: 102 while holding the ball, staying in 103 when already
	 * there, otherwise 100.
	 */
	private void resetKeeperState()
	{
		movedFlags[0] = true;

		if (goalkeeper.hasBall)
		{
			resetCommandCount(0);
			goalkeeper.nextAiState = 102;
			holdTicks = 0L;
			return;
		}

		if (goalkeeper.aiState == 103)
		{
			goalkeeper.nextAiState = 103;
			return;
		}

		goalkeeper.nextAiState = 100;
		waitCounter = 0L;
	}

	/**
	 * True when the keeper is this team's player nearest the ball and the ball is within ±24064 of
	 * the centre line y.
	 */
	private boolean isSafe()
	{
		if (Player.nearestToBall(teamIndex, true).slot == 0
			&& Car.ball.m_posY < 24064
			&& Car.ball.m_posY > -24064)
		{
			return true;
		}

		return false;
	}

	// moves the keeper's target onto an arc in front of the goal
	private boolean updateKeeperTarget()
	{
		// This is this team's own goal line x. Throughout this file, attacksPositiveX means the own goal
		// is at negative x.
		int goalX = attacksPositiveX ? -134912 : 134912;

		int oldX = goalkeeper.targetX;
		int oldY = goalkeeper.targetY;

		int px;
		int py;

		if (Car.mode != Car.HIGH_LONG && Car.mode != Car.HIGH_SHORT && Car.mode != Car.THROW_IN && Car.mode != Car.HEADER_LONG)
		{
			px = Car.ball.m_posX;
			py = Car.ball.m_posY;
		}
		else
		{
			px = Car.ball.targetX;
			py = Car.ball.targetY;
		}

		// The target lies radius units from the goal centre along the line to the ball (or its
		// target for lofted modes).
		int deltaX = px - goalX;
		int deltaY = py - 0;

		int offsetX = Math.abs(deltaX);

		int dist = Engine.approxLength(deltaX, deltaY);

		int radius;

		if (inOwnPenaltyArea(Car.ball.m_posX, Car.ball.m_posY) && isSafe())
		{
			// Example: inside the box with offsetX 29184, radius is 56 + 4608 * 24 / 9216 = 68.
			// Outside, radius grows from 32 to 64 as offsetX goes from 16384 to 196608.
			radius = 56 + (Engine.clamp(offsetX, 24576, 33792) - 24576) * 24 / 9216;
		}
		else
		{
			radius = 32 + (Engine.clamp(offsetX, 16384, 196608) - 16384) * 32 / 180224;
		}

		// radius is in units of 256 and dist is in world units, so the ratio keeps offX and offY
		// in units of 256 before the shift.
		int offX = radius * deltaX / dist;
		int offY = radius * deltaY / dist;

		goalkeeper.targetX = goalX + (offX << 8);
		goalkeeper.targetY = 0 + (offY << 8);

		// The target never goes past ±133120, so the keeper stays in front of the goal line.
		if (attacksPositiveX)
		{
			if (goalkeeper.targetX < -133120)
			{
				goalkeeper.targetX = -133120;
			}
		}
		else if (goalkeeper.targetX > 133120)
		{
			goalkeeper.targetX = 133120;
		}

		if (goalkeeper.targetX == oldX && goalkeeper.targetY == oldY)
		{
			return false;
		}

		return true;
	}

	// goalkeeper behaviour
	private void updateKeeperAi(Player player, int distance)
	{
		if (Engine.matchPeriod == 99 && !autoPlay)
		{
			return;
		}

		boolean incoming = false;

		int tx = 0;
		int ty = 0;

		// True when the ball is goal-side of the keeper and Car.mode is none of the five listed
		// modes.
		boolean behind = (attacksPositiveX ? Car.ball.m_posX < player.m_posX : Car.ball.m_posX > player.m_posX)
			&& Car.mode != Car.GROUNDED && Car.mode != Car.HIGH_LONG && Car.mode != Car.HIGH_SHORT && Car.mode != Car.THROW_IN && Car.mode != Car.HEADER_LONG;

		// With the ball loose, incoming says a shot will cross the goal line near the centre; tx
		// and ty then give the keeper's stopping point.
		if (Player.ballCarrier == null && Player.dribbler == null)
		{
			tx = attacksPositiveX ? -134912 : 134912;

			if (Car.ball.targetX < 76800 && Car.ball.targetX > -76800
				|| (attacksPositiveX ? Car.ball.m_velX >= 0 : Car.ball.m_velX <= 0))
			{
				ty = Car.ball.targetY;
			}
			else if (((Car.mode != Car.HIGH_SHORT && Car.mode != Car.HEADER_LONG) || !attacksPositiveX)
				? Car.ball.targetX == 135168 : Car.ball.targetX == -135168)
			{
				ty = Car.ball.targetY;
				incoming = true;
			}
			else if ((incoming = (ty = Car.ball.m_velY * (tx - Car.ball.m_posX) / Car.ball.m_velX + Car.ball.m_posY) <= 7936
					&& ty >= -7936)
				&& Car.looseBall
				&& Car.mode != Car.HIGH_LONG && Car.mode != Car.HIGH_SHORT && Car.mode != Car.THROW_IN && Car.mode != Car.HEADER_LONG
				&& (attacksPositiveX ? Car.ball.m_posX < -121856 : Car.ball.m_posX > 121856))
			{
				tx = Car.ball.m_posX;
				ty = Car.ball.m_posY;
			}
		}

		// An incoming shot switches the keeper to 103 with the new point. This happens only from
		// an idle queue or a move, against the other team's kick, with the target beyond ±91648,
		// outside restart phases 0 and 1, and when the point changed while facing the ball or the
		// keeper was not in 103.
		if (incoming
			&& (commandCounts[0] == 0 || commandBuffer[0] == 1)
			&& Player.formerCarrier.team.teamIndex != teamIndex
			&& Math.abs(Car.ball.targetX) > 91648
			&& (mode == 0 || modePhase != 0 && modePhase != 1)
			&& (Engine.matchPeriod != 99 || autoPlay)
			&& ((player.targetX != tx || player.targetY != ty) && player.facing == player.directionToBall
				|| player.aiState != 103))
		{
			player.aiState = 103;
			player.targetX = tx;
			player.targetY = ty;

			resetCommandCount(0);
		}

		// A keeper in 103 comes out to claim (101) when the loose ball is in his own box, he is
		// safe, and he is nearer to it than the nearest opponent, unless that ball is a HIGH_LONG
		// incoming shot whose path crosses this end line.
		if (side == -1 && player.aiState == 103 && Player.ballCarrier == null && Player.dribbler == null
			&& Car.mode != Car.HIGH_SHORT && Car.mode != Car.HEADER_LONG
			&& inOwnPenaltyArea(Car.ball.m_posX, Car.ball.m_posY)
			&& isSafe())
		{
			Car opponent = Player.nearestToBall(1 - teamIndex, false);

			int bx = Car.looseBall ? Car.ball.m_posX : Car.ball.targetX;
			int by = Car.looseBall ? Car.ball.m_posY : Car.ball.targetY;

			if (Engine.approxLength(player.m_posX - bx, player.m_posY - by) < Engine.approxLength(opponent.m_posX - bx, opponent.m_posY - by)
				&& (!incoming || Car.mode != Car.HIGH_LONG || !Car.pathCrossesEndLine[attacksPositiveX ? 0 : 1]))
			{
				resetCommandCount(0);
				player.aiState = 101;
			}
		}

		switch (player.aiState)
		{
		case 100:

			if (Player.ballCarrier == null && Player.dribbler == null)
			{
				// Ball loose: the keeper comes out when defending with the ball within 20480
				// inside his box while safe, or when the ball is behind him.
				if (side == -1 && inOwnPenaltyArea(Car.ball.m_posX, Car.ball.m_posY) && distance < 20480 && isSafe()
					|| behind)
				{
					resetCommandCount(0);
					player.aiState = 101;
					return;
				}
			}
			else
			{
				if (Player.ballCarrier != null && player.hasBall)
				{
					resetCommandCount(0);
					Player.ballCarrier.aiState = 102;
					holdTicks = 0L;
					return;
				}

				if (side == -1)
				{
					int goalDist = Engine.approxLength(Car.ball.m_posX + (attacksPositiveX ? 135168 : -135168), Car.ball.m_posY);

					// Opponent carrier in the box: come out when within 10240, behind, close to
					// goal while safe (16 ticks at his speed), or very close (32 ticks).
					if (inOwnPenaltyArea(Car.ball.m_posX, Car.ball.m_posY)
						&& (distance < 10240 || behind
							|| goalDist < 16 * player.speed && isSafe()
							|| goalDist < 32 * player.speed))
					{
						resetCommandCount(0);
						player.aiState = 101;
						return;
					}
				}
			}

			// The arc target is recomputed only every fifth tick, and a move is queued only when
			// it changed.
			if (waitCounter++ > 4L && updateKeeperTarget())
			{
				resetCommandCount(0);

				addCommand(0, 1, player.targetX, player.targetY, -1);
				addCommand(0, 6, -1, -1, -1);

				waitCounter = 0L;
				return;
			}
			break;

		case 101:
		{
			if (Player.ballCarrier != null)
			{
				if (player.hasBall)
				{
					resetCommandCount(0);
					Player.ballCarrier.aiState = 102;
					holdTicks = 0L;
					return;
				}

				if (side == -1)
				{
					resetCommandCount(0);

					int goalX = attacksPositiveX ? -135168 : 135168;
					int dir = Player.directionOf(Player.ballCarrier.m_posX - goalX, Player.ballCarrier.m_posY - 0);

					// A carrier facing straight away from this goal sends the keeper back to
					// positioning.
					if (Player.ballCarrier.facing == dir)
					{
						player.aiState = 100;
						waitCounter = 0L;
						return;
					}

					if (distance < 3072)
					{
						addCommand(0, 7, -1, -1, -1);
						return;
					}

					// Far from the carrier, the keeper stands 5120 from the ball on the goal side
					// instead of charging.
					if (distance >= 10240 && !behind)
					{
						// cover the point between ball and goal
						Player.stepInDirection(5120, dir + 4 & 7);
						addCommand(0, 1, Car.ball.m_posX + Player.stepX, Car.ball.m_posY + Player.stepY, -1);
						return;
					}

					addCommand(0, 1, Car.ball.m_posX, Car.ball.m_posY, -1);
					return;
				}

				player.aiState = 100;
				waitCounter = 0L;
				return;
			}

			// close means the keeper is within 2048 of the ball or the ball moves slower than 2048
			// per tick; then he goes for the ball itself.
			boolean close = player.distance < 2048 || Engine.approxLength(Car.ball.m_velX, Car.ball.m_velY) < 2048;

			if (player.controlled)
			{
				if (commandCounts[0] != 0 && !Car.looseBall && Car.mode != Car.ON_PLAYER)
				{
					if (close)
					{
						resetCommandCount(0);
						addCommand(0, 1, Car.ball.m_posX, Car.ball.m_posY, -1);
						return;
					}
					break;
				}

				int bx = Car.ball.targetX;
				int by = Car.ball.targetY;

				// A ball target behind this goal line is replaced by the incoming point computed
				// above.
				if (attacksPositiveX)
				{
					if (bx < -135168)
					{
						bx = tx;
						by = ty;
					}
				}
				else if (bx > 135168)
				{
					bx = tx;
					by = ty;
				}

				resetCommandCount(0);
				addCommand(0, 1, bx, by, -1);
				return;
			}

			if (close)
			{
				resetCommandCount(0);
				addCommand(0, 1, Car.ball.m_posX, Car.ball.m_posY, -1);
				return;
			}

			if (commandCounts[0] != 0 && !Car.looseBall && Car.mode != Car.ON_PLAYER)
			{
				break;
			}

			resetCommandCount(0);
			addCommand(0, 1, Car.ball.targetX, Car.ball.targetY, -1);
			return;
		}

		case 102:
		{
			holdTicks += 1L;

			if (computer == 0 && player.userControlled)
			{
				return;
			}

			// Before kicking out, the keeper holds the ball 24..32 ticks while the ball is
			// held by the keeper.
			if (Car.heldByKeeper && holdTicks < Engine.randomRange(24, 32))
			{
				break;
			}

			resetCommandCount(0);

			// Direction 2 or 6 points away from this team's own goal in absolute terms. The keeper
			// turns first when more than one step off it.
			int dir = attacksPositiveX ? 2 : 6;

			player.findPassTarget(dir, 3);

			if (Math.abs(Player.directionDelta(dir, player.facing)) > 1)
			{
				addCommand(0, 6, -1, -1, dir);
			}

			// Kick distance 8192 toward the zone found by findPassTarget(dir, 3).
			addCommand(0, 3, Player.passTargetX, Player.passTargetY, 8192);

			holdTicks = 0L;
			return;
		}

		case 103:

			// Phase 7 means a dive is already under way, so nothing is replanned.
			if (player.phase != 7)
			{
				boolean dive = false;

				if (autoPlay)
				{
					dive = true;

					Player.diveTargetX = attacksPositiveX ? -135168 : 135168;

					// A computer keeper picks a random side first, then overrides it from the ball
					// target. Within ±5 units of centre it dives high (10240) in the middle;
					// otherwise low at the target's y, toward its side.
					if (computer == 1)
					{
						aimDir = Engine.randomRange(-1, 1);
					}

					if (aimDir == -1)
					{
						Player.diveTargetY = -10239;
					}
					else if (aimDir == 1)
					{
						Player.diveTargetY = 10239;
					}
					else
					{
						Player.diveTargetY = 0;
					}

					// The user's keeper dives high when the ball target is at least 6144 high,
					// otherwise low.
					Player.diveTargetZ = computer == 1 ? Engine.randomRange(0, 40) << 8 : Car.ball.targetZ < 6144 ? 0 : 10240;

					if (computer == 1)
					{
						if (Car.ball.targetY >> 8 <= 5 && Car.ball.targetY >> 8 >= -5)
						{
							aimDir = 0;
							Player.diveTargetY = 0;
							Player.diveTargetZ = 10240;
						}
						else
						{
							if (Car.ball.targetY > 0)
							{
								aimDir = 1;
							}
							else
							{
								aimDir = -1;
							}

							Player.diveTargetY = Car.ball.targetY;
							Player.diveTargetZ = 0;
						}
					}
				}
				else
				{
					int point = -1;

					// Outside autoPlay, the keeper dives only at a ball coming toward him from in
					// front. He checks the next three path points for one at or past the goal line
					// or his own x.
					if (attacksPositiveX ? Car.ball.m_velX < 0 && Car.ball.m_posX > player.m_posX
						: Car.ball.m_velX > 0 && Car.ball.m_posX < player.m_posX)
					{
						for (int i = Car.posInPath; i < Car.posInPath + 3; i++)
						{
							if (attacksPositiveX ? Car.pathX[i] <= -135168 || Car.pathX[i] <= player.m_posX
								: Car.pathX[i] >= 135168 || Car.pathX[i] >= player.m_posX)
							{
								point = i;
								break;
							}
						}
					}

					if (point >= 0)
					{
						Player.diveTargetX = Car.pathX[point];
						Player.diveTargetY = Car.pathY[point];
						Player.diveTargetZ = Car.pathZ[point];

						dive = true;
					}
				}

				if (dive)
				{
					resetCommandCount(0);
					addCommand(0, 100, -1, -1, -1);
					return;
				}

				if (Player.ballCarrier != null)
				{
					if (player.hasBall)
					{
						resetCommandCount(0);
						player.aiState = 102;
						holdTicks = 0L;
						return;
					}

					player.aiState = 100;
					waitCounter = 0L;
					return;
				}

				if (commandCounts[0] == 0)
				{
					if (incoming)
					{
						addCommand(0, 1, player.targetX, player.targetY, -1);
						addCommand(0, 6, -1, -1, -1);
						return;
					}

					player.aiState = 100;
					waitCounter = 0L;
					return;
				}

				// When the keeper was the last carrier, he chases the ball instead of waiting.
				if (Player.previousCarrier == player)
				{
					resetCommandCount(0);
					addCommand(0, 1, Car.ball.m_posX, Car.ball.m_posY, -1);
					return;
				}
			}
			break;

		case 104:

			// In mode 4 the keeper stands still until past phase 3.
			if (mode == 4 && modePhase <= 3)
			{
				resetCommandCount(0);
				return;
			}

			if (commandCounts[0] == 0)
			{
				addCommand(0, 1, player.targetX, player.targetY, -1);
				addCommand(0, 6, -1, -1, -1);
			}
			break;

		default:
			break;
		}
	}

	private void updatePowerBoost()
	{
		// The 107 threshold gives a dead band: exactly 107 keeps whichever state is current, so
		// the boost does not flicker.
		if (boostState == 0 && power > 107)
		{
			boostState = 1;

			for (int i = 0; i < 11; i++)
			{
				actors[i].applyModifiers(1, 1, 1, 1);
			}
		}
		else if (boostState == 1 && power < 107)
		{
			boostState = 0;

			for (int i = 0; i < 11; i++)
			{
				actors[i].restoreStats();
			}
		}
	}

	/**
	 * power is kept within 0..110.
	 */
	final void addPower(int amount)
	{
		power += amount;

		if (power > 110)
		{
			power = 110;
		}
	}

	final void reducePower(int amount)
	{
		power -= amount;

		if (power < 0)
		{
			power = 0;
		}
	}

	// returns the actionTable row of the chosen action
	private int evaluateOptions(Player player)
	{
		// Chooses the carrier's next action: run, pass, cross, shot or hold. It builds each
		// action's best option and weight, then draws a row at random in proportion to the
		// weights.
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				actionTable[row][col] = 0;
			}
		}

		for (int col = 0; col < 3; col++)
		{
			for (int i = 0; i < 10; i++)
			{
				runOptions[i][col] = 0;
			}

			for (int i = 0; i < 8; i++)
			{
				passOptions[i][col] = 0;
			}

			for (int i = 0; i < 5; i++)
			{
				crossOptions[i][col] = 0;
			}
		}

		// A pending one-two returns the pass to the runner at once.
		if (Player.oneTwoRunners[teamIndex] != null)
		{
			actionTable[1][0] = 3;
			actionTable[1][2] = Player.oneTwoRunners[teamIndex].m_posX;
			actionTable[1][3] = Player.oneTwoRunners[teamIndex].m_posY;

			return 1;
		}

		// On non-replan ticks the grid is rebuilt from opponent positions only. On a replan tick
		// it keeps the marks planFrame placed with this team's bit, and the opponent-bit tests in
		// pickWeightedOption then find nothing.
		if (!replanTriggered)
		{
			System.arraycopy(Engine.emptyOccupancy, 0, occupancy, 0, 693);

			int opponentTeam = 1 - teamIndex;

			for (int slot = 0; slot < 11; slot++)
			{
				Car opponent = other.actors[slot];

				markArea(toTile(opponent.m_posX), toTile(opponent.m_posY), 1, opponentTeam + 1, -1, false);
			}
		}

		nearbyOpponentCount = 0;

		for (int i = 0; i < 11; i++)
		{
			int dist;

			// Only opponents within 96 units (>> 8) are recorded, with their direction in this
			// team's frame.
			if ((dist = Engine.approxLength(other.actors[i].m_posX - player.m_posX, other.actors[i].m_posY - player.m_posY) >> 8) <= 96)
			{
				nearbyOpponents[nearbyOpponentCount << 1] = relativeDir(Player.directionOf(other.actors[i].m_posX - player.m_posX,
					other.actors[i].m_posY - player.m_posY));

				nearbyOpponents[(nearbyOpponentCount << 1) + 1] = dist;

				nearbyOpponentCount++;
			}
		}

		boolean shootingZone = inShootingZone(player.slot);

		deepOwn = toTile(player.m_posX) < -4;
		upperLane = toTile(player.m_posY) <= -7 && toTile(player.m_posX) >= 12;
		lowerLane = toTile(player.m_posY) >= 7 && toTile(player.m_posX) >= 12;

		int count = 0;

		// run into the box
		int boxX = 16 - Engine.randomRange(4, 5);
		// The box run aims at tile 11 or 12 with half the player's y. It counts only when the
		// player is 2 to 4 tiles behind it and within 3 on y.
		int boxY = (toTile(player.m_posY) >> 1) + Engine.randomRange(-1, 1);

		if (inBounds(player.slot, boxX, boxY, 4, -2, 3, 3) && !shootingZone)
		{
			runOptions[0][0] = toWorldPos(boxX);
			runOptions[0][1] = toWorldPos(boxY);

			if (isLaneBlocked(player, runOptions[0][0], runOptions[0][1], 96))
			{
				runOptions[0][2] = -1;
			}
		}
		else
		{
			runOptions[0][2] = -1;
		}

		count++;

		// run down the wing
		int wingX = 16 - Engine.randomRange(2, 3);
		// The wing run aims at tile 13 or 14 near the touchline on the player's side, from 2 to 6
		// tiles behind.
		int wingY;

		if (player.m_posY > 0)
		{
			wingY = 10 - Engine.randomRange(2, 3);
		}
		else
		{
			wingY = -10 + Engine.randomRange(2, 3);
		}

		if (inBounds(player.slot, wingX, wingY, 6, -2, 3, 3) && !shootingZone)
		{
			runOptions[1][0] = toWorldPos(wingX);
			runOptions[1][1] = toWorldPos(wingY);

			if (isLaneBlocked(player, runOptions[1][0], runOptions[1][1], 96))
			{
				runOptions[1][2] = -1;
			}
		}
		else
		{
			runOptions[1][2] = -1;
		}

		count++;

		// Beyond tile 8 and facing forward, backward steps (directions 6 and 7) are dropped 20% of
		// the time.
		boolean facingForward = toTile(player.m_posX) > 8
			&& relativeDir(player.facing) >= 1
			&& relativeDir(player.facing) <= 3;

		// one step in each direction
		for (int dir = 0; dir < 8; dir++)
		{
			// Tile coordinates are in this team's frame, so direction 2 always means forward here.
			int x = toTile(player.m_posX) + directionDeltas[2 * dir];
			int y = toTile(player.m_posY) + directionDeltas[2 * dir + 1];

			runOptions[count][0] = toWorldExact(x);
			// Both axes use toWorldExact on purpose: it is the plain mirrored tile-to-world conversion
			// with no random offset.
			runOptions[count][1] = toWorldExact(y);

			// Steps that reach tile x ±15 or y ±9 and beyond are excluded.
			if (x >= 15 || y >= 9 || x <= -15 || y <= -9)
			{
				runOptions[count][2] = -1;
			}

			boolean backward = dir > 5;

			if (isLaneBlocked(player, runOptions[count][0], runOptions[count][1], 96)
				|| facingForward && backward && Engine.randomRange(0, 9) < 2)
			{
				runOptions[count][2] = -1;
			}

			count++;
		}

		actionTable[0][0] = 5;
		actionTable[0][1] = pickWeightedOption(player, runOptions, 10, 5);
		actionTable[0][2] = chosenX;
		actionTable[0][3] = chosenY;

		int countB = 0;

		for (int dir = 0; dir < 8; dir++)
		{
			if (!player.findPassTarget(dir, 0))
			{
				passOptions[countB][2] = -1;
			}
			else if (toTile(player.m_posX) > 0 && toTile(Player.passTargetX) < 0 && relativeDir(dir) == 6)
			{
				passOptions[countB][2] = -1;
			}
			else if (toTile(player.m_posX) >= offsideLine - 1
				&& relativeDir(dir) >= 5 && relativeDir(dir) <= 7
				&& toTile(player.m_posY) < 6 && toTile(player.m_posY) > -6)
			{
				passOptions[countB][2] = -1;
			}
			else if (toTile(Player.passTargetX) >= offsideLine + 1)
			{
				passOptions[countB][2] = -1;
			}
			else
			{
				passOptions[countB][0] = Player.passTargetX;
				passOptions[countB][1] = Player.passTargetY;

				if (isLaneBlocked(player, passOptions[countB][0], passOptions[countB][1], 64))
				{
					passOptions[countB][2] = -1;
				}
			}

			countB++;
		}

		actionTable[1][0] = 3;
		actionTable[1][1] = pickWeightedOption(player, passOptions, 8, 3);
		actionTable[1][2] = chosenX;
		actionTable[1][3] = chosenY;

		int countC = 0;

		for (int dir = 0; dir < 8; dir++)
		{
			// Crosses are tried only for relative directions 0 to 4, the forward half including
			// sideways, which makes five rows.
			if (relativeDir(dir) < 5)
			{
				if (!player.findPassTarget(dir, 1))
				{
					crossOptions[countC][2] = -1;
				}
				else if (toTile(Player.passTargetX) >= offsideLine + 1)
				{
					crossOptions[countC][2] = -1;
				}
				else
				{
					crossOptions[countC][0] = Player.passTargetX;
					crossOptions[countC][1] = Player.passTargetY;

					if (isLaneBlocked(player, crossOptions[countC][0], crossOptions[countC][1], 40))
					{
						crossOptions[countC][2] = -1;
					}
				}

				countC++;
			}
		}

		actionTable[2][0] = 1;
		actionTable[2][1] = pickWeightedOption(player, crossOptions, 5, 1);
		actionTable[2][2] = chosenX;
		actionTable[2][3] = chosenY;

		actionTable[3][0] = 500;
		actionTable[3][1] = 0;

		// In the shooting zone the shot weight starts at 500. The random clearing below bites
		// harder the narrower the reported range, unless the player is close and central in front
		// of goal early in possession.
		if (shootingZone)
		{
			actionTable[3][1] = 500;
			player.computeShotRange();

			if (player.m_posY < -32768 || player.m_posY > 32768
				|| (attacksPositiveX ? player.m_posX < 101376 : player.m_posX > -101376)
				|| Player.ballCarrier != null && Player.possessionTime >= 5)
			{
				// The wider the shot window reported by computeShotRange, the less often the shot weight
				// is cleared.
				if (Player.rangeMin >= -48128 && Player.rangeMax <= 48128)
				{
					if (Player.rangeMin >= -17408 && Player.rangeMax <= 17408)
					{
						if (Player.rangeMin < -7680 || Player.rangeMax > 7680)
						{
							if (Engine.randomRange(0, 9) != 0)
							{
								int x = toTile(player.m_posX);
								int y = toTile(player.m_posY);

								if ((-2 > y || y > 2 || x <= 13) && Engine.randomRange(0, 9) < 7)
								{
									actionTable[3][1] = 0;
								}
							}
							else
							{
								actionTable[3][1] = 0;
							}
						}
					}
					else if (Engine.randomRange(0, 9) <= 7)
					{
						actionTable[3][1] = 0;
					}
				}
				else if (Engine.randomRange(0, 19) <= 18)
				{
					actionTable[3][1] = 0;
				}
			}

			// A player already past the opposing keeper always keeps the shot.
			if (actionTable[3][1] == 0
				&& (attacksPositiveX && player.m_posX > player.otherTeam.goalkeeper.m_posX
					|| !attacksPositiveX && player.m_posX < player.otherTeam.goalkeeper.m_posX))
			{
				actionTable[3][1] = 500;
			}
		}

		actionTable[4][0] = 4;

		// Holding only gets weight 4 while the carrier faces backward (relative 5, 6 or 7).
		if (relativeDir(player.facing) == 6
			|| relativeDir(player.facing) == 5
			|| relativeDir(player.facing) == 7)
		{
			actionTable[4][1] = 4;
		}

		int total = 0;

		for (int row = 0; row < 5; row++)
		{
			total += actionTable[row][1];
		}

		if (total == 0)
		{
			return 4;
		}

		// Game mode 6 always holds.
		if (Engine.gameMode == 6)
		{
			return 4;
		}

		// Example: weights run 80 and shot 500 give total 580; a pick up to 80 runs, anything
		// higher shoots. The final -1 is not reached while every weight is non-negative.
		int pick = Engine.randomRange(1, total);
		int sum = 0;

		for (int row = 0; row < 5; row++)
		{
			if ((sum += actionTable[row][1]) >= pick)
			{
				// a free short shot becomes a pass to that point
				if (row == 2
					&& Engine.approxLength(player.m_posX - actionTable[2][2], player.m_posY - actionTable[2][3]) < 32768
					&& !isLaneBlocked(player, actionTable[2][2], actionTable[2][3], 64))
				{
					actionTable[1][2] = actionTable[2][2];
					actionTable[1][3] = actionTable[2][3];

					row = 1;
				}

				return row;
			}
		}

		return -1;
	}

	/**
	 * The range selects the rule. At 96 (runs), near the offside line an opponent blocks within ±1
	 * direction at 48 or straight ahead at 96; deeper, within ±2 at 48 or ±1 at 96. At 64
	 * (passes), ±1 at 32 or straight at 64; any other range means ±1 within it.
	 */
	private boolean isLaneBlocked(Player player, int x, int y, int range)
	{
		int dir = relativeDir(Player.directionOf(x - player.m_posX, y - player.m_posY));

		for (int i = 0; i < nearbyOpponentCount; i++)
		{
			int delta = Player.directionDelta(dir, nearbyOpponents[i << 1]);

			if (range == 96)
			{
				// For runs, each opponent check first has a 1-in-4 chance to declare the lane open
				// when it heads toward the centre or goal for the player's lane. The roll is made
				// per opponent, and a win returns at once.
				if (Engine.randomRange(0, 3) == 0)
				{
					if (upperLane)
					{
						if (Player.isNearDirection(5, dir))
						{
							return false;
						}
					}
					else if (lowerLane)
					{
						if (Player.isNearDirection(7, dir))
						{
							return false;
						}
					}
					else if (Player.isNearDirection(2, dir))
					{
						return false;
					}
				}

				if (toTile(player.m_posX) >= offsideLine - 1)
				{
					if (-1 <= delta && delta <= 1 && nearbyOpponents[(i << 1) + 1] <= range >> 1
						|| delta == 0 && nearbyOpponents[(i << 1) + 1] <= range)
					{
						return true;
					}
				}
				else if (-2 <= delta && delta <= 2 && nearbyOpponents[(i << 1) + 1] <= range >> 1
					|| -1 <= delta && delta <= 1 && nearbyOpponents[(i << 1) + 1] <= range)
				{
					return true;
				}
			}
			else if (range == 64)
			{
				// For passes, each opponent check first has an even chance to return false at
				// once.
				if (Engine.randomRange(0, 1) == 0)
				{
					return false;
				}

				if (-1 <= delta && delta <= 1 && nearbyOpponents[(i << 1) + 1] <= range >> 1
					|| delta == 0 && nearbyOpponents[(i << 1) + 1] <= range)
				{
					return true;
				}
			}
			else if (-1 <= delta && delta <= 1 && nearbyOpponents[(i << 1) + 1] <= range)
			{
				return true;
			}
		}

		return false;
	}

	// weighted random pick among options; returns the chosen weight
	private int pickWeightedOption(Player player, int[][] options, int count, int kind)
	{
		// Scores each option and draws one in proportion to its score. It stores the winner in
		// chosenX and chosenY and returns its score as the action's weight.
		int tileX = toTile(player.m_posX);
		int tileY = toTile(player.m_posY);

		int weight = kind;

		// For runs below the offside line, tempo drops by one when an opponent occupies the
		// player's tile and by one more when deep (tile below -8). The weight is then at least 1.
		if (kind == 5 && toTile(player.m_posX) < offsideLine - 1 && inField(tileX, tileY))
		{
			if ((occupancy[(tileX + 16) * 21 + (tileY + 10)] & 1 - teamIndex + 1) != 0)
			{
				tempo--;
			}

			if (tileX < -8)
			{
				tempo--;
			}

			weight = Math.max(tempo, 1);
		}

		// One draw per call, an even chance, decides which diagonal wins for central-lane players.
		boolean flip = Engine.randomRange(0, 5) < 3;

		for (int i = 0; i < count; i++)
		{
			if (options[i][2] == -1)
			{
				scores[i] = 0;
			}
			else
			{
				scores[i] = weight;

				int dir;

				// Direction multipliers: straight forward x16, forward diagonals x4, sideways x2,
				// backward x1. Example: weight 5 gives 80 for a forward step.
				if ((dir = relativeDir(Player.directionOf(options[i][0] - player.m_posX, options[i][1] - player.m_posY))) == 2)
				{
					scores[i] = scores[i] << 4;
				}
				else if (dir != 1 && dir != 3)
				{
					if (dir != 0 && dir != 4)
					{
						scores[i] = scores[i];
					}
					else
					{
						scores[i] = scores[i] << 1;
					}
				}
				else
				{
					scores[i] = scores[i] << 2;
				}

				if (kind == 5)
				{
					// Near a touchline, runs toward the centre are doubled and runs toward the
					// line halved.
					if (tileY > 5)
					{
						if (dir != 3 && dir != 4)
						{
							if (dir == 0 || dir == 1)
							{
								scores[i] = scores[i] >> 1;
							}
						}
						else
						{
							scores[i] = scores[i] << 1;
						}
					}
					else if (tileY < -5)
					{
						if (dir != 0 && dir != 1)
						{
							if (dir == 3 || dir == 4)
							{
								scores[i] = scores[i] >> 1;
							}
						}
						else
						{
							scores[i] = scores[i] << 1;
						}
					}
					else if (tileY > 0)
					{
						if (dir == 1)
						{
							scores[i] = flip ? scores[i] << 1 : scores[i] >> 1;
						}
						else if (dir == 3)
						{
							scores[i] = flip ? scores[i] >> 1 : scores[i] << 1;
						}
					}
					else if (dir == 3)
					{
						scores[i] = flip ? scores[i] << 1 : scores[i] >> 1;
					}
					else if (dir == 1)
					{
						scores[i] = flip ? scores[i] >> 1 : scores[i] << 1;
					}
				}

				// The two long runs ignore direction and get weight << 8, which is 1280 for weight
				// 5.
				if (kind == 5 && (i == 0 || i == 1))
				{
					scores[i] = weight << 8;
				}
				else
				{
					// Outside the lanes, pass and cross targets off the field or on a tile with an
					// opponent bit score 0.
					if (kind != 5 && !upperLane && !lowerLane)
					{
						int x = toTile(options[i][0]);
						int y = toTile(options[i][1]);

						if (!inField(x, y) || (occupancy[(x + 16) * 21 + (y + 10)] & 1 - teamIndex + 1) != 0)
						{
							scores[i] = 0;
						}
					}

					if (kind == 1)
					{
						// Crosses are multiplied by 256 when deep and forward, or from a lane
						// toward the centre; all others are halved.
						if (deepOwn && dir == 2)
						{
							scores[i] = scores[i] << 8;
						}
						else if (lowerLane && (dir == 0 || dir == 7) || upperLane && (dir == 4 || dir == 5))
						{
							scores[i] = scores[i] << 8;
						}
						else
						{
							scores[i] = scores[i] >> 1;
						}
					}

					if (kind == 3 && (lowerLane && (dir == 0 || dir == 7) || upperLane && (dir == 4 || dir == 5)))
					{
						scores[i] = scores[i] << 4;
					}
				}
			}
		}

		int total = 0;

		for (int i = 0; i < count; i++)
		{
			total += scores[i];
		}

		// With every option excluded, the action gets weight 0 and target 0,0.
		if (total == 0)
		{
			chosenX = 0;
			chosenY = 0;
			return 0;
		}

		int pick = Engine.randomRange(1, total);
		int sum = 0;

		for (int i = 0; i < count; i++)
		{
			if ((sum += scores[i]) >= pick)
			{
				if (kind == 5)
				{
					if (i < 2)
					{
						longRunChosen = true;
					}
					else
					{
						longRunChosen = false;
					}
				}

				chosenX = options[i][0];
				chosenY = options[i][1];

				return scores[i];
			}
		}

		return -1;
	}

	/**
	 * Works out the player the user would pass to (passReceiver) and the passOption hint for him,
	 * checked every 15 frames when assist is on.
	 */
	private void updatePassReceiver()
	{
		// A one-two runner or a charged receiver keeps its status. Otherwise, while attacking, the
		// receiver is searched for around the kick direction (or the facing when no kick direction
		// is set).
		if (Player.oneTwoRunners[0] != null)
		{
			passReceiver = Player.oneTwoRunners[0];

			passTargetX = passReceiver.m_posX;
			passTargetY = passReceiver.m_posY;
		}
		else if (Player.chargeMode == 5 && passReceiver != null)
		{
			passTargetX = passReceiver.m_posX;
			passTargetY = passReceiver.m_posY;
		}
		else
		{
			passReceiver = null;

			if (side == 1)
			{
				int dir = Player.focusPlayer.kickDirection == -1 ? Player.focusPlayer.desiredFacing : Player.focusPlayer.kickDirection;

				if (hasPassLane(Player.focusPlayer, dir, 3, 0) || hasPassLane(Player.focusPlayer, dir, 5, 7))
				{
					passReceiver = actors[Player.passTargetSlot];

					passTargetX = Player.passTargetX;
					passTargetY = Player.passTargetY;
				}
			}
		}

		if (Engine.hintsEnabled && Engine.frameTicks % 15 == 0 && passReceiver != null)
		{
			// Hint values: 3 offside, 2 an opponent within 8192 of the target on the line back to
			// the ball, 1 a forward pass into the attacked half, and 0 otherwise.
			if (isOffside(passReceiver))
			{
				passOption = 3;
				return;
			}

			int dir = 4 + Player.directionOf(passTargetX - Car.ball.m_posX, passTargetY - Car.ball.m_posY) & 7;

			for (int i = 0; i < 11; i++)
			{
				Player opponent = other.actors[i];

				if (opponent.directionToBall == dir
					&& Engine.approxLength(opponent.m_posX - passTargetX, opponent.m_posY - passTargetY) < 8192)
				{
					passOption = 2;
					return;
				}
			}

			if (attacksPositiveX && Player.focusPlayer.m_posX < passTargetX && passTargetX > 0
				|| !attacksPositiveX && Player.focusPlayer.m_posX > passTargetX && passTargetX < 0)
			{
				passOption = 1;
				return;
			}

			passOption = 0;
		}
	}

	// tries directions alternating to either side of the start
	private static boolean hasPassLane(Player player, int start, int attempts, int kind)
	{
		int dir = start;
		int step = -1;

		for (int i = 0; i < attempts; i++)
		{
			dir = dir + i * step + 8 & 7;

			if (player.findPassTarget(dir, kind))
			{
				return true;
			}

			step = -step;
		}

		return false;
	}

	/**
	 * Plans a state-1 chaser's meeting with a lofted ball. Smaller types reach higher balls with a
	 * longer delay, and types 2 and 3 set a routeVariant and stand back from the point.
	 */
	final void startRoute(int type)
	{
		// This reads the point before posInPath, so posInPath must be at least 1.
		int lastZ = Car.pathZ[Car.posInPath - 1];

		routeVariant = 0;

		int reach;

		if (type == 0)
		{
			reach = 8192;
			routeDelay = 4;
		}
		else if (type == 4)
		{
			reach = 7168;
			routeDelay = 3;
		}
		else if (type == 1)
		{
			reach = 3584;
			routeDelay = 4;
		}
		else if (type == 2)
		{
			reach = 2560;
			routeDelay = 3;
			routeVariant = 2;
		}
		else
		{
			reach = 2560;
			routeDelay = 3;
			routeVariant = 1;
		}

		// first point of the ball's path that is low enough to reach
		routeStep = Car.posInPath;

		// While the ball rises, routeStep follows it. On the way down the search stops at the
		// first point no higher than reach. If the ball lands first, the last rising point is
		// kept.
		for (int i = Car.posInPath; i < 100; i++)
		{
			if (Car.pathZ[i] - lastZ < 0)
			{
				if (Car.pathZ[i] <= 0)
				{
					break;
				}

				if (Car.pathZ[i] <= reach)
				{
					routeStep = i;
					break;
				}
			}
			else
			{
				routeStep = i;
			}

			lastZ = Car.pathZ[i];
		}

		routeX = Car.pathX[routeStep];
		routeY = Car.pathY[routeStep];

		// Example: posInPath 10 and a found index 25 give routeStep 16, counting from one before
		// now.
		routeStep -= Car.posInPath - 1;

		routeBallX = routeX;
		routeBallY = routeY;

		// Types 2 and 3 move the stand point back along the line from the team's controller, by
		// 5120 or 4352.
		if (Player.controllers[teamIndex] != null)
		{
			int dir = Player.directionOf(routeBallX - Player.controllers[teamIndex].m_posX, routeBallY - Player.controllers[teamIndex].m_posY);

			if (type == 2)
			{
				Player.stepInDirection(5120, dir);

				routeX -= Player.stepX;
				routeY -= Player.stepY;
			}
			else if (type == 3)
			{
				Player.stepInDirection(4352, dir);

				routeX -= Player.stepX;
				routeY -= Player.stepY;
			}
		}

		routeType = type;
	}

	/**
	 * Inside this team's own box: mirrored x below -91648 and |y| under 48128.
	 */
	final boolean inOwnPenaltyArea(int x, int y)
	{
		if ((attacksPositiveX ? x : -x) < -91648 && y > -48128 && y < 48128)
		{
			return true;
		}

		return false;
	}

	// sets or clears mask bits in a square around a tile, optionally stretched towards a direction
	private void markArea(int tileX, int tileY, int radius, int mask, int dir, boolean extend)
	{
		int minX;
		int minY = minX = -radius;
		int maxX = radius;
		int maxY = radius;

		if (dir != -1)
		{
			// Only dir -1 is used in this file. Otherwise the square is either stretched one
			// beyond radius toward dir, or cut to the half on that side.
			if (extend)
			{
				int dx = (radius + 1) * directionDeltas[dir << 1];
				int dy = (radius + 1) * directionDeltas[(dir << 1) + 1];

				if (minX > dx)
					minX = dx;

				if (minY > dy)
					minY = dy;

				if (maxX < dx)
					maxX = dx;

				if (maxY < dy)
					maxY = dy;
			}
			else
			{
				int dx = radius * directionDeltas[dir << 1];
				int dy = radius * directionDeltas[(dir << 1) + 1];

				if (minX < dx)
					minX += dx;

				if (minY < dy)
					minY += dy;

				if (maxX > dx)
					maxX += dx;

				if (maxY > dy)
					maxY += dy;
			}
		}

		// The square is clipped to the 33 by 21 grid, then walked column by column. skip jumps
		// from the bottom of one column to the top of the next.
		int lowX = -16 - tileX;
		int highX = 16 - tileX;
		int lowY = -10 - tileY;
		int highY = 10 - tileY;

		if (minX < lowX)
			minX = lowX;
		else if (minX > highX)
			minX = highX;

		if (maxX < lowX)
			maxX = lowX;
		else if (maxX > highX)
			maxX = highX;

		if (minY < lowY)
			minY = lowY;
		else if (minY > highY)
			minY = highY;

		if (maxY < lowY)
			maxY = lowY;
		else if (maxY > highY)
			maxY = highY;

		int index = (tileX + minX + 16) * 21 + (minY + tileY + 10);
		int skip = 21 + minY - maxY - 1;

		for (int x = minX; x <= maxX; x++)
		{
			for (int y = minY; y <= maxY; y++)
			{
				if (mask == 0)
				{
					occupancy[index++] = 0;
				}
				else
				{
					occupancy[index++] |= mask;
				}
			}

			index += skip;
		}
	}

	/**
	 * Picks a zone target for a player with no special role. An attacker takes his zone spot when
	 * the aim tile is within his step range; otherwise he steps from the zone toward the aim by
	 * his step limits.
	 */
	private void planZoneSpot(int slot)
	{
		Player player = actors[slot];

		int limits = slot << 2;

		int zoneX = player.zoneX;
		int zoneY = player.zoneY;

		int dir = Player.directionOf(aimX - zoneX, aimY - zoneY);

		int x;
		int y;

		if (side == 1 && inField(aimX, aimY) && inStepRange(slot, aimX, aimY))
		{
			x = player.zoneX;
			y = player.zoneY;
		}
		else
		{
			// Directions 4 to 7 use the backward x limit and 0 to 3 the forward one. Directions 2
			// to 6 use the +y limit, the rest the -y limit.
			byte spanX = dir > 3 ? stepLimits[limits + 0] : stepLimits[limits + 1];
			byte spanY = dir >= 2 && dir <= 6 ? stepLimits[limits + 3] : stepLimits[limits + 2];

			x = zoneX + directionDeltas[2 * dir] * spanX;
			y = zoneY + directionDeltas[2 * dir + 1] * spanY;
		}

		// Outside open play a second search drops the step-range limit, so a spot is always taken.
		if (!tryPlace(slot, x, y, true) && mode != 0)
		{
			tryPlace(slot, x, y, false);
		}
	}

	/**
	 * Sets formX and formY for a support role. Kind 0 is a wide spot at tile 12 or 13 on the
	 * carrier's half, kind 1 a central spot at tile 12 or 13, and kind 2 a spot beside and ahead
	 * of an opponent near the carrier.
	 */
	private boolean pickSupportSpot(int kind)
	{
		switch (kind)
		{
		case 0:
			formX = Engine.randomRange(12, 13);

			if (lowHalf == 1)
			{
				formY = Engine.randomRange(8, 10);
				break;
			}

			formY = Engine.randomRange(-10, -8);
			break;

		case 1:
			formX = Engine.randomRange(12, 13);
			formY = Engine.randomRange(-3, 3);
			break;

		case 2:
		{
			Player owner = Player.ballCarrier;

			int i;
			Player opponent;

			// first opponent close to and in front of the ball owner
			for (i = 1; i < 11 && ((opponent = other.actors[i]).distance >> 8 > 96
				|| !Player.isNearDirection(owner.facing, opponent.directionToBall)); i++)
			{
			}

			if (i == 11)
			{
				return false;
			}

			Car marked = other.actors[i];

			int dir = relativeDir(owner.facing);

			formX = toTile(marked.m_posX);
			formY = toTile(marked.m_posY);

			// The spot is moved sideways, away from the side of the carrier the opponent is on,
			// then forward along the carrier's facing.
			Player.stepInDirection(2, dir
				+ (Player.ballCarrier.isRightOf(marked.m_posX, marked.m_posY, Player.ballCarrier.facing) ? -2 : 2) + 8 & 7);

			formX += Player.stepX;
			formY += Player.stepY;

			Player.stepInDirection(2, dir);

			formX += Player.stepX;
			formY += Player.stepY;

			return inField(formX, formY);
		}

		default:
			break;
		}

		return true;
	}

	/**
	 * Puts reachX and reachY on the line from this team's goal centre to the opponent, distance *
	 * 32 units short of him (16 for 0). When he is nearer the goal than that, it is his own spot.
	 */
	final void coverPlayer(int opponentSlot, int distance)
	{
		clampDistance(distance == 0 ? 16 : distance << 5,
			attacksPositiveX ? -133120 : 133120,
			0,
			other.actors[opponentSlot].m_posX,
			other.actors[opponentSlot].m_posY);

		reachX = clampedX;
		reachY = clampedY;
	}

	/**
	 * Example: from goal to a target 640 units away with reach 64, the result lies 576 units from
	 * the goal toward the target.
	 */
	private static void clampDistance(int reach, int fromX, int fromY, int toX, int toY)
	{
		int len;

		if ((len = Engine.approxLength(toX - fromX >> 8, toY - fromY >> 8)) <= reach)
		{
			clampedX = toX;
			clampedY = toY;
			return;
		}

		clampedX = toX - (reach * (toX - fromX >> 8) / len << 8);
		clampedY = toY - (reach * (toY - fromY >> 8) / len << 8);
	}

	/**
	 * True when the player's tile lies in [x - left, x + right] by [y - down, y + up]. A negative
	 * right means the player must stay behind x.
	 */
	private boolean inBounds(int slot, int x, int y, int left, int right, int down, int up)
	{
		if (toTile(actors[slot].m_posX) >= x - left
			&& toTile(actors[slot].m_posX) <= x + right
			&& toTile(actors[slot].m_posY) >= y - down
			&& toTile(actors[slot].m_posY) <= y + up)
		{
			return true;
		}

		return false;
	}

	/**
	 * Callers shift the offset first: inRect(tileX - formX + 6, tileY - formY + 4, 8, 8) accepts
	 * players from 6 behind to 2 ahead and ±4 across.
	 */
	private static boolean inRect(int x, int y, int width, int height)
	{
		if (x >= 0 && y >= 0 && x <= width && y <= height)
		{
			return true;
		}

		return false;
	}

	private boolean inStepRange(int slot, int x, int y)
	{
		int zoneX = actors[slot].zoneX;
		int zoneY = actors[slot].zoneY;
		int limits = slot << 2;

		if (x >= zoneX - stepLimits[limits + 0]
			&& x <= zoneX + stepLimits[limits + 1]
			&& y >= zoneY - stepLimits[limits + 2]
			&& y <= zoneY + stepLimits[limits + 3])
		{
			return true;
		}

		return false;
	}

	private boolean inShootingZone(int slot)
	{
		int x = toTile(actors[slot].m_posX);
		int y = toTile(actors[slot].m_posY);

		if (x >= 11 && y >= -6 && y <= 6)
		{
			return true;
		}

		return false;
	}

	private static boolean inField(int x, int y)
	{
		if (x <= 16 && x >= -16 && y <= 10 && y >= -10)
		{
			return true;
		}

		return false;
	}

	// searches square rings around the wanted tile for a free cell
	private boolean tryPlace(int slot, int x, int y, boolean limited)
	{
		// The cell index for (x, y) is (x + 16) * 21 + y + 10, matching the occupancy layout.
		int index = (x + 16) * 21 + y + 10;

		if (inField(x, y) && occupancy[index] == 0 && (!limited || inStepRange(slot, x, y)))
		{
			assignPlan(slot, x, y);
			return true;
		}

		// Rings go up to 8 tiles in open play, 16 otherwise. Each ring starts above the wanted
		// tile and walks its perimeter, so ring 1 checks 8 cells.
		int rings = mode == 0 ? 8 : 16;

		for (int ring = 1; ring <= rings; ring++)
		{
			int startX = x;
			int startY = y - ring;

			int dir = 2;
			int dx = 1;
			int dy = 0;
			int steps = 0;
			int sideLength = ring;

			int cx = startX;
			int cy = startY;
			int cell = index - ring;

			do
			{
				if (inField(cx, cy) && occupancy[cell] == 0 && (!limited || inStepRange(slot, cx, cy)))
				{
					if (mode != 4)
					{
						assignPlan(slot, cx, cy);
						return true;
					}

					// In mode 4 a defender accepts only cells below the other team's slot 2 plan
					// tile, converted into this team's frame.
					if (side != -1 || cx < toTile(other.toWorldExact(other.actors[2].planTileX)))
					{
						assignPlan(slot, cx, cy);
						return true;
					}
				}

				if (steps == sideLength)
				{
					dir = dir + 2 & 7;
					dx = directionDeltas[dir << 1];
					dy = directionDeltas[(dir << 1) + 1];
					steps = 0;
					sideLength = ring << 1;
				}

				cx += dx;
				cy += dy;

				if (dir == 0)
				{
					cell--;
				}
				else if (dir == 4)
				{
					cell++;
				}
				else if (dir == 2)
				{
					cell += 21;
				}
				else if (dir == 6)
				{
					cell -= 21;
				}

				steps++;
			}
			while (cx != startX || cy != startY);
		}

		// If no free cell is found, the wanted tile (or the zone when off the field) is assigned
		// anyway, and false is returned.
		if (inField(x, y))
		{
			assignPlan(slot, x, y);
		}
		else
		{
			assignPlan(slot, actors[slot].zoneX, actors[slot].zoneY);
		}

		return false;
	}

	/**
	 * Candidates are unassigned players (state 0), a positioning keeper (100) and, outside open
	 * play, restart waiters (12). Distance is Manhattan, so dx 3, dy -2 gives 5.
	 */
	private int nearestActor(int x, int y, boolean skipKeeper)
	{
		int best = 40;
		int result = 0;

		for (int i = skipKeeper ? 1 : 0; i < 11; i++)
		{
			Player player;

			if ((player = actors[i]).nextAiState == 0 || player.nextAiState == 100 || mode != 0 && player.nextAiState == 12)
			{
				int dx = x - player.tileX;
				int dy = y - player.tileY;

				int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);

				// the keeper counts as twice as close
				if (i == 0)
					dist >>= 1;

				if (best > dist)
				{
					best = dist;
					result = i;
				}
			}
		}

		return result;
	}

	/**
	 * Order: own dribbler, a one-two runner who is not the last carrier, the user's runnerSlot,
	 * then the player nearest the aim. The keeper is allowed only when attacking with the ball
	 * target in his own box.
	 */
	private int pickChaser()
	{
		if (Player.dribbler != null && Player.dribbler.team.teamIndex == teamIndex)
		{
			return Player.dribbler.slot;
		}

		if (Player.oneTwoRunners[teamIndex] != null && Player.oneTwoRunners[teamIndex] != Player.previousCarrier)
		{
			return Player.oneTwoRunners[teamIndex].slot;
		}

		if (computer == 0 && runnerSlot != -1)
		{
			return actors[runnerSlot].slot;
		}

		return nearestActor(aimX, aimY, side == -1 || !inOwnPenaltyArea(Car.ball.targetX, Car.ball.targetY));
	}

	/**
	 * In mode 5, defenders pull forwards three quarters toward their goal line and narrow
	 * everyone's y, so tile x 0 becomes -4 and y 8 becomes 6.
	 */
	private void assignPlan(int slot, int x, int y)
	{
		if (mode == 5 && side == -1)
		{
			if (actors[slot].formationLine == 3)
			{
				x = ((x + 16) * 3 >> 2) - 16;
			}

			y = y * 3 >> 2;
		}

		actors[slot].planTileX = x;
		actors[slot].planTileY = y;

		// Each placed player blocks a square around his spot for later placements: radius 2
		// attacking, 1 defending, 0 in restart phase 0.
		int radius = 2;

		if (modePhase == 0 && mode != 0)
		{
			radius = 0;
		}
		else if (side == -1)
		{
			radius = 1;
		}

		markArea(x, y, radius, teamIndex + 1, -1, false);
	}

	/**
	 * The open-play replan. It clears the grid, resets roles, then assigns a chaser, supporters,
	 * pressers and markers, each of whom reserves grid cells. Everyone still unassigned gets a
	 * zone spot in planPlayers.
	 */
	private void planFrame()
	{
		updateTileCoords();
		replanPending = false;

		if (Player.ballCarrier != null)
		{
			this.aimX = toTile(Player.ballCarrier.m_posX);
			this.aimY = toTile(Player.ballCarrier.m_posY);

			// While the keeper holds the ball, zones are set as if the ball were at a fixed depth.
			if (Car.heldByKeeper)
			{
				interpolateZones(side == -1 ? bottomLimit + 6 : topLimit - 4);
			}
		}
		else
		{
			this.aimX = toTile(Car.ball.targetX);
			this.aimY = toTile(Car.ball.targetY);

			if (Player.dribbler != null)
			{
				// The aim is pushed 4 tiles toward the attacked end while a dribbler runs onto the ball.
				this.aimX += side * 4;
			}
		}

		System.arraycopy(Engine.emptyOccupancy, 0, occupancy, 0, 693);

		resetKeeperState();

		for (int i = 1; i < 11; i++)
		{
			actors[i].nextAiState = 0;
		}

		if (Player.ballCarrier == null)
		{
			int slot = pickChaser();
			Player chaser = actors[slot];

			// The chaser takes control unless someone is dribbling or he was the last carrier.
			if (Player.dribbler == null && chaser != Player.previousCarrier)
			{
				chaser.takeControl();
			}

			if (chaser.slot == 0)
			{
				chaser.nextAiState = 101;

				// When defending, a keeper chaser also gets the nearest outfield player as a
				// second chaser.
				if (side == -1)
				{
					int next = nearestActor(aimX, aimY, true);
					chaser = actors[next];
					chaser.nextAiState = 1;
				}
			}
			else
			{
				chaser.nextAiState = 1;
			}

			if (side == 1)
			{
				int tx = Car.ball.targetX;
				int ty = Car.ball.targetY;

				if ((Car.mode == Car.HIGH_LONG || Car.mode == Car.THROW_IN) && !routeActive)
				{
					startRoute(0);

					tx = routeX;
					ty = routeY;
				}

				chaser.targetX = tx;
				chaser.targetY = ty;
			}
			else if (Player.dribbler == null)
			{
				int tx = Car.ball.targetX;
				int ty = Car.ball.targetY;

				// Against an opponent's ground ball, the first path point the chaser reaches more
				// than 4 ticks early becomes the target, searched until the ball target point.
				if (Car.mode == Car.GROUNDED && Player.previousCarrier != null && Player.previousCarrier.team.teamIndex != teamIndex)
				{
					// intercept the ball on its path where reachable in time
					for (int i = Car.posInPath; i < 94 && !Car.hitsPathPoint(Car.ball.targetX, Car.ball.targetY, i - Car.posInPath); i++)
					{
						if (Player.approachSteps(chaser.speed, chaser.m_posX, chaser.m_posY, Car.pathX[i], Car.pathY[i]) + 4 < i)
						{
							tx = Car.pathX[i];
							ty = Car.pathY[i];
							break;
						}
					}
				}

				// Skill 0 computer chasers aim up to a tile off; skill 2 aims exactly; the rest
				// use the tile with a small offset.
				if (computer == 1 && Engine.skillLevel == 0)
				{
					chaser.targetX = toWorldPos(toTile(tx) + Engine.randomRange(-1, 1));
					chaser.targetY = toWorldPos(toTile(ty) + Engine.randomRange(-1, 1));
				}
				else if (computer == 1 && Engine.skillLevel == 2)
				{
					chaser.targetX = tx;
					chaser.targetY = ty;
				}
				else
				{
					chaser.targetX = toWorldPos(toTile(tx));
					chaser.targetY = toWorldPos(toTile(ty));
				}
			}
			else
			{
				// With a dribbler running onto the ball, the chaser aims ahead of him along his
				// velocity by the current gap.
				Player.directionTo(Engine.approxLength(chaser.m_posX - Player.dribbler.m_posX, chaser.m_posY - Player.dribbler.m_posY),
					Player.dribbler.m_velX, Player.dribbler.m_velY);

				chaser.targetX = Player.dribbler.m_posX + Player.stepX;
				chaser.targetY = Player.dribbler.m_posY + Player.stepY;
			}
		}
		else if (side == 1 && Player.ballCarrier.slot != 0)
		{
			Player.ballCarrier.nextAiState = 5;

			if (Player.ballCarrier.aiState != 1 && Player.ballCarrier.aiState != 5)
			{
				resetCommandCount(Player.ballCarrier.slot);
			}
		}

		if (Player.ballCarrier != null && !Car.heldByKeeper)
		{
			if (side == 1)
			{
				if (toTile(Player.ballCarrier.m_posY) >= 0)
				{
					lowHalf = 1;
				}
				else
				{
					lowHalf = 0;
				}

				// Kind 2 support is given only to a player within the inRect window around the
				// spot, so far players are not dragged across.
				if (pickSupportSpot(2))
				{
					int support = nearestActor(formX, formY, true);

					if (inRect(actors[support].tileX - formX + 6, actors[support].tileY - formY + 4, 8, 8))
					{
						actors[support].nextAiState = 3;
						tryPlace(support, formX, formY, false);
					}
				}

				pickSupportSpot(0);

				int wing = nearestActor(formX, formY, true);

				if (inRect(actors[wing].tileX - formX + 16, actors[wing].tileY - formY + 3, 17, 6))
				{
					actors[wing].nextAiState = 2;
					tryPlace(wing, formX, formY, false);
				}

				for (int i = 0; i < 2; i++)
				{
					pickSupportSpot(1);

					int front = nearestActor(formX, formY, true);

					if (inRect(actors[front].tileX - formX + 8, actors[front].tileY - formY + 2, 9, 4))
					{
						actors[front].nextAiState = 4;
						tryPlace(front, formX, formY, false);
					}
				}
			}
			else
			{
				chasing = false;

				if (computer != 0)
				{
					int x = this.aimX;
					int y = this.aimY;

					if (inField(x, y))
					{
						int presser = nearestActor(x, y, true);

						if (inRect(actors[presser].tileX - x + 6, actors[presser].tileY - y + 6, 8, 12))
						{
							actors[presser].nextAiState = 7;
							tryPlace(presser, x, y, false);
							chasing = true;
						}
					}
				}

				coverPlayer(Player.ballCarrier.slot, 4);

				int coverX = toTile(reachX);
				int coverY = toTile(reachY);

				if (inField(coverX, coverY))
				{
					int marker = nearestActor(coverX, coverY, true);

					if (inRect(actors[marker].tileX - coverX + 6, actors[marker].tileY - coverY + 4, 8, 8))
					{
						actors[marker].nextAiState = 8;
						actors[marker].plannedCoverSlot = Player.ballCarrier.slot;
						tryPlace(marker, coverX, coverY, false);
					}
				}

				// After 30 ticks of possession a computer team presses with the nearest player
				// even outside the window.
				if (computer != 0 && !chasing && Player.possessionTime >= 30)
				{
					int presser = nearestActor(this.aimX, this.aimY, true);

					actors[presser].nextAiState = 7;
					tryPlace(presser, this.aimX, this.aimY, false);
					chasing = true;
				}

				for (int i = 1; i < 11; i++)
				{
					Player opponent = this.other.actors[i];

					// Opponents in support roles 2 or 4 get a marker 64 units goal-side.
					if (Player.ballCarrier.slot != i && (opponent.aiState == 2 || opponent.aiState == 4))
					{
						coverPlayer(i, 2);

						int markX = toTile(reachX);
						int markY = toTile(reachY);

						if (inField(markX, markY))
						{
							int marker = nearestActor(markX, markY, true);

							if (inRect(actors[marker].tileX - markX + 6, actors[marker].tileY - markY + 6, 8, 12))
							{
								actors[marker].nextAiState = 8;
								actors[marker].plannedCoverSlot = i;
								tryPlace(marker, markX, markY, false);
							}
						}
					}
				}
			}
		}

		// An opposing one-two runner (state 4) is marked tight at 32.
		if (Player.oneTwoRunners[1 - teamIndex] != null && Player.oneTwoRunners[1 - teamIndex].aiState == 4)
		{
			int runner = Player.oneTwoRunners[1 - teamIndex].slot;

			coverPlayer(runner, 1);

			int markX = toTile(reachX);
			int markY = toTile(reachY);

			if (inField(markX, markY))
			{
				int marker = nearestActor(markX, markY, true);

				if (inRect(actors[marker].tileX - markX + 6, actors[marker].tileY - markY + 6, 8, 12))
				{
					actors[marker].nextAiState = 8;
					actors[marker].plannedCoverSlot = runner;
					tryPlace(marker, markX, markY, false);
				}
			}
		}

		if (Engine.matchPeriod == 99)
		{
			for (int i = 0; i < 11; i++)
			{
				actors[i].nextAiState = -1;
			}
		}

		planPlayers(false);
	}

	private void replanIdle()
	{
		updateTileCoords();
		planPlayers(true);
	}

	/**
	 * With idleOnly false, it handles every player except those already idle in state 0 with
	 * nothing planned; true handles only those. Changes get a reaction delay of 1 to 15 ticks.
	 */
	private void planPlayers(boolean idleOnly)
	{
		for (int i = 1; i < 11; i++)
		{
			Player player = actors[i];

			if (idleOnly == (player.nextAiState == 0 && player.aiState == 0))
			{
				if (idleOnly || player.nextAiState == 0)
				{
					planZoneSpot(i);
				}

				if (player.aiState != player.nextAiState)
				{
					movedFlags[i] = true;
				}
				else
				{
					int role;

					// Chasers, carriers and pressers never count as moved while their state is
					// unchanged. Markers count only on a new cover target, others on a new tile.
					if ((role = player.nextAiState) != 5 && role != 1 && role != 7)
					{
						if (role == 8)
						{
							movedFlags[i] = player.coverSlot != player.plannedCoverSlot;
						}
						else
						{
							movedFlags[i] = player.targetTileX != player.planTileX || player.targetTileY != player.planTileY;
						}
					}
					else
					{
						movedFlags[i] = false;
					}
				}

				if (movedFlags[i])
				{
					// reaction delay, shorter on higher skill
					int delay = Engine.randomRange(1, 15);

					// Computer teams react faster: skill 1 removes a quarter and skill 2 half, so
					// 12 becomes 9 or 6.
					if (computer == 1)
					{
						if (Engine.skillLevel == 1)
						{
							delay -= delay >> 2;
						}
						else if (Engine.skillLevel == 2)
						{
							delay >>= 1;
						}
					}

					waitTimers[i] = delay;
				}
			}
		}
	}

	/**
	 * Starts a restart or end mode. It adjusts team and spot for special game modes, picks a
	 * featured player, clamps free-kick spots, resets phase and flags, and queues the commentary.
	 */
	static void startMode(int newMode, int team, int x, int y)
	{
		Engine.randomRange(0, 3);

		// In game modes 1 and 2, team 1 restarts other than mode 4 go to team 0, with x mirrored
		// for modes 5 and 8.
		if ((Engine.gameMode == 2 || Engine.gameMode == 1) && team == 1 && newMode != 4)
		{
			team = 0;

			if (newMode == 5 || newMode == 8)
			{
				x = -x;
			}
		}

		// Game mode 6 turns every restart except mode 2 into mode 1 at the centre, for team 1 only
		// in stage 8.
		if (Engine.gameMode == 6 && newMode != 2)
		{
			if (stage == 8 && team == 1 && (newMode == 1 || newMode == 4 && difficulty == 1))
			{
				team = 1;
			}
			else
			{
				team = 0;
			}

			x = 0;
			y = 0;
			newMode = 1;
		}

		featuredPlayerSet = false;

		if (newMode == 1 && Engine.randomRange(0, 7) <= 1)
		{
			if (Player.previousCarrier != null && Player.previousCarrier.team.teamIndex == 1 - team)
			{
				featuredPlayer = Player.previousCarrier;
				featuredPlayerSet = true;
			}
		}
		else if (newMode == 9 && Engine.isMatchOver() && Engine.gameMode != 3 && teamA.score > teamB.score)
		{
			if (Engine.matchPeriod == 99)
			{
				// Even rounds feature the kicker, counting down from slot 10 every two rounds
				// (rounds 2 and 3 give slot 9); odd rounds feature the keeper.
				if (roundIndex % 2 == 0)
				{
					featuredPlayer = teamA.actors[kickerIndex = (10 - (roundIndex >> 1) + 11) % 11];
				}
				else
				{
					featuredPlayer = teamA.goalkeeper;
				}
			}
			else
			{
				featuredPlayer = Player.focusPlayer;
			}

			featuredPlayerSet = true;
		}

		if (newMode == 5)
		{
			Engine.countStat(team, Engine.statCorners);
		}
		else if (newMode == 7 || newMode == 6)
		{
			Engine.countStat(team, Engine.statFreeKicks);
		}

		mode = newMode;
		modeSide = team;
		modeTeam = teams[team];
		modeTargetX = x;
		modeTargetY = y;

		if (newMode == 7 || newMode == 6)
		{
			// Free-kick spots are clamped to the pitch and kept no closer than x ±103936 to the
			// restart team's own goal.
			modeTargetX = Engine.clamp(x, -133888, 133888);
			modeTargetY = Engine.clamp(y, -84736, 84736);

			if (modeTeam.attacksPositiveX && x < -103936 || !modeTeam.attacksPositiveX && x > 103936)
			{
				modeTargetX = modeTeam.attacksPositiveX ? -103936 : 103936;
			}
		}

		// Mode 2 skips straight to phase 2.
		if (newMode == 2)
		{
			modePhase = 2;
		}
		else
		{
			modePhase = 0;
		}

		modeTicks = 0;

		allowPass = newMode != 8;
		allowCross = newMode != 1 && newMode != 2 && newMode != 3 && newMode != 8;
		// allowShot needs a ball owner with a shot available at the moment the mode starts.
		allowShot = (newMode == 8 || newMode == 7 || newMode == 6) && Player.ballCarrier != null && Player.ballCarrier.computeShotRange();

		if (Player.ballCarrier != null && (newMode == 7 || newMode == 6))
		{
			Engine.panToActor(false, Player.ballCarrier, false);
		}

		Player.clearFocus();

		teamA.replanPending = false;
		teamB.replanPending = false;

		passX = 0;
		passY = 0;

		cpuSetPiece = modeTeam.computer == 1 && (mode == 5 || mode == 3 || mode == 6 || mode == 7 || mode == 4);
		autoPlay = mode == 8;
		aimDir = 0;

		if (newMode == 9)
		{
			if (Engine.matchPeriod == 1 || Engine.matchPeriod == 3)
			{
				Engine.playTrack(5);
			}

			if (Engine.matchPeriod == 2 || Engine.matchPeriod == 4)
			{
				Engine.playTrack(4);
			}
		}

		announce(newMode);
	}

	/**
	 * Sets the commentary line. Each kind draws an index from a small range, and the last index of
	 * each range uses randomComment instead. messageIndex is reset to -1 at the end.
	 */
	private static void announce(int kind)
	{
		int resultMessage = 0;

		Engine.resetAnimation();

		switch (kind)
		{
		case 3:
			Engine.messageIndex = 124;
			Engine.messageIndex += Engine.randomRange(0, 1);

			if (Engine.messageIndex == 125)
			{
				Engine.commentText = randomComment();
				break;
			}

			Engine.commentText = Engine.strings[Engine.messageIndex];
			break;

		case 4:
			Engine.messageIndex = 123;
			Engine.messageIndex += Engine.randomRange(0, 1);

			if (Engine.messageIndex == 124)
			{
				Engine.commentText = randomComment();
				break;
			}

			Engine.commentText = Engine.strings[Engine.messageIndex];
			break;

		case 5:
			Engine.messageIndex = 120;
			Engine.messageIndex += Engine.randomRange(0, 3);

			if (Engine.messageIndex == 123)
			{
				Engine.commentText = randomComment();
				break;
			}

			Engine.commentText = Engine.strings[Engine.messageIndex];

			if (Engine.messageIndex == 121)
			{
				Engine.commentText = Engine.replaceChar(Engine.commentText, '-', Engine.teamNames[modeSide]);
			}
			break;

		case 6:
			Engine.messageIndex = 125;
			Engine.messageIndex += Engine.randomRange(0, 1);

			if (Engine.messageIndex == 126)
			{
				Engine.commentText = randomComment();
				break;
			}

			Engine.commentText = Engine.replaceChar(Engine.strings[Engine.messageIndex], '~',
				Engine.names[offsidePlayer.team.teamIndex][offsidePlayer.slot]);
			break;

		case 7:
			Engine.messageIndex = 126;
			Engine.messageIndex += Engine.randomRange(0, 4);

			if (Engine.messageIndex == 130)
			{
				Engine.commentText = randomComment();
				break;
			}

			Engine.commentText = Engine.strings[Engine.messageIndex];
			break;

		case 9:
		{
			// resultMessage is an offset from 136, chosen by period and, after the last period, by
			// whether the score is level.
			switch (Engine.matchPeriod)
			{
			case 1:
				resultMessage = 0;
				break;

			case 2:
				resultMessage = Engine.isMatchOver() ? teamA.score != teamB.score ? 1 : 2 : 3;
				break;

			case 3:
				resultMessage = 4;
				break;

			case 4:
				resultMessage = Engine.isMatchOver() ? teamA.score != teamB.score ? 1 : 2 : 5;
				break;

			case 99:
				resultMessage = teamA.score != teamB.score ? 6 : 2;
				break;

			default:
				break;
			}

			Engine.messageIndex = 136;

			if (resultMessage == 1 || resultMessage == 6)
			{
				Engine.commentText = Engine.replaceChar(Engine.strings[Engine.messageIndex + resultMessage], '~',
					Engine.teamNames[teamA.score > teamB.score ? 0 : 1]);
			}

			if (resultMessage == 0 || resultMessage == 2)
			{
				Engine.commentText = Engine.replaceChar(
					Engine.replaceChar(
						Engine.replaceChar(Engine.strings[Engine.messageIndex + resultMessage], '~', Engine.teamNames[0]),
						'*', Engine.teamNames[1]),
					'#', "" + teamA.score + ":" + teamB.score);
			}

			if (resultMessage != 3 && resultMessage != 4 && resultMessage != 5)
			{
				break;
			}

			Engine.commentText = Engine.strings[Engine.messageIndex + resultMessage];
			break;
		}

		default:
			break;
		}

		Engine.messageIndex = -1;
	}

	private static String randomComment()
	{
		String text;

		if (Engine.randomRange(0, 1) == 0)
		{
			if (teamA.score - teamB.score > 2 || teamB.score - teamA.score > 2)
			{
				Engine.messageIndex = 146;
				Engine.messageIndex += Engine.randomRange(0, 6);

				if (Engine.messageIndex == 146)
				{
					text = Engine.replaceChar(Engine.strings[Engine.messageIndex], '*', Engine.teamNames[teamB.score < teamA.score ? 1 : 0]);
				}
				else if (Engine.messageIndex <= 148)
				{
					text = Engine.replaceChar(Engine.strings[Engine.messageIndex], '~', Engine.teamNames[teamB.score < teamA.score ? 0 : 1]);
				}
				else
				{
					text = Engine.strings[Engine.messageIndex];
				}
			}
			else
			{
				Engine.messageIndex = 143;

				if (teamB.score != teamA.score)
				{
					text = Engine.replaceChar(Engine.strings[143], '~', Engine.teamNames[teamB.score < teamA.score ? 1 : 0]);
				}
				else
				{
					Engine.messageIndex += Engine.randomRange(1, 2);
					text = Engine.strings[Engine.messageIndex];
				}
			}
		}
		else
		{
			Engine.messageIndex = 153;
			Engine.messageIndex += teamB.score != teamA.score ? Engine.randomRange(0, 1) : 0;

			String base;
			char mark;
			int value;

			if (Engine.messageIndex == 154)
			{
				base = Engine.replaceChar(Engine.strings[Engine.messageIndex], '*', Engine.teamNames[teamB.score < teamA.score ? 0 : 1]);
				mark = '~';
				value = Engine.counters[teamB.score < teamA.score ? 0 : 1][Engine.statShots];
			}
			else
			{
				int team = Engine.randomRange(0, 1);

				base = Engine.replaceChar(Engine.strings[Engine.messageIndex], '~', Engine.teamNames[team]);
				mark = '*';
				value = Engine.counters[team][Engine.statPassesTried] == 0 ? 0
					: 100 * Engine.counters[team][Engine.statPassesCompleted] / Engine.counters[team][Engine.statPassesTried];
			}

			text = Engine.replaceChar(base, mark, " " + value);
		}

		return text;
	}

	private static void stopAll()
	{
		for (int i = 0; i < 11; i++)
		{
			teamA.actors[i].clearCommand(true);
			teamB.actors[i].clearCommand(true);

			teamA.actors[i].m_velX = 0;
			teamA.actors[i].m_velY = 0;
			teamA.actors[i].m_velZ = 0;

			teamB.actors[i].m_velX = 0;
			teamB.actors[i].m_velY = 0;
			teamB.actors[i].m_velZ = 0;
		}
	}

	/**
	 * Kickoff x: the restarting team compresses to four fifths and the other to two thirds.
	 * Outfield players stay at -11 or above; central players (|y| under 3) stop at -3, others at
	 * -1.
	 */
	private static int kickoffX(Player player)
	{
		int x;

		if (modeSide == player.team.teamIndex)
		{
			// Example: formationX -6 gives 10 * 4 / 5 - 16 = -8.
			x = (player.formationX + 16) * 4 / 5 - 16;
		}
		else
		{
			x = (player.formationX + 16) * 2 / 3 - 16;
		}

		if (player.formationLine != 0 && x < -11)
		{
			x = -11;
		}

		if (x > -3 && player.formationY > -3 && player.formationY < 3)
		{
			x = -3;
		}
		else if (x > -1)
		{
			x = -1;
		}

		return player.team.toWorldExact(x);
	}

	/**
	 * Puts all 22 players on kickoff spots with empty queues, no ball holder, no control, no
	 * receiver and zero power. In game modes 1 and 2, team 1's outfield players go to the origin.
	 */
	static void resetPositions()
	{
		for (int team = 0; team < 2; team++)
		{
			for (int slot = 0; slot < 11; slot++)
			{
				Player player = teams[team].actors[slot];

				teams[team].movedFlags[slot] = false;

				player.nextAiState = -1;
				player.aiState = -1;

				if (Engine.gameMode != 2 && Engine.gameMode != 1 || team != 1 || slot == 0)
				{
					player.m_posX = kickoffX(player);
					player.m_posY = teams[team].toWorldExact(player.formationY);
					player.m_posZ = 0;
				}
				else
				{
					player.m_posX = 0;
					player.m_posY = 0;
					player.m_posZ = 0;
				}

				player.facing = team == 0 ? 2 : 6;
			}
		}

		stopAll();

		teamA.clearCommands();
		teamB.clearCommands();

		if (Player.ballCarrier != null)
		{
			Player.ballCarrier.loseBall();
		}

		Player.dribbler = null;
		Player.releaseControl();

		passReceiver = null;
		Car.throwInHeld = false;

		teamA.power = 0;
		teamB.power = 0;
	}

	static boolean updateMode()
	{
		modeChanged = prevMode != mode || prevPhase != modePhase;
		prevMode = mode;
		prevPhase = modePhase;
		modeTicks++;

		switch (mode)
		{
		case 0:
			// Shootout: once the result delay has passed, a goal adds to the kicking team and the
			// round is recorded.
			if (Engine.matchPeriod == 99 && Engine.frameTicks > roundResultTick)
			{
				Car.enteredGoal = false;

				if (pendingResult)
				{
					teams[roundIndex % 2].score++;
					Engine.recordGoal(kickoffTeam);
				}

				roundResults[roundIndex % 10] = pendingResult;

				// 2 means no winner yet
				int winner = 2;

				// Before round 10 the later rounds are filled with alternating results starting
				// from this one. If those totals already favour the side that just scored, or the
				// other side after a miss, that side wins.
				if (roundIndex < 10)
				{
					boolean result = pendingResult;

					for (int i = roundIndex + 1; i < 10; i++)
					{
						roundResults[i] = result;
						result = !result;
					}

					int sideGoals = 0;
					int otherGoals = 0;

					for (int i = 0; i < 10; i++)
					{
						if (roundResults[i])
						{
							if (i % 2 == modeSide)
							{
								sideGoals++;
							}
							else
							{
								otherGoals++;
							}
						}
					}

					if (pendingResult)
					{
						if (sideGoals > otherGoals)
						{
							winner = modeSide;
						}
					}
					else if (sideGoals < otherGoals)
					{
						winner = 1 - modeSide;
					}
				}
				else if (roundIndex % 2 == 1 && roundResults[roundIndex % 10] != roundResults[roundIndex % 10 - 1])
				{
					if (pendingResult)
					{
						winner = modeSide;
					}
					else
					{
						winner = 1 - modeSide;
					}
				}

				// No winner yet: both teams swap ends and the next round starts with the other
				// team kicking.
				if (winner == 2)
				{
					kickoffTeam = 1 - kickoffTeam;

					teamA.attacksPositiveX = !teamA.attacksPositiveX;
					teamB.attacksPositiveX = !teamB.attacksPositiveX;

					startMode(8, kickoffTeam, 103680, 256);
					roundIndex++;
				}
				else
				{
					startMode(9, kickoffTeam, Car.ball.m_posX, Car.ball.m_posY);
					Engine.nextScreen = 106;
				}
			}
			return false;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// Restart modes run phases: 0 waits and shows the event, 1 pauses, 2 places everyone,
			// 3 waits for the taker, 4 to 8 handle the user's aim and charge, and 9 kicks.
			modeTeam.updateTileCoords();

			switch (modePhase)
			{
			case 0:
				// Game modes 6 and 2 skip mode 1's wait by switching to mode 2 at tick 20; in
				// stage 8 this also marks the tutorial action done.
				if (Engine.gameMode == 6 && mode == 1)
				{
					if (modeTicks == 19 && stage == 8 && modeSide == 1)
					{
						stageActionDone = true;
					}

					if (modeTicks == 20)
					{
						if (stage != 50 && stage != 54)
						{
							setStage(stage, 167);
						}

						mode = 2;
						modeTicks = 200;
					}
				}
				else if (Engine.gameMode == 2 && mode == 1 && modeTicks == 20)
				{
					mode = 2;
					modeTicks = 200;
				}

				if (mode == 6)
				{
					if (modeTicks == 1)
					{
						Engine.playTrack(6);
					}

					if (modeTicks >= 50)
					{
						modeTicks = 200;
					}
				}
				else if (mode == 8 && Engine.matchPeriod != 99 || mode == 7)
				{
					if (modeTicks == 1)
					{
						Engine.playTrack(6);
					}

					if (foulVictim == null || modeTicks >= 25)
					{
						modeTicks = 200;
						foulVictim = null;
					}
				}
				else if (mode == 8 && Engine.matchPeriod == 99 && roundIndex != 0)
				{
					if (modeTicks >= 50)
					{
						modeTicks = 200;
					}
				}
				else if (mode == 1 && Engine.gameMode != 6)
				{
					// Mode 1 ends on a button press after 10 ticks, or at 150 when no featured
					// player is shown.
					if (modeTicks >= 10 && Engine.wasPressed(8448))
					{
						modeTicks = 200;
					}
					else if (modeTicks >= 150 && !featuredPlayerSet)
					{
						modeTicks = 200;
					}
				}
				else if (mode != 1)
				{
					modeTicks = 200;
				}

				if (mode == 1 && modeTicks == 5 && Engine.gameMode != 6)
				{
					Engine.playTrack(1);
				}

				if (modeTicks >= 200)
				{
					// Modes 1 and 2 skip the pause phase.
					modePhase = mode != 2 && mode != 1 ? 1 : 2;

					if (mode == 7 || mode == 6)
					{
						Engine.panToPoint(false, Engine.cameraX, Engine.cameraY, 0, 0);
					}
				}

				// After 5 ticks any held ball is dropped at its spot, except in play mode 99 or
				// while the keeper holds it.
				if (modeTicks >= 5 && Player.ballCarrier != null && Engine.matchPeriod != 99 && !Car.heldByKeeper)
				{
					Player.ballCarrier.loseBall();
					Car.placeAt(Car.ball.m_posX, Car.ball.m_posY);
				}
				return false;

			case 1:
				if (mode >= 3 && mode <= 8 && mode != 7 && mode != 6 && Engine.matchPeriod != 99 && modeTicks == 202)
				{
					Engine.playTrack(6);
				}

				if (mode == 8 && Engine.matchPeriod == 99)
				{
					modeTicks = 250;
				}

				if (modeTicks >= 250)
				{
					modePhase = 2;
				}
				return false;

			case 2:
				// Mode 1 and a pending mode 4 replay leave through the screen change below instead
				// of placing players, unless game mode 2 or a pending reset forces placement.
				if (mode != 1 && (mode != 4 || !Engine.replayPending) || Engine.gameMode == 2 || pendingReset)
				{
					pendingReset = false;

					Engine.replayPending = false;
					Engine.replayTail = 0;
					Engine.replayHead = 0;
					Engine.replayHasRecords = false;

					Car.enteredGoal = false;

					// Modes 3 to 5 move players 40 units toward their targets, and modes 6 to 8
					// jump them there.
					if (mode != 3 && mode != 4 && mode != 5)
					{
						if (mode == 6 || mode == 7 || mode == 8)
						{
							placePlayers(0);
						}
					}
					else
					{
						placePlayers(40);
					}

					Car.placeAt(modeTargetX, modeTargetY);

					if (mode != 1 && mode != 2)
					{
						// Throw-in style restart (mode 3): the nearest player takes the ball at
						// head height (z 7680), facing along the line.
						if (mode == 3)
						{
							int tileX = modeTeam.toTile(modeTargetX);
							int tileY = modeTeam.toTile(modeTargetY);

							kickerIndex = modeTeam.nearestActor(tileX, tileY, true);
							kicker = modeTeam.actors[kickerIndex];

							kicker.m_posX = modeTargetX;
							kicker.m_posY = modeTargetY;
							kicker.facing = modeTargetY < 0 ? 4 : 0;

							Car.ball.m_posZ = 7680;
							Car.ball.m_velX = 0;
							Car.ball.m_velY = 0;
							Car.ball.m_velZ = 0;

							Car.throwInHeld = true;
						}
						else if (mode == 4)
						{
							kickerIndex = 0;
							kicker = modeTeam.actors[kickerIndex];

							kicker.m_posX = modeTargetX + (modeSide == kickoffTeam ? -5120 : 5120);
							kicker.m_posY = modeTargetY;
							kicker.facing = modeSide == kickoffTeam ? 2 : 6;
						}
						else if (mode == 5)
						{
							// Mode 5 picks slot 5 or 8 to stand 5120 outside the spot.
							kickerIndex = Engine.randomRange(0, 1) == 0 ? 5 : 8;
							kicker = modeTeam.actors[kickerIndex];

							kicker.m_posX = modeTargetX;
							kicker.m_posY = modeTargetY + (modeTargetY < 0 ? -5120 : 5120);
							kicker.facing = modeTargetY < 0 ? 4 : 0;
						}
						else if (mode != 6 && mode != 7)
						{
							if (mode == 8)
							{
								if (Engine.matchPeriod == 99)
								{
									// In the shootout both teams line up at x ±2560 across y, and
									// the kicking team's keeper is moved too.
									for (int i = 0; i < 11; i++)
									{
										if (i != 0 || teamA == modeTeam)
										{
											teamA.actors[i].m_posX = -2560;
											teamA.actors[i].m_posY = -50 + i * 10 << 8;
											teamA.actors[i].facing = 2;
											teamA.actors[i].clearCommand(true);
										}

										if (i != 0 || teamB == modeTeam)
										{
											teamB.actors[i].m_posX = 2560;
											teamB.actors[i].m_posY = -50 + i * 10 << 8;
											teamB.actors[i].facing = 6;
											teamB.actors[i].clearCommand(true);
										}
									}

									kickerIndex = (10 - (roundIndex >> 1) + 11) % 11;
								}
								else
								{
									kickerIndex = 10;
								}

								kicker = modeTeam.actors[kickerIndex];

								kicker.m_posX = modeTargetX + (modeSide == kickoffTeam ? -5120 : 5120);
								kicker.m_posY = modeTargetY;
								kicker.facing = modeSide == kickoffTeam ? 2 : 6;
							}
						}
						else
						{
							// Free kicks: the taker stands 5120 behind the ball on the line from
							// the goal.
							int goalX = 1 - modeSide == kickoffTeam ? -520 : 520;
							int dir = Player.directionOf((goalX << 8) - modeTargetX, 0 - modeTargetY);
							int awayDir = dir + 4 & 7;

							if (mode == 6)
							{
								kickerIndex = Engine.randomRange(1, 4);
							}
							else
							{
								kickerIndex = -1;

								if (kickerIndex == -1)
								{
									kickerIndex = Engine.randomRange(5, 8);
								}
							}

							kicker = modeTeam.actors[kickerIndex];

							Player.stepInDirection(5120, awayDir);

							kicker.m_posX = modeTargetX + Player.stepX;
							kicker.m_posY = modeTargetY + Player.stepY;
							kicker.facing = dir;

							// A wall forms only when the spot is in the defending team's half:
							// none beyond 470 units from goal, 3 beyond 320, otherwise 5. Diagonal
							// angles give one fewer and sideways angles two fewer.
							if (modeSide == kickoffTeam && modeTargetX > 0 || modeSide != kickoffTeam && modeTargetX < 0)
							{
								// wall size from distance and angle to goal
								int goalDist;

								if ((goalDist = Engine.approxLength((goalX << 8) - modeTargetX, 0 - modeTargetY)) >> 8 > 470)
								{
									wallSize = 0;
								}
								else if (goalDist >> 8 > 320)
								{
									wallSize = 3;
								}
								else
								{
									wallSize = 5;

									if (dir != 2 && dir != 6)
									{
										if (dir != 0 && dir != 4)
										{
											wallSize--;
										}
										else
										{
											wallSize -= 2;
										}
									}
								}

								if (wallSize != 0)
								{
									int defending = 1 - modeSide;

									// The first wall player stands 92 units from the ball toward
									// the goal. The others alternate sides at growing offsets of
									// 1536 across the line.
									clampDistance(92, goalX << 8, 0, modeTargetX, modeTargetY);

									teams[defending].actors[10].m_posX = clampedX;
									teams[defending].actors[10].m_posY = clampedY;

									int turn = 2;

									for (int i = 0; i < wallSize - 1; i++)
									{
										turn = -turn;

										Player.stepInDirection(1536 * ((i >> 1) + 1), awayDir + turn + 8 & 7);

										teams[defending].actors[10 - (i + 1)].m_posX = teams[defending].actors[10].m_posX + Player.stepX;
										teams[defending].actors[10 - (i + 1)].m_posY = teams[defending].actors[10].m_posY + Player.stepY;
									}
								}
							}
							else
							{
								wallSize = 0;
							}
						}
					}
					else
					{
						// Modes 1 and 2 reset everyone; slot 10 takes the ball with slot 9 beside
						// him, and two opponents stand off the centre.
						resetPositions();

						kickerIndex = 10;
						kicker = modeTeam.actors[kickerIndex];

						kicker.m_posX = modeTargetX;
						kicker.m_posY = modeTargetY + (modeSide == kickoffTeam ? 1536 : -1536);
						kicker.facing = modeSide == kickoffTeam ? 0 : 4;

						modeTeam.actors[9].m_posX = 0;
						modeTeam.actors[9].m_posY = modeSide == kickoffTeam ? -6912 : 6912;
						modeTeam.actors[9].facing = modeSide == kickoffTeam ? 4 : 0;

						if (modeTeam.attacksPositiveX)
						{
							teams[1 - modeSide].actors[10].m_posX = modeTeam.attacksPositiveX ? 15360 : -15360;
							teams[1 - modeSide].actors[10].m_posY = modeTeam.attacksPositiveX ? -15360 : 15360;
							teams[1 - modeSide].actors[10].facing = teams[1 - modeSide].actors[10].directionToBall;

							teams[1 - modeSide].actors[9].m_posX = modeTeam.attacksPositiveX ? 2560 : -2560;
							teams[1 - modeSide].actors[9].m_posY = modeTeam.attacksPositiveX ? -23040 : 23040;
							teams[1 - modeSide].actors[9].facing = teams[1 - modeSide].actors[10].directionToBall;
						}

						if (Engine.gameState == 4 && Engine.gameMode == 0)
						{
							Engine.playTrack(6);
						}
					}

					kicker.gainBall();
					updateFrame();

					if (mode == 1 || mode == 2)
					{
						for (int i = 0; i < 11; i++)
						{
							teamA.actors[i].facing = teamA.actors[i].directionToBall;
							teamB.actors[i].facing = teamB.actors[i].directionToBall;
						}
					}

					stopAll();
					Car.heldByKeeper = false;

					if (Engine.gameMode != 3)
					{
						if (modeTeam.computer == 0)
						{
							kicker.setFocus();
						}
						else if (mode == 8)
						{
							modeTeam.other.goalkeeper.setFocus();
						}
						else
						{
							modeTeam.other.chooseNearestTarget();
						}
					}

					Engine.panToBall(true);
					Engine.updatePan(true);

					// Phase 3 times its waits from 10000, so 10055 means 55 ticks.
					modeTicks = 10000;
					modePhase = 3;

					Engine.resetAnimation();

					if (mode == 8 && modeTeam.computer == 1)
					{
						if (modeTeam.attacksPositiveX)
						{
							Engine.panToPoint(false, 2127, 306, 12, -1);
						}
						else
						{
							Engine.panToPoint(false, 645, 810, 12, -1);
						}
					}

					// In the tutorial each waiting stage reshows its message after the reset.
					if (Engine.gameMode == 6 && modeSide == 0)
					{
						if (stage == 2)
						{
							setStage(stage, difficulty == 0 ? 161 : 170);
						}
						else if (stage == 4)
						{
							setStage(stage, 162);
						}
						else if (stage == 6)
						{
							setStage(stage, 163);
						}
						else if (stage == 8)
						{
							setStage(stage, 164);
						}
						else if (stage == 20)
						{
							setStage(stage, 170);
						}
						else if (stage == 22)
						{
							setStage(stage, 171);
						}
						else if (stage == 24)
						{
							setStage(stage, 172);
						}
					}
					return false;
				}

				Engine.setState(2);
				Engine.setScreen(51);
				return true;

			case 3:
				if (modeTeam.computer == 0)
				{
					// The user's restart. Mode 8 goes straight to shot aiming; other modes pick a
					// receiver after 55 ticks or a key press and move to aiming (phase 4).
					if (mode != 1 && mode != 2)
					{
						if (mode == 8)
						{
							enterPhase(6);
						}
						else if (modeTicks > 10055 || Engine.anyKeyPressed())
						{
							if (mode == 5 && kicker.findPassTarget(kicker.facing, 6))
							{
								passReceiver = modeTeam.actors[Player.passTargetSlot];
							}
							else if (mode == 4)
							{
								passReceiver = modeTeam.actors[7];
							}
							else if (kicker.findPassTarget(kicker.facing, 4))
							{
								passReceiver = modeTeam.actors[Player.passTargetSlot];
							}
							else
							{
								int slot = modeTeam.nearestActor(modeTargetX, modeTargetY, true);
								passReceiver = modeTeam.actors[slot];
							}

							passOption = 0;

							passX = passReceiver.m_posX;
							passY = passReceiver.m_posY;

							Engine.projectPoint(passX, passY, 0);

							passX = Engine.projectedX;
							passY = Engine.projectedY;

							charging = false;
							modePhase = 4;

							if (mode != 4)
							{
								Engine.panToPoint(false, passX, passY, 12, -1);
							}
						}
					}
					else if (Engine.wasPressed(256))
					{
						Player.chargeLevel = 0;
						kicker.passTo(kicker.team.actors[9].m_posX, kicker.team.actors[9].m_posY, -1);
					}
				}
				else if (modeTicks <= (mode == 8 ? 10045 : 10055) && (!Engine.wasPressed(256) || mode == 8) && Engine.gameMode != 6)
				{
					if (autoPlay)
					{
						if (Engine.wasPressed(64))
						{
							aimDir = -1;
						}
						else if (Engine.wasPressed(4))
						{
							aimDir = 1;
						}
						else if (Engine.wasPressed(1) || Engine.wasPressed(16))
						{
							aimDir = 0;
						}
					}
				}
				else
				{
					// Computer taker choices. Penalties are random-power shots; corners are mostly
					// crossed to a found target or the far post; mode 4 gives long random kicks or
					// a short pass; deep free kicks are cleared; otherwise it shoots 60% of the
					// time when in range, else passes.
					if (mode != 1 && mode != 2)
					{
						if (mode == 8)
						{
							modeTeam.addCommand(kicker.slot, 4, -1, -1, Engine.randomRange(0, 10240));
						}
						else if (mode == 5 && Engine.randomRange(0, 10) != 0)
						{
							if (kicker.findPassTarget(kicker.facing, 1))
							{
								modeTeam.addCommand(kicker.slot, 3, Player.passTargetX, Player.passTargetY, 7680);
							}
							else
							{
								modeTeam.addCommand(kicker.slot, 3, modeTargetX > 0 ? 121856 : -121856, 0, 7680);
							}
						}
						else if (mode == 4)
						{
							if (Engine.randomRange(0, 7) != 0)
							{
								modeTeam.addCommand(kicker.slot, 3, Engine.randomRange(-100, 100) << 8, Engine.randomRange(-250, 250) << 8, 7680);
							}
							else
							{
								Car mate = modeTeam.actors[Engine.randomRange(2, 3)];
								modeTeam.addCommand(kicker.slot, 2, mate.m_posX, mate.m_posY, 0);
							}
						}
						else if (mode == 3)
						{
							if (!kicker.findPassTarget(kicker.facing, 0) && !kicker.findPassTarget(kicker.facing + 1 & 7, 0))
							{
								kicker.findPassTarget(kicker.facing - 1 & 7, 0);
							}

							modeTeam.addCommand(kicker.slot, 3, Player.passTargetX, Player.passTargetY, 0);
						}
						else if (modeTeam.toTile(modeTargetX) < -8)
						{
							kicker.findPassTarget(kicker.facing, 3);
							modeTeam.addCommand(kicker.slot, 3, Player.passTargetX, Player.passTargetY, 7680);
						}
						else if (kicker.computeShotRange() && Engine.randomRange(0, 9) <= 5)
						{
							modeTeam.addCommand(kicker.slot, 4, -1, -1, Engine.randomRange(0, 11776));
						}
						else
						{
							kicker.findPassTarget(kicker.facing, 0);
							modeTeam.addCommand(kicker.slot, 2, Player.passTargetX, Player.passTargetY, 0);
						}
					}
					else
					{
						kicker.nextAiState = 9;
						modeTeam.addCommand(kicker.slot, 2, kicker.team.actors[9].m_posX, kicker.team.actors[9].m_posY, 0);
					}

					enterPhase(9);
				}
				return false;

			case 4:
			{
				int dir = -1;

				// Direction buttons switch the receiver to the nearest target in that direction.
				if (Engine.wasPressed(1))
				{
					dir = 1;
				}

				if (Engine.wasPressed(16))
				{
					dir = 5;
				}

				if (Engine.wasPressed(64))
				{
					dir = 7;
				}

				if (Engine.wasPressed(4))
				{
					dir = 3;
				}

				if (dir != -1 && passReceiver.findPassTarget(dir, 4))
				{
					passReceiver = modeTeam.actors[Player.passTargetSlot];
				}

				passX = passReceiver.m_posX;
				passY = passReceiver.m_posY;

				Engine.projectPoint(passX, passY, 0);

				passX = Engine.projectedX;
				passY = Engine.projectedY;

				// The receiver's screen point is kept at least at (120, 160) before panning; shotX
				// and shotY hold it in world units.
				if (mode != 4)
				{
					passX = Math.max(120, passX);
					passY = Math.max(160, passY);

					Engine.panToPoint(false, passX, passY, 24, -1);
				}

				Engine.unprojectPoint(passX, passY);

				shotX = Engine.projectedX << 8;
				shotY = Engine.projectedY << 8;

				if (mode != 3)
				{
					Player.chargeMode = 2;
					Player.chargeLevel = 0;
				}

				// Pass, cross and shot need their allow flag. A pass goes out at once after the
				// pan (phase 5), a cross charges (phase 8), and a shot aims first (phase 6).
				if (allowPass && Engine.wasPressed(256) || allowCross && Engine.wasPressed(512) || allowShot && Engine.wasPressed(1024))
				{
					if (Engine.wasPressed(256))
					{
						Player.chargeMode = 1;
						enterPhase(5);
					}
					else if (Engine.wasPressed(512))
					{
						enterPhase(8);
					}
					else if (Engine.wasPressed(1024))
					{
						enterPhase(6);
					}
				}
				return false;
			}

			case 5:
				if (Engine.panArrived)
				{
					enterPhase(9);
				}
				return true;

			case 6:
				if (Engine.panArrived)
				{
					enterPhase(7);
				}
				return false;

			case 7:
				if (Engine.wasPressed(1024))
				{
					enterPhase(8);
				}
				return false;

			case 8:
				// charge the kick while the button is held
				if (Player.chargeMode == 2)
				{
					// Each held tick adds 2 up to 12. Example: a shot starts at 1 and reaches 12
					// after 6 ticks held.
					if (Engine.isHeld(512) && Player.chargeLevel < 12)
					{
						Player.chargeLevel += 2;

						if (Player.chargeLevel > 12)
						{
							Player.chargeLevel = 12;
						}
					}
					else
					{
						enterPhase(5);
					}
				}
				else if (Player.chargeMode == 3)
				{
					if (Engine.isHeld(1024) && Player.chargeLevel < 12)
					{
						Player.chargeLevel += 2;

						if (Player.chargeLevel > 12)
						{
							Player.chargeLevel = 12;
						}
					}
					else
					{
						charging = false;
						enterPhase(5);
					}
				}
				return true;

			case 9:
				if (Player.chargeMode == 1)
				{
					if (mode == 3)
					{
						kicker.crossTo(shotX, shotY, 0);
					}
					else
					{
						// Passes longer than 66560 are cut to a point 65536 away in the same
						// direction.
						if (Engine.approxLength(shotX - Car.ball.m_posX, shotY - Car.ball.m_posY) > 66560)
						{
							Player.directionTo(256, shotX - Car.ball.m_posX, shotY - Car.ball.m_posY);

							shotX = Car.ball.m_posX + (Player.stepX << 8);
							shotY = Car.ball.m_posY + (Player.stepY << 8);
						}

						kicker.passTo(shotX, shotY, -1);
					}
				}
				else if (Player.chargeMode == 2)
				{
					// The cross length is 10240 per charge level, so level 12 sends it 122880
					// toward the aim.
					Player.directionTo(10240 * Player.chargeLevel, shotX - Car.ball.m_posX >> 4, shotY - Car.ball.m_posY >> 4);
					kicker.crossTo(Car.ball.m_posX + Player.stepX, Car.ball.m_posY + Player.stepY, 0);
				}
				else if (Player.chargeMode == 3)
				{
					// Example: shot level 6 kicks with power 5888.
					kicker.shoot(11776 * Player.chargeLevel / 12);
				}

				Player.chargeMode = 0;
				return false;

			default:
				return true;
			}

		case 9:
			switch (modePhase)
			{
			case 0:
				// End mode: the ball is dropped after 5 ticks and the period ends at 200 ticks, or
				// on button 256 after 60.
				if (Car.ball.m_velX == 0 && Car.ball.m_velY == 0 && !featuredPlayerSet)
				{
					Engine.panToPoint(false, 1391, 560, 1, -1);
				}

				if (modeTicks >= 5 && Player.ballCarrier != null)
				{
					Player.ballCarrier.loseBall();
					Car.placeAt(Car.ball.m_posX, Car.ball.m_posY);
				}

				if (modeTicks == 50 && Engine.isMatchOver())
				{
					if (teamA.score >= teamB.score)
					{
						Engine.playTrack(3);
					}
					else
					{
						Engine.playTrack(2);
					}
				}

				if (modeTicks >= 200 || Engine.wasPressed(256) && modeTicks >= 60)
				{
					Engine.endPeriod();
				}
				return false;

			default:
				return false;
			}

		default:
			break;
		}

		return false;
	}

	/**
	 * Sets the phase and starts its camera or charge. Phase 7 starts the shot charge at 0 and
	 * phase 8 sets the starting level for the charge mode.
	 */
	private static void enterPhase(int phase)
	{
		modePhase = phase;

		switch (phase)
		{
		case 5:
			Engine.panToPoint(false, kicker.m_screenX, kicker.m_screenY, 24, kicker.facing);
			return;

		case 6:
			if (modeTeam.attacksPositiveX)
			{
				Engine.panToPoint(false, 2127, 306, 12, -1);
				return;
			}

			Engine.panToPoint(false, 645, 810, 12, -1);
			return;

		case 7:
			Player.chargeMode = 3;
			Player.chargeLevel = 0;
			charging = true;
			return;

		case 8:
			if (Player.chargeMode == 2)
			{
				Player.chargeLevel = 4;
				return;
			}

			if (Player.chargeMode == 3)
			{
				Player.chargeLevel = 1;
				return;
			}
			break;

		case 9:
			Engine.panToBall(true);
			Engine.updatePan(true);
			break;

		default:
			break;
		}
	}

	/**
	 * In the shootout only the defending keeper is placed, on the goal line.
	 */
	private static void placePlayers(int step)
	{
		if (Engine.matchPeriod == 99)
		{
			Player keeper;

			(keeper = modeTeam.other.goalkeeper).m_posX = 135168;
			keeper.m_posY = 0;
			keeper.facing = 6;
			return;
		}

		for (int team = 0; team < 2; team++)
		{
			for (int slot = 0; slot < 11; slot++)
			{
				Car player = teams[team].actors[slot];

				if (slot != 0 && step != 0)
				{
					// Outfield players stop step pixels short of their targets (on them when nearer)
					// when step is nonzero; keepers jump straight there.
					clampDistance(step, player.m_posX, player.m_posY, player.targetX, player.targetY);

					player.m_posX = clampedX;
					player.m_posY = clampedY;
				}
				else
				{
					player.m_posX = player.targetX;
					player.m_posY = player.targetY;
				}
			}
		}
	}

	// positions for a set piece
	private void planSetPiece()
	{
		updateTileCoords();
		replanPending = false;

		aimX = toTile(modeTargetX);
		aimY = toTile(modeTargetY);

		if (mode == 4)
		{
			int x = side == -1 ? bottomLimit + 6 : topLimit - 4;

			aimX = x;
			interpolateZones(x);
		}
		else
		{
			interpolateZones(toTile(modeTargetX));
		}

		placeKeeper();

		System.arraycopy(Engine.emptyOccupancy, 0, this.occupancy, 0, 693);

		if (mode != 6 && mode != 7)
		{
			if (mode == 8)
			{
				// keep everyone out of the penalty area
				int fromX;
				int toX;

				if (modeSide != teamIndex)
				{
					fromX = -16;
					toX = -11;
				}
				else
				{
					fromX = 11;
					toX = 16;
				}

				// Starts at y -6 in column fromX. Each column marks 13 rows and then skips 8,
				// which moves to the next column's -6.
				int index = (fromX + 16) * 21 + 4;

				for (int x = fromX; x <= toX; x++)
				{
					for (int y = -6; y <= 6; y++)
					{
						this.occupancy[index++] |= teamIndex + 1;
					}

					index += 8;
				}
			}
			else
			{
				markArea(aimX, aimY, 1, teamIndex + 1, -1, false);
			}
		}
		else
		{
			markArea(aimX, aimY, 4, teamIndex + 1, -1, false);
		}

		for (int i = 1; i < 11; i++)
		{
			actors[i].nextAiState = 0;
		}

		if ((mode == 6 || mode == 7) && modePhase >= 3 && side == -1)
		{
			// The last wallSize slots, from 10 down, form the wall and are marked with radius 2.
			for (int i = 0; i < wallSize; i++)
			{
				Player wall;

				(wall = actors[10 - i]).nextAiState = 11;

				markArea(toTile(wall.m_posX), toTile(wall.m_posY), 2, teamIndex + 1, -1, false);

				if (wall.userControlled)
				{
					chooseNearestTarget();
				}
			}
		}

		if (modePhase >= 3)
		{
			if (teamIndex == modeSide)
			{
				kicker.nextAiState = 9;
			}

			// The attacking team's nearest player gets state 10 a few tiles ahead of the ball in
			// the kicker's facing: 2 for modes 3 and 5, 4 for modes 4, 6 and 7.
			if (side == 1 && mode != 8)
			{
				int distance = 0;

				if (mode != 3 && mode != 5)
				{
					if (mode == 4 || mode == 6 || mode == 7)
					{
						distance = 4;
					}
				}
				else
				{
					distance = 2;
				}

				int dir = relativeDir(kicker.facing);

				int x = aimX + distance * directionDeltas[2 * dir];
				int y = aimY + distance * directionDeltas[2 * dir + 1];

				int slot = nearestActor(x, y, true);

				actors[slot].nextAiState = 10;
				tryPlace(slot, x, y, false);
			}
			else
			{
				// Defenders mark each receiver (state 10) at 64 and each support runner (state 4)
				// at 32.
				for (int i = 1; i < 11; i++)
				{
					int state;

					if ((state = other.actors[i].aiState) == 10 || state == 4)
					{
						if (state == 4)
						{
							coverPlayer(i, 1);
						}
						else
						{
							coverPlayer(i, 2);
						}

						int x = toTile(reachX);
						int y = toTile(reachY);

						int slot = nearestActor(x, y, true);

						actors[slot].nextAiState = 8;
						actors[slot].plannedCoverSlot = i;
						tryPlace(slot, x, y, false);
					}
				}
			}
		}

		// Corners send five helpers and attacking-half free kicks three toward the front central
		// spot.
		if ((mode == 5 || mode == 7 && aimX > 0) && side == 1)
		{
			int helpers = 3;

			if (mode == 5)
			{
				helpers += 2;
			}

			for (int i = 0; i < helpers; i++)
			{
				pickSupportSpot(1);

				int slot = nearestActor(formX, formY, true);

				actors[slot].nextAiState = 4;
				tryPlace(slot, formX, formY, false);
			}
		}

		if (Engine.matchPeriod == 99)
		{
			for (int i = 0; i < 11; i++)
			{
				if (actors[i] != kicker && actors[i] != modeTeam.other.goalkeeper)
				{
					actors[i].nextAiState = -1;
				}
			}
		}

		for (int i = 1; i < 11; i++)
		{
			if (actors[i].nextAiState == 0)
			{
				planZoneSpot(i);

				// In phase 1 unassigned players wait with state 12 before walking.
				if (modePhase == 1)
				{
					actors[i].nextAiState = 12;
				}
			}

			if (actors[i].aiState != actors[i].nextAiState)
			{
				movedFlags[i] = true;
			}
			else
			{
				if (actors[i].aiState == 8)
				{
					movedFlags[i] = actors[i].coverSlot != actors[i].plannedCoverSlot;
					continue;
				}

				if (actors[i].aiState == 11)
				{
					continue;
				}

				movedFlags[i] = actors[i].targetTileX != actors[i].planTileX || actors[i].targetTileY != actors[i].planTileY;
			}
		}
	}

	// celebrations and other scenes outside play
	private void planScene()
	{
		replanPending = false;

		System.arraycopy(Engine.emptyOccupancy, 0, occupancy, 0, 693);

		for (int i = 0; i < 11; i++)
		{
			actors[i].nextAiState = 200;
		}

		switch (mode)
		{
		case 1:
		case 9:
			if (mode == 9 && !featuredPlayerSet)
			{
				if (Car.ball.m_velX == 0 && Car.ball.m_velY == 0)
				{
					Engine.panToPoint(false, 1391, 560, 1, -1);
				}

				for (int i = 0; i < 11; i++)
				{
					actors[i].nextAiState = 205;
					actors[i].planTileX = -1;
					actors[i].planTileY = attacksPositiveX ? -12 : 12;
				}
				break;
			}

			// The celebrating team is the side that did not take the restart in mode 1, or the
			// leading team in mode 9.
			if (1 - modeSide == teamIndex && mode == 1 || score > other.score && mode == 9)
			{
				int x;
				int y;

				if (featuredPlayerSet)
				{
					// The celebration tile is near a corner: toward the featured player's side at
					// x ±8, or tile 16 with a random y side.
					x = toTile(featuredPlayer.m_posX) > 0 ? 8 : -8;
					y = toTile(featuredPlayer.m_posY) >= 0 ? 10 : -10;
				}
				else
				{
					x = 16;
					y = Engine.randomRange(0, 1) == 0 ? 10 : -10;
				}

				Engine.randomRange(0, 9);

				celebrationMove = 2;

				Player scorer = null;

				if (featuredPlayerSet)
				{
					scorer = featuredPlayer;
				}
				else if (Player.previousCarrier != null && Player.previousCarrier.team.teamIndex == 1 - modeSide)
				{
					scorer = Player.previousCarrier;
				}

				if (scorer != null)
				{
					// Scorers pick styles 0 to 2 60% of the time, otherwise 3 or 4 with one extra
					// move and a spot pulled 3 tiles in and 2 across.
					if (Engine.randomRange(0, 9) < 6)
					{
						celebrationStyle = Engine.randomRange(0, 2);
						waitCount = 0;
					}
					else
					{
						celebrationStyle = Engine.randomRange(3, 4);
						waitCount = 1;

						x -= x > 0 ? 3 : -3;
						y -= y > 0 ? 2 : -2;
					}

					Engine.panToActor(false, scorer, false);

					scorer.nextAiState = 201;
					tryPlace(scorer.slot, x, y, false);
				}
				else
				{
					celebrationStyle = 0;
					Engine.panToActor(false, other.goalkeeper, false);
				}

				celebrationX = toWorldExact(x);
				celebrationY = toWorldExact(y);

				for (int i = 0; i < 11; i++)
				{
					if (actors[i].nextAiState == 200)
					{
						boolean join = false;

						// In mode 9 shootouts slots 0, 3, 6 and 9 join. Otherwise in mode 9
						// players on the featured player's half join, and in mode 1 players beyond
						// tile 8.
						if (mode == 9)
						{
							if (Engine.matchPeriod == 99)
							{
								join = i % 3 == 0;
							}
							else
							{
								join = featuredPlayer.m_posX > 0 && actors[i].m_posX > 0 || featuredPlayer.m_posX < 0 && actors[i].m_posX < 0;
							}
						}
						else if (toTile(actors[i].m_posX) > 8)
						{
							join = toTile(actors[i].m_posX) > 8;
						}

						if (join)
						{
							actors[i].nextAiState = 202;
							tryPlace(i, x, y, false);
						}
					}
				}
				break;
			}

			for (int i = 0; i < 11; i++)
			{
				actors[i].nextAiState = 203;
			}
			break;

		case 6:
			if (offsidePlayer.team.teamIndex == teamIndex)
			{
				offsidePlayer.nextAiState = 203;
			}
			break;

		case 7:
			if (foulVictim != null && foulVictim.team.teamIndex == teamIndex)
			{
				foulVictim.nextAiState = 207;
			}
			break;

		case 8:
			if (Engine.matchPeriod != 99)
			{
				if (foulVictim != null && foulVictim.team.teamIndex == teamIndex)
				{
					foulVictim.nextAiState = 207;
				}
				break;
			}

			if (pendingResult)
			{
				if (teamIndex == 1 - modeSide)
				{
					celebrationStyle = 0;

					actors[kickerIndex].nextAiState = 201;
					actors[kickerIndex].planTileX = 0;
					actors[kickerIndex].planTileY = 0;
					break;
				}

				goalkeeper.nextAiState = 203;
				break;
			}

			if (teamIndex == 1 - modeSide)
			{
				actors[kickerIndex].nextAiState = 203;
			}
			break;

		default:
			break;
		}

		for (int i = 0; i < 11; i++)
		{
			if (actors[i].aiState != actors[i].nextAiState)
			{
				movedFlags[i] = true;
			}
		}
	}

	/**
	 * Only in open play and when the last carrier was a teammate. Game modes 1, 2 and 6 never
	 * report offside.
	 */
	static boolean isOffside(Player player)
	{
		if (Engine.gameMode != 2 && Engine.gameMode != 1 && Engine.gameMode != 6)
		{
			if (mode == 0 && player != null && Car.mode != Car.HIGH_SHORT && Car.mode != Car.HEADER_LONG && Car.mode != Car.WALL_BOUNCE
				&& Player.previousCarrier.team.teamIndex == player.team.teamIndex)
			{
				// Players not ahead of the last carrier plus 1024, and players in their own half,
				// are never offside.
				if (player.team.attacksPositiveX ? player.m_posX < Player.previousCarrier.m_posX + 1024 : player.m_posX > Player.previousCarrier.m_posX - 1024)
				{
					return false;
				}

				int opponents = 1 - player.team.teamIndex;
				int margin;

				// Example: 10240 from the carrier on x only gives margin 2560 + 1280 = 3840. Any
				// outfield opponent within that margin of the player, or beyond him, keeps him
				// onside.
				if (Player.ballCarrier != null)
				{
					margin = 2560 + ((Math.abs(player.m_posX - Player.ballCarrier.m_posX) >> 3) + (Math.abs(player.m_posY - Player.ballCarrier.m_posY) >> 3));
				}
				else
				{
					margin = 2560 + ((Math.abs(player.m_posX - Player.previousCarrier.m_posX) >> 3) + (Math.abs(player.m_posY - Player.previousCarrier.m_posY) >> 3));
				}

				if (player.team.attacksPositiveX)
				{
					if (player.m_posX < 0)
					{
						return false;
					}

					for (int i = 1; i < 11; i++)
					{
						if (player.m_posX < teams[opponents].actors[i].m_posX + margin)
						{
							return false;
						}
					}
				}
				else
				{
					if (player.m_posX > 0)
					{
						return false;
					}

					for (int i = 1; i < 11; i++)
					{
						if (player.m_posX > teams[opponents].actors[i].m_posX - margin)
						{
							return false;
						}
					}
				}

				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Links the players to this team, sets the keeper's speed and loads formation 8 for team 0 or
	 * the chosen one for team 1. teams[1 - index] must already be set.
	 */
	final void initTeam(int index)
	{
		this.teamIndex = index;

		other = teams[1 - index];
		goalkeeper = actors[0];
		goalkeeper.nextAiState = 100;
		goalkeeper.speed = 1792;

		for (int i = 0; i < 11; i++)
		{
			actors[i].team = this;
			actors[i].otherTeam = other;
			actors[i].slot = i;
		}

		if (this.teamIndex == 0)
		{
			loadTeamData(8);
			return;
		}

		loadTeamData(Engine.teamBNumber);
	}

	// each team record is 67 bytes: formation digits, then 6 bytes per outfield player, then zone limits
	final void loadTeamData(int team)
	{
		this.teamNo = team;

		int defenders;
		// Bytes 1 and 2 are ASCII digits ('0' is 48). Example: 4 and 4 make slots 1 to 4 defenders
		// and 5 to 8 midfield.
		int midfield = (defenders = Engine.formationData[team * 67 + 1] - 48) + Engine.formationData[team * 67 + 2] - 48;

		int start = team * 67 + 5;

		goalkeeper.formationX = -16;
		goalkeeper.formationY = 0;
		goalkeeper.formationLine = 0;

		for (int i = 1; i < 11; i++)
		{
			int row = i - 1;
			Player player;

			(player = actors[i]).formationX = Engine.formationData[start + row * 6];
			player.formationY = Engine.formationData[start + row * 6 + 1];

			System.arraycopy(Engine.formationData, start + row * 6 + 2, stepLimits, i << 2, 4);

			// Every player may push 4 tiles ahead of his formation x when attacking.
			player.zoneFrontX = player.formationX + 4;

			if (i <= defenders)
			{
				// zoneBackX is pulled toward the own goal line by line: half for defenders, two thirds
				// for midfield, three quarters for forwards. Example: formationX -4 for a defender
				// gives 12 / 2 - 16 = -10.
				player.zoneBackX = (player.formationX + 16) / 2 - 16;
				player.formationLine = 1;
			}
			else if (i <= midfield)
			{
				player.zoneBackX = (player.formationX + 16) * 2 / 3 - 16;
				player.formationLine = 2;
			}
			else
			{
				player.zoneBackX = (player.formationX + 16) * 3 / 4 - 16;
				player.formationLine = 3;
			}
		}

		topLimit = Engine.formationData[team * 67 + 65];
		bottomLimit = Engine.formationData[team * 67 + 66];

		// formation label: the digits separated by dashes
		byte[] label = new byte[7];

		// Byte 45 is an ASCII dash. The label is bytes 1 to 4 of the record with a dash between
		// each.
		for (int i = 0; i < label.length; i++)
		{
			if ((i & 1) == 1)
			{
				label[i] = 45;
			}
			else
			{
				label[i] = Engine.formationData[67 * this.teamNo + 1 + i / 2];
			}
		}

		Engine.teamLabels[teamIndex] = new String(label);
	}

	// tile of the last opponent or the ball, whichever is further back
	private int frontmostX()
	{
		int frontX = Car.ball.m_posX;

		for (int i = 1; i < 11; i++)
		{
			int x = other.actors[i].m_posX;

			if (attacksPositiveX ? x > frontX : x < frontX)
			{
				frontX = x;
			}
		}

		return toTile(frontX);
	}

	/**
	 * Per-tick team update: offside line, replan if needed, user focus and receiver, queue
	 * refresh, then starting queued commands. It does nothing in the tutorial from stage 51.
	 */
	final void tick()
	{
		if (Engine.gameMode == 6 && stage >= 51)
		{
			return;
		}

		if (routeActive && Car.looseBall)
		{
			routeActive = false;
		}

		updatePowerBoost();

		offsideLine = frontmostX();

		// replanPending stays set until the replan for this mode has run; replanTicks counts ticks since
		// then.
		if (replanTriggered && !replanPending)
		{
			replanPending = true;
			replanTicks = 0;
		}

		// In open play the attacking team replans every tick while pending. The defending team
		// replans once, 3 ticks after the trigger, which delays its reaction.
		if (replanPending)
		{
			switch (mode)
			{
			case 0:
				if (side == 1)
				{
					planFrame();

					// idleReplanDue makes the idle-player pass (replanIdle) run either in the same
					// tick or on the next tick.
					if (idleReplanDue)
					{
						replanIdle();
						idleReplanDue = false;
					}
					else
					{
						idleReplanDue = true;
					}
				}
				else if (side == -1 && replanTicks == 3)
				{
					planFrame();

					if (idleReplanDue)
					{
						replanIdle();
						idleReplanDue = false;
					}
					else
					{
						idleReplanDue = true;
					}
				}

				replanTicks++;
				break;

			case 1:
			case 9:
				// Scenes replan only in phase 0; restart modes 3 to 8 use planSetPiece after it.
				// Mode 2 has no planner, so its pending flag stays set.
				if (modePhase == 0)
				{
					planScene();
				}
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (modePhase != 0)
				{
					planSetPiece();
					break;
				}

				planScene();
				break;

			default:
				break;
			}
		}
		else if (idleReplanDue)
		{
			replanIdle();
			idleReplanDue = false;
		}

		// Only the user's team in open play updates focus and receiver hints.
		if (computer == 0 && mode == 0)
		{
			chooseNearestTarget();
			updatePassReceiver();
		}

		updateActors();

		for (int slot = 10; slot >= 0; slot--)
		{
			Player player;

			if ((player = actors[slot]).aiState != -1)
			{
				// An empty queue clears the player's command, and in open play leaves the facing
				// to turnTo(-1).
				if (commandCounts[slot] == 0)
				{
					player.clearCommand(false);

					if (mode == 0)
					{
						player.turnTo(-1);
					}
				}
				else if (player.isReady() || commandBuffer[slot << 4] == -1)
				{
					removeCommand(slot);

					if (commandCounts[slot] != 0)
					{
						// Action 17 is stopped with stopMarking before the next command runs.
						if (player.actionCode == 17)
						{
							player.stopMarking();
						}

						executeCommand(slot);
					}
				}
			}
		}
	}
}
