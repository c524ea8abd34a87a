/*
 * Runs the game out of lives. With one life and 20 energy, a hit from an enemy spawned just ahead
 * costs the last life. The test then ticks through the dying phase and the game-over overlay until
 * the canvas leaves play state 2 for the menu, and checks that lives are back to 3 and the score
 * of 200 became the high score.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameOverTest {
	@Test
	void withNoLivesLeftTheGameOverImageCountsDownAndTheMenuReturns() throws Exception {
		GameScene game = Host.steppedPlay();
		GameCanvas canvas = Host.canvas;
		ModelNode car = GameScene.player;
		GameScene.lives = 1;
		GameScene.energy = 20;
		GameScene.score = 200;
		// The enemy is 15 to the left of the car, 30 up and 40 ahead.
		Host.spawn((int) car.posX - 15, (int) car.posY + 30, (int) car.posZ - 40, 2);
		game.hitCooldown = false;
		Host.ticks(1);
		assertEquals(0, GameScene.lives);
		Host.clearEnemies();
		while (game.dying)
			Host.ticks(1);
		assertTrue(game.overlayMode);
		assertNotNull(GameScene.overlayImage, "game-over image");
		Host.ticks(1);
		byte frame = game.overlayFrame;
		Host.ticks(1);
		assertEquals(frame - 1, game.overlayFrame, "counts down");
		// The loop stops after 300 frames, so an overlay that never ends fails the assertion
		// instead of looping forever.
		for (int i = 0; i < 300 && canvas.state == 2; i++)
			Host.ticks(1);
		assertEquals(GameCanvas.MODE_MENU, canvas.state);
		assertEquals(3, GameScene.lives);
		assertEquals(200, game.highScore);
	}
}
