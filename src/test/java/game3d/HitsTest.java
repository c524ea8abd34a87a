/*
 * Checks collisions between the car and type 2 enemies in one stepped game: hits ahead on either
 * side, a hit from above, the hit that costs a life, and the fall in stage 2 where there is no
 * floor. Each hit costs 20 energy, and once one is taken the cooldown blocks further hits until
 * the test clears it. Only the stage-two test is ordered, placed last because it changes stage and
 * removes the track segments.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HitsTest {
	static GameScene game;

	@BeforeAll
	static void play() throws Exception {
		game = Host.steppedPlay();
	}

	/** An enemy straight ahead of one side of the car, its near face the given distance away. */
	static void obstacleAhead(int side, int distance) {
		ModelNode car = GameScene.player;
		Host.spawn((int) car.posX + side, (int) car.posY + 30, (int) car.posZ - 8 - 20 - distance, 2);
		// Clearing the cooldown and the timer lets the next tick register a hit.
		game.hitCooldown = false;
		game.hitTimer = 0;
	}

	@Test
	void objectAheadOfEitherSideCostsTwentyEnergyOncePerCooldown() {
		GameScene.energy = 99;
		// An offset of -15 puts the enemy in front of the car's left side and 15 in front of its
		// right side; 20 ahead is in range, 60 ahead is not.
		obstacleAhead(-15, 20);
		Host.ticks(1);
		assertEquals(79, GameScene.energy, "left ray");
		Host.ticks(5);
		assertEquals(79, GameScene.energy, "no second hit during the cooldown");
		obstacleAhead(15, -25);
		Host.ticks(1);
		assertEquals(59, GameScene.energy, "right ray");
		obstacleAhead(-15, 60);
		Host.ticks(1);
		assertEquals(59, GameScene.energy, "too far ahead");
		Host.clearEnemies();
	}

	@Test
	void objectAboveCostsEnergyToo() {
		GameScene.energy = 99;
		ModelNode car = GameScene.player;
		// Directly above the car, 90 up and 22 ahead.
		Host.spawn((int) car.posX, (int) car.posY + 90, (int) car.posZ - 22, 2);
		game.hitCooldown = false;
		Host.ticks(1);
		assertEquals(79, GameScene.energy);
		Host.clearEnemies();
	}

	@Test
	void lastTwentyEnergyCostsALifeTheCarRisesAndRespawnsWithFullEnergy() {
		// At 20 energy a hit takes the last of it and costs a life; energy still reads 20 while
		// dying and is refilled to 99 afterwards.
		GameScene.energy = 20;
		GameScene.lives = 3;
		obstacleAhead(-15, 10);
		Host.ticks(1);
		Host.clearEnemies();
		assertEquals(2, GameScene.lives);
		assertEquals(20, GameScene.energy);
		assertTrue(game.dying);
		float y = GameScene.player.posY;
		// Thirty frames raise the car 290 units, and the next frame ends the dying phase.
		Host.ticks(30);
		assertEquals(y + 290, GameScene.player.posY, 0.001, "rises");
		Host.ticks(1);
		assertFalse(game.dying);
		assertEquals(99, GameScene.energy);
		while (game.overlayMode)
			Host.ticks(1);
		assertEquals(y, GameScene.player.posY, 0.001, "back on the track");
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void inStageTwoTheCarFallsWhereThereIsNoFloorAndAFallBelowMinusHundredIsAHit() {
		Host.clearEnemies();
		GameScene.lives = 3;
		Host.nextStage();
		// Two stage changes move from stage 0 to stage 2.
		Host.nextStage();
		assertEquals(2, GameScene.stage);
		Host.clearEnemies();
		GameScene.energy = 99;
		Host.ticks(3);
		assertEquals(0, game.flags & 2, "on the floor");
		// Taking every segment's group out of the segment group leaves no floor under the car.
		for (ModelNode s = GameScene.firstSegment; s != null; s = s.nextSegment)
			GameScene.segmentGroup.removeChild(s.group);
		float lowest = 0;
		game.hitCooldown = false;
		// Ticks until the fall counts as a hit, which takes energy below 99, or until 12 frames
		// have passed.
		for (int i = 0; i < 12 && GameScene.energy == 99; i++) {
			Host.ticks(1);
			lowest = Math.min(lowest, GameScene.player.posY);
		}
		assertTrue(lowest < -44, "falls");
		assertEquals(79, GameScene.energy);
		// After the hit the car is put back at y -44.
		assertEquals(-44, GameScene.player.posY, 0.001);
	}
}
