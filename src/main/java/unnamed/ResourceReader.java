/*
 * Reads resources laid out as an int count followed by that many chunks. Each chunk is an
 * unsigned-short length, that many header bytes, an int length and that many data bytes. Each
 * public method opens the resource itself and closes it before returning, so every call reads from
 * the start. readChunks returns all chunk bodies, readChunk walks past earlier chunks to return
 * one, and readInt returns only the leading int.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
    public static int readInt(String file) throws IOException
    {
        // The name is resolved through the class of the String argument, as
        // Class.getResourceAsStream defines it.
        return readInt(file.getClass().getResourceAsStream(file));
    }

    private static int readInt(InputStream is) throws IOException
    {
        DataInputStream dis = (is instanceof DataInputStream) ? (DataInputStream)is : new DataInputStream(is);
        try
        {
            // Reads only the first four bytes as a big-endian int, which in the chunk layout is
            // the chunk count.
            return dis.readInt();
        }
        finally
        {
            if(dis != null)
            {
                try
                {
                    // A failure to close is ignored so that it cannot replace the value or the
                    // read error.
                    dis.close();
                }
                catch(IOException ioe)
                {
                }
            }
        }
    }

    public static byte[][] readChunks(String file) throws IOException
    {
        return readChunks(file.getClass().getResourceAsStream(file));
    }

    private static byte[][] readChunks(InputStream is) throws IOException
    {
        DataInputStream dis = (is instanceof DataInputStream) ? (DataInputStream)is : new DataInputStream(is);
        try
        {
            // The count sets the array size; headers are discarded, so only data bytes are kept,
            // one array per chunk in file order.
            byte[][] result = new byte[dis.readInt()][];
            for(int i = 0; i < result.length; i++)
            {
                // skip and read may return fewer bytes than asked, which would shift every
                // following field, so the whole header is skipped and the whole chunk read.
                dis.skipBytes(dis.readUnsignedShort()); // skip the length-prefixed header
                result[i] = new byte[dis.readInt()];
                dis.readFully(result[i]);
            }
            return result;
        }
        finally
        {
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

    public static byte[] readChunk(String file, int x) throws IOException
    {
        return readChunk(file.getClass().getResourceAsStream(file), x);
    }

    private static byte[] readChunk(InputStream is, int x) throws IOException
    {
        DataInputStream dis = (is instanceof DataInputStream) ? (DataInputStream)is : new DataInputStream(is);
        try
        {
            // Returns null when x is negative or not below the count, because no index then
            // matches. For x = 2, the loop skips the header and data of chunks 0 and 1 and then
            // reads chunk 2.
            int n = dis.readInt();
            byte[] result = null;
            for(int i = 0; i < n; i++)
            {
                if(i == x)
                {
                    dis.skipBytes(dis.readUnsignedShort()); // skip the length-prefixed header
                    result = new byte[dis.readInt()];
                    dis.readFully(result);
                    // Chunks after the wanted one are never read.
                    break;
                }
                else
                {
                    dis.skipBytes(dis.readUnsignedShort()); // skip the length-prefixed header
                    dis.skipBytes(dis.readInt());
                }
            }
            return result;
        }
        finally
        {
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

    private String[] names;
    private byte[][] chunks;

    /**
     * Equality requires the same number of names, equal names in order, and, for each of this
     * reader's chunks, the same length and the same bytes.
     */
    public final boolean equals(Object o)
    {
        if(o instanceof ResourceReader)
        {
            ResourceReader rr = (ResourceReader)o;
            if(names.length != rr.names.length)
            {
                return false;
            }
            for(int i = 0; i < names.length; i++)
            {
                if(!names[i].equals(rr.names[i]))
                {
                    return false;
                }
            }
            for(int i = 0; i < chunks.length; i++)
            {
                if(chunks[i].length != rr.chunks[i].length)
                {
                    return false;
                }
                for(int j = 0; j < chunks[i].length; j++)
                {
                    if(chunks[i][j] != rr.chunks[i][j])
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
