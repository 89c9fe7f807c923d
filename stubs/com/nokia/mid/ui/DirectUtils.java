// A stand-in for the Nokia UI API (com.nokia.mid.ui), built with the project: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	// Wraps a MIDP Graphics; the returned object draws through it
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
