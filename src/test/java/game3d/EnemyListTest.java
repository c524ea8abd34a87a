/*
 * Checks Enemy.unlink on a doubly linked list held in the game's static firstObject and
 * lastObject. It removes the tail, a middle node, the head and finally the only node left. list()
 * appends each new enemy after lastObject and sets its prev and next links, or makes it the head
 * when the list is empty.
 */
package game3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EnemyListTest {
	/** Links new enemies into the game's list, as the spawner does. */
	static Enemy[] list(int count) {
		Enemy[] enemies = new Enemy[count];
		// Clears both ends first so that no list left in the statics gets extended.
		GameScene.firstObject = GameScene.lastObject = null;
		for (int i = 0; i < count; i++) {
			enemies[i] = new Enemy();
			if (GameScene.lastObject != null) {
				GameScene.lastObject.next = enemies[i];
				enemies[i].prev = GameScene.lastObject;
			} else
				GameScene.firstObject = enemies[i];
			GameScene.lastObject = enemies[i];
		}
		return enemies;
	}

	/**
	 * Counts by walking next from the head, so it also checks the forward links.
	 */
	static int count() {
		int n = 0;
		for (Enemy e = GameScene.firstObject; e != null; e = e.next)
			n++;
		return n;
	}

	@Test
	void unlinkTakesAnEnemyFromTheHeadMiddleOrTail() {
		Enemy[] e = list(4);
		e[3].unlink();
		assertSame(e[2], GameScene.lastObject);
		assertNull(e[2].next, "the new tail ends the list");
		assertEquals(3, count());
		e[1].unlink();
		assertSame(e[2], e[0].next);
		assertSame(e[0], e[2].prev);
		e[0].unlink();
		assertSame(e[2], GameScene.firstObject);
		assertEquals(1, count());
		// Removing the last remaining node must null both ends.
		e[2].unlink();
		assertNull(GameScene.firstObject);
		assertNull(GameScene.lastObject);
	}
}
