package unnamed;

/**
 * A Thread that runs a fade of the given type, then stops the engine loop.
 */
public final class GameThread extends Thread {

    private byte mode;

    public GameThread(byte mode) { this.mode = mode; }

    public final void run() {
        // The fade runs on this thread, and the loop is stopped only after applyFade returns.
        GameEngine.applyFade(this.mode);
        GameEngine.stopRunning();
    }
}
