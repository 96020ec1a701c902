import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
	@Test
	public void newGameStartsLoadingAndCopyCheckBlocksIt() throws Exception {
		Play.toTitle();
		String[] listed = GameConfig.crackClasses;
		// With Sprite listed the copy check blocks new game: state 0 and no battle scene.
		GameConfig.crackClasses = new String[] { "NoSuchTool", "Sprite" };
		Play.choose("开始游戏");
		assertEquals(0, GameCanvas.screenState);
		assertNull(GameCanvas.instance.battleScene);
		// The blocked choice left state 0, so both the list and the title state must be restored
		// before trying again.
		GameConfig.crackClasses = listed;
		GameCanvas.screenState = 3;
		Play.choose("开始游戏");
		assertEquals(4, GameCanvas.screenState);
		assertNotNull(GameCanvas.instance.battleScene);
	}

	@Test
	public void settingsToggleMusic() throws Exception {
		Play.toTitle();
		Play.choose("游戏设置");
		TitleScreen t = GameCanvas.instance.optionMenu;
		assertEquals(4, t.state);
		boolean on = GameConfig.playMusic;
		// Each fire toggles music, so two presses restore the starting value.
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(!on, GameConfig.playMusic);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(on, GameConfig.playMusic);
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(2, t.state);
	}

	@Test
	public void helpScrollsAndAboutShowsSiteText() throws Exception {
		Play.toTitle();
		Play.choose("游戏帮助");
		TitleScreen t = GameCanvas.instance.optionMenu;
		assertEquals(3, t.state);
		assertEquals("【操作说明】", t.helpLines[0]);
		Play.key(KeyCodes.KEY_DOWN);
		// Down scrolls by a negative offset; up from there returns to exactly 0.
		assertTrue(t.helpScroll < 0);
		Play.key(KeyCodes.KEY_UP);
		assertEquals(0, t.helpScroll);
		Play.key(KeyCodes.KEY_BACK);
		Play.choose("关于我们");
		assertEquals(5, t.state);
		assertEquals("小镇工作室", t.aboutLines[0]);
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(2, t.state);
	}

	@Test
	public void pauseStopsMusicAndResumeReplaysIt() throws Exception {
		Play.toTitle();
		GameConfig.playMusic = true;
		Main.self.playMusic("/music/slamstart.mid", -1, 100);
		// Hiding drops the player and remembers state 3; showing replays the same path.
		GameCanvas.instance.hideNotify();
		assertNull(Main.self.midi);
		assertEquals(3, GameCanvas.savedScreenState);
		GameCanvas.instance.showNotify();
		assertNotNull(Main.self.midi);
		assertEquals("/music/slamstart.mid", Main.self.midiPath);
		// the models the code names wait on the pause screen for 5
		GameConfig.model = "N7370";
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		assertEquals(7, GameCanvas.screenState);
		assertNull(Main.self.midi);
		// hidden again while on the pause screen: 5 still returns to the title
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(3, GameCanvas.screenState);
		assertNotNull(Main.self.midi);
		// a tap on the pause screen resumes as 5 does
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		GameCanvas.instance.pointerPressed(120, 160);
		GameCanvas.instance.pointerReleased(120, 160);
		int tapped = GameCanvas.screenState;
		// leave no pause screen behind, so a failure here does not hang the tests after it
		GameCanvas.screenState = GameCanvas.savedScreenState;
		GameConfig.model = "PC";
		assertEquals(3, tapped);
		// the host resuming the MIDlet leaves the game loop running
		Main.self.pauseApp();
		assertTrue(GameCanvas.instance.paused);
		Main.self.startApp();
		// Resuming is not seen at once; the wait lets paused clear.
		Thread.sleep(300);
		assertFalse(GameCanvas.instance.paused);
		assertNotNull(Main.self.midi);
	}
}
