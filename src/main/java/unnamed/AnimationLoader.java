package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The animations of one .ant file. The file is big-endian: the modules (image, x, y, width,
 * height), the layouts that place modules (module, x, y, transform), then each animation's name
 * and frames (layout, origin, duration in ms, label, hit boxes and hurt boxes).
 */
public final class AnimationLoader {
	/** The masters, in file order; getAnimation hands out copies. */
	public Animation[] animations;
	private int[][] modules;

	private AnimationLoader(Animation[] animations, int[][] modules) {
		this.animations = animations;
		this.modules = modules;
	}

	public static AnimationLoader load(String path) throws IOException {
		// getResourceAsStream on String's class, so the path must be absolute, such as
		// "/ant/world.ant".
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			int[][] modules = new int[dis.readInt()][5];
			for (int i = 0; i < modules.length; i++) {
				for (int j = 0; j < 5; j++) {
					modules[i][j] = dis.readInt();
				}
			}
			TileLayout[] layouts = new TileLayout[dis.readInt()];
			for (int i = 0; i < layouts.length; i++) {
				int[][] dest = new int[dis.readInt()][4];
				for (int j = 0; j < dest.length; j++) {
					for (int k = 0; k < 4; k++) {
						dest[j][k] = dis.readInt();
					}
				}
				// All layouts share the one modules array.
				layouts[i] = new TileLayout(modules, dest);
			}
			Animation[] animations = new Animation[dis.readInt()];
			for (int i = 0; i < animations.length; i++) {
				String name = dis.readUTF();
				CollisionFrame[] frames = new CollisionFrame[dis.readInt()];
				for (int j = 0; j < frames.length; j++) {
					// Java evaluates arguments left to right, so these reads follow the written
					// order: layout, origin x, origin y, duration, label.
					CollisionFrame f = new CollisionFrame(dis.readInt(), dis.readInt(), dis.readInt(), dis.readLong(), orNull(dis.readUTF()), layouts);
					for (int n = dis.readInt(); n > 0; n--) {
						f.addHitBox(readBox(dis));
					}
					for (int n = dis.readInt(); n > 0; n--) {
						f.addHurtBox(readBox(dis));
					}
					frames[j] = f;
				}
				animations[i] = new Animation(name, frames);
			}
			return new AnimationLoader(animations, modules);
		} finally {
			// The stream is closed on failure too.
			dis.close();
		}
	}

	private static HitBox readBox(DataInputStream dis) throws IOException {
		return new HitBox(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), orNull(dis.readUTF()));
	}

	private static String orNull(String s) {
		// Empty text from the file stands for no label or no data.
		return s.length() == 0 ? null : s;
	}

	/** A fresh copy of the named animation, or null. */
	public Animation getAnimation(String name) {
		for (int i = 0; i < animations.length; i++) {
			if (animations[i].name.equals(name)) {
				// Each caller gets its own play state; the masters are never played.
				return animations[i].copy();
			}
		}
		return null;
	}

	/** A loader with its own copies of every animation. */
	public AnimationLoader duplicate() {
		Animation[] copies = new Animation[animations.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = animations[i].copy();
		}
		// The modules array is shared, not copied; only the animations are.
		return new AnimationLoader(copies, modules);
	}

	/** True if any module draws from the image at this index. */
	public boolean usesImage(int imageIndex) {
		for (int i = 0; i < modules.length; i++) {
			if (modules[i][0] == imageIndex) {
				return true;
			}
		}
		return false;
	}
}
