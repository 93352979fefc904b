package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator, headless, and reaches its classes through the MIDlet class loader.
final class Game {
	/**
	 * Negative numbers are the host's key codes; positive codes are characters such as '3'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static ClassLoader loader;
	static Object screen;
	static String[] args = {"game.Main"};

	// a fresh game: the one before is ended, and a new MIDlet class loader brings fresh statics
	static void start() throws Exception {
		Object before = screen;
		if (before != null) {
			set("GameScreen", "exitRequested", true);
			waitFor(() -> !isGame(MIDletBridge.getCurrentMIDlet()));
		}
		screen = null;
		Headless.main(args);
		// Up to 200 tries of 50 ms, that is 10 s, for the new MIDlet to show up.
		for (int i = 0; i < 200 && screen == null; i++) {
			Thread.sleep(50);
			if (isGame(MIDletBridge.getCurrentMIDlet())) {
				// Classes are looked up through this loader so each game's own statics are
				// reached.
				loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				screen = get("game.Main", "screen");
			}
		}
	}

	static boolean isGame(Object midlet) {
		return midlet != null && midlet.getClass().getName().equals("game.Main");
	}

	// the splash, then sound on or off at the prompt: the main menu
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitState(2);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitState(4);
	}

	// main menu, new game, and the scene faded in
	static Object newGame() throws Exception {
		toMainMenu(false);
		press(SELECT);
		return waitPlay();
	}

	static Object waitPlay() throws Exception {
		waitState(10);
		waitFor(() -> (Boolean) get("GameScreen", "fadeComplete"));
		return get("Actor", "player");
	}

	// one frame painted as the host paints it, read back as RGB
	static int[] frame() throws Exception {
		// 128 x 160 is the screen size these pixel checks assume.
		Image image = Image.createImage(128, 160);
		call(screen, "paint", image.getGraphics());
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		return rgb;
	}

	static int pixel(int[] frame, int x, int y) {
		// The alpha byte is dropped, so colours compare as 0xRRGGBB.
		return frame[y * 128 + x] & 0xFFFFFF;
	}

	static Class<?> type(String name) throws Exception {
		// Short names get the unnamed package.
		return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
	}

	static Field field(String cls, String name) throws Exception {
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(String cls, String name) throws Exception {
		// GameScreen fields are read on the screen object; any other class is read as static.
		return field(cls, name).get(cls.equals("GameScreen") ? screen : null);
	}

	static Object get(Object target, String name) throws Exception {
		Field f = field(target.getClass().getName(), name);
		return f.get(target);
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) (target instanceof String ? get((String) target, name) : get(target, name))).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		if (target instanceof String) {
			field((String) target, name).set(((String) target).equals("GameScreen") ? screen : null, value);
		} else {
			field(target.getClass().getName(), name).set(target, value);
		}
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		Object self = target instanceof String ? (((String) target).equals("GameScreen") ? screen : null) : target;
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with that name and argument count wins; overloads of equal
				// arity cannot be told apart.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(self, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object make(String cls, Object... args) throws Exception {
		// The first public constructor is used, whatever its arguments.
		return type(cls).getConstructors()[0].newInstance(args);
	}

	static int state() throws Exception {
		return num("GameScreen", "currentState");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int code) throws Exception {
		hold(code, 100);
	}

	// as a player's key: down until a frame has taken it (and at least millis), then up; the host
	// hands key events on through its own thread, and no other key is down meanwhile; a key that
	// ended the game is not released
	static void hold(int code, int millis) throws Exception {
		String key = code > 0 ? "'" + (char) code + "'" : "" + code;
		display().keyPressed(code);
		// 3000 tries of 20 ms, the 60 s of the message.
		if (!waitFor(() -> num("KeyCanvas", "held") != 0 && num("KeyCanvas", "pending") == 0, 3000)) {
			throw new AssertionError("key " + key + " was not taken by a frame in 60 s");
		}
		Thread.sleep(millis);
		display().keyReleased(code);
		// A game that quits on the key counts as released.
		if (!waitFor(() -> !isGame(MIDletBridge.getCurrentMIDlet()) || num("KeyCanvas", "held") == 0, 3000)) {
			throw new AssertionError("key " + key + " was not released in 60 s");
		}
		Thread.sleep(80);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static boolean waitFor(Check check) throws Exception {
		return waitFor(check, 300);
	}

	// tries of 20 ms each
	static boolean waitFor(Check check, int tries) throws Exception {
		for (int i = 0; i < tries; i++) {
			if (check.ok()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static void waitState(final int state) throws Exception {
		// A state counts only once its loading has ended.
		if (!waitFor(() -> state() == state && !(Boolean) get("GameScreen", "loading"))) {
			throw new AssertionError("state " + state() + ", not " + state);
		}
	}
}
