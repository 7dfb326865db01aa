package unnamed;

/**
 * Script sink: runs a script found on a box, a frame or an item; source is what carried it. A null
 * or empty script does nothing.
 */
public interface ScriptHandler {
	/**
	 * source may be null, as when the world runs a script of its own.
	 */
	void runScript(String script, Object source);
}
