/*
 * Draws the main menu into the canvas's off-screen buffer, one render call per frame, and turns
 * keys and taps into menu choices. The first render only loads images and prints the high score
 * into a digit strip; later frames either play the intro and then the idle menu, or show the
 * confirmed page until Enter or a tap closes it. Timing comes from shared counters: introFrames
 * delays the intro, stage steps through its parts, and stepCounter times each step and is back at
 * 0 whenever a step ends.
 */
package game3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen {

	GameCanvas game;
	Image background, titleBoard, car, blurButton;
	Image[] buttons, bubbles, titles;
	Image[] buttonBoards, arrows;
	Image optionBg, aboutImage, helpImage, helpMsg, soundImage, soundOn,
			soundOff, optionImage;
	Image titleImage, arrowL, arrowR, aboutText, helpText, scoreImage;
	/**
	 * Strip of six 8x7 digit cells holding the high score, built once on load and drawn onto the
	 * score panel.
	 */
	Image scoreBuffer = Image.createImage(54, 7);
	boolean loaded;
	boolean pressedFlash;
	/**
	 * Highlighted entry, 0 to 4, indexing buttons; when confirmed, render runs the matching page,
	 * 0 starting the game and 4 quitting.
	 */
	byte selected = 0;
	/**
	 * (x, y) pairs: the car, then five bubbles, then three titles, in the order the intro reveals
	 * them.
	 */
	short[] positions = { 174, 30, 158, 39, 139, 39, 119, 31, 87, 31, 8, 28, 58,
			60, 103, 60, 148, 60 };
	/**
	 * (x, y) pairs: button board, left arrow, right arrow, highlighted button.
	 */
	short[] buttonPositions = {105, 139, 81, 155, 208, 151, 127, 153 };
	boolean inSubmenu;
	int scrollOffset = 0;
	/**
	 * Page of the scrolling help or about text, each page being 180 pixels of the text image.
	 */
	int pageIndex = 0;
	String[] messages = new String[3];
	/**
	 * Frames since a page opened; 1 marks the first, when the page loads its images, and a nonzero
	 * value back on the menu means they must be released.
	 */
	int frames = 0;
	int tick = 0;
	String version = new String("1.20.1版");
	String infoText = new String();
	/**
	 * Intro progress: 0 car, 1 to 5 bubbles, 6 to 8 titles, 9 buttons, 10 finished and accepting
	 * navigation.
	 */
	int stage = 0;
	int carStep = 0;
	int stepCounter = 0;
	int introFrames;
	int buttonStep;

	public MenuScreen(GameCanvas game) {
		buttons = new Image[5];
		bubbles = new Image[5];
		titles = new Image[3];
		buttonBoards = new Image[2];
		arrows = new Image[4];
		this.game = game;

		messages[0] = "機車狂想曲是一款基於三維世界的冒險類遊戲。遊戲的主角接受玩具城堡城主的任務，駕駛一輛玩具車穿過森林，工業區，魔法城等地方，找尋被偷走的玩具城堡的能源。選擇 開始 即可進入遊戲當中。可以使用上下鍵控制選項，通過按確定鍵進行操作。進入遊戲後，可以用左、右鍵來控制主角移動，向上鍵是跳躍，向下鍵是更換武器。按確定鍵可以發射武器攻擊敵人。每當連續扔出3個同樣的方塊後，可以同過按A鍵發動特殊事件，比如補充燃料、補充彈藥等。遊戲中出現的轉動的蓄電池是補充燃料用的，旋轉的火箭可以補充跟蹤導彈。";
		messages[1] = "按下左側下方的按鍵，可以控制聲音的開關。";
		messages[2] = "示例軟體工作室，是一家致力於移動嵌入式軟體發展的公司。公司擁有成熟的幾十款手機遊戲產品，發佈在中國移動百寶箱和預置在各大知名手機廠商產品上。請訪問www.studio.example獲取更多最新資訊。";
	}

	/**
	 * Navigation works only once the intro has reached stage 10 and no page is open; every other
	 * key, including those during the intro, goes to the page logic below.
	 */
	public void handleKey(int key) {
		if (!inSubmenu && (stage == 10)) {
			switch (key) {
				case GameCanvas.KEY_ENTER :
					inSubmenu = true;
					break;
				case GameCanvas.KEY_RIGHT :
					// Right moves to the next entry and wraps 4 to 0; entry 2 is passed over, so 1
					// goes straight to 3.
					selected = (byte) ((selected + 1) % 5);
					if (selected == 2)
						selected = 3;
					pressedFlash = true;
					break;
				case GameCanvas.KEY_LEFT :
					// Adding 4 mod 5 steps back one with wrap, so 0 becomes 4, and from 3 the skip
					// of entry 2 lands on 1.
					selected = (byte) ((selected + 4) % 5);
					if (selected == 2)
						selected = 1;
					pressedFlash = true;
					break;
			}
		} else {
			// Enter closes the page and resets paging so the next page opens at its top.
			if (key == GameCanvas.KEY_ENTER) {
				inSubmenu = false;
				scrollOffset = 0;
				pageIndex = 0;
			}
			// Help pages run 0 to 4 and about pages 0 to 1; Up and Down stop at the ends.
			if (selected == 1) {
				if (key == GameCanvas.KEY_UP && pageIndex > 0) {
					pageIndex--;
				}
				if (key == GameCanvas.KEY_DOWN && pageIndex < 4) {
					pageIndex++;
				}
			}
			if (selected == 3) {
				if (key == GameCanvas.KEY_UP && pageIndex > 0) {
					pageIndex--;
				}
				if (key == GameCanvas.KEY_DOWN && pageIndex < 1) {
					pageIndex++;
				}
			}

		}
	}
	/**
	 * Taps map onto the same keys: boxes around the left and right arrows send Left and Right, and
	 * the box over the middle button sends Enter. The boxes do not overlap, so one tap sends at
	 * most one key, which handleKey still ignores until the intro is done. Any tap while a page is
	 * open closes it, as Enter does.
	 */
	public void handlePointer(int x, int y) {
			if (!inSubmenu) {
				if (x > 81 && x < 105 && y > 155 && y < 176) {
					handleKey(GameCanvas.KEY_LEFT);
				}
				if (x > 208 && x < 232 && y > 151 && y < 172) {
					handleKey(GameCanvas.KEY_RIGHT);
				}
				if (x > 113 && x < 201 && y > 149 && y < 175) {
					handleKey(GameCanvas.KEY_ENTER);
				}
			} else {
				inSubmenu = false;
				scrollOffset = 0;
				pageIndex = 0;
			}

	}

	public void render() {
		if (!loaded) {
			try {
				background = Image.createImage("/main/mainbg.png");

				for (byte b = 1; b < 6; b++) {
					buttons[b - 1] = Image.createImage("/main/button" + b
							+ ".png");
					bubbles[b - 1] = Image.createImage("/main/paopao" + b
							+ ".png");
				}
				for (byte b = 1; b < 4; b++) {
					titles[b - 1] = Image.createImage("/main/tittle" + b
							+ ".png");
				}
				titleBoard = Image.createImage("/main/title_board.png");
				car = Image.createImage("/main/car.png");
				this.buttonBoards[0] = Image
						.createImage("/main/button_board1.png");
				this.buttonBoards[1] = Image
						.createImage("/main/button_board2.png");
				arrows[0] = Image.createImage("/main/arrow_left1.png");
				arrows[1] = Image.createImage("/main/arrow_left2.png");
				arrows[2] = Image.createImage("/main/arrow_right1.png");
				arrows[3] = Image.createImage("/main/arrow_right2.png");
				blurButton = Image.createImage("/main/button_blur.png");
				scoreImage = Image.createImage("/score.png");
				Image interfaceImage = Image.createImage("/interface.png");
				// render the high score digits into the score buffer
				Graphics g = scoreBuffer.getGraphics();
				g.setColor(0xffffff);
				g.fillRect(0, 0, 54, 7);
				int score = game.gameLogic.highScore;
				// A score of 0 gives the loop below nothing to do, so a single 0 digit is drawn.
				if (score == 0) {
					this.game.drawClipped(g, interfaceImage, 80, 0, 45, 0, 8, 7);
				}
				// Digit d is taken from interface.png at x 80 + 8d and laid right to left from x
				// 45; for 305 the 5 comes from x 120 to 45, the 0 from 80 to 37, the 3 from 104 to
				// 29.
				for (int i = 0; score != 0; i++) {
					this.game.drawClipped(g, interfaceImage, 80 + score % 10 * 8, 0,
							45 - i * 8, 0, 8, 7);
					score /= 10;
				}
			
				g = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even after a failed load, so loading runs once per visit to the menu.
			loaded = true;
		} else if (inSubmenu) {
			frames++;
			switch (selected) {
				case 0 :// enter game
					// Starting the game hands control to the loader, drops the largest menu images
					// and clears loaded so they are reloaded when the menu is next shown.
					game.state = GameCanvas.MODE_INTRO;
					loaded = false;
					inSubmenu = false;
					blurButton = null;
					car = null;
					titleBoard = null;
					background = null;
					game.loader.drawLoading();
					break;
				case 1 :// 幫助
					if (frames == 1) {
						try {
							optionBg = Image.createImage("/option/bg.png");
							helpImage = Image.createImage("/option/help.png");
							titleImage = Image
									.createImage("/option/title.png");
							this.helpText = Image
									.createImage("/option/strHelp.png");
							this.helpMsg = Image
									.createImage("/option/helpm.png");

						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Help error");
						}
					}
					game.bufferGraphics.setClip(0, 0, 240, 320);
					game.bufferGraphics.drawImage(optionBg, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					game.bufferGraphics.drawImage(titleImage, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					this.game.bufferGraphics.drawImage(helpImage, 15, 72,
							Graphics.TOP | Graphics.LEFT);

					// The help text scrolls inside a 154x180 window at (50, 113): it is drawn
					// pageIndex * 180 pixels higher, so page 2 puts its top at y -247 and shows
					// rows 360 to 539.
					this.game.bufferGraphics.setClip(50, 113, 154, 180);
					this.game.bufferGraphics.drawImage(helpText, 50, 113
							- pageIndex * 180, Graphics.TOP | Graphics.LEFT);

					this.game.bufferGraphics.setClip(0, 0, 240, 320);
					// The last help page adds a message image over the text.
					if (pageIndex == 4) {
						this.game.bufferGraphics.drawImage(helpMsg, 42, 100,
								Graphics.TOP | Graphics.LEFT);

					}
					game.bufferGraphics.setColor(0xffffff);
					game.bufferGraphics.drawString(version, 180, 0,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 2 :// 聲音
					if (frames == 1) {
						try {
							optionBg = Image.createImage("/option/bg.png");
							soundImage = Image
									.createImage("/option/sound.png");
							titleImage = Image
									.createImage("/option/title.png");
							optionImage = Image
									.createImage("/option/option.png");
							soundOn = Image.createImage("/option/soundOn.png");
							soundOff = Image
									.createImage("/option/soundOff.png");
							arrowL = Image.createImage("/option/arrowL.png");
							arrowR = Image.createImage("/option/arrowR.png");
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Option error");
						}
					}
					game.bufferGraphics.setClip(0, 0, 240, 320);
					game.bufferGraphics.drawImage(optionBg, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					game.bufferGraphics.drawImage(titleImage, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					
					game.bufferGraphics.drawImage(optionImage, 164, 86,
							Graphics.TOP | Graphics.LEFT);
					
					game.bufferGraphics.drawImage(soundImage, 0, 197,
							Graphics.TOP | Graphics.LEFT);

					game.bufferGraphics.drawImage(arrowL, 61, 220,
							Graphics.TOP | Graphics.LEFT);
					game.bufferGraphics.drawImage(arrowR, 108, 215,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 3 : // 關於我們
					if (frames == 1) {
						try {
							optionBg = Image.createImage("/option/bg.png");
							aboutImage = Image
									.createImage("/option/about.png");
							titleImage = Image
									.createImage("/option/title.png");
							this.aboutText = Image
									.createImage("/option/strAbout.png");
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("about error");
						}
					}
					game.bufferGraphics.setClip(0, 0, 240, 320);
					game.bufferGraphics.drawImage(optionBg, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					this.game.bufferGraphics.drawImage(titleImage, 0, 0,
							Graphics.TOP | Graphics.LEFT);
					this.game.bufferGraphics.drawImage(aboutImage, 10, 76,
							Graphics.TOP | Graphics.LEFT);

					// Same scrolling as help, with the window at x 38 and two pages.
					this.game.bufferGraphics.setClip(38, 113, 154, 180);
					this.game.bufferGraphics.drawImage(aboutText, 38, 113
							- pageIndex * 180, Graphics.TOP | Graphics.LEFT);// 一張解屏的讓他往上順

					break;
				case 4 :
					// Leaves through the MIDlet's quit, which saves the high score first.
					game.midlet.quit();
					break;
			}
		}
		else {
			// Back on the menu after a page, its images are released and frames reset so the next
			// page reloads what it needs.
			if (frames != 0) {
				aboutText = null;
				helpText = null;
				arrowL = arrowR = null;
				titleImage = null;
				optionImage = null;
				soundOff = soundOn = soundImage = helpImage =aboutImage= optionBg = null;
				frames = 0;
			}
			game.bufferGraphics.setClip(0, 0, 240, 320);
			game.bufferGraphics.drawImage(background, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			game.bufferGraphics.drawImage(titleBoard, 20, 44, Graphics.LEFT
					| Graphics.TOP);
			// The intro first waits 25 frames showing only the background and title board.
			if (introFrames < 25) {
				introFrames++;
			} else {
				if (stage == 0) {
					// The car slides in from the left in three 30-pixel steps, at x 84, 114 and
					// 144, each held six frames while stepCounter counts 0 to 5; after the third
					// step stage becomes 1.
					if (carStep < 3) {
						game.bufferGraphics.drawImage(car, this.positions[0]
								- (3 - carStep) * 30, this.positions[1],
								Graphics.LEFT | Graphics.TOP);
						if (stepCounter < 5)
							stepCounter++;

						else {
							stepCounter = 0;
							carStep++;
							if (carStep == 3) {
								stage++;
							}

						}
					}
				}

				else {
					game.bufferGraphics.drawImage(car, this.positions[0],
							this.positions[1], Graphics.LEFT | Graphics.TOP);
				}
				// Each reached stage keeps its image drawn every frame, and only the advanceStage
				// call matching the current stage moves on, so the elements appear one at a time,
				// eleven frames apart.
				if (stage > 0) {
					game.bufferGraphics.drawImage(bubbles[0], this.positions[2],
							this.positions[3], Graphics.LEFT | Graphics.TOP);
					this.advanceStage(1, 10);
				}
				if (stage > 1) {
					game.bufferGraphics.drawImage(bubbles[1], this.positions[4],
							this.positions[5], Graphics.LEFT | Graphics.TOP);
					this.advanceStage(2, 10);
				}
				if (stage > 2) {
					game.bufferGraphics.drawImage(bubbles[2], this.positions[6],
							this.positions[7], Graphics.LEFT | Graphics.TOP);
					this.advanceStage(3, 10);
				}
				if (stage > 3) {
					game.bufferGraphics.drawImage(bubbles[3], this.positions[8],
							this.positions[9], Graphics.LEFT | Graphics.TOP);
					this.advanceStage(4, 10);
				}
				if (stage > 4) {
					game.bufferGraphics.drawImage(bubbles[4],
							this.positions[10], this.positions[11],
							Graphics.LEFT | Graphics.TOP);
					this.advanceStage(5, 10);
				}
 
				if (stage > 5) {
					game.bufferGraphics.drawImage(titles[0],
							this.positions[12],
							this.positions[13], Graphics.LEFT
									| Graphics.TOP);
					this.advanceStage(6, 10);
				}
				if (stage > 6) {
					game.bufferGraphics.drawImage(titles[1],
							this.positions[14],
							this.positions[15], Graphics.LEFT
									| Graphics.TOP);
					this.advanceStage(7, 10);
				}
				
				if (stage > 7) {
					game.bufferGraphics.drawImage(titles[2],
							this.positions[16],
							this.positions[17], Graphics.LEFT
									| Graphics.TOP);
					this.advanceStage(8, 10);
				}
				// The board slides in over three single frames at x -75, -15 and 45, rests, then
				// flashes pressed; the arrows then appear, flash and settle, each of these held
				// six frames, and at step 8 the highlighted button is drawn and stage reaches 10.
				if (stage == 9) {
					if (buttonStep < 3) {
						game.bufferGraphics.drawImage(
								this.buttonBoards[0], this.buttonPositions[0]
										- (3 - buttonStep) * 60,
								this.buttonPositions[1], Graphics.LEFT
										| Graphics.TOP);
						buttonStep++;
					} else if (buttonStep == 3) {
						game.bufferGraphics.drawImage(
								this.buttonBoards[0],
								this.buttonPositions[0],
								this.buttonPositions[1], Graphics.LEFT
										| Graphics.TOP);
						if (stepCounter < 5)
							stepCounter++;
						else {
							buttonStep++;
							stepCounter = 0;
						}
					} else if (buttonStep == 4) {
						game.bufferGraphics.drawImage(
								this.buttonBoards[1],
								this.buttonPositions[0],
								this.buttonPositions[1], Graphics.LEFT
										| Graphics.TOP);
						if (stepCounter < 5) {
							stepCounter++;
						} else {
							buttonStep++;
							stepCounter = 0;
						}
					} else if (buttonStep >= 5) {
						game.bufferGraphics.drawImage(
								this.buttonBoards[0],
								this.buttonPositions[0],
								this.buttonPositions[1], Graphics.LEFT
										| Graphics.TOP);
					}

					if (buttonStep == 5) {
						game.bufferGraphics.drawImage(this.arrows[0],
								this.buttonPositions[2],
								this.buttonPositions[3], Graphics.LEFT
										| Graphics.TOP);
						game.bufferGraphics.drawImage(this.arrows[2],
								this.buttonPositions[4],
								this.buttonPositions[5], Graphics.LEFT
										| Graphics.TOP);
						if (stepCounter < 5) {
							stepCounter++;
						} else {
							buttonStep++;
							stepCounter = 0;
						}

					}
					if (buttonStep == 6) {
						game.bufferGraphics.drawImage(this.arrows[1],
								this.buttonPositions[2],
								this.buttonPositions[3], Graphics.LEFT
										| Graphics.TOP);
						game.bufferGraphics.drawImage(this.arrows[3],
								this.buttonPositions[4],
								this.buttonPositions[5], Graphics.LEFT
										| Graphics.TOP);
						if (stepCounter < 5) {
							stepCounter++;
						} else {
							buttonStep++;
							stepCounter = 0;
						}
					}
					// Step 7 reaches 8 in this block, so the block below fires on the same frame.
					if (buttonStep >= 7) {
						game.bufferGraphics.drawImage(this.arrows[0],
								this.buttonPositions[2],
								this.buttonPositions[3], Graphics.LEFT
										| Graphics.TOP);
						game.bufferGraphics.drawImage(this.arrows[2],
								this.buttonPositions[4],
								this.buttonPositions[5], Graphics.LEFT
										| Graphics.TOP);
						if (stepCounter < 5) {
							stepCounter++;
						} else {
							buttonStep++;
							stepCounter = 0;
						}
					}
					if (buttonStep >= 8) {
						game.bufferGraphics.drawImage(this.buttons[selected],
								this.buttonPositions[6],
								this.buttonPositions[7], Graphics.LEFT
										| Graphics.TOP);
						stage++;
					}

				}
				// The score panel is the 78x43 top-left of score.png placed at (162, 248), with
				// the digit strip drawn on it.
				if (stage == 10) {
					game.drawClipped(game.bufferGraphics, scoreImage, 0, 0, 162,
							248, 78, 43);
					game.bufferGraphics.drawImage(scoreBuffer, 180, 276,
							Graphics.TOP | Graphics.LEFT);// 手機分數
					// After a Left or Right press, the pressed board, pressed arrows and blurred
					// button show for six frames, then pressedFlash clears.
					if (!pressedFlash) {
						game.bufferGraphics.drawImage(this.buttonBoards[0],
								buttonPositions[0], buttonPositions[1],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(this.arrows[0],
								buttonPositions[2], buttonPositions[3],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(this.arrows[2],
								buttonPositions[4], buttonPositions[5],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(buttons[selected],
								buttonPositions[6], buttonPositions[7],
								Graphics.TOP | Graphics.LEFT);
						} else {
						game.bufferGraphics.drawImage(this.buttonBoards[1],
								buttonPositions[0], buttonPositions[1],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(this.arrows[1],
								buttonPositions[2], buttonPositions[3],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(this.arrows[3],
								buttonPositions[4], buttonPositions[5],
								Graphics.TOP | Graphics.LEFT);
						game.bufferGraphics.drawImage(this.blurButton,
								buttonPositions[6], buttonPositions[7],
								Graphics.TOP | Graphics.LEFT);
						if (stepCounter < 5) {
							stepCounter++;
						} else {
							pressedFlash = false;
							stepCounter = 0;
						}
					}
				}
			}

		}
	}

	/**
	 * Acts only when the current stage equals the given one: counts stepCounter up to time, then
	 * resets it and moves to the next stage, so a stage lasts time + 1 frames, 11 for 10. The
	 * parameter hides the field, hence this.stage.
	 */
	void advanceStage(int stage, int time) {
		if (this.stage == stage) {
			if (stepCounter < time)
				stepCounter++;
			else {
				stepCounter = 0;
				this.stage++;
			}
		}
	}
}
