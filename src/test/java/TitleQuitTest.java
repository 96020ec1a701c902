/*
 * Choosing quit on the title menu must stop the game thread shortly after.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleQuitTest {
	@Test
	public void quitEndsTheMidlet() throws Exception {
		Play.toTitle();
		Play.choose("退出游戏");
		Thread.sleep(300);
		assertFalse(GameCanvas.instance.threadStarted);
	}
}
