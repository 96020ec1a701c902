/*
 * Loads a scene from a text description, keeps a list of actors, and draws both clipped to the
 * view rectangle set by setBounds. loadScene turns sprite files into frames and reads three
 * placement tables of [frame index, x, y] rows. paint sorts actors by y and draws floors first. It
 * then interleaves actors with scene objects so each object covers the actors above its y, and
 * finishes with ceilings. Removals only null slots; sorting moves the nulls to the end, where
 * paint stops and trimActors can drop them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteScene {
    /**
     * View rectangle in world coordinates; paint maps viewX, viewY to the given screen point and
     * skips anything that does not intersect the rectangle.
     */
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    /**
     * One entry per sprite line. A slot stays null for a blank name or an unrecognised extension,
     * and every draw loop checks for that.
     */
    private SpriteBox[] frames;
    /**
     * Filled by addActor; removals null out slots, and paint reorders the array in place by y with
     * nulls last.
     */
    public SceneNode[] actors;

    /**
     * The y column of these rows also sets the band limits that decide which actors are painted
     * before each object.
     */
    private short[][] scenes;   // array of composite entries [sprite, x, y]
    private short[][] floors;   // array of floor entries [sprite, x, y]
    /**
     * Drawn last, over actors and scene objects, and only when layerFilter is null.
     */
    private short[][] ceilings;

    /**
     * When set, floors, ceilings and scene objects are not drawn at all; only matching actors are.
     */
    private short[] layerFilter;  // tags of actors to draw (null = draw all)

    /**
     * Frame i uses block row i, so the sprite and block lists must be in the same order. The
     * placement tables are replaced even when no sprites are listed, while frames then keeps its
     * previous contents.
     */
    public final void loadScene(String path, String resDir) {
        String data = ResourceUtil.readTextFile(path);
        byte frameType = ResourceUtil.getConfigByte(data, "spBaseType");
        String[] spriteFiles = ResourceUtil.readLinesWithPrefix(data, "sprite:", "spriteEnd", "=");
        short[][] spriteRects = ResourceUtil.readShortRows(data, "block:", "end", "=");
        scenes = ResourceUtil.readShortRows(data, "scene:", "end", "=");
        floors = ResourceUtil.readShortRows(data, "floor:", "end", "=");
        ceilings = ResourceUtil.readShortRows(data, "ceil:", "end", "=");

        if (spriteFiles != null && spriteFiles.length > 0) {
            frames = new SpriteBox[spriteFiles.length];
            for (int i = 0; spriteFiles != null && i < spriteFiles.length; i++) {
                if (spriteFiles[i] != null && !spriteFiles[i].equals("")) {
                    String filename = spriteFiles[i];
                    // The extension check ignores case. .gf and .png become image frames using
                    // frameType, .av becomes an animation loaded into a SelectionList, and
                    // anything else leaves the slot null.
                    if (filename.toLowerCase().endsWith(".gf") ||
                            filename.toLowerCase().endsWith(".png")) {
                        Image img = ResourceCache.getImage(new StringBuffer().append(resDir).append(filename).toString());
                        frames[i] = new SpriteBox(img, spriteRects[i], frameType);
                    } else if (filename.toLowerCase().endsWith(".av")) {
                        SelectionList anim = new SelectionList();
                        anim.load(new StringBuffer().append(resDir).append(filename).toString());
                        frames[i] = new SpriteBox(anim, spriteRects[i]);
                    }
                }
            }
        }
    }

    /**
     * Performs the same steps as loadScene.
     */
    public final void reloadScene(String path, String resDir) {
        String data = ResourceUtil.readTextFile(path);
        byte baseType = ResourceUtil.getConfigByte(data, "spBaseType");
        String[] spriteFiles = ResourceUtil.readLinesWithPrefix(data, "sprite:", "spriteEnd", "=");
        short[][] frameRects = ResourceUtil.readShortRows(data, "block:", "end", "=");
        scenes = ResourceUtil.readShortRows(data, "scene:", "end", "=");
        floors = ResourceUtil.readShortRows(data, "floor:", "end", "=");
        ceilings = ResourceUtil.readShortRows(data, "ceil:", "end", "=");

        if (spriteFiles != null && spriteFiles.length > 0) {
            frames = new SpriteBox[spriteFiles.length];
            for (int i = 0; spriteFiles != null && i < spriteFiles.length; i++) {
                if (spriteFiles[i] != null && !spriteFiles[i].equals("")) {
                    String filename = spriteFiles[i];
                    if (filename.toLowerCase().endsWith(".gf") ||
                            filename.toLowerCase().endsWith(".png")) {
                        Image img = ResourceCache.getImage(new StringBuffer().append(resDir).append(filename).toString());
                        frames[i] = new SpriteBox(img, frameRects[i], baseType);
                    } else if (filename.toLowerCase().endsWith(".av")) {
                        SelectionList anim = new SelectionList();
                        anim.load(new StringBuffer().append(resDir).append(filename).toString());
                        frames[i] = new SpriteBox(anim, frameRects[i]);
                    }
                }
            }
        }
    }

    /**
     * Grows the array by one slot per call, copying every existing entry, and places the node
     * last. Nothing prevents the same node from being added twice.
     */
    public final void addActor(SceneNode node) {
        if (actors == null) {
            actors = new SceneNode[1];
        } else {
            SceneNode[] newArray = new SceneNode[actors.length + 1];
            System.arraycopy(actors, 0, newArray, 0, actors.length);
            actors = newArray;
        }
        actors[actors.length - 1] = node;
    }

    /**
     * Nulls only the first slot holding this exact node; the array keeps its length until
     * trimActors.
     */
    public final void removeActor(SceneNode node) {
        int index = -1;
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] == node) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            actors[index] = null;
        }
    }

    /**
     * Nulls every actor with this tag, not just the first.
     */
    public final void removeActorsById(int id) {
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors != null && actors[i] != null && actors[i].tag == id) {
                actors[i] = null;
            }
        }
    }

    /**
     * Drops trailing null slots only, so [a, null, b, null] becomes [a, null, b]. An all-null
     * array is left as it is. Once sortActors has run, as it does in paint, every null is
     * trailing.
     */
    public final void trimActors() {
        if (actors != null) {
            for (int i = actors.length - 1; i >= 0; i--) {
                if (actors[i] != null) {
                    if (i < actors.length - 1) {
                        SceneNode[] newArray = new SceneNode[i + 1];
                        System.arraycopy(actors, 0, newArray, 0, newArray.length);
                        actors = newArray;
                    }
                    break;
                }
            }
        }
    }

    public final void paint(Graphics g, int screenX, int screenY) {
        sortActors();
        // Shifts world coordinates so viewX, viewY lands on screenX, screenY; the translate at the
        // end undoes this.
        g.translate(-viewX + screenX, -viewY + screenY);

        // Draw floors (if no layer filter)
        if (layerFilter == null) {
            for (int i = 0; floors != null && i < floors.length; i++) {
                if (frames[floors[i][0]] != null) {
                    short[] rect = frames[floors[i][0]].bounds;
                    if (rect != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                            floors[i][1] + rect[0], floors[i][2] + rect[1], rect[2], rect[3])) {
                        frames[floors[i][0]].draw(g, floors[i][1], floors[i][2]);
                    }
                }
            }
        }

        int actorIndex = 0;
        // Without scene objects there is no interleaving: actors go in y order until the first
        // null, which after sorting marks the end of the live actors.
        if (scenes == null) {
            // Draw all actors without composite scenes
            for (int i = 0; actors != null && i < actors.length; i++) {
                if (layerFilter != null && actors[i] != null && !ResourceUtil.containsShort(layerFilter, actors[i].tag)) {
                    // skip if layer doesn't match
                } else {
                    if (actors[i] == null) break;

                    short[] rect = actors[i].getBounds();
                    if (rect != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                            actors[i].x + rect[0], actors[i].y + rect[1], rect[2], rect[3])) {
                        actors[i].paint(g);
                    }
                }
            }
        } else {
            // Actors are split into y bands by the objects' y values. With objects at y 100 and
            // 200 and actors at 50, 150 and 250, the order is 50, object 0, 150, object 1, 250.
            short topY = scenes[0][2];
            for (actorIndex = 0; actors != null && actorIndex < actors.length; actorIndex++) {
                if (layerFilter != null && actors[actorIndex] != null && !ResourceUtil.containsShort(layerFilter, actors[actorIndex].tag)) {
                    continue;
                }
                if (actors[actorIndex] == null) {
                    // A null ends the live actors, so actorIndex jumps to the end and the later
                    // bands draw no actors.
                    actorIndex = actors.length;
                    break;
                }
                short[] rect = actors[actorIndex].getBounds();
                if (rect != null) {
                    // The first actor with y greater than scenes[0][2] stops this pass, and
                    // actorIndex stays on it so the band loop resumes there.
                    if (actors[actorIndex].y > topY) break;
                    if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                            actors[actorIndex].x + rect[0], actors[actorIndex].y + rect[1], rect[2], rect[3])) {
                        actors[actorIndex].paint(g);
                    }
                }
            }
        }

        for (int i = 0; scenes != null && i < scenes.length; i++) {
            if (i > 0 && i < scenes.length) {
                // For object i, draws the actors from actorIndex whose y is greater than
                // scenes[i-1][2] and at most scenes[i][2], then draws the object itself.
                for (int j = actorIndex; actors != null && j < actors.length; j++) {
                    if (layerFilter == null || actors[j] == null || ResourceUtil.containsShort(layerFilter, actors[j].tag)) {
                        if (actors[j] == null) {
                            actorIndex = actors.length;
                            break;
                        }
                        short[] rect = actors[j].getBounds();
                        if (rect != null) {
                            if (actors[j].y > scenes[i - 1][2]) {
                                if (actors[j].y > scenes[i][2]) break;
                                if (ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                                        actors[j].x + rect[0], actors[j].y + rect[1], rect[2], rect[3])) {
                                    actors[j].paint(g);
                                }
                                actorIndex = j + 1;
                            }
                        } else {
                            actorIndex = j + 1;
                        }
                    } else {
                        actorIndex = j + 1;
                    }
                }
            }
            short[] rect;
            // Scene objects are drawn only when there is no layer filter, but their y values still
            // set the band order.
            if (layerFilter == null && frames[scenes[i][0]] != null) {
                rect = frames[scenes[i][0]].bounds;
                if (rect != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                        scenes[i][1] + rect[0], scenes[i][2] + rect[1], rect[2], rect[3])) {
                    frames[scenes[i][0]].draw(g, scenes[i][1], scenes[i][2]);
                }
            }
        }

        if (scenes != null) {
            // Actors whose y is greater than the last object's y are drawn after every scene
            // object.
            short bottomY = scenes[scenes.length - 1][2];
            for (int i = actorIndex; actors != null && i < actors.length; i++) {
                if (layerFilter == null || actors[i] == null || ResourceUtil.containsShort(layerFilter, actors[i].tag)) {
                    if (actors[i] == null) break;
                    short[] rect = actors[i].getBounds();
                    if (rect != null && actors[i].y > bottomY &&
                            ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                                    actors[i].x + rect[0], actors[i].y + rect[1], rect[2], rect[3])) {
                        actors[i].paint(g);
                    }
                }
            }
        }

        if (layerFilter == null) {
            for (int i = 0; ceilings != null && i < ceilings.length; i++) {
                if (frames[ceilings[i][0]] != null) {
                    short[] rect = frames[ceilings[i][0]].bounds;
                    if (rect != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                            ceilings[i][1] + rect[0], ceilings[i][2] + rect[1], rect[2], rect[3])) {
                        frames[ceilings[i][0]].draw(g, ceilings[i][1], ceilings[i][2]);
                    }
                }
            }
        }


        // Restores the Graphics origin changed above, so callers get it back unchanged.
        g.translate(viewX - screenX, viewY - screenY);
    }

    /**
     * Calls startAnimation on every loaded frame.
     */
    public final void updateFrames() {
        for (int i = 0; frames != null && i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].startAnimation();
            }
        }
    }

    /**
     * Draws the boxes of scene objects that meet the view, then calls paintLate on every non-null
     * actor with no clipping or layer filter, using g as given.
     */
    public final void drawObjects(Graphics g) {
        for (int i = 0; scenes != null && i < scenes.length; i++) {
            if (scenes[i] != null && frames[scenes[i][0]] != null) {
                short[] rect = frames[scenes[i][0]].bounds;
                if (rect != null && ResourceUtil.rectsIntersect(viewX, viewY, viewWidth, viewHeight,
                        scenes[i][1] + rect[0], scenes[i][2] + rect[1], rect[2], rect[3])) {
                    frames[scenes[i][0]].drawBoxes(g, scenes[i][1], scenes[i][2]);
                }
            }
        }
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].paintLate(g);
            }
        }
    }

    /**
     * Each value is stored as a short.
     */
    public final void setBounds(int left, int top, int width, int height) {
        viewX = (short) left;
        viewY = (short) top;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    /**
     * Shell sort by y with gaps of len/2, len/4 and so on down to 1. A null counts as
     * Short.MAX_VALUE, so nulls move to the end; for example, y [30, null, 10] becomes [10, 30,
     * null].
     */
    private void sortActors() {
        if (actors == null) return;
        int len = actors.length;

        for (int n = len / 2; n != 0; n /= 2) {
            for (int i = n; i < len; i++) {
                SceneNode held = null;
                short key = Short.MAX_VALUE;
                if (actors[i] == null) {
                    key = Short.MAX_VALUE;
                } else {
                    held = actors[i];
                    key = actors[i].y;
                }
                int j = i - n;
                short compareKey = Short.MAX_VALUE;
                if (actors[j] == null) {
                    compareKey = Short.MAX_VALUE;
                } else {
                    compareKey = actors[j].y;
                }
                // Shifts larger keys up one gap at a time until the held key is no smaller or the
                // index leaves the array.
                while (key < compareKey && j >= 0 && j < len) {
                    actors[j + n] = actors[j];
                    j -= n;
                    if (j >= 0 && j < len) {
                        if (actors[j] == null) {
                            compareKey = Short.MAX_VALUE;
                        } else {
                            compareKey = actors[j].y;
                        }
                    } else {
                        break;
                    }
                }
                actors[j + n] = held;
            }
        }
    }

    /**
     * Tests against everything except other, using a one-element array as the exclude list.
     */
    public final boolean collides(short[] selfRects, SceneNode other, int layerType) {
        SceneNode[] exclude = new SceneNode[1];
        exclude[0] = other;
        return collidesWith(selfRects, exclude, layerType);
    }

    /**
     * selfRects holds packed [x, y, w, h] groups, and a null selfRects returns false. Returns true
     * at the first overlap with either a scene object's boxes translated to its position, or the
     * layerType frame rects of a visible actor that is not excluded.
     */
    private boolean collidesWith(short[] selfRects, SceneNode[] exclude, int layerType) {
        if (selfRects == null) return false;

        // check scene objects
        for (int i = 0; scenes != null && i < scenes.length; i++) {
            if (scenes[i] != null) {
                // Scene objects whose frame is missing or has no bounds are skipped.
                short[] sceneRect = (frames[scenes[i][0]] != null) ? frames[scenes[i][0]].bounds : null;
                if (sceneRect != null) {
                    short[] boxes = frames[scenes[i][0]].translatedBoxes(scenes[i][1], scenes[i][2], layerType);
                    if (boxes != null) {
                        for (int j = 0; j < selfRects.length; j += 4) {
                            for (int k = 0; k < boxes.length; k += 4) {
                                if (ResourceUtil.rectsIntersect(selfRects[j], selfRects[j + 1], selfRects[j + 2], selfRects[j + 3],
                                        boxes[k], boxes[k + 1], boxes[k + 2], boxes[k + 3])) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // check actors (excluding those in exclude list)
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null && actors[i].visible) {
                // exclude_me stays true for actors not in the list, and only those actors are
                // tested.
                boolean exclude_me = true;
                for (int j = 0; exclude != null && j < exclude.length; j++) {
                    if (exclude[j] == actors[i]) {
                        exclude_me = false;
                        break;
                    }
                }
                if (exclude_me) {
                    short[] actorRect = actors[i].getBounds();
                    if (actorRect != null) {
                        short[] actorBoxes = actors[i].getFrameRect(layerType);
                        if (actorBoxes != null) {
                            for (int j = 0; j < selfRects.length; j += 4) {
                                for (int k = 0; k < actorBoxes.length; k += 4) {
                                    if (ResourceUtil.rectsIntersect(selfRects[j], selfRects[j + 1], selfRects[j + 2], selfRects[j + 3],
                                            actorBoxes[k], actorBoxes[k + 1], actorBoxes[k + 2], actorBoxes[k + 3])) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // Finds the last actor with the given tag
    public final SceneNode findActor(int tagValue) {
        // Returns null if no actor matches. paint reorders actors by y, so with duplicate tags the
        // result can change after a paint.
        SceneNode result = null;
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null && actors[i].tag == tagValue) {
                result = actors[i];
            }
        }
        return result;
    }
}
