/*
 * Draws an animation player at its actor's screen position, with y lifted by the actor's z. It
 * advances one frame every fourth tick of the canvas frame counter. After one full pass and one
 * replay, it marks its own entry in the battle scene overlay as dead.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroSprite extends SceneNode {
	private SelectionList player;

	private short stepCount;

	public SceneNode actor;

	public IntroSprite(SceneNode actor, SelectionList player) {
		this.actor = actor;
		this.player = player;
	}

	public final short[] getFrameRect(int index) {
		return null;
	}

	public final short[] getBounds() {
		return null;
	}

	public final void paint(Graphics graphics) {
		player.setPosition(actor.x, actor.y - actor.z);
		player.paint(graphics);

		if (GameCanvas.instance.frameCounter % 4 == 0) {
			if (player.position < player.getCurrentLength() - 1) {
				player.next(false);
			} else if (stepCount < 1) {
				stepCount++;
				player.setPosition(0);
			} else {
				for (int i = 0; GameCanvas.instance.battleScene.overlay.items != null
						&& i < GameCanvas.instance.battleScene.overlay.items.length; i++) {
					if ((IntroSprite) GameCanvas.instance.battleScene.overlay.items[i] == this) {
						((IntroSprite) GameCanvas.instance.battleScene.overlay.items[i]).dead = true;
					}
				}
			}

		}
	}

	public final void paintLate(Graphics graphics) {
	}
}
