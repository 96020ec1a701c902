/*
 * Runs a shop screen where the player buys or sells equipment or bag items for GameData.money. The
 * three-argument-plus-class constructor fills equips by random draws from class-split pools in the
 * equipment shop data. The three-argument constructor reads a fixed item ID list. open() builds
 * the sell lists from the player's inventory, sizes the layout for the screen type, and switches
 * battleScene into mode 6, saving the old mode for leave(). Each frame paint() draws the entry at
 * scrollTop + cursorOffset in whichever list mode and category pick. onKeyPressed() opens a
 * confirm or quantity dialog, and dialogKeyPressed() applies the trade.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShopPanel {

	/**
	 * Taken when the panel is built; layoutForType() reads the current font height again.
	 */
	private byte fontHeight = (byte)ResourceUtil.fontHeight;
	/**
	 * After layoutForType() this is at least 22, so each row is tall enough for the 21-pixel
	 * icons.
	 */
	private byte rowHeight = (byte)ResourceUtil.fontHeight;
	/**
	 * Height of the top title bar. On the smaller screen types it also becomes panelY, so the
	 * money bar sits right under the title.
	 */
	private byte headerY = (byte)(ResourceUtil.fontHeight + 6);
	/**
	 * These coordinates are the large-screen layout. The device-model and default branches of
	 * layoutForType() leave them unchanged, and the screen-type branches overwrite them.
	 */
	private short panelX = 118;
	private short panelY = 27;
	private short listX = 6;
	private short listY = 51;
	private short listWidth = 212;
	private byte iconOffset = 0;
	private short scrollBarX = 218;
	private short scrollBarY = 51;
	private short infoX = 6;
	private short infoWidth = 228;
	/**
	 * Used as the height of the price bar under the list, not as a y coordinate.
	 */
	private short infoY = (short)(ResourceUtil.fontHeight + 6);
	private short detailX = 6;
	private short detailWidth = 228;

	/**
	 * 1-based shop number. Each shop uses three table rows, and its data is in row (shopType - 1)
	 * * 3 + 2.
	 */
	public byte shopType;
	public byte kind;
	public byte category; // 0=equipment, 1=item
	public byte playerClass; // player class
	public Equipment[] equips; // equipment list when category=0
	public short[] itemIds; // item ID list when category=1
	/**
	 * Row i belongs to sellEquips[i]. Element [0] is the equipsByType index it came from, and
	 * element [1] is its position in that array, which a sale removes.
	 */
	public short[][] equipIndexes; // [partIndex, slotIndex] for removing sold equipment
	public Equipment[] sellEquips; // player's sellable equipment list
	public short[] sellItemIds; // player's sellable item IDs

	public byte mode; // 0=buy, 1=sell
	/**
	 * After each LEFT or RIGHT change, totalPrice equals unitPrice * quantity. For equipment it is
	 * just unitPrice.
	 */
	private int unitPrice, totalPrice;
	/**
	 * The list box is visibleRows * rowHeight + 12 pixels tall. layoutForType() recomputes this
	 * value.
	 */
	private byte visibleRows = 4; // number of visible rows for equipment/item list
	/**
	 * In the default layouts, item shops set this to 2. It lengthens the list and shortens the
	 * detail box by the same number of rows.
	 */
	private byte extraRows = 0; // extra rows for item lists
	/**
	 * The selected entry is always scrollTop + cursorOffset. cursorOffset stays within
	 * 0..visibleRows-1.
	 */
	private byte scrollTop = 0; // top index of visible list window
	private byte cursorOffset = 0; // cursor position within visible window
	/**
	 * Sizes the detail box: (maxRows - extraRows) * fontHeight + 12 pixels.
	 */
	private byte maxRows = 6; // maximum list rows
	/**
	 * Limited to 0..99 when buying and to 0..owned count when selling.
	 */
	private byte quantity; // selected quantity for items
	private byte savedMode; // previous scene mode to restore on exit

	private Image arrowImage; // arrow image for quantity selector
	private Image numberImage; // digit image for numbers
	public Dialog dialog;
	private boolean showIcons = true;
	public DataTable textArea = null;
	public boolean dirty = false;
	/**
	 * While true, every key goes to dialogKeyPressed() and the back button is hidden.
	 */
	private boolean dialogOpen = false;
	/**
	 * Type 3 is a yes/no confirm for equipment and type 4 is the quantity chooser for items. Other
	 * types only show text, and FIRE closes them.
	 */
	private byte dialogType;

	public ShopPanel() {}

	/**
	 * Builds an equipment shop. Each goodsData row holds a class byte at [0], a pool category at
	 * [1], and equipment indexes from [2] on. Categories 1 and 2 are split into own-class and
	 * other-class pools by comparing the class byte with playerClass.
	 */
	public ShopPanel(int shopIndex, int category, int kind, int playerClass) {
		this.shopType = (byte)shopIndex;
		this.category = (byte)category;
		this.kind = 2;
		this.playerClass = (byte)playerClass;
		// On the listed device models the equipment table is not loaded here.
		if (!GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("V600")) {
			GameData.loadEquips();
		}
		GameData.loadEquipShop();
		// Both tables are read from the same loaded shop data, each between its start marker and
		// "end".
		byte[][] goodsData = ResourceUtil.readByteRows(GameData.equipShopData, "goodsData:", "end", null);
		String[][] shopData = ResourceUtil.readStringRowsSplit(GameData.equipShopData, "equipShop:", "end", null, "\t");
		byte[] anyClassPool = null, otherClassPool1 = null, otherClassPool2 = null, ownClassPool1 = null, ownClassPool2 = null;
		byte len = (byte)goodsData.length;
		for(int i = 0; i < len; i++) {
			// Category 0 rows go into one pool whatever their class byte.
			if(goodsData[i][1] == 0) {
				for(int j = 2; j < goodsData[i].length; j++)
					anyClassPool = ResourceUtil.appendByte(anyClassPool, goodsData[i][j]);
			} else if(goodsData[i][1] == 1) {
				for(int j = 2; j < goodsData[i].length; j++)
					if(playerClass == goodsData[i][0])
						ownClassPool1 = ResourceUtil.appendByte(ownClassPool1, goodsData[i][j]);
					else
						otherClassPool1 = ResourceUtil.appendByte(otherClassPool1, goodsData[i][j]);
			} else if(goodsData[i][1] == 2) {
				for(int j = 2; j < goodsData[i].length; j++)
					if(playerClass == goodsData[i][0])
						ownClassPool2 = ResourceUtil.appendByte(ownClassPool2, goodsData[i][j]);
					else
						otherClassPool2 = ResourceUtil.appendByte(otherClassPool2, goodsData[i][j]);
			}
		}
		// Columns 3, 4 and 5 describe lists A, B and C, each as comma-separated bytes: [0] is how
		// many to generate, [1] is a selector, and [2] is a percent chance. Shop 2, for example,
		// reads row 5.
		String[] shopRow = shopData[(shopIndex - 1) * 3 + 2];
		byte[] countA = ResourceUtil.splitBytes(shopRow[3], ",");
		byte[] countB = ResourceUtil.splitBytes(shopRow[4], ",");
		byte[] countC = ResourceUtil.splitBytes(shopRow[5], ",");
		int countALen = countA[0];
		int countBLen = countB[0];
		int countCLen = countC[0];
		// List A generates only when its second value is negative. It draws uniformly from the
		// class-independent anyClassPool. If that is null while countA[0] > 0, this fails.
		if(countALen > 0 && countA[1] < 0)
			for(int i = 0; i < countALen; i++) {
				short eqIndex = (short)anyClassPool[GameData.randomRange(GameCanvas.random, 0, anyClassPool.length - 1)];
				Equipment e = new Equipment(eqIndex, -1, 5);
				equips = GameData.appendEquip(equips, e);
			}
		// List B is generated only when its selector is in 0..4.
		if(countBLen > 0 && countB[1] >= 0 && countB[1] < 5)
			for(int i = 0; i < countBLen; i++) {
				// class-specific goods with a percentage chance
				int roll = GameData.randomRange(GameCanvas.random, 0, 100);
				// A roll of 0 always falls to the general pool. So with countB[2] = 30, values
				// 1..30 choose the class pool ownClassPool1, which is 30 of the 101 possible values.
				if(roll != 0 && roll <= countB[2]) {
					// ownClassPool1 holds only rows whose class byte matches playerClass. If no such row
					// exists, ownClassPool1 stays null and this dereference fails.
					short eqIndex = (short)ownClassPool1[GameData.randomRange(GameCanvas.random, 0, ownClassPool1.length - 1)];
					Equipment e = new Equipment(eqIndex, -1, 0);
					equips = GameData.appendEquip(equips, e);
				} else {
					// A miss draws from category-1 rows whose class byte differs from playerClass.
					short eqIndex = (short)otherClassPool1[GameData.randomRange(GameCanvas.random, 0, otherClassPool1.length - 1)];
					Equipment e = new Equipment(eqIndex, -1, 0);
					equips = GameData.appendEquip(equips, e);
				}
			}
		// List C follows the same rule as list B, using the category-2 pools ownClassPool2 and otherClassPool2.
		if(countCLen > 0 && countC[1] >= 0 && countC[1] < 5)
			for(int i = 0; i < countCLen; i++) {
				int roll = GameData.randomRange(GameCanvas.random, 0, 100);
				if(roll != 0 && roll <= countC[2]) {
					short eqIndex = (short)ownClassPool2[GameData.randomRange(GameCanvas.random, 0, ownClassPool2.length - 1)];
					Equipment e = new Equipment(eqIndex, -1, 0);
					equips = GameData.appendEquip(equips, e);
				} else {
					short eqIndex = (short)otherClassPool2[GameData.randomRange(GameCanvas.random, 0, otherClassPool2.length - 1)];
					Equipment e = new Equipment(eqIndex, -1, 0);
					equips = GameData.appendEquip(equips, e);
				}
			}
	}

	/**
	 * Builds an item shop. Column 2 of the shop's row is a comma list of 1-based item IDs, and
	 * every lookup into itemTable subtracts 1.
	 */
	public ShopPanel(int shopIndex, int category, int kind) {
		this.shopType = (byte)shopIndex;
		this.category = (byte)category;
		this.kind = 2;
		GameData.loadItemShop();
		String[] itemShopRow = GameData.itemShopTable[(shopIndex - 1) * 3 + 2];
		itemIds = ResourceUtil.splitShorts(itemShopRow[2], ",");
	}

	public final void open() {
		// The sell lists are rebuilt before the layout so the first paint sees the current
		// inventory. The cursor and the trade values then start from zero.
		rebuildLists();
		layoutForType();
		scrollTop = 0;
		cursorOffset = 0;
		quantity = 0;
		unitPrice = 0;
		totalPrice = 0;
		if (numberImage == null) {
			// Loaded once and kept, since paint() and paintDialog() draw every number with it.
			numberImage = ResourceCache.getImage("/gf/normalNumber.png", 1);
		}
		// Saved before mode 6 is set so that leave() can put the scene back.
		savedMode = GameCanvas.instance.battleScene.mode;
		GameCanvas.instance.battleScene.mode = 6;
	}

	/**
	 * Chooses coordinates and row counts. Screen types 1 to 6 and 7 to 9 set their own geometry,
	 * and other screens keep the field defaults and only set row counts per device model.
	 */
	private void layoutForType() {
		fontHeight = (byte)ResourceUtil.fontHeight;
		// For example, a 16-pixel font gives 22-pixel rows and a 24-pixel font gives 24-pixel
		// rows.
		rowHeight = fontHeight >= 22 ? fontHeight : 22;
		if (GameConfig.screenType == 3 || GameConfig.screenType == 4 || GameConfig.screenType == 5 || GameConfig.screenType == 6 || GameConfig.screenType == 1) {
			panelX = 54;
			panelY = headerY;
			listX = 6;
			listY = (short)(panelY + 24);
			listWidth = 148;
			iconOffset = (byte)-3;
			scrollBarX = 154;
			scrollBarY = listY;
			infoX = 6;
			detailX = 6;
			infoWidth = 164;
			detailWidth = 164;
			maxRows = 4;
			if (GameConfig.model.equals("E398") || GameConfig.model.equals("V600") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1")) {
				maxRows = 2;
			}
			// extraRows is only changed in the last three branches, so on these screens it is
			// still 0 and the list shows 2 rows.
			visibleRows = (byte)(2 + extraRows);
		} else if (GameConfig.screenType == 2) {
			panelX = 54;
			panelY = headerY;
			listX = 6;
			listY = (short)(panelY + 24);
			listWidth = 180;
			iconOffset = (byte)-3;
			scrollBarX = 186;
			scrollBarY = listY;
			infoX = 6;
			detailX = 6;
			infoWidth = 196;
			detailWidth = 196;
			maxRows = 3;
			visibleRows = (byte)(2 + extraRows);
		} else if (GameConfig.screenType == 7 || GameConfig.screenType == 8 || GameConfig.screenType == 9) {
			panelX = 6;
			panelY = headerY;
			listX = 6;
			listY = (short)(panelY + 24);
			listWidth = 100;
			iconOffset = (byte)-3;
			scrollBarX = 106;
			scrollBarY = listY;
			infoX = 6;
			detailX = 6;
			infoWidth = 116;
			detailWidth = 116;
			maxRows = 2;
			if (GameConfig.screenType == 8 || GameConfig.screenType == 9) {
				maxRows = 1;
			}
			// The list shows 1 row here, and icons are turned off so names can use the narrow
			// 100-pixel list.
			visibleRows = (byte)(1 + extraRows);
			showIcons = false;
		} else if (GameConfig.model.equals("MX6") || GameConfig.model.equals("S1")) {
			maxRows = 4;
			if (category == 1) {
				// Item shops move two rows from the detail box to the list. With maxRows 6 the
				// list shows 5 rows and the detail box 4.
				extraRows = 2;
			}
			visibleRows = (byte)(3 + extraRows);
		} else if (GameConfig.model.equals("V8")) {
			maxRows = 4;
			if (category == 1) {
				extraRows = 2;
			}
			visibleRows = (byte)(3 + extraRows);
		} else {
			maxRows = 6;
			if (category == 1) {
				extraRows = 2;
			}
			visibleRows = (byte)(3 + extraRows);
		}
	}

	/**
	 * Acts only in sell mode; the buy lists are fixed by the constructor. Equipment is flattened
	 * from equipsByType with a matching index pair. For example, three pieces in equipsByType[2]
	 * give pairs [2,0], [2,1] and [2,2].
	 */
	private void rebuildLists() {
		if (mode == 1 && category == 0) {
			sellEquips = null;
			equipIndexes = (short[][])null;
			if (GameData.equipsByType != null) {
				for (int p = 0; p < GameData.equipsByType.length; p++) {
					if (GameData.equipsByType[p] != null) {
						for (int s = 0; s < GameData.equipsByType[p].length; s++) {
							sellEquips = GameData.appendEquip(sellEquips, GameData.equipsByType[p][s]);
							short[] idx = new short[]{(short)p, (short)s};
							equipIndexes = ResourceUtil.appendShortRow(equipIndexes, idx);
						}
					}
				}
			}
		} else if (mode == 1 && category == 1) {
			sellItemIds = null;
			if (GameData.bagItems != null) {
				for (int r = 0; r < GameData.bagItems.length; r++) {
					if (GameData.bagItems[r] != null) {
						// Each bag row is read as pairs, and the value at each even position is
						// taken as an item ID. An odd trailing value is left out by the division
						// by 2.
						for (int p = 0; p < GameData.bagItems[r].length / 2; p++) {
							sellItemIds = ResourceUtil.appendShort(sellItemIds, GameData.bagItems[r][2 * p]);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the next paint() rebuild the cached description in textArea.
	 */
	private void markDirty() {
		dirty = true;
	}

	// ========== Paint ==========

	public final void paint(final Graphics g) {
		// Draws, top to bottom: the title bar, the money bar, the list with its slider, the price
		// bar, the detail panel, and then the back button or the dialog.
		MainMenu.drawBackground(g);
		if(GameConfig.screenType == 1) {
			// Screen type 1 draws into a 176-pixel-wide area shifted 72 pixels right. The
			// translate must be undone before the back button and dialog, which happens further
			// down.
			g.translate(72,0);
		}
		short canvasW = GameCanvas.instance.screenWidth;
		if(GameConfig.screenType == 1) {
			canvasW = 176;
		}

		// === Top header bar ===
		drawFrame(g, 0, 0, canvasW, headerY);
		// The title text depends only on mode.
		if (mode == 0) {
			ResourceUtil.drawOutlinedString(g, "\u8d2d\u4e70", canvasW >> 1, headerY - 3, 0xffc62b, 0xc66107, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (mode == 1) {
			ResourceUtil.drawOutlinedString(g, "\u51fa\u552e", canvasW >> 1, headerY - 3, 0xffc62b, 0xc66107, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// === Money display ===
		short moneyY = (short)(panelY + 6);
		MainMenu.drawBorderBar(g, panelX, panelY, 117, 1);
		g.setColor(0xc66107);
		g.drawString("\u91d1\u94b1:", panelX + 18, moneyY - 3, Graphics.LEFT | Graphics.TOP);
		int valueOffset = 0;
		if (GameConfig.model.equals("S700")) {
			valueOffset = 6;
		}
		ResourceUtil.drawNumber(g, GameData.money, panelX + 18 + 36 + valueOffset, moneyY + 1, numberImage, 8, 10, Graphics.TOP | Graphics.LEFT);

		// === Item/equipment list ===
		short equipCount = 0;
		short itemCount = 0;
		short selectedId = 0;
		short selectedIdx = 0;
		// For example, 5 rows of 22 pixels give a 122-pixel list box, 6 pixels of padding above
		// and below.
		short listH = (short)(visibleRows * rowHeight + 12);
		MainMenu.drawDarkPanel(g, listX, listY, listWidth, listH);
		if (category == 0) {
			if (mode == 0) {
				// Buy equipment
				if (equips != null) {
					equipCount = (short)equips.length;
					// Only the rows inside the window are drawn, and indexes past the end are
					// skipped. The highlighted row also records selectedIdx, which the price bar
					// and detail panel use.
					for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
						if (i >= equipCount) continue;
						if (i == scrollTop + cursorOffset) {
							selectedIdx = (short)i;
							g.setColor(0x696969);
							g.fillRect(listX + 2, listY + 6 + (i - scrollTop) * rowHeight, listWidth - 4, rowHeight);
						}
						if (showIcons) {
							// The icon cell is chosen by partIndex, and the level badge is
							// anchored to the icon's bottom-right corner.
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/equipIcon.png", 1), 21, 21, equips[i].partIndex, listX + 8 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0, Graphics.LEFT | Graphics.TOP, Sprite.TRANS_NONE);
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/equipLV.png", 1), 6, 8, equips[i].getSlotIndex(), listX + 8 + 21 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0 + 21, Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_NONE);
						}
						// With icons and iconOffset -3, names start at listX + 31. Without icons
						// they start at listX + 8.
						int textOffset = -7;
						if (showIcons) {
							textOffset = 16;
						}
						// Centres the text in the row: a 22-pixel row with a 16-pixel font gives
						// 3.
						byte textY = (byte)((rowHeight - fontHeight) / 2);
						g.setColor(equips[i].color);
						g.drawString(equips[i].name, listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else if (mode == 1) {
				// Sell equipment
				if (sellEquips != null) {
					equipCount = (short)sellEquips.length;
					for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
						if (i >= equipCount) continue;
						if (i == scrollTop + cursorOffset) {
							selectedIdx = (short)i;
							g.setColor(0x696969);
							g.fillRect(listX + 2, listY + 6 + (i - scrollTop) * rowHeight, listWidth - 4, rowHeight);
						}
						if (showIcons) {
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/equipIcon.png", 1), 21, 21, sellEquips[i].partIndex, listX + 8 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0, Graphics.LEFT | Graphics.TOP, Sprite.TRANS_NONE);
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/equipLV.png", 1), 6, 8, sellEquips[i].getSlotIndex(), listX + 8 + 21 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0 + 21, Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_NONE);
						}
						int textOffset = -7;
						if (showIcons) {
							textOffset = 16;
						}
						byte textY = (byte)((rowHeight - fontHeight) / 2);
						g.setColor(sellEquips[i].color);
						g.drawString(sellEquips[i].name, listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		} else if (category == 1) {
			// Called on every frame before itemTable is read.
			GameData.loadItems();
			if (mode == 0) {
				// Buy items
				if (itemIds != null) {
					itemCount = (short)itemIds.length;
					for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
						if (i >= itemCount) continue;
						if (i == scrollTop + cursorOffset) {
							selectedId = (short)i;
							g.setColor(0x696969);
							g.fillRect(listX + 2, listY + 6 + (i - scrollTop) * rowHeight, listWidth - 4, rowHeight);
						}
						if (showIcons) {
							// Column 5 of an item row holds the icon cell, parsed from text.
							byte iconIdx = ResourceUtil.parseByteSafe(GameData.itemTable[itemIds[i] - 1][5]);
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/itemIcon.png", 1), 21, 21, iconIdx, listX + 8 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0, Graphics.LEFT | Graphics.TOP, Sprite.TRANS_NONE);
						}
						int textOffset = -7;
						if (showIcons) {
							textOffset = 16;
						}
						byte textY = (byte)((rowHeight - fontHeight) / 2);
						int textW = listWidth - (18 + textOffset + iconOffset) - 4;
						g.setColor(0xfff9da);
						// The selected row is drawn with wrapping: one line, or three on the
						// listed models. Other rows are clipped to the list box so long names stay
						// inside it.
						if (i == scrollTop + cursorOffset) {
							int maxLines = 1;
							if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
								maxLines = 3;
							}
							ResourceUtil.drawWrappedText(g, GameData.itemTable[itemIds[i] - 1][1], listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, (short)textW, fontHeight, maxLines, 6);
						} else {
							// The clip is saved and restored so that drawing after the list is not
							// clipped.
							int savedClipX = g.getClipX();
							int savedClipY = g.getClipY();
							int savedClipW = g.getClipWidth();
							int savedClipH = g.getClipHeight();
							g.setClip(listX, listY, listWidth, listH - 2);
							g.drawString(GameData.itemTable[itemIds[i] - 1][1], listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, Graphics.LEFT | Graphics.TOP);
							g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
						}
					}
				}
			} else if (mode == 1) {
				// Sell items from player's bag
				if (sellItemIds != null) {
					itemCount = (short)sellItemIds.length;
					for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
						if (i >= itemCount) continue;
						if (i == scrollTop + cursorOffset) {
							selectedId = (short)i;
							g.setColor(0x696969);
							g.fillRect(listX + 2, listY + 6 + (i - scrollTop) * rowHeight, listWidth - 4, rowHeight);
						}
						if (showIcons) {
							byte iconIdx = ResourceUtil.parseByteSafe(GameData.itemTable[sellItemIds[i] - 1][5]);
							ResourceUtil.drawImageGrid(g, ResourceCache.getImage("/gf/itemIcon.png", 1), 21, 21, iconIdx, listX + 8 + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + 0, Graphics.LEFT | Graphics.TOP, Sprite.TRANS_NONE);
						}
						int textOffset = -7;
						if (showIcons) {
							textOffset = 16;
						}
						byte textY = (byte)((rowHeight - fontHeight) / 2);
						int textW = listWidth - (18 + textOffset + iconOffset) - 4;
						g.setColor(0xfff9da);
						if (i == scrollTop + cursorOffset) {
							int maxLines = 1;
							if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
								maxLines = 3;
							}
							ResourceUtil.drawWrappedText(g, GameData.itemTable[sellItemIds[i] - 1][1], listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, (short)textW, fontHeight, maxLines, 6);
						} else {
							int savedClipX = g.getClipX();
							int savedClipY = g.getClipY();
							int savedClipW = g.getClipWidth();
							int savedClipH = g.getClipHeight();
							g.setClip(listX, listY, listWidth, listH - 2);
							g.drawString(GameData.itemTable[sellItemIds[i] - 1][1], listX + 18 + textOffset + iconOffset, listY + 6 + (i - scrollTop) * rowHeight + textY, Graphics.LEFT | Graphics.TOP);
							g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
						}
					}
				}
			}
		}

		// === Scrollbar ===
		short scrollThumb = 100;
		short scrollTrack = 100;
		if (category == 0) {
			if (equipCount > visibleRows) {
				scrollThumb = (short)(visibleRows * 100 / equipCount);
				scrollTrack = (short)(scrollTop * 100 / (equipCount - visibleRows));
			}
		} else if (category == 1) {
			if (itemCount > visibleRows) {
				scrollThumb = (short)(visibleRows * 100 / itemCount);
				scrollTrack = (short)(scrollTop * 100 / (itemCount - visibleRows));
			}
		}
		ResourceUtil.drawSlider(g, scrollBarX, scrollBarY, listH, 0x360e0e, 0xffeb6c, scrollThumb, scrollTrack, 2);

		// === Info bar (price display) ===
		short infoBoxX = infoX;
		short infoBoxY = (short)(listY + listH);
		short infoBoxW = infoWidth;
		short infoBoxH = infoY;
		String selectedPrice = null;
		if (category == 0) {
			if (mode == 0) {
				if (equips != null && equips[selectedIdx] != null) {
					// The price shown for equipment is its totalPower, the same value a purchase
					// charges.
					selectedPrice = "\u5355\u4ef7:" + equips[selectedIdx].totalPower;
				}
			} else if (mode == 1) {
				if (sellEquips != null && sellEquips[selectedIdx] != null) {
					selectedPrice = "\u5355\u4ef7:" + sellEquips[selectedIdx].sellPrice;
				}
			}
		} else if (category == 1) {
			if (mode == 0) {
				// Column 6 of an item row is its price text and column 7 its description.
				selectedPrice = "\u5355\u4ef7:" + GameData.itemTable[itemIds[selectedId] - 1][6];
			} else if (mode == 1 && sellItemIds != null) {
				// Sell price = 25% of buy price (integer division by 4)
				short sellPrice = (short)(ResourceUtil.parseShortSafe(GameData.itemTable[sellItemIds[selectedId] - 1][6]) / 4);
				selectedPrice = "\u6570\u91cf:" + GameData.getBagItemCount(sellItemIds[selectedId]) + "   \u5355\u4ef7:" + sellPrice;
			}
		}
		if (GameConfig.screenType == 9) {
			// A zero-height price bar makes the detail panel start right under the list.
			infoBoxH = 0;
		}
		// screen type 9 shows the price inside the detail panel instead
		if (GameConfig.screenType != 9) {
			MainMenu.drawDarkPanel(g, infoBoxX, infoBoxY, infoBoxW, infoBoxH);
			g.setColor(0xfff9da);
			if (selectedPrice != null) {
				g.drawString(selectedPrice, infoBoxX + infoBoxW / 2, infoBoxY + infoBoxH - 3, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		// === Detail panel (equipment info / item description) ===
		short detailBoxX = detailX;
		short detailBoxY = (short)(infoBoxY + infoBoxH);
		short detailBoxW = detailWidth;
		// For example, maxRows 6, extraRows 2 and a 16-pixel font give 4 * 16 + 12 = 76 pixels.
		short detailBoxH = (short)((maxRows - extraRows) * fontHeight + 12);
		MainMenu.drawDarkPanel(g, detailBoxX, detailBoxY, detailBoxW, detailBoxH);
		if (category == 0) {
			// Show equipment detail info
			Equipment detailEquip = null;
			if (mode == 0) {
				if (equips != null) {
					detailEquip = equips[selectedIdx];
				}
			} else if (mode == 1) {
				if (sellEquips != null) {
					detailEquip = sellEquips[selectedIdx];
				}
			}
			if (detailEquip != null) {
				// The text is laid out again only when a key press or a finished trade has set
				// dirty, not on every frame.
				if (textArea == null || dirty) {
					dirty = false;
					// The wrap width leaves a 10-pixel margin on each side.
					textArea = detailEquip.describe(detailBoxW - 20);
					if (GameConfig.screenType == 9) {
						if (selectedPrice != null) {
							textArea.appendParsed(selectedPrice, detailBoxW - 20, null, 0xffffff);
						}
					}
				}
				// The listed models draw with 10-pixel spacing and up to 3 lines; others use 30
				// and 1.
				int lineSpacing = 30;
				int maxLines = 1;
				if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
					lineSpacing = 10;
					maxLines = 3;
				}
				ResourceUtil.drawStyledLines(g, textArea, detailBoxX + 10, detailBoxY + 6, detailBoxW, detailBoxH - 12, 0, maxLines, lineSpacing);
			}
		} else if (category == 1) {
			// Show item description
			String itemDesc = null;
			if (mode == 0) {
				itemDesc = GameData.itemTable[itemIds[selectedId] - 1][7];
			} else if (mode == 1) {
				if (sellItemIds != null) {
					itemDesc = GameData.itemTable[sellItemIds[selectedId] - 1][7];
				}
			}
			if (itemDesc != null) {
				if (textArea == null || dirty) {
					dirty = false;
					textArea = new DataTable();
					if (GameConfig.screenType == 9) {
						if (selectedPrice != null) {
							textArea.appendParsed(selectedPrice, detailBoxW - 20, "|", 0xfff9da);
						}
					}
					textArea.appendParsed(itemDesc, detailBoxW - 20, "|", 0xfff9da);
				}
				int lineSpacing = 30;
				int maxLines = 1;
				if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
					lineSpacing = 10;
					maxLines = 3;
				}
				ResourceUtil.drawStyledLines(g, textArea, detailBoxX + 10, detailBoxY + 6, detailBoxW, detailBoxH - 12, 0, maxLines, lineSpacing);
			}
		}
		if (GameConfig.screenType == 1) {
			// Ends the screen type 1 shift, so the back button and dialog are drawn in full-screen
			// coordinates.
			g.translate(-72,0);
		}
		// === Back button ===
		if(!dialogOpen)
			MainMenu.drawBackButton(g);

		// === Dialog overlay ===
		if (dialogOpen) {
			// Painted last so it covers the shop.
			paintDialog(g);
		}
	}

	// ========== Input handling ==========

	public final void onKeyPressed(int key) {
		// An open dialog takes every key, so the list cannot move under it.
		if (dialogOpen) {
			dialogKeyPressed(key);
			return;
		}

		// Every key outside the dialog, even one with no effect, rebuilds the description on the
		// next frame.
		markDirty();
		ResourceUtil.resetScroll();
		if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
			// === Confirm / purchase ===
			if (category == 0) {
				// Equipment buy/sell
				if (mode == 0) {
					// Buy equipment
					if (equips != null && equips[scrollTop+cursorOffset] != null) {
						// Equipment is bought one piece at a time, so the total is the unit price.
						unitPrice = equips[scrollTop+cursorOffset].totalPower;
						totalPrice = unitPrice;
						// Money is checked before the confirm dialog opens, and the confirm
						// handler subtracts the total without checking again.
						if (GameData.money >= totalPrice) {
							String dialogMsg = "\u8d2d\u4e70[" + equips[scrollTop + cursorOffset].name + "]\u9700\u8981\u82b1\u8d39" + totalPrice + "\u5143,\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f";
							showDialog(dialogMsg, 3);
						} else {
							showDialog("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\u4e70\u672c\u88c5\u5907!", 0);
						}
					}
				} else if (mode == 1) {
					// Sell equipment
					if (sellEquips != null && sellEquips[scrollTop+cursorOffset] != null && sellEquips[scrollTop+cursorOffset].sellPrice > 0) {
						unitPrice = sellEquips[scrollTop+cursorOffset].sellPrice;
						totalPrice = unitPrice;
						String dialogMsg = "\u51fa\u552e[" + sellEquips[scrollTop + cursorOffset].name + "]\u5c06\u83b7\u5f97" + totalPrice + "\u5143,\u786e\u5b9a\u51fa\u552e\u5417\uff1f";
						showDialog(dialogMsg, 3);
					}
				}
			} else if (category == 1) {
				// Item buy/sell
				if (mode == 0) {
					// Buy item
					if (itemIds != null) {
						// canSell() blocks a second purchase of a once-only item.
						if (canSell(itemIds[scrollTop+cursorOffset])) {
							unitPrice = ResourceUtil.parseShortSafe(GameData.itemTable[itemIds[scrollTop+cursorOffset] - 1][6]);
							if (GameData.money >= unitPrice) {
								// The quantity chooser starts at 0 and RIGHT raises it, so the
								// first total shown is 0.
								quantity = 0; // reset quantity
								totalPrice = (short)(unitPrice * quantity);
								String dialogMsg = "\u9009\u62e9\u6570\u91cf";
								showDialog(dialogMsg, 4);
							} else {
								showDialog("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u91d1\u94b1\u4e0d\u591f\u4e70\u672c\u7269\u54c1!", 0);
							}
						} else {
							showDialog("\u63d0\u793a\uff1a\u60a8\u5df2\u5b66\u4f1a\u8fd9\u9879\u6280\u80fd\u6216\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u8fd9\u672c\u624b\u518c!", 0);
						}
					}
				} else if (mode == 1) {
					// Sell item (25% of buy price)
					if (sellItemIds != null) {
						unitPrice = (short)(ResourceUtil.parseShortSafe(GameData.itemTable[sellItemIds[scrollTop+cursorOffset] - 1][6]) / 4);
						// Items priced under 4 sell for 0 and cannot be sold; for example, 3 / 4
						// is 0.
						if (unitPrice > 0) {
							quantity = 0;
							totalPrice = (short)(unitPrice * quantity);
							String dialogMsg = "\u51fa\u552e\u6570\u91cf";
							showDialog(dialogMsg, 4);
						}
					}
				}
			}
		} else if (key == Canvas.UP) {
			// === Scroll up ===
			if (cursorOffset > 0) {
				// UP moves the cursor within the window first and scrolls the window only at its
				// top row.
				cursorOffset--;
			} else if (scrollTop > 0) {
				scrollTop--;
			}
		} else if (key == Canvas.DOWN) {
			// === Scroll down ===
			if (category == 0) {
				short totalCount = 0;
				if (mode == 0) {
					if (equips != null) totalCount = (short)equips.length;
				} else if (mode == 1) {
					if (sellEquips != null) totalCount = (short)sellEquips.length;
				}
				// DOWN acts only if an entry follows the selected one. For example, with 4 visible
				// rows and 10 entries, the cursor reaches row 3 and then scrollTop rises until 6 +
				// 3 + 1 = 10 stops it.
				if (scrollTop + cursorOffset + 1 < totalCount) {
					if (cursorOffset < visibleRows - 1) {
						cursorOffset++;
					} else {
						scrollTop++;
					}
				}
			} else if (category == 1) {
				short totalCount = 0;
				if (mode == 0) {
					if (itemIds != null) totalCount = (short)itemIds.length;
				} else if (mode == 1) {
					if (sellItemIds != null) totalCount = (short)sellItemIds.length;
				}
				if (scrollTop + cursorOffset + 1 < totalCount) {
					if (cursorOffset < visibleRows - 1) {
						cursorOffset++;
					} else {
						scrollTop++;
					}
				}
			}
		} else if (key == KeyCodes.KEY_BACK) {
			// === Leave shop ===
			leave();
		}
	}

	private void leave() {
		// Drops the images cached at level 1, which includes every image this panel loaded.
		ResourceCache.evictLevel(1);
		if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
			// On the listed models the shop tables are freed, and the constructors load them again
			// through loadEquipShop() or loadItemShop().
			GameData.equipShopData = null;
			GameData.itemShopTable = (String[][])null;
		}
		equipIndexes = (short[][])null;
		sellEquips = null;
		sellItemIds = null;
		// Restores the scene mode saved by open() and moves the scene's event manager on.
		GameCanvas.instance.battleScene.mode = savedMode;
		GameCanvas.instance.battleScene.eventManager.advanceStep(0);
	}

	private void showDialog(String msg, int type) {
		dialogOpen = true;
		dialogType = (byte)type;
		// A new Dialog is made for each message, and hideDialog() drops it.
		dialog = new Dialog();
		dialog.show(msg, -1, (byte)type, false);
	}

	private void paintDialog(Graphics g) {
		dialog.paint(g);
		// For the item quantity dialog, a selector box with arrows and a total line are drawn over
		// the dialog text. For example, a 16-pixel font gives a gap of 8 and a box top at dialog.y
		// + 32.
		if (dialogType == 4 && category == 1) {
			int arrowSize = 44;
			short arrowGap = (short)(fontHeight / 2);
			short selectorY = (short)(dialog.y + fontHeight / 2 + (fontHeight + arrowGap));
			// Centres the 44-pixel box horizontally in the dialog.
			short selectorX = (short)(dialog.x + dialog.width / 2 - arrowSize / 2);
			// Quantity box
			drawTab(g, selectorX, selectorY, arrowSize, 1);
			if (arrowImage == null) {
				arrowImage = ResourceCache.getImage("/gf/jiantou.png", 1);
			}
			byte arrowY = 2;
			// Left arrow (mirrored)
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, selectorX - 3, selectorY + arrowY, Graphics.RIGHT | Graphics.TOP);
			// Right arrow
			g.drawImage(arrowImage, selectorX + arrowSize + 3, selectorY + 2, Graphics.LEFT | Graphics.TOP);
			// Quantity number
			ResourceUtil.drawNumber(g, quantity, selectorX + arrowSize - 4, selectorY + 4, numberImage, 8, 10, Graphics.RIGHT | Graphics.TOP);
			// Total price text
			g.setColor(0xffffff);
			// Drawn one line below the selector and centred on the screen, not on the dialog.
			g.drawString("\u5171\u8ba1" + totalPrice + "\u5143", GameCanvas.instance.screenWidth >> 1, selectorY + (fontHeight + arrowGap), Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void dialogKeyPressed(int key) {
		if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
			// === Confirm ===
			if (dialogType == 3 && category == 0) {
				if (mode == 0) {
					// Buy equipment: deduct money, add to player inventory, remove from shop
					GameData.money -= totalPrice;
					totalPrice = 0;
					byte slot = equips[scrollTop+cursorOffset].partIndex;
					// The bought piece is added to the inventory array chosen by its partIndex,
					// then taken out of the shop's stock.
					GameData.equipsByType[slot] = GameData.appendEquip(GameData.equipsByType[slot], equips[scrollTop+cursorOffset]);
					equips = GameData.removeEquipAt(equips, scrollTop+cursorOffset);
					// When the last entry is removed, the selection moves back one so it still
					// points at an entry. For example, selecting index 4 of 5 leaves 4 entries, so
					// cursorOffset or scrollTop drops by one.
					if (equips != null && scrollTop+cursorOffset == equips.length) {
						if (cursorOffset > 0) {
							cursorOffset--;
						} else {
							scrollTop--;
						}
					}
				} else if (mode == 1) {
					// Sell equipment: add money, remove from player inventory
					GameData.money += totalPrice;
					totalPrice = 0;
					byte slot = sellEquips[scrollTop+cursorOffset].partIndex;
					// The array comes from the piece's partIndex, and the position comes from
					// column 1 of the matching index pair.
					GameData.equipsByType[slot] = GameData.removeEquipAt(GameData.equipsByType[slot], equipIndexes[scrollTop+cursorOffset][1]);
					sellEquips = GameData.removeEquipAt(sellEquips, scrollTop+cursorOffset);
					if (sellEquips != null && scrollTop+cursorOffset == sellEquips.length) {
						if (cursorOffset > 0) {
							cursorOffset--;
						} else {
							scrollTop--;
						}
					}
					// Positions after the removed piece move down by one, so the sell list and
					// index pairs are rebuilt to match.
					rebuildLists();
				}
			} else if (dialogType == 4 && category == 1) {
				if (quantity <= 0) {
					return; // nothing selected, dialog stays open
				}
				if (mode == 0) {
					// Buy items: deduct money, add to player items
					GameData.money -= totalPrice;
					totalPrice = 0;
					// quantity is at least 1 here, and the money check on each RIGHT press keeps
					// totalPrice within money.
					GameData.addBagItem(itemIds[scrollTop+cursorOffset], quantity);
					quantity = 0;
				} else if (mode == 1) {
					// Sell items: add money, remove from player items
					GameData.money += totalPrice;
					totalPrice = 0;
					GameData.removeBagItem(sellItemIds[scrollTop+cursorOffset], quantity);
					quantity = 0;
					// Rebuilt before the cursor check so the length already leaves out an item
					// whose stack was fully sold.
					rebuildLists();
					// Selling the last of the last listed item shortens the list under the cursor.
					if (sellItemIds != null && scrollTop+cursorOffset == sellItemIds.length) {
						if (cursorOffset > 0) {
							cursorOffset--;
						} else {
							scrollTop--;
						}
					}
				}
			}
			// The list may have changed under the cursor, so the description is rebuilt.
			markDirty();
			hideDialog();
		} else if (key == Canvas.UP) {
			// UP and DOWN scroll the dialog text; only LEFT and RIGHT change the quantity.
			dialog.scrollUp();
		} else if (key == Canvas.DOWN) {
			dialog.scrollDown();
		} else if (key == Canvas.LEFT) {
			// decrease quantity
			if (category == 1) {
				if (quantity > 0) {
					quantity--;
					// Stepping down by one unit keeps totalPrice equal to unitPrice * quantity.
					totalPrice -= unitPrice;
				}
			}
		} else if (key == Canvas.RIGHT) {
			// increase quantity
			if (category == 1) {
				if (mode == 0) {
					// Buy mode: max 99
					if ((GameData.money - totalPrice) >= unitPrice && quantity < 99) {
						quantity++;
						totalPrice += unitPrice;
					}
				} else if (mode == 1) {
					// Sell mode: max = owned quantity
					short ownedQty = (short)GameData.getBagItemCount(sellItemIds[scrollTop+cursorOffset]);
					if (quantity < ownedQty) {
						quantity++;
						totalPrice += unitPrice;
					}
				}
			}
		} else if (key == KeyCodes.KEY_BACK) {
			// Closes without a trade. quantity and totalPrice keep their values until the next
			// FIRE sets them again.
			hideDialog();
		}
	}

	private void hideDialog() {
		// dialog becomes null, so paintDialog() and the dialog key handling must only run while
		// dialogOpen is true.
		dialogOpen = false;
		dialog.active = false;
		dialog = null;
	}

    // ========== Static drawing utilities ==========

	private static void drawArrow(Graphics g, int x, int y) {
		// Draws a 9-by-9 mark of four 4-pixel squares with 1-pixel gaps, the top-left one in a
		// lighter colour.
		g.setColor(0xf19c08);
		g.fillRect(x, y, 4, 4);
		g.setColor(0xc66107);
		g.fillRect(x + 5, y, 4, 4);
		g.fillRect(x, y + 5, 4, 4);
		g.fillRect(x + 5, y + 5, 4, 4);
	}

	/**
	 * Fills the box and draws a two-pixel border. A mark is centred vertically 6 pixels inside
	 * each end; for example, a 22-pixel bar puts it at y + 6.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xfff9da);
		g.fillRect(x, y, w, h);
		g.setColor(0xf09b3e);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xed7628);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		short arrowY = (short)((h - 9) / 2);
		drawArrow(g, x + 6, y + arrowY);
		drawArrow(g, x + w - 1 - 6 - 9, y + arrowY);
	}

	/**
	 * Draws an 18-pixel-tall box: 1 is light with a grey border and 2 is orange. Any other value
	 * draws nothing.
	 */
	private static void drawTab(Graphics g, int x, int y, int w, int selected) {
		if (selected == 1) {
			g.setColor(0xfff9da);
			g.fillRect(x, y, w, 18);
			g.setColor(0x696969);
			g.drawRect(x, y, w - 1, 17);
		} else if (selected == 2) {
			g.setColor(0xed7628);
			g.fillRect(x, y, w, 18);
			g.setColor(0xf09b3e);
			g.drawRect(x, y, w - 1, 17);
		}
	}

	// items with id <= 54 can only be obtained once
	private static boolean canSell(int itemId) {
		// Returns false only for IDs up to 54 that are already in the bag or known as a skill by
		// GameData.player; higher IDs always pass.
		boolean canSell = true;
		if(itemId <= 54 && (GameData.hasBagItem(itemId) || GameData.hasSkill(GameData.player, (short)itemId)) )
			canSell = false;
		return canSell;
	}
}
