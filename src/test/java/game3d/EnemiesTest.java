/*
 * Spawns enemies of several types through Host.spawn and checks how each moves frame by frame,
 * then that an enemy behind the car is dropped, then how a stage 1 morphing enemy behaves.
 * Everything runs in one stepped game. step() holds off hits on the car, so only the enemies'
 * moves change. Host.spawn clears the earlier enemies first, so each check sees only the new enemy
 * and its companion.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.m3g.MorphingMesh;

import org.junit.jupiter.api.Test;

class EnemiesTest {
	static GameScene game;

	/** One frame, with the car kept out of harm so that only the enemies' moves count. */
	static void step() {
		// Setting the cooldown and zeroing the timer before every frame keeps the car from taking
		// a hit.
		game.hitCooldown = true;
		game.hitTimer = 0;
		Host.ticks(1);
	}

	/**
	 * ahead is subtracted from the car's z, so a positive value puts the enemy in front of the
	 * car, which drives toward negative z; -100 puts it 100 units behind.
	 */
	static Enemy spawn(int x, int y, int ahead, int type) {
		return Host.spawn(x, y, (int) GameScene.player.posZ - ahead, type);
	}

	@Test
	void eachEnemyTypeMovesAsItsUpdateSaysAndIsDroppedBehindTheCar() throws Exception {
		game = Host.steppedPlay();
		ModelNode car = GameScene.player;

		Enemy faller = spawn(60, 40, 400, 0);
		float lowest = faller.posY;
		boolean bounced = false;
		for (int i = 0; i < 20; i++) {
			step();
			// bounced records any frame in which y rises above the lowest value seen so far.
			bounced |= faller.posY > lowest;
			lowest = Math.min(lowest, faller.posY);
		}
		assertTrue(lowest < 0 && bounced, "falls onto the floor and bounces");

		Enemy slider = spawn(60, 20, 400, 1);
		Enemy companion = slider.companion;
		step();
		// One frame takes x from 60 to 58.
		assertEquals(58, slider.posX, 0.001, "slides toward the car");
		float companionY = companion.posY;
		for (int i = 0; i < 20; i++)
			step();
		assertTrue(companion.posY < companionY, "its companion drops near the car");

		Enemy flyer = spawn(60, 40, 300, 8);
		double before = Math.hypot(flyer.posX - car.posX, flyer.posZ - car.posZ);
		step();
		step();
		assertTrue(Math.hypot(flyer.posX - car.posX, flyer.posZ - car.posZ) < before - 14, "flies at the car");

		Enemy walker = spawn(60, 10, 200, 9);
		step();
		step();
		// Two frames give animTime 20 and take x from 60 to 52, 4 units per frame.
		assertEquals(20, walker.animTime, "limbs swing");
		assertEquals(52, walker.posX, 0.001, "walks toward the car");

		Enemy behind = spawn(0, 0, -100, 3);
		step();
		assertNull(GameScene.firstObject, "dropped behind the car");
		assertNull(behind.group.getParent());

		// Stage 1 has the morphing enemies.
		Host.clearEnemies();
		GameScene.lives = 3;
		Host.nextStage();
		Enemy rocker = spawn(60, 0, 250, 6);
		// The group's first child is cast to MorphingMesh, and the later assertSame checks that
		// the enemy's mm field is that same mesh.
		MorphingMesh morph = (MorphingMesh) rocker.group.getChild(0);
		step();
		step();
		assertTrue(rocker.animTime > 0, "morphs while the car is far");
		assertSame(morph, rocker.mm);
		for (int i = 0; i < 20; i++)
			step();
		// Twenty more frames bring the car near, after which counter is 2 and the angle is
		// positive.
		assertEquals(2, rocker.counter, "rocks once the car is near");
		assertTrue(rocker.angle > 0);
	}
}
