package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image region for a TileLayout in place of AppDisplay.drawRegion; the transform is the
 * editor's code, not a Sprite constant.
 */
public interface Renderer {
	/**
	 * The source rectangle comes first, then the destination point and its anchor, as in
	 * Graphics.drawRegion.
	 */
	void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor);
}
