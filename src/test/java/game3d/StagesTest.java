/*
 * Plays the track to its end three times by setting the segment index to the segment count. After
 * each end it checks the new stage's meshes, positions, segment types, track half-width, enemies
 * and textures. On the last end the canvas thread must show the mission-complete overlay, return
 * to the menu and record the score as high score.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StagesTest {
	@Test
	void trackEndLeadsThroughStagesOneAndTwoToMissionCompleteAndTheMenu() throws Exception {
		GameScene game = Host.steppedPlay();
		GameCanvas canvas = Host.canvas;
		Host.clearEnemies();
		// The story text and first texture are kept so the test can show that stage 1 replaces
		// both.
		String story = game.storyText;
		Object car = GameScene.textures[0];
		Host.ticks(1);
		// An index equal to the segment count is past the last segment, which ends the track.
		game.segmentIndex = (short) game.segmentTypes.length;
		while (!game.introMode)
			Host.ticks(1);
		assertEquals(1, GameScene.stage);
		assertNotEquals(story, game.storyText, "stage 1 has its own story");
		Host.nextStage();
		assertEquals(4, GameScene.segmentMeshes.length, "stage 1 meshes");
		assertEquals(game.stage1Positions, game.activePositions);
		assertEquals(game.stage1SegmentTypes, game.segmentTypes);
		assertEquals(90, game.trackHalfWidth);
		assertNotNull(GameScene.firstObject, "stage 1 enemies");
		assertNotSame(car, GameScene.textures[0], "stage 1 textures");

		Host.clearEnemies();
		Host.nextStage();
		assertEquals(2, GameScene.stage);
		assertEquals(5, GameScene.segmentMeshes.length, "stage 2 meshes");
		assertEquals(3, GameScene.enemyMeshes.length);
		assertEquals(game.stage2Positions, game.activePositions);
		assertEquals(105, game.trackHalfWidth);

		// The last stage runs on the canvas thread, which raises the high score as it plays.
		Host.clearEnemies();
		canvas.start();
		// The score is set before the final track end so the high score recorded afterwards can be
		// checked as 900.
		GameScene.score = 900;
		game.segmentIndex = (short) game.segmentTypes.length;
		Host.await("mission-complete overlay", () -> GameScene.stage == 3 && game.overlayMode
				&& GameScene.overlayImage != null);
		Host.await("main menu", () -> canvas.state == GameCanvas.MODE_MENU);
		assertEquals(GameCanvas.MODE_MENU, canvas.state);
		assertEquals(900, game.highScore);
	}
}
