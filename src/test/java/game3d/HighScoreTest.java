/*
 * Follows the high score through a run on the live canvas thread. An empty store is seeded with
 * "0", a score set in play is raised into highScore, restarting from the pause menu shows it on
 * the main menu, quitting saves it, and a new ScoreStore reads it back.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class HighScoreTest {
	@Test
	void highScoreIsSeededRaisedInPlayDrawnSavedAndReadBack() throws Exception {
		GameCanvas canvas = Host.menu();
		// Opening without create only works because starting the menu already created and seeded
		// the store.
		RecordStore store = RecordStore.openRecordStore("score", false);
		assertEquals("0", new String(store.getRecord(1)), "an empty store is seeded");
		GameScene game = Host.play();
		GameScene.score = 340;
		Host.await("raised", () -> game.highScore == 340);
		// Restart from the pause menu returns to the main menu, which draws the new high score.
		canvas.keyPressed(57);
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("main menu", () -> canvas.state == GameCanvas.MODE_MENU && canvas.menu.loaded);
		assertEquals("340", canvas.menu.infoText);
		int digit = Host.colourOf("/interface.png");
		int white = 0xffffff;
		int[] rgb = new int[54];
		// Reads row 3 of the 54-pixel-wide score buffer, where columns 45 and 29 fall on the units
		// and hundreds digits of "340", while column 21, where a fourth digit would go, stays
		// white.
		canvas.menu.scoreBuffer.getRGB(rgb, 0, 54, 0, 3, 54, 1);
		assertEquals(digit, rgb[45] & white, "units digit");
		assertEquals(digit, rgb[29] & white, "hundreds digit");
		assertEquals(white, rgb[21] & white, "no thousands digit");
		// From Start, left selects Quit, and fire ends the midlet, which saves the score.
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("midlet ended", () -> GameMIDlet.instance == null);
		// The next start reads the saved score back.
		ScoreStore next = new ScoreStore(canvas);
		assertEquals("340", next.text);
		assertEquals(340, canvas.gameLogic.highScore);
	}
}
