/*
 * Starts the game: the first startApp fills GameScreen.itemList and then builds the shared screen,
 * and each later start only shows that screen again.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Item;

public final class Main extends MIDlet {
	public static GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			GameScreen.itemList = Item.readTable();
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
