/*
 * A fixed-size rectangular element that always reports itself as blocking, is drawn as a black
 * filled rectangle, and counts as overlapping only while active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SolidBox extends Element
{
	public final int width;
	public final int height;
	
	public boolean active;
	
	public SolidBox(int xcell, int ycell, int width, int height) 
	{ 
		super(xcell, ycell);
		this.width = width;
		this.height = height;
		active = true; 
	}
	
	/**
	 * Tests this box, shifted by xoffs and yoffs, against the given rectangle. An inactive box
	 * never overlaps.
	 */
	public final boolean overlaps(int xoffs, int yoffs, int x, int y, int width, int height) 
	{ 
		if (active && StringUtil.rangesOverlap(xoffs + this.x, this.width, x, width) && 
			StringUtil.rangesOverlap(yoffs + this.y, this.height, y, height))
			return true;
		return false;
	}
	
	public final boolean isBlocking() { return true; }
	
	public final void draw(Graphics g, int x, int y, int xStart, int yStart, int w, int h)
	{
		// The clip keeps the fill inside the given area, and x and y offset the box's own
		// position.
		g.setClip (xStart, yStart, w, h);
		g.setColor(0);
		g.fillRect(x+this.x, y+this.y, this.width, this.height);		
	}	
	
	public final boolean matches(int x, int y, int width, int height)
	{
		if (this.x == x && this.y == y && this.width == width && this.height == height)
			return true;
		return false;
	}
}
