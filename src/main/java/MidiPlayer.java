/*
 * Plays a MIDI track from an in-memory byte array. loadMidi releases any current player, reads the
 * bytes either directly or from cache group 2 depending on notClearRes, then realizes and
 * prefetches the new player. The playing flag makes repeated start or stop calls do nothing.
 * release deallocates the player and closes it unless notUseMusicClose is set.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	
	private Player player;
	private VolumeControl volumeControl;
	private byte volume = 100;
	private boolean playing;
	
	public final void loadMidi(String path) {
		try {
			byte[] data = null;
			if(player != null){
				stop();
				release();
			}
			if (!GameConfig.notClearRes) {
				data = ResourceUtil.readResourceBytes(path);
			} else {
				data = ResourceCache.getData(path, 2);
			}
			if(data == null)return;
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			// Loops forever by default until setLoopCount overrides it.
			player.setLoopCount(-1);
			player.prefetch();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (MediaException ex) {
			ex.printStackTrace();
		}catch (Exception e) {
		}
	}
	
	public final void setLoopCount(int loopCount) {
		if (player!=null) {
			player.setLoopCount(loopCount);
		}
	}
	
	public final void setVolume(int volume) {
		this.volume = (byte) volume;
		if (player!=null) {
			// The control is fetched again from the current player, since release clears it.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		if (volumeControl!=null) {
			volumeControl.setLevel(this.volume);
		}
	}
	
	public final void start() {
		if (player!=null && !playing) {
			try {
				player.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Set even if start threw, so stop will still try to stop the player.
			playing = true;
		}
	}
	
	public final void stop() {
		if (player!=null && playing) {
			try {
				player.stop();
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
			playing = false;
		}
	}
	
	public final void release() {
		if (player!=null) {
			player.deallocate();
			if (!GameConfig.notUseMusicClose) player.close();
			player = null;
			volumeControl = null;
		}
		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
