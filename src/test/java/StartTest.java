import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoLoadingSoundQuestionAndSplashLeadToTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitForState(9);
		// the loading screen has read the string table, the fonts and the sounds
		assertTrue(Engine.strings.length >= 204);
		assertEquals("/g", Engine.strings[181]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		assertEquals(Boolean.FALSE, Phone.field("soundOn"));
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(101);
		assertEquals(0, Phone.field("menuCursor"));
	}
}
