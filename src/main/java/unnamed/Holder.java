/*
 * Wraps one ShortArrayKey created with the holder.
 */
package unnamed;

public final class Holder {

    public ShortArrayKey data;

    public Holder() {
        this.data = new ShortArrayKey();
    }
}
