/*
 * Reads named files from the jar root into byte arrays and builds images from them. preload()
 * stores files in a table so that later loadBytes() calls return them without reading the jar
 * again. release() drops one entry, so the next load reads the file afresh.
 */
package game.mahjongduels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the root of the jar, keeping preloaded ones in memory until released.
 */
public final class ResourceLoader
{
    private static ResourceLoader loader;
    private final Hashtable cache = new Hashtable();

    public static ResourceLoader instance()
    {
        if (loader == null)
        {
            loader = new ResourceLoader();
        }
        return loader;
    }

    public void preload(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            // Names loaded earlier replace nothing extra: an already cached name is returned from
            // the cache and put back.
            cache.put(names[i], loadBytes(names[i]));
        }
    }

    public void release(String name)
    {
        cache.remove(name);
    }

    public byte[] loadBytes(String name)
    {
        // A cached array is returned as is, so callers share it with the cache.
        byte[] data = (byte[]) cache.get(name);
        if (data != null)
        {
            return data;
        }
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null)
        {
            // A missing file fails at once with an unchecked exception instead of returning null.
            throw new RuntimeException("missing resource " + name);
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reads in 1 KB chunks until read() reports no more bytes.
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    public Image loadImage(String name)
    {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
