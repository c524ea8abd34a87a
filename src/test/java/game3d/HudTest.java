/*
 * Sets the values the HUD draws, runs one stepped frame, and samples the frame buffer at fixed
 * pixels. Each pixel is compared with the first pixel of /interface.png, the energy bar's green or
 * black. The next frame then checks a three-digit score and a flash message.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HudTest {
	@Test
	void energyLivesBonusScoreReelAndFlashAreDrawnEveryFrame() throws Exception {
		GameScene game = Host.steppedPlay();
		Host.clearEnemies();
		int atlas = Host.colourOf("/interface.png");
		int black = 0;
		GameScene.energy = 50;
		GameScene.lives = 2;
		game.bonus = 0;
		GameScene.score = 0;
		game.slots = new int[] {3, -1, -1};
		Host.ticks(1);
		// At energy 50 the bar spans 50 * 70 / 100 = 35 pixels from x 14, so x 48 is its last
		// green pixel and x 49 lies past it.
		assertEquals(0x2DBE4B, Host.pixel(14 + 34, 301), "energy bar");
		assertNotEquals(0x2DBE4B, Host.pixel(14 + 35, 301), "energy bar ends at energy * 70 / 100");
		// Life icons start at x 18, 9 pixels apart, so two lives fill the second slot but not the
		// third.
		assertEquals(atlas, Host.pixel(18 + 9 + 1, 316), "second life");
		assertEquals(black, Host.pixel(18 + 18 + 1, 316), "no third life");
		assertEquals(atlas, Host.pixel(230, 306), "bonus count");
		assertEquals(atlas, Host.pixel(227, 8), "score");
		assertEquals(black, Host.pixel(210, 8), "one score digit");
		assertEquals(atlas, Host.pixel(95, 10), "reel symbol");
		assertEquals(black, Host.pixel(113, 10), "empty reel slot");
		assertEquals(black, Host.pixel(90, 155), "no flash");

		GameScene.score = 305;
		game.showFlash(0);
		Host.ticks(1);
		assertEquals(atlas, Host.pixel(211, 8), "third score digit");
		assertEquals(atlas, Host.pixel(90, 155), "flash message");
	}
}
