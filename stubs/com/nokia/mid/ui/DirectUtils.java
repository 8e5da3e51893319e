package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the Nokia UI API's DirectUtils (not game code): hands out a DirectGraphics that
 * draws on a MIDP Graphics.
 */
public class DirectUtils {

	/**
	 * Unlike Nokia's DirectUtils, this stub offers no createImage methods.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
