/*
 * Loads PNG images from the application's resources by name and keeps each loaded image in one
 * shared static list, so a repeated request for a name returns the stored entry instead of reading
 * the resource again. Lookup is a linear scan comparing names exactly; clear empties and replaces
 * the list.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private String name;

    private Image imgdata;

    private static Vector cache = new Vector();

    private ImageCache(String imageName, int w, int h, Image img) {
        name = imageName;
        imgdata = img;
    }

    public static void clear() {
        cache.removeAllElements();
        cache = new Vector();
    }

    public static boolean remove(String imageName) {
        return cache.removeElement(find(imageName));
    }

    private static ImageCache find(String imageName) {
        ImageCache entry = null;

        Enumeration elements = cache.elements();

        synchronized (cache) {
            while (elements.hasMoreElements()) {
                entry = (ImageCache) elements.nextElement();
                if (entry.name.compareTo(imageName) == 0) {
                    return entry;
                }
            }
        }
        return null;
    }

    public static Image getImage(String imageName) {
        return load(imageName).imgdata;
    }

    public static ImageCache load(String imageName) {
        ImageCache entry = null;

        if ((entry = find(imageName)) != null) {
            return entry;
        }

        try {
            // The name "icons/ok" becomes the path "/icons/ok.png", resolved from the resource
            // root.
            StringBuffer pathBuffer = new StringBuffer("/");
            pathBuffer.append(imageName);
            pathBuffer.append(".png");
            String path = pathBuffer.toString();

            Image image = null;
            image = Image.createImage(path);

            int width = image.getWidth();
            int height = image.getHeight();

            entry = new ImageCache(imageName, width, height, image);
            cache.addElement(entry);
        }
        catch (Exception e) {
            // If the resource is missing or cannot be decoded, the exception is printed and load
            // returns null; nothing is stored for that name, so a later call tries to load it
            // again.
            e.printStackTrace();
        }

        return entry;
    }
}
