/*
 * Shows a scrollable list of challenge opponents from a tab-separated table and lets the player
 * move a cursor over it. When the current 挑战值 (GameData.bonusCount) meets the selected row's
 * requirement, it starts a battle. load fills the row tables, switches battleScene.mode to 7 and
 * sizes the layout for the screen type. paint and onKey then share the scrollTop and cursorOffset
 * window over the rows, and reset undoes what load set up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChallengeMenu {
    /**
     * Opponent rows for the requested team. Column [0] is a 1-based index into playerRows and [1]
     * is the required 挑战值. [2] goes into the battle string as pNum, and [3] and [4] are the reward
     * amounts that are shown and also copied into pendingData.
     */
    private String[][] rows;
    /**
     * Rows of the "player:" block; paint shows column [1] of the row picked by an opponent's
     * column [0] as its name.
     */
    private String[][] playerRows;

    /**
     * Height of the title bar at the top of the screen; the title's bottom edge sits 3 px above
     * it.
     */
    private byte topY = (byte) (ResourceUtil.fontHeight + 6);

    /**
     * rowSpacing places the row text and lineHeight places the highlight bar; both start at the
     * font height, so the bar lines up with its row.
     */
    private byte rowSpacing = (byte) ResourceUtil.fontHeight;
    private byte lineHeight = (byte) ResourceUtil.fontHeight;

    /**
     * Top-left corner of the 117 px bar that shows the player's 挑战值 total; load moves panelX for
     * each screen type.
     */
    private short panelX = 118;
    private short panelY = 27;

    /**
     * listY is the top of the header panel; the rows start below it, offset by the header height.
     */
    private short listX = 6;
    private short listY = 51;

    /**
     * The scrollbar is drawn just right of the list, at listX + listWidth.
     */
    private short listWidth = 212;

    /**
     * Left edge and width of the reward panel, which sits directly under the list.
     */
    private short buttonX = 6;
    private short buttonWidth = 228;

    private byte visibleRows = 8;      // number of visible list rows

    /**
     * load and the layout branches only ever set this to 0.
     */
    private byte scrollOffset = 0;
    /**
     * Index of the first visible row; paint and onKey treat scrollTop + cursorOffset as the
     * selected row.
     */
    private byte scrollTop = 0;
    /**
     * Cursor position inside the visible window, kept between 0 and visibleRows - 1 by onKey.
     */
    private byte cursorOffset = 0;

    /**
     * Number of text lines the reward panel is sized for.
     */
    private byte buttonRows = 2;

    /**
     * Holds battleScene.mode as it was when load ran, so reset can put it back.
     */
    private byte savedState;           // sceneState before entering

    // Shared data passed to battle scene
    public static byte[] pendingData;

    /**
     * Must run before paint or onKey, because both index rows and playerRows. Level-1 cache
     * entries are evicted first, and each data table is loaded only if it is still null. For
     * example, opponentId 3 reads the block between "team3:" and "end", split on tabs.
     */
    public final void load(int opponentId) {
        ResourceCache.evictLevel(1);
        // Load challenge table
        if (GameData.challengeData == null) {
            GameData.loadChallenge();
        }
        rows = ResourceUtil.readStringRowsSplit(GameData.challengeData, new StringBuffer().append("team").append(opponentId).append(":").toString(), "end", null, "\t");

        // Load player table
        if (GameData.playerData == null) {
            GameData.loadPlayer();
        }
        playerRows = ResourceUtil.readStringRowsSplit(GameData.playerData, "player:", "end", null, "\t");

        // The old mode is saved before being overwritten with 7, and reset restores it from
        // savedState.
        savedState = GameCanvas.instance.battleScene.mode;
        GameCanvas.instance.battleScene.mode = 7;

        // Configure UI based on screen type
        if (GameConfig.screenType != 3 && GameConfig.screenType != 4 && GameConfig.screenType != 5 &&
                GameConfig.screenType != 6 && GameConfig.screenType != 1) {
            if (GameConfig.screenType == 2) {
                panelX = 86;
                panelY = 27;
                listX = 6;
                listY = 51;
                listWidth = 180;
                buttonX = 6;
                buttonWidth = 196;
                visibleRows = 3;

                scrollOffset = 0;
                scrollTop = 0;
                cursorOffset = 0;
                buttonRows = 2;
            } else if (GameConfig.screenType == 7 || GameConfig.screenType == 8 || GameConfig.screenType == 9) {
                panelX = 6;
                panelY = 27;
                listX = 6;
                listY = 51;
                listWidth = 100;
                buttonX = 6;
                buttonWidth = 116;
                visibleRows = 2;
                if (GameConfig.screenType == 9) {
                    visibleRows = 1;
                }
                scrollOffset = 0;
                scrollTop = 0;
                cursorOffset = 0;
                buttonRows = 1;
            } else {
                // Model-specific row counts
                if (GameConfig.model.equals("S700")) {
                    visibleRows = 7;
                } else if (GameConfig.model.equals("MX6") || GameConfig.model.equals("S1")) {
                    visibleRows = 6;
                } else if (GameConfig.model.equals("V8")) {
                    visibleRows = 6;
                }
                // Every branch returns the list to its first row with the cursor at the top.
                scrollOffset = 0;
                scrollTop = 0;
                cursorOffset = 0;
            }
        } else {
            panelX = 54;
            panelY = 27;
            listX = 6;
            listY = 51;
            listWidth = 148;
            buttonX = 6;
            buttonWidth = 164;
            visibleRows = 4;

            // These listed models show only 2 rows in this layout.
            if (GameConfig.model.equals("E398") || GameConfig.model.equals("V600") ||
                    GameConfig.model.equals("L7") || GameConfig.model.equals("K1")) {
                visibleRows = 2;
            }

            scrollOffset = 0;
            scrollTop = 0;
            cursorOffset = 0;
            buttonRows = 2;
        }
    }

    public final void paint(Graphics g) {
        MainMenu.drawBackground(g);
        // On screen type 1, everything after the background is shifted 72 px right and laid out
        // for a 176 px width. The shift is undone before the back button is drawn.
        if (GameConfig.screenType == 1) {
            g.translate(72, 0);
        }

        short screenW = GameCanvas.instance.screenWidth;
        if (GameConfig.screenType == 1) screenW = 176;

        ShopPanel.drawFrame(g, 0, 0, screenW, topY);

        short c = 0;

        // Draw title
        int textColor = 16762411;
        int strokeColor = 13000967;
        ResourceUtil.drawOutlinedString(g, "\u9009\u62e9\u5bf9\u624b", screenW >> 1,
                topY - 3, textColor, strokeColor, Graphics.HCENTER | Graphics.BOTTOM);

        // Draw panel with "挑战值" label
        short px = panelX;
        short py = panelY;
        short barW = 1;
        MainMenu.drawBorderBar(g, px, py, 117, barW);

        Image numImg = ResourceCache.getImage("/gf/normalNumber.png", 1);
        g.setColor(strokeColor);
        String label = "挑战值";
        g.drawString(label, px + 18, py + 6 - 3, Graphics.LEFT | Graphics.TOP);
        // The total is right-aligned 13 px in from the bar's right end, using digits from
        // normalNumber.png.
        ResourceUtil.drawNumber(g, GameData.bonusCount, px + 117 - 13, py + 7, numImg, (byte) 8, (byte) 10, Graphics.TOP | Graphics.RIGHT);

        // Draw list panel
        short bx = listX;
        short by = listY;
        short bw = listWidth;
        short headerH = 0;
        // Types 8 and 9 omit the column header, so the rows start directly at listY.
        if (GameConfig.screenType != 8 && GameConfig.screenType != 9) {
            // Draw header
            headerH = (short) (lineHeight + 12);
            MainMenu.drawDarkPanel(g, bx, by, bw, headerH);
            // Header: "对手" and "需挑战值"
            g.setColor(textColor);
            g.drawString("对手", bx + 8, by + 6, Graphics.LEFT | Graphics.TOP);
            g.drawString("需挑战值", bx + bw - 7, by + 6, Graphics.RIGHT | Graphics.TOP);
        }

        // Draw opponent rows
        short listStartY = (short) (by + headerH);
        // For example, 4 visible rows with a 12 px font give a 60 px panel: 48 px of rows plus 6
        // px of padding above and below.
        short listPanelH = (short) (visibleRows * lineHeight + 12);
        MainMenu.drawDarkPanel(g, bx, listStartY, bw, listPanelH);

        short selectedIndex = 0;
        if (rows != null) c = (short) rows.length;
        // Walks only the visible window. The highlight can land on an empty slot past the last
        // row, but text is drawn only for indexes below c.
        for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
            if (i == scrollTop + cursorOffset) {
                selectedIndex = (short) i;
                g.setColor(6908265);
                g.fillRect(bx + 2, listStartY + 6 + (i - scrollTop) * lineHeight, bw - 4, lineHeight);
            }
            if (i < c) {
                // The required value decides the text color: rows the player can afford use the
                // title text color.
                short oppId = ResourceUtil.parseShortSafe(rows[i][0]);   // rows[i][0]
                short reqValue = ResourceUtil.parseShortSafe(rows[i][1]);  // rows[i][1]

                // Color: if bonusCount >= required, use highlight color, else dim
                if (GameData.bonusCount >= reqValue) {
                    g.setColor(textColor);
                } else {
                    g.setColor(5263440); // grey
                }

                // Draw opponent name (playerRows[oppId-1][1])
                g.drawString(playerRows[oppId - 1][1], bx + 8, listStartY + 6 + (i - scrollTop) * rowSpacing, Graphics.LEFT | Graphics.TOP);
                // Draw required bonus
                g.drawString("" + reqValue, bx + bw - 7, listStartY + 6 + (i - scrollTop) * rowSpacing, Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Draw scrollbar
        short scrollBarX = (short) (bx + bw);
        short scrollBarY = listStartY;
        short total = 100;
        short visible = 100;
        // Thumb size and position are percentages. With 10 rows and 4 visible, the thumb is 40,
        // and at scrollTop 3 its position is 3*100/6 = 50. When every row fits, both stay 100 and
        // the division by c - visibleRows is never reached.
        if (c > visibleRows) {
            visible = (short) (visibleRows * 100 / c);
            total = (short) (scrollTop * 100 / (c - visibleRows));
        }
        ResourceUtil.drawSlider(g, scrollBarX, scrollBarY, listPanelH, 3542542, 16771948, visible, total, (byte) 2);

        // Draw bonus display panel
        short statX = buttonX;
        short statY = (short) (listStartY + listPanelH);
        short statW = buttonWidth;
        // Because scrollOffset is 0 here, the height is buttonRows lines plus 12 px of padding.
        short statH = (short) ((buttonRows - (short) scrollOffset) * rowSpacing + 12);
        MainMenu.drawDarkPanel(g, statX, statY, statW, statH);

        // Build bonus text
        StringBuffer sb = new StringBuffer();
        sb.append("挑战成功可以获得：");
        // The reward text uses columns [3] and [4] of the row under the cursor, the same values
        // onKey stores in pendingData.
        sb.append(new StringBuffer().append(rows[selectedIndex][3]).append("点挑战值,").toString());  // rows[selectedIndex][3]
        sb.append(new StringBuffer().append(rows[selectedIndex][4]).append("张荣誉证明!").toString()); // rows[selectedIndex][4]

        DataTable dt = new DataTable();
        dt.appendParsed(sb.toString(), statW - 20, "|", 16775642);

        byte txtLines = 1;
        byte txtSpace = 30;
        // These models pass 3 and 10 as txtLines and txtSpace instead of 1 and 30.
        if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") ||
                GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
            txtLines = 3;
            txtSpace = 10;
        }
        ResourceUtil.drawStyledLines(g, dt, statX + 10, statY + 6, statW, statH - 12, 0, txtLines, txtSpace);

        if (GameConfig.screenType == 1) {
            g.translate(-72, 0);
        }

        // Drawn after the translate is undone, so the back button keeps its untranslated position.
        MainMenu.drawBackButton(g);
    }

    /**
     * Arrows and FIRE arrive as Canvas game actions, while KEY_SELECT and KEY_BACK keep their raw
     * negative codes.
     */
    public final void onKey(int key) {
        // Key codes here are the values returned by KeyCodes.toGameKey.
        if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
            short oppId = ResourceUtil.parseShortSafe(rows[scrollTop + cursorOffset][1]);   // rows[scrollTop+cursorOffset][1]
            // If the total is too low, the dialog is shown and the method returns with the picker
            // still open and nothing changed.
            if (GameData.bonusCount < oppId) {         // bonusCount < required
                GameCanvas.instance.showDialog("挑战值不够!", 1000, 2);
                return;
            }
            // Prepare data for battle
            pendingData = new byte[2];
            pendingData[0] = ResourceUtil.parseByteSafe(rows[scrollTop + cursorOffset][3]);  // rows[...][3]
            pendingData[1] = ResourceUtil.parseByteSafe(rows[scrollTop + cursorOffset][4]);  // rows[...][4]

            // Start battle
            short maxPnum = ResourceUtil.parseShortSafe(rows[scrollTop + cursorOffset][0]);    // rows[...][0]
            short pNum = ResourceUtil.parseShortSafe(rows[scrollTop + cursorOffset][2]);   // rows[...][2]
            // For example, pNum 5 and maxPnum 12 give the escaped prefix followed by
            // ",1,1,2,5,12,1,15", which splits on commas into nine parts.
            String battleParam = new StringBuffer().append("\u6218\u6597,1,1,2,").append(pNum).append(",").append(maxPnum).append(",1,15").toString();
            String[] battleParts = ResourceUtil.splitString(battleParam, ",");
            GameCanvas.instance.battleScene.resolveBattle(battleParts, (byte) 1);
            // The battle has already started from the split parts, so clearing the tables and
            // pendingData here does not affect it. The result dialog resumes the script when it
            // closes, so the picker itself does not.
            reset(false);
        } else if (key == Canvas.UP) {
            // UP moves the cursor inside the window first and scrolls only at its top. On the
            // first row nothing changes; there is no wrap.
            if (cursorOffset > 0) {
                cursorOffset--;
            } else if (scrollTop > 0) {
                scrollTop--;
            }
        } else if (key == Canvas.DOWN) {
            short c = 0;
            if (rows != null) {
                c = (short) rows.length;
            }
            // Moves only if another row exists below. With 6 rows and 4 visible, the cursor climbs
            // to offset 3, then scrollTop rises to 2, and at index 5 further presses do nothing.
            if (scrollTop + cursorOffset + 1 < c) {
                if (cursorOffset < visibleRows - 1) {   // visibleRows-1
                    cursorOffset++;
                } else {
                    scrollTop++;
                }
            }
        } else if (key == KeyCodes.KEY_BACK) {
            // BACK leaves without a battle and lets the script move on.
            reset(true);
        }
    }

    /**
     * Drops both tables and pendingData, evicts level-1 resources, restores the saved scene state
     * and, when resume is set, moves the script past its 挑战 row.
     */
    private void reset(boolean resume) {
        rows = null;
        playerRows = null;
        pendingData = null;
        // battleScene.tradeView is cleared as well.
        GameCanvas.instance.battleScene.tradeView = null;
        ResourceCache.evictLevel(1);
        GameCanvas.instance.battleScene.mode = savedState;
        if (resume) GameCanvas.instance.battleScene.eventManager.advanceStep((byte) 0);
    }
}
