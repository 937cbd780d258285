import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM, headless, in MicroEmulator, the way the game is run, and
 * presses keys through the emulator's display as its keypad does.
 */
final class Phone {

	/** Key codes of the device in src/main/resources/microemu/device.xml. */
	static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	private static boolean started;

	interface Condition {
		boolean holds();
	}

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--device", "microemu/device.xml", "--appclassloader", "system", "GameMidlet", "--propertiesjad", "GameMidlet.jad" });
		}
		waitFor(new Condition() {
			public boolean holds() {
				return GameMidlet.canvas != null;
			}
		});
	}

	/** Starts the game and answers the sound question and the splash, as a player does. */
	static void startToMenu() throws Exception {
		start();
		waitForState(9);
		press(FIRE);
		waitForState(8);
		press(FIRE);
		waitForScreen(101);
	}

	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + Engine.gameState + ", screen " + Engine.currentScreen);
			}
			Thread.sleep(10);
		}
	}

	static void waitForState(final int state) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return Engine.gameState == state;
			}
		});
	}

	static void waitForScreen(final int screen) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return Engine.gameState == 2 && Engine.currentScreen == screen;
			}
		});
	}

	/** Waits until the game loop has painted n more frames. */
	static void frames(int n) throws InterruptedException {
		final long until = Engine.loopFrameCount + n;
		waitFor(new Condition() {
			public boolean holds() {
				return Engine.loopFrameCount >= until;
			}
		});
	}

	/**
	 * True once a match has ended and the game loads its result screen (nextScreen 106, out of the
	 * match state): a press in the frame that screen opens would leave it at once, so keys stop here.
	 */
	static boolean resultQueued() {
		return Engine.nextScreen == 106 && Engine.gameState != 4;
	}

	/** Presses and releases a key, each held over two painted frames. */
	static void press(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		frames(2);
	}

	/** Keeps each period a few real seconds long, as a short match option would. */
	static Thread quickClock() {
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						if (((Integer) field("timeLimit")).intValue() > 1500) {
							set("timeLimit", Integer.valueOf(1500));
						}
						Thread.sleep(5);
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	static Object field(String name) throws Exception {
		Field f = Engine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int num(String name) throws Exception {
		return ((Number) field(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = Engine.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		return callOn(null, Engine.class, name, types, args);
	}

	/** Calls a method of any of the game's classes, private ones too; target is null for a static one. */
	static Object callOn(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = type.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}
}
