/*
 * Reads a layered map from a binary resource and builds one HitWorld per layer, all sharing the
 * same grid size. The static load reads a header first. Then, for each layer in stream order, it
 * reads an optional cell grid, a list of elements, hit boxes and zones. After loading, setImages,
 * hasFrame, release and paint each loop over the layers in file order, so layer 0 is painted first
 * and later layers are painted over it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    public static final AnimatedSprite load(String path, int frameW, int frameH, AnimationLoader loader, ElementFilter filter) throws IOException
    {
        // The resource is resolved through the class of the path string itself, following the
        // rules of Class.getResourceAsStream for java.lang.String.
        return load(path.getClass().getResourceAsStream(path), frameW, frameH, loader, filter);
    }

    private static AnimatedSprite load(InputStream is, int frameW, int frameH, AnimationLoader loader, ElementFilter filter) throws IOException
    {
        DataInputStream dis = (is instanceof DataInputStream) ? (DataInputStream)is : new DataInputStream(is);
        try
        {
            String name = dis.readUTF();
            // The header order is name, layer count, columns, rows; every layer uses this same
            // columns-by-rows grid.
            HitWorld[] layers = new HitWorld[dis.readInt()];
            int columns = dis.readInt();
            int rows = dis.readInt();
            for(int i = 0; i < layers.length; i++)
            {
                String layerName = dis.readUTF();
                HitWorld l;
                // The flag tells whether rows*columns shorts follow, read row by row with x
                // varying fastest.
                if(dis.readBoolean())
                {
                    // the layer carries optional cell data
                    short[][] cm = new short[rows][columns];
                    l = new HitWorld(cm, columns, rows, frameW, frameH, layerName);
                    for(int y = 0; y < rows; y++)
                    {
                        for(int x = 0; x < columns; x++)
                        {
                            l.setCell(x, y, dis.readShort());
                        }
                    }
                }
                else
                {
                    l = new HitWorld(columns, rows, frameW, frameH, layerName);
                }
                // Each element record is read in full before the filter runs, so a dropped element
                // still leaves the stream at the start of the next record. Java evaluates
                // constructor arguments left to right, which fixes the order of the ints.
                for(int n = dis.readInt(); n > 0; n--)
                {
                    Element e;
                    if(loader == null)
                    {
                        e = new ImageSprite(dis.readInt(), dis.readInt(), dis.readInt());
                        e.name = dis.readUTF();
                    }
                    else
                    {
                        // With a loader, the first int selects an entry of loader.animations, and
                        // the element gets its own copy of that animation.
                        e = new Actor(loader.animations[dis.readInt()].copy(), dis.readInt(), dis.readInt());
                        e.name = dis.readUTF();
                    }
                    if(filter != null)
                    {
                        // The filter may replace the element with another one or return null to
                        // drop it.
                        e = filter.filter(e);
                    }
                    if(e != null)
                    {
                        l.addElement(e);
                    }
                }
                // Hit boxes, and after them zones, use the same record: four ints and a name.
                for(int n = dis.readInt(); n > 0; n--)
                {
                    l.addHitBox(new HitBox(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readUTF()));
                }
                for(int n = dis.readInt(); n > 0; n--)
                {
                    l.addZone(new HitBox(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readUTF()));
                }
                layers[i] = l;
            }
            return new AnimatedSprite(name, columns, rows, frameW, frameH, layers);
        }
        finally
        {
            // A failure to close is ignored so that it cannot replace the returned sprite or the
            // read error.
            if(dis != null)
            {
                try
                {
                    dis.close();
                }
                catch(IOException ioe)
                {
                }
            }
        }
    }

    private AnimatedSprite(String name, int columns, int rows, int frameW, int frameH, HitWorld[] layers)
    {
        this.name = name;
        this.layers = layers;
        // The pixel size comes from the grid: 20 columns of 16-pixel frames give a width of 320.
        this.width = columns * frameW;
        this.height = rows * frameH;
    }

    public final void setImages(Image[] images)
    {
        for(int i = 0; i < this.layers.length; i++)
        {
            HitWorld l = layers[i];
            l.setImages(images);
        }
    }

    public final boolean hasFrame(int nFrame)
    {
        for(int i = 0; i < this.layers.length; i++)
        {
            HitWorld l = this.layers[i];
            // Returns true as soon as any layer reports the frame; returns false when there are no
            // layers.
            if(l.hasFrame(nFrame))
            {
                return true;
            }
        }
        return false;
    }

    public final void release()
    {
        for(int i = 0; i < this.layers.length; i++)
        {
            HitWorld l = this.layers[i];
            l.release();
        }
    }

    public final void paint(Graphics g, Image[] images, int x, int y, int xSrc, int ySrc, int srcW, int srcH, boolean bAbsolutePosition)
    {
        for(int i = 0; i < this.layers.length; i++)
        {
            HitWorld l = this.layers[i];
            l.paint(g, images, x, y, xSrc, ySrc, srcW, srcH, bAbsolutePosition);
            // A layer's hit boxes are drawn right after its content, so the next layer can paint
            // over them.
            l.paintHitBoxes(g, x, y, xSrc, ySrc, srcW, srcH);
        }
    }

    public String name;
    public final int width, height;
    public final HitWorld[] layers;
}
