package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Settings read from a string table whose entries are "key=value"; the value is everything after
 * the first '=', since values are expressions and scripts.
 */
public final class ConfigFile {
	private Hashtable values = new Hashtable();

	public ConfigFile(String path) throws IOException {
		String[] entries = StringTable.readStringsResource(path);
		for (int i = 0; i < entries.length; i++) {
			int at = entries[i].indexOf('=');
			// Entries without '=', or starting with it, are skipped. A later entry with the same
			// key replaces an earlier one.
			if (at > 0) {
				values.put(entries[i].substring(0, at), entries[i].substring(at + 1));
			}
		}
	}

	/** The value, or null when the key is absent. */
	public String getValue(String key) {
		return (String) values.get(key);
	}

	public void set(String key, String value) {
		// Changes only the values in memory.
		values.put(key, value);
	}
}
