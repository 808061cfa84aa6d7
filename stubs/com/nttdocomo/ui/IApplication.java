/*
 * Stand-in for the phone's DoJa runtime: the base class of an i-mode application, which the
 * phone creates and starts.
 */
package com.nttdocomo.ui;

public abstract class IApplication {

	public abstract void start();

	/**
	 * The URL the application was downloaded from: the setting doja.sourceUrl.
	 */
	public String getSourceURL() {
		return System.getProperty("doja.sourceUrl", "http://127.0.0.1:8080/");
	}

	/**
	 * Ends the application: the window closes with the process.
	 */
	public void terminate() {
		System.exit(0);
	}
}
