package unnamed;

/** What the fight draws and moves: the fighters and their special moves. */
public interface Renderable {
}
