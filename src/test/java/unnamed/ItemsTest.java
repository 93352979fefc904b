/*
 * Starts a fresh game for each test and, through Game's reflection helpers, calls GameScreen's
 * inventory, applyItem and learnSkill directly. The tests check how a use changes an item's count
 * and the player's stats, the checks and effects of a skill, and which equipment slot each
 * shortcut key reaches on each bar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Items, skills and the shortcut keys.
public class ItemsTest {
	static Object inventory() throws Exception {
		return Game.get("GameScreen", "inventory");
	}

	/**
	 * Returns the shared inventory entry, so adding the same id twice returns one object with a
	 * count of 2.
	 */
	static Object add(int id) throws Exception {
		Game.call(inventory(), "addById", id);
		return Game.call(inventory(), "findById", id);
	}

	@Test
	public void applyItemUsesUpAConsumableAndRefusesASpecialOne() throws Exception {
		Object player = Game.newGame();
		Object potion = add(2);
		// Item 3 is added twice so that one use leaves a count of 1.
		add(3);
		Object strength = add(3);
		Object jade = add(4);
		int hpMax = Game.num(player, "hpMax");
		Game.set(player, "hp", hpMax - 20);
		assertTrue((Boolean) Game.call("GameScreen", "applyItem", potion));
		assertEquals(hpMax, Game.num(player, "hp"));
		// The potion's count drops from 1 to 0, so remove takes it out of the list.
		assertEquals(-1, (int) (Integer) Game.call(inventory(), "indexOf", 2));
		assertTrue((Boolean) Game.call("GameScreen", "applyItem", strength));
		assertEquals(1, Game.num(strength, "count"));
		assertEquals(3, Game.num(player, "attackBonus"));
		assertEquals(1, Game.num(player, "levelBonus"));
		// level 1 plus the bonus level: the stats of level 2, with the attack and defense bonuses
		assertEquals(1, Game.num(player, "level"));
		assertEquals(80 + 2 * 20, Game.num(player, "hpMax"));
		assertEquals(8 + 2 * 2 + 3, Game.num(player, "attack"));
		assertEquals(4 + 2 * 2 + 1, Game.num(player, "defense"));
		// The special item is refused and keeps its count.
		assertFalse((Boolean) Game.call("GameScreen", "applyItem", jade));
		assertEquals(1, Game.num(jade, "count"));
	}

	@Test
	public void learnSkillChecksLevelAndMpThenActsAndCastsEffects() throws Exception {
		Object player = Game.newGame();
		// SOFT_RIGHT in play pauses, as in MusicTest, so the effect stays where it was cast until
		// the second press.
		Game.press(Game.SOFT_RIGHT);
		Object skill = Game.make("Skill", 2);
		assertFalse((Boolean) Game.call("GameScreen", "learnSkill", skill));
		assertEquals("等级不足", Game.get("GameScreen", "popupText"));
		Game.set(player, "level", 5);
		Game.set(player, "mp", 10);
		// Level 5 passes the level check; 10 mp then fails the mp check.
		assertFalse((Boolean) Game.call("GameScreen", "learnSkill", skill));
		assertEquals("气力不足", Game.get("GameScreen", "popupText"));
		Game.set(player, "mpMax", 100);
		Game.set(player, "mp", 60);
		Game.set(player, "hp", 10);
		assertTrue((Boolean) Game.call("GameScreen", "learnSkill", skill));
		// Cost 30 is taken off and gain 5 is added back: 60 - 30 + 5 = 35.
		assertEquals(60 - 30 + 5, Game.num(player, "mp"));
		assertEquals(10 + Game.num(player, "hpMax") / 10, Game.num(player, "hp"));
		assertEquals(14, Game.num(player, "action"));
		// Three actors are queued; the one in slot 139 is owned by the player and faces down (8),
		// so its posY grows once play resumes.
		assertEquals(3, Game.num("GameScreen", "pendingActorCount"));
		Object[] actors = (Object[]) Game.get("GameScreen", "actors");
		Object effect = actors[139];
		assertSame(player, Game.get(effect, "owner"));
		assertEquals(8, Game.num(effect, "direction"));
		int y = Game.num(effect, "posY");
		Game.press(Game.SOFT_RIGHT);
		// 2 visible actors plus the 3 queued ones.
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "visibleCount") == 5));
		assertTrue(Game.waitFor(() -> Game.num(effect, "posY") > y + 20));
		// done, all three are removed from the scene
		assertTrue(Game.waitFor(() -> Game.num("GameScreen", "actorCount") == 2));
		assertEquals(2, Game.num("GameScreen", "visibleCount"));
		assertTrue(Game.waitFor(() -> Game.num(player, "action") == 0));
	}

	@Test
	public void shortcutKeysUseTheirSlotsAndStarHashSwitchBars() throws Exception {
		Object player = Game.newGame();
		Object slots = Game.get("GameScreen", "equipSlots");
		// Slot 1 gets the potion and slot 4 gets skill 0; on bar 0, key '3' reaches slot 1 and key
		// '1' reaches slot 0.
		Game.call(slots, "set", add(2), 1);
		Game.call(slots, "set", Game.make("Skill", 0), 4);
		Game.set(player, "hp", 10);
		Game.press('3');
		assertEquals(60, Game.num(player, "hp"));
		Game.set(player, "hp", 10);
		// The potion's count is now 0, so the second press does nothing.
		Game.press('3');
		assertEquals(10, Game.num(player, "hp"));
		int mp = Game.num(player, "mp");
		Game.press('1');
		assertEquals(mp, Game.num(player, "mp"));
		// '#' switches to bar 1, where '1' reaches slot 4, and the skill costs 10 mp; '*' switches
		// back, where slot 0 is empty.
		Game.press('#');
		Game.press('1');
		assertEquals(mp - 10, Game.num(player, "mp"));
		Game.press('*');
		Game.press('1');
		assertEquals(mp - 10, Game.num(player, "mp"));
	}
}
