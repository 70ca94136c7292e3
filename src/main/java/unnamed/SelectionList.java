package unnamed;

import java.util.Vector;

/**
 * Manages a list of sound clips played through a single player node.
 */
public final class SelectionList {

    /** Loaded SoundClip items. */
    private Vector items;

    /** When false, selectItem has no effect. */
    public boolean enabled;

    /** When 1, selection is skipped while the player reports playback. */
    public int mode;

    /** The player node the list controls. */
    public TreeNode rootNode;

    /** The resource ID that was last passed to selectItem, or -1. */
    private int selectedId;

    public SelectionList() {
        items = new Vector();
        enabled = true;
        mode = 0;
        selectedId = -1;
        // The player node is looked up once, and every later call uses it.
        rootNode = GameEngine.getFirstSlot(GameEngine.getPlayerTree());
    }

    /**
     * Searches the internal list for an item with the given ID.
     *
     * @param id resource ID to search for
     * @return index of the matching item, or -1 if not found
     */
    private int indexOf(int id) {
        for (int i = 0; i < this.items.size(); i++) {
            // Matches on the clip's size field. The first match wins.
            if (((SoundClip) this.items.elementAt(i)).size == id)
                return i;
        }
        return -1;
    }

    /**
     * Selects an item by resource ID and starts the player.
     *
     * Loads the item if it is not yet in the list and sets it as the player's
     * media when the selection changes. Skipped when mode is 1 and the player
     * reports playback.
     *
     * @param id resource ID of the item to select
     */
    public final void selectItem(int id) {
        if (!this.enabled)
            return;

        // With mode 1 and a playing player, the whole call is skipped, including loading and
        // restarting.
        if (this.mode != 1 || !GameEngine.checkPlayback(this.rootNode)) {
            // Stops any current playback first. This does nothing until an item has been selected
            // once.
            releaseSelection();
            // Each id is read once. Later selections reuse the clip already in the list.
            if (indexOf(id) == -1) {
                SoundClip item = new SoundClip(GameEngine.readResource(id), id);
                this.items.addElement(item);
            }
            // Media is replaced only when the id changes. Reselecting the same id restarts the
            // media already set.
            if (id != this.selectedId) {
                int index = indexOf(id);
                SoundClip item = (SoundClip) this.items.elementAt(index);
                GameEngine.setMedia(item.head, this.rootNode);
                this.selectedId = id;
            }
            GameEngine.startPlayer(this.rootNode);
        }
    }

    /** Removes the item with the given resource ID from the list. */
    public final void removeItem(int id) {
        int index = indexOf(id);
        if (index != -1) {
            this.items.removeElementAt(index);
        }
    }

    /**
     * Sets the player's looping flag: enabled for any value other than 0 and 1.
     */
    public final void setSoundEnabled(int enabled) {
        // Both 0 and 1 turn looping off. Any other value turns it on.
        GameEngine.setLooping(enabled != 0 && enabled != 1, this.rootNode);
    }

    /** Stops the player. Does nothing if no item has been selected. */
    public final void releaseSelection() {
        if (this.selectedId == -1)
            return;
        GameEngine.stopPlayer(this.rootNode);
    }
}
