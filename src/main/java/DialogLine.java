/*
 * Shows one spoken or narrated text in a three-row box, paged by key presses. The constructor
 * wraps and colours the text once, and tick turns a page. isFinished tells the caller when the
 * last page is up. draw paints the current page, with an optional name tag above the box.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogLine {

	static final int ROWS = 3;
	String tag;
	String[] lines;
	int[] colors;
	int x;
	int y;
	int width;
	int height;
	int page;

	/** A line without a speaker, in a box along the bottom of the screen. */
	public DialogLine(String text) {
		// The box is placed so its bottom meets the screen bottom, using the same height the other
		// constructor computes.
		this(null, text, 0, BaseCanvas.screenHeight - (ROWS * BaseCanvas.lineHeight + BaseCanvas.charWidth));
	}

	/** A line with the speaker name tag; (x, y) is the top-left corner of the text box. */
	public DialogLine(String tag, String text, int x, int y) {
		this.tag = tag;
		this.x = x;
		this.y = y;
		// The box always runs from x to the right edge of the screen.
		width = BaseCanvas.screenWidth - x;
		height = ROWS * BaseCanvas.lineHeight + BaseCanvas.charWidth;
		text = SpeechBubble.clean(text);
		lines = GameScreen.splitRichLines(text, width - BaseCanvas.charWidth * 2);
		colors = GameScreen.parseColorRuns(text);
	}

	/** True while the last page of the text is showing: the next key removes the line. */
	public final boolean isFinished() {
		return (page + 1) * ROWS >= lines.length;
	}

	/** Turns to the next page (a key press). */
	public final void tick() {
		page++;
	}

	public final void draw(Graphics g) {
		g.setFont(BaseCanvas.font);
		int pad = BaseCanvas.charWidth;
		if (tag != null) {
			int tw = BaseCanvas.font.stringWidth(tag) + pad;
			// The tag panel sits just above the text box and is as wide as the tag plus padding.
			GameScreen.drawPanel(g, x, y - BaseCanvas.lineHeight - pad / 2, tw, BaseCanvas.lineHeight + pad / 2);
			g.setColor(0xffff00);
			g.drawString(tag, x + pad / 2, y - BaseCanvas.lineHeight - pad / 4, 20);
		}
		GameScreen.drawPanel(g, x, y, width, height);
		int from = page * ROWS;
		int to = from + ROWS;
		if (to > lines.length) {
			to = lines.length;
		}
		SpeechBubble.drawLines(g, lines, colors, from, to, x + pad, y + pad / 2, 0);
		// The small arrow marks that more pages follow.
		if (!isFinished()) {
			int ax = x + width - pad;
			int ay = y + height - pad / 2;
			g.setColor(0xffffff);
			g.fillTriangle(ax, ay, ax - 4, ay - 4, ax + 4, ay - 4);
		}
	}
}
