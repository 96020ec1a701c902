/*
 * Runs the game's canvas, with its single instance kept in the static instance field. A background
 * thread repaints at a fixed or capped rate. paint draws whichever screen screenState selects,
 * then an active dialog, debug figures and overlayText on top. Key and pointer events go to the
 * dialog while it is active, and otherwise to the object for the current screen; taps near
 * soft-key zones become KEY_SELECT or KEY_BACK. paint and game-scene key handling both synchronize
 * on the canvas. hideNotify and showNotify pause and restore the loop and music.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布类
 * 继承Canvas，负责游戏主循环、屏幕管理、对话框显示和用户输入处理
 */
public final class GameCanvas extends Canvas implements Runnable {
	// ==================== 屏幕状态常量 ====================
	public static final byte SCREEN_NONE = 0;      // 提示使用正版
	public static final byte SCREEN_LOGO = 1;      // 询问是否开启音乐
	public static final byte SCREEN_MENU = 2;
	public static final byte SCREEN_OPTION = 3;
	public static final byte SCREEN_GAME = 4;      // 游戏场景画面
	public static final byte SCREEN_INFO = 6;
	public static final byte SCREEN_PAUSE = 7;     // 中断后等待按键继续
	public static final byte SCREEN_CONFIRM = 8;   // 白色空屏

	// ==================== 实例引用 ====================
	/** 当前游戏画布实例（单例模式） */
	public static GameCanvas instance;

	// ==================== 帧管理 ====================
	/** 帧计数器，用于动画和动画循环 */
	public short frameCounter;

	// ==================== 线程控制 ====================
	private boolean running;         // 游戏循环是否运行中
	public boolean paused;          // 是否暂停
	public long frameStartMs;      // 帧开始时间（毫秒）
	public long renderEndMs;       // 帧渲染结束时间
	public long loopEndMs;         // 游戏循环结束时间
	public long fps;               // 实时FPS

	// ==================== 其他成员 ====================
	public short frameDelayMs;             // 目标帧延迟（毫秒）
	/** 游戏线程 */
	public Thread gameThread = null;
	/**
	 * Set when the thread starts and reset as run exits, so start does not create a second loop
	 * while one is alive.
	 */
	public boolean threadStarted;

	/** 当前屏幕状态 */
	public static byte screenState;
	/**
	 * Holds the screen to return to when FIRE is pressed on SCREEN_PAUSE.
	 */
	public static byte savedScreenState;    // 中断时保存的状态

	// ==================== 对话框相关 ====================
	public boolean dialogActive;   // 对话框是否激活
	public SplashScreen mainMenu;
	public TitleScreen optionMenu;
	public GameScene battleScene;
	public SaveManager infoScreen;
	public Dialog dialogBox;

	// ==================== 输入状态 ====================
	public int[] heldKeys;

	/**
	 * Holds the reported size, possibly corrected in the constructor; getWidth and getHeight
	 * return these values instead of the display's own.
	 */
	public short screenWidth;
	public short screenHeight;

	/** 随机数生成器 */
	public static Random random;

	/** 对话框选择状态 */
	private byte dialogChoice;
	/** 全局提示文字 */
	public static String overlayText;

	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		// Uses integer division: a configured fps of 20 gives 50 ms, and 30 gives 33 ms.
		this.frameDelayMs = (short)(1000 / GameConfig.fps);
		this.running = false;
		this.paused = false;
		if (random == null) random = new Random();

		this.screenWidth = (short)super.getWidth();
		this.screenHeight = (short)super.getHeight();

		// Known screens are normalised: a 128-wide display is treated as 160 high, and a 176-wide
		// one under 220 high as 208 high.
		if (this.screenWidth == 128) {
			this.screenHeight = 160;
		} else if (this.screenWidth == 176 && this.screenHeight < 220) {
			this.screenHeight = 208;
		}
	}

	public final int getWidth() { return this.screenWidth; }
	public final int getHeight() { return this.screenHeight; }

	public final void start() {
		this.running = true;
		// A thread is created only while none is recorded; running alone decides whether the loop
		// goes on.
		if (this.gameThread == null && !this.threadStarted) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
			this.threadStarted = true;
		}
	}

	public final void stop() { this.running = false; }

	public final void hideNotify() {
		this.paused = true;
		// Remembers the screen so that SCREEN_PAUSE can return to it after the next FIRE press.
		if (screenState != SCREEN_PAUSE) savedScreenState = screenState;
		Main.self.stopMusic();// 停止背景音乐
	}

	public final void showNotify() {
		this.paused = false;
		// On these models, when a track was playing, music is not resumed at once; the pause
		// screen is shown, and FIRE restarts the music.
		if ((GameConfig.model.equals("N7370")
				|| GameConfig.model.equals("E680"))
				&& Main.self.midiPath != null) {
			screenState = SCREEN_PAUSE;
		} else {
			Main.self.playMusic(Main.self.midiPath, Main.self.midiLoops, Main.self.midiVolume);
		}

		// 清空已持有的按键
		heldKeys = null;
	}

	/**
	 * Processes key-pressed events.
	 * Handles music toggle, dialog keys, debug toggles, and key forwarding to the active screen.
	 *
	 * @param keyCode the Java key code
	 */
	public final void keyPressed(int keyCode) {
		int gameKey = KeyCodes.toGameKey(keyCode);
		// heldKeys works as a set of game keys: a repeat press of a key already held is not added
		// twice, and keyReleased removes it.
		if (!ResourceUtil.containsInt(this.heldKeys, gameKey)) {
			this.heldKeys = ResourceUtil.appendInt(this.heldKeys, gameKey);
		}

		// 测试配置：debug模式和使用触屏
		if (GameConfig.allowDebug) {
			// When debug is allowed, * toggles the debug overlay and # toggles touch-screen use;
			// the key is still dispatched below.
			if (gameKey == '*') {
				GameConfig.debug = !GameConfig.debug;
			} else if (gameKey == '#') {
				GameConfig.useTouchScreen = !GameConfig.useTouchScreen;
			}
		}

		// 对话框激活时的按键处理
		if (instance.dialogActive && instance.dialogBox != null) {
			// FIRE first finishes a dialog that is still running; only a finished dialog in mode
			// 0 or 2 is then closed.
			if (gameKey == Canvas.FIRE) {
				if (!instance.dialogBox.isAtEnd()) {
					instance.dialogBox.scrollDown();
				} else if (dialogBox.mode == 0 || dialogBox.mode == 2) {
					instance.dialogBox.hide(true);
				}
			} else if (gameKey == KeyCodes.KEY_SELECT) {
				// KEY_SELECT and KEY_BACK act only in dialog mode 1, while UP and DOWN scroll in
				// any mode.
				if (dialogBox.mode == 1) confirmDialog();
			} else if (gameKey == KeyCodes.KEY_BACK) {
				if (dialogBox.mode == 1) cancelDialog();
			} else if (gameKey == Canvas.UP) {
				instance.dialogBox.scrollUp();
			} else if (gameKey == Canvas.DOWN) {
				instance.dialogBox.scrollDown();
			}
		} else {
			// 按当前屏幕状态分发键码
			ResourceUtil.resetScroll();
			switch (screenState) {
				case SCREEN_LOGO:
					// On the music prompt, any key leaves the prompt. FIRE or KEY_SELECT turns
					// music on and KEY_BACK turns it off. Any other key keeps the current setting,
					// and showLogo is called in every case.
					if (gameKey == Canvas.FIRE || gameKey == KeyCodes.KEY_SELECT) {
						GameConfig.playMusic = true;
					} else if (gameKey == KeyCodes.KEY_BACK) {
						GameConfig.playMusic = false;
					}
					Main.self.showLogo();
					break;
				case SCREEN_MENU:
					if (mainMenu != null) return;
					break;
				case SCREEN_GAME:
					// Locks the canvas so the scene does not change while paint is drawing it.
					synchronized (this) {
						if (battleScene != null) battleScene.handleKey(gameKey);
					}
					break;
				case SCREEN_OPTION:
					if (optionMenu != null) optionMenu.handleKey(gameKey);
					break;
				case SCREEN_INFO:
					// Keys go to the static SaveManager.handleKey, but only while an infoScreen
					// object exists.
					if (infoScreen != null) SaveManager.handleKey(gameKey);
					break;
				case SCREEN_PAUSE:
					if (gameKey == Canvas.FIRE) {
						// 恢复中断前的画面和音乐
						screenState = savedScreenState;
						Main.self.playMusic(Main.self.midiPath, Main.self.midiLoops, Main.self.midiVolume);
					}
					break;
			}
		}
	}

	/** Processes key-released events by updating the held key set. */
	public final void keyReleased(int keyCode) {
		int gameKey = KeyCodes.toGameKey(keyCode);
		// Releasing a key that is not in heldKeys leaves the set unchanged.
		if (ResourceUtil.containsInt(this.heldKeys, gameKey)) {
			this.heldKeys = ResourceUtil.removeInt(this.heldKeys, gameKey);
		}
	}

	public final void pointerPressed(int x, int y) {
		int direction = 0;
		// The bottom-corner soft-key zones are 60 by 32 pixels; on a 240x320 screen the right zone
		// is x over 180 and y over 288.
		if (x > instance.screenWidth - 60 && y > instance.screenHeight - 32) {
			direction = 2; // right
		} else if (x < 60 && y > instance.screenHeight - 32) {
			direction = 1; // left
		}

		// A second pair of buttons sits under a vertically centred panel. On a 240x320 screen,
		// baseX is 30, cy is 88 and cw is 180, so both buttons span y 201 to 233, the left one x
		// 30 to 90 and the right one x 150 to 210. A hit here overrides the corner result.
		int baseX = 30;
		if (instance.screenWidth < 240) baseX = 10;
		int cy = instance.screenHeight / 2 - 72;
		int cw = instance.screenWidth - baseX * 2;
		if (x >= baseX && x <= baseX + 60 && y >= cy + 145 - 32 && y <= cy + 145) {
			direction = 1;
		} else if (x >= baseX + cw - 60 && x <= baseX + cw && y >= cy + 145 - 32 && y <= cy + 145) {
			direction = 2;
		}

		// On special models the sides swap, matching paint, which draws the yes label on the right
		// for those models.
		if (GameConfig.specialModel) {
			if (direction == 2) direction = 1;
			else if (direction == 1) direction = 2;
		}

		// On the music prompt, a tap outside both zones leaves the setting unchanged but still
		// moves on to the logo.
		if (screenState == SCREEN_LOGO) {
			if (direction == 1) {
				GameConfig.playMusic = true;
			} else if (direction == 2) {
				GameConfig.playMusic = false;
			}
			Main.self.showLogo();
			return;
		}

		if (screenState == SCREEN_GAME) {
			if (battleScene != null) {
				// Every tap starts a selection at the tap point before any soft-key action is
				// sent.
				battleScene.beginSelection(x, y);
				if (direction == 1) {
					battleScene.handleKey(KeyCodes.KEY_SELECT);
					return;
				}
				if (direction == 2) {
					battleScene.handleKey(KeyCodes.KEY_BACK);
					return;
				}
			}
		} else if (screenState == SCREEN_OPTION) {
			if (optionMenu != null) {
				if (direction == 1) {
					optionMenu.handleKey(KeyCodes.KEY_SELECT);
					return;
				}
				if (direction == 2) {
					optionMenu.handleKey(KeyCodes.KEY_BACK);
					return;
				}
			}
		} else if (screenState == SCREEN_PAUSE) {
			// A tap anywhere on the pause screen acts like the FIRE key and resumes play.
			keyPressed(KeyCodes.KEY_FIRE);
			return;
		} else if (screenState == SCREEN_INFO) {
			if (infoScreen != null) {
				if (direction == 1) {
					SaveManager.handleKey(KeyCodes.KEY_SELECT);
					return;
				}
				if (direction == 2) {
					SaveManager.handleKey(KeyCodes.KEY_BACK);
					return;
				}
			}
		}
	}

	/**
	 * Drags and releases are used only by the game scene, continuing the selection begun in
	 * pointerPressed.
	 */
	public final void pointerDragged(int x, int y) {
		if (screenState == SCREEN_GAME && battleScene != null) {
			battleScene.dragSelection(x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		if (screenState == SCREEN_GAME && battleScene != null) {
			battleScene.endSelection(x, y);
		}
	}

	/**
	 * Main game loop — runs on a separate thread.
	 * Calls {@code repaint()} and {@code serviceRepaints()} each frame,
	 * then sleeps either a fixed 20 ms or until the configured frame delay has elapsed.
	 */
	public final void run() {
		while (this.running) {
			if (!this.paused) {
				this.frameStartMs = System.currentTimeMillis();
				this.repaint();
				this.serviceRepaints();
				this.renderEndMs = System.currentTimeMillis();

				// Without a frame limit, each frame is followed by a fixed 20 ms sleep whatever
				// the render time.
				if (!GameConfig.limitFrameRate) {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException err) {
						err.printStackTrace();
					}
				} else if (this.renderEndMs - this.frameStartMs < (long)this.frameDelayMs) {
					try {
						Thread.sleep((long)this.frameDelayMs - (this.renderEndMs - this.frameStartMs));
					} catch (InterruptedException err) {
						err.printStackTrace();
					}
				}

				this.loopEndMs = System.currentTimeMillis();
				// Guards against a zero elapsed time; a 50 ms loop gives 20, and any loop over
				// 1000 ms gives 0.
				if (this.loopEndMs > this.frameStartMs) {
					this.fps = 1000L / (this.loopEndMs - this.frameStartMs);
				}
			} else {
				try {
					// While paused, no frames are drawn and the flag is checked every 2 seconds.
					Thread.sleep(2000L);
				} catch (InterruptedException err) {
					err.printStackTrace();
				}
			}
		}
		this.threadStarted = false;
	}

	/**
	 * Shows a dialog.
	 *
	 * @param text   dialog text
	 * @param width  required width
	 * @param posStyle position style
	 */
	public final void showDialog(String text, int width, int posStyle) {
		// Always passes true as the dialog's option flag.
		showDialogOpt(text, width, posStyle, true);
	}

	/**
	 * Shows a dialog with an extra option flag.
	 *
	 * @param text   dialog text
	 * @param width  required width
	 * @param posStyle position style
	 * @param mode   option flag passed to the dialog
	 */
	public static void showDialogOpt(String text, int width, int posStyle, boolean mode) {
		// One Dialog object is created lazily and reused for every later dialog.
		if (GameCanvas.instance.dialogBox == null) {
			GameCanvas.instance.dialogBox = new Dialog();
		}
		GameCanvas.instance.dialogBox.show(text, width, posStyle, mode);
		// From now on, keyPressed sends keys to the dialog instead of the current screen.
		GameCanvas.instance.dialogActive = true;
	}

	/**
	 * Renders the current screen state to the display Graphics.
	 * Synchronized to avoid concurrent access with the game thread.
	 */
	public final void paint(Graphics g) {
		synchronized (this) {
			g.setFont(ResourceUtil.defaultFont);
			g.setClip(0, 0, instance.screenWidth, instance.screenHeight);

			switch (screenState) {
				case SCREEN_NONE:
					g.setColor(16777215);
					g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
					g.setColor(16711680);
					g.drawString("请使用正版", instance.screenWidth / 2, instance.screenHeight / 2, 33);
					g.drawString("并在手机上游戏", instance.screenWidth / 2, instance.screenHeight / 2 + ResourceUtil.fontHeight, 33);
					break;
				case SCREEN_LOGO:
					g.setColor(0);
					g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
					ResourceUtil.drawOutlinedString(g, "是否开启音乐？", instance.screenWidth / 2, instance.screenHeight / 2, 13200659, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
					g.setColor(16777215);
					// The yes and no labels swap sides on special models, matching the swapped
					// touch zones in pointerPressed.
					if (GameConfig.specialModel) {
						g.drawString("是", instance.screenWidth - 1, instance.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
						g.drawString("否", 1, instance.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
					} else {
						g.drawString("否", instance.screenWidth - 1, instance.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
						g.drawString("是", 1, instance.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
					}
					break;
				case SCREEN_MENU:
					if (mainMenu != null) mainMenu.paint(g);
					break;
				case SCREEN_GAME:
					if (battleScene != null) battleScene.paint(g);
					break;
				case SCREEN_OPTION:
					if (optionMenu != null) optionMenu.paint(g);
					break;
				case SCREEN_INFO:
					if (infoScreen != null) SaveManager.drawSlots(g);
					break;
				case SCREEN_PAUSE:
					g.setColor(0);
					g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
					g.setColor(16777215);
					g.drawString("按5键/确定键继续", instance.screenWidth >> 1, instance.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
					break;
				case SCREEN_CONFIRM:
					g.setColor(16777215);
					g.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
					break;
			}

			// 对话框绘制在其他内容之上
			if (dialogActive && instance.dialogBox != null && instance.dialogBox.active) {
				instance.dialogBox.paint(g);
			}

			// 调试信息绘制
			if (GameConfig.debug) {
				g.setColor(16711680);
				// The debug lines show free and total heap, plus the fps measured by run, stacked
				// above the bottom edge.
				g.drawString("内存:" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory(), 2, instance.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("FPS:" + instance.fps, 2, instance.screenHeight - ResourceUtil.fontHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			}
			// 绘制全局提示文字
			if (overlayText != null) {
				g.setColor(0);
				g.drawString(overlayText, 0, instance.screenHeight / 2, Graphics.LEFT | Graphics.TOP);
			}

			// 递增帧计数器，<短整型最大值防止溢出
			frameCounter++;
			// The counter rises to 32766 and then restarts at 0, so it never reaches
			// Short.MAX_VALUE or goes negative.
			if (frameCounter >= Short.MAX_VALUE) frameCounter = 0;
		}
	}

	/**
	 * 确认对话框（按确认键时调用）
	 */
	private void confirmDialog() {
		if (instance.dialogBox.isAtEnd()) {
			if (dialogChoice == 0) {
				return;
			} else if (dialogChoice == 1) {
				return;
			}
		} else {
			instance.dialogBox.scrollDown();
		}
	}
	/**
	 * 取消对话框（按取消键时调用）
	 */
	private void cancelDialog() {
		// When dialogChoice is 0 or 1, this closes the dialog with false, whereas the FIRE path
		// passes true.
		if (dialogChoice == 0) {
			// 关闭对话框
			instance.dialogBox.hide(false);
		}
		else if (dialogChoice == 1) {
			// 关闭对话框
			instance.dialogBox.hide(false);
		}
	}

}
