package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a map: an optional grid of tile cells (a cell holds an image index, negative for
 * none), the elements placed on it, its solid boxes and its trigger zones.
 */
public final class HitWorld {
	public String name;
	private short[][] cells;
	private int columns, rows, cellW, cellH;
	private Image[] images;
	private Vector elements = new Vector();
	private Vector hitBoxes = new Vector();
	private Vector zones = new Vector();
	private int paintedX, paintedY;

	public HitWorld(short[][] cells, int columns, int rows, int cellW, int cellH, String name) {
		this.cells = cells;
		this.columns = columns;
		this.rows = rows;
		this.cellW = cellW;
		this.cellH = cellH;
		this.name = name;
	}

	/**
	 * A layer without cells: hasFrame and paint skip the grid, and setCell must not be called on
	 * it.
	 */
	public HitWorld(int columns, int rows, int cellW, int cellH, String name) {
		this(null, columns, rows, cellW, cellH, name);
	}

	/**
	 * Indexed row first; col must be in 0..columns-1 and row in 0..rows-1.
	 */
	public void setCell(int col, int row, short v) {
		cells[row][col] = v;
	}

	public void addElement(Element e) {
		elements.addElement(e);
	}

	public void removeElement(Element e) {
		elements.removeElement(e);
	}

	public int getElementCount() {
		return elements.size();
	}

	public Element getElement(int i) {
		return (Element) elements.elementAt(i);
	}

	public void addHitBox(HitBox b) {
		hitBoxes.addElement(b);
	}

	public int getHitBoxCount() {
		return hitBoxes.size();
	}

	public HitBox getHitBox(int i) {
		return (HitBox) hitBoxes.elementAt(i);
	}

	public void addZone(HitBox b) {
		zones.addElement(b);
	}

	/**
	 * Counts the boxes given to addZone; getHurtBox reads the same list.
	 */
	public int getHurtBoxCount() {
		return zones.size();
	}

	public HitBox getHurtBox(int i) {
		return (HitBox) zones.elementAt(i);
	}

	/**
	 * Only elements already on the layer get these images.
	 */
	public void setImages(Image[] images) {
		this.images = images;
		for (int i = 0; i < elements.size(); i++) {
			getElement(i).setImages(images);
		}
	}

	/**
	 * Always false for a layer without cells.
	 */
	public boolean hasFrame(int imageIndex) {
		for (int r = 0; cells != null && r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (cells[r][c] == imageIndex) {
					return true;
				}
			}
		}
		return false;
	}

	/** The per-frame tick: every element ticks, and those that answer false leave the layer. */
	public void release() {
		// Walks backwards so that removing an element does not skip the one after it.
		for (int i = elements.size() - 1; i >= 0; i--) {
			if (!getElement(i).destroy()) {
				elements.removeElementAt(i);
			}
		}
	}

	/**
	 * Draws the cells, then the elements from back to front by y. With absolute the map's corner
	 * goes at (x, y); otherwise (x, y) is the point of the map at the screen's corner.
	 */
	public void paint(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH, boolean absolute) {
		// Stored for paintHitBoxes. Example: with absolute false and x = 100, map point 100 lands
		// at screen 0, so ox = -100.
		int ox = paintedX = absolute ? x : -x;
		int oy = paintedY = absolute ? y : -y;
		if (cells != null) {
			g.setClip(clipX, clipY, clipW, clipH);
			// The visible cells, clamped to the grid. Example: clipX 0, clipW 176, ox -100 and
			// cellW 16 give columns 6 to 17.
			int c0 = Math.max(0, (clipX - ox) / cellW), c1 = Math.min(columns - 1, (clipX + clipW - ox) / cellW);
			int r0 = Math.max(0, (clipY - oy) / cellH), r1 = Math.min(rows - 1, (clipY + clipH - oy) / cellH);
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					int v = cells[r][c];
					if (v >= 0 && images[v] != null) {
						g.drawImage(images[v], ox + c * cellW, oy + r * cellH, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		// Insertion sort by y. It is stable, so equal y keep their order, and the vector stays
		// sorted for the next paint, which keeps this pass short when little has moved.
		for (int i = 1; i < elements.size(); i++) {
			Element e = getElement(i);
			int j = i;
			while (j > 0 && getElement(j - 1).y > e.y) {
				elements.setElementAt(elements.elementAt(j - 1), j);
				j--;
			}
			elements.setElementAt(e, j);
		}
		// Elements outside the clip are skipped.
		for (int i = 0; i < elements.size(); i++) {
			Element e = getElement(i);
			if (e.intersects(ox, oy, clipX, clipY, clipW, clipH)) {
				e.paint(g, ox, oy, clipX, clipY, clipW, clipH);
			}
		}
	}

	/**
	 * Outlines the solid boxes and zones where the last paint put the map, while the display is in
	 * debug mode.
	 */
	public void paintHitBoxes(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		// Boxes go at the offset the last paint stored, which is 0,0 before any paint.
		if (AppDisplay.getInstance().debugMode) {
			g.setClip(clipX, clipY, clipW, clipH);
			// Red for solid boxes, green for zones.
			g.setColor(0xff0000);
			for (int i = 0; i < hitBoxes.size(); i++) {
				HitBox b = getHitBox(i);
				g.drawRect(paintedX + b.x, paintedY + b.y, b.width, b.height);
			}
			g.setColor(0x00ff00);
			for (int i = 0; i < zones.size(); i++) {
				HitBox b = getHurtBox(i);
				g.drawRect(paintedX + b.x, paintedY + b.y, b.width, b.height);
			}
		}
	}
}
