/*
 * Carries a single public boolean flag, ready, which starts out false.
 */
package unnamed;

public final class RecordNode {

    public boolean ready;
}
