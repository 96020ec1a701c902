/*
 * Saves a game through the settings menu and continues it from the title. It checks that money,
 * the bag, unlocked skills, the date, the hero's place, held equipment and shop stock come back as
 * they were, and how empty shop entries and a failed write are handled. The helpers walk the same
 * menus a player would: openSaveList from the scene, and openSlots and continueSlot from the
 * title. Play.start runs the emulator with an in-memory record store, so slots last only while
 * that emulator lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {
	/**
	 * 继续游戏 opens the slot list as screen 6 with SaveManager mode 0.
	 */
	private static void openSlots() throws Exception {
		Play.toTitle();
		Play.choose("继续游戏");
		assertEquals(6, GameCanvas.screenState);
		assertEquals(0, SaveManager.mode);
	}

	@Test
	public void savedGameContinuesFromTheTitleAsItWas() throws Exception {
		Play.newGame();
		GameScene s = GameCanvas.instance.battleScene;
		// Each value set here is one a fresh game would not hold, so matching it after continuing
		// shows it came from the slot.
		GameData.money = 777;
		GameData.changeBagItem(57, 2);
		GameData.unlockSkill(101);
		// A new game starts on day 13, since one rest makes it 14 in ScriptTest, so three days on
		// reads as day 16 after loading.
		s.calendar.addDays(3);
		GameData.heroes[0].setPosition(150, 150);
		GameData.heroes[0].setDirection(3);
		int equipNumber = GameData.equipsByType[1][0].number;
		// The first stock entry's number and price are kept to show that shop stock is saved, not
		// rebuilt on load.
		int stockNumber = GameData.equipShopItems[0].equips[0].number, stockPrice = GameData.equipShopItems[0].equips[0].totalPower;
		int skills = GameData.player.skillGroups[0].length;

		openSaveList();
		assertEquals(6, GameCanvas.screenState);
		assertNull(SaveManager.slotInfos[0]);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("保存成功", GameCanvas.instance.dialogBox.lines[0]);
		// Slot info entry 1 holds the level text; entry 0 is only checked to be present.
		assertEquals("LV 1", SaveManager.slotInfos[0][1]);
		assertNotNull(SaveManager.slotInfos[0][0]);
		Play.noteGone();
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(4, GameCanvas.screenState);
		// Up from 储存游戏 wraps to the last settings entry, 退出游戏.
		Play.key(KeyCodes.KEY_UP);
		Play.key(KeyCodes.KEY_FIRE); // 退出游戏
		assertEquals(3, GameCanvas.screenState);

		continueSlot(0);
		s = GameCanvas.instance.battleScene;
		assertEquals(1, GameData.savedChapter);
		assertEquals(777, GameData.money);
		assertEquals(2, GameData.getBagItemCount(57));
		assertTrue(GameData.isSkillUnlocked(101));
		assertEquals(16, s.calendar.day);
		assertEquals(150, GameData.heroes[0].x);
		assertEquals(150, GameData.heroes[0].y);
		assertEquals(3, GameData.heroes[0].direction);
		assertEquals(equipNumber, GameData.equipsByType[1][0].number);
		assertEquals(stockNumber, GameData.equipShopItems[0].equips[0].number);
		assertEquals(stockPrice, GameData.equipShopItems[0].equips[0].totalPower);
		assertEquals(skills, GameData.player.skillGroups[0].length);
	}

	@Test
	public void emptySlotSaysSo() throws Exception {
		Play.start();
		openSlots();
		// Two downs reach the third slot, which these tests never save to, so it reports 空记录 and
		// stays on screen 6.
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("空记录", GameCanvas.instance.dialogBox.lines[0]);
		assertEquals(6, GameCanvas.screenState);
		Play.noteGone();
		Play.key(KeyCodes.KEY_BACK);
		// Back from the slot list returns to the title, screen 3.
		assertEquals(3, GameCanvas.screenState);
	}

	/** From the scene: the menu's 设置, then 储存游戏, which lists the slots from the first. */
	private static void openSaveList() throws Exception {
		Play.key(KeyCodes.KEY_SELECT);
		// Five rights land on 设置 as the menu opens from the scene.
		for (int i = 0; i < 5; i++) Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE); // 设置
		Play.key(KeyCodes.KEY_FIRE); // 储存游戏
	}

	private static void saveInSlotTwo() throws Exception {
		openSaveList();
		Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
	}

	/**
	 * From the title: 继续游戏 on the slot with this index (the list keeps the slot last chosen, so
	 * it first goes to the top), until the scene is in play.
	 */
	private static void continueSlot(int slot) throws Exception {
		openSlots();
		// Pressing up once per record store name reaches the top from any slot the list kept.
		for (int i = 0; i < GameConfig.rmsNames.length; i++) Play.key(KeyCodes.KEY_UP);
		for (int i = 0; i < slot; i++) Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		// Continuing switches to screen 4 at once, while the scene may take up to 3000 frames to
		// reach state 2.
		assertEquals(4, GameCanvas.screenState);
		assertTrue(Play.until(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.instance.battleScene.state == 2;
			}
		}, 3000));
	}

	@Test
	public void emptyShopEntriesRoundTripAndAFailedSaveSaysSo() throws Exception {
		Play.newGame();
		ShopPanel shop = GameData.equipShopItems[0];
		int kept = shop.equips[1].number;
		shop.equips[0] = null;
		// A null shop ahead of the kept one, plus a null piece inside it, must both be written and
		// read back as null. The kept piece is then found at index 1 of shop 1.
		GameData.equipShopItems = new ShopPanel[] { null, shop };
		GameData.itemShopItems[0].equips = new Equipment[] { null };
		GameData.itemShopItems = new ShopPanel[] { null, GameData.itemShopItems[0] };
		GameData.money = 321;
		saveInSlotTwo();
		assertEquals("保存成功", GameCanvas.instance.dialogBox.lines[0]);
		continueSlot(1);
		assertNull(GameData.equipShopItems[0]);
		assertNull(GameData.equipShopItems[1].equips[0]);
		assertEquals(kept, GameData.equipShopItems[1].equips[1].number);
		assertNull(GameData.itemShopItems[0]);
		assertNull(GameData.itemShopItems[1].equips[0]);
		assertEquals(321, GameData.money);

		Play.newGame();
		String name = GameData.player.name;
		GameData.player.name = null; // the record cannot be written
		saveInSlotTwo();
		GameData.player.name = name;
		// A failed write shows 保存失败 and leaves the slot with no game, although it held the one
		// saved above. Continuing it therefore starts afresh with 500 money.
		assertEquals("保存失败", GameCanvas.instance.dialogBox.lines[0]);
		continueSlot(1);
		assertEquals("the slot holds no game, so play starts afresh", 500, GameData.money);
	}
}
