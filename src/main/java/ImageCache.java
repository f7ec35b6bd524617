import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps every loaded image by name for the program's lifetime until clear or remove.
 */
public final class ImageCache {

    private String name;

    private Image imgdata;

    private static Vector cache = new Vector();

    private ImageCache(String _n, int w, int h, Image img) {
        name = _n;
        imgdata = img;
    }

    public static void clear() {
        cache.removeAllElements();
        cache = new Vector();
    }

    public static boolean remove(String _n) {
        // An unknown name makes find return null, and removing null finds nothing, so false is
        // returned.
        return cache.removeElement(find(_n));
    }

    private static ImageCache find(String _n) {
        ImageCache entry = null;

        Enumeration elements = cache.elements();

        synchronized (cache) {
            while (elements.hasMoreElements()) {
                entry = (ImageCache) elements.nextElement();
                if (entry.name.compareTo(_n) == 0) {
                    return entry;
                }
            }
        }
        return null;
    }

    public static Image getImage(String _n) {
        // Throws NullPointerException when the image could not be loaded.
        return load(_n).imgdata;
    }

    public static ImageCache load(String _n) {
        ImageCache entry = null;

        // A cached name is reused instead of reading the resource again.
        if ((entry = find(_n)) != null) {
            return entry;
        }

        try {
            StringBuffer pathBuffer = new StringBuffer("/");
            pathBuffer.append(_n);
            pathBuffer.append(".png");
            String path = pathBuffer.toString();

            Image image = null;
            // Loads "/name.png" from the resource root; on failure the error is printed and
            // nothing is cached, so the result is null.
            image = Image.createImage(path);

            int width = image.getWidth();
            int height = image.getHeight();

            entry = new ImageCache(_n, width, height, image);
            cache.addElement(entry);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }
}
