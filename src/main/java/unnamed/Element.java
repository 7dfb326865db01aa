package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Anything placed in a map layer or a battle. The defaults let a plain element stand still, never
 * show and never be dropped.
 */
public abstract class Element {
	public int x, y;
	public String name;
	public Image[] images;
	/** Null draws straight through AppDisplay. */
	public Renderer renderer;

	public Element(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setImages(Image[] images) {
		this.images = images;
	}

	public void moveHorizontal(int newX) {
		x = newX;
	}

	public void moveVertical(int newY) {
		y = newY;
	}

	/**
	 * The per-frame tick; false asks the owner to drop the element.
	 */
	public boolean destroy() {
		// True keeps the element.
		return true;
	}

	public boolean intersects(int scrollX, int scrollY, int areaX, int areaY, int areaW, int areaH) {
		// False means a plain element is never in view.
		return false;
	}

	public void paint(Graphics g, int scrollX, int scrollY, int clipX, int clipY, int clipW, int clipH) {
	}
}
