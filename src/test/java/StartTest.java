/*
 * Drives the game from launch through the opening prompt and logos to the title menu, checking the
 * screen state at each step and which menu label is selected as the arrow keys move it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void promptThenLogosThenTitleMenu() throws Exception {
		Play.start();
		assertEquals(1, GameCanvas.screenState);
		Play.key(KeyCodes.KEY_SELECT);
		// Confirming the first prompt with select leaves music switched on.
		assertTrue(GameConfig.playMusic);
		assertEquals(2, GameCanvas.screenState);
		Play.toTitle();
		assertEquals(3, GameCanvas.screenState);
		TitleScreen title = GameCanvas.instance.optionMenu;
		assertEquals(2, title.state);
		assertEquals("开始游戏", title.menuLabels[title.selectedIndex]);
		Play.key(KeyCodes.KEY_RIGHT);
		assertEquals("继续游戏", title.menuLabels[title.selectedIndex]);
		// Going left twice from 继续游戏 passes 开始游戏 and lands on 退出游戏.
		Play.key(KeyCodes.KEY_LEFT);
		Play.key(KeyCodes.KEY_LEFT);
		assertEquals("退出游戏", title.menuLabels[title.selectedIndex]);
	}
}
