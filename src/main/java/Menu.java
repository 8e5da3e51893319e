/*
 * A list or grid of labels with a moving cursor. The constructor sizes the menu to its widest
 * label and title. processKey moves the cursor or passes a confirm to the game screen. scrollTo
 * keeps the cursor's row inside the shown window. draw paints the frame, title, cells and arrows.
 * Items run row by row across cols columns, and top is the first shown row. shadeScreen is shared
 * with Panel to dim the screen behind a modal box.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

	static int[] shade;
	int x;
	int y;
	int width;
	int height;
	byte rowHeight;
	int cols = 1;
	int rows;
	int top;
	String title;
	String[] items;
	byte count;
	int cursor;
	byte returnState;
	boolean focused = true;
	boolean modal;
	boolean closable = true;
	String filter;
	Item item;
	boolean serviceMode;
	boolean arrowsVisible = true;
	boolean frameVisible = true;
	boolean titleVisible = true;
	boolean centered;

	/**
	 * rows is the number of rows shown at once (0 shows them all). A negative x or y centres the
	 * menu on the screen along that axis.
	 */
	public Menu(int x, int y, String title, String[] items, int rows) {
		this.title = title;
		this.items = items;
		this.rows = rows;
		count = (byte) items.length;
		rowHeight = (byte) (BaseCanvas.fontHeight + 4);
		int w = 0;
		if (title != null) {
			w = BaseCanvas.font.stringWidth(title);
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && BaseCanvas.font.stringWidth(items[i]) > w) {
				w = BaseCanvas.font.stringWidth(items[i]);
			}
		}
		// The width fits the longest label plus one charWidth of padding on each side, laid out as
		// a single column.
		width = w + BaseCanvas.charWidth * 2;
		height = visibleRows() * rowHeight + BaseCanvas.charWidth;
		if (title != null) {
			height += rowHeight;
		}
		// A negative x or y only centres at build time; moveBy and setCentered move the menu
		// later.
		this.x = x < 0 ? (BaseCanvas.screenWidth - width) / 2 : x;
		this.y = y < 0 ? (BaseCanvas.screenHeight - height) / 2 : y;
	}

	private int visibleRows() {
		// Rows needed for all items, rounded up: 7 items in 3 columns need 3 rows.
		int total = (count + cols - 1) / cols;
		if (rows <= 0 || rows > total) {
			return total;
		}
		return rows;
	}

	/**
	 * Up/down move the cursor by one row, left/right by one item, both wrapping. A confirm key
	 * hands the cursor to GameScreen.onMenuAction. Key 7 closes the menu unless it is not
	 * closable: then false is returned and the caller drops the menu.
	 */
	public final boolean processKey(int key) {
		switch (key) {
			case 1:
			case 50:
				// Keypad 2, 8, 4 and 6 (50, 56, 52, 54) work like the arrows; up and down step a
				// whole row of cols items.
				move(-cols);
				break;
			case 2:
			case 56:
				move(cols);
				break;
			case 3:
			case 52:
				move(-1);
				break;
			case 4:
			case 54:
				move(1);
				break;
			case 5:
			case 6:
			case 53:
				// Fire, the left soft key and keypad 5 all confirm; onMenuAction receives this
				// menu and the cursor index.
				XMidlet.screen.onMenuAction(this, cursor);
				break;
			case 7:
				if (closable) {
					// false is returned only for key 7 on a closable menu; every other key, and
					// key 7 on a non-closable menu, returns true.
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void move(int step) {
		cursor += step;
		// Wrapping example: with 5 items in 2 columns, cursor 4 moved by +2 becomes 6, then 1.
		if (cursor < 0) {
			cursor += count;
		}
		if (cursor >= count) {
			cursor -= count;
		}
		// A step larger than count can still leave the cursor out of range after one wrap; in that
		// case it resets to 0.
		if (cursor < 0 || cursor >= count) {
			cursor = 0;
		}
		scrollTo(cursor);
	}

	/** Selects item index and scrolls so that its row is shown. */
	public final void scrollTo(int index) {
		cursor = index;
		int row = cursor / cols;
		// The window scrolls only as far as needed: with 4 shown rows and top 0, selecting row 5
		// sets top to 2.
		if (row < top) {
			top = row;
		}
		if (row >= top + visibleRows()) {
			top = row - visibleRows() + 1;
		}
	}

	public final void setItems(String[] items) {
		this.items = items;
		count = (byte) items.length;
		// This keeps the cursor on a valid item after the list shrinks; an empty list leaves it at
		// 0.
		if (cursor >= count) {
			cursor = count - 1;
		}
		if (cursor < 0) {
			cursor = 0;
		}
		top = 0;
		scrollTo(cursor);
	}

	public final void setActive(boolean active) {
		focused = active;
	}

	public final void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void setArrowsVisible(boolean visible) {
		arrowsVisible = visible;
	}

	public final void setFrameVisible(boolean visible) {
		frameVisible = visible;
	}

	public final void setTitleVisible(boolean visible) {
		titleVisible = visible;
	}

	/** Centres the menu across the screen and each label in its cell. */
	public final void setCentered(boolean center) {
		centered = center;
		if (center) {
			// Only x is centred; y stays where it was.
			x = (BaseCanvas.screenWidth - width) / 2;
		}
	}

	/** Darkens the whole screen behind a modal box. */
	static void shadeScreen(Graphics g) {
		// The row of half-transparent black pixels is built once per screen width and then reused.
		if (shade == null || shade.length != BaseCanvas.screenWidth) {
			shade = new int[BaseCanvas.screenWidth];
			for (int i = 0; i < shade.length; i++) {
				shade[i] = 0x80000000;
			}
		}
		for (int j = 0; j < BaseCanvas.screenHeight; j++) {
			// drawRGB with alpha on blends the row over each line of the screen in turn.
			g.drawRGB(shade, 0, shade.length, 0, j, shade.length, 1, true);
		}
	}

	public final void draw(Graphics g) {
		if (modal) {
			shadeScreen(g);
		}
		if (frameVisible) {
			GameScreen.drawPanel(g, x, y, width, height);
		}
		g.setFont(BaseCanvas.font);
		int pad = BaseCanvas.charWidth / 2;
		int ty = y + pad;
		if (title != null && titleVisible) {
			g.setColor(0xffff00);
			g.drawString(title, x + (width - BaseCanvas.font.stringWidth(title)) / 2,
					ty + (rowHeight - BaseCanvas.fontHeight) / 2, 20);
			ty += rowHeight;
		}
		// Columns share the inner width evenly, and integer division can leave a few pixels at the
		// right.
		int cellWidth = (width - pad * 2) / cols;
		int shown = visibleRows();
		for (int r = 0; r < shown; r++) {
			for (int c = 0; c < cols; c++) {
				int i = (top + r) * cols + c;
				if (i >= count) {
					break;
				}
				int cx = x + pad + c * cellWidth;
				int cy = ty + r * rowHeight;
				// The highlight bar shows only while focused, but the cursor's label stays yellow
				// either way.
				if (i == cursor && focused) {
					g.setColor(0x3060a0);
					g.fillRect(cx, cy, cellWidth, rowHeight);
				}
				if (items[i] != null) {
					g.setColor(i == cursor ? 0xffff00 : 0xffffff);
					int tx = cx + pad;
					if (centered) {
						tx = cx + (cellWidth - BaseCanvas.font.stringWidth(items[i])) / 2;
					}
					g.drawString(items[i], tx, cy + (rowHeight - BaseCanvas.fontHeight) / 2, 20);
				}
			}
		}
		if (arrowsVisible) {
			int ax = x + width / 2;
			g.setColor(0xffffff);
			if (top > 0) {
				g.fillTriangle(ax, ty - 4, ax - 4, ty, ax + 4, ty);
			}
			// The down arrow shows while rows remain below the shown window.
			if (top + shown < (count + cols - 1) / cols) {
				int ay = ty + shown * rowHeight;
				g.fillTriangle(ax, ay + 4, ax - 4, ay, ax + 4, ay);
			}
		}
	}
}
