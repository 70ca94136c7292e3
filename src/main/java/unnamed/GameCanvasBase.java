/*
 * Adds a raw key code and a pending-tick flag to BaseState.
 */
package unnamed;

public abstract class GameCanvasBase extends BaseState {

    public int keyCode;
    public boolean tickPending;
}
