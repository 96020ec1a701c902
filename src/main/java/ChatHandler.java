/*
 * Handles keys for the scene only while battleScene.state is 2. It routes them to an open popup,
 * to role interaction in mode 1, or to the panel in mode 4. In mode 1, FIRE starts a pending
 * event. Otherwise, for a selected non-hero role with a positive tag, it reads that role's script
 * from the chapter's chat file and starts it as a MapInfo event. The static target points at the
 * role while this lookup runs.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 对话处理器，管理与角色的对话交互
 */
public final class ChatHandler {
    /** 当前交互的目标角色 */
    public static MovingSprite target;// 当前交互的目标角色

    /**
     * 处理对话场景的按键输入
     * 根据游戏战斗场景状态分发按键事件
     * @param key 按键码
     */
    public static void handleKey(int key) {
        if (GameCanvas.instance.battleScene.state == 2) {
            // 弹窗显示中，转发给弹窗处理
            if (GameCanvas.instance.battleScene.hasPopup) {
                // While hasPopup is set, keys never reach the other modes, even when popup is
                // null.
                if (GameCanvas.instance.battleScene.popup != null) {
                    GameCanvas.instance.battleScene.popup.handleKey(key);
                }
            } else if (GameCanvas.instance.battleScene.mode == 1) {
                // 处理角色交互
                if (GameCanvas.instance.battleScene.eventManager.executing) return;// 事件系统忙时不处理

                if (key == Canvas.FIRE) {
                    // 确认键，触发选中事件
                    if (GameCanvas.instance.battleScene.eventManager.hasPendingEvent) {
                        // A pending event takes priority over the selected role, and FIRE is used
                        // up by starting it.
                        GameCanvas.instance.battleScene.eventManager.startEvent(GameCanvas.instance.battleScene.eventManager.pendingEvent);
                        return;
                    }
                    // 选中角色时的交互处理
                    if (GameCanvas.instance.battleScene.selectedRole != null) {
                        // 将当前选中角色作为事件目标
                        target = GameCanvas.instance.battleScene.selectedRole;
                        boolean isMainChar = false;
                        // 检查是否为玩家角色（不允许交互）
                        for (int i = 0; GameData.heroes != null && i < GameData.heroes.length; i++) {
                            if (target == GameData.heroes[i]) isMainChar = true;
                        }
                        if (isMainChar) return;// 玩家角色不允许对话
                        // 检查角色是否有剧情标签
                        if (target.tag > 0) {
                            Object outer;
                            Object inner = outer = null;
                            String text;
                            // The file path is built from the saved chapter, so chapter 3 reads
                            // /bin/scene3chat.txt. If the file can't be read, target is left set
                            // and no event starts.
                            if ((text = ResourceUtil.readTextFile(new StringBuffer().append("/bin/scene").append(GameData.savedChapter).append("chat.txt").toString())) == null) return;
                            // The text is narrowed with two marker pairs: first roleId=<tag> plus
                            // CRLF up to end (tag 12 uses roleId=12), then phaseAll: up to
                            // phaseAllEnd within that result.
                            if ((text = ResourceUtil.extractSection(text = ResourceUtil.extractSection(text, new StringBuffer().append("roleId=").append(target.tag).append("\r\n").toString(), "end"), "phaseAll:", "phaseAllEnd")) == null)
                                return;
                            // Rows between script: and scriptEnd are read with = as the separator
                            // argument, and they become the texts of the new event.
                            String[][] scripts = ResourceUtil.readStringRows(text, "script:", "scriptEnd", "=");
                            // 创建对话事件
                            MapInfo mapObj;
                            (mapObj = new MapInfo()).texts = scripts;
                            mapObj.owner = target;
                            // 添加对话事件到事件管理器
                            GameCanvas.instance.battleScene.eventManager.startEvent(mapObj);
                            mapObj.owner.frozen = true;

                            // 根据主角朝向设置角色朝向
                            if (GameData.heroes[0].direction == 1) {
                                // The role's direction is the hero's with 0 and 1 swapped and 2
                                // and 3 swapped. A hero direction outside 0 to 3 leaves the role's
                                // direction unchanged.
                                mapObj.owner.setDirection(0);
                            } else if (GameData.heroes[0].direction == 0) {
                                mapObj.owner.setDirection(1);
                            } else if (GameData.heroes[0].direction == 2) {
                                mapObj.owner.setDirection(3);
                            } else if (GameData.heroes[0].direction == 3) {
                                mapObj.owner.setDirection(2);
                            }
                            // target is cleared only on this path; a selected role with tag 0 or
                            // less keeps it set.
                            target = null;
                        }
                        return;
                    }
                } else if (key == KeyCodes.KEY_SELECT) {
                    // 选择/菜单键，打开主菜单
                    GameCanvas.instance.battleScene.sideMenu = new MainMenu();
                    GameCanvas.instance.battleScene.mode = 3;
                    return;
                }
            } else if (GameCanvas.instance.battleScene.mode == 4) {
                if (GameCanvas.instance.battleScene.panel != null) {
                    GameCanvas.instance.battleScene.panel.handleKey(key);// 转发给面板
                }
            }
        }
    }
}
