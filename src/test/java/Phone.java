import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet App once in MicroEmulator, in this process and with its classes,
 * then presses keys between two frames of the game's own loop and waits for what follows.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -202, SOFT_RIGHT = -203, CLEAR = -204;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized void start() {
		if (GameCanvas.instance == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--device", "org/microemu/device/default/game.xml", "App" });
		}
		until(() -> GameCanvas.instance != null && GameCanvas.instance.isShown());
	}

	/** Waits until the loop has just finished a frame, so that the key is read by the next one. */
	static void press(int keyCode) {
		until(() -> AppUtil.elapsedMillis == GameCanvas.frameMs);
		until(() -> AppUtil.elapsedMillis != GameCanvas.frameMs);
		GameCanvas.instance.keyPressed(keyCode);
		until(() -> GameCanvas.pressedKey == 0);
		frames(2);
	}

	static void frames(int count) {
		sleep(count * GameCanvas.frameMs + 20);
	}

	static void until(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting; state " + get("state"));
				}
				Thread.sleep(5);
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
		try {
			Field field = GameScene.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(GameScene.instance);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
