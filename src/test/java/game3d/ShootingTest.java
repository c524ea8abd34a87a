/*
 * Checks shooting in one stepped game. In mode 1 a shot has bullet index 1 and spins the reel; in
 * mode 0 it costs one bonus and has index 0. Down switches between the two modes. shootAt fires
 * and ticks until the target turns invisible, expecting 100 points, and landShot ticks until the
 * bullet is gone and shooting is allowed again.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShootingTest {
	static GameScene game;
	static GameCanvas canvas;

	@BeforeAll
	static void play() throws Exception {
		game = Host.steppedPlay();
		canvas = Host.canvas;
	}

	/** Ticks until the shot in flight is gone. */
	static void landShot() {
		for (int i = 0; i < 100 && GameScene.bullet != null; i++)
			Host.ticks(1);
		assertNull(GameScene.bullet);
		assertTrue(GameScene.canShoot);
	}

	/** Fires and checks that the shot hits the target within the frames, scoring 100. */
	static void shootAt(Enemy target, int frames) {
		GameScene.score = 0;
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		for (int i = 0; i < frames && target.visible; i++)
			Host.ticks(1);
		assertFalse(target.visible);
		assertEquals(100, GameScene.score);
	}

	@Test
	void reelShotSpinsTheReelAndBonusShotSpendsABonus() {
		Host.clearEnemies();
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.ticks(1);
		assertEquals(1, GameScene.bullet.index);
		assertTrue(game.spinning);
		// A second press while the shot is in flight leaves no shot pending.
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(game.shootPending, "one shot at a time");
		landShot();
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		assertEquals(0, game.mode);
		// With zero bonus, fire in mode 0 makes no shot; with 2 it fires and leaves 1.
		game.bonus = 0;
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.ticks(1);
		assertNull(GameScene.bullet, "no bonus, no shot");
		game.bonus = 2;
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.ticks(1);
		assertEquals(0, GameScene.bullet.index);
		assertEquals(1, game.bonus);
		landShot();
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		assertEquals(1, game.mode);
	}

	@Test
	void shotThatHitsAnEnemyScoresAndTheEnemyExplodesAndLeaves() {
		float z = GameScene.player.posZ;
		Enemy enemy = Host.spawn(0, 40, (int) z - 150, 3);
		shootAt(enemy, 30);
		Host.ticks(1);
		// After the hit, the enemy's group leaves the scene and an explosion model takes its
		// place; eight frames later the model and the list entry are both gone.
		assertNotNull(enemy.model, "explosion");
		assertNull(enemy.group.getParent());
		Host.ticks(8);
		assertNull(GameScene.firstObject);
		assertNull(enemy.model);
	}

	@Test
	void homingMissileHitsItsTarget() {
		float z = GameScene.player.posZ;
		Enemy enemy = Host.spawn(40, 0, (int) z - 300, 3);
		// Mode 0 with one bonus fires at an enemy 40 to the side and 300 ahead; mode is set back
		// to 1 afterwards.
		game.mode = 0;
		game.bonus = 1;
		shootAt(enemy, 40);
		game.mode = 1;
		assertTrue(GameScene.canShoot);
	}

	@Test
	void reelShotPassesOverEnemiesItSkipsToHitOneBehind() {
		float z = GameScene.player.posZ;
		// The first enemy, 500 below the car's track, is passed over, and the shot hits the type 3
		// enemy behind it.
		Enemy skipped = Host.spawn(0, -500, (int) z - 100, 5, 0, 40, (int) z - 150, 3);
		Enemy target = skipped.next;
		shootAt(target, 30);
	}
}
