/*
 * Holds the game's whole state in static fields and fills it from text resources under /bin. Each
 * raw file or parsed table is read lazily by a load method that does nothing while its cache is
 * set, so reset can null a cache and the next call rereads it. loadGameData runs those loaders in
 * order, then builds scenes, roles, shops, the bag, equipment and the player, giving the player
 * default and saved skills through learnSkill. Skills sit in nine groups keyed by column 2 of the
 * skill table, bag items in three flat id-count arrays keyed by column 5 of the item table, and
 * equipment in five categories keyed by partIndex. Equipped items feed recalculateStats, and
 * useItem consumes one unit only when the item took effect.
 */
import java.util.Random;

/**
 * 游戏核心数据仓库。负责管理所有的游戏状态数据。
 */
public final class GameData {
    /**
     * Restored to 1 by reset, matching this initial value.
     */
    public static byte saveSlot = 1;
    /**
     * Set from chapter once the scene data gives the starting chapter.
     */
    public static byte savedChapter;

    // 玩家与队伍数据
    public static MovingSprite[] heroes;
    public static short[] heroSkillLevels;
    /**
     * Starts as an empty array rather than null; unlockSkill only appends ids that are positive
     * and not yet present.
     */
    public static short[] unlockedSkills = new short[0];
    public static MovingSprite player;
    
    // 背包与装备数据
    public static Equipment[] equippedItems;
    /**
     * Five categories, indexed by each Equipment's partIndex; a category stays null until addEquip
     * puts something in it.
     */
    public static Equipment[][] equipsByType;
    /**
     * Three groups chosen by column 5 of the item table; each group is a flat array of pairs
     * [itemId, count, itemId, count, ...].
     */
    public static short[][] bagItems;
    public static int money;
    
    // 临时状态数据
    public static int bonusCount;
    /**
     * Set by the first type 1 item used; while true, further type 1 items are refused with a hint.
     */
    public static boolean usedToday;
    public static int currentHp;
    public static int maxHp = 100;
    /**
     * Each holds the single largest value from item types 2 to 4, not a running sum.
     */
    public static int extraAttack = 0, extraDefense = 0, extraSpeed = 0;
    
    // 场景与剧情数据
    public static byte chapter;
    public static String[] sceneScripts, sceneNames, sceneBuildings, sceneMusic;
    public static int[] sceneBgColors;
    public static MovingSprite[] roleList;
    public static String[] roleNames, roleDescriptions, roleBodies;
    public static ShopPanel[] equipShopItems, itemShopItems;
    public static String[][] roleBodyChanges, emotions;
    
    // 配置文件原始数据缓存
    public static String playerData;
    public static String[][] skillTable, equipTable, itemTable;
    public static String equipShopData;
    public static String[][] itemShopTable;
    public static String challengeData, sceneData, roleData;
    
    public static short shopDiscount;
    /**
     * Read by findReward in groups of four: an id followed by three values.
     */
    public static short[] rewardTable;
    public static byte mode;

    /**
     * 加载所有的静态游戏数据（通常在游戏启动时调用一次）
     */
    public static void loadGameData() {
        int loopIdx;
        
        // Must run before the reads below, which all parse the cached sceneData text.
        loadScene();
        
        // 场景信息加载
        chapter = ResourceUtil.getConfigByte(sceneData, "default");
        chapter = ResourceUtil.getConfigByte(sceneData, "default");
        savedChapter = chapter;
        
        // The four scene lists and the colour list come from separate sections of the same text,
        // each ended by its own marker.
        sceneScripts = ResourceUtil.readLinesWithPrefix(sceneData, "scene:", "sceneEnd", "=");
        sceneNames = ResourceUtil.readLinesWithPrefix(sceneData, "name:", "nameEnd", "=");
        sceneBuildings = ResourceUtil.readLinesWithPrefix(sceneData, "building:", "buildingEnd", "=");
        sceneMusic = ResourceUtil.readLinesWithPrefix(sceneData, "music:", "musicEnd", "=");
        sceneBgColors = ResourceUtil.readIntValues(sceneData, "bgCor:", "end", "=");

        // 角色信息加载
        loadRoles();
        roleNames = ResourceUtil.readLinesWithPrefix(roleData, "roleName:", "end", "=");
        roleBodies = ResourceUtil.readLinesWithPrefix(roleData, "roleBody:", "roleBodyEnd", "=");
        roleBodyChanges = ResourceUtil.readStringRows(roleData, "bodyChange:", "bodyChangeEnd", "=");

        // 技能、装备与道具信息加载
        loadSkills();
        // On these five device models the equipment table is not preloaded here.
        if (!GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") 
                && !GameConfig.model.equals("K1") && !GameConfig.model.equals("E398") 
                && !GameConfig.model.equals("V600")) {
            loadEquips();
        }
        loadItems();
        loadEquipShop();
        
        // 储存装备店铺物品
        byte equipShopCount = ResourceUtil.getConfigByte(equipShopData, "totalEquipShop");
        // Each shop takes three rows in the table. Only the first row of each three is read here:
        // column 0 is the shop type and column 2 the player class whose goods the shop favours
        // (ShopPanel sets the kind itself).
        String[][] equipShopRows = ResourceUtil.readStringRowsSplit(equipShopData, "equipShop:", "end", null, "\t");
        // One ShopPanel per shop; with three rows per shop the table needs at least equipShopCount
        // * 3 rows.
        equipShopItems = new ShopPanel[equipShopCount];
        for (int i = 0; i < equipShopCount; i++) {
            byte kind = ResourceUtil.parseByteSafe(equipShopRows[i * 3][2]);
            equipShopItems[i] = new ShopPanel(ResourceUtil.parseByteSafe(equipShopRows[i * 3][0]), 0, 0, kind);
        }
        
        // 储存道具店铺物品
        String itemShopData = loadItemShop();
        byte itemShopCount = ResourceUtil.getConfigByte(itemShopData, "totalItemShop");
        itemShopItems = new ShopPanel[itemShopCount];
        for (int i = 0; i < itemShopCount; i++) {
            // Item shops use the three-argument constructor with 1 as the second argument, as
            // refreshShops does when rebuilding them.
            itemShopItems[i] = new ShopPanel(ResourceUtil.parseByteSafe(itemShopTable[i * 3][0]), 1, 0);
        }
        
        // 加载玩家存档数据
        loadPlayer();
        
        // 初始化角色背包物品
        short[][] bagItemsRaw = ResourceUtil.readShortRows(playerData, "bagItems:", "end", null);
        if (bagItemsRaw != null) {
            for (loopIdx = 0; loopIdx < bagItemsRaw.length; loopIdx++) {
                // Each row is [itemId, amount]; addBagItem merges repeated ids into one pair.
                addBagItem(bagItemsRaw[loopIdx][0], bagItemsRaw[loopIdx][1]);
            }
        } else {
            // With no saved items the bag still gets its three empty groups, so later lookups can
            // index a group directly.
            bagItems = new short[3][];
        }
        
        // 初始化角色装备
        short[][] bagEquipsRaw = ResourceUtil.readShortRows(playerData, "bagEquips:", "end", null);
        if (bagEquipsRaw != null) {
            for (loopIdx = 0; loopIdx < bagEquipsRaw.length; loopIdx++) {
                // addEquip files each piece under its partIndex, creating the five categories on
                // first use.
                addEquip(new Equipment(bagEquipsRaw[loopIdx][0], bagEquipsRaw[loopIdx][1]));
            }
        } else {
            equipsByType = new Equipment[5][];
        }
       
        // 读取金钱与主角数据
        money = ResourceUtil.getConfigInt(playerData, "money");

        // Fields by position: 0 tag, 1 name, 2 icon file, 3 sprite file, 4 category, 5
        // comma-separated base stats, 6 skills, 7 extra skill ids.
        String[] playerStrArr = ResourceUtil.readLinesWithPrefix(playerData, "roleData:", "end", "=");
        player = new MovingSprite();
        player.tag = ResourceUtil.parseShortSafe(playerStrArr[0]);
        player.name = playerStrArr[1];
        player.iconFile = playerStrArr[2];
        player.spriteFile = playerStrArr[3];
        player.category = ResourceUtil.parseByteSafe(playerStrArr[4]);
        player.baseStats = ResourceUtil.splitShorts(playerStrArr[5], ",");
        // HP starts at the first base stat, so a list such as "120,30,..." gives hp 120.
        player.hp = player.baseStats[0];
        
        // Eleven slots, the same slots recalculateStats indexes with an item's bonusType and
        // skillType and useItem with its targets.
        player.extraStats = new short[11];
        player.itemStats = new short[11];
        player.skillStats = new short[11];
        player.buffStats = new short[11];
        player.tempStats = new short[11];
        
        // An empty or missing skill field gives six zeroed slots instead of a parsed list.
        if (playerStrArr[6] == null || playerStrArr[6].equals("")) {
            player.skills = new short[6];
        } else {
            player.skills = ResourceUtil.splitShorts(playerStrArr[6], ",");
        }
        
        // 默认技能 ID，再附加存档中额外的技能
        short[] defaultSkillIds = new short[]{1, 7, 13, 19, 25, 31, 37, 43, 49};
        if (playerStrArr[7] != null) {
            short[] extraSkillIds = ResourceUtil.splitShorts(playerStrArr[7], ",");
            for (int k = 0; extraSkillIds != null && k < extraSkillIds.length; k++) {
                defaultSkillIds = ResourceUtil.appendShort(defaultSkillIds, extraSkillIds[k]);
            }
        }
        // learnSkill skips any id the player already has, so a saved id that repeats a default is
        // learned only once.
        for (loopIdx = 0; loopIdx < defaultSkillIds.length; loopIdx++) {
            learnSkill(player, defaultSkillIds[loopIdx]);
        }
        
        equippedItems = new Equipment[5];
        usedToday = false;
        // A fresh game starts at full HP with no attack boost and the daily item still available.
        currentHp = maxHp;
        extraAttack = 0;
        
        emotions = ResourceUtil.readStringRows(ResourceUtil.readTextFile("/bin/emotion.txt"), "em:", "emEnd", null);
        // The shops are already built at this point, so on these models only the cached shop text
        // and item shop table are dropped.
        if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") 
                || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
            itemShopTable = null;
            equipShopData = null;
        }
    }

    public static void unlockSkill(int skillId) {
        // Ids of zero or below and ids already present are ignored, so the list never holds a
        // duplicate.
        if (skillId > 0 && !ResourceUtil.containsShort(unlockedSkills, skillId)) {
            unlockedSkills = ResourceUtil.appendShort(unlockedSkills, skillId);
        }
    }

    public static boolean isSkillUnlocked(int skillId) {
        return ResourceUtil.containsShort(unlockedSkills, skillId) ? true : false;
    }

    /**
     * Clears the game state so a later loadGameData starts over. The parsed tables are nulled and
     * so are reread by their loaders, but the raw playerData, sceneData, roleData and
     * challengeData texts stay cached, and bonusCount, shopDiscount, rewardTable and mode are left
     * as they are.
     */
    public static void reset() {
        saveSlot = 1;
        heroes = null;
        unlockedSkills = null;
        sceneScripts = null;
        equipShopItems = null;
        itemShopItems = null;
        
        // 还原业务缓存
        saveSlot = 1;
        savedChapter = 0;
        heroes = null;
        heroSkillLevels = null;
        unlockedSkills = null;
        player = null;
        equippedItems = null;
        equipsByType = null;
        bagItems = null;
        money = 0;
        usedToday = false;
        currentHp = 0;
        maxHp = 100;
        extraAttack = 0; extraDefense = 0; extraSpeed = 0;
        // The chapter returns to 1; maxHp returns to its initial 100.
        chapter = 1;
        sceneScripts = null;
        sceneNames = null;
        sceneBuildings = null;
        sceneMusic = null;
        sceneBgColors = null;
        roleList = null;
        roleNames = null;
        roleDescriptions = null;
        roleBodies = null;
        equipShopItems = null;
        itemShopItems = null;
        roleBodyChanges = null;
        emotions = null;
        
        // 释放静态缓存表
        skillTable = null;
        equipTable = null;
        itemTable = null;
        equipShopData = null;
        itemShopTable = null;
        
        // Loaded events are cleared together with the game data.
        EventManager.loadedEvents = null;
    }

    /**
     * 按百分比融合附加属性
     */
    public static short[] blendStats(short[] baseStats, short[] bonusStats, short rate) {
        // A null input gives null, not an array of zeros.
        if (baseStats == null || bonusStats == null) {
            return null;
        }
        short[] results = null;
        short loopLimit = (short) baseStats.length;
        results = new short[loopLimit];
        for (int i = 0; i < loopLimit; i++) {
            // The bonus is scaled as a percentage with integer division: base 50, bonus 20, rate
            // 150 gives 50 + 3000 / 100 = 80. The result has baseStats' length, so bonusStats must
            // be at least that long.
            results[i] = (short) (baseStats[i] + bonusStats[i] * rate / 100);
        }
        return results;
    }

    /**
     * 重新计算已佩戴装备带来的属性及技能等级加成
     */
    public static void recalculateStats() {
        int i;
        int j;
        int targetSkillId;
        int targetPartIndex;
        byte targetSkillType;
        
        // Rebuilds all equipment bonuses from scratch, so calling it again after any change of
        // equipment does not add a bonus twice.
        if (equippedItems != null) {
            // The skill table must be present to map each bonus skill id to its group below.
            loadSkills();
            player.extraStats = new short[11];
            for (i = 0; i < player.skillGroups.length; i++) {
                for (j = 0; j < player.skillGroups[i].length; j++) {
                    // Every skill rank is zeroed first, because ranks come only from the equipment
                    // loop that follows.
                    player.skillGroups[i][j].rank = 0;
                }
            }
            
            for (i = 0; i < equippedItems.length; i++) {
                if (equippedItems[i] != null) {
                    // 累加已佩戴装备的基础属性
                    targetPartIndex = equippedItems[i].bonusType;
                    player.extraStats[targetPartIndex] = (short) (player.extraStats[targetPartIndex] + equippedItems[i].bonusValue);
                    
                    if (equippedItems[i].staminaCap > 0) {
                        // Slot 0 also collects every staminaCap and slot 1 every burstCap, on top
                        // of any bonusType bonus aimed at those slots.
                        player.extraStats[0] = (short) (player.extraStats[0] + equippedItems[i].staminaCap);
                    }
                    if (equippedItems[i].burstCap > 0) {
                        player.extraStats[1] = (short) (player.extraStats[1] + equippedItems[i].burstCap);
                    }
                    if (equippedItems[i].skillBonus > 0) {
                        player.extraStats[equippedItems[i].skillType] += equippedItems[i].skillBonus;
                    }
                    
                    // 累加装备附带的技能等级加成
                    if (equippedItems[i].skillLevels != null && equippedItems[i].skillIds != null) {
                        for (targetPartIndex = 0; targetPartIndex < equippedItems[i].skillIds.length; targetPartIndex++) {
                            targetSkillId = equippedItems[i].skillIds[targetPartIndex];
                            // Column 2 of the skill row gives the skill's group number, counted
                            // from 1.
                            targetSkillType = ResourceUtil.parseByteSafe(skillTable[targetSkillId - 1][2]);
                            
                            for (j = 0; j < player.skillGroups[targetSkillType - 1].length; j++) {
                                // A learned skill keeps its skill id in maxHp (see learnSkill), so
                                // this matches the bonus skill against the player's learned
                                // skills; a skill the player lacks gains nothing.
                                if (player.skillGroups[targetSkillType - 1][j].maxHp == equippedItems[i].skillIds[targetPartIndex]) {
                                    player.skillGroups[targetSkillType - 1][j].rank += equippedItems[i].skillLevels[targetPartIndex];
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new array one longer with newSprite last; the passed array is left unchanged, so
     * callers must store the result.
     */
    public static MovingSprite[] appendRole(MovingSprite[] formation, MovingSprite newSprite) {
        if (formation == null) {
            MovingSprite[] fresh = new MovingSprite[1];
            fresh[0] = newSprite;
            return fresh;
        }
        MovingSprite[] fresh = new MovingSprite[formation.length + 1];
        System.arraycopy(formation, 0, fresh, 0, formation.length);
        fresh[fresh.length - 1] = newSprite;
        return fresh;
    }

    /**
     * 以原有参数重新生成所有商店商品
     */
    public static void refreshShops() {
        int sIdx;
        for (sIdx = 0; sIdx < equipShopItems.length; sIdx++) {
            byte targetType = equipShopItems[sIdx].shopType;
            byte targetKind = equipShopItems[sIdx].kind;
            byte targetClass = equipShopItems[sIdx].playerClass;
            equipShopItems[sIdx] = new ShopPanel(targetType, 0, targetKind, targetClass);
        }
        for (sIdx = 0; sIdx < itemShopItems.length; sIdx++) {
            byte targetType = itemShopItems[sIdx].shopType;
            byte targetKind = itemShopItems[sIdx].kind;
            itemShopItems[sIdx] = new ShopPanel(targetType, 1, targetKind);
        }
    }

    public static boolean hasSkill(MovingSprite sprite, int skillId) {
        if (sprite.skillGroups == null) {
            return false;
        }
        boolean exists = false;
        // The skill's group comes from column 2 of its table row; skill ids count from 1.
        byte branchType = (byte) ResourceUtil.parseIntSafe(skillTable[skillId - 1][2]);
        LevelStats[] branch = sprite.skillGroups[branchType - 1];
        
        if (branch != null) {
            for (int idx = 0; idx < branch.length; idx++) {
                // Learned skills store their id in maxHp, which is what is compared here.
                if (branch[idx].maxHp == skillId) {
                    return true;
                }
            }
            return exists;
        }
        return exists;
    }

    public static void learnSkill(MovingSprite sprite, int skillId) {
        // The table may have been nulled by reset, so it is reloaded before any row is read.
        loadSkills();
        if (sprite.skillGroups == null) {
            // Nine groups, indexed by skill group number minus one.
            sprite.skillGroups = new LevelStats[9][];
        }
        
        if (!hasSkill(sprite, skillId)) {
            byte typeId = (byte) ResourceUtil.parseIntSafe(skillTable[skillId - 1][2]);
            LevelStats newSkill = new LevelStats();
            // Columns: 0 id (kept in maxHp), 1 name, 3 comma-separated bytes, 4 to 7 power,
            // attack, defense and speed, 8 title; column 2 gave the group.
            newSkill.maxHp = (short) ResourceUtil.parseIntSafe(skillTable[skillId - 1][0]);
            newSkill.name = skillTable[skillId - 1][1];
            newSkill.skills = ResourceUtil.splitBytes(skillTable[skillId - 1][3], ",");
            
            // 剩余数值属性字段映射
            newSkill.power = (short) ResourceUtil.parseIntSafe(skillTable[skillId - 1][4]);
            newSkill.attack = (short) ResourceUtil.parseIntSafe(skillTable[skillId - 1][5]);
            newSkill.defense = (short) ResourceUtil.parseIntSafe(skillTable[skillId - 1][6]);
            newSkill.speed = (short) ResourceUtil.parseIntSafe(skillTable[skillId - 1][7]);
            newSkill.title = skillTable[skillId - 1][8];
            newSkill.kind = typeId;
            
            // The group array is replaced by a copy one longer, with the new skill last.
            sprite.skillGroups[typeId - 1] = appendSkill(sprite.skillGroups[typeId - 1], newSkill);
        }
    }

    /**
     * Same growth pattern as appendRole: a null branch becomes a one-element array.
     */
    private static LevelStats[] appendSkill(LevelStats[] branch, LevelStats item) {
        if (branch == null) {
            LevelStats[] newBranch = new LevelStats[1];
            newBranch[0] = item;
            return newBranch;
        }
        LevelStats[] newBranch = new LevelStats[branch.length + 1];
        System.arraycopy(branch, 0, newBranch, 0, branch.length);
        newBranch[newBranch.length - 1] = item;
        return newBranch;
    }

    public static void addEquip(Equipment equip) {
        if (equipsByType == null) {
            equipsByType = new Equipment[5][];
        }
        // The category is picked by partIndex, so that value must lie in 0 to 4.
        equipsByType[equip.partIndex] = appendEquip(equipsByType[equip.partIndex], equip);
    }

    /**
     * Returns a new array with item appended; a null bag yields a one-element array.
     */
    public static Equipment[] appendEquip(Equipment[] bag, Equipment item) {
        if (bag == null) {
            Equipment[] newBag = new Equipment[1];
            newBag[0] = item;
            return newBag;
        }
        Equipment[] newBag = new Equipment[bag.length + 1];
        System.arraycopy(bag, 0, newBag, 0, bag.length);
        newBag[newBag.length - 1] = item;
        return newBag;
    }

    /**
     * Returns a copy without the entry at targetIdx. A one-element bag gives null, the same value
     * an empty category holds. Example: removing index 2 from four items copies indexes 0 and 1,
     * then index 3 into slot 2.
     */
    public static Equipment[] removeEquipAt(Equipment[] bag, int targetIdx) {
        if (bag == null || bag.length == 1) {
            return null;
        }
        Equipment[] newBag = new Equipment[bag.length - 1];
        if (targetIdx == 0) {
            System.arraycopy(bag, 1, newBag, 0, bag.length - 1);
        } else if (targetIdx == bag.length - 1) {
            System.arraycopy(bag, 0, newBag, 0, bag.length - 1);
        } else {
            System.arraycopy(bag, 0, newBag, 0, targetIdx);
            System.arraycopy(bag, targetIdx + 1, newBag, targetIdx, bag.length - targetIdx - 1);
        }
        return newBag;
    }

    public static void addBagItem(int itemId, int amount) {
        if (bagItems == null) {
            bagItems = new short[3][];
        }
        // The item table gives the group for an id in column 5 of its row, counting ids from 1.
        loadItems();
        byte groupIndex = ResourceUtil.parseByteSafe(itemTable[itemId - 1][5]);
        
        if (bagItems[groupIndex] == null) {
            bagItems[groupIndex] = new short[2];
            bagItems[groupIndex][0] = (short) itemId;
            bagItems[groupIndex][1] = (short) amount;
        } else {
            boolean itemExists = false;
            // 遍历物品列表，累加已有物品或新增
            for (int i = 0; i < bagItems[groupIndex].length; i += 2) {
                // Pairs are walked two at a time: group [4, 2] with item 4 amount 3 becomes [4,
                // 5]; adding item 9 amount 1 then gives [4, 5, 9, 1].
                if (bagItems[groupIndex][i] == itemId) {
                    bagItems[groupIndex][i + 1] = (short) (bagItems[groupIndex][i + 1] + amount);
                    itemExists = true;
                    break;
                }
            }
            if (!itemExists) {
                bagItems[groupIndex] = ResourceUtil.appendShort(bagItems[groupIndex], itemId);
                bagItems[groupIndex] = ResourceUtil.appendShort(bagItems[groupIndex], amount);
            }
        }
    }

    public static void removeBagItem(int itemId, int amount) {
        if (bagItems == null) {
            return;
        }
        loadItems();
        byte groupIndex = ResourceUtil.parseByteSafe(itemTable[itemId - 1][5]);
        int remaining = amount;
        
        // Stops once the requested amount is taken or the pairs run out; when an item holds fewer
        // than requested, the shortfall is ignored.
        for (int i = 0; remaining > 0 && i < bagItems[groupIndex].length / 2; i++) {
            if (bagItems[groupIndex][i * 2] == itemId) {
                if (bagItems[groupIndex][i * 2 + 1] >= remaining) {
                    bagItems[groupIndex][i * 2 + 1] = (short) (bagItems[groupIndex][i * 2 + 1] - remaining);
                    remaining = 0;
                } else {
                    remaining = remaining - bagItems[groupIndex][i * 2 + 1];
                    bagItems[groupIndex][i * 2 + 1] = 0;
                }
                
                // 数量用尽时移除该物品的 ID 与数量两项
                if (bagItems[groupIndex][i * 2 + 1] <= 0) {
                    // Removing at i * 2 twice drops the id and then its count, which has shifted
                    // into the same slot: [4, 5, 9, 0] with i = 1 becomes [4, 5, 0] and then [4,
                    // 5].
                    bagItems[groupIndex] = ResourceUtil.removeShort(bagItems[groupIndex], i * 2);
                    bagItems[groupIndex] = ResourceUtil.removeShort(bagItems[groupIndex], i * 2);
                }
            }
        }
    }

    public static boolean hasBagItem(int itemId) {
        boolean owned = false;
        if (getBagItemCount(itemId) > 0) {
            owned = true;
        }
        return owned;
    }

    /**
     * Returns the count of the first matching pair, or 0 when the group is empty or the id is
     * absent.
     */
    public static int getBagItemCount(int itemId) {
        short count = 0;
        if (bagItems == null) {
            // A missing bag is created empty here, so a lookup can leave bagItems set.
            bagItems = new short[3][];
        }
        loadItems();
        byte groupIndex = ResourceUtil.parseByteSafe(itemTable[itemId - 1][5]);
        if (bagItems[groupIndex] != null) {
            for (int i = 0; i < bagItems[groupIndex].length / 2; i++) {
                if (bagItems[groupIndex][2 * i] == itemId) {
                    return bagItems[groupIndex][2 * i + 1];
                }
            }
            return count;
        }
        return count;
    }

    /**
     * Positive values add, negative values remove their absolute amount, and zero changes nothing.
     */
    public static void changeBagItem(int itemId, int changeCount) {
        if (changeCount > 0) {
            addBagItem(itemId, changeCount);
        } else if (changeCount < 0) {
            removeBagItem(itemId, Math.abs(changeCount));
        }
    }

    /**
     * Returns a hint only when a once-per-day item is refused; every other path returns null.
     * Column 2 of the item row picks the effect, column 3 holds its value and column 4 a
     * comma-separated list of targets.
     */
    public static String useItem(int itemId) {
        String extraHint = null;
        boolean consumed = false;
        
        loadItems();
        byte effectType = ResourceUtil.parseByteSafe(itemTable[itemId - 1][2]);
        short numericValue = ResourceUtil.parseShortSafe(itemTable[itemId - 1][3]);
        byte[] targets = ResourceUtil.splitBytes(itemTable[itemId - 1][4], ",");
        
        // 0: 技能书，1: 每天一次的恢复，2-4: 取较大的加成值，5: 指定属性加成
        if (effectType == 0) {
            // A skill book uses its own item id as the skill id, both for the lookup and for
            // learnSkill.
            LevelStats targetFrame = player.findFrame(itemId);
            if (targetFrame == null) {
                learnSkill(player, itemId);
                GameCanvas.instance.showDialogOpt(new StringBuffer().append("系统提示|恭喜，您学会了【")
                        .append(player.findFrame(itemId).name).append("】技能！").toString(), -1, 0, false);
                consumed = true;
            } else if (!targetFrame.isMaxLevel()) {
                // Each use adds 50 experience; tryLevelUp then decides whether the skill's level
                // rises.
                targetFrame.experience = (short) (targetFrame.experience + 50);
                
                String msgHint = new StringBuffer().append("系统提示|【").append(targetFrame.name).append("】技能经验 +50").toString();
                byte oldLevel = targetFrame.level;
                if (targetFrame.tryLevelUp()) {
                    msgHint = new StringBuffer().append(msgHint).append("|【")
                            .append(targetFrame.name).append("】技能从").append(oldLevel)
                            .append("级升到了").append(targetFrame.level).append("级！").toString();
                }
                GameCanvas.instance.showDialogOpt(msgHint, -1, 0, false);
                consumed = true;
            } else {
                // A skill already at its top level leaves consumed false, so the book is kept.
                GameCanvas.instance.showDialogOpt(new StringBuffer().append("系统提示|使用失败！|友情提示：【")
                        .append(targetFrame.name).append("】已经升到顶级！").toString(), -1, 0, false);
            }
        } else if (effectType == 1) {
            if (!usedToday) {
                usedToday = true;
                // targets[0] == 1 表示完全恢复
                if (targets[0] == 1) {
                    currentHp = maxHp;
                } else {
                    // A partial heal is capped: HP 80 plus 30 with a maximum of 100 ends at 100.
                    currentHp = currentHp + numericValue;
                    if (currentHp > maxHp) {
                        currentHp = maxHp;
                    }
                }
                consumed = true;
            } else {
                extraHint = "一天只能使用一次!";
            }
        } else if (effectType == 2) {
            // Boosts do not stack: with extraAttack at 15, an item worth 10 leaves it at 15, yet
            // the item is still consumed.
            if (numericValue > extraAttack) {
                extraAttack = numericValue;
            }
            consumed = true;
        } else if (effectType == 3) {
            if (numericValue > extraDefense) {
                extraDefense = numericValue;
            }
            consumed = true;
        } else if (effectType == 4) {
            if (numericValue > extraSpeed) {
                extraSpeed = numericValue;
            }
            consumed = true;
        } else if (effectType == 5) {
            for (int i = 0; i < targets.length; i++) {
                byte targetAttr = targets[i];
                // Each listed attribute index gains 10 skill stat points, so an index listed twice
                // gains 20.
                player.skillStats[targetAttr] += 10;
            }
            consumed = true;
        }
        
        if (consumed) {
            // Exactly one unit is taken, and only when the effect applied.
            removeBagItem(itemId, 1);
        }
        return extraHint;
    }

    private static int randomIn(Random r, int min, short length) {
        // The offset is taken modulo length, so the result lies in min to min + length - 1.
        return min + Math.abs(Integer.MIN_VALUE + r.nextInt()) % length;
    }

    /**
     * Both ends are included: min 3 and max 5 give a span of 3 and results 3, 4 or 5. The span is
     * cast to short, so it must fit in that range.
     */
    public static int randomRange(Random r, int min, int max) {
        return randomIn(r, min, (short) (max - min + 1));
    }

    /**
     * Shell sort in place, ascending by the given column, halving the gap each pass: five rows are
     * sorted with gaps 2 and then 1. Rows with equal keys are not swapped within a pass, but the
     * order of equal rows is not kept overall.
     */
    public static void sortByColumn(short[][] matrix, byte colIndex) {
        if (matrix == null) {
            return;
        }
        int total = matrix.length;
        for (int gap = total / 2; gap != 0; gap /= 2) {
            for (int i = gap; i < total; i++) {
                short[] key = matrix[i];
                int j = i - gap;
                for (short[] current = matrix[j]; 
                        key[colIndex] < current[colIndex] && j >= 0 && j < total; 
                        current = matrix[j]) {
                    matrix[j + gap] = matrix[j];
                    j = j - gap;
                    // j 越界时停止比较
                    if (j < 0 || j >= total) {
                        break;
                    }
                }
                // The held row is placed at the last position its key was compared against, one
                // gap beyond where the shifting stopped.
                matrix[j + gap] = key;
            }
        }
    }

    /**
     * Returns the index of the largest value, choosing the last one on a tie because of the <=
     * test; null gives -1 and values must not be empty.
     */
    public static byte indexOfMax(short[] values) {
        if (values == null) {
            return -1;
        }
        byte targetIdx = 0;
        short curMax = values[0];
        for (int i = 0; i < values.length; i++) {
            if (curMax <= values[i]) {
                curMax = values[i];
                targetIdx = (byte) i;
            }
        }
        return targetIdx;
    }

    /**
     * Returns a new array with the three values after the first matching id, or null when no group
     * matches or the table is absent.
     */
    public static short[] findReward(int skillId) {
        short[] reward = null;
        if (rewardTable != null) {
            for (int i = 0; i < rewardTable.length; i += 4) {
                if (rewardTable[i] == skillId) {
                    return new short[]{rewardTable[i + 1], rewardTable[i + 2], rewardTable[i + 3]};
                }
            }
            return reward;
        }
        return reward;
    }

    /**
     * This and the other load methods read their file only while the cache is null, so a repeat
     * call costs nothing until reset clears the cache.
     */
    public static void loadSkills() { 
        if (skillTable == null) { 
            String file = ResourceUtil.readTextFile("/bin/skill.txt"); 
            skillTable = ResourceUtil.readStringRowsSplit(file, "skills:", "end", null, "\t"); 
        } 
    }

    public static void loadPlayer() { 
        if (playerData == null) { 
            playerData = ResourceUtil.readTextFile("/bin/allPlayer.txt"); 
        } 
    }

    public static void loadEquips() { 
        if (equipTable == null) { 
            String file = ResourceUtil.readTextFile("/bin/equip.txt"); 
            equipTable = ResourceUtil.readStringRowsSplit(file, "equip:", "end", null, "\t"); 
        } 
    }

    public static void loadItems() { 
        if (itemTable == null) { 
            String file = ResourceUtil.readTextFile("/bin/item.txt"); 
            itemTable = ResourceUtil.readStringRowsSplit(file, "item:", "end", null, "\t"); 
        } 
    }

    public static void loadEquipShop() {
        if (equipShopData == null) { 
            equipShopData = ResourceUtil.readTextFile("/bin/equipShop.txt"); 
        }
    }

    /**
     * The raw text is returned on every call, so a later new game still counts its item shops;
     * the table itself is read only once.
     */
    public static String loadItemShop() {
        String data = ResourceUtil.readTextFile("/bin/itemShop.txt"); 
        if (itemShopTable == null) { 
            itemShopTable = ResourceUtil.readStringRowsSplit(data, "itemShop:", "end", null, "\t"); 
        }
        return data;
    }

    /**
     * challengeData is never cleared by reset, so it is read at most once per run.
     */
    public static void loadChallenge() { 
        if (challengeData == null) { 
            challengeData = ResourceUtil.readTextFile("/bin/challenge.txt"); 
        } 
    }

    public static void loadScene() { 
        if (sceneData == null) { 
            sceneData = ResourceUtil.readTextFile("/bin/scene.txt"); 
        } 
    }

    public static void loadRoles() { 
        if (roleData == null) { 
            roleData = ResourceUtil.readTextFile("/bin/role.txt"); 
        } 
    }
}
