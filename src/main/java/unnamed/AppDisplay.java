package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. It hosts one scene at a time: it runs the scene's loading steps, then feeds
 * it keys and ticks on its own thread. Keys reach scenes as bits: fire 1, up 2, down 4, left 8,
 * right 16, digits 0x20 to 0x4000, * 0x8000, # 0x10000, left soft 0x20000, right soft 0x40000.
 */
public final class AppDisplay extends Canvas implements Runnable {
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * 60 ms a tick, so getRate gives 16 (1000 / 60 rounded down).
	 */
	private static final int FRAME_DELAY = 60;
	/** A held key repeats after this long, then every REPEAT_DELAY. */
	private static final int REPEAT_AFTER = 400, REPEAT_DELAY = 100;
	private static final int PRESSED = 0, RELEASED = 1;
	/**
	 * Indices 0 to 18 are the editor's codes. Codes not listed stay 0, which is Sprite.TRANS_NONE.
	 */
	private static final int[] TRANSFORMS = new int[19];
	private static AppDisplay instance;

	public MIDlet midlet;
	public int width, height, centerX, centerY;
	public boolean debugMode, fullScreen;
	private int leftSoftKey, rightSoftKey;
	private ProgressScreen scene, pending;
	private boolean running, paused, loading;
	private int loaded, total;
	private Vector keyEvents = new Vector();
	private Vector posted = new Vector();
	private int heldKey;
	private long heldSince, lastRepeat;

	static {
		// The editor's transform codes: bit 0 flips x, bit 1 flips y, 4, 8 and 16 rotate by 90,
		// 180 and 270 degrees clockwise.
		TRANSFORMS[1] = TRANSFORMS[10] = Sprite.TRANS_MIRROR;
		TRANSFORMS[2] = TRANSFORMS[9] = Sprite.TRANS_MIRROR_ROT180;
		TRANSFORMS[3] = TRANSFORMS[8] = Sprite.TRANS_ROT180;
		TRANSFORMS[4] = Sprite.TRANS_ROT90;
		TRANSFORMS[16] = Sprite.TRANS_ROT270;
		TRANSFORMS[5] = TRANSFORMS[18] = Sprite.TRANS_MIRROR_ROT270;
		TRANSFORMS[6] = TRANSFORMS[17] = Sprite.TRANS_MIRROR_ROT90;
	}

	private AppDisplay(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		this.centerX = width >> 1;
		this.centerY = height >> 1;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
	}

	public static AppDisplay create(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey) {
		// Each call replaces the instance that getInstance returns.
		instance = new AppDisplay(midlet, width, height, leftSoftKey, rightSoftKey);
		return instance;
	}

	public static AppDisplay getInstance() {
		return instance;
	}

	public int getDelay() {
		return FRAME_DELAY;
	}

	/** Ticks per second. */
	public int getRate() {
		return 1000 / FRAME_DELAY;
	}

	/** Logs the error; it never throws, whatever thread it is called from. */
	public void reportError(Throwable e, String where) {
		System.out.println(where + ": " + e);
		if (debugMode) {
			e.printStackTrace();
		}
	}

	/** The scene is loaded and shown on the display's own thread; this returns at once. */
	public void showScreen(ProgressScreen s) {
		// Only the last scene asked for before the next tick is shown.
		pending = s;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long began = GameCanvas.currentMillis();
			tick();
			try {
				// Sleeps what is left of the 60 ms, but at least 1 ms, even when a tick ran over.
				Thread.sleep(Math.max(1, FRAME_DELAY - (GameCanvas.currentMillis() - began)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs r on the display's own thread, before its next update. */
	public void post(Runnable r) {
		posted.addElement(r);
	}

	/**
	 * One pass of the loop: a pending scene change, what other threads posted, the queued keys,
	 * then the scene's update.
	 */
	public void tick() {
		// The switch comes first, so the new scene gets this same tick.
		if (pending != null) {
			switchScene(pending);
		}
		ProgressScreen s = scene;
		// While paused, posted runnables and keys stay queued until resume.
		if (s == null || paused) {
			return;
		}
		try {
			// The size is read each time round, so runnables posted while these run also run this
			// tick.
			while (posted.size() > 0) {
				Runnable r = (Runnable) posted.elementAt(0);
				posted.removeElementAt(0);
				r.run();
			}
			while (keyEvents.size() > 0) {
				int[] event = (int[]) keyEvents.elementAt(0);
				keyEvents.removeElementAt(0);
				if (event[0] == PRESSED) {
					s.onKeyPressed(event[1]);
				} else {
					s.onKeyReleased(event[1]);
				}
			}
			long now = GameCanvas.currentMillis();
			// keyPressed sets lastRepeat to the press time, so the first repeat comes 400 ms after
			// the press and later ones every 100 ms.
			if (heldKey != 0 && now - heldSince >= REPEAT_AFTER && now - lastRepeat >= REPEAT_DELAY) {
				lastRepeat = now;
				s.onKeyRepeated(heldKey);
			}
			s.onUpdate();
		} catch (Throwable e) {
			reportError(e, "AppDisplay.tick()");
		}
	}

	private void switchScene(ProgressScreen s) {
		pending = null;
		if (scene != null) {
			// The old scene is destroyed before the new one starts.
			scene.onDestroy();
		}
		scene = s;
		loaded = 0;
		total = s.getResourceCount();
		loading = true;
		s.onStart();
		for (int i = 0; i < total; i++) {
			// A failed step is tried once more after a gc. If it fails again it is logged and
			// loading goes on.
			if (!s.loadResource(i)) {
				System.gc();
				if (!s.loadResource(i)) {
					reportError(new IllegalStateException(), "loading step " + i);
				}
			}
			loaded = i + 1;
			// Painted at once, since loading holds up the loop thread and the progress would not
			// show otherwise.
			repaint();
			serviceRepaints();
		}
		// Keys are ignored while loading, and any queued before are dropped, so the new scene
		// starts with no key held.
		keyEvents.removeAllElements();
		heldKey = 0;
		loading = false;
		s.onStop();
	}

	protected void paint(Graphics g) {
		ProgressScreen s = scene;
		if (s == null) {
			return;
		}
		try {
			if (loading) {
				// A scene with no loading steps shows nothing while it starts.
				if (total > 0) {
					g.setColor(0);
					s.drawLoading(g, loaded, total);
				}
			} else {
				s.paint(g);
			}
		} catch (Throwable e) {
			reportError(e, "AppDisplay.paint()");
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		if (bit != 0 && !loading) {
			keyEvents.addElement(new int[] { PRESSED, bit });
			heldKey = bit;
			heldSince = lastRepeat = GameCanvas.currentMillis();
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		if (bit != 0 && !loading) {
			keyEvents.addElement(new int[] { RELEASED, bit });
			if (bit == heldKey) {
				heldKey = 0;
			}
		}
	}

	private int keyBit(int keyCode) {
		if (keyCode == leftSoftKey) {
			return 0x20000;
		}
		if (keyCode == rightSoftKey) {
			return 0x40000;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Digits give 0x20 shifted by the digit: 0 gives 0x20, 9 gives 0x4000.
			return 0x20 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 0x8000;
		}
		if (keyCode == KEY_POUND) {
			return 0x10000;
		}
		try {
			// super is needed because this class's getGameAction maps key bits, not key codes. An
			// unknown code throws IllegalArgumentException and counts as no key.
			switch (super.getGameAction(keyCode)) {
			case UP:
				return 2;
			case DOWN:
				return 4;
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
			case FIRE:
				return 1;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	/** The action of a key bit: digits 2, 8, 4, 6 and 5 steer and fire, any other bit is itself. */
	public int getGameAction(int keyBit) {
		// The digit bits 2 (0x80), 8 (0x2000), 4 (0x200), 6 (0x800) and 5 (0x400) act as up, down,
		// left, right and fire.
		switch (keyBit) {
		case 0x80:
			return 2;
		case 0x2000:
			return 4;
		case 0x200:
			return 8;
		case 0x800:
			return 16;
		case 0x400:
			return 1;
		default:
			return keyBit;
		}
	}

	protected void showNotify() {
		if (scene != null && !loading) {
			scene.onShow();
		}
	}

	protected void hideNotify() {
		if (scene != null && !loading) {
			scene.onHide();
		}
	}

	public void pause() {
		// Calling it twice tells the scene only once.
		if (!paused) {
			paused = true;
			if (scene != null) {
				scene.onPause();
			}
		}
	}

	/** Tells the scene it is back from an interruption. */
	public void resume() {
		if (paused) {
			paused = false;
			if (scene != null) {
				scene.onResume();
			}
		}
	}

	public void show() {
		setFullScreenMode(fullScreen);
		// Made current again, MicroEmulator would notify a hide after this resume.
		Display display = Display.getDisplay(midlet);
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		resume();
	}

	public void stop() {
		running = false;
		if (scene != null) {
			scene.onDestroy();
		}
		// The scene field is kept; stop only ends the loop and the music.
		MusicPlayer.stop();
	}

	public void exit() {
		stop();
		midlet.notifyDestroyed();
	}

	/** Text in the current colour outlined one pixel wide in the other colour. */
	public static void drawString(Graphics g, int outline, String s, int x, int y, int anchor) {
		int fill = g.getColor();
		g.setColor(outline);
		// The outline is drawn at four one-pixel offsets, then the fill on top.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fill);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws a region, its top left at dx, dy, with one of the editor's transform codes; missing
	 * images draw nothing. The region is drawn whole whatever the clip, as TileLayout.paint crops it
	 * itself; the clip is left as it was.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
		if (img != null && sw > 0 && sh > 0) {
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			// Sprite's codes from TRANS_MIRROR_ROT270 up turn by 90 or 270 degrees, so the clip
			// swaps width and height: a 16x32 region turned fills 32x16. A transform code outside
			// 0 to 18 throws.
			boolean turned = TRANSFORMS[transform] >= Sprite.TRANS_MIRROR_ROT270;
			g.setClip(dx, dy, turned ? sh : sw, turned ? sw : sh);
			g.drawRegion(img, sx, sy, sw, sh, TRANSFORMS[transform], dx, dy, anchor);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Draws a region stretched by extraW and extraH pixels, in slices step pixels thick along each
	 * stretched side.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int step, int extraH, int extraW, int dx, int dy, int anchor) {
		int dw = sw + extraW;
		int dh = sh + extraH;
		if (img == null || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
			return;
		}
		// The anchor is turned into a top-left point by hand, because the slices are drawn
		// TOP|LEFT.
		dx -= (anchor & Graphics.RIGHT) != 0 ? dw : ((anchor & Graphics.HCENTER) != 0 ? dw >> 1 : 0);
		dy -= (anchor & Graphics.BOTTOM) != 0 ? dh : ((anchor & Graphics.VCENTER) != 0 ? dh >> 1 : 0);
		// Only a stretched side is cut into slices; an unstretched side is drawn in one piece.
		int bw = extraW == 0 ? dw : Math.max(1, step);
		int bh = extraH == 0 ? dh : Math.max(1, step);
		for (int y = 0; y < dh; y += bh) {
			// The source row is scaled: with sh 10 stretched to dh 20 in steps of 2, y 4 reads
			// source row sy + 2.
			int srcY = sy + y * sh / dh;
			for (int x = 0; x < dw; x += bw) {
				int srcX = sx + x * sw / dw;
				// The slice is cut at the region's right and bottom edge so it never reads past
				// them.
				g.drawRegion(img, srcX, srcY, Math.min(bw, sx + sw - srcX), Math.min(bh, sy + sh - srcY), Sprite.TRANS_NONE, dx + x, dy + y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
