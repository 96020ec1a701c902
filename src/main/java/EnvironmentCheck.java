public final class EnvironmentCheck
{
  /**
   * Always passes when needCopyRight is off. Otherwise it fails on either a total heap of exactly
   * 8000000 bytes or any loadable listed class.
   */
  public static boolean isValid()
  {
    if (!GameConfig.needCopyRight) {
      return true;
    }
    boolean valid = true;
    
    // a heap of exactly 8000000 bytes is treated as an invalid environment
    long l;
    if ((l = Runtime.getRuntime().totalMemory()) == 8000000L) {
      valid = false;
    }
    if (!noCrackClassPresent()) {
      valid = false;
    }
    return valid;
  }
  
  // true when none of the configured classes can be loaded
  private static boolean noCrackClassPresent()
  {
    int i = 0;
    // Stops at the first class that loads; a null or empty list counts as none present.
    for (int j = 0; (GameConfig.crackClasses != null) && (j < GameConfig.crackClasses.length); j++) {
      try
      {
        Class.forName(GameConfig.crackClasses[j]);
        i = 1;
        break;
      }
      catch (ClassNotFoundException e) {}
    }
    if (i == 0) {
      return true;
    }
    return false;
  }
}
