/*
 * Draws a black wipe on the canvas and, when a covering wipe completes, switches the battle scene.
 * Callers set the destination with setTarget and a phase with setPhase, then call startClosing or
 * startOpening. paint advances the wipe one step per frame, and isRunning stays true until that
 * direction ends. A finished opening stores nextSub in GameScene.pendingEvent before calling
 * enterScene with nextScene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Wipe transition made of black bars that move 20 pixels per paint. Only PHASE_MAIN draws
 * anything; in other phases the transition ends on the next paint.
 */
public final class Hud {
    private byte phase;
    public static byte PHASE_MAIN = 0;
    private boolean closing;
    private boolean opening;
    public short nextScene;
    public short nextSub;
    /**
     * Closing counts up from 0, and opening counts up from minus the screen width to 0.
     */
    public int offset;

    public final void setPhase(int phase) {
	this.phase = (byte) phase;
    }

    public final void startClosing() {
	closing = true;
	opening = false;
	offset = 0;
    }

    public final void startOpening() {
	closing = false;
	opening = true;
	if (phase == PHASE_MAIN) {
	    offset = -GameCanvas.instance.screenWidth;
	} else {
	    offset = 0;
	}
    }

    public final boolean isRunning() {
	if (closing || opening) {
	    return true;
	}
	return false;
    }

    public final void setTarget(int sceneId, int subId) {
	nextScene = (short) sceneId;
	nextSub = (short) subId;
    }

    public final void paint(Graphics g) {
	if (phase == PHASE_MAIN) {
	    if (closing) {
		if (offset > GameCanvas.instance.screenWidth) {
		    closing = false;
		}
		g.setColor(0);
		g.fillRect(offset, 0, 4, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 20), 0, 8, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 40), 0, 12, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 60), 0, 16, GameCanvas.instance.screenHeight);
		// The solid block sits right of four widening bars, so as offset grows the black slides
		// right and uncovers the screen from the left.
		g.fillRect((offset + 80), 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		offset += 20;
	    } else if (opening) {
		if (offset >= 0) {
		    opening = false;
		    GameScene.pendingEvent = (byte) nextSub;
		    GameCanvas.instance.battleScene.enterScene(nextScene);
		}
		g.setColor(0);
		g.fillRect(offset, 0, 4, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 20), 0, 8, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 40), 0, 12, GameCanvas.instance.screenHeight);
		g.fillRect((offset + 60), 0, 16, GameCanvas.instance.screenHeight);
		g.fillRect(offset, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
		g.fillRect((offset + GameCanvas.instance.screenWidth + 20 - 16), 0, 16,
			GameCanvas.instance.screenHeight);
		g.fillRect((offset + GameCanvas.instance.screenWidth + 40 - 12), 0, 12,
			GameCanvas.instance.screenHeight);
		g.fillRect((offset + GameCanvas.instance.screenWidth + 60 - 8), 0, 8,
			GameCanvas.instance.screenHeight);
		g.fillRect((offset + GameCanvas.instance.screenWidth + 80 - 4), 0, 4,
			GameCanvas.instance.screenHeight);
		// Clamping the last step to 0 makes the finish test fire on the next paint; with a width
		// of 176, offset runs -176, -156 through -16, then 0.
		if (offset + 20 <= 0) {
		    offset += 20;
		} else {
		    offset = 0;
		}
	    }
	} else {
	    // Other phases draw no wipe: it ends at once, and an opening enters its scene.
	    closing = false;
	    if (opening) {
		opening = false;
		GameScene.pendingEvent = (byte) nextSub;
		GameCanvas.instance.battleScene.enterScene(nextScene);
	    }
	}
    }
}
