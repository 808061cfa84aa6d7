/*
 * Stand-in for the phone's DoJa runtime: a full-screen canvas. Its size is the setting
 * doja.screen, WIDTHxHEIGHT, 240x240 when not given.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {

	private final int width;
	private final int height;
	private final Graphics graphics;
	/** What the screen shows: the back buffer as it was at the last unlock. */
	final BufferedImage screen;
	final String[] softLabels = {"", ""};
	/** Run when the screen or a soft-key label has changed: the window's refresh. */
	Runnable shown = () -> {};

	public Canvas() {
		String[] size = System.getProperty("doja.screen", "240x240").split("x");
		width = Integer.parseInt(size[0].trim());
		height = Integer.parseInt(size[1].trim());
		screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		graphics = new Graphics(this);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public abstract void paint(Graphics g);

	public void repaint() {
		paint(graphics);
	}

	public void setSoftLabel(int key, String label) {
		softLabels[key] = label;
		shown.run();
	}

	/**
	 * Key events: type 0 a press and 1 a release, param the key's code.
	 */
	public void processEvent(int type, int param) {
	}
}
