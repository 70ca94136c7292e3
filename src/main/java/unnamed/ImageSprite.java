package unnamed;

import javax.microedition.lcdui.Image;

/**
 * ImageSource backed by a MIDP Image loaded from the classpath.
 */
public final class ImageSprite extends ImageSource {

    /** Loaded MIDP Image, or null if loading failed. */
    public Image image;

    public ImageSprite() {}

    /**
     * Creates an ImageSprite by decoding a path from the key and loading the
     * image. On success the image dimensions are stored; load failures are
     * ignored.
     */
    public ImageSprite(ShortArrayKey key) {
        String path = new String(GameEngine.decodeString(key));
        // A leading slash is added when missing, so Image.createImage gets an absolute resource
        // path.
        if (path.charAt(0) != '/' ) {
            path = '/' + path;
        }
        try {
            this.image = Image.createImage(path);
        } catch (Exception e) {
        }
        if (this.image != null) {
            // Image dimensions are narrowed to short.
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
        }

    }

    /**
     * Returns the loaded Image instance, or null if loading failed.
     */
    public final Image createImage() {
        return this.image;
    }
}
