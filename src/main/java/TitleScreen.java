/*
 * Runs the title flow as a state machine kept in the byte field state. State 0 shows a loading bar
 * while a background thread loads the intro animation, 1 plays that intro, 2 shows the main menu,
 * 3 the help text, 4 the music setting and 5 the about text. paint draws the current state each
 * frame and also advances its timed animations; handleKey moves between states and dispatches menu
 * choices. The constructor fills the menu label and image-path arrays in step, and showMenu loads
 * their images, so index i in all three names the same entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class TitleScreen {
	public byte state;

	public SelectionList intro;

	public Image titleImage;

	public Image[] menuImages;

	public String[] menuImagePaths;

	public String[] menuLabels;

	public byte selectedIndex;

	public Image ballImage;

	/**
	 * Set by the loader thread: 0 when loading starts and 100 once the intro and title music are
	 * started; progress chases it on screen.
	 */
	public byte targetProgress;

	/**
	 * Displayed loading percentage; it only takes multiples of 5 up to 100, so the byte never
	 * overflows.
	 */
	public byte progress;

	public boolean hasSavedGame;

	public String[] helpLines;

	public String[] aboutLines;

	/**
	 * Half the height of the vertically centred band through which the title image is revealed;
	 * grows by 5 per frame while titleSliding.
	 */
	public short titleSlide;

	public boolean titleSliding;

	/**
	 * Vertical lift of the two bouncing balls; bounceIndex walks up and down this table.
	 */
	public byte[] bounceOffsets = { 0, 4, 6, 7 };

	public byte bounceIndex;

	public boolean bounceUp;

	public short helpScroll;

	public short aboutScroll;

	public Image swordImage;

	public Image swordRedImage;

	public TitleScreen() {
		// Each label append is paired with an image-path append so both arrays stay the same
		// length and aligned; handleKey later matches choices by these exact label strings.
		menuLabels = ResourceUtil.appendString(menuLabels, "开始游戏");
		menuImagePaths = ResourceUtil.appendString(menuImagePaths,
				"/start/menu/start01.png");
		menuLabels = ResourceUtil.appendString(menuLabels, "继续游戏");

		// A save in any slot is enough to count as having a saved game.
		for (int i = 0; i < GameConfig.rmsNames.length; i++) {
			if (SaveManager.hasSave(i)) {
				hasSavedGame = true;
			}
		}

		// The continue entry is always present; only its image differs depending on whether a save
		// exists.
		if (hasSavedGame) {
			menuImagePaths = ResourceUtil.appendString(menuImagePaths,
					"/start/menu/continue01.png");
		} else {
			menuImagePaths = ResourceUtil.appendString(menuImagePaths,
					"/start/menu/continue02.png");
		}

		// The settings entry appears only when music is allowed, so indices of later entries shift
		// by one without it.
		if (GameConfig.allowMusic) {
			menuLabels = ResourceUtil.appendString(menuLabels, "游戏设置");
			menuImagePaths = ResourceUtil.appendString(menuImagePaths,
					"/start/menu/gameSet.png");
		}

		menuLabels = ResourceUtil.appendString(menuLabels, "游戏帮助");
		menuImagePaths = ResourceUtil.appendString(menuImagePaths,
				"/start/menu/help01.png");
		menuLabels = ResourceUtil.appendString(menuLabels, "关于我们");
		menuImagePaths = ResourceUtil.appendString(menuImagePaths,
				"/start/menu/about.png");

		// An extra site entry is added only for a non-empty name; selecting it opens
		// SiteConfig.addMenuLink.
		if (SiteConfig.addMenu != null && !SiteConfig.addMenu.equals("")) {
			menuLabels = ResourceUtil.appendString(menuLabels,
					SiteConfig.addMenu);
			menuImagePaths = ResourceUtil.appendString(menuImagePaths,
					"/start/menu/more.png");
		}

		menuLabels = ResourceUtil.appendString(menuLabels, "退出游戏");
		menuImagePaths = ResourceUtil.appendString(menuImagePaths,
				"/start/menu/exit01.png");
		ballImage = ResourceCache.getImage("/pub/ball.png");
	}

	/**
	 * Loads the intro on a background thread while paint shows progress; state becomes 1 only
	 * after loadIntro returns, and only if the intro loaded.
	 */
	public final void startLoader() {
		state = 0;

		Runnable loader = new Runnable() {
			public Thread thread;

			public final void run() {
				loadIntro();
				// A failed intro has already shown the menu (state 2).
				if (state == 0) {
					state = 1;
				}
			}

			{
				// The instance initializer starts the thread as soon as the anonymous Runnable is
				// constructed, so the loader runs without a separate start call.
				thread = null;
				thread = new Thread(this);
				thread.start();
			}
		};
		System.out.println(new StringBuffer("loader=").append(loader).toString());
	}

	/**
	 * If the intro file fails to load, showMenu runs here on the loader thread and sets state 2,
	 * which the loader then keeps.
	 */
	public final void loadIntro() {
		targetProgress = 0;
		// A failed load calls showMenu immediately, but the title music still starts and
		// targetProgress still reaches 100.
		intro = new SelectionList();

		if (intro.load("/start/start.av")) {
			intro.setPosition(GameCanvas.instance.screenWidth / 2,
					GameCanvas.instance.screenHeight / 2);
		} else {
			showMenu();
		}

		Main.self.playMusic("/music/slamstart.mid", -1, 100);
		targetProgress = 100;
	}

	public final void paint(Graphics graphics) {

		paintMenu(graphics);
	}

	public final void showMenu() {
		// Drops the intro animation and, unless notClearRes is set, empties the resource cache
		// before the menu images are loaded. The title, menu and ball images are then fetched
		// again because the cache may have been cleared.
		intro = null;

		if (!GameConfig.notClearRes) {
			ResourceCache.clear();
		}

		System.gc();

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			InterruptedException ex = e;
			e.printStackTrace();
		}

		titleImage = ResourceCache.getImage("/start/menu/title.png");
		menuImages = new Image[menuImagePaths.length];

		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = ResourceCache.getImage(menuImagePaths[i]);
		}

		ballImage = ResourceCache.getImage("/pub/ball.png");
		// Starting the slide here blocks menu keys until the title reveal finishes.
		titleSliding = true;
		state = 2;
	}

	/**
	 * Loads the help and about pages lazily and only once, since later calls see helpLines already
	 * set.
	 */
	private void loadTextPages() {
		if (helpLines == null) {
			String aboutText;
			// Help text is the part of about.txt between the "help:" and "helpEnd" markers, while
			// the about page comes from SiteConfig.aboutUs.
			String helpText = ResourceUtil.extractSection(
					aboutText = ResourceUtil.readTextFile("/bin/about.txt"),
					"help:", "helpEnd");
			String aboutUsText = SiteConfig.aboutUs;
			// Wrapped to screen width minus 20 to match the 10 pixel left margin used when
			// drawing.
			helpLines = ResourceUtil.wrapSectionsByWidth(helpText, "\r\n",
					GameCanvas.instance.screenWidth - 20);
			aboutLines = ResourceUtil.wrapSectionsByWidth(aboutUsText, "\r\n",
					GameCanvas.instance.screenWidth - 20);
		}
	}

	private void paintMenu(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.instance.screenWidth,
				GameCanvas.instance.screenHeight);

		if (state == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.instance.screenWidth,
					GameCanvas.instance.screenHeight);

			// progress creeps up by 5 every second frame, but jumps straight to targetProgress
			// whenever it lags behind it, so the bar never shows less than the loader has
			// reported.
			if (progress >= targetProgress) {
				if (GameCanvas.instance.frameCounter % 2 == 0 && progress < 100) {
					progress += 5;
				}
			} else {
				progress = targetProgress;
			}

			if (swordImage != null) {
				graphics.drawImage(swordImage,
						GameCanvas.instance.screenWidth / 2,
						GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// Images are fetched lazily on the first frames, so the sword appears a frame or
				// two after state 0 begins.
				swordImage = ResourceCache.getImage("/gf/sword.gf");
			}

			if (swordRedImage != null) {
				// The clip reveals the red sword from the left in proportion to progress. For
				// example, an 80 pixel wide image at progress 50 shows its left 40 pixels.
				graphics.setClip(GameCanvas.instance.screenWidth / 2
								- swordRedImage.getWidth() / 2,
						GameCanvas.instance.screenHeight / 2
								- swordRedImage.getHeight() / 2,
						swordRedImage.getWidth() * progress / 100,
						swordRedImage.getHeight());
				graphics.drawImage(swordRedImage,
						GameCanvas.instance.screenWidth / 2,
						GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight);
			} else {
				swordRedImage = ResourceCache.getImage("/gf/swordred.gf");
			}
		} else if (state == 1) {
			if (intro != null) {
				intro.paint(graphics);

				// On the last intro frame paint itself switches to the menu. Otherwise the intro
				// advances one frame every third tick.
				if (intro.position >= intro.getCurrentLength() - 1) {
					showMenu();
				} else if (GameCanvas.instance.frameCounter % 3 == 0) {
					intro.next(false);
				}
			}
		} else if (state == 2) {
			if (titleImage != null) {
				graphics.setClip(0, 0, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight);

				if (titleSliding) {
					// For a screen height of 320 the band grows 0, 5, … 155, and the slide ends
					// when titleSlide reaches 160.
					if (titleSlide < GameCanvas.instance.screenHeight / 2) {
						graphics.setClip(0, GameCanvas.instance.screenHeight / 2
										- titleSlide,
								GameCanvas.instance.screenWidth,
								titleSlide * 2);
						titleSlide += 5;
					} else {
						titleSliding = false;
					}
				}

				graphics.drawImage(titleImage,
						GameCanvas.instance.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
				// The default row sits 65 pixels above the bottom and is overridden for listed
				// heights. For example, 240 gives 185, 262 or 268 gives 206, 320 or 307 gives 264,
				// 204–220 gives 158, 160 or 149 gives 122, and 128 or less gives 93; a height of
				// 300 keeps 235.
				short buttonY = (short) (GameCanvas.instance.screenHeight - 65);

				// Button row position for known screen heights
				if (GameCanvas.instance.screenHeight != 262
						&& GameCanvas.instance.screenHeight != 268) {
					if (GameCanvas.instance.screenHeight == 240) {
						buttonY = 185;
					} else if (GameCanvas.instance.screenHeight != 320
							&& GameCanvas.instance.screenHeight != 307) {
						if (GameCanvas.instance.screenHeight <= 220
								&& GameCanvas.instance.screenHeight >= 204) {
							buttonY = 158;
						} else if (GameCanvas.instance.screenHeight != 160
								&& GameCanvas.instance.screenHeight != 149) {
							if (GameCanvas.instance.screenHeight <= 128) {
								buttonY = 93;
							}
						} else {
							buttonY = 122;
						}
					} else {
						buttonY = 264;
					}
				} else {
					buttonY = 206;
				}

				if (menuImages[selectedIndex] != null) {
					graphics.drawImage(menuImages[selectedIndex],
							GameCanvas.instance.screenWidth / 2, buttonY, Graphics.HCENTER | Graphics.VCENTER);
				} else if (selectedIndex == 1 && !hasSavedGame) {
					ResourceUtil.drawOutlinedString(graphics,
							menuLabels[selectedIndex],
							GameCanvas.instance.screenWidth / 2, buttonY
									- ResourceUtil.fontHeight / 2, 13421772,
							6908265, Graphics.HCENTER | Graphics.TOP);
				} else {
					ResourceUtil.drawOutlinedString(graphics,
							menuLabels[selectedIndex],
							GameCanvas.instance.screenWidth / 2, buttonY
									- ResourceUtil.fontHeight / 2, 16762411,
							13000967, Graphics.HCENTER | Graphics.TOP);
				}

				// Balls flank the button 60 pixels either side of centre, or 50 when only the
				// shorter text label is shown.
				int ballOffset = 60;

				if (menuImages[selectedIndex] == null) {
					ballOffset = 50;
				}

				graphics.drawImage(ballImage,
						GameCanvas.instance.screenWidth / 2 - ballOffset, buttonY + 3
								- bounceOffsets[bounceIndex], Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(ballImage,
						GameCanvas.instance.screenWidth / 2 + ballOffset, buttonY + 3
								- bounceOffsets[bounceIndex], Graphics.HCENTER | Graphics.VCENTER);

				// Every second frame the index steps 0→3 and back, and each end spends one step
				// flipping direction instead of moving.
				if (GameCanvas.instance.frameCounter % 2 == 0) {
					if (bounceUp) {
						if (bounceIndex < bounceOffsets.length - 1) {
							bounceIndex++;
						} else {
							bounceUp = !bounceUp;
						}
					} else if (bounceIndex > 0) {
						bounceIndex--;
					} else {
						bounceUp = !bounceUp;
					}
				}
			}
		} else {
			if (state == 3) {
				paintHelpBackground(graphics);
				ResourceUtil.drawOutlinedString(graphics, "帮  助",
						GameCanvas.instance.screenWidth / 2, 5, 16762411,
						13000967, Graphics.HCENTER | Graphics.TOP);
				// The clip keeps text between y 35 and 18 pixels above the bottom. Each line sits
				// at 35 + lineHeight*i + helpScroll, and helpScroll is 0 or negative to scroll up.
				graphics.setClip(10, 35, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight - 35 - 18);

				graphics.setColor(0);
				short lineHeight = ResourceUtil.fontHeight;

				for (int i = 0; helpLines != null && i < helpLines.length; i++) {
					graphics.drawString(helpLines[i], 10, 35 + lineHeight * i
							+ helpScroll, Graphics.LEFT | Graphics.TOP);
				}

				graphics.setClip(0, 0, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight);
			} else if (state == 5) {
				paintHelpBackground(graphics);
				ResourceUtil.drawOutlinedString(graphics, "关于我们",
						GameCanvas.instance.screenWidth / 2, 5, 16762411,
						13000967, Graphics.HCENTER | Graphics.TOP);
				graphics.setClip(10, 35, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight - 35 - 18);

				graphics.setColor(0);
				short lineHeight = ResourceUtil.fontHeight;

				for (int i = 0; aboutLines != null && i < aboutLines.length; i++) {
					graphics.drawString(aboutLines[i], 10, 35 + lineHeight * i
							+ aboutScroll, Graphics.LEFT | Graphics.TOP);
				}

				graphics.setClip(0, 0, GameCanvas.instance.screenWidth,
						GameCanvas.instance.screenHeight);
			} else {
				// Unknown states draw nothing further, including no back button; states 3, 4 and 5
				// all reach drawBackButton below.
				if (state != 4) {
					return;
				}

				paintHelpBackground(graphics);
				ResourceUtil.drawOutlinedString(graphics, "游戏设置",
						GameCanvas.instance.screenWidth / 2, 5, 16762411,
						13000967, Graphics.HCENTER | Graphics.TOP);

				int offsetX = 0;
				int offsetY = 0;
				int barY = 50;
				// The setting bar is 120 wide and centred at y 50, or 100 wide at y 30 on screens
				// narrower than 176.
				int barWidth = 120;
				
				if (GameCanvas.instance.screenWidth < 176) {
					barY = 30;
					barWidth = 100;
				}
				
				int barX = (GameCanvas.instance.screenWidth - barWidth) / 2;
				MainMenu.drawBorderBar(graphics, barX + 0, barY + 0, barWidth, 2);

				// Per-model vertical text adjustment
				if (!GameConfig.model.equals("S700")
						&& !GameConfig.model.equals("V8")
						&& !GameConfig.model.equals("N6230i")
						&& !GameConfig.model.equals("N5500")) {
					if (GameConfig.model.equals("N7610")
							|| GameConfig.model.equals("X800")
							|| GameConfig.model.equals("K300")
							|| GameConfig.model.equals("K506C")) {
						offsetY = 2;
					}
				} else {
					offsetY = -2;
				}

				if (GameConfig.playMusic) {
					ResourceUtil.drawOutlinedString(graphics, "游戏音乐", barX + 19
									+ offsetX, barY + 5 + offsetY - 2, 16762411, 13000967,
							Graphics.LEFT | Graphics.TOP);
					ResourceUtil.drawOutlinedString(graphics, "开", barX + 19 + 60
									+ offsetX + 16, barY + 5 + offsetY - 2, 16762411,
							13000967, Graphics.LEFT | Graphics.TOP);
				} else {
					ResourceUtil.drawOutlinedString(graphics, "游戏音乐", barX + 19
									+ offsetX, barY + 5 + offsetY - 2, 16762411, 13000967,
							Graphics.LEFT | Graphics.TOP);
					ResourceUtil.drawOutlinedString(graphics, "关", barX + 19 + 60
									+ offsetX + 16, barY + 5 + offsetY - 2, 16762411,
							13000967, Graphics.LEFT | Graphics.TOP);
				}
			}

			MainMenu.drawBackButton(graphics);
		}
	}

	public final void handleKey(int key) {
		if (state == 1) {
			// The intro can be skipped with FIRE only in debug mode or once a save exists.
			if ((GameConfig.allowDebug || hasSavedGame) && key == Canvas.FIRE) {
				showMenu();
			}
		} else if (state == 2) {
			if (titleSliding) {
				return;
			}

			// LEFT and RIGHT wrap around the ends of the menu list.
			if (key == Canvas.LEFT) {
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = (byte) (menuLabels.length - 1);
				}
			} else if (key == Canvas.RIGHT) {
				if (selectedIndex < menuLabels.length - 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			} else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
				// Choices are matched by label text in this order, so an extra site entry named
				// like an earlier label would trigger the earlier branch.
				if (menuLabels[selectedIndex].equals("开始游戏")) {
					if (EnvironmentCheck.isValid()) {
						Main.self.stopMusic();
						Main.self.newGame();
					} else {
						// When the environment check fails, both start and continue set the canvas
						// screenState to 0 instead.
						GameCanvas.screenState = 0;
					}
				} else if (menuLabels[selectedIndex].equals("继续游戏")) {
					if (EnvironmentCheck.isValid()) {
						// Continue hands control to a new SaveManager with mode 0 and
						// previousState 3 and switches the canvas to screenState 6, even when no
						// save exists.
						GameCanvas.instance.infoScreen = new SaveManager();
						SaveManager.mode = 0;
						SaveManager.previousState = 3;
						GameCanvas.screenState = 6;
					} else {
						GameCanvas.screenState = 0;
					}
				} else if (menuLabels[selectedIndex].equals("游戏设置")) {
					state = 4;
				} else if (menuLabels[selectedIndex].equals("游戏帮助")) {
					loadTextPages();
					state = 3;
				} else if (menuLabels[selectedIndex].equals("关于我们")) {
					loadTextPages();
					state = 5;
				} else if (menuLabels[selectedIndex].equals(SiteConfig.addMenu)) {
					// The extra entry stops the main thread, asks the platform to open the site
					// link and then destroys the app; a failed request is only printed.
					Main.self.stopThread();

					try {
						Main.self.platformRequest(SiteConfig.addMenuLink);
					} catch (Exception e) {
						Exception ex = e;
						e.printStackTrace();
					}

					try {
						Main.self.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						MIDletStateChangeException ex = e;
						e.printStackTrace();
					}
				} else if (menuLabels[selectedIndex].equals("退出游戏")) {
					try {
						Main.self.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						MIDletStateChangeException ex = e;
						e.printStackTrace();
					}
				}
			}
		} else if (state == 3) {
			if (key == KeyCodes.KEY_BACK) {
				state = 2;
			} else if (key == Canvas.UP) {
				if (helpScroll < 0) {
					helpScroll += ResourceUtil.fontHeight;
				}
			} else if (key == Canvas.DOWN) {
				int i = 0;

				// Scrolling down stops once the text bottom fits above screen height minus 35.
				// With fontHeight 16, 20 lines and height 320, the scroll goes 0, -16, -32, -48,
				// -64 and then stops because 277 is not above 285.
				if (ResourceUtil.fontHeight
								+ 5
								+ ResourceUtil.fontHeight
								* helpLines.length
								+ helpScroll > GameCanvas.instance.screenHeight
						- 18 - 17) {
					helpScroll -= ResourceUtil.fontHeight;
				}
			}
		} else if (state == 5) {
			if (key == KeyCodes.KEY_BACK) {
				state = 2;
			} else if (key == Canvas.UP) {
				if (aboutScroll < 0) {
					aboutScroll += ResourceUtil.fontHeight;
				}
			} else if (key == Canvas.DOWN) {
				int i = 0;

				// Same rule as the help page, but with a 38 pixel bottom margin.
				if (ResourceUtil.fontHeight
								+ 5
								+ ResourceUtil.fontHeight
								* aboutLines.length
								+ aboutScroll > GameCanvas.instance.screenHeight
						- 15 - 23) {
					aboutScroll -= ResourceUtil.fontHeight;
				}
			}
		} else if (state == 4) {
			if (key == Canvas.FIRE) {
				// Passing false means that, with no MIDI loaded, turning music on plays the title
				// track.
				toggleMusic(false);
			} else if (key == KeyCodes.KEY_BACK) {
				state = 2;
			}
		}
	}

	private static void paintHelpBackground(Graphics graphics) {
		MainMenu.drawBackground(graphics);
	}

	/**
	 * Flips GameConfig.playMusic. Turning music on resumes a loaded MIDI if there is one.
	 * Otherwise it starts the title track when the argument is false, or the music for
	 * GameData.savedChapter when it is true and that entry is non-empty. Turning music off pauses
	 * playback.
	 */
	public static void toggleMusic(boolean on) {
		GameConfig.playMusic = !GameConfig.playMusic;

		if (GameConfig.playMusic) {
			if (Main.self.midi != null) {
				Main.self.playMusic();
			} else {
				if (!on) {
					Main.self.playMusic("/music/slamstart.mid", -1, 100);
					return;
				}

				// savedChapter is 1-based here, so chapter 1 reads sceneMusic[0].
				if (GameData.sceneMusic != null
						&& GameData.sceneMusic[GameData.savedChapter - 1] != null
						&& !GameData.sceneMusic[GameData.savedChapter - 1]
								.equals("")) {
					Main.self
							.playMusic(
									GameData.sceneMusic[GameData.savedChapter - 1],
									-1, 100);
				}
			}
		} else {
			Main.self.pauseMusic();
		}
	}
}
