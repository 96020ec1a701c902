/*
 * Keeps a scrollable list of NamedValue entries that is clipped to a rectangle, laid out in
 * columns, and has a movable selection. Entries arrive through addItem and addStackedItem: mode 0
 * always appends, and mode 1 merges entries that share an id by adding up their counts. The
 * navigation methods only move selected. paint then shifts scrollRow so the selected row is on
 * screen, draws the visible rows inside the rectangle given by setPosition and setSize, and
 * restores the caller's clip afterwards. getSelectedId reports the selected entry's level field as
 * its id.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemMenu
{
  /**
   * Only 0 and 1 are handled; with any other value addStackedItem adds nothing.
   */
  public byte mode;
  /**
   * Null while empty; every new entry copies the array into one that is a single slot longer.
   */
  public NamedValue[] items;
  private short clipX;
  private short clipY;
  private short clipW;
  private short clipH;
  /**
   * Index into items; clear does not reset it.
   */
  public short selected = 0;
  /**
   * Private and assigned only here, so the layout is always one column, and pageUp and pageDown
   * step one entry at a time.
   */
  private byte columns = 1;
  private short cellWidth;
  /**
   * Vertical spacing in paint, while the count of visible rows comes from the current
   * ResourceUtil.fontHeight.
   */
  private short rowHeight = ResourceUtil.fontHeight;
  /**
   * These 0xRRGGBB colours go in pairs to drawOutlinedString: the first pair for unselected
   * entries, the second for the selected one.
   */
  private int itemColor = 13421772;
  private int itemTextColor = 6908265;
  private int selectedColor = 16762411;
  private int selectedTextColor = 13000967;
  /**
   * When true, every entry shows its count after two spaces; otherwise " x count" appears only
   * when the count is above 1.
   */
  public boolean showCount;
  
  public final void setPosition(int x, int y)
  {
    this.clipX = ((short)x);
    this.clipY = ((short)y);
  }
  
  public final void setSize(int width, int height)
  {
    this.clipW = ((short)width);
    this.clipH = ((short)height);
  }
  
  /**
   * Returns 0 when the selection is out of range or the list is empty, which cannot be told apart
   * from an entry whose id is 0.
   */
  public final short getSelectedId()
  {
    if ((this.selected >= 0) && (this.items != null) && (this.selected < this.items.length)) {
      return this.items[this.selected].level;
    }
    return 0;
  }
  
  public final int getItemCount()
  {
    if (this.items != null) {
      return this.items.length;
    }
    return 0;
  }
  
  public final void addItem(String text, int id)
  {
    addStackedItem(text, id, 1);
  }
  
  /**
   * In mode 1, adding id 5 with count 2 while an id 5 entry with count 3 exists leaves a single id
   * 5 entry with count 5 and no new slot.
   */
  public final void addStackedItem(String text, int id, int count)
  {
    NamedValue[] grown;
    if (this.mode == 0)
    {
      if (this.items == null)
      {
        this.items = new NamedValue[1];
      }
      else
      {
        grown = new NamedValue[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        this.items = grown;
      }
      // The last slot is the one just allocated, whether from the new one-element array or the
      // grown copy.
      this.items[(this.items.length - 1)] = new NamedValue(text, id, count);
    }
    else if (this.mode == 1)
    {
      if (this.items == null)
      {
        this.items = new NamedValue[1];
      }
      else
      {
        // an existing entry with the same id only has its count raised
        for (int m = 0; m < this.items.length; m++) {
          // Matching is on level, the same field getSelectedId returns as the id; the first match
          // wins.
          if (this.items[m].level == id)
          {
            this.items[m].count += count;
            return;
          }
        }
        grown = new NamedValue[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        this.items = grown;
      }
      this.items[(this.items.length - 1)] = new NamedValue(text, id, count);
    }
  }
  
  /**
   * Stops at the last entry unless wrap is set, in which case it returns to 0; an empty list is
   * left alone.
   */
  private void moveDown(boolean wrap)
  {
    if (this.items != null) {
      if (this.selected < this.items.length - 1)
        this.selected++;
      else if (wrap) {
        this.selected =0;
      }
    }
  }
  
  private void moveUp(boolean wrap)
  {
    if (this.items != null) {
      if (this.selected>0)
        this.selected--;
      else if (wrap) {
        this.selected = (short)(this.items.length - 1);
      }
    }
  }
  
  public final void previous(boolean wrap)
  {
    moveUp(wrap);
  }
  
  public final void next(boolean wrap)
  {
    moveDown(wrap);
  }
  
  /**
   * Steps back one row, or a single entry when already in the first row; at 0 it wraps to the last
   * entry only if wrap is set.
   */
  public final void pageUp(boolean wrap)
  {
    if (this.items != null) {
      if (this.selected >= this.columns) {
        this.selected -= this.columns;
      } else 
        if (this.selected>0)
          this.selected--;
      else if (wrap) {
        this.selected = (short)(this.items.length - 1);
      }
    }
  }
  
  /**
   * Steps forward one row, or a single entry when no full row lies ahead; at the last entry it
   * wraps to 0 only if wrap is set.
   */
  public final void pageDown(boolean wrap)
  {
    if (this.items != null) {
      if (this.selected < this.items.length - this.columns) {
    	  this.selected += this.columns;
      } else 
        if (this.selected+ 1 <= this.items.length - 1)
        	this.selected++;
      else if (wrap) {
        this.selected =0;
      }
    }
  }
  
  /**
   * First visible row; only paint changes it, keeping the selection in view.
   */
  public int scrollRow;
  
  public final void paint(Graphics g)
  {
    int oldClipX = g.getClipX();
    int oldClipY  = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();
    
    g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
    if (this.items != null)
    {
      // Number of whole rows that fit, for example clipH 100 with fontHeight 16 gives 6.
      int i = this.clipH / ResourceUtil.fontHeight;
      // Keeps the selected row within scrollRow to scrollRow+i-1; for example with i = 6, selected
      // 8 and scrollRow 0, the second check sets scrollRow to 3.
      if (this.selected / this.columns < this.scrollRow) {
        this.scrollRow = (this.selected / this.columns);
      }
      if (this.selected / this.columns > this.scrollRow + i - 1) {
        this.scrollRow = (short)(this.selected / this.columns - i + 1);
      }
      // Starts at the first cell of scrollRow and stops after i rows or at the end of items.
      for (int k = this.scrollRow * this.columns; 
          (k < this.items.length) && (k < this.scrollRow * this.columns + i * this.columns); k++) {
        if (this.selected == k) {
          if (this.showCount) {
            // On screen types 7, 8 and 9 the selected entry is drawn with drawWrappedTextScroll
            // across clipW-10 rather than as an outlined string.
            if ((GameConfig.screenType == 9) || (GameConfig.screenType == 8) || (GameConfig.screenType == 7))
            {
              ResourceUtil.drawWrappedTextScroll(g, this.items[k].text + "  " + this.items[k].count, null, this.selectedColor, this.clipX + 5, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.clipW - 10, ResourceUtil.fontHeight, 1, 40);
            }
            else
            {
              ResourceUtil.drawOutlinedString(g, this.items[k].text + "  " + this.items[k].count, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.selectedColor, this.selectedTextColor, Graphics.LEFT | Graphics.TOP);
            }
          }
          else if (this.items[k].count > 1)
          {
            if ((GameConfig.screenType == 9) || (GameConfig.screenType == 8) || (GameConfig.screenType == 7))
            {
              ResourceUtil.drawWrappedTextScroll(g, this.items[k].text + " x " + this.items[k].count, null, this.selectedColor, this.clipX + 5, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.clipW - 10, ResourceUtil.fontHeight, 1, 40);
            }
            else
            {
              ResourceUtil.drawOutlinedString(g, this.items[k].text + " x " + this.items[k].count, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.selectedColor, this.selectedTextColor, Graphics.LEFT | Graphics.TOP);
            }
          }
          else if ((GameConfig.screenType == 9) || (GameConfig.screenType == 8) || (GameConfig.screenType == 7))
          {
            ResourceUtil.drawWrappedTextScroll(g, this.items[k].text, null, this.selectedColor, this.clipX + 5, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.clipW - 10, ResourceUtil.fontHeight, 1, 40);
          }
          else
          {
            ResourceUtil.drawOutlinedString(g, this.items[k].text, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.selectedColor, this.selectedTextColor, Graphics.LEFT | Graphics.TOP);
          }
        }
        else
        {
          g.setColor(this.itemColor);
          if (this.showCount)
          {
            ResourceUtil.drawOutlinedString(g, this.items[k].text + "  " + this.items[k].count, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.itemColor, this.itemTextColor, Graphics.LEFT | Graphics.TOP);

          }
          else if (this.items[k].count > 1)
          {
            ResourceUtil.drawOutlinedString(g, this.items[k].text + " x " + this.items[k].count, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.itemColor, this.itemTextColor, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            ResourceUtil.drawOutlinedString(g, this.items[k].text, this.clipX + 2 + this.cellWidth * (k % this.columns) + 3, this.clipY + (k / this.columns - this.scrollRow) * this.rowHeight, this.itemColor, this.itemTextColor, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
      // Total row count rounded up, for example 7 items in 2 columns gives 4.
      int j = this.items.length / this.columns + (this.items.length % this.columns == 0 ? 0 : 1);
      // The slider appears only when rows overflow, so j-i is positive and the division cannot be
      // by zero; the arguments are the visible share and the scroll offset as percentages.
      if (i < j) {
        ResourceUtil.drawSlider(g, this.clipX + this.clipW - 5, this.clipY, this.clipH, 16777215, 3355443, i * 100 / j, this.scrollRow * 100 / (j - i), 1);
      }
    }
    // Puts back the clip that was saved on entry, so callers' later drawing is not limited to the
    // menu area.
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
  
  /**
   * Leaves selected and scrollRow as they are.
   */
  public final void clear()
  {
    this.items = null;
  }
}
