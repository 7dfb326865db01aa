package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Element drawing a single preloaded image anchored at its bottom centre.
 */
public final class ImageSprite extends Element {

    private int frameIndex;

    /** Creates a ImageSprite drawing an image previously loaded in "images". */
    public ImageSprite(int anchorX, int anchorY, int frameIndex) {
        super(anchorX, anchorY);

        this.frameIndex = frameIndex;
    }

    public final boolean destroy() {
        return true;
    }

    /** True if the image's bounding box, anchored at bottom centre, overlaps the area. */
    public final boolean intersects(int scrollX, int scrollY, int areaX, int areaY, int areaXSize, int areaYSize) {
        // Box is centred horizontally and ends at the anchor vertically
        int xSize = images[frameIndex].getWidth(),
            ySize = images[frameIndex].getHeight();

        // Left edge is x minus half the width, top is y minus height; e.g. width 20, height 30 at
        // 100,100 spans 90..110 and 70..100.
        if (StringUtil.rangesOverlap(scrollX + x - (xSize >> 1), xSize, areaX, areaXSize)
                && StringUtil.rangesOverlap(scrollY + y - ySize, ySize, areaY, areaYSize))
            return true;
        else
            return false;
    }

    public final void paint(Graphics g, int scrollX, int scrollY, int clipX, int clipY, int clipXSize, int clipYSize) {
        // Without a renderer the clip is set directly; with one, clipping is left to the renderer.
        if (renderer == null) {
            g.setClip(clipX, clipY, clipXSize, clipYSize);
            g.drawImage(images[frameIndex], scrollX + x, scrollY + y, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            renderer.drawRegion(g, images[frameIndex],
                    0, 0, images[frameIndex].getWidth(), images[frameIndex].getHeight(),
                    Sprite.TRANS_NONE, scrollX + x, scrollY + y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

}
