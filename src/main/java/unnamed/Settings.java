/*
 * Holds one RecordNode, created with each Settings instance, so present from construction.
 */
package unnamed;

public final class Settings {

    public RecordNode settings = new RecordNode();
}
