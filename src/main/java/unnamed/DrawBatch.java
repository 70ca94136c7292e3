/*
 * Holds a copy of the screen dimensions, a rectangle covering the whole screen from the origin, a
 * count of pending clears and the Graphics the canvas is painting with.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawBatch {

    public int count;
    public short[] rect;
    public int[] screenSize;
    public Graphics graphics;

    public DrawBatch(int[] dimensions) {
        this.screenSize = GameEngine.copyIntArray(dimensions);
        short w = (short) dimensions[0];
        short h = (short) dimensions[1];
        short[] r = new short[4];
        r[0] = 0;
        r[1] = 0;
        r[2] = w;
        r[3] = h;
        this.rect = r;
    }
}
