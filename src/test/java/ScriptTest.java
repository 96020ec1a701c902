/*
 * Runs event scripts on the live scene. An event starts either when the hero walks into a trigger
 * or when the test hands the event manager a MapInfo it built. The tests check the scene mode,
 * popups, GameData changes and whether the script is still executing. Script rows are string
 * arrays whose first cell names the command, and a condition guards either the rest of its row or
 * the { } block that follows it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
	private static GameScene scene() {
		return GameCanvas.instance.battleScene;
	}

	/** Walks onto the mountain path and waits for scene 2's entry event. */
	private static void toSceneTwo() throws Exception {
		// Facing 3 at (450, 200) is on the path to scene 2. The wait ends when chapter 2 is
		// loaded, the scene is in play, no dialog is open and the entry popup is up.
		Play.place(450, 200, 3);
		Play.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return GameData.savedChapter == 2 && scene().state == 2 && !scene().dialogOpen && scene().hasPopup;
			}
		}, 3000);
	}

	@Test
	public void talkingToAnNpcFreezesItUntilTheChatEnds() throws Exception {
		Play.newGame();
		MovingSprite npc = (MovingSprite) scene().spriteLayer.findActor(2);
		// The NPC stands 10 below the hero facing up, and the hero faces down at her, so fire
		// starts her talk.
		npc.setPosition(200, 256);
		npc.setDirection(1);
		Play.place(200, 246, 0);
		Play.key(KeyCodes.KEY_FIRE);
		assertTrue(scene().eventManager.executing);
		// She is frozen as soon as the event starts and is freed only when the script ends.
		assertTrue(npc.frozen);
		Play.frames(6);
		assertTrue(scene().hasPopup);
		// Forty more frames let the popup finish opening so it reports active.
		Play.frames(40);
		assertTrue(scene().popup.active);
		Play.readDialogue();
		assertFalse(scene().eventManager.executing);
		assertFalse(npc.frozen);
	}

	@Test
	public void areaEventRunsChoiceBranchOnce() throws Exception {
		Play.newGame();
		int money = GameData.money;
		// Walking into the area at (360, 140) starts its event with no key press.
		Play.place(360, 140, 1);
		assertTrue(scene().eventManager.executing);
		Play.readDialogue();
		assertEquals(Popup.MODE_LIST, scene().popup.mode);
		// Down picks the second choice, the branch that gives 100 money, item 57, mode 10 and
		// skill 101.
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		assertFalse(scene().eventManager.executing);
		assertEquals(money + 100, GameData.money);
		assertEquals(1, GameData.getBagItemCount(57));
		assertEquals(10, GameData.mode);
		assertTrue(GameData.isSkillUnlocked(101));
		// Leaving the area and walking back in must not run the finished event again.
		Play.place(360, 200, 0);
		Play.place(360, 140, 1);
		assertFalse("a finished event does not run again", scene().eventManager.executing);
	}

	@Test
	public void conditionRowsPickTheirBlocks() throws Exception {
		Play.newGame();
		GameData.money = 100;
		GameData.currentHp = 50;
		GameData.bonusCount = 0;
		MapInfo e = new MapInfo();
		// Trace with 100 money. The first check (more than 50) holds, so its block takes 10
		// energy, while its nested check (under 50) fails and its block is skipped. The later
		// check (under 50) fails too, so that block is skipped. The unknown row is passed over,
		// and since event 999 has not happened only the +4 runs. Item 55 is held, so the rest of
		// its row adds 5 money.
		e.texts = new String[][] { { "判断金钱", "大于", "50" }, { "{" }, { "改变精力", "-10" },
				{ "判断金钱", "小于", "50" }, { "{" }, { "改变精力", "-20" }, { "}" }, { "}" },
				{ "判断金钱", "小于", "50" }, { "{" }, { "改变挑战值", "1" }, { "}" },
				{ "未知命令" }, { "已发生事件", "999" }, { "{" }, { "改变挑战值", "2" }, { "}" },
				{ "未发生事件", "999" }, { "{" }, { "改变挑战值", "4" }, { "}" },
				{ "有道具", "55", "改变金钱", "5" } };
		scene().eventManager.startEvent(e);
		// Four frames are enough to run every row, after which the script ends.
		Play.frames(4);
		assertFalse(scene().eventManager.executing);
		assertEquals("outer block ran, nested false block skipped", 40, GameData.currentHp);
		assertEquals("false blocks skipped, unknown row passed over", 4, GameData.bonusCount);
		assertEquals("a passed condition runs the rest of its row", 105, GameData.money);
	}

	@Test
	public void chapterCardShowsThenSkipsAndTheScriptGoesOn() throws Exception {
		Play.newGame();
		int energy = GameData.currentHp;
		// Facing 1 at (120, 50) holds an event that shows a chapter card, with mode 4 and a panel.
		Play.place(120, 50, 1);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(4, scene().mode);
		assertNotNull(scene().panel);
		Play.frames(10);
		// Back skips the card, and the script then carries on from the row after it.
		Play.key(KeyCodes.KEY_BACK);
		assertNull(scene().panel);
		assertEquals(1, scene().mode);
		Play.frames(4);
		assertFalse(scene().eventManager.executing);
		assertEquals("money 500 is under 550, then the row after the card", energy - 20 - 5, GameData.currentHp);
	}

	@Test
	public void sceneChangeWipesLoadsSceneTwoAndRunsItsAutoEvent() throws Exception {
		Play.newGame();
		toSceneTwo();
		assertEquals(2, GameData.savedChapter);
		// Scene 2 places the hero at (160, 300) and starts its automatic event, code 301.
		assertEquals(160, GameData.heroes[0].x);
		assertEquals(300, GameData.heroes[0].y);
		assertEquals(301, scene().eventManager.runningEvent.code);
		Play.readDialogue();
		assertFalse(scene().eventManager.executing);
	}

	@Test
	public void restEndsTheDayAndTheDateEventRuns() throws Exception {
		Play.newGame();
		// Low energy, a used potion and extra attack are set so that the rest's reset of each one
		// can be seen.
		GameData.currentHp = 10;
		GameData.usedToday = true;
		GameData.extraAttack = 20;
		int money = GameData.money;
		// Facing 0 at (60, 330) is the bed event; reading it through leaves the scene sleeping.
		Play.place(60, 330, 0);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		assertTrue(scene().sleeping);
		// Waits up to 400 frames for the next day's popup, the date event 201, which pays 50
		// money.
		Play.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return scene().hasPopup;
			}
		}, 400);
		assertEquals(14, scene().calendar.day);
		assertEquals(GameData.maxHp, GameData.currentHp);
		assertFalse(GameData.usedToday);
		assertEquals(0, GameData.extraAttack);
		assertEquals(201, scene().eventManager.runningEvent.code);
		Play.readDialogue();
		assertEquals(money + 50, GameData.money);
		MapInfo month = new MapInfo();
		// The test expects 30 days on from day 14 to land on day 14 of the next month.
		month.texts = new String[][] { { "改变天数", "0", "30" } };
		scene().eventManager.startEvent(month);
		Play.frames(2);
		assertEquals("a month later", 5, scene().calendar.month);
		assertEquals(14, scene().calendar.day);
	}

	@Test
	public void endingReturnsToTheTitle() throws Exception {
		Play.newGame();
		toSceneTwo();
		Play.readDialogue();
		// Facing 1 at (160, 60) in scene 2 starts the ending, which returns the canvas to the
		// title and drops the scene.
		Play.place(160, 60, 1);
		Play.readDialogue();
		Play.frames(4);
		assertEquals(3, GameCanvas.screenState);
		assertNull(GameCanvas.instance.battleScene);
	}

	@Test
	public void eventsWithNoScriptOrMissingChapterEndAndChapterTitleIsOptional() throws Exception {
		Play.newGame();
		// An empty MapInfo has no rows, and it must end within two frames.
		scene().eventManager.startEvent(new MapInfo());
		Play.frames(2);
		assertFalse("an event with no script ends", scene().eventManager.executing);
		MapInfo e = new MapInfo();
		// Chapter 99 is not in the chapter file, so 显示章节 is passed over and the money row still
		// runs.
		e.texts = new String[][] { { "显示章节", "99" }, { "改变金钱", "5" } };
		int money = GameData.money;
		scene().eventManager.startEvent(e);
		Play.frames(4);
		assertFalse("a chapter the file lacks is passed over", scene().eventManager.executing);
		assertEquals(1, scene().mode);
		assertEquals(money + 5, GameData.money);
		// With flagL set, loadChapter reports success for chapter 9 of the plain test file.
		// Clearing the flag in finally keeps it from reaching later tests.
		GameConfig.flagL = true;
		try {
			assertTrue(new Panel().loadChapter("/test/plain.txt", 9));
		} finally {
			GameConfig.flagL = false;
		}
	}
}
