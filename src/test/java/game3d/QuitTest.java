/*
 * From the main menu, one press of left selects Quit, fire ends the midlet, and the record store
 * named "score" must then hold exactly one record with the high score 1200 as text.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class QuitTest {
	@Test
	void quitSavesTheHighScoreAndEndsTheMidlet() throws Exception {
		GameCanvas canvas = Host.menu();
		canvas.gameLogic.highScore = 1200;
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		assertEquals(4, canvas.menu.selected);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("midlet ended", () -> GameMIDlet.instance == null);
		RecordStore store = RecordStore.openRecordStore("score", false);
		assertEquals("1200", new String(store.getRecord(1)));
		assertEquals(1, store.getNumRecords());
	}
}
