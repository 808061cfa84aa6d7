/*
 * Stand-in for the phone's DoJa runtime: a message dialog. show() writes the message as a line
 * on standard error and, when there is a window, shows it in a message box over it; it returns
 * when the message is dismissed.
 */
package com.nttdocomo.ui;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

public final class Dialog {

	private static final PrintStream ERR =
		new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);

	private final String title;
	private String text = "";

	public Dialog(int type, String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void show() {
		ERR.println(text);
		if(Display.frame != null) {
			JOptionPane.showMessageDialog(Display.frame, text, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
