import org.microemu.app.Headless;

/** Starts the MIDlet once, headless, in MicroEmulator, the way the game is run. */
final class Phone {

	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet", "--propertiesjad", "GameMidlet.jad" });
		}
		waitFor(new Condition() {
			public boolean holds() {
				return GameMidlet.canvas != null;
			}
		}, 10000);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
