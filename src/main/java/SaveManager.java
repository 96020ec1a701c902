/*
 * Saves and restores the whole game state in one MIDP record store per slot, and draws and drives
 * the slot-picker screen. In save mode, handleKey calls writeSlot, which recreates the slot's
 * store with a single record. That record holds two UTF header strings (save time and a level
 * label) followed by the body that serializeGame produces. In load mode, hasSave gates the
 * continue call, while loadSlot passes the record to restoreGame, which must read fields in
 * exactly the order serializeGame writes them. readSlotInfo reads only the header, which the list
 * caches in slotInfos. The static mode, selectedSlot, slotInfos and saving fields are shared
 * between drawSlots and handleKey.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All members are static, so the selection, mode and cached slot texts persist across visits to
 * the screen until something changes them.
 */
public final class SaveManager
{
    /**
     * Vertical spacing unit taken from the font height when the class loads; drawSlots starts the
     * list three of these below the top and lifts the saving notice by one.
     */
    public static byte topMargin = (byte)ResourceUtil.fontHeight;
    /**
     * One entry per name in GameConfig.rmsNames: either {time text, level label} from that slot's
     * record header, or null when the slot has no readable save. The outer array stays null until
     * refreshSlots or the first drawSlots fills it.
     */
    public static String[][] slotInfos;
    /**
     * Index of the highlighted slot, kept between 0 and rmsNames.length - 1 by the UP and DOWN
     * keys; it serves both as the drawing index and as the slot passed to hasSave, writeSlot and
     * continueGame.
     */
    public static byte selectedSlot;
    /**
     * Set to true only by a successful loadSlot; nothing in this class clears it.
     */
    public static boolean dataLoaded;
    /**
     * Read by drawSlots and handleKey: 0 gives the load title and behaviour, 1 the save title and
     * behaviour; any other value draws no title and ignores the fire key.
     */
    public static byte mode;
    /**
     * The back key copies this into GameCanvas.screenState, so whoever opens this screen sets it
     * to the state the player returns to.
     */
    public static byte previousState;
    /**
     * True only while handleKey runs a save and refreshes the list; drawSlots draws a notice while
     * it is set.
     */
    public static boolean saving;

    /**
     * Re-reads every slot's header into a fresh array, so the list reflects what storage holds
     * after a save; drawSlots does the same work lazily when slotInfos is null.
     */
    public static void refreshSlots() {
        slotInfos = new String[GameConfig.rmsNames.length][];
        for (int i = 0; i < GameConfig.rmsNames.length; ++i) {
            slotInfos[i] = readSlotInfo(i);
        }
    }

    /**
     * Reads only the two header strings from the front of the slot's first record, leaving the
     * game body unread, and returns them in write order as {time, level label}. Any failure
     * returns null, which the list draws as an empty slot; a missing store is the silent case. The
     * finally block closes the store on every path.
     */
    private static String[] readSlotInfo(final int slot) {
        RecordStore rs = null;
        try {
            // Passing false means the store is not created; a slot that was never saved throws
            // RecordStoreNotFoundException, which ends at the null return without logging.
            rs = RecordStore.openRecordStore(GameConfig.rmsNames[slot], false);
            byte[] data = null;
            final RecordEnumeration enm;
            // Only the first record in enumeration order is used; writeSlot recreates the store
            // with exactly one record, so there is only one to find.
            if ((enm = rs.enumerateRecords(null, null, false)).hasNextElement()) {
                data = rs.getRecord(enm.nextRecordId());
            }
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final String time = in.readUTF();
            final String layer = in.readUTF();
            // Header strings come back in the order writeSlot wrote them: time first, then the
            // level label.
            return new String[] { time, layer };
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {}
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reports a save whenever a store with the slot's name can be opened, whatever it contains. A
     * store left empty by a failed save still counts here, and loadSlot then returns false for it.
     */
    public static boolean hasSave(final int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(GameConfig.rmsNames[slot], false);
            if (rs == null) {
                return false;
            }
            return true;
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e) {}
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        // Reached after any caught exception, so errors other than a missing store also report no
        // save.
        return false;
    }

    /**
     * Replaces the slot's store with one holding a single record: the time and level header
     * followed by serializeGame's body. Returns true only after the record is added and the store
     * closed. Every caught failure closes the store if it is open and returns false. A failure
     * after the delete leaves the slot's store empty or missing.
     */
    private static boolean writeSlot(final int slot) {
        RecordStore rs = null;
        try {
            // Recreate the store so it holds only the new record
            (rs = RecordStore.openRecordStore(GameConfig.rmsNames[slot], true)).closeRecordStore();
            // deleteRecordStore fails for a store that does not exist or is still open; creating
            // and closing it first lets the delete succeed on both a first save and an overwrite.
            RecordStore.deleteRecordStore(GameConfig.rmsNames[slot]);
            // A freshly created, empty store, so the record added below is the only one and
            // readSlotInfo and loadSlot find it as the first element.
            rs = RecordStore.openRecordStore(GameConfig.rmsNames[slot], true, 1, false);

            // The month gets + 1 because Calendar's month field counts from zero; the other parts
            // are used as returned.
            final Calendar cal = Calendar.getInstance();
            final int year = cal.get(1);
            final int month = cal.get(2) + 1;
            final int day = cal.get(5);
            final int hour = cal.get(11);
            final int minute = cal.get(12);
            final int second = cal.get(13);
            // Parts are joined without zero padding: a save at 9 h 5 min 3 s produces "9:5:3" for
            // the clock part. drawSlots shows this text as built, dropping two leading characters
            // on 128-pixel-wide screens.
            final String time = new StringBuffer().append(year).append("-").append(month).append("-").append(day).append(" ")
                .append(hour).append(":").append(minute).append(":").append(second).toString();
            final byte[] body = serializeGame();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeUTF(time);
            // Second header string is the label drawn after the slot number in the list.
            dos.writeUTF(new StringBuffer().append("LV ").append(GameData.player.level).toString());
            // The body bytes are copied with no length prefix; restoreGame simply reads on to its
            // last field.
            dos.write(body);
            final byte[] record = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            return true;
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {}
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs only after an exception, because the success path has already closed the store and
        // returned.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Restores the game from the slot's first record and sets dataLoaded. Returns false for a
     * missing store, a store with no record or a read error. restoreGame assigns each value as
     * soon as it is read, so a read that fails partway leaves earlier fields already replaced when
     * false comes back.
     */
    public static boolean loadSlot(final int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(GameConfig.rmsNames[slot], false);
            byte[] data = null;
            final RecordEnumeration enm;
            if ((enm = rs.enumerateRecords(null, null, false)).hasNextElement()) {
                data = rs.getRecord(enm.nextRecordId());
            }
            // A store left without a record, e.g. by a failed save, holds no game.
            if (data == null) {
                return false;
            }
            // Gets the whole record, header included; restoreGame skips the header itself.
            restoreGame(data);
            // Set only after restoreGame has returned without an exception.
            SaveManager.dataLoaded = true;
            return true;
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes every persisted field into one byte array in a fixed order, and restoreGame reads it
     * back field for field. Adding, removing or reordering a write here needs the same change
     * there, or every later field is read from the wrong position. Arrays are written as a signed
     * short length followed by their elements. A null array, shop panel, row or equipment entry is
     * written as a single short 0.
     */
    private static byte[] serializeGame() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        // Music flag and saved chapter come first, then two skill lists and the battle scene's
        // calendar.
        dos.writeBoolean(GameConfig.playMusic);
        dos.writeByte(GameData.savedChapter);
        writeShorts(dos, GameData.unlockedSkills);
        writeShorts(dos, GameData.heroSkillLevels);
        // Year as a short, month and day as single bytes; restoreGame reads them in this order and
        // then re-applies month and day through setDate.
        dos.writeShort(GameCanvas.instance.battleScene.calendar.year);
        dos.writeByte(GameCanvas.instance.battleScene.calendar.month);
        dos.writeByte(GameCanvas.instance.battleScene.calendar.day);
        dos.writeInt(GameData.money);
        final ShopPanel[] equipShopItems;
        // Each equipment-shop panel is written as four bytes of shop data, then its equipment
        // list, then its item id list. A null panel becomes one short 0, which the reader sees as
        // a zero shopType followed by a second zero byte.
        if ((equipShopItems = GameData.equipShopItems) != null) {
            dos.writeShort(equipShopItems.length);
            for (int l = 0; l < equipShopItems.length; ++l) {
                if (equipShopItems[l] != null) {
                    dos.writeByte(equipShopItems[l].shopType);
                    dos.writeByte(equipShopItems[l].kind);
                    dos.writeByte(equipShopItems[l].category);
                    dos.writeByte(equipShopItems[l].playerClass);
                    final Equipment[] equips;
                    if ((equips = equipShopItems[l].equips) != null) {
                        dos.writeShort(equips.length);
                        for (int k = 0; k < equips.length; ++k) {
                            // Every non-null equipment is written as the same fixed field
                            // sequence, starting with its number. The same sequence repeats for
                            // item shops, grouped equipment and equipped items, and restoreGame
                            // relies on the number coming first to tell a null marker from a real
                            // entry.
                            if (equips[k] != null) {
                                dos.writeShort(equips[k].number);
                                dos.writeInt(equips[k].color);
                                dos.writeShort(equips[k].level);
                                dos.writeByte(equips[k].bonusValue);
                                dos.writeByte(equips[k].bonusType);
                                dos.writeByte(equips[k].staminaCap);
                                dos.writeByte(equips[k].burstCap);
                                dos.writeByte(equips[k].skillBonus);
                                dos.writeByte(equips[k].skillType);
                                writeBytes(dos, equips[k].skillLevels);
                                writeShorts(dos, equips[k].skillIds);
                                dos.writeByte(equips[k].staminaRecovery);
                                dos.writeByte(equips[k].burstRecovery);
                                dos.writeByte(equips[k].priceMarkup);
                                dos.writeByte(equips[k].enhanceLevel);
                                dos.writeShort(equips[k].baseValue);
                                dos.writeShort(equips[k].totalPower);
                                dos.writeShort(equips[k].sellPrice);
                                dos.writeByte(equips[k].upgradeLevel);
                                dos.writeByte(equips[k].partIndex);
                            }
                            else {
                                // A short 0 in place of the number marks a null entry; the reader
                                // reads nothing more for it.
                                dos.writeShort(0);
                            }
                        }
                    }
                    else {
                        dos.writeShort(0);
                    }
                    // itemIds are written even when the equipment list was written as length 0,
                    // and the reader always expects them.
                    writeShorts(dos, equipShopItems[l].itemIds);
                }
                else {
                    dos.writeShort(0);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        final ShopPanel[] itemShopItems;
        // Item-shop panels use exactly the same layout and null markers as the equipment shops
        // above.
        if ((itemShopItems = GameData.itemShopItems) != null) {
            dos.writeShort(itemShopItems.length);
            for (int i = 0; i < itemShopItems.length; ++i) {
                if (itemShopItems[i] != null) {
                    dos.writeByte(itemShopItems[i].shopType);
                    dos.writeByte(itemShopItems[i].kind);
                    dos.writeByte(itemShopItems[i].category);
                    dos.writeByte(itemShopItems[i].playerClass);
                    final Equipment[] equips;
                    if ((equips = itemShopItems[i].equips) != null) {
                        dos.writeShort(equips.length);
                        for (int j = 0; j < equips.length; ++j) {
                            if (equips[j] != null) {
                                dos.writeShort(equips[j].number);
                                dos.writeInt(equips[j].color);
                                dos.writeShort(equips[j].level);
                                dos.writeByte(equips[j].bonusValue);
                                dos.writeByte(equips[j].bonusType);
                                dos.writeByte(equips[j].staminaCap);
                                dos.writeByte(equips[j].burstCap);
                                dos.writeByte(equips[j].skillBonus);
                                dos.writeByte(equips[j].skillType);
                                writeBytes(dos, equips[j].skillLevels);
                                writeShorts(dos, equips[j].skillIds);
                                dos.writeByte(equips[j].staminaRecovery);
                                dos.writeByte(equips[j].burstRecovery);
                                dos.writeByte(equips[j].priceMarkup);
                                dos.writeByte(equips[j].enhanceLevel);
                                dos.writeShort(equips[j].baseValue);
                                dos.writeShort(equips[j].totalPower);
                                dos.writeShort(equips[j].sellPrice);
                                dos.writeByte(equips[j].upgradeLevel);
                                dos.writeByte(equips[j].partIndex);
                            }
                            else {
                                dos.writeShort(0);
                            }
                        }
                    }
                    else {
                        dos.writeShort(0);
                    }
                    writeShorts(dos, itemShopItems[i].itemIds);
                }
                else {
                    dos.writeShort(0);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        // Outer length first, then each row through writeShorts, so a null row and an empty row
        // are written alike.
        writeShortMatrix(dos, GameData.bagItems);
        final Equipment[][] equipsByType;
        // Equipment grouped by type: a length per group, then the full field sequence per entry.
        // Unlike the shop lists, entries carry no null marker, and the reader treats every entry
        // of a non-empty group as a full equipment record.
        if ((equipsByType = GameData.equipsByType) != null) {
            dos.writeShort(equipsByType.length);
            for (int i = 0; i < equipsByType.length; ++i) {
                if (equipsByType[i] != null) {
                    dos.writeShort(equipsByType[i].length);
                    for (int j = 0; j < equipsByType[i].length; ++j) {
                        dos.writeShort(equipsByType[i][j].number);
                        dos.writeInt(equipsByType[i][j].color);
                        dos.writeShort(equipsByType[i][j].level);
                        dos.writeByte(equipsByType[i][j].bonusValue);
                        dos.writeByte(equipsByType[i][j].bonusType);
                        dos.writeByte(equipsByType[i][j].staminaCap);
                        dos.writeByte(equipsByType[i][j].burstCap);
                        dos.writeByte(equipsByType[i][j].skillBonus);
                        dos.writeByte(equipsByType[i][j].skillType);
                        writeBytes(dos, equipsByType[i][j].skillLevels);
                        writeShorts(dos, equipsByType[i][j].skillIds);
                        dos.writeByte(equipsByType[i][j].staminaRecovery);
                        dos.writeByte(equipsByType[i][j].burstRecovery);
                        dos.writeByte(equipsByType[i][j].priceMarkup);
                        dos.writeByte(equipsByType[i][j].enhanceLevel);
                        dos.writeShort(equipsByType[i][j].baseValue);
                        dos.writeShort(equipsByType[i][j].totalPower);
                        dos.writeShort(equipsByType[i][j].sellPrice);
                        dos.writeByte(equipsByType[i][j].upgradeLevel);
                        dos.writeByte(equipsByType[i][j].partIndex);
                    }
                }
                else {
                    dos.writeShort(0);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        // Player block: identity, level, the three point counters and six stat arrays, then the
        // position and facing of GameData.heroes[0], which restoreGame puts back onto
        // GameData.player.
        dos.writeShort(GameData.player.tag);
        dos.writeUTF(GameData.player.name);
        dos.writeByte(GameData.player.category);
        dos.writeShort(GameData.player.level);
        dos.writeInt(GameData.player.points);
        dos.writeInt(GameData.player.maxPoints);
        dos.writeInt(GameData.player.bonusPoints);
        writeShorts(dos, GameData.player.skills);
        writeShorts(dos, GameData.player.baseStats);
        writeShorts(dos, GameData.player.extraStats);
        writeShorts(dos, GameData.player.itemStats);
        writeShorts(dos, GameData.player.skillStats);
        writeShorts(dos, GameData.player.tempStats);
        dos.writeShort(GameData.heroes[0].x);
        dos.writeShort(GameData.heroes[0].y);
        dos.writeByte(GameData.heroes[0].direction);
        // Per entry, maxHp is written first because restoreGame uses it as a 1-based row of
        // GameData.skillTable to recover the name and title; neither is stored in the record.
        final LevelStats[][] frameTable;
        if ((frameTable = GameData.player.skillGroups) != null) {
            dos.writeShort(frameTable.length);
            for (int i = 0; i < frameTable.length; ++i) {
                if (frameTable[i] != null) {
                    dos.writeShort(frameTable[i].length);
                    for (int j = 0; j < frameTable[i].length; ++j) {
                        dos.writeShort(frameTable[i][j].maxHp);
                        dos.writeByte(frameTable[i][j].kind);
                        dos.writeShort(frameTable[i][j].experience);
                        dos.writeByte(frameTable[i][j].level);
                        dos.writeByte(frameTable[i][j].rank);
                        writeBytes(dos, frameTable[i][j].skills);
                        dos.writeShort(frameTable[i][j].power);
                        dos.writeShort(frameTable[i][j].attack);
                        dos.writeShort(frameTable[i][j].defense);
                        dos.writeShort(frameTable[i][j].speed);
                    }
                }
                else {
                    dos.writeShort(0);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        // Equipped items use the short-0 marker for empty positions; the reader treats any
        // positive number as an item that follows.
        final Equipment[] equippedItems;
        if ((equippedItems = GameData.equippedItems) != null) {
            dos.writeShort(equippedItems.length);
            for (int i = 0; i < equippedItems.length; ++i) {
                if (equippedItems[i] != null) {
                    dos.writeShort(equippedItems[i].number);
                    dos.writeInt(equippedItems[i].color);
                    dos.writeShort(equippedItems[i].level);
                    dos.writeByte(equippedItems[i].bonusValue);
                    dos.writeByte(equippedItems[i].bonusType);
                    dos.writeByte(equippedItems[i].staminaCap);
                    dos.writeByte(equippedItems[i].burstCap);
                    dos.writeByte(equippedItems[i].skillBonus);
                    dos.writeByte(equippedItems[i].skillType);
                    writeBytes(dos, equippedItems[i].skillLevels);
                    writeShorts(dos, equippedItems[i].skillIds);
                    dos.writeByte(equippedItems[i].staminaRecovery);
                    dos.writeByte(equippedItems[i].burstRecovery);
                    dos.writeByte(equippedItems[i].priceMarkup);
                    dos.writeByte(equippedItems[i].enhanceLevel);
                    dos.writeShort(equippedItems[i].baseValue);
                    dos.writeShort(equippedItems[i].totalPower);
                    dos.writeShort(equippedItems[i].sellPrice);
                    dos.writeByte(equippedItems[i].upgradeLevel);
                    dos.writeByte(equippedItems[i].partIndex);
                }
                else {
                    dos.writeShort(0);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        // Daily flag, current and maximum HP, then the three extra stat bytes.
        dos.writeBoolean(GameData.usedToday);
        dos.writeShort(GameData.currentHp);
        dos.writeShort(GameData.maxHp);
        dos.writeByte(GameData.extraAttack);
        dos.writeByte(GameData.extraDefense);
        dos.writeByte(GameData.extraSpeed);
        // Non-null roles are counted first so the length prefix equals the number of records that
        // follow. Null entries are skipped entirely, so roleList positions are not kept. For
        // example, a roleList of 5 with 3 non-null entries writes 3, then three 7-byte records
        // (short tag, x, y and a byte direction).
        if (GameData.roleList != null) {
            int num = 0;
            for (int j = 0; GameData.roleList != null && j < GameData.roleList.length; ++j) {
                if (GameData.roleList[j] != null) {
                    ++num;
                }
            }
            dos.writeShort(num);
            for (int j = 0; GameData.roleList != null && j < GameData.roleList.length; ++j) {
                if (GameData.roleList[j] != null) {
                    dos.writeShort(GameData.roleList[j].tag);
                    dos.writeShort(GameData.roleList[j].x);
                    dos.writeShort(GameData.roleList[j].y);
                    dos.writeByte(GameData.roleList[j].direction);
                }
            }
        }
        else {
            dos.writeShort(0);
        }
        // The last two fields; restoreGame stops after reading them.
        dos.writeByte(GameData.mode);
        dos.writeInt(GameData.bonusCount);
        // Returned to writeSlot, which appends it raw after the header.
        return baos.toByteArray();
    }

    /**
     * Rebuilds game state from a full slot record, reading in exactly the order serializeGame
     * writes. Each value is assigned straight into GameData, GameConfig, the battle scene calendar
     * or the player as soon as it is read. Equipment and skill names, and skill titles, are not
     * stored; they are looked up in GameData.equipTable and GameData.skillTable by the stored
     * 1-based numbers.
     */
    private static void restoreGame(final byte[] data) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bais);
        // Runs before any saved value is assigned, so the values read below replace whatever it
        // sets up rather than being overwritten by it.
        GameData.loadGameData();
        // Discards the time and level header that writeSlot puts in front of the body.
        dis.readUTF();
        dis.readUTF();
        GameConfig.playMusic = dis.readBoolean();
        GameData.savedChapter = dis.readByte();
        GameData.unlockedSkills = readShorts(dis);
        GameData.heroSkillLevels = readShorts(dis);
        GameCanvas.instance.battleScene.calendar.year = dis.readShort();
        GameCanvas.instance.battleScene.calendar.month = dis.readByte();
        GameCanvas.instance.battleScene.calendar.day = dis.readByte();
        // The year is only assigned; month and day are assigned and then also passed through
        // setDate.
        GameCanvas.instance.battleScene.calendar.setDate(GameCanvas.instance.battleScene.calendar.month, GameCanvas.instance.battleScene.calendar.day);
        GameData.money = dis.readInt();
        final short equipShopLen;
        // A length of 0 leaves GameData.equipShopItems untouched by this method instead of
        // clearing it.
        if ((equipShopLen = dis.readShort()) > 0) {
            GameData.equipShopItems = new ShopPanel[equipShopLen];
            for (int i = 0; i < equipShopLen; ++i) {
                GameData.equipShopItems[i] = new ShopPanel();
                GameData.equipShopItems[i].shopType = dis.readByte();
                // Shop numbers start at 1, so a 0 is the lone short 0 written for a null shop.
                if (GameData.equipShopItems[i].shopType == 0) {
                    // Consumes the second zero byte of the short 0 written for a null panel,
                    // keeping the stream aligned with the next panel.
                    dis.readByte();
                    GameData.equipShopItems[i] = null;
                    continue;
                }
                GameData.equipShopItems[i].kind = dis.readByte();
                GameData.equipShopItems[i].category = dis.readByte();
                GameData.equipShopItems[i].playerClass = dis.readByte();
                final short equipLen;
                // A zero length leaves equips null; itemIds are still read afterwards, matching
                // the writer.
                if ((equipLen = dis.readShort()) > 0) {
                    GameData.equipShopItems[i].equips = new Equipment[equipLen];
                    for (int j = 0; j < equipLen; ++j) {
                        GameData.equipShopItems[i].equips[j] = new Equipment();
                        GameData.equipShopItems[i].equips[j].number = dis.readShort();
                        // Equipment numbers start at 1: a 0 stands for a null entry.
                        if (GameData.equipShopItems[i].equips[j].number == 0) {
                            GameData.equipShopItems[i].equips[j] = null;
                            continue;
                        }
                        // The number is a 1-based row of equipTable, so number 3 takes its name
                        // from equipTable[2][1]. Only the name comes from the table; every other
                        // field comes from the record.
                        final String[] equip = GameData.equipTable[GameData.equipShopItems[i].equips[j].number - 1];
                        GameData.equipShopItems[i].equips[j].name = equip[1];
                        GameData.equipShopItems[i].equips[j].color = dis.readInt();
                        GameData.equipShopItems[i].equips[j].level = dis.readShort();
                        GameData.equipShopItems[i].equips[j].bonusValue = dis.readByte();
                        GameData.equipShopItems[i].equips[j].bonusType = dis.readByte();
                        GameData.equipShopItems[i].equips[j].staminaCap = dis.readByte();
                        GameData.equipShopItems[i].equips[j].burstCap = dis.readByte();
                        GameData.equipShopItems[i].equips[j].skillBonus = dis.readByte();
                        GameData.equipShopItems[i].equips[j].skillType = dis.readByte();
                        GameData.equipShopItems[i].equips[j].skillLevels = readBytes(dis);
                        GameData.equipShopItems[i].equips[j].skillIds = readShorts(dis);
                        GameData.equipShopItems[i].equips[j].staminaRecovery = dis.readByte();
                        GameData.equipShopItems[i].equips[j].burstRecovery = dis.readByte();
                        GameData.equipShopItems[i].equips[j].priceMarkup = dis.readByte();
                        GameData.equipShopItems[i].equips[j].enhanceLevel = dis.readByte();
                        GameData.equipShopItems[i].equips[j].baseValue = dis.readShort();
                        GameData.equipShopItems[i].equips[j].totalPower = dis.readShort();
                        GameData.equipShopItems[i].equips[j].sellPrice = dis.readShort();
                        GameData.equipShopItems[i].equips[j].upgradeLevel = dis.readByte();
                        GameData.equipShopItems[i].equips[j].partIndex = dis.readByte();
                    }
                }
                GameData.equipShopItems[i].itemIds = readShorts(dis);
            }
        }
        final short itemShopLen;
        // Same layout and null handling as the equipment shops.
        if ((itemShopLen = dis.readShort()) > 0) {
            GameData.itemShopItems = new ShopPanel[itemShopLen];
            for (int i = 0; i < itemShopLen; ++i) {
                GameData.itemShopItems[i] = new ShopPanel();
                GameData.itemShopItems[i].shopType = dis.readByte();
                if (GameData.itemShopItems[i].shopType == 0) {
                    dis.readByte();
                    GameData.itemShopItems[i] = null;
                    continue;
                }
                GameData.itemShopItems[i].kind = dis.readByte();
                GameData.itemShopItems[i].category = dis.readByte();
                GameData.itemShopItems[i].playerClass = dis.readByte();
                final short equipLen;
                if ((equipLen = dis.readShort()) > 0) {
                    GameData.itemShopItems[i].equips = new Equipment[equipLen];
                    for (int j = 0; j < equipLen; ++j) {
                        GameData.itemShopItems[i].equips[j] = new Equipment();
                        GameData.itemShopItems[i].equips[j].number = dis.readShort();
                        if (GameData.itemShopItems[i].equips[j].number == 0) {
                            GameData.itemShopItems[i].equips[j] = null;
                            continue;
                        }
                        final String[] equip = GameData.equipTable[GameData.itemShopItems[i].equips[j].number - 1];
                        GameData.itemShopItems[i].equips[j].name = equip[1];
                        GameData.itemShopItems[i].equips[j].color = dis.readInt();
                        GameData.itemShopItems[i].equips[j].level = dis.readShort();
                        GameData.itemShopItems[i].equips[j].bonusValue = dis.readByte();
                        GameData.itemShopItems[i].equips[j].bonusType = dis.readByte();
                        GameData.itemShopItems[i].equips[j].staminaCap = dis.readByte();
                        GameData.itemShopItems[i].equips[j].burstCap = dis.readByte();
                        GameData.itemShopItems[i].equips[j].skillBonus = dis.readByte();
                        GameData.itemShopItems[i].equips[j].skillType = dis.readByte();
                        GameData.itemShopItems[i].equips[j].skillLevels = readBytes(dis);
                        GameData.itemShopItems[i].equips[j].skillIds = readShorts(dis);
                        GameData.itemShopItems[i].equips[j].staminaRecovery = dis.readByte();
                        GameData.itemShopItems[i].equips[j].burstRecovery = dis.readByte();
                        GameData.itemShopItems[i].equips[j].priceMarkup = dis.readByte();
                        GameData.itemShopItems[i].equips[j].enhanceLevel = dis.readByte();
                        GameData.itemShopItems[i].equips[j].baseValue = dis.readShort();
                        GameData.itemShopItems[i].equips[j].totalPower = dis.readShort();
                        GameData.itemShopItems[i].equips[j].sellPrice = dis.readShort();
                        GameData.itemShopItems[i].equips[j].upgradeLevel = dis.readByte();
                        GameData.itemShopItems[i].equips[j].partIndex = dis.readByte();
                    }
                }
                GameData.itemShopItems[i].itemIds = readShorts(dis);
            }
        }
        // Rows come back through readShorts, so rows saved as empty become null rather than
        // zero-length arrays.
        GameData.bagItems = readShortMatrix(dis);
        final short slotsLen;
        // Entries in a group have no null marker, so each one is rebuilt and its number used
        // directly as an equipTable row. A group saved as null or empty, or a whole list saved as
        // null, stays null or untouched.
        if ((slotsLen = dis.readShort()) > 0) {
            GameData.equipsByType = new Equipment[slotsLen][];
            for (int i = 0; i < slotsLen; ++i) {
                final short count;
                if ((count = dis.readShort()) > 0) {
                    GameData.equipsByType[i] = new Equipment[count];
                    for (int j = 0; j < count; ++j) {
                        GameData.equipsByType[i][j] = new Equipment();
                        GameData.equipsByType[i][j].number = dis.readShort();
                        final String[] bagEquip = GameData.equipTable[GameData.equipsByType[i][j].number - 1];
                        GameData.equipsByType[i][j].name = bagEquip[1];
                        GameData.equipsByType[i][j].color = dis.readInt();
                        GameData.equipsByType[i][j].level = dis.readShort();
                        GameData.equipsByType[i][j].bonusValue = dis.readByte();
                        GameData.equipsByType[i][j].bonusType = dis.readByte();
                        GameData.equipsByType[i][j].staminaCap = dis.readByte();
                        GameData.equipsByType[i][j].burstCap = dis.readByte();
                        GameData.equipsByType[i][j].skillBonus = dis.readByte();
                        GameData.equipsByType[i][j].skillType = dis.readByte();
                        GameData.equipsByType[i][j].skillLevels = readBytes(dis);
                        GameData.equipsByType[i][j].skillIds = readShorts(dis);
                        GameData.equipsByType[i][j].staminaRecovery = dis.readByte();
                        GameData.equipsByType[i][j].burstRecovery = dis.readByte();
                        GameData.equipsByType[i][j].priceMarkup = dis.readByte();
                        GameData.equipsByType[i][j].enhanceLevel = dis.readByte();
                        GameData.equipsByType[i][j].baseValue = dis.readShort();
                        GameData.equipsByType[i][j].totalPower = dis.readShort();
                        GameData.equipsByType[i][j].sellPrice = dis.readShort();
                        GameData.equipsByType[i][j].upgradeLevel = dis.readByte();
                        GameData.equipsByType[i][j].partIndex = dis.readByte();
                    }
                }
            }
        }
        // Read in the order written. The position and direction were taken from GameData.heroes[0]
        // when saving but are applied to GameData.player here.
        GameData.player.tag = dis.readShort();
        GameData.player.name = dis.readUTF();
        GameData.player.category = dis.readByte();
        GameData.player.level = dis.readShort();
        GameData.player.points = dis.readInt();
        GameData.player.maxPoints = dis.readInt();
        GameData.player.bonusPoints = dis.readInt();
        GameData.player.skills = readShorts(dis);
        GameData.player.baseStats = readShorts(dis);
        GameData.player.extraStats = readShorts(dis);
        GameData.player.itemStats = readShorts(dis);
        GameData.player.skillStats = readShorts(dis);
        GameData.player.tempStats = readShorts(dis);
        GameData.player.x = dis.readShort();
        GameData.player.y = dis.readShort();
        GameData.player.direction = dis.readByte();
        final short frameLen;
        if ((frameLen = dis.readShort()) > 0) {
            GameData.player.skillGroups = new LevelStats[frameLen][];
            for (int i = 0; i < frameLen; ++i) {
                final short levelLen;
                if ((levelLen = dis.readShort()) > 0) {
                    GameData.player.skillGroups[i] = new LevelStats[levelLen];
                    for (int j = 0; j < levelLen; ++j) {
                        GameData.player.skillGroups[i][j] = new LevelStats();
                        GameData.player.skillGroups[i][j].maxHp = dis.readShort();
                        // loadSkills runs before each skillTable lookup. The stored maxHp value is
                        // the 1-based row: 4 reads skillTable[3], which supplies the name from
                        // column 1 and the title from column 8.
                        GameData.loadSkills();
                        final String[] skill = GameData.skillTable[GameData.player.skillGroups[i][j].maxHp - 1];
                        GameData.player.skillGroups[i][j].name = skill[1];
                        GameData.player.skillGroups[i][j].kind = dis.readByte();
                        GameData.player.skillGroups[i][j].experience = dis.readShort();
                        GameData.player.skillGroups[i][j].level = dis.readByte();
                        GameData.player.skillGroups[i][j].rank = dis.readByte();
                        GameData.player.skillGroups[i][j].skills = readBytes(dis);
                        GameData.player.skillGroups[i][j].power = dis.readShort();
                        GameData.player.skillGroups[i][j].attack = dis.readShort();
                        GameData.player.skillGroups[i][j].defense = dis.readShort();
                        GameData.player.skillGroups[i][j].speed = dis.readShort();
                        GameData.player.skillGroups[i][j].title = skill[8];
                    }
                }
            }
        }
        final short bhLen;
        // A positive number means a full item record follows. A 0 leaves that position null and
        // reads nothing more, matching the writer's marker.
        if ((bhLen = dis.readShort()) > 0) {
            GameData.equippedItems = new Equipment[bhLen];
            for (int i = 0; i < bhLen; ++i) {
                final short num;
                if ((num = dis.readShort()) > 0) {
                    GameData.equippedItems[i] = new Equipment();
                    GameData.equippedItems[i].number = num;
                    final String[] equippedItem = GameData.equipTable[GameData.equippedItems[i].number - 1];
                    GameData.equippedItems[i].name = equippedItem[1];
                    GameData.equippedItems[i].color = dis.readInt();
                    GameData.equippedItems[i].level = dis.readShort();
                    GameData.equippedItems[i].bonusValue = dis.readByte();
                    GameData.equippedItems[i].bonusType = dis.readByte();
                    GameData.equippedItems[i].staminaCap = dis.readByte();
                    GameData.equippedItems[i].burstCap = dis.readByte();
                    GameData.equippedItems[i].skillBonus = dis.readByte();
                    GameData.equippedItems[i].skillType = dis.readByte();
                    GameData.equippedItems[i].skillLevels = readBytes(dis);
                    GameData.equippedItems[i].skillIds = readShorts(dis);
                    GameData.equippedItems[i].staminaRecovery = dis.readByte();
                    GameData.equippedItems[i].burstRecovery = dis.readByte();
                    GameData.equippedItems[i].priceMarkup = dis.readByte();
                    GameData.equippedItems[i].enhanceLevel = dis.readByte();
                    GameData.equippedItems[i].baseValue = dis.readShort();
                    GameData.equippedItems[i].totalPower = dis.readShort();
                    GameData.equippedItems[i].sellPrice = dis.readShort();
                    GameData.equippedItems[i].upgradeLevel = dis.readByte();
                    GameData.equippedItems[i].partIndex = dis.readByte();
                }
            }
        }
        GameData.usedToday = dis.readBoolean();
        GameData.currentHp = dis.readShort();
        GameData.maxHp = dis.readShort();
        GameData.extraAttack = dis.readByte();
        GameData.extraDefense = dis.readByte();
        GameData.extraSpeed = dis.readByte();
        final short rewardLen;
        // The role records written from roleList are read back into GameData.rewardTable,
        // flattened four values per record: record i fills indices 4i to 4i+3, and the last of
        // these holds the direction byte. For example, 2 records give a table of 8, with the
        // second record's tag at index 4.
        if ((rewardLen = dis.readShort()) > 0) {
            GameData.rewardTable = new short[rewardLen * 4];
            for (int i = 0; i < rewardLen; ++i) {
                GameData.rewardTable[i * 4] = dis.readShort();
                GameData.rewardTable[i * 4 + 1] = dis.readShort();
                GameData.rewardTable[i * 4 + 2] = dis.readShort();
                GameData.rewardTable[i * 4 + 3] = dis.readByte();
            }
        }
        // The final two fields, matching the end of serializeGame.
        GameData.mode = dis.readByte();
        GameData.bonusCount = dis.readInt();
        // On the listed models, equipTable is dropped only after every lookup above has used it;
        // other models keep the table.
        if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
            GameData.equipTable = null;
        }
    }

    /**
     * Length-prefixed bytes. Null is written the same as an empty array, and readBytes returns
     * null for both.
     */
    private static void writeBytes(final DataOutputStream dos, final byte[] arr) throws IOException {
        if (arr == null) {
            dos.writeShort(0);
            return;
        }
        dos.writeShort(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            dos.writeByte(arr[i]);
        }
    }

    /**
     * Same scheme for shorts. Lengths must stay below 32768, because the reader takes the prefix
     * as a signed short and returns null for any value of 0 or less.
     */
    private static void writeShorts(final DataOutputStream dos, final short[] arr) throws IOException {
        if (arr == null) {
            dos.writeShort(0);
            return;
        }
        dos.writeShort(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            dos.writeShort(arr[i]);
        }
    }

    /**
     * Outer length, then each row through writeShorts, so a null row and an empty row produce the
     * same bytes.
     */
    private static void writeShortMatrix(final DataOutputStream dos, final short[][] matrix) throws IOException {
        if (matrix == null) {
            dos.writeShort(0);
            return;
        }
        dos.writeShort(matrix.length);
        for (int i = 0; i < matrix.length; ++i) {
            writeShorts(dos, matrix[i]);
        }
    }

    /**
     * Returns null, not an empty array, for a length of 0 or less; callers store that null
     * directly into game fields.
     */
    private static byte[] readBytes(final DataInputStream dis) throws IOException {
        final short len;
        if ((len = dis.readShort()) <= 0) {
            return null;
        }
        final byte[] arr = new byte[len];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = dis.readByte();
        }
        return arr;
    }

    /**
     * Mirror of writeShorts: null for a non-positive length, otherwise exactly len shorts are
     * consumed.
     */
    private static short[] readShorts(final DataInputStream dis) throws IOException {
        final short len;
        if ((len = dis.readShort()) <= 0) {
            return null;
        }
        final short[] arr = new short[len];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = dis.readShort();
        }
        return arr;
    }

    /**
     * Null when the outer length is 0 or less; otherwise each row comes from readShorts and may
     * itself be null.
     */
    private static short[][] readShortMatrix(final DataInputStream dis) throws IOException {
        short[][] matrix = null;
        final short len;
        if ((len = dis.readShort()) > 0) {
            matrix = new short[len][];
            for (int i = 0; i < matrix.length; ++i) {
                matrix[i] = readShorts(dis);
            }
        }
        return matrix;
    }

    /**
     * Draws the slot screen: background, the title for the current mode, one panel per slot with
     * its label and saved text, the saving notice and the back button. Headers are read from
     * storage only while slotInfos is null; otherwise the cached texts are drawn, so refreshSlots
     * has to run after storage changes.
     */
    public static void drawSlots(final Graphics g) {
        int y = 3 * SaveManager.topMargin;
        // Screens up to 176 pixels wide start the list at a fixed 31 instead of three margins.
        if (GameCanvas.instance.screenWidth <= 176) {
            y = 31;
        }
        MainMenu.drawBackground(g);
        if (SaveManager.mode == 0) {
            ResourceUtil.drawOutlinedString(g, "\u8bfb  \u53d6", GameCanvas.instance.screenWidth / 2, 5, 16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        }
        else if (SaveManager.mode == 1) {
            ResourceUtil.drawOutlinedString(g, "\u4fdd  \u5b58", GameCanvas.instance.screenWidth / 2, 5, 16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        }
        // Lazy fill on first draw, doing the same work as refreshSlots.
        if (SaveManager.slotInfos == null) {
            SaveManager.slotInfos = new String[GameConfig.rmsNames.length][];
            for (int j = 0; j < GameConfig.rmsNames.length; ++j) {
                SaveManager.slotInfos[j] = readSlotInfo(j);
            }
        }
        for (int i = 0; i < SaveManager.slotInfos.length; ++i) {
            // The highlighted slot gets a filled box with two white rectangles, the outer one a
            // pixel larger on every side, which gives a two-pixel border.
            if (SaveManager.selectedSlot == i) {
                MainMenu.drawBox(g, 15562280, 9, y, GameCanvas.instance.screenWidth - 8 - 10, ResourceUtil.fontHeight * 2 + 19);
                g.setColor(16777215);
                g.drawRect(9, y, GameCanvas.instance.screenWidth - 8 - 1 - 10, ResourceUtil.fontHeight * 2 + 19 - 1);
                g.drawRect(8, y - 1, GameCanvas.instance.screenWidth - 8 - 1 - 10 + 2, ResourceUtil.fontHeight * 2 + 19 - 1 + 2);
            }
            else {
                MainMenu.drawDarkPanel(g, 9, y, GameCanvas.instance.screenWidth - 8 - 10, ResourceUtil.fontHeight * 2 + 19);
            }
            g.setColor(16776960);
            // An empty slot shows only its 1-based numbered label in the first colour. A saved
            // slot shows the label plus its level text, with the time on a second line.
            if (SaveManager.slotInfos[i] == null) {
                g.drawString(new StringBuffer().append("\u8bb0\u5f55").append(i + 1).toString(), GameCanvas.instance.screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
            }
            g.setColor(16777215);
            if (SaveManager.slotInfos[i] != null) {
                g.drawString(new StringBuffer().append("\u8bb0\u5f55").append(i + 1).append(" ").append(SaveManager.slotInfos[i][1]).toString(), GameCanvas.instance.screenWidth >> 1, y + 4, Graphics.HCENTER | Graphics.TOP);
                // On 128-pixel-wide screens the time loses its first two characters, which are the
                // first two digits of the year as writeSlot builds it.
                if (GameCanvas.instance.screenWidth == 128) {
                    g.drawString(SaveManager.slotInfos[i][0].substring(2), GameCanvas.instance.screenWidth >> 1, y + 4 + ResourceUtil.fontHeight + 8, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    g.drawString(SaveManager.slotInfos[i][0], GameCanvas.instance.screenWidth >> 1, y + 4 + ResourceUtil.fontHeight + 8, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Each panel is fontHeight * 2 + 19 tall with a 4-pixel gap; with a font height of 12,
            // panels are 43 tall and start 47 apart.
            y += ResourceUtil.fontHeight * 2 + 19 + 4;
        }
        if (SaveManager.saving) {
            ResourceUtil.drawOutlinedString(g, "\u6570\u636e\u4fdd\u5b58\u4e2d", GameCanvas.instance.screenWidth >> 1, GameCanvas.instance.screenHeight / 2 - SaveManager.topMargin, 16731392, 16777215, Graphics.HCENTER | Graphics.TOP);
        }
        MainMenu.drawBackButton(g);
    }

    /**
     * Handles one key press for the slot screen. Fire or select acts on selectedSlot according to
     * mode, UP and DOWN move the selection without wrapping, and back returns to previousState.
     */
    public static void handleKey(final int keyCode) {
        if (keyCode == Canvas.FIRE || keyCode == KeyCodes.KEY_SELECT) {
            if (SaveManager.mode == 0) {
                // Only the store's existence is checked here, so a slot whose store exists but is
                // empty still goes on to continueGame.
                if (hasSave(SaveManager.selectedSlot)) {
                    Main.self.continueGame(SaveManager.selectedSlot);//继续游戏
                }
                else {
                    GameCanvas.instance.showDialog("空记录", 1000, 2);
                }
            }
            else if (SaveManager.mode == 1) {
                // saving is true only for the duration of the write and the refresh that follows.
                // The refresh makes the list show the new time and level.
                SaveManager.saving = true;
                final boolean saved = writeSlot(SaveManager.selectedSlot);
                refreshSlots();
                SaveManager.saving = false;
                // The dialog reports the boolean that writeSlot returned.
                GameCanvas.instance.showDialog(saved ? "保存成功" : "保存失败", 1000, 2);
            }
        }
        else if (keyCode == Canvas.UP) {
            if (SaveManager.selectedSlot > 0) {
                --SaveManager.selectedSlot;
            }
        }
        else if (keyCode == Canvas.DOWN) {
            // Stops at the last slot, rmsNames.length - 1.
            if (SaveManager.selectedSlot < GameConfig.rmsNames.length - 1) {
                ++SaveManager.selectedSlot;
            }
        }
        else if (keyCode == KeyCodes.KEY_BACK) {
            GameCanvas.screenState = SaveManager.previousState;
        }
    }
}
