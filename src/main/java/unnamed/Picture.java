/*
 * Wraps an ImageSprite as its image source, either decoded from bytes, built from a resource path,
 * or left empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Picture {

    public ImageSource image;

    public Picture(byte[] imagesrc, int imageoff, int imagelen) {
        this.image = new ImageSprite();
        ImageSprite sprite = (ImageSprite) this.image;
        // Decodes the byte range at once and copies its pixel size into the sprite as shorts.
        sprite.image = Image.createImage(imagesrc, imageoff, imagelen);
        sprite.width = (short) sprite.image.getWidth();
        sprite.height = (short) sprite.image.getHeight();
    }

    public Picture(String resourcePath) {
        this.image = new ImageSprite(GameEngine.encodeString(resourcePath));
    }

    public Picture() {
        this.image = new ImageSprite();
    }
}
