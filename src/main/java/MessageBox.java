/*
 * Keeps one timed message in statics. show sets the text, colour and timer, and draw paints the
 * bar and counts the timer down. The message therefore lasts 40 calls to draw, not a fixed time.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

	static String text;
	static int color;
	static int timer;

	/** Shows text in colour on the one message bar for 40 paints; a newer message replaces it. */
	public static void show(String message, int textColor) {
		text = message;
		color = textColor;
		timer = 40;
	}

	/**
	 * The instance form always uses white text.
	 */
	public final void show(String message) {
		show(message, 0xffffff);
	}

	/** Draws the bar with its left edge at x and its top at y while the message lasts. */
	public static void draw(Graphics g, int x, int y) {
		if (timer <= 0 || text == null) {
			return;
		}
		g.setFont(BaseCanvas.font);
		int w = BaseCanvas.screenWidth - x;
		g.setColor(0x202020);
		g.fillRect(x, y, w, BaseCanvas.lineHeight + 2);
		GameScreen.drawOutlinedText(g, text, x + (w - BaseCanvas.font.stringWidth(text)) / 2, y + 2, 0, color);
		timer--;
	}
}
