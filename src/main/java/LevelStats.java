/**
 * Holds one character's stats, with a level capped at 5. tryLevelUp spends experience for at most
 * one level per call; the cost at level b is b*(b+1)*(b+2)+20, for example 26 at level 1 and 80 at
 * level 3. Any leftover experience is kept, and each level gained raises power by a tenth, rounded
 * down, so 47 becomes 51.
 */
public final class LevelStats
{
  public String title;
  public String name;
  public byte kind;
  public byte rank;
  public short maxHp;
  public short power;   //武力
  public short defense;
  public short attack;
  public short speed;
  public short experience;   //经验
public   byte level;
  public byte[] skills;
  
  public final boolean isMaxLevel()
  {
    if (this.level >= 5) {
      return true;
    }
    return false;
  }
  
  public final boolean tryLevelUp()
  {
    boolean leveledUp = false;
    
    if (this.level < 5)
    {
      byte b = this.level;
      
      // experience needed for the next level
      int i = b * (b + 1) * (b + 2) + 20;
      if (this.experience >= i)
      {
        leveledUp = true;
        
        this.experience = ((short)(this.experience - i));
        
        this.level = ((byte)(this.level + 1));
        
        increaseGrowth();
      }
    }
    return leveledUp;
  }
  
  private void increaseGrowth()
  {
    this.power = ((short)(this.power + this.power * 10 / 100));
  }
}
