/*
 * Floating notices are kept in a static queue. GameScreen draws the first one each paint, and draw
 * moves it up and removes it after limit paints. finish lets a paused script go on once the queue
 * is empty.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class EventTask {

	/** Queued texts; only the first one is drawn (GameScreen) and it takes the keys. */
	static Vector queue = new Vector();
	String text;
	String[] lines;
	int limit;
	int offset;
	int type;
	int maxWidth;

	/**
	 * Draws the text in a box that starts at the screen centre and floats up one pixel per
	 * paint. After limit paints it stays one more paint, then it finishes.
	 */
	public final void draw(Graphics g) {
		// With limit 30, the box is drawn 30 times and the 31st call removes it.
		if (offset >= limit) {
			finish();
			return;
		}
		int pad = BaseCanvas.charWidth;
		int w = maxWidth + pad * 2;
		int h = lines.length * BaseCanvas.lineHeight + pad;
		int bx = (BaseCanvas.screenWidth - w) / 2;
		int by = (BaseCanvas.screenHeight - h) / 2 - offset;
		GameScreen.drawPanel(g, bx, by, w, h);
		g.setFont(BaseCanvas.font);
		SpeechBubble.drawLines(g, lines, null, 0, lines.length, bx + pad, by + pad / 2, maxWidth);
		offset++;
	}

	/** Once the last text is gone, the script queue (paused by GameScreen.addTextPanel) runs on. */
	public final void finish() {
		queue.removeElement(this);
		if (queue.size() <= 0) {
			// Clearing scriptWaiting resumes the script, so every task must end through finish.
			GameScreen.scriptWaiting = 0;
		}
	}
}
