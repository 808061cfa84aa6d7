/*
 * Stand-in for the phone's DoJa runtime: media over the bytes that Connector reads at a URL.
 */
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.microedition.io.Connector;

public final class MediaManager {

	private MediaManager() {
	}

	public static MediaImage getImage(String url) {
		return new MediaImage(read(url));
	}

	public static MediaSound getSound(String url) {
		return new MediaSound(read(url));
	}

	private static byte[] read(String url) {
		try(InputStream in = Connector.openInputStream(url)) {
			return in.readAllBytes();
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
