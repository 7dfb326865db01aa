package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Builds the next scene behind a loading bar: the title, a new game (after its tutorial battle
 * when asked) or a saved game, then shows it.
 */
public final class LoadScreen extends ProgressScreen {
	/** The scene number of the title. */
	public static final int TITLE = 2;
	/** The hero's settings for a new game. */
	private static final String HERO_CONFIG = "/str/config_hero.str";
	private ShareRecord record;
	private boolean tutorial;
	private boolean toTitle;
	private ProgressScreen next;

	public LoadScreen(ShareRecord record, boolean tutorial) {
		this.record = record;
		this.tutorial = tutorial;
	}

	/**
	 * Any scene other than TITLE builds a new game without the tutorial.
	 */
	public LoadScreen(int scene) {
		this.toTitle = scene == TITLE;
	}

	/**
	 * Everything is built in a single step.
	 */
	public int getResourceCount() {
		return 1;
	}

	public boolean loadResource(int step) {
		try {
			// Collects garbage before building, so the old scene's memory can be reused.
			System.gc();
			if (toTitle) {
				next = new MenuCanvas();
			} else {
				PlayerProfile profile = new PlayerProfile();
				ElementFilter world = new ElementFilter(profile);
				// The hero's defaults are read first and the slot is loaded after them.
				profile.loadConfig(HERO_CONFIG, world);
				if (record != null) {
					world.loadGame(record.slot);
				}
				// The tutorial battle gets the profile but not the world built here.
				next = tutorial ? (ProgressScreen) new FightCanvas(null, "1", "-1", "forest", true, "-1", "", 0, 0, profile, 1) : world;
			}
			return true;
		} catch (Throwable e) {
			AppDisplay.getInstance().reportError(e, "LoadScreen.load()");
			return false;
		}
	}

	public void onStop() {
		AppDisplay.getInstance().showScreen(next);
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, AppDisplay.getInstance().width, AppDisplay.getInstance().height);
	}
}
