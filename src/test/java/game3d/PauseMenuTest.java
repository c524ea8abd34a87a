/*
 * In stepped play, opens the pause menu with key 57 and with -9, and checks that play waits while
 * it is open. Up and down move between Resume (0) and Restart (1), and fire or a tap chooses.
 * Restart returns the canvas to the menu with stage, score and lives reset and the score kept as
 * the high score. A new game started afterwards loads its segments and enemies again.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PauseMenuTest {
	@Test
	void nineOpensResumeOrRestartAndRestartReturnsToTheMainMenu() throws Exception {
		GameScene game = Host.steppedPlay();
		GameCanvas canvas = Host.canvas;
		Host.clearEnemies();
		canvas.keyPressed(57);
		assertTrue(game.menuOpen);
		float z = GameScene.player.posZ;
		// Five ticks leave z unchanged while the menu is open, and after resuming one tick moves
		// the car 14 units again.
		Host.ticks(5);
		assertEquals(z, GameScene.player.posZ, 0.001, "play waits");
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		assertEquals(1, game.menuSelection);
		canvas.keyPressed(GameCanvas.KEY_UP);
		assertEquals(0, game.menuSelection);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(game.menuOpen, "resumed");
		Host.ticks(1);
		assertEquals(z - 14, GameScene.player.posZ, 0.001);

		canvas.keyPressed(-9);
		assertTrue(game.menuOpen);
		// A tap at (30, 20) chooses the Resume row and one at (30, 35) the Restart row; with the
		// menu closed, a tap at (20, 20) opens it.
		canvas.pointerPressed(30, 20);
		assertFalse(game.menuOpen, "tap on the first row resumes");
		canvas.pointerPressed(20, 20);
		assertTrue(game.menuOpen, "tap at the top left");
		GameScene.score = 500;
		canvas.pointerPressed(30, 35);
		assertFalse(game.menuOpen);
		// Restart has taken effect after two ticks.
		Host.ticks(2);
		assertEquals(GameCanvas.MODE_MENU, canvas.state, "restart ends the run");
		assertEquals(0, GameScene.stage);
		assertEquals(0, GameScene.score);
		assertEquals(3, GameScene.lives);
		assertEquals(500, game.highScore);
		assertNull(GameScene.firstObject);

		// A new game starts from the menu the run returned to.
		canvas.start();
		Host.play();
		assertEquals(3, GameScene.segmentGroup.getChildCount());
		assertNotNull(GameScene.firstObject);
	}
}
