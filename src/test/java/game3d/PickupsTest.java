/*
 * Lays one pickup at a time just ahead of the car through the game's own scrollSegments and checks
 * its reward. A battery (type 0) adds 20 energy, capped at 99, with flash kind 0, and a rocket
 * (type 1) adds 5 bonus, capped at 9, with flash kind 1. pickUp() first removes any earlier pickup
 * from the world, since the game keeps only one in its pickup field.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PickupsTest {
	static GameScene game;

	@BeforeAll
	static void play() throws Exception {
		game = Host.steppedPlay();
		Host.clearEnemies();
	}

	/** Lays a pickup of the type just ahead of the car and drives onto it. */
	static ModelNode pickUp(int type) {
		if (game.pickup != null)
			GameScene.world.removeChild(game.pickup.group);
		game.pickup = null;
		ModelNode car = GameScene.player;
		// The layout is x, y, z and type, with z 14 units ahead, one frame of driving, so two
		// ticks reach the pickup.
		game.activeLayout = new short[] {(short) car.posX, (short) car.posY, (short) (car.posZ - 14), (short) type};
		game.pickupIndex = 0;
		game.scrollSegments();
		ModelNode pickup = game.pickup;
		assertEquals(GameScene.world, pickup.group.getParent());
		Host.ticks(2);
		assertFalse(pickup.visible, "picked up");
		return pickup;
	}

	@Test
	void batteryGivesTwentyEnergyUpToNinetyNineAndFliesOff() {
		GameScene.energy = 50;
		ModelNode battery = pickUp(0);
		assertEquals(70, GameScene.energy);
		assertEquals(0, game.flashKind);
		assertTrue(game.showFlash);
		float y = battery.posY;
		// After being taken, the battery rises, and within ten more frames it is removed, leaving
		// both the game's pickup and its group null.
		Host.ticks(3);
		assertTrue(battery.posY > y, "flies off");
		Host.ticks(10);
		assertNull(game.pickup);
		assertNull(battery.group, "removed");
		GameScene.energy = 90;
		pickUp(0);
		assertEquals(99, GameScene.energy);
	}

	@Test
	void rocketGivesFiveBonusUpToNine() {
		game.bonus = 0;
		pickUp(1);
		assertEquals(5, game.bonus);
		assertEquals(1, game.flashKind);
		// A second rocket takes 5 + 5 down to the cap of 9.
		pickUp(1);
		assertEquals(9, game.bonus);
	}
}
