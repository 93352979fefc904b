/*
 * Covers start-up to the main menu and the screens opened from it. Splash state 1 moves to state
 * 2, and a key there leads to main menu state 4, with SELECT turning music on and
 * toMainMenu(false) leaving it off. Menu entries open help (6), about (5) and settings (7), and
 * SOFT_RIGHT returns to 4. The tests also check the cheat key sequence, text wrapping and exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The start and the screens before play.
public class StartTest {
	@Test
	public void splashesInTurnThenSelectTurnsSoundOn() throws Exception {
		Game.start();
		// The image array is read before the splash starts, and entries 5, 9 and 2 must be loaded
		// by the time state 1 is shown.
		Object[] images = (Object[]) Game.get("GameScreen", "uiImages");
		assertTrue(Game.waitFor(() -> Game.state() == 1));
		assertNotNull(images[5]);
		assertNotNull(images[9]);
		assertNotNull(images[2]);
		// The splash stays in state 1 until splashTimer has passed 45.
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "splashTimer") > 45));
		assertEquals(1, Game.state());
		Game.waitState(2);
		Game.press(Game.SELECT);
		Game.waitState(4);
		assertTrue((Boolean) Game.get("GameScreen", "musicOn"));
	}

	@Test
	public void rightSoftKeyLeavesSoundOff() throws Exception {
		Game.toMainMenu(false);
		assertFalse((Boolean) Game.get("GameScreen", "musicOn"));
	}

	@Test
	public void menuMovesOverSixEntriesAndOpensTheChosenOne() throws Exception {
		Game.toMainMenu(false);
		// Seven DOWN presses stop at 5, so the cursor stays on the last of the six entries (0 to
		// 5) and does not wrap.
		for (int i = 0; i < 7; i++) {
			Game.press(Game.DOWN);
		}
		assertEquals(5, Game.num("GameScreen", "menuCursor"));
		// '2' moves up like UP does, so 5 goes to 4 and UP then gives 3.
		Game.press('2');
		Game.press(Game.UP);
		assertEquals(3, Game.num("GameScreen", "menuCursor"));
		// '8' moves down to entry 4. SOFT_LEFT opens it as about (state 5), SOFT_RIGHT returns to
		// 4, and '5' reopens it because the cursor is kept.
		Game.press('8');
		Game.press(Game.SOFT_LEFT);
		Game.waitState(5);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4);
		Game.press('5');
		Game.waitState(5);
	}

	@Test
	public void cheatCodeOnTheMenuTurnsTheCheatOnAndDrawsItsHint() throws Exception {
		Game.toMainMenu(false);
		int[] keys = {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, Game.LEFT, Game.RIGHT, '*', '#'};
		for (int i = 0; i < keys.length; i++) {
			assertFalse((Boolean) Game.call("GameScreen", "isCheatActive"));
			Game.press(keys[i]);
			// The loop stops after the eighth key, so '*' and '#' are never pressed. The cheat is
			// off before each of the eight presses and on after them.
			if (i == 7) {
				break;
			}
		}
		assertTrue((Boolean) Game.call("GameScreen", "isCheatActive"));
		// the hint is drawn for frames counted in cheatIndex
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "cheatIndex") == 40));
	}

	@Test
	public void settingsToggleMusicAndRightSoftKeyReturns() throws Exception {
		// Starting with music on, DOWN twice reaches entry 2, which is settings (state 7). Each
		// SELECT there flips musicOn.
		Game.toMainMenu(true);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitState(7);
		Game.press(Game.SELECT);
		assertFalse((Boolean) Game.get("GameScreen", "musicOn"));
		Game.press(Game.SELECT);
		assertTrue((Boolean) Game.get("GameScreen", "musicOn"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4);
	}

	@Test
	public void helpAndAboutScrollWrappedTextAndReturn() throws Exception {
		Game.toMainMenu(false);
		// Entry 3 opens help (state 6) and entry 4 opens about (state 5). Each one wraps its text
		// into creditsLines, with no '^' left and every line at most 128 px wide.
		for (int entry = 3; entry <= 4; entry++) {
			Game.set("GameScreen", "menuCursor", entry);
			Game.press(Game.SELECT);
			Game.waitState(entry == 3 ? 6 : 5);
			String[] lines = (String[]) Game.get("GameScreen", "creditsLines");
			javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
			for (int i = 0; i < lines.length; i++) {
				assertTrue(lines[i], lines[i].indexOf('^') < 0 && font.stringWidth(lines[i]) <= 128);
			}
			assertEquals(entry == 3 ? "-帮助-" : "关于", lines[0]);
			int y = Game.num("GameScreen", "creditsY");
			assertTrue(Game.waitFor(() -> Game.num("GameScreen", "creditsY") < y - 10));
			Game.press(Game.SOFT_RIGHT);
			Game.waitState(4);
		}
		// "^^" gives an empty line before "x", and twenty characters at 128 px take at least two
		// lines, so at least four lines come out.
		String[] help = (String[]) Game.call("TextWrap", "wrap", "一二三四五六七八九十一二三四五六七八九十^^x", Game.get("GameScreen", "font"), 128, '^');
		assertEquals("", help[help.length - 2]);
		assertEquals("x", help[help.length - 1]);
		assertTrue(help.length >= 4);
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Game.toMainMenu(false);
		// Entry 5 is exit. It sets exitRequested, and the MIDlet stops being the current one.
		Game.set("GameScreen", "menuCursor", 5);
		Game.press(Game.SELECT);
		assertTrue(Game.waitFor(() -> !Game.isGame(MIDletBridge.getCurrentMIDlet())));
		assertTrue((Boolean) Game.get("GameScreen", "exitRequested"));
	}
}
