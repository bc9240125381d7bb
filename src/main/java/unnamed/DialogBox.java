/*
 * The player is built once, and any failure there leaves player null, so play and stop then do
 * nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Looping music from a MIDI file at the root of the jar. It plays only while the sound setting is
 * on, and a sound that can't be played is skipped without stopping the game.
 */
public class DialogBox {
	private Player player;

	public DialogBox(String res) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(res), "audio/midi");
			// A loop count of -1 repeats without end until stop.
			player.setLoopCount(-1);
			player.realize();
		} catch (Throwable e) {
			player = null;
		}
	}

	public void play() {
		try {
			// The sound setting is read on every call, so it governs only new starts.
			if (player != null && GameUtil.settingsData[0] == 1)
				player.start();
		} catch (Throwable e) {
		}
	}

	public void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (Throwable e) {
		}
	}
}
