import org.junit.Test;

public class GameMidletTest {

	@Test
	public void engineThreadPaintsItsFirstFrame() throws Exception {
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Engine.menuSelection > 0;
			}
		}, 10000);
	}
}
