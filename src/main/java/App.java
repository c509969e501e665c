/*
 * Ties the MIDlet lifecycle to the game: the first start creates the scene and canvas and starts
 * the canvas thread, later starts only show the canvas again, and pausing hides it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Starts and resumes the game canvas and handles teardown.
 */
public class App extends MIDlet {

	public App() {
		// Stored so that AppUtil.exitApp can clear the display and destroy this MIDlet.
		AppUtil.midlet = this;
	}

	public void startApp() {
		if (GameCanvas.instance == null) {
			ImageCache.clearLoaders();
			new GameScene();

			Display.getDisplay(this).setCurrent(new GameCanvas());
			GameCanvas.setVisible(true);
			new Thread(GameCanvas.instance).start();
		} else {
			GameCanvas.setVisible(true);
		}
	}

	public void pauseApp() {
		GameCanvas.hidden = true;
		GameCanvas.setVisible(false);
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		GameScene.instance.exitScene();
	}

	public static long protection = 5498699738305874252L;
}
