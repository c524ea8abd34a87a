/*
 * Runs the game loop on its own thread and routes each frame and each input event by state: 0
 * drives the resource loader, 1 the menu, 2 the game scene and 3 the hud page, while -1 pauses
 * until a key or tap. Each frame first repaints from the 240x320 off-screen buffer and only then
 * lets the active screen draw into that buffer, so a frame's drawing appears on the next repaint.
 */
package game3d;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public class GameCanvas extends Canvas implements Runnable {
	Thread thread;
	boolean running = true;
	GameMIDlet midlet;
	Image buffer = Image.createImage(240, 320);
	Graphics bufferGraphics = buffer.getGraphics();
	ResourceLoader loader;
	MenuScreen menu;
	GameScene gameLogic;
	Hud hud;
	Graphics3D graphics3d;
	int lastKeyCode;
	String info = new String("Info:");
	boolean drawPending = false;
	static int tileSize;
	int state = MODE_MENU;
	ScoreStore scoreStore;
	boolean needsRestart = false;
	int tickCount = 0;
	byte savedState = 127;
	int defaultState = 127;
	int pointerCount = 0;
	
	
	public static final int MODE_INTRO = 0;
	public static final int MODE_MENU = 1;
	public static final int MODE_PAUSED = -1;
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_ENTER = -5;

	protected void paint(Graphics g) {
		// The whole frame is composed off-screen in buffer and copied here.
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Order matters here: ScoreStore writes the stored high score into gameLogic and menu, so both
	 * must be built before it.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		this.graphics3d = Graphics3D.getInstance();
		loader = new ResourceLoader(this);
		menu = new MenuScreen(this);
		gameLogic = new GameScene(this);
		hud = new Hud(this);
		scoreStore = new ScoreStore(this);
		tileSize = this.getWidth() / 8;
		loader.setStage((byte) 2);
	}

	public void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void run() {
		long time = 0;
		Thread currentThread = Thread.currentThread();
		// The loop keeps running only while thread still refers to the thread executing it.
		while (currentThread == this.thread) {
			time = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			try {
				switch (this.state) {
					case MODE_INTRO : // loading screen
						this.loader.advance();
						break;
					case MODE_MENU : // menu screen
						this.menu.render();// 這邊的render是作繪圖用
						break;

					case 2 : // game play
						try {
							this.gameLogic.tick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The high score follows the running score after every tick, even one that
						// threw.
						if (this.gameLogic.highScore < this.gameLogic.score) {
							this.gameLogic.highScore = this.gameLogic.score;
						}
						break;
					case 3 : // hud page
						this.hud.update();
						break;
					case MODE_PAUSED : // paused
						break;

				}
			} catch (Exception e) {
				// A failure in any screen is kept as the info text, and the loop goes on with the
				// next frame.
				this.setInfo(e.getMessage());
				repaint();
				serviceRepaints();
			}
			if (needsRestart) {
				restartGame();
			}
			// A frame lasts 20 ms, the step by which the game's animations advance each frame.
			try {
				// Sleeps for what is left of the 20 ms: a frame begun at t that ends at t+8 sleeps
				// 12 ms, and one that overran still sleeps 1 ms.
				Thread.sleep(Math.max(1, time + 20 - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Any key leaves the paused state for defaultState, the state saved at the last pause, and
		// that screen then handles the same key.
		if (this.state == MODE_PAUSED) {
			this.state = this.defaultState;
			this.setFullScreenMode(true);
		}
		switch (this.state) {
			case MODE_INTRO :
				this.loader.handleKey(keyCode);
				break;
			case MODE_MENU :
				this.menu.handleKey(keyCode);
				break;
			case 2 :
				this.gameLogic.handleKey(keyCode);
				
				break;
		}
		this.lastKeyCode = keyCode;
	}

	public void keyRepeated(int keyCode) {
		switch (this.state) {
			case MODE_INTRO :
				this.loader.handleKey(keyCode);
				break;
			case MODE_MENU :
				break;
			case 2 :
				this.gameLogic.onKeyRepeated(keyCode);
				break;
			case 3 : /* hud page */
				break;

		}
	}

	public void keyReleased(int keyCode) {
		switch (this.state) {
			case 2 :
				this.gameLogic.onKeyReleased(keyCode);
				break;
		}
	}
	public void pointerPressed(int x, int y) {
		this.pointerCount++;
		if (this.state == MODE_PAUSED) {
			this.state = this.defaultState;
			this.setFullScreenMode(true);
		}
		switch (this.state) {
			case MODE_INTRO :
				this.loader.handleKey(57);
				break;
			case MODE_MENU:
				this.menu.handlePointer(x,y);
				break;
			case 2 :
				this.gameLogic.onPointerPressed(x, y);
				break;
			case 3 : /* hud page */
					this.hud.update();
					break;

		}
	}

	public void pointerReleased(int x, int y) {
		}

	void setInfo(String message) {
		this.info = message;
	}


	/**
	 * Draws the width x height region of tile whose top-left is (imageX, imageY) at (x, y) by
	 * shifting the image and clipping to the target; imageX 120 with x 45 puts the image at -75.
	 * The clip is reset to the full screen afterwards, and a null tile draws nothing.
	 */
	public void drawClipped(Graphics g, Image tile, int imageX, int imageY,
			int x, int y, int width, int height) {
		if (tile != null) {
			g.setClip(x, y, width, height);
			g.drawImage(tile, x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);
		}
	}

	void restartGame() {
	}
}
