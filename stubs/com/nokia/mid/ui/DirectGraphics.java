/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the drawing
 * with Nokia's flip values that GameScreen.drawTile uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics also declares ROTATE_90, ROTATE_270 and the pixel and polygon methods;
 * this stub has only these.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_180 = 180;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
