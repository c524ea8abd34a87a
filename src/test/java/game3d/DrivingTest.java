/*
 * Drives the car in stepped play, where each Host.ticks call runs game frames on the test thread,
 * and checks forward motion, track streaming, steering limits and the jump. The three tests share
 * one game started once in play(), with enemies cleared so that no hit changes the car's position
 * or flags. Each test therefore starts from wherever the test before it left the car.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DrivingTest {
	static GameScene game;
	static GameCanvas canvas;

	@BeforeAll
	static void play() throws Exception {
		// steppedPlay ends the canvas thread, so frames advance only when the test ticks them.
		game = Host.steppedPlay();
		canvas = Host.canvas;
		Host.clearEnemies();
	}

	@Test
	void carMovesForwardAndTheTrackStreams() {
		float z = GameScene.player.posZ;
		Host.ticks(1);
		// One frame moves the car 14 units toward negative z.
		assertEquals(z - 14, GameScene.player.posZ, 0.001);
		ModelNode first = GameScene.firstSegment;
		short next = game.segmentIndex;
		// The first segment changes once the track has streamed forward by one segment.
		while (GameScene.firstSegment == first)
			Host.ticks(1);
		assertEquals(next + 1, game.segmentIndex);
		// Segments sit 192 units apart along negative z, so the newest last segment is at next *
		// -192; index 5, for example, gives -960.
		assertEquals(next * -192, GameScene.lastSegment.posZ, 0.001);
		assertEquals(3, GameScene.segmentGroup.getChildCount());
		assertTrue(GameScene.firstSegment.posZ - 110 <= GameScene.player.posZ);
	}

	@Test
	void leftAndRightTurnWithinFortyFiveDegreesUntilReleased() {
		// While right is held, yaw goes negative, and the loop checks that it never passes -46 and
		// that x stays inside the track's half width.
		canvas.keyPressed(GameCanvas.KEY_RIGHT);
		Host.ticks(5);
		assertEquals(-10, GameScene.yaw, 0.001);
		for (int i = 0; i < 60; i++) {
			Host.ticks(1);
			assertTrue(GameScene.yaw >= -46, "yaw " + GameScene.yaw);
			assertTrue(GameScene.player.posX < GameScene.firstSegment.posX + game.trackHalfWidth, "kept on the track");
		}
		canvas.keyReleased(GameCanvas.KEY_RIGHT);
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		for (int i = 0; i < 200; i++) {
			Host.ticks(1);
			assertTrue(GameScene.yaw <= 46, "yaw " + GameScene.yaw);
			assertTrue(GameScene.player.posX > GameScene.firstSegment.posX - game.trackHalfWidth, "kept on the track");
		}
		canvas.keyReleased(GameCanvas.KEY_LEFT);
		// Centres the car on x, then checks that three frames without a key leave the yaw where it
		// was.
		GameScene.player.translate(-GameScene.player.posX, 0, 0);
		float yaw = GameScene.yaw;
		Host.ticks(3);
		assertEquals(yaw, GameScene.yaw, 0.001, "no turn once released");
	}

	@Test
	void upJumpsFortyTwoUnitsThenFallsBackToTheFloor() {
		// The floor is at -floorDepth on y, and the car is placed there so the jump starts from
		// the ground.
		float floor = -game.floorDepth;
		GameScene.player.translate(0, floor - GameScene.player.posY, 0);
		canvas.keyPressed(GameCanvas.KEY_UP);
		float top = floor;
		// The low two bits of flags stay non-zero until the car lands, and the loop keeps the
		// highest y reached meanwhile.
		while ((game.flags & 3) != 0) {
			canvas.keyPressed(GameCanvas.KEY_UP); // no second jump in mid-air
			Host.ticks(1);
			top = Math.max(top, GameScene.player.posY);
		}
		assertEquals(floor + 42, top, 0.001);
		assertEquals(floor, GameScene.player.posY, 0.001);
		assertEquals(0, game.flags & 3, "landed");
	}
}
