/*
 * Plays the shop through its four views, buying and selling both equipment and items. After each
 * trade it checks money, held equipment and bag counts, and it checks the refusals for too little
 * money, a book already held and a sell quantity above what is owned. Each visit starts by talking
 * to the shopkeeper and ends through leave, which backs out to mode 1 and reads the farewell until
 * the script stops. The last test builds Equipment directly to see how its level reduction and
 * caps are rolled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
	/** Talks to the shopkeeper and picks the n-th shop view (0 buy equipment … 3 sell items). */
	private static ShopPanel open(int view) throws Exception {
		// Facing 0 at (300, 166) is the shopkeeper. Pressing down view + 1 times reaches the
		// wanted entry, so the list's first entry is not one of the views.
		Play.place(300, 166, 0);
		Play.key(KeyCodes.KEY_FIRE);
		Play.readDialogue();
		for (int i = 0; i <= view; i++) Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		Play.frames(4);
		// Mode 6 is the shop, and its panel is returned for the test to read.
		assertEquals(6, GameCanvas.instance.battleScene.mode);
		return GameCanvas.instance.battleScene.shopView;
	}

	private static void leave() throws Exception {
		Play.key(KeyCodes.KEY_BACK);
		assertEquals(1, GameCanvas.instance.battleScene.mode);
		Play.frames(4);
		assertTrue("the script goes on to the farewell", GameCanvas.instance.battleScene.hasPopup);
		Play.readDialogue();
		assertFalse(GameCanvas.instance.battleScene.eventManager.executing);
	}

	@Test
	public void buyAndSellEquipmentAndItems() throws Exception {
		Play.newGame();
		GameData.money = 5000;
		ShopPanel shop = open(0);
		Equipment piece = shop.equips[0];
		// Counts the pieces already held for that part, null counting as none, so the bought piece
		// is expected right after them.
		int heldOfPart = GameData.equipsByType[piece.partIndex] == null ? 0 : GameData.equipsByType[piece.partIndex].length;
		// The first fire picks the first piece and the second confirms; money drops by its
		// totalPower.
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(5000 - piece.totalPower, GameData.money);
		assertSame(piece, GameData.equipsByType[piece.partIndex][heldOfPart]);
		leave();

		int money = GameData.money;
		shop = open(1);
		Equipment sold = shop.sellEquips[0];
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(money + sold.sellPrice, GameData.money);
		// The sold piece must be gone from all five parts.
		for (int p = 0; p < 5; p++)
			for (int i = 0; GameData.equipsByType[p] != null && i < GameData.equipsByType[p].length; i++)
				assertNotSame(sold, GameData.equipsByType[p][i]);
		leave();

		money = GameData.money;
		int potions = GameData.getBagItemCount(55);
		open(2);
		Play.key(KeyCodes.KEY_FIRE);
		// Two rights set a quantity of 2 at 50 money each.
		Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(potions + 2, GameData.getBagItemCount(55));
		assertEquals(money - 2 * 50, GameData.money);
		leave();

		money = GameData.money;
		shop = open(3);
		int id = shop.sellItemIds[0], count = GameData.getBagItemCount(id);
		// Items sell for a quarter of column 6 of their table row, using integer division.
		int quarter = Integer.parseInt(GameData.itemTable[id - 1][6]) / 4;
		Play.key(KeyCodes.KEY_FIRE);
		// Two more rights than the owned count are pressed, but the quantity stops at the owned
		// count, so every one of them is sold.
		for (int i = 0; i < count + 2; i++) Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("no more than the count owned", money + count * quarter, GameData.money);
		assertEquals(0, GameData.getBagItemCount(id));
		leave();
	}

	@Test
	public void tooLittleMoneyAndKnownBooksAreRefused() throws Exception {
		Play.newGame();
		GameData.money = 10;
		ShopPanel shop = open(0);
		int held = GameData.equipsByType[shop.equips[0].partIndex] == null ? 0 : GameData.equipsByType[shop.equips[0].partIndex].length;
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_FIRE);
		// With only 10 money the first piece is refused, so money and the held pieces stay as they
		// were.
		assertEquals(10, GameData.money);
		assertEquals(held, GameData.equipsByType[shop.equips[0].partIndex] == null ? 0 : GameData.equipsByType[shop.equips[0].partIndex].length);
		leave();

		GameData.money = 120;
		shop = open(2);
		Play.key(KeyCodes.KEY_FIRE);
		// Five rights ask for 5 potions at 50, but 120 covers only 2, which leaves 20.
		for (int i = 0; i < 5; i++) Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals("the quantity is capped by the money", 20, GameData.money);
		// item 2 is a skill book already in the bag
		for (int i = 0; i < 6; i++) Play.key(KeyCodes.KEY_DOWN);
		// Six downs reach list entry 6, book item 2.
		assertEquals(2, shop.itemIds[6]);
		GameData.money = 1000;
		int books = GameData.getBagItemCount(2);
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		// Buying a book already in the bag is refused, so both the count and the money stay
		// unchanged.
		assertEquals(books, GameData.getBagItemCount(2));
		assertEquals(1000, GameData.money);
		leave();
	}

	@Test
	public void sellingOffTheLastListedItemKeepsTheCursorOnTheList() throws Exception {
		Play.newGame();
		ShopPanel shop = open(3);
		// The last listed item is sold out in full.
		int last = shop.sellItemIds.length - 1, id = shop.sellItemIds[last], count = GameData.getBagItemCount(id);
		for (int i = 0; i < last; i++) Play.key(KeyCodes.KEY_DOWN);
		Play.key(KeyCodes.KEY_FIRE);
		for (int i = 0; i < count; i++) Play.key(KeyCodes.KEY_RIGHT);
		Play.key(KeyCodes.KEY_FIRE);
		assertEquals(0, GameData.getBagItemCount(id));
		// The list loses that entry, so its length becomes last. The following fire and back still
		// work on the shortened list before leaving.
		assertEquals(last, shop.sellItemIds.length);
		Play.key(KeyCodes.KEY_FIRE);
		Play.key(KeyCodes.KEY_BACK);
		leave();
	}

	@Test
	public void equipmentRollsEachBonusOnItsOwn() throws Exception {
		Play.start();
		assertEquals("a certain level reduction stays on the piece", 1, new Equipment(1, 0, 100).enhanceLevel);
		// stamina and burst caps both at 30 + 20 percent: each comes without the other at times
		int burstOnly = 0;
		// Two hundred rolls are made, and at least one must give a burst cap with no stamina cap.
		for (int i = 0; i < 200; i++) {
			Equipment e = new Equipment(1, -1, 20);
			if (e.staminaCap == 0 && e.burstCap != 0) burstOnly++;
		}
		assertTrue(burstOnly > 0);
	}
}
