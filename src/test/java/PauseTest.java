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
		assertEquals(2, Engine.menuState);
		assertEquals(3, Engine.selectedItem);
		GameMidlet.canvas.showNotify();
		Phone.frames(3);
		assertEquals(0, Phone.field("loadTotal"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
	}
}
