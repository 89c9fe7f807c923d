package unnamed;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(0, 1, 16);
	public static Font textFont;
	public static final int charWidth;
	public static final int lineHeight;
	public Main gameMain;
	public boolean paused;
	public boolean active;
	public boolean battleOver;
	public Slot[] slots = new Slot[3];
	public static int cameraX;
	public static int cameraY;
	public static SpriteManager spriteManager;
	public static Vector messages;
	public static boolean loadingDone;
	public static boolean dialogOpen;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int stripCount;
	public static int stripHeight;
	public static int stripReveal;
	public Unit selectedUnit;
	public static String[] statLabels;
	public static String[] statHints;
	public static int barX;
	public static int barWidth;
	public static int barHeight;
	public static int statCount;
	public String[] weaponNames = {"\u6df7\u6c8c\u4e4b\u5203", "\u653e\u9010\u4e4b\u65a7", "\u6b32\u671b\u4e4b\u67aa",
			"\u5ba1\u5224\u4e4b\u62f3"};
	public String[] weaponStatLabels = {"\u7b49\u7ea7", "\u653b\u51fb\u529b", "\u7ecf\u9a8c", "\u5347\u7ea7"};
	public int[] upgradeCosts = {1000, 1000, 5000, 10000};
	public static DialogBox bag;
	public byte menuMode;
	public int menuCursor;
	public int menuTop;
	public int menuCount;
	public Element[] elements;
	public int elementIndex;
	public int visibleRows = 4;
	public static final short[] scriptVars;
	public static int scriptId;
	public static int scriptPos;
	public static short[][][] scripts;
	public static boolean scriptStepped;
	public static boolean hidden;
	public byte currentState;
	private byte previousState;
	private byte pendingState;
	public static int transitionTimer;
	public int transitionFlags;
	public boolean transitionSwitched;
	public boolean transitioning;
	public boolean showProgress;
	public int progress = 0;
	public int progressStep = 1;
	public static String[] creditLines;
	public static int creditsHeight;
	public static int creditsY;
	public static boolean creditsBlackBackground;
	public static Image creditsImage;
	public static boolean dialogShowing;
	public static int dialogPortrait;
	public static boolean dialogClosed;
	public static String[] dialogText;
	public static char[][] dialogPage;
	public static final int dialogColumns;
	public static int pageStart;
	public static int pageEnd;
	public static int visibleChars;
	public static int charDelay;
	public static int charTimer;
	public static boolean lastPage;
	public static final int dialogHeight;
	public static final int dialogTop;
	public static final int dialogTextTop;
	public static Image portraitImage;
	public static int[] portraitImageIds;
	public static boolean toastShowing;
	public static String toastText;
	public static int toastTimer;
	public static boolean toastClosed;
	public static int toastX;
	public static final int toastHeight;
	public static final int toastTop;
	public static final int toastTextY;
	public static boolean floatingTextShowing;
	public static String floatingText;
	public static int floatingOffset;
	public static boolean storyShowing;
	public static boolean storyDone;
	public static int storyRevealHeight;
	public static String[] storyLines;
	public static int storyLineCount;
	public static int storyHeight;
	public static int storyTop;
	public static boolean hintShowing;
	public static String[] hintLines;
	public static int hintTimer;
	public static boolean hintClosed;
	public static boolean hintHasText;
	public static Image hintImage;
	public static int hintTextY;
	public static int hintImageX;
	public static int hintImageY;
	public static boolean fadeRunning;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeLevel;
	public static boolean fadeQueued;
	public static boolean effectActive;
	public static boolean effectDone;
	public static int effectTimer;
	public static int effectType;
	public static int musicId;
	public static int musicLoop;

	// Runs one script command; the first element is the opcode.
	private static void executeCommand(short[] command) {
		// Every path except opcodes 7, 8 and the default chains into nextCommand, so a script runs
		// until it ends, or until opcode 8 or an unknown opcode hands over control and returns
		// without advancing.
		switch (command[0]) {
			case -1 :
				nextCommand();
				return;
			case 0 : {
				short index = command[1];
				short operator = command[2];
				switch (command[3]) {
					case 0 :
						scriptVars[index] = applyOperation(scriptVars[index], operator, command[4]);
						break;
					// A variable operand is read from index command[5], not command[4], so this
					// form needs at least six elements.
					case 1 :
						scriptVars[index] = applyOperation(scriptVars[index], operator, scriptVars[command[5]]);
						break;
					default :
						break;
				}
				nextCommand();
				return;
			}
			case 1 : {
				boolean passed = false;
				short index = command[1];
				short operator = command[2];
				switch (command[3]) {
					case 0 :
						passed = compare(scriptVars[index], operator, command[4]);
						break;
					case 1 :
						passed = compare(scriptVars[index], operator, scriptVars[command[5]]);
						break;
					default :
						break;
				}
				if (passed) {
					nextCommand();
					return;
				}
				// condition failed: jump to the target stored in the last element
				scriptPos = command[command.length - 1];
				nextCommand();
				return;
			}
			case 2 :
				scriptPos = command[1];
				nextCommand();
				return;
			case 3 :
				nextCommand();
				return;
			case 4 :
				nextCommand();
				return;
			case 5 :
				scriptPos = command[1];
				nextCommand();
				return;
			case 6 :
				scriptPos = command[1];
				nextCommand();
				return;
			case 7 :
				endScript();
				return;
			case 8 :
				getActor(scriptId).performAction(command[1]);
				return;
			default :
				runCustomCommand(command);
				return;
		}
	}

	/**
	 * Each command runs inside the previous one's call, so a long run of commands that never pause
	 * deepens the stack by one frame per command.
	 */
	private static void nextCommand() {
		scriptStepped = true;
		scriptPos++;
		// The last entry of a script is never executed; reaching it ends the script.
		if (scriptPos < scripts[scriptId].length - 1) {
			executeCommand(scripts[scriptId][scriptPos]);
			return;
		}
		endScript();
	}

	// Operators: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=
	private static boolean compare(int value, int operator, int operand) {
		switch (operator) {
			case 0 :
				return value < operand;
			case 1 :
				return value <= operand;
			case 2 :
				return value > operand;
			case 3 :
				return value >= operand;
			case 4 :
				return value == operand;
			case 5 :
				return value != operand;
			default :
				return false;
		}
	}

	private static short applyOperation(int value, int operator, int operand) {
		int result = value;
		switch (operator) {
			case 0 :
				result = operand;
				break;
			case 1 :
				result = value + operand;
				break;
			case 2 :
				result = value - operand;
				break;
			case 3 :
				result = value * operand;
				break;
			case 4 :
				result = value / operand;
				break;
			case 5 :
				result = value % operand;
				break;
			case 6 :
				result = value + operand;
				break;
			case 7 :
				result = Math.abs(operand);
				break;
			case 8 :
				result = value & operand;
				break;
			case 9 :
				result = value | operand;
				break;
			case 10 :
				result = value ^ operand;
				break;
			case 11 :
				result = ~operand;
				break;
			case 12 :
				result = value << operand;
				break;
			case 13 :
				result = value >> operand;
				break;
			default :
				break;
		}
		// Only results above 32767 throw; anything else keeps its low 16 bits when cast, e.g.
		// -40000 becomes 25536. Operators 4 and 5 throw ArithmeticException when the operand is 0.
		if (result > 32767) {
			throw new NumberFormatException("\u6570\u636e\u6ea2\u51fa");
		}
		return (short) result;
	}

	public final void hideNotify() {
		hidden = true;
		paused = true;
		stopMusic(musicId, false);
	}

	public final void showNotify() {
		hidden = false;
	}

	/**
	 * Flag bits: 1 shows the loading bar, 2 runs exitState on the old state, 4 runs enterState on
	 * the new one, 8 unloads resources first, 0x10 starts music when the transition finishes.
	 */
	private void startTransition(byte state, int flags, Object[] args) {
		clearKeys();
		this.transitionFlags = flags;
		if ((flags & 8) != 0) {
			unloadResources();
		}
		transitionTimer = 0;
		this.pendingState = state;
		previousState = currentState;
		showProgress = (flags & 1) != 0;
		beginTransition();
	}

	private void beginTransition() {
		transitionSwitched = false;
		transitioning = true;
		progress = 0;
		progressStep = 1;
		if (showProgress) {
			// animates the loading bar until it reaches the screen width
			new Thread() {
				public final void run() {
					// The loop stops only at exactly 176, so the clamp below is what ends it when
					// a step overshoots, e.g. 170 + 8 = 178 becomes 176.
					while (progress != 176) {
						progress += progressStep;
						// Until the state switch the bar crawls 1 pixel per 30 ms tick; after it
						// the step is held at 8.
						if (transitionSwitched) {
							if (showProgress) {
								progressStep += 8;
								if (progressStep > 8) {
									progressStep = 8;
								}
							} else {
								progress = 176;
							}
						}
						if (progress > 176) {
							progress = 176;
						}
						try {
							// A collection is forced when under 10000 bytes of free heap remain.
							if (Runtime.getRuntime().freeMemory() < 10000L) {
								System.gc();
							}
							repaint();
							serviceRepaints();
							Thread.sleep(30L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	private void updateTransition() {
		// The exit and enter hooks run only once per transition, on the first update.
		if (!transitionSwitched) {
			if ((transitionFlags & 2) != 0) {
				exitState(previousState);
			}
			if ((transitionFlags & 4) != 0) {
				enterState(pendingState);
			}
			if (!showProgress) {
				progress = 174;
			}
			transitionSwitched = true;
		}
		// Read as (switched && bar full) || no bar, so without a bar the state changes on the very
		// first update.
		if (transitionSwitched && progress >= 176 || !showProgress) {
			transitioning = false;
			clearKeys();
			currentState = pendingState;
			progress = 176;
			resetFade();
			if ((transitionFlags & 0x10) != 0) {
				playMusic(musicId, musicLoop);
			}
		}
	}

	private void drawTransition(Graphics graphics) {
		if (!showProgress) {
			return;
		}
		graphics.setColor(12196378);
		graphics.fillRect(0, 198, progress, 9);
	}

	private static void startCredits(String text, boolean blackBackground, boolean option, Image image) {
		creditLines = wrapText(text, textFont, 176, '^');
		creditsHeight = creditLines.length * lineHeight;
		creditsY = 208;
		creditsBlackBackground = blackBackground;
		creditsImage = image;
	}

	/**
	 * Credits start just below the screen at y 208, rise 2 pixels per call and restart once the
	 * last line has left the top.
	 */
	private static void scrollCredits() {
		creditsY -= 2;
		if (creditsY + creditsHeight < 0) {
			creditsY = 208;
		}
	}

	private static void closeCredits() {
		creditLines = null;
		disposeImage(creditsImage);
		creditsImage = null;
	}

	private static void drawCredits(Graphics graphics) {
		if (creditsBlackBackground) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (creditsImage != null) {
			graphics.drawImage(creditsImage, 88, 104, 3);
		}
		for (int i = 0; i < creditLines.length; i++) {
			graphics.setColor(16777215);
			graphics.drawString(creditLines[i], 88, i * lineHeight + creditsY, 17);
		}
	}

	// Draws the image strip by strip, each strip growing one row per call.
	private static void drawRevealImage(Graphics graphics, Image image, int x, int y) {
		// Each call grows every strip by one row, so with stripHeight 6 the reveal takes 6 calls
		// before the whole image is drawn.
		if (stripReveal < stripHeight) {
			stripReveal++;
			int strip = stripCount - 1;
			while (--strip >= 0) {
				drawImageRegion(graphics, image, x, y + strip * stripHeight, 0, strip * stripHeight, image.getWidth(), stripReveal);
			}
			return;
		}
		graphics.drawImage(image, x, y, 0);
	}

	private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, 176, 208);
	}

	private static void openDialog(String speaker, String text, int portrait) {
		if (portrait != 0) {
			// Portrait numbers start at 1; 0 means no portrait.
			portraitImage = getImage(portraitImageIds[portrait - 1]);
		}
		dialogShowing = true;
		dialogClosed = false;
		dialogPortrait = portrait;
		textFont.stringWidth(speaker);
		// Both arrays must exist before parseDialogText and nextDialogPage write into them.
		dialogText = new String[2];
		dialogPage = new char[2][];
		pageStart = 0;
		pageEnd = 0;
		lastPage = false;
		parseDialogText(text);
		nextDialogPage();
		if (portraitImage != null) {
			stripHeight = 6;
			stripCount = portraitImage.getHeight() / 5;
			stripReveal = 0;
		}
		clearKeys();
	}

	private static void closeDialog() {
		freeImage(5);
		dialogShowing = false;
		dialogClosed = true;
		portraitImage = null;
		if (dialogPortrait != 0) {
			freeImage(portraitImageIds[dialogPortrait - 1]);
		}
		dialogText = null;
		dialogPage = null;
	}

	private static void drawDialog(Graphics graphics) {
		if (dialogShowing) {
			drawFrame(graphics, getImage(5), 0, dialogTop, 176, dialogHeight, 0);
			if (dialogPortrait != 0) {
				// Portrait 1 sits at the left above the box; any other portrait sits at the right.
				if (dialogPortrait == 1) {
					drawRevealImage(graphics, portraitImage, 0, dialogTop - portraitImage.getHeight());
				} else {
					drawRevealImage(graphics, portraitImage, 176 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight());
				}
			}
			// A '&' in the plain line means the character comes from the highlighted line and is
			// drawn yellow. A literal '&' in the dialog text therefore prints the space stored
			// there.
			for (int i = 0; i < visibleChars; i++) {
				if (dialogPage[0][i] == '&') {
					drawOutlinedChar(graphics, dialogPage[1][i], 18 + i % dialogColumns * charWidth, dialogTextTop + i / dialogColumns * lineHeight + 2, 9991485, 16776960);
				} else {
					drawOutlinedChar(graphics, dialogPage[0][i], 18 + i % dialogColumns * charWidth, dialogTextTop + i / dialogColumns * lineHeight + 2, 9991485, 16777215);
				}
			}
			// A character appears every charDelay + 2 calls; with charDelay 0 that is every second
			// frame.
			if (charTimer++ > charDelay && visibleChars < dialogPage[0].length) {
				visibleChars++;
				charTimer = 0;
			}
		}
	}

	private static void updateDialog() {
		// The first press shows the rest of the page, the next one turns the page, and on the last
		// page it closes the dialog.
		if (isKeyPressed(144)) {
			clearKeys();
			if (visibleChars < dialogPage[0].length) {
				visibleChars = dialogPage[0].length;
				return;
			}
			if (lastPage) {
				dialogClosed = true;
				return;
			}
			nextDialogPage();
		}
	}

	// '\u2227' starts and '\u2228' ends highlighted text; highlighted characters are
	// marked with '&' in the first line and stored in the second.
	private static void parseDialogText(String text) {
		StringBuffer source = new StringBuffer(text);
		StringBuffer plain = new StringBuffer();
		StringBuffer highlighted = new StringBuffer();
		boolean plainMode = true;
		// The marker characters are dropped and every other character adds one entry to each
		// buffer, so both strings stay the same length and indices line up.
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch == '\u2227') {
				plainMode = false;
			} else if (ch == '\u2228') {
				plainMode = true;
			} else if (plainMode) {
				plain.append(ch);
				highlighted.append(' ');
			} else {
				plain.append('&');
				highlighted.append(ch);
			}
		}
		dialogText[0] = plain.toString();
		dialogText[1] = highlighted.toString();
	}

	private static void nextDialogPage() {
		visibleChars = 0;
		// A page holds two rows of dialogColumns characters. With 10 columns, 25 characters give
		// pages 0-20 and 20-25. Empty text gives one empty last page.
		dialogPage[0] = new char[dialogColumns * 2];
		pageStart = pageEnd;
		pageEnd += dialogPage[0].length;
		if (pageEnd >= dialogText[0].length()) {
			pageEnd = dialogText[0].length();
			lastPage = true;
		}
		dialogPage[0] = dialogText[0].substring(pageStart, pageEnd).toCharArray();
		dialogPage[1] = dialogText[1].substring(pageStart, pageEnd).toCharArray();
	}

	private static void drawOutlinedChar(Graphics graphics, char ch, int x, int y, int outlineColor, int color) {
		graphics.setColor(outlineColor);
		// Anchor 20 is TOP | LEFT. The four 1-pixel offsets draw the outline before the centre
		// character.
		graphics.drawChar(ch, x - 1, y, 20);
		graphics.drawChar(ch, x + 1, y, 20);
		graphics.drawChar(ch, x, y - 1, 20);
		graphics.drawChar(ch, x, y + 1, 20);
		graphics.setColor(color);
		graphics.drawChar(ch, x, y, 20);
	}

	private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int color) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}

	private static void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		// Width - 1 keeps the border inside the filled width x height area.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	// Nine-slice frame: the image is a 3x3 grid of corner, edge and centre tiles.
	// A fill of 0 tiles the centre, -1 leaves it empty, any other value fills it with that colour.
	private static void drawFrame(Graphics graphics, Image image, int x, int y, int width, int height, int fill) {
		// With a 24 x 24 image the tiles are 8 x 8. A box 30 wide gets inner tiles at 8 and 16,
		// and the second is clipped to 30 - 8 - 16 = 6 pixels.
		int[] tile = {image.getWidth() / 3, image.getHeight() / 3};
		if (fill == 0) {
			for (int ty = y + tile[1]; ty < y + height - tile[1]; ty += tile[1]) {
				int clipHeight = tile[1];
				if (ty > y + height - 2 * tile[1]) {
					clipHeight = y + height - tile[1] - ty;
				}
				for (int tx = x + tile[0]; tx < x + width - tile[0]; tx += tile[0]) {
					int clipWidth = tile[0];
					if (tx > x + width - 2 * tile[0]) {
						clipWidth = x + width - tile[0] - tx;
					}
					graphics.setClip(tx, ty, clipWidth, clipHeight);
					graphics.drawImage(image, tx - tile[0], ty - tile[1], 20);
				}
			}
		} else if (fill != -1) {
			graphics.setColor(fill);
			graphics.setClip(x, y, width, height);
			graphics.fillRect(x, y, width, height);
		}
		int edgeWidth = tile[0];
		for (int tx = x + tile[0]; tx < x + width - tile[0]; tx += tile[0]) {
			if (tx > x + width - 2 * tile[0]) {
				edgeWidth = x + width - tile[0] - tx;
			}
			graphics.setClip(tx, y, edgeWidth, tile[1]);
			graphics.drawImage(image, tx - tile[0], y, 20);
			graphics.setClip(tx, y + height - tile[1], edgeWidth, tile[1]);
			// Offsetting by two tiles lines the image's bottom row up with the target; the right
			// column below uses the same rule.
			graphics.drawImage(image, tx - tile[0], y + height - tile[1] - 2 * tile[1], 20);
		}
		int edgeHeight = tile[1];
		for (int ty = y + tile[1]; ty < y + height - tile[1]; ty += tile[1]) {
			if (ty > y + height - 2 * tile[1]) {
				edgeHeight = y + height - tile[1] - ty;
			}
			graphics.setClip(x, ty, tile[0], edgeHeight);
			graphics.drawImage(image, x, ty - tile[1], 20);
			graphics.setClip(x + width - tile[0], ty, tile[0], edgeHeight);
			graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], ty - tile[1], 20);
		}
		graphics.setClip(x, y, tile[0], tile[1]);
		graphics.drawImage(image, x, y, 20);
		graphics.setClip(x + width - tile[0], y, tile[0], tile[1]);
		graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y, 20);
		graphics.setClip(x, y + height - tile[1], tile[0], tile[1]);
		graphics.drawImage(image, x, y + height - tile[1] - 2 * tile[1], 20);
		graphics.setClip(x + width - tile[0], y + height - tile[1], tile[0], tile[1]);
		graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y + height - tile[1] - 2 * tile[1], 20);
		// The clip is restored to the full 176 x 208 screen because later drawing assumes no clip.
		graphics.setClip(0, 0, 176, 208);
	}

	private static void showToast(String text) {
		getImage(5);
		toastShowing = true;
		toastText = text;
		toastClosed = false;
		toastTimer = 0;
		// Shift binds last, so this is (176 - text width) / 2. With charWidth 12 and 5 characters
		// it gives 58. It assumes every character is charWidth wide.
		toastX = 176 - charWidth * text.length() >> 1;
		clearKeys();
	}

	private static void closeToast() {
		freeImage(5);
		toastShowing = false;
		toastText = null;
		toastClosed = true;
		toastTimer = 0;
	}

	private static void drawToast(Graphics graphics) {
		drawFrame(graphics, getImage(5), 0, toastTop, 176, toastHeight, 0);
		drawOutlinedString(graphics, toastText, toastX, toastTextY, 9991485, 16777215);
	}

	private static void updateToast() {
		if (isKeyPressed(144)) {
			clearKeys();
			closeToast();
			return;
		}
		// Without a key press the toast closes on the 32nd update.
		if (toastTimer++ > 30) {
			closeToast();
		}
	}

	public static void showFloatingText(String text) {
		floatingTextShowing = true;
		floatingOffset = 0;
		floatingText = text;
	}

	private static void clearFloatingText() {
		floatingTextShowing = false;
		floatingText = null;
	}

	private static void drawFloatingText(Graphics graphics) {
		// Rises 4 pixels per frame for 10 frames, then clears on the next call.
		if (floatingOffset > -40) {
			floatingOffset -= 4;
			drawOutlinedString(graphics, floatingText, 20, 208 - textFont.getHeight() * 2 + floatingOffset, 5185840, 16760832);
			return;
		}
		clearFloatingText();
	}

	private static void showStory(String text) {
		storyLines = wrapText(text, textFont, 150, '^');
		// Centres the block using 2 pixels of spacing per line. For 5 lines with lineHeight 14 the
		// top is (208 - 80) >> 1 = 64.
		storyTop = 208 - storyLines.length * (lineHeight + 2) >> 1;
		storyHeight = storyLines.length * (lineHeight + 2);
		storyLineCount = storyLines.length;
		storyRevealHeight = 0;
		storyShowing = true;
		storyDone = false;
		clearKeys();
	}

	private static void closeStory() {
		storyShowing = false;
		storyDone = true;
		storyRevealHeight = 0;
		storyLines = null;
		storyTop = 0;
	}

	private static void drawStory(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(16777215);
		graphics.setClip(0, storyTop, 176, storyRevealHeight);
		for (int i = 0; i < storyLineCount; i++) {
			graphics.drawString(storyLines[i], 12, storyTop + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 176, 208);
	}

	private static void updateStory() {
		if (isKeyPressed(144)) {
			if (storyRevealHeight < storyHeight) {
				storyRevealHeight = storyHeight;
			} else {
				storyDone = true;
			}
			clearKeys();
			return;
		}
		// The clip in drawStory uncovers one pixel row per update.
		if (storyRevealHeight < storyHeight) {
			storyRevealHeight++;
		}
	}

	private static void showHint(int imageId, boolean withText, String text) {
		hintShowing = true;
		hintClosed = false;
		// -1 means no image. A missing resource leaves hintImage null, and the text is then
		// centred instead of placed 5 pixels below the image.
		if (imageId != -1) {
			hintImage = null;
			try {
				hintImage = Image.createImage("/hint" + imageId + ".png");
			} catch (IOException e) {
				// the hint is shown without an image
			}
			if (hintImage != null) {
				hintImageX = 176 - hintImage.getWidth() >> 1;
				hintImageY = 208 - hintImage.getHeight() >> 1;
			}
		}
		hintHasText = withText;
		if (hintHasText) {
			hintLines = wrapText(text, textFont, 150, '^');
			if (hintImage != null) {
				hintTextY = hintImageY + hintImage.getHeight() + 5;
				return;
			}
			hintTextY = 208 - hintLines.length * (lineHeight + 2) >> 1;
		}
	}

	private static void closeHint() {
		if (fadeLevel >= 10) {
			fadeLevel = 0;
		}
		hintImage = null;
		hintTextY = 0;
		hintImageX = 0;
		hintImageY = 0;
		hintLines = null;
		hintClosed = true;
		hintShowing = false;
	}

	private static void drawHint(Graphics graphics) {
		drawBackground(graphics, 0);
		if (hintImage != null) {
			graphics.drawImage(hintImage, hintImageX, hintImageY, 20);
		}
		if (hintHasText) {
			graphics.setColor(16777215);
			for (int i = 0; i < hintLines.length; i++) {
				graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, 20);
			}
		}
		hintTimer++;
		// Closes itself after 60 draws; a key press is accepted only after 20.
		if (hintTimer > 60) {
			closeHint();
		}
	}

	private static void updateHint() {
		if (hintTimer > 20 && isKeyPressed(144)) {
			closeHint();
		}
	}

	private static void resetFade() {
		fadeMode = -1;
		fadeLevel = 0;
		fadeRunning = true;
		fadeDone = false;
	}

	// Odd modes fade to black, even modes fade back in.
	private static void startFade(int mode) {
		fadeQueued = false;
		fadeMode = mode;
		fadeLevel = 10;
		if (mode % 2 == 1) {
			fadeLevel = 0;
		}
		fadeRunning = true;
		fadeDone = false;
	}

	private static void updateFade() {
		if (fadeRunning) {
			if (fadeMode % 2 == 1) {
				fadeLevel++;
				if (fadeLevel >= 10) {
					fadeDone = true;
					fadeRunning = false;
					fadeLevel = 10;
					return;
				}
			} else {
				fadeLevel--;
				// A fade-in takes 11 updates, because the level must drop below 0 before it clamps
				// back to 0.
				if (fadeLevel < 0) {
					fadeDone = true;
					fadeRunning = false;
					fadeLevel = 0;
				}
			}
		}
	}

	// Covers the screen with a grid of black cells whose size follows the fade level (16.16 fixed point).
	private static void drawFade(Graphics graphics) {
		// Mode -1, set by resetFade, turns the overlay off.
		if (fadeMode == -1) {
			return;
		}
		graphics.setColor(0);
		int coverage = Math.min(fadeLevel * 65536 / 10, 65536);
		if (!fadeDone) {
			for (int row = 0; row < 11; row++) {
				for (int col = 0; col < 13; col++) {
					int x = col * 176 / 13;
					int y = row * 208 / 11;
					int cellWidth = (col + 1) * 176 / 13 - x;
					int cellHeight = (row + 1) * 208 / 11 - y;
					// Cells further right and down fill faster. At level 3 the coverage is 19660
					// (30%), but the cell at row 10, column 12 gets 19660 * 4.75, which is capped
					// at full.
					int cellCoverage = Math.min(coverage + 2 * coverage * (row * col) / 64, 65536);
					graphics.fillRect(x, y, cellWidth * cellCoverage / 65536, cellHeight * cellCoverage / 65536);
				}
			}
			return;
		}
		// After a finished fade-out the screen stays black; after a fade-in nothing is drawn.
		if (fadeMode % 2 == 1) {
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	private static void startEffect(int type) {
		effectActive = true;
		effectDone = false;
		effectTimer = 0;
		effectType = type;
	}
}
