package unnamed;

/**
 * Abstract base for states. On construction a state registers itself as the
 * form holder's current state, lazily creates the holder's menu resource and
 * records its creation time.
 */
public abstract class BaseState {

    public int counter;

    public boolean running;

    public boolean visible;

    public int stage;

    public boolean active;

    public boolean paused;

    public boolean dirtyFlag;

    public int animationState;

    public int animationTimer = Integer.MAX_VALUE;

    public short[] slots = new short[33];

    public short[] buffer = new short[33];

    /** [creation time in milliseconds, 0]. */
    public long[] times = null;

    public BaseState() {
        this.running    = true;
        this.visible   = true;
        this.stage = 0;
        this.active    = true;
        // Each new state takes over as the holder's current state, so the most recently
        // constructed one is current. The menu resource is made once and then shared by later
        // states.
        GameEngine.formHolder.current = this;
        if (GameEngine.formHolder.menu == null) {
            GameEngine.formHolder.menu = new Resource(4);
        }
        // times[0] is set here, before any subclass constructor body runs.
        this.times = new long[2];
        this.times[0] = System.currentTimeMillis();
        this.times[1] = 0L;
    }
}
