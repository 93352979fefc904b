/*
 * Checks play from a new game: map and actor drawing, the HUD, walking and collision, the camera,
 * attacking, the in-game menu, pause and scene loading. Each test reads positions and fields of
 * the player from newGame or waitPlay, and compares pixels of a 128-px-wide frame at screen points
 * worked out from the player and the camera. Every new scene in these tests places the player at
 * posX 64. The camera's x is clamped to the map width of 24 cells of 16 px minus the 128-px view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// New game, the world, the player, the camera, the in-game menu and pause.
public class WorldTest {
	static final int GROUND = 0x5A8C46;
	static final int HERO = 0xF0C828;
	static final int RED = 0xFF0000;

	@Test
	public void newGameDrawsMapActorsInBaseYOrderAndHudFromStats() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.SELECT);
		// SELECT on the main menu starts a new game with the loading animation, before newGame
		// waits for play.
		assertTrue((Boolean) Game.get("GameScreen", "loadAnimated"));
		Object player = Game.newGame();
		assertEquals(2, Game.num("GameScreen", "visibleCount"));
		Object camera = Game.get("GameScreen", "camera");
		int[] frame = Game.frame();
		// the map covers the whole view: no pixel keeps the blank image's white
		for (int i = 0; i < frame.length; i++) {
			assertFalse("unpainted at " + i % 128 + "," + i / 128, Game.pixel(frame, i % 128, i / 128) == 0xFFFFFF);
		}
		int x = Game.num(player, "posX") - (Integer) Game.call(camera, "getX");
		int y = Game.num(player, "posY") - (Integer) Game.call(camera, "getY");
		assertEquals(HERO, Game.pixel(frame, x, y - 4));
		assertEquals(GROUND, Game.pixel(frame, x + 20, y));
		// At full hp the HUD shows RED at (120, 7), and at half of hpMax it does not.
		assertEquals(RED, Game.pixel(frame, 120, 7));
		Game.set(player, "hp", Game.num(player, "hpMax") / 2);
		assertFalse(Game.pixel(Game.frame(), 120, 7) == RED);
		// the player walks below the other actor: the draw order follows baseY
		Object[] visible = (Object[]) Game.get("GameScreen", "visibleActors");
		assertEquals(player, visible[0]);
		Game.set(player, "baseY", 200);
		Thread.sleep(200);
		assertEquals(player, visible[1]);
	}

	@Test
	public void playerWalksFacesItsWayStopsAtBlockingCellsAndCameraFollows() throws Exception {
		Object player = Game.newGame();
		Object camera = Game.get("GameScreen", "camera");
		Game.hold(Game.RIGHT, 600);
		int x = Game.num(player, "posX");
		assertTrue(x > 80);
		// The low two bits of direction are 2 after walking right and 1 after walking left.
		assertEquals(2, Game.num(player, "direction") & 3);
		// For example, x = 100 gives a camera x of 36, and any x up to 64 gives 0. The upper limit
		// is 24 * 16 - 128 = 256.
		assertEquals(Math.max(0, Math.min(x - 64, 24 * 16 - 128)), (int) (Integer) Game.call(camera, "getX"));
		Game.hold('4', 2500);
		assertEquals(1, Game.num(player, "direction") & 3);
		// the wall column 0 blocks through GameScreen.tileAt
		assertEquals(16, Game.num(player, "posX"));
		assertEquals(0, (int) (Integer) Game.call(camera, "getX"));
		// '8' increases posY and sets direction to 8.
		Game.hold('8', 300);
		assertTrue(Game.num(player, "posY") > 96);
		assertEquals(8, Game.num(player, "direction"));
		// the rock at cells 6..8 x 8..9 blocks the way up
		Game.set(player, "posX", 7 * 16);
		Game.set(player, "posY", 11 * 16);
		Game.set(player, "baseY", 11 * 16);
		Game.hold(Game.UP, 1200);
		assertEquals(10 * 16, Game.num(player, "baseY"));
	}

	@Test
	public void selectPlaysTheAttackThenThePlayerStands() throws Exception {
		Object player = Game.newGame();
		// keyPressed and keyReleased are sent separately so the attack, action 10, is seen while
		// the key is down and the standing action 0 after release.
		Game.display().keyPressed('5');
		assertTrue(Game.waitFor(() -> Game.num(player, "action") == 10));
		Game.display().keyReleased('5');
		assertTrue(Game.waitFor(() -> Game.num(player, "action") == 0));
	}

	@Test
	public void inGameMenuEntriesDoWhatTheySay() throws Exception {
		Game.newGame();
		// SOFT_LEFT opens menu state 20 and SOFT_RIGHT closes it. Entry 1 turns music on, entry 0
		// returns to play, and entry 2 goes to main menu state 4, which drops the camera.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(10);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		assertTrue((Boolean) Game.get("GameScreen", "musicOn"));
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitState(10);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitState(4);
		assertNull(Game.get("GameScreen", "camera"));
		Game.press(Game.SELECT);
		Game.waitPlay();
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		// Entry 3 is exit, which sets exitRequested.
		Game.set("GameScreen", "menuSelection", 3);
		Game.press(Game.SELECT);
		assertTrue((Boolean) Game.get("GameScreen", "exitRequested"));
	}

	@Test
	public void rightSoftKeyOrHidingPausesUntilRightSoftKey() throws Exception {
		Object player = Game.newGame();
		Game.press(Game.SOFT_RIGHT);
		assertTrue((Boolean) Game.get("GameScreen", "paused"));
		// paused: the world stands still
		Game.hold(Game.RIGHT, 300);
		// While paused, holding RIGHT leaves posX at 64.
		assertEquals(64, Game.num(player, "posX"));
		// ORing with 0x191919 gives white only if every channel has all the bits of 0xE6 set, so
		// the pause box pixel at (118, 150) has to be near white.
		assertEquals(0xFFFFFF, Game.pixel(Game.frame(), 108 + 10, 140 + 10) | 0x191919);
		Game.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get("GameScreen", "paused"));
		// hideNotify pauses the game, but showNotify does not resume it; SOFT_RIGHT is still
		// needed.
		Game.call(Game.screen, "hideNotify");
		assertTrue((Boolean) Game.get("GameScreen", "paused"));
		Game.call(Game.screen, "showNotify");
		Game.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get("GameScreen", "paused"));
	}

	@Test
	public void backToMainMenuThenNewGameBuildsAFreshScene() throws Exception {
		Object player = Game.newGame();
		Game.hold(Game.RIGHT, 300);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.set("GameScreen", "menuSelection", 2);
		Game.press(Game.SELECT);
		Game.waitState(4);
		Game.press(Game.SELECT);
		Object fresh = Game.waitPlay();
		assertNotSame(player, fresh);
		assertEquals(64, Game.num(fresh, "posX"));
		// A fresh scene has two actors again, and the new player is a new object back at posX 64.
		assertEquals(2, Game.num("GameScreen", "actorCount"));
	}

	@Test
	public void scenesSixAndEightySevenLoadThroughTheArchiveLinks() throws Exception {
		Game.toMainMenu(false);
		for (int scene : new int[]{6, 87}) {
			// The scene id is set before continuing with no save, so continue loads that scene
			// directly. Both scenes must give 24 columns on layer 0 and two visible actors.
			Game.set("GameScreen", "sceneId", scene);
			Game.set("GameScreen", "menuCursor", 1);
			Game.press(Game.SELECT);
			Object player = Game.waitPlay();
			assertEquals(scene, Game.num("GameScreen", "sceneId"));
			assertEquals(64, Game.num(player, "posX"));
			assertEquals(2, Game.num("GameScreen", "visibleCount"));
			assertEquals(24, Game.num("GameScreen", "layer0Cols"));
			Game.press(Game.SOFT_LEFT);
			Game.waitState(20);
			Game.set("GameScreen", "menuSelection", 2);
			Game.press(Game.SELECT);
			Game.waitState(4);
		}
	}
}
