/*
 * Drives the main menu on the live canvas thread started once in start(). It checks the selection
 * order under left and right, taps on the arrows and the button, and the page counts of Help and
 * About. choose() presses right until the wanted entry is selected, so each test can start from
 * whatever entry the last one left. Submenu text and frames are handled on the canvas thread, so
 * the tests wait for them after opening and for their release after closing.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuTest {
	static GameCanvas canvas;
	static MenuScreen menu;

	@BeforeAll
	static void start() throws Exception {
		canvas = Host.menu();
		menu = canvas.menu;
	}

	static void choose(int entry) {
		while (menu.selected != entry)
			canvas.keyPressed(GameCanvas.KEY_RIGHT);
	}

	@Test
	void leftAndRightMoveBetweenStartHelpAboutAndQuitAndFireOpens() throws Exception {
		choose(0);
		// From Start, right visits 1, 3 and 4 and then wraps to 0, never selecting entry 2.
		int[] right = {1, 3, 4, 0};
		for (int entry : right) {
			canvas.keyPressed(GameCanvas.KEY_RIGHT);
			assertEquals(entry, menu.selected);
		}
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		assertEquals(4, menu.selected);
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		canvas.keyPressed(GameCanvas.KEY_LEFT);
		assertEquals(1, menu.selected, "left skips the sound entry too");
		// Taps at x 220 and x 90 work the right and left arrows, and a tap at x 150 presses the
		// button; the selection goes 1, 3, 1.
		canvas.pointerPressed(220, 160);
		assertEquals(3, menu.selected, "tap on the right arrow");
		canvas.pointerPressed(90, 165);
		assertEquals(1, menu.selected, "tap on the left arrow");
		canvas.pointerPressed(150, 160);
		assertTrue(menu.inSubmenu, "tap on the button opens Help");
		Host.await("help shown", () -> menu.frames > 1);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(menu.inSubmenu);
		Host.await("help released", () -> menu.frames == 0);
	}

	@Test
	void helpHasFivePagesTurnedWithDownAndUp() throws Exception {
		choose(1);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("help shown", () -> menu.frames > 1 && menu.helpText != null);
		// Six presses of down stop at page index 4, so Help stops at its fifth page instead of
		// wrapping.
		for (int i = 0; i < 6; i++)
			canvas.keyPressed(GameCanvas.KEY_DOWN);
		assertEquals(4, menu.pageIndex);
		canvas.keyPressed(GameCanvas.KEY_UP);
		assertEquals(3, menu.pageIndex);
		// Closing resets pageIndex to 0, and the text is released afterwards.
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(menu.inSubmenu);
		assertEquals(0, menu.pageIndex);
		Host.await("help released", () -> menu.helpText == null && menu.frames == 0);
	}

	@Test
	void aboutHasTwoPages() throws Exception {
		choose(3);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		Host.await("about shown", () -> menu.frames > 1 && menu.aboutText != null);
		// Two downs stop at page 1 and two ups at page 0, so About stops at both ends.
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		canvas.keyPressed(GameCanvas.KEY_DOWN);
		assertEquals(1, menu.pageIndex);
		canvas.keyPressed(GameCanvas.KEY_UP);
		canvas.keyPressed(GameCanvas.KEY_UP);
		assertEquals(0, menu.pageIndex);
		canvas.keyPressed(GameCanvas.KEY_ENTER);
		assertFalse(menu.inSubmenu);
		assertEquals(GameCanvas.MODE_MENU, canvas.state);
		Host.await("about released", () -> menu.frames == 0);
	}
}
