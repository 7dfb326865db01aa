package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * The header of a save slot: a 40x40 thumbnail, when it was saved and what the slot list shows.
 */
public final class ShareRecord {
	public final int slot;
	public final int[] thumbnail;
	public final long time;
	/** "MM/dd HH:mm" of the save time. */
	public final String label;
	public final String mapPath, playerName, levelText;

	public ShareRecord(int slot, int[] thumbnail, long time, String mapPath, String playerName, String levelText) {
		this.slot = slot;
		this.thumbnail = thumbnail;
		this.time = time;
		this.mapPath = mapPath;
		this.playerName = playerName;
		this.levelText = levelText;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// Uses the device's time zone. MONTH counts from 0, hence the + 1. Example: 5 March 9:07
		// gives "03/05 09:07".
		label = twoDigits(c.get(Calendar.MONTH) + 1) + "/" + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	/**
	 * Pads only 0 to 9; other values pass as they are.
	 */
	private static String twoDigits(int v) {
		return v < 10 ? "0" + v : String.valueOf(v);
	}
}
