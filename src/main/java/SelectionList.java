/*
 * Shows one frame of AnimationData at the node's x and y, picked by a sequence index and a
 * position within that sequence. Data comes from ResourceCache or, when labels are supplied, from
 * a new AnimationData loaded by name. The compact flag is passed to every load, draw and rectangle
 * call, and it also mirrors getBounds. setIndex, next and setPosition keep position below the
 * current sequence's length. Length, frame-count and rectangle queries return 0 or null while
 * nothing is loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectionList extends SceneNode
{
  public AnimationData data;
  public short index;
  public short position;
  public boolean compact;
  
  public final boolean load(String name)
  {
    this.data = ResourceCache.getEntry(name, this.compact);
    
    return this.data != null;
  }
  
  public final boolean loadAt(String name, int slot)
  {
    this.data = ResourceCache.getEntry(name, this.compact, slot);
    return this.data != null;
  }
  
  public final boolean loadWithLabels(String name, String[] keys, String[] labels, int slot)
  {
    // Without labels the data comes from the cache; otherwise a fresh AnimationData is loaded from
    // the file and its images are built from the key and label pairs.
    if (labels == null) return loadAt(name, slot);
    
    this.data = new AnimationData();
    
    if (this.data.loadFile(name)) {
      this.data.buildImagesNamed(keys, labels, this.compact, slot);
      return true;
    }
    // Cleared on failure so paint and the length queries treat the node as empty rather than half
    // loaded.
    this.data = null;
    return false;
  }
  
  public final int getLength(int sequence) {
    // Callers use this value minus one as the last valid position.
    if ((this.index < 0) || (this.data == null)) return 0;
    return this.data.getPartCount(sequence);
  }
  
  public final int getCurrentLength() {
    if ((this.index < 0) || (this.data == null)) return 0;
    return this.data.getPartCount(this.index);
  }
  
  private int getTotal() {
    if (this.data != null) return this.data.getFrameCount();
    return 0;
  }
  
  private short[] computeRects(int type) {
    if (this.data != null) {
      short[] rects = this.data.getFrameRectsMirrored(index, position, x, y, type, compact);

      return rects;
    }
    return null;
  }

  private short[] computeRectsAt(int frame, int type) {
    if (this.data != null) {
      short[] rects = this.data.getPartRects(frame, this.x, this.y, type, compact);
      
      return rects;
    }
    return null;
  }
  
  public final void setIndex(int newIndex) {
    if (newIndex < 0) return;
    // An index past the last frame is ignored, yet position is still clamped against the sequence
    // the index already holds; clamping is skipped when that sequence is empty.
    if (newIndex <= getTotal() - 1) this.index = (short)(byte)newIndex;
    if (this.position > getLength(this.index) - 1) {
      if (getLength(this.index) - 1 >= 0)
      {
        this.position = (short)(getLength(this.index) - 1);
      }
    }
  }
  
  public final void next(boolean wrap)
  {
    // At the last position, wrap returns to 0; without it the position stays put.
    if (this.position < getLength(this.index) - 1) {
      this.position = (short)(this.position + 1); return;
    }
    if (wrap)
      this.position = 0;
  }
  
  public final void setPosition(int newPosition)
  {
    // Positions past the current sequence's end are ignored rather than clamped.
    if (newPosition <= getLength(this.index) - 1)
      this.position = (short)newPosition;
  }
  
  public final void setPosition(int newX, int newY) {
    this.x = (short)newX;
    this.y = (short)newY;
  }
  
  public final void paint(Graphics graphics)
  {
    if ((!this.visible) || (this.data == null)) return;
    
    this.data.draw(graphics, this.index, this.position, this.x, this.y, this.compact);
  }
  
  public final short[] getBounds()
  {
    // data is used without a null check, so a list must be loaded before its bounds are asked for.
    if (!this.compact)
      return this.data.computeBounds();
    // mirror the box horizontally around the origin
    short[] bounds = this.data.computeBounds();
    // With bounds x 5 and width 10 the box spanned 5 to 15; the result starts at -15 and keeps
    // width 10, so it spans -15 to -5.
    return new short[] { (short)-(bounds[0] + bounds[2]), bounds[1], bounds[2], bounds[3] };
  }
  
  public final void paintLate(Graphics graphics) {
    graphics.setColor(16711680);
    // Rectangles come packed four shorts apiece as x, y, width and height, and are outlined for
    // frame 0 with type 0.
    short[] rects = getRectsAt(0, 0);
    for (int i = 0; (rects != null) && (i < rects.length); i += 4)
    {
      graphics.drawRect(rects[i], rects[(i + 1)], rects[(i + 2)], rects[(i + 3)]);
    }
  }
  
  public final short[] getFrameRect(int type)
  {
    return computeRects(type);
  }
  
  public final short[] getRectsAt(int frame, int type)
  {
    return computeRectsAt(frame, type);
  }
}
