/*
 * Equipment item: rolled from the equipment table, with bonus tiers by grade.
 */
public final class Equipment {

	public short number;
	public String name;
	public int color;
	public short level;
	/**
	 * Effect codes that the primary bonus and the skill bonus can take; codes 0 and 1, which
	 * getEffectName also names, are left out because the two caps have their own fields.
	 */
	private byte[] effectTypes = {2,3,4,5,6,7,8,9,10};
	public byte bonusValue;
	public byte bonusType;
	/**
	 * These stat fields stay 0 when their roll fails, and computePower, describe and
	 * computeSellPrice treat a value of 0 or below as absent.
	 */
	public byte staminaCap;
	public byte burstCap;
	public byte skillBonus;
	public byte skillType;
	/**
	 * skillLevels and skillIds are allocated together with the same length, so index j pairs an id
	 * with its level; both stay null when no skill set was rolled.
	 */
	public byte[] skillLevels;
	public short[] skillIds;
	public byte staminaRecovery;
	public byte burstRecovery;
	/**
	 * Percentage that computeSellPrice adds on top of the base sell price.
	 */
	public byte priceMarkup;
	/**
	 * Subtracted from level to give the wear requirement shown by getDisplayLevel and describe.
	 */
	public byte enhanceLevel;
	public short baseValue;
	public short totalPower;
	public short sellPrice;
	/**
	 * Highest tier reached, from 0 to 3, always set together with the matching color.
	 */
	public byte upgradeLevel;
	public byte partIndex;

	public Equipment() {
	}

	public Equipment(int tableIndex, int grade) {
		this(tableIndex, grade, 0);
	}

	/**
	 * Rolls a new item from row tableIndex - 1 of the equipment table and works through four tiers
	 * in order: base bonus, stat caps, skills, then recovery. Each optional stat succeeds when a
	 * roll from 0 to 100 is at or below its column threshold plus luckBonus. Building stops at the
	 * first tier that grade marks -1, or at the first tier that rolled nothing and is not
	 * guaranteed; at each stop, color, upgradeLevel, totalPower and sellPrice are set for the tier
	 * reached.
	 */
	public Equipment(int tableIndex, int grade, int luckBonus) {
		GameData.loadEquips();
		String[] parts = GameData.equipTable[tableIndex - 1];
		// -1: tier not rolled, 1: tier guaranteed at least one bonus
		int bonusCheck = 0;
		int staminaCheck = 0;
		int burstCheck = 0;
		if (grade == 0) {
			bonusCheck = -1;
			staminaCheck = -1;
			burstCheck = -1;
		} else if (grade == 1) {
			bonusCheck = 1;
			staminaCheck = -1;
			burstCheck = -1;
		} else if (grade == 2) {
			bonusCheck = 1;
			staminaCheck = 1;
			burstCheck = -1;
		} else if (grade == 3) {
			bonusCheck = 1;
			staminaCheck = 1;
			burstCheck = 1;
		}

		// Column layout used below: 0 number, 1 name, 2 part, 3 level, 4 bonus range, then
		// chance/range pairs at 5-6 stamina cap, 7-8 burst cap, 9-10 skill bonus, 11-12 skill set,
		// 13-14 stamina recovery, 15-16 burst recovery, 17-18 price markup and 19-20 enhance
		// level, and 21 base value.
		this.number = ResourceUtil.parseShortSafe(parts[0]);
		this.name = parts[1];
		this.partIndex = ResourceUtil.parseByteSafe(parts[2]);
		this.level = ResourceUtil.parseShortSafe(parts[3]);
		this.baseValue = ResourceUtil.parseShortSafe(parts[21]);
		String[] rangeParts = ResourceUtil.splitString(parts[4], ",");
		// Drawn between the two comma-separated bounds of column 4. The byte cast wraps any value
		// above 127.
		this.bonusValue = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(rangeParts[0]), ResourceUtil.parseShortSafe(rangeParts[1]));
		this.bonusType = this.effectTypes[GameData.randomRange(GameCanvas.random, 0, this.effectTypes.length - 1)];
		short enhanceThreshold = (short) (ResourceUtil.parseShortSafe(parts[17]) + luckBonus);
		String[] enhanceParts = ResourceUtil.splitString(parts[18], ",");
		int enhanceRoll;
		// Example: with a column value of 30 and luckBonus 5, a roll of 35 or below grants the
		// markup. These two rolls happen before the grade checks, so they apply even to grade 0.
		if ((enhanceRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= enhanceThreshold) {
			this.priceMarkup = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(enhanceParts[0]), ResourceUtil.parseShortSafe(enhanceParts[1]));
		}
		short addLevelThreshold = (short) (ResourceUtil.parseShortSafe(parts[19]) + luckBonus);
		String[] addLevelParts = ResourceUtil.splitString(parts[20], ",");
		int addLevelRoll;
		if ((addLevelRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= addLevelThreshold) {
			this.enhanceLevel = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(addLevelParts[0]), ResourceUtil.parseShortSafe(addLevelParts[1]));
		}
		this.upgradeLevel = 0;
		// A grade 0 item ends here with only its base bonus and any markup or enhance level.
		if (bonusCheck == -1) {
			this.color = 16775642;
			this.totalPower = this.computePower();
			this.sellPrice = this.computeSellPrice();
			return;
		}
		int hasStaminaCap = 0;
		short staminaThreshold = (short) (ResourceUtil.parseShortSafe(parts[5]) + luckBonus);
		String[] staminaParts = ResourceUtil.splitString(parts[6], ",");
		int staminaCapRoll;
		if ((staminaCapRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= staminaThreshold) {
			hasStaminaCap = 1;
			this.staminaCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaParts[0]), ResourceUtil.parseShortSafe(staminaParts[1]));
		}
		short burstThreshold = (short) (ResourceUtil.parseShortSafe(parts[7]) + luckBonus);
		String[] burstParts = ResourceUtil.splitString(parts[8], ",");
		int burstCapRoll;
		if ((burstCapRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= burstThreshold) {
			// Both cap rolls set the same flag, so it records whether either cap was rolled.
			hasStaminaCap = 1;
			this.burstCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstParts[0]), ResourceUtil.parseShortSafe(burstParts[1]));
		}
		// When neither cap rolled, a guaranteed tier forces one outcome: a pick of 0 gives a
		// stamina cap, 1 gives a burst cap, and anything else gives both. If the tier is not
		// guaranteed, the item ends at tier 0.
		if (hasStaminaCap == 0) {
			if (bonusCheck != 1) {
				this.color = 16775642;
				this.totalPower = this.computePower();
				this.sellPrice = this.computeSellPrice();
				return;
			}
			int capPick;
			if ((capPick = GameData.randomRange(GameCanvas.random, 0, 2)) == 0) {
				staminaParts = ResourceUtil.splitString(parts[6], ",");
				this.staminaCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaParts[0]), ResourceUtil.parseShortSafe(staminaParts[1]));
			} else if (capPick == 1) {
				burstParts = ResourceUtil.splitString(parts[8], ",");
				this.burstCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstParts[0]), ResourceUtil.parseShortSafe(burstParts[1]));
			} else {
				staminaParts = ResourceUtil.splitString(parts[6], ",");
				this.staminaCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaParts[0]), ResourceUtil.parseShortSafe(staminaParts[1]));
				burstParts = ResourceUtil.splitString(parts[8], ",");
				this.burstCap = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstParts[0]), ResourceUtil.parseShortSafe(burstParts[1]));
			}
		}
		// Reached only when at least one cap is set, whether it was rolled or forced.
		this.upgradeLevel = 1;
		if (staminaCheck == -1) {
			this.color = 6918128;
			this.totalPower = this.computePower();
			this.sellPrice = this.computeSellPrice();
			return;
		}
		int hasSkill = 0;
		short skillThreshold = (short) (ResourceUtil.parseShortSafe(parts[9]) + luckBonus);
		String[] skillParts = ResourceUtil.splitString(parts[10], ",");
		int skillBonusRoll;
		if ((skillBonusRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= skillThreshold) {
			hasSkill = 1;
			this.skillBonus = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(skillParts[0]), ResourceUtil.parseShortSafe(skillParts[1]));
			this.skillType = this.effectTypes[GameData.randomRange(GameCanvas.random, 0, this.effectTypes.length - 1)];
		}
		short skillSetThreshold = (short) (ResourceUtil.parseShortSafe(parts[11]) + luckBonus);
		// Column 12 holds sets separated by "|". Each set reads "ids/count/min,max": a comma list
		// of skill ids, how many skills to grant, and the level bounds.
		String[] skillSets = ResourceUtil.splitString(parts[12], "|");
		int skillSetRoll;
		if ((skillSetRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= skillSetThreshold) {
			hasSkill = 1;
			byte setCount = (byte) skillSets.length;
			String[] skillSetParts = ResourceUtil.splitString(skillSets[GameData.randomRange(GameCanvas.random, 0, setCount - 1)], "/");
			short[] skillIdList = ResourceUtil.splitShorts(skillSetParts[0], ",");
			byte skillCount = ResourceUtil.parseByteSafe(skillSetParts[1]);
			byte[] levelRange = ResourceUtil.splitBytes(skillSetParts[2], ",");
			this.skillIds = new short[skillCount];
			this.skillLevels = new byte[skillCount];
			// Each slot picks from the id list independently, so the same id can appear more than
			// once, and the count comes from the data rather than from the list length.
			for (byte i = 0; i < skillCount; i++) {
				byte pick = (byte) GameData.randomRange(GameCanvas.random, 0, skillIdList.length - 1);
				this.skillIds[i] = skillIdList[pick];
				this.skillLevels[i] = (byte) GameData.randomRange(GameCanvas.random, levelRange[0], levelRange[1]);
			}
		}
		// Uses the same forcing pattern as the caps: 0 gives a skill bonus, 1 gives a skill set,
		// and anything else gives both.
		if (hasSkill == 0) {
			if (staminaCheck != 1) {
				this.color = 6918128;
				this.totalPower = this.computePower();
				this.sellPrice = this.computeSellPrice();
				return;
			}
			int bonusPick;
			if ((bonusPick = GameData.randomRange(GameCanvas.random, 0, 2)) == 0) {
				skillParts = ResourceUtil.splitString(parts[10], ",");
				this.skillBonus = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(skillParts[0]), ResourceUtil.parseShortSafe(skillParts[1]));
				this.skillType = this.effectTypes[GameData.randomRange(GameCanvas.random, 0, this.effectTypes.length - 1)];
			} else if (bonusPick == 1) {
				byte setCount = (byte) skillSets.length;
				String[] skillSetParts = ResourceUtil.splitString(skillSets[GameData.randomRange(GameCanvas.random, 0, setCount - 1)], "/");
				short[] skillIdList = ResourceUtil.splitShorts(skillSetParts[0], ",");
				byte skillCount = ResourceUtil.parseByteSafe(skillSetParts[1]);
				byte[] levelRange = ResourceUtil.splitBytes(skillSetParts[2], ",");
				this.skillIds = new short[skillCount];
				this.skillLevels = new byte[skillCount];
				for (byte i = 0; i < skillCount; i++) {
					byte pick = (byte) GameData.randomRange(GameCanvas.random, 0, skillIdList.length - 1);
					this.skillIds[i] = skillIdList[pick];
					this.skillLevels[i] = (byte) GameData.randomRange(GameCanvas.random, levelRange[0], levelRange[1]);
				}
			} else {
				skillParts = ResourceUtil.splitString(parts[10], ",");
				this.skillBonus = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(skillParts[0]), ResourceUtil.parseShortSafe(skillParts[1]));
				this.skillType = this.effectTypes[GameData.randomRange(GameCanvas.random, 0, this.effectTypes.length - 1)];
				byte setCount = (byte) skillSets.length;
				String[] skillSetParts = ResourceUtil.splitString(skillSets[GameData.randomRange(GameCanvas.random, 0, setCount - 1)], "/");
				short[] skillIdList = ResourceUtil.splitShorts(skillSetParts[0], ",");
				byte skillCount = ResourceUtil.parseByteSafe(skillSetParts[1]);
				byte[] levelRange = ResourceUtil.splitBytes(skillSetParts[2], ",");
				this.skillIds = new short[skillCount];
				this.skillLevels = new byte[skillCount];
				for (byte i = 0; i < skillCount; i++) {
					byte pick = (byte) GameData.randomRange(GameCanvas.random, 0, skillIdList.length - 1);
					this.skillIds[i] = skillIdList[pick];
					this.skillLevels[i] = (byte) GameData.randomRange(GameCanvas.random, levelRange[0], levelRange[1]);
				}
			}
		}
		// Reached only when the item has a skill bonus or a skill set.
		this.upgradeLevel = 2;
		if (burstCheck == -1) {
			this.color = 16762411;
			this.totalPower = this.computePower();
			this.sellPrice = this.computeSellPrice();
			return;
		}
		int hasRecovery = 0;
		short staminaRecThreshold = (short) (ResourceUtil.parseShortSafe(parts[13]) + luckBonus);
		String[] staminaRecParts = ResourceUtil.splitString(parts[14], ",");
		int staminaRecRoll;
		if ((staminaRecRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= staminaRecThreshold) {
			hasRecovery = 1;
			this.staminaRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaRecParts[0]), ResourceUtil.parseShortSafe(staminaRecParts[1]));
		}
		short burstRecThreshold = (short) (ResourceUtil.parseShortSafe(parts[15]) + luckBonus);
		String[] burstRecParts = ResourceUtil.splitString(parts[16], ",");
		int burstRecRoll;
		if ((burstRecRoll = GameData.randomRange(GameCanvas.random, 0, 100)) <= burstRecThreshold) {
			hasRecovery = 1;
			this.burstRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstRecParts[0]), ResourceUtil.parseShortSafe(burstRecParts[1]));
		}
		// If neither recovery rolled, the tier is forced the same way when guaranteed. Otherwise
		// the item ends at tier 2.
		if (hasRecovery == 0) {
			if (burstCheck != 1) {
				this.color = 16762411;
				this.totalPower = this.computePower();
				this.sellPrice = this.computeSellPrice();
				return;
			}
			int recPick;
			if ((recPick = GameData.randomRange(GameCanvas.random, 0, 2)) == 0) {
				staminaRecParts = ResourceUtil.splitString(parts[14], ",");
				this.staminaRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaRecParts[0]), ResourceUtil.parseShortSafe(staminaRecParts[1]));
			} else if (recPick == 1) {
				burstRecParts = ResourceUtil.splitString(parts[16], ",");
				this.burstRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstRecParts[0]), ResourceUtil.parseShortSafe(burstRecParts[1]));
			} else {
				staminaRecParts = ResourceUtil.splitString(parts[14], ",");
				this.staminaRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(staminaRecParts[0]), ResourceUtil.parseShortSafe(staminaRecParts[1]));
				burstRecParts = ResourceUtil.splitString(parts[16], ",");
				this.burstRecovery = (byte) GameData.randomRange(GameCanvas.random, ResourceUtil.parseShortSafe(burstRecParts[0]), ResourceUtil.parseShortSafe(burstRecParts[1]));
			}
		}
		// Top tier: every earlier tier produced at least one stat.
		this.upgradeLevel = 3;
		this.color = 16148249;
		this.totalPower = this.computePower();
		this.sellPrice = this.computeSellPrice();
	}

	/**
	 * Re-reads the table row at number - 1, so it depends on the row's number column matching its
	 * position. Each stat is scaled by its own weight against the midpoint of its range. A roll
	 * exactly at the midpoint scores the full weight: 25 for stamina cap, 20 for burst cap, 50 for
	 * skill bonus, 75 for stamina recovery and 65 for burst recovery.
	 */
	private short computePower() {
		int bonusScore = 0;
		int statScore = 0;
		GameData.loadEquips();
		String[] parts = GameData.equipTable[number - 1];
		int skillScore = 0;
		short[] rangeValues = ResourceUtil.splitShorts(parts[4], ",");
		// Example: baseValue 100, range 10,20, bonusValue 18 gives 100*18*2/30 = 120, minus 100 =
		// 20. A roll below the midpoint makes this negative.
		bonusScore = (short) (this.baseValue * this.bonusValue * 2 / (rangeValues[0] + rangeValues[1]) - this.baseValue);
		if (this.staminaCap > 0) {
			rangeValues = ResourceUtil.splitShorts(parts[6], ",");
			// Example: staminaCap 15 with range 10,20 gives 25*15*2/30 = 25.
			statScore = (short) (25 * this.staminaCap * 2 / (rangeValues[0] + rangeValues[1]));
		}
		if (this.burstCap > 0) {
			rangeValues = ResourceUtil.splitShorts(parts[8], ",");
			statScore += (short) (20 * this.burstCap * 2 / (rangeValues[0] + rangeValues[1]));
		}
		if (this.skillBonus > 0) {
			rangeValues = ResourceUtil.splitShorts(parts[10], ",");
			skillScore = (short) (50 * this.skillBonus * 2 / (rangeValues[0] + rangeValues[1]));
		}
		int skillSetScore = 0;
		// A skill set scores a flat 40 for one skill and 60 for two; any other length scores 0.
		if (this.skillLevels != null) {
			if (this.skillLevels.length == 1) {
				skillSetScore = 40;
			} else if (this.skillLevels.length == 2) {
				skillSetScore = 60;
			}
		}
		short staminaRecScore = 0;
		short burstRecScore = 0;
		if (this.staminaRecovery > 0) {
			rangeValues = ResourceUtil.splitShorts(parts[14], ",");
			staminaRecScore = (short) (75 * this.staminaRecovery * 2 / (rangeValues[0] + rangeValues[1]));
		}
		if (this.burstRecovery > 0) {
			rangeValues = ResourceUtil.splitShorts(parts[16], ",");
			burstRecScore = (short) (65 * this.burstRecovery * 2 / (rangeValues[0] + rangeValues[1]));
		}
		int enhanceScore = 0;
		if (this.enhanceLevel > 0) {
			enhanceScore = 10;
		}
		short totalScore;
		// The percentage scores scale baseValue. Example: 100 + 20 + 100*25/100 = 145. The result
		// is cut to a short.
		return totalScore = (short) (this.baseValue + bonusScore + this.baseValue * (statScore + skillScore + skillSetScore + staminaRecScore + burstRecScore + enhanceScore) / 100);
	}

	private short computeSellPrice() {
		// Recomputes the power instead of reading totalPower. Example: power 145 gives 36, and a
		// markup of 10 adds 36*10/100 = 3, giving 39.
		short sellPrice = (short) (this.computePower() / 4);
		if (this.priceMarkup > 0) {
			sellPrice += (short) (sellPrice * this.priceMarkup / 100);
		}
		return sellPrice;
	}

	/**
	 * Maps item numbers in cycles of six onto indices 0 to 5. For example, number 7 leaves 1 and
	 * gives 0, and number 12 leaves 0 and gives 5. A negative remainder falls through to 0.
	 */
	public final byte getSlotIndex() {
		byte index = 0;
		byte mod;
		if ((mod = (byte) (this.number % 6)) == 0) {
			index = 5;
		} else if (mod > 0) {
			index = (byte) (mod - 1);
		}
		return index;
	}

	/**
	 * Example: level 30 with enhanceLevel 5 gives 25.
	 */
	public final short getDisplayLevel() {
		return (short) (this.level - this.enhanceLevel);
	}

	/**
	 * Maps partIndex 0 to 4 to a body-part label; any other value returns null.
	 */
	private String getPartName() {
		String partName = null;
		switch (this.partIndex) {
			case 0:
				partName = "头部";
				break;
			case 1:
				partName = "身体";
				break;
			case 2:
				partName = "手腕";
				break;
			case 3:
				partName = "膝部";
				break;
			case 4:
				partName = "脚部";
		}
		return partName;
	}

	/**
	 * Names effect codes 0 to 10; any other code returns null.
	 */
	private static String getEffectName(byte effectType) {
		String effectName = null;
		switch (effectType) {
			case 0:
				effectName = "体力上限";
				break;
			case 1:
				effectName = "爆发上限";
				break;
			case 2:
				effectName = "突破";
				break;
			case 3:
				effectName = "传球";
				break;
			case 4:
				effectName = "断球";
				break;
			case 5:
				effectName = "干扰";
				break;
			case 6:
				effectName = "三分球";
				break;
			case 7:
				effectName = "近投";
				break;
			case 8:
				effectName = "上篮/灌篮";
				break;
			case 9:
				effectName = "盖帽";
				break;
			case 10:
				effectName = "篮板";
		}
		return effectName;
	}

	/**
	 * Builds one text line per present stat. Every line passes i through unchanged, and each line
	 * uses the colour of the tier that produced the stat, so the lines follow the order of the
	 * constructor's tiers.
	 */
	public final DataTable describe(int i) {
		DataTable texts;
		(texts = new DataTable()).appendParsed(this.name, i, null, this.color);
		texts.appendParsed("穿戴部位:" + this.getPartName(), i, null, 16775642);
		String levelText;
		// Example: level 30 with enhanceLevel 5 shows "25(30-5)".
		if (this.enhanceLevel > 0) {
			levelText = "穿戴等级:" + (this.level - this.enhanceLevel) + "(" + this.level + "-" + this.enhanceLevel + ")";
		} else {
			levelText = "穿戴等级:" + this.level;
		}
		texts.appendParsed(levelText, i, null, 16775642);
		texts.appendParsed(getEffectName(this.bonusType) + "+" + this.bonusValue, i, null, 16775642);
		if (this.staminaCap > 0) {
			texts.appendParsed("体力上限+" + this.staminaCap, i, null, 6918128);
		}
		if (this.burstCap > 0) {
			texts.appendParsed("爆发上限+" + this.burstCap, i, null, 6918128);
		}
		if (this.skillBonus > 0) {
			texts.appendParsed(getEffectName(this.skillType) + "+" + this.skillBonus, i, null, 16762411);
		}
		// Skill ids are 1-based rows of the skill table. skillIds is safe to walk here because the
		// constructor allocates it together with skillLevels.
		if (this.skillLevels != null) {
			GameData.loadSkills();

			for (int j = 0; j < this.skillIds.length; ++j) {
				String skillName = (GameData.skillTable[this.skillIds[j] - 1])[1];
				texts.appendParsed(skillName + "技能+" + this.skillLevels[j], i, null, 16762411);
			}
		}
		if (this.staminaRecovery > 0) {
			texts.appendParsed("体能恢复+" + this.staminaRecovery + "%", i, null, 16148249);
		}
		if (this.burstRecovery > 0) {
			texts.appendParsed("爆发恢复+" + this.burstRecovery + "%", i, null, 16148249);
		}
		// The markup and level reduction rolled at the start of the constructor are listed last,
		// in their own colour.
		if (this.priceMarkup > 0) {
			texts.appendParsed("出售价格增加" + this.priceMarkup + "%", i, null, 4502797);
		}
		if (this.enhanceLevel > 0) {
			texts.appendParsed("穿戴等级-" + this.enhanceLevel, i, null, 4502797);
		}
		return texts;
	}
}
