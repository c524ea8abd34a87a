/*
 * Checks the reel jackpot in one stepped game. A reel shot fills the one empty slot to make three
 * equal symbols, and firing afterwards forfeits the jackpot. Claiming with key code 49 or -6
 * grants each symbol's reward. claim() sets three equal symbols and the jackpot flag directly,
 * presses the key and ticks once, then expects the flag cleared and every slot back to -1.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JackpotTest {
	static GameScene game;
	static GameCanvas canvas;

	@BeforeAll
	static void play() throws Exception {
		game = Host.steppedPlay();
		canvas = Host.canvas;
		Host.clearEnemies();
	}

	/** A reel showing three of the symbol, claimed with the key. */
	static void claim(int symbol, int key) {
		game.slots = new int[] {symbol, symbol, symbol};
		game.jackpot = true;
		canvas.keyPressed(key);
		Host.ticks(1);
		assertFalse(game.jackpot);
		assertArrayEquals(new int[] {-1, -1, -1}, game.slots, "the reel empties");
	}

	@Test
	void threeEqualSymbolsMakeAJackpotAndAFirePressForfeitsIt() {
		// Fire shoots the reel, and one tick later pickedSlot holds the symbol the spin will land
		// on.
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.ticks(1);
		int symbol = game.pickedSlot;
		game.slots = new int[] {-1, symbol, symbol};
		Host.ticks(9);
		assertArrayEquals(new int[] {symbol, symbol, symbol}, game.slots);
		assertTrue(game.jackpot);
		// Waits out the shot before pressing fire again; the flag clears on the press itself,
		// without a tick.
		while (GameScene.bullet != null)
			Host.ticks(1);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(game.jackpot, "forfeited");
	}

	@Test
	void eachSymbolClaimsItsReward() {
		GameScene.energy = 50;
		game.bonus = 0;
		// Symbol 1 adds 20 energy, symbol 2 adds one bonus, and symbol 3 adds both and sets flash
		// kind 3.
		claim(1, 49);
		assertEquals(70, GameScene.energy);
		assertEquals(0, game.bonus);
		claim(2, -6);
		assertEquals(70, GameScene.energy);
		assertEquals(1, game.bonus);
		claim(3, 49);
		assertEquals(90, GameScene.energy);
		assertEquals(2, game.bonus);
		assertEquals(3, game.flashKind);
		// 95 + 20 is capped at 99, and 9 + 1 stays at 9.
		GameScene.energy = 95;
		game.bonus = 9;
		claim(3, 49);
		assertEquals(99, GameScene.energy, "capped");
		assertEquals(9, game.bonus, "capped");

		ModelNode car = GameScene.player;
		// Two type 2 enemies at x 60 and -60, 300 and 350 ahead of the car.
		Enemy first = Host.spawn(60, 0, (int) car.posZ - 300, 2, -60, 0, (int) car.posZ - 350, 2);
		GameScene.score = 0;
		// Symbol 0 smashes every enemy, scoring 100 for each of the two.
		claim(0, 49);
		assertEquals(200, GameScene.score, "every enemy smashed");
		assertFalse(first.visible);
		assertFalse(first.next.visible);
	}
}
