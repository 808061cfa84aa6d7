/*
 * Stand-in for the phone's DoJa runtime: the phone's font, one size that fits rows 30 pixels
 * apart.
 */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public final class Font {

	final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 20);
	private final FontMetrics metrics =
		new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);

	private Font() {
	}

	public static Font getFont(int type) {
		return new Font();
	}

	public int stringWidth(String s) {
		return metrics.stringWidth(s);
	}
}
