import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

	@Test
	public void aFriendlyIsPlayedToTheResultScreenAndItsCountsAreSaved() throws Exception {
		Phone.startToMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		// the first friendly opens with the tutorial; right soft skips to the match
		assertEquals(6, Engine.gameMode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Engine.gameState == 4 && Engine.gameMode == 0;
			}
		});
		Phone.quickClock();
		// the halves and extra time paint about 340 frames and each penalty kick about 140, so 4000
		// leave room for a long shoot-out
		long end = Engine.loopFrameCount + 4000;
		while (!Phone.resultQueued()) {
			assertTrue("no result in 4000 frames, period " + Engine.matchPeriod + ", kick " + Match.roundIndex, Engine.loopFrameCount < end);
			// FIRE kicks off and passes, '0' shoots (a penalty's taker waits for it)
			Phone.press(Phone.FIRE);
			Phone.press('0');
		}
		Phone.waitForScreen(106);
		int a = Match.teamA.score, b = Match.teamB.score;
		Phone.frames(10);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
		assertEquals(1, Phone.field("matchesPlayed"));
		byte[] counts = (byte[]) Phone.field("teamRecords");
		assertEquals(1, counts[0] + counts[1] + counts[2]);
		assertEquals(1, counts[a > b ? 0 : a == b ? 1 : 2]);
	}
}
