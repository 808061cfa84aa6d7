/*
 * Stand-in for the phone's DoJa runtime: image data, decoded by use() (GIF and JPEG through
 * javax.imageio).
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class MediaImage {

	private final byte[] data;
	private Image image;

	MediaImage(byte[] data) {
		this.data = data;
	}

	public void use() {
		try {
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
			if(decoded == null) throw new IOException("not an image");
			image = new Image(decoded);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Image getImage() {
		return image;
	}
}
