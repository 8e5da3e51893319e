/*
 * Holds the MIDlet lifecycle. The constructor keeps the instance in the static midlet for openLink
 * and exitApp. startApp makes the one GameScreen and shows it each time the MIDlet starts or
 * resumes, and destroyApp stops music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the game's start. It creates the one GameScreen (whose constructor starts the game
 * thread) and shows it.
 */
public final class XMidlet extends MIDlet {

	static XMidlet midlet;
	static GameScreen screen;

	public XMidlet() {
		midlet = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, so the screen is created only once and then shown
		// again.
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	/** The canvas pauses itself in hideNotify. */
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (GameScreen.music != null) {
			GameScreen.music.stop();
		}
	}

	public static void openLink(String url) {
		try {
			// Failures, such as an unsupported URL, are printed and ignored.
			midlet.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exitApp() {
		// notifyDestroyed does not make the platform call destroyApp, so it is called here first
		// to stop the music.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
