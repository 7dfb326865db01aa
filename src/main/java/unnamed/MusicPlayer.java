package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music: one MIDI track from /mid at a time. A device that cannot play it stays
 * silent and the game goes on.
 */
public final class MusicPlayer {
	private static String source;
	private static Player player;
	private static int loopCount = 1;
	private static int volume = 100;
	private static boolean muted;

	/** Releases the current track and remembers the next one; null only releases. */
	public static void setSource(String path) {
		close();
		source = path;
	}

	/** Plays per start; -1 repeats forever. */
	public static void setLoopCount(int n) {
		// 0 is taken as 1, so a track plays at least once per start.
		loopCount = n == 0 ? 1 : n;
	}

	public static void play() {
		// Nothing is created while muted or without a track.
		if (source == null || muted) {
			return;
		}
		try {
			if (player == null) {
				// The path is resolved through String's class, so it has to be absolute, as under
				// /mid.
				InputStream in = source.getClass().getResourceAsStream(source);
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.prefetch();
			}
			// A track that is already playing keeps its loop count and volume.
			if (player.getState() == Player.STARTED) {
				return;
			}
			player.setLoopCount(loopCount);
			applyVolume();
			player.start();
		} catch (Throwable e) {
			close();
		}
	}

	/** Stops and rewinds, so the next play starts from the beginning. */
	public static void stop() {
		pause();
		if (player != null) {
			try {
				player.setMediaTime(0);
			} catch (Throwable e) {
				close();
			}
		}
	}

	public static void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
				close();
			}
		}
	}

	/** Carries on from where the track stopped. */
	public static void resume() {
		play();
	}

	public static boolean isMuted() {
		return muted;
	}

	public static void setMuted(boolean m) {
		// Unmuting carries on from where the track was paused.
		muted = m;
		if (m) {
			pause();
		} else {
			play();
		}
	}

	/** 0 to 100. */
	public static int getVolume() {
		return volume;
	}

	/**
	 * Takes effect at once on a live player; otherwise it applies at the next start.
	 */
	public static void setVolume(int v) {
		volume = v;
		applyVolume();
	}

	private static void applyVolume() {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	private static void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
