/**
 * Holds process-wide settings as static fields that load() fills from two text resources: a
 * key/value config file and a key-binding file, both parsed through ResourceUtil lookups on the
 * whole file text. Until load runs, the fields keep their declared defaults. Some fields keep
 * those defaults afterwards too, because load only overwrites them on a positive or nonzero value:
 * fps, the KeyCodes bindings and the digit rows. load also derives screenType from the configured
 * screenSize and sets specialModel from the model name, so readers should wait until load has run.
 * Key bindings are written into KeyCodes' static fields, so loading also changes the input
 * mapping.
 */
public final class GameConfig
{
  public static boolean cutMapImg;
  public static boolean cutSpLibImg;
  public static boolean cutImg;
  public static boolean allowMusic;
  public static boolean playMusic = false;
  public static boolean notUseMusicClose;
  public static boolean allowDebug;
  public static boolean debug;
  public static String model;
  /**
   * detectScreenType reads indexes 0 and 1 as width and height, so a non-null value needs at least
   * two entries.
   */
  public static short[] screenSize;
  /**
   * Code picked by detectScreenType from the exact screen size; a size outside its table leaves
   * the previous value, initially 0.
   */
  public static byte screenType = 0;
  public static String smsPath;
  public static boolean useTouchScreen = false;
  /**
   * Default of 30 is replaced only when the config gives a positive value.
   */
  public static byte fps = 30;
  public static byte cacheMapGroup;
  public static byte cacheAvGroup;
  public static String[] rmsNames;
  public static byte defaultOption = 8;
  public static boolean needCopyRight;
  /**
   * EnvironmentCheck counts the environment as invalid when any of these names loads with
   * Class.forName; null means no names are checked.
   */
  public static String[] crackClasses;
  /**
   * load only ever sets this to true, on an exact match with its fixed list of model names.
   */
  public static boolean specialModel;
  public static boolean flagL;
  public static boolean notClearRes = false;
  public static boolean cacheTxt = false;
  public static byte cacheTxtGroup;
  public static boolean cacheMap = false;
  public static boolean cacheAv = false;
  public static boolean limitFrameRate;
  
  static
  {
    // package names and their archive paths; not stored anywhere
    String[] packNames = { "map", "bin", "gf", "av" };
    String[] packPaths = { 
	  "/map/map.pak", 
	  "/bin/bin.pak", 
	  "/gf/gf.pak", 
	  "/av/av.pak" };
  }
  
  public static void load()
  {
    // Every config lookup below parses this same text, so each key is searched in the whole file.
    String config = ResourceUtil.readTextFile("/bin/config.txt");
    
    cutMapImg = ResourceUtil.getConfigBool(config, "cutMapImg");
    cutSpLibImg = ResourceUtil.getConfigBool(config, "cutSpLibImg");
    cutImg = ResourceUtil.getConfigBool(config, "cutImg");
    
    allowMusic = ResourceUtil.getConfigBool(config, "allowMusic");
    playMusic = ResourceUtil.getConfigBool(config, "playMusic");
    
    ResourceUtil.getConfigByte(config, "musicVolumn");
    
    notUseMusicClose = ResourceUtil.getConfigBool(config, "notUseMusicClose");
    
    ResourceUtil.getConfigBool(config, "useTouchScreen");
    
    allowDebug = ResourceUtil.getConfigBool(config, "alowDebug");
    debug = ResourceUtil.getConfigBool(config, "debug");
    
    model = ResourceUtil.getConfigValue(config, "model");
    screenSize = ResourceUtil.getConfigShorts(config, "screenSize");
    // Must run after screenSize is assigned, because it reads only that field.
    detectScreenType();
    
    ResourceUtil.getConfigByte(config, "rmsCount");
    rmsNames = ResourceUtil.getConfigStrings(config, "rmsName");
    
    ResourceUtil.getConfigValue(config, "modelNo");
    
    // When false, EnvironmentCheck.isValid returns true at once and skips its memory and class
    // checks.
    needCopyRight = ResourceUtil.getConfigBool(config, "needCopyRight");
    
    crackClasses = ResourceUtil.getConfigStrings(config, "crack");
    
    smsPath = ResourceUtil.getConfigValue(config, "smsPath");
    
    byte configFps = ResourceUtil.getConfigByte(config, "fps");
    
    // A zero or negative byte leaves the previous fps value in place.
    if (configFps > 0) {
      fps = configFps;
    }
    notClearRes = ResourceUtil.getConfigBool(config, "notClearRes");
    
    cacheTxt = ResourceUtil.getConfigBool(config, "cacheTxt");
    cacheTxtGroup = ResourceUtil.getConfigByte(config, "cacheTxtGroup");
    
    cacheMap = ResourceUtil.getConfigBool(config, "cacheMap");
    cacheMapGroup = ResourceUtil.getConfigByte(config, "cacheMapGroup");
    
    cacheAv = ResourceUtil.getConfigBool(config, "cacheAv");
    cacheAvGroup = ResourceUtil.getConfigByte(config, "cacheAvGroup");
    // The null check comes first so that equals is never called on a missing model.
    if ((model != null) && (
      (model.equals("L6")) || (model.equals("L7")) || (model.equals("E2")) || (model.equals("V8")) || (model.equals("K1")) || (model.equals("E398")) || (model.equals("V600")))) {
      specialModel = true;
    }
    // The playMusic value read from the config is replaced here, so it always ends equal to
    // allowMusic.
    if (allowMusic)
    {
      playMusic = true;
    }
    else
    {
      playMusic = false;
    }
    // Each lookup below replaces its KeyCodes default only when the result is nonzero, so a 0 in
    // the file means keep the default.
    String keyConfig = ResourceUtil.readTextFile("/bin/keyset.txt");
    byte[][] digitRows;
    
    byte keyCode = ResourceUtil.getConfigByte(keyConfig, "上");
    if (keyCode != 0) {
      KeyCodes.KEY_UP = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "下");
    if (keyCode != 0) {
      KeyCodes.KEY_DOWN = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "左");
    if (keyCode != 0) {
      KeyCodes.KEY_LEFT = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "右");
    if (keyCode != 0) {
      KeyCodes.KEY_RIGHT = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "确定");
    if (keyCode != 0) {
      KeyCodes.KEY_FIRE = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "左软");
    if (keyCode != 0) {
      KeyCodes.KEY_SELECT = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "右软");
    if (keyCode != 0) {
      KeyCodes.KEY_BACK = keyCode;
    }
    // Rows lie between the "number:" and "end" markers and are split on "="; row i replaces
    // DIGIT_CHARS[i] only when it is non-null, and the file must not give more rows than
    // DIGIT_CHARS holds.
    digitRows = ResourceUtil.readByteRows(keyConfig, "number:", "end", "=");
    for (int i = 0; (digitRows != null) && (i < digitRows.length); i++) {
      if (digitRows[i] != null) {
        KeyCodes.DIGIT_CHARS[i] = digitRows[i];
      }
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "星号");
    if (keyCode != 0) {
      KeyCodes.KEY_STAR = keyCode;
    }
    keyCode = ResourceUtil.getConfigByte(keyConfig, "井号");
    if (keyCode != 0) {
      KeyCodes.KEY_HASH = keyCode;
    }
  }
  
  /**
   * Maps exact width/height pairs to codes 0 to 9, for example 176x208 gives 4 and 128x128 gives
   * 9; a null size gives 0, and a pair not listed leaves screenType unchanged.
   */
  private static void detectScreenType()
  {
    if (screenSize == null) {
      screenType = 0;
    } else if ((screenSize[0] == 240) && (screenSize[1] == 320)) {
      screenType = 0;
    } else if ((screenSize[0] == 320) && (screenSize[1] == 240)) {
      screenType = 1;
    } else if ((screenSize[0] == 208) && (screenSize[1] == 208)) {
      screenType = 2;
    } else if ((screenSize[0] == 176) && (screenSize[1] == 220)) {
      screenType = 3;
    } else if ((screenSize[0] == 176) && (screenSize[1] == 208)) {
      screenType = 4;
    } else if ((screenSize[0] == 176) && (screenSize[1] == 205)) {
      screenType = 5;
    } else if ((screenSize[0] == 176) && (screenSize[1] == 204)) {
      screenType = 6;
    } else if ((screenSize[0] == 128) && (screenSize[1] == 160)) {
      screenType = 7;
    } else if ((screenSize[0] == 128) && (screenSize[1] == 149)) {
      screenType = 8;
    } else if ((screenSize[0] == 128) && (screenSize[1] == 128)) {
      screenType = 9;
    } 
  }
}
