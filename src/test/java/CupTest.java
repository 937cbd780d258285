/*
 * Drives the game through the emulator and then calls the cup's internal methods directly, with
 * JUnit running the tests in name order so each one starts on menu screen 101, where the one
 * before it left off. Tests a to c press keys as a player would: a cup round whose saved record is
 * read back and reloaded, then training, then the gallery. Tests d to f start a fresh cup with
 * newCup. They then call listCupFixtures, playCupRound and playFixture by name, checking the
 * points, the group pairings and the bracket against teamStats and bracketSlots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup, training and the photo gallery as a player meets them, then the cup's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {

	/**
	 * Empty parameter-type list for Phone.call on methods that take no arguments.
	 */
	private static final Class<?>[] NONE = {};

	@BeforeClass
	public static void toMenu() throws Exception {
		// sound off, as the driver answers it
		Phone.start();
		Phone.waitForState(9);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// After state 8, one more FIRE reaches screen 101, the menu every test here starts from
		// and returns to.
		Phone.waitForState(8);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
	}

	/**
	 * One row per slot: column 1 holds the points that tests a and d check, and columns 5 and 6
	 * feed rank.
	 */
	private static byte[][] stats() throws Exception {
		return (byte[][]) Phone.field("teamStats");
	}

	private static byte[] bytes(String name) throws Exception {
		return (byte[]) Phone.field(name);
	}

	/**
	 * Presses key until the screen shows; for the result screen 106 the keys stop once
	 * Phone.resultQueued(), and it waits for the screen. In a match the clock is kept a few seconds
	 * a period.
	 */
	private static void pressUntil(int key, int screen) throws Exception {
		// Two minutes of wall-clock time before the loop fails with the screen it is stuck on.
		long end = System.currentTimeMillis() + 120000;
		// The loop ends either on gameState 2 showing the target screen or, for 106 only, once a
		// result is queued.
		while (!(Engine.gameState == 2 && Engine.currentScreen == screen) && !(screen == 106 && Phone.resultQueued())) {
			assertTrue("stuck on screen " + Engine.currentScreen, System.currentTimeMillis() < end);
			// The cap is checked on every pass, so any time limit above 1500 is cut back before
			// the next press.
			if (Phone.num("timeLimit") > 1500) {
				Phone.set("timeLimit", Integer.valueOf(1500));
			}
			Phone.press(key);
			Phone.frames(3);
		}
		// Also needed after the resultQueued exit, which can leave the loop before screen 106 is
		// up.
		Phone.waitForScreen(screen);
	}

	/** Starts a cup of 16 teams at round 0, as New on screen 110 does. */
	private static void newCup() throws Exception {
		Phone.set("cupMode", Integer.valueOf(1));
		Phone.set("slotCount", Integer.valueOf(16));
		Phone.call("resetCup", NONE);
		for (int i = 0; i < 16; i++) {
			// Column 0, the value test f treats as strength, becomes 40 + 3i, from 40 for slot 0
			// up to 85 for slot 15, so no two slots tie.
			stats()[i][0] = (byte) (40 + 3 * i);
		}
	}

	@Test
	public void a_aCupGroupRoundIsPlayedAndTheTableIsUpdatedSavedAndLoaded() throws Exception {
		// Three DOWN presses move to the cup item; FIRE then steps through screens 110, 103, 113,
		// 114 and 116 in turn.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		pressUntil(Phone.FIRE, 110);
		pressUntil(Phone.FIRE, 103);
		pressUntil(Phone.FIRE, 113);
		pressUntil(Phone.FIRE, 114);
		pressUntil(Phone.FIRE, 116);
		Phone.press(Phone.FIRE);
		// Waits until the match is running: state 4 with a nonzero mode.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Engine.gameState == 4 && Match.mode > 0;
			}
		});
		// Team A starts two goals up; the points below are still worked out from the final scores
		// read at the result screen.
		Match.teamA.score = 2;
		pressUntil(Phone.FIRE, 106);
		int a = Match.teamA.score, b = Match.teamB.score, me = Phone.num("userSlot");
		// 3 for a win, 1 for a draw and 0 for a loss, seen from team A, e.g. 2-1 gives 3; the
		// check on userSlot's row assumes the player is team A.
		int points = a > b ? 3 : a == b ? 1 : 0;
		pressUntil(Phone.FIRE, 115);
		// One group round played moves the round from 0 to 1.
		assertEquals(1, Phone.num("currentRound"));
		assertEquals(points, stats()[me][1]);
		RecordStore store = RecordStore.openRecordStore("cup_sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// the round, the team, the table rows of 7 from 3, bracketSlots from 227, slotTeams from 325, userResult at 358
		assertEquals(364, record.length);
		// Slot s's table row starts at 3 + 7s, so its points byte is at 3 + 7s + 1, e.g. slot 5 at
		// 39; bracketSlots fills bytes 227 to 258.
		assertEquals(1, record[0]);
		assertEquals(me, record[1]);
		assertEquals(points, record[3 + 7 * me + 1]);
		assertArrayEquals(bytes("bracketSlots"), java.util.Arrays.copyOfRange(record, 227, 259));
		assertEquals(bytes("slotTeams")[me], record[325 + me]);
		assertEquals(Phone.num("userResult"), record[358]);
		// loading puts the saved cup back
		Phone.set("currentRound", Integer.valueOf(5));
		((int[]) Phone.field("sideSlots"))[0] = me + 1;
		// Each field is pushed off its saved value, so the load at 109 must overwrite every one to
		// pass the checks after it.
		stats()[me][1] = (byte) (points + 7);
		bytes("bracketSlots")[24] = (byte) (record[227 + 24] + 1);
		bytes("slotTeams")[me] = (byte) (record[325 + me] + 1);
		Phone.set("userResult", Byte.valueOf((byte) (record[358] + 1)));
		// Passing false loads from cup_sav instead of saving.
		Phone.call("persistTournament", new Class<?>[] { boolean.class, String.class }, Boolean.FALSE, "cup_sav");
		assertEquals(1, Phone.num("currentRound"));
		assertEquals(me, ((int[]) Phone.field("sideSlots"))[0]);
		assertEquals(points, stats()[me][1]);
		assertArrayEquals(java.util.Arrays.copyOfRange(record, 227, 259), bytes("bracketSlots"));
		assertEquals(record[325 + me], bytes("slotTeams")[me]);
		assertEquals(record[358], Phone.num("userResult"));
		// Back out through screen 114 to the menu, leaving it ready for test b.
		pressUntil(Phone.FIRE, 114);
		pressUntil(Phone.LEFT_SOFT, 101);
	}

	@Test
	public void b_trainingStartsWithItsFlagAndEndsWithItClearedAtTheMenu() throws Exception {
		// UP from the item test a left selected lands on item 2.
		Phone.press(Phone.UP);
		assertEquals(2, Phone.num("menuCursor"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		// the shoot-out practice: kind 99, a penalty kick
		assertEquals(Boolean.TRUE, Phone.field("training"));
		// The asserts check that training starts with its flag set, period 99 and mode 8.
		assertEquals(99, Engine.matchPeriod);
		assertEquals(8, Match.mode);
		// Right soft leads to screen 3; two DOWN presses and FIRE then reach screen 124, whose
		// FIRE goes back to 101, where training must be false again.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(124);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
		assertEquals(Boolean.FALSE, Phone.field("training"));
	}

	/** A pixel left of the photo's caption. */
	private static int pixel() throws Exception {
		// Three frames pass first so the probe reads the latest paint.
		Phone.frames(3);
		int[] rgb = new int[1];
		((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage().getRGB(rgb, 0, 1, 4, 40, 1, 1);
		// The mask drops the alpha byte, so pure white compares equal to 0xffffff.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void c_theGalleryStepsOverALockedAndAnUnlockedPhoto() throws Exception {
		// Marks photo 3 unlocked before the gallery opens, so the next photo after 2 differs in
		// how it paints.
		bytes("photoUnlocked")[3] = 1;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
		int photo = Phone.num("photoIndex");
		// RIGHT steps forward through 18 photos with wrap-around; opening at 16 takes three
		// presses: 17, 0, 1... and then 2, four in all.
		for (int i = photo; i != 2; i = (i + 1) % 18) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(2, Phone.num("photoIndex"));
		// The probe is pure white at photo 2 and not at the unlocked photo 3; FIRE steps forward
		// like RIGHT and LEFT steps back.
		assertEquals(0xffffff, pixel());
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.num("photoIndex"));
		assertNotEquals(0xffffff, pixel());
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.num("photoIndex"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(101);
	}

	private static int rank(int slot) throws Exception {
		byte[] s = stats()[slot];
		// Points times 1000 plus a signed 16-bit value, with byte 5 high; & 0xff stops the low
		// byte sign-extending, e.g. 6 points with bytes 0xFF, 0xFE gives 6000 - 2 = 5998.
		return s[1] * 1000 + (short) ((s[5] << 8) | (s[6] & 0xff));
	}

	@Test
	public void d_groupRoundsPairEachTeamWithTheOtherThreeScoreThreeOneNoughtAndRankTheGroups() throws Exception {
		newCup();
		// 99 matches none of slots 0 to 15, so no fixture counts as the player's.
		Phone.set("userSlot", Integer.valueOf(99));
		boolean[][] met = new boolean[16][16];
		for (int round = 0; round < 3; round++) {
			Phone.set("currentRound", Integer.valueOf(round));
			int[] before = new int[16];
			for (int i = 0; i < 16; i++) {
				before[i] = stats()[i][1];
			}
			Phone.call("listCupFixtures", NONE);
			// Cloned because playCupRound rewrites resultTable; each of the 8 matches takes 4
			// bytes: two slots, then their goals.
			byte[] plan = bytes("resultTable").clone();
			Phone.call("playCupRound", NONE);
			byte[] r = bytes("resultTable");
			for (int m = 0; m < 8; m++) {
				int x = r[4 * m], y = r[4 * m + 1], gx = r[4 * m + 2], gy = r[4 * m + 3];
				assertEquals(plan[4 * m] + ":" + plan[4 * m + 1], x + ":" + y);
				met[x][y] = met[y][x] = true;
				assertEquals(gx > gy ? 3 : gx == gy ? 1 : 0, stats()[x][1] - before[x]);
				assertEquals(gy > gx ? 3 : gx == gy ? 1 : 0, stats()[y][1] - before[y]);
			}
		}
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				// After three rounds, exactly the pairs in the same group of four (slot >> 2) have
				// met, e.g. slots 5 and 6 but not 3 and 4.
				assertEquals(i != j && i >> 2 == j >> 2, met[i][j]);
			}
		}
		// group k's winner and runner-up open the bracket at 16 + (k % 2) * 2 + k / 2 and four places on
		byte[] q = bytes("bracketSlots");
		for (int k = 0; k < 4; k++) {
			// Group 1's winner sits at 18 and its runner-up at 22; group 2's are at 17 and 21.
			int w = q[16 + (k % 2) * 2 + k / 2], r = q[20 + (k % 2) * 2 + k / 2];
			assertEquals(k, w >> 2);
			assertEquals(k, r >> 2);
			for (int i = 4 * k; i < 4 * k + 4; i++) {
				// The winner ranks at least every team in its group, and the runner-up ranks at
				// least every team but the winner.
				assertTrue(rank(w) >= rank(i) && (i == w || rank(r) >= rank(i)));
			}
		}
	}

	@Test
	public void e_knockoutWinnersMoveUpTheBracketUntilThePlayerIsOut() throws Exception {
		newCup();
		byte[] q = bytes("bracketSlots");
		// Places 16 to 23 get slots 0, 2, …, 14; every other one gets strength 120, so slots 0, 4,
		// 8 and 12 face slots of strength 10.
		for (int i = 0; i < 8; i++) {
			q[16 + i] = (byte) (2 * i);
			stats()[2 * i][0] = (byte) (i % 2 == 0 ? 120 : 10);
		}
		Phone.set("userSlot", Integer.valueOf(4));
		((int[]) Phone.field("sideSlots"))[0] = 4;
		// The player is slot 4 on side 0, with result 3 and a 1-0 score for rounds 4 to 6.
		Phone.set("userResult", Byte.valueOf((byte) 3));
		Match.teamA.score = 1;
		Match.teamB.score = 0;
		for (int round = 4; round < 7; round++) {
			Phone.set("currentRound", Integer.valueOf(round));
			Phone.call("playCupRound", NONE);
			assertEquals(Boolean.FALSE, Phone.field("userEliminated"));
		}
		assertEquals("[0, 4, 8, 12]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(q, 24, 28)));
		assertEquals(4, q[28]);
		assertTrue(q[29] == 8 || q[29] == 12);
		assertEquals(4, q[30]);
		// With result 1 in the next round, the opponent at place 29 takes place 30 and the player
		// is out.
		Phone.set("userResult", Byte.valueOf((byte) 1));
		Phone.call("playCupRound", NONE);
		assertEquals(q[29], q[30]);
		assertEquals(Boolean.TRUE, Phone.field("userEliminated"));
	}

	@Test
	public void f_aSimulatedMatchGoesToTheFarStrongerSide() throws Exception {
		newCup();
		Phone.set("userSlot", Integer.valueOf(99));
		stats()[0][0] = 120;
		stats()[1][0] = 10;
		Class<?>[] two = { int.class, int.class };
		// Twenty repeats of the same pair, each starting from a zero result count, expecting the
		// strong side to win in both orders.
		for (int i = 0; i < 20; i++) {
			Phone.set("resultCount", Integer.valueOf(0));
			assertEquals((byte) 3, Phone.call("playFixture", two, 0, 1));
			assertEquals((byte) 1, Phone.call("playFixture", two, 1, 0));
		}
	}
}
