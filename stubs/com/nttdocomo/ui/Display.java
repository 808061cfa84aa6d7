/*
 * Stand-in for the phone's DoJa runtime: the phone's screen. Unless AWT is headless the current
 * canvas is shown in a window, with the two soft-key labels under it, and the window's keys reach
 * the canvas as the phone's keys.
 */
package com.nttdocomo.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class Display {

	private static Canvas current;
	static volatile JFrame frame;

	private Display() {
	}

	public static void setCurrent(Canvas canvas) {
		current = canvas;
		if(!GraphicsEnvironment.isHeadless()) {
			try {
				EventQueue.invokeAndWait(() -> show(canvas));
			} catch(InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException("no window", e);
			}
		}
	}

	private static void show(Canvas canvas) {
		JComponent screen = new JComponent() {
			protected void paintComponent(java.awt.Graphics g) {
				synchronized(canvas.screen) {
					g.drawImage(canvas.screen, 0, 0, null);
				}
			}
		};
		screen.setPreferredSize(new Dimension(canvas.getWidth(), canvas.getHeight()));
		JLabel left = new JLabel(" ");
		JLabel right = new JLabel(" ", JLabel.RIGHT);
		JPanel labels = new JPanel(new BorderLayout());
		labels.add(left, BorderLayout.WEST);
		labels.add(right, BorderLayout.EAST);
		canvas.shown = () -> EventQueue.invokeLater(() -> {
			left.setText(" " + canvas.softLabels[0]);
			right.setText(canvas.softLabels[1] + " ");
			screen.repaint();
		});
		if(frame != null) frame.dispose();
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(screen, BorderLayout.CENTER);
		frame.add(labels, BorderLayout.SOUTH);
		frame.addKeyListener(new KeyAdapter() {
			// The phone's code of each key held down, by the window's key code.
			private final Map<Integer, Integer> held = new HashMap<>();

			public void keyPressed(KeyEvent e) {
				int code = phoneKey(e);
				if(code >= 0 && !held.containsKey(e.getKeyCode())) {
					held.put(e.getKeyCode(), code);
					current.processEvent(0, code);
				}
			}

			public void keyReleased(KeyEvent e) {
				Integer code = held.remove(e.getKeyCode());
				if(code != null) current.processEvent(1, code);
			}
		});
		frame.pack();
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		canvas.shown.run();
	}

	/**
	 * Digits 0-9 give 0-9, * 10, # 11, arrows left/up/right/down 16-19, Enter (select) 20, F1 and
	 * F2 (soft keys 1 and 2) 21 and 22; any other key -1.
	 */
	private static int phoneKey(KeyEvent e) {
		char c = e.getKeyChar();
		if(c >= '0' && c <= '9') return c - '0';
		if(c == '*') return 10;
		if(c == '#') return 11;
		switch(e.getKeyCode()) {
			case KeyEvent.VK_LEFT: return 16;
			case KeyEvent.VK_UP: return 17;
			case KeyEvent.VK_RIGHT: return 18;
			case KeyEvent.VK_DOWN: return 19;
			case KeyEvent.VK_ENTER: return 20;
			case KeyEvent.VK_F1: return 21;
			case KeyEvent.VK_F2: return 22;
			default: return -1;
		}
	}
}
