/*
 * With the canvas thread running, checks that the midlet's pauseApp puts the canvas into the
 * paused state so the car stops, and that startApp returns it to play state 2 so the car drives
 * on. A key pressed while paused also resumes play, and that key is then handled as a jump.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HostPauseTest {
	@Test
	void hostPauseKeepsTheGameWaitingUntilResumeOrAnyKey() throws Exception {
		GameCanvas canvas = Host.menu();
		GameScene game = Host.play();
		GameMIDlet midlet = Host.midlet;
		midlet.pauseApp();
		assertEquals(GameCanvas.MODE_PAUSED, canvas.state);
		// The first sleep lets a frame already under way finish before z is sampled.
		Thread.sleep(60);
		float z = GameScene.player.posZ;
		Thread.sleep(200);
		assertEquals(z, GameScene.player.posZ, 0.001, "waits");
		midlet.startApp();
		assertEquals(2, canvas.state);
		// 28 units is two frames of driving at 14 each.
		Host.await("plays on", () -> GameScene.player.posZ < z - 28);
		assertFalse(game.introMode);

		midlet.pauseApp();
		canvas.keyPressed(GameCanvas.KEY_UP);
		assertEquals(2, canvas.state, "any key resumes");
		assertEquals(1, game.flags & 1, "and is handled in play");
	}
}
