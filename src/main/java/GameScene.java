/*
 * Runs one playable map scene: it loads a chapter's map, building layer, roles and events on a
 * background thread, then on each paint call updates camera, events, role movement and input, and
 * draws by state and mode. The state goes 1 (loading) to 2 (playing); state 3 draws the ending
 * text and quits on the next key. The mode picks which view is drawn and which one gets keys. Much
 * of the data is shared through static fields of GameData, GameCanvas, EventManager and
 * ChallengeMenu. GameData.savedChapter, minus one, indexes every per-scene table, and the hero is
 * always GameData.heroes[0]. Finished waits such as a role fade, the sleep screen or a camera pan
 * report back through eventManager.advanceStep(0).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One instance carries the whole scene. The loader thread started in beginLoading writes the
 * loading fields while paint, on the drawing side, reads state and progress to draw the loading
 * bar.
 */
public final class GameScene {

    /** 状态: 1=加载中, 2=游戏中, 3=片尾 */
    public byte state;
    /** 子模式: 1=场景自由模式, 3=侧边菜单, 4=面板, 6=商店, 7=比武 */
    public byte mode;
    /** 是否有弹窗 */
    public boolean hasPopup;
    /** 加载进度 */
    private byte progress;

    /** 地图宽度 */
    public short mapWidth;
    /** 地图高度 */
    public short mapHeight;
    /** 地图在屏幕上的偏移X (居中时) */
    public byte offsetX;
    /** 地图在屏幕上的偏移Y */
    public byte offsetY;
    /** 相机世界X坐标 */
    public short cameraX;
    /** 相机世界Y坐标 */
    public short cameraY;

    /** 当前选中的角色(用于交互) */
    public MovingSprite selectedRole;
    /** 弹窗 */
    public Popup popup;
    /** 面板 */
    public Panel panel;
    /** 侧边菜单 */
    public MainMenu sideMenu;
    /** HUD信息栏 */
    public Hud hud;
    /** 商店面板 */
    public ShopPanel shopView;
    /** 比武视图 */
    public ChallengeMenu tradeView;

    /** 游戏日历 */
    public CalendarDate calendar = new CalendarDate();
    /** 主角进入场景时的位置编号, 小于0表示未指定 */
    public static byte pendingEvent;
    /** 是否显示睡觉画面 */
    public boolean sleeping;
    /** 睡觉画面倒计时 */
    public byte sleepTimer;

    /** 上一个场景脚本名 */
    public String lastScene;
    /** 是否同场景(不需要重新加载事件列表) */
    public boolean sameScene;

    /** 场景中的动画 */
    public SelectionList backgroundAnim;

    /** 地图绘制层 */
    public TileMap mapView;
    /** 建筑/角色精灵层 */
    public SpriteScene spriteLayer;

    /** 是否手动相机控制 */
    public boolean useManualCamera;
    /** 相机跟随目标类型: 0=世界坐标, 1=角色 */
    public byte cameraTarget;
    /**
     * Followed only when useManualCamera is true and cameraTarget is 1. updateCamera centres on
     * its x and y, so it must be non-null in that case.
     */
    public SceneNode cameraSprite;
    /**
     * World point, together with cameraPointY, that the camera centres on when useManualCamera is
     * true and cameraTarget is 0.
     */
    public short cameraPointX;
    public short cameraPointY;
    /** 相机是否已停止 */
    public boolean cameraIdle = true;

    /** 覆盖层 */
    public SpriteGroup overlay;

    /** 事件管理器 */
    public EventManager eventManager;
    /** 强制重新加载事件 */
    public boolean eventForced;
    /** 加载提示文本 */
    public String[] tipLines;

    /** 提示文本数据 */
    public static String[] tips;

    /** 场景名弹框动画 */
    public SelectionList dialogAnim;
    /**
     * True while the scene-name banner is shown. It is set at the end of loadScene and cleared by
     * paint when the banner times out. While it is set, handleKey and handlePlayerInput return at
     * once and no events are updated.
     */
    public boolean dialogOpen;
    /** dialogAnim 播放完成后的时间戳 */
    public long dialogStartTime;
    /** 场景名弹框停留时间 (ms) */
    public short dialogDelay = 1000;

    /**
     * Lets loadScene call GameData.loadGameData only on the first load of the session, and only
     * when no save has been loaded. It is cleared when loadScene finishes.
     */
    public boolean firstLoad = true;
    /** 显示进度 */
    public byte displayProgress;
    /** 加载背景图 */
    public Image loadingImage;
    /** 加载进度填充图 */
    public Image loadingImageFill;
    /** HUD 精力图标 (满) */
    public Image energyFullImage;
    /** HUD 精力图标 (空) */
    public Image energyEmptyImage;

    /** 片尾文本行 */
    public String[] storyLines;
    /** 主角位置点 X */
    public short[] markerXs;
    /** 主角位置点 Y */
    public short[] markerYs;
    /** 是否正在隐藏角色 */
    public boolean roleFocusing;
    /** 闪烁倒计时 */
    public byte focusCountdown;
    /** 闪烁中的角色 */
    public MovingSprite focusedRole;
    /** 上次按下的方向键 */
    public int pendingKey;
    /** 鼠标拖拽选区起点 */
    public int selectX1;
    /**
     * The selection corners are kept in world coordinates: screen points get the camera added and
     * the map offset taken away. They are drawn only by the debug overlay in renderWorld.
     */
    public int selectY1;
    /** 鼠标拖拽选区终点 */
    public int selectX2;
    public int selectY2;

    public GameScene() {
        String[] menuItems = {"保存记录", "读取记录", "退出游戏"};
    }

    // region 加载

    /**
     * 开始异步加载场景
     */
    public final void beginLoading() {
        // A second call while a load is running is ignored, so two loader threads never run
        // loadScene at once.
        if (this.state == 1) return;
        this.progress = 0;
        this.state = 1;
        // The anonymous Runnable starts its own thread from its instance initializer, and no
        // reference to it is kept. The thread loads the two bar images, builds the scene, then
        // switches to play mode.
        new Runnable() {
            public Thread thread = null;

            {
                this.thread = new Thread(this);
                this.thread.start();
            }

            public final void run() {
                // These two images are the loading bar's frame and fill. drawState uses them only
                // while both are non-null, and they are dropped again once loading ends, so they
                // cost memory only during a load.
                GameScene.this.loadingImage = ResourceUtil.loadImage("/gf/sword.gf");
                GameScene.this.loadingImageFill = ResourceUtil.loadImage("/gf/swordred.gf");
                GameScene.this.loadScene();
                GameScene.this.displayProgress = 0;
                GameScene.this.progress = 0;
                // State 2 and mode 1 are set only after loadScene has returned, so paint never
                // runs the gameplay update against layers that are still being built.
                GameScene.this.state = 2;
                GameScene.this.mode = 1;
                GameScene.this.loadingImage = null;
                GameScene.this.loadingImageFill = null;
            }
        };
    }

    /**
     * 加载场景: 释放旧资源 → 加载地图/精灵 → 加载事件 → 加载音乐
     */
    public final void loadScene() {
        // Music is stopped before any resources are freed, and the new scene's track is started
        // near the end of the load.
        Main.self.stopMusic();

        this.progress = 0;
        // This clears the sprite layer, role list, popup, held keys, markers and the banner
        // animation before anything new is built. roleList being null here matters to
        // loadSceneRoles.
        unloadResources();

        // 首次加载游戏数据
        if (this.firstLoad && !SaveManager.dataLoaded) {
            // Game data is loaded only on the first scene load of a session that did not start
            // from a save; a loaded save already filled GameData.
            GameData.loadGameData();
        }

        // 加载提示文本
        String tipSrc;
        // Tips are parsed once from the tip: ... end blocks of the tips file into the static
        // array, and then reused for every later load.
        if (tips == null
                && (tipSrc = ResourceUtil.readTextFile("/bin/tips.txt")) != null) {
            tips = ResourceUtil.readLinesWithPrefix(tipSrc, "tip:", "end", "=");
        }
        if (tips != null) {
            // A random tip is picked for each load. For example, with 5 tips and nextInt()
            // returning -13, the absolute value is 13 and 13 % 5 picks tip 3.
            int tipIdx = Math.abs(GameCanvas.random.nextInt()) % tips.length;
            // Lines are wrapped to the screen width minus 20, which matches the 10 px left margin
            // that drawState uses for tip text.
            this.tipLines = ResourceUtil.wrapByWidth(
                    tips[tipIdx], GameCanvas.instance.screenWidth - 20);
        }

        // 加载场景动画
        if (this.backgroundAnim == null) {
            // The background animation is created only once and kept across scene loads. It starts
            // hidden.
            this.backgroundAnim = new SelectionList();
            this.backgroundAnim.load("/av/em.av");
            this.backgroundAnim.visible = false;
        }
        // Progress marks 20, 30, 80, 90 and 100 are read by drawState from the other thread to
        // draw the bar.
        this.progress = 20;

        // The camera is reset to the origin so centerCamera starts from a known value if there is
        // no hero.
        this.cameraX = 0;
        this.cameraY = 0;

        // 地图层
        if (this.mapView == null) {
            // The tile map object is reused after the first load. On later loads it is reset, and
            // a garbage collection with a short pause runs before the new map loads.
            this.mapView = new TileMap();
        } else {
            this.mapView.reset();
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Chapter numbers start at 1, so chapter 1 reads index 0 of every GameData per-scene
        // table.
        this.mapView.load(GameData.sceneScripts[GameData.savedChapter - 1]);
        this.mapWidth = this.mapView.mapWidth;
        this.mapHeight = this.mapView.mapHeight;

        // 判断是否同场景
        this.sameScene = false;
        // Same scene means the same script as the last load with no entry point pending
        // (pendingEvent below 0). In that case the existing EventManager is kept unless
        // eventForced is set.
        if (this.lastScene != null
                && this.lastScene.equals(
                GameData.sceneScripts[GameData.savedChapter - 1])
                && GameScene.pendingEvent < 0) {
            this.sameScene = true;
        }
        // The script is stored here so the next load can compare against it.
        this.lastScene = GameData.sceneScripts[GameData.savedChapter - 1];

        this.progress = 30;

        // 地图居中
        this.offsetX = 0;
        // The map is centred when it is smaller than the screen. For example, a 200 px wide map on
        // a 240 px screen gives offsetX = 20. A map as wide as the screen or wider, or one with
        // width 0, keeps offset 0.
        if (this.mapWidth != 0
                && this.mapWidth < GameCanvas.instance.screenWidth) {
            this.offsetX = (byte) (
                    (GameCanvas.instance.screenWidth - this.mapWidth) >> 1);
        }
        this.offsetY = 0;
        if (this.mapHeight != 0
                && this.mapHeight < GameCanvas.instance.screenHeight) {
            this.offsetY = (byte) (
                    (GameCanvas.instance.screenHeight - this.mapHeight) >> 1);
        }
        this.progress = 80;

        // 建筑/精灵层
        this.spriteLayer = new SpriteScene();
        // The building layer is filled only when the chapter has a building list.
        // GameConfig.notClearRes chooses reloadScene over loadScene, the same switch that keeps
        // the resource cache from being cleared.
        if (GameData.sceneBuildings[GameData.savedChapter - 1] != null) {
            if (!GameConfig.notClearRes) {
                this.spriteLayer.loadScene(
                        GameData.sceneBuildings[GameData.savedChapter - 1],
                        "/map/map_build/");
            } else {
                this.spriteLayer.reloadScene(
                        GameData.sceneBuildings[GameData.savedChapter - 1],
                        "/map/map_build/");
            }
        }

        // 场景角色
        MovingSprite[] roles = loadSceneRoles();
        // Both the hero and the NPCs become actors of the new sprite layer; a null result from
        // loadSceneRoles adds none.
        for (int i = 0; roles != null && i < roles.length; i++) {
            this.spriteLayer.addActor(roles[i]);
        }
        this.progress = 90;

        // 加载事件
        if (!this.sameScene || this.eventForced) {
            // A fresh manager is built when the scene changed or a reload was forced. It reads
            // scene<chapter>event.txt for the current save slot. On the very first load lastScene
            // is null, so this branch always runs and eventManager exists for the later calls.
            this.eventManager = new EventManager();
            this.eventManager.loadPhase(
                    "/bin/scene" + GameData.savedChapter + "event.txt",
                    GameData.saveSlot);
            // eventForced is cleared so a later reload of the same scene keeps this manager again.
            this.eventForced = false;
            // The date-driven events are a static list that is loaded only once for the whole
            // session.
            if (EventManager.loadedEvents == null) {
                EventManager.loadEvents("/bin/dateEvent.txt");
            }
        }

        this.overlay = new SpriteGroup();
        // This must come after loadSceneRoles, because it reads the hero position set there; it
        // snaps the camera so the first frame does not pan in from the origin.
        centerCamera();
        // The entry point is used up here: -1 means the next load of the same script counts as the
        // same scene.
        GameScene.pendingEvent = -1;
        // Starts the loaded event script at step 0. It needs eventManager to be non-null, which
        // holds once any load has built it.
        this.eventManager.advanceStep(0);

        // 播放场景音乐
        if (GameData.sceneMusic != null
                && GameData.sceneMusic[GameData.savedChapter - 1] != null
                && !GameData.sceneMusic[GameData.savedChapter - 1].equals("")) {
            // Music plays only when the chapter has a non-empty track name; a null or empty entry
            // leaves the scene silent.
            Main.self.playMusic(
                    GameData.sceneMusic[GameData.savedChapter - 1], -1, 100);
        }

        // HUD
        this.hud = new Hud();
        // A new HUD is made on every load. While hud.isRunning() is true, drawState draws the HUD
        // instead of the energy gauge, date and confirm button.
        this.hud.setPhase(Hud.PHASE_MAIN);
        this.hud.startClosing();

        // HUD 能量图标
        if (this.energyFullImage == null) {
            // The energy icons are fetched once and kept in fields, so clearing the resource cache
            // below does not drop them.
            this.energyFullImage = ResourceCache.getImage("/gf/enegy_full.png");
        }
        if (this.energyEmptyImage == null) {
            this.energyEmptyImage = ResourceCache.getImage("/gf/enegy_empty.png");
        }

        // 清理资源缓存
        if (!GameConfig.notClearRes) {
            // The cache is cleared after the icons and sprites are in place; a garbage collection
            // and a 200 ms pause follow before the load reports done.
            ResourceCache.clear();
        }
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException ignored) {
        }

        // Set while progress is still below 100, so the first gameplay frame after the switch to
        // state 2 opens the scene-name banner.
        this.dialogOpen = true;
        this.progress = 100;
        this.firstLoad = false;
    }

    /**
     * 进入指定场景
     */
    public final void enterScene(int sceneId) {
        // The id is cast to a byte and becomes the chapter that loadScene indexes; beginLoading
        // then reads it on the loader thread.
        GameData.savedChapter = (byte) sceneId;
        beginLoading();
    }

    /**
     * 关闭弹窗并清除选中角色
     */
    public final void clearPopups() {
        // The popup is dismissed before its reference is dropped, so its own teardown runs.
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        // The chat target and hasPopup are cleared together with the selected role, so key
        // handling and drawing both stop treating a conversation as open.
        this.selectedRole = null;
        ChatHandler.target = null;
        this.hasPopup = false;
    }

    /**
     * 释放场景资源
     */
    private void unloadResources() {
        // The cache is kept when GameConfig.notClearRes is set, which matches the reloadScene path
        // used for buildings.
        if (!GameConfig.notClearRes) {
            ResourceCache.clear();
        }
        this.useManualCamera = false;
        this.spriteLayer = null;
        // The NPC list is discarded, so loadSceneRoles rebuilds every NPC sprite for the new
        // scene.
        GameData.roleList = null;
        this.popup = null;
        // Keys held during the scene change are dropped, so the hero does not keep walking into
        // the new map.
        GameCanvas.instance.heldKeys = null;
        this.markerXs = null;
        this.markerYs = null;
        this.dialogAnim = null;
        this.dialogStartTime = 0L;
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region 渲染

    /**
     * 主渲染入口
     */
    public final void paint(Graphics g) {
        // The game state only advances in play mode 1; other modes and states are drawn without
        // moving the world.
        if (this.state == 2 && this.mode == 1) {
            // The camera is updated first, so map, sprites and overlay get this frame's viewport
            // before anything moves or is drawn.
            updateCamera();

            // 场景名弹框
            if (this.dialogOpen) {
                // The banner shows only for scenes with a non-empty name; otherwise it closes at
                // once through the else branch.
                if (GameData.sceneNames[GameData.savedChapter - 1] != null
                        && !GameData.sceneNames[GameData.savedChapter - 1].equals("")) {
                    // On the first banner frame the animation is loaded and centred on the screen.
                    // From the next frame it plays forward.
                    if (this.dialogAnim == null) {
                        this.dialogAnim = new SelectionList();
                        this.dialogAnim.load("/av/tanchukuang.av");
                        this.dialogAnim.setPosition(
                                GameCanvas.instance.screenWidth / 2,
                                GameCanvas.instance.screenHeight / 2);
                    } else if (this.dialogAnim.position
                            < this.dialogAnim.getCurrentLength() - 1) {
                        // The banner advances one animation frame on every second paint call until
                        // it reaches its last frame.
                        if (GameCanvas.instance.frameCounter % 2 == 0) {
                            this.dialogAnim.next(false);
                        }
                    } else if (this.dialogStartTime == 0L) {
                        // The moment the last frame is reached is recorded once, and the hold time
                        // is counted from there.
                        this.dialogStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis()
                            - this.dialogStartTime > (long) this.dialogDelay) {
                        // Once more than dialogDelay ms have passed (1000 by default), the banner
                        // closes. For example, if the last frame is reached at time t, the first
                        // frame after t + 1000 ms closes it.
                        this.dialogAnim = null;
                        this.dialogOpen = false;
                    }
                } else {
                    // No name to show, so the banner closes and events start on the next frame.
                    this.dialogOpen = false;
                }
            } else {
                // 活动事件
                if (!GameCanvas.instance.battleScene.hasPopup
                        && !GameCanvas.instance.dialogActive) {
                    // Events advance only while the battle scene has no popup and no dialog is
                    // active.
                    if (this.eventManager != null) {
                        this.eventManager.update();
                    }
                    // When the event update switched the screen to the option screen, the rest of
                    // this paint call, drawing included, is skipped.
                    if (GameCanvas.screenState == GameCanvas.SCREEN_OPTION) {
                        return;
                    }
                }
                // The hero and trigger rectangles and the date are handed to the event manager
                // only while no event is executing.
                if (!this.eventManager.executing) {
                    // Trigger checks run only between events: the nearby role is found, hero
                    // rectangle 1 is checked against area triggers and the pending trigger, and
                    // then date triggers are checked against the calendar's month and day.
                    this.findNearbyRole();
                    this.eventManager.triggerByArea(
                            GameData.heroes[0].getFrameRect(1));
                    this.eventManager.updatePendingEvent(
                            GameData.heroes[0].getFrameRect(1));
                    this.eventManager.checkTrigger(
                            this.calendar.month, this.calendar.day);
                }
            }

            // Actors move before player input is read: scripted movers first, then wanderers, then
            // the hero.
            updateMovingRoles();
            updateActiveRoles();
            handlePlayerInput();

            // 角色隐藏闪烁
            if (this.roleFocusing) {
                // The fade-out ticks only on even frames. With the countdown of 10 set in
                // focusRole, the role blinks on counts 9 down to 1, about 18 frames, and on count
                // 0 it is hidden, marked dead and taken off the layer.
                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    this.focusCountdown--;
                    if (this.focusCountdown > 0) {
                        this.focusedRole.visible = !this.focusedRole.visible;
                    } else {
                        this.focusedRole.visible = false;
                        this.focusedRole.dead = true;
                        if (this.spriteLayer != null) {
                            this.spriteLayer.removeActor(this.focusedRole);
                        }
                        this.focusedRole = null;
                        this.roleFocusing = false;
                        // The blink is over, so the event script waiting on focusRole continues.
                        this.eventManager.advanceStep(0);
                    }
                }
            }

            // Dead overlay sprites are removed after the update, so they are not drawn this frame.
            if (this.overlay != null) {
                this.overlay.removeDead();
            }
        }

        // Unless GameConfig.flagL is set, drawing runs on every second paint call while the update
        // runs on every call; the loading screen is also throttled this way.
        if (GameConfig.flagL || GameCanvas.instance.frameCounter % 2 == 0) {
            drawState(g);
        }
    }

    /**
     * 按状态分发绘制
     */
    private void drawState(Graphics g) {
        // State 1 is the loading screen, which is drawn while the loader thread fills in progress.
        if (this.state == 1) {
            // 加载状态
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            // displayProgress takes a copy of progress for this frame, so the image bar and the
            // line bar both use the same value.
            this.displayProgress = this.progress;

            if (this.loadingImage != null && this.loadingImageFill != null) {
                g.drawImage(this.loadingImage,
                        GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The fill image is clipped from its left edge to the progress share. For example,
                // a 120 px wide fill at progress 30 shows 120 * 30 / 100 = 36 px.
                g.setClip(
                        GameCanvas.instance.screenWidth / 2
                                - this.loadingImageFill.getWidth() / 2,
                        GameCanvas.instance.screenHeight / 2
                                - this.loadingImageFill.getHeight() / 2,
                        this.loadingImageFill.getWidth() * this.displayProgress / 100,
                        this.loadingImageFill.getHeight());
                g.drawImage(this.loadingImageFill,
                        GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, GameCanvas.instance.screenWidth,
                        GameCanvas.instance.screenHeight);
            } else {
                // The fallback bar is used when the images are not loaded yet or have been
                // dropped, which happens once loading ends.
                if (this.progress == 100) {
                    this.displayProgress = 100;
                }
                // The bar is the screen width minus 40, centred. On a 240 px screen it runs from x
                // = 20 to 220, and at progress 80 the red part ends at 20 + 200 * 80 / 100 = 180.
                short barWidth = (short) (GameCanvas.instance.screenWidth - 40);
                g.setColor(16776960); // 黄色
                g.drawLine(
                        (GameCanvas.instance.screenWidth - barWidth) / 2,
                        GameCanvas.instance.screenHeight - 20,
                        (GameCanvas.instance.screenWidth + barWidth) / 2,
                        GameCanvas.instance.screenHeight - 20);
                g.setColor(16711680); // 红色
                // The red progress line is drawn over the yellow full-length line, on the same row
                // 20 px above the bottom of the screen.
                g.drawLine(
                        (GameCanvas.instance.screenWidth - barWidth) / 2,
                        GameCanvas.instance.screenHeight - 20,
                        (GameCanvas.instance.screenWidth - barWidth) / 2
                                + barWidth * this.displayProgress / 100,
                        GameCanvas.instance.screenHeight - 20);
                if (this.tipLines != null) {
                    // The tip block is centred vertically; its height is the line count times the
                    // font height.
                    int tipY = GameCanvas.instance.screenHeight / 2
                            - this.tipLines.length * ResourceUtil.fontHeight / 2;
                    g.setColor(6160368);
                    for (int i = 0; i < this.tipLines.length; i++) {
                        g.drawString(this.tipLines[i], 10,
                                tipY + i * ResourceUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

        } else if (this.state == 2) {
            // 游戏中
            g.setColor(GameData.sceneBgColors[GameData.savedChapter - 1]);
            // The clip is reset and the screen is cleared to the chapter's background colour
            // before any mode draws.
            g.setClip(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);

            // The world is drawn in mode 1, and also in side-menu mode 3 while the menu is in
            // state 0, so that menu appears over the live map.
            if (this.mode == 1 || (this.mode == 3 && this.sideMenu != null
                    && this.sideMenu.state == 0)) {
                // 场景自由模式 / 侧边菜单状态0: 渲染地图+精灵+HUD
                g.translate(this.offsetX, this.offsetY);
                if (this.mapView != null) {
                    // Map and sprite layers already have the camera from setViewport and
                    // setBounds, so they draw at 0,0 with only the map offset applied. The second
                    // map pass goes after the sprites and lies over them.
                    this.mapView.draw(g, 0, 0);
                }
                if (this.spriteLayer != null) {
                    this.spriteLayer.paint(g, 0, 0);
                }
                if (this.mapView != null) {
                    this.mapView.drawFromLayer(g, 0, 0);
                }
                // The background animation uses plain world coordinates, so the camera is applied
                // here by hand and undone at once afterwards.
                g.translate(-this.cameraX, -this.cameraY);

                // 场景动画
                if (this.backgroundAnim != null) {
                    this.backgroundAnim.paint(g);
                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        this.backgroundAnim.next(true);
                    }
                }

                // The camera translation is undone, so the overlay below is drawn with only the
                // map offset, and the overlay gets the camera through setOffset.
                g.translate(this.cameraX, this.cameraY);

                if (this.overlay != null) {
                    this.overlay.paintAt(g, 0, 0);
                }

                // HUD 信息
                if (!this.hud.isRunning()) {
                    // The energy gauge is drawn with the map offset still applied. The empty icon
                    // is drawn first, then the full icon clipped to its bottom part. For example,
                    // with an icon 40 px high, currentHp 25 and maxHp 100, cropH is 10 and the
                    // clip starts at y = 1 + 30.
                    if (this.energyFullImage != null
                            && this.energyEmptyImage != null) {
                        int cropX = 0;
                        int cropY = 0;
                        g.drawImage(this.energyEmptyImage, 1, 1, Graphics.LEFT | Graphics.TOP);
                        int fullW = this.energyFullImage.getWidth();
                        int fullH = this.energyFullImage.getHeight();
                        // The share of the full icon shown is currentHp out of maxHp, computed
                        // with integer division.
                        int cropH = fullH * GameData.currentHp / GameData.maxHp;
                        g.setClip(1, 1 + (fullH - cropH), fullW, cropH);
                        g.drawImage(this.energyFullImage, 1, 1, Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, GameCanvas.instance.screenWidth,
                                GameCanvas.instance.screenHeight);
                        // With debug allowed, the value of GameData.mode is written under the
                        // gauge.
                        if (GameConfig.allowDebug) {
                            ResourceUtil.drawOutlinedString(g,
                                    "好感 " + GameData.mode, 1, 1 + fullH,
                                    16777215, 16280126, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (GameConfig.model.equals("L6")) {
                        // Without the icons, energy is drawn as text. The L6 model starts it at x
                        // = 1 and other models at x = 5.
                        ResourceUtil.drawOutlinedString(g,
                                "精力 " + GameData.currentHp, 1, 5,
                                16777215, 16280126, Graphics.LEFT | Graphics.TOP);
                        if (GameConfig.allowDebug) {
                            ResourceUtil.drawOutlinedString(g,
                                    "好感 " + GameData.mode, 1,
                                    5 + ResourceUtil.fontHeight,
                                    16777215, 16280126, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        ResourceUtil.drawOutlinedString(g,
                                "精力 " + GameData.currentHp, 5, 5,
                                16777215, 16280126, Graphics.LEFT | Graphics.TOP);
                        if (GameConfig.allowDebug) {
                            ResourceUtil.drawOutlinedString(g,
                                    "好感 " + GameData.mode, 5,
                                    5 + ResourceUtil.fontHeight,
                                    16777215, 16280126, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // From here on everything is drawn in screen coordinates, with no map offset.
                g.translate(-this.offsetX, -this.offsetY);
                g.setClip(0, 0, GameCanvas.instance.screenWidth,
                        GameCanvas.instance.screenHeight);

                // 日期
                if (!this.hud.isRunning()) {
                    // The calendar draws its date at y = 10. L6 passes the screen edge as x and
                    // other models pass an inset of 5 px.
                    if (GameConfig.model.equals("L6")) {
                        this.calendar.drawDate(g, GameCanvas.instance.screenWidth, 10);
                    } else {
                        this.calendar.drawDate(g,
                                GameCanvas.instance.screenWidth - 5, 10);
                    }
                }

                // 场景名弹框
                if (this.dialogOpen && this.dialogAnim != null) {
                    // The scene name is drawn only once the banner animation has reached its last
                    // frame, so it never shows over the opening frames.
                    this.dialogAnim.paint(g);
                    if (this.dialogAnim.position
                            == this.dialogAnim.getCurrentLength() - 1) {
                        ResourceUtil.drawOutlinedString(g,
                                GameData.sceneNames[GameData.savedChapter - 1],
                                GameCanvas.instance.screenWidth / 2,
                                GameCanvas.instance.screenHeight / 2
                                        + ResourceUtil.fontHeight / 2,
                                16762411, 13000967, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }

                // 确认按钮
                if (!this.hud.isRunning()) {
                    if (GameConfig.specialModel) {
                        // The confirm button goes in the bottom-right corner on
                        // GameConfig.specialModel and in the bottom-left otherwise. The side-menu
                        // back button uses the opposite corner.
                        MainMenu.drawConfirmButton(g,
                                GameCanvas.instance.screenWidth - 1,
                                GameCanvas.instance.screenHeight - 1, false);
                    } else {
                        MainMenu.drawConfirmButton(g,
                                1, GameCanvas.instance.screenHeight - 1, true);
                    }
                }

                // 每3帧更新精灵帧
                if (GameCanvas.instance.frameCounter % 3 == 0) {
                    // Sprite animation frames step on every third paint call that reaches drawing.
                    this.spriteLayer.updateFrames();
                }

                // HUD
                if (this.hud != null && this.hud.isRunning()) {
                    // The running HUD replaces the gauge, date and confirm button, which are drawn
                    // only while it is not running.
                    this.hud.paint(g);
                }
            } else if (this.mode == 4) {
                // The panel, shop and match views each replace the world when their mode is
                // active, and each is drawn only when it exists.
                if (this.panel != null) {
                    this.panel.paint(g);
                }
            } else if (this.mode == 6) {
                if (this.shopView != null) {
                    this.shopView.paint(g);
                }
            } else if (this.mode == 7 && this.tradeView != null) {
                this.tradeView.paint(g);
            }

            // 弹窗
            if (this.hasPopup && this.popup != null && this.popup.active) {
                // The popup is drawn over whichever mode is active, but only while hasPopup is set
                // and the popup marks itself active.
                this.popup.paint(g);
            }

            // The side menu is drawn after the popup, so it lies on top of it.
            if (this.mode == 3) {
                if (this.sideMenu != null) {
                    this.sideMenu.paint(g);
                }
                // The back button is shown only while the menu is in state 0, the same state in
                // which the world is still drawn under it.
                if (this.sideMenu != null && this.sideMenu.state == 0) {
                    if (GameConfig.specialModel) {
                        MainMenu.drawBackButtonAt(g, 1,
                                GameCanvas.instance.screenHeight - 1, false);
                    } else {
                        MainMenu.drawBackButtonAt(g,
                                GameCanvas.instance.screenWidth - 1,
                                GameCanvas.instance.screenHeight - 1, true);
                    }
                }
            }

            // 睡觉画面
            if (this.sleeping) {
                // The sleep screen covers everything drawn before it. Each drawn frame lowers
                // sleepTimer by one. For example, a timer of 30 lasts 30 drawn frames, which is
                // about 60 paint calls when GameConfig.flagL is off.
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.instance.screenWidth,
                        GameCanvas.instance.screenHeight);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                        GameCanvas.instance.screenHeight);
                g.setColor(16777215);
                g.drawString("睡觉....过了一天",
                        GameCanvas.instance.screenWidth / 2,
                        GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                // The timer is lowered inside drawing, so the sleep screen lasts only as long as
                // drawn frames go on.
                this.sleepTimer--;
                if (this.sleepTimer <= 0) {
                    this.sleeping = false;
                    // When the timer ends, one day is added before the event script resumes, so
                    // date triggers and role day ranges see the new day.
                    this.calendar.addDays(1);
                    this.eventManager.advanceStep(0);
                }
            }

            // 碰撞框调试
            renderWorld(g);

            if (this.spriteLayer != null) {
                this.spriteLayer.trimActors();
            }

        } else if (this.state == 3) {
            // 片尾画面
            if (this.storyLines == null) {
                // The ending text is read once, taken from the section between endStory: and
                // endStoryEnd, split at CRLF and wrapped to the screen width minus 10.
                String raw = ResourceUtil.readTextFile("/bin/story.txt");
                String section = ResourceUtil.extractSection(
                        raw, "endStory:", "endStoryEnd");
                this.storyLines = ResourceUtil.wrapSectionsByWidth(
                        section, "\r\n", GameCanvas.instance.screenWidth - 10);
            }
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            g.setClip(0, 0, GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
            g.setColor(16776960); // 黄色
            // The lines are drawn from the top, one font height apart, with no scrolling, so text
            // taller than the screen runs off the bottom.
            for (int i = 0; this.storyLines != null && i < this.storyLines.length; i++) {
                g.drawString(this.storyLines[i], 5,
                        5 + i * ResourceUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(16777215);
            // The end mark sits at the bottom centre. Any key in state 3 then closes the app
            // through handleKey.
            g.drawString("完",
                    GameCanvas.instance.screenWidth / 2,
                    GameCanvas.instance.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** 更新正在移动的角色 */
    private void updateMovingRoles() {
        // Every actor with state 1 is cast to MovingSprite, so the sprite layer must hold only
        // MovingSprite actors in that state.
        for (int i = 0; this.spriteLayer != null && this.spriteLayer.actors != null
                && i < this.spriteLayer.actors.length; i++) {
            if (this.spriteLayer.actors[i] != null
                    && this.spriteLayer.actors[i].state == 1
                    && ((MovingSprite) this.spriteLayer.actors[i]).moving) {
                ((MovingSprite) this.spriteLayer.actors[i]).updateMovement();
            }
        }
    }

    /** 更新编号大于1且处于 finishing 状态的角色 */
    private void updateActiveRoles() {
        // Role ids live in tag; id 1 is left out, and only roles with wandering set are updated.
        for (int i = 0; this.spriteLayer != null && this.spriteLayer.actors != null
                && i < this.spriteLayer.actors.length; i++) {
            if (this.spriteLayer.actors[i] != null
                    && this.spriteLayer.actors[i].state == 1
                    && ((MovingSprite) this.spriteLayer.actors[i]).tag > 1
                    && ((MovingSprite) this.spriteLayer.actors[i]).wandering) {
                ((MovingSprite) this.spriteLayer.actors[i]).update();
            }
        }
    }

    /** 查找附近可交互角色 */
    private void findNearbyRole() {
        // Nothing is selected while an event runs, and the last selection is kept until the event
        // ends.
        if (this.eventManager.executing) return;

        if (this.mode == 1 && GameData.heroes[0] != null) {
            // The selection is cleared on each check, so walking away from a role deselects it.
            this.selectedRole = null;
            // The hero's next bounds are used, so a role counts as nearby from the position the
            // hero is about to step to.
            short[] heroBox = GameData.heroes[0].getNextBounds();

            for (int i = 0; GameData.roleList != null && i < GameData.roleList.length; i++) {
                if (GameData.roleList[i] != null) {
                    short[] roleBox = GameData.roleList[i].getFrameRect(1);
                    if (roleBox != null) {
                        // The role rectangle (x, y, w, h) grows by 5 px on each side. For example,
                        // (100, 50, 20, 30) becomes (95, 45, 30, 40).
                        roleBox[0] -= 5;
                        roleBox[1] -= 5;
                        roleBox[2] += 10;
                        roleBox[3] += 10;
                        if (heroBox != null && roleBox != null
                                && ResourceUtil.rectsIntersect(
                                heroBox[0], heroBox[1], heroBox[2], heroBox[3],
                                roleBox[0], roleBox[1], roleBox[2], roleBox[3])) {
                            // The first role in roleList order that touches the hero wins, and the
                            // search stops there.
                            this.selectedRole = GameData.roleList[i];
                            return;
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region 相机

    /**
     * 逐帧相机平移
     */
    private void updateCamera() {
        // On touch screens the camera does not follow anything. It moves only by the panning in
        // handlePlayerInput, but it is still handed to the layers below.
        if (!GameConfig.useTouchScreen) {
            short targetX = 0;
            short targetY = 0;

            // The target is a fixed point, a sprite or the hero, minus half the screen, so that
            // point ends up in the centre of the screen.
            if (this.useManualCamera) {
                if (this.cameraTarget == 0) {
                    targetX = (short) (this.cameraPointX - GameCanvas.instance.screenWidth / 2);
                    targetY = (short) (this.cameraPointY - GameCanvas.instance.screenHeight / 2);
                } else if (this.cameraTarget == 1) {
                    targetX = (short) (this.cameraSprite.x - GameCanvas.instance.screenWidth / 2);
                    targetY = (short) (this.cameraSprite.y - GameCanvas.instance.screenHeight / 2);
                }
            } else {
                // The default camera follows the hero; this needs GameData.heroes[0], which
                // loadSceneRoles creates.
                targetX = (short) (GameData.heroes[0].x - GameCanvas.instance.screenWidth / 2);
                targetY = (short) (GameData.heroes[0].y - GameCanvas.instance.screenHeight / 2);
            }

            // 边界钳制
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > this.mapWidth - GameCanvas.instance.screenWidth) {
                // The target is clamped to 0 .. mapWidth - screenWidth. For example, a 480 px map
                // on a 240 px screen with the hero at x = 400 gives target 280, clamped to 240. A
                // map narrower than the screen clamps to 0.
                targetX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
                if (targetX < 0) targetX = 0;
            }
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > this.mapHeight - GameCanvas.instance.screenHeight) {
                targetY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
                if (targetY < 0) targetY = 0;
            }

            // 每帧平移6px
            int xSettled = 0;
            int ySettled = 0;

            // The camera moves 6 px per frame and snaps when it would overshoot. For example, from
            // 0 to a target of 20 it goes 6, 12, 18, 20, and the axis counts as settled on the
            // following frame. The extra edge checks stop it at the map bounds.
            if (this.cameraX < targetX && this.cameraX < this.mapWidth - GameCanvas.instance.screenWidth) {
                this.cameraX += 6;
                if (this.cameraX > targetX) this.cameraX = targetX;
            } else if (this.cameraX > targetX && this.cameraX > 0) {
                this.cameraX -= 6;
                if (this.cameraX < targetX) this.cameraX = targetX;
            } else {
                xSettled = 1;
            }

            if (this.cameraY < targetY && this.cameraY < this.mapHeight - GameCanvas.instance.screenHeight) {
                this.cameraY += 6;
                if (this.cameraY > targetY) this.cameraY = targetY;
            } else if (this.cameraY > targetY && this.cameraY > 0) {
                this.cameraY -= 6;
                if (this.cameraY < targetY) this.cameraY = targetY;
            } else {
                ySettled = 1;
            }

            // The event is notified only when the camera settles on both axes while cameraIdle is
            // false, so advanceStep runs once for each pan that some other code starts by clearing
            // cameraIdle.
            if (xSettled != 0 && ySettled != 0 && !this.cameraIdle) {
                this.cameraIdle = true;
                this.eventManager.advanceStep(0);
            }
        }

        // 同步相机到各渲染层
        if (this.mapView != null) {
            // The camera is handed on in every input mode, so touch panning also scrolls the map,
            // sprites and overlay.
            this.mapView.setViewport(
                    this.cameraX, this.cameraY,
                    GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
        }
        if (this.spriteLayer != null) {
            this.spriteLayer.setBounds(
                    this.cameraX, this.cameraY,
                    GameCanvas.instance.screenWidth,
                    GameCanvas.instance.screenHeight);
        }
        if (this.overlay != null) {
            this.overlay.setOffset(this.cameraX, this.cameraY);
        }
    }

    /**
     * 相机立即居中到主角
     */
    private void centerCamera() {
        // Jumps straight to the hero with the same centring and clamping as updateCamera. Without
        // a hero it only clamps the current camera.
        if (GameData.heroes[0] != null) {
            this.cameraX = (short) (GameData.heroes[0].x - GameCanvas.instance.screenWidth / 2);
            this.cameraY = (short) (GameData.heroes[0].y - GameCanvas.instance.screenHeight / 2);
        }
        // Clamps exactly as updateCamera does: first against 0, then against the far edge, and
        // then back to 0 for maps smaller than the screen.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.mapWidth - GameCanvas.instance.screenWidth) {
            this.cameraX = (short) (this.mapWidth - GameCanvas.instance.screenWidth);
            if (this.cameraX < 0) this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.mapHeight - GameCanvas.instance.screenHeight) {
            this.cameraY = (short) (this.mapHeight - GameCanvas.instance.screenHeight);
            if (this.cameraY < 0) this.cameraY = 0;
        }
    }

    // endregion

    // region 碰撞框调试

    /**
     * debug模式下绘制碰撞框/事件区/场景号
     */
    private void renderWorld(Graphics g) {
        // Drawn only when GameConfig.debug is set, after everything else.
        if (GameConfig.debug) {
            // 事件调试图层
            g.translate(-this.cameraX, -this.cameraY);
            // Moves into world coordinates with the map offset. Each debug block below sets this
            // translation and undoes it in reverse order, so the graphics context ends as it
            // began.
            g.translate(this.offsetX, this.offsetY);

            if (this.mapView != null) {
                this.mapView.drawCollisionRects(g);
            }

            if (this.spriteLayer != null) {
                this.spriteLayer.drawObjects(g);
            }

            // 事件区域
            for (int i = 0; this.eventManager.events != null
                    && i < this.eventManager.events.length; i++) {
                // Event areas are drawn as rectangles from values[0..3] and labelled with their
                // code. Codes found in unlockedSkills are drawn light grey and all others white.
                if (ResourceUtil.containsShort(
                        GameData.unlockedSkills, this.eventManager.events[i].code)) {
                    g.setColor(15658734); // 浅灰
                } else {
                    g.setColor(16777215); // 白色
                }
                g.drawRect(
                        this.eventManager.events[i].values[0],
                        this.eventManager.events[i].values[1],
                        this.eventManager.events[i].values[2],
                        this.eventManager.events[i].values[3]);
                g.drawString(
                        String.valueOf(this.eventManager.events[i].code),
                        this.eventManager.events[i].values[0],
                        this.eventManager.events[i].values[1], Graphics.LEFT | Graphics.TOP);
            }

            // 标记点(黄色十字)
            if (this.markerXs != null && this.markerYs != null) {
                // Each hero entry point is shown as a cross with 15 px arms, numbered from 1,
                // which is the same 1-based numbering pendingEvent uses in loadSceneRoles.
                g.setColor(16776960); // 黄色
                for (int i = 0; i < this.markerXs.length; i++) {
                    g.drawLine(this.markerXs[i] - 15, this.markerYs[i],
                            this.markerXs[i] + 15, this.markerYs[i]);
                    g.drawLine(this.markerXs[i], this.markerYs[i] - 15,
                            this.markerXs[i], this.markerYs[i] + 15);
                    g.drawString(String.valueOf(i + 1),
                            this.markerXs[i] + 1, this.markerYs[i] - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            g.translate(-this.offsetX, -this.offsetY);
            g.translate(this.cameraX, this.cameraY);

            // 主角碰撞框
            if (GameData.heroes[0] != null) {
                // Frame rectangle 0 may hold several boxes packed four shorts each (x, y, w, h),
                // and each box is outlined.
                short[] frameRect = GameData.heroes[0].getFrameRect(0);
                g.translate(-this.cameraX, -this.cameraY);
                g.translate(this.offsetX, this.offsetY);
                g.setColor(255);
                for (int i = 0; frameRect != null && i < frameRect.length; i += 4) {
                    g.drawRect(frameRect[i], frameRect[i + 1],
                            frameRect[i + 2], frameRect[i + 3]);
                }
                g.translate(-this.offsetX, -this.offsetY);
                g.translate(this.cameraX, this.cameraY);
            }

            // 选区坐标
            g.setColor(16777215);
            // The drag corners are turned into a rectangle with positive size. For example, X1 =
            // 50 and X2 = 20 give selX = 20 and selW = 30.
            int selX = this.selectX1 < this.selectX2 ? this.selectX1 : this.selectX2;
            int selY = this.selectY1 < this.selectY2 ? this.selectY1 : this.selectY2;
            int selW = this.selectX2 > this.selectX1
                    ? this.selectX2 - selX : this.selectX1 - selX;
            int selH = this.selectY2 > this.selectY1
                    ? this.selectY2 - selY : this.selectY1 - selY;
            g.translate(-this.cameraX, -this.cameraY);
            g.translate(this.offsetX, this.offsetY);
            g.drawRect(selX, selY, selW, selH);
            g.setColor(0);
            // The coordinates are drawn in black 1 px down-right, then in white on top, as a
            // shadow so they can be read on any tile.
            g.drawString(
                    "(" + selX + "," + selY + "," + selW + "," + selH + ")",
                    selX + 1, selY + selH + 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(16777215);
            g.drawString(
                    "(" + selX + "," + selY + "," + selW + "," + selH + ")",
                    selX, selY + selH, Graphics.LEFT | Graphics.TOP);
            g.translate(-this.offsetX, -this.offsetY);
            g.translate(this.cameraX, this.cameraY);

            // 场景号
            g.setColor(16777215);
            // The chapter number is drawn in screen coordinates, after both translations have been
            // undone.
            g.drawString("场景" + GameData.savedChapter,
                    GameCanvas.instance.screenWidth / 2,
                    GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // endregion

    // region 输入

    /**
     * 按键处理
     */
    public final void handleKey(int key) {
        // Keys are ignored while the scene-name banner is showing.
        if (this.dialogOpen) return;

        // debug按键测试
        if (GameConfig.allowDebug) {
            // Debug keys: '1' forces a full reload with fresh events, while '7' and '9' run a
            // fixed battle script straight away and close any open dialog or popup.
            if (key == '1') {
                this.eventForced = true;
                beginLoading();
            } else if (key == '7') {
                // The script is split at commas and passed with startIndex 1, so resolveBattle
                // reads own roles from args[2], the opponent level from args[4] and enemy roles
                // from args[5]. For key '7' these are "1/2/3/6/7", "6" and "4/5/8/9/10".
                String script = "战斗,3,1/2/3/6/7,8,6,4/5/8/9/10,0,1";
                String[] args = ResourceUtil.splitString(script, ",");
                GameCanvas.instance.battleScene.resolveBattle(args, 1);
                GameCanvas.instance.dialogActive = false;
                this.hasPopup = false;
                System.out.println("300K战斗测试1");
            } else if (key == '9') {
                String script = "战斗,1,1,2,6,2,2,2";
                String[] args = ResourceUtil.splitString(script, ",");
                GameCanvas.instance.battleScene.resolveBattle(args, 1);
                GameCanvas.instance.dialogActive = false;
                this.hasPopup = false;
                System.out.println("300K战斗测试2");
            }
        }

        if (this.state == 2) {
            // In play, keys go to the side menu, shop or match view when their mode is active;
            // every other mode, 1 and 4 among them, sends keys to ChatHandler. If the view for
            // mode 3, 6 or 7 is null, the key is not handled.
            if (this.mode == 3) {
                if (this.sideMenu != null) {
                    this.sideMenu.handleKey(key);
                    return;
                }
            } else if (this.mode == 6) {
                if (this.shopView != null) {
                    this.shopView.onKeyPressed(key);
                    return;
                }
            } else if (this.mode == 7) {
                if (this.tradeView != null) {
                    this.tradeView.onKey(key);
                    return;
                }
            } else {
                // 默认: 聊天/弹窗处理
                ChatHandler.handleKey(key);
                return;
            }
        } else if (this.state == 3) {
            // In the ending state any key closes the application.
            try {
                Main.self.destroyApp(true);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 轮询输入 → 移动角色/相机
     */
    private void handlePlayerInput() {
        if (this.dialogOpen) return;

        // On touch screens held arrows pan the camera by GameConfig.defaultOption per frame, in
        // one direction at a time, checked in the order left, right, up, down.
        if (GameConfig.useTouchScreen) {
            if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.LEFT)) {
                this.cameraX -= GameConfig.defaultOption;
                return;
            }
            if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.RIGHT)) {
                this.cameraX += GameConfig.defaultOption;
                return;
            }
            if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.UP)) {
                this.cameraY -= GameConfig.defaultOption;
                return;
            }
            if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.DOWN)) {
                this.cameraY += GameConfig.defaultOption;
                return;
            }
        } else {
            // The hero walks only in free mode, with no event running. A held arrow or the last
            // pressed direction in pendingKey moves it, and endSelection clears pendingKey.
            if (this.mode == 1 && !this.eventManager.executing
                    && GameData.heroes[0] != null) {
                if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.LEFT)
                        || this.pendingKey == Canvas.LEFT) {
                    // Direction codes as used here and in the role files: 0 is down, 1 up, 2 left
                    // and 3 right. step() moves the hero one step in that direction.
                    GameData.heroes[0].setDirection(2);
                    GameData.heroes[0].step();
                } else if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.RIGHT)
                        || this.pendingKey == Canvas.RIGHT) {
                    GameData.heroes[0].setDirection(3);
                    GameData.heroes[0].step();
                } else if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.UP)
                        || this.pendingKey == Canvas.UP) {
                    GameData.heroes[0].setDirection(1);
                    GameData.heroes[0].step();
                } else if (ResourceUtil.containsInt(GameCanvas.instance.heldKeys, Canvas.DOWN)
                        || this.pendingKey == Canvas.DOWN) {
                    GameData.heroes[0].setDirection(0);
                    GameData.heroes[0].step();
                } else if (!this.eventManager.executing) {
                    // With no direction pressed the hero is set to animation frame 0, its standing
                    // pose.
                    GameData.heroes[0].setAnimFrame(0);
                }
            }
        }
    }

    // endregion

    // region 场景角色加载

    /**
     * 加载场景角色(主角+NPC)
     */
    private MovingSprite[] loadSceneRoles() {
        // Builds the hero and this scene's NPCs from scene<chapter>role.txt. It returns them as an
        // array for the sprite layer and records the NPCs in GameData.roleList.
        MovingSprite[] result = null;
        byte chapter = GameData.savedChapter;

        // 读取场景角色配置文件
        String raw = ResourceUtil.readTextFile("/bin/scene" + chapter + "role.txt");
        // A missing file or a missing phaseAll section gives null, and loadScene then adds no
        // roles.
        if (raw == null) return null;
        String roleData = ResourceUtil.extractSection(raw, "phaseAll:", "phaseAllEnd");
        if (roleData == null) return null;

        // The roles: list gives the ids, and each id has one or more role<id>: ... role<id>End
        // sections.
        byte[] roleIds = ResourceUtil.readByteArray(roleData, "roles:", "rolesEnd");
        Vector roleVector = new Vector();

        for (int i = 0; i < roleIds.length; i++) {
            String roleSection = "role" + roleIds[i] + ":";
            String roleSectionEnd = "role" + roleIds[i] + "End";
            String[] sections = ResourceUtil.extractAllSections(
                    roleData, roleSection, roleSectionEnd);
            if (sections == null) continue;

            // 判断日期条件
            int matchedIdx = 0;
            // The first section that matches is used. A section matches when it has no days key,
            // or when one of its day ranges contains the calendar's day of the year.
            boolean matched = false;
            for (int s = 0; !matched && s < sections.length; s++) {
                String[] dateStrings = ResourceUtil.getConfigStrings(sections[s], "days");
                if (dateStrings == null) {
                    matchedIdx = s;
                    matched = true;
                    break;
                }
                short[][] ranges = null;
                if (dateStrings != null) {
                    ranges = new short[dateStrings.length][];
                    for (int j = 0; j < ranges.length; j++) {
                        // Each range string "a-b" becomes {a, b}, inclusive at both ends. For
                        // example, "30-60" with day of year 45 matches.
                        ranges[j] = ResourceUtil.splitShorts(dateStrings[j], "-");
                    }
                }
                for (int j = 0; j < ranges.length; j++) {
                    System.out.println("gameDate.getDays()=" + this.calendar.getDayOfYear());
                    if (this.calendar.getDayOfYear() >= ranges[j][0]
                            && this.calendar.getDayOfYear() <= ranges[j][1]) {
                        matchedIdx = s;
                        matched = true;
                        break;
                    }
                }
            }
            // A role whose sections all fail the date check is left out of this load.
            if (!matched) continue;

            // 解析配置
            byte spriteType = ResourceUtil.getConfigByte(sections[matchedIdx], "spriteType");
            short[] xs = ResourceUtil.getConfigShorts(sections[matchedIdx], "x");
            short[] ys = ResourceUtil.getConfigShorts(sections[matchedIdx], "y");
            byte defaultPos = ResourceUtil.getConfigByte(sections[matchedIdx], "defaultPos");
            byte roleId = roleIds[i];
            byte[] dirs = ResourceUtil.getConfigBytes(sections[matchedIdx], "dir");
            byte walk = ResourceUtil.getConfigByte(sections[matchedIdx], "walk");
            short[] range = ResourceUtil.getConfigShorts(sections[matchedIdx], "range");

            // The hero's entry points are also kept for the debug crosses drawn in renderWorld.
            if (spriteType == 1) {
                this.markerXs = xs;
                this.markerYs = ys;
            }

            // 主角 (spriteType == 1)
            if (spriteType == 1) {
                // There is a single hero slot. It is created once and then replaced on each load.
                if (GameData.heroes == null) {
                    GameData.heroes = new MovingSprite[1];
                }
                // A body file that does not end in .png, .gf or .ps is loaded as an animation.
                // When the role has a body-change entry, its two slash-separated lists are passed
                // as keys and labels. The image branch below builds the sprite from the image
                // alone.
                if (!GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".png")
                        && !GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".gf")
                        && !GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".ps")) {
                    SelectionList anim = new SelectionList();
                    if (GameData.roleBodyChanges[roleId - 1] != null) {
                        String[] keys = ResourceUtil.splitString(
                                GameData.roleBodyChanges[roleId - 1][0], "/");
                        String[] labels = ResourceUtil.splitString(
                                GameData.roleBodyChanges[roleId - 1][1], "/");
                        anim.loadWithLabels(GameData.roleBodies[roleId - 1],
                                keys, labels, 0);
                    } else {
                        anim.load(GameData.roleBodies[roleId - 1]);
                    }
                    GameData.heroes[0] = new MovingSprite(anim);
                    GameData.heroes[0].tag = (short) roleId;
                    GameData.heroes[0].name = GameData.roleNames[roleId - 1];
                } else {
                    GameData.heroes[0] = new MovingSprite(
                            ResourceCache.getImage(GameData.roleBodies[roleId - 1]));
                }

                // A positive pendingEvent picks entry point k + 1. For example, pendingEvent 2
                // uses xs[1], ys[1] and dirs[1]. If no entry has that number, or no entry point is
                // pending, the 1-based defaultPos is used.
                if (GameScene.pendingEvent > 0) {
                    int found = 0;
                    for (int k = 0; k < xs.length; k++) {
                        if (k + 1 == GameScene.pendingEvent) {
                            GameData.heroes[0].setPosition(xs[k], ys[k]);
                            GameData.heroes[0].setDirection(dirs[k]);
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        GameData.heroes[0].setPosition(xs[defaultPos - 1], ys[defaultPos - 1]);
                        GameData.heroes[0].setDirection(dirs[defaultPos - 1]);
                    }
                } else {
                    GameData.heroes[0].setPosition(xs[defaultPos - 1], ys[defaultPos - 1]);
                    GameData.heroes[0].setDirection(dirs[defaultPos - 1]);
                }

                roleVector.addElement(GameData.heroes[0]);
                // After a save is loaded, the saved position and direction replace the entry
                // point. The flag is cleared so this happens only on the first scene built from
                // the save.
                if (SaveManager.dataLoaded) {
                    GameData.heroes[0].setPosition(GameData.player.x, GameData.player.y);
                    GameData.heroes[0].setDirection(GameData.player.direction);
                    SaveManager.dataLoaded = false;
                }
            } else {
                // NPC
                if (!ResourceUtil.containsShort(GameData.unlockedSkills, roleId)) {
                    boolean found = false;
                    // roleList was cleared in unloadResources, so this only finds sprites added
                    // earlier in the same pass.
                    for (int k = 0; GameData.roleList != null
                            && k < GameData.roleList.length; k++) {
                        if (GameData.roleList[k] != null
                                && GameData.roleList[k].tag == roleId) {
                            // A reward-table entry for the role gives x, y and direction and
                            // overrides the file position.
                            short[] pos = GameData.findReward(roleId);
                            if (pos != null) {
                                GameData.roleList[k].setPosition(pos[0], pos[1]);
                                GameData.roleList[k].setDirection(pos[2]);
                            } else {
                                GameData.roleList[k].setPosition(xs[0], ys[0]);
                            }
                            found = true;
                            roleVector.addElement(GameData.roleList[k]);
                            break;
                        }
                    }

                    if (!found && GameData.roleBodies[roleId - 1] != null
                            && !GameData.roleBodies[roleId - 1].equals("")) {
                        // Unless GameConfig.flagL is set, a garbage collection and a 200 ms pause
                        // run before each new NPC sprite is built.
                        if (!GameConfig.flagL) {
                            System.gc();
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // roleList grows by one slot for each new NPC, and the new sprite goes
                        // into the last slot.
                        if (GameData.roleList == null) {
                            GameData.roleList = new MovingSprite[1];
                        } else {
                            MovingSprite[] newList =
                                    new MovingSprite[GameData.roleList.length + 1];
                            System.arraycopy(GameData.roleList, 0, newList, 0,
                                    GameData.roleList.length);
                            GameData.roleList = newList;
                        }

                        MovingSprite newRole;
                        // The same file-type rule as for the hero decides between an animation and
                        // a still image.
                        if (!GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".png")
                                && !GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".gf")
                                && !GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".ps")) {
                            SelectionList anim = new SelectionList();
                            if (GameData.roleBodyChanges[roleId - 1] != null) {
                                String[] keys = ResourceUtil.splitString(
                                        GameData.roleBodyChanges[roleId - 1][0], "/");
                                String[] labels = ResourceUtil.splitString(
                                        GameData.roleBodyChanges[roleId - 1][1], "/");
                                anim.loadWithLabels(GameData.roleBodies[roleId - 1],
                                        keys, labels, 0);
                            } else {
                                anim.load(GameData.roleBodies[roleId - 1]);
                            }
                            newRole = new MovingSprite(anim);
                        } else {
                            newRole = new MovingSprite(
                                    ResourceCache.getImage(GameData.roleBodies[roleId - 1]));
                        }
                        newRole.tag = (short) roleId;
                        newRole.name = GameData.roleNames[roleId - 1];

                        // Without a reward entry the NPC uses the first position and direction
                        // from its section.
                        short[] pos = GameData.findReward(roleId);
                        if (pos != null) {
                            newRole.setPosition(pos[0], pos[1]);
                            newRole.setDirection(pos[2]);
                        } else {
                            newRole.setPosition(xs[0], ys[0]);
                            newRole.setDirection(dirs[0]);
                        }
                        // With walk = 1 the NPC wanders inside range at speed 2; updateActiveRoles
                        // drives this each frame.
                        if (walk == 1) {
                            newRole.wanders = true;
                            newRole.wanderArea = range;
                            newRole.speed = 2;
                        } else {
                            newRole.wanders = false;
                        }
                        // Marked so that updateActiveRoles and the layer treat the NPC as active.
                        newRole.markFinishing();
                        GameData.roleList[GameData.roleList.length - 1] = newRole;
                        roleVector.addElement(newRole);
                    }
                }
            }
        }

        // The Vector keeps the order in which roles were built, with the hero first when the
        // hero's id comes first in roles:.
        if (roleVector.size() > 0) {
            result = new MovingSprite[roleVector.size()];
            roleVector.copyInto(result);
        }
        // The reward table has been used for this load and is cleared, so positions it gave are
        // not applied again.
        GameData.rewardTable = null;
        return result;
    }

    // endregion

    /**
     * 将角色编号记入列表, 并让场景中的该角色闪烁后消失
     */
    public final void focusRole(int skillId) {
        // The id is added to unlockedSkills once, with no duplicates, so the role is left out of
        // later loads and its event area turns grey in debug.
        if (!ResourceUtil.containsShort(
                GameData.unlockedSkills, skillId)) {
            GameData.unlockedSkills = ResourceUtil.appendShort(
                    GameData.unlockedSkills, skillId);
        }

        // Find the role in sprite layer
        this.focusedRole = null;
        // The scan stops at the first empty actor slot. Among matching tags, the last one found is
        // chosen.
        for (int i = 0; this.spriteLayer != null
                && this.spriteLayer.actors != null
                && i < this.spriteLayer.actors.length
                && this.spriteLayer.actors[i] != null; i++) {
            // Role ids are stored in tag, so the id matches the actor directly.
            if (this.spriteLayer.actors[i].tag == skillId) {
                this.focusedRole = (MovingSprite) this.spriteLayer.actors[i];
            }
        }

        // A countdown of 10 starts the blink handled in paint, and the event resumes when the
        // blink ends.
        if (this.focusedRole != null) {
            this.focusCountdown = 10;
            this.roleFocusing = true;
        } else {
            // When the role is not on screen, the script continues at once, so it never waits on a
            // blink that will not happen.
            this.eventManager.advanceStep(0);
        }
    }

    /**
     * Show a message box: the args from startIndex on become the popup lines
     */
    public final void showMessage(String[] args, int startIndex) {
        // A new popup replaces any existing one without calling dismiss on it.
        this.popup = new Popup();

        Vector lines = new Vector();
        String[] entries = null;

        // Each argument from startIndex on becomes one popup entry. If startIndex is at or past
        // the end, entries is null.
        for (int i = startIndex; i < args.length; i++) {
            lines.addElement(args[i]);
        }

        if (lines.size() > 0) {
            entries = new String[lines.size()];
            lines.copyInto(entries);
        }

        // The popup starts at its first entry, loads it and becomes active; hasPopup makes
        // drawState draw it.
        this.popup.entries = entries;
        this.popup.entryIndex = 0;
        this.popup.loadEntry();
        this.popup.active = true;
        this.hasPopup = true;
    }

    /**
     * 结算比武: 比较主角与对手的加权属性, 并显示结果
     *
     * args layout (starting at startIndex):
     *   [1]=我方人物列表, [3]=对手等级, [4]=对手人物列表
     */
    public final void resolveBattle(String[] args, int startIndex) {
        // The fight counts as a group fight when more than one own role is listed, and
        // buildBattleReport then uses the larger experience and energy values.
        boolean boundaryBattle = false;

        // Our characters (指定玩家人物)
        String ownSection = args[startIndex + 1];
        // 对手等级
        short battleId = (short) ResourceUtil.parseIntSafe(args[startIndex + 3]);
        // Enemy characters
        String enemySection = args[startIndex + 4];

        // Find if multi-char battle
        short[] ownRoles = ResourceUtil.splitShorts(ownSection, "/");
        // Only the first enemy id is used to build the opponent, and the player side is always
        // GameData.player.
        short[] enemyRoleNums = ResourceUtil.splitShorts(enemySection, "/");

        if (ownRoles.length > 1) {
            boundaryBattle = true;
        }

        boolean playerWins;

        // 这些机型直接判胜
        if (GameConfig.model.equals("L7") || GameConfig.model.equals("L6")
                || GameConfig.model.equals("E398")
                || GameConfig.model.equals("K1")
                || GameConfig.model.equals("V600")) {
            // On these model names the player always wins, and the outcome is recorded as 1
            // without any stats being compared.
            playerWins = true;
            GameCanvas.instance.battleScene.eventManager.battleOutcome = 1;
        } else {
            // Calculate battle outcome from stat values
            if (GameData.playerData == null) {
                // Player data is loaded on first use, because the enemy stats are read from the
                // player: block.
                GameData.loadPlayer();
            }

            // Read enemy stats
            String enemyPlayerData = ResourceUtil.readLines(
                    GameData.playerData, "player:", "end")[enemyRoleNums[0] - 1];

            // Build temporary MovingSprite for calculation
            MovingSprite playerStats = GameData.player;
            // The enemy sprite is built from the player: line at enemy id minus one.
            MovingSprite enemyStats = new MovingSprite(enemyPlayerData);

            // 10 项属性加权比较
            short[] pVals = new short[10];
            // The *Frames arrays hold the weight that multiplies each stat in the sum below.
            short[] pFrames = new short[10];
            short[] eVals = new short[10];
            short[] eFrames = new short[10];

            // Each of the 10 stats is paired with a skill branch and a weight from mapToIconId:
            // the branch's strongest skill power, in steps of 6. Stat 0 always has weight 10.
            for (int i = 0; i < 10; i++) {
                short[] pTable;
                short[] eTable;
                switch (i) {
                    case 0:
                        pVals[i] = playerStats.getValue(0);
                        eVals[i] = enemyStats.getValue(0);
                        // Stat 0 is weighted 10 on both sides. Stats 1 to 9 read values 2 to 10
                        // and take their weight from the paired skill branch.
                        pFrames[i] = 10;
                        eFrames[i] = 10;
                        break;
                    case 1:
                        pVals[i] = playerStats.getValue(2);
                        eVals[i] = enemyStats.getValue(2);
                        pTable = skillPowers(playerStats.skillGroups[1]);
                        // The strongest power in the branch is divided by 6 and mapped to a
                        // weight. For example, a top power of 14 gives 2, which maps to 11.
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[1]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 2:
                        pVals[i] = playerStats.getValue(3);
                        eVals[i] = enemyStats.getValue(3);
                        pTable = skillPowers(playerStats.skillGroups[0]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[0]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 3:
                        pVals[i] = playerStats.getValue(4);
                        eVals[i] = enemyStats.getValue(4);
                        pTable = skillPowers(playerStats.skillGroups[6]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[6]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 4:
                        pVals[i] = playerStats.getValue(5);
                        eVals[i] = enemyStats.getValue(5);
                        pTable = skillPowers(playerStats.skillGroups[5]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[5]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 5:
                        pVals[i] = playerStats.getValue(6);
                        eVals[i] = enemyStats.getValue(6);
                        pTable = skillPowers(playerStats.skillGroups[2]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[2]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 6:
                        pVals[i] = playerStats.getValue(7);
                        eVals[i] = enemyStats.getValue(7);
                        pTable = skillPowers(playerStats.skillGroups[3]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[3]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 7:
                        pVals[i] = playerStats.getValue(8);
                        eVals[i] = enemyStats.getValue(8);
                        pTable = skillPowers(playerStats.skillGroups[4]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[4]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 8:
                        pVals[i] = playerStats.getValue(9);
                        eVals[i] = enemyStats.getValue(9);
                        pTable = skillPowers(playerStats.skillGroups[7]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[7]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                    case 9:
                        pVals[i] = playerStats.getValue(10);
                        eVals[i] = enemyStats.getValue(10);
                        pTable = skillPowers(playerStats.skillGroups[8]);
                        pFrames[i] = (short) mapToIconId(
                                (byte) (pTable[GameData.indexOfMax(pTable)] / 6));
                        eTable = skillPowers(enemyStats.skillGroups[8]);
                        eFrames[i] = (short) mapToIconId(
                                (byte) (eTable[GameData.indexOfMax(eTable)] / 6));
                        break;
                }
            }

            // 加权求和
            int pTotal = 0;
            int eTotal = 0;
            // Weighted totals, for example two stats 20 × 10 + 5 × 12 = 260 on one side against 18
            // × 10 + 8 × 11 = 268 on the other.
            for (int i = 0; i < 10; i++) {
                pTotal += pVals[i] * pFrames[i];
                eTotal += eVals[i] * eFrames[i];
            }

            // A tie counts as a win. The outcome, 1 or -1, is stored on the battle scene's event
            // manager for the event script to read.
            playerWins = pTotal >= eTotal;
            if (playerWins) {
                GameCanvas.instance.battleScene.eventManager.battleOutcome = 1;
            } else {
                GameCanvas.instance.battleScene.eventManager.battleOutcome = -1;
            }
        }

        // Build result message
        String resultMsg;
        // The third argument is playerWins, so inside buildBattleReport a true playerLost means
        // the player won.
        String battleResult = buildBattleReport(battleId, boundaryBattle, playerWins);

        String prefix;
        if (playerWins) {
            prefix = "战斗胜利! ";
            // The X800 model uses a version of the prefix without the exclamation mark.
            if (GameConfig.model.equals("X800")) prefix = "战斗胜利  ";
        } else {
            prefix = "战斗失败! ";
            if (GameConfig.model.equals("X800")) prefix = "战斗失败  ";
        }
        resultMsg = prefix + battleResult;

        System.out.println("300K战斗提示!");
        // The result is shown as a dialog, which sets dialogActive and so holds back event updates
        // in paint.
        GameCanvas.instance.showDialog(resultMsg, -1, 0);
    }

    /**
     * 打开商店面板
     *
     * @param args parameter array
     * @param eventId 商店类型: 0 或 1
     * @param mode true 时商店模式为 0, 否则为 1
     * @param startIndex parameter start index
     */
    public final void openPanel(String[] args, byte eventId,
                                   boolean mode, int startIndex) {
        // Parse shop ID from args
        short shopId = (short) ResourceUtil.parseIntSafe(args[startIndex]);

        // eventId 0 opens an equipment shop and 1 opens an item shop. shopId starts at 1, and a
        // null shop entry leaves shopView unchanged.
        if (eventId == 0) {
            if (GameData.equipShopItems[shopId - 1] != null) {
                this.shopView = GameData.equipShopItems[shopId - 1];
                // A true mode sets the shop to mode 0 and false sets it to 1 before open() runs.
                if (mode) {
                    this.shopView.mode = 0;
                } else {
                    this.shopView.mode = 1;
                }
                this.shopView.open();
            }
        } else if (eventId == 1) {
            if (GameData.itemShopItems[shopId - 1] != null) {
                this.shopView = GameData.itemShopItems[shopId - 1];
                if (mode) {
                    this.shopView.mode = 0;
                } else {
                    this.shopView.mode = 1;
                }
                this.shopView.open();
            }
        }
    }

    /**
     * 打开比武菜单
     *
     * @param args parameter array
     * @param startIndex parameter start index
     */
    public final void openTradeView(String[] args, int startIndex) {
        // A new match view is created on every call and loaded with the index given in the
        // arguments.
        this.tradeView = new ChallengeMenu();
        byte eventIdx = ResourceUtil.parseByteSafe(args[startIndex]);
        this.tradeView.load(eventIdx);
    }

    /**
     * Mouse: start selection rectangle (debug mode)
     */
    public final void beginSelection(int x, int y) {
        if (this.mode == 1) {
            // The screen point becomes a world point. For example, a tap at (30, 40) with camera
            // (100, 0) and offset (20, 0) becomes (110, 40).
            this.selectX1 = x + this.cameraX - this.offsetX;
            this.selectY1 = y + this.cameraY - this.offsetY;
            this.selectX2 = this.selectX1;
            this.selectY2 = this.selectY1;
        }
    }

    /**
     * Mouse: drag selection rectangle
     */
    public final void dragSelection(int x, int y) {
        if (this.mode == 1) {
            this.selectX2 = x + this.cameraX - this.offsetX;
            this.selectY2 = y + this.cameraY - this.offsetY;
        }
    }

    /**
     * Mouse: end selection rectangle
     */
    public final void endSelection(int x, int y) {
        if (this.mode == 1) {
            this.selectX2 = x + this.cameraX - this.offsetX;
            this.selectY2 = y + this.cameraY - this.offsetY;
        }
        // The held direction is cleared in every mode when the pointer is released, so a
        // pointer-driven walk stops.
        this.pendingKey = 0;
    }

    /**
     * The powers of one skill branch; the strongest skill in it sets the weight of its stat.
     */
    private static short[] skillPowers(LevelStats[] branch) {
        // Copies the power of each skill in the branch; the branch must hold no null entries.
        short[] powers = new short[branch.length];
        for (int i = 0; i < branch.length; i++) {
            powers[i] = branch[i].power;
        }
        return powers;
    }

    // Utility: map index to weight value
    private static byte mapToIconId(byte frameIndex) {
        int iconId;
        // Maps the strongest power divided by 6 to a stat weight: 0 gives 15, 1 to 5 give 10 to
        // 14, and anything else gives 10. For example, a power of 40 gives 6, and so weight 10.
        switch (frameIndex) {
            case 0:
                iconId = 15;
                break;
            case 1:
                iconId = 10;
                break;
            case 2:
                iconId = 11;
                break;
            case 3:
                iconId = 12;
                break;
            case 4:
                iconId = 13;
                break;
            case 5:
                iconId = 14;
                break;
            default:
                iconId = 10;
                break;
        }
        return (byte) iconId;
    }

    // Utility: build battle result string
    private static String buildBattleReport(short battleScene,
                                            boolean isBoundary, boolean playerLost) {
        // Applies the match rewards to GameData: experience, energy cost, possible level-ups with
        // random stat growth, and challenge items. It returns the summary text.
        StringBuffer result = new StringBuffer();
        int bonusPoints = 0;
        int statPoints = 0;

        // Calculate experience gain
        int baseExp;
        // Group fights give 100 experience, 30 more when the opponent is 5 or more levels above
        // and 50 less when the player is 5 or more above. For example, player level 3 against
        // level 9 gives 130.
        if (isBoundary) {
            baseExp = 100;
            if (battleScene - GameData.player.level >= 5) baseExp += 30;
            if (GameData.player.level - battleScene >= 5) baseExp -= 50;
        } else {
            // Reached when the flag is true, the player's win. A single fight gives 30 ±10 by the
            // same level gaps and pays out any pending challenge rewards; the other outcome gives
            // 10.
            if (playerLost) {
                baseExp = 30;
                if (battleScene - GameData.player.level >= 5) baseExp += 10;
                if (GameData.player.level - battleScene >= 5) baseExp -= 10;
                // Pending rewards add to bonusCount and put the given count of item 80 into the
                // bag.
                if (ChallengeMenu.pendingData != null) {
                    GameData.bonusCount += ChallengeMenu.pendingData[0];
                    GameData.addBagItem(80, ChallengeMenu.pendingData[1]);
                }
            } else {
                baseExp = 10;
            }
        }

        // Consume power/durability
        int consumed = 0;
        short costAmount;
        if (isBoundary) {
            // The cost is 50 for a group fight and 30 for a single one, capped at current energy.
            // For example, with 20 energy the cost is 20 and energy ends at 0.
            costAmount = (GameData.currentHp >= 50) ? (short) 50 : (short) GameData.currentHp;
        } else {
            costAmount = (GameData.currentHp >= 30) ? (short) 30 : (short) GameData.currentHp;
        }
        GameData.currentHp -= costAmount;

        // 双倍经验
        int expMultiplier = 1;
        // Each match uses up one charge of shopDiscount to double the experience.
        if (GameData.shopDiscount > 0) {
            GameData.shopDiscount--;
            expMultiplier = 2;
        }

        System.out.println("比赛结束获取到经验:" + baseExp * expMultiplier + "(" + expMultiplier + ")");
        // The experience total is cast to short before it is added to the player's points.
        short totalExp = (short) (baseExp * expMultiplier);
        GameData.player.points += totalExp;

        // Level up check
        while (GameData.player.points >= GameData.player.maxPoints) {
            System.out.println("比赛结束---人物升级:");
            statPoints++;
            GameData.player.level++;
            GameData.player.points -= GameData.player.maxPoints;
            // Each level adds 3 bonus points, and statPoints counts the levels for the summary.
            GameData.player.bonusPoints += 3;

            // Skill allocation
            short[][] skillArray = new short[4][];
            // Each row holds branch index, skill value and share of stat growth, starting at {i,
            // skills[i], 0}.
            for (int i = 0; i < 4; i++) {
                skillArray[i] = new short[3];
                skillArray[i][0] = 0;
                skillArray[i][1] = 0;
                skillArray[i][2] = 0;
                switch (i) {
                    case 0:
                        skillArray[i][0] = 0;
                        skillArray[i][1] = GameData.player.skills[0];
                        break;
                    case 1:
                        skillArray[i][0] = 1;
                        skillArray[i][1] = GameData.player.skills[1];
                        break;
                    case 2:
                        skillArray[i][0] = 2;
                        skillArray[i][1] = GameData.player.skills[2];
                        break;
                    case 3:
                        skillArray[i][0] = 3;
                        skillArray[i][1] = GameData.player.skills[3];
                        break;
                }
            }
            // After the rows are sorted by column 0, they get shares 6, 4, 3 and 2 in row order.
            GameData.sortByColumn(skillArray, (byte) 0);

            for (int i = 0; i < skillArray.length; i++) {
                switch (i) {
                    case 0:
                        skillArray[i][2] = 6;
                        break;
                    case 1:
                        skillArray[i][2] = 4;
                        break;
                    case 2:
                        skillArray[i][2] = 3;
                        break;
                    case 3:
                        skillArray[i][2] = 2;
                        break;
                }

                // Each branch splits its share at random between its stats. For example, a share
                // of 6 with a draw of 2 adds 2 to tempStats[2] and 4 to tempStats[3].
                switch (skillArray[i][0]) {
                    case 0:
                        int stat2Points = GameData.randomRange(GameCanvas.random, 0, skillArray[i][2]);
                        GameData.player.tempStats[2] += stat2Points;
                        GameData.player.tempStats[3] += skillArray[i][2] - stat2Points;
                        break;
                    case 1:
                        int stat4Points = GameData.randomRange(GameCanvas.random, 0, skillArray[i][2]);
                        GameData.player.tempStats[4] += stat4Points;
                        GameData.player.tempStats[5] += skillArray[i][2] - stat4Points;
                        break;
                    case 2:
                        int stat6Points = GameData.randomRange(GameCanvas.random, 0, skillArray[i][2]);
                        GameData.player.tempStats[6] += stat6Points;
                        GameData.player.tempStats[7] += skillArray[i][2] - stat6Points;
                        break;
                    case 3:
                        int stat8Points = GameData.randomRange(GameCanvas.random, 0, skillArray[i][2]);
                        GameData.player.tempStats[8] += stat8Points;
                        // Branch 3 splits its share three ways: the second draw comes from what is
                        // left after the first, and the remainder goes to tempStats[10].
                        int stat9Points = GameData.randomRange(GameCanvas.random, 0, skillArray[i][2] - stat8Points);
                        GameData.player.tempStats[9] += stat9Points;
                        GameData.player.tempStats[10] += skillArray[i][2] - stat8Points - stat9Points;
                        break;
                }
            }
        }

        // Build result message
        result.append("消耗精力" + costAmount + "点,");
        result.append("获得经验" + totalExp + ".");

        // The challenge reward lines appear only when the flag is true and rewards were pending,
        // the same case that paid them out above.
        if (playerLost && ChallengeMenu.pendingData != null) {
            result.append("获得挑战值" + ChallengeMenu.pendingData[0] + "点,");
            result.append("获得" + ChallengeMenu.pendingData[1] + "张荣誉证明.");
        }

        // The level-up note gives the number of levels gained in this match.
        if (statPoints > 0) {
            result.append("提示:您升了" + statPoints + "级！");
        }

        return result.toString();
    }
}
