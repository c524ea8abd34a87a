/*
 * Starts the game through Host and checks that the menu ignores keys during its opening animation,
 * then shows a high score of zero.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void hostStartsTheMenuAnimationUntilTheButtonsAreLiveWithTheHighScore() throws Exception {
		long start = System.currentTimeMillis();
		GameCanvas canvas = Host.start();
		assertEquals(GameCanvas.MODE_MENU, canvas.state);
		assertEquals(320, canvas.getHeight(), "full screen");
		// Keys do nothing until the opening animation has put the buttons up.
		canvas.keyPressed(GameCanvas.KEY_RIGHT);
		assertEquals(0, canvas.menu.selected);
		Host.await("menu", () -> canvas.menu.stage == 10);
		// The bound of 2500 ms sits below the 3200 ms that 160 frames of 20 ms take, which leaves
		// slack.
		assertTrue(System.currentTimeMillis() - start > 2500, "about 160 frames of 20 ms");
		assertEquals(3, canvas.menu.carStep);
		assertTrue(canvas.menu.buttonStep >= 8);
		assertEquals("0", canvas.menu.infoText);
		int digit = Host.colourOf("/interface.png");
		// The digit is drawn with a colour from the interface image, at x 180 + 45 and y 276.
		Host.await("high score drawn", () -> Host.pixel(180 + 45, 276) == digit);
	}
}
