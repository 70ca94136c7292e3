/*
 * Holds a byte array with its used length and a capacity that starts at 32.
 */
package unnamed;

public final class Buffer {

    public byte[] data = null;
    public int length;
    public int capacity = 32;

    public Buffer() {
    }
}
