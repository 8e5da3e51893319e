/*
 * Wraps one media Player for a MIDI resource. The constructor creates, realizes and prefetches the
 * player. play, stop, pause and toggle then drive it, and each does nothing when player is null
 * because creation failed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one .mid resource through javax.microedition.media, looping, at GameScreen.volume
 * (0 to 100).
 */
public final class MidiPlayer {

	Player player;

	public MidiPlayer(String path) {
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.prefetch();
			// The player loops forever by default; Audio.playLoop sets its own count after
			// construction.
			player.setLoopCount(-1);
		} catch (Exception e) {
			System.out.println(path + "!!");
		}
	}

	public final void play() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				// Volume is applied on every play, so a changed GameScreen.volume takes effect at
				// the next start.
				volume.setLevel(GameScreen.volume);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops and rewinds, so the next play starts from the beginning. */
	public final void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops and keeps the position. */
	public final void pause() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void toggle() {
		// toggle stops rather than pauses, so the next toggle starts from the beginning.
		if (player != null && player.getState() == Player.STARTED) {
			stop();
		} else {
			play();
		}
	}
}
