/*
 * Starts a new game from the live menu and checks that stage 0's resources are loaded: three
 * segment meshes, six enemy meshes, texture 31, and the player mesh as the car group's first
 * child. It then pages through the story, releases the intro image, and waits until the car has
 * driven more than 100 units.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NewGameTest {
	@Test
	void startLoadsStageZeroPagesTheStoryShowsTheOverlayAndPlays() throws Exception {
		GameCanvas canvas = Host.menu();
		GameScene game = canvas.gameLogic;
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("loaded", () -> canvas.state == 2 && GameScene.firstSegment != null);
		assertEquals(3, GameScene.segmentMeshes.length);
		for (int i = 0; i < 6; i++)
			assertNotNull(GameScene.enemyMeshes[i]);
		assertNotNull(GameScene.textures[31]);
		assertNotNull(game.playerMesh);
		assertEquals(game.playerMesh, GameScene.player.group.getChild(0));
		assertTrue(game.introMode);
		// The first page shows at textOffset 77, and each press of down adds another 77.
		Host.await("first page", () -> game.textOffset == 77);
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		Host.await("second page", () -> game.textOffset == 154);
		Host.pageToPlay();
		assertNull(game.introImage, "the story's images are released");
		float z = GameScene.player.posZ;
		Host.await("driving", () -> GameScene.player.posZ < z - 100);
	}
}
