/*
 * The world scene of the game: it loads the map and its art in counted steps, turns each map
 * element into a stone, gate, bird, dig spot or talker, and then on every tick runs queued script
 * statements, walks the hero and eases the camera after him. Keys go to the first open layer in a
 * fixed order: the pause, the dig prompt, the purchase prompt, the shop, the menu, the dialog, and
 * only then the hero. Scripts reach the rest of the game through run, and their effects are kept
 * in the events variables. saveGame writes those variables and the profile to record stores, and
 * loadGame reads them back in the same order. Script statements wait in one shared queue that a
 * dialog or a timed wait can hold back across ticks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The world scene: the map and its actors, the hero walking among them, the scripts they carry,
 * and the in-game menu on top. A map element's name says what it is, as "kind[:arg][|script]":
 * start (where a new game begins), npc (runs its script when the hero faces it and presses fire),
 * block:small or block:large (a stone; the script runs when it settles), gate:id, bird:lane and
 * dig:item (a spot to dig, the item left empty for a roll on the ore table; the script runs
 * after digging).
 */
public final class ElementFilter extends ProgressScreen implements ScriptHandler {
	/** The first map of a new game. */
	public static final String FIRST_MAP = "/map/forest.map";
	/**
	 * Map cell size in pixels, used as both cell width and height for AnimatedSprite.load, and as
	 * the length of the step ahead() looks beyond the hero's feet.
	 */
	private static final int CELL = 16;
	/**
	 * The music statement handed to every battle started by game.battle.
	 */
	private static final String BATTLE_SCRIPT = "midi.play(fight,-1)";
	/**
	 * Script method names whose index selects the field adjust() sets. body writes buff
	 * adjustments in this order and loadGame reads them back in it, so reordering breaks old
	 * saves.
	 */
	private static final String[] ADJUSTMENTS = { "setHpAdj", "setJiLiAdj", "setJiLiSpeedAdj", "setAtkAdj", "setDefAdj", "setFanJiAdj", "setZhanYiAdj", "setHuiXinAdj", "setMingZhongAdj" };

	public AnimatedSprite map;
	/** The game's event flags, eventN, and what the world remembers of its maps. */
	public ExpressionParser events = new ExpressionParser();
	/** The direction keys held, each with the time it went down. */
	public Hashtable keyState = new Hashtable();
	/** The one gate the hero may pass. */
	public Actor target;
	public Player player;
	public GameCanvas menu;
	public String mapPath = FIRST_MAP;
	/**
	 * heroX stays -1 until a "start" element or a loaded save sets it, and filter only takes the
	 * start position while it is still -1. heroDirection 2 is south in the mover codes.
	 */
	private int heroX = -1, heroY = -1, heroDirection = 2;
	/**
	 * Kept in saves; null music means silence, and -1 is the loop count passed for endless play.
	 */
	private String music = "world";
	private int musicLoops = -1;
	private PlayerProfile profile;
	private AppDisplay host;
	private DialogPanel painter;
	private TextPanel dialog;
	private AnimationLoader elements, heroAnims, menuAnims, portraits;
	private Image[] worldImages, heroImages, menuImages, portraitImages;
	/**
	 * The map's last layer: the hero, the stones and everything ahead() searches live here.
	 */
	private HitWorld ground;
	private int cameraX, cameraY;
	/**
	 * Element to script. For a dig spot the value is "item|script", with either part possibly
	 * empty.
	 */
	private Hashtable scripts = new Hashtable();
	private Hashtable gates = new Hashtable();
	/**
	 * Stone to its "_x_y" id, taken from its map position; it keys the stone's event variables.
	 */
	private Hashtable blockIds = new Hashtable();
	private Vector digSpots = new Vector();
	/**
	 * Index in digSpots of the spot last dug, kept between dig and afterDig.
	 */
	private int digging = -1;
	/**
	 * Statements waiting to run, each stored as {statement text, source object}.
	 */
	private Vector queue = new Vector();
	/**
	 * True while runQueue drains the queue. It stops runQueue from re-entering and makes runScript
	 * insert nested statements at the front instead of appending them.
	 */
	private boolean running;
	private Timer wait = new Timer(0);
	/**
	 * Arguments of a game.changeMap statement (path, x, y), applied at the end of the tick rather
	 * than in the middle of a script.
	 */
	private String[] pendingMap;
	private Block carried;
	/**
	 * blockX and blockY hold a stone's position before a move, so offerBlock can put it back;
	 * moving is the direction of the current walk step.
	 */
	private int blockX, blockY, moving;
	private boolean dashing;
	private int lastDirection;
	private long lastTap;
	/**
	 * The scene's own pause, set by onResume and cleared by the star key; it is separate from
	 * AppDisplay's pause.
	 */
	private boolean paused;
	private String[] loadingTip;

	public ElementFilter(PlayerProfile profile) {
		this.profile = profile;
		this.host = AppDisplay.getInstance();
	}

	// ---------------------------------------------------------------- loading

	public int getResourceCount() {
		// After a battle the player already exists, so one step that loads nothing is enough.
		if (player != null) {
			return 1;
		}
		try {
			// Each .bin starts with its image count, the int ResourceGen writes before the images.
			worldImages = new Image[ResourceReader.readInt("/bin/world.bin")];
			heroImages = new Image[ResourceReader.readInt("/bin/hero.bin")];
			menuImages = new Image[ResourceReader.readInt("/bin/gamemenu.bin")];
			portraitImages = new Image[ResourceReader.readInt("/bin/portrait.bin")];
			painter = GameConfig.getSpriteSheet();
			loadingTip = StringUtil.wrapText(GameConfig.tipsLoading[StringUtil.randomRange(0, GameConfig.tipsLoading.length - 1)], host.width - 30, GameConfig.defaultFont);
		} catch (IOException e) {
			host.reportError(e, "ElementFilter.getResourceCount()");
			return 1;
		}
		// One step per image, plus step 0 for animations and map and one final step that builds
		// the hero and menu.
		return worldImages.length + heroImages.length + menuImages.length + portraitImages.length + 2;
	}

	/**
	 * Step 0 reads the animations and the map, the next steps decode the images they use, and the
	 * last one places the hero and builds the menu. Coming back from a battle loads nothing.
	 */
	public boolean loadResource(int step) {
		try {
			if (player != null) {
				return true;
			}
			// Steps 1..images decode the images in the order world, hero, menu, portraits.
			// Example: with 3 world, 2 hero, 1 menu and 1 portrait image, step 5 gives i=4; 4 is
			// not below 3, so i becomes 1, which is below 2, and hero image 1 is decoded.
			int images = worldImages.length + heroImages.length + menuImages.length + portraitImages.length;
			if (step == 0) {
				elements = AnimationLoader.load("/ant/world.ant");
				heroAnims = AnimationLoader.load("/ant/hero.ant");
				menuAnims = AnimationLoader.load("/ant/gamemenu.ant");
				portraits = AnimationLoader.load("/ant/portrait_simon.ant");
				loadMap();
			} else if (step <= images) {
				int i = step - 1;
				if (i < worldImages.length) {
					decodeWorldImage(i);
				} else if ((i -= worldImages.length) < heroImages.length) {
					decode("/bin/hero.bin", heroImages, i, heroAnims.usesImage(i));
				} else if ((i -= heroImages.length) < menuImages.length) {
					decode("/bin/gamemenu.bin", menuImages, i, menuAnims.usesImage(i));
				} else {
					i -= menuImages.length;
					decode("/bin/portrait.bin", portraitImages, i, portraits.usesImage(i));
				}
			} else {
				map.setImages(worldImages);
				player = new Player(heroAnims, this, heroX, heroY);
				player.setImages(heroImages);
				player.listener = this;
				// Flying depends on fee 4 being paid; onFeeSuccess sets it again after a payment.
				player.flying = GameConfig.isFeePaid(4);
				player.setDirection(heroDirection);
				ground.addElement(player);
				menu = new GameCanvas(menuAnims, menuImages, this, profile);
				dialog = new TextPanel(GameConfig.dialogBackgroundColor, host.width - 8, host.height >> 2, GameConfig.defaultFont, GameConfig.dialogLineSpacing);
				// Snaps the camera onto the hero instead of easing from 0,0.
				follow(true);
			}
			return true;
		} catch (Throwable e) {
			// Returning false makes AppDisplay run the garbage collector and retry this step once.
			host.reportError(e, "ElementFilter.loadResource(" + step + ")");
			System.gc();
			return false;
		}
	}

	private static void decode(String bin, Image[] images, int i, boolean used) throws IOException {
		// Images that no module uses stay null, and decoded ones are not decoded again, so
		// changeMap can call this for every index and pay only for new images.
		if (used && images[i] == null) {
			byte[] bytes = ResourceReader.readChunk(bin, i);
			images[i] = Image.createImage(bytes, 0, bytes.length);
		}
	}

	private void decodeWorldImage(int i) throws IOException {
		// A world image is needed if a map cell or any element animation draws from it.
		decode("/bin/world.bin", worldImages, i, map.hasFrame(i) || elements.usesImage(i));
	}

	/** Reads mapPath; the elements pass through filter on the way in. */
	private void loadMap() throws IOException {
		// These tables are filled again by filter while AnimatedSprite.load reads the map, so they
		// must be cleared first. The target comes back through filter when the gate's event is
		// still set.
		scripts.clear();
		gates.clear();
		blockIds.clear();
		digSpots.removeAllElements();
		target = null;
		map = AnimatedSprite.load(mapPath, CELL, CELL, elements, this);
		ground = map.layers[map.layers.length - 1];
	}

	/** Makes each map element what its name says, or drops what the world has used up. */
	public Element filter(Element e) {
		// The name is split at the first '|' and only then at ':', so a ':' inside the script does
		// not change the kind. Example: "block:small|game.markEvent(3)" gives kind "block", arg
		// "small" and script "game.markEvent(3)".
		String kind = e.name;
		String script = null;
		String arg = "";
		int at = kind.indexOf('|');
		if (at >= 0) {
			script = kind.substring(at + 1);
			kind = kind.substring(0, at);
		}
		if ((at = kind.indexOf(':')) >= 0) {
			arg = kind.substring(at + 1);
			kind = kind.substring(0, at);
		}
		// Every element offered here is treated as an Actor for its animation.
		Animation shape = ((Actor) e).shape;
		// The id comes from the map position, not the current one, so a stone keeps its key after
		// it moves. Example: an element at 32,48 gives "_32_48" and the variable "stone_32_48".
		String id = "_" + e.x + "_" + e.y;
		Element made = e;
		if (kind.equals("start")) {
			if (heroX < 0) {
				heroX = e.x;
				heroY = e.y;
			}
			// The start marker only supplies a position and is not kept on the map.
			return null;
		} else if (kind.equals("block")) {
			Block b = new Block(shape, e.x, e.y, arg.equals("small"), script);
			// A stone settled earlier goes back to where it settled and stays inactive.
			if (events.evaluate("stone" + id) == 1) {
				b.active = false;
				b.moveHorizontal((int) events.evaluate("stonex" + id));
				b.moveVertical((int) events.evaluate("stoney" + id));
			}
			blockIds.put(b, id);
			made = b;
		} else if (kind.equals("gate")) {
			Gate g = new Gate(shape, e.x, e.y, this);
			gates.put(arg, g);
			// A gate opened earlier becomes the target again, so the edge arrow keeps pointing to
			// it after a reload.
			if (events.evaluate("gate_" + arg) == 1) {
				target = g;
			}
			made = g;
		} else if (kind.equals("bird")) {
			made = new Projectile(shape, null, this, e.x, e.y, Integer.parseInt(arg));
		} else if (kind.equals("dig")) {
			// dig sets "dig_" + x + "_" + y, which is the same name as "dig" + id. Example: the
			// spot at 32,48 checks and sets "dig_32_48".
			if (events.evaluate("dig" + id) == 1) {
				return null;
			}
			digSpots.addElement(e);
			scripts.put(e, arg + "|" + (script == null ? "" : script));
			// A dig spot is kept as the original element, so the name copy below is not needed for
			// it.
			return e;
		}
		// The replacement element takes over the full name, script part included.
		made.name = e.name;
		// Only talkers are entered in scripts here; a stone keeps its script in Block.script.
		if (script != null && kind.equals("npc")) {
			scripts.put(made, script);
		}
		return made;
	}

	/**
	 * AppDisplay calls this once every loading step is done: held keys from before are forgotten,
	 * the hero stands still and the music starts.
	 */
	public void onStop() {
		keyState.clear();
		player.setState(Player.STA_IDLE, false, true);
		playMusic();
	}

	private void playMusic() {
		// The old source is stopped and cleared before the new one is set; with no music nothing
		// new plays.
		MusicPlayer.stop();
		MusicPlayer.setSource(null);
		if (music != null) {
			MusicPlayer.setLoopCount(musicLoops);
			MusicPlayer.setSource("/mid/" + music + ".mid");
			MusicPlayer.play();
		}
	}

	public void drawLoading(Graphics g, int current, int total) {
		painter.drawProgress(g, current, total, host.width, host.height);
		g.setColor(0xffffff);
		g.setClip(0, 0, host.width, host.height);
		int lineHeight = GameConfig.defaultFont.getHeight() + 5;
		// The tip block is centred vertically. Example: with a font height of 16, lineHeight is
		// 21, so three lines start at centerY - (63 >> 1) = centerY - 31.
		DialogPanel.drawPlainLines(g, 0, loadingTip, 0, loadingTip.length, 15, host.centerY - (lineHeight * loadingTip.length >> 1), lineHeight, GameConfig.defaultFont);
	}

	// ---------------------------------------------------------------- the loop

	/** True while something other than the hero has the keys: a dialog, a script or the menu. */
	public boolean isLocked() {
		// The dig prompt is counted here, which keeps the hero from walking while it is open.
		return dialog.isActive() || !queue.isEmpty() || menu.menuOpen || menu.shopOpen || menu.promptOpen || menu.digPromptOpen;
	}

	public void onUpdate() {
		// While paused the world stands still, but it is still repainted so the pause label shows.
		if (!paused) {
			tick();
		}
		host.repaint();
		host.serviceRepaints();
	}

	private void tick() {
		// The queue runs first, so a finished dialog or wait releases its statements before the
		// hero walks. The map change comes after walking, and the camera follows last.
		runQueue();
		// Item.use starts a buff's timer; in the world it is held, as buffs count down in battle.
		profile.taskBook.tickIdle();
		menu.updatePanels();
		painter.update();
		if (!isLocked()) {
			walk();
		}
		map.release();
		if (pendingMap != null) {
			changeMap();
		}
		follow(false);
	}

	/** The camera keeps the hero in the middle of the screen, as far as the map allows. */
	private void follow(boolean at) {
		// The camera is clamped to the map. Example: on a 640-wide map and a 240-wide screen, a
		// hero at x 100 gives 100 - 120 = -20, which is clamped to 0.
		int tx = Math.max(0, Math.min(player.x - host.centerX, map.width - host.width));
		int ty = Math.max(0, Math.min(player.y - host.centerY, map.height - host.height));
		// A map smaller than the screen gets a negative offset that centres it. Example: a
		// 200-wide map on a 240-wide screen gives -20, drawn 20 pixels in.
		if (map.width < host.width) {
			tx = (map.width - host.width) / 2;
		}
		if (map.height < host.height) {
			ty = (map.height - host.height) / 2;
		}
		cameraX = at ? tx : ease(cameraX, tx);
		cameraY = at ? ty : ease(cameraY, ty);
	}

	private static int ease(int from, int to) {
		// Moves cameraFollowSpeed percent of the gap each tick and jumps straight to the target
		// once that step rounds to 0. Example: at 25, a gap of 100 gives a step of 25, and a gap
		// of 3 gives 0 and snaps.
		int step = (to - from) * GameConfig.cameraFollowSpeed / 100;
		return step != 0 ? from + step : to;
	}

	public void paint(Graphics g) {
		int w = host.width, h = host.height;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		map.paint(g, worldImages, -cameraX, -cameraY, 0, 0, w, h, true);
		// Soft keys and the gate arrow are hidden while the menu, the shop or a prompt covers the
		// screen.
		if (!menu.menuOpen && !menu.shopOpen && !menu.promptOpen) {
			menu.paintSoftKey(g, 0, h, 0);
			menu.paintSoftKey(g, w, h, 1);
			paintGateArrow(g, w, h);
		}
		dialog.paint(g, host.centerX, h - 4, Graphics.BOTTOM | Graphics.HCENTER, portraitImages);
		menu.paintAll(g);
		// The pause label asks for the star key, the only key that ends this pause in
		// onKeyPressed.
		if (paused) {
			painter.drawLabelAt(g, "按*键继续", host.centerX, host.centerY, GameConfig.defaultFont, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/** Points from the screen's edge to the open gate while it is out of sight. */
	private void paintGateArrow(Graphics g, int w, int h) {
		if (target == null) {
			return;
		}
		int x = target.x - cameraX, y = target.y - cameraY;
		// col and row are 0, 1 or 2 for before, on or beyond the screen along each axis. The
		// middle cell holds -1, so a gate in view draws no arrow.
		int col = x < 0 ? 0 : (x > w ? 2 : 1);
		int row = y < 0 ? 0 : (y > h ? 2 : 1);
		int[][] arrows = { { 4, 0, 5 }, { 2, -1, 3 }, { 6, 1, 7 } };
		if (arrows[row][col] >= 0) {
			// Example: a gate off to the right at mid height uses arrows[1][2], button 3, drawn at
			// (w, h/2).
			menu.paintButton(g, col * w / 2, row * h / 2, arrows[row][col]);
		}
	}

	// ---------------------------------------------------------------- keys

	public void onKeyPressed(int key) {
		int a = host.getGameAction(key);
		if (paused) {
			// 0x8000 is the star key bit; the music stopped in onResume starts again here.
			if (a == 0x8000) {
				paused = false;
				playMusic();
			}
		} else if (menu.digPromptOpen) {
			menu.handleDialogKey(a);
		} else if (menu.promptOpen) {
			menu.keyPressedCore(a);
		} else if (menu.shopOpen) {
			menu.handleKeyEvent(a);
		} else if (menu.menuOpen) {
			menu.checkKeyReady();
			menu.handleKeyPressed(a);
		} else if (dialog.isActive()) {
			if (a == 1) {
				dialog.advance();
			}
		} else if (queue.isEmpty()) {
			// The soft keys open the menu: the left one on screen 9, the right one on screen 8
			// with skillTrigger set. Held direction keys are dropped so the hero does not walk on
			// afterwards.
			if (a == 0x20000 || a == 0x40000) {
				keyState.clear();
				menu.skillTrigger = a == 0x40000;
				menu.menuOpen = true;
				menu.setScreen(a == 0x40000 ? 8 : 9);
			} else if (a == 1) {
				act();
			} else if (direction(a) != 0) {
				long now = GameCanvas.currentMillis();
				// A second press of the same direction within doubleClickKey ms makes the hero
				// dash.
				dashing = a == lastDirection && now - lastTap <= GameConfig.doubleClickKey;
				lastDirection = a;
				lastTap = now;
				keyState.put(new Integer(a), new Long(now));
			}
		}
	}

	public void onKeyRepeated(int key) {
		// Holding a key repeats only in the menu's own lists, not in the shop or the prompts.
		if (menu.menuOpen && !menu.shopOpen && !menu.promptOpen && !menu.digPromptOpen) {
			menu.handleKeyPressed(host.getGameAction(key));
		}
	}

	public void onKeyReleased(int key) {
		menu.onKeyReleased();
		// Keys are removed through getGameAction, the same mapping used when they were stored, so
		// the digit 2 releases what it pressed.
		keyState.remove(new Integer(host.getGameAction(key)));
	}

	/** The mover direction (1 north, 2 south, 4 west, 8 east) of a key bit, or 0. */
	private static int direction(int a) {
		switch (a) {
		case 2:
			return 1;
		case 4:
			return 2;
		case 8:
			return 4;
		case 16:
			return 8;
		default:
			return 0;
		}
	}

	/** The latest direction key still held. */
	private int heldDirection() {
		// The direction pressed last wins. Example: left held since t=100, then up at t=250, gives
		// up; when up is released, left applies again.
		int dir = 0;
		long latest = -1;
		for (java.util.Enumeration keys = keyState.keys(); keys.hasMoreElements();) {
			Integer k = (Integer) keys.nextElement();
			long t = ((Long) keyState.get(k)).longValue();
			if (t > latest) {
				latest = t;
				dir = direction(k.intValue());
			}
		}
		return dir;
	}

	// ---------------------------------------------------------------- the hero

	private void walk() {
		int dir = heldDirection();
		if (dir == 0) {
			// With no key held, dashing ends and a walking or pushing hero goes back to idle.
			dashing = false;
			if (player.state == Player.STA_MOVE || player.state == Player.STA_PRESS) {
				player.setState(Player.STA_IDLE, false, true);
			}
			return;
		}
		moving = dir;
		if (carried != null) {
			// A stone is carried along the way the hero faces, forwards or back.
			if ((dir <= 2) == (player.direction <= 2)) {
				blockX = carried.x;
				blockY = carried.y;
				player.moveWithCollision(ground, dir, GameConfig.heroCarrySpeed, 0, 0, false, false, false);
			}
			return;
		}
		player.setDirection(dir);
		// Dashing and flying use the adjusted speed, ordinary walking the base speed.
		int speed = dashing || player.flying ? GameConfig.getAdjustedSpeed() : GameConfig.heroWalkSpeed;
		Element front;
		// A free move may slide around corners up to heroDetourDistance; when the hero is blocked,
		// an active stone in front is pushed instead.
		if (player.moveWithCollision(ground, dir, speed, GameConfig.heroDetourDistance, speed, false, false, false)) {
			player.setState(Player.STA_MOVE, false, true);
		} else if ((front = ahead()) instanceof Block && ((Block) front).isActive()) {
			Block b = (Block) front;
			player.setState(Player.STA_PRESS, false, true);
			blockX = b.x;
			blockY = b.y;
			// The stone moves first, and the hero follows only if it moved and offerBlock kept the
			// move.
			if (b.moveWithCollision(ground, dir, GameConfig.heroPushSpeed, 0, 0, false, false, true) && offerBlock(b)) {
				player.moveWithCollision(ground, dir, GameConfig.heroPushSpeed, 0, 0, false, false, false);
			}
		}
	}

	/** The first actor in the hero's way, from his feet to a step ahead of them. */
	private Element ahead() {
		// Hit box 0 of the current frame serves as the hero's feet. The search area stretches one
		// cell in his facing. Example: facing west with feet x 4 and width 8, it starts at
		// player.x + 4 - 16 and is 24 wide.
		HitBox feet = player.shape.getFrame().getHitBox(0);
		int dx = player.direction == 4 ? -CELL : (player.direction == 8 ? CELL : 0);
		int dy = player.direction == 1 ? -CELL : (player.direction == 2 ? CELL : 0);
		for (int i = 0; i < ground.getElementCount(); i++) {
			Element e = ground.getElement(i);
			if (e != player && e instanceof Actor && ((Actor) e).overlaps(player.x + feet.x + Math.min(dx, 0), player.y + feet.y + Math.min(dy, 0), feet.width + Math.abs(dx), feet.height + Math.abs(dy))) {
				return e;
			}
		}
		return null;
	}

	/** Fire: put down the stone carried, or lift, dig or talk to what is ahead. */
	private void act() {
		if (carried != null) {
			drop();
			return;
		}
		Element e = ahead();
		if (e instanceof Block) {
			Block b = (Block) e;
			if (player.acceptBlock(b)) {
				player.setState(Player.STA_PRESS, false, true);
				carried = b;
				b.carried = true;
				player.setState(Player.STA_CARRY, false, true);
			}
		} else if (digSpots.contains(e)) {
			// The prompt is given the spot's index in digSpots, the index dig(int) takes.
			menu.showDigConfirm(digSpots.indexOf(e));
		} else if (e != null) {
			runScript((String) scripts.get(e), e);
		}
	}

	/**
	 * A stone has moved. In a control zone of its size it may only move the zone's way, and a
	 * "keep" zone holds it for good, which runs its script. False when the move was taken back.
	 */
	public boolean offerBlock(Block b) {
		// Each zone is {x, y, width, height, direction}, with inclusive bounds. A direction of -1
		// keeps the stone there for good. Any other value undoes moves made in a different
		// direction. Example: zone {64,32,48,16,8}, a stone at 80,40 pushed west (4): it goes back
		// to blockX, blockY and false is returned.
		int[][] zones = b.small ? GameConfig.smallStoneZones : GameConfig.largeStoneZones;
		for (int i = 0; zones != null && i < zones.length; i++) {
			int[] z = zones[i];
			// Every zone is checked, so a stone in two zones must satisfy both.
			if (b.x >= z[0] && b.x <= z[0] + z[2] && b.y >= z[1] && b.y <= z[1] + z[3]) {
				if (z[4] == -1) {
					settle(b);
				} else if (z[4] != moving) {
					b.moveHorizontal(blockX);
					b.moveVertical(blockY);
					return false;
				}
			}
		}
		return true;
	}

	/** Puts down the stone carried, if any. */
	private void drop() {
		if (carried != null) {
			carried.carried = false;
			carried = null;
			player.clearBlock();
			player.setState(Player.STA_IDLE, false, true);
		}
	}

	private void settle(Block b) {
		// The stone is deactivated before drop, and its event variables are written, so filter
		// puts it back settled after a map reload or a loaded save.
		b.active = false;
		if (b == carried) {
			drop();
		}
		String id = (String) blockIds.get(b);
		events.evaluate("stone" + id + "=1");
		events.evaluate("stonex" + id + "=" + b.x);
		events.evaluate("stoney" + id + "=" + b.y);
		runScript(b.script, b);
	}

	/** Digs the spot the dig prompt was opened for. */
	public void dig(int spot) {
		Element e = (Element) digSpots.elementAt(spot);
		String find = (String) scripts.get(e);
		// The text before '|' is the item name; when it is empty, a roll on the ore table picks
		// the item.
		find = find.substring(0, find.indexOf('|'));
		Item item = find.length() > 0 ? new Item(find) : Item.rollOre();
		profile.inventory.addItem(item);
		menu.showToast("挖到了" + item.name);
		// Sets the same variable filter checks, so the spot is gone on the next load.
		events.evaluate("dig_" + e.x + "_" + e.y + "=1");
		digging = spot;
	}

	/** The spot dug is gone, and what it was set to start now runs. */
	public void afterDig() {
		Element e = (Element) digSpots.elementAt(digging);
		// The spot leaves the ground now, but digSpots and scripts keep it until the next loadMap.
		ground.removeElement(e);
		String script = (String) scripts.get(e);
		runScript(script.substring(script.indexOf('|') + 1), e);
	}

	public void onFeeSuccess() {
		player.flying = GameConfig.isFeePaid(4);
		player.setState(player.state, true, true);
	}

	private void changeMap() {
		String[] to = pendingMap;
		pendingMap = null;
		drop();
		// The hero leaves the old ground before loadMap replaces it and joins the new ground
		// afterwards. The carried stone is put down first.
		ground.removeElement(player);
		mapPath = to[0];
		try {
			loadMap();
			// Decodes whatever the new map needs; images already decoded are kept.
			for (int i = 0; i < worldImages.length; i++) {
				decodeWorldImage(i);
			}
		} catch (IOException e) {
			host.reportError(e, "ElementFilter.changeMap(" + mapPath + ")");
		}
		map.setImages(worldImages);
		// The position arguments are parsed as plain integers, not evaluated as expressions.
		player.setPosition(Integer.parseInt(to[1]), Integer.parseInt(to[2]));
		ground.addElement(player);
		follow(true);
	}

	// ---------------------------------------------------------------- saves

	/**
	 * Saves the game in a slot: the header GameConfig reads back (a 40x40 picture of the map, the
	 * time, the map, the hero's name and level) in GYKD_TITLE<slot>, the game in GYKD_SAVE<slot>.
	 */
	public void saveGame(int slot) {
		try {
			int w = host.width, h = host.height;
			Image shot = Image.createImage(w, h);
			map.paint(shot.getGraphics(), worldImages, -cameraX, -cameraY, 0, 0, w, h, true);
			int[] thumbnail = new int[40 * 40];
			int[] row = new int[w];
			// Samples 40 rows at y * h / 40 and 40 columns at x * w / 40. Example: on a 240 by 320
			// screen, thumbnail row 10 comes from y 80 and column 10 from x 60.
			for (int y = 0; y < 40; y++) {
				shot.getRGB(row, 0, w, 0, y * h / 40, w, 1);
				for (int x = 0; x < 40; x++) {
					thumbnail[y * 40 + x] = row[x * w / 40];
				}
			}
			ShareRecord header = new ShareRecord(slot, thumbnail, System.currentTimeMillis(), mapPath, profile.name, "Lv" + profile.level);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(thumbnail.length);
			for (int i = 0; i < thumbnail.length; i++) {
				out.writeInt(thumbnail[i]);
			}
			out.writeLong(header.time);
			out.writeUTF(header.mapPath);
			out.writeUTF(header.playerName);
			out.writeUTF(header.levelText);
			store("GYKD_TITLE" + slot, bytes.toByteArray());
			store("GYKD_SAVE" + slot, body());
			// The slot list shows the new header without reading the store again.
			GameConfig.shareSlots[slot] = header;
			menu.showToast("保存成功");
		} catch (Exception e) {
			host.reportError(e, "ElementFilter.saveGame(" + slot + ")");
		}
	}

	private static void store(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Each store holds a single record: the first save adds record 1, the first id a
			// record store gives, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/** Where the hero is, the world's memory and everything the hero has. */
	private byte[] body() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// loadGame reads these fields back in exactly this order, so both methods must change
		// together.
		out.writeUTF(mapPath);
		out.writeInt(player.x);
		out.writeInt(player.y);
		out.writeInt(player.direction);
		out.writeUTF(music == null ? "" : music);
		out.writeInt(musicLoops);
		// Every expression variable is saved as a name and a long value, event flags and stone
		// positions included.
		String[] names = events.getVariableNames();
		out.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			out.writeLong(events.evaluate(names[i]));
		}
		PlayerProfile p = profile;
		int[] numbers = { p.level, p.exp, p.cultivation, p.gold, p.currentHp, p.taskStage };
		for (int i = 0; i < numbers.length; i++) {
			out.writeInt(numbers[i]);
		}
		boolean[] bonuses = { p.strengthenBonusSmall, p.strengthenBonusLarge, p.otherBonusSmall, p.otherBonusLarge };
		for (int i = 0; i < bonuses.length; i++) {
			out.writeBoolean(bonuses[i]);
		}
		Item[] worn = { p.weapon, p.armor, p.shoes, p.helmet };
		for (int i = 0; i < worn.length; i++) {
			// Only names are saved for worn items; loadGame rebuilds them with new Item(name).
			out.writeUTF(worn[i].name);
		}
		for (int t = 0; t < 4; t++) {
			for (int i = 0; i < 6; i++) {
				out.writeBoolean(p.isMeridianOpen(t, i));
			}
		}
		byte[][] marks = { p.equipSlots, p.taskFlags, p.taskStates };
		for (int i = 0; i < marks.length; i++) {
			out.writeInt(marks[i].length);
			out.write(marks[i]);
		}
		// Four inventory categories, each a count and then name and level pairs.
		for (int c = 0; c < 4; c++) {
			Vector items = p.inventory.getItems(c);
			out.writeInt(items.size());
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.elementAt(i);
				out.writeUTF(item.name);
				out.writeInt(item.level);
			}
		}
		Vector buffs = p.taskBook.buffs;
		out.writeInt(buffs.size());
		for (int i = 0; i < buffs.size(); i++) {
			Item item = (Item) buffs.elementAt(i);
			out.writeUTF(item.name);
			// A buff stores its time left and then the nine adjustments in ADJUSTMENTS order.
			out.writeLong(item.getBuffTime());
			int[] adjustments = { item.hpAdjust, item.jiLiAdjust, item.jiLiSpeedAdjust, item.attackAdjust, item.defenseAdjust, item.counterAdjust, item.zhanYiAdjust, item.critAdjust, item.hitAdjust };
			for (int j = 0; j < adjustments.length; j++) {
				out.writeInt(adjustments[j]);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Puts back the game saved in a slot, over a profile that has just read the hero's settings.
	 * The world reloads its map from what it reads here.
	 */
	public void loadGame(int slot) throws IOException, RecordStoreException {
		// With create set to false, a slot that was never saved throws instead of making an empty
		// store.
		RecordStore store = RecordStore.openRecordStore("GYKD_SAVE" + slot, false);
		byte[] data;
		try {
			data = store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
		DataInputStream in = StringUtil.openDataInput(data, 0, data.length);
		mapPath = in.readUTF();
		heroX = in.readInt();
		heroY = in.readInt();
		heroDirection = in.readInt();
		music = in.readUTF();
		music = music.length() == 0 ? null : music;
		musicLoops = in.readInt();
		for (int n = in.readInt(); n > 0; n--) {
			// Variables come back by evaluating assignments such as "event3=1". Variables missing
			// from the save keep their current values.
			events.evaluate(in.readUTF() + "=" + in.readLong());
		}
		PlayerProfile p = profile;
		p.setLevel(in.readInt());
		p.exp = in.readInt();
		p.cultivation = in.readInt();
		p.setGold(in.readInt());
		// HP is held back and set at the very end, after equipment, buffs and stats have been
		// recomputed.
		int hp = in.readInt();
		p.taskStage = in.readInt();
		p.strengthenBonusSmall = in.readBoolean();
		p.strengthenBonusLarge = in.readBoolean();
		p.otherBonusSmall = in.readBoolean();
		p.otherBonusLarge = in.readBoolean();
		p.equipWeapon(new Item(in.readUTF()), this);
		p.equipArmor(new Item(in.readUTF()), this);
		p.equipShoes(new Item(in.readUTF()), this);
		p.equipHelmet(new Item(in.readUTF()), this);
		for (int t = 0; t < 4; t++) {
			for (int i = 0; i < 6; i++) {
				p.setMeridianOpen(t, i, in.readBoolean());
			}
		}
		byte[][] marks = { p.equipSlots, p.taskFlags, p.taskStates };
		for (int i = 0; i < marks.length; i++) {
			byte[] saved = new byte[in.readInt()];
			in.readFully(saved);
			// Saved arrays are cut to the current array lengths; when a saved array is shorter,
			// the remaining bytes stay as they were.
			System.arraycopy(saved, 0, marks[i], 0, Math.min(saved.length, marks[i].length));
		}
		p.inventory.clear();
		for (int c = 0; c < 4; c++) {
			for (int n = in.readInt(); n > 0; n--) {
				p.inventory.addItem(new Item(in.readUTF(), in.readInt()));
			}
		}
		p.taskBook.init();
		for (int n = in.readInt(); n > 0; n--) {
			Item item = new Item(in.readUTF());
			item.setBuffTime(in.readLong());
			for (int j = 0; j < ADJUSTMENTS.length; j++) {
				adjust(item, j, in.readInt());
			}
			p.taskBook.applyItem(item);
		}
		p.taskBook.refresh();
		p.refreshStats();
		p.setCurrentHp(hp);
	}

	// ---------------------------------------------------------------- scripts

	/**
	 * Runs a script of ";"-separated statements "object.method(args)[conditions]". A dialog or a
	 * wait holds back the statements after it until it is over.
	 */
	public void runScript(String script, Object source) {
		// Blank or null scripts do nothing, and one trailing ';' is dropped before splitting.
		if (script == null || script.trim().length() == 0) {
			return;
		}
		String s = script.trim();
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		String[] statements = GameConfig.splitSemicolon(s);
		for (int i = 0; i < statements.length; i++) {
			Object[] statement = { statements[i].trim(), source };
			// A script started by a statement runs before the statements after that one.
			if (running) {
				queue.insertElementAt(statement, i);
			} else {
				queue.addElement(statement);
			}
		}
		runQueue();
		// A script run from an item, other than its equip script, also applies the item to the
		// task book.
		if (source instanceof Item && script != ((Item) source).equipScript) {
			profile.taskBook.applyItem((Item) source);
			profile.taskBook.refresh();
		}
	}

	private void runQueue() {
		if (running) {
			return;
		}
		running = true;
		try {
			// Stops at an active dialog or an unfinished wait and picks up again on a later tick;
			// finally clears running even when a statement throws.
			while (!queue.isEmpty() && !(dialog != null && dialog.isActive()) && wait.remaining() == 0) {
				Object[] next = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
				run((String) next[0], next[1]);
			}
		} finally {
			running = false;
		}
	}

	/** "eventMarked(n)" needs event n set, "!eventMarked(n)" needs it not set to 1. */
	private boolean holds(String[] conditions) {
		for (int i = 0; i < conditions.length; i++) {
			String c = conditions[i].trim();
			boolean not = c.startsWith("!");
			// Any other non-empty condition also fails. Example: "[eventMarked(3)]" with event3 at
			// 0 skips the statement; "[!eventMarked(3)]" skips it when event3 is 1.
			if (c.length() > 0 && (!c.startsWith(not ? "!eventMarked" : "eventMarked")
					|| (events.evaluate("event" + GameConfig.extractPipeArgs(c)[0]) == (not ? 1 : 0)))) {
				return false;
			}
		}
		return true;
	}

	private void run(String statement, Object source) {
		// Bracketed conditions are checked first, so a statement whose conditions fail is dropped
		// whole.
		if (!holds(GameConfig.extractBracketItems(statement))) {
			return;
		}
		String method = GameConfig.extractMethodName(statement);
		String[] args = GameConfig.extractArgs(statement);
		if (statement.startsWith("dialogBox")) {
			if (method.equals("showDialogBox")) {
				// showDialogBox takes the side, the text and an optional portrait animation name.
				dialog.rightAlign = args[0].equals("type_right");
				dialog.setText(args[1]);
				dialog.icon = args.length > 2 ? portraits.getAnimation(args[2]) : null;
				dialog.finished = dialog.icon != null;
				dialog.setPaging(true);
			} else if (method.equals("setPlace")) {
				dialog.setOverride(number(args[0]), number(args[1]), number(args[2]), number(args[3]));
			}
		} else if (statement.startsWith("script")) {
			if (method.equals("include")) {
				try {
					runScript(StringTable.readStringAtResource("/str/" + args[0] + ".str", number(args[1])), source);
				} catch (IOException e) {
					host.reportError(e, "ElementFilter.runScript(" + statement + ")");
				}
			} else if (method.equals("wait")) {
				// The wait's length is an expression; runQueue pauses until the timer runs out.
				wait.duration = number(args[0]);
				wait.reset();
				wait.start();
			}
		} else if (statement.startsWith("game")) {
			game(method, args);
		} else if (statement.startsWith("player")) {
			if (method.equals("addGold")) {
				profile.addGold(number(args[0]));
			} else if (method.equals("addCultivation")) {
				profile.cultivation += number(args[0]);
			} else if (method.equals("setTaskState")) {
				profile.setTaskState(number(args[0]), number(args[1]));
			} else if (method.equals("composeBonus")) {
				// One call sets either both small flags or both large ones, never a mix.
				boolean small = args[0].equals("small");
				profile.strengthenBonusSmall |= small;
				profile.otherBonusSmall |= small;
				profile.strengthenBonusLarge |= !small;
				profile.otherBonusLarge |= !small;
			}
		} else if (statement.startsWith("user")) {
			if (method.equals("addHP")) {
				profile.setCurrentHp(profile.currentHp + number(args[0]));
			}
		} else if (statement.startsWith("system")) {
			if (method.equals("showFee")) {
				menu.openSend(number(args[0]), args[1]);
			} else if (method.equals("hideFee")) {
				menu.cancelSend();
			} else if (method.equals("showInfo")) {
				menu.showToast(args[0]);
			} else if (method.equals("markFee")) {
				GameConfig.markFeePaid(number(args[0]));
			} else if (method.equals("unmarkFee")) {
				GameConfig.markFeeUnpaid(number(args[0]));
			}
		} else if (statement.startsWith("midi")) {
			// play(name, loops) sets the music; any other midi method silences it. Both values go
			// into saves.
			music = method.equals("play") ? args[0] : null;
			musicLoops = method.equals("play") ? number(args[1]) : -1;
			playMusic();
		} else if (statement.startsWith("item") && source instanceof Item) {
			Item item = (Item) source;
			if (method.equals("remove")) {
				profile.inventory.removeItem(item, 1);
			}
			for (int i = 0; i < ADJUSTMENTS.length; i++) {
				if (method.equals(ADJUSTMENTS[i])) {
					adjust(item, i, number(args[0]));
				}
			}
		}
	}

	private void game(String method, String[] args) {
		if (method.equals("markEvent") || method.equals("unmarkEvent")) {
			events.evaluate("event" + args[0] + (method.equals("markEvent") ? "=1" : "=0"));
		} else if (method.equals("battle")) {
			// A sixth argument makes it a chance in a hundred, for encounters on the way.
			if (args.length < 6 || StringUtil.chance(number(args[5]), 100)) {
				keyState.clear();
				drop();
				player.setState(Player.STA_IDLE, false, true);
				host.showScreen(new FightCanvas(this, args[0], args[1], args[2], false, args[3], BATTLE_SCRIPT, number(args[4]), 0, profile, 1));
			}
		} else if (method.equals("shop")) {
			Inventory stock = new Inventory();
			for (int i = 0; i < args.length; i++) {
				stock.addItem(new Item(args[i].trim()));
			}
			menu.openShop(stock, true);
		} else if (method.equals("choice")) {
			menu.openPurchaseConfirm(args[0], include(args[1]), args[2], include(args[3]));
		} else if (method.equals("changeMap")) {
			// The change is put off to the end of the tick.
			pendingMap = args;
		} else if (method.equals("addItem")) {
			profile.inventory.addItem(new Item(args[0], number(args[1])));
		} else if (method.equals("setTask")) {
			profile.taskStage = number(args[0]);
		} else if (method.equals("openGate")) {
			target = (Actor) gates.get(args[0]);
			// The event lets filter restore this target after the map reloads.
			events.evaluate("gate_" + args[0] + "=1");
		}
	}

	/** "table|index" as the script that runs that entry of /str/table.str. */
	private static String include(String entry) {
		String[] at = StringUtil.split(entry, "|");
		// Example: "talk|3" becomes "script.include(talk,3)", which runs entry 3 of /str/talk.str.
		return "script.include(" + at[0] + "," + at[1] + ")";
	}

	private int number(String expression) {
		// Arguments are evaluated against the event variables, so they may name variables; the
		// long result is cut to an int.
		return (int) events.evaluate(expression);
	}

	/** The item adjustments in the order of ADJUSTMENTS, as the battle's scripts set them. */
	private static void adjust(Item item, int which, int v) {
		switch (which) {
		case 0:
			item.hpAdjust = v;
			break;
		case 1:
			item.jiLiAdjust = v;
			break;
		case 2:
			item.jiLiSpeedAdjust = v;
			break;
		case 3:
			item.attackAdjust = v;
			break;
		case 4:
			item.defenseAdjust = v;
			break;
		case 5:
			item.counterAdjust = v;
			break;
		case 6:
			item.zhanYiAdjust = v;
			break;
		case 7:
			item.critAdjust = v;
			break;
		default:
			// Index 8, and anything above it, sets the hit adjustment.
			item.hitAdjust = v;
		}
	}

	// ---------------------------------------------------------------- interruptions

	public void onShow() {
		host.resume();
	}

	public void onHide() {
		host.pause();
	}

	public void onResume() {
		// AppDisplay.resume calls this when the game comes back; the world stays paused, with its
		// music off, until the star key is pressed.
		paused = true;
		MusicPlayer.stop();
	}
}
