/*
 * Walks the main menu in name order in one emulator session started once, each test starting on
 * screen 101 with the cursor where the last one left it. Test a checks that the cursor wraps, that
 * a held key moves it once and that it is remembered after options. Test b cycles the options and
 * checks that persistGame saves fixed offsets of the gc2007 record and loads them back. Tests c
 * and d open help and then exit, where No returns and Yes ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, options, help and exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void toMenu() throws Exception {
		Phone.startToMenu();
	}

	private static int cursor() throws Exception {
		// menuCursor comes back boxed and is unboxed here.
		return ((Integer) Phone.field("menuCursor")).intValue();
	}

	@Test
	public void a_menuWrapsHoldsOnePressPerKeyAndRemembersTheItem() throws Exception {
		Phone.press(Phone.UP);
		// UP from item 0 wraps to 7 and DOWN wraps back, so the menu has eight items.
		assertEquals(7, cursor());
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor());
		// a key held over many frames is one press
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
		Phone.frames(10);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
		Phone.frames(2);
		assertEquals(1, cursor());
		// Four more DOWN presses reach item 5, the options on screen 120; after leaving, the
		// cursor still reads 5.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(120);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(101);
		assertEquals(5, cursor());
	}

	@Test
	public void b_optionsCycleTheirValuesAndTheCostumeIsSavedWithTheStoryAndPhotos() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(120);
		boolean sound = ((Boolean) Phone.field("soundOn")).booleanValue();
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.valueOf(!sound), Phone.field("soundOn"));
		int[] before = { (Integer) Phone.field("skillLevel"), (Integer) Phone.field("matchLengthIndex"), (Integer) Phone.field("extraTimeOption") };
		String[] names = { "skillLevel", "matchLengthIndex", "extraTimeOption" };
		int[] sizes = { 3, 3, 2 };
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			// Each option wraps at its size, e.g. a skillLevel of 2 becomes 0 with size 3.
			assertEquals((before[i] + 1) % sizes[i], Phone.field(names[i]));
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals((byte) 1, Phone.field("costumeIndex"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(101);
		byte[] photos = (byte[]) Phone.field("photoUnlocked");
		byte[] choices = (byte[]) Phone.field("choices");
		// Set before the save so their record offsets can be checked: choice 3 at 230 + 3 = 233
		// and photo 2 at 243 + 2 = 245.
		photos[2] = 1;
		choices[3] = 2;
		Phone.call("persistGame", new Class<?>[] { boolean.class }, Boolean.TRUE);
		RecordStore store = RecordStore.openRecordStore("gc2007", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// 263 bytes: the story choices from 230, the photos from 243, the costume count and index
		assertEquals(263, record.length);
		assertEquals(2, record[233]);
		assertEquals(1, record[245]);
		assertEquals(2, record[261]);
		assertEquals(1, record[262]);
		// Each value is cleared, then persistGame(false) must load the saved ones back.
		Phone.set("costumeIndex", Byte.valueOf((byte) 0));
		photos[2] = 0;
		choices[3] = 0;
		Phone.call("persistGame", new Class<?>[] { boolean.class }, Boolean.FALSE);
		assertEquals((byte) 1, Phone.field("costumeIndex"));
		assertEquals(1, photos[2]);
		assertEquals(2, choices[3]);
	}

	@Test
	public void c_helpShowsTheVersionAndFireReturns() throws Exception {
		// One DOWN from item 5 reaches item 6, help, on screen 119.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(119);
		assertEquals("1.0.0", Phone.field("appVersion"));
		Phone.frames(20);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
	}

	@Test
	public void d_exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
		// DOWN to item 7 opens the exit prompt on screen 124; DOWN and FIRE pick No and return to
		// 101 with the cursor kept, so FIRE reopens the prompt.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(124);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(124);
		// Yes ends the game loop, so no frame follows the key
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameMidlet.canvas == null;
			}
		});
		// Once the canvas is gone, the midlet instance must be cleared too.
		assertNull(GameMidlet.instance);
	}
}
