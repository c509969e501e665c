import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet App once in MicroEmulator, in this process and with its classes,
 * then presses keys between two frames of the game's own loop and waits for what follows.
 */
final class Phone {
	/**
	 * Navigation and soft keys use negative codes. Digits use their character codes, e.g. 51 for
	 * '3'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -202, SOFT_RIGHT = -203, CLEAR = -204;

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Synchronized and guarded so that test classes sharing the process launch the MIDlet only
	 * once.
	 */
	static synchronized void start() {
		if (GameCanvas.instance == null) {
			// The system class loader makes the MIDlet's classes the test's own, so their static
			// fields can be read.
			Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--device", "org/microemu/device/default/game.xml", "App" });
		}
		until(() -> GameCanvas.instance != null && GameCanvas.instance.isShown());
	}

	/** Waits until the loop has just finished a frame, so that the key is read by the next one. */
	static void press(int keyCode) {
		// The first spin catches elapsedMillis equal to frameMs and the second its change. The key
		// then arrives after that point.
		spin(() -> AppUtil.elapsedMillis == GameCanvas.frameMs);
		spin(() -> AppUtil.elapsedMillis != GameCanvas.frameMs);
		GameCanvas.instance.keyPressed(keyCode);
		// pressedKey back at 0 means the game has read the key.
		until(() -> GameCanvas.pressedKey == 0);
		frames(2);
	}

	static void frames(int count) {
		// 20 ms of slack on top of the frames.
		sleep(count * GameCanvas.frameMs + 20);
	}

	static void until(Condition condition) {
		waitFor(condition, true);
	}

	/** As until(), but without sleeping: a frame's end shows for a moment only, shorter than a sleep when the phone paints fast. */
	static void spin(Condition condition) {
		waitFor(condition, false);
	}

	private static void waitFor(Condition condition, boolean sleep) {
		// Twenty seconds at most, and a failure reports the scene's state.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting; state " + get("state"));
				}
				if (sleep) {
					Thread.sleep(5);
				} else {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return ((Number) get("state")).intValue();
	}

	static void untilState(int state) {
		until(() -> state() == state);
	}

	/** A field of the scene, private ones included. */
	static Object get(String name) {
		return read(GameScene.class, name, GameScene.instance);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the MIDlet as start() does, but with MicroEmulator's record stores in files under home. */
	static void startWithFileStores(java.io.File home) {
		System.setProperty("user.home", home.getAbsolutePath());
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", "file", "--device", "org/microemu/device/default/game.xml", "App" });
		until(() -> GameCanvas.instance != null && GameCanvas.instance.isShown());
	}

	/** Waits for the state and for the next frame, which clears transitioning: the state's screen is then built. */
	static void arrive(int state) {
		untilState(state);
		until(() -> !(Boolean) get("transitioning"));
	}

	/** The scene's open menu (activeMenu). */
	static Menu menu() {
		return (Menu) get("activeMenu");
	}

	/** The items of the open menu, as the player reads them. */
	static java.util.List<Object> items() {
		return java.util.Arrays.asList(menu().items);
	}

	/** The game's text with that id, e.g. a menu item. */
	static String text(int id) {
		return GameScene.levelText(id);
	}

	/** Moves the open menu's cursor the short way round to the item with that text, and selects it. */
	static void choose(int textId) {
		int count = menu().items.length;
		// Picks the shorter way round: with 5 items, going from 4 to 1 gives (1 - 4 + 5) % 5 = 2,
		// which is at most 2, so DOWN.
		int key = (items().indexOf(text(textId)) - menu().selectedIndex + count) % count <= count / 2 ? DOWN : UP;
		// At most one round, so a missing item still ends with FIRE on whatever is current.
		for (int i = 0; i < count && !text(textId).equals(menu().currentItem()); i++) {
			press(key);
		}
		press(FIRE);
	}

	/** Types 3-1-3-3-7. */
	static void typeCheat() {
		for (int key : new int[] { 51, 49, 51, 51, 55 }) {
			press(key);
		}
	}

	/** A static field of any of the game's classes, private ones included. */
	static Object field(Class<?> owner, String name) {
		// A null target reads the static field.
		return read(owner, name, null);
	}

	private static Object read(Class<?> owner, String name, Object target) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** From the launch: sound off, past the title, to the main menu. */
	static void toMainMenu() {
		arrive(5);
		choose(624);
		arrive(3);
		press(FIRE);
		arrive(4);
	}

	/** The game's saved record, or null if there is none. */
	static byte[] savedRecord() {
		try {
			// Opened with create set, so a missing store is created empty and the method returns
			// null.
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("bzsave", true);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

}
