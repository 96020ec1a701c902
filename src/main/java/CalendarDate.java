/*
 * Holds one local calendar date as year, month and day, plus the millisecond time of its midnight,
 * and keeps the two in step; it also draws the date with digit strip images. addDays moves by
 * whole days and then calls setDate, which rebuilds timeMillis and reads month and day back from
 * the shared Calendar. getDayOfYear and compareDate work from that state, each with a fresh
 * Calendar. drawDate lays the date out leftward from a right edge.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CalendarDate
{
  public short year;
  public byte month;
  public byte day;
  public Image smallDigits;
  public Image bigDigits;
  public byte smallDigitWidth;
  public byte smallDigitHeight;
  public byte bigDigitWidth;
  public byte bigDigitHeight;
  /**
   * Midnight of the current date in local time, in milliseconds; addDays steps from it and
   * getDayOfYear measures from it.
   */
  public long timeMillis;
  /**
   * Shared with setDate and addDays, and left holding the current date at midnight, which
   * compareDate compares against.
   */
  public Calendar calendar;
  
  public CalendarDate()
  {
    this.year = 2009;
    this.month = 4;
    this.day = 13;
    this.smallDigits = ResourceUtil.loadImage("/gf/datenumber_small.png");
    this.bigDigits = ResourceUtil.loadImage("/gf/datenumber_big.png");
    this.smallDigitWidth = 11;
    this.smallDigitHeight = 12;
    this.bigDigitWidth = 16;
    this.bigDigitHeight = 18;
    this.calendar = Calendar.getInstance();
    // Calendar fields 1, 2, 5 and 11 to 14 are YEAR, MONTH, DAY_OF_MONTH, hour, minute, second and
    // millisecond; MONTH is zero-based, so April, stored as 4, is set as 3.
    this.calendar.set(1, this.year);
    this.calendar.set(2, this.month - 1);
    this.calendar.set(5, this.day);
    this.calendar.set(11, 0);
    this.calendar.set(12, 0);
    this.calendar.set(13, 0);
    this.calendar.set(14, 0);
    this.timeMillis = this.calendar.getTime().getTime();
  }
  
  public final void addDays(int days)
  {
    // Fixed 24-hour steps, read back at noon so that a 23- or 25-hour day across a daylight-saving
    // change still gives the right date; setDate then puts the time back at midnight.
    this.timeMillis += 86400000L * days;
    this.calendar.setTime(new Date(this.timeMillis + 43200000L));
    this.year = (short)this.calendar.get(1);
    this.month = (byte)(this.calendar.get(2) + 1);
    this.day = (byte)this.calendar.get(5);
    // Rebuilds timeMillis at midnight of the new date, dropping the noon offset used for the
    // lookup.
    setDate(this.month, this.day);
  }

  public final void setDate(int month, int day) {
    Calendar cal = calendar;
    
    cal.set(1, year);
    cal.set(2, month - 1);
    cal.set(5, day);
    cal.set(11, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    // The default lenient Calendar rolls an out-of-range day forward, so setDate(4, 31) lands on 1
    // May and month and day are read back as 5 and 1.
    timeMillis = cal.getTime().getTime();
    this.month = (byte)(calendar.get(2) + 1);
    this.day = (byte)calendar.get(5);
  }
  
  /**
   * Counts from 1 January 2009 regardless of year, so 1 January 2009 gives 1 and 13 April 2009
   * gives 103. The span is rounded to whole days, since a daylight-saving change makes it an hour
   * short or long.
   */
  public final short getDayOfYear() {  
    Calendar cal;
    (cal = Calendar.getInstance()).set(1, 2009);
    cal.set(2, 0);
    cal.set(5, 1);
    cal.set(11, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    return (short)((timeMillis - cal.getTime().getTime() + 43200000L) / 86400000L + 1L);
  }
  
  public final int compareDate(int month, int day) {
    Calendar cal;
    (cal = Calendar.getInstance()).set(1, year);
    cal.set(2, month - 1);
    cal.set(5, day);
    cal.set(11, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    // Returns 1 when the given month and day of the current year fall before the stored date, -1
    // when after, and 0 on the same day; with 13 April stored, compareDate(4, 1) gives 1. Both
    // sides sit at midnight, so equal dates compare equal.
    if (cal.before(calendar)) return 1;
    if (cal.after(calendar)) return -1;
    return 0;
  }
  
  public final void drawDate(Graphics graphics, int x, int y) {
    graphics.setColor(16512995);

    // Width of everything left of x: a small glyph, one or two big day digits, another small glyph
    // and one or two small month digits; for 13 April that is 11 + 32 + 11 + 11 = 65.
    int totalWidth = smallDigitWidth + (day > 9 ? bigDigitWidth * 2 : bigDigitWidth) + smallDigitWidth + (month > 9 ? smallDigitWidth * 2 : smallDigitWidth);

    // A circle as tall as the small digits sits just left of a bar that runs 10 pixels past x,
    // giving the backdrop a rounded left end.
    graphics.fillArc(x - totalWidth - 6, y, smallDigitHeight, smallDigitHeight, 0, 360);
    graphics.fillRect(x - totalWidth, y, totalWidth + 10, smallDigitHeight);
    graphics.drawRegion(smallDigits, 121, 0, smallDigitWidth, smallDigitHeight, Sprite.TRANS_NONE, x, y, Graphics.RIGHT | Graphics.TOP);
    // Big digits are drawn 6 pixels higher so the taller day figures overhang the bar.
    ResourceUtil.drawNumber(graphics, day, x - (smallDigitWidth), y - 6, bigDigits, bigDigitWidth, bigDigitHeight, Graphics.RIGHT | Graphics.TOP);
    totalWidth = smallDigitWidth + (day > 9 ? bigDigitWidth * 2 : bigDigitWidth);
    // Drawn immediately left of the day digits, whose width plus the first glyph the recomputed
    // totalWidth now holds.
    graphics.drawRegion(smallDigits, 110, 0, smallDigitWidth, smallDigitHeight, Sprite.TRANS_NONE, x - totalWidth, y, Graphics.RIGHT | Graphics.TOP);
    totalWidth += smallDigitWidth;
    ResourceUtil.drawNumber(graphics, month, x - totalWidth, y, smallDigits, smallDigitWidth, smallDigitHeight, Graphics.RIGHT | Graphics.TOP);
  }
}
