/*
 * Shows a chapter card. loadChapter pulls a chapter's settings and body text out of a text file
 * and builds a text pager, paint draws it on black with an optional fading title image and a key
 * hint, and handleKey dismisses the card. The battle scene's mode is saved when the chapter loads
 * and put back on dismissal, after which the running script is advanced by one step. The title
 * fade and the configurable layout depend on GameConfig.flagL; without it only the body text is
 * shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel {
    private String title;
    private byte[] titleImageData;
    private TextPager textView;
    private short titleY;
    private byte savedMode;
    public boolean fadeIn = true;
    public short alpha = 255;
    public Image titleImage;

    /**
     * Returns false when the chapter section is missing; locId 3 reads the text between chapter3:
     * and chapter3End.
     */
    public final boolean loadChapter(String fileName, int locId) {
	String fileText;
	String chapterText;

	// Saved before loading so handleKey can restore whatever mode the scene had when the card
	// appeared.
	savedMode = GameCanvas.instance.battleScene.mode;
	fileText = ResourceUtil.readTextFile(fileName);
	if ((chapterText = ResourceUtil.extractSection(fileText, new StringBuffer().append("chapter").append(locId).append(":").toString(),
		new StringBuffer().append("chapter").append(locId).append("End").toString())) != null) {
	    if (GameConfig.flagL) {
		String imgPath;

		title = ResourceUtil.getConfigValue(chapterText, "title");
		// Only a title ending in .png or .gf loads image bytes; any other title loads none.
		if (title != null && (title.endsWith(".png") || title.endsWith(".gf"))) {
		    titleImageData = ResourceUtil.loadResourceBytes(title);
		}
		titleY = ResourceUtil.getConfigShort(chapterText, "titleY");
		// subtitle settings are read but not used
		ResourceUtil.getConfigValue(chapterText, "subtitle");
		ResourceUtil.getConfigShort(chapterText, "subtitleY");
		ResourceUtil.getConfigInt(chapterText, "titleCor");
		ResourceUtil.getConfigInt(chapterText, "subtitleCor");
		if ((imgPath = ResourceUtil.getConfigValue(chapterText, "contentImg")) == null || imgPath.equals("")) {
		}
		else {
		    ResourceUtil.loadImage(imgPath);
		}
		String content = ResourceUtil.extractSection(chapterText, "content:", "contentEnd");
		short[] posParams = ResourceUtil.getConfigShorts(chapterText, "contentPos");
		textView = new TextPager();
		textView.setText(content);
		textView.color = 16777215;
		if (posParams != null) {
		    textView.setOrigin(posParams[0], posParams[1]);
		    if (posParams.length > 2) {
			textView.setSize(posParams[2], posParams[3]);
		    } else {
			// With only an origin, the box fills the rest of the screen less one font line at the
			// bottom; at 240 by 320, origin 10,20 and a 16-pixel font, it is 220 by 284.
			textView.setSize(GameCanvas.instance.screenWidth - posParams[0] * 2,
				GameCanvas.instance.screenHeight - posParams[1] - ResourceUtil.fontHeight);
		    }
		} else {
		    textView.setOrigin(5, 5);
		    textView.setSize(GameCanvas.instance.screenWidth - 10,
			    GameCanvas.instance.screenHeight - 10);
		}
	    } else {
		String content = ResourceUtil.extractSection(chapterText, "content:", "contentEnd");
		textView = new TextPager();
		textView.setText(content);
		textView.color = 16777215;
		textView.setOrigin(5, 5);
		textView.setSize(GameCanvas.instance.screenWidth - 10,
			GameCanvas.instance.screenHeight - ResourceUtil.fontHeight - 10);
	    }
	    return true;
	}
	return false;
    }

    public final void paint(Graphics g) {
	g.setColor(0);
	g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
	g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
	if (GameConfig.flagL) {
	    byte[] byteImg;

	    if (titleImageData != null) {
		// While fading, every third frame tints a fresh copy of the stored bytes, so
		// titleImageData itself is left untouched and each tint starts from the original.
		if (GameCanvas.instance.frameCounter % 3 == 0 && fadeIn) {
		    byteImg = new byte[titleImageData.length];
		    System.arraycopy(titleImageData, 0, byteImg, 0, titleImageData.length);
		    byteImg = PngColorizer.tintPixels(byteImg, null, (alpha << 24));
		    // Alpha goes 255, 239 down to 15, and the tint at 15 snaps it to 0 and ends the fade,
		    // so the fade takes 16 tints.
		    if (alpha > 16) {
			alpha -= 16;
		    } else {
			alpha = 0;
			fadeIn = false;
		    }
		    titleImage = Image.createImage(byteImg, 0, byteImg.length);
		}
		if (titleImage != null) {
		    g.drawImage(titleImage, GameCanvas.instance.screenWidth / 2, titleY,
			    Graphics.HCENTER | Graphics.TOP);
		}
	    }
	    // Body text waits until the title fade ends, or shows at once when there is no title
	    // image.
	    if ((titleImageData != null && fadeIn == false) || titleImageData == null) {
		if (titleImage != null) {
		    // Shrinks the text height to fit below the title image plus one font line.
		    textView.setSize(
			    textView.width,
			    GameCanvas.instance.screenHeight - (titleImage.getHeight() + titleY + ResourceUtil.fontHeight));
		}
		textView.nextPage();
		textView.paint(g);
	    }
	} else {
	    fadeIn = false;
	    textView.nextPage();
	    textView.paint(g);
	}
	// A continue prompt replaces the skip label once the pager reaches its end; specialModel moves
	// the skip label to the bottom-left corner.
	if (textView.isAtEnd()) {
	    ResourceUtil.drawOutlinedString(
		    g,
		    "按确定键继续",
		    (GameCanvas.instance.screenWidth / 2),
		    GameCanvas.instance.screenHeight - 2,
		    16731392,
		    16777215,
		    Graphics.BOTTOM | Graphics.HCENTER);
	} else if (GameConfig.specialModel) {
	    ResourceUtil.drawOutlinedString(
		    g,
		    "跳过",
		    2,
		    GameCanvas.instance.screenHeight - 2,
		    16731392,
		    16777215,
		    Graphics.BOTTOM | Graphics.LEFT);
	} else {
	    ResourceUtil.drawOutlinedString(
		    g,
		    "跳过",
		    (GameCanvas.instance.screenWidth - 2),
		    GameCanvas.instance.screenHeight - 2,
		    16731392,
		    16777215,
		    Graphics.BOTTOM | Graphics.RIGHT);
	}
    }

    /**
     * Before the last page only the cancel key leaves, which skips the card; after it only FIRE
     * or select leaves. Both paths restore the mode and restart the chapter music, except when the
     * next script command is one of the two named ones. Both then resume the script. savedChapter
     * is 1-based.
     */
    public final void handleKey(int key) {
	// Does nothing once the scene's panel has been cleared.
	if (GameCanvas.instance.battleScene.panel == null) {
	} else if (!textView.isAtEnd()) {
	    if (key == KeyCodes.KEY_BACK) {
		GameCanvas.instance.battleScene.panel = null;
		GameCanvas.instance.battleScene.mode = savedMode;
		// savedChapter 1 picks sceneMusic[0], and the stepIndex test keeps the look-ahead at
		// texts[stepIndex + 1] inside the array.
		if (GameData.sceneMusic != null && GameData.sceneMusic[GameData.savedChapter - 1] != null
			&& !GameData.sceneMusic[GameData.savedChapter - 1].equals("")
			&& GameCanvas.instance.battleScene.eventManager.stepIndex < GameCanvas.instance.battleScene.eventManager.runningEvent.texts.length - 1
			&& GameCanvas.instance.battleScene.eventManager.runningEvent.texts[GameCanvas.instance.battleScene.eventManager.stepIndex + 1][0]
				.equals("显示章节") == false
			&& GameCanvas.instance.battleScene.eventManager.runningEvent.texts[GameCanvas.instance.battleScene.eventManager.stepIndex + 1][0]
				.equals("换场景") == false) {
		    Main.self.playMusic(GameData.sceneMusic[GameData.savedChapter - 1], -1, 100);
		}
		// Called after the panel is cleared and the mode restored.
		GameCanvas.instance.battleScene.eventManager.advanceStep(0);
	    }
	} else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
	    GameCanvas.instance.battleScene.panel = null;
	    GameCanvas.instance.battleScene.mode = savedMode;
	    if (GameData.sceneMusic != null && GameData.sceneMusic[GameData.savedChapter - 1] != null
		    && !GameData.sceneMusic[GameData.savedChapter - 1].equals("")
		    && GameCanvas.instance.battleScene.eventManager.stepIndex < GameCanvas.instance.battleScene.eventManager.runningEvent.texts.length - 1
		    && GameCanvas.instance.battleScene.eventManager.runningEvent.texts[GameCanvas.instance.battleScene.eventManager.stepIndex + 1][0]
			    .equals("显示章节") == false
		    && GameCanvas.instance.battleScene.eventManager.runningEvent.texts[GameCanvas.instance.battleScene.eventManager.stepIndex + 1][0]
			    .equals("换场景") == false) {
		Main.self.playMusic(GameData.sceneMusic[GameData.savedChapter - 1], -1, 100);
	    }
	    GameCanvas.instance.battleScene.eventManager.advanceStep(0);
	}
    }
}
