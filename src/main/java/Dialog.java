/*
 * Draws a modal text box over the game screen in one of five modes set by show. Modes 0, 1 and 3
 * show word-wrapped text paged by firstLine, mode 4 shows only the first wrapped line centred, and
 * mode 2 is a one-line banner that scrolls sideways when the text is too wide. show sets the mode,
 * runs layout to size and centre the box, then splits the text, so it must run before paint;
 * scrollUp, scrollDown and isAtEnd move and test the visible page. The box closes either by its
 * timer inside paint or by hide, and both clear GameCanvas's dialogBox and dialogActive and may
 * advance the battle scene's event script.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Dialog {
   public boolean active;
   /**
    * When false, a timed box is never closed by paint and stays until hide is called.
    */
   private boolean autoClose;
   public Image cornerImage;
   public Image ballImage;
   public byte mode;
   public short lineHeight;
   public String[] lines;
   /**
    * Set only when show gets a positive timeout, so true marks a timed box: it enables the timed
    * close in paint and suppresses the key prompt and the buttons.
    */
   public boolean waitForKey;
   public int timeoutMs;
   public long startTime;
   public short textWidth;
   public byte textMargin;
   /**
    * Row count of the wrapped box: height is lineHeight times this, and linesPerPage is two less,
    * which leaves half a row above the text and room below it for the prompt.
    */
   public byte columns;
   public short x;
   public short y;
   public short width;
   public short height;
   /**
    * Left edge of the banner text in mode 2; paint moves it 2 px left on each frame.
    */
   public short scrollX;
   public byte linesPerPage;
   /**
    * Index into lines of the top visible line; scrollUp and scrollDown keep it within the text.
    */
   public byte firstLine;

   public Dialog() {
      this.autoClose = true;
      this.lineHeight = ResourceUtil.fontHeight;
      this.waitForKey = true;
      this.timeoutMs = 0;
      this.startTime = 0L;
      this.textMargin = 8;
      this.columns = 8;
      this.scrollX = 0;
      // With the default 8 rows this gives 6 lines per page.
      this.linesPerPage = (byte)(this.columns - 2);
      this.firstLine = 0;
      // On the listed device models the level-1 image cache is emptied and a collection is
      // requested before this box loads its own images.
      if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("K1") || GameConfig.model.equals("E398") || GameConfig.model.equals("V600")) {
         ResourceCache.evictLevel(1);
         System.gc();
      }

   }

   /**
    * Sizes and centres the box for the current mode, loading the border images first so the size
    * getters can read them.
    */
   private void layout() {
      if (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4) {
         // The listed models never load the corner image; getCornerSize then falls back to a fixed
         // 16.
         if (!GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("V600")) {
            if (this.cornerImage == null) {
               this.cornerImage = ResourceCache.getImage("/gf/bianjiao.png", 1);
            }
         }

         // The ball image is only used on screen type 0; on other types getBallSize returns a
         // fixed 22.
         if (GameConfig.screenType == 0 && this.ballImage == null) {
            this.ballImage = ResourceCache.getImage("/pub/ball.png", 1);
         }
      }

      if (this.mode != 0 && this.mode != 1 && this.mode != 3 && this.mode != 4) {
         if (this.mode == 2) {
            this.width = (short)(GameCanvas.instance.screenWidth - 8);
            this.height = (short)(this.lineHeight + 4);
            // The banner is kept at least two corners tall so the top and bottom corner images do
            // not overlap; with lineHeight 12 and a 16 px corner, 16 < 32 gives height 32.
            if (this.lineHeight + 4 < 2 * this.getCornerSize((byte)1)) {
               this.height = (short)(2 * this.getCornerSize((byte)1));
            }

            this.x = (short)((GameCanvas.instance.screenWidth - this.width) / 2);
            this.y = (short)((GameCanvas.instance.screenHeight - this.height) / 2);
            this.scrollX = (short)(this.x + 6);
         }

      } else {
         // Text width and margin depend on the screen width. On a 240 px screen with the default
         // ball size of 22, the width is 190 + 20 + 11 = 221 and x is (240 - 221) / 2 = 9.
         if (GameCanvas.instance.screenWidth == 240) {
            this.textWidth = (short)(GameCanvas.instance.screenWidth - 50);
            this.textMargin = 10;
         } else if (GameCanvas.instance.screenWidth == 320) {
            this.textWidth = 146;
            this.textMargin = 8;
         } else if (GameCanvas.instance.screenWidth == 208) {
            this.textWidth = (short)(GameCanvas.instance.screenWidth - 40);
            this.textMargin = 8;
         } else if (GameCanvas.instance.screenWidth == 176) {
            this.textWidth = (short)(GameCanvas.instance.screenWidth - 30);
            this.textMargin = 8;
         } else {
            this.textWidth = (short)(GameCanvas.instance.screenWidth - 30);
            this.textMargin = 6;
         }

         // For this model the box is two rows shorter: 6 rows holding 4 lines per page.
         if (GameConfig.model.equals("L6")) {
            this.columns = 6;
            this.linesPerPage = (byte)(this.columns - 2);
         }

         // The ball size minus 11 adds room on the right for the scroll bar drawn by
         // paintScrollBar.
         this.width = (short)(this.textWidth + 2 * this.textMargin + (this.getBallSize((byte)0) - 11));
         this.height = (short)(this.lineHeight * this.columns);
         this.x = (short)((GameCanvas.instance.screenWidth - this.width) / 2);
         this.y = (short)((GameCanvas.instance.screenHeight - this.height) / 2);
      }
   }

   /**
    * Prepares a box for display. The timeout is in milliseconds; zero or less makes a box that
    * waits for a key, and autoClose decides whether paint may close a timed box.
    */
   public final void show(String text, int timeout, int mode, boolean autoClose) {
      this.mode = (byte)mode;
      this.autoClose = autoClose;
      // layout must come before the text split, because wrapping reads the textWidth it sets.
      this.layout();
      this.active = true;
      if (timeout > 0) {
         this.waitForKey = true;
         // Narrowed to short, so the timeout keeps its value only up to 32767 ms.
         this.timeoutMs = (short)timeout;
         this.startTime = System.currentTimeMillis();
      } else {
         this.waitForKey = false;
      }

      if (this.mode != 0 && this.mode != 1 && this.mode != 3 && this.mode != 4) {
         if (this.mode == 2) {
            this.lines = new String[1];
            this.lines[0] = text;
         }
      } else {
         // Breaks the text at each "|" and wraps each section to textWidth pixels, one array
         // element per drawn line.
         this.lines = ResourceUtil.wrapSectionsByWidth(text, "|", this.textWidth);
      }

   }

   /**
    * Draws the frame for the mode, then the text, then either closes a timed box whose time is up
    * or draws the scroll bar. In mode 2 it also moves the banner, so each call advances the
    * scroll.
    */
   public final void paint(Graphics graphics) {
      int count;
      if (this.mode == 0 || this.mode == 1) {
         byte cornerWidth = (byte)this.getCornerSize((byte)0);
         byte cornerHeight = (byte)this.getCornerSize((byte)1);
         graphics.setColor(15901759);
         graphics.fillRect(this.x + 5, this.y + 5, this.width - 10, this.height - 10);

         // Five nested one-pixel outlines: the three outer ones light, the two inner ones darker,
         // around the fill that starts 5 px in.
         for(int n = 0; n < 5; ++n) {
            if (n < 3) {
               graphics.setColor(16775642);
            } else if (n == 3) {
               graphics.setColor(15562280);
            } else if (n == 4) {
               graphics.setColor(15768382);
            }

            // Each border line stops a corner's size short of the ends, leaving the corners for
            // the corner image.
            graphics.drawLine(this.x + n, this.y + cornerHeight, this.x + n, this.y + this.height - cornerHeight);
            graphics.drawLine(this.x + this.width - 1 - n, this.y + cornerHeight, this.x + this.width - 1 - n, this.y + this.height - cornerHeight);
            graphics.drawLine(this.x + cornerWidth, this.y + n, this.x + this.width - cornerWidth, this.y + n);
            graphics.drawLine(this.x + cornerWidth, this.y + this.height - 1 - n, this.x + this.width - cornerWidth, this.y + this.height - 1 - n);
         }

         if (this.cornerImage != null) {
            graphics.drawImage(this.cornerImage, this.x, this.y, Graphics.LEFT | Graphics.TOP);
            // One corner image serves all four corners: it is mirrored, rotated or both, and
            // anchored to the right or bottom edge so it lands flush in each corner.
            graphics.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR, this.x + this.width, this.y, Graphics.RIGHT | Graphics.TOP);
            graphics.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, this.x + this.width, this.y + this.height, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(this.cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR_ROT180, this.x, this.y + this.height, Graphics.LEFT | Graphics.BOTTOM);
         }
         // grey marks on the middle third of the left and right borders
         graphics.setColor(11119017);
         // A third of the border length between the corners, so the marks cover the middle third.
         short inset = (short)((this.height - 2 * cornerHeight) / 3);

         for(int n = 0; n < 3; ++n) {
            graphics.drawLine(this.x + n, this.y + cornerHeight + inset, this.x + n, this.y + this.height - cornerHeight - inset);
            graphics.drawLine(this.x + this.width - 1 - n, this.y + cornerHeight + inset, this.x + this.width - 1 - n, this.y + this.height - cornerHeight - inset);
         }
      } else if (this.mode == 2) {
         byte cornerWidth = (byte)this.getCornerSize((byte)0);
         byte cornerHeight = (byte)this.getCornerSize((byte)1);
         graphics.setColor(15901759);
         graphics.fillRect(this.x + 5, this.y + 5, this.width - 10, this.height - 10);

         for(int i = 0; i < 5; ++i) {
            if (i < 3) {
               graphics.setColor(16775642);
            } else if (i == 3) {
               graphics.setColor(15562280);
            } else if (i == 4) {
               graphics.setColor(15768382);
            }

            graphics.drawLine(this.x + i, this.y + cornerHeight, this.x + i, this.y + this.height - cornerHeight);
            graphics.drawLine(this.x + this.width - 1 - i, this.y + cornerHeight, this.x + this.width - 1 - i, this.y + this.height - cornerHeight);
            graphics.drawLine(this.x + cornerWidth, this.y + i, this.x + this.width - cornerWidth, this.y + i);
            graphics.drawLine(this.x + cornerWidth, this.y + this.height - 1 - i, this.x + this.width - cornerWidth, this.y + this.height - 1 - i);
         }

         if (this.cornerImage != null) {
            graphics.drawImage(this.cornerImage, this.x, this.y, Graphics.LEFT | Graphics.TOP);
            // Mode 2 draws the same frame as modes 0 and 1, without the grey marks.
            graphics.drawRegion(this.cornerImage, 0, 0, this.getCornerSize((byte)0), this.getCornerSize((byte)1), Sprite.TRANS_MIRROR, this.x + this.width, this.y, Graphics.RIGHT | Graphics.TOP);
            graphics.drawRegion(this.cornerImage, 0, 0, this.getCornerSize((byte)0), this.getCornerSize((byte)1), Sprite.TRANS_ROT180, this.x + this.width, this.y + this.height, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(this.cornerImage, 0, 0, this.getCornerSize((byte)0), this.getCornerSize((byte)1), Sprite.TRANS_MIRROR_ROT180, this.x, this.y + this.height, Graphics.LEFT | Graphics.BOTTOM);
         }
      } else if (this.mode == 3 || this.mode == 4) {
         MainMenu.drawDarkPanel(graphics, this.x, this.y, this.width, this.height);
      }

      int k;
      byte arrowDir;
      if (this.mode == 0) {
         // Page count rounded up: 14 lines at 6 per page gives 2 with remainder 2, so 3 pages.
         arrowDir = (byte)(this.lines.length / this.linesPerPage);
         byte mod = (byte)(this.lines.length % this.linesPerPage);
         if (mod > 0) {
            ++arrowDir;
         }

         // A single page has no scroll bar, so the text is shifted right by half the ball width;
         // with several pages it starts at the plain margin.
         byte offset = (byte)(this.textMargin + this.getBallSize((byte)0) / 2);
         if (arrowDir > 1) {
            offset = this.textMargin;
         }

         graphics.setColor(3355443);

         for(count = this.firstLine; count < this.firstLine + this.linesPerPage && count < this.lines.length; ++count) {
            // Rows start half a line below the top edge, and each row is drawn relative to
            // firstLine.
            graphics.drawString(this.lines[count], this.x + offset, this.y + this.lineHeight / 2 + (count - this.firstLine) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
         }

         if (!this.waitForKey && this.isAtEnd()) {
            // The prompt sits in the row just after the last page line, and only on a box without
            // a timer whose last page is in view.
            ResourceUtil.drawOutlinedString(graphics, "\u786e\u5b9a\u952e\u7ee7\u7eed", GameCanvas.instance.screenWidth >> 1, this.y + this.lineHeight / 2 + this.linesPerPage * this.lineHeight, 10994938, 1649729, Graphics.HCENTER | Graphics.TOP);
         }
      } else if (this.mode == 1) {
         arrowDir = (byte)(this.lines.length / this.linesPerPage);
         count = (byte)(this.lines.length % this.linesPerPage);
         if (count > 0) {
            ++arrowDir;
         }

         count = (byte)(this.textMargin + this.getBallSize((byte)0) / 2);
         if (arrowDir > 1) {
            count = this.textMargin;
         }

         graphics.setColor(3355443);

         for(k = this.firstLine; k < this.firstLine + this.linesPerPage && k < this.lines.length; ++k) {
            graphics.drawString(this.lines[k], this.x + count, this.y + this.lineHeight / 2 + (k - this.firstLine) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
         }

         if (!this.waitForKey && this.isAtEnd()) {
            // Mode 1 shows confirm and back buttons instead of the text prompt, under the same
            // condition.
            this.paintArrows(graphics);
         }
      } else if (this.mode == 2) {
         count = ResourceUtil.defaultFont.stringWidth(this.lines[0]);
         byte yOffset = 2;
         if (this.lineHeight + 4 < 2 * this.getCornerSize((byte)1)) {
            // When layout grew the box to two corner heights, the text is centred vertically
            // instead of sitting 2 px from the top.
            yOffset = (byte)((2 * this.getCornerSize((byte)1) - this.lineHeight) / 2);
         }

         graphics.setColor(3355443);
         // Text that fits inside the 6 px side insets is centred and does not scroll.
         if (count <= this.width - 12) {
            graphics.drawString(this.lines[0], GameCanvas.instance.screenWidth >> 1, this.y + yOffset, Graphics.HCENTER | Graphics.TOP);
         } else {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clips to the inner area so the moving text cannot draw over the frame; the previous
            // clip is restored so later drawing is unaffected.
            graphics.setClip(this.x + 6, this.y, this.width - 12, this.height);
            graphics.drawString(this.lines[0], this.scrollX, this.y + yOffset, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Once the text has moved fully past the left edge, it restarts at the right inner
            // edge.
            if (this.scrollX < this.x - count) {
               this.scrollX = (short)(this.x + this.width - 12);
            }

            this.scrollX -= 2;
         }
      } else if (this.mode == 3 || this.mode == 4) {
         count = this.lines.length;
         arrowDir = (byte)(count / this.linesPerPage);
         k = count % this.linesPerPage;
         if (k > 0) {
            ++arrowDir;
         }

         byte offset = (byte)(this.textMargin + this.getBallSize((byte)0) / 2);
         if (arrowDir > 1) {
            offset = this.textMargin;
         }

         graphics.setColor(16777215);
         int j;
         if (this.mode == 3) {
            for(j = this.firstLine; j < this.firstLine + this.linesPerPage && j < count; ++j) {
               graphics.drawString(this.lines[j], this.x + offset, this.y + this.lineHeight / 2 + (j - this.firstLine) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
            }
         } else if (this.mode == 4) {
            // Mode 4 draws only the first wrapped line, centred on the screen with an outline.
            ResourceUtil.drawOutlinedString(graphics, this.lines[0], GameCanvas.instance.screenWidth >> 1, this.y + this.lineHeight / 2, 16762411, 13000967, Graphics.HCENTER | Graphics.TOP);
         }

         if (!this.waitForKey && this.isAtEnd()) {
            this.paintArrows(graphics);
         }

         if (this.mode == 3 && arrowDir > 1) {
            // The slider takes percentages. With 10 lines and 6 per page, 60 percent is visible,
            // and firstLine 2 gives 2 * 100 / 4 = 50 percent; the divisor is positive because this
            // runs only with more than one page.
            ResourceUtil.drawSlider(graphics, this.x + this.width - 1 - 7, this.y, this.height, 3542542, 16771948, this.linesPerPage * 100 / count, this.firstLine * 100 / (count - this.linesPerPage), 1);
         }
      }

      long now;
      // Timed close clears the state and drops GameCanvas's reference to this box. The scroll bar
      // is then not drawn on that last frame. Only a box over the free scene (mode 1) resumes the
      // script; a note over a menu such as the challenge list leaves it parked.
      if (this.waitForKey && this.autoClose && (now = System.currentTimeMillis()) - this.startTime >= (long)this.timeoutMs) {
         this.active = false;
         this.lines = null;
         this.timeoutMs = 0;
         this.startTime = 0L;
         if (GameCanvas.instance.battleScene != null && GameCanvas.instance.battleScene.mode == 1) {
            GameCanvas.instance.battleScene.eventManager.advanceStep(0);
         }

         GameCanvas.instance.dialogBox = null;
         GameCanvas.instance.dialogActive = false;
      } else {
         if (this.mode == 0 || this.mode == 1) {
            // Same rounded-up page count as above; the scroll bar appears only when there is more
            // than one page.
            byte pages = (byte)(this.lines.length / this.linesPerPage);
            byte mod = (byte)(this.lines.length % this.linesPerPage);
            if (mod > 0) {
               ++pages;
            }

            if (pages > 1) {
               this.paintScrollBar(graphics);
            }
         }

      }
   }

   /**
    * Moves the view up one line, stopping at the first line.
    */
   public final void scrollUp() {
      if (this.firstLine > 0) {
         --this.firstLine;
      }

   }

   /**
    * Moves the view down one line while a full page still lies below the new top line.
    */
   public final void scrollDown() {
      short count = 0;
      if (this.lines != null) {
         count = (short)this.lines.length;
      }

      // With 10 lines and 6 per page, firstLine can reach 4 at most, so the last page is always
      // full.
      if (count - (this.firstLine + 1) > this.linesPerPage - 1 && this.firstLine + 1 < count) {
         ++this.firstLine;
      }

   }

   /**
    * True when the last line is within the visible page; with no lines the count is 0, so this is
    * true.
    */
   public final boolean isAtEnd() {
      boolean whether = false;
      short count = 0;
      if (this.lines != null) {
         count = (short)this.lines.length;
      }

      if (this.firstLine + this.linesPerPage >= count) {
         whether = true;
      }

      return whether;
   }

   /**
    * Closes an active box and empties the level-1 image cache. The event script advances only when
    * the flag is set, an event manager is executing, and the battle scene is in mode 1.
    */
   public final void hide(boolean stopAudio) {
      if (this.active) {
         ResourceCache.evictLevel(1);
         this.active = false;
         this.lines = null;
         this.timeoutMs = 0;
         this.startTime = 0L;
         if (stopAudio && GameCanvas.instance.battleScene != null && GameCanvas.instance.battleScene.eventManager != null && GameCanvas.instance.battleScene.eventManager.executing && GameCanvas.instance.battleScene.mode == 1) {
            GameCanvas.instance.battleScene.eventManager.advanceStep(0);
         }

         GameCanvas.instance.dialogBox = null;
         GameCanvas.instance.dialogActive = false;
      }

   }

   /**
    * Draws the scroll bar along the right edge for modes 0 and 1; paint calls it only when there
    * is more than one page.
    */
   private void paintScrollBar(Graphics g) {
      int numLines = this.lines.length;
      int topLine = this.firstLine;
      int ballWidth = (byte)this.getBallSize((byte)0);
      int ballHeight = (byte)this.getBallSize((byte)1);
      int sx = this.x + this.width - ballWidth;
      int sy = this.y + ballHeight - 2;
      // The bar height works out to height - 2 * ballHeight + 10 and its top to y + ballHeight -
      // 5. For a 128 px box with a 22 px ball, that is 94 px starting at y + 17.
      int sh = this.y + this.height - ballHeight - (this.y + ballHeight) + 4;
      sy -= 3;
      sh += 6;
      int visiblePercent = this.linesPerPage * 100 / numLines;
      int startPercent = topLine * 100 / (numLines - this.linesPerPage);
      // On screen type 0 the bar is a styled slider between two ball images at the top-right and
      // bottom-right corners; otherwise it is a plain slider 9 px inside the right edge.
      if (GameConfig.screenType == 0) {
         g.setColor(16777215);
         g.drawLine(sx, sy - 2, sx, sy + sh + 4);
         ResourceUtil.drawSliderStyled(g, sx, sy, ballWidth, sh, 3542542, 16771948, visiblePercent, startPercent, 2);
         g.drawImage(this.ballImage, this.x + this.width, this.y, Graphics.RIGHT | Graphics.TOP);
         g.drawImage(this.ballImage, this.x + this.width, this.y + this.height, Graphics.RIGHT | Graphics.BOTTOM);
      } else {
         ResourceUtil.drawSlider(g, this.x + this.width - 5 - 4, sy, sh, 3542542, 16771948, visiblePercent, startPercent, 1);
      }

   }

   /**
    * Places the confirm and back buttons under the bottom corners. When GameConfig.specialModel is
    * set, their sides swap and the flag passed to the draw calls is false.
    */
   private void paintArrows(Graphics g) {
      boolean specialModel = true;
      if (GameConfig.specialModel) {
         specialModel = false;
      }

      if (specialModel) {
         MainMenu.drawConfirmButton(g, this.x, this.y + this.height, true);
         MainMenu.drawBackButtonAt(g, this.x + this.width, this.y + this.height, true);
      } else {
         MainMenu.drawConfirmButton(g, this.x + this.width, this.y + this.height, false);
         MainMenu.drawBackButtonAt(g, this.x, this.y + this.height, false);
      }

   }

   /**
    * Corner width for 0, height for 1; the listed models, and any other dimension value, get 16.
    * Loads the corner image if layout has not already done so.
    */
   private int getCornerSize(byte dimension) {
      int result = 16;
      if (!GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("V600")) {
         if (this.cornerImage == null) {
            this.cornerImage = ResourceCache.getImage("/gf/bianjiao.png", 1);
         }

         if (dimension == 0) {
            result = this.cornerImage.getWidth();
         } else if (dimension == 1) {
            result = this.cornerImage.getHeight();
         }
      }

      return result;
   }

   /**
    * Ball width for 0, height for 1; screen types other than 0, and any other dimension value, get
    * 22. Loads the ball image if needed.
    */
   private int getBallSize(byte dimension) {
      int result = 22;
      if (GameConfig.screenType == 0) {
         if (this.ballImage == null) {
            this.ballImage = ResourceCache.getImage("/pub/ball.png", 1);
         }

         if (dimension == 0) {
            result = this.ballImage.getWidth();
         } else if (dimension == 1) {
            result = this.ballImage.getHeight();
         }
      }

      return result;
   }
}
