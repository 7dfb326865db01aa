/*
 * Describes a picture built from rectangles cut out of a set of images and draws only the parts
 * inside a clip rectangle. The constructor computes the bounding box of all placements, and
 * overlaps uses it to skip a whole layout at once. paint tests each placement against the clip,
 * trims the source rectangle by the amount cut off, and passes the rest to AppDisplay.drawRegion
 * or a given Renderer. Each source rectangle is {image index, x, y, width, height}; each placement
 * is {source index, x offset, y offset, mode}.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayout
{
    public TileLayout(int[][] src, int[][] dest)
    {
        this.sourceRects = src;
        this.entries = dest;
        // With no placements the box stays all zero, and overlaps then always returns false.
        if(dest.length > 0)
        {
            int minx = Integer.MAX_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxx = Integer.MIN_VALUE;
            int maxy = Integer.MIN_VALUE;
            for(int i = 0; i < dest.length; i++)
            {
                int[] r = src[dest[i][0]];
                if(dest[i][1] < minx)
                {
                    minx = dest[i][1];
                }
                if(dest[i][2] < miny)
                {
                    miny = dest[i][2];
                }
                int right;
                int bottom;
                // When mode has bit 4 or bit 16 set, the source is drawn with width and height
                // swapped. An 8x16 source placed at (10, 5) then ends at right 26 and bottom 13
                // instead of 18 and 21.
                if(((dest[i][3] & 4) != 0) || ((dest[i][3] & 16) != 0))
                {
                    right = dest[i][1] + r[4];
                    bottom = dest[i][2] + r[3];
                }
                else
                {
                    right = dest[i][1] + r[3];
                    bottom = dest[i][2] + r[4];
                }
                if(right > maxx)
                {
                    maxx = right;
                }
                if(bottom > maxy)
                {
                    maxy = bottom;
                }
            }
            // x and y are the top-left corner of the box relative to the draw position and may be
            // negative.
            this.x = minx;
            this.y = miny;
            this.width = maxx - minx;
            this.height = maxy - miny;
        }
        else
        {
            this.x = 0;
            this.y = 0;
            this.width = 0;
            this.height = 0;
        }
    }

    public final boolean overlaps(int tx, int ty, int x, int y, int width, int height)
    {
        if(this.entries.length > 0)
        {
            // The box is moved by the draw origin (tx, ty) and tested on each axis with
            // StringUtil.rangesOverlap against the caller's rectangle, which uses the same
            // coordinates.
            return StringUtil.rangesOverlap(tx + this.x, this.width, x, width) && StringUtil.rangesOverlap(ty + this.y, this.height, y, height);
        }
        return false;
    }

    public final void paint(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW, int clipH, String anchorStr, Renderer renderer)
    {
        // A layout whose bounding box misses the clip is skipped without looking at any placement.
        if(this.overlaps(x, y, clipX, clipY, clipW, clipH))
        {
            final int clipRight = clipX + clipW;
            final int clipBottom = clipY + clipH;
            for(int i = 0; i < this.entries.length; i++)
            {
                final int[] dst = this.entries[i];
                final int[] src = this.sourceRects[dst[0]];
                int sw = src[3];
                int sh = src[4];
                final int mode = dst[3];
                int dx = x + dst[1];
                int dy = y + dst[2];
                int dw;
                int dh;
                // This is the same swap test as in the constructor; it gives the on-screen size dw
                // by dh.
                if(((mode & 4) != 0) || ((mode & 16) != 0))
                {
                    dw = sh;
                    dh = sw;
                }
                else
                {
                    dw = sw;
                    dh = sh;
                }
                // Placements entirely outside the clip are skipped; the rest are trimmed to the
                // clip before drawing.
                if(StringUtil.rangesOverlap(dx, dw, clipX, clipW) && StringUtil.rangesOverlap(dy, dh, clipY, clipH))
                {
                    int sx = src[1];
                    int sy = src[2];
                    int dxMax = dx + dw;
                    int dyMax = dy + dh;
                    // Pixels cut off each edge of the on-screen tile: a tile at dx=-4 with clipX=0
                    // gives cutLeft=4.
                    int cutLeft = (dx < clipX) ? (clipX - dx) : 0;
                    int cutTop = (dy < clipY) ? (clipY - dy) : 0;
                    int cutRight = (dxMax > clipRight) ? (dxMax - clipRight) : 0;
                    int cutBottom = (dyMax > clipBottom) ? (dyMax - clipBottom) : 0;
                    // The destination moves right and down by what was cut; its size follows from
                    // the reduced sw and sh.
                    dx += cutLeft;
                    dy += cutTop;
                    // Which screen edge maps to which source edge depends on the mode, so each
                    // mode applies the cuts to different source sides. For dx=-4 and dw=16 with a
                    // clip from 0 to 10, cutLeft is 4 and cutRight is 2. The default case then
                    // starts 4 pixels in and keeps 10 columns, while modes 1 and 10 start 2 pixels
                    // in.
                    switch(mode)
                    {
                    default:
                        sx += cutLeft;
                        sy += cutTop;
                        sw -= cutLeft + cutRight;
                        sh -= cutTop + cutBottom;
                        break;
                    case 1:
                    case 10:
                        sx += cutRight;
                        sy += cutTop;
                        sw -= cutLeft + cutRight;
                        sh -= cutTop + cutBottom;
                        break;
                    case 2:
                    case 9:
                        sx += cutLeft;
                        sy += cutBottom;
                        sw -= cutLeft + cutRight;
                        sh -= cutTop + cutBottom;
                        break;
                    case 3:
                    case 8:
                        sx += cutRight;
                        sy += cutBottom;
                        sw -= cutLeft + cutRight;
                        sh -= cutTop + cutBottom;
                        break;
                    // In the swapping modes the vertical cuts shrink the source width and the
                    // horizontal cuts shrink its height.
                    case 4:
                        sx += cutTop;
                        sy += cutRight;
                        sw -= cutTop + cutBottom;
                        sh -= cutLeft + cutRight;
                        break;
                    case 5:
                    case 18:
                        sx += cutTop;
                        sy += cutLeft;
                        sw -= cutTop + cutBottom;
                        sh -= cutLeft + cutRight;
                        break;
                    case 6:
                    case 17:
                        sx += cutBottom;
                        sy += cutRight;
                        sw -= cutTop + cutBottom;
                        sh -= cutLeft + cutRight;
                        break;
                    case 16:
                        sx += cutBottom;
                        sy += cutLeft;
                        sw -= cutTop + cutBottom;
                        sh -= cutLeft + cutRight;
                        break;
                    }
                    // Both drawing paths receive the same trimmed source and shifted destination;
                    // only the drawing call differs.
                    if(renderer == null)
                    {
                        AppDisplay.drawRegion(g, images[src[0]], sx, sy, sw, sh, mode, dx, dy, 20);
                    }
                    else
                    {
                        renderer.drawRegion(g, images[src[0]], sx, sy, sw, sh, mode, dx, dy, 20);
                    }
                }
            }
        }
    }

    public final boolean equals(Object o)
    {
        if(o instanceof TileLayout)
        {
            TileLayout t = (TileLayout)o;
            // Comparing bounds and array lengths first avoids the element-by-element loops for
            // layouts that clearly differ.
            if((this.x != t.x) || (this.y != t.y) || (this.width != t.width) || (this.height != t.height) || (this.sourceRects.length != t.sourceRects.length) || (this.entries.length != t.entries.length))
            {
                return false;
            }
            for(int i = 0; i < this.sourceRects.length; i++)
            {
                if(this.sourceRects[i].length != t.sourceRects[i].length)
                {
                    return false;
                }
                for(int j = 0; j < this.sourceRects[i].length; j++)
                {
                    if(this.sourceRects[i][j] != t.sourceRects[i][j])
                    {
                        return false;
                    }
                }
            }
            for(int i = 0; i < this.entries.length; i++)
            {
                if(this.entries[i].length != t.entries[i].length)
                {
                    return false;
                }
                for(int j = 0; j < this.entries[i].length; j++)
                {
                    if(this.entries[i][j] != t.entries[i][j])
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The bounding box of all placements relative to the draw position, fixed at construction.
     */
    public final int x, y;
    public final int width, height;
    private final int[][] sourceRects;
    private final int[][] entries;
}
