/*
 * Creates one Engine canvas on first start, shows it and runs it on its own thread; destroyApp
 * clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static long instanceCount = 427820821;
	static Engine canvas;
	static GameMidlet instance;

	public GameMidlet() {
		instance = this;
		instanceCount++;
	}

	public void startApp() {
		// The null check stops a resumed MIDlet from starting a second engine thread.
		if (canvas == null) {
			canvas = new Engine();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}

}
