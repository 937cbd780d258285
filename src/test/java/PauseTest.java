/*
 * Starts a match from the main menu and hides the canvas, then checks that the game moves to state
 * 2 on screen 3 and that the first item, when shown again, returns play to state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void hidingTheMatchOpensThePauseMenuAndPlayResumes() throws Exception {
		Phone.startToMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		Phone.frames(5);
		GameMidlet.canvas.hideNotify();
		assertEquals(2, Engine.gameState);
		assertEquals(3, Engine.currentScreen);
		GameMidlet.canvas.showNotify();
		Phone.frames(3);
		assertEquals(0, Phone.field("menuCursor"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
	}
}
