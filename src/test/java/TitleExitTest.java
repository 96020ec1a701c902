import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Ends the MIDlet, so it has a class (and a host) of its own, as TitleQuitTest does. */
public class TitleExitTest {
	@Test
	public void moreGamesOpensItsLinkAndEnds() throws Exception {
		Play.toTitle();
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The opened link shows up only as printed text.
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			Play.choose("更多游戏");
			// Ending is not immediate; the wait lets it finish.
			Thread.sleep(500);
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString("UTF-8").contains("http://localhost/games"));
		assertFalse(GameCanvas.instance.threadStarted);
	}
}
