/*
 * Posts event 8 to the running MIDlet, then checks that it ends: the MIDlet is marked destroyed,
 * its loop thread has finished, and the current form is marked dirty.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void eventEightEndsTheMidlet() {
        Phone.start("en", 240, 320);
        Thread loop = GameEngine.gameMidlet.thread;
        GameEngine.postEvent((short) 8, (short) 0, (short) 0, GameEngine.gameMidlet);
        Phone.waitFor("destroyed", () -> GameEngine.gameMidlet.destroyed && !loop.isAlive());
        assertTrue(GameEngine.formHolder.current.dirtyFlag);
    }
}
