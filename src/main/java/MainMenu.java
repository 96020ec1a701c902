/*
 * Draws and drives a multi-screen in-game menu whose current screen is chosen by the byte field
 * state. paint runs once per frame and hands off to one painter per screen. handleKey moves the
 * cursors and changes state and the sub-mode fields (itemMode, skillMode, equipMode,
 * showingAnswer). Painters also pull their scroll offsets back into range around the cursor, so a
 * cursor changed by handleKey takes visible effect at the next paint. The help text, staff lines
 * and status list are built lazily on first use. Entries are read from and written to GameData,
 * and the public static helpers (drawBackground, drawBorderBar, drawBox, drawBackButton and kin)
 * draw frames shared with other screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainMenu {
    /**
     * Screen selector used by paint and handleKey: 0 main strip, 1 status, 2 items, 3 equipment, 4
     * skills, 6 settings, 7 help, 8 staff list. State 5 draws nothing and only reacts to the back
     * key. The field is public, so outside code can switch screens by assigning it.
     */
    public byte state;

    /**
     * {x, y} of the level line on the status screen, created in initSkillMenu. While it is null
     * the status list has not been built, which is what initSkillMenu checks.
     */
    private short[] levelPos;
    private short[] expPos;
    private short[] bottomPos;
    private Image numberImage;
    /**
     * Static, so the three transformed copies made by drawBackground in the cutImg path are shared
     * by every instance and built at most once per run.
     */
    private static Image[] cornerImages;
    private String[] offenseSkills;
    private String[] defenseSkills;
    private String[] otherSkills;
    /**
     * Index into settingsItems; unlike the other lists, it wraps around at both ends in handleKey.
     */
    private byte settingsCursor;
    /**
     * Its contents depend on GameConfig.allowMusic, so handleKey matches entries by their text
     * rather than by position.
     */
    private String[] settingsItems;
    private String[] menuLabels;
    private String[] menuIcons;
    /**
     * Static, so the highlighted main-strip entry is kept when a new MainMenu is created.
     */
    private static byte mainCursor;
    /**
     * slidingOut raises the strip from slideY toward its rest position; slidingIn lowers it off
     * screen and then closes the menu through resetState.
     */
    private boolean slidingOut;
    private boolean slidingIn;
    private short slideY;
    /**
     * Index of the leftmost label shown in the main strip; paintMainMenu keeps mainCursor within
     * firstVisible .. firstVisible + visibleRows - 1.
     */
    private int firstVisible;
    private int visibleRows;
    /**
     * Horizontal offset of the main-strip arrows; it flips between 0 and 2 every fourth frame.
     */
    private byte mainArrowBob;
    /**
     * Vertical offset shared by the up and down arrows of the list screens; it also flips between
     * 0 and 2.
     */
    private byte arrowBob;
    private byte skillCursor;
    /**
     * Row inside the selected skill group on the detail view; -1 means no row is chosen, as set on
     * entering the list or moving in it.
     */
    private byte skillIndex;
    private String[] skillCategories;
    private byte skillMode;
    /**
     * Values stored in skillMode. These are not final, so the comparisons in paintSkills and
     * handleKey rely on nothing assigning them.
     */
    public static byte SKILL_LIST = 0;
    public static byte SKILL_DETAIL = 1;
    public String[] helpTitles;
    public String[] helpAnswers;
    public String[] itemCategories;
    /**
     * Index into itemCategories and, in the same way, into GameData.bagItems.
     */
    public short itemCursor;
    private byte itemMode;
    /**
     * Item screen sub-modes: the category list, the contents of one category, and the small
     * use/cancel popup drawn over it.
     */
    public static byte ITEM_LIST = 0;
    public static byte ITEM_ACTIONS = 1;
    public static byte ITEM_USE = 2;
    public String[] useOptions;
    public byte useCursor;
    public String[] equipSlots;
    public byte equipCursor;
    /**
     * Equipment sub-mode: 0 slot list, 1 candidate list for the chosen slot, 2 equip/cancel popup
     * over that list.
     */
    public byte equipMode;
    public String[] equipOptions;
    public byte equipOptionCursor;
    /**
     * List shown on the status screen, filled by initSkillMenu with one counted entry per label.
     */
    public ItemMenu skillMenu;
    public boolean blink;
    /**
     * Attribute ids read through GameData.player.getValue, matched by position with offenseSkills,
     * defenseSkills and the first entry of otherSkills.
     */
    public byte[] offenseSkillIds;
    public byte[] defenseSkillIds;
    public byte[] reboundSkillIds;
    public int skillScrollTop;
    public int skillDetailTop;
    public int itemScrollTop;
    public ItemMenu itemMenu;
    public ItemMenu equipMenu;
    public short equipScrollTop;
    public short helpCursor;
    public short helpScrollTop;
    /**
     * True while the help screen shows one answer instead of the title list.
     */
    public boolean showingAnswer;
    /**
     * Wrapped lines of the open help answer; null until paintHelp wraps them, and reset to null
     * when the help cursor moves so the next answer is wrapped afresh.
     */
    public String[] answerLines;
    public short answerScroll;
    /**
     * Number of answer lines that fit, set by paintHelp and read by handleKey as the lower bound
     * for scrolling.
     */
    public short answerVisibleLines;
    public String[] staffLines;

    /**
     * Sets up every label table; the sub-lists for items, equipment and skills are built later,
     * when their screens are entered.
     */
    public MainMenu() {
        // The strip starts at the bottom edge of the screen, and slidingOut (set below) animates
        // it up into place.
        this.slideY = GameCanvas.instance.screenHeight;
        this.firstVisible = 0;
        this.skillIndex = -1;

        short[][] offensePairs = {{23, 24}, {25, 26}, {27, 28}, {29, 12}, {30, 13}};
        // Label i of a group shows the value of id i of the matching id array, for example
        // offenseSkills[2] reads getValue(6).
        this.offenseSkillIds = new byte[]{2, 3, 6, 7, 8};
        short[][] defensePairs = {{31, 26}, {32, 33}, {34, 35}};
        this.defenseSkillIds = new byte[]{4, 5, 9};
        short[][] otherPairs = {{13, 36}, {37, 38}};
        // A single id because only the first entry of otherSkills reads getValue; the second entry
        // shows GameData.player.hp instead.
        this.reboundSkillIds = new byte[]{10};
        // Digit image drawn by ResourceUtil.drawNumber in 8 by 10 cells on the status and item
        // screens.
        this.numberImage = ResourceCache.getImage("/gf/normalNumber.png", 1);
        this.offenseSkills = new String[]{"突破", "传球", "三分", "近投", "上篮"};
        this.defenseSkills = new String[]{"断球", "干扰", "盖帽"};
        this.otherSkills = new String[]{"篮板", "体能"};

        // Entries are appended in display order; the music toggle is added only when
        // GameConfig.allowMusic is set, which moves every later entry down one place.
        this.settingsItems = ResourceUtil.appendString(this.settingsItems, "储存游戏");
        if (GameConfig.allowMusic) {
            this.settingsItems = ResourceUtil.appendString(this.settingsItems, "音乐开关");
        }

        this.settingsItems = ResourceUtil.appendString(this.settingsItems, "制作人员");
        this.settingsItems = ResourceUtil.appendString(this.settingsItems, "退出游戏");
        // Labels in the order of mainCursor; handleKey maps cursor 0 to 4 onto states 1, 2, 3, 4
        // and 6.
        this.menuLabels = new String[5];
        this.menuLabels[0] = "状态";
        this.menuLabels[1] = "道具";
        this.menuLabels[2] = "装备";
        this.menuLabels[3] = "技能";
        this.menuLabels[4] = "设置";
        // Its length bounds the main-strip cursor and the label loop; the paths themselves are not
        // loaded by this class.
        this.menuIcons = new String[5];
        this.menuIcons[0] = "/gf/status/main_menu_status.png";
        this.menuIcons[1] = "/gf/status/main_menu_item.png";
        this.menuIcons[2] = "/gf/status/main_menu_equip.png";
        this.menuIcons[3] = "/gf/status/main_menu_skill.png";
        this.menuIcons[4] = "/gf/status/main_menu_system.png";
        this.slidingOut = true;
        // Nine categories, indexed by skillCursor, which also indexes GameData.player.skillGroups.
        this.skillCategories = new String[]{"传球系", "突破系", "三分系", "近投系", "上篮系", "断球系", "干扰系", "盖帽系", "篮板系"};
        // Indexed by itemCursor and matched by position with GameData.bagItems; handleKey refuses
        // direct use for index 2 and above.
        this.itemCategories = new String[]{"药品", "书籍", "其他"};
        this.useOptions = new String[]{"使用", "取消"};
        String[] specialties = new String[]{"组织专长", "防守专长", "投篮专长", "弹跳专长"};
        this.equipSlots = new String[]{"头带", "服装", "护手", "护膝", "球鞋"};
        this.equipOptions = new String[]{"装备", "取消"};
    }

    /**
     * Runs when the slide-down animation has left the screen and before quitting to the cover
     * screen. It evicts the images cached at level 1, the level every getImage call here uses,
     * clears the battle scene's sideMenu and sets its mode to 1.
     */
    private static void resetState() {
        ResourceCache.evictLevel(1);
        GameCanvas.instance.battleScene.sideMenu = null;
        GameCanvas.instance.battleScene.mode = 1;
    }

    /**
     * Parses the help file once per instance. Titles come from the blocks between "title:" and
     * "end" with "=" as separator, and title i gets its answer from the block keyed "answer" + (i
     * + 1), so the first title reads "answer1:".
     */
    private void loadHelp() {
        if (this.helpTitles == null) {
            String text = ResourceUtil.readTextFile("/bin/help.txt");
            this.helpTitles = ResourceUtil.readLinesWithPrefix(text, "title:", "end", "=");
            this.helpAnswers = new String[this.helpTitles.length];

            for (int index = 0; index < this.helpTitles.length; ++index) {
                String answer;
                // A missing answer block leaves that slot null, which paintHelp checks before
                // drawing anything.
                if ((answer = ResourceUtil.extractSection(text, "answer" + (index + 1) + ":", "end"))
                        != null) {
                    this.helpAnswers[index] = answer;
                }
            }
        }

    }

    /**
     * Advances the slide animation by one step and then draws the strip at slideY, so the speed of
     * the animation follows the frame rate.
     */
    private void paintMainMenu(Graphics graphics) {
        // Resting top of the strip, 22 pixels above the bottom edge.
        short restY = (short) (GameCanvas.instance.screenHeight - 22);
        if (this.slidingIn) {
            // Closing moves down 5 pixels a frame until slideY reaches screenHeight + 30; with a
            // 208-pixel screen that is 238, after which resetState runs.
            if (this.slideY < GameCanvas.instance.screenHeight + 30) {
                this.slideY += 5;
            } else {
                this.slidingIn = false;
                resetState();
            }
        }

        if (this.slidingOut) {
            // Opening moves up 4 pixels a frame and snaps to restY on the last step. With a
            // 208-pixel screen restY is 186 and slideY runs 208, 204, 200, 196, 192, 188, then
            // 186.
            if (this.slideY - 4 >= restY) {
                this.slideY -= 4;
            } else {
                this.slideY = restY;
                this.slidingOut = false;
            }
        }

        int offset = 0;
        // Horizontal pitch between labels, widened from 35 to 39 for two specific model strings.
        int spacing = 35;
        if (GameConfig.model.equals("S700") || GameConfig.model.equals("N6230i")) {
            spacing = 39;
        }

        int margin;
        // Wider screens get a larger margin and subtract more space for the arrows. With width 240
        // and pitch 35, (240 - 56) / 35 = 5 labels fit; with width 176, (176 - 30) / 35 = 4, so
        // the fifth label scrolls into view.
        if (GameCanvas.instance.screenWidth > 176) {
            margin = 30;
            this.visibleRows = (GameCanvas.instance.screenWidth - 56) / spacing;
        } else {
            margin = 17;
            this.visibleRows = (GameCanvas.instance.screenWidth - 30) / spacing;
        }

        // The edge image forms the left end and its mirror the right end; the filled rectangles
        // and lines that follow join the two across the width and down both sides to the bottom of
        // the screen.
        Image edge = ResourceCache.getImage("/gf/bianjiao.png", 1);
        graphics.drawImage(edge, 0, this.slideY, Graphics.LEFT | Graphics.TOP);
        graphics.drawRegion(edge, 0, 0, edge.getWidth(), edge.getHeight(), Sprite.TRANS_MIRROR,
                GameCanvas.instance.screenWidth, this.slideY, Graphics.RIGHT | Graphics.TOP);
        graphics.setColor(16775642);
        graphics.fillRect(0, this.slideY + 16, 3, 6);
        graphics.fillRect(GameCanvas.instance.screenWidth - 3, this.slideY + 16, 3, 6);
        graphics.fillRect(16, this.slideY, GameCanvas.instance.screenWidth - edge.getWidth() * 2, 3);
        graphics.setColor(15562280);
        graphics.drawLine(3, this.slideY + 16, 3, GameCanvas.instance.screenHeight);
        graphics.drawLine(GameCanvas.instance.screenWidth - 4, this.slideY + 16,
                GameCanvas.instance.screenWidth - 4, GameCanvas.instance.screenHeight);
        graphics.drawLine(edge.getWidth(), this.slideY + 3,
                GameCanvas.instance.screenWidth - edge.getWidth(), this.slideY + 3);
        graphics.setColor(15969598);
        graphics.fillRect(edge.getWidth(), this.slideY + 4,
                GameCanvas.instance.screenWidth - edge.getWidth() * 2, edge.getHeight() - 4);
        graphics.fillRect(4, this.slideY + edge.getHeight(), GameCanvas.instance.screenWidth - 8, 6);
        Image ball = null;
        // The ball image is drawn over both ends only on screens wider than 176 pixels.
        if (GameCanvas.instance.screenWidth > 176) {
            ball = ResourceCache.getImage("/pub/ball.png", 1);
            graphics.drawImage(ball, 0, this.slideY, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(ball, GameCanvas.instance.screenWidth, this.slideY, Graphics.RIGHT | Graphics.TOP);
        }

        Image arrow = ResourceCache.getImage("/gf/jiantou.png", 1);
        // Scrolls the window so the cursor stays visible. With 4 visible labels and mainCursor 4,
        // firstVisible becomes 4 - 4 + 1 = 1.
        if (mainCursor < this.firstVisible) {
            this.firstVisible = mainCursor;
        }

        if (mainCursor > this.firstVisible + this.visibleRows - 1) {
            this.firstVisible = mainCursor - this.visibleRows + 1;
        }

        // Label x is margin + 4 + (index - firstVisible) * spacing; with margin 17 and spacing 35
        // the four columns start at 21, 56, 91 and 126. The text sits 9 pixels above slideY,
        // across the top of the strip.
        for (int index = this.firstVisible; index < this.menuIcons.length && index < this.firstVisible + this.visibleRows; ++index) {
            if (mainCursor == index) {
                ResourceUtil.drawOutlinedString(graphics, this.menuLabels[index],
                        margin - 1 + (index - this.firstVisible) * spacing + 5,
                        this.slideY + 4 - 13,
                        16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            } else {
                ResourceUtil.drawOutlinedString(graphics, this.menuLabels[index],
                        margin - 1 + (index - this.firstVisible) * spacing + 5,
                        this.slideY + 4 - 13,
                        13421772, 6908265, Graphics.LEFT | Graphics.TOP);
            }
        }

        // A right-pointing arrow appears only while labels lie past the window, and the mirrored
        // left one only while firstVisible is above 0; mainArrowBob moves them apart and together.
        if (this.firstVisible + this.visibleRows - 1 < this.menuIcons.length - 1) {
            graphics.drawImage(arrow, GameCanvas.instance.screenWidth - (margin - 10) + this.mainArrowBob,
                    this.slideY, Graphics.RIGHT | Graphics.VCENTER);
        }

        if (this.firstVisible > 0) {
            graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_MIRROR,
                    margin - 10 - this.mainArrowBob, this.slideY, Graphics.LEFT | Graphics.VCENTER);
        }

        if (GameCanvas.instance.frameCounter % 4 == 0) {
            this.mainArrowBob = (byte) (2 - this.mainArrowBob);
        }

    }

    /**
     * Builds the status list the first time it is needed; since levelPos is then set, later calls
     * do nothing, so the values shown are those read when the screen was first opened by this
     * instance.
     */
    private void initSkillMenu() {
        if (this.levelPos == null) {
            this.levelPos = new short[]{12, 32};
            // The experience line sits one text line plus 2 pixels below the level line, and the
            // list two such lines below; with fontHeight 12 those are y 46 and y 60.
            this.expPos = new short[]{12,
                    (short) (this.levelPos[1] + ResourceUtil.fontHeight + 2)};
            this.bottomPos = new short[]{12,
                    (short) (this.levelPos[1] + (ResourceUtil.fontHeight + 2) * 2)};
            if (this.skillMenu == null) {
                this.skillMenu = new ItemMenu();
            } else {
                this.skillMenu.clear();
            }

            this.skillMenu.mode = 1;
            this.skillMenu.showCount = true;
            // Ids run on across the three groups: 1 to 5 for offense, 6 to 8 for defense, 9 and 10
            // for the last two.
            int itemId = 1;
            for (int index = 0; index < this.offenseSkills.length; ++index) {
                this.skillMenu.addStackedItem(this.offenseSkills[index], itemId,
                        GameData.player.getValue(this.offenseSkillIds[index]));
                ++itemId;
            }

            for (int index = 0; index < this.defenseSkills.length; ++index) {
                this.skillMenu.addStackedItem(this.defenseSkills[index], itemId,
                        GameData.player.getValue(this.defenseSkillIds[index]));
                ++itemId;
            }

            for (int index = 0; index < this.otherSkills.length; ++index) {
                // The second entry of otherSkills shows hp; the first reads reboundSkillIds[0].
                // Any further entry added to otherSkills would index reboundSkillIds past its
                // single element.
                if (index == 1) {
                    this.skillMenu.addStackedItem(this.otherSkills[index], itemId,
                            GameData.player.hp);
                } else {
                    this.skillMenu.addStackedItem(this.otherSkills[index], itemId,
                            GameData.player.getValue(this.reboundSkillIds[index]));
                }

                ++itemId;
            }

            // The list fills the rest of the screen, leaving 12 pixels on each side and 20 at the
            // bottom for the back button.
            this.skillMenu.setPosition(this.bottomPos[0], this.bottomPos[1]);
            this.skillMenu
                    .setSize(GameCanvas.instance.screenWidth - this.bottomPos[0] * 2,
                            GameCanvas.instance.screenHeight - this.bottomPos[1] - 20);
        }

    }

    /**
     * Calls initSkillMenu every frame; after the first call it returns at once, and it must run
     * before skillMenu.paint below, which needs the list to exist.
     */
    private void paintStatus(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "状  态", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        initSkillMenu();
        // blink flips every third frame; it is public and is not read elsewhere in this class.
        if (GameCanvas.instance.frameCounter % 3 == 0) {
            this.blink = !this.blink;
        }

        if (this.levelPos != null) {
            ResourceUtil.drawOutlinedString(graphics, "等级:", this.levelPos[0], this.levelPos[1],
                    16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            // drawNumber is right-aligned here, so the level's last digit ends 55 pixels to the
            // right of the label start.
            ResourceUtil.drawNumber(graphics, GameData.player.level, this.levelPos[0] + 55,
                    this.levelPos[1] + 4, this.numberImage, 8, 10, Graphics.RIGHT | Graphics.TOP);
        }

        if (this.expPos != null) {
            ResourceUtil.drawOutlinedString(graphics, "经验:", this.expPos[0], this.expPos[1],
                    16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            // Between the current and maximum points it draws one 8 by 10 cell of the digit image,
            // picked by 11. The points number ends at x + 60, the cell starts at x + 62 and the
            // maximum ends at x + 95.
            ResourceUtil.drawImageGrid(graphics, this.numberImage, 8, 10, 11,
                    this.expPos[0] + 57 + 5, this.expPos[1] + 4, Graphics.LEFT | Graphics.TOP, Sprite.TRANS_NONE);
            ResourceUtil.drawNumber(graphics, GameData.player.points, this.expPos[0] + 55 + 5,
                    this.expPos[1] + 4, this.numberImage, 8, 10, Graphics.RIGHT | Graphics.TOP);
            ResourceUtil.drawNumber(graphics, GameData.player.maxPoints,
                    this.expPos[0] + 90 + 5, this.expPos[1] + 4, this.numberImage, 8, 10, Graphics.RIGHT | Graphics.TOP);
        }

        this.skillMenu.paint(graphics);
        drawBackButton(graphics);
    }

    // Draws a horizontal bar from the edge image: left cap, tiled middle, right cap.
    public static void drawBorderBar(Graphics graphics, int x, int y, int width, int style) {
        Image bar = null;
        // Style 2 is what callers pass for the highlighted row and style 1 for the others.
        if (style == 1) {
            bar = ResourceCache.getImage("/gf/status/bianjiao01.png", 1);
        } else if (style == 2) {
            bar = ResourceCache.getImage("/gf/status/bianjiao03.png", 1);
        }
        // The source image is read as three regions: a 15-pixel left cap at 0, a 2-pixel middle
        // tile at 15 and a 7-pixel right cap at 17.
        byte barHeight = (byte) bar.getHeight();
        graphics.drawRegion(bar, 0, 0, 15, barHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        // The middle is filled with 2-pixel tiles. Width 100 gives middle 78 and 39 tiles. Width
        // 101 gives middle 79, 39 tiles and rest 1; the extra tile is moved back 1 pixel so it
        // ends at x + 94, where the right cap begins.
        int middle = width - 15 - 7;
        int tiles = middle / 2;
        for (int tile = 0; tile < tiles; tile++) {
            graphics.drawRegion(bar, 15, 0, 2, barHeight, Sprite.TRANS_NONE, x + 15 + tile * 2, y, Graphics.LEFT | Graphics.TOP);
        }
        int rest = middle - tiles * 2;
        if (rest > 0) {
            graphics.drawRegion(bar, 15, 0, 2, barHeight, Sprite.TRANS_NONE, x + 15 + tiles * 2 - (2 - rest), y, Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawRegion(bar, 17, 0, 7, barHeight, Sprite.TRANS_NONE, x + width - 7, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * drawBox with one fixed fill color, used for list, description and popup panels.
     */
    public static void drawDarkPanel(Graphics graphics, int x, int y, int width, int height) {
        drawBox(graphics, 2894892, x, y, width, height);
    }

    /**
     * Width and height are reduced by one because drawRect covers width + 1 pixels; a 50-pixel box
     * then spans x to x + 49. It draws an outer frame, an inner fill, an inner frame and a 3 by 3
     * square in each inner corner.
     */
    public static void drawBox(Graphics graphics, int color, int x, int y, int width, int height) {
        width -= 1;
        height -= 1;
        graphics.setColor(15768382);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(6908265);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.fillRect(x + 1, y + 1, 3, 3);
        graphics.fillRect(x + width - 3, y + 1, 3, 3);
        graphics.fillRect(x + 1, y + height - 3, 3, 3);
        graphics.fillRect(x + width - 3, y + height - 3, 3, 3);
    }

    /**
     * Same inner fill, frame and corner squares as drawBox with the dark fill, but without the
     * outer frame.
     */
    private static void drawDarkBox(Graphics graphics, int x, int y, int width, int height) {
        width -= 1;
        height -= 1;
        graphics.setColor(2894892);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(6908265);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.fillRect(x + 1, y + 1, 3, 3);
        graphics.fillRect(x + width - 3, y + 1, 3, 3);
        graphics.fillRect(x + 1, y + height - 3, 3, 3);
        graphics.fillRect(x + width - 3, y + height - 3, 3, 3);
    }

    /**
     * Fills the whole screen, puts the corner image in the four corners and joins them with
     * 3-pixel edge strips. Public and static, so other screens can share the same frame.
     */
    public static void drawBackground(Graphics graphics) {
        Image bg = ResourceCache.getImage("/gf/status/caidanbg01.png", 1);
        graphics.setColor(15969598);
        graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        // With cutImg the three flipped corners are made once as new images instead of being
        // transformed at each draw. The 2, 1 and 3 passed to createImage are the Sprite
        // TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180 values used by the drawRegion branch
        // below, in the same corner order.
        if (GameConfig.cutImg) {
            if (cornerImages == null) {
                cornerImages = new Image[3];
                cornerImages[0] = Image
                        .createImage(bg, 0,
                                0,
                                bg.getWidth(), bg.getHeight(), 2);
                cornerImages[1] = Image
                        .createImage(bg, 0,
                                0,
                                bg.getWidth(), bg.getHeight(), 1);
                cornerImages[2] = Image
                        .createImage(bg, 0,
                                0,
                                bg.getWidth(), bg.getHeight(), 3);
            } else {
                // The else means the frame that creates the copies draws no corners; they appear
                // from the following frame.
                graphics.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(cornerImages[0], GameCanvas.instance.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(cornerImages[1], 0, GameCanvas.instance.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(cornerImages[2], GameCanvas.instance.screenWidth,
                        GameCanvas.instance.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            graphics.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawRegion(bg, 0, 0, bg.getWidth(), bg.getHeight(), Sprite.TRANS_MIRROR,
                    GameCanvas.instance.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            graphics.drawRegion(bg, 0, 0, bg.getWidth(), bg.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0,
                    GameCanvas.instance.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawRegion(bg, 0, 0, bg.getWidth(), bg.getHeight(), Sprite.TRANS_ROT180,
                    GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }

        graphics.setColor(16775642);
        // Edge strips run between the corner images on all four sides: 3-pixel bands along the
        // outer edge and a 1-pixel line just inside them.
        graphics.fillRect(bg.getWidth(), 0, GameCanvas.instance.screenWidth - bg.getWidth() * 2, 3);
        graphics.fillRect(0, bg.getHeight(), 3,
                GameCanvas.instance.screenHeight - bg.getHeight() * 2);
        graphics.fillRect(GameCanvas.instance.screenWidth - 3, bg.getHeight(), 3,
                GameCanvas.instance.screenHeight - bg.getHeight() * 2);
        graphics.fillRect(bg.getWidth(), GameCanvas.instance.screenHeight - 3,
                GameCanvas.instance.screenWidth - bg.getWidth() * 2, 3);
        graphics.setColor(15562280);
        graphics.drawLine(bg.getWidth(), 3, GameCanvas.instance.screenWidth - bg.getWidth(), 3);
        graphics.drawLine(3, bg.getHeight(), 3,
                GameCanvas.instance.screenHeight - bg.getHeight());
        graphics.drawLine(GameCanvas.instance.screenWidth - 4, bg.getHeight(),
                GameCanvas.instance.screenWidth - 4,
                GameCanvas.instance.screenHeight - bg.getHeight());
        graphics.drawLine(bg.getWidth(), GameCanvas.instance.screenHeight - 4,
                GameCanvas.instance.screenWidth - bg.getWidth(),
                GameCanvas.instance.screenHeight - 4);
    }

    /**
     * Draws either the category list (SKILL_LIST) or the skills of one category with a description
     * (SKILL_DETAIL), using skillCursor, skillScrollTop, skillIndex and skillDetailTop, which this
     * method also pulls back into range.
     */
    private void paintSkills(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "技  能", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int offset = 0;
        byte shift = 0;
        short width = (short) (GameCanvas.instance.screenWidth - 20);
        if (this.skillMode != SKILL_DETAIL) {
            // Rows are 24 pixels tall and start at y 28; with screen height 208, (208 - 66) / 24 =
            // 5 of the 9 categories are shown at a time.
            int rows = (GameCanvas.instance.screenHeight - 66) / 24;
            if (this.skillCursor < this.skillScrollTop) {
                this.skillScrollTop = this.skillCursor;
            }

            if (this.skillCursor > this.skillScrollTop + rows - 1) {
                this.skillScrollTop = this.skillCursor - rows + 1;
            }

            for (int row = this.skillScrollTop;
                 row < this.skillCategories.length && row < this.skillScrollTop + rows; ++row) {
                int indent;
                // The highlighted row uses bar style 2, shifted 2 pixels right and 1 up, and its
                // text moves with it through indent and shift.
                if (this.skillCursor == row) {
                    indent = 2;
                    shift = -1;
                    drawBorderBar(graphics, 12, 28 + (row - this.skillScrollTop) * 24 - 1,
                            width, 2);
                } else {
                    indent = 0;
                    shift = 0;
                    drawBorderBar(graphics, 10, 28 + (row - this.skillScrollTop) * 24 + 0,
                            width, 1);
                }

                // Text offset for particular devices: the first group of model strings lifts the
                // text 2 pixels and the second group lowers it 2; any other model keeps the offset
                // as it is. The same test appears on the other screens.
                if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                        !GameConfig.model.equals("N6230i") &&
                        !GameConfig.model.equals("N5500")) {
                    if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                            GameConfig.model.equals("K300") ||
                            GameConfig.model.equals("K506C")) {
                        shift += 2;
                    }
                } else {
                    shift -= 2;
                }

                ResourceUtil.drawOutlinedString(graphics, this.skillCategories[row], 29 + indent,
                        28 + (row - this.skillScrollTop) * 24 + 5 + shift - 2,
                        16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            }

            Image arrow = ResourceCache.getImage("/gf/jiantou.png", 1);
            // The down arrow, the image turned 90 degrees, shows while categories remain below the
            // window; the up arrow, turned 270 degrees, shows while skillScrollTop is above 0.
            if (this.skillScrollTop + rows - 1 < this.skillCategories.length - 1) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT90, 10 + width / 2,
                        28 + rows * 24 + 4 + this.arrowBob, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.skillScrollTop > 0) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT270, 10 + width / 2,
                        24 - this.arrowBob, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (GameCanvas.instance.frameCounter % 4 == 0) {
                this.arrowBob = (byte) (2 - this.arrowBob);
            }
        }

        // Detail view: the chosen category as a header bar, a panel listing its skills, and below
        // it a description box with a cost line.
        if (this.skillMode == SKILL_DETAIL) {
            drawBorderBar(graphics, 10, 28, width, 2);
            if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                    !GameConfig.model.equals("N6230i") &&
                    !GameConfig.model.equals("N5500")) {
                if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                        GameConfig.model.equals("K300") ||
                        GameConfig.model.equals("K506C")) {
                    shift += 2;
                }
            } else {
                shift -= 2;
            }

            ResourceUtil.drawOutlinedString(graphics, this.skillCategories[this.skillCursor], 32,
                    31 + shift, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            if (GameData.player.skillGroups[this.skillCursor] != null) {
                // Space kept free for the description box and cost line. With fontHeight 12 and a
                // width of 176 or less it is 12 + 4 + 25 + 12 = 53, so a 208-pixel screen lists
                // (208 - 50 - 53) / 12 = 8 skills; the count is never below 1.
                short reserved = (short) (ResourceUtil.fontHeight + 4 + 25 + ResourceUtil.fontHeight);
                if (GameCanvas.instance.screenWidth > 176) {
                    reserved = (short) (ResourceUtil.fontHeight * 4 + 4 + 25 + ResourceUtil.fontHeight);
                }

                int height;
                if ((height = (GameCanvas.instance.screenHeight - 50 - reserved) /
                        ResourceUtil.fontHeight) < 1) {
                    height = 1;
                }
                int minY = 0;
                int listWidth = GameCanvas.instance.screenWidth - 20;
                drawDarkPanel(graphics, 10, 49,
                        listWidth, height * ResourceUtil.fontHeight + 4);
                // Keeps skillIndex within the window. The clamp to 0 comes before the lower check
                // because skillIndex may still be -1.
                if (this.skillIndex < this.skillDetailTop) {
                    this.skillDetailTop = this.skillIndex;
                }

                if (this.skillDetailTop < 0) {
                    this.skillDetailTop = 0;
                }

                if (this.skillIndex > this.skillDetailTop + height - 1) {
                    this.skillDetailTop = this.skillIndex - height + 1;
                }

                for (int row = this.skillDetailTop;
                     row < GameData.player.skillGroups[this.skillCursor].length &&
                             row < this.skillDetailTop + height; ++row) {
                    graphics.setColor(6908265);
                    graphics.fillRect(17,
                            48 + (row - this.skillDetailTop) * ResourceUtil.fontHeight + 10, 4, 4);
                    if (this.skillIndex == row) {
                        ResourceUtil.drawOutlinedString(graphics,
                                GameData.player.skillGroups[this.skillCursor][row].name, 28,
                                51 + (row - this.skillDetailTop) * ResourceUtil.fontHeight,
                                16762411, 13000967, Graphics.LEFT | Graphics.TOP);
                    } else {
                        ResourceUtil.drawOutlinedString(graphics,
                                GameData.player.skillGroups[this.skillCursor][row].name, 28,
                                51 + (row - this.skillDetailTop) * ResourceUtil.fontHeight,
                                13421772, 6908265, Graphics.LEFT | Graphics.TOP);
                    }
                }

                // The slider appears only when the group has more skills than rows. Thumb size is
                // rows * 100 / count and position skillDetailTop * 100 / (count - rows); with 12
                // skills and 8 rows the thumb is 66 and the top position 4 gives 100. Both
                // branches pass the same arguments.
                if (GameData.player.skillGroups[this.skillCursor].length > height) {
                    if (GameCanvas.instance.screenWidth <= 176) {
                        ResourceUtil.drawSlider(graphics, 10 + listWidth - 7, 51,
                                height * ResourceUtil.fontHeight, 16777215, 3355443,
                                height * 100 / GameData.player.skillGroups[this.skillCursor].length,
                                this.skillDetailTop * 100 /
                                        (GameData.player.skillGroups[this.skillCursor].length -
                                                height),
                                1);
                    } else {
                        ResourceUtil.drawSlider(graphics, 10 + listWidth - 7, 51,
                                height * ResourceUtil.fontHeight, 16777215, 3355443,
                                height * 100 / GameData.player.skillGroups[this.skillCursor].length,
                                this.skillDetailTop * 100 /
                                        (GameData.player.skillGroups[this.skillCursor].length -
                                                height),
                                1);
                    }
                }
            }
        }

        // With width 176 and fontHeight 12 the description box is 16 pixels tall at y 208 - 16 -
        // 16 = 176 on a 208-pixel screen, and the cost box sits above it at y 208 - 16 - 17 - 12 =
        // 163.
        if (this.skillMode == SKILL_DETAIL && this.skillIndex >= 0) {
            short boxHeight = (short) (ResourceUtil.fontHeight + 4);
            if (GameCanvas.instance.screenWidth > 176) {
                boxHeight = (short) (ResourceUtil.fontHeight * 4 + 4);
            }

            int boxY = GameCanvas.instance.screenHeight - 16 - boxHeight;
            int costY = GameCanvas.instance.screenHeight - 16 - (boxHeight + 1) -
                    ResourceUtil.fontHeight;
            drawDarkPanel(graphics, 10, boxY, GameCanvas.instance.screenWidth - 20, boxHeight);
            // The cost text is measured so its dark box can be right-aligned, ending 10 pixels
            // from the right edge with 2 pixels of padding on each side.
            int stringWidth = ResourceUtil.defaultFont.stringWidth(
                    "爆发:" + GameData.player.skillGroups[this.skillCursor][this.skillIndex].attack +
                            " 体力:" + GameData.player.skillGroups[this.skillCursor][this.skillIndex].defense);
            drawDarkBox(graphics, GameCanvas.instance.screenWidth - (stringWidth + 4) - 10, costY, stringWidth + 4,
                    ResourceUtil.fontHeight + 4);
            graphics.setColor(16777215);
            // The box is drawn in any case, but the cost text and description appear only when the
            // skill's title is not null.
            if (GameData.player.skillGroups[this.skillCursor][this.skillIndex].title != null) {
                graphics.drawString("爆发:" + GameData.player.skillGroups[this.skillCursor][this.skillIndex].attack +
                                " 体力:" + GameData.player.skillGroups[this.skillCursor][this.skillIndex].defense,
                        GameCanvas.instance.screenWidth - 12, costY + 2, Graphics.RIGHT | Graphics.TOP);
                int lineStyle = 1;
                // drawWrappedText gets line style 3 instead of 1 for a set of model strings.
                if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") ||
                        GameConfig.model.equals("K1") ||
                        GameConfig.model.equals("E398") ||
                        GameConfig.model.equals("V600")) {
                    lineStyle = 3;
                }

                ResourceUtil.drawWrappedText(graphics,
                        GameData.player.skillGroups[this.skillCursor][this.skillIndex].title, 18, boxY +
                                2,
                        GameCanvas.instance.screenWidth - 34, boxHeight, lineStyle, 40);
            }
        }

        drawBackButton(graphics);
    }

    /**
     * Same structure as paintSkills: a category list with its own scroll offset, then the contents
     * of the chosen category, with a use/cancel popup on top in ITEM_USE. Rows start at y 40 here
     * instead of 28.
     */
    private void paintItems(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "道  具", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int offset = 0;
        int column = 0;
        short width = (short) (GameCanvas.instance.screenWidth - 20);
        if (this.itemMode == ITEM_LIST) {
            // With screen height 208, (208 - 66) / 24 = 5 rows, more than the three categories, so
            // the scroll arrows appear only on shorter screens.
            int visibleCount = (GameCanvas.instance.screenHeight - 66) / 24;
            if (this.itemCursor < this.itemScrollTop) {
                this.itemScrollTop = this.itemCursor;
            }

            if (this.itemCursor > this.itemScrollTop + visibleCount - 1) {
                this.itemScrollTop = this.itemCursor - visibleCount + 1;
            }

            for (int row = this.itemScrollTop;
                 row < this.itemCategories.length && row < this.itemScrollTop + visibleCount; ++row) {
                int indent;
                byte shift;
                if (this.itemCursor == row) {
                    indent = 2;
                    shift = -1;
                    drawBorderBar(graphics, 12,
                            40 + (row - this.itemScrollTop) * 24 - 1,
                            width, 2);
                } else {
                    indent = 0;
                    shift = 0;
                    drawBorderBar(graphics, 10,
                            40 + (row - this.itemScrollTop) * 24 + 0,
                            width, 1);
                }

                if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                        !GameConfig.model.equals("N6230i") &&
                        !GameConfig.model.equals("N5500")) {
                    if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                            GameConfig.model.equals("K300") ||
                            GameConfig.model.equals("K506C")) {
                        shift += 2;
                    }
                } else {
                    shift -= 2;
                }

                ResourceUtil.drawOutlinedString(graphics, this.itemCategories[row], 29 + indent,
                        40 + (row - this.itemScrollTop) * 24 + 5 + shift - 2,
                        16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            }

            Image arrow = ResourceCache.getImage("/gf/jiantou.png", 1);
            if (this.itemScrollTop + visibleCount < this.itemCategories.length) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT90,
                        10 + width / 2, 40 + visibleCount * 24 + 4 + this.arrowBob, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.itemScrollTop > 0) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT270,
                        10 + width / 2, 36 - this.arrowBob, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (GameCanvas.instance.frameCounter % 4 == 0) {
                this.arrowBob = (byte) (2 - this.arrowBob);
            }
        }

        // Both ITEM_ACTIONS and ITEM_USE draw the category header and its list; ITEM_USE then adds
        // the popup below.
        if (this.itemMode == ITEM_ACTIONS || this.itemMode == ITEM_USE) {
            int indent = 0;
            drawBorderBar(graphics, 10, 39, width, 2);
            int textShift = 0;
            if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                    !GameConfig.model.equals("N6230i") &&
                    !GameConfig.model.equals("N5500")) {
                if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                        GameConfig.model.equals("K300") ||
                        GameConfig.model.equals("K506C")) {
                    textShift = 2;
                }
            } else {
                textShift = -2;
            }

            ResourceUtil.drawOutlinedString(graphics, this.itemCategories[this.itemCursor], 29,
                    43 + textShift, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            if (GameData.bagItems[this.itemCursor] != null) {
                int reserved = ResourceUtil.fontHeight + 4;
                if (GameCanvas.instance.screenWidth > 176) {
                    reserved = ResourceUtil.fontHeight * 4 + 4;
                }

                // Rows left for the list after the header, the description box and the bottom
                // margin. With fontHeight 12, width 176 and height 208: reserved is 16 and (208 -
                // 25 - 16 - 62) / 12 = 8 rows.
                int rows = (GameCanvas.instance.screenHeight - 25 - reserved - 62) /
                        ResourceUtil.fontHeight;
                int listWidth = GameCanvas.instance.screenWidth - 20;
                drawDarkPanel(graphics, 10, 61,
                        listWidth, rows * ResourceUtil.fontHeight + 4);
                // The menu's position and size are set again every frame, just inside the panel
                // drawn above.
                this.itemMenu.setPosition(12, 64);
                this.itemMenu.setSize(listWidth - 4, ResourceUtil.fontHeight * rows);
                this.itemMenu.paint(graphics);
                int descHeight = ResourceUtil.fontHeight + 4;
                if (GameCanvas.instance.screenWidth > 176) {
                    descHeight = ResourceUtil.fontHeight * 4 + 4;
                }

                int descY = GameCanvas.instance.screenHeight - 25 - descHeight;
                drawDarkPanel(graphics, 10, descY,
                        GameCanvas.instance.screenWidth - 20, descHeight);
                graphics.setColor(16777215);
                // buildItemMenu gives the entry stored at pair index i the id i + 1, so id - 1 is
                // the index of the item id inside bagItems; an entry at i = 4 has id 5 and reads
                // bagItems[c][4]. Column 7 of that itemTable row is shown as the description,
                // column 1 is the name.
                short selected = (short) (this.itemMenu.getSelectedId() - 1);
                if (GameData.itemTable[GameData.bagItems[this.itemCursor][selected] -
                        1][7] != null &&
                        !GameData.itemTable[GameData.bagItems[this.itemCursor][selected] - 1][7]
                                .equals("")) {
                    String description =
                            GameData.itemTable[GameData.bagItems[this.itemCursor][selected] - 1][7];
                    int lineStyle = 1;
                    if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") ||
                            GameConfig.model.equals("K1") ||
                            GameConfig.model.equals("E398") ||
                            GameConfig.model.equals("V600")) {
                        lineStyle = 3;
                    }

                    ResourceUtil.drawWrappedText(graphics, description, 18, descY + 2,
                            GameCanvas.instance.screenWidth - 34, descHeight - 4, lineStyle, 40);
                }
            }
        }

        if (this.itemMode == ITEM_USE) {
            // The popup is as wide as the first option's text plus 10 pixels, centred on the
            // screen, with room for two lines.
            short popupX = (short) ((GameCanvas.instance.screenWidth -
                    ResourceUtil.defaultFont
                            .stringWidth("使用")) / 2);
            short itemY = (short) (62 + ResourceUtil.fontHeight);
            drawDarkPanel(graphics, popupX,
                    62 + ResourceUtil.fontHeight, ResourceUtil.defaultFont.stringWidth("使用") + 10,
                    2 * ResourceUtil.fontHeight + 4);
            graphics.setColor(16777215);

            for (int option = 0; option < this.useOptions.length; ++option) {
                if (this.useCursor == option) {
                    ResourceUtil.drawOutlinedString(graphics, this.useOptions[option],
                            popupX + 4, itemY + option * ResourceUtil.fontHeight, 16762411,
                            13000967, Graphics.LEFT | Graphics.TOP);
                } else {
                    ResourceUtil.drawOutlinedString(graphics, this.useOptions[option],
                            popupX + 4, itemY + option * ResourceUtil.fontHeight, 13421772,
                            6908265, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // The money line is drawn only on the category list.
        if (this.itemMode == ITEM_LIST) {
            ResourceUtil.drawOutlinedString(graphics, "现金", 28, GameCanvas.instance.screenHeight - 4,
                    16762411, 13000967, Graphics.LEFT | Graphics.BOTTOM);
            ResourceUtil.drawNumber(graphics, GameData.money, 66,
                    GameCanvas.instance.screenHeight - 7, this.numberImage, 8, 10, Graphics.LEFT | Graphics.BOTTOM);
        }

        drawBackButton(graphics);
    }

    /**
     * Slot list in mode 0, where each slot takes a 48-pixel block of bar plus a box holding the
     * equipped name or the empty marker. Modes 1 and 2 show the candidate list for one slot and
     * its description, with mode 2 adding the equip/cancel popup.
     */
    private void paintEquip(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "装  备", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int offset = 0;
        int textShift = 0;
        short width = (short) (GameCanvas.instance.screenWidth - 20);
        if (this.equipMode == 0) {
            // With screen height 208, (208 - 60) / 48 = 3 of the 5 slots are visible.
            int visibleCount = (GameCanvas.instance.screenHeight - 60) / 48;
            if (this.equipCursor < this.equipScrollTop) {
                this.equipScrollTop = (short) this.equipCursor;
            }

            if (this.equipCursor > this.equipScrollTop + visibleCount - 1) {
                this.equipScrollTop = (short) (this.equipCursor - visibleCount + 1);
            }

            for (int row = this.equipScrollTop; row < this.equipSlots.length &&
                    row < this.equipScrollTop + visibleCount; ++row) {
                int indent;
                byte shift;
                if (this.equipCursor == row) {
                    indent = 2;
                    shift = -1;
                    drawBorderBar(graphics, 12,
                            40 + (row - this.equipScrollTop) * 48 - 1,
                            width, 2);
                } else {
                    indent = 0;
                    shift = 0;
                    drawBorderBar(graphics, 10,
                            40 + (row - this.equipScrollTop) * 48 + 0,
                            width, 1);
                }

                if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                        !GameConfig.model.equals("N6230i") &&
                        !GameConfig.model.equals("N5500")) {
                    if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                            GameConfig.model.equals("K300") ||
                            GameConfig.model.equals("K506C")) {
                        shift += 2;
                    }
                } else {
                    shift -= 2;
                }

                ResourceUtil.drawOutlinedString(graphics, this.equipSlots[row], 35 + indent,
                        40 + (row - this.equipScrollTop) * 48 + 5 +
                                shift - 2, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
                // Box under each slot label that shows the currently equipped item, or the grey
                // marker when the slot is empty.
                drawDarkBox(graphics, 10 + indent,
                        40 + (row - this.equipScrollTop) * 48 + shift + 21,
                        width, 24);
                if (GameData.equippedItems[row] != null) {
                    ResourceUtil.drawOutlinedString(graphics,
                            GameData.equippedItems[row].name, 10 + indent + 10,
                            40 + (row - this.equipScrollTop) * 48 + shift + 21 + 2,
                            16762411, 13000967, Graphics.LEFT | Graphics.TOP);
                } else {
                    ResourceUtil.drawOutlinedString(graphics, "无", 10 + indent + 10,
                            40 + (row - this.equipScrollTop) * 48 + shift + 21 + 2,
                            13421772, 6908265, Graphics.LEFT | Graphics.TOP);
                }
            }

            Image arrow = ResourceCache.getImage("/gf/jiantou.png", 1);
            if (this.equipScrollTop + visibleCount - 1 < this.equipSlots.length - 1) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT90,
                        10 + width / 2, 40 + visibleCount * 48 + 4 +
                                this.arrowBob, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.equipScrollTop > 0) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT270,
                        10 + width / 2, 36 - this.arrowBob, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (GameCanvas.instance.frameCounter % 4 == 0) {
                this.arrowBob = (byte) (2 - this.arrowBob);
            }
        } else if (this.equipMode == 1 || this.equipMode == 2) {
            drawBorderBar(graphics, 10, 40, width, 2);
            if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                    !GameConfig.model.equals("N6230i") &&
                    !GameConfig.model.equals("N5500")) {
                if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                        GameConfig.model.equals("K300") ||
                        GameConfig.model.equals("K506C")) {
                    textShift = 2;
                }
            } else {
                textShift = -2;
            }

            if (GameData.equippedItems[this.equipCursor] != null) {
                ResourceUtil.drawOutlinedString(graphics,
                        GameData.equippedItems[this.equipCursor].name, 36,
                        42 + textShift, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            } else {
                ResourceUtil.drawOutlinedString(graphics, "无", 36, 42 + textShift,
                        13421772, 6908265, Graphics.LEFT | Graphics.TOP);
            }

            int visibleRows;
            // The candidate list takes about the top half of the screen, at least one row. With
            // height 208 and fontHeight 12, (104 - 48) / 12 = 4 rows; the description panel then
            // starts at 63 + 48 + 10 = 121 and is 208 - 121 - 27 = 60 pixels tall, with a minimum
            // of one line plus 6.
            if ((visibleRows = (GameCanvas.instance.screenHeight / 2 - 48) /
                    ResourceUtil.fontHeight) < 1) {
                visibleRows = 1;
            }

            drawDarkPanel(graphics, 10, 63,
                    width, ResourceUtil.fontHeight * visibleRows + 4);
            this.equipMenu.setPosition(12, 65);
            this.equipMenu.setSize(width - 4,
                    ResourceUtil.fontHeight * visibleRows);
            this.equipMenu.paint(graphics);
            short descY = (short) (63 + ResourceUtil.fontHeight * visibleRows + 10);
            int descHeight;
            if ((descHeight = GameCanvas.instance.screenHeight - descY - 27) <
                    ResourceUtil.fontHeight + 6) {
                descHeight = ResourceUtil.fontHeight + 6;
            }
            drawDarkPanel(graphics, 10, descY, width, descHeight);
            // A selected id above 0 is a candidate, stored at index id - 1 of equipsByType; id 0
            // is the remove entry, for which the currently equipped item is described instead.
            if (GameData.equipsByType[this.equipCursor] != null &&
                    this.equipMenu.getSelectedId() > 0) {
                DataTable lines = GameData.equipsByType[this.equipCursor][this.equipMenu.getSelectedId() - 1]
                        .describe(width - 8);
                int lineGap = 30;
                int lineStyle = 1;
                if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") ||
                        GameConfig.model.equals("K1") ||
                        GameConfig.model.equals("E398") ||
                        GameConfig.model.equals("V600")) {
                    // The same model strings that change the line style also shrink the gap value
                    // passed to drawStyledLines from 30 to 10.
                    lineGap = 10;
                    lineStyle = 3;
                }

                ResourceUtil.drawStyledLines(graphics, lines, 14, descY + 4,
                        width - 8, descHeight - 8, 0, lineStyle, lineGap);
            } else if (GameData.equippedItems[this.equipCursor] != null) {
                DataTable lines = GameData.equippedItems[this.equipCursor].describe(width - 8);
                int lineGap = 30;
                int lineStyle = 1;
                if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6") ||
                        GameConfig.model.equals("K1") ||
                        GameConfig.model.equals("E398") ||
                        GameConfig.model.equals("V600")) {
                    lineGap = 10;
                    lineStyle = 3;
                }

                ResourceUtil.drawStyledLines(graphics, lines, 14, descY + 4,
                        width - 8, descHeight - 8, 0, lineStyle, lineGap);
            }
        }

        if (this.equipMode == 2) {
            // The popup uses the width of the equip label plus 10 and sits at y 66, over the
            // candidate list.
            drawDarkPanel(graphics,
                    (GameCanvas.instance.screenWidth - ResourceUtil.defaultFont.stringWidth("装备")) /
                            2, 66,
                    ResourceUtil.defaultFont.stringWidth("装备") + 10, 2 * ResourceUtil.fontHeight + 4);
            graphics.setColor(16777215);

            for (int option = 0; option < this.equipOptions.length; ++option) {
                if (this.equipOptionCursor == option) {
                    ResourceUtil.drawOutlinedString(graphics, this.equipOptions[option],
                            (GameCanvas.instance.screenWidth -
                                    ResourceUtil
                                            .defaultFont
                                            .stringWidth("装备")) / 2 + 4,
                            68 + option * ResourceUtil.fontHeight, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
                } else {
                    ResourceUtil.drawOutlinedString(graphics, this.equipOptions[option],
                            (GameCanvas.instance.screenWidth -
                                    ResourceUtil
                                            .defaultFont
                                            .stringWidth("装备")) / 2 + 4,
                            68 + option * ResourceUtil.fontHeight, 13421772, 6908265, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        drawBackButton(graphics);
    }

    /**
     * Rebuilds the candidate list for the slot at equipCursor from GameData each time it is
     * called, so it must run again after anything changes equippedItems or equipsByType.
     */
    private void buildEquipMenu() {
        if (this.equipMenu == null) {
            this.equipMenu = new ItemMenu();
        }

        this.equipMenu.clear();
        // Entry id 0, remove, is listed only when the slot holds something; handleKey relies on id
        // 0 meaning remove.
        if (GameData.equippedItems[this.equipCursor] != null) {
            this.equipMenu.addItem("卸下", 0);
        }

        for (int index = 0; GameData.equipsByType[this.equipCursor] != null &&
                index < GameData.equipsByType[this.equipCursor].length; ++index) {
            // Null holes are skipped, but each entry keeps id index + 1, so ids can jump and still
            // point at the right array index.
            if (GameData.equipsByType[this.equipCursor][index] != null) {
                this.equipMenu.addItem(GameData.equipsByType[this.equipCursor][index].name, index + 1);
            }
        }

        // If the list shrank, the selection is pulled back onto the last entry; an empty list
        // leaves it unchanged.
        if (this.equipMenu.getItemCount() > 0) {
            if (this.equipMenu.selected > this.equipMenu.getItemCount() - 1) {
                this.equipMenu.selected = (short) (this.equipMenu.getItemCount() - 1);
            }
        }

    }

    /**
     * Rebuilds the list of the category at itemCursor from GameData.bagItems; call it again after
     * an item is used so counts and entries match the bag.
     */
    private void buildItemMenu() {
        if (this.itemMenu == null) {
            this.itemMenu = new ItemMenu();
        }

        this.itemMenu.clear();
        this.itemMenu.mode = 1;

        // bag entries are stored as (item id, count) pairs
        for (int i = 0; GameData.bagItems[this.itemCursor] != null &&
                i < GameData.bagItems[this.itemCursor].length; i += 2) {
            // Pairs whose item id is 0 or less are left out, but later entries keep ids based on
            // their own pair index.
            if (GameData.bagItems[this.itemCursor][i] > 0) {
                this.itemMenu.addStackedItem(
                        GameData.itemTable[GameData.bagItems[this.itemCursor][i] - 1][1],
                        i + 1, GameData.bagItems[this.itemCursor][i + 1]);
            }
        }

        if (this.itemMenu.getItemCount() > 0) {
            if (this.itemMenu.selected > this.itemMenu.getItemCount() - 1) {
                this.itemMenu.selected = (short) (this.itemMenu.getItemCount() - 1);
            }
        }

    }

    /**
     * Draws the settings entries as bars 23 pixels apart, with the music entry also showing its
     * current on or off state.
     */
    private void paintSettings(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "设  置", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int drawLeft = 0;
        int rowShift = 0;
        int top = 50;
        int barWidth = 120;
        // On screens narrower than 176 pixels the list starts higher and the bars are 20 pixels
        // shorter. With width 176 the bars are 120 wide and start at x (176 - 120) / 2 = 28.
        if (GameCanvas.instance.screenWidth < 176) {
            top = 30;
            barWidth = 100;
        }

        int left = (GameCanvas.instance.screenWidth - barWidth) / 2;

        for (int i = 0; i < this.settingsItems.length; ++i) {
            byte offset;
            if (this.settingsCursor == i) {
                drawLeft = 2;
                offset = -1;
                drawBorderBar(graphics, left + 2, top + i * 23 - 1,
                        barWidth, 2);
            } else {
                offset = 0;
                drawBorderBar(graphics, left, top + i * 23,
                        barWidth, 1);
            }

            // The model-string groups here differ slightly from the other screens: one string is
            // missing from the first group and one more is in the second.
            if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                    !GameConfig.model.equals("N6230i")) {
                if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                        GameConfig.model.equals("E62") ||
                        GameConfig.model.equals("K300") ||
                        GameConfig.model.equals("K506C")) {
                    offset += 2;
                }
            } else {
                offset -= 2;
            }

            ResourceUtil.drawOutlinedString(graphics, this.settingsItems[i], left + 19 + drawLeft,
                    top + 5 + i * 23 + offset - 2, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            // The on or off state is drawn 76 pixels to the right of the label's start, in the
            // same colors as the label.
            if (this.settingsItems[i].equals("音乐开关")) {
                if (GameConfig.playMusic) {
                    ResourceUtil.drawOutlinedString(graphics, "开",
                            left + 19 + 60 + drawLeft +
                                    16, top + 5 + i * 23 + offset - 2, 16762411,
                            13000967, Graphics.LEFT | Graphics.TOP);
                } else {
                    ResourceUtil.drawOutlinedString(graphics, "关",
                            left + 19 + 60 + drawLeft +
                                    16, top + 5 + i * 23 + offset - 2, 16762411,
                            13000967, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        drawBackButton(graphics);
    }

    /**
     * Draws the help title list or, when showingAnswer is set, the chosen title with its wrapped
     * answer in a scrollable panel.
     */
    private void paintHelp(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "游戏指南", GameCanvas.instance.screenWidth / 2, 10,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int textOffset = 0;
        if (!GameConfig.model.equals("S700") && !GameConfig.model.equals("V8") &&
                !GameConfig.model.equals("N6230i") &&
                !GameConfig.model.equals("N5500")) {
            if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800") ||
                    GameConfig.model.equals("K300") ||
                    GameConfig.model.equals("K506C")) {
                textOffset = 2;
            }
        } else {
            textOffset = -2;
        }

        if (!this.showingAnswer) {
            // With screen height 208, (208 - 70) / 24 = 5 titles fit.
            short visibleRows = (short) ((GameCanvas.instance.screenHeight - 70) / 24);
            if (this.helpCursor < this.helpScrollTop) {
                this.helpScrollTop = this.helpCursor;
            }

            if (this.helpCursor > this.helpScrollTop + visibleRows - 1) {
                this.helpScrollTop = (short) (this.helpCursor - visibleRows + 1);
            }

            for (int i = this.helpScrollTop;
                 this.helpTitles != null && i < this.helpTitles.length &&
                         i < this.helpScrollTop + visibleRows; ++i) {
                if (this.helpCursor == i) {
                    drawBorderBar(graphics, 10,
                            40 + (i - this.helpScrollTop) * 24,
                            GameCanvas.instance.screenWidth - 20, 2);
                    ResourceUtil.drawOutlinedString(graphics, this.helpTitles[i], 30,
                            40 + (i - this.helpScrollTop) * 24 + 2 + 1 + textOffset, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawBorderBar(graphics, 10,
                            40 + (i - this.helpScrollTop) * 24,
                            GameCanvas.instance.screenWidth - 20, 1);
                    ResourceUtil.drawOutlinedString(graphics, this.helpTitles[i], 30,
                            40 + (i - this.helpScrollTop) * 24 + 2 + 1 + textOffset, 13421772, 6908265, Graphics.LEFT | Graphics.TOP);
                }
            }

            Image arrow = ResourceCache.getImage("/gf/jiantou.png", 1);
            if (this.helpScrollTop + visibleRows - 1 < this.helpTitles.length - 1) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT90,
                        GameCanvas.instance.screenWidth / 2,
                        40 + visibleRows * 24 + 2 +
                                this.arrowBob, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.helpScrollTop > 0) {
                graphics.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_ROT270,
                        GameCanvas.instance.screenWidth / 2,
                        38 - this.arrowBob, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (GameCanvas.instance.frameCounter % 4 == 0) {
                this.arrowBob = (byte) (2 - this.arrowBob);
            }
        } else {
            int indent = 0;
            drawBorderBar(graphics, 10, 40,
                    GameCanvas.instance.screenWidth - 20, 2);
            ResourceUtil.drawOutlinedString(graphics, this.helpTitles[this.helpCursor], 30,
                    43 + textOffset, 16762411, 13000967, Graphics.LEFT | Graphics.TOP);
            short boxWidth = (short) (GameCanvas.instance.screenWidth - 21);
            // The panel height is rounded down to whole text lines; with height 208 and fontHeight
            // 12, 118 / 12 = 9 lines, so the panel is 112 pixels tall.
            short height = (short) (GameCanvas.instance.screenHeight - 90);
            drawDarkPanel(graphics, 10, 62,
                    boxWidth, height / ResourceUtil.fontHeight *
                            ResourceUtil.fontHeight + 4);
            if (this.helpAnswers[this.helpCursor] != null) {
                // Wrapping happens in one frame and drawing starts in the next, because the two
                // are in an if and its else. An empty answer never gets wrapped, so its panel
                // stays blank.
                if (!this.helpAnswers[this.helpCursor].equals("") && this.answerLines == null) {
                    this.answerLines = ResourceUtil.wrapSectionsByWidth(
                            this.helpAnswers[this.helpCursor], "\r\n", boxWidth - 10);
                } else {
                    // answerVisibleLines is refreshed on every drawn frame, so handleKey's scroll
                    // limit follows the panel size.
                    this.answerVisibleLines = (short) (height / ResourceUtil.fontHeight);
                    graphics.setColor(16777215);

                    for (int line = this.answerScroll;
                         this.answerLines != null && line < this.answerLines.length &&
                                 line < this.answerScroll + this.answerVisibleLines; ++line) {
                        graphics.drawString(this.answerLines[line], 14,
                                64 + (line - this.answerScroll) * ResourceUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
                    }
                    // Thumb size is visible * 100 / total and position answerScroll * 100 / (total
                    // - visible), as in the skill list; the length check keeps the divisor above
                    // 0.
                    if (this.answerLines != null && this.answerLines.length > this.answerVisibleLines) {
                        ResourceUtil.drawSlider(graphics, 10 + boxWidth - 6,
                                62, height / ResourceUtil.fontHeight *
                                        ResourceUtil.fontHeight + 4,
                                16777215, 3355443,
                                this.answerVisibleLines * 100 / this.answerLines.length,
                                this.answerScroll * 100 /
                                        (this.answerLines.length - this.answerVisibleLines),
                                1);
                    }
                }
            }
        }

        drawBackButton(graphics);
    }

    /**
     * Puts the back image 4 pixels in from the bottom-left corner on special models and from the
     * bottom-right corner otherwise.
     */
    public static void drawBackButton(Graphics graphics) {
        if (GameConfig.specialModel) {
            drawBackButtonOffset(graphics, 0, GameCanvas.instance.screenHeight, false);
        } else {
            drawBackButtonOffset(graphics,
                    GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight, true);
        }
    }

    private static void drawBackButtonOffset(Graphics graphics, int x, int y, boolean rightAligned) {
        Image backButton = ResourceCache.getImage("/gf/back.png", 1);
        if (rightAligned) {
            graphics.drawImage(backButton, x - 4, y - 4, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(backButton, x + 4, y - 4, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * No inset is applied; x and y are the exact bottom anchor. True anchors the image's right
     * edge at x.
     */
    public static void drawBackButtonAt(Graphics graphics, int x, int y, boolean alignRight) {
        Image backButton = ResourceCache.getImage("/gf/back.png", 1);
        if (alignRight) {
            graphics.drawImage(backButton, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(backButton, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * In contrast to drawBackButtonAt, true here anchors the image's left edge at x.
     */
    public static void drawConfirmButton(Graphics graphics, int x, int y, boolean alignLeft) {
        Image confirmButton = ResourceCache.getImage("/gf/confirm.png", 1);
        if (alignLeft) {
            graphics.drawImage(confirmButton, x, y, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(confirmButton, x, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The first frame only loads the lines from the "staff:" to "staffEnd" block and draws no
     * text; later frames centre the block vertically. With 6 lines of fontHeight 12 on a 208-pixel
     * screen, top is 104 - 36 = 68.
     */
    private void paintStaff(Graphics graphics) {
        drawBackground(graphics);
        ResourceUtil.drawOutlinedString(graphics, "制作人员", GameCanvas.instance.screenWidth / 2, 5,
                16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
        int offset = 0;
        if (this.staffLines == null) {
            this.staffLines = ResourceUtil.readLinesWithPrefix(ResourceUtil.readTextFile("/bin/about.txt"),
                    "staff:", "staffEnd", (String) null);
        } else {
            int top = GameCanvas.instance.screenHeight / 2 -
                    ResourceUtil.fontHeight * this.staffLines.length / 2;
            graphics.setColor(0);

            for (int line = 0; this.staffLines != null && line < this.staffLines.length; ++line) {
                // With more than three lines, odd-numbered lines (the second, fourth and so on)
                // use the grey colors and the rest the highlight colors; with three or fewer, all
                // use the highlight colors.
                if (this.staffLines.length > 3 && line % 2 != 0) {
                    ResourceUtil.drawOutlinedString(graphics, this.staffLines[line],
                            GameCanvas.instance.screenWidth / 2, top + line * ResourceUtil.fontHeight,
                            13421772, 6908265, Graphics.HCENTER | Graphics.TOP);
                } else {
                    ResourceUtil.drawOutlinedString(graphics, this.staffLines[line],
                            GameCanvas.instance.screenWidth / 2, top + line * ResourceUtil.fontHeight,
                            16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        drawBackButton(graphics);
    }

    /**
     * Calls the painter of the current state; the painters advance animations and fix scroll
     * offsets, so this is meant to run once per frame.
     */
    public final void paint(Graphics graphics) {
        if (this.state == 0) {
            this.paintMainMenu(graphics);
        } else if (this.state == 1) {
            this.paintStatus(graphics);
        } else if (this.state == 6) {
            this.paintSettings(graphics);
        } else if (this.state == 4) {
            this.paintSkills(graphics);
        } else if (this.state == 3) {
            this.paintEquip(graphics);
        } else if (this.state == 2) {
            this.paintItems(graphics);
        } else if (this.state == 5) {
            // state 5 draws nothing
        } else if (this.state == 7) {
            this.paintHelp(graphics);
        } else if (this.state == 8) {
            this.paintStaff(graphics);
        }

    }

    /**
     * Handles one key for the current state. Each branch changes only cursors and modes, except
     * item use, equipment changes, saving, music and quitting, which act on GameData or on other
     * screens.
     */
    public final void handleKey(int key) {
        if (this.state == 0) {
            // Back on the main strip starts the slide-down; the menu closes through resetState
            // when paintMainMenu finishes the animation.
            if (key == KeyCodes.KEY_BACK) {
                this.slidingIn = true;
            } else if (key == Canvas.LEFT) {
                // LEFT and RIGHT stop at the ends instead of wrapping; paintMainMenu then scrolls
                // the strip to show the cursor.
                if (mainCursor > 0) {
                    mainCursor--;
                }
            } else if (key == Canvas.RIGHT) {
                if (mainCursor < this.menuIcons.length - 1) {
                    mainCursor++;
                }
            } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                // Cursor 4 opens state 6; state 5 cannot be reached from this strip.
                if (mainCursor == 0) {
                    this.state = 1;
                } else if (mainCursor == 1) {
                    this.state = 2;
                } else if (mainCursor == 2) {
                    this.state = 3;
                } else if (mainCursor == 3) {
                    this.state = 4;
                } else if (mainCursor == 4) {
                    this.state = 6;
                }
            }
        } else if (this.state == 1) {
            if (key == KeyCodes.KEY_BACK) {
                this.state = 0;
            } else if (key == Canvas.UP) {
                // The status screen has no selection; the arrow keys only move or page through its
                // list.
                this.skillMenu.pageUp(true);
            } else if (key == Canvas.DOWN) {
                this.skillMenu.pageDown(true);
            } else if (key == Canvas.LEFT) {
                this.skillMenu.previous(true);
            } else if (key == Canvas.RIGHT) {
                this.skillMenu.next(true);
            }
        } else if (this.state == 2) {
            if (this.itemMode == ITEM_LIST) {
                if (key == KeyCodes.KEY_BACK) {
                    this.state = 0;
                } else if (key == Canvas.UP) {
                    if (this.itemCursor > 0) {
                        --this.itemCursor;
                    }
                } else if (key == Canvas.DOWN) {
                    if (this.itemCursor < this.itemCategories.length - 1) {
                        ++this.itemCursor;
                    }
                } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // A category whose bag entry is null cannot be opened and shows a dialog
                    // instead; otherwise the list is rebuilt and the selection reset to the first
                    // entry.
                    if (GameData.bagItems[this.itemCursor] != null) {
                        this.buildItemMenu();
                        this.itemMenu.selected = 0;
                        this.itemMode = ITEM_ACTIONS;
                    } else {
                        GameCanvas.instance.showDialog("没有物品", 500, 2);
                    }
                }
            } else if (this.itemMode == ITEM_ACTIONS) {
                if (key == KeyCodes.KEY_BACK) {
                    this.itemMode = ITEM_LIST;
                    // Every change in this mode is followed by ResourceUtil.resetScroll, as the
                    // skill detail view does when its row changes.
                    ResourceUtil.resetScroll();
                    return;
                }

                if (key == Canvas.UP) {
                    this.itemMenu.pageUp(true);
                    ResourceUtil.resetScroll();
                    return;
                }

                if (key == Canvas.DOWN) {
                    if (GameData.bagItems[this.itemCursor] != null) {
                        this.itemMenu.pageDown(true);
                        ResourceUtil.resetScroll();
                    }

                    return;
                }

                if (key == Canvas.RIGHT) {
                    if (GameData.bagItems[this.itemCursor] != null) {
                        this.itemMenu.next(true);
                        ResourceUtil.resetScroll();
                    }

                    return;
                }

                if (key == Canvas.LEFT) {
                    if (GameData.bagItems[this.itemCursor] != null) {
                        this.itemMenu.previous(true);
                        ResourceUtil.resetScroll();
                    }

                    return;
                }

                if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // Only the first two categories can be used from the menu; others show a
                    // dialog and stay in ITEM_ACTIONS.
                    if (this.itemCursor >= 2) {
                        GameCanvas.instance.showDialog("该道具无法直接使用", 500, 2);
                        return;
                    }

                    if (GameData.bagItems[this.itemCursor] != null) {
                        this.itemMode = ITEM_USE;
                    }

                    return;
                }
            } else if (this.itemMode == ITEM_USE) {
                if (key == KeyCodes.KEY_BACK) {
                    this.itemMode = ITEM_ACTIONS;
                    this.useCursor = 0;
                    return;
                }

                if (key == Canvas.UP) {
                    if (this.useCursor > 0) {
                        --this.useCursor;
                    }

                    return;
                }

                if (key == Canvas.DOWN) {
                    if (this.useCursor < this.useOptions.length - 1) {
                        ++this.useCursor;
                    }

                    return;
                }

                if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // Options are matched by their text, so the order of useOptions does not
                    // matter here.
                    if (this.useOptions[this.useCursor].equals("取消")) {
                        this.itemMode = ITEM_ACTIONS;
                        this.useCursor = 0;
                        return;
                    }

                    if (this.useOptions[this.useCursor].equals("使用")) {
                        // The selected id minus one is the bag index of the item id, as in
                        // paintItems; the id read there, not the list position, is passed to
                        // GameData.useItem.
                        short selectedId = this.itemMenu.getSelectedId();
                        short itemId = GameData.bagItems[this.itemCursor][selectedId - 1];
                        String message;
                        // A non-null result is shown as a dialog and the list is not rebuilt; null
                        // means the item was used, and the list is rebuilt to show the new counts.
                        if ((message = GameData.useItem(itemId)) != null) {
                            GameCanvas.instance.showDialog(message, 500, 2);
                        } else {
                            this.buildItemMenu();
                        }

                        // If the category became null after use the screen returns to the category
                        // list, since ITEM_ACTIONS paints its panel only for a non-null category.
                        if (GameData.bagItems[this.itemCursor] == null) {
                            this.itemMode = ITEM_LIST;
                            this.useCursor = 0;
                        } else {
                            this.itemMode = ITEM_ACTIONS;
                            this.useCursor = 0;
                        }

                        return;
                    }
                }
            }
        } else if (this.state == 4) {
            if (this.skillMode == SKILL_LIST) {
                if (key == KeyCodes.KEY_BACK) {
                    this.state = 0;
                } else if (key == Canvas.UP) {
                    // Moving between categories clears skillIndex so the detail view starts again
                    // at its first row.
                    this.skillIndex = -1;
                    if (this.skillCursor > 0) {
                        --this.skillCursor;
                    }
                } else if (key == Canvas.DOWN) {
                    this.skillIndex = -1;
                    if (this.skillCursor < this.skillCategories.length - 1) {
                        ++this.skillCursor;
                    }
                } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // A null group cannot be opened; a dialog is shown instead.
                    if (GameData.player.skillGroups[this.skillCursor] != null) {
                        this.skillMode = SKILL_DETAIL;
                        this.skillIndex = 0;
                    } else {
                        GameCanvas.instance.showDialog("没有技能", 500, 2);
                    }
                }
            } else if (this.skillMode == SKILL_DETAIL) {
                if (key == KeyCodes.KEY_BACK) {
                    this.skillMode = SKILL_LIST;
                    this.skillIndex = -1;
                    // Leaving the detail view clears the row so no description box is drawn for
                    // the list.
                    ResourceUtil.resetScroll();
                } else if (key == Canvas.UP) {
                    if (GameData.player.skillGroups[this.skillCursor] != null && this.skillIndex > 0) {
                        --this.skillIndex;
                        ResourceUtil.resetScroll();
                    }
                } else if (key == Canvas.DOWN && GameData.player.skillGroups[this.skillCursor] != null &&
                        this.skillIndex < GameData.player.skillGroups[this.skillCursor].length - 1) {
                    ++this.skillIndex;
                    ResourceUtil.resetScroll();
                }
            }
        } else if (this.state == 3) {
            if (this.equipMode == 0) {
                if (key == KeyCodes.KEY_BACK) {
                    this.state = 0;
                } else if (key == Canvas.UP) {
                    if (this.equipCursor > 0) {
                        --this.equipCursor;
                    }
                } else if (key == Canvas.DOWN) {
                    if (this.equipCursor < this.equipSlots.length - 1) {
                        ++this.equipCursor;
                    }
                } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // Selecting a slot rebuilds its candidate list and enters mode 1 whether or
                    // not it has candidates.
                    this.buildEquipMenu();
                    this.equipMode = 1;
                }
            } else if (this.equipMode == 1) {
                if (key == Canvas.UP) {
                    this.equipMenu.pageUp(true);
                } else if (key == Canvas.DOWN) {
                    this.equipMenu.pageDown(true);
                } else if (key == Canvas.LEFT) {
                    this.equipMenu.previous(true);
                } else if (key == Canvas.RIGHT) {
                    this.equipMenu.next(true);
                } else if (key == KeyCodes.KEY_BACK) {
                    this.equipMode = 0;
                    this.equipMenu.selected = 0;
                } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    // Id 0 removes the equipped item. The item is appended to the slot's candidate
                    // list before the slot is cleared, because appendEquip reads it from the slot,
                    // and recalculateStats then applies the change.
                    if (GameData.equippedItems[this.equipCursor] != null &&
                            this.equipMenu.getSelectedId() == 0) {
                        GameData.equipsByType[this.equipCursor] =
                                GameData.appendEquip(GameData.equipsByType[this.equipCursor],
                                        GameData.equippedItems[this.equipCursor]);
                        GameData.equippedItems[this.equipCursor] = null;
                        this.buildEquipMenu();
                        GameData.recalculateStats();
                    } else if (GameData.equipsByType[this.equipCursor] != null &&
                            this.equipMenu.getSelectedId() > 0) {
                        this.equipMode = 2;
                    }
                }
            } else if (this.equipMode == 2) {
                if (key == KeyCodes.KEY_BACK) {
                    this.equipMode = 1;
                    this.equipOptionCursor = 0;
                } else if (key == Canvas.UP) {
                    if (this.equipOptionCursor > 0) {
                        --this.equipOptionCursor;
                    }
                } else if (key == Canvas.DOWN) {
                    if (this.equipOptionCursor < this.equipOptions.length - 1) {
                        ++this.equipOptionCursor;
                    }
                } else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                    if (this.equipOptions[this.equipOptionCursor].equals("装备")) {
                        // The candidate's display level must not exceed the player's level,
                        // otherwise a dialog is shown and the popup closes without changes.
                        if (GameData.equipsByType[this.equipCursor][this.equipMenu
                                .getSelectedId() - 1].getDisplayLevel() <= GameData.player.level) {
                            if (GameData.equippedItems[this.equipCursor] != null) {
                                // Swap: the old item is kept aside, the candidate takes the slot,
                                // is removed from the list by its index (id - 1) and the old item
                                // is appended. The removal uses the selected id read before
                                // buildEquipMenu rebuilds the list.
                                Equipment equip = GameData.equippedItems[this.equipCursor];
                                GameData.equippedItems[this.equipCursor] =
                                        GameData.equipsByType[this.equipCursor][this.equipMenu
                                                .getSelectedId() - 1];
                                GameData.equipsByType[this.equipCursor] =
                                        GameData.removeEquipAt(
                                                GameData.equipsByType[this.equipCursor],
                                                this.equipMenu.getSelectedId() - 1);
                                GameData.equipsByType[this.equipCursor] =
                                        GameData.appendEquip(GameData.equipsByType[this.equipCursor],
                                                equip);
                                this.buildEquipMenu();
                                GameData.recalculateStats();
                            } else {
                                // Empty slot: the candidate moves into it and is removed from the
                                // candidate list.
                                GameData.equippedItems[this.equipCursor] =
                                        GameData.equipsByType[this.equipCursor][this.equipMenu
                                                .getSelectedId() - 1];
                                GameData.equipsByType[this.equipCursor] =
                                        GameData.removeEquipAt(
                                                GameData.equipsByType[this.equipCursor],
                                                this.equipMenu.getSelectedId() - 1);
                                this.buildEquipMenu();
                                GameData.recalculateStats();
                            }

                            // After a change the popup closes and the candidate list stays open
                            // with its rebuilt entries.
                            this.equipMode = 1;
                            this.equipOptionCursor = 0;
                        } else {
                            GameCanvas.instance.showDialog("你的等级不够", 500, 2);
                            this.equipMode = 1;
                            this.equipOptionCursor = 0;
                        }

                        return;
                    }

                    if (this.equipOptions[this.equipOptionCursor].equals("取消")) {
                        this.equipMode = 1;
                        this.equipOptionCursor = 0;
                        return;
                    }
                }
            }
        } else if (this.state == 5) {
            if (key == KeyCodes.KEY_BACK) {
                this.state = 0;
            }
        } else if (this.state == 6) {
            if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
                // Settings entries are matched by their text because the music entry may be
                // missing. An entry with none of these texts makes the select key do nothing.
                if (this.settingsItems[this.settingsCursor].equals("储存游戏")) {
                    // Saving hands control to a new SaveManager; the fields are set before
                    // screenState switches, and previousState records where the save screen
                    // returns to.
                    GameCanvas.instance.infoScreen = new SaveManager();
                    SaveManager.mode = 1;
                    SaveManager.selectedSlot = 0;
                    SaveManager.refreshSlots();
                    SaveManager.previousState = GameCanvas.SCREEN_GAME;
                    GameCanvas.screenState = GameCanvas.SCREEN_INFO;
                    return;
                }

                if (this.settingsItems[this.settingsCursor].equals("游戏帮助")) {
                    this.loadHelp();
                    this.state = 7;
                    return;
                }

                if (this.settingsItems[this.settingsCursor].equals("音乐开关")) {
                    TitleScreen.toggleMusic(true);
                    return;
                }

                if (this.settingsItems[this.settingsCursor].equals("退出游戏")) {
                    // Quitting first resets the menu's battle-scene state and GameData, then
                    // returns to the cover screen.
                    resetState();
                    GameData.reset();
                    Main.self.returnCover();
                    return;
                }

                if (this.settingsItems[this.settingsCursor].equals("制作人员")) {
                    this.state = 8;
                    return;
                }

                return;
            }

            if (key == KeyCodes.KEY_BACK) {
                this.state = 0;
            } else if (key == Canvas.UP) {
                // UP and DOWN wrap around here: with four entries, UP on the first selects the
                // fourth and DOWN on the fourth selects the first.
                if (this.settingsCursor > 0) {
                    --this.settingsCursor;
                } else {
                    this.settingsCursor = (byte) (this.settingsItems.length - 1);
                }
            } else if (key == Canvas.DOWN) {
                if (this.settingsCursor < this.settingsItems.length - 1) {
                    ++this.settingsCursor;
                } else {
                    this.settingsCursor = 0;
                }
            }
        } else if (this.state == 7) {
            if (!this.showingAnswer) {
                // In the title list, select opens the answer. UP and DOWN clear the wrapped lines
                // and scroll so the next title's answer is wrapped again, and back returns to
                // settings with the cursor at the first title.
                if (key != Canvas.FIRE && key != KeyCodes.KEY_SELECT) {
                    if (key == Canvas.UP) {
                        if (this.helpCursor > 0) {
                            --this.helpCursor;
                            this.answerLines = null;
                            this.answerScroll = 0;
                        }
                    } else if (key == Canvas.DOWN) {
                        if (this.helpCursor < this.helpTitles.length - 1) {
                            ++this.helpCursor;
                            this.answerLines = null;
                            this.answerScroll = 0;
                        }
                    } else if (key == KeyCodes.KEY_BACK) {
                        this.state = 6;
                        this.answerLines = null;
                        this.helpCursor = 0;
                        this.answerScroll = 0;
                    }
                } else {
                    this.showingAnswer = true;
                }
            } else if (key != Canvas.FIRE) {
                // In answer view the select key does nothing, and FIRE has no branch here.
                if (key == KeyCodes.KEY_SELECT) {
                    // Select is swallowed here without leaving the answer view.
                    return;
                }

                if (key == Canvas.UP) {
                    if (this.answerLines != null && this.answerScroll > 0) {
                        --this.answerScroll;
                    }

                    return;
                }

                if (key == Canvas.DOWN) {
                    if (this.answerLines != null) {
                        // DOWN stops once the last line is in view, using the visible line count
                        // stored by paintHelp; with 20 lines and 9 visible the scroll stops at 11.
                        if (this.answerScroll < this.answerLines.length - this.answerVisibleLines) {
                            ++this.answerScroll;
                        }

                        return;
                    }

                    return;
                }

                if (key == KeyCodes.KEY_BACK) {
                    // Back hides the answer but keeps its wrapped lines and scroll, so opening the
                    // same title again reuses them.
                    this.showingAnswer = false;
                    return;
                }
            }
        } else if (this.state == 8 && key == KeyCodes.KEY_BACK) {
            this.state = 6;
        }

    }
}
