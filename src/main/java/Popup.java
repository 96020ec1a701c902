/*
 * Runs the battle scene's dialogue box. Script lines in entries are shown one at a time: loadEntry
 * parses the current line into a speaker, up to two portraits and a body, wraps the body, and
 * resets a typewriter cursor. After the optional intro animation, paint advances that cursor one
 * character per frame. In list mode the box instead shows listItems with a movable selection.
 * handleKey acts on the scene's popup: FIRE pages through the text and, past the last entry,
 * clears the popups, or in list mode passes the chosen item to the event manager. animationDone
 * gates typing and scrolling, so text keys do nothing until the intro has played.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {
    public boolean active;
    public byte mode;
    public static byte MODE_TEXT = 0;
    public static byte MODE_LIST = 1;
    public String[] entries;
    /**
     * Index of the shown line in entries; loadEntry reads entries[entryIndex].
     */
    public byte entryIndex;
    private String title;
    public String[] listItems;
    /**
     * -1 means no item is highlighted; DOWN then selects item 0.
     */
    public byte listSelected = -1;
    private short boxWidth;
    private byte visibleLines;
    private short textX;
    private short textY;
    /**
     * Body text split to the box width; lastLine holds its last index.
     */
    private String[] wrappedLines;
    private byte lastLine;
    private byte visibleCount;
    /**
     * The page covers wrapped lines scrollTop to scrollTop + visibleCount - 1.
     */
    public byte scrollTop;
    private Sprite[] images;
    /**
     * Typewriter position: lines before cursorLine are drawn whole, and cursorLine up to and
     * including cursorChar.
     */
    public byte cursorLine;
    public byte cursorChar;
    public SelectionList animation;
    public boolean animationDone;
    /**
     * First list item drawn; paint moves it to keep listSelected on screen.
     */
    public int listTop = 0;

    private void setVisibleLines(int n) {
	this.visibleLines = (byte) n;
    }

    public Popup() {
	// flagL gives two text rows and the chatboard intro animation; without it animation stays null
	// and paint treats the intro as done.
	if (GameConfig.flagL) {
	    setVisibleLines(2);
	} else {
	    setVisibleLines(3);
	}
	textX = 10;
	if (GameConfig.flagL) {
	    animation = new SelectionList();
	    animation.loadAt("/av/chatboard.av", 1);
	    animationDone = false;
	}
    }

    public final void dismiss() {
	if (active) {
	    active = false;
	    entryIndex = 0;
	    listSelected = 0;
	    mode = MODE_TEXT;
	    GameCanvas.instance.battleScene.backgroundAnim.visible = false;
	    // Level 1 is the cache level that loadEntry loads portraits under, so they are evicted
	    // along with the box.
	    ResourceCache.evictLevel(1);
	    GameCanvas.instance.battleScene.eventManager.advanceStep(0);
	}
    }

    private void scrollUp() {
	if (animationDone == false) {
	    return;
	}
	// Steps back a whole page, clamped at the first line.
	scrollTop -= visibleLines;
	if (scrollTop < 0) {
	    scrollTop = 0;
	}
    }

    private void scrollDown() {
	if (animationDone == false) {
	    return;
	}
	// If the page is still typing, the first press fills it out to the end of its last visible
	// line instead of scrolling.
	if ((cursorLine < scrollTop + visibleCount - 1 && cursorLine < wrappedLines.length - 1)
		|| cursorChar < wrappedLines[cursorLine].length() - 1) {
	    cursorLine = (byte) (scrollTop + visibleCount - 1);
	    if (cursorLine > wrappedLines.length - 1) {
		cursorLine = (byte) (wrappedLines.length - 1);
	    }
	    cursorChar = (byte) (wrappedLines[cursorLine].length() - 1);
	} else {
	    // Otherwise moves a page forward only while lines remain below it; with 5 lines and 2
	    // rows, scrollTop goes 0, 2, 4 and stops. Typing stays on, so advanceTyping fills the new
	    // page.
	    if (scrollTop + visibleCount - 1 < lastLine) {
		scrollTop += visibleLines;
	    }
	    if (scrollTop > lastLine) {
		scrollTop = lastLine;
	    }
	}
    }

    private boolean isAtEnd() {
	if (animationDone == false) {
	    return false;
	}
	// Done once the page reaches lastLine and the cursor has typed its whole line.
	if ((scrollTop + visibleCount - 1 < lastLine)
		|| cursorChar < wrappedLines[cursorLine].length() - 1) {
	    return false;
	}
	return true;
    }

    public final void updateLayout() {
	textY = 0;
	// Wrap width comes from this; loadEntry sets textX to 5 first, so on a 240-wide screen lines
	// wrap at 240 - 5 - 8 = 227 pixels.
	boxWidth = (short) (GameCanvas.instance.screenWidth - textX);
    }

    public final void loadEntry() {
	String s = null;
	byte dotIndex;

	if (entryIndex >= 0 && entries != null && entryIndex < entries.length) {
	    s = entries[entryIndex];
	}
	title = null;
	images = null;
	// Lines read id.text or id.a-b#text, and the number before the dot is the speaker. Without #,
	// the speaker's own id is the only portrait id, so 3.3-5#Hi shows portraits 3 and 5 with body
	// Hi, while 3.Hi shows portrait 3.
	if ((dotIndex = (byte) s.indexOf(".")) != -1) {
	    short id = (short) ResourceUtil.parseIntSafe(s.substring(0, dotIndex));
	    short[] IDList = null;
	    int hashIndex;

	    if ((hashIndex = s.indexOf("#", dotIndex)) > 0) {
		IDList = ResourceUtil.splitShorts(s.substring(dotIndex + 1, hashIndex), "-");
	    } else {
		IDList = new short[]{(short) ResourceUtil.parseIntSafe(s.substring(0, dotIndex))};
	    }
	    SelectionList selList;

	    if (GameData.roleDescriptions != null) {
		// Only the first two IDs are used: slot 0 is drawn on the left and slot 1 on the right. An
		// id of 0 or less, or an empty description, leaves its slot null.
		if (IDList.length > 1) {
		    images = new Sprite[2];
		    for (int i = 0; i < 2; i++) {
			if ((IDList[i]) > 0) {
			    String fullName;

			    if ((fullName = GameData.roleDescriptions[IDList[i] - 1]) == null || fullName.equals("")) {
				continue;
			    }
			    // Portraits of anyone but the speaker are rebuilt from raw bytes through
			    // scalePalette with 60, or built with 60 for animations; the speaker's load
			    // unchanged from the cache.
			    if (IDList[i] != id) {
				if (i == 0) {
				    if (fullName.toLowerCase().endsWith(".png") || fullName.toLowerCase().endsWith(".gf")) {
					byte[] byteImg;
					Image img;

					if ((byteImg = ResourceCache.getData(fullName, 1)) != null) {
					    img = Image.createImage(byteImg = PngColorizer.scalePalette(byteImg, 60), 0, byteImg.length);
					    images[i] = new Sprite(img);
					}
				    } else if (fullName.toLowerCase().endsWith(".av")) {
					AnimationData animData;

					selList = new SelectionList();
					if ((animData = new AnimationData()).loadFile(fullName)) {
					    animData.buildImagesPacked(60, false, 1);
					    selList.data = animData;
					    images[i] = new Sprite(selList);
					}
				    }
				} else if (fullName.toLowerCase().endsWith(".png") || fullName.toLowerCase().endsWith(".gf")) {
				    byte[] byteImg;
				    Image img;
				    Image flippedImg;

				    if ((byteImg = ResourceCache.getData(fullName, 1)) != null) {
					img = Image.createImage(byteImg = PngColorizer.scalePalette(byteImg, 60), 0, byteImg.length);
					// right-hand portrait is mirrored
					flippedImg = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
					images[i] = new Sprite(flippedImg);
				    }
				} else if (fullName.toLowerCase().endsWith(".av")) {
				    AnimationData animData;

				    selList = new SelectionList();
				    selList.compact = true;
				    if ((animData = new AnimationData()).loadFile(fullName)) {
					animData.buildImagesPacked(60, true, 1);
					selList.data = animData;
					images[i] = new Sprite(selList);
				    }
				}
			    } else if (i == 0) {
				if (fullName.toLowerCase().endsWith(".png") || fullName.toLowerCase().endsWith(".gf")) {
				    Image img;

				    if ((img = ResourceCache.getImage(fullName, 1)) != null) {
					images[i] = new Sprite(img);
				    }
				} else if (fullName.toLowerCase().endsWith(".av")) {
				    selList = new SelectionList();
				    if (selList.load(fullName)) {
					images[i] = new Sprite(selList);
				    }
				}
			    } else if (fullName.toLowerCase().endsWith(".png") || fullName.toLowerCase().endsWith(".gf")) {
				Image img;
				Image flippedImg;

				if ((img = ResourceCache.getImage(fullName, 1)) != null) {
				    flippedImg = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);
				    images[i] = new Sprite(flippedImg);
				}
			    } else if (fullName.toLowerCase().endsWith(".av")) {
				selList = new SelectionList();
				selList.compact = true;
				if (selList.loadAt(fullName, 1)) {
				    images[i] = new Sprite(selList);
				}
			    }
			}
		    }
		} else {
		    // A single id fills only slot 0, with no palette scaling.
		    images = new Sprite[1];
		    String fullName;

		    if ((fullName = GameData.roleDescriptions[IDList[0] - 1]) == null || fullName.equals("")) {
		    } else {
			if (fullName.toLowerCase().endsWith(".png") || fullName.toLowerCase().endsWith(".gf")) {
			    Image img = ResourceCache.getImage(fullName, 1);
			    images[0] = new Sprite(img);
			} else if (fullName.toLowerCase().endsWith(".av")) {
			    selList = new SelectionList();
			    selList.load(fullName);
			    images[0] = new Sprite(selList);
			}
		    }
		}
	    }
	    String rawText = null;
	    if (hashIndex > 0) {
		rawText = s.substring(hashIndex + 1);
	    } else {
		rawText = s.substring(dotIndex + 1);
	    }
	    // id must be at least 1 because it indexes roleNames directly.
	    title = GameData.roleNames[id - 1];
	    textX = 5;
	    // The speaker's name heads the wrapped text, joined to it by a full-width colon.
	    s = s = new StringBuffer().append(title).append("：").append(rawText).toString();
	    try {
		MovingSprite ms;

		// Places the scene's backgroundAnim at the speaker actor's x and at y minus z; a missing
		// actor, or any exception such as a failed cast, leaves it as it was.
		if (((ms = (MovingSprite) GameCanvas.instance.battleScene.spriteLayer
			.findActor(id)) != null)) {
		    GameCanvas.instance.battleScene.backgroundAnim.x = ms.x;
		    GameCanvas.instance.battleScene.backgroundAnim.y = (short) (ms.y - ms.z);
		    GameCanvas.instance.battleScene.backgroundAnim.visible = true;
		}
	    } catch (Exception e) {
	    }
	} else {
	    textX = 5;
	}
	updateLayout();
	if (s != null) {
	    wrappedLines = ResourceUtil.wrapByWidth(s, boxWidth - 8);
	    lastLine = (byte) (wrappedLines.length - 1);
	}
	// Each entry restarts at the top with typing on, so paint types it from its first character.
	visibleCount = this.visibleLines;
	mode = MODE_TEXT;
	scrollTop = 0;
	cursorLine = scrollTop;
	cursorChar = 0;
	typing = true;
    }

    private boolean typing;

    /**
     * While the intro animation runs, only it is drawn, one frame per call. The text then advances
     * one character per paint. The translate at the end must stay paired with this one, because g
     * is the same Graphics object the caller keeps using.
     */
    public final void paint(Graphics g) {
	short offsetY;

	if (active == false) {
	    return;
	}
	if (animation != null) {
	    animation.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight);
	    animation.paint(g);
	    if (animationDone == false) {
		// The intro is drawn on every paint, even after it finishes; until its last frame, paint
		// returns before any text is typed.
		if (animation.position >= animation.getCurrentLength() - 1) {
		    animationDone = true;
		} else {
		    animation.next(false);
		    return;
		}
	    }
	} else {
	    animationDone = true;
	}
	advanceTyping();
	if (animation != null) {
	    // The box top sits 81 or 64 pixels above the bottom depending on width, or 80 with no
	    // intro animation; a 240 by 320 screen puts it at y 239.
	    if (GameCanvas.instance.screenWidth >= 208) {
		offsetY = (short) (GameCanvas.instance.screenHeight - 81);
	    } else {
		offsetY = (short) (GameCanvas.instance.screenHeight - 64);
	    }
	} else {
	    offsetY = (short) (GameCanvas.instance.screenHeight - 80);
	}
	g.translate(0, offsetY);
	if (mode == MODE_TEXT) {
	    int imgIndex = 0;
	    while (true) {
		if (images == null || imgIndex >= images.length) {
		    break;
		}
		if (imgIndex == 0) {
		    if (images[imgIndex] != null) {
			images[imgIndex].draw(g, 45, 2);
		    }
		} else if (images[imgIndex] != null) {
		    images[imgIndex].draw(g, GameCanvas.instance.screenWidth - 45, 2);
		}
		imgIndex++;
	    }
	    int startIndex = scrollTop;
	    // Rows are drawn from scrollTop, each one font height below the last; rows past cursorLine
	    // stay hidden until typed.
	    while (startIndex < scrollTop + visibleCount) {
		if (wrappedLines == null) {
		} else if (startIndex >= wrappedLines.length) {
		} else {
		    if (startIndex < cursorLine) {
			ResourceUtil.drawOutlinedString(g, wrappedLines[startIndex], (textX + 5),
				(textY + 10) + ResourceUtil.fontHeight * (startIndex - scrollTop), 0, 16777215, Graphics.LEFT | Graphics.TOP);
		    } else if (startIndex == cursorLine) {
			ResourceUtil.drawOutlinedString(g, wrappedLines[startIndex].substring(0, cursorChar + 1),
				(textX + 5), (textY + 10) + ResourceUtil.fontHeight * (startIndex - scrollTop), 0,
				16777215, Graphics.LEFT | Graphics.TOP);
		    }
		}
		startIndex++;
	    }
	} else if (mode == MODE_LIST) {
	    byte displayCount = visibleLines;
	    // Keeps the selection inside the window; with 2 rows, listTop 0 and listSelected 3,
	    // listTop becomes 2.
	    if (listSelected < listTop && listSelected >= 0) {
		listTop = listSelected;
	    }
	    if (listSelected > listTop + displayCount - 1) {
		listTop = listSelected - displayCount + 1;
	    }
	    for (int i = listTop; (listItems != null) && (i < listItems.length)
		    && (i < listTop + displayCount); i++) {
		if (i == listSelected) {
		    if (listItems == null) {
		    } else if (listItems[i] == null) {

		    } else {
			ResourceUtil.drawOutlinedString(g, listItems[i], (textX + 5),
				(textY + 10) + (i - listTop) * ResourceUtil.fontHeight, 13200659,
				16777215, Graphics.LEFT | Graphics.TOP);
		    }
		} else if (listItems == null) {
		    continue;
		} else if (listItems[i] == null) {
		} else {
		    ResourceUtil.drawOutlinedString(g, listItems[i], (textX + 5),
			    (textY + 10) + (i - listTop) * ResourceUtil.fontHeight, 0, 16777215, Graphics.LEFT | Graphics.TOP);
		}
	    }
	    // Drawn only when the items overflow, which also keeps the divisor above 0; 5 items, 2
	    // rows and listTop 2 pass 40 and 66.
	    if (listItems.length > displayCount) {
		ResourceUtil.drawSlider(g, (GameCanvas.instance.screenWidth - 22), textY + 2,
			(25 + ResourceUtil.fontHeight * displayCount), 3542542, 16771948,
			(displayCount * 100) / listItems.length,
			(listTop * 100) / (listItems.length - displayCount), 2);
	    }
	}
	g.translate(0, -offsetY);
    }

    private void advanceTyping() {
	if (animationDone == false) {
	    return;
	}
	if (typing) {
	    // One character per call; at a line end it moves down only within the current page, so
	    // typing waits at the page's last row until a scroll.
	    if (cursorChar < wrappedLines[cursorLine].length() - 1) {
		cursorChar += 1;
	    } else if ((cursorLine < scrollTop + visibleCount - 1) && (cursorLine < wrappedLines.length - 1)) {
		cursorLine += 1;
		cursorChar = 0;
	    }
	    // Stops once the cursor reaches the last character of the last wrapped line.
	    if (cursorLine >= wrappedLines.length - 1
		    && cursorChar >= wrappedLines[(wrappedLines.length - 1)].length() - 1) {
		typing = false;
	    }
	}
    }

    private void advanceLine() {
	if (animationDone == false) {
	    return;
	}
	// Like the first press in scrollDown, this fills the page, but it also turns typing off.
	if ((cursorLine < scrollTop + visibleCount - 1 && cursorLine < wrappedLines.length - 1)
		|| cursorChar < wrappedLines[cursorLine].length() - 1) {
	    cursorLine = (byte) (scrollTop + visibleCount - 1);
	    if (cursorLine > wrappedLines.length - 1) {
		cursorLine = (byte) (wrappedLines.length - 1);
	    }
	    cursorChar = (byte) (wrappedLines[cursorLine].length() - 1);
	    typing = false;
	    return;
	}
	// Otherwise loads the next entry and hides backgroundAnim; on the last entry nothing happens.
	if (entryIndex < entries.length - 1) {
	    entryIndex += 1;
	    if (entryIndex > entries.length - 1) {
		entryIndex = (byte) (entries.length - 1);
	    }
	    scrollTop = 0;
	    GameCanvas.instance.battleScene.backgroundAnim.visible = false;
	    loadEntry();
	}
    }

    public final void handleKey(int key) {
	// In list mode, UP and DOWN move the selection between 0 and the last item, with no
	// wrap-around.
	if (key == Canvas.DOWN) {
	    if (GameCanvas.instance.battleScene.popup.mode == MODE_TEXT) {
		if (GameCanvas.instance.battleScene.popup != null) {
		    GameCanvas.instance.battleScene.popup.scrollDown();
		}
	    } else if (GameCanvas.instance.battleScene.popup.mode == MODE_LIST
		    && GameCanvas.instance.battleScene.popup.listSelected < GameCanvas.instance.battleScene.popup.listItems.length - 1) {
		GameCanvas.instance.battleScene.popup.listSelected = (byte) (GameCanvas.instance.battleScene.popup.listSelected + 1);
	    }
	} else if (key == Canvas.UP) {
	    if (GameCanvas.instance.battleScene.popup.mode == MODE_TEXT) {
		if (GameCanvas.instance.battleScene.popup != null) {
		    GameCanvas.instance.battleScene.popup.scrollUp();
		}
	    } else if (GameCanvas.instance.battleScene.popup.mode == MODE_LIST
		    && GameCanvas.instance.battleScene.popup.listSelected > 0) {
		GameCanvas.instance.battleScene.popup.listSelected = (byte) (GameCanvas.instance.battleScene.popup.listSelected - 1);
	    }
	} else if (key == Canvas.FIRE || key == KeyCodes.KEY_SELECT) {
	    if (GameCanvas.instance.battleScene.popup.mode == MODE_TEXT) {
		if (GameCanvas.instance.battleScene.popup != null) {
		    if (GameCanvas.instance.battleScene.popup.isAtEnd()) {
			// At the end of the final entry, FIRE closes every popup and clears hasPopup; earlier
			// entries move on through advanceLine.
			if (GameCanvas.instance.battleScene.popup.entryIndex >= GameCanvas.instance.battleScene.popup.entries.length - 1) {
			    GameCanvas.instance.battleScene.clearPopups();
			    GameCanvas.instance.battleScene.hasPopup = false;
			} else {
			    GameCanvas.instance.battleScene.popup.advanceLine();
			}
		    } else {
			GameCanvas.instance.battleScene.popup.scrollDown();
		    }
		}
	    } else if (GameCanvas.instance.battleScene.popup.mode == MODE_LIST) {
		// A valid selection is stored with putLevelValue before the popups close; with
		// listSelected at -1, FIRE does nothing.
		if (listSelected >= 0 && listSelected < listItems.length) {
		    GameCanvas.instance.battleScene.eventManager.putLevelValue(listItems[listSelected]);
		    GameCanvas.instance.battleScene.clearPopups();
		}
	    }
	}
    }
}
