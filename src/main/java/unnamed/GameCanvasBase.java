package unnamed;

public abstract class GameCanvasBase extends GameState2 {

    public int keyCode;
    public boolean tickPending;
}
