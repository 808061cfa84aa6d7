/*
 * Stand-in for the phone's DoJa runtime: a decoded image.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public final class Image {

	final BufferedImage image;

	Image(BufferedImage image) {
		this.image = image;
	}
}
