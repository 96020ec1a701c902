import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet once in MicroEmulator's Headless host and drives it as the phone would. */
public final class Play {
	/**
	 * Non-null only once the emulator has started, so it also marks start() as done.
	 */
	static Graphics g;

	/**
	 * Synchronized and run only once, because the MIDlet can be started only once per JVM.
	 */
	static synchronized void start() throws Exception {
		if (g != null) return;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Main" });
		// Waits at most 200 × 50 ms = 10 s for the canvas and the MIDlet to exist.
		for (int i = 0; i < 200 && (GameCanvas.instance == null || Main.self == null); i++) Thread.sleep(50);
		// An off-screen target the same size as the 240 × 320 device.
		g = Image.createImage(240, 320).getGraphics();
	}

	/** Paints n frames, as the device's repaint would. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			GameCanvas.instance.paint(g);
			Thread.sleep(5);
		}
	}

	static void key(int code) throws Exception {
		GameCanvas.instance.keyPressed(code);
		// A press is always followed by a release, so no key stays held between steps.
		GameCanvas.instance.keyReleased(code);
		frames(2);
	}

	/** On the title menu, moves to the entry with this label and confirms it. */
	static void choose(String label) throws Exception {
		TitleScreen t = GameCanvas.instance.optionMenu;
		while (!t.menuLabels[t.selectedIndex].equals(label)) key(KeyCodes.KEY_RIGHT);
		key(KeyCodes.KEY_FIRE);
	}

	/** Presses fire until the scene has no popup left (dialogue read to its end). */
	static void readDialogue() throws Exception {
		// Stops after 60 presses, or sooner when the scene is gone, for example after a return to
		// the title.
		for (int i = 0; i < 60 && GameCanvas.instance.battleScene != null && GameCanvas.instance.battleScene.hasPopup; i++) {
			frames(4);
			key(KeyCodes.KEY_FIRE);
		}
		frames(2);
	}

	/** Puts the hero at (x, y) facing dir, then paints so the scene reacts. */
	static void place(int x, int y, int dir) throws Exception {
		GameData.heroes[0].setPosition(x, y);
		GameData.heroes[0].setDirection(dir);
		frames(4);
	}

	/** Waits for a timed note to close. */
	static void noteGone() throws Exception {
		until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !GameCanvas.instance.dialogActive;
			}
		}, 500);
	}

	/** Paints until the condition holds or the frame budget runs out. */
	static boolean until(java.util.concurrent.Callable<Boolean> c, int max) throws Exception {
		for (int i = 0; i < max; i++) {
			if (c.call()) return true;
			frames(1);
		}
		// One more check after the last frame, so a condition met on that frame still counts.
		return c.call();
	}

	/** 开始游戏 from the title, then paints until scene 1 is in play with its name box gone. */
	static void newGame() throws Exception {
		toTitle();
		choose("开始游戏");
		until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				GameScene s = GameCanvas.instance.battleScene;
				return s != null && s.state == 2 && !s.dialogOpen && !s.hud.isRunning();
			}
		}, 3000);
	}

	/** From the music prompt to the title menu (TitleScreen state 2, done sliding). */
	static void toTitle() throws Exception {
		start();
		// Screen state 1 is the music prompt, which select answers.
		if (GameCanvas.screenState == 1) key(KeyCodes.KEY_SELECT);
		// Clears a dialog left open by an earlier test.
		if (GameCanvas.instance.dialogBox != null) GameCanvas.instance.dialogBox.hide(false);
		// States 4 (play) and 6 (save slots) both have to go back to the cover first.
		if (GameCanvas.screenState == 4 || GameCanvas.screenState == 6) {
			GameData.reset(); // as the menu's 退出游戏 does
			Main.self.returnCover();
		}
		// Brings a title submenu back to the menu itself.
		if (GameCanvas.instance.optionMenu != null && GameCanvas.instance.optionMenu.state > 2) GameCanvas.instance.optionMenu.state = 2;
		until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				TitleScreen t = GameCanvas.instance.optionMenu;
				return GameCanvas.screenState == 3 && t != null && t.state == 2 && !t.titleSliding;
			}
		}, 2000);
	}
}
