/*
 * Draws either a static Image or a SelectionList animation, chosen by mode. The path constructor
 * picks by file extension: .png and .gf load an image through ResourceCache and can mirror it,
 * while .av builds and loads an animation with compact set from the mirrored flag. draw anchors an
 * image at its bottom centre on (x,y), and for an animation moves it to (x,y) before painting it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  public static byte IMAGE_MODE = 0;
  public static byte ANIM_MODE = 1;
  public byte mode;
  public Image image;
  public SelectionList animation;
  
  public Sprite(Image image)
  {
    this.mode = IMAGE_MODE;
    
    this.image = image;
    short[] bounds;
    if (this.image != null)
      bounds = new short[] { 0, 0, (short)this.image.getWidth(), (short)this.image.getHeight() };
  }
  
  public Sprite(SelectionList animation)
  {
    this.mode = ANIM_MODE;
    
    this.animation = animation;
    this.animation.getBounds();
  }
  
  public Sprite(String path, boolean mirrored)
  {
    // A path ending in none of .png, .gf or .av leaves mode at IMAGE_MODE with a null image, so
    // draw paints nothing.
    if ((!path.endsWith(".png")) && (!path.endsWith(".gf")))
    {
      SelectionList loaded;
      
      if (path.endsWith(".av"))
      {
        loaded = new SelectionList();
        
        loaded.compact = mirrored;
        
        loaded.loadAt(path, 1);
        
        this.mode = ANIM_MODE;
        this.animation = loaded;
        
        this.animation.getBounds();
      }
    }
    else
    {
      this.mode = IMAGE_MODE;
      
      Image loadedImage;
      
      // When the image cannot be got, image stays null and draw skips it.
      if ((loadedImage = ResourceCache.getImage(path, 1)) != null)
      {
        // transform 2 mirrors the image horizontally
        if (mirrored) {
          this.image = Image.createImage(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), 2);
        } else {
          this.image = loadedImage;
        }
        
        short[] bounds = new short[] { 0, 0, (short)this.image.getWidth(), (short)this.image.getHeight() };
      }
    }
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    if (this.mode == IMAGE_MODE)
    {
      if (this.image != null) {
        g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
      }
    }
    else if ((this.mode == ANIM_MODE) && 
      (this.animation != null))
    {
      // This moves the animation object itself, so a SelectionList shared by several sprites ends
      // up at the last position drawn.
      this.animation.setPosition(x, y);
      this.animation.paint(g);
    }
  }
}
