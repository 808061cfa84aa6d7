/*
 * Stand-in for the phone's DoJa runtime: drawing on a canvas. Drawing goes to a back buffer,
 * and unlock shows it.
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws with AWT onto a private back buffer; unlock copies its pixels into the canvas screen,
 * holding that image's lock, then runs the canvas's shown callback.
 */
public final class Graphics {

	private final Canvas canvas;
	private final BufferedImage back;
	private final Graphics2D g;
	private int originX;
	private int originY;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		back = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		g = back.createGraphics();
	}

	public static int getColorOfRGB(int r, int gr, int b) {
		return (r << 16) | (gr << 8) | b;
	}

	public void lock() {
	}

	public void unlock(boolean forced) {
		synchronized(canvas.screen) {
			canvas.screen.setData(back.getRaster());
		}
		canvas.shown.run();
	}

	public void setOrigin(int x, int y) {
		g.translate(x - originX, y - originY);
		originX = x;
		originY = y;
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	/**
	 * y is the baseline.
	 */
	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.image, x, y, null);
	}
}
