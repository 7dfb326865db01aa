package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named run of CollisionFrames with its own play state, timed on GameCanvas.currentMillis().
 * Each frame shows for its duration in ms; a frame of 0 ms or less holds until moved.
 */
public final class Animation {
	public String name;
	public CollisionFrame[] frames;
	public int frame;
	public boolean finished;
	public AnimationListener listener;
	private boolean running;
	private int loopCount;
	private int passes;
	private int startFrame;
	private long frameStart;

	public Animation(String name, CollisionFrame[] frames) {
		this.name = name;
		this.frames = frames;
	}

	/** Fresh state and no listener; the frames are copied so each copy may change its labels. */
	public Animation copy() {
		CollisionFrame[] copied = new CollisionFrame[frames.length];
		for (int i = 0; i < copied.length; i++) {
			copied[i] = frames[i].copy();
		}
		Animation a = new Animation(name, copied);
		a.loopCount = loopCount;
		a.startFrame = startFrame;
		return a;
	}

	public CollisionFrame getFrame() {
		// Null when there are no frames. The index is not checked against the length.
		return frames.length == 0 ? null : frames[frame];
	}

	public void setFrame(int i) {
		frame = i;
		frameStart = GameCanvas.currentMillis();
	}

	/** Passes to play before finishing; 0 or less plays forever. */
	public void setLoopCount(int n) {
		loopCount = n;
	}

	/** The frame that each pass after the first starts from. */
	public void setStartFrame(int i) {
		startFrame = i;
	}

	public void start() {
		running = true;
		finished = false;
		passes = 0;
		frameStart = GameCanvas.currentMillis();
	}

	public void restart() {
		setFrame(0);
		start();
	}

	/**
	 * The per-frame tick. The listener hears of the end of every pass, and once more when the last
	 * pass leaves the animation on its final frame.
	 */
	public void update() {
		if (!running || frames.length == 0) {
			return;
		}
		long now = GameCanvas.currentMillis();
		// Several frames are passed in one tick if the tick came late. frameStart advances by each
		// duration rather than jumping to now, so timing does not drift: with 100 ms frames and
		// 250 ms late, two frames are passed and the third is 50 ms in.
		while (running && frames[frame].duration > 0 && now - frameStart >= frames[frame].duration) {
			frameStart += frames[frame].duration;
			if (++frame < frames.length) {
				continue;
			}
			passes++;
			// The last pass stops on the final frame, not on startFrame.
			if (loopCount > 0 && passes >= loopCount) {
				frame = frames.length - 1;
				finished = true;
				running = false;
			} else {
				frame = startFrame;
			}
			if (listener != null) {
				listener.onEffectEnd(this);
				// The listener is checked again, as onEffectEnd may have cleared it.
				if (finished && listener != null) {
					listener.onEffectStop();
				}
			}
		}
	}

	public void draw(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH, Renderer r) {
		CollisionFrame f = getFrame();
		if (f != null) {
			f.getZone().paint(g, images, x + f.originX, y + f.originY, clipX, clipY, clipW, clipH, null, r);
		}
	}
}
