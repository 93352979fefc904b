/*
 * Checks saving through the save menu, the record it writes, and continuing from the main menu.
 * Saving goes to record 1 of the "jsctgsms" record store, which starts with three ints: scene id,
 * player posX and player baseY. The helpers saveThroughMenu and continueGame are shared by the
 * tests, and each test after a save returns to play with UP and SELECT. After a continue, the
 * player, inventory, bag, equipment slots, skills and story flags are checked against the values
 * the test set before saving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Save and continue.
public class SaveTest {
	/**
	 * Player fields copied into the save. Each one may be a Short or an int, so the test below
	 * writes a value of the matching type.
	 */
	static final String[] STATS = {"level", "exp", "hp", "mp", "hpMax", "mpMax", "attack", "defense", "speed", "luck", "gold"};

	// the save menu as the scene logic opens it: 存储, confirm, saved
	static void saveThroughMenu() throws Exception {
		Game.call(Game.screen, "openSaveMenu", true);
		Game.waitState(33);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		// saveStatus 2 marks a finished save, and the menu must then close by itself.
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "saveStatus") == 2));
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("GameScreen", "saveMenuClosed")));
	}

	/**
	 * Entry 1 of the main menu is continue. The cursor is set directly, and waitPlay gives back
	 * the player once play is running.
	 */
	static void continueGame() throws Exception {
		Game.set("GameScreen", "menuCursor", 1);
		Game.press(Game.SELECT);
		Game.waitPlay();
	}

	@Test
	public void saveMenuReturnsToPlayOrSavesTheGame() throws Exception {
		Object player = Game.newGame();
		Game.call(Game.screen, "openSaveMenu", true);
		Game.waitState(33);
		// SELECT on the first entry leaves the save menu without saving, back to play state 10.
		Game.press(Game.SELECT);
		Game.waitState(10);
		Game.hold(Game.RIGHT, 300);
		saveThroughMenu();
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(
				RecordStore.openRecordStore("jsctgsms", false).getRecord(1)));
		// A new game is scene 0, and the next two ints must match where the player stands after
		// walking.
		assertEquals(0, record.readInt());
		assertEquals(Game.num(player, "posX"), record.readInt());
		assertEquals(Game.num(player, "baseY"), record.readInt());
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitState(10);
	}

	@Test
	public void continueRestoresThePlayerAndWhatItHas() throws Exception {
		Object player = Game.newGame();
		Game.hold(Game.DOWN, 300);
		Object[] items = (Object[]) Game.get("GameScreen", "itemList");
		for (int i = 0; i < STATS.length; i++) {
			Object value = Game.get(player, STATS[i]);
			// Stat i gets short i+5 or int i*10+5. For example, gold at index 10 becomes 105 as an
			// int or 15 as a short, so every stat is changed and each one is different.
			Game.set(player, STATS[i], value instanceof Short ? (Object) (short) (i + 5) : (Object) (i * 10 + 5));
		}
		Object inventory = Game.get("GameScreen", "inventory");
		// Item 2 is added twice and item 0 once, which gives two distinct entries, with item 2
		// having a count of 2.
		Game.call(inventory, "addById", 2);
		Game.call(inventory, "addById", 2);
		Game.call(inventory, "addById", 0);
		Object potion = Game.call(inventory, "findById", 2);
		Game.call(Game.get("GameScreen", "bagItems"), "set", potion, 0);
		Object skill = Game.make("Skill", 0);
		Game.call(skill, "levelUp");
		Game.call(Game.get("GameScreen", "skillList"), "add", skill);
		Object slots = Game.get("GameScreen", "equipSlots");
		// Slot 1 holds the item and slot 6 the skill levelled to 2. Slot 0 stays empty, and the
		// test checks that it comes back as null.
		Game.call(slots, "set", potion, 1);
		Game.call(slots, "set", skill, 6);
		((short[]) Game.get("GameScreen", "storyFlags"))[10] = 7;
		int x = Game.num(player, "posX");
		int y = Game.num(player, "baseY");
		saveThroughMenu();
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		Game.waitState(10);

		// back to the title with everything changed, then continue
		Game.call(inventory, "clear");
		Game.call(slots, "clear");
		Game.call(Game.get("GameScreen", "skillList"), "clear");
		((short[]) Game.get("GameScreen", "storyFlags"))[10] = 0;
		// SOFT_LEFT opens the in-game menu in state 20, and entry 2 there leads back to main menu
		// state 4.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.set("GameScreen", "menuSelection", 2);
		Game.press(Game.SELECT);
		Game.waitState(4);
		continueGame();
		Object restored = Game.get("Actor", "player");
		// Continuing builds a new player object. The old one still holds the set values, and the
		// loop compares against them.
		assertTrue(restored != player);
		assertEquals(x, Game.num(restored, "posX"));
		assertEquals(y, Game.num(restored, "baseY"));
		for (int i = 0; i < STATS.length; i++) {
			assertEquals(STATS[i], Game.get(player, STATS[i]), Game.get(restored, STATS[i]));
		}
		inventory = Game.get("GameScreen", "inventory");
		assertEquals(2, Game.num(inventory, "count"));
		Object item = Game.call(inventory, "findById", 2);
		assertEquals(2, Game.num(item, "count"));
		assertTrue((Boolean) Game.get(item, "equipped"));
		// The restored item must be the same object in the inventory, bag slot 0 and equipment
		// slot 1, not just equal copies.
		assertSame(item, ((Object[]) Game.get(Game.get("GameScreen", "bagItems"), "items"))[0]);
		assertSame(item, Game.call(Game.get("GameScreen", "equipSlots"), "get", 1));
		Object learnt = Game.call(Game.get("GameScreen", "skillList"), "get", 0);
		assertEquals(2, Game.num(learnt, "level"));
		assertSame(learnt, Game.call(Game.get("GameScreen", "equipSlots"), "get", 6));
		assertNull(Game.call(Game.get("GameScreen", "equipSlots"), "get", 0));
		assertEquals(7, ((short[]) Game.get("GameScreen", "storyFlags"))[10]);
		assertEquals(items.length, ((Object[]) Game.get("GameScreen", "itemList")).length);
	}

	@Test
	public void continueWithNoSaveStartsTheCurrentScene() throws Exception {
		Game.toMainMenu(false);
		// With no record, continue falls back to a fresh start of the current scene: scene 0, posX
		// 64 and level 1.
		assertFalse((Boolean) Game.call("GameScreen", "hasSaveRecord"));
		continueGame();
		Object player = Game.get("Actor", "player");
		assertEquals(0, Game.num("GameScreen", "sceneId"));
		assertEquals(64, Game.num(player, "posX"));
		assertEquals(1, Game.num(player, "level"));
	}

	@Test
	public void savedGameSurvivesRestartingTheProgram() throws Exception {
		// These arguments must be set before toMainMenu so that the run keeps its record store in
		// a file and reloads it on the second toMainMenu.
		Game.args = new String[]{"--rms", "file", "game.Main"};
		Game.toMainMenu(false);
		try {
			// deleteRecordStore throws when the store does not exist yet, so that failure is
			// ignored.
			RecordStore.deleteRecordStore("jsctgsms");
		} catch (Exception e) {
			// none yet
		}
		Game.press(Game.SELECT);
		Object player = Game.waitPlay();
		Game.hold(Game.RIGHT, 300);
		Game.set(player, "level", 4);
		int x = Game.num(player, "posX");
		saveThroughMenu();
		Game.toMainMenu(false);
		continueGame();
		player = Game.get("Actor", "player");
		assertEquals(x, Game.num(player, "posX"));
		assertEquals(4, Game.num(player, "level"));
		// The store is deleted at the end so later runs start without a save.
		RecordStore.deleteRecordStore("jsctgsms");
	}

	@Test
	public void tutorialSavesAndMovesToSceneSixWithThePlayersValues() throws Exception {
		Object player = Game.newGame();
		Game.set(player, "level", 3);
		Game.set(player, "gold", 77);
		Game.set(player, "attack", (short) 21);
		// With tutorial target 10 and a banner up, SOFT_RIGHT ends the tutorial instead of
		// pausing.
		Game.set("Actor", "tutorialTarget", 10);
		Game.call("GameScreen", "showBanner", "按右软键");
		Game.press(Game.SOFT_RIGHT);
		// The scene change makes a new player, so the test waits for the reference to change
		// before waitPlay.
		assertTrue(Game.waitFor(() -> Game.get("Actor", "player") != player));
		Object moved = Game.waitPlay();
		// The new player in scene 6 keeps level, gold and attack, but posX goes back to the start
		// value of 64, and the saved record now begins with scene 6.
		assertEquals(6, Game.num("GameScreen", "sceneId"));
		assertEquals(3, Game.num(moved, "level"));
		assertEquals(77, Game.num(moved, "gold"));
		assertEquals(21, Game.num(moved, "attack"));
		assertEquals(64, Game.num(moved, "posX"));
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(
				RecordStore.openRecordStore("jsctgsms", false).getRecord(1)));
		assertEquals(6, record.readInt());
	}
}
