package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: draws polygons in an ARGB
 * colour over a MIDP Graphics. The pixels inside the clip are laid out in an ARGB image that is
 * drawn over what is there, so the colour's alpha is kept.
 */
public final class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor) {
		polygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
	}

	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor) {
		polygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
	}

	/**
	 * Fill sets the pixels whose centre lies inside the polygon (even-odd rule); outline sets the
	 * pixels along each edge, the last point joined to the first.
	 */
	private void polygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor, boolean fill) {
		int left = graphics.getClipX();
		int top = graphics.getClipY();
		int width = graphics.getClipWidth();
		int height = graphics.getClipHeight();
		if (width <= 0 || height <= 0 || nPoints < 2) {
			return;
		}
		int[] rgb = new int[width * height];
		for (int i = 0; i < nPoints; i++) {
			int x1 = xPoints[xOffset + i];
			int y1 = yPoints[yOffset + i];
			int x2 = xPoints[xOffset + (i + 1) % nPoints];
			int y2 = yPoints[yOffset + (i + 1) % nPoints];
			if (fill) {
				// Each edge flips the pixels to the right of where it crosses a row's centre.
				for (int y = 0; y < height; y++) {
					int cy2 = 2 * (top + y) + 1;
					if ((2 * y1 <= cy2) != (2 * y2 <= cy2)) {
						int cross = x1 + (x2 - x1) * (cy2 - 2 * y1) / (2 * (y2 - y1));
						for (int x = Math.max(cross - left, 0); x < width; x++) {
							rgb[y * width + x] ^= argbColor;
						}
					}
				}
			} else {
				int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
				for (int s = 0; s <= steps; s++) {
					int x = x1 + (steps == 0 ? 0 : (x2 - x1) * s / steps) - left;
					int y = y1 + (steps == 0 ? 0 : (y2 - y1) * s / steps) - top;
					if (x >= 0 && y >= 0 && x < width && y < height) {
						rgb[y * width + x] = argbColor;
					}
				}
			}
		}
		graphics.drawImage(Image.createRGBImage(rgb, width, height, true), left, top,
				Graphics.TOP | Graphics.LEFT);
	}
}
