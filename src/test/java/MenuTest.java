/*
 * Opens each page of the side menu with key presses and checks what the page shows or changes in
 * GameData: status values over the stat layers, once-a-day potions and skill books, equipping and
 * the level check, skill branches, and the settings actions. The page helper presses left five
 * times to reach the first page, then right k times.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	/** Opens the side menu from the scene and enters page k of 状态, 道具, 装备, 技能, 设置. */
	private static MainMenu page(int k) throws Exception {
		// Select opens the side menu on the scene, which the scene reports as mode 3.
		Play.key(KeyCodes.KEY_SELECT);
		MainMenu menu = GameCanvas.instance.battleScene.sideMenu;
		assertEquals(3, GameCanvas.instance.battleScene.mode);
		for (int i = 0; i < 5; i++) Play.key(KeyCodes.KEY_LEFT);
		for (int i = 0; i < k; i++) Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		// Four frames let the chosen page finish opening before its state is read.
		Play.frames(4);
		return menu;
	}

	@Test
	public void statusShowsStatsOverAllLayers() throws Exception {
		Play.newGame();
		short base = GameData.player.getValue(2);
		// Adding 7 to the temp layer and 3 to the extra layer makes the expected entry base + 10.
		// The status list must therefore add both layers on top of the value read before.
		GameData.player.tempStats[2] += 7;
		GameData.player.extraStats[2] += 3;
		MainMenu menu = page(0);
		assertEquals(1, menu.state);
		assertEquals("突破", menu.skillMenu.items[0].text);
		assertEquals(base + 10, menu.skillMenu.items[0].count);
		// Entry 9 of the status list shows the player's hp field.
		assertEquals(GameData.player.hp, menu.skillMenu.items[9].count);
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(0, menu.state);
	}

	@Test
	public void potionWorksOnceADayAndBookTeachesItsSkill() throws Exception {
		Play.newGame();
		// Energy starts at 50 so the potion's gain is seen in full, ending at 80.
		GameData.currentHp = 50;
		MainMenu menu = page(1);
		assertEquals(2, menu.state);
		Play.key(KeyCodes.KEY_FIRE); // 药品
		Play.key(KeyCodes.KEY_FIRE); // the first potion
		Play.key(KeyCodes.KEY_FIRE); // 使用
		assertEquals(80, GameData.currentHp);
		assertTrue(GameData.usedToday);
		assertEquals(2, GameData.getBagItemCount(55));
		// A second use on the same day is refused with a note, and the bag count stays at 2.
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("一天只能使用一次!", GameCanvas.instance.dialogBox.lines[0]);
		assertEquals(2, GameData.getBagItemCount(55));
		Play.noteGone();
		Play.key(KeyCodes.KEY_BACK);
		// Back returns to the item categories and down moves to the book list; before the book is
		// used the player has no frame 2.
		Play.key(KeyCodes.KEY_DOWN); // 书籍
		assertNull(GameData.player.findFrame(2));
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		// Using book item 2 teaches frame 2 and uses up the only book.
		assertNotNull(GameData.player.findFrame(2));
		assertEquals(0, GameData.getBagItemCount(2));
	}

	@Test
	public void equipAndUnequipChangeTheStats() throws Exception {
		Play.newGame();
		// The first held piece of part 0 is the one equipped; its bonusType and bonusValue give
		// the expected stat change.
		Equipment band = GameData.equipsByType[0][0];
		short before = GameData.player.getValue(band.bonusType);
		MainMenu menu = page(2);
		assertEquals(3, menu.state);
		Play.key(KeyCodes.KEY_FIRE); // 头带
		Play.key(KeyCodes.KEY_FIRE); // the band
		Play.key(KeyCodes.KEY_FIRE); // 装备
		assertSame(band, GameData.equippedItems[0]);
		assertEquals(before + band.bonusValue, GameData.player.getValue(band.bonusType));
		assertEquals("卸下", menu.equipMenu.items[0].text);
		Play.key(KeyCodes.KEY_FIRE); // 卸下
		assertNull(GameData.equippedItems[0]);
		assertEquals(before, GameData.player.getValue(band.bonusType));
		// a piece above the player's level is refused; its rolled reduction is taken off so its
		// wear level is its table level 2 on every run
		GameData.equipsByType[1][0].enhanceLevel = 0;
		Play.key(KeyCodes.KEY_BACK);
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		// Part 1's first piece stays unequipped, and the note gives the reason.
		assertNull(GameData.equippedItems[1]);
		assertEquals("你的等级不够", GameCanvas.instance.dialogBox.lines[0]);
	}

	@Test
	public void skillsShowBranchesWithCostsAndDescription() throws Exception {
		Play.newGame();
		MainMenu menu = page(3);
		assertEquals(4, menu.state);
		Play.key(KeyCodes.KEY_FIRE);
		Play.frames(4);
		// The skill page opens the first branch, whose first entry's name, attack and defense
		// costs and title are read from the player's skill groups.
		LevelStats first = GameData.player.skillGroups[0][0];
		assertEquals("传球入门", first.name);
		assertEquals(2, first.attack);
		assertEquals(3, first.defense);
		assertEquals("传球系第1招", first.title);
		Play.key(KeyCodes.KEY_BACK);
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		Play.frames(4);
		assertEquals("突破入门", GameData.player.skillGroups[1][0].name);
	}

	@Test
	public void settingsSaveMusicStaffAndQuit() throws Exception {
		Play.newGame();
		MainMenu menu = page(4);
		assertEquals(6, menu.state);
		Play.key(KeyCodes.KEY_FIRE); // 储存游戏
		// 储存游戏 switches the canvas to screen 6, the save list, and back returns to screen 4 with
		// the scene.
		assertEquals(6, GameCanvas.screenState);
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(4, GameCanvas.screenState);
		boolean music = GameConfig.playMusic;
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE); // 音乐开关
		assertEquals(!music, GameConfig.playMusic);
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE); // 制作人员
		assertEquals(8, menu.state);
		Play.frames(4);
		assertEquals("【制作人员】", menu.staffLines[0]);
		Play.key(KeyCodes.KEY_BACK);
		Play.key(KeyCodes.KEY_DOWN);
		// 退出游戏 goes to screen 3, the title, and drops the scene.
		Play.key(KeyCodes.KEY_FIRE); // 退出游戏
		assertEquals(3, GameCanvas.screenState);
		assertNull(GameCanvas.instance.battleScene);
	}
}
