/*
 * Stand-in for the phone's DoJa runtime: told of media events, type 3 being the end of playback.
 */
package com.nttdocomo.ui;

public interface MediaListener {

	void mediaAction(MediaPresenter source, int type, int param);
}
