/*
 * Queues modal text boxes and feeds them keys. showText adds a Panel sized to fit the screen, and
 * draw paints only the first box. handleKey scrolls or removes that first box.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class InputQueue {

	/** Open text boxes (Panel), the first one showing. While any is queued it takes every key. */
	static Vector queue = new Vector();

	/** Queues a centred text box of at most 140 x 150. */
	public static void showText(String text, String title) {
		int width = 140;
		int height = 150;
		// On a screen narrower than 140 px, the box takes the full width and starts at x 0.
		if (width > BaseCanvas.screenWidth) {
			width = BaseCanvas.screenWidth;
		}
		if (height > BaseCanvas.screenHeight) {
			height = BaseCanvas.screenHeight;
		}
		queue.addElement(new Panel(title, text, (BaseCanvas.screenWidth - width) / 2,
				(BaseCanvas.screenHeight - height) / 2, width, height, 0));
	}

	public static void draw(Graphics g) {
		if (queue.size() > 0) {
			((Panel) queue.elementAt(0)).draw(g);
		}
	}

	/** The first box scrolls on up/down; a confirm key or a refused key closes it. */
	public static void handleKey(int key) {
		if (queue.size() > 0) {
			Panel panel = (Panel) queue.elementAt(0);
			// A box closes on a refused key or on any confirm key, so even a key acceptKey took
			// can close it.
			if (!panel.acceptKey(key) || GameScreen.isConfirmKey(key)) {
				queue.removeElementAt(0);
			}
		}
	}
}
