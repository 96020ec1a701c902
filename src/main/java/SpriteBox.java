/*
 * Pairs something drawable with optional box rectangles. Type 0 holds an image with an anchor, and
 * type 1 holds a SelectionList animation. The boxes are stored as flat x,y,w,h quadruples relative
 * to the drawing point, and bounds gives the drawable's extent relative to that same point. draw
 * paints the image or animation, drawBoxes outlines the boxes in red, and translatedBoxes returns
 * the boxes shifted to a given point. An animation with no fixed boxes takes its rectangles from
 * the current frame of its data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBox
{
  private Image image;
  private SelectionList animation;
  /**
   * Given as {x, y, w, h}; for example a 20x30 image with anchor 0 gives {-10, -30, 20, 30}, while
   * other anchors or a null image leave it null.
   */
  public short[] bounds;
  /**
   * Its length must be a multiple of 4, because each loop steps by 4 and reads up to i+3.
   */
  private short[] boxes;
  /**
   * 0 means bottom centre and 1 bottom left; with any other value draw shows nothing.
   */
  private byte anchor;
  private byte type = 0;
  
  public SpriteBox(Image image, short[] boxes, int anchor)
  {
    this.image = image;
    this.anchor = ((byte)anchor);
    this.boxes = boxes;
    if ((this.anchor == 0) && (this.image != null))
    {
      this.bounds = new short[] { (short)(-this.image.getWidth() / 2), (short)-this.image.getHeight(), (short)this.image.getWidth(), (short)this.image.getHeight() };
    }
    else if ((this.anchor == 1) && (this.image != null))
    {
      this.bounds = new short[] { 0, (short)-this.image.getHeight(), (short)this.image.getWidth(), (short)this.image.getHeight() };
    }
  }
  
  public SpriteBox(SelectionList animation, short[] boxes)
  {
    this.type = 1;
    this.animation = animation;
    if (this.animation != null) {
      this.bounds = this.animation.data.computeBounds();
    }
    this.boxes = boxes;
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    switch (this.type)
    {
    case 0: 
      if (this.image != null)
      {
        if (this.anchor == 0) {
          g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (this.anchor == 1) {
          g.drawImage(this.image, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
      }
      break;
    case 1: 
      if (this.animation != null)
      {
        this.animation.x = ((short)x);
        this.animation.y = ((short)y);
        this.animation.paint(g);
      }
      break;
    }
  }
  
  public final void drawBoxes(Graphics g, int x, int y)
  {
    // Red, 0xFF0000.
    g.setColor(16711680);
    switch (this.type)
    {
    case 0: 
      for (int i = 0; (this.boxes != null) && (i < this.boxes.length); i += 4) {
        g.drawRect(x + this.boxes[i], y + this.boxes[(i + 1)], this.boxes[(i + 2)], this.boxes[(i + 3)]);
      }
      break;
    case 1: 
      // Fixed boxes take precedence for animations, and the return skips paintLate.
      if (this.boxes != null)
      {
        for (int i = 0; (this.boxes != null) && (i < this.boxes.length); i += 4) {
          g.drawRect(x + this.boxes[i], y + this.boxes[(i + 1)], this.boxes[(i + 2)], this.boxes[(i + 3)]);
        }
        return;
      }
      if (this.animation != null)
      {
        this.animation.x = ((short)x);
        this.animation.y = ((short)y);
        
        this.animation.paintLate(g);
      }
      break;
    }
  }
  
  /**
   * Works on a copy, so the stored boxes never change; only x and y move, for example box {2, -10,
   * 4, 5} at (100, 50) becomes {102, 40, 4, 5}; mode is used only for an animation's frame
   * rectangles.
   */
  public final short[] translatedBoxes(int x, int y, int mode)
  {
    short[] translated = null;
    switch (this.type)
    {
    case 0: 
      if (this.image != null)
      {
        if (this.boxes != null)
        {
          translated = new short[this.boxes.length];
          
          System.arraycopy(this.boxes, 0, translated, 0, this.boxes.length);
          for (int i = 0; i < translated.length; i += 4)
          {
            translated[i] = ((short)(translated[i] + x));
            translated[(i + 1)] = ((short)(translated[(i + 1)] + y));
          }
        }
        return translated;
      }
      // A type 0 sprite without an image returns null even when boxes exist.
      return null;
    case 1: 
      if (this.boxes != null)
      {
        translated = new short[this.boxes.length];
        
        System.arraycopy(this.boxes, 0, translated, 0, this.boxes.length);
        for (int i = 0; i < translated.length; i += 4)
        {
          translated[i] = ((short)(translated[i] + x));
          translated[(i + 1)] = ((short)(translated[(i + 1)] + y));
        }
        return translated;
      }
      if (this.animation != null) {
        // The rectangles come from the animation's current index and frame position, so they
        // follow startAnimation.
        return this.animation.data.getFrameRects(this.animation.index, this.animation.position, x, y, mode);
      }
      return null;
    default:
      return null;
    }
  }
  
  /**
   * Advances one frame with wrapping; type 0 and null animations are left unchanged.
   */
  public final void startAnimation()
  {
    if ((this.type == 1) && (this.animation != null)) {
      this.animation.next(true);
    }
  }
}
