package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands in for the Nokia UI API's DirectGraphics (not game code): only the image drawing the game
 * calls, done through MIDP Graphics.drawRegion. Rotations are counter-clockwise degrees, as in the
 * Nokia API.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		// An unknown manipulation value falls through to no rotation here, whereas Nokia's
		// DirectGraphics throws IllegalArgumentException.
		int degrees = manipulation & 0x1FFF;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			flip = !flip;
			degrees += 180;
		}
		degrees %= 360;
		int transform;
		if (flip) {
			transform = degrees == 90 ? 7 : degrees == 180 ? 1 : degrees == 270 ? 4 : 2;
		} else {
			transform = degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 5 : 0;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
