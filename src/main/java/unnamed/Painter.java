/*
 * A thin drawing layer that forwards each call to the MIDP Graphics of the current surface batch,
 * so surface must be set before any method is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Painter {
   public DrawBatch surface;

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.surface.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawFrame(int x, int y, int w, int h) {
      this.surface.graphics.drawRect(x, y, w, h);
   }

   public final void drawSpriteRegion(Picture picture, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor) {
      DrawBatch batch = this.surface;
      // A new Image is taken from the picture's image on every call; drawSpriteAt uses this same
      // path with the whole picture, no transform.
      Image image = picture.image.createImage();
      batch.graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
   }

   public final void drawRgb(int[] pixels, int offset, int scanLength, int x, int y, int width) {
      // Draws one row of exactly width pixels, starting at pixels[offset], with alpha processing
      // turned on.
      this.surface.graphics.drawRGB(pixels, offset, scanLength, x, y, width, 1, true);
   }

   public final void fillRectangle(int x, int y, int w, int h) {
      this.surface.graphics.fillRect(x, y, w, h);
   }

   public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      this.surface.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public final void setClipRect(int x, int y, int w, int h) {
      this.surface.graphics.setClip(x, y, w, h);
   }

   public final void setColor(int color) {
      // Masks to 24 bits so any alpha byte is dropped, e.g. 0xFF336699 becomes 0x336699.
      this.surface.graphics.setColor(color & 16777215);
   }

   public final void drawSpriteAt(Picture picture, int x, int y, int anchor) {
      this.drawSpriteRegion(picture, 0, 0, picture.image.width, picture.image.height, 0, x, y, anchor);
   }
}
