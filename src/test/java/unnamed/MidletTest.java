/*
 * Checks the MIDlet's wiring on one headless start shared by all four tests. GameMain's parts
 * exist and share the drawing surface, keys reach KeyCanvas.heldKeys as bits, an interruption
 * freezes stateTime, and a resize changes the existing DrawBatch. The checks poll with
 * Phone.waitFor because the game loop runs on its own thread. Each test that changes the display
 * puts it back, so the tests do not depend on their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet in the phone: start, loop, keys, pause and resume, resize. */
public class MidletTest {

    @BeforeClass
    public static void start() {
        Phone.start("en", 240, 320);
    }

    @Test
    public void startBuildsTheGameAndTheLoopUpdatesAndPaints() {
        GameMain main = GameEngine.getGameMain();
        assertNotNull(main.display);
        assertNotNull(main.controller);
        assertNotNull(main.decoder);
        assertSame(GameEngine.surface, GameEngine.screen.surface);
        // currentScreen passing 0 is taken as proof that update ran. A change in oddFrame between
        // samples is taken as proof that paint ran.
        Phone.waitFor("update leaves screen 0", () -> GameEngine.currentScreen >= 1);
        boolean before = GameEngine.oddFrame;
        Phone.waitFor("paint runs", () -> GameEngine.oddFrame != before);
    }

    @Test
    public void keyTravelsFromCanvasToTheScreenBitmask() {
        KeyCanvas display = GameEngine.getGameMain().display;
        GameEngine.screen.keyPressed(-1);
        // UP (-1) maps to the value 1, and '5' to 4096, bit 12. Releasing the key clears its bit.
        Phone.waitFor("UP held", () -> display.heldKeys == 1);
        GameEngine.screen.keyReleased(-1);
        Phone.waitFor("UP released", () -> display.heldKeys == 0);
        GameEngine.screen.keyPressed('5');
        Phone.waitFor("5 held", () -> display.heldKeys == 4096);
        GameEngine.screen.keyReleased('5');
        Phone.waitFor("5 released", () -> display.heldKeys == 0);
    }

    @Test
    public void pauseStopsTimeAndResumeGoesOn() {
        GameMain main = GameEngine.getGameMain();
        Display display = Display.getDisplay(GameEngine.midlet);
        display.setCurrent(new Form("a call"));
        Phone.waitFor("paused", () -> main.paused && main.started && GameEngine.gameMidlet.paused);
        // stateTime is sampled once paused and must not change over 300 ms, so paused time is not
        // counted.
        int time = GameEngine.stateTime;
        Phone.sleep(300);
        assertEquals(time, GameEngine.stateTime);
        display.setCurrent(GameEngine.screen);
        Phone.waitFor("resumed", () -> !main.paused && !main.started && !GameEngine.gameMidlet.paused);
        Phone.waitFor("time goes on", () -> GameEngine.stateTime != time);
    }

    @Test
    public void resizeUpdatesTheSettingsInPlace() {
        DrawBatch batch = GameEngine.surface;
        // The DrawBatch keeps its identity, and only the width and height in rect[2] and rect[3]
        // follow the new size.
        Phone.resize(200, 300);
        Phone.waitFor("resized", () -> GameEngine.isScreenSize(200, 300));
        assertSame(batch, GameEngine.surface);
        assertEquals(200, batch.rect[2]);
        assertEquals(300, batch.rect[3]);
        assertEquals(200, GameEngine.getGameMain().display.getWidth());
        // Restores 240 by 320 for the other tests, which share the same start.
        Phone.resize(240, 320);
        Phone.waitFor("resized back", () -> GameEngine.isScreenSize(240, 320));
    }
}
