/*
 * Keeps the high score as decimal text in record 1 of the "score" record store. The constructor
 * stores "0" when the store is empty and reads the value into the game scene and menu, and save
 * writes the current high score over it.
 */
package game3d;

import javax.microedition.rms.RecordStore;

public class ScoreStore {

	RecordStore store = null;
	byte[] buffer;
	String text = new String();

	public ScoreStore(GameCanvas canvas) {
		try {
			store = RecordStore.openRecordStore("score", true);
			if (store.getNumRecords() == 0) {
				text = "0";
				store.addRecord(text.getBytes(), 0, text.getBytes().length);
			}
			buffer = new byte[store.getRecordSize(1)];
			store.getRecord(1, buffer, 0);
			text = new String(buffer);

			canvas.gameLogic.highScore = Integer.parseInt(text);
			canvas.menu.infoText = text;
			System.out.println("2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void save(GameCanvas canvas) {
		text = "" + canvas.gameLogic.highScore;
		try {
			store.setRecord(1, text.getBytes(), 0, text.length());
		} catch (Exception e)

		{
			e.printStackTrace();
		}
	}
}
