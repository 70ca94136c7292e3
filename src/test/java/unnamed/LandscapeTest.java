/*
 * Turns the screen wider than tall and checks that the game stops, shows a single message line
 * centred on the screen, and goes on once the screen is upright again. Pure white pixels are taken
 * as the message text, and their bounding box gives its centre and height. The second test uses
 * turn both from screen 9 and from inside a fight, reusing FightTest's helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LandscapeTest {

    @Test
    public void landscapeShowsTheCentredMessageAndPortraitResumes() {
        Phone.start("en", 320, 240);
        Phone.waitFor("stopped for landscape", () -> GameEngine.landscapeShown);
        assertEquals("Please turn the phone upright", GameEngine.landscapeText.toString());
        int[] rgb = Phone.paint();
        // The bounds start inverted so that the first white pixel sets all four. Index i splits
        // into column i % 320 and row i / 320.
        int minX = 320, maxX = 0, minY = 240, maxY = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                minX = Math.min(minX, i % 320);
                maxX = Math.max(maxX, i % 320);
                minY = Math.min(minY, i / 320);
                maxY = Math.max(maxY, i / 320);
            }
        }
        assertTrue("text drawn", maxX > minX);
        assertEquals(160, (minX + maxX) / 2, 4);
        assertEquals(120, (minY + maxY) / 2, GameEngine.getCellSize());
        assertTrue("one line fits", maxY - minY <= GameEngine.getCellSize());
        // The game stays on screen 0 while the message shows, and reaches screen 1 only after the
        // resize.
        assertEquals(0, GameEngine.currentScreen);

        Phone.resize(240, 320);
        Phone.waitFor("resumed: the splash starts", () -> !GameEngine.landscapeShown && GameEngine.currentScreen == 1);
    }

    static void turn() {
        Phone.resize(320, 240);
        Phone.waitFor("the game drew the message", () -> GameEngine.landscapeShown);
        Phone.resize(240, 320);
        Phone.waitFor("upright again", () -> !GameEngine.landscapeShown);
        Phone.sleep(100);
    }

    @Test
    public void turningWhileRunningStopsTheGameAndUprightReturnsToMenuOrFightPauseMenu() {
        FightTest.start();
        turn();
        assertEquals(9, GameEngine.currentScreen);
        FightTest.play();
        Phone.sleep(2000); // past the loop's own repaints after a key
        turn();
        assertTrue("pause menu", GameEngine.fightPaused);
        Phone.press(FightTest.DOWN);
        Phone.press(FightTest.FIRE);
        Phone.screen(9);
    }
}
