/*
 * Shared container; the game loop and canvas read and flag its current state every frame.
 */
package unnamed;

public final class GameState {

    public BaseState current;
    public Resource menu;
    public TreeNode world;
    public Resource hud;
    public Resource overlay;
    public Resource dialog;

    public GameState() {
    }
}
