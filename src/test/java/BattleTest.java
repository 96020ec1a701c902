/*
 * Drives arena and battle events through Play by pressing keys on the live scene. It then checks
 * the outcome the event manager records, along with the rewards, costs and script step that
 * follow. Each test begins with Play.newGame and then sets the GameData statics it checks, because
 * those statics are shared by every test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	private static GameScene scene() {
		return GameCanvas.instance.battleScene;
	}

	/** Opens the arena's opponent list from its event. */
	private static void toArena() throws Exception {
		// Facing direction 1 at (200, 50) puts the hero before the arena event. Fire triggers it,
		// and readDialogue reads on until the opponent list is up as mode 7 with a tradeView.
		Play.place(200, 50, 1);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		assertEquals(7, scene().mode);
		assertNotNull(scene().tradeView);
	}

	@Test
	public void wonChallengePaysRewardsAndResumesTheScriptOnce() throws Exception {
		Play.newGame();
		// Zeroing bonusCount and setting 90 points makes the later checks exact: the win turns 90
		// points into level 2 with 20 left, and the challenge count into 5.
		GameData.bonusCount = 0;
		GameData.player.points = 90;
		int energy = GameData.currentHp, certificates = GameData.getBagItemCount(80);
		toArena();
		// Fire on the first opponent fights at once, so the outcome, rewards and the 30 energy
		// cost are all in place before the result dialog is closed.
		Play.key(KeyCodes.KEY_FIRE);
		assertTrue(GameCanvas.instance.dialogActive);
		assertEquals(1, scene().eventManager.battleOutcome);
		assertEquals(5, GameData.bonusCount);
		assertEquals(certificates + 1, GameData.getBagItemCount(80));
		assertEquals(energy - 30, GameData.currentHp);
		assertEquals(2, GameData.player.level);
		assertEquals(20, GameData.player.points);
		assertEquals(3, GameData.player.bonusPoints);
		assertEquals(1, scene().mode);
		assertEquals("parked on 挑战 until the result closes", 1, scene().eventManager.stepIndex);
		// Closing the result lets the script leave step 1, and four frames later it stands on step
		// 2 with the next popup.
		Play.key(KeyCodes.KEY_FIRE);
		Play.frames(4);
		assertEquals(2, scene().eventManager.stepIndex);
		assertTrue(scene().hasPopup);
		Play.readDialogue();
		assertFalse(scene().eventManager.executing);
	}

	@Test
	public void tooLittleChallengeValueIsRefusedAndSpendsNothing() throws Exception {
		Play.newGame();
		GameData.bonusCount = 0;
		int energy = GameData.currentHp;
		toArena();
		// The second opponent needs more challenge value than the zeroed count, so the refusal
		// note shows and neither energy nor count changes.
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("挑战值不够!", GameCanvas.instance.dialogBox.lines[0]);
		Play.noteGone();
		assertFalse(GameCanvas.instance.dialogActive);
		assertEquals(7, scene().mode);
		assertEquals("the note leaves the script parked", 1, scene().eventManager.stepIndex);
		assertEquals(energy, GameData.currentHp);
		assertEquals(0, GameData.bonusCount);
		// Backing out of the list returns to mode 1, and only then does the script move on to step
		// 2.
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(1, scene().mode);
		assertEquals(2, scene().eventManager.stepIndex);
	}

	@Test
	public void battleResultPicksTheWinningBranch() throws Exception {
		Play.newGame();
		int money = GameData.money;
		// Facing 1 at (280, 50) starts a battle event whose winning branch pays 20 money once the
		// result closes.
		Play.place(280, 50, 1);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		assertTrue(GameCanvas.instance.dialogActive);
		assertEquals(1, scene().eventManager.battleOutcome);
		Play.key(KeyCodes.KEY_FIRE);
		Play.frames(4);
		assertFalse(scene().eventManager.executing);
		assertEquals(money + 20, GameData.money);
	}

	@Test
	public void theStrongestSkillOfABranchWeighsItsStat() throws Exception {
		Play.newGame();
		// The rival is built from the first section between "player:" and "end" of the player
		// data, giving stats to undercut.
		MovingSprite rival = new MovingSprite(ResourceUtil.readLines(GameData.playerData, "player:", "end")[0]);
		// one point short of the rival in every stat, but with the strongest skill of each branch
		for (int i = 0; i <= 10; i++) GameData.player.baseStats[i] += rival.getValue(i) - GameData.player.getValue(i) - 1;
		// Ids 6, 12, … 54 give nine learned skills, so the asserted win rests on them while every
		// stat trails by one.
		for (int id = 6; id <= 54; id += 6) GameData.learnSkill(GameData.player, id);
		Play.place(280, 50, 1);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		assertEquals(1, scene().eventManager.battleOutcome);
	}
}
