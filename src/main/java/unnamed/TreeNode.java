package unnamed;

/**
 * A node whose contents depend on its type:
 *
 * - type 1: a one-element [children] array, [capacity] 255 and a type-3
 *   [next] node; registers itself with the form holder.
 * - type 2: [capacity] 255.
 * - type 3: [items] and [keys] arrays sized by the engine's active count.
 * - any other type: a type-2 [child].
 */
public final class TreeNode {

    public TreeNode next;

    /** Node type discriminator. */
    public short type;

    /** 255 for type 1 and 2 nodes. */
    public short capacity;

    public short weight;

    public boolean dirty;

    public boolean open;

    public int score;

    public TreeNode[] children;

    public TreeNode child;

    public int[] keys;

    public SoundClip[] items;

    public SoundClip firstItem;

    public SoundClip lastItem;

    /**
     * Constructs a TreeNode of the given type.
     *
     * @param type the node type
     */
    public TreeNode(int type) {
        this.type = (short)type;
        switch (type) {
            case 1: {
                this.capacity = 255;
                // The type-3 node is built first, so its arrays use activeCount at this moment.
                this.next     = new TreeNode(3);
                this.weight   = GameEngine.getStartVolume(this);
                // Registers itself as formHolder.world. The most recently built type-1 node
                // replaces any earlier one.
                GameEngine.formHolder.world = this;

                this.children = new TreeNode[1];
                // A type-0 node takes the default branch and gets a type-2 child, where the
                // recursion ends.
                this.children[0] = new TreeNode(0);
                break;
            }
            case 2: {

                this.capacity = 255; break;

            }
            case 3: {

                // Sized once at construction. Later changes to activeCount do not resize these
                // arrays.
                this.items = new SoundClip[GameEngine.activeCount];
                this.keys = new int[GameEngine.activeCount]; break;

            }
             default: {
                 this.child = new TreeNode(2);
             }
        }
    }
}
