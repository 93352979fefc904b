/*
 * Drives the game screen through the services the scene logic calls during play: dialog, timed and
 * persistent messages, the scrolling tutorial banner, credits, fades, game over, the shop, the
 * string table, tile lookup and actor creation. Each test starts its own game through the Game
 * helper, calls a GameScreen method by name, and checks fields, the state number or pixels of a
 * rendered frame. Pixel checks compare against the RGB constants below, so they depend on the
 * drawing and the map staying as they are.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// What GameScreen offers the scene logic, called in play.
public class OffersTest {
	/**
	 * Expected pixel colours read back through Game.pixel; FACE is the portrait colour the dialog
	 * tests look for.
	 */
	static final int FACE = 0xE6A078;
	static final int NPC = 0xC850C8;
	static final int GROUND = 0x5A8C46;

	@Test
	public void dialogPagesWithNameAndPortraitThenIdlesUntilCleared() throws Exception {
		// The returned player is used later to prove the world still runs while a dialog is idle.
		Object player = Game.newGame();
		int top = Game.num("GameScreen", "dialogBoxTop");
		// Speaker 2 is at or below 5, so the portrait is expected on the left at x 10, just above
		// the dialog box.
		Game.call("GameScreen", "showDialog", 2, "张三", "第一行^第二行^第三行^第四行^第五行");
		int[] frame = Game.frame();
		assertEquals(FACE, Game.pixel(frame, 10, top - 10));
		assertEquals(0, Game.pixel(frame, 50, Game.num("GameScreen", "nameBoxTop") + 2));
		// SELECT and then '5' advance the five '^'-separated lines by two pages; the dialog is not
		// idle yet.
		Game.press(Game.SELECT);
		Game.press('5');
		assertEquals(2, Game.num("GameScreen", "dialogPage"));
		assertFalse((Boolean) Game.get("GameScreen", "dialogIdle"));
		// A third press reaches the end, and the dialog goes idle rather than closing, so it still
		// shows until clearDialog.
		Game.press(Game.SELECT);
		assertTrue((Boolean) Game.get("GameScreen", "dialogIdle"));
		// While the dialog is idle, movement works again: holding RIGHT for 300 ms takes posX past
		// its start of 64.
		Game.hold(Game.RIGHT, 300);
		assertTrue(Game.num(player, "posX") > 64);
		Game.call("GameScreen", "clearDialog");
		assertFalse((Boolean) Game.get("GameScreen", "dialogActive"));
		// a speaker past 5 stands on the right; "无" has neither name box nor portrait
		Game.call("GameScreen", "showDialog", 8, "李四", "你好");
		// Speaker 8 is past 5, so the same colour is expected at x 120 instead of x 10.
		assertEquals(FACE, Game.pixel(Game.frame(), 120, top - 10));
		Game.call("GameScreen", "showDialog", 8, "无", "你好");
		frame = Game.frame();
		// The "无" speaker leaves no portrait, and the strip below the box top is black (0) instead
		// of a name box.
		assertFalse(Game.pixel(frame, 120, top - 10) == FACE);
		assertEquals(0, Game.pixel(frame, 10, top + 3));
	}

	@Test
	public void timedMessageGoesAndPersistentOneWaitsForSelect() throws Exception {
		Game.newGame();
		// A message shown with the flags false, true closes by itself; waitFor has to return true
		// for the test to pass.
		Game.call(Game.screen, "showMessage", "完成", false, true);
		assertTrue((Boolean) Game.get(Game.screen, "popupActive"));
		assertTrue(Game.waitFor(() -> !(Boolean) Game.get(Game.screen, "popupActive")));
		// With the flags true, false, the message is still open after 1.5 s and closes only on
		// SELECT.
		Game.call(Game.screen, "showMessage", "请确认", true, false);
		Thread.sleep(1500);
		assertTrue((Boolean) Game.get(Game.screen, "popupActive"));
		Game.press(Game.SELECT);
		assertFalse((Boolean) Game.get(Game.screen, "popupActive"));
	}

	@Test
	public void bannerScrollsAndKeysDriveTheTutorial() throws Exception {
		Game.newGame();
		// Tutorial mode 6 with target 12 is the case where adding item 0 moves the step on.
		Game.set("Actor", "tutorialMode", 6);
		Game.set("Actor", "tutorialTarget", 12);
		Game.call("GameScreen", "showBanner", "找到方解石");
		// scrollX is read before a frame and again after one; the banner text moves left, so the
		// value must drop.
		int x = Game.num("GameScreen", "scrollX");
		Game.frame();
		assertTrue(Game.num("GameScreen", "scrollX") < x);
		// After 300 ms the tutorial has locked the actor and turned scene interaction off.
		Thread.sleep(300);
		assertTrue((Boolean) Game.get("Actor", "tutorialLocked"));
		assertFalse((Boolean) Game.get("GameScreen", "interactionEnabled"));
		// Adding item 0 satisfies the tutorial, so the step moves to 1 and interaction comes back.
		Game.call(Game.get("GameScreen", "inventory"), "addById", 0);
		assertTrue(Game.waitFor(() -> Game.num("Actor", "tutorialStep") == 1));
		assertTrue((Boolean) Game.get("GameScreen", "interactionEnabled"));
		// clearMessage takes down the banner and the text together.
		Game.call("GameScreen", "clearMessage");
		assertFalse((Boolean) Game.get("GameScreen", "bannerActive"));
		assertNull(Game.get("GameScreen", "messageText"));
	}

	@Test
	public void creditsScrollOverPlayAndRightSoftKeySkips() throws Exception {
		Game.newGame();
		// Three '^'-separated lines roll over play; creditsY must fall by more than 10 to show
		// they move upward.
		Game.call("GameScreen", "showCredits", "制作^美术^音乐", true, null);
		int y = Game.num("GameScreen", "creditsY");
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "creditsY") < y - 10));
		// The credits are drawn on black, so a pixel at the left edge reads 0.
		assertEquals(0, Game.pixel(Game.frame(), 5, 100));
		// In play, SOFT_RIGHT pauses, as WorldTest shows. Here it skips the credits instead, so
		// the test also checks that paused stays false.
		Game.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get("GameScreen", "skipActive"));
		assertTrue((Boolean) Game.get("GameScreen", "notInCredits"));
		assertEquals(10, Game.state());
		assertFalse((Boolean) Game.get(Game.screen, "paused"));
	}

	@Test
	public void fadeOutThenIn() throws Exception {
		Game.newGame();
		// startFade(1) fades to black: fadeComplete starts false, and once it is true a map pixel
		// reads 0.
		Game.call("GameScreen", "startFade", 1);
		assertFalse((Boolean) Game.get("GameScreen", "fadeComplete"));
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("GameScreen", "fadeComplete")));
		assertEquals(0, Game.pixel(Game.frame(), 64, 100));
		// startFade(0) fades back in until the ground colour shows again at (100, 100).
		Game.call("GameScreen", "startFade", 0);
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("GameScreen", "fadeComplete")));
		assertEquals(GROUND, Game.pixel(Game.frame(), 100, 100));
	}

	@Test
	public void gameOverShowsThenReturnsToTheMainMenu() throws Exception {
		Game.newGame();
		// Setting the pending flag alone is enough to reach the game-over state 34; SOFT_LEFT then
		// leads to main menu state 4.
		Game.set(Game.screen, "gameOverPending", true);
		Game.waitState(34);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(4);
	}

	@Test
	public void shopTurnsTheHudOffUntilLeft() throws Exception {
		Game.newGame();
		// openShop with an empty ItemList enters state 32 and turns the HUD off.
		Game.call(Game.screen, "openShop", Game.make("ItemList"));
		Game.waitState(32);
		assertFalse((Boolean) Game.get("GameScreen", "hudEnabled"));
		assertTrue((Boolean) Game.get("GameScreen", "shopOpen"));
		// Leaving through setState(10, 2, null) returns to play and turns the HUD back on.
		Game.call(Game.screen, "setState", 10, 2, null);
		Game.waitState(10);
		assertTrue((Boolean) Game.get("GameScreen", "hudEnabled"));
		assertFalse((Boolean) Game.get("GameScreen", "shopOpen"));
	}

	@Test
	public void readStringReadsTheIthStringOrNothing() throws Exception {
		Game.toMainMenu(false);
		// Index 2 of the string table gives "方解石", and index 99 is out of range and gives an empty
		// string, not an exception.
		assertEquals("方解石", Game.call("GameScreen", "readString", 2));
		assertEquals("", Game.call("GameScreen", "readString", 99));
	}

	@Test
	public void tileAtInItsFormsAndCreateActorJoinsTheScene() throws Exception {
		Object player = Game.newGame();
		// The two flags select how tileAt reads its arguments. With the last flag true, position
		// (0, 0) on layer 0 gives 1, (1, 1) gives 0 and x 24 gives -1.
		assertEquals(1, Game.call("GameScreen", "tileAt", 0, 0, 0, false, true));
		assertEquals(0, Game.call("GameScreen", "tileAt", 1, 1, 0, false, true));
		assertEquals(-1, Game.call("GameScreen", "tileAt", 24, 1, 0, false, true));
		assertEquals(0, Game.call("GameScreen", "tileAt", 8, 8, 2, false, false));
		assertEquals(-1, Game.call("GameScreen", "tileAt", 104, 72, 2, false, false));
		// The same point (104, 72) on layer 2 gives -1 with the first flag false and 0 with it
		// true.
		assertEquals(0, Game.call("GameScreen", "tileAt", 104, 72, 2, true, false));
		// The first SOFT_RIGHT pauses play, so the new actor is placed while the world stands
		// still; the second one resumes play.
		Game.press(Game.SOFT_RIGHT);
		Object actor = Game.call("GameScreen", "createActor", 1, 0);
		Game.set(actor, "posX", 100);
		Game.set(actor, "posY", 120);
		// baseY is set along with posY because the draw order follows baseY.
		Game.set(actor, "baseY", 120);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "visibleCount") == 3));
		assertEquals(3, Game.num("GameScreen", "actorCount"));
		Thread.sleep(500);
		// Screen position is world position minus the camera offset, and the NPC colour is checked
		// 4 px above the actor's base point.
		int x = 100 - (Integer) Game.call(Game.get("GameScreen", "camera"), "getX");
		int y = 120 - (Integer) Game.call(Game.get("GameScreen", "camera"), "getY");
		assertEquals(NPC, Game.pixel(Game.frame(), x, y - 4));
	}
}
