/*
 * Stand-in for the phone's DoJa runtime: sound data. There is no sound device here: use()
 * reads how long the sound lasts (WAVE data through javax.sound.sampled).
 */
package com.nttdocomo.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class MediaSound {

	private final byte[] data;
	/** How long one playback lasts, in milliseconds. */
	long millis;

	MediaSound(byte[] data) {
		this.data = data;
	}

	public void use() {
		try(AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data))) {
			millis = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
		} catch(UnsupportedAudioFileException | IOException e) {
			throw new IllegalArgumentException("not a sound", e);
		}
	}
}
