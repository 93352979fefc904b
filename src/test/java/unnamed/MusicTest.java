/*
 * Drives the menus, the settings toggle, the in-game sound toggle, pause and hide/show, and checks
 * for each whether a tune starts or stops. A start shows as lastMusicChange rising, plus the
 * player's state when a synthesizer can open; a stop means no new load attempt within 300 ms. One
 * test also reads tune 0 from the /sd.bin archive and parses it as MIDI.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

// Music. Without an audio device MicroEmulator's MIDI player cannot open, so a start is
// seen as playMusic's attempt to load the tune (lastMusicChange); with one, the player's state.
public class MusicTest {
	/**
	 * Decided once when the class loads, by trying to open the default synthesizer.
	 */
	static final boolean AUDIO = audio();

	static boolean audio() {
		try {
			MidiSystem.getSynthesizer().open();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static long attempts() throws Exception {
		return ((Long) Game.get("GameScreen", "lastMusicChange")).longValue();
	}

	static void assertStarts(Game.Check action) throws Exception {
		// The pause lets a new lastMusicChange differ from the value read before the action.
		long before = attempts();
		Thread.sleep(5);
		action.ok();
		assertTrue(Game.waitFor(() -> attempts() > before));
		Object[] players = (Object[]) Game.get("GameScreen", "musicPlayers");
		if (AUDIO) {
			assertEquals(Player.STARTED, ((Player) players[0]).getState());
		}
	}

	static void assertStops(Game.Check action) throws Exception {
		action.ok();
		long before = attempts();
		Thread.sleep(300);
		assertEquals(before, attempts());
		Object[] players = (Object[]) Game.get("GameScreen", "musicPlayers");
		assertTrue(!AUDIO || players[0] == null || ((Player) players[0]).getState() != Player.STARTED);
	}

	@Test
	public void menuPlaysTuneZeroLoopingAndSettingsTurnItOffAndOn() throws Exception {
		assertStarts(() -> {
			Game.toMainMenu(true);
			return true;
		});
		// A loop count of -1 is the MIDP value for an endless loop.
		assertEquals(0, Game.num("GameScreen", "currentMusic"));
		assertEquals(-1, Game.num("GameScreen", "currentMusicLoops"));
		DataInputStream input = (DataInputStream) Game.call("GameScreen", "openArchiveEntry", "/sd.bin", 0);
		byte[] tune = new byte[(Integer) Game.call("GameScreen", "archiveSize", 0)];
		input.readFully(tune);
		Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(tune));
		assertTrue(sequence.getTickLength() > 0);
		// Cursor 2 opens the settings (state 7), where SELECT toggles the music.
		Game.set("GameScreen", "menuCursor", 2);
		Game.press(Game.SELECT);
		Game.waitState(7);
		assertStops(() -> {
			Game.press(Game.SELECT);
			return true;
		});
		assertFalse((Boolean) Game.get("GameScreen", "musicOn"));
		assertStarts(() -> {
			Game.press(Game.SELECT);
			return true;
		});
		// SOFT_RIGHT returns to the main menu (state 4), and cursor 0 starts a new game.
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(4);
		Game.set("GameScreen", "menuCursor", 0);
		Game.press(Game.SELECT);
		Game.waitPlay();
		// a scene's tune (tune 0 played twice): the in-game sound toggle turns that tune back on
		Game.call("GameScreen", "playMusic", 0, 2);
		// SOFT_LEFT opens the in-game menu (state 20), and DOWN moves to the sound toggle.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.press(Game.DOWN);
		assertStops(() -> {
			Game.press(Game.SELECT);
			return true;
		});
		assertStarts(() -> {
			Game.press(Game.SELECT);
			return true;
		});
		// Turning sound back on restores the scene tune's loop count of 2, not the menu's -1.
		assertEquals(2, Game.num("GameScreen", "currentMusicLoops"));
	}

	@Test
	public void soundRefusedPlaysNothingUntilTurnedOn() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.SELECT);
		Game.waitPlay();
		// With sound refused at the prompt, no players exist in play until sound is turned on.
		assertNull(Game.get("GameScreen", "musicPlayers"));
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20);
		Game.press(Game.DOWN);
		assertStarts(() -> {
			Game.press(Game.SELECT);
			return true;
		});
	}

	@Test
	public void pauseOrHidingStopsTheTuneAndResumingStartsIt() throws Exception {
		Game.toMainMenu(true);
		Game.press(Game.SELECT);
		Game.waitPlay();
		Game.call("GameScreen", "playMusic", 0, 2);
		assertStops(() -> {
			Game.press(Game.SOFT_RIGHT);
			return true;
		});
		assertStarts(() -> {
			Game.press(Game.SOFT_RIGHT);
			return true;
		});
		assertEquals(2, Game.num("GameScreen", "currentMusicLoops"));
		assertStops(() -> {
			// Showing the screen again does not restart the tune; only the resume key does.
			Game.call(Game.screen, "hideNotify");
			Game.call(Game.screen, "showNotify");
			return true;
		});
		assertStarts(() -> {
			Game.press(Game.SOFT_RIGHT);
			return true;
		});
	}
}
