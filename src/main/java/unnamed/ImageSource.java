/*
 * Base for image providers: pixel size fields plus a factory that produces the Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImageSource {

    public short width;
    public short height;

    public abstract Image createImage();
}
