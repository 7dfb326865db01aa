package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A reflection in water: the region is drawn row by row, flipped when mirrored and squashed to
 * scale of its height, each row shifted along a sine wave that moves on every distortion delay.
 */
public final class BackgroundEffect {

	public void draw(Graphics g, Image img, boolean mirror, double scale, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
		// For example, a scale of 0.5 on a 40-row region draws 20 rows, each taken from source row
		// row / 0.5.
		int dh = (int) (sh * scale);
		dx -= (anchor & Graphics.RIGHT) != 0 ? sw : ((anchor & Graphics.HCENTER) != 0 ? sw >> 1 : 0);
		dy -= (anchor & Graphics.BOTTOM) != 0 ? dh : ((anchor & Graphics.VCENTER) != 0 ? dh >> 1 : 0);
		// GameConfig.distortDelay must not be 0. The wave moves on one row each time that many ms
		// pass.
		long phase = GameCanvas.currentMillis() / GameConfig.distortDelay;
		for (int row = 0; row < dh; row++) {
			int src = (int) (row / scale);
			// The shift is at most 2 pixels either way, and the wave repeats about every 19 rows
			// (6π).
			int shift = (int) (2 * Math.sin((row + phase) / 3.0));
			g.drawRegion(img, sx, mirror ? sy + sh - 1 - src : sy + src, sw, 1, Sprite.TRANS_NONE, dx + shift, dy + row, Graphics.TOP | Graphics.LEFT);
		}
	}
}
