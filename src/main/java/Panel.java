/*
 * A scrollable text box with an optional title and OK/cancel labels. The constructor wraps and
 * colours the text once, and acceptKey scrolls or reports a key that should close the box. draw
 * shows the lines from top on, with arrows where more text lies above or below.
 */
import javax.microedition.lcdui.Graphics;

public final class Panel {

	String title;
	String[] lines;
	int[] colors;
	int x;
	int y;
	int width;
	int height;
	int top;
	byte returnState;
	boolean modal = true;
	boolean autoClose = true;
	String okLabel;
	String cancelLabel;

	/**
	 * The text is wrapped to the panel width; '|' starts a new line and {..} / {n..} colour
	 * markup is honoured. top is the first text line shown.
	 */
	public Panel(String title, String text, int x, int y, int width, int height, int top) {
		this.title = title;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.top = top;
		text = SpeechBubble.clean(text);
		lines = GameScreen.splitRichLines(text, width - BaseCanvas.charWidth * 2);
		colors = GameScreen.parseColorRuns(text);
	}

	private int visibleLines() {
		// Rows left for text after padding, a title row and a label row: with height 150,
		// lineHeight 14, charWidth 12 and a title only, (150 - 12 - 14) / 14 = 8 lines.
		int h = height - BaseCanvas.charWidth;
		if (title != null) {
			h -= BaseCanvas.lineHeight;
		}
		if (okLabel != null || cancelLabel != null) {
			h -= BaseCanvas.lineHeight;
		}
		return h / BaseCanvas.lineHeight;
	}

	/**
	 * Up/down scroll the text. With autoClose any other key is refused; without it only key 7
	 * (cancel) is refused. A refused key (false) means the caller closes the panel.
	 */
	public final boolean acceptKey(int key) {
		switch (key) {
			case 1:
			case 50:
				if (top > 0) {
					top--;
				}
				return true;
			case 2:
			case 56:
				// Scrolling down stops once the last line is in view.
				if (top + visibleLines() < lines.length) {
					top++;
				}
				return true;
			case 7:
				return false;
			default:
				break;
		}
		// Other keys return true without autoClose, so the panel stays; with autoClose they return
		// false, so the caller closes it.
		return !autoClose;
	}

	public final void draw(Graphics g) {
		if (modal) {
			Menu.shadeScreen(g);
		}
		GameScreen.drawPanel(g, x, y, width, height);
		g.setFont(BaseCanvas.font);
		int pad = BaseCanvas.charWidth;
		int ty = y + pad / 2;
		if (title != null) {
			g.setColor(0xffff00);
			g.drawString(title, x + (width - BaseCanvas.font.stringWidth(title)) / 2, ty, 20);
			ty += BaseCanvas.lineHeight;
		}
		int shown = visibleLines();
		int end = top + shown;
		if (end > lines.length) {
			end = lines.length;
		}
		SpeechBubble.drawLines(g, lines, colors, top, end, x + pad, ty, 0);
		g.setColor(0xffffff);
		if (top > 0) {
			g.fillTriangle(x + width - pad, ty, x + width - pad - 4, ty + 4, x + width - pad + 4, ty + 4);
		}
		if (end < lines.length) {
			// The down arrow sits at the bottom of the text area.
			int ay = ty + shown * BaseCanvas.lineHeight;
			g.fillTriangle(x + width - pad, ay, x + width - pad - 4, ay - 4, x + width - pad + 4, ay - 4);
		}
		// The labels share the bottom line: OK at the left, cancel right-aligned.
		int by = y + height - pad / 2 - BaseCanvas.fontHeight;
		if (okLabel != null) {
			g.drawString(okLabel, x + pad, by, 20);
		}
		if (cancelLabel != null) {
			g.drawString(cancelLabel, x + width - pad - BaseCanvas.font.stringWidth(cancelLabel), by, 20);
		}
	}
}
