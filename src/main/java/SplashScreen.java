/*
 * Shows the logo files from SiteConfig one after another, each for the matching durations entry in
 * milliseconds. paint both draws and moves the sequence along: the first paint for an index loads
 * the file (.av as an animation, .gf or .png as an image) and marks it as played. An image starts
 * its timer on the first paint. An animation steps every third frame until its last frame and then
 * starts its timer. After the final entry's time has passed, Main.self.showCover() is called.
 * files and durations must be parallel arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
  public String[] files = SiteConfig.logoUrls;
  
  public short[] durations = SiteConfig.logoTimes;
  public Image image;
  public AnimationData animData;
  public SelectionList animation;
  public boolean[] played;
  public byte index;
  public long startTime;
  public boolean timing;
  
  public SplashScreen()
  {
    // One flag per file, so each entry is loaded only once.
    this.played = new boolean[this.files.length];
  }
  
  public final void paint(Graphics g)
  {
    g.setColor(16777215);
    g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    if (!this.played[this.index])
    {
      // The animation data is wrapped in a SelectionList placed at the centre of the screen.
      if (this.files[this.index].toLowerCase().endsWith(".av"))
      {
        this.animData = new AnimationData();
        
        this.animData.loadFile(this.files[this.index]);
        
        this.animData.reloadImages();
        
        this.animation = new SelectionList();
        
        this.animation.data = this.animData;
        this.animation.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2);
      }
      else if ((this.files[this.index].toLowerCase().endsWith(".gf")) || (this.files[this.index].toLowerCase().endsWith(".png")))
      {
        this.image = ResourceCache.getImage(this.files[this.index]);
        // timing is still false, so the branch below sets startTime again on this same paint.
        this.startTime = System.currentTimeMillis();
      }
      this.played[this.index] = true;
    }
    if ((this.files[this.index].toLowerCase().endsWith(".gf")) || (this.files[this.index].toLowerCase().endsWith(".png")))
    {
      if (this.image != null) {
        g.drawImage(this.image, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      // The first pass only starts the timer; later passes compare the elapsed milliseconds with
      // durations[index].
      if (!this.timing)
      {
        this.startTime = System.currentTimeMillis();
        this.timing = true;
      }
      else if (System.currentTimeMillis() - this.startTime > this.durations[this.index])
      {
        if (this.index < this.files.length - 1)
        {
          // Clearing timing makes the next entry start a fresh timer.
          this.index = ((byte)(this.index + 1));
          this.timing = false;
        }
        else
        {
          Main.self.showCover();
          // Returning skips the rest of paint after control passes to the cover screen.
          return;
        }
      }
    }
    else if ((this.files[this.index].toLowerCase().endsWith(".av")) && 
      (this.animation != null))
    {
      // Animations are shown on black, painted over the white fill done above.
      g.setColor(0);
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      
      this.animation.paint(g);
      // Steps without wrapping until the final frame, and the timer starts only once that frame
      // has been reached.
      if (this.animation.position < this.animation.getLength(0) - 1)
      {
        if (GameCanvas.instance.frameCounter % 3 == 0) {
          this.animation.next(false);
        }
      }
      else if (!this.timing)
      {
        this.startTime = System.currentTimeMillis();
        this.timing = true;
      }
      else if (System.currentTimeMillis() - this.startTime > this.durations[this.index])
      {
        if (this.index < this.files.length - 1)
        {
          this.index = ((byte)(this.index + 1));
          this.timing = false;
        }
        else
        {
          Main.self.showCover();
        }
      }
    }
  }
}
