/**
 * Sound effects of the script commands 044 to 046: sound n is the resource /s<n>.mid. One sound
 * plays at a time.
 */
public final class Audio {

	static MidiPlayer sound;
	static int soundId = -1;

	public static void play(int id) {
		// The count 1 replaces the endless loop that MidiPlayer sets, so play sounds once.
		playLoop(id, 1);
	}

	public static void stop(int id) {
		if (sound != null && soundId == id) {
			sound.stop();
			if (sound.player != null) {
				sound.player.close();
			}
			sound = null;
			soundId = -1;
		}
	}

	/** loops is the MMAPI loop count: -1 for ever, otherwise at least 1. */
	public static void playLoop(int id, int loops) {
		// Stopping the current sound by its own id closes its player before the new one is made,
		// which keeps one sound at a time.
		stop(soundId);
		sound = new MidiPlayer("/s" + id + ".mid");
		soundId = id;
		if (sound.player != null) {
			try {
				sound.player.setLoopCount(loops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sound.play();
	}
}
