/*
 * Shows one or more pages of text inside a clipped rectangle, revealing each page one character at
 * a time. setText stores the pages and resets pageIndex to -1, so nothing draws until nextPage
 * moves to page 0 and layoutPage wraps it into lines by width. paint then advances the reveal on
 * even frames, scrolls so the current line stays inside the box, and draws the lines revealed so
 * far. isAtEnd reports when the last character of the last page is showing.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    private String[] texts;

    private byte pageIndex = -1;

    private short x;

    private short y;

    public short width;

    private short height;

    private String[] lines;

    private byte lineIndex;

    private byte charIndex;

    private byte lastLine;

    private short scrollOffset;

    public int color = 16777215;

    public boolean visible = true;

    private boolean revealing;

    /**
     * Any exception, such as lines still being null before the first nextPage, is printed and
     * treated as the end.
     */
    public final boolean isAtEnd() {
        try {
            if (this.pageIndex != this.texts.length - 1 || this.lineIndex != this.lastLine || this.charIndex != this.lines[this.lastLine].length() - 1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns false and changes nothing once the last page has been reached.
     */
    public final boolean nextPage() {
        if (this.pageIndex < this.texts.length - 1) {
            this.pageIndex++;
            this.layoutPage();
            return true;
        } else {
            return false;
        }
    }

    public final void setOrigin(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void setSize(int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
    }

    private void setText(String[] pages) {
        this.texts = pages;
        this.pageIndex = -1;
        this.lines = null;
        this.lineIndex = this.charIndex = 0;
    }

    public final void setText(String text) {
        this.setText(new String[] { text });
    }

    private void layoutPage() {
        if (this.pageIndex < 0) {
            return;
        }

        // Wraps using the current width, so setSize must be called before nextPage for a new width
        // to take effect.
        this.lines = ResourceUtil.wrapSectionsByWidth(this.texts[this.pageIndex], "\r\n", this.width);
        this.lastLine = (byte) (this.lines.length - 1);
        this.lineIndex = this.charIndex = 0;
        this.revealing = true;
    }

    private void advanceReveal() {
        if (this.revealing) {
            // charIndex marks the last revealed character, so a line of length 5 ends at charIndex
            // 4 before the reveal moves to the next line.
            if (this.charIndex < this.lines[this.lineIndex].length() - 1) {
                this.charIndex++;
            } else if (this.lineIndex < this.lastLine) {
                this.lineIndex++;
                this.charIndex = 0;
            }

            if (this.lineIndex >= this.lastLine && this.charIndex >= this.lines[this.lines.length - 1].length() - 1) {
                this.revealing = false;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible || this.pageIndex < 0 || this.texts == null || this.pageIndex >= this.texts.length) {
            return;
        }

        g.setColor(this.color);
        g.setClip(this.x, this.y, this.width, this.height);
        if (GameCanvas.instance.frameCounter % 2 == 0) {
            this.advanceReveal();
        }

        // Scrolls up by whole lines. With fontHeight 16, height 40 and lineIndex 2, the lines need
        // 48 pixels, which is 8 too many; this rounds up to one line, giving scrollOffset -16.
        if ((this.lineIndex + 1) * ResourceUtil.fontHeight > this.height) {
            this.scrollOffset = (short) (-(ResourceUtil.fontHeight * (((this.lineIndex + 1) * ResourceUtil.fontHeight - this.height) / ResourceUtil.fontHeight + (((this.lineIndex + 1) * ResourceUtil.fontHeight - this.height) % ResourceUtil.fontHeight != 0 ? 1 : 0))));
        } else {
            this.scrollOffset = 0;
        }

        g.translate(0, this.scrollOffset);
        for (int i = 0; i <= this.lastLine; i++) {
            if (this.lines == null || i >= this.lines.length) {
                continue;
            }

            if (i < this.lineIndex) {
                g.drawString(this.lines[i], this.x, this.y + i * ResourceUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
            } else if (i == this.lineIndex) {
                g.drawString(this.lines[i].substring(0, Math.min(this.charIndex + 1, this.lines[i].length())), this.x, this.y + i * ResourceUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.translate(0, -this.scrollOffset);
        // Restores a full-screen clip for whatever is drawn next.
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
    }
}
