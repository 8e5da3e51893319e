/*
 * Wraps a text into lines with per-character colours, using GameScreen's markup helpers, and draws
 * them at a given point. say must run before draw, which the constructor ensures; say replaces the
 * text and restarts scrolling. layout sets the visible height and turns scrolling on or off. draw
 * advances the scroll by one pixel per call, so scroll speed follows the caller's draw rate.
 */
import javax.microedition.lcdui.Graphics;

public final class SpeechBubble {

	/**
	 * Filled by say: the wrapped lines and one colour per drawn character; height is the lines'
	 * count times lineHeight.
	 */
	String[] lines;
	int[] colors;
	int width;
	int height;
	boolean scrolling;
	int viewHeight;
	/**
	 * Number of draw calls in the current scroll cycle; it drives the scroll offset.
	 */
	int tick;

	/** Wraps text to width; '|' starts a new line and {..} / {n..} colour markup is honoured. */
	public SpeechBubble(String text, int width) {
		say(text, width);
	}

	public final void say(String text, int width) {
		text = clean(text);
		this.width = width;
		lines = GameScreen.splitRichLines(text, width);
		colors = GameScreen.parseColorRuns(text);
		height = lines.length * BaseCanvas.lineHeight;
		// Restarting tick makes new text scroll again from its top.
		tick = 0;
	}

	/**
	 * Sets the visible box: only viewHeight pixels of the text are shown. With scroll set and
	 * text taller than that, draw scrolls it up slowly and starts over.
	 */
	public final void layout(boolean scroll, int width, int viewHeight) {
		scrolling = scroll;
		this.viewHeight = viewHeight;
	}

	public final void draw(Graphics g, int x, int y) {
		int offset = 0;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (viewHeight > 0) {
			// Narrows the current clip (clipRect intersects) to one character wider than the wrap
			// width and viewHeight tall; it is restored after drawing.
			g.clipRect(x, y, width + BaseCanvas.charWidth, viewHeight);
			if (scrolling && height > viewHeight) {
				// Cycle: 20 draws at the top, then one pixel up per draw until the last line
				// shows, a 20-draw hold, then a restart. With height 60 and viewHeight 40, offset
				// is 0 up to tick 20, reaches 20 at tick 40, and holds until tick 60 resets tick
				// to 0.
				offset = tick - 20;
				if (offset < 0) {
					offset = 0;
				}
				if (offset > height - viewHeight) {
					offset = height - viewHeight;
				}
				tick++;
				if (tick > height - viewHeight + 40) {
					tick = 0;
				}
			}
		}
		g.setFont(BaseCanvas.font);
		// The text moves up by offset inside the clip; centre 0 keeps the lines left-aligned.
		drawLines(g, lines, colors, 0, lines.length, x, y - offset, 0);
		// Puts back the clip saved on entry, undoing the clipRect above.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Line breaks of any kind become '|', the break GameScreen.splitRichLines keeps. */
	static String clean(String text) {
		// Removing '\r' first makes a "\r\n" pair one break, not two.
		text = GameScreen.replaceCharWith(text, '\r', "");
		return GameScreen.replaceCharWith(text, '\n', "|");
	}

	/**
	 * Draws lines[from..to) one lineHeight apart from (x, y), skipping '|'. colors (from
	 * GameScreen.parseColorRuns, may be null) holds one colour per drawn character, -1 for white.
	 * A positive centre width centres each line in it.
	 */
	static void drawLines(Graphics g, String[] lines, int[] colors, int from, int to, int x, int y, int center) {
		int k = 0;
		for (int i = 0; i < to; i++) {
			String line = lines[i];
			int cx = x;
			if (center > 0) {
				int w = 0;
				for (int j = 0; j < line.length(); j++) {
					if (line.charAt(j) != '|') {
						w += BaseCanvas.font.charWidth(line.charAt(j));
					}
				}
				// Centres on the glyph width without '|': centre 100 and a 60-pixel line give cx =
				// x + 20.
				cx = x + (center - w) / 2;
			}
			for (int j = 0; j < line.length(); j++) {
				char c = line.charAt(j);
				if (c == '|') {
					continue;
				}
				if (i >= from) {
					int color = 0xffffff;
					// A colour of -1, or an index past the end of colors, draws white.
					if (colors != null && k < colors.length && colors[k] != -1) {
						color = colors[k];
					}
					g.setColor(color);
					// Anchor 20 is TOP | LEFT, and line from is drawn at row 0.
					g.drawChar(c, cx, y + (i - from) * BaseCanvas.lineHeight, 20);
					cx += BaseCanvas.font.charWidth(c);
				}
				k++;
			}
		}
	}
}
