package unnamed;

public final class GameState {

    public GameState2 current;
    public Resource menu;
    public TreeNode world;
    public Resource hud;
    public Resource overlay;
    public Resource dialog;

    public GameState() {
    }
}
