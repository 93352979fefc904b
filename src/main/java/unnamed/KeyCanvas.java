/*
 * Maps device key codes to bit flags held in static fields, so all instances share one key state.
 * keyPressed sets a bit in both pending and held, and keyReleased clears it from held only. A
 * pollKeys call per frame moves pending into pressed, so a press stays visible until the next
 * poll, while held tracks the keys that are down now.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Key state for the game loop: events set bits, pollKeys() hands them to one frame.
public abstract class KeyCanvas extends Canvas {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int UP = 4;
	public static final int DOWN = 8;
	public static final int FIRE = 16;
	public static final int SOFT_LEFT = 32;
	public static final int SOFT_RIGHT = 64;
	public static int lastKey;
	private static boolean keyRepeat;
	private static int pending;
	private static int pressed;
	private static int held;
	private final int softLeftCode;
	private final int softRightCode;

	public KeyCanvas(int softLeft, int softRight) {
		// Soft key codes are stored negated, so callers pass the positive value: 6 matches a key
		// event whose code is -6.
		softLeftCode = -softLeft;
		softRightCode = -softRight;
	}

	public abstract void paint(Painter g, Graphics g2);

	public abstract Painter wrapPainter(Graphics g);

	protected void paint(Graphics g) {
		paint(wrapPainter(g), g);
	}

	public static void setKeyRepeat(boolean on) {
		keyRepeat = on;
	}

	public static synchronized void clearKeys() {
		pending = 0;
		pressed = 0;
		lastKey = 0;
	}

	public static synchronized void pollKeys() {
		pressed = pending;
		pending = 0;
		// x & -x keeps the lowest set bit, so with UP and FIRE both pressed (4 | 16 = 20) lastKey
		// is 4.
		lastKey = pressed & -pressed;
	}

	public static boolean isKeyPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isKeyHeld(int mask) {
		return (held & mask) != 0;
	}

	private int keyBit(int code) {
		if (code == softLeftCode) {
			return SOFT_LEFT;
		}
		if (code == softRightCode) {
			return SOFT_RIGHT;
		}
		switch (code) {
			case -1:
			case '2':
				return UP;
			case -2:
			case '8':
				return DOWN;
			case -3:
			case '4':
				return LEFT;
			case -4:
			case '6':
				return RIGHT;
			case -5:
			case '5':
				return FIRE;
			// The other digits, * and # get bits above SOFT_RIGHT, so they never match any named
			// mask.
			case '1':
				return 256;
			case '3':
				return 512;
			case '7':
				return 1024;
			case '9':
				return 2048;
			case '*':
				return 16384;
			case '#':
				return 32768;
			default:
				return 0;
		}
	}

	protected void keyPressed(int code) {
		synchronized (KeyCanvas.class) {
			int bit = keyBit(code);
			pending |= bit;
			held |= bit;
		}
	}

	protected void keyRepeated(int code) {
		if (keyRepeat) {
			keyPressed(code);
		}
	}

	protected void keyReleased(int code) {
		synchronized (KeyCanvas.class) {
			held &= ~keyBit(code);
		}
	}
}
