package unnamed;

/**
 * A resource record whose construction depends on its kind: kind 4 sets
 * sound registers for the current state, kind 5 creates a kind-2 parent,
 * kinds 1, 2, 3 and 6 do nothing, and any other kind creates [subtree].
 */
public final class Resource {

    /** Kind discriminator, assigned from the constructor argument. */
    public short kind;

    /** Created for kinds other than 1-6. */
    public Settings subtree;

    /** Created for kind 5. */
    public Resource parent;

    public Object data;

    public byte[] bytes;

    public short[] codeIndex;

    public short[] charCodes;

    public short[] glyphs;

    public byte[] glyphWidths;

    public Object payload;

    public Resource(int id) {
        this.kind = (short)id;
        switch (id) {
            case 5: {
                // Kind 2 creates nothing further, so building the parent ends the recursion.
                this.parent = new Resource(2);
                break;
            }
            case 4: {
                // Every call passes formHolder.current as it stands when this record is built.
                GameEngine.setSlot(7, 5, GameEngine.formHolder.current);
                GameEngine.setSlot(13, 5, GameEngine.formHolder.current);
                GameEngine.setSlot(9, 6, GameEngine.formHolder.current);
                GameEngine.setSlot(10, 6, GameEngine.formHolder.current);
                GameEngine.setSlot(14, 6, GameEngine.formHolder.current);
                break;
            }
            case 6: break;
            case 3: break;
            case 2: break;
            case 1: break;
            // Any kind outside 1-6, including 0 and negatives, gets a new Settings.
            default: {
                this.subtree = new Settings();
            }
        }
    }
}
