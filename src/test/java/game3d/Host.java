package game3d;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, on the 240x320 device with a memory record
 * store, and drives it as a player would. Each test class runs in a JVM of its own.
 */
class Host {
	static GameMIDlet midlet;
	static GameCanvas canvas;
	static GameScene game;

	static GameCanvas start() throws Exception {
		// The system class loader makes the MIDlet's classes the same ones the test reads, so
		// GameScene's statics are shared.
		Headless.main(new String[] {"--usesystemclassloader", "--device",
				"org/microemu/device/large/device.xml", "game3d.GameMIDlet"});
		midlet = GameMIDlet.instance;
		canvas = midlet.canvas;
		game = canvas.gameLogic;
		return canvas;
	}

	/** Waits, while the canvas thread runs frames, until the condition holds. */
	static void await(String what, BooleanSupplier condition) throws Exception {
		// Polls every 5 ms and gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** Starts the game and waits for the main menu's buttons to be live. */
	static GameCanvas menu() throws Exception {
		start();
		await("menu", () -> canvas.menu.stage == 10);
		return canvas;
	}

	/** From the live menu, starts a new game and turns the story pages until play begins. */
	static GameScene play() throws Exception {
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		// State 2 is play; firstSegment is set once the stage has loaded.
		await("stage loaded", () -> canvas.state == 2 && GameScene.firstSegment != null);
		pageToPlay();
		return game;
	}

	/** Turns the story pages with down and waits out the stage overlay. */
	static void pageToPlay() throws Exception {
		while (game.introMode) {
			canvas.keyPressed(GameCanvas.KEY_DOWN);
			// The pause gives the canvas thread time to handle each key.
			Thread.sleep(30);
		}
		await("play", () -> !game.overlayMode);
	}

	/** Starts a game and ends the canvas thread, so that the test steps the frames itself. */
	static GameScene steppedPlay() throws Exception {
		menu();
		play();
		// The field is cleared before the join. Once the join returns, the thread has ended, so
		// later ticks run only on the test thread.
		Thread thread = canvas.thread;
		canvas.thread = null;
		thread.join();
		return game;
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++)
			game.tick();
	}

	/** In stepped play, drives to the end of the track and through the next stage's story. */
	static void nextStage() {
		// Pointing segmentIndex past the last segment type makes the track run out.
		game.segmentIndex = (short) game.segmentTypes.length;
		while (game.firstSegment != null && !game.introMode && !game.overlayMode)
			game.tick();
		while (game.introMode) {
			canvas.keyPressed(GameCanvas.KEY_DOWN);
			game.tick();
		}
		while (game.overlayMode)
			game.tick();
	}

	/** Takes every enemy out of the game and stops further spawning. */
	static void clearEnemies() {
		for (Enemy e = GameScene.firstObject; e != null; e = e.next) {
			GameScene.objectGroup.removeChild(e.group);
			if (e.companion != null)
				GameScene.objectGroup.removeChild(e.companion.group);
		}
		GameScene.firstObject = GameScene.lastObject = null;
		// Moves objectIndex past the last entry, at four shorts per entry. For example, 8 shorts
		// give 2 entries, so the index is 2.
		game.objectIndex = (short) (game.activePositions.length / 4);
	}

	/** Spawns enemies from a layout (x, y, z, type per enemy) through the game's own spawner. */
	static Enemy spawn(int... layout) {
		clearEnemies();
		game.activePositions = new short[layout.length];
		for (int i = 0; i < layout.length; i++)
			game.activePositions[i] = (short) layout[i];
		game.objectIndex = 0;
		// Spawning happens inside scrollSegments, as it does in normal play.
		game.scrollSegments();
		return GameScene.firstObject;
	}

	/** The colour of the frame buffer's pixel. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte.
		return rgb[0] & 0xffffff;
	}

	static int colourOf(String path) throws Exception {
		int[] rgb = new int[1];
		Image.createImage(path).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
