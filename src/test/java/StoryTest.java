/*
 * Drives story mode in the emulator, with tests run in name order because they share one running
 * game and its saved record. The first test wins chapter 0 and saves chapter 1, and the second
 * reads that chapter back through Continue. Each test opens story mode from the main menu through
 * openStory, reads or sets engine fields by reflection, and goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode: a chapter, its question and match, the win, Continue, the layouts and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	@BeforeClass
	public static void toMenu() throws Exception {
		Phone.startToMenu();
	}

	/** Main menu item 1, then New (0) or Continue (1), to the loaded story screen. */
	private static void openStory(int item) throws Exception {
		// A test that left the story screen (state 10) open must return to the main menu before
		// the menu cursor is searched.
		if (Engine.gameState == 10) {
			backToMenu();
		}
		// Steps toward item 1 from either side, giving up after 8 presses so a cursor that never
		// lands there ends in the screen wait's timeout instead of looping.
		for (int i = 0; i < 8 && Phone.num("menuCursor") != 1; i++) {
			Phone.press(Phone.num("menuCursor") > 1 ? Phone.UP : Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(110);
		// Only DOWN is pressed, so this reaches the item only if the cursor starts at or above it.
		for (int i = 0; i < 3 && Phone.num("menuCursor") != item; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		// The story text loads after the state change; a failed read of needsReload counts as not
		// ready yet.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return !((Boolean) Phone.field("needsReload")).booleanValue();
				} catch (Exception e) {
					return false;
				}
			}
		});
		Phone.frames(2);
	}

	private static void backToMenu() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(101);
	}

	private static byte savedByte(int at) throws Exception {
		// The store is opened without creating it, so this throws if the game has not saved yet.
		RecordStore store = RecordStore.openRecordStore("gc2007", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record[at];
	}

	@Test
	public void a_firstChapterAsksItsQuestionPlaysItsMatchAndAWinOpensTheNextChapter() throws Exception {
		openStory(0);
		assertEquals(0, Phone.num("progress"));
		for (int i = 0; i < 20 && Phone.num("storyLayout") != 9; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(11, Phone.num("progress"));
		// Down, down, up must leave choice 1 recorded for chapter 0.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertEquals(1, ((byte[]) Phone.field("choices"))[0]);
		// the answer picks the side texts that follow: 113 + 3 * choice
		Phone.press(Phone.FIRE);
		assertEquals(116, Phone.num("rangeCursor"));
		for (int i = 0; i < 10 && Engine.gameState == 10; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitForState(4);
		assertEquals(13, Phone.num("progress"));
		assertEquals(1, ((int[]) Phone.field("sideSlots"))[1]);
		assertEquals(Boolean.FALSE, Phone.field("extraTimeAllowed"));
		// The capped clock keeps the match short, and FIRE stops once the result is queued, since
		// a press in that screen's first frame would leave it at once.
		Thread clock = Phone.quickClock();
		long end = System.currentTimeMillis() + 90000;
		while (!Phone.resultQueued() && System.currentTimeMillis() < end) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitForScreen(106);
		clock.interrupt();
		// Team A is set one goal ahead, so the result screen's FIRE must lead to chapter 1.
		Match.teamA.score = Match.teamB.score + 1;
		Phone.frames(10);
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		Phone.frames(4);
		assertEquals(1, Phone.num("storyChapter"));
		assertEquals(13, Phone.num("progress"));
		// The win must already be written to the store, not only held in memory.
		assertEquals(1, savedByte(239));
		backToMenu();
	}

	@Test
	public void b_continueReadsTheSavedChapterBack() throws Exception {
		// Clearing the chapter in memory makes the next assert prove that Continue read it from
		// the store.
		Phone.set("storyChapter", Byte.valueOf((byte) 0));
		openStory(1);
		assertEquals(1, Phone.num("storyChapter"));
		// a resumed chapter starts at its later line
		assertEquals(19, Phone.num("progress"));
		backToMenu();
	}

	@Test
	public void c_eachLineIsDrawnInTheLayoutItsPrefixPicks() throws Exception {
		openStory(0);
		String[] lines = (String[]) Phone.field("storyLines");
		String prefixes = "~A~B~C~D~E~M~T~F~S";
		int[] modes = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		boolean[] seen = new boolean[10];
		for (int i = 0; i <= 11; i++) {
			Phone.set("progress", Integer.valueOf(i));
			Phone.frames(3);
			// A known prefix maps through its index in prefixes: for example, "~C" is at 4, and
			// modes[4 / 2] gives 3. Unknown or missing prefixes give layout 0.
			int at = lines[i].startsWith("~") ? prefixes.indexOf(lines[i].substring(0, 2)) : -1;
			int want = at < 0 ? 0 : modes[at / 2];
			assertEquals(lines[i], want, Phone.num("storyLayout"));
			seen[want] = true;
		}
		for (int m = 0; m <= 9; m++) {
			assertTrue("layout " + m, seen[m]);
		}
		Phone.set("progress", Integer.valueOf(0));
		backToMenu();
	}

	@Test
	public void d_theEndingUnlocksTheMostChosenOptionsPhotosAndACostumeAndSaves() throws Exception {
		openStory(0);
		byte[] photos = (byte[]) Phone.field("photoUnlocked");
		java.util.Arrays.fill(photos, (byte) 0);
		Phone.set("costumeCount", Byte.valueOf((byte) 4));
		// counts over chapters 0..6 are 1, 3, 3: the tie goes to option 1; entry 7 is not counted
		System.arraycopy(new byte[] { 2, 2, 1, 1, 0, 2, 1, 2 }, 0, Phone.field("choices"), 0, 8);
		Phone.set("progress", Integer.valueOf(108));
		Phone.frames(2);
		Phone.press(Phone.FIRE);
		// both notes, the costume (173) and the photos (174)
		assertEquals(173, Phone.num("rangeCursor"));
		for (int i = 0; i < 10 && Engine.gameState == 10; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitForScreen(101);
		// After memory is cleared, persistGame(false) must bring back photos 6 to 8 and a fifth
		// costume, which proves that the ending saved them.
		java.util.Arrays.fill(photos, (byte) 0);
		Phone.set("costumeCount", Byte.valueOf((byte) 0));
		Phone.call("persistGame", new Class<?>[] { boolean.class }, Boolean.FALSE);
		for (int i = 0; i < 18; i++) {
			assertEquals("photo " + i, i >= 6 && i < 9 ? 1 : 0, photos[i]);
		}
		assertEquals(5, Phone.num("costumeCount"));
		assertEquals(0, Phone.num("storyChapter"));
	}
}
