/*
 * The constructor fills screen and font metrics into statics that the rest of the game reads, so a
 * BaseCanvas must exist before any layout uses them. translateKey maps device key codes to the
 * game's small key numbers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The canvas the game draws on: screen size, the text font and its metrics, the held-key flags and
 * the translation of raw key codes to the game's key codes.
 */
public abstract class BaseCanvas extends Canvas {

	static int screenWidth;
	static int screenHeight;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int fontHeight;
	static int lineHeight;
	static int charWidth;
	static boolean keyUp;
	static boolean keyDown;
	static boolean keyLeft;
	static boolean keyRight;
	static boolean keyFire;
	static boolean swapKeys;
	static Random random = new Random();

	public BaseCanvas() {
		// Full screen mode is set before getWidth and getHeight, so the stored size covers the
		// whole display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		fontHeight = font.getHeight();
		lineHeight = fontHeight + 2;
		// charWidth is the width of this one character; boxes and menus use it as their padding
		// unit.
		charWidth = font.charWidth('\u6c49');
	}

	/**
	 * Game codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft key, 7 right soft key. Digits
	 * (48-57), '#' (35) and '*' (42) keep their codes, and so do 6 and 7 (the touch corners send
	 * them); any other key gives 0.
	 */
	public static int translateKey(int keyCode) {
		// Keypad codes pass through first, so '2' (50) is never mapped to up here; Menu and Panel
		// read 50 and 56 themselves.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
			return keyCode;
		}
		switch (keyCode) {
		case -1:
			return 1;
		case -2:
			return 2;
		case -3:
			return 3;
		case -4:
			return 4;
		case -5:
			return 5;
		case -6:
		case 6:
			return 6;
		case -7:
		case 7:
			return 7;
		}
		return 0;
	}
}
