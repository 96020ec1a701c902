/*
 * Entry point of the application. The constructor opens the resource pack, loads the config,
 * adjusts the font height for some models, chooses the SiteConfig source, applies the screen size,
 * picks the first screen, loads the game data tables and starts the canvas. Screen changes stop
 * and release the static music player if set, drop the old screens, clear the cache unless
 * notClearRes is set, collect garbage and pause before building the next screen and setting
 * GameCanvas.screenState. playMusic records the last track so startApp can replay it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
	public static Display disp;
	public GameCanvas gameCanvas;
	public static Main self;
	/**
	 * Only sets the state to SCREEN_LOGO; no screen object is created.
	 */
	public void showSoundSet(){
		// 声音设置界面
		GameCanvas.screenState = GameCanvas.SCREEN_LOGO;
	}
	public void showLogo(){
		gameCanvas.mainMenu = new SplashScreen();
		// Logo界面
		GameCanvas.screenState = GameCanvas.SCREEN_MENU;
	}
	public void showCover(){
		// Stop comes before release, and the field is nulled so later transitions skip it.
		if(music != null){
			music.stop();
			music.release();
			music = null;
		}
		gameCanvas.battleScene = null;
		gameCanvas.mainMenu = null;
		// Unless notClearRes is set, the cache is emptied; garbage is collected and the thread
		// waits 200 ms before the title screen is allocated.
		if(!GameConfig.notClearRes)ResourceCache.clear();
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// showCover starts the screen's loader, while returnCover calls showMenu and restarts the
		// title music looping at volume 100.
		gameCanvas.optionMenu	= new TitleScreen();
		gameCanvas.optionMenu.startLoader();
		// 菜单界面
		GameCanvas.screenState = GameCanvas.SCREEN_OPTION;
	}
	public void returnCover(){
		if(music != null){
			music.stop();
			music.release();
			music = null;
		}
		gameCanvas.battleScene = null;
		gameCanvas.mainMenu = null;
		if(!GameConfig.notClearRes)ResourceCache.clear();
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gameCanvas.optionMenu	= new TitleScreen();
		gameCanvas.optionMenu.showMenu();
		// 菜单界面
		GameCanvas.screenState = GameCanvas.SCREEN_OPTION;
		self.playMusic("/music/slamstart.mid", -1, 100);
	}
	public void newGame(){
		if(music != null){
			music.stop();
			music.release();
			music = null;
		}
		gameCanvas.optionMenu	= null;
		if(!GameConfig.notClearRes)ResourceCache.clear();
		System.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A scene is built only when EnvironmentCheck.isValid() is true; otherwise the state
		// becomes 0.
		if(EnvironmentCheck.isValid()){
			gameCanvas.battleScene = new GameScene();
			gameCanvas.battleScene.beginLoading();
			// 游戏场景
			GameCanvas.screenState = 4;
		}else{
			GameCanvas.screenState = 0;
		}
	}
	
	public void continueGame(int slot){
		if(music != null){
			music.stop();
			music.release();
			music = null;
		}
		gameCanvas.optionMenu	= null;
		// The scene is created and the game data and slot are loaded before beginLoading, so
		// loading runs on the restored save; the cache is not cleared on this path.
		gameCanvas.battleScene = new GameScene();
		GameData.loadGameData();
		SaveManager.loadSlot(slot);
		gameCanvas.battleScene.beginLoading();
		// 游戏场景
		GameCanvas.screenState = GameCanvas.SCREEN_GAME;
	}
	public static MidiPlayer music;
	public Main() {
		self = this;
		disp = Display.getDisplay(this);
		// Whether the pack opened decides the SiteConfig source below.
		boolean isUsePack = ResourceLoader.open("/00");
		gameCanvas=new GameCanvas();
		// Must run before the model checks, which read GameConfig.model.
		GameConfig.load();
		if (GameConfig.model.equals("L7") || GameConfig.model.equals("E398") || GameConfig.model.equals("L6") || GameConfig.model.equals("K1") || GameConfig.model.equals("V600")) {
			ResourceUtil.fontHeight += 3;
		}
		if (GameConfig.model.equals("P318")) {
			ResourceUtil.fontHeight += 3;
		}
		// With the pack, "/01" is used; without it, the listed models use "/01" unless allowDebug
		// is set, and otherwise smsPath or "/sms.txt" is used.
		if(isUsePack){
			SiteConfig.load("/01");
		}else{
			if(GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("E398") || GameConfig.model.equals("E62") || GameConfig.model.equals("X800")){
				if(!GameConfig.allowDebug){
					SiteConfig.load("/01");
				}else{
					if(GameConfig.smsPath != null){
						SiteConfig.load(GameConfig.smsPath);
					}else{
						SiteConfig.load("/sms.txt");
					}
				}
			}else{
				if(GameConfig.smsPath != null){
					SiteConfig.load(GameConfig.smsPath);
				}else{
					SiteConfig.load("/sms.txt");
				}
			}
			
		}
		// Zero or negative entries keep the canvas's own sizes.
		if(GameConfig.screenSize != null){
			if(GameConfig.screenSize[0] > 0){
				gameCanvas.screenWidth = GameConfig.screenSize[0];
			}
			if(GameConfig.screenSize[1] > 0){
				gameCanvas.screenHeight = GameConfig.screenSize[1];
			}
		}
		if(GameConfig.allowMusic){
			showSoundSet();
		}else{
			showLogo();
		}
		// All data tables load before the canvas starts.
		GameData.loadScene();
		GameData.loadRoles();
		GameData.loadSkills();
		GameData.loadPlayer();
		GameData.loadEquips();
		GameData.loadItems();
		GameData.loadEquipShop();
		gameCanvas.start();
		disp.setCurrent(gameCanvas);
	}
	public static byte noAttackFrame = 30;
	public void startApp() throws MIDletStateChangeException {
		if (gameCanvas!=null){
			gameCanvas.paused = false;
			// The canvas was made current in the constructor and stays so; setting it again
			// queues a hideNotify on it after its showNotify, which pauses the loop.
			// Resuming replays the last track from its start, except on the two listed models.
			// Before any track has played, midiPath is null and playMusic does nothing.
			if(!GameConfig.model.equals("N7370") && !GameConfig.model.equals("E680")){
				playMusic(midiPath, midiLoops, midiVolume);
			}
			// Held key state is dropped on resume.
			GameCanvas.instance.heldKeys = null; 
		}
	}
	
	public void pauseApp() {
		if (gameCanvas!=null)
			gameCanvas.paused = true;
	}
	
	/**
	 * Stops the canvas, waits 200 ms, then reports the MIDlet destroyed.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if(gameCanvas!=null){
			gameCanvas.stop();
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		notifyDestroyed();
	}
	/**
	 * Stops the canvas and waits 2 s but, unlike destroyApp, does not call notifyDestroyed.
	 */
	public void stopThread(){
		if(gameCanvas!=null){
			gameCanvas.stop();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public MidiPlayer midi;
	/**
	 * Last track passed to playMusic, replayed by startApp; loops is stored as a byte, so -1 is
	 * kept.
	 */
	public String midiPath;
	public byte midiLoops;
	public byte midiVolume;
	/**
	@param path : MIDI文件路径
	@param loops: 循环次数
	-1 为无限循环播放
	@param volume : 音量 从 0 到 100 */
	public void playMusic(String path, int loops, int volume){
		// Needs both music flags and a path; one player object is reused, so the previous track is
		// stopped and released first.
		if(GameConfig.allowMusic && GameConfig.playMusic && path != null){
			if(midi == null){
				midi = new MidiPlayer();
			}else{
				midi.stop();
				midi.release();
			}
			midi.loadMidi(path);
			midi.setLoopCount(loops);
			midi.setVolume(volume);
			midi.start();
			midiPath = path;
			midiLoops = (byte) loops;
			midiVolume = (byte) volume;
		}
	}
	public void stopMusic(){
		if(midi != null){
			midi.stop();
			midi.release();
			midi = null;
		}
	}
	/**
	 * Resumes the current player without reloading; pauseMusic stops it without releasing, so this
	 * can resume it.
	 */
	public void playMusic(){
		if(midi != null){
			midi.start();
		}
	}
	public void pauseMusic(){
		if(midi != null){
			midi.stop();
		}
	}
}
