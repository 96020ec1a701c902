/*
 * Runs scripted map events. Events are loaded per phase from a text file, or statically as
 * date-triggered events. An event starts when the hero's area overlaps its rectangle or the
 * calendar reaches its date, and its script is then played row by row. startEvent resets the
 * interpreter state, update walks the running event's rows from stepIndex, and executeCommand runs
 * one row, usually ending with advanceStep. Commands that hand control to dialogs, panels,
 * battles, camera or movement leave stepIndex unchanged, so the script waits on that row until
 * advanceStep is called. Conditions feed conditionMet through conditionState, and "{" / "}" rows
 * push and pop per-depth enable flags that allBlocksOpen checks before any other command runs.
 */
import java.util.Vector;

/**
 * One interpreter instance; all methods share its fields, and only one event runs at a time,
 * guarded by executing.
 */
public final class EventManager {
	/**
	 * True from startEvent until endEvent; every trigger method returns early while it is set, so
	 * a second event cannot start over a running one.
	 */
	public boolean executing;
	/**
	 * Events of the current phase, filled by loadPhase; null when the file is unreadable or no
	 * event with an area was found.
	 */
	public MapInfo[] events;
	/**
	 * Last area event the hero stood in; triggerByArea only starts an auto event when the match
	 * differs from it, so standing still inside one area does not replay it.
	 */
	private MapInfo currentEvent;
	/**
	 * Result of the latest findAreaEvent call, kept between calls.
	 */
	private MapInfo matchedEvent;
	/**
	 * Event whose script update is playing; cleared by endEvent.
	 */
	public MapInfo runningEvent;
	/**
	 * Set with pendingEvent by updatePendingEvent to the first enabled, non-auto event not
	 * reported by isSkillUnlocked whose rectangle overlaps the given area; both are cleared when
	 * none overlaps.
	 */
	public boolean hasPendingEvent;
	public MapInfo pendingEvent;
	/**
	 * Set by the 虚拟战斗 command and compared by 战斗结果; startEvent resets it to 0.
	 */
	public byte battleOutcome;
	/**
	 * Set by 连续执行; update decrements it for every row it processes, and while it is positive
	 * advanceStep(1) moves past movement rows without waiting.
	 */
	public short continuousCount;
	/**
	 * Also set by 连续执行; advanceStep(0) and advanceStep(2 and up) count it down, and a kind-2 step
	 * only advances once it reaches 0.
	 */
	public short coopScriptCount;
	/**
	 * Committed result of the last condition row, written by advanceStep from conditionState and
	 * copied into blockFlags when a "{" row opens a block; starts true for each event.
	 */
	public boolean conditionMet;
	// 0 = undecided, 1 = condition passed, 2 = condition failed
	public byte conditionState;
	/**
	 * Gates update; set by startEvent and cleared by endEvent.
	 */
	public boolean scriptRunning;
	/**
	 * Set by the 暂停 command; while no more than pauseDuration ms have passed since pauseStartTime,
	 * update returns without running rows.
	 */
	private boolean paused;
	private long pauseStartTime;
	private short pauseDuration;
	// pairs of (block depth, enabled flag)
	public short[] blockFlags;
	/**
	 * Date-triggered events shared by all instances, filled by loadEvents and scanned by
	 * checkTrigger.
	 */
	public static MapInfo[] loadedEvents;
	/**
	 * Current brace nesting depth of the running script; 0 at top level and never decremented
	 * below 0.
	 */
	private short blockDepth;
	// pairs of (block depth, chosen option)
	private String[] levelValues;
	/**
	 * When set, triggerByArea adopts the matched event as current without running it; cleared once
	 * the hero is in no event area.
	 */
	public boolean retainEvent;
	/**
	 * Index of the script row to run next.
	 */
	public short stepIndex;
	/**
	 * Highest row index update has already run; a row only runs when stepIndex passes this, so a
	 * row that did not advance is not rerun every frame.
	 */
	public short lastStepIndex = -1;
	public boolean inComment;
	/**
	 * Date last fully scanned by checkTrigger (with lastDay), so the same day is not scanned
	 * twice.
	 */
	public byte lastMonth;
	public byte lastDay;

	/**
	 * Records a chosen option for the current blockDepth, which the 选择了 command later reads back
	 * through getLevelValue. Depths are stored as decimal strings, e.g. depth 2 with value "A"
	 * adds the pair {"2", "A"}.
	 */
	public final void putLevelValue(String value) {
		if (levelValues == null) {
			levelValues = new String[2];
			levelValues[0] = String.valueOf(blockDepth);
			levelValues[1] = value;
			return;
		}
		// Overwrites in place when this depth already has a pair, so each depth holds at most one
		// value.
		for (int idx = 0; idx < levelValues.length; idx += 2) {
			if (levelValues[idx].equals(String.valueOf(blockDepth))) {
				levelValues[idx + 1] = value;
				return;
			}
		}
		// Grows by exactly one pair, so the array length stays even.
		String[] grown = new String[levelValues.length + 2];
		System.arraycopy(levelValues, 0, grown, 0, levelValues.length);
		levelValues = grown;
		grown[grown.length - 2] = String.valueOf(blockDepth);
		grown[grown.length - 1] = value;
	}

	/**
	 * Called when a "}" closes a block: drops the pair for the current depth and every pair stored
	 * after it.
	 */
	private void removeLevelValue() {
		if (levelValues == null) {
			return;
		}
		short cut = -1;
		// Walks pairs from the end downward, so cut ends at the earliest matching pair. Example:
		// pairs for depths 1, 2, 3 at depth 2 give cut 2, which keeps only the depth-1 pair.
		for (int idx = levelValues.length - 1; idx > 0; idx -= 2) {
			if (ResourceUtil.parseIntSafe(levelValues[idx - 1]) == blockDepth) {
				cut = (short) (idx - 1);
			}
		}
		// cut stays -1 when no pair matches, leaving the array unchanged; cut 0 means the first
		// pair matched, so nothing survives.
		if (cut > 0) {
			String[] kept = new String[cut];
			System.arraycopy(levelValues, 0, kept, 0, kept.length);
			levelValues = kept;
		} else if (cut == 0) {
			levelValues = null;
		}
	}

	/**
	 * Returns the value stored for the current depth, or null if none, which 选择了 treats as a
	 * mismatch.
	 */
	private String getLevelValue() {
		for (int idx = 0; levelValues != null && idx < levelValues.length - 1; idx += 2) {
			if (ResourceUtil.parseIntSafe(levelValues[idx]) == blockDepth) {
				return levelValues[idx + 1];
			}
		}
		return null;
	}

	/**
	 * Same pair layout as putLevelValue in a short array: depth, then 1 for enabled or 0 for
	 * disabled.
	 */
	private void putLevelFlag(boolean flag) {
		if (blockFlags == null) {
			blockFlags = new short[2];
			blockFlags[0] = blockDepth;
			blockFlags[1] = flag ? (short) 1 : (short) 0;
			return;
		}
		for (int idx = 0; idx < blockFlags.length; idx += 2) {
			if (blockFlags[idx] == blockDepth) {
				blockFlags[idx + 1] = flag ? (short) 1 : (short) 0;
				return;
			}
		}
		short[] grown = new short[blockFlags.length + 2];
		System.arraycopy(blockFlags, 0, grown, 0, blockFlags.length);
		blockFlags = grown;
		grown[grown.length - 2] = blockDepth;
		grown[grown.length - 1] = flag ? (short) 1 : (short) 0;
	}

	/**
	 * Truncates at the earliest pair for the current depth, as removeLevelValue does, so flags of
	 * closed blocks do not linger.
	 */
	private void removeLevelFlag() {
		if (blockFlags == null) {
			return;
		}
		short cut = -1;
		for (int idx = blockFlags.length - 1; idx > 0; idx -= 2) {
			if (blockFlags[idx - 1] == blockDepth) {
				cut = (short) (idx - 1);
			}
		}
		if (cut > 0) {
			short[] kept = new short[cut];
			System.arraycopy(blockFlags, 0, kept, 0, kept.length);
			blockFlags = kept;
		} else if (cut == 0) {
			blockFlags = null;
		}
	}

	/**
	 * Returns false when any recorded block at a depth up to and including blockDepth is disabled,
	 * so a false condition mutes every block nested inside it. Example: flags {1,0, 2,1} at depth
	 * 2 give false because depth 1 is off.
	 */
	private boolean allBlocksOpen() {
		for (int idx = 0; blockFlags != null && idx < blockFlags.length - 1; idx += 2) {
			if (blockFlags[idx] <= blockDepth && blockFlags[idx + 1] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds events from the phaseAll section and then the section for the given phase; each
	 * section holds eventAmount blocks named event1 to eventN.
	 */
	public final void loadPhase(String text, int phase) {
		// Cleared first, so a missing file or empty sections leave no events from an earlier
		// phase.
		events = null;
		String raw;
		if ((raw = ResourceUtil.readTextFile(text)) == null) {
			return;
		}
		String allSection = ResourceUtil.extractSection(raw, "phaseAll:", "phaseAllEnd");
		String phaseSection;
		// Proceeds when either section exists; the missing one is passed on to the config helpers
		// as null.
		if ((phaseSection = ResourceUtil.extractSection(raw, "phase" + phase + ":", "phase" + phase + "End")) != null || allSection != null) {
			Vector vector = new Vector();
			short allCount = ResourceUtil.getConfigShort(allSection, "eventAmount");
			for (int k = 0; k < allCount; k++) {
				String block;
				short id = ResourceUtil.getConfigShort(block = ResourceUtil.extractSection(allSection, "event" + (k + 1) + ":",
						"event" + (k + 1) + "End"), "id");
				String name = ResourceUtil.getConfigValue(block, "name");
				short[] area = ResourceUtil.getConfigShorts(block, "area");
				boolean autoFlag = ResourceUtil.getConfigBool(block, "auto");
				boolean loopFlag = ResourceUtil.getConfigBool(block, "loop");
				boolean enableFlag = ResourceUtil.getConfigBool(block, "enable");
				String[][] scripts = ResourceUtil.readStringRows(block, "script:", "scriptEnd", "=");
				// Events without an area are dropped, since area triggering reads values[0..3] as
				// a rectangle.
				if (area != null) {
					MapInfo event;
					(event = new MapInfo()).code = id;
					event.label = name;
					event.values = area;
					event.auto = autoFlag;
					event.loop = loopFlag;
					event.enabled = enableFlag;
					event.texts = scripts;
					vector.addElement(event);
				}
			}
			short phaseCount = ResourceUtil.getConfigShort(phaseSection, "eventAmount");
			for (int k = 0; k < phaseCount; k++) {
				String block;
				short id = ResourceUtil.getConfigShort(block = ResourceUtil.extractSection(phaseSection, "event" + (k + 1) + ":",
						"event" + (k + 1) + "End"), "id");
				String name = ResourceUtil.getConfigValue(block, "name");
				short[] area = ResourceUtil.getConfigShorts(block, "area");
				boolean autoFlag = ResourceUtil.getConfigBool(block, "auto");
				boolean loopFlag = ResourceUtil.getConfigBool(block, "loop");
				boolean enableFlag = ResourceUtil.getConfigBool(block, "enable");
				// Rows of phase-specific events are read with a null separator, unlike the "="
				// passed for phaseAll rows.
				String[][] scripts = ResourceUtil.readStringRows(block, "script:", "scriptEnd", null);
				if (area != null) {
					MapInfo event;
					(event = new MapInfo()).code = id;
					event.label = name;
					event.values = area;
					event.auto = autoFlag;
					event.loop = loopFlag;
					event.enabled = enableFlag;
					event.texts = scripts;
					vector.addElement(event);
				}
			}
			// events stays null when nothing was kept.
			if (vector.size() > 0) {
				events = new MapInfo[vector.size()];
				vector.copyInto(events);
			}
		}
	}

	/**
	 * Starts the auto event whose rectangle the given area overlaps. Nothing happens while an
	 * event runs or while the first hero slot is null.
	 */
	public final void triggerByArea(short[] area) {
		if (executing) {
			return;
		}
		if (GameData.heroes[0] != null) {
			matchedEvent = findAreaEvent(area);
			if (matchedEvent != null) {
				// With retainEvent set, the match becomes current at once, so neither branch below
				// runs it.
				if (retainEvent) {
					currentEvent = matchedEvent;
				}
				// Runs only on a change of event: first entry from no area, or moving straight
				// into another event's area.
				if (currentEvent == null) {
					currentEvent = matchedEvent;
					if (currentEvent.auto && currentEvent.enabled) {
						runAutoEvent(currentEvent);
					}
				} else if (currentEvent != matchedEvent) {
					currentEvent = null;
					currentEvent = matchedEvent;
					if (currentEvent.auto && currentEvent.enabled) {
						runAutoEvent(currentEvent);
					}
				}
			} else {
				// Leaving every event area forgets the current event, so walking back in can
				// trigger it again.
				currentEvent = null;
				if (retainEvent) {
					retainEvent = false;
				}
			}
		}
	}

	/**
	 * Returns the first event in events order that overlaps area, is enabled and auto, and whose
	 * code GameData.isSkillUnlocked does not report; null while executing or for a null area.
	 */
	private MapInfo findAreaEvent(short[] area) {
		if (!executing && area != null) {
			for (int idx = 0; events != null && idx < events.length; idx++) {
				if (ResourceUtil.rectsIntersect(events[idx].values[0], events[idx].values[1], events[idx].values[2],
						events[idx].values[3], area[0], area[1], area[2], area[3]) && events[idx].enabled
						&& events[idx].auto && !GameData.isSkillUnlocked(events[idx].code)) {
					return events[idx];
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Same test as findAreaEvent but for non-auto events, which are only stored here and not
	 * started.
	 */
	public final void updatePendingEvent(short[] area) {
		if (executing || area == null) {
			return;
		}
		int found = 0;
		for (int idx = 0; events != null && idx < events.length; idx++) {
			if (ResourceUtil.rectsIntersect(events[idx].values[0], events[idx].values[1], events[idx].values[2],
					events[idx].values[3], area[0], area[1], area[2], area[3]) && events[idx].enabled
					&& !events[idx].auto && !GameData.isSkillUnlocked(events[idx].code)) {
				hasPendingEvent = true;
				pendingEvent = events[idx];
				found = 1;
				break;
			}
		}
		if (found == 0) {
			hasPendingEvent = false;
			pendingEvent = null;
		}
	}

	/**
	 * Starts the event only if it is auto and nothing else is running.
	 */
	private void runAutoEvent(MapInfo event) {
		if (executing) {
			return;
		}
		if (event.auto) {
			startEvent(event);
		}
	}

	/**
	 * Shows cmd[idx] as a dialog. With two more tokens both are parsed as ints; otherwise -1 fills
	 * the first number and cmd[idx + 1] the second, e.g. {text, "2"} gives (text, -1, 2). At least
	 * one token must follow idx.
	 */
	private static void showPrompt(String[] cmd, int idx) {
		if (idx + 2 < cmd.length) {
			GameCanvas.instance.showDialog(cmd[idx], ResourceUtil.parseIntSafe(cmd[idx + 1]), ResourceUtil.parseIntSafe(cmd[idx + 2]));
		} else {
			GameCanvas.instance.showDialog(cmd[idx], -1, ResourceUtil.parseIntSafe(cmd[idx + 1]));
		}
	}

	/**
	 * Resets all per-script state; the rows themselves run on later update calls.
	 */
	public final void startEvent(MapInfo event) {
		if (executing) {
			return;
		}
		executing = true;
		runningEvent = event;
		stepIndex = 0;
		lastStepIndex = -1;
		battleOutcome = 0;
		blockDepth = 0;
		levelValues = null;
		blockFlags = null;
		GameData.heroes[0].setAnimFrame(0);
		// Each event starts as if the last condition passed, so a "{" before any condition opens
		// an enabled block.
		conditionMet = true;
		conditionState = 0;
		continuousCount = 0;
		coopScriptCount = 0;
		System.out.println("执行事件:" + event.label + ",编号=" + event.code);
		scriptRunning = true;
	}

	/**
	 * Records the event through completeEvent, clears its owner's frozen flag if it has an owner,
	 * and frees the interpreter for the next trigger.
	 */
	private void endEvent() {
		scriptRunning = false;
		completeEvent();
		if (runningEvent.owner != null) {
			runningEvent.owner.frozen = false;
		}
		runningEvent = null;
		executing = false;
		System.out.println("事件结束");
	}

	/**
	 * Per-frame driver. Within one call rows run in order as long as each moves stepIndex to the
	 * next index; a row that leaves stepIndex unchanged halts progress until advanceStep is
	 * called.
	 */
	public final void update() {
		if (scriptRunning) {
			if (paused) {
				// Still inside the pause window; once it has passed, the 暂停 row is stepped over
				// and rows resume in this same call.
				if (System.currentTimeMillis() - pauseStartTime <= pauseDuration) {
					return;
				}
				paused = false;
				advanceStep(0);
			}
			for (int idx = 0; runningEvent != null && runningEvent.texts != null && idx < runningEvent.texts.length; idx++) {
				// Matches only the row at stepIndex, and only once; since the loop goes on with
				// idx + 1, a stepIndex just advanced is picked up on the next iteration.
				if (idx == stepIndex && stepIndex > lastStepIndex) {
					lastStepIndex = stepIndex;
					if (continuousCount > 0) {
						continuousCount--;
					}
					if (!inComment) {
						if (!runningEvent.texts[idx][0].startsWith("/*")) {
							// executeCommand does its own advancing; continue skips the increment
							// below so a row is not counted twice.
							executeCommand(runningEvent.texts[idx], 0);
							continue;
						}
						inComment = true;
					} else if (runningEvent.texts[idx][0].startsWith("*/")) {
						inComment = false;
					}
					stepIndex++;
				}
			}
			// Running past the last row, or having no script, ends the event, which also records
			// it through completeEvent.
			if (runningEvent != null && (runningEvent.texts == null || stepIndex > runningEvent.texts.length - 1)) {
				System.out.println("step越界，结束脚本");
				System.out.println("事件\u201c" + runningEvent.label + " " + runningEvent.code + "\u201d执行结束");
				endEvent();
			}
		}
	}

	/**
	 * Marks a non-looping event with a positive code as done through GameData.unlockSkill; looping
	 * events and codes of 0 or less are not recorded here.
	 */
	private void completeEvent() {
		if (runningEvent != null && !runningEvent.loop && runningEvent.code > 0) {
			GameData.unlockSkill(runningEvent.code);
		}
	}

	/**
	 * Runs the command at cmd[idx] and, for a passing condition, the command after its arguments
	 * in the same row by recursion. A pass sets conditionState to 1 only if still undecided; a
	 * failure sets 2 and skips the rest of the row, so with several conditions in a row any
	 * failure wins. Example: row "有道具", "5", "改变金钱", "100" adds 100 money only when item 5 is in
	 * the bag.
	 */
	private void executeCommand(String[] cmd, int idx) {
		// Braces are handled before the allBlocksOpen check, so depth stays balanced even inside a
		// disabled block.
		if (cmd[idx].equals("}")) {
			removeLevelFlag();
			removeLevelValue();
			if (blockDepth > 0) {
				blockDepth--;
			}
			advanceStep(0);
		} else if (cmd[idx].equals("{")) {
			// The new block's flag is the condition committed by the previous row's advanceStep.
			blockDepth++;
			putLevelFlag(conditionMet);
			advanceStep(0);
		} else if (!allBlocksOpen()) {
			advanceStep(0);
		} else {
			System.out.println("执行事件:" + ",step=" + stepIndex + "," + "层=" + blockDepth + "," + cmd[idx]);
			// Compares the calendar with year and month: 大于 passes on compareDate result 1, 小于 on
			// -1, 等于 on 0; chained commands start four tokens after the command.
			if (cmd[idx].equals("比较日期")) {
				String op = cmd[idx + 1];
				int year = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				int month = ResourceUtil.parseIntSafe(cmd[idx + 3]);
				if (op.equals("大于")) {
					if (GameCanvas.instance.battleScene.calendar.compareDate(year, month) == 1) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 4 < cmd.length) {
							executeCommand(cmd, idx + 4);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				} else {
					if (!op.equals("小于")) {
						if (op.equals("等于")) {
							if (GameCanvas.instance.battleScene.calendar.compareDate(year, month) == 0) {
								if (conditionState == 0) {
									conditionState = 1;
								}
								if (idx + 4 < cmd.length) {
									executeCommand(cmd, idx + 4);
								} else {
									advanceStep(0);
								}
							} else {
								conditionState = 2;
								advanceStep(0);
							}
						}
						return;
					}
					if (GameCanvas.instance.battleScene.calendar.compareDate(year, month) == -1) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 4 < cmd.length) {
							executeCommand(cmd, idx + 4);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				}
			} else if (cmd[idx].equals("虚拟战斗")) {
				// Stores an outcome for a later 战斗结果 row to test.
				battleOutcome = (byte) ResourceUtil.parseIntSafe(cmd[idx + 1]);
				advanceStep(0);
			} else if (cmd[idx].equals("改变好感度")) {
				// Clamps GameData.mode to -128..127; e.g. mode 120 plus 20 becomes 127.
				int delta = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				if (GameData.mode + delta < -128) {
					GameData.mode = -128;
				} else if (GameData.mode + delta > 127) {
					GameData.mode = 127;
				} else {
					GameData.mode += delta;
				}
				advanceStep(0);
			} else if (cmd[idx].equals("判断好感度")) {
				// 大于 tests mode > value and 小于 tests mode < value, so equal values fail both.
				String op = cmd[idx + 1];
				int value = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				if (!op.equals("大于")) {
					if (op.equals("小于")) {
						if (GameData.mode < value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else if (GameData.mode > value) {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 3 < cmd.length) {
						executeCommand(cmd, idx + 3);
					} else {
						advanceStep(0);
					}
				} else {
					conditionState = 2;
					advanceStep(0);
				}
			} else if (cmd[idx].equals("获得装备")) {
				int equipId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				int equipLevel = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				Equipment equip;
				GameData.addEquip(equip = new Equipment(equipId, equipLevel));
				advanceStep(0);
			} else if (cmd[idx].equals("显示挑战值")) {
				// Shows the bonus count through showPrompt as (text, -1, 2) and does not call
				// advanceStep, so the script waits on this row.
				showPrompt(new String[] { "挑战值：" + GameData.bonusCount, "2" }, 0);
			} else if (cmd[idx].equals("判断精力")) {
				// Same comparison pattern as 判断好感度, applied to GameData.currentHp.
				String op = cmd[idx + 1];
				int value = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				if (!op.equals("大于")) {
					if (op.equals("小于")) {
						if (GameData.currentHp < value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else if (GameData.currentHp > value) {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 3 < cmd.length) {
						executeCommand(cmd, idx + 3);
					} else {
						advanceStep(0);
					}
				} else {
					conditionState = 2;
					advanceStep(0);
				}
			} else if (cmd[idx].equals("改变精力")) {
				int delta = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				// Keeps currentHp within 0..maxHp; e.g. 8 with maxHp 10 plus 5 gives 10.
				if (GameData.currentHp + delta < 0) {
					GameData.currentHp = 0;
				} else if (GameData.currentHp + delta > GameData.maxHp) {
					GameData.currentHp = GameData.maxHp;
				} else {
					GameData.currentHp += delta;
				}
				advanceStep(0);
			} else if (cmd[idx].equals("改变精力上限")) {
				// Floors maxHp at 0, then pulls currentHp down if it now exceeds the new maximum.
				int delta = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				if (GameData.maxHp + delta < 0) {
					GameData.maxHp = 0;
				} else {
					GameData.maxHp += delta;
				}
				if (GameData.currentHp > GameData.maxHp) {
					GameData.currentHp = GameData.maxHp;
				}
				advanceStep(0);
			} else if (cmd[idx].equals("判断挑战值")) {
				// Same pattern on GameData.bonusCount.
				String op = cmd[idx + 1];
				int value = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				if (!op.equals("大于")) {
					if (op.equals("小于")) {
						if (GameData.bonusCount < value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else if (GameData.bonusCount > value) {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 3 < cmd.length) {
						executeCommand(cmd, idx + 3);
					} else {
						advanceStep(0);
					}
				} else {
					conditionState = 2;
					advanceStep(0);
				}
			} else if (cmd[idx].equals("改变挑战值")) {
				// bonusCount never drops below 0; no upper bound is applied.
				int delta = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				if (GameData.bonusCount + delta < 0) {
					GameData.bonusCount = 0;
				} else {
					GameData.bonusCount += delta;
				}
				advanceStep(0);
			} else if (cmd[idx].equals("有道具")) {
				int itemId;
				if (!GameData.hasBagItem(itemId = ResourceUtil.parseIntSafe(cmd[idx + 1]))) {
					conditionState = 2;
					advanceStep(0);
				} else {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 2 < cmd.length) {
						executeCommand(cmd, idx + 2);
					} else {
						advanceStep(0);
					}
				}
			} else if (cmd[idx].equals("无道具")) {
				int itemId;
				if (GameData.hasBagItem(itemId = ResourceUtil.parseIntSafe(cmd[idx + 1]))) {
					conditionState = 2;
					advanceStep(0);
				} else {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 2 < cmd.length) {
						executeCommand(cmd, idx + 2);
					} else {
						advanceStep(0);
					}
				}
			} else if (cmd[idx].equals("判断道具")) {
				// Takes item id, operator and count, then compares GameData.getBagItemCount;
				// chained commands start four tokens on.
				int itemId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
				String op = cmd[idx + 2];
				int count = ResourceUtil.parseIntSafe(cmd[idx + 3]);
				if (!op.equals("大于")) {
					if (op.equals("小于")) {
						if (GameData.getBagItemCount(itemId) < count) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 4 < cmd.length) {
								executeCommand(cmd, idx + 4);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else if (GameData.getBagItemCount(itemId) > count) {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 4 < cmd.length) {
						executeCommand(cmd, idx + 4);
					} else {
						advanceStep(0);
					}
				} else {
					conditionState = 2;
					advanceStep(0);
				}
			} else if (cmd[idx].equals("判断等级")) {
				// Same comparison on GameData.player.level.
				String op = cmd[idx + 1];
				int value = ResourceUtil.parseIntSafe(cmd[idx + 2]);
				if (!op.equals("大于")) {
					if (op.equals("小于")) {
						if (GameData.player.level < value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else if (GameData.player.level > value) {
					if (conditionState == 0) {
						conditionState = 1;
					}
					if (idx + 3 < cmd.length) {
						executeCommand(cmd, idx + 3);
					} else {
						advanceStep(0);
					}
				} else {
					conditionState = 2;
					advanceStep(0);
				}
			} else if (cmd[idx].equals("改变道具")) {
				GameData.changeBagItem(ResourceUtil.parseIntSafe(cmd[idx + 1]), ResourceUtil.parseIntSafe(cmd[idx + 2]));
				advanceStep(0);
			} else if (cmd[idx].equals("对话")) {
				// Hands the rest of the row to showMessage and does not advance; the script waits
				// on this row.
				GameCanvas.instance.battleScene.showMessage(cmd, idx + 1);
			} else if (cmd[idx].equals("对话中选择")) {
				// Creates the popup once, then fills its list with every token after the command,
				// e.g. 3 options for a 4-token row, and waits without advancing.
				if (GameCanvas.instance.battleScene.popup == null) {
					GameCanvas.instance.battleScene.popup = new Popup();
					GameCanvas.instance.battleScene.popup.updateLayout();
				}
				GameCanvas.instance.battleScene.popup.listItems = new String[cmd.length - (idx + 1)];
				for (int k = idx + 1; k < cmd.length; k++) {
					GameCanvas.instance.battleScene.popup.listItems[k - (idx + 1)] = cmd[k];
				}
				GameCanvas.instance.battleScene.popup.mode = Popup.MODE_LIST;
				GameCanvas.instance.battleScene.popup.active = true;
				GameCanvas.instance.battleScene.hasPopup = true;
			} else {
				String chosen;
				if (cmd[idx].equals("选择了")) {
					// Compares with the option stored for the current depth by putLevelValue.
					if ((chosen = getLevelValue()) == null || !chosen.equals(cmd[idx + 1])) {
						System.out.println("和" + cmd[idx + 1] + "不匹配");
						conditionState = 2;
						advanceStep(0);
					} else {
						System.out.println("和" + cmd[idx + 1] + "匹配");
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 2 < cmd.length) {
							executeCommand(cmd, idx + 2);
						} else {
							advanceStep(0);
						}
					}
				} else if (cmd[idx].equals("买装备")) {
					// Opens the shop panel without advancing: the byte is 0 for equipment and 1
					// for items, true for buying and false for selling.
					GameCanvas.instance.battleScene.openPanel(cmd, (byte) 0, true, idx + 1);
				} else if (cmd[idx].equals("卖装备")) {
					GameCanvas.instance.battleScene.openPanel(cmd, (byte) 0, false, idx + 1);
				} else if (cmd[idx].equals("升级装备商店")) {
					short shopId = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					// shopId is 1-based; the shop's kind rises by one per call, up to 2.
					if (GameData.equipShopItems[shopId - 1].kind < 2) {
						GameData.equipShopItems[shopId - 1].kind++;
					}
					advanceStep(0);
				} else if (cmd[idx].equals("装备商店等级")) {
					int shopId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					String op = cmd[idx + 2];
					// Compares the equipment shop's kind with level; chained commands start four
					// tokens on.
					int level = ResourceUtil.parseIntSafe(cmd[idx + 3]);
					if (!op.equals("大于")) {
						if (op.equals("小于")) {
							if (GameData.equipShopItems[shopId - 1].kind < level) {
								if (conditionState == 0) {
									conditionState = 1;
								}
								if (idx + 4 < cmd.length) {
									executeCommand(cmd, idx + 4);
								} else {
									advanceStep(0);
								}
							} else {
								conditionState = 2;
								advanceStep(0);
							}
						}
					} else if (GameData.equipShopItems[shopId - 1].kind > level) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 4 < cmd.length) {
							executeCommand(cmd, idx + 4);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				} else if (cmd[idx].equals("买道具")) {
					GameCanvas.instance.battleScene.openPanel(cmd, (byte) 1, true, idx + 1);
				} else if (cmd[idx].equals("卖道具")) {
					GameCanvas.instance.battleScene.openPanel(cmd, (byte) 1, false, idx + 1);
				} else if (cmd[idx].equals("升级道具商店")) {
					short shopId = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					// Same as 升级装备商店 on itemShopItems, capped at 2.
					if (GameData.itemShopItems[shopId - 1].kind < 2) {
						GameData.itemShopItems[shopId - 1].kind++;
					}
					advanceStep(0);
				} else if (cmd[idx].equals("道具商店等级")) {
					int shopId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					String op = cmd[idx + 2];
					// Same as 装备商店等级 on itemShopItems.
					int level = ResourceUtil.parseIntSafe(cmd[idx + 3]);
					if (!op.equals("大于")) {
						if (op.equals("小于")) {
							if (GameData.itemShopItems[shopId - 1].kind < level) {
								if (conditionState == 0) {
									conditionState = 1;
								}
								if (idx + 4 < cmd.length) {
									executeCommand(cmd, idx + 4);
								} else {
									advanceStep(0);
								}
							} else {
								conditionState = 2;
								advanceStep(0);
							}
						}
					} else if (GameData.itemShopItems[shopId - 1].kind > level) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 4 < cmd.length) {
							executeCommand(cmd, idx + 4);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				} else if (cmd[idx].equals("挑战")) {
					// 挑战 and 战斗 hand the remaining tokens to the battle scene and wait without
					// advancing.
					GameCanvas.instance.battleScene.openTradeView(cmd, idx + 1);
				} else if (cmd[idx].equals("战斗")) {
					GameCanvas.instance.battleScene.resolveBattle(cmd, idx + 1);
				} else if (cmd[idx].equals("清除BOSS") || cmd[idx].equals("清除敌人")) {
					// Both names pass the id to focusRole and wait without advancing.
					GameCanvas.instance.battleScene.focusRole(ResourceUtil.parseIntSafe(cmd[idx + 1]));
				} else if (cmd[idx].equals("复活")) {
					advanceStep(0);
				} else if (cmd[idx].equals("完成事件") || cmd[idx].equals("去除事件")) {
					// Records the given code directly, so that event counts as done without
					// running.
					GameData.unlockSkill(ResourceUtil.parseIntSafe(cmd[idx + 1]));
					advanceStep(0);
				} else if (cmd[idx].equals("全恢复")) {
					advanceStep(0);
				} else if (cmd[idx].equals("换场景")) {
					// With a HUD present the change goes through its opening transition; without
					// one GameScene.pendingEvent gets the second argument and the scene is entered
					// at once. Both paths record the current event but neither ends the script nor
					// advances.
					if (GameCanvas.instance.battleScene.hud != null) {
						GameCanvas.instance.battleScene.hud.setPhase(Hud.PHASE_MAIN);
						GameCanvas.instance.battleScene.hud.startOpening();
						GameCanvas.instance.battleScene.hud.setTarget(ResourceUtil.parseByteSafe(cmd[idx + 1]),
								ResourceUtil.parseByteSafe(cmd[idx + 2]));
					} else {
						GameScene.pendingEvent = ResourceUtil.parseByteSafe(cmd[idx + 2]);
						GameCanvas.instance.battleScene.enterScene(ResourceUtil.parseByteSafe(cmd[idx + 1]));
					}
					completeEvent();
				} else if (cmd[idx].equals("转向")) {
					// Any exception while parsing or turning is caught and the row is still
					// stepped over, so a bad row cannot stall the script.
					try {
						short spriteId = ResourceUtil.parseShortSafe(cmd[idx + 1]);
						byte direction = ResourceUtil.parseByteSafe(cmd[idx + 2]);
						MovingSprite sprite;
						if ((sprite = (MovingSprite) GameCanvas.instance.battleScene.spriteLayer.findActor(spriteId)) != null) {
							sprite.setDirection(direction);
						} else {
							System.out.println("找不到转向人物,id=" + spriteId);
						}
						advanceStep(0);
					} catch (Exception ex) {
						System.out.println("转向参数错误:" + ResourceUtil.joinStrings(cmd));
						advanceStep(0);
					}
				} else if (cmd[idx].equals("走动")) {
					try {
						short spriteId = ResourceUtil.parseShortSafe(cmd[idx + 1]);
						byte direction = ResourceUtil.parseByteSafe(cmd[idx + 2]);
						MovingSprite sprite = (MovingSprite) GameCanvas.instance.battleScene.spriteLayer.findActor(spriteId);
						System.out.println("走动人物=" + sprite);
						if (sprite != null) {
							// Directions 0..3 set the facing and call planMove: a positive count
							// moves as is, a negative one moves with turnWhileMoving off, and 0
							// only turns.
							if (direction < 4) {
								sprite.setDirection(direction);
								int steps;
								if ((steps = ResourceUtil.parseIntSafe(cmd[idx + 3])) > 0) {
									sprite.planMove(steps);
								} else if (steps < 0) {
									sprite.turnWhileMoving = false;
									sprite.planMove(steps);
								}
							} else {
								// Direction 4 and up sends the sprite to a target given by three
								// ints; only 4 sets horizontalFirst.
								if (direction == 4) {
									sprite.horizontalFirst = true;
								} else {
									sprite.horizontalFirst = false;
								}
								sprite.moveTo(ResourceUtil.parseIntSafe(cmd[idx + 3]), ResourceUtil.parseIntSafe(cmd[idx + 4]),
										ResourceUtil.parseIntSafe(cmd[idx + 5]));
							}
							// Waits for the move unless 连续执行 is active, in which case the script
							// goes on at once.
							advanceStep(1);
						} else {
							System.out.println("找不到走动人物,id=" + spriteId);
							// A missing sprite takes the cooperative path, which advances only
							// once coopScriptCount is 0.
							advanceStep(2);
						}
					} catch (Exception ex) {
						System.out.println("走动参数错误:" + ResourceUtil.joinStrings(cmd));
						advanceStep(0);
					}
				} else if (cmd[idx].equals("战斗结果")) {
					System.out.println("战斗结果=" + battleOutcome);
					// Passes when the number equals battleOutcome, which is 0 unless 虚拟战斗 set it
					// since startEvent.
					if (ResourceUtil.parseIntSafe(cmd[idx + 1]) == battleOutcome) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 2 < cmd.length) {
							executeCommand(cmd, idx + 2);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				} else if (cmd[idx].equals("已发生事件")) {
					int eventId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					System.out.println("eventId=" + eventId);
					// Passes when the code is in GameData.unlockedSkills; 未发生事件 below is the
					// inverse.
					if (!ResourceUtil.containsShort(GameData.unlockedSkills, eventId)) {
						conditionState = 2;
						advanceStep(0);
					} else {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 2 < cmd.length) {
							executeCommand(cmd, idx + 2);
						} else {
							advanceStep(0);
						}
					}
				} else if (cmd[idx].equals("未发生事件")) {
					int eventId = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					System.out.println("eventId=" + eventId);
					if (ResourceUtil.containsShort(GameData.unlockedSkills, eventId)) {
						conditionState = 2;
						advanceStep(0);
					} else {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 2 < cmd.length) {
							executeCommand(cmd, idx + 2);
						} else {
							advanceStep(0);
						}
					}
				} else if (cmd[idx].equals("结束脚本")) {
					// Ends the event at once; remaining rows never run.
					endEvent();
				} else if (cmd[idx].equals("游戏结局")) {
					// Resets game data and returns to the cover screen; the script is not ended
					// here.
					GameData.reset();
					Main.self.returnCover();
				} else if (cmd[idx].equals("场景抖动")) {
					advanceStep(0);
				} else if (cmd[idx].equals("场景抖动停")) {
					advanceStep(0);
				} else if (cmd[idx].equals("休息")) {
					// Sets sleepTimer to 30, refreshes shops, restores currentHp to maxHp, clears
					// the extra stats and usedToday, and waits without advancing.
					GameCanvas.instance.battleScene.sleepTimer = 30;
					GameCanvas.instance.battleScene.sleeping = true;
					GameData.refreshShops();
					GameData.currentHp = GameData.maxHp;
					GameData.extraAttack = 0;
					GameData.extraDefense = 0;
					GameData.extraSpeed = 0;
					GameData.usedToday = false;
				} else if (cmd[idx].equals("连续执行")) {
					// coopScriptCount is copied after advanceStep(0), so that call's countdown
					// does not eat into the new count. Example: with 3, update's per-row decrement
					// leaves 2 and then 1 for the next two rows, so their movement continues,
					// while the third row sees 0 and waits.
					continuousCount = ResourceUtil.parseShortSafe(cmd[idx + 1]);
					advanceStep(0);
					coopScriptCount = continuousCount;
				} else if (cmd[idx].equals("切换焦点")) {
					byte focusType;
					// Type 0 pins the camera to an absolute point, type 1 follows the actor with
					// the given id; both wait on this row when they succeed, and a missing actor
					// is logged and stepped over.
					if ((focusType = ResourceUtil.parseByteSafe(cmd[idx + 1])) == 0) {
						GameCanvas.instance.battleScene.cameraPointX = ResourceUtil.parseShortSafe(cmd[idx + 2]);
						GameCanvas.instance.battleScene.cameraPointY = ResourceUtil.parseShortSafe(cmd[idx + 3]);
						GameCanvas.instance.battleScene.cameraTarget = 0;
						GameCanvas.instance.battleScene.cameraIdle = false;
						GameCanvas.instance.battleScene.useManualCamera = true;
						System.out.println("切换到绝对坐标");
					} else if (focusType == 1) {
						short spriteId = ResourceUtil.parseShortSafe(cmd[idx + 2]);
						GameCanvas.instance.battleScene.cameraSprite = GameCanvas.instance.battleScene.spriteLayer.findActor(spriteId);
						if (GameCanvas.instance.battleScene.cameraSprite != null) {
							GameCanvas.instance.battleScene.cameraTarget = 1;
							GameCanvas.instance.battleScene.cameraIdle = false;
							GameCanvas.instance.battleScene.useManualCamera = true;
							System.out.println("切换到角色" + spriteId + "坐标");
						} else {
							System.out.println("焦点对象不存在,id=" + spriteId);
							advanceStep(0);
						}
					}
				} else if (cmd[idx].equals("恢复焦点")) {
					// Returns the camera to its default mode and waits without advancing.
					GameCanvas.instance.battleScene.cameraIdle = false;
					GameCanvas.instance.battleScene.useManualCamera = false;
				} else if (cmd[idx].equals("显示表情")) {
					// emotionIndex is 1-based into GameData.emotions, whose rows hold a file for
					// SelectionList.load and a frame index; a missing actor is logged and the row
					// still advances.
					short spriteId = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					byte emotionIndex = (byte) ResourceUtil.parseIntSafe(cmd[idx + 2]);
					SceneNode actor;
					if ((actor = GameCanvas.instance.battleScene.spriteLayer.findActor(spriteId)) != null) {
						String emoteText = GameData.emotions[emotionIndex - 1][0];
						short emoteFrame = (short) ResourceUtil.parseIntSafe(GameData.emotions[emotionIndex - 1][1]);
						SelectionList selection;
						(selection = new SelectionList()).load(emoteText);
						selection.setIndex(emoteFrame);
						IntroSprite intro = new IntroSprite(actor, selection);
						// Any earlier emote on the same actor is marked dead, so an actor shows
						// one emote at a time. Every item in effects is cast to IntroSprite, so
						// the list must hold only those.
						for (int k = 0; GameCanvas.instance.battleScene.overlay.items != null && k < GameCanvas.instance.battleScene.overlay.items.length; k++) {
							if (((IntroSprite) GameCanvas.instance.battleScene.overlay.items[k]).actor == actor) {
								((IntroSprite) GameCanvas.instance.battleScene.overlay.items[k]).dead = true;
								System.out.println("移除旧表情");
							}
						}
						GameCanvas.instance.battleScene.overlay.add(intro);
					} else {
						System.out.println("表情对象找不到id=" + spriteId);
					}
					advanceStep(0);
				} else if (cmd[idx].equals("暂停")) {
					// Duration in ms, cast to short; 0 or less, including values above 32767 that
					// wrap negative, steps over at once.
					pauseDuration = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					if (pauseDuration > 0) {
						pauseStartTime = System.currentTimeMillis();
						paused = true;
					} else {
						advanceStep(0);
					}
				} else if (cmd[idx].equals("载入人物")) {
					// Arguments are id, x, y and initial direction.
					short spriteId = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					short x1 = (short) ResourceUtil.parseIntSafe(cmd[idx + 2]);
					short y1 = (short) ResourceUtil.parseIntSafe(cmd[idx + 3]);
					byte kind = (byte) ResourceUtil.parseIntSafe(cmd[idx + 4]);
					// Unless GameConfig.flagL is set, a collection is requested and the thread
					// sleeps 200 ms before the body is loaded.
					if (!GameConfig.flagL) {
						System.gc();
						try {
							Thread.sleep(200L);
						} catch (InterruptedException ex) {
						}
					}
					Object o = null;
					MovingSprite sprite;
					// spriteId is 1-based into roleBodies, roleBodyChanges and roleNames. Files
					// ending .png, .gf or .ps (any case) load as one image. Anything else loads as
					// an SelectionList, relabelled by the "/"-separated lists in roleBodyChanges when
					// present.
					if (!GameData.roleBodies[spriteId - 1].toLowerCase().endsWith(".png")
							&& !GameData.roleBodies[spriteId - 1].toLowerCase().endsWith(".gf")
							&& !GameData.roleBodies[spriteId - 1].toLowerCase().endsWith(".ps")) {
						SelectionList selection = new SelectionList();
						if (GameData.roleBodyChanges[spriteId - 1] != null) {
							String[] bodyFrom = ResourceUtil.splitString(GameData.roleBodyChanges[spriteId - 1][0], "/");
							String[] bodyTo = ResourceUtil.splitString(GameData.roleBodyChanges[spriteId - 1][1], "/");
							selection.loadWithLabels(GameData.roleBodies[spriteId - 1], bodyFrom, bodyTo, 0);
						} else {
							selection.load(GameData.roleBodies[spriteId - 1]);
						}
						sprite = new MovingSprite(selection);
					} else {
						sprite = new MovingSprite(ResourceCache.getImage(GameData.roleBodies[spriteId - 1]));
					}
					// 播放动作 matches sprites by this tag, and 去除人物 matches roleList entries by it.
					sprite.tag = spriteId;
					sprite.name = GameData.roleNames[spriteId - 1];
					sprite.setPosition(x1, y1);
					sprite.setDirection(kind);
					GameData.roleList = GameData.appendRole(GameData.roleList, sprite);
					GameCanvas.instance.battleScene.spriteLayer.addActor(sprite);
					advanceStep(0);
				} else if (cmd[idx].equals("去除人物")) {
					short spriteId = (short) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					// Removes the actor from the layer, then marks its emotes dead and nulls its
					// roleList slots without shrinking the array.
					GameCanvas.instance.battleScene.spriteLayer.removeActorsById(spriteId);
					for (int k = 0; GameData.roleList != null && k < GameData.roleList.length; k++) {
						if (GameData.roleList[k] != null && GameData.roleList[k].tag == spriteId) {
							for (int m = 0; GameCanvas.instance.battleScene.overlay.items != null
									&& m < GameCanvas.instance.battleScene.overlay.items.length; m++) {
								if (((IntroSprite) GameCanvas.instance.battleScene.overlay.items[m]).actor == GameData.roleList[k]) {
									((IntroSprite) GameCanvas.instance.battleScene.overlay.items[m]).dead = true;
								}
							}
							GameData.roleList[k] = null;
						}
					}
					advanceStep(0);
				} else if (cmd[idx].equals("弹出信息")) {
					showPrompt(cmd, idx + 1);
				} else if (cmd[idx].equals("提示信息")) {
					showPrompt(cmd, idx + 1);
				} else if (cmd[idx].equals("改变天数")) {
					// Only flag 0 changes the calendar; any other flag just steps on.
					byte dayFlag = (byte) ResourceUtil.parseIntSafe(cmd[idx + 1]);
					short days = (short) ResourceUtil.parseIntSafe(cmd[idx + 2]);
					if (dayFlag == 0) {
						GameCanvas.instance.battleScene.calendar.addDays(days);
					}
					advanceStep(0);
				} else if (cmd[idx].equals("显示章节")) {
					int chapter = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					// On success the scene switches to mode 4 and the script waits; if the chapter
					// fails to load the panel is dropped and the row is skipped. Music stops
					// either way.
					GameCanvas.instance.battleScene.panel = new Panel();
					if (GameCanvas.instance.battleScene.panel.loadChapter("/bin/chapter.txt", chapter)) {
						GameCanvas.instance.battleScene.mode = 4;
					} else {
						GameCanvas.instance.battleScene.panel = null;
						advanceStep(0);
					}
					Main.self.stopMusic();
				} else if (cmd[idx].equals("播放动作")) {
					short spriteId = ResourceUtil.parseShortSafe(cmd[idx + 1]);
					short frameValue = ResourceUtil.parseShortSafe(cmd[idx + 2]);
					byte frameCount = ResourceUtil.parseByteSafe(cmd[idx + 3]);
					int found = 0;
					// Takes the first actor with state 1 and this tag; the cast happens only after
					// the state check passes.
					for (int scan = 0; scan < GameCanvas.instance.battleScene.spriteLayer.actors.length; scan++) {
						MovingSprite sprite;
						if (GameCanvas.instance.battleScene.spriteLayer.actors[scan].state == 1
								&& (sprite = (MovingSprite) GameCanvas.instance.battleScene.spriteLayer.actors[scan]).tag == spriteId) {
							// Only renderMode 1 sprites animate; others are logged and, like a
							// missing sprite, stepped over. A started animation waits without
							// advancing.
							if (sprite.renderMode == 1) {
								sprite.loopCount = frameCount;
								sprite.loopIndex = 0;
								sprite.animation.setIndex(frameValue);
								sprite.animation.setPosition(0);
								sprite.animating = true;
								found = 1;
							} else {
								System.out.println("不是动画精灵不能播放动作");
							}
							break;
						}
					}
					if (found == 0) {
						System.out.println("找不到动画精灵id=" + spriteId);
						GameCanvas.instance.battleScene.eventManager.advanceStep(0);
					}
				} else if (cmd[idx].equals("设置日期")) {
					int year = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					int month = ResourceUtil.parseIntSafe(cmd[idx + 2]);
					GameCanvas.instance.battleScene.calendar.setDate(year, month);
					advanceStep(0);
				} else if (cmd[idx].equals("判断日期")) {
					int year = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					int month = ResourceUtil.parseIntSafe(cmd[idx + 2]);
					// Exact match on both year and month, unlike the ordered test in 比较日期.
					if (GameCanvas.instance.battleScene.calendar.year == year && GameCanvas.instance.battleScene.calendar.month == month) {
						if (conditionState == 0) {
							conditionState = 1;
						}
						if (idx + 3 < cmd.length) {
							executeCommand(cmd, idx + 3);
						} else {
							advanceStep(0);
						}
					} else {
						conditionState = 2;
						advanceStep(0);
					}
				} else if (cmd[idx].equals("改变金钱")) {
					int delta = ResourceUtil.parseIntSafe(cmd[idx + 1]);
					// money never drops below 0.
					if (GameData.money + delta < 0) {
						GameData.money = 0;
					} else {
						GameData.money += delta;
					}
					advanceStep(0);
				} else if (cmd[idx].equals("判断金钱")) {
					String op = cmd[idx + 1];
					int value = ResourceUtil.parseIntSafe(cmd[idx + 2]);
					// Same comparison pattern on GameData.money.
					if (op.equals("大于")) {
						if (GameData.money > value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					} else if (op.equals("小于")) {
						if (GameData.money < value) {
							if (conditionState == 0) {
								conditionState = 1;
							}
							if (idx + 3 < cmd.length) {
								executeCommand(cmd, idx + 3);
							} else {
								advanceStep(0);
							}
						} else {
							conditionState = 2;
							advanceStep(0);
						}
					}
				} else {
					// Unknown commands are stepped over, so a script with unsupported rows still
					// runs to its end.
					advanceStep(0);
				}
			}
		}
	}

	// kind 0: next step, 1: continue only in continuous mode, 2+: wait for cooperating scripts
	public final void advanceStep(int kind) {
		// kind 0 always advances and uses up one coopScriptCount.
		if (kind == 0) {
			stepIndex++;
			if (coopScriptCount > 0) {
				coopScriptCount--;
			}
		} else if (kind == 1) {
			if (continuousCount > 0) {
				stepIndex++;
				System.out.println("脚本继续执行");
			} else {
				System.out.println("脚本暂停");
			}
		} else if (kind >= 2) {
			System.out.println("coopScriptCount=" + coopScriptCount);
			if (coopScriptCount > 0) {
				System.out.println("等待其他人完成");
				coopScriptCount--;
			}
			if (coopScriptCount == 0) {
				stepIndex++;
			}
		}
		// Commits the row's condition result; an undecided row (state 0) leaves conditionMet as it
		// was. The state is then reset for the next row.
		if (conditionState == 1) {
			conditionMet = true;
		} else if (conditionState == 2) {
			conditionMet = false;
		}
		conditionState = 0;
	}

	/**
	 * Loads date-triggered events from a whole file: each has no area, is auto and non-looping,
	 * and takes month and day from the first two bytes of its date entry.
	 */
	public static void loadEvents(String text) {
		loadedEvents = null;
		String raw;
		if ((raw = ResourceUtil.readTextFile(text)) == null) {
			return;
		}
		Vector vector = new Vector();
		short eventCount = ResourceUtil.getConfigShort(raw, "eventAmount");
		for (int idx = 0; idx < eventCount; idx++) {
			String block;
			short id = ResourceUtil.getConfigShort(block = ResourceUtil.extractSection(raw, "event" + (idx + 1) + ":",
					"event" + (idx + 1) + "End"), "id");
			String name = ResourceUtil.getConfigValue(block, "name");
			boolean enableFlag = ResourceUtil.getConfigBool(block, "enable");
			String[][] scripts = ResourceUtil.readStringRows(block, "script:", "scriptEnd", "=");
			byte[] dates = ResourceUtil.getConfigBytes(block, "date");
			MapInfo event;
			(event = new MapInfo()).code = id;
			event.label = name;
			event.values = null;
			event.auto = true;
			event.loop = false;
			event.enabled = enableFlag;
			event.texts = scripts;
			event.month = dates[0];
			event.day = dates[1];
			vector.addElement(event);
		}
		if (vector.size() > 0) {
			loadedEvents = new MapInfo[vector.size()];
			vector.copyInto(loadedEvents);
		}
	}

	/**
	 * Starts the first enabled loaded event whose code is not in unlockedSkills and whose month
	 * and day match.
	 */
	public final void checkTrigger(int month, int day) {
		if (executing) {
			return;
		}
		if (lastMonth == month && lastDay == day) {
			return;
		}
		if (loadedEvents != null) {
			for (int idx = 0; idx < loadedEvents.length; idx++) {
				if (loadedEvents[idx].enabled && !ResourceUtil.containsShort(GameData.unlockedSkills, loadedEvents[idx].code)
						&& loadedEvents[idx].month == month && loadedEvents[idx].day == day) {
					if (executing) {
						return;
					}
					// Returning before lastMonth and lastDay are stored means the same date is
					// scanned again on later calls, until a scan finds no event to start.
					startEvent(loadedEvents[idx]);
					return;
				}
			}
		}
		// Stored only when nothing started, marking the day as handled.
		lastMonth = (byte) month;
		lastDay = (byte) day;
	}
}
