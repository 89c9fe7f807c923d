// A stand-in for the Nokia UI API (com.nokia.mid.ui), built with the project: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	// MIDP transforms for a clockwise turn of 0, 90, 180, 270 degrees, plain and after a left-right mirror
	private static final int[] TURN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] MIRROR_TURN = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// Draws the whole image with a Nokia manipulation through MIDP drawRegion. Nokia turns
	// counter-clockwise by r, MIDP's TRANS_ROT turn clockwise, so ROTATE_90 -> TRANS_ROT270 and
	// ROTATE_270 -> TRANS_ROT90. A flip and a turn do not commute: the game's drawSprite sends its
	// transform 4 (TRANS_MIRROR_ROT270, a transpose) as FLIP_HORIZONTAL|ROTATE_270 and 7
	// (TRANS_MIRROR_ROT90) as FLIP_HORIZONTAL|ROTATE_90, which holds when the turn comes first and
	// the flip after it. A horizontal flip after a turn equals MIDP's mirror before the opposite
	// turn, so one flip gives TRANS_MIRROR turned clockwise by r (FLIP_VERTICAL = FLIP_HORIZONTAL
	// plus a half turn: r + 180, so FLIP_VERTICAL alone -> TRANS_MIRROR_ROT180); both flips are a
	// half turn. Anchor 0 means TOP|LEFT.
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		int r = (manipulation & 0xFFF) % 360;
		int transform;
		if (flipH == flipV) {
			transform = TURN[(360 - r + (flipH ? 180 : 0)) % 360 / 90];
		} else {
			transform = MIRROR_TURN[(r + (flipV ? 180 : 0)) % 360 / 90];
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
