/*
 * Stand-in for the phone's DoJa runtime: what plays media.
 */
package com.nttdocomo.ui;

public interface MediaPresenter {

	void setMediaListener(MediaListener listener);

	void play();

	void stop();
}
