import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a match rests on, called on a friendly held still by hiding the canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {

	@BeforeClass
	public static void pausedMatch() throws Exception {
		Phone.startToMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Engine.gameMode == 0 && Match.mode == 2 && Match.modePhase == 3;
			}
		});
		// hidden, the loop stops painting: nothing moves while the rules are called
		GameMidlet.canvas.hideNotify();
		Thread.sleep(300);
	}

	private static void clockAt(int minute) throws Exception {
		// the clock stands still on a state's first frame
		Engine.stateFrame = 5;
		Match.mode = 0;
		Engine.clockHeld = false;
		Engine.lastClockTime = System.currentTimeMillis();
		Engine.periodElapsed = (long) Engine.timeLimit * minute / 90 + 100;
		Phone.call("updateClock", new Class[0]);
	}

	@Test
	public void aPeriodEndsAtItsMinuteOnlyWithTheBallInTheMiddleThird() throws Exception {
		Engine.matchPeriod = 1;
		Engine.periodMinutes = 45;
		Car.ball.m_posX = 100000;
		clockAt(44);
		assertEquals(44, Engine.clockMinutes);
		assertEquals(0, Match.mode);
		clockAt(46);
		assertEquals(45, Engine.clockMinutes);
		assertTrue(Engine.clockHeld);
		assertEquals(0, Match.mode);
		Car.ball.m_posX = 0;
		clockAt(46);
		assertEquals(9, Match.mode);
		assertFalse(Engine.clockHeld);
	}

	@Test
	public void bADrawGoesToExtraTimeAndPenaltiesOnlyWhereAllowed() throws Exception {
		Match.teamA.score = 1;
		Match.teamB.score = 1;
		Engine.extraTimeAllowed = true;
		Engine.shootOutAllowed = true;
		Engine.matchPeriod = 1;
		assertFalse(Engine.isMatchOver());
		Engine.matchPeriod = 2;
		assertFalse(Engine.isMatchOver());
		Engine.matchPeriod = 4;
		assertFalse(Engine.isMatchOver());
		Engine.matchPeriod = 99;
		assertTrue(Engine.isMatchOver());
		Engine.matchPeriod = 2;
		Engine.extraTimeAllowed = false;
		assertTrue(Engine.isMatchOver());
		Engine.extraTimeAllowed = true;
		Match.teamB.score = 2;
		assertTrue(Engine.isMatchOver());
		// half-time: the other side kicks off, both ends change, the second half starts at 45
		Engine.matchPeriod = 1;
		int kickoff = Match.kickoffTeam;
		boolean left = Match.teamA.attacksPositiveX;
		Engine.endPeriod();
		assertEquals(2, Engine.matchPeriod);
		assertEquals(45, Engine.clockMinutes);
		assertEquals(1 - kickoff, Match.kickoffTeam);
		assertEquals(!left, Match.teamA.attacksPositiveX);
		assertEquals(2, Match.mode);
	}

	private static void ballOutAt(int x, int y) {
		Match.mode = 0;
		Car.mode = Car.CARRIED;
		Car.ball.m_posX = x;
		Car.ball.m_posY = y;
		Car.ball.m_posZ = 0;
		Car.ball.m_velX = Car.ball.m_velY = Car.ball.m_velZ = 0;
		Car.ballOutsideCount = 0;
		Car.ball.updatePosition();
		Car.ball.updatePosition();
	}

	@Test
	public void cTheRestartFollowsWhereTheBallLeftAndWhoTouchedItLast() throws Exception {
		Engine.matchPeriod = 1;
		Player.ballCarrier = null;
		Player.previousCarrier = Match.teamA.actors[5];
		Match.teamA.attacksPositiveX = true;
		Match.teamB.attacksPositiveX = false;
		ballOutAt(0, 90000);
		assertEquals(3, Match.mode);
		assertEquals(1, Match.modeSide);
		ballOutAt(-138000, 40000);
		assertEquals(5, Match.mode);
		ballOutAt(137000, 40000);
		assertEquals(4, Match.mode);
		assertEquals(1, Match.modeSide);
		// a goal: the score, then the scorer's side and minute in the goal list
		Match.kickoffTeam = 0;
		Match.teamA.score = 0;
		Match.teamB.score = 0;
		Engine.clockMinutes = 17;
		ballOutAt(137000, 0);
		assertEquals(1, Match.mode);
		assertEquals(1, Match.teamA.score);
		assertEquals(0, Engine.goalRecords[0]);
		assertEquals(0, Engine.goalRecords[2]);
		assertEquals(17, Engine.goalRecords[3]);
	}

	private static void penalty(int round, boolean scored, boolean... before) {
		Engine.matchPeriod = 99;
		Match.mode = 0;
		Match.modeSide = round % 2;
		Match.roundIndex = round;
		Match.pendingResult = scored;
		for (int i = 0; i < before.length; i++) {
			Match.roundResults[i] = before[i];
		}
		Match.roundResultTick = Engine.frameTicks - 1;
		Match.updateMode();
	}

	@Test
	public void dTheShootOutEndsOnceItIsDecided() throws Exception {
		Match.teamA.score = Match.teamB.score = 0;
		// 1-1 after two kicks: the next kick follows, from the other end
		penalty(1, true, true);
		assertEquals(8, Match.mode);
		assertEquals(2, Match.roundIndex);
		assertEquals(1, Match.teamB.score);
		// 3-0 with the second side's third miss: it cannot catch up
		penalty(5, false, true, false, true, false, true);
		assertEquals(9, Match.mode);
		// sudden death: both score, then only one of a pair
		penalty(11, true, true);
		assertEquals(8, Match.mode);
		penalty(11, false, true);
		assertEquals(9, Match.mode);
	}

	private static void record(int moves) throws Exception {
		Phone.call("beginRecord", new Class[0]);
		for (int i = 0; i < moves; i++) {
			Engine.recordDraw(0, -3, 5, true, false, i, 1);
		}
		Phone.call("finishRecord", new Class[0]);
	}

	private static void step(int key) throws Exception {
		Engine.isAnimating = false;
		Engine.replayRedrawPending = false;
		Phone.set("pressedKeys", Integer.valueOf(key));
		Phone.call("replayRecord", new Class[0]);
		Phone.set("pressedKeys", Integer.valueOf(0));
	}

	@Test
	public void eTheReplayRingDropsTheOldestRecordAndStepsBothWays() throws Exception {
		// recording runs only during play
		Engine.gameState = 4;
		Match.mode = 0;
		Phone.set("replayRing", new short[2580]);
		Engine.replayTail = Engine.replayHead = 0;
		Engine.replayHasRecords = false;
		// 56 moves make a 228-short record; the twelfth no longer fits in 2580 shorts
		for (int i = 0; i < 12; i++) {
			record(56);
		}
		assertEquals(228, Engine.replayTail);
		assertEquals(12 * 228 - 2580, Engine.replayHead);
		Engine.replayReadPos = Engine.replayTail;
		Engine.replayForwardSteps = 0;
		step(4);
		assertEquals(456, Engine.replayReadPos);
		assertEquals(-3, Engine.recordBuffer[4] >> 1);
		step(64);
		assertEquals(228, Engine.replayReadPos);
		step(64);
		assertEquals(228, Engine.replayReadPos);
		for (int i = 0; i < 11; i++) {
			step(4);
		}
		assertEquals(Engine.replayHead, Engine.replayReadPos);
		step(64);
		assertEquals(Engine.replayHead + 2580 - 228, Engine.replayReadPos);
	}

	@Test
	public void fABallOffThePostSharesItsSpeedBetweenBothAxes() {
		Car.ball.m_posX = 135168 - 1024;
		Car.ball.m_posY = 7936;
		Car.ball.m_posZ = 2048;
		Car.ball.m_velX = 2048;
		Car.ball.m_velY = Car.ball.m_velZ = 0;
		// with every draw 1 the ball comes off at X -255, so it meets the post once
		Random was = Engine.random;
		Engine.random = new Random() {
			public int nextInt() {
				return 1;
			}
		};
		try {
			Car.ball.bounceOffGoal();
		} finally {
			Engine.random = was;
		}
		// the post keeps a quarter of 2048; Y gets what X leaves of it
		assertEquals(-255, Car.ball.m_velX);
		assertEquals(512, Math.abs(Car.ball.m_velX) + Math.abs(Car.ball.m_velY));
	}

	@Test
	public void gASupportRunGoesPastAnOpponentCloseInFrontOfTheBallOwner() throws Exception {
		Player owner = Match.teamA.actors[9];
		Player.ballCarrier = owner;
		for (int i = 1; i < 11; i++) {
			Match.teamB.actors[i].distance = 200 << 8;
		}
		Player near = Match.teamB.actors[4];
		near.distance = 40 << 8;
		near.directionToBall = owner.facing;
		near.m_posX = near.m_posY = 0;
		assertEquals(Boolean.TRUE, Phone.callOn(Match.teamA, Match.class, "pickSupportSpot", new Class[] { int.class }, 2));
	}

	@Test
	public void hAPlayerWhoJoinsTheCelebrationFromBeyondTheGoalLineWalksBackOntoIt() throws Exception {
		Match team = Match.teamA;
		Match.mode = 1;
		team.celebrationStyle = 1;
		Player.oneTwoRunners[team.teamIndex] = null;
		for (int i = 0; i < 11; i++) {
			team.movedFlags[i] = false;
		}
		Player joining = team.actors[10];
		joining.userControlled = false;
		joining.nextAiState = 202;
		joining.m_posX = 140000;
		team.movedFlags[10] = true;
		Phone.callOn(team, Match.class, "updateActors", new Class[0]);
		// the walk back to the line, the run to the spot and the celebration fill the slot's queue
		assertEquals(4, team.commandCounts[10]);
		assertEquals(135168, team.commandBuffer[(10 << 4) + 5]);
	}

	@Test
	public void iAPlayerSheetReadsWholeFromAStreamThatGivesItInParts() throws Exception {
		AnimSheet whole = new AnimSheet();
		whole.load("/body0.pbg");
		InputStream in = "/body0.pbg".getClass().getResourceAsStream("/body0.pbg");
		byte[] file = new byte[in.available()];
		new DataInputStream(in).readFully(file);
		// a packed resource's stream may give fewer bytes than a read asks for
		InputStream parts = new ByteArrayInputStream(file) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		AnimSheet sheet = new AnimSheet();
		Phone.callOn(sheet, AnimSheet.class, "readData", new Class[] { DataInputStream.class }, new DataInputStream(parts));
		assertArrayEquals(whole.pixels, sheet.pixels);
		assertArrayEquals(whole.offsets, sheet.offsets);
	}
}
