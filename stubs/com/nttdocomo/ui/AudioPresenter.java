/*
 * Stand-in for the phone's DoJa runtime: a sound player. There is no sound device here: play()
 * lasts as long as the sound, then reports the end of playback to the listener as
 * mediaAction(presenter, 3, 0); stop() cancels that report.
 */
package com.nttdocomo.ui;

import java.util.Timer;
import java.util.TimerTask;

public final class AudioPresenter implements MediaPresenter {

	private static final Timer CLOCK = new Timer("sound", true);

	private MediaListener listener;
	private MediaSound sound;
	/** The end of the playback under way, or null when nothing plays. */
	private TimerTask playback;

	private AudioPresenter() {
	}

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setMediaListener(MediaListener listener) {
		this.listener = listener;
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public synchronized void play() {
		stop();
		TimerTask end = new TimerTask() {
			public void run() {
				synchronized(AudioPresenter.this) {
					if(playback != this) return;
					playback = null;
				}
				if(listener != null) listener.mediaAction(AudioPresenter.this, 3, 0);
			}
		};
		CLOCK.schedule(end, sound.millis);
		playback = end;
	}

	public synchronized void stop() {
		if(playback != null) {
			playback.cancel();
			playback = null;
		}
	}
}
